package com.solvinix.promotion;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Counts the accepted validations of each validator and grants the "Juge de paix"
 * badge tiers ("juge de paix", then silver, gold, diamond and legendary).
 *
 * <p>The tiers are cumulative: a player who crosses several thresholds at once gets
 * every reached tier not yet held. The counter is incremented through
 * {@link PlayerRankData#addValidationAccepted()} and saved right away.</p>
 */
public final class ValidationBadges {
    private ValidationBadges() {}

    /** Badge ids, in ascending order. */
    public static final String BRONZE = "juge_de_paix";
    public static final String ARGENT = "juge_de_paix_argent";
    public static final String OR = "juge_de_paix_or";
    public static final String DIAMANT = "juge_de_paix_diamant";
    public static final String LEGENDAIRE = "juge_de_paix_legendaire";

    /** Cumulative accepted-validation thresholds, parallel to {@link #TIER_IDS}. */
    private static final int[] THRESHOLDS = {1, 10, 50, 100, 250};
    /**
     * Must keep the same length and order as THRESHOLDS. Entry i of each array describes the same
     * tier.
     */
    private static final String[] TIER_IDS = {BRONZE, ARGENT, OR, DIAMANT, LEGENDAIRE};

    /**
     * Credits one accepted validation to each distinct YES voter of an accepted
     * submission, the submission's owner excluded, and grants the tiers reached.
     */
    static void onSubmissionAccepted(net.minecraft.server.MinecraftServer server, UUID ownerUuid,
                                     java.util.Collection<UUID> yesVoters) {
        // A null server or an empty or null voter list credits nobody.
        if (server == null || yesVoters == null || yesVoters.isEmpty()) return;
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) return;

        java.util.Set<UUID> seen = new java.util.HashSet<>();
        for (UUID id : yesVoters) {
            // The owner's own YES vote and null entries earn nothing.
            if (id == null || id.equals(ownerUuid)) continue;
            // A voter listed twice is credited only once.
            if (!seen.add(id)) continue;
            count(server, db, id);
        }
    }

    /**
     * Loads the voter's profile if not already in memory, credits one accepted
     * validation, persists it, grants the tiers reached and otherwise shows a
     * progress toast if the voter is online.
     */
    private static void count(net.minecraft.server.MinecraftServer server, RanksDatabase db,
                              UUID validatorUuid) {
        PlayerRankData d = db.get(validatorUuid);
        // Offline voter: the profile is loaded from storage instead.
        final boolean loaded = d != null;
        if (d == null) d = db.loadOffline(validatorUuid);
        // An unknown UUID is ignored and nothing is saved.
        if (d == null) return;
        int n = d.addValidationAccepted();
        // Persist the new count right away.
        db.savePlayerData(d);
        // Tiers are cumulative: every reached tier not yet held is granted in one pass.
        String reached = null;
        for (int i = 0; i < THRESHOLDS.length; i++) {
            // If no tier is held yet, n = 10 grants both the bronze and the silver tier in this
            // pass.
            if (n >= THRESHOLDS[i]
                    && d.getEventBadges().getOrDefault(TIER_IDS[i], 0) <= 0) {
                com.solvinix.data.EventReward r = new com.solvinix.data.EventReward();
                r.badge = TIER_IDS[i]; // badge only
                com.solvinix.events.EventRewards.grant(server, validatorUuid, r,
                        "juge de paix : " + n + " validation" + (n > 1 ? "s" : "") + " acceptee" + (n > 1 ? "s" : ""));
                // After the loop, this holds the highest tier granted in this pass.
                reached = TIER_IDS[i];
            }
        }
        if (reached != null) {
            // No progress toast when a tier was just granted.
            return;
        }

        // Progress toast, only for a voter who was in memory and is online.
        ServerPlayer online = loaded ? server.getPlayerList().getPlayer(validatorUuid) : null;
        if (online == null) return;

        // next: first threshold not yet reached, -1 once the top tier is reached.
        // current: highest tier reached (the first one if none yet), used for the icon.
        int next = -1;
        // For n = 12, next is 2 (threshold 50), the toast reads "12/50" with progress 0.24, and
        // current is the silver tier.
        for (int i = 0; i < THRESHOLDS.length; i++) {
            if (n < THRESHOLDS[i]) { next = i; break; }
        }
        String current = BRONZE;
        for (int i = 0; i < THRESHOLDS.length; i++) {
            if (n >= THRESHOLDS[i]) current = TIER_IDS[i];
        }
        Component title = Component.literal("Validation acceptee")
                .withStyle(s -> s.withColor(0x7FE0A0));
        Component line2 = next < 0
                ? Component.literal(n + " validations acceptees")
                        .withStyle(s -> s.withColor(0xAAB3C2))
                : Component.literal("Juge de paix · " + n + "/" + THRESHOLDS[next])
                        .withStyle(s -> s.withColor(0xAAB3C2));
        RanksPopups.Toast t = RanksPopups.Toast.of(RanksPopups.badgeIcon(current), title, line2, 0x7FE0A0)
                .ticks(90);
        // No progress bar is shown once every tier is reached.
        if (next >= 0) t = t.progress(Math.min(1f, n / (float) THRESHOLDS[next]));
        RanksPopups.toast(online, t);
    }
}
