package com.solvinix.town;

import com.solvinix.network.EventsListResponsePacket;
import com.solvinix.network.town.BourgTrophiesPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Suites d'une guerre entre villages : annonces au debut, consequences a la fin,
 * trophees montres sur la page Bourg et cartes du calendrier des batailles.
 */
public final class TownWarEnd {
    /**
     * The diplomacy store is shared with TownDiplomacy; wars, marks and history are read and
     * changed in place.
     */
    private TownWarEnd() {}

    private static final DiplomacyStore  store = TownDiplomacy.STORE;

    private static final long DAY_MS = 86_400_000L;

    /** Nombre maximal d'inscrits aux rappels d'une guerre. */
    private static final int SUBS_MAX = 200;

    /** Tunable admin. */
    static int tuning(int key) { return TownWars.n(key); }

    // ---- debut et fin de guerre ----

    static void started(DiplomacyStore.War w, boolean belliciste) {
        Bourg ab = TownDiplomacy.shown(w.attacker, w.attackerBourg), db = TownDiplomacy.shown(w.defender, w.defenderBourg);
        String title = TownWarText.title(w), chest = TownWars.chestLine(w.escrow);
        String line = (w.retribution ? "Retribution : " : "Guerre : ") + title
                + (chest.isEmpty() ? " (honneur)" : " · " + chest);
        store.addHistory(line);
        // The rules line quotes tuning(20) victories over tuning(18) days, e.g. "2 victoires sur
        // 14 jours".
        int need = tuning(20);
        int days = tuning(18);
        String rules = need + " victoires sur " + days + " jours ; le defenseur choisit les creneaux.";
        TownWars.tell(w.attacker, "La guerre commence", title + ". " + rules
                + (belliciste ? " Belliciste : 7 jours sans declarer." : ""));
        TownWars.tell(w.defender, "La guerre commence", title
                + ". Choisis le creneau de la 1re bataille (vendredi-dimanche).");
        // Les allies appeles recoivent l'appel aux armes.
        for (DiplomacyStore.Call c : w.calls) {
            TownWars.tell(c.ally, "Appel aux armes", TownDiplomacy.name(db) + " est attaque par "
                    + TownDiplomacy.name(ab) + " : Repondre a l'appel ou Decliner (page Guerres).");
        }
        // Annonces du crieur dans les deux villages.
        TownPacts.crier(db, "Oyez ! La guerre contre " + TownDiplomacy.name(ab) + " est acceptee !");
        TownPacts.crier(ab, "Oyez ! " + TownDiplomacy.name(db) + " releve le gant : c'est la guerre !");
        // Journaux de bord des deux camps.
        TownPacts.journal(db, "Guerre contre " + TownDiplomacy.name(ab)
                + " (" + (chest.isEmpty() ? "honneur" : chest) + ").");
        TownPacts.journal(ab, "Guerre contre " + TownDiplomacy.name(db)
                + " (" + (chest.isEmpty() ? "honneur" : chest) + ").");
        // Both sides' pages are refreshed last, after history, messages and journals have changed.
        TownDiplomacy.refreshPages(w.attacker); TownDiplomacy.refreshPages(w.defender);
    }

    /**
     * Outcome 1 is a white peace. Any other outcome with a winner side goes to the victory branch.
     * With no winner, only the closing messages are sent.
     */
    static void consequences(DiplomacyStore.War w, byte outcome, long ms) {
        Bourg ab = TownDiplomacy.shown(w.attacker, w.attackerBourg), db = TownDiplomacy.shown(w.defender, w.defenderBourg);
        byte win = WarCampaign.winnerSide(outcome);
        if (outcome == 1) {
            // Paix blanche : compteur et badge pour chaque camp ; la reputation
            // n'est accordee que si la guerre a dure au moins un jour.
            DiplomacyStore.Declaration d = store.declaration(w.declId);
            // The war's age runs from the declaration if it still exists, otherwise from the
            // start. A peace 23 hours after the declaration is early and grants no reputation.
            boolean early = ms - (d != null ? d.at : w.startedAt) < DAY_MS;
            for (UUID u : new UUID[]{w.attacker, w.defender}) {
                DiplomacyStore.Status st = store.statusOrNew(u);
                // The badge fires exactly on the fifth white peace, not again later. A null status
                // skips both the count and the badge for that side.
                if (st != null && ++st.whitePeaces == 5)
                    TownPacts.badge(u, "paix_des_braves", "5 paix blanches");
                if (!early) TownPacts.grantRep(u, tuning(45),
                        "Paix blanche : " + TownWarText.title(w), ms);
            }
        } else if (win != 0) {
            UUID wo = win == 1 ? w.attacker : w.defender;
            UUID lo = win == 1 ? w.defender : w.attacker;
            Bourg wb = win == 1 ? ab : db, lb = win == 1 ? db : ab;
            DiplomacyStore.Status st = store.statusOrNew(wo);
            if (st != null) st.battlesWon++;
            TownPacts.badge(wo, "vainqueur_de_bataille", "Campagne gagnee contre " + TownDiplomacy.name(lb));
            // Hors reddition, et si aucune pause n'existe deja : pause entre les deux
            // camps et reputation de victoire.
            boolean surrender = outcome == 4 || outcome == 5 || outcome == 7;
            if (!surrender
                    && store.pause(wo, lo, (byte) 5, ms) == null) {
                // tuning() is an int, but multiplying by the long DAY_MS makes the product long,
                // so long pauses do not overflow.
                store.addPause(wo, lo, (byte) 5, ms + tuning(48) * DAY_MS);
                TownPacts.grantRep(wo, tuning(44), "Victoire contre " + TownDiplomacy.name(lb), ms);
            }
            trophies(w, wb, lb, ms);
        }
        String line = w.report;
        // Les allies qui ont repondu a l'appel sont prevenus aussi.
        TownWars.tell(w.attacker, "Fin de la guerre", line);
        TownWars.tell(w.defender, "Fin de la guerre", line);
        for (DiplomacyStore.Call c : w.calls) {
            if (c.state == 1)
                TownWars.tell(c.ally, "Fin de la guerre", line);
        }
        TownPacts.journal(ab, line);
        TownPacts.journal(db, line);
    }

    // ---- TROPHEES (affiches sur la page Bourg) ----

    /** Etendard pris chez le vainqueur, drapeau chez le vaincu ; le registre des
     *  marques est plafonne en retirant la plus ancienne. */
    private static void trophies(DiplomacyStore.War w, Bourg wb, Bourg lb, long ms) {
        if (wb == null || lb == null) return;
        // When the registry holds at least 1022 marks, the first, oldest entry is dropped before
        // the two new marks are added.
        if (store.marks.size() >= 1022) store.marks.remove(0);
        DiplomacyStore.Mark std = new DiplomacyStore.Mark();
        std.kind = 0; std.bourg = wb.id; std.otherBourg = lb.id;
        std.warId = w.id; std.from = ms; std.until = ms + tuning(52) * DAY_MS;
        store.marks.add(std);
        // Drapeau chez le vaincu, retirable apres un delai compte en heures.
        DiplomacyStore.Mark flag = new DiplomacyStore.Mark();
        flag.kind = 1; flag.bourg = lb.id; flag.otherBourg = wb.id;
        flag.warId = w.id; flag.from = ms; flag.until = ms + tuning(53) * DAY_MS;
        // DAY_MS / 24 is 3_600_000 ms, one hour, so tuning(54) counts hours: a value of 6 makes
        // the flag removable 6 hours after the victory.
        flag.removableAt = ms + tuning(54) * (DAY_MS / 24);
        store.marks.add(flag);
        TownPacts.crier(wb, "Oyez ! Victoire sur " + lb.name + " ! L'etendard pris orne notre mur !");
        TownPacts.crier(lb, "On a perdu une bataille, pas la guerre !");
    }

    /** Trophees montres sur la page Bourg : etendards encore valides, 9 au plus. */
    static void trophies(Bourg b, List<BourgTrophiesPacket.TrophyView> out) {
        if (b == null) return;
        long ms = System.currentTimeMillis();
        for (DiplomacyStore.Mark m : store.marks) {
            // Output stops at 9 entries, counting any entries the caller already put in the list.
            if (out.size() >= 9) return;
            // Expired marks are skipped here but stay in the registry.
            if (m.bourg != b.id || ms >= m.until) continue;
            if (m.kind != 0) continue; // seuls les etendards sont affiches
            Bourg ob = TownDiplomacy.bourg(m.otherBourg);
            // If the other village no longer exists, fixed colours 0 and 15 are used.
            int[] col = ob != null ? TownBanner.colors(ob) : new int[]{0, 15};
            boolean std = true;
            out.add(new BourgTrophiesPacket.TrophyView(
                    std ? (byte) 3 : (byte) 4, TownDiplomacy.name(ob), (byte) col[0], (byte) col[1],
                    std ? "Pris a " + TownDiplomacy.name(ob)
                        : "Drapeau blanc · " + WarCampaign.days(m.until - ms)));
        }
    }

    // ---- CALENDRIER : une carte par bataille, id stable tire de la guerre et de l'index ----

    static UUID cardId(DiplomacyStore.War w, DiplomacyStore.Battle b) {
        // A name-based UUID gives the same id for the same war id and battle index every time, so
        // a card keeps its id across rebuilds and restarts.
        return UUID.nameUUIDFromBytes(("ranks:bataille:" + w.id + ":" + b.index)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * This is a linear scan that rehashes every battle of every war on each call.
     */
    public static boolean isCard(UUID id) {
        if (id == null) return false;
        for (DiplomacyStore.War w : store.wars)
            for (DiplomacyStore.Battle b : w.battles) if (id.equals(cardId(w, b))) return true;
        return false;
    }

    /** Guide le joueur vers la guerre de la carte choisie. */
    public static boolean guideCard(ServerPlayer p, UUID id) {
        if (p == null || id == null) return false;
        for (DiplomacyStore.War w : store.wars)
            for (DiplomacyStore.Battle b : w.battles) {
                if (!id.equals(cardId(w, b))) continue;
                TownWars.guide(p, w);
                return true;
            }
        return false;
    }

    /**
     * Cartes du calendrier : au plus 4 batailles planifiees ou en cours, et au
     * plus 3 terminees depuis moins d'un jour.
     */
    public static List<EventsListResponsePacket.EventView> calendarViews(ServerPlayer viewer, long ms) {
        List<EventsListResponsePacket.EventView> out = new ArrayList<>(4);
        if (viewer == null || !TownWars.warOn()) return out;
        int live = 0, done = 0;
        for (DiplomacyStore.War w : store.wars)
            for (DiplomacyStore.Battle b : w.battles) {
                // Only battles of wars in state 0 with battle state 1, 2 or 3 are live. Battles in
                // state 4 count only for 24 hours after b.at.
                boolean planned = w.state == 0
                        && (b.state == 1 || b.state == 2
                        || b.state == 3);
                boolean recent = b.state == 4
                        && ms - b.at < 86_400_000L;
                // The first 4 live and the first 3 recent battles in store order win. Later ones
                // are dropped even if they are sooner.
                if (planned && live < 4) { out.add(card(w, b, viewer)); live++; }
                else if (recent && done < 3) { out.add(card(w, b, viewer)); done++; }
            }
        return out;
    }

    private static EventsListResponsePacket.EventView card(
            DiplomacyStore.War w, DiplomacyStore.Battle b, ServerPlayer viewer) {
        Bourg place = TownDiplomacy.bourg(w.placeBourg);
        // If the place village is gone, the card points at the defender's shown village. If both
        // are missing, it uses an empty dimension and 0,0,0.
        if (place == null) place = TownDiplomacy.shown(w.defender, w.defenderBourg);
        boolean done = b.state == 4;
        // Only a battle in state 3 gets a live line. A non-null live line is what marks the card
        // status 1.
        String live = b.state == 3 ? TownBattle.liveLine(w) : null;
        String chest = TownWars.chestLine(w.escrow);
        String desc = "Campagne " + w.winsA + "-" + w.winsD + " (2 victoires). "
                + (chest.isEmpty() ? "Honneur." : chest + ".")
                + (w.motive.isEmpty() ? "" : " Motif : « " + w.motive + " »." );
        // The battle index is zero-based, so index 0 shows as "bataille 1/...".
        String title = TownWarText.title(w) + " · bataille " + (b.index + 1) + "/" + tuning(19);
        // tuning(24) is in minutes: 30 gives an end 1_800_000 ms after b.at.
        long len = tuning(24) * 60_000L;
        return new EventsListResponsePacket.EventView(
                cardId(w, b), 0, "bourg_bataille", "Bataille de villages",
                0x7A2A22, title, desc,
                place != null ? place.dim : "", place != null ? place.x : 0, place != null ? place.y : 0, place != null ? place.z : 0,
                b.at, b.at + len, done ? 3 : (live != null ? 1 : 0), w.subs.size(),
                false, false, "minecraft:iron_sword", "", w.subs.size(), w.subs.contains(viewer.getUUID()),
                "", "",
                "", live != null ? live : "",
                false, done, done, done ? b.line : "", "", "",
                List.of());
    }

    /** Active ou coupe les rappels d'une bataille pour le joueur. */
    public static boolean subscribe(ServerPlayer p, UUID cardId) {
        if (p == null || cardId == null) return false;
        for (DiplomacyStore.War w : store.wars)
            for (DiplomacyStore.Battle b : w.battles) {
                if (!cardId.equals(cardId(w, b))) continue;
                // A successful remove means unsubscribing. Otherwise the player is added only
                // below SUBS_MAX; at the cap nothing is added and the toast reads "Plus de
                // rappels".
                if (!w.subs.remove(p.getUUID()) && w.subs.size() < SUBS_MAX) w.subs.add(p.getUUID());
                TownWars.toast(p, "Bataille de villages", w.subs.contains(p.getUUID())
                        ? "Rappels avant la bataille." : "Plus de rappels.");
                return true;
            }
        return false;
    }
}
