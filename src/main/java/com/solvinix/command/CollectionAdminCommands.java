/*
 * Builds the staff command tree under "rank admin" for editing player collections (armour and
 * weapon skins, companions, exclusives, profile cards, crates, emotes, mounts). Each leaf parses
 * its arguments and passes them straight to CollectionAdminActions, whose int result becomes the
 * command result. Tab suggestions are recomputed from the catalogs on every request, and the
 * "donner" lists leave out premium entries. The older armor, fx and fondprofil paths are still
 * registered behind HiddenAlias requirements and run through moved(), which tells the sender the
 * new path, logs a warning the first time each old path is used, then runs the same action.
 */
package com.solvinix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.Ranks;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.Companions;
import com.solvinix.data.Cosmetics;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.SkinPremium;
import com.solvinix.data.WeaponSkins;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.mount.MountCatalog;
import com.solvinix.mount.MountKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Commandes staff /rank admin pour gerer les collections des joueurs (skins, compagnons,
* exclusifs, cartes, caisses, emotes, montures), plus les anciens chemins caches. */
@EventBusSubscriber(modid = "ranks")
public final class CollectionAdminCommands {
    /**
     * Static-only holder; instances are never needed.
     */
    private CollectionAdminCommands() {}

    /**
     * Permission level 2. It gates the whole admin subtree, is checked again on caisse, and is the
     * base of every legacy HiddenAlias requirement.
     */
    private static final Predicate<CommandSourceStack> OP2 = src -> src.hasPermission(2);

    /**
     * Called through the EventBusSubscriber annotation each time the server builds its command
     * dispatcher, so the tree is re-registered on every such event.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Registers two roots: "rank" holding the admin subtree, and a separate top-level "fondprofil"
     * legacy root. If another registration also adds a "rank" literal, Brigadier merges the
     * children under the same node.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Because requires(OP2) sits on "admin", sources below level 2 cannot run or complete any
        // node beneath it, including the legacy armor and fx branches.
        d.register(Commands.literal("rank")
                .then(Commands.literal("admin")
                        .requires(OP2)
                        .then(armure()).then(arme()).then(compagnon())
                        .then(exclusif()).then(carte()).then(caisse())
                        .then(emote()).then(monture())
                        // Anciennes commandes /armor et /fx : toujours executables, mais cachees.
                        .then(legacyArmor()).then(legacyFx()))
        );
        d.register(legacyFondProfil());
    }

    /**
     * The supplier is called on each completion request, so suggestions follow the current catalog
     * contents. SharedSuggestionProvider.suggest keeps only the entries that match what has been
     * typed so far.
     */
    private static SuggestionProvider<CommandSourceStack> ids(Supplier<List<String>> list) {
        return (ctx, b) -> SharedSuggestionProvider.suggest(list.get(), b);
    }

    /**
     * Always starts with the "tout" keyword. With give=true, premium skins are dropped so they are
     * not offered as gifts. With give=false, every skin is listed so premium ones can still be
     * removed. Example: skins a (premium) and b give [tout, b] for donner and [tout, a, b] for
     * retirer.
     */
    static List<String> armorIds(boolean give) {
        List<String> l = new ArrayList<>(List.of("tout"));
        for (ArmorSkins.Skin s : ArmorSkins.all()) if (!give || !SkinPremium.isPremium(s.id())) l.add(s.id());
        return l;
    }

    /**
     * Same rule as armorIds, but over WeaponSkins, whose entries are also ArmorSkins.Skin records
     * checked by SkinPremium.
     */
    static List<String> weaponIds(boolean give) {
        List<String> l = new ArrayList<>(List.of("tout"));
        for (ArmorSkins.Skin s : WeaponSkins.all()) if (!give || !SkinPremium.isPremium(s.id())) l.add(s.id());
        return l;
    }

    /**
     * Starts with "aucun" instead of "tout" and lists every weapon skin, premium ones included,
     * because this list only feeds the stamp command.
     */
    static List<String> stampIds() {
        List<String> l = new ArrayList<>(List.of("aucun"));
        for (ArmorSkins.Skin s : WeaponSkins.all()) l.add(s.id());
        return l;
    }

    /**
     * Same "tout" plus premium filter pattern, with the premium test taken from PremiumCatalog
     * rather than SkinPremium.
     */
    static List<String> companionIds(boolean give) {
        List<String> l = new ArrayList<>(List.of("tout"));
        for (Companions.Companion c : Companions.all())
            if (!give || !PremiumCatalog.isPremiumCompanion(c.id())) l.add(c.id());
        return l;
    }

    /**
     * No premium filter: every exclusive key is offered for both give and take, after "tout".
     */
    static List<String> exclusiveKeys() {
        List<String> l = new ArrayList<>(List.of("tout"));
        for (Cosmetics.Exclusive e : Cosmetics.exclusives()) l.add(e.key());
        return l;
    }

    /**
     * Only crate emotes that are not premium, with no "tout" entry. This list is used only by the
     * removal command.
     */
    static List<String> emoteIds() {
        List<String> l = new ArrayList<>();
        for (String id : EmoteCatalog.crateEmotes().keySet())
            if (!PremiumCatalog.isPremiumEmote(id)) l.add(id);
        return l;
    }

    /**
     * Only playable, non-premium mounts, with no "tout" entry. It backs the removal-only monture
     * command.
     */
    static List<String> mountIds() {
        List<String> l = new ArrayList<>();
        for (MountKind k : MountCatalog.playable())
            if (!k.premium()) l.add(k.id);
        return l;
    }

    /**
     * Reads the argument named "joueur". EntityArgument.getPlayer throws a CommandSyntaxException
     * when the selector finds no player, so the action is never reached in that case.
     */
    private static ServerPlayer joueur(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return EntityArgument.getPlayer(ctx, "joueur");
    }

    /**
     * Trimmed before use, which matters mainly for greedy-string ids that can carry trailing
     * spaces.
     */
    private static String id(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "id").trim();
    }

    /**
     * Convenience overload for single-word ids.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> giveTake(String verb, boolean give,
                                                                      SuggestionProvider<CommandSourceStack> sugg,
                                                                      GiveTake action) {
        return giveTake(verb, give, StringArgumentType.word(), sugg, action);
    }

    /**
     * Builds "verb <joueur> <id>" and bakes the give flag into the executor, so one action method
     * can serve both donner and retirer. Suggestions are only hints: any typed id reaches the
     * action unchanged apart from trimming.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> giveTake(String verb, boolean give,
                                                                      StringArgumentType type,
                                                                      SuggestionProvider<CommandSourceStack> sugg,
                                                                      GiveTake action) {
        return Commands.literal(verb)
                .then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("id", type).suggests(sugg)
                                .executes(ctx -> action.run(ctx.getSource(), joueur(ctx), id(ctx), give))));
    }

    // --- /rank admin armure donner|retirer <joueur> <skin|tout> | fragments <joueur> <n> | liste ---
    static LiteralArgumentBuilder<CommandSourceStack> armure() {
        // Armour branch. Fragments accept −1,000,000 to 1,000,000, so negative values reach
        // CollectionAdminActions.fragments as-is. "liste" takes no player.
        return Commands.literal("armure")
                .then(giveTake("donner", true, ids(() -> armorIds(true)),
                        CollectionAdminActions::armorSkin))
                .then(giveTake("retirer", false, ids(() -> armorIds(false)),
                        CollectionAdminActions::armorSkin))
                .then(Commands.literal("fragments")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("nombre", IntegerArgumentType.integer(-1_000_000, 1_000_000))
                                        .executes(ctx -> CollectionAdminActions.fragments(
                                                ctx.getSource(), joueur(ctx),
                                                IntegerArgumentType.getInteger(ctx, "nombre"))))))
                .then(Commands.literal("liste")
                        .executes(ctx -> CollectionAdminActions.armorCatalog(ctx.getSource())));
    }

    // --- /rank admin arme donner|retirer <joueur> <skin|tout> | appliquer <id> | liste ---
    static LiteralArgumentBuilder<CommandSourceStack> arme() {
        // Weapon branch. "appliquer" has no player argument: weaponStamp receives only the command
        // source and the id, with "aucun" offered as the first suggestion.
        return Commands.literal("arme")
                .then(giveTake("donner", true, ids(() -> weaponIds(true)),
                        CollectionAdminActions::weaponSkin))
                .then(giveTake("retirer", false, ids(() -> weaponIds(false)),
                        CollectionAdminActions::weaponSkin))
                .then(Commands.literal("appliquer")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(ids(CollectionAdminCommands::stampIds))
                                .executes(ctx -> CollectionAdminActions.weaponStamp(
                                        ctx.getSource(), id(ctx)))))
                .then(Commands.literal("liste")
                        .executes(ctx -> CollectionAdminActions.weaponCatalog(ctx.getSource())));
    }

    // --- /rank admin compagnon donner|retirer <joueur> <id|tout> | phases | liste ---
    static LiteralArgumentBuilder<CommandSourceStack> compagnon() {
        // Companion branch. Both "phases" and "liste" run without a player argument and only
        // report through the source.
        return Commands.literal("compagnon")
                .then(giveTake("donner", true, ids(() -> companionIds(true)),
                        CollectionAdminActions::companion))
                .then(giveTake("retirer", false, ids(() -> companionIds(false)),
                        CollectionAdminActions::companion))
                .then(Commands.literal("phases")
                        .executes(ctx -> CollectionAdminActions.phaseCompanions(ctx.getSource())))
                .then(Commands.literal("liste")
                        .executes(ctx -> CollectionAdminActions.companionCatalog(ctx.getSource())));
    }

    // --- /rank admin exclusif donner|retirer <joueur> <cle|tout> | liste <joueur> ---
    static LiteralArgumentBuilder<CommandSourceStack> exclusif() {
        // Exclusive keys use greedyString, so a key can contain spaces. That argument must be the
        // last in the chain, which it is here. "liste" shows one player's exclusives rather than
        // the catalog.
        return Commands.literal("exclusif")
                .then(giveTake("donner", true, StringArgumentType.greedyString(),
                        ids(CollectionAdminCommands::exclusiveKeys), CollectionAdminActions::exclusive))
                .then(giveTake("retirer", false, StringArgumentType.greedyString(),
                        ids(CollectionAdminCommands::exclusiveKeys), CollectionAdminActions::exclusive))
                .then(Commands.literal("liste")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(ctx -> CollectionAdminActions.exclusiveList(ctx.getSource(), joueur(ctx)))));
    }

    // --- /rank admin carte donner|retirer <joueur> <fond> | liste ---
    static LiteralArgumentBuilder<CommandSourceStack> carte() {
        // A single provider instance is shared by donner and retirer. The wrappers ignore the give
        // flag because giving and taking are separate methods here.
        SuggestionProvider<CommandSourceStack> fonds = ids(CollectionAdminActions::giftableWallpapers);
        return Commands.literal("carte")
                .then(giveTake("donner", true, fonds, (s, p, i, g) -> CollectionAdminActions.cardGive(s, p, i)))
                .then(giveTake("retirer", false, fonds, (s, p, i, g) -> CollectionAdminActions.cardTake(s, p, i)))
                .then(Commands.literal("liste")
                        .executes(ctx -> CollectionAdminActions.cardCatalog(ctx.getSource())));
    }

    // --- /rank admin caisse donner <joueur> <type> [n] | voir <joueur> ---
    // OP2 uniquement.
    static LiteralArgumentBuilder<CommandSourceStack> caisse() {
        // requires(OP2) repeats the check already placed on "admin". Without "nombre" the crate
        // executor passes 1. With it, the count is limited to 1..100 by the argument type.
        return Commands.literal("caisse").requires(OP2)
                .then(Commands.literal("donner")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .suggests(ids(CollectionAdminActions::giftableCrates))
                                        .executes(ctx -> CollectionAdminActions.crate(ctx.getSource(),
                                                joueur(ctx), StringArgumentType.getString(ctx, "type"), 1))
                                        .then(Commands.argument("nombre", IntegerArgumentType.integer(1, 100))
                                                .executes(ctx -> CollectionAdminActions.crate(ctx.getSource(),
                                                        joueur(ctx), StringArgumentType.getString(ctx, "type"),
                                                        IntegerArgumentType.getInteger(ctx, "nombre")))))))
                .then(Commands.literal("voir")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(ctx -> CollectionAdminActions.crateState(ctx.getSource(), joueur(ctx)))));
    }

    // --- /rank admin emote retirer <joueur> <id> ---
    static LiteralArgumentBuilder<CommandSourceStack> emote() {
        // Only removal exists, so the lambda drops the give flag (always false here).
        return Commands.literal("emote")
                .then(giveTake("retirer", false, ids(CollectionAdminCommands::emoteIds),
                        (s, p, i, g) -> CollectionAdminActions.emoteTake(s, p, i)));
    }

    // --- /rank admin monture retirer <joueur> <id> ---
    static LiteralArgumentBuilder<CommandSourceStack> monture() {
        // Removal-only like emote. The suggestion list hides premium mounts but does not block
        // typing them.
        return Commands.literal("monture")
                .then(giveTake("retirer", false, ids(CollectionAdminCommands::mountIds),
                        (s, p, i, g) -> CollectionAdminActions.mountTake(s, p, i)));
    }

    /**
     * Order matters. The redirect notice is sent first (not broadcast to other ops), so it appears
     * even if the action then reports a failure. LOGGED.add returns true only on the first insert
     * of that old path, so the server log gets one warning per path for the life of the JVM. The
     * action's result is returned unchanged.
     */
    static int moved(CommandSourceStack src, String old, String now, IntSupplier action) {
        src.sendSuccess(() -> Component.literal("Commande deplacee : utilise " + now)
                .withStyle(ChatFormatting.GOLD), false);
        if (LOGGED.add(old)) Ranks.LOGGER.warn("[commandes] '{}' est deplacee : utiliser '{}' (l'ancien chemin marche encore)", old, now);
        return action.getAsInt();
    }

    /**
     * Word-argument overload of oldPair.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> oldPair(String verb, String argName, String old,
                                                                      String now, PlayerAction action) {
        return oldPair(verb, argName, StringArgumentType.word(), old, now, action);
    }

    /**
     * Legacy leaves name the player argument "player" rather than "joueur", so they read it
     * directly instead of through joueur(ctx). The string value is trimmed the same way id() does.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> oldPair(String verb, String argName,
                                                                      StringArgumentType type,
                                                                      String old, String now, PlayerAction action) {
        // The executor resolves the player and value before calling moved(), so a bad selector
        // throws before any redirect notice or log entry.
        return Commands.literal(verb).then(Commands.argument("player", EntityArgument.player())
                .then(Commands.argument(argName, type).executes(ctx -> {
                    ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                    String value = StringArgumentType.getString(ctx, argName).trim();
                    return moved(ctx.getSource(), old, now, () -> action.run(ctx.getSource(), p, value));
                })));
    }

    /**
     * Old /rank admin armor paths mapped onto the new armure, arme and compagnon actions. The
     * "list" leaf runs all three catalog actions and returns the sum of their results; for
     * example, three results of 1 return 3.
     */
    static LiteralArgumentBuilder<CommandSourceStack> legacyArmor() {
        return Commands.literal("armor").requires(new HiddenAlias(OP2))
                .then(legacyArmorCrate())
                .then(oldPair("skin", "skin", "armor skin",
                        "/rank admin armure donner <joueur> <skin>",
                        (s, p, value) -> CollectionAdminActions.armorSkin(s, p, value, true)))
                .then(oldPair("revoke", "skin", "armor revoke",
                        "/rank admin armure retirer <joueur> <skin>",
                        (s, p, value) -> CollectionAdminActions.armorSkin(s, p, value, false)))
                .then(Commands.literal("fragments").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(-1_000_000, 1_000_000)).executes(ctx -> {
                            // Built inline rather than through oldPair because the value is an
                            // integer, while oldPair only handles string arguments.
                            ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                            int n = IntegerArgumentType.getInteger(ctx, "amount");
                            return moved(ctx.getSource(), "armor fragments", "/rank admin armure fragments <joueur> <nombre>",
                                    () -> CollectionAdminActions.fragments(ctx.getSource(), p, n));
                        }))))
                .then(oldPair("weaponskin", "skin", "armor weaponskin",
                        "/rank admin arme donner <joueur> <skin>",
                        (s, p, value) -> CollectionAdminActions.weaponSkin(s, p, value, true)))
                .then(oldPair("weaponrevoke", "skin", "armor weaponrevoke",
                        "/rank admin arme retirer <joueur> <skin>",
                        (s, p, value) -> CollectionAdminActions.weaponSkin(s, p, value, false)))
                .then(Commands.literal("stamp").then(Commands.argument("skin", StringArgumentType.word()).executes(ctx -> {
                    // Stamp takes no player argument, so it cannot use oldPair. It reads "skin"
                    // directly and forwards it to weaponStamp.
                    String value = StringArgumentType.getString(ctx, "skin");
                    return moved(ctx.getSource(), "armor stamp", "/rank admin arme appliquer <skin|aucun>",
                            () -> CollectionAdminActions.weaponStamp(ctx.getSource(), value));
                })))
                .then(oldPair("companion", "id", "armor companion",
                        "/rank admin compagnon donner <joueur> <id>",
                        (s, p, value) -> CollectionAdminActions.companion(s, p, value, true)))
                .then(oldPair("companionrevoke", "id", "armor companionrevoke",
                        "/rank admin compagnon retirer <joueur> <id>",
                        (s, p, value) -> CollectionAdminActions.companion(s, p, value, false)))
                .then(Commands.literal("phases").executes(ctx -> moved(ctx.getSource(), "armor phases",
                        "/rank admin compagnon phases",
                        () -> CollectionAdminActions.phaseCompanions(ctx.getSource()))))
                .then(Commands.literal("list").executes(ctx -> moved(ctx.getSource(), "armor list",
                        "/rank admin armure liste | arme liste | compagnon liste",
                        () -> CollectionAdminActions.armorCatalog(ctx.getSource())
                                + CollectionAdminActions.weaponCatalog(ctx.getSource())
                                + CollectionAdminActions.companionCatalog(ctx.getSource()))));
    }

    /**
     * Both executors, with and without count, log under the same "armor crate" key, so only one
     * warning is ever written for either form. The form without count passes 1.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> legacyArmorCrate() {
        String now = "/rank admin caisse donner <joueur> <type> [nombre]";
        return Commands.literal("crate").then(Commands.argument("player", EntityArgument.player())
                .then(Commands.argument("crate", StringArgumentType.word()).executes(ctx -> {
                    // The bare form resolves its own player and crate type. The counted form below
                    // repeats these reads because each executor gets its own context.
                    ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                    String c = StringArgumentType.getString(ctx, "crate");
                    return moved(ctx.getSource(), "armor crate", now,
                            () -> CollectionAdminActions.crate(ctx.getSource(), p, c, 1));
                }).then(Commands.argument("count", IntegerArgumentType.integer(1, 100)).executes(ctx -> {
                    ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                    String c = StringArgumentType.getString(ctx, "crate");
                    int n = IntegerArgumentType.getInteger(ctx, "count");
                    return moved(ctx.getSource(), "armor crate", now,
                            () -> CollectionAdminActions.crate(ctx.getSource(), p, c, n));
                }))));
    }

    /**
     * Old /rank admin fx paths. Keys use greedyString, like the new exclusif branch, so multi-word
     * keys still parse.
     */
    static LiteralArgumentBuilder<CommandSourceStack> legacyFx() {
        return Commands.literal("fx").requires(new HiddenAlias(OP2))
                .then(oldPair("unlock", "key", StringArgumentType.greedyString(), "fx unlock",
                        "/rank admin exclusif donner <joueur> <cle|tout>",
                        (s, p, value) -> CollectionAdminActions.exclusive(s, p, value, true)))
                .then(oldPair("revoke", "key", StringArgumentType.greedyString(), "fx revoke",
                        "/rank admin exclusif retirer <joueur> <cle|tout>",
                        (s, p, value) -> CollectionAdminActions.exclusive(s, p, value, false)))
                .then(Commands.literal("list").then(Commands.argument("player", EntityArgument.player()).executes(ctx -> {
                    // Inline because this leaf has a player argument but no value, which oldPair
                    // requires.
                    ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                    return moved(ctx.getSource(), "fx list", "/rank admin exclusif liste <joueur>",
                            () -> CollectionAdminActions.exclusiveList(ctx.getSource(), p));
                })));
    }

    /**
     * Registered as its own top-level root, outside "rank admin", and it only offers "donner". Its
     * argument is named "joueur", so joueur(ctx) works here, unlike the other legacy leaves.
     */
    static LiteralArgumentBuilder<CommandSourceStack> legacyFondProfil() {
        return Commands.literal("fondprofil").requires(new HiddenAlias(OP2))
                .then(Commands.literal("donner").then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("fond", StringArgumentType.word()).executes(ctx -> {
                            ServerPlayer p = joueur(ctx);
                            String f = StringArgumentType.getString(ctx, "fond");
                            return moved(ctx.getSource(), "fondprofil donner", "/rank admin carte donner <joueur> <fond>",
                                    () -> CollectionAdminActions.cardGive(ctx.getSource(), p, f));
                        }))));
    }

    /**
     * Concurrent set of legacy path keys that have already been logged. Being static, it is not
     * cleared when commands are re-registered.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * Shared shape for give/take leaves. The int return is used directly as the Brigadier command
     * result.
     */
    private interface GiveTake { int run(CommandSourceStack src, ServerPlayer player, String id, boolean give); }
    /**
     * Shape for legacy leaves that take a player and one string value. The direction is fixed
     * inside each lambda.
     */
    private interface PlayerAction { int run(CommandSourceStack src, ServerPlayer player, String id); }
}
