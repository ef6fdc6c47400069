/*
 * Server-side bonding between a player and their companions. handle routes each incoming
 * CompanionInteractPacket by its kind: petting, feeding, orders, tricks, look and recall. When the
 * sender is not the owner, handle routes the message to a visitor's pet instead. Each gesture adds
 * points to a per-companion bond record in PlayerRankData, and any crossing of a heart threshold
 * goes through afterGain, which shows a toast, checks badges, saves and syncs. Per-player Session
 * objects hold a token bucket, cooldown stamps and in-memory orders, while CompanionCuePacket
 * broadcasts tell nearby clients what to play. The server tick drops broken orders every 20 ticks,
 * adds a presence point each minute and rebroadcasts the appearances queued in DIRTY.
 */
package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.CompanionFoods;
import com.solvinix.data.Companions;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.moderation.VanishService;
import com.solvinix.network.CompanionCuePacket;
import com.solvinix.network.CompanionInteractPacket;
import com.solvinix.tracking.AfkDetector;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lien joueur-compagnon : caresser, nourrir, donner des consignes, paliers de coeurs, tours joues
 * au client via {@link CompanionCuePacket}, badge "Lien indefectible". Chaque geste donne des
 * points et un toast ; les gains de coeur sont sauvegardes tout de suite. Un joueur afk ne gagne
 * rien a la minute.
 */
@EventBusSubscriber(modid = "ranks")
public final class CompanionBondService {

    private CompanionBondService() {}

    /** Seuils de coeurs (lien 0..5) : 100/300/700/1500/3000 points. */
    public static final int[] THRESHOLDS = {100, 300, 700, 1500, 3000};
    /**
     * Each gesture gives these points at most once per bond record: a pet is gated by b.petted and
     * the favourite food by b.fed.
     */
    public static final int PET_POINTS = 15;
    public static final int FAV_POINTS = 15;
    /** Plafond de points de presence par compagnon et par jour. */
    public static final int MINUTE_CAP = 60;

    // ---- caresse entre joueurs ----------------------------------------------------------------
    /** Points donnes au compagnon d'un autre joueur par un visiteur. */
    public static final int FRIEND_PET_POINTS = 5;
    /** Proprietaire -> dernier jour ou il a ete prevenu d'une caresse (un seul toast par jour). */
    private static final Map<UUID, String> FRIEND_TOLD = new java.util.HashMap<>();

    /**
     * Every range here is compared against distanceToSqr, so each one is squared at the point of
     * use.
     */
    private static final double TOUCH_RANGE = 8.5;   // portee d'une caresse ou d'un don
    private static final double LOOK_RANGE = 32.0;   // portee de "regarde"
    private static final double STAY_BREAK = 40.0;   // au-dela de 40 blocs du point, la consigne "reste" tombe
    /**
     * Together with REFILL_TICKS this lets a player send a burst of up to 16 packets, then roughly
     * one every 3 ticks.
     */
    private static final int BUCKET = 16;            // capacite du seau de requetes du joueur
    private static final int REFILL_TICKS = 3;       // 1 jeton tous les 0,15 s
    /**
     * Cooldowns are counted in server ticks against getTickCount, and they are checked only after
     * a packet has passed the token bucket.
     */
    private static final int PET_COOLDOWN = 30;      // 1,5 s
    private static final int FEED_COOLDOWN = 40;     // 2 s
    private static final int TRICK_COOLDOWN = 30;    // 1,5 s
    private static final int LOOK_COOLDOWN = 15;     // 0,75 s
    private static final int RECALL_COOLDOWN = 20;   // 1 s

    private static final int PINK = 0xFF4D7A;

    // === etat ==============================================================================

    /** Consigne d'un compagnon, en memoire seulement : ne survit pas a l'arret du serveur. */
    private record Order(int code, double x, double y, double z, String dim) {}

    /**
     * Per-player transient state. It is created on the first packet a player sends, whether as
     * owner or as visitor, and dropped at logout; none of it is saved.
     */
    private static final class Session {
        int tokens = BUCKET;
        /**
         * Tick up to which tokens have been credited; because it starts at 0, the first take
         * refills the bucket to full.
         */
        long refillAt;
        /**
         * Starting far in the past lets the first trick, look or recall pass its cooldown, and
         * using half of Long.MIN_VALUE keeps now minus the stamp from overflowing.
         */
        long trickAt = Long.MIN_VALUE / 2, lookAt = Long.MIN_VALUE / 2, recallAt = Long.MIN_VALUE / 2;
        /** compagnon -> dernier tick de caresse (anti auto-clic d'un appui maintenu). */
        final java.util.Map<String, Long> petAt = new java.util.HashMap<>();
        /** compagnon -> dernier tick de don alimentaire (anti-spam). */
        final java.util.Map<String, Long> feedAt = new java.util.HashMap<>();
        /**
         * Maps a companion id to its current order; an absent entry means follow, which is why
         * ORDER_NONE removes the entry rather than storing it.
         */
        final java.util.Map<String, Order> orders = new java.util.HashMap<>();

        /** token bucket : retourne false (paquet ignore) si aucun jeton n'est dispo. */
        boolean take(long now) {
            // Only whole refill periods are credited, and the leftover ticks are kept by moving
            // refillAt forward by exactly added*3, unless the bucket filled, in which case it
            // restarts at now. Example: tokens 0, refillAt 100, now 107 gives added 2, tokens 2
            // and refillAt 106.
            if (now > refillAt) {
                long added = (now - refillAt) / REFILL_TICKS;
                tokens = (int) Math.min(BUCKET, tokens + added);
                refillAt = tokens >= BUCKET ? now : refillAt + added * REFILL_TICKS;
            }
            // When the bucket is empty, the packet is dropped before any cooldown or state is
            // touched.
            if (tokens <= 0) return false;
            tokens--;
            return true;
        }
    }

    /**
     * Keyed by player UUID; orderOf and stayOf read it, and checkStays scans it every 20 ticks.
     */
    private static final java.util.Map<UUID, Session> SESSIONS = new java.util.HashMap<>();
    /** Joueurs dont l'apparence doit etre rediffusee au prochain tick. */
    private static final Set<UUID> DIRTY = new HashSet<>();
    /**
     * Counts the runs of minute(); it is used only to sync the client on every fifth run.
     */
    private static int tickMinute;

    /**
     * ISO local date from the server clock, used as the day key for bond records and for the
     * owner's once-a-day notice; the key changes at local midnight.
     */
    public static String today() {
        return LocalDate.now().toString();
    }

    /** Coeurs affiches (0..5) pour un total de points. */
    public static int hearts(int points) {
        // Counts how many thresholds the total reaches: 350 points passes 100 and 300 but not 700,
        // which gives 2, and 3000 or more gives 5.
        int h = 0;
        while (h < THRESHOLDS.length && points >= THRESHOLDS[h]) h++;
        return h;
    }

    /** Coeurs d'un compagnon pour ce joueur (lecture seule, sans creer d'entree). */
    public static int heartsOf(PlayerRankData d, String companionId) {
        // Uses peekCompanionBond, so reading hearts never creates a bond record.
        PlayerRankData.CompanionBond b = d == null ? null : d.peekCompanionBond(companionId);
        return b == null ? 0 : hearts(b.points);
    }

    // === consignes =========================================================================
    // Aucune consigne = tout zero = "follow".

    private static final int ORDER_NONE = 0, ORDER_STAY = 1, ORDER_HEEL = 2, ORDER_SLEEP = 3;

    /** Code de consigne (ORDER_*) du compagnon ; 0 signifie "follow". */
    public static int orderOf(UUID owner, String companionId) {
        // A null owner, a missing session or a missing order all read as follow (0); orders
        // disappear with the session at logout.
        Session s = owner == null ? null : SESSIONS.get(owner);
        Order o = s == null || companionId == null ? null : s.orders.get(companionId);
        return o == null ? 0 : o.code();
    }

    /** out[off..off+2] = point "stay" du compagnon ou (0,0,0) si ce n'est pas le code courant. */
    public static void stayOf(UUID owner, String companionId, double[] out, int off) {
        Session s = owner == null ? null : SESSIONS.get(owner);
        Order o = s == null || companionId == null ? null : s.orders.get(companionId);
        // Only a stay order carries a real point; heel and sleep are stored with zero coordinates,
        // so they also produce zeros here.
        boolean stay = o != null && o.code() == ORDER_STAY;
        out[off] = stay ? o.x() : 0;
        out[off + 1] = stay ? o.y() : 0;
        out[off + 2] = stay ? o.z() : 0;
    }

    /** Compagnons possedes et actifs du joueur, au plus 9. */
    private static List<String> visible(PlayerRankData d) {
        // Order matters here, because a companion's index in this list is its bit in cue masks,
        // and the cap of 9 keeps those masks small. Unknown or unowned active ids are skipped, so
        // later companions move down an index.
        List<String> out = new ArrayList<>();
        for (String id : d.getActiveCompanions()) {
            if (Companions.byId(id) == null || !d.ownsCompanion(id)) continue;
            out.add(id);
            if (out.size() >= 9) break;
        }
        return out;
    }

    // === paquet entrant ====================================================================

    public static void handle(ServerPlayer player, CompanionInteractPacket msg) {
        // Spectators, disconnected players and messages without an owner are rejected before any
        // token is spent.
        if (player == null || msg == null || player.isSpectator() || player.hasDisconnected()) return;
        // Caresse d'un compagnon qu'on ne possede pas : chemin a part, seule la caresse est permise.
        if (msg.owner() == null) return;
        // A message aimed at someone else's companion can only ever pet it; every other kind from
        // a non-owner is dropped.
        if (!player.getUUID().equals(msg.owner())) {
            if (msg.kind() == 0) friendPet(player, msg);
            return;
        }
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(player.getUUID());
        if (d == null) return;
        long now = player.server.getTickCount();
        Session s = SESSIONS.computeIfAbsent(player.getUUID(), k -> new Session());
        // The token is spent before the companion or the kind is validated, so invalid packets
        // also drain the bucket.
        if (!s.take(now)) return;

        List<String> vis = visible(d);
        if (vis.isEmpty()) return;
        int one = -1;
        // msg.slot() only chooses between one companion and all of them. The target index is where
        // msg.companionId() sits in vis, and a negative slot leaves one at -1, meaning every
        // visible companion.
        if (msg.slot() >= 0) {
            one = vis.indexOf(msg.companionId());
            if (one < 0) return; // identifiant inconnu parmi les compagnons visibles
        }
        double px = msg.x(), py = msg.y(), pz = msg.z();
        // Non-finite coordinates only fail the positional checks; order and trick still run, and
        // order refuses a stay without a valid point.
        boolean posOk = Double.isFinite(px) && Double.isFinite(py) && Double.isFinite(pz);

        switch (msg.kind()) {
            case 0 -> { // caresse
                // Pet and feed both need a single target and a point within TOUCH_RANGE of the
                // player.
                if (one < 0 || !posOk || player.distanceToSqr(px, py, pz) > TOUCH_RANGE * TOUCH_RANGE) return;
                pet(player, d, s, vis.get(one), one, now);
            }
            case 1 -> { // nourrir
                if (one < 0 || !posOk || player.distanceToSqr(px, py, pz) > TOUCH_RANGE * TOUCH_RANGE) return;
                feed(player, d, s, vis.get(one), one, now);
            }
            case 2 -> order(player, d, s, vis, one, msg.arg(), posOk, px, py, pz);
            case 3 -> trick(player, d, s, vis, one, msg.arg(), now);
            case 4 -> { // regarde
                if (!posOk || player.distanceToSqr(px, py, pz) > LOOK_RANGE * LOOK_RANGE) return;
                // Look and recall each have their own stamp, which is written only after the check
                // passes.
                if (now - s.lookAt < LOOK_COOLDOWN) return;
                s.lookAt = now;
                // With no slot, the cue covers every visible companion; for example, three visible
                // companions give mask 0b111.
                cue(player, one < 0 ? allMask(vis.size()) : 1 << one,
                        5, 0, 0, px, py, pz);
            }
            case 5 -> { // rappel
                if (now - s.recallAt < RECALL_COOLDOWN) return;
                s.recallAt = now;
                // Recall clears every order at once, and an appearance rebroadcast is queued only
                // if there was something to clear.
                if (!s.orders.isEmpty()) {
                    s.orders.clear();
                    DIRTY.add(player.getUUID());
                }
                // Cue 6 carries the player's own position as its target point.
                cue(player, allMask(vis.size()), 6, 0, 0,
                        player.getX(), player.getY(), player.getZ());
            }
            default -> {}
        }
    }

    /**
     * Un tiers caresse le compagnon d'un autre. Le proprietaire doit etre en ligne, visible, dans
     * la meme dimension, et le compagnon doit etre a portee de lui (ou de son point "reste").
     */
    private static void friendPet(ServerPlayer petter, CompanionInteractPacket msg) {
        MinecraftServer server = petter.server;
        ServerPlayer owner = server.getPlayerList().getPlayer(msg.owner());
        // The owner must be online, must not be the petter and must not be a spectator.
        if (owner == null || owner == petter || owner.isSpectator()) return;
        if (owner.level() != petter.level()) return; // meme dimension
        if (VanishService.isVanished(owner)) return; // un joueur en vanish n'a pas de compagnon visible

        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData od = db == null ? null : db.get(owner.getUUID());
        if (od == null) return;

        long now = server.getTickCount();
        // The visitor's own session is charged, so a visitor's packets spend the visitor's tokens
        // and cooldowns, not the owner's.
        Session s = SESSIONS.computeIfAbsent(petter.getUUID(), k -> new Session());
        if (!s.take(now)) return;

        double px = msg.x(), py = msg.y(), pz = msg.z();
        if (!Double.isFinite(px) || !Double.isFinite(py) || !Double.isFinite(pz)) return;
        if (petter.distanceToSqr(px, py, pz) > TOUCH_RANGE * TOUCH_RANGE) return;

        List<String> vis = visible(od);
        // A negative slot is rejected here, so a visitor can pet only one named companion, never
        // all of them at once.
        int one = msg.slot() < 0 ? -1 : vis.indexOf(msg.companionId());
        if (one < 0) return; // pas son compagnon
        String id = vis.get(one);

        // Le compagnon doit etre a portee d'escorte du proprietaire (ou de son point "reste"),
        // avec une marge de 12 blocs.
        Session os = SESSIONS.get(owner.getUUID());
        Order stay = os == null ? null : os.orders.get(id);
        // Near the owner means within a sphere of radius roam + 12. The stay fallback is a box
        // reaching 12 blocks each way from the stay point, and it applies only if the stay was set
        // in the owner's current dimension.
        double roam = CompanionService.roamOf(od) + 12.0;
        boolean near = owner.distanceToSqr(px, py, pz) <= roam * roam;
        if (!near && stay != null && stay.code() == ORDER_STAY) {
            near = stay.dim().equals(owner.level().dimension().location().toString())
                    && Math.max(Math.abs(stay.x() - px), Math.abs(stay.z() - pz)) <= 12.0
                    && Math.abs(stay.y() - py) <= 12.0;
        }
        if (!near) return;

        // Anti auto-clic : cooldown propre a ce visiteur, sur ce compagnon.
        String key = owner.getUUID() + "|" + id;
        // The key combines the owner UUID and the companion id, so a visitor's cooldowns never
        // collide with the plain ids used in the same map for their own companions.
        Long last = s.petAt.get(key);
        if (last != null && now - last < PET_COOLDOWN) return;
        // Once the map passes 256 entries it is reset entirely, which bounds its size but forgets
        // every recent cooldown.
        if (s.petAt.size() > 256) s.petAt.clear();
        s.petAt.put(key, now);

        // Unlike peekCompanionBond, companionBond with today() creates the record when it is
        // missing.
        PlayerRankData.CompanionBond b = od.companionBond(id, today());
        String me = petter.getUUID().toString();
        // Une seule caresse comptee par visiteur, et au plus 5 visiteurs par compagnon.
        if (!b.friendPets.contains(me) && b.friendPets.size() < 5) {
            // The visitor's UUID string is recorded, so repeat pets by the same visitor, or by a
            // sixth visitor, pass the cooldown but add nothing.
            b.friendPets.add(me);
            int before = hearts(b.points);
            b.points += FRIEND_PET_POINTS;
            String name = nameOf(od, id);
            RanksPopups.toast(petter, RanksPopups.Toast.of(
                    RanksPopups.glyphIcon("\u2764", PINK),
                    Component.literal("Caresse \u00b7 " + name)
                            .withStyle(st -> st.withColor(PINK)),
                    Component.literal("+" + FRIEND_PET_POINTS + " lien pour le compagnon de "
                            + owner.getGameProfile().getName()),
                    PINK).ticks(60));
            // Proprietaire : prevenu par un toast, une fois par jour.
            String day = today();
            // The check compares the stored day string, so an owner gets at most one visitor toast
            // per server day, however many visitors pet.
            if (!day.equals(FRIEND_TOLD.get(owner.getUUID()))) {
                // Once the map passes 4096 owners it is cleared, which can let an owner be told a
                // second time on the same day.
                if (FRIEND_TOLD.size() > 4096) FRIEND_TOLD.clear();
                FRIEND_TOLD.put(owner.getUUID(), day);
                RanksPopups.toast(owner, RanksPopups.Toast.of(
                        RanksPopups.glyphIcon("\u2764", PINK),
                        Component.literal(petter.getGameProfile().getName()
                                + " a caresse ton compagnon")
                                .withStyle(st -> st.withColor(PINK)),
                        Component.literal(name + " \u00b7 +" + FRIEND_PET_POINTS + " lien"),
                        PINK).ticks(90));
                // Client state is resynced here only on the owner's first notice of the day; a
                // heart crossing resyncs separately through afterGain.
                CompanionService.syncState(owner, od);
            }
            // afterGain receives the owner, so the heart toast, the badge check and the save all
            // go to the owner, not to the visitor.
            afterGain(owner, od, id, before, hearts(b.points));
        }
    }

    // === gestes ============================================================================

    private static void pet(ServerPlayer p, PlayerRankData d, Session s, String id, int slot, long now) {
        // Keyed by plain companion id. Repeats sent by a held key are ignored without moving the
        // stamp, so the cooldown still ends 30 ticks after the last accepted pet.
        Long last = s.petAt.get(id);
        if (last != null && now - last < PET_COOLDOWN) return; // ignore sans relancer le cooldown
        s.petAt.put(id, now);
        PlayerRankData.CompanionBond b = d.companionBond(id, today());
        // Only the first pet per bond record gives points; later pets still send a cue, with flags
        // 0 instead of 1.
        boolean gain = !b.petted;
        if (gain) {
            b.petted = true;
            int before = hearts(b.points);
            b.points += PET_POINTS;
            gainToast(p, d, id, b, "Caresse", PET_POINTS);
            afterGain(p, d, id, before, hearts(b.points));
        }
        // The mask has one bit set, the companion's index in vis, and flag 1 marks a pet that gave
        // points.
        cue(p, 1 << slot, 1, 0, gain ? 1 : 0, p.getX(), p.getY(), p.getZ());
    }

    private static void feed(ServerPlayer p, PlayerRankData d, Session s, String id, int slot, long now) {
        ItemStack st = p.getMainHandItem();
        // Only items with a FOOD component can be given; an empty or non-food hand returns before
        // the cooldown is stamped.
        if (st.isEmpty() || st.get(DataComponents.FOOD) == null) return; // rien a presenter
        Long last = s.feedAt.get(id);
        if (last != null && now - last < FEED_COOLDOWN) return;
        // The cooldown is stamped before the item is used up, so any feed within the next 40 ticks
        // is refused, even if this one gave no points.
        s.feedAt.put(id, now);

        // The registry key and the display name are read before shrink, which may empty the stack.
        String item = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
        Component food = st.getHoverName().copy();
        // The favourite is matched by comparing the item's registry key string with
        // CompanionFoods.favouriteOfCompanion.
        boolean fav = item.equals(CompanionFoods.favouriteOfCompanion(id));

        // Le don consomme l'aliment (hors creatif) et rend ce qu'il laisse (bol, flacon...).
        if (!p.getAbilities().instabuild) {
            FoodProperties props = st.get(DataComponents.FOOD);
            // The leftover comes from the food's usingConvertsTo if it is set, otherwise from the
            // item's crafting remainder, otherwise there is none.
            ItemStack rest = props != null && props.usingConvertsTo().isPresent()
                    ? props.usingConvertsTo().get().copy()
                    : st.getItem().hasCraftingRemainingItem(st)
                            ? st.getItem().getCraftingRemainingItem(st) : ItemStack.EMPTY;
            st.shrink(1);
            // A leftover that does not fit in the inventory is dropped at the player's feet.
            if (!rest.isEmpty() && !p.getInventory().add(rest)) p.drop(rest, false);
        }

        PlayerRankData.CompanionBond b = d.companionBond(id, today());
        String name = nameOf(d, id);
        boolean gain = false;
        if (fav) {
            // favFound is set on every favourite feed, but discovered is true only the first time;
            // that choice picks the discovery toast and forces a save.
            boolean discovered = !b.favFound;
            b.favFound = true;
            // fed limits favourite points to one per bond record; a later favourite only shows the
            // "Deja gate" toast.
            if (!b.fed) {
                b.fed = true;
                gain = true;
                int before = hearts(b.points);
                b.points += FAV_POINTS;
                if (discovered) {
                    RanksPopups.toast(p, RanksPopups.Toast.of(
                            RanksPopups.itemIcon(item),
                            Component.literal("Plat prefere decouvert !")
                                    .withStyle(st2 -> st2.withColor(PINK)),
                            Component.literal("Adore : ").append(food)
                                    .append(Component.literal("  +" + FAV_POINTS)),
                            PINK).ticks(120));
                } else {
                    gainToast(p, d, id, b, "Plat prefere", FAV_POINTS);
                }
                afterGain(p, d, id, before, hearts(b.points));
            } else {
                RanksPopups.toast(p, RanksPopups.Toast.of(
                        RanksPopups.itemIcon(item),
                        Component.literal(name + " se regale")
                                .withStyle(st2 -> st2.withColor(PINK)),
                        Component.literal("Deja gate : lien demain"),
                        PINK).ticks(70));
            }
            // The discovery is saved here even when no heart is crossed, because afterGain saves
            // only on a new heart.
            if (discovered) {
                RanksDatabase db = Ranks.getDatabase();
                if (db != null) db.savePlayerData(d);
            }
            CompanionService.syncState(p, d);
        } else {
            RanksPopups.toast(p, RanksPopups.Toast.of(
                    RanksPopups.itemIcon(item),
                    Component.literal(name + " a mange")
                            .withStyle(st2 -> st2.withColor(0xE8C070)),
                    Component.literal("Miam... mais ce n'est pas son plat prefere"),
                    0xE8C070).ticks(60));
        }
        // Cue 3 is sent for the favourite and cue 2 for any other food; flags is 1 only when
        // points were given.
        cue(p, 1 << slot, fav ? 3 : 2,
                0, gain ? 1 : 0, p.getX(), p.getY(), p.getZ());
    }

    private static void order(ServerPlayer p, PlayerRankData d, Session s, List<String> vis,
                              int one, int code, boolean posOk, double px, double py, double pz) {
        // Codes outside 0..3 are ignored without any feedback.
        if (code < ORDER_NONE || code > ORDER_SLEEP) return;
        boolean changed = false;
        if (code == ORDER_STAY) {
            // "Reste ici" : le point doit etre a portee d'escorte (+12 blocs) et vise un seul compagnon.
            double reach = CompanionService.roamOf(d) + 12.0;
            // A stay needs one target and a finite point within roam + 12 of the player; the
            // dimension is stored so that checkStays can drop the order when the owner changes
            // dimension.
            if (one < 0 || !posOk || p.distanceToSqr(px, py, pz) > reach * reach) return;
            s.orders.put(vis.get(one), new Order(ORDER_STAY, px, py, pz,
                    p.level().dimension().location().toString()));
            changed = true;
        } else {
            // heel/sleep/none ciblent le slot ; sans slot (-1), tous les compagnons
            for (int i = 0; i < vis.size(); i++) {
                if (one >= 0 && i != one) continue;
                String id = vis.get(i);
                // Map.remove and Map.put both return the previous order, which decides whether
                // anything visible changed.
                Order before = code == ORDER_NONE ? s.orders.remove(id)
                        : s.orders.put(id, new Order(code, 0, 0, 0, ""));
                // For none, a change means an order existed before; for heel or sleep, it means no
                // order existed or it had another code. Example: heel over a stay counts as a
                // change, but heel over heel does not.
                if ((code == ORDER_NONE ? before != null : before == null || before.code() != code)) {
                    changed = true;
                }
            }
        }
        if (changed) DIRTY.add(p.getUUID());
    }

    private static void trick(ServerPlayer p, PlayerRankData d, Session s, List<String> vis,
                              int one, int trick, long now) {
        // A negative heart requirement marks an unknown trick, which is rejected before the
        // cooldown is stamped.
        int need = CompanionInteractPacket.trickHearts(trick);
        if (need < 0 || now - s.trickAt < TRICK_COOLDOWN) return;
        // The stamp is written before the eligibility check, so a refused trick also waits out the
        // 30 ticks.
        s.trickAt = now;
        int mask = 0;
        for (int i = 0; i < vis.size(); i++) {
            if (one >= 0 && i != one) continue;
            // Each companion that meets the requirement sets its bit, so with no slot only the
            // eligible ones perform. Example: need 3 with hearts 1, 4 and 5 at indices 0 to 2
            // gives mask 0b110.
            if (heartsOf(d, vis.get(i)) >= need) mask |= 1 << i;
        }
        // The refusal toast appears only when no targeted companion qualifies.
        if (mask == 0) {
            // Refus visible : on dit combien de coeurs le tour demande.
            String who = one >= 0 ? nameOf(d, vis.get(one)) : "";
            RanksPopups.toast(p, RanksPopups.Toast.of(
                    RanksPopups.glyphIcon("\u2764", 0x8A93A6),
                    Component.literal(one >= 0 ? who + " : pas encore" : "Pas encore assez de lien")
                            .withStyle(st -> st.withColor(0xC8CEDA)),
                    Component.literal(CompanionInteractPacket.trickName(trick) + " : "
                            + need + " coeur" + (need > 1 ? "s" : "") + " requis"),
                    0x8A93A6).ticks(80));
            return;
        }
        cue(p, mask, 4, trick, 0, p.getX(), p.getY(), p.getZ());
    }

    private static int allMask(int n) {
        // Sets bits 0 to n-1; for n of 31 or more it returns -1, all bits set, because shifting 1
        // that far would go past the int width.
        return n >= 31 ? -1 : (1 << n) - 1;
    }

    private static void cue(ServerPlayer p, int mask, int cue, int arg, int flags,
                            double px, double py, double pz) {
        // The cue goes to every player within 64 blocks of p, including p, and carries the owner
        // UUID, the companion mask and the target point.
        PacketDistributor.sendToPlayersNear(p.serverLevel(), null,
                p.getX(), p.getY(), p.getZ(), 64.0,
                new CompanionCuePacket(p.getUUID(), mask, cue, arg, flags, px, py, pz));
    }

    // === feedback ==========================================================================

    private static void gainToast(ServerPlayer p, PlayerRankData d, String id,
                                  PlayerRankData.CompanionBond b, String source, int pts) {
        // Progress is the fraction of the way from the current threshold to the next: 350 points
        // gives h 2 and lo 300, so (350-300)/(700-300) = 0.125. At 5 hearts it stays at 1.
        int h = hearts(b.points);
        float prog = 1f;
        if (h < THRESHOLDS.length) {
            int lo = h == 0 ? 0 : THRESHOLDS[h - 1];
            prog = (float) (b.points - lo) / (THRESHOLDS[h] - lo);
        }
        RanksPopups.toast(p, RanksPopups.Toast.of(
                RanksPopups.glyphIcon("\u2764", PINK),
                Component.literal(source + " \u00b7 " + nameOf(d, id))
                        .withStyle(st -> st.withColor(PINK)),
                Component.literal("+" + pts + " lien  ").append(heartsLine(h)),
                PINK).ticks(70).progress(Math.max(0f, Math.min(1f, prog))));
    }

    private static void afterGain(ServerPlayer p, PlayerRankData d, String id, int before, int after) {
        // Called on every point gain, but it acts only when the heart count rises.
        if (after <= before) return;
        // after is between 1 and 5 here, so the default branch handles the fifth heart.
        String unlock = switch (after) {
            case 1 -> "Tours debloques : Assis, Couche";
            case 2 -> "Tour signature sur commande";
            case 3 -> "Roulade, Pirouette, Faire le mort \u00b7 foulard";
            case 4 -> "Votre lien se renforce";
            default -> "Danse \u00b7 foulard brode et clochette";
        };
        RanksPopups.toast(p, RanksPopups.Toast.of(
                RanksPopups.glyphIcon("\u2764", PINK),
                Component.literal(nameOf(d, id) + " : " + after + " coeur"
                        + (after > 1 ? "s" : "") + " !").withStyle(st -> st.withColor(PINK)),
                Component.literal(unlock),
                PINK).ticks(140));
        // Queues the player's appearance for rebroadcast on the next server tick.
        DIRTY.add(p.getUUID());
        // Badges are checked only when a companion reaches the fifth heart.
        if (after >= THRESHOLDS.length) checkBadges(p, d);
        RanksDatabase db = Ranks.getDatabase();
        // Apart from a favourite discovery, this is the only place in this class where bond points
        // are saved; a gain that crosses no heart is not saved by any call here.
        if (db != null) db.savePlayerData(d);
        CompanionService.syncState(p, d);
    }

    /** Badges "lien indefectible" selon le nombre de compagnons possedes au 5e coeur : 1, 5, 20. */
    private static final String[] BADGES = {"lien_indefectible", "lien_indefectible_argent", "lien_indefectible_or"};
    /**
     * BADGE_AT[i] is the number of companions at five hearts needed to earn BADGES[i].
     */
    private static final int[] BADGE_AT = {1, 5, 20};

    private static void checkBadges(ServerPlayer p, PlayerRankData d) {
        int n = 0;
        // Counts every owned companion at 5 hearts, not only the active ones.
        for (String id : d.getCompanionsOwned()) {
            if (heartsOf(d, id) >= THRESHOLDS.length) n++;
        }
        for (int i = 0; i < BADGES.length; i++) {
            // Each tier is granted on its own when its count is met and the badge is not already
            // held; with n = 5 and no badge yet, the first two tiers are both granted in one call.
            if (n >= BADGE_AT[i] && d.getEventBadges().getOrDefault(BADGES[i], 0) <= 0) {
                EventReward r = new EventReward();
                r.badge = BADGES[i];
                EventRewards.grant(p.server, p.getUUID(), r,
                        "lien indefectible : " + n + " compagnon" + (n > 1 ? "s" : "") + " au 5e coeur");
            }
        }
    }

    private static MutableComponent heartsLine(int h) {
        MutableComponent c = Component.empty();
        for (int i = 0; i < THRESHOLDS.length; i++) {
            // Draws THRESHOLDS.length glyphs, the first h in PINK and the rest in the other
            // colour.
            int col = i < h ? PINK : 0x4A5060;
            c.append(Component.literal("\u2764").withStyle(st -> st.withColor(col)));
        }
        return c;
    }

    private static String nameOf(PlayerRankData d, String id) {
        // A nickname set by the player wins; otherwise the catalogue name is used, or the raw id
        // if the catalogue does not know it.
        String nick = d.getCompanionName(id);
        if (!nick.isEmpty()) return nick;
        Companions.Companion c = Companions.byId(id);
        return c == null ? id : c.name();
    }

    // === boucle ============================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null) return;
        int tick = server.getTickCount();
        // Orders are checked every 20 ticks and presence points are added every 1200 ticks; tick 0
        // runs both.
        if (tick % 20 == 0) checkStays(server);
        if (tick % 1200 == 0) minute(server);
        if (!DIRTY.isEmpty()) {
            // DIRTY is copied and then cleared, so a player queued during the loop waits for the
            // next tick instead of changing the set being walked.
            List<UUID> list = new ArrayList<>(DIRTY);
            DIRTY.clear();
            for (UUID u : list) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                if (p != null) Ranks.onCosmeticChanged(p); // rediffusion de l'apparence
            }
        }
    }

    /** Retire les consignes rompues : compagnon rentre, ou pour "reste ici", proprietaire dans
     *  une autre dimension ou a plus de STAY_BREAK blocs du point. */
    private static void checkStays(MinecraftServer server) {
        RanksDatabase db = Ranks.getDatabase();
        for (var e : SESSIONS.entrySet()) {
            Session s = e.getValue();
            // Sessions without orders are skipped, and an offline owner's orders are left alone
            // until logout removes the session.
            if (s.orders.isEmpty()) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            PlayerRankData d = db == null ? null : db.get(e.getKey());
            if (p == null || d == null) continue;
            String dim = p.level().dimension().location().toString();
            boolean changed = false;
            var it = s.orders.entrySet().iterator();
            while (it.hasNext()) {
                var oe = it.next();
                Order o = oe.getValue();
                // An order on a companion that is no longer active is dropped, whatever its code.
                boolean drop = !d.isCompanionActive(oe.getKey());
                if (!drop && o.code() == ORDER_STAY) {
                    // A stay breaks when the owner leaves its dimension or moves more than 40
                    // blocks from the point.
                    drop = !dim.equals(o.dim()) || p.distanceToSqr(o.x(), o.y(), o.z()) > STAY_BREAK * STAY_BREAK;
                }
                if (drop) {
                    // Removal goes through the iterator because the order map is changed while it
                    // is being walked.
                    it.remove();
                    changed = true;
                }
            }
            if (changed) DIRTY.add(e.getKey());
        }
    }

    /** Chaque minute : 1 point de lien par compagnon visible, joueurs actifs seulement. */
    private static void minute(MinecraftServer server) {
        RanksDatabase db = Ranks.getDatabase();
        // Without a database nothing is counted, and tickMinute does not advance.
        if (db == null) return;
        String today = today();
        tickMinute++;
        AfkDetector afk = Ranks.getAfkDetector();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isSpectator()) continue;
            // Players flagged as AFK for rewards earn no presence points that minute.
            if (afk != null && afk.isAfkForRewards(p.getUUID())) continue;
            PlayerRankData d = db.get(p.getUUID());
            if (d == null) continue;
            boolean changed = false;
            for (String id : visible(d)) {
                PlayerRankData.CompanionBond b = d.companionBond(id, today);
                // MINUTE_CAP applies per bond record, giving at most 60 presence points per
                // companion per record; a capped companion does not mark the player as changed.
                if (b.minutes >= MINUTE_CAP) continue;
                b.minutes++;
                int before = hearts(b.points);
                b.points++;
                changed = true;
                // A single presence point can cross a heart threshold, in which case afterGain
                // saves and syncs immediately.
                afterGain(p, d, id, before, hearts(b.points));
            }
            // Synchro client une minute sur cinq seulement.
            if (changed && tickMinute % 5 == 0) CompanionService.syncState(p, d);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID u = event.getEntity().getUUID();
        // Discards the session along with every in-memory order; FRIEND_TOLD is kept, so the
        // owner's daily notice survives a relog.
        SESSIONS.remove(u);
        DIRTY.remove(u);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops all in-memory state; bond data lives in PlayerRankData and is not touched here.
        SESSIONS.clear();
        DIRTY.clear();
        FRIEND_TOLD.clear();
    }
}
