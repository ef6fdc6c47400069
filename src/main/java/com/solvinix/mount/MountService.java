/*
 * Registers the player command tree /rank monture and the staff tree /rank admin monture
 * (permission level 2), and handles server events for MountEntity riders and passengers. The
 * companion ride and collection rides both end in spawn. spawn builds a MountEntity, finds a free
 * side next to the player and seats them with a gait mask. Boarding as a passenger takes two
 * steps: requestBoard stores a Request keyed by the asker and sends the rider clickable buttons,
 * whose commands go through answer and then board. Commands and event handlers share the in-memory
 * maps REQUESTS, LAST_ASK and LAST_RIDE, which are cleared per player at logout. The event
 * handlers gate vanilla dismounts through the mount's sneakWindow flag, cancel some in-wall
 * damage, release riders who are hit by players or vanished, and migrate and sync mount state at
 * login.
 */
package com.solvinix.mount;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.Ranks;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.Companions;
import com.solvinix.data.PlayerRankData;
import com.solvinix.events.ArmorCrateService;
import com.solvinix.events.CompanionBondService;
import com.solvinix.moderation.VanishService;
import com.solvinix.social.SocialToasts;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Riding, passenger requests and mount collection commands, plus the
 *  server-side event handling around ridden mounts. */
@EventBusSubscriber(modid = "ranks")
public final class MountService {

    /** Bond hearts needed to ride the companion horse, and to unlock the
     *  gallop on it. */
    public static final int HEARTS_RIDE = 3;
    /**
     * Both values are compared with CompanionBondService.heartsOf in the companion branch. At 3 or
     * 4 hearts the horse is ridden with gait mask 0; from 5 hearts up it gets mask 3.
     */
    public static final int HEARTS_GALLOP = 5;

    /**
     * Lifetime of a passenger request. A Request expires at ask time plus 30 000 ms, and answer
     * and SUGGEST_REQUESTERS ignore it once that moment has passed. The chat line and the toast
     * state the same 30 s as fixed text, so they must be changed together with this value.
     */
    private static final long REQUEST_MS = 30_000;
    /** Min interval between boarding requests per player (anti-flood). */
    private static final long ASK_COOLDOWN_MS = 4_000;
    /**
     * Maximum boarding distance in blocks. board compares the squared distance with 10 × 10 = 100.
     * A passenger 9.9 blocks away (98.01) passes; one at 10.1 blocks (102.01) is refused.
     */
    private static final double BOARD_RANGE = 10.0;

    /**
     * All state and behaviour are static, so the private constructor keeps the class from being
     * instantiated.
     */
    private MountService() {}

    /** A pending passenger request toward one rider's mount. */
    private record Request(UUID driver, int mountId, long expires) {}

    /** requester → request. In-memory: a server restart just drops pending
     *  invitations. */
    private static final Map<UUID, Request> REQUESTS = new HashMap<>();
    /** Anti-flood: requester → last ask time. */
    private static final Map<UUID, Long> LAST_ASK = new HashMap<>();

    /**
     * Suggests the id of every kind in MountCatalog.playable(), whether the target owns it or not.
     * The admin donner and coloris commands use it.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_PLAYABLE =
            (ctx, b) -> {
                java.util.List<String> ids = new java.util.ArrayList<>();
                for (MountKind k : MountCatalog.playable()) ids.add(k.id);
                return SharedSuggestionProvider.suggest(ids, b);
            };

    /**
     * Reads the type argument already typed and offers that kind's full coat list in its command
     * form (coatArg). An unknown type yields no suggestions rather than an error.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_ALL_COATS =
            (ctx, b) -> {
                MountKind k = MountKind.byId(StringArgumentType.getString(ctx, "type"));
                java.util.List<String> ids = new java.util.ArrayList<>();
                if (k != null) for (String c : MountCatalog.coats(k))
                    ids.add(MountCatalog.coatArg(k, c));
                return SharedSuggestionProvider.suggest(ids, b);
            };

    /**
     * Offers only the playable kinds the command sender owns. A non-player source, a missing
     * database or a missing profile each give an empty list.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_OWNED =
            (ctx, b) -> {
                java.util.List<String> ids = new java.util.ArrayList<>();
                var src = ctx.getSource().getEntity();
                PlayerRankData d = src instanceof ServerPlayer p && Ranks.getDatabase() != null
                        ? Ranks.getDatabase().get(p.getUUID()) : null;
                if (d != null) for (MountKind k : MountCatalog.playable())
                    if (d.ownsMount(k.id)) ids.add(k.id);
                return SharedSuggestionProvider.suggest(ids, b);
            };

    /**
     * Limits coat suggestions to the coats the sender has unlocked for the typed kind, through
     * MountCatalog.unlockedCoats. If either the kind or the profile is missing, nothing is
     * offered.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_OWNED_COATS =
            (ctx, b) -> {
                java.util.List<String> ids = new java.util.ArrayList<>();
                MountKind k = MountKind.byId(StringArgumentType.getString(ctx, "type"));
                var src = ctx.getSource().getEntity();
                PlayerRankData d = src instanceof ServerPlayer p && Ranks.getDatabase() != null
                        ? Ranks.getDatabase().get(p.getUUID()) : null;
                if (k != null && d != null) for (String c : MountCatalog.unlockedCoats(d, k))
                    ids.add(MountCatalog.coatArg(k, c));
                return SharedSuggestionProvider.suggest(ids, b);
            };

    /**
     * Completes accepter/refuser only with the names of players whose unexpired request names the
     * sender as driver. Requesters who are no longer online are skipped because getPlayer returns
     * null for them.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_REQUESTERS =
            (ctx, b) -> {
                java.util.List<String> names = new java.util.ArrayList<>();
                var src = ctx.getSource().getEntity();
                if (src instanceof ServerPlayer p) {
                    long now = System.currentTimeMillis();
                    for (var e : REQUESTS.entrySet()) {
                        if (!e.getValue().driver().equals(p.getUUID())
                                || e.getValue().expires() < now) continue;
                        ServerPlayer r = p.server.getPlayerList().getPlayer(e.getKey());
                        if (r != null) names.add(r.getGameProfile().getName());
                    }
                }
                return SharedSuggestionProvider.suggest(names, b);
            };

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Builds one /rank tree. The admin branch offers descendre, donner, coloris, caisse and liste
     * under monture. The player monture branch rides the companion when given no argument, rides a
     * collection kind with an optional coat, and handles descendre, accepter and refuser. The
     * executes lambdas and SUGGEST_ALL_COATS / SUGGEST_OWNED_COATS read argument names (joueur,
     * type, coloris, nombre) back as strings, so renaming an argument means renaming every lookup
     * of it.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("rank")
                // Admin mount tooling.
                .then(Commands.literal("admin")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.literal("monture")
                                .then(Commands.literal("descendre")
                                        .executes(ctx -> dismountCmd(ctx.getSource())))
                                .then(Commands.literal("donner")
                                        .then(Commands.argument("joueur", EntityArgument.player())
                                                .then(Commands.argument("type", StringArgumentType.word())
                                                        .suggests(SUGGEST_PLAYABLE)
                                                        .executes(ctx -> adminGive(
                                                                ctx.getSource(),
                                                                EntityArgument.getPlayer(ctx, "joueur"),
                                                                StringArgumentType.getString(ctx, "type"))))))
                                .then(Commands.literal("coloris")
                                        .then(Commands.argument("joueur", EntityArgument.player())
                                                .then(Commands.argument("type", StringArgumentType.word())
                                                        .suggests(SUGGEST_PLAYABLE)
                                                        .then(Commands.argument("coloris", StringArgumentType.word())
                                                                .suggests(SUGGEST_ALL_COATS)
                                                                .executes(ctx -> adminCoat(
                                                                        ctx.getSource(),
                                                                        EntityArgument.getPlayer(ctx, "joueur"),
                                                                        StringArgumentType.getString(ctx, "type"),
                                                                        StringArgumentType.getString(ctx, "coloris")))))))
                                .then(Commands.literal("caisse")
                                        .then(Commands.argument("joueur", EntityArgument.player())
                                                .executes(ctx -> adminCrate(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "joueur"), 1))
                                                .then(Commands.argument("nombre", IntegerArgumentType.integer(1, 100))
                                                        .executes(ctx -> adminCrate(ctx.getSource(),
                                                                EntityArgument.getPlayer(ctx, "joueur"),
                                                                IntegerArgumentType.getInteger(ctx, "nombre"))))))
                                .then(Commands.literal("liste")
                                        .then(Commands.argument("joueur", EntityArgument.player())
                                                .executes(ctx -> adminList(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "joueur")))))))
                .then(Commands.literal("monture")
                        // Ton cheval : monte le compagnon cheval s'il est
                        // appele (les allures se debloquent avec le lien,
                        // 3 et 5 coeurs, cote serveur).
                        .executes(ctx -> {
                            // Companion branch. Sources that are not players fall through to the
                            // failure at the end of the lambda.
                            if (ctx.getSource().getEntity() instanceof ServerPlayer p) {
                                PlayerRankData d = Ranks.getDatabase() == null ? null
                                        : Ranks.getDatabase().get(p.getUUID());
                                // A missing database or profile returns 0 without any chat
                                // message.
                                if (d == null) return 0;
                                // Premier compagnon actif qui peut servir de monture.
                                String id = null;
                                // Scans the active companions in their stored order and keeps the
                                // first one that MountKind.ofCompanion maps to a kind. Ids that
                                // Companions.byId does not know are skipped.
                                MountKind k = null;
                                for (String cid : d.getActiveCompanions()) {
                                    var c = Companions.byId(cid);
                                    MountKind mk = c == null ? null : MountKind.ofCompanion(cid, c.species());
                                    if (mk != null) { id = cid; k = mk; break; }
                                }
                                if (k == null) {
                                    ctx.getSource().sendFailure(Component.literal(
                                            "Appelle d'abord ton cheval (compagnon)"));
                                    return 0;
                                }
                                // A level whose dimension namespace is ranksdonjon refuses riding.
                                // rideCollection applies the same check.
                                if (p.serverLevel().dimension().location()
                                        .getNamespace().equals("ranksdonjon")) {
                                    ctx.getSource().sendFailure(Component.literal(
                                            "Pas de monture dans les donjons"));
                                    return 0;
                                }
                                // Hearts are read for the chosen companion id only. The ride gate
                                // comes first, so fewer than 3 hearts never reaches spawn.
                                int hearts = CompanionBondService.heartsOf(d, id);
                                if (hearts < HEARTS_RIDE) {
                                    ctx.getSource().sendFailure(Component.literal(
                                            "Il faut " + HEARTS_RIDE + " coeurs de lien pour le monter (tu en as "
                                                    + hearts + ")"));
                                    return 0;
                                }
                                // Masque d'allures : toutes a partir de HEARTS_GALLOP coeurs.
                                int allow = hearts >= HEARTS_GALLOP ? 3 : 0;
                                // The coat passed to spawn is "lien:" plus the companion id, not a
                                // catalog coat. allow is 3 from 5 hearts up and 0 below that. For
                                // example, 4 hearts clears the ride gate but spawns with mask 0,
                                // and the help text shows the gallop as locked.
                                String err = spawn(p, k, "lien:" + id, allow);
                                if (err != null) { ctx.getSource().sendFailure(Component.literal(err)); return 0; }
                                // The gallop flag for help comes from the mask actually granted,
                                // so the text matches what the mount allows.
                                help(p, k, allow != 0);
                                return 1;
                            }
                            ctx.getSource().sendFailure(Component.literal("Commande reservee aux joueurs"));
                            return 0;
                        })
                        .then(Commands.literal("descendre")
                                .executes(ctx -> dismountCmd(ctx.getSource())))
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests(SUGGEST_OWNED)
                                // No coat given: the player's selected coat.
                                .executes(ctx -> collectionRideCmd(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "type"), null))
                                .then(Commands.argument("coloris", StringArgumentType.word())
                                        .suggests(SUGGEST_OWNED_COATS)
                                        .executes(ctx -> collectionRideCmd(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "type"),
                                                StringArgumentType.getString(ctx, "coloris"))))
                        )
                        .then(Commands.literal("accepter")
                                .then(Commands.argument("joueur", StringArgumentType.word())
                                        .suggests(SUGGEST_REQUESTERS)
                                        .executes(ctx -> answer(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "joueur"), true))))
                        .then(Commands.literal("refuser")
                                .then(Commands.argument("joueur", StringArgumentType.word())
                                        .suggests(SUGGEST_REQUESTERS)
                                        .executes(ctx -> answer(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "joueur"), false))))));
    }

    /** Last collection ride time per player. */
    private static final Map<UUID, Long> LAST_RIDE = new HashMap<>();
    /**
     * Minimum gap between two collection rides by one player, checked against LAST_RIDE in
     * rideCollection.
     */
    private static final long RIDE_SPACING_MS = 1000;

    /** Sends the player's mount state to their client. */
    public static void syncState(ServerPlayer p, PlayerRankData d) {
        // A null player or profile is ignored, so callers can pass a database lookup result
        // directly.
        if (p == null || d == null) return;
        PacketDistributor.sendToPlayer(p, MountStatePacket.create(d));
    }

    /** Loads the mount stats config at server start. */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        MountStatsConfig.load();
    }

    /** Reloads the mounts config and resends the state to every online player. */
    public static void reload(MinecraftServer server) {
        // The config is reloaded even when no server or database is available; only the resync is
        // skipped then.
        MountStatsConfig.load();
        if (server == null || Ranks.getDatabase() == null) return;
        // Each online player gets a fresh state packet. Players without a profile get a null
        // lookup, which syncState ignores.
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            syncState(p, Ranks.getDatabase().get(p.getUUID()));
    }

    /** Rides an owned mount from the collection. coatArg null = the player's
     *  selected coat; non-null = that specific coat (adopted as the new
     *  default when unlocked). */
    private static int collectionRideCmd(net.minecraft.commands.CommandSourceStack src,
                                         String type, String coatArg) {
        // Only player sources can ride. The refusal text from rideCollection becomes the command
        // failure, and a return of 1 signals success to Brigadier.
        if (src.getEntity() instanceof ServerPlayer p) {
            String err = rideCollection(p, type, coatArg);
            if (err != null) { src.sendFailure(Component.literal(err)); return 0; }
            return 1;
        }
        src.sendFailure(Component.literal("Commande reservee aux joueurs"));
        return 0;
    }

    /** Shared by the chat command and collection-screen clicks: checks
     *  ownership and the usual gates. {@code coatArg} null = the player's
     *  selected coat; non-null = adopt this coat as the new selection when
     *  unlocked. Returns null on success, else the refusal. */
    static String rideCollection(ServerPlayer p, String type, String coatArg) {
        // The checks run in this order: profile, kind, ownership, coat, ride spacing, dimension,
        // vanish, then spawn. The first refusal is returned as the message.
        PlayerRankData d = Ranks.getDatabase() == null ? null
                : Ranks.getDatabase().get(p.getUUID());
        if (d == null) return "Profil indisponible";
        MountKind k = MountKind.byId(type);
        if (k == null || !MountCatalog.playable(k))
            return "Monture inconnue : " + type;
        if (!d.ownsMount(k.id))
            return "Tu ne possedes pas " + k.title + " (Caisse de cosmetiques)";
        String coat;
        // An empty coat argument is treated like a missing one and falls back to the selected
        // coat.
        if (coatArg != null && !coatArg.isEmpty()) {
            // coatOf turns the typed argument into a catalog coat and returns null for an unknown
            // one. The unlock check then runs on the resolved coat.
            coat = MountCatalog.coatOf(k, coatArg);
            if (coat == null) return "Coloris inconnu : " + coatArg;
            if (!MountCatalog.coatUnlocked(d, k, coat))
                return "Coloris pas encore debloque : " + MountCatalog.coatName(k, coat);
        } else {
            coat = MountCatalog.selectedCoat(d, k);
        }
        long now = System.currentTimeMillis();
        Long last = LAST_RIDE.get(p.getUUID());
        // A second ride within 1000 ms of the last is refused. Example: last ride at 10 000 and
        // now at 10 400 gives 400 < 1000, so it is refused; at 11 000 it passes. The now >= last
        // term lets the ride through when the clock has moved backwards, instead of blocking until
        // it catches up.
        if (last != null && now - last < RIDE_SPACING_MS && now >= last)
            return "Doucement !";
        // The timestamp is stored before the dimension, vanish and spawn checks, so an attempt
        // refused after this point still counts toward the spacing.
        LAST_RIDE.put(p.getUUID(), now);
        // Once the map holds more than 256 players, entries older than the spacing are dropped.
        // Such entries no longer affect the check anyway.
        if (LAST_RIDE.size() > 256)
            LAST_RIDE.values().removeIf(t -> now - t > RIDE_SPACING_MS);
        if (p.serverLevel().dimension().location().getNamespace().equals("ranksdonjon"))
            return "Pas de monture dans les donjons";
        if (VanishService.isVanished(p)) return "Pas de monture en vanish";
        // Owned horses have no bond: full gaits (walk/trot/gallop) at once.
        String err = spawn(p, k, coat, 3);
        if (err != null) return err;
        // Adopt the ridden coat as the new default; sync only when it changed.
        if (!coat.equals(d.getMountCoat(k.id))) { d.setMountCoat(k.id, coat); syncState(p, d); }
        // The gallop flag is always true here, which matches the mask 3 passed to spawn.
        help(p, k, true);
        return null;
    }

    /** Collection-screen click: {@code ride} summons the shown coat (and
     *  adopts it as the new default); {@code coat} selects an unlocked coat
     *  and replies with a fresh state. */
    static void onChoice(ServerPlayer p, String action, String type, String coatArg) {
        // A click with a null field is ignored, and an action other than ride or coat falls
        // through the switch without effect.
        if (p == null || action == null || type == null) return;
        switch (action) {
            case "ride" -> {
                String err = rideCollection(p, type, coatArg);
                // Rides started from the collection screen report failure as an error toast
                // instead of a chat line.
                if (err != null) SocialToasts.error(p, "Impossible de monter", err);
            }
            case "coat" -> {
                // A missing profile, an unknown or non-playable kind, or an unowned kind aborts
                // with no reply. An unknown or locked coat leaves the selection unchanged but
                // still resends state, so the screen shows the stored coat again.
                PlayerRankData d = Ranks.getDatabase() == null ? null
                        : Ranks.getDatabase().get(p.getUUID());
                MountKind k = MountKind.byId(type);
                if (d == null || k == null || !MountCatalog.playable(k)
                        || !d.ownsMount(k.id)) return;
                String coat = MountCatalog.coatOf(k, coatArg);
                if (coat != null && MountCatalog.coatUnlocked(d, k, coat)
                        && !coat.equals(d.getMountCoat(k.id)))
                    d.setMountCoat(k.id, coat);
                syncState(p, d);
            }
        }
    }

    // --- Admin ("/rank admin monture") ---

    /** Resolves the target's data or reports the missing profile. */
    private static PlayerRankData dataOf(net.minecraft.commands.CommandSourceStack src,
                                         ServerPlayer target) {
        // Reports the failure itself and returns null, so callers simply return 0 on null.
        PlayerRankData d = Ranks.getDatabase() == null ? null
                : Ranks.getDatabase().get(target.getUUID());
        if (d == null)
            src.sendFailure(Component.literal(
                    "Pas de profil pour " + target.getGameProfile().getName()));
        return d;
    }

    /** Resolves a playable kind for the admin tooling. Premium horses are
     *  refused here: staff must grant them through the logged prestige
     *  command. */
    private static MountKind playableOf(net.minecraft.commands.CommandSourceStack src,
                                        String type) {
        // For an unknown or non-playable id, the failure lists every playable id, separated by
        // commas, in parentheses after the typed value.
        MountKind k = MountKind.byId(type);
        if (k == null || !MountCatalog.playable(k)) {
            StringBuilder ids = new StringBuilder();
            for (MountKind m : MountCatalog.playable())
                ids.append(ids.isEmpty() ? "" : ", ").append(m.id);
            src.sendFailure(Component.literal("Monture inconnue : " + type + " (" + ids + ")"));
            return null;
        }
        // Premium kinds are playable but refused here, with a message naming the prestige command
        // and this kind's id.
        if (k.premium()) {
            src.sendFailure(Component.literal(k.title + " est un cheval de la Caisse Prestige "
                    + "(Super clefs) : utilise /rank admin prestige donner <joueur> "
                    + k.id + " <raison> (journalise)."));
            return null;
        }
        return k;
    }

    private static int adminGive(net.minecraft.commands.CommandSourceStack src,
                                 ServerPlayer target, String type) {
        // dataOf runs only when the kind resolved, so a bad kind produces one failure message, not
        // two. Either failure leaves d null.
        MountKind k = playableOf(src, type);
        PlayerRankData d = k == null ? null : dataOf(src, target);
        if (d == null) return 0;
        // addMount returns false when the kind is already owned, and that case is reported as a
        // failure. A newly given horse starts with its base coat.
        if (!d.addMount(k.id, MountCatalog.baseCoat(k))) {
            src.sendFailure(Component.literal(target.getGameProfile().getName()
                    + " possede deja " + k.title));
            return 0;
        }
        // The profile is saved before the target's client is synced and the two messages are sent.
        Ranks.getDatabase().savePlayerData(d);
        syncState(target, d);
        target.sendSystemMessage(Component.literal("♞ ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Le staff t'offre une monture : "
                        + k.title + " ! ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("HUD : Apparence > Montures.")
                        .withStyle(ChatFormatting.WHITE)));
        // The true flag lets the success message also reach other operators and the log, as
        // vanilla commands do.
        src.sendSuccess(() -> Component.literal(k.title + " donne(e) a "
                + target.getGameProfile().getName()).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int adminCoat(net.minecraft.commands.CommandSourceStack src,
                                 ServerPlayer target, String type, String coatArg) {
        MountKind k = playableOf(src, type);
        PlayerRankData d = k == null ? null : dataOf(src, target);
        if (d == null) return 0;
        // For an unknown coat, the failure lists every coat argument of the kind, not only the
        // unlocked ones.
        String coat = MountCatalog.coatOf(k, coatArg);
        if (coat == null) {
            java.util.List<String> names = new java.util.ArrayList<>();
            for (String c : MountCatalog.coats(k)) names.add(MountCatalog.coatArg(k, c));
            src.sendFailure(Component.literal("Coloris inconnu : " + coatArg
                    + " (" + String.join(", ", names) + ")"));
            return 0;
        }
        // Granting a coat of an unowned horse grants the horse too; an
        // already-unlocked coat on an owned horse is refused.
        boolean gaveMount = d.addMount(k.id, MountCatalog.baseCoat(k));
        // When the horse has just been given, the already-unlocked check is skipped and the
        // messages mention both grants. For an owned horse, a coat it already has returns 0.
        if (!gaveMount && MountCatalog.coatUnlocked(d, k, coat)) {
            src.sendFailure(Component.literal(target.getGameProfile().getName()
                    + " a deja ce coloris"));
            return 0;
        }
        d.addMountCoat(k.id, coat);
        Ranks.getDatabase().savePlayerData(d);
        syncState(target, d);
        String name = MountCatalog.coatName(k, coat);
        target.sendSystemMessage(Component.literal("♞ ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Le staff te debloque le coloris "
                        + name + " de " + k.title
                        + (gaveMount ? " (et la monture !)" : "") + ". ")
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("HUD : Apparence > Montures.")
                        .withStyle(ChatFormatting.WHITE)));
        src.sendSuccess(() -> Component.literal("Coloris " + name + " de "
                + k.title + " debloque pour " + target.getGameProfile().getName())
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * The profile is checked before the feature toggle, so a missing profile is reported even when
     * crates are off.
     */
    private static int adminCrate(net.minecraft.commands.CommandSourceStack src,
                                  ServerPlayer target, int count) {
        PlayerRankData d = dataOf(src, target);
        if (d == null) return 0;
        if (!ArmorCrateService.isEnabled()) {
            src.sendFailure(Component.literal("Caisses desactivees (config armorSkinsEnabled)"));
            return 0;
        }
        // The command returns n, the count reported by grant, rather than the requested count.
        // nombre is limited to 1–100 by its argument type and is 1 when omitted.
        int n = ArmorCrateService.grant(target, d, ArmorSkins.Crate.COSMETIC, count,
                ArmorCrateService.Source.ADMIN, "offerte par le staff");
        Ranks.getDatabase().savePlayerData(d);
        // The total is read after the grant and the save, so it includes the crates just given.
        src.sendSuccess(() -> Component.literal(n + " x Caisse de cosmetiques (les chevaux y sont) donnee(s) a "
                + target.getGameProfile().getName() + " (total : "
                + d.getArmorCrates(ArmorSkins.Crate.COSMETIC.id()) + ")")
                .withStyle(ChatFormatting.GREEN), true);
        return n;
    }

    private static int adminList(net.minecraft.commands.CommandSourceStack src,
                                 ServerPlayer target) {
        PlayerRankData d = dataOf(src, target);
        if (d == null) return 0;
        StringBuilder sb = new StringBuilder("Montures de ")
                .append(target.getGameProfile().getName()).append(" :");
        int n = 0;
        // Kinds are listed in MountCatalog.playable() order, each with its unlocked coats and an
        // unlocked/total count; 2 unlocked out of 5 coats shows "(2/5)".
        for (MountKind k : MountCatalog.playable()) {
            if (!d.ownsMount(k.id)) continue;
            n++;
            java.util.List<String> names = new java.util.ArrayList<>();
            for (String c : MountCatalog.unlockedCoats(d, k))
                names.add(MountCatalog.coatArg(k, c));
            sb.append("\n  ").append(k.id).append(" : ")
                    .append(String.join(", ", names))
                    .append(" (").append(names.size()).append('/')
                    .append(MountCatalog.coats(k).size()).append(")");
        }
        // Owned ids this version doesn't know: retired kinds (converted at
        // the next login) or ids unknown to this version.
        for (String id : d.getMountsOwned().keySet()) {
            // Ids that MountKind.byId resolves were already handled above if playable. Here
            // MountMigration.removedTitle separates retired ids, which have a title, from ids this
            // version does not know.
            if (MountKind.byId(id) != null) continue;
            String old = MountMigration.removedTitle(id);
            sb.append("\n  ").append(id)
                    .append(old != null
                    ? " (" + old + ", retiree : convertie a sa prochaine connexion)"
                    : " (inconnue dans cette version)");
        }
        if (n == 0) sb.append(" aucune");
        String text = sb.toString();
        // The false flag keeps the listing for the sender only, with no operator broadcast.
        src.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /** Dismount command: in water the rider is released at once; otherwise
     *  the dismount animation is requested first. */
    static int dismountCmd(net.minecraft.commands.CommandSourceStack src) {
        // Both the admin and the player descendre commands come here, and both act on the sender's
        // own vehicle.
        if (src.getEntity() instanceof ServerPlayer p
                && p.getVehicle() instanceof MountEntity m) {
            if (m.rider() != p) { p.stopRiding(); return 1; } // passenger: plain dismount
            if (m.swimming()) { m.forceRelease(); return 1; }
            // When requestDismount returns false, the request was not accepted; the player stays
            // seated and is told to wait for the animation.
            if (!m.requestDismount()) {
                src.sendFailure(Component.literal("Attends la fin de l'animation"));
                return 0;
            }
            return 1;
        }
        src.sendFailure(Component.literal("Tu n'es pas en selle"));
        return 0;
    }

    /** Client ride actions: currently ignored. */
    static void onActionPacket(ServerPlayer p, int action, int value) {}

    /**
     * Builds the gait hint. With the gallop locked it names the heart threshold. The jump hint
     * appears only for kinds with jumps when the gallop is open, so a jumping horse at 4 hearts
     * gets neither the gallop nor the jump text.
     */
    static void help(ServerPlayer p, MountKind k, boolean gallop) {
        String gaits = gallop ? "pas, trot, galop" : "pas, trot (galop a " + HEARTS_GALLOP + " coeurs)";
        String extra = k.jumps && gallop ? " Saut au galop." : "";
        p.sendSystemMessage(Component.literal("En selle sur " + k.title + " ! Avancer + Sprint = allure superieure ("
                + gaits + "), Reculer = allure inferieure / freiner." + extra
                + " S'accroupir = descendre.").withStyle(ChatFormatting.GOLD));
    }

    // --- Passenger request/accept ---

    /** A player asks to board another player's mount as a passenger. The
     *  rider gets clickable Accept/Refuse buttons in chat. */
    static void requestBoard(ServerPlayer from, MountEntity m) {
        // Only a mount with a player rider can receive a request. A self-request, an asker who is
        // already a passenger or dead, or either side vanished returns without any feedback.
        ServerPlayer driver = m.rider() instanceof ServerPlayer d ? d : null;
        if (driver == null || driver == from || from.isPassenger()
                || !from.isAlive() || VanishService.isVanished(from)
                || VanishService.isVanished(driver)) return;
        // Anti-spam: repeated asks within the cooldown are silently ignored.
        long now = System.currentTimeMillis();
        Long last = LAST_ASK.get(from.getUUID());
        // Example: asks at 0 ms and 3 000 ms, so the second is dropped; a third at 4 000 ms
        // passes. The timestamp is updated only for accepted asks, so dropped asks do not extend
        // the wait.
        if (last != null && now - last < ASK_COOLDOWN_MS) return;
        LAST_ASK.put(from.getUUID(), now);
        // Once more than 256 players are tracked, entries older than the cooldown are removed;
        // they no longer block anyone.
        if (LAST_ASK.size() > 256) // purge stale entries so the map stays small
            LAST_ASK.values().removeIf(t -> now - t > ASK_COOLDOWN_MS);
        // Expired requests are purged only once the map passes 256 entries. Below that they stay
        // until replaced, answered or cleared at logout, so every reader checks expires itself.
        if (REQUESTS.size() > 256) // purge expired requests
            REQUESTS.values().removeIf(r -> r.expires() < now);
        // Requests are keyed by the asker, so a new ask replaces that player's earlier request,
        // even one sent to another rider. The mount's entity id is stored so answer can check that
        // the rider is still on the same mount.
        REQUESTS.put(from.getUUID(), new Request(driver.getUUID(), m.getId(),
                now + REQUEST_MS));
        // The asker's name is built into both click commands. answer resolves it through
        // getPlayerByName, so the buttons work only while the asker is online.
        String name = from.getGameProfile().getName();
        driver.sendSystemMessage(Component.literal("» ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(name).withStyle(ChatFormatting.AQUA,
                        ChatFormatting.BOLD))
                .append(Component.literal(" veut monter sur ta monture.")
                        .withStyle(ChatFormatting.YELLOW)));
        // Clickable answer line, wired to the accept/refuse subcommands.
        driver.sendSystemMessage(Component.literal("   ")
                .append(Component.literal("[✔ Accepter]").withStyle(st -> st
                        .withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/rank monture accepter " + name))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Le faire monter en passager")
                                        .withStyle(ChatFormatting.GREEN)))))
                .append(Component.literal("   "))
                .append(Component.literal("[✘ Refuser]").withStyle(st -> st
                        .withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/rank monture refuser " + name))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Refuser la demande")
                                        .withStyle(ChatFormatting.RED)))))
                .append(Component.literal("   (expire dans 30s)")
                        .withStyle(ChatFormatting.DARK_GRAY)));
        // The pling is played only to the driver, through the records sound category.
        driver.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(),
                SoundSource.RECORDS, 0.9F, 1.6F);
        // The asker gets a toast confirming the request was sent.
        SocialToasts.show(from, "→", "Demande envoyee a "
                + driver.getGameProfile().getName(), "Monter en passager · expire dans 30 s",
                0x8FD3FF, false);
    }

    private static int answer(net.minecraft.commands.CommandSourceStack src,
                              String name, boolean accept) {
        // The accepter and refuser commands share this method; accept selects the branch after the
        // common request checks.
        if (!(src.getEntity() instanceof ServerPlayer p)) {
            src.sendFailure(Component.literal("Commande reservee aux joueurs")); return 0; }
        // The name must belong to an online player. An offline asker is treated the same as having
        // no request.
        ServerPlayer from = p.server.getPlayerList().getPlayerByName(name);
        Request r = from == null ? null : REQUESTS.get(from.getUUID());
        long now = System.currentTimeMillis();
        // Only the driver named in the request may answer it, and only before expiry. Every other
        // case gets the same "no request" failure.
        if (r == null || !r.driver().equals(p.getUUID()) || r.expires() < now) {
            src.sendFailure(Component.literal("Aucune demande de " + name)); return 0; }
        // The request is removed before it is accepted or refused, so each request is answered
        // once even if boarding then fails.
        REQUESTS.remove(from.getUUID());
        if (!accept) {
            SocialToasts.error(from, "Demande refusee",
                    p.getGameProfile().getName() + " a refuse");
            return 1;
        }
        // On accept, the driver must still be the rider, not a passenger, of the same entity,
        // compared by entity id.
        if (!(p.getVehicle() instanceof MountEntity m) || m.rider() != p
                || m.getId() != r.mountId()) {
            src.sendFailure(Component.literal("Tu n'es plus sur cette monture")); return 0; }
        // board's refusal text is shown to the driver in chat and to the asker as a toast.
        String err = board(from, p, m);
        if (err != null) {
            src.sendFailure(Component.literal(err));
            SocialToasts.error(from, "Impossible de monter", err);
            return 0;
        }
        from.sendSystemMessage(Component.literal("Tu montes en passager. S'accroupir = descendre.")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Returns null on success, or the refusal text shown to both players.
     */
    private static String board(ServerPlayer from, ServerPlayer driver, MountEntity m) {
        if (!from.isAlive() || from.isSpectator() || from.isSleeping()
                || VanishService.isVanished(from) || VanishService.isVanished(driver))
            return "Impossible maintenant";
        if (from.isPassenger() || from.isVehicle())
            return from.getGameProfile().getName() + " est deja sur une monture";
        // The passenger must be in the same level and within BOARD_RANGE blocks.
        if (from.level() != m.level() || from.distanceToSqr(m) > BOARD_RANGE * BOARD_RANGE)
            return from.getGameProfile().getName() + " est trop loin";
        // Only phase 1 accepts passengers; the refusal message treats any other phase as the mount
        // not yet standing. A removed entity is refused the same way.
        if (m.phase() != 1 || m.isRemoved()) return "Attends que la monture soit debout";
        // A negative freeSeat, or passengers already at kind().seats(), both mean the mount is
        // full. The chosen seat's box is then tested so the passenger does not end up inside
        // blocks.
        int seat = m.freeSeat();
        if (seat < 0 || m.getPassengers().size() >= m.kind().seats())
            return "Plus de place";
        if (!m.level().noCollision(from, m.seatBox(seat)))
            return "La place est sous un bloc : sortez a l'air libre";
        // force=true bypasses vanilla ride conditions: the checks above are the policy.
        if (!from.startRiding(m, true)) return "Impossible de monter";
        return null;
    }

    /**
     * Spawns a fresh mount beside the player and mounts them, trying the four
     * sides around the player until one has room. {@code allowed} is the
     * server-side gait mask passed to the mount (0 = no faster gaits,
     * 3 = all gaits). Returns null on success, else a short reason.
     */
    public static String spawn(ServerPlayer p, MountKind k, String coat, int allowed) {
        // Refused if the mount entity type is not available, or the player is dead, a spectator,
        // or already riding anything. The check order decides which message they see.
        if (MountEntities.mount() == null) return "Montures indisponibles";
        if (!p.isAlive() || p.isSpectator()) return "Impossible maintenant";
        if (p.getVehicle() instanceof MountEntity) return "Tu es deja en selle";
        if (p.isPassenger()) return "Descends d'abord";
        ServerLevel level = p.serverLevel();

        // One entity is set up once and reused for every placement attempt. It joins the level
        // only after a collision-free box is found.
        MountEntity e = new MountEntity(MountEntities.mount(), level);
        e.setup(k, coat, p.getUUID(), allowed, p.getYRot());
        int i = 0;
        while (i < 4) {
            // Each attempt turns the placement yaw a further 90 degrees from the player's yaw plus
            // the kind's startYaw. Example: player yaw 170 with startYaw 0 tries 170, -100, -10
            // and 80 after wrapDegrees.
            float ym = Mth.wrapDegrees(p.getYRot() + k.startYaw + i * 90f);
            float r = ym * Mth.DEG_TO_RAD;
            double c = Mth.cos(r), s = Mth.sin(r);
            // Place the mount so that its start offset, rotated by the yaw,
            // lands on the player; lift it when startY is negative.
            double x = p.getX() - (k.startX * c - k.startZ * s);
            // Example: startX 1 and startZ 0 at yaw 0 give c = 1 and s = 0, so x is the player's x
            // minus 1 and z is unchanged.
            double z = p.getZ() - (k.startX * s + k.startZ * c);
            // Only a negative startY changes y: startY -0.5 lifts the mount by 0.5, while a
            // positive startY leaves it at the player's feet height.
            double y = p.getY() - Math.min(0, k.startY);
            // The box uses the standing-pose dimensions at the candidate position. A blocked side
            // moves on to the next quarter turn.
            AABB box = e.getDimensions(Pose.STANDING).makeBoundingBox(x, y, z);
            if (!level.noCollision(e, box)) { i++; continue; }
            e.setYRot(ym);
            // yRotO is set to the same yaw so the first interpolated frame does not turn from a
            // previous rotation.
            e.yRotO = ym;
            e.setPos(x, y, z);
            // The mount starts in phase 0. onMount cancels shift dismounts during that phase.
            e.setPhase(0);
            // If the level refuses the entity, the method returns at once without trying the other
            // sides.
            if (!level.addFreshEntity(e)) return "Impossible de faire apparaitre la monture";
            // force=true: vanilla start-riding conditions must not veto this.
            if (!p.startRiding(e, true)) { e.discard(); return "Impossible de monter"; }
            return null;
        }
        // Reached only after all four quarter turns collided.
        return "Pas assez de place autour de toi";
    }

    /** Rider shift handling at the vanilla dismount: only a shift within the
     *  current tick's window counts. Standing in water releases at once
     *  (except for diving kinds); standing on land plays the dismount
     *  animation; other phases refuse the dismount. Canceling the event
     *  rejects the dismount. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only server-side dismount events on a MountEntity are handled; mounting events pass
        // unchanged.
        if (event.getLevel().isClientSide() || !event.isDismounting()) return;
        if (!(event.getEntityBeingMounted() instanceof MountEntity m)) return;
        // The mount's own release passes through.
        if (m.releasing) return;
        if (!(event.getEntityMounting() instanceof ServerPlayer p)
                || !p.isAlive() || p.hasDisconnected()) return; // death/logout dismount freely
        // A dismount is handled only while sneakWindow is set, the player holds shift and is the
        // rider. Passengers and other dismounts pass through uncancelled.
        if (!m.sneakWindow || !p.isShiftKeyDown() || m.rider() != p) return;
        // Clearing the window means one shift press leads to at most one dismount handling.
        m.sneakWindow = false;
        // In phase 1 on water, kinds that do not dive release the rider and diving kinds keep them
        // seated. In phase 1 on land, the dismount animation is requested and the vanilla dismount
        // is cancelled. Phases 0, 2 and 3 cancel the dismount outright.
        int ph = m.phase();
        if (ph == 1) {
            if (m.swimming()) {
                if (!m.kind().dives) m.forceRelease();
                else event.setCanceled(true);
                return;
            }
            m.requestDismount();
            event.setCanceled(true);
        } else if (ph == 0 || ph == 2 || ph == 3) {
            event.setCanceled(true);
        }
    }

    /** Cancels in-wall damage for a rider when the mount itself is free and
     *  the block at the rider's eyes does not suffocate. */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !(p.getVehicle() instanceof MountEntity m)) return;
        // Only in-wall damage is considered, and only while the mount's own bounding box is free
        // of collisions.
        if (event.getSource().is(DamageTypes.IN_WALL)
                && m.level().noCollision(m, m.getBoundingBox())) {
            // The block at the rider's eyes decides: a non-suffocating block cancels the damage, a
            // suffocating one lets it through.
            BlockPos eye = BlockPos.containing(p.getEyePosition());
            if (!p.level().getBlockState(eye).isSuffocating(p.level(), eye))
                event.setCanceled(true);
        }
    }

    /** Hit by another player while riding: the rider is released from the
     *  mount, a passenger just dismounts. */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !(p.getVehicle() instanceof MountEntity m)) return;
        // This runs after damage is applied, so a hit reduced to zero does nothing. Only a player
        // other than the victim triggers it; mobs and self-inflicted damage leave the rider
        // seated.
        if (event.getNewDamage() > 0
                && event.getSource().getEntity() instanceof Player attacker && attacker != p) {
            if (m.rider() == p) m.forceRelease();
            else p.stopRiding();
        }
    }

    /** At login: migrates retired mount ids, then pushes the mount state. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || Ranks.getDatabase() == null) return;
        PlayerRankData d = Ranks.getDatabase().get(p.getUUID());
        if (d == null) return;
        // A migration failure must not break the login: it is logged and the
        // state is synced anyway.
        try {
            // migrate returning true means the profile changed, and only then is it saved.
            if (MountMigration.migrate(p, d))
                Ranks.getDatabase().savePlayerData(d);
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("[Ranks] Mount migration failed for {}: {}",
                    p.getGameProfile().getName(), e.toString());
        }
        // The sync runs whether migration succeeded, changed nothing or threw.
        syncState(p, d);
    }

    /** Disconnect: dismounts cleanly and drops the player's pending state. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p
                && p.getVehicle() instanceof MountEntity m) {
            // The rider releases the mount; a passenger just dismounts.
            if (m.rider() == p) m.forceRelease();
            else p.stopRiding();
        }
        // Cleanup uses the entity UUID whether or not the player was riding. It removes their own
        // request, their cooldown entries and any request that names them as driver.
        java.util.UUID id = event.getEntity().getUUID();
        LAST_RIDE.remove(id);
        REQUESTS.remove(id);
        LAST_ASK.remove(id);
        // Requests addressed to this player as driver are void now.
        REQUESTS.values().removeIf(r -> r.driver().equals(id));
    }

    /** Per-tick upkeep for riders: closes the shift window and releases
     *  vanished players. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide) return;
        if (!(event.getEntity().getVehicle() instanceof MountEntity m)) return;
        m.sneakWindow = false; // shift flag scoped to this tick (see onMount)
        // A vanished rider releases the mount and a vanished passenger dismounts. This check runs
        // on every server tick while riding, so vanishing mid-ride ends the ride on that tick's
        // check.
        if (event.getEntity() instanceof ServerPlayer p
                && VanishService.isVanished(p)) {
            if (m.rider() == p) m.forceRelease();
            else p.stopRiding();
        }
    }

}
