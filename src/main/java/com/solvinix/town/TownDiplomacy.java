package com.solvinix.town;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.RanksConfig;
import com.solvinix.config.TownWarConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.network.town.BourgPactActionPacket;
import com.solvinix.network.town.BourgTreatiesPacket;
import com.solvinix.network.town.BourgWarPacket;
import com.solvinix.network.town.WarSlots;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * La diplomatie d'un bourg : pactes, declarations de guerre, treves.
 *
 * Le bourg appartient a son fondateur. Ce centre possede l'etat partage, tient le fichier
 * {@code <monde>/ranks/bourg_diplomatie.json}, et sert les pages de relations et le bulletin.
 *
 * Un bourg est toujours adresse par son id, jamais par son nom.
 */
public final class TownDiplomacy {

    private TownDiplomacy() {}

    // ==================================================================
    // Constantes
    // ==================================================================

    /** Teinte des popups de diplomatie. */
    static final int COLOR = 0x8E6B2E;
    static final long HOUR_MS = 3_600_000L;
    static final long DAY_MS = 86_400_000L;
    /** Intervalle de l'auto-save, en unites de {@link #second(long)}. */
    private static final long SAVE_EVERY = 900L;
    /** Intervalle de l'horloge de menage, en unites de {@link #second(long)}. */
    private static final long CLOCK_EVERY = 400L;
    /** Duree de conservation des declarations closes (7 j). */
    static final long DECL_KEEP_MS = 604_800_000L;
    /** Duree de conservation des pactes passes et des guerres reglees (30 j). */
    static final long WAR_KEEP_MS = 2_592_000_000L;

    // ==================================================================
    // Etat
    // ==================================================================

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One thread keeps file writes in submission order, so an older snapshot can never overwrite a
     * newer one. Because it is a daemon, stop() and saveNow() must wait on their futures for the
     * write to finish.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "ranks-bourg-diplomacy-io");
        t.setDaemon(true);
        return t;
    });

    /** Donnees canoniques, une seule instance par serveur. */
    static final DiplomacyStore STORE = new DiplomacyStore();

    /**
     * Dernier acte d'ecriture recu par joueur : anti-spam des actions de pacte. Les ouvertures de
     * page et de bulletin n'y passent pas.
     */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();

    /** Fenetre anti-spam, en unites de {@link TownService#now()}. */
    private static final int GUARD = 10;
    /** Acte deja repondu par un renvoi de page : un seul renvoi par acte ignore. */
    private static final Map<UUID, Long> LAST_RESEND = new HashMap<>();

    /** Remet l'etat a zero et charge le fichier du monde. */
    static void init(MinecraftServer srv) {
        STORE.clear();
        LAST_ACTION.clear();
        LAST_RESEND.clear();
        // The timers are reset to 0, so the first housekeeping and auto-save after init follow the
        // counter's values from zero.
        dirty = false; lastSave = 0L; lastClock = 0L;
        final Path dir = srv.getWorldPath(LevelResource.ROOT).resolve("ranks");
            try { Files.createDirectories(dir); }
            catch (IOException e) { Ranks.LOGGER.error("[bourg] cannot create the ranks directory", e); }
        TownPacts.clear();
        TownWarScene.clear();
        TownBattle.clear();
        file = dir.resolve("bourg_diplomatie.json");
        load();
    }

    /**
     * Sauvegarde finale synchrone a l'arret. Sans rien a ecrire, attend quand meme les ecritures
     * deja en file avant de vider l'etat.
     */
    static void stop() {
        final Path f = file;
        try {
            // Because of the short-circuit, WarEscrow.flush() is consulted only when dirty is
            // false. When dirty is already true, the full store is written anyway.
            if (f != null && (dirty || WarEscrow.flush())) {
                final String json = GSON.toJson(STORE.toJson());
                IO.submit(() -> writeNow(f, json)).get();
            } else {
                // The executor has a single thread and runs tasks in order, so waiting on this
                // empty task returns only after every write queued before it has finished. The
                // thread is a daemon and would not hold the JVM open, so the wait is what keeps
                // those writes from being lost at shutdown.
                IO.submit(() -> {}).get(); // attend les ecritures en file
            }
        } catch (Exception e) { Ranks.LOGGER.error("[bourg] final save of bourg_diplomatie.json failed", e); }
        // State is cleared only after the final write has been waited on. The snapshot was already
        // taken, so only the in-memory state goes away.
        STORE.clear();
        LAST_ACTION.clear();
        LAST_RESEND.clear();
        TownPacts.clear();
        TownWarScene.clear();
        TownBattle.clear();
        file = null;
        dirty = false;
    }

    /** Calibrage {@code townWar} ; null si la config n'est pas chargee. */
    static TownWarConfig cfg() {
        final RanksConfig c = Ranks.getConfig();
        return c != null ? c.getTownWar() : null;
    }

    /** Valeur du calibrage {@code townWar} ; repli sur les defauts si la config n'est pas chargee. */
    static int num(int key) {
        final TownWarConfig c = cfg();
        // When no config is loaded, each call builds a fresh default TownWarConfig, so the
        // defaults are read at every call.
        return c != null ? c.get(key) : new TownWarConfig().get(key);
    }

    static boolean pactsOn() {
        final TownWarConfig c = cfg();
        return c != null && c.pactsEnabled();
    }

    private static Path file;
    private static boolean dirty;
    private static long lastSave;
    private static long lastClock;
    /**
     * Vrai si la derniere lecture a echoue : le fichier illisible est garde en {@code .bad} a la
     * prochaine ecriture.
     */
    private static volatile boolean loadFailed;

    // ==================================================================
    // Connexion
    // ==================================================================

    static void onLogin(ServerPlayer p) {
        TownPacts.onLogin(p);
        TownWars.onLogin(p);
        // Un joueur reconnecte qui attend quelque chose (proposition recue, declaration ouverte,
        // appel d'allie, defense a traiter) revoit aussitot sa page.
        if (awaits(p.getUUID())) {
            // -1 is passed as "no preference", so shown() falls back to the player's first bourg.
            final Bourg b = shown(p.getUUID(), -1);
            if (b != null) sendPage(p, b);
        }
    }

    /** Vrai ssi le joueur a un acte en attente hors session (cf. {@link #onLogin}). */
    static boolean awaits(UUID u) {
        final long ms = System.currentTimeMillis();
        for (DiplomacyStore.PactProposal x : STORE.pactProposals) {
            if (u.equals(x.to) && ms < x.until) return true;
        }
        for (DiplomacyStore.Declaration d : STORE.declarations) {
            // For an attacker, a live declaration counts as waiting unless its basketBy is that
            // same player. A defender always counts as waiting.
            if (!WarCampaign.live(d)) continue;
            if (u.equals(d.defender)
                    || (u.equals(d.attacker) && !u.equals(d.basketBy))) return true;
        }
        for (DiplomacyStore.War w : STORE.wars) {
            // Only wars in state 0 can leave a call or a defense pending.
            if (w.state != 0) continue;
            for (DiplomacyStore.Call c : w.calls) {
                if (u.equals(c.ally) && c.state == 0) return true;
            }
            if (u.equals(w.defender) && WarCampaign.nextIndex(w, num(19), num(20)) >= 0) return true;
        }
        return false;
    }

    static void onLogout(UUID u) {
        LAST_ACTION.remove(u);
        LAST_RESEND.remove(u);
    }

    /**
     * Detache un bourg supprime : les cotes de pacte qui le designent passent a -1, les propositions
     * et marquages qui le visent sont retires, puis les guerres sont prevenues.
     */
    static void onBourgRemoved(Bourg b) {
        if (b == null) return;
        boolean d = false;
        for (DiplomacyStore.Pact p : STORE.pacts) {
            // Both checks run, so a pact that names the bourg on both sides has both sides
            // detached.
            if (p.bourgA == b.id) { p.bourgA = -1; d = true; }
            if (p.bourgB == b.id) { p.bourgB = -1; d = true; }
        }
        // removeIf returns true only when something was actually removed, so an unrelated bourg
        // leaves dirty untouched.
        if (STORE.pactProposals.removeIf(x -> x.fromBourg == b.id || x.toBourg == b.id)) d = true;
        if (STORE.marks.removeIf(m -> m.bourg == b.id)) d = true;
        if (d) dirty = true;
        TownWars.onBourgRemoved(b);
    }

    /**
     * Periodique : scene et batailles a chaque appel, menage tous les {@link #CLOCK_EVERY},
     * auto-save tous les {@link #SAVE_EVERY} si l'etat a change.
     */
    static void second(long now) {
        TownWarScene.tick(now);
        TownBattle.second(System.currentTimeMillis());
        // Un sequestre rendu est sauve aussitot.
        if (WarEscrow.flush()) saveNow();
        // The check now < lastClock also fires when the counter goes backwards, so housekeeping
        // does not stall until the counter catches up again. With CLOCK_EVERY = 400 and lastClock
        // = 0, it runs first at now = 400.
        if (now - lastClock >= CLOCK_EVERY || now < lastClock) {
            lastClock = now;
            final long ms = System.currentTimeMillis();
            housekeeping(ms);
            TownPacts.clock(ms);
            TownWars.clock(ms);
            if (WarEscrow.flush()) saveNow();
        }
        // This uses the same backwards-counter rule as the housekeeping clock. saveSoon() sets
        // lastSave far in the past, so the save fires on the next call whenever dirty is true.
        if (dirty && (now - lastSave >= SAVE_EVERY || now < lastSave)) {
            lastSave = now;
            saveAsync();
        }
    }

    static void markDirty() { dirty = true; }

    /**
     * Ecriture synchrone : attend que le fichier soit ecrit. No-op sans fichier (avant
     * {@link #init}).
     */
    static void saveNow() {
        final Path f = file;
        if (f == null) return;
        final String json = GSON.toJson(STORE.toJson());
        // dirty is cleared before the wait, so a failed submission can set it again for the
        // auto-save to retry.
        dirty = false;
        try { IO.submit(() -> writeNow(f, json)).get(); }
        catch (Exception e) {
            dirty = true; // l'auto-save reessaiera
            Ranks.LOGGER.error("[bourg] immediate save of bourg_diplomatie.json failed", e);
        }
    }

    /** Profil d'un joueur : cache en ligne d'abord, sinon chargement hors ligne. */
    static PlayerRankData profile(UUID u) {
        final RanksDatabase db = Ranks.getDatabase();
        if (db == null || u == null) return null;
        final PlayerRankData d = db.get(u);
        return d != null ? d : db.loadOffline(u);
    }

    /** Sauvegarde le profil via la base. */
    static void saveProfile(PlayerRankData d) {
        final RanksDatabase db = Ranks.getDatabase();
        if (db != null && d != null) db.savePlayerData(d);
    }

    /**
     * Force l'auto-save au prochain passage de {@link #second}. Moitie de {@code Long.MIN_VALUE} :
     * {@code now - lastSave} ne deborde pas.
     */
    static void saveSoon() { dirty = true; lastSave = Long.MIN_VALUE / 2; }

    // ==================================================================
    // Housekeeping
    // ==================================================================

    private static void housekeeping(long ms) {
        boolean ch = false;
        // The |= operator does not short-circuit, so every purge below runs even after an earlier
        // one has already reported a change. Using || would skip the later purges.
        ch |= STORE.pauses.removeIf(p -> p.until <= ms);
        ch |= STORE.truces.removeIf(t -> t.until <= ms);
        ch |= STORE.pactProposals.removeIf(p -> p.until <= ms);
        ch |= STORE.marks.removeIf(m -> m.until <= ms);
        // Pactes passes gardes 30 j.
        ch |= STORE.exPacts.removeIf(x -> ms - x.endedAt > WAR_KEEP_MS);
        // Declarations closes purgees 7 j apres leur cloture.
        ch |= STORE.declarations.removeIf(d -> d.state >= 2
                && d.closedAt > 0 && ms - d.closedAt > DECL_KEEP_MS);
        // Guerres reglees gardees 30 j.
        ch |= STORE.wars.removeIf(w -> w.state == 1 && w.settled
                && ms - w.endedAt > WAR_KEEP_MS);
        // Bannieres a l'etat 0 dont le verrou est echu.
        ch |= STORE.banners.removeIf(b -> b.state == 0 && b.lockedUntil <= ms);
        if (ch) dirty = true;
    }

    // ==================================================================
    // Persistence
    // ==================================================================

    /** Charge le fichier. Absent = base vide. Illisible = base vide + {@link #loadFailed}. */
    private static void load() {
        loadFailed = false;
        // Before init() file is null, and in that case nothing is loaded. A missing file leaves an
        // empty store without setting loadFailed.
        if (file == null || !Files.exists(file)) return;
        try {
            copyInto(DiplomacyStore.parse(Files.readString(file, StandardCharsets.UTF_8)));
            Ranks.LOGGER.info("[bourg] loaded {} pact(s), {} declaration(s), {} war(s), {} truce(s)",
                    STORE.pacts.size(), STORE.declarations.size(), STORE.wars.size(), STORE.truces.size());
        } catch (Exception e) {
            // copyInto clears STORE first and may have been cut off partway. The store is cleared
            // again here, so a half-copied state never stays loaded.
            loadFailed = true;
            STORE.clear();
            Ranks.LOGGER.error("[bourg] bourg_diplomatie.json unreadable (kept as .bad at the next save)", e);
        }
    }

    private static void copyInto(DiplomacyStore s) {
        STORE.clear();
        STORE.nextId = s.nextId;
        STORE.pacts.addAll(s.pacts);
        STORE.pactProposals.addAll(s.pactProposals);
        STORE.exPacts.addAll(s.exPacts);
        STORE.banners.addAll(s.banners);
        STORE.statuses.addAll(s.statuses);
        STORE.declarations.addAll(s.declarations);
        STORE.wars.addAll(s.wars);
        STORE.truces.addAll(s.truces);
        STORE.pauses.addAll(s.pauses);
        STORE.marks.addAll(s.marks);
        STORE.claims.addAll(s.claims);
        STORE.history.addAll(s.history);
        // nextId est partage par pactes, declarations et guerres : il doit depasser tous les ids charges.
        int max = 0;
        for (DiplomacyStore.Pact p : STORE.pacts) max = Math.max(max, p.id);
        for (DiplomacyStore.Declaration d : STORE.declarations) max = Math.max(max, d.id);
        for (DiplomacyStore.War w : STORE.wars) max = Math.max(max, w.id);
        if (STORE.nextId <= max) STORE.nextId = max + 1;
    }

    // Serialisation sur le thread serveur, ecriture sur l'executeur IO.

    private static synchronized void writeNow(Path f, String json) {
        if (f == null) return;
        try {
            // Fichier illisible au chargement : garde en .bad avant d'etre remplace.
            if (loadFailed && Files.exists(f)) {
                Files.move(f, f.resolveSibling(f.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
                loadFailed = false;
            }
            // The JSON is written to a .tmp sibling and then moved over the target. A failure
            // during the write therefore leaves the previous file whole.
            final Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            // Remplacement atomique quand le systeme de fichiers le permet.
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException amne) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            Ranks.LOGGER.error("[bourg] failed to save bourg_diplomatie.json", e);
        }
    }

    private static void saveAsync() {
        if (file == null) return;
        final String json = GSON.toJson(STORE.toJson()); // serialise sur le thread serveur
        final Path f = file;
        // dirty is cleared only after the snapshot is serialized. A change made while the write is
        // still queued sets dirty again, and the next interval saves it.
        dirty = false;
        IO.execute(() -> writeNow(f, json));
    }

    // ==================================================================
    // Resolution des bourgs / owners
    // ==================================================================

    /** Le bourg par son id ; null s'il n'existe plus. */
    static Bourg bourg(int id) {
        final BourgRegistry reg = BourgRegistry.get();
        return reg != null ? reg.get(id) : null;
    }

    /** L'owner d'un bourg = son fondateur ; null pour un bourg staff ou sans equipe. */
    static UUID owner(Bourg b) {
        return b == null || b.staff || b.team == null ? null : b.founder;
    }

    /**
     * Le bourg a montrer pour un owner : le designe s'il lui appartient encore, sinon le premier
     * de ses bourgs. null si l'owner n'a plus de village.
     */
    static Bourg shown(UUID owner, int prefer) {
        final Bourg p = bourg(prefer);
        // The preferred bourg is used only if it still belongs to this owner, which guards against
        // a bourg that has changed hands.
        if (p != null && owner != null && owner.equals(owner(p))) return p;
        final List<Bourg> l = TownRivalries.bourgsOf(owner);
        return l.isEmpty() ? null : l.get(0);
    }

    static String name(Bourg b) { return b == null ? "?" : b.name; }

    static String ownerName(Bourg b) {
        // An unknown founder gives an empty string here, whereas name() gives "?".
        return b != null && b.founderName != null ? b.founderName : "";
    }

    // ==================================================================
    // Sanction
    // ==================================================================

    /** Le joueur a-t-il recu une sanction de bourg dans les {@code num(55)} derniers jours ? */
    static boolean sanctioned(UUID u, long ms) {
        final PlayerRankData d = profile(u);
        final long at = d != null ? d.getLastTownSanctionAt() : 0L;
        // num(55) is an int multiplied by the long DAY_MS, so the product is computed in long and
        // cannot overflow. With num(55) = 3 the window is 259_200_000 ms. A sanction stamped in
        // the future (ms - at < 0) does not count.
        return at > 0 && ms - at >= 0 && ms - at < num(55) * DAY_MS;
    }

    /** Popup de diplomatie, teinte {@link #COLOR}. */
    static void toast(ServerPlayer p, String glyph, String title, String line) {
        if (p == null) return;
        RanksPopups.toast(p, RanksPopups.glyphIcon(glyph, COLOR), Component.literal(title),
                Component.literal(line == null ? "" : line).withStyle(ChatFormatting.GRAY), COLOR);
    }

    /**
     * Anti-spam des actes d'ecriture : un acte trop proche du precedent est ignore, et la page est
     * renvoyee une seule fois. Les ouvertures ({@code open}) passent toujours.
     */
    static boolean allow(ServerPlayer p, boolean open, Bourg page) {
        final long now = TownService.now();
        final UUID u = p.getUUID();
        final Long last = LAST_ACTION.get(u);
        // The check now - last >= 0 lets an act through when the counter has gone backwards.
        // Otherwise a reset counter could block a player for a long time. Acts within GUARD = 10
        // units of the last accepted one are dropped.
        if (!open && last != null && now - last >= 0 && now - last < GUARD) {
            if (page != null) {
                // LAST_RESEND holds the stamp of the accepted act that a resend already answered.
                // Repeated spam against that same act returns nothing further.
                if (last.equals(LAST_RESEND.get(u))) return false; // UNE SEULE fois.
                // When the map grows past 1024 entries it is cleared whole. This bounds memory, at
                // the cost of forgetting every player's guard at once.
                if (LAST_RESEND.size() > 1024) LAST_RESEND.clear();
                LAST_RESEND.put(u, last);
                sendPage(p, page);
            }
            return false;
        }
        // Only write acts are stamped. Opening a page or the board never delays the next act.
        if (!open) { if (LAST_ACTION.size() > 1024) LAST_ACTION.clear(); LAST_ACTION.put(u, now); }
        return true;
    }

    /**
     * Actions de pacte du client : 0 ouvre la page, 1 le bulletin (arg 1 = seulement les lignes du
     * joueur), 2 a 10 sont des actes reserves au fondateur.
     */
    public static void handlePactAction(ServerPlayer p, BourgPactActionPacket msg) {
        if (p == null || msg == null) return;
        final Bourg mine = bourg(msg.bourgId());
        final byte a = msg.action();
        final boolean open = a == 0
                || a == 1;
        // The guard runs before the null check on the bourg, so an act aimed at a vanished bourg
        // still stamps LAST_ACTION.
        if (!allow(p, open, mine)) return;
        // The board does not depend on the bourg in the packet, so it is served before the check
        // on mine.
        if (a == 1) {
            sendBoard(p, msg.arg() == 1 ? (byte) 1
                    : (byte) 0);
            return;
        }
        if (mine == null) return;
        if (a == 0) {
            sendPage(p, mine);
            return;
        }
        // Ownership is checked before the pacts switch, so a non-founder always gets the ownership
        // message rather than the disabled notice.
        if (!p.getUUID().equals(owner(mine))) {
            toast(p, "♥", "Pactes", "Seul le fondateur du village gere ses pactes.");
            return;
        }
        if (!pactsOn()) {
            toast(p, "♥", "Pactes", "Les pactes sont desactives sur ce serveur.");
            sendPage(p, mine);
            return;
        }
        // Action bytes outside 2 to 10 fall through silently and trigger no page resend.
        if (a >= 2 && a <= 10) {
            TownPacts.handle(p, mine, msg);
            sendPage(p, mine);
        } // autres actions ignorees
    }

    /** Renvoie sa page a un owner s'il est en ligne. */
    static void refreshPages(UUID owner) {
        final ServerPlayer p = TownPacts.online(owner);
        final Bourg b = p != null ? shown(owner, -1) : null;
        if (b != null) sendPage(p, b);
    }

    static void sendPage(ServerPlayer p, Bourg b) {
        if (p == null || b == null) return;
        PacketDistributor.sendToPlayer(p, page(p, b));
    }

    // ==================================================================
    // Page des relations
    // ==================================================================

    /** Construit la page des relations d'un bourg ; les parties privees ne vont qu'au fondateur. */
    static BourgWarPacket page(ServerPlayer p, Bourg b) {
        final long ms = System.currentTimeMillis();
        final UUID me = owner(b);
        // me is null for a staff bourg or a bourg without a team, so isOwner is false and every
        // owner-only list is empty.
        final boolean isOwner = me != null && me.equals(p.getUUID());
        final TownWarConfig c = cfg();

        int flags = 0;
        if (pactsOn()) flags |= 1;
        if (c != null && c.warEnabled()) flags |= 2;
        if (c != null && c.battlesEnabled()) flags |= 4;
        // The sanction flag takes precedence over the pact flag. 0x80 is set only for an owner who
        // is not sanctioned and is below num(1) pacts.
        if (me != null && sanctioned(me, ms)) {
            flags |= 0x40; // sanctionne
        } else if (isOwner && pactsOn() && PactRules.count(STORE, me) < num(1)) {
            flags |= 0x80; // sous le nombre de pactes attendu
        }
        flags |= TownWars.pageFlags(p, b, me, isOwner, ms);

        final DiplomacyStore.Banner bn = me != null ? STORE.banner(me) : null;
        final BourgWarPacket.BannerView banner = bn == null ? BourgWarPacket.BannerView.NONE
                : new BourgWarPacket.BannerView(bn.state, bn.since, bn.changeAt, bn.lockedUntil);

        final List<BourgWarPacket.PactView> pacts = me != null ? pactViews(me, isOwner, ms) : List.of();
        final List<BourgWarPacket.ProposalView> props = isOwner ? proposalViews(me) : List.of();
        final List<BourgWarPacket.TruceView> truces = me != null ? truceViews(me, ms) : List.of();

        return new BourgWarPacket(
                b.id, isOwner, flags, banner, isOwner ? TownWars.conditions(p, b, ms) : List.of(), pacts, props,
                isOwner ? TownWars.declarationViews(me, ms) : List.of(),
                me != null ? TownWars.campaignViews(me, ms) : List.of(),
                isOwner ? TownWars.callViews(me) : List.of(),
                truces, me != null ? TownWars.statusView(me, ms) : BourgWarPacket.StatusView.NONE,
                isOwner ? TownWars.candidates(b, me, ms) : List.of(), stakeOptions(), slotRules(),
                new ArrayList<>(STORE.history), notice(c),
                TownWars.views(TownWars.declarationCost()),
                isOwner ? claimViews(p.getUUID()) : List.of(),
                isOwner ? TownPacts.choices(b, me, ms) : List.of());
    }

    /** Avis d'interrupteurs : ce qui est desactive. Vide si tout est actif ou sans config. */
    private static String notice(@javax.annotation.Nullable TownWarConfig c) {
        if (c == null) return "";
        if (!c.pactsEnabled() && !c.warEnabled()) return "Les pactes et la guerre sont desactives sur ce serveur.";
        if (!c.warEnabled()) return "La guerre est desactivee sur ce serveur.";
        return "";
    }

    /** Pactes du bourg, 16 au plus. */
    private static List<BourgWarPacket.PactView> pactViews(UUID me, boolean isOwner, long ms) {
        final List<BourgWarPacket.PactView> out = new ArrayList<>(4);
        final long block = num(4) * DAY_MS;
        final long sleep = num(5) * DAY_MS;
        for (DiplomacyStore.Pact pc : STORE.pacts) {
            if (!pc.has(me)) continue;
            if (out.size() >= 16) break;
            final UUID other = pc.other(me);
            final boolean aMe = me.equals(pc.a);
            final Bourg ob = shown(other, aMe ? pc.bourgB : pc.bourgA);
            // When the other side has no bourg left, the fixed pair {0, 15} stands in for its
            // banner colors.
            final int[] col = ob != null ? TownBanner.colors(ob) : new int[]{0, 15};
            final long myLast = aMe ? pc.resupplyA : pc.resupplyB; // 0L = jamais
            // A stored value of 0 means the pact was never resupplied, so resupply is available at
            // once. Otherwise the next one is a day later: 1_000 gives 86_401_000.
            final long ready = myLast <= 0L ? 0L : myLast + DAY_MS;
            out.add(new BourgWarPacket.PactView(
                    pc.id, other, ob != null ? ob.id : -1, name(ob), ownerName(ob),
                    (byte) col[0], (byte) col[1],
                    pc.state, pc.signedAt, pc.sealedAt + block, pc.sealedAt + sleep,
                    (aMe ? pc.renewA : pc.renewB) > pc.sealedAt,
                    (aMe ? pc.renewB : pc.renewA) > pc.sealedAt,
                    pc.noticeEnd, me.equals(pc.noticeBy),
                    // Prochain ravitaillement, pour le fondateur seulement ; 0 = disponible.
                    isOwner && ready > ms ? ready : 0L,
                    (short) num(7),
                    (byte) TownRelations.tier(me, other),
                    pc.badgeAt > 0));
        }
        return out;
    }

    private static List<BourgWarPacket.ProposalView> proposalViews(UUID me) {
        final List<BourgWarPacket.ProposalView> out = new ArrayList<>(4);
        for (DiplomacyStore.PactProposal x : STORE.pactProposals) {
            if (out.size() >= 8) break;
            final boolean in = me.equals(x.to), outgoing = me.equals(x.from);
            if (!in && !outgoing) continue;
            final UUID other = in ? x.from : x.to;
            final Bourg ob = shown(other, in ? x.fromBourg : x.toBourg);
            // L'autre n'a plus de bourg : ligne omise.
            if (ob == null) continue;
            final int[] col = TownBanner.colors(ob);
            out.add(new BourgWarPacket.ProposalView(in, other, ob.id, name(ob), ownerName(ob),
                    (byte) col[0], (byte) col[1], x.at, x.until));
        }
        return out;
    }

    private static List<BourgWarPacket.TruceView> truceViews(UUID me, long ms) {
        final List<BourgWarPacket.TruceView> out = new ArrayList<>(2);
        for (DiplomacyStore.Truce t : STORE.truces) {
            if (out.size() >= 16) break;
            // Expired truces are skipped here because housekeeping removes them only every
            // CLOCK_EVERY units.
            if (ms >= t.until) continue;
            final UUID other;
            // A truce with no second party is general. It is listed only on the page of the party
            // that holds it.
            if (t.b == null) {
                if (!me.equals(t.a)) continue; // treve generale : seulement la sienne
                other = null;
            } else if (me.equals(t.a)) other = t.b;
            else if (me.equals(t.b)) other = t.a;
            else continue;
            final Bourg ob = other != null ? shown(other, -1) : null;
            out.add(new BourgWarPacket.TruceView(other, other == null ? "contre tous" : name(ob),
                    t.until, t.cause, ob != null ? ob.id : -1));
        }
        return out;
    }

    // ==================================================================
    // Offres d'enjeu
    // ==================================================================

    /** Enjeux proposes par la config, 8 au plus ; les entrees a plafond negatif sont omises. */
    static List<BourgWarPacket.StakeOption> stakeOptions() {
        final TownWarConfig c = cfg();
        if (c == null) return List.of();
        final List<BourgWarPacket.StakeOption> out = new ArrayList<>(4);
        for (String s : c.stakeItems()) {
            if (out.size() >= 8) break;
            final long cap = TownWarConfig.stakeCap(s);
            final String id = TownWarConfig.stakeItem(s);
            // The short field is clamped to Short.MAX_VALUE while the full cap travels as a long.
            // Entries with a negative cap are never offered.
            if (cap >= 0) out.add(new BourgWarPacket.StakeOption(
                    id, (short) Math.min(Short.MAX_VALUE, cap), cap, WarStakes.name(id)));
        }
        return out;
    }

    /** Enjeux que le joueur peut reclamer, 16 au plus. */
    private static List<BourgWarPacket.Stake> claimViews(UUID u) {
        final List<BourgWarPacket.Stake> out = new ArrayList<>(2);
        for (DiplomacyStore.StakeLine l : WarEscrow.claims(u, 16)) {
            out.add(new BourgWarPacket.Stake(l.cur, l.amount));
        }
        return out;
    }

    /** Reglages des creneaux de bataille ; defauts si la config n'est pas chargee. */
    static BourgWarPacket.SlotRules slotRules() {
        final TownWarConfig c = cfg();
        if (c == null) return BourgWarPacket.SlotRules.DEFAULT;
        return new BourgWarPacket.SlotRules(
                c.timeZone(), (byte) c.battleDaysMask(),
                (byte) c.get(21), (byte) c.get(22),
                (byte) Math.min(127, c.get(23)),
                (byte) Math.min(127, c.get(24)),
                (short) c.get(17));
    }

    /** Regles de creneaux derivees de {@link #slotRules()}. */
    static WarSlots.Rules slots() {
        return slotRules().rules();
    }

    // ==================================================================
    // Bulletin des traites
    // ==================================================================

    /** Envoie le bulletin ; {@code filter} 1 = seulement les lignes du joueur. */
    static void sendBoard(ServerPlayer p, byte filter) {
        if (p == null) return;
        PacketDistributor.sendToPlayer(p, board(p.getUUID(), filter, System.currentTimeMillis()));
    }

    /**
     * Compose le bulletin : pactes, rivalites, guerres, treves, statuts, et la carte des bourgs
     * cites (64 lignes au plus par liste). Une ligne dont un bourg est introuvable est omise.
     */
    static BourgTreatiesPacket board(UUID viewer, byte filter, long ms) {
        final boolean onlyMine = filter == 1;
        // Insertion order decides the map order: pacts first, then rivalries, wars and truces.
        // Duplicates are dropped, and when more than 64 bourgs are named the cap keeps the
        // earliest ones.
        final Set<Integer> shownIds = new LinkedHashSet<>(); // bourgs cites, pour la carte
        final List<BourgTreatiesPacket.PactLine> pacts = new ArrayList<>();
        for (DiplomacyStore.Pact pc : STORE.pacts) {
            if (pacts.size() >= 64) break;
            final boolean mine = pc.has(viewer);
            if (onlyMine && !mine) continue;
            final Bourg ba = shown(pc.a, pc.bourgA);
            final Bourg bb = shown(pc.b, pc.bourgB);
            if (ba == null || bb == null) continue;
            final int[] ca = TownBanner.colors(ba), cb = TownBanner.colors(bb);
            pacts.add(new BourgTreatiesPacket.PactLine(pc.id, ba.id, bb.id, ba.name, bb.name,
                    (byte) ca[0], (byte) ca[1], (byte) cb[0], (byte) cb[1],
                    pc.signedAt, pc.state, pc.noticeEnd, mine));
            shownIds.add(ba.id);
            shownIds.add(bb.id);
        }
        final List<BourgTreatiesPacket.RivalLine> rivals = rivalLines(viewer, onlyMine, shownIds);
        final List<BourgTreatiesPacket.WarLine> wars = TownWars.warLines(viewer, onlyMine, shownIds, ms);
        final List<BourgTreatiesPacket.TruceLine> truces = truceLines(viewer, onlyMine, shownIds, ms);
        final List<BourgTreatiesPacket.StatusLine> statuses = TownWars.statusLines(ms);
        final List<BourgTreatiesPacket.MapNode> map =
                new ArrayList<>(Math.min(64, shownIds.size()));
        for (int id : shownIds) {
            if (map.size() >= 64) break;
            final Bourg b = bourg(id);
            // Bourgs that are not netOpen are left off the map, but their lines still appear in
            // the lists.
            if (b == null || !b.netOpen) continue; // seuls les bourgs ouverts vont sur la carte
            final int[] col = TownBanner.colors(b);
            map.add(new BourgTreatiesPacket.MapNode(b.id, b.name, (byte) col[0], (byte) col[1],
                    round500(b.x), round500(b.z)));
        }
        return new BourgTreatiesPacket(filter, ms, pacts, rivals, wars, truces, statuses, map);
    }

    /** Coordonnee monde au 1/500e, bornee a un short. */
    private static short round500(int v) {
        // Math.round rounds halves upward. For example, 1249 becomes 2, 1250 becomes 3, and -1250
        // becomes -2. Results beyond the short range are clamped, so Integer.MAX_VALUE gives
        // 32767.
        return (short) Math.max(Short.MIN_VALUE,
                Math.min(Short.MAX_VALUE, Math.round(v / 500.0)));
    }

    private static List<BourgTreatiesPacket.RivalLine> rivalLines(UUID viewer, boolean onlyMine,
            Set<Integer> shownIds) {
        final List<BourgTreatiesPacket.RivalLine> out = new ArrayList<>();
        // Paires de rivalite, 128 au plus.
        for (int[] pair : TownRivalries.skyPairs(128)) {
            if (out.size() >= 64) break;
            final Bourg ba = bourg(pair[0]), bb = bourg(pair[1]);
            final UUID oa = owner(ba), ob = owner(bb);
            // A null owner covers both a staff bourg and a missing one, so such pairs never reach
            // the rivalry lookup.
            if (oa == null || ob == null) continue; // bourg staff ou inconnu
            final boolean mine = viewer != null && (viewer.equals(oa) || viewer.equals(ob));
            if (onlyMine && !mine) continue;
            final TownRivalries.Rivalry r = TownRivalries.rivalry(oa, ob);
            if (r == null) continue;
            final int[] ca = TownBanner.colors(ba), cb = TownBanner.colors(bb);
            out.add(new BourgTreatiesPacket.RivalLine(ba.id, bb.id, ba.name, bb.name,
                    (byte) ca[0], (byte) ca[1], (byte) cb[0], (byte) cb[1],
                    (byte) TownRivalries.level(r.pts), mine));
            shownIds.add(ba.id);
            shownIds.add(bb.id);
        }
        return out;
    }

    private static List<BourgTreatiesPacket.TruceLine> truceLines(UUID viewer, boolean onlyMine,
            Set<Integer> shownIds, long ms) {
        final List<BourgTreatiesPacket.TruceLine> out = new ArrayList<>();
        for (DiplomacyStore.Truce t : STORE.truces) {
            if (out.size() >= 64) break;
            if (ms >= t.until) continue;
            // Les treves de cause 5 ne sont pas affichees au bulletin.
            if (t.cause == 5) continue;
            final boolean mine = viewer != null && (viewer.equals(t.a) || viewer.equals(t.b));
            if (onlyMine && !mine) continue;
            final Bourg ba = shown(t.a, -1);
            final Bourg bb = t.b != null ? shown(t.b, -1) : null;
            // A general truce passes this check with bb null, and its line reads "contre tous".
            if (ba == null || (t.b != null && bb == null)) continue;
            out.add(new BourgTreatiesPacket.TruceLine(ba.id, bb != null ? bb.id : -1,
                    ba.name, bb != null ? bb.name : "contre tous", t.until, t.cause, mine));
            shownIds.add(ba.id);
            if (bb != null) shownIds.add(bb.id);
        }
        return out;
    }

}
