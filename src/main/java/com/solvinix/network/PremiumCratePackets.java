/*
 * Defines the two payloads of the premium crate panel. State goes from server to client with the
 * full panel contents, and Action goes from client to server naming one button press plus a nonce.
 * Both records encode through write and decode through read in matching order. Strings are
 * truncated by cap on the way out and read back under the same bounds.
 */
package com.solvinix.network;

import com.solvinix.client.premium.PremiumClient;
import com.solvinix.economy.PremiumCrateService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Premium Crate wire: the server sends the panel state, the client sends back actions
 *  that [PremiumCrateService] handles. */
public final class PremiumCratePackets {
    /**
     * The encoder silently sends only the first 128 owned entries. The decoder rejects any count
     * above this with an exception instead.
     */
    public static final int MAX_OWNED = 128;

    private PremiumCratePackets() {
    }

    /**
     * This differs from plain substring in that null yields an empty string, and a string already
     * within max is returned unchanged.
     */
    private static String cap(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /** Server → client: everything the panel needs. */
    public record State(boolean enabled, int price, long keys, String shopUrl,
                        List<String> owned, boolean open) implements CustomPacketPayload {
        public static final Type<State> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "premium_crate_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> STREAM_CODEC =
                StreamCodec.of((buf, v) -> v.write(buf), State::read);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        void write(RegistryFriendlyByteBuf buf) {
            buf.writeBoolean(enabled);
            // price is raised to at least 1 and keys to at least 0 on both sides. A price of 0
            // therefore arrives as 1, and keys of -5 arrive as 0.
            buf.writeVarInt(Math.max(1, price));
            buf.writeVarLong(Math.max(0, keys));
            buf.writeUtf(cap(shopUrl, 256), 256);
            int n = owned == null ? 0 : Math.min(MAX_OWNED, owned.size());
            buf.writeVarInt(n);
            for (int i = 0; i < n; i++) buf.writeUtf(cap(owned.get(i), 64), 64);
            buf.writeBoolean(open);
        }

        static State read(RegistryFriendlyByteBuf buf) {
            boolean enabled = buf.readBoolean();
            int price = Math.max(1, buf.readVarInt());
            long keys = Math.max(0, buf.readVarLong());
            String url = buf.readUtf(256);
            int n = buf.readVarInt();
            // A negative or oversized count fails decoding outright rather than being clamped.
            if (n < 0 || n > MAX_OWNED) throw new IllegalArgumentException("too many premium entries: " + n);
            List<String> owned = new ArrayList<>(n);
            for (int i = 0; i < n; i++) owned.add(buf.readUtf(64));
            return new State(enabled, price, keys, url, owned, buf.readBoolean());
        }

        public static void handle(State msg, IPayloadContext ctx) {
            ctx.enqueueWork(() -> PremiumClient.set(msg));
        }
    }

    /** Client → server: a panel action with its nonce. */
    public record Action(String action, long nonce) implements CustomPacketPayload {
        public static final Type<Action> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "premium_crate_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC =
                StreamCodec.of((buf, v) -> v.write(buf), Action::read);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        void write(RegistryFriendlyByteBuf buf) {
            // Action names longer than 16 characters are cut to 16, the same bound the reader
            // uses.
            buf.writeUtf(cap(action, 16), 16);
            buf.writeLong(nonce);
        }

        static Action read(RegistryFriendlyByteBuf buf) {
            return new Action(buf.readUtf(16), buf.readLong());
        }

        public static void handle(Action msg, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Player p = ctx.player();
                // The cast check lets the action through only when the sender is a server-side
                // player. The service then receives the raw action string and nonce.
                if (p instanceof ServerPlayer sp) {
                    PremiumCrateService.handleAction(sp, msg.action(), msg.nonce());
                }
            });
        }
    }
}
