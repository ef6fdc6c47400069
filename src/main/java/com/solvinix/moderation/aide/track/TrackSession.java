/*
 * Follows where items go during a watch session between one staff member and one target player,
 * and turns each change into a RawMove record. Each check samples the inventories of the tracked
 * players into gains and losses and finds item-holding block entities and entities around them. It
 * then compares every holder with its previous contents and pairs gains with losses of the same
 * item key: staff first, then the target, then third parties and holders. Balances left unpaired
 * go through residual rules driven by the Hints set between checks, and Hints are reset after each
 * check. Holders carry a taint per role that follows items from container to container; it is
 * reported when the items leave, or by finish, which runs one last forced check.
 */
package com.solvinix.moderation.aide.track;

import com.google.gson.JsonObject;
import com.solvinix.moderation.aide.AideQueue;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Etat d'une session de suivi entre un staff et une cible.
 */
final class TrackSession {
    /**
     * Role codes for Part. STAFF also indexes the int[] stored per key in a holder's taint (see
     * finish). Node.role() returns -1 for holders, so none of these codes ever matches a holder.
     */
    static final int STAFF = 0;
    static final int PLAYER = 1;
    static final int THIRD = 2;
    /**
     * Half-size in blocks of the cube searched around the staff and the target at each check.
     * ITEM_RADIUS is the smaller cube searched around tainted ground items.
     */
    static final int RADIUS = 10;
    static final int ITEM_RADIUS = 2;

    /** Proximite pour unifier deux perspectives du meme echange. */
    static final double MATCH_DIST = 32.0;
    /** Plafond des holders surveilles. */
    static final int MAX_HOLDERS = 4096;

    final long requestId;
    final UUID staff;
    final UUID player;
    String staffName;
    String playerName;
    final long startedAt;

    /**
     * Keyed by player UUID. The map keeps insertion order, so the staff and the target, added by
     * the constructor, come first. That order decides which nodes are tried first in check.
     */
    final Map<UUID, Part> parts = new LinkedHashMap<>();
    /**
     * Keyed by the holder id: blockId, entityId or the "p:" key built in discoverAround.
     */
    final Map<String, Holders.Holder> holders = new LinkedHashMap<>();
    /**
     * Grows with every addMove and is never trimmed here.
     */
    final List<RawMove> moves = new ArrayList<>();
    final Hints hints = new Hints();
    JsonObject previous;          // rapport sauvegarde
    final Map<UUID, Holders.Taint> pendingEntities = new HashMap<>();
    /**
     * Cleared at the end of every completed check.
     */
    boolean dirty;
    /**
     * Set by every addMove.
     */
    boolean changedSinceSave;
    int phase;
    ItemStack lastHand;
    ItemStack lastOffHand;

    /** Une perspective: un staff, la cible ou un tiers de la zone. */
    static final class Part {
        final UUID id;
        String name;
        final int role;
        /**
         * Null until the first sample. That first call only records the baseline and produces no
         * gain or loss.
         */
        Counts base;
        final Counts gain = new Counts();
        final Counts loss = new Counts();
        Vec3 pos = Vec3.ZERO;
        String dim = "";
        long lastSeen;

        Part(UUID id, String name, int role) {
            this.id = id;
            this.name = name;
            this.role = role;
        }

        /**
         * Accumulates into gain and loss until check clears them, so several samples between
         * checks add up. Example: base 5 of a key and now 8 adds 3 to gain; base 64 and now 60
         * adds 4 to loss. Both are stored as positive amounts.
         */
        void sample(ServerPlayer p) {
            Counts now = AideTrack.deepNow(p);
            pos = p.position();
            dim = p.level().dimension().location().toString();
            if (base == null) {
                base = now;
                return;
            }
            Counts d = Counts.diff(base, now);
            for (Object2IntMap.Entry<ItemKey> e : d.n.object2IntEntrySet()) {
                int v = e.getIntValue();
                if (v > 0) {
                    gain.add(e.getKey(), d.sample(e.getKey()), v);
                } else {
                    loss.add(e.getKey(), d.sample(e.getKey()), -v);
                }
            }
            // The new snapshot becomes the baseline, so the next sample only sees later changes.
            base = now;
        }
    }

    /** Indices notes pendant l'action, remis a zero a chaque controle. */
    static final class Hints {
        boolean craft;       // fabrication
        boolean consume;    // un consommable vient de partir
        boolean trade;      // echange avec un villageois
        boolean use;        // un clic vient d'avoir lieu
        boolean breakBlock; // un minage venait d'avoir lieu
        boolean command;    // une commande vient d'etre lancee
        boolean enchant;    // un enchantement
        boolean toolBroke;  // un outil a casse
        String commandText = "";

        void reset() {
            // Runs after every completed check, so a hint only affects the check that follows the
            // action.
            craft = consume = trade = use = breakBlock = command = enchant = toolBroke = false;
            commandText = "";
        }
    }

    /** Un deplacement constate, avant dedoublonnage. */
    static final class RawMove {
        final String kind, from, to, via;
        final ItemKey key;
        final ItemStack sample;
        final int count;
        final String where, near;
        final long at;

        RawMove(String kind, String from, String to, String via, ItemKey key, ItemStack sample,
                int count, String where, String near) {
            this.kind = kind;
            this.from = from;
            this.to = to;
            this.via = via;
            this.key = key;
            // Keeps a one-item copy so later changes to the caller's stack cannot alter the
            // record; a null sample becomes ItemStack.EMPTY.
            this.sample = sample == null ? ItemStack.EMPTY : sample.copyWithCount(1);
            this.count = count;
            this.where = where;
            this.near = near;
            // Wall-clock time at which the move was recorded, not when the items actually moved.
            this.at = System.currentTimeMillis();
        }
    }

    TrackSession(long requestId, UUID staff, String staffName, UUID player, String playerName) {
        this.requestId = requestId;
        this.staff = staff;
        this.player = player;
        this.staffName = staffName;
        this.playerName = playerName;
        this.startedAt = System.currentTimeMillis();
        // If the staff and the target share a UUID, the second put replaces the staff Part with a
        // PLAYER one.
        parts.put(staff, new Part(staff, staffName, STAFF));
        parts.put(player, new Part(player, playerName, PLAYER));
    }

    Part part(UUID id) {
        return parts.get(id);
    }

    /**
     * New third parties are sampled at once, so their baseline is their inventory at the moment
     * they join. Only changes after joining count.
     */
    Part ensurePart(ServerPlayer p) {
        Part pt = parts.get(p.getUUID());
        if (pt == null) {
            pt = new Part(p.getUUID(), p.getGameProfile().getName(), THIRD);
            parts.put(p.getUUID(), pt);
            pt.sample(p);
        }
        // Game time of the player's own level. cleanup compares it with overworld time for its
        // 200-tick grace period.
        pt.lastSeen = p.serverLevel().getGameTime();
        return pt;
    }

    void addMove(String kind, String from, String to, String via, ItemKey key, ItemStack sample,
                 int count, String where, String near) {
        moves.add(new RawMove(kind, from, to, via, key, sample, count, where, near));
        changedSinceSave = true;
    }

    /** La zone d'observation: le point est-il proche d'un joueur suivi ? */
    boolean inZone(ServerLevel level, Vec3 p) {
        // Only the staff and the target define the zone: a sphere of 12 blocks, wider than the
        // RADIUS cube. A Part never sampled still has dim "" and matches nothing.
        String dim = level.dimension().location().toString();
        for (Part pt : parts.values()) {
            if (pt.role == THIRD) continue;
            if (dim.equals(pt.dim) && pt.pos.distanceToSqr(p) <= 12.0 * 12.0) return true;
        }
        return false;
    }

    /** Le point tombe-t-il pres d'un holder encore marque ? */
    boolean nearPinned(ServerLevel level, Vec3 p) {
        // Tests taint.any() rather than the pinned flag. Only holders in the same dimension within
        // 3 blocks count.
        String dim = level.dimension().location().toString();
        for (Holders.Holder h : holders.values()) {
            if (!h.taint.any() || !dim.equals(h.lastDim)) continue;
            if (h.lastPos.distanceToSqr(p) <= 3.0 * 3.0) return true;
        }
        return false;
    }

    void addHolder(Holders.Holder h, Counts base) {
        // Duplicate ids and holders beyond MAX_HOLDERS are dropped. The given base is what the
        // next check diffs against.
        if (holders.containsKey(h.id) || holders.size() >= MAX_HOLDERS) return;
        h.base = base;
        holders.put(h.id, h);
    }

    /**
     * Un holder apparu pendant la session: sa base est vide, tout son contenu
     * compte donc comme une entree.
     */
    void addFresh(Holders.Holder h, UUID by) {
        // A second call for a known holder can only fill in a missing placer; it never replaces
        // one.
        Holders.Holder old = holders.get(h.id);
        if (old != null) {
            // Deja enregistre: on complete seulement l'auteur de la pose.
            if (by != null && old.placedBy == null) old.placedBy = by;
            return;
        }
        // The empty base makes the next diff report the whole content as a gain. pinned keeps a
        // block holder through cleanup even without taint.
        h.fresh = true;
        h.placedBy = by;
        h.pinned = true;
        addHolder(h, new Counts());
    }

    /** Zone cubique survolee lors d'un controle. */
    private record Scan(ServerLevel level, BlockPos c, int r) {
        /**
         * Cube test: within r on every axis and on the same level instance.
         */
        boolean covers(ServerLevel l, BlockPos p) {
            return l == level
                    && Math.abs(p.getX() - c.getX()) <= r
                    && Math.abs(p.getY() - c.getY()) <= r
                    && Math.abs(p.getZ() - c.getZ()) <= r;
        }
    }

    /**
     * discover rotates these, so scannedBefore sees the areas of the previous check and scannedNow
     * those of the current one.
     */
    private List<Scan> lastScan = new ArrayList<>();   // survol du controle precedent
    private List<Scan> scan = new ArrayList<>();       // survol du controle en cours

    private boolean scannedBefore(ServerLevel l, BlockPos p) {
        for (Scan s : lastScan) if (s.covers(l, p)) return true;
        return false;
    }

    private boolean scannedNow(ServerLevel l, BlockPos p) {
        for (Scan s : scan) if (s.covers(l, p)) return true;
        return false;
    }

    /**
     * Decouvre conteneurs et entites d'items autour des joueurs suivis, et autour
     * des items marques au sol.
     */
    private void discover(MinecraftServer server, HolderLookup.Provider reg) {
        // Rotated before any discoverAround call adds to scan.
        lastScan = scan;
        scan = new ArrayList<>();
        for (Part pt : parts.values()) {
            if (pt.role == THIRD) continue;
            ServerPlayer sp = server.getPlayerList().getPlayer(pt.id);
            // Offline tracked players add no search area.
            if (sp == null) continue;
            discoverAround(sp.serverLevel(), sp.blockPosition(), RADIUS, reg);
        }
        // Autour des items au sol encore marques.
        List<Holders.Holder> items = new ArrayList<>();
        for (Holders.Holder h : holders.values()) {
            if (h instanceof Holders.EntityHolder eh
                    && eh.entity instanceof ItemEntity
                    && h.taint.any() && !h.gone()) items.add(h);
        }
        for (Holders.Holder h : items) {
            Entity e = ((Holders.EntityHolder) h).entity;
            if (e.level() instanceof ServerLevel sl) {
                discoverAround(sl, e.blockPosition(), ITEM_RADIUS, reg);
            }
        }
    }

    private void discoverAround(ServerLevel level, BlockPos c, int r, HolderLookup.Provider reg) {
        // Recorded even if no chunk is loaded, so the next check treats the whole cube as already
        // seen.
        scan.add(new Scan(level, c.immutable(), r));
        // Chunks deja charges seulement.
        int minCx = (c.getX() - r) >> 4, maxCx = (c.getX() + r) >> 4;
        int minCz = (c.getZ() - r) >> 4, maxCz = (c.getZ() + r) >> 4;
        // The farthest point of the cube is its corner, at squared distance 3r², for example 300
        // when r=10.
        long r2 = (long) r * r * 3L; // distance au carre du coin du cube
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // Unloaded chunks are skipped so getChunk never has to load one.
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk ch = level.getChunk(cx, cz);
                for (var be : ch.getBlockEntities().values()) {
                    BlockPos p = be.getBlockPos();
                    if (Math.abs(p.getX() - c.getX()) > r || Math.abs(p.getY() - c.getY()) > r
                            || Math.abs(p.getZ() - c.getZ()) > r) continue;
                    if (p.distSqr(c) > r2) continue;
                    String id = Holders.blockId(level, p);
                    if (holders.containsKey(id)) continue;
                    if (Holders.holdsItems(be)) {
                        Holders.BlockHolder h = new Holders.BlockHolder(level, p);
                        // No holder is tracked at this position even though it lay in last check's
                        // area, so the block counts as placed since then.
                        if (scannedBefore(level, p)) {
                            // Position deja survolee au controle precedent sans ce bloc:
                            // il vient d'etre pose, tout son contenu est une entree.
                            addFresh(h, null);
                            // Le bloc pose est suivi lui aussi, pour que sa reprise soit comptee.
                            Item it = be.getBlockState().getBlock().asItem();
                            // One key per level instance and packed position. The containsKey
                            // check keeps one PlacedBlock per spot; blocks with no item form are
                            // not tracked.
                            String pid = "p:" + System.identityHashCode(level) + ":" + p.asLong();
                            if (it != Items.AIR && !holders.containsKey(pid)) {
                                ItemStack one = new ItemStack(it);
                                addFresh(new Holders.PlacedBlock(level, p, be.getBlockState().getBlock(),
                                        ItemKey.of(one), one), null);
                            }
                            // Skips the baseline read so the fresh holder keeps its empty base.
                            continue;
                        }
                        // A null read leaves the holder untracked.
                        Counts now = h.read(reg);
                        if (now != null) addHolder(h, now);
                    }
                }
            }
        }
        // AABB(c) is the single block at c; inflating it by r covers about the same cube as the
        // block-entity search.
        AABB box = new AABB(c).inflate(r);
        // Entities found here always start from their current contents and are never treated as
        // freshly placed.
        for (Entity e : level.getEntities((Entity) null, box, Holders::holdsItems)) {
            String id = Holders.entityId(e);
            if (holders.containsKey(id)) continue;
            Holders.EntityHolder h = new Holders.EntityHolder(e);
            Counts now = h.read(reg);
            if (now != null) addHolder(h, now);
        }
    }

    // ---- Moteur de controle ----

    private static final class Node {
        /**
         * One side of a possible transfer, either a Part or a Holder. left is the amount still
         * unpaired and is consumed by pass.
         */
        final Part part;
        final Holders.Holder holder;
        final Vec3 pos;
        final String dim;
        int left;

        Node(Part part, Holders.Holder holder, int amount) {
            this.part = part;
            this.holder = holder;
            // Position and dimension are copied when the node is built and do not follow later
            // moves.
            this.pos = part != null ? part.pos : holder.lastPos;
            this.dim = part != null ? part.dim : holder.lastDim;
            this.left = amount;
        }

        int role() {
            return part == null ? -1 : part.role;
        }

        /**
         * && binds tighter than ||. This stops a node from pairing with itself, which can happen
         * when a Part built up both a gain and a loss of one key between checks.
         */
        boolean same(Node o) {
            return part != null && (part == o.part) || holder != null && holder == o.holder;
        }
    }

    /**
     * Compare les inventaires et enregistre les mouvements. Sans force, renvoie
     * false si un joueur suivi a un menu ouvert.
     */
    boolean check(MinecraftServer server, boolean force) {
        HolderLookup.Provider reg = server.registryAccess();
        // Returns false before any sampling or reset, so deltas and hints wait for a later check.
        if (!force) {
            for (Part pt : parts.values()) {
                if (pt.role == THIRD) continue;
                ServerPlayer sp = server.getPlayerList().getPlayer(pt.id);
                if (sp != null && sp.containerMenu != sp.inventoryMenu) return false;
            }
        }
        // Overworld game time, used by cleanup for third-party timeouts.
        long gt = server.overworld().getGameTime();
        for (Part pt : parts.values()) {
            ServerPlayer sp = server.getPlayerList().getPlayer(pt.id);
            if (sp == null) continue;
            pt.sample(sp);
        }
        // Runs after sampling, so holders found now get their current contents as baseline and are
        // not counted as gains.
        discover(server, reg);

        Map<ItemKey, List<Node>> gains = new LinkedHashMap<>();
        Map<ItemKey, List<Node>> losses = new LinkedHashMap<>();
        Map<ItemKey, ItemStack> samples = new LinkedHashMap<>();
        for (Part pt : parts.values()) {
            collect(pt.gain, n -> new Node(pt, null, n), gains, samples);
            collect(pt.loss, n -> new Node(pt, null, n), losses, samples);
            // Cleared once turned into nodes, so the same delta is never paired twice.
            pt.gain.clear();
            pt.loss.clear();
        }
        for (Holders.Holder h : holders.values()) {
            // Reset each check, so sentTo only lists packages that left during this check.
            h.sentTo = null;
            Counts now = h.read(reg);
            if (now == null) continue;
            Counts d = Counts.diff(h.base, now);
            // Example: base 10 iron and now 4 gives v=-6, so a loss node of 6; the base becomes 4.
            h.base = now;
            if (d.isEmpty()) continue;
            for (Object2IntMap.Entry<ItemKey> e : d.n.object2IntEntrySet()) {
                int v = e.getIntValue();
                samples.putIfAbsent(e.getKey(), d.sample(e.getKey()));
                if (v < 0) sentFrom(h, d.sample(e.getKey()));
                (v > 0 ? gains : losses)
                        .computeIfAbsent(e.getKey(), k -> new ArrayList<>())
                        .add(new Node(null, h, Math.abs(v)));
            }
        }

        // Union of keys in first-seen order; match returns at once for keys with only gains or
        // only losses.
        Set<ItemKey> keys = new LinkedHashSet<>(gains.keySet());
        keys.addAll(losses.keySet());
        for (ItemKey k : keys) {
            match(server, k, samples.get(k), gains.getOrDefault(k, List.of()), losses.getOrDefault(k, List.of()));
        }
        // Runs after every key is matched, so it only sees what all the passes left.
        residuals(server, gains, losses, samples);

        hints.reset();
        dirty = false;
        cleanup(server, gt);
        return true;
    }

    /**
     * Retient l'adresse de destination d'un colis qui vient de quitter "h".
     */
    private static void sentFrom(Holders.Holder h, ItemStack sample) {
        // A null address means the sample is not a package. Distinct addresses are joined so that,
        // once lostMarks quotes them, A then B reads "A", "B". Only an address equal to the whole
        // current value is skipped.
        String a = StockOrders.packageAddress(sample);
        if (a == null || a.equals(h.sentTo)) return;
        h.sentTo = h.sentTo == null ? a : h.sentTo + "\", \"" + a;
    }

    /** Convertit les deltas bruts en noeuds d'echange, et retient les echantillons. */
    private static void collect(Counts c, NodeMaker mk, Map<ItemKey, List<Node>> into,
                                Map<ItemKey, ItemStack> samples) {
        for (Object2IntMap.Entry<ItemKey> e : c.n.object2IntEntrySet()) {
            // Only positive amounts become nodes; losses are already stored as positive in
            // Part.loss.
            if (e.getIntValue() <= 0) continue;
            samples.putIfAbsent(e.getKey(), c.sample(e.getKey()));
            into.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(mk.make(e.getIntValue()));
        }
    }

    private interface NodeMaker {
        Node make(int amount);
    }

    // ---- Appariement ----

    private void match(MinecraftServer server, ItemKey k, ItemStack sample,
                       List<Node> gains, List<Node> losses) {
        // Each role is tried first as receiver, then as giver. Holders are only chosen as
        // receivers in the last pass; holder losses are paired only as candidates of other nodes.
        if (gains.isEmpty() || losses.isEmpty()) return;
        // Le staff passe en premier.
        pass(server, k, sample, gains, losses, g -> g.role() == STAFF, true);
        pass(server, k, sample, losses, gains, l -> l.role() == STAFF, false);
        // Puis la cible.
        pass(server, k, sample, gains, losses, g -> g.role() == PLAYER, true);
        pass(server, k, sample, losses, gains, l -> l.role() == PLAYER, false);
        // Tiers et conteneurs entre eux.
        pass(server, k, sample, gains, losses, g -> g.role() == THIRD, true);
        pass(server, k, sample, losses, gains, l -> l.role() == THIRD, false);
        pass(server, k, sample, gains, losses, g -> g.holder != null, true);
    }

    private void pass(MinecraftServer server, ItemKey k, ItemStack sample,
                      List<Node> mine, List<Node> other, NodeTest test, boolean mineGains) {
        for (Node m : mine) {
            // Nodes already used up or not selected by this pass are skipped.
            if (m.left <= 0 || !test.ok(m)) continue;
            List<Node> cands = new ArrayList<>();
            for (Node o : other) {
                // Candidates must be a different node in the same dimension, within MATCH_DIST.
                if (o.left <= 0 || o.same(m) || !o.dim.equals(m.dim)) continue;
                if (o.pos.distanceTo(m.pos) > MATCH_DIST) continue;
                // Two third parties are never paired with each other.
                if (o.part != null && m.part != null && o.part.role == THIRD && m.part.role == THIRD) continue;
                cands.add(o);
            }
            Node mm = m;
            // Candidates with the exact same amount come first, then the nearest. Example: m has 5
            // and the candidates have 3 at 2 blocks and 5 at 10 blocks; the 5 is taken first and
            // uses up m.
            cands.sort(Comparator.<Node>comparingInt(o -> o.left == mm.left ? 0 : 1)
                    .thenComparingDouble(o -> o.pos.distanceToSqr(mm.pos)));
            for (Node o : cands) {
                if (m.left <= 0) break;
                int n = Math.min(m.left, o.left);
                m.left -= n;
                o.left -= n;
                // When mine holds gains, the candidate is the giver; otherwise mine is.
                if (mineGains) {
                    transfer(server, o, m, k, sample, n);
                } else {
                    transfer(server, m, o, k, sample, n);
                }
            }
        }
    }

    private interface NodeTest {
        boolean ok(Node n);
    }

    /** Les joueurs a portee d'une position. */
    String near(MinecraftServer server, String dim, Vec3 pos) {
        // Any online player in the same dimension within 16 blocks, the tracked players included.
        // Returns an empty string when nobody is there.
        List<String> names = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.level().dimension().location().toString().equals(dim)) continue;
            if (p.position().distanceToSqr(pos) <= 16.0 * 16.0) names.add(p.getGameProfile().getName());
        }
        return String.join(", ", names);
    }

    /** Position lisible pour un mouvement: dimension et coordonnees. */
    static String where(String dim, Vec3 pos) {
        // Uses floor rather than a cast so negative coordinates round down: -0.5 becomes -1.
        return AideQueue.dimName(dim) + " "
                + (int) Math.floor(pos.x) + " " + (int) Math.floor(pos.y) + " " + (int) Math.floor(pos.z);
    }

    private String nameOf(Node n) {
        return n.part != null ? n.part.name : n.holder.label();
    }

    private void transfer(MinecraftServer server, Node from, Node to, ItemKey k, ItemStack sample, int n) {
        // Position du receveur si le staff donne, sinon de la source.
        Node at = from.role() == STAFF ? to : from;
        String where = where(at.dim, at.pos);
        String near = near(server, at.dim, at.pos);
        // Le staff donne: a un joueur, ou marque le conteneur.
        if (from.role() == STAFF) {
            if (to.part != null) {
                addMove("donne", staffName, to.part.name, "direct", k, sample, n, where, near);
            } else {
                // Items the staff puts into a holder only mark it. They are reported later, when
                // they leave or at finish.
                to.holder.taint.add(STAFF, k, n, sample);
            }
            return;
        }
        if (to.role() == STAFF) {
            if (from.part != null) {
                addMove("recu", from.part.name, staffName, "direct", k, sample, n, where, near);
                return;
            }
            Holders.Holder h = from.holder;
            // The staff taking back its own marked items reports nothing. Example: 3 staff-marked
            // and 2 target-marked, staff takes 8: own=3, rest=5, fromPlayer=2; the remaining 3 are
            // reported as taken from the holder.
            int own = h.taint.take(STAFF, k, n);
            int rest = n - own;
            int fromPlayer = h.taint.take(PLAYER, k, rest);
            if (fromPlayer > 0) {
                addMove("recu", playerName, staffName, h.label(), k, sample, fromPlayer, where, near);
            }
            if (rest - fromPlayer > 0) {
                addMove("recu", h.label(), staffName, viaOf(h), k, sample, rest - fromPlayer, where, near);
            }
            return;
        }
        if (from.holder != null && to.part != null) {
            // conteneur -> joueur
            int fromStaff = from.holder.taint.take(STAFF, k, n);
            if (fromStaff > 0) {
                addMove("livre", staffName, to.part.name, from.holder.label(), k, sample, fromStaff, where, near);
            }
            // The target's mark is only cleared when someone other than the target takes the
            // items.
            if (to.role() != PLAYER) {
                from.holder.taint.take(PLAYER, k, n - fromStaff);
            }
            return;
        }
        if (from.holder != null) {
            // conteneur -> conteneur, on deplace le taint tel quel.
            int s = from.holder.taint.take(STAFF, k, n);
            int p = from.holder.taint.take(PLAYER, k, n - s);
            to.holder.taint.add(STAFF, k, s, sample);
            to.holder.taint.add(PLAYER, k, p, sample);
            if (s > 0 || p > 0) to.holder.pinned = true;
            return;
        }
        // A target filling a holder only marks it. Pairings not handled above record nothing.
        if (from.role() == PLAYER && to.holder != null) {
            to.holder.taint.add(PLAYER, k, n, sample);
            to.holder.pinned = true;
        }
    }

    private static String viaOf(Holders.Holder h) {
        if (h instanceof Holders.EntityHolder eh
                && eh.entity instanceof ItemEntity) {
            return "ramassage";
        }
        if (h instanceof Holders.PlacedBlock) return "bloc casse";
        return "conteneur";
    }

    // ---- Fallbacks ----

    private void residuals(MinecraftServer server,
                           Map<ItemKey, List<Node>> gains, Map<ItemKey, List<Node>> losses,
                           Map<ItemKey, ItemStack> samples) {
        // Soldes restes non apparies apres les passes.
        Part s = parts.get(staff);
        // Computed once and used for every staff residual.
        String sWhere = s == null ? "" : where(s.dim, s.pos);
        String sNear = s == null ? "" : near(server, s.dim, s.pos);
        // Each entry is {ItemKey, Integer remaining amount}.
        List<Object[]> sGain = new ArrayList<>();
        List<Object[]> sLoss = new ArrayList<>();
        for (var e : gains.entrySet()) {
            for (Node g : e.getValue()) {
                if (g.left <= 0) continue;
                if (g.role() == STAFF) sGain.add(new Object[]{e.getKey(), g.left});
                else if (g.role() == PLAYER && hints.command) {
                    addMove("donne", staffName, playerName, "commande " + hints.commandText,
                            e.getKey(), samples.get(e.getKey()), g.left, where(g.dim, g.pos), near(server, g.dim, g.pos));
                } else if (g.holder != null && hints.command) {
                    // conteneur rempli par une commande
                    g.holder.taint.add(STAFF, e.getKey(), g.left, samples.get(e.getKey()));
                    g.holder.pinned = true;
                    addMove("donne", staffName, g.holder.label(), "commande " + hints.commandText,
                            e.getKey(), samples.get(e.getKey()), g.left, g.holder.where(),
                            near(server, g.holder.lastDim, g.holder.lastPos));
                } else if (g.holder != null && g.holder.placedBy != null) {
                    placedGain(server, g, e.getKey(), samples.get(e.getKey()));
                }
            }
        }
        for (var e : losses.entrySet()) {
            for (Node l : e.getValue()) {
                if (l.left <= 0) continue;
                if (l.role() == STAFF) sLoss.add(new Object[]{e.getKey(), l.left});
                else if (l.role() == PLAYER && hints.command) {
                    addMove("commande", playerName, "supprime", "commande " + hints.commandText,
                            e.getKey(), samples.get(e.getKey()), l.left, where(l.dim, l.pos), near(server, l.dim, l.pos));
                } else if (l.holder != null) {
                    lostMarks(server, l, e.getKey(), samples.get(e.getKey()));
                }
            }
        }
        // Perte et gain du staff, meme item et meme quantite: modification.
        Iterator<Object[]> it = sLoss.iterator();
        while (it.hasNext()) {
            Object[] lo = it.next();
            Iterator<Object[]> jt = sGain.iterator();
            while (jt.hasNext()) {
                Object[] ga = jt.next();
                if (((ItemKey) lo[0]).sameItem((ItemKey) ga[0]) && (int) lo[1] == (int) ga[1]) {
                    addMove("usage", staffName, staffName, "modifie",
                            (ItemKey) ga[0], samples.get((ItemKey) ga[0]), (int) ga[1], sWhere, sNear);
                    it.remove();
                    jt.remove();
                    break;
                }
            }
        }
        // After a click, any loss and gain of equal amount pair up whatever the items. The reason
        // names the lost item's id.
        if (hints.use) {
            // Apres un clic, meme quantite d'un autre item: transformation.
            it = sLoss.iterator();
            while (it.hasNext()) {
                Object[] lo = it.next();
                Iterator<Object[]> jt = sGain.iterator();
                while (jt.hasNext()) {
                    var ga = jt.next();
                    if ((int) lo[1] == (int) ga[1]) {
                        addMove("usage", staffName, staffName, "transforme ("
                                        + ((ItemKey) lo[0]).itemId() + ")",
                                (ItemKey) ga[0], samples.get((ItemKey) ga[0]), (int) ga[1], sWhere, sNear);
                        it.remove();
                        jt.remove();
                        break;
                    }
                }
            }
        }
        // Whatever is still unpaired is reported alone.
        for (Object[] g : sGain) {
            residual(true, (ItemKey) g[0], samples.get((ItemKey) g[0]), (int) g[1], sWhere, sNear);
        }
        for (Object[] l : sLoss) {
            residual(false, (ItemKey) l[0], samples.get((ItemKey) l[0]), (int) l[1], sWhere, sNear);
        }
    }

    private void residual(boolean gain, ItemKey k, ItemStack sample, int n, String where, String near) {
        // Hints are tried in this order: command, craft, trade, enchant, then consume and tool
        // break for losses only.
        String via = null;
        String kind = "usage";
        if (hints.command) {
            via = "commande " + hints.commandText;
            kind = gain ? "recu" : "commande";
        } else if (hints.craft) via = "fabrication";
        else if (hints.trade) via = "echange villageois";
        else if (hints.enchant) via = "enchantement";
        else if (!gain && hints.consume) via = "consomme";
        else if (!gain && hints.toolBroke) via = "outil casse";

        if (via == null) {
            kind = "inconnu";
            via = gain
                    ? (hints.breakBlock ? "minage"
                    : hints.use ? "apres un clic, origine inconnue" : "origine inconnue")
                    : hints.use ? "apres un clic, destination inconnue" : "destination inconnue";
        }
        // Only the command hint sets another kind, so this branch is the command case.
        if (!"usage".equals(kind) && !"inconnu".equals(kind)) {
            if (gain) {
                addMove(kind, "commande", staffName, via, k, sample, n, where, near);
            } else {
                addMove(kind, staffName, "supprime", via, k, sample, n, where, near);
            }
        } else {
            // Losses are recorded with a negative amount. Example: the staff loses 4 with the
            // craft hint gives kind usage from staff to "?" with -4.
            addMove(kind, gain ? "?" : staffName, gain ? staffName : "?",
                    via, k, sample, gain ? n : -n, where, near);
        }
    }

    /**
     * Gain non apparie dans un holder pose pendant la session: attribue a celui
     * qui l'a pose, staff ou cible.
     */
    private void placedGain(MinecraftServer server, Node g, ItemKey k, ItemStack sample) {
        Holders.Holder h = g.holder;
        // The staff's items are marked and reported as created; the target's are only marked; any
        // other placer changes nothing.
        if (h.placedBy.equals(staff)) {
            h.taint.add(STAFF, k, g.left, sample);
            addMove("donne", staffName, h.label(), "cree sans perte (creatif)", k, sample, g.left,
                    h.where(), near(server, h.lastDim, h.lastPos));
        } else if (h.placedBy.equals(player)) {
            h.taint.add(PLAYER, k, g.left, sample);
        }
    }

    private void lostMarks(MinecraftServer server, Node l, ItemKey k, ItemStack sample) {
        Holders.Holder h = l.holder;
        // Marks are used up staff first and target second, but only the staff part is reported.
        int s = h.taint.take(STAFF, k, l.left);
        h.taint.take(PLAYER, k, l.left - s);
        if (s <= 0) return;
        String via;
        if (h instanceof Holders.EntityHolder eh && eh.entity.isRemoved()) {
            // KILLED is reported as destroyed; any other removal reason as vanished.
            Entity.RemovalReason why = eh.entity.getRemovalReason();
            via = why == Entity.RemovalReason.KILLED
                    ? "detruit (" + h.label() + ")" : "disparu (" + h.label() + ")";
        } else if (h.gone()) {
            via = h.label() + " detruit";
        } else if (h.sentTo != null) {
            via = "envoye par colis depuis " + h.label()
                    + " vers adresse \"" + h.sentTo + "\"";
        } else {
            // Sorti par un autre chemin.
            via = "sorti de " + h.label() + " vers ?";
        }
        addMove("perdu", staffName, "?", via, k, sample, s, h.where(), near(server, h.lastDim, h.lastPos));
    }

    // ---- Maintenance ----

    private void cleanup(MinecraftServer server, long gt) {
        Iterator<Holders.Holder> it = holders.values().iterator();
        while (it.hasNext()) {
            Holders.Holder h = it.next();
            // Marked holders are always kept.
            if (h.taint.any()) continue;
            if (h.gone()) { it.remove(); continue; }
            // Les blocs epingles restent suivis.
            if (h.pinned && !(h instanceof Holders.EntityHolder)) continue;
            // Garde tant qu'il reste dans la zone.
            ServerLevel lvl = Holders.levelOf(server, h.lastDim);
            // An unmarked holder is dropped once it leaves both the zone and the area scanned by
            // this check, or its dimension cannot be resolved.
            if (lvl != null && (inZone(lvl, h.lastPos)
                    || scannedNow(lvl, BlockPos.containing(h.lastPos)))) continue;
            it.remove();
        }
        // The staff and the target are never removed. A third party is dropped when offline, or
        // when it has been outside the zone for more than 200 ticks.
        Iterator<Part> it2 = parts.values().iterator();
        while (it2.hasNext()) {
            Part pt = it2.next();
            if (pt.role != THIRD) continue;
            ServerPlayer sp = server.getPlayerList().getPlayer(pt.id);
            if (sp == null || (!inZone(sp.serverLevel(), sp.position()) && gt - pt.lastSeen > 200)) {
                it2.remove();
            } else if (!inZone(sp.serverLevel(), sp.position())) {
                // Recemment parti: on le garde.
            } else {
                // Refreshed while inside the zone, which restarts the grace period.
                pt.lastSeen = gt;
            }
        }
    }

    /** Integre les joueurs presents dans la zone comme tiers suivis. */
    void scanThirds(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Players already tracked and spectators are skipped.
            if (parts.containsKey(p.getUUID()) || p.isSpectator()) continue;
            if (inZone(p.serverLevel(), p.position())) ensurePart(p);
        }
    }

    /**
     * Cloture de la session: passe ultime, puis ce qui reste marque du staff est
     * range en depot ou cite par son usage.
     */
    void finish(MinecraftServer server) {
        // Players in the zone at the end are added first so the forced check includes them.
        scanThirds(server);
        // Forced, so open menus cannot block the last check.
        check(server, true);
        for (Holders.Holder h : holders.values()) {
            for (Map.Entry<ItemKey, int[]> e : h.taint.n.entrySet()) {
                // Only staff-marked amounts are reported. A holder with a usage records it with a
                // negative amount and no nearby players; otherwise the amount is reported as a
                // deposit.
                int s = e.getValue()[STAFF];
                if (s <= 0) continue;
                // Un holder avec un usage connu le cite, sinon depot.
                String usage = h.usageAtEnd();
                ItemStack sample = h.taint.samples.get(e.getKey());
                if (usage != null) {
                    addMove("usage", staffName, h.label(), usage, e.getKey(), sample,
                            -s, h.where(), "");
                } else {
                    addMove("depot", staffName, h.label(), "encore la a la fin", e.getKey(), sample,
                            s, h.where(), near(server, h.lastDim, h.lastPos));
                }
            }
        }
    }

    /** Entites d'items marquees ou posees. */
    Set<UUID> markedItems() {
        // Item entities that are marked or have a known placer.
        Set<UUID> out = new HashSet<>();
        for (Holders.Holder h : holders.values()) {
            if (h instanceof Holders.EntityHolder eh
                    && eh.entity instanceof ItemEntity
                    && (h.taint.any() || h.placedBy != null)) {
                out.add(eh.entity.getUUID());
            }
        }
        return out;
    }

    static ChunkPos chunk(BlockPos p) {
        return new ChunkPos(p);
    }
}
