package com.solvinix.onboarding;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StatType;
import com.solvinix.data.TravelLog;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.social.WelcomeService;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;
import com.solvinix.town.TownCapital;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * "Premiers pas" : une carte de neuf cases cochées au fil des premières
 * actions du joueur. Toutes les cases requises cochées donnent l'écusson
 * {@code premiers_pas} et, si possible, une émote commune au choix.
 */
@EventBusSubscriber(modid = "ranks")
public final class FirstSteps {

    /** Les neuf cases, dans l'ordre de la carte. */
    public static final int ARRIVE = 0, CARNET = 1, SALUER = 2, QUI = 3,
            TAMPON = 4, VILLAGE = 5, JEVIENS = 6, CAPITALE = 7, PANORAMA = 8, COUNT = 9;

    /** Écusson qui scelle la carte. */
    public static final String BADGE = "premiers_pas";

    /** Temps d'activité actif au-delà duquel la carte ne s'ouvre plus à la connexion. */
    private static final int LATE_CARD_MINUTES = 180;

    /**
     * One tick in 100 runs the poll, which is 5 s at 20 ticks per second.
     */
    private static final int POLL_TICKS = 100;     // 5 s
    private static final int SAVE_TICKS = 600;     // 30 s
    private static final long TALK_RATE_MS = 2000;
    private static final int GOLD = 0xC9A227;

    /** Cases cochées + instant (ms) de chaque coche. */
    private static final class Card {
        /**
         * Bit i set means box i is ticked. Only the low nine bits (0x1FF) are used.
         */
        int mask;
        /**
         * Once true the card never reopens: tick, poll and needs all skip it.
         */
        boolean rewarded;
        /**
         * Emote ids offered at completion, at most three. On a rewarded card an empty chosen means
         * a pick is still pending, and "-" or an id closes it.
         */
        String[] offers = new String[0];
        /** {@code "-"} : aucune émote à choisir. */
        String chosen = "";
        long createdAt;
        long doneAt;
        final long[] at = new long[COUNT];
    }

    /**
     * Plain HashMap. Packet handlers reach it through enqueueWork, so it is used from the server
     * thread.
     */
    private static final Map<UUID, Card> CARDS = new HashMap<>();
    /** Anti-spam des déclarations d'habitant : une par joueur toutes les 2 s, tous bourgs confondus. */
    private static final Map<UUID, Long> LAST_TALK = new HashMap<>();

    private static Path file;
    private static boolean dirty;

    private FirstSteps() {}

    /** Cases portées par CE serveur. */
    public static int visible() {
        // 0x1FF sets all nine bits, 0 to 8. Config and the capital step can hide QUI, CAPITALE and
        // PANORAMA.
        int v = 0x1FF;
        if (!OnboardingConfig.whoEnabled) v &= ~(1 << QUI);
        if (!CapitalStep.capitalShown()) v &= ~(1 << CAPITALE);
        if (!CapitalStep.panoramaShown()) v &= ~(1 << PANORAMA);
        return v;
    }

    /** Cases que l'écusson exige : toutes les visibles sauf {@code PANORAMA}. */
    public static int required() {
        // PANORAMA can still be ticked but is never needed for the badge.
        return visible() & ~(1 << PANORAMA);
    }

    /** Cette case reste-t-elle à cocher pour ce joueur ? */
    public static boolean needs(UUID id, int bit) {
        // False with no card, a rewarded card, a box already ticked or a box this server hides.
        Card c = id == null ? null : CARDS.get(id);
        return c != null && !c.rewarded && !has(c, bit) && (visible() & (1 << bit)) != 0;
    }

    // --- Cycle de vie ---------------------------------------------------- //

    /** Charge la configuration et les cartes sauvegardées. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerStarted(ServerStartedEvent e) {
        OnboardingConfig.load();
        // Static maps outlive a server instance, so a later world in the same process must not
        // inherit the previous cards.
        CARDS.clear();
        LAST_TALK.clear();
        file = OnboardingIo.file(e.getServer(), "premiers_pas.json");
        load(OnboardingIo.read(file));
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        // Saves while file is still set. Afterwards file stays null, which makes save() and
        // onArrive() do nothing until the next start.
        save();
        CARDS.clear();
        LAST_TALK.clear();
        file = null;
    }

    /**
     * Ouvre une carte aux joueurs de grade ≤ 1, sans l'écusson, ayant moins de
     * {@value #LATE_CARD_MINUTES} min de temps d'activité actif.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        PlayerRankData d = data(p);
        // An existing card, even a completed one, is never replaced. Eligibility is checked only
        // for players without a card.
        if (d != null && !CARDS.containsKey(p.getUUID())
                && d.getGradeIndex() <= 1 && !hasBadge(d)
                && d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES) < LATE_CARD_MINUTES) {
            create(p.getUUID());
        }
        // Sync inconditionnel.
        sync(p, -1, false);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only the rate-limit entry goes. The card stays in memory for the next login.
        LAST_TALK.remove(e.getEntity().getUUID());
    }

    /** Un seul coup de tick : la save toutes les 30 s et le poll toutes les 5 s. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        int t = server.getTickCount();
        // Writes at most once per 30 s, and only after a change.
        if (t % SAVE_TICKS == 0 && dirty) save();
        // Rechargement de la config décalé de la sauvegarde ; resync si elle a changé.
        if (t % SAVE_TICKS == SAVE_TICKS / 2 && OnboardingConfig.reloadIfChanged()) {
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) sync(sp, -1, false);
        }
        if (t % POLL_TICKS != 0 || CARDS.isEmpty()) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Card c = CARDS.get(p.getUUID());
            if (c == null || c.rewarded) continue;
            poll(p, c);
        }
    }

    /**
     * {@code SALUER} : un message dans le chat, d'un joueur non muet accueilli
     * dans les 10 dernières minutes, coche la case.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChat(ServerChatEvent e) {
        ServerPlayer p = e.getPlayer();
        Card c = p == null ? null : CARDS.get(p.getUUID());
        if (c == null || c.rewarded || has(c, SALUER)) return;
        PlayerRankData d = data(p);
        if (d == null || d.activeMute(System.currentTimeMillis()) != null) return;
        // 600_000 ms is ten minutes.
        if (WelcomeService.welcomedWithin(p.getUUID(), 600_000L)) tick(p, SALUER);
    }

    // --- Points d'entrée ------------------------------------------------- //

    /** Le joueur arrive au bourg. */
    public static void onArrive(ServerPlayer p) {
        // file is null before start and after stop, and arrivals then change nothing.
        if (p == null || file == null) return;
        // Unlike login, arrival opens a card whatever the grade, badge or playtime.
        if (!CARDS.containsKey(p.getUUID())) create(p.getUUID());
        sync(p, -1, true);
        TownCapital.noteArrival(p.getName().getString());
        CapitalStep.arrival(p);
    }

    /**
     * Coche une case si elle est visible et encore ouverte ; complète la carte
     * quand toutes les cases requises sont cochées.
     */
    public static void tick(ServerPlayer p, int bit) {
        // Guards the shift, since a bit outside 0..8 addresses no box.
        if (p == null || bit < 0 || bit >= COUNT) return;
        Card c = CARDS.get(p.getUUID());
        // Hidden boxes cannot be ticked, even by a direct call.
        if (c == null || c.rewarded || has(c, bit) || (visible() & (1 << bit)) == 0) return;
        c.mask |= 1 << bit;
        c.at[bit] = System.currentTimeMillis();
        dirty = true;
        // Completion runs before sync, so this packet already carries rewarded and the offers.
        if ((c.mask & required()) == required()) complete(p, c);
        sync(p, bit, false);
    }

    /** Geste partagé entre deux joueurs : chacun coche {@code SALUER}. */
    public static void onSharedGesture(ServerPlayer a, ServerPlayer b) {
        tick(a, SALUER);
        tick(b, SALUER);
    }

    /** Carte ouverte et non récompensée. */
    public static boolean hasOpenCard(UUID id) {
        Card c = id == null ? null : CARDS.get(id);
        return c != null && !c.rewarded;
    }

    /** Horodatages des neuf cases (0 = non cochée). */
    public static long[] boxTimes(UUID id) {
        Card c = id == null ? null : CARDS.get(id);
        // Returns a copy, so callers cannot alter the stored times. Null when the player has no
        // card.
        return c == null ? null : c.at.clone();
    }

    // --- Retour client ---------------------------------------------------- //

    /**
     * Réponses du client : {@code CHOOSE_EMOTE} (index dans les offres),
     * {@code TALKED_INHABITANT} (id du bourg) ou {@code TUTORIAL}.
     */
    public static void onAction(ServerPlayer p, byte action, int arg) {
        // Tutorial reports pass before the card lookup, so they work for players with no card.
        if (action == FirstStepsActionPacket.TUTORIAL) {
            Tutorial.onReport(p, arg);
            return;
        }
        Card c = p == null ? null : CARDS.get(p.getUUID());
        if (c == null) return;
        if (action == FirstStepsActionPacket.CHOOSE_EMOTE) chooseEmote(p, c, arg);
        else if (action == FirstStepsActionPacket.TALKED_INHABITANT) talked(p, c, arg);
    }

    // --- Logique ----------------------------------------------------------- //

    private static boolean has(Card c, int bit) {
        return (c.mask & (1 << bit)) != 0;
    }

    /**
     * Replaces any card under this id, so callers check containsKey first.
     */
    private static void create(UUID id) {
        Card c = new Card();
        c.createdAt = System.currentTimeMillis();
        // Les deux cases d'ouverture sont cochées d'office.
        c.mask = (1 << ARRIVE) | (1 << CARNET);
        c.at[ARRIVE] = c.at[CARNET] = c.createdAt;
        CARDS.put(id, c);
        dirty = true;
    }

    /** Cases dérivées de l'état du joueur. */
    private static void poll(ServerPlayer p, Card c) {
        PlayerRankData d = data(p);
        if (d == null) return;
        // Gift stamps and ritual stamps do not count.
        if (!has(c, TAMPON) && d.getTravelLog().stamps().values().stream()
                .anyMatch(s -> !s.gift() && !TravelLog.isRitual(s))) {
            tick(p, TAMPON);
        }
        // Subscribing to any event ticks JEVIENS. Nothing happens while the event service is
        // absent.
        if (!has(c, JEVIENS) && Ranks.getEvents() != null
                && Ranks.getEvents().all().stream()
                .anyMatch(ev -> ev.subscribers.containsKey(p.getUUID()))) {
            tick(p, JEVIENS);
        }
        // Les cases requises peuvent déjà être toutes cochées (config changée) :
        // la carte se complète quand même.
        if (!c.rewarded && (c.mask & required()) == required()) {
            complete(p, c);
            sync(p, -1, false);
        }
    }

    /**
     * A declaration needs an open card with VILLAGE still unticked.
     */
    private static void talked(ServerPlayer p, Card c, int id) {
        if (c.rewarded || has(c, VILLAGE)) return;
        long now = System.currentTimeMillis();
        Long last = LAST_TALK.get(p.getUUID());
        // One declaration per 2 s per player. The time is stored before the checks below, so a
        // rejected declaration still uses up the window.
        if (last != null && now - last < TALK_RATE_MS) return;
        LAST_TALK.put(p.getUUID(), now);
        // Le client ne donne que l'id du bourg : la position du joueur fait foi.
        try {
            BourgRegistry reg = BourgRegistry.get();
            Bourg b = reg == null ? null : reg.get(id);
            if (b == null || !b.dim.equals(p.level().dimension().location().toString())) return;
            double dx = p.getX() - b.x, dz = p.getZ() - b.z;
            // Reach is the bourg radius plus 24, capped at 128. A radius of 40 gives 64, and a
            // radius of 200 gives 128. Comparing squared distances avoids a square root.
            double r = Math.min(128, b.radius + 24);
            if (dx * dx + dz * dz > r * r) return;
            // Le fondateur et les membres de son équipe ne comptent pas.
            if (p.getUUID().equals(b.founder)) return;
            // The compat class is referenced only after the isLoaded check, so it is resolved only
            // when ftbchunks is present.
            if (b.team != null && ModList.get().isLoaded("ftbchunks")
                    && com.solvinix.compat.ftbchunks.FtbClaims.teamMembers(b.team).contains(p.getUUID())) return;
        } catch (Throwable t) { return; } // best-effort
        tick(p, VILLAGE);
    }

    /** Clôt la carte : écusson et offres d'émotes, sauf si l'écusson est déjà acquis. */
    private static void complete(ServerPlayer p, Card c) {
        // Set first, so later calls to tick and poll skip this card.
        c.rewarded = true;
        c.doneAt = System.currentTimeMillis();
        PlayerRankData d = data(p);
        // A player who already holds the badge, or who has no data, gets no badge and no offers.
        // chosen then becomes "-", so no pick is awaited.
        boolean suppress = d == null || hasBadge(d);
        c.offers = suppress ? new String[0] : offersFor(p.getUUID(), d);
        if (c.offers.length == 0) c.chosen = "-";
        MinecraftServer server = p.getServer();
        if (server != null && !suppress) {
            var r = new com.solvinix.data.EventReward();
            r.badge = BADGE;
            com.solvinix.events.EventRewards.grant(server, p.getUUID(), r,
                    "Premiers pas : toutes les cases cochees");
        }
        // Written at once instead of waiting for the 30 s save.
        save();
        Ranks.LOGGER.info("[premiers pas] {} completed the card ({} emote offer(s))",
                p.getName().getString(), c.offers.length);
    }

    private static boolean hasBadge(PlayerRankData d) {
        return d.getEventBadges().getOrDefault(BADGE, 0) > 0;
    }

    private static String[] offersFor(UUID id, PlayerRankData d) {
        // No offers unless the catalog is locked and the armor crate service is enabled.
        if (d == null || !com.solvinix.emote.EmoteCatalog.locked() || !com.solvinix.events.ArmorCrateService.isEnabled()) return new String[0];
        List<String> pool = new ArrayList<>();
        for (var e : com.solvinix.emote.EmoteCatalog.crateEmotes().entrySet()) {
            // Seules les émotes communes, non possédées et jouables.
            if (e.getValue() != com.solvinix.data.ArmorSkins.Rarity.COMMUN
                    || d.ownsEmote(e.getKey()) || GestureDefs.get(e.getKey()) == null) continue;
            pool.add(e.getKey());
        }
        // Tirage stable par joueur.
        java.util.Collections.shuffle(pool, new java.util.Random(id.getLeastSignificantBits() ^ 0x5EEDF1A5L));
        // Up to three offers, matching FirstStepsSyncPacket.MAX_OFFERS.
        return pool.subList(0, Math.min(3, pool.size())).toArray(new String[0]);
    }

    /** Choix d'une émote parmi les offres. */
    private static void chooseEmote(ServerPlayer p, Card c, int index) {
        // Runs only on a completed card with no pick yet. The index is checked against the offers
        // held here.
        if (!c.rewarded || !c.chosen.isEmpty() || index < 0 || index >= c.offers.length) return;
        String id = c.offers[index];
        PlayerRankData d = data(p);
        GestureDefs.Def def = GestureDefs.get(id);
        if (d == null || def == null) return;
        // chosen is set and saved before the emote is granted. A repeated packet then fails the
        // check above and cannot grant twice.
        c.chosen = id;
        dirty = true;
        save();
        // N'ajoute que les émotes connues du catalogue.
        if (com.solvinix.emote.EmoteCatalog.rarity(id) != null && d.addEmote(id)) {
            com.solvinix.Ranks.getDatabase().savePlayerData(d);
            com.solvinix.emote.EmoteService.syncState(p, d);
        }
        // The toast shows even when the emote was not added, whether its rarity is unknown or
        // addEmote returned false.
        com.solvinix.api.fx.RanksPopups.toast(p,
                com.solvinix.api.fx.RanksPopups.glyphIcon(def.glyph(), def.color()),
                net.minecraft.network.chat.Component.literal("Emote debloquee : " + def.name()),
                net.minecraft.network.chat.Component.literal(
                        "Elle t'attend dans ta roue des gestes").withStyle(net.minecraft.ChatFormatting.GRAY),
                GOLD);
        sync(p, -1, false);
    }

    // --- Sync -------------------------------------------------------------- //

    /** Envoie au joueur l'état de sa carte. */
    static void sync(ServerPlayer p, int justTicked, boolean arrival) {
        if (p == null) return;
        Card c = CARDS.get(p.getUUID());
        // 0 : verrou du HUD désactivé.
        int lock = OnboardingConfig.hudLockEnabled ? OnboardingConfig.hudLockMinutes : 0;
        // Carte présente tant qu'elle est ouverte ou qu'une émote reste à choisir.
        boolean present = c != null && (!c.rewarded || c.chosen.isEmpty());
        // Offers are sent only while a pick is pending. Otherwise the array is empty.
        String[] offers = c != null && c.rewarded && c.chosen.isEmpty() ? c.offers : new String[0];
        // justTicked -1 means no box was just ticked. arrival is forwarded only with a present
        // card.
        PacketDistributor.sendToPlayer(p, new FirstStepsSyncPacket(present,
                c == null ? 0 : c.mask, visible(), c != null && c.rewarded, offers,
                justTicked, arrival && present, lock, Tutorial.stateFor(p)));
    }

    private static PlayerRankData data(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        // Null when the database is not up or the player has no record.
        return db == null || p == null ? null : db.get(p.getUUID());
    }

    // --- Persistance ---------------------------------------------------------- //

    private static void load(JsonObject root) {
        JsonObject cards = root.has("cards") && root.get("cards").isJsonObject()
                ? root.getAsJsonObject("cards") : new JsonObject();
        for (var entry : cards.entrySet()) {
            UUID id = OnboardingIo.uuid(entry.getKey());
            if (id == null || !entry.getValue().isJsonObject()) continue;
            JsonObject o = entry.getValue().getAsJsonObject();
            Card c = new Card();
            // Drops bits beyond the nine boxes.
            c.mask = OnboardingIo.num(o, "mask", 0) & 0x1FF;
            c.rewarded = OnboardingIo.bool(o, "rewarded");
            c.chosen = OnboardingIo.str(o, "chosen", "");
            c.createdAt = OnboardingIo.lng(o, "created", 0);
            c.doneAt = OnboardingIo.lng(o, "done", 0);
            // Les offres se re-filtrent à la lecture : une émote inconnue est écartée.
            List<String> offers = new ArrayList<>();
            if (o.has("offers") && o.get("offers").isJsonArray()) for (var x : o.getAsJsonArray("offers")) {
                // Unknown emotes are dropped and at most MAX_OFFERS are kept, so an edited file
                // cannot grow the list.
                if (x.isJsonPrimitive() && GestureDefs.get(x.getAsString()) != null && offers.size() < FirstStepsSyncPacket.MAX_OFFERS) offers.add(x.getAsString());
            }
            c.offers = offers.toArray(new String[0]);
            // Une carte close sans offre n'attend plus de choix.
            if (c.rewarded && c.chosen.isEmpty() && c.offers.length == 0) c.chosen = "-";
            // Une carte restée ouverte alors que l'écusson est acquis se clôt.
            if (!c.rewarded && Ranks.getDatabase() != null) {
                PlayerRankData d = Ranks.getDatabase().get(id);
                if (d != null && hasBadge(d)) { c.rewarded = true; c.chosen = "-"; c.offers = new String[0]; }
            }
            if (o.has("at") && o.get("at").isJsonArray()) {
                var arr = o.getAsJsonArray("at");
                // Extra entries are ignored, missing ones stay 0 and unreadable ones become 0.
                for (int i = 0; i < Math.min(COUNT, arr.size()); i++) {
                    try { c.at[i] = arr.get(i).getAsLong(); } catch (RuntimeException ignored) { c.at[i] = 0L; }
                }
            }
            CARDS.put(id, c);
        }
        // Cards closed above because of the badge are not marked dirty. They reach disk with the
        // next save.
        dirty = false;
        Ranks.LOGGER.info("[premiers pas] {} card(s) loaded", CARDS.size());
    }

    private static void save() {
        if (file == null) return;
        JsonObject cards = new JsonObject();
        for (var e : CARDS.entrySet()) {
            Card c = e.getValue();
            JsonObject o = new JsonObject();
            o.addProperty("mask", c.mask);
            // Default values are left out. load() falls back to false, "", 0 and no offers, so
            // both sides must keep the same defaults.
            if (c.rewarded) o.addProperty("rewarded", true);
            if (!c.chosen.isEmpty()) o.addProperty("chosen", c.chosen);
            o.addProperty("created", c.createdAt);
            if (c.doneAt > 0) o.addProperty("done", c.doneAt);
            JsonArray offers = new JsonArray();
            for (String s : c.offers) offers.add(s);
            if (!offers.isEmpty()) o.add("offers", offers);
            JsonArray at = new JsonArray();
            for (long v : c.at) at.add(v);
            o.add("at", at);
            cards.add(e.getKey().toString(), o);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("cards", cards);
        OnboardingIo.write(file, root);
        dirty = false;
    }
}
