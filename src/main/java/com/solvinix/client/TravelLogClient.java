package com.solvinix.client;

import com.solvinix.api.fx.RanksPopups;
import com.solvinix.client.hud.Popups;
import com.solvinix.data.CurrentSize;
import com.solvinix.data.TravelLog;
import com.solvinix.network.GuidePlacePacket;
import com.solvinix.network.PopupPacket;
import com.solvinix.network.RequestTravelLogPacket;
import com.solvinix.network.StampGrantedPacket;
import com.solvinix.network.TravelLogSyncPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client du carnet de voyage : miroir local tenu à jour par {@link TravelLogSyncPacket} (complet)
 * et {@link StampGrantedPacket} (ajout incrémental). Chaque changement incrémente
 * {@link #version()}.
 */
public final class TravelLogClient {
    private TravelLogClient() {}

    /** Couleur d'encre par mode (RGB), indexée par {@link TravelLog#clampMode}. */
    public static final int[] MODE_INK = {
        0x2F7A3A, // vert
        0x9A5B22, // cuivre
        0x2A5DB0, // bleu
        0x7A3AA8, // violet
        0x7A3AA8  // violet (identique au précédent)
    };
    /** Pionnier = encre or. */
    public static final int PIONEER_INK = 0xDDA831;
    /** Souvenir offert = encre gris bleuté. */
    public static final int GIFT_INK = 0x56657A;
    /** Timbre de bienvenue = encre dorée pâle. */
    public static final int WELCOME_INK = 0xC9A54E;

    // ---- Miroir -------------------------------------------------------------------------------

    private static final Map<UUID, TravelLogSyncPacket.StampView> STAMPS = new LinkedHashMap<>();
    private static int discoverable = 0;
    /** Pionniers : valeur du sync, incrémentée par les tampons pionniers reçus depuis. */
    private static int pioneerCount = 0;
    /** Fin (ms epoch) du délai d'attente ; 0 = aucun. */
    private static long cooldownEndsAt = 0L;
    /** Délai configuré, en minutes. */
    private static int cooldownMinutes = 0;
    private static boolean bypass = false;
    /**
     * Seven slots, one per kind; onStamp counts belvederes in slot 6.
     */
    private static int[] undiscoveredByKind = new int[7];
    /** Lieux possédés par le joueur (sync). */
    private static List<TravelLogSyncPacket.OwnerPlaceView> ownPlaces = List.of();
    /** Belvédère du joueur (sync), {@code null} si aucun. */
    private static TravelLogSyncPacket.BelvedereView ownBelvedere = null;
    /** Objectif belvédère ouvert (sync). */
    private static boolean belvedereObjectiveOpen = false;
    private static boolean synced = false;
    /** Incrémentée à chaque changement du miroir. */
    private static int version = 0;

    /** Dernier tampon reçu. */
    private static TravelLogSyncPacket.StampView lastStamp = null;
    /** {@link System#currentTimeMillis} de la réception du dernier tampon. */
    private static long lastStampAt = 0L;

    /** Dimension de la carte. */
    private static String mapDim = "";
    /** Lieux de la carte (sync). */
    private static List<TravelLogSyncPacket.MapPlaceView> map = List.of();
    /** Lieux tamponnés depuis le dernier sync (borné) ; vidé à chaque sync. */
    private static final Set<UUID> mapStamped = new HashSet<>();
    /** Objectif de la semaine ({@code null} si aucun). */
    private static TravelLogSyncPacket.MapPlaceView weekly = null;
    /** Cartes postales ; celles déjà tamponnées sont retirées à la lecture. */
    private static List<TravelLogSyncPacket.PostcardView> postcards = List.of();
    /** Paliers : actuel, suivant, grade suivant. */
    private static CurrentSize tierNow = null;
    private static CurrentSize tierNext = null;
    private static String tierNextGrade = "";
    /** Correspondance colonne ↔ lieu dans les deux sens, issue du sync et complétée par les
     *  tampons reçus. */
    private static final Map<String, UUID> COLUMN_PLACE = new HashMap<>();
    private static final Map<UUID, String> PLACE_COLUMN = new HashMap<>();
    /** Tournée en cours. */
    private static String tourName = "";
    private static int tourDone = 0;
    private static int tourTotal = 0;
    /** Repères officiels de la tournée. */
    private static List<TravelLogSyncPacket.OfficialMarker> officialMarkers = List.of();
    /** Colonnes des repères tamponnés depuis le dernier sync (borné) ; vidé à chaque sync. */
    private static final Set<String> markerStamped = new HashSet<>();
    /** Affichage personnalisé d'un nouveau tampon ; {@code null} = popup par défaut. */
    public static Consumer<TravelLogSyncPacket.StampView> stampPopup = null;

    // ---- Cycle de vie -------------------------------------------------------------------------

    /** Reçoit le miroir complet. */
    public static void onSync(TravelLogSyncPacket msg) {
        // A null packet changes nothing, not even the version.
        if (msg == null) return;
        STAMPS.clear();
        // Stamps without a placeId are dropped. A repeated placeId keeps its first position but
        // takes the later value.
        for (var s : msg.stamps()) if (s != null && s.placeId() != null) STAMPS.put(s.placeId(), s);
        discoverable = msg.discoverable();
        pioneerCount = msg.pioneerCount();
        // The remaining time becomes an end time on the local clock at receipt; 0 or less means no
        // cooldown.
        cooldownEndsAt = msg.cooldownRemainingMs() > 0 ? System.currentTimeMillis() + msg.cooldownRemainingMs() : 0;
        cooldownMinutes = msg.cooldownMinutes();
        bypass = msg.bypass();
        // Any array not of length 7 is replaced by zeros, so onStamp can index slots 0–6. The
        // clone keeps the packet's array unshared.
        undiscoveredByKind = msg.undiscoveredByKind() != null && msg.undiscoveredByKind().length == 7
            ? msg.undiscoveredByKind().clone() : new int[7];
        ownPlaces = msg.ownPlaces() != null ? List.copyOf(msg.ownPlaces()) : List.of();
        ownBelvedere = msg.ownBelvedere();
        belvedereObjectiveOpen = msg.belvedereObjectiveOpen();

        mapDim = msg.mapDim() != null ? msg.mapDim() : "";
        map = msg.map() != null ? List.copyOf(msg.map()) : List.of();
        // This set and markerStamped only cover stamps since the previous sync, which this sync
        // now includes.
        mapStamped.clear();
        weekly = msg.weekly();
        postcards = msg.postcards() != null ? List.copyOf(msg.postcards()) : List.of();
        tierNow = msg.tierNow();
        tierNext = msg.tierNext();
        tierNextGrade = msg.tierNextGrade() != null ? msg.tierNextGrade() : "";
        COLUMN_PLACE.clear();
        PLACE_COLUMN.clear();
        // Links go through link(), so columns past the 512th are dropped.
        if (msg.columns() != null)
            for (TravelLogSyncPacket.ColumnLink l : msg.columns()) link(l.colId(), l.placeId());
        tourName = msg.tourName() != null ? msg.tourName() : "";
        tourTotal = Math.max(0, msg.tourTotal());
        // tourTotal is clamped first, so a negative total cannot invert the 0..tourTotal range.
        tourDone = Math.max(0, Math.min(tourTotal, msg.tourDone()));
        officialMarkers = msg.officials() != null ? List.copyOf(msg.officials()) : List.of();
        markerStamped.clear();
        synced = true;
        // Bumped last, once every field holds the new sync.
        version++;
    }

    /**
     * Reçoit un tampon obtenu : met le miroir et les compteurs à jour (seulement s'il est nouveau),
     * puis affiche le popup.
     */
    public static void onStamp(StampGrantedPacket msg) {
        if (msg == null || msg.stamp() == null || msg.stamp().placeId() == null) return;
        var s = msg.stamp();
        // A stamp already held is neither replaced nor counted again. discoverable, the column
        // link, lastStamp, version and the popup still update.
        boolean added = STAMPS.putIfAbsent(s.placeId(), s) == null;
        discoverable = msg.discoverable();
        if (added) {
            if (s.pioneer()) pioneerCount++;
            // Les souvenirs (kind >= 64) et les lieux officiels ne sont pas dans les sous-compteurs ;
            // un belvédère compte dans la case 6.
            int k = s.kind() < 64 && !s.official() ? (s.belvedere() ? 6 : s.kind()) : -1;
            // Kinds 7–63 fall outside the array and are skipped; a slot never goes below 0.
            if (k >= 0 && k < undiscoveredByKind.length && undiscoveredByKind[k] > 0) undiscoveredByKind[k]--;
            // Past 192 entries, mapDiscovered still answers true through STAMPS.
            if (mapStamped.size() < 192) mapStamped.add(s.placeId());
            // tourDone never passes tourTotal.
            if (s.official() && tourDone < tourTotal) tourDone++;
            // Capped at 128 entries. Unlike link(), an empty colId is recorded here.
            if (s.official() && msg.colId() != null && markerStamped.size() < 128) markerStamped.add(msg.colId());
        }
        if (msg.colId() != null && !msg.colId().isEmpty()) link(msg.colId(), s.placeId());
        lastStamp = s;
        lastStampAt = System.currentTimeMillis();
        version++;
        // Pas de popup pour le kind 68.
        if (s.kind() != 68) {
            if (stampPopup != null) stampPopup.accept(s);
            else {
                // This overload ignores gift and welcome, so the default popup ink comes from mode
                // or pioneer only.
                int ink = inkColor(s.mode(), s.pioneer());
                Component title =
                    Component.literal("Nouveau tampon !")
                        .withStyle(ChatFormatting.BOLD);
                Component line2 =
                    Component.literal(s.name() + " · " + modeLabel(s)
                        + (s.pioneer() ? " · pionnier" : ""));
                // The counter text comes straight from the packet, not from discoveredCount().
                Popups.onPopup(new PopupPacket(0,
                    RanksPopups.glyphIcon("✉", ink), title, line2,
                    ink, 110, -1f, msg.discovered() + " / " + msg.discoverable(),
                    0, 0, 0, null, null));
            }
        }
    }

    /**
     * Réinitialise le miroir et incrémente la version.
     */
    public static void clear() {
        STAMPS.clear();
        discoverable = 0;
        pioneerCount = 0;
        cooldownEndsAt = 0;
        cooldownMinutes = 0;
        bypass = false;
        undiscoveredByKind = new int[7];
        ownPlaces = List.of();
        ownBelvedere = null;
        belvedereObjectiveOpen = false;
        synced = false;
        lastStamp = null;
        lastStampAt = 0L;
        mapDim = "";
        map = List.of();
        mapStamped.clear();
        weekly = null;
        postcards = List.of();
        tierNext = null;
        tierNow = null;
        tierNextGrade = "";
        COLUMN_PLACE.clear();
        PLACE_COLUMN.clear();
        tourName = "";
        tourTotal = tourDone = 0;
        officialMarkers = List.of();
        markerStamped.clear();
        // Bumped so views drawn from the old mirror refresh.
        version++;
    }

    private static void link(String colId, UUID placeId) {
        // Once 512 columns are mapped, no link is added or changed, even for a known colId.
        if (colId == null || placeId == null || COLUMN_PLACE.size() >= 512) return;
        COLUMN_PLACE.put(colId, placeId);
        PLACE_COLUMN.put(placeId, colId);
    }

    /** Lieu associé à un id de colonne, {@code null} sinon. */
    public static UUID placeOfColumn(String colId) {
        return colId == null ? null : COLUMN_PLACE.get(colId);
    }

    /** Colonne associée à un lieu, {@code ""} si inconnue. */
    public static String columnOf(UUID placeId) {
        String c = placeId == null ? null : PLACE_COLUMN.get(placeId);
        return c != null ? c : "";
    }

    // ---- Actions ------------------------------------------------------------------------------

    /** Demande au serveur de guider le joueur vers un lieu. */
    public static void guide(UUID placeId) {
        if (placeId != null)
            PacketDistributor.sendToServer(
                new GuidePlacePacket(placeId, false));
    }

    /** Demande au serveur un guidage approximatif vers un lieu. */
    public static void guideApprox(UUID placeId) {
        if (placeId != null)
            PacketDistributor.sendToServer(
                new GuidePlacePacket(placeId, false, true));
    }

    /** Arrête le guidage. */
    public static void stopGuide() {
        PacketDistributor.sendToServer(
            new GuidePlacePacket(null, true));
    }

    /** Demande un miroir frais au serveur. */
    public static void requestRefresh() {
        PacketDistributor.sendToServer(
            new RequestTravelLogPacket());
    }

    // ---- Lecture ------------------------------------------------------------------------------

    /** Version du miroir. */
    public static int version() { return version; }

    /** {@code true} après le premier sync du serveur. */
    public static boolean isSynced() { return synced; }

    /** Tous les tampons détenus, dans l'ordre d'insertion. */
    public static Collection<TravelLogSyncPacket.StampView> stamps() {
        return Collections.unmodifiableCollection(STAMPS.values());
    }

    /** Même liste, plus récent d'abord. */
    public static List<TravelLogSyncPacket.StampView> stampsNewestFirst() {
        // A fresh list, so callers may reorder or edit it without touching STAMPS.
        List<TravelLogSyncPacket.StampView> l = new ArrayList<>(STAMPS.values());
        Collections.reverse(l);
        return l;
    }

    /** Tampon d'un lieu précis, null sinon. */
    public static TravelLogSyncPacket.StampView stamp(UUID placeId) {
        return placeId == null ? null : STAMPS.get(placeId);
    }

    /** Lieu déjà tamponné ? */
    public static boolean isDiscovered(UUID placeId) {
        return placeId != null && STAMPS.containsKey(placeId);
    }

    /** Tampons dont le lieu existe encore, hors souvenirs (kind < 64). */
    public static int discoveredCount() {
        int n = 0;
        // Counts the local mirror, so it can differ from the discovered figure the server sends
        // with each stamp.
        for (TravelLogSyncPacket.StampView s : STAMPS.values()) if (!s.gone() && s.kind() < 64) n++;
        return n;
    }

    /** Total des lieux découvrables (fourni par le serveur). */
    public static int discoverable() { return discoverable; }
    /** Nombre de pionniers (sync + tampons reçus depuis). */
    public static int pioneerCount() { return pioneerCount; }

    /** Lieux encore à découvrir, par type (copie). */
    public static int[] undiscoveredByKind() { return undiscoveredByKind.clone(); }

    /** Attente restante (ms) ; 0 en mode bypass. */
    public static long cooldownRemainingMs() {
        // bypass wins over any pending end time.
        if (bypass || cooldownEndsAt <= 0) return 0L;
        return Math.max(0L, cooldownEndsAt - System.currentTimeMillis());
    }
    public static int cooldownMinutes() { return cooldownMinutes; }
    public static boolean bypass() { return bypass; }

    /** Lieux possédés par le joueur (sync). */
    public static List<TravelLogSyncPacket.OwnerPlaceView> ownPlaces() { return ownPlaces; }

    /** Lieu possédé correspondant à {@code placeId}, null sinon. */
    public static TravelLogSyncPacket.OwnerPlaceView ownPlace(UUID placeId) {
        // A null placeId matches nothing and yields null.
        for (TravelLogSyncPacket.OwnerPlaceView v : ownPlaces) if (v.placeId().equals(placeId)) return v;
        return null;
    }

    /** Belvédère du joueur, null sinon. */
    public static TravelLogSyncPacket.BelvedereView ownBelvedere() { return ownBelvedere; }

    /** Objectif belvédère ouvert. */
    public static boolean belvedereObjectiveOpen() { return belvedereObjectiveOpen; }

    /** Dernier tampon reçu. */
    public static TravelLogSyncPacket.StampView lastStamp() { return lastStamp; }

    /** Dimension de la carte ({@code ""} si aucune). */
    public static String mapDim() { return mapDim; }

    /** Lieux de la carte (sync). */
    public static List<TravelLogSyncPacket.MapPlaceView> map() { return map; }

    /** Lieu découvert selon le sync, un tampon reçu depuis, ou le miroir des tampons. */
    public static boolean mapDiscovered(TravelLogSyncPacket.MapPlaceView v) {
        return v != null && (v.discovered() || mapStamped.contains(v.id()) || STAMPS.containsKey(v.id()));
    }

    /** Cartes postales dont le lieu n'est pas encore tamponné. */
    public static List<TravelLogSyncPacket.PostcardView> postcards() {
        // La liste n'est recopiée que si l'une des cartes a été tamponnée depuis.
        if (postcards.isEmpty()) return postcards;
        for (TravelLogSyncPacket.PostcardView c : postcards) {
            // Pruning rewrites the field, so each stamped card is removed once; later calls only
            // scan.
            if (STAMPS.containsKey(c.id())) {
                List<TravelLogSyncPacket.PostcardView> left = new ArrayList<>(postcards);
                left.removeIf(v -> STAMPS.containsKey(v.id()));
                postcards = List.copyOf(left);
                break;
            }
        }
        return postcards;
    }

    /** Le lieu est-il une carte postale pas encore tamponnée ? */
    public static boolean isPostcard(UUID placeId) {
        // Stamped places are rejected first, so this agrees with postcards() even before that
        // method has pruned.
        if (placeId == null || STAMPS.containsKey(placeId)) return false;
        for (int i = 0; i < postcards.size(); i++) if (postcards.get(i).id().equals(placeId)) return true;
        return false;
    }

    /** L'objectif de la semaine tant qu'il n'est pas tamponné ; {@code null} sinon. */
    public static TravelLogSyncPacket.MapPlaceView weekly() {
        // The stored objective is kept; it is only hidden once stamped.
        return weekly != null && !STAMPS.containsKey(weekly.id()) ? weekly : null;
    }
    public static long lastStampAt() { return lastStampAt; }

    // ---- Progression --------------------------------------------------------------------------

    /** Palier actuel. */
    public static CurrentSize tierNow() { return tierNow; }
    /** Palier suivant. */
    public static CurrentSize tierNext() { return tierNext; }
    /** Grade du palier suivant. */
    public static String tierNextGrade() { return tierNextGrade; }

    /** Nom de la tournée ({@code ""} = pas de tournée). */
    public static String tourName() { return tourName; }
    /** Points de la tournée déjà tamponnés. */
    public static int tourDone() { return tourDone; }
    /** Nombre de points de la tournée. */
    public static int tourTotal() { return tourTotal; }

    /** Repères officiels de la tournée. */
    public static List<TravelLogSyncPacket.OfficialMarker> officialMarkers() { return officialMarkers; }

    /** Repère découvert selon le sync ou tamponné depuis. */
    public static boolean markerDiscovered(TravelLogSyncPacket.OfficialMarker m) {
        // && binds tighter than ||. The sync flag alone is enough; otherwise the set of stamps
        // since the sync is checked.
        return m.discovered() || !markerStamped.isEmpty() && markerStamped.contains(m.colId());
    }

    // ---- Aides d'affichage --------------------------------------------------------------------

    /** Encre d'un tampon : offert, bienvenue (hors pionnier), sinon selon le mode et le pionnier. */
    public static int inkColor(TravelLogSyncPacket.StampView s) {
        // Order matters: gift beats everything, and a welcome stamp that is also pioneer gets the
        // pioneer ink.
        if (s.gift()) return GIFT_INK;
        if (s.welcome() && !s.pioneer()) return WELCOME_INK;
        return inkColor(s.mode(), s.pioneer());
    }

    public static int inkColor(int mode, boolean pioneer) {
        if (pioneer) return PIONEER_INK;
        return MODE_INK[TravelLog.clampMode(mode)];
    }

    /** Libellé de mode d'un tampon (souvenir, offert, sinon celui du mode). */
    public static String modeLabel(TravelLogSyncPacket.StampView s) {
        // Souvenir is checked before gift, so a gifted souvenir reads "souvenir".
        return s.kind() >= 64 ? "souvenir" : s.gift() ? "offert" : modeLabel(s.mode());
    }
    public static String modeLabel(int mode) { return TravelLog.MODE_LABELS[TravelLog.clampMode(mode)]; }

    /** Formate un délai d'attente (ms → « 42 s » / « 3 min » / « 1 h 05 »). */
    public static String formatDelay(long millis) {
        // Rounds up at each step: 1 ms → "1 s"; 60 001 ms → 61 s → "2 min"; 3 661 000 ms → 3661 s
        // → 62 min → "1 h 02". Negative input gives "0 s".
        long totalSeconds = Math.max(0L, (millis + 999L) / 1000L);
        if (totalSeconds < 60L) return totalSeconds + " s";
        long minutes = (totalSeconds + 59L) / 60L;
        if (minutes < 60L) return minutes + " min";
        long h = minutes / 60L, mm = minutes % 60L;
        // Minutes are zero-padded to two digits, so 65 min gives "1 h 05".
        return h + " h " + (mm < 10 ? "0" : "") + mm;
    }
}
