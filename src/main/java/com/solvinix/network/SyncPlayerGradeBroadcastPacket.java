/*
 * Sends one player's rank and cosmetic state to clients: grade, VIP and staff ordinals, effect
 * styles with colour palettes and rainbow flags, armour skin, companions with names and bond data,
 * and newcomer and married flags. `of` gathers these from `PlayerRankData` and several services,
 * drops companions and an armour skin that are not owned, known or enabled, and builds the
 * per-companion arrays from one companion list. `write` and `read` must walk the fields in exactly
 * the same order, since the format has no tags. `handle` then pushes each field into
 * `ClientRankData` and the bond data into `ClientBondState` on the work queue.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.companion.interact.ClientBondState;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.Companions;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.StaffRank;
import com.solvinix.data.VipTier;
import com.solvinix.events.CompanionBondService;
import com.solvinix.events.CompanionService;
import com.solvinix.social.MarriageService;
import com.solvinix.social.NewcomerTag;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncPlayerGradeBroadcastPacket(UUID playerUuid, int gradeIndex, int vipTierOrdinal, int staffRankOrdinal, boolean glow, boolean particles, String trailStyle, int auraColor, String gemStyle, String groundStyle, String emblem, boolean animatedName, boolean bodyAura, int[] animatedColors, int reputation, int[] trailColors, boolean trailRainbow, int[] groundColors, boolean groundRainbow, String bodyStyle, int[] bodyColors, boolean bodyRainbow, String killStyle, int[] killColors, boolean killRainbow, String actionStyle, int[] actionColors, boolean actionRainbow, int fxRate, String armorSkin, List<String> companions, List<String> companionNames, int companionRoam, boolean newcomer, byte[] companionHearts, byte[] companionOrders, double[] companionStay, boolean married) implements CustomPacketPayload {

    /**
     * `write` truncates to this limit and `read` rejects counts above it. Packets built by `of`
     * carry at most 9 companions, so that truncation never applies to them.
     */
    private static final int MAX_WIRE_COMPANIONS = 16;

    public static final Type<SyncPlayerGradeBroadcastPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "sync_player_grade_broadcast"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncPlayerGradeBroadcastPacket> STREAM_CODEC = StreamCodec.of((buf, val) -> val.write(buf), buf -> read(buf));

    public static SyncPlayerGradeBroadcastPacket of(UUID uuid, PlayerRankData d) {
        // Defaults `track` to true.
        return of(uuid, d, true);
    }

    /**
     * Builds the broadcast for {@code uuid}. With {@code track} the newcomer flag
     * comes from {@code NewcomerTag.flagFor}; without it the current newcomer
     * status is only read via {@code NewcomerTag.isNewcomer}.
     */
    public static SyncPlayerGradeBroadcastPacket of(UUID uuid, PlayerRankData d, boolean track) {
        // The list is computed once and passed to every per-companion helper, so index i means the
        // same companion in each parallel array.
        List<String> companions = visibleCompanions(d);
        return new SyncPlayerGradeBroadcastPacket(uuid, d.getGradeIndex(), d.getVipTier().ordinal(), d.getStaffRank().ordinal(), d.isGlowEnabled(), d.isParticlesEnabled(), d.getTrailStyle(), d.getAuraColor(), d.getGemStyle(), d.getGroundStyle(), d.getEmblem(), d.isAnimatedName(), d.isBodyAuraEnabled(), d.animatedNameColorsArray(), d.getValidatorReputation(), d.trailColorsArray(), d.isTrailRainbow(), d.groundColorsArray(), d.isGroundRainbow(), d.getBodyStyle(), d.bodyColorsArray(), d.isBodyRainbow(), d.getKillStyle(), d.killColorsArray(), d.isKillRainbow(), d.getActionStyle(), d.actionColorsArray(), d.isActionRainbow(), d.getFxRate(), visibleArmorSkin(d), companions, companionNamesOf(d, companions), CompanionService.roamOf(d), track ? NewcomerTag.flagFor(uuid, d) : NewcomerTag.isNewcomer(d), heartsOf(d, companions), ordersOf(uuid, companions), staysOf(uuid, companions), MarriageService.married(d));
    }

    /** Per-companion hearts, parallel to {@code companions}. */
    private static byte[] heartsOf(PlayerRankData d, List<String> ids) {
        byte[] out = new byte[ids.size()];
        // The cast keeps only the low 8 bits, so a hearts value must fit in a byte to arrive
        // unchanged.
        for (int i = 0; i < out.length; i++) out[i] = (byte) CompanionBondService.heartsOf(d, ids.get(i));
        return out;
    }

    /** Per-companion order ordinals, parallel to {@code companions}. */
    private static byte[] ordersOf(UUID uuid, List<String> ids) {
        byte[] out = new byte[ids.size()];
        // The value is narrowed to a byte the same way. On the wire, order 1 is the value that
        // adds a stay anchor.
        for (int i = 0; i < out.length; i++) out[i] = (byte) CompanionBondService.orderOf(uuid, ids.get(i));
        return out;
    }

    /** Per-companion stay anchors as {@code x,y,z} triples, parallel to {@code companions}. */
    private static double[] staysOf(UUID uuid, List<String> ids) {
        double[] out = new double[ids.size() * 3];
        // Each companion gets the slot starting at `i * 3`; for example, companion 2 fills indices
        // 6, 7 and 8.
        for (int i = 0; i < ids.size(); i++) CompanionBondService.stayOf(uuid, ids.get(i), out, i * 3);
        return out;
    }

    private static List<String> visibleCompanions(PlayerRankData d) {
        List<String> out = new ArrayList<>();
        for (String id : d.getActiveCompanions()) {
            // Ids unknown to `Companions` or not owned are skipped and do not count toward the
            // limit.
            if (Companions.byId(id) != null && d.ownsCompanion(id)) out.add(id);
            // The check runs after the add, so at most 9 ids are kept: 12 valid active companions
            // yield the first 9.
            if (out.size() >= 9) break;
        }
        return out;
    }

    /** Per-companion optional names, parallel to {@code companions}. */
    private static List<String> companionNamesOf(PlayerRankData d, List<String> ids) {
        List<String> out = new ArrayList<>(ids.size());
        for (String id : ids) out.add(d.getCompanionName(id));
        return out;
    }

    private static String visibleArmorSkin(PlayerRankData d) {
        String id = d.getArmorSkin();
        // No skin, an unowned skin or an id unknown to `ArmorSkins` all broadcast as "".
        if (id.isEmpty() || !d.ownsArmorSkin(id) || ArmorSkins.byId(id) == null) return "";
        RanksConfig cfg = Ranks.getConfig();
        // A config that turns armour skins off hides them. A null config leaves the skin visible.
        if (cfg != null && !cfg.isArmorSkinsEnabled()) return "";
        return id;
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Writes a varInt count then each colour as a fixed {@code int}. */
    private static void writeColors(RegistryFriendlyByteBuf buf, int[] colors) {
        // `colors` must not be null. A 3-colour palette takes a 1-byte count plus 12 bytes.
        buf.writeVarInt(colors.length);
        for (int c : colors) buf.writeInt(c);
    }

    private static int[] readColors(RegistryFriendlyByteBuf buf) {
        int[] colors = new int[buf.readVarInt()];
        for (int i = 0; i < colors.length; i++) colors[i] = buf.readInt();
        return colors;
    }

    public void write(RegistryFriendlyByteBuf buf) {
        // This order is the wire format, and `read` must consume fields in the same sequence and
        // with the same widths.
        buf.writeUUID(playerUuid); buf.writeInt(gradeIndex); buf.writeInt(vipTierOrdinal); buf.writeInt(staffRankOrdinal);
        buf.writeBoolean(glow); buf.writeBoolean(particles); buf.writeUtf(trailStyle); buf.writeInt(auraColor); buf.writeUtf(gemStyle); buf.writeUtf(groundStyle); buf.writeUtf(emblem); buf.writeBoolean(animatedName); buf.writeBoolean(bodyAura); writeColors(buf, animatedColors); buf.writeInt(reputation);
        writeColors(buf, trailColors); buf.writeBoolean(trailRainbow);
        writeColors(buf, groundColors); buf.writeBoolean(groundRainbow);
        buf.writeUtf(bodyStyle); writeColors(buf, bodyColors); buf.writeBoolean(bodyRainbow);
        buf.writeUtf(killStyle); writeColors(buf, killColors); buf.writeBoolean(killRainbow);
        buf.writeUtf(actionStyle); writeColors(buf, actionColors); buf.writeBoolean(actionRainbow);
        buf.writeInt(fxRate);
        buf.writeUtf(armorSkin);
        // Only the first 16 companions are written, and the later per-companion loop uses the same
        // `n`.
        int n = Math.min(companions.size(), MAX_WIRE_COMPANIONS);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            buf.writeUtf(companions.get(i), 64);
            // A missing or null name is sent as "", so every companion is always followed by
            // exactly one name string.
            buf.writeUtf(i < companionNames.size() && companionNames.get(i) != null ? companionNames.get(i) : "", 64);
        }
        buf.writeVarInt(companionRoam);
        buf.writeBoolean(newcomer);
        for (int i = 0; i < n; i++) {
            // A null or too-short hearts or orders array sends 0 for that companion.
            int h = companionHearts != null && i < companionHearts.length ? companionHearts[i] : 0;
            int o = companionOrders != null && i < companionOrders.length ? companionOrders[i] : 0;
            buf.writeByte(h); buf.writeByte(o);
            // Stay anchors are only sent for order 1; other orders skip the 24 bytes.
            if (o == 1) {
                // All three coordinates must exist in the array, otherwise the anchor is sent as
                // zeros.
                boolean ok = companionStay != null && i * 3 + 2 < companionStay.length;
                buf.writeDouble(ok ? companionStay[i * 3] : 0);
                buf.writeDouble(ok ? companionStay[i * 3 + 1] : 0);
                buf.writeDouble(ok ? companionStay[i * 3 + 2] : 0);
            }
        }
        buf.writeBoolean(married);
    }

    public static SyncPlayerGradeBroadcastPacket read(RegistryFriendlyByteBuf buf) {
        UUID uuid = buf.readUUID();
        int gradeIndex = buf.readInt();
        int vip = buf.readInt();
        int staff = buf.readInt();
        boolean glow = buf.readBoolean();
        boolean particles = buf.readBoolean();
        String trail = buf.readUtf();
        int aura = buf.readInt();
        String gem = buf.readUtf();
        String ground = buf.readUtf();
        String emblem = buf.readUtf();
        boolean animName = buf.readBoolean();
        boolean bodyAura = buf.readBoolean();
        int[] colors = readColors(buf);
        int reputation = buf.readInt();
        int[] trailColors = readColors(buf);     boolean trailRainbow = buf.readBoolean();
        int[] groundColors = readColors(buf);    boolean groundRainbow = buf.readBoolean();
        String bodyStyle = buf.readUtf();        int[] bodyColors = readColors(buf);      boolean bodyRainbow = buf.readBoolean();
        String killStyle = buf.readUtf();        int[] killColors = readColors(buf);      boolean killRainbow = buf.readBoolean();
        String actionStyle = buf.readUtf();      int[] actionColors = readColors(buf);    boolean actionRainbow = buf.readBoolean();
        int fxRate = buf.readInt();
        String armorSkin = buf.readUtf();
        int n = buf.readVarInt();
        // The count is checked before it sizes the lists and the arrays below.
        if (n < 0 || n > MAX_WIRE_COMPANIONS) throw new IllegalArgumentException("Too many companions: " + n);
        List<String> companions = new ArrayList<>(n);
        List<String> companionNames = new ArrayList<>(n);
        for (int i = 0; i < n; i++) { companions.add(buf.readUtf(64)); companionNames.add(buf.readUtf(64)); }
        int companionRoam = buf.readVarInt();
        boolean newcomer = buf.readBoolean();
        byte[] hearts = new byte[n];
        byte[] orders = new byte[n];
        // Entries for companions whose order is not 1 stay 0.0, because nothing is read for them.
        double[] stay = new double[n * 3];
        for (int i = 0; i < n; i++) {
            hearts[i] = buf.readByte();
            orders[i] = buf.readByte();
            // This mirrors `write`'s `o == 1` test. The byte is read signed, so only a written 1
            // matches.
            if (orders[i] == 1) { stay[i * 3] = buf.readDouble(); stay[i * 3 + 1] = buf.readDouble(); stay[i * 3 + 2] = buf.readDouble(); }
        }
        // Last field — written last, read last (see write()).
        boolean married = buf.readBoolean();
        return new SyncPlayerGradeBroadcastPacket(uuid, gradeIndex, vip, staff, glow, particles, trail, aura, gem, ground, emblem, animName, bodyAura, colors, reputation, trailColors, trailRainbow, groundColors, groundRainbow, bodyStyle, bodyColors, bodyRainbow, killStyle, killColors, killRainbow, actionStyle, actionColors, actionRainbow, fxRate, armorSkin, companions, companionNames, companionRoam, newcomer, hearts, orders, stay, married);
    }

    public static void handle(SyncPlayerGradeBroadcastPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Ordinals are turned back into enums through `VipTier.fromOrdinal` and
            // `StaffRank.fromOrdinal`. Every setter is keyed by the broadcast player's UUID.
            ClientRankData.setPlayerGrade(msg.playerUuid(), msg.gradeIndex()); ClientRankData.setPlayerVipTier(msg.playerUuid(), VipTier.fromOrdinal(msg.vipTierOrdinal())); ClientRankData.setPlayerStaffRank(msg.playerUuid(), StaffRank.fromOrdinal(msg.staffRankOrdinal())); ClientRankData.setPlayerGlow(msg.playerUuid(), msg.glow()); ClientRankData.setPlayerParticles(msg.playerUuid(), msg.particles()); ClientRankData.setPlayerTrail(msg.playerUuid(), msg.trailStyle()); ClientRankData.setPlayerAura(msg.playerUuid(), msg.auraColor()); ClientRankData.setPlayerGem(msg.playerUuid(), msg.gemStyle()); ClientRankData.setPlayerGround(msg.playerUuid(), msg.groundStyle()); ClientRankData.setPlayerEmblem(msg.playerUuid(), msg.emblem()); ClientRankData.setPlayerAnimatedName(msg.playerUuid(), msg.animatedName()); ClientRankData.setPlayerBodyAura(msg.playerUuid(), msg.bodyAura()); ClientRankData.setPlayerAnimatedColors(msg.playerUuid(), msg.animatedColors()); ClientRankData.setPlayerReputation(msg.playerUuid(), msg.reputation());
            ClientRankData.setPlayerTrailPalette(msg.playerUuid(), msg.trailColors(), msg.trailRainbow());
            ClientRankData.setPlayerGroundPalette(msg.playerUuid(), msg.groundColors(), msg.groundRainbow());
            ClientRankData.setPlayerBody(msg.playerUuid(), msg.bodyStyle()); ClientRankData.setPlayerBodyPalette(msg.playerUuid(), msg.bodyColors(), msg.bodyRainbow());
            ClientRankData.setPlayerKill(msg.playerUuid(), msg.killStyle()); ClientRankData.setPlayerKillPalette(msg.playerUuid(), msg.killColors(), msg.killRainbow());
            ClientRankData.setPlayerAction(msg.playerUuid(), msg.actionStyle()); ClientRankData.setPlayerActionPalette(msg.playerUuid(), msg.actionColors(), msg.actionRainbow());
            ClientRankData.setPlayerFxRate(msg.playerUuid(), msg.fxRate());
            ClientRankData.setPlayerArmorSkin(msg.playerUuid(), msg.armorSkin());
            ClientRankData.setPlayerCompanions(msg.playerUuid(), msg.companions(), msg.companionNames());
            ClientRankData.setPlayerCompanionRoam(msg.playerUuid(), msg.companionRoam());
            ClientRankData.setPlayerNewcomer(msg.playerUuid(), msg.newcomer());
            ClientRankData.setPlayerMarried(msg.playerUuid(), msg.married());
            // The companion count comes from the decoded list, whose length matches the hearts and
            // orders arrays built in `read`. The stay array is three times that length.
            ClientBondState.applyBroadcast(msg.playerUuid(), msg.companions().size(), msg.companionHearts(), msg.companionOrders(), msg.companionStay());
            // The version is bumped only after every setter above has run.
            ClientRankData.bumpVersion();
        });
    }
}
