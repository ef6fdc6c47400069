/*
 * Registers the /event command tree with Brigadier and implements its handlers. Any player can
 * list their own event badges and visit an event by title, while sources with permission level 2
 * can create, list and delete events and tiered community goals. Handlers read the event registry
 * and the rank database through the static Ranks accessors, and the handlers that need them stop
 * or report an empty result when they are null. Event titles are resolved by the two find
 * overloads: first a UUID, then an exact case-insensitive title, then a title prefix. Visits also
 * skip archived events and rank candidates with better.
 */
package com.solvinix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.solvinix.Ranks;
import com.solvinix.data.CommunityGoal;
import com.solvinix.data.EventBadges;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.EventReward;
import com.solvinix.data.GameEvent;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StatType;
import com.solvinix.events.ritual.RitualCommands;
import com.solvinix.network.HudGuidePacket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /event : badges, visite, gestion des evenements et des objectifs communautaires. */
public class EventCommand {

    /**
     * Default lifetime of an event made by create: 24 × 60 × 60 × 1000 = 86,400,000 ms, which is
     * one day.
     */
    private static final long DEFAULT_DURATION_MS = 24L * 60L * 60L * 1000L;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every title argument is a greedyString and sits last in its branch, because it consumes
        // the rest of the input. The requires on the goal literal gates all of its children. Goal
        // branches take a target of at least 1 and a duration of at least 1 day, and only the stat
        // branch adds a single-word stat name first.
        dispatcher.register(
            Commands.literal("event")
                // tous
                .then(Commands.literal("badges").executes(EventCommand::badges))
                .then(Commands.literal("tp")
                    .then(Commands.argument("titre", StringArgumentType.greedyString())
                        .suggests(EventCommand::suggestTitles).executes(EventCommand::tp)))
                // op
                .then(Commands.literal("create").requires(s -> s.hasPermission(2))
                    .then(Commands.argument("titre", StringArgumentType.greedyString()).executes(EventCommand::create)))
                .then(Commands.literal("list").requires(s -> s.hasPermission(2)).executes(EventCommand::list))
                .then(Commands.literal("delete").requires(s -> s.hasPermission(2))
                    .then(Commands.argument("titre", StringArgumentType.greedyString())
                        .suggests(EventCommand::suggestTitles).executes(EventCommand::delete)))
                // objectifs communautaires par paliers — réservés op
                .then(Commands.literal("goal").requires(s -> s.hasPermission(2))
                    .then(Commands.literal("list").executes(EventCommand::goalList))
                    .then(Commands.literal("delete")
                        .then(Commands.argument("titre", StringArgumentType.greedyString()).executes(EventCommand::goalDelete)))
                    .then(Commands.literal("stat")
                        .then(Commands.argument("stat", StringArgumentType.word()).suggests(EventCommand::suggestStats)
                            .then(Commands.argument("cible", LongArgumentType.longArg(1))
                                .then(Commands.argument("jours", IntegerArgumentType.integer(1))
                                    .then(Commands.argument("titre", StringArgumentType.greedyString())
                                        .executes(ctx -> goalCreate(ctx, CommunityGoal.Metric.STAT_SUM,
                                            StringArgumentType.getString(ctx, "stat")))))))) // argument final = titre
                    .then(Commands.literal("votes")
                        .then(Commands.argument("cible", LongArgumentType.longArg(1))
                            .then(Commands.argument("jours", IntegerArgumentType.integer(1))
                                .then(Commands.argument("titre", StringArgumentType.greedyString())
                                    .executes(ctx -> goalCreate(ctx, CommunityGoal.Metric.VOTE_TARGET, null))))))
                    .then(Commands.literal("events")
                        .then(Commands.argument("cible", LongArgumentType.longArg(1))
                            .then(Commands.argument("jours", IntegerArgumentType.integer(1))
                                .then(Commands.argument("titre", StringArgumentType.greedyString())
                                    .executes(ctx -> goalCreate(ctx, CommunityGoal.Metric.EVENT_COUNT, null))))))
                    .then(Commands.literal("reputation")
                        .then(Commands.argument("cible", LongArgumentType.longArg(1))
                            .then(Commands.argument("jours", IntegerArgumentType.integer(1))
                                .then(Commands.argument("titre", StringArgumentType.greedyString())
                                    .executes(ctx -> goalCreate(ctx, CommunityGoal.Metric.REPUTATION_TOTAL, null)))))))
        );
        // The ritual sub-commands are registered on the same dispatcher after the /event tree is
        // built.
        RitualCommands.register(dispatcher);
    }

    private static int badges(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Badges are read from the caller's own profile, so a non-player source such as the
        // console fails with 0.
        if (!(src.getEntity() instanceof ServerPlayer p)) { src.sendFailure(Component.literal("A executer en jeu.")); return 0; }
        // A missing database is treated the same as a player with no profile, and both lead to the
        // "no badge yet" message.
        var d = Ranks.getDatabase() != null ? Ranks.getDatabase().get(p.getUUID()) : null;
        if (d == null || d.getEventBadges().isEmpty()) {
            src.sendSuccess(() -> Component.literal("Tu n'as pas encore de badge d'evenement. Participe/gagne des evenements pour en collecter !").withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        // The header shows the stored participation total from getEventBadgeTotal, not a sum
        // computed here from the entries below.
        src.sendSuccess(() -> Component.literal("--- Tes badges d'evenement (" + d.getEventBadgeTotal() + " participations) ---").withStyle(ChatFormatting.GOLD), false);
        for (Map.Entry<String, Integer> e : d.getEventBadges().entrySet()) {
            // Each stored key is resolved through EventBadges to get its display label, and the
            // stored count is shown after it as ×N.
            EventBadges.Badge b = EventBadges.get(e.getKey());
            src.sendSuccess(() -> Component.literal("✦ ").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal(b.label()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" ×" + e.getValue()).withStyle(ChatFormatting.GOLD)), false);
        }
        return 1;
    }

    // --- objectifs communautaires par paliers ---
    private static int goalCreate(CommandContext<CommandSourceStack> ctx, CommunityGoal.Metric metric, String statName) {
        // Shared by all four goal branches. The metric is fixed by the branch, and statName is
        // only non-null for the stat branch.
        CommandSourceStack src = ctx.getSource();
        EventRegistry reg = Ranks.getEvents();
        RanksDatabase db = Ranks.getDatabase();
        // Both are needed: the registry stores the goal, and the database supplies the baseline
        // snapshot below.
        if (reg == null || db == null) { src.sendFailure(Component.literal("Systeme non pret.")); return 0; }
        StatType stat = null;
        // Only STAT_SUM parses a stat. The name is upper-cased so that the lower-case names
        // offered by suggestStats map back to enum constants, and an unknown name fails before
        // anything is built.
        if (metric == CommunityGoal.Metric.STAT_SUM) {
            try { stat = StatType.valueOf(statName.toUpperCase()); }
            catch (IllegalArgumentException ex) { src.sendFailure(Component.literal("Stat inconnue : " + statName)); return 0; }
        }
        long target = LongArgumentType.getLong(ctx, "cible");
        int days = IntegerArgumentType.getInteger(ctx, "jours");
        // Trimming means a title made only of spaces is rejected just below.
        String title = StringArgumentType.getString(ctx, "titre").trim();
        if (title.isEmpty()) { src.sendFailure(Component.literal("Donne un titre.")); return 0; }
        long now = System.currentTimeMillis();
        CommunityGoal g = new CommunityGoal(java.util.UUID.randomUUID());
        g.title = title;
        g.description = "";
        g.metric = metric;
        g.stat = stat;
        g.target = target;
        g.startAt = now;
        // The duration is computed in long milliseconds, e.g. jours = 7 gives now + 7 × 86,400,000
        // = now + 604,800,000.
        g.endAt = now + (long) days * 24L * 60L * 60L * 1000L;
        // Every goal gets the same four milestones with thresholds 25, 50, 75 and 100, paying 5,
        // 10, 15 and 30 reputation respectively.
        g.milestones.add(new CommunityGoal.Milestone(25, rep(5)));
        g.milestones.add(new CommunityGoal.Milestone(50, rep(10)));
        g.milestones.add(new CommunityGoal.Milestone(75, rep(15)));
        g.milestones.add(new CommunityGoal.Milestone(100, rep(30)));
        // Stat and vote goals snapshot each stored profile's current value of the tracked stat,
        // keyed by player UUID. Vote goals always use StatType.VOTES. Event-count and reputation
        // goals get no baseline.
        if (metric == CommunityGoal.Metric.STAT_SUM || metric == CommunityGoal.Metric.VOTE_TARGET) {
            StatType base = (metric == CommunityGoal.Metric.VOTE_TARGET) ? StatType.VOTES : stat;
            for (PlayerRankData d : db.loadAllProfiles()) g.baseline.put(d.getPlayerUuid(), d.getStat(base));
        }
        reg.addGoal(g);
        // An effectively final copy is needed because stat is reassigned above and the message
        // lambda captures it.
        final StatType fstat = stat;
        // Broadcast is true, so other operators are told about the new goal. Example detail text:
        // " (stat_sum/kills, cible 500, 7j)" when the stat is named kills.
        src.sendSuccess(() -> Component.literal("Objectif communautaire cree : ").withStyle(ChatFormatting.GREEN)
            .append(Component.literal(title).withStyle(ChatFormatting.WHITE))
            .append(Component.literal(" (" + metric.name().toLowerCase()
                + (fstat != null ? "/" + fstat.name().toLowerCase() : "") + ", cible " + target + ", " + days + "j)")
                .withStyle(ChatFormatting.GRAY)), true);
        return 1;
    }

    /**
     * Builds a reward that sets only the reputation field.
     */
    private static EventReward rep(int amount) { EventReward r = new EventReward(); r.reputation = amount; return r; }

    private static int goalList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        EventRegistry reg = Ranks.getEvents();
        // A missing registry is reported as "no goals" and still returns 1.
        if (reg == null || reg.goals().isEmpty()) { src.sendSuccess(() -> Component.literal("Aucun objectif communautaire.").withStyle(ChatFormatting.GRAY), false); return 1; }
        src.sendSuccess(() -> Component.literal("--- Objectifs communautaires ---").withStyle(ChatFormatting.GOLD), false);
        for (CommunityGoal g : reg.goals()) {
            // Each line shows current/target and the goal's percent(), coloured green once the
            // goal is marked completed and aqua otherwise.
            src.sendSuccess(() -> Component.literal("• ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(g.title == null ? "(sans titre)" : g.title).withStyle(ChatFormatting.WHITE))
                .append(Component.literal("  " + g.current + "/" + g.target + " (" + g.percent() + "%)")
                    .withStyle(g.completed ? ChatFormatting.GREEN : ChatFormatting.AQUA)), false);
        }
        return 1;
    }

    private static int goalDelete(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        EventRegistry reg = Ranks.getEvents();
        if (reg == null) { src.sendFailure(Component.literal("Systeme non pret.")); return 0; }
        // Matching here is exact and case-insensitive on the title only, with no UUID or prefix
        // lookup, unlike find.
        String t = StringArgumentType.getString(ctx, "titre").trim();
        // Only the first goal with a matching title is removed. The method returns right after
        // removing it, so duplicate titles need the command run again.
        for (CommunityGoal g : reg.goals()) {
            if (g.title != null && g.title.equalsIgnoreCase(t)) {
                reg.removeGoal(g.id);
                src.sendSuccess(() -> Component.literal("Objectif supprime : " + g.title).withStyle(ChatFormatting.YELLOW), true);
                return 1;
            }
        }
        src.sendFailure(Component.literal("Objectif introuvable."));
        return 0;
    }

    private static CompletableFuture<Suggestions> suggestStats(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        List<String> names = new java.util.ArrayList<>();
        // Suggestions are lower-cased enum names, which goalCreate upper-cases again.
        for (StatType t : StatType.values()) names.add(t.name().toLowerCase());
        return SharedSuggestionProvider.suggest(names, builder);
    }

    // --- evenements ---
    private static int create(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        EventRegistry reg = Ranks.getEvents();
        // The registry is checked before the source type, so "not ready" takes precedence over
        // "run in game".
        if (reg == null) { src.sendFailure(Component.literal("Systeme d'evenements non pret.")); return 0; }
        if (!(src.getEntity() instanceof ServerPlayer p)) { src.sendFailure(Component.literal("A executer en jeu (l'event se cree a ta position).")); return 0; }
        String title = StringArgumentType.getString(ctx, "titre").trim();
        if (title.isEmpty()) { src.sendFailure(Component.literal("Donne un titre.")); return 0; }
        long now = System.currentTimeMillis();
        GameEvent e = new GameEvent(java.util.UUID.randomUUID());
        e.type = GameEvent.Type.SCHEDULED;
        e.title = title;
        e.description = "";
        // The creator's dimension id, position and rotation become the event's location.
        e.dim = p.level().dimension().location().toString();
        e.x = p.getX(); e.y = p.getY(); e.z = p.getZ(); e.yaw = p.getYRot(); e.pitch = p.getXRot();
        e.createdAt = now;
        // The event starts immediately in the ACTIVE state and ends DEFAULT_DURATION_MS later.
        e.startAt = now;
        e.endAt = now + DEFAULT_DURATION_MS;
        e.state = GameEvent.State.ACTIVE;
        e.createdBy = p.getUUID();
        reg.add(e);
        src.sendSuccess(() -> Component.literal("Evenement cree : ").withStyle(ChatFormatting.GREEN)
            .append(Component.literal(title).withStyle(ChatFormatting.WHITE))
            .append(Component.literal(" (actif 24h, a ta position). Agenda (R).").withStyle(ChatFormatting.GRAY)), true);
        // The agenda packet is sent to the creator only after the event has been added to the
        // registry.
        HudGuidePacket.agenda(p);
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        EventRegistry reg = Ranks.getEvents();
        // As in goalList, a missing registry shows the empty message and returns 1.
        if (reg == null || reg.all().isEmpty()) { src.sendSuccess(() -> Component.literal("Aucun evenement.").withStyle(ChatFormatting.GRAY), false); return 1; }
        src.sendSuccess(() -> Component.literal("--- Evenements ---").withStyle(ChatFormatting.GOLD), false);
        for (GameEvent e : reg.all()) {
            // Coordinates are truncated toward zero by the int cast, e.g. x = -12.7 is shown as
            // -12.
            src.sendSuccess(() -> Component.literal("• ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(e.title == null ? "(sans titre)" : e.title).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" [" + e.state.name().toLowerCase() + "]").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" " + (int) e.x + "," + (int) e.y + "," + (int) e.z).withStyle(ChatFormatting.DARK_GRAY)), false);
        }
        return 1;
    }

    private static int tp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!(src.getEntity() instanceof ServerPlayer p)) { src.sendFailure(Component.literal("A executer en jeu.")); return 0; }
        // Visit mode is used, so archived events are never offered as a teleport target.
        GameEvent e = find(StringArgumentType.getString(ctx, "titre"), true);
        if (e == null) { src.sendFailure(Component.literal("Evenement introuvable.")); return 0; }
        // The command result is 1 only when EventVisit.go reports success.
        return com.solvinix.events.EventVisit.go(p, e) ? 1 : 0;
    }

    private static int delete(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        EventRegistry reg = Ranks.getEvents();
        // The plain lookup does not skip archived events and returns the first match in registry
        // order, so archived events can still be deleted.
        GameEvent e = find(StringArgumentType.getString(ctx, "titre"));
        if (reg == null || e == null) { src.sendFailure(Component.literal("Evenement introuvable.")); return 0; }
        // HappeningScheduler is notified while the event is still in the registry, and the removal
        // happens afterwards.
        com.solvinix.events.HappeningScheduler.onEventDeleted(e);
        reg.remove(e.id);
        src.sendSuccess(() -> Component.literal("Evenement supprime : " + e.title).withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    /** Trouve un event par UUID exact, sinon par titre exact (insensible casse), puis préfixe. */
    private static GameEvent find(String q) { return find(q, false); }

    /**
     * With forVisit false this returns the first match in registry order. With forVisit true it
     * drops archived events and keeps the best candidate within a pass.
     */
    private static GameEvent find(String q, boolean forVisit) {
        EventRegistry reg = Ranks.getEvents();
        if (reg == null || q == null) return null;
        q = q.trim();
        try {
            java.util.UUID id = java.util.UUID.fromString(q);
            // Once the query parses as a UUID, only an id match counts and title matching is never
            // tried. In visit mode an archived match still yields null.
            for (GameEvent e : reg.all()) if (id.equals(e.id)) return (forVisit && e.state == GameEvent.State.ARCHIVED) ? null : e;
            return null;
        } catch (IllegalArgumentException ignored) { }
        // exact puis préfixe ; en visite, uniquement les non archivés et, à titre égal,
        // l'instance la plus pertinente (en cours > annoncée > autre, date la plus proche).
        long now = System.currentTimeMillis();
        // Pass 0 matches full titles and pass 1 matches prefixes, so an exact match always wins.
        // For example, query "fete" with events "Fete" and "Fete foraine" returns "Fete" even if
        // the other is better ranked.
        for (int pass = 0; pass < 2; pass++) {
            GameEvent best = null;
            for (GameEvent e : reg.all()) {
                if (e.title == null) continue;
                boolean m = (pass == 0) ? e.title.equalsIgnoreCase(q) : e.title.toLowerCase().startsWith(q.toLowerCase());
                if (!m) continue;
                // Deletion takes the very first match, without any ranking.
                if (!forVisit) return e;
                if (e.state == GameEvent.State.ARCHIVED) continue;
                if (best == null || better(e, best, now)) best = e;
            }
            // A pass that found a candidate ends the search, so the prefix pass runs only when no
            // exact title matched.
            if (best != null) return best;
        }
        return null;
    }

    /** b est-il une meilleure cible de visite que a (état puis proximité temporelle) ? */
    private static boolean better(GameEvent b, GameEvent a, long now) {
        // Rank 0 is ACTIVE, 1 is ANNOUNCED and 2 is any other state, and a lower rank wins
        // outright.
        int rb = b.state == GameEvent.State.ACTIVE ? 0 : (b.state == GameEvent.State.ANNOUNCED ? 1 : 2);
        int ra = a.state == GameEvent.State.ACTIVE ? 0 : (a.state == GameEvent.State.ANNOUNCED ? 1 : 2);
        if (rb != ra) return rb < ra;
        // On equal rank, the start time closest to now wins in either direction. For example, with
        // now = 1000, starts of 1200 and 700 give distances of 200 and 300, so 1200 wins. A tie
        // keeps the current best because the comparison is strict.
        return Math.abs(b.startAt - now) < Math.abs(a.startAt - now);
    }

    private static CompletableFuture<Suggestions> suggestTitles(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        EventRegistry reg = Ranks.getEvents();
        List<String> titles = new java.util.ArrayList<>();
        // Null and empty titles are skipped, and duplicate titles are suggested as they are.
        if (reg != null) for (GameEvent e : reg.all()) if (e.title != null && !e.title.isEmpty()) titles.add(e.title);
        return SharedSuggestionProvider.suggest(titles, builder);
    }

}
