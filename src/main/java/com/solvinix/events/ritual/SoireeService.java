/*
 * Runs the player-proposed "Soir" from form to schedule. blocker gates each step, places and
 * freeSlot fill the form that openForm sends, and propose checks the input, stores a Proposal in
 * RitualStore and alerts online managers. review then either drops the proposal or turns it into a
 * GameEvent through RitualService. Two shared collections decide which slots are taken and who may
 * propose again: RitualStore.proposals for pending proposals and the EventRegistry for scheduled
 * ones. purgeExpired drops proposals whose start has passed, and cancel lets the host withdraw a
 * proposal or an announced Soir.
 */
package com.solvinix.events.ritual;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.CommunityConfig;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Warp;
import com.solvinix.events.HappeningScheduler;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.network.SoireeFormPacket;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Les Soirs des joueurs : une reputation minimale, un lieu pris parmi les
 * adresses proposables, un creneau vendredi/dimanche, et le staff valide.
 */
public final class SoireeService {

    private SoireeService() {}

    /**
     * propose cuts the cleaned title to this length and also requires at least 3 characters, so
     * accepted titles are 3 to 40 characters long.
     */
    public static final int TITLE_MAX = 40;

    /** Taille max de la liste de lieux envoyee au client. */
    public static final int MAX_PLACES = 150;

    /** Il doit rester au moins 3 h entre la pose et le debut. */
    private static final long MIN_LEAD_MS = 3 * 3_600_000L;
    /** Sur combien de semaines chercher un creneau libre. */
    private static final int LOOKAHEAD_WEEKS = 6;

    /** Un lieu proposable : un warp, un village ou un belvedere. */
    public record Place(String key, String label, String dim, double x, double y, double z) {}

    /** Ce qui empeche {@code p} de proposer un Soir, ou {@code ""} si la proposition est permise. */
    public static String blocker(ServerPlayer p) {
        // Checks run in a fixed order and the first failure's message is returned, so a disabled
        // server hides every other reason.
        if (!CommunityConfig.ritualsEnabled()) {
            return "Les rendez-vous sont desactives sur ce serveur.";
        }
        // A missing database or a missing record both give the same retry message rather than a
        // null error further down.
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        if (d == null) return "Donnees indisponibles, reessaie.";

        int need = CommunityConfig.soirMinReputation();
        // The threshold is read from config on each call, so a change applies to the next proposal
        // without a restart.
        if (d.getValidatorReputation() < need) {
            return "Il faut " + need + " de reputation pour organiser un Soir (tu as "
                    + d.getValidatorReputation() + ").";
        }
        // The mute is tested at the current time, so a mute that has run out no longer blocks.
        if (d.isMuted(System.currentTimeMillis())) return "Impossible pendant une sourdine.";
        RitualStore store = RitualStore.get();
        // Each player may have only one pending proposal; cancel is the way to clear it.
        if (store != null && store.proposalOf(p.getUUID()) != null) {
            return "Ta proposition attend deja le staff (/rank soiree annuler pour la retirer).";
        }
        // A player may also hold only one announced or running Soir, on top of the single pending
        // proposal.
        GameEvent own = scheduledOf(p.getUUID());
        if (own != null) {
            return "Tu as deja un Soir programme : \u00ab " + own.title + " \u00bb ("
                    + Rituals.when(own.startAt) + ").";
        }
        // The empty string means "allowed"; openForm sends it as is, and propose tests it with
        // isEmpty.
        return "";
    }

    /** Le Soir annonce ou en cours dont ce joueur est l'hote, s'il y en a un. */
    public static GameEvent scheduledOf(UUID player) {
        // Returns the first match in the registry's iteration order, or null when the registry is
        // unavailable.
        EventRegistry reg = Ranks.getEvents();
        if (reg == null) return null;
        for (GameEvent e : reg.all()) {
            // Only ANNOUNCED and ACTIVE count, so an archived Soir no longer stops its host from
            // proposing.
            if (Rituals.SOIR.equals(e.ritual) && player.equals(e.hostUuid)
                    && (e.state == GameEvent.State.ANNOUNCED || e.state == GameEvent.State.ACTIVE)) {
                return e;
            }
        }
        return null;
    }

    /** Les lieux proposables par {@code p} : les villages, les warps, puis les belvederes visibles. */
    public static List<Place> places(ServerPlayer p) {
        // The three groups are kept apart so each is sorted on its own before they are joined in a
        // fixed order.
        List<Place> villages = new ArrayList<>();
        List<Place> warps = new ArrayList<>();
        List<Place> belvs = new ArrayList<>();
        BourgRegistry towns = BourgRegistry.get();
        if (towns != null) {
            for (Bourg b : towns.all()) {
                // A village's key is "v:" plus its id, and the point is moved to the centre of the
                // block and one block up.
                villages.add(new Place("v:" + b.id, Rituals.villageLabel(b), b.dim,
                        b.x + 0.5, b.y + 1, b.z + 0.5));
            }
        }
        if (Ranks.getWarps() != null) {
            for (Warp w : Ranks.getWarps().all()) {
                // The star prefix marks warps the player owns; the comparator below puts those
                // first.
                warps.add(new Place("w:" + w.id,
                        (p.getUUID().equals(w.ownerUuid) ? "\u2605 " : "") + "Warp " + w.name,
                        w.dim, w.x, w.y, w.z));
            }
        }
        BelvedereRegistry br = BelvedereRegistry.get();
        if (br != null) {
            for (Belvedere b : br.all()) {
                // Belvederes that are not discoverable are listed only for their owner.
                if (!b.discoverable() && !p.getUUID().equals(b.ownerUuid)) continue;
                belvs.add(new Place("b:" + b.id,
                        (p.getUUID().equals(b.ownerUuid) ? "\u2605 " : "") + "Panorama " + b.name,
                        b.dim, b.x, b.y, b.z));
            }
        }
        // Dans chaque groupe, les siens d'abord, puis par ordre alphabetique.
        // Les groupes se suivent : villages, warps, panoramas.
        var byLabel = Comparator
                .<Place>comparingInt(pl -> pl.label().startsWith("\u2605") ? 0 : 1)
                .thenComparing(Place::label, String.CASE_INSENSITIVE_ORDER);
        // Example: labels "Warp b", "★ Warp z", "Warp A" sort as "★ Warp z", "Warp A", "Warp b",
        // because the owned one wins and case is ignored.
        villages.sort(byLabel);
        warps.sort(byLabel);
        belvs.sort(byLabel);
        List<Place> out = new ArrayList<>(villages);
        out.addAll(warps);
        out.addAll(belvs);
        // The cap is applied after the join, so belvederes are cut first, then warps. subList is
        // copied so the result does not view the larger list.
        return out.size() > MAX_PLACES ? new ArrayList<>(out.subList(0, MAX_PLACES)) : out;
    }

    /** Resout une cle de lieu parmi les proposables de {@code p} (null si inconnue). */
    public static Place resolve(ServerPlayer p, String key) {
        // The key is matched against the player's current list, capped at MAX_PLACES, so only a
        // place that the form could have offered resolves.
        if (key == null || key.length() > 64) return null;
        for (Place pl : places(p)) {
            if (pl.key().equals(key)) return pl;
        }
        return null;
    }

    /** Le premier creneau de {@code slot} libre et assez loin, ou 0. */
    public static long freeSlot(int slot, long now) {
        // The search starts 3 hours ahead. Example: on Friday at 19:00 Paris, slot 0 searches from
        // 22:00, so this Friday's 21:15 is skipped and next Friday is tried.
        long t = Rituals.soirSlot(slot, now + MIN_LEAD_MS);
        // At most LOOKAHEAD_WEEKS candidates are tried, one per week.
        for (int w = 0; w < LOOKAHEAD_WEEKS; w++) {
            if (!taken(t)) return t;
            // Adding one minute moves past the taken start, so soirSlot returns the same day of
            // the following week.
            t = Rituals.soirSlot(slot, t + 60_000);
        }
        // 0 means no free slot; callers test for it with t > 0 or start <= 0.
        return 0;
    }

    /** Un Soir deja en agenda (ou en attente) a moins d'une heure du creneau vise. */
    private static boolean taken(long start) {
        // A candidate is taken when any non-archived Soir starts less than an hour before or after
        // it. Example: an event at 21:15 blocks any candidate from 20:16 to 22:14.
        EventRegistry reg = Ranks.getEvents();
        if (reg != null) {
            for (GameEvent e : reg.all()) {
                if (Rituals.SOIR.equals(e.ritual) && e.state != GameEvent.State.ARCHIVED
                        && Math.abs(e.startAt - start) < 3_600_000L) return true;
            }
        }
        // Every pending proposal counts as well, so two players cannot ask for the same start
        // while both wait for staff.
        RitualStore store = RitualStore.get();
        if (store != null) {
            for (RitualStore.Proposal pr : store.proposals) {
                if (Math.abs(pr.startAt - start) < 3_600_000L) return true;
            }
        }
        return false;
    }

    public static void openForm(ServerPlayer p) {
        // Each slot index is matched to a label in SOIR_SLOT_LABELS. A slot with no free date in
        // six weeks is sent as an empty string.
        long now = System.currentTimeMillis();
        List<Place> pl = places(p);
        List<SoireeFormPacket.PlaceOpt> opts = new ArrayList<>(pl.size());
        for (Place x : pl) opts.add(new SoireeFormPacket.PlaceOpt(x.key(), x.label()));
        String[] slots = new String[Rituals.SOIR_SLOT_LABELS.length];
        for (int i = 0; i < slots.length; i++) {
            long t = freeSlot(i, now);
            slots[i] = t > 0 ? Rituals.when(t) : "";
        }
        // The blocker message and the minimum reputation go with the form, so the client can show
        // why proposing is refused.
        PacketDistributor.sendToPlayer(p, new SoireeFormPacket(blocker(p), opts,
                List.of(slots), CommunityConfig.soirMinReputation()), new CustomPacketPayload[0]);
    }

    public static String propose(ServerPlayer p, String rawTitle, String placeKey,
                                 String type, String content, int slot) {
        // Every check is repeated on the server, because the form may be stale or forged.
        String block = blocker(p);
        if (!block.isEmpty()) return block;

        // Cleaning happens before the length check, so colour codes and runs of spaces do not
        // count toward the 3-character minimum.
        String title = Rituals.clean(rawTitle, TITLE_MAX);
        if (title.length() < 3) return "Donne un titre a ta soiree (3 a " + TITLE_MAX + " caracteres).";
        if (!GazetteService.isClean(title)) return "Ce titre n'est pas accepte (liens et mots grossiers interdits).";
        // strictIndex is used, not indexOf, because indexOf would silently map an unknown type to
        // "autre" and an unknown audience to index 0.
        if (Rituals.strictIndex(type, Rituals.SOIR_TYPES) < 0
                || Rituals.strictIndex(content, Rituals.CONTENT) < 0
                || slot < 0 || slot >= Rituals.SOIR_SLOT_LABELS.length) {
            return "Formulaire invalide.";
        }
        Place place = resolve(p, placeKey);
        if (place == null) return "Choisis un lieu : un warp, un village ou un panorama.";

        // Le creneau est verifie AU MOMENT DE LA POSE : le formulaire a pu dormir un peu.
        long start = freeSlot(slot, System.currentTimeMillis());
        // start is 0 when freeSlot found nothing, which ends the proposal here.
        if (start <= 0) return "Plus de creneau libre ces " + LOOKAHEAD_WEEKS + " prochaines semaines, essaie l'autre jour.";

        RitualStore store = RitualStore.get();
        if (store == null) return "Indisponible pour le moment.";
        // No more than 50 proposals may wait at once, whoever made them.
        if (store.proposals.size() >= 50) return "Trop de propositions en attente, reessaie plus tard.";

        RitualStore.Proposal pr = new RitualStore.Proposal();
        pr.id = UUID.randomUUID();
        pr.player = p.getUUID();
        pr.name = p.getName().getString();
        pr.title = title;
        pr.placeKey = place.key();
        // The star only means something to the proposer, so it is removed before the label is
        // shown to staff and stored.
        pr.placeLabel = place.label().replace("\u2605 ", "");
        pr.dim = place.dim();
        pr.x = place.x();
        pr.y = place.y();
        pr.z = place.z();
        pr.type = type;
        pr.content = content;
        pr.slot = slot;
        pr.startAt = start;
        pr.proposedAt = System.currentTimeMillis();
        // The proposal is saved before staff are told, so the codes in the messages point to a
        // proposal that already exists.
        store.proposals.add(pr);
        store.save();

        notifyStaff(p.getServer(), pr);
        // An empty string means success, the same convention as blocker.
        return "";
    }

    private static void notifyStaff(MinecraftServer server, RitualStore.Proposal pr) {
        for (ServerPlayer s : RitualService.onlineManagers(server)) {
            // The Valider and Refuser links run the staff commands with the proposal's code, which
            // review looks up later.
            s.sendSystemMessage(RitualService.col("[Soir des joueurs] ", 0xC890FF)
                    .append(RitualService.white(pr.name + " propose \u00ab " + pr.title + " \u00bb \u00b7 "
                            + Rituals.soirTypeLabel(pr.type) + " \u00b7 " + Rituals.contentLabel(pr.content)
                            + " \u00b7 " + pr.placeLabel + " \u00b7 " + Rituals.when(pr.startAt) + " "))
                    .append(RitualService.action("Valider", "/staff soiree valider " + pr.code(),
                            0x6FCF6F, "Programmer ce Soir dans l'Agenda"))
                    .append(Component.literal(" "))
                    .append(RitualService.action("Refuser", "/staff soiree refuser " + pr.code(),
                            0xE05A5A, "Refuser cette proposition")));
            RanksPopups.toast(s, RanksPopups.Toast.of(
                            RanksPopups.itemIcon("minecraft:lantern"),
                            RitualService.col("Soir propose", 0xC890FF),
                            RitualService.grey(pr.name + " \u00b7 " + pr.title
                                    + " \u00b7 Staff \u203a Rendez-vous"), 0xC890FF)
                    .ticks(100));
        }
    }

    public static FoireService.Result review(ServerPlayer staff, String code, boolean accept) {
        RitualStore store = RitualStore.get();
        // A missing store is reported like a code that is unknown or already handled.
        RitualStore.Proposal pr = store == null ? null : store.proposal(code);
        if (pr == null) return new FoireService.Result(false, "Proposition introuvable (deja traitee ?).");

        MinecraftServer server = staff.getServer();
        // Only acceptance checks the proposal again; a refusal goes through whatever its state.
        if (accept) {
            // Re-verification : entre la pose et la validation, la rep a pu baisser,
            // le joueur etre mis en sourdine ou le creneau devenir trop proche.
            String why = stale(pr, System.currentTimeMillis());
            // A stale proposal is removed, saved, reported to the host, and logged as
            // "soir_expire". The result is false, and the normal audit entry is not written.
            if (!why.isEmpty()) {
                store.proposals.remove(pr);
                store.save();
                notifyExpired(server, pr, why);
                StaffAudit.record(staff.getUUID(), staff.getName().getString(), pr.player, pr.name,
                        "soir_expire", "Soir des joueurs \u00ab " + pr.title + " \u00bb non programme : "
                                + why, "command");
                return new FoireService.Result(false, "Impossible de valider \u00ab " + pr.title
                        + " \u00bb : " + why + " Proposition retiree.");
            }
        }
        // The proposal is removed before the event is created, on both the accept and refuse
        // paths, so a second review finds nothing.
        store.proposals.remove(pr);
        store.save();

        // The host may be offline; host is then null and the toasts below are skipped.
        ServerPlayer host = server.getPlayerList().getPlayer(pr.player);
        String detail = "\u00ab " + pr.title + " \u00bb de " + pr.name + " \u00b7 " + Rituals.when(pr.startAt);
        StaffAudit.record(staff.getUUID(), staff.getName().getString(), pr.player, pr.name,
                accept ? "soir_validate" : "soir_refuse",
                "Soir des joueurs " + detail + (accept ? " valide" : " refuse"), "command");

        if (!accept) {
            if (host != null) {
                RanksPopups.toast(host, RanksPopups.Toast.of(
                                RanksPopups.itemIcon("minecraft:lantern"),
                                RitualService.col("Soir non retenu", 0xE05A5A),
                                RitualService.grey("\u00ab " + pr.title + " \u00bb \u00b7 parles-en au staff"),
                                0xE05A5A)
                        .ticks(140));
            }
            return new FoireService.Result(true, "Proposition refusee : " + detail);
        }

        // The event takes the proposal's place and start, with zero yaw and pitch, the proposer as
        // host and the reviewing staff member in the last argument.
        GameEvent e = RitualService.newRitual(Rituals.SOIR, pr.title, "", pr.dim,
                pr.x, pr.y, pr.z, 0.0F, 0.0F, pr.startAt, pr.player, pr.name, staff.getUUID());
        e.ritualType = pr.type;
        e.contentLabel = pr.content;
        e.placeLabel = pr.placeLabel;
        e.iconItem = Rituals.icon(Rituals.SOIR, pr.type);
        e.kind = Rituals.shortLabel(Rituals.SOIR);
        // The description is built only after the type, audience, place, icon and kind above are
        // set.
        e.description = RitualService.describe(e);
        RitualService.publishCreated(server, List.of(e));
        if (host != null) {
            RanksPopups.toast(host, RanksPopups.Toast.of(
                            RanksPopups.itemIcon(e.iconItem),
                            RitualService.col("Ton Soir est programme !", 0x7FE0A0),
                            RitualService.grey("\u00ab " + pr.title + " \u00bb \u00b7 "
                                    + Rituals.when(pr.startAt)), 0x7FE0A0)
                    .ticks(160));
        }
        return new FoireService.Result(true, "Soir programme : " + detail);
    }

    /** Pourquoi cette proposition ne peut plus partir, ou "" si elle tient encore. */
    private static String stale(RitualStore.Proposal pr, long now) {
        // A slot less than 30 minutes away is refused. Example: start at 21:15 and review at 20:50
        // gives 25 minutes, so it is stale.
        if (pr.startAt < now + 30 * 60_000L) return "le creneau commence dans moins de 30 min.";
        RanksDatabase db = Ranks.getDatabase();
        // loadOffline is used because the proposer may not be connected when staff review.
        PlayerRankData d = db == null ? null : db.loadOffline(pr.player);
        if (d == null) return "joueur introuvable.";
        int need = CommunityConfig.soirMinReputation();
        if (d.getValidatorReputation() < need) return pr.name + " n'a plus " + need + " de reputation.";
        if (d.isMuted(now)) return pr.name + " est en sourdine.";
        return "";
    }

    private static void notifyExpired(MinecraftServer server, RitualStore.Proposal pr, String why) {
        // With no server, or with the host offline, nothing is sent and the reason is not kept for
        // later.
        ServerPlayer host = server == null ? null : server.getPlayerList().getPlayer(pr.player);
        if (host == null) return;
        RanksPopups.toast(host, RanksPopups.Toast.of(
                        RanksPopups.itemIcon("minecraft:lantern"),
                        RitualService.col("Proposition de Soir expiree", 0xE05A5A),
                        RitualService.grey("Ta proposition de Soir a expire : le staff n'a pas pu la valider a temps"),
                        0xE05A5A)
                .ticks(160));
        host.sendSystemMessage(RitualService.col("[Soir des joueurs] ", 0xC890FF)
                .append(RitualService.grey("\u00ab " + pr.title + " \u00bb n'a pas ete programme ("
                        + why + ") Tu peux en proposer un autre : /rank soiree")));
    }

    /** Jette les propositions dont le creneau est deja passe. */
    public static void purgeExpired(MinecraftServer server, long now) {
        RitualStore store = RitualStore.get();
        if (store == null || store.proposals.isEmpty()) return;
        boolean changed = false;
        // The loop runs over a copy because proposals are removed from the live list inside it.
        for (RitualStore.Proposal pr : new ArrayList<>(store.proposals)) {
            // Proposals whose start is now or later are kept; only slots already in the past are
            // dropped.
            if (pr.startAt >= now) continue;
            store.proposals.remove(pr);
            notifyExpired(server, pr, "creneau passe sans validation.");
            changed = true;
        }
        // The store is written at most once, and only when something was removed.
        if (changed) store.save();
    }

    /** Le joueur retire sa proposition en attente, ou annule son Soir a venir. */
    public static String cancel(ServerPlayer p) {
        // A pending proposal comes first; a scheduled Soir is looked at only when no proposal
        // exists.
        RitualStore store = RitualStore.get();
        RitualStore.Proposal pr = store == null ? null : store.proposalOf(p.getUUID());
        if (pr != null) {
            store.proposals.remove(pr);
            store.save();
            return "Proposition retiree : \u00ab " + pr.title + " \u00bb.";
        }
        GameEvent e = scheduledOf(p.getUUID());
        // Only an ANNOUNCED Soir can be cancelled; an ACTIVE one gets the "nothing to cancel"
        // message.
        if (e != null && e.state == GameEvent.State.ANNOUNCED) {
            EventRegistry reg = Ranks.getEvents();
            // The scheduler is told before the event leaves the registry.
            HappeningScheduler.onEventDeleted(e);
            if (reg != null) reg.remove(e.id);
            // The player is recorded both as the one acting and as the one affected.
            StaffAudit.record(p.getUUID(), p.getName().getString(), p.getUUID(), p.getName().getString(),
                    "soir_cancel", "Soir des joueurs \u00ab " + e.title + " \u00bb annule par son hote",
                    "command");
            return "Ton Soir \u00ab " + e.title + " \u00bb est annule.";
        }
        return "Tu n'as ni proposition en attente ni Soir a venir.";
    }

    /** Les propositions en attente, pour le panneau staff. */
    public static List<RitualStore.Proposal> pending() {
        RitualStore store = RitualStore.get();
        // An unmodifiable copy is returned, so the panel cannot change the pending list.
        return store == null ? List.of() : List.copyOf(store.proposals);
    }
}
