/*
 * Builds a town's growth summary and prints it to chat. of reads settler counts, the arrival wait,
 * the renown pool terms and team membership into one TownGrowInfo, falling back to fixed defaults
 * when no config is loaded. command and guideFallback both choose a town through pick and pass
 * that summary to GrowGuide; command renders each line through chatLine, which adds hover tips and
 * click commands. Nothing is kept between calls.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.RanksConfig;
import com.solvinix.network.town.TownDevInfo;
import com.solvinix.network.town.TownGrowInfo;
import com.solvinix.town.sim.DevRules;
import com.solvinix.town.sim.EnsembleRules;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Assembles {@link TownGrowInfo} for a town — the dashboard's "faire grandir"
 * panel and the {@code /ranksbourg grandir} checklist. The membership count
 * reaches into FTB Teams when it is loaded and falls back to zero on failure.
 */
final class TownGrow {
    private TownGrow() {}

    static TownGrowInfo of(Bourg town, TownDevInfo dev) {
        // Inactive towns get the shared empty result, so none of the config or pool lookups below
        // run for them.
        if (!TownDev.active(town)) return TownGrowInfo.NONE;
        RanksConfig cfg = Ranks.getConfig();
        int settled = town.settled;
        int cap = TownDev.capacity(town);
        int seats = TownDev.cap(town);

        // Only the first candidate matters; a null c later marks that nobody is waiting and sends
        // -1 as the trade.
        TownDevInfo.Candidate c = (dev != null && !dev.candidates().isEmpty()) ? dev.candidates().get(0) : null;
        int arrivalSec = cfg != null ? cfg.getTownDevArrivalGapTicks() : 6000;
        int minGap = DevRules.gap(town.devArrivals, town.devParade, arrivalSec);
        // The remaining wait is the rule gap minus the accumulated gap counter, floored at zero;
        // zero is what lets DevRules.arrival treat the gap as met.
        int waitSec = Math.max(0, minGap - town.devGapAcc);
        int perDay = cfg != null ? cfg.getTownDevArrivalsPerDay() : 6;
        int today = TownDev.ownerDay(town);
        int arrival;
        // At 100 settlers or more the rule is skipped and state 2 is reported directly.
        if (settled >= 100) {
            arrival = 2;           // 100-settler ceiling
        } else {
            // below five settlers the daily arrival count is not applied
            int dayForRule = settled < 5 ? 0 : today;
            // Passing day 0 for towns under five settlers means the daily arrival count cannot
            // block them.
            arrival = DevRules.arrival(settled, cap, seats, c == null, waitSec == 0, dayForRule, perDay);
        }
        // Bit 1 is always set, bit 2 means the town has no team, and bit 4 means a parade is
        // running.
        int flags = 1 | (town.team == null ? 2 : 0) | (town.devParade > 0 ? 4 : 0);

        TownPool.Pool p = TownPool.of(town.team);
        double scale = cfg != null ? cfg.getTownLifePoolScale() : 2.0;
        int teamCap = cfg != null ? cfg.getTownLifeTeamPoolCap() : 100;
        int specials = TownSpecials.validTypes(town);
        int monuments = DevRules.monuments(specials);
        // the same renown terms feed the pool cap and the values shown beside it
        int masters = Math.min(4, Math.max(0, town.evo.renownMasters));
        int weddings = Math.min(4, Math.max(0, town.evo.renownWeddings));
        int levels = EnsembleRules.levelRenown(town.evo.renownLevels);
        // The four renown terms are summed into a single argument here, while each is also sent on
        // its own so the panel can show the breakdown that made up the cap.
        int total = DevRules.renownCap(p.base(), p.grade(), monuments + masters + weddings + levels, p.group(), p.fame(), scale, teamCap);
        int teamMem = 0;
        if (town.team != null && TownService.ftbLoaded()) {
            // Any failure from the FTB lookup, including a missing class, is swallowed and leaves
            // the count at zero.
            try { teamMem = FtbClaims.teamMembers(town.team).size(); } catch (Throwable ignored) {}
        }
        int hameauR = cfg != null ? cfg.getTownHameauRadius() : 32;
        // Tick values are turned into seconds: the wait rounds up, so 21 ticks gives (21+19)/20 =
        // 2, while the gap rounds down, so 6000 gives 300. The scale is sent as a percentage, so
        // 2.0 becomes 200.
        return new TownGrowInfo((byte) flags,
                TownGrowInfo.s(settled), TownGrowInfo.s(cap), TownGrowInfo.s(seats),
                (byte) arrival, c == null ? (byte) -1 : c.trade(),
                TownGrowInfo.s((waitSec + 19) / 20), TownGrowInfo.s(arrivalSec / 20),
                TownGrowInfo.b(today), TownGrowInfo.b(perDay),
                TownGrowInfo.b(TownDev.tier(town)), TownDev.nextTierMissing(town),
                TownGrowInfo.s(Math.min(Math.max(0, town.settled), cap)), TownGrowInfo.b(TownDev.tierOthers(town)),
                TownGrowInfo.b(town.radius), TownGrowInfo.b(TownCamp.maxRadius(town)), TownGrowInfo.b(hameauR),
                TownGrowInfo.b(p.base()), TownGrowInfo.b(p.grade()), TownGrowInfo.b(specials),
                TownGrowInfo.b(monuments), TownGrowInfo.b(masters), TownGrowInfo.b(weddings),
                TownGrowInfo.b(p.group()), TownGrowInfo.b(p.fame()), TownGrowInfo.s((int) Math.round(scale * 100)),
                TownGrowInfo.s(teamCap), TownGrowInfo.s(TownPool.usedByOthers(town)), TownGrowInfo.s(total),
                TownGrowInfo.b(cfg != null ? cfg.getTownLifeRepBase() : 6),
                TownGrowInfo.s(cfg != null ? cfg.getTownLifeRepDivisor() : 40), TownGrowInfo.b(teamMem),
                TownGrowInfo.b(TownCouncil.of(town.id).size()), TownGrowInfo.b(levels));
    }

    /** The handler for {@code /ranksbourg grandir} — prints the chat port of the GUI guide. */
    static int command(CommandSourceStack src) {
        ServerPlayer sp = src.getPlayer();
        // Only a player can run this; a console source gets 0 with no message.
        if (sp == null) return 0;
        Bourg town = pick(sp);
        if (town == null) {
            src.sendFailure(Component.literal("Tu n'as pas de village qui grandit avec ses maisons (ou tu n'en es pas gestionnaire)."));
            return 0;
        }
        // The summary is rebuilt from the town's current dev info each time the command runs.
        TownGrowInfo info = of(town, TownDev.info(town));
        TownBuildings.tell(sp, "« " + town.name + " » : faire grandir le village", ChatFormatting.GOLD);
        for (GrowGuide.Line l : GrowGuide.lines(info, 0)) sp.sendSystemMessage(chatLine(l));
        // footer: a link to the guide and a hint about the ✘ chips
        MutableComponent guide = Component.literal("  ");
        guide.append(Component.literal("[Voir le guide]").withStyle(ChatFormatting.AQUA).withStyle(st -> st
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ranksbourg grandir"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Guide « Faire grandir mon village » : habitants, terrain, joueurs.")))));
        guide.append(Component.literal("  clic sur un ✘ : comment le construire").withStyle(ChatFormatting.DARK_GRAY));
        sp.sendSystemMessage(guide);
        return 1;
    }

    /** The town the player stands in when they manage it (or are staff), else the
     *  nearest active town they manage; towns in other dimensions come last. */
    private static Bourg pick(ServerPlayer sp) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return null;
        String dim = sp.serverLevel().dimension().location().toString();
        Bourg here = TownService.nearest(dim, sp.getX(), sp.getZ());
        // The player counts as standing in a town up to 8 blocks beyond its radius; staff may use
        // that town without managing it.
        if (here != null && here.dist2(sp.getX(), sp.getZ()) <= (here.radius + 8.0) * (here.radius + 8.0)
                && TownDev.active(here) && (TownService.canManage(sp, here) || TownService.isStaff(sp)))
            return here;
        Bourg best = null;
        double bd = Double.MAX_VALUE;
        for (Bourg b : reg.all()) {
            // In this fallback loop staff status is not enough, so only towns the player manages
            // are considered.
            if (!TownDev.active(b) || !TownService.canManage(sp, b)) continue;
            // Towns in other dimensions get a distance of 1e18, so any managed town in the
            // player's dimension wins. Among the others, the first in registry order is kept,
            // because later equal distances fail the strict comparison.
            double d = b.dim.equals(dim) ? b.dist2(sp.getX(), sp.getZ()) : 1e18;
            if (best == null || d < bd) { best = b; bd = d; }
        }
        return best;
    }

    /** One guide line as a chat component, its chips coloured by state with tips on hover. */
    private static MutableComponent chatLine(GrowGuide.Line l) {
        MutableComponent c = Component.literal(l.glyph() + " " + l.label()).withStyle(ChatFormatting.YELLOW);
        if (l.tip() != null) c.withStyle(st -> st.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(l.tip()))));
        for (int i = 0; i < l.chips().size(); i++) {
            GrowGuide.Chip ch = l.chips().get(i);
            // The first chip is set off from the label by a dot, and the chips after it by a
            // single space.
            c.append(Component.literal(i == 0 ? " · " : " ").withStyle(ChatFormatting.DARK_GRAY));
            // state 3 is shown without brackets
            String text = ch.state() == 3 ? ch.text() : "[" + ch.text() + "]";
            ChatFormatting colour = switch (ch.state()) {
                case 0 -> ChatFormatting.GREEN; case 1 -> ChatFormatting.RED; case 2 -> ChatFormatting.GOLD;
                default -> ChatFormatting.GRAY;
            };
            MutableComponent del = Component.literal(text).withStyle(colour);
            // a missing chip links to its build guide entry, else to the grow guide
            BuildGuide.Entry e = ch.state() == 1 && ch.guide() >= 0 ? BuildGuide.get(ch.guide()) : null;
            // A missing chip whose guide index has no entry, or is negative but not -1, still
            // links to the grow guide; any other chip gets no click action.
            String cmd = e != null ? "/ranksbourg guide " + e.key()
                    : (ch.state() == 1 && ch.guide() != -1 ? "/ranksbourg grandir" : null);
            String tt = ch.tip();
            // tt and cmd are copied into locals first so that the style lambda can capture them.
            del.withStyle(st -> {
                if (tt != null) st = st.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(tt)));
                if (cmd != null) st = st.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd));
                return st;
            });
            c.append(del);
        }
        return c;
    }

    /**
     * The complete guide as plain chat lines, without click actions: headers
     * ("H") in gold, every other entry as a grey bullet.
     */
    static int guideFallback(CommandSourceStack src) {
        ServerPlayer sp = src.getPlayer();
        if (sp == null) return 0;
        Bourg town = pick(sp);
        // With no town found, GrowGuide.page receives null and the general guide is still printed.
        for (String[] l : GrowGuide.page(town == null ? null : of(town, TownDev.info(town)))) {
            switch (l[0]) {
                case "H" -> TownBuildings.tell(sp, l[1], ChatFormatting.GOLD);
                default  -> TownBuildings.tell(sp, " · " + l[1], ChatFormatting.GRAY);
            }
        }
        return 1;
    }
}
