/*
 * Keeps all the saved state of one player and converts it to and from JSON and a network buffer.
 * That state covers grade, VIP and staff rank, stats, objectives, vote submissions, reputation,
 * civisme and sanctions, cosmetics, crates, skins, companions, mounts, homes and social data. Most
 * daily and weekly counters roll over lazily. Each stores the day or week key it belongs to, and
 * the method that first sees a different key resets it, so callers pass the current key and no
 * scheduler is needed. toJson writes most fields only when they differ from their defaults.
 * fromJson restores them key by key, migrating legacy keys, capping collection sizes and
 * recomputing derived stats. Grants of premium items are refused when PremiumGuard.allows returns
 * false, and changes to submissions or validated objectives call
 * ValidationPendingNotifier.markDirty.
 */
package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.config.GradeAnchor;
import com.solvinix.promotion.ValidationPendingNotifier;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Instances come from three places: the constructor for a new player, fromJson for a saved player,
 * and decode for a client copy. decode fills only the fields that encode writes; every other field
 * keeps the default set by its initializer.
 */
public class PlayerRankData {
    /**
     * Identity of the record; fromJson parses it with UUID.fromString without a try, so a save
     * whose uuid is missing or malformed fails to load as a whole.
     */
    private final UUID playerUuid;
    private String playerName;
    /**
     * Saved both as the raw "gradeIndex" and as a "gradeId" anchor; on load a resolvable anchor
     * overrides the raw index (see readGradeAnchor).
     */
    private int gradeIndex;
    private VipTier vipTier = VipTier.NONE;
    private long vipExpiry = 0; // 0 = no expiry
    /**
     * The setter clamps to 0..1200; the value is saved only when positive.
     */
    private int supporterMonths = 0;
    /**
     * Saved by id in JSON but sent by ordinal in encode, so the two formats depend on different
     * properties of StaffRank.
     */
    private StaffRank staffRank = StaffRank.NONE;
    // Epoch ms of the last peer validation call (0 = never).
    private long lastPeerValidationAt = 0;
    // Epoch ms of the last peer validation received (0 = never).
    private long lastPeerValidationReceivedAt = 0;

    /**
     * The constructor puts a 0 for every StatType, so iteration in toJson and encode covers each
     * type. UNIQUE_CHUNKS_VISITED and DISTINCT_LOGIN_DAYS are overwritten with the sizes of
     * visitedChunks and loginDays whenever those sets grow or are reloaded.
     */
    private final EnumMap<StatType, Long> stats;
    /**
     * Packed chunk keys; not written by toJson, but saved and restored on their own through
     * chunksToJson and loadChunksFromJson.
     */
    private final Set<Long> visitedChunks;
    /**
     * Distinct day strings; the size of this set is the DISTINCT_LOGIN_DAYS stat.
     */
    private final Set<String> loginDays;
    /**
     * Set to the current time on construction; fromJson uses the same fallback when "lastLogin" is
     * absent.
     */
    private long lastLoginTimestamp;

    /**
     * Objective ids already accepted for this player; the only collection that encode sends over
     * the network.
     */
    private final Set<String> validatedObjectives;

    // Staff validator reputation, clamped to 0..MAX_REPUTATION.
    public static final int MAX_REPUTATION = 1000;
    /**
     * Starting reputation. toJson omits the field when equal to it, and applyDailyReputationRegen
     * uses it as the boundary between the regen and activity amounts.
     */
    public static final int DEFAULT_REPUTATION = 100;
    private int validatorReputation = DEFAULT_REPUTATION;

    // ========== VOTE SYSTEM ==========

    public static class Submission {
        /**
         * Dimension id and block position where the objective was submitted.
         */
        public final String dimension;
        public final int x, y, z;
        /**
         * Epoch ms of the submission; loaded as 0 when absent from the save.
         */
        public final long createdAt;
        public long calledAt = 0; // 0 = not called
        /**
         * One entry per voter; a second put for the same voter replaces the earlier choice, and
         * insertion order is kept for JSON output.
         */
        public final Map<UUID, Boolean> votes = new LinkedHashMap<>();          // voterUUID -> approve
        /**
         * Saved under "voteCosts" only when non-empty; loading requires every key to be a UUID
         * string.
         */
        public final Map<UUID, Integer> voteCosts = new LinkedHashMap<>();      // voterUUID -> daily points spent on this vote

        /**
         * The vote maps start empty and calledAt starts at 0; fromJson fills them after
         * construction.
         */
        public Submission(String dimension, int x, int y, int z, long createdAt) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.createdAt = createdAt;
        }

        /**
         * Counts only TRUE values, so a null entry counts in neither total. Example: votes {A:
         * true, B: false, C: true} gives approvals() = 2 and rejections() = 1.
         */
        public int approvals() {
            int a = 0;
            for (Boolean v : votes.values()) {
                if (Boolean.TRUE.equals(v)) a++;
            }
            return a;
        }

        /**
         * Mirror of approvals for FALSE values; the two totals can sum to less than votes.size()
         * when a value is null.
         */
        public int rejections() {
            int r = 0;
            for (Boolean v : votes.values()) {
                if (Boolean.FALSE.equals(v)) r++;
            }
            return r;
        }
    }

    // Pending submissions keyed by objectiveId.
    private final Map<String, Submission> submissions = new LinkedHashMap<>();
    // Voters recorded for each objective, keyed by objectiveId.
    private final Map<String, List<UUID>> objectiveVoters = new LinkedHashMap<>();
    // Target player -> epoch ms when this player voted for them.
    private final Map<UUID, Long> votesGivenTo = new LinkedHashMap<>();
    // Daily vote points spent and the day (YYYY-MM-DD) they belong to.
    private String lastVoteDay = "";
    /**
     * Meaningful only while lastVoteDay equals the day the caller passes in; readers such as
     * getVotesUsedToday report 0 on any other day.
     */
    private int votesToday = 0;

    // Town reputation gained/lost today; reset lazily on day change.
    private String townRepDay = "";
    /**
     * Both counters only grow within a day, because addTownRepGained and addTownRepLost add max(0,
     * n).
     */
    private int townRepGained = 0;
    /**
     * Reset together with townRepGained and the gift owner list by rollTownDay.
     */
    private int townRepLost = 0;
    // Distinct owners gifted today (capped at 32, oldest dropped first).
    private final List<String> townGiftOwners = new ArrayList<>();
    // Epoch ms of the last town sanction (0 = none).
    private long lastTownSanctionAt = 0;

    /**
     * The day key of the last applyDailyReputationRegen call; it limits regeneration to one call
     * per day.
     */
    private String lastReputationRegainDay = "";

    // ========== PLAYER LIKES ==========

    // Players who liked this one, with how many times each.
    private final Map<UUID, Integer> likedBy = new LinkedHashMap<>();
    /**
     * Day key for likesGivenToday; saved only while likesGivenToday is positive.
     */
    private String lastLikeDay = "";
    private int likesGivenToday = 0;

    // ========== CIVISME ==========

    public static final int MAX_CIVISME = 100;
    /**
     * Equal to MAX_CIVISME, so a new player starts at full score and toJson omits the score until
     * it changes.
     */
    public static final int DEFAULT_CIVISME = 100;
    private int civismeScore = DEFAULT_CIVISME;
    /**
     * Every sanction ever issued, including pardoned ones; the active checks scan this whole list
     * each call.
     */
    private final List<Sanction> sanctions = new ArrayList<>();
    /**
     * Next id handed out by addSanction. fromJson sets it to at least one more than the highest
     * loaded id, so ids are never reused after a reload.
     */
    private long nextSanctionId = 1;
    /**
     * Day key of the last applyDailyCivismeHeal call, limiting healing to once per day.
     */
    private String lastCivismeHealDay = "";

    // ========== EVENT BADGES ==========

    private final Map<String, Integer> eventBadges = new LinkedHashMap<>();

    // ========== NEWCOMERS ==========

    private int newcomersWelcomed = 0;
    /**
     * Written to JSON only when true.
     */
    private boolean newcomerTagHidden = false;
    /**
     * Never drops below 0, because decValidationAccepted and fromJson both floor it.
     */
    private int validationsAccepted = 0;

    // ========== HOMES ==========

    private final Map<String, HomeLocation> homes = new LinkedHashMap<>();

    /**
     * Immutable saved teleport target with full rotation.
     */
    public static class HomeLocation {
        public final String dim;
        public final double x, y, z;
        public final float yaw, pitch;

        public HomeLocation(String dim, double x, double y, double z, float yaw, float pitch) {
            this.dim = dim; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
        }

        /**
         * Writes every field, including the dimension, so fromJson's defaults only apply to saves
         * missing keys.
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("dim", dim); o.addProperty("x", x); o.addProperty("y", y); o.addProperty("z", z);
            o.addProperty("yaw", yaw); o.addProperty("pitch", pitch);
            return o;
        }

        /**
         * dim defaults to the overworld and yaw and pitch default to 0, but x, y and z are
         * required. A missing coordinate throws here, and PlayerRankData.fromJson catches that per
         * home, so only that home is dropped.
         */
        public static HomeLocation fromJson(JsonObject o) {
            return new HomeLocation(
                    o.has("dim") ? o.get("dim").getAsString() : "minecraft:overworld",
                    o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble(),
                    o.has("yaw") ? o.get("yaw").getAsFloat() : 0f, o.has("pitch") ? o.get("pitch").getAsFloat() : 0f);
        }
    }

    // Pending command-based vote rewards awaiting claim
    private final List<String> pendingVoteRewards = new ArrayList<>();

    // Currently equipped title id. Empty = none.
    private String selectedTitle = "";

    // ========== COSMETIC FX ==========

    private boolean glowEnabled = true;
    /**
     * Written to JSON only when false, since true is the default.
     */
    private boolean particlesEnabled = true;
    /**
     * An empty or null id given to the setter falls back to "auto"; toJson omits the value while
     * it is "auto".
     */
    private String trailStyle = "auto";
    private String groundStyle = "none";
    // Custom colour palettes (RGB ints, up to 6 each). Empty = the style's own colours.
    private final List<Integer> trailColors = new ArrayList<>();
    /**
     * Saved only when true; colour lists and rainbow flags are independent fields.
     */
    private boolean trailRainbow = false;
    private final List<Integer> groundColors = new ArrayList<>();
    private boolean groundRainbow = false;

    /**
     * Body, kill and action effects each follow the trail pattern: a style id, a palette of at
     * most 6 colours and a rainbow flag.
     */
    private String bodyStyle = "none";
    private final List<Integer> bodyColors = new ArrayList<>();
    private boolean bodyRainbow = false;
    /**
     * Default kill style; setKillStyle falls back to it for a null or empty id, and toJson skips
     * it when unchanged.
     */
    private String killStyle = "eclat";
    private final List<Integer> killColors = new ArrayList<>();
    private boolean killRainbow = false;
    /**
     * Default action style, restored by setActionStyle for a null or empty id.
     */
    private String actionStyle = "classique";
    private final List<Integer> actionColors = new ArrayList<>();
    private boolean actionRainbow = false;

    // Effect rate, clamped to 0..4.
    private int fxRate = 2;

    /**
     * Insertion-ordered unlock keys. Keys of the form "companion:<id>" are mirrored into
     * companionsOwned by addCosmeticUnlock and again at the end of fromJson.
     */
    private final Set<String> cosmeticUnlocks = new LinkedHashSet<>();

    // ========== CARD PREFERENCES ==========

    private String cardBg = "none";
    /**
     * Default frame; writeCard omits it and setCardFrame falls back to it for a null or empty id.
     */
    private String cardFrame = "acier";
    /** -1 = no accent; otherwise an accent index accepted by CardBackgrounds. */
    private int cardAccent = -1;

    /**
     * Writes only non-default card choices, so a player on defaults adds no card keys.
     */
    private void writeCard(JsonObject obj) {
        if (!"none".equals(cardBg)) obj.addProperty("cardBg", cardBg);
        if (!"acier".equals(cardFrame)) obj.addProperty("cardFrame", cardFrame);
        if (cardAccent >= 0) obj.addProperty("cardAccent", cardAccent);
    }

    /**
     * Goes through the setters, so empty ids fall back to defaults and the accent is validated by
     * CardBackgrounds. Any exception skips the remaining card keys but leaves the rest of the load
     * untouched.
     */
    private void readCard(JsonObject obj) {
        try {
            if (obj.has("cardBg")) setCardBg(obj.get("cardBg").getAsString());
            if (obj.has("cardFrame")) setCardFrame(obj.get("cardFrame").getAsString());
            if (obj.has("cardAccent")) setCardAccent(obj.get("cardAccent").getAsInt());
        } catch (Exception ignored) { }
    }

    // ========== ARMOR / WEAPON SKINS & CRATES ==========

    // "" = none. Only honored while the id sits in armorSkinsOwned.
    private String armorSkin = "";
    /**
     * The setter for armorSkin does not check this set, so callers must pair an equip with an
     * ownership check.
     */
    private final Set<String> armorSkinsOwned = new LinkedHashSet<>();

    // Crate counts keyed by crate id.
    private final Map<String, Integer> armorCrates = new LinkedHashMap<>();
    /**
     * Non-negative; addArmorFragments goes through setArmorFragments, which floors the total at 0.
     */
    private int armorFragments = 0;
    private int armorPity = 0;
    /**
     * Same lazy rollover pattern as votesToday: the count belongs to armorCrateDay and reads as 0
     * on any other day.
     */
    private String armorCrateDay = "";     // daily armor-crate cap (lazy day rollover, like votesToday)
    private int armorCratesToday = 0;
    // Best grade ever reached (-1 = none).
    private int armorBestGrade = -1;
    /**
     * The setter floors it at 0, while the setter for voteCratesUnseen also caps at 100 000.
     */
    private int armorCratesUnseen = 0;
    private int voteCratesUnseen = 0;
    /**
     * Course ids already paid; markArmorRallyPaid relies on Set.add to report a first payment.
     */
    private final Set<String> armorRallyPaid = new LinkedHashSet<>();
    private final Set<String> weaponSkinsOwned = new LinkedHashSet<>();
    /**
     * Pity counter for the WEAPON crate; getCratePity and setCratePity route to it.
     */
    private int weaponPity = 0;
    // Mount id -> owned coat ids.
    private final Map<String, Set<String>> mountsOwned = new LinkedHashMap<>();
    // Equipped coat per mount id; absent = default coat.
    private final Map<String, String> mountCoat = new LinkedHashMap<>();
    /**
     * Stored and saved when positive; the setter floors it at 0.
     */
    private int mountsVersion = 0;
    private final Set<String> emotesOwned = new LinkedHashSet<>();
    private final Set<String> companionsOwned = new LinkedHashSet<>();
    // Summoned companions, in insertion order (at most 9).
    private final List<String> activeCompanions = new ArrayList<>();
    // Companion id -> custom name (sanitized, at most 16 chars).
    private final Map<String, String> companionNames = new LinkedHashMap<>();
    /**
     * Read from the save, handed to CrateMigration.migrate and then reset to 0 by migrateCrates on
     * every load.
     */
    private int companionPity = 0;
    // Per-crate fragment pity, keyed by crate id (omitted when 0).
    private final Map<String, Integer> themedPity = new LinkedHashMap<>();
    // One-shot migration result, session only.
    private transient CrateMigration.Result crateMigration;
    /**
     * Saved as written and read back, but migrateCrates sets it to 5 at the end of every load.
     */
    private int crateLayout = 0;
    /**
     * Clamped to 0..100 000 by its setter and saved only when positive.
     */
    private int activeCrateMinutes = 0;
    /**
     * Day key for markFirstVoteCrateDay, which returns true only on the first call with a new day.
     */
    private String firstVoteCrateDay = "";
    /**
     * Live list returned to callers; it is only capped, at 256 entries, when loading.
     */
    private final List<String> pendingCrateWins = new ArrayList<>();
    private boolean companionStarterGiven = false;
    /**
     * Either 0 or a radius between 10 and 40, as enforced by setCompanionRoam.
     */
    private int companionRoam = 0;   // 0 = unset
    /**
     * TreeSet keeps phases sorted, so the saved array comes out in ascending order.
     */
    private final Set<Integer> companionPhaseRewards = new TreeSet<>();

    /**
     * Per-companion ledger. points and favFound persist across days, while minutes, petted, fed
     * and friendPets hold only the current day's activity.
     */
    public static final class CompanionBond {
        public int points;
        public String day = ""; // day the per-day fields belong to
        public int minutes;     // minutes counted today
        public boolean petted;
        public boolean fed;
        public boolean favFound;
        public final List<String> friendPets = new ArrayList<>(2);
        public static final int MAX_FRIEND_PETS = 5;

        /**
         * Resets the per-day fields only when today is non-null and differs from the stored day,
         * and points and favFound are left alone. Example: a bond with day D1, minutes 30 and fed
         * true, rolled with D2, ends with day D2, minutes 0 and fed false.
         */
        public void roll(String today) {
            if (today != null && !today.equals(day)) {
                day = today; minutes = 0; petted = false; fed = false; friendPets.clear();
            }
        }
    }
    /**
     * Upper bound on stored bonds; companionBond and fromJson both stop storing new entries once
     * it is reached.
     */
    public static final int MAX_COMPANION_BONDS = 512;
    public static final int MAX_EMOTES = 512;
    /**
     * Keyed by companion id; only bonds with points or favFound survive a save.
     */
    private final Map<String, CompanionBond> companionBonds = new LinkedHashMap<>();

    /**
     * Non-negative; setVoteKeys floors at 0 and addVoteKeys goes through it, so subtracting more
     * than held leaves 0.
     */
    private long voteKeys = 0L;
    private long superKeys = 0L;
    private int superCredits = 0;
    private long superKeysUnseen = 0L;
    /**
     * Serialized into the same top-level JSON object by superKeysToJson and restored by
     * superKeysFromJson.
     */
    private final VipSponsorship vipSponsorship = new VipSponsorship();
    /**
     * Lifetime purchase count per offer; voteShopWeekly holds the count for the week in
     * voteShopWeek.
     */
    private final Map<String, Integer> voteShopPurchased = new LinkedHashMap<>();
    private String voteShopWeek = "";
    private final Map<String, Integer> voteShopWeekly = new LinkedHashMap<>();
    /**
     * Extra slots granted on top of any base allowance; floored at 0 by the setter and on load.
     */
    private int homeSlotsBonus = 0;
    private int warpSlotsBonus = 0;
    /**
     * Replaced as a whole by TravelLog.fromJson when the save has a "travel" key.
     */
    private TravelLog travelLog = new TravelLog();
    /**
     * Every access should go through weekly(), which returns the result of roll() on this object.
     */
    private WeeklyCounters weeklyCounters = new WeeklyCounters();

    /**
     * Fills every stat with 0 and stamps the login time with the current clock. All other fields
     * start at their declared defaults, so fromJson only needs to overwrite what the save holds.
     */
    public PlayerRankData(UUID playerUuid, String playerName) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.gradeIndex = 0;
        this.stats = new EnumMap<>(StatType.class);
        for (StatType type : StatType.values()) {
            stats.put(type, 0L);
        }
        this.visitedChunks = new HashSet<>();
        this.loginDays = new HashSet<>();
        this.validatedObjectives = new HashSet<>();
        this.lastLoginTimestamp = System.currentTimeMillis();
    }

    public int getValidatorReputation() { return validatorReputation; }
    /**
     * Clamps into 0..MAX_REPUTATION, so every other reputation change that goes through it stays
     * in range. Example: setValidatorReputation(1200) stores 1000.
     */
    public void setValidatorReputation(int v) { this.validatorReputation = Math.max(0, Math.min(MAX_REPUTATION, v)); }
    /**
     * A negative amount raises the score, and the result is still clamped to 0..1000.
     */
    public void penalizeReputation(int amount) { setValidatorReputation(validatorReputation - amount); }
    /** Returns the amount actually added after clamping. */
    public int addReputation(int amount) {
        // Non-positive amounts change nothing and return 0. Example: at 990, addReputation(25)
        // clamps to 1000 and returns 10.
        if (amount <= 0) return 0;
        int before = validatorReputation;
        setValidatorReputation(validatorReputation + amount);
        return validatorReputation - before;
    }

    public Map<String, Submission> getSubmissions() { return submissions; }
    public Submission getSubmission(String objectiveId) { return submissions.get(objectiveId); }
    public boolean hasSubmission(String objectiveId) { return submissions.containsKey(objectiveId); }
    /**
     * Replaces any earlier submission for the same objective without merging its votes.
     */
    public void addSubmission(String objectiveId, Submission s) {
        submissions.put(objectiveId, s);
        ValidationPendingNotifier.markDirty();
    }
    /**
     * Marks the notifier dirty only when an entry was actually removed.
     */
    public void removeSubmission(String objectiveId) {
        if (submissions.remove(objectiveId) != null) ValidationPendingNotifier.markDirty();
    }
    public Map<String, List<UUID>> getObjectiveVoters() { return objectiveVoters; }
    /**
     * Stores a copy of the given list, so later changes to the caller's list are not reflected.
     */
    public void setObjectiveVoters(String objectiveId, List<UUID> voters) { objectiveVoters.put(objectiveId, new ArrayList<>(voters)); }
    /**
     * Returns null when no voters were recorded for the objective.
     */
    public List<UUID> removeObjectiveVoters(String objectiveId) { return objectiveVoters.remove(objectiveId); }
    public Map<UUID, Long> getVotesGivenTo() { return votesGivenTo; }
    /**
     * Keeps only the latest timestamp per target.
     */
    public void recordVoteGiven(UUID targetUuid, long timestamp) { votesGivenTo.put(targetUuid, timestamp); }

    // Resets the daily town counters when the calendar day has changed.
    private void rollTownDay() {
        // Reads the system clock in the default time zone instead of taking a day argument, unlike
        // the vote and like counters.
        String today = LocalDate.now().toString();
        if (!today.equals(townRepDay)) {
            townRepDay = today;
            townRepGained = 0;
            townRepLost = 0;
            townGiftOwners.clear();
        }
    }
    /**
     * Each town accessor rolls the day first, so a read on a new day returns 0 before any add.
     */
    public int getTownRepGainedToday() { rollTownDay(); return townRepGained; }
    public int getTownRepLostToday() { rollTownDay(); return townRepLost; }
    /**
     * Negative inputs add 0 because of Math.max, so these counters never go down within a day.
     */
    public void addTownRepGained(int n) { rollTownDay(); townRepGained += Math.max(0, n); }
    public void addTownRepLost(int n) { rollTownDay(); townRepLost += Math.max(0, n); }
    public long getLastTownSanctionAt() { return lastTownSanctionAt; }
    /**
     * Negative times are stored as 0, which also means "no sanction".
     */
    public void setLastTownSanctionAt(long t) { this.lastTownSanctionAt = Math.max(0L, t); }
    /** True the first time this owner is gifted today. */
    public boolean firstTownGiftToday(UUID owner) {
        // Rolls first so yesterday's owners do not block today's gifts. weekly().requests is
        // bumped only for a first gift, so repeat gifts to the same owner in a day do not count.
        rollTownDay();
        // String.valueOf turns a null owner into the string "null", which is then tracked like any
        // other key.
        String k = String.valueOf(owner);
        if (townGiftOwners.contains(k)) return false;
        // At 32 owners the oldest is dropped, so that owner would count as a first gift again if
        // gifted later the same day.
        if (townGiftOwners.size() >= 32) townGiftOwners.remove(0);
        townGiftOwners.add(k);
        weekly().requests++;
        return true;
    }

    public String getLastVoteDay() { return lastVoteDay; }
    public int getVotesToday() { return votesToday; }
    public int spendDailyPoints(String today, int cost) {
        // A new day resets the count before adding. cost is added as given, and the method returns
        // the running total for today. Example: 2 spent today, spendDailyPoints(today, 3) returns
        // 5.
        if (!today.equals(lastVoteDay)) { lastVoteDay = today; votesToday = 0; }
        votesToday += cost;
        return votesToday;
    }
    /**
     * Returns 0 for any day other than the stored one, without resetting anything.
     */
    public int getVotesUsedToday(String today) { return today.equals(lastVoteDay) ? votesToday : 0; }
    public int refundDailyPoints(String today, int amount) {
        // Refunds only within the same day and never below 0. Example: votesToday 3,
        // refundDailyPoints(today, 5) refunds 3 and leaves 0.
        if (amount > 0 && today.equals(lastVoteDay)) {
            int refunded = Math.min(amount, votesToday);
            votesToday -= refunded;
            return refunded;
        }
        return 0;
    }
    /**
     * Clearing the day key forces the next spend to start from 0.
     */
    public void resetDailyVotes() { lastVoteDay = ""; votesToday = 0; }

    /** Applies at most one regen per day; returns the amount actually gained. */
    public int applyDailyReputationRegen(String today, int regen, int regenBelow, int threshold, int activity) {
        // The day is stamped before the amount is chosen, so a day whose amount turns out
        // non-positive is still used up.
        if (today.equals(lastReputationRegainDay)) return 0;
        lastReputationRegainDay = today;
        int amount;
        // Three tiers by current score. Below threshold it gets regenBelow, below
        // DEFAULT_REPUTATION it gets regen, and at 100 or more it gets activity. Example:
        // threshold 50, score 40, regenBelow 5 raises the score to 45 and returns 5.
        if (validatorReputation < threshold) amount = regenBelow;
        else if (validatorReputation < DEFAULT_REPUTATION) amount = regen;
        else amount = activity;
        if (amount <= 0) return 0;
        // Returns the clamped difference, so near MAX_REPUTATION the gain can be smaller than
        // amount.
        int before = validatorReputation;
        setValidatorReputation(validatorReputation + amount);
        return validatorReputation - before;
    }

    /**
     * Sums the per-liker counts, so one player who liked three times contributes 3.
     */
    public int getLikes() {
        int total = 0;
        for (int n : likedBy.values()) total += n;
        return total;
    }
    public boolean isLikedBy(UUID uuid) { return likedBy.getOrDefault(uuid, 0) > 0; }
    public int getLikesFrom(UUID uuid) { return likedBy.getOrDefault(uuid, 0); }
    public Map<UUID, Integer> getLikedBy() { return likedBy; }
    /**
     * No cap is applied here; the return value is the new count from that liker, so callers can
     * enforce their own limit.
     */
    public int addLike(UUID uuid) {
        int n = likedBy.getOrDefault(uuid, 0) + 1;
        likedBy.put(uuid, n);
        return n;
    }
    /**
     * Reports 0 on a different day without resetting, mirroring getVotesUsedToday.
     */
    public int getLikesGivenToday(String today) { return today.equals(lastLikeDay) ? likesGivenToday : 0; }
    public void registerLikeGiven(String today) {
        // A new day restarts the count before incrementing, so the first like of a day leaves it
        // at 1.
        if (!today.equals(lastLikeDay)) { lastLikeDay = today; likesGivenToday = 0; }
        likesGivenToday++;
    }

    public int getCivismeScore() { return civismeScore; }
    /**
     * Clamps into 0..MAX_CIVISME; penalize and restore both go through it.
     */
    public void setCivismeScore(int v) { this.civismeScore = Math.max(0, Math.min(MAX_CIVISME, v)); }
    /** Returns the amount actually removed. */
    public int penalizeCivisme(int amount) {
        // Non-positive amounts are ignored. Example: at 30, penalizeCivisme(50) leaves 0 and
        // returns 30.
        if (amount <= 0) return 0;
        int before = civismeScore;
        setCivismeScore(civismeScore - amount);
        return before - civismeScore;
    }
    /** Returns the amount actually restored. */
    public int restoreCivisme(int amount) {
        // Example: at 90, restoreCivisme(25) clamps to 100 and returns 10.
        if (amount <= 0) return 0;
        int before = civismeScore;
        setCivismeScore(civismeScore + amount);
        return civismeScore - before;
    }
    /**
     * The freeze rule lives in Civisme.isFrozen, which receives only the score.
     */
    public boolean isCivismeFrozen() { return Civisme.isFrozen(civismeScore); }

    public List<Sanction> getSanctions() { return sanctions; }
    /**
     * Linear search over all sanctions; returns null for an unknown id.
     */
    public Sanction getSanction(long id) {
        for (Sanction s : sanctions) if (s.id == id) return s;
        return null;
    }
    public Sanction addSanction(Sanction.Type type, UUID staff, String staffName, String reason, long issuedAt,
            long durationMs, int civismeCost) {
        // The id is taken before the counter advances, so ids run 1, 2, 3 and so on within a
        // record.
        Sanction s = new Sanction(nextSanctionId++, type, staff, staffName, reason, issuedAt, durationMs, civismeCost);
        sanctions.add(s);
        return s;
    }
    /** Non-pardoned sanctions issued within the last windowMs. */
    public int recentSanctionCount(long now, long windowMs) {
        // Counts sanctions issued at or after now - windowMs, skipping pardoned ones. Example: now
        // 10 000 and window 3 000 count sanctions issued at 7 000 or later.
        long since = now - windowMs;
        int n = 0;
        for (Sanction s : sanctions) if (!s.pardoned && s.issuedAt >= since) n++;
        return n;
    }
    /** The enforced mute expiring last, or null. */
    public Sanction activeMute(long now) {
        // Among mutes that Sanction.isEnforcedAt reports active, keeps the one with the greatest
        // expiresAt; on a tie the earlier one in the list wins.
        Sanction best = null;
        for (Sanction s : sanctions) {
            if (s.type == Sanction.Type.MUTE && s.isEnforcedAt(now)
                    && (best == null || s.expiresAt() > best.expiresAt())) best = s;
        }
        return best;
    }
    /** The enforced ban or tempban expiring last, or null. */
    public Sanction activeBan(long now) {
        // Same selection as activeMute, with TEMPBAN and BAN considered together.
        Sanction best = null;
        for (Sanction s : sanctions) {
            if ((s.type == Sanction.Type.TEMPBAN || s.type == Sanction.Type.BAN) && s.isEnforcedAt(now)
                    && (best == null || s.expiresAt() > best.expiresAt())) best = s;
        }
        return best;
    }
    public boolean isMuted(long now) { return activeMute(now) != null; }
    public boolean isBanned(long now) { return activeBan(now) != null; }

    public Map<String, Integer> getEventBadges() { return eventBadges; }
    /**
     * Null or empty ids are ignored and return 0; otherwise returns the new count for that badge.
     */
    public int addEventBadge(String id) {
        if (id == null || id.isEmpty()) return 0;
        int n = eventBadges.getOrDefault(id, 0) + 1;
        eventBadges.put(id, n);
        return n;
    }
    public int getNewcomersWelcomed() { return newcomersWelcomed; }
    public int addNewcomerWelcomed() { return ++newcomersWelcomed; }
    public boolean isNewcomerTagHidden() { return newcomerTagHidden; }
    public void setNewcomerTagHidden(boolean v) { this.newcomerTagHidden = v; }
    public int getValidationsAccepted() { return validationsAccepted; }
    public int addValidationAccepted() { return ++validationsAccepted; }
    /**
     * Returns the new value, floored at 0, so an extra decrement is harmless.
     */
    public int decValidationAccepted() { return validationsAccepted = Math.max(0, validationsAccepted - 1); }
    /**
     * Total of all badge counts, so duplicates of one badge count each time.
     */
    public int getEventBadgeTotal() {
        int t = 0;
        for (int n : eventBadges.values()) t += n;
        return t;
    }

    public Map<String, HomeLocation> getHomes() { return homes; }
    /**
     * Lookups lower-case the name, so "Base" and "base" refer to one home; a null name returns
     * null.
     */
    public HomeLocation getHome(String name) { return name == null ? null : homes.get(name.toLowerCase()); }
    /**
     * Stores under the lower-cased name and therefore requires a non-null name.
     */
    public void setHome(String name, HomeLocation loc) { homes.put(name.toLowerCase(), loc); }
    /**
     * Returns false for null or unknown names instead of throwing.
     */
    public boolean removeHome(String name) { return name != null && homes.remove(name.toLowerCase()) != null; }

    /** At most one heal per day; recent sanctions switch to the recidivist rate. */
    public int applyDailyCivismeHeal(String today, long now, int healPerDay, int recidivistHealPerDay,
            long recidivistWindowMs) {
        // The day is stamped before the full-score check, so a day spent at 100 still counts as
        // used.
        if (today.equals(lastCivismeHealDay)) return 0;
        lastCivismeHealDay = today;
        if (civismeScore >= MAX_CIVISME) return 0;
        // Any non-pardoned sanction inside the window switches to the recidivist rate. Example:
        // one sanction inside the window and recidivistHealPerDay 1 restores at most 1 point.
        int amount = recentSanctionCount(now, recidivistWindowMs) > 0 ? recidivistHealPerDay : healPerDay;
        return restoreCivisme(amount);
    }

    public String getSelectedTitle() { return selectedTitle; }
    /**
     * Null is stored as "", which means no title and is omitted from JSON.
     */
    public void setSelectedTitle(String selectedTitle) { this.selectedTitle = selectedTitle == null ? "" : selectedTitle; }
    public boolean isGlowEnabled() { return glowEnabled; }
    public void setGlowEnabled(boolean v) { this.glowEnabled = v; }
    public boolean isParticlesEnabled() { return particlesEnabled; }
    public void setParticlesEnabled(boolean v) { this.particlesEnabled = v; }
    public String getTrailStyle() { return trailStyle; }
    /**
     * Style setters map a null or empty id back to that style's default, so getters never return
     * null.
     */
    public void setTrailStyle(String id) { this.trailStyle = id != null && !id.isEmpty() ? id : "auto"; }
    public String getGroundStyle() { return groundStyle; }
    public void setGroundStyle(String id) { this.groundStyle = id != null && !id.isEmpty() ? id : "none"; }
    /**
     * Returns a fresh int array copied from the palette; changes to the array do not touch stored
     * colours.
     */
    public int[] trailColorsArray() { return toArray(trailColors); }
    public int[] groundColorsArray() { return toArray(groundColors); }
    public boolean isTrailRainbow() { return trailRainbow; }
    public void setTrailRainbow(boolean v) { this.trailRainbow = v; }
    public boolean isGroundRainbow() { return groundRainbow; }
    public void setGroundRainbow(boolean v) { this.groundRainbow = v; }
    /**
     * Clearing a palette means the style's own colours apply, as the palette comment above states.
     */
    public void clearTrailColors() { trailColors.clear(); }
    public void clearGroundColors() { groundColors.clear(); }
    /**
     * Returns true when the colour was added and false when it was removed (see togglePalette).
     */
    public boolean toggleTrailColor(int color) { return togglePalette(trailColors, color); }
    public boolean toggleGroundColor(int color) { return togglePalette(groundColors, color); }
    public String getBodyStyle() { return bodyStyle; }
    public void setBodyStyle(String id) { this.bodyStyle = id != null && !id.isEmpty() ? id : "none"; }
    public int[] bodyColorsArray() { return toArray(bodyColors); }
    public boolean isBodyRainbow() { return bodyRainbow; }
    public void setBodyRainbow(boolean v) { this.bodyRainbow = v; }
    public void clearBodyColors() { bodyColors.clear(); }
    public boolean toggleBodyColor(int color) { return togglePalette(bodyColors, color); }
    public String getKillStyle() { return killStyle; }
    public void setKillStyle(String id) { this.killStyle = id != null && !id.isEmpty() ? id : "eclat"; }
    public int[] killColorsArray() { return toArray(killColors); }
    public boolean isKillRainbow() { return killRainbow; }
    public void setKillRainbow(boolean v) { this.killRainbow = v; }
    public void clearKillColors() { killColors.clear(); }
    public boolean toggleKillColor(int color) { return togglePalette(killColors, color); }
    public String getActionStyle() { return actionStyle; }
    public void setActionStyle(String id) { this.actionStyle = id != null && !id.isEmpty() ? id : "classique"; }
    public int[] actionColorsArray() { return toArray(actionColors); }
    public boolean isActionRainbow() { return actionRainbow; }
    public int getFxRate() { return fxRate; }
    /**
     * Clamps into 0..4; fromJson also goes through this setter.
     */
    public void setFxRate(int v) { this.fxRate = Math.max(0, Math.min(4, v)); }
    public void setActionRainbow(boolean v) { this.actionRainbow = v; }
    public void clearActionColors() { actionColors.clear(); }
    public boolean toggleActionColor(int color) { return togglePalette(actionColors, color); }

    public Set<String> getCosmeticUnlocks() { return cosmeticUnlocks; }
    /**
     * Null-safe; a null key is reported as not unlocked.
     */
    public boolean hasCosmeticUnlock(String key) { return key != null && cosmeticUnlocks.contains(key); }
    /** Adds an unlock; a "companion:<id>" key also grants the companion. Premium keys go through PremiumGuard. */
    public boolean addCosmeticUnlock(String key) {
        // Returns whether anything changed, and null or empty keys are refused.
        if (key == null || key.isEmpty()) return false;
        // The PremiumGuard check runs only for keys not already held, so re-adding an owned
        // premium key is never blocked.
        if (PremiumCatalog.isPremiumUnlock(key) && !cosmeticUnlocks.contains(key)
                && !PremiumGuard.allows("cosmetic " + key)) return false;
        // A companion unlock must also pass the companion premium gate unless the companion is
        // already owned.
        String companion = companionOfUnlock(key);
        if (companion != null && PremiumCatalog.isPremiumCompanion(companion)
                && !companionsOwned.contains(companion) && !PremiumGuard.allows("companion " + companion)) return false;
        boolean added = cosmeticUnlocks.add(key);
        // Either a new unlock key or a new companion makes the result true.
        if (companion != null && addCompanion(companion)) added = true;
        return added;
    }
    public String getCardBg() { return cardBg; }
    public void setCardBg(String id) { this.cardBg = id != null && !id.isEmpty() ? id : "none"; }
    public String getCardFrame() { return cardFrame; }
    public void setCardFrame(String id) { this.cardFrame = id != null && !id.isEmpty() ? id : "acier"; }
    public int getCardAccent() { return cardAccent; }
    /**
     * CardBackgrounds.accent returns a negative value for an unusable index, and that index is
     * then stored as -1, meaning no accent.
     */
    public void setCardAccent(int index) { this.cardAccent = CardBackgrounds.accent(index) < 0 ? -1 : index; }
    /**
     * Also removes the matching companion, which dismisses it and drops its custom name through
     * removeCompanion.
     */
    public boolean removeCosmeticUnlock(String key) {
        if (key == null) return false;
        boolean removed = cosmeticUnlocks.remove(key);
        String companion = companionOfUnlock(key);
        if (companion != null && removeCompanion(companion)) removed = true;
        return removed;
    }
    // "companion:<id>" -> id, otherwise null.
    private static String companionOfUnlock(String key) {
        // The key must have at least one character after the prefix. Example: "companion:fox"
        // gives "fox", while "companion:" and "title:x" give null.
        return key.startsWith("companion:") && key.length() > "companion:".length()
                ? key.substring("companion:".length()) : null;
    }

    public CompanionBond peekCompanionBond(String id) {
        // Read-only lookup that neither creates nor rolls a bond.
        return id == null ? null : companionBonds.get(id);
    }

    /** Bond ledger of a pet, rolled to {@code today}; beyond the cap a fresh one is returned without being stored. */
    public CompanionBond companionBond(String id, String today) {
        // A bond that is missing, has a null or empty id, or lies beyond MAX_COMPANION_BONDS is
        // returned fresh but not stored, so changes to it are lost. Every returned bond is rolled
        // to today first.
        CompanionBond b = companionBonds.get(id);
        if (b == null) {
            b = new CompanionBond();
            if (id != null && !id.isEmpty() && companionBonds.size() < MAX_COMPANION_BONDS)
                companionBonds.put(id, b);
        }
        b.roll(today);
        return b;
    }
    public Map<String, CompanionBond> getCompanionBonds() { return companionBonds; }

    public String getArmorSkin() { return armorSkin; }
    /**
     * Null becomes "", meaning no skin; no ownership check happens here.
     */
    public void setArmorSkin(String id) { this.armorSkin = id == null ? "" : id; }
    public Set<String> getArmorSkinsOwned() { return armorSkinsOwned; }
    public boolean ownsArmorSkin(String id) { return id != null && armorSkinsOwned.contains(id); }
    public boolean addArmorSkin(String id) {
        // Refuses null, empty and already-owned ids, then applies the premium gate only for
        // premium skins.
        if (id == null || id.isEmpty() || armorSkinsOwned.contains(id)) return false;
        if (SkinPremium.isPremium(id) && !PremiumGuard.allows("armor skin " + id)) return false;
        return armorSkinsOwned.add(id);
    }
    /** Removes an owned armor skin and unequips it if active. Returns whether it was owned. */
    public boolean removeArmorSkin(String id) {
        // Unequips only when the removed id is the equipped one; a null id is simply not found.
        boolean had = armorSkinsOwned.remove(id);
        if (had && id.equals(armorSkin)) armorSkin = "";
        return had;
    }
    public Map<String, Integer> getArmorCrates() { return armorCrates; }
    public int getArmorCrates(String crateId) { return armorCrates.getOrDefault(crateId, 0); }
    public int addArmorCrates(String crateId, int a) {
        // A refusal from PremiumGuard.allowsCrate leaves the count untouched and returns it.
        // Otherwise the total is floored at 0 and a zero entry is removed. Example: 2 crates plus
        // -5 gives 0, and the entry disappears.
        if (!PremiumGuard.allowsCrate(crateId, a)) return getArmorCrates(crateId);
        int n = Math.max(0, armorCrates.getOrDefault(crateId, 0) + a);
        if (n == 0) armorCrates.remove(crateId); else armorCrates.put(crateId, n);
        return n;
    }
    public int getArmorFragments() { return armorFragments; }
    /**
     * Floors at 0, so addArmorFragments with a large negative value empties the balance instead of
     * going negative.
     */
    public void setArmorFragments(int f) { this.armorFragments = Math.max(0, f); }
    public void addArmorFragments(int f) { setArmorFragments(armorFragments + f); }
    public int getArmorPity() { return armorPity; }
    /**
     * Floored at 0; also reached through setCratePity for the STANDARD crate.
     */
    public void setArmorPity(int p) { this.armorPity = Math.max(0, p); }
    // 0 when the stored day is not today.
    public int getArmorCratesToday(String today) { return today.equals(armorCrateDay) ? armorCratesToday : 0; }
    public void registerArmorCrateToday(String today) {
        // The first crate on a new day resets the count to 0 before adding 1.
        if (!today.equals(armorCrateDay)) { armorCrateDay = today; armorCratesToday = 0; }
        armorCratesToday++;
    }
    public int getArmorBestGrade() { return armorBestGrade; }
    /**
     * Stored as given; -1 is the "none" value and toJson writes only values of 0 or more.
     */
    public void setArmorBestGrade(int g) { this.armorBestGrade = g; }
    public int getArmorCratesUnseen() { return armorCratesUnseen; }
    public void setArmorCratesUnseen(int n) { this.armorCratesUnseen = Math.max(0, n); }

    public int getVoteCratesUnseen() { return voteCratesUnseen; }
    /**
     * Clamped to 0..100 000.
     */
    public void setVoteCratesUnseen(int n) { this.voteCratesUnseen = Math.max(0, Math.min(100_000, n)); }
    // True exactly once per course id.
    public boolean markArmorRallyPaid(String courseId) {
        // Null or empty course ids are refused; otherwise Set.add returns true only for the first
        // payment.
        return courseId != null && !courseId.isEmpty() && armorRallyPaid.add(courseId);
    }

    public Set<String> getWeaponSkinsOwned() { return weaponSkinsOwned; }
    public boolean ownsWeaponSkin(String id) { return id != null && weaponSkinsOwned.contains(id); }
    /**
     * Same rules as addArmorSkin: no null, empty or duplicate ids, and premium ids must pass
     * PremiumGuard.
     */
    public boolean addWeaponSkin(String id) {
        if (id == null || id.isEmpty() || weaponSkinsOwned.contains(id)) return false;
        if (SkinPremium.isPremium(id) && !PremiumGuard.allows("weapon skin " + id)) return false;
        return weaponSkinsOwned.add(id);
    }
    /**
     * Returns false for null or unowned ids.
     */
    public boolean removeWeaponSkin(String id) { return id != null && weaponSkinsOwned.remove(id); }
    public int getWeaponPity() { return weaponPity; }
    /**
     * Floored at 0; also reached through setCratePity for the WEAPON crate.
     */
    public void setWeaponPity(int p) { this.weaponPity = Math.max(0, p); }

    // ---- Mounts: mount id -> owned coat ids ----
    public Map<String, Set<String>> getMountsOwned() { return java.util.Collections.unmodifiableMap(mountsOwned); }
    /**
     * A mount counts as owned even when its coat set is empty.
     */
    public boolean ownsMount(String kind) { return kind != null && mountsOwned.containsKey(kind); }
    /** Coats owned for a mount (empty = none). */
    public Set<String> getMountCoats(String kind) {
        // Returns a read-only view of the live set, or an empty set for an unknown or null mount.
        Set<String> s = kind == null ? null : mountsOwned.get(kind);
        return s == null ? java.util.Collections.emptySet() : java.util.Collections.unmodifiableSet(s);
    }
    /** Grants a mount with its first coat. False if already owned or refused by the premium gate. */
    public boolean addMount(String kind, String firstCoat) {
        // Refuses null, empty or already-owned mounts, and premium mounts must pass PremiumGuard.
        if (kind == null || kind.isEmpty() || mountsOwned.containsKey(kind)) return false;
        if (PremiumCatalog.isPremiumMount(kind) && !PremiumGuard.allows("mount " + kind)) return false;
        Set<String> coats = new LinkedHashSet<>();
        // A null or empty first coat still grants the mount, with no coats.
        if (firstCoat != null && !firstCoat.isEmpty()) coats.add(firstCoat);
        mountsOwned.put(kind, coats);
        return true;
    }
    /** Adds a coat to an already-owned mount. True when newly added. */
    public boolean addMountCoat(String kind, String coat) {
        // Coats can only be added to a mount that is already owned; duplicates return false.
        Set<String> s = kind == null ? null : mountsOwned.get(kind);
        return s != null && coat != null && !coat.isEmpty() && s.add(coat);
    }
    /** Equipped coat for a mount (null = the default coat applies). */
    public String getMountCoat(String kind) { return kind == null ? null : mountCoat.get(kind); }
    /** Sets or clears (null/empty coat) the equipped coat. */
    public void setMountCoat(String kind, String coat) {
        if (kind == null || kind.isEmpty()) return;
        // A null or empty kind is ignored. The coat is not checked against the mount's owned
        // coats.
        if (coat == null || coat.isEmpty()) mountCoat.remove(kind); else mountCoat.put(kind, coat);
    }
    /** Drops the mount, its coats and its equipped coat. */
    public boolean removeMount(String kind) {
        if (kind == null) return false;
        // The equipped coat is cleared before the ownership check, so it is removed even if the
        // mount was not owned.
        mountCoat.remove(kind);
        return mountsOwned.remove(kind) != null;
    }
    public int getMountsVersion() { return mountsVersion; }
    /**
     * Floored at 0; saved only when positive.
     */
    public void setMountsVersion(int v) { this.mountsVersion = Math.max(0, v); }

    // ---- Owned emotes ----
    public Set<String> getEmotesOwned() { return java.util.Collections.unmodifiableSet(emotesOwned); }
    public boolean ownsEmote(String id) { return id != null && emotesOwned.contains(id); }
    /**
     * Returns false for null or unowned ids.
     */
    public boolean removeEmote(String id) { return id != null && emotesOwned.remove(id); }
    /** Grants an emote id, capped at MAX_EMOTES. False if already owned. */
    public boolean addEmote(String id) {
        // The premium check applies only to emotes not yet owned. The null, empty and MAX_EMOTES
        // checks follow, so a full set refuses any new emote.
        if (PremiumCatalog.isPremiumEmote(id) && !emotesOwned.contains(id)
                && !PremiumGuard.allows("emote " + id)) return false;
        return id != null && !id.isEmpty() && emotesOwned.size() < MAX_EMOTES && emotesOwned.add(id);
    }

    // ---- Companions ----
    public Set<String> getCompanionsOwned() { return companionsOwned; }
    public boolean ownsCompanion(String id) { return id != null && companionsOwned.contains(id); }
    /** Grants a companion; returns true if newly owned. */
    public boolean addCompanion(String id) {
        // Refuses null or empty ids; premium companions not yet owned must pass PremiumGuard.
        if (id == null || id.isEmpty()) return false;
        if (PremiumCatalog.isPremiumCompanion(id) && !companionsOwned.contains(id)
                && !PremiumGuard.allows("companion " + id)) return false;
        return companionsOwned.add(id);
    }
    /** Removes a companion from ownership, the summoned list and the custom names. */
    public boolean removeCompanion(String id) {
        // Removing ownership also dismisses the companion and drops its custom name, so no other
        // collection keeps an unowned id.
        if (id == null || !companionsOwned.remove(id)) return false;
        activeCompanions.remove(id);
        companionNames.remove(id);
        return true;
    }

    /** Currently summoned companions (unmodifiable — mutate via summon/dismiss). */
    public List<String> getActiveCompanions() { return java.util.Collections.unmodifiableList(activeCompanions); }
    /**
     * Null-safe membership test on the summoned list.
     */
    public boolean isCompanionActive(String id) { return id != null && activeCompanions.contains(id); }
    /** Summons an owned companion. False when not owned, already summoned, or 9 are already summoned. */
    public boolean summonCompanion(String id) {
        // Summoning needs ownership, no duplicate and fewer than 9 already out; insertion order is
        // kept.
        if (!ownsCompanion(id) || activeCompanions.contains(id)
                || activeCompanions.size() >= 9) return false;
        activeCompanions.add(id);
        return true;
    }
    /** Dismisses a summoned companion. False when it was not summoned. */
    public boolean dismissCompanion(String id) {
        // Returns false for null or not-summoned ids.
        if (id == null) return false;
        return activeCompanions.remove(id);
    }
    /** Dismisses every summoned companion. Returns whether any was summoned. */
    public boolean dismissAllCompanions() {
        // Checked before clearing so the caller can tell whether anything was dismissed.
        boolean any = !activeCompanions.isEmpty();
        activeCompanions.clear();
        return any;
    }

    public Map<String, String> getCompanionNames() { return companionNames; }
    /** Custom name of a companion, or "" when none. */
    public String getCompanionName(String id) {
        // Returns "" for a null id or an unnamed companion, never null.
        if (id == null) return "";
        String n = companionNames.get(id);
        return n != null ? n : "";
    }
    /** Sets (or clears when empty) a companion's custom name. Returns the sanitized name stored. */
    public String setCompanionName(String id, String raw) {
        // Sanitizes first and returns the stored value. A null id stores nothing and returns "",
        // and ownership of the companion is not checked.
        String clean = sanitizeCompanionName(raw);
        if (id == null) return "";
        // A name that is empty after sanitizing removes the stored name instead of saving "".
        if (clean.isEmpty()) companionNames.remove(id);
        else companionNames.put(id, clean);
        return clean;
    }
    /** Strips formatting codes and control/format chars, collapses whitespace, trims, and truncates to 16 chars. null -> "". */
    public static String sanitizeCompanionName(String raw) {
        // Worked example: "§aRex  the\tDog" first drops the section sign and the 'a' after it. The
        // double space then collapses and the tab becomes a space, giving "Rex the Dog".
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // A section sign at the very end only advances i past the string, which ends the loop.
            if (ch == '\u00A7') { i++; continue; }                       // drop section-sign + the code char after
            if (Character.isISOControl(ch) || Character.getType(ch) == Character.FORMAT) continue; // ISO control + Cf format chars
            // Every whitespace character becomes a plain space before the collapse check below.
            if (Character.isWhitespace(ch)) ch = ' ';
            // Skipping a space when the builder is empty also drops all leading spaces.
            if (ch == ' ' && (sb.isEmpty() || sb.charAt(sb.length() - 1) == ' ')) continue; // collapse doubles
            sb.append(ch);
        }
        // trim removes any single trailing space left by the collapse step.
        String s = sb.toString().trim();
        // The length limit counts UTF-16 units, not code points.
        if (s.length() > 16) {
            // Do not split a surrogate pair at the boundary.
            int end = Character.isHighSurrogate(s.charAt(15)) ? 15 : 16;
            // The second trim covers a cut that lands right after a space.
            s = s.substring(0, end).trim();
        }
        return s;
    }
    public int getCompanionPity() { return companionPity; }
    /**
     * Floored at 0; migrateCrates resets it after each load.
     */
    public void setCompanionPity(int p) { this.companionPity = Math.max(0, p); }

    /**
     * Crates without an entry have pity 0, because zero values are never stored.
     */
    public int getThemedPity(String crateId) { return themedPity.getOrDefault(crateId, 0); }
    /** One-shot migration result; null after the first read. */
    public CrateMigration.Result takeCrateMigration() { CrateMigration.Result r = crateMigration; crateMigration = null; return r; }

    public int getCrateLayout() { return crateLayout; }
    /**
     * STANDARD and WEAPON use their own fields; every other crate uses themedPity keyed by c.id().
     * A null crate reads 0.
     */
    public int getCratePity(ArmorSkins.Crate c) {
        if (c == null) return 0;
        return switch (c) {
            case STANDARD -> armorPity;
            case WEAPON -> weaponPity;
            default -> getThemedPity(c.id());
        };
    }
    /**
     * Routed like getCratePity; a null crate is ignored, and values of 0 or less remove a themed
     * entry.
     */
    public void setCratePity(ArmorSkins.Crate c, int v) {
        if (c == null) return;
        switch (c) {
            case STANDARD -> setArmorPity(v);
            case WEAPON -> setWeaponPity(v);
            default -> setThemedPity(c.id(), v);
        }
    }
    public int getActiveCrateMinutes() { return activeCrateMinutes; }
    /**
     * Clamped to 0..100 000.
     */
    public void setActiveCrateMinutes(int m) { this.activeCrateMinutes = Math.max(0, Math.min(100_000, m)); }

    /** True when this day was not yet marked. */
    public boolean markFirstVoteCrateDay(String today) {
        // A null day is refused. Example: the first call with day D returns true, and a second
        // call with D returns false.
        if (today == null || today.equals(firstVoteCrateDay)) return false;
        firstVoteCrateDay = today;
        return true;
    }
    public String getFirstVoteCrateDay() { return firstVoteCrateDay; }

    /**
     * Capped at 256 entries only when loading from JSON, not when callers add to the list.
     */
    public List<String> getPendingCrateWins() { return pendingCrateWins; }

    /**
     * Runs at the end of every load. It passes the crate counts, themed pity and companion pity to
     * CrateMigration.migrate and then zeroes companionPity. A result is kept for
     * takeCrateMigration only when migrate reports a change, and crateLayout is set to 5 either
     * way.
     */
    private void migrateCrates() {
        CrateMigration.Result r = CrateMigration.migrate(armorCrates, themedPity, companionPity);
        companionPity = 0;
        if (r.changed()) crateMigration = r;
        crateLayout = 5;
    }

    /**
     * crateLayout is always written, while the other crate-session fields appear only when set.
     */
    private void writeCrateLayout(JsonObject obj) {
        obj.addProperty("crateLayout", crateLayout);
        if (activeCrateMinutes > 0) obj.addProperty("activeCrateMinutes", activeCrateMinutes);
        if (!firstVoteCrateDay.isEmpty()) obj.addProperty("firstVoteCrateDay", firstVoteCrateDay);
        if (!pendingCrateWins.isEmpty()) {
            JsonArray a = new JsonArray();
            for (String s : pendingCrateWins) a.add(s);
            obj.add("pendingCrateWins", a);
        }
    }
    /**
     * Any parse error skips the rest of this block. migrateCrates still runs because it is outside
     * the try, and fromJson calls this after armorCrates, themedPity and companionPity are loaded,
     * so migration sees them.
     */
    private static void readCrateLayout(JsonObject obj, PlayerRankData data) {
        try {
            if (obj.has("crateLayout")) data.crateLayout = obj.get("crateLayout").getAsInt();
            if (obj.has("activeCrateMinutes")) data.setActiveCrateMinutes(obj.get("activeCrateMinutes").getAsInt());
            if (obj.has("firstVoteCrateDay")) data.firstVoteCrateDay = obj.get("firstVoteCrateDay").getAsString();
            if (obj.has("pendingCrateWins"))
                for (JsonElement e : obj.getAsJsonArray("pendingCrateWins"))
                    if (data.pendingCrateWins.size() < 256) data.pendingCrateWins.add(e.getAsString());
        } catch (Exception ignored) { }
        data.migrateCrates();
    }
    public void setThemedPity(String crateId, int v) {
        // Non-positive values remove the entry, which keeps the map limited to non-zero pity.
        if (v <= 0) themedPity.remove(crateId); else themedPity.put(crateId, v);
    }
    public boolean isCompanionStarterGiven() { return companionStarterGiven; }
    public void setCompanionStarterGiven(boolean v) { this.companionStarterGiven = v; }
    // Raw stored radius: 0 = unset.
    public int getCompanionRoamRaw() { return companionRoam; }
    // Non-positive clears; otherwise clamped to 10..40.
    public void setCompanionRoam(int blocks) {
        // Non-positive input clears the radius; otherwise it is clamped. Example: 5 becomes 10, 60
        // becomes 40, and 0 becomes 0.
        this.companionRoam = blocks <= 0 ? 0 : Math.max(10, Math.min(40, blocks));
    }
    /**
     * Read-only view of the live sorted set.
     */
    public Set<Integer> getCompanionPhaseRewards() { return Collections.unmodifiableSet(companionPhaseRewards); }
    public boolean isCompanionPhaseRewarded(int phase) { return companionPhaseRewards.contains(phase); }
    /**
     * Phases must be positive. Returns false for 0, negatives and already-rewarded phases;
     * fromJson reloads through this method, so the same filter applies.
     */
    public boolean markCompanionPhaseRewarded(int phase) { return phase > 0 && companionPhaseRewards.add(phase); }
    /** True if the phase was marked. */
    public boolean unmarkCompanionPhaseRewarded(int phase) { return companionPhaseRewards.remove(phase); }

    public long getVoteKeys() { return voteKeys; }
    /**
     * Each key and credit setter floors its value at 0.
     */
    public void setVoteKeys(long v) { this.voteKeys = Math.max(0L, v); }
    public void addVoteKeys(long v) { setVoteKeys(voteKeys + v); }
    public long getSuperKeys() { return superKeys; }
    public void setSuperKeys(long v) { this.superKeys = Math.max(0L, v); }
    public int getSuperCredits() { return superCredits; }
    public void setSuperCredits(int v) { this.superCredits = Math.max(0, v); }
    public long getSuperKeysUnseen() { return superKeysUnseen; }
    public void setSuperKeysUnseen(long v) { this.superKeysUnseen = Math.max(0L, v); }
    public VipSponsorship getVipSponsorship() { return vipSponsorship; }

    /**
     * Writes only positive counts, then lets vipSponsorship add its own keys to the same object.
     */
    private void superKeysToJson(JsonObject obj) {
        if (superKeys > 0) obj.addProperty("superKeys", superKeys);
        if (superCredits > 0) obj.addProperty("superCredits", superCredits);
        if (superKeysUnseen > 0) obj.addProperty("superKeysUnseen", superKeysUnseen);
        vipSponsorship.toJson(obj);
    }

    /**
     * Each key has its own try, so one bad value does not skip the others; negative saved values
     * are floored at 0.
     */
    private static void superKeysFromJson(PlayerRankData data, JsonObject obj) {
        try { if (obj.has("superKeys")) data.superKeys = Math.max(0L, obj.get("superKeys").getAsLong()); } catch (Exception ignored) {}
        try { if (obj.has("superCredits")) data.superCredits = Math.max(0, obj.get("superCredits").getAsInt()); } catch (Exception ignored) {}
        try { if (obj.has("superKeysUnseen")) data.superKeysUnseen = Math.max(0L, obj.get("superKeysUnseen").getAsLong()); } catch (Exception ignored) {}
        data.vipSponsorship.fromJson(obj);
    }

    public int getVoteShopPurchased(String offerId) { return voteShopPurchased.getOrDefault(offerId, 0); }
    /**
     * A different week reads 0 without clearing anything.
     */
    public int getVoteShopWeekly(String offerId, String week) {
        return week.equals(voteShopWeek) ? voteShopWeekly.getOrDefault(offerId, 0) : 0;
    }
    public void registerVoteShopPurchase(String offerId, String week) {
        // A new week clears the weekly map before counting. Both counters then gain 1, so the
        // lifetime count keeps growing across weeks. Example: two buys last week and one this week
        // give lifetime 3 and weekly 1.
        if (!week.equals(voteShopWeek)) { voteShopWeek = week; voteShopWeekly.clear(); }
        voteShopPurchased.merge(offerId, 1, Integer::sum);
        voteShopWeekly.merge(offerId, 1, Integer::sum);
    }
    public int getHomeSlotsBonus() { return homeSlotsBonus; }
    public void setHomeSlotsBonus(int v) { this.homeSlotsBonus = Math.max(0, v); }
    public TravelLog getTravelLog() { return travelLog; }
    /**
     * Every access goes through roll() on the stored counters, and callers such as
     * firstTownGiftToday and validateObjective increment the object it returns.
     */
    public WeeklyCounters weekly() { return weeklyCounters.roll(); }
    public int getWarpSlotsBonus() { return warpSlotsBonus; }
    public void setWarpSlotsBonus(int v) { this.warpSlotsBonus = Math.max(0, v); }

    // Removes the colour if present (returns false), otherwise appends it, dropping the oldest beyond 6.
    private static boolean togglePalette(List<Integer> list, int color) {
        // Masking to 24 bits makes colours that differ only in the top byte equal. Example:
        // 0xFF123456 is handled as 0x123456.
        color &= 0xFFFFFF;
        if (list.remove(Integer.valueOf(color))) return false;
        // The seventh distinct colour pushes out the oldest, so a palette never exceeds 6 entries
        // through toggling.
        if (list.size() >= 6) list.remove(0);
        list.add(color);
        return true;
    }

    /**
     * Copies into a new array for callers, so the stored list stays private.
     */
    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    public static final int COMPANION_NAME_MAX = 16;
    /**
     * setGemStyle maps a null or empty id to "default", and toJson omits the value when it is
     * "default".
     */
    private String gemStyle = "default";
    /**
     * The setter accepts any int. toJson writes only values of 0 or more, so any negative value is
     * saved as none.
     */
    private int auraColor = -1;              // -1 = none
    private String emblem = "none";
    /**
     * Saved only when true; the colour list is kept independently of this flag.
     */
    private boolean animatedName = false;
    private final List<Integer> animatedNameColors = new ArrayList<>();
    private boolean bodyAuraEnabled = false;

    public String getEmblem() { return emblem; }
    /**
     * Null or empty ids fall back to "none", which toJson omits.
     */
    public void setEmblem(String id) { this.emblem = id != null && !id.isEmpty() ? id : "none"; }
    public boolean isAnimatedName() { return animatedName; }
    public void setAnimatedName(boolean v) { this.animatedName = v; }
    public List<Integer> getAnimatedNameColors() { return animatedNameColors; }
    public int[] animatedNameColorsArray() {
        int[] a = new int[animatedNameColors.size()];
        for (int i = 0; i < a.length; i++) a[i] = animatedNameColors.get(i);
        return a;
    }
    /**
     * Uses the same 24-bit masking and add-or-remove behaviour as togglePalette, but without the
     * 6-colour limit.
     */
    public boolean toggleAnimatedNameColor(int color) {
        color &= 0xFFFFFF;
        if (animatedNameColors.remove(Integer.valueOf(color))) return false;
        animatedNameColors.add(color);
        return true;
    }
    public void clearAnimatedNameColors() { animatedNameColors.clear(); }
    public boolean isBodyAuraEnabled() { return bodyAuraEnabled; }
    public void setBodyAuraEnabled(boolean v) { this.bodyAuraEnabled = v; }
    public int getAuraColor() { return auraColor; }
    public void setAuraColor(int rgb) { this.auraColor = rgb; }
    public String getGemStyle() { return gemStyle; }
    public void setGemStyle(String id) { this.gemStyle = id != null && !id.isEmpty() ? id : "default"; }

    // ---- Social ----
    private UUID mentor = null;
    /**
     * Replaced as a whole by Mentorship.fromJson when the save has a "parrain" key.
     */
    private Mentorship mentorship = new Mentorship();
    /**
     * Replaced by Marriage.fromJson when the save has a "mariage" key.
     */
    private Marriage marriage = new Marriage();
    /**
     * Kept within 0..5 by setRestPoints, which the loader also uses.
     */
    private int restPoints = 0;
    /**
     * -1 means no accrual yet; saved only when 0 or more.
     */
    private long restLastAccrualDay = -1;
    /**
     * Day number paired with activeDayMinutes; -1 means unset, and both are saved only while it is
     * 0 or more.
     */
    private long activeDay = -1;
    private int activeDayMinutes = 0;
    private String voyagerWeek = "";
    /**
     * Bit mask of days within voyagerWeek, limited to 7 bits by setVoyager.
     */
    private int voyagerDays = 0;
    private String voyagerStampedWeek = "";
    /**
     * Most recent keys in insertion order, at most 16 (see useLanternKey).
     */
    private final List<String> lanternKeys = new ArrayList<>();

    public UUID getMentor() { return mentor; }
    public void setMentor(UUID mentor) { this.mentor = mentor; }
    public Mentorship getMentorship() { return mentorship; }
    public Marriage getMarriage() { return marriage; }
    public int getRestPoints() { return restPoints; }
    /**
     * Clamps to 0..5.
     */
    public void setRestPoints(int v) { this.restPoints = Math.max(0, Math.min(5, v)); }
    public long getRestLastAccrualDay() { return restLastAccrualDay; }
    public void setRestLastAccrualDay(long day) { this.restLastAccrualDay = day; }
    public long getActiveDay() { return activeDay; }
    public int getActiveDayMinutes() { return activeDayMinutes; }
    /**
     * The day and its minutes are set together, so the minutes always belong to the stored day;
     * negative minutes become 0.
     */
    public void setActiveDay(long day, int minutes) { this.activeDay = day; this.activeDayMinutes = Math.max(0, minutes); }
    public String getVoyagerWeek() { return voyagerWeek; }
    public int getVoyagerDays() { return voyagerDays; }
    // days is a 7-bit mask.
    public void setVoyager(String week, int days) { this.voyagerWeek = week == null ? "" : week; this.voyagerDays = days & 0x7F; }
    public String getVoyagerStampedWeek() { return voyagerStampedWeek; }
    /**
     * Null becomes "", which also means nothing to save.
     */
    public void setVoyagerStampedWeek(String w) { this.voyagerStampedWeek = w == null ? "" : w; }
    /** Records a key once (keeps the last 16). True when newly recorded. */
    public boolean useLanternKey(String key) {
        // Refuses null, empty and already-recorded keys. The while loop trims the oldest until
        // there is room, so even an oversized list ends at 16 after the add.
        if (key == null || key.isEmpty() || lanternKeys.contains(key)) return false;
        while (lanternKeys.size() >= 16) lanternKeys.remove(0);
        lanternKeys.add(key);
        return true;
    }
    public boolean hasLanternKey(String key) { return key != null && lanternKeys.contains(key); }

    /**
     * Uses the keys "parrain" and "mariage" for mentorship and marriage. activeDayMin and
     * voyagerDays are written only with their parent key, which keeps each pair together.
     */
    private void writeRestAndMentorship(JsonObject obj) {
        if (!mentorship.isEmpty()) obj.add("parrain", mentorship.toJson());
        if (!marriage.isEmpty()) obj.add("mariage", marriage.toJson());
        if (restPoints > 0) obj.addProperty("restPoints", restPoints);
        if (restLastAccrualDay >= 0) obj.addProperty("restLastAccrualDay", restLastAccrualDay);
        if (activeDay >= 0) {
            obj.addProperty("activeDay", activeDay);
            obj.addProperty("activeDayMin", activeDayMinutes);
        }
        if (!voyagerWeek.isEmpty()) {
            obj.addProperty("voyagerWeek", voyagerWeek);
            obj.addProperty("voyagerDays", voyagerDays);
        }
        if (!voyagerStampedWeek.isEmpty()) obj.addProperty("voyagerStamped", voyagerStampedWeek);
        if (!lanternKeys.isEmpty()) {
            JsonArray a = new JsonArray();
            for (String k : lanternKeys) a.add(k);
            obj.add("lanternKeys", a);
        }
    }

    /**
     * Mentorship and marriage are read outside the try, so a failure there is not caught here. The
     * other keys share one try, and a bad value skips the keys after it; lantern keys reload
     * through useLanternKey, so the dedupe and 16-key cap apply.
     */
    private static void readRestAndMentorship(PlayerRankData data, JsonObject obj) {
        if (obj.has("parrain")) data.mentorship = Mentorship.fromJson(obj.get("parrain"));
        if (obj.has("mariage")) data.marriage = Marriage.fromJson(obj.get("mariage"));
        try {
            if (obj.has("restPoints")) data.setRestPoints(obj.get("restPoints").getAsInt());
            if (obj.has("restLastAccrualDay")) data.restLastAccrualDay = obj.get("restLastAccrualDay").getAsLong();
            if (obj.has("activeDay")) data.setActiveDay(obj.get("activeDay").getAsLong(),
                    obj.has("activeDayMin") ? obj.get("activeDayMin").getAsInt() : 0);
            if (obj.has("voyagerWeek")) data.setVoyager(obj.get("voyagerWeek").getAsString(),
                    obj.has("voyagerDays") ? obj.get("voyagerDays").getAsInt() : 0);
            if (obj.has("voyagerStamped")) data.voyagerStampedWeek = obj.get("voyagerStamped").getAsString();
            if (obj.has("lanternKeys"))
                for (JsonElement e : obj.getAsJsonArray("lanternKeys")) data.useLanternKey(e.getAsString());
        } catch (RuntimeException ignored) {}
    }

    // ---- Weekly quests ----
    private String weeklyBaselineWeek = "";   // "" = not initialized
    /**
     * Paired with weeklyBaselineWeek and saved only while that week is set.
     */
    private long weeklyBaselineValue = 0L;
    /**
     * "" means no claim has been recorded; saved only when non-empty.
     */
    private String weeklyClaimedWeek = "";

    public String getWeeklyBaselineWeek() { return weeklyBaselineWeek; }
    public long getWeeklyBaselineValue() { return weeklyBaselineValue; }
    /**
     * Week and value are set together so the value always belongs to the stored week.
     */
    public void setWeeklyBaseline(String week, long value) { this.weeklyBaselineWeek = week; this.weeklyBaselineValue = value; }
    public String getWeeklyClaimedWeek() { return weeklyClaimedWeek; }
    public void setWeeklyClaimedWeek(String week) { this.weeklyClaimedWeek = week; }

    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public void setPlayerName(String playerName) { this.playerName = playerName; }
    public int getGradeIndex() { return gradeIndex; }
    public void setGradeIndex(int gradeIndex) { this.gradeIndex = gradeIndex; }
    public VipTier getVipTier() { return vipTier; }
    public void setVipTier(VipTier vipTier) { this.vipTier = vipTier; }
    public long getVipExpiry() { return vipExpiry; }
    public void setVipExpiry(long vipExpiry) { this.vipExpiry = vipExpiry; }
    /**
     * A vipExpiry of 0 never expires; otherwise the VIP counts as expired from that millisecond
     * on.
     */
    public boolean isVipExpired() { return vipExpiry > 0 && System.currentTimeMillis() >= vipExpiry; }
    public int getSupporterMonths() { return supporterMonths; }
    /**
     * Clamps into 0..1200.
     */
    public void setSupporterMonths(int months) { this.supporterMonths = Math.max(0, Math.min(1200, months)); }
    public StaffRank getStaffRank() { return staffRank; }
    public void setStaffRank(StaffRank staffRank) { this.staffRank = staffRank; }
    public long getLastPeerValidationAt() { return lastPeerValidationAt; }
    public void setLastPeerValidationAt(long lastPeerValidationAt) { this.lastPeerValidationAt = lastPeerValidationAt; }
    public long getLastPeerValidationReceivedAt() { return lastPeerValidationReceivedAt; }
    public void setLastPeerValidationReceivedAt(long lastPeerValidationReceivedAt) { this.lastPeerValidationReceivedAt = lastPeerValidationReceivedAt; }

    /**
     * getOrDefault returns 0 even for a map that is missing a type.
     */
    public long getStat(StatType type) { return stats.getOrDefault(type, 0L); }
    public void setStat(StatType type, long value) { stats.put(type, value); }
    /**
     * merge adds to the current value or inserts amount when the type is absent.
     */
    public void addStat(StatType type, long amount) { stats.merge(type, amount, Long::sum); }
    public EnumMap<StatType, Long> getStats() { return stats; }
    public List<String> getPendingVoteRewards() { return pendingVoteRewards; }
    /**
     * Appends without deduplication, so the same template queued twice is stored twice.
     */
    public void queuePendingVoteReward(String commandTemplate) { pendingVoteRewards.add(commandTemplate); }
    public Set<Long> getVisitedChunks() { return visitedChunks; }
    public void addVisitedChunk(long chunkKey) {
        // The stat is refreshed only when the chunk is new, keeping it equal to the set size.
        if (visitedChunks.add(chunkKey)) stats.put(StatType.UNIQUE_CHUNKS_VISITED, (long) visitedChunks.size());
    }
    public Set<String> getLoginDays() { return loginDays; }
    public void addLoginDay(String dayStr) {
        // Same rule as addVisitedChunk: a repeated day changes nothing.
        if (loginDays.add(dayStr)) stats.put(StatType.DISTINCT_LOGIN_DAYS, (long) loginDays.size());
    }
    public long getLastLoginTimestamp() { return lastLoginTimestamp; }
    public void setLastLoginTimestamp(long lastLoginTimestamp) { this.lastLoginTimestamp = lastLoginTimestamp; }

    // Epoch ms of the last logout (0 = none).
    private long lastLogoutTimestamp = 0L;
    // Last known position; empty dim = none.
    private String lastDim = "";
    private double lastX, lastY, lastZ;
    private float lastYaw, lastPitch;
    private double lastKnownBalance;
    private long lastVerificationCallAt = 0L;
    private String lastCalledObjectiveId = "";

    // ---- Return point ----
    private boolean hasReturnPoint = false;
    private String returnDim = "";
    private double returnX, returnY, returnZ;
    private float returnYaw, returnPitch;
    private String returnKind = "";
    /**
     * Kind value that marks a return point as an event return for isEventReturn.
     */
    public static final String RETURN_EVENT = "event";
    private UUID gotoOwner = null;
    private String gotoObjective = "";
    /**
     * 0 means no scheduled return; clearScheduledReturn restores that value.
     */
    private long scheduledReturnAt = 0L;

    public long getLastLogoutTimestamp() { return lastLogoutTimestamp; }
    public void setLastLogoutTimestamp(long t) { this.lastLogoutTimestamp = t; }
    /**
     * A position counts as set only when the dimension string is non-empty.
     */
    public boolean hasLastPosition() { return lastDim != null && !lastDim.isEmpty(); }
    public String getLastDim() { return lastDim; }
    public double getLastX() { return lastX; }
    public double getLastY() { return lastY; }
    public double getLastZ() { return lastZ; }
    public float getLastYaw() { return lastYaw; }
    public float getLastPitch() { return lastPitch; }
    public void setLastPosition(String dim, double x, double y, double z, float yaw, float pitch) {
        // A null dimension is stored as "", which also hides the coordinates from hasLastPosition
        // and toJson.
        lastDim = dim == null ? "" : dim;
        lastX = x; lastY = y; lastZ = z; lastYaw = yaw; lastPitch = pitch;
    }
    public long getLastVerificationCallAt() { return lastVerificationCallAt; }
    public void setLastVerificationCallAt(long t) { this.lastVerificationCallAt = t; }
    public String getLastCalledObjectiveId() { return lastCalledObjectiveId; }
    public void setLastCalledObjectiveId(String id) { this.lastCalledObjectiveId = id == null ? "" : id; }

    public boolean hasReturnPoint() { return hasReturnPoint; }
    public String getReturnDim() { return returnDim; }
    public double getReturnX() { return returnX; }
    public double getReturnY() { return returnY; }
    public double getReturnZ() { return returnZ; }
    public float getReturnYaw() { return returnYaw; }
    public float getReturnPitch() { return returnPitch; }
    public void setReturnPoint(String dim, double x, double y, double z, float yaw, float pitch) {
        // Setting a new point clears the kind, so a caller that needs an event return must call
        // setReturnKind afterwards.
        hasReturnPoint = true;
        returnDim = dim;
        returnX = x; returnY = y; returnZ = z; returnYaw = yaw; returnPitch = pitch;
        returnKind = "";
    }
    /**
     * The coordinates stay in their fields, but the false flag hides them from toJson and
     * isEventReturn.
     */
    public void clearReturnPoint() { hasReturnPoint = false; returnKind = ""; }
    public void setReturnKind(String kind) { this.returnKind = kind == null ? "" : kind; }
    /**
     * True only while a return point exists and its kind is RETURN_EVENT.
     */
    public boolean isEventReturn() { return hasReturnPoint && RETURN_EVENT.equals(returnKind); }
    private void readReturnKind(JsonObject rp) {
        // Called by fromJson after setReturnPoint, because setReturnPoint resets the kind.
        if (rp.has("kind")) returnKind = rp.get("kind").getAsString();
    }
    public UUID getGotoOwner() { return gotoOwner; }
    public String getGotoObjective() { return gotoObjective; }
    public void setGotoTarget(UUID owner, String objectiveId) {
        gotoOwner = owner;
        // A null objective is stored as "", so getGotoObjective never returns null.
        gotoObjective = objectiveId == null ? "" : objectiveId;
    }
    public void clearGotoTarget() { gotoOwner = null; gotoObjective = ""; }
    public long getScheduledReturnAt() { return scheduledReturnAt; }
    public void setScheduledReturnAt(long whenMs) { this.scheduledReturnAt = whenMs; }
    public void clearScheduledReturn() { scheduledReturnAt = 0L; }
    public double getLastKnownBalance() { return lastKnownBalance; }
    public void setLastKnownBalance(double lastKnownBalance) { this.lastKnownBalance = lastKnownBalance; }

    public void validateObjective(String id) {
        // Only a first validation bumps the weekly objective counter and marks the notifier dirty,
        // so repeats have no side effects.
        if (validatedObjectives.add(id)) {
            weekly().objectives++;
            ValidationPendingNotifier.markDirty();
        }
    }

    public void unvalidateObjective(String id) {
        // Unvalidating does not decrement the weekly counter; it only marks the notifier dirty
        // when the id was present.
        if (validatedObjectives.remove(id)) {
            ValidationPendingNotifier.markDirty();
        }
    }

    public boolean isObjectiveValidated(String id) { return validatedObjectives.contains(id); }
    public Set<String> getValidatedObjectives() { return validatedObjectives; }

    // Grade id read from the save, and the index it resolved to.
    private transient String gradeAnchor;
    /**
     * Index that gradeAnchor resolved to at load time, or -1 when the save had no anchor.
     */
    private transient int anchorIndex = -1;

    /**
     * Normally writes the id for the current index. When the saved anchor does not resolve and
     * gradeIndex has not changed since loading, it writes the saved anchor back unchanged.
     * Example: saved anchor "x" is unknown and gradeIndex stays 3, so "x" is rewritten; after
     * promotion to 4, idAt(4) is written instead. A null id writes no "gradeId".
     */
    private void writeGradeAnchor(JsonObject obj) {
        String id = GradeAnchor.idAt(gradeIndex);
        // Keep an unresolved anchor from the save as long as the index has not changed.
        if (gradeAnchor != null && gradeIndex == anchorIndex && GradeAnchor.indexOf(gradeAnchor) < 0) id = gradeAnchor;
        if (id != null) obj.addProperty("gradeId", id);
    }

    /**
     * Must run after gradeIndex is read, as fromJson does. A non-primitive "gradeId" is ignored,
     * and an unresolved id keeps the raw index while remembering the anchor for writeGradeAnchor.
     */
    private void readGradeAnchor(JsonObject obj) {
        if (obj.has("gradeId") && obj.get("gradeId").isJsonPrimitive()) {
            gradeAnchor = obj.get("gradeId").getAsString();
            int at = GradeAnchor.indexOf(gradeAnchor);
            if (at >= 0) gradeIndex = at; // otherwise keep the gradeIndex already read
            anchorIndex = gradeIndex;
        }
    }

    /**
     * uuid, name, gradeIndex, lastLogin, stats, loginDays and validatedObjectives are always
     * written. Nearly every other field is written only when it differs from its default, and
     * fromJson restores the same defaults for absent keys. Visited chunks are excluded and saved
     * through chunksToJson.
     */
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("uuid", playerUuid.toString());
        obj.addProperty("name", playerName);
        obj.addProperty("gradeIndex", gradeIndex);
        // Runs right after gradeIndex so the raw index and its anchor sit side by side.
        writeGradeAnchor(obj);
        // VIP tier and staff rank are stored by id here, while encode sends ordinals.
        if (vipTier != VipTier.NONE) obj.addProperty("vipTier", vipTier.getId());
        if (vipExpiry > 0) obj.addProperty("vipExpiry", vipExpiry);
        if (supporterMonths > 0) obj.addProperty("supporterMonths", supporterMonths);
        if (staffRank != StaffRank.NONE) obj.addProperty("staffRank", staffRank.getId());
        if (lastPeerValidationAt > 0) obj.addProperty("lastPeerValidationAt", lastPeerValidationAt);
        if (lastPeerValidationReceivedAt > 0) obj.addProperty("lastPeerValidationReceivedAt", lastPeerValidationReceivedAt);
        // Always written, so a reload keeps the true last login instead of the fallback to the
        // current time.
        obj.addProperty("lastLogin", lastLoginTimestamp);
        if (lastLogoutTimestamp > 0) obj.addProperty("lastLogout", lastLogoutTimestamp);
        if (hasLastPosition()) {
            JsonObject pos = new JsonObject();
            pos.addProperty("dim", lastDim);
            pos.addProperty("x", lastX);
            pos.addProperty("y", lastY);
            pos.addProperty("z", lastZ);
            pos.addProperty("yaw", lastYaw);
            pos.addProperty("pitch", lastPitch);
            obj.add("lastPos", pos);
        }

        // Keys are enum constant names, so renaming a StatType constant orphans its saved value.
        JsonObject statsObj = new JsonObject();
        for (Map.Entry<StatType, Long> entry : stats.entrySet()) {
            statsObj.addProperty(entry.getKey().name(), entry.getValue());
        }
        obj.add("stats", statsObj);

        JsonArray loginDaysArr = new JsonArray();
        for (String day : loginDays) {
            loginDaysArr.add(day);
        }
        obj.add("loginDays", loginDaysArr);

        JsonArray objectivesArr = new JsonArray();
        for (String id : validatedObjectives) {
            objectivesArr.add(id);
        }
        obj.add("validatedObjectives", objectivesArr);

        if (!pendingVoteRewards.isEmpty()) {
            JsonArray pendingArr = new JsonArray();
            for (String cmd : pendingVoteRewards) pendingArr.add(cmd);
            obj.add("pendingVoteRewards", pendingArr);
        }
        // Written only when different from DEFAULT_REPUTATION.
        if (validatorReputation != DEFAULT_REPUTATION) obj.addProperty("validatorReputation", validatorReputation);
        if (!lastReputationRegainDay.isEmpty()) obj.addProperty("lastReputationRegainDay", lastReputationRegainDay);

        if (!likedBy.isEmpty()) {
            JsonObject likedObj = new JsonObject();
            for (Map.Entry<UUID, Integer> e : likedBy.entrySet())
                if (e.getValue() != null && e.getValue() > 0) likedObj.addProperty(e.getKey().toString(), e.getValue());
            if (likedObj.size() > 0) obj.add("likedBy", likedObj);
        }
        // The day and count are written together and only while the count is positive.
        if (likesGivenToday > 0 && !lastLikeDay.isEmpty()) {
            obj.addProperty("lastLikeDay", lastLikeDay);
            obj.addProperty("likesGivenToday", likesGivenToday);
        }

        // Each submission is keyed by its objective id; calledAt and voteCosts are omitted at
        // their empty values.
        if (!submissions.isEmpty()) {
            JsonObject subsObj = new JsonObject();
            for (Map.Entry<String, Submission> e : submissions.entrySet()) {
                Submission s = e.getValue();
                JsonObject so = new JsonObject();
                so.addProperty("dim", s.dimension);
                so.addProperty("x", s.x);
                so.addProperty("y", s.y);
                so.addProperty("z", s.z);
                so.addProperty("createdAt", s.createdAt);
                if (s.calledAt > 0) so.addProperty("calledAt", s.calledAt);
                JsonObject votesObj = new JsonObject();
                for (Map.Entry<UUID, Boolean> v : s.votes.entrySet()) {
                    // Vote values are written as JSON booleans.
                    votesObj.addProperty(v.getKey().toString(), v.getValue());
                }
                so.add("votes", votesObj);
                if (!s.voteCosts.isEmpty()) {
                    JsonObject costsObj = new JsonObject();
                    for (Map.Entry<UUID, Integer> v : s.voteCosts.entrySet()) costsObj.addProperty(v.getKey().toString(), v.getValue());
                    so.add("voteCosts", costsObj);
                }
                subsObj.add(e.getKey(), so);
            }
            obj.add("submissions", subsObj);
        }
        if (!objectiveVoters.isEmpty()) {
            JsonObject votersObj = new JsonObject();
            for (Map.Entry<String, List<UUID>> e : objectiveVoters.entrySet()) {
                JsonArray arr = new JsonArray();
                for (UUID u : e.getValue()) arr.add(u.toString());
                votersObj.add(e.getKey(), arr);
            }
            obj.add("objectiveVoters", votersObj);
        }
        if (!votesGivenTo.isEmpty()) {
            JsonObject vg = new JsonObject();
            for (Map.Entry<UUID, Long> e : votesGivenTo.entrySet()) vg.addProperty(e.getKey().toString(), e.getValue());
            obj.add("votesGivenTo", vg);
        }
        // The day and count are written together, matching the lazy rollover in spendDailyPoints.
        if (votesToday > 0 && !lastVoteDay.isEmpty()) {
            obj.addProperty("lastVoteDay", lastVoteDay);
            obj.addProperty("votesToday", votesToday);
        }
        if (lastTownSanctionAt > 0) obj.addProperty("townSanctionAt", lastTownSanctionAt);
        // Written only when a day is set and something happened that day; the owner list is capped
        // at 32 again on load.
        if (!townRepDay.isEmpty() && (townRepGained > 0 || townRepLost > 0 || !townGiftOwners.isEmpty())) {
            JsonObject town = new JsonObject();
            town.addProperty("day", townRepDay);
            town.addProperty("gained", townRepGained);
            town.addProperty("lost", townRepLost);
            JsonArray owners = new JsonArray();
            for (String s : townGiftOwners) owners.add(s);
            town.add("owners", owners);
            obj.add("townRep", town);
        }
        if (!selectedTitle.isEmpty()) obj.addProperty("selectedTitle", selectedTitle);
        // The glow and particle flags are written only when false, since true is their default.
        if (!glowEnabled) obj.addProperty("glowEnabled", false);
        if (!particlesEnabled) obj.addProperty("particlesEnabled", false);
        // Each style is written only when it differs from the default that its setter restores.
        if (!"auto".equals(trailStyle)) obj.addProperty("fxTrail", trailStyle);
        if (!"none".equals(groundStyle)) obj.addProperty("fxGround", groundStyle);
        // Colours are written as plain ints already masked to 24 bits by the toggles.
        if (!trailColors.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (int c : trailColors) arr.add(c);
            obj.add("fxTrailColors", arr);
        }
        if (trailRainbow) obj.addProperty("fxTrailRainbow", true);
        if (!groundColors.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (int c : groundColors) arr.add(c);
            obj.add("fxGroundColors", arr);
        }
        if (groundRainbow) obj.addProperty("fxGroundRainbow", true);
        if (!"none".equals(bodyStyle)) obj.addProperty("fxBody", bodyStyle);
        if (!bodyColors.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (int c : bodyColors) arr.add(c);
            obj.add("fxBodyColors", arr);
        }
        if (bodyRainbow) obj.addProperty("fxBodyRainbow", true);
        if (!"eclat".equals(killStyle)) obj.addProperty("fxKill", killStyle);
        if (!killColors.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (int c : killColors) arr.add(c);
            obj.add("fxKillColors", arr);
        }
        if (killRainbow) obj.addProperty("fxKillRainbow", true);
        if (!"classique".equals(actionStyle)) obj.addProperty("fxAction", actionStyle);
        if (!actionColors.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (int c : actionColors) arr.add(c);
            obj.add("fxActionColors", arr);
        }
        if (actionRainbow) obj.addProperty("fxActionRainbow", true);
        // 2 is the default rate and is omitted.
        if (fxRate != 2) obj.addProperty("fxRate", fxRate);
        if (!cosmeticUnlocks.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String u : cosmeticUnlocks) arr.add(u);
            obj.add("fxUnlocks", arr);
        }
        // Writes only non-default card fields.
        writeCard(obj);
        if (!armorSkin.isEmpty()) obj.addProperty("armorSkin", armorSkin);
        if (!armorSkinsOwned.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String u : armorSkinsOwned) arr.add(u);
            obj.add("armorSkinsOwned", arr);
        }
        if (!armorCrates.isEmpty()) {
            JsonObject crates = new JsonObject();
            for (Map.Entry<String, Integer> e : armorCrates.entrySet())
                if (e.getValue() != null && e.getValue() > 0) crates.addProperty(e.getKey(), e.getValue());
            if (crates.size() > 0) obj.add("armorCrates", crates);
        }
        if (armorFragments > 0) obj.addProperty("armorFragments", armorFragments);
        if (armorPity > 0) obj.addProperty("armorPity", armorPity);
        // The crate day and count are written together and only while the count is positive.
        if (armorCratesToday > 0 && !armorCrateDay.isEmpty()) {
            obj.addProperty("armorCrateDay", armorCrateDay);
            obj.addProperty("armorCratesToday", armorCratesToday);
        }
        // -1 means no best grade yet, so only 0 or more is saved.
        if (armorBestGrade >= 0) obj.addProperty("armorBestGrade", armorBestGrade);
        if (armorCratesUnseen > 0) obj.addProperty("armorCratesUnseen", armorCratesUnseen);
        if (voteCratesUnseen > 0) obj.addProperty("voteCratesUnseen", voteCratesUnseen);
        if (!armorRallyPaid.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String u : armorRallyPaid) arr.add(u);
            obj.add("armorRallyPaid", arr);
        }
        if (!weaponSkinsOwned.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String u : weaponSkinsOwned) arr.add(u);
            obj.add("weaponSkinsOwned", arr);
        }
        if (weaponPity > 0) obj.addProperty("weaponPity", weaponPity);
        // Always writes crateLayout, whose value migrateCrates sets after each load.
        writeCrateLayout(obj);
        if (!mountsOwned.isEmpty()) {
            JsonObject m = new JsonObject();
            for (Map.Entry<String, Set<String>> e : mountsOwned.entrySet()) {
                JsonArray arr = new JsonArray();
                // Empty coat arrays are still written, so ownership of a mount without coats
                // survives a reload.
                for (String u : e.getValue()) arr.add(u);
                m.add(e.getKey(), arr);
            }
            obj.add("mounts", m);
        }
        if (!mountCoat.isEmpty()) {
            JsonObject m = new JsonObject();
            for (Map.Entry<String, String> e : mountCoat.entrySet()) m.addProperty(e.getKey(), e.getValue());
            obj.add("mountCoat", m);
        }
        // Saved only when positive.
        if (mountsVersion > 0) obj.addProperty("mountsVersion", mountsVersion);
        if (!emotesOwned.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String u : emotesOwned) arr.add(u);
            obj.add("emotes", arr);
        }
        if (!companionsOwned.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String u : companionsOwned) arr.add(u);
            obj.add("companionsOwned", arr);
        }
        // Summoned companions are saved in order; on load they are kept only if owned, distinct
        // and within the limit of 9.
        if (!activeCompanions.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String u : activeCompanions) arr.add(u);
            obj.add("activeCompanions", arr);
        }
        if (!companionNames.isEmpty()) {
            JsonObject m = new JsonObject();
            for (Map.Entry<String, String> e : companionNames.entrySet())
                if (e.getValue() != null && !e.getValue().isEmpty()) m.addProperty(e.getKey(), e.getValue());
            if (m.size() > 0) obj.add("companionNames", m);
        }
        if (companionPity > 0) obj.addProperty("companionPity", companionPity);
        if (!themedPity.isEmpty()) {
            JsonObject tp = new JsonObject();
            for (Map.Entry<String, Integer> e : themedPity.entrySet())
                if (e.getValue() != null && e.getValue() > 0) tp.addProperty(e.getKey(), e.getValue());
            if (tp.size() > 0) obj.add("themedPity", tp);
        }
        if (companionStarterGiven) obj.addProperty("companionStarterGiven", true);
        if (companionRoam > 0) obj.addProperty("companionRoam", companionRoam);
        if (!companionPhaseRewards.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (int ph : companionPhaseRewards) arr.add(ph);
            obj.add("companionPhaseRewards", arr);
        }
        if (!companionBonds.isEmpty()) {
            JsonObject m = new JsonObject();
            for (Map.Entry<String, CompanionBond> e : companionBonds.entrySet()) {
                CompanionBond b = e.getValue();
                // A bond with no points and no favFound is skipped, so its per-day progress is not
                // saved.
                if (b == null || (b.points <= 0 && !b.favFound)) continue;
                JsonObject o = new JsonObject();
                // Short keys: p points, d day, m minutes, pet, fed, ff favFound and fp friendPets.
                o.addProperty("p", b.points);
                if (!b.day.isEmpty()) o.addProperty("d", b.day);
                if (b.minutes > 0) o.addProperty("m", b.minutes);
                if (b.petted) o.addProperty("pet", true);
                if (b.fed) o.addProperty("fed", true);
                if (b.favFound) o.addProperty("ff", true);
                if (!b.friendPets.isEmpty()) {
                    JsonArray fp = new JsonArray();
                    for (String u : b.friendPets) fp.add(u);
                    o.add("fp", fp);
                }
                m.add(e.getKey(), o);
            }
            if (m.size() > 0) obj.add("companionBonds", m);
        }
        if (voteKeys > 0) obj.addProperty("voteKeys", voteKeys);
        // Writes the super keys, super credits and sponsorship data into the same top-level
        // object.
        superKeysToJson(obj);
        if (!voteShopPurchased.isEmpty()) {
            JsonObject m = new JsonObject();
            for (Map.Entry<String, Integer> e : voteShopPurchased.entrySet())
                if (e.getValue() != null && e.getValue() > 0) m.addProperty(e.getKey(), e.getValue());
            if (m.size() > 0) obj.add("voteShopPurchased", m);
        }
        // The weekly map is written only with its week key, since counts without a week could not
        // be matched later.
        if (!voteShopWeek.isEmpty() && !voteShopWeekly.isEmpty()) {
            obj.addProperty("voteShopWeek", voteShopWeek);
            JsonObject m = new JsonObject();
            for (Map.Entry<String, Integer> e : voteShopWeekly.entrySet())
                if (e.getValue() != null && e.getValue() > 0) m.addProperty(e.getKey(), e.getValue());
            obj.add("voteShopWeekly", m);
        }
        if (homeSlotsBonus > 0) obj.addProperty("homeSlotsBonus", homeSlotsBonus);
        if (warpSlotsBonus > 0) obj.addProperty("warpSlotsBonus", warpSlotsBonus);
        // TravelLog and WeeklyCounters serialize themselves and are skipped while empty.
        if (!travelLog.isEmpty()) obj.add("travel", travelLog.toJson());
        if (!weeklyCounters.isEmpty()) obj.add("weekAct", weeklyCounters.toJson());
        if (hasReturnPoint) {
            JsonObject rp = new JsonObject();
            rp.addProperty("dim", returnDim);
            rp.addProperty("x", returnX);
            rp.addProperty("y", returnY);
            rp.addProperty("z", returnZ);
            rp.addProperty("yaw", returnYaw);
            rp.addProperty("pitch", returnPitch);
            // The kind is written inside the return point and only when set.
            if (!returnKind.isEmpty()) rp.addProperty("kind", returnKind);
            obj.add("returnPoint", rp);
        }
        // Negative aura colours, including the -1 default, are not written.
        if (auraColor >= 0) obj.addProperty("auraColor", auraColor);
        if (!"default".equals(gemStyle)) obj.addProperty("gemStyle", gemStyle);
        if (!"none".equals(emblem)) obj.addProperty("emblem", emblem);
        if (animatedName) obj.addProperty("animatedName", true);
        if (!animatedNameColors.isEmpty()) {
            JsonArray colArr = new JsonArray();
            for (int c : animatedNameColors) colArr.add(c);
            obj.add("animatedNameColors", colArr);
        }
        if (bodyAuraEnabled) obj.addProperty("bodyAura", true);
        // The mentor UUID is written at the top level, separately from the "parrain" mentorship
        // object.
        if (mentor != null) obj.addProperty("mentor", mentor.toString());
        writeRestAndMentorship(obj);
        if (!weeklyBaselineWeek.isEmpty()) {
            obj.addProperty("weeklyBaselineWeek", weeklyBaselineWeek);
            obj.addProperty("weeklyBaselineValue", weeklyBaselineValue);
        }
        if (!weeklyClaimedWeek.isEmpty()) obj.addProperty("weeklyClaimedWeek", weeklyClaimedWeek);
        // Written only when it differs from DEFAULT_CIVISME.
        if (civismeScore != DEFAULT_CIVISME) obj.addProperty("civismeScore", civismeScore);
        if (!lastCivismeHealDay.isEmpty()) obj.addProperty("lastCivismeHealDay", lastCivismeHealDay);
        if (!sanctions.isEmpty()) {
            // nextSanctionId is saved only with sanctions; fromJson rebuilds it from the loaded
            // ids in any case.
            obj.addProperty("nextSanctionId", nextSanctionId);
            JsonArray sanctionsArr = new JsonArray();
            for (Sanction s : sanctions) sanctionsArr.add(s.toJson());
            obj.add("sanctions", sanctionsArr);
        }
        if (!eventBadges.isEmpty()) {
            JsonObject badgesObj = new JsonObject();
            for (Map.Entry<String, Integer> e : eventBadges.entrySet())
                if (e.getValue() != null && e.getValue() > 0) badgesObj.addProperty(e.getKey(), e.getValue());
            if (badgesObj.size() > 0) obj.add("eventBadges", badgesObj);
        }
        if (newcomersWelcomed > 0) obj.addProperty("newcomersWelcomed", newcomersWelcomed);
        if (newcomerTagHidden) obj.addProperty("newcomerTagHidden", true);
        if (validationsAccepted > 0) obj.addProperty("validationsAccepted", validationsAccepted);
        if (!homes.isEmpty()) {
            JsonObject homesObj = new JsonObject();
            // Home names are written as stored, which setHome keeps lower-cased.
            for (Map.Entry<String, HomeLocation> e : homes.entrySet()) homesObj.add(e.getKey(), e.getValue().toJson());
            obj.add("homes", homesObj);
        }

        return obj;
    }

    /**
     * Separate from toJson so the chunk set can be stored on its own; loadChunksFromJson is the
     * counterpart.
     */
    public JsonArray chunksToJson() {
        JsonArray arr = new JsonArray();
        for (long chunk : visitedChunks) {
            arr.add(chunk);
        }
        return arr;
    }

    /**
     * The order of reads matters: gradeIndex comes before its anchor, crates and pity before
     * readCrateLayout, cosmetic unlocks before the companion mirroring, and sanctions before
     * nextSanctionId. Keys read outside any try must hold the expected JSON type, or the exception
     * reaches the caller and the whole record fails to load.
     */
    public static PlayerRankData fromJson(JsonObject obj) {
        UUID uuid = UUID.fromString(obj.get("uuid").getAsString());
        // A missing name becomes "Unknown"; the uuid has no such fallback.
        String name = obj.has("name") ? obj.get("name").getAsString() : "Unknown";
        PlayerRankData data = new PlayerRankData(uuid, name);
        data.gradeIndex = obj.has("gradeIndex") ? obj.get("gradeIndex").getAsInt() : 0;
        // May replace gradeIndex with the index of a resolvable "gradeId".
        data.readGradeAnchor(obj);
        if (obj.has("vipTier")) {
            // The tier is looked up by its saved id through VipTier.fromId.
            data.vipTier = VipTier.fromId(obj.get("vipTier").getAsString());
        }
        if (obj.has("vipExpiry")) {
            data.vipExpiry = obj.get("vipExpiry").getAsLong();
        }
        if (obj.has("supporterMonths")) {
            data.supporterMonths = obj.get("supporterMonths").getAsInt();
        }
        if (obj.has("staffRank")) {
            data.staffRank = StaffRank.fromId(obj.get("staffRank").getAsString());
        }
        if (obj.has("lastPeerValidationAt")) {
            data.lastPeerValidationAt = obj.get("lastPeerValidationAt").getAsLong();
        }
        if (obj.has("lastPeerValidationReceivedAt")) {
            data.lastPeerValidationReceivedAt = obj.get("lastPeerValidationReceivedAt").getAsLong();
        }
        if (obj.has("lastLogout")) data.lastLogoutTimestamp = obj.get("lastLogout").getAsLong();
        // The "lastPos" object must contain all six keys.
        if (obj.has("lastPos")) {
            JsonObject pos = obj.getAsJsonObject("lastPos");
            data.setLastPosition(pos.get("dim").getAsString(), pos.get("x").getAsDouble(), pos.get("y").getAsDouble(),
                    pos.get("z").getAsDouble(), pos.get("yaw").getAsFloat(), pos.get("pitch").getAsFloat());
        }
        // Falls back to the current time, like the constructor, when the key is absent.
        data.lastLoginTimestamp = obj.has("lastLogin") ? obj.get("lastLogin").getAsLong() : System.currentTimeMillis();

        // Only names of current StatType constants are read, so unknown keys are ignored and
        // missing types keep 0.
        if (obj.has("stats")) {
            JsonObject statsObj = obj.getAsJsonObject("stats");
            for (StatType type : StatType.values()) {
                if (statsObj.has(type.name())) {
                    data.stats.put(type, statsObj.get(type.name()).getAsLong());
                }
            }
        }

        // Saved days are added to the set that the constructor created empty.
        if (obj.has("loginDays")) {
            for (JsonElement elem : obj.getAsJsonArray("loginDays")) {
                data.loginDays.add(elem.getAsString());
            }
            // Restaurer le compteur de stats depuis le Set
            data.stats.put(StatType.DISTINCT_LOGIN_DAYS, (long) data.loginDays.size());
        }

        if (obj.has("validatedObjectives")) {
            for (JsonElement elem : obj.getAsJsonArray("validatedObjectives")) {
                data.validatedObjectives.add(elem.getAsString());
            }
        }

        if (obj.has("pendingVoteRewards")) {
            for (JsonElement elem : obj.getAsJsonArray("pendingVoteRewards")) {
                data.pendingVoteRewards.add(elem.getAsString());
            }
        }
        // The reputation and regen day are taken as saved.
        if (obj.has("validatorReputation")) data.validatorReputation = obj.get("validatorReputation").getAsInt();
        if (obj.has("lastReputationRegainDay")) data.lastReputationRegainDay = obj.get("lastReputationRegainDay").getAsString();
        // Likes: a {uuid: count} map, or a legacy UUID array where each entry counts once.
        if (obj.has("likedBy")) {
            JsonElement liked = obj.get("likedBy");
            // In the object form, non-positive counts are dropped and entries with a bad UUID or
            // count are skipped one by one. In the array form each occurrence adds 1, so [A, A, B]
            // loads as A: 2 and B: 1.
            if (liked.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : liked.getAsJsonObject().entrySet()) {
                    try {
                        int n = e.getValue().getAsInt();
                        if (n > 0) data.likedBy.put(UUID.fromString(e.getKey()), n);
                    } catch (IllegalArgumentException | IllegalStateException ignored) {}
                }
            } else if (liked.isJsonArray()) {
                for (JsonElement elem : liked.getAsJsonArray()) {
                    try { data.likedBy.merge(UUID.fromString(elem.getAsString()), 1, Integer::sum); } catch (IllegalArgumentException ignored) {}
                }
            }
        }
        if (obj.has("lastLikeDay")) data.lastLikeDay = obj.get("lastLikeDay").getAsString();
        if (obj.has("likesGivenToday")) data.likesGivenToday = obj.get("likesGivenToday").getAsInt();
        // Missing submission fields default to the overworld, position 0 and createdAt 0. Vote and
        // cost keys must be UUID strings, since they are parsed without a try.
        if (obj.has("submissions")) {
            JsonObject subsObj = obj.getAsJsonObject("submissions");
            for (Map.Entry<String, JsonElement> e : subsObj.entrySet()) {
                JsonObject so = e.getValue().getAsJsonObject();
                Submission s = new Submission(
                        so.has("dim") ? so.get("dim").getAsString() : "minecraft:overworld",
                        so.has("x") ? so.get("x").getAsInt() : 0,
                        so.has("y") ? so.get("y").getAsInt() : 0,
                        so.has("z") ? so.get("z").getAsInt() : 0,
                        so.has("createdAt") ? so.get("createdAt").getAsLong() : 0L);
                if (so.has("calledAt")) s.calledAt = so.get("calledAt").getAsLong();
                if (so.has("votes")) {
                    JsonObject votesObj = so.getAsJsonObject("votes");
                    for (Map.Entry<String, JsonElement> v : votesObj.entrySet()) {
                        s.votes.put(UUID.fromString(v.getKey()), v.getValue().getAsBoolean());
                    }
                }
                if (so.has("voteCosts")) {
                    JsonObject costsObj = so.getAsJsonObject("voteCosts");
                    for (Map.Entry<String, JsonElement> v : costsObj.entrySet()) {
                        s.voteCosts.put(UUID.fromString(v.getKey()), v.getValue().getAsInt());
                    }
                }
                data.submissions.put(e.getKey(), s);
            }
        }
        // Each objective's voters become a fresh mutable list.
        if (obj.has("objectiveVoters")) {
            JsonObject votersObj = obj.getAsJsonObject("objectiveVoters");
            for (Map.Entry<String, JsonElement> e : votersObj.entrySet()) {
                List<UUID> list = new ArrayList<>();
                for (JsonElement elem : e.getValue().getAsJsonArray()) {
                    list.add(UUID.fromString(elem.getAsString()));
                }
                data.objectiveVoters.put(e.getKey(), list);
            }
        }
        if (obj.has("votesGivenTo")) {
            JsonObject vg = obj.getAsJsonObject("votesGivenTo");
            for (Map.Entry<String, JsonElement> e : vg.entrySet()) {
                data.votesGivenTo.put(UUID.fromString(e.getKey()), e.getValue().getAsLong());
            }
        }
        // Read as saved; the next spend or read compares this day with the caller's day.
        if (obj.has("lastVoteDay")) data.lastVoteDay = obj.get("lastVoteDay").getAsString();
        if (obj.has("votesToday")) data.votesToday = obj.get("votesToday").getAsInt();
        if (obj.has("townSanctionAt")) {
            // Negative or unreadable values fall back to 0 or are skipped.
            try { data.lastTownSanctionAt = Math.max(0L, obj.get("townSanctionAt").getAsLong()); } catch (RuntimeException ignored) {}
        }
        // Town reputation — defensive so a corrupt value can't drop the save.
        if (obj.has("townRep") && obj.get("townRep").isJsonObject()) {
            try {
                JsonObject town = obj.getAsJsonObject("townRep");
                // Counts are floored at 0, and any failure keeps whatever was read before it.
                data.townRepDay = town.has("day") ? town.get("day").getAsString() : "";
                data.townRepGained = town.has("gained") ? Math.max(0, town.get("gained").getAsInt()) : 0;
                data.townRepLost = town.has("lost") ? Math.max(0, town.get("lost").getAsInt()) : 0;
                if (town.has("owners") && town.get("owners").isJsonArray())
                    for (JsonElement el : town.getAsJsonArray("owners")) {
                        // The 32-owner bound matches the cap in firstTownGiftToday.
                        if (data.townGiftOwners.size() >= 32) break; // bound a corrupt/edited save
                        data.townGiftOwners.add(el.getAsString());
                    }
            } catch (RuntimeException ignored) {}
        }
        // Read as saved; an absent key leaves the empty default, meaning no title.
        if (obj.has("selectedTitle")) data.selectedTitle = obj.get("selectedTitle").getAsString();

        if (obj.has("glowEnabled")) data.glowEnabled = obj.get("glowEnabled").getAsBoolean();
        if (obj.has("particlesEnabled")) data.particlesEnabled = obj.get("particlesEnabled").getAsBoolean();
        // Older saves used "particleStyle"/"particleShape".
        if (obj.has("fxTrail")) {
            data.trailStyle = obj.get("fxTrail").getAsString();
        } else if (obj.has("particleStyle")) {
            data.trailStyle = Cosmetics.legacyTrail(obj.get("particleStyle").getAsString());
        }
        // The current key "fxGround" takes precedence over the older "particleShape".
        if (obj.has("fxGround")) {
            data.groundStyle = obj.get("fxGround").getAsString();
        } else if (obj.has("particleShape")) {
            data.groundStyle = Cosmetics.legacyGround(obj.get("particleShape").getAsString());
        }
        // Colours are masked to 24 bits on load, but the six-colour cap is not reapplied here.
        if (obj.has("fxTrailColors")) for (JsonElement e : obj.getAsJsonArray("fxTrailColors"))
            try { data.trailColors.add(e.getAsInt() & 0xFFFFFF); } catch (Exception ignored) {}
        if (obj.has("fxTrailRainbow")) data.trailRainbow = obj.get("fxTrailRainbow").getAsBoolean();
        if (obj.has("fxGroundColors")) for (JsonElement e : obj.getAsJsonArray("fxGroundColors"))
            try { data.groundColors.add(e.getAsInt() & 0xFFFFFF); } catch (Exception ignored) {}
        if (obj.has("fxGroundRainbow")) data.groundRainbow = obj.get("fxGroundRainbow").getAsBoolean();
        if (obj.has("fxBody")) data.bodyStyle = obj.get("fxBody").getAsString();
        if (obj.has("fxBodyColors")) for (JsonElement e : obj.getAsJsonArray("fxBodyColors"))
            try { data.bodyColors.add(e.getAsInt() & 0xFFFFFF); } catch (Exception ignored) {}
        if (obj.has("fxBodyRainbow")) data.bodyRainbow = obj.get("fxBodyRainbow").getAsBoolean();
        if (obj.has("fxKill")) data.killStyle = obj.get("fxKill").getAsString();
        if (obj.has("fxKillColors")) for (JsonElement e : obj.getAsJsonArray("fxKillColors"))
            try { data.killColors.add(e.getAsInt() & 0xFFFFFF); } catch (Exception ignored) {}
        if (obj.has("fxKillRainbow")) data.killRainbow = obj.get("fxKillRainbow").getAsBoolean();
        if (obj.has("fxAction")) data.actionStyle = obj.get("fxAction").getAsString();
        if (obj.has("fxActionColors")) for (JsonElement e : obj.getAsJsonArray("fxActionColors"))
            try { data.actionColors.add(e.getAsInt() & 0xFFFFFF); } catch (Exception ignored) {}
        if (obj.has("fxActionRainbow")) data.actionRainbow = obj.get("fxActionRainbow").getAsBoolean();
        // Goes through setFxRate, so out-of-range saved rates are clamped to 0..4.
        if (obj.has("fxRate")) data.setFxRate(obj.get("fxRate").getAsInt());
        // Unlocks are added directly, without the premium gate in addCosmeticUnlock.
        if (obj.has("fxUnlocks")) for (JsonElement e : obj.getAsJsonArray("fxUnlocks"))
            try { data.cosmeticUnlocks.add(e.getAsString()); } catch (Exception ignored) {}
        // Card fields are read through their setters, so invalid values fall back to defaults.
        data.readCard(obj);
        if (obj.has("armorSkin")) data.armorSkin = obj.get("armorSkin").getAsString();
        if (obj.has("armorSkinsOwned")) for (JsonElement e : obj.getAsJsonArray("armorSkinsOwned"))
            try { data.armorSkinsOwned.add(e.getAsString()); } catch (Exception ignored) {}
        // Only positive crate counts are kept.
        if (obj.has("armorCrates")) {
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("armorCrates").entrySet())
                try { int n = e.getValue().getAsInt(); if (n > 0) data.armorCrates.put(e.getKey(), n); } catch (Exception ignored) {}
        }
        // Fragment and pity counts are floored at 0; the crate day and counters are taken as
        // saved.
        if (obj.has("armorFragments")) data.armorFragments = Math.max(0, obj.get("armorFragments").getAsInt());
        if (obj.has("armorPity")) data.armorPity = Math.max(0, obj.get("armorPity").getAsInt());
        if (obj.has("armorCrateDay")) data.armorCrateDay = obj.get("armorCrateDay").getAsString();
        if (obj.has("armorCratesToday")) data.armorCratesToday = obj.get("armorCratesToday").getAsInt();
        if (obj.has("armorBestGrade")) data.armorBestGrade = obj.get("armorBestGrade").getAsInt();
        if (obj.has("armorCratesUnseen")) data.armorCratesUnseen = obj.get("armorCratesUnseen").getAsInt();
        // voteCratesUnseen is only floored on load, not capped at 100 000 as its setter does.
        if (obj.has("voteCratesUnseen")) data.voteCratesUnseen = Math.max(0, obj.get("voteCratesUnseen").getAsInt());
        // Rally ids, like skins, are added one by one and bad elements are skipped.
        if (obj.has("armorRallyPaid")) for (JsonElement e : obj.getAsJsonArray("armorRallyPaid"))
            try { data.armorRallyPaid.add(e.getAsString()); } catch (Exception ignored) {}
        if (obj.has("weaponSkinsOwned")) for (JsonElement e : obj.getAsJsonArray("weaponSkinsOwned"))
            try { data.weaponSkinsOwned.add(e.getAsString()); } catch (Exception ignored) {}
        // Floored at 0 like the armor pity.
        if (obj.has("weaponPity")) data.weaponPity = Math.max(0, obj.get("weaponPity").getAsInt());
        // Mounts: {mountId: [coatId, ...]}; capped at 128 mounts / 64 coats each.
        if (obj.has("mounts") && obj.get("mounts").isJsonObject()) {
            // Empty mount ids are skipped. A bad coat array keeps the coats read so far and still
            // grants the mount.
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("mounts").entrySet()) {
                if (e.getKey().isEmpty()) continue;
                if (data.mountsOwned.size() >= 128) break;
                Set<String> coats = new LinkedHashSet<>();
                try {
                    if (e.getValue().isJsonArray()) for (JsonElement c : e.getValue().getAsJsonArray())
                        if (coats.size() < 64) coats.add(c.getAsString());
                } catch (Exception ignored) {}
                data.mountsOwned.put(e.getKey(), coats);
            }
        }
        if (obj.has("mountCoat") && obj.get("mountCoat").isJsonObject()) {
            // At most 128 equipped coats are restored, and entries whose value is not a string are
            // skipped.
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("mountCoat").entrySet())
                try { if (data.mountCoat.size() < 128) data.mountCoat.put(e.getKey(), e.getValue().getAsString()); } catch (Exception ignored) {}
        }
        try { if (obj.has("mountsVersion")) data.mountsVersion = Math.max(0, obj.get("mountsVersion").getAsInt()); }
        catch (Exception ignored) { }
        // Emotes are added directly, so the PremiumGuard check in addEmote does not run for saved
        // ones; only empty ids and the MAX_EMOTES cap filter them.
        if (obj.has("emotes") && obj.get("emotes").isJsonArray()) {
            for (JsonElement e : obj.getAsJsonArray("emotes")) {
                String id; try { id = e.getAsString(); } catch (Exception ig) { continue; }
                if (id == null || id.isEmpty()) continue;
                if (data.emotesOwned.size() >= MAX_EMOTES) break;
                data.emotesOwned.add(id);
            }
        }
        // Must come before activeCompanions, which are kept only if already owned.
        if (obj.has("companionsOwned")) for (JsonElement e : obj.getAsJsonArray("companionsOwned"))
            try { data.companionsOwned.add(e.getAsString()); } catch (Exception ignored) {}
        // Only owned, distinct companions are restored as summoned, at most 9.
        if (obj.has("activeCompanions")) for (JsonElement e : obj.getAsJsonArray("activeCompanions"))
            try {
                String id = e.getAsString();
                // This check relies on companionsOwned being loaded first; cosmetic-unlock
                // companions mirrored later are not yet in the set here.
                if (data.companionsOwned.contains(id) && !data.activeCompanions.contains(id)
                        && data.activeCompanions.size() < 9)
                    data.activeCompanions.add(id);
            } catch (Exception ignored) {}
        // Names go through sanitizeCompanionName again.
        if (obj.has("companionNames")) for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("companionNames").entrySet())
            try { data.setCompanionName(e.getKey(), e.getValue().getAsString()); } catch (Exception ignored) {}
        // Read here so migrateCrates can consume it in readCrateLayout just below.
        if (obj.has("companionPity")) data.companionPity = Math.max(0, obj.get("companionPity").getAsInt());
        // Only positive themed pity values are kept, matching setThemedPity.
        if (obj.has("themedPity")) for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("themedPity").entrySet())
            try { int n = e.getValue().getAsInt(); if (n > 0) data.themedPity.put(e.getKey(), n); } catch (Exception ignored) {}
        // Runs the crate migration on the counts and pity loaded above.
        readCrateLayout(obj, data);
        if (obj.has("companionStarterGiven")) data.companionStarterGiven = obj.get("companionStarterGiven").getAsBoolean();
        // setCompanionRoam clamps the saved radius into 10..40, or clears it when non-positive.
        if (obj.has("companionRoam")) try { data.setCompanionRoam(obj.get("companionRoam").getAsInt()); } catch (Exception ignored) {}
        if (obj.has("companionPhaseRewards")) for (JsonElement e : obj.getAsJsonArray("companionPhaseRewards"))
            try { data.markCompanionPhaseRewarded(e.getAsInt()); } catch (Exception ignored) {}
        // Each bond has its own try, and the outer try covers a "companionBonds" value that is not
        // an object. Loading stops at MAX_COMPANION_BONDS.
        if (obj.has("companionBonds")) try {
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("companionBonds").entrySet()) try {
                if (data.companionBonds.size() >= MAX_COMPANION_BONDS) break;
                JsonObject o = e.getValue().getAsJsonObject();
                CompanionBond b = new CompanionBond();
                b.points = o.has("p") ? Math.max(0, o.get("p").getAsInt()) : 0;
                b.day = o.has("d") ? o.get("d").getAsString() : "";
                b.minutes = o.has("m") ? Math.max(0, o.get("m").getAsInt()) : 0;
                b.petted = o.has("pet") && o.get("pet").getAsBoolean();
                b.fed = o.has("fed") && o.get("fed").getAsBoolean();
                b.favFound = o.has("ff") && o.get("ff").getAsBoolean();
                if (o.has("fp")) for (JsonElement u : o.getAsJsonArray("fp")) {
                    // At most MAX_FRIEND_PETS friend entries per bond.
                    if (b.friendPets.size() >= CompanionBond.MAX_FRIEND_PETS) break;
                    String us = u.getAsString();
                    // Only distinct entries of at most 36 characters are kept.
                    if (us.length() <= 36 && !b.friendPets.contains(us)) b.friendPets.add(us);
                }
                // Stored without rolling, so stale daily fields stay until companionBond rolls
                // them.
                data.companionBonds.put(e.getKey(), b);
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        // The old "familiar:coupe" unlock maps onto "companion:coupe_champion".
        if (data.cosmeticUnlocks.remove("familiar:coupe")) data.cosmeticUnlocks.add("companion:coupe_champion");
        // Mirror "companion:<id>" unlocks into the companion ownership set.
        for (String u : data.cosmeticUnlocks) {
            // Runs after the legacy rename above, so the renamed unlock also grants its companion.
            String c = companionOfUnlock(u);
            // Added directly, bypassing addCompanion and its premium gate.
            if (c != null) data.companionsOwned.add(c);
        }
        // Floored at 0; the super keys follow in superKeysFromJson.
        if (obj.has("voteKeys")) data.voteKeys = Math.max(0L, obj.get("voteKeys").getAsLong());
        superKeysFromJson(data, obj);
        if (obj.has("voteShopPurchased")) {
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("voteShopPurchased").entrySet())
                try { int n = e.getValue().getAsInt(); if (n > 0) data.voteShopPurchased.put(e.getKey(), n); } catch (Exception ignored) {}
        }
        // Read as saved; getVoteShopWeekly reports 0 when the caller's week differs.
        if (obj.has("voteShopWeek")) data.voteShopWeek = obj.get("voteShopWeek").getAsString();
        if (obj.has("voteShopWeekly")) {
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("voteShopWeekly").entrySet())
                try { int n = e.getValue().getAsInt(); if (n > 0) data.voteShopWeekly.put(e.getKey(), n); } catch (Exception ignored) {}
        }
        if (obj.has("homeSlotsBonus")) data.homeSlotsBonus = Math.max(0, obj.get("homeSlotsBonus").getAsInt());
        if (obj.has("warpSlotsBonus")) data.warpSlotsBonus = Math.max(0, obj.get("warpSlotsBonus").getAsInt());
        // Both objects are replaced only when their key is present; otherwise the empty defaults
        // from construction remain.
        if (obj.has("travel")) data.travelLog = TravelLog.fromJson(obj.get("travel"));
        if (obj.has("weekAct")) data.weeklyCounters = WeeklyCounters.fromJson(obj.get("weekAct"));
        // A corrupt return point must not cost the whole save.
        if (obj.has("returnPoint") && obj.get("returnPoint").isJsonObject()) {
            try {
                JsonObject rp = obj.getAsJsonObject("returnPoint");
                // All six keys are required, and a failure leaves the record without a return
                // point.
                data.setReturnPoint(rp.get("dim").getAsString(), rp.get("x").getAsDouble(),
                        rp.get("y").getAsDouble(), rp.get("z").getAsDouble(),
                        rp.get("yaw").getAsFloat(), rp.get("pitch").getAsFloat());
                // Must follow setReturnPoint, which clears the kind.
                data.readReturnKind(rp);
            } catch (Exception ignored) {}
        }
        // Read as saved; any negative value is treated as no aura when saved again.
        if (obj.has("auraColor")) data.auraColor = obj.get("auraColor").getAsInt();
        if (obj.has("gemStyle")) data.gemStyle = obj.get("gemStyle").getAsString();
        if (obj.has("emblem")) data.emblem = obj.get("emblem").getAsString();
        if (obj.has("animatedName")) data.animatedName = obj.get("animatedName").getAsBoolean();
        if (obj.has("animatedNameColors")) {
            for (JsonElement elem : obj.getAsJsonArray("animatedNameColors"))
                try { data.animatedNameColors.add(elem.getAsInt() & 0xFFFFFF); } catch (Exception ignored) {}
        }
        if (obj.has("bodyAura")) data.bodyAuraEnabled = obj.get("bodyAura").getAsBoolean();
        if (obj.has("mentor")) {
            // A malformed mentor UUID is ignored and leaves no mentor.
            try { data.mentor = UUID.fromString(obj.get("mentor").getAsString()); } catch (Exception ignored) {}
        }
        // Restores mentorship, marriage, rest, activity, voyager and lantern-key data.
        readRestAndMentorship(data, obj);
        if (obj.has("weeklyBaselineWeek")) data.weeklyBaselineWeek = obj.get("weeklyBaselineWeek").getAsString();
        if (obj.has("weeklyBaselineValue")) data.weeklyBaselineValue = obj.get("weeklyBaselineValue").getAsLong();
        if (obj.has("weeklyClaimedWeek")) data.weeklyClaimedWeek = obj.get("weeklyClaimedWeek").getAsString();
        // The score is clamped into 0..MAX_CIVISME on load.
        if (obj.has("civismeScore")) data.civismeScore = Math.max(0, Math.min(MAX_CIVISME, obj.get("civismeScore").getAsInt()));
        if (obj.has("lastCivismeHealDay")) data.lastCivismeHealDay = obj.get("lastCivismeHealDay").getAsString();
        // Each sanction has its own try, so one bad entry drops only itself.
        if (obj.has("sanctions")) for (JsonElement elem : obj.getAsJsonArray("sanctions"))
            try { data.sanctions.add(Sanction.fromJson(elem.getAsJsonObject())); } catch (Exception ignored) {}
        long maxId = 0;
        for (Sanction s : data.sanctions) if (s.id > maxId) maxId = s.id;
        // The counter must exceed every loaded id. Example: a saved next id of 4 with sanctions 1,
        // 2 and 7 gives max(4, 8) = 8, and with no saved value it is also 8.
        data.nextSanctionId = obj.has("nextSanctionId")
                ? Math.max(obj.get("nextSanctionId").getAsLong(), maxId + 1) : maxId + 1;
        if (obj.has("eventBadges")) {
            JsonElement badges = obj.get("eventBadges");
            if (badges.isJsonObject()) {
                // {badge id -> count} map
                for (Map.Entry<String, JsonElement> e : badges.getAsJsonObject().entrySet())
                    try { data.eventBadges.put(e.getKey(), e.getValue().getAsInt()); } catch (Exception ignored) {}
            } else if (badges.isJsonArray()) {
                // legacy flat id list -> one badge per entry
                for (JsonElement elem : badges.getAsJsonArray())
                    try { data.eventBadges.merge(elem.getAsString(), 1, Integer::sum); } catch (Exception ignored) {}
            }
            // Counts of retired badges fold into "chasseur".
            for (String retired : EventBadges.RETIRED) {
                Integer n = data.eventBadges.remove(retired);
                if (n != null && n > 0) data.eventBadges.merge("chasseur", n, Integer::sum);
            }
        }
        // Each of these values has its own try; the counters are floored at 0.
        if (obj.has("newcomersWelcomed")) try { data.newcomersWelcomed = Math.max(0, obj.get("newcomersWelcomed").getAsInt()); } catch (Exception ignored) {}
        if (obj.has("newcomerTagHidden")) try { data.newcomerTagHidden = obj.get("newcomerTagHidden").getAsBoolean(); } catch (Exception ignored) {}
        if (obj.has("validationsAccepted")) try { data.validationsAccepted = Math.max(0, obj.get("validationsAccepted").getAsInt()); } catch (Exception ignored) {}
        if (obj.has("homes")) {
            // Keys are stored as saved and are not lower-cased here, unlike setHome.
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("homes").entrySet())
                try { data.homes.put(e.getKey(), HomeLocation.fromJson(e.getValue().getAsJsonObject())); } catch (Exception ignored) {}
        }

        return data;
    }

    /**
     * Replaces the whole set and recomputes UNIQUE_CHUNKS_VISITED from its size.
     */
    public void loadChunksFromJson(JsonArray arr) {
        visitedChunks.clear();
        for (JsonElement elem : arr) {
            visitedChunks.add(elem.getAsLong());
        }
        stats.put(StatType.UNIQUE_CHUNKS_VISITED, (long) visitedChunks.size());
    }

    /**
     * Wire order: grade index, VIP ordinal, VIP expiry, staff ordinal, one long per StatType in
     * enum order, then the objective count and ids. decode reads the same order, so adding or
     * reordering StatType constants changes the layout on both sides.
     */
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeInt(gradeIndex);
        buf.writeInt(vipTier.ordinal());
        buf.writeLong(vipExpiry);
        buf.writeInt(staffRank.ordinal());
        for (StatType type : StatType.values()) {
            buf.writeLong(stats.getOrDefault(type, 0L));
        }
        buf.writeInt(validatedObjectives.size());
        for (String id : validatedObjectives) {
            buf.writeUtf(id);
        }
    }

    /**
     * Builds a fresh record from the buffer. Fields that encode does not send keep their
     * constructor defaults, including a login time taken from the local clock.
     */
    public static PlayerRankData decode(RegistryFriendlyByteBuf buf, UUID uuid, String name) {
        PlayerRankData data = new PlayerRankData(uuid, name);
        data.gradeIndex = buf.readInt();
        data.vipTier = VipTier.fromOrdinal(buf.readInt());
        data.vipExpiry = buf.readLong();
        data.staffRank = StaffRank.fromOrdinal(buf.readInt());
        for (StatType type : StatType.values()) {
            data.stats.put(type, buf.readLong());
        }
        int objCount = buf.readInt();
        for (int i = 0; i < objCount; i++) {
            data.validatedObjectives.add(buf.readUtf());
        }
        return data;
    }
}
