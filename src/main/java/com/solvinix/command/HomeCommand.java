/*
 * Registers the home commands and keeps each player's named homes in their PlayerRankData record,
 * saving the record through the database after every change. Every command first resolves the
 * player and record through dataOf and fails for non-player sources. setHome checks the name and
 * the limit from homeLimit, home resolves a name and teleports, and list builds a line of
 * clickable entries that each run /home. Names are lowercased before every lookup, so they match
 * regardless of case.
 */
package com.solvinix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.VipPerks;
import com.solvinix.data.VipTier;
import com.solvinix.events.TravelService;
import com.solvinix.permission.RanksPermissionHandler;

import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;

/**
 * Les homes des joueurs, gardes dans {@link PlayerRankData} : {@code /sethome [nom]},
 * {@code /home [nom]}, {@code /delhome <nom>}, {@code /homes} (et {@code /rank home [nom]}).
 * Le nombre de homes permis : la base de config.json ({@code homeBaseLimit}) plus les homes du
 * palier VIP, au moins la limite des permissions {@code ranks.home.limit.N}, plus les
 * emplacements achetes a la boutique.
 */
@EventBusSubscriber(modid = "ranks")
public final class HomeCommand {

    private HomeCommand() {}

    /** Nom du home quand aucun n'est donne. */
    public static final String DEFAULT_NAME = "home";
    /**
     * Longest home name that /sethome accepts.
     */
    private static final int NAME_MAX = 24;

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent e) {
        register(e.getDispatcher());
    }

    /**
     * Every argument is a single word, and /home and /delhome suggest the caller's current home
     * names. Brigadier merges the /rank literal registered here with any other /rank tree in the
     * same dispatcher.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("sethome")
                .executes(ctx -> setHome(ctx.getSource(), DEFAULT_NAME))
                .then(Commands.argument("nom", StringArgumentType.word())
                        .executes(ctx -> setHome(ctx.getSource(), StringArgumentType.getString(ctx, "nom")))));
        d.register(Commands.literal("home")
                .executes(ctx -> home(ctx.getSource(), null))
                .then(Commands.argument("nom", StringArgumentType.word())
                        .suggests((ctx, b) -> suggestHomes(ctx, b))
                        .executes(ctx -> home(ctx.getSource(), StringArgumentType.getString(ctx, "nom")))));
        d.register(Commands.literal("delhome")
                .then(Commands.argument("nom", StringArgumentType.word())
                        .suggests((ctx, b) -> suggestHomes(ctx, b))
                        .executes(ctx -> delHome(ctx.getSource(), StringArgumentType.getString(ctx, "nom")))));
        d.register(Commands.literal("homes").executes(ctx -> list(ctx.getSource())));
        d.register(Commands.literal("rank")
                .then(Commands.literal("home")
                        .executes(ctx -> home(ctx.getSource(), null))
                        .then(Commands.argument("nom", StringArgumentType.word())
                                .suggests((ctx, b) -> suggestHomes(ctx, b))
                                .executes(ctx -> home(ctx.getSource(), StringArgumentType.getString(ctx, "nom"))))));
    }

    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestHomes(
            CommandContext<CommandSourceStack> ctx, com.mojang.brigadier.suggestion.SuggestionsBuilder b) {
        ServerPlayer p = ctx.getSource().getPlayer();
        PlayerRankData d = p == null ? null : dataOf(p);
        // Sources that are not players get no suggestions.
        if (d != null) for (String n : d.getHomes().keySet()) b.suggest(n);
        return b.buildFuture();
    }

    /**
     * Homes permis au joueur : max(base + bonus du palier VIP, permission ranks.home.limit.N)
     * + emplacements achetes. Un VIP expire compte comme non VIP.
     */
    public static int homeLimit(ServerPlayer p) {
        PlayerRankData d = dataOf(p);
        // Uses a base of 1 when no config is loaded.
        int base = Ranks.getConfig() != null ? Ranks.getConfig().getHomeBaseLimit() : 1;
        VipTier tier = d != null && !d.isVipExpired() ? d.getVipTier() : VipTier.NONE;
        int limit = base + VipPerks.extraHomes(tier);
        try {
            Integer perm = PermissionAPI.getPermission(p, RanksPermissionHandler.HOME_LIMIT);
            // The permission can only raise the limit. For example, base 1, a tier worth 2 extra
            // homes, permission 5 and 1 bought slot give max(3, 5) + 1 = 6.
            if (perm != null) limit = Math.max(limit, perm);
        } catch (RuntimeException ignored) {
            // Node not registered with the active handler: the config rule alone applies.
        }
        // The clamp at 0 comes before the bought slots are added, so a negative configured limit
        // never cancels them.
        return Math.max(0, limit) + (d != null ? d.getHomeSlotsBonus() : 0);
    }

    private static int setHome(CommandSourceStack src, String raw) {
        ServerPlayer p = src.getPlayer();
        PlayerRankData d = p == null ? null : dataOf(p);
        if (p == null || d == null) { src.sendFailure(Component.literal("Commande reservee aux joueurs.")); return 0; }
        // Lowercased before the check, so "Base" is stored as "base".
        String name = raw.toLowerCase(Locale.ROOT);
        if (name.length() > NAME_MAX || !name.matches("[a-z0-9_\\-]+")) {
            fail(p, "Nom de home invalide (lettres, chiffres, _ et -, " + NAME_MAX + " caracteres max).");
            return 0;
        }
        int limit = homeLimit(p);
        // Moving an existing home is allowed even at the limit; only a new name counts against it.
        boolean replace = d.getHome(name) != null;
        if (!replace && d.getHomes().size() >= limit) {
            fail(p, "Tu as deja " + d.getHomes().size() + " home(s) sur " + limit
                    + ". Supprime-en un (/delhome <nom>) ou deplace-le (/sethome <nom>).");
            return 0;
        }
        // Stores the dimension id as a string plus position and facing; home resolves the id back
        // to a level.
        d.setHome(name, new PlayerRankData.HomeLocation(p.level().dimension().location().toString(),
                p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()));
        Ranks.getDatabase().savePlayerData(d);
        p.sendSystemMessage(prefix().append(Component.literal((replace ? "Home « " + name + " » deplace ici"
                : "Home « " + name + " » enregistre") + " (" + d.getHomes().size() + "/" + limit + ").")
                .withStyle(ChatFormatting.GREEN)));
        return 1;
    }

    private static int home(CommandSourceStack src, String raw) {
        ServerPlayer p = src.getPlayer();
        PlayerRankData d = p == null ? null : dataOf(p);
        if (p == null || d == null) { src.sendFailure(Component.literal("Commande reservee aux joueurs.")); return 0; }
        Map<String, PlayerRankData.HomeLocation> homes = d.getHomes();
        if (homes.isEmpty()) {
            fail(p, "Tu n'as aucun home. /sethome [nom] pour en poser un.");
            return 0;
        }
        // With no name given, "home" is used if it exists or if there are several homes, else the
        // only one. With several homes and none called "home", the lookup misses and the list is
        // shown instead.
        String name;
        if (raw != null) name = raw.toLowerCase(Locale.ROOT);
        else if (homes.containsKey(DEFAULT_NAME) || homes.size() > 1) name = DEFAULT_NAME;
        else name = homes.keySet().iterator().next();
        PlayerRankData.HomeLocation h = d.getHome(name);
        if (h == null) {
            if (raw == null) return list(src);
            fail(p, "Home inconnu : " + name + ".");
            return 0;
        }
        // A dimension id that resolves to no loaded level cancels the trip.
        ServerLevel lvl = Ranks.levelByDim(h.dim);
        if (lvl == null) {
            fail(p, "Dimension indisponible (" + h.dim + ").");
            return 0;
        }
        p.teleportTo(lvl, h.x, h.y, h.z, h.yaw, h.pitch);
        // A teleport refused by a guard (live event) leaves the player where they were.
        if (p.level() != lvl || p.distanceToSqr(h.x, h.y, h.z) > 4.0) return 0;
        // Recorded only after the teleport is confirmed by the check above.
        TravelService.markTeleported(p);
        p.playNotifySound(SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7f, 1.0f);
        p.sendSystemMessage(prefix().append(Component.literal("Bienvenue a « " + name + " ».")
                .withStyle(ChatFormatting.GREEN)));
        return 1;
    }

    private static int delHome(CommandSourceStack src, String raw) {
        ServerPlayer p = src.getPlayer();
        PlayerRankData d = p == null ? null : dataOf(p);
        if (p == null || d == null) { src.sendFailure(Component.literal("Commande reservee aux joueurs.")); return 0; }
        String name = raw.toLowerCase(Locale.ROOT);
        // removeHome reports false when no such home exists, and then nothing is saved.
        if (!d.removeHome(name)) {
            fail(p, "Home inconnu : " + name + ".");
            return 0;
        }
        Ranks.getDatabase().savePlayerData(d);
        p.sendSystemMessage(prefix().append(Component.literal("Home « " + name + " » supprime.")
                .withStyle(ChatFormatting.YELLOW)));
        return 1;
    }

    private static int list(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        PlayerRankData d = p == null ? null : dataOf(p);
        if (p == null || d == null) { src.sendFailure(Component.literal("Commande reservee aux joueurs.")); return 0; }
        int limit = homeLimit(p);
        MutableComponent m = prefix().append(Component.literal("Tes homes (" + d.getHomes().size() + "/" + limit + ") :")
                .withStyle(ChatFormatting.GRAY));
        if (d.getHomes().isEmpty()) m.append(Component.literal(" aucun. /sethome [nom]").withStyle(ChatFormatting.DARK_GRAY));
        for (String n : d.getHomes().keySet()) {
            m.append(Component.literal(" "));
            // Clicking an entry runs /home with that name.
            m.append(Component.literal("[" + n + "]").withStyle(s -> s.withColor(ChatFormatting.AQUA)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/home " + n))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Aller a " + n)))));
        }
        p.sendSystemMessage(m);
        return 1;
    }

    /**
     * getOrCreate means any online player gets a record; null comes back only without a player or
     * a database.
     */
    private static PlayerRankData dataOf(ServerPlayer p) {
        if (p == null || Ranks.getDatabase() == null) return null;
        return Ranks.getDatabase().getOrCreate(p.getUUID(), p.getGameProfile().getName());
    }

    private static MutableComponent prefix() {
        return Component.literal("[Home] ").withStyle(ChatFormatting.GOLD);
    }

    /**
     * Failures go to the player as red chat under the [Home] prefix, not as command failures.
     */
    private static void fail(ServerPlayer p, String msg) {
        p.sendSystemMessage(prefix().append(Component.literal(msg).withStyle(ChatFormatting.RED)));
    }
}
