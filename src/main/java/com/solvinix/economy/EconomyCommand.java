/*
 * Builds the /economie chat report from EconomyJournal data. build registers the command, and
 * report assembles a single MutableComponent, sending it to the caller once. Each block asks the
 * journal for the current window and, when two windows fit in the 90-day journal, for the window
 * before it. It then appends the diamonds, keys and villages sections in that order. Trends use -1
 * as the "no previous window" marker, which trend turns into an empty suffix.
 */
package com.solvinix.economy;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * {@code /economie [jours]} : bilan de l'economie en chat, tire de
 * {@link EconomyJournal}. Diamants entres et sortis, clefs creees et
 * depensees, communs des villages.
 */
public final class EconomyCommand {
    private EconomyCommand() {}

    /**
     * Without an argument the report shows a 7-day block and a 30-day block. With an argument,
     * Brigadier enforces 1 to 90 days and secondary is 0, so only one block is shown.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("economie")
                .executes(ctx -> report(ctx.getSource(), 7, 30))
                .then(Commands.argument("jours", IntegerArgumentType.integer(1, 90))
                        .executes(ctx -> report(ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "jours"), 0)));
    }

    /**
     * A secondary of 0 or less skips the second block. The return value 1 is the command's success
     * count, and the message is not broadcast to operators (false).
     */
    private static int report(CommandSourceStack src, int primary, int secondary) {
        MutableComponent msg = Component.empty();
        block(msg, primary);
        if (secondary > 0) { msg.append("\n"); block(msg, secondary); }
        LocalDate first = EconomyJournal.firstDay();
        msg.append(Component.literal("\nJournal tenu depuis le "
                + (first != null ? first : "(vide)")
                + " · 90 j glissants · artisanat et echanges non suivis")
                .withStyle(ChatFormatting.DARK_GRAY));
        src.sendSuccess(() -> msg, false);
        return 1;
    }

    private static void block(MutableComponent msg, int days) {
        EconomyJournal.Day cur = EconomyJournal.window(0, days);
        /* La tendance n'a de sens que si deux fenetres entieres tiennent dans les
           90 jours glissants. */
        boolean compare = days * 2 <= 90;
        // Trends are computed only up to 45 days. For example, 30 days gives 60 ≤ 90 and is
        // compared, while 60 days gives 120 and prev stays null.
        EconomyJournal.Day prev = compare ? EconomyJournal.window(days, days) : null;
        msg.append(Component.literal("== Economie : " + days + " dernier"
                        + (days > 1 ? "s jours" : " jour") + " ==")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        if (compare) msg.append(Component.literal(
                "  (tendance vs les " + days + " j d'avant)")
                .withStyle(ChatFormatting.GRAY));
        diamonds(msg, cur, prev);
        keys(msg, cur, prev);
        villages(msg, cur);
    }

    private static void diamonds(MutableComponent msg, EconomyJournal.Day c,
                                 EconomyJournal.Day prev) {
        long reward = sum(c.diaReward);
        long in = c.oreDiamonds() + reward;
        long out = sum(c.diaOut);
        // When there is no previous window, -1 is passed to trend, which then adds nothing after
        // the value.
        long prevIn = prev == null ? -1 : prev.oreDiamonds() + sum(prev.diaReward);
        line(msg, "◆ Diamants entres : ", ChatFormatting.AQUA,
                fmt(in), trend(in, prevIn));
        sub(msg, "minerai joueurs " + c.diaP + " · machines " + c.machineDiamonds()
                + " (foreuses " + c.diaDrill + ", deployeurs " + c.diaFake + ") · recompenses " + reward);
        /* Detail du minerai casse par origine. */
        sub(msg, "minerais casses : joueurs " + c.oreP + ", foreuses " + c.oreDrill
                + ", deployeurs " + c.oreFake);
        if (!c.diaReward.isEmpty()) sub(msg, "recompenses : " + top(c.diaReward, 8, false, null));
        /* Avertissement si les machines fournissent plus de 50 % des diamants de minerai. */
        if (c.oreDiamonds() > 0 && c.machineDiamonds() * 2 > c.oreDiamonds()) {
            // The warning appears only when machines give strictly more than half of the ore
            // diamonds. For example, 30 of 50 shows "60 %", while exactly 25 of 50 shows no
            // warning.
            msg.append(Component.literal("\n   ⚠ machines : "
                            + pct(c.machineDiamonds(), c.oreDiamonds())
                            + " des diamants de minerai").withStyle(ChatFormatting.RED));
        }
        /* Sortie nulle : aucun puits branche. */
        line(msg, "◆ Diamants sortis : ", ChatFormatting.AQUA, fmt(out),
                out == 0 ? Component.literal("  (aucun puits Ranks branche)")
                        .withStyle(ChatFormatting.GRAY) : Component.empty());
        if (!c.diaOut.isEmpty()) sub(msg, "puits : " + top(c.diaOut, 8, false, null));
        // Reward diamonds count as income here, so the balance is ore plus rewards minus all
        // sinks.
        long net1 = in - out;
        line(msg, "◆ Balance nette : ", ChatFormatting.AQUA, signed(net1), Component.empty());
    }

    private static void keys(MutableComponent msg, EconomyJournal.Day c,
                             EconomyJournal.Day prev) {
        long minted = sum(c.keysMinted);
        long spent = sum(c.shopKeys);
        long refunded = sum(c.keysRefunded);
        long prevMinted = prev == null ? -1 : sum(prev.keysMinted);
        line(msg, "\ud83d\udddd Clefs creees : ", ChatFormatting.GOLD,
                fmt(minted), trend(minted, prevMinted));
        if (!c.keysMinted.isEmpty()) sub(msg, "par : " + top(c.keysMinted, 6, false, null));
        long prevSpent = prev == null ? -1 : sum(prev.shopKeys);
        line(msg, "\ud83d\udddd Depensees en boutique : ", ChatFormatting.GOLD,
                fmt(spent), trend(spent, prevSpent));
        /* Depots, remboursements et retraits par le staff. */
        sub(msg, "deposees au compteur " + c.keysDeposited + " · remboursees "
                + refunded + " · retirees par le staff " + c.keysRemoved);
        // Deposited keys are shown above but left out of this balance; only minted, refunded,
        // spent and staff-removed keys enter it.
        long net1 = minted + refunded - spent - c.keysRemoved;
        sub(msg, "balance clefs (creees + remboursees - depensees - retirees) : "
                + signed(net1));
        if (!c.shopKeys.isEmpty()) {
            // The counts from shopBuys appear in parentheses after each key total, with 0 for an
            // item missing from that map.
            sub(msg, "top boutique : "
                    + top(c.shopKeys, 5, true, c.shopBuys));
        }
    }

    private static void villages(MutableComponent msg, EconomyJournal.Day c) {
        long made = sum(c.commons);
        long used = sum(c.commonsOut);
        if (made == 0 && used == 0) return; // aucun mouvement : rien a afficher
        // The "minecraft:" prefix is stripped only from the item list; the consumption list is
        // printed as stored.
        String tail = "+" + fmt(made) + " crees"
                + (c.commonsItems.isEmpty() ? ""
                : " (" + top(c.commonsItems, 3, false, null).replace("minecraft:", "") + ")")
                + ", -" + fmt(used) + " consommes"
                + (c.commonsOut.isEmpty() ? "" : " (" + top(c.commonsOut, 4, false, null) + ")");
        msg.append(Component.literal("\n◆ Villages : ").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(tail).withStyle(ChatFormatting.WHITE));
        // The per-source breakdown would repeat the headline when there is a single source, so it
        // needs at least two.
        if (c.commons.size() > 1) sub(msg, "par source : " + top(c.commons, 4, false, null));
    }

    private static void line(MutableComponent msg, String label, ChatFormatting color,
                             String value, Component tail) {
        msg.append(Component.literal("\n" + label).withStyle(color))
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                .append(tail);
    }

    private static void sub(MutableComponent msg, String text) {
        msg.append(Component.literal("\n   " + text).withStyle(ChatFormatting.GRAY));
    }

    /** Hausse en vert, baisse en rouge, stable en gris ; vide sans reference (prev < 0). */
    private static Component trend(long cur, long prev) {
        if (prev < 0) return Component.empty();
        // A previous total of 0 cannot serve as a divisor, so it yields "(=)" or "(nouveau)"
        // instead of a percentage.
        if (prev == 0) return Component.literal(cur == 0 ? "  (=)" : "  (nouveau)")
                .withStyle(ChatFormatting.GRAY);
        // For example, cur 150 and prev 120 give +25 %, and cur 90 gives -25 %. A change that
        // rounds to 0 is shown in gray as "0 %".
        long p = Math.round((cur - prev) * 100.0 / prev);
        ChatFormatting c = p > 0 ? ChatFormatting.GREEN : p < 0 ? ChatFormatting.RED : ChatFormatting.GRAY;
        return Component.literal("  (" + (p > 0 ? "+" : "") + p + " %)").withStyle(c);
    }

    private static String top(Map<String, Long> m, int n, boolean withCount,
                              Map<String, Long> counts) {
        List<Map.Entry<String, Long>> l = new ArrayList<>(m.entrySet());
        // Entries are sorted by value, largest first; ties keep the order in which the map
        // iterates.
        l.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.size() && i < n; i++) {
            if (i > 0) sb.append(", ");
            Map.Entry<String, Long> e = l.get(i);
            sb.append(e.getKey()).append(' ').append(fmt(e.getValue()));
            if (withCount && counts != null)
                sb.append(" (").append(counts.getOrDefault(e.getKey(), 0L)).append(')');
        }
        // The trailing "..." signals that entries beyond the first n were left out.
        if (l.size() > n) sb.append(", ...");
        return sb.toString();
    }

    private static long sum(Map<String, Long> m) {
        long s = 0;
        // Totals are summed as longs, and an empty map sums to 0.
        for (long v : m.values()) s += v;
        return s;
    }

    private static String pct(long part, long whole) {
        // A zero or negative whole returns "0 %" instead of dividing.
        return whole <= 0 ? "0 %" : (Math.round(part * 100.0 / whole) + " %");
    }

    private static String fmt(long v) {
        // Locale.ROOT always uses a comma as the grouping separator, which is then swapped for a
        // space: 1234567 becomes "1 234 567". Negative values keep their minus sign.
        return String.format(Locale.ROOT, "%,d", v).replace(',', ' ');
    }

    private static String signed(long v) {
        // Only positive values get an explicit "+"; zero stays bare and negatives carry fmt's
        // minus.
        return (v > 0 ? "+" : "") + fmt(v);
    }
}
