package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.TravelLog;
import com.solvinix.data.TravelMilestones;
import com.solvinix.data.TravelPlace;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Les degrés du carnet de voyage :
 *
 *  - **Blur** : à distance, la position affichée est déplacée d'un décalage
 *    déterministe de 24‑40 blocs. Le décalage est une fonction du lieu et d'un salt
 *    mondial persisté : stable pour tous les joueurs, mais impossible à inverser
 *    sans le fichier de salt.
 *  - **Paliers** : badges attribués selon le nombre de lieux tamponnés.
 *  - **Cadeau de bienvenue** : jusqu'à 3 warps les mieux likés et 3 cartes postales
 *    de belvédères (drapeau `giftDone`).
 *  - **Postcards** : une carte postale reste valable 7 jours.
 *  - **Rencontre hebdomadaire** : un lieu non visité tiré chaque semaine par joueur.
 *
 * Le salt est chargé depuis `<world>/ranks/carnet_salt.txt` (créé au premier
 * lancement). Sans serveur, le salt garde sa valeur par défaut.
 */
public final class TravelGradient {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private TravelGradient() {}

    /** Décalage du blur : 24‑40 blocs autour du lieu réel. */
    private static final double BLUR_MIN = 24.0;
    /**
     * The blur radius is BLUR_MIN plus a 16-bit fraction of this span, so it runs from 24 up to
     * just under 40 blocks.
     */
    private static final double BLUR_SPAN = 16.0;

    /** Cadeau de bienvenue : 3 warps + 3 belvédères. */
    private static final int GIFT_PER_KIND = 3;

    /** Rayon de suggestion des lieux proches. */
    static final double SUGGEST_RADIUS = 400.0;

    private static final String SALT_FILE = "carnet_salt.txt";
    /**
     * This value is used until init runs. Without a running server, every blur and opaque id is
     * derived from it.
     */
    private static long salt = 0x9E3779B97F4A7C15L;
    private static boolean saltLoaded;

    /** Force le rechargement du salt au prochain accès. */
    static void reset() { saltLoaded = false; }

    /**
     * Loads the salt lazily. With no server running, saltLoaded stays false and the load is
     * retried on the next call.
     */
    private static long salt() {
        if (!saltLoaded) {
            net.minecraft.server.MinecraftServer server =
                    net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
            if (server != null) init(server);
        }
        return salt;
    }

    /** Charge (ou crée) le salt mondial. */
    static void init(net.minecraft.server.MinecraftServer server) {
        // Set before any I/O so that a failed read or write is not retried on every access.
        saltLoaded = true;
        java.nio.file.Path file = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("ranks").resolve(SALT_FILE);
        try {
            if (java.nio.file.Files.exists(file)) {
                salt = Long.parseUnsignedLong(java.nio.file.Files.readString(file).trim(), 16);
                return;
            }
        } catch (Exception e) {
            // Any read or parse failure falls through and draws a new salt, which then overwrites
            // the file.
            Ranks.LOGGER.warn("[carnet] unreadable {}: a new blur salt is drawn ({})", SALT_FILE, e.toString());
        }
        salt = new java.security.SecureRandom().nextLong();
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, Long.toHexString(salt));
        } catch (Exception e) {
            // If the write fails, the freshly drawn salt is still used for the rest of this run.
            Ranks.LOGGER.warn("[carnet] could not save {}: blurred positions will move at the next restart ({})",
                    SALT_FILE, e.toString());
        }
    }

    /**
     * Identifiant non réversible d'un lieu : dérivé de l'id et du salt mondial,
     * impossible à inverser sans le salt. Déterministe tant que le salt ne change pas.
     */
    public static long opaqueId(UUID id) {
        // The XOR makes this value differ from blurSeed, so the published id is not the seed that
        // drives the offset. A null id always maps to 0.
        return id == null ? 0L : mix(blurSeed(id) ^ 0x5A17C0DE0BADF00DL);
    }

    /** Forme texte : « b:<hex> ». */
    public static String columnId(UUID belvedere) {
        // Long.toHexString is unsigned, so -1 gives "b:ffffffffffffffff".
        return "b:" + Long.toHexString(opaqueId(belvedere));
    }

    /** Cache inverse id→belvédère, revalidé sur le {@code version()} du registre
     *  et sur le salt. */
    private static final java.util.Map<String, UUID> COLUMN_IDS = new java.util.HashMap<>();
    /**
     * Sentinel: the first lookup rebuilds the cache for any registry version other than
     * Integer.MIN_VALUE.
     */
    private static int columnIdsVersion = Integer.MIN_VALUE;
    private static long columnIdsSalt;

    /** Belvédère dont {@link #columnId} vaut {@code colId}, ou {@code null}
     *  (id invalide, registre absent, ou belvédère disparu). */
    public static com.solvinix.data.Belvedere belvedereByColumn(String colId) {
        if (colId == null || !colId.startsWith("b:")) return null;
        com.solvinix.data.BelvedereRegistry reg = com.solvinix.data.BelvedereRegistry.get();
        if (reg == null) return null;
        // The cache is rebuilt when belvederes change or when the salt changes after reset or
        // init, because either one moves every column id.
        if (reg.version() != columnIdsVersion || salt() != columnIdsSalt) {
            COLUMN_IDS.clear();
            for (com.solvinix.data.Belvedere b : reg.all()) COLUMN_IDS.put(columnId(b.id), b.id);
            columnIdsVersion = reg.version();
            // salt() was called just above, so the field already holds the current value.
            columnIdsSalt = salt;
        }
        UUID id = COLUMN_IDS.get(colId);
        return id != null ? reg.get(id) : null;
    }

    /** Les lieux « normaux » : discoverable et dans une dimension chargée. Les lieux
     *  sans dimension et les donjons (`ranksdonjon:`) en sont exclus. */
    public static boolean eligible(TravelPlace p) {
        if (p == null || !p.discoverable()) return false;
        String dim = p.placeDim();
        if (dim == null || dim.isEmpty() || dim.startsWith("ranksdonjon:")) return false;
        return Ranks.levelByDim(dim) != null;
    }

    private static int likes(TravelPlace p) { return p instanceof Warp w ? w.getLikes() : 0; }

    private static int visits(TravelPlace p) {
        return p instanceof Warp w ? w.visits : p.stats().discoveries();
    }

    private static long createdAt(TravelPlace p) {
        return p instanceof Warp w ? w.createdAt : p instanceof Belvedere b ? b.createdAt : 0L;
    }

    /** Likes d'un lieu (0 pour un belvédère — les likes sont propres aux warps). */
    public static int likesOf(TravelPlace p) { return likes(p); }

    /** Ordre « meilleurs lieux d'abord » : likes, puis visites, puis ancienneté. */
    private static final Comparator<TravelPlace> BEST =
            Comparator.comparingInt(TravelGradient::likes).reversed()
                    .thenComparing(Comparator.comparingInt(TravelGradient::visits).reversed())
                    .thenComparingLong(TravelGradient::createdAt);

    // ═══════════════════════════════════════════════════════════════
    //  Cadeau de bienvenue
    // ═══════════════════════════════════════════════════════════════

    /**
     * Retire les cartes postales devenues sans objet : lieu déjà tamponné, ou qui
     * n'est plus un belvédère découvrable. Rien n'est fait tant que le registre des
     * belvédères n'est pas chargé.
     */
    static void reconcilePostcards(PlayerRankData d) {
        TravelLog log = d.getTravelLog();
        if (log.postcards().isEmpty()) return;
        // Until the registry is loaded, places cannot be resolved. Without this check every
        // postcard would be dropped.
        if (com.solvinix.data.BelvedereRegistry.get() == null) return;
        // Removals are collected first and applied only after the loop over the key set ends.
        java.util.List<UUID> drop = new java.util.ArrayList<>();
        for (UUID id : log.postcards().keySet()) {
            TravelPlace t = TravelService.place(id);
            if (log.has(id) || !(t instanceof com.solvinix.data.Belvedere b) || !b.discoverable()) {
                drop.add(id);
            }
        }
        for (UUID id : drop) log.takePostcard(id);
    }

    /**
     * Returns the number of warp stamps given; postcards are not counted. Every early return of 0
     * leaves giftDone unset, so the gift is tried again later.
     */
    static int grantGift(ServerPlayer p, PlayerRankData d) {
        TravelLog log = d.getTravelLog();
        if (log.isGiftDone()) return 0;
        UUID self = p.getUUID();

        List<TravelPlace> warps = new ArrayList<>();
        List<TravelPlace> belvs = new ArrayList<>();
        com.solvinix.data.WarpRegistry wr = Ranks.getWarps();
        if (wr != null) for (Warp w : wr.all()) {
            if (!self.equals(w.ownerUuid) && eligible(w)) warps.add(w);
        }
        BelvedereRegistry br = BelvedereRegistry.get();
        if (br != null) for (Belvedere b : br.all()) {
            // Les belvédères officiels ne sont pas offerts.
            if (!self.equals(b.ownerUuid) && !b.official && eligible(b)) belvs.add(b);
        }

        if (wr == null || br == null) return 0;   // registres non chargés : le cadeau sera retenté plus tard
        if (warps.isEmpty() && belvs.isEmpty()) return 0;
        // The cap limits only warp stamps. Postcards are always bounded by GIFT_PER_KIND alone.
        int cap = TravelMilestones.giftSize(TravelService.countDiscoverable(self));
        if (cap <= 0) return 0;
        warps.sort(BEST);
        belvs.sort(BEST);

        long now = System.currentTimeMillis();
        int given = 0, cards = 0;
        // A warp that is already stamped still uses one of the n slots. For example, with cap 2
        // and the first warp already stamped, only one stamp is given.
        for (int i = 0, n = Math.min(Math.min(GIFT_PER_KIND, cap), warps.size()); i < n; i++) {
            TravelPlace place = warps.get(i);
            if (log.has(place.placeId())) continue;
            TravelLog.Stamp s = new TravelLog.Stamp(0, now, false, false, place.kindOrdinal(),
                    place.placeName(), place.placeOwnerName(), true, false);
            if (log.add(place.placeId(), s)) given++;
        }
        for (int i = 0, n = Math.min(GIFT_PER_KIND, belvs.size()); i < n; i++) {
            if (log.addPostcard(belvs.get(i).placeId(), now)) cards++;
        }
        // Set even when nothing was added, so the gift is handed out at most once.
        log.setGiftDone(true);
        Ranks.LOGGER.info("[carnet] welcome gift for {}: {} warp stamp(s) offered, {} postcard(s)",
                p.getName().getString(), given, cards);
        if (given + cards > 0) {
            // With 2 stamps and 1 card this gives "2 tampons offerts + 1 carte postale".
            String what = (given > 0 ? given + (given > 1 ? " tampons offerts" : " tampon offert") : "")
                    + (given > 0 && cards > 0 ? " + " : "")
                    + (cards > 0 ? cards + (cards > 1 ? " cartes postales" : " carte postale") : "");
            final int TC = 0xC9A227;
            com.solvinix.api.fx.RanksPopups.toast(p,
                    com.solvinix.api.fx.RanksPopups.glyphIcon("\ud83d\udcd6", TC),
                    net.minecraft.network.chat.Component.literal("Ton carnet de voyage : " + what),
                    net.minecraft.network.chat.Component.literal(cards > 0
                            ? "Va tamponner les panoramas sur place : encre doree de bienvenue !"
                            : "Les plus beaux lieux du serveur. Va tamponner les autres !")
                            .withStyle(net.minecraft.ChatFormatting.GRAY),
                    TC);
        }
        return given;
    }

    // ═══════════════════════════════════════════════════════════════
    //  Postcards
    // ═══════════════════════════════════════════════════════════════

    /** Durée de vie d'une carte postale. */
    private static final long POSTCARD_TTL_MS = 7L * 24 * 3600_000;

    /**
     * Consomme la carte postale d'un lieu : {@code true} si elle existait et date
     * de moins de 7 jours. La carte est retirée dans tous les cas.
     */
    static boolean consumePostcard(TravelLog log, UUID placeId, long now) {
        long at = log.takePostcard(placeId);
        // An absent card reads as a timestamp of 0 or less. The limit is inclusive, so a card
        // exactly 604,800,000 ms old is still valid.
        return at > 0 && now - at <= POSTCARD_TTL_MS;
    }

    /**
     * Le belvédère le plus proche du joueur qui porte une carte postale, non encore
     * tamponné, sur sa dimension, dans {@link #SUGGEST_RADIUS} — ou {@code null}.
     */
    static Belvedere nearestPostcard(ServerPlayer p, TravelLog log, java.util.Set<UUID> skip) {
        if (log.postcards().isEmpty()) return null;
        BelvedereRegistry br = BelvedereRegistry.get();
        if (br == null) return null;
        String dim = null;
        Belvedere best = null;
        // Squared distances are compared, starting from 400² = 160,000. Only places strictly
        // closer than 400 blocks can win.
        double bd = SUGGEST_RADIUS * SUGGEST_RADIUS;
        for (UUID id : log.postcards().keySet()) {
            if (skip.contains(id) || log.has(id)) continue;
            Belvedere b = br.get(id);
            if (b == null || !b.discoverable()) continue;
            // The dimension string is built only once some candidate has passed the earlier
            // filters.
            if (dim == null) dim = p.level().dimension().location().toString();
            if (!dim.equals(b.dim)) continue;
            double dx = b.x - p.getX(), dz = b.z - p.getZ();
            double d = dx * dx + dz * dz;
            if (d < bd) { bd = d; best = b; }
        }
        return best;
    }

    /**
     * Le lieu non tamponné et sans carte postale le plus proche sous le rayon,
     * ou {@code null} si rien à proximité.
     */
    static TravelPlace nearestUndiscovered(ServerPlayer p, TravelLog log,
                                           java.util.Set<UUID> skip, double radius) {
        String dim = p.level().dimension().location().toString();
        UUID self = p.getUUID();
        TravelPlace best = null;
        double bd = radius * radius;
        com.solvinix.data.WarpRegistry wr = Ranks.getWarps();
        if (wr != null) for (Warp w : wr.all()) {
            double d = undiscoveredDist(p, w, log, skip, self, dim);
            if (d < bd) { bd = d; best = w; }
        }
        BelvedereRegistry br = BelvedereRegistry.get();
        if (br != null) for (Belvedere b : br.all()) {
            double d = undiscoveredDist(p, b, log, skip, self, dim);
            if (d < bd) { bd = d; best = b; }
        }
        return best;
    }

    /** Distance² horizontale d'un lieu non tamponné et sans carte postale ;
     *  {@code Double.MAX_VALUE} s'il n'est pas candidat. */
    private static double undiscoveredDist(ServerPlayer p, TravelPlace t, TravelLog log,
                                           java.util.Set<UUID> skip, UUID self, String dim) {
        if (!dim.equals(t.placeDim()) || self.equals(t.placeOwner()) || log.has(t.placeId())
                || log.hasPostcard(t.placeId()) || skip.contains(t.placeId()) || !eligible(t)) {
            // MAX_VALUE is never below a finite radius², so these places cannot be picked.
            return Double.MAX_VALUE;
        }
        double dx = t.placeX() - p.getX(), dz = t.placeZ() - p.getZ();
        return dx * dx + dz * dz;
    }

    // ═══════════════════════════════════════════════════════════════
    //  Paliers
    // ═══════════════════════════════════════════════════════════════

    private static final int[] TH = new int[5];

    /**
     * Attribue les badges des paliers atteints, avec des seuils proportionnels au
     * nombre de lieux du serveur. Un badge déjà détenu n'est pas redonné.
     */
    static void checkPaliers(ServerPlayer p, PlayerRankData d) {
        MinecraftServer server = p.getServer();
        if (server == null) return;
        int total = TravelService.countDiscoverable(p.getUUID());
        int count = TravelService.countDiscovered(d.getTravelLog());
        // Using max(total, count) keeps the thresholds scaled to at least the player's own stamp
        // count, even if places have since disappeared. TH is refilled on every call.
        TravelMilestones.thresholds(Math.max(total, count), TH);
        for (int i = 0; i < 5; i++) {
            // A threshold of 0 or less marks a tier that cannot be reached at this server size.
            if (TH[i] <= 0 || count < TH[i]) continue;
            String id = TravelMilestones.BADGES[i];
            // A badge the player already holds is skipped, so repeated calls never grant it twice.
            if (d.getEventBadges().getOrDefault(id, 0) > 0) continue;
            EventReward r = new EventReward();
            r.badge = id;
            EventRewards.grant(server, p.getUUID(), r,
                    "carnet de voyage : palier " + TravelMilestones.NAMES[i] + " (" + count + " lieux)");
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Blur déterministe
    // ═══════════════════════════════════════════════════════════════

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static long blurSeed(UUID id) {
        // The salt enters the seed, so the same place id gives a different seed in each world.
        return mix(id.getMostSignificantBits() ^ mix(id.getLeastSignificantBits() ^ salt()));
    }

    /** Coordonnées blurées d'un lieu — identiques pour tous les joueurs, non
     *  inversibles sans le salt serveur. */
    public static double blurX(TravelPlace p) {
        long s = blurSeed(p.placeId());
        // Bits 11–26 pick the angle, bits 32–47 the radius and bits 48–55 the Y offset. The ranges
        // do not overlap. An angle value of 0x4000 gives π/2, so the whole offset lands on Z.
        double a = (s >>> 11 & 0xFFFF) / 65536.0 * Math.PI * 2.0;
        double r = BLUR_MIN + (s >>> 32 & 0xFFFF) / 65536.0 * BLUR_SPAN;
        return p.placeX() + Math.cos(a) * r;
    }

    /**
     * Y blurée : hauteur du terrain au point blurré si le chunk est chargé dans la
     * bonne dimension, sinon décalage déterministe de ±12 blocs autour du lieu.
     */
    public static double blurY(net.minecraft.server.level.ServerLevel level, TravelPlace p) {
        // Floored to block coordinates. Shifting right by 4 then gives chunk coordinates for the
        // hasChunk check.
        int bx = (int) Math.floor(blurX(p));
        int bz = (int) Math.floor(blurZ(p));
        if (level != null
                && level.dimension().location().toString().equals(p.placeDim())
                && level.hasChunk(bx >> 4, bz >> 4)) {
            return level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        }
        long s = blurSeed(p.placeId());
        // A byte from 0 to 255 maps linearly to -12 through +12. For example, 0 gives -12 and 255
        // gives +12, and the sum is then floored.
        return Math.floor(p.placeY() + (s >>> 48 & 0xFF) / 255.0 * 24.0 - 12.0);
    }

    public static double blurZ(TravelPlace p) {
        long s = blurSeed(p.placeId());
        // Same seed and bit ranges as blurX, so X and Z lie on one circle of radius r around the
        // place.
        double a = (s >>> 11 & 0xFFFF) / 65536.0 * Math.PI * 2.0;
        double r = BLUR_MIN + (s >>> 32 & 0xFFFF) / 65536.0 * BLUR_SPAN;
        return p.placeZ() + Math.sin(a) * r;
    }

    // ═══════════════════════════════════════════════════════════════
    //  Vue affichée d'un lieu (fuzzy) — distance/direction
    // ═══════════════════════════════════════════════════════════════
    //
    // Tant qu'un joueur n'a aucun souvenir (tampon ou carte postale) d'un lieu
    // dont il n'est pas le propriétaire, il ne voit que la position blurée.

    /** Pas de quantification de la distance fuzzy (en blocs). */
    public static final int FUZZY_STEP = 50;

    /** Les 8 directions cardinales. */
    private static final String[] OCTANTS = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};

    /** {@code true} si {@code viewer} ne doit voir qu'une vue fuzzy de {@code p}. */
    public static boolean fuzzyFor(UUID viewer, TravelPlace p, TravelLog log) {
        if (p == null || viewer == null || viewer.equals(p.placeOwner())) return false;
        // A null log means every non-owner sees only the fuzzy view.
        return log == null || (!log.has(p.placeId()) && !log.hasPostcard(p.placeId()));
    }

    /**
     * Distance à afficher (blocs) du joueur à {@code p}. En fuzzy, elle est
     * arrondie au multiple de {@link #FUZZY_STEP} (au moins {@link #FUZZY_STEP}) ;
     * -1 si le joueur est dans une autre dimension.
     */
    public static int shownDistance(ServerPlayer v, TravelPlace p, TravelLog log) {
        if (!fuzzyFor(v.getUUID(), p, log)) return TravelService.distance(v, p);
        if (!v.level().dimension().location().toString().equals(p.placeDim())) return -1;
        double dx = blurX(p) - v.getX(), dz = blurZ(p) - v.getZ();
        // For example, 1,374 blocks gives 27.48, which rounds to 27 and shows as 1,350. Anything
        // under 25 blocks rounds to 0 and is raised to 50.
        int d = (int) (Math.round(Math.sqrt(dx * dx + dz * dz) / FUZZY_STEP) * FUZZY_STEP);
        return Math.max(FUZZY_STEP, d);
    }

    /**
     * Direction cardinale à afficher ("" = sur place, ou joueur dans une autre
     * dimension).
     */
    public static String shownDirection(ServerPlayer v, TravelPlace p, TravelLog log) {
        if (!fuzzyFor(v.getUUID(), p, log)) return TravelService.direction(v, p);
        if (!v.level().dimension().location().toString().equals(p.placeDim())) return "";
        double dx = blurX(p) - v.getX(), dz = blurZ(p) - v.getZ();
        // Within one block there is no direction to show.
        if (dx * dx + dz * dz < 1.0D) return "";
        // In Minecraft north is -Z, hence -dz. East (+X) comes out as 90°.
        double deg = Math.toDegrees(Math.atan2(dx, -dz)); // 0=N, 90=E
        // floorMod wraps negative sectors. For example, -170° gives -3.78, which rounds to -4 and
        // becomes 4, "S".
        return OCTANTS[(int) Math.floorMod(Math.round(deg / 45.0), 8L)];
    }

    // ═══════════════════════════════════════════════════════════════
    //  Rencontre hebdomadaire
    // ═══════════════════════════════════════════════════════════════

    /** Numéro de semaine commençant le lundi (le 1970‑01‑01 était un jeudi). */
    static long week(long nowMs) {
        // The +3 shifts the boundary, so day 0 falls in week 0 and day 4 starts week 1.
        return Math.floorDiv(Math.floorDiv(nowMs, 86_400_000L) + 3, 7);
    }

    /**
     * Le lieu de la rencontre de la semaine pour ce joueur : déterministe (même
     * joueur, même semaine, même pool ⇒ même lieu) et propre à chaque joueur.
     * Pool = lieux éligibles hors les siens et ceux déjà tamponnés (ou, pour les
     * belvédères, avec carte postale). {@code null} si le pool est vide.
     */
    public static TravelPlace weekly(UUID viewer, TravelLog log, long nowMs) {
        List<TravelPlace> pool = new ArrayList<>();
        WarpRegistry wr = Ranks.getWarps();
        if (wr != null) for (Warp w : wr.all()) {
            if (!viewer.equals(w.ownerUuid) && !log.has(w.id) && eligible(w)) pool.add(w);
        }
        BelvedereRegistry br = BelvedereRegistry.get();
        if (br != null) for (Belvedere b : br.all()) {
            if (!viewer.equals(b.ownerUuid) && !log.has(b.id) && !log.hasPostcard(b.id) && eligible(b)) pool.add(b);
        }
        if (pool.isEmpty()) return null;
        // The base changes with both the week and the viewer, so each player's pick moves weekly
        // and differs from other players'.
        long base = week(nowMs) * 0x9E3779B97F4A7C15L
                ^ viewer.getMostSignificantBits() ^ viewer.getLeastSignificantBits();
        TravelPlace pick = null;
        long bestHash = 0;
        for (TravelPlace t : pool) {
            long h = mix(base ^ t.placeId().getMostSignificantBits() ^ t.placeId().getLeastSignificantBits());
            // The pick is the smallest unsigned hash, which does not depend on iteration order
            // unless hashes tie. Adding a place changes the pick only if its hash is lower.
            if (pick == null || Long.compareUnsigned(h, bestHash) < 0) {
                pick = t;
                bestHash = h;
            }
        }
        return pick;
    }
}
