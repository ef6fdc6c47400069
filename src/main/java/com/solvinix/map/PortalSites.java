package com.solvinix.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;
import com.solvinix.network.map.MapLayerPacket;
import com.solvinix.portal.DungeonPortalBlock;
import com.solvinix.portal.MiningPortalBlock;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Les portails-mine (type 4) et portails-donjon (type 5) du monde, regroupés en
 * sites de blocs contigus, pour les afficher sur la carte.
 *
 * <p>Les blocs sont collectés :
 * <ul>
 *   <li>par {@link #placed} / {@link #removed} quand un bloc est posé ou retiré ;</li>
 *   <li>par {@link #scanChunk} au chargement d'un chunk, puis intégrés par
 *       {@link #drain} sur le server thread.</li>
 * </ul>
 *
 * <p>Les sites sont persistés dans {@code ranks/map_portals.json}.
 */
public final class PortalSites {
    private PortalSites() {}

    /** Un site = un ensemble de blocs contigus du même type. */
    private record Site(int id, byte kind, String dim, LongOpenHashSet blocks) {}
    /** Bloc de portail trouvé au chargement d'un chunk, ajouté au prochain tick. */
    private record Found(String dim, long pos, byte kind) {}

    /** Version du format de fichier ; une autre version est mise de côté par {@link #setAside}. */
    static final int VERSION = 1;

    static final int MAX_SITES  = 256;
    static final int MAX_BLOCKS = 4096;

    /**
     * Insertion order keeps collect and save stable, and puts older sites first under the place
     * cap.
     */
    private static final Map<Integer, Site> SITES = new LinkedHashMap<>();
    /** dim→(bloc→site) : un bloc posé s'apparie par ses voisins. */
    private static final Map<String, Long2IntOpenHashMap> INDEX = new HashMap<>();
    /** Rempli par {@link #scanChunk} (possiblement hors du server thread), vidé
     *  par {@link #drain} (server thread), d'où la file thread-safe. */
    private static final ConcurrentLinkedQueue<Found> SCANNED = new ConcurrentLinkedQueue<>();
    /**
     * Ids start at 1 because 0 means no site in the index lookups of add.
     */
    private static int nextId = 1;
    private static int version;
    private static boolean dirty;
    private static boolean backedUp;
    /**
     * Null means not loaded. placed, removed, scanChunk and saveIfDirty do nothing until load sets
     * it.
     */
    private static Path file;

    /** Type de marqueur du bloc, -1 si ce n'est pas un portail. */
    static byte kindOf(Block b) {
        if (b instanceof MiningPortalBlock) return 4;
        if (b instanceof DungeonPortalBlock) return 5;
        return -1;
    }
    private static boolean isPortal(BlockState s) { return kindOf(s.getBlock()) >= 0; }

    /** Ajoute le bloc posé au site d'un voisin de même type, ou en crée un. */
    public static void placed(Level level, BlockPos pos, BlockState state) {
        if (!(level instanceof ServerLevel l) || file == null) return;
        byte k = kindOf(state.getBlock());
        if (k < 0) return;
        add(l.dimension().location().toString(), pos.asLong(), k);
    }

    /** Retire le bloc de son site ; le site disparaît quand il n'a plus de bloc. */
    public static void removed(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel l) || file == null) return;
        String dim = l.dimension().location().toString();
        Long2IntOpenHashMap index = INDEX.get(dim);
        if (index == null || !index.containsKey(pos.asLong())) return;
        // Removal never splits a site: removing a middle block leaves both halves in the same
        // site.
        int id = index.remove(pos.asLong());
        Site s = SITES.get(id);
        if (s == null) return;
        s.blocks.remove(pos.asLong());
        // version moves only when a site disappears. A site that merely shrinks only sets dirty.
        if (s.blocks.isEmpty()) { SITES.remove(id); version++; }
        dirty = true;
    }

    private static void add(String dim, long pos, byte kind) {
        Long2IntOpenHashMap index = INDEX.computeIfAbsent(dim, k -> new Long2IntOpenHashMap());
        // An already indexed block is ignored. Rescanning a chunk each time it loads therefore
        // adds nothing twice.
        if (index.containsKey(pos)) return;
        Site site = null;
        // Only the six face neighbours are checked. A block touching two sites joins the first one
        // found, and the two sites stay apart.
        for (Direction d : Direction.values()) {
            int id = index.getOrDefault(BlockPos.offset(pos, d), 0);
            if (id == 0) continue;
            Site s = SITES.get(id);
            if (s == null || s.kind != kind) continue;
            // Le premier voisin de même type trouvé gagne.
            site = s;
            break;
        }
        if (site == null) {
            // At MAX_SITES an isolated block is dropped without being indexed, so a later chunk
            // load offers it again.
            if (SITES.size() >= MAX_SITES) return;
            site = new Site(nextId++, kind, dim, new LongOpenHashSet());
            SITES.put(site.id, site);
            version++;
        }
        // Likewise a block for a site already holding MAX_BLOCKS is not indexed.
        if (site.blocks.size() >= MAX_BLOCKS) return; // site plein : bloc ignoré
        site.blocks.add(pos);
        index.put(pos, site.id);
        dirty = true;
    }

    /** Met en file tous les blocs de portail d'un chunk qui se charge ; seules les
     *  sections susceptibles d'en contenir sont parcourues. */
    public static void scanChunk(ServerLevel level, ChunkAccess chunk) {
        if (file == null) return;
        LevelChunkSection[] sections = chunk.getSections();
        String dim = null;
        ChunkPos cp = chunk.getPos();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection sec = sections[i];
            if (sec == null || sec.hasOnlyAir()) continue;
            // The palette check skips sections that cannot hold a portal before the 4096-cell
            // loop.
            if (!sec.maybeHas(PortalSites::isPortal)) continue;
            // Section Y times 16: section -4 starts at block Y -64.
            int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        byte k = kindOf(sec.getBlockState(x, y, z).getBlock());
                        if (k < 0) continue;
                        if (dim == null) dim = level.dimension().location().toString();
                        // Only queued. This may run off the server thread, so SITES and INDEX are
                        // left to drain.
                        SCANNED.add(new Found(dim, BlockPos.asLong(
                                cp.getMinBlockX() + x, baseY + y, cp.getMinBlockZ() + z), k));
                    }
        }
    }

    /** Appelé par {@code MapLayerService} à chaque tick serveur : intègre les
     *  blocs mis en file par {@link #scanChunk}. */
    static void drain() {
        Found f;
        while ((f = SCANNED.poll()) != null) add(f.dim(), f.pos(), f.kind());
    }

    /** Sert à la signature de {@code MapLayerService} : change quand un site est
     *  créé ou supprimé. */
    static int version() { return version; }

    /** Un lieu par site : centroïde en X/Z, Y le plus bas. */
    static void collect(List<MapLayerPacket.Place> out, int max) {
        for (Site s : SITES.values()) {
            if (out.size() >= max) return;
            // floorDiv rounds toward negative infinity: X values -1 and -2 sum to -3, and -3 over
            // 2 gives -2 rather than -1.
            long sx = 0, sz = 0; int minY = Integer.MAX_VALUE, n = 0;
            for (LongIterator it = s.blocks.iterator(); it.hasNext();) {
                long p = it.nextLong();
                sx += BlockPos.getX(p); sz += BlockPos.getZ(p);
                minY = Math.min(minY, BlockPos.getY(p)); n++;
            }
            if (n == 0) continue;
            out.add(new MapLayerPacket.Place(s.kind, s.dim,
                    (int) Math.floorDiv(sx, n), minY, (int) Math.floorDiv(sz, n), ""));
        }
    }

    static int count() { return SITES.size(); }

    // --- persistance ---------------------------------------------------------

    static void load(Path world) {
        SITES.clear(); INDEX.clear(); SCANNED.clear();
        // version is bumped, not reset, so the signature changes after any reload even when the
        // content is the same.
        nextId = 1; version++; dirty = false; backedUp = false;
        file = world.resolve("ranks").resolve("map_portals.json");
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            int v = root.has("version") ? root.get("version").getAsInt() : 0;
            // A file of another version is copied aside and not loaded. setAside marks dirty, so
            // the next save writes the live sites over it.
            if (v != VERSION) { setAside("v" + v); return; }
            for (JsonElement el : root.getAsJsonArray("sites")) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                // Any kind other than "dungeon" or "mining" gives -1 and the site is skipped. A
                // non-string value throws instead, and the whole file is set aside.
                byte kind = "dungeon".equals(o.has("kind") ? o.get("kind").getAsString() : "")
                        ? (byte) 5
                        : "mining".equals(o.has("kind") ? o.get("kind").getAsString() : "")
                        ? (byte) 4 : (byte) -1;
                String dim = o.has("dim") ? o.get("dim").getAsString() : "";
                if (kind < 0 || dim.isEmpty() || !o.has("blocks")) continue;
                // Site ids are not stored. Each saved site gets a new id and keeps its own blocks,
                // and both caps apply again.
                if (SITES.size() >= MAX_SITES) continue;
                Site site = new Site(nextId++, kind, dim, new LongOpenHashSet());
                Long2IntOpenHashMap index = INDEX.computeIfAbsent(dim, d -> new Long2IntOpenHashMap());
                for (JsonElement b : o.getAsJsonArray("blocks")) {
                    long p = b.getAsLong();
                    if (site.blocks.size() >= MAX_BLOCKS || index.containsKey(p)) continue;
                    site.blocks.add(p);
                    index.put(p, site.id);
                }
                if (!site.blocks.isEmpty()) SITES.put(site.id, site);
            }
            // Nothing loaded here needs to be written again.
            dirty = false; // ce qu'on vient de lire n'a pas besoin d'être réécrit
        } catch (Exception e) {
            Ranks.LOGGER.error("[map] map_portals.json unreadable, set aside: {}", e.toString());
            setAside("illisible");
            SITES.clear();   // à moitié lu : on repart propre
            INDEX.clear();
        }
    }

    private static void setAside(String why) {
        // REPLACE_EXISTING overwrites an older copy set aside for the same reason.
        try { Files.copy(file, file.resolveSibling(file.getFileName() + "." + why + ".bak"),
                StandardCopyOption.REPLACE_EXISTING); }
        catch (Exception e) { Ranks.LOGGER.warn("[map] could not keep a copy of {}: {}", file, e.toString()); }
        dirty = true; // et on réécrit une version saine par-dessus
    }

    /** N'écrit le fichier que s'il y a eu un changement depuis la dernière sauvegarde. */
    static void saveIfDirty() {
        if (!dirty || file == null) return;
        // Cleared first. A failed write is logged, and the file is written again at the next
        // change.
        dirty = false;
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonArray arr = new JsonArray();
        for (Site s : SITES.values()) {
            JsonObject o = new JsonObject();
            // kind is only ever 4 or 5, so anything other than 5 is written as mining.
            o.addProperty("kind", s.kind == 5 ? "dungeon" : "mining");
            o.addProperty("dim", s.dim);
            JsonArray a = new JsonArray();
            for (LongIterator it = s.blocks.iterator(); it.hasNext();) a.add(it.nextLong());
            o.add("blocks", a);
            arr.add(o);
        }
        root.add("sites", arr);
        try {
            // The previous file is backed up once per load, before the first write.
            if (!backedUp) { backedUp = true; AtomicFiles.backup(file, file.getParent().resolve("backups"), 3); }
            AtomicFiles.write(file, root.toString());
        } catch (Exception e) { Ranks.LOGGER.error("[map] map_portals.json not saved", e); }
    }

    static void unload() {
        saveIfDirty(); // les derniers changements ne doivent pas se perdre
        SITES.clear(); INDEX.clear(); SCANNED.clear();
        // Placed, removed and scanned blocks are ignored from here until the next load.
        file = null;
    }

    static List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Site s : SITES.values())
            out.add((s.kind == 5 ? "donjon" : "mine")
                    + " " + s.dim + " " + s.blocks.size());
        return out;
    }
}
