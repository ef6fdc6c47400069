/*
 * Registers the moderation chat commands and carries each one from argument parsing to a reply.
 * Every command gates itself through can, turns the typed name into a GameProfile with resolve
 * (online player first, then the server's profile cache), and then either hands the sanction or
 * pardon to ModerationService and relays its Result, or reads PlayerRankData straight from the
 * database for the record and score views. Before punishing, protectedTarget stops self-sanctions
 * and sanctions on equal or higher staff. Durations travel as milliseconds: -1 means permanent and
 * 0 marks an unparseable entry. The class holds no mutable state, only static constants and
 * suggestion providers.
 */
package com.solvinix.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.data.Civisme;
import com.solvinix.data.Sanction;
import com.solvinix.moderation.ModerationService;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.permission.RanksPermissionHandler;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Sanction commands: /warn /kick /mute /tempban /ban /pardon /history /civisme. Each is granted by its
 * mod grant node, or to any source with permission level 2. */
public class ModerationCommand {

    /**
     * Input is trimmed and lowercased before matching, so this sees digits, optional spaces and at
     * most one unit letter: "30 m" gives groups "30" and "m", and a bare "90" leaves group 2
     * empty.
     */
    private static final java.util.regex.Pattern DURATION = java.util.regex.Pattern.compile("^(\\d+)\\s*([smhdw]?)$");

    /**
     * Sources with permission level 2 pass outright. Anything else passes only if it is a player
     * holding the staff grant for the node, so a non-player source below level 2 is always
     * refused.
     */
    private static boolean can(CommandSourceStack src, String node) {
        if (src.hasPermission(2)) return true;
        return src.getEntity() instanceof ServerPlayer sp && RanksPermissionHandler.staffGrants(sp, node);
    }

    /**
     * The LinkedHashSet lists online players first and drops names that are both online and loaded
     * from the database. If the database is not available yet, only online names are offered.
     */
    public static final SuggestionProvider<CommandSourceStack> SUGGEST_PLAYERS = (ctx, b) -> {
        net.minecraft.server.MinecraftServer server = ctx.getSource().getServer();
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) names.add(p.getName().getString());
        com.solvinix.data.RanksDatabase db = com.solvinix.Ranks.getDatabase();
        if (db != null) for (com.solvinix.data.PlayerRankData d : db.getAllLoaded())
            if (d.getPlayerName() != null && !d.getPlayerName().isEmpty()) names.add(d.getPlayerName());
        return net.minecraft.commands.SharedSuggestionProvider.suggest(names, b);
    };

    /**
     * These are suggestions only. parseDuration also accepts other values such as "2h", "1w",
     * "permanent" or a bare number of minutes.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_DURATIONS =
            (ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                    new String[]{"10m", "30m", "1h", "3h", "6h", "12h", "1d", "3d", "7d", "30d", "perm"}, b);

    /**
     * Each requires() predicate is checked against the source, and commands that fail it are
     * refused for that source.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // A warn has no bare form, so a reason is mandatory, and its duration is passed as 0.
        dispatcher.register(Commands.literal("warn")
                .requires(s -> can(s, "ranks.mod.warn"))
                .then(Commands.argument("player", StringArgumentType.word()).suggests(SUGGEST_PLAYERS)
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(c -> punish(c, Sanction.Type.WARN, 0, StringArgumentType.getString(c, "reason"))))));

        // The bare form passes an empty reason, so kicking without giving a reason is allowed.
        dispatcher.register(Commands.literal("kick")
                .requires(s -> can(s, "ranks.mod.kick"))
                .then(Commands.argument("player", StringArgumentType.word()).suggests(SUGGEST_PLAYERS)
                        .executes(c -> punish(c, Sanction.Type.KICK, 0, ""))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(c -> punish(c, Sanction.Type.KICK, 0, StringArgumentType.getString(c, "reason"))))));

        // The bare form uses the configured default mute length. An explicit duration goes through
        // punishWithDuration, which rejects text it cannot parse before anything is recorded.
        dispatcher.register(Commands.literal("mute")
                .requires(s -> can(s, "ranks.mod.mute"))
                .then(Commands.argument("player", StringArgumentType.word()).suggests(SUGGEST_PLAYERS)
                        .executes(c -> punish(c, Sanction.Type.MUTE, defaultMuteMs(), ""))
                        .then(Commands.argument("duration", StringArgumentType.word()).suggests(SUGGEST_DURATIONS)
                                .executes(c -> punishWithDuration(c, Sanction.Type.MUTE, ""))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(c -> punishWithDuration(c, Sanction.Type.MUTE, StringArgumentType.getString(c, "reason")))))));

        // Built the same way as mute, but the bare form falls back to the default tempban length.
        dispatcher.register(Commands.literal("tempban")
                .requires(s -> can(s, "ranks.mod.tempban"))
                .then(Commands.argument("player", StringArgumentType.word()).suggests(SUGGEST_PLAYERS)
                        .executes(c -> punish(c, Sanction.Type.TEMPBAN, defaultTempbanMs(), ""))
                        .then(Commands.argument("duration", StringArgumentType.word()).suggests(SUGGEST_DURATIONS)
                                .executes(c -> punishWithDuration(c, Sanction.Type.TEMPBAN, ""))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(c -> punishWithDuration(c, Sanction.Type.TEMPBAN, StringArgumentType.getString(c, "reason")))))));

        // Always passes -1, the same value parseDuration returns for "perm", so a ban never
        // carries a duration argument.
        dispatcher.register(Commands.literal("ban")
                .requires(s -> can(s, "ranks.mod.ban"))
                .then(Commands.argument("player", StringArgumentType.word()).suggests(SUGGEST_PLAYERS)
                        .executes(c -> punish(c, Sanction.Type.BAN, -1, ""))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(c -> punish(c, Sanction.Type.BAN, -1, StringArgumentType.getString(c, "reason"))))));

        dispatcher.register(Commands.literal("pardon")
                .requires(s -> can(s, "ranks.mod.pardon"))
                .then(Commands.argument("player", StringArgumentType.word()).suggests(SUGGEST_PLAYERS)
                        .executes(c -> pardon(c, -1))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(c -> {
                                    String raw = StringArgumentType.getString(c, "id");
                                    // -1 is the same value the bare "/pardon <player>" form
                                    // passes, so "all" and "tout" behave like giving no id.
                                    // parseLong also yields -1 for non-numeric text, which is refused below.
                                    boolean all = raw.equalsIgnoreCase("all") || raw.equalsIgnoreCase("tout");
                                    long id = all ? -1 : parseLong(raw);
                                    // Because parseLong also returns -1 on failure, the raw text
                                    // decides: "abc" gives -1 and is refused, while "-1" or " -1 "
                                    // is accepted on purpose and reaches pardon(c, -1).
                                    if (id == -1 && !all && !raw.trim().equals("-1")) {
                                        c.getSource().sendFailure(Component.literal("Identifiant de sanction invalide : " + raw).withStyle(ChatFormatting.RED));
                                        return 0;
                                    }
                                    return pardon(c, id);
                                }))));

        // Reads a player's record. The civisme command below reuses the same grant node for
        // viewing.
        dispatcher.register(Commands.literal("history")
                .requires(s -> can(s, "ranks.mod.history"))
                .then(Commands.argument("player", StringArgumentType.word()).suggests(SUGGEST_PLAYERS)
                        .executes(ModerationCommand::history)));

        // Viewing the score needs the history node, and "set" also needs ranks.mod.civisme.
        // IntegerArgumentType rejects values outside 0 to 100 before setCivisme runs.
        dispatcher.register(Commands.literal("civisme")
                .requires(s -> can(s, "ranks.mod.history"))
                .then(Commands.argument("player", StringArgumentType.word()).suggests(SUGGEST_PLAYERS)
                        .executes(ModerationCommand::showCivisme)
                        .then(Commands.literal("set").requires(s -> can(s, "ranks.mod.civisme"))
                                .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                        .executes(c -> setCivisme(c, IntegerArgumentType.getInteger(c, "value")))))));
    }

    // ===== Actions =====

    private static int punishWithDuration(CommandContext<CommandSourceStack> ctx,
                                          Sanction.Type type, String reason) {
        // The 0 check only rejects invalid input. A "perm" value arrives as -1 and goes on to
        // punish as a permanent duration, and "2h" becomes 7,200,000 ms.
        long ms = parseDuration(StringArgumentType.getString(ctx, "duration"));
        if (ms == 0) {
            ctx.getSource().sendFailure(Component.literal("Duree invalide. Exemples : 30m, 2h, 7d, perm.").withStyle(ChatFormatting.RED));
            return 0;
        }
        return punish(ctx, type, ms, reason);
    }

    private static int punish(CommandContext<CommandSourceStack> ctx,
                              Sanction.Type type, long durationMs, String reason) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.MinecraftServer server = src.getServer();
        String name = StringArgumentType.getString(ctx, "player");

        // The order matters: the name must resolve before protectedTarget can compare UUIDs and
        // ranks, and both checks run before ModerationService records anything.
        GameProfile gp = resolve(server, name);
        if (gp == null) {
            src.sendFailure(Component.literal("Joueur inconnu : " + name + " (jamais connecte ?)").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (protectedTarget(src, gp)) {
            src.sendFailure(Component.literal("Cible protegee : tu ne peux pas sanctionner ce joueur (staff egal/superieur, ou toi-meme)."
                    ).withStyle(ChatFormatting.RED));
            return 0;
        }

        // The console and other non-player sources are recorded with a null staff UUID under the
        // name "Console".
        UUID staffUuid = src.getEntity() instanceof ServerPlayer sp ? sp.getUUID() : null;
        String staffName = src.getEntity() instanceof ServerPlayer sp ? sp.getName().getString() : "Console";
        ModerationService.Result r = ModerationService.punish(server, staffUuid, staffName,
                gp.getId(), gp.getName(), type, durationMs, reason);
        // Passing true broadcasts a successful action to other operators as well. The feedback is
        // handed over as a supplier.
        if (r.ok()) src.sendSuccess(r::feedback, true);
        else src.sendFailure(r.feedback());
        // Returns 1 on success and 0 on failure, which Brigadier reports as the command result.
        return r.ok() ? 1 : 0;
    }

    /**
     * A sanctionId of -1 comes from both the bare form and the "all"/"tout" form. Other ids are
     * passed to ModerationService unchanged.
     */
    private static int pardon(CommandContext<CommandSourceStack> ctx, long sanctionId) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.MinecraftServer server = src.getServer();
        String name = StringArgumentType.getString(ctx, "player");
        GameProfile gp = resolve(server, name);
        if (gp == null) {
            src.sendFailure(Component.literal("Joueur inconnu : " + name).withStyle(ChatFormatting.RED));
            return 0;
        }
        // Can't lift your own sanctions (permission level 4 bypasses).
        UUID staffUuid = src.getEntity() instanceof ServerPlayer sp ? sp.getUUID() : null;
        String staffName = src.getEntity() instanceof ServerPlayer sp ? sp.getName().getString() : "Console";
        net.minecraft.server.level.ServerPlayer actor = src.getEntity() instanceof ServerPlayer sp ? sp : null;
        // Non-player sources leave actor null and skip this check. A player may lift sanctions on
        // their own UUID only with permission level 4.
        if (actor != null && actor.getUUID().equals(gp.getId()) && !actor.hasPermissions(4)) {
            src.sendFailure(Component.literal("Tu ne peux pas lever tes propres sanctions.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Non-console pardons only lift sanctions issued by staff at or below the actor's own level.
        int level = (actor == null) ? Integer.MAX_VALUE : StaffPerms.level(actor);
        // The predicate compares each sanction's issuing staff level with the actor's. For an
        // actor at level 2, a sanction passes only if StaffPerms.levelOf gives its issuer 2 or
        // less, while the console's Integer.MAX_VALUE lets every sanction through.
        ModerationService.Result r = ModerationService.pardon(server, staffUuid, staffName,
                gp.getId(), gp.getName(), sanctionId, s -> StaffPerms.levelOf(s.staff) <= level, "");
        if (r.ok()) src.sendSuccess(r::feedback, true);
        else src.sendFailure(r.feedback());
        return r.ok() ? 1 : 0;
    }

    private static int history(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "player");
        GameProfile gp = resolve(src.getServer(), name);
        com.solvinix.data.RanksDatabase db = com.solvinix.Ranks.getDatabase();
        // An unresolved name, a missing database and a player with no stored record all end in the
        // same "Aucun casier" failure.
        com.solvinix.data.PlayerRankData data = (gp != null && db != null) ? db.loadOffline(gp.getId()) : null;
        if (data == null) {
            src.sendFailure(Component.literal("Aucun casier pour : " + name).withStyle(ChatFormatting.RED));
            return 0;
        }
        // One timestamp is taken for the whole listing, so every sanction's active or expired
        // state is judged at the same instant.
        long now = System.currentTimeMillis();
        MutableComponent head = Component.literal("--- Casier de " + data.getPlayerName() + " ---").withStyle(ChatFormatting.GOLD);
        head.append(Component.literal("\nCivisme : ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(data.getCivismeScore() + "/100 (" + Civisme.label(data.getCivismeScore()) + ")")
                        .withStyle(s -> s.withColor(Civisme.color(data.getCivismeScore()))));
        // The frozen marker is added to the header only when the score is frozen.
        if (data.isCivismeFrozen()) head.append(Component.literal("  [GELE]").withStyle(ChatFormatting.RED));
        src.sendSuccess(() -> head, false);

        // An empty record still counts as success: the header has already been sent, so the
        // command returns 1.
        if (data.getSanctions().isEmpty()) {
            src.sendSuccess(() -> Component.literal("Aucune sanction.").withStyle(ChatFormatting.GREEN), false);
            return 1;
        }
        for (Sanction s : data.getSanctions()) {
            String status;
            // Pardoned takes precedence. Duration-based types are ACTIF or expire according to
            // isEnforcedAt(now), and types without a duration show "-".
            if (s.pardoned) status = "leve";
            else if (s.type.durationBased) status = s.isEnforcedAt(now) ? "ACTIF" : "expire";
            else status = "-";
            // Pardoned lines are aqua, active ones red, and every other status (expired or no
            // duration) dark gray.
            ChatFormatting statusColor = s.pardoned ? ChatFormatting.AQUA : ("ACTIF".equals(status) ? ChatFormatting.RED : ChatFormatting.DARK_GRAY);
            // Each line reads as "#id", the type label plus its duration label for duration-based
            // types, the bracketed status, the issue time and "par" with the issuer.
            MutableComponent line = Component.literal("#" + s.id + " ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(s.type.label + (s.type.durationBased ? " " + ModerationService.durationLabel(s.durationMs) : "")).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" [" + status + "]").withStyle(statusColor))
                    .append(Component.literal(" " + fmt(s.issuedAt)).withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(" par " + (s.staffName.isEmpty() ? "Console" : s.staffName)).withStyle(ChatFormatting.DARK_GRAY));
            // The reason and the civisme cost are added only when present: the reason when it is
            // non-empty, the cost when it is above zero.
            if (!s.reason.isEmpty()) line.append(Component.literal(" — " + s.reason).withStyle(ChatFormatting.WHITE));
            if (s.civismeCost > 0) line.append(Component.literal(" (-" + s.civismeCost + ")").withStyle(ChatFormatting.RED));
            src.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /**
     * Read-only. Lookups and failures work as in history, but a missing record is reported as an
     * unknown player.
     */
    private static int showCivisme(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "player");
        GameProfile gp = resolve(src.getServer(), name);
        com.solvinix.data.RanksDatabase db = com.solvinix.Ranks.getDatabase();
        com.solvinix.data.PlayerRankData data = (gp != null && db != null) ? db.loadOffline(gp.getId()) : null;
        if (data == null) { src.sendFailure(Component.literal("Joueur inconnu : " + name).withStyle(ChatFormatting.RED)); return 0; }
        MutableComponent c = Component.literal(data.getPlayerName() + " — Civisme ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(data.getCivismeScore() + "/100 (" + Civisme.label(data.getCivismeScore()) + ")")
                        .withStyle(s -> s.withColor(Civisme.color(data.getCivismeScore()))));
        src.sendSuccess(() -> c, false);
        return 1;
    }

    /**
     * db is non-null whenever data is, because data is only loaded when the database exists. The
     * score is written back with savePlayerData, and the reply reads it from data again.
     */
    private static int setCivisme(CommandContext<CommandSourceStack> ctx, int value) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "player");
        GameProfile gp = resolve(src.getServer(), name);
        com.solvinix.data.RanksDatabase db = com.solvinix.Ranks.getDatabase();
        com.solvinix.data.PlayerRankData data = (gp != null && db != null) ? db.loadOffline(gp.getId()) : null;
        if (data == null) { src.sendFailure(Component.literal("Joueur inconnu : " + name).withStyle(ChatFormatting.RED)); return 0; }
        data.setCivismeScore(value);
        db.savePlayerData(data);
        src.sendSuccess(() -> Component.literal("Civisme de " + data.getPlayerName() + " regle a " + data.getCivismeScore() + "/100")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    // ===== Helpers =====

    /** Resolves an online player, or falls back to the profile cache for offline players. */
    public static GameProfile resolve(net.minecraft.server.MinecraftServer server, String name) {
        // An online match takes its UUID and current name from the live player. Otherwise the
        // profile cache is tried, and null means neither source knows the name.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return new GameProfile(online.getUUID(), online.getName().getString());
        var cache = server.getProfileCache();
        if (cache != null) {
            java.util.Optional<GameProfile> opt = cache.get(name);
            if (opt.isPresent()) return opt.get();
        }
        return null;
    }

    /** You can't sanction yourself or an equal/superior staff member; the console is never blocked. */
    private static boolean protectedTarget(CommandSourceStack src, GameProfile target) {
        // Only player sources can be blocked, so the console and other non-player sources always
        // pass.
        if (!(src.getEntity() instanceof ServerPlayer staff)) return false;
        return protectedTarget(staff, target.getId());
    }

    /** Shared guard: target protected if it's you, or an equal/superior staff rank. */
    public static boolean protectedTarget(ServerPlayer staff, UUID targetUuid) {
        // Sanctioning yourself is refused before any database access, even when the database is
        // unavailable.
        if (staff.getUUID().equals(targetUuid)) return true;
        com.solvinix.data.RanksDatabase db = com.solvinix.Ranks.getDatabase();
        if (db == null) return false;
        com.solvinix.data.PlayerRankData td = db.loadOffline(targetUuid);
        // The staff member's record comes from get, the target's from loadOffline. A missing
        // record counts as StaffRank.NONE.
        com.solvinix.data.PlayerRankData sd = db.get(staff.getUUID());
        com.solvinix.data.StaffRank tr = td != null ? td.getStaffRank() : com.solvinix.data.StaffRank.NONE;
        com.solvinix.data.StaffRank sr = sd != null ? sd.getStaffRank() : com.solvinix.data.StaffRank.NONE;
        // Only staff targets can be protected, and only when their authority is at least the
        // sender's. A non-staff target is never protected, whatever the sender's rank.
        return tr.isStaff() && tr.authority() >= sr.authority();
    }

    /** Parses "10m"/"2h"/"7d"/"1w"/"perm"/bare number (minutes) -> ms; -1 = permanent; 0 = invalid. */
    private static long parseDuration(String raw) {
        // Null and unmatched text both return 0, which punishWithDuration treats as invalid.
        if (raw == null) return 0;
        String s = raw.trim().toLowerCase();
        // "perm", "permanent" and "def" all map to -1, the permanent value also used by /ban.
        if (s.equals("perm") || s.equals("permanent") || s.equals("def")) return -1;
        var m = DURATION.matcher(s);
        if (!m.matches()) return 0;
        long n = Long.parseLong(m.group(1));
        long mult = switch (m.group(2)) {
            case "s" -> 1000L;
            case "h" -> 3_600_000L;
            case "d" -> 86_400_000L;
            case "w" -> 604_800_000L;
            default -> 60_000L;    // minutes (default unit = "m" or bare number)
        };
        // "3d" gives 3 × 86,400,000 = 259,200,000 ms and "45" gives 45 × 60,000 = 2,700,000 ms.
        // "0m" gives 0, which the caller rejects as invalid.
        return n * mult;
    }

    private static long parseLong(String s) {
        // Non-numeric text returns -1, the same value as "-1", so the pardon handler has to tell
        // them apart by the raw text.
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    private static long defaultMuteMs() {
        // Without a config the mute lasts one hour. Otherwise the configured minutes become
        // milliseconds, so 30 minutes gives 1,800,000.
        return com.solvinix.Ranks.getConfig() == null ? 3_600_000L
                : com.solvinix.Ranks.getConfig().getModerationDefaultMuteMinutes() * 60_000L;
    }

    private static long defaultTempbanMs() {
        // Without a config the tempban lasts one day. Otherwise the configured hours become
        // milliseconds, so 12 hours gives 43,200,000.
        return com.solvinix.Ranks.getConfig() == null ? 86_400_000L
                : com.solvinix.Ranks.getConfig().getModerationDefaultTempbanHours() * 3_600_000L;
    }

    private static String fmt(long epochMs) {
        // Uses the server's default time zone and shows day/month and time with no year, so
        // entries from different years look alike.
        return java.time.Instant.ofEpochMilli(epochMs).atZone(java.time.ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm"));
    }
}
