package com.solvinix.town;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solvinix.Ranks;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.town.sim.DevRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Sous-commandes staff de {@code /rank admin village}.
 */
public final class TownCommands {

    /**
     * This class only holds static command handlers and is never instantiated.
     */
    private TownCommands() {}

    /**
     * This builds the "village" literal to be mounted under the admin command. Every id argument
     * has a minimum of 1, so the -1 passed for "proche", "auto" and the bare "delegation" can
     * never collide with a real id.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("village")
                // /rank admin village give [joueur] : donne le Mat du village.
                .then(Commands.literal("give")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "joueur")))))
                // /rank admin village mat (reparer | demonter) [id] : réparer ou démonter un mat.
                .then(Commands.literal("mat")
                        .then(Commands.literal("reparer")
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> mast(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"), false))))
                        .then(Commands.literal("demonter")
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> mast(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"), true)))))
                // /rank admin village liste : tous les villages du monde.
                .then(Commands.literal("liste")
                        .executes(ctx -> list(ctx.getSource())))
                // /rank admin village info : le village sous les pieds (ou le plus proche).
                .then(Commands.literal("info")
                        .executes(ctx -> info(ctx.getSource())))
                // /rank admin village retirer (proche | [id]) : retirer un village (un mat se démonte).
                .then(Commands.literal("retirer")
                        .then(Commands.literal("proche")
                                .executes(ctx -> remove(ctx.getSource(), -1)))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> remove(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))))
                // /rank admin village renommer <nom>
                .then(Commands.literal("renommer")
                        .then(Commands.argument("nom", StringArgumentType.greedyString())
                                .executes(ctx -> rename(ctx.getSource(), StringArgumentType.getString(ctx, "nom")))))
                // /rank admin village description effacer [id] : efface la description
                // d'un village (journal staff).
                .then(Commands.literal("description")
                        .then(Commands.literal("effacer")
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> clearDescription(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"))))))
                // /rank admin village peupler (auto | <nombre>) : peupler le village du
                // staff sous les pieds.
                .then(Commands.literal("peupler")
                        .then(Commands.literal("auto")
                                .executes(ctx -> populate(ctx.getSource(), -1)))
                        .then(Commands.argument("nombre", IntegerArgumentType.integer(0, 100))
                                .executes(ctx -> populate(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "nombre")))))
                // /rank admin village palier [mot [confirmer]] : voir ou régler le palier
                // du village sous les pieds (campement, hameau, village, grand, cite, max).
                .then(Commands.literal("palier")
                        .executes(ctx -> tier(ctx.getSource(), null, false))
                        .then(Commands.argument("palier", StringArgumentType.word())
                                .suggests((c, sb) -> SharedSuggestionProvider.suggest(
                                        DevRules.TIER_WORDS, sb))
                                .executes(ctx -> tier(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "palier"), false))
                                .then(Commands.literal("confirmer")
                                        .executes(ctx -> tier(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "palier"), true)))))
                // /rank admin village libre on|off : atelier de test du village sous les
                // pieds — tout s'y propose sans condition (staff seulement).
                .then(Commands.literal("libre")
                        .then(Commands.literal("on")
                                .executes(ctx -> free(ctx.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(ctx -> free(ctx.getSource(), false))))
                // /rank admin village rayon <blocs> : régler le rayon d'un village du
                // staff (16 à 64).
                .then(Commands.literal("rayon")
                        .then(Commands.argument("blocs", IntegerArgumentType.integer(16, 64))
                                .executes(ctx -> radius(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "blocs")))))
                // /rank admin village reveil|dodo : éveiller un village (5 min) ou l'endormir.
                .then(Commands.literal("reveil")
                        .executes(ctx -> wake(ctx.getSource(), true)))
                .then(Commands.literal("dodo")
                        .executes(ctx -> wake(ctx.getSource(), false)))
                // /rank admin village delegation [depuis] : une délégation (de « depuis »
                // vers le village sous les pieds).
                .then(Commands.literal("delegation")
                        .executes(ctx -> delegation(ctx.getSource(), -1))
                        .then(Commands.argument("depuis", IntegerArgumentType.integer(1))
                                .executes(ctx -> delegation(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "depuis")))))
                // /rank admin village joute start <autre id> : une joute entre le village
                // sous les pieds et un autre. /rank admin village joute liste :
                // tableau des rivalités et joutes du monde.
                .then(Commands.literal("joute")
                        .then(Commands.literal("start")
                                .then(Commands.argument("autre", IntegerArgumentType.integer(1))
                                        .executes(ctx -> joute(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "autre")))))
                        .then(Commands.literal("liste").executes(ctx -> rivalList(ctx.getSource()))))
                // /rank admin village escarmouche <autre> : une escarmouche entre deux villages.
                .then(Commands.literal("escarmouche")
                        .then(Commands.argument("autre", IntegerArgumentType.integer(1))
                                .executes(ctx -> skirmish(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "autre")))))
                // /rank admin village amitie <autre> <points>(0..9999) : r\u00e9gler l'amiti\u00e9
                // entre deux villages de joueurs.
                .then(Commands.literal("amitie")
                        .then(Commands.argument("avec", IntegerArgumentType.integer(1))
                                .then(Commands.argument("points", IntegerArgumentType.integer(0, 9999))
                                        .executes(ctx -> friendship(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "avec"),
                                                IntegerArgumentType.getInteger(ctx, "points"))))))
                // /rank admin village jumeler <autre> : cr\u00e9e un jumelage avec le village
                // sous les pieds.
                .then(Commands.literal("jumeler")
                        .then(Commands.argument("avec", IntegerArgumentType.integer(1))
                                .executes(ctx -> twin(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "avec")))))
                .then(Commands.literal("dejumeler")
                        .executes(ctx -> untwin(ctx.getSource())))
                .then(Commands.literal("jumelages")
                        .executes(ctx -> twinList(ctx.getSource())))
                // Couche garnison.
                .then(TownGarrison.command());
    }

    // ---- jumelages / relations ----

    /** {@code jumeler} : sous les pieds <-> {@code <autre>}. */
    private static int twin(CommandSourceStack src, int otherId) {
        Bourg b = nearest(src);
        BourgRegistry reg = BourgRegistry.get();
        Bourg o = reg != null ? reg.get(otherId) : null;
        // nearest has already sent a failure when b is null, so return without adding a second
        // message.
        if (b == null) return 0;
        if (o == null) {
            src.sendFailure(Component.literal("Aucun village #" + otherId + " (voir /rank admin village liste)."));
            return 0;
        }
        String line = TownTwins.staffTwin(b, o);
        // Passing true also relays the feedback to other operators.
        src.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** {@code dejumeler} : coupe tous les jumelages et demandes du village sous les pieds. */
    private static int untwin(CommandSourceStack src) {
        Bourg b = nearest(src);
        if (b == null) return 0;
        int n = TownTwins.staffUnlink(b);
        src.sendSuccess(() -> Component.literal("« " + b.name + " » : " + n
                + " jumelage(s) / demande(s) retire(s).").withStyle(ChatFormatting.GOLD), true);
        // The result is the number of links removed, so a village with nothing to cut returns 0
        // even though the command ran.
        return n;
    }

    /** {@code jumelages} : les jumelages du monde. */
    private static int twinList(CommandSourceStack src) {
        List<String> lines = TownTwins.describe();
        src.sendSuccess(() -> Component.literal("Jumelages : " + (lines.isEmpty() ? "aucun" : lines.size()))
                .withStyle(ChatFormatting.GOLD), false);
        for (String l : lines) {
            src.sendSuccess(() -> Component.literal(l).withStyle(ChatFormatting.GRAY), false);
        }
        // The result is the number of twin lines, which is 0 when there are none.
        return lines.size();
    }

    /** {@code delegation [depuis]} : une délégation {@code from} -> vers le village sous les pieds. */
    private static int delegation(CommandSourceStack src, int fromId) {
        Bourg to = nearest(src);
        if (to == null) return 0;
        BourgRegistry reg = BourgRegistry.get();
        // fromId is -1 only for the bare "delegation" form. In that case from stays null and is
        // passed as null to staffStart, and no lookup failure is reported.
        Bourg from = (fromId > 0 && reg != null) ? reg.get(fromId) : null;
        if (fromId > 0 && from == null) {
            src.sendFailure(Component.literal("Aucun village #" + fromId + " (voir /rank admin village liste)."));
            return 0;
        }
        String line = TownDelegations.staffStart(from, to, TownService.now());
        src.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** {@code joute start <autre>} : sous les pieds héberge vs {@code <autre>}. */
    private static int joute(CommandSourceStack src, int otherId) {
        Bourg host = nearest(src);
        BourgRegistry reg = BourgRegistry.get();
        Bourg guest = reg != null ? reg.get(otherId) : null;
        if (host == null) return 0;
        if (guest == null) {
            src.sendFailure(Component.literal("Aucun village #" + otherId + " (voir /rank admin village liste)."));
            return 0;
        }
        String line = TownRivalries.staffJoute(host, guest, TownService.now());
        src.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** {@code escarmouche <autre>} : une escarmouche avec le village sous les pieds. */
    private static int skirmish(CommandSourceStack src, int otherId) {
        Bourg host = nearest(src);
        BourgRegistry reg = BourgRegistry.get();
        Bourg guest = reg != null ? reg.get(otherId) : null;
        if (host == null) return 0;
        if (guest == null) {
            src.sendFailure(Component.literal("Aucun village #" + otherId + " (voir /rank admin village liste)."));
            return 0;
        }
        String line = TownRivalries.staffSkirmish(host, guest, TownService.now());
        src.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** {@code joute liste} : les rivalités et les joutes du monde. */
    private static int rivalList(CommandSourceStack src) {
        // The lines are copied into a list owned here before rivalries are appended. Brawls are
        // listed first, then rivalries.
        List<String> lines = new ArrayList<>(TownBrawls.describe());
        lines.addAll(TownRivalries.describe());
        src.sendSuccess(() -> Component.literal("Rivalites / joutes : "
                + (lines.isEmpty() ? "aucune" : lines.size())).withStyle(ChatFormatting.GOLD), false);
        for (String l : lines) {
            src.sendSuccess(() -> Component.literal(l).withStyle(ChatFormatting.GRAY), false);
        }
        // The result is the combined number of brawl and rivalry lines.
        return lines.size();
    }

    /** {@code amitie <autre> <points>} : règle l'amitié entre deux villages de joueurs. */
    private static int friendship(CommandSourceStack src, int otherId, int points) {
        Bourg b = nearest(src);
        BourgRegistry reg = BourgRegistry.get();
        Bourg o = reg != null ? reg.get(otherId) : null;
        // A null b here means nearest has already reported its own failure, and this message is
        // sent after it.
        if (b == null || o == null) {
            src.sendFailure(Component.literal("Village introuvable."));
            return 0;
        }
        if (!TownRelations.staffSet(b, o, points)) {
            src.sendFailure(Component.literal("Il faut deux villages de joueurs differents (pas de village staff)."));
            return 0;
        }
        // t indexes TIER_NAMES and is shown out of 5.
        int t = TownRelations.tierOf(points);
        src.sendSuccess(() -> Component.literal("Amitie « " + b.name + " » / « " + o.name + " » : "
                + points + " pts, " + TownRelations.TIER_NAMES[t] + " (" + t + "/5).").withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Donne le Mat du village ({@link TownMast}) au joueur ciblé. */
    private static int give(CommandSourceStack src, ServerPlayer target) {
        ItemStack stack = TownMast.createItem();
        // An empty stack means the mast item is not registered. Stop here rather than hand out an
        // empty item.
        if (stack.isEmpty()) {
            src.sendFailure(Component.literal("Le Mat du village n'est pas enregistre (jar incomplet ?)."));
            return 0;
        }
        // When the inventory has no room, the stack is dropped at the player instead of being
        // discarded.
        if (!target.getInventory().add(stack)) {
            target.drop(stack, false);
        }
        src.sendSuccess(() -> Component.literal("Mat du village donne a " + target.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** {@code description effacer <id>} : efface la description d'un village, via
     * {@link TownDescription#staffClear} (journal staff). */
    private static int clearDescription(CommandSourceStack src, int id) {
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.get(id) : null;
        if (b == null) {
            src.sendFailure(Component.literal("Village #" + id + " inconnu (voir /rank admin village liste)."));
            return 0;
        }
        ServerPlayer sp = src.getPlayer();
        // Console runs have no UUID, so null is passed with the name "Console".
        TownDescription.staffClear(b, sp != null ? sp.getUUID() : null,
                sp != null ? sp.getGameProfile().getName() : "Console", "cmd");
        src.sendSuccess(() -> Component.literal("Description de « " + b.name + " » effacee (journal staff).")
                .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    /** {@code mat reparer|demonter <id>} : répare ou démonte un mat depuis le staff.
     * Un village à bannière n'est pas un mat. */
    private static int mast(CommandSourceStack src, int id, boolean dismantle) {
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.get(id) : null;
        if (b == null) {
            src.sendFailure(Component.literal("Village #" + id + " inconnu (voir /rank admin village liste)."));
            return 0;
        }
        // Only mast villages can be repaired or dismantled here. A banner village is pointed to
        // "retirer" instead.
        if (!b.isMast()) {
            src.sendFailure(Component.literal("« " + b.name + " » a une banniere, pas un mat"
                    + " (retirer : /rank admin village retirer " + id + ")."));
            return 0;
        }
        // src.getPlayer() is null from console, and that null is passed on to staffDismantle.
        String line = dismantle ? TownMast.staffDismantle(b, src.getPlayer()) : TownMast.staffRepair(b);
        Ranks.LOGGER.info("[bourg] staff {}: mat {} #{} -> {}",
                src.getTextName(), dismantle ? "demonter" : "reparer", id, line);
        src.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    /** {@code liste} : les villages du monde et leur état. */
    private static int list(CommandSourceStack src) {
        BourgRegistry reg = BourgRegistry.get();
        // A missing registry and an empty one give the same reply and return 0.
        if (reg == null || reg.size() == 0) {
            src.sendSuccess(() -> Component.literal("Aucun village enregistre.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        src.sendSuccess(() -> Component.literal(reg.size() + " village(s), "
                + TownService.awakeCount() + " eveille(s) :").withStyle(ChatFormatting.GOLD), false);
        int shown = 0;
        for (Bourg b : reg.all()) {
            // Au plus 50 lignes affichées.
            if (shown++ >= 50) {
                src.sendSuccess(() -> Component.literal("...").withStyle(ChatFormatting.GRAY), false);
                break;
            }
            String line = "#" + b.id + " " + b.name + " - " + b.dim + " " + b.x + " " + b.y + " " + b.z
                    + " - r" + b.radius + (b.staff ? " (★ " + TownCapital.tag(b) + ")" : "")
                    + (b.isMast() ? " [mat" + (b.anchorLostAt != 0L ? " disparu" : "") + "]" : "")
                    + (TownService.state(b.id) != null ? " [eveille]" : "");
            src.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.WHITE), false);
        }
        return reg.size();
    }

    /** Le village le plus proche, exigé du staff et dans le rayon (joueur), ou {@code null}. */
    private static Bourg staffHere(CommandSourceStack src) {
        Bourg b = nearest(src);
        if (b == null) return null;
        ServerPlayer p = src.getPlayer();
        if (!TownService.staffVillage(b)) {
            src.sendFailure(Component.literal("« " + b.name
                    + " » est un village de joueur : ces outils ne servent qu'aux villages du staff."));
            return null;
        }
        // The staff check comes before the distance check, so a player village gets the staff-only
        // refusal even when the player stands far outside it. Distances are compared squared to
        // avoid a square root. The radius is widened to double before squaring. For example,
        // radius 32 gives 1024, and a player 40 blocks from the centre gives 1600, so the player
        // is refused.
        if (p != null && b.dist2(p.getX(), p.getZ()) > (double) b.radius * b.radius) {
            // The cast truncates, so 40.9 blocks is reported as 40.
            int d = (int) Math.sqrt(b.dist2(p.getX(), p.getZ()));
            src.sendFailure(Component.literal("Tiens-toi dans le village du staff (le plus proche, « " + b.name
                    + " », est a " + d + " blocs du centre, rayon " + b.radius + ")."));
            return null;
        }
        return b;
    }

    /** Le village le plus proche {@link #nearest}, exigé dans le rayon (joueur), ou {@code null}. */
    private static Bourg here(CommandSourceStack src) {
        Bourg b = nearest(src);
        if (b == null) return null;
        ServerPlayer p = src.getPlayer();
        if (p != null && b.dist2(p.getX(), p.getZ()) > (double) b.radius * b.radius) {
            src.sendFailure(Component.literal("Tiens-toi dans le village (le plus proche, « " + b.name
                    + " », est a " + (int) Math.sqrt(b.dist2(p.getX(), p.getZ())) + " blocs du centre, rayon "
                    + b.radius + ")."));
            return null;
        }
        return b;
    }

    /** {@code palier [mot [confirmer]]} : voir ou régler le palier de CE village. Sans mot =
     * état (+ prochain cran). Un village de joueur peut exiger {@code confirmer} et
     * se journalise au recueil staff. */
    private static int tier(CommandSourceStack src, String word, boolean confirmed) {
        // This uses here, not staffHere, so player villages are accepted as well. They are then
        // gated by the confirmation rule and the audit below.
        Bourg b = here(src);
        if (b == null) return 0;
        if (word == null) {   // lecture seule
            String next = TownDev.nextTierLine(b);
            src.sendSuccess(() -> Component.literal("« " + b.name + " » : palier "
                    + DevRules.TIER_NAMES[TownCamp.tier(b)] + ", rayon " + b.radius
                    + (next.isEmpty() ? " (palier le plus haut)." : " · " + next))
                    .withStyle(ChatFormatting.GOLD), false);
            return 1;
        }
        int t = DevRules.tierOf(word);
        if (t < 0) {
            src.sendFailure(Component.literal("Palier inconnu : " + word
                    + " (campement, hameau, village, grand, cite, max)."));
            return 0;
        }
        boolean staffVillage = TownService.staffVillage(b);
        // Whether confirmation is needed is decided by DevRules from the village kind and the
        // flag. The refusal text assumes the village is a player village.
        if (DevRules.tierNeedsConfirm(staffVillage, confirmed)) {
            src.sendFailure(Component.literal("« " + b.name + " » est un village de joueur : retape"
                    + " « /rank admin village palier " + word + " confirmer » pour changer son"
                    + " palier (note au journal staff)."));
            return 0;
        }
        // The tier is applied before the audit entry is written. Staff villages are changed
        // without any audit record.
        String line = TownDev.setTier(b, t, TownService.now());
        // Un village de joueur : note au recueil staff.
        if (!staffVillage) {
            ServerPlayer p = src.getPlayer();
            // Console has no player, so the audit gets a null UUID and the name "Console".
            StaffAudit.record(p != null ? p.getUUID() : null,
                    p != null ? p.getGameProfile().getName() : "Console",
                    b.founder, b.founderName, "village_palier",
                    "#" + b.id + " " + b.name + " -> " + DevRules.TIER_NAMES[t], "cmd");
        }
        src.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** {@code libre on|off} : l'atelier de test — tout s'y propose sans condition. */
    private static int free(CommandSourceStack src, boolean on) {
        Bourg b = staffHere(src);
        if (b == null) return 0;
        // devFree is stored as an int, 1 for on and 0 for off.
        b.devFree = on ? 1 : 0;
        BourgRegistry reg = BourgRegistry.get();
        // This flags the registry for saving. Without a registry the flag is still set on b.
        if (reg != null) reg.markDirty();
        // TownDev is notified after the field has changed.
        TownDev.changed(b);
        src.sendSuccess(() -> Component.literal("« " + b.name + " » : atelier libre "
                + (on ? "on (tous les batiments proposes dans Projets, sans condition)"
                        : "off (les demandes habituelles)") + ".")
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** {@code peupler auto|<n>} : population du village du staff sous les pieds. */
    private static int populate(CommandSourceStack src, int n) {
        // n is -1 for "auto", or 0 to 100 as given by the argument.
        Bourg b = staffHere(src);
        if (b == null) return 0;
        String line = TownDev.staffPopulate(b, n, TownService.now());
        src.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** {@code rayon <blocs>} : régler le rayon d'un village du staff (16..64). */
    private static int radius(CommandSourceStack src, int r) {
        Bourg b = staffHere(src);
        if (b == null) return 0;
        // old is read before setStaffRadius, which may change b.radius, so the message can show
        // old -> new. A non-null return is a refusal text, and then nothing is reported as
        // changed.
        int old = b.radius;
        String no = TownService.setStaffRadius(b, r);
        if (no != null) {
            src.sendFailure(Component.literal(no));
            return 0;
        }
        src.sendSuccess(() -> Component
                .literal("« " + b.name + " » : rayon " + old + " -> " + b.radius + " blocs.")
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Le village le plus proche du joueur dans sa dimension, ou {@code null} (avec message d'échec). */
    private static Bourg nearest(CommandSourceStack src) {
        // Every command that works on the village underfoot depends on this method. From console
        // it always fails, with its own message.
        ServerPlayer p = src.getPlayer();
        if (p == null) {
            src.sendFailure(Component.literal("Commande a lancer en jeu (village le plus proche)."));
            return null;
        }
        // The lookup key is the dimension id string, such as "minecraft:overworld". Only X and Z
        // are used, and height is ignored.
        Bourg b = TownService.nearest(p.serverLevel().dimension().location().toString(), p.getX(), p.getZ());
        if (b == null) {
            src.sendFailure(Component.literal("Aucun village dans cette dimension."));
        }
        return b;
    }

    /** {@code info} : l'état du village (diagnostic staff). */
    private static int info(CommandSourceStack src) {
        Bourg b = nearest(src);
        if (b == null) return 0;
        // A null team means a staff village. "?" is shown when FTB Chunks is not loaded, so
        // FtbClaims is never called in that case.
        String team = b.team == null ? "staff"
                : (TownService.ftbLoaded() ? FtbClaims.teamName(b.team) : "?");
        src.sendSuccess(() -> Component.literal("#" + b.id + " " + b.name + " (" + team
                + ", fonde par " + b.founderName + ") a " + b.x + " " + b.y + " " + b.z
                + ", rayon " + b.radius).withStyle(ChatFormatting.GOLD), false);
        src.sendSuccess(() -> Component.literal(TownService.describe(b)).withStyle(ChatFormatting.GRAY), false);
        TownState s = TownService.state(b.id);
        // A street plan is only available when the village is awake and its grid is built.
        // Otherwise the line says whether clients compute the streets or the village is asleep.
        String streets = s != null && s.grid != null && s.grid.built
                ? s.grid.streetInfo()
                : (b.clientSim()
                        ? "Rues : calculees par les clients (mode client)"
                        : "Rues : village endormi (plan non calcule)");
        src.sendSuccess(() -> Component.literal(streets).withStyle(ChatFormatting.DARK_AQUA), false);
        // Ligne de diagnostic des auberges.
        src.sendSuccess(() -> Component.literal(TownInns.debugLine(b))
                .withStyle(ChatFormatting.DARK_AQUA), false);
        return 1;
    }

    /** {@code renommer <nom>} : renomme le village sous les pieds (staff). */
    private static int rename(CommandSourceStack src, String raw) {
        Bourg b = nearest(src);
        if (b == null) return 0;
        // sanitizeName can strip a name down to nothing. An empty result is rejected before
        // anything is renamed.
        String n = Bourg.sanitizeName(raw);
        if (n.isEmpty()) {
            src.sendFailure(Component.literal("Nom vide."));
            return 0;
        }
        // The old name is kept before staffRename so the message can show both names.
        String old = b.name;
        TownService.staffRename(b, n, src.getTextName());
        src.sendSuccess(() -> Component.literal("« " + old + " » renomme « " + n + " ».")
                .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    /** {@code retirer [id]} : retire un village (un mat se démonte). */
    private static int remove(CommandSourceStack src, int id) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return 0;
        // An id of -1 only comes from "proche", because the id argument has a minimum of 1.
        // nearest sends its own failure message, so the "inconnu" message below is only for
        // explicit ids.
        Bourg b = id < 0 ? nearest(src) : reg.get(id);
        if (b == null) {
            if (id >= 0) src.sendFailure(Component.literal("Village #" + id + " inconnu."));
            return 0;
        }
        // A mast village is dismantled through TownMast and is not passed to removeBourg.
        if (b.isMast()) {
            // Un mat se démonte au lieu d'être simplement retiré.
            String line = TownMast.staffDismantle(b, src.getPlayer());
            src.sendSuccess(() -> Component.literal("Village #" + b.id + " : " + line)
                        .withStyle(ChatFormatting.YELLOW), true);
            return 1;
        }
        // A banner village is removed from the registry. Its banner block is left standing, as the
        // message says.
        TownService.removeBourg(b, "commande staff");
        src.sendSuccess(() -> Component.literal("Village #" + b.id + " « " + b.name
                    + " » retire (la banniere reste en place, elle redevient une banniere ordinaire).")
                .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    /** {@code reveil|dodo} : éveille ou endort un village (hors mode client). */
    private static int wake(CommandSourceStack src, boolean on) {
        Bourg b = nearest(src);
        if (b == null) return 0;
        // Client-simulated villages are refused for both waking and sleeping. Nothing is changed
        // for them.
        if (b.clientSim()) {
            src.sendFailure(Component.literal("« " + b.name + " » est en mode client : il vit"
                    + " des qu'un joueur approche (simmode server pour l'ancien moteur)."));
            return 0;
        }
        if (on) {
            if (!TownService.forceWake(b)) {
                src.sendFailure(Component.literal("Ce village ne peut pas s'eveiller"
                        + " (desactive / dimension exclue)."));
                // A false result from forceWake is reported as a disabled village or an excluded
                // dimension.
                return 0;
            }
            // This passes false, like the read-only listings, so the change is not relayed to
            // other operators. The commands that change state above pass true.
            src.sendSuccess(() -> Component.literal("« " + b.name + " » eveille pour 5 min.")
                    .withStyle(ChatFormatting.GREEN), false);
        } else {
            TownService.forceSleep(b);
            // The reply says the village stays asleep for 60 s without waking.
            src.sendSuccess(() -> Component.literal("« " + b.name + " » endormi (60 s sans reveil).")
                    .withStyle(ChatFormatting.GREEN), false);
        }
        return 1;
    }
}
