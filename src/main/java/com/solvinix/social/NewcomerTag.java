package com.solvinix.social;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.StatType;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Newcomer tag: decides who counts as a newcomer.
 */
public final class NewcomerTag {

    private NewcomerTag() {}

    /** Last flag handed out per player, to detect changes. */
    private static final Map<UUID, Boolean> LAST_SENT = new HashMap<>();

    /**
     * @param d the player's saved data
     */
    public static boolean isNewcomer(PlayerRankData d) {
        RanksConfig cfg = Ranks.getConfig();
        // The tag is off when there is no data, no config, or the feature is disabled.
        if (d == null || cfg == null || !cfg.isNewcomerTagEnabled()) {
            return false;
        }
        // Tag hidden for this player.
        if (d.isNewcomerTagHidden()) {
            return false;
        }
        // Measured in active playtime.
        if (d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES) >= Math.round(cfg.getNewcomerTagHours() * 60.0)) {
            // Hours are converted and rounded to minutes, e.g. 1.5 h gives 90. At 90 minutes or
            // more of active play, the player is no longer a newcomer.
            return false;
        }
        LocalDate first = firstLoginDay(d);
        if (first == null) {
            // No recorded login day: still counted as a newcomer.
            return true;
        }
        // Strict comparison in calendar days in the system zone. With 7 days configured, a first
        // login 7 days ago no longer counts.
        return ChronoUnit.DAYS.between(first, LocalDate.now()) < cfg.getNewcomerTagDays();
    }

    /**
     * Evaluates AND remembers, as a single step, so the remembered value and the
     * one handed out cannot drift apart for {@link #tickMinute}.
     *
     * @return the flag to send
     */
    public static boolean flagFor(UUID uuid, PlayerRankData d) {
        boolean v = isNewcomer(d);
        // Remembering the value is tied to handing it out, so it records what the client actually
        // has.
        LAST_SENT.put(uuid, v);
        return v;
    }

    /** Re-checks every online player and refreshes the cosmetics when the flag changed. */
    public static void tickMinute(MinecraftServer server) {
        if (server == null || Ranks.getDatabase() == null) {
            return;
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();

        // Forget players who left.
        if (LAST_SENT.size() > players.size()) {
            // The map is pruned only when it holds more entries than there are players online.
            Set<UUID> online = new HashSet<>();
            for (ServerPlayer p : players) {
                online.add(p.getUUID());
            }
            LAST_SENT.keySet().retainAll(online);
        }

        for (ServerPlayer p : players) {
            PlayerRankData d = Ranks.getDatabase().get(p.getUUID());
            if (d == null) {
                continue;
            }
            Boolean last = LAST_SENT.get(p.getUUID());
            // A player never sent a flag also triggers a refresh. LAST_SENT is not updated here,
            // so a mismatch is re-detected every minute until flagFor runs again.
            if (last == null || last != isNewcomer(d)) {
                Ranks.onCosmeticChanged(p);
            }
        }
    }

    /** The earliest recorded login day, or null if no login has been recorded. */
    private static LocalDate firstLoginDay(PlayerRankData d) {
        // Unparseable days are skipped. If none parse, the result is null, which isNewcomer treats
        // as a newcomer.
        LocalDate first = null;
        for (String s : d.getLoginDays()) {
            try {
                LocalDate day = LocalDate.parse(s);
                if (first == null || day.isBefore(first)) {
                    first = day;
                }
            } catch (DateTimeParseException ignored) {
            }
        }
        return first;
    }
}
