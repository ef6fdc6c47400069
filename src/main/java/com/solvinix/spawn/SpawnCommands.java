/*
 * Registers and runs the server-spawn teleport and set commands on a Brigadier dispatcher.
 * onRegisterCommands reloads SpawnConfig, then register optionally installs the short root
 * commands through replace and always grafts alias nodes under /rank admin and /staff. replace
 * evicts any existing root node of the same name by reflection and records a foreign owner in
 * REPLACED, which info later reports. After server start, onServerStarted compares the root nodes
 * by identity with the shared executor and predicate constants and reinstalls them if another
 * registration displaced them. Every executor re-checks its permission predicate before delegating
 * to ServerSpawn and writing a StaffAudit entry.
 */
package com.solvinix.spawn;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.VipTier;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.permission.RanksPermissionHandler;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * The {@code /spawn} (teleport) and {@code /setspawn} (define) commands.
 *
 * <p>{@code /spawn} is open to staff of authority 1 and above and to active Patrons; sending another
 * player needs {@code ranks.mod.tphere}; {@code /setspawn} needs authority 3. When
 * {@code commandesCourtes} is enabled ({@link SpawnConfig}), the short commands replace those of
 * another mod; the aliases under {@code /rank admin} and {@code /staff} are always registered.</p>
 */
@EventBusSubscriber(modid = "ranks")
public final class SpawnCommands {

    private SpawnCommands() {}

    /** The two short command literals. */
    static final String SPAWN = "spawn";
    static final String SETSPAWN = "setspawn";

    /** Short commands of another mod replaced by Ranks, {@code literal → owner}. */
    static final Map<String, String> REPLACED = new LinkedHashMap<>();

    /** Whether the short commands were registered at the last {@link RegisterCommandsEvent}. */
    private static volatile boolean shortActive;

    /** Single executor instances, so {@link #ours} can recognise our nodes by identity. */
    private static final com.mojang.brigadier.Command<CommandSourceStack> SPAWN_SELF =
            ctx -> spawnSelf(ctx.getSource());
    /**
     * The argument name "joueur" must match the one declared in spawnNode, or
     * EntityArgument.getPlayer fails at execution.
     */
    private static final com.mojang.brigadier.Command<CommandSourceStack> SPAWN_OTHER =
            ctx -> spawnOther(ctx.getSource(), EntityArgument.getPlayer(ctx, "joueur"));
    private static final com.mojang.brigadier.Command<CommandSourceStack> SET_HERE =
            ctx -> setHere(ctx.getSource());

    // ── Registration ─────────────────────────────────────────────────────────

    /**
     * Runs at {@link EventPriority#LOWEST} so that other mods have already registered their
     * commands, which can then be replaced.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        // Reloading here means a /reload or restart picks up a changed commandesCourtes before the
        // nodes are built.
        SpawnConfig.load();
        register(e.getDispatcher(), SpawnConfig.shortCommands());
    }

    /** Puts the short commands back if something replaced them after the registration. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        // When the short commands are disabled, another mod's /spawn is left untouched, so there
        // is nothing to restore.
        if (!shortActive) return;
        CommandDispatcher<CommandSourceStack> d = e.getServer().getCommands().getDispatcher();
        // Both roots must still carry our executor and predicate instances; if either was swapped,
        // both are re-registered through replace, which also logs the displaced owner.
        if (ours(d, SPAWN, SPAWN_SELF) && ours(d, SETSPAWN, SET_HERE)) return;
        Ranks.LOGGER.info("[spawn] /spawn or /setspawn changed after the registration: Ranks' put back");
        registerShort(d);
    }

    public static void register(CommandDispatcher<CommandSourceStack> d, boolean shortCommands) {
        // REPLACED is cleared first so info only lists what this registration replaced, not
        // entries left from an earlier dispatcher.
        REPLACED.clear();
        shortActive = shortCommands;
        if (shortCommands) registerShort(d);
        // Aliases are attached whatever the setting, so /rank admin spawn and /staff spawn keep
        // working when the short commands are left to another mod.
        attachAliases(d);
    }

    public static boolean shortActive() {
        return shortActive;
    }

    /** Whether the root node {@code name} of {@code d} carries our executor and our requirement. */
    static boolean ours(CommandDispatcher<CommandSourceStack> d, String name, com.mojang.brigadier.Command<CommandSourceStack> exec) {
        CommandNode<CommandSourceStack> n = d.getRoot().getChild(name);
        // The test is reference identity: a node built by another mod, or rebuilt with a new
        // lambda or method reference, fails even if it behaves the same.
        return n != null && n.getCommand() == exec && n.getRequirement() == requirement(name);
    }

    /**
     * Held as constants because each evaluation of a method reference may yield a new object; ours
     * compares requirements with ==, which only works against these exact instances.
     */
    private static final Predicate<CommandSourceStack> CAN_SPAWN = SpawnCommands::canSpawn;
    private static final Predicate<CommandSourceStack> CAN_SET = SpawnCommands::canSet;
    /**
     * Any name other than "setspawn" maps to the /spawn predicate, so ours(d, SPAWN, ...) checks
     * against CAN_SPAWN.
     */
    private static Predicate<CommandSourceStack> requirement(String name) {
        return SETSPAWN.equals(name) ? CAN_SET : CAN_SPAWN;
    }

    static void registerShort(CommandDispatcher<CommandSourceStack> d) {
        replace(d, spawnNode());
        replace(d, setNode());
    }

    static LiteralArgumentBuilder<CommandSourceStack> spawnNode() {
        // The root needs canSpawn, and the player argument additionally needs canSendOthers, so a
        // Patron can run /spawn but not see or use /spawn <joueur>.
        return Commands.literal(SPAWN).requires(CAN_SPAWN)
                .executes(SPAWN_SELF)
                .then(Commands.argument("joueur", EntityArgument.player())
                        .requires(SpawnCommands::canSendOthers)
                        .executes(SPAWN_OTHER));
    }

    static LiteralArgumentBuilder<CommandSourceStack> setNode() {
        return Commands.literal(SETSPAWN).requires(CAN_SET)
                .executes(SET_HERE);
    }

    /** The form shared by {@code /rank admin spawn} and {@code /staff spawn}: {@code /spawn} plus {@code info} and {@code effacer}. */
    static LiteralArgumentBuilder<CommandSourceStack> aliasSpawnNode() {
        // Builds on a fresh spawnNode, so the alias gets the same executors and predicates as the
        // root command. info has no requires and relies on its own canSpawn check, while effacer
        // is gated by CAN_SET.
        return spawnNode()
                .then(Commands.literal("info").executes(ctx -> info(ctx.getSource())))
                .then(Commands.literal("effacer").requires(CAN_SET)
                        .executes(ctx -> clear(ctx.getSource())));
    }

    /**
     * Java forbids creating a generic array, so the parents array is raw and the unchecked warning
     * is suppressed.
     */
    @SuppressWarnings("unchecked")
    static void attachAliases(CommandDispatcher<CommandSourceStack> d) {
        CommandNode<CommandSourceStack> rank = d.getRoot().getChild("rank");
        // A missing /rank root short-circuits to null instead of calling getChild on null.
        CommandNode<CommandSourceStack> admin = rank == null ? null : rank.getChild("admin");
        CommandNode<CommandSourceStack> staff = d.getRoot().getChild("staff");
        CommandNode<CommandSourceStack>[] parents = new CommandNode[]{admin, staff};
        for (CommandNode<CommandSourceStack> parent : parents) {
            if (parent != null) {
                // New nodes are built for each parent because a built CommandNode is added as a
                // child object and should not be shared between two parents.
                parent.addChild(aliasSpawnNode().build());
                parent.addChild(setNode().build());
            }
        }
        if (admin == null) {
            Ranks.LOGGER.warn("[spawn] /rank admin not found: alias /rank admin spawn not registered");
        }
        if (staff == null) {
            Ranks.LOGGER.warn("[spawn] /staff not found: alias /staff spawn not registered");
        }
    }

    /** Registers {@code b}, first removing any existing root node of the same name. */
    static void replace(CommandDispatcher<CommandSourceStack> d, LiteralArgumentBuilder<CommandSourceStack> b) {
        String name = b.getLiteral();
        CommandNode<CommandSourceStack> old = d.getRoot().getChild(name);
        if (old != null) {
            // Our own executors mark a node left by an earlier pass; replacing it is not recorded
            // in REPLACED or logged as a foreign command.
            boolean mine = old.getCommand() == SPAWN_SELF || old.getCommand() == SET_HERE;
            // The owner label is the executor's class name with any lambda suffix cut off, e.g.
            // "a.B$$Lambda$12" becomes "a.B". A redirect-only node reads "redirection", and a node
            // with neither reads "sans executeur".
            String owner = old.getCommand() != null
                    ? old.getCommand().getClass().getName().replaceAll("\\$\\$Lambda.*$", "")
                    : old.getRedirect() != null ? "redirection" : "sans executeur";
            // If reflection fails, the old node stays, and d.register merges our builder into it:
            // Brigadier replaces the executor but keeps the old requirement. That is why
            // spawnSelf, spawnOther and setHere re-check permissions themselves.
            if (!removeChild(d.getRoot(), name)) {
                Ranks.LOGGER.warn("[spawn] /{} of another mod ({}) could not be removed: merged, Ranks' executor checks the staff role itself",
                        name, owner);
            }
            if (!mine) {
                REPLACED.put(name, owner);
                Ranks.LOGGER.info("[spawn] /{} of another mod ({}) replaced by Ranks' (config/{} commandesCourtes = false to keep it)",
                        name, owner, SpawnConfig.FILE_NAME);
            }
        }
        // Registered after the removal so the dispatcher creates a new node with our requirement
        // instead of merging into the old one.
        d.register(b);
    }

    /** Brigadier has no removal API: drops the child from the node's private maps by reflection. */
    @SuppressWarnings("unchecked")
    static boolean removeChild(CommandNode<CommandSourceStack> parent, String name) {
        try {
            // A raw Map array again, since generic array creation is illegal.
            Map<String, ?>[] maps = new Map[3];
            String[] fields = {"children", "literals", "arguments"};
            // All three fields are read before any map is changed, so a missing or inaccessible
            // field aborts with no partial removal. Removing an absent key is a no-op, so the
            // method returns true even if no child had that name.
            for (int i = 0; i < fields.length; i++) {
                Field f = CommandNode.class.getDeclaredField(fields[i]);
                f.setAccessible(true);
                maps[i] = (Map<String, ?>) f.get(parent);
            }
            for (Map<String, ?> m : maps) {
                m.remove(name);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Ranks.LOGGER.debug("[spawn] command node removal failed", e);
            return false;
        }
    }

    // ── Permissions ──────────────────────────────────────────────────────────

    /** Staff authority of the source: the console with permission 4 counts as 5, fake players as 0. */
    static int level(CommandSourceStack src) {
        Entity e = src.getEntity();
        if (e == null) {
            // Sources without an entity (console, command blocks) count as authority 5 only if
            // they hold permission level 4, otherwise 0.
            return src.hasPermission(4) ? 5 : 0;
        }
        if (e instanceof ServerPlayer p && !(p instanceof FakePlayer)) {
            // Real players get the authority of their staff rank, so a non-staff player gets
            // whatever authority StaffPerms gives that rank.
            return StaffPerms.rankOf(p.getUUID()).authority();
        }
        // Non-player entities (e.g. /execute as a mob) and fake players always get 0, which also
        // blocks them from the Patron path in canSpawn.
        return 0;
    }

    static boolean canSpawn(CommandSourceStack src) {
        if (level(src) >= 1) {
            return true;
        }
        // Authority 0 still passes for a real player with an active, unexpired PATRON tier; the
        // console with no permission 4 has no entity and fails here.
        return src.getEntity() instanceof ServerPlayer p && !(p instanceof FakePlayer) && isPatron(p);
    }

    private static boolean isPatron(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        // With no database loaded, nobody counts as a Patron and only staff pass.
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        return d != null && d.getVipTier() == VipTier.PATRON && !d.isVipExpired();
    }

    static boolean canSet(CommandSourceStack src) {
        return level(src) >= 3;
    }

    static boolean canSendOthers(CommandSourceStack src) {
        Entity e = src.getEntity();
        if (e == null) {
            // The console and other entity-less sources need permission level 4; players need the
            // ranks.mod.tphere staff grant, independent of authority.
            return src.hasPermission(4);
        }
        return e instanceof ServerPlayer p
                && !(p instanceof FakePlayer) && RanksPermissionHandler.staffGrants(p, "ranks.mod.tphere");
    }

    // ── Commands ─────────────────────────────────────────────────────────────

    private static int deny(CommandSourceStack src, String why) {
        src.sendFailure(Component.literal(why));
        // 0 is the Brigadier result for a failed command; the success paths return 1.
        return 0;
    }

    static int spawnSelf(CommandSourceStack src) {
        // Repeated here because a merged foreign node may keep a requirement that lets anyone
        // reach this executor.
        if (!canSpawn(src)) {
            return deny(src, "Commande reservee au staff.");
        }
        if (src.getEntity() instanceof ServerPlayer p) {
            return send(src, p, p);
        }
        // A console that passes canSpawn has no body to move, so it is pointed to the targeted
        // form.
        return deny(src, "Depuis la console : /spawn <joueur>.");
    }

    static int spawnOther(CommandSourceStack src, ServerPlayer target) {
        if (!canSendOthers(src)) {
            return deny(src, "Reserve au staff qui peut amener un joueur (ranks.mod.tphere).");
        }
        ServerPlayer actor = src.getEntity() instanceof ServerPlayer p ? p : null;
        // The target is refused only when strictly higher in authority than the actor: equal ranks
        // may send each other. Targeting yourself and the console skip this check.
        if (actor != null && target != actor
                && StaffPerms.rankOf(target.getUUID()).authority() > StaffPerms.rankOf(actor.getUUID()).authority()) {
            return deny(src, target.getGameProfile().getName() + " est un staff de rang superieur au tien.");
        }
        return send(src, actor, target);
    }

    private static int send(CommandSourceStack src, ServerPlayer actor, ServerPlayer target) {
        // Order matters: without a defined point, nothing is attempted and the player stays where
        // they are.
        ServerSpawnData.Point pt = ServerSpawn.point(src.getServer());
        if (pt == null) {
            return deny(src, "Aucun spawn serveur defini : place-toi a l'endroit voulu et fais /setspawn.");
        }
        ServerSpawn.Target t = ServerSpawn.teleport(target);
        // A null Target means the stored dimension is not loaded, so the message names pt.dim()
        // and no teleport takes place.
        if (t == null) {
            return deny(src, "Le monde du spawn (" + pt.dim() + ") n'est pas charge : spawn vanilla en attendant.");
        }
        String name = target.getGameProfile().getName();
        // With the console as actor, actor is null and self is false, so the target is told and
        // the audit row is written with a null UUID and "Console".
        boolean self = target == actor;
        // teleport can return a target yet the player ends elsewhere (e.g. an event cancelled the
        // move); arrived confirms the final position before success is reported.
        if (!ServerSpawn.arrived(target, t)) {
            return deny(src,
                    self ? "Teleportation refusee (event en cours ?)."
                    : name + " n'a pas pu etre teleporte (event en cours ?).");
        }
        // The obstruction notice comes before the success line, so the sender reads where the
        // player actually landed.
        if (t.obstructed()) {
            src.sendSuccess(() -> obstructedLine(t), false);
        }
        src.sendSuccess(() -> Component.literal(self ? "Teleporte au spawn du serveur."
                : name + " renvoye au spawn du serveur.").withStyle(ChatFormatting.GREEN), false);
        if (!self) {
            target.sendSystemMessage(Component.literal("Le staff t'a renvoye au spawn du serveur.")
                    .withStyle(ChatFormatting.GRAY));
            StaffAudit.record(actor != null ? actor.getUUID() : null,
                    actor != null ? actor.getGameProfile().getName() : "Console", target.getUUID(), name, "spawn",
                    pt.dim(), "cmd");
        }
        return 1;
    }

    static Component obstructedLine(ServerSpawn.Target t) {
        // found distinguishes the nearest free cell from the column-top fallback used when nothing
        // within 8 blocks was free.
        return Component.literal("Le point de spawn est obstrue : arrivee sur "
                + (t.found() ? "la case libre la plus proche" : "le sommet de la colonne (rien de libre a 8 blocs)")
                + " (" + pos(t.pos()) + "). Degage-le ou refais /setspawn.").withStyle(ChatFormatting.YELLOW);
    }

    static int setHere(CommandSourceStack src) {
        if (!canSet(src)) {
            return deny(src, "Reserve aux Administrateurs, Developpeurs et au Fondateur.");
        }
        if (src.getEntity() instanceof ServerPlayer p) {
            ServerLevel level = p.serverLevel();
            Vec3 at = p.position();
            // Free space and ground contact are sampled before ServerSpawn.set, from the exact
            // position being stored, so the warnings describe the saved point.
            boolean free = ServerSpawn.free(level, at);
            boolean ground = p.onGround();
            ServerSpawnData.Point pt = ServerSpawn.set(level, at, p.getYRot(), p.getXRot(),
                    p.getGameProfile().getName(), p.getUUID());
            // The true flag broadcasts the new spawn to other operators and the log, unlike the
            // follow-up lines.
            src.sendSuccess(() -> Component.literal("Spawn du serveur defini : " + pt.dim() + " " + pos(at)
                    + " (regard " + Math.round(pt.yaw()) + " / " + Math.round(pt.pitch())
                    + "). Premiere connexion et reapparition sans lit arrivent ici.").withStyle(ChatFormatting.GREEN),
                    true);
            BlockPos ow = src.getServer().overworld().getSharedSpawnPos();
            // Compared by reference with the overworld instance; in any other dimension the
            // compass target stays at the overworld's shared spawn, whose coordinates are shown.
            src.sendSuccess(() -> Component.literal(level == src.getServer().overworld()
                    ? "Spawn vanilla de l'Overworld aligne (boussole, autres mods)."
                    : "Hors de l'Overworld : le spawn vanilla de l'Overworld (boussole) reste en " + ow.getX() + " "
                    + ow.getY() + " " + ow.getZ() + ".").withStyle(ChatFormatting.GRAY), false);
            // Only one warning is shown: an unfit cell outranks being airborne, because players
            // would then be moved to a free cell anyway.
            if (!free) {
                src.sendSuccess(() -> Component.literal("Attention : un joueur ne tient pas ici (bloc, lave ou feu) : il arrivera sur la case libre la plus proche.")
                        .withStyle(ChatFormatting.YELLOW), false);
            } else if (!ground) {
                src.sendSuccess(() -> Component.literal("Attention : tu n'es pas au sol, les joueurs tomberont depuis ce point.")
                        .withStyle(ChatFormatting.YELLOW), false);
            }
            // No target player, so the target UUID is null and the name empty; the detail holds
            // dimension and position.
            StaffAudit.record(p.getUUID(), p.getGameProfile().getName(), null, "", "setspawn", pt.dim() + " " + pos(at),
                    "cmd");
            return 1;
        }
        return deny(src, "Commande en jeu : place-toi a l'endroit voulu.");
    }

    static int clear(CommandSourceStack src) {
        if (!canSet(src)) {
            return deny(src, "Reserve aux Administrateurs, Developpeurs et au Fondateur.");
        }
        // clear reports false when no point was stored, and that case is refused without an audit
        // entry.
        if (!ServerSpawn.clear(src.getServer())) {
            return deny(src, "Aucun spawn serveur defini.");
        }
        ServerPlayer p = src.getEntity() instanceof ServerPlayer sp ? sp : null;
        StaffAudit.record(p != null ? p.getUUID() : null, p != null ? p.getGameProfile().getName() : "Console", null,
                "", "setspawn", "efface", "cmd");
        src.sendSuccess(() -> Component.literal("Spawn du serveur efface : comportement vanilla (spawn du monde) pour la premiere connexion et la reapparition sans lit.")
                .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    static int info(CommandSourceStack src) {
        // Same gate as /spawn, so Patrons can read the info too.
        if (!canSpawn(src)) {
            return deny(src, "Commande reservee au staff.");
        }
        MinecraftServer s = src.getServer();
        ServerSpawnData.Point pt = ServerSpawn.point(s);
        line(src, "Spawn du serveur", ChatFormatting.GOLD);
        if (pt == null) {
            line(src, " Aucun point defini : comportement vanilla (spawn du monde, dispersion spawnRadius).",
                    ChatFormatting.GRAY);
        } else {
            line(src,
                    " Point : " + pt.dim() + " " + ServerSpawn.fmt(pt.x()) + " " + ServerSpawn.fmt(pt.y()) + " "
                    + ServerSpawn.fmt(pt.z()) + " (regard " + Math.round(pt.yaw()) + " / " + Math.round(pt.pitch())
                    + ")", ChatFormatting.WHITE);
            // An empty byName means the point was set without a player name and is shown as
            // Console.
            line(src, " Defini par " + (pt.byName().isEmpty() ? "Console" : pt.byName()) + " le " + date(pt.at()),
                    ChatFormatting.GRAY);
            // resolve checks the current state of the stored point without teleporting, so info
            // reflects obstructions made after /setspawn.
            ServerSpawn.Target t = ServerSpawn.resolve(s);
            if (t == null) {
                line(src, " Monde absent : spawn vanilla tant qu'il manque.", ChatFormatting.RED);
            } else if (t.obstructed()) {
                src.sendSuccess(() -> obstructedLine(t), false);
            } else {
                line(src, " Case libre : les joueurs arrivent exactement sur le point.", ChatFormatting.GREEN);
            }
        }
        BlockPos ow = s.overworld().getSharedSpawnPos();
        // BlockPos.containing floors each coordinate: a point at 10.7, 64.0, -3.2 gives 10 64 -4,
        // and "aligne" appears only if the overworld shared spawn is exactly that block.
        boolean aligned = pt != null && pt.dim().equals("minecraft:overworld")
                && ow.equals(BlockPos.containing(pt.x(), pt.y(), pt.z()));
        line(src,
                " Spawn vanilla de l'Overworld : " + ow.getX() + " " + ow.getY() + " " + ow.getZ()
                + (aligned ? " (aligne)" : ""), ChatFormatting.GRAY);
        StringBuilder sb = new StringBuilder(" Commandes courtes /spawn /setspawn : ");
        // shortActive reflects the last registration, so this line shows what the live dispatcher
        // holds, not the file's current value.
        if (!shortActive) {
            sb.append("laissees aux autres mods (").append(SpawnConfig.FILE_NAME).append(")");
        } else {
            sb.append("celles de Ranks");
            // Each replaced command is listed with its owner label from replace; an empty map
            // means nothing foreign was displaced.
            for (Map.Entry<String, String> en : REPLACED.entrySet()) {
                sb.append(", /").append(en.getKey()).append(" remplace (").append(en.getValue()).append(")");
            }
        }
        line(src, sb.toString(), ChatFormatting.GRAY);
        return 1;
    }

    private static void line(CommandSourceStack src, String text, ChatFormatting color) {
        // Replies go only to the sender and are never broadcast to operators.
        src.sendSuccess(() -> Component.literal(text).withStyle(color), false);
    }

    static String pos(Vec3 v) {
        // Each axis is formatted by ServerSpawn.fmt, so positions here match those info prints for
        // the stored point.
        return ServerSpawn.fmt(v.x) + " " + ServerSpawn.fmt(v.y) + " " + ServerSpawn.fmt(v.z);
    }

    /** Formats an epoch-millis timestamp in the server's zone, {@code "?"} when unset. */
    private static String date(long at) {
        // Zero or negative means the time was never recorded.
        if (at <= 0L) {
            return "?";
        }
        // Uses the JVM default zone, so the shown time depends on the server machine's timezone;
        // the pattern is day/month/year hour:minute.
        return Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
    }
}
