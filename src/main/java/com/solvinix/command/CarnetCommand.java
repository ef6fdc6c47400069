/*
 * Registers the /carnet command tree when NeoForge fires its command registration event, and
 * routes each branch to a handler that finds a Belvedere in BelvedereRegistry and then calls
 * BelvedereService, BelvedereCurrents, SkyService or CapitalTour. The same management subtree is
 * attached under two literals, panorama and belvedere, so both spellings behave the same.
 * Staff-only nodes are gated by allowed(), which accepts permission level 2 or a staff grant of
 * MANAGE_NODE. Handlers return 1 on success and 0 on failure, usually sending a failure message
 * first. The current-related actions share applyCurrent; their target comes from an owner name,
 * from the caller's own panorama, or, for staff, from the nearest one.
 */
package com.solvinix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.solvinix.Ranks;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.PlayerRankData;
import com.solvinix.events.BelvedereService;
import com.solvinix.events.CapitalTour;
import com.solvinix.events.TravelService;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.permission.RanksPermissionHandler;
import com.solvinix.social.BelvedereCurrents;
import com.solvinix.social.SkyService;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Commande {@code /carnet} : panoramas des joueurs et panoramas officiels.
 */
@EventBusSubscriber(modid = "ranks")
public final class CarnetCommand {

    /** Staff uniquement (le carnet lui-même reste accessible à tous). */
    public static final String MANAGE_NODE = "ranks.belvedere.manage";

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CarnetCommand() { }

    /**
     * The class-level EventBusSubscriber annotation makes the event bus call this static method on
     * each command registration, and the method just hands the dispatcher to register().
     */
    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /** Staff : permission 2 ou nœud staff accordé au joueur. */
    private static boolean allowed(CommandSourceStack src) {
        // Because && binds tighter than ||, this reads as level 2 OR (a ServerPlayer entity AND a
        // staff grant). A console source has no ServerPlayer entity, so only its permission level
        // counts, and the pattern variable p is used only after the instanceof test succeeds.
        return src.hasPermission(2)
                || src.getEntity() instanceof ServerPlayer p
                && RanksPermissionHandler.staffGrants(p, MANAGE_NODE);
    }

    /**
     * Builds the root literal once; the delai branch is gated at its own node, so every node below
     * it is hidden from and refused to sources that fail allowed().
     */
    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // EntityArgument.player() accepts a name or a selector but resolves to exactly one online
        // player, so resetCooldown always receives a non-null target.
        d.register(Commands.literal("carnet")
                .then(placeTree("panorama"))      // /carnet panorama
                .then(placeTree("belvedere"))      // /carnet belvedere (même arbre)
                .then(Commands.literal("delai").requires(CarnetCommand::allowed)
                        .then(Commands.literal("reset")
                                .then(Commands.argument("joueur", EntityArgument.player())
                                        .executes(ctx -> resetCooldown(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "joueur"))))))
        );
    }

    /**
     * Arbre de gestion des panoramas, sous n'importe quel préfixe ({@code panorama} | {@code belvedere}) :
     * {@code officiel} – les panoramas de la tournée (staff) ;
     * {@code liste | valider | refuser | supprimer} – les panoramas personnels (staff) ;
     * {@code courant} (et sa taille) et {@code aviateurs} visent le panorama résolu :
     * le sien ou, pour le staff, le plus proche, sinon un joueur nommé (staff) – jamais de panorama au hasard.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> placeTree(String word) {
        // Called once per prefix, so each call builds a fresh, independent node tree. Nodes
        // without requires (courant, aviateurs and their bare actions) are open to every player,
        // and the handlers then restrict which panorama can be targeted. A bare courant runs the
        // "info" action. taille takes either three numbers directly, or a staff-gated owner name
        // followed by the same three numbers.
        return Commands.literal(word)
                .then(officialTree())          // officiel … (staff)
                .then(Commands.literal("liste").requires(CarnetCommand::allowed)
                        .executes(ctx -> list(ctx.getSource())))
                .then(Commands.literal("valider").requires(CarnetCommand::allowed)
                        .then(owner().executes(ctx -> status(ctx.getSource(),
                                StringArgumentType.getString(ctx, "joueur"), Belvedere.Status.VALIDATED))))
                .then(Commands.literal("refuser").requires(CarnetCommand::allowed)
                        .then(owner().executes(ctx -> status(ctx.getSource(),
                                StringArgumentType.getString(ctx, "joueur"), Belvedere.Status.REJECTED))))
                .then(Commands.literal("supprimer").requires(CarnetCommand::allowed)
                        .then(owner().executes(ctx -> delete(ctx.getSource(),
                                StringArgumentType.getString(ctx, "joueur")))))
                .then(Commands.literal("courant")
                        .executes(ctx -> current(ctx.getSource(), "info", null, null))
                        .then(currentAction("ici"))
                        .then(currentAction("auto"))
                        .then(currentAction("off"))
                        .then(currentAction("on"))
                        .then(Commands.literal("taille").then(sizeArgs(false))
                                .then(owner()
                                        .requires(CarnetCommand::allowed)
                                        .then(sizeArgs(true)))))
                .then(Commands.literal("aviateurs")
                        .then(aviatorsAction("on", true))
                        .then(aviatorsAction("off", false)));
    }

    /** Gestion des panoramas officiels, désignés par leur nom. STAFF uniquement. */
    private static LiteralArgumentBuilder<CommandSourceStack> officialTree() {
        // The requires check on the officiel literal gates the whole subtree, because Brigadier
        // refuses a node's children when the node itself fails. creer and the edit values use
        // greedyString, which takes the rest of the input, so multi-word names need no quotes
        // there. Names selected through officialName use string(), so a name with spaces must be
        // quoted. regard and deplacer pass an empty value, and deplacer is reachable both under
        // modifier and on its own, with the same officialEdit call.
        return Commands.literal("officiel").requires(CarnetCommand::allowed)
                // /staff panorama officiel creer <nom> – en jeu
                .then(Commands.literal("creer").then(Commands.argument("nom", StringArgumentType.greedyString())
                        .executes(ctx -> officialCreate(ctx.getSource(), StringArgumentType.getString(ctx, "nom")))))
                // /staff panorama officiel modifier <nom> description|nom … | regard | deplacer
                .then(Commands.literal("modifier").then(officialName()
                        .then(Commands.literal("description")
                                .then(Commands.argument("texte", StringArgumentType.greedyString())
                                        .executes(ctx -> officialEdit(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "nom"), "description",
                                                StringArgumentType.getString(ctx, "texte")))))
                        .then(Commands.literal("nom")
                                .then(Commands.argument("nouveau", StringArgumentType.greedyString())
                                        .executes(ctx -> officialEdit(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "nom"), "nom",
                                                StringArgumentType.getString(ctx, "nouveau")))))
                        .then(Commands.literal("regard")
                                .executes(ctx -> officialEdit(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "nom"), "regard", "")))
                        .then(Commands.literal("deplacer")
                                .executes(ctx -> officialEdit(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "nom"), "deplacer", "")))))
                // /staff panorama officiel deplacer <nom> – en jeu
                .then(Commands.literal("deplacer").then(officialName()
                        .executes(ctx -> officialEdit(ctx.getSource(),
                                StringArgumentType.getString(ctx, "nom"), "deplacer", ""))))
                .then(Commands.literal("supprimer").then(officialName()
                        .executes(ctx -> officialDelete(ctx.getSource(), StringArgumentType.getString(ctx, "nom")))))
                // /staff panorama officiel courant <nom> [ici|auto|off|on|taille <r> <h> <f>]
                .then(Commands.literal("courant").then(officialCurrentTree()))
                .then(Commands.literal("tp").then(officialName()
                        .executes(ctx -> officialTp(ctx.getSource(), StringArgumentType.getString(ctx, "nom")))))
                .then(Commands.literal("liste").executes(ctx -> officialList(ctx.getSource())))
                // /staff panorama officiel tournee <titre…>
                .then(Commands.literal("tournee").then(Commands.argument("titre", StringArgumentType.greedyString())
                        .executes(ctx -> tourName(ctx.getSource(), StringArgumentType.getString(ctx, "titre")))));
    }

    /** Nom d'un panorama officiel, avec autocomplétion sur les noms existants. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> officialName() {
        // string() reads one word or one quoted string, so suggestions are passed through
        // escapeIfRequired; a name with a space is offered in quotes so that accepting the
        // suggestion parses back to the exact name. When the registry is null, nothing is
        // suggested.
        return Commands.argument("nom", StringArgumentType.string())
                .suggests((ctx, b) -> {
                    var reg = BelvedereRegistry.get();
                    if (reg != null) {
                        for (Belvedere bv : reg.officials()) {
                            b.suggest(StringArgumentType.escapeIfRequired(bv.name));
                        }
                    }
                    // All suggestions are added synchronously, so the future returned here is
                    // already complete.
                    return b.buildFuture();
                });
    }

    /** Joueur en jeu, explicite {@code null} sinon. */
    private static ServerPlayer inGame(CommandSourceStack src) {
        // Sends the failure message itself for any source that isn't a player, so callers only
        // need to test for null and return 0.
        var p = src.getPlayer();
        if (p == null) {
            src.sendFailure(Component.literal("A lancer en jeu, par un membre du staff."));
        }
        return p;
    }

    /** Panorama officiel par nom exact, avec retour d'échec explicite. */
    private static Belvedere official(CommandSourceStack src, String name) {
        // A null registry is reported the same way as an unknown name, and the lookup goes through
        // officialByName on the raw argument string.
        var reg = BelvedereRegistry.get();
        Belvedere b = reg != null ? reg.officialByName(name) : null;
        if (b == null) {
            src.sendFailure(Component.literal("Aucun panorama officiel « " + name
                    + " » (voir /staff panorama officiel liste)."));
        }
        return b;
    }

    /**
     * createOfficial returning null ends with 0, and this method adds no message of its own in
     * that case. A non-null b implies a non-null p, so the player can be messaged below.
     */
    private static int officialCreate(CommandSourceStack src, String name) {
        var p = inGame(src);
        Belvedere b = p != null ? BelvedereService.createOfficial(p, name) : null;
        if (b == null) {
            return 0;
        }
        // Boutons pour régler le courant ascendant du nouveau panorama.
        String base = "/staff panorama officiel courant " + StringArgumentType.escapeIfRequired(b.name) + " ";
        // base ends with a space so each button appends its action word. Taille is the only
        // suggest-mode button here, leaving the three numbers for the player to type.
        p.sendSystemMessage(Component.literal("[Carnet] Courant ascendant : ").withStyle(ChatFormatting.GOLD)
                .append(button("[Ici]", base + "ici", false, ChatFormatting.AQUA,
                        "La colonne d'air sous tes pieds (a portee du panorama)"))
                .append(Component.literal(" "))
                .append(button("[Auto]", base + "auto", false, ChatFormatting.AQUA,
                        "Le point a ciel degage le plus proche (par defaut)"))
                .append(Component.literal(" "))
                .append(button("[Sans]", base + "off", false, ChatFormatting.GRAY,
                        "Pas de courant pour ce panorama"))
                .append(Component.literal(" "))
                .append(button("[Taille]", base + "taille ", true, ChatFormatting.YELLOW,
                        "rayon hauteur poussee (palier maximal)")));
        return 1;
    }

    /** {@code <nom> [ici|auto|off|on|taille <r> <h> <f>]} – tout s'applique AU PANORAMA OFFICIEL. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> officialCurrentTree() {
        // Brigadier rejects values outside these ranges before executes runs: rayon from 6 to 10,
        // hauteur from 16 to 64, poussee from 0 to 5. Only the taille path builds the
        // three-element size array; every other action passes null.
        return officialName()
                .executes(ctx -> officialCurrent(ctx.getSource(), StringArgumentType.getString(ctx, "nom"), "info", null))
                .then(Commands.literal("ici")
                        .executes(ctx -> officialCurrent(ctx.getSource(), StringArgumentType.getString(ctx, "nom"), "ici", null)))
                .then(Commands.literal("auto")
                        .executes(ctx -> officialCurrent(ctx.getSource(), StringArgumentType.getString(ctx, "nom"), "auto", null)))
                .then(Commands.literal("off")
                        .executes(ctx -> officialCurrent(ctx.getSource(), StringArgumentType.getString(ctx, "nom"), "off", null)))
                .then(Commands.literal("on")
                        .executes(ctx -> officialCurrent(ctx.getSource(), StringArgumentType.getString(ctx, "nom"), "on", null)))
                .then(Commands.literal("taille").then(Commands.argument("rayon", DoubleArgumentType.doubleArg(6.0, 10.0))
                                .then(Commands.argument("hauteur", DoubleArgumentType.doubleArg(16.0, 64.0))
                                        .then(Commands.argument("poussee", DoubleArgumentType.doubleArg(0.0, 5.0))
                                                .executes(ctx -> officialCurrent(ctx.getSource(), StringArgumentType.getString(ctx, "nom"),
                                                        "taille", new double[]{
                                                                DoubleArgumentType.getDouble(ctx, "rayon"),
                                                                DoubleArgumentType.getDouble(ctx, "hauteur"),
                                                                DoubleArgumentType.getDouble(ctx, "poussee")}))))));
    }

    /**
     * Only successful actions other than "info" are audited, so looking at the state leaves no
     * trace. For example, taille with 8, 32 and 2.5 records "courant taille 8.0 32.0 2.5", because
     * the doubles are concatenated with their default string form.
     */
    private static int officialCurrent(CommandSourceStack src, String name, String action, double[] size) {
        var p = inGame(src);
        Belvedere b = p != null ? official(src, name) : null;
        if (b == null) {
            return 0;
        }
        boolean ok = applyCurrent(p, b, action, size);
        if (ok && !"info".equals(action)) {
            // The null and empty arguments stand where this record call takes no target player;
            // the acting staff member is identified by UUID and name.
            StaffAudit.record(p.getUUID(), p.getName().getString(), null, "",
                    "panorama_officiel_courant",
                    "Panorama officiel « " + b.name + " » : courant " + action
                            + (size != null ? " " + size[0] + " " + size[1] + " " + size[2] : ""), "command");
        }
        return ok ? 1 : 0;
    }

    /** Exécute une action de courant ascendant sur un panorama donné. */
    private static boolean applyCurrent(ServerPlayer p, Belvedere b,
                                        String action, double[] size) {
        // Any action string that isn't listed, including "info", falls through to default, which
        // shows the state and counts as success. taille with a null size short-circuits to false
        // without calling setSize.
        return switch (action) {
            case "ici" -> BelvedereCurrents.placeHere(p, b);
            case "auto" -> BelvedereCurrents.auto(p, b);
            case "off" -> BelvedereCurrents.setOff(p, b, true);
            case "on" -> BelvedereCurrents.setOff(p, b, false);
            case "taille" -> size != null
                    && BelvedereCurrents.setSize(p, b, size[0], size[1], size[2]);
            default -> {
                BelvedereCurrents.info(p, b);
                yield true;
            }
        };
    }

    /**
     * Each step short-circuits: no player means no lookup, and no panorama means editOfficial is
     * never called. The field word selects what editOfficial changes, with an empty value for
     * regard and deplacer.
     */
    private static int officialEdit(CommandSourceStack src, String name, String field, String value) {
        var p = inGame(src);
        Belvedere b = p != null ? official(src, name) : null;
        return b != null && BelvedereService.editOfficial(p, b, field, value) ? 1 : 0;
    }

    /**
     * Same chain as officialEdit: the player must be in game and the name must resolve to an
     * official panorama before deleteOfficial runs, and its boolean result becomes 1 or 0.
     */
    private static int officialDelete(CommandSourceStack src, String name) {
        var p = inGame(src);
        Belvedere b = p != null ? official(src, name) : null;
        return b != null && BelvedereService.deleteOfficial(p, b) ? 1 : 0;
    }

    /**
     * Uses the same chain again, with teleportOfficial's boolean result deciding the return code.
     */
    private static int officialTp(CommandSourceStack src, String name) {
        var p = inGame(src);
        Belvedere b = p != null ? official(src, name) : null;
        return b != null && BelvedereService.teleportOfficial(p, b) ? 1 : 0;
    }

    /**
     * A false result from setTourName is reported as an empty name. The audit and the success
     * message both read tourName() back, so they show the value actually stored rather than the
     * raw argument. onOfficialsChanged runs last, after the rename is recorded.
     */
    private static int tourName(CommandSourceStack src, String name) {
        var p = inGame(src);
        if (p == null) {
            return 0;
        }
        if (!CapitalTour.setTourName(name)) {
            src.sendFailure(Component.literal("Nom de tournee vide."));
            return 0;
        }
        StaffAudit.record(p.getUUID(), p.getName().getString(), null, "",
                "panorama_officiel_tournee", "Tournee renommee : " + CapitalTour.tourName(), "command");
        src.sendSuccess(() -> Component.literal("[Carnet] Tournee renommee : « "
                + CapitalTour.tourName() + " ».").withStyle(ChatFormatting.GREEN), true);
        CapitalTour.onOfficialsChanged(p.getServer());
        return 1;
    }

    /**
     * Liste cliquable des panoramas officiels de la tournée : TP, regard, description,
     * déplacement, suppression, courant ascendant.
     * Les boutons à compléter ou à confirmer suggèrent la commande pré-remplie, les autres s'exécutent en un clic.
     */
    private static int officialList(CommandSourceStack src) {
        // A null registry is treated as an empty list, and the method returns 0 when there is
        // nothing to show. The /64 in the header is a fixed figure written into the text.
        var reg = BelvedereRegistry.get();
        var all = reg != null ? reg.officials() : List.<Belvedere>of();
        String tour = CapitalTour.tourName();
        if (all.isEmpty()) {
            src.sendSuccess(() -> Component.literal("[Carnet] Aucun panorama officiel. Cree-en un : "
                    + "/staff panorama officiel creer <nom>").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        src.sendSuccess(() -> Component.literal("[Carnet] " + tour + " : " + all.size()
                + "/64 panoramas officiels").withStyle(ChatFormatting.GOLD), false);
        // Each name is escaped once and reused in every button command, so names with spaces stay
        // a single quoted argument.
        for (Belvedere b : all) {
            String n = StringArgumentType.escapeIfRequired(b.name);
            String base = "/staff panorama officiel ";
            // Coordinates use Math.floor, so -0.5 shows as -1 (the block containing it), whereas
            // list() truncates with a cast and shows 0. Buttons that only need a click run at
            // once; Texte, Deplacer, Suppr and Courant go into the chat bar for completion or
            // confirmation.
            Component line = Component.literal(" • ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(b.name).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("  " + (int) Math.floor(b.x) + " " + (int) Math.floor(b.y)
                            + " " + (int) Math.floor(b.z) + " · " + b.stats.discoveries() + " tampon(s)  ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(button("[TP]", base + "tp " + n, false, ChatFormatting.AQUA,
                            "Se teleporter sur le panorama, face a la vue"))
                    .append(Component.literal(" "))
                    .append(button("[Regard]", base + "modifier " + n + " regard", false, ChatFormatting.YELLOW,
                            "La vue devient ton regard actuel"))
                    .append(Component.literal(" "))
                    .append(button("[Texte]", base + "modifier " + n + " description ", true, ChatFormatting.YELLOW,
                            "Changer la description"))
                    .append(Component.literal(" "))
                    .append(button("[Deplacer]", base + "modifier " + n + " deplacer", true, ChatFormatting.YELLOW,
                            "Deplacer ici (a confirmer)"))
                    .append(Component.literal(" "))
                    .append(button("[Suppr]", base + "supprimer " + n, true, ChatFormatting.RED,
                            "Supprimer (a confirmer)"))
                    .append(Component.literal(" "))
                    .append(button("[Courant]", base + "courant " + n + " ", true, ChatFormatting.AQUA,
                            "Courant ascendant : ici | auto | off | on | taille <rayon> <hauteur> <poussee> (rien = etat)"));
            // line is effectively final inside each pass of the loop, so the supplier captures
            // that entry's component.
            src.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /** Bouton-texte cliquable : exécute la commande, ou la suggère dans la barre de chat. */
    private static Component button(String label, String cmd, boolean suggest, ChatFormatting color, String hover) {
        // The cast selects the withStyle overload that takes a Style operator rather than a
        // ChatFormatting. suggest chooses SUGGEST_COMMAND, which fills the chat bar with cmd, over
        // RUN_COMMAND, which sends it straight away. The hover text is shown as a plain literal.
        return Component.literal(label).withStyle((UnaryOperator<Style>) st -> st
                .withColor(color)
                .withClickEvent(new ClickEvent(suggest
                        ? ClickEvent.Action.SUGGEST_COMMAND : ClickEvent.Action.RUN_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
    }

    /** {@code ici|auto|off|on} ; le staff peut l'appliquer à un joueur nommé, sinon au panorama résolu par {@link #current}. */
    private static LiteralArgumentBuilder<CommandSourceStack> currentAction(String action) {
        // The bare literal acts on the target resolved from the caller's position and ownership.
        // Adding a joueur argument is staff-gated at that node and passes the typed name on to
        // current().
        return Commands.literal(action)
                .executes(ctx -> current(ctx.getSource(), action, null, null))
                .then(owner().requires(CarnetCommand::allowed)
                        .executes(ctx -> current(ctx.getSource(), action, StringArgumentType.getString(ctx, "joueur"), null)));
    }

    /** {@code aviateurs on|off [joueur]} ; le joueur nommé est réservé au staff. */
    private static LiteralArgumentBuilder<CommandSourceStack> aviatorsAction(String word, boolean on) {
        // Same shape as currentAction: the on flag is captured when the tree is built, so the on
        // and off nodes differ only in that value.
        return Commands.literal(word)
                .executes(ctx -> aviators(ctx.getSource(), on, null))
                .then(owner().requires(CarnetCommand::allowed)
                        .executes(ctx -> aviators(ctx.getSource(), on,
                                StringArgumentType.getString(ctx, "joueur"))));
    }

    /** Résout le panorama visé : le sien, sinon pour le staff le plus proche, ou un joueur nommé (staff). */
    private static int aviators(CommandSourceStack src, boolean on, String ownerName) {
        // Resolution order differs from current(): the caller's own panorama comes first, and the
        // nearest one is tried only when the caller has none and is staff. For example, a staff
        // member who owns a panorama but stands next to another one still targets their own here.
        // A named owner resolves only for staff; otherwise b stays null and the "Aucun panorama
        // pour" message is sent.
        var p = src.getPlayer();
        if (p == null) {
            src.sendFailure(Component.literal("A lancer en jeu, par un joueur."));
            return 0;
        }
        boolean staff = allowed(src);
        Belvedere b;
        if (ownerName != null) {
            b = staff ? byOwnerName(ownerName) : null;
        } else {
            var reg = BelvedereRegistry.get();
            b = reg != null ? reg.byOwner(p.getUUID()) : null;
            if (b == null && staff) {
                b = BelvedereCurrents.nearestTo(p);
            }
        }
        if (b == null) {
            src.sendFailure(Component.literal(ownerName != null
                    ? "Aucun panorama pour « " + ownerName + " »."
                    : staff ? "Aucun panorama a portee (ou precise le joueur)."
                    : "Tu n'as pas de panorama : cree-le depuis le carnet de voyage."));
            return 0;
        }
        return SkyService.setAviators(p, b, on) ? 1 : 0;
    }

    /** {@code <r> <h> <f>} ; {@code named} lit le joueur dans l'argument {@code <joueur>} parent (staff). */
    private static RequiredArgumentBuilder<CommandSourceStack, Double>
    sizeArgs(boolean named) {
        // Same ranges as the official size: largeur from 6 to 10, hauteur from 16 to 64, force
        // from 0 to 5. When named is true, the joueur value is read from the parent owner() node,
        // which exists only in the staff branch; with named false there is no such argument, so
        // none is read. Each call builds new nodes, so the two uses don't share children.
        var tail = Commands.argument("largeur", DoubleArgumentType.doubleArg(6.0, 10.0))
                .then(Commands.argument("hauteur", DoubleArgumentType.doubleArg(16.0, 64.0))
                        .then(Commands.argument("force", DoubleArgumentType.doubleArg(0.0, 5.0))
                                .executes(ctx -> current(ctx.getSource(), "taille",
                                        named ? StringArgumentType.getString(ctx, "joueur") : null,
                                        new double[]{
                                                DoubleArgumentType.getDouble(ctx, "largeur"),
                                                DoubleArgumentType.getDouble(ctx, "hauteur"),
                                                DoubleArgumentType.getDouble(ctx, "force")}))));
        return tail;
    }

    /**
     * Résout le panorama visé puis applique l'action :
     * pour le JOUEUR, c'est TOUJOURS le sien s'il en a un ; pour le STAFF, le PLUS PROCHE
     * quand il est près d'un panorama (sinon le sien) ; jamais de panorama au hasard.
     */
    private static int current(CommandSourceStack src, String action, String ownerName, double[] size) {
        // The staff check on a named owner is repeated here, even though the tree already gates
        // that branch. Without a name, a staff caller near any panorama targets it, even over
        // their own; for example, standing by another player's panorama, nearestTo returns it,
        // pickTarget picks it, and the caller is told whose it is. A non-staff caller passes null
        // as nearest, so only their own panorama can be chosen.
        var p = src.getPlayer();
        if (p == null) {
            src.sendFailure(Component.literal("A lancer en jeu, par un joueur."));
            return 0;
        }
        boolean staff = allowed(src);
        Belvedere b;
        if (ownerName != null) {
            if (!staff) {
                src.sendFailure(Component.literal("Reserve au staff : le courant d'un autre panorama."));
                return 0;
            }
            b = byOwnerName(ownerName);
            if (b == null) {
                src.sendFailure(Component.literal("Aucun panorama pour « " + ownerName + " »."));
                return 0;
            }
        } else {
            var reg = BelvedereRegistry.get();
            Belvedere own = reg != null ? reg.byOwner(p.getUUID()) : null;
            b = pickTarget(own, staff ? BelvedereCurrents.nearestTo(p) : null);
            if (b == null) {
                src.sendFailure(Component.literal(staff
                        ? "Aucun panorama a portee (ou precise le joueur)."
                        : "Tu n'as pas de panorama : cree-le depuis le carnet de voyage."));
                return 0;
            }
            // This is a reference comparison: a notice goes out only when the chosen panorama is
            // not the caller's own object, naming it as official or by its owner.
            if (b != own) {
                p.sendSystemMessage(Component.literal("[Carnet] Cible : le panorama le plus proche, « "
                        + b.name + " » " + (b.official ? "(officiel)" : "(" + b.ownerName + ")") + ".")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        return applyCurrent(p, b, action, size) ? 1 : 0;
    }

    /**
     * La cible d'une commande par position : le panorama le plus proche si le staff
     * s'en approche, sinon le SIEN (joueur comme staff) ; {@code null} = rien à portée.
     * Jamais de panorama au hasard : les autres se ciblent par nom.
     */
    public static Belvedere pickTarget(Belvedere own, Belvedere nearest) {
        // nearest wins whenever it is non-null; own is used only when nothing is nearby. When both
        // are null the result is null, which callers report as nothing in range.
        return nearest != null ? nearest : own;
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> owner() {
        // word() takes a single token without spaces or quotes. Suggestions list the owner names
        // of every non-official panorama in registry order.
        return Commands.argument("joueur", StringArgumentType.word())
                .suggests((ctx, b) -> {
                    var reg = BelvedereRegistry.get();
                    if (reg != null) {
                        for (Belvedere bv : reg.all()) {
                            if (!bv.official) {
                                b.suggest(bv.ownerName);
                            }
                        }
                    }
                    return b.buildFuture();
                });
    }

    /** Panorama joueur par nom exact (insensible à la casse), jamais les officiels. */
    private static Belvedere byOwnerName(String name) {
        // Returns the first non-official panorama whose owner name matches, ignoring case, in
        // reg.all() order. A null registry or a null name gives null without scanning.
        var reg = BelvedereRegistry.get();
        if (reg == null || name == null) {
            return null;
        }
        for (Belvedere b : reg.all()) {
            if (!b.official && name.equalsIgnoreCase(b.ownerName)) {
                return b;
            }
        }
        return null;
    }

    private static String staffName(CommandSourceStack src) {
        // Any source whose entity is not a ServerPlayer is recorded as "console".
        return src.getEntity() instanceof ServerPlayer p ? p.getName().getString() : "console";
    }

    /**
     * Lists every panorama, official or not, with its status colour. It returns 0 when the
     * registry is null or empty, and casts truncate coordinates toward zero, so -0.5 shows as 0.
     */
    private static int list(CommandSourceStack src) {
        var reg = BelvedereRegistry.get();
        if (reg == null || reg.all().isEmpty()) {
            src.sendSuccess(() -> Component.literal("[Carnet] Aucun panorama.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        src.sendSuccess(() -> Component.literal("[Carnet] Panoramas (" + reg.all().size() + ") :")
                .withStyle(ChatFormatting.GOLD), false);
        for (Belvedere b : reg.all()) {
            // VALIDATED is green and REJECTED red; any other status falls back to yellow.
            ChatFormatting col = b.status == Belvedere.Status.VALIDATED ? ChatFormatting.GREEN
                    : b.status == Belvedere.Status.REJECTED ? ChatFormatting.RED : ChatFormatting.YELLOW;
            src.sendSuccess(() -> Component.literal(" • " + b.name + " ").withStyle(ChatFormatting.WHITE)
                    .append(Component.literal((b.official ? "officiel" : "de " + b.ownerName + " · "
                            + b.status.name().toLowerCase())
                            + " · " + (int) b.x + " " + (int) b.y + " " + (int) b.z
                            + " · " + b.stats.discoveries() + " tampon(s)").withStyle(col)), false);
        }
        return 1;
    }

    /**
     * The owner name is resolved to a panorama first, and the status is then set by the owner's
     * UUID, not by the panorama object. Passing true to sendSuccess also echoes the message to
     * other operators.
     */
    private static int status(CommandSourceStack src, String owner, Belvedere.Status status) {
        Belvedere b = byOwnerName(owner);
        if (b == null) {
            src.sendFailure(Component.literal("Aucun panorama pour « " + owner + " »."));
            return 0;
        }
        BelvedereService.setStatus(b.ownerUuid, status, staffName(src));
        src.sendSuccess(() -> Component.literal("[Carnet] Panorama « " + b.name + " » de " + b.ownerName
                + " : " + status.name().toLowerCase() + ".").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int delete(CommandSourceStack src, String owner) {
        // La suppression passe par le service, à partir de l'UUID du propriétaire.
        Belvedere found = byOwnerName(owner);
        // The panorama returned by removeOf is used for the message. A null return is reported
        // exactly like an unknown owner name.
        Belvedere b = found != null
                ? BelvedereService.removeOf(found.ownerUuid, staffName(src))
                : null;
        if (b == null) {
            src.sendFailure(Component.literal("Aucun panorama pour « " + owner + " »."));
            return 0;
        }
        src.sendSuccess(() -> Component.literal("[Carnet] Panorama « " + b.name + " » de " + b.ownerName
                + " supprime.").withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    /** Remet à zéro le délai de voyage du joueur ciblé. */
    private static int resetCooldown(CommandSourceStack src, ServerPlayer target) {
        // A null database and a missing record both end in the same failure message. Writing 0L
        // stores epoch zero as the last warp teleport time. TravelService.sync is then called for
        // the target so the player receives the reset.
        PlayerRankData d = Ranks.getDatabase() != null
                ? Ranks.getDatabase().get(target.getUUID()) : null;
        if (d == null) {
            src.sendFailure(Component.literal("Donnees introuvables."));
            return 0;
        }
        d.getTravelLog().setLastWarpTeleportAt(0L);
        TravelService.sync(target);
        src.sendSuccess(() -> Component.literal("[Carnet] Delai de voyage remis a zero pour "
                + target.getName().getString() + ".").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }
}
