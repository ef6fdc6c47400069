/*
 * Builds the /rank Brigadier tree and implements its leaves as static handlers. The leaves cover
 * player views, leaderboards, titles, cosmetics, companions, warps, mentoring, peer validation and
 * a permission-gated admin branch. Most handlers resolve the player and fetch PlayerRankData from
 * Ranks.getDatabase(), stopping with a failure message when that yields null. They then change the
 * record, call a Ranks hook or service, and push a SyncPlayerRankPacket so the client view
 * follows. The class holds no fields; grades, config, warps and player records all come from
 * static Ranks accessors. Handlers generally return 1 when they act and 0 after a failure.
 */
package com.solvinix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.solvinix.Ranks;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.config.WeeklyChallenges;
import com.solvinix.data.Companions;
import com.solvinix.data.Cosmetics;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StaffRank;
import com.solvinix.data.StatType;
import com.solvinix.data.Titles;
import com.solvinix.data.VipTier;
import com.solvinix.data.Warp;
import com.solvinix.events.TravelService;
import com.solvinix.events.live.EventLive;
import com.solvinix.integration.HudCreatorIntegration;
import com.solvinix.network.OpenAdminObjectivesPacket;
import com.solvinix.network.OpenManageObjectivesPacket;
import com.solvinix.network.OpenRankScreenPacket;
import com.solvinix.network.SyncPlayerRankPacket;
import com.solvinix.network.SyncRankDefinitionsPacket;
import com.solvinix.permission.RanksPermissionHandler;
import com.solvinix.promotion.PromotionAnnouncer;
import com.solvinix.social.RankGlyphs;
import com.solvinix.social.WelcomeService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Registers the /rank command tree
 */
public class RankCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each branch hands its parsed arguments to a handler below, and the int that handler
        // returns becomes the command result. Nodes without executes, such as submit, set or keys
        // give, only run once their arguments are complete. Three gates are wired here: inspect
        // needs permission level 2 or the ranks.mod.history staff grant, mentor set/clear need
        // mentorStaff, and the whole admin subtree needs level 2. Argument ranges are enforced by
        // Brigadier before any handler runs: 1..30 promotion steps, 10..40 roam blocks, 0..1200
        // VIP months and 1..1_000_000_000 vote keys (0 allowed for set).
        dispatcher.register(Commands.literal("rank")
            // /rank - Show own rank
            .executes(ctx -> showRank(ctx.getSource()))

            // /rank info [player]
            .then(Commands.literal("info")
                .executes(ctx -> showInfo(ctx.getSource(), null))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> showInfo(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))
                )
            )

            // /rank top [stat] - Top ranks, or top 10 for one stat
            .then(Commands.literal("top")
                .executes(ctx -> showTop(ctx.getSource()))
                .then(Commands.argument("stat", StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        // Economy stat names are offered only while the HUD Creator integration
                        // reports available, matching showTopStat, which rejects those names
                        // otherwise. Enum names are lower-cased here and matched
                        // case-insensitively there, so the suggestion round-trips.
                        boolean eco = HudCreatorIntegration.isAvailable();
                        for (StatType t : StatType.values()) {
                            // Suggestion and handler agree on the rule: a stat is listed when
                            // economy is on, or when the stat is not an economy stat.
                            if (eco || !t.isEconomy()) builder.suggest(t.name().toLowerCase());
                        }
                        return builder.buildFuture();
                    })
                    .executes(ctx -> showTopStat(ctx.getSource(), StringArgumentType.getString(ctx, "stat")))
                )
            )

            // /rank check - Force promotion check
            .then(Commands.literal("check")
                .executes(ctx -> forceCheck(ctx.getSource()))
            )

            // /rank objectives - Show next grade objectives
            .then(Commands.literal("objectives")
                .executes(ctx -> showObjectives(ctx.getSource()))
            )

            // /rank submit <objective> - Submit an objective for peer validation
            .then(Commands.literal("submit")
                .then(Commands.argument("objective", StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        // Suggestions run while the player is still typing, so every step guards
                        // against a missing player or record and simply offers nothing.
                        var source = ctx.getSource();
                        if (source.getEntity() instanceof ServerPlayer player) {
                            PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
                            if (data != null) {
                                // Only objectives of the grade right after the current one are
                                // offered, and only those neither validated nor already submitted.
                                // At the top grade nextIndex equals the grade count, so nothing is
                                // suggested.
                                int nextIndex = data.getGradeIndex() + 1;
                                if (nextIndex < Ranks.getGradeLoader().getGradeCount()) {
                                    GradeDefinition nextGrade = Ranks.getGradeLoader().getGrade(nextIndex);
                                    for (ObjectiveDefinition obj : Ranks.getGradeLoader().getObjectivesForGrade(nextGrade.id())) {
                                        if (!data.isObjectiveValidated(obj.id()) && !data.hasSubmission(obj.id())) {
                                            builder.suggest(obj.id());
                                        }
                                    }
                                }
                            }
                        }
                        return builder.buildFuture();
                    })
                    .executes(ctx -> submitObjective(ctx.getSource(), StringArgumentType.getString(ctx, "objective")))
                )
            )

            // /rank unsubmit <objective> - Withdraw own pending submission
            .then(Commands.literal("unsubmit")
                .then(Commands.argument("objective", StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        var source = ctx.getSource();
                        if (source.getEntity() instanceof ServerPlayer player) {
                            PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
                            if (data != null) {
                                // Offers the ids the player has pending as submissions, which are
                                // exactly the keys unsubmitObjective can withdraw.
                                for (String id : data.getSubmissions().keySet()) {
                                    builder.suggest(id);
                                }
                            }
                        }
                        return builder.buildFuture();
                    })
                    .executes(ctx -> unsubmitObjective(ctx.getSource(), StringArgumentType.getString(ctx, "objective")))
                )
            )

            // /rank title - Liste les titres / /rank title set <id> / clear
            .then(Commands.literal("title")
                .executes(ctx -> showTitles(ctx.getSource()))
                .then(Commands.literal("set")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Every title id is listed, locked ones included; setTitle checks the
                            // unlock at run time and fails on a locked title.
                            for (Titles.TitleDef t : Titles.all()) builder.suggest(t.id());
                            return builder.buildFuture();
                        })
                        .executes(ctx -> setTitle(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                    )
                )
                .then(Commands.literal("clear")
                    .executes(ctx -> clearTitle(ctx.getSource()))
                )
            )

            // /rank mentor - parrainage
            .then(Commands.literal("mentor")
                .executes(ctx -> mentorInfo(ctx.getSource()))
                // set / clear : staff uniquement
                .then(Commands.literal("set")
                    .requires(RankCommand::mentorStaff)
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("mentor", EntityArgument.player())
                            .executes(ctx -> setMentor(ctx.getSource(),
                                EntityArgument.getPlayer(ctx, "player"),
                                EntityArgument.getPlayer(ctx, "mentor"))))))
                .then(Commands.literal("clear")
                    .requires(RankCommand::mentorStaff)
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> clearMentor(ctx.getSource(),
                            EntityArgument.getPlayer(ctx, "player")))))
            )

            // /rank weekly - Defi de la semaine
            .then(Commands.literal("weekly")
                .executes(ctx -> showWeekly(ctx.getSource()))
                .then(Commands.literal("claim")
                    .executes(ctx -> claimWeekly(ctx.getSource()))
                )
            )

            // /rank welcome <joueur> - Accueillir un nouveau joueur
            .then(Commands.literal("welcome")
                .then(Commands.argument("player", StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        // Names come from WelcomeService's recent newcomers, but the argument is a
                        // plain word, so any other name can still be typed and
                        // WelcomeService.welcome decides what to do with it.
                        for (String n : WelcomeService.recentNewcomerNames()) builder.suggest(n);
                        return builder.buildFuture();
                    })
                    .executes(ctx -> WelcomeService.welcome(ctx.getSource(),
                        StringArgumentType.getString(ctx, "player")))
                )
            )

            // /rank gg <id> - Feliciter une promotion
            .then(Commands.literal("gg")
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .executes(ctx -> PromotionAnnouncer.gg(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "id")))
                )
            )

            // /rank inspect <joueur> - Dossier staff en lecture seule
            .then(Commands.literal("inspect")
                .requires(src -> src.hasPermission(2)
                    || (src.getEntity() instanceof ServerPlayer p
                    && RanksPermissionHandler.staffGrants(p, "ranks.mod.history")))
                .then(Commands.argument("player", StringArgumentType.word())
                    .suggests(ModerationCommand.SUGGEST_PLAYERS)
                    .executes(ctx -> inspectPlayer(ctx.getSource(), StringArgumentType.getString(ctx, "player")))
                )
            )

            // /rank goto <joueur> - Pars valider chez lui (TP auto de retour X min)
            .then(Commands.literal("goto")
                // /rank goto retour - Retour au point de depart
                .then(Commands.literal("retour")
                    .executes(ctx -> backHome(ctx.getSource()))
                )
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> gotoZone(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))
                )
            )

            // /rank back - Retour au point de depart (alias)
            .then(Commands.literal("back")
                .executes(ctx -> backHome(ctx.getSource()))
            )

            // /rank warp - Annuaire multijoueurs
            .then(Commands.literal("warp")
                .executes(ctx -> listWarps(ctx.getSource()))
                .then(Commands.literal("list")
                    .executes(ctx -> listWarps(ctx.getSource()))
                )
                .then(Commands.literal("create")
                    .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> createWarp(ctx.getSource(), StringArgumentType.getString(ctx, "name")))
                    )
                )
                .then(Commands.literal("tp")
                    .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> tpWarp(ctx.getSource(), StringArgumentType.getString(ctx, "name")))
                    )
                )
                .then(Commands.literal("delete")
                    .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> deleteWarp(ctx.getSource(), StringArgumentType.getString(ctx, "name")))
                    )
                )
                .then(Commands.literal("pin")
                    .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> pinWarp(ctx.getSource(), StringArgumentType.getString(ctx, "name"), true))
                    )
                )
                .then(Commands.literal("unpin")
                    .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> pinWarp(ctx.getSource(), StringArgumentType.getString(ctx, "name"), false))
                    )
                )
                .then(WarpMoveCommands.ownNode())
            )

            // /rank compagnon - Appeler / renvoyer ses compagnons
            .then(Commands.literal("compagnon")
                .executes(ctx -> listCompanions(ctx.getSource()))
                .then(Commands.literal("liste")
                    .executes(ctx -> listCompanions(ctx.getSource()))
                )
                .then(Commands.literal("appeler")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Only owned companions that are not already out and still resolve
                            // through Companions.byId are offered, so ids without a definition
                            // never show up.
                            PlayerRankData d = ownData(ctx.getSource());
                            if (d != null) {
                                for (String id : d.getCompanionsOwned()) {
                                    if (!d.isCompanionActive(id) && Companions.byId(id) != null) builder.suggest(id);
                                }
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> summonCompanionCmd(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                    )
                )
                .then(Commands.literal("renvoyer")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // "tout" comes first because dismissCompanionCmd treats it (and "all")
                            // as dismiss-everything; the remaining entries are the ids currently
                            // active.
                            builder.suggest("tout");
                            PlayerRankData d = ownData(ctx.getSource());
                            if (d != null) {
                                for (String id : d.getActiveCompanions()) builder.suggest(id);
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> dismissCompanionCmd(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                    )
                )
                .then(Commands.literal("distance")
                    .then(Commands.argument("blocs",
                            com.mojang.brigadier.arguments.IntegerArgumentType.integer(10, 40))
                        .executes(ctx -> companionRoamCmd(ctx.getSource(),
                            com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "blocs")))
                    )
                )
            )

            // /rank cosmetic - Cosmetics selection
            .then(Commands.literal("cosmetic")
                .executes(ctx -> showCosmetics(ctx.getSource()))
                .then(Commands.literal("glow")
                    .then(Commands.argument("on", BoolArgumentType.bool())
                        .executes(ctx -> setGlow(ctx.getSource(), BoolArgumentType.getBool(ctx, "on")))
                    )
                )
                .then(Commands.literal("bodyaura")
                    .then(Commands.argument("on", BoolArgumentType.bool())
                        .executes(ctx -> setBodyAura(ctx.getSource(), BoolArgumentType.getBool(ctx, "on"))))
                )
                .then(Commands.literal("particles")
                    .then(Commands.argument("on", BoolArgumentType.bool())
                        .executes(ctx -> setParticles(ctx.getSource(), BoolArgumentType.getBool(ctx, "on")))
                    )
                )
                .then(Commands.literal("aura")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // "grade" is not an aura id: setAura maps it to -1, which drops any
                            // custom colour and falls back to the grade colour.
                            builder.suggest("grade");
                            for (Cosmetics.AuraColor a : Cosmetics.auras()) builder.suggest(a.id());
                            return builder.buildFuture();
                        })
                        .executes(ctx -> setAura(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                    )
                )
                .then(Commands.literal("gem")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (Cosmetics.GemStyle g : Cosmetics.gems()) builder.suggest(g.id());
                            return builder.buildFuture();
                        })
                        .executes(ctx -> setGem(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                    )
                )
                .then(Commands.literal("trail")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Trail, ground, body, kill and action suggestions list every id
                            // regardless of phase or individual unlocks; the matching setter
                            // enforces those rules.
                            for (Cosmetics.Trail t : Cosmetics.trails()) builder.suggest(t.id());
                            return builder.buildFuture();
                        })
                        .executes(ctx -> setTrail(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                    )
                )
                .then(Commands.literal("ground")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (Cosmetics.Ground g : Cosmetics.grounds()) builder.suggest(g.id());
                            return builder.buildFuture();
                        })
                        .executes(ctx -> setGround(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                    )
                )
                .then(Commands.literal("body")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (Cosmetics.Body b : Cosmetics.bodies()) builder.suggest(b.id());
                            return builder.buildFuture();
                        })
                        .executes(ctx -> setBody(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                    )
                )
                .then(Commands.literal("kill")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (Cosmetics.Kill kl : Cosmetics.kills()) builder.suggest(kl.id());
                            return builder.buildFuture();
                        })
                        .executes(ctx -> setKill(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                    )
                )
                .then(Commands.literal("action")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (Cosmetics.Action ac : Cosmetics.actions()) builder.suggest(ac.id());
                            return builder.buildFuture();
                        })
                        .executes(ctx -> setAction(ctx.getSource(), StringArgumentType.getString(ctx, "id")))
                    )
                )
            )

            // /rank admin - ADMIN ONLY
            .then(Commands.literal("admin")
                .requires(src -> src.hasPermission(2))
                    // Villes
                    .then(com.solvinix.town.TownCommands.build())
                    // Animations d'entites
                    .then(com.solvinix.town.AnimCommands.build())
                    // Stats de presence des joueurs
                    .then(com.solvinix.tracking.ActivityCommand.build())
                    // Economie
                    .then(com.solvinix.economy.EconomyCommand.build())
                    // Tablist
                    .then(com.solvinix.social.TablistService.command())
                    // Carte
                    .then(com.solvinix.map.MapCommands.build())
                    // PNJ cadeau
                    .then(com.solvinix.npc.GiftNpcCommands.build())
                    // /rank admin set <player> <grade>
                    .then(Commands.literal("set")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Grade ids in loader order; setGrade turns the chosen id back
                                    // into an index and fails on anything else.
                                    for (GradeDefinition g : Ranks.getGradeLoader().getGrades()) {
                                        builder.suggest(g.id());
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> setGrade(
                                    ctx.getSource(),
                                    EntityArgument.getPlayer(ctx, "player"),
                                    StringArgumentType.getString(ctx, "grade")
                                ))
                            )
                        )
                    )
                    // /rank admin promote <players> [grades] — forcer la promotion
                    .then(Commands.literal("promote")
                        .then(Commands.argument("players", EntityArgument.players())
                            .executes(ctx -> forcePromote(ctx.getSource(), EntityArgument.getPlayers(ctx, "players"), 1))
                            .then(Commands.argument("grades", IntegerArgumentType.integer(1, 30))
                                .executes(ctx -> forcePromote(ctx.getSource(), EntityArgument.getPlayers(ctx, "players"), IntegerArgumentType.getInteger(ctx, "grades"))))
                        )
                    )
                    // /rank admin reset <player>
                    .then(Commands.literal("reset")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> resetPlayer(
                                ctx.getSource(),
                                EntityArgument.getPlayer(ctx, "player")
                            ))
                        )
                    )
                    // /rank admin newcomer <player> on|off — reapply/hide the Nouveau bandeau.
                    .then(Commands.literal("newcomer")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.literal("off")
                                .executes(ctx -> newcomerTag(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), false)))
                            .then(Commands.literal("on")
                                .executes(ctx -> newcomerTag(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), true)))
                        )
                    )
                    // /rank admin keys give|take|set|get <player> [amount] — Clefs de Vote.
                    .then(Commands.literal("keys")
                        .then(Commands.literal("give")
                            .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("amount", LongArgumentType.longArg(1, 1_000_000_000L))
                                    .executes(ctx -> voteKeys(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "give", LongArgumentType.getLong(ctx, "amount")))))
                        )
                        .then(Commands.literal("take")
                            .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("amount", LongArgumentType.longArg(1, 1_000_000_000L))
                                    .executes(ctx -> voteKeys(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "take", LongArgumentType.getLong(ctx, "amount")))))
                        )
                        .then(Commands.literal("set")
                            .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("amount", LongArgumentType.longArg(0, 1_000_000_000L))
                                    .executes(ctx -> voteKeys(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "set", LongArgumentType.getLong(ctx, "amount")))))
                        )
                        .then(Commands.literal("get")
                            .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> voteKeys(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "get", 0))))
                    )
                    // /rank admin reload
                    .then(Commands.literal("reload")
                        .executes(ctx -> reloadConfig(ctx.getSource()))
                    )
                    // ── Grade & role editors ("Gestion des grades et des rôles")
                    .then(com.solvinix.editor.EditorCommands.grades())
                    .then(com.solvinix.editor.EditorCommands.role())
                    // /rank admin manage - Ouvrir GUI gestion objectifs
                    .then(Commands.literal("manage")
                        .executes(ctx -> openManageObjectives(ctx.getSource()))
                    )
                    // /rank admin validate <player> <objective>
                    .then(Commands.literal("validate")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("objective", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Lists objectives of every grade, not only the target's next
                                    // one, because validateObjective accepts any known objective
                                    // id.
                                    for (ObjectiveDefinition obj : Ranks.getGradeLoader().getAllObjectives()) {
                                        builder.suggest(obj.id());
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> validateObjective(
                                    ctx.getSource(),
                                    EntityArgument.getPlayer(ctx, "player"),
                                    StringArgumentType.getString(ctx, "objective")
                                ))
                            )
                        )
                    )
                    // /rank admin unvalidate <player> <objective>
                    .then(Commands.literal("unvalidate")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("objective", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    for (ObjectiveDefinition obj : Ranks.getGradeLoader().getAllObjectives()) {
                                        builder.suggest(obj.id());
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> unvalidateObjective(
                                    ctx.getSource(),
                                    EntityArgument.getPlayer(ctx, "player"),
                                    StringArgumentType.getString(ctx, "objective")
                                ))
                            )
                        )
                    )
                    // /rank admin objectives <player> - Ouvrir GUI objectifs admin
                    .then(Commands.literal("objectives")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> showPlayerObjectives(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))
                        )
                    )
                    // /rank admin adddays <player> <n> - Ajoute n jours de connexion
                    .then(Commands.literal("adddays")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                .executes(ctx -> addDays(
                                    ctx.getSource(),
                                    EntityArgument.getPlayer(ctx, "player"),
                                    IntegerArgumentType.getInteger(ctx, "count")))
                            )
                        )
                    )
                    // /rank admin permissions [player]
                    .then(Commands.literal("permissions")
                        .executes(ctx -> debugPermissions(ctx.getSource()))
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> debugPlayerPermissions(
                                ctx.getSource(),
                                EntityArgument.getPlayer(ctx, "player")
                            ))
                        )
                    )
                    // /rank admin vip set|remove|pending|mois ...
                    .then(Commands.literal("vip")
                        .then(Commands.literal("set")
                            .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(RankCommand::suggestOnline)
                                .then(Commands.argument("tier", StringArgumentType.word())
                                    .suggests((ctx, builder) -> {
                                        // Fixed tier words passed straight to
                                        // VipDeliveryService.set; the short form passes 0 days and
                                        // the longer form passes the typed day count (at least 1).
                                        builder.suggest("mecene"); builder.suggest("bienfaiteur"); builder.suggest("patron");
                                        return builder.buildFuture();
                                    })
                                    .executes(ctx -> com.solvinix.economy.VipDeliveryService.set(
                                        ctx.getSource(), StringArgumentType.getString(ctx, "player"),
                                        StringArgumentType.getString(ctx, "tier"), 0))
                                    .then(Commands.argument("days", IntegerArgumentType.integer(1))
                                        .executes(ctx -> com.solvinix.economy.VipDeliveryService.set(
                                            ctx.getSource(), StringArgumentType.getString(ctx, "player"),
                                            StringArgumentType.getString(ctx, "tier"), IntegerArgumentType.getInteger(ctx, "days")))))
                            )
                        )
                        .then(Commands.literal("remove")
                            .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(RankCommand::suggestOnline)
                                .executes(ctx -> com.solvinix.economy.VipDeliveryService.remove(
                                    ctx.getSource(), StringArgumentType.getString(ctx, "player")))))
                        .then(Commands.literal("pending")
                            .executes(ctx -> com.solvinix.economy.VipDeliveryService.list(ctx.getSource())))
                        // Force le solde de mois VIP.
                        .then(Commands.literal("mois")
                            .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(RankCommand::suggestOnline)
                                .then(Commands.argument("months", IntegerArgumentType.integer(0, 1200))
                                    .executes(ctx -> com.solvinix.economy.VipDeliveryService.setMonths(
                                        ctx.getSource(), StringArgumentType.getString(ctx, "player"),
                                        IntegerArgumentType.getInteger(ctx, "months"))))))
                    )
                    // /rank admin staff set <player> <rank> | remove <player>
                    .then(Commands.literal("staff")
                        .then(Commands.literal("set")
                            .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("rank", StringArgumentType.word())
                                    .suggests((ctx, builder) -> {
                                        // NONE is left out because setStaff treats a fromId result
                                        // of NONE as an unknown rank; clearing a role goes through
                                        // staff remove instead.
                                        for (StaffRank r : StaffRank.values()) {
                                            if (r != StaffRank.NONE) builder.suggest(r.getId());
                                        }
                                        return builder.buildFuture();
                                    })
                                    .executes(ctx -> setStaff(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player"),
                                        StringArgumentType.getString(ctx, "rank")))
                                )
                            )
                        )
                        .then(Commands.literal("remove")
                            .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> removeStaff(ctx.getSource(),
                                    EntityArgument.getPlayer(ctx, "player")))
                            )
                        )
                    )
                    // /rank admin peer-cooldown <player> | reset
                    .then(Commands.literal("peer-cooldown")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> showPeerCooldown(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))
                            .then(Commands.literal("reset")
                                .executes(ctx -> resetPeerCooldown(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))
                            )
                        )
                    )
                    // /rank admin audit <player> — Soumissions en cours et objectifs valides par les pairs
                    .then(Commands.literal("audit")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> auditPlayer(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))
                        )
                    )
                    // /rank admin revoke <player> <objective> — Annule une validation pair
                    .then(Commands.literal("revoke")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("objective", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    for (ObjectiveDefinition obj : Ranks.getGradeLoader().getAllObjectives()) {
                                        builder.suggest(obj.id());
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> revokeValidation(ctx.getSource(),
                                    EntityArgument.getPlayer(ctx, "player"),
                                    StringArgumentType.getString(ctx, "objective")))
                            )
                        )
                    )
            )
        );
    }

    /**
     * /rank - Show own rank info
     */
    private static int showRank(CommandSourceStack source) {
        // Only a player source has a record to show; any other source falls through to the failure
        // at the end and returns 0.
        if (source.getEntity() instanceof ServerPlayer player) {
            PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
            if (data == null) {
                source.sendFailure(Component.literal("No rank data found"));
                return 0;
            }

            // The stored grade index is used directly as the loader position, so it has to lie
            // inside the loaded grade list for this lookup to succeed.
            GradeDefinition grade = Ranks.getGradeLoader().getGrade(data.getGradeIndex());
            source.sendSuccess(() -> Component.literal("Your rank: ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(grade.displayName())
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(grade.color())))),
                false);

            // Also send GUI packets
            PacketDistributor.sendToPlayer(player, SyncPlayerRankPacket.create(data));
            // The rank data packet is sent before the request to open the screen, so the record
            // reaches the client first.
            PacketDistributor.sendToPlayer(player, new OpenRankScreenPacket());

            return 1;
        }
        source.sendFailure(Component.literal("This command can only be used by players"));
        return 0;
    }

    /**
     * /rank info [player]
     */
    private static int showInfo(CommandSourceStack source, ServerPlayer target) {
        // Default to self
        if (target == null) {
            // With no player argument the caller is the target; a non-player caller must name a
            // player or the command fails with 0.
            if (source.getEntity() instanceof ServerPlayer player) {
                target = player;
            } else {
                source.sendFailure(Component.literal("Specify a player or use this command as a player"));
                return 0;
            }
        }

        // A named online player can still lack a record, which is reported by name rather than as
        // a generic failure.
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data found for " + target.getName().getString()));
            return 0;
        }

        GradeDefinition grade = Ranks.getGradeLoader().getGrade(data.getGradeIndex());
        // nextGrade stays null at the top grade; the stat loop below then prints bare values with
        // no threshold or percentage.
        int nextIndex = data.getGradeIndex() + 1;
        GradeDefinition nextGrade = (nextIndex < Ranks.getGradeLoader().getGradeCount())
            ? Ranks.getGradeLoader().getGrade(nextIndex) : null;

        // target is reassigned above, so it is not effectively final; this copy is what the
        // message lambda can capture.
        final ServerPlayer finalTarget = target;
        // The supplier builds the whole multi-line message in one component; false keeps it from
        // being echoed to other operators.
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Rank Info: " + finalTarget.getName().getString() + " ===\n")
                .withStyle(ChatFormatting.GOLD);

            // The position is shown one-based: grade index 0 with 12 grades loaded prints (1/12).
            msg.append(Component.literal("Grade: ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(grade.displayName() + " (" + (data.getGradeIndex() + 1) + "/" + Ranks.getGradeLoader().getGradeCount() + ")\n")
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(grade.color())))));

            // The VIP line appears only for a real tier; rankMark picks the glyph for players and
            // the plain symbol for other sources.
            if (data.getVipTier() != VipTier.NONE) {
                var vip = data.getVipTier();
                msg.append(Component.literal("VIP: ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(rankMark(source, RankGlyphs.vip(vip), vip.getColor(), vip.getSymbol()))
                    .append(Component.literal(" " + vip.getDisplayName() + "\n")
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(vip.getColor())))));
            }
            // Supporter months print whenever positive, but the badge suffix is added only when
            // SupporterBadge.level returns a level above 0 for that count.
            if (data.getSupporterMonths() > 0) {
                int lvl = com.solvinix.social.SupporterBadge.level(data.getSupporterMonths());
                msg.append(Component.literal("Soutien: " + data.getSupporterMonths() + " mois"
                        + (lvl > 0 ? " (badge " + com.solvinix.social.SupporterBadge.levelName(lvl) + ")" : "") + "\n")
                    .withStyle(ChatFormatting.GRAY));
            }
            // Any non-NONE role is shown; the label reads "Staff:" only when isStaff() is true and
            // "Role:" for the other ranks.
            if (data.getStaffRank() != StaffRank.NONE) {
                var staff = data.getStaffRank();
                msg.append(Component.literal(staff.isStaff() ? "Staff: " : "Role: ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(rankMark(source, RankGlyphs.staff(staff), staff.getColor(), staff.getSymbol()))
                    .append(Component.literal(" " + staff.getDisplayName() + "\n")
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(staff.getColor())))));
            }

            boolean economyEnabled = HudCreatorIntegration.isAvailable();
            for (StatType type : StatType.values()) {
                // Economy stats are skipped entirely without HUD Creator, the same rule the
                // top-stat suggestions and showTopStat use.
                if (!economyEnabled && type.isEconomy()) continue; // Hide economy stats without HUD Creator
                long value = data.getStat(type);
                String line;
                if (nextGrade != null) {
                    long threshold = nextGrade.getThreshold(type);
                    if (threshold > 0) {
                        // statMet decides first, so a met stat shows 100 whatever the ratio.
                        // Otherwise the share is integer division capped at 100: 250 of 1000 gives
                        // 25, 1500 of 1000 gives 100. Only positive thresholds reach this branch,
                        // which keeps the division away from zero.
                        long pct = nextGrade.statMet(type, data::getStat) ? 100 : Math.min(100, value * 100 / threshold);
                        // %,d inserts grouping separators, so large stat values stay readable in
                        // chat.
                        line = String.format("  %s: %,d / %,d (%d%%)\n", type.getDisplayName(), value, threshold, pct);
                    } else {
                        // A zero or negative threshold means the next grade does not ask for this
                        // stat, so only the value is shown.
                        line = String.format("  %s: %,d\n", type.getDisplayName(), value);
                    }
                } else {
                    line = String.format("  %s: %,d\n", type.getDisplayName(), value);
                }
                msg.append(Component.literal(line).withStyle(ChatFormatting.WHITE));
            }

            return msg;
        }, false);

        return 1;
    }

    /**
     * /rank top - Show top 10 players
     */
    private static int showTop(CommandSourceStack source) {
        RanksDatabase database = Ranks.getDatabase();
        // The loaded records are copied before sorting so the database's own collection is never
        // reordered. Only records currently loaded are ranked, unlike showTopStat, which loads
        // every stored profile. List.sort is stable, so players on the same grade keep their
        // loaded order.
        List<PlayerRankData> allPlayers = new ArrayList<>(database.getAllLoaded());

        // Sort by grade index desc
        allPlayers.sort(Comparator.comparingInt(PlayerRankData::getGradeIndex).reversed());

        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Top 10 Ranks ===\n")
                .withStyle(ChatFormatting.GOLD);

            // At most ten lines; with three loaded records the loop prints #1 to #3.
            int count = Math.min(10, allPlayers.size());
            for (int i = 0; i < count; i++) {
                PlayerRankData data = allPlayers.get(i);
                GradeDefinition grade = Ranks.getGradeLoader().getGrade(data.getGradeIndex());
                String line = String.format("#%d ", i + 1);
                msg.append(Component.literal(line).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(data.getPlayerName()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" - ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(grade.displayName())
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(grade.color()))))
                    .append(Component.literal("\n"));
            }

            // Checked after the loop so the empty case adds a hint instead of an empty list under
            // the header.
            if (allPlayers.isEmpty()) {
                msg.append(Component.literal("No players ranked yet.").withStyle(ChatFormatting.GRAY));
            }

            return msg;
        }, false);

        return 1;
    }

    /**
     * /rank check - Force promotion check
     */
    private static int forceCheck(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            // The engine reports whether a promotion happened; on success this handler prints
            // nothing itself and only the no-promotion case gets a message here.
            boolean promoted = Ranks.getPromotionEngine().checkPromotion(player, player.server);
            if (!promoted) {
                source.sendSuccess(() -> Component.literal("No promotion available yet.")
                    .withStyle(ChatFormatting.YELLOW), false);
            }
            // Returns 1 even when no promotion was available, because the check itself ran.
            return 1;
        }
        source.sendFailure(Component.literal("This command can only be used by players"));
        return 0;
    }

    /**
     * /rank objectives - Show next grade objectives (player's own)
     */
    private static int showObjectives(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
            if (data == null) {
                source.sendFailure(Component.literal("No rank data found"));
                return 0;
            }

            // At the last grade there is no next grade, so this is reported as success with 1
            // rather than as a failure.
            int nextIndex = data.getGradeIndex() + 1;
            if (nextIndex >= Ranks.getGradeLoader().getGradeCount()) {
                source.sendSuccess(() -> Component.literal("Grade maximum atteint ! Aucun objectif requis.")
                    .withStyle(ChatFormatting.GOLD), false);
                return 1;
            }

            GradeDefinition nextGrade = Ranks.getGradeLoader().getGrade(nextIndex);
            // Objectives are looked up by the next grade's id; a grade with none produces the "no
            // objective" line below.
            List<ObjectiveDefinition> objectives = Ranks.getGradeLoader().getObjectivesForGrade(nextGrade.id());

            source.sendSuccess(() -> {
                MutableComponent msg = Component.literal("=== Objectifs pour " + nextGrade.displayName() + " ===\n")
                    .withStyle(ChatFormatting.GOLD);

                if (objectives.isEmpty()) {
                    msg.append(Component.literal("  Aucun objectif requis pour ce grade.\n")
                        .withStyle(ChatFormatting.GRAY));
                } else {
                    for (ObjectiveDefinition obj : objectives) {
                        // Validation state is read inside the supplier, at the time the message is
                        // built.
                        boolean validated = data.isObjectiveValidated(obj.id());
                        String icon = validated ? "\u2714 " : "\u2718 "; // checkmark or cross
                        ChatFormatting color = validated ? ChatFormatting.GREEN : ChatFormatting.RED;
                        msg.append(Component.literal("  " + icon + obj.displayName())
                            .withStyle(color));
                        msg.append(Component.literal(" - " + obj.description() + "\n")
                            .withStyle(ChatFormatting.GRAY));
                    }
                }

                return msg;
            }, false);

            return 1;
        }
        source.sendFailure(Component.literal("This command can only be used by players"));
        return 0;
    }

    /**
     * /rank admin validate <player> <objective>
     */
    private static int validateObjective(CommandSourceStack source, ServerPlayer target, String objectiveId) {
        // The objective is checked before the player record, so an unknown id fails even for a
        // player without data.
        ObjectiveDefinition obj = Ranks.getGradeLoader().getObjectiveById(objectiveId);
        if (obj == null) {
            source.sendFailure(Component.literal("Unknown objective: " + objectiveId));
            return 0;
        }

        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data for " + target.getName().getString()));
            return 0;
        }

        // Order matters for the client: the record is changed, the panorama service is told, and
        // only then is the updated record synced to the target.
        data.validateObjective(objectiveId);
        com.solvinix.events.BelvedereService.onObjectiveValidated(target.getUUID(), objectiveId); // panorama
        PacketDistributor.sendToPlayer(target, SyncPlayerRankPacket.create(data));

        // Journal
        source.sendSuccess(() -> Component.literal("Objectif ")
            .withStyle(ChatFormatting.GREEN)
            .append(Component.literal(obj.displayName()).withStyle(ChatFormatting.WHITE))
            .append(Component.literal(" valide pour ").withStyle(ChatFormatting.GREEN))
            .append(Component.literal(target.getName().getString()).withStyle(ChatFormatting.WHITE)),
        true);

        // The target also gets a private confirmation, separate from the operator feedback above.
        target.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
            .append(Component.literal("Objectif valide : ").withStyle(ChatFormatting.GREEN))
            .append(Component.literal(obj.displayName()).withStyle(ChatFormatting.WHITE)));

        return 1;
    }

    /**
     * /rank admin unvalidate <player> <objective>
     */
    private static int unvalidateObjective(CommandSourceStack source, ServerPlayer target, String objectiveId) {
        ObjectiveDefinition obj = Ranks.getGradeLoader().getObjectiveById(objectiveId);
        if (obj == null) {
            source.sendFailure(Component.literal("Unknown objective: " + objectiveId));
            return 0;
        }

        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data for " + target.getName().getString()));
            return 0;
        }

        // Mirrors validateObjective, but calls the panorama removal hook and sends no personal
        // message to the target.
        data.unvalidateObjective(objectiveId);
        com.solvinix.events.BelvedereService.onObjectiveUnvalidated(target.getUUID(), objectiveId); // panorama retiré
        PacketDistributor.sendToPlayer(target, SyncPlayerRankPacket.create(data));

        // Journal
        source.sendSuccess(() -> Component.literal("Objectif ")
            .withStyle(ChatFormatting.RED)
            .append(Component.literal(obj.displayName()).withStyle(ChatFormatting.WHITE))
            .append(Component.literal(" retire pour ").withStyle(ChatFormatting.RED))
            .append(Component.literal(target.getName().getString()).withStyle(ChatFormatting.WHITE)),
        true);

        return 1;
    }

    /**
     * /rank admin objectives <player> - Show visual objectives list (admin GUI)
     */
    private static int showPlayerObjectives(CommandSourceStack source, ServerPlayer target) {
        // The record must exist before either the GUI or the text form can be built.
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data for " + target.getName().getString()));
            return 0;
        }

        // Open GUI for players, text fallback for console
        if (source.getEntity() instanceof ServerPlayer admin) {
            // A player caller gets a GUI packet carrying the target's id, name, grade index and a
            // fresh HashSet copy of the validated objective ids, then the handler returns.
            PacketDistributor.sendToPlayer(admin, new OpenAdminObjectivesPacket(
                target.getUUID(),
                target.getName().getString(),
                data.getGradeIndex(),
                new java.util.HashSet<>(data.getValidatedObjectives())
            ));
            return 1;
        }

        // Console fallback: text dump
        GradeDefinition currentGrade = Ranks.getGradeLoader().getGrade(data.getGradeIndex());
        // The console form lists objectives of every grade, not only the next one, each tagged
        // with its grade id.
        List<ObjectiveDefinition> allObjectives = Ranks.getGradeLoader().getAllObjectives();

        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Objectifs de " + target.getName().getString() + " ===\n")
                .withStyle(ChatFormatting.GOLD);
            msg.append(Component.literal("Grade actuel: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(currentGrade.displayName() + "\n")
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(currentGrade.color())))));
            for (ObjectiveDefinition obj : allObjectives) {
                boolean validated = data.isObjectiveValidated(obj.id());
                String icon = validated ? "\u2714 " : "\u2718 ";
                ChatFormatting color = validated ? ChatFormatting.GREEN : ChatFormatting.RED;
                msg.append(Component.literal("  " + icon + obj.displayName()).withStyle(color));
                msg.append(Component.literal(" [" + obj.gradeId() + "] " + obj.description() + "\n").withStyle(ChatFormatting.GRAY));
            }
            // The first number is the size of the validated set and the second is the count of all
            // loaded objectives.
            msg.append(Component.literal("Objectifs valides: " + data.getValidatedObjectives().size() + " / "
                + allObjectives.size()).withStyle(ChatFormatting.YELLOW));
            return msg;
        }, false);

        return 1;
    }

    /**
     * /rank admin manage - Open the objective management GUI
     */
    private static int openManageObjectives(CommandSourceStack source) {
        // Definitions go out before the open request so the management screen has the current
        // grades, objectives and economy flag when it opens.
        if (source.getEntity() instanceof ServerPlayer admin) {
            // Sync rank definitions first
            PacketDistributor.sendToPlayer(admin, new SyncRankDefinitionsPacket(
                Ranks.getGradeLoader().getGrades(),
                Ranks.getGradeLoader().getAllObjectives(),
                HudCreatorIntegration.isAvailable()
            ));
            // Then open the screen
            PacketDistributor.sendToPlayer(admin, new OpenManageObjectivesPacket());
            return 1;
        }
        source.sendFailure(Component.literal("This command can only be used by players"));
        return 0;
    }

    /** /rank admin newcomer <player> on|off */
    private static int newcomerTag(CommandSourceStack source, ServerPlayer target, boolean on) {
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data for " + target.getName().getString())); return 0; }
        // The name is read once and reused in both failure and success messages.
        String name = target.getName().getString();
        // on→hidden=false (regle automatique), off→hidden=true (masquer)
        if (data.isNewcomerTagHidden() == !on) {
            // Reached when the stored flag already matches the request: on wants hidden=false and
            // off wants hidden=true. Repeating the same subcommand therefore fails with 0 and
            // changes nothing.
            source.sendFailure(Component.literal(on
                    ? "Le bandeau Nouveau de " + name + " suit deja la regle automatique."
                    : "Le bandeau Nouveau de " + name + " est deja masque."));
            return 0;
        }
        // The flag is the inverse of the subcommand, saved immediately and then pushed to the
        // display through the cosmetic refresh hook.
        data.setNewcomerTagHidden(!on);
        Ranks.getDatabase().savePlayerData(data);
        Ranks.onCosmeticChanged(target); // re-sync de l'affichage
        // With the tag back on the automatic rule, NewcomerTag decides whether it actually shows,
        // which picks between the two success texts.
        boolean shown = com.solvinix.social.NewcomerTag.isNewcomer(data);
        source.sendSuccess(() -> Component.literal(on
                ? "Bandeau Nouveau de " + name + " : regle automatique" + (shown ? " (affiche)." : " (plus nouveau : non affiche).")
                : "Bandeau Nouveau de " + name + " masque.").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** /rank admin keys give|take|set|get <player> [amount] — Clefs de Vote. */
    private static int voteKeys(CommandSourceStack source, ServerPlayer target, String op, long amount) {
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data for " + target.getName().getString())); return 0; }
        String name = target.getName().getString();
        // get only reads the balance; it returns before anything is saved, journaled or synced.
        if ("get".equals(op)) {
            source.sendSuccess(() -> Component.literal("🗝 " + name + " : " + data.getVoteKeys() + " Clefs de Vote").withStyle(ChatFormatting.GOLD), false);
            return 1;
        }
        // before and after are read around the change so the journal and messages use the real
        // delta. For example 10 keys with give 5 gives after 15 and delta +5, and take 3 from 15
        // gives after 12 and delta -3.
        long before = data.getVoteKeys();
        switch (op) {
            case "give" -> data.addVoteKeys(amount);
            case "take" -> data.addVoteKeys(-amount);
            // Every op other than give, take and get lands here as set; the command tree only ever
            // passes those four words.
            default     -> data.setVoteKeys(amount);
        }
        long after = data.getVoteKeys();
        // The record is saved right after the change, before any journal entry or message.
        Ranks.getDatabase().savePlayerData(data);
        // A rise is journaled as minted by "admin"; anything else, including no change at all, is
        // journaled as removed with before minus after, which is 0 when nothing changed.
        if (after > before) com.solvinix.economy.EconomyJournal.noteKeysMinted("admin", after - before);
        else com.solvinix.economy.EconomyJournal.noteKeysRemoved(before - after);
        // Only gains are announced to the target; removals and unchanged set operations stay
        // silent for them.
        if (after > before) target.sendSystemMessage(Component.literal("🗝 +" + (after - before) + " Clefs de Vote (total " + after + ").").withStyle(ChatFormatting.GOLD));
        // The vote shop state is refreshed after every give, take or set so the client shows the
        // new balance.
        com.solvinix.events.VoteShopService.syncState(target, data); // re-sync l'etat de la boutique
        // The "+" prefix is added when the delta is zero or positive; a negative delta already
        // carries its own minus sign, e.g. "(-3)".
        source.sendSuccess(() -> Component.literal("Clefs de Vote de " + name + " : " + after + " (" + (after >= before ? "+" : "") + (after - before) + ")").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** /rank admin promote <players> [grades] */
    private static int forcePromote(CommandSourceStack source, java.util.Collection<ServerPlayer> targets, int grades) {
        // done counts players who gained at least one grade; players already at the top contribute
        // nothing.
        int done = 0;
        for (ServerPlayer target : targets) {
            int gained = Ranks.getPromotionEngine().forcePromote(target, target.server, grades);
            if (gained > 0) done++;
        }
        // done is changed inside the loop, so this effectively final copy is what the message
        // lambda captures.
        int n = done;
        if (n == 0) {
            source.sendFailure(Component.literal("Aucune promotion possible (grade maximum ?)."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(n + " joueur(s) promu(s).").withStyle(ChatFormatting.GREEN), true);
        // The command result is the number promoted: three selected players with one already at
        // the top returns 2.
        return n;
    }

    /**
     * /rank admin set <player> <grade>
     */
    private static int setGrade(CommandSourceStack source, ServerPlayer target, String gradeId) {
        // A negative index means the id is not a known grade; the check comes before the player
        // lookup.
        int index = Ranks.getGradeLoader().getGradeIndexById(gradeId);
        if (index < 0) {
            source.sendFailure(Component.literal("Unknown grade: " + gradeId));
            return 0;
        }

        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data for " + target.getName().getString()));
            return 0;
        }

        // The index is written first, then the grade-change hook runs, then companions for the new
        // grade's phase are granted, and the sync packet goes out last so it carries all of it.
        data.setGradeIndex(index);
        Ranks.onGradeChanged(target, index);
        // Compagnons de la nouvelle phase
        GradeDefinition newGrade = Ranks.getGradeLoader().getGrade(index);
        com.solvinix.events.CompanionService.onPhaseReached(target, data, newGrade.phase());
        PacketDistributor.sendToPlayer(target, SyncPlayerRankPacket.create(data));

        GradeDefinition grade = Ranks.getGradeLoader().getGrade(index);
        source.sendSuccess(() -> Component.literal("Set " + target.getName().getString() + "'s rank to ")
            .withStyle(ChatFormatting.GREEN)
            .append(Component.literal(grade.displayName())
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(grade.color())))),
            true);

        return 1;
    }

    /**
     * /rank admin adddays <player> <count> - Bump distinct login days.
     * Fills days from 2000-01-01 into the loginDays set so the distinct-days stat updates.
     */
    private static int addDays(CommandSourceStack source, ServerPlayer target, int count) {
        // Login days are stored as ISO date strings in a set, and the distinct-days stat is
        // derived from that set's size.
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("Aucune donnee pour " + target.getName().getString()));
            return 0;
        }
        int added = 0;
        // Dates are generated from a fixed starting day onward, purely as set entries for counting
        // distinct days.
        java.time.LocalDate date = java.time.LocalDate.of(2000, 1, 1);
        while (added < count) {
            String day = date.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
            // add returns false for a day already present, so only new days count toward the
            // total. If the first generated day is already stored and count is 2, that day is
            // skipped and the next two are added.
            if (data.getLoginDays().add(day)) added++;
            date = date.plusDays(1);
        }
        // The stat is overwritten with the set size rather than incremented, keeping the two in
        // step.
        data.setStat(StatType.DISTINCT_LOGIN_DAYS, data.getLoginDays().size());
        PacketDistributor.sendToPlayer(target, SyncPlayerRankPacket.create(data));
        source.sendSuccess(() -> Component.literal("+" + count + " jours de connexion pour "
                + target.getName().getString() + " (total: " + data.getLoginDays().size() + ")")
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** Noms des joueurs en ligne en suggestion */
    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestOnline(
            com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx,
            com.mojang.brigadier.suggestion.SuggestionsBuilder b) {
        // Online players' profile names are offered, but the VIP arguments are plain words, so
        // names of offline players can still be typed.
        for (ServerPlayer p : ctx.getSource().getServer().getPlayerList().getPlayers()) {
            b.suggest(p.getGameProfile().getName());
        }
        return b.buildFuture();
    }

    /** Glyphe quand la source est un joueur, sinon le symbole ASCII (blanc). */
    private static net.minecraft.network.chat.MutableComponent rankMark(CommandSourceStack source,
                                                                        RankGlyphs.Icon icon, int rgb,
                                                                        String fallback) {
        // A null icon or a non-player source gets the plain symbol in white; only players receive
        // the glyph component.
        if (icon == null || !(source.getEntity() instanceof ServerPlayer)) {
            return Component.literal(fallback).withStyle(ChatFormatting.WHITE);
        }
        return RankGlyphs.component(icon, rgb, Style.EMPTY);
    }

    /** /rank admin staff set <player> <rank> : soumis a la matrice d'autorite */
    private static int setStaff(CommandSourceStack source, ServerPlayer target, String rankId) {
        // fromId yields NONE both for unknown ids and for the id of NONE itself, so neither can be
        // assigned here.
        com.solvinix.data.StaffRank rank = com.solvinix.data.StaffRank.fromId(rankId);
        if (rank == com.solvinix.data.StaffRank.NONE) {
            source.sendFailure(Component.literal("Rang staff inconnu : " + rankId
                + ". Utilisez helper, moderateur, admin, developpeur, fondateur ou builder (titre honorifique, aucune permission)."));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) { source.sendFailure(Component.literal("Aucune donnee pour " + target.getName().getString())); return 0; }
        // The authority check runs before anything changes and, when it allows the change, also
        // writes the audit entry.
        if (!staffRuleOk(source, target, data.getStaffRank(), rank)) return 0;

        // Setting the rank, running the staff hook and syncing happen only after the rule check
        // has passed.
        data.setStaffRank(rank);
        Ranks.onStaffChanged(target);
        PacketDistributor.sendToPlayer(target, SyncPlayerRankPacket.create(data));

        source.sendSuccess(() -> Component.literal("Rang staff de " + target.getName().getString() + " defini a ")
            .withStyle(ChatFormatting.GREEN)
            .append(Component.literal(rank.getDisplayName())
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rank.getColor())))), true);
        // The target gets a message with the role glyph and coloured name, in addition to the
        // operator feedback.
        target.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
            .append(Component.literal("Vous etes maintenant ").withStyle(ChatFormatting.GREEN))
            .append(RankGlyphs.staffComponent(rank))
            .append(Component.literal(" " + rank.getDisplayName())
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rank.getColor())))));
        return 1;
    }

    /** Matrice d'autorité : {@code true} = autorisé (et journalisé), sinon message d'échec envoyé. */
    private static boolean staffRuleOk(CommandSourceStack source, ServerPlayer target,
                                       com.solvinix.data.StaffRank from, com.solvinix.data.StaffRank to) {
        // Founder count is read from the server each time, so a refusal can depend on how many
        // founders currently exist.
        int founders = com.solvinix.editor.GradeEditorService.founderCount(source.getServer());
        // self is true only when a player acts on their own record; console sources are never
        // self.
        boolean self = source.getEntity() instanceof ServerPlayer sp && sp.getUUID().equals(target.getUUID());
        // A null refusal means allowed; otherwise its text is shown to the caller and false is
        // returned.
        String refusal = com.solvinix.moderation.StaffRules.memberRefusal(
            com.solvinix.editor.EditorCommands.level(source), self, from, to, founders);
        if (refusal != null) {
            source.sendFailure(Component.literal(refusal));
            return false;
        }
        // The audit entry records actor (null for non-players), target, "role.member" and "<from>
        // -> <to>", with "aucun" standing in for NONE on either side.
        com.solvinix.moderation.StaffAudit.record(
            source.getEntity() instanceof ServerPlayer sp ? sp.getUUID() : null, source.getTextName(),
            target.getUUID(), target.getName().getString(), "role.member",
            (from == com.solvinix.data.StaffRank.NONE ? "aucun" : from.getId()) + " -> "
                + (to == com.solvinix.data.StaffRank.NONE ? "aucun" : to.getId()), "cmd");
        return true;
    }

    /** /rank admin staff remove <player> : soumis a la matrice d'autorite */
    private static int removeStaff(CommandSourceStack source, ServerPlayer target) {
        // Unlike setStaff, this needs no rank argument; the target simply has to hold some role
        // other than NONE.
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) { source.sendFailure(Component.literal("Aucune donnee pour " + target.getName().getString())); return 0; }
        if (data.getStaffRank() == com.solvinix.data.StaffRank.NONE) {
            source.sendFailure(Component.literal(target.getName().getString() + " n'a pas de role staff"));
            return 0;
        }
        // The same authority matrix applies, with NONE as the destination rank.
        if (!staffRuleOk(source, target, data.getStaffRank(), com.solvinix.data.StaffRank.NONE)) return 0;
        data.setStaffRank(com.solvinix.data.StaffRank.NONE);
        Ranks.onStaffChanged(target);
        PacketDistributor.sendToPlayer(target, SyncPlayerRankPacket.create(data));
        source.sendSuccess(() -> Component.literal("Rang staff retire pour " + target.getName().getString())
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * /rank admin reset <player>
     */
    private static int resetPlayer(CommandSourceStack source, ServerPlayer target) {
        // Everything below is reset in place on the loaded record and the client is synced once at
        // the end.
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data for " + target.getName().getString()));
            return 0;
        }

        // Grade, VIP tier, VIP expiry and staff role are cleared before the grade-change hook runs
        // with index 0.
        data.setGradeIndex(0);
        data.setVipTier(VipTier.NONE);
        data.setVipExpiry(0L);
        data.setStaffRank(StaffRank.NONE);
        // Parrainage : remise a zero
        com.solvinix.economy.SponsorService.onReset(data);
        Ranks.onGradeChanged(target, 0);
        // Every stat type is zeroed, then visited chunks, login days and validated objectives are
        // cleared.
        for (StatType type : StatType.values()) {
            data.setStat(type, 0);
        }
        data.getVisitedChunks().clear();
        data.getLoginDays().clear();
        // The newcomer tag is forced hidden, so a reset player does not show as new again.
        data.setNewcomerTagHidden(true); // n'est plus Nouveau
        data.getValidatedObjectives().clear();

        PacketDistributor.sendToPlayer(target, SyncPlayerRankPacket.create(data));

        source.sendSuccess(() -> Component.literal("Reset " + target.getName().getString() + "'s rank data")
            .withStyle(ChatFormatting.GREEN), true);

        return 1;
    }

    /**
     * /rank admin permissions - Diagnostic: show active handler, registered nodes, and config
     */
    private static int debugPermissions(CommandSourceStack source) {
        // Any exception from the permission API becomes a failure message; the handler still
        // returns 1 either way.
        try {
            ResourceLocation activeHandlerId = PermissionAPI.getActivePermissionHandler();
            Collection<PermissionNode<?>> registeredNodes = PermissionAPI.getRegisteredNodes();

            // Compares the active handler id with the Ranks handler id; a null active id counts as
            // false.
            boolean isRanksHandler = activeHandlerId != null && activeHandlerId.equals(RanksPermissionHandler.IDENTIFIER);

            // Build diagnostic message
            source.sendSuccess(() -> {
                MutableComponent msg = Component.literal("=== Permission Debug ===\n")
                    .withStyle(ChatFormatting.GOLD);

                msg.append(Component.literal("Handler: ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal((activeHandlerId != null ? activeHandlerId.toString() : "null") + "\n")
                        .withStyle(ChatFormatting.WHITE));

                msg.append(Component.literal("Is Ranks handler: ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(isRanksHandler + "\n")
                        .withStyle(isRanksHandler ? ChatFormatting.GREEN : ChatFormatting.RED));

                msg.append(Component.literal("Registered nodes (" + registeredNodes.size() + "):\n")
                    .withStyle(ChatFormatting.YELLOW));
                for (PermissionNode<?> node : registeredNodes) {
                    // Boolean and integer nodes get short labels; any other type falls back to its
                    // toString.
                    String typeName = node.getType() == PermissionTypes.BOOLEAN ? "BOOL" :
                                      node.getType() == PermissionTypes.INTEGER ? "INT" :
                                      node.getType().toString();
                    // Integer nodes are coloured differently from the rest so they stand out in
                    // the list.
                    ChatFormatting typeColor = node.getType() == PermissionTypes.INTEGER ?
                                               ChatFormatting.AQUA : ChatFormatting.WHITE;
                    msg.append(Component.literal("  [" + typeName + "] " + node.getNodeName() + "\n")
                        .withStyle(typeColor));
                }

                // Show VIP permissions config
                Map<String, List<String>> vipPerms = Ranks.getConfig().getVipPermissions();
                msg.append(Component.literal("\nConfig vipPermissions:\n")
                    .withStyle(ChatFormatting.YELLOW));
                // Each configured VIP key is printed with its permission list exactly as
                // configured.
                for (Map.Entry<String, List<String>> entry : vipPerms.entrySet()) {
                    msg.append(Component.literal("  " + entry.getKey() + ": " + entry.getValue() + "\n")
                        .withStyle(ChatFormatting.WHITE));
                }

                // Show Staff permissions config
                Map<String, List<String>> staffPerms = Ranks.getConfig().getStaffPermissions();
                msg.append(Component.literal("\nConfig staffPermissions:\n")
                    .withStyle(ChatFormatting.YELLOW));
                for (Map.Entry<String, List<String>> entry : staffPerms.entrySet()) {
                    msg.append(Component.literal("  " + entry.getKey() + ": " + entry.getValue() + "\n")
                        .withStyle(ChatFormatting.WHITE));
                }

                return msg;
            }, false);

        } catch (Exception e) {
            source.sendFailure(Component.literal("Error: " + e.getMessage()));
        }

        return 1;
    }

    /**
     * /rank admin permissions <player> - Show active permissions for a player
     */
    private static int debugPlayerPermissions(CommandSourceStack source, ServerPlayer target) {
        // The debug view needs the target's record for the tier and role lines it prints.
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data for " + target.getName().getString()));
            return 0;
        }

        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== VIP Debug: " + target.getName().getString() + " ===\n")
                .withStyle(ChatFormatting.GOLD);

            // Player data
            msg.append(Component.literal("VIP Tier: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(data.getVipTier().getId() + " (ordinal=" + data.getVipTier().ordinal() + ")\n")
                    .withStyle(data.getVipTier() != VipTier.NONE ? ChatFormatting.GREEN : ChatFormatting.RED));

            // An expiry of 0 is shown as "permanent"; any other value is printed raw.
            msg.append(Component.literal("VIP Expiry: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(data.getVipExpiry() == 0 ? "permanent" : String.valueOf(data.getVipExpiry())).append(Component.literal("\n"))
                    .withStyle(ChatFormatting.WHITE));

            msg.append(Component.literal("Staff Rank: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(data.getStaffRank().getId() + " (ordinal=" + data.getStaffRank().ordinal() + ")\n")
                    .withStyle(data.getStaffRank() != StaffRank.NONE ? ChatFormatting.GREEN : ChatFormatting.RED));

            // Resolve what permissions they should have
            Map<String, List<String>> vipPerms = Ranks.getConfig().getVipPermissions();
            msg.append(Component.literal("Effective permissions:\n")
                .withStyle(ChatFormatting.YELLOW));

            // VIP tiers (cumulative)
            for (VipTier tier : VipTier.values()) {
                // VIP grants are cumulative by enum order: every tier other than NONE whose
                // ordinal is at or below the player's counts. A player on the third declared tier
                // lists the permissions of every lower non-NONE tier plus their own.
                if (tier != VipTier.NONE && tier.ordinal() <= data.getVipTier().ordinal()) {
                    List<String> perms = vipPerms.get(tier.getId());
                    if (perms != null) {
                        for (String perm : perms) {
                            msg.append(Component.literal("  [vip:" + tier.getId() + "] " + perm + "\n")
                                .withStyle(ChatFormatting.GREEN));
                        }
                    }
                }
            }

            // Staff tiers (hierarchical)
            Map<String, List<String>> staffPerms = Ranks.getConfig().getStaffPermissions();
            for (StaffRank r : StaffRank.values()) {
                // Staff grants follow inherits(), so each rank the player's rank inherits
                // contributes its configured list.
                if (data.getStaffRank().inherits(r)) {
                    List<String> perms = staffPerms.get(r.getId());
                    if (perms != null) {
                        for (String perm : perms) {
                            msg.append(Component.literal("  [staff:" + r.getId() + "] " + perm + "\n")
                                .withStyle(ChatFormatting.GREEN));
                        }
                    }
                }
            }

            // Also query NeoForge API for all registered nodes to see live permission values
            Collection<PermissionNode<?>> registeredNodes = PermissionAPI.getRegisteredNodes();
            msg.append(Component.literal("\nLive permission query:\n")
                .withStyle(ChatFormatting.YELLOW));
            for (PermissionNode<?> node : registeredNodes) {
                // Each node is queried in its own try, so one failing node prints ERROR without
                // stopping the rest.
                try {
                    Object value = PermissionAPI.getPermission(target, node);
                    // Here every non-integer node is labelled BOOL, unlike the server-wide list,
                    // which falls back to the type name.
                    String typeName = node.getType() == PermissionTypes.INTEGER ? "INT" : "BOOL";
                    // A node counts as granted when it is Boolean true or an Integer above zero;
                    // anything else prints in grey.
                    boolean isGranted = (value instanceof Boolean b && b) || (value instanceof Integer i && i > 0);
                    ChatFormatting color = isGranted ? ChatFormatting.GREEN : ChatFormatting.GRAY;
                    msg.append(Component.literal("  [" + typeName + "] " + node.getNodeName() + " = " + value + "\n")
                        .withStyle(color));
                } catch (Exception e) {
                    msg.append(Component.literal("  " + node.getNodeName() + " = ERROR\n")
                        .withStyle(ChatFormatting.RED));
                }
            }

            return msg;
        }, false);

        return 1;
    }

    /**
     * /rank admin peer-cooldown <player> - Afficher les votes peer restants du joueur
     */
    private static int showPeerCooldown(CommandSourceStack source, ServerPlayer target) {
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("Aucune donnee pour " + target.getName().getString()));
            return 0;
        }
        // The daily budget comes from the peer validation service, and today's usage is keyed by
        // today's ISO date string.
        int budget = com.solvinix.promotion.PeerValidationService.dailyBudget(data);
        int used = data.getVotesUsedToday(java.time.LocalDate.now().toString());
        int rep = data.getValidatorReputation();
        int threshold = Ranks.getConfig().getPeerValidationReputationThreshold();
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Validateur: " + target.getName().getString() + " ===\n")
                .withStyle(ChatFormatting.GOLD);
            // A reputation below the configured threshold is flagged in red as blocking votes.
            msg.append(Component.literal("Reputation: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(rep + "/100" + (rep < threshold ? " (sous le seuil, vote bloque)" : "") + "\n")
                    .withStyle(rep < threshold ? ChatFormatting.RED : ChatFormatting.WHITE));
            msg.append(Component.literal("Points de validation aujourd'hui: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(used + " / " + budget + " utilises\n")
                    .withStyle(ChatFormatting.WHITE));
            var cfg = Ranks.getConfig();
            // The cost bands are derived from the config gaps. With a mid gap of 2 and a far gap
            // of 4 the bands read far ">=4", mid "2-3" and near "0-1". With an above-far gap of 3
            // they read "1-2 below" and "3+ below".
            msg.append(Component.literal("Cout d'un vote: "
                    + cfg.getPeerValidationCostFar() + " (>=" + cfg.getPeerValidationCostFarGap() + " d'avance) / "
                    + cfg.getPeerValidationCostMid() + " (" + cfg.getPeerValidationCostMidGap() + "-"
                    + (cfg.getPeerValidationCostFarGap() - 1) + ") / "
                    + cfg.getPeerValidationCostNear() + " (0-" + (cfg.getPeerValidationCostMidGap() - 1) + ") / "
                    + cfg.getPeerValidationCostAboveMid() + " (1-" + (cfg.getPeerValidationCostAboveFarGap() - 1) + " dessous) / "
                    + cfg.getPeerValidationCostAboveFar() + " (" + cfg.getPeerValidationCostAboveFarGap() + "+ dessous)")
                .withStyle(ChatFormatting.DARK_GRAY));
            return msg;
        }, false);
        return 1;
    }

    /**
     * /rank admin peer-cooldown <player> reset - Réinitialiser le quota de votes du jour
     */
    private static int resetPeerCooldown(CommandSourceStack source, ServerPlayer target) {
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("Aucune donnee pour " + target.getName().getString()));
            return 0;
        }
        // Clears today's vote usage and sets reputation to 100, which the displays above treat as
        // the top of the scale.
        data.resetDailyVotes();
        data.setValidatorReputation(100); // rend le droit de voter (reputation + quota)
        source.sendSuccess(() -> Component.literal("Quota de votes et reputation reinitialises pour " + target.getName().getString())
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * /rank submit <objective> - Soumettre un objectif pour validation par les pairs
     */
    private static int submitObjective(CommandSourceStack source, String objectiveId) {
        // Submissions belong to the calling player, so any other source is refused.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data found"));
            return 0;
        }
        // The service decides the outcome; anything except SUBMITTED is mapped to a message and
        // returns 0.
        var result = com.solvinix.promotion.PeerValidationService.submit(data, objectiveId, player);
        if (result != com.solvinix.promotion.PeerValidationService.Result.SUBMITTED) {
            // The named results get specific texts; any other result falls to the generic message.
            String msg = switch (result) {
                case ALREADY_SUBMITTED -> "Tu as deja soumis cet objectif.";
                case ALREADY_VALIDATED -> "Cet objectif est deja valide.";
                case OBJECTIVE_NOT_FOR_NEXT_GRADE -> "Cet objectif n'est pas requis pour ton prochain grade.";
                case OBJECTIVE_NOT_FOUND -> "Objectif introuvable : " + objectiveId;
                case NO_BELVEDERE -> "Cree d'abord ton panorama (bouton Creer de l'objectif).";
                default -> "Impossible de soumettre cet objectif.";
            };
            com.solvinix.promotion.ValidationChat.error(player, msg);
            return 0;
        }
        // A missing definition falls back to the raw id for display.
        ObjectiveDefinition obj = Ranks.getGradeLoader().getObjectiveById(objectiveId);
        String name = obj != null ? obj.displayName() : objectiveId;
        // The progress shown starts at 0 of the quorum, since nobody has voted on a fresh
        // submission.
        int quorum = com.solvinix.promotion.PeerValidationService.getQuorum();
        com.solvinix.promotion.ValidationChat.send(player,
                com.solvinix.promotion.ValidationChat.line()
                        .append(com.solvinix.promotion.ValidationChat.obj(name))
                        .append(com.solvinix.promotion.ValidationChat.good(" soumis ici"))
                        .append(com.solvinix.promotion.ValidationChat.sep())
                        .append(com.solvinix.promotion.ValidationChat.progress(0, quorum))
                        .append(com.solvinix.promotion.ValidationChat.sep())
                        .append(com.solvinix.promotion.ValidationChat.text("il faut " + quorum + " validateurs sur place")));
        return 1;
    }

    /**
     * /rank unsubmit <objective> - Retirer ta propre soumission en attente
     */
    private static int unsubmitObjective(CommandSourceStack source, String objectiveId) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data found"));
            return 0;
        }
        // Any result other than UNSUBMITTED is reported as "not submitted", whatever the service's
        // reason.
        var result = com.solvinix.promotion.PeerValidationService.unsubmit(data, objectiveId);
        if (result != com.solvinix.promotion.PeerValidationService.Result.UNSUBMITTED) {
            com.solvinix.promotion.ValidationChat.error(player, "Tu n'avais pas soumis cet objectif.");
            return 0;
        }
        ObjectiveDefinition obj = Ranks.getGradeLoader().getObjectiveById(objectiveId);
        com.solvinix.promotion.ValidationChat.send(player,
                com.solvinix.promotion.ValidationChat.line()
                        .append(com.solvinix.promotion.ValidationChat.obj(obj != null ? obj.displayName() : objectiveId))
                        .append(com.solvinix.promotion.ValidationChat.warn(" retire de la validation")));
        return 1;
    }

    /**
     * /rank inspect <joueur> — dossier staff en lecture seule (écran graphique).
     * Inspecte aussi les joueurs hors-ligne.
     */
    private static int inspectPlayer(CommandSourceStack source, String name) {
        // The dossier is a GUI screen, so only player sources can use it.
        if (!(source.getEntity() instanceof ServerPlayer staff)) {
            source.sendFailure(Component.literal("Commande en jeu uniquement (ecran graphique)."));
            return 0;
        }
        // The name is resolved to a profile, then loaded from storage, so offline players can be
        // inspected too; either step failing gives the unknown-player message.
        var gp = ModerationCommand.resolve(source.getServer(), name);
        PlayerRankData data = gp != null ? Ranks.getDatabase().loadOffline(gp.getId()) : null;
        if (data == null) {
            source.sendFailure(Component.literal("Joueur inconnu : " + name + " (jamais connecte ?)")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Met à jour les droits staff du client puis ouvre le dossier
        com.solvinix.network.StaffCapsPacket.sendTo(staff);
        // Staff capabilities are sent first, then the inspection response built for this staff
        // member.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(staff,
                com.solvinix.network.InspectResponsePacket.buildFor(staff, data, source.getServer()));
        return 1;
    }

    /**
     * /rank admin audit <player> — Soumissions en cours et validateurs (pairs par objectif)
     */
    private static int auditPlayer(CommandSourceStack source, ServerPlayer target) {
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("Aucune donnee pour " + target.getName().getString()));
            return 0;
        }
        // The quorum is read once and shown as the denominator for every pending submission.
        int quorum = com.solvinix.promotion.PeerValidationService.getQuorum();
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Audit validation: " + target.getName().getString() + " ===\n")
                .withStyle(ChatFormatting.GOLD);
            msg.append(Component.literal("Reputation validateur: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(data.getValidatorReputation() + "/100\n").withStyle(ChatFormatting.WHITE));
            msg.append(Component.literal("Soumissions en cours:\n").withStyle(ChatFormatting.AQUA));
            if (data.getSubmissions().isEmpty()) {
                msg.append(Component.literal("  (aucune)\n").withStyle(ChatFormatting.DARK_GRAY));
            } else {
                for (var e : data.getSubmissions().entrySet()) {
                    var s = e.getValue();
                    // Each line shows approvals over quorum, rejections, and the submission's
                    // coordinates and dimension.
                    msg.append(Component.literal("  " + e.getKey() + " : " + s.approvals() + "/" + quorum
                            + " pour, " + s.rejections() + " contre"
                            + "  @ " + s.x + "," + s.y + "," + s.z + " (" + s.dimension + ")\n")
                        .withStyle(ChatFormatting.GRAY));
                }
            }
            msg.append(Component.literal("Objectifs valides par les pairs:\n").withStyle(ChatFormatting.AQUA));
            // Peer-validated objectives are listed with the number of recorded voters, not their
            // names.
            if (data.getObjectiveVoters().isEmpty()) {
                msg.append(Component.literal("  (aucun)").withStyle(ChatFormatting.DARK_GRAY));
            } else {
                for (var e : data.getObjectiveVoters().entrySet()) {
                    msg.append(Component.literal("  " + e.getKey() + " : " + e.getValue().size() + " validateur(s)\n")
                        .withStyle(ChatFormatting.GRAY));
                }
            }
            return msg;
        }, false);
        return 1;
    }

    /**
     * /rank admin revoke <player> <objective> — Rollback d'une validation pair
     */
    private static int revokeValidation(CommandSourceStack source, ServerPlayer target, String objectiveId) {
        PlayerRankData data = Ranks.getDatabase().get(target.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("Aucune donnee pour " + target.getName().getString()));
            return 0;
        }
        // revoke returns the voters of the revoked validation; the record is synced to the target
        // right after.
        java.util.List<java.util.UUID> voters = com.solvinix.promotion.PeerValidationService.revoke(data, objectiveId);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(target,
                com.solvinix.network.SyncPlayerRankPacket.create(data));
        ObjectiveDefinition revokedObj = Ranks.getGradeLoader().getObjectiveById(objectiveId);
        String revokedName = revokedObj != null ? revokedObj.displayName() : objectiveId;
        // The wording follows the voter count: more than one gives the plural text, and one or
        // zero give the singular.
        source.sendSuccess(() -> com.solvinix.promotion.ValidationChat.line()
            .append(com.solvinix.promotion.ValidationChat.obj(revokedName))
            .append(com.solvinix.promotion.ValidationChat.text(" de "))
            .append(com.solvinix.promotion.ValidationChat.name(target.getName().getString()))
            .append(com.solvinix.promotion.ValidationChat.warn(" : validation revoquee"))
            .append(com.solvinix.promotion.ValidationChat.sep())
            .append(com.solvinix.promotion.ValidationChat.bad(voters.size()
                + (voters.size() > 1 ? " validateurs penalises" : " validateur penalise"))), true);
        return 1;
    }

    /**
     * /rank top <stat> - Classement pour une stat précise
     */
    private static int showTopStat(CommandSourceStack source, String statName) {
        // Matches enum constant names case-insensitively, so "blocks_mined" and "BLOCKS_MINED"
        // resolve alike.
        StatType found = null;
        for (StatType t : StatType.values()) {
            if (t.name().equalsIgnoreCase(statName)) { found = t; break; }
        }
        // An economy stat without HUD Creator is reported as unknown, just like a typo.
        if (found == null || (found.isEconomy() && !com.solvinix.integration.HudCreatorIntegration.isAvailable())) {
            source.sendFailure(Component.literal("Stat inconnue: " + statName));
            return 0;
        }
        // found is assigned in the loop, so this effectively final copy is what the comparator and
        // message capture.
        StatType stat = found;
        // Tous les profils enregistres
        List<PlayerRankData> all = Ranks.getDatabase().loadAllProfiles();
        // Ranks every stored profile, not only loaded ones, by this stat in descending order
        // before the top ten are printed.
        all.sort(Comparator.comparingLong((PlayerRankData d) -> d.getStat(stat)).reversed());
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Top 10 — " + stat.getDisplayName() + " ===\n")
                .withStyle(ChatFormatting.GOLD);
            int count = Math.min(10, all.size());
            for (int i = 0; i < count; i++) {
                PlayerRankData d = all.get(i);
                msg.append(Component.literal(String.format("#%d ", i + 1)).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(d.getPlayerName()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" - ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(String.format("%,d", d.getStat(stat))).withStyle(ChatFormatting.AQUA))
                    .append(Component.literal("\n"));
            }
            if (all.isEmpty()) {
                msg.append(Component.literal("Aucun joueur.").withStyle(ChatFormatting.GRAY));
            }
            return msg;
        }, false);
        return 1;
    }

    /**
     * /rank title - Liste les titres du joueur (verrouillé / débloqué / actif)
     */
    private static int showTitles(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data found"));
            return 0;
        }
        // The cosmetic phase, not the raw grade, decides which titles are unlocked.
        int phase = Ranks.cosmeticPhase(data);
        // An empty selection, as set by clearTitle, matches no title id, so no row gets the arrow.
        String selected = data.getSelectedTitle();
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Titres (/rank titre choisir <id>) ===\n")
                .withStyle(ChatFormatting.GOLD);
            for (Titles.TitleDef t : Titles.all()) {
                boolean unlocked = Titles.isUnlocked(t, data, phase);
                boolean isSel = t.id().equals(selected);
                msg.append(Component.literal(isSel ? "▶ " : "  ")
                    .withStyle(ChatFormatting.GREEN));
                msg.append(Component.literal("«" + t.displayName() + "» ")
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(unlocked ? t.color() : 0x555555))));
                if (unlocked) {
                    msg.append(Component.literal(t.id() + "\n").withStyle(ChatFormatting.DARK_GRAY));
                } else {
                    // earned() titles are unlocked through mentoring rather than by phase, and the
                    // locked note says which applies.
                    msg.append(Component.literal(t.earned()
                            ? "[verrouille - a gagner en parrainant]\n"
                            : "[verrouille - phase " + t.phase() + "]\n")
                        .withStyle(ChatFormatting.DARK_GRAY));
                }
            }
            return msg;
        }, false);
        return 1;
    }

    /**
     * /rank title set <id> - Équipe un titre débloqué
     */
    private static int setTitle(CommandSourceStack source, String id) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data found"));
            return 0;
        }
        // Unknown ids fail before the unlock check, so a typo never reports as locked.
        Titles.TitleDef t = Titles.byId(id);
        if (t == null) {
            source.sendFailure(Component.literal("Titre inconnu: " + id));
            return 0;
        }
        int phase = Ranks.cosmeticPhase(data);
        // Locked titles are refused with the same two explanations as the listing.
        if (!Titles.isUnlocked(t, data, phase)) {
            source.sendFailure(Component.literal(t.earned()
                ? "Titre verrouille (a gagner en parrainant)."
                : "Titre verrouille (phase " + t.phase() + " requise)."));
            return 0;
        }
        // After the selection is stored, PersonaService is told so the displayed title can follow.
        data.setSelectedTitle(id);
        com.solvinix.persona.PersonaService.titleChanged(player.getUUID());
        source.sendSuccess(() -> Component.literal("Titre equipe: «" + t.displayName() + "»")
            .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(t.color()))), false);
        return 1;
    }

    /**
     * /rank title clear - Retire le titre affiché
     */
    private static int clearTitle(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data found"));
            return 0;
        }
        // Clearing stores an empty id, which matches no title, and notifies PersonaService the
        // same way setTitle does.
        data.setSelectedTitle("");
        com.solvinix.persona.PersonaService.titleChanged(player.getUUID());
        source.sendSuccess(() -> Component.literal("Titre retire.")
            .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    // -------------------- Parrainage --------------------

    /** Parrainage : op OU staff ayant ranks.mod.reputation. */
    private static boolean mentorStaff(CommandSourceStack src) {
        // Operators at level 2, or staff whose role grants ranks.mod.reputation, may change
        // mentors; this gates both set and clear.
        return src.hasPermission(2)
            || (src.getEntity() instanceof ServerPlayer p
                && com.solvinix.permission.RanksPermissionHandler.staffGrants(p, "ranks.mod.reputation"));
    }

    /**
     * /rank mentor - Affiche son parrain (par nom si connu).
     */
    private static int mentorInfo(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        // A null mentor gets a hint and still returns 1, since showing "no mentor" is a valid
        // answer.
        java.util.UUID m = data.getMentor();
        if (m == null) {
            source.sendSuccess(() -> Component.literal(
                "Tu n'as pas de parrain. Choisis-en un : /rank parrain choisir")
                .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        // The mentor may be offline, so the record is loaded from storage; if that fails the UUID
        // string is shown instead of a name.
        PlayerRankData md = Ranks.getDatabase().loadOffline(m);
        String name = md != null ? md.getPlayerName() : m.toString();
        source.sendSuccess(() -> Component.literal("Ton parrain : ")
            .withStyle(ChatFormatting.GRAY)
            .append(Component.literal(name).withStyle(ChatFormatting.AQUA)), false);
        return 1;
    }

    /** /rank mentor set <kid> <mentor> : staff uniquement. */
    private static int setMentor(CommandSourceStack source, ServerPlayer kid, ServerPlayer mentor) {
        // Self-mentoring is refused before any record is touched.
        if (kid.getUUID().equals(mentor.getUUID())) {
            source.sendFailure(Component.literal("Un joueur ne peut pas etre son propre parrain."));
            return 0;
        }
        PlayerRankData kd = Ranks.getDatabase().get(kid.getUUID());
        PlayerRankData md = Ranks.getDatabase().get(mentor.getUUID());
        // Both players need a loaded record before they can be linked.
        if (kd == null || md == null) {
            source.sendFailure(Component.literal("Donnees introuvables"));
            return 0;
        }
        // The link is timestamped with the current wall-clock milliseconds.
        com.solvinix.social.MentorService.link(kd, kid.getUUID(), md, mentor.getUUID(), System.currentTimeMillis());
        logMentor(source, kid, "parrain defini", mentor.getName().getString());
        source.sendSuccess(() -> Component.literal("Parrain de " + kid.getName().getString() + " : ")
            .withStyle(ChatFormatting.GREEN)
            .append(Component.literal(mentor.getName().getString()).withStyle(ChatFormatting.AQUA)), true);
        // Both the mentee and the mentor receive their refreshed mentoring state.
        com.solvinix.social.MentorService.sendState(kid, false);
        com.solvinix.social.MentorService.sendState(mentor, false);
        return 1;
    }

    /** /rank mentor clear <kid> : staff uniquement. */
    private static int clearMentor(CommandSourceStack source, ServerPlayer kid) {
        PlayerRankData data = Ranks.getDatabase().get(kid.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        // The previous mentor is read before unlinking so it can go into the log; "-" is logged
        // when there was none.
        java.util.UUID old = data.getMentor();
        com.solvinix.social.MentorService.unlink(data, kid.getUUID());
        logMentor(source, kid, "parrain retire", old != null ? old.toString() : "-");
        source.sendSuccess(() -> Component.literal("Parrain retire pour " + kid.getName().getString() + ".")
            .withStyle(ChatFormatting.GRAY), true);
        // Only the mentee is refreshed; the former mentor is not sent a new state here.
        com.solvinix.social.MentorService.sendState(kid, false);
        return 1;
    }

    /** Journal staff + log serveur pour l'édition de parrainage. */
    private static void logMentor(CommandSourceStack source, ServerPlayer kid, String action, String detail) {
        // Non-player sources are logged as "Console" with a null actor id in the staff audit.
        ServerPlayer staff = source.getEntity() instanceof ServerPlayer sp ? sp : null;
        com.solvinix.moderation.StaffAudit.record(staff != null ? staff.getUUID() : null,
            staff != null ? staff.getName().getString() : "Console", kid.getUUID(),
            kid.getName().getString(), action, detail, "cmd");
        // The same action is also written to the server log with actor, action, target and detail.
        Ranks.LOGGER.info("[parrain] {} : {} pour {} ({})",
            staff != null ? staff.getName().getString() : "Console", action,
            kid.getName().getString(), detail);
    }

    /**
     * /rank weekly - Affiche le défi de la semaine
     */
    private static int showWeekly(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data found"));
            return 0;
        }
        // Claimed status compares the stored claim week with the current week id, so a claim from
        // an earlier week no longer counts.
        String week = WeeklyChallenges.currentWeekId();
        WeeklyChallenges.WeeklyChallenge ch = WeeklyChallenges.current();
        long progress = WeeklyChallenges.progress(data, ch);
        long target = ch.target();
        boolean claimed = week.equals(data.getWeeklyClaimedWeek());
        // Done means progress has reached the target, whatever the claim status.
        boolean done = progress >= target;
        source.sendSuccess(() -> {
            // A non-positive target shows 100; otherwise the percentage is capped, e.g. 30 of 120
            // gives 25 and 200 of 120 gives 100.
            long pct = target > 0 ? Math.min(100, progress * 100 / target) : 100;
            MutableComponent msg = Component.literal("=== Defi de la semaine ===\n")
                .withStyle(ChatFormatting.GOLD);
            msg.append(Component.literal(ch.description() + "\n")
                .withStyle(ChatFormatting.WHITE));
            msg.append(Component.literal(String.format("Progression: %,d / %,d (%d%%)\n",
                    progress, target, pct))
                .withStyle(done ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            // Claimed beats done, so a finished and claimed week shows the already-claimed line.
            if (claimed) {
                msg.append(Component.literal("Recompense deja reclamee cette semaine.")
                    .withStyle(ChatFormatting.GRAY));
            } else if (done) {
                msg.append(Component.literal("Termine ! Utilisez /rank defi recuperer")
                    .withStyle(ChatFormatting.GOLD));
            } else {
                msg.append(Component.literal("Continuez vos efforts !")
                    .withStyle(ChatFormatting.GRAY));
            }
            return msg;
        }, false);
        return 1;
    }

    /**
     * /rank weekly claim - Réclame la récompense hebdomadaire
     */
    private static int claimWeekly(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) {
            source.sendFailure(Component.literal("No rank data found"));
            return 0;
        }
        String week = WeeklyChallenges.currentWeekId();
        WeeklyChallenges.WeeklyChallenge ch = WeeklyChallenges.current();
        long progress = WeeklyChallenges.progress(data, ch);
        // The claim check comes before the progress check, so a second claim in the same week
        // fails even with progress met.
        if (week.equals(data.getWeeklyClaimedWeek())) {
            source.sendFailure(Component.literal("Vous avez deja reclame le defi de cette semaine."));
            return 0;
        }
        if (progress < ch.target()) {
            source.sendFailure(Component.literal(String.format(
                "Objectif non atteint (%,d / %,d).", progress, ch.target())));
            return 0;
        }
        // The challenge's reward command gets every "{player}" replaced with the claimer's name.
        String cmd = ch.rewardCommand().replace("{player}", player.getName().getString());
        // Journaling is opened before the reward runs and closed in the finally block, so it ends
        // even when the command throws.
        com.solvinix.economy.EconomyJournal.begin("defi");
        try {
            // The reward runs from a fresh server source with output suppressed and permission
            // level 4, tagged "defi" for the economy journal.
            source.getServer().getCommands().performPrefixedCommand(
                com.solvinix.economy.EconomyJournal.tag(source.getServer().createCommandSourceStack().withSuppressedOutput().withPermission(4), "defi"), cmd);
        } catch (Exception e) {
            source.sendFailure(Component.literal("Echec de la recompense: " + e.getMessage()));
            return 0;
        } finally { com.solvinix.economy.EconomyJournal.end(); }
        // The week is recorded only after the reward ran without an exception, so a failed reward
        // leaves the claim open.
        data.setWeeklyClaimedWeek(week);
        source.sendSuccess(() -> Component.literal("Defi hebdomadaire reclame — recompense recue !")
            .withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /** /rank goto <joueur> — pars valider chez lui (TP auto de retour X min). */
    private static int gotoZone(CommandSourceStack source, ServerPlayer owner) {
        // The requester travels; owner is the player whose submission they visit.
        if (!(source.getEntity() instanceof ServerPlayer requester)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        // Visiting one's own submission is refused before any data is read.
        if (owner.getUUID().equals(requester.getUUID())) {
            com.solvinix.promotion.ValidationChat.error(requester, "C'est ton propre chantier.");
            return 0;
        }
        PlayerRankData reqData = Ranks.getDatabase().get(requester.getUUID());
        PlayerRankData ownerData = Ranks.getDatabase().get(owner.getUUID());
        if (reqData == null || ownerData == null) {
            com.solvinix.promotion.ValidationChat.error(requester, "Donnees introuvables.");
            return 0;
        }
        // Only the owner's most recently called objective is a target, and only while it is still
        // a pending submission.
        String objId = ownerData.getLastCalledObjectiveId();
        if (objId.isEmpty() || !ownerData.hasSubmission(objId)) {
            com.solvinix.promotion.ValidationChat.error(requester,
                    "Aucune demande de validation active pour " + owner.getName().getString() + ".");
            return 0;
        }
        // Staff skip the phase-gap rule; others must be within the configured number of phases
        // below the owner.
        boolean staff = reqData.getStaffRank().isStaff();
        int reqPhase = Ranks.getGradeLoader().getGrade(reqData.getGradeIndex()).phase();
        int ownerPhase = Ranks.getGradeLoader().getGrade(ownerData.getGradeIndex()).phase();
        if (!staff && !com.solvinix.promotion.PeerValidationService.phaseGapAllows(reqPhase, ownerPhase)) {
            int maxBelow = Ranks.getConfig().getPeerValidationMaxPhasesBelow();
            com.solvinix.promotion.ValidationChat.error(requester, "Tu es trop loin sous ce joueur pour le valider (max "
                    + maxBelow + " phases en dessous).");
            return 0;
        }
        PlayerRankData.Submission s = ownerData.getSubmission(objId);
        // The submission stores its dimension as a string that is resolved to a loaded level; an
        // unresolved level aborts before anything changes.
        net.minecraft.server.level.ServerLevel target = Ranks.levelByDim(s.dimension);
        if (target == null) {
            com.solvinix.promotion.ValidationChat.error(requester, "Dimension du chantier introuvable.");
            return 0;
        }
        // An existing return point is kept, so chaining several gotos still returns to the first
        // starting place.
        if (!reqData.hasReturnPoint()) {
            reqData.setReturnPoint(requester.level().dimension().location().toString(),
                    requester.getX(), requester.getY(), requester.getZ(),
                    requester.getYRot(), requester.getXRot());
        }
        // The goto target links the requester to this owner and objective.
        reqData.setGotoTarget(owner.getUUID(), objId);
        int gotoMin = Ranks.getConfig().getValidationGotoReturnMinutes();
        // The minute count is multiplied as a long, so large configured values cannot overflow
        // int. With an automatic return already set for 3 minutes from now and gotoMin 10, the
        // earlier time is kept; with none set (0 or less), the new time is stored.
        long returnAt = System.currentTimeMillis() + gotoMin * 60_000L;
        if (reqData.getScheduledReturnAt() <= 0 || reqData.getScheduledReturnAt() > returnAt) {
            reqData.setScheduledReturnAt(returnAt); // ne reporte pas un retour déjà plus proche
        }
        // Adding 0.5 on X and Z lands the requester on the centre of the stored block while
        // keeping their current facing.
        requester.teleportTo(target, s.x + 0.5, s.y, s.z + 0.5, requester.getYRot(), requester.getXRot());
        // The travel service is told of the teleport right after it happens.
        com.solvinix.events.TravelService.markTeleported(requester);
        ObjectiveDefinition obj = Ranks.getGradeLoader().getObjectiveById(objId);
        com.solvinix.promotion.ValidationChat.send(requester,
                com.solvinix.promotion.ValidationChat.line()
                        .append(com.solvinix.promotion.ValidationChat.text("Chantier de "))
                        .append(com.solvinix.promotion.ValidationChat.name(owner.getName().getString()))
                        .append(com.solvinix.promotion.ValidationChat.text(" pour "))
                        .append(com.solvinix.promotion.ValidationChat.obj(obj != null ? obj.displayName() : objId))
                        .append(com.solvinix.promotion.ValidationChat.sep())
                        .append(com.solvinix.promotion.ValidationChat.text("vote dans l'anneau dore via « Aider »"))
                        .append(com.solvinix.promotion.ValidationChat.sep())
                        .append(com.solvinix.promotion.ValidationChat.text(
                                "retour auto dans " + gotoMin + " min  "))
                        .append(com.solvinix.promotion.ValidationChat.backButton("↩ Retour")));
        return 1;
    }

    /** /rank back (ou « goto retour ») — retour au point de départ. */
    public static int backHome(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        // A null record skips the event check and falls into the no-return-point failure below. A
        // player in a staff event, by flag or by live event membership, is sent to the event exit
        // instead.
        if (data != null && (data.isEventReturn() || EventLive.inEvent(player.getUUID()))) {
            com.solvinix.promotion.ValidationChat.error(player,
                    "Tu es dans un event du staff : demande a partir avec /rank event sortie.");
            return 0;
        }
        if (data == null || !data.hasReturnPoint()) {
            com.solvinix.promotion.ValidationChat.error(player, "Aucun point de retour enregistre.");
            return 0;
        }
        // The travel service performs the return using the stored point on the record.
        TravelService.returnToPoint(player, data);
        com.solvinix.promotion.ValidationChat.send(player,
                com.solvinix.promotion.ValidationChat.line()
                        .append(com.solvinix.promotion.ValidationChat.good("De retour a ton point de depart.")));
        return 1;
    }

    // -------------------- Warps --------------------

    /** Trouve un warp : exact (insensible à la casse) ou première correspondance partielle. */
    private static Warp findWarp(String name, java.util.UUID ownerOnly) {
        // With no warp registry, lookup yields null and callers report "no such warp".
        var reg = com.solvinix.Ranks.getWarps();
        if (reg == null) return null;
        Warp partial = null;
        String n = name.toLowerCase();
        for (com.solvinix.data.Warp w : reg.all()) {
            // ownerOnly limits the search to one owner's warps; null searches all of them.
            if (ownerOnly != null && !w.ownerUuid.equals(ownerOnly)) continue;
            // An exact case-insensitive match wins immediately, even if a partial match was seen
            // earlier.
            if (w.name.equalsIgnoreCase(name)) return w;
            // Otherwise the first warp in registry order whose lower-cased name contains the query
            // is kept: "tour" picks the first warp containing "tour" unless one is named exactly
            // "Tour".
            if (partial == null && w.name.toLowerCase().contains(n)) partial = w;
        }
        return partial;
    }

    /** /rank warp [list] — annuaire multijoueurs : en vedette puis les plus récents en haut. */
    private static int listWarps(CommandSourceStack source) {
        var reg = com.solvinix.Ranks.getWarps();
        if (reg == null) { source.sendFailure(Component.literal("Warps indisponibles.")); return 0; }
        // The registry's list is copied before sorting so its own order is untouched.
        List<Warp> list = new ArrayList<>(reg.all());
        // Épinglés en vedette en tête, puis tri par date de création décroissante
        list.sort(Comparator
                .comparing((Warp w) -> w.pinned).reversed()
                .thenComparing(Comparator.comparingLong((Warp w) -> w.createdAt).reversed()));
        // An empty directory is a success with a hint, not a failure.
        if (list.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                "[Ranks] Aucun warp pour l'instant. Cree-en un avec /rank warp creer <nom>.")
                .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        source.sendSuccess(() -> Component.literal("[Ranks] Annuaire des warps (" + list.size() + ") :")
            .withStyle(ChatFormatting.GOLD), false);
        int shown = 0;
        for (Warp w : list) {
            // shown is tested before it increments, so warps 1 to 30 print and the loop stops on
            // the 31st.
            if (shown++ >= 30) break; // borne raisonnable pour le tchat
            MutableComponent line = Component.literal(w.pinned ? "★ " : "• ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(w.name).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" par " + w.ownerName + "  👁" + w.visits + " ♥" + w.getLikes() + "  ")
                    .withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("[TP]").withStyle(Style.EMPTY
                    .withColor(ChatFormatting.AQUA).withBold(true)
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                        "/rank warp tp " + w.name))));
            // Each warp is its own chat message, with a clickable [TP] that runs the tp subcommand
            // with the warp's name.
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /** /rank warp create <nom> — nombre d'emplacements limité par joueur. */
    private static int createWarp(CommandSourceStack source, String name) {
        ServerPlayer p;
        // getPlayerOrException throws for non-player sources, which becomes the player-only
        // failure.
        try { p = source.getPlayerOrException(); }
        catch (Exception e) { source.sendFailure(Component.literal("Joueur uniquement.")); return 0; }
        var reg = com.solvinix.Ranks.getWarps();
        if (reg == null) return 0;
        // Refus lié au joueur, puis refus lié à l'emplacement
        PlayerRankData data = com.solvinix.Ranks.getDatabase() != null
                ? com.solvinix.Ranks.getDatabase().get(p.getUUID()) : null;
        // The player-based refusal is checked first; the place check at the current position runs
        // only if that passes.
        String refusal = com.solvinix.events.WarpMoves.ownerRefusal(data, false);
        if (refusal == null) refusal = com.solvinix.events.WarpMoves.placeRefusal(
                p.level().dimension().location().toString(), p.getX(), p.getY(), p.getZ());
        if (refusal != null) { source.sendFailure(Component.literal(refusal)); return 0; }
        // Nombre d'emplacements selon la réputation
        int rep = data != null ? data.getValidatorReputation() : 0;
        // Slots come from the record when it exists, otherwise from a reputation of 0.
        int slots = data != null ? com.solvinix.data.Reputation.warpSlots(data)
                : com.solvinix.data.Reputation.warpSlots(rep);
        // Reaching the slot count blocks creation; the message shows the current count over the
        // allowed slots.
        if (reg.countByOwner(p.getUUID()) >= slots) {
            source.sendFailure(Component.literal("Un seul warp par joueur : tu as deja le tien ("
                    + reg.countByOwner(p.getUUID()) + "/" + slots
                    + "). Modifie-le ou supprime-le pour en creer un autre."));
            return 0;
        }
        // The name is sanitized to at most 24 characters; a name that sanitizes to empty is
        // refused.
        String clean = Warp.sanitize(name, 24);
        if (clean.isEmpty()) { source.sendFailure(Component.literal("Nom invalide.")); return 0; }
        net.minecraft.world.item.ItemStack held = p.getMainHandItem();
        // The main-hand item's registry id becomes the icon; an empty hand gives the compass.
        String icon = held.isEmpty() ? "minecraft:compass"
                : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        // The warp takes a random id, the owner, an empty description, the current dimension,
        // position and rotation, and the creation time that later drives listing order.
        Warp w = new Warp(java.util.UUID.randomUUID(), p.getUUID(), p.getName().getString(), clean,
                "", p.level().dimension().location().toString(),
                p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), System.currentTimeMillis());
        w.iconItem = icon;
        // After adding, the player is sent a fresh warp list so the client tab shows the new
        // entry.
        reg.add(w);
        source.sendSuccess(() -> Component.literal("[Ranks] Warp cree : " + clean
            + ". Ouvre l'onglet Lieux > Warps (R) pour ajouter une photo et une description.")
            .withStyle(ChatFormatting.GREEN), false);
        // Mise à jour en direct de l'onglet
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
            com.solvinix.network.WarpsListResponsePacket.buildFor(p));
        return 1;
    }

    /** /rank warp tp <nom> — téléporte vers un warp. */
    private static int tpWarp(CommandSourceStack source, String name) {
        ServerPlayer p;
        try { p = source.getPlayerOrException(); }
        catch (Exception e) { source.sendFailure(Component.literal("Joueur uniquement.")); return 0; }
        // Any player may teleport to any warp; the lookup is not restricted to the caller's own.
        Warp w = findWarp(name, null);
        if (w == null) {
            source.sendFailure(Component.literal("Aucun warp nomme « " + name + " »."));
            return 0;
        }
        // The travel service decides success; its boolean becomes the command result.
        return com.solvinix.events.TravelService.teleportToWarp(p, w) ? 1 : 0;
    }

    /** /rank warp delete <nom> — supprime son warp. */
    private static int deleteWarp(CommandSourceStack source, String name) {
        ServerPlayer p;
        try { p = source.getPlayerOrException(); }
        catch (Exception e) { source.sendFailure(Component.literal("Joueur uniquement.")); return 0; }
        // Deletion only searches the caller's own warps, so someone else's warp of the same name
        // is never removed.
        Warp w = findWarp(name, p.getUUID());
        if (w == null) {
            source.sendFailure(Component.literal("Tu n'as pas de warp nomme « " + name + " »."));
            return 0;
        }
        // The warp is removed by id, then the caller's warp list is resent.
        com.solvinix.Ranks.getWarps().remove(w.id);
        source.sendSuccess(() -> Component.literal("[Ranks] Warp supprime : " + w.name)
            .withStyle(ChatFormatting.YELLOW), false);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
            com.solvinix.network.WarpsListResponsePacket.buildFor(p));
        return 1;
    }

    /**
     * /rank warp pin|unpin <nom> — (dé)met en vedette son warp. Débloqué à 750 de
     * réputation. Un seul en vedette par joueur (en épingler un autre décroche l'ancien).
     */
    private static int pinWarp(CommandSourceStack source, String name, boolean pin) {
        ServerPlayer p;
        try { p = source.getPlayerOrException(); }
        catch (Exception e) { source.sendFailure(Component.literal("Joueur uniquement.")); return 0; }
        Warp w = findWarp(name, p.getUUID());
        if (w == null) {
            source.sendFailure(Component.literal("Tu n'as pas de warp nomme « " + name + " »."));
            return 0;
        }
        PlayerRankData data = com.solvinix.Ranks.getDatabase() != null
                ? com.solvinix.Ranks.getDatabase().get(p.getUUID()) : null;
        int rep = data != null ? data.getValidatorReputation() : 0;
        // Only pinning needs 750 reputation; unpinning is always allowed, and a missing record
        // counts as 0.
        if (pin && rep < 750) {
            source.sendFailure(Component.literal("Il te faut 750 de reputation pour mettre un warp en vedette."));
            return 0;
        }
        if (pin) {
            // Pinning first clears the pin on every warp the player owns, so this command keeps at
            // most one pinned warp per owner.
            for (Warp o : com.solvinix.Ranks.getWarps().byOwner(p.getUUID())) o.pinned = false;
        }
        w.pinned = pin;
        // The registry is marked dirty and saved at once, since the pin flags were changed
        // directly on the warp objects.
        com.solvinix.Ranks.getWarps().markDirty();
        com.solvinix.Ranks.getWarps().save();
        source.sendSuccess(() -> Component.literal("[Ranks] "
                + (pin ? "Warp mis en vedette : " : "Warp retire de la vedette : ") + w.name)
            .withStyle(ChatFormatting.GOLD), false);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
            com.solvinix.network.WarpsListResponsePacket.buildFor(p));
        return 1;
    }

    /**
     * /rank cosmetic — show current cosmetic state and what is unlocked at
     * the player's current phase.
     */
    private static int showCosmetics(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        // One cosmetic phase value drives the halo note and the unlocked lists.
        int phase = Ranks.cosmeticPhase(data);
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Cosmetiques (/rank cosmetique ...) ===\n")
                .withStyle(ChatFormatting.GOLD);
            // The halo state is shown as stored, with a note below phase 3 that it only becomes
            // visible from that phase.
            msg.append(Component.literal("Halo: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal((data.isGlowEnabled() ? "active" : "desactive")
                        + (phase < 3 ? " (visible des la phase 3)" : "") + "\n").withStyle(ChatFormatting.WHITE));
            msg.append(Component.literal("Particules: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal((data.isParticlesEnabled() ? "active" : "desactive") + "\n")
                    .withStyle(ChatFormatting.WHITE));
            String auraName = "couleur du grade";
            // A negative aura colour means the grade colour. Otherwise the name is "personnalisee"
            // unless a listed aura has the same colour, and the last match in list order wins.
            if (data.getAuraColor() >= 0) {
                auraName = "personnalisee";
                for (Cosmetics.AuraColor a : Cosmetics.auras()) {
                    if (a.color() == data.getAuraColor()) auraName = a.displayName();
                }
            }
            msg.append(Component.literal("Aura: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(auraName + "\n").withStyle(ChatFormatting.WHITE));
            msg.append(Component.literal("Gemmes: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(data.getGemStyle() + "\n").withStyle(ChatFormatting.WHITE));
            StringBuilder auras = new StringBuilder();
            // Unlocked auras and gem styles are joined with spaces and trimmed, so an empty list
            // prints nothing after the label.
            for (Cosmetics.AuraColor a : Cosmetics.unlockedAuras(phase)) auras.append(a.id()).append(" ");
            StringBuilder gemsB = new StringBuilder();
            for (Cosmetics.GemStyle g : Cosmetics.unlockedGems(phase)) gemsB.append(g.id()).append(" ");
            msg.append(Component.literal("Auras debloquees: ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(auras.toString().trim() + "\n").withStyle(ChatFormatting.GRAY));
            msg.append(Component.literal("Gemmes debloquees: ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(gemsB.toString().trim()).withStyle(ChatFormatting.GRAY));
            return msg;
        }, false);
        return 1;
    }

    /** Données du joueur à l'origine de la commande, ou null. */
    private static PlayerRankData ownData(CommandSourceStack source) {
        // getPlayer gives null for non-player sources; together with the database check,
        // suggestions get null instead of an exception.
        ServerPlayer p = source.getPlayer();
        com.solvinix.data.RanksDatabase db = Ranks.getDatabase();
        return (p != null && db != null) ? db.get(p.getUUID()) : null;
    }

    /** /rank compagnon distance <n> — règle le rayon max de balade du joueur (10..son max). */
    private static int companionRoamCmd(CommandSourceStack source, int blocks) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        // The requested distance is applied through the service and read back, since the stored
        // value may not equal the request.
        com.solvinix.events.CompanionService.setRoam(player, data, blocks);
        int now = com.solvinix.events.CompanionService.roamOf(data);
        // When the stored value differs from the request, the message adds the server's allowed
        // range from 10 to the service maximum.
        source.sendSuccess(() -> Component.literal("Tes compagnons s'eloignent maintenant jusqu'a "
                + now + " blocs de toi"
                + (now != blocks ? " (limite du serveur : 10-"
                        + com.solvinix.events.CompanionService.roamMax() + ")" : "") + ".")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /** /rank compagnon — liste les compagnons possédés (clic = appeler / renvoyer). */
    private static int listCompanions(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        // The header shows owned companions over the total defined.
        int total = com.solvinix.data.Companions.all().size();
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Compagnons ("
                    + data.getCompanionsOwned().size() + "/" + total + ") ===\n")
                    .withStyle(ChatFormatting.GOLD);
            // Avec toi : cliquables pour renvoyer
            List<String> out = data.getActiveCompanions();
            // The "/9" is a fixed number in the text, not read from any setting.
            msg.append(Component.literal("Avec toi (" + out.size() + "/9) : ").withStyle(ChatFormatting.YELLOW));
            if (out.isEmpty()) {
                msg.append(Component.literal("aucun").withStyle(ChatFormatting.DARK_GRAY));
            }
            // first controls the comma separators; ids without a definition are skipped and add no
            // separator.
            boolean first = true;
            for (String id : out) {
                com.solvinix.data.Companions.Companion c = com.solvinix.data.Companions.byId(id);
                if (c == null) continue;
                if (!first) msg.append(Component.literal(", ").withStyle(ChatFormatting.DARK_GRAY));
                first = false;
                msg.append(companionLink(data, c, "/rank compagnon renvoyer " + id, "Clique pour renvoyer"));
            }
            msg.append(Component.literal("\n"));
            // Possédés mais pas avec toi : cliquables pour appeler
            for (com.solvinix.data.ArmorSkins.Rarity r : com.solvinix.data.ArmorSkins.Rarity.values()) {
                // Companions owned but not out are grouped by rarity, in the order of the rarity
                // enum, each as a clickable call link.
                for (com.solvinix.data.Companions.Companion c : com.solvinix.data.Companions.ofRarity(r)) {
                    if (data.ownsCompanion(c.id()) && !data.isCompanionActive(c.id())) {
                        msg.append(Component.literal("  • ").withStyle(ChatFormatting.DARK_GRAY))
                          .append(companionLink(data, c, "/rank compagnon appeler " + c.id(), "Clique pour appeler"))
                          .append(Component.literal("  " + r.displayName() + "\n")
                                  .withStyle(ChatFormatting.DARK_GRAY));
                    }
                }
            }
            msg.append(Component.literal("Distance de balade : "
                    + com.solvinix.events.CompanionService.roamOf(data) + " blocs\n")
                    .withStyle(ChatFormatting.YELLOW));
            msg.append(Component.literal("/rank compagnon appeler <id> | renvoyer <id|tout> | distance <10-"
                    + com.solvinix.events.CompanionService.roamMax()
                    + ">  — ou HUD : Apparence > Compagnons").withStyle(ChatFormatting.DARK_GRAY));
            return msg;
        }, false);
        return 1;
    }

    /** Lien cliquable vers un compagnon (nom coloré par rareté). */
    private static MutableComponent companionLink(PlayerRankData data,
                                                  com.solvinix.data.Companions.Companion c,
                                                  String command, String hover) {
        // The name is coloured by rarity; clicking runs the given command and hovering shows the
        // hint plus the description.
        return Component.literal(com.solvinix.events.CompanionService.displayName(data, c))
                .withStyle(Style.EMPTY
                        .withColor(TextColor.fromRgb(c.rarity().color()))
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, command))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                Component.literal(hover + "\n" + c.description()).withStyle(ChatFormatting.GRAY))));
    }

    /** /rank compagnon appeler <id> */
    private static int summonCompanionCmd(CommandSourceStack source, String id) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        // A false result from summon ends the command with 0 and no message here.
        if (!com.solvinix.events.CompanionService.summon(player, data, id)) return 0;
        // Looked up only after a successful summon, for the display name in the confirmation.
        com.solvinix.data.Companions.Companion c = com.solvinix.data.Companions.byId(id);
        source.sendSuccess(() -> Component.literal(
                com.solvinix.events.CompanionService.displayName(data, c) + " te rejoint !")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /** /rank compagnon renvoyer <id|tout> */
    private static int dismissCompanionCmd(CommandSourceStack source, String id) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        // "tout" and "all" both mean dismiss everything, case-insensitively; failing means none
        // were out.
        if (id.equalsIgnoreCase("tout") || id.equalsIgnoreCase("all")) {
            if (!com.solvinix.events.CompanionService.dismissAll(player, data)) {
                source.sendFailure(Component.literal("Aucun compagnon n'est avec toi."));
                return 0;
            }
            source.sendSuccess(() -> Component.literal("Tous tes compagnons sont rentres.")
                    .withStyle(ChatFormatting.GREEN), false);
            return 1;
        }
        if (!com.solvinix.events.CompanionService.dismiss(player, data, id)) {
            source.sendFailure(Component.literal("Ce compagnon n'est pas avec toi : " + id));
            return 0;
        }
        com.solvinix.data.Companions.Companion c = com.solvinix.data.Companions.byId(id);
        // An id without a definition still gets its raw id in the confirmation.
        String name = c != null ? com.solvinix.events.CompanionService.displayName(data, c) : id;
        source.sendSuccess(() -> Component.literal(name + " est rentre.").withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Returns the phase of the player's current grade, or 0 when the grade loader is missing or
     * the stored index is out of range.
     */
    private static int phaseOfData(PlayerRankData data) {
        com.solvinix.config.GradeLoader loader = Ranks.getGradeLoader();
        int gi = data.getGradeIndex();
        if (loader == null || gi < 0 || gi >= loader.getGradeCount()) return 0;
        return loader.getGrade(gi).phase();
    }

    private static int setGlow(CommandSourceStack source, boolean on) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        // The halo flag is stored without a phase check, then the display is refreshed;
        // showCosmetics notes it is visible only from phase 3.
        data.setGlowEnabled(on);
        Ranks.onCosmeticChanged(player);
        source.sendSuccess(() -> Component.literal("Halo de prestige " + (on ? "active." : "desactive."))
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /** /rank cosmetic bodyaura <on|off> — aura au niveau du corps (phase 5+ requise). */
    private static int setBodyAura(CommandSourceStack source, boolean on) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        int phase = Ranks.cosmeticPhase(data);
        // Disabling is never blocked by the phase, so a player can always turn the aura off.
        if (on && phase < 5) {   // l'activation demande la phase 5
            source.sendFailure(Component.literal("Aura corps debloquee a la phase 5."));
            return 0;
        }
        data.setBodyAuraEnabled(on);
        Ranks.onCosmeticChanged(player);
        source.sendSuccess(() -> Component.literal("Aura corps " + (on ? "activee." : "desactivee."))
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int setParticles(CommandSourceStack source, boolean on) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        // Only the particle flag is changed; unlike the other setters this one does not call the
        // cosmetic refresh hook.
        data.setParticlesEnabled(on);
        source.sendSuccess(() -> Component.literal("Traînee de particules " + (on ? "activee." : "desactivee."))
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int setAura(CommandSourceStack source, String id) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        int phase = Ranks.cosmeticPhase(data);
        // "grade" (any case) stores -1, which showCosmetics reads as the grade colour.
        if (id.equalsIgnoreCase("grade")) {
            data.setAuraColor(-1);
            Ranks.onCosmeticChanged(player);
            source.sendSuccess(() -> Component.literal("Aura: couleur du grade.")
                    .withStyle(ChatFormatting.GREEN), false);
            return 1;
        }
        Cosmetics.AuraColor a = Cosmetics.auraById(id);
        if (a == null) { source.sendFailure(Component.literal("Aura inconnue: " + id)); return 0; }
        // A strictly higher aura phase locks it: an aura of phase 4 is refused at phase 3 and
        // allowed at 4.
        if (a.phase() > phase) {
            source.sendFailure(Component.literal("Aura verrouillee (phase " + a.phase() + " requise)."));
            return 0;
        }
        // The aura's colour value is stored rather than its id, which is why showCosmetics maps
        // colours back to names.
        data.setAuraColor(a.color());
        Ranks.onCosmeticChanged(player);
        source.sendSuccess(() -> Component.literal("Aura: ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(a.displayName()).withStyle(Style.EMPTY
                        .withColor(TextColor.fromRgb(a.color())))), false);
        return 1;
    }

    private static int setGem(CommandSourceStack source, String id) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        int phase = Ranks.cosmeticPhase(data);
        Cosmetics.GemStyle g = Cosmetics.gemById(id);
        if (g == null) { source.sendFailure(Component.literal("Style de gemme inconnu: " + id)); return 0; }
        // Gem styles use the same strict phase test as auras, with no individual unlock path.
        if (g.phase() > phase) {
            source.sendFailure(Component.literal("Style verrouille (phase " + g.phase() + " requise)."));
            return 0;
        }
        // The typed id is stored exactly as entered, after the lookup accepted it.
        data.setGemStyle(id);
        Ranks.onCosmeticChanged(player);
        source.sendSuccess(() -> Component.literal("Gemmes: " + g.displayName()).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int setTrail(CommandSourceStack source, String id) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        int phase = Ranks.cosmeticPhase(data);
        Cosmetics.Trail t = Cosmetics.trailById(id);
        // "none" and "auto" skip the lock check; any other trail needs Cosmetics.canSelect to
        // allow its phase, or an individual unlock under the key "trail:<id>".
        if (t == null) { source.sendFailure(Component.literal("Trainee inconnue: " + id)); return 0; }
        // phase OK, ou déblocage individuel
        if (!id.equals("none") && !id.equals("auto")
                && !Cosmetics.canSelect(t.phase(), phase, data.hasCosmeticUnlock("trail:" + id))) {
            source.sendFailure(Component.literal("Trainee verrouillee (phase " + t.phase() + " requise)."));
            return 0;
        }
        // The typed id is stored, then the display is refreshed.
        data.setTrailStyle(id);
        Ranks.onCosmeticChanged(player);
        source.sendSuccess(() -> Component.literal("Trainee: " + t.displayName()).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int setKill(CommandSourceStack source, String id) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        int phase = Ranks.cosmeticPhase(data);
        Cosmetics.Kill kl = Cosmetics.killById(id);
        // "none" skips the lock check; other finishes need canSelect via phase or an individual
        // "kill:<id>" unlock.
        if (kl == null) { source.sendFailure(Component.literal("Finish inconnu: " + id)); return 0; }
        // phase OK, ou déblocage individuel
        if (!id.equals("none") && !Cosmetics.canSelect(kl.phase(), phase, data.hasCosmeticUnlock("kill:" + id))) {
            source.sendFailure(Component.literal("Finish verrouille (phase " + kl.phase() + " requise)."));
            return 0;
        }
        data.setKillStyle(id);
        Ranks.onCosmeticChanged(player);
        source.sendSuccess(() -> Component.literal("Finish: " + kl.displayName()).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int setAction(CommandSourceStack source, String id) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        int phase = Ranks.cosmeticPhase(data);
        Cosmetics.Action ac = Cosmetics.actionById(id);
        if (ac == null) { source.sendFailure(Component.literal("Style de mouvement inconnu: " + id)); return 0; }
        // Action styles have no exempt id; every choice, including any default, goes through
        // canSelect with an "action:<id>" unlock key.
        if (!Cosmetics.canSelect(ac.phase(), phase, data.hasCosmeticUnlock("action:" + id))) {
            source.sendFailure(Component.literal("Style verrouille (phase " + ac.phase() + " requise)."));
            return 0;
        }
        data.setActionStyle(id);
        Ranks.onCosmeticChanged(player);
        source.sendSuccess(() -> Component.literal("Mouvements: " + ac.displayName()).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int setBody(CommandSourceStack source, String id) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        int phase = Ranks.cosmeticPhase(data);
        Cosmetics.Body bd = Cosmetics.bodyById(id);
        if (bd == null) { source.sendFailure(Component.literal("Couche corps inconnue: " + id)); return 0; }
        // Body layers follow the same rule with "body:<id>" as the individual unlock key.
        if (!Cosmetics.canSelect(bd.phase(), phase, data.hasCosmeticUnlock("body:" + id))) {
            source.sendFailure(Component.literal("Couche corps verrouillee (phase " + bd.phase() + " requise)."));
            return 0;
        }
        data.setBodyStyle(id);
        Ranks.onCosmeticChanged(player);
        source.sendSuccess(() -> Component.literal("Corps: " + bd.displayName()).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int setGround(CommandSourceStack source, String id) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players"));
            return 0;
        }
        PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
        if (data == null) { source.sendFailure(Component.literal("No rank data found")); return 0; }
        int phase = Ranks.cosmeticPhase(data);
        Cosmetics.Ground gr = Cosmetics.groundById(id);
        if (gr == null) { source.sendFailure(Component.literal("Aura de sol inconnue: " + id)); return 0; }
        // Ground auras follow the same rule with "ground:<id>" as the individual unlock key.
        if (!Cosmetics.canSelect(gr.phase(), phase, data.hasCosmeticUnlock("ground:" + id))) {
            source.sendFailure(Component.literal("Aura de sol verrouillee (phase " + gr.phase() + " requise)."));
            return 0;
        }
        data.setGroundStyle(id);
        Ranks.onCosmeticChanged(player);
        source.sendSuccess(() -> Component.literal("Aura de sol: " + gr.displayName()).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /** /rank admin reload - Reload configuration files */
    private static int reloadConfig(CommandSourceStack source) {
        // Any exception from capture, reload, editor comparison or sync becomes a failure message;
        // the handler still returns 1.
        try {
            // Capture grades before reloading so the editor service can compare afterwards.
            com.solvinix.editor.GradeEditorService.Before gradesBefore =
                    com.solvinix.editor.GradeEditorService.capture();
            // The grade snapshot is taken before the reload so the editor service can compare old
            // and new grades afterwards.
            Ranks.reloadConfigs();
            // The actor's name, or "Console" for non-player sources, is passed along with the
            // snapshot to the post-reload step.
            com.solvinix.editor.GradeEditorService.afterReload(source.getServer(), gradesBefore,
                    source.getEntity() instanceof ServerPlayer sp ? sp.getName().getString() : "Console");
            // Re-sync rank definitions to all clients (picks up config changes)
            SyncRankDefinitionsPacket packet = new SyncRankDefinitionsPacket(
                Ranks.getGradeLoader().getGrades(),
                Ranks.getGradeLoader().getAllObjectives(),
                HudCreatorIntegration.isAvailable()
            );
            // One packet instance built from the reloaded definitions is sent to every online
            // player.
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(player, packet);
            }
            source.sendSuccess(() -> Component.literal("Ranks configuration reloaded!")
                .withStyle(ChatFormatting.GREEN), true);
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to reload config: " + e.getMessage()));
        }
        return 1;
    }
}
