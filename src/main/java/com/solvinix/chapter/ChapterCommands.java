/*
 * Registers the /chapitre command tree and implements its handlers, each reading or changing the
 * run held in ChapterState and the chapter definitions from ChapterConfig. Any source can view the
 * status or contribute. Staff branches are filtered by requires(staff), and the reward branch
 * needs permission level 4. Staff actions reply through staffLine, which broadcasts the result and
 * writes an audit entry. Placement handlers pick a chapter through editable(), write coordinates
 * into the in-memory config, persist them with savePoints, and say in the reply whether the file
 * was written.
 */
package com.solvinix.chapter;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.solvinix.events.ritual.RitualService;
import com.solvinix.events.ritual.Rituals;
import com.solvinix.moderation.StaffAudit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * /chapitre : l'etat du chapitre en cours et la contribution au chantier pour tous ; la
 * preparation et le pilotage du chapitre pour le staff (op 2 ou gestionnaire de rituels) ;
 * la recompense exceptionnelle reservee aux op 4.
 */
final class ChapterCommands {
    private ChapterCommands() {}

    /**
     * Staff means permission level 2, or a player source that RitualService counts as a manager; a
     * source without a player relies on the permission check alone.
     */
    private static boolean staff(CommandSourceStack s) {
        if (s.hasPermission(2)) return true;
        ServerPlayer p = s.getPlayer();
        return p != null && RitualService.isManager(p);
    }

    /**
     * Bare /chapitre and /chapitre info share the same handler. Branches guarded by requires are
     * left out of the tree for sources that fail the predicate, so those sources can neither run
     * them nor see them in completion.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("chapitre")
                .executes(ChapterCommands::info)
                .then(Commands.literal("info").executes(ChapterCommands::info))
                .then(Commands.literal("contribuer").executes(c -> {
                    // getPlayerOrException makes this fail for a non-player source; otherwise the
                    // command returns 1 whatever contribute does.
                    ChapterGoal.contribute(c.getSource().getPlayerOrException(), false);
                    return 1;
                }))
                // Operateurs du chapitre
                .then(Commands.literal("start").requires(ChapterCommands::staff)
                        .executes(c -> staffLine(c,
                                ChapterService.start(c.getSource().getServer(), null), "chapitre_start"))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // Suggests every configured chapter id; start without an id
                                    // passes null to ChapterService.start.
                                    for (ChapterConfig.Chapter ch : ChapterConfig.all()) b.suggest(ch.id);
                                    return b.buildFuture();
                                })
                                .executes(c -> staffLine(c, ChapterService.start(
                                        c.getSource().getServer(),
                                        StringArgumentType.getString(c, "id")), "chapitre_start"))))
                .then(Commands.literal("pause").requires(ChapterCommands::staff)
                        .executes(c -> staffLine(c,
                                ChapterService.pause(c.getSource().getServer()), "chapitre_pause")))
                .then(Commands.literal("fin").requires(ChapterCommands::staff)
                        .executes(c -> staffLine(c,
                                ChapterService.end(c.getSource().getServer()), "chapitre_fin")))
                .then(Commands.literal("acte").requires(ChapterCommands::staff)
                        .then(Commands.argument("n", IntegerArgumentType.integer(0, 4))
                                .executes(c -> staffLine(c, ChapterService.forceAct(
                                        c.getSource().getServer(),
                                        IntegerArgumentType.getInteger(c, "n")), "chapitre_acte"))))
                .then(Commands.literal("recharger").requires(ChapterCommands::staff)
                        .executes(ChapterCommands::reload))
                .then(Commands.literal("chantier").requires(ChapterCommands::staff)
                        .executes(ChapterCommands::setChantier))
                .then(Commands.literal("lieu").requires(ChapterCommands::staff)
                        .then(Commands.argument("tampon", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // Suggestions come only from the running chapter's visit
                                    // stamps. With none running the list is empty, though
                                    // setStampPlace can still pick a chapter through editable().
                                    ChapterConfig.Chapter ch = ChapterService.current();
                                    if (ch != null) for (ChapterConfig.Stamp s : ch.track)
                                        if ("visit".equals(s.type)) b.suggest(s.id);
                                    return b.buildFuture();
                                })
                                .executes(ChapterCommands::setStampPlace)))
                .then(Commands.literal("inauguration").requires(ChapterCommands::staff)
                        .executes(ChapterCommands::setInauguration))
                .then(Commands.literal("caisse").requires(ChapterCommands::staff)
                        .then(Commands.argument("actif", BoolArgumentType.bool())
                                .executes(c -> pool(c, false))))
                .then(Commands.literal("archives").requires(ChapterCommands::staff)
                        .then(Commands.argument("actif", BoolArgumentType.bool())
                                .executes(c -> pool(c, true))))
                .then(Commands.literal("tampon").requires(ChapterCommands::staff)
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests((ctx, b) -> {
                                            // Unlike lieu, every stamp of the track is suggested,
                                            // whatever its type.
                                            ChapterConfig.Chapter ch = ChapterService.current();
                                            if (ch != null) for (ChapterConfig.Stamp s : ch.track)
                                                b.suggest(s.id);
                                            return b.buildFuture();
                                        })
                                        .executes(c -> staffLine(c, ChapterTrack.staffGrant(
                                                EntityArgument.getPlayer(c, "joueur"),
                                                StringArgumentType.getString(c, "id")),
                                                "chapitre_tampon")))))
                .then(Commands.literal("recompense").requires(s -> s.hasPermission(4))
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("chapitre", StringArgumentType.word())
                                        .then(Commands.argument("n", IntegerArgumentType.integer(0, 8))
                                                .executes(ChapterCommands::reward)))))
        );
    }

    /**
     * Shared reply for staff actions: sendSuccess with broadcast set to true, then an audit entry
     * tagged with action. Only a player source is recorded, so console runs leave no audit entry.
     * It always returns 1.
     */
    private static int staffLine(CommandContext<CommandSourceStack> c, String line, String action) {
        c.getSource().sendSuccess(
                () -> Component.literal("[Chapitre] " + line)
                        .withStyle(st -> st.withColor(0xD9A441)), true);
        ServerPlayer p = c.getSource().getPlayer();
        if (p != null) StaffAudit.record(p.getUUID(), p.getName().getString(), null, "",
                action, "Chapitre : " + line, "command");
        return 1;
    }

    /**
     * Grey reply sent to the caller only, since broadcast is false.
     */
    private static void say(CommandSourceStack src, String line) {
        src.sendSuccess(() -> Component.literal(line)
                .withStyle(st -> st.withColor(0xAAB3C2)), false);
    }

    /**
     * Shows the chapter of the active run; staff also get either the idle list or the detailed
     * state.
     */
    private static int info(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        ChapterState.Run r = ChapterState.active();
        // A run whose chapterId is no longer in the loaded config is treated the same as no run.
        ChapterConfig.Chapter chapter = r == null ? null : ChapterConfig.byId(r.chapterId);
        if (chapter == null) {
            say(src, "Aucun chapitre en cours.");
            if (staff(src)) staffIdle(src);
            return 1;
        }
        long now = System.currentTimeMillis();
        // act returns a 1-based number that is read back with get(a - 1), so act 1 uses
        // acts.get(0). This needs acts to hold at least a entries.
        int a = ChapterService.act(chapter, r, now);
        ChapterConfig.Act act = chapter.acts.get(a - 1);
        // The header ends with the paused marker only when r.status is 2.
        src.sendSuccess(() -> Component.literal("⚑ " + chapter.label() + " « " + chapter.title
                + " » · Acte " + ChapterConfig.roman(a)
                + (act.title.isEmpty() ? "" : " : " + act.title)
                + (r.status == 2 ? " (en pause)" : ""))
                .withStyle(st -> st.withColor(0xD9A441).withBold(true)), false);
        if (!act.description.isEmpty()) say(src, act.description);
        // Shown only when the goal has lines. overall is scaled by 100 and rounded, so 0.456 gives
        // 46 %. A set goalReachedAt replaces the site coordinates with the finished marker, and
        // coordinates appear only when pointSet is true.
        if (!chapter.goal.lines.isEmpty())
            say(src, chapter.goal.name + " : " + Math.round(ChapterGoal.overall(chapter, r) * 100)
                    + " %" + (r.goalReachedAt > 0 ? " · acheve !"
                    : (chapter.goal.pointSet
                    ? " · chantier en " + chapter.goal.x + ", " + chapter.goal.z : "")));
        say(src, "Ta piste : Carnet de voyage > ⚑ Chapitre.");
        if (staff(src)) staffInfo(src, chapter, r, now);
        return 1;
    }

    /**
     * With nothing running, lists every configured chapter with its run state. No run reads never
     * launched, status 3 reads ended with its end day, and anything else reads ready.
     */
    private static void staffIdle(CommandSourceStack src) {
        for (ChapterConfig.Chapter ch : ChapterConfig.all()) {
            ChapterState.Run r = ChapterState.runs.get(ch.id);
            String st = r == null ? "jamais lance" : (r.status == 3
                    ? "termine le " + Rituals.day(r.endedAt) : "pret");
            // Only a parsed date above zero counts as a start. The auto-start hint needs that date
            // and the enabled flag; otherwise the manual command is shown.
            long start = ChapterConfig.parseDate(ch.start);
            say(src, "· " + ch.id + " = " + ch.label() + " « " + ch.title + " » · " + st
                    + (ch.enabled && start > 0 ? " · demarrage auto le " + Rituals.when(start)
                    : " · /staff chapitre lancer " + ch.id));
        }
    }

    /**
     * Collects the staff report into out first, then sends each line through say in order.
     */
    private static void staffInfo(CommandSourceStack src, ChapterConfig.Chapter c,
                                  ChapterState.Run r, long now) {
        List<String> out = new ArrayList<>();
        StringBuilder acts = new StringBuilder("Actes :");
        // All four act slots are listed, and an actStart of zero or less prints ?. The planned end
        // date follows the same rule.
        for (int i = 0; i < 4; i++) {
            long s = ChapterService.actStart(c, r, i);
            acts.append(' ').append(ChapterConfig.roman(i + 1)).append(' ')
                    .append(s > 0 ? Rituals.day(s) : "?");
        }
        long end = ChapterService.chapterEnd(c, r);
        out.add(acts + " · fin prevue " + (end > 0 ? Rituals.day(end) : "?")
                + (r.forcedAct > 0 ? " · acte force " + ChapterConfig.roman(r.forcedAct) : ""));
        int builders = 0;
        // Counts the player records that report a contribution; the total is shown as the number
        // of builders.
        for (ChapterState.PlayerRec rec : r.players.values()) if (rec.contributed()) builders++;
        out.add("Chantier : " + (c.goal.pointSet
                ? c.goal.dim + " " + c.goal.x + " " + c.goal.y + " " + c.goal.z : "A POSER (/staff chapitre chantier)")
                + " · " + builders + " batisseurs"
                + (c.goal.unlockFlag.isEmpty() ? "" : " · drapeau " + c.goal.unlockFlag));
        out.add(ChapterFinale.info(c, r));
        out.add("Caisse du chapitre : " + (r.cratePool ? "on" : "off")
                + " · Archives : " + (r.archivePool ? "on" : "off")
                + " · " + ChapterCosmetics.crateEntries().size() + " entrees dans la Caisse de vote");
        out.add("Drapeaux : " + (ChapterState.flags.isEmpty()
                ? "aucun" : String.join(", ", ChapterState.flags)));
        out.add("Piste :");
        ChapterTrack.describe(c, out);
        out.add("Cosmetiques :");
        ChapterCosmetics.describe(c, out);
        for (String s : out) say(src, s);
    }

    /**
     * load returns an empty string on success or an error text. The goal and cosmetics caches are
     * invalidated after loading so they are rebuilt from the new definitions, and clients then get
     * the refreshed state through sendAll.
     */
    private static int reload(CommandContext<CommandSourceStack> c) {
        String err = ChapterConfig.load();
        ChapterGoal.invalidate();
        ChapterCosmetics.invalidate();
        ChapterSync.sendAll(c.getSource().getServer());
        return staffLine(c, err.isEmpty() ? "config/ranks-chapitres.json recharge ("
                + ChapterConfig.all().size() + " chapitres)." : err, "chapitre_recharger");
    }

    /** Le chapitre a preparer : le courant, sinon le premier non termine. */
    private static ChapterConfig.Chapter editable(CommandSourceStack src) {
        // Prefers the running chapter. Otherwise it takes the first chapter in ChapterConfig.all()
        // order whose run is missing or has a status other than 3, so a chapter that was never
        // launched or is paused qualifies. It returns null, after telling the caller, when none
        // qualifies.
        ChapterConfig.Chapter c = ChapterService.current();
        if (c == null) for (ChapterConfig.Chapter ch : ChapterConfig.all()) {
            ChapterState.Run r = ChapterState.runs.get(ch.id);
            if (r == null || r.status != 3) { c = ch; break; }
        }
        if (c == null) say(src, "Aucun chapitre a preparer.");
        return c;
    }

    private static int setChantier(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ChapterConfig.Chapter chapter = editable(c.getSource());
        if (chapter == null) return 0;
        // Looks for a block within 6 blocks along the player's view, ignoring fluids. A miss falls
        // back to the block under the player's feet, so standing at y 64 gives y 63.
        HitResult hit = p.pick(6, 0, false);
        BlockPos pos = hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK
                ? bhr.getBlockPos() : p.blockPosition().below();
        chapter.goal.dim = p.level().dimension().location().toString();
        chapter.goal.x = pos.getX();
        chapter.goal.y = pos.getY();
        chapter.goal.z = pos.getZ();
        chapter.goal.pointSet = true;
        // The in-memory goal is updated before saving, so it stays in effect even when savePoints
        // fails; the reply then carries the not-written notice.
        boolean saved = ChapterConfig.savePoints(chapter);
        // Re-sends chapter data through ChapterSync so that clients get the new site.
        ChapterSync.sendAll(c.getSource().getServer());
        return staffLine(c, "Bloc du chantier : " + pos.getX() + " " + pos.getY() + " " + pos.getZ()
                + (saved ? "" : " (fichier non ecrit !)")
                + ". Clic droit dessus avec un materiau en main pour contribuer.",
                "chapitre_chantier");
    }

    private static int setStampPlace(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ChapterConfig.Chapter chapter = editable(c.getSource());
        if (chapter == null) return 0;
        // Lookup is by stamp id. An unknown id, or a stamp of any type other than visit, is
        // refused with a result of 0.
        ChapterConfig.Stamp s = chapter.stamp(StringArgumentType.getString(c, "tampon"));
        if (s == null || !"visit".equals(s.type)) {
            say(c.getSource(), "Tampon de type visit inconnu.");
            return 0;
        }
        // Unlike the site, the stamp place is the player's own block position, and the radius
        // already set in the config is kept.
        s.dim = p.level().dimension().location().toString();
        s.x = p.getBlockX();
        s.y = p.getBlockY();
        s.z = p.getBlockZ();
        s.pointSet = true;
        boolean saved = ChapterConfig.savePoints(chapter);
        return staffLine(c, "Lieu du tampon « " + s.name + " » : " + s.x + " " + s.y + " " + s.z
                + " (rayon " + s.radius + ")" + (saved ? "" : " (fichier non ecrit !)"),
                "chapitre_lieu");
    }

    private static int setInauguration(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ChapterConfig.Chapter chapter = editable(c.getSource());
        if (chapter == null) return 0;
        // Same pattern as the stamp place: current block position, pointSet, then savePoints,
        // whose result only changes the reply.
        chapter.inauguration.dim = p.level().dimension().location().toString();
        chapter.inauguration.x = p.getBlockX();
        chapter.inauguration.y = p.getBlockY();
        chapter.inauguration.z = p.getBlockZ();
        chapter.inauguration.pointSet = true;
        boolean saved = ChapterConfig.savePoints(chapter);
        return staffLine(c, "Lieu de l'inauguration : " + chapter.inauguration.x + " "
                + chapter.inauguration.y + " " + chapter.inauguration.z
                + (saved ? "" : " (fichier non ecrit !)"), "chapitre_inauguration");
    }

    /**
     * Shared by caisse and archives; the archives flag chooses which flag of the active run is
     * switched. markDirty flags the run for saving, and the cosmetics cache is invalidated so it
     * is recomputed with the new flag.
     */
    private static int pool(CommandContext<CommandSourceStack> c, boolean archives) {
        ChapterState.Run r = ChapterState.active();
        if (r == null) {
            say(c.getSource(), "Aucun chapitre en cours.");
            return 0;
        }
        boolean on = BoolArgumentType.getBool(c, "actif");
        if (archives) r.archivePool = on; else r.cratePool = on;
        ChapterState.markDirty();
        ChapterCosmetics.invalidate();
        return staffLine(c, (archives ? "Archives" : "Caisse du chapitre")
                + (on ? " activee." : " desactivee."), "chapitre_caisse");
    }

    /**
     * reward returns an empty string on success and an error text otherwise. Only a failure
     * produces a reply here, and the argument type bounds n to the range 0 to 8.
     */
    private static int reward(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String err = ChapterCosmetics.reward(EntityArgument.getPlayer(c, "joueur"),
                StringArgumentType.getString(c, "chapitre"),
                IntegerArgumentType.getInteger(c, "n"));
        if (!err.isEmpty()) {
            c.getSource().sendFailure(Component.literal(err));
            return 0;
        }
        return 1;
    }
}
