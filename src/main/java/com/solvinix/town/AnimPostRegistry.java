package com.solvinix.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.network.town.anim.AnimNet;
import com.solvinix.network.town.anim.AnimPostEditPacket;
import com.solvinix.network.town.anim.AnimPostEntry;
import com.solvinix.network.town.anim.AnimPostOpenPacket;
import com.solvinix.town.anim.AnimBlocks;
import com.solvinix.town.anim.AnimPostHooks;
import com.solvinix.town.sim.AnimRules;
import com.solvinix.town.sim.AnimSheet;
import com.solvinix.town.sim.SimHash;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side registry of the animation posts. Owns the post catalogue
 * ({@code world/data/ranks/animation.json}), implements the {@link AnimPostHooks}
 * seam, and handles the edit and open packets. Published into the hooks by
 * {@link #onStarted}.
 *
 * <p><b>Catalogue.</b> Up to {@link #MAX_SERVER} posts, {@link #MAX_REGION} per 256 x
 * 256 block region. Posts inside a non-staff village are refused. Every placement
 * checks the figures of the posts within 64 blocks plus the new ones against a cap of
 * 100. A post whose block is missing from a loaded chunk is dropped.</p>
 *
 * <p><b>Detection is event driven.</b> Placement, edits, block changes near a post and
 * chunk loads queue the post for {@link AnimDetect}. Block changes are debounced through
 * {@link #DUE}.</p>
 *
 * <p><b>Edit packets</b> are rate limited, staff only, and require either range or a
 * valid edit token from {@link #token}. Changes are echoed through a broadcast upsert.</p>
 *
 * <p><b>JSON save</b>: written to a temp file and moved over the catalogue; an
 * unreadable file is left untouched and saves go to a side file. A post removed while
 * its chunk is unloaded leaves a tomb, and its block is removed when the chunk loads.</p>
 */
@EventBusSubscriber(modid = "ranks")
public final class AnimPostRegistry implements AnimPostHooks {

    private AnimPostRegistry() {}

    private static final AnimPostRegistry INSTANCE = new AnimPostRegistry();

    static AnimPostRegistry get() {
        return INSTANCE;
    }

    /** Maximum number of posts on the server. */
    public static final int MAX_SERVER = 512;
    /** Plafond par region (256 x 256 blocs). */
    public static final int MAX_REGION = 64;
    /** Edge of a catalogue region, in blocks. */
    public static final int REGION = 256;
    /** Staff edit range from the post, blocks. */
    public static final int EDIT_RANGE = 16;
    /** Edits per staff per second, abuse guard. */
    public static final int EDITS_PER_SECOND = 4;

    /** Debounce of block-change rescans, server ticks. */
    private static final long DEBOUNCE = 100L;
    /** A valid sheet older than this, server ticks, is rescanned. */
    private static final long STALE = 24_000;
    /** Edit tokens last 60 s. */
    private static final long TOKEN_TICKS = 20L * 60L;
    private static final long SAVE_EVERY = 20L * 30L;

    private static final Map<String, LinkedHashMap<Long, AnimPost>> POSTS = new HashMap<>();
    /** Chunk index of posts: chunk key to the keys of the posts whose area covers it. */
    private static final Map<String, HashMap<Long, List<Long>>> CHUNKS = new HashMap<>();
    /** Due rescans, post key, tick. */
    private static final Map<Long, Long> DUE = new HashMap<>();
    /** Removed posts waiting to bury their block when their chunk comes back. */
    private static final Map<String, HashMap<Long, List<Long>>> TOMBS = new HashMap<>();
    private static final int TOMBS_MAX = 1024;
    private static int tombCount;

    private static ServerLevel lastLevel;
    private static String lastDim;
    /** Chunks to reconcile, packed (dim, cx, cz). */
    private static final ConcurrentLinkedQueue<Object[]> LOADS = new ConcurrentLinkedQueue<>();
    /** Edit rate limits, {@code windowStart, count}. */
    private static final Map<UUID, long[]> RATE = new HashMap<>();
    /** Edit tokens minted by {@link #token}, [key, expiry, player hash]. */
    private static final Map<Integer, long[]> TOKENS = new HashMap<>();

    private static Path file;
    private static boolean dirty;
    private static boolean loaded;
    /** Unreadable file at start-up: placements are blocked and the file is never saved over. */
    private static boolean unreadable;
    /** First tick after start-up: chunks already loaded must be reconciled. */
    private static boolean firstTick;
    private static long lastSave;

    // --- lifecycle ---------------------------------------------------------

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        // The maps are static and outlive a server, so all state is reset before loading.
        POSTS.clear();
        CHUNKS.clear();
        DUE.clear();
        TOMBS.clear();
        tombCount = 0;
        // The level memoized by touched() must not carry over into another server.
        lastLevel = null;
        AnimDetect.clear();
        file = e.getServer().getWorldPath(LevelResource.ROOT)
            .resolve("data").resolve("ranks").resolve("animation.json");
        // Reset before load(), which sets it again if the file cannot be read.
        unreadable = false;
        load();
        loaded = true;
        firstTick = true;
        // Hooks are published last, once the catalogue is loaded.
        AnimPostHooks.set(INSTANCE);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        // Saves only a catalogue loaded in this run. The hooks are withdrawn before the maps are
        // emptied.
        if (loaded) save();
        loaded = false;
        AnimPostHooks.set(null);
        POSTS.clear();
        CHUNKS.clear();
        DUE.clear();
        TOKENS.clear();
        TOMBS.clear();
        tombCount = 0;
        lastLevel = null;
        AnimDetect.clear();
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        if (!loaded) return;
        long now = TownService.now();
        if (firstTick) {
            // Chunks loaded before start-up fired no load event for us:
            // reconcile what exists right now.
            firstTick = false;
            for (LinkedHashMap<Long, AnimPost> m : POSTS.values()) {
                for (AnimPost p : m.values()) {
                    ServerLevel sl = TownService.levelOf(p.dim);
                    if (sl != null
                        && sl.getChunkSource().getChunkNow(p.sheet.x >> 4, p.sheet.z >> 4) != null) {
                        LOADS.add(new Object[]{p.dim, p.sheet.x >> 4, p.sheet.z >> 4});
                    }
                }
            }
        }
        Object[] ld;
        // LOADS is a concurrent queue drained only here, so reconcile and tomb burial run on the
        // server tick, not inside the load event.
        while ((ld = LOADS.poll()) != null) {
            reconcile(e.getServer(), (String) ld[0], (Integer) ld[1], (Integer) ld[2], now);
        }
        if (!DUE.isEmpty()) {
            Iterator<Map.Entry<Long, Long>> it = DUE.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Long> d = it.next();
                if (now < d.getValue()) continue;
                it.remove();
                // DUE keys carry no dimension, so every dimension holding a post with this key
                // queues it.
                for (LinkedHashMap<Long, AnimPost> m : POSTS.values()) {
                    AnimPost a = m.get(d.getKey());
                    if (a != null) AnimDetect.queue(a);
                }
            }
        }
        AnimDetect.tick();
        if (dirty && now - lastSave >= SAVE_EVERY) save();
    }

    /** A freshly loaded chunk: its posts are checked, or dropped if their block vanished. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load e) {
        if (!(e.getLevel() instanceof ServerLevel sl) || !loaded) return;
        // There is nothing to reconcile when there are no posts and no tombs.
        if (POSTS.isEmpty() && tombCount == 0) return;
        LOADS.add(new Object[]{sl.dimension().location().toString(),
            e.getChunk().getPos().x, e.getChunk().getPos().z});
    }

    /**
     * A block changed, queue a debounced rescan of the nearby posts. Hooked on the
     * neighbor notification so that changes not made by players are seen too.
     */
    @SubscribeEvent
    public static void onBlock(BlockEvent.NeighborNotifyEvent e) {
        if (!loaded || !(e.getLevel() instanceof ServerLevel sl) || POSTS.isEmpty()) return;
        touched(sl, e.getPos());
    }

    /** One relevant block position changed in this level, queue what it touches. */
    static void touched(ServerLevel sl, BlockPos c) {
        // Notify bursts hit the same level over and over: memoize the dimension
        // string, and read the tick only once a post is actually touched.
        if (sl != lastLevel) {
            lastLevel = sl;
            lastDim = sl.dimension().location().toString();
        }
        HashMap<Long, List<Long>> idx = CHUNKS.get(lastDim);
        if (idx == null) return;
        List<Long> ks = idx.get(AnimPostRegistry.chunk(c.getX() >> 4, c.getZ() >> 4));
        if (ks == null) return;
        long now = 0L;
        for (long k : ks) {
            // A post already due keeps its first deadline. A burst of changes therefore rescans it
            // once, DEBOUNCE ticks (5 s) after the first change, instead of pushing the rescan
            // back each time.
            if (DUE.containsKey(k)) continue;
            AnimPost a = find(lastDim, k);
            if (a == null) continue;
            AnimSheet s = a.sheet;
            // The vertical window runs from 5 below to 9 above the post. Horizontally, a change
            // counts within radius + 1 of the post, compared squared in long.
            int ddy = c.getY() - s.y;
            if (ddy < -5 || ddy > 9) continue;
            long dx = c.getX() - s.x;
            long dz = c.getZ() - s.z;
            long r = s.radius + 1;
            if (dx * dx + dz * dz > r * r) continue;
            // 0 means not read yet; the tick is fetched only for the first post actually queued.
            if (now == 0L) now = TownService.now();
            DUE.put(k, now + DEBOUNCE);
        }
    }

    /** A post chunk just loaded: drop the dead, rescan the stale, bury the tombs. */
    private static void reconcile(MinecraftServer server, String dim, int cx, int cz, long now) {
        buryTombs(dim, cx, cz);
        HashMap<Long, List<Long>> idx = CHUNKS.get(dim);
        if (idx == null) return;
        List<Long> keys = idx.get(chunk(cx, cz));
        if (keys == null) return;
        ServerLevel sl = TownService.levelOf(dim);
        if (sl == null) return;
        // Iterates over a copy because remove() rebuilds this dimension's index while the loop
        // runs.
        for (long k : new ArrayList<>(keys)) {
            AnimPost a = find(dim, k);
            if (a == null) continue;
            BlockPos c = BlockPos.of(k);
            // Only a post whose own block lies in this chunk is checked for that block. Posts
            // whose area merely overlaps the chunk get the staleness test alone.
            if ((c.getX() >> 4) == cx && (c.getZ() >> 4) == cz) {
                if (sl.getChunkSource().getChunkNow(cx, cz) == null) continue; // dropped again already
                ResourceLocation id = BuiltInRegistries.BLOCK
                    .getKey(sl.getBlockState(c).getBlock());
                if (!AnimBlocks.POST_ID.equals(id)) {
                    remove(sl, a, "bloc disparu");
                    continue;
                }
            }
            // A detectedAt of 0 means never detected, or cleared by an edit. STALE is 20 minutes
            // at 20 ticks per second.
            if (a.sheet.detectedAt == 0L || now - a.sheet.detectedAt > STALE) {
                AnimDetect.queue(a);
            }
        }
    }

    /** Removes the blocks of removed posts whose chunk just came back, without drops. */
    private static void buryTombs(String dim, int cx, int cz) {
        HashMap<Long, List<Long>> t = TOMBS.get(dim);
        if (t == null) return;
        // The chunk's tombs are taken out and counted off before the level and chunk checks. They
        // are consumed even when no block ends up removed.
        List<Long> ks = t.remove(chunk(cx, cz));
        if (ks == null) return;
        tombCount -= ks.size();
        dirty = true;
        ServerLevel sl = TownService.levelOf(dim);
        if (sl == null) return;
        if (sl.getChunkSource().getChunkNow(cx, cz) == null) return; // not really loaded
        for (long k : ks) {
            BlockPos c = BlockPos.of(k);
            // A post placed again at the same position since the tomb was made keeps its block.
            if (find(dim, k) == null && isPostBlock(sl, c)) {
                sl.removeBlock(c, false);
            }
        }
    }

    /** True when the block at the position is the animation post block. */
    private static boolean isPostBlock(ServerLevel sl, BlockPos c) {
        return AnimBlocks.block() != null && sl.getBlockState(c).is(AnimBlocks.block());
    }

    // --- removal with world cleanup ----------------------------------------

    /**
     * Removes a post and takes its block down: in a loaded chunk the block goes now
     * (no drop), in an unloaded chunk the point is saved as a tomb and buried on return.
     */
    static void removeWithBlock(ServerLevel sl, AnimPost a, String why) {
        // The catalogue is updated first, then the world.
        remove(sl, a, why);
        BlockPos c = BlockPos.of(a.key());
        if (sl.getChunkSource().getChunkNow(c.getX() >> 4, c.getZ() >> 4) != null) {
            if (isPostBlock(sl, c)) sl.removeBlock(c, false);
        } else if (tombCount < TOMBS_MAX) {
            TOMBS.computeIfAbsent(a.dim, k -> new HashMap<>())
                .computeIfAbsent(chunk(c.getX() >> 4, c.getZ() >> 4), k -> new ArrayList<>(1))
                .add(a.key());
            tombCount++;
            dirty = true;
        }
    }

    // --- catalogue ---------------------------------------------------------

    private static long chunk(int cx, int cz) {
        // cx fills the high 32 bits and cz the low 32 bits. The mask stops a negative cz from
        // sign-extending over cx. Example: cx = 1, cz = -1 gives 0x00000001_FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    static AnimPost find(String dim, long key) {
        LinkedHashMap<Long, AnimPost> m = POSTS.get(dim);
        return m == null ? null : m.get(key);
    }

    /** Posts of a dimension, placement order. */
    static List<AnimPost> of(String dim) {
        LinkedHashMap<Long, AnimPost> m = POSTS.get(dim);
        return m == null ? List.of() : new ArrayList<>(m.values());
    }

    static int total() {
        int n = 0;
        for (LinkedHashMap<Long, AnimPost> m : POSTS.values()) n += m.size();
        return n;
    }

    private static void reindex(String dim) {
        HashMap<Long, List<Long>> idx = new HashMap<>();
        LinkedHashMap<Long, AnimPost> m = POSTS.get(dim);
        if (m != null) {
            for (AnimPost p : m.values()) {
                AnimSheet s = p.sheet;
                // Every chunk touched by the square bounding the post's radius is indexed; >> 4
                // floors negative coordinates too. Example: x = 100 with radius 20 covers blocks
                // 80..120, chunks 5..7.
                for (int cx = (s.x - s.radius) >> 4; cx <= (s.x + s.radius) >> 4; cx++) {
                    for (int cz = (s.z - s.radius) >> 4; cz <= (s.z + s.radius) >> 4; cz++) {
                        idx.computeIfAbsent(chunk(cx, cz), k -> new ArrayList<>(2)).add(p.key());
                    }
                }
            }
        }
        // The dimension's whole index is rebuilt on each change and replaces the old map. Lists
        // fetched from the old map are no longer current.
        CHUNKS.put(dim, idx);
    }

    private static void put(AnimPost p) {
        POSTS.computeIfAbsent(p.dim, k -> new LinkedHashMap<>()).put(p.key(), p);
        reindex(p.dim);
        dirty = true;
    }

    /** A post waiting on its detection; nothing to do here. */
    static void waiting(AnimPost p) {}

    /**
     * Back from a detection, already applied to the sheet by {@link AnimDetect}.
     * Broadcasts the changes, clears a pending redetect request once served, and
     * refreshes the screen of a recent opener.
     *
     * @param changed the detection changed the sheet
     * @param jobSeq  detection stamp of the applied job
     */
    static void detected(ServerLevel sl, AnimPost p, boolean changed, long jobSeq) {
        dirty = true;
        // A redetect request is served by the first detection whose stamp is at or after the one
        // taken by edit() action 2. Such a job broadcasts even when the sheet did not change, so
        // the requester sees a new version.
        boolean arm = p.detectAskedSeq != 0L && jobSeq >= p.detectAskedSeq;
        if (arm) p.detectAskedSeq = 0L;
        if (changed || arm) {
            p.version++;
            AnimNet.broadcastUpsert(sl, p.entry());
        }
        if (p.openerId != null && TownService.now() <= p.openerUntil) {
            ServerPlayer op = sl.getServer().getPlayerList().getPlayer(p.openerId);
            // The screen is refreshed only while the opener's window lasts, and only if the opener
            // is online, staff and in the same level. It reuses the token they opened with.
            if (op != null && op.serverLevel() == sl && AnimPostHooks.staffDefault(op)) {
                open(op, sl, BlockPos.of(p.key()), p.openerToken, true);
            }
        }
    }

    /** Removes a post and tells the clients (the placed block is the caller's business). */
    static void remove(ServerLevel sl, AnimPost p, String why) {
        LinkedHashMap<Long, AnimPost> m = POSTS.get(p.dim);
        // Removing an absent post does nothing: no reindex, no broadcast, no log.
        if (m == null || m.remove(p.key()) == null) return;
        reindex(p.dim);
        dirty = true;
        DUE.remove(p.key());
        AnimDetect.cancel(p);
        AnimNet.broadcastRemove(sl, p.key());
        Ranks.LOGGER.info("[anim] post {} removed ({})",
            BlockPos.of(p.key()).toShortString(), why);
    }

    // --- quotas ------------------------------------------------------------

    /** Figures of all posts within 64 blocks of the point, except the post {@code except}. */
    static int groupFigures(String dim, int x, int z, long except) {
        int n = 0;
        for (AnimPost o : of(dim)) {
            if (o.key() == except) continue;
            long dx = o.sheet.x - x;
            long dz = o.sheet.z - z;
            // 4096 is 64 squared, the group radius.
            if (dx * dx + dz * dz <= 4096L) {
                n += o.sheet.figures();
            }
        }
        return n;
    }

    static int regionPosts(String dim, int x, int z) {
        int n = 0;
        // floorDiv keeps negative coordinates in the right region: x = -1 is region -1, x = 255 is
        // region 0.
        int rx = Math.floorDiv(x, REGION);
        int rz = Math.floorDiv(z, REGION);
        for (AnimPost o : of(dim)) {
            if (Math.floorDiv(o.sheet.x, REGION) == rx
                && Math.floorDiv(o.sheet.z, REGION) == rz) n++;
        }
        return n;
    }

    /** Reason a post may not be placed here, null if allowed. */
    static String refusal(ServerPlayer p, ServerLevel sl, BlockPos c, int figures) {
        if (!AnimPostHooks.staffDefault(p)) {
            return "Seul le staff pose des postes d'animation.";
        }
        if (unreadable) {
            return "Fichier des postes illisible : poses bloquees, voir les logs";
        }
        String dim = sl.dimension().location().toString();
        if (TownService.excludedDim(dim)) {
            return "Dimension exclue : pas de poste d'animation ici.";
        }
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) {
            for (Bourg b : reg.all()) {
                if (b.dim.equals(dim)
                    && !TownService.staffVillage(b)
                    && b.dist2(c.getX() + 0.5, c.getZ() + 0.5) <= (double) b.radius * b.radius) {
                    return "Zone du village « " + b.name + " » : les postes d'animation n'y sont pas permis";
                }
            }
        }
        if (total() >= MAX_SERVER) {
            return "Plafond atteint : " + MAX_SERVER + " postes d'animation sur le serveur.";
        }
        if (regionPosts(dim, c.getX(), c.getZ()) >= MAX_REGION) {
            return "Plafond atteint : " + MAX_REGION + " postes d'animation dans cette region (" + REGION + " x " + REGION + ").";
        }
        // Long.MIN_VALUE is passed so that every post is counted; the new post is not in the
        // catalogue yet.
        int g = groupFigures(dim, c.getX(), c.getZ(), Long.MIN_VALUE);
        if (g + figures > 100) {
            return "Trop de figurants autour : " + g + " + " + figures
                + " > 100 a 64 blocs.";
        }
        return null;
    }

    // --- AnimPostHooks -----------------------------------------------------

    /** Checks a placement before the block exists. */
    @Override
    public String precheck(ServerPlayer p, ServerLevel sl, BlockPos c, String preset) {
        AnimRules.Job j = AnimRules.job(preset);
        return refusal(p, sl, c, AnimSheet.countDef(j.type()));
    }

    /** Called once the post block is placed. */
    @Override
    public void placed(ServerPlayer p, ServerLevel sl, BlockPos c, String preset) {
        AnimRules.Job j = AnimRules.job(preset);
        // The same checks run again once the block exists. A refusal tells the player and takes
        // the block back out.
        String no = refusal(p, sl, c, AnimSheet.countDef(j.type()));
        if (no != null) {
            p.sendSystemMessage(Component.literal(no).withStyle(ChatFormatting.RED));
            sl.removeBlock(c, false); // the placement is undone
            return;
        }
        AnimPost a = new AnimPost();
        AnimSheet s = a.sheet;
        // The key is the packed block position, so BlockPos.of(key) gives the position back
        // everywhere else in this class.
        s.key = c.asLong();
        s.x = c.getX();
        s.y = c.getY();
        s.z = c.getZ();
        s.type = j.type();
        s.trade = j.trade();
        s.count = AnimSheet.countDef(j.type());
        s.createdAt = System.currentTimeMillis();
        // Example: key * 31 + createdAt = 12345 gives variant 345. floorMod keeps the result in
        // 0..999 even when the sum overflows to a negative.
        s.variant = (int) Math.floorMod(s.key * 31 + s.createdAt, 1000L);
        s.clamp();
        a.dim = sl.dimension().location().toString();
        a.authorId = p.getUUID();
        a.authorName = p.getGameProfile().getName();
        put(a);
        AnimDetect.queue(a);
        AnimNet.broadcastUpsert(sl, a.entry());
        Ranks.LOGGER.info("[anim] {} placed a {} post at {} ({})",
            a.authorName, j.key(), c.toShortString(), a.dim);
        open(p, sl, c);
    }

    /** Called on the block break. */
    @Override
    public void removed(ServerLevel sl, BlockPos c) {
        AnimPost p = find(sl.dimension().location().toString(), c.asLong());
        if (p != null) remove(sl, p, "bloc casse");
    }

    /** Opens the editing screen for the post at the pos. */
    @Override
    public void open(ServerPlayer p, ServerLevel sl, BlockPos c) {
        open(p, sl, c, 0, false);
    }

    /** Sends the open packet, carrying the edit token of the opener if any. */
    static void open(ServerPlayer p, ServerLevel sl, BlockPos c, int token, boolean refresh) {
        AnimPost a = find(sl.dimension().location().toString(), c.asLong());
        if (a == null || !AnimPostHooks.staffDefault(p)) return;
        AnimSheet s = a.sheet;
        List<String> warnings = new ArrayList<>(3);
        if (!s.enabled()) {
            warnings.add("Poste desactive : aucun figurant.");
        }
        if (s.detectedAt > 0 && s.nWork == 0 && s.nTrees == 0 && s.nSpots == 0
            && !(s.type == 0 && s.trade == (byte) 39)) {
            warnings.add("Aucun poste de travail trouve dans la zone.");
        }
        if (s.detectedAt > 0 && s.nSpots == 0 && s.type == 0
            && s.trade == (byte) 39) {
            warnings.add("Aucun minerai a nu : ils taperont la roche.");
        }
        // Figures of the other posts within 64 blocks, this one excluded.
        int others = groupFigures(a.dim, s.x, s.z, a.key());
        if (others + s.figures() > 100) {
            warnings.add("Groupe plein : " + (others + s.figures()) + "/100 figurants.");
        }
        // Recorded so detected() can refresh this screen for TOKEN_TICKS (60 s).
        a.openerId = p.getUUID();
        a.openerToken = token;
        a.openerUntil = TownService.now() + TOKEN_TICKS;
        AnimNet.sendOpen(p, new AnimPostOpenPacket(
            sl.dimension().location(), a.entry(true), a.authorName,
            token, others, 100, regionPosts(a.dim, s.x, s.z), MAX_REGION,
            AnimDetect.summary(s), warnings, refresh));
    }

    /** A fresh token for one edit of this post by this staff. */
    static int token(ServerPlayer p, long key) {
        long now = TownService.now();
        // Expired tokens are purged first. Past 256 live tokens all of them are dropped, which
        // invalidates the token of every open screen.
        TOKENS.values().removeIf(v -> v[1] < now);
        if (TOKENS.size() > 256) TOKENS.clear();
        // Masked to non-negative. A result of 0 is bumped to 1, because a zero token means no
        // token in edit().
        int t = (int) (SimHash.mix(key, now, p.getUUID().getLeastSignificantBits()) & 0x7FFFFFFFL);
        if (t == 0) t = 1;
        // The token binds the post key, an expiry TOKEN_TICKS ahead and the player's UUID hash;
        // edit() checks all three.
        TOKENS.put(t, new long[]{key, now + TOKEN_TICKS, p.getUUID().hashCode()});
        return t;
    }

    // --- staff edits ------------------------------------------------------

    /** Staff edit packet: rate limit, range or token check, then the requested action. */
    @Override
    public void edit(ServerPlayer p, AnimPostEditPacket msg) {
        if (!AnimPostHooks.staffDefault(p)) return;
        long now = TownService.now();
        // Rate limit.
        long[] rate = RATE.computeIfAbsent(p.getUUID(), k -> new long[]{now, 0});
        // A window lasts 20 ticks (1 s). The counter rises before the test, so the fifth and later
        // edits in a window are dropped silently.
        if (now - rate[0] >= 20) {
            rate[0] = now;
            rate[1] = 0;
        }
        if (++rate[1] > EDITS_PER_SECOND) return;
        // Past 256 tracked players the whole map is dropped, restarting every window.
        if (RATE.size() > 256) RATE.clear();
        ServerLevel sl = p.serverLevel();
        String dim = sl.dimension().location().toString();
        AnimPost a = find(dim, msg.key());
        if (a == null) return;
        BlockPos c = BlockPos.of(a.key());
        // Range or a valid edit token for this post and player.
        long[] tk = TOKENS.get(msg.token());
        // Token 0 never matches. Otherwise the token must name this post, be unexpired and belong
        // to this player's UUID hash.
        boolean viaToken = msg.token() != 0 && tk != null
            && tk[0] == a.key() && tk[1] >= now && tk[2] == p.getUUID().hashCode();
        if (!viaToken && p.distanceToSqr(c.getX() + .5, c.getY() + .5, c.getZ() + .5)
            > (double) EDIT_RANGE * EDIT_RANGE) {
            tell(p, "Trop loin du poste (" + EDIT_RANGE + " blocs) : rouvre ses reglages depuis /rank admin animation liste.",
                ChatFormatting.RED);
            return;
        }

        AnimSheet s = a.sheet;
        switch (msg.action()) {
            case 1 -> {
                // Bit 0x80 flips between enabled and disabled. Enabling must still fit the group
                // cap of 100 figures.
                s.flags ^= 0x80;
                if (s.enabled() && groupFigures(dim, s.x, s.z, a.key()) + s.figures() > 100) {
                    s.flags |= 0x80; // could not enable, the group is full
                    tell(p, "Groupe plein (100 figurants) : le poste reste desactive.",
                        ChatFormatting.RED);
                }
            }
            case 2 -> {
                // the next detection finishing after this stamp answers the request
                a.detectAskedSeq = AnimDetect.stamp();
                AnimDetect.queue(a);
            }
            case 3 -> {
                removeWithBlock(sl, a, "retire par " + p.getGameProfile().getName());
                return;
            }
            default -> {
                if (!save(p, a, msg)) return;
            }
        }
        // Refused saves have returned already. Every action reaching here bumps the version and
        // broadcasts.
        a.version++;
        dirty = true;
        AnimNet.broadcastUpsert(sl, a.entry());
        // Action 0, a plain save, does not reopen the screen. The token is kept on the refresh
        // only when the edit came through one.
        if (msg.action() != 0) {
            // refresh the staff's screen with the new version and detection
            open(p, sl, c, viaToken ? msg.token() : 0, true);
        }
    }

    /** Sets the heights of every post within the radius of the point, then rescans them. */
    static int setHeights(ServerLevel sl, String dim, long x, long z, int radius,
                          int up, int down) {
        long r2 = (long) radius * radius;
        int n = 0;
        for (AnimPost a : of(dim)) {
            AnimSheet s = a.sheet;
            long dx = x - s.x, dz = z - s.z;
            if (dx * dx + dz * dz > r2) continue;
            // up is clamped to 1..24 for every post. A negative down keeps each post's own value;
            // otherwise down is clamped to 1..16. Posts whose heights stay the same are skipped
            // and not counted.
            int u = Math.max(1, Math.min(24, up));
            int d = down < 0 ? s.down : Math.max(1, Math.min(16, down));
            if (u == s.up && d == s.down) continue;
            s.up = u;
            s.down = d;
            s.clearDetection();
            s.detectedAt = 0;
            AnimDetect.queue(a);
            a.version++;
            AnimNet.broadcastUpsert(sl, a.entry());
            n++;
        }
        if (n > 0) {
            dirty = true;
            reindex(dim);
        }
        return n;
    }

    /** Validates and applies the screen fields, redetecting if geometry changed. */
    private static boolean save(ServerPlayer p, AnimPost a, AnimPostEditPacket msg) {
        AnimSheet s = a.sheet;
        int type = editType(msg);
        // Only types 0, 1 and 2 are accepted; anything else is refused without a message.
        if (type != 0
            && type != 1
            && type != 2) return false;
        byte trade = (byte) msg.trade();
        if (type == 0 && AnimRules.jobOfTrade(trade) == null) {
            tell(p, "Metier inconnu.", ChatFormatting.RED);
            return false;
        }
        AnimSheet next = new AnimSheet();
        next.type = (byte) type;
        // The trade comes from the packet only for type 0; the other types get a fixed trade.
        next.trade = type == 0 ? trade
            : type == 2 ? (byte) 40 : (byte) 0;
        next.count = msg.count();
        next.radius = msg.radius();
        next.schedule = (byte) msg.schedule();
        next.rhythm = (byte) msg.rhythm();
        next.variant = msg.variant();
        next.flags = msg.flags();
        next.up = msg.up();
        next.down = msg.down();
        // clamp runs before the group gate, so the figure count checked is the one that gets
        // stored.
        next.clamp();

        // group gate, against the other posts around
        int others = groupFigures(a.dim, s.x, s.z, a.key());
        int adding = next.figures() + others;
        if (adding > 100) {
            tell(p, "Trop de figurants dans ce groupe : " + adding + "/100.",
                ChatFormatting.RED);
            return false;
        }

        // Only type, trade, radius and heights force a redetection. Count, schedule, rhythm,
        // variant, flags and label apply as they are.
        boolean redetect = next.type != s.type || next.trade != s.trade
            || next.radius != s.radius || next.up != s.up || next.down != s.down;
        s.type = next.type;
        s.trade = next.trade;
        s.count = next.count;
        s.radius = next.radius;
        s.schedule = next.schedule;
        s.rhythm = next.rhythm;
        s.variant = next.variant;
        s.flags = next.flags;
        s.up = next.up;
        s.down = next.down;
        a.label = AnimPost.cleanLabel(msg.label());
        if (redetect) {
            s.clearDetection();
            s.detectedAt = 0;
            reindex(a.dim); // the area may have changed, the chunk index must follow
            AnimDetect.queue(a);
        }
        Ranks.LOGGER.info("[anim] {} edited the post {} ({} {} x{} r{} h-{}+{})",
            p.getGameProfile().getName(), BlockPos.of(a.key()).toShortString(),
            s.type, s.trade, s.count, s.radius, s.down, s.up);
        return true;
    }

    /** Post type of a staff save packet. */
    private static int editType(AnimPostEditPacket msg) {
        return msg.postType();
    }

    // --- queries for the staff screens -------------------------------------

    @Override
    public List<AnimPostEntry> entries(ServerLevel sl) {
        List<AnimPost> list = of(sl.dimension().location().toString());
        List<AnimPostEntry> out = new ArrayList<>(list.size());
        for (AnimPost a : list) out.add(a.entry());
        return out;
    }

    private static void tell(ServerPlayer p, String s, ChatFormatting c) {
        p.sendSystemMessage(Component.literal(s).withStyle(c));
    }

    // --- persistence -------------------------------------------------------

    private static void load() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            JsonArray arr = root.isJsonObject() && root.getAsJsonObject().has("posts")
                ? root.getAsJsonObject().getAsJsonArray("posts") : new JsonArray();
            int n = 0;
            for (JsonElement el : arr) {
                // Entries past MAX_SERVER, and entries AnimPost.load rejects, are skipped.
                if (!el.isJsonObject() || n >= MAX_SERVER) continue;
                AnimPost p = AnimPost.load(el.getAsJsonObject());
                if (p == null) continue;
                POSTS.computeIfAbsent(p.dim, k -> new LinkedHashMap<>()).put(p.key(), p);
                n++;
            }
            // Indexes are built once, after all posts are in.
            for (String dim : POSTS.keySet()) reindex(dim);
            // tombs: removed posts whose block still waits in an unloaded chunk
            if (root.isJsonObject() && root.getAsJsonObject().has("tombs")
                && root.getAsJsonObject().get("tombs").isJsonArray()) {
                for (JsonElement el : root.getAsJsonObject().getAsJsonArray("tombs")) {
                    // Each tomb entry is read on its own, so a malformed one is skipped without
                    // failing the load.
                    if (tombCount >= TOMBS_MAX || !el.isJsonObject()) continue;
                    JsonObject t = el.getAsJsonObject();
                    try {
                        long k = t.get("key").getAsLong();
                        BlockPos c = BlockPos.of(k);
                        TOMBS.computeIfAbsent(t.get("dim").getAsString(), d -> new HashMap<>())
                            .computeIfAbsent(chunk(c.getX() >> 4, c.getZ() >> 4), ck -> new ArrayList<>(1))
                            .add(k);
                        tombCount++;
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            Ranks.LOGGER.info("[anim] {} animation posts loaded", n);
        } catch (Exception e) {
            Ranks.LOGGER.error("[anim] cannot read {} (posts kept empty, the file is left as it is)", file, e);
            // Any read or parse failure points later saves at a side file named with the current
            // millisecond time, so the unreadable original is never written over. The unreadable
            // flag also blocks placements in refusal().
            file = file.resolveSibling("animation.json.unreadable-" + System.currentTimeMillis() + ".json");
            unreadable = true;
        }
    }

    /** Atomic move onto the file, called on the save schedule and at server stop. */
    static void save() {
        // lastSave moves before anything can fail. A failed write is retried only SAVE_EVERY ticks
        // (30 s) later, from onTick, with dirty still set.
        lastSave = TownService.now();
        if (file == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("version", 1);
        JsonArray arr = new JsonArray();
        for (LinkedHashMap<Long, AnimPost> m : POSTS.values()) {
            for (AnimPost p : m.values()) arr.add(p.save());
        }
        o.add("posts", arr);
        JsonArray tombs = new JsonArray();
        for (Map.Entry<String, HashMap<Long, List<Long>>> d : TOMBS.entrySet()) {
            for (List<Long> ks : d.getValue().values()) {
                for (long k : ks) {
                    JsonObject t = new JsonObject();
                    t.addProperty("dim", d.getKey());
                    t.addProperty("key", k);
                    tombs.add(t);
                }
            }
        }
        o.add("tombs", tombs);
        try {
            Files.createDirectories(file.getParent());
            // The catalogue is written to a temp sibling and then moved over the file, so an
            // interrupted write leaves the previous file whole. Where atomic moves are not
            // supported, the move falls back to a plain replace.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // dirty is cleared only after the move succeeded.
            dirty = false;
        } catch (Exception e) {
            Ranks.LOGGER.error("[anim] cannot save {}", file, e);
        }
    }

    static ResourceLocation dimId(ServerLevel sl) {
        return sl.dimension().location();
    }

}
