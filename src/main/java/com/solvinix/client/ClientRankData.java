package com.solvinix.client;

import com.solvinix.client.armorskin.ArmorSkinsScreen;
import com.solvinix.client.carnet.TravelLogScreen;
import com.solvinix.client.companion.CompanionsScreen;
import com.solvinix.client.emote.EmotesScreen;
import com.solvinix.client.mount.MountsScreen;
import com.solvinix.client.onboarding.FirstStepsClient;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.data.Civisme;
import com.solvinix.data.Cosmetics;
import com.solvinix.data.CrateRules;
import com.solvinix.data.CrateWeights;
import com.solvinix.data.StaffRank;
import com.solvinix.data.StatType;
import com.solvinix.data.VipPerks;
import com.solvinix.data.VipTier;
import com.solvinix.data.VoteShopOffer;
import com.solvinix.network.DeathDetailPacket;
import com.solvinix.network.EventsListResponsePacket;
import com.solvinix.network.InspectResponsePacket;
import com.solvinix.network.JournalResponsePacket;
import com.solvinix.network.RallyCoursesResponsePacket;
import com.solvinix.network.RanksTopResponsePacket;
import com.solvinix.network.RequestStaffPanelPacket;
import com.solvinix.network.StaffPanelResponsePacket;
import com.solvinix.network.SyncValidationInfoPacket;
import com.solvinix.network.WarpsListResponsePacket;
import com.solvinix.promotion.PeerValidationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side static store of synced rank data for the local player and for visible players keyed
 * by UUID. Per-player getters return a fixed default for unknown UUIDs instead of null.
 */
public class ClientRankData {

    private static int gradeIndex = 0;
    private static final EnumMap<StatType, Long> stats = new EnumMap<>(StatType.class);

    static {
        // Every StatType is pre-filled with 0 so the map returned by getStats always holds one
        // entry per type. reset() refills these entries rather than clearing the map, for the same
        // reason.
        for (StatType type : StatType.values()) {
            stats.put(type, 0L);
        }
    }

    private static List<GradeDefinition> grades = new ArrayList<>();
    private static List<ObjectiveDefinition> objectives = new ArrayList<>();
    private static Set<String> validatedObjectives = new HashSet<>();

    // Propres soumissions du joueur (id -> instant (ms) de fin du cooldown de re-soumission ; 0 = prêt).
    // Le cooldown est par objectif.
    private static final Map<String, Long> ownSubmittedTarget = new HashMap<>();

    // Grade de chaque joueur visible en jeu (uuid -> grade index).
    private static final Map<UUID, Integer> playerGrades = new HashMap<>();

    // VIP tier propre et par joueur (affichage statut / HUD)
    private static VipTier ownVipTier = VipTier.NONE;
    private static final Map<UUID, VipTier> playerVipTiers = new HashMap<>();

    // Staff tier propre et par joueur (équipe visible)
    private static StaffRank ownStaffRank = StaffRank.NONE;
    private static final Map<UUID, StaffRank> playerStaffRanks = new HashMap<>();
    // Version des rôles staff ; bumpée quand un rôle change ou est effacé, sert à invalider les
    // caches qui en dépendent.
    private static long roleRevision;

    // Préférences cosmétiques de chaque joueur (uuid -> glow / particles, défaut ON)
    private static final Map<UUID, Boolean> playerGlow = new HashMap<>();
    private static final Map<UUID, Boolean> playerParticles = new HashMap<>();
    // Esthétiques de chaque joueur (vus en jeu, nametag/skin). Clefs Cosmetics.
    private static final Map<UUID, String> playerTrail   = new HashMap<>();
    private static final Map<UUID, Integer> playerAura   = new HashMap<>(); // -1 = auto (couleur de classe)
    private static final Map<UUID, String> playerGem     = new HashMap<>();
    private static final Map<UUID, String> playerGround  = new HashMap<>();
    // Tons perso : couleurs + arc-en-ciel, par esthetique et par joueur.
    private static final Map<UUID, int[]> playerTrailColors = new HashMap<>();
    private static final Map<UUID, Boolean> playerTrailRainbow = new HashMap<>();
    private static final Map<UUID, int[]> playerGroundColors = new HashMap<>();
    private static final Map<UUID, Boolean> playerGroundRainbow = new HashMap<>();
    // Skins de corps + palettes, par joueur.
    private static final Map<UUID, String> playerBody = new HashMap<>();
    private static final Map<UUID, int[]> playerBodyColors = new HashMap<>();
    private static final Map<UUID, Boolean> playerBodyRainbow = new HashMap<>();
    private static final Map<UUID, String> playerKill = new HashMap<>();
    private static final Map<UUID, int[]> playerKillColors = new HashMap<>();
    private static final Map<UUID, Boolean> playerKillRainbow = new HashMap<>();
    private static final Map<UUID, String> playerAction = new HashMap<>();
    private static final Map<UUID, int[]> playerActionColors = new HashMap<>();
    private static final Map<UUID, Boolean> playerActionRainbow = new HashMap<>();
    private static final Map<UUID, Integer> playerFxRate = new HashMap<>();
    private static final Map<UUID, String> playerEmblem = new HashMap<>();
    // Prénom animé : drapeau + palette, par joueur.
    private static final Map<UUID, Boolean> playerAnimatedName = new HashMap<>();
    private static final Map<UUID, int[]> playerAnimatedColors = new HashMap<>();
    /**
     * This array is shared by every palette map as the "no colours" value. It has length 0, so it
     * has no elements to change.
     */
    private static final int[] EMPTY_COLORS = new int[0];
    // Aura de corps, par joueur.
    private static final Map<UUID, Boolean> playerBodyAura = new HashMap<>();

    // Réputation de chaque joueur en jeu (uuid -> %, défaut neuf).
    private static final Map<UUID, Integer> playerReputation = new HashMap<>();

    // Marqueur "Nouveau" (paliers 0-1), par joueur.
    private static final Set<UUID> playerNewcomer = new HashSet<>();

    // Marqueur "Marié(e)", par joueur.
    private static final Set<UUID> playerMarried = new HashSet<>();

    // Marqueur de version (déclenche la reconstruction des caches "résolus" par joueur).
    private static long dataVersion = 1L;

    /** Incrémente le marqueur de version (déclenche la reconstruction des caches par joueur). */
    public static void bumpVersion() { dataVersion++; }

    /** Phase COSMÉTIQUE d'un joueur = phase effective selon grade et VIP (cf.
     *  {@link VipPerks#effectivePhase}). Les récompenses gardent la phase-grade brute via
     *  {@link #phaseOfPlayer}. */
    public static int cosmeticPhaseOfPlayer(UUID uuid) {
        // The VIP-adjusted phase is used only for cosmetics. Rewards read the raw grade phase from
        // phaseOfPlayer.
        return VipPerks.effectivePhase(getPlayerVipTier(uuid), phaseOfPlayer(uuid));
    }

    /** Couleur d'aura d'un joueur : sa teinte perso si définie, sinon la couleur de classe
     *  (grade), -1 si le grade est inconnu. */
    public static int auraColorOfPlayer(UUID uuid) {
        int aura = getPlayerAura(uuid);
        // Any value ≥ 0 counts as a custom tint, including 0. Only negative values fall back to
        // the grade colour.
        if (aura >= 0) return aura;
        int gi = getPlayerGrade(uuid);
        List<GradeDefinition> g = getGrades();
        // An unknown grade (-1) or an index past the received grade list yields -1 rather than
        // throwing.
        return (gi >= 0 && gi < g.size()) ? g.get(gi).color() : -1;
    }

    /** Phase de grade d'un joueur via ses caches (0 si grade inconnu). */
    public static int phaseOfPlayer(UUID uuid) {
        int gi = getPlayerGrade(uuid);
        List<GradeDefinition> g = getGrades();
        // The same bounds check as auraColorOfPlayer applies, with phase 0 for an unknown or
        // out-of-range grade.
        return (gi >= 0 && gi < g.size()) ? g.get(gi).phase() : 0;
    }

    public static void setGradeIndex(int index) {
        ClientRankData.gradeIndex = index;
    }

    public static int getGradeIndex() {
        return gradeIndex;
    }

    public static void setStat(StatType type, long value) {
        stats.put(type, value);
    }

    public static long getStat(StatType type) {
        return stats.getOrDefault(type, 0L);
    }

    public static EnumMap<StatType, Long> getStats() {
        return stats;
    }

    public static void setGrades(List<GradeDefinition> newGrades) {
        // The grade list is replaced by a new ArrayList, so reset() can clear it in place.
        ClientRankData.grades = new ArrayList<>(newGrades);
    }

    public static List<GradeDefinition> getGrades() {
        return grades;
    }

    public static void setObjectives(List<ObjectiveDefinition> newObjectives) {
        ClientRankData.objectives = new ArrayList<>(newObjectives);
    }

    public static List<ObjectiveDefinition> getObjectives() {
        return objectives;
    }

    public static void setValidatedObjectives(Set<String> newValidated) {
        // The validated set is rebuilt from the argument each sync, replacing the previous one
        // entirely.
        ClientRankData.validatedObjectives = new HashSet<>(newValidated);
    }

    public static Set<String> getValidatedObjectives() {
        return validatedObjectives;
    }

    public static boolean isObjectiveValidated(String id) {
        return validatedObjectives.contains(id);
    }

    /** (Re)synce les propres soumissions (id -> secondes restantes, ≤0 = prêt). */
    public static void setOwnSubmitted(Map<String, Integer> remainingSecs) {
        // This resync replaces the whole map. An objective absent from the new map reads as never
        // submitted (-1).
        ownSubmittedTarget.clear();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Integer> e : remainingSecs.entrySet()) {
            int secs = e.getValue();
            // secs * 1000L is done in long arithmetic, so large second counts cannot overflow int.
            // For example, 90 s gives now + 90000. Any value ≤ 0 is stored as 0, which means
            // ready. Values must be non-null, because unboxing to int throws on null.
            ownSubmittedTarget.put(e.getKey(), secs > 0 ? now + secs * 1000L : 0L);
        }
    }

    public static boolean isOwnObjectiveSubmitted(String id) {
        return ownSubmittedTarget.containsKey(id);
    }

    /** Secondes restantes avant re-soumission de cet objectif. -1 = jamais soumis,
     *  0 = cooldown écoulé (re-soumission libre). */
    public static long getOwnSubmissionRemaining(String id) {
        Long target = ownSubmittedTarget.get(id);
        if (target == null) return -1;
        if (target == 0) return 0;
        // Integer division truncates, so 1999 ms left reports 1 s. A target already in the past
        // clamps to 0, the same value as "ready".
        long rem = (target - System.currentTimeMillis()) / 1000L;
        return Math.max(0, rem);
    }

    public static List<ObjectiveDefinition> getObjectivesForGrade(String gradeId) {
        List<ObjectiveDefinition> result = new ArrayList<>();
        for (ObjectiveDefinition obj : objectives) {
            if (obj.gradeId().equals(gradeId)) {
                result.add(obj);
            }
        }
        return result;
    }

    /** Grade (index) connu d'un joueur visible en jeu (ou le soi-même), -1 s'il est inconnu. */
    public static void setPlayerGrade(UUID uuid, int gradeIndex) {
        playerGrades.put(uuid, gradeIndex);
    }

    public static int getPlayerGrade(UUID uuid) {
        // An unknown player answers -1, which the phase and aura helpers treat as no grade.
        return playerGrades.getOrDefault(uuid, -1);
    }

    /** Oublie le grade d'un joueur. */
    public static void removePlayerGrade(UUID uuid) {
        playerGrades.remove(uuid);
    }

    /** VIP tier du joueur LOCAL (propre vue / HUD). */
    public static void setOwnVipTier(VipTier tier) { ownVipTier = tier; }

    public static VipTier getOwnVipTier() { return ownVipTier; }

    /** VIP tier d'un joueur visible en jeu (ou le soi-même), NONE s'il est inconnu. */
    public static void setPlayerVipTier(UUID uuid, VipTier tier) { playerVipTiers.put(uuid, tier); }

    public static VipTier getPlayerVipTier(UUID uuid) {
        // Players not yet synced read as NONE.
        return playerVipTiers.getOrDefault(uuid, VipTier.NONE);
    }

    /** Staff du joueur LOCAL (propre vue / HUD). */
    public static void setOwnStaffRank(StaffRank rank) { ownStaffRank = rank; }

    public static StaffRank getOwnStaffRank() { return ownStaffRank; }

    /**
     * Staff d'un joueur visible en jeu (ou soi-même). La version n'est bumpée que si le
     * rang change réellement.
     */
    public static void setPlayerStaffRank(UUID uuid, StaffRank rank) {
        // Map.put returns the previous rank, or null for a UUID not seen before. A first entry
        // therefore always bumps the revision, even for NONE. Enum constants are singletons, so !=
        // is an exact change test.
        if (playerStaffRanks.put(uuid, rank) != rank) {
            roleRevision++;
        }
    }

    /**
     * Version des rôles staff enregistrés ; bumpée quand un rôle change ou est effacé.
     */
    public static long roleRevision() { return roleRevision; }

    /**
     * Efface les rôles de TOUS les joueurs visibles (et le soi-même).
     * Bumpe la version seulement s'il y avait effectivement quelque chose à effacer.
     */
    public static void clearPlayerRoles() {
        // The check runs before the clear because it reads the very state being erased. Running it
        // afterwards would always find empty state and never bump the revision.
        if (!playerStaffRanks.isEmpty() || ownStaffRank != StaffRank.NONE) {
            roleRevision++;
        }
        playerStaffRanks.clear();
        ownStaffRank = StaffRank.NONE;
    }

    public static StaffRank getPlayerStaffRank(UUID uuid) {
        return playerStaffRanks.getOrDefault(uuid, StaffRank.NONE);
    }

    public static void setPlayerGlow(UUID uuid, boolean glow) { playerGlow.put(uuid, glow); }

    /**
     * Glow and particles default to on for players with no synced preference.
     */
    public static boolean getPlayerGlow(UUID uuid) { return playerGlow.getOrDefault(uuid, true); }

    public static void setPlayerParticles(UUID uuid, boolean v) { playerParticles.put(uuid, v); }

    public static boolean getPlayerParticles(UUID uuid) { return playerParticles.getOrDefault(uuid, true); }

    public static void setPlayerTrail(UUID uuid, String s) { playerTrail.put(uuid, s); }

    /** "auto" par défaut. */
    public static String getPlayerTrail(UUID uuid) { return playerTrail.getOrDefault(uuid, "auto"); }

    public static void setPlayerAura(UUID uuid, int color) { playerAura.put(uuid, color); }

    /** -1 = auto (aura de classe). */
    public static int getPlayerAura(UUID uuid) { return playerAura.getOrDefault(uuid, -1); }

    public static void setPlayerGem(UUID uuid, String style) { playerGem.put(uuid, style); }

    public static String getPlayerGem(UUID uuid) { return playerGem.getOrDefault(uuid, "default"); }

    public static void setPlayerGround(UUID uuid, String s) { playerGround.put(uuid, s); }

    public static String getPlayerGround(UUID uuid) { return playerGround.getOrDefault(uuid, "none"); }

    public static void setPlayerTrailPalette(UUID uuid, int[] colors, boolean rainbow) {
        // A null palette is stored as the shared empty array, so getters never return null.
        playerTrailColors.put(uuid, colors != null ? colors : EMPTY_COLORS);
        playerTrailRainbow.put(uuid, rainbow);
    }

    public static int[] getPlayerTrailColors(UUID uuid) {
        return playerTrailColors.getOrDefault(uuid, EMPTY_COLORS);
    }

    public static boolean getPlayerTrailRainbow(UUID uuid) {
        return playerTrailRainbow.getOrDefault(uuid, false);
    }

    public static void setPlayerGroundPalette(UUID uuid, int[] colors, boolean rainbow) {
        playerGroundColors.put(uuid, colors != null ? colors : EMPTY_COLORS);
        playerGroundRainbow.put(uuid, rainbow);
    }

    public static int[] getPlayerGroundColors(UUID uuid) {
        return playerGroundColors.getOrDefault(uuid, EMPTY_COLORS);
    }

    public static boolean getPlayerGroundRainbow(UUID uuid) {
        return playerGroundRainbow.getOrDefault(uuid, false);
    }

    public static void setPlayerBody(UUID uuid, String s) { playerBody.put(uuid, s); }

    public static String getPlayerBody(UUID uuid) { return playerBody.getOrDefault(uuid, "none"); }

    public static void setPlayerBodyPalette(UUID uuid, int[] colors, boolean rainbow) {
        playerBodyColors.put(uuid, colors != null ? colors : EMPTY_COLORS);
        playerBodyRainbow.put(uuid, rainbow);
    }

    public static int[] getPlayerBodyColors(UUID uuid) {
        return playerBodyColors.getOrDefault(uuid, EMPTY_COLORS);
    }

    public static boolean getPlayerBodyRainbow(UUID uuid) {
        return playerBodyRainbow.getOrDefault(uuid, false);
    }

    public static void setPlayerKill(UUID uuid, String s) { playerKill.put(uuid, s); }

    public static String getPlayerKill(UUID uuid) { return playerKill.getOrDefault(uuid, "eclat"); }

    public static void setPlayerKillPalette(UUID uuid, int[] colors, boolean rainbow) {
        playerKillColors.put(uuid, colors != null ? colors : EMPTY_COLORS);
        playerKillRainbow.put(uuid, rainbow);
    }

    public static int[] getPlayerKillColors(UUID uuid) {
        return playerKillColors.getOrDefault(uuid, EMPTY_COLORS);
    }

    public static boolean getPlayerKillRainbow(UUID uuid) {
        return playerKillRainbow.getOrDefault(uuid, false);
    }

    // Anim d'action, par joueur (défaut "classique").
    public static void setPlayerAction(UUID uuid, String s) { playerAction.put(uuid, s); }

    public static String getPlayerAction(UUID uuid) { return playerAction.getOrDefault(uuid, "classique"); }

    /** Curseur de densité des FX (0=off … 4=max, défaut 2). */
    public static void setPlayerFxRate(UUID uuid, int rate) {
        // The rate is clamped to 0..4 before storing: 7 → 4, -2 → 0.
        playerFxRate.put(uuid, Math.max(0, Math.min(4, rate)));
    }

    public static int getPlayerFxRate(UUID uuid) { return playerFxRate.getOrDefault(uuid, 2); }

    // Palette des anims d'action.
    public static void setPlayerActionPalette(UUID uuid, int[] colors, boolean rainbow) {
        playerActionColors.put(uuid, colors != null ? colors : EMPTY_COLORS);
        playerActionRainbow.put(uuid, rainbow);
    }

    public static int[] getPlayerActionColors(UUID uuid) {
        return playerActionColors.getOrDefault(uuid, EMPTY_COLORS);
    }

    public static boolean getPlayerActionRainbow(UUID uuid) {
        return playerActionRainbow.getOrDefault(uuid, false);
    }

    /** Couleur d'une palette en rendu : la sentinelle arc-en-ciel (RGB 0xFF6AD5) devient une
     *  teinte HSV qui tourne (cycle 6 s) ; toute autre couleur est rendue telle quelle. */
    public static int resolveRainbow(int color) {
        // Only the RGB bits are compared, so the sentinel matches whatever the alpha byte holds.
        // Hue is the position in a 6000 ms cycle: 1500 ms into the cycle gives 1500 / 6000 = 0.25.
        if ((color & 0x00FFFFFF) != 0xFF6AD5) return color;
        return Cosmetics.hsv((System.currentTimeMillis() % 6000L) / 6000f, 0.8f, 1f);
    }

    // Emblème au-dessus du prénom, par joueur.
    public static void setPlayerEmblem(UUID uuid, String s) { playerEmblem.put(uuid, s); }

    public static String getPlayerEmblem(UUID uuid) { return playerEmblem.getOrDefault(uuid, "none"); }

    public static void setPlayerAnimatedName(UUID uuid, boolean v) { playerAnimatedName.put(uuid, v); }

    public static boolean getPlayerAnimatedName(UUID uuid) { return playerAnimatedName.getOrDefault(uuid, false); }

    public static void setPlayerAnimatedColors(UUID uuid, int[] colors) {
        // A null palette is stored as a new empty array rather than the shared EMPTY_COLORS. The
        // getter still returns EMPTY_COLORS for unknown players.
        playerAnimatedColors.put(uuid, colors != null ? colors : new int[0]);
    }

    public static int[] getPlayerAnimatedColors(UUID uuid) {
        return playerAnimatedColors.getOrDefault(uuid, EMPTY_COLORS);
    }

    public static void setPlayerBodyAura(UUID uuid, boolean v) { playerBodyAura.put(uuid, v); }

    public static boolean getPlayerBodyAura(UUID uuid) { return playerBodyAura.getOrDefault(uuid, false); }

    // ---- Réputation ----

    public static void setPlayerReputation(UUID uuid, int rep) { playerReputation.put(uuid, rep); }

    /** Réputation (%) d'un joueur visible en jeu, défaut neuf = 100. */
    public static int getPlayerReputation(UUID uuid) { return playerReputation.getOrDefault(uuid, 100); }

    // ---- Nouveauté ----

    /** Pose/retire le marqueur "Nouveau" d'un joueur (paliers 0-1), pour son badge. */
    public static void setPlayerNewcomer(UUID uuid, boolean v) {
        if (v) playerNewcomer.add(uuid);
        else playerNewcomer.remove(uuid);
    }

    /**
     * A null UUID reads as not a newcomer instead of being looked up.
     */
    public static boolean isPlayerNewcomer(UUID uuid) { return uuid != null && playerNewcomer.contains(uuid); }

    // ---- Mariage ----

    /** Pose/retire le marqueur "Marié(e)" d'un joueur, pour son badge. */
    public static void setPlayerMarried(UUID uuid, boolean v) {
        if (v) playerMarried.add(uuid);
        else playerMarried.remove(uuid);
    }

    /**
     * A null UUID reads as not married.
     */
    public static boolean isPlayerMarried(UUID uuid) { return uuid != null && playerMarried.contains(uuid); }

    /** Marqueur de version des données joueur → invalide les caches résolus par joueur. */
    public static long dataVersion() { return dataVersion; }

    public static GradeDefinition getCurrentGrade() {
        // Returns null before the grade list has arrived, or when the index is out of range.
        if (grades.isEmpty() || gradeIndex < 0 || gradeIndex >= grades.size()) return null;
        return grades.get(gradeIndex);
    }

    public static GradeDefinition getNextGrade() {
        // With gradeIndex at -1, the next grade is index 0. On the last grade this returns null.
        int next = gradeIndex + 1;
        if (grades.isEmpty() || next >= grades.size()) return null;
        return grades.get(next);
    }

    // ----- Validation entre pairs -----

    private static List<PeerValidationService.EligibleTarget> eligibleTargets = new ArrayList<>();
    private static long validatorCooldownExpiry = 0L;

    public static void setEligibleTargets(List<PeerValidationService.EligibleTarget> targets) {
        ClientRankData.eligibleTargets = new ArrayList<>(targets);
    }

    public static List<PeerValidationService.EligibleTarget> getEligibleTargets() {
        return eligibleTargets;
    }

    public static void setValidatorCooldownExpiry(long expiry) {
        ClientRankData.validatorCooldownExpiry = expiry;
    }

    public static long getValidatorCooldownExpiry() {
        return validatorCooldownExpiry;
    }

    // ----- Économie -----

    // Par défaut true : tant qu'un sync n'a pas dit autrement, on affiche tout.
    // Évite de masquer l'économie si la synchronisation arrive après l'ouverture d'un écran.
    private static boolean economyEnabled = true;

    public static void setEconomyEnabled(boolean v) { ClientRankData.economyEnabled = v; }

    public static boolean isEconomyEnabled() { return economyEnabled; }

    private static SyncValidationInfoPacket validationInfo = null;
    private static WarpsListResponsePacket warps = null;
    private static EventsListResponsePacket events = null;
    // Instant de réception du dernier snapshot d'événements : ancre le compte à rebours local
    // des écrans ouverts après le resync.
    private static long eventsReceivedAt = 0L;

    public static void setValidationInfo(SyncValidationInfoPacket v) { ClientRankData.validationInfo = v; }

    public static SyncValidationInfoPacket getValidationInfo() { return validationInfo; }

    public static void setWarps(WarpsListResponsePacket w) { ClientRankData.warps = w; }

    public static WarpsListResponsePacket getWarps() { return warps; }

    public static void setEvents(EventsListResponsePacket e) {
        // The receipt time is stamped with every snapshot, so countdowns shown later start from
        // this moment.
        ClientRankData.events = e;
        ClientRankData.eventsReceivedAt = System.currentTimeMillis();
    }

    public static long getEventsReceivedAt() { return eventsReceivedAt; }

    public static EventsListResponsePacket getEvents() { return events; }

    private static RallyCoursesResponsePacket rallyCourses = null;

    /** Parcours proposés par l'écran "Demander un rallye" (null tant que rien n'a été reçu). */
    public static void setRallyCourses(RallyCoursesResponsePacket p) { ClientRankData.rallyCourses = p; }

    public static RallyCoursesResponsePacket getRallyCourses() { return rallyCourses; }

    // ---- Compagnons (actifs par joueur, synçé ; défaut [] = aucun visible) ----
    // UUID → ids des compagnons sortis.
    private static final Map<UUID, List<String>> playerCompanions = new HashMap<>();
    // UUID → (id → prénom) : nom d'affichage des compagnons de ce joueur.
    private static final Map<UUID, Map<String, String>> playerCompanionNames = new HashMap<>();
    // UUID → rayon de rôdage (blocs) choisi par le joueur.
    private static final Map<UUID, Integer> playerCompanionRoam = new HashMap<>();

    /** Compagnons sortis (ids, ordre = emplacement) d'un joueur. Liste VIDE = aucun visible.
     *  Remplacé tel quel (ids vides/null → effacé). Prénoms parallèles (vide ou null = pas de
     *  prénom). */
    public static void setPlayerCompanions(java.util.UUID uuid, List<String> ids, List<String> names) {
        // An empty or null id list removes both the ids and the names, so getPlayerCompanions then
        // returns an empty list.
        if (ids == null || ids.isEmpty()) {
            playerCompanions.remove(uuid);
            playerCompanionNames.remove(uuid);
        } else {
            // List.copyOf rejects null elements and returns an immutable list, so a null id throws
            // here.
            playerCompanions.put(uuid, List.copyOf(ids));
            Map<String, String> n = new java.util.HashMap<>();
            for (int i = 0; i < ids.size(); i++) {
                // Names pair with ids by index. A shorter or null name list simply leaves later
                // companions unnamed, and null or empty names are skipped.
                String nm = (names != null && i < names.size()) ? names.get(i) : null;
                if (nm != null && !nm.isEmpty()) n.put(ids.get(i), nm);
            }
            // The name map is dropped when it ends up empty, and getPlayerCompanionName then
            // answers "" for every id.
            if (n.isEmpty()) playerCompanionNames.remove(uuid);
            else playerCompanionNames.put(uuid, n);
        }
    }

    public static List<String> getPlayerCompanions(java.util.UUID uuid) {
        List<String> l = uuid == null ? null : playerCompanions.get(uuid);
        // Unknown or null UUIDs get an immutable empty list, never null.
        return l != null ? l : java.util.List.of();
    }

    /** Rayon (blocs) de la zone de rôdage de ce joueur (10..40, 16 si inconnu ou ≤ 0). */
    public static void setPlayerCompanionRoam(java.util.UUID uuid, int blocks) {
        if (uuid == null) return;
        playerCompanionRoam.put(uuid, clampRoam(blocks));
    }
    public static int getPlayerCompanionRoam(java.util.UUID uuid) {
        Integer r = uuid == null ? null : playerCompanionRoam.get(uuid);
        // An unknown or null UUID reads as the default radius 16.
        return r != null ? r : 16;
    }

    private static int clampRoam(int blocks) {
        // Zero or negative means unset and maps to the default 16. Everything else is clamped to
        // 10..40: 5 → 10, 55 → 40.
        if (blocks <= 0) return 16;
        return Math.max(10, Math.min(40, blocks));
    }

    /** Prénom du compagnon choisi (sync) ; "" = pas de prénom (nom de base en fallback). */
    public static String getPlayerCompanionName(java.util.UUID uuid, String companionId) {
        Map<String, String> n = uuid == null ? null : playerCompanionNames.get(uuid);
        // A null UUID, a null id, or a missing name all give "".
        return (n == null || companionId == null) ? "" : n.getOrDefault(companionId, "");
    }

    // ---- État COMPAGNONS du joueur LOCAL (HUD/écran) ; les pairs exposent juste actifs +
    //      prénoms via setPlayerCompanions. ----
    private static Set<String> ownCompanionsOwned = new LinkedHashSet<>();
    private static List<String> ownActiveCompanions = java.util.List.of();
    private static Map<String, String> ownCompanionNames = new HashMap<>();
    private static int ownCompanionPity = 0;
    private static int ownCompanionRoam = 16;   // rayon de rôdage du joueur
    private static int companionRoamMax = 40;   // cap serveur

    /** Rayon de rôdage courant (blocs) + cap serveur. Clampé aux deux bornes. */
    public static void setOwnCompanionRoam(int blocks, int serverMax) {
        // A server cap ≤ 0 falls back to 40. Any other cap goes through clampRoam, so a cap of 5
        // becomes 10.
        companionRoamMax = serverMax <= 0 ? 40 : clampRoam(serverMax);
        // The player's radius is clamped to 10..40 first and then capped by the server max. Blocks
        // 30 with cap 25 gives 25. Blocks 0 gives 16, then min(16, max).
        ownCompanionRoam = Math.min(clampRoam(blocks), companionRoamMax);
    }

    public static int getOwnCompanionRoam() { return ownCompanionRoam; }

    public static int getCompanionRoamMax() { return companionRoamMax; }

    public static void setOwnCompanionState(Set<String> owned, List<String> active,
                                            Map<String, String> names, int pity) {
        // Null inputs become empty collections, so the getters never return null. The owned set
        // keeps insertion order.
        ownCompanionsOwned = owned == null ? new LinkedHashSet<>() : new LinkedHashSet<>(owned);
        // The active list is replaced by an immutable copy, and List.copyOf throws on null ids.
        ownActiveCompanions = active == null ? java.util.List.of() : java.util.List.copyOf(active);
        ownCompanionNames = names == null ? new HashMap<>() : new HashMap<>(names);
        // A negative pity is stored as 0.
        ownCompanionPity = Math.max(0, pity);
    }

    /**
     * Callers get a read-only view and cannot change the owned set.
     */
    public static Set<String> getOwnCompanionsOwned() { return Collections.unmodifiableSet(ownCompanionsOwned); }

    public static List<String> getOwnActiveCompanions() { return ownActiveCompanions; }

    public static int getOwnCompanionPity() { return ownCompanionPity; }

    public static String getOwnCompanionName(String id) {
        // A null or unknown id gives "", which callers treat as no custom name.
        return id == null ? "" : ownCompanionNames.getOrDefault(id, "");
    }

    // ---- Civisme du joueur LOCAL + badges d'événement synçés ----
    private static int ownCivisme = 100; // défaut avant le sync
    private static Map<String, Integer> ownEventBadges = new LinkedHashMap<>();

    // ---- Déblocages permanents du joueur LOCAL.
    private static Set<String> ownUnlocks = new LinkedHashSet<>();

    public static void setOwnCivisme(int v) { ownCivisme = v; }
    public static int getOwnCivisme() { return ownCivisme; }
    /** Civisme du joueur local gelé, cf. [Civisme#isFrozen]. */
    public static boolean isOwnCivismeFrozen() { return Civisme.isFrozen(ownCivisme); }

    public static void setOwnEventBadges(Map<String, Integer> b) {
        // A null map becomes an empty ordered map.
        ownEventBadges = b == null ? new LinkedHashMap<>() : b;
    }

    public static void setOwnUnlocks(Set<String> u) {
        // A null set becomes empty. Insertion order is kept.
        ownUnlocks = u == null ? new LinkedHashSet<>() : new LinkedHashSet<>(u);
    }

    public static boolean hasOwnUnlock(String key) { return ownUnlocks.contains(key); }

    /** Badges d'événement du joueur local (id -> compte). */
    public static Map<String, Integer> getOwnEventBadges() { return ownEventBadges; }

    // ---- Skin d'armure : celui de CHAQUE joueur visible (pour le rendre) + l'état perso du HUD
    //      (possédés, caisses, fragments, pitié, interrupteur général). ----
    private static final Map<UUID, String> playerArmorSkin = new HashMap<>();
    private static Set<String> ownArmorSkinsOwned = new LinkedHashSet<>();
    private static Map<String, Integer> ownArmorCrates = new LinkedHashMap<>();
    private static int ownArmorFragments = 0;
    private static int ownArmorPity = 0;
    private static boolean armorSkinsEnabled = true;

    /**
     * A null id is stored as "", the same value the getter returns for unknown players.
     */
    public static void setPlayerArmorSkin(UUID uuid, String id) { playerArmorSkin.put(uuid, id == null ? "" : id); }
    public static String getPlayerArmorSkin(UUID uuid) { return playerArmorSkin.getOrDefault(uuid, ""); }

    public static void setOwnArmorState(Set<String> owned, Map<String, Integer> crates, int fragments, int pity, boolean enabled) {
        ownArmorSkinsOwned = owned == null ? new LinkedHashSet<>() : new LinkedHashSet<>(owned);
        ownArmorCrates = crates == null ? new LinkedHashMap<>() : new LinkedHashMap<>(crates);
        ownArmorFragments = fragments;
        ownArmorPity = pity;
        armorSkinsEnabled = enabled;
    }

    public static Set<String> getOwnArmorSkinsOwned() { return Collections.unmodifiableSet(ownArmorSkinsOwned); }
    public static int getOwnArmorCrates(String crateId) { return ownArmorCrates.getOrDefault(crateId, 0); }
    public static int getOwnArmorFragments() { return ownArmorFragments; }
    public static int getOwnArmorPity() { return ownArmorPity; }
    public static boolean isArmorSkinsEnabled() { return armorSkinsEnabled; }

    // Etat des armes (parallele aux armures) : skins possedees, pity, regles caisses.
    private static Set<String> ownWeaponSkinsOwned = new LinkedHashSet<>();
    private static int ownWeaponPity = 0;
    private static CrateRules crateRules = CrateRules.DEFAULT;

    // Skin d'arme rendu pour chaque entité, clé par entityId ("" = défaut).
    private static final Map<Integer, String> entityWeaponSkin = new HashMap<>();

    /**
     * A null rules object falls back to CrateRules.DEFAULT, so getCrateRules never returns null.
     */
    public static void setOwnWeaponState(Set<String> owned, int pity, CrateRules rules) {
        ownWeaponSkinsOwned = owned == null ? new LinkedHashSet<>() : new LinkedHashSet<>(owned);
        ownWeaponPity = pity;
        crateRules = rules == null ? CrateRules.DEFAULT : rules;
    }

    public static Set<String> getOwnWeaponSkinsOwned() { return Collections.unmodifiableSet(ownWeaponSkinsOwned); }
    public static int getOwnWeaponPity() { return ownWeaponPity; }

    // Pity par caisse thématique.
    private static java.util.Map<String, Integer> ownThemedPity = java.util.Map.of();
    public static void setOwnThemedPity(java.util.Map<String, Integer> m) {
        // Map.copyOf rejects null keys and values and returns an immutable map. A null map becomes
        // empty.
        ownThemedPity = m == null ? java.util.Map.of() : java.util.Map.copyOf(m);
    }
    public static int getOwnThemedPity(String crateId) {
        // A null id or an unknown crate reads as 0 pity.
        return crateId == null ? 0 : ownThemedPity.getOrDefault(crateId, 0);
    }

    public static CrateRules getCrateRules() { return crateRules; }

    public static void setEntityWeaponSkin(int entityId, String skinId) {
        // A null or empty skin removes the entry, so the map holds only non-default skins and the
        // getter answers "" for the rest.
        if (skinId == null || skinId.isEmpty()) entityWeaponSkin.remove(entityId);
        else entityWeaponSkin.put(entityId, skinId);
    }

    public static void removeEntityWeaponSkin(int entityId) { entityWeaponSkin.remove(entityId); }

    public static void clearEntityWeaponSkins() { entityWeaponSkin.clear(); }

    public static String getEntityWeaponSkin(int entityId) { return entityWeaponSkin.getOrDefault(entityId, ""); }

    // ---- Monnaie de vote (clés) + boutique de vote, synçées. ----
    private static long ownVoteKeys = 0L;
    private static List<VoteShopOffer> voteShopOffers = List.of();

    public static void setVoteShopState(long keys, List<VoteShopOffer> offers) {
        // A negative key count is stored as 0.
        ownVoteKeys = Math.max(0L, keys);
        // A null offer list becomes an immutable empty list.
        voteShopOffers = offers == null ? List.of() : List.copyOf(offers);
    }

    public static long getOwnVoteKeys() { return ownVoteKeys; }

    public static List<VoteShopOffer> getVoteShopOffers() { return voteShopOffers; }

    /**
     * Phase de grade du joueur local, pour les récompenses. Sans rang = 0.
     */
    public static int getOwnPhase() {
        // With no current grade, whether the list is empty or the index is out of range, the phase
        // is 0.
        GradeDefinition g = getCurrentGrade();
        return g != null ? g.phase() : 0;
    }

    /** Phase COSMÉTIQUE du joueur local : phase effective selon grade et VIP ; les récompenses
        de grade gardent la phase-grade ([getOwnPhase]). */
    public static int getOwnCosmeticPhase() {
        // The phase is the VIP-adjusted one for cosmetics only. Grade rewards keep getOwnPhase.
        return VipPerks.effectivePhase(getOwnVipTier(), getOwnPhase());
    }

    /** Vrai si la statistique est affichée : toujours hors économie, stats économiques seulement
        si l'économie est activée. */
    public static boolean isStatActive(StatType type) {
        // Stats outside the economy are always shown. Economy stats are shown only while the
        // economy is enabled, which defaults to true before any sync.
        return economyEnabled || !type.isEconomy();
    }

    public static void openPeerValidationScreen() {
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new PeerValidationScreen()));
    }

    public static void openRankScreen() {
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new RankScreen()));
    }

    // Pages du HUD. Les pages 0..HUD_PAGE_COUNT-1 forment le cycle des écrans statiques.
    public static final int HUD_CARNET = 0;
    public static final int HUD_COSMETICS = 1;
    public static final int HUD_TOP = 2;
    public static final int HUD_REPUTATION = 3;
    public static final int HUD_WARPS = 4;
    public static final int HUD_FAMILIARS = 5;
    public static final int HUD_EVENTS = 6;
    /**
     * HUD_PAGE_COUNT only sizes the cycle of static pages 0..6. It shares the value 7 with
     * HUD_STAFF, so pages 7 and up must be handled by an explicit branch before the modulo in
     * openHudPage, or they wrap into the cycle.
     */
    public static final int HUD_PAGE_COUNT = 7;
    public static final int HUD_STAFF = 7;
    public static final int HUD_ARMOR = 8;
    public static final int HUD_WEAPONS = 9;
    public static final int HUD_SHOP = 10;
    public static final int HUD_TRAVEL = 11;
    public static final int HUD_MOUNTS = 12;
    public static final int HUD_EMOTES = 13;

    /** Ouvre la page HUD demandée (cf. constantes HUD_*). Une page encore verrouillée par
     *  l'onboarding affiche la raison du verrou au lieu de naviguer. */
    public static void openHudPage(int page) {
        // Onboarding : page encore verrouillée → rappelle la quête en cours, ne navigue pas.
        if (Hud.isLockedPage(page)) {
            // The lock check comes before Hud.openExtra and every fixed branch, so a locked page
            // never opens through either route.
            StaffStatus.show(false, FirstStepsClient.lockReason());
            return;
        }
        // Les pages-features passent par Hud ; les natives gardent leur mapping fixe ci-dessous.
        if (Hud.openExtra(page)) return;
        if (page == HUD_STAFF) { requestStaffPanel(); return; }
        if (page == HUD_SHOP) {
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new VoteShopScreen()));
            return;
        }
        if (page == HUD_MOUNTS) {
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new MountsScreen()));
            return;
        }
        if (page == HUD_EMOTES) {
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new EmotesScreen()));
            return;
        }
        if (page == HUD_TRAVEL) {
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new TravelLogScreen()));
            return;
        }
        if (page == HUD_ARMOR || page == HUD_WEAPONS) {
            boolean weapon = page == HUD_WEAPONS;
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new ArmorSkinsScreen(weapon)));
            return;
        }
        // Pages outside every fixed mapping wrap into the static cycle 0..HUD_PAGE_COUNT-1, and
        // the double modulo keeps negative values in range: -1 gives ((-1 % 7) + 7) % 7 = 6
        // (events), and 9 would give 2. Page 0, the carnet, falls to the default branch and opens
        // RankScreen.
        int p = ((page % HUD_PAGE_COUNT) + HUD_PAGE_COUNT) % HUD_PAGE_COUNT;
        // The screen is constructed inside the scheduled task, so only the chosen page is built,
        // and it is built on the client thread.
        Minecraft.getInstance().execute(() -> {
            // Fabrique paresseuse : seul l'écran visé est construit.
            Screen s;
            switch (p) {
                case 1 -> s = new CosmeticsScreen();
                case 2 -> s = new RanksTopScreen();
                case 3 -> s = new ReputationScreen();
                case 4 -> s = new WarpsScreen();
                case 5 -> s = new CompanionsScreen();
                case 6 -> s = new EventsScreen();
                default -> s = new RankScreen();
            }
            Minecraft.getInstance().setScreen(s);
        });
    }

    // ---- Classements multi-catégorie ----
    // Indices de catégorie : 0=grade 1=réputation 2=likes 3=votes.
    public static final int TOP_GRADE = 0, TOP_REPUTATION = 1, TOP_LIKES = 2, TOP_VOTES = 3;

    private static List<RanksTopResponsePacket.Entry> ranksTopByGrade = new ArrayList<>();
    private static List<RanksTopResponsePacket.Entry> ranksTopByReputation = new ArrayList<>();
    private static List<RanksTopResponsePacket.Entry> ranksTopByLikes = new ArrayList<>();
    private static List<RanksTopResponsePacket.Entry> ranksTopByVotes = new ArrayList<>();
    private static List<RanksTopResponsePacket.Entry> ranksTopOnline = new ArrayList<>();

    /** Synce les classements, les joueurs en ligne, les compteurs, le total et les seuils de
     *  récompense de vote. */
    public static void setRanksTop(List<RanksTopResponsePacket.Entry> byGrade,
                                   List<RanksTopResponsePacket.Entry> byReputation,
                                   List<RanksTopResponsePacket.Entry> byLikes,
                                   List<RanksTopResponsePacket.Entry> byVotes,
                                   List<RanksTopResponsePacket.Entry> online,
                                   int[] counts, int total, int voteEvery, int voteEverySmall) {
        // Each ranking is replaced by a new list. Lists passed here must be non-null.
        ClientRankData.ranksTopByGrade = new ArrayList<>(byGrade);
        ClientRankData.ranksTopByReputation = new ArrayList<>(byReputation);
        ClientRankData.ranksTopByLikes = new ArrayList<>(byLikes);
        ClientRankData.ranksTopByVotes = new ArrayList<>(byVotes);
        ClientRankData.ranksTopOnline = new ArrayList<>(online);
        ClientRankData.ranksTopCounts = counts;
        ClientRankData.ranksTopTotal = total;
        ClientRankData.voteRewardEvery = voteEvery;
        ClientRankData.voteRewardEverySmall = voteEverySmall;
    }

    public static List<RanksTopResponsePacket.Entry> getRanksTopOnline() { return ranksTopOnline; }
    public static int getVoteRewardEvery() { return voteRewardEvery; }
    public static int getVoteRewardEverySmall() { return voteRewardEverySmall; }

    /** Classement d'une catégorie (TOP_GRADE/TOP_REPUTATION/TOP_LIKES/TOP_VOTES). */
    public static List<RanksTopResponsePacket.Entry> getRanksTop(int category) {
        // An unknown category number falls back to the grade ranking rather than failing.
        return switch (category) {
            case TOP_REPUTATION -> ranksTopByReputation;
            case TOP_LIKES -> ranksTopByLikes;
            case TOP_VOTES -> ranksTopByVotes;
            default -> ranksTopByGrade;
        };
    }
    public static int[] getRanksTopCounts() { return ranksTopCounts; }
    public static int getRanksTopTotal() { return ranksTopTotal; }
    private static int[] ranksTopCounts = new int[0];
    // Seuils de récompense de vote reçus du serveur.
    private static int voteRewardEvery = 0, voteRewardEverySmall = 0;
    private static int ranksTopTotal = 0;

    /** Ouvre le gestionnaire d'objectifs (staff). */
    public static void openManageObjectivesScreen() {
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new ManageObjectivesScreen()));
    }

    // Écran à rouvrir après la fermeture d'un conteneur ; valable 5 s après sa pose.
    private static Screen returnAfterContainer;
    private static long returnSetAt;

    public static void setReturnAfterContainer(Screen s) {
        // The time is recorded with the screen, and the 5 s window in takeReturnAfterContainer is
        // measured from here.
        returnAfterContainer = s;
        returnSetAt = System.currentTimeMillis();
    }

    /** Prend l'écran vers lequel revenir (si le délai n'a pas expiré) — à consommer une fois. */
    public static Screen takeReturnAfterContainer() {
        Screen s = returnAfterContainer;
        returnAfterContainer = null;
        // The field is cleared before the age test, so the screen is handed out at most once, even
        // when the 5000 ms window has already passed and null is returned.
        return System.currentTimeMillis() - returnSetAt < 5000L ? s : null;
    }

    // Dernier panneau staff ouvert, parent de repli de la fiche inspect.
    private static StaffPanelScreen lastStaffPanel;

    /**
     * Ouvre (ou met à jour) l'écran de la fiche d'un joueur, alimenté par la réponse du serveur.
     * Fiche du même joueur déjà ouverte → mise à jour ; sinon le parent est le panneau staff
     * ouvert, le parent de la fiche ouverte, ou à défaut le dernier panneau staff mémorisé.
     */
    public static void openInspectScreen(InspectResponsePacket snapshot) {
        // Minecraft.execute runs the lambda on the client thread, where screens are read and
        // replaced. The packet snapshot is captured by the lambda.
        Minecraft.getInstance().execute(() -> {
            Screen currentScreen = Minecraft.getInstance().screen;
            // A sheet already showing the same player is refreshed in place, which keeps its
            // parent and state instead of stacking a new screen.
            if (currentScreen instanceof InspectScreen inspect && inspect.targetUuid().equals(snapshot.uuid())) {
                inspect.updateSnapshot(snapshot);
                return;
            }
            Screen parent;
            if (currentScreen instanceof StaffPanelScreen panel) {
                parent = panel;
            } else if (currentScreen instanceof InspectScreen other) {
                // When switching from one sheet to another, the new sheet inherits the old sheet's
                // parent. This keeps sheets from nesting under each other.
                parent = other.parentScreen();
            } else {
                // This can be null if no staff panel has been opened since startup.
                parent = lastStaffPanel;
            }
            Minecraft.getInstance().setScreen(new InspectScreen(snapshot, parent));
        });
    }

    /** Ouvre (ou met à jour à chaud) le panneau des joueurs en ligne du staff. */
    public static void openStaffPanel(StaffPanelResponsePacket list) {
        Minecraft.getInstance().execute(() -> {
            Screen currentScreen = Minecraft.getInstance().screen;
            if (currentScreen instanceof StaffPanelScreen panel) {
                panel.updateList(list);
                // lastStaffPanel remembers the panel so that a sheet opened later without a panel
                // on screen can still return to it.
                lastStaffPanel = panel;
                return;
            }
            // Sous la fiche d'un joueur ouverte depuis le panneau : les données fraîches doivent
            // atteindre la LISTE (parent), pas créer un panneau isolé.
            if (currentScreen instanceof InspectScreen sheet
                    && sheet.parentScreen() instanceof StaffPanelScreen panel) {
                panel.updateList(list);
                return;
            }
            // Only a RankScreen is kept as the parent of a new panel. Any other current screen
            // leaves the panel with a null parent.
            StaffPanelScreen panel = new StaffPanelScreen(list, currentScreen instanceof RankScreen ? currentScreen : null);
            // The new panel is remembered before being shown, which makes it the fallback parent
            // for sheets.
            lastStaffPanel = panel;
            Minecraft.getInstance().setScreen(panel);
        });
    }

    /** Greffe une page de journal (paginée) dans la fiche inspect ouverte (onglet Journal). */
    public static void onJournalPage(JournalResponsePacket page) {
        Minecraft.getInstance().execute(() -> {
            Screen currentScreen = Minecraft.getInstance().screen;
            if (currentScreen instanceof InspectScreen sheet) {
                sheet.onJournalPage(page);
            }
        });
    }

    /**
     * Ouvre (ou met à jour à chaud) le détail d'une mort, alimenté par le serveur.
     */
    public static void onDeathDetail(DeathDetailPacket death) {
        Minecraft.getInstance().execute(() -> {
            Screen current = Minecraft.getInstance().screen;
            // The open detail screen is matched by the death's timestamp alone. A different
            // timestamp opens a new screen whose parent is the current screen.
            if (current instanceof DeathDetailScreen open && open.deathAt() == death.at()) {
                open.update(death);
                return;
            }
            Minecraft.getInstance().setScreen(new DeathDetailScreen(death, current));
        });
    }

    /** Demande au serveur la liste du panneau staff. */
    public static void requestStaffPanel() {
        // An empty filter string is sent. The reply arrives through openStaffPanel.
        PacketDistributor.sendToServer(new RequestStaffPanelPacket(""));
    }

    /** Ouvre l'écran admin pour éditer la progression d'autrui (ou la met à jour). */
    public static void openAdminObjectivesScreen(UUID targetUuid, String targetName, int targetGradeIndex,
                                                 Set<String> targetValidated) {
        Minecraft.getInstance().execute(() -> {
            Screen currentScreen = Minecraft.getInstance().screen;
            // When an admin screen is already open, only its validated set is updated. The target
            // UUID, name and grade passed here are then unused, even if they name another player.
            if (currentScreen instanceof AdminObjectivesScreen adminScreen) {
                adminScreen.updateValidatedObjectives(targetValidated);
            } else {
                Minecraft.getInstance().setScreen(new AdminObjectivesScreen(targetUuid, targetName,
                        targetGradeIndex, targetValidated));
            }
        });
    }

    public static void reset() {
        gradeIndex = 0;
        for (StatType type : StatType.values()) {
            stats.put(type, 0L);
        }
        grades.clear();
        objectives.clear();
        validatedObjectives.clear();
        ownSubmittedTarget.clear();
        playerGrades.clear();
        ownVipTier = VipTier.NONE;
        playerVipTiers.clear();
        ownStaffRank = StaffRank.NONE;
        playerStaffRanks.clear();
        playerGlow.clear();
        playerParticles.clear();
        playerTrail.clear();
        playerAura.clear();
        playerGem.clear();
        playerGround.clear();
        // Bumping dataVersion makes the per-player caches keyed on it rebuild after all this state
        // has been wiped.
        dataVersion++;
        playerTrailColors.clear();
        playerTrailRainbow.clear();
        playerGroundColors.clear();
        playerGroundRainbow.clear();
        playerBody.clear();
        playerBodyColors.clear();
        playerBodyRainbow.clear();
        playerKill.clear();
        playerKillColors.clear();
        playerKillRainbow.clear();
        playerAction.clear();
        playerActionColors.clear();
        playerActionRainbow.clear();
        playerEmblem.clear();
        playerAnimatedName.clear();
        playerAnimatedColors.clear();
        playerBodyAura.clear();
        playerReputation.clear();
        playerNewcomer.clear();
        playerMarried.clear();
        ranksTopByGrade.clear();
        ranksTopByReputation.clear();
        ranksTopByLikes.clear();
        ranksTopByVotes.clear();
        ranksTopOnline.clear();
        ranksTopCounts = new int[0];
        voteRewardEvery = 0;
        voteRewardEverySmall = 0;
        ranksTopTotal = 0;
        eligibleTargets.clear();
        com.solvinix.client.ValidationBadge.clear();
        validatorCooldownExpiry = 0L;
        economyEnabled = true;
        validationInfo = null;
        warps = null;
        WarpImages.clear();
        com.solvinix.client.TravelLogClient.clear();
        playerCompanions.clear();
        playerCompanionNames.clear();
        ownCompanionsOwned = new LinkedHashSet<>();
        ownActiveCompanions = java.util.List.of();
        ownCompanionNames = new HashMap<>();
        ownCompanionPity = 0;
        ownCompanionRoam = 16;
        companionRoamMax = 40;
        playerCompanionRoam.clear();
        ownUnlocks.clear();
        playerArmorSkin.clear();
        ownArmorSkinsOwned = new LinkedHashSet<>();
        ownArmorCrates = new LinkedHashMap<>();
        ownArmorFragments = 0;
        ownArmorPity = 0;
        armorSkinsEnabled = true;
        ownWeaponSkinsOwned = new LinkedHashSet<>();
        ownWeaponPity = 0;
        crateRules = CrateRules.DEFAULT;
        CrateWeights.reset();
        ownVoteKeys = 0L;
        voteShopOffers = List.of();
        entityWeaponSkin.clear();
    }
}
