package com.solvinix.events.ritual;

import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.data.Warp;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * La Foire du samedi : un village propose par son proprietaire, puis valide
 * par le staff, l'accueille a tour de role, dans l'ordre de la file. Sans
 * candidat, la capitale (quartier principal, sinon le warp configure) ;
 * sinon pas de Foire ce samedi.
 */
public final class FoireService {

    private FoireService() {}

    public record Result(boolean ok, String message) {}

    // --- les villages du joueur ---

    /** Villages dont ce joueur est proprietaire (explicite, ou membre de l'equipe FTB). */
    public static List<Bourg> ownedVillages(UUID player) {
        List<Bourg> out = new ArrayList<>();
        BourgRegistry reg = BourgRegistry.get();
        // Never null: an empty list when the registry or the player is missing.
        if (reg == null || player == null) return out;
        // FTB team membership counts only when ftbchunks is loaded. Otherwise only the founder
        // counts.
        boolean ftb = net.neoforged.fml.ModList.get() != null
                && net.neoforged.fml.ModList.get().isLoaded("ftbchunks");
        for (Bourg b : reg.all()) {
            if (b.staff) continue; // les villages du staff ne sont pas candidats
            if (player.equals(b.founder)
                    || (ftb && b.team != null
                            && com.solvinix.compat.ftbchunks.FtbClaims.teamMembers(b.team).contains(player))) {
                out.add(b);
            }
        }
        return out;
    }

    // --- inscription (joueur) ---

    /**
     * Inscrit un village du joueur dans la file de la Foire. Avec plusieurs
     * villages, il faut donner son numero ; le staff valide ensuite.
     */
    public static Result register(ServerPlayer p, int villageId) {
        RitualStore store = RitualStore.get();
        if (store == null) return new Result(false, "Indisponible pour le moment.");
        List<Bourg> mine = ownedVillages(p.getUUID());
        if (mine.isEmpty()) return new Result(false,
                "Il faut etre proprietaire d'un village pour accueillir la Foire.");
        Bourg b = null;
        // A negative id means no number was given, which is accepted only for an owner of exactly
        // one village.
        if (villageId < 0) {
            if (mine.size() > 1) return new Result(false,
                    "Tu as plusieurs villages : /village foire accueillir <numero> (" + ids(mine) + ").");
            b = mine.get(0);
        } else {
            for (Bourg m : mine) if (m.id == villageId) b = m;
            if (b == null) return new Result(false, "Ce village n'est pas a toi (" + ids(mine) + ").");
        }
        // One queue entry per village, whatever its approval state.
        if (store.queued(b.id) != null) return new Result(false,
                "« " + b.name + " » est deja dans la file de la Foire.");
        // The queue is capped at 64 entries, approved or not.
        if (store.foireQueue.size() >= 64) return new Result(false,
                "La file de la Foire est pleine, reessaie plus tard.");
        RitualStore.FoireEntry en = new RitualStore.FoireEntry();
        en.village = b.id;
        // A blank or missing name falls back to "Village <id>".
        en.villageName = (b.name == null || b.name.isBlank()) ? "Village " + b.id : b.name;
        en.owner = p.getUUID();
        en.ownerName = p.getName().getString();
        en.at = System.currentTimeMillis();
        store.foireQueue.add(en);
        store.save();
        notifyStaff(p.getServer(), en);
        // Si le village est encore sous delai, on annonce la premiere date possible.
        long last = store.foireLast.getOrDefault(b.id, 0L);
        // When last is 0 the village never hosted, so no waiting date is added.
        long again = last > 0
                ? Rituals.plusWeeks(last, com.solvinix.config.CommunityConfig.foireVillageCooldownWeeks()) : 0L;
        String wait = again > System.currentTimeMillis()
                ? " Prochaine Foire possible apres le " + Rituals.day(again) + "." : "";
        return new Result(true, "« " + en.villageName
                + " » est inscrit pour accueillir la Foire : le staff va valider." + wait);
    }

    private static String ids(List<Bourg> mine) {
        StringBuilder sb = new StringBuilder();
        for (Bourg m : mine) sb.append(sb.length() == 0 ? "" : ", ").append(m.id)
                .append(" = ").append(m.name);
        return sb.toString();
    }

    private static void notifyStaff(net.minecraft.server.MinecraftServer server, RitualStore.FoireEntry en) {
        for (ServerPlayer s : RitualService.onlineManagers(server)) {
            s.sendSystemMessage(RitualService.col("[Foire] ", 0x7FE0A0)
                    .append(RitualService.white(en.ownerName + " propose « " + en.villageName + " » "))
                    .append(RitualService.action("Valider", "/staff foire valider " + en.village,
                            0x6FCF6F, "Accepter ce village dans la file"))
                    .append(net.minecraft.network.chat.Component.literal(" "))
                    .append(RitualService.action("Refuser", "/staff foire refuser " + en.village,
                            0xE05A5A, "Retirer ce village de la file")));
            // La demande s'affiche aussi en notification, pas seulement dans le chat.
            RanksPopups.toast(s, RanksPopups.Toast.of(RanksPopups.itemIcon("minecraft:emerald"),
                    RitualService.col("Foire : village propose", 0x7FE0A0),
                    RitualService.grey(en.ownerName + " · " + en.villageName + " · Staff › Rendez-vous"),
                    0x7FE0A0).ticks(100));
        }
    }

    // --- validation (staff) ---

    public static Result review(ServerPlayer staff, int villageId, boolean accept) {
        RitualStore store = RitualStore.get();
        RitualStore.FoireEntry en = store == null ? null : store.queued(villageId);
        // A missing store also ends here, so store is non-null below.
        if (en == null) return new Result(false, "Ce village n'est pas dans la file de la Foire.");
        // Accepting only flags the entry and keeps its place in the queue. Refusing removes it.
        if (accept) en.approved = true; else store.foireQueue.remove(en);
        store.save();
        com.solvinix.moderation.StaffAudit.record(staff.getUUID(), staff.getName().getString(),
                en.owner, en.ownerName, accept ? "foire_accept" : "foire_refuse",
                "Foire : « " + en.villageName + " » " + (accept ? "accepte dans la file" : "refuse"),
                "command");
        // Le proprietaire est prevenu s'il est connecte.
        ServerPlayer owner = staff.getServer().getPlayerList().getPlayer(en.owner);
        if (owner != null) RanksPopups.toast(owner, RanksPopups.Toast.of(
                RanksPopups.itemIcon("minecraft:emerald"),
                RitualService.col(accept ? "Foire : village accepte" : "Foire : demande refusee",
                        accept ? 0x7FE0A0 : 0xE05A5A),
                RitualService.grey(accept
                        ? "« " + en.villageName + " » accueillera une prochaine Foire du samedi"
                        : "« " + en.villageName + " »"),
                0x7FE0A0).ticks(120));
        return new Result(true, "« " + en.villageName + " » "
                + (accept ? "accepte dans la file de la Foire." : "retire de la file."));
    }

    /** La file, en lignes de texte. */
    public static List<String> queueLines() {
        List<String> out = new ArrayList<>();
        RitualStore store = RitualStore.get();
        if (store == null) return out;
        // Entries are numbered from 1 in queue order.
        int i = 1;
        for (RitualStore.FoireEntry en : store.foireQueue) {
            out.add(i++ + ". " + en.villageName + " (n°" + en.village + ", " + en.ownerName + ") · "
                    + (en.approved ? "valide" : "en attente du staff"));
        }
        return out;
    }

    // --- planification ---

    /**
     * Chaque samedi, le premier village accepte de la file (et hors delai) accueille.
     */
    public static void plan(net.minecraft.server.MinecraftServer server, long now) {
        if (!com.solvinix.config.CommunityConfig.foireAutoPlan()) return;
        RitualStore store = RitualStore.get();
        EventRegistry reg = com.solvinix.Ranks.getEvents();
        if (store == null || reg == null) return;

        long slot = Rituals.nextFoire(now);
        // One day is 86,400,000 ms, so a 3-day window gives a horizon of 259,200,000 ms.
        long horizon = com.solvinix.config.CommunityConfig.foirePlanDaysAhead() * 86_400_000L;
        // A slot already in plannedFoires is never reconsidered here, which is why replan clears
        // it first; a slot further away than the horizon is left for a later call.
        if (slot - now > horizon || store.plannedFoires.contains(slot)) return;

        // Marque le samedi traite avant de chercher un hote : sans hote, on
        // ne reessaie pas.
        markPlanned(store, slot);

        // Garde d'idempotence sur l'instant, pas sur le village.
        for (GameEvent e : reg.all())
            if ("foire".equals(e.ritual) && Math.abs(e.startAt - slot) < 6 * 3_600_000L) return;

        // Whatever comes back, hostFoire may already have changed the queue and saved it.
        GameEvent e = hostFoire(store, slot);
        if (e == null) {
            com.solvinix.Ranks.LOGGER.info(
                    "[rendez-vous] no Foire on {}: no validated village, no capital district and no capital warp", Rituals.when(slot));
            return;
        }
        RitualService.publishCreated(server, List.of(e));
    }

    /** Retient les samedis deja traites ; la liste est bornee a 24 entrees. */
    private static void markPlanned(RitualStore store, long slot) {
        store.plannedFoires.add(slot);
        // Keeps at most 24 slots by dropping the entry the collection's iterator yields first. The
        // store is saved even when nothing is dropped.
        while (store.plannedFoires.size() > 24) {
            store.plannedFoires.remove(store.plannedFoires.iterator().next());
        }
        store.save();
    }

    /** Le premier village valide de la file qui n'y a pas ete depuis assez longtemps. */
    private static GameEvent hostFoire(RitualStore store, long slot) {
        BourgRegistry towns = BourgRegistry.get();
        // Copie : on retire en iterant.
        for (RitualStore.FoireEntry en : new ArrayList<>(store.foireQueue)) {
            Bourg b = towns == null ? null : towns.get(en.village);
            // Vanished villages are purged even when not yet approved. Unapproved ones are only
            // skipped below and stay queued in order.
            if (b == null) { if (towns != null) store.foireQueue.remove(en); continue; } // village disparu
            long last = store.foireLast.getOrDefault(b.id, 0L);
            if (!en.approved) continue;
            // Cooldown rule: a village that last hosted Saturday S, with a 4-week setting, can
            // host again from plusWeeks(S, 4) on. A last value of 0 means it never hosted.
            if (last > 0 && slot < Rituals.plusWeeks(last,
                    com.solvinix.config.CommunityConfig.foireVillageCooldownWeeks())) continue;

            // The entry leaves the queue and foireLast is set to this slot before the event is
            // built. Hosting again needs a new registration.
            store.foireQueue.remove(en);
            store.foireLast.put(b.id, slot);
            store.save();
            // Centred on the village block and one block up: x + 0.5, y + 1, z + 0.5.
            GameEvent e = RitualService.newRitual("foire", Rituals.label("foire"), "",
                    b.dim, b.x + 0.5, b.y + 1, b.z + 0.5, 0f, 0f, slot,
                    en.owner, en.ownerName, null);
            e.villageId = b.id;
            e.placeLabel = Rituals.villageLabel(b);
            e.description = RitualService.describe(e);
            return e;
        }
        // Sans village candidat : la capitale.
        GameEvent cap = capitalFoire(slot, null, "");
        if (cap != null) return cap;
        // En dernier recours : le warp de la capitale.
        String capital = com.solvinix.config.CommunityConfig.foireCapitalWarp();
        // Reached only when there is no capital district. The warp name matches
        // case-insensitively, the first match wins, and the warp's own dimension and facing are
        // used.
        if (!capital.isEmpty() && com.solvinix.Ranks.getWarps() != null) {
            for (Warp w : com.solvinix.Ranks.getWarps().all()) {
                if (w.name == null || !w.name.equalsIgnoreCase(capital)) continue;
                GameEvent e = RitualService.newRitual("foire", Rituals.label("foire"), "",
                        w.dim, w.x, w.y, w.z, w.yaw, w.pitch, slot, null, "", null);
                e.placeLabel = "Capitale (" + w.name + ")";
                e.description = RitualService.describe(e);
                return e;
            }
            // Logged only when a warp name is configured but no warp carries it.
            com.solvinix.Ranks.LOGGER.warn("[rendez-vous] foireCapitalWarp '{}' not found", capital);
        }
        return null;
    }

    /**
     * La Foire au quartier principal de la capitale, ou null s'il n'y en a pas.
     */
    @Nullable
    static GameEvent capitalFoire(long slot, java.util.UUID host, String hostName) {
        Bourg m = com.solvinix.town.TownCapital.mainDistrict();
        if (m == null) return null;
        double[] at = capitalSpot(m);
        GameEvent e = RitualService.newRitual("foire", Rituals.label("foire"), "",
                m.dim, at[0], at[1], at[2], (float) at[3], 0f, slot, host,
                hostName == null ? "" : hostName, host);
        hostAtCapital(e, m);
        return e;
    }

    /**
     * La position de la Foire a la capitale : le warp configure s'il se trouve
     * dans le quartier (ou a moins de 32 blocs), sinon le centre du quartier.
     * Renvoie x, y, z et l'orientation.
     */
    private static double[] capitalSpot(Bourg m) {
        String name = com.solvinix.config.CommunityConfig.foireCapitalWarp();
        if (!name.isEmpty() && com.solvinix.Ranks.getWarps() != null) {
            for (Warp w : com.solvinix.Ranks.getWarps().all()) {
                // Horizontal distance is compared squared: with radius 48 the warp must be within
                // 80 blocks, so dist2 must be at most 6,400, and in the district's dimension.
                if (w.name != null && w.name.equalsIgnoreCase(name) && m.dim.equals(w.dim)
                        && m.dist2(w.x, w.z) <= (m.radius + 32.0) * (m.radius + 32.0))
                    return new double[] { w.x, w.y, w.z, w.yaw }; // calee dans la ville
            }
        }
        // Fallback is the district's centre block, one block up, facing yaw 0.
        return new double[] { m.x + 0.5, m.y + 1, m.z + 0.5, 0.0 };
    }

    public static void hostAtCapital(GameEvent e, Bourg m) {
        e.villageId = m.id;
        e.placeLabel = Rituals.villageLabel(m);
        e.description = RitualService.describe(e);
    }

    /** « La Foire, cette fois, a la capitale » : le staff l'a decide. */
    public static Result atCapital(net.minecraft.server.level.ServerPlayer staff) {
        Bourg m = com.solvinix.town.TownCapital.mainDistrict();
        if (m == null) return new Result(false,
                "Pas de capitale : /rank admin village capitale ajouter (dans un village du staff).");
        RitualStore store = RitualStore.get();
        EventRegistry reg = com.solvinix.Ranks.getEvents();
        if (store == null || reg == null) return new Result(false, "Indisponible.");

        long slot = Rituals.nextFoire(System.currentTimeMillis());

        // Une Foire deja annoncee sur ce samedi : on la deplace a la capitale,
        // sauf si elle a deja commence.
        for (GameEvent e : reg.all()) {
            // Same six-hour window as plan, so an event already announced for this Saturday is
            // moved rather than doubled.
            if ("foire".equals(e.ritual) && Math.abs(e.startAt - slot) < 6 * 3_600_000L) {
                // Only an ANNOUNCED Foire can be moved. Any other state is refused.
                if (e.state != GameEvent.State.ANNOUNCED)
                    return new Result(false, "La Foire du " + Rituals.day(slot) + " a deja commence.");
                double[] at = capitalSpot(m);
                e.dim = m.dim;
                e.x = at[0];
                e.y = at[1];
                e.z = at[2];
                e.yaw = (float) at[3];
                hostAtCapital(e, m);
                // The event was changed in place, so the registry is saved here.
                reg.save();
                audit(staff, slot);
                return new Result(true, "La Foire du " + Rituals.day(slot) + " se tiendra a " + e.placeLabel + ".");
            }
        }
        // Sinon on la programme a la capitale.
        markPlanned(store, slot);
        GameEvent e = capitalFoire(slot, staff.getUUID(), staff.getName().getString());
        if (e == null) return new Result(false, "Indisponible.");
        RitualService.publishCreated(staff.getServer(), java.util.List.of(e));
        audit(staff, slot);
        return new Result(true, "Foire du " + Rituals.day(slot) + " programmee a " + e.placeLabel + ".");
    }

    private static void audit(net.minecraft.server.level.ServerPlayer staff, long slot) {
        com.solvinix.moderation.StaffAudit.record(staff.getUUID(), staff.getName().getString(),
                staff.getUUID(), "capitale", "foire_capitale",
                "Foire du " + Rituals.day(slot) + " a la capitale", "command");
    }

    // --- consultation ---

    /** L'id du village hote de la session de Foire en cours. */
    public static int activeHost() {
        return com.solvinix.events.ritual.fair.FairSession.activeHost();
    }

    /**
     * Une Foire non archivee deja prevue a moins de six heures de cet instant.
     */
    @Nullable
    public static GameEvent clash(long startAt) {
        EventRegistry reg = com.solvinix.Ranks.getEvents();
        // Six hours is 21,600,000 ms on either side. Archived Foires never clash.
        if (reg != null) for (GameEvent e : reg.all())
            if ("foire".equals(e.ritual)
                    && e.state != GameEvent.State.ARCHIVED
                    && Math.abs(e.startAt - startAt) < 6 * 3_600_000L) return e;
        return null;
    }

    /**
     * La Foire en cours : active et pas encore terminee.
     */
    @Nullable
    public static GameEvent activeFoire() {
        EventRegistry reg = com.solvinix.Ranks.getEvents();
        if (reg == null || !com.solvinix.config.CommunityConfig.ritualsEnabled()) return null;
        long now = System.currentTimeMillis();
        for (GameEvent e : reg.all())
            if ("foire".equals(e.ritual) && e.state == GameEvent.State.ACTIVE && now < e.endAt) return e;
        return null;
    }

    // --- le visa (le souvenir) ---

    /**
     * Tamponne le Carnet de voyage du joueur pour cette Foire, une seule fois,
     * et lui envoie le tampon obtenu.
     */
    public static void grantStamp(GameEvent e, ServerPlayer p) {
        com.solvinix.data.RanksDatabase db = com.solvinix.Ranks.getDatabase();
        if (db == null || e == null || p == null) return;

        com.solvinix.data.PlayerRankData d = db.getOrCreate(p.getUUID(), p.getName().getString());
        com.solvinix.data.TravelLog log = d.getTravelLog();
        // The stamp id is derived from the event id, so each Foire stamps a player at most once.
        java.util.UUID placeId = RitualService.stampId(e.id);
        if (log.has(placeId)) return; // deja vise : pas de double entree

        String owner = !e.hostName.isEmpty() ? e.hostName : "le staff";
        com.solvinix.data.TravelLog.Stamp st = new com.solvinix.data.TravelLog.Stamp(
                0,
                System.currentTimeMillis(),
                false, false,
                64,
                Rituals.label(e.ritual) + " · " + Rituals.day(e.startAt),
                owner, false, false);

        // If the log refuses the stamp, nothing is saved and no packet is sent.
        if (!log.add(placeId, st)) return;
        db.savePlayerData(d);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new com.solvinix.network.StampGrantedPacket(
                        com.solvinix.network.TravelLogSyncPacket.StampView.of(placeId, log.get(placeId), null),
                        com.solvinix.events.TravelService.countDiscovered(log),
                        com.solvinix.events.TravelService.countDiscoverable(p.getUUID()),
                        ""));
    }

    // --- reparation manuelle ---

    /**
     * Relance la planification du prochain samedi et dit le resultat. Ne
     * programme jamais un samedi qui a deja sa Foire.
     */
    public static Result replan(net.minecraft.server.MinecraftServer server) {
        RitualStore store = RitualStore.get();
        if (store == null) return new Result(false, "Indisponible.");
        long slot = Rituals.nextFoire(System.currentTimeMillis());
        // Clearing the mark lets plan reconsider this Saturday.
        store.plannedFoires.remove(slot);
        // Un samedi qui a deja sa Foire : on le signale, jamais un doublon.
        EventRegistry reg = com.solvinix.Ranks.getEvents();
        if (reg != null) for (GameEvent e : reg.all())
            if ("foire".equals(e.ritual) && Math.abs(e.startAt - slot) < 6 * 3_600_000L)
                return new Result(false, "La Foire du " + Rituals.day(slot) + " est deja dans l'Agenda.");
        // Rejoue la planification au plus tot au debut de la fenetre de ce samedi.
        long saved = slot - com.solvinix.config.CommunityConfig.foirePlanDaysAhead() * 86_400_000L;
        // Starting at slot minus the planning window makes slot - now equal the horizon, which
        // passes plan's horizon check. The current time is used once it is later.
        plan(server, Math.max(System.currentTimeMillis(), saved));
        // Success is judged by looking the event up again, because plan returns nothing.
        for (GameEvent e : reg == null ? List.<GameEvent>of() : reg.all())
            if ("foire".equals(e.ritual) && Math.abs(e.startAt - slot) < 6 * 3_600_000L)
                return new Result(true, "Foire du " + Rituals.day(slot)
                        + " programmee : " + RitualService.placeOf(e));
        return new Result(false, "Aucun village valide et pas de capitale "
                + "(quartiers ou foireCapitalWarp) : pas de Foire ce samedi.");
    }
}
