/*
 * Carries one player's owned horses and the server's mount stat table to the client. create builds
 * the packet from player data and the server table, and STREAM_CODEC routes through write and
 * read, which must keep the same field order: the owned list first, then the table through
 * writeTable and readTable. On arrival, handle installs the table as the client's and passes the
 * list to the client collection. Registration declares the payload as server-to-client on the
 * "ranks" channel.
 */
package com.solvinix.mount;

import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PlayerRankData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: a player's mount collection and the server's stat table.
 *
 * <p>The <strong>collection</strong> has one entry per playable horse the player
 * owns, with the coats they own on it and the one they picked; unowned horses are
 * not sent. The <strong>stat table</strong> is the server's, so the client works
 * with the same numbers the server rides with.
 */
public record MountStatePacket(List<Owned> mounts, MountStats.Table stats) implements CustomPacketPayload {

    /** Decoder limits against corrupt lengths. */
    private static final int MAX_MOUNTS = 128;
    /**
     * Coat count per horse; read throws on a larger count instead of truncating it.
     */
    private static final int MAX_COATS = 64;
    /**
     * Every string on the wire (horse ids, coats, the selection and override ids) is written and
     * read with this length bound.
     */
    private static final int MAX_ID = 64;
    /**
     * Caps the per-horse overrides on both write and read.
     */
    private static final int MAX_TUNED = 128;

    /** One owned horse: what it is, which coats it wears, which one shows. */
    public record Owned(String kind, List<String> coats, String selected) {}

    public static final Type<MountStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "mount_state"));

    /**
     * write and read are private, so this codec is the only path in and out of the wire form.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MountStatePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> value.write(buf),
                    buf -> MountStatePacket.read(buf));

    /** Builds the packet for {@code data}, or the empty collection for no data. */
    public static MountStatePacket create(PlayerRankData d) {
        List<Owned> out = new ArrayList<>();
        // A null player still ships the server table, with an empty collection.
        if (d != null) {
            // Walks the catalog's playable horses, so the list follows catalog order and leaves
            // out unowned horses.
            for (MountKind k : MountCatalog.playable()) {
                if (!d.ownsMount(k.id)) continue;
                out.add(new Owned(k.id, MountCatalog.unlockedCoats(d, k), MountCatalog.selectedCoat(d, k)));
            }
        }
        return new MountStatePacket(out, MountStats.server());
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    private void write(RegistryFriendlyByteBuf buf) {
        // Horses past MAX_MOUNTS are dropped before the count is written, so the count always
        // matches the entries that follow.
        int n = Math.min(MAX_MOUNTS, mounts.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Owned o = mounts.get(i);
            buf.writeUtf(o.kind(), MAX_ID);
            int c = Math.min(MAX_COATS, o.coats().size());
            buf.writeVarInt(c);
            for (int j = 0; j < c; j++) buf.writeUtf(o.coats().get(j), MAX_ID);
            // A null selection goes out as "", so the client reads back an empty string, not null.
            buf.writeUtf(o.selected() == null ? "" : o.selected(), MAX_ID);
        }
        // A null table falls back to the shipped defaults, so the packet always carries one.
        writeTable(buf, stats == null ? MountStats.DEFAULTS : stats);
    }

    /** The table as its rarity rows, premium last, then the per-horse overrides. */
    private static void writeTable(RegistryFriendlyByteBuf buf, MountStats.Table t) {
        buf.writeBoolean(t.perRarity);
        buf.writeBoolean(t.individual);
        ArmorSkins.Rarity[] rs = ArmorSkins.Rarity.values();
        // The count includes the premium row, which is written last at index rs.length.
        buf.writeVarInt(rs.length + 1);
        for (int i = 0; i <= rs.length; i++) {
            // row is used instead of of, so the real rarity rows are sent even when perRarity is
            // off.
            MountStats.Stats s = i < rs.length ? t.row(rs[i]) : t.premiumRow();
            buf.writeFloat(s.gallop());
            buf.writeFloat(s.jump());
            buf.writeFloat(s.agility());
        }
        List<Map.Entry<String, MountStats.Tuning>> per = new ArrayList<>(t.perHorse().entrySet());
        int n = Math.min(MAX_TUNED, per.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            MountStats.Tuning tu = per.get(i).getValue();
            buf.writeUtf(per.get(i).getKey(), MAX_ID);
            buf.writeFloat(tu.gallop());
            buf.writeFloat(tu.jump());
            buf.writeFloat(tu.agility());
            // A missing profile is sent as -1; readByte sign-extends it back to -1, which
            // readTable turns into null.
            buf.writeByte(tu.profile() == null ? -1 : tu.profile().ordinal());
        }
    }

    private static MountStats.Table readTable(RegistryFriendlyByteBuf buf) {
        boolean on = buf.readBoolean();
        boolean individual = buf.readBoolean();
        int rn = buf.readVarInt();
        // Up to 16 rows are accepted; the Table constructor fills missing entries from the
        // defaults and ignores indices it never asks for.
        if (rn < 0 || rn > 16) {
            throw new IllegalArgumentException("mount_state: bad row count " + rn);
        }
        float[] gallop = new float[rn], jump = new float[rn], agility = new float[rn];
        for (int i = 0; i < rn; i++) {
            gallop[i] = buf.readFloat();
            jump[i] = buf.readFloat();
            agility[i] = buf.readFloat();
        }
        int tn = buf.readVarInt();
        if (tn < 0 || tn > MAX_TUNED) {
            throw new IllegalArgumentException("mount_state: too many horse settings " + tn);
        }
        Map<String, MountStats.Tuning> per = new HashMap<>();
        for (int i = 0; i < tn; i++) {
            String id = buf.readUtf(MAX_ID);
            float tg = buf.readFloat(), tj = buf.readFloat(), ta = buf.readFloat();
            int p = buf.readByte();
            // An id this client does not know is still read in full so the stream stays aligned,
            // then dropped.
            MountKind k = MountKind.byId(id);
            if (k != null) {
                // byIndex maps an out-of-range ordinal to EQUILIBRE.
                per.put(k.id, new MountStats.Tuning(tg, tj, ta, p < 0 ? null : MountProfiles.Profile.byIndex(p)));
            }
        }
        // The Table constructor re-resolves every horse from these rows and overrides, so the
        // client derives spreads and profiles from the same hash as the server.
        return new MountStats.Table(on, individual, gallop, jump, agility, per);
    }

    private static MountStatePacket read(RegistryFriendlyByteBuf buf) {
        int n = Math.min(MAX_MOUNTS, buf.readVarInt());
        List<Owned> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String kind = buf.readUtf(MAX_ID);
            int c = buf.readVarInt();
            // A bad count throws before the coat list is allocated.
            if (c < 0 || c > MAX_COATS) throw new IllegalArgumentException("mount_state: too many coats " + c);
            List<String> coats = new ArrayList<>(c);
            for (int j = 0; j < c; j++) coats.add(buf.readUtf(MAX_ID));
            out.add(new Owned(kind, coats, buf.readUtf(MAX_ID)));
        }
        return new MountStatePacket(out, readTable(buf));
    }

    public static void handle(MountStatePacket msg, IPayloadContext ctx) {
        // Both updates are queued to run on the game thread, with the table installed before the
        // collection.
        ctx.enqueueWork(() -> {
            com.solvinix.mount.MountStats.setClient(msg.stats());
            com.solvinix.client.mount.MountCollectionClient.set(msg.mounts());
        });
    }

    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            // Both sides must register the same version string, "3", for this payload to be
            // accepted.
            event.registrar("ranks").versioned("3")
                    .playToClient(TYPE, STREAM_CODEC, (msg, ctx) -> MountStatePacket.handle(msg, ctx));
        }
    }
}
