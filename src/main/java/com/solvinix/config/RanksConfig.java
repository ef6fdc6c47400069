/*
 * Holds the tunable values for the ranks features of one world and keeps the file
 * ranks/config.json under the world directory in step with the defaults written here. load parses
 * the file into a Gson tree and fills each field whose key is present, through loadGeneral,
 * loadEventsAndCosmetics, loadTownMast, loadTownProd and the four nested settings objects, which
 * all read the same flat JSON object. It then runs one-time migrations: old default values are
 * replaced, default staff permission nodes and town requests are merged in, and newer scene kinds
 * and village radii are added. When a known key is absent or a migration changed a value, the
 * whole file is regenerated from the fields by toJson, and TownConfig.apply receives the instance
 * on every exit from load. Most getters clamp the raw values when read, so the file can hold
 * out-of-range numbers that callers never see.
 */
package com.solvinix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.data.Companions;
import com.solvinix.data.CurrentSize;
import com.solvinix.town.TownConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Instances are mutable and load can run more than once on the same object. Each call assigns only
 * the keys present in the file, so a field whose key disappeared between calls keeps the value
 * from the earlier call until a rewrite puts that value back into the file.
 */
public class RanksConfig {

    /**
     * Used only to print the JsonObject that toJson builds by hand, with pretty printing; parsing
     * goes through JsonParser, so Gson reflection never reads or writes these fields and the key
     * names in toJson are the whole file format.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * These initializers are the values a freshly generated file contains and the values kept when
     * an existing file lacks the key. The afk and interval getters return them raw, so a zero or
     * negative interval from the file reaches callers unchanged.
     */
    private int afkCheckIntervalTicks = 400;
    private double afkMovementThreshold = 3.0;
    private int afkTimeoutSeconds = 300;
    /**
     * The four nested settings objects are final and share this class's JSON object: load hands
     * each the parsed root, their missing(obj) results join the rewrite condition, and toJson lets
     * each write its keys after this class's own keys, so all their key names live in one flat
     * namespace with the fields here.
     */
    private final ActivityConfig activity = new ActivityConfig();
    private final CapitalConfig capital = new CapitalConfig();
    private final TownWarConfig townWar = new TownWarConfig();
    private final CrateEconomyConfig crateEconomy = new CrateEconomyConfig();

    private int promotionCheckIntervalTicks = 1200;
    private int economyPollIntervalTicks = 100;
    private int distanceCheckIntervalTicks = 20;
    private double distanceMaxPerCheck = 100.0;

    /**
     * Both Discord strings are read and written verbatim, with no trimming or checking of any
     * kind.
     */
    private String discordWebhookUrl = "";
    private String discordInviteUrl = "";
    private boolean welcomeBadgeSameIpCheck = true;
    private boolean mentorSameIpCheck = true;
    private boolean newcomerTagEnabled = true;
    /**
     * newcomerTagHours and newcomerTagDays are floored at zero while loading rather than in their
     * getters, so a value of -3 in the file becomes 0 in memory and is written back as 0 only when
     * some other reason triggers a rewrite.
     */
    private double newcomerTagHours = 5.0;
    private int newcomerTagDays = 7;
    private boolean economyIntegrationEnabled = true;
    /**
     * Starts empty. A saved value that equals MENTOR_REWARD_OLD_DEFAULT once trimmed is cleared by
     * loadGeneral, while any other saved command is kept exactly as written, including its spaces.
     */
    private String mentorRewardCommand = "";

    /**
     * The command text that loadGeneral compares against the trimmed saved mentorRewardCommand; it
     * is package-private static, so other classes in the package can read it.
     */
    static final String MENTOR_REWARD_OLD_DEFAULT = "give {mentor} minecraft:diamond 1";
    /**
     * Set by loadGeneral when the old mentor command is cleared; it is one of the flags in the
     * rewrite condition, so the cleared value reaches the file on the same load. toJson lists keys
     * by hand, so transient has no effect on what is written.
     */
    private transient boolean mentorRewardMigrated = false;
    private boolean promotionGgButton = true;
    /**
     * Cooldowns are stored in hours as doubles and exposed in milliseconds by getters that
     * multiply by 3,600,000 and truncate to long; 24.0 hours becomes 86,400,000 ms and 1.5 hours
     * 5,400,000 ms.
     */
    private double peerValidationGiveCooldownHours = 24.0;
    private double peerValidationReceiveCooldownHours = 24.0;
    private int peerValidationMinPhaseDiff = 0;
    private int verificationCallCooldownSeconds = 300;
    /**
     * Quorum and reject threshold may be zero or negative in the file; their getters floor both at
     * 1, so a vote can never pass or fail with no votes at all.
     */
    private int peerValidationQuorum = 2;
    private int peerValidationRejectThreshold = 2;
    private double peerValidationPresenceRadius = 24.0;
    private double peerValidationReciprocityWindowHours = 72.0;
    private int peerValidationDailyVoteQuota = 5;
    private int peerValidationReputationThreshold = 40;
    private int peerValidationReputationPenalty = 25;
    /**
     * Default base is 10. A file that still has base 4 and no peerValidationDailyPointsMax key is
     * moved to 10 during loadGeneral, and the missing max key forces the rewrite that makes that
     * move permanent.
     */
    private int peerValidationDailyPointsBase = 10;
    private int peerValidationDailyPointsMax = 20;
    private int peerValidationReputationPointDiv = 200;
    private int peerValidationPhasePointDiv = 3;
    /**
     * The Near, Mid and Far costs and the three Above costs are floored at 1 by their getters,
     * while CostMidGap and CostFarGap are returned raw and can be zero or negative.
     */
    private int peerValidationCostNear = 3;
    private int peerValidationCostMid = 2;
    private int peerValidationCostFar = 1;
    private int peerValidationCostMidGap = 2;
    private int peerValidationCostFarGap = 4;
    private int peerValidationMaxPhasesBelow = 4;
    private int peerValidationCostAboveMid = 4;
    private int peerValidationCostAboveFar = 5;
    private int peerValidationCostAboveFarGap = 3;
    private int peerValidationAutoReturnSeconds = 10;
    private int peerValidationReputationDailyRegen = 5;
    private int peerValidationReputationRegenBelow = 10;
    private int peerValidationReputationDailyActivity = 2;
    private int peerValidationReputationVoteReward = 3;
    private int peerValidationRejectionPenalty = 10;
    private int peerValidationDailyLikeQuota = 5;
    private int warpVisitReputation = 1;
    private int warpLikeReputation = 2;
    private int warpMaxPerPlayer = 1;
    /**
     * Read raw here; getWarpDiscoveryRadius clamps it to 8..256, so 500 in the file acts as 256
     * and 4 acts as 8.
     */
    private int warpDiscoveryRadius = 64;
    private int warpTeleportCooldownMinutes = 180;
    private int validationGotoReturnMinutes = 10;
    /**
     * The Every counts are returned raw. The command strings carry a {player} token that this
     * class never replaces; it only stores and returns the text.
     */
    private int voteRewardEvery = 32;
    private String voteRewardCommand = "give {player} create_aeronautics_ftb_chunks:contraption_claim_block";
    private int voteRewardEverySmall = 8;
    private String voteRewardCommandSmall = "ftbchunks admin extra_claim_chunks {player} add 1";
    private String voteRewardCommandEach = "";

    /**
     * Civisme thresholds are floored at 0 by their getters, the recidivism window is converted
     * from days to milliseconds, the escalation step is floored at 0.0 and the escalation maximum
     * at 1.0.
     */
    private int moderationCivismeWarn = 15;
    private int moderationCivismeMute = 25;
    private int moderationCivismeKick = 30;
    private int moderationCivismeTempban = 60;
    private int moderationCivismeBan = 100;
    private double moderationRecidivismWindowDays = 30.0;
    private double moderationEscalationStep = 0.5;
    private double moderationEscalationMax = 3.0;
    private int moderationCivismeHealPerDay = 5;
    private int moderationCivismeHealRecidivist = 2;
    private int moderationDefaultMuteMinutes = 60;
    private int moderationDefaultTempbanHours = 24;
    private boolean moderationDiscordLog = true;

    private boolean happeningEnabled = false;

    /**
     * Defaults to false on purpose: a file without happeningsV6 reaches the switch-off in
     * loadGeneral once, which forces happeningEnabled and the four kind flags to false. A new file
     * is written with true, so it never goes through that step.
     */
    private boolean happeningsV6 = false;
    private int happeningIntervalMinutes = 90;
    private int happeningQueueSize = 4;
    private int happeningMinPlayers = 1;
    private int happeningDurationMinutes = 25;
    private double happeningRadius = 20.0;
    private int happeningReputationReward = 15;
    private double happeningSearchRadius = 120.0;
    private int happeningZoneRadius = 2500;
    private boolean happeningKindCache = false;
    private boolean happeningKindRally = false;
    private boolean happeningKindGlobal = false;
    private boolean happeningKindRace = false;
    private double happeningAutoDifficultyPhaseWeight = 0.15;
    private double happeningAutoDifficultyOthersWeight = 0.5;
    /**
     * Set during loading when the 2/5/9 thresholds are moved to 1/5/9, when town requests receive
     * merged rows, and when the stored requests version differs from TOWN_REQUESTS_VERSION. Each
     * one forces the rewrite, and only townRequestsMerged is cleared again after it.
     */
    private transient boolean autoDiffMigrated = false;
    private transient boolean townRequestsMerged = false;
    private transient boolean townRequestsVersionBumped = false;
    /**
     * Version stamped into townLifeRequestsVersion on every write; a file reading below it gets
     * default rows merged in, and a file reading any other number is rewritten with this one.
     */
    private static final int TOWN_REQUESTS_VERSION = 2;
    /**
     * Must hold exactly three non-decreasing values; loadEventsAndCosmetics rejects any array that
     * breaks this, and the getter returns a clone so callers cannot change the stored array.
     */
    private double[] happeningAutoDifficultyThresholds = {1.0, 5.0, 9.0};
    /**
     * Each entry is an item id with a *count suffix, kept as plain text; this class never parses
     * these strings and replaces the whole list when the key is present.
     */
    private List<String> happeningCacheLoot = new ArrayList<>(List.of(
            "minecraft:emerald*6",
            "minecraft:golden_apple*2",
            "minecraft:experience_bottle*8"
    ));
    private double rallyWaypointRadius = 20.0;
    private int homeBaseLimit = 1;

    private boolean elytraRocketBoostDisabled = true;

    private boolean elytraRiptideRestricted = true;

    private boolean elytraWindChargeDisabled = true;

    private boolean elytraKnockbackDisabled = true;

    /**
     * Entries are trimmed when loaded and non-primitive JSON elements are dropped; a present but
     * empty array gives an empty list, unlike the tier lists, which fall back to defaults.
     */
    private List<String> elytraBoostAllowedDimensions = new ArrayList<>(List.of("minecraft:the_end"));

    /**
     * The getters clamp radius to 2..32, height to 16..320 and push to 0..5, and
     * getRisingCurrentDefaultSize builds a CurrentSize from those clamped values, not from the raw
     * fields.
     */
    private boolean risingCurrentsEnabled = true;
    private double risingCurrentRadius = 6.0;
    private double risingCurrentHeight = 60.0;
    private double risingCurrentPush = 4.0;

    /**
     * Clamped to 0..512 by its getter; the belvedere range below is clamped to 0..64 and
     * skyPeriodSlots to 2..720.
     */
    private double risingCurrentMinSpacing = 24.0;

    private boolean risingCurrentBelvederes = true;
    private double risingCurrentBelvedereRange = 32.0;
    private boolean skyEnabled = true;
    private int skyPeriodSlots = 25;
    /**
     * Kept sorted by phase and never empty: loading sorts the parsed tiers and falls back to the
     * defaults when none parse, which getRisingCurrentTier needs because it reads index 0
     * unconditionally.
     */
    private List<CurrentSize.Tier> risingCurrentTiers = defaultCurrentTiers();

    private boolean townLifeEnabled = true;
    /**
     * Each int[] is {phase, population}, sorted by phase, with population capped at 32 while
     * loading; like the current tiers it is never left empty, because getTownLifeBase reads index
     * 0 unconditionally.
     */
    private List<int[]> townLifeTiers = defaultTownTiers();
    /**
     * Getters clamp the pool cap to 0..600 and banners per team to 0..32.
     */
    private int townLifeTeamPoolCap = 100;
    private int townLifeMaxBannersPerTeam = 6;
    /**
     * Read by loadTownMast inside its own try, so a bad value only logs a warning; the getter
     * clamps it to 1..365.
     */
    private int townMastLostDays = 7;
    /**
     * Dimension ids are trimmed on load and non-primitive entries are skipped; the getter returns
     * this list itself.
     */
    private List<String> townLifeExcludedDimensions = new ArrayList<>(Arrays.asList(
            "minecraft:the_end", "ranksdonjon:donjon"));

    private boolean townLifeRumors = true;

    private boolean townLifeGreeting = true;

    /**
     * The getters clamp the base to 0..50, floor the divisor at 1, so division by zero is
     * impossible, and clamp the pool scale to 0.5..10.0.
     */
    private int townLifeRepBase = 6;

    private int townLifeRepDivisor = 40;

    private double townLifePoolScale = 2.0;

    private boolean townLifeScenes = true;
    /**
     * Scene kind names are compared and stored as given, with no upper-casing. On load, files
     * whose kinds version is below 2 or 3 get GROSSE_PRISE or RENTREE appended when missing,
     * unless the saved list is empty.
     */
    private List<String> townLifeSceneKinds = new ArrayList<>(Arrays.asList(
            "TRINQUER", "BRAS_DE_FER", "PFC", "QUERELLE", "SAUTE_MOUTON",
            "CHAT_PERCHE", "RONDE", "VEILLEE", "IVROGNE", "CRIEUR_HUE", "HAIE", "RELEVE",
            "DEMANDE", "PAILLE", "ACCUEIL_DELEGATION", "ADIEUX_DELEGATION", "ARRIVEE_CARAVANE",
            "GROSSE_PRISE", "RENTREE"));
    /**
     * Never read back from the file into this field; it is only written, so every rewrite stamps 3
     * and later loads skip both kind additions.
     */
    private int townLifeSceneKindsVersion = 3;
    private boolean townLifeSceneIvrogne = true;
    private boolean townLifeSceneTomate = true;
    private boolean townLifeHaieOnReturn = true;
    private boolean townLifeHaieOnMilestone = true;
    private int townLifeHaieReturnDays = 3;
    /**
     * Getters clamp the first-scene delay to 5..600 and 5..1200 seconds and the gap to 30..3600
     * and 30..7200, each maximum being raised to at least its own clamped minimum.
     */
    private int townLifeSceneFirstMinSec = 30;
    private int townLifeSceneFirstMaxSec = 60;
    private int townLifeSceneGapMinSec = 180;
    private int townLifeSceneGapMaxSec = 360;
    /**
     * Getters clamp the daily cap to 0..200 and the sanction lock to 0..60 days, and floor
     * townRepHalfAbove at 0.
     */
    private int townRepDailyCap = 15;
    private int townRepHalfAbove = 500;
    private int townRepSanctionLockDays = 7;
    /**
     * Per-tick budgets are clamped to 1000..20000 path nodes and 50..600 scan columns, so a zero
     * in the file cannot stall the work entirely.
     */
    private int townLifeAstarNodesPerTick = 8000;
    private int townLifeScanColumnsPerTick = 200;
    private boolean townLifeAdaptiveBudgets = true;
    /**
     * Getters clamp the sleep delay to 0..30 minutes and the warm grid count to 0..64.
     */
    private int townLifeWarmSleepMinutes = 5;
    private int townLifeWarmGridsMax = 12;
    /**
     * Kept sorted and free of duplicates, with values between 8 and 64 when parsed from the file;
     * the radii migration in loadTownProd can add 32 and 40 to it.
     */
    private List<Integer> townLifeRadii = new ArrayList<>(Arrays.asList(16, 24, 32, 40, 48, 64));
    /**
     * Only the value client, compared without case after trimming, is treated specially by
     * isTownLifeSimClientDefault; any other string, or null, counts as not client.
     */
    private String townLifeSimMode = "server";
    private boolean townLifeLetters = true;
    private boolean townLifeTravellers = true;
    private boolean townLifeCaravans = true;
    /**
     * Getters clamp the twin count to 0..4 and the visit chance to 0..50.
     */
    private boolean townLifeTwins = true;
    private int townLifeTwinMax = 3;
    private int townLifeTwinVisitPercent = 8;
    private boolean townLifeFriendships = true;
    private boolean townLifeDelegations = true;

    /**
     * Getters clamp max active rivalries to 1..6, minimum host population to 2..40, guest team
     * size to 3..12 and waiting spectators to 0..30.
     */
    private boolean townRivalEnabled = true;
    private boolean townRivalSkirmish = true;
    private boolean townRivalHuisClos = true;
    private boolean townRivalSameIpRanked = false;
    private int townRivalMaxActive = 3;
    private int townRivalMinHostPop = 6;
    private int townRivalGuestTeamMax = 10;
    private int townRivalWaitSpectatorsMin = 5;

    /**
     * Each garrison number is clamped by its getter: pop share 5..50, hard cap 1..32, barracks
     * base 0..16, per place 0..8, ration, food cap 1..20, variety 1..8, leave 1..30 days, vigor
     * 8..20.
     */
    private boolean townGarrisonEnabled = true;
    private int townGarrisonPopSharePercent = 25;
    private int townGarrisonHardCap = 16;
    private int townGarrisonBarracksBase = 2;
    private int townGarrisonBarracksPerPlace = 2;
    private int townGarrisonRation = 3;
    private int townGarrisonFoodCap = 10;
    private int townGarrisonVarietyKinds = 3;
    private int townGarrisonLeaveDays = 2;
    private int townGarrisonVigorCap = 14;
    /**
     * Clamped to 27..8192 by its getter, so the floor is 27 slots even if the file holds 0.
     */
    private int townGarrisonMaxSlots = 2048;

    private boolean townGarrisonGearWear = false;

    private boolean townGarrisonScenes = true;

    /**
     * Clamped to 1..72 by its getter.
     */
    private int townGarrisonMaxServiceDaysPerRealDay = 12;

    /**
     * Item ids are trimmed on load and non-primitive entries dropped; an empty array is kept as an
     * empty list.
     */
    private List<String> townGarrisonRefusedFoods = new ArrayList<>(Arrays.asList(
            "minecraft:rotten_flesh", "minecraft:spider_eye", "minecraft:poisonous_potato",
            "minecraft:pufferfish", "minecraft:chicken", "minecraft:suspicious_stew"));
    /**
     * POI scan and development probe budgets are both clamped to 50..2000 microseconds by their
     * getters.
     */
    private int townLifePoiScanMicros = 200;
    private boolean townDevEnabled = true;
    private int townDevProbeMicros = 300;
    /**
     * Arrival gap is clamped to 1200..72000 ticks and arrivals per day to 1..48.
     */
    private int townDevArrivalGapTicks = 6000;
    private int townDevArrivalsPerDay = 6;

    private boolean townFreeFirstMast = true;

    /**
     * Default 32; the one-time radii migration raises any smaller saved value to 32, and the
     * getter clamps to 8..64.
     */
    private int townHameauRadius = 32;

    /**
     * Only the presence of the key is checked when loading; a file without it triggers the radii
     * migration in loadTownProd, and toJsonTownProd always writes the key afterwards.
     */
    private boolean townRadiiV2 = true;

    /**
     * Clamped to 0..4096 by its getter.
     */
    private int townMinSpawnDistance = 96;

    /**
     * townProdEnabled, townProdDayMinutes and staffVillagePopMax are read in loadTownProd; the
     * getters clamp day length to 10..1440 minutes and the staff village population to 1..100.
     */
    private boolean townProdEnabled = true;

    private int staffVillagePopMax = 100;

    private int townProdDayMinutes = 90;
    /**
     * Rows have the form trade=item*count; the trade before the first '=' is what
     * mergeTownRequests uses to decide whether defaults for a trade are already present.
     */
    private List<String> townLifeRequests = defaultTownRequests();
    /**
     * Namespaces are trimmed on load and non-primitive entries dropped.
     */
    private List<String> townLifeEngineerNamespaces = new ArrayList<>(Arrays.asList("create"));

    /**
     * All four reputation sanction thresholds are floored at 0 by their getters.
     */
    private int reputationSanctionWarn = 20;
    private int reputationSanctionMute = 40;
    private int reputationSanctionKick = 60;
    private int reputationSanctionTempban = 150;

    private boolean armorSkinsEnabled = true;
    /**
     * Default 0; the crate economy migration in load only changes a saved 4, and
     * setArmorCrateEveryVotes floors any new value at 0.
     */
    private int armorCrateEveryVotes = 0;
    private double armorCrateHappeningChance = 0.08;
    private double armorCrateMvpChance = 0.30;
    private double armorCrateMvpEliteChance = 0.05;
    private boolean armorCrateMvpElite = true;
    private boolean armorCratePhaseElite = false;
    private int armorCrateLoginDays = 30;
    private int armorCrateDailyCap = 1;
    /**
     * The three family shares need not sum to 1; crateShares normalises them every time one is
     * read.
     */
    private double armorCrateShare = 0.4;
    private double weaponCrateShare = 0.35;
    private double companionCrateShare = 0.25;
    /**
     * Default false so that a file without the key goes through the crate economy block in load
     * once; a new file is written with true.
     */
    private boolean armorCrateEconomyV2 = false;
    /**
     * Parsed only by getCrateAnnounceMinRarity, which accepts several spellings and treats unknown
     * text like all.
     */
    private String crateAnnounce = "all";
    private boolean crateAnnounceSound = true;
    /**
     * Getters clamp the roam maximum to 10..40 and the default to between 10 and that clamped
     * maximum.
     */
    private int companionRoamDefault = 16;
    private int companionRoamMax = 40;
    /**
     * Entries read phase:companionId; they stay raw here and are filtered into a map by
     * getPhaseCompanions.
     */
    private List<String> phaseCompanions = new ArrayList<>(List.of(
            "1:renard_roux", "2:lapin_brun", "3:chat_tigre", "4:hibou_brun", "5:golem_fer",
            "6:loup_gris", "7:poney_alezan", "8:panda_classique", "9:lion_savane",
            "10:dragon_emeraude"));
    /**
     * Both are trimmed, and null turns into an empty string, when read through their getters.
     */
    private String voteKeyItem = "ranks:vote_key";
    private String voteKeyName = "Clef de Vote";

    /**
     * Chat, PM and command journal sizes are returned raw; only the death journal size is floored
     * at 0.
     */
    private int journalChatSize = 200;
    private int journalPmSize = 100;
    private int journalCommandSize = 200;
    private int journalDeathSize = 30;

    private boolean journalPrivateMessages = true;
    /**
     * Replaced wholesale when the key is present, with each element read through getAsString and
     * no trimming.
     */
    private List<String> journalHiddenCommands = new ArrayList<>(List.of(
            "login", "register", "l", "reg", "changepassword", "changepass", "cpw"));
    /**
     * staffAuditSize and refundDailyLimit are returned raw; the offline limit and event reward
     * caps are floored at 0, and presence minutes at 1.
     */
    private int staffAuditSize = 5000;
    private int staffPanelOfflineLimit = 300;
    private int refundDailyLimit = 3;
    private int eventRewardReputationMax = 30;
    private int eventRewardCivismeMax = 10;
    private int eventPresenceMinutes = 30;

    /**
     * Replaced wholesale when the file has the key; unlike staff ranks, nothing from this default
     * list is merged back into a saved list.
     */
    private List<String> defaultPermissions = new ArrayList<>(List.of(
        "hudcreator.market.open:hdv"
    ));

    /**
     * Both maps come from the factory methods below. A saved vipPermissions object replaces the
     * defaults outright, while saved staff ranks are merged with default ranks. and grieflogger.
     * nodes on every load.
     */
    private Map<String, List<String>> vipPermissions = createDefaultVipPermissions();
    private Map<String, List<String>> staffPermissions = createDefaultStaffPermissions();

    /**
     * Builds a new LinkedHashMap with mutable ArrayList values on each call, so tier order in the
     * written file follows insertion order and the lists can be changed later without touching any
     * shared constant.
     */
    private static Map<String, List<String>> createDefaultVipPermissions() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        map.put("mecene", new ArrayList<>(List.of(
        "ranks.home.limit.1",
            "hudcreator.market.open:hdv"
        )));
        map.put("bienfaiteur", new ArrayList<>(List.of(
        "ranks.home.limit.3",
            "essentials.player.home.limit.3",
            "hudcreator.market.open:hdv"
        )));
        map.put("patron", new ArrayList<>(List.of(
        "ranks.home.limit.5",
            "essentials.player.home.limit.5",
            "hudcreator.market.open:hdv"
        )));
        return map;
    }

    /**
     * Returns a new map on every call; load's staff merge builds its defaults this way, so the
     * merge never changes the field's own default lists.
     */
    private static Map<String, List<String>> createDefaultStaffPermissions() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        map.put("helper", new ArrayList<>(List.of(
                "essentials.player.home.limit.10",

                "minecraft.command.tp", "minecraft.command.gamemode.spectator",
                "ranks.mod.warn", "ranks.mod.mute", "ranks.mod.history",
                "ranks.mod.panel", "ranks.mod.journal", "ranks.mod.notes",
                "ranks.mod.tp", "ranks.mod.homes", "ranks.mod.invsee",

                "ranks.event.host",

                "grieflogger.inspect", "grieflogger.page"
        )));
        map.put("moderateur", new ArrayList<>(List.of(
                "essentials.player.home.limit.15",
                "minecraft.command.kick", "minecraft.command.ban",
                "minecraft.command.mute",
                "ranks.mod.kick", "ranks.mod.tempban", "ranks.mod.pardon",
                "ranks.mod.journal.pm", "ranks.mod.audit", "ranks.mod.tphere",
                "ranks.mod.enderchest", "ranks.mod.refund",

                "ranks.mod.vanish", "ranks.mod.vanish.see",

                "ranks.event.manage"
        )));

        map.put("admin", new ArrayList<>(List.of(
                "essentials.player.home.limit.50",

                "minecraft.command.op", "minecraft.command.gamemode.creative",
                "minecraft.command.give",
                "ranks.mod.ban", "ranks.mod.civisme", "ranks.mod.reputation",
                "ranks.mod.invsee.edit", "ranks.mod.enderchest.edit",
                "ranks.mod.homes.delete",

                "ranks.event.manage", "ranks.event.warp",

                "grieflogger.lookup", "grieflogger.undo", "grieflogger.regen"
        )));
        return map;
    }

    /**
     * Has three outcomes: generate a default file when none exists, load and possibly migrate an
     * existing file, or log a failure. Any exception, including I/O errors and wrong JSON types,
     * stops the remaining steps; fields already assigned before it keep their new values, the rest
     * keep their previous ones, and no file is written.
     */
    public void load(Path worldDir) {
        // The file always sits at worldDir/ranks/config.json, so each world has its own
        // configuration.
        Path configFile = worldDir.resolve("ranks").resolve("config.json");

        try {
            // Creates the ranks folder if needed; an existing folder is left as it is.
            Files.createDirectories(configFile.getParent());

            if (!Files.exists(configFile)) {
                // Both version flags are set before writing, so the generated file already says V6
                // and economy V2, and the next load runs neither the happening switch-off nor the
                // crate economy block.
                armorCrateEconomyV2 = true;
                happeningsV6 = true;
                // Called before toJson, so whatever the crate economy settings change here is part
                // of the generated file.
                crateEconomy.markFresh();
                Files.writeString(configFile, GSON.toJson(toJson()));
                Ranks.LOGGER.info("Generated default ranks config");
                // Returning here still runs the finally block, so TownConfig.apply also sees the
                // defaults of a newly generated file.
                return;
            }

            String json = Files.readString(configFile);
            // A root that is not a JSON object, or text that does not parse, throws; the catch
            // below logs it and the file is left untouched.
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

            // loadGeneral runs first and reports whether the V6 switch-off fired, which alone is
            // enough to force a rewrite.
            boolean v6Migrated = loadGeneral(obj);
            // Any of these obsolete keys forces a rewrite; since toJson writes only current keys,
            // the rewrite removes them from the file.
            boolean legacyKeys = obj.has("happeningKindHunt") || obj.has("happeningKindSiege")
                    || obj.has("happeningKindPurge") || obj.has("happeningKindConvoy")
                    || obj.has("happeningKindBloodmoon") || obj.has("happeningBloodmoonNight")
                    || obj.has("happeningSpawnGlowSeconds") || obj.has("happeningDeathReputationPenalty");

            // Must run before loadTownProd: the radii migration there adjusts townHameauRadius and
            // townLifeRadii after they have been read from the file, and running it first would
            // let the file values overwrite the migration.
            loadEventsAndCosmetics(obj);

            loadTownMast(obj);
            // True when the radii migration ran or a production key is missing; it joins the
            // rewrite condition below.
            boolean prodMissing = loadTownProd(obj);

            // Each nested object reads its own keys from the same root object; their missing(obj)
            // checks feed the rewrite decision later.
            activity.load(obj);

            capital.load(obj);

            townWar.load(obj);

            // The crate economy settings receive this instance as well as the JSON, and its
            // migration flag is taken right after loading so it can force the rewrite.
            crateEconomy.load(obj, this);
            boolean crateMigrated = crateEconomy.takeJustMigrated();

            // One-time move of the older, more generous crate defaults to the rarer economy.
            if (!armorCrateEconomyV2) {
                // Collects a note for each value moved, so the log shows exactly which ones
                // changed. Only keys present in the file with exactly the older default value
                // move: armorCrateLoginDays 7 becomes 30, while a tuned 14 is left alone.
                List<String> moved = new ArrayList<>();
                if (obj.has("armorCrateEveryVotes") && armorCrateEveryVotes == 4) {
                    armorCrateEveryVotes = 10; moved.add("armorCrateEveryVotes 4->10");
                }
                if (obj.has("armorCrateHappeningChance")
                        && armorCrateHappeningChance == 0.35) {
                    armorCrateHappeningChance = 0.08; moved.add("armorCrateHappeningChance 0.35->0.08");
                }
                if (obj.has("armorCrateLoginDays") && armorCrateLoginDays == 7) {
                    armorCrateLoginDays = 30; moved.add("armorCrateLoginDays 7->30");
                }
                if (obj.has("armorCrateDailyCap") && armorCrateDailyCap == 3) {
                    armorCrateDailyCap = 1; moved.add("armorCrateDailyCap 3->1");
                }
                if (!moved.isEmpty()) {
                    Ranks.LOGGER.info("Migrated armor crate config to the rarer economy: {}",
                            String.join(", ", moved));
                }
                // Set even when nothing moved, together with crateMigrated, so the rewrite stores
                // armorCrateEconomyV2 as true and this block never runs on that file again.
                armorCrateEconomyV2 = true;
                crateMigrated = true;
            }

            // Journal, audit and event keys are read directly in load. Only journalChatSize,
            // journalDeathSize, staffAuditSize, refundDailyLimit, eventRewardReputationMax and
            // eventPresenceMinutes appear in the rewrite condition, so a file missing only one of
            // the other keys in this group is not rewritten for that reason alone.
            if (obj.has("journalChatSize")) journalChatSize = obj.get("journalChatSize").getAsInt();
            if (obj.has("journalPmSize")) journalPmSize = obj.get("journalPmSize").getAsInt();
            if (obj.has("journalCommandSize")) journalCommandSize = obj.get("journalCommandSize").getAsInt();
            if (obj.has("journalDeathSize")) journalDeathSize = obj.get("journalDeathSize").getAsInt();
            if (obj.has("journalPrivateMessages")) {
                journalPrivateMessages = obj.get("journalPrivateMessages").getAsBoolean();
            }
            // getAsJsonArray throws if the value is not an array, which ends the whole load
            // through the outer catch; a valid array replaces the default hidden commands
            // entirely.
            if (obj.has("journalHiddenCommands")) {
                List<String> hidden = new ArrayList<>();
                for (JsonElement el : obj.getAsJsonArray("journalHiddenCommands"))
                    hidden.add(el.getAsString());
                journalHiddenCommands = hidden;
            }
            if (obj.has("staffAuditSize")) staffAuditSize = obj.get("staffAuditSize").getAsInt();
            if (obj.has("staffPanelOfflineLimit")) {
                staffPanelOfflineLimit = obj.get("staffPanelOfflineLimit").getAsInt();
            }
            if (obj.has("refundDailyLimit")) refundDailyLimit = obj.get("refundDailyLimit").getAsInt();
            if (obj.has("eventRewardReputationMax")) {
                eventRewardReputationMax = obj.get("eventRewardReputationMax").getAsInt();
            }
            if (obj.has("eventRewardCivismeMax")) {
                eventRewardCivismeMax = obj.get("eventRewardCivismeMax").getAsInt();
            }
            if (obj.has("eventPresenceMinutes")) {
                eventPresenceMinutes = obj.get("eventPresenceMinutes").getAsInt();
            }

            // A saved list replaces the defaults entirely, so an empty array in the file means no
            // default permissions at all.
            if (obj.has("defaultPermissions")) {
                List<String> parsed = new ArrayList<>();
                for (JsonElement el : obj.getAsJsonArray("defaultPermissions")) {
                    parsed.add(el.getAsString());
                }
                defaultPermissions = parsed;
            }

            // Each tier's value must be an array of strings, otherwise the whole load ends in the
            // outer catch. Tier names and order come from the file, and default tiers missing from
            // it are not added back.
            if (obj.has("vipPermissions")) {
                JsonObject vipObj = obj.getAsJsonObject("vipPermissions");
                Map<String, List<String>> parsed = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : vipObj.entrySet()) {
                    List<String> perms = new ArrayList<>();
                    for (JsonElement el : entry.getValue().getAsJsonArray()) {
                        perms.add(el.getAsString());
                    }
                    parsed.put(entry.getKey(), perms);
                }
                vipPermissions = parsed;
            }

            // Records whether any default node was added, both for the log line and to force the
            // rewrite that stores those nodes.
            boolean staffNodesMerged = false;
            if (obj.has("staffPermissions")) {
                JsonObject staffObj = obj.getAsJsonObject("staffPermissions");
                Map<String, List<String>> parsed = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : staffObj.entrySet()) {
                    List<String> perms = new ArrayList<>();
                    for (JsonElement el : entry.getValue().getAsJsonArray()) {
                        perms.add(el.getAsString());
                    }
                    parsed.put(entry.getKey(), perms);
                }

                // Add default ranks./grieflogger. nodes that the saved staff ranks are missing.
                List<String> mergedNodes = new ArrayList<>();
                // Walks the default staff ranks; ranks that exist only in the saved file are left
                // exactly as saved.
                for (Map.Entry<String, List<String>> def : createDefaultStaffPermissions().entrySet()) {
                    // A default rank deleted from the file is recreated here, but only with its
                    // ranks. and grieflogger. nodes; for helper that is 12 nodes, without the home
                    // limit or the vanilla tp and spectator nodes.
                    List<String> list = parsed.computeIfAbsent(def.getKey(), k -> new ArrayList<>());
                    for (String node : def.getValue()) {
                        // Only nodes with these two prefixes are merged, and only when absent, so
                        // a removed default node such as ranks.mod.warn returns on the next load,
                        // while removed essentials. and minecraft. nodes stay removed.
                        if ((node.startsWith("ranks.") || node.startsWith("grieflogger."))
                                && !list.contains(node)) {
                            list.add(node);
                            mergedNodes.add(def.getKey() + ":" + node);
                            staffNodesMerged = true;
                        }
                    }
                }
                // Each merged node is logged as rank:node, for example helper:ranks.mod.notes, so
                // staff can see what was granted automatically.
                if (staffNodesMerged) {
                    Ranks.LOGGER.info("Ranks config: {} nouveau(x) noeud(s) de permission staff ajoute(s) automatiquement -> {}",
                            mergedNodes.size(), String.join(", ", mergedNodes));
                }
                // Assigned only when the file had the key; otherwise the defaults stay and the
                // missing key itself forces the rewrite.
                staffPermissions = parsed;
            }

            // Rewrite the file when a key is missing or a migration changed a value.
            if (staffNodesMerged || !obj.has("staffPermissions")
                    || !obj.has("discordWebhookUrl")
                    || !obj.has("economyIntegrationEnabled")
                    || !obj.has("defaultPermissions")
                    || !obj.has("mentorRewardCommand")
                    || !obj.has("promotionGgButton")
                    || !obj.has("verificationCallCooldownSeconds")
                    || !obj.has("peerValidationGiveCooldownHours")
                    || !obj.has("peerValidationReceiveCooldownHours")
                    || !obj.has("peerValidationMinPhaseDiff")
                    || !obj.has("peerValidationQuorum") || !obj.has("peerValidationRejectThreshold")
                    || !obj.has("peerValidationPresenceRadius")
                    || !obj.has("peerValidationReciprocityWindowHours")
                    || !obj.has("peerValidationDailyVoteQuota")
                    || !obj.has("peerValidationReputationThreshold")
                    || !obj.has("peerValidationReputationPenalty")
                    || !obj.has("peerValidationDailyPointsBase")
                    || !obj.has("peerValidationDailyPointsMax") || !obj.has("peerValidationReputationPointDiv")
                    || !obj.has("peerValidationPhasePointDiv") || !obj.has("peerValidationCostNear")
                    || !obj.has("peerValidationCostMid") || !obj.has("peerValidationCostFar")
                    || !obj.has("peerValidationCostMidGap") || !obj.has("peerValidationCostFarGap")
                    || !obj.has("peerValidationMaxPhasesBelow") || !obj.has("peerValidationCostAboveMid")
                    || !obj.has("peerValidationCostAboveFar") || !obj.has("peerValidationCostAboveFarGap")
                    || !obj.has("peerValidationAutoReturnSeconds")
                    || !obj.has("peerValidationReputationDailyRegen")
                    || !obj.has("peerValidationReputationRegenBelow")
                    || !obj.has("peerValidationReputationDailyActivity")
                    || !obj.has("peerValidationReputationVoteReward")
                    || !obj.has("peerValidationRejectionPenalty")
                    || !obj.has("peerValidationDailyLikeQuota")
                    || !obj.has("warpVisitReputation") || !obj.has("warpLikeReputation")
                    || !obj.has("warpMaxPerPlayer") || !obj.has("warpDiscoveryRadius")
                    || !obj.has("warpTeleportCooldownMinutes")
                    || !obj.has("validationGotoReturnMinutes")
                    || !obj.has("voteRewardEvery")
                    || !obj.has("voteRewardCommand")
                    || !obj.has("voteRewardEverySmall")
                    || !obj.has("voteRewardCommandSmall")
                    || !obj.has("voteRewardCommandEach")
                    || !obj.has("moderationCivismeWarn") || !obj.has("moderationCivismeMute")
                    || !obj.has("moderationCivismeKick") || !obj.has("moderationCivismeTempban")
                    || !obj.has("moderationCivismeBan") || !obj.has("moderationRecidivismWindowDays")
                    || !obj.has("moderationEscalationStep") || !obj.has("moderationEscalationMax")
                    || !obj.has("moderationCivismeHealPerDay")
                    || !obj.has("moderationCivismeHealRecidivist")
                    || !obj.has("moderationDefaultMuteMinutes")
                    || !obj.has("moderationDefaultTempbanHours")
                    || !obj.has("moderationDiscordLog")
                    || !obj.has("happeningEnabled")
                    || !obj.has("happeningIntervalMinutes") || !obj.has("happeningQueueSize")
                    || !obj.has("happeningMinPlayers") || !obj.has("happeningDurationMinutes")
                    || !obj.has("happeningRadius") || !obj.has("happeningReputationReward")
                    || !obj.has("happeningSearchRadius") || !obj.has("happeningZoneRadius")
                    || !obj.has("happeningKindCache") || !obj.has("happeningKindRally")
                    || !obj.has("happeningKindGlobal") || !obj.has("happeningKindRace")
                    || v6Migrated || legacyKeys
                    || !obj.has("happeningAutoDifficultyPhaseWeight")
                    || !obj.has("happeningAutoDifficultyOthersWeight")
                    || !obj.has("happeningAutoDifficultyThresholds")
                    || !obj.has("happeningCacheLoot")
                    || !obj.has("rallyWaypointRadius") || !obj.has("homeBaseLimit")
                    || !obj.has("elytraRocketBoostDisabled") || !obj.has("elytraRiptideRestricted")
                    || !obj.has("elytraWindChargeDisabled") || !obj.has("elytraKnockbackDisabled")
                    || !obj.has("elytraBoostAllowedDimensions")
                    || !obj.has("risingCurrentsEnabled") || !obj.has("risingCurrentRadius")
                    || !obj.has("risingCurrentHeight") || !obj.has("risingCurrentPush")
                    || !obj.has("risingCurrentMinSpacing")
                    || !obj.has("risingCurrentBelvederes") || !obj.has("risingCurrentBelvedereRange")
                    || !obj.has("skyEnabled") || !obj.has("skyPeriodSlots")
                    || !obj.has("risingCurrentTiers")
                    || !obj.has("townLifeEnabled") || !obj.has("townLifeTiers")
                    || !obj.has("townLifeTeamPoolCap") || !obj.has("townLifeMaxBannersPerTeam")
                    || !obj.has("townMastLostDays")
                    || !obj.has("townLifeExcludedDimensions") || !obj.has("townLifeRumors")
                    || !obj.has("townLifeGreeting")
                    || !obj.has("townLifeRepBase") || !obj.has("townLifeRepDivisor")
                    || !obj.has("townLifePoolScale") || !obj.has("townLifeScenes")
                    || !obj.has("townLifeSceneKinds") || !obj.has("townLifeSceneKindsVersion")
                    || !obj.has("townLifeSceneIvrogne")
                    || !obj.has("townLifeSceneTomate") || !obj.has("townLifeHaieOnReturn")
                    || !obj.has("townLifeHaieOnMilestone") || !obj.has("townLifeHaieReturnDays")
                    || !obj.has("townLifeSceneFirstMinSec") || !obj.has("townLifeSceneFirstMaxSec")
                    || !obj.has("townLifeSceneGapMinSec") || !obj.has("townLifeSceneGapMaxSec")
                    || !obj.has("townRepDailyCap") || !obj.has("townRepHalfAbove")
                    || !obj.has("townRepSanctionLockDays")
                    || !obj.has("townLifeAstarNodesPerTick") || !obj.has("townLifeScanColumnsPerTick")
                    || !obj.has("townLifeAdaptiveBudgets") || !obj.has("townLifeWarmSleepMinutes")
                    || !obj.has("townLifeWarmGridsMax") || !obj.has("townLifeSimMode")
                    || !obj.has("townLifeLetters") || !obj.has("townLifeTravellers")
                    || !obj.has("townLifeCaravans") || !obj.has("townLifeTwins")
                    || !obj.has("townLifeTwinMax") || !obj.has("townLifeTwinVisitPercent")
                    || !obj.has("townLifeFriendships") || !obj.has("townLifeDelegations")
                    || !obj.has("townRivalEnabled") || !obj.has("townRivalSkirmish")
                    || !obj.has("townRivalHuisClos") || !obj.has("townRivalSameIpRanked")
                    || !obj.has("townRivalMaxActive") || !obj.has("townRivalMinHostPop")
                    || !obj.has("townRivalGuestTeamMax") || !obj.has("townRivalWaitSpectatorsMin")
                    || !obj.has("townGarrisonEnabled") || !obj.has("townGarrisonPopSharePercent")
                    || !obj.has("townGarrisonHardCap") || !obj.has("townGarrisonBarracksBase")
                    || !obj.has("townGarrisonBarracksPerPlace") || !obj.has("townGarrisonRation")
                    || !obj.has("townGarrisonFoodCap") || !obj.has("townGarrisonVarietyKinds")
                    || !obj.has("townGarrisonLeaveDays") || !obj.has("townGarrisonVigorCap")
                    || !obj.has("townGarrisonMaxSlots") || !obj.has("townGarrisonGearWear")
                    || !obj.has("townGarrisonScenes")
                    || !obj.has("townGarrisonMaxServiceDaysPerRealDay")
                    || !obj.has("townGarrisonRefusedFoods") || !obj.has("townLifePoiScanMicros")
                    || !obj.has("townDevEnabled") || !obj.has("townDevProbeMicros")
                    || !obj.has("townDevArrivalGapTicks") || !obj.has("townDevArrivalsPerDay")
                    || !obj.has("townFreeFirstMast") || !obj.has("townHameauRadius")
                    || !obj.has("townMinSpawnDistance")
                    || !obj.has("townLifeRadii")
                    || !obj.has("townLifeRequests")
                    || !obj.has("reputationSanctionWarn") || !obj.has("reputationSanctionMute")
                    || !obj.has("reputationSanctionKick") || !obj.has("reputationSanctionTempban")
                    || !obj.has("armorSkinsEnabled") || !obj.has("armorCrateEveryVotes")
                    || !obj.has("armorCrateHappeningChance") || !obj.has("armorCrateMvpElite")
                    || !obj.has("armorCrateLoginDays") || !obj.has("armorCrateDailyCap")
                    || !obj.has("armorCrateMvpChance") || !obj.has("armorCrateMvpEliteChance")
                    || !obj.has("armorCratePhaseElite")
                    || !obj.has("weaponCrateShare")
                    || !obj.has("armorCrateShare") || !obj.has("companionCrateShare")
                    || !obj.has("crateAnnounce") || !obj.has("crateAnnounceSound")
                    || !obj.has("companionRoamDefault") || !obj.has("companionRoamMax")
                    || !obj.has("phaseCompanions")
                    || crateMigrated
                    || autoDiffMigrated
                    || mentorRewardMigrated
                    || townRequestsMerged
                    || townRequestsVersionBumped || !obj.has("townLifeRequestsVersion")
                    || !obj.has("townLifeEngineerNamespaces")
                    || !obj.has("journalChatSize")
                    || !obj.has("staffAuditSize")
                    || !obj.has("journalDeathSize")
                    || !obj.has("refundDailyLimit")
                    || !obj.has("eventRewardReputationMax")
                    || !obj.has("eventPresenceMinutes")
                    || !obj.has("discordInviteUrl")
                    || !obj.has("welcomeBadgeSameIpCheck")
                    || !obj.has("mentorSameIpCheck")
                    || !obj.has("newcomerTagEnabled")
                    || !obj.has("newcomerTagHours") || !obj.has("newcomerTagDays")
                    || !obj.has("voteKeyItem") || !obj.has("voteKeyName")
                    || activity.missing(obj) || capital.missing(obj)
                    || townWar.missing(obj)
                    || crateEconomy.missing(obj)
                    || prodMissing) {
                // Only a request merge backs up the old file, copying it to config.json.bak next
                // to it and replacing any earlier backup; a failed copy is just logged and the
                // rewrite still goes ahead.
                if (townRequestsMerged) {
                    try {
                        Files.copy(configFile, configFile.resolveSibling("config.json.bak"),
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception bak) {
                        Ranks.LOGGER.warn("Could not back up the ranks config before the bourg requests merge", bak);
                    }
                    // Cleared so that a later load on this instance does not back up and rewrite
                    // again without a new merge.
                    townRequestsMerged = false;
                }
                // toJson rebuilds the whole file from memory: unknown and obsolete keys disappear,
                // every known key is written with its raw unclamped value, and
                // townLifeRequestsVersion is always TOWN_REQUESTS_VERSION.
                Files.writeString(configFile, GSON.toJson(toJson()));
            }

            // Reached only after a successful load of an existing file, whether or not it was
            // rewritten.
            Ranks.LOGGER.info("Loaded ranks config (vipPermissions: {} tiers, staffPermissions: {} ranks)",
                vipPermissions.size(), staffPermissions.size());
        } catch (Exception e) {
            // Catches every exception from reading, parsing, typing or writing; fields assigned
            // before the failure are not rolled back.
            Ranks.LOGGER.error("Failed to load ranks config, keeping previously loaded values", e);
        } finally {

            // Runs on every path, including generation, success and failure, so TownConfig.apply
            // always receives the current field values, even those left after a failed parse.
            TownConfig.apply(this);
        }
    }

    /**
     * Reads general, peer validation, warp, vote, moderation and happening keys, each only when
     * present, and ends with the V6 happening switch-off. It returns true only when that
     * switch-off ran during this call.
     */
    private boolean loadGeneral(JsonObject obj) {
        if (obj.has("afkCheckIntervalTicks")) afkCheckIntervalTicks = obj.get("afkCheckIntervalTicks").getAsInt();
        if (obj.has("afkMovementThreshold")) afkMovementThreshold = obj.get("afkMovementThreshold").getAsDouble();
        if (obj.has("afkTimeoutSeconds")) afkTimeoutSeconds = obj.get("afkTimeoutSeconds").getAsInt();
        if (obj.has("promotionCheckIntervalTicks")) promotionCheckIntervalTicks = obj.get("promotionCheckIntervalTicks").getAsInt();
        if (obj.has("economyPollIntervalTicks")) economyPollIntervalTicks = obj.get("economyPollIntervalTicks").getAsInt();
        if (obj.has("distanceCheckIntervalTicks")) distanceCheckIntervalTicks = obj.get("distanceCheckIntervalTicks").getAsInt();
        if (obj.has("distanceMaxPerCheck")) distanceMaxPerCheck = obj.get("distanceMaxPerCheck").getAsDouble();
        if (obj.has("discordWebhookUrl")) discordWebhookUrl = obj.get("discordWebhookUrl").getAsString();
        if (obj.has("discordInviteUrl")) discordInviteUrl = obj.get("discordInviteUrl").getAsString();
        if (obj.has("welcomeBadgeSameIpCheck")) {
            welcomeBadgeSameIpCheck = obj.get("welcomeBadgeSameIpCheck").getAsBoolean();
        }
        if (obj.has("mentorSameIpCheck")) mentorSameIpCheck = obj.get("mentorSameIpCheck").getAsBoolean();
        if (obj.has("newcomerTagEnabled")) newcomerTagEnabled = obj.get("newcomerTagEnabled").getAsBoolean();
        // Negative hours or days are raised to 0 here, at load time, because their getters return
        // the fields raw.
        if (obj.has("newcomerTagHours")) newcomerTagHours = Math.max(0.0, obj.get("newcomerTagHours").getAsDouble());
        if (obj.has("newcomerTagDays")) newcomerTagDays = Math.max(0, obj.get("newcomerTagDays").getAsInt());
        if (obj.has("economyIntegrationEnabled")) economyIntegrationEnabled = obj.get("economyIntegrationEnabled").getAsBoolean();
        // Compared after trimming, so " give {mentor} minecraft:diamond 1 " with surrounding
        // spaces is also cleared; once cleared, the flag forces the rewrite that stores the empty
        // command.
        if (obj.has("mentorRewardCommand")) {
            mentorRewardCommand = obj.get("mentorRewardCommand").getAsString();
            if (MENTOR_REWARD_OLD_DEFAULT.equals(mentorRewardCommand.trim())) {
                mentorRewardCommand = "";
                mentorRewardMigrated = true;
            }
        }
        if (obj.has("promotionGgButton")) promotionGgButton = obj.get("promotionGgButton").getAsBoolean();
        if (obj.has("peerValidationGiveCooldownHours")) peerValidationGiveCooldownHours = obj.get("peerValidationGiveCooldownHours").getAsDouble();
        if (obj.has("peerValidationReceiveCooldownHours")) peerValidationReceiveCooldownHours = obj.get("peerValidationReceiveCooldownHours").getAsDouble();
        if (obj.has("peerValidationMinPhaseDiff")) peerValidationMinPhaseDiff = obj.get("peerValidationMinPhaseDiff").getAsInt();
        if (obj.has("verificationCallCooldownSeconds")) verificationCallCooldownSeconds = obj.get("verificationCallCooldownSeconds").getAsInt();
        if (obj.has("peerValidationQuorum")) peerValidationQuorum = obj.get("peerValidationQuorum").getAsInt();
        if (obj.has("peerValidationRejectThreshold")) peerValidationRejectThreshold = obj.get("peerValidationRejectThreshold").getAsInt();
        if (obj.has("peerValidationPresenceRadius")) peerValidationPresenceRadius = obj.get("peerValidationPresenceRadius").getAsDouble();
        if (obj.has("peerValidationReciprocityWindowHours")) peerValidationReciprocityWindowHours = obj.get("peerValidationReciprocityWindowHours").getAsDouble();
        if (obj.has("peerValidationDailyVoteQuota")) peerValidationDailyVoteQuota = obj.get("peerValidationDailyVoteQuota").getAsInt();
        if (obj.has("peerValidationReputationThreshold")) peerValidationReputationThreshold = obj.get("peerValidationReputationThreshold").getAsInt();
        if (obj.has("peerValidationReputationPenalty")) peerValidationReputationPenalty = obj.get("peerValidationReputationPenalty").getAsInt();
        if (obj.has("peerValidationDailyPointsBase")) peerValidationDailyPointsBase = obj.get("peerValidationDailyPointsBase").getAsInt();
        if (obj.has("peerValidationDailyPointsMax")) peerValidationDailyPointsMax = obj.get("peerValidationDailyPointsMax").getAsInt();
        // Runs after base and max are read: a file with base 4 and no max key gets base 10, and
        // the missing max key makes load rewrite the file with base 10 and max 20, so this check
        // does not fire again.
        if (!obj.has("peerValidationDailyPointsMax") && peerValidationDailyPointsBase == 4) {
            peerValidationDailyPointsBase = 10;
        }
        if (obj.has("peerValidationReputationPointDiv")) peerValidationReputationPointDiv = obj.get("peerValidationReputationPointDiv").getAsInt();
        if (obj.has("peerValidationPhasePointDiv")) peerValidationPhasePointDiv = obj.get("peerValidationPhasePointDiv").getAsInt();
        if (obj.has("peerValidationCostNear")) peerValidationCostNear = obj.get("peerValidationCostNear").getAsInt();
        if (obj.has("peerValidationCostMid")) peerValidationCostMid = obj.get("peerValidationCostMid").getAsInt();
        if (obj.has("peerValidationCostFar")) peerValidationCostFar = obj.get("peerValidationCostFar").getAsInt();
        if (obj.has("peerValidationCostMidGap")) peerValidationCostMidGap = obj.get("peerValidationCostMidGap").getAsInt();
        if (obj.has("peerValidationCostFarGap")) peerValidationCostFarGap = obj.get("peerValidationCostFarGap").getAsInt();
        if (obj.has("peerValidationMaxPhasesBelow")) peerValidationMaxPhasesBelow = obj.get("peerValidationMaxPhasesBelow").getAsInt();
        if (obj.has("peerValidationCostAboveMid")) peerValidationCostAboveMid = obj.get("peerValidationCostAboveMid").getAsInt();
        if (obj.has("peerValidationCostAboveFar")) peerValidationCostAboveFar = obj.get("peerValidationCostAboveFar").getAsInt();
        if (obj.has("peerValidationCostAboveFarGap")) peerValidationCostAboveFarGap = obj.get("peerValidationCostAboveFarGap").getAsInt();
        if (obj.has("peerValidationAutoReturnSeconds")) peerValidationAutoReturnSeconds = obj.get("peerValidationAutoReturnSeconds").getAsInt();
        if (obj.has("peerValidationReputationDailyRegen")) peerValidationReputationDailyRegen = obj.get("peerValidationReputationDailyRegen").getAsInt();
        if (obj.has("peerValidationReputationRegenBelow")) peerValidationReputationRegenBelow = obj.get("peerValidationReputationRegenBelow").getAsInt();
        if (obj.has("peerValidationReputationDailyActivity")) peerValidationReputationDailyActivity = obj.get("peerValidationReputationDailyActivity").getAsInt();
        if (obj.has("peerValidationReputationVoteReward")) peerValidationReputationVoteReward = obj.get("peerValidationReputationVoteReward").getAsInt();
        if (obj.has("peerValidationRejectionPenalty")) peerValidationRejectionPenalty = obj.get("peerValidationRejectionPenalty").getAsInt();
        if (obj.has("peerValidationDailyLikeQuota")) peerValidationDailyLikeQuota = obj.get("peerValidationDailyLikeQuota").getAsInt();
        if (obj.has("warpVisitReputation")) warpVisitReputation = obj.get("warpVisitReputation").getAsInt();
        if (obj.has("warpLikeReputation")) warpLikeReputation = obj.get("warpLikeReputation").getAsInt();
        if (obj.has("warpMaxPerPlayer")) warpMaxPerPlayer = obj.get("warpMaxPerPlayer").getAsInt();
        if (obj.has("warpDiscoveryRadius")) warpDiscoveryRadius = obj.get("warpDiscoveryRadius").getAsInt();
        if (obj.has("warpTeleportCooldownMinutes")) warpTeleportCooldownMinutes = obj.get("warpTeleportCooldownMinutes").getAsInt();
        if (obj.has("validationGotoReturnMinutes")) validationGotoReturnMinutes = obj.get("validationGotoReturnMinutes").getAsInt();
        if (obj.has("voteRewardEvery")) voteRewardEvery = obj.get("voteRewardEvery").getAsInt();
        if (obj.has("voteRewardCommand")) voteRewardCommand = obj.get("voteRewardCommand").getAsString();
        if (obj.has("voteRewardEverySmall")) voteRewardEverySmall = obj.get("voteRewardEverySmall").getAsInt();
        if (obj.has("voteRewardCommandSmall")) voteRewardCommandSmall = obj.get("voteRewardCommandSmall").getAsString();
        if (obj.has("voteRewardCommandEach")) voteRewardCommandEach = obj.get("voteRewardCommandEach").getAsString();
        if (obj.has("moderationCivismeWarn")) moderationCivismeWarn = obj.get("moderationCivismeWarn").getAsInt();
        if (obj.has("moderationCivismeMute")) moderationCivismeMute = obj.get("moderationCivismeMute").getAsInt();
        if (obj.has("moderationCivismeKick")) moderationCivismeKick = obj.get("moderationCivismeKick").getAsInt();
        if (obj.has("moderationCivismeTempban")) moderationCivismeTempban = obj.get("moderationCivismeTempban").getAsInt();
        if (obj.has("moderationCivismeBan")) moderationCivismeBan = obj.get("moderationCivismeBan").getAsInt();
        if (obj.has("moderationRecidivismWindowDays")) moderationRecidivismWindowDays = obj.get("moderationRecidivismWindowDays").getAsDouble();
        if (obj.has("moderationEscalationStep")) moderationEscalationStep = obj.get("moderationEscalationStep").getAsDouble();
        if (obj.has("moderationEscalationMax")) moderationEscalationMax = obj.get("moderationEscalationMax").getAsDouble();
        if (obj.has("moderationCivismeHealPerDay")) moderationCivismeHealPerDay = obj.get("moderationCivismeHealPerDay").getAsInt();
        if (obj.has("moderationCivismeHealRecidivist")) moderationCivismeHealRecidivist = obj.get("moderationCivismeHealRecidivist").getAsInt();
        if (obj.has("moderationDefaultMuteMinutes")) moderationDefaultMuteMinutes = obj.get("moderationDefaultMuteMinutes").getAsInt();
        if (obj.has("moderationDefaultTempbanHours")) moderationDefaultTempbanHours = obj.get("moderationDefaultTempbanHours").getAsInt();
        if (obj.has("moderationDiscordLog")) moderationDiscordLog = obj.get("moderationDiscordLog").getAsBoolean();
        if (obj.has("happeningEnabled")) happeningEnabled = obj.get("happeningEnabled").getAsBoolean();
        if (obj.has("happeningIntervalMinutes")) happeningIntervalMinutes = obj.get("happeningIntervalMinutes").getAsInt();
        if (obj.has("happeningQueueSize")) happeningQueueSize = obj.get("happeningQueueSize").getAsInt();
        if (obj.has("happeningMinPlayers")) happeningMinPlayers = obj.get("happeningMinPlayers").getAsInt();
        if (obj.has("happeningDurationMinutes")) happeningDurationMinutes = obj.get("happeningDurationMinutes").getAsInt();
        if (obj.has("happeningRadius")) happeningRadius = obj.get("happeningRadius").getAsDouble();
        if (obj.has("happeningReputationReward")) happeningReputationReward = obj.get("happeningReputationReward").getAsInt();
        if (obj.has("happeningSearchRadius")) happeningSearchRadius = obj.get("happeningSearchRadius").getAsDouble();
        if (obj.has("happeningZoneRadius")) happeningZoneRadius = obj.get("happeningZoneRadius").getAsInt();
        if (obj.has("happeningKindCache")) happeningKindCache = obj.get("happeningKindCache").getAsBoolean();
        if (obj.has("happeningKindRally")) happeningKindRally = obj.get("happeningKindRally").getAsBoolean();
        if (obj.has("happeningKindGlobal")) happeningKindGlobal = obj.get("happeningKindGlobal").getAsBoolean();
        if (obj.has("happeningKindRace")) happeningKindRace = obj.get("happeningKindRace").getAsBoolean();

        // Configs written before V6 get automatic happenings switched off once.
        if (obj.has("happeningsV6")) happeningsV6 = obj.get("happeningsV6").getAsBoolean();
        // The switch-off runs when happeningsV6 is missing or false in the file; setting it back
        // to false by hand turns every happening off again on the next load.
        boolean v6Migrated = false;
        // Overrides whatever the file said for happeningEnabled and the four kind flags, then
        // marks V6 done so the rewrite stores both the disabled flags and happeningsV6 true.
        if (!happeningsV6) {
            happeningEnabled = false;
            happeningKindRace = false;
            happeningKindGlobal = false;
            happeningKindRally = false;
            happeningKindCache = false;
            happeningsV6 = true;
            v6Migrated = true;
            Ranks.LOGGER.info("Ranks V6: automatic happenings switched off (happeningEnabled + happeningKind* = false)");
        }
        return v6Migrated;
    }

    /**
     * Wraps a single key in its own try, so a non-numeric townMastLostDays only logs a warning and
     * keeps the previous value instead of ending the whole load.
     */
    private void loadTownMast(JsonObject obj) {
        try {
            if (obj.has("townMastLostDays")) townMastLostDays = obj.get("townMastLostDays").getAsInt();
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("Invalid townMastLostDays in the ranks config, keeping {}", townMastLostDays);
        }
    }

    /**
     * Reads the village production keys tolerantly, then runs the one-time village radii
     * migration. The result feeds the rewrite condition and is true when the migration ran or any
     * of the three production keys is missing.
     */
    private boolean loadTownProd(JsonObject obj) {
        try {
            if (obj.has("townProdEnabled")) townProdEnabled = obj.get("townProdEnabled").getAsBoolean();
            if (obj.has("townProdDayMinutes")) townProdDayMinutes = obj.get("townProdDayMinutes").getAsInt();
            if (obj.has("staffVillagePopMax")) staffVillagePopMax = obj.get("staffVillagePopMax").getAsInt();
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("Invalid village production keys in the ranks config, keeping {} / {}",
                    townProdEnabled, townProdDayMinutes);
        }

        // The migration keys off the absence of townRadiiV2 in the file, not its value; a file
        // holding townRadiiV2 false skips it.
        boolean radii = !obj.has("townRadiiV2");
        if (radii) {
            // Raises a smaller saved hamlet radius, such as 24, to 32; larger saved values are
            // kept.
            if (townHameauRadius < 32) townHameauRadius = 32;
            // Adds 32 and 40 when missing and sorts: a saved [16, 24, 48, 64] becomes [16, 24, 32,
            // 40, 48, 64].
            java.util.List<Integer> merged = new java.util.ArrayList<>(townLifeRadii);
            for (int r : java.util.Arrays.asList(32, 40)) {
                if (!merged.contains(r)) merged.add(r);
            }
            java.util.Collections.sort(merged);
            townLifeRadii = merged;
            townRadiiV2 = true;
            Ranks.LOGGER.info("Ranks: bigger villages (townHameauRadius {}, townLifeRadii {})",
                    townHameauRadius, townLifeRadii);
        }
        // A true result only asks load to rewrite; the fields were already changed above, so the
        // values in memory are right even if the write later fails.
        return radii
                || !obj.has("townProdEnabled") || !obj.has("townProdDayMinutes")
                || !obj.has("staffVillagePopMax");
    }

    /**
     * Writes the three production keys and townRadiiV2 together; toJson calls it right after
     * townMastLostDays, so the marker is present in every generated file.
     */
    private void toJsonTownProd(JsonObject obj) {
        obj.addProperty("townProdEnabled", townProdEnabled);
        obj.addProperty("townProdDayMinutes", townProdDayMinutes);
        obj.addProperty("staffVillagePopMax", staffVillagePopMax);
        obj.addProperty("townRadiiV2", townRadiiV2);
    }

    /**
     * Reads happening difficulty, cache loot, elytra, rising current, town life, garrison,
     * request, sanction, crate, companion and vote key settings. List keys are mostly validated
     * entry by entry, with invalid entries skipped or defaults used, while plain scalar keys with
     * the wrong type throw and end the load.
     */
    private void loadEventsAndCosmetics(JsonObject obj) {
        if (obj.has("happeningAutoDifficultyPhaseWeight")) {
            happeningAutoDifficultyPhaseWeight = obj.get("happeningAutoDifficultyPhaseWeight").getAsDouble();
        }
        if (obj.has("happeningAutoDifficultyOthersWeight")) {
            happeningAutoDifficultyOthersWeight = obj.get("happeningAutoDifficultyOthersWeight").getAsDouble();
        }
        // The array is used only when it holds exactly three numbers; anything else keeps the
        // current thresholds without raising an error.
        if (obj.has("happeningAutoDifficultyThresholds")
                && obj.get("happeningAutoDifficultyThresholds").isJsonArray()) {
            JsonArray arr = obj.getAsJsonArray("happeningAutoDifficultyThresholds");
            if (arr.size() == 3) {
                try {
                    double[] t = {arr.get(0).getAsDouble(), arr.get(1).getAsDouble(), arr.get(2).getAsDouble()};
                    // Exactly 2, 5, 9 is the older default and becomes 1, 5, 9, with the flag set
                    // so the rewrite stores the new first step.
                    if (t[0] == 2.0 && t[1] == 5.0 && t[2] == 9.0) {
                        t[0] = 1.0;
                        autoDiffMigrated = true;
                    }
                    // Keeps only non-decreasing triples: [2, 5, 9] becomes [1, 5, 9] and is
                    // stored, while [3, 2, 9] is rejected and the previous thresholds stay.
                    if (t[0] <= t[1] && t[1] <= t[2]) {
                        happeningAutoDifficultyThresholds = t;
                    }
                } catch (RuntimeException ignored) {}
            }
        }
        // getAsJsonArray and getAsString throw on wrong types, which ends the load; a valid array
        // replaces the default loot entirely, even when empty.
        if (obj.has("happeningCacheLoot")) {
            List<String> loot = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("happeningCacheLoot")) {
                loot.add(el.getAsString());
            }
            happeningCacheLoot = loot;
        }
        if (obj.has("rallyWaypointRadius")) rallyWaypointRadius = obj.get("rallyWaypointRadius").getAsDouble();
        if (obj.has("homeBaseLimit")) homeBaseLimit = obj.get("homeBaseLimit").getAsInt();
        if (obj.has("elytraRocketBoostDisabled")) elytraRocketBoostDisabled = obj.get("elytraRocketBoostDisabled").getAsBoolean();
        if (obj.has("elytraRiptideRestricted")) elytraRiptideRestricted = obj.get("elytraRiptideRestricted").getAsBoolean();
        if (obj.has("elytraWindChargeDisabled")) elytraWindChargeDisabled = obj.get("elytraWindChargeDisabled").getAsBoolean();
        if (obj.has("elytraKnockbackDisabled")) elytraKnockbackDisabled = obj.get("elytraKnockbackDisabled").getAsBoolean();
        // Checks that the value is an array first, so a wrong type here leaves the defaults rather
        // than failing the load.
        if (obj.has("elytraBoostAllowedDimensions") && obj.get("elytraBoostAllowedDimensions").isJsonArray()) {
            List<String> dims = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("elytraBoostAllowedDimensions")) {
                if (el.isJsonPrimitive()) dims.add(el.getAsString().trim());
            }
            elytraBoostAllowedDimensions = dims;
        }
        if (obj.has("risingCurrentsEnabled")) risingCurrentsEnabled = obj.get("risingCurrentsEnabled").getAsBoolean();
        if (obj.has("risingCurrentRadius")) risingCurrentRadius = obj.get("risingCurrentRadius").getAsDouble();
        if (obj.has("risingCurrentHeight")) risingCurrentHeight = obj.get("risingCurrentHeight").getAsDouble();
        if (obj.has("risingCurrentPush")) risingCurrentPush = obj.get("risingCurrentPush").getAsDouble();
        if (obj.has("risingCurrentMinSpacing")) risingCurrentMinSpacing = obj.get("risingCurrentMinSpacing").getAsDouble();
        if (obj.has("risingCurrentBelvederes")) risingCurrentBelvederes = obj.get("risingCurrentBelvederes").getAsBoolean();
        if (obj.has("risingCurrentBelvedereRange")) risingCurrentBelvedereRange = obj.get("risingCurrentBelvedereRange").getAsDouble();
        if (obj.has("skyEnabled")) skyEnabled = obj.get("skyEnabled").getAsBoolean();
        if (obj.has("skyPeriodSlots")) skyPeriodSlots = obj.get("skyPeriodSlots").getAsInt();
        // Entries missing phase, radius, height or push, or with wrong types, throw inside the
        // per-entry try and are skipped one by one, so one bad tier does not drop the others.
        if (obj.has("risingCurrentTiers") && obj.get("risingCurrentTiers").isJsonArray()) {
            List<CurrentSize.Tier> tiers = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("risingCurrentTiers")) {
                try {
                    JsonObject t = el.getAsJsonObject();
                    tiers.add(new CurrentSize.Tier(t.get("phase").getAsInt(),
                            CurrentSize.of(t.get("radius").getAsDouble(), t.get("height").getAsDouble(),
                                    t.get("push").getAsDouble())));
                } catch (RuntimeException ignored) {}
            }
            // Sorted so that the lookups can scan in phase order; tiers with the same phase keep
            // file order, and the later one wins in getRisingCurrentTier.
            tiers.sort(Comparator.comparingInt(CurrentSize.Tier::phase));
            // Keeps the list non-empty: an array where nothing parses gives the six default tiers
            // back.
            risingCurrentTiers = tiers.isEmpty() ? defaultCurrentTiers() : tiers;
        }
        if (obj.has("townLifeEnabled")) townLifeEnabled = obj.get("townLifeEnabled").getAsBoolean();
        // Each valid entry becomes {phase, population}; a missing field throws inside the try and
        // that entry is skipped.
        if (obj.has("townLifeTiers") && obj.get("townLifeTiers").isJsonArray()) {
            List<int[]> tiers = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("townLifeTiers")) {
                try {
                    JsonObject t = el.getAsJsonObject();
                    int ph = t.get("phase").getAsInt();
                    int pop = t.get("population").getAsInt();
                    // Drops negative phases or populations and caps population at 32: {phase 3,
                    // population 50} is stored as {3, 32}.
                    if (ph >= 0 && pop >= 0) tiers.add(new int[]{ph, Math.min(32, pop)});
                } catch (RuntimeException ignored) {}
            }
            tiers.sort(Comparator.comparingInt(a -> a[0]));
            townLifeTiers = tiers.isEmpty() ? defaultTownTiers() : tiers;
        }
        if (obj.has("townLifeTeamPoolCap")) townLifeTeamPoolCap = obj.get("townLifeTeamPoolCap").getAsInt();
        if (obj.has("townLifeMaxBannersPerTeam")) townLifeMaxBannersPerTeam = obj.get("townLifeMaxBannersPerTeam").getAsInt();
        if (obj.has("townLifeExcludedDimensions") && obj.get("townLifeExcludedDimensions").isJsonArray()) {
            List<String> dims = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("townLifeExcludedDimensions")) {
                if (el.isJsonPrimitive()) dims.add(el.getAsString().trim());
            }
            townLifeExcludedDimensions = dims;
        }
        if (obj.has("townLifeRumors")) townLifeRumors = obj.get("townLifeRumors").getAsBoolean();
        if (obj.has("townLifeGreeting")) townLifeGreeting = obj.get("townLifeGreeting").getAsBoolean();
        if (obj.has("townLifeRepBase")) townLifeRepBase = obj.get("townLifeRepBase").getAsInt();
        if (obj.has("townLifeRepDivisor")) townLifeRepDivisor = obj.get("townLifeRepDivisor").getAsInt();
        if (obj.has("townLifePoolScale")) townLifePoolScale = obj.get("townLifePoolScale").getAsDouble();
        if (obj.has("townLifeScenes")) townLifeScenes = obj.get("townLifeScenes").getAsBoolean();
        // A valid array replaces the kinds; the version read just after decides which newer kinds
        // get appended to it.
        if (obj.has("townLifeSceneKinds") && obj.get("townLifeSceneKinds").isJsonArray()) {
            List<String> kinds = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("townLifeSceneKinds")) {
                if (el.isJsonPrimitive()) kinds.add(el.getAsString().trim());
            }
            townLifeSceneKinds = kinds;
            // A file without townLifeSceneKindsVersion is treated as version 1, so both additions
            // below apply to it.
            int kv = obj.has("townLifeSceneKindsVersion") ? obj.get("townLifeSceneKindsVersion").getAsInt() : 1;
            // Each newer kind is appended only when missing and only to a non-empty list:
            // [TRINQUER] with no version becomes [TRINQUER, GROSSE_PRISE, RENTREE], while an empty
            // list stays empty.
            if (kv < 2 && !kinds.isEmpty() && !kinds.contains("GROSSE_PRISE")) {
                kinds.add("GROSSE_PRISE");
            }
            if (kv < 3 && !kinds.isEmpty() && !kinds.contains("RENTREE")) {
                kinds.add("RENTREE");
            }
        }
        if (obj.has("townLifeSceneIvrogne")) townLifeSceneIvrogne = obj.get("townLifeSceneIvrogne").getAsBoolean();
        if (obj.has("townLifeSceneTomate")) townLifeSceneTomate = obj.get("townLifeSceneTomate").getAsBoolean();
        if (obj.has("townLifeHaieOnReturn")) townLifeHaieOnReturn = obj.get("townLifeHaieOnReturn").getAsBoolean();
        if (obj.has("townLifeHaieOnMilestone")) townLifeHaieOnMilestone = obj.get("townLifeHaieOnMilestone").getAsBoolean();
        if (obj.has("townLifeHaieReturnDays")) townLifeHaieReturnDays = obj.get("townLifeHaieReturnDays").getAsInt();
        if (obj.has("townLifeSceneFirstMinSec")) townLifeSceneFirstMinSec = obj.get("townLifeSceneFirstMinSec").getAsInt();
        if (obj.has("townLifeSceneFirstMaxSec")) townLifeSceneFirstMaxSec = obj.get("townLifeSceneFirstMaxSec").getAsInt();
        if (obj.has("townLifeSceneGapMinSec")) townLifeSceneGapMinSec = obj.get("townLifeSceneGapMinSec").getAsInt();
        if (obj.has("townLifeSceneGapMaxSec")) townLifeSceneGapMaxSec = obj.get("townLifeSceneGapMaxSec").getAsInt();
        if (obj.has("townRepDailyCap")) townRepDailyCap = obj.get("townRepDailyCap").getAsInt();
        if (obj.has("townRepHalfAbove")) townRepHalfAbove = obj.get("townRepHalfAbove").getAsInt();
        if (obj.has("townRepSanctionLockDays")) townRepSanctionLockDays = obj.get("townRepSanctionLockDays").getAsInt();
        if (obj.has("townLifeAstarNodesPerTick")) townLifeAstarNodesPerTick = obj.get("townLifeAstarNodesPerTick").getAsInt();
        if (obj.has("townLifeScanColumnsPerTick")) townLifeScanColumnsPerTick = obj.get("townLifeScanColumnsPerTick").getAsInt();
        if (obj.has("townLifeAdaptiveBudgets")) townLifeAdaptiveBudgets = obj.get("townLifeAdaptiveBudgets").getAsBoolean();
        if (obj.has("townLifeWarmSleepMinutes")) townLifeWarmSleepMinutes = obj.get("townLifeWarmSleepMinutes").getAsInt();
        if (obj.has("townLifeWarmGridsMax")) townLifeWarmGridsMax = obj.get("townLifeWarmGridsMax").getAsInt();
        if (obj.has("townLifeSimMode")) townLifeSimMode = obj.get("townLifeSimMode").getAsString();
        if (obj.has("townLifeLetters")) townLifeLetters = obj.get("townLifeLetters").getAsBoolean();
        if (obj.has("townLifeTravellers")) townLifeTravellers = obj.get("townLifeTravellers").getAsBoolean();
        if (obj.has("townLifeCaravans")) townLifeCaravans = obj.get("townLifeCaravans").getAsBoolean();
        if (obj.has("townLifeTwins")) townLifeTwins = obj.get("townLifeTwins").getAsBoolean();
        if (obj.has("townLifeTwinMax")) townLifeTwinMax = obj.get("townLifeTwinMax").getAsInt();
        if (obj.has("townLifeTwinVisitPercent")) townLifeTwinVisitPercent = obj.get("townLifeTwinVisitPercent").getAsInt();
        if (obj.has("townLifeFriendships")) townLifeFriendships = obj.get("townLifeFriendships").getAsBoolean();
        if (obj.has("townLifeDelegations")) townLifeDelegations = obj.get("townLifeDelegations").getAsBoolean();
        if (obj.has("townRivalEnabled")) townRivalEnabled = obj.get("townRivalEnabled").getAsBoolean();
        if (obj.has("townRivalSkirmish")) townRivalSkirmish = obj.get("townRivalSkirmish").getAsBoolean();
        if (obj.has("townRivalHuisClos")) townRivalHuisClos = obj.get("townRivalHuisClos").getAsBoolean();
        if (obj.has("townRivalSameIpRanked")) townRivalSameIpRanked = obj.get("townRivalSameIpRanked").getAsBoolean();
        if (obj.has("townRivalMaxActive")) townRivalMaxActive = obj.get("townRivalMaxActive").getAsInt();
        if (obj.has("townRivalMinHostPop")) townRivalMinHostPop = obj.get("townRivalMinHostPop").getAsInt();
        if (obj.has("townRivalGuestTeamMax")) townRivalGuestTeamMax = obj.get("townRivalGuestTeamMax").getAsInt();
        if (obj.has("townRivalWaitSpectatorsMin")) townRivalWaitSpectatorsMin = obj.get("townRivalWaitSpectatorsMin").getAsInt();
        if (obj.has("townGarrisonEnabled")) townGarrisonEnabled = obj.get("townGarrisonEnabled").getAsBoolean();
        if (obj.has("townGarrisonPopSharePercent")) townGarrisonPopSharePercent = obj.get("townGarrisonPopSharePercent").getAsInt();
        if (obj.has("townGarrisonHardCap")) townGarrisonHardCap = obj.get("townGarrisonHardCap").getAsInt();
        if (obj.has("townGarrisonBarracksBase")) townGarrisonBarracksBase = obj.get("townGarrisonBarracksBase").getAsInt();
        if (obj.has("townGarrisonBarracksPerPlace")) townGarrisonBarracksPerPlace = obj.get("townGarrisonBarracksPerPlace").getAsInt();
        if (obj.has("townGarrisonRation")) townGarrisonRation = obj.get("townGarrisonRation").getAsInt();
        if (obj.has("townGarrisonFoodCap")) townGarrisonFoodCap = obj.get("townGarrisonFoodCap").getAsInt();
        if (obj.has("townGarrisonVarietyKinds")) townGarrisonVarietyKinds = obj.get("townGarrisonVarietyKinds").getAsInt();
        if (obj.has("townGarrisonLeaveDays")) townGarrisonLeaveDays = obj.get("townGarrisonLeaveDays").getAsInt();
        if (obj.has("townGarrisonVigorCap")) townGarrisonVigorCap = obj.get("townGarrisonVigorCap").getAsInt();
        if (obj.has("townGarrisonMaxSlots")) townGarrisonMaxSlots = obj.get("townGarrisonMaxSlots").getAsInt();
        if (obj.has("townGarrisonGearWear")) townGarrisonGearWear = obj.get("townGarrisonGearWear").getAsBoolean();
        if (obj.has("townGarrisonScenes")) townGarrisonScenes = obj.get("townGarrisonScenes").getAsBoolean();
        if (obj.has("townGarrisonMaxServiceDaysPerRealDay")) {
            townGarrisonMaxServiceDaysPerRealDay = obj.get("townGarrisonMaxServiceDaysPerRealDay").getAsInt();
        }
        if (obj.has("townGarrisonRefusedFoods") && obj.get("townGarrisonRefusedFoods").isJsonArray()) {
            List<String> rf = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("townGarrisonRefusedFoods")) {
                if (el.isJsonPrimitive()) rf.add(el.getAsString().trim());
            }
            townGarrisonRefusedFoods = rf;
        }
        if (obj.has("townLifePoiScanMicros")) townLifePoiScanMicros = obj.get("townLifePoiScanMicros").getAsInt();
        if (obj.has("townDevEnabled")) townDevEnabled = obj.get("townDevEnabled").getAsBoolean();
        if (obj.has("townDevProbeMicros")) townDevProbeMicros = obj.get("townDevProbeMicros").getAsInt();
        if (obj.has("townDevArrivalGapTicks")) townDevArrivalGapTicks = obj.get("townDevArrivalGapTicks").getAsInt();
        if (obj.has("townDevArrivalsPerDay")) townDevArrivalsPerDay = obj.get("townDevArrivalsPerDay").getAsInt();
        if (obj.has("townFreeFirstMast")) townFreeFirstMast = obj.get("townFreeFirstMast").getAsBoolean();
        if (obj.has("townHameauRadius")) townHameauRadius = obj.get("townHameauRadius").getAsInt();
        if (obj.has("townMinSpawnDistance")) townMinSpawnDistance = obj.get("townMinSpawnDistance").getAsInt();
        // Keeps integers from 8 to 64, drops duplicates and skips non-numeric entries, so [64, 8,
        // 100, 8, "x", 4] becomes [8, 64]; if none survive, the previous radii stay.
        if (obj.has("townLifeRadii") && obj.get("townLifeRadii").isJsonArray()) {
            List<Integer> radii = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("townLifeRadii")) {
                try {
                    int r = el.getAsInt();
                    if (r >= 8 && r <= 64 && !radii.contains(r)) radii.add(r);
                } catch (RuntimeException ignored) {}
            }
            java.util.Collections.sort(radii);
            if (!radii.isEmpty()) townLifeRadii = radii;
        }
        // Rows are trimmed, non-primitive elements dropped, and an array that ends up empty falls
        // back to the default rows.
        if (obj.has("townLifeRequests") && obj.get("townLifeRequests").isJsonArray()) {
            List<String> reqs = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("townLifeRequests")) {
                if (el.isJsonPrimitive()) reqs.add(el.getAsString().trim());
            }
            townLifeRequests = reqs.isEmpty() ? defaultTownRequests() : reqs;
            // A file without townLifeRequestsVersion counts as version 1 and so gets the default
            // merge.
            int reqVersion = obj.has("townLifeRequestsVersion") ? obj.get("townLifeRequestsVersion").getAsInt() : 1;
            // Merging happens only for versions below TOWN_REQUESTS_VERSION and sets
            // townRequestsMerged only when at least one row was added, which also asks load to
            // back up the file before rewriting it.
            if (reqVersion < TOWN_REQUESTS_VERSION) townRequestsMerged = mergeTownRequests(townLifeRequests);
            // Any version other than the current one, including a higher number such as 3, forces
            // a rewrite that stamps the current version; none of this runs when the requests key
            // is missing, where the missing key alone forces the rewrite.
            townRequestsVersionBumped = reqVersion != TOWN_REQUESTS_VERSION;
        }
        if (obj.has("townLifeEngineerNamespaces") && obj.get("townLifeEngineerNamespaces").isJsonArray()) {
            List<String> ns = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("townLifeEngineerNamespaces")) {
                if (el.isJsonPrimitive()) ns.add(el.getAsString().trim());
            }
            townLifeEngineerNamespaces = ns;
        }
        if (obj.has("reputationSanctionWarn")) reputationSanctionWarn = obj.get("reputationSanctionWarn").getAsInt();
        if (obj.has("reputationSanctionMute")) reputationSanctionMute = obj.get("reputationSanctionMute").getAsInt();
        if (obj.has("reputationSanctionKick")) reputationSanctionKick = obj.get("reputationSanctionKick").getAsInt();
        if (obj.has("reputationSanctionTempban")) reputationSanctionTempban = obj.get("reputationSanctionTempban").getAsInt();
        if (obj.has("armorSkinsEnabled")) armorSkinsEnabled = obj.get("armorSkinsEnabled").getAsBoolean();
        if (obj.has("armorCrateEveryVotes")) armorCrateEveryVotes = obj.get("armorCrateEveryVotes").getAsInt();
        if (obj.has("armorCrateHappeningChance")) armorCrateHappeningChance = obj.get("armorCrateHappeningChance").getAsDouble();
        if (obj.has("armorCrateMvpElite")) armorCrateMvpElite = obj.get("armorCrateMvpElite").getAsBoolean();
        if (obj.has("armorCrateLoginDays")) armorCrateLoginDays = obj.get("armorCrateLoginDays").getAsInt();
        if (obj.has("armorCrateDailyCap")) armorCrateDailyCap = obj.get("armorCrateDailyCap").getAsInt();
        if (obj.has("armorCrateMvpChance")) armorCrateMvpChance = obj.get("armorCrateMvpChance").getAsDouble();
        if (obj.has("armorCrateMvpEliteChance")) armorCrateMvpEliteChance = obj.get("armorCrateMvpEliteChance").getAsDouble();
        if (obj.has("armorCratePhaseElite")) armorCratePhaseElite = obj.get("armorCratePhaseElite").getAsBoolean();
        if (obj.has("armorCrateShare")) armorCrateShare = obj.get("armorCrateShare").getAsDouble();
        if (obj.has("weaponCrateShare")) weaponCrateShare = obj.get("weaponCrateShare").getAsDouble();
        if (obj.has("companionCrateShare")) companionCrateShare = obj.get("companionCrateShare").getAsDouble();

        // Older configs only had a weapon share; split armor/weapon over 75% and give companions 25%.
        if (obj.has("weaponCrateShare") && !obj.has("armorCrateShare")
                && !obj.has("companionCrateShare")) {
            // Old files held only a weapon share, so the weapon value is clamped to 0..1 and armor
            // takes the rest of 75 percent. With w = 0.2, armor is 0.8 × 0.75 = 0.6, weapon 0.15
            // and companions 0.25.
            double w = Math.max(0.0, Math.min(1.0, weaponCrateShare));
            // The old default of 0.5 maps to the current defaults 0.4 and 0.35 instead of the
            // formula's 0.375 each.
            if (w == 0.5) {
                armorCrateShare = 0.4; weaponCrateShare = 0.35;
            } else {
                armorCrateShare = (1.0 - w) * 0.75;
                weaponCrateShare = w * 0.75;
            }
            companionCrateShare = 0.25;
            Ranks.LOGGER.info("Migrated crate family shares: armor {} / weapon {} / companion {}",
                    armorCrateShare, weaponCrateShare, companionCrateShare);
        }
        // Read after the share migration and before load's crate economy block, which tests this
        // flag.
        if (obj.has("armorCrateEconomyV2")) armorCrateEconomyV2 = obj.get("armorCrateEconomyV2").getAsBoolean();
        if (obj.has("crateAnnounce")) crateAnnounce = obj.get("crateAnnounce").getAsString();
        if (obj.has("crateAnnounceSound")) crateAnnounceSound = obj.get("crateAnnounceSound").getAsBoolean();
        if (obj.has("companionRoamDefault")) companionRoamDefault = obj.get("companionRoamDefault").getAsInt();
        if (obj.has("companionRoamMax")) companionRoamMax = obj.get("companionRoamMax").getAsInt();
        // Each element is read through getAsString without trimming; getPhaseCompanions trims and
        // validates later, on every call.
        if (obj.has("phaseCompanions")) {
            List<String> parsed = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("phaseCompanions"))
                parsed.add(el.getAsString());
            phaseCompanions = parsed;
        }
        if (obj.has("voteKeyItem")) voteKeyItem = obj.get("voteKeyItem").getAsString();
        if (obj.has("voteKeyName")) voteKeyName = obj.get("voteKeyName").getAsString();
    }

    /**
     * Builds the file contents in a fixed key order from the raw field values, adds the production
     * keys through toJsonTownProd and then the nested settings through their write methods; any
     * key not written here is lost at the next rewrite.
     */
    private JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("afkCheckIntervalTicks", afkCheckIntervalTicks);
        obj.addProperty("afkMovementThreshold", afkMovementThreshold);
        obj.addProperty("afkTimeoutSeconds", afkTimeoutSeconds);
        obj.addProperty("promotionCheckIntervalTicks", promotionCheckIntervalTicks);
        obj.addProperty("economyPollIntervalTicks", economyPollIntervalTicks);
        obj.addProperty("distanceCheckIntervalTicks", distanceCheckIntervalTicks);
        obj.addProperty("distanceMaxPerCheck", distanceMaxPerCheck);
        obj.addProperty("discordWebhookUrl", discordWebhookUrl);
        obj.addProperty("discordInviteUrl", discordInviteUrl);
        obj.addProperty("welcomeBadgeSameIpCheck", welcomeBadgeSameIpCheck);
        obj.addProperty("mentorSameIpCheck", mentorSameIpCheck);
        obj.addProperty("newcomerTagEnabled", newcomerTagEnabled);
        obj.addProperty("newcomerTagHours", newcomerTagHours);
        obj.addProperty("newcomerTagDays", newcomerTagDays);
        obj.addProperty("economyIntegrationEnabled", economyIntegrationEnabled);
        obj.addProperty("mentorRewardCommand", mentorRewardCommand);
        obj.addProperty("promotionGgButton", promotionGgButton);
        obj.addProperty("peerValidationGiveCooldownHours", peerValidationGiveCooldownHours);
        obj.addProperty("peerValidationReceiveCooldownHours", peerValidationReceiveCooldownHours);
        obj.addProperty("peerValidationMinPhaseDiff", peerValidationMinPhaseDiff);
        obj.addProperty("verificationCallCooldownSeconds", verificationCallCooldownSeconds);
        obj.addProperty("peerValidationQuorum", peerValidationQuorum);
        obj.addProperty("peerValidationRejectThreshold", peerValidationRejectThreshold);
        obj.addProperty("peerValidationPresenceRadius", peerValidationPresenceRadius);
        obj.addProperty("peerValidationReciprocityWindowHours", peerValidationReciprocityWindowHours);
        obj.addProperty("peerValidationDailyVoteQuota", peerValidationDailyVoteQuota);
        obj.addProperty("peerValidationReputationThreshold", peerValidationReputationThreshold);
        obj.addProperty("peerValidationReputationPenalty", peerValidationReputationPenalty);
        obj.addProperty("peerValidationDailyPointsBase", peerValidationDailyPointsBase);
        obj.addProperty("peerValidationDailyPointsMax", peerValidationDailyPointsMax);
        obj.addProperty("peerValidationReputationPointDiv", peerValidationReputationPointDiv);
        obj.addProperty("peerValidationPhasePointDiv", peerValidationPhasePointDiv);
        obj.addProperty("peerValidationCostNear", peerValidationCostNear);
        obj.addProperty("peerValidationCostMid", peerValidationCostMid);
        obj.addProperty("peerValidationCostFar", peerValidationCostFar);
        obj.addProperty("peerValidationCostMidGap", peerValidationCostMidGap);
        obj.addProperty("peerValidationCostFarGap", peerValidationCostFarGap);
        obj.addProperty("peerValidationMaxPhasesBelow", peerValidationMaxPhasesBelow);
        obj.addProperty("peerValidationCostAboveMid", peerValidationCostAboveMid);
        obj.addProperty("peerValidationCostAboveFar", peerValidationCostAboveFar);
        obj.addProperty("peerValidationCostAboveFarGap", peerValidationCostAboveFarGap);
        obj.addProperty("peerValidationAutoReturnSeconds", peerValidationAutoReturnSeconds);
        obj.addProperty("peerValidationReputationDailyRegen", peerValidationReputationDailyRegen);
        obj.addProperty("peerValidationReputationRegenBelow", peerValidationReputationRegenBelow);
        obj.addProperty("peerValidationReputationDailyActivity", peerValidationReputationDailyActivity);
        obj.addProperty("peerValidationReputationVoteReward", peerValidationReputationVoteReward);
        obj.addProperty("peerValidationRejectionPenalty", peerValidationRejectionPenalty);
        obj.addProperty("peerValidationDailyLikeQuota", peerValidationDailyLikeQuota);
        obj.addProperty("warpVisitReputation", warpVisitReputation);
        obj.addProperty("warpLikeReputation", warpLikeReputation);
        obj.addProperty("warpMaxPerPlayer", warpMaxPerPlayer);
        obj.addProperty("warpDiscoveryRadius", warpDiscoveryRadius);
        obj.addProperty("warpTeleportCooldownMinutes", warpTeleportCooldownMinutes);
        obj.addProperty("validationGotoReturnMinutes", validationGotoReturnMinutes);
        obj.addProperty("voteRewardEvery", voteRewardEvery);
        obj.addProperty("voteRewardCommand", voteRewardCommand);
        obj.addProperty("voteRewardEverySmall", voteRewardEverySmall);
        obj.addProperty("voteRewardCommandSmall", voteRewardCommandSmall);
        obj.addProperty("voteRewardCommandEach", voteRewardCommandEach);
        obj.addProperty("moderationCivismeWarn", moderationCivismeWarn);
        obj.addProperty("moderationCivismeMute", moderationCivismeMute);
        obj.addProperty("moderationCivismeKick", moderationCivismeKick);
        obj.addProperty("moderationCivismeTempban", moderationCivismeTempban);
        obj.addProperty("moderationCivismeBan", moderationCivismeBan);
        obj.addProperty("moderationRecidivismWindowDays", moderationRecidivismWindowDays);
        obj.addProperty("moderationEscalationStep", moderationEscalationStep);
        obj.addProperty("moderationEscalationMax", moderationEscalationMax);
        obj.addProperty("moderationCivismeHealPerDay", moderationCivismeHealPerDay);
        obj.addProperty("moderationCivismeHealRecidivist", moderationCivismeHealRecidivist);
        obj.addProperty("moderationDefaultMuteMinutes", moderationDefaultMuteMinutes);
        obj.addProperty("moderationDefaultTempbanHours", moderationDefaultTempbanHours);
        obj.addProperty("moderationDiscordLog", moderationDiscordLog);
        obj.addProperty("happeningEnabled", happeningEnabled);
        obj.addProperty("happeningIntervalMinutes", happeningIntervalMinutes);
        obj.addProperty("happeningQueueSize", happeningQueueSize);
        obj.addProperty("happeningMinPlayers", happeningMinPlayers);
        obj.addProperty("happeningDurationMinutes", happeningDurationMinutes);
        obj.addProperty("happeningRadius", happeningRadius);
        obj.addProperty("happeningReputationReward", happeningReputationReward);
        obj.addProperty("happeningSearchRadius", happeningSearchRadius);
        obj.addProperty("happeningZoneRadius", happeningZoneRadius);
        obj.addProperty("happeningKindCache", happeningKindCache);
        obj.addProperty("happeningKindRally", happeningKindRally);
        obj.addProperty("happeningKindGlobal", happeningKindGlobal);
        obj.addProperty("happeningKindRace", happeningKindRace);
        // Written so that a rewritten file records that the V6 switch-off already happened.
        obj.addProperty("happeningsV6", happeningsV6);
        obj.addProperty("happeningAutoDifficultyPhaseWeight", happeningAutoDifficultyPhaseWeight);
        obj.addProperty("happeningAutoDifficultyOthersWeight", happeningAutoDifficultyOthersWeight);
        // The thresholds go out as a three-number array, the same shape loadEventsAndCosmetics
        // requires when reading.
        JsonArray diffArr = new JsonArray();
        for (double t : happeningAutoDifficultyThresholds) diffArr.add(t);
        obj.add("happeningAutoDifficultyThresholds", diffArr);

        JsonArray lootArr = new JsonArray();
        for (String s : happeningCacheLoot) lootArr.add(s);
        obj.add("happeningCacheLoot", lootArr);
        obj.addProperty("rallyWaypointRadius", rallyWaypointRadius);
        obj.addProperty("homeBaseLimit", homeBaseLimit);
        obj.addProperty("elytraRocketBoostDisabled", elytraRocketBoostDisabled);
        obj.addProperty("elytraRiptideRestricted", elytraRiptideRestricted);
        obj.addProperty("elytraWindChargeDisabled", elytraWindChargeDisabled);
        obj.addProperty("elytraKnockbackDisabled", elytraKnockbackDisabled);
        JsonArray elytraDimArr = new JsonArray();
        for (String d : elytraBoostAllowedDimensions) elytraDimArr.add(d);
        obj.add("elytraBoostAllowedDimensions", elytraDimArr);
        obj.addProperty("risingCurrentsEnabled", risingCurrentsEnabled);
        obj.addProperty("risingCurrentRadius", risingCurrentRadius);
        obj.addProperty("risingCurrentHeight", risingCurrentHeight);
        obj.addProperty("risingCurrentPush", risingCurrentPush);
        obj.addProperty("risingCurrentMinSpacing", risingCurrentMinSpacing);
        obj.addProperty("risingCurrentBelvederes", risingCurrentBelvederes);
        obj.addProperty("risingCurrentBelvedereRange", risingCurrentBelvedereRange);
        obj.addProperty("skyEnabled", skyEnabled);
        obj.addProperty("skyPeriodSlots", skyPeriodSlots);
        JsonArray tierArr = new JsonArray();
        // Each tier is written with the same four field names the loader reads, so a save and
        // reload reproduces the list.
        for (CurrentSize.Tier t : risingCurrentTiers) {
            JsonObject to = new JsonObject();
            to.addProperty("phase", t.phase());
            to.addProperty("radius", t.size().radius());
            to.addProperty("height", t.size().height());
            to.addProperty("push", t.size().push());
            tierArr.add(to);
        }
        obj.add("risingCurrentTiers", tierArr);
        obj.addProperty("townLifeEnabled", townLifeEnabled);
        JsonArray townTierArr = new JsonArray();
        // Writes each {phase, population} pair as an object, matching what loadEventsAndCosmetics
        // parses; populations are already capped at 32.
        for (int[] t : townLifeTiers) {
            JsonObject to = new JsonObject();
            to.addProperty("phase", t[0]);
            to.addProperty("population", t[1]);
            townTierArr.add(to);
        }
        obj.add("townLifeTiers", townTierArr);
        obj.addProperty("townLifeTeamPoolCap", townLifeTeamPoolCap);
        obj.addProperty("townLifeMaxBannersPerTeam", townLifeMaxBannersPerTeam);
        obj.addProperty("townMastLostDays", townMastLostDays);
        toJsonTownProd(obj);
        JsonArray townDimArr = new JsonArray();
        for (String d : townLifeExcludedDimensions) townDimArr.add(d);
        obj.add("townLifeExcludedDimensions", townDimArr);
        obj.addProperty("townLifeRumors", townLifeRumors);
        obj.addProperty("townLifeGreeting", townLifeGreeting);
        obj.addProperty("townLifeRepBase", townLifeRepBase);
        obj.addProperty("townLifeRepDivisor", townLifeRepDivisor);
        obj.addProperty("townLifePoolScale", townLifePoolScale);
        obj.addProperty("townLifeScenes", townLifeScenes);
        JsonArray sceneKindArr = new JsonArray();
        for (String k : townLifeSceneKinds) sceneKindArr.add(k);
        obj.add("townLifeSceneKinds", sceneKindArr);
        // Stamps 3, so files written from here on skip the GROSSE_PRISE and RENTREE additions on
        // later loads.
        obj.addProperty("townLifeSceneKindsVersion", townLifeSceneKindsVersion);
        obj.addProperty("townLifeSceneIvrogne", townLifeSceneIvrogne);
        obj.addProperty("townLifeSceneTomate", townLifeSceneTomate);
        obj.addProperty("townLifeHaieOnReturn", townLifeHaieOnReturn);
        obj.addProperty("townLifeHaieOnMilestone", townLifeHaieOnMilestone);
        obj.addProperty("townLifeHaieReturnDays", townLifeHaieReturnDays);
        obj.addProperty("townLifeSceneFirstMinSec", townLifeSceneFirstMinSec);
        obj.addProperty("townLifeSceneFirstMaxSec", townLifeSceneFirstMaxSec);
        obj.addProperty("townLifeSceneGapMinSec", townLifeSceneGapMinSec);
        obj.addProperty("townLifeSceneGapMaxSec", townLifeSceneGapMaxSec);
        obj.addProperty("townRepDailyCap", townRepDailyCap);
        obj.addProperty("townRepHalfAbove", townRepHalfAbove);
        obj.addProperty("townRepSanctionLockDays", townRepSanctionLockDays);
        obj.addProperty("townLifeAstarNodesPerTick", townLifeAstarNodesPerTick);
        obj.addProperty("townLifeScanColumnsPerTick", townLifeScanColumnsPerTick);
        obj.addProperty("townLifeAdaptiveBudgets", townLifeAdaptiveBudgets);
        obj.addProperty("townLifeWarmSleepMinutes", townLifeWarmSleepMinutes);
        obj.addProperty("townLifeWarmGridsMax", townLifeWarmGridsMax);
        obj.addProperty("townLifeSimMode", townLifeSimMode);
        obj.addProperty("townLifeLetters", townLifeLetters);
        obj.addProperty("townLifeTravellers", townLifeTravellers);
        obj.addProperty("townLifeCaravans", townLifeCaravans);
        obj.addProperty("townLifeTwins", townLifeTwins);
        obj.addProperty("townLifeTwinMax", townLifeTwinMax);
        obj.addProperty("townLifeTwinVisitPercent", townLifeTwinVisitPercent);
        obj.addProperty("townLifeFriendships", townLifeFriendships);
        obj.addProperty("townLifeDelegations", townLifeDelegations);
        obj.addProperty("townRivalEnabled", townRivalEnabled);
        obj.addProperty("townRivalSkirmish", townRivalSkirmish);
        obj.addProperty("townRivalHuisClos", townRivalHuisClos);
        obj.addProperty("townRivalSameIpRanked", townRivalSameIpRanked);
        obj.addProperty("townRivalMaxActive", townRivalMaxActive);
        obj.addProperty("townRivalMinHostPop", townRivalMinHostPop);
        obj.addProperty("townRivalGuestTeamMax", townRivalGuestTeamMax);
        obj.addProperty("townRivalWaitSpectatorsMin", townRivalWaitSpectatorsMin);
        obj.addProperty("townGarrisonEnabled", townGarrisonEnabled);
        obj.addProperty("townGarrisonPopSharePercent", townGarrisonPopSharePercent);
        obj.addProperty("townGarrisonHardCap", townGarrisonHardCap);
        obj.addProperty("townGarrisonBarracksBase", townGarrisonBarracksBase);
        obj.addProperty("townGarrisonBarracksPerPlace", townGarrisonBarracksPerPlace);
        obj.addProperty("townGarrisonRation", townGarrisonRation);
        obj.addProperty("townGarrisonFoodCap", townGarrisonFoodCap);
        obj.addProperty("townGarrisonVarietyKinds", townGarrisonVarietyKinds);
        obj.addProperty("townGarrisonLeaveDays", townGarrisonLeaveDays);
        obj.addProperty("townGarrisonVigorCap", townGarrisonVigorCap);
        obj.addProperty("townGarrisonMaxSlots", townGarrisonMaxSlots);
        obj.addProperty("townGarrisonGearWear", townGarrisonGearWear);
        obj.addProperty("townGarrisonScenes", townGarrisonScenes);
        obj.addProperty("townGarrisonMaxServiceDaysPerRealDay", townGarrisonMaxServiceDaysPerRealDay);
        JsonArray garRefArr = new JsonArray();
        for (String r : townGarrisonRefusedFoods) garRefArr.add(r);
        obj.add("townGarrisonRefusedFoods", garRefArr);
        obj.addProperty("townLifePoiScanMicros", townLifePoiScanMicros);
        obj.addProperty("townDevEnabled", townDevEnabled);
        obj.addProperty("townDevProbeMicros", townDevProbeMicros);
        obj.addProperty("townDevArrivalGapTicks", townDevArrivalGapTicks);
        obj.addProperty("townDevArrivalsPerDay", townDevArrivalsPerDay);
        obj.addProperty("townFreeFirstMast", townFreeFirstMast);
        obj.addProperty("townHameauRadius", townHameauRadius);
        obj.addProperty("townMinSpawnDistance", townMinSpawnDistance);
        JsonArray radiiArr = new JsonArray();
        for (int r : townLifeRadii) radiiArr.add(r);
        obj.add("townLifeRadii", radiiArr);
        JsonArray townReqArr = new JsonArray();
        for (String r : townLifeRequests) townReqArr.add(r);
        obj.add("townLifeRequests", townReqArr);
        // Always the constant, not the version read from the file, which is why a rewrite ends the
        // request migration for good.
        obj.addProperty("townLifeRequestsVersion", TOWN_REQUESTS_VERSION);
        JsonArray engArr = new JsonArray();
        for (String n : townLifeEngineerNamespaces) engArr.add(n);
        obj.add("townLifeEngineerNamespaces", engArr);
        obj.addProperty("reputationSanctionWarn", reputationSanctionWarn);
        obj.addProperty("reputationSanctionMute", reputationSanctionMute);
        obj.addProperty("reputationSanctionKick", reputationSanctionKick);
        obj.addProperty("reputationSanctionTempban", reputationSanctionTempban);
        obj.addProperty("armorSkinsEnabled", armorSkinsEnabled);
        obj.addProperty("armorCrateEveryVotes", armorCrateEveryVotes);
        obj.addProperty("armorCrateHappeningChance", armorCrateHappeningChance);
        obj.addProperty("armorCrateMvpElite", armorCrateMvpElite);
        obj.addProperty("armorCrateLoginDays", armorCrateLoginDays);
        obj.addProperty("armorCrateDailyCap", armorCrateDailyCap);
        obj.addProperty("armorCrateMvpChance", armorCrateMvpChance);
        obj.addProperty("armorCrateMvpEliteChance", armorCrateMvpEliteChance);
        obj.addProperty("armorCratePhaseElite", armorCratePhaseElite);
        obj.addProperty("armorCrateShare", armorCrateShare);
        obj.addProperty("weaponCrateShare", weaponCrateShare);
        obj.addProperty("companionCrateShare", companionCrateShare);
        // Written as true after the crate economy block or a fresh generation, so the old-value
        // move never repeats on a rewritten file.
        obj.addProperty("armorCrateEconomyV2", armorCrateEconomyV2);
        obj.addProperty("crateAnnounce", crateAnnounce);
        obj.addProperty("crateAnnounceSound", crateAnnounceSound);
        obj.addProperty("companionRoamDefault", companionRoamDefault);
        obj.addProperty("companionRoamMax", companionRoamMax);
        JsonArray phaseCompArr = new JsonArray();
        for (String pc : phaseCompanions) phaseCompArr.add(pc);
        obj.add("phaseCompanions", phaseCompArr);
        obj.addProperty("voteKeyItem", voteKeyItem);
        obj.addProperty("voteKeyName", voteKeyName);
        obj.addProperty("journalChatSize", journalChatSize);
        obj.addProperty("journalPmSize", journalPmSize);
        obj.addProperty("journalCommandSize", journalCommandSize);
        obj.addProperty("journalDeathSize", journalDeathSize);
        obj.addProperty("journalPrivateMessages", journalPrivateMessages);
        JsonArray hiddenArr = new JsonArray();
        for (String h : journalHiddenCommands) hiddenArr.add(h);
        obj.add("journalHiddenCommands", hiddenArr);
        obj.addProperty("staffAuditSize", staffAuditSize);
        obj.addProperty("staffPanelOfflineLimit", staffPanelOfflineLimit);
        obj.addProperty("refundDailyLimit", refundDailyLimit);
        obj.addProperty("eventRewardReputationMax", eventRewardReputationMax);
        obj.addProperty("eventRewardCivismeMax", eventRewardCivismeMax);
        obj.addProperty("eventPresenceMinutes", eventPresenceMinutes);

        JsonArray defaultArr = new JsonArray();
        for (String perm : defaultPermissions) {
            defaultArr.add(perm);
        }
        obj.add("defaultPermissions", defaultArr);

        JsonObject vipObj = new JsonObject();
        for (Map.Entry<String, List<String>> entry : vipPermissions.entrySet()) {
            JsonArray arr = new JsonArray();
            for (String perm : entry.getValue()) {
                arr.add(perm);
            }
            vipObj.add(entry.getKey(), arr);
        }
        obj.add("vipPermissions", vipObj);

        JsonObject staffObj = new JsonObject();
        for (Map.Entry<String, List<String>> entry : staffPermissions.entrySet()) {
            JsonArray arr = new JsonArray();
            for (String perm : entry.getValue()) {
                arr.add(perm);
            }
            staffObj.add(entry.getKey(), arr);
        }
        obj.add("staffPermissions", staffObj);
        // The nested objects write last and into the same object, so a key they write with a name
        // already used above would replace this class's value.
        activity.write(obj);
        capital.write(obj);
        townWar.write(obj);
        crateEconomy.write(obj);

        return obj;
    }

    public int getAfkCheckIntervalTicks() {
        return afkCheckIntervalTicks;
    }

    public double getAfkMovementThreshold() {
        return afkMovementThreshold;
    }

    public int getAfkTimeoutSeconds() {
        return afkTimeoutSeconds;
    }

    public ActivityConfig getActivity() {
        return activity;
    }

    public CrateEconomyConfig getCrateEconomy() {
        return crateEconomy;
    }

    /**
     * Package-private and floors at 0, so code in this package can set the crate vote interval
     * without going through the JSON file.
     */
    void setArmorCrateEveryVotes(int v) {
        armorCrateEveryVotes = Math.max(0, v);
    }

    public CapitalConfig getCapital() {
        return capital;
    }

    public TownWarConfig getTownWar() {
        return townWar;
    }

    public int getPromotionCheckIntervalTicks() {
        return promotionCheckIntervalTicks;
    }

    public int getEconomyPollIntervalTicks() {
        return economyPollIntervalTicks;
    }

    public int getDistanceCheckIntervalTicks() {
        return distanceCheckIntervalTicks;
    }

    public double getDistanceMaxPerCheck() {
        return distanceMaxPerCheck;
    }

    public String getDiscordWebhookUrl() {
        return discordWebhookUrl;
    }

    public String getDiscordInviteUrl() {
        return discordInviteUrl;
    }

    public boolean isWelcomeBadgeSameIpCheck() {
        return welcomeBadgeSameIpCheck;
    }

    public boolean isMentorSameIpCheck() {
        return mentorSameIpCheck;
    }

    public boolean isNewcomerTagEnabled() {
        return newcomerTagEnabled;
    }

    public double getNewcomerTagHours() {
        return newcomerTagHours;
    }

    public int getNewcomerTagDays() {
        return newcomerTagDays;
    }

    public boolean isEconomyIntegrationEnabled() {
        return economyIntegrationEnabled;
    }

    public String getMentorRewardCommand() {
        return mentorRewardCommand;
    }

    public boolean isPromotionGgButton() {
        return promotionGgButton;
    }

    /**
     * Computed on each call from the hour value and truncated by the cast: 24.0 hours gives
     * 86,400,000 ms.
     */
    public long getPeerValidationGiveCooldownMs() {
        return (long) (peerValidationGiveCooldownHours * 3_600_000.0);
    }

    public long getPeerValidationReceiveCooldownMs() {
        return (long) (peerValidationReceiveCooldownHours * 3_600_000.0);
    }

    public int getPeerValidationMinPhaseDiff() {
        return peerValidationMinPhaseDiff;
    }

    public int getVerificationCallCooldownSeconds() {
        return verificationCallCooldownSeconds;
    }

    /**
     * Never returns less than 1, whatever the file holds.
     */
    public int getPeerValidationQuorum() {
        return Math.max(1, peerValidationQuorum);
    }

    public int getPeerValidationRejectThreshold() {
        return Math.max(1, peerValidationRejectThreshold);
    }

    public double getPeerValidationPresenceRadius() {
        return peerValidationPresenceRadius;
    }

    /**
     * Same conversion as the cooldowns: the default 72 hours gives 259,200,000 ms.
     */
    public long getPeerValidationReciprocityWindowMs() {
        return (long) (peerValidationReciprocityWindowHours * 3_600_000.0);
    }

    public int getPeerValidationDailyVoteQuota() {
        return peerValidationDailyVoteQuota;
    }

    public int getPeerValidationReputationThreshold() {
        return peerValidationReputationThreshold;
    }

    public int getPeerValidationReputationPenalty() {
        return peerValidationReputationPenalty;
    }

    public int getPeerValidationDailyPointsBase() {
        return peerValidationDailyPointsBase;
    }

    /**
     * Floored at 1, while the base getter above returns its value raw.
     */
    public int getPeerValidationDailyPointsMax() {
        return Math.max(1, peerValidationDailyPointsMax);
    }

    public int getPeerValidationReputationPointDiv() {
        return Math.max(1, peerValidationReputationPointDiv);
    }

    public int getPeerValidationPhasePointDiv() {
        return Math.max(1, peerValidationPhasePointDiv);
    }

    public int getPeerValidationCostNear() {
        return Math.max(1, peerValidationCostNear);
    }

    public int getPeerValidationCostMid() {
        return Math.max(1, peerValidationCostMid);
    }

    public int getPeerValidationCostFar() {
        return Math.max(1, peerValidationCostFar);
    }

    public int getPeerValidationCostMidGap() {
        return peerValidationCostMidGap;
    }

    public int getPeerValidationCostFarGap() {
        return peerValidationCostFarGap;
    }

    public int getPeerValidationMaxPhasesBelow() {
        return Math.max(0, peerValidationMaxPhasesBelow);
    }

    public int getPeerValidationCostAboveMid() {
        return Math.max(1, peerValidationCostAboveMid);
    }

    public int getPeerValidationCostAboveFar() {
        return Math.max(1, peerValidationCostAboveFar);
    }

    public int getPeerValidationCostAboveFarGap() {
        return Math.max(1, peerValidationCostAboveFarGap);
    }

    public int getPeerValidationAutoReturnSeconds() {
        return Math.max(0, peerValidationAutoReturnSeconds);
    }

    public int getPeerValidationReputationDailyRegen() {
        return Math.max(0, peerValidationReputationDailyRegen);
    }

    public int getPeerValidationReputationRegenBelow() {
        return Math.max(0, peerValidationReputationRegenBelow);
    }

    public int getPeerValidationReputationDailyActivity() {
        return Math.max(0, peerValidationReputationDailyActivity);
    }

    public int getPeerValidationReputationVoteReward() {
        return Math.max(0, peerValidationReputationVoteReward);
    }

    public int getPeerValidationRejectionPenalty() {
        return Math.max(0, peerValidationRejectionPenalty);
    }

    public int getPeerValidationDailyLikeQuota() {
        return peerValidationDailyLikeQuota;
    }

    public int getWarpVisitReputation() {
        return Math.max(0, warpVisitReputation);
    }

    public int getWarpLikeReputation() {
        return Math.max(0, warpLikeReputation);
    }

    public int getWarpMaxPerPlayer() {
        return Math.max(0, warpMaxPerPlayer);
    }

    public int getWarpDiscoveryRadius() {
        // Two-sided clamp: values below 8 act as 8, values above 256 as 256.
        return Math.max(8, Math.min(256, warpDiscoveryRadius));
    }

    public int getWarpTeleportCooldownMinutes() {
        return Math.max(0, warpTeleportCooldownMinutes);
    }

    public int getValidationGotoReturnMinutes() {
        return Math.max(1, validationGotoReturnMinutes);
    }

    public int getVoteRewardEvery() {
        return voteRewardEvery;
    }

    public String getVoteRewardCommand() {
        return voteRewardCommand;
    }

    public int getVoteRewardEverySmall() {
        return voteRewardEverySmall;
    }

    public String getVoteRewardCommandSmall() {
        return voteRewardCommandSmall;
    }

    public String getVoteRewardCommandEach() {
        return voteRewardCommandEach;
    }

    public int getModerationCivismeWarn() {
        return Math.max(0, moderationCivismeWarn);
    }

    public int getModerationCivismeMute() {
        return Math.max(0, moderationCivismeMute);
    }

    public int getModerationCivismeKick() {
        return Math.max(0, moderationCivismeKick);
    }

    public int getModerationCivismeTempban() {
        return Math.max(0, moderationCivismeTempban);
    }

    public int getModerationCivismeBan() {
        return Math.max(0, moderationCivismeBan);
    }

    /**
     * Returns a long because 30 days is 2,592,000,000 ms, more than an int can hold.
     */
    public long getModerationRecidivismWindowMs() {
        return (long) (moderationRecidivismWindowDays * 86_400_000.0);
    }

    public double getModerationEscalationStep() {
        return Math.max(0.0, moderationEscalationStep);
    }

    public double getModerationEscalationMax() {
        return Math.max(1.0, moderationEscalationMax);
    }

    public int getModerationCivismeHealPerDay() {
        return Math.max(0, moderationCivismeHealPerDay);
    }

    public int getModerationCivismeHealRecidivist() {
        return Math.max(0, moderationCivismeHealRecidivist);
    }

    public int getModerationDefaultMuteMinutes() {
        return Math.max(1, moderationDefaultMuteMinutes);
    }

    public int getModerationDefaultTempbanHours() {
        return Math.max(1, moderationDefaultTempbanHours);
    }

    public boolean isModerationDiscordLog() {
        return moderationDiscordLog;
    }

    public boolean isHappeningEnabled() {
        return happeningEnabled;
    }

    public int getHappeningIntervalMinutes() {
        return Math.max(1, happeningIntervalMinutes);
    }

    public int getHappeningQueueSize() {
        // Clamped to 1..12, so a saved 20 acts as 12 while the file keeps 20.
        return Math.max(1, Math.min(12, happeningQueueSize));
    }

    public int getHappeningMinPlayers() {
        return Math.max(1, happeningMinPlayers);
    }

    public int getHappeningDurationMinutes() {
        return Math.max(1, happeningDurationMinutes);
    }

    public double getHappeningRadius() {
        return Math.max(4.0, happeningRadius);
    }

    public int getHappeningReputationReward() {
        return Math.max(0, happeningReputationReward);
    }

    public double getHappeningSearchRadius() {
        return Math.max(16.0, happeningSearchRadius);
    }

    public int getHappeningZoneRadius() {
        return Math.max(64, happeningZoneRadius);
    }

    public double getHappeningAutoDifficultyPhaseWeight() {
        return Math.max(0.0, Math.min(2.0, happeningAutoDifficultyPhaseWeight));
    }

    public double getHappeningAutoDifficultyOthersWeight() {
        return Math.max(0.0, Math.min(1.0, happeningAutoDifficultyOthersWeight));
    }

    /**
     * Returns a copy, so changes by a caller cannot break the non-decreasing rule the loader
     * enforces.
     */
    public double[] getHappeningAutoDifficultyThresholds() {
        return happeningAutoDifficultyThresholds.clone();
    }

    /**
     * Returns the stored list itself; the list getters below work the same way, except
     * getPhaseCompanions, which builds a new map.
     */
    public List<String> getHappeningCacheLoot() {
        return happeningCacheLoot;
    }

    public double getRallyWaypointRadius() {
        return Math.max(4.0, rallyWaypointRadius);
    }

    public int getHomeBaseLimit() {
        return Math.max(0, homeBaseLimit);
    }

    public boolean isElytraRocketBoostDisabled() {
        return elytraRocketBoostDisabled;
    }

    public boolean isElytraRiptideRestricted() {
        return elytraRiptideRestricted;
    }

    public boolean isElytraWindChargeDisabled() {
        return elytraWindChargeDisabled;
    }

    public boolean isElytraKnockbackDisabled() {
        return elytraKnockbackDisabled;
    }

    public List<String> getElytraBoostAllowedDimensions() {
        return elytraBoostAllowedDimensions;
    }

    public boolean isRisingCurrentsEnabled() {
        return risingCurrentsEnabled;
    }

    public double getRisingCurrentRadius() {
        return Math.max(2.0, Math.min(32.0, risingCurrentRadius));
    }

    public double getRisingCurrentHeight() {
        return Math.max(16.0, Math.min(320.0, risingCurrentHeight));
    }

    public double getRisingCurrentPush() {
        return Math.max(0.0, Math.min(5.0, risingCurrentPush));
    }

    public double getRisingCurrentMinSpacing() {
        return Math.max(0.0, Math.min(512.0, risingCurrentMinSpacing));
    }

    public boolean isRisingCurrentBelvederes() {
        return risingCurrentBelvederes;
    }

    public double getRisingCurrentBelvedereRange() {
        return Math.max(0.0, Math.min(64.0, risingCurrentBelvedereRange));
    }

    public boolean isSkyEnabled() {
        return skyEnabled;
    }

    public int getSkyPeriodSlots() {
        return Math.max(2, Math.min(720, skyPeriodSlots));
    }

    /**
     * Built from the clamped getters, so a saved radius of 100 yields a size with radius 32.
     */
    public CurrentSize getRisingCurrentDefaultSize() {
        return CurrentSize.of(getRisingCurrentRadius(), getRisingCurrentHeight(),
                getRisingCurrentPush());
    }

    public List<CurrentSize.Tier> getRisingCurrentTiers() {
        return risingCurrentTiers;
    }

    /**
     * Relies on the sorted, non-empty tier list: it starts from the lowest tier and keeps the last
     * one whose phase is at most the requested phase. With the defaults, phase 3 gets the phase 5
     * tier, phase 8 the phase 8 tier, and phase 12 the phase 10 tier.
     */
    public CurrentSize.Tier getRisingCurrentTier(int phase) {
        List<CurrentSize.Tier> tiers = risingCurrentTiers;
        CurrentSize.Tier found = tiers.get(0);
        for (CurrentSize.Tier t : tiers) if (t.phase() <= phase) found = t;
        return found;
    }

    /**
     * Looks for the first higher-phase tier whose size is not within the current one, skipping
     * tiers that CurrentSize.within says bring nothing larger; with the defaults, phase 10 returns
     * null.
     */
    public CurrentSize.Tier getNextRisingCurrentTier(int phase) {
        CurrentSize cur = getRisingCurrentTier(phase).size();
        for (CurrentSize.Tier t : risingCurrentTiers) {
            if (t.phase() > phase && !t.size().within(cur)) return t;
        }
        return null;
    }

    public boolean isTownLifeEnabled() {
        return townLifeEnabled;
    }

    public int getTownLifeTeamPoolCap() {
        return Math.max(0, Math.min(600, townLifeTeamPoolCap));
    }

    public int getTownLifeMaxBannersPerTeam() {
        return Math.max(0, Math.min(32, townLifeMaxBannersPerTeam));
    }

    public int getTownMastLostDays() {
        return Math.max(1, Math.min(365, townMastLostDays));
    }

    public java.util.List<String> getTownLifeExcludedDimensions() {
        return townLifeExcludedDimensions;
    }

    public boolean isTownLifeRumors() {
        return townLifeRumors;
    }

    public boolean isTownLifeGreeting() {
        return townLifeGreeting;
    }

    public int getTownLifeRepBase() {
        return Math.max(0, Math.min(50, townLifeRepBase));
    }

    public int getTownLifeRepDivisor() {
        return Math.max(1, townLifeRepDivisor);
    }

    public double getTownLifePoolScale() {
        return Math.max(0.5, Math.min(10.0, townLifePoolScale));
    }

    public boolean isTownLifeScenes() {
        return townLifeScenes;
    }

    public java.util.List<String> getTownLifeSceneKinds() {
        return townLifeSceneKinds;
    }

    public boolean isTownLifeSceneIvrogne() {
        return townLifeSceneIvrogne;
    }

    public boolean isTownLifeSceneTomate() {
        return townLifeSceneTomate;
    }

    public boolean isTownLifeHaieOnReturn() {
        return townLifeHaieOnReturn;
    }

    public boolean isTownLifeHaieOnMilestone() {
        return townLifeHaieOnMilestone;
    }

    public int getTownLifeHaieReturnDays() {
        return Math.max(1, Math.min(60, townLifeHaieReturnDays));
    }

    public int getTownLifeSceneFirstMinSec() {
        return Math.max(5, Math.min(600, townLifeSceneFirstMinSec));
    }

    public int getTownLifeSceneFirstMaxSec() {
        // The maximum cannot fall below the clamped minimum: a minimum of 700 clamps to 600, so a
        // maximum of 300 is raised to 600.
        return Math.max(getTownLifeSceneFirstMinSec(), Math.min(1200, townLifeSceneFirstMaxSec));
    }

    public int getTownLifeSceneGapMinSec() {
        return Math.max(30, Math.min(3600, townLifeSceneGapMinSec));
    }

    public int getTownLifeSceneGapMaxSec() {
        // Same rule for the gap: the maximum is first capped at 7200 and then raised to at least
        // the clamped minimum.
        return Math.max(getTownLifeSceneGapMinSec(), Math.min(7200, townLifeSceneGapMaxSec));
    }

    public int getTownRepDailyCap() {
        return Math.max(0, Math.min(200, townRepDailyCap));
    }

    public int getTownRepHalfAbove() {
        return Math.max(0, townRepHalfAbove);
    }

    public int getTownRepSanctionLockDays() {
        return Math.max(0, Math.min(60, townRepSanctionLockDays));
    }

    public int getTownLifeAstarNodesPerTick() {
        return Math.max(1000, Math.min(20000, townLifeAstarNodesPerTick));
    }

    public int getTownLifeScanColumnsPerTick() {
        return Math.max(50, Math.min(600, townLifeScanColumnsPerTick));
    }

    public boolean isTownLifeAdaptiveBudgets() {
        return townLifeAdaptiveBudgets;
    }

    public int getTownLifeWarmSleepMinutes() {
        return Math.max(0, Math.min(30, townLifeWarmSleepMinutes));
    }

    public int getTownLifeWarmGridsMax() {
        return Math.max(0, Math.min(64, townLifeWarmGridsMax));
    }

    public boolean isTownLifeLetters() {
        return townLifeLetters;
    }

    public boolean isTownLifeTravellers() {
        return townLifeTravellers;
    }

    public boolean isTownLifeCaravans() {
        return townLifeCaravans;
    }

    public boolean isTownLifeTwins() {
        return townLifeTwins;
    }

    public int getTownLifeTwinMax() {
        return Math.max(0, Math.min(4, townLifeTwinMax));
    }

    public int getTownLifeTwinVisitPercent() {
        return Math.max(0, Math.min(50, townLifeTwinVisitPercent));
    }

    public boolean isTownLifeFriendships() {
        return townLifeFriendships;
    }

    public boolean isTownLifeDelegations() {
        return townLifeDelegations;
    }

    public boolean isTownRivalEnabled() {
        return townRivalEnabled;
    }

    public boolean isTownRivalSkirmish() {
        return townRivalSkirmish;
    }

    public boolean isTownRivalHuisClos() {
        return townRivalHuisClos;
    }

    public boolean isTownRivalSameIpRanked() {
        return townRivalSameIpRanked;
    }

    public int getTownRivalMaxActive() {
        return Math.max(1, Math.min(6, townRivalMaxActive));
    }

    public int getTownRivalMinHostPop() {
        return Math.max(2, Math.min(40, townRivalMinHostPop));
    }

    public int getTownRivalGuestTeamMax() {
        return Math.max(3, Math.min(12, townRivalGuestTeamMax));
    }

    public int getTownRivalWaitSpectatorsMin() {
        return Math.max(0, Math.min(30, townRivalWaitSpectatorsMin));
    }

    public boolean isTownGarrisonEnabled() {
        return townGarrisonEnabled;
    }

    public int getTownGarrisonPopSharePercent() {
        return Math.max(5, Math.min(50, townGarrisonPopSharePercent));
    }

    public int getTownGarrisonHardCap() {
        return Math.max(1, Math.min(32, townGarrisonHardCap));
    }

    public int getTownGarrisonBarracksBase() {
        return Math.max(0, Math.min(16, townGarrisonBarracksBase));
    }

    public int getTownGarrisonBarracksPerPlace() {
        return Math.max(0, Math.min(8, townGarrisonBarracksPerPlace));
    }

    public int getTownGarrisonRation() {
        return Math.max(1, Math.min(20, townGarrisonRation));
    }

    public int getTownGarrisonFoodCap() {
        return Math.max(1, Math.min(20, townGarrisonFoodCap));
    }

    public int getTownGarrisonVarietyKinds() {
        return Math.max(1, Math.min(8, townGarrisonVarietyKinds));
    }

    public int getTownGarrisonLeaveDays() {
        return Math.max(1, Math.min(30, townGarrisonLeaveDays));
    }

    public int getTownGarrisonVigorCap() {
        return Math.max(8, Math.min(20, townGarrisonVigorCap));
    }

    public int getTownGarrisonMaxSlots() {
        return Math.max(27, Math.min(8192, townGarrisonMaxSlots));
    }

    public boolean isTownGarrisonGearWear() {
        return townGarrisonGearWear;
    }

    public boolean isTownGarrisonScenes() {
        return townGarrisonScenes;
    }

    public int getTownGarrisonMaxServiceDaysPerRealDay() {
        return Math.max(1, Math.min(72, townGarrisonMaxServiceDaysPerRealDay));
    }

    public List<String> getTownGarrisonRefusedFoods() {
        return townGarrisonRefusedFoods;
    }

    /**
     * Trims and ignores case, so " Client " counts, and a null mode is treated as an empty string
     * rather than throwing.
     */
    public boolean isTownLifeSimClientDefault() {
        return "client".equalsIgnoreCase(townLifeSimMode == null ? "" : townLifeSimMode.trim());
    }

    public int getTownLifePoiScanMicros() {
        return Math.max(50, Math.min(2000, townLifePoiScanMicros));
    }

    public boolean isTownDevEnabled() {
        return townDevEnabled;
    }

    public boolean isTownProdEnabled() {
        return townProdEnabled;
    }

    public int getStaffVillagePopMax() {
        return Math.max(1, Math.min(100, staffVillagePopMax));
    }

    public int getTownProdDayMinutes() {
        return Math.max(10, Math.min(1440, townProdDayMinutes));
    }

    public int getTownDevProbeMicros() {
        return Math.max(50, Math.min(2000, townDevProbeMicros));
    }

    public int getTownDevArrivalGapTicks() {
        return Math.max(1200, Math.min(72000, townDevArrivalGapTicks));
    }

    public int getTownDevArrivalsPerDay() {
        return Math.max(1, Math.min(48, townDevArrivalsPerDay));
    }

    public boolean isTownFreeFirstMast() {
        return townFreeFirstMast;
    }

    public int getTownHameauRadius() {
        return Math.max(8, Math.min(64, townHameauRadius));
    }

    public int getTownMinSpawnDistance() {
        return Math.max(0, Math.min(4096, townMinSpawnDistance));
    }

    public java.util.List<Integer> getTownLifeRadii() {
        return townLifeRadii;
    }

    public java.util.List<String> getTownLifeRequests() {
        return townLifeRequests;
    }

    public java.util.List<String> getTownLifeEngineerNamespaces() {
        return townLifeEngineerNamespaces;
    }

    /**
     * Appends default request rows for trades that have no row yet and returns whether it added
     * any; the list is changed in place.
     */
    private static boolean mergeTownRequests(java.util.List<String> rows) {
        java.util.Set<String> present = new java.util.HashSet<>();
        for (String r : rows) {
            // A row's trade is the text before its first '=', trimmed and lower-cased; rows
            // without '=' or starting with '=' are kept in the list but mark no trade as present.
            int eq = r.indexOf('=');
            if (eq > 0) present.add(r.substring(0, eq).trim().toLowerCase(java.util.Locale.ROOT));
        }
        boolean added = false;
        for (String r : defaultTownRequests()) {
            // Any saved row for a trade blocks all of that trade's defaults: a single
            // "Forgeron=minecraft:diamond*1" stops the three default forgeron rows. Each default
            // row must contain '=' or this substring throws.
            String trade = r.substring(0, r.indexOf('=')).trim().toLowerCase(java.util.Locale.ROOT);
            if (present.contains(trade)) continue;
            rows.add(r);
            added = true;
        }
        return added;
    }

    public int getReputationSanctionWarn() {
        return Math.max(0, reputationSanctionWarn);
    }

    public int getReputationSanctionMute() {
        return Math.max(0, reputationSanctionMute);
    }

    public int getReputationSanctionKick() {
        return Math.max(0, reputationSanctionKick);
    }

    public int getReputationSanctionTempban() {
        return Math.max(0, reputationSanctionTempban);
    }

    /**
     * Rows follow the trade=item*count form and every row contains '=', which mergeTownRequests
     * depends on; several trades list more than one row, and the same item may appear under
     * different trades.
     */
    private static java.util.List<String> defaultTownRequests() {
        return new java.util.ArrayList<>(java.util.Arrays.asList(
                "forgeron=minecraft:iron_ingot*16", "forgeron=minecraft:gold_ingot*8",
                "forgeron=minecraft:coal*32",
                "tavernier=minecraft:bread*8", "tavernier=minecraft:pumpkin_pie*6",
                "tavernier=minecraft:apple*16",
                "paysan=minecraft:wheat_seeds*32", "paysan=minecraft:carrot*16",
                "paysan=minecraft:potato*16",
                "paysanne=minecraft:wheat_seeds*32", "paysanne=minecraft:carrot*16",
                "paysanne=minecraft:potato*16",
                "meunier=minecraft:wheat*16", "meunier=minecraft:sugar*8",
                "marchand=minecraft:emerald*4", "marchand=minecraft:white_wool*16",
                "chasseur=minecraft:leather*8", "chasseur=minecraft:arrow*16",
                "moine=minecraft:book*4", "moine=minecraft:paper*8",
                "crieur=minecraft:bell*1", "garde=minecraft:torch*32",
                "garde=minecraft:iron_ingot*8", "noble=minecraft:cake*1",
                "noble=minecraft:gold_nugget*16", "enfant=minecraft:cookie*8",
                "alchimiste=minecraft:nether_wart*16", "alchimiste=minecraft:glass_bottle*8",
                "alchimiste=minecraft:blaze_powder*4",
                "herboriste=minecraft:poppy*8", "herboriste=minecraft:dandelion*8",
                "herboriste=minecraft:sweet_berries*16",
                "erudit=minecraft:book*4", "erudit=minecraft:ink_sac*8",
                "mage=minecraft:lapis_lazuli*16", "mage=minecraft:amethyst_shard*8",
                "tisserande=minecraft:white_wool*16", "tisserande=minecraft:string*16",
                "cartographe=minecraft:paper*16", "cartographe=minecraft:compass*1",
                "archer=minecraft:arrow*32", "archer=minecraft:feather*16",
                "boucher=minecraft:cooked_beef*8", "boucher=minecraft:porkchop*8",
                "boulanger=minecraft:wheat*24", "boulanger=minecraft:egg*12",
                "macon=minecraft:cobblestone*64", "macon=minecraft:stone_bricks*32",
                "remouleur=minecraft:flint*8", "remouleur=minecraft:iron_ingot*4",
                "armurier=minecraft:iron_ingot*16", "armurier=minecraft:leather*8",
                "apiculteur=minecraft:glass_bottle*8", "apiculteur=minecraft:campfire*1",
                "berger=minecraft:wheat*16", "berger=minecraft:lead*2",
                "pecheur=minecraft:string*8", "pecheur=minecraft:cod*8",
                "ingenieur=minecraft:andesite*32", "ingenieur=minecraft:iron_nugget*32",
                "ingenieur=create:andesite_alloy*16",
                "voyageur=minecraft:bread*4", "voyageur=minecraft:map*1",
                "menestrel=minecraft:note_block*1", "menestrel=minecraft:string*8",
                "menuisier=minecraft:oak_planks*32", "menuisier=minecraft:stick*32",
                "potier=minecraft:clay_ball*16", "potier=minecraft:brick*16",
                "maitre d'armes=minecraft:iron_sword*1",
                "maitre d'armes=minecraft:leather*4",
                "palefrenier=minecraft:hay_block*4", "palefrenier=minecraft:apple*8",
                "batisseur=minecraft:scaffolding*16", "batisseur=minecraft:oak_log*16",
                "fleuriste=minecraft:rose_bush*2", "fleuriste=minecraft:bone_meal*16"));
    }

    /**
     * Same fallback pattern as the current tiers: below the lowest phase the first tier's
     * population applies. With the defaults, phase 0 gives 10, phase 7 gives 23, phase 15 gives
     * 32.
     */
    public int getTownLifeBase(int phase) {
        java.util.List<int[]> tiers = townLifeTiers;
        int found = tiers.get(0)[1];
        for (int[] t : tiers) if (t[0] <= phase) found = t[1];
        return found;
    }

    /**
     * Returns the first later tier with a strictly larger population, skipping equal ones: with
     * tiers {1,10}, {3,10}, {5,14}, phase 1 returns {5,14}. The stored array is returned, not a
     * copy, and null means no larger tier exists.
     */
    public int[] getTownLifeNextTier(int phase) {
        int cur = getTownLifeBase(phase);
        for (int[] t : townLifeTiers) if (t[0] > phase && t[1] > cur) return t;
        return null;
    }

    /**
     * Populations grow from 10 to 32 over phases 1 to 10, ending at 32, the same cap the loader
     * enforces on saved tiers.
     */
    private static java.util.List<int[]> defaultTownTiers() {
        return new java.util.ArrayList<>(java.util.Arrays.asList(
                new int[]{1, 10}, new int[]{2, 12}, new int[]{3, 14}, new int[]{4, 16},
                new int[]{5, 18}, new int[]{6, 20}, new int[]{7, 23}, new int[]{8, 26},
                new int[]{9, 29}, new int[]{10, 32}));
    }

    /**
     * Each call returns a new mutable list starting at phase 5; it is used both as the field
     * default and as the fallback when no saved tier parses.
     */
    private static List<CurrentSize.Tier> defaultCurrentTiers() {
        return new ArrayList<>(Arrays.asList(
                new CurrentSize.Tier(5, CurrentSize.of(6, 32, 2.0)),
                new CurrentSize.Tier(6, CurrentSize.of(7, 40, 2.5)),
                new CurrentSize.Tier(7, CurrentSize.of(8, 48, 3.0)),
                new CurrentSize.Tier(8, CurrentSize.of(8, 56, 3.5)),
                new CurrentSize.Tier(9, CurrentSize.of(9, 60, 4.0)),
                new CurrentSize.Tier(10, CurrentSize.of(10, 64, 5.0))));
    }

    public boolean isArmorSkinsEnabled() {
        return armorSkinsEnabled;
    }

    public int getArmorCrateEveryVotes() {
        return Math.max(0, armorCrateEveryVotes);
    }

    public double getArmorCrateHappeningChance() {
        return Math.max(0.0, Math.min(1.0, armorCrateHappeningChance));
    }

    public boolean isArmorCrateMvpElite() {
        return armorCrateMvpElite;
    }

    public int getArmorCrateLoginDays() {
        return Math.max(0, armorCrateLoginDays);
    }

    public int getArmorCrateDailyCap() {
        return Math.max(0, armorCrateDailyCap);
    }

    public double getArmorCrateMvpChance() {
        return Math.max(0.0, Math.min(1.0, armorCrateMvpChance));
    }

    public double getArmorCrateMvpEliteChance() {
        return Math.max(0.0, Math.min(1.0, armorCrateMvpEliteChance));
    }

    public boolean isArmorCratePhaseElite() {
        return armorCratePhaseElite;
    }

    /**
     * Trims, lower-cases and drops '+', so "Epic+" reads as epic and gives 2. The off words give
     * -1, rare 1, epic 2, legendary 3, and anything else, including null read as all, gives 0.
     */
    public int getCrateAnnounceMinRarity() {
        String v = crateAnnounce == null ? "all" : crateAnnounce.trim().toLowerCase(java.util.Locale.ROOT)
                .replace("+", "");
        return switch (v) {
            case "off", "none", "false", "0", "aucun" -> -1;
            case "rare" -> 1;
            case "epic", "epique" -> 2;
            case "legendary", "legendaire" -> 3;
            default -> 0;
        };
    }

    public boolean isCrateAnnounceSound() {
        return crateAnnounceSound;
    }

    public int getCompanionRoamMax() {
        return Math.max(10, Math.min(40, companionRoamMax));
    }

    /**
     * Bounded by the clamped maximum: with a saved maximum of 50 and a default of 5, the maximum
     * is 40 and the default 10; with a maximum of 30, a default of 35 becomes 30.
     */
    public int getCompanionRoamDefault() {
        return Math.max(10, Math.min(getCompanionRoamMax(), companionRoamDefault));
    }

    public List<String> getPhaseCompanionsRaw() {
        return phaseCompanions;
    }

    /**
     * Builds a new sorted map on each call. Entries are skipped when null, when the colon is
     * missing or first, when the phase is not a positive integer, or when Companions.byId finds no
     * companion; for a repeated phase the first valid entry wins.
     */
    public SortedMap<Integer, String> getPhaseCompanions() {
        SortedMap<Integer, String> out = new TreeMap<>();
        if (phaseCompanions == null) return out;
        for (String raw : phaseCompanions) {
            if (raw == null) continue;
            int sep = raw.indexOf(':');
            if (sep <= 0) continue;
            try {
                int phase = Integer.parseInt(raw.substring(0, sep).trim());
                String id = raw.substring(sep + 1).trim();
                // putIfAbsent keeps the earlier entry, so "2:lapin_brun" followed by "2:loup_gris"
                // maps phase 2 to lapin_brun.
                if (phase > 0 && Companions.byId(id) != null) out.putIfAbsent(phase, id);
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    public double getArmorCrateShare() {
        return crateShares()[0];
    }

    public double getWeaponCrateShare() {
        return crateShares()[1];
    }

    public double getCompanionCrateShare() {
        return crateShares()[2];
    }

    /**
     * Negative shares count as 0 and the rest are divided by their total: shares 2, 1, 1 give 0.5,
     * 0.25, 0.25. Each share getter recomputes the whole array.
     */
    public double[] crateShares() {
        double a = Math.max(0.0, armorCrateShare);
        double w = Math.max(0.0, weaponCrateShare);
        double c = Math.max(0.0, companionCrateShare);
        double t = a + w + c;
        // Written as !(t > 0.0) so that a zero total and a NaN total, from a NaN share in the
        // file, both fall back to all armor.
        if (!(t > 0.0)) return new double[]{1.0, 0.0, 0.0};
        return new double[]{a / t, w / t, c / t};
    }

    /**
     * Trims and returns an empty string for null, so callers never receive null for the key item.
     */
    public String getVoteKeyItem() {
        return voteKeyItem == null ? "" : voteKeyItem.trim();
    }

    public String getVoteKeyName() {
        return voteKeyName == null ? "" : voteKeyName.trim();
    }

    public int getJournalChatSize() {
        return journalChatSize;
    }

    public int getJournalPmSize() {
        return journalPmSize;
    }

    public int getJournalCommandSize() {
        return journalCommandSize;
    }

    public int getJournalDeathSize() {
        return Math.max(0, journalDeathSize);
    }

    public boolean isJournalPrivateMessages() {
        return journalPrivateMessages;
    }

    public List<String> getJournalHiddenCommands() {
        return journalHiddenCommands;
    }

    public int getStaffAuditSize() {
        return staffAuditSize;
    }

    public int getStaffPanelOfflineLimit() {
        return Math.max(0, staffPanelOfflineLimit);
    }

    public int getRefundDailyLimit() {
        return refundDailyLimit;
    }

    public int getEventRewardReputationMax() {
        return Math.max(0, eventRewardReputationMax);
    }

    public int getEventRewardCivismeMax() {
        return Math.max(0, eventRewardCivismeMax);
    }

    public int getEventPresenceMinutes() {
        return Math.max(1, eventPresenceMinutes);
    }

    /**
     * Matches only these four lower-case names exactly and returns false for anything else; a null
     * kind throws, as switching on a null String does.
     */
    public boolean isHappeningKindEnabled(String kind) {
        return switch (kind) {
            case "cache" -> happeningKindCache;
            case "rally" -> happeningKindRally;
            case "global" -> happeningKindGlobal;
            case "race" -> happeningKindRace;
            default -> false;
        };
    }

    public List<String> getDefaultPermissions() {
        return defaultPermissions;
    }

    public Map<String, List<String>> getVipPermissions() {
        return vipPermissions;
    }

    /**
     * Returns the live map after the load-time merge, so a caller's changes affect later rewrites
     * of the file.
     */
    public Map<String, List<String>> getStaffPermissions() {
        return staffPermissions;
    }
}
