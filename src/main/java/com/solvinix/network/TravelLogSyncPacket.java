/*
 * Builds, encodes and delivers a server-to-client snapshot of one player's travel log: their
 * stamps, what is still left to discover, the places they own, their own belvedere, a nearby
 * exploration map, postcards, ring grade, columns and capital tour progress. On the server,
 * buildFor gathers this from the rank database and the warp, belvedere and town registries, using
 * the nested view records as wire-ready copies. STREAM_CODEC then calls write, and on the client
 * read rebuilds the record. The two must handle the same fields in the same order, because the
 * buffer carries no field tags. Every list is capped and every string is clipped to the same limit
 * on both sides. handle then passes the result to TravelLogClient.onSync on the client's main
 * thread.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.chapter.ChapterSync;
import com.solvinix.client.TravelLogClient;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.CurrentSize;
import com.solvinix.data.PlaceStats;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.TravelLog;
import com.solvinix.data.TravelPlace;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.events.BelvedereService;
import com.solvinix.events.CapitalTour;
import com.solvinix.events.TravelGradient;
import com.solvinix.events.TravelService;
import com.solvinix.social.BelvedereCurrents;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Snapshot serveur -> client du carnet d'escapades du joueur. Les photos n'y sont
 * qu'un drapeau (hasPhoto).
 */
public record TravelLogSyncPacket(List<StampView> stamps, int discoverable, int pioneerCount,
                                  long cooldownRemainingMs, int cooldownMinutes, boolean bypass,
                                  int[] undiscoveredByKind,
                                  List<OwnerPlaceView> ownPlaces, BelvedereView ownBelvedere,
                                  boolean belvedereObjectiveOpen,
                                  String mapDim, List<MapPlaceView> map,
                                  MapPlaceView weekly,
                                  // Cartes postales encore actives (belvederes non decouverts).
                                  List<PostcardView> postcards,
                                  // Grade de l'anneau du joueur : taille actuelle, puis nom et
                                  // taille du grade suivant.
                                  CurrentSize tierNow, String tierNextGrade, CurrentSize tierNext,
                                  // Colonnes : paires (identifiant de colonne, identifiant du lieu)
                                  // des belvederes decouverts + le sien.
                                  List<ColumnLink> columns,
                                  String tourName, int tourDone, int tourTotal,
                                  // Belvederes officiels de la tournee des capitales.
                                  List<OfficialMarker> officials) implements CustomPacketPayload {

    // Plafond des colonnes du snapshot.
    public static final int MAX_COLUMNS = 512;

    // Compteurs de lieux non decouverts par type : 7 emplacements toujours ecrits/lus.
    public static final int KIND_SLOTS = 7;

    /**
     * Identifies this payload as ranks:travel_log_sync. The same Type must be registered on both
     * sides for the codec to be found.
     */
    public static final CustomPacketPayload.Type<TravelLogSyncPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "travel_log_sync"));

    /**
     * The encoder uses the instance method write and the decoder uses the static read. Adding,
     * removing or reordering a field in only one of them shifts every later read and corrupts the
     * rest of the payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TravelLogSyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> v.write(buf), TravelLogSyncPacket::read);

    // Bornes de lecture : le payload vient du reseau, on ne fait confiance ni a la taille
    // ni aux longueurs de chaine. MAX_STAMPS = plafond du carnet ; au-dela le snapshot est
    // tronque.
    private static final int MAX_STAMPS = 4096;
    /**
     * Caps the owned-places list. Its count is sent as a single signed byte, so the cap must stay
     * at or below 127 for readByte to return it unchanged.
     */
    private static final int MAX_OWN = 16;
    /**
     * Used both by mapFor, to keep only the nearest places after sorting, and by write and read as
     * the list cap.
     */
    public static final int MAP_MAX = 192; // toile d'exploration : lieux les plus proches

    // Tronque a max caracteres ; null devient une chaine vide.
    static String clip(String s, int max) {
        if (s == null) return "";
        // Clipping here means writeUtf, which rejects a string longer than its limit, always gets
        // one that fits. For example, a 70-character name with max 64 is sent as its first 64
        // characters.
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Writes the count as one byte and then each entry. A null list sends 0, and the cap (5 or 3
     * at the call sites) keeps the count inside a byte.
     */
    static void writeTravelers(RegistryFriendlyByteBuf buf, List<TravelerView> list, int cap) {
        int n = list == null ? 0 : Math.min(cap, list.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) TravelerView.write(buf, list.get(i));
    }

    static List<TravelerView> readTravelers(RegistryFriendlyByteBuf buf, int cap) {
        // readByte is signed, so a byte above 127 comes back negative and Math.max turns it into
        // 0. Math.min bounds the count to the same cap the writer used.
        int n = Math.max(0, Math.min(cap, buf.readByte()));
        List<TravelerView> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(TravelerView.read(buf));
        return out;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Writes fields in record-component order. Each list is preceded by its capped length, and
     * each optional object by a presence boolean. Counters are clamped at zero so the client never
     * receives a negative value.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        // Stamps past MAX_STAMPS are dropped. Which ones are dropped depends on the order buildFor
        // built the list, which is the iteration order of log.stamps().
        int n = Math.min(MAX_STAMPS, stamps.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) StampView.write(buf, stamps.get(i));
        buf.writeVarInt(Math.max(0, discoverable));
        buf.writeVarInt(Math.max(0, pioneerCount));
        // An already elapsed cooldown, for example -5000 ms, goes out as 0.
        buf.writeLong(Math.max(0L, cooldownRemainingMs));
        buf.writeVarInt(Math.max(0, cooldownMinutes));
        buf.writeBoolean(bypass);
        // Always writes exactly KIND_SLOTS values with no length prefix. A null array sends seven
        // zeros, and an array of length 3 sends its three values followed by four zeros. Entries
        // past index 6 are never sent.
        for (int i = 0; i < KIND_SLOTS; i++) {
            buf.writeVarInt(undiscoveredByKind != null && i < undiscoveredByKind.length
                    ? Math.max(0, undiscoveredByKind[i]) : 0);
        }
        int o = Math.min(MAX_OWN, ownPlaces.size());
        // A single byte is enough because o is at most MAX_OWN (16).
        buf.writeByte(o);
        for (int i = 0; i < o; i++) OwnerPlaceView.write(buf, ownPlaces.get(i));
        // The presence flag lets read return null instead of trying to decode a BelvedereView.
        buf.writeBoolean(ownBelvedere != null);
        if (ownBelvedere != null) BelvedereView.write(buf, ownBelvedere);
        buf.writeBoolean(belvedereObjectiveOpen);
        // Toile d'exploration : dimension du joueur + monuments de cette dimension.
        buf.writeUtf(clip(mapDim, DIM_MAX), DIM_MAX);
        // A null map is sent as an empty list.
        int m = map == null ? 0 : Math.min(MAP_MAX, map.size());
        buf.writeVarInt(m);
        for (int i = 0; i < m; i++) MapPlaceView.write(buf, map.get(i));
        // Escapade de la semaine, absente si aucune.
        buf.writeBoolean(weekly != null);
        if (weekly != null) MapPlaceView.write(buf, weekly);
        // The limit of 8 postcards is a literal repeated in read. Both must change together.
        int pc = postcards == null ? 0 : Math.min(8, postcards.size());
        buf.writeByte(pc);
        for (int i = 0; i < pc; i++) PostcardView.write(buf, postcards.get(i));
        // No presence flag here: writeSize writes NO_SIZE in place of a null, so the client always
        // gets a non-null tierNow.
        BelvedereView.writeSize(buf, tierNow);
        // clip turns a null grade name into "", so the client gets an empty string when there is
        // no next grade.
        buf.writeUtf(clip(tierNextGrade, NAME_MAX), NAME_MAX);
        buf.writeBoolean(tierNext != null);
        if (tierNext != null) BelvedereView.writeSize(buf, tierNext);
        int nl = columns == null ? 0 : Math.min(MAX_COLUMNS, columns.size());
        buf.writeVarInt(nl);
        for (int i = 0; i < nl; i++) {
            // The column id is clipped to ID_MAX. The place UUID is written raw and read back in
            // the same order.
            buf.writeUtf(clip(columns.get(i).colId(), ID_MAX), ID_MAX);
            buf.writeUUID(columns.get(i).placeId());
        }
        buf.writeUtf(clip(tourName, NAME_MAX), NAME_MAX);
        buf.writeVarInt(Math.max(0, tourDone));
        buf.writeVarInt(Math.max(0, tourTotal));
        // The limit of 64 officials matches the cap in read and the early break in
        // officialMarkers.
        int no = officials == null ? 0 : Math.min(64, officials.size());
        buf.writeVarInt(no);
        for (int i = 0; i < no; i++) OfficialMarker.write(buf, officials.get(i));
    }

    /**
     * Reads everything back in exactly the order write produced it. Each list length is clamped to
     * the writer's cap, and each string is read with the same maximum the writer used. Scalar
     * counters are taken as read.
     */
    private static TravelLogSyncPacket read(RegistryFriendlyByteBuf buf) {
        // readVarInt can return a negative value, so the count is clamped to 0..MAX_STAMPS before
        // it is used to size the list and drive the loop.
        int n = Math.max(0, Math.min(MAX_STAMPS, buf.readVarInt()));
        List<StampView> stamps = new ArrayList<>(n);
        for (int i = 0; i < n; i++) stamps.add(StampView.read(buf));
        int discoverable = buf.readVarInt();
        int pioneers = buf.readVarInt();
        long cd = buf.readLong();
        int cdMin = buf.readVarInt();
        boolean bypass = buf.readBoolean();
        // The length is fixed rather than read from the buffer, so both sides must agree on
        // KIND_SLOTS.
        int[] byKind = new int[KIND_SLOTS];
        for (int i = 0; i < KIND_SLOTS; i++) byKind[i] = buf.readVarInt();
        // Uses a signed byte like readTravelers, so a value above 127 becomes 0 after clamping.
        int o = Math.max(0, Math.min(MAX_OWN, buf.readByte()));
        List<OwnerPlaceView> own = new ArrayList<>(o);
        for (int i = 0; i < o; i++) own.add(OwnerPlaceView.read(buf));
        BelvedereView belv = buf.readBoolean() ? BelvedereView.read(buf) : null;
        boolean objOpen = buf.readBoolean();
        // readUtf fails on a string longer than DIM_MAX, which matches the limit clip applied
        // before writing.
        String mapDim = buf.readUtf(DIM_MAX);
        int m = Math.max(0, Math.min(MAP_MAX, buf.readVarInt()));
        List<MapPlaceView> map = new ArrayList<>(m);
        for (int i = 0; i < m; i++) map.add(MapPlaceView.read(buf));
        MapPlaceView weekly = buf.readBoolean() ? MapPlaceView.read(buf) : null;
        int pc = Math.max(0, Math.min(8, buf.readByte()));
        List<PostcardView> cards = new ArrayList<>(pc);
        for (int i = 0; i < pc; i++) cards.add(PostcardView.read(buf));
        // Always present, because writeSize never writes a gap. readSize always builds a
        // CurrentSize.
        CurrentSize tierNow = BelvedereView.readSize(buf);
        String tierNextGrade = buf.readUtf(NAME_MAX);
        CurrentSize tierNext = buf.readBoolean() ? BelvedereView.readSize(buf) : null;
        int nl = Math.max(0, Math.min(MAX_COLUMNS, buf.readVarInt()));
        List<ColumnLink> cols = new ArrayList<>(nl);
        for (int i = 0; i < nl; i++) {
            // Java evaluates constructor arguments left to right, so the column id is read before
            // the UUID, which is the order write used.
            cols.add(new ColumnLink(buf.readUtf(ID_MAX), buf.readUUID()));
        }
        String tourName = buf.readUtf(NAME_MAX);
        int tourDone = buf.readVarInt();
        int tourTotal = buf.readVarInt();
        int no = Math.max(0, Math.min(64, buf.readVarInt()));
        List<OfficialMarker> officials = new ArrayList<>(no);
        for (int i = 0; i < no; i++) officials.add(OfficialMarker.read(buf));
        // Argument order must follow the record components exactly. Two fields of the same type
        // that are swapped here would compile and still load the wrong values.
        return new TravelLogSyncPacket(stamps, discoverable, pioneers, cd, cdMin, bypass, byKind,
                own, belv, objOpen, mapDim, map, weekly, cards,
                tierNow, tierNextGrade, tierNext, cols, tourName, tourDone, tourTotal, officials);
    }

    // Snapshot du joueur. Le carnet est joint aux lieux par UUID : un lieu disparu
    // donne une entree morte.
    public static TravelLogSyncPacket buildFor(ServerPlayer p) {
        // When the database or the player's entry is missing, rankData is null and an empty
        // TravelLog is used. The snapshot then shows no stamps, and the null rankData is passed on
        // to cooldownRemainingMs and objectiveOpen.
        PlayerRankData rankData = Ranks.getDatabase() != null ? Ranks.getDatabase().get(p.getUUID()) : null;
        TravelLog log = rankData != null ? rankData.getTravelLog() : new TravelLog();

        // Each stamp is joined to its current place through TravelService.place. A null place
        // sends StampView.of down its special-stamp or dead-entry branches.
        List<StampView> stamps = new ArrayList<>(log.size());
        for (Map.Entry<UUID, TravelLog.Stamp> e : log.stamps().entrySet()) {
            stamps.add(StampView.of(e.getKey(), e.getValue(), TravelService.place(e.getKey())));
        }

        UUID self = p.getUUID();
        int[] byKind = new int[KIND_SLOTS];
        List<OwnerPlaceView> own = new ArrayList<>();
        WarpRegistry warps = Ranks.getWarps();
        if (warps != null) {
            // Owned warps go into the owner list and are never counted as undiscovered. Other
            // warps the log lacks are counted in the slot given by their kind's ordinal.
            for (Warp w : warps.all()) {
                if (w.ownerUuid.equals(self)) own.add(OwnerPlaceView.of(w));
                else if (!log.has(w.id)) byKind[w.kind.ordinal()]++;
            }
        }
        BelvedereRegistry belv = BelvedereRegistry.get();
        Belvedere mine = null;
        if (belv != null) {
            // If several belvederes belong to the player, each is added to own but mine ends up as
            // the last one the loop met.
            for (Belvedere b : belv.all()) {
                if (b.ownerUuid.equals(self)) {
                    mine = b;
                    own.add(OwnerPlaceView.of(b));
                } else if (b.discoverable() && !log.has(b.id) && !b.official) {
                    // Slot 6 is the belvedere counter. Warps use their own kind ordinal as the
                    // index.
                    byKind[6]++;
                }
            }
        }
        // Read once so the weekly pick and the cooldown remaining are computed against the same
        // instant.
        long now = System.currentTimeMillis();
        // A missing config sends 0 as the cooldown length.
        RanksConfig cfg = Ranks.getConfig();
        // Carte partielle : uniquement les monuments DE LA DIMENSION du joueur.
        String dim = p.level().dimension().location().toString();
        // Escapade de la semaine.
        TravelPlace wk = TravelGradient.weekly(self, log, now);
        // A null next tier becomes an empty grade name and a null tierNext, which write flags as
        // absent.
        CurrentSize.Tier nextTier = BelvedereCurrents.nextTier(self);
        // progress returns a pair in which index 0 is passed as tourDone and index 1 as tourTotal.
        int[] tour = CapitalTour.progress(log);
        // own holds warps first and then belvederes, so when the list exceeds MAX_OWN, write drops
        // belvederes before warps.
        return new TravelLogSyncPacket(stamps, TravelService.countDiscoverable(self), log.pioneerCount(),
                TravelService.cooldownRemainingMs(rankData, now),
                cfg != null ? cfg.getWarpTeleportCooldownMinutes() : 0,
                TravelService.canBypass(p), byKind, own,
                mine != null ? BelvedereView.of(mine, p, log) : null,
                BelvedereService.objectiveOpen(rankData), dim, mapFor(p, log, dim),
                wk != null ? MapPlaceView.of(wk, null, false) : null,
                postcardsOf(log),
                // Grade de sa propre bague : taille actuelle et grade suivant.
                BelvedereCurrents.tierSize(self),
                nextTier != null ? BelvedereCurrents.gradeNameFor(nextTier.phase()) : "",
                nextTier != null ? nextTier.size() : null,
                // Colonnes : son belvedere + belvederes decouverts.
                columnLinks(log, mine),
                // Tournee des capitales et ses officiels.
                CapitalTour.tourName(), tour[0], tour[1],
                officialMarkers(log));
    }

    // Marqueurs des belvederes officiels, decouverts ou non.
    private static List<OfficialMarker> officialMarkers(TravelLog log) {
        // Lists every official from CapitalTour.officials(), up to 64, whether discovered or not.
        // The discovered flag comes from the log. Positions are sent as exact floats with no
        // blurring, unlike MapPlaceView.
        List<OfficialMarker> out = new ArrayList<>();
        for (Belvedere b : CapitalTour.officials()) {
            // Stops at 64 to match the cap in write and read.
            if (out.size() >= 64) break;
            out.add(new OfficialMarker(TravelGradient.columnId(b.id),
                    b.dim, (float) b.x, (float) b.y, (float) b.z, b.yaw,
                    log.has(b.id)));
        }
        return out;
    }

    private static List<ColumnLink> columnLinks(TravelLog log, Belvedere mine) {
        // The player's own belvedere, if any, is always the first link. Links for stamped
        // belvederes follow in log iteration order.
        List<ColumnLink> out = new ArrayList<>();
        if (mine != null) out.add(new ColumnLink(TravelGradient.columnId(mine.id), mine.id));
        BelvedereRegistry reg = BelvedereRegistry.get();
        // Without a registry, only the player's own belvedere link is returned.
        if (reg == null) return out;
        for (Map.Entry<UUID, TravelLog.Stamp> e : log.stamps().entrySet()) {
            // Checked before adding, so the list never exceeds MAX_COLUMNS, including the own
            // entry.
            if (out.size() >= MAX_COLUMNS) break;
            if (!e.getValue().belvedere()) continue;
            // Skips belvedere stamps whose belvedere is no longer registered, so every link points
            // to a live place.
            if (reg.get(e.getKey()) == null) continue;
            out.add(new ColumnLink(TravelGradient.columnId(e.getKey()), e.getKey()));
        }
        return out;
    }

    // Cartes postales des belvederes encore a decouvrir ; welcomeUntil = reception + 7 jours.
    private static List<PostcardView> postcardsOf(TravelLog log) {
        // Each log postcard maps a belvedere id to the time it was received. Only belvederes that
        // still exist, are discoverable and are not yet stamped are kept. The list is not capped
        // here, so write sends only the first 8 in map iteration order.
        List<PostcardView> out = new ArrayList<>();
        BelvedereRegistry reg = BelvedereRegistry.get();
        if (reg == null) return out;
        for (Map.Entry<UUID, Long> e : log.postcards().entrySet()) {
            Belvedere b = reg.get(e.getKey());
            // 604800000 ms is 7 × 24 × 3600 × 1000, that is, seven days. A postcard received at
            // time t is valid until t + 604,800,000. Coordinates are floored, so x = -12.3 becomes
            // -13.
            if (b != null && b.discoverable() && !log.has(b.id))
                out.add(new PostcardView(b.id, b.name, b.ownerName, b.shape, b.icon, b.color,
                        b.hasPhoto, e.getValue() + 604800000L,
                        b.dim, (int) Math.floor(b.x), (int) Math.floor(b.y), (int) Math.floor(b.z)));
        }
        return out;
    }

    /**
     * Collects non-owned warps and belvederes in the given dimension and drops those
     * TravelGradient rejects. It sorts the rest by horizontal distance to the player and turns the
     * first MAP_MAX into views.
     */
    private static List<MapPlaceView> mapFor(ServerPlayer p, TravelLog log, String dim) {
        UUID self = p.getUUID();
        List<TravelPlace> places = new ArrayList<>();
        WarpRegistry warps = Ranks.getWarps();
        if (warps != null) {
            for (Warp w : warps.all())
                if (!self.equals(w.ownerUuid) && dim.equals(w.dim)) places.add(w);
        }
        BelvedereRegistry belv = BelvedereRegistry.get();
        if (belv != null) {
            for (Belvedere b : belv.all())
                if (!self.equals(b.ownerUuid) && dim.equals(b.dim)) places.add(b);
        }
        // Lieux eligibles, tries par distance au joueur.
        places.removeIf(place -> !TravelGradient.eligible(place));
        double px = p.getX(), pz = p.getZ();
        // The sort key is squared distance on X and Z only. Square roots are skipped because they
        // do not change the order. For example, a player at (0, 0) and a shown position of (30,
        // 40) give a key of 2500. fuzzyFor and the blur run for each comparison, not once per
        // place.
        places.sort(Comparator.comparingDouble(place -> {
            // Distance a la position affichee (floutee si besoin), pas a la vraie.
            boolean fuzzy = TravelGradient.fuzzyFor(self, place, log);
            double tx = fuzzy ? TravelGradient.blurX(place) : place.placeX();
            double tz = fuzzy ? TravelGradient.blurZ(place) : place.placeZ();
            return (tx - px) * (tx - px) + (tz - pz) * (tz - pz);
        }));
        // Taken from the front of the sorted list, so these are the nearest places.
        int n = Math.min(MAP_MAX, places.size());
        List<MapPlaceView> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            TravelPlace t = places.get(i);
            // A missing stamp gives a null Stamp, which MapPlaceView.of treats as undiscovered.
            // The postcard flag lets it show exact coordinates anyway.
            out.add(MapPlaceView.of(t, log.get(t.placeId()), log.hasPostcard(t.placeId())));
        }
        return out;
    }

    public static void handle(TravelLogSyncPacket msg, IPayloadContext ctx) {
        // enqueueWork moves the client update off the network thread and onto the client's main
        // thread.
        ctx.enqueueWork(() -> TravelLogClient.onSync(msg));
    }

    // Belvedere officiel vu par le voyageur.
    public record OfficialMarker(String colId, String dim, float x, float y,
                                 float z, float yaw, boolean discovered) {
        /**
         * Writes the seven components in declaration order. The position and yaw are raw floats
         * and the strings are clipped to their limits.
         */
        static void write(RegistryFriendlyByteBuf buf, OfficialMarker v) {
            buf.writeUtf(clip(v.colId(), ID_MAX), ID_MAX);
            buf.writeUtf(clip(v.dim(), DIM_MAX), DIM_MAX);
            buf.writeFloat(v.x()); buf.writeFloat(v.y());
            buf.writeFloat(v.z()); buf.writeFloat(v.yaw());
            buf.writeBoolean(v.discovered());
        }
        /**
         * The readers are listed as constructor arguments, so left-to-right evaluation keeps them
         * in the same order as write.
         */
        static OfficialMarker read(RegistryFriendlyByteBuf buf) {
            return new OfficialMarker(buf.readUtf(ID_MAX), buf.readUtf(DIM_MAX),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readBoolean());
        }
    }

    // Paire (identifiant de colonne, identifiant du lieu).
    public record ColumnLink(String colId, UUID placeId) {}

    // Longueurs max des chaines, en ecriture comme en lecture.
    static final int NAME_MAX = 64;
    /**
     * Used only for the belvedere description.
     */
    static final int DESC_MAX = 256;
    /**
     * The limit for column ids, status names and the shape, icon and color strings.
     */
    static final int ID_MAX = 32;
    /**
     * The limit for dimension identifiers in every view.
     */
    static final int DIM_MAX = 128;

    /**
     * Written by StampView.write whenever an owner is null. It is also the owner of the special
     * and dead entries built by StampView.of, and the client reads it back as an ordinary UUID.
     */
    private static final UUID NONE = new UUID(0L, 0L); // proprietaire absent

    // Entree du carnet vue du client.
    public record StampView(UUID placeId, boolean belvedere, int kind, String name,
                            UUID owner, String ownerName, int mode, long at,
                            boolean pioneer, boolean gone, boolean hasPhoto, String shape, String icon, String color, String motto, boolean gift, boolean welcome, boolean official) {
        // Sans le drapeau official (false).
        public StampView(UUID placeId, boolean belvedere, int kind, String name,
                         UUID owner, String ownerName, int mode, long at,
                         boolean pioneer, boolean gone, boolean hasPhoto, String shape, String icon, String color, String motto, boolean gift, boolean welcome) {
            // Delegates with official set to false. StampView.of uses this form for warps, dead
            // entries and special stamps.
            this(placeId, belvedere, kind, name, owner, ownerName, mode, at,
                    pioneer, gone, hasPhoto, shape, icon, color, motto, gift, welcome, false);
        }
        /**
         * kind and mode travel as single bytes, so only values in -128..127 survive. For example,
         * a belvedere's kind -1 is written as 0xFF and readByte returns -1 again.
         */
        static void write(RegistryFriendlyByteBuf buf, StampView v) {
            buf.writeUUID(v.placeId());
            buf.writeBoolean(v.belvedere());
            buf.writeByte(v.kind());
            buf.writeUtf(clip(v.name(), NAME_MAX), NAME_MAX);
            // writeUUID needs a value, so a null owner is replaced by NONE.
            buf.writeUUID(v.owner() == null ? NONE : v.owner());
            buf.writeUtf(clip(v.ownerName(), NAME_MAX), NAME_MAX);
            buf.writeByte(v.mode());
            buf.writeLong(v.at());
            buf.writeBoolean(v.pioneer());
            buf.writeBoolean(v.gone());
            buf.writeBoolean(v.hasPhoto());
            buf.writeUtf(clip(v.shape(), ID_MAX), ID_MAX);
            buf.writeUtf(clip(v.icon(), ID_MAX), ID_MAX);
            buf.writeUtf(clip(v.color(), ID_MAX), ID_MAX);
            buf.writeUtf(clip(v.motto(), NAME_MAX), NAME_MAX);
            buf.writeBoolean(v.gift());
            buf.writeBoolean(v.welcome());
            buf.writeBoolean(v.official());
        }
        static StampView read(RegistryFriendlyByteBuf buf) {
            // Argument evaluation is left to right, so the readers run in the same order that
            // write used.
            return new StampView(buf.readUUID(), buf.readBoolean(), buf.readByte(), buf.readUtf(NAME_MAX),
                    buf.readUUID(), buf.readUtf(NAME_MAX), buf.readByte(), buf.readLong(),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readUtf(ID_MAX), buf.readUtf(ID_MAX), buf.readUtf(ID_MAX), buf.readUtf(NAME_MAX), buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
        }

        /** Entree carnet jointe a son lieu ; place null = lieu disparu (entree morte), sauf cachets speciaux. */
        public static StampView of(UUID id, TravelLog.Stamp s, TravelPlace place) {
            // A null place is first checked against the special stamp types in a fixed order:
            // rendezvous, voyager, retour, village, then kind 68. A stamp matching several checks
            // takes the first branch. Each special branch marks the entry as a belvedere with a
            // fixed kind and a fixed shape, icon, color and motto.
            if (place == null && TravelLog.isRendezVous(s))
                return new StampView(id, true, 64, s.name(), NONE, s.ownerName(), s.mode(), s.at(), false, false, false, "etoile", "village", "ocre", "J'y etais", false, false);
            if (place == null && TravelLog.isVoyager(s))
                return new StampView(id, true, 65, s.name(), NONE, s.ownerName(), s.mode(), s.at(), false, false, false, "ecusson", "pont", "sarcelle", "Voyageur", false, false);
            if (place == null && TravelLog.isRetour(s))
                return new StampView(id, true, 67, s.name(), NONE, s.ownerName(), s.mode(), s.at(), false, false, false, "losange", "phare", "orange", "Retour", false, false);
            if (place == null && TravelLog.isVillage(s))
                return new StampView(id, true, 66, s.name(), NONE, s.ownerName(), s.mode(), s.at(), false, false, false, "rond", "village", "vert", "Village", false, false);
            if (place == null && !s.belvedere() && s.kind() == 68) {
                // Kind 68 : design fourni par ChapterSync.
                String[] design = ChapterSync.stampDesign(id);
                // Reads indices 0 to 3, so stampDesign must return at least four strings.
                return new StampView(id, true, s.kind(), s.name(), NONE, s.ownerName(), s.mode(), s.at(), false, false, false, design[0], design[1], design[2], design[3], false, false);
            }
            // Any other stamp whose place is gone becomes a dead entry. gone is set to true and
            // the design strings are empty, while the stamp's own kind, pioneer, gift and welcome
            // values are kept.
            if (place == null) return new StampView(id, s.belvedere(), s.kind(), s.name(), NONE, s.ownerName(), s.mode(), s.at(), s.pioneer(), true, false, "", "", "", "", s.gift(), s.welcome());
            // Live belvederes always get kind -1 and carry the official flag. Name, owner and
            // design come from the belvedere itself, not from the stamp.
            if (place instanceof Belvedere b)
                return new StampView(id, true, -1, b.name, b.ownerUuid, b.ownerName, s.mode(), s.at(), s.pioneer(), false, b.hasPhoto, b.shape, b.icon, b.color, b.motto, s.gift(), s.welcome(), b.official);
            // Only Belvedere and Warp places are expected here. Any other TravelPlace type would
            // fail this cast.
            Warp w = (Warp) place;
            return new StampView(id, false, w.kind.ordinal(), w.name, w.ownerUuid, w.ownerName, s.mode(), s.at(), s.pioneer(), false, w.hasPhoto, "", "", "", "", s.gift(), s.welcome());
        }
    }

    // Toile d'exploration : un monument de la meme dimension. discovered=true = vraies
    // coordonnees ; false = position floutee, sauf carte postale.
    public record MapPlaceView(UUID id, boolean belvedere, int kind, String name, String ownerName,
                               int likes, int x, int z, boolean discovered, boolean gift, String dim, boolean postcard, boolean official) {
        /**
         * likes is clamped at zero. x and z are sent as full ints, because they are already
         * floored by of.
         */
        static void write(RegistryFriendlyByteBuf buf, MapPlaceView v) {
            buf.writeUUID(v.id());
            buf.writeBoolean(v.belvedere());
            buf.writeByte(v.kind());
            buf.writeUtf(clip(v.name(), NAME_MAX), NAME_MAX);
            buf.writeUtf(clip(v.ownerName(), NAME_MAX), NAME_MAX);
            buf.writeVarInt(Math.max(0, v.likes()));
            buf.writeInt(v.x());
            buf.writeInt(v.z());
            buf.writeBoolean(v.discovered());
            buf.writeBoolean(v.gift());
            buf.writeUtf(clip(v.dim(), DIM_MAX), DIM_MAX);
            buf.writeBoolean(v.postcard());
            buf.writeBoolean(v.official());
        }
        /**
         * Reads in the same order as write, relying on left-to-right argument evaluation.
         */
        static MapPlaceView read(RegistryFriendlyByteBuf buf) {
            return new MapPlaceView(buf.readUUID(), buf.readBoolean(), buf.readByte(), buf.readUtf(NAME_MAX),
                    buf.readUtf(NAME_MAX), buf.readVarInt(), buf.readInt(), buf.readInt(),
                    buf.readBoolean(), buf.readBoolean(), buf.readUtf(DIM_MAX),
                    buf.readBoolean(), buf.readBoolean());
        }
        // Position exacte si le lieu est decouvert ou a une carte postale, floutee sinon.
        public static MapPlaceView of(TravelPlace place, TravelLog.Stamp s, boolean celeste) {
            // A place is discovered when a stamp exists. Coordinates are exact when it is
            // discovered or celeste is true. For example, with no stamp and celeste true, the view
            // has exact coordinates, discovered false and postcard true. The weekly pick in
            // buildFor passes null and false, so it is always blurred.
            boolean disc = s != null, exact = disc || celeste;
            double x = exact ? place.placeX() : TravelGradient.blurX(place);
            double z = exact ? place.placeZ() : TravelGradient.blurZ(place);
            // gift can be true only when a stamp exists, and postcard only when it does not. The
            // official flag is set only for official belvederes.
            return new MapPlaceView(place.placeId(), place.isBelvedere(), place.kindOrdinal(),
                    place.placeName(), place.placeOwnerName(), TravelGradient.likesOf(place),
                    (int) Math.floor(x), (int) Math.floor(z), disc, disc && s.gift(), place.placeDim(),
                    celeste && !disc,
                    place instanceof Belvedere ob && ob.official);
        }
    }

    // Carte postale vue du client ; welcomeUntil = fin de validite.
    public record PostcardView(UUID id, String name, String ownerName,
                               String shape, String icon, String color, boolean hasPhoto,
                               long welcomeUntil, String dim, int x, int y, int z) {
        /**
         * Writes the twelve components in declaration order. welcomeUntil is sent as an absolute
         * epoch-millisecond time.
         */
        static void write(RegistryFriendlyByteBuf buf, PostcardView v) {
            buf.writeUUID(v.id());
            buf.writeUtf(clip(v.name(), NAME_MAX), NAME_MAX);
            buf.writeUtf(clip(v.ownerName(), NAME_MAX), NAME_MAX);
            buf.writeUtf(clip(v.shape(), ID_MAX), ID_MAX);
            buf.writeUtf(clip(v.icon(), ID_MAX), ID_MAX);
            buf.writeUtf(clip(v.color(), ID_MAX), ID_MAX);
            buf.writeBoolean(v.hasPhoto());
            buf.writeLong(v.welcomeUntil());
            buf.writeUtf(clip(v.dim(), DIM_MAX), DIM_MAX);
            buf.writeInt(v.x()); buf.writeInt(v.y()); buf.writeInt(v.z());
        }
        /**
         * Mirrors write field by field.
         */
        static PostcardView read(RegistryFriendlyByteBuf buf) {
            return new PostcardView(buf.readUUID(), buf.readUtf(NAME_MAX), buf.readUtf(NAME_MAX),
                    buf.readUtf(ID_MAX), buf.readUtf(ID_MAX), buf.readUtf(ID_MAX),
                    buf.readBoolean(), buf.readLong(), buf.readUtf(DIM_MAX),
                    buf.readInt(), buf.readInt(), buf.readInt());
        }
    }

    // Voyageur d'un lieu (recents ou pionniers).
    public record TravelerView(UUID uuid, String name, int mode, long at) {
        /**
         * mode travels as one byte. at is the full long time.
         */
        static void write(RegistryFriendlyByteBuf buf, TravelerView v) {
            buf.writeUUID(v.uuid());
            buf.writeUtf(clip(v.name(), NAME_MAX), NAME_MAX);
            buf.writeByte(v.mode());
            buf.writeLong(v.at());
        }
        static TravelerView read(RegistryFriendlyByteBuf buf) {
            return new TravelerView(buf.readUUID(), buf.readUtf(NAME_MAX), buf.readByte(), buf.readLong());
        }
    }

    // modeCounts[i] = decouvertes en mode i.
    public record OwnerPlaceView(UUID placeId, boolean belvedere, int kind, String name, int discoveries,
                                 int[] modeCounts, List<TravelerView> recent, List<TravelerView> pioneers) {
        /**
         * Always writes exactly five mode counts, padded with zeros when the array is missing or
         * short. Recent travelers are capped at 5 and pioneers at 3, the same caps read uses.
         */
        static void write(RegistryFriendlyByteBuf buf, OwnerPlaceView v) {
            buf.writeUUID(v.placeId());
            buf.writeBoolean(v.belvedere());
            buf.writeByte(v.kind());
            buf.writeUtf(clip(v.name(), NAME_MAX), NAME_MAX);
            buf.writeVarInt(Math.max(0, v.discoveries()));
            for (int i = 0; i < 5; i++) buf.writeVarInt(v.modeCounts() != null && i < v.modeCounts().length ? Math.max(0, v.modeCounts()[i]) : 0);
            writeTravelers(buf, v.recent(), 5);
            writeTravelers(buf, v.pioneers(), 3);
        }
        static OwnerPlaceView read(RegistryFriendlyByteBuf buf) {
            UUID id = buf.readUUID();
            boolean belv = buf.readBoolean();
            int kind = buf.readByte();
            String name = buf.readUtf(NAME_MAX);
            // The discovery total is taken as read. The writer clamped it to zero or more.
            int n = buf.readVarInt();
            int[] modes = new int[5];
            for (int i = 0; i < modes.length; i++) modes[i] = buf.readVarInt();
            return new OwnerPlaceView(id, belv, kind, name, n, modes, readTravelers(buf, 5), readTravelers(buf, 3));
        }

        /** Depuis n'importe quel TravelPlace. */
        public static OwnerPlaceView of(TravelPlace place) {
            // Copies five mode counts and the full recent and pioneer lists from the place's
            // stats. The travelers are trimmed to 5 and 3 only when the view is written.
            PlaceStats st = place.stats();
            int[] modes = new int[5];
            for (int i = 0; i < modes.length; i++) modes[i] = st.modeCount(i);
            return new OwnerPlaceView(place.placeId(), place.isBelvedere(), place.kindOrdinal(), place.placeName(),
                    st.discoveries(), modes, travelers(st.recent()), travelers(st.pioneers()));
        }

        /**
         * Expects a non-null list, because its size is used to presize the output.
         */
        private static List<TravelerView> travelers(List<PlaceStats.Traveler> list) {
            List<TravelerView> out = new ArrayList<>(list.size());
            for (PlaceStats.Traveler t : list) out.add(new TravelerView(t.uuid(), t.name(), t.mode(), t.at()));
            return out;
        }
    }

    // Belvedere vu du client.
    public record BelvedereView(UUID id, UUID owner, String ownerName, String name, String description,
                                boolean hasPhoto, long createdAt, String status,
                                String shape, String icon, String color, String motto, String dim, int x, int y,
                                int z, boolean discovered, int stampMode, long stampAt, boolean pioneer,
                                int distance, String direction, int discoveries,
                                // Courant : renseigne seulement pour le proprietaire.
                                int currentMode, boolean currentOff, int currentX, int currentY, int currentZ,
                                // Grade de l'anneau : taille portee, plafond, grade suivant
                                // (renseignes seulement pour le proprietaire).
                                CurrentSize size, CurrentSize max, String nextGrade, CurrentSize next, boolean aviators,
                                // Escales : nombre et noms des bourgs tamponnes.
                                int stopovers, java.util.List<String> stamps) {
        // Taille ecrite quand size == null.
        private static final CurrentSize NO_SIZE = CurrentSize.of(6, 16, 0);

        /**
         * A null size is written as NO_SIZE. The fields are narrowed to float, so any precision
         * beyond float is lost in transit.
         */
        private static void writeSize(RegistryFriendlyByteBuf buf, CurrentSize s) {
            CurrentSize v = s != null ? s : NO_SIZE;
            buf.writeFloat((float) v.radius());
            buf.writeFloat((float) v.height());
            buf.writeFloat((float) v.push());
        }

        /**
         * Never returns null, so a size that was null on the server arrives as NO_SIZE's values.
         */
        private static CurrentSize readSize(RegistryFriendlyByteBuf buf) {
            return CurrentSize.of(buf.readFloat(), buf.readFloat(), buf.readFloat());
        }

        // Mode courant decode.
        public Belvedere.CurrentMode current() {
            // Turns the ordinal from the wire back into an enum constant. A value outside the
            // enum's range gives UNSET. Non-owners receive 0, which decodes to the constant at
            // ordinal 0.
            Belvedere.CurrentMode[] all = Belvedere.CurrentMode.values();
            return currentMode >= 0 && currentMode < all.length ? all[currentMode] : Belvedere.CurrentMode.UNSET;
        }

        /**
         * Writes in component order. direction is clipped to 4 characters, and stampMode and
         * currentMode are single signed bytes. size and max go through writeSize, so nulls sent
         * for non-owners arrive as NO_SIZE. next alone has a presence flag.
         */
        static void write(RegistryFriendlyByteBuf buf, BelvedereView v) {
            buf.writeUUID(v.id());
            buf.writeUUID(v.owner());
            buf.writeUtf(clip(v.ownerName(), NAME_MAX), NAME_MAX);
            buf.writeUtf(clip(v.name(), NAME_MAX), NAME_MAX);
            buf.writeUtf(clip(v.description(), DESC_MAX), DESC_MAX);
            buf.writeBoolean(v.hasPhoto());
            buf.writeLong(v.createdAt());
            buf.writeUtf(clip(v.status(), ID_MAX), ID_MAX);
            buf.writeUtf(clip(v.shape(), ID_MAX), ID_MAX);
            buf.writeUtf(clip(v.icon(), ID_MAX), ID_MAX);
            buf.writeUtf(clip(v.color(), ID_MAX), ID_MAX);
            buf.writeUtf(clip(v.motto(), NAME_MAX), NAME_MAX);
            buf.writeUtf(clip(v.dim(), DIM_MAX), DIM_MAX);
            buf.writeInt(v.x()); buf.writeInt(v.y()); buf.writeInt(v.z());
            buf.writeBoolean(v.discovered());
            buf.writeByte(v.stampMode());
            buf.writeLong(v.stampAt());
            buf.writeBoolean(v.pioneer());
            buf.writeInt(v.distance());
            buf.writeUtf(clip(v.direction(), 4), 4);
            buf.writeVarInt(Math.max(0, v.discoveries()));
            buf.writeByte(v.currentMode());
            buf.writeBoolean(v.currentOff());
            buf.writeInt(v.currentX()); buf.writeInt(v.currentY()); buf.writeInt(v.currentZ());
            writeSize(buf, v.size());
            writeSize(buf, v.max());
            buf.writeUtf(clip(v.nextGrade(), NAME_MAX), NAME_MAX);
            // next absent = pas de grade suivant
            buf.writeBoolean(v.next() != null);
            if (v.next() != null) writeSize(buf, v.next());
            buf.writeBoolean(v.aviators());
            // Escales : compte + noms des bourgs.
            buf.writeVarInt(Math.max(0, v.stopovers()));
            // A null list is sent as empty. At most 64 names are sent, matching the clamp in
            // readStamps.
            java.util.List<String> st = v.stamps() != null ? v.stamps() : java.util.List.of();
            int n = Math.min(64, st.size());
            buf.writeVarInt(n);
            for (int i = 0; i < n; i++) buf.writeUtf(clip(st.get(i), NAME_MAX), NAME_MAX);
        }
        /**
         * Reads each component in the same order write produced it. next is null only when its
         * flag is false.
         */
        static BelvedereView read(RegistryFriendlyByteBuf buf) {
            return new BelvedereView(buf.readUUID(), buf.readUUID(), buf.readUtf(NAME_MAX), buf.readUtf(NAME_MAX),
                    buf.readUtf(DESC_MAX), buf.readBoolean(), buf.readLong(), buf.readUtf(ID_MAX),
                    buf.readUtf(ID_MAX), buf.readUtf(ID_MAX), buf.readUtf(ID_MAX), buf.readUtf(NAME_MAX), buf.readUtf(DIM_MAX), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readBoolean(), buf.readByte(), buf.readLong(), buf.readBoolean(), buf.readInt(), buf.readUtf(4),
                    buf.readVarInt(), buf.readByte(), buf.readBoolean(), buf.readInt(), buf.readInt(), buf.readInt(),
                    readSize(buf), readSize(buf), buf.readUtf(NAME_MAX), buf.readBoolean() ? readSize(buf) : null,
                    buf.readBoolean(), buf.readVarInt(), readStamps(buf));
        }

        private static java.util.List<String> readStamps(RegistryFriendlyByteBuf buf) {
            // Clamps the count to 0..64 like the writer. It returns an unmodifiable copy.
            int n = Math.max(0, Math.min(64, buf.readVarInt()));
            java.util.List<String> out = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(buf.readUtf(NAME_MAX));
            return java.util.List.copyOf(out);
        }

        /**
         * Resolves each stamped town id to its current name. A missing registry, a missing town or
         * a null name gives "Village disparu", so the list always has one name per id.
         */
        private static java.util.List<String> stampNames(Belvedere b) {
            BourgRegistry towns = BourgRegistry.get();
            java.util.List<String> out = new java.util.ArrayList<>(b.stampBourgs.size());
            for (int id : b.stampBourgs) {
                Bourg t = towns != null ? towns.get(id) : null;
                out.add(t != null && t.name != null ? t.name : "Village disparu");
            }
            return out;
        }

        // Coordonnees, courant, grade et escales ne sont renseignes que pour le proprietaire ;
        // distance et direction viennent de TravelGradient.
        public static BelvedereView of(Belvedere b, ServerPlayer viewer, TravelLog log) {
            // The viewer owns the belvedere when their UUID matches the owner's. Non-owners get an
            // empty dim, zero coordinates and current values, null sizes and an empty list of town
            // names. Without a stamp, stampMode is -1 and stampAt is 0.
            boolean own = viewer.getUUID().equals(b.ownerUuid);
            TravelLog.Stamp s = log != null ? log.get(b.id) : null;
            return new BelvedereView(b.id, b.ownerUuid, b.ownerName, b.name, b.description, b.hasPhoto,
                    b.createdAt, b.status.name(),
                    b.shape, b.icon, b.color, b.motto, own ? b.dim : "", own ? (int) Math.floor(b.x) : 0, own ? (int) Math.floor(b.y) : 0, own ? (int) Math.floor(b.z) : 0,
                    s != null, s != null ? s.mode() : -1, s != null ? s.at() : 0L, s != null && s.pioneer(),
                    TravelGradient.shownDistance(viewer, b, log), TravelGradient.shownDirection(viewer, b, log), b.stats.discoveries(),
                    own ? b.currentMode.ordinal() : 0, own && b.currentOff,
                    own ? (int) Math.floor(b.currentX) : 0, own ? (int) Math.floor(b.currentY) : 0,
                    own ? (int) Math.floor(b.currentZ) : 0,
                    // Grade de sa propre bague : taille portee vs plafond.
                    own ? BelvedereCurrents.effectiveSize(b) : null,
                    own ? BelvedereCurrents.tierSize(b.ownerUuid) : null,
                    own ? nextGradeName(b) : "", own ? nextSize(b) : null, b.aviators, b.stopovers,
                    own ? stampNames(b) : java.util.List.of());
        }

        // Grade suivant et sa taille (vide / null s'il n'y en a pas).
        private static String nextGradeName(Belvedere b) {
            // Looks up the owner's next tier. nextSize repeats the same lookup separately.
            CurrentSize.Tier t = BelvedereCurrents.nextTier(b.ownerUuid);
            return t != null ? BelvedereCurrents.gradeNameFor(t.phase()) : "";
        }

        /**
         * Returns null when there is no next tier. write then sends its flag as false.
         */
        private static CurrentSize nextSize(Belvedere b) {
            CurrentSize.Tier t = BelvedereCurrents.nextTier(b.ownerUuid);
            return t != null ? t.size() : null;
        }
    }
}
