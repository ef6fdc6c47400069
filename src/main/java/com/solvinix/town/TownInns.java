/*
 * Runs the server-side life inside a bourg's special buildings once per call, handling each
 * building type in TYPES order. For each building, run() finds it, probes its room layout with
 * RoomProbe or forgeCells, and gets the opening window from InnRules.untilClose. It then recruits
 * a master, a forge helper or one guest from the owner's figurants through the Figs bridge, and
 * pushes a BourgInnPacket snapshot to watchers when something changed. Everything is static: the
 * INNS map, the probe buffers CX/CY/CZ/CK, SCRATCH and the two bridge singletons, which second and
 * secondSim bind for the length of one call. Calls must therefore not overlap. A member keeps its
 * figurant reserved from hold until expire hands it back.
 */
package com.solvinix.town;

import com.solvinix.network.town.BourgInnPacket;
import com.solvinix.town.sim.InnRules;
import com.solvinix.town.sim.SimHash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Vie interieure des batiments speciaux (taverne, auberge, echoppe, forge) :
 * sonde des salles, recrutement du maitre et des clients, envoi aux observateurs.
 *
 * Tout ici vit cote serveur.
 */
public final class TownInns {

    // Garde-fous.
    static final int MAX_INNS = 128;
    /** Plafond de clients simultanes. */
    static final int MAX_GUESTS = 8;
    /** Delai avant l'arrivee d'un recrute. */
    static final int AHEAD = 20;
    /** Ecart minimal entre deux arrivees : un client par ~6 s. */
    static final int ARRIVE_GAP = 120;
    /** Marge ajoutee au trajet retour d'un client. */
    static final int REST = 40;
    /** Sans mise a jour depuis cette duree, le lieu n'existe plus cote serveur. */
    static final long STALE = 200L;
    /** Intervalle de resonde d'un lieu deja connu. */
    static final long REPROBE = 12_000L;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private TownInns() {}

    /** Types de batiments geres, dans l'ordre de traitement. */
    private static final int[] TYPES = {0, 3, 4, 2};

    /**
     * One figurant placed in a building. Role 0 is a seated guest, 1 the master and 2 the forge
     * helper, and only guests get a seat. Times follow arrive <= leave <= release, with holdUntil
     * set 200 ticks past the first release.
     */
    static final class Member {
        int fig;
        int seed;
        byte metier;
        byte role;
        /**
         * -1 means no seat: this holds for staff, and for guests after a layout rebuild.
         */
        int seat = -1;
        long arrive;
        long leave;
        /** leave + trajet retour + marge : fin de la presence au lieu. */
        long release;
        /**
         * The exact reservation stamp given to Figs.hold; ours and release only match this value.
         */
        long holdUntil;
    }

    /**
     * State for one (bourg, type) pair, kept across ticks in INNS. rev is bumped whenever the
     * layout is replaced or dropped, so flush can tell which watchers need the cells again.
     */
    static final class Inn {
        final int bourgId;
        final int type;
        /** TownState ou SimBourg : un changement de proprietaire efface tout. */
        Object owner;
        /** 0 : batiment perdu ou jamais sonde. */
        long key = 0L;
        /**
         * Absolute door position; cells are stored as offsets from it.
         */
        int doorX, doorY, doorZ;
        /** Heure de la derniere sonde ; resonde toutes les {@link #REPROBE}. */
        long probedAt = -1_000_000L;
        /** Signature `checkedAt` de la sonde memorisee : invalide si le batiment change. */
        long checkedAt = Long.MIN_VALUE;
        /** Null si le batiment n'a pas de salle (sonde a 0). */
        InnRules.Layout layout;
        /**
         * Three signed byte offsets (x, y, z) from the door per cell, in probe order, with one
         * matching entry per cell in kinds.
         */
        byte[] cells = new byte[0];
        byte[] kinds = new byte[0];
        /**
         * Compared with the values in sent to choose between a full packet and one without cells.
         */
        int rev;
        /** −1 : lieu ferme. */
        long start = -1L;
        int seed;
        /** Jour courant : a son changement, {@link #visits} repart a zero. */
        long day = Long.MIN_VALUE;
        /**
         * Insertion order is the order used by close to stagger departures and by flush to list
         * members.
         */
        final List<Member> members = new ArrayList<>(10);
        /** Passages du jour par figurant. */
        final byte[] visits = new byte[128];
        /**
         * Far in the past so the first guest is not blocked by ARRIVE_GAP.
         */
        long lastArrival = -1_000_000L;
        /** Dernier tic traite. */
        long lastTick;
        /**
         * Set by any change a watcher should see; flush clears it after sending.
         */
        boolean dirty;
        /** Sieges occupes par des joueurs ce tic. */
        boolean[] blocked = new boolean[0];
        /**
         * Watcher UUID to the rev last sent to it. A missing entry forces a full send, and flush
         * drops entries of players who are no longer watchers.
         */
        final Map<UUID, Integer> sent = new HashMap<>();

        Inn(int bourgId, int type) {
            this.bourgId = bourgId;
            this.type = type;
        }
    }

    /** Acces aux figurants du proprietaire. */
    interface Figs {
        /**
         * Players who get this bourg's snapshots in flush.
         */
        Set<UUID> watchers();

        /**
         * Per-bourg value mixed into the inn seed, guest ranking and stay length, so draws differ
         * between bourgs.
         */
        long salt();

        int size();

        /** Identifiant du figurant a l'index {@code i}. */
        int idAt(int i);

        /** Residents (identifiants < 100), pour la cible de clients. */
        int residents();

        /** Vrai si le figurant est disponible pour un recrutement. */
        boolean free(int id, long now);

        byte trade(int id);

        int seed(int id);

        /**
         * Reserves the figurant up to the given tick. ours and release only act while the stored
         * stamp still equals this value, so a later reservation by other code makes the member
         * count as lost.
         */
        void hold(int id, long until);

        boolean ours(int id, long until);

        void release(int id, long until, long now);

        /** Vrai si le bourg est masque : le lieu ferme. */
        boolean hidden(long now);

        boolean raining();

        void innOpen(boolean open);

        void forgeOpen(boolean open);
    }

    /** Ordre d'insertion : eviction de la plus ancienne entree. */
    private static final Map<Integer, Inn> INNS =
            new LinkedHashMap<Integer, Inn>(16, 0.75f, false) {
                // With insertion order (access order false), exceeding MAX_INNS drops the inn
                // inserted first, whatever its state.
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, Inn> e) {
                    return size() > MAX_INNS;
                }
            };

    /**
     * Single probe shared by every building. roomCount and roomX/Y/Z always describe the most
     * recent probe, so results must be read before probing again.
     */
    private static final RoomProbe PROBE = new RoomProbe();
    /** Tampon pour {@link InnRules#seatWalk}. */
    private static final int[] SCRATCH = new int[256];

    /** Anti-spam des demandes de renvoi. */
    private static final Map<UUID, Long> ASKED = new HashMap<>();

    /**
     * Type values stay below 16 here, so each pair gets its own key: bourg 5, type 3 gives 83.
     */
    private static int keyOf(int bourgId, int type) {
        return bourgId * 16 + type;
    }

    // ---- Pont avec TownState ---------------------------------------------------

    private static final class StateFigs implements Figs {
        /**
         * Only set while second runs; null otherwise.
         */
        TownState s;

        /**
         * Linear search on the low byte of the id, skipping detached figurants; the first match
         * wins.
         */
        private TownSim.Fig fig(int id) {
            for (TownSim.Fig f : s.figs) {
                if ((f.id & 0xFF) == id && !f.detached) return f;
            }
            return null;
        }

        @Override public Set<UUID> watchers() { return s.watchers; }
        @Override public long salt() { return TownPool.salt(s.b); }
        @Override public int size() { return s.figs.size(); }
        /**
         * Ids are masked to their low byte, which matches how fig() compares them.
         */
        @Override public int idAt(int i) { return s.figs.get(i).id & 0xFF; }
        @Override public int residents() {
            int n = 0;
            for (TownSim.Fig f : s.figs) if (!f.detached && (f.id & 0xFF) < 100) n++;
            return n;
        }

        @Override
        public boolean free(int id, long now) {
            TownSim.Fig f = fig(id);
            // The id < 100 test limits recruits to residents, on top of the idle and not-held
            // checks.
            return f != null && id < 100 && f.state == 0 && !f.fading
                    && !f.goingHome && !f.waiting && !TownSim.held(f, now);
        }

        @Override public byte trade(int id) { TownSim.Fig f = fig(id); return f == null ? 0 : f.metier; }
        @Override public int seed(int id) { TownSim.Fig f = fig(id); return f == null ? 0 : f.seed; }

        @Override
        public void hold(int id, long until) {
            TownSim.Fig f = fig(id);
            // Tags the reservation with holder 4; ours and release test that same tag and the same
            // until.
            if (f != null) TownSim.hold(f, (byte) 4, until);
        }

        @Override
        public boolean ours(int id, long until) {
            TownSim.Fig f = fig(id);
            return f != null && f.holder == 4 && f.heldUntil == until
                    && f.state == 0;
        }

        @Override
        public void release(int id, long until, long now) {
            TownSim.Fig f = fig(id);
            // Ignores figurants whose reservation was taken over or changed since hold.
            if (f == null || f.holder != 4 || f.heldUntil != until) return;
            f.holder = 0;
            f.heldUntil = 0;
            // Spreads the next decision 20 to 219 ticks ahead by id: id 3 gives 111 mod 200, so it
            // lands at now + 131.
            f.nextDecision = now + 20 + Math.floorMod(id * 37, 200);
        }

        @Override public boolean hidden(long now) { return TownSim.hiddenNow(s, now); }
        @Override public boolean raining() { return s.raining; }
        @Override public void innOpen(boolean o) { s.innOpen = o; }
        @Override public void forgeOpen(boolean o) { s.forgeOpen = o; }
    }

    // ---- Pont avec SimBourg (representation reduite) -----------------------------

    private static final class SimFigs implements Figs {
        SimBourg s;

        private SimBourg.SimFig fig(int id) {
            // In this representation the id is the array index; out-of-range ids yield null.
            return id >= 0 && id < s.figs.length ? s.figs[id] : null;
        }

        @Override public Set<UUID> watchers() { return s.watchers; }
        @Override public long salt() { return s.town.salt; }
        @Override public int size() { return s.figs.length; }
        @Override public int idAt(int i) { return i; }

        @Override
        public int residents() {
            int n = 0;
            // Counts filled, non-leaving slots among the first 100.
            for (int i = 0; i < 100 && i < s.figs.length; i++) {
                if (s.figs[i] != null && !s.figs[i].leaving) n++;
            }
            return n;
        }

        @Override
        public boolean free(int id, long now) {
            SimBourg.SimFig f = fig(id);
            // Waits out any earlier reservation (now >= heldUntil) and skips figurants that
            // TownIntents places outside.
            return f != null && id < 100 && !f.leaving && !f.travelling && f.devStage == 0
                    && !f.sceneHeld && now >= f.heldUntil && !TownIntents.outside(f, now);
        }

        @Override public byte trade(int id) { SimBourg.SimFig f = fig(id); return f == null ? 0 : f.trade; }
        @Override public int seed(int id) { SimBourg.SimFig f = fig(id); return f == null ? 0 : f.seed; }

        @Override
        public void hold(int id, long until) {
            SimBourg.SimFig f = fig(id);
            if (f == null) return;
            f.heldUntil = until;
            // Aucune decision avant la fin de la retenue.
            f.nextAt = Math.max(f.nextAt, until);
        }

        @Override
        public boolean ours(int id, long until) {
            SimBourg.SimFig f = fig(id);
            // A different heldUntil means another reservation replaced ours.
            return f != null && !f.sceneHeld && f.heldUntil == until && !f.leaving;
        }

        @Override
        public void release(int id, long until, long now) {
            SimBourg.SimFig f = fig(id);
            if (f == null || f.heldUntil != until || f.sceneHeld) return;
            // Setting heldUntil to now makes free's now >= heldUntil test pass again at once.
            f.heldUntil = now;
            // Pulls the next decision to at most now + 20 + (id*37 mod 200), keeping any earlier
            // one already planned.
            f.nextAt = Math.min(f.nextAt, now + 20 + Math.floorMod(id * 37, 200));
            // Keeps the bourg-wide earliest decision in step so the pulled-in time is not missed.
            s.minNext = Math.min(s.minNext, f.nextAt);
        }

        /**
         * Any of the three flags closes every building of the bourg.
         */
        @Override public boolean hidden(long now) { return s.hidden || s.hiddenEvent || s.claimLost; }
        @Override public boolean raining() { return s.raining; }
        @Override public void innOpen(boolean o) { s.town.innOpen = o; }
        @Override public void forgeOpen(boolean o) { s.town.forgeOpen = o; }
    }

    /**
     * Reused bridges; their target is set per call, so these calls must not nest or run in
     * parallel.
     */
    private static final StateFigs STATE_FIGS = new StateFigs();
    private static final SimFigs SIM_FIGS = new SimFigs();

    // ---- Tic ----------------------------------------------------------------------

    static void second(TownState s, ServerLevel level, long now) {
        // Skips shadowed states and calls without a level. The reference is cleared afterwards so
        // the bridge does not keep the state reachable.
        if (s.simShadow || level == null) return;
        STATE_FIGS.s = s;
        runAll(s.b, s, STATE_FIGS, level, now);
        STATE_FIGS.s = null;
    }

    static void secondSim(SimBourg s, ServerLevel level, long now) {
        // Does nothing until the sim bourg's figurants are live.
        if (level == null || !s.figsLive) return;
        SIM_FIGS.s = s;
        runAll(s.b, s, SIM_FIGS, level, now);
        SIM_FIGS.s = null;
    }

    /** Demande de renvoi : le prochain envoi repart complet pour ce joueur. */
    public static void ask(ServerPlayer p, int bourgId) {
        long now = p.serverLevel().getGameTime();
        Long last = ASKED.get(p.getUUID());
        // At most one request per player every 20 ticks. The now >= last test lets a request
        // through when game time went backwards.
        if (last != null && now - last < 20 && now >= last) return;
        // The throttle table is emptied wholesale once it passes 256 players rather than trimmed.
        if (ASKED.size() > 256) ASKED.clear();
        ASKED.put(p.getUUID(), now);
        for (int type : TYPES) {
            Inn inn = INNS.get(keyOf(bourgId, type));
            // Removing the sent entry makes the next flush treat the player as new and send the
            // full layout.
            if (inn != null) inn.sent.remove(p.getUUID());
        }
    }

    private static void runAll(Bourg bourg, Object owner, Figs figs, ServerLevel level, long now) {
        // sweep runs before the loop, so inns of other bourgs that stopped ticking are dropped
        // here too.
        sweep(now);
        boolean taverneOpen = false;
        boolean forgeOpen = false;
        for (int type : TYPES) {
            boolean open = run(bourg, type, owner, figs, level, now);
            if (type == 0) taverneOpen = open;
            if (type == 2) forgeOpen = open;
        }
        // Both flags are written on every call and read false when the building is missing or
        // closed.
        figs.innOpen(taverneOpen);
        figs.forgeOpen(forgeOpen);
    }

    /**
     * Un batiment : sonde si besoin, derive l'horaire et les clients, envoie au
     * changement. Retourne vrai si le lieu est ouvert.
     */
    private static boolean run(Bourg bourg, int type, Object owner, Figs figs,
                               ServerLevel level, long now) {
        Bourg.DevSpecial h = building(bourg, type);
        int k = keyOf(bourg.id, type);
        Inn inn = INNS.get(k);
        // No building and no past state: nothing to track.
        if (h == null && inn == null) return false;
        if (inn == null) {
            inn = new Inn(bourg.id, type);
            INNS.put(k, inn);
        }
        // The same bourg id can be served by a TownState or a SimBourg; a switch resets members,
        // opening and sent state.
        if (inn.owner != owner) {
            // Nouveau proprietaire : on repart propre.
            inn.owner = owner;
            inn.members.clear();
            inn.start = -1L;
            inn.sent.clear();
            inn.dirty = true;
        }
        // Marks the inn alive for sweep; this must happen before any early return.
        inn.lastTick = now;

        // The building no longer exists: members leave now and the entry is removed once it is
        // empty and its key cleared.
        if (h == null) {
            // Batiment perdu : ses occupants sont rendus.
            close(inn, figs, now, true);
            flush(inn, figs, level);
            if (inn.members.isEmpty() && inn.key == 0L) INNS.remove(k);
            return false;
        }

        // May clear or rebuild the layout, so the open test below reads the layout left after the
        // probe.
        layout(inn, h, level, now);
        long dayTime = level.getDayTime();
        boolean raining = figs.raining();
        // Ticks left before closing; 0 or less means closed. The master, guest and helper limits
        // compare against it.
        int until = InnRules.untilClose(type, dayTime, raining);
        boolean open = inn.layout != null && inn.layout.usable() && until > 0
                && !figs.hidden(now);

        // Day number with 24000 ticks per day: dayTime 50000 gives day 2, and floorDiv keeps
        // negative times on the earlier day.
        long day = Math.floorDiv(dayTime, 24000L);
        if (day != inn.day) {
            inn.day = day;
            Arrays.fill(inn.visits, (byte) 0);
        }

        // Retire les membres dont la retenue a ete perdue.
        lost(inn, figs, now);

        if (open) {
            // First open tick since closing: fixes the opening time and a seed drawn from salt,
            // day and building key.
            if (inn.start < 0L) {
                inn.start = now + AHEAD;
                inn.seed = (int) SimHash.mix(figs.salt(), day, inn.key);
                inn.dirty = true;
            }
            // Must run before guests so seats held by players count as taken.
            players(inn, level, now);
            master(inn, figs, now, until);
            // The forge gets a helper instead of guests.
            if (type == 2) helper(inn, figs, now, until);
            else guests(inn, figs, now, until, dayTime);
        } else {
            // Closed: members are sent off, staggered 30 ticks apart while a layout exists.
            close(inn, figs, now, false);
        }
        // Runs on open and closed ticks alike, handing back members whose release time has passed.
        expire(inn, figs, now);
        // Only once the last member is gone; a later opening then picks a new start and seed.
        if (!open && inn.members.isEmpty() && inn.start >= 0L) {
            // Lieu ferme et vide : l'ouverture est oubliee.
            inn.start = -1L;
            inn.dirty = true;
        }
        flush(inn, figs, level);
        return open;
    }

    /**
     * First valid special of the type in list order; later duplicates are ignored.
     */
    private static Bourg.DevSpecial building(Bourg bourg, int type) {
        for (Bourg.DevSpecial h : bourg.devSpecials) {
            if (h.valid && h.type == type) return h;
        }
        return null;
    }

    /**
     * Sonde le batiment si la disposition est absente, a change ou a vieilli,
     * au plus une fois toutes les 100 tics.
     */
    private static void layout(Inn inn, Bourg.DevSpecial h, ServerLevel level, long now) {
        // A probe is due when there is no layout, the building key or its checkedAt signature
        // changed, or REPROBE ticks have passed.
        boolean same = inn.key == h.key;
        boolean due = inn.layout == null || !same
                || inn.checkedAt != h.checkedAt || now - inn.probedAt >= REPROBE;
        // Even when due, at most one probe attempt every 100 ticks; probedAt is set before
        // probing, so failed attempts wait too.
        if (!due || now - inn.probedAt < 100L) return;
        inn.probedAt = now;

        RoomProbe.Source src = TownBuildings.source(level);
        TownBuildings.countProbe();
        int[] door = new int[3];
        int n = inn.type == 2
                ? forgeCells(src, h, door) : roomCells(src, h, door);
        // checkedAt stays as it was, so the probe stays due and is retried after the 100-tick
        // gate.
        if (n < 0) return;            // sonde a reprendre plus tard
        if (n == 0) {
            // Losing an existing room bumps rev and sends all members away at once.
            if (inn.layout != null) {
                // La salle a disparu : les occupants sont rendus.
                inn.layout = null;
                inn.cells = new byte[0];
                inn.kinds = new byte[0];
                inn.rev++;
                inn.dirty = true;
                for (Member m : inn.members) {
                    m.leave = Math.min(m.leave, now);
                    m.release = Math.min(m.release, now);
                }
            }
            // Records the signature so an unchanged building waits for REPROBE before the next
            // look.
            inn.checkedAt = h.checkedAt;
            return;
        }

        // Copies out of the shared buffers, which the next probe of any building overwrites.
        int[] xs = new int[n];
        int[] ys = new int[n];
        int[] zs = new int[n];
        byte[] kinds = new byte[n];
        byte[] cells = new byte[n * 3];
        for (int i = 0; i < n; i++) {
            xs[i] = CX[i];
            ys[i] = CY[i];
            zs[i] = CZ[i];
            kinds[i] = CK[i];
            cells[i * 3] = (byte) (xs[i] - door[0]);
            cells[i * 3 + 1] = (byte) (ys[i] - door[1]);
            cells[i * 3 + 2] = (byte) (zs[i] - door[2]);
        }

        // Compares the new room with the stored one, including its position relative to the door.
        boolean changed = !same
                || !Arrays.equals(cells, inn.cells) || !Arrays.equals(kinds, inn.kinds)
                || inn.doorX != door[0] || inn.doorY != door[1] || inn.doorZ != door[2];
        inn.checkedAt = h.checkedAt;
        // Same room and a layout already built: keep the layout and the members' seats.
        if (!changed && inn.layout != null) return;

        inn.key = h.key;
        inn.doorX = door[0];
        inn.doorY = door[1];
        inn.doorZ = door[2];
        inn.cells = cells;
        inn.kinds = kinds;
        // Seat indices may mean different cells after the rebuild, hence rev++ and the reset of
        // every member below.
        inn.layout = InnRules.build(inn.type, door[0], door[1], door[2], n, xs, ys, zs, kinds);
        inn.rev++;
        inn.dirty = true;
        // Sieges recalcules : les membres perdent leur siege et partent.
        for (Member m : inn.members) {
            m.seat = -1;
            m.leave = Math.min(m.leave, now);
            m.release = Math.min(m.release, now);
        }
    }

    /** Cases de la derniere sonde (tampons partages). */
    private static final int[] CX = new int[256];
    private static final int[] CY = new int[256];
    private static final int[] CZ = new int[256];
    private static final byte[] CK = new byte[256];

    /**
     * Salle sondee depuis l'ancre du batiment : remplit CX/CY/CZ/CK et la porte.
     * Retourne le nombre de cases, 0 sans salle, -1 si la sonde est a reprendre.
     */
    private static int roomCells(RoomProbe.Source src,
                                 Bourg.DevSpecial h, int[] door) {
        // Status 2 means retry later (returns -1); status 3 means no start at the anchor, so
        // entrances around it are tried.
        RoomProbe.Result r = PROBE.probe(src, h.ax, h.ay, h.az);
        if (r.status == 2) return -1;
        if (r.status == 3) {
            // Pas de point de depart a l'ancre : chercher une entree autour.
            r = closedRoom(src, h.ax, h.ay, h.az);
            if (r == null) return 0;          // aucune entree n'a repondu
            if (r.status == 2) return -1;
        }
        // Capped at 256 to fit the shared buffers.
        int n = Math.min(256, PROBE.roomCount());
        if (n == 0) return 0;
        door[0] = r.doorX;
        door[1] = r.doorY;
        door[2] = r.doorZ;
        for (int i = 0; i < n; i++) {
            CX[i] = PROBE.roomX(i);
            CY[i] = PROBE.roomY(i);
            CZ[i] = PROBE.roomZ(i);
            // A cell's kind depends on its own block and on the block above it.
            CK[i] = kindOf(src.word(CX[i], CY[i], CZ[i]),
                    src.word(CX[i], CY[i] + 1, CZ[i]));
        }
        return n;
    }

    /**
     * Sonde des entrees proches de l'ancre et retient la premiere salle fermee
     * qui contient l'ancre ; null si aucune.
     */
    private static RoomProbe.Result closedRoom(RoomProbe.Source src, int x, int y, int z) {
        // Jusqu'a huit candidats les plus proches dans un volume 17×17×5.
        int[] dx = new int[8];
        // Picks cells with a 0xC bit set whose block below has none (or is unloaded), keeping the
        // eight nearest by squared distance.
        int[] dy = new int[8];
        int[] dz = new int[8];
        int[] dd = new int[8];
        int n = 0;
        for (int ix = -8; ix <= 8; ix++) {
            for (int iz = -8; iz <= 8; iz++) {
                for (int iy = -2; iy <= 2; iy++) {
                    int w = src.word(x + ix, y + iy, z + iz);
                    if (w == Integer.MIN_VALUE || (w & 0xC) == 0) continue;
                    int b = src.word(x + ix, y + iy - 1, z + iz);
                    if (b != Integer.MIN_VALUE && (b & 0xC) != 0) continue;
                    int d = ix * ix + iz * iz + iy * iy;
                    // Insertion sort into the sorted list. When full, a candidate no closer than
                    // the eighth is skipped, otherwise the last entry falls off. Example: dd
                    // {1,4,9} and d 5 gives k 3, 9 shifts to slot 3, and 5 goes into slot 2.
                    int k = Math.min(n, 7);
                    if (n == 8 && d >= dd[7]) continue;
                    while (k > 0 && dd[k - 1] > d) {
                        dx[k] = dx[k - 1];
                        dy[k] = dy[k - 1];
                        dz[k] = dz[k - 1];
                        dd[k] = dd[k - 1];
                        k--;
                    }
                    dx[k] = x + ix;
                    dy[k] = y + iy;
                    dz[k] = z + iz;
                    dd[k] = d;
                    if (n < 8) n++;
                }
            }
        }
        // Only the four nearest candidates are probed.
        for (int i = 0; i < n && i < 4; i++) {
            RoomProbe.Result r = PROBE.probe(src, dx[i], dy[i], dz[i], true);
            // A probe asking for a retry is passed up so roomCells returns -1.
            if (r.status == 2) return r;
            // Salle fermee, atteignable et contenant l'ancre.
            boolean closed = r.status != 3 && !r.leak && !r.tooBig
                    && r.reachable && PROBE.roomCount() > 0;
            // The anchor must lie inside the room's x/z bounds; y is not checked.
            if (closed && x >= r.minX && x <= r.maxX && z >= r.minZ && z <= r.maxZ) {
                return r;
            }
        }
        return null;
    }

    /**
     * Forge : enclume cherchee par cercles autour de l'ancre, puis fours et places
     * de travail dans un rayon de 4. La porte est une place voisine d'une place
     * adjacente a l'enclume.
     */
    private static int forgeCells(RoomProbe.Source src, Bourg.DevSpecial h, int[] door) {
        // Integer.MIN_VALUE marks "no anvil yet"; the loop conditions stop the outer loops once
        // one is found.
        int ax = Integer.MIN_VALUE;
        int ay = 0;
        int az = 0;
        // Scans square rings of Chebyshev radius 0 to 2 on three levels, so nearer rings win.
        for (int r = 0; r <= 2 && ax == Integer.MIN_VALUE; r++) {
            for (int dy = -1; dy <= 1 && ax == Integer.MIN_VALUE; dy++) {
                for (int dx = -r; dx <= r && ax == Integer.MIN_VALUE; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        int w = src.word(h.ax + dx, h.ay + dy, h.az + dz);
                        // An unloaded block anywhere in the scan makes the whole forge probe retry
                        // later.
                        if (w == Integer.MIN_VALUE) return -1;
                        if (RoomProbe.thing(w) == 1) {
                            ax = h.ax + dx;
                            ay = h.ay + dy;
                            az = h.az + dz;
                            break;
                        }
                    }
                }
            }
        }
        if (ax == Integer.MIN_VALUE) return 0;     // enclume introuvable

        int n = 0;
        CX[n] = ax;
        CY[n] = ay;
        CZ[n] = az;
        // The anvil is always cell 0, with kind 6.
        CK[n++] = 6;
        // Rings of radius 1 to 4 around the anvil, up to 256 cells; per column the first level
        // that fits is kept.
        for (int r = 1; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r || n >= 256) continue;
                    int x = ax + dx;
                    int z = az + dz;
                    for (int dy = -1; dy <= 1; dy++) {
                        int y = ay + dy;
                        int feet = src.word(x, y, z);
                        int head = src.word(x, y + 1, z);
                        int floor = src.word(x, y - 1, z);
                        if (feet == Integer.MIN_VALUE || head == Integer.MIN_VALUE
                                || floor == Integer.MIN_VALUE) continue;
                        int th = RoomProbe.thing(feet);
                        // A thing 2 block at the anvil's level becomes a kind 7 cell.
                        if (dy == 0 && th == 2) {
                            CX[n] = x;
                            CY[n] = y;
                            CZ[n] = z;
                            CK[n++] = 7;
                            break;
                        }
                        // Place debout sur un sol plein ; plus haut, il faut le bit 2 du sol.
                        boolean solidFloor = (floor & 1) != 0
                                && (floor & 0x41FBA0) == 0
                                && (dy <= 0 || (floor & 2) != 0);
                        // Feet and head must both be free of bit 1 and of the listed masks.
                        if (!solidFloor
                                || (feet & 1) != 0 || (head & 1) != 0
                                || (feet & 0x20004) != 0
                                || (head & 0x20000) != 0) continue;
                        CX[n] = x;
                        CY[n] = y;
                        CZ[n] = z;
                        CK[n++] = 0;
                        break;
                    }
                }
            }
        }
        // Door search: take a standing cell i orthogonally next to the anvil, then another
        // standing cell j orthogonally next to i and not in the anvil's column. With the anvil at
        // (0,0) and i at (1,0), j may be (2,0) or (1,1).
        for (int i = 1; i < n; i++) {
            if (CK[i] != 0
                    || Math.abs(CX[i] - ax) + Math.abs(CZ[i] - az) != 1) continue;
            for (int j = 1; j < n; j++) {
                if (j != i && CK[j] == 0
                        && Math.abs(CX[j] - CX[i]) + Math.abs(CZ[j] - CZ[i]) == 1
                        && Math.abs(CX[j] - ax) + Math.abs(CZ[j] - az) != 0) {
                    door[0] = CX[j];
                    door[1] = CY[j];
                    door[2] = CZ[j];
                    return n;
                }
            }
        }
        // Without a door the forge gets no layout, as if there were no room.
        return 0;   // aucune case de porte trouvee
    }

    /** Classe une case de salle d'apres le mot du bloc et celui du bloc au-dessus. */
    static byte kindOf(int feet, int above) {
        // Tests run in order and the first match decides; an unloaded block or one matching none
        // of them is kind 4.
        if (feet == Integer.MIN_VALUE) return 4;
        int th = RoomProbe.thing(feet);
        if ((feet & 0x4000) != 0 || th == 13) return 5;
        if (th == 1) return 6;
        if (th == 2) return 7;
        if ((feet & 0x80) != 0) return 1;
        if ((feet & 0x100) != 0) return 2;
        if ((feet & 0x200) != 0 && above != Integer.MIN_VALUE
                && (above & 0x400) != 0) return 2;
        if ((feet & 0x3800) != 0) return 3;
        if ((feet & 1) == 0 && (feet & 0x1FBA0) == 0) {
            return 0;
        }
        return 4;
    }

    // ---- Presence des joueurs ----------------------------------------------------

    private static void players(Inn inn, ServerLevel level, long now) {
        InnRules.Layout l = inn.layout;
        // The array is reallocated only when the seat count changes; callers reach this only with
        // a layout.
        if (inn.blocked.length != l.seats) inn.blocked = new boolean[l.seats];
        Arrays.fill(inn.blocked, false);
        if (l.seats == 0) return;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            int px = p.getBlockX();
            int py = p.getBlockY();
            int pz = p.getBlockZ();
            // Players more than 22 blocks from the door along x or z are ignored.
            if (Math.abs(px - inn.doorX) > 22 || Math.abs(pz - inn.doorZ) > 22) continue;
            for (int i = 0; i < l.seats; i++) {
                int c = l.seat[i];
                // A player on a seat's column, at most one block above or below, blocks it.
                if (l.x[c] == px && l.z[c] == pz && Math.abs(l.y[c] - py) <= 1) {
                    inn.blocked[i] = true;
                }
            }
        }
        for (Member m : inn.members) {
            if (m.role != 0 || m.seat < 0) continue;
            // A guest whose seat is taken leaves within AHEAD ticks unless it already leaves
            // sooner.
            if (m.seat < inn.blocked.length && inn.blocked[m.seat]
                    && m.leave > now + AHEAD) {
                leaveAt(inn, m, now + AHEAD); // siege pris par un joueur : le client part
            }
        }
    }

    // ---- Baux ---------------------------------------------------------------------

    private static void lost(Inn inn, Figs figs, long now) {
        // A member whose reservation is no longer ours is dropped without calling release, so
        // another holder keeps the figurant.
        Iterator<Member> it = inn.members.iterator();
        while (it.hasNext()) {
            Member m = it.next();
            if (figs.ours(m.fig, m.holdUntil)) {
                // Guests left without a seat by a layout rebuild are sent off.
                if (m.role == 0 && m.seat < 0 && m.leave > now + AHEAD) {
                    leaveAt(inn, m, now + AHEAD);
                }
                continue;
            }
            it.remove();
            inn.dirty = true;
        }
    }

    /** Borne du trajet de retour : courte a la forge. */
    private static int maxWalk(Inn inn) {
        return inn.type == 2 ? 60 : 400;
    }

    private static void leaveAt(Inn inn, Member m, long leave) {
        // Only brings a departure forward, and never before arrival.
        if (leave >= m.leave) return;
        m.leave = Math.max(m.arrive, leave);
        // Seated guests use the real walk to their seat; staff, unseated guests and missing
        // layouts use the fixed bound.
        int walk = m.role != 0 || m.seat < 0 || inn.layout == null
                ? maxWalk(inn)
                : InnRules.seatWalk(inn.layout, m.seat, SCRATCH);
        // A negative walk counts as 0. Leave 1000 with walk 45 gives release 1075.
        m.release = m.leave + Math.max(0, walk) + 30L;
        inn.dirty = true;
    }

    private static void close(Inn inn, Figs figs, long now, boolean lostBuilding) {
        int k = 0;
        for (Member m : inn.members) {
            if (lostBuilding || inn.layout == null) {
                // Sans batiment ou sans salle : depart immediat.
                m.leave = Math.min(m.leave, now);
                m.release = Math.min(m.release, now);
                inn.dirty = true;
            } else if (m.leave > now + AHEAD + k * 30L) {
                leaveAt(inn, m, now + AHEAD + k * 30L); // departs echelonnes
            }
            k++;
        }
        // Release times were just clamped to now, so expire hands every member back before the key
        // is cleared.
        if (lostBuilding) {
            // Les membres sont rendus avant que la cle ne soit effacee.
            expire(inn, figs, now + 1);
            // A zero key lets run remove the entry once it is empty.
            if (inn.key != 0L) {
                inn.key = 0L;
                inn.layout = null;
                inn.dirty = true;
            }
        }
    }

    private static void expire(Inn inn, Figs figs, long now) {
        Iterator<Member> it = inn.members.iterator();
        while (it.hasNext()) {
            Member m = it.next();
            // Members are kept until their release tick, covering the walk out.
            if (now < m.release) continue;
            // Figs ignores this when the reservation no longer matches holdUntil.
            figs.release(m.fig, m.holdUntil, now);
            it.remove();
            inn.dirty = true;
        }
    }

    // ---- Recrutement des clients --------------------------------------------------

    /** Metiers acceptes comme maitre, par ordre de preference. */
    private static byte[] masters(int type) {
        // Order matters: for type 4, every figurant with trade 14 is tried before any with trade
        // 5.
        return switch (type) {
            case 0 -> new byte[]{4};
            case 2 -> new byte[]{3};
            case 3 -> new byte[]{5};
            case 4 -> new byte[]{14, 5};
            default -> new byte[0];
        };
    }

    private static boolean guestOk(int type, byte trade) {
        return switch (type) {
            // Type 2 falls to the default and gets no guests.
            case 0 -> trade != 8
                    && trade != 4;
            case 3 -> trade != 5;
            case 4 -> trade == 8;
            default -> false;  // la forge n'a pas de clients
        };
    }

    private static int roleCount(Inn inn, byte role) {
        int n = 0;
        for (Member m : inn.members) if (m.role == role) n++;
        return n;
    }

    /** Recrute un maitre si le comptoir existe et qu'il reste au moins 1200 tics. */
    private static void master(Inn inn, Figs figs, long now, int until) {
        InnRules.Layout l = inn.layout;
        // Needs a counter spot and at least 1200 ticks before closing; only one master at a time.
        if (l.counter < 0 || until < 1200) return;
        if (roleCount(inn, (byte) 1) > 0) return;
        for (byte want : masters(inn.type)) {
            for (int i = 0; i < figs.size(); i++) {
                int id = figs.idAt(i);
                // The first free figurant in index order with the wanted trade is taken.
                if (figs.trade(id) != want || !figs.free(id, now)) continue;
                Member m = new Member();
                m.fig = id;
                m.role = 1;
                m.arrive = now + AHEAD;
                // The master stays until closing, then gets a fixed walk bound to get out.
                m.leave = now + until;
                m.release = m.leave + maxWalk(inn) + 30L;
                hold(inn, figs, m);
                return;
            }
        }
    }

    /** Recrute un aide de forge, arrive un peu apres le maitre. */
    private static void helper(Inn inn, Figs figs, long now, int until) {
        InnRules.Layout l = inn.layout;
        // Needs the layout's extra spot and at least 1200 ticks left; only one helper.
        if (l.extra < 0 || until < 1200) return;
        if (roleCount(inn, (byte) 2) > 0) return;
        for (int i = 0; i < figs.size(); i++) {
            int id = figs.idAt(i);
            if (figs.trade(id) != 3 || !figs.free(id, now)) continue;
            Member m = new Member();
            m.fig = id;
            m.role = 2;
            // Arrives 60 ticks after the master's AHEAD delay.
            m.arrive = now + AHEAD + 60;
            m.leave = now + until;
            m.release = m.leave + maxWalk(inn) + 30L;
            hold(inn, figs, m);
            return;
        }
    }

    /**
     * Fait entrer au plus un client : siege choisi par {@link InnRules#pickSeat},
     * figurant le moins venu aujourd'hui puis le mieux classe par {@link InnRules#rank}.
     */
    private static void guests(Inn inn, Figs figs, long now, int until, long dayTime) {
        InnRules.Layout l = inn.layout;
        // Needs seats, at least 1500 ticks before closing and 120 ticks since the last arrival, so
        // at most one guest per gap.
        if (l.seats == 0 || until < 1500
                || now - inn.lastArrival < ARRIVE_GAP) return;
        // La taverne n'accueille qu'aux heures d'arrivee.
        if (inn.type == 0 && !InnRules.arrivals(dayTime)) return;

        int active = 0;
        boolean[] taken = new boolean[l.seats];
        // Staff are skipped. Guests still walking out keep their seat taken but no longer count as
        // active.
        for (Member m : inn.members) {
            if (m.role != 0) continue;
            if (m.seat >= 0 && m.seat < taken.length) taken[m.seat] = true;
            if (m.leave > now) active++;
        }
        // Les sieges occupes par des joueurs comptent comme pris.
        if (inn.blocked.length == taken.length) {
            for (int i = 0; i < taken.length; i++) taken[i] |= inn.blocked[i];
        }

        // A quarter of the residents, kept between 2 and 8: 10 residents give 2, 20 give 5, 40
        // give 8.
        int target = Math.min(MAX_GUESTS, Math.max(2, figs.residents() / 4));
        if (active >= target) return;

        // The seed changes every ARRIVE_GAP window, so repeated attempts in one window pick the
        // same seat.
        int seat = InnRules.pickSeat(l, taken, SimHash.mix(inn.seed, now / ARRIVE_GAP));
        if (seat < 0) return;                 // aucun siege libre
        int walk = InnRules.seatWalk(l, seat, SCRATCH);
        // A negative walk means the seat cannot be reached; no one is recruited this tick.
        if (walk < 0) return;                 // siege injoignable

        // Candidats 0..99, au plus deux passages par jour.
        long salt = figs.salt();
        int best = -1;
        long bw = 0;
        for (int i = 0; i < figs.size(); i++) {
            int id = figs.idAt(i);
            if (id < 0 || id >= 100 || !guestOk(inn.type, figs.trade(id))) continue;
            if (!figs.free(id, now) || inn.visits[id] >= 2) continue;
            // The key changes with the day and the building type, so the order changes daily and
            // per building.
            long w = InnRules.rank(salt, inn.day * 8L + inn.type, id);
            // Fewest visits today wins first, and the highest rank breaks ties.
            if (best < 0 || inn.visits[id] < inn.visits[best]
                    || inn.visits[id] == inn.visits[best] && w > bw) {
                best = id;
                bw = w;
            }
        }
        if (best < 0) return;

        Member m = new Member();
        m.fig = best;
        m.role = 0;
        m.seat = seat;
        m.arrive = now + AHEAD;
        // Only type 0 draws a stay length; the other types keep the guest until closing.
        int stay = inn.type == 0
                ? InnRules.stay(salt, inn.day, best, inn.visits[best])
                : until;
        // Example: now 1000, walk 50, stay 600, until 2000. Arrival is 1020 and leave is min(1670,
        // 3000) = 1670, so release is 1670 + 50 + 40 = 1760.
        m.leave = Math.min(m.arrive + walk + stay, now + Math.max(walk + 200, until));
        m.release = m.leave + walk + REST;
        // Counted when recruited, so a guest that never arrives still uses up a visit.
        inn.visits[best]++;
        inn.lastArrival = now;
        hold(inn, figs, m);
    }

    private static void hold(Inn inn, Figs figs, Member m) {
        m.seed = figs.seed(m.fig);
        m.metier = figs.trade(m.fig);
        // The reservation runs 200 ticks past release so the figurant stays ours until expire
        // hands it back.
        m.holdUntil = m.release + 200;
        figs.hold(m.fig, m.holdUntil);
        inn.members.add(m);
        inn.dirty = true;
    }

    // ---- Snapshot -----------------------------------------------------------------

    private static void flush(Inn inn, Figs figs, ServerLevel level) {
        Set<UUID> watchers = figs.watchers();
        // Watchers that left lose their entry and get a full send if they return.
        inn.sent.keySet().retainAll(watchers);
        // Without a change, only watchers with no entry need a packet.
        boolean any = inn.dirty;
        if (!any) {
            for (UUID u : watchers) {
                if (!inn.sent.containsKey(u)) {
                    any = true;
                    break;
                }
            }
        }
        if (!any) return;

        MinecraftServer server = level.getServer();
        List<BourgInnPacket.Member> ms = new ArrayList<>(inn.members.size());
        for (Member m : inn.members) {
            ms.add(new BourgInnPacket.Member((byte) m.fig, m.seed, m.metier, m.role,
                    (byte) m.seat, m.arrive, m.leave));
        }
        // One immutable member list shared by both packet variants.
        List<BourgInnPacket.Member> list = List.copyOf(ms);

        // Each variant is built at most once per flush, on first need.
        BourgInnPacket withLayout = null;
        BourgInnPacket without = null;
        for (UUID u : watchers) {
            Integer had = inn.sent.get(u);
            if (!inn.dirty && had != null) continue;   // rien n'a change
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p == null) continue;
            // A watcher that never got one, or got an older rev, receives the cells; others get
            // empty cell arrays.
            boolean full = had == null || had != inn.rev;
            BourgInnPacket pkt;
            if (full) {
                if (withLayout == null) {
                    withLayout = new BourgInnPacket(inn.bourgId, (byte) inn.type, inn.key,
                            inn.rev, true, inn.doorX, inn.doorY, inn.doorZ,
                            inn.cells, inn.kinds, inn.start, inn.seed, list);
                }
                pkt = withLayout;
            } else {
                if (without == null) {
                    without = new BourgInnPacket(inn.bourgId, (byte) inn.type, inn.key,
                            inn.rev, false, inn.doorX, inn.doorY, inn.doorZ,
                            new byte[0], new byte[0], inn.start, inn.seed, list);
                }
                pkt = without;
            }
            PacketDistributor.sendToPlayer(p, pkt);
            // Players not online are skipped and keep no entry, so they are retried on the next
            // flush.
            inn.sent.put(u, inn.rev);
        }
        // Cleared after sending, so the next tick sends nothing unless state changes.
        inn.dirty = false;
    }

    // ---- Hygiene ------------------------------------------------------------------

    private static void sweep(long now) {
        // Runs only in the first 20 ticks of each 100 and removes inns not ticked for more than
        // STALE ticks.
        if (INNS.isEmpty() || Math.floorMod(now, 100L) >= 20) return;
        INNS.values().removeIf(i -> now - i.lastTick > STALE);
    }

    // ---- Observable ---------------------------------------------------------------

    /** Resume des lieux d'un bourg, en une ligne, pour le debogage. */
    static String debugLine(Bourg bourg) {
        // Lists only inns with a layout; the second count adds masters and helpers, and the title
        // comes from BuildingRules.TITLES by type.
        StringBuilder sb = new StringBuilder("Interieurs :");
        boolean any = false;
        for (int type : TYPES) {
            Inn inn = INNS.get(keyOf(bourg.id, type));
            if (inn == null || inn.layout == null) continue;
            any = true;
            InnRules.Layout l = inn.layout;
            int g = roleCount(inn, (byte) 0);
            int m = roleCount(inn, (byte) 1) + roleCount(inn, (byte) 2);
            sb.append(' ').append(BuildingRules.TITLES[type])
                    .append(" (").append(l.seats).append(" sieges, maitre ")
                    .append(l.counter >= 0 ? "place" : "sans place")
                    .append(", ").append(inn.start >= 0 ? "ouvert" : "ferme")
                    .append(", ").append(g).append(" + ").append(m).append(") ;");
        }
        return any ? sb.toString() : "Interieurs : aucun batiment special habite pour l'instant";
    }
}
