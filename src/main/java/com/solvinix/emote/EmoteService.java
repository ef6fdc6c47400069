/*
 * Decides whether a player may launch a gesture, sends each player's emote state to their client,
 * reloads the emote config, and registers the staff commands under /rank admin emote. A refused
 * launch shows a toast and resends the state so the client's padlocks match the server. Every sync
 * builds an EmoteStatePacket from the player's PlayerRankData, taken from the shared Ranks
 * database. Staff commands find that data through dataOf, change it, save it to the database,
 * resync the target and message both sides. The config is loaded before the server starts and
 * again on reload, before any resync.
 */
package com.solvinix.emote;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.Ranks;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.events.ArmorCrateService;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.social.SocialToasts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Point d'entree serveur des emotes : verrou de lancement, synchro client,
 * rechargement de la config et commandes de staff.
 */
@EventBusSubscriber(modid = "ranks")
public final class EmoteService {

    private EmoteService() {}

    /** Le message "emote cadenassee", utilise par {@link #checkLaunch}. */
    public static String lockedText(String gestureId) {
        return "A debloquer : " + EmoteCatalog.crateNameOf(gestureId);
    }

    // ══════════════════════════ Verrou de lancement ══════════════════════════

    /**
     * Porte du declenchement : un joueur qui ne possede pas l'emote ne la lance pas -
     * toast cadenas, false. Tout passe si l'emote est gratuite, ou si la caisse est
     * desactivee pour une emote qui n'est pas premium.
     */
    public static boolean checkLaunch(ServerPlayer p, GestureDefs.Def def) {
        // Null arguments and free emotes return true before any database lookup, so they are never
        // blocked.
        if (p == null || def == null || EmoteCatalog.free(def.id())) return true;
        // Emote premium : le verrou s'applique meme avec les caisses desactivees.
        boolean premium = PremiumCatalog.isPremiumEmote(def.id());
        // A non-premium emote is only locked while crates are enabled; a premium emote skips this
        // return and stays gated even with crates off.
        if (!premium && !ArmorCrateService.isEnabled()) return true;
        PlayerRankData d = Ranks.getDatabase() == null ? null
                : Ranks.getDatabase().get(p.getUUID());
        // A missing database or a player without a profile lets the launch through instead of
        // blocking it; otherwise canUse alone decides.
        if (d == null || EmoteCatalog.canUse(d, def.id())) return true;
        // The player sees the emote name in the title and the crate that unlocks it in the body;
        // returning false tells the caller not to start the gesture.
        SocialToasts.error(p, def.name() + " \uD83D\uDD12", lockedText(def.id()));
        syncState(p, d); // resynchronise l'etat affiche par le client
        return false;
    }

    // ══════════════════════════ Synchronisation ══════════════════════════

    public static void syncState(ServerPlayer p, PlayerRankData d) {
        // A null d is still sent: create then ships the current table with an empty owned list.
        if (p != null) PacketDistributor.sendToPlayer(p, EmoteStatePacket.create(d));
    }

    public static void syncAll(MinecraftServer server) {
        // Returns quietly when either is missing, so reload still works before the database
        // exists.
        if (server == null || Ranks.getDatabase() == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // A player with no profile gets null here and still receives the table, with nothing
            // owned.
            syncState(p, Ranks.getDatabase().get(p.getUUID()));
        }
    }

    /** Relit la config des emotes puis resynchronise tous les joueurs. */
    public static void reload(MinecraftServer server) {
        // Loading comes first so that every packet sent by syncAll carries the new table.
        EmoteConfig.load();
        syncAll(server);
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Loads the table before the first login, so the first sync never sees an unloaded config.
        EmoteConfig.load();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are synced, and only once the database is available.
        if (event.getEntity() instanceof ServerPlayer p && Ranks.getDatabase() != null) {
            syncState(p, Ranks.getDatabase().get(p.getUUID()));
        }
    }

    // ══════════════════════════ Commandes de staff ══════════════════════════

    private static final SuggestionProvider<CommandSourceStack> SUGGEST_CRATE_EMOTES =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    new ArrayList<>(EmoteCatalog.crateEmotes().keySet()), b);

    /**
     * Fixed display list; emoteCrate also accepts singular forms and a few other aliases that are
     * not suggested here.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_EMOTE_CRATES =
            (ctx, b) -> SharedSuggestionProvider.suggest(List.of(
                    "cosmetiques", "danses", "duos", "poses", "groupe", "generique"), b);

    /** Une emote vit dans la Caisse de cosmetiques : on accepte aussi ses alias. */
    static ArmorSkins.Crate emoteCrate(String s) {
        // A null kind gives null, which adminCrate reports as an unknown crate.
        if (s == null) return null;
        // Trims and lowercases with ROOT so that " Danses" becomes "danses" whatever the server
        // locale.
        String k = s.trim().toLowerCase(Locale.ROOT);
        return switch (k) {
            case "cosmetiques", "cosmetique", "danses", "danse", "duos", "duo",
                    "poses", "pose", "humeurs", "groupe", "groupes", "generique", "toutes" ->
                    ArmorSkins.Crate.COSMETIC;
            // Other words are looked up by crate id, but only the cosmetic crate is kept: an armor
            // crate id yields null and the command fails.
            default -> {
                ArmorSkins.Crate c = ArmorSkins.Crate.byId(k);
                yield c == ArmorSkins.Crate.COSMETIC ? c : null;
            }
        };
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // The whole tree sits under /rank admin and needs permission level 2; each leaf returns
        // the number its helper returns as the command result.
        d.register(Commands.literal("rank")
            .then(Commands.literal("admin").requires(src -> src.hasPermission(2))
            // /rank admin emote ...
            .then(Commands.literal("emote")
                // donner <joueur> <emote> : l'entree de caisse, ou l'id de la gesture
                .then(Commands.literal("donner")
                    .then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("emote", StringArgumentType.word())
                            .suggests(SUGGEST_CRATE_EMOTES)
                            .executes(ctx -> adminGive(ctx.getSource(),
                                    EntityArgument.getPlayer(ctx, "joueur"),
                                    StringArgumentType.getString(ctx, "emote"))))))
                // caisse <joueur> [nombre] [cosmetiques|danses|duos|poses|groupe|generique]
                .then(Commands.literal("caisse")
                    .then(Commands.argument("joueur", EntityArgument.player())
                        .executes(ctx -> adminCrate(ctx.getSource(),
                                EntityArgument.getPlayer(ctx, "joueur"), 1, null))
                        .then(Commands.argument("nombre", IntegerArgumentType.integer(1, 100))
                            .executes(ctx -> adminCrate(ctx.getSource(),
                                    EntityArgument.getPlayer(ctx, "joueur"),
                                    IntegerArgumentType.getInteger(ctx, "nombre"), null))
                            .then(Commands.argument("caisse", StringArgumentType.word())
                                .suggests(SUGGEST_EMOTE_CRATES)
                                .executes(ctx -> adminCrate(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "joueur"),
                                        IntegerArgumentType.getInteger(ctx, "nombre"),
                                        StringArgumentType.getString(ctx, "caisse")))))))
                // liste <joueur>
                .then(Commands.literal("liste")
                    .then(Commands.argument("joueur", EntityArgument.player())
                        .executes(ctx -> adminList(ctx.getSource(),
                                EntityArgument.getPlayer(ctx, "joueur")))))
                // tout <joueur> : debloque toutes les emotes de la caisse
                .then(Commands.literal("tout")
                    .then(Commands.argument("joueur", EntityArgument.player())
                        .executes(ctx -> adminAll(ctx.getSource(),
                                EntityArgument.getPlayer(ctx, "joueur"))))))));
    }

    /**
     * On a missing database or profile it reports the failure itself and returns null; callers
     * then just return 0.
     */
    private static PlayerRankData dataOf(CommandSourceStack src, ServerPlayer target) {
        PlayerRankData d = Ranks.getDatabase() == null ? null
                : Ranks.getDatabase().get(target.getUUID());
        if (d == null) {
            src.sendFailure(Component.literal(
                    "Pas de profil pour " + target.getGameProfile().getName()));
        }
        return d;
    }

    /** Message de chat annoncant au joueur ce que le staff lui a donne. */
    private static void told(ServerPlayer target, String text) {
        // Gold note, yellow text, then a white hint pointing to where emotes are shown in the HUD.
        target.sendSystemMessage(Component.literal("♪ ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text + " ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("HUD : Apparence > Emotes.")
                        .withStyle(ChatFormatting.WHITE)));
    }

    private static int adminGive(CommandSourceStack src, ServerPlayer target, String arg) {
        // Accepts either a crate entry, mapped to its gesture with gestureOf, or a gesture id used
        // as is.
        String id = EmoteCatalog.isEntry(arg) ? EmoteCatalog.gestureOf(arg) : arg;
        GestureDefs.Def def = GestureDefs.get(id);
        // Checks run in order: unknown or not lockable, premium, free (no rarity), no profile,
        // already owned. Each failure returns 0 and changes nothing.
        if (def == null || !EmoteCatalog.lockable(id)) {
            src.sendFailure(Component.literal("Emote inconnue : " + arg));
            return 0;
        }
        // Premium emotes are refused here even when known and lockable, and the message points
        // staff to the prestige command.
        if (PremiumCatalog.isPremiumEmote(id)) {
            // Les emotes premium passent par la commande prestige dediee.
            src.sendFailure(Component.literal(def.name()
                    + " est une emote de la Caisse Prestige (Super clefs) : utilise "
                    + "/rank admin prestige donner <joueur> " + id + " <raison> (journalise)."));
            return 0;
        }
        if (EmoteCatalog.rarity(id) == null) {
            src.sendFailure(Component.literal(
                    def.name() + " est gratuite (pack de base ou hors caisse) : rien a donner"));
            return 0;
        }
        PlayerRankData d = dataOf(src, target);
        if (d == null) return 0;
        // addEmote returns false for an emote already owned, so nothing is saved or synced in that
        // case.
        if (!d.addEmote(id)) {
            src.sendFailure(Component.literal(
                    target.getGameProfile().getName() + " possede deja " + def.name()));
            return 0;
        }
        // The data is saved before the client is synced and told, so what the player sees is
        // already stored.
        Ranks.getDatabase().savePlayerData(d);
        syncState(target, d);
        told(target, "Le staff t'offre une emote : " + def.name() + " !");
        src.sendSuccess(() -> Component.literal("Emote " + def.name() + " donnee a "
                + target.getGameProfile().getName()).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int adminCrate(CommandSourceStack src, ServerPlayer target,
                                  int count, String kind) {
        // Only an explicit kind goes through alias matching.
        ArmorSkins.Crate crate = kind == null ? ArmorSkins.Crate.COSMETIC
                : emoteCrate(kind);
        if (crate == null) {
            src.sendFailure(Component.literal("Caisse inconnue : " + kind
                    + " (les emotes sont dans la Caisse de cosmetiques)"));
            return 0;
        }
        PlayerRankData d = dataOf(src, target);
        if (d == null) return 0;
        // The profile is checked before the crate switch, so a missing profile is reported even
        // while crates are disabled.
        if (!ArmorCrateService.isEnabled()) {
            src.sendFailure(Component.literal(
                    "Caisses desactivees (config armorSkinsEnabled)"));
            return 0;
        }
        // The command result and the success count are grant's return value, not the requested
        // count.
        int n = ArmorCrateService.grant(target, d, crate, count,
                ArmorCrateService.Source.ADMIN, "offerte par le staff");
        Ranks.getDatabase().savePlayerData(d);
        // The total is read after grant, so it includes the crates just given.
        src.sendSuccess(() -> Component.literal(n + " x " + crate.displayName()
                + " donnee(s) a " + target.getGameProfile().getName()
                + " (total : " + d.getArmorCrates(crate.id()) + ")")
                .withStyle(ChatFormatting.GREEN), true);
        return n;
    }

    /**
     * Debloque toutes les emotes de la caisse d'un coup, avec une seule synchro et un
     * seul message. {@link PlayerRankData#addEmote} refusant les doublons, relancer la
     * commande ne donne rien de plus.
     */
    private static int adminAll(CommandSourceStack src, ServerPlayer target) {
        PlayerRankData d = dataOf(src, target);
        if (d == null) return 0;
        // n counts only the emotes that were actually new; a second run gives 0 and ends in the
        // failure below.
        int n = 0;
        for (String id : EmoteCatalog.crateEmotes().keySet()) {
            if (d.addEmote(id)) n++;
        }
        if (n == 0) {
            src.sendFailure(Component.literal(target.getGameProfile().getName()
                    + " possede deja toutes les emotes de la caisse"));
            return 0;
        }
        Ranks.getDatabase().savePlayerData(d);
        syncState(target, d);
        // n is changed in the loop, so an effectively final copy is taken for the lambda.
        int given = n;
        told(target, "Le staff te debloque toutes les emotes (" + given + " nouvelles) !");
        src.sendSuccess(() -> Component.literal(given + " emote(s) debloquee(s) pour "
                + target.getGameProfile().getName()).withStyle(ChatFormatting.GREEN), true);
        return n;
    }

    private static int adminList(CommandSourceStack src, ServerPlayer target) {
        PlayerRankData d = dataOf(src, target);
        if (d == null) return 0;
        // When locking is off, the header says so, since ownership then changes nothing.
        StringBuilder sb = new StringBuilder("Emotes de "
                + target.getGameProfile().getName()
                + (EmoteCatalog.locked() ? "" : " (emotesLocked=false : tout est gratuit)")
                + " :");
        // Total par rarete calcule sur la table chargee.
        for (int ri = EmoteCatalog.RARITIES.length - 1; ri >= 0; ri--) {
            ArmorSkins.Rarity r = EmoteCatalog.RARITIES[ri];
            List<String> have = new ArrayList<>();
            List<String> missing = new ArrayList<>();
            for (Map.Entry<String, ArmorSkins.Rarity> e
                    : EmoteCatalog.crateEmotes().entrySet()) {
                if (e.getValue() != r) continue;
                (d.ownsEmote(e.getKey()) ? have : missing).add(e.getKey());
            }
            // Rarities with no emotes in the loaded table print no line.
            if (have.isEmpty() && missing.isEmpty()) continue;
            sb.append("\n  ").append(r.displayName()).append(" ").append(have.size())
                    .append('/').append(have.size() + missing.size()).append(" : ")
                    .append(have.isEmpty() ? "-" : String.join(", ", have));
            if (!missing.isEmpty()) {
                sb.append("  | manque : ").append(String.join(", ", missing));
            }
        }
        // The base pack is always listed, whatever the player owns.
        sb.append("\n  Pack de base : ").append(
                String.join(", ", EmoteCatalog.table().base()));
        // Possedees mais ni dans la caisse ni premium : montrees a part au staff.
        List<String> unknown = new ArrayList<>();
        // Owned ids with no crate rarity and not premium are listed apart, so stale ids left after
        // a config change stay visible.
        for (String id : d.getEmotesOwned()) {
            if (EmoteCatalog.rarity(id) == null && !PremiumCatalog.isPremiumEmote(id)) unknown.add(id);
        }
        if (!unknown.isEmpty()) {
            sb.append("\n  Gardees hors caisse : ").append(String.join(", ", unknown));
        }
        String text = sb.toString();
        // Passing false keeps this listing out of the admin broadcast, unlike the granting
        // commands, which pass true.
        src.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }
}
