package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.network.town.BourgReactPacket;
import com.solvinix.network.town.BourgRequestsPacket;
import com.solvinix.network.town.Request;
import com.solvinix.network.town.TownFigure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Demandes des habitants d'un bourg : les PNJ demandent des objets (catalogue
 * townLifeRequests), le joueur les donne d'un clic droit ; frapper un habitant
 * coûte de la réputation validator et alerte les gardes ; le crieur annonce
 * l'arrivée des joueurs remarquables.
 */
public final class TownRequests {
    private TownRequests() {}

    static final long LIFE_TICKS = 48_000L;     // durée de vie d'une demande
    static final int GIVE_REP = 5;              // 1er don du jour à cette faction
    static final int HIT_REP = 10;
    static final int HIT_REP_DAY = 50;
    static final int WATCH_TICKS = 600;
    static final int HIT_TICKS = 60;
    private static final long ANNOUNCE_COOLDOWN_MS = 10 * 60_000L;

    private static final java.util.Random RND = new java.util.Random();

    static final class Req {
        final byte figId;
        final byte metier;
        final Item item;
        final String itemId;
        final int count;
        final long expiresAt;

        Req(byte figId, byte metier, Item item, String itemId, int count, long expiresAt) {
            this.figId = figId;
            this.metier = metier;
            this.item = item;
            this.itemId = itemId;
            this.count = count;
            this.expiresAt = expiresAt;
        }
    }

    // === catalogue townLifeRequests — parsé LAZY, reconstruit ssi la liste de la
    //     config a CHANGÉ (comparaison par référence).
    record Entry(Item item, String id, int count) {}

    private static List<String> PARSED_FROM = null;
    private static final Map<Byte, List<Entry>> CATALOG = new java.util.HashMap<>();

    static Map<Byte, List<Entry>> catalog() {
        RanksConfig cfg = Ranks.getConfig();
        List<String> rows = cfg != null ? cfg.getTownLifeRequests() : List.of();
        // Compared by reference: the catalogue is rebuilt only when the config hands back a
        // different list object. A null config maps to an empty list, which gives an empty
        // catalogue.
        if (rows == PARSED_FROM) return CATALOG;
        PARSED_FROM = rows;
        CATALOG.clear();
        for (String row : rows) {
            try {
                // "garde=minecraft:iron_sword*2"
                int eq = row.indexOf('=');
                // lastIndexOf, so only the last '*' splits off the count.
                // "garde=minecraft:iron_sword*2" gives the id "minecraft:iron_sword" and a count
                // of 2. With no '*' after '=', the count is 1.
                int star = row.lastIndexOf('*');
                if (eq <= 0) continue;
                byte metier = metierOf(row.substring(0, eq).trim());
                if (metier < 0) continue;
                String id = (star > eq ? row.substring(eq + 1, star) : row.substring(eq + 1)).trim();
                // A count that is not a number throws here. The catch below logs the row and skips
                // it, and the rest of the list is still parsed.
                int count = star > eq ? Integer.parseInt(row.substring(star + 1).trim()) : 1;
                ResourceLocation rl = ResourceLocation.tryParse(id);
                Item item = rl != null ? BuiltInRegistries.ITEM.get(rl) : Items.AIR;
                if (item == Items.AIR) continue;
                // The count is clamped to [1, min(64, max stack)]. "*100" on ender pearls gives
                // 16, and "*0" gives 1. That keeps it small enough for the byte cast in view().
                count = Math.max(1, Math.min(Math.min(64, item.getDefaultMaxStackSize()), count));
                CATALOG.computeIfAbsent(metier, k -> new ArrayList<>()).add(
                        new Entry(item, rl.toString(), count));
            } catch (RuntimeException ignored) {
                Ranks.LOGGER.warn("[bourg] invalid townLifeRequests row '{}'", row);
            }
        }
        return CATALOG;
    }

    private static byte metierOf(String name) {
        String n = name.toLowerCase(java.util.Locale.ROOT);
        // This name is matched before the table lookup, with a space or an underscore.
        if (n.equals("dame noble") || n.equals("dame_noble")) return (byte) 9;
        for (int i = 0; i < 256; i++) {
            if (TownFigure.KNOWN_METIER[i] && TownFigure.METIER_NAMES[i].equals(n)) return (byte) i;
        }
        return -1;
    }

    // ================= tick par seconde =================

    static void second(TownState s, long now) {
        // The dirty flag is consumed here, so a change made elsewhere leads to exactly one
        // broadcast.
        boolean changed = s.requestsDirty;
        s.requestsDirty = false;
        // péremption + PNJ disparu ou changé de métier ; budget = 1 demande par
        // 5 habitants dehors (au moins 1 dès 3 habitants, plafond 12).
        changed |= s.requests.removeIf(r -> {
            TownSim.Fig fig = TownSim.byId(s, r.figId);
            // A request ends when it expires, when its inhabitant is gone, or when the
            // inhabitant's metier changed.
            return now >= r.expiresAt || fig == null || fig.metier != r.metier;
        });
        int outside = 0;
        for (TownSim.Fig f : s.figs) if (f.outside()) outside++;
        // Example: 12 inhabitants outside gives 2. A town of 5 with 4 outside gives max(1, 0) = 1.
        // Fewer than 3 inhabitants gives 0, and the loop below caps the total at 12.
        int target = s.figs.size() >= 3 ? Math.max(1, outside / 5) : 0;
        // A hidden town or a lost claim gets no new requests. Existing ones are still expired by
        // the removeIf above.
        if (s.hidden || s.claimLost) target = 0;
        Map<Byte, List<Entry>> cat = catalog();
        // Bounds each second to 8 attempts. A pick whose options are all produced locally adds
        // nothing and may be drawn again, so this keeps the loop from spinning.
        int guard = 0;
        while (s.requests.size() < Math.min(target, 12) && guard++ < 8 && !cat.isEmpty()) {
            TownSim.Fig pick = null;
            int seen = 0;
            for (TownSim.Fig f : s.figs) {
                if (!f.outside() || !cat.containsKey(f.metier) || hasRequest(s, f.id)) continue;
                // This is reservoir sampling. Each eligible inhabitant ends up picked with equal
                // chance, in a single pass and without a temporary list.
                if (RND.nextInt(++seen) == 0) pick = f;
            }
            if (pick == null) break;
            // The copy is needed because removeIf would otherwise strip entries from the shared
            // catalogue list.
            List<Entry> opts = new ArrayList<>(cat.get(pick.metier));
            // jamais demander ce que le village produit DÉJÀ (TownProduction).
            opts.removeIf(en -> TownProduction.produces(s.b.id, en.id()));
            if (opts.isEmpty()) continue;
            Entry e = opts.get(RND.nextInt(opts.size()));
            s.requests.add(new Req(pick.id, pick.metier, e.item(), e.id(), e.count(),
                    now + LIFE_TICKS));
            changed = true;
        }
        if (changed) broadcast(s);
    }

    private static boolean hasRequest(TownState s, byte fig) {
        for (Req r : s.requests) if (r.figId == fig) return true;
        return false;
    }

    // ================= émission vers les joueurs qui VOIENT =================

    /** Vue des demandes pour UN joueur (au plus 12). */
    static List<Request> view(TownState s, ServerPlayer p) {
        if (s.requests.isEmpty()) return List.of();
        boolean visitor = true;
        List<Request> out = new ArrayList<>(Math.min(12, s.requests.size()));
        for (Req r : s.requests) {
            if (out.size() >= 12) break;
            out.add(new Request(r.figId, r.itemId, (byte) r.count, visitor));
        }
        return out;
    }

    private static void broadcast(TownState s) {
        MinecraftServer server = TownService.server();
        // Nothing is sent before the state is ready. Watchers who are offline are skipped.
        if (server == null || !s.ready) return;
        for (UUID u : s.watchers) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) PacketDistributor.sendToPlayer(p,
                    new BourgRequestsPacket(s.b.id, view(s, p)));
        }
    }

    static void react(TownState s, BourgReactPacket pkt) {
        MinecraftServer server = TownService.server();
        if (server == null) return;
        for (UUID u : s.watchers) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) PacketDistributor.sendToPlayer(p, pkt);
        }
    }

    // ================= attitude : hospitalité / honneur / domaine =================

    static boolean member(Bourg b, ServerPlayer p) {
        // The founder always counts as a member, even with no team. Team members count only when
        // FTB Chunks is loaded.
        if (p.getUUID().equals(b.founder)) return true;
        if (b.team == null) return false;
        return TownService.ftbLoaded()
                && com.solvinix.compat.ftbchunks.FtbClaims.teamMembers(b.team).contains(p.getUUID());
    }

    /** 0 neutre (ignoré, membre ou sans données) • 1 PILIER salué (rep ≥ 750)
     *  • 2 méfiant (rep < 100). */
    static byte attitude(Bourg b, ServerPlayer p) {
        if (TownService.ignored(p)) return 0;
        if (member(b, p)) return 0;  // tu fais PARTIE du village : pas d'annonce
        int rep = reputation(p);
        // réputation inconnue → neutre ; très haute → salut ; basse → méfiance.
        if (rep < 0) return 0;
        if (rep >= 750) return 1;  // PILIER — salut courtois
        // Reputation from 100 to 749 stays neutral.
        return rep < 100 ? (byte) 2 : (byte) 0;
    }

    static int reputation(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        return d != null ? d.getValidatorReputation() : -1;
    }

    /**
     * Dernière annonce du crieur par joueur et par bourg (ms) : rate-limité à
     * ~10 min, mémoire perdue au redémarrage (au pire une annonce de plus).
     */
    private static final Map<UUID, java.util.Map<Integer, Long>> ANNOUNCED = new java.util.HashMap<>();

    static void onEnter(TownState s, ServerPlayer p) {
        byte att = attitude(s.b, p);
        if (att == 0) return; // neutre/ignoré → rien
        long nowMs = System.currentTimeMillis();
        java.util.Map<Integer, Long> mine =
                ANNOUNCED.computeIfAbsent(p.getUUID(), k -> new java.util.HashMap<>());
        Long last = mine.get(s.b.id);
        // nowMs >= last: if the wall clock moved backwards, the cooldown no longer applies, so the
        // player is not muted for an unbounded time. The cooldown is 600000 ms.
        if (last != null && nowMs - last < ANNOUNCE_COOLDOWN_MS && nowMs >= last) return;
        // Both maps are simply cleared when they grow too big. At worst a player hears an extra
        // announcement.
        if (mine.size() > 64) mine.clear();
        if (ANNOUNCED.size() > 2048) ANNOUNCED.clear();
        TownSim.Fig crier = crier(s);
        // With no crier, no timestamp is stored, so the next entry tries again.
        if (crier == null) return;
        mine.put(s.b.id, nowMs);
        react(s, announcement(s.b, crier.id, p, att));
    }

    /**
     * Comme onEnter, pour un bourg simulé côté client : renvoie l'annonce à
     * envoyer, ou null. Rate-limité par la même map ANNOUNCED.
     */
    static BourgReactPacket onEnterSim(Bourg b, int crierId, ServerPlayer p) {
        byte att = attitude(b, p);
        // A negative crierId means there is no crier.
        if (att == 0 || crierId < 0) return null;  // neutre/ignoré ou pas de crieur → rien
        long nowMs = System.currentTimeMillis();
        java.util.Map<Integer, Long> mine =
                ANNOUNCED.computeIfAbsent(p.getUUID(), k -> new java.util.HashMap<>());
        Long last = mine.get(b.id);
        if (last != null && nowMs - last < ANNOUNCE_COOLDOWN_MS && nowMs >= last) return null;
        if (mine.size() > 64) mine.clear();
        if (ANNOUNCED.size() > 2048) ANNOUNCED.clear();
        mine.put(b.id, nowMs);
        return announcement(b, crierId, p, att);
    }

    /** Le texte d'annonce du crieur : salut (kind 2) ou mise en garde (kind 3). */
    private static BourgReactPacket announcement(Bourg b, int crierId, ServerPlayer p, byte att) {
        String name = p.getGameProfile().getName();
        String text;
        byte kind;
        if (att == 1) {
            // PILIER : salué avec son palier de réputation.
            int repP = Math.max(0, reputation(p));
            com.solvinix.data.Reputation.Tier rt =
                    com.solvinix.data.Reputation.tier(repP);
            text = "Place a " + name + ", "
                    + (rt != null ? rt.name() : "Pilier") + " du serveur !";
            kind = 2;
        } else {
            text = "Mefiez-vous de ce voyageur...";
            kind = 3;
        }
        return new BourgReactPacket(b.id, (byte) crierId, kind, text, name,
                p.getId(), 80);
    }

    /** Le crieur : un habitant de métier 7 en priorité, puis un garde (6),
     *  sinon le premier habitant dehors qui ne rentre pas chez lui.
     *  null = personne. */
    private static TownSim.Fig crier(TownState s) {
        TownSim.Fig guard = null;
        TownSim.Fig any = null;
        for (TownSim.Fig f : s.figs) {
            // Inhabitants indoors or heading home are never chosen.
            if (!f.outside() || f.goingHome) continue;
            if (f.metier == 7) return f;
            if (f.metier == 6 && guard == null) guard = f;
            if (any == null) any = f;
        }
        // The guard and the fallback are the first found in the order of figs.
        return guard != null ? guard : any;
    }

    /**
     * This resets all static state and forces the catalogue to be parsed again on next use.
     */
    static void clear() {
        ANNOUNCED.clear();
        LAST_GIVE.clear();
        LAST_HIT.clear();
        PARSED_FROM = null;
        CATALOG.clear();
    }

    // ================= actions joueur (paquets rate-limités) =================

    /** Anti-spam : ≥ 20 ticks entre deux interactions par joueur. */
    static final Map<UUID, Long> LAST_GIVE = new java.util.HashMap<>();
    static final Map<UUID, Long> LAST_HIT = new java.util.HashMap<>();

    public static void give(ServerPlayer p, int bourgId, byte figId) {
        give(p, bourgId, figId, Double.NaN, Double.NaN);
    }

    public static void give(ServerPlayer p, int bourgId, byte figId, double fx, double fz) {
        long now = TownService.now();
        // The cooldown is spent before any check, so even a refused attempt counts.
        if (!cooldown(LAST_GIVE, p, now)) return;
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.get(bourgId) : null;
        // Client-simulated towns are handled entirely by TownSimInteract. fx/fz are NaN when the
        // short overload is used.
        if (b != null && b.clientSim()) { // bourg simulé côté client
            TownSimInteract.give(p, b, figId, fx, fz, now);
            return;
        }
        TownState s = b != null ? TownService.state(b.id) : null;
        if (s == null || !s.ready || !TownService.sameDim(p, b)) return;
        TownSim.Fig f = TownSim.byId(s, figId);
        Req req = null;
        for (Req r : s.requests) if (r.figId == figId) { req = r; break; }
        // un invité n'a jamais de demande : il n'est que de passage.
        if (f != null && TownFigure.isGuest(f.id)) {
            tell(p, "\u00AB Merci, mais je ne suis que de passage... \u00BB",
                    net.minecraft.ChatFormatting.GRAY);
            return;
        }
        if (f == null || req == null) {
            tell(p, "Cet habitant n'a plus besoin de rien.", net.minecraft.ChatFormatting.GRAY);
            return;
        }
        // dans SON village (membre ou échevin), le don ne passe pas par la boîte à dons.
        boolean own = ownVillage(b, p);
        if (!near(s, f, p, now, 5.0)) {
            tell(p, "Approche-toi de l'habitant pour lui donner.",
                    net.minecraft.ChatFormatting.GRAY);
            return;
        }
        ItemStack hand = p.getMainHandItem();
        // Only the item type and the count are compared. Extra stack data is not checked.
        if (hand.isEmpty() || hand.getItem() != req.item || hand.getCount() < req.count) {
            tell(p, "Il lui faut " + req.count + " ", net.minecraft.ChatFormatting.GRAY, req.item,
                    " en main.");
            return;
        }

        // --- satisfait ! ---
        ItemStack gift = hand.copyWithCount(req.count);
        // The donation is tried before the hand shrinks. A full box leaves the hand and the
        // request untouched. In the player's own village the items are used up without going to
        // the box.
        if (!own && !b.donate(gift)) {
            tell(p, "La boite a dons est pleine.", net.minecraft.ChatFormatting.RED);
            return;
        }
        hand.shrink(req.count);
        s.requests.remove(req);
        long nowMs = System.currentTimeMillis();
        // seuls les visiteurs sont notés comme donateurs.
        if (!own) b.noteGift(p.getUUID(), nowMs);
        reg.markDirty();
        TownPool.invalidate(b.team);

        // Broadcasting now lets watchers drop the filled request at once, instead of at the next
        // second.
        broadcast(s);

        String metier = TownFigure.metierWithArticle(f.metier);
        // membre : ligne de TownRewards ; visiteur : réputation du premier don du jour.
        String repLine = own ? ownLine(p, b, metier) : visitorRepLine(p, b);
        if (!own) TownRewards.visitorRequestFilled(p, b, metier);
        String name = p.getGameProfile().getName();
        react(s, new BourgReactPacket(b.id, f.id, (byte) 0,
                "Merci, " + name + " !", name, p.getId(), 60));
        int col = 0x8FE36F;
        RanksPopups.toast(p, RanksPopups.itemIcon(req.itemId),
                Component.literal(capitalize(metier) + " te remercie"),
                Component.literal(repLine).withStyle(ChatFormatting.GRAY), col);
        // les membres connectés de l'équipe sont prévenus du don.
        Component line2 = Component.literal(name + " a aide " + metier + " (" + req.count + " ")
                .append(req.item.getDescription())
                .append(Component.literal(")")).withStyle(ChatFormatting.GRAY);
        notifyTeam(b, p, RanksPopups.itemIcon(req.itemId),
                Component.literal("Don a « " + b.name + " »"), line2, col);
        // relations du bourg : seulement pour les visiteurs.
        if (!own) TownRelations.onGift(b, p);
        Ranks.LOGGER.info("[bourg] {} gave {} x{} to bourg #{} ({}{})",
                name, req.itemId, req.count, b.id, metier,
                own ? ", own village" : "");
    }

    /** Village du joueur : membre (fondateur ou équipe) ou échevin (cf. TownCouncil). */
    static boolean ownVillage(Bourg b, ServerPlayer p) {
        return member(b, p) || TownCouncil.isEchevin(b, p.getUUID());
    }

    /** Ligne de remerciement pour un don dans son propre village (TownRewards),
     *  avec un texte par défaut. */
    static String ownLine(ServerPlayer p, Bourg b, String metier) {
        String line = TownRewards.ownRequestFilled(p, b, metier);
        return line != null && !line.isEmpty() ? line
                : "Merci ! Le village s'en souviendra.";
    }

    /** Ligne de réputation pour UN visiteur : réputation accordée au premier don
     *  du jour envers l'équipe (ou le fondateur) du bourg. */
    static String visitorRepLine(ServerPlayer p, Bourg b) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        UUID ownerKey = b.team != null ? b.team : b.founder;
        if (d != null && ownerKey != null
                && d.firstTownGiftToday(ownerKey)) {
            return TownRep.grantQuiet(p, GIVE_REP).line();
        }
        return "Merci ! (pas de reputation : deja aide aujourd'hui)";
    }

    /** Frapper un habitant (clic gauche), sans position client. */
    public static void hit(ServerPlayer p, int bourgId, byte figId) {
        hit(p, bourgId, figId, Double.NaN, Double.NaN);
    }

    /** Frapper un habitant (clic gauche). fx/fz sont transmis à TownSimInteract
     *  pour un bourg simulé côté client. */
    public static void hit(ServerPlayer p, int bourgId, byte figId, double fx, double fz) {
        long now = TownService.now();
        // This cooldown map is separate from the gift one, so a hit and a gift can follow each
        // other right away.
        if (!cooldown(LAST_HIT, p, now)) return;
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.get(bourgId) : null;
        if (b != null && b.clientSim()) {
            TownSimInteract.hit(p, b, figId, fx, fz, now);
            return;
        }
        TownState s = b != null ? TownService.state(b.id) : null;
        if (s == null || !s.ready || !TownService.sameDim(p, b)) return;
        // Ignored players cause neither a stun nor a penalty.
        if (TownService.ignored(p)) return; // passe le village comme du vent
        TownSim.Fig f = TownSim.byId(s, figId);
        // The reach for a hit is 4.5 blocks, against 5.0 for a gift.
        if (f == null || !near(s, f, p, now, 4.5)) return;

        String name = p.getGameProfile().getName();
        // l'habitant frappé est étourdi 60 ticks et réagit.
        TownSim.stun(s, f, now, 60);
        react(s, new BourgReactPacket(b.id, f.id, (byte) 1, "", name, p.getId(), 60));

        if (member(b, p)) {
            return; // les CITOYENS ne se font pas d'ennemis chez eux (jamais de rep validator)
        }
        // un village jumelé ne pénalise pas et n'appelle pas les gardes.
        if (com.solvinix.town.TownTwins.friendly(b, p)) return;
        // pénalité de réputation validator, plafonnée par jour.
        int lost = 0;
        com.solvinix.data.RanksDatabase db = Ranks.getDatabase();
        com.solvinix.data.PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        // The daily cap is 50. With 45 already lost today, only 5 is taken. The counter grows by
        // the amount asked, even when the VIP floor removed less, so floor-protected hits still
        // use up the cap.
        if (d != null && d.getTownRepLostToday() < 50) {
            int amount = Math.min(HIT_REP, 50 - d.getTownRepLostToday());
            int before = d.getValidatorReputation();
            com.solvinix.promotion.PeerValidationService.penalizeWithVipFloor(d, amount);
            // Lost can be smaller than amount because of the floor. The sync packet and the toast
            // follow the real loss, not the amount asked.
            lost = Math.max(0, before - d.getValidatorReputation());
            d.addTownRepLost(amount);
            if (lost > 0)
                PacketDistributor.sendToPlayer(p,
                        com.solvinix.network.SyncValidationInfoPacket.create(d));
        }
        // toast seulement si de la réputation a réellement été perdue.
        if (lost > 0) com.solvinix.api.fx.RanksPopups.toast(p,
                com.solvinix.api.fx.RanksPopups.glyphIcon("!", 0xE05A4A),
                Component.literal("-" + lost + " reputation : tu as frappe un habitant de " + b.name),
                Component.empty(), 0xE05A4A);

        // et les GARDES accourent vers l'agresseur : alerte d'au moins 600 ticks,
        // au plus 1200.
        for (TownSim.Fig g : TownSim.guardsTo(s, p.getX(), p.getZ(), now, 600)) {
            // The alert lasts at least 600 ticks and is capped at 1200 in the packet. A remaining
            // activity of 2000 ticks gives 1200, and one of 300 gives 600.
            int dur = (int) Math.max(600L, g.activityEndTick - now);
            react(s, new BourgReactPacket(b.id, g.id, (byte) 4, "", name, p.getId(), Math.min(1200, dur)));
        }
    }

    static boolean cooldown(Map<UUID, Long> map, ServerPlayer p, long now) {
        Long last = map.get(p.getUUID());
        // A timestamp in the future (now - last < 0) does not block. Only 0 to 19 ticks since the
        // last action is refused.
        if (last != null && now - last >= 0 && now - last < 20) return false;
        // Past 1024 entries the whole map is dropped. At worst some players lose their cooldown
        // once.
        if (map.size() > 1024) map.clear();
        map.put(p.getUUID(), now);
        return true;
    }

    private static boolean near(TownState s, TownSim.Fig f, ServerPlayer p, long now, double reach) {
        double[] pos = new double[3];
        // An inhabitant with no known position counts as out of reach.
        if (!TownSim.worldPos(s, f, now, pos)) return false;
        double dx = p.getX() - pos[0];
        double dz = p.getZ() - pos[2];
        double dy = p.getY() - pos[1];
        // Horizontal reach is a circle and height is checked apart. With a reach of 5, dx = 3 and
        // dz = 4 give 25 ≤ 25, so it passes. |dy| must also be ≤ 4.
        return dx * dx + dz * dz <= reach * reach && Math.abs(dy) <= 4.0;
    }

    /**
     * Toast à tous les membres CONNECTÉS de l'équipe du bourg, sauf except.
     */
    static void notifyTeam(Bourg b, ServerPlayer except, String icon,
                           Component title, Component line2, int col) {
        MinecraftServer server = TownService.server();
        if (server == null || b.team == null || !TownService.ftbLoaded()) return;
        for (java.util.UUID m : com.solvinix.compat.ftbchunks.FtbClaims.teamMembers(b.team)) {
            ServerPlayer mp = server.getPlayerList().getPlayer(m);
            // Reference equality skips the player who made the gift.
            if (mp == null || mp == except) continue;
            RanksPopups.toast(mp, icon, title, line2, col);
        }
    }

    /** « garde » → « Garde » : majuscule à la première lettre. */
    static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    static void tell(ServerPlayer p, String text, ChatFormatting color) {
        p.sendSystemMessage(Component.literal("[Village] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(color)));
    }

    /** Variante avec le nom d'un OBJET au milieu de la phrase. */
    static void tell(ServerPlayer p, String head, ChatFormatting color,
                     net.minecraft.world.item.Item item, String tail) {
        p.sendSystemMessage(Component.literal("[Village] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(head).withStyle(color))
                .append(item.getDescription().copy().withStyle(color))
                .append(Component.literal(tail).withStyle(color)));
    }

    /** Vide la boîte à dons du bourg dans l'inventaire du joueur (le surplus
     * tombe au sol). Retourne le nombre d'objets collectés. */
    static int collect(ServerPlayer p, Bourg b) {
        if (b.donations.isEmpty()) return 0;
        // The box is copied and emptied first, then marked dirty, before any items are handed out.
        java.util.List<ItemStack> all = new ArrayList<>(b.donations);
        b.donations.clear();
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
        int n = 0;
        for (ItemStack st : all) {
            n += st.getCount();
            ItemStack copy = st.copy();
            // Whatever the inventory cannot take stays in copy and is dropped. n counts both the
            // stored and the dropped items.
            if (!p.getInventory().add(copy) && !copy.isEmpty()) p.drop(copy, false);
        }
        Ranks.LOGGER.info("[bourg] {} collected {} donated item(s) of bourg #{}",
                p.getGameProfile().getName(), n, b.id);
        return n;
    }

}
