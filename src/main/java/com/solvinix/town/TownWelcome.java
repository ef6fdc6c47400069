package com.solvinix.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlaceStats;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StatType;
import com.solvinix.data.TravelPlace;
import com.solvinix.events.EventRewards;
import com.solvinix.events.HappeningScheduler;
import com.solvinix.events.RallyEngine;
import com.solvinix.network.CompassPacket;
import com.solvinix.network.town.BourgDescription;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Villages accueillants : quand un nouveau (voir {@link #isNewcomer}) passe dans un village dont la
 * description porte le tag « nouveaux », le crieur du village l'annonce et le fondateur en ligne
 * recoit une etiquette qui lui permet de pointer sa boussole vers lui. Si le nouveau reste (temps
 * actif suffisant apres sa premiere semaine), les villages visites pendant cette semaine gagnent
 * +1 renom, au plus 2 par semaine et par village, et le fondateur progresse vers les badges
 * {@code village_accueillant} (5 / 25 / 75).
 * Decoupage du fichier :
 * <ol>
 *   <li>la porte et la regle de nouveaute — {@link #welcoming} et {@link #isNewcomer} ;</li>
 *   <li>les lieux partages — {@link VillagePlace}, le {@link TravelPlace} par village
 *       accueillant ({@link #place}, {@link #nearestWelcoming}) ;</li>
 *   <li>la rencontre — {@link #onVisit} : fiche en memoire, cri du crieur, etiquette du fondateur ;</li>
 *   <li>le guidage — {@link #guideCmd} et {@link #tickGuides} : la boussole du fondateur pointe vers
 *       le nouveau ;</li>
 *   <li>le credit et les badges — {@link #creditOnline} ;</li>
 *   <li>la persistance {@code <monde>/ranks/welcome_villages.json} et le tick ({@link #onServerTick}).</li>
 * </ol>
 */
@EventBusSubscriber(modid = "ranks")
public final class TownWelcome {

    private TownWelcome() {
    }

    /** Couleur des accents de l'accueil. */
    private static final int COL = 0x7FE0A0;
    /** Bit du tag de description « nouveaux » (calcule une fois pour toutes). */
    private static final int TAG_BIT = BourgDescription.tagBit("nouveaux");
    private static final long DAY_MS = 86_400_000L;
    /** Fenetre hebdo du plafond de credits. */
    private static final long WEEK_MS = 7L * DAY_MS;
    /** A partir de combien de jours le credit est possible (sous reserve de temps de jeu). */
    private static final int CREDIT_DAY = 7;
    /** Temps actif exige (minutes). */
    private static final int CREDIT_MINUTES = 180;
    /** Au-dela de ce jour, on renonce au credit. */
    private static final int CREDIT_LAST_DAY = 21;
    /** Retention en memoire des fiches de nouveaux (jours). */
    private static final int KEEP_DAYS = 30;
    /** Plafond de credits par village et par semaine (anti-farm). */
    private static final int CREDITS_PER_WEEK = 2;
    /** Seuils des badges, en nombre total de nouveaux credites au fondateur. */
    private static final int[] BADGE_AT = {5, 25, 75};
    private static final String[] BADGES = {
            "village_accueillant", "village_accueillant_argent", "village_accueillant_or"
    };
    /**
     * These caps bound memory and file size: records, visits and greetings per record, and
     * founders.
     */
    private static final int MAX_RECS = 4096;
    private static final int MAX_VISITS = 8;
    private static final int MAX_GREETED = 16;
    private static final int MAX_OWNERS = 4096;
    /** Validite d'une proposition de guidage (bouton de l'etiquette). */
    private static final long OFFER_MS = 10 * 60_000L;
    /** Duree d'un guidage de boussole. */
    private static final long GUIDE_MS = 60_000L;
    /** Anti-spam : au plus une etiquette par (village, nouveau) toutes les 30 min. */
    private static final long POPUP_GAP_MS = 30 * 60_000L;
    /** Delai entre le passage et le cri du crieur. */
    private static final long CRIER_DELAY_MS = 2_000L;

    // ----------------------------------------------------------- fiches en memoire (persistees)

    /** Fiche d'un nouveau. */
    private static final class Rec {
        /**
         * The name stays "?" until the newcomer's first visit or a saved name is read.
         */
        String name = "?";
        /** Jour (epoch-day) de premiere connexion, ou du premier passage a defaut. */
        long day;
        /** Villages visites pendant la premiere semaine (id&rarr;instant de visite). */
        final LinkedHashMap<Integer, Long> visits = new LinkedHashMap<>();
        /** Villages dont le crieur a deja annonce ce nouveau (une fois chacun). */
        final Set<Integer> greeted = new HashSet<>();
        /** Credit traite ou abandonne : plus rien a faire ici. */
        boolean done;
    }

    /**
     * Insertion order decides which records are evicted first.
     */
    private static final Map<UUID, Rec> RECS = new LinkedHashMap<>();
    /** Nombre de nouveaux credites par fondateur (jamais decremente). */
    private static final Map<UUID, Integer> OWNERS = new LinkedHashMap<>();
    /** Credits de renommee dates par village (plafond par semaine). */
    private static final Map<Integer, List<Long>> CREDITS = new HashMap<>();

    // --------------------------------------------------- accueil guide (session, hors fichier)

    /** Guidage en cours : le proprietaire pointe sa boussole vers {@code target} jusqu'a {@code until}. */
    private record Guide(UUID target, String name, long until, int bourgId) {
    }

    /** Proposition de guidage offerte par l'etiquette : valable jusqu'au clic ou a {@code until}. */
    private record Offer(int bourgId, long until) {
    }

    /** Un cri differe : village, texte, instant du cri. */
    private record Crier(int bourgId, String text, long at) {
    }

    /** Propositions de guidage par (proprietaire &rarr; nouveau). Session : un redemarrage les oublie. */
    private static final Map<UUID, Map<UUID, Offer>> OFFERS = new HashMap<>();
    /** Guidages actifs par proprietaire. */
    private static final Map<UUID, Guide> GUIDES = new HashMap<>();
    /** File des cris en attente. */
    private static final List<Crier> CRIERS = new ArrayList<>();
    /** Anti-spam des etiquettes : cle (village, nouveau) &rarr; derniere etiquette (ms). */
    private static final Map<Long, Long> POPPED = new HashMap<>();
    /** Lieux partages : un {@link VillagePlace} par village, cree a la demande. */
    private static final Map<Integer, VillagePlace> PLACES = new HashMap<>();
    /** Inverse de {@link #PLACES} : id de lieu &rarr; id de village. */
    private static final Map<UUID, Integer> PLACE_IDS = new HashMap<>();

    /** Statistiques vides : un village n'en expose pas comme lieu. */
    private static final PlaceStats NO_STATS = new PlaceStats();

    // ---------------------------------------------------------------- persistance

    /** Fichier de persistance du monde courant ({@code null} si illisible). */
    private static Path file;
    /**
     * Identity of the server whose file is in memory; null until loaded.
     */
    private static MinecraftServer loadedFor;
    private static boolean dirty;
    private static boolean broken;
    /**
     * This counter is not reset between servers.
     */
    private static int seconds;

    // ------------------------------------------------------------------ la porte d'accueil

    /**
     * Ce village accueille-t-il ? La description doit porter le tag « nouveaux », ET le village doit
     * offrir une vraie place : une capacite de developpement superieure aux installes (si le
     * developpement est actif), sinon au moins un batiment valide.
     */
    public static boolean welcoming(Bourg b) {
        // With a zero bit, the mask test could never pass. The check makes that outcome explicit.
        if (b == null || TAG_BIT == 0 || (b.descTags & TAG_BIT) == 0) {
            return false;
        }
        // When development is active, a free slot is required, and a valid building alone is not
        // enough.
        if (TownDev.active(b)) {
            return TownDev.capacity(b) > b.settled;
        }
        return TownBuildings.validCount(b) > 0;
    }

    // ------------------------------------------------------------------ lieux partages

    /**
     * Le lieu de voyage d'un village accueillant. Son {@link TravelPlace#placeOwner} est le fondateur
     * du village ; il n'expose aucune statistique.
     */
    public static final class VillagePlace implements TravelPlace {
        /** Le village represente : ce lieu le suit (renommage, deplacement). */
        final Bourg b;
        /** Id stable derive de l'id du village. */
        private final UUID id;

        VillagePlace(Bourg b) {
            this.b = b;
            // A name-based UUID from the village id gives the same place id across restarts for
            // the same village.
            this.id = UUID.nameUUIDFromBytes(("ranks:village:" + b.id).getBytes(StandardCharsets.UTF_8));
        }

        /** Rayon d'arrivee : celui du village, au moins 16 blocs. */
        public double reach() { return Math.max(16, b.radius); }
        @Override public UUID placeId() { return id; }
        @Override public UUID placeOwner() { return b.founder; }
        @Override public String placeOwnerName() { return b.founderName; }
        @Override public String placeName() { return TownCapital.label(b); }
        @Override public String placeDim() { return b.dim; }
        /**
         * The +0.5 targets the centre of the village block.
         */
        @Override public double placeX() { return b.x + 0.5; }
        @Override public double placeY() { return b.y; }
        @Override public double placeZ() { return b.z + 0.5; }
        @Override public PlaceStats stats() { return NO_STATS; }
        @Override public boolean isBelvedere() { return false; }
        @Override public int kindOrdinal() { return -1; }
        @Override public boolean discoverable() { return true; }
    }

    /** Le lieu d'un village — mis en cache ; recree si l'instance du Bourg a change. */
    private static VillagePlace placeOf(Bourg b) {
        VillagePlace v = PLACES.get(b.id);
        // The check is on identity, not on id: a new Bourg instance for the same id gets a fresh
        // place. The place id is derived only from `b.id`, so `PLACE_IDS` maps to the same village
        // either way.
        if (v == null || v.b != b) {
            // Both maps are cleared together. Until `placeOf` is called again for a village,
            // `place(UUID)` returns null for ids issued before the clear.
            if (PLACES.size() > 2048) {
                PLACES.clear();
                PLACE_IDS.clear();
            }
            v = new VillagePlace(b);
            PLACES.put(b.id, v);
            PLACE_IDS.put(v.placeId(), b.id);
        }
        return v;
    }

    /**
     * Le lieu d'un village a partir de son id de lieu stable. {@code null} si l'id est inconnu ou si
     * le village n'existe plus.
     */
    public static TravelPlace place(UUID placeId) {
        Integer id = placeId == null ? null : PLACE_IDS.get(placeId);
        BourgRegistry reg = BourgRegistry.get();
        if (id == null || reg == null) {
            return null;
        }
        Bourg b = reg.get(id);
        return b == null ? null : placeOf(b);
    }

    /**
     * Le village accueillant le plus proche de {@code p} dans la meme dimension, a moins de
     * {@code radius}, dont il n'est pas deja dans l'aire, qu'il n'a ni visite ni deja ete annonce,
     * dont il n'est ni membre ni echevin, et hors des lieux {@code skip}. {@code null} si aucun.
     */
    public static TravelPlace nearestWelcoming(ServerPlayer p, Set<UUID> skip, double radius) {
        BourgRegistry reg = BourgRegistry.get();
        if (p == null || reg == null || radius <= 0) {
            return null;
        }
        load(p.getServer());
        String dim = p.level().dimension().location().toString();
        Rec rec = RECS.get(p.getUUID());
        Bourg best = null;
        // `bd` starts at radius², so the first candidate must lie strictly inside `radius`.
        double bd = radius * radius;
        for (Bourg b : reg.all()) {
            if (!b.dim.equals(dim) || !welcoming(b)) {
                continue;
            }
            double d = b.dist2(p.getX(), p.getZ());
            // Squared distances are compared on x/z only. Because `bd` shrinks to the best
            // candidate found so far, this test also drops any village that is not strictly
            // closer.
            if (d >= bd || d <= (double) b.radius * b.radius) {
                continue; // hors de portee / deja dans l'aire du village
            }
            if (rec != null && (rec.visits.containsKey(b.id) || rec.greeted.contains(b.id))) {
                continue; // deja visite ou annonce
            }
            if (TownRequests.member(b, p) || TownCouncil.isEchevin(b, p.getUUID())) {
                continue; // il en fait deja partie
            }
            VillagePlace v = placeOf(b);
            if (skip != null && skip.contains(v.placeId())) {
                continue;
            }
            bd = d;
            best = b;
        }
        return best == null ? null : placeOf(best);
    }

    // ------------------------------------------------------------------ la rencontre (en memoire)

    /**
     * {@code p} se tient dans {@code b}. Les erreurs sont journalisees sans se propager.
     */
    static void onVisit(ServerPlayer p, Bourg b) {
        try {
            visit(p, b);
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("[bourg] welcome visit failed for {}", p.getGameProfile().getName(), ex);
        }
    }

    private static void visit(ServerPlayer p, Bourg b) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d == null || !isNewcomer(d) || !welcoming(b)) {
            return;
        }
        // Jamais nouveau chez soi : fondateur, echevin, menage declare.
        if (p.getUUID().equals(b.founder) || TownCouncil.isEchevin(b, p.getUUID())
                || ownHousehold(b, p)) {
            return;
        }
        load(p.getServer());
        if (broken) {
            return;
        }
        long ms = System.currentTimeMillis();
        Rec rec = RECS.get(p.getUUID());
        if (rec == null) {
            // The oldest inserted records are evicted first. Updating an existing record does not
            // change its place in `LinkedHashMap` order.
            while (RECS.size() >= MAX_RECS) {
                java.util.Iterator<UUID> it = RECS.keySet().iterator();
                it.next();
                it.remove();
            }
            rec = new Rec();
            LocalDate first = firstLoginDay(d);
            // Without any readable login day, the week starts today.
            rec.day = (first != null ? first : LocalDate.now()).toEpochDay();
            RECS.put(p.getUUID(), rec);
        }
        rec.name = p.getGameProfile().getName();
        // Seules les visites de la premiere semaine comptent pour le credit.
        boolean firstWeek = LocalDate.now().toEpochDay() - rec.day < CREDIT_DAY;
        // The first visit to each village keeps its timestamp, and at most 8 villages are
        // recorded.
        if (!rec.done && firstWeek && !rec.visits.containsKey(b.id) && rec.visits.size() < MAX_VISITS) {
            rec.visits.put(b.id, ms);
        }
        // Short-circuit order matters here. The village is added to `greeted` before the queue
        // size is checked, so with 64 cries pending it still counts as greeted. A repeat village
        // makes `add` return false, so each village cries only once per newcomer.
        if (rec.greeted.size() < MAX_GREETED && rec.greeted.add(b.id) && CRIERS.size() < 64) {
            // Le crieur du village annonce l'arrivee, 2 s apres le passage.
            CRIERS.add(new Crier(b.id, "Oyez ! Un naufrage arrive a " + b.name + " !", ms + CRIER_DELAY_MS));
        }
        // Every accepted visit marks the file dirty. It is written at the next minute tick.
        dirty = true;
        ownerPopup(p, b, ms);
    }

    // ----------------------------------------------------------- etiquette du fondateur

    /**
     * Previent le fondateur en ligne qu'un nouveau visite son village : toast + ligne de resume
     * cliquable dont le bouton arme le guidage de boussole. Anti-spam : au plus une etiquette par
     * (village, nouveau) toutes les 30 min.
     */
    private static void ownerPopup(ServerPlayer p, Bourg b, long ms) {
        MinecraftServer server = p.getServer();
        ServerPlayer owner = server != null && b.founder != null
                ? server.getPlayerList().getPlayer(b.founder) : null;
        if (owner == null || owner == p) {
            return; // proprietaire hors-ligne / c'est lui le nouveau
        }
        // The `&` binds before `^`, so the key keeps the village id in the high 32 bits and the
        // low 32 bits of the newcomer's least significant UUID half in the low 32 bits. Two
        // newcomers with the same low half share one anti-spam slot per village.
        long key = ((long) b.id << 32) ^ p.getUUID().getLeastSignificantBits() & 0xFFFFFFFFL;
        Long last = POPPED.get(key);
        // The `ms >= last` test makes a clock that moved backwards reopen the 30-minute gap at
        // once, instead of blocking popups until the old instant comes back.
        if (last != null && ms - last < POPUP_GAP_MS && ms >= last) {
            return;
        }
        if (POPPED.size() > 512) {
            POPPED.clear();
        }
        POPPED.put(key, ms);
        // Arme le bouton : cette visite-la, ce nouveau-la, dix minutes.
        Map<UUID, Offer> offers = OFFERS.computeIfAbsent(owner.getUUID(), k -> new HashMap<>());
        if (offers.size() > 16) {
            offers.clear();
        }
        offers.put(p.getUUID(), new Offer(b.id, ms + OFFER_MS));
        String name = p.getGameProfile().getName();
        RanksPopups.toast(owner, RanksPopups.headIcon(p.getUUID()),
                Component.literal(name + " (nouveau) visite " + b.name),
                Component.literal("[Guider vers lui] : clique dans le chat").withStyle(ChatFormatting.GRAY), COL);
        MutableComponent line = Component.literal("[Village] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(name + " (nouveau) visite « " + b.name + " » · ")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal("[Guider vers lui]")
                        .withStyle(s -> s.withColor(COL).withBold(true)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                        "/village accueil guider " + p.getUUID()))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                        Component.literal("Ta boussole pointe vers " + name + " pendant 60 s")))));
        RanksPopups.summary(owner, line);
    }

    /**
     * {@code player} a-t-il un guidage de boussole actif ? Court-circuit en memoire.
     */
    public static boolean ownerGuiding(UUID player) {
        // The empty check returns quickly in the common case where no guide is running.
        return player != null && !GUIDES.isEmpty() && GUIDES.containsKey(player);
    }

    /**
     * {@code /village accueil guider <joueur>} : pointe la boussole du proprietaire vers le nouveau,
     * 60 secondes. Exige une proposition fraiche (clic de l'etiquette) ET la presence du nouveau
     * dans le village revalidee a l'instant. {@code raw} = UUID du nouveau.
     */
    private static int guideCmd(CommandSourceStack src, String raw) {
        ServerPlayer p = src.getPlayer();
        if (p == null) {
            return 0;
        }
        UUID target;
        try {
            // A malformed id fails without any message.
            target = UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
        long ms = System.currentTimeMillis();
        Map<UUID, Offer> offers = OFFERS.get(p.getUUID());
        // The offer is removed before it is checked, so an expired or failed click also uses it
        // up.
        Offer offer = offers != null ? offers.remove(target) : null; // a usage unique
        if (offer == null || ms > offer.until()) {
            src.sendFailure(Component.literal("Cette visite est trop ancienne pour guider ta boussole."));
            return 0;
        }
        ServerPlayer t = p.getServer() != null
                ? p.getServer().getPlayerList().getPlayer(target) : null;
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.get(offer.bourgId()) : null;
        if (t == null || t.level() != p.level() || b == null
                || !inVillage(t, b, b.radius + 16.0)) {
            src.sendFailure(Component.literal("Ce nouveau n'est plus dans ton village."));
            return 0;
        }
        String name = t.getGameProfile().getName();
        GUIDES.put(p.getUUID(), new Guide(target, name, ms + GUIDE_MS, b.id));
        RanksPopups.toast(p, RanksPopups.glyphIcon("🧭", COL),
                Component.literal("Boussole sur " + name),
                Component.literal("60 s pour aller l'accueillir").withStyle(ChatFormatting.GRAY), COL);
        return 1;
    }

    /**
     * The dimension is compared as a string, and distance on x/z only.
     */
    private static boolean inVillage(ServerPlayer p, Bourg b, double r) {
        return p.level().dimension().location().toString().equals(b.dim)
                && b.dist2(p.getX(), p.getZ()) <= r * r;
    }

    /** Tick 1 Hz : envoie les boussoles de guidage et retire les guidages termines. */
    private static void tickGuides(MinecraftServer server, long ms) {
        if (GUIDES.isEmpty()) {
            return;
        }
        java.util.Iterator<Map.Entry<UUID, Guide>> it = GUIDES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Guide> e = it.next();
            Guide g = e.getValue();
            ServerPlayer owner = server.getPlayerList().getPlayer(e.getKey());
            if (owner == null || ms >= g.until()) {
                it.remove();
                continue;
            }
            ServerPlayer t = server.getPlayerList().getPlayer(g.target());
            BourgRegistry reg = BourgRegistry.get();
            Bourg b = reg != null ? reg.get(g.bourgId()) : null;
            if (t == null || t.level() != owner.level() || b == null
                    || !inVillage(t, b, 2.0 * Math.max(16, b.radius))) {
                it.remove(); // il est parti / a disparu
                RanksPopups.toast(owner, RanksPopups.glyphIcon("🧭", COL),
                        Component.literal(g.name() + " n'est plus a portee"),
                        Component.literal("Boussole liberee").withStyle(ChatFormatting.GRAY), COL);
                continue;
            }
            // A squared 3D distance under 16 means the two players are within 4 blocks.
            if (owner.distanceToSqr(t) < 16) { // arrive jusqu'a lui : la boussole se range
                it.remove();
                continue;
            }
            // Une autre boussole a deja ete envoyee cette seconde : on ne l'ecrase pas.
            UUID id = owner.getUUID();
            // Compasses from events and rallies take priority. The guide simply skips this second
            // and keeps its deadline.
            if (HappeningScheduler.compassedThisSecond(id) || RallyEngine.compassedThisSecond(id)) {
                continue;
            }
            // The remaining seconds are rounded up and are at least 1. A gap of 1 500 ms shows 2
            // s, and a gap of 1 ms shows 1 s.
            int left = (int) Math.max(1, (g.until() - ms + 999) / 1000);
            PacketDistributor.sendToPlayer(owner, CompassPacket.one(
                    t.level().dimension().location().toString(), t.getX(), t.getY() + 2.2, t.getZ(),
                    COL,
                    Component.literal("➜ " + g.name() + " (nouveau)").withStyle(s -> s.withColor(COL)),
                    Component.literal("  · " + left + " s").withStyle(ChatFormatting.GRAY),
                    Component.literal("Salue " + g.name() + " !").withStyle(s -> s.withColor(COL)), 6f));
        }
    }

    // ---------------------------------------------------------------- credit + badges

    /**
     * Toutes les minutes : un nouveau en ligne qui a atteint son 7e jour et {@link #CREDIT_MINUTES}
     * minutes de temps actif fait crediter les villages visites pendant sa premiere semaine. Au-dela
     * de {@link #CREDIT_LAST_DAY} jours, le credit est abandonne.
     */
    private static void creditOnline(MinecraftServer server) {
        RanksDatabase db = Ranks.getDatabase();
        BourgRegistry reg = BourgRegistry.get();
        if (db == null || reg == null || RECS.isEmpty()) {
            return;
        }
        long today = LocalDate.now().toEpochDay();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Rec rec = RECS.get(p.getUUID());
            if (rec == null || rec.done) {
                continue;
            }
            long day = today - rec.day;
            // Day 21 itself can still be credited; day 22 and later close the record for good.
            if (day > CREDIT_LAST_DAY) {
                rec.done = true; // trop tard : on referme
                dirty = true;
                continue;
            }
            PlayerRankData d = db.get(p.getUUID());
            // Only online players are checked, so a newcomer who meets the conditions while
            // offline is credited on the next minute after logging in.
            if (day < CREDIT_DAY || d == null
                    || d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES) < (long) CREDIT_MINUTES) {
                continue;
            }
            // `done` is set before crediting, so an exception partway through `credit` never
            // causes a second credit on the next minute.
            rec.done = true; // le credit ne se fait qu'une fois
            dirty = true;
            credit(server, reg, p, rec);
        }
    }

    /** Distribue les credits de {@code p}, village par village (plafond anti-abus). */
    private static void credit(MinecraftServer server, BourgRegistry reg, ServerPlayer p, Rec rec) {
        long ms = System.currentTimeMillis();
        // This is UTC midnight that ends day `rec.day + 7`, expressed in epoch milliseconds. For
        // example, with rec.day = 100 it is 108 × 86 400 000 = 9 331 200 000. Visits stamped later
        // than this earn nothing.
        long weekEnd = (rec.day + CREDIT_DAY) * DAY_MS + DAY_MS;
        Set<UUID> owners = new HashSet<>();
        String name = p.getGameProfile().getName();
        for (Map.Entry<Integer, Long> v : rec.visits.entrySet()) {
            Bourg b = reg.get(v.getKey());
            // Pas de renom a partir de son propre village (foyer ou fondateur).
            if (b == null || v.getValue() > weekEnd || p.getUUID().equals(b.founder)
                    || ownHousehold(b, p)) {
                continue;
            }
            List<Long> times = CREDITS.computeIfAbsent(b.id, k -> new ArrayList<>());
            // This keeps only credits from the last 7 days. Stamps in the future, left by a clock
            // that moved back, are dropped as well.
            times.removeIf(t -> ms - t > WEEK_MS || t > ms);
            // The cap counts all newcomers together: at most 2 credits per village in any rolling
            // 7 days.
            if (times.size() >= CREDITS_PER_WEEK) {
                continue; // plafond hebdo atteint pour ce village
            }
            times.add(ms);
            TownLetters.noteRenown(b, p.getUUID()); // +1 renom
            TownJournal.add(b, "⌂", name + " est reste apres sa premiere semaine : +1 renom");
            Ranks.LOGGER.info("[bourg] welcome credit: newcomer {} -> bourg #{} '{}'",
                    name, b.id, b.name);
            // A founder of several visited villages is counted once per newcomer, and gets one
            // toast and one badge check.
            if (b.founder != null && owners.add(b.founder)) {
                // The count is taken before any eviction. If the table is full, the oldest
                // inserted founder loses their total so this one fits.
                int n = OWNERS.getOrDefault(b.founder, 0) + 1;
                if (!OWNERS.containsKey(b.founder) && OWNERS.size() >= MAX_OWNERS) {
                    java.util.Iterator<UUID> it = OWNERS.keySet().iterator();
                    it.next();
                    it.remove();
                }
                OWNERS.put(b.founder, n);
                ServerPlayer owner = server.getPlayerList().getPlayer(b.founder);
                if (owner != null) {
                    RanksPopups.toast(owner, RanksPopups.glyphIcon("⌂", COL),
                            Component.literal("Village accueillant · " + n),
                            Component.literal(name + " est reste : +1 renom a « " + b.name + " »")
                                    .withStyle(ChatFormatting.GRAY),
                            COL);
                }
                badges(server, b.founder, n);
            }
        }
    }

    /**
     * Accorde les badges dont le seuil est atteint et que le fondateur n'a pas encore. Sans donnees
     * chargeables pour lui, seul le seuil exactement atteint est accorde.
     */
    private static void badges(MinecraftServer server, UUID owner, int n) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.loadOffline(owner) : null;
        // The thresholds are ascending, so the loop stops at the first one not reached.
        for (int i = 0; i < BADGE_AT.length && n >= BADGE_AT[i]; i++) {
            // With loadable data, every reached badge the founder does not hold yet is granted.
            // Without data, only an exact match is granted, so n = 25 gives the silver badge alone
            // and n = 26 gives nothing.
            boolean grant = d == null ? n == BADGE_AT[i]
                    : d.getEventBadges().getOrDefault(BADGES[i], 0) <= 0;
            if (!grant) {
                continue;
            }
            EventReward r = new EventReward();
            r.badge = BADGES[i];
            EventRewards.grant(server, owner, r, n + " nouveaux restes apres leur premiere semaine");
        }
    }

    private static boolean ownHousehold(Bourg b, ServerPlayer p) {
        try {
            return TownProduction.ownHousehold(b, p);
        } catch (RuntimeException ignored) {
            // A failing household check lets the visit and the credit go ahead.
            return false; // en cas d'erreur, on le considere hors du foyer
        }
    }

    // ---------------------------------------------------------------- tests d'appartenance

    /**
     * {@code d} est-il un nouveau ? Moins de {@link RanksConfig#getNewcomerTagHours newcomerTagHours}
     * heures de temps actif ET moins de {@link RanksConfig#getNewcomerTagDays newcomerTagDays} jours
     * depuis la premiere connexion connue (ou aucune connexion connue).
     */
    public static boolean isNewcomer(PlayerRankData d) {
        RanksConfig cfg = Ranks.getConfig();
        if (d == null || cfg == null) {
            return false;
        }
        // The hour setting becomes minutes, rounded: for example 2.5 h gives 150 minutes. Reaching
        // that much active time ends newcomer status.
        if (d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES) >= Math.round(cfg.getNewcomerTagHours() * 60.0)) {
            return false;
        }
        LocalDate first = firstLoginDay(d);
        // A player with no readable login day still counts as a newcomer if under the hour limit.
        return first == null || ChronoUnit.DAYS.between(first, LocalDate.now()) < cfg.getNewcomerTagDays();
    }

    private static LocalDate firstLoginDay(PlayerRankData d) {
        LocalDate first = null;
        for (String s : d.getLoginDays()) {
            try {
                // Dates are parsed as ISO `yyyy-MM-dd`. The earliest date wins whatever the list
                // order.
                LocalDate day = LocalDate.parse(s);
                if (first == null || day.isBefore(first)) {
                    first = day;
                }
            } catch (DateTimeParseException ignored) {
                // date illisible : ignoree, la suivante est lue
            }
        }
        return first;
    }

    // ---------------------------------------------------------------- branchement serveur

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        load(e.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        // The file is saved before the maps are cleared. The reset fields make the next server
        // instance load afresh.
        if (dirty) {
            save();
        }
        RECS.clear();
        OWNERS.clear();
        CREDITS.clear();
        OFFERS.clear();
        GUIDES.clear();
        CRIERS.clear();
        POPPED.clear();
        PLACES.clear();
        PLACE_IDS.clear();
        file = null;
        loadedFor = null;
        broken = false;
        dirty = false;
    }

    /** Le joueur qui se deconnecte perd ses guidages et propositions en cours. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        UUID id = e.getEntity().getUUID();
        GUIDES.remove(id);
        OFFERS.remove(id);
    }

    /** Tick 1 Hz : guidages et cris ; credits et sauvegarde a la minute, elagage a l'heure. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        // This runs once every 20 ticks, which is 1 s at 20 TPS, and only after `load` has run for
        // this server instance.
        if (server.getTickCount() % 20 != 0 || loadedFor != server) {
            return;
        }
        try {
            long ms = System.currentTimeMillis();
            tickGuides(server, ms);
            if (!CRIERS.isEmpty()) {
                runCriers(ms);
            }
            // `seconds` only counts those 1 Hz ticks, so credits and saves run every 60 of them
            // and pruning every 3 600.
            if (++seconds % 60 == 0) {
                creditOnline(server);
                if (seconds % 3_600 == 0) {
                    expire();
                }
                if (dirty) {
                    save();
                }
            }
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("[bourg] welcome tick failed", ex);
        }
    }

    /** Lance les cris arrives a echeance ; un village disparu entre-temps est ignore. */
    private static void runCriers(long ms) {
        BourgRegistry reg = BourgRegistry.get();
        Iterator<Crier> it = CRIERS.iterator();
        while (it.hasNext()) {
            Crier c = it.next();
            // Cries are not sorted, so the whole queue (at most 64) is scanned each second.
            if (ms < c.at()) {
                continue;
            }
            it.remove();
            Bourg b = reg != null ? reg.get(c.bourgId()) : null;
            if (b != null) {
                TownLetters.crierCall(b, c.text());
            }
        }
    }

    /** Elague les fiches trop anciennes et les credits hors de la fenetre hebdo. */
    private static void expire() {
        long today = LocalDate.now().toEpochDay();
        // Records older than 30 days are dropped, whether or not they were credited.
        if (RECS.values().removeIf(r -> today - r.day > KEEP_DAYS)) {
            dirty = true;
        }
        long ms = System.currentTimeMillis();
        for (List<Long> l : CREDITS.values()) {
            l.removeIf(t -> ms - t > WEEK_MS || t > ms);
        }
        CREDITS.values().removeIf(List::isEmpty);
    }

    // ---------------------------------------------------------------- commande

    /** {@code /village accueil guider <joueur>}. */
    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("accueil")
                .then(Commands.literal("guider")
                        .then(Commands.argument("joueur", StringArgumentType.word())
                                .executes(ctx -> guideCmd(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "joueur")))));
    }

    // ---------------------------------------------------------------- persistance

    private static void load(MinecraftServer server) {
        // Loading happens once per server instance, compared by identity.
        if (server == null || loadedFor == server) {
            return;
        }
        loadedFor = server;
        RECS.clear();
        OWNERS.clear();
        CREDITS.clear();
        broken = false;
        dirty = false;
        file = server.getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("welcome_villages.json");
        if (!Files.exists(file)) {
            return;
        }
        try {
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            read(o);
        } catch (Exception e) {
            // While `broken` is set, visits are ignored and `save` writes nothing.
            broken = true; // plus aucune ecriture tant que le fichier est illisible
            try { // on met le fichier de cote au lieu de l'ecraser
                // An earlier `.bad` copy is overwritten.
                Files.copy(file, file.resolveSibling(file.getFileName() + ".bad"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
                // meilleur effort
            }
            Ranks.LOGGER.error("[bourg] unreadable {} (copied to .bad): welcoming villages paused", file, e);
            file = null;
        }
    }

    private static void read(JsonObject o) {
        if (o.has("newcomers") && o.get("newcomers").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("newcomers").entrySet()) {
                try {
                    UUID u = UUID.fromString(e.getKey());
                    JsonObject r = e.getValue().getAsJsonObject();
                    Rec rec = new Rec();
                    rec.name = r.has("name") ? r.get("name").getAsString() : "?";
                    // A missing day restarts the newcomer's window from today.
                    rec.day = r.has("day") ? r.get("day").getAsLong() : LocalDate.now().toEpochDay();
                    rec.done = r.has("done") && r.get("done").getAsBoolean();
                    if (r.has("visits")) {
                        for (Map.Entry<String, JsonElement> v : r.getAsJsonObject("visits").entrySet()) {
                            if (rec.visits.size() < MAX_VISITS) {
                                // A non-numeric village key throws, and the whole record is
                                // skipped.
                                rec.visits.put(Integer.parseInt(v.getKey()), v.getValue().getAsLong());
                            }
                        }
                    }
                    if (r.has("greeted")) {
                        for (JsonElement g : r.getAsJsonArray("greeted")) {
                            if (rec.greeted.size() < MAX_GREETED) {
                                rec.greeted.add(g.getAsInt());
                            }
                        }
                    }
                    // Beyond the cap, records further down the file are dropped.
                    if (RECS.size() < MAX_RECS) {
                        RECS.put(u, rec);
                    }
                } catch (RuntimeException ignored) {
                    // fiche corrompue : ignoree, les autres sont lues
                }
            }
        }
        if (o.has("owners") && o.get("owners").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("owners").entrySet()) {
                try {
                    if (OWNERS.size() < MAX_OWNERS) {
                        // Negative counts are clamped to 0.
                        OWNERS.put(UUID.fromString(e.getKey()), Math.max(0, e.getValue().getAsInt()));
                    }
                } catch (RuntimeException ignored) {
                    // entree corrompue ignoree
                }
            }
        }
        if (o.has("credits") && o.get("credits").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("credits").entrySet()) {
                try {
                    List<Long> l = new ArrayList<>();
                    for (JsonElement t : e.getValue().getAsJsonArray()) {
                        // At most 4 timestamps per village are kept, which is the cap plus 2.
                        if (l.size() < CREDITS_PER_WEEK + 2) {
                            l.add(t.getAsLong());
                        }
                    }
                    CREDITS.put(Integer.parseInt(e.getKey()), l);
                } catch (RuntimeException ignored) {
                    // entree corrompue ignoree
                }
            }
        }
    }

    private static void save() {
        Path f = file;
        // `dirty` is cleared before writing, so a failed write is only retried after the next
        // change.
        dirty = false;
        if (f == null || broken) {
            return;
        }
        JsonObject o = new JsonObject();
        // The version number is written but `read` does not check it.
        o.addProperty("version", 1);
        JsonObject recs = new JsonObject();
        for (Map.Entry<UUID, Rec> e : RECS.entrySet()) {
            Rec r = e.getValue();
            JsonObject j = new JsonObject();
            j.addProperty("name", r.name);
            j.addProperty("day", r.day);
            j.addProperty("done", r.done);
            JsonObject v = new JsonObject();
            for (Map.Entry<Integer, Long> x : r.visits.entrySet()) {
                v.addProperty(String.valueOf(x.getKey()), x.getValue());
            }
            j.add("visits", v);
            JsonArray g = new JsonArray();
            for (int id : r.greeted) {
                g.add(id);
            }
            j.add("greeted", g);
            recs.add(e.getKey().toString(), j);
        }
        o.add("newcomers", recs);
        JsonObject owners = new JsonObject();
        for (Map.Entry<UUID, Integer> e : OWNERS.entrySet()) {
            owners.addProperty(e.getKey().toString(), e.getValue());
        }
        o.add("owners", owners);
        JsonObject credits = new JsonObject();
        for (Map.Entry<Integer, List<Long>> e : CREDITS.entrySet()) {
            JsonArray a = new JsonArray();
            for (long t : e.getValue()) {
                a.add(t);
            }
            credits.add(String.valueOf(e.getKey()), a);
        }
        o.add("credits", credits);
        try {
            Files.createDirectories(f.getParent());
            // Writing a temporary file and then renaming it keeps a partial file out of place. The
            // plain move is used when an atomic rename is unsupported.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            Ranks.LOGGER.error("[bourg] cannot save {}", f, e);
        }
    }
}
