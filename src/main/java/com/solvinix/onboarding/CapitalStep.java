package com.solvinix.onboarding;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.CapitalConfig;
import com.solvinix.data.Belvedere;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.events.BelvedereService;
import com.solvinix.network.CompassPacket;
import com.solvinix.town.Bourg;
import com.solvinix.town.CapitalRules;
import com.solvinix.town.TownCapital;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * First Steps, étapes « La Capitale » (7) + « Premier panorama » (8).
 *
 * <p>L'état « guidé » (boussole CompassPacket) est porté EN MÉMOIRE avec une fenêtre de 5 min,
 * retiré à l'expiration. La boucle ne travaille que si un joueur est guidé OU si l'une de ces
 * étapes est affichée.</p>
 *
 * <p>Étape 7 : arriver dans le quartier central (Bourg District) déclenche une salutation dans le
 * quartier et valide l'étape. Étape 8 : un Belvédère officiel proche déjà tamponné dans le
 * travel-log valide l'étape ; sinon la boussole guidée pointe vers lui.</p>
 */
@EventBusSubscriber(modid = "ranks")
public final class CapitalStep {

    /** Durée du guidage façon tutoriel après un appel. */
    private static final long GUIDE_MS = 5 * 60_000L;
    /** Rayon de la boussole autour d'un panorama guidé. */
    private static final double PANORAMA_REACH = 12;
    private static final int GOLD = 14856762;
    private static final int PANO = 14927738;

    private CapitalStep() {}

    /**
     * until is a wall-clock time in milliseconds. When panorama is true the guide targets step 8,
     * otherwise the Capital.
     */
    private record Guide(long until, boolean panorama) {}

    private static final Map<UUID, Guide> GUIDES = new HashMap<>();
    /** Étapes 7 / 8 affichées (Capitale configurée, panorama officiel présent). */
    private static boolean capitalShown, panoramaShown;
    /** Compteur de secondes de la boucle 1 Hz. */
    private static int seconds;

    static boolean capitalShown() {
        return capitalShown;
    }

    static boolean panoramaShown() {
        return panoramaShown;
    }

    /** Un guidage est-il actif pour ce joueur ? */
    public static boolean guiding(UUID player) {
        Guide g = player == null ? null : GUIDES.get(player);
        // An entry can outlive its window until the next sweep, so the time check is needed here.
        return g != null && System.currentTimeMillis() < g.until;
    }

    /** Arrivée en jeu : arme le guidage si le joueur a du travail dans l'une de ces étapes. */
    static void startGuide(ServerPlayer p) {
        if (p == null || p instanceof FakePlayer) return;
        refreshShown(p.getServer());
        boolean cap = FirstSteps.needs(p.getUUID(), 7);
        // The panorama guide is armed only when the Capital step is done, so a guide always
        // targets exactly one step, with the Capital first.
        boolean pano = !cap && FirstSteps.needs(p.getUUID(), 8);
        if (cap || pano) GUIDES.put(p.getUUID(),
                new Guide(System.currentTimeMillis() + GUIDE_MS, pano));
    }

    /** Panneau « Arrivée » : si le guidage vise la Capitale, propose le bouton de guidage. */
    static void arrival(ServerPlayer p) {
        startGuide(p);
        // There is no button when no guide was armed or when the guide targets the panorama.
        if (p == null || !GUIDES.containsKey(p.getUUID()) || GUIDES.get(p.getUUID()).panorama) return;
        RanksPopups.summary(p, Component
            .literal("[Premiers pas] ")
            .withStyle(s -> s.withColor(GOLD))
            .append(Component.literal(
                "Rends-toi a " + TownCapital.name() + ", le staff t'y accueille : ")
                .withStyle(ChatFormatting.GRAY))
            .append(guideButton()));
    }

    // ─── Vie du joueur ─────────────────────────────────────────────────────────────────────

    /** LOWEST : après les autres écouteurs de connexion. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) startGuide(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Dropping the guide at logout lets the next login re-arm it from the player's current
        // step needs.
        GUIDES.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        GUIDES.clear();
        // The fields are static, so without this reset the guides and flags would carry over into
        // the next server started in the same process.
        panoramaShown = capitalShown = false;
        seconds = 0;
    }

    // ─── Boucle 1 Hz : expiration, validation des étapes, reciblage du tutoriel ────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        // Runs once every 20 ticks, on ticks 11, 31, 51 and so on, so everything below is a 1 Hz
        // loop.
        if (server.getTickCount() % 20 != 11) return;
        try {
            // The counter only advances on those ticks, so the visibility refresh runs on the
            // first pass and then every 30 seconds (seconds 1, 31, 61…). It runs before the idle
            // check so that a step can become visible while nobody is being guided.
            if (++seconds % 30 == 1) refreshShown(server); // config réappliquée à chaud
            if (GUIDES.isEmpty() && !capitalShown && !panoramaShown) return;
            long now = System.currentTimeMillis();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p instanceof FakePlayer) continue;
                UUID id = p.getUUID();
                // Uniquement pour un joueur qui a le parcours ouvert.
                boolean card = FirstSteps.hasOpenCard(id);
                if (card && (capitalShown || panoramaShown)) second(p, now);
                Guide g = GUIDES.get(id);
                if (g != null && !g.panorama && now < g.until) {
                    // When the card is open and step 7 is pending, second() already points the
                    // compass whenever a step is shown. This branch covers the other cases, so the
                    // same tick sends only one compass packet.
                    if (!card || !FirstSteps.needs(id, 7)) pointCapital(p);
                }
            }
            // Expired entries are swept only after the loop. Until then guiding() and the time
            // checks above must compare against until themselves.
            GUIDES.values().removeIf(g -> now >= g.until); // guidages expirés
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("[premiers pas] capital step failed: {}", ex.toString());
        }
    }

    /** Resynchronise la carte côté client quand l'une de ces étapes devient visible/invisible. */
    private static void refreshShown(MinecraftServer server) {
        // This is read before capitalShown is overwritten so that a change in "any step shown" can
        // be detected.
        boolean was = capitalShown || panoramaShown;
        CapitalConfig cfg = Ranks.getConfig() != null ? Ranks.getConfig().getCapital() : null;
        capitalShown = cfg != null && cfg.welcomeStep() && TownCapital.mainDistrict() != null;
        boolean pano = false;
        if (server != null) {
            // Any failure of the service counts as "no official panorama" rather than aborting the
            // refresh.
            try {
                pano = BelvedereService.nearestOfficial(server.overworld(),
                        server.overworld().getSharedSpawnPos()) != null;
            } catch (Throwable ignored) {}
        }
        // A resync happens when the panorama flips, or when the state "at least one step shown"
        // flips.
        boolean changed = pano != panoramaShown || (capitalShown || pano) != was;
        panoramaShown = pano;
        // Resync carte + progression : que les lignes apparaissent en direct (config rechargée à
        // chaud ou premier Belvédère posé). Borné aux joueurs ayant un parcours ouvert.
        if (changed && server != null) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (FirstSteps.hasOpenCard(p.getUUID())) FirstSteps.sync(p, -1, false);
            }
        }
    }

    private static void second(ServerPlayer p, long now) {
        UUID id = p.getUUID();
        Guide g = GUIDES.get(id);

        // ── Étape 7 : arrivée dans le Bourg District ────────────────────────────────────
        if (FirstSteps.needs(id, 7)) {
            Bourg district = TownCapital.districtAt(p);
            if (district != null) {
                arrived(p, district);
                // Returning here means step 8 is not checked in the same second as the arrival.
                return; // arrived() bascule le guidage vers le panorama
            }
            if (g != null && !g.panorama && now < g.until) pointCapital(p);
            return;
        }

        // ── Étape 8 : panorama officiel le plus proche ─────────────────────────────────
        if (!FirstSteps.needs(id, 8)) return;
        Belvedere b = nearestPanorama(p);
        if (b == null) return;
        // A panorama already stamped in the travel log validates step 8 without any visit, and the
        // guide ends.
        if (stamped(p, b)) { // déjà tamponné → auto-validation
            FirstSteps.tick(p, 8);
            GUIDES.remove(id);
            RanksPopups.toast(p, RanksPopups.glyphIcon("⛰", PANO),
                Component.literal("Panorama officiel decouvert"),
                Component.literal("« " + b.name + " » · la vue en vaut la peine !")
                    .withStyle(ChatFormatting.GRAY), PANO);
            return;
        }
        // The compass is retargeted each second only while a panorama guide is still within its
        // window.
        if (g != null && g.panorama && now < g.until) { // recible le panorama guidé
            PacketDistributor.sendToPlayer(p, CompassPacket.one(b.dim, b.x, b.y, b.z,
                PANO, Component.literal("Panorama « " + b.name + " »"),
                Component.literal(" · premiers pas"),
                Component.literal("Le panorama est la, regarde autour !"), (float) PANORAMA_REACH));
        }
    }

    /** Le Belvédère officiel le plus proche du joueur ; aucune exception ne remonte dans le tick. */
    private static Belvedere nearestPanorama(ServerPlayer p) {
        try {
            return BelvedereService.nearestOfficial(p.serverLevel(), p.blockPosition());
        } catch (RuntimeException t) {
            return null;
        }
    }

    private static boolean stamped(ServerPlayer p, Belvedere b) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        return d != null && d.getTravelLog().has(b.id);
    }

    /** Boussole dorée vers la Capitale (si le joueur est dans sa dimension). */
    private static void pointCapital(ServerPlayer p) {
        Bourg main = TownCapital.mainDistrict();
        // Dimensions are compared by their id string. No compass is sent to a player in another
        // dimension.
        if (main == null || !main.dim.equals(p.level().dimension().location().toString())) return;
        // The +0.5 on x and z centres the target on the block, and +1 places it one block above.
        // The reach is the district radius.
        PacketDistributor.sendToPlayer(p, CompassPacket.one(main.dim,
            main.x + 0.5, main.y + 1, main.z + 0.5, GOLD,
            Component.literal("★ " + TownCapital.name()),
            Component.literal(" · premiers pas"),
            Component.literal("Bienvenue a la Capitale !"), main.radius));
    }

    /** Validation de l'étape 7 + annonce locale dans le quartier. */
    private static void arrived(ServerPlayer p, Bourg district) {
        FirstSteps.tick(p, 7);
        String line = CapitalRules.welcomeLine(p.getName().getString(), TownCapital.name());
        TownCapital.greet(district, line);
        RanksPopups.toast(p, RanksPopups.glyphIcon("★", GOLD),
            Component.literal("Bienvenue a " + TownCapital.name() + " !"),
            Component.literal(panoramaShown
                ? "Prochaine etape : decouvre un panorama officiel"
                : "Le staff et les habitants t'accueillent")
                .withStyle(ChatFormatting.GRAY), GOLD);
        // Bascule à chaud vers le guidage panorama.
        GUIDES.remove(p.getUUID());
        if (panoramaShown && FirstSteps.needs(p.getUUID(), 8)) {
            GUIDES.put(p.getUUID(), new Guide(System.currentTimeMillis() + GUIDE_MS, true));
        }
    }

    // ─── Commande ──────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("village")
            .then(Commands.literal("capitale").executes(ctx -> {
                ServerPlayer p = ctx.getSource().getPlayer();
                // A source that is not a player, such as the console, gets 0 and no message.
                if (p == null) return 0;
                Bourg main = TownCapital.mainDistrict();
                if (main == null) {
                    ctx.getSource().sendFailure(Component.literal("Il n'y a pas encore de Capitale sur ce serveur."));
                    return 0;
                }
                // This always re-arms a fresh 5-minute Capital guide, even if step 7 is already
                // done, and replaces any panorama guide.
                GUIDES.put(p.getUUID(), new Guide(System.currentTimeMillis() + GUIDE_MS, false));
                pointCapital(p);
                ctx.getSource().sendSuccess(() -> Component
                    .literal("[Capitale] ")
                    .withStyle(s -> s.withColor(GOLD))
                    .append(Component.literal(
                        "Ta boussole pointe vers " + TownCapital.label(main) + " (5 min).")
                        .withStyle(ChatFormatting.GRAY)), false);
                return 1;
            })));
    }

    /** Bouton cliquable « Aller à la Capitale » : lance /village capitale. */
    public static Component guideButton() {
        return Component
            .literal("[★ Aller a la Capitale]")
            .withStyle(s -> s
                .withColor(GOLD)
                .withBold(true)
                .withClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND, "/village capitale"))
                .withHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    Component
                        .literal("La boussole t'y guide pendant 5 min"))));
    }
}
