/*
 * Keeps the client's copy of towns ("bourgs") and their walking figures, and animates those
 * figures each client tick from the trips the server sends. Network handlers (snapshot, trips,
 * social, guests, react, greet, forget) write into a static map of Bourg objects, keyed by id and
 * kept in insertion order. tick() then runs update() for each figure. update() places the figure
 * on its TownPath using the synced TownClock time, then layers on blends, side steps, following,
 * ground snapping, head turning and fades. TMP and MP are static scratch buffers shared by
 * update(), ground() and solid(), so those calls must not interleave.
 */
package com.solvinix.client.town;

import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.EventZoneClient;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.client.fx.LikeFx;
import com.solvinix.network.town.GuestInfo;
import com.solvinix.network.town.TownFigure;
import com.solvinix.town.sim.BlockRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TownClient {

    private TownClient() {}

    /**
     * Cap on cached bourgs. When a new id would exceed it, snapshot() evicts the bourg inserted
     * earliest, because the LinkedHashMap iterates in insertion order.
     */
    static final int MAX_BOURGS = 32;
    static final int DOOR_FADE = 10;
    static final int STALE = 100;
    /**
     * Blocks walked per full leg cycle. walkPhase advances 2π per STRIDE of path arc, so 0.7
     * blocks advances it by π.
     */
    static final double STRIDE = 1.4;
    /**
     * Stride for child figures, and for the follow offset steps taken in update().
     */
    static final double STRIDE_CHILD = 1.5;

    /**
     * Immutable copy of one network rumor. snapshot() replaces a null place name with "" and skips
     * rumors whose placeId is null.
     */
    static final class RumorView {
        final UUID placeId;
        final String name;
        final int x, z;
        final int kind;

        RumorView(UUID placeId, String name, int x, int z, int kind) {
            this.placeId = placeId;
            this.name = name;
            this.x = x;
            this.z = z;
            this.kind = kind;
        }
    }

    /**
     * Client state of one town. Figures live in the figs list and in a 128-slot byId index. Guest
     * data sits in a 28-slot array indexed by fig id minus 100.
     */
    static final class Bourg {
        final int id;
        String dim = "";
        int ox, oy, oz, radius;
        int bg, fg, ambiance;
        String name = "";
        String founder = "";
        List<RumorView> rumors = List.of();
        /**
         * Only values 0..2 are stored, because social(int,…) maps anything above 2 to 0. Value 1
         * enables following children and waves; value 2 enables the wary guard and whispers.
         */
        int attitude;
        List<RequestView> requests = List.of();

        /**
         * Id of the nearest qualifying figure within 20 blocks, recomputed once per second by
         * social(Player,Bourg). -1 means none.
         */
        int waryGuard = -1;
        /**
         * localTicks value at or after which the next whisper may be said.
         */
        long nextWhisper;

        /**
         * Set by forget(). tick() removes the bourg from the map once every figure has faded out
         * and been dropped.
         */
        boolean forgotten;
        final List<Fig> figs = new ArrayList<>();
        /**
         * Index by figure id. apply() rejects ids of 128 or more, so add() called from there
         * always fits.
         */
        final Fig[] byId = new Fig[128];
        final GuestInfo[] guests = new GuestInfo[28];

        /**
         * Out-of-range ids, including negatives, give null instead of throwing.
         */
        Fig find(int f) {
            return f >= 0 && f < byId.length ? byId[f] : null;
        }

        void add(Fig f) {
            figs.add(f);
            byId[f.id] = f;
        }

        /**
         * Clears the slot only if it still holds this exact instance, so a different Fig in the
         * same slot is left indexed.
         */
        void unindex(Fig f) {
            if (f.id >= 0 && f.id < byId.length && byId[f.id] == f) byId[f.id] = null;
        }

        void clearFigs() {
            figs.clear();
            java.util.Arrays.fill(byId, null);
        }

        /**
         * Guest slots cover fig ids 100..127. For example, fig 103 reads slot 3, while fig 99 or
         * 128 gives null.
         */
        GuestInfo guest(int fig) {
            int i = fig - 100;
            return i >= 0 && i < guests.length ? guests[i] : null;
        }

        /**
         * Bounding box over placed figures, covering both current and previous positions. box()
         * rewrites it after every tick.
         */
        boolean boxed;
        double bx0, by0, bz0, bx1, by1, bz1;

        Bourg(int id) {
            this.id = id;
        }
    }

    /**
     * A town's item request, with icon, count text and display line built once in the constructor
     * rather than per frame.
     */
    static final class RequestView {
        final int figId, count;
        final boolean forVisitors;
        final Item item;
        final ItemStack icon;
        final String countText, line;
        int plateW = -1;
        int plateH;

        RequestView(int figId, Item item, int count, boolean forVisitors) {
            this.figId = figId;
            this.item = item;
            // Counts below 1 are raised to 1, so a count of 0 displays as "x1".
            this.count = Math.max(1, count);
            this.forVisitors = forVisitors;
            this.icon = new ItemStack(item);
            this.countText = "x" + this.count;
            String name = icon.getHoverName().getString();
            this.line = forVisitors
                    ? "Cherche : " + this.count + " " + name + " (pour les visiteurs)"
                    : "Cherche : " + this.count + " " + name;
        }
    }

    /**
     * Returns null for a null or unparseable id, an item missing from the registry, or air. figId
     * and count are masked to 0..255, so a count of 300 becomes 44, and 256 becomes 0, which the
     * constructor then raises to 1.
     */
    static RequestView request(int figId, String itemId, int count, boolean forVisitors) {
        net.minecraft.resources.ResourceLocation rl = itemId == null ? null
                : net.minecraft.resources.ResourceLocation.tryParse(itemId);
        if (rl == null) return null;
        net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getOptional(rl).orElse(null);
        if (item == null || item == net.minecraft.world.item.Items.AIR) return null;
        return new RequestView(figId & 0xff, item, count & 0xff, forVisitors);
    }

    /**
     * Linear scan of the bourg's requests. If several match the figure id, the first one wins.
     */
    static RequestView requestOf(Fig f) {
        for (RequestView r : f.bourg.requests)
            if (r.figId == f.id) return r;
        return null;
    }

    /**
     * Reaction codes handled by react(). Codes 72–87 are matched there as plain numbers.
     */
    static final int REACT_THANKS = 0;
    static final int REACT_HIT = 1;
    static final int REACT_CRIER_ADMIRE = 2;
    static final int REACT_CRIER_WARY = 3;
    static final int REACT_GUARD_WATCH = 4;
    static final int REACT_LETTER_CRIER = 64;
    static final int REACT_LETTER_CALL = 65;

    /**
     * Insertion order matters, because the eviction in snapshot() removes the first key.
     */
    private static final Map<Integer, Bourg> BOURGS = new LinkedHashMap<>();

    /**
     * Level seen on the previous tick. A change triggers the per-world reset in tick().
     */
    private static Level lastLevel;
    /**
     * Client tick counter. It only advances while the game runs and bourgs exist, and every *Until
     * timer on Fig is compared against it.
     */
    private static long localTicks;

    /**
     * Output buffer for TownPath.at: x, y, z in slots 0, 1, 2.
     */
    private static final double[] TMP = new double[3];
    /**
     * Shared mutable position reused by ground(), solidAt() and solid().
     */
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();

    static Iterable<Bourg> bourgs() {
        return BOURGS.values();
    }

    static boolean any() {
        return !BOURGS.isEmpty();
    }

    static long localTicks() {
        return localTicks;
    }

    static Bourg bourg(int id) {
        return BOURGS.get(id);
    }

    /**
     * True only for positive ids with bit 30 set, such as 0x4000_0001. Negative ids never count.
     */
    public static boolean isAnim(int figId) {
        return figId > 0 && (figId & 0x4000_0000) != 0;
    }

    static void snapshot(int id, String dim, BlockPos origin, int radius,
                         int bg, int fg, int amb, String name, String founder, long serverTick,
                         java.util.List<TownFigure> figures,
                         java.util.List<com.solvinix.network.town.Rumor> rumors) {
        // Syncs the client clock before any figure is applied, so update() reads server time
        // consistent with the new trips.
        TownClock.onServerTick(serverTick);
        Bourg b = BOURGS.get(id);
        if (b == null) {
            // Cache full: drop the oldest bourg.
            if (BOURGS.size() >= MAX_BOURGS) {
                java.util.Iterator<Integer> it = BOURGS.keySet().iterator();
                it.next();
                it.remove();
            }
            b = new Bourg(id);
            BOURGS.put(id, b);
        }
        // Compared before the fields are overwritten, so it reflects a change of origin or
        // dimension against the previous snapshot.
        boolean moved = b.ox != origin.getX() || b.oy != origin.getY() || b.oz != origin.getZ()
                || !b.dim.equals(dim);
        b.forgotten = false;
        b.dim = dim == null ? "" : dim;
        b.ox = origin.getX();
        b.oy = origin.getY();
        b.oz = origin.getZ();
        b.radius = radius;
        boolean colours = b.bg != bg || b.fg != fg;
        b.bg = bg;
        b.fg = fg;
        b.ambiance = amb;
        b.name = name == null ? "" : name;
        b.founder = founder == null ? "" : founder;
        // Builds a fresh list rather than editing the old one, then swaps it in whole.
        java.util.List<RumorView> rv = new java.util.ArrayList<>();
        if (rumors != null)
            for (com.solvinix.network.town.Rumor r : rumors)
                if (r != null && r.placeId() != null)
                    rv.add(new RumorView(r.placeId(),
                            r.placeName() == null ? "" : r.placeName(),
                            r.x(), r.z(), r.kind()));
        b.rumors = rv;
        // Trip points are stored relative to the origin, and apply() bakes the origin into
        // absolute coordinates. A moved bourg must therefore rebuild every figure.
        if (moved) b.clearFigs();
        // Marks every figure removed first. apply() clears the mark on figures in this snapshot;
        // the rest fade out in update() and are dropped by tick().
        for (Fig f : b.figs) f.removed = true;
        if (figures != null)
            for (TownFigure tf : figures) apply(b, tf);
        // Runs after apply(), so figures created just now also get their skin rebuilt for the new
        // colours.
        if (colours)
            for (Fig f : b.figs) f.skinKey = Long.MIN_VALUE;
    }

    /**
     * Incremental trip update. Unlike snapshot() it marks nothing removed, and it is ignored for
     * an unknown bourg.
     */
    static void trips(int id, long serverTick,
                      java.util.List<com.solvinix.network.town.TownFigure> figures) {
        TownClock.onServerTick(serverTick);
        Bourg b = BOURGS.get(id);
        if (b == null || figures == null) return;
        for (com.solvinix.network.town.TownFigure tf : figures) apply(b, tf);
    }

    /**
     * The scene, inn and letter clients are told first in both branches. A negative id drops every
     * bourg at once; otherwise the figures are marked removed so they fade before the bourg is
     * dropped.
     */
    static void forget(int id) {
        TownSceneClient.forget(id);
        TownInnClient.forget(id);
        TownLetterClient.forget(id);
        if (id < 0) {
            BOURGS.clear();
            return;
        }
        Bourg b = BOURGS.get(id);
        if (b == null) return;
        b.forgotten = true;
        for (Fig f : b.figs) f.removed = true;
    }

    static void apply(Bourg b, TownFigure tf) {
        // Masks to 0..255 and then rejects 128 and above, which keeps the id inside Bourg.byId.
        final int id = tf.id() & 0xFF;
        if (id >= 128) return;
        Fig f = b.find(id);
        // Encoded before the comparison below, because the same-trip check compares raw point
        // bytes.
        final byte[] raw = encode(tf.points());
        final int metier = TownIds.metier(tf.metier());
        // Any state outside 0..2 is treated as 0.
        final int state = tf.state() >= 0 && tf.state() <= 2 ? (int) tf.state() : 0;
        final int activity = TownIds.activity(tf.activity());
        // Same trip as before: only partner and facing are refreshed.
        if (f != null
                && f.seed == tf.outfitSeed() && f.metier == metier
                && f.state == state && f.flags == (tf.flags() & 0xFF)
                && f.startTick == tf.startTick() && f.speed == (tf.speed() & 0xFF)
                && f.activity == activity && f.activityEndTick == tf.activityEndTick()
                && Arrays.equals(f.rawPoints, raw)) {
            f.removed = false;
            f.partner = tf.partner();
            f.facing = (tf.facing() & 0xFF) * 360f / 256f;
            return;
        }
        // A new figure is created and indexed. An existing, visible figure instead records its old
        // spot and yaw, so update() slides it onto the new path rather than snapping.
        if (f == null) {
            f = new Fig(b, id);
            b.add(f);
        } else if (f.placed && f.visible()) {
            f.pendingBlend = true;
            f.oldX = f.px;
            f.oldZ = f.pz;
            f.oldYaw = f.bodyYaw;
        }
        f.removed = false;
        f.stale = false;
        // Invalidates the skin only when outfit seed or metier change. Long.MIN_VALUE is the
        // rebuild marker read by update().
        if (f.metier != metier || f.seed != tf.outfitSeed()) f.skinKey = Long.MIN_VALUE;
        f.seed = tf.outfitSeed();
        f.metier = metier;
        f.state = state;
        f.flags = tf.flags() & 0xFF;
        f.startTick = tf.startTick();
        f.speed = tf.speed() & 0xFF;
        f.activity = activity;
        f.activityEndTick = tf.activityEndTick();
        f.partner = tf.partner();
        f.facing = (tf.facing() & 0xFF) * 360f / 256f;
        f.rawPoints = raw;
        // NaN makes update() skip the first walk-phase advance, so arc progress from the old path
        // is not counted.
        f.lastDist = Double.NaN;
        final int n = raw.length / 3;
        // An empty trip leaves path null. update() then holds the figure at the bourg origin with
        // its door alpha at 0.
        if (n == 0) {
            f.path = null;
        } else {
            double[] cx = new double[n], cy = new double[n], cz = new double[n];
            for (int i = 0; i < n; i++) {
                // X and z are centred in their block; y stays at the block bottom. For example, ox
                // 100 with dx 3 gives x 103.5.
                cx[i] = b.ox + raw[i * 3] + 0.5;
                cy[i] = b.oy + raw[i * 3 + 1];
                cz[i] = b.oz + raw[i * 3 + 2] + 0.5;
            }
            f.path = new TownPath(cx, cy, cz, n, TownPathWorld.current());
        }
    }

    /**
     * Packs at most 64 points as three bytes each. A null list gives an empty array.
     */
    private static byte[] encode(List<TownFigure.Point> pts) {
        if (pts == null) return new byte[0];
        final int n = Math.min(64, pts.size());
        final byte[] out = new byte[n * 3];
        for (int i = 0; i < n; i++) {
            TownFigure.Point p = pts.get(i);
            out[i * 3] = p.dx();
            out[i * 3 + 1] = p.dy();
            out[i * 3 + 2] = p.dz();
        }
        return out;
    }

    static void social(int id, int attitude, List<RequestView> requests) {
        Bourg b = BOURGS.get(id);
        if (b == null) return;
        // A negative attitude leaves the current value unchanged, and values above 2 become 0. A
        // null request list also keeps the old list.
        if (attitude >= 0) b.attitude = attitude <= 2 ? attitude : 0;
        if (requests != null) b.requests = requests;
    }

    static void guests(int id, java.util.List<GuestInfo> list) {
        Bourg b = BOURGS.get(id);
        if (b == null) return;
        // Copied before clearing so TownGuestsClient.onTable can compare the old table with the
        // new one.
        final GuestInfo[] before = b.guests.clone();
        java.util.Arrays.fill(b.guests, null);
        if (list != null)
            for (GuestInfo g : list) {
                if (g == null) continue;
                // Slot is the masked fig id minus 100. Ids outside 100..127 are dropped, and a
                // later duplicate overwrites an earlier one.
                int i = (g.figId() & 0xFF) - 100;
                if (i >= 0 && i < b.guests.length) b.guests[i] = g;
            }
        TownGuestsClient.onTable(b, before);
    }

    /**
     * Applies a server reaction to one figure. Each case sets timers relative to localTicks and
     * usually shows a bubble, where server text replaces the built-in line. Unknown kinds and
     * unknown figures do nothing.
     */
    static void react(int bourg, int figId, int kind, String text, String playerName,
                      int entityId, int durationTicks) {
        Bourg b = BOURGS.get(bourg);
        if (b == null) return;
        Fig f = b.find(figId & 0xFF);
        if (f == null) return;
        // Falls back to a generic word when the player name is missing or empty.
        String who = playerName == null || playerName.isEmpty() ? "voyageur" : playerName;
        boolean hasText = text != null && !text.isEmpty();
        switch (kind) {
            case REACT_THANKS -> {
                f.talkUntil = localTicks + 60;
                say(f, hasText ? text : "Merci, " + who + " ! Que le ciel te le rende.", null, 110);
                ClientFx.add(new LikeFx.Hearts(new Vec3(f.x, f.y + 2.0, f.z),
                        0xFFD24A, 36, 4, System.nanoTime()));
            }
            case REACT_HIT -> {
                f.hitUntil = localTicks + 60;
                say(f, hasText ? text : "Aie ! A l'aide, la garde !", null, 70);
                TownSounds.hurt(f);
            }
            case REACT_CRIER_ADMIRE, REACT_CRIER_WARY -> {
                f.talkUntil = localTicks + 80;
                String dflt = kind == REACT_CRIER_ADMIRE
                        ? "Place a " + who + ", Pilier du serveur !"
                        : "Mefiez-vous de ce voyageur...";
                say(f, hasText ? text : dflt, null, 140);
            }
            case REACT_GUARD_WATCH -> {
                f.watchEntity = entityId;
                // Watch time is clamped to 20..1200 ticks, so 5 gives 20 and 5000 gives 1200.
                f.watchUntil = localTicks + Math.max(20, Math.min(1200, durationTicks));
            }
            case REACT_LETTER_CRIER -> {
                f.talkUntil = localTicks + 80;
                say(f, hasText ? text : "Du courrier attend un voyageur !", null, 140);
            }
            case REACT_LETTER_CALL -> {
                f.talkUntil = localTicks + 60;
                f.waveUntil = localTicks + 30;
                if (entityId >= 0) {
                    f.watchEntity = entityId;
                    f.watchUntil = localTicks + 100;
                }
                say(f, hasText ? text : "Une lettre ? Pour moi ? Je t'attends a mon travail !", null, 120);
            }
            // These kinds have no default line and are silent unless text is sent.
            case 72, 73, 74, 76, 77, 78, 79 -> {
                if (!hasText) return;
                f.talkUntil = localTicks + 80;
                say(f, text, null, 150);
            }
            // Wave and brief watch with no bubble. lastWaveAt also restarts the 240-tick cooldown
            // of update()'s own wave.
            case 75 -> {
                f.watchEntity = entityId;
                f.watchUntil = localTicks + 40;
                f.waveUntil = localTicks + 30;
                f.lastWaveAt = localTicks;
            }
            case 80, 83, 84, 86, 87 -> {
                f.talkUntil = localTicks + 60;
                say(f, hasText ? text : TownPhrases.garrisonLine(kind, f), null, 120);
            }
            case 81 -> {
                f.talkUntil = localTicks + 60;
                f.waveUntil = localTicks + 30;
                say(f, hasText ? text : TownPhrases.garrisonLine(kind, f), null, 110);
                TownSounds.garrison(133, f.x, f.y + 1.2, f.z);
            }
            case 82 -> {
                f.saluteUntil = localTicks + 40;
                say(f, hasText ? text : TownPhrases.garrisonLine(kind, f), null, 140);
                ClientFx.add(new FxEffects.Sparkles(
                        TownSceneFx.body(f, f.bodyYaw, 0.0, 30.0, 3.0), 0xFFD24A,
                        30, 14, 0.45, 0.6, System.nanoTime()));
            }
            case 85 -> {
                if (entityId >= 0) {
                    f.watchEntity = entityId;
                    f.watchUntil = localTicks + 50;
                }
                f.saluteUntil = localTicks + 40;
                // Without text, only figures with even ids speak. Id 4 salutes and speaks, while
                // id 5 only salutes.
                if (hasText || (f.id & 1) == 0)
                    say(f, hasText ? text : TownPhrases.garrisonLine(kind, f), null, 90);
            }
            default -> {
            }
        }
    }

    static void greet(int bourg, int figId) {
        Bourg b = BOURGS.get(bourg);
        if (b == null) return;
        Fig f = b.find(figId & 0xFF);
        if (f == null) return;
        f.greetUntil = localTicks + 90;
        // Uses a generic phrase when the bourg has no name.
        String town = b.name.isEmpty() ? "notre village" : b.name;
        say(f, "Bienvenue a " + town + ", voyageur !", null, 120);
    }

    static void say(Fig f, String text, UUID rumor, int ticks) {
        // Replaces any current bubble. update() clears it once localTicks passes until, so the
        // bubble lasts `ticks` ticks.
        f.bubble = new Bubble(text, rumor, localTicks, localTicks + ticks);
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // On a world change, drops per-world caches and unplaces every figure. The next update()
        // then snaps figures instead of interpolating from the old world.
        if (mc.level != lastLevel) {
            if (lastLevel != null) {
                TownSkins.clear();
                TownSounds.clear();
                TownInteract.clear();
                for (Bourg b : BOURGS.values())
                    for (Fig f : b.figs) {
                        f.slot = 0;
                        f.placed = false;
                        f.lightPos = Long.MIN_VALUE;
                    }
            }
            lastLevel = mc.level;
        }
        // TownClock is ticked with the running flag even when nothing else updates.
        boolean running = mc.level != null && !mc.isPaused() && mc.level.tickRateManager().runsNormally();
        TownClock.tick(running);
        // Returns before localTicks++ so every timer freezes while paused or with no player.
        if (mc.level == null || mc.player == null || BOURGS.isEmpty() || !running) return;
        localTicks++;
        String dim = mc.level.dimension().location().toString();
        double T = TownClock.now();
        Player self = mc.player;
        TownTiers.refresh(mc);
        // Distance beyond which figures update less often: at least 104 blocks, and 24 past
        // TownTiers.farD.
        farTick = Math.max(TownTiers.farD + 24.0, 104.0);
        long tickStart = TownBenchClient.ON ? System.nanoTime() : 0L;
        TownInnClient.tick(self, T);
        Iterator<Bourg> ib = BOURGS.values().iterator();
        while (ib.hasNext()) {
            Bourg b = ib.next();
            boolean here = b.dim.equals(dim);
            boolean zone = here && EventZoneClient.insideZone(dim, b.ox + 0.5, b.oz + 0.5);
            // Attitude effects are recomputed once per second (every 20 ticks), only for bourgs in
            // the player's dimension.
            if (here && localTicks % 20 == 0) social(self, b);
            double far2 = farTick * farTick;
            Iterator<Fig> it = b.figs.iterator();
            while (it.hasNext()) {
                Fig f = it.next();
                // Figures in another dimension are hidden and unplaced at once, and removed ones
                // are dropped without a fade.
                if (!here) {
                    f.alphaO = 0f;
                    f.alpha = 0f;
                    f.placed = false;
                    if (f.removed) {
                        it.remove();
                        b.unindex(f);
                    }
                    continue;
                }
                double ddx = f.x - self.getX(), ddz = f.z - self.getZ();
                // Distant figures outside scenes and inns update only every FAR_EVERY ticks.
                if (f.placed && !f.removed && f.scene == null && f.inn == null
                        && ddx * ddx + ddz * ddz > far2
                        && Math.floorMod(localTicks + f.id * 3L, FAR_EVERY) != 0) continue;
                update(mc.level, self, f, T, zone);
                // Dropped only after both current and previous alpha reach zero, so the fade-out
                // finishes rendering first.
                if (f.removed && f.alpha <= 0.001f && f.alphaO <= 0.001f) {
                    it.remove();
                    b.unindex(f);
                }
            }
            if (b.forgotten && b.figs.isEmpty()) ib.remove();
        }
        // Runs after all updates, so spacing and bounding boxes use this tick's positions.
        TownSpace.tick(mc.level, self.getX(), self.getZ(), BOURGS.values(), dim);
        for (Bourg b : BOURGS.values()) box(b);
        if (TownBenchClient.ON) TownBenchClient.H.tickNanos(System.nanoTime() - tickStart);
        TownSounds.tick(mc, self);
        TownSceneFx.tick(mc, self, T);
        if (localTicks % 20 == 0) TownSceneClient.purge(T);
        if (localTicks % 20 == 0) TownDevClient.second(self);
    }

    /**
     * Starts from infinities. With no placed figure x0 stays above x1, and boxed becomes false; a
     * NaN coordinate also leaves it false.
     */
    private static void box(Bourg b) {
        double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0;
        double x1 = Double.NEGATIVE_INFINITY, y1 = x1, z1 = x1;
        for (Fig f : b.figs) {
            if (!f.placed) continue;
            x0 = Math.min(x0, Math.min(f.x, f.xo));
            x1 = Math.max(x1, Math.max(f.x, f.xo));
            y0 = Math.min(y0, Math.min(f.y, f.yo));
            y1 = Math.max(y1, Math.max(f.y, f.yo));
            z0 = Math.min(z0, Math.min(f.z, f.zo));
            z1 = Math.max(z1, Math.max(f.z, f.zo));
        }
        b.boxed = x0 <= x1 && !Double.isNaN(x0 + x1 + y0 + y1 + z0 + z1);
        b.bx0 = x0;
        b.by0 = y0;
        b.bz0 = z0;
        b.bx1 = x1;
        b.by1 = y1;
        b.bz1 = z1;
    }

    private static double farTick = 104.0;
    private static final int FAR_EVERY = 8;

    /**
     * Attitude 2 picks the nearest metier 6 figure with alpha at least 0.5 within 20 blocks (400
     * squared) as wary guard, and periodically has one nearby figure whisper. Attitude 1 may make
     * child figures follow the player.
     */
    private static void social(Player self, Bourg b) {
        b.waryGuard = -1;
        if (b.attitude == 2) {
            double best = 400.0;
            for (Fig f : b.figs) {
                if (f.metier == 6 && !(f.alpha < 0.5f)) {
                    double d2 = self.distanceToSqr(f.x, f.y, f.z);
                    if (d2 < best) {
                        best = d2;
                        b.waryGuard = f.id;
                    }
                }
            }
            if (localTicks >= b.nextWhisper) {
                // Next whisper after 180 + [0,160) ticks, that is 180..339 ticks.
                b.nextWhisper = localTicks + 180 + (long) (Math.random() * 160.0);
                Fig pick = null;
                int n = 0;
                // Uniform pick among eligible figures (reservoir sampling).
                for (Fig f : b.figs) {
                    if (!(f.alpha < 0.8f) && f.bubble == null && f.metier != 6
                            && !(self.distanceToSqr(f.x, f.y, f.z) > 64.0)) {
                        double random = Math.random();
                        // Keeps the n-th eligible figure with probability 1/n. The third candidate
                        // replaces the pick with chance 1/3, leaving each of n candidates equally
                        // likely.
                        n++;
                        if (random < 1.0 / n) pick = f;
                    }
                }
                // Only figures within 8 blocks (64 squared), mostly opaque, not metier 6 and
                // without a bubble are candidates.
                if (pick != null) say(pick, WHISPERS[(int) (Math.random() * WHISPERS.length)], null, 50);
            }
        } else if (b.attitude == 1) {
            int following = 0;
            for (Fig f : b.figs)
                if (f.followUntil > localTicks) following++;
            // Caps followers at 1 or 2 depending on id parity. floorMod keeps negative ids in
            // 0..1.
            int cap = 1 + Math.floorMod(b.id, 2);
            for (Fig f : b.figs) {
                if (following >= cap) return;
                // Each eligible child within 8 blocks gets a 35% chance per second to follow for
                // 120..199 ticks, until the cap is reached.
                if (f.child() && f.followUntil <= localTicks && !(f.alpha < 0.8f) && !f.removed
                        && !(self.distanceToSqr(f.x, f.y, f.z) > 64.0) && !(Math.random() > 0.35)) {
                    f.followUntil = localTicks + 120 + (long) (Math.random() * 80.0);
                    following++;
                }
            }
        }
    }

    private static final String[] WHISPERS = {"...", "C'est lui...", "Chut, le voila...", "Regarde qui revient...", "Ne le regarde pas.", "Psst... surveille ta bourse."};

    /**
     * Advances one figure by one tick. It saves previous values for interpolation, refreshes the
     * skin, places the figure on its path, then adds side, follow, mining and hit offsets. After
     * that it snaps to ground, applies fields, scenes and inns, turns the head and fades.
     */
    private static void update(Level level, Player self, Fig f, double T, boolean zone) {
        double tdx = f.x - self.getX(), tdz = f.z - self.getZ();

        // Unplaced figures use tier 0. due is true every tick at tier 0, otherwise on one tick per
        // divisor, staggered by id.
        f.tickTier = f.placed ? TownTiers.tickTier(f.tickTier,
                Math.sqrt(tdx * tdx + tdz * tdz)) : 0;
        boolean due = f.tickTier == 0
                || Math.floorMod(localTicks + f.id, TownTiers.divisor(f.tickTier)) == 0;
        // Previous values are saved before any change so rendering can interpolate between this
        // tick and the last.
        f.xo = f.x;
        f.yo = f.y;
        f.zo = f.z;
        f.bodyYawO = f.bodyYaw;
        f.headYawO = f.headYaw;
        f.headPitchO = f.headPitch;
        f.alphaO = f.alpha;
        f.walkPhaseO = f.walkPhase;
        f.walkAmpO = f.walkAmp;
        f.actWO = f.actW;
        f.prevWO = f.prevW;
        f.talkWO = f.talkW;
        // When the garrison revision changes, the figure either gets a skin rebuild or, if its
        // garrison state changed, a new label.
        if (f.garrisonRev != TownGarrisonClient.rev()) {
            int was = f.gState;
            if (TownGarrisonClient.refresh(f)) f.skinKey = Long.MIN_VALUE;
            else if (was != f.gState && f.look != null && !isAnim(f.bourg.id))
                f.label = TownGuestsClient.label(f);
        }
        // Rebuilds skin, outfit, label and hammer offset together. The offset comes from the seed,
        // in 0..799.
        if (f.skinKey == Long.MIN_VALUE || f.look == null) {
            f.skinKey = TownGuestsClient.skinKey(f, (f.flags & 2) != 0);
            f.look = TownSkins.params(f.skinKey);
            f.label = isAnim(f.bourg.id) ? null : TownGuestsClient.label(f);
            f.hammerSeqOffset = Math.floorMod(TownIds.mix(f.seed), 800);
        } else if (TownSkins.hoodOf(f.skinKey) != ((f.flags & 2) != 0)
                || (f.id < 100 && TownSkins.teamOf(f.skinKey) != TownRivalClient.teamOf(f))) {
            f.skinKey = Long.MIN_VALUE;
        }

        double wantYaw = Double.NaN;
        boolean moving = false;
        int act = 0;
        float door = 1f;
        boolean stale = false;
        boolean indoors = false;
        double arc = Double.NaN;

        // No path: the figure stands at the bourg's centre block with its door alpha at 0.
        if (f.path == null) {
            door = 0f;
            TMP[0] = f.bourg.ox + 0.5;
            TMP[1] = f.bourg.oy;
            TMP[2] = f.bourg.oz + 0.5;
        } else if (f.state == 1) {
            // Arc travelled is elapsed server ticks times speed over 100. Speed 50 after 40 ticks
            // gives 20 blocks.
            double arr = (T - f.startTick) * f.speed / 100.0;
            if (arr < 0) {
                // Before the start time the figure waits at the first point. Flag bit 1 keeps it
                // behind a closed door.
                f.path.at(0, TMP);
                if ((f.flags & 1) != 0) door = 0f;
                act = 14;
            } else if (arr < f.path.length && f.speed > 0) {
                f.path.at(arr, TMP);
                double px = TMP[0], pz = TMP[2], py = TMP[1];
                // Heading comes from a point 0.35 blocks further along. Near-zero vectors are
                // ignored so yaw does not jitter.
                f.path.at(arr + 0.35, TMP);
                double hx = TMP[0] - px, hz = TMP[2] - pz;
                if (hx * hx + hz * hz > 1e-6) wantYaw = TownPath.yawOf(hx, hz);
                TMP[0] = px;
                TMP[1] = py;
                TMP[2] = pz;
                moving = true;
                arc = arr;
                act = -1;
                // Flag bit 1 fades the door alpha in over the first 10 ticks of the trip.
                if ((f.flags & 1) != 0)
                    door = (float) Math.min(1, (T - f.startTick) / 10.0);
            } else {
                f.path.at(f.path.length, TMP);

                // Arrival time is start + length*100/speed. Activity 15 fades the door out over
                // the 10 ticks after arrival; other activities turn to the sent facing.
                double arrival = f.startTick + (f.speed > 0 ? f.path.length * 100.0 / f.speed : 0);
                act = f.activity;
                if (act == 15) {
                    door = 1f - (float) Math.min(1, Math.max(0, T - arrival) / 10.0);
                }
                else wantYaw = f.facing;
                // Stale once the activity ended more than 100 ticks ago, which makes the fade
                // below hide the figure.
                stale = f.activityEndTick > 0 && T > f.activityEndTick + 100L;
            }
        } else if (f.state == 2) {
            f.path.at(f.path.length, TMP);
            act = f.activity;
            if (act == 15) {
                double end = f.activityEndTick > 0 ? (double) f.activityEndTick : f.startTick + 10L;
                // Door alpha shrinks as the end approaches: 5 ticks before the end gives 0.5.
                // Without an end tick, start + 10 is used.
                door = (float) Math.max(0, Math.min(1, (end - T) / 10.0));
            } else wantYaw = f.facing;
            stale = act != 15 && f.activityEndTick > 0 && T > f.activityEndTick + 100L;
        } else {
            f.path.at(0, TMP);
            // State 0 is indoors. A visible figure stays where it was and keeps its door alpha;
            // otherwise it stays hidden at the path start.
            if (f.placed && f.alpha > 0.001f) {
                TMP[0] = f.px;
                TMP[1] = f.hintY;
                TMP[2] = f.pz;
                f.pendingBlend = false;
                door = f.doorAlpha;
                indoors = true;
            } else door = 0f;
        }

        // An activity whose end time has passed shows as 1. Walking (-1) is untouched, and 15 or 0
        // then become 14.
        if (act >= 0 && f.activityEndTick > 0 && T > f.activityEndTick && act != 15)
            act = 1;
        if (act == 15 || act == 0) act = 14;

        // Door sounds play only on transitions: opening from fully shut, closing from fully open.
        if (f.placed && f.doorAlpha <= 0.001f && door > 0.001f) TownSounds.door(TMP[0], TMP[1], TMP[2], true);
        if (f.placed && f.doorAlpha >= 0.999f && door < 0.999f && door > 0) TownSounds.door(TMP[0], TMP[1], TMP[2], false);
        f.doorAlpha = door;
        f.stale = stale;
        double npx = TMP[0], npz = TMP[2];
        f.hintY = TMP[1];

        // A new trip that starts within 6 blocks (36 squared) of the old spot blends over 5 ticks
        // (0.2 per tick). A farther start resets fadeK, so the figure fades back in.
        if (f.pendingBlend) {
            f.pendingBlend = false;
            double bx = f.oldX - npx, bz = f.oldZ - npz;
            if (bx * bx + bz * bz < 36.0) {
                f.blendX = bx;
                f.blendZ = bz;
                f.blendYaw = wrap(f.oldYaw - (float) (Double.isNaN(wantYaw) ? f.oldYaw : wantYaw));
                f.blend = 1f;
            } else f.fadeK = 0;
        }
        if (f.blend > 0) f.blend = Math.max(0f, f.blend - 0.2f);

        // Legs advance only when arc grows, by arc delta over stride. An adult moving 0.7 blocks
        // advances π.
        if (moving && !Double.isNaN(f.lastDist) && arc >= f.lastDist) {
            f.walkPhase += ((arc - f.lastDist) / (f.child() ? STRIDE_CHILD : STRIDE)) * Math.PI * 2;
            // Subtracting a whole number of 2π keeps the pose; walkPhaseO is moved along so
            // interpolation does not sweep across the jump.
            if (f.walkPhase > 1_000_000) {
                f.walkPhase -= Math.PI * 2 * 100_000;
                f.walkPhaseO = f.walkPhase;
            }
            TownSounds.footstep(f, arc - f.lastDist);
        }
        f.lastDist = moving ? arc : Double.NaN;
        // Target leg swing is 42 for children, 20 for elders and 28 otherwise, scaled by the
        // garrison stride factor. walkAmp moves at most 4 per tick.
        float wantAmp = moving ? (f.child() ? 42f
                : f.look != null && f.look.elder ? 20f
                : 28f) * TownGarrisonClient.strideK(f) : 0f;

        f.walkAmp += Math.max(-4f, Math.min(4f, wantAmp - f.walkAmp));
        f.walking = moving;
        // Scene playback may override the act. rawAct keeps that value before TownPoses.shown maps
        // it to a drawable pose.
        act = TownScenePlayer.act(f, act, moving, T);
        f.rawAct = act;
        act = TownPoses.shown(act);
        f.prevW = Math.max(0f, f.prevW - 0.2f);
        f.talkW += Math.max(-0.15f, Math.min(0.15f,
                (f.talkUntil > localTicks ? 1f : 0f) - f.talkW));
        // On an act change, the old act's weight moves to prevW for a crossfade, except for act 6
        // or none, and the new act starts at weight 0.
        if (f.act != act) {
            if (f.act >= 0 && f.act != 6 && f.actW > 0f) {
                f.prevAct = f.act;
                f.prevW = f.prevWO = f.actW;
            }
            f.act = act;
            f.actWO = 0f;
            f.actW = 0f;
        }
        boolean station = TownStationAim.acts(act);
        // Work aiming only applies when standing still in acts 56, 52 or a station act. seq is the
        // swing cycle length passed to crossed().
        boolean aimed = (act == 56 || act == 52 || station) && !moving;
        double seq = act == 52 ? 12.0 : station ? 12.0 : 14.0;
        boolean moved = Math.abs(npx - f.mineAtX) + Math.abs(npz - f.mineAtZ) > 0.3;
        // Re-sample the work target on a new trip, after moving, or when the swing cycle wraps.
        if (aimed && (f.mineAt != f.startTick || moved)
                && (f.actW == 0f || moved || TownPosesProd.crossed((localTicks + 1) / 20.0 + TownPoses.sp(f),
                localTicks / 20.0 + TownPoses.sp(f), seq, 0))) {
            f.viaN = 0;
            f.viaI = 0;
            boolean ok = act == 52 ? TownFellAim.sample(f, npx, f.hintY, npz, f.facing)
                    : station ? TownStationAim.sample(f, npx, f.hintY, npz, f.facing, act)
                    : TownMineAim.sample(f, npx, f.hintY, npz, f.facing);

            // The trip and spot are only recorded on success, so a failed sample is retried next
            // tick.
            if (ok) {
                f.mineAt = f.startTick;
                f.mineAtX = npx;
                f.mineAtZ = npz;
            }
        }

        // Act weight grows 0.1 per tick only once the walk swing has settled to 0.5 or less.
        if (f.walkAmp <= 0.5f) f.actW = Math.min(1f, f.actW + 0.1f);

        float wantBack = aimed ? f.mineBack : 0f;
        float wantSide = aimed ? f.mineSide : 0f;
        // While aimed, the figure steps forward through the via points. Once no longer aimed, it
        // retraces them backwards and clears them when back at zero offset.
        if (f.viaN > 0) {
            int v = aimed ? f.viaI < f.viaN ? f.viaI : -1 : f.viaI - 1;
            if (v >= 0) {
                wantBack = f.viaB[v];
                wantSide = f.viaS[v];

                if (Math.abs(wantBack - f.mineOff) + Math.abs(wantSide - f.mineSideOff) < 0.03f)
                    f.viaI += aimed ? 1 : -1;
            } else if (!aimed && Math.abs(f.mineOff) + Math.abs(f.mineSideOff) < 0.03f)
                f.viaN = 0;
        }
        // Mining offsets move at most 0.08 per tick. cont marks a visible step, over 0.012
        // combined, so the legs animate.
        float stepB = Math.max(-0.08f, Math.min(0.08f, wantBack - f.mineOff));
        float stepS = Math.max(-0.08f, Math.min(0.08f, wantSide - f.mineSideOff));
        f.mineOff += stepB;
        f.mineSideOff += stepS;
        boolean cont = Math.abs(stepB) + Math.abs(stepS) > 0.012f;
        // Later rules override earlier ones: path heading or facing, mining yaw, field yaw,
        // partner for act 10, greeting, then watched entity or wary guard.
        float target = Double.isNaN(wantYaw) ? f.bodyYaw : (float) wantYaw;
        if (aimed && !Float.isNaN(f.mineYaw)) target = f.mineYaw;
        float fy = TownFields.stepYaw(f);
        if (!Float.isNaN(fy)) target = fy;
        if (act == 10 && f.partner >= 0) {
            Fig pp = f.bourg.find(f.partner & 0xFF);
            if (pp != null && pp.placed)
                target = (float) TownPath.yawOf(pp.px - f.px, pp.pz - f.pz);
        }
        boolean greet = f.greetUntil > localTicks;
        double sax = self.getX(), saz = self.getZ();
        // Without a field yaw, the path point is the reference for aiming at the player; otherwise
        // the current position is.
        double hx = Float.isNaN(fy) ? f.px : f.x;
        double hz = Float.isNaN(fy) ? f.pz : f.z;
        if (greet && !moving && !aimed) target = (float) TownPath.yawOf(sax - hx, saz - hz);
        // An entity is watched only while the timer runs and the id is non-negative. It is null if
        // the entity is not loaded.
        Entity watch = f.watchUntil <= localTicks || f.watchEntity < 0 ? null
                : level.getEntity(f.watchEntity);
        boolean wary = watch == null && f.bourg.attitude == 2
                && f.bourg.waryGuard == f.id;
        double ox = watch != null ? watch.getX() : sax;
        double oz = watch != null ? watch.getZ() : saz;
        double oey = watch != null ? watch.getEyeY() : self.getEyeY();
        if ((watch != null || wary) && !moving) target = (float) TownPath.yawOf(ox - hx, oz - hz);
        // A first placement snaps the yaw. After that the body turns at most 22° per tick, so a
        // 100° change takes five ticks.
        if (!f.placed) f.bodyYaw = target;
        else f.bodyYaw += Math.max(-22f, Math.min(22f, wrap(target - f.bodyYaw)));

        f.px = npx;
        f.pz = npz;

        double fx = npx - sax, fz = npz - saz;
        double dist = Math.sqrt(fx * fx + fz * fz);
        float sideWant = 0f;
        boolean attentive = f.bourg.attitude == 2;
        float sideMax = attentive ? 1.2f : 0.6f;
        float sideReach = attentive ? 4.2f : 3.2f;
        boolean building = (f.flags & 0x20) != 0;

        // Step aside when the player comes close while walking.
        if (moving && !f.child() && !building && dist < sideReach && dist > 0.05) {
            double yr = Math.toRadians(f.bodyYaw);
            double hfx = -Math.sin(yr), hfz = Math.cos(yr);
            double rxn = -hfz, rzn = hfx;
            Vec3 v = self.getDeltaMovement();
            boolean toward = attentive || -fx * hfx - fz * hfz > 0 || fx * v.x + fz * v.z > 0.01;
            if (toward) {
                float w = ease((sideReach - (float) dist) / 1.6f);
                float side = fx * rxn + fz * rzn >= 0 ? 1f : -1f;
                sideWant = sideMax * w * side;
                double sox = npx + rxn * sideWant, soz = npz + rzn * sideWant;
                if (!Double.isNaN(f.groundY) && solid(level, sox, f.groundY + 0.5, soz)) sideWant = 0f;
            }
        }
        // Side offset changes at most 0.08 per tick.
        f.sideOff += Math.max(-0.08f, Math.min(0.08f, sideWant - f.sideOff));

        double wfx = 0, wfz = 0;
        if (f.followUntil > localTicks && f.bourg.attitude == 1 && dist < 9.0 && !building) {
            // Target is 1.6 blocks from the player on the figure's side, with the offset capped at
            // 4 blocks. If that spot is solid, the current offset is kept.
            double d = Math.max(0.01, dist), L = sax + fx / d * 1.6, zL = saz + fz / d * 1.6;
            wfx = L - npx;
            wfz = zL - npz;
            double m = Math.hypot(wfx, wfz);
            if (m > 4.0) {
                wfx *= 4.0 / m;
                wfz *= 4.0 / m;
            }
            if (!Double.isNaN(f.groundY) && solid(level, npx + wfx, f.groundY + 0.5, npz + wfz)) {
                wfx = f.followX;
                wfz = f.followZ;
            }
        } else if (f.followUntil > localTicks) f.followUntil = 0;
        // The follow offset moves at most 0.1 per axis per tick. Steps above 0.015 animate a child
        // stride and turn the body up to 25°.
        double sfx = Math.max(-0.1, Math.min(0.1, wfx - f.followX));
        double sfz = Math.max(-0.1, Math.min(0.1, wfz - f.followZ));
        f.followX += sfx;
        f.followZ += sfz;
        double fstep = Math.hypot(sfx, sfz);
        if (fstep > 0.015) {
            f.walkPhase += (fstep / STRIDE_CHILD) * Math.PI * 2;
            f.walkAmp = Math.min(42f, f.walkAmp + 8f);
            f.walking = true;
            f.bodyYaw += Math.max(-25f, Math.min(25f,
                    wrap((float) TownPath.yawOf(sfx, sfz) - f.bodyYaw)));
        }
        double cs = Math.cos(Math.toRadians(f.bodyYaw));
        double sn = Math.sin(Math.toRadians(f.bodyYaw));
        // Final spot is the path point plus perpendicular side offset, trip blend and follow
        // offset.
        double nx = npx + (-cs) * f.sideOff + f.blendX * f.blend + f.followX;
        double nz = npz + (-sn) * f.sideOff + f.blendZ * f.blend + f.followZ;
        // Mining offsets act along and across mineDir, not the body yaw.
        if (f.mineOff != 0 || f.mineSideOff != 0) {
            double my = Math.toRadians(f.mineDir);
            nx += Math.sin(my) * f.mineOff - Math.cos(my) * f.mineSideOff;
            nz -= Math.cos(my) * f.mineOff + Math.sin(my) * f.mineSideOff;
        }
        if (cont) {
            f.walkPhase += (Math.abs(stepB) + Math.abs(stepS))
                    / STRIDE * Math.PI * 2;
            f.walkAmp = Math.min(28f, f.walkAmp + 8f);
            f.walking = true;
        }
        // While hit, the figure stays frozen. On release it blends from the frozen spot, unless
        // that is 6 or more blocks away, in which case it fades back in.
        if (f.hitUntil > localTicks && f.placed) {
            nx = f.x - f.sepX;
            nz = f.z - f.sepZ;
            f.hitFrozen = true;
        } else if (f.hitFrozen) {
            f.hitFrozen = false;
            f.blendX = f.x - nx;
            f.blendZ = f.z - nz;
            f.blend = Math.hypot(f.blendX, f.blendZ) < 6.0 ? 1f : 0f;
            if (f.blend == 0f) f.fadeK = 0;
            nx = f.x - f.sepX;
            nz = f.z - f.sepZ;
        }
        // Tier 0 probes the ground every tick; other tiers go through the tier cache. If the probe
        // finds nothing, the last ground or the path height is used.
        double gy = f.tickTier == 0 ? ground(level, nx, f.hintY, nz) : TownTiers.groundCached(level, f, nx, nz, due);
        if (Double.isNaN(gy)) gy = Double.isNaN(f.groundY) ? f.hintY : f.groundY;
        // Snaps on first placement, jumps over 2.5 blocks, or any rise. Otherwise it descends
        // halfway per tick, so 65 toward 64 gives 64.5.
        if (Double.isNaN(f.groundY) || !f.placed || Math.abs(gy - f.groundY) > 2.5 || gy > f.groundY)
            f.groundY = gy;
        else f.groundY += (gy - f.groundY) * 0.5;
        // The head-height check at +1.6 runs only on due ticks. Being inside a solid block hides
        // the figure.
        if (due) f.inSolid = solid(level, nx, f.groundY + 1.6, nz);
        f.x = nx;
        f.z = nz;
        f.y = f.groundY;
        // Field logic may replace the position entirely, using its static out fields.
        if (TownFields.step(level, f, nx, f.groundY, nz, T, due,
                building || f.followUntil > localTicks, f.hitUntil > localTicks)) {
            f.x = TownFields.outX;
            f.y = TownFields.outY;
            f.z = TownFields.outZ;
        }
        TownScenePlayer.place(level, f, T);
        TownInnClient.place(level, f, T);
        // Separation is added after scene and inn placement. A noticeable push outside an inn
        // re-grounds the figure if ground lies within 0.6 blocks.
        f.x += f.sepX;
        f.z += f.sepZ;
        if (Math.abs(f.sepX) + Math.abs(f.sepZ) > 0.05f && f.inn == null) {
            double cy = ground(level, f.x, f.y, f.z);
            if (!Double.isNaN(cy) && Math.abs(cy - f.y) <= 0.6) f.y = cy;
        }
        // On first placement, previous equals current so nothing is interpolated from stale
        // values.
        if (!f.placed) {
            f.xo = f.x;
            f.yo = f.y;
            f.zo = f.z;
            f.bodyYawO = f.bodyYaw;
        }

        float wantHY = 0f, wantHP = 0f, blend = 0f;
        double eyeY = oey - (f.y + (f.child() ? 1.0 : 1.55));
        double sd = Math.hypot(ox - f.x, oz - f.z);
        boolean eager = watch != null || wary || f.followUntil > localTicks;
        // Look range is 48 blocks for a watched entity, 24 for the wary guard and 6.5 otherwise.
        // Casual interest eases from 0 at 6.5 blocks to 1 at 4.5, so 5.5 gives 0.5.
        double reach = watch != null ? 48.0 : (wary ? 24.0 : 6.5);
        if (sd < reach) {
            blend = eager ? 1f : ease((6.5f - (float) sd) / 2f);

            if (f.talkUntil > localTicks || greet) blend = 1f;

            float rawYaw = (float) TownPath.yawOf(ox - f.x, oz - f.z);
            // Head yaw is limited to ±75° from the body, and pitch to ±30°. Distance is floored at
            // 0.3 to avoid steep pitches up close.
            wantHY = Math.max(-75f,
                    Math.min(75f, wrap(rawYaw - f.bodyYaw)));
            wantHP = (float) Math.max(-30.0, Math.min(30.0,
                    -Math.toDegrees(Math.atan2(eyeY, Math.max(0.3, sd)))));
        }
        // In friendly towns, a walking figure within 4 blocks waves at most once per 240 ticks.
        if (f.bourg.attitude == 1 && moving && !building && dist < 4
                && localTicks - f.lastWaveAt > 240
                && f.alpha > 0.8f) {
            f.lastWaveAt = localTicks;
            f.waveUntil = localTicks + 30;
        }
        // Look weight moves 0.1 per tick; the head turns at most 12° yaw and 6° pitch per tick.
        f.lookW += Math.max(-0.1f, Math.min(0.1f, blend - f.lookW));
        f.headYaw += Math.max(-12f, Math.min(12f, wantHY * f.lookW - f.headYaw));
        f.headPitch += Math.max(-6f, Math.min(6f, wantHP * f.lookW - f.headPitch));
        TownScenePlayer.look(f);

        boolean hide = f.inSolid
                || f.removed
                || f.stale
                || zone
                || indoors
                ;
        // fadeK changes 0.1 per tick, so a full fade takes 10 ticks. Final alpha is door alpha
        // times fadeK.
        f.fadeK += hide ? -0.1f : 0.1f;
        f.fadeK = Math.max(0f, Math.min(1f, f.fadeK));
        f.alpha = f.doorAlpha * f.fadeK;
        if (!f.placed) {
            f.alphaO = f.alpha;
            f.headYawO = f.headYaw;
            f.headPitchO = f.headPitch;
            f.walkAmpO = f.walkAmp;
            f.actWO = f.actW;
        }
        f.placed = true;
        // Bubbles expire once localTicks passes their end.
        if (f.bubble != null && f.bubble.until < localTicks) f.bubble = null;

        // The hammer sound plays only for act 2 at full weight.
        if (act == 2 && f.actW >= 1f) TownSounds.hammerTick(f);
    }

    /**
     * Probe starts at hintY+2: hint 64.0 gives block 66. If that block is solid but the one below
     * is not, it starts one lower. It climbs up to 6 solid blocks, then scans down 12 for the
     * first collision shape. It returns NaN on an unloaded chunk or when nothing is found.
     */
    static double ground(Level level, double x, double hintY, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int top = (int) Math.floor(hintY) + 2;
        MP.set(bx, top, bz);
        if (!level.hasChunkAt(MP)) return Double.NaN;
        if (solidAt(level, bx, top, bz) && !solidAt(level, bx, top - 1, bz)) top--;
        int y = top;
        for (int take = 0; take < 6 && solidAt(level, bx, y, bz); take++, y++) {}
        for (int down = 0; down < 12; down++, y--) {
            MP.set(bx, y, bz);
            BlockState s = level.getBlockState(MP);
            VoxelShape sh = s.getCollisionShape(level, MP);
            if (sh.isEmpty()) continue;
            if (s.getBlock() instanceof StairBlock) return y + stairTop(s, sh, x - bx, z - bz);
            if (BlockRules.modSeat(s)) return y + BlockRules.seatHeight(s);
            return y + sh.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /**
     * Keyed by BlockState identity, and emptied whole once it reaches 1024 entries.
     */
    private static final it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap<BlockState, float[]> STAIR_TOPS = new it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap<>();

    // Top height of the stair shape at each quarter of the block, cached per state.
    private static double stairTop(BlockState s, VoxelShape sh, double lx, double lz) {
        // Samples the shape at the four quarter centres (0.25 or 0.75). Index bit 0 is x and bit 1
        // is z, so lx 0.8, lz 0.2 reads index 1. A quarter with no box falls back to the shape's
        // top.
        float[] q = STAIR_TOPS.get(s);
        if (q == null) {
            q = new float[4];
            for (int i = 0; i < 4; i++) {
                double px = (i & 1) != 0 ? 0.75 : 0.25;
                double pz = (i & 2) != 0 ? 0.75 : 0.25;
                double top = 0;
                for (AABB t : sh.toAabbs())
                    if (px >= t.minX && px <= t.maxX && pz >= t.minZ && pz <= t.maxZ)
                        top = Math.max(top, t.maxY);
                q[i] = (float) (top > 0 ? top : sh.max(Direction.Axis.Y));
            }
            if (STAIR_TOPS.size() >= 1024) STAIR_TOPS.clear();
            STAIR_TOPS.put(s, q);
        }
        return q[(lx >= 0.5 ? 1 : 0) | (lz >= 0.5 ? 2 : 0)];
    }

    /**
     * Counts only shapes reaching above 0.6 of the block, so low shapes do not stop ground()
     * climbing.
     */
    private static boolean solidAt(Level level, int x, int y, int z) {
        MP.set(x, y, z);
        BlockState s = level.getBlockState(MP);
        VoxelShape sh = s.getCollisionShape(level, MP);
        return !sh.isEmpty() && sh.max(Direction.Axis.Y) > 0.6;
    }

    /**
     * True when y lies within the shape's vertical extent in that block. X and z inside the block
     * are not checked.
     */
    static boolean solid(Level level, double x, double y, double z) {
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        MP.set(bx, by, bz);
        BlockState s = level.getBlockState(MP);
        VoxelShape sh = s.getCollisionShape(level, MP);
        if (sh.isEmpty()) return false;
        double ly = y - by;
        return ly >= sh.min(Direction.Axis.Y) && ly <= sh.max(Direction.Axis.Y);
    }

    /**
     * Maps an angle into [-180,180): 190 gives -170, -190 gives 170, and 540 gives -180.
     */
    static float wrap(float deg) {
        deg %= 360;
        if (deg >= 180) deg -= 360;
        if (deg < -180) deg += 360;
        return deg;
    }

    /**
     * Smoothstep of the input clamped to 0..1: 0.5 gives 0.5, and 0.25 gives 0.15625.
     */
    static float ease(float w) {
        w = Math.max(0f, Math.min(1f, w));
        return w * w * (3 - 2 * w);
    }

    /**
     * Drops every bourg plus the stair cache and each dependent client's state.
     */
    static void clearAll() {
        BOURGS.clear();
        STAIR_TOPS.clear();
        TownSceneClient.clear();
        TownInnClient.clear();
        TownLetterClient.clear();
        TownClock.clear();
        TownSkins.clear();
        TownSounds.clear();
        TownInteract.clear();
        TownDevClient.clear();
    }

    /**
     * One figure. The first group holds trip data from apply(); the rest is derived animation
     * state, where each O-suffixed field is the previous tick's value for interpolation.
     */
    static final class Fig {
        final Bourg bourg;
        final int id;

        int seed;
        int metier;
        int state;
        int flags;
        int speed;
        int activity;
        int partner;
        long startTick;
        long activityEndTick;
        float facing;
        TownPath path;
        /**
         * Raw trip bytes, compared in apply() to detect an unchanged trip.
         */
        byte[] rawPoints = new byte[0];

        /**
         * Long.MIN_VALUE marks the skin for rebuilding on the next update().
         */
        long skinKey = Long.MIN_VALUE;
        TownOutfit.Params look;
        String label;
        byte evoTier;

        boolean placed;
        double px, pz, hintY;
        double x, y, z;
        double xo, yo, zo;
        float bodyYaw, bodyYawO;
        float headYaw, headYawO, headPitch, headPitchO;

        float alpha, alphaO;
        float fadeK = 1f;
        double walkPhase, walkPhaseO;
        float walkAmp, walkAmpO;
        float actW, actWO;
        int prevAct = -1;
        float prevW, prevWO;
        float sepX, sepZ;
        float pushX, pushZ;
        float talkW, talkWO;
        int act = 0, rawAct = 0;
        int slot;
        boolean walking;
        /**
         * NaN whenever the figure is not walking, so the walk phase does not jump on resume.
         */
        double lastDist = Double.NaN;
        float sideOff;
        float lookW;
        /**
         * NaN until the first ground probe; update() snaps to the first value.
         */
        double groundY = Double.NaN;
        boolean inSolid;
        boolean removed;
        boolean stale;
        float doorAlpha;
        boolean pendingBlend;
        double blendX, blendZ;
        double oldX, oldZ;
        float blendYaw, oldYaw, blend;
        long talkUntil;
        long greetUntil;
        Bubble bubble;
        long hitUntil;
        long watchUntil;
        long waveUntil;
        long lastWaveAt;
        long followUntil;
        /**
         * -1 means no entity to watch.
         */
        int watchEntity = -1;
        double followX, followZ;
        boolean hitFrozen;
        long hammerSeqOffset;
        TownScenePlayer.Rt scene;
        byte drawTier = 3;
        byte tickTier;
        int gColX = Integer.MIN_VALUE, gColY, gColZ;
        double gCol = Double.NaN;
        float reqFade;
        float stackH;
        boolean reqSel;
        int textFrame;
        /**
         * Starts at Integer.MIN_VALUE so the first update() sees any other revision as a change
         * and refreshes.
         */
        int garrisonRev = Integer.MIN_VALUE;
        short gSkin;
        int gState = -1;
        int gGear, gPost;
        long saluteUntil;
        float danceW, danceWO;
        TownInnClient.Mem inn;
        byte mineH = 1;
        long lightPos = Long.MIN_VALUE;
        long lightUntil;
        int lightRaw;
        /**
         * Long.MIN_VALUE means no work target has been sampled for any trip yet.
         */
        long mineAt = Long.MIN_VALUE;
        double mineAtX, mineAtZ;
        float mineBack, mineOff, mineSide, mineSideOff, mineDir;
        /**
         * NaN leaves the yaw target to the other rules in update().
         */
        float mineYaw = Float.NaN;
        int mineRgb = -1;
        /**
         * Up to two via offsets. viaN is how many are set and viaI is the current step.
         */
        final float[] viaB = new float[2];
        final float[] viaS = new float[2];
        byte viaN, viaI;

        Fig(Bourg b, int id) {
            bourg = b;
            this.id = id;
        }

        boolean child() {
            return metier == 8;
        }

        /**
         * Counts as visible while either this tick's or the previous tick's alpha is above 0.01.
         */
        boolean visible() {
            return alpha > 0.01f || alphaO > 0.01f;
        }
    }

    /**
     * Speech bubble timed in localTicks. say() sets both start and until.
     */
    static final class Bubble {
        final String text;
        final UUID rumorPlace;
        final long start;
        final long until;
        Object wrapped;
        int boxW = -1, boxH;

        boolean guideHover;
        boolean guided;
        double guideX, guideY, guideZ;
        double guideHalfW, guideHalfH;

        Bubble(String text, UUID rumorPlace, long start, long until) {
            this.text = text;
            this.rumorPlace = rumorPlace;
            this.start = start;
            this.until = until;
        }
    }
}
