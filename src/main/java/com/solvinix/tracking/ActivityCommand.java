/*
 * Builds a server command that takes one player and sends the caller a single styled chat message
 * describing that player's activity. The show method reads the AFK detector, config and rank
 * database through Ranks and fails with 0 if any of them, or the player's record, is missing. It
 * then appends, in order: the live AFK state and its reason, the activity settings, weekly raw and
 * credited totals against the caps from ActivityLedger.cap, the suspicious-pattern flags and the
 * current weekly challenge progress. Small helpers format durations, numbers and coloured text.
 */
package com.solvinix.tracking;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solvinix.Ranks;
import com.solvinix.config.ActivityConfig;
import com.solvinix.config.RanksConfig;
import com.solvinix.config.WeeklyChallenges;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.StatType;
import com.solvinix.data.WeeklyCounters;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /activite <joueur>} — tableau de bord de l'activité d'un joueur.
 *
 * <p>Deux panneaux : l'état AFK en direct (avec la raison lisible) et le crédit de la
 * semaine en cours (par stat : brut gagné, crédité après modulation, plafond).
 */
public final class ActivityCommand {

    private ActivityCommand() {}

    /**
     * The player argument is required, and EntityArgument.getPlayer resolves the selector to
     * exactly one online ServerPlayer before show runs.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("activite")
            .then(Commands.argument("joueur", EntityArgument.player()).executes(ctx ->
                show(ctx.getSource(), EntityArgument.getPlayer(ctx, "joueur"))));
    }

    private static int show(CommandSourceStack src, ServerPlayer p) {
        AfkDetector det = Ranks.getAfkDetector();
        RanksConfig config = Ranks.getConfig();
        // A null database and a player with no stored record both end in the failure message
        // below.
        PlayerRankData data = Ranks.getDatabase() != null ? Ranks.getDatabase().get(p.getUUID()) : null;
        if (det == null || config == null || data == null) {
            src.sendFailure(Component.literal("Pas de donnees d'activite pour ce joueur."));
            return 0;
        }
        AfkDetector.State st = det.state(p.getUUID());
        // All detector timestamps are in server ticks, and each difference is divided by 20 to get
        // seconds; for example, now 2400 and lastStrongTick 1200 give 60 s.
        long now = p.server.getTickCount();
        MutableComponent msg = Component.literal("=== Activite de " + p.getGameProfile().getName() + " ===\n")
            .withStyle(ChatFormatting.GOLD);

        if (st == null) {
            msg.append(grey("Etat inconnu (pas encore echantillonne).\n"));
        } else {
            long sinceStrong = (now - st.lastStrongTick()) / 20L;
            long sinceMove = (now - st.lastMoveTick()) / 20L;
            long sinceInput = (now - st.lastInputTick()) / 20L;
            boolean afk = st.afk();
            msg.append(Component.literal(afk ? "AFK" : "ACTIF")
                .withStyle(afk ? ChatFormatting.RED : ChatFormatting.GREEN));
            msg.append(grey(" — " + reason(st, config, sinceStrong, sinceMove) + "\n"));
            msg.append(white("Derniere entree reelle : " + label(AfkDetector.KIND_LABELS, st.lastKind())
                + " il y a " + dur(sinceInput) + "\n"));
            // Shows "jamais" when the last move tick is at or before joinTick minus the timeout in
            // ticks; for example, with a timeout of 300 s and joinTick 10000, any lastMoveTick of
            // 4000 or less is shown as never.
            msg.append(grey("  forte (camera/action/chat) : il y a " + dur(sinceStrong)
                + " · deplacement : il y a "
                + (st.lastMoveTick() <= st.joinTick() - config.getAfkTimeoutSeconds() * 20L
                    ? "jamais" : dur(sinceMove)) + "\n"));
            // A lastIgnoredMove of 0 hides the "dernier" suffix; any other value is looked up in
            // MOVE_LABELS.
            msg.append(grey("  deplacements subis ignores (session) : " + st.ignoredMoves()
                + (st.lastIgnoredMove() != 0
                    ? " (dernier : " + label(AfkDetector.MOVE_LABELS, st.lastIgnoredMove()) + ")" : "") + "\n"));
            msg.append(filter("  repetition camera (deltas identiques)", st.rotationFlagged()));
            msg.append(filter("  repetition clics (" + st.clickRun() + " a " + st.clickInterval()
                + " ticks d'intervalle)", st.clicksFlagged()));
        }

        WeeklyCounters w = data.weekly();
        ActivityConfig a = config.getActivity();
        msg.append(grey("Reglages : AFK bloque stats " + onOff(a.afkGatesStats())
            + " · AFK bloque evenements " + onOff(a.afkGatesEvents())
            + " · filtres anti-boucle " + onOff(a.loopFilters())
            + " · plafonds " + onOff(a.weeklyCapsEnabled())
            + " · deplacements subis comptes " + onOff(a.passiveMovementCounts())
            + " · marqueur AFK " + onOff(a.afkMarkerEnabled()) + "\n"));
        // When caps are on, the header states the soft factor and adds the hard multiplier only
        // when hardMult is above 1, matching when that cutoff applies.
        msg.append(Component.literal("Semaine " + w.week()
            + (a.weeklyCapsEnabled()
                ? " (plein tarif jusqu'au plafond, puis x" + fmt(a.softFactor())
                    + (a.hardMult() > 1 ? ", rien au-dela de x" + fmt(a.hardMult()) : "") + ")"
                : " (plafonds desactives)")
            + "\n").withStyle(ChatFormatting.YELLOW));
        // Only the CAPPED stats are listed, in that array's order, and each one's ordinal indexes
        // the weekly raw and credited arrays.
        for (StatType t : CAPPED) {
            int i = t.ordinal();
            long cap = ActivityLedger.cap(t);
            // A line turns gold only when the stat has a positive cap, raw exceeds it and caps are
            // enabled.
            boolean over = cap > 0 && w.raw[i] > cap && a.weeklyCapsEnabled();
            // Locale.ROOT with %,d gives comma digit grouping whatever the server locale, and
            // fractional totals are rounded to the nearest whole number.
            msg.append(Component.literal(String.format(Locale.ROOT, "  %s : %,d compte / %,d brut%s\n",
                    name(t), Math.round(w.credited[i]), Math.round(w.raw[i]),
                    cap > 0 ? String.format(Locale.ROOT, " (plafond %,d)", cap) : " (sans plafond)"))
                .withStyle(over ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        // The elytra sub-line appears only when an elytra cap is configured above 0.
        if (a.elytraWeeklyCap() > 0) {
            msg.append(grey(String.format(Locale.ROOT, "  dont elytre : %,d brut (plafond %,d)\n",
                Math.round(w.elytraRaw), a.elytraWeeklyCap())));
        }

        StringBuilder flags = new StringBuilder();
        // Reads the first seven flag counters, pairing each with FLAG_LABELS at the same index,
        // and lists only non-zero ones as "label xN" separated by commas.
        for (int f = 0; f < 7; f++) {
            if (w.flags[f] > 0) {
                if (flags.length() > 0) flags.append(", ");
                flags.append(WeeklyCounters.FLAG_LABELS[f]).append(" x").append(w.flags[f]);
            }
        }
        // An empty builder prints "aucun" in green; any listed flag turns the line red.
        msg.append(Component.literal("Motifs suspects : " + (flags.length() == 0 ? "aucun" : flags) + "\n")
            .withStyle(flags.length() == 0 ? ChatFormatting.GREEN : ChatFormatting.RED));

        // Marks the challenge as claimed when the stored claimed week equals the current weekly
        // counters' week.
        WeeklyChallenges.WeeklyChallenge ch = WeeklyChallenges.current();
        msg.append(grey("Defi : " + ch.description() + " — "
            + WeeklyChallenges.progress(data, ch) + " / " + ch.target()
            + (w.week().equals(data.getWeeklyClaimedWeek()) ? " (reclame)" : "")));

        // The finished message is sent only to the caller, not broadcast to operators.
        src.sendSuccess(() -> msg, false);
        return 1;
    }

    /** La raison lisible de l'état. */
    private static String reason(AfkDetector.State st, RanksConfig config, long sinceStrong, long sinceMove) {
        // The timeout is in seconds, like sinceStrong and sinceMove. The checks run in a fixed
        // order, so a player flagged for both clicks and rotation is reported as clicks. For
        // example, with a timeout of 300 and a non-AFK player whose sinceStrong is 400, the result
        // is the move-only text with its minute limit.
        long timeout = config.getAfkTimeoutSeconds();
        if (!st.afk()) {
            if (sinceStrong < timeout) {
                return "entree reelle il y a " + dur(sinceStrong);
            }
            return "seulement des deplacements depuis " + dur(sinceStrong)
                + " (limite " + config.getActivity().moveOnlyMinutes() + " min)";
        }
        if (st.clicksFlagged()) {
            return "clics a intervalle constant (macro ?), aucune autre entree depuis " + dur(sinceStrong);
        }
        if (st.rotationFlagged()) {
            return "rotations identiques (jiggler ?), aucune autre entree depuis " + dur(sinceStrong);
        }
        // The player is AFK, but a movement was seen within the timeout while no strong input was,
        // so only movement kept them looking active.
        if (sinceMove < timeout) {
            return "seulement des deplacements depuis " + dur(sinceStrong)
                + " (deplacement subi ou marche auto ?)";
        }
        return "aucune entree reelle depuis " + dur(sinceStrong);
    }

    /**
     * These are the stats shown in the weekly panel, and their order here is the display order.
     */
    private static final StatType[] CAPPED = {
        StatType.ACTIVE_PLAYTIME_MINUTES, StatType.BLOCKS_PLACED, StatType.BLOCKS_BROKEN,
        StatType.DISTANCE_TRAVELED, StatType.MOB_KILLS, StatType.ITEMS_CRAFTED,
        StatType.CROPS_HARVESTED, StatType.UNIQUE_CHUNKS_VISITED, StatType.TRADES_COMPLETED,
    };

    /**
     * Any type without an explicit case falls back to its own display name.
     */
    private static String name(StatType t) {
        return switch (t) {
            case ACTIVE_PLAYTIME_MINUTES -> "Temps actif (min)";
            case BLOCKS_PLACED -> "Blocs poses";
            case BLOCKS_BROKEN -> "Blocs casses";
            case DISTANCE_TRAVELED -> "Distance (blocs)";
            case MOB_KILLS -> "Monstres tues";
            case ITEMS_CRAFTED -> "Objets fabriques";
            case CROPS_HARVESTED -> "Recoltes";
            case UNIQUE_CHUNKS_VISITED -> "Chunks explores";
            case TRADES_COMPLETED -> "Echanges villageois";
            default -> t.getDisplayName();
        };
    }

    private static String onOff(boolean v) {
        return v ? "oui" : "non";
    }

    /**
     * Any index outside the array, including a negative byte, yields "?".
     */
    private static String label(String[] labels, byte idx) {
        return idx >= 0 && idx < labels.length ? labels[idx] : "?";
    }

    /**
     * Negative durations are clamped to 0. Examples: 59 gives "59 s", 125 gives "2 min 5 s", and
     * 3725 gives "1 h 2 min", so seconds are dropped past one hour.
     */
    private static String dur(long sec) {
        if (sec < 0) sec = 0;
        if (sec < 60) return sec + " s";
        if (sec < 3600) return (sec / 60) + " min " + (sec % 60) + " s";
        return (sec / 3600) + " h " + ((sec % 3600) / 60) + " min";
    }

    private static String fmt(double v) {
        // Formats to two decimals and then strips trailing zeros and a bare dot, so 0.50 becomes
        // "0.5", 3.00 becomes "3" and 10.00 becomes "10".
        return String.format(Locale.ROOT, "%.2f", v).replaceAll("\\.?0+$", "");
    }

    /**
     * A flagged filter prints in red with a note that it counts as inactive; otherwise it prints
     * "non" in grey.
     */
    private static MutableComponent filter(String label, boolean on) {
        return Component.literal(label + " : " + (on ? "OUI (compte comme inactif)" : "non") + "\n")
            .withStyle(on ? ChatFormatting.RED : ChatFormatting.GRAY);
    }

    private static MutableComponent grey(String s) {
        return Component.literal(s).withStyle(ChatFormatting.GRAY);
    }

    private static MutableComponent white(String s) {
        return Component.literal(s).withStyle(ChatFormatting.WHITE);
    }
}
