/*
 * Drives fifteen battle soldiers on the client by borrowing free guest ids 100 to 127 in a bourg's
 * figure list and feeding them generated TownFigure trips. Each tick, tick checks that the player
 * is near a ready battle in the same dimension and seeds the roles through start if needed. It
 * then calls beats to consume new ladder, paf and bong sequence numbers, and for each role in
 * PRIORITY order runs plan to pick a cell, action and yaw, then keep to claim or recheck the slot
 * and send a walk or jump. All state is static and shared, and release frees the slots when the
 * battle stops or changes. Positions are battle cells, with x across and z forward, mapped to
 * bourg cells through BattleClient's right and forward vectors.
 */
package com.solvinix.client.town;

import com.solvinix.network.town.BourgBattlePacket;
import com.solvinix.network.town.GuestInfo;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Les soldats de la bataille, places dans la MEME liste que les habitants, comme invites du
 * bourg. Ici on ne fait que les PILOTER a chaque tick : une case, une action et un cap par role.
 */
final class BattleCast {
    private BattleCast() {}

    /**
     * Role indexes: 0 to 6 are defenders and 7 to 14 are attackers, which is the split side relies
     * on; N is the role count and sizes every per-role array.
     */
    static final int DC = 0;
    static final int DS = 1;
    static final int D1 = 2;
    static final int D2 = 3;
    static final int D3 = 4;
    static final int DA1 = 5;
    static final int DA2 = 6;
    static final int AC = 7;
    static final int AS = 8;
    static final int R1 = 9;
    static final int R2 = 10;
    static final int C1 = 11;
    static final int C2 = 12;
    static final int AA1 = 13;
    static final int AA2 = 14;
    static final int N = 15;

    /**
     * Order in which roles are planned and placed. Since claim hands out the first free id from
     * 127 downward, roles early in this list get slots first, and when ids run out it is the late
     * roles that stay without a figure.
     */
    private static final int[] PRIORITY = {DC, AC, R1, R2, DA1, AA1, C1, D1, AS, DS, DA2, AA2, C2, D2, D3};
    /**
     * Compared squared against the player's squared distance to the battle centre, so the cast is
     * released beyond 112 blocks.
     */
    private static final double RANGE = 112.0;
    private static final int WALK = 9;
    /**
     * Speed byte used by trip when the action is 115, the ram, instead of WALK.
     */
    private static final int RAM_SPEED = 4;

    /**
     * Per-role state: id is the claimed guest id, or -1 when none, and seed tells our figure apart
     * from another one that reuses that id.
     */
    private static final int[] id = new int[N];
    private static final int[] seed = new int[N];
    private static final int[] tgX = new int[N];
    private static final int[] tgZ = new int[N];
    /**
     * Last target action, with -1 after start so the first set always records actAt.
     */
    private static final int[] tgAct = new int[N];
    private static final float[] tgYaw = new float[N];
    private static final long[] actAt = new long[N];
    private static final boolean[] ko = new boolean[N];
    private static final GuestInfo[] info = new GuestInfo[N];

    /**
     * Identity of the battle the cast belongs to, with MIN_VALUE meaning none; a change of either
     * value makes tick release and restart.
     */
    private static int castWar = Integer.MIN_VALUE;
    private static int castBourg = Integer.MIN_VALUE;
    /**
     * Battle cell origin relative to the bourg origin, fixed by start.
     */
    private static int cellX0, cellZ0, cellY0;
    private static boolean on;

    /** Instant de reception des deux scenes d'echelle. */
    static final long[] ladderAt = {Long.MIN_VALUE / 4, Long.MIN_VALUE / 4};
    static final boolean[] ladderPushed = new boolean[2];
    /**
     * Last sequence numbers seen; beats acts only when BattleClient's counter differs from these.
     */
    private static int seenLadder;
    private static int seenPaf;
    private static int seenBong;
    /**
     * Roles hit and spared by the latest paf, with -1 before any paf, and the tick it happened.
     */
    private static int pafVictim = -1;
    private static int pafWinner = -1;
    private static long pafVictimAt;

    /**
     * The dimension string is recomputed only when the level object changes by identity.
     */
    private static Object dimLevel;
    private static String dimCache = "";

    // Paires du paf (round 3) : defenseur et assaillant de meme indice.
    private static final int[] PAIR_D = {D1, D2, D3, DS};
    private static final int[] PAIR_A = {R1, R2, C1, C2};
    // Emplacement de chaque paire : pres du mur, ou autour de l'eventail (PZF) quand il est loin.
    private static final int[] PX = {-5, 5, -3, 3};
    private static final int[] PZ = {2, 2, 6, 6};

    private static final int[] PZF = {-3, -3, 3, 3};
    // Cercle autour du duel (round 4).
    private static final int[] RING_X = {-3, -2, -1, 1, 2, 3, 0, -1};

    /**
     * Maps each non-captain role to its ring slot, numbering defenders 0 to 5 and attackers 0 to 6
     * separately so both sides share RING_X; the captains keep 0 but r4 never looks them up.
     */
    private static final int[] RING_ORDER = new int[N];

    static {
        Arrays.fill(id, -1);
        int[] d = {D2, D1, DA1, DA2, DS, D3};
        int[] a = {R1, AS, C2, AA1, R2, C1, AA2};
        for (int i = 0; i < d.length; i++) RING_ORDER[d[i]] = i;
        for (int i = 0; i < a.length; i++) RING_ORDER[a[i]] = i;
    }

    /**
     * Returns 2 for defenders and 1 for attackers, the same codes compared with winnerOf, holder
     * and duelLoser.
     */
    static int side(int role) {
        return role < AC ? 2 : 1;
    }

    /** Role held by this household, or -1 if it is not a fighter of this siege. */
    static int roleOf(TownClient.Fig f) {
        // A figure belongs to the cast only while it is on, in the cast's bourg, and in the guest
        // id range.
        if (!on || f == null || f.bourg.id != castBourg) return -1;
        if (f.id < 100) return -1;
        // Both id and seed must match, since a guest id can be taken by another figure after
        // release.
        for (int r = 0; r < N; r++) if (id[r] == f.id && seed[r] == f.seed) return r;
        return -1;
    }

    /**
     * True for a defender whose target is on the wall strip, z 2 and x from -2 to 2, outside phase
     * 4; for example DC at (0,2) in round 1.
     */
    static boolean walkway(int role) {
        return role >= 0 && role < AC && tgZ[role] == 2 && Math.abs(tgX[role]) <= 2
                && BattleClient.phase() != 4;
    }

    /** Etiquette d'un combattant : nom appele \u00b7 fonction \u00b7 bourg. */
    static String label(TownClient.Fig f) {
        // Returns null for non-fighters. The title follows the role and the home name the
        // fighter's side; when no packet is present the home name is empty, and attackers get an
        // extra assault suffix.
        int r = roleOf(f);
        if (r < 0) return null;
        BourgBattlePacket m = BattleClient.packet();
        String title = switch (r) {
            case DC, AC -> "capitaine";
            case DS, AS -> "sergent";
            case DA1, DA2, AA1, AA2 -> "archer";
            default -> "soldat";
        };
        boolean att = side(r) == 1;
        String home = m == null ? "" : BattleClient.name(att ? m.attacker() : m.defender());
        return TownNames.calledName(f.metier, f.seed) + " \u00b7 " + title + " de " + home
                + (att ? " \u00b7 a l'assaut" : "");
    }

    /** Instant ou ce soldat a change d'action pour la derniere fois. */
    static long actAt(int role) {
        // Out-of-range roles read as 0 instead of indexing the array.
        return role >= 0 && role < N ? actAt[role] : 0;
    }

    /** Vrai des que ce soldat est tombe pendant cette bataille. */
    static boolean wasKo(int role) {
        return role >= 0 && role < N && ko[role];
    }

    static TownClient.Fig fig(int role) {
        // Yields the figure only while the cast is on, the role has a slot, the seed still matches
        // and the figure is placed.
        if (!on || id[role] < 0) return null;
        TownClient.Bourg b = TownClient.bourg(castBourg);
        TownClient.Fig f = b == null ? null : b.find(id[role]);
        return f == null || f.seed != seed[role] || !f.placed ? null : f;
    }

    // --- pilotage --------------------------------------------------------------

    static void tick(Minecraft mc, long lt) {
        BourgBattlePacket m = BattleClient.packet();
        TownClient.Bourg b = m == null ? null : TownClient.bourg(m.bourgId());
        // Every condition must hold, including the same dimension string and the player within
        // RANGE of the battle centre, otherwise the cast is dropped.
        boolean want = b != null && BattleClient.ready() && TownClock.synced()
                && b.dim.equals(dim(mc))
                && mc.player.distanceToSqr(BattleClient.cx, BattleClient.cy, BattleClient.cz) < RANGE * RANGE;
        if (!want) {
            if (on) release();
            return;
        }
        // Releasing before start frees the old battle's slots before the roles are reseeded for
        // the new one.
        if (on && (castWar != m.warId() || castBourg != b.id)) release();
        if (!on) start(m, b);
        // beats runs before planning, so a new paf or ladder scene shapes this tick's targets.
        beats(m, lt);
        double T = TownClock.now();
        for (int k = 0; k < N; k++) {
            int r = PRIORITY[k];
            plan(r, m, lt);
            keep(b, r, T, lt);
        }
    }

    private static String dim(Minecraft mc) {
        if (dimLevel != mc.level) {
            dimLevel = mc.level;
            dimCache = mc.level == null ? "" : mc.level.dimension().location().toString();
        }
        return dimCache;
    }

    private static void start(BourgBattlePacket m, TownClient.Bourg b) {
        on = true;
        castWar = m.warId();
        castBourg = b.id;
        // Cellule de bataille projetee dans le repere du bourg.
        cellX0 = (int) Math.floor(BattleClient.cx) - b.ox;
        cellZ0 = (int) Math.floor(BattleClient.cz) - b.oz;
        cellY0 = (int) Math.floor(BattleClient.cy) - b.oy;
        for (int r = 0; r < N; r++) {
            id[r] = -1;
            // Seed stable pour une guerre et un role donnes.
            seed[r] = 0x3a000000 | (TownIds.mix(m.warId() * 131 + r * 7919) & 0xFFFFFF);
            tgX[r] = Integer.MIN_VALUE;
            tgAct[r] = -1;
            ko[r] = false;
            info[r] = null;
        }
        // With cueSeq 0, any nonzero ladderSeq counts as a new scene; otherwise the current value
        // is taken as seen, so a scene already under way is not replayed.
        seenLadder = m.cueSeq() == 0 ? 0 : BattleClient.ladderSeq;
        seenPaf = BattleClient.pafSeq;
        seenBong = BattleClient.bongSeq;
        pafVictim = -1;
    }

    /**
     * Touches only what the cast owns: a figure is marked removed only when its seed matches, and
     * a guest entry is cleared only when it is still the same GuestInfo object.
     */
    static void release() {
        TownClient.Bourg b = TownClient.bourg(castBourg);
        for (int r = 0; r < N; r++) {
            if (b != null && id[r] >= 0) {
                TownClient.Fig f = b.find(id[r]);
                if (f != null && f.seed == seed[r]) f.removed = true;
                int gi = id[r] - 100;
                if (gi >= 0 && gi < b.guests.length && b.guests[gi] == info[r] && info[r] != null)
                    b.guests[gi] = null;
            }
            id[r] = -1;
        }
        on = false;
        castBourg = Integer.MIN_VALUE;
        castWar = Integer.MIN_VALUE;
    }

    /** (re)prend un soldat dans la liste et met a jour son trajet. */
    private static void keep(TownClient.Bourg b, int r, double T, long lt) {
        // Gives up the slot if its figure now has another seed or its guest entry is another
        // GuestInfo, then claims anew below.
        if (id[r] >= 0) {
            TownClient.Fig f = b.find(id[r]);
            // L'emplacement n'est plus celui que nous avons pris : on le lache.
            GuestInfo g = b.guest(id[r]);
            if ((f != null && f.seed != seed[r]) || (g != null && g != info[r])) {
                if (f != null && f.seed == seed[r]) f.removed = true;
                id[r] = -1;
            }
        }
        // When all ids 100 to 127 are taken, the role is skipped this tick.
        if (id[r] < 0 && !claim(b, r)) return;
        int gi = id[r] - 100;
        // Puts the guest entry back if something cleared it.
        if (b.guests[gi] == null) b.guests[gi] = info[r];
        TownClient.Fig f = b.find(id[r]);

        // Battle cell to bourg cell: origin plus x times right plus z times forward. With right
        // (1,0) and forward (0,1), cell (-2,7) gives (cellX0-2, cellZ0+7).
        int wxc = cellX0 + tgX[r] * BattleClient.rx + tgZ[r] * BattleClient.fx;
        int wzc = cellZ0 + tgX[r] * BattleClient.rz + tgZ[r] * BattleClient.fz;
        // A missing figure is created by a one-point trip at the target, and cur is set only if
        // the figure then exists.
        if (f == null) {
            trip(b, r, wxc, wzc, wxc, wzc, T, false);
            f = b.find(id[r]);
            if (f == null) return;
            cur[r * 2] = wxc;
            cur[r * 2 + 1] = wzc;
        } else if (cur[r * 2] != wxc || cur[r * 2 + 1] != wzc) {
            // Au-dela de 14 cases, on saute directement a la destination au lieu de marcher.
            int ox = cur[r * 2], oz = cur[r * 2 + 1];
            // Manhattan distance over 14 jumps straight there; for example (0,0) to (10,5) is 15,
            // so it jumps.
            boolean far = Math.abs(ox - wxc) + Math.abs(oz - wzc) > 14;
            trip(b, r, far ? wxc : ox, far ? wzc : oz, wxc, wzc, T, !far);
            cur[r * 2] = wxc;
            cur[r * 2 + 1] = wzc;
        }
        // Stored after trip, so during the next trip lastX and lastZ hold the previous target for
        // the gate test.
        lastX[r] = tgX[r];
        lastZ[r] = tgZ[r];
        // Cleared every tick to keep the figure alive, and the action and facing from plan are
        // copied over.
        f.removed = false;
        f.stale = false;
        if (f.activity != tgAct[r]) f.activity = tgAct[r];
        f.facing = tgYaw[r];
    }

    /** Derniere case envoyee pour chaque soldat, et sa case de bataille precedente. */
    private static final int[] cur = new int[N * 2];
    private static final int[] lastX = new int[N];
    private static final int[] lastZ = new int[N];

    /**
     * The 5 by 5 enclosure around the battle origin that trip routes through the gate.
     */
    private static boolean inside(int x, int z) { return Math.abs(x) <= 2 && z <= 2 && z >= -2; }

    /** Prend le premier identifiant d'invite libre, de 127 vers 100. */
    private static boolean claim(TownClient.Bourg b, int r) {
        // An id is free only if no figure, no guest entry and no other role uses it.
        for (int fid = 127; fid >= 100; fid--) {
            if (b.find(fid) != null || b.guest(fid) != null) continue;
            boolean used = false;
            for (int o = 0; o < N; o++) if (id[o] == fid) { used = true; break; }
            if (used) continue;
            BourgBattlePacket m = BattleClient.packet();
            boolean att = side(r) == 1;
            id[r] = fid;
            // Guest entry built from the role's side: its bourg id and its background and
            // foreground colours from the packet.
            info[r] = new GuestInfo((byte) fid, (byte) 4, -1, (byte) -1,
                    att ? m.attacker() : m.defender(), "", att ? m.bgA() : m.bgD(),
                    att ? m.fgA() : m.fgD(), (byte) 0, (byte) 0, 0, 0, null);
            b.guests[fid - 100] = info[r];
            cur[r * 2] = Integer.MIN_VALUE;
            return true;
        }
        return false;
    }

    private static void trip(TownClient.Bourg b, int r,
                             int x0, int z0, int x1, int z1, double T, boolean walk) {
        // Hors de portee d'un octet : on ne trace rien.
        if (Math.abs(x1) > 127 || Math.abs(z1) > 127
                || Math.abs(x0) > 127 || Math.abs(z0) > 127
                || Math.abs(cellY0) > 127) return;
        byte dy = (byte) cellY0;
        List<TownFigure.Point> pts;
        // A walk with distinct ends gives a two-point path, or three points through the gate at
        // battle cell (0,3) when entering or leaving the enclosure; anything else is a one-point
        // placement.
        if (walk && (x0 != x1 || z0 != z1)) {
            if (inside(lastX[r], lastZ[r]) != inside(tgX[r], tgZ[r])) {
                // On entre ou on sort de l'enceinte : on passe par la porte.
                int gx = cellX0 + 3 * BattleClient.fx;
                int gz = cellZ0 + 3 * BattleClient.fz;
                pts = List.of(new TownFigure.Point((byte) x0, dy, (byte) z0),
                        new TownFigure.Point((byte) gx, dy, (byte) gz),
                        new TownFigure.Point((byte) x1, dy, (byte) z1));
            } else {
                pts = List.of(new TownFigure.Point((byte) x0, dy, (byte) z0),
                        new TownFigure.Point((byte) x1, dy, (byte) z1));
            }
        } else {
            pts = List.of(new TownFigure.Point((byte) x1, dy, (byte) z1));
        }
        // Le belier avance plus lentement que la marche.
        int speed = tgAct[r] == 115 ? RAM_SPEED : WALK;
        // Yaw to byte: floorMod folds it into 0 to 359 and scales by 256/360, so 90 gives 64 and
        // -90 gives 192.
        byte face = (byte) Math.round(Math.floorMod(((int) tgYaw[r]), 360) * 256f / 360f);
        TownFigure tf = new TownFigure((byte) id[r], seed[r], (byte) 6,
                (byte) (pts.size() > 1 ? 1 : 2),
                (byte) 0, (long) T, (byte) speed, pts,
                (byte) 1, face, 0L,
                (byte) -1);
        TownClient.apply(b, tf);
        TownClient.Fig f = b.find(id[r]);
        // Sets the planned action on the figure that apply produced.
        if (f != null) f.activity = tgAct[r];
    }

    // --- actes -----------------------------------------------------------------

    private static void beats(BourgBattlePacket m, long lt) {
        if (BattleClient.ladderSeq != seenLadder) {
            seenLadder = BattleClient.ladderSeq;
            // Les scenes d'echelle alternent entre les deux echelles.
            int i = (seenLadder - 1) & 1;
            ladderAt[i] = lt;
            ladderPushed[i] = m.ladders() < 4;
        }
        if (BattleClient.pafSeq != seenPaf) {
            seenPaf = BattleClient.pafSeq;
            // Le paf n'est joue qu'au round 3.
            if (m.round() == 3) {
                // With s the paf count plus the war id, the pair is s mod 4 and the defender falls
                // when bit 1 of s is clear. For s 5: pair 1, 5 & 2 is 0, so D2 falls and R2 wins.
                // For s 6: pair 2, so C1 falls and D3 wins.
                int pair = Math.floorMod(seenPaf + m.warId(), PAIR_D.length);
                boolean defFalls = (seenPaf + m.warId() & 2) == 0;
                int d = PAIR_D[pair];
                int a = PAIR_A[pair];
                pafVictim = defFalls ? d : a;
                pafWinner = defFalls ? a : d;
                pafVictimAt = lt;
                // The victim is marked fallen at once, before plan runs.
                ko[pafVictim] = true;
            }
        }
        if (BattleClient.bongSeq != seenBong) {
            // Only tracked here; bongVictim reads BattleClient directly.
            seenBong = BattleClient.bongSeq;
        }
    }

    /** Le defenseur vise par le bong courant. */
    static int bongVictim() {
        // An even sum of the bong count and the war id (floored at 0) picks D1, an odd sum picks
        // DS.
        return (BattleClient.bongSeq + Math.max(0, BattleClient.warId())
                & 1) == 0 ? D1 : DS;
    }

    /** Destination, action et cap calcules pour le soldat en cours. */
    private static int pX, pZ, pAct;
    private static float pYaw;

    private static void plan(int r, BourgBattlePacket m, long lt) {
        int ph = m.phase();
        int rd = m.round();
        boolean att = side(r) == 1;
        // Defaults before the round code: attackers face back against forwardYaw, defenders along
        // it, action 1.
        pYaw = att ? BattleClient.forwardYaw() + 180f : BattleClient.forwardYaw();
        pAct = 1;

        // Phase 0 or round 0 gathers, phase 4 reconciles whatever the round, and rounds above 3
        // use r4.
        if (ph != 0 && rd > 0) {
            if (ph == 4) reconcile(r, m, lt);
            else switch (rd) {
                case 1 -> r1(r, ph);
                case 2 -> r2(r, ph, m, lt);
                case 3 -> r3(r, ph, lt);
                default -> r4(r, ph, m, lt);
            }
        } else gather(r);

        // Le camp vainqueur du round celebre, sauf ceux qui sont a terre.
        if (ph == 3 && rd <= 3) {
            int w = BattleClient.winnerOf(rd);
            if (w != 0 && w == side(r)
                    && pAct != 118) pAct = 122;
        }
        set(r, pX, pZ, pAct, pYaw, lt);
    }

    private static void set(int r, int x, int z, int act, float yaw, long lt) {
        // actAt keeps the tick of the last action change, and action 118 latches ko until the next
        // start.
        if (tgAct[r] != act) actAt[r] = lt;
        if (act == 118) ko[r] = true;
        tgX[r] = x;
        tgZ[r] = z;
        tgAct[r] = act;
        tgYaw[r] = yaw;
    }

    // --- objectifs -------------------------------------------------------------

    private static void at(int x, int z, int act) {
        pX = x;
        pZ = z;
        pAct = act;
    }

    /** Tourne le regard vers (tx, tz), en cases de bataille. */
    private static void face(int x, int z, double tx, double tz) {
        // Converts the battle-cell offset to a world offset through the right and forward vectors;
        // a near-zero offset keeps the previous yaw.
        double lx = tx - x, lz = tz - z;
        double dx = lx * BattleClient.rx + lz * BattleClient.fx;
        double dz = lx * BattleClient.rz + lz * BattleClient.fz;
        if (dx * dx + dz * dz > 1e-4) pYaw = (float) TownPath.yawOf(dx, dz);
    }

    /** Rassemblement hors des rounds. */
    private static void gather(int r) {
        // Case numbers equal the role constants: defenders line up at z 1 and -1, attackers at z 9
        // and 10.
        switch (r) {
            case 0 -> at(0, 1, 1);
            case 1 -> at(-1, 1, 1);
            case 2 -> at(1, 1, 1);
            case 3 -> at(-2, 1, 1);
            case 4 -> at(2, 1, 1);
            case 5 -> at(-2, -1, 1);
            case 6 -> at(2, -1, 1);
            case 7 -> at(0, 9, 120);
            case 8 -> at(0, 10, 87);
            case 9 -> at(-1, 10, 1);
            case 10 -> at(1, 10, 1);
            case 11 -> at(-2, 10, 80);
            case 12 -> at(2, 10, 80);
            case 13 -> at(-3, 10, 1);
            default -> at(3, 10, 1);
        }
    }

    /** Round 1. */
    private static void r1(int r, int ph) {
        // In round 1 only the default role, C2, changes with play.
        boolean play = ph == 2;
        switch (r) {
            case DC -> at(0, 2, 116);
            case DS -> at(-1, 0, 113);
            case D1 -> at(-1, 2, 116);
            case D2 -> at(1, 2, 116);
            case D3 -> at(1, 0, 113);
            case DA1 -> at(-2, 2, 112);
            case DA2 -> at(2, 2, 112);
            case AC -> at(0, 7, 113);
            case AS -> at(-1, 7, 113);
            case R1 -> at(-2, 7, 113);
            case R2 -> at(1, 7, 113);
            case C1 -> at(2, 7, 113);
            case AA1 -> at(-2, 9, 112);
            case AA2 -> at(2, 9, 112);
            default -> at(0, 9, play ? 87 : 1);
        }
    }

    /** Round 2 : escalade. */
    private static void r2(int r, int ph, BourgBattlePacket m, long lt) {
        // The ram pair R1 and R2 move from z 11 up to 6 while play is true.
        boolean play = ph == 2 || ph == 3;
        switch (r) {
            case DC -> at(0, 2, 116);
            case DS -> at(-1, 1, 113);
            case D1 -> at(-1, 2, 116);
            case D2 -> at(1, 2, 116);
            case D3 -> at(1, 1, 113);
            case DA1 -> at(-2, 2, 116);
            case DA2 -> at(2, 2, 116);
            case AC -> at(-1, 8, play ? 80 : 1);
            case AS -> at(1, 8, play ? 80 : 1);
            case R1 -> at(-1, play ? 6 : 11, 115);
            case R2 -> at(1, play ? 6 : 11, 115);
            case C1 -> climber(0, lt, play);
            case C2 -> climber(1, lt, play);
            case AA1 -> at(-3, 9, 1);
            default -> at(3, 9, 1);
        }
    }

    /** Montee du grimpeur sur son echelle, en blocs (0 a 26). */
    static float climbLift(int role, float partial) {
        // Lift timeline after a scene: 0 until 26, rises to 26 blocks by 100 (at 63 it is 13). If
        // pushed, it falls to 0 by 108, so at 104 it is 13; otherwise it holds until 220 and comes
        // down over 30.
        int i = role == C1 ? 0 : role == C2 ? 1 : -1;
        if (i < 0 || BattleClient.round() != 2) return 0;
        float e = BattleClient.since(ladderAt[i], partial);
        final float up0 = 26f;
        final float up1 = 100f;
        final float cut = up1 + 8f;
        final float back = 220f;
        final float drop = 26f;
        if (e < up0) return 0;
        if (e < up1) return drop * (e - up0) / (up1 - up0);
        if (ladderPushed[i]) return e < cut ? drop * (1 - (e - up1) / (cut - up1)) : 0;
        if (e < back) return drop;
        return e < back + 30 ? drop * (1 - (e - back) / 30f) : 0;
    }

    /** Le grimpeur est arrive en haut et son echelle n'a pas ete repoussee. */
    static boolean onTop(int role, float partial) {
        int i = role == C1 ? 0 : role == C2 ? 1 : -1;
        if (i < 0 || ladderPushed[i]) return false;
        float e = BattleClient.since(ladderAt[i], partial);
        // The same 100 to 220 window in which climbLift holds full height.
        return e >= 100f && e < 220f;
    }

    /** Impulsion de l'archer qui repousse l'echelle, en [0,1]. */
    static float pushK(int role, float partial) {
        // DA1 pushes ladder 0 and DA2 ladder 1, during elapsed 86 to 108: rising through ease over
        // 14 ticks and falling over 8.
        int i = role == DA1 ? 0 : role == DA2 ? 1 : -1;
        if (i < 0 || !ladderPushed[i] || BattleClient.round() != 2) return 0;
        float e = BattleClient.since(ladderAt[i], partial) - 86f;
        if (e < 0f || e > 22f) return 0f;
        return e < 14f ? TownClient.ease(e / 14f) : 1f - TownClient.ease((e - 14f) / 8f);
    }

    /** Grimpeur de l'echelle i, cale sur la derniere scene d'echelle. */
    private static void climber(int i, long lt, boolean play) {
        // Integer-tick counterpart of climbLift: outside play or the 0 to 360 window the climber
        // waits at z 6, and from 250 he is back at z 6 with 113 if pushed or 122 if not.
        int x = i == 0 ? -2 : 2;
        long e = lt - ladderAt[i];
        if (!play || e < 0 || e > 360) {
            at(x, 6, 113);
            return;
        }
        if (e < 20) at(x, 4, 113);
        else if (e < 100) at(x, 4, 114);
        else if (ladderPushed[i]) {
            if (e < 250) at(x, 4, 118);
            else at(x, 6, 113);
        } else {
            if (e < 250) at(x, 4, 114);
            else at(x, 6, 122);
        }
    }

    /** Round 3 : le paf entre les paires, les capitaines autour de l'eventail. */
    private static void r3(int r, int ph, long lt) {
        int holder = BattleClient.holder();
        int fx0 = BattleClient.fanCx, fz0 = BattleClient.fanCz;
        // A fan centre at z 5 or more moves the pairs and rear roles around it instead of the
        // wall.
        boolean far = fz0 >= 5;
        for (int p = 0; p < PAIR_D.length; p++) {
            boolean d = r == PAIR_D[p];
            if (d || r == PAIR_A[p]) {
                int bx = far ? fx0 + PX[p] : PX[p];
                int bz = far ? fz0 + PZF[p] : PZ[p];
                // The attacker stands one cell further in z than its defender; not far, pair 0
                // puts D1 at (-5,2) and R1 at (-5,3).
                int x = bx, z = bz + (d ? 0 : 1);
                int act = 121;
                long e = lt - pafVictimAt;
                // The victim shows 118 for 150 ticks after the paf, the winner 122 for 40; outside
                // phase 2 the default 121 falls back to 1.
                if (r == pafVictim && e < 150) {
                    act = 118;
                } else if (r == pafWinner && e < 40) {
                    act = 122;
                }
                if (ph != 2 && act == 121)
                    act = 1;
                at(x, z, act);
                // Les deux de la paire se font face.
                face(x, z, x, bz + (d ? 1 : 0));
                return;
            }
        }
        switch (r) {
            // The captain of the holder's side stands on the fan; the other stands two cells off,
            // DC at -2 and AC at +2, and turns toward it.
            case DC, AC -> {
                boolean mine = holder == side(r);
                boolean dc = r == DC;
                if (mine) {
                    at(fx0, fz0, 117);
                } else {
                    at(fx0, fz0 + (dc ? -2 : 2), ph == 2 ? 121 : 1);
                }
                if (!mine) face(pX, pZ, fx0, fz0);
            }
            case DA1 -> at(-2, 2, 116);
            case DA2 -> at(2, 2, 116);
            // The default covers only AA2, since all other roles are handled above.
            case AS -> at(fx0, (far ? fz0 : 2) + 8, 87);
            case AA1 -> at(fx0 - 2, (far ? fz0 : 2) + 8, 80);
            default -> at(fx0 + 2, (far ? fz0 : 2) + 8, 80);
        }
    }

    /** Round 4 : duel des capitaines, les autres en cercle autour. */
    private static void r4(int r, int ph, BourgBattlePacket m, long lt) {
        // Elapsed ticks since the duel knockout, distinct from the ko array.
        long ko = lt - BattleClient.koAt;
        int loser = BattleClient.duelLoser;
        switch (r) {
            case DC, AC -> {
                boolean d = r == DC;
                at(0, d ? 5 : 6, 121);
                face(0, d ? 5 : 6, 0, d ? 6.0 : 5.0);
                // Captains face each other at z 5 and 6. They show 120 during the first 60 ticks
                // of phase 2; after that, with a loser known and under 400 ticks, the loser shows
                // 118 then 120 from 150, and the winner 122, then 123 from 90, then 120 from 150.
                if (ph == 2 && lt - BattleClient.phaseAt() < 60)
                    pAct = 120;
                else if (ph != 2 && ko < 400 && loser != 0) {
                    if (side(r) == loser) pAct = ko < 150 ? 118 : 120;
                    else pAct = ko < 90 ? 122 : (ko < 150 ? 123 : 120);
                } else if (ph != 2) pAct = 1;
            }
            default -> {
                int k = RING_ORDER[r];
                boolean att = side(r) == 1;
                int x = RING_X[k];
                // For example D1 has ring slot 1, x -2, so z 4; AS has slot 1, x -2, so z 9; R1
                // has slot 0, x -3, so z 7.
                int z = att ? (Math.abs(x) >= 3 ? 7 : 8 + (k & 1))
                            : (Math.abs(x) >= 2 ? 4 : 3);
                at(x, z, 80);
                face(x, z, 0, 5.5);
            }
        }
    }

    /**
     * Phase de jugement : chaque camp en ligne, le vainqueur celebre d'abord, puis repos ;
     * ceux qui sont tombes restent a terre.
     */
    private static void reconcile(int r, BourgBattlePacket m, long lt) {
        boolean att = side(r) == 1;
        // Each side stands in a row, x from -3 to 3, defenders at z 4 and attackers at z 6; AA2,
        // the eighth attacker, goes to (0,7).
        int k = att ? r - AC : r;
        int x = k - 3;
        int z = att ? 6 : 4;
        if (att && k == 7) {
            x = 0;
            z = 7;
        }
        long e = lt - BattleClient.phaseAt();
        // A tie counts as a defender win.
        int win = m.scoreA() > m.scoreD() ? 1 : 2;
        int act;
        // For the first 400 ticks the winners show 122 and the others 120, then everyone 120 until
        // 800, after which fallen roles show 119 and the rest 1.
        if (e < 400) act = side(r) == win ? 122 : 120;
        else if (e < 800) act = 120;
        else act = ko[r] ? 119 : 1;
        at(x, z, act);
    }
}
