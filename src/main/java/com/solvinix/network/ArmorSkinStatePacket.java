/*
 * Snapshot of a player's armor skins, weapon skins, crate counts, pity counters and crate rules.
 * create builds it on the server from PlayerRankData and the config, and handle applies it on the
 * client to ClientRankData and CrateWeights. The weights always travel as exactly five doubles,
 * and the themed counter map is limited to 64 entries on read. On the client, every setter runs
 * before bumpVersion.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.client.ClientRankData;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateRules;
import com.solvinix.data.CrateWeights;
import com.solvinix.data.PlayerRankData;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ArmorSkinStatePacket(Set<String> owned,
                                   Map<String, Integer> crates,
                                   int fragments,
                                   int pity,
                                   boolean enabled,
                                   Set<String> weaponOwned,
                                   int weaponPity,
                                   CrateRules rules,
                                   Map<String, Integer> themedPity) implements CustomPacketPayload {

    /**
     * Copies the owned sets and the crate map into linked collections so the packet keeps their
     * iteration order. enabled is true when no config is loaded.
     */
    public static ArmorSkinStatePacket create(PlayerRankData d) {
        RanksConfig cfg = Ranks.getConfig();
        return new ArmorSkinStatePacket(
                new LinkedHashSet<>(d.getArmorSkinsOwned()),
                new LinkedHashMap<>(d.getArmorCrates()),
                d.getArmorFragments(),
                d.getArmorPity(),
                cfg == null || cfg.isArmorSkinsEnabled(),
                new LinkedHashSet<>(d.getWeaponSkinsOwned()),
                d.getWeaponPity(),
                CrateRules.fromConfig(cfg),
                themedPity(d));
    }

    // Seuls les compteurs non nuls sont envoyés.
    private static Map<String, Integer> themedPity(PlayerRankData d) {
        // Only the COSMETIC crate's counter is consulted, keyed by its id. A count of 0 leaves the
        // map empty, which writes a single zero count.
        Map<String, Integer> out = new LinkedHashMap<>();
        int n = d.getCratePity(ArmorSkins.Crate.COSMETIC);
        if (n > 0) out.put(ArmorSkins.Crate.COSMETIC.id(), n);
        return out;
    }

    public static final CustomPacketPayload.Type<ArmorSkinStatePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "armor_skin_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ArmorSkinStatePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, val) -> val.write(buf),
                    buf -> read(buf));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The field order here defines the wire format and must match read step for step.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(owned.size());
        for (String s : owned) buf.writeUtf(s);
        buf.writeVarInt(crates.size());
        for (Map.Entry<String, Integer> e : crates.entrySet()) {
            buf.writeUtf(e.getKey());
            buf.writeVarInt(e.getValue());
        }
        buf.writeVarInt(fragments);
        buf.writeVarInt(pity);
        buf.writeBoolean(enabled);
        buf.writeVarInt(weaponOwned.size());
        for (String s : weaponOwned) buf.writeUtf(s);
        buf.writeVarInt(weaponPity);
        buf.writeVarInt(rules.firstVote());
        buf.writeVarInt(rules.votesPerCrate());
        buf.writeVarInt(rules.playMinutes());
        buf.writeFloat(rules.happeningChance());
        buf.writeFloat(rules.mvpChance());
        buf.writeVarInt(rules.loginDays());
        buf.writeVarInt(rules.dailyCap());
        buf.writeVarInt(rules.capKeys());
        // Null weights fall back to CrateWeights.DEFAULT.
        double[] w = rules.weights() == null ? CrateWeights.DEFAULT : rules.weights();
        // Shorter arrays are padded with zero and longer ones cut. For example, a three-element
        // array writes w0, w1, w2, 0, 0.
        for (int i = 0; i < 5; i++) buf.writeDouble(i < w.length ? w[i] : 0); // toujours 5 poids
        buf.writeVarInt(themedPity.size());
        for (Map.Entry<String, Integer> e : themedPity.entrySet()) {
            buf.writeUtf(e.getKey(), 64);
            buf.writeVarInt(e.getValue());
        }
    }

    /**
     * Each collection is rebuilt in a linked type, so the server's ordering is kept on the client.
     */
    public static ArmorSkinStatePacket read(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        Set<String> owned = new LinkedHashSet<>();
        for (int i = 0; i < n; i++) owned.add(buf.readUtf());
        int c = buf.readVarInt();
        Map<String, Integer> crates = new LinkedHashMap<>();
        for (int i = 0; i < c; i++) {
            String id = buf.readUtf();
            crates.put(id, buf.readVarInt());
        }
        int fragments = buf.readVarInt();
        int pity = buf.readVarInt();
        boolean enabled = buf.readBoolean();
        int w = buf.readVarInt();
        Set<String> weaponOwned = new LinkedHashSet<>();
        for (int i = 0; i < w; i++) weaponOwned.add(buf.readUtf());
        int weaponPity = buf.readVarInt();
        int firstVote = buf.readVarInt();
        int votesPerCrate = buf.readVarInt();
        int playMinutes = buf.readVarInt();
        float happening = buf.readFloat();
        float mvp = buf.readFloat();
        int loginDays = buf.readVarInt();
        int dailyCap = buf.readVarInt();
        int capKeys = buf.readVarInt();
        // Always exactly five, matching the fixed count write emits, so rules.weights is never
        // null after decoding.
        double[] weights = new double[5];
        for (int i = 0; i < 5; i++) weights[i] = buf.readDouble();
        CrateRules rules = new CrateRules(firstVote, votesPerCrate, playMinutes, happening, mvp,
                loginDays, dailyCap, capKeys, weights);
        // Borné à 64 compteurs.
        int t = buf.readVarInt();
        // A count outside 0 to 64 aborts decoding of the whole packet with an exception.
        if (t < 0 || t > 64) throw new IllegalArgumentException(
                "armor_skin_state: " + t + " themed counters");
        Map<String, Integer> themed = new LinkedHashMap<>();
        for (int i = 0; i < t; i++) {
            String id = buf.readUtf(64);
            themed.put(id, buf.readVarInt());
        }
        return new ArmorSkinStatePacket(owned, crates, fragments, pity, enabled, weaponOwned, weaponPity, rules, themed);
    }

    /**
     * All setters run first and bumpVersion runs last, so anything that watches the version sees
     * every field already updated.
     */
    public static void handle(ArmorSkinStatePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientRankData.setOwnArmorState(msg.owned(), msg.crates(), msg.fragments(), msg.pity(), msg.enabled());
            ClientRankData.setOwnWeaponState(msg.weaponOwned(), msg.weaponPity(), msg.rules());
            CrateWeights.set(msg.rules().weights());
            ClientRankData.setOwnThemedPity(msg.themedPity());
            ClientRankData.bumpVersion();
        });
    }
}
