/*
 * Runs contests between two villages: a scheduled four-round joust or a short skirmish. In each
 * one a guest team travels to the host village, scripted scenes are staged in an arena, and each
 * round's winner is drawn from the two villages' vigor. Runs live in a static map keyed by host
 * id, and `second` advances each run through herald, arrival, scenes and leave phases;
 * `startJoute` and `startSkirmish` create runs, while `end`, `cancel` and `finish` close them.
 * Before each contest step, `prepareDraw` fixes the outcome with a seeded random so the scene
 * script can act it out, and `stepDone` then scores it. Players who pick a side and cheer feed the
 * draw, packets keep watchers up to date, and a cached trophy-wall spot near the mast is computed
 * on demand.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.RanksConfig;
import com.solvinix.network.town.BourgJoutePacket;
import com.solvinix.network.town.BourgReactPacket;
import com.solvinix.network.town.BourgRivalryPacket;
import com.solvinix.network.town.BourgTrophiesPacket;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;
import com.solvinix.town.mast.BourgMastBlock;
import com.solvinix.town.sim.Choice;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Joutes et escarmouches entre villages : l'equipe invitee vient chez l'hote,
 * les epreuves sont mises en scene et leur issue est tiree d'apres la vigueur
 * de chaque village.
 */
final class TownBrawls {

    private TownBrawls() {}

    /**
     * Indices grouped by scene kind code as used in request: L32 for the challenge step (kind 32),
     * L33, L35 and L37 for the three contests, L38 duel, L39 intermission, L40 triumph, L41
     * reconciliation and L42 skirmish. Each group counts from 0.
     */
    static final int L32_DEFY       = 0;
    static final int L32_ACCEPT     = 1;
    static final int L32_FIRST      = 2;
    static final int L33_PULL       = 0;
    static final int L33_HEAVE      = 1;
    static final int L33_HOLD       = 2;
    static final int L33_WIN        = 3;
    static final int L35_AIM        = 0;
    static final int L35_AMMO       = 1;
    static final int L35_REFEREE    = 2;
    static final int L35_HIT        = 3;
    static final int L37_ATTACK     = 0;
    static final int L37_FOR        = 1;
    static final int L37_CALM       = 2;
    static final int L37_HELP       = 3;
    static final int L37_WIN        = 4;
    static final int L37_WHO        = 5;
    static final int L38_HOST       = 0;
    static final int L38_GUEST      = 1;
    static final int L38_GO         = 2;
    static final int L38_STRONG     = 3;
    static final int L38_WELL       = 4;
    static final int L39_SCORE       = 0;
    static final int L39_PUBLIC_HOST = 1;
    static final int L39_PUBLIC_GUEST= 2;
    static final int L39_NEXT        = 3;
    static final int L39_DUEL        = 4;
    static final int L39_HONOUR      = 5;
    static final int L40_HOST_WINS   = 0;
    static final int L40_GUEST_WINS  = 1;
    static final int L40_BACK        = 2;
    static final int L41_SHAKE        = 0;
    static final int L41_NO_GRUDGE    = 1;
    static final int L41_REVENGE      = 2;
    static final int L41_CHEERS       = 3;
    static final int L42_TAUNT      = 0;
    static final int L42_TO_ARMS    = 1;
    static final int L42_WIN        = 2;
    static final int L42_NO_GRUDGE  = 3;

    /**
     * FX_ and SND_ ids overlap numerically, since both start at 64, so a bare number alone does
     * not say which table it belongs to.
     */
    static final int FX_CLOUD = 64, FX_CARD = 65, FX_STRIKE = 71, FX_CONFETTI = 72,
        FX_SPLAT = 73, FX_PUFF = 74, FX_WOOD = 75, FX_SUCK = 76,
        FX_FEATHERS = 77, FX_RAYS = 78, FX_STARS = 79;
    static final int SND_DRUM = 64, SND_MELEE = 65, SND_HIT = 66, SND_POF = 67, SND_HEN = 69;

    static final int PROP_SPLASH  = 32;
    static final int PROP_BANDAGE = 33;
    static final int PROP_HELMET  = 34;
    static final int PROP_FANION  = 35;
    static final int PROP_CRATE   = 36;
    static final int PROP_BARREL  = 37;
    static final int PROP_GAUNTLET = 38;
    static final int PROP_MUD      = 39;

    static final int PJ_TOMATO = 0, PJ_GAUNTLET = 2, PJ_TOMATO_MISS = 3, PJ_HAT = 5, PJ_CLOG = 6;

    /**
     * The three contest kinds in the order drawRounds returns without a swap; the champion duel,
     * 38, is appended separately as the fourth round.
     */
    static final byte[] EVENTS = {33, 35, 37};
    /**
     * Gesture ids that onPlayerGesture accepts as cheering; any other gesture id is ignored.
     */
    private static final String[] CHEERS = {"applaudir", "ola", "cri_equipe", "pouce_leve", "muscles", "coeur_mains"};
    /**
     * Ticks between a joust's start and the guests' expected arrival, 1200 ticks being one minute.
     * The herald phase also gives up at until + 6000.
     */
    private static final long HERALD = 1200L;
    /**
     * Longest wait in R_ARRIVE before scenes begin, even if some guests are still walking.
     */
    private static final long ARRIVE_MAX = 1400L;
    /**
     * A run hidden for more than this many ticks since its current suspension began is ended.
     */
    private static final long SUSPEND_MAX = 12000L;
    /**
     * Delay in ticks between scene retries. It is also the keep-alive packet interval in step and
     * the whole herald delay of a skirmish.
     */
    private static final long RETRY = 200L;
    private static final int GATHER = 1200;
    /**
     * Run phases, moved forward in this order by step: herald, arrive, scenes, leave.
     */
    static final byte R_HERALD = 0;
    static final byte R_ARRIVE = 1;
    static final byte R_SCENES = 2;
    static final byte R_LEAVE = 3;
    /**
     * Step kinds that fill Run.plan and pick the branch in request and stepDone; the code itself
     * uses the raw numbers 0 to 6.
     */
    private static final int S_DEFI = 0;
    private static final int S_EVENT = 1;
    private static final int S_ENTRACTE = 2;
    private static final int S_DUEL = 3;
    private static final int S_TRIOMPHE = 4;
    private static final int S_RECONCILE = 5;
    private static final int S_SKIRMISH = 6;

    /** Tire l'ordre des trois epreuves : corde et tomates peuvent s'echanger, la melee reste derniere. */
    static byte[] drawRounds(long seed) {
        // Only the first two rounds can swap. One seeded nextInt picks {35,33,37} or {33,35,37},
        // so the same seed always gives the same order.
        boolean swap = new Random(seed).nextInt(2) == 1;
        return swap ? new byte[] {35, 33, 37}
            : new byte[] {33, 35, 37};
    }

    /**
     * Accepts exactly three entries, each one of 33, 35 or 37. Duplicates and any order pass.
     */
    static boolean validRounds(byte[] r) {
        if (r == null || r.length != 3) return false;
        for (byte k : r) if (k != 33 && k != 35 && k != 37) return false;
        return true;
    }

    /**
     * Display name for a round kind. 38 is the champion duel used as round four, and unknown kinds
     * fall back to a generic label.
     */
    static String roundName(byte k) {
        switch (k) {
            case 33: return "tir a la corde";
            case 35: return "tomates";
            case 37: return "melee du nuage";
            case 38: return "duel des champions";
            default: return "epreuve";
        }
    }

    /**
     * Names the component that Vigor.key adds for this kind: number for 33, public for 35, guards
     * for 37, and the champion for anything else.
     */
    private static String keyName(byte k) {
        switch (k) {
            case 33: return "la force du nombre";
            case 35: return "le public";
            case 37: return "les gardes";
            default: return "le champion";
        }
    }

    // ==================== Vigueur ====================

    record Vigor(int total, List<BourgRivalryPacket.VigorLine> lines,
                 int number, int guards, int training, int youth,
                 int home, int owner, int pub) {
        /** Prime de cle : la composante qui compte le plus pour ce type d'epreuve. */
        int key(byte kind, int championBonus) {
            // Kinds without a key, such as the skirmish kind 42, add nothing. For 38 the key is
            // the champion bonus plus training.
            int number = switch (kind) {
                case 33 -> this.number;
                case 35 -> this.pub;
                case 37 -> guards;
                case 38 -> championBonus + training;
                default -> 0;
            };
            return number;
        }
    }

    /**
     * Sums seven capped components and returns them with their display lines. pop is capped at
     * 100, and the roster is scanned only up to pop, skipping negative entries. The total is at
     * most 20 + g + 12 + 6 + 4 + 5 + 8, where g is either the garrison points or min(8, 2 per
     * guard).
     */
    static Vigor vigor(Bourg b, boolean home, boolean ownerPresent, int supporters) {
        int pop = Math.min(100, TownPool.effective(b));
        int guards = 0; int kids = 0;
        // Marks which roster types appear at all, so the training bonus counts each listed type
        // once, however many villagers have it.
        boolean[] trades = new boolean[256];
        // An entry whose forced value is 6 is left out of the guard count, so only villagers not
        // forced into type 6 add to it.
        int[] forced = TownTrades.forced(b, pop);
        for (int id = 0; id < pop && id < b.roster.length; id++) {
            int t = b.roster[id] & 0xFF;
            // t is read unsigned, but this signed check drops negative entries before they are
            // counted anywhere.
            if (b.roster[id] < 0) continue;
            if (t == 6 && (forced == null || forced[id] != 6)) guards++;
            if (t == 8) kids++;
            trades[t] = true;
        }
        int train = 0;
        // Each of these five roster types present adds 3. Three present gives 9, and the sum is
        // capped at 12 below.
        for (byte t : new byte[] {32, 18, 23, 3, 33}) if (trades[t & 0xFF]) train += 3;
        // Headcount with diminishing returns: pop 16 gives 10, pop 36 gives 15, and pop 64 or more
        // stays at the cap of 20.
        int number = Math.min(20, (int) Math.round(2.5 * Math.sqrt(pop)));
        TownGarrison.GarrisonLine gl = TownGarrison.line(b, guards);
        // A garrison line, when there is one, replaces the guard count; negative garrison points
        // are floored at 0.
        int g = gl != null ? Math.max(0, gl.pts()) : Math.min(8, guards * 2);
        int tr = Math.min(12, train);
        int y = Math.min(6, kids);
        int h = home ? 4 : 0;
        // The owner's presence is worth more away from home: 2 for the host, 5 for the visitor.
        int o = ownerPresent ? (home ? 2 : 5) : 0;
        // Supporters count one each, up to 8; a negative count becomes 0.
        int pu = Math.min(8, Math.max(0, supporters));
        List<BourgRivalryPacket.VigorLine> lines = new ArrayList<>(7);
        lines.add(new BourgRivalryPacket.VigorLine("Nombre", (short) number, pop + " habitants : chaque habitant de plus compte un peu moins."));
        // Uses the garrison's own label, and its tip clipped to 80 characters, when the label is
        // non-empty; otherwise a generic guards line.
        if (gl != null && gl.label() != null && !gl.label().isEmpty()) {
            lines.add(new BourgRivalryPacket.VigorLine(gl.label(), (short) g, clip(gl.tip(), 80)));
        } else {
            lines.add(new BourgRivalryPacket.VigorLine("Gardes", (short) g, guards + " garde(s) : les gardes sont les meilleurs bagarreurs."));
        }
        lines.add(new BourgRivalryPacket.VigorLine("Entrainement", (short) tr, "Salle d'armes, pas de tir, armurerie, forge, ecurie : +3 chacun."));
        lines.add(new BourgRivalryPacket.VigorLine("Jeunesse", (short) y, kids + " enfant(s) : les enfants portent les munitions."));
        lines.add(new BourgRivalryPacket.VigorLine("Domicile", (short) h, "On se bat mieux chez soi (+4 a l'hote)."));
        lines.add(new BourgRivalryPacket.VigorLine("Proprietaire", (short) o, "Viens encourager ton village (+2 chez toi, +5 en visite)."));
        lines.add(new BourgRivalryPacket.VigorLine("Public", (short) pu, "Chaque joueur qui t'encourage compte (8 au plus)."));
        // The total is the plain sum of the components. The lines list always has seven entries,
        // in the order added above.
        return new Vigor(number + g + tr + y + h + o + pu, lines, number, g, tr, y, h, o, pu);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
    private static String clip(String s, int max) {
        return s == null ? "" : (s.length() > max ? s.substring(0, max) : s);
    }

    /** Probabilite que l'hote gagne une epreuve : ratio des vigueurs, bonus au camp mene de 2 points,
     *  bornee a 0.35-0.65 (0.4-0.6 pour le duel des champions). */
    private static double pHost(Vigor vh, Vigor vg, byte kind, int sh, int sg, int champH, int champG) {
        // Each side's strength is its total vigor plus the key component for this kind. The key
        // component is already in the total, so it counts twice.
        double a = vh.total() + vh.key(kind, champH);
        double b = vg.total() + vg.key(kind, champG);
        // Comeback bonus: a side trailing by 2 points or more gets its strength raised by 15%.
        if (sg - sh >= 2) a *= 1.15;
        if (sh - sg >= 2) b *= 1.15;
        // Example: a=40 and b=30 give 0.571, inside both clamps; a=90 and b=30 give 0.75, clamped
        // to 0.65, or 0.60 for the duel. Max(1.0, ...) avoids dividing by zero, and both sides at
        // 0 give 0, clamped up to the lower bound.
        double p = a / Math.max(1.0, a + b);
        return kind == 38 ? clamp(p, 0.40, 0.60) : clamp(p, 0.35, 0.65);
    }

    /**
     * Half of the champion array's second field, capped at 6; 9 gives 4 by integer division.
     */
    private static int championBonus(Bourg b) {
        int[] c = TownRivalries.champion(b);
        return Math.min(6, c[1] / 2);
    }

    /** Probabilite (0-100) que l'hote gagne la joute, enumeree sur les 16 issues des 4 epreuves. */
    static int forecast(TownRivalries.Joute j) {
        BourgRegistry reg = BourgRegistry.get();
        Bourg h = reg != null ? reg.get(j.host) : null;
        Bourg g = reg != null ? reg.get(j.guest) : null;
        // A missing registry or village gives an even 50.
        if (h == null || g == null) return 50;
        // The forecast ignores owners and supporters and assumes a 0-0 score, so it does not
        // follow the live comeback bonus.
        Vigor vh = vigor(h, true, false, 0);
        Vigor vg = vigor(g, false, false, 0);
        double[] p = new double[4];
        // A round missing from j.rounds defaults to 35.
        for (int i = 0; i < 3; i++) p[i] = pHost(vh, vg, i < j.rounds.length ? j.rounds[i] : (byte) 35, 0, 0, 0, 0);
        p[3] = pHost(vh, vg, (byte) 38, 0, 0, championBonus(h), championBonus(g));
        double win = 0;
        // Each bit of m is one round won by the host. Rounds 0 to 2 are worth 1 point and the duel
        // 2, so there are 5 points in all and the host needs 3. Example: m = 0b1000, duel only, is
        // 2 points and a loss; m = 0b1001 is 3 points and a win.
        for (int m = 0; m < 16; m++) {
            double pr = 1; int pts = 0;
            for (int i = 0; i < 4; i++) {
                boolean hw = (m & (1 << i)) != 0;
                pr *= hw ? p[i] : (1 - p[i]);
                if (hw) pts += (i == 3 ? 2 : 1);
            }
            if (pts >= 3) win += pr;
        }
        // Rounded to a whole percent between 0 and 100.
        return (int) Math.round(win * 100.0);
    }

    // ==================== Etat des joutes en cours ====================

    static final class Run {
        final int host;
        final int guest;
        final boolean skirmish;
        final TownRivalries.Joute jt;
        final long seed;

        /**
         * Current phase, and the tick until which it may last; until is set again at each phase
         * change.
         */
        byte phase = R_HERALD;
        long until;
        TownGuests.Journey team;
        /**
         * When arena is false, the run uses the fallback at the mast from bannerArena. ax and az
         * are the world centre, th is the yaw toward the guest side, and ay is the height offset
         * from the host's y.
         */
        boolean arena;
        double ax, az; float th; int ay;
        /**
         * Test runs never count toward ranked results (see counts), and skirmish tests skip
         * skirmishDone.
         */
        boolean test;
        /**
         * Final line sent with the leave broadcast; null until finish sets it.
         */
        String doneLine;

        /**
         * sh and sg are the host and guest scores. round indexes kinds and advances only after a
         * contest step; plan lists step kinds, and step is the position in it.
         */
        int sh, sg;
        int round;
        byte[] kinds;
        int[] plan; int step;
        /**
         * sceneId is the running scene, or -1. tries counts failed attempts at the current step,
         * nextTry gates the next attempt, and sceneAt lets a scene time out after 6000 ticks.
         */
        int sceneId = -1, tries; long nextTry, sceneAt;
        /**
         * pendingHostWins is the outcome fixed by prepareDraw before a contest scene; lastWinner
         * is 1 for host and 2 for guest, and the intermission reads it.
         */
        boolean pendingHostWins; byte lastWinner;

        /**
         * suspendedAt is -1 while the run is not suspended. suspensions counts separate
         * suspensions, and a third one ends the run.
         */
        int suspensions; long suspendedAt = -1;
        boolean reconciled;
        boolean auTemps = false;
        String why = "";
        /**
         * Vigors from the last draw, kept so that why can explain the result.
         */
        Vigor lastVh, lastVg;

        /**
         * side holds the camp a player picked by clicking a figure (1 host, 2 guest). activeH and
         * activeG hold distinct cheering players since the last draw, and prepareDraw empties
         * them.
         */
        final Map<UUID, Byte> side = new HashMap<>();
        final Set<UUID> activeH = new HashSet<>();
        final Set<UUID> activeG = new HashSet<>();
        int supportH, supportG;
        // Mouvement observe par joueur : [x, z, tick du dernier pas].
        final Map<UUID, long[]> moved = new HashMap<>();
        /**
         * Players already sent the guest garrison view, so broadcast sends that view once per
         * player.
         */
        final Set<UUID> uniformTo = new HashSet<>();
        /**
         * Contest rounds won by each side, passed to the garrisons at the end.
         */
        int evH, evG;
        /**
         * Last tick a player's cheer was answered with a figure reaction; replies are limited to
         * one every 600 ticks.
         */
        final Map<UUID, Long> ackAt = new HashMap<>();
        /**
         * Host fighter figure ids, champion first. The single roles below hold -1 until castHost
         * assigns them.
         */
        final List<Integer> hostIds = new ArrayList<>(8);
        int crier = -1;
        int judge = -1;
        int monk = -1;
        int tavern = -1;
        final int[] guards = {-1, -1};
        final int[] kids = {-1, -1};
        int hostChampion = -1;
        /**
         * Tick of the last broadcast, used to resend a status packet every RETRY ticks.
         */
        long lastPacket;

        /**
         * Only the identity fields are set here; the starters fill in kinds, plan and timing.
         */
        Run(int host, int guest, boolean skirmish, TownRivalries.Joute jt, long seed) {
            this.host = host;
            this.guest = guest;
            this.skirmish = skirmish;
            this.jt = jt;
            this.seed = seed;
        }
    }

    /**
     * Keyed by host id, so a village hosts at most one run at a time; a guest is found by scanning
     * the values.
     */
    private static final Map<Integer, Run> RUNS = new HashMap<>(); // cle : bourg hote
    /**
     * Wall-clock milliseconds, not ticks; the map is cleared wholesale past 4096 entries.
     */
    private static final Map<Integer, Long> SKIRM_AT = new HashMap<>(); // derniere escarmouche par hote (ms)
    private static final Random RND = new Random();
    /**
     * Counts calls to second. Skirmish checks run on every 30th call and wall refreshes on every
     * 180th.
     */
    private static int pass;

    /**
     * True whether the village hosts a run or is the guest in one; the guest case needs a linear
     * scan.
     */
    public static boolean inRun(int bourgId) {
        if (RUNS.containsKey(bourgId)) return true;
        for (Run r : RUNS.values()) if (r.guest == bourgId) return true;
        return false;
    }

    /**
     * Drops all runs and caches without ending them, so no release, cancellation toast or packet
     * is produced.
     */
    static void clear() { RUNS.clear(); SKIRM_AT.clear(); WALLS.clear(); }

    private static Bourg bourg(int id) {
        BourgRegistry reg = BourgRegistry.get();
        return reg != null ? reg.get(id) : null;
    }
    /**
     * Returns the server-side state when the host is simulated on the server. Otherwise it returns
     * the client-simulated village's shadow state, but only when gridAtBanner succeeds for it.
     * Null means there is no grid to stage scenes on.
     */
    private static TownState stage(int host, long now) {
        TownState s = TownGuests.serverHostOf(host);
        if (s != null) return s;
        SimBourg c = TownGuests.clientHostOf(host);
        if (c == null) return null;
        return TownSimScenes.gridAtBanner(c, now) ? c.shadow : null;
    }

    /**
     * A village is awake when either a server or a client simulation hosts it.
     */
    private static boolean awake(int host) {
        return TownGuests.serverHostOf(host) != null || TownGuests.clientHostOf(host) != null;
    }

    /**
     * Server villages also count as hidden during thunder or with hostiles near; client villages
     * use their own hidden and thunder flags.
     */
    private static boolean hidden(int host, long now) {
        TownState s = TownGuests.serverHostOf(host);
        if (s != null) return TownSim.hiddenNow(s, now) || s.thunder || s.hostileNear;
        SimBourg c = TownGuests.clientHostOf(host);
        return c != null && (c.hidden || c.thunder);
    }

    /**
     * A village that is not awake is never busy, even with a run registered.
     */
    static boolean busy(Bourg host, long now) {
        return awake(host.id) && (RUNS.containsKey(host.id)
            || hidden(host.id, now) || TownGuests.delegationAt(host.id));
    }

    /** Demarre le run d'une joute programmee. Message d'echec ou null. */
    static String startJoute(TownRivalries.Joute j, Bourg host, Bourg guest, long now) {
        // The checks mirror busy and return the first matching reason as display text; null means
        // the run was registered.
        if (RUNS.containsKey(host.id)) return "une joute est deja en cours ici";
        if (!awake(host.id)) return "« " + host.name + " » dort (personne autour)";
        if (hidden(host.id, now)) return "« " + host.name + " » est cache (evenement, chantier, orage, monstres)";
        if (TownGuests.delegationAt(host.id)) return "une delegation ou une joute est deja la";
        List<TownGuests.Member> team = team(guest, host, false);
        // Two support members are always added first, so fewer than three means neither a champion
        // nor a fighter was found.
        if (team.size() < 3) return "pas assez d'habitants pour former les equipes";
        // Passes now + HERALD and the joute id along with the team; a null journey is reported as
        // too many journeys.
        TownGuests.Journey jr = TownGuests.newChallenge(guest, host, now, now + HERALD, team, j.id);
        if (jr == null) return "trop de voyages en cours";
        Run r = new Run(host.id, guest.id, false, j, j.seed);
        // Missing rounds fall back to 33, 35 and 37, and 38 is always appended as the fourth, duel
        // round.
        r.team = jr; r.kinds = new byte[] {
            j.rounds.length > 0 ? j.rounds[0] : (byte) 33,
            j.rounds.length > 1 ? j.rounds[1] : (byte) 35,
            j.rounds.length > 2 ? j.rounds[2] : (byte) 37, 38 };
        // Challenge, then contest and intermission three times, then duel, triumph and
        // reconciliation. The third intermission comes just before the duel. Each value picks a
        // branch in request.
        r.plan = new int[] {0, 1, 2, 1, 2, 1, 2, 3, 4, 5};
        r.until = now + HERALD;
        r.test = j.test;
        // The fallback is set first, so the run always has a position; findArena replaces it if
        // the server grid has room.
        bannerArena(r, host, guest);
        TownState st0 = TownGuests.serverHostOf(host.id);
        if (st0 != null) findArena(r, st0, host, guest);
        RUNS.put(host.id, r);
        SimBourg c = TownGuests.clientHostOf(host.id);
        // Prepares the client-simulated village's grid at the banner, the same call stage relies
        // on.
        if (c != null) TownSimScenes.gridAtBanner(c, now);
        String dir = TownDelegations.dir8(host, guest.x, guest.z);
        herald(host, "Oyez ! Les gaillards de " + clipName(guest.name) + " approchent par le " + dir + " !");
        popupZone(host, "Une joute commence sur la place de " + host.name + " !",
            "Clique un porte-etendard pour choisir ton camp, puis encourage-le");
        TownRivalries.toastOwner(owner(guest), "⚔", "Ta joute commence a " + host.name,
            "Ton equipe arrive dans une minute");
        // State byte 1 marks the herald phase, as in step's periodic broadcasts.
        broadcast(r, now, (byte) 1, "Les gaillards de " + guest.name + " arrivent !");
        Ranks.LOGGER.info("[bourg] joute #{} started at bourg #{} (guests from #{})",
            j.id, host.id, guest.id);
        return null;
    }

    /** Demarre une escarmouche manuelle ou automatique. Message d'echec ou null. */
    static String startSkirmish(Bourg host, Bourg guest, long now, boolean forced) {
        if (RUNS.containsKey(host.id)) return "une joute est deja en cours ici";
        if (!awake(host.id)) return "« " + host.name + " » dort (personne autour)";
        if (hidden(host.id, now)) return "« " + host.name + " » est cache";
        if (TownGuests.delegationAt(host.id)) return "une delegation ou une joute est deja la";
        List<TownGuests.Member> team = team(guest, host, true);
        // A skirmish needs only two members, and the role 2 member is one of them.
        if (team.size() < 2) return "pas assez d'habitants";
        // A skirmish heralds for only RETRY ticks and carries no joute id (-1).
        TownGuests.Journey jr = TownGuests.newChallenge(guest, host, now, now + RETRY, team, -1L);
        if (jr == null) return "trop de voyages en cours";
        Run r = new Run(host.id, guest.id, true, null, RND.nextLong());
        // One kind, 42, and a single step, 6, so the whole skirmish is one scene.
        r.team = jr; r.kinds = new byte[] {42};
        // A forced skirmish is flagged as a test, so stepDone does not report it through
        // skirmishDone.
        r.plan = new int[] {6}; r.until = now + RETRY; r.test = forced;
        bannerArena(r, host, guest);
        TownState st0 = TownGuests.serverHostOf(host.id);
        if (st0 != null) findArena(r, st0, host, guest);
        RUNS.put(host.id, r);
        SimBourg c = TownGuests.clientHostOf(host.id);
        if (c != null) TownSimScenes.gridAtBanner(c, now);
        // Records the start for the six-hour cooldown in skirmishes, in wall-clock milliseconds.
        SKIRM_AT.put(host.id, System.currentTimeMillis());
        if (SKIRM_AT.size() > 4096) SKIRM_AT.clear();
        return null;
    }

    private static UUID owner(Bourg b) { return TownRivalries.owner(b); }

    /** Lice de repli : au mat, tournee vers l'invite. */
    private static void bannerArena(Run r, Bourg host, Bourg guest) {
        r.arena = false;
        r.ax = host.x + 0.5; r.az = host.z + 0.5; r.ay = 0;
        // Yaw toward the guest's centre. arena false tells findArena and arrivalTarget that a real
        // arena is still wanted.
        r.th = TownGrid.yawTowards(host.x + 0.5, host.z + 0.5, guest.x + 0.5, guest.z + 0.5);
    }

    /**
     * A result counts only when the run is not a test and TownRivalries.ranked accepts the two
     * owners.
     */
    private static boolean counts(Run r, Bourg host, Bourg guest) {
        return !r.test && TownRivalries.ranked(owner(host), owner(guest));
    }

    /**
     * Names over 24 characters become their first 23 plus a period, 24 characters in all.
     */
    private static String clipName(String n) {
        return n == null ? "" : (n.length() > 24 ? n.substring(0, 23) + "." : n);
    }

    /** Equipe de l'invite : tambour et porte-etendard, le champion, puis les plus forts. */
    private static List<TownGuests.Member> team(Bourg guest, Bourg host, boolean skirmish) {
        List<TownGuests.Member> out = new ArrayList<>(10);
        RanksConfig cfg = Ranks.getConfig();
        // Skirmish teams are capped at 4 and jousts at the configured maximum (10 without config).
        // The cap is then limited to half the host's effective population, at least 1.
        int max = skirmish ? 4
            : (cfg != null ? cfg.getTownRivalGuestTeamMax() : 10);
        max = Math.min(max, Math.max(1, TownPool.effective(host) / 2));
        int pop = Math.min(100, TownPool.effective(guest));
        // Villagers already away on other journeys are excluded.
        BitSet away = new BitSet(100);
        TownGuests.fillAway(guest.id, away);
        List<Integer> strong = new ArrayList<>(); List<Integer> others = new ArrayList<>();
        for (int id = 0; id < pop && id < guest.roster.length; id++) {
            // Skips negative entries, type 8 entries and anyone away.
            byte t = guest.roster[id]; if (t < 0 || t == 8 || away.get(id)) continue;
            (t == 6 || TownSceneCatalog.strong(t) ? strong : others).add(id);
        }
        List<Integer> pool = new ArrayList<>(strong); pool.addAll(others);
        if (!skirmish) {
            // Two support members with no home id, role 7 and role 2, built from stable seeds 126
            // and 127 so they look the same each time.
            out.add(TownGuests.challenger(-1, 29, TownPool.stableSeed(guest, 126), (byte) 7));
            out.add(TownGuests.challenger(-1, 51, TownPool.stableSeed(guest, 127), (byte) 2));
            int[] c = TownRivalries.champion(guest);
            int cap = TownGarrison.championFig(guest.id);
            // The rivalry champion if it is in the pool, else the garrison's champion figure if it
            // is in the pool, else the first of the pool (strongest first); -1 when the pool is
            // empty.
            int champ = c[0] >= 0 && c[0] < pop && pool.contains(c[0]) ? c[0]
                : cap >= 0 && cap < pop && pool.contains(cap) ? cap
                : (pool.isEmpty() ? -1 : pool.get(0));
            if (champ >= 0) {
                // The cast to Integer makes List.remove remove the value, not the index.
                pool.remove((Integer) champ);
                out.add(TownGuests.challenger(champ, guest.roster[champ], TownPool.stableSeed(guest, champ), (byte) 5));
            }
        } else {
            // Skirmishes bring only the role 2 member and no champion.
            out.add(TownGuests.challenger(-1, 51, TownPool.stableSeed(guest, 127), (byte) 2));
        }
        // The cap counts the whole list, so the fixed members added above can already reach it and
        // leave no room for fighters.
        for (int id : pool) {
            if (out.size() >= max) break;
            out.add(TownGuests.challenger(id, guest.roster[id], TownPool.stableSeed(guest, id), (byte) 6));
        }
        return out;
    }

    // ==================== Tick : machine d'etats par run ====================

    static void second(long now) {
        // With rivalries off, every run is ended as cancelled and no skirmish or wall work
        // happens.
        if (!TownRivalries.enabled()) {
            if (!RUNS.isEmpty())
                for (Run r : new ArrayList<>(RUNS.values())) end(r, now, "rivalites desactivees", true);
            return;
        }
        // Iterates over a copy, because step and end remove runs from RUNS.
        for (Run r : new ArrayList<>(RUNS.values())) {
            // A failing run is ended on its own, and the other runs still advance.
            try { step(r, now); } catch (RuntimeException e) {
                Ranks.LOGGER.warn("[bourg] joute run failed at bourg #{}", r.host, e);
                end(r, now, "erreur", true);
            }
        }
        if (++pass % 30 == 0) skirmishes(now);
        if (pass % 180 == 0) refreshWalls(now);
    }

    private static void step(Run r, long now) {
        Bourg host = bourg(r.host), guest = bourg(r.guest);
        if (host == null || guest == null) { end(r, now, "village disparu", true); return; }
        // Movement is tracked every second so that presence and cheering can require a recent
        // step.
        track(r, host, now);
        // The leave phase ends once the team is gone, the leave window has run out or nobody
        // simulates the host; release is called again then.
        if (r.phase == R_LEAVE) {
            if (r.team == null || TownGuests.members(r.team).isEmpty() || now > r.until || !awake(r.host)) {
                RUNS.remove(r.host); release(r, now);
                broadcast(r, now, (byte) 4, r.doneLine);
            }
            return;
        }
        if (!awake(r.host)) {
            // Plus personne pour regarder : une joute deja en epreuves se conclut au tirage.
            if (!r.skirmish && r.phase == R_SCENES) finishAuTemps(r, host, guest, now);
            else end(r, now, "personne pour regarder", true);
            return;
        }
        // The first hidden tick starts the clock and counts one suspension. The run ends on a
        // third suspension or after SUSPEND_MAX ticks hidden: hidden at 1000 and still hidden at
        // 13001 gives 12001 > 12000, which ends it.
        if (hidden(r.host, now)) {
            if (r.suspendedAt < 0) {
                r.suspendedAt = now; r.suspensions++;
                broadcast(r, now, (byte) 3, "Suspendue : des monstres rodent ou l'orage gronde !");
                popupZone(host, "La joute est suspendue", "Monstres, orage ou evenement : elle reprend des que possible");
            }
            if (r.suspensions > 2 || now - r.suspendedAt > SUSPEND_MAX) end(r, now, "suspendue trop longtemps", true);
            return;
        }
        // Leaving a suspension clears the clock but keeps the count.
        if (r.suspendedAt >= 0) { r.suspendedAt = -1; broadcast(r, now, (byte) 2, "La joute reprend !"); }
        switch (r.phase) {
            case R_HERALD -> {
                // The team's journey is no longer in the challenge list, so the guests cannot
                // come.
                if (r.team == null || !TownGuests.challenges().contains(r.team)) { end(r, now, "l'equipe n'a pas pu venir", true); return; }
                // Journey state 1 moves the run to arrival; otherwise it waits up to 6000 ticks
                // past until.
                if (r.team.state == 1) {
                    r.phase = R_ARRIVE; r.until = now + ARRIVE_MAX;
                    // The arena is searched again now that a stage may exist, then the guests are
                    // sent to their line.
                    TownState st = stage(r.host, now);
                    if (st != null) findArena(r, st, host, guest);
                    toArena(r, host, now);
                    if (r.skirmish) react(host, (byte) 78, "Hou ! Les gens de " + clipName(host.name) + " ont des bras de poulet !");
                } else if (now > r.until + 6000) end(r, now, "l'equipe n'a pas pu venir", true);
            }
            case R_ARRIVE -> {
                if (TownGuests.members(r.team).isEmpty()) { end(r, now, "l'equipe est repartie", true); return; }
                // Scenes start when every guest is in place or ARRIVE_MAX ticks have passed.
                if (now >= r.until || arrived(r, now)) {
                    r.phase = R_SCENES; r.step = 0; r.nextTry = now;
                    broadcast(r, now, (byte) 2, r.skirmish ? "Escarmouche !" : "La joute commence !");
                }
            }
            case R_SCENES -> scenes(r, host, guest, now);
            case R_LEAVE -> {
                if (r.team == null || TownGuests.members(r.team).isEmpty() || now > r.until) {
                    RUNS.remove(r.host); release(r, now);
                    broadcast(r, now, (byte) 4, r.doneLine);
                }
                return;
            }
            default -> {}
        }
        // Keep-alive: resends status when nothing was sent for RETRY ticks, with state 1 during
        // herald and 2 otherwise.
        if (now - r.lastPacket >= RETRY) broadcast(r, now, r.phase == R_HERALD ? (byte) 1 : (byte) 2, null);
    }

    // ==================== Le spectacle ====================

    /** Note le dernier deplacement de chaque joueur proche du village. */
    private static void track(Run r, Bourg host, long now) {
        MinecraftServer server = TownService.server(); if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only players in the same dimension and within the radius plus 8 blocks are tracked.
            if (!TownService.sameDim(p, host)
                    || host.dist2(p.getX(), p.getZ()) > (host.radius + 8.0) * (host.radius + 8.0)) continue;
            long[] m = r.moved.get(p.getUUID());
            // A newly seen player is stamped with the current tick, so they count as moved at
            // once. At most 128 players are tracked per run.
            if (m == null) { if (r.moved.size() < 128) r.moved.put(p.getUUID(), new long[] {(long) p.getX(), (long) p.getZ(), now}); continue; }
            // A step is recorded only when the Manhattan distance from the stored block reaches 2.
            // Moving from (10,10) to (11,10) is ignored; moving to (11,11) updates the stamp.
            if (Math.abs(m[0] - (long) p.getX()) + Math.abs(m[1] - (long) p.getZ()) >= 2L) { m[0] = (long) p.getX(); m[1] = (long) p.getZ(); m[2] = now; }
        }
    }

    /**
     * False for players who were never tracked.
     */
    private static boolean movedRecently(Run r, UUID u, long now, int ticks) {
        long[] m = r.moved.get(u);
        return m != null && now - m[2] <= ticks;
    }

    /**
     * The owner must be online, in the zone's dimension, inside its radius, and have moved within
     * the last 1200 ticks.
     */
    private static boolean ownerPresent(Run r, Bourg zone, UUID owner, long now) {
        MinecraftServer server = TownService.server();
        ServerPlayer p = server == null || owner == null ? null : server.getPlayerList().getPlayer(owner);
        if (p == null || !TownService.sameDim(p, zone)
                || zone.dist2(p.getX(), p.getZ()) > (double) zone.radius * zone.radius) return false;
        return movedRecently(r, owner, now, 1200);
    }

    /** Cherche une lice libre : d'abord autour de l'ancre posee par le joueur, puis du mat vers le bord. */
    private static void findArena(Run r, TownState st, Bourg host, Bourg guest) {
        TownGrid g = st.grid;
        float th = TownGrid.yawTowards(host.x + 0.5, host.z + 0.5, guest.x + 0.5, guest.z + 0.5);
        BitSet forbid = forbidden(g);
        // Half-lengths: 4 long by 3 wide for jousts (9 by 7 cells), 3 by 2 for skirmishes (7 by
        // 5).
        int hl = r.skirmish ? 3 : 4;

        // A player-placed anchor is tried first, with the same sizes.
        int[] an = TownRivalries.arenaAnchor(host.id);
        if (an != null && anchoredArena(r, g, forbid, an, th, hl, r.skirmish ? 2 : 3, host)) return;
        int hw = r.skirmish ? 2 : 3;

        List<int[]> cand = new ArrayList<>();
        // The search radius is the grid radius minus 6, kept between 2 and 14. Candidates are
        // offsets inside that circle, sorted nearest first.
        int R = Math.max(2, Math.min(14, g.r - 6));
        for (int dz = -R; dz <= R; dz++)
            for (int dx = -R; dx <= R; dx++)
                if (dx * dx + dz * dz <= R * R) cand.add(new int[] {dx, dz});
        cand.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
        int tested = 0;
        for (int[] c : cand) {
            // At most 221 offsets are tried before falling back.
            if (tested++ > 220) break;
            double cx = (host.x + 0.5) + c[0], cz = (host.z + 0.5) + c[1];
            for (int rot = 0; rot < 2; rot++) {
                // Two orientations are tried: facing the guest, then turned 90 degrees.
                float t = th + rot * 90;
                if (fits(g, forbid, cx, cz, t, hl, hw, host)) {
                    r.arena = true; r.ax = cx; r.az = cz; r.th = t;
                    int c0 = cellOf(g, cx, cz);
                    // stand16 is divided by 16 with floorDiv, so negative values round down (-17
                    // gives -2). Integer.MIN_VALUE marks a missing height and gives offset 0.
                    r.ay = (c0 >= 0 && g.stand16[c0] != Integer.MIN_VALUE)
                        ? Math.floorDiv(g.stand16[c0], 16) - host.y : 0;
                    return;
                }
            }
        }
        // Nothing fits, so the run returns to the mast fallback.
        bannerArena(r, host, guest);
    }

    private static boolean anchoredArena(Run r, TownGrid g, BitSet forbid, int[] an,
                                         float th, int hl, int hw, Bourg host) {
        // Rings at Chebyshev distance 0, 1 and 2 around the anchor, nearest ring first: 25 spots
        // in all.
        for (int d = 0; d <= 2; d++)
            for (int dz = -d; dz <= d; dz++)
                for (int dx = -d; dx <= d; dx++) {
                    // Keeps only the cells on the border of the current ring.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != d) continue;
                    double cx = an[0] + 0.5 + dx, cz = an[2] + 0.5 + dz;
                    for (int rot = 0; rot < 2; rot++) {
                        // The anchor's yaw and its 90-degree turn are tried. Any direction more
                        // than 90 degrees from the guest is flipped by 180, so the forward axis
                        // points toward the guest side as in the searched arenas.
                        float t = an[3] + rot * 90;
                        if (Math.abs(Mth.wrapDegrees(t - th)) > 90.0F) t += 180.0F;
                        if (!fits(g, forbid, cx, cz, t, hl, hw, host)) continue;
                        r.arena = true; r.ax = cx; r.az = cz; r.th = t;
                        int c0 = cellOf(g, cx, cz);
                        r.ay = (c0 >= 0 && g.stand16[c0] != Integer.MIN_VALUE)
                            ? Math.floorDiv(g.stand16[c0], 16) - host.y : 0;
                        return true;
                    }
                }
        return false;
    }

    private static boolean fits(TownGrid g, BitSet forbid, double cx, double cz,
                                float th, int hl, int hw, Bourg host) {
        // The centre must be a walkable cell, and its height is the reference for the whole
        // rectangle.
        int c0 = cellOf(g, cx, cz);
        if (c0 < 0 || !g.walkable(c0)) return false;
        int ref = g.stand16[c0];
        double edge = (g.r - 4.0) * (g.r - 4.0);
        // Samples (2hl+1) by (2hw+1) points in the arena's rotated frame; hl=4 and hw=3 give 63
        // samples.
        for (int f = -hl; f <= hl; f++) {
            for (int l = -hw; l <= hw; l++) {
                double wx = rx(cx, th, l, f), wz = rz(cz, th, l, f);
                int c = cellOf(g, wx, wz);
                if (c < 0 || !g.walkable(c) || !g.inCircle(c)) return false;
                if (forbid.get(c)) return false;
                byte fl = g.cellFlags[c];
                // Cells with flag bit 2 or bit 4 set are refused.
                if ((fl & 2) != 0 || (fl & 4) != 0) return false;
                // Each sample's stand16 may differ from the centre's by at most 10.
                if (Math.abs(g.stand16[c] - ref) > 10) return false;
                double dx = wx - (g.ox + 0.5), dz = wz - (g.oz + 0.5);
                // Each sample must stay 4 cells inside the grid's circle and 4 blocks inside the
                // village radius.
                if (dx * dx + dz * dz > edge) return false;
                double bx = wx - (host.x + 0.5), bz = wz - (host.z + 0.5);
                if (bx * bx + bz * bz > (host.radius - 4.0) * (host.radius - 4.0)) return false;
            }
        }
        return true;
    }

    /** Cellules interdites a la lice : chaque point d'interet et son voisinage 3x3. */
    private static BitSet forbidden(TownGrid g) {
        // Cells are indexed i + j*n. The 3x3 block is clipped at the grid edges, so a point on a
        // border marks fewer cells.
        BitSet b = new BitSet(g.cells);
        for (int p = 0; p < g.poiCount; p++) {
            int c = g.poiCell[p];
            int i = c % g.n, j = c / g.n;
            for (int dj = -1; dj <= 1; dj++) for (int di = -1; di <= 1; di++) {
                int ii = i + di, jj = j + dj;
                if (ii >= 0 && jj >= 0 && ii < g.n && jj < g.n) b.set(ii + jj * g.n);
            }
        }
        return b;
    }

    /**
     * True only while a run exists at this village and has found a real arena, not the fallback.
     */
    static boolean arenaKnown(Bourg b) { Run r = RUNS.get(b.id); return r != null && r.arena; }

    /** Rotation d'un repere local (gauche, avant) autour de l'origine. */
    private static double rx(double ox, float yawDeg, double left, double fwd) {
        // A 2D rotation by yaw: left moves along (cos, sin) and forward along (-sin, cos). At yaw
        // 0, forward is +z and left is +x; at yaw 90, forward is -x and left is +z.
        double t = Math.toRadians(yawDeg);
        return ox + Math.cos(t) * left - Math.sin(t) * fwd;
    }
    private static double rz(double oz, float yawDeg, double left, double fwd) {
        double t = Math.toRadians(yawDeg);
        return oz + Math.sin(t) * left + Math.cos(t) * fwd;
    }
    /**
     * Floors world coordinates to block coordinates before the grid lookup, so -0.5 maps to block
     * -1.
     */
    private static int cellOf(TownGrid g, double wx, double wz) {
        return g.cellAt((int) Math.floor(wx), (int) Math.floor(wz));
    }

    static TownSim.Target arrivalTarget(TownState s, TownGuests.Guest g) {
        // Without a run, a guest gets a random spot.
        Run r = RUNS.get(s.b.id);
        TownSim.Fig f = g.fig;
        if (r == null) return TownSim.randomSpot(s, f, (byte) 1, 2400, 2401);
        // Tries for a real arena before placing anyone, using the host as the guest village when
        // the guest is missing.
        if (!r.arena) findArena(r, s, s.b, bourg(r.guest) != null ? bourg(r.guest) : s.b);
        int k = indexInTeam(r, g);
        double lat = (k - 2.5) * 1.1;
        double fwd = 3.6;
        int c = cellOf(s.grid, rx(r.ax, r.th, lat, fwd), rz(r.az, r.th, lat, fwd));
        // They face back toward the host side, at yaw plus 180.
        byte yaw = TownGrid.yawByte(r.th + 180.0F);
        // When the line cell is taken, the guest goes to a cell beside the centre, then to a
        // random spot.
        if (c >= 0 && TownSim.free(s, f, c))
            return new TownSim.Target(c, (byte) 1, yaw, 2400);
        int ac = cellOf(s.grid, r.ax, r.az);
        TownSim.Target t = ac >= 0 ? TownSim.beside(s, f, ac, (byte) 1, 2400, 2401) : null;
        return t != null ? t : TownSim.randomSpot(s, f, (byte) 1, 2400, 2401);
    }

    /**
     * Position of g among the current members; a guest not found gets the member count.
     */
    private static int indexInTeam(Run r, TownGuests.Guest g) {
        int k = 0;
        for (TownGuests.Guest o : TownGuests.members(r.team)) { if (o == g) return k; k++; }
        return k;
    }

    /** Envoie l'equipe invitee sur sa ligne dans la lice (bourg simule cote client). */
    private static void toArena(Run r, Bourg host, long now) {
        SimBourg c = TownGuests.clientHostOf(r.host);
        // Only client-simulated hosts are moved here; with no client host the method does nothing.
        if (c == null) return;
        int k = 0;
        for (TownGuests.Guest g : TownGuests.members(r.team)) {
            double lat = (k - 2.5) * 1.1;
            double fwd = 3.6;
            Choice ch = new Choice(); ch.type = 3;
            ch.x = (int) Math.floor(rx(r.ax, r.th, lat, fwd));
            ch.z = (int) Math.floor(rz(r.az, r.th, lat, fwd));
            ch.yaw = TownGrid.yawByte(r.th + 180.0F) & 0xFF;
            // Same line as in arrivalTarget, with departures staggered 12 ticks per member.
            TownDelegations.simTo(c, g, ch, (byte) 1, 2400, now, k * 12);
            k++;
        }
    }

    private static boolean arrived(Run r, long now) {
        for (TownGuests.Guest g : TownGuests.members(r.team)) {
            // A guest still walking in either simulation holds the phase; guests with neither kind
            // of data count as arrived.
            if (g.fig != null && g.fig.state == 1 && now < g.fig.arrivalTick) return false;
            if (g.sf != null && g.sf.cur != null && now < g.sf.cur.depart() + g.sf.travel) return false;
        }
        return true;
    }

    private static void scenes(Run r, Bourg host, Bourg guest, long now) {
        // While a scene runs, the run waits until it reports no status or 6000 ticks pass, then
        // reads its outcome.
        if (r.sceneId >= 0) {
            TownState st = stage(r.host, now);
            int status = st != null ? TownScenes.status(st, r.sceneId) : -1;
            if (status >= 0 && now - r.sceneAt < 6000L) return;
            // Outcome 1 scores the step as shown. Anything else is retried up to three times and
            // then scored without a scene.
            int out = st != null ? TownScenes.outcome(st, r.sceneId) : -1;
            r.sceneId = -1;
            // Keeps the host actors in place for 600 ticks between steps.
            holdTeam(r, now, 600);
            if (out == 1) { stepDone(r, host, guest, now, true); return; }
            r.tries++; r.nextTry = now + RETRY;
            if (r.tries >= 3) stepDone(r, host, guest, now, false);
            return;
        }
        if (now < r.nextTry) return;
        // The plan is used up and no scene is pending, so the run concludes.
        if (r.step >= r.plan.length) { finish(r, host, guest, now); return; }
        TownState st = stage(r.host, now);
        if (st == null) {
            r.tries++; r.nextTry = now + RETRY;
            if (r.tries >= 3) stepDone(r, host, guest, now, false);
            return;
        }
        if (!r.arena) findArena(r, st, host, guest);
        // Casting happens once, on the first call where a stage exists.
        if (r.crier < 0 && r.hostIds.isEmpty()) castHost(r, st, host);

        int kind = r.plan[r.step];
        // L'issue est tiree avant la scene, pour que le spectacle la raconte.
        if (kind == 1 || kind == 3 || kind == 6) prepareDraw(r, host, guest, now, kind);
        // Id -1 means the scene could not be requested, for example with no fighter on one side;
        // it is retried like a failed scene.
        int id = request(r, st, host, guest, kind, now);
        if (id >= 0) { r.sceneId = id; r.sceneAt = now; return; }
        r.tries++; r.nextTry = now + RETRY;
        if (r.tries >= 3) stepDone(r, host, guest, now, false);
    }

    private static void prepareDraw(Run r, Bourg host, Bourg guest, long now, int stepKind) {
        // Supporter counts come from cheers since the previous draw and are reset here, so each
        // round counts its own audience.
        r.supportH = Math.min(8, r.activeH.size());
        r.supportG = Math.min(8, r.activeG.size());
        r.activeH.clear();
        r.activeG.clear();
        // Both owners' presence is checked against the host zone, since the contest takes place
        // there.
        Vigor vh = vigor(host, true, ownerPresent(r, host, owner(host), now), r.supportH);
        Vigor vg = vigor(guest, false, ownerPresent(r, host, owner(guest), now), r.supportG);
        r.lastVh = vh; r.lastVg = vg;
        // round is clamped to the last kind, so a round past the end reuses the duel kind.
        byte kind = stepKind == 6 ? (byte) 42 : r.kinds[Math.min(r.round, r.kinds.length - 1)];
        // p is the host's chance. The draw below seeds Random with seed ^ (round*7919 + 17), since
        // the xor binds after the addition. A re-draw of the same round therefore gets the same
        // number even if p changed with supporters, and resolveOffline uses the same formula with
        // the joute seed.
        double p;
        // The skirmish uses its own formula without key, training, youth or owner. Host
        // 12+4+4+0=20 against guest 10+2+0=12 gives 20/32 = 0.625.
        if (stepKind == 6) {
            double a = vh.number() + vh.guards() + vh.home() + vh.pub();
            double b = vg.number() + vg.guards() + vg.pub();
            p = clamp(a / Math.max(1, a + b), 0.35, 0.65);
        } else p = pHost(vh, vg, kind, r.sh, r.sg, championBonus(host), championBonus(guest));
        // Tirage deterministe par epreuve, independant des scenes.
        r.pendingHostWins = new Random(r.seed ^ ((long) r.round * 7919L) + 17L).nextDouble() < p;
    }

    private static void stepDone(Run r, Bourg host, Bourg guest, long now, boolean shown) {
        // Resets the retry state and waits 20 ticks before the next step.
        int kind = r.plan[r.step];
        r.tries = 0; r.nextTry = now + 20;
        // Contest and duel steps score: 1 point for a contest, 2 for the duel.
        if (kind == 1 || kind == 3) {
            // Without a shown scene the draw is redone now, with the current supporters.
            if (!shown) prepareDraw(r, host, guest, now, kind);
            boolean hw = r.pendingHostWins;
            int pts = (kind == 3) ? 2 : 1;
            if (hw) r.sh += pts; else r.sg += pts;
            if (hw) r.evH++; else r.evG++;
            r.lastWinner = (byte) (hw ? 1 : 2);
            byte k = r.kinds[Math.min(r.round, r.kinds.length - 1)];
            // Champion results are recorded only for counted duels: the host champion from casting
            // and the guest champion by home id.
            if (kind == 3 && counts(r, host, guest)) {
                TownRivalries.championDuel(host, r.hostChampion, hw);
                TownRivalries.championDuel(guest, championHomeId(r), !hw);
            }
            String winner = hw ? host.name : guest.name;
            // For example "Tomates : Foo gagne ! (2-1)".
            String line = cap(roundName(k)) + " : " + winner + " gagne ! (" + r.sh + "-" + r.sg + ")";
            popupZone(host, line, "Cle : " + keyName(k) + (shown ? "" : " · decidee sans spectacle"));
            TownRivalries.toastOwner(owner(guest), "⚔", line, host.name + " contre " + guest.name);
            react(host, (byte) 74, host.name + " " + r.sh + " - " + r.sg + " " + guest.name);
            // round advances only here, after scoring, so the next prepareDraw reads the next
            // kind.
            r.round++;
            broadcast(r, now, (byte) 2, line);
        }
        if (kind == 6) {
            if (!shown) prepareDraw(r, host, guest, now, kind);
            boolean hw = r.pendingHostWins;
            // A skirmish score is just 1-0 or 0-1.
            r.sh = hw ? 1 : 0; r.sg = hw ? 0 : 1;
            if (!r.test) TownRivalries.skirmishDone(host, guest, hw);
            TownRivalries.toastOwner(owner(host), "⚔",
                hw ? "Les taquins de " + guest.name + " sont passes : vous avez gagne l'escarmouche !"
                   : "Les taquins de " + guest.name + " ont gagne l'escarmouche !",
                "Pas de perte, juste pour rire");
            TownRivalries.toastOwner(owner(guest), "⚔",
                hw ? "Escarmouche perdue chez " + host.name : "Escarmouche gagnee chez " + host.name,
                "Pas de perte, juste pour rire");
        }
        // Reconciliation counts only if its scene actually played.
        if (kind == 5 && shown) r.reconciled = true;
        r.step++;
        // Finishing here covers a last step completed from the scene branch of scenes.
        if (r.step >= r.plan.length) finish(r, host, guest, now);
    }

    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Id (dans son village) du champion de l'equipe invitee, -1 sinon. */
    private static int championHomeId(Run r) {
        for (TownGuests.Guest g : TownGuests.members(r.team))
            if (g.m.role == 5) return g.m.homeId;
        return -1;
    }

    private static void finish(Run r, Bourg host, Bourg guest, long now) {
        // Prevents finishing twice.
        if (r.phase == R_LEAVE) return;
        // A full joust has 5 points, so it cannot tie; sh > sg alone decides.
        boolean hw = r.sh > r.sg;
        String champ = hw ? championName(host, r.hostChampion) : championName(guest, championHomeId(r));
        // Garrisons learn the result only for counted jousts.
        if (!r.skirmish && counts(r, host, guest)) garrisonEnd(r, hw);
        // Guests get 2400 ticks to walk off before step removes the run.
        r.phase = R_LEAVE; r.until = now + 2400;
        for (TownGuests.Guest g : TownGuests.members(r.team))
            TownGuests.startLeave(TownGuests.serverHostOf(r.host), TownGuests.clientHostOf(r.host), g, now);
        release(r, now);
        if (r.skirmish) {
            r.doneLine = "Escarmouche : " + (hw ? host.name : guest.name) + " gagne " + r.sh + "-" + r.sg;
            broadcast(r, now, (byte) 4, r.doneLine);
            return;
        }
        // Reports the score, champion name and reconciliation flag with the live flag false, where
        // resolveOffline passes true.
        if (r.jt != null) TownRivalries.jouteDone(r.jt, r.sh, r.sg, champ, false, r.reconciled, now);
        String win = hw ? host.name : guest.name;
        // The title shows the higher score first, e.g. "4-1".
        String title = win + " remporte la joute, " + Math.max(r.sh, r.sg) + "-"
            + Math.min(r.sh, r.sg) + " !";
        String why = why(r, hw);
        popupZone(host, title, why);
        TownRivalries.toastOwner(owner(guest), "⚔", title, why);
        TownRivalries.toastOwner(owner(host), "⚔", title, why);
        r.doneLine = title;
        broadcast(r, now, (byte) 4, title);
        TownRivalries.saveSoon();
    }

    /** Transmet aux garnisons les figures engagees de chaque camp et l'issue. */
    private static void garrisonEnd(Run r, boolean hostWon) {
        // Host ids are the fighters plus every assigned role, each once; kids are left out.
        List<Integer> h = new ArrayList<>(r.hostIds);
        for (int id : new int[] {r.crier, r.judge, r.monk, r.tavern, r.guards[0], r.guards[1]})
            if (id >= 0 && !h.contains(id)) h.add(id);
        int[] hostFigs = new int[h.size()]; for (int i = 0; i < hostFigs.length; i++) hostFigs[i] = h.get(i);
        List<Integer> g = new ArrayList<>(8);
        // Guest figures are the team members' home ids, skipping negative ones and duplicates.
        if (r.team != null) for (TownGuests.Member m : r.team.members)
            if (m.homeId >= 0 && !g.contains((int) m.homeId)) g.add((int) m.homeId);
        int[] guestFigs = new int[g.size()]; for (int i = 0; i < guestFigs.length; i++) guestFigs[i] = g.get(i);
        TownGarrison.onJouteEnd(r.host, hostFigs, r.evH, hostWon);
        TownGarrison.onJouteEnd(r.guest, guestFigs, r.evG, !hostWon);
    }

    /** Explication de la victoire : les deux composantes de vigueur ou le gagnant devance le plus. */
    private static String why(Run r, boolean hostWon) {
        Vigor w = hostWon ? r.lastVh : r.lastVg;
        Vigor l = hostWon ? r.lastVg : r.lastVh;
        // Without stored vigors, for example from a run with no draw, a generic line is returned.
        if (w == null || l == null) return "Le hasard des epreuves a tranche";
        int[] diff = {w.number() - l.number(), w.guards() - l.guards(),
            w.training() - l.training(), w.youth() - l.youth(),
            w.home() - l.home(), w.owner() - l.owner(), w.pub() - l.pub()};
        String[] names = {"plus d'habitants", "plus de gardes", "plus d'entrainement",
            "plus d'enfants", "a domicile", "le proprietaire present", "plus de supporters"};
        int a = -1, b = -1;
        // Picks the largest and second-largest positive gaps, with ties keeping the earlier
        // component. Gaps {3,0,6,0,4,0,0} give training first, then home.
        for (int i = 0; i < diff.length; i++) {
            if (diff[i] <= 0) continue;
            if (a < 0 || diff[i] > diff[a]) { b = a; a = i; }
            else if (b < 0 || diff[i] > diff[b]) b = i;
        }
        // When the guard gap is among the two and the winner has a garrison, the wording names the
        // garrison instead.
        if ((a == 1 || b == 1) && garrisonLine(hostWon ? r.host : r.guest)) names[1] = "une garnison mieux tenue";
        String base = "Vigueur " + w.total() + " contre " + l.total();
        // No positive gap means the side with no lead won through the draw.
        if (a < 0) return base + " : de la chance, l'outsider s'impose !";
        return base + " : " + names[a] + (b >= 0 ? ", " + names[b] : "");
    }

    /**
     * Queries the garrison line with zero guards only to read its garrison flag.
     */
    private static boolean garrisonLine(int bourgId) {
        Bourg b = bourg(bourgId);
        if (b == null) return false;
        TownGarrison.GarrisonLine gl = TownGarrison.line(b, 0);
        return gl != null && gl.garrison();
    }

    private static String championName(Bourg b, int id) {
        // Empty for a missing village or an id outside 0 to 99; an id past the roster uses type 0
        // for the trade name.
        if (b == null || id < 0 || id >= 100) return "";
        byte t = id < b.roster.length ? b.roster[id] : (byte) 0;
        return TownNames.firstName(TownPool.stableSeed(b, id)) + " (" + TownFigure.metierName(t) + ")";
    }

    /** Conclut au tirage les epreuves restantes, sans spectacle. */
    private static void finishAuTemps(Run r, Bourg host, Bourg guest, long now) {
        // Scores every remaining contest and duel step by draw, skipping intermissions and
        // ceremonies. stepDone advances step and calls finish after the last one.
        while (r.step < r.plan.length) {
            int k = r.plan[r.step];
            if (k != 1 && k != 3) { r.step++; continue; }
            prepareDraw(r, host, guest, now, k);
            stepDone(r, host, guest, now, false);
        }
        // finish is still needed when the plan ended on a skipped step.
        if (r.phase != R_LEAVE) finish(r, host, guest, now);
        // The run is dropped at once instead of waiting in the leave phase.
        RUNS.remove(r.host);
    }

    // ==================== Joutes jouees sans spectateurs ====================

    /** Joue les 4 epreuves au tirage pur, sans rien de vivant (ni supporters ni proprietaire). */
    static void resolveOffline(TownRivalries.Joute j, Bourg host, Bourg guest, long now) {
        // A throwaway run that only reuses the scoring fields; it is never put into RUNS.
        Run r = new Run(host.id, guest.id, false, j, j.seed);
        r.kinds = new byte[] {
            j.rounds.length > 0 ? j.rounds[0] : (byte) 33,
            j.rounds.length > 1 ? j.rounds[1] : (byte) 35,
            j.rounds.length > 2 ? j.rounds[2] : (byte) 37, 38 };
        for (int round = 0; round < 4; round++) {
            r.round = round;
            // Without owners or supporters the vigor is the same every round, but the comeback
            // bonus in pHost still follows the score.
            Vigor vh = vigor(host, true, false, 0), vg = vigor(guest, false, false, 0);
            r.lastVh = vh; r.lastVg = vg;
            byte k = r.kinds[round];
            double p = pHost(vh, vg, k, r.sh, r.sg, championBonus(host), championBonus(guest));
            // Same seed formula as prepareDraw, so each round's random number matches the live
            // draw of the same joute.
            boolean hw = new Random(j.seed ^ ((long) round * 7919L) + 17L).nextDouble() < p;
            // The duel, kind 38, is worth 2 points.
            int pts = (k == 38 ? 2 : 1);
            if (hw) r.sh += pts; else r.sg += pts;
        }
        // Each champion is the rivalry champion, or autoChampion when none is set.
        int hc = TownRivalries.champion(host)[0] >= 0 ? TownRivalries.champion(host)[0] : autoChampion(host);
        int gc = TownRivalries.champion(guest)[0] >= 0 ? TownRivalries.champion(guest)[0] : autoChampion(guest);
        boolean hw = r.sh > r.sg;
        // test is set before counts reads it.
        r.test = j.test;
        if (counts(r, host, guest)) {
            TownRivalries.championDuel(host, hc, hw);
            TownRivalries.championDuel(guest, gc, !hw);
        }
        String name = hw ? championName(host, hc) : championName(guest, gc);
        TownRivalries.jouteDone(j, r.sh, r.sg, name, true, false, now);
        String title = (hw ? host.name : guest.name) + " gagne a huis clos, " + Math.max(r.sh, r.sg) + "-" + Math.min(r.sh, r.sg);
        TownRivalries.toastOwner(owner(host), "⚔", title, "Joue sans spectateurs : renommee divisee par 2");
        TownRivalries.toastOwner(owner(guest), "⚔", title, "Joue sans spectateurs : renommee divisee par 2");
        TownRivalries.saveSoon();
    }

    // ==================== Annulations ====================

    static void cancel(TownRivalries.Joute j, long now, String why) {
        // Matches runs by identity with the joute object.
        for (Run r : new ArrayList<>(RUNS.values()))
            if (r.jt == j) end(r, now, why, true);
    }

    private static void end(Run r, long now, String why, boolean cancelled) {
        // Removed first, so no later step sees the run.
        RUNS.remove(r.host);
        // Already leaving: the journey is cut short and the leave packet sent.
        if (r.phase == R_LEAVE) {
            if (r.team != null) { TownGuests.endNow(r.team, now); }
            release(r, now);
            broadcast(r, now, (byte) 4, r.doneLine);
            return;
        }
        // Guests are sent off and the journey is closed at once.
        if (r.team != null) {
            for (TownGuests.Guest g : TownGuests.members(r.team))
                TownGuests.startLeave(TownGuests.serverHostOf(r.host), TownGuests.clientHostOf(r.host), g, now);
            TownGuests.endNow(r.team, now);
        }
        release(r, now);
        // A running scene is stopped only on server-simulated hosts.
        if (r.sceneId >= 0) {
            TownState st = TownGuests.serverHostOf(r.host);
            if (st != null) TownScenes.stopAll(st, now);
        }
        // Only a joute in state 2 is set to state 4 and its two parties notified; other states are
        // left unchanged.
        if (cancelled && r.jt != null && r.jt.state == 2) {
            r.jt.state = 4;
            r.jt.line = "Annulee : " + why + " (rien n'est perdu)";
            TownRivalries.markDirty();
            Bourg host = bourg(r.host);
            TownRivalries.toastOwner(r.jt.a, "⚔", "Joute annulee", why + " : rien n'est perdu");
            TownRivalries.toastOwner(r.jt.b, "⚔", "Joute annulee", why + " : rien n'est perdu");
            if (host != null) popupZone(host, "La joute est annulee", why + " : rien n'est perdu");
        }
        broadcast(r, now, (byte) 5, why);
        Ranks.LOGGER.info("[bourg] joute run at bourg #{} ended: {}", r.host, why);
    }

    // ==================== Casting et jeu des figures ====================

    /** Distribue les roles de l'hote (crieur, juge, moine, tavernier, gardes, enfants) et ses combattants. */
    private static void castHost(Run r, TownState st, Bourg host) {
        List<TownSim.Fig> adults = new ArrayList<>();
        int[] c = TownRivalries.champion(host);
        for (TownSim.Fig f : st.figs) {
            // Detached figures and guests are skipped.
            if (f.detached || TownFigure.isGuest(f.id)) continue;
            int id = f.id & 0xFF; byte m = f.metier;
            // The first matching figure fills each role, and a figure takes at most one role.
            // Guards and kids fill two slots each.
            if (m == 7 && r.crier < 0) { r.crier = id; continue; }
            if ((m == 9 || m == 14) && r.judge < 0) { r.judge = id; continue; }
            if (m == 6 && r.guards[1] < 0) { if (r.guards[0] < 0) r.guards[0] = id; else r.guards[1] = id; continue; }
            if (m == 5 && r.monk < 0) { r.monk = id; continue; }
            if (m == 4 && r.tavern < 0) { r.tavern = id; continue; }
            if (m == 8 && r.kids[1] < 0) { if (r.kids[0] < 0) r.kids[0] = id; else r.kids[1] = id; continue; }
            // Remaining figures that are not type 8 become fighter candidates.
            if (m != 8) adults.add(f);
        }
        // Stable sort: strong trades come first, and the original order is kept otherwise.
        adults.sort((a, b) -> Boolean.compare(!TownSceneCatalog.strong(a.metier), !TownSceneCatalog.strong(b.metier)));
        // Jousts want as many host fighters as guest fighters, at least 2; skirmishes want 3.
        int want = r.skirmish ? 3 : Math.max(2, guestFighters(r).size());
        // Rivalry champion if it is among the adults, else the garrison champion, else the first
        // adult.
        if (c[0] >= 0) for (TownSim.Fig f : adults) if ((f.id & 0xFF) == c[0]) { r.hostChampion = c[0]; break; }
        int cap = r.hostChampion < 0 ? TownGarrison.championFig(host.id) : -1;
        if (cap >= 0) for (TownSim.Fig f : adults) if ((f.id & 0xFF) == cap) { r.hostChampion = cap; break; }
        if (r.hostChampion < 0 && !adults.isEmpty()) r.hostChampion = adults.get(0).id & 0xFF;
        if (r.hostChampion >= 0) r.hostIds.add(r.hostChampion);
        for (TownSim.Fig f : adults) {
            if (r.hostIds.size() >= want) break;
            if ((f.id & 0xFF) == r.hostChampion) continue;
            r.hostIds.add(f.id & 0xFF);
        }
        // With fewer than two fighters, the first guard joins them and gives up its guard slot.
        if (r.hostIds.size() < 2 && r.guards[0] >= 0) { r.hostIds.add(r.guards[0]); r.guards[0] = -1; }
        // Without a crier, the second guard takes that role.
        if (r.crier < 0 && r.guards[1] >= 0) { r.crier = r.guards[1]; r.guards[1] = -1; }
    }

    /** Combattants invites, le champion en tete. */
    private static List<TownSim.Fig> guestFighters(Run r) {
        List<TownSim.Fig> out = new ArrayList<>(8);
        TownSim.Fig champ = null;
        for (TownGuests.Guest g : TownGuests.members(r.team)) {
            TownSim.Fig f = figOf(r, g); if (f == null) continue;
            // The role 5 member goes first; role 6 members follow in team order, and other roles
            // are left out.
            if (g.m.role == 5) champ = f;
            else if (g.m.role == 6) out.add(f);
        }
        if (champ != null) out.add(0, champ);
        return out;
    }

    private static TownSim.Fig guestRole(Run r, byte role) {
        // First member with the role; null if none is found or its figure is detached.
        for (TownGuests.Guest g : TownGuests.members(r.team))
            if (g.m.role == role) return figOf(r, g);
        return null;
    }

    private static TownSim.Fig figOf(Run r, TownGuests.Guest g) {
        // Uses the server figure unless it is detached; otherwise the client village's scene
        // figure at the low 8 bits of gid, or null if out of range.
        if (g.fig != null) return g.fig.detached ? null : g.fig;
        SimBourg c = TownGuests.clientHostOf(r.host);
        int id = g.gid & 0xFF;
        return c != null && id < c.sceneFigs.length ? c.sceneFigs[id] : null;
    }

    private static TownSim.Fig hostFig(Run r, TownState st, int id) {
        // Linear search by the low 8 bits of the id, skipping detached figures.
        if (id < 0) return null;
        for (TownSim.Fig f : st.figs) if ((f.id & 0xFF) == id && !f.detached) return f;
        return null;
    }

    private static List<TownSim.Fig> hostFighters(Run r, TownState st) {
        // Ids whose figures are missing or detached are skipped, so the list can be shorter than
        // hostIds.
        List<TownSim.Fig> out = new ArrayList<>(r.hostIds.size());
        for (int id : r.hostIds) {
            TownSim.Fig f = hostFig(r, st, id);
            if (f != null) out.add(f);
        }
        return out;
    }

    /** Retient les figures de l'hote sur place pendant quelques ticks. */
    private static void holdTeam(Run r, long now, int ticks) {
        TownState s = TownGuests.serverHostOf(r.host);
        SimBourg c = s == null ? TownGuests.clientHostOf(r.host) : null;
        List<Integer> ids = new ArrayList<>(r.hostIds);
        // Host fighters plus every assigned role, kids included.
        for (int id : new int[] {r.crier, r.judge, r.monk, r.tavern, r.guards[0], r.guards[1], r.kids[0], r.kids[1]})
            if (id >= 0) ids.add(id);
        for (int id : ids) {
            if (s != null) {
                TownSim.Fig f = TownSim.byId(s, id);
                // Server figures held by holder 1, or not outside, are left alone; the others are
                // held with code 2, which release looks for.
                if (f != null && f.holder != 1 && f.outside())
                    TownSim.hold(f, (byte) 2, now + ticks);
            } else if (c != null && id < c.figs.length && c.figs[id] != null) {
                SimBourg.SimFig f = c.figs[id];
                // Client figures held by a scene are left alone; the hold only extends, never
                // shortens.
                if (!f.sceneHeld) { f.heldUntil = Math.max(f.heldUntil, now + ticks); f.nextAt = Math.max(f.nextAt, f.heldUntil); }
            }
        }
        // recomputeMin runs after the nextAt values change.
        if (c != null) TownIntents.recomputeMin(c);
    }

    /** Rend leur liberte aux figures de l'hote. */
    private static void release(Run r, long now) {
        TownState s = TownGuests.serverHostOf(r.host);
        SimBourg c = s == null ? TownGuests.clientHostOf(r.host) : null;
        List<Integer> ids = new ArrayList<>(r.hostIds);
        for (int id : new int[] {r.crier, r.judge, r.monk, r.tavern, r.guards[0], r.guards[1], r.kids[0], r.kids[1]})
            if (id >= 0) ids.add(id);
        for (int id : ids) {
            if (s != null) {
                TownSim.Fig f = TownSim.byId(s, id);
                // Only figures held with code 2 are freed, so holds from other sources stay.
                if (f != null && f.holder == 2) {
                    f.holder = 0; f.heldUntil = 0; f.nextDecision = now + 20;
                }
            } else if (c != null && id < c.figs.length && c.figs[id] != null && !c.figs[id].sceneHeld) {
                // Client figures end their hold now and decide again within 20 ticks.
                c.figs[id].heldUntil = now;
                c.figs[id].nextAt = Math.min(c.figs[id].nextAt, now + 20);
            }
        }
        if (c != null) TownIntents.recomputeMin(c);
    }

    // ==================== Recette de la scene ====================

    private static TownScenes.Place place(TownSim.Fig f, Run r, double lat, double fwd,
                                          float faceDeg, boolean mandatory, String role) {
        // A null figure gives no place, and add drops nulls.
        if (f == null) return null;
        // Converts arena-local (lat, fwd) into world coordinates.
        return new TownScenes.Place(f, rx(r.ax, r.th, lat, fwd), rz(r.az, r.th, lat, fwd),
            TownGrid.yawByte(faceDeg), mandatory, false, role, 0, 0, (byte) 0);
    }

    /** Yaw qui fait regarder le centre de la lice depuis (lat, fwd). */
    private static float faceCentre(Run r, double lat, double fwd) {
        double x = rx(r.ax, r.th, lat, fwd), z = rz(r.az, r.th, lat, fwd);
        return TownGrid.yawTowards(x, z, r.ax, r.az);
    }

    /** Decalage lateral du k-ieme de n, centre. */
    private static double lat(int k, int n, double step) { return (k - (n - 1) / 2.0) * step; }

    /** Place les acteurs de l'etape et demande la scene scriptee. Id de scene ou -1. */
    private static int request(Run r, TownState st, Bourg host, Bourg guest, int step, long now) {
        // Host fighters are rebuilt from hostIds on each request, so figures that left are
        // dropped.
        List<TownSim.Fig> H = hostFighters(r, st), G = guestFighters(r);
        TownSim.Fig crier = hostFig(r, st, r.crier), judge = hostFig(r, st, r.judge), monk = hostFig(r, st, r.monk), tav = hostFig(r, st, r.tavern);
        TownSim.Fig g0 = hostFig(r, st, r.guards[0]), g1 = hostFig(r, st, r.guards[1]);
        TownSim.Fig k0 = hostFig(r, st, r.kids[0]), k1 = hostFig(r, st, r.kids[1]);
        TownSim.Fig drum = guestRole(r, (byte) 7);
        TownSim.Fig stand = guestRole(r, (byte) 2);
        // Every step needs at least one fighter per side.
        if (H.isEmpty() || G.isEmpty()) return -1;

        // The host side stands at negative forward, facing th; guests stand at positive forward,
        // facing back.
        float hostFace = r.th, guestFace = r.th + 180;
        List<TownScenes.Place> pl = new ArrayList<>(20);
        byte yaw = TownGrid.yawByte(r.th);
        int kind; TownScenes.Scripter scr;

        switch (step) {
            case 0 -> { // defi
                kind = 32;
                // Up to 6 per side, 2 blocks from the centre.
                rows(r, pl, H, G, 2.0, 1.1, 6);
                add(pl, place(drum, r, lat(0, 2, 2.6), 3.3, guestFace, false, null));
                add(pl, place(stand, r, lat(1, 2, 2.6), 3.3, guestFace, false, null));
                add(pl, place(crier, r, 3.2, 0, faceCentre(r, 3.2, 0), false, null));
                add(pl, place(judge, r, -3.2, 0, faceCentre(r, -3.2, 0), false, null));
                add(pl, place(g0, r, 3.2, -3.4, faceCentre(r, 3.2, -3.4), false, null));
                add(pl, place(g1, r, -3.2, -3.4, faceCentre(r, -3.2, -3.4), false, null));
                // The scripter lambda captures these figures for the scene to call.
                scr = s -> sDefi(s, H, G, drum, stand, crier, g0, g1);
            }
            case 1 -> { // epreuve du tour
                byte k = r.kinds[Math.min(r.round, r.kinds.length - 1)];
                kind = k;
                switch (k) {
                    case 33 -> { // tir a la corde
                        // Two or three pullers per side. When a side has only one figure, the loop
                        // stops at its size.
                        int n = Math.max(2, Math.min(3, Math.min(H.size(), G.size())));
                        // Pullers alternate 0.35 blocks to either side of the rope, 1.4 blocks
                        // apart in file, and the first two are mandatory.
                        for (int i = 0; i < n && i < H.size(); i++)
                            add(pl, place(H.get(i), r, i % 2 == 0 ? 0.35 : -0.35, -(1.0 + 1.4 * i), hostFace, i < 2, null));
                        for (int i = 0; i < n && i < G.size(); i++)
                            add(pl, place(G.get(i), r, i % 2 == 0 ? -0.35 : 0.35, 1.0 + 1.4 * i, guestFace, i < 2, null));
                        add(pl, place(crier, r, 2.6, 0, faceCentre(r, 2.6, 0), false, null));
                        add(pl, place(judge, r, -2.6, 0, faceCentre(r, -2.6, 0), false, null));
                        boolean hw = r.pendingHostWins;
                        // The rope seed mixes the run seed with the round, so the pull sequence
                        // repeats for the same round.
                        long sd = r.seed ^ r.round;
                        scr = s -> sTirCorde(s, H, G, n, crier, judge, hw, sd);
                    }
                    case 35 -> { // tomates
                        // Up to three throwers per side, 3.2 blocks out, with a kid placed behind
                        // the host line.
                        int n = Math.min(3, Math.min(H.size(), G.size()));
                        for (int i = 0; i < n; i++) add(pl, place(H.get(i), r, lat(i, n, 1.4), -3.2, hostFace, i == 0, null));
                        for (int i = 0; i < n; i++) add(pl, place(G.get(i), r, lat(i, n, 1.4), 3.2, guestFace, i == 0, null));
                        add(pl, place(k0, r, 2.4, -4.2, hostFace, false, null));
                        add(pl, place(crier, r, 3.3, 0, faceCentre(r, 3.3, 0), false, null));
                        boolean hw = r.pendingHostWins;
                        // subList views limit both sides to n, so thrower i is paired with thrower
                        // i.
                        scr = s -> sTomates(s, H.subList(0, n), G.subList(0, n), k0, crier, hw);
                    }
                    default -> { // melee du nuage
                        // Up to five per side, close together at 1.4 blocks from the centre.
                        int n = Math.min(5, Math.min(H.size(), G.size()));
                        for (int i = 0; i < n; i++) add(pl, place(H.get(i), r, lat(i, n, 0.9), -1.4, hostFace, i == 0, null));
                        for (int i = 0; i < n; i++) add(pl, place(G.get(i), r, lat(i, n, 0.9), 1.4, guestFace, i == 0, null));
                        add(pl, place(g0, r, 3.3, 0, faceCentre(r, 3.3, 0), false, null));
                        add(pl, place(crier, r, -3.3, 0, faceCentre(r, -3.3, 0), false, null));
                        boolean hw = r.pendingHostWins;
                        scr = s -> sNuage(s, H.subList(0, n), G.subList(0, n), g0, crier, hw);
                    }
                }
            }
            case 2 -> { // entracte
                kind = 39;
                rows(r, pl, H, G, 2.6, 1.1, 6);
                add(pl, place(crier, r, 3.3, 0, faceCentre(r, 3.3, 0), false, null));
                add(pl, place(judge, r, -3.3, 0, faceCentre(r, -3.3, 0), false, null));
                add(pl, place(tav, r, 3.0, -3.8, faceCentre(r, 3.0, -3.8), false, null));
                add(pl, place(monk, r, -3.0, -3.8, faceCentre(r, -3.0, -3.8), false, null));
                add(pl, place(k0, r, 1.0, -3.9, hostFace, false, null));
                add(pl, place(k1, r, -1.0, -3.9, hostFace, false, null));
                // Values are copied before the lambda so the script sees them as they are now.
                int sh = r.sh, sg = r.sg, next = r.round; byte last = r.lastWinner;
                // Compares the current cheer sets: 1 for more host cheers, 2 for more guest
                // cheers, 0 for a tie.
                int pubSide = r.activeH.size() > r.activeG.size() ? 1 : (r.activeG.size() > r.activeH.size() ? 2 : 0);
                scr = s -> sEntracte(s, H, G, crier, judge, tav, monk, k0, k1, last, next, sh, sg, pubSide);
            }
            case 3 -> { // duel des champions
                kind = 38;
                // Index 0 of each list is the champion when casting found one, since castHost and
                // guestFighters put it first.
                TownSim.Fig ch = H.get(0), cg = G.get(0);
                // Champions face each other 0.97 blocks from the centre, about 1.94 blocks apart.
                add(pl, place(ch, r, 0, -0.97, hostFace, true, "initiator"));
                add(pl, place(cg, r, 0, 0.97, guestFace, true, "partner"));
                add(pl, place(crier, r, 2.4, 0, faceCentre(r, 2.4, 0), false, null));
                add(pl, place(judge, r, -2.4, 0, faceCentre(r, -2.4, 0), false, null));
                List<TownSim.Fig> fans = new ArrayList<>();
                // Up to three fans per side.
                for (int i = 1; i < Math.min(4, H.size()); i++) {
                    add(pl, place(H.get(i), r, lat(i - 1, 3, 1.1), -2.6, hostFace, false, null));
                    fans.add(H.get(i));
                }
                for (int i = 1; i < Math.min(4, G.size()); i++) {
                    add(pl, place(G.get(i), r, lat(i - 1, 3, 1.1), 2.6, guestFace, false, null));
                    fans.add(G.get(i));
                }
                boolean hw = r.pendingHostWins;
                scr = s -> sDuel(s, ch, cg, crier, judge, fans, hw);
            }
            case 4 -> { // triomphe
                kind = 40;
                // The winner comes from the score, not from a draw.
                boolean hw = r.sh > r.sg;
                List<TownSim.Fig> win = hw ? H : G, lose = hw ? G : H;
                // sw is -1 when the host wins, putting the captain on the host half.
                double sw = hw ? -1 : 1;
                float wf = hw ? hostFace : guestFace, lf = hw ? guestFace : hostFace;
                TownSim.Fig capt = win.get(0);
                add(pl, place(capt, r, 0, sw * 1.0, wf, true, "porte"));
                String[] roles = {"porteur_avant_g", "porteur_avant_d", "porteur_arriere_g", "porteur_arriere_d"};
                double[][] off = {{0.55, 0.55}, {-0.55, 0.55}, {0.55, -0.55}, {-0.55, -0.55}};
                List<TownSim.Fig> carriers = new ArrayList<>();
                for (int i = 1; i < win.size() && carriers.size() < 4; i++) {
                    int k = carriers.size();
                    // Carriers form a 1.1-block square around the captain, with forward offsets
                    // mirrored for the guest side.
                    add(pl, place(win.get(i), r, off[k][0], sw * 1.0 + off[k][1] * (hw ? -1 : 1), wf, false, roles[k]));
                    carriers.add(win.get(i));
                }
                // When the host wins, the first host guard bears the banner; otherwise the guest
                // role 2 member does.
                TownSim.Fig bearer = hw ? g0 : stand;
                add(pl, place(bearer, r, 1.8, sw * 2.2, wf, false, null));
                for (int i = 0; i < lose.size() && i < 6; i++)
                    add(pl, place(lose.get(i), r, lat(i, Math.min(6, lose.size()), 1.1), -sw * 2.6, lf, false, null));
                add(pl, place(crier, r, 3.3, 0, faceCentre(r, 3.3, 0), false, null));
                // The paired carry animation is used only with exactly four carriers.
                boolean pairs = carriers.size() == 4;
                scr = s -> sTriomphe(s, capt, carriers, pairs, bearer, lose, crier, hw);
            }
            case 5 -> { // reconciliation
                kind = 41;
                // Up to six pairs facing each other 0.94 blocks apart.
                int n = Math.min(6, Math.min(H.size(), G.size()));
                for (int i = 0; i < n; i++) {
                    add(pl, place(H.get(i), r, lat(i, n, 1.4), -0.47, hostFace, i == 0, "initiator"));
                    add(pl, place(G.get(i), r, lat(i, n, 1.4), 0.47, guestFace, i == 0, "partner"));
                }
                add(pl, place(crier, r, 3.3, 0, faceCentre(r, 3.3, 0), false, null));
                scr = s -> sReconcile(s, H.subList(0, n), G.subList(0, n), crier);
            }
            default -> { // escarmouche
                kind = 42;
                List<TownSim.Fig> hs = new ArrayList<>();
                // Skirmish defenders: host guards first, then fighters, up to 4 in all.
                for (TownSim.Fig f : new TownSim.Fig[] {g0, g1})
                    if (f != null) hs.add(f);
                for (TownSim.Fig f : H)
                    if (hs.size() < 4 && !hs.contains(f)) hs.add(f);
                int n = Math.min(hs.size(), G.size());
                // No pair is possible, so there is no scene.
                if (n < 1) return -1;
                List<TownSim.Fig> HS = hs.subList(0, n), GS = G.subList(0, n);
                for (int i = 0; i < n; i++) {
                    add(pl, place(HS.get(i), r, lat(i, n, 1.2), -2.0, hostFace, i == 0, null));
                    add(pl, place(GS.get(i), r, lat(i, n, 1.2), 2.0, guestFace, i == 0, null));
                }
                add(pl, place(stand, r, 2.6, 3.0, guestFace, false, null));
                boolean hw = r.pendingHostWins;
                scr = s -> sSkirmish(s, HS, GS, stand, hw);
            }
        }
        // No places at all means no scene.
        if (pl.isEmpty()) return -1;
        // The scene is requested to start 20 ticks from now at the arena centre with the arena
        // yaw.
        return TownScenes.requestScripted(st, kind, pl, r.ax, r.az, yaw, now + 20L,
            1200, scr, id -> {}, now);
    }

    private static void add(List<TownScenes.Place> pl, TownScenes.Place p) {
        // At most 20 places per scene; extras and nulls are dropped silently.
        if (p != null && pl.size() < 20) pl.add(p);
    }

    /** Deux files face a face de part et d'autre du centre. */
    private static void rows(Run r, List<TownScenes.Place> pl,
                             List<TownSim.Fig> H, List<TownSim.Fig> G, double fwd, double step, int max) {
        // Each row is centred, and the first figure of each row is mandatory.
        int nh = Math.min(max, H.size());
        int ng = Math.min(max, G.size());
        for (int i = 0; i < nh; i++) add(pl, place(H.get(i), r, lat(i, nh, step), -fwd, r.th, i == 0, null));
        for (int i = 0; i < ng; i++) add(pl, place(G.get(i), r, lat(i, ng, step), fwd, r.th + 180, i == 0, null));
    }

    // ==================== Les scripts ====================

    private static TownScenes.Cast c(TownScenes.Script sc, TownSim.Fig f) { return sc.of(f); }

    private static void idle(TownScenes.Script sc, List<TownSim.Fig> l, byte act) {
        // Plays the act with zero timing for every figure in the list.
        for (TownSim.Fig f : l) sc.act(c(sc, f), 0, act, 0, 0, 0);
    }

    private static int sDefi(TownScenes.Script sc, List<TownSim.Fig> H, List<TownSim.Fig> G,
                             TownSim.Fig drum, TownSim.Fig stand,
                             TownSim.Fig crier, TownSim.Fig g0, TownSim.Fig g1) {
        // Guest captain and host champion are index 0 of their lists. All times are ticks from the
        // start of the scene.
        TownScenes.Cast capt = c(sc, G.get(0)), champ = c(sc, H.get(0));
        idle(sc, H, (byte) 14); idle(sc, G, (byte) 14);
        sc.act(c(sc, drum), 0, (byte) 87, 200, 0, 0);
        sc.cue(0, c(sc, drum), (byte) 1, 64, 0);
        sc.act(c(sc, stand), 0, (byte) 88, 200, 0, 0);
        // The captain gestures at 30, then at 40 a type 5 cue takes the champion's id.
        sc.act(capt, 30, (byte) 90, 20, 0, 0);
        sc.bubble(capt, 30, 0, 50);
        if (capt != null && champ != null) sc.cue(40, capt, (byte) 5, champ.f.id, 2);
        sc.cue(54, champ, (byte) 2, 74, 0);
        sc.cue(54, champ, (byte) 1, 67, 0);
        sc.clip(champ, 60, "montrer", "initiator", 20, (byte) 1, 0, 0);
        sc.bubble(champ, 60, 1, 40);
        // The other host fighters applaud from tick 64.
        for (int i = 1; i < H.size(); i++) sc.clip(c(sc, H.get(i)), 64, "applaudir", "initiator", 42, (byte) 80, 0, 0);
        int k = 0;
        // Flexing is staggered 4 ticks per figure: hosts from 110, guests from 112.
        for (TownSim.Fig f : H) sc.clip(c(sc, f), 110 + 4 * k++, "muscles", "initiator", 36, (byte) 1, 0, 0);
        k = 0;
        for (TownSim.Fig f : G) sc.clip(c(sc, f), 112 + 4 * k++, "muscles", "initiator", 36, (byte) 1, 0, 0);
        TownScenes.Cast cr = c(sc, crier);
        sc.act(cr, 140, (byte) 7, 30, 0, 0);
        sc.bubble(cr, 140, 2, 60);
        sc.clip(c(sc, g0), 170, "garde_a_vous", "initiator", 30, (byte) 84, 0, 0);
        sc.clip(c(sc, g1), 170, "garde_a_vous", "initiator", 30, (byte) 84, 0, 0);
        // Scene length in ticks.
        return 200;
    }

    /** Tir a la corde : une suite de tractions melangees dont le vainqueur tire la majorite. */
    private static int sTirCorde(TownScenes.Script sc, List<TownSim.Fig> H, List<TownSim.Fig> G, int n,
                                 TownSim.Fig crier, TownSim.Fig judge,
                                 boolean hostWins, long seed) {
        // 6 or 8 pulls, and the winner takes (pulls+4)/2 of them: 5 of 6 or 6 of 8.
        int pulls = new Random(seed).nextBoolean() ? 6 : 8;
        int wins = (pulls + 4) / 2;
        boolean[] order = new boolean[pulls];
        for (int i = 0; i < wins; i++) order[i] = true;
        Random rr = new Random(seed * 31 + 7);
        // Fisher-Yates shuffle with a second seeded generator, so the order can be reproduced from
        // the seed.
        for (int i = pulls - 1; i > 0; i--) { int j = rr.nextInt(i + 1); boolean t = order[i]; order[i] = order[j]; order[j] = t; }

        List<TownScenes.Cast> hs = new ArrayList<>(), gs = new ArrayList<>();
        for (int i = 0; i < n && i < H.size(); i++) if (c(sc, H.get(i)) != null) hs.add(c(sc, H.get(i)));
        for (int i = 0; i < n && i < G.size(); i++) if (c(sc, G.get(i)) != null) gs.add(c(sc, G.get(i)));

        for (TownScenes.Cast m : hs) sc.clip(m, 0, "tir_corde", "initiator", 16, (byte) 1, 0, 0);
        for (TownScenes.Cast m : gs) sc.clip(m, 0, "tir_corde", "partner", 16, (byte) 1, 0, 0);
        TownScenes.Cast cr = c(sc, crier);
        sc.bubble(cr, 0, 0, 30);

        int rope = 0;
        for (int i = 0; i < pulls; i++) {
            // Each pull lasts 56 ticks: a 16-tick heave, then a 40-tick hold.
            int at = 16 + 56 * i;
            boolean hostPull = order[i] == hostWins;
            rope += hostPull ? 4 : -4; // positif : cote hote
            for (TownScenes.Cast m : hs) {
                // The running rope value goes with each clip; 5 wins in 6 pulls end at +16 for a
                // host win.
                sc.clip(m, at, hostPull ? "traction_gagne" : "traction_recule", "initiator", 16, (byte) 1, 2, rope);
                sc.clip(m, at + 16, "tir_corde_tenir", "initiator", 40, (byte) 1, 2, rope);
            }
            for (TownScenes.Cast m : gs) {
                sc.clip(m, at, hostPull ? "traction_recule" : "traction_gagne", "partner", 16, (byte) 1, 2, rope);
                sc.clip(m, at + 16, "tir_corde_tenir", "partner", 40, (byte) 1, 2, rope);
            }
            // A bubble on every second pull: the host's first caster on pulls 1 and 5, the guest's
            // on 3 and 7 when present.
            if (i % 2 == 1 && !hs.isEmpty())
                sc.bubble(i % 4 == 1 ? hs.get(0) : (gs.isEmpty() ? hs.get(0) : gs.get(0)), at + 4, 1, 25);
        }

        // T is the end of the pulls: 352 for 6 pulls, 464 for 8.
        int T = 16 + 56 * pulls;
        List<TownScenes.Cast> win = hostWins ? hs : gs, lose = hostWins ? gs : hs;
        for (TownScenes.Cast m : win) {
            sc.clip(m, T, "tir_corde_victoire", null, 40, (byte) 80, 0, 0);
            sc.clip(m, T + 40, "assis_sol_releve", "initiator", 12, (byte) 83, 0, 0);
            sc.clip(m, T + 52, "muscles", "initiator", 36, (byte) 1, 0, 0);
        }
        for (TownScenes.Cast m : lose) {
            sc.clip(m, T, "tir_corde_defaite", null, 40, (byte) 91, 0, 0);
            sc.cue(T + 10, m, (byte) 4, 39, 0);
            sc.clip(m, T + 44, sc.rnd().nextBoolean() ? "facepalm" : "pleurer", "initiator", 36, (byte) 91, 0, 0);
        }
        if (!lose.isEmpty()) sc.cue(T + 8, lose.get(0), (byte) 2, 73, 0);
        if (!win.isEmpty()) sc.bubble(win.get(0), T + 54, 3, 40);
        // The judge's verdict act carries 1 or 2 for the winning side.
        sc.act(c(sc, judge), T + 40, (byte) 89, 60, 0, hostWins ? 1 : 2);
        sc.variant(hostWins ? 1 : 2);
        // Total length is T + 120 ticks.
        return T + 120;
    }

    /** Tomates : trois volees de lancers croises, le vainqueur touche plus souvent. */
    private static int sTomates(TownScenes.Script sc, List<TownSim.Fig> H, List<TownSim.Fig> G, TownSim.Fig kid,
                                TownSim.Fig crier, boolean hostWins) {
        int n = Math.min(H.size(), G.size());
        Random rr = sc.rnd();
        // The winner lands 4 to 7 hits, and the loser 1 to 3 fewer, floored at 0; for example 5
        // and 3.
        int winHits = 4 + rr.nextInt(4);
        int loseHits = Math.max(0, winHits - 1 - rr.nextInt(3));
        int hHits = hostWins ? winHits : loseHits, gHits = hostWins ? loseHits : winHits;
        // Each thrower throws three times, once per volley.
        int throwsPerSide = 3 * n;
        // Hits are capped at the number of throws and scattered over them.
        boolean[] hHit = spread(throwsPerSide, Math.min(throwsPerSide, hHits), rr);
        boolean[] gHit = spread(throwsPerSide, Math.min(throwsPerSide, gHits), rr);

        TownScenes.Cast cr = c(sc, crier);
        sc.bubble(cr, 0, 0, 30);
        for (TownSim.Fig f : H) sc.act(c(sc, f), 0, (byte) 86, 0, 0, 0);
        for (TownSim.Fig f : G) sc.act(c(sc, f), 0, (byte) 86, 0, 0, 0);
        int ti = 0;
        for (int v = 0; v < 3; v++) {
            for (int i = 0; i < n; i++) {
                // A volley starts every 130 ticks, and pairs within a volley are 8 ticks apart.
                int at = 20 + 130 * v + 8 * i;
                TownScenes.Cast a = c(sc, H.get(i)), b = c(sc, G.get(i));
                if (a == null || b == null) continue;
                // ti advances only for pairs where both casts exist.
                boolean ha = hHit[ti], gb = gHit[ti]; ti++;
                // The host throws first and the guest 4 ticks later; the last argument is 0 for a
                // hit and 3 for a miss.
                sc.cue(at, a, (byte) 5, b.f.id, ha ? 0 : 3);
                sc.cue(at + 4, b, (byte) 5, a.f.id, gb ? 0 : 3);
                react(sc, b, at + 16, ha, rr);
                react(sc, a, at + 20, gb, rr);
            }
            TownScenes.Cast k = c(sc, kid);
            sc.act(k, 80 + 130 * v, (byte) 92, 40, 0, 0);
            if (v == 0) sc.bubble(k, 82, 1, 30);
        }
        // On a coin flip, the first host thrower also hits the crier, who facepalms.
        if (cr != null && rr.nextBoolean() && !H.isEmpty() && c(sc, H.get(0)) != null) {
            sc.cue(410, c(sc, H.get(0)), (byte) 5, cr.f.id, 0);
            sc.clip(cr, 424, "facepalm", "initiator", 32, (byte) 91, 0, 0);
            sc.bubble(cr, 426, 2, 40);
        }
        sc.variant(hostWins ? 1 : 2);
        // Fixed length of 500 ticks.
        return 500;
    }

    /** Reaction d'une cible a un projectile, touchee ou manquee. */
    private static void react(TownScenes.Script sc, TownScenes.Cast target, int at, boolean hit, Random rr) {
        if (target == null) return;
        if (hit) {
            // Reactions to a hit: 60% facepalm, 20% cry, 20% laugh.
            int roll = rr.nextInt(100);
            sc.clip(target, at, roll < 60 ? "facepalm" : roll < 80 ? "pleurer" : "rire", "initiator", 32, (byte) 91, 0, 0);
            // The extra cue is added only while cuesLeft exceeds 6.
            if (sc.cuesLeft() > 6) sc.cue(at, target, (byte) 4, 32, 40);
        } else {
            // On a miss, the cue comes 2 ticks before the laugh.
            sc.cue(at - 2, target, (byte) 2, 73, 0);
            sc.clip(target, at, "rire", "initiator", 36, (byte) 1, 0, 0);
        }
    }

    /** n booleens dont exactement `hits` a true, melanges. */
    private static boolean[] spread(int n, int hits, Random rr) {
        // Sets the first hits entries and then shuffles, so exactly hits are true when hits is at
        // most n.
        boolean[] out = new boolean[n];
        for (int i = 0; i < hits; i++) out[i] = true;
        for (int i = n - 1; i > 0; i--) { int j = rr.nextInt(i + 1); boolean t = out[i]; out[i] = out[j]; out[j] = t; }
        return out;
    }

    /** Melee du nuage : bagarre generale, le garde s'en mele, puis le camp vainqueur se releve en premier. */
    private static int sNuage(TownScenes.Script sc, List<TownSim.Fig> H, List<TownSim.Fig> G, TownSim.Fig guard,
                              TownSim.Fig crier, boolean hostWins) {
        Random rr = sc.rnd();
        TownScenes.Cast ch = c(sc, H.get(0)), cg = c(sc, G.get(0));
        sc.clip(ch, 0, "montrer", "initiator", 20, (byte) 1, 0, 0);
        sc.clip(cg, 0, "montrer", "initiator", 20, (byte) 1, 0, 0);
        sc.bubble(cg, 0, 0, 30); sc.bubble(ch, 10, 1, 30);
        List<TownScenes.Cast> all = new ArrayList<>();
        for (TownSim.Fig f : H) if (c(sc, f) != null) all.add(c(sc, f));
        for (TownSim.Fig f : G) if (c(sc, f) != null) all.add(c(sc, f));
        int k = 0;
        for (TownScenes.Cast m : all) {
            // Everyone but the two leaders flexes, staggered 4 ticks. All brawl from tick 60 for
            // 236 ticks, alternating roles.
            if (m != ch && m != cg) sc.clip(m, 4 * k, "muscles", "initiator", 36, (byte) 1, 0, 0);
            sc.clip(m, 60, "bataille_rire", k % 2 == 0 ? "initiator" : "partner", 236, (byte) 81, 0, 0);
            k++;
        }
        sc.cue(56, null, (byte) 2, 64, 1);
        sc.cue(56, null, (byte) 1, 65, 0);
        // Fixed ticks for the card cues; ids cycle through six values from 65, each with a random
        // offset argument.
        int[] cards = {70, 88, 104, 121, 140, 158, 177, 195, 230, 262};
        for (int i = 0; i < cards.length; i++) {
            sc.cue(cards[i], null, (byte) 2, 65 + i % 6, rr.nextInt(256) - 128);
            if (i % 2 == 0) sc.cue(cards[i], null, (byte) 1, 66, 0);
        }
        TownScenes.Cast cr = c(sc, crier);
        TownScenes.Cast gd = c(sc, guard);
        if (!all.isEmpty() && cr != null) {
            // Two random brawlers aim at the crier, at ticks 110 and 170.
            sc.cue(110, all.get(rr.nextInt(all.size())), (byte) 5, cr.f.id, 5);
            sc.cue(170, all.get(rr.nextInt(all.size())), (byte) 5, cr.f.id, 6);
        }
        sc.clip(gd, 150, "montrer", "initiator", 20, (byte) 84, 0, 0);
        sc.bubble(gd, 150, 2, 40);
        sc.cue(170, gd, (byte) 2, 76, 0);
        sc.act(gd, 172, (byte) 81, 124, 0, 0);
        sc.bubble(gd, 200, 3, 30);
        sc.cue(214, null, (byte) 2, 77, 0);
        sc.cue(214, null, (byte) 1, 69, 0);
        // All brawlers fall at 296, the guard for longer.
        for (TownScenes.Cast m : all) sc.act(m, 296, (byte) 82, 34, 0, 0);
        sc.act(gd, 296, (byte) 82, 114, 0, 0);
        sc.cue(296, gd, (byte) 4, 34, 0);
        sc.cue(300, null, (byte) 2, 64, 0);
        // The winning captain rises first at 330. Winners follow every 6 ticks from 350, then
        // losers, who also facepalm.
        TownScenes.Cast capt = hostWins ? ch : cg;
        sc.clip(capt, 330, "assis_sol_releve", "initiator", 12, (byte) 83, 0, 0);
        sc.clip(capt, 342, "muscles", "initiator", 36, (byte) 1, 0, 0);
        sc.bubble(capt, 342, 4, 40);
        int t = 350;
        List<TownSim.Fig> first = hostWins ? H : G, second = hostWins ? G : H;
        for (TownSim.Fig f : first) {
            TownScenes.Cast m = c(sc, f); if (m == null || m == capt) continue;
            sc.clip(m, t, "assis_sol_releve", "initiator", 12, (byte) 83, 0, 0); t += 6;
        }
        for (TownSim.Fig f : second) {
            TownScenes.Cast m = c(sc, f); if (m == null) continue;
            sc.clip(m, t, "assis_sol_releve", "initiator", 12, (byte) 83, 0, 0);
            sc.clip(m, t + 14, "facepalm", "initiator", 32, (byte) 91, 0, 0); t += 6;
        }
        sc.clip(gd, 410, "assis_sol_releve", "initiator", 12, (byte) 83, 0, 0);
        sc.bubble(gd, 412, 5, 40);
        sc.variant(hostWins ? 1 : 2);
        return 460;
    }

    /** Duel des champions : bras de fer, le vaincu s'evanouit puis les deux se serrent la main. */
    private static int sDuel(TownScenes.Script sc, TownSim.Fig ch, TownSim.Fig cg,
                             TownSim.Fig crier, TownSim.Fig judge, List<TownSim.Fig> fans, boolean hostWins) {
        TownScenes.Cast h = c(sc, ch), g = c(sc, cg), cr = c(sc, crier);
        // A missing champion cast gives a scene of zero length.
        if (h == null || g == null) return 0;
        sc.cue(0, null, (byte) 4, 37, 0);
        sc.bubble(cr, 0, 0, 40);
        sc.clip(h, 0, "muscles", "initiator", 36, (byte) 1, 0, 0);
        sc.bubble(cr, 40, 1, 40);
        sc.clip(g, 40, "muscles", "initiator", 36, (byte) 1, 0, 0);
        // Force from 1 to 3, signed toward the winner and passed to both arm-wrestling clips.
        int force = 1 + sc.rnd().nextInt(3);
        int sign = hostWins ? force : -force;
        sc.clip(h, 80, "bras_de_fer", "initiator", 220, (byte) 1, 4, sign);
        sc.clip(g, 80, "bras_de_fer", "partner", 220, (byte) 1, 4, sign);
        TownScenes.Cast win = hostWins ? h : g, lose = hostWins ? g : h;
        sc.clip(win, 300, "bras_de_fer_fin", "initiator", 34, (byte) 1, 0, 0);
        sc.clip(lose, 300, "bras_de_fer_fin", "partner", 34, (byte) 1, 0, 0);
        // The loser faints after the finish, gets up at 440, and the handshake follows at 456.
        sc.clip(lose, 334, "s_evanouir", "initiator", 104, (byte) 82, 0, 0);
        sc.cue(340, lose, (byte) 2, 79, 0);
        sc.clip(win, 334, "muscles", "initiator", 36, (byte) 1, 0, 0);
        sc.bubble(win, 336, 3, 40);
        sc.clip(lose, 440, "faire_le_mort_sortie", "initiator", 14, (byte) 83, 0, 0);
        sc.clip(win, 456, "poignee_main", "initiator", 44, (byte) 1, 0, 0);
        sc.clip(lose, 456, "poignee_main", "partner", 44, (byte) 1, 0, 0);
        sc.bubble(win, 458, 4, 40);
        sc.act(c(sc, judge), 160, (byte) 89, 140, 0, 0);
        int k = 0;
        for (TownSim.Fig f : fans) {
            TownScenes.Cast m = c(sc, f);
            sc.act(m, 0, (byte) 80, 0, 0, 0);
            // Only the first three fans get bubbles, 40 ticks apart.
            if (k < 3) sc.bubble(m, 160 + 40 * k, 2, 30);
            sc.clip(m, 500, "applaudir", "initiator", 42, (byte) 80, 0, 0);
            k++;
        }
        sc.variant(hostWins ? 1 : 2);
        return 540;
    }

    private static int sEntracte(TownScenes.Script sc, List<TownSim.Fig> H, List<TownSim.Fig> G,
                                 TownSim.Fig crier, TownSim.Fig judge, TownSim.Fig tav, TownSim.Fig monk,
                                 TownSim.Fig k0, TownSim.Fig k1, byte lastWinner, int nextRound, int sh, int sg, int pubSide) {
        // The side that won the last round cheers, and the other idles.
        idle(sc, H, lastWinner == 1 ? (byte) 80 : (byte) 14);
        idle(sc, G, lastWinner == 2 ? (byte) 80 : (byte) 14);
        TownScenes.Cast cr = c(sc, crier);
        sc.act(cr, 0, (byte) 7, 30, 0, 0);
        sc.bubble(cr, 20, 0, 50);
        sc.act(c(sc, judge), 40, (byte) 89, 80, 0, lastWinner);
        sc.act(c(sc, tav), 60, (byte) 3, 60, 0, 0);
        sc.act(c(sc, monk), 60, (byte) 85, 80, 0, 0);
        sc.clip(c(sc, k0), 80, "ola", "initiator", 20, (byte) 80, 0, 0);
        sc.clip(c(sc, k1), 84, "ola", "initiator", 20, (byte) 80, 0, 0);
        // Replique du crieur : avant le duel selon l'ecart, sinon selon le camp le plus encourage.
        int line = nextRound >= 3 ? (Math.abs(sh - sg) >= 3 ? 5 : 4)
            : (pubSide == 1 ? 1 : (pubSide == 2 ? 2 : 3));
        sc.bubble(cr, 160, line, 60);
        return 300;
    }

    /** Triomphe : le capitaine vainqueur porte par quatre porteurs, les vaincus applaudissent. */
    private static int sTriomphe(TownScenes.Script sc, TownSim.Fig capt, List<TownSim.Fig> carriers,
                                 boolean pairs, TownSim.Fig bearer, List<TownSim.Fig> lose, TownSim.Fig crier, boolean hostWins) {
        TownScenes.Cast cr = c(sc, crier), cp = c(sc, capt), br = c(sc, bearer);
        sc.act(cr, 0, (byte) 7, 30, 0, 0);
        sc.bubble(cr, 0, hostWins ? 0 : 1, 60);
        sc.cue(10, null, (byte) 2, 72, hostWins ? 1 : 2);
        // With four carriers, the paired carry clips use the same role names as the places in
        // request; otherwise each carrier plays a plain act.
        if (pairs) {
            sc.clip(cp, 20, "porter_triomphe", "porte", 176, (byte) 94, 0, 0);
            String[] roles = {"porteur_avant_g", "porteur_avant_d", "porteur_arriere_g", "porteur_arriere_d"};
            for (int i = 0; i < carriers.size(); i++)
                sc.clip(c(sc, carriers.get(i)), 20, "porter_triomphe", roles[i], 176, (byte) 80, 0, 0);
        } else { sc.act(cp, 20, (byte) 94, 176, 0, 0); for (TownSim.Fig f : carriers) sc.act(c(sc, f), 20, (byte) 80, 176, 0, 0); }
        sc.act(br, 20, (byte) 94, 176, 0, 0);
        sc.cue(20, br, (byte) 4, 35, 0);
        sc.cue(24, br, (byte) 2, 78, 0);
        // Losers sulk at 60, then applaud at 130.
        for (TownSim.Fig f : lose) {
            TownScenes.Cast m = c(sc, f);
            sc.act(m, 60, (byte) 91, 70, 0, 0);
            sc.clip(m, 130, "applaudir", "initiator", 42, (byte) 1, 0, 0);
        }
        if (!lose.isEmpty()) sc.bubble(c(sc, lose.get(0)), 140, 2, 40);
        sc.variant(hostWins ? 1 : 2);
        return 200;
    }

    // ==================== Reconciliation ====================

    private static int sReconcile(TownScenes.Script sc, List<TownSim.Fig> H, List<TownSim.Fig> G, TownSim.Fig crier) {
        TownScenes.Cast cr = c(sc, crier);
        sc.bubble(cr, 0, 0, 40);
        Random rr = sc.rnd();
        for (int i = 0; i < Math.min(H.size(), G.size()); i++) {
            TownScenes.Cast a = c(sc, H.get(i)), b = c(sc, G.get(i));
            int roll = rr.nextInt(100);
            // 60% handshake, 25% high five, 15% hug.
            String clip = roll < 60 ? "poignee_main" : roll < 85 ? "highfive" : "calin";
            // Pairs start 6 ticks apart, from tick 28.
            int at = 28 + 6 * i;
            sc.clip(a, at, clip, "initiator", 60, (byte) 1, 0, 0);
            sc.clip(b, at, clip, "partner", 60, (byte) 1, 0, 0);
            if (i == 0) sc.bubble(a, at + 10, 1, 30);
            if (i == 1) sc.bubble(b, at + 14, 2, 30);
            // Both sides toast together at 120.
            sc.clip(a, 120, "toast_groupe", "initiator", 60, (byte) 72, 0, 0);
            sc.clip(b, 120, "toast_groupe", "initiator", 60, (byte) 72, 0, 0);
        }
        if (!H.isEmpty()) sc.bubble(c(sc, H.get(0)), 130, 3, 30);
        return 200;
    }

    // ==================== Escarmouche ====================

    private static int sSkirmish(TownScenes.Script sc, List<TownSim.Fig> H, List<TownSim.Fig> G,
                                 TownSim.Fig stand, boolean hostWins) {
        Random rr = sc.rnd();
        TownScenes.Cast g0 = c(sc, G.get(0)), h0 = c(sc, H.get(0));
        sc.act(c(sc, stand), 0, (byte) 88, 360, 0, 0);
        for (TownSim.Fig f : H) sc.clip(c(sc, f), 0, "montrer", "initiator", 20, (byte) 1, 0, 0);
        for (TownSim.Fig f : G) sc.clip(c(sc, f), 0, "montrer", "initiator", 20, (byte) 81, 0, 0);
        sc.bubble(g0, 0, 0, 50);
        sc.bubble(h0, 30, 1, 40);
        int n = Math.min(H.size(), G.size());
        // Opening exchange for up to two pairs, with the guest throwing first. Each throw hits on
        // its own coin flip, apart from the result.
        for (int i = 0; i < Math.min(2, n); i++) {
            TownScenes.Cast a = c(sc, G.get(i)), b = c(sc, H.get(i));
            if (a == null || b == null) continue;
            boolean hit = rr.nextBoolean();
            sc.cue(20 + 8 * i, a, (byte) 5, b.f.id, hit ? 0 : 3);
            react(sc, b, 36 + 8 * i, hit, rr);
            boolean hit2 = rr.nextBoolean();
            sc.cue(24 + 8 * i, b, (byte) 5, a.f.id, hit2 ? 0 : 3);
            react(sc, a, 40 + 8 * i, hit2, rr);
        }
        List<TownScenes.Cast> all = new ArrayList<>();
        for (TownSim.Fig f : H) if (c(sc, f) != null) all.add(c(sc, f));
        for (TownSim.Fig f : G) if (c(sc, f) != null) all.add(c(sc, f));
        int k = 0;
        // Brawl from tick 90 for 140 ticks.
        for (TownScenes.Cast m : all) { sc.clip(m, 90, "bataille_rire", k++ % 2 == 0 ? "initiator" : "partner", 140, (byte) 81, 0, 0); }
        sc.cue(90, null, (byte) 2, 64, 1);
        for (int i = 0; i < 4; i++) sc.cue(100 + 30 * i, null, (byte) 2, 65 + i, rr.nextInt(256) - 128);
        sc.cue(230, null, (byte) 2, 64, 0);
        for (TownScenes.Cast m : all) sc.act(m, 240, (byte) 82, 40, 0, 0);
        List<TownSim.Fig> first = hostWins ? H : G, second = hostWins ? G : H;
        int t = 280;
        // Winners rise first, 4 ticks apart from 280, then losers.
        for (TownSim.Fig f : first) { sc.clip(c(sc, f), t, "assis_sol_releve", "initiator", 12, (byte) 83, 0, 0); t += 4; }
        for (TownSim.Fig f : second) { sc.clip(c(sc, f), t, "assis_sol_releve", "initiator", 12, (byte) 83, 0, 0); t += 4; }
        sc.bubble(hostWins ? h0 : g0, 290, 2, 30);
        for (int i = 0; i < n; i++) {
            sc.clip(c(sc, H.get(i)), 310, "poignee_main", "initiator", 44, (byte) 1, 0, 0);
            sc.clip(c(sc, G.get(i)), 310, "poignee_main", "partner", 44, (byte) 1, 0, 0);
        }
        sc.bubble(g0, 330, 3, 30);
        for (TownSim.Fig f : G) sc.clip(c(sc, f), 360, "saluer", "initiator", 36, (byte) 76, 0, 0);
        sc.variant(hostWins ? 1 : 2);
        return 400;
    }

    /** Lance de temps en temps une escarmouche chez un village regarde, avec un rival de la meme dimension. */
    private static void skirmishes(long now) {
        RanksConfig cfg = Ranks.getConfig();
        if (cfg == null || !cfg.isTownRivalSkirmish()) return;
        long ms = System.currentTimeMillis();
        List<Bourg> hosts = new ArrayList<>();
        // Only ready, watched villages from either simulation are considered.
        for (TownState s : TownService.awake()) if (s.ready && !s.watchers.isEmpty()) hosts.add(s.b);
        for (SimBourg c : TownSimServer.all()) if (c.figsLive && !c.watchers.isEmpty()) hosts.add(c.b);
        for (Bourg b : hosts) {
            // Staff villages, busy or hidden ones, and those below the minimum population are
            // skipped.
            if (b.staff || RUNS.containsKey(b.id) || TownGuests.delegationAt(b.id) || hidden(b.id, now)
                || TownPool.effective(b) < cfg.getTownRivalMinHostPop()) continue;
            Long last = SKIRM_AT.get(b.id);
            // Six-hour cooldown (21,600,000 ms). After it, each eligible village has a 1 in 12
            // chance on each check.
            if (last != null && ms - last < 21600000L || RND.nextInt(12) != 0) continue;
            List<TownRivalries.Rivalry> rivals = TownRivalries.skirmishRivals(b);
            if (rivals.isEmpty()) continue;
            TownRivalries.Rivalry r = rivals.get(RND.nextInt(rivals.size()));
            // The rival owner's first village in the same dimension becomes the guest.
            UUID other = r.other(TownRivalries.owner(b));
            Bourg g = null;
            for (Bourg o : TownRivalries.bourgsOf(other)) if (o.dim.equals(b.dim)) { g = o; break; }
            // Any refusal reason from startSkirmish is ignored.
            if (g != null) startSkirmish(b, g, now, false);
        }
    }

    // ==================== Public : choix du camp et encouragements ====================

    /** Le joueur clique une figure pendant une joute : il soutient le camp de cette figure. */
    static void cheerSide(ServerPlayer p, Bourg b, int figId, long now) {
        Run r = b != null ? RUNS.get(b.id) : null;
        // Skirmishes have no sides to pick.
        if (r == null || r.skirmish || TownService.ignored(p)) return;
        if (!TownService.sameDim(p, b)
            || b.dist2(p.getX(), p.getZ()) > (b.radius + 4.0) * (b.radius + 4.0)) return;
        // The first choice is final.
        if (r.side.containsKey(p.getUUID())) return;
        byte side;
        // A guest figure must belong to this run's team; any other figure counts as the host.
        if (TownFigure.isGuest(figId)) {
            boolean ours = false;
            for (TownGuests.Guest g : TownGuests.members(r.team))
                if ((g.gid & 0xFF) == (figId & 0xFF)) { ours = true; break; }
            if (!ours) return;
            side = 2;
        } else side = 1;
        TownState s = TownGuests.serverHostOf(b.id);
        if (s != null) {
            TownSim.Fig f = TownSim.byId(s, figId);
            double[] pos = new double[3];
            if (f == null || !TownSim.worldPos(s, f, now, pos)) return;
            double dx = pos[0] - p.getX(), dz = pos[2] - p.getZ();
            // On server hosts, the figure must be within about 6.08 blocks (37 squared distance).
            if (dx * dx + dz * dz > 37.0) return;
        }
        // Founders always back their own village, whatever they clicked.
        if (p.getUUID().equals(b.founder)) side = 1;
        Bourg g = bourg(r.guest);
        if (g != null && p.getUUID().equals(g.founder)) side = 2;
        // At most 64 choices are recorded; the toast is still shown after that.
        if (r.side.size() < 64) r.side.put(p.getUUID(), side);
        Bourg sb = side == 1 ? b : g;
        TownRivalries.toast(p, "⚑", "Tu soutiens " + (sb != null ? sb.name : "?") + " !",
            "Applaudis, fais la ola ou le cri d'equipe pendant les epreuves");
    }

    /** Un geste d'encouragement pendant les epreuves compte pour le camp du joueur. */
    static void onPlayerGesture(ServerPlayer p, String gestureId) {
        if (p == null || gestureId == null || RUNS.isEmpty()) return;
        boolean cheer = false;
        for (String c : CHEERS) if (c.equals(gestureId)) { cheer = true; break; }
        if (!cheer || TownService.ignored(p) || p.isSpectator()) return;
        long now = TownService.now();
        for (Run r : RUNS.values()) {
            if (r.skirmish || r.phase != R_SCENES) continue;
            Bourg b = bourg(r.host); if (b == null || !TownService.sameDim(p, b)) continue;
            if (b.dist2(p.getX(), p.getZ()) > (b.radius + 4.0) * (b.radius + 4.0)) continue;
            Byte side = r.side.get(p.getUUID());
            Bourg g = bourg(r.guest);
            // Without a pick, founders take their own side and allies are asked for a side, which
            // may be null.
            if (side == null) {
                if (p.getUUID().equals(b.founder)) side = (byte) 1;
                else if (g != null && p.getUUID().equals(g.founder)) side = (byte) 2;
                else side = TownPacts.allySide(p.getUUID(), b.founder, g != null ? g.founder : null);
            }
            // This returns instead of continuing, so the first run in range decides. Players idle
            // for more than 1800 ticks do not count.
            if (side == null || !movedRecently(r, p.getUUID(), now, 1800)) return;
            // Les fondateurs ne comptent pas comme public.
            if (p.getUUID().equals(b.founder) || (g != null && p.getUUID().equals(g.founder))) return;
            Set<UUID> set = side.byteValue() == 1 ? r.activeH : r.activeG;
            // Un seul supporter par foyer.
            for (UUID o : set) if (TownLetters.household(o, p.getUUID())) return;
            // The set is capped at 32, but prepareDraw counts at most 8.
            if (set.size() < 32) set.add(p.getUUID());
            Long ack = r.ackAt.get(p.getUUID());
            // One reaction per 600 ticks per player, while the cheer itself still counts.
            if (ack != null && now - ack < 600L) return;
            r.ackAt.put(p.getUUID(), now);
            // The host side reacts through the last host fighter, the guest side through the first
            // role 6 member.
            int fig = side.byteValue() == 1 ? (r.hostIds.isEmpty() ? -1 : r.hostIds.get(r.hostIds.size() - 1)) : guestFigId(r);
            if (fig >= 0) reactFig(b, fig, (byte) 75, "", p.getGameProfile().getName(), p.getId());
            return;
        }
    }

    private static int guestFigId(Run r) {
        // Low 8 bits of the first role 6 member's gid, or -1 if there is none.
        for (TownGuests.Guest g : TownGuests.members(r.team))
            if (g.m.role == 6) return g.gid & 0xFF;
        return -1;
    }

    // ==================== Affichage ====================

    static String liveLine(TownRivalries.Joute j) {
        for (Run r : RUNS.values()) {
            if (r.jt != j) continue;
            // Round shown as 1 to 4; before scenes start, only arrival text is shown.
            int ep = Math.min(4, r.round + 1);
            return r.phase < R_SCENES ? "Les equipes arrivent"
                : "Epreuve " + ep + "/4 · " + r.sh + "-" + r.sg;
        }
        // Falls back to the stored line when no run plays this joute.
        return j.line;
    }

    private static void broadcast(Run r, long now, byte state, String line) {
        // Stamped first, so the keep-alive timer resets even when nothing could be sent.
        r.lastPacket = now;
        Bourg host = bourg(r.host), guest = bourg(r.guest); if (host == null || guest == null) return;
        MinecraftServer server = TownService.server(); if (server == null) return;
        for (UUID u : watchers(host)) {
            ServerPlayer p = server.getPlayerList().getPlayer(u); if (p == null) continue;
            // Each watcher gets the guest garrison view once, for up to 256 players.
            if (r.uniformTo.size() < 256 && r.uniformTo.add(u)) TownGarrison.sendView(guest, p);
            PacketDistributor.sendToPlayer(p, packet(r, host, guest, p, state, line, now));
        }
    }

    private static BourgJoutePacket packet(Run r, Bourg host, Bourg guest, ServerPlayer viewer,
                                           byte state, String line, long now) {
        int[] hc = TownBanner.colors(host), gc = TownBanner.colors(guest);
        Byte side = r.side.get(viewer.getUUID());
        // Viewer side: the chosen side, else the founder of either village, else 0.
        byte vs = side != null ? side.byteValue() : (viewer.getUUID().equals(host.founder) ? (byte) 1
            : viewer.getUUID().equals(guest.founder) ? (byte) 2 : (byte) 0);
        // Height offset clamped to a signed byte.
        int ay = Math.max(-128, Math.min(127, r.ay));
        String hch = championName(host, r.hostChampion);
        String gch = championName(guest, championHomeId(r));
        // The forecast is recomputed for every packet; skirmishes send 50.
        int pct = r.jt != null ? forecast(r.jt) : 50;
        // Positions are relative to the mast, in 1/32 of a block. The extra point is 4.6 left and
        // 3 back of the centre. The deadline is until during herald and nextTry otherwise.
        return new BourgJoutePacket(
            host.id, r.jt != null ? r.jt.id : -1, state,
            x32(r.ax - host.x), x32(r.az - host.z), (byte) ay, TownGrid.yawByte(r.th),
            (byte) (r.skirmish ? 5 : 7),
            (byte) (r.skirmish ? 7 : 9),
            x32(rx(r.ax, r.th, 4.6, -3.0) - host.x),
            x32(rz(r.az, r.th, 4.6, -3.0) - host.z),
            host.name, guest.name, (byte) hc[0], (byte) hc[1], (byte) gc[0], (byte) gc[1],
            hch, gch, (byte) r.sh, (byte) r.sg,
            (byte) Math.min(r.round, 3),
            (byte) 3, r.kinds, (byte) pct,
            (byte) Math.min(8, r.activeH.size()),
            (byte) Math.min(8, r.activeG.size()),
            vs, r.phase == R_HERALD ? r.until : r.nextTry, line == null ? "" : line);
    }

    /** Position relative en 1/32 de bloc, bornee a un short. */
    private static short x32(double rel) {
        // 2.5 blocks gives 80; values beyond about plus or minus 1024 blocks clamp to the short
        // range.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(rel * 32.0)));
    }

    private static Set<UUID> watchers(Bourg b) {
        // Server state first, then client simulation, else an empty set.
        TownState s = TownService.state(b.id);
        if (s != null) return s.watchers;
        SimBourg c = TownSimServer.get(b.id);
        return c != null ? c.watchers : Set.of();
    }

    /** Apres l'envoi de l'instantane d'un village : etat de la joute en cours et mur des trophees. */
    static void afterSnapshot(Bourg b, ServerPlayer p) {
        if (b == null || p == null || !TownRivalries.enabled()) return;
        Run r = RUNS.get(b.id);
        Bourg g = r != null ? bourg(r.guest) : null;
        long now = TownService.now();
        if (r != null && g != null) {
            // State byte 1 for herald, 4 for leaving, 3 for suspended and 2 otherwise, matching
            // the broadcasts.
            byte st = r.phase == R_HERALD ? (byte) 1
                : r.phase == R_LEAVE ? (byte) 4 : (r.suspendedAt >= 0 ? (byte) 3 : (byte) 2);
            PacketDistributor.sendToPlayer(p, packet(r, b, g, p, st,
                r.phase == R_LEAVE && r.doneLine != null ? r.doneLine : "", now));
        }
        List<BourgTrophiesPacket.TrophyView> t = TownRivalries.trophies(b);
        // Trophies are sent only when a wall fits.
        BourgTrophiesPacket pkt = t.isEmpty() ? null : trophiesPacket(b, t);
        if (pkt != null) PacketDistributor.sendToPlayer(p, pkt);
    }

    private static BourgTrophiesPacket trophiesPacket(Bourg b, List<BourgTrophiesPacket.TrophyView> t) {
        int[] w = wall(b);
        // A wall narrower than 3 shows nothing.
        if (w == null || w[4] < 3) return null;
        // Slots for a width: 3 gives 3, 5 gives 6, 7 gives 9.
        int slots = slotsFor(w[4]);
        List<BourgTrophiesPacket.TrophyView> shown =
            t.size() <= slots ? t : t.subList(0, slots);
        // The packet carries dx and dz as shorts, then dy and facing as bytes.
        return new BourgTrophiesPacket(b.id, (short) w[0], (short) w[2], (byte) w[1], (byte) w[3], List.copyOf(shown));
    }

    // ==================== Mur des trophees ====================

    private static int widthFor(int trophies) {
        // Width for a trophy count: 1 to 3 give 3, 4 or 5 give 4, 9 or more give 7.
        return Math.max(3, Math.min(7,
            (int) Math.ceil(trophies * 7 / 9.0)));
    }

    private static int slotsFor(int width) {
        // Capacity for a width, at most 9.
        return Math.max(0, Math.min(9, width * 9 / 7));
    }

    // Cache par village : [dx, dy, dz, facing 2D, largeur, seconde du calcul].
    private static final Map<Integer, int[]> WALLS = new HashMap<>();

    /**
     * Cache lifetime in seconds, since ticks are divided by 20.
     */
    private static final long WALL_TTL = 180;
    private static void refreshWalls(long now) {
        if (WALLS.isEmpty()) return;
        for (Integer id : new ArrayList<>(WALLS.keySet())) {
            Bourg b = bourg(id);
            if (b == null) { WALLS.remove(id); continue; }
            // Unwatched villages keep their cached entry.
            if (watchers(b).isEmpty()) continue;
            // Removing the entry forces wall to recompute. A changed position, facing or width
            // pushes trophies to the watchers.
            int[] before = WALLS.remove(id);
            int[] after = wall(b);
            // If wall returns null, the entry stays removed.
            if (after == null || before == null) continue;
            if (before[0] != after[0] || before[2] != after[2]
                    || before[3] != after[3] || before[4] != after[4]) sendTrophies(b);
        }
    }

    /**
     * The next call to wall recomputes this village's spot.
     */
    static void forgetWall(int bourgId) { WALLS.remove(bourgId); }

    /** Emplacement du mur : l'ancre posee par le joueur si elle tient, sinon la meilleure place autour du mat. */
    private static int[] wall(Bourg b) {
        int[] cached = WALLS.get(b.id);
        long tick = TownService.now();
        // The cache is valid for WALL_TTL seconds; a clock that went backward makes it stale.
        if (cached != null && tick / 20 - cached[5] < WALL_TTL && tick / 20 >= cached[5]) return cached;
        int need = widthFor(TownRivalries.trophies(b).size());
        // Default of width 0 with dz -2, kept when no direction fits; trophiesPacket then refuses
        // it.
        int[] out = new int[] {0, 0, -2, 0, 0, (int) (tick / 20)};
        ServerLevel level = TownService.levelOf(b.dim);
        LevelChunk ch = level != null ? level.getChunkSource().getChunkNow(b.x >> 4, b.z >> 4) : null;
        // Null when the mast's chunk is not loaded, and nothing is cached.
        if (ch == null) return null;
        int[] an = TownRivalries.wallAnchor(b.id);
        if (an != null) {
            BlockPos q = new BlockPos(an[0], an[1], an[2]);
            if (level.getChunkSource().getChunkNow(q.getX() >> 4, q.getZ() >> 4) == null) return null;
            // The anchor's facing is its low 2 bits, and the wall runs along the clockwise side.
            int width = wallWidth(level, b, q, Direction.from2DDataValue(an[3] & 3).getClockWise());
            // The anchor is used only if the wall is at least 3 wide and within the village
            // radius; otherwise the search below runs.
            if (width >= 3 && b.dist2(q.getX() + 0.5, q.getZ() + 0.5) <= (double) b.radius * b.radius) {
                out = new int[] {q.getX() - b.x, q.getY() - b.y, q.getZ() - b.z, an[3] & 3, width, (int) (tick / 20)};
                if (WALLS.size() > 2048) WALLS.clear();
                WALLS.put(b.id, out); return out;
            }
        }
        // Front comes from the mast block, a wall banner, or a standing banner's 16-step rotation.
        // Rotation 6 gives round(1.5) = 2, the 2D value 2.
        BlockPos bp = b.pos();
        BlockState bs = ch.getBlockState(bp);
        Direction front = Direction.SOUTH;
        if (bs.getBlock() instanceof BourgMastBlock) front = bs.getValue(BourgMastBlock.FACING);
        else if (bs.hasProperty(WallBannerBlock.FACING)) front = bs.getValue(WallBannerBlock.FACING);
        else if (bs.hasProperty(BannerBlock.ROTATION)) {
            int rot = bs.getValue(BannerBlock.ROTATION);
            front = Direction.from2DDataValue(Math.round(rot / 4.0F) & 3);
        }
        // Behind the mast is tried first, then the two sides, then the front.
        Direction[] order = {front.getOpposite(), front.getClockWise(), front.getCounterClockWise(), front};

        int bestW = 0;
        for (Direction d : order) {
            // Each candidate centre is 2 blocks out, and the wall spans along the clockwise side.
            BlockPos c = bp.relative(d, 2);
            Direction side = d.getClockWise();
            if (!freeColumn(level, b, c, side, 0)) continue;
            int half = 0;
            // Grows symmetrically up to 7 wide while both ends are free.
            while (half < 3
                && freeColumn(level, b, c, side, half + 1) && freeColumn(level, b, c, side, -(half + 1))) half++;
            int width = 1 + 2 * half;
            if (width < 3 || width <= bestW) continue;
            bestW = width;
            // Only a wider wall replaces the best one, and the search stops once the needed width
            // is reached. The stored facing is d's opposite, toward the mast.
            out = new int[] {c.getX() - b.x, 0, c.getZ() - b.z, d.getOpposite().get2DDataValue(), width, (int) (tick / 20)};
            if (width >= need) break;
        }
        // The cache is cleared wholesale past 2048 villages.
        if (WALLS.size() > 2048) WALLS.clear();
        WALLS.put(b.id, out);
        return out;
    }

    /** Colonne de deux blocs sans collision, chunk charge. */
    private static boolean freeColumn(ServerLevel level, Bourg b, BlockPos c, Direction side, int k) {
        // Two blocks high; an unloaded chunk counts as blocked.
        for (int y = 0; y <= 1; y++) {
            BlockPos q = c.relative(side, k).above(y);
            if (level.getChunkSource().getChunkNow(q.getX() >> 4, q.getZ() >> 4) == null) return false;
            if (!level.getBlockState(q).getCollisionShape(level, q).isEmpty()) return false;
        }
        return true;
    }

    /** Largeur symetrique libre (au plus 7) autour de q, sans couvrir le mat. */
    private static int wallWidth(ServerLevel level, Bourg b, BlockPos q, Direction side) {
        // 0 when the centre fails; otherwise 1, 3, 5 or 7.
        if (!freeColumn(level, b, q, side, 0) || bannerColumn(b, q, side, 0)) return 0;
        int half = 0;
        while (half < 3
            && freeColumn(level, b, q, side, half + 1) && freeColumn(level, b, q, side, -(half + 1))
            && !bannerColumn(b, q, side, half + 1) && !bannerColumn(b, q, side, -(half + 1))) half++;
        return 1 + 2 * half;
    }

    private static boolean bannerColumn(Bourg b, BlockPos c, Direction side, int k) {
        BlockPos q = c.relative(side, k);
        // The mast column spans y-1 to y+1.
        return q.getX() == b.x && q.getZ() == b.z && q.getY() >= b.y - 1 && q.getY() <= b.y + 1;
    }

    /** Vrai si le bloc est dans un claim FTB qui n'appartient pas au village (ou au joueur). */
    static boolean foreignClaim(ServerPlayer p, ServerLevel level, Bourg b, int x, int z) {
        // Without FTB Chunks loaded, nothing counts as foreign.
        if (!TownService.ftbLoaded()) return false;
        UUID t = FtbClaims.teamAt(level, x >> 4, z >> 4);
        if (t == null) return false;
        // A village with a team compares it with the claim owner; otherwise the player's claim
        // check decides.
        return b.team != null ? !b.team.equals(t) : FtbClaims.foreignClaim(p, x >> 4, z >> 4);
    }

    /** Verifie l'emplacement de lice choisi par le joueur. Raison du refus, ou null et out = [x, y, z, yaw]. */
    static String arenaRefusal(ServerPlayer p, ServerLevel level, Bourg b, BlockPos stand, int[] out) {
        // Client-simulated villages cap the radius at 16 before the 4-block margin.
        double lim = b.clientSim() ? Math.min(b.radius, 16) - 4.0 : b.radius - 4.0;
        String far = b.clientSim() ? "Trop loin du mat : la lice doit tenir a 12 blocs de lui."
            : "Trop pres du bord de la zone : la lice doit tenir a 4 blocs du bord.";
        // With less than 6, the 9 by 7 rectangle cannot fit.
        if (lim < 6.0) return "Le village est trop petit pour une lice de 9 x 7 blocs.";
        // The centre must lie 4 more blocks inside: radius 20 on a server village gives lim 16 and
        // a centre within 12 blocks.
        if (b.dist2(stand.getX() + 0.5, stand.getZ() + 0.5) > (lim - 4.0) * (lim - 4.0)) return far;
        TownState st = TownGuests.serverHostOf(b.id);
        // The player's yaw is snapped to the nearest 90 degrees; that and a 90-degree turn are
        // tried.
        float t0 = Math.round(Mth.wrapDegrees(p.getYRot()) / 90.0F) * 90.0F;
        String why = null;
        for (int rot = 0; rot < 2; rot++) {
            float t = t0 + rot * 90;
            why = arenaWorld(p, level, b, stand, t, lim, far);
            // When a built server grid exists, the grid check also applies, at the same 9 by 7
            // size.
            if (why == null && st != null && st.grid.built
                    && !fits(st.grid, forbidden(st.grid), stand.getX() + 0.5, stand.getZ() + 0.5, t, 4, 3, b))
                why = "Trop pres d'un poste de travail, d'un lit, d'un rail ou d'un passage etroit.";
            if (why == null) {
                out[0] = stand.getX();
                out[1] = stand.getY();
                out[2] = stand.getZ();
                // The stored yaw is wrapped to the range -180 to 180.
                out[3] = Math.round(Mth.wrapDegrees(t));
                return null;
            }
        }
        return why;
    }

    /** Controle dans le monde des 9 x 7 blocs de la lice : sol plein, deux blocs d'air, ni eau ni claim etranger. */
    private static String arenaWorld(ServerPlayer p, ServerLevel level, Bourg b, BlockPos stand, float t, double lim,
                                     String far) {
        int y = stand.getY();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Load and claim checks run only when the scan enters a new chunk.
        long lastChunk = Long.MIN_VALUE;
        for (int f = -4; f <= 4; f++)
            for (int l = -3; l <= 3; l++) {
                double wx = rx(stand.getX() + 0.5, t, l, f);
                double wz = rz(stand.getZ() + 0.5, t, l, f);
                int x = (int) Math.floor(wx), z = (int) Math.floor(wz);
                double bx = wx - (b.x + 0.5), bz = wz - (b.z + 0.5);
                // Any sample beyond lim from the mast refuses the spot.
                if (bx * bx + bz * bz > lim * lim) return far;
                long ck = ChunkPos.asLong(x >> 4, z >> 4);
                if (ck != lastChunk) {
                    lastChunk = ck;
                    if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null)
                        return "Une partie de la place n'est pas chargee.";
                    if (foreignClaim(p, level, b, x, z))
                        return "La lice deborderait sur un claim qui n'est pas le tien.";
                }
                // The mast column within 2 blocks of height cannot be covered.
                if (x == b.x && z == b.z && Math.abs(b.y - y) <= 2) return "La lice ne peut pas couvrir le mat.";
                // Each cell needs a solid block below stand's y and two non-solid, fluid-free
                // blocks above.
                m.set(x, y - 1, z);
                if (level.getBlockState(m).getCollisionShape(level, m).isEmpty())
                    return "Le sol n'est pas plat : il faut 9 x 7 blocs de sol plein au meme niveau.";
                for (int k = 0; k <= 1; k++) {
                    m.set(x, y + k, z);
                    BlockState bs = level.getBlockState(m);
                    if (!bs.getFluidState().isEmpty()) return "Pas de lice dans l'eau ni la lave.";
                    if (!bs.getCollisionShape(level, m).isEmpty())
                        return "La place n'est pas libre : il faut 9 x 7 blocs plats et 2 blocs d'air au-dessus.";
                }
            }
        return null;
    }

    /** Verifie l'emplacement du mur des trophees. Raison du refus, ou null et out = [x, y, z, facing]. */
    static String wallRefusal(ServerPlayer p, ServerLevel level, Bourg b, BlockPos q, Direction facing, int[] out) {
        if (b.dist2(q.getX() + 0.5, q.getZ() + 0.5) > (double) b.radius * b.radius)
            return "Ce bloc est hors de la zone du village.";
        // Height must be within 100 blocks of the mast.
        if (Math.abs(q.getY() - b.y) > 100) return "Trop haut ou trop bas par rapport au mat.";
        Direction side = facing.getClockWise();
        int width = wallWidth(level, b, q, side);
        if (width < 3) return "Pas assez de place : le mur des trophees demande 3 blocs libres de large et 2 de haut.";
        int half = width / 2;
        // Claims are checked along the whole width.
        for (int k = -half; k <= half; k++) {
            BlockPos c = q.relative(side, k);
            if (foreignClaim(p, level, b, c.getX(), c.getZ()))
                return "Le mur deborderait sur un claim qui n'est pas le tien.";
        }
        out[0] = q.getX();
        out[1] = q.getY();
        out[2] = q.getZ();
        out[3] = facing.get2DDataValue();
        return null;
    }

    static void sendTrophies(Bourg b) {
        if (b == null) return;
        MinecraftServer server = TownService.server(); if (server == null) return;
        // Nothing is sent when no wall fits.
        BourgTrophiesPacket pkt = trophiesPacket(b, TownRivalries.trophies(b));
        if (pkt == null) return;
        for (UUID u : watchers(b)) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) PacketDistributor.sendToPlayer(p, pkt);
        }
    }

    // ==================== Reactions et annonces ====================

    static void herald(Bourg b, String text) {
        // Announcements go through react with a fixed kind.
        react(b, (byte) 72, text);
    }

    /** Fait reagir le crieur (ou l'accueillant cote client) du village. */
    static void react(Bourg b, byte kind, String text) {
        TownState s = TownGuests.serverHostOf(b.id);
        long now = TownService.now();
        int id = -1;
        // Server hosts speak through their crier and client hosts through their greeter; with no
        // figure there is no message.
        if (s != null) id = TownGuests.crierOf(s);
        else {
            SimBourg c = TownGuests.clientHostOf(b.id);
            if (c != null) id = TownSimInteract.greeter(c, now);
        }
        if (id >= 0) reactFig(b, id, kind, text, "", -1);
    }

    private static void reactFig(Bourg b, int figId, byte kind, String text, String player, int entity) {
        // Text is clipped to 80 characters, and the figure id is sent as a byte.
        String t = text == null ? "" : (text.length() > 80 ? text.substring(0, 80) : text);
        BourgReactPacket pkt = new BourgReactPacket(b.id, (byte) figId, kind, t, player == null ? "" : player, entity, 120);
        TownState s = TownGuests.serverHostOf(b.id);
        // Routed to whichever simulation runs the village.
        if (s != null) { TownRequests.react(s, pkt); return; }
        SimBourg c = TownGuests.clientHostOf(b.id);
        if (c != null) TownSimInteract.react(c, pkt);
    }

    /** Notifie les joueurs proches du village, et son fondateur ou qu'il soit. */
    private static void popupZone(Bourg host, String title, String line) {
        MinecraftServer server = TownService.server(); if (server == null) return;
        // Radius plus 16 blocks; the founder is notified from anywhere.
        double r2 = (host.radius + 16.0) * (host.radius + 16.0);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            boolean near = TownService.sameDim(p, host) && host.dist2(p.getX(), p.getZ()) <= r2;
            if (!near && !p.getUUID().equals(host.founder)) continue;
            TownRivalries.toast(p, "⚔", title, line);
        }
    }

    /** Champion par defaut : celui de la garnison, sinon un garde ou un fort, sinon le premier adulte. */
    static int autoChampion(Bourg b) {
        int pop = Math.min(100, TownPool.effective(b));
        int cap = TownGarrison.championFig(b.id);
        // Garrison champion, if it is a non-negative, non-8 roster entry within pop.
        if (cap >= 0 && cap < pop && cap < b.roster.length && b.roster[cap] >= 0 && b.roster[cap] != 8) return cap;
        int any = -1;
        for (int id = 0; id < pop && id < b.roster.length; id++) {
            byte t = b.roster[id];
            if (t < 0 || t == 8) continue;
            // Types 6, 32 and 3 are taken at once; otherwise the first eligible id is kept, or -1
            // when there is none.
            if (t == 6 || t == 32 || t == 3) return id;
            if (any < 0 && TownSceneCatalog.strong(t)) any = id;
            if (any < 0) any = id;
        }
        return any;
    }

    static List<String> describe() {
        // One status line per run, with phase, step, score and arena state.
        List<String> out = new ArrayList<>();
        for (Run r : RUNS.values()) {
            Bourg h = bourg(r.host), g = bourg(r.guest);
            out.add((r.skirmish ? "Escarmouche" : "Joute") + " a " + (h != null ? h.name : "?") + " contre "
                + (g != null ? g.name : "?") + " : phase " + r.phase + ", etape " + r.step + "/"
                + (r.plan == null ? 0 : r.plan.length) + ", " + r.sh + "-" + r.sg
                + (r.arena ? "" : " (pas de lice : centre du village)"));
        }
        return out;
    }
}
