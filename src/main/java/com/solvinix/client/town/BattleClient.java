package com.solvinix.client.town;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of a bourg battle: keeps the latest server snapshot, the local battle frame around the mast,
 * the side colours and the cue timestamps read by the renderers and the HUD.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class BattleClient {
    private BattleClient() {}

    static final int SIDE_A = 1, SIDE_D = 2;

    static final int DRAW_T = 16, FLIGHT_T = 18, SWING_T = 14, LADDER_RAISE_T = 20, LADDER_PUSH_T = 100, KO_T = 150;

    // ---------- server truth ----------
    private static com.solvinix.network.town.BourgBattlePacket cur;
    /** Client tick counter. */
    private static long lt;
    private static int rev;

    private static int lastSeq = Integer.MIN_VALUE, lastPhase = -1, lastRound = -1, lastWar = Integer.MIN_VALUE;
    private static long phaseAt, roundAt;
    /** Battle centre in world coordinates (centre of the mast block). */
    static double cx, cy, cz;
    /** Forward (fx, fz) and right (rx, rz) unit vectors of the local battle frame. */
    static int fx, fz = 1, rx = -1, rz;
    /** True once the forward direction is known, either from the packet or from {@link #lockDir}. */
    private static boolean dirLocked;

    // ---------- side colours (primary / secondary) ----------
    static int colA1 = 0xFFB0302A, colA2 = 0xFFF0EEE8, colD1 = 0xFF3E5F8F, colD2 = 0xFFD9A93A;


    // ---------- cues: client tick stamps, NEVER = not fired yet ----------
    private static final long NEVER = -(1L << 61);

    static long volleyA = NEVER, volleyD = NEVER, boumAt = NEVER, ladderAt = NEVER, pafAt = NEVER, bongAt = NEVER;
    static long cheerAt = NEVER, koAt = NEVER, ordersAt = NEVER;
    static int ladderSeq, pafSeq, bongSeq, boumSeq;
    static int duelLoser;

    /** Server time estimate from the last packet's clock offset. */
    static long serverMs() { return System.currentTimeMillis() + clockOffset; }

    static boolean ready() {
        return cur != null && dirLocked;
    }

    /** Latest snapshot (null outside a battle). */
    static com.solvinix.network.town.BourgBattlePacket packet() { return cur; }
    /** Bumped whenever the battle state or frame changes. */
    static int rev() { return rev; }
    /** Client tick clock. */
    static long now() { return lt; }

    static int phase() { return cur == null ? -1 : cur.phase(); }
    static int round() { return cur == null ? 0 : cur.round(); }
    /** Ticks elapsed since {@code at} plus the partial tick; a large value if never. */
    static float since(long at, float partial) {
        // Any stamp at or below -(1 << 60) counts as never fired, which covers NEVER (-(1 << 61)).
        // Real stamps come from lt, which starts at 0 and only grows, so they never reach that
        // range.
        if (at <= -(1L << 60)) return 1_000_000f;
        return lt - at + partial;
    }
    /** Tick stamps of the last phase/round transitions. */
    static long phaseAt() { return phaseAt; }
    static long roundAt() { return roundAt; }

    // ---------- reads ----------
    static boolean active() { return cur != null; }
    static int bourgId() { return cur == null ? Integer.MIN_VALUE : cur.bourgId(); }
    static int warId() { return cur == null ? Integer.MIN_VALUE : cur.warId(); }
    /** Local (lx, lz) → world x/z. */
    static double wx(double lx, double lz) { return cx + lx * rx + lz * fx; }
    static double wz(double lx, double lz) { return cz + lx * rz + lz * fz; }
    /** Yaw of the forward direction. */
    static float forwardYaw() {
        return (float) com.solvinix.client.town.TownPath.yawOf(fx, fz);
    }
    /** Side with more points in the given round; 0 if tied or not found. */
    static int winnerOf(int round) {
        if (cur == null) return 0;
        for (int i = 0; i < cur.rounds().size(); i++) { var r = cur.rounds().get(i);
            // Only the first entry for the round counts.
            if (r.round() == round) return r.ptsA() > r.ptsD() ? SIDE_A : r.ptsD() > r.ptsA() ? SIDE_D : 0; }
        return 0;
    }
    /** In round 3, who holds the Fanion by the gauge sign (+ → A, − → D); 0 otherwise. */
    static int holder() { return cur != null && cur.round() == 3 ? (cur.gauge() > 0 ? SIDE_A : cur.gauge() < 0 ? SIDE_D : 0) : 0; }
    /** Cached status line for the given war, rebuilt on each revision; defenderFirst swaps the score order. */
    static String liveLine(int warId, boolean defenderFirst) {
        if (cur == null || cur.warId() != warId || cur.phase() == 5) return null;
        // liveWar holds the revision the cached lines were built for. Any rev bump rebuilds them.
        if (liveWar != rev) { liveWar = rev; live = null; }
        if (live == null) {
            String head = cur.round() <= 0 || cur.phase() == 0
                    ? "En cours · Rassemblement"
                    : cur.phase() == 4
                            ? "En cours · Reconciliation"
                            : "En cours · Manche " + cur.round() + "/4";
            live = head + " · " + cur.scoreA() + "-" + cur.scoreD();
            liveSwapped = head + " · " + cur.scoreD() + "-" + cur.scoreA();
        }
        return defenderFirst ? liveSwapped : live;
    }
    private static String live, liveSwapped; private static int liveWar = Integer.MIN_VALUE;

    // ---------- server → client ----------
    /** Tick of the last received packet. */
    private static long lastPacketLt;
    /** serverNow minus local time; 0 if the packet carried none. */
    private static long clockOffset;
    /** Dimension the client was in when the last packet arrived. */
    private static Object packetDim;
    private static final int STALE_T = 600; // ticks without a packet before the battle is dropped

    static void onBattle(com.solvinix.network.town.BourgBattlePacket m) {
        if (m == null) return;
        if (m.phase() == 5) {
            if (cur != null && cur.warId() == m.warId()) {
                // A cue that arrives with the closing packet still fires before teardown. A
                // closing packet for any other war is ignored.
                if (m.cueSeq() != lastSeq) cue(m.cue(), m);
                end();
            }
            return;
        }
        // The new war's state is taken only after the old one is torn down. That also makes fresh
        // true below.
        if (cur != null && cur.warId() != m.warId()) end();
        boolean fresh = cur == null;
        cur = m; rev++; lastPacketLt = lt;
        // A serverNow of 0 or less means the packet carried no clock, and the offset becomes 0.
        clockOffset = m.serverNow() > 0 ? m.serverNow() - System.currentTimeMillis() : 0;
        var mc0 = Minecraft.getInstance();
        // onTick drops the battle as soon as the client's dimension differs from this one.
        packetDim = mc0.level == null ? null : mc0.level.dimension();
        // Taking lastSeq from the snapshot keeps the cue already in it from replaying. Cue stamps
        // and the locked direction survive when the same war resumes after end().
        if (fresh || lastWar != m.warId()) { // new war: catch up silently from the snapshot
            lastWar = m.warId(); lastSeq = m.cueSeq(); lastPhase = -1; lastRound = -1;
            dirLocked = false; duelLoser = 0;
            ordersAt = cheerAt = koAt = bongAt = pafAt = ladderAt = boumAt = volleyD = volleyA = NEVER;
            boumSeq = bongSeq = pafSeq = ladderSeq = 0;
        }
        cx = m.mastX() + 0.5; cy = m.mastY(); cz = m.mastZ() + 0.5;
        // attackYaw 0..3 sets the forward direction; any other value leaves it to lockDir.
        int yaw = m.attackYaw();
        // Values outside 0..3 leave the direction unlocked on a fresh war, so lockDir picks one
        // from the terrain.
        if (yaw >= 0 && yaw <= 3) {
            int nfx = YAW_X[yaw], nfz = YAW_Z[yaw];
            // The right vector is the forward vector turned a quarter: forward (0, 1) gives right
            // (-1, 0), which matches the field defaults. The frame is reassigned only when the
            // direction changes or was not yet locked.
            if (!dirLocked || nfx != fx || nfz != fz) { fx = nfx; fz = nfz; rx = -fz; rz = fx; dirLocked = true; }
        }
        fanion(m);
        // Side colours; a secondary equal to its primary falls back to a light tone.
        colA1 = com.solvinix.client.town.DiplomacyClient.seal(m.bgA(), m.attacker());
        // The secondary colour's key differs from the primary's by a trailing '#'.
        colA2 = com.solvinix.client.town.DiplomacyClient.seal(m.fgA(), m.attacker() + "#");
        colD1 = com.solvinix.client.town.DiplomacyClient.seal(m.bgD(), m.defender());
        colD2 = com.solvinix.client.town.DiplomacyClient.seal(m.fgD(), m.defender() + "#");
        if (colA2 == colA1) colA2 = 0xFFF0EEE8;
        if (colD2 == colD1) colD2 = 0xFFF0EEE8;
        if (m.round() != lastRound) { lastRound = m.round(); roundAt = lt; }
        if (m.phase() != lastPhase) {
            int was = lastPhase; lastPhase = m.phase(); phaseAt = lt;
            // No popup for the first snapshot after joining a war. Only real transitions show one.
            if (!fresh || was >= 0) phaseChanged(m, was);
        }
        if (m.cueSeq() != lastSeq) { lastSeq = m.cueSeq(); cue(m.cue(), m); }
        // Round 4 sets the loser once, as soon as one side leads on points. A KO cue still
        // overrides it.
        if (m.round() == 4 && duelLoser == 0) { int w = winnerOf(4); if (w != 0) duelLoser = w == SIDE_A ? SIDE_D : SIDE_A; }
        BattleHud.onPacket(m);
    }

    private static void cue(int cue, com.solvinix.network.town.BourgBattlePacket m) {
        switch (cue) {
            case 1 -> volleyA = lt;
            case 2 -> { boumAt = lt; boumSeq++; }
            case 3 -> { pafAt = lt; pafSeq++; TownBattleRenderer.onPaf(); }
            case 4 -> TownBattleRenderer.onStars();
            case 5 -> { bongAt = lt; bongSeq++; TownBattleRenderer.onBong(); }
            case 6 -> { cheerAt = lt; TownBattleRenderer.onCheer(); }
            case 7 -> TownBattleRenderer.onBell();
            case 8 -> { ordersAt = lt; TownBattleRenderer.onBell(); }
            case 10 -> volleyD = lt;
            // A KO with a tied or missing round 4 falls back to war id parity. For example, war 6
            // is even, so side A loses.
            case 9 -> { koAt = lt; int w = winnerOf(4); duelLoser = w == SIDE_A ? SIDE_D : w == SIDE_D ? SIDE_A : (m.warId() & 1) == 0 ? SIDE_A : SIDE_D; TownBattleRenderer.onKo(); }
            case 11 -> { ladderAt = lt; ladderSeq++; }
            default -> {}
        }
    }

    /** Popups on phase transitions. */
    private static void phaseChanged(com.solvinix.network.town.BourgBattlePacket m, int was) {
        if (m.phase() == 2 && m.round() >= 1 && m.round() <= 3) revealPopup(m);
        if (m.phase() == 4) recapPopup(m);
        // Round 3: point registered players at the circle around the Fanion.
        if (m.phase() == 2 && m.round() == 3 && m.registered())
            pop("Manche 3 : le Fanion", "Entre dans le cercle du Fanion (6 blocs autour)", 160);
    }

    private static void revealPopup(com.solvinix.network.town.BourgBattlePacket m) {
        int oa = m.orderA(), od = m.orderD();
        // Orders outside 1..3 show no popup, so ORDER[0] is never printed here.
        if (oa < 1 || oa > 3 || od < 1 || od > 3) return;
        String a = name(m.attacker()), d = name(m.defender());
        String line = beats(oa, od) ? ORDER[oa] + " bat " + ORDER[od] + " : +3 vigueur a " + a
                : beats(od, oa) ? ORDER[od] + " bat " + ORDER[oa] + " : +3 vigueur a " + d
                : "Memes ordres : pas de bonus";
        pop("Ordres : " + a + " " + ORDER[oa] + ", " + d + " " + ORDER[od], line, 180);
    }

    private static void recapPopup(com.solvinix.network.town.BourgBattlePacket m) {
        String a = name(m.attacker()), d = name(m.defender());
        // A tied score names the defender as winner.
        String win = m.scoreA() > m.scoreD() ? a : d;
        var sb = new StringBuilder(64);
        for (int i = 0; i < m.rounds().size(); i++) { var r = m.rounds().get(i);
            if (i > 0) sb.append(" · ");
            sb.append('M').append(r.round()).append(' ').append(r.ptsA()).append('-').append(r.ptsD()); }
        pop("Bataille : " + win + " gagne " + Math.max(m.scoreA(), m.scoreD()) + "-" + Math.min(m.scoreA(), m.scoreD()),
                sb.length() == 0 ? "Reconciliation : poignees de main" : sb.toString(), 260);
    }

    static final String[] ORDER = {"?", "Charge", "Bouclier", "Flanc"};
    /**
     * Cycle: Charge beats Flanc, Flanc beats Bouclier, Bouclier beats Charge. Equal orders beat
     * nothing.
     */
    static boolean beats(int a, int b) { return a == 1 && b == 3 || a == 3 && b == 2 || a == 2 && b == 1; }
    private static void pop(String title, String line, int ticks) {
        com.solvinix.network.town.BourgBattlePacket m = cur;
        int[] s = m == null ? new int[] { 0xFFB0302A, 0xFFF0EEE8 } : new int[] { colA1, colD1 };
        com.solvinix.client.hud.Popups.custom(DiplomacyClient::drawSeal, s, net.minecraft.network.chat.Component.literal(title),
                line == null ? null : net.minecraft.network.chat.Component.literal(line), "", 0xB0302A, ticks);
    }
    static String name(String s) { return s == null || s.isEmpty() ? "?" : s; }

    // ---------- client → server ----------
    /** Sends a battle action to the server, at most once every 10 ticks. */
    private static long lastSend;
    static void send(byte action, byte arg) {
        // Actions inside the 10-tick window are dropped, not queued. Since lastSend starts at 0,
        // nothing is sent before tick 10.
        if (cur != null && lt - lastSend >= 10) {
            lastSend = lt;
            PacketDistributor.sendToServer(new com.solvinix.network.town.BourgBattleActionPacket(cur.warId(), action, arg));
        }
    }

    // ---------- lifecycle ----------
    private static boolean loggedError;
    static void end() {
        // BattleCast is released only when a battle was active. The clears below always run.
        if (cur != null) BattleCast.release();
        cur = null; rev++; lastPhase = -1; lastRound = -1;
        TownBattleRenderer.clear();
        TownBattleGround.clear();
        BattleHud.clear();
    }

    /**
     * HIGH priority runs this ahead of normal-priority listeners on the same event, so they read
     * this tick's lt.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTick(ClientTickEvent.Post e) {
        lt++;
        if (cur == null) return;
        var mc = Minecraft.getInstance();
        // No packet for too long, no level, or a different dimension: the battle is over for this client.
        if (lt - lastPacketLt > STALE_T || mc.level == null || mc.level.dimension() != packetDim) { end(); return; }
        // The stale timeout above still applies while the player is null.
        if (mc.player == null) return;
        // A failing battle tick is logged once and the battle stays up.
        try {
            if (!dirLocked) lockDir(mc.level);
            TownBattleGround.tick(mc.level);
            BattleCast.tick(mc, lt);
            TownBattleRenderer.tick(mc, lt);
        } catch (RuntimeException ex) {
            // The flag is never reset, so only the first failure of the session is logged.
            if (!loggedError) { loggedError = true; com.solvinix.Ranks.LOGGER.warn("[bourg] battle tick failed (logged once)", ex); }
        }
    }

    /** Logout: end the battle and forget the last war. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Forgetting the war makes the next packet for it count as a new war, which resets cues
        // and the direction.
        end(); lastWar = Integer.MIN_VALUE;
    }

    /** Picks the forward direction whose lane (4..10 blocks ahead, 3 wide, 2 high) has the fewest solid blocks, starting from a war-based preference that wins ties; waits until the chunks around the mast are loaded. */
    private static void lockDir(Level level) {
        int bx = (int) Math.floor(cx), bz = (int) Math.floor(cz), by = (int) Math.floor(cy);
        // + binds tighter than >>, so this tests the chunks holding (bx + 10, bz + 10) and (bx -
        // 10, bz - 10). lockDir retries every tick until both are loaded.
        if (!level.getChunkSource().hasChunk(bx + 10 >> 4, bz + 10 >> 4) || !level.getChunkSource().hasChunk(bx - 10 >> 4, bz - 10 >> 4))
            return; // chunks not loaded yet
        int best = -1, bestN = Integer.MAX_VALUE;
        // floorMod keeps negative war ids in 0..3, e.g. -3 gives 1. The strict < below lets the
        // earliest direction in this order win ties.
        int pref = Math.floorMod(cur.warId(), 4);
        for (int k = 0; k < 4; k++) {
            int d = pref + k & 3;
            int ffx = DX[d], ffz = DZ[d], rrx = -ffz, rrz = ffx, n = 0;
            for (int lz = 4; lz <= 10; lz++)
                for (int lx = -1; lx <= 1; lx++)
                    for (int y = 0; y <= 1; y++)
                        if (com.solvinix.client.town.TownClient.solid(level, cx + lx * rrx + lz * ffx, cy + 0.5 + y, cz + lx * rrz + lz * ffz))
                            n++;
            if (n < bestN) { bestN = n; best = d; }
        }
        // best is always set, because the first candidate's count is below Integer.MAX_VALUE.
        fx = DX[best]; fz = DZ[best]; rx = -fz; rz = fx;
        dirLocked = true;
        // Fanion coordinates depend on the frame, so they must be recomputed after it changes.
        fanion(cur); // recompute the Fanion in the new frame
        rev++; // frame changed
    }

    /**
     * The order here is +z, +x, -z, -x, unlike YAW_X/YAW_Z, whose index 1 is -x.
     */
    private static final int[] DX = {0, 1, 0, -1}, DZ = {1, 0, -1, 0};
    /** Yaw quadrant (0 +z, 1 −x, 2 −z, 3 +x) → forward axis. */
    private static final int[] YAW_X = {0, -1, 0, 1}, YAW_Z = {1, 0, -1, 0};
    /** Fanion position in the local frame, snapped to the block grid (fanCx/fanCz) plus a fixed offset (fanLx/fanLz). */
    static double fanLx, fanLz;
    static int fanCx, fanCz;

    /** Rotates the packet's Fanion offset into the local frame; a zero offset uses a default spot next to the mast. */
    private static void fanion(com.solvinix.network.town.BourgBattlePacket m) {
        double dx = m.fanionDX(), dz = m.fanionDZ();
        // A zero offset puts the Fanion at a fixed spot one block ahead of the mast.
        if (dx == 0 && dz == 0) { fanLx = 0.45; fanLz = 1.1; fanCx = 0; fanCz = 1; return; }
        // This projects the world offset onto right and forward, the inverse of wx/wz. With
        // forward (0, 1) and right (-1, 0), offset (3, 2) gives local (-3, 2), so the Fanion ends
        // up at (-2.55, 2.1).
        fanLx = dx * rx + dz * rz; fanLz = dx * fx + dz * fz;
        fanCx = (int) Math.round(fanLx); fanCz = (int) Math.round(fanLz);
        fanLx = fanCx + 0.45; fanLz = fanCz + 0.1;
    }
    /** Local-frame offset of the circle around the Fanion; 0 without a Fanion offset. */
    static double ringLx() { return cur == null || cur.fanionDX() == 0 && cur.fanionDZ() == 0 ? 0 : cur.fanionDX() * rx + cur.fanionDZ() * rz; }
    static double ringLz() { return cur == null || cur.fanionDX() == 0 && cur.fanionDZ() == 0 ? 0 : cur.fanionDX() * fx + cur.fanionDZ() * fz; }


}
