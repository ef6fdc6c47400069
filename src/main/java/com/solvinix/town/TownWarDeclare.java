/*
 * Runs the declaration stage of town wars. A packet action is routed to declaring, blocking or
 * answering a stored declaration. Declaring, counter-offering and accepting validate first, then
 * move stakes through WarEscrow and update the shared DiplomacyStore. A declaration waits on the
 * defender in state 0, or on the attacker's truce answer in state 1. It ends declined (2),
 * unanswered (3), withdrawn or without room (4), turned into a war (5) or replaced by a truce (6).
 * Escrowed stakes are refunded on close, or moved whole into the War built by start, while clock
 * closes overdue declarations.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.network.town.BourgWarActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * DECLARATION DE GUERRE -- la diplomatie active. On note ici uniquement ce
 * qui bouge : le proprietaire declare, le defenseur repond, le registre
 * avance, la declaration se ferme ou la guerre commence.
 */
final class TownWarDeclare {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private TownWarDeclare() {}

    /**
     * Same store instance as TownDiplomacy, so changes made here are saved through
     * TownDiplomacy.saveSoon like the rest of the diplomacy data.
     */
    private static final DiplomacyStore STORE = TownDiplomacy.STORE;
    /**
     * Holds 86,400,000 ms. Settings are cast to long before being multiplied by this, so day and
     * hour deadlines cannot overflow int.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final long HOUR_MS = 60L * 60 * 1000;

    /**
     * Shorthand for TownWars.n, through which every tunable count, delay and limit in this class
     * is read by key.
     */
    static int n(int key) {
        return TownWars.n(key);
    }

    /** Pourquoi on ne peut pas declarer la guerre a ce village ; null si on peut. */
    static String refusal(UUID me, Bourg mine, UUID other, Bourg ob,
                          long now, boolean retribution) {
        // Checks run in a fixed order and the first failure wins. The target must be the current
        // owner of ob; then come self-war, the general declare and receive rules, a shared
        // household, a recent sanction, the rivalry requirement (skipped for a retribution) and
        // last the campaign limits. Example: against a village whose rivalry state is not 1, or
        // whose fervour level is below n(14), the rivalry message is returned even if the campaign
        // limits would also refuse.
        if (mine == null || ob == null || other == null
                || !other.equals(TownDiplomacy.owner(ob))) {
            return "Village inconnu.";
        }
        if (other.equals(me)) return "Pas de guerre contre soi-meme.";
        String why = TownWarRules.declareRefusal(mine, TownPacts.online(me));
        if (why == null) why = TownWarRules.receiveRefusal(ob);
        if (why != null) return why;
        if (TownLetters.household(me, other)) {
            return "Comptes lies : pas de guerre entre deux comptes d'un meme foyer.";
        }
        if (TownDiplomacy.sanctioned(me, now)) {
            return "Une sanction recente bloque la guerre (7 jours).";
        }
        if (!retribution) {
            TownRivalries.Rivalry rv =
                    TownRivalries.rivalry(me, other);
            int need = n(14);
            if (rv == null
                    || rv.state != 1
                    || TownRivalries.level(rv.pts) < need) {
                return "Il faut d'abord une rivalite \u00ab Rivaux \u00bb (ferveur "
                        + need + ") avec ce village.";
            }
        }
        return WarCampaign.declareRefusal(STORE, me, other, now,
                TownWars.limits(), retribution);
    }

    /** Une action de declaration recue d'un joueur : { action, ref, other,
     *  text, basket, arg }. */
    static void action(ServerPlayer p, Bourg mine, BourgWarActionPacket m, long now) {
        // Actions 5 and 6 declare, with 6 meaning retribution. When the packet names no owner, the
        // target owner is taken from the bourg given by ref. Actions 13 and 14 set or lift a
        // block, 13 setting it. Every other action answers the declaration whose id is ref.
        UUID me = p.getUUID();
        switch (m.action()) {
            case 5, 6 ->
                    declare(p, mine,
                            m.other() != null ? m.other()
                                    : TownDiplomacy.owner(TownDiplomacy.bourg(m.ref())),
                            TownDiplomacy.bourg(m.ref()), m.text(),
                            TownWars.lines(m.basket()),
                            m.action() == 6, now);
            case 13, 14 ->
                    block(p, m.other(),
                            m.action() == 13, now);
            default -> {
                // Only the two parties of a declaration that is still live may answer it. Anyone
                // else, or an unknown or finished id, gets a toast and nothing changes.
                DiplomacyStore.Declaration d = STORE.declaration(m.ref());
                if (d == null || !WarCampaign.live(d)
                        || (!me.equals(d.attacker) && !me.equals(d.defender))) {
                    TownWars.toast(p, "Declaration",
                            "Cette declaration n'attend plus rien.");
                    return;
                }
                answer(p, mine, d, m, now);
            }
        }
    }

    private static void answer(ServerPlayer p, Bourg mine,
                               DiplomacyStore.Declaration d,
                               BourgWarActionPacket m, long now) {
        UUID me = p.getUUID();
        // def decides which side may use each answer. A wrong-side withdrawal (7) or decline (9)
        // is ignored without any message.
        boolean def = me.equals(d.defender);
        switch (m.action()) {
            case 7 -> {
                if (!def) close(d, (byte) 4, now, "retiree par l'attaquant");
            }
            case 9 -> {
                if (def) close(d, (byte) 2, now, "declinee");
            }
            // Both 8 and 25 lead to accept, which itself decides whether this player may accept.
            case 8, 25 ->
                    accept(p, mine, d, now);
            case 10 -> {
                // Only the defender may offer a truce, and only while the declaration waits in
                // state 0. It then waits on the attacker with a fresh n(16)-hour deadline.
                if (def && d.state == 0) {
                    d.state = 1;
                    // The requested days are clamped to 1..n(28), with n(27) used when arg is zero
                    // or negative. Example with n(27)=7 and n(28)=14: arg 0 gives 7, arg 30 gives
                    // 14 and arg 3 gives 3; the outer max keeps at least 1 day.
                    d.truceDays = Math.max(1,
                            Math.min(n(28),
                            m.arg() > 0 ? (int) m.arg() : n(27)));
                    d.expires = now + (long) n(16) * HOUR_MS;
                    TownDiplomacy.saveSoon();
                    TownWars.toast(p, "Treve proposee",
                            d.truceDays + " jours de treve au lieu de la guerre.");
                    TownWars.tell(d.attacker, "Treve proposee",
                            TownDiplomacy.name(
                                    TownDiplomacy.shown(d.defender, d.defenderBourg))
                                    + " propose " + d.truceDays
                                    + " jours de treve au lieu de la guerre.");
                }
                else return;
            }
            case 11 -> {
                if (!def && d.state == 1) {
                    // The truce runs truceDays days from now. Closing with state 6 then refunds
                    // the whole escrow and adds no pause.
                    WarCampaign.addTruce(STORE, d.attacker, d.defender, now,
                            now + (long) d.truceDays * DAY_MS,
                            (byte) 3, -1);
                    close(d, (byte) 6, now,
                            "treve de " + d.truceDays + " jours");
                } else return;
            }
            case 12 -> {
                // Only the attacker can refuse a proposed truce. This returns the declaration to
                // state 0 with a new deadline for the defender.
                if (def || d.state != 1) return;
                d.state = 0;
                d.expires = now + (long) n(16) * HOUR_MS;
                TownDiplomacy.saveSoon();
                TownWars.toast(p, "Treve refusee",
                        "La declaration attend la reponse du defenseur.");
                TownWars.tell(d.defender, "Treve refusee",
                        "Accepte ou refuse la declaration.");
            }
            case 24 ->
                    counter(p, d, TownWars.lines(m.basket()), now);
            default -> {
            }
        }
        // Reached by every answer except the early returns in 10, 11 and 12. The other party's
        // pages are therefore refreshed even when the answer changed nothing, such as a failed
        // accept.
        TownDiplomacy.refreshPages(def ? d.attacker : d.defender);
    }

    /** Declarer : tarif puis mise. Une retribution ne demande ni rivalite ni
     *  tarif, ne met rien en jeu et ouvre la guerre aussitot. */
    private static void declare(ServerPlayer p, Bourg mine, UUID other, Bourg ob,
                                String motiveIn, List<DiplomacyStore.StakeLine> basket,
                                boolean retribution, long now) {
        UUID me = p.getUUID();
        String why = refusal(me, mine, other, ob, now, retribution);
        if (why != null) {
            TownWars.toast(p, retribution ? "Retribution impossible"
                    : "Declaration impossible", why);
            return;
        }
        // The register is capped at 256 declarations, and this check comes before anything is
        // taken from the player.
        if (STORE.declarations.size() >= 256) {
            TownWars.toast(p, "Declaration", "Registre plein, reessaie plus tard.");
            return;
        }
        // Une retribution, ou un couple qui ne peut pas miser, ne met que
        // l'honneur en jeu.
        if (retribution || !TownWars.canStake(me, other, now)) basket = List.of();
        // The cap multiplier is computed from both bourgs and stored on the declaration, so later
        // counter-offers are checked against the same cap.
        int mult = TownWars.capMult(mine, ob);
        String bad = WarStakes.basketRefusal(basket, TownWars.currencies(), mult);
        if (bad != null) {
            TownWars.toast(p, "Coffre de guerre", bad);
            return;
        }
        // Tarif et mise sont pris ensemble ; le tarif est ensuite detruit.
        List<DiplomacyStore.StakeLine> cost = retribution
                ? List.of() : TownWars.declarationCost();
        // Cost and stake lines are taken in a single call, so one failure message covers both. On
        // success only the cost lines are sunk, while the stake stays as escrow holdings.
        List<DiplomacyStore.StakeLine> all = new ArrayList<>(cost);
        all.addAll(basket);
        String miss = WarEscrow.take(p, all, "declaration de guerre");
        if (miss != null) {
            TownWars.toast(p, "Declaration impossible", miss);
            return;
        }
        for (DiplomacyStore.StakeLine s : cost) WarEscrow.sink(s.cur, s.amount, "declaration");

        DiplomacyStore.Declaration d = new DiplomacyStore.Declaration();
        d.id = STORE.newId();
        d.attacker = me; d.defender = other;
        d.attackerBourg = mine.id; d.defenderBourg = ob.id;
        d.motive = DiplomacyStore.clip(motiveIn,
                Math.min(60, n(57)));
        d.basket.addAll(WarStakes.copy(basket));
        d.basketBy = me;
        d.capMult = mult;
        // Each stake line becomes a holding of the declarer tagged with side 1, the attacker value
        // that counter and accept also use. This lets close or a later replaceSide refund it to
        // its owner.
        for (DiplomacyStore.StakeLine s : d.basket) {
            d.escrow.add(new DiplomacyStore.Holding(
                    me, (byte) 1, (byte) 0, s.cur, s.amount));
        }
        d.attackerDeposited = !d.basket.isEmpty();
        // Only the last cost line's amount is recorded, clamped to int range. A last line of
        // 3,000,000,000 stores 2,147,483,647, and no cost gives 0.
        d.costPaid = cost.isEmpty() ? 0
                : (int) Math.min(Integer.MAX_VALUE,
                        cost.get(cost.size() - 1).amount);
        d.at = now;
        d.expires = now + (long) n(16) * HOUR_MS;
        d.retribution = retribution;
        STORE.declarations.add(d);
        // markParjure runs only for consented declarations, and its result only adds a sentence to
        // the declarer's toast.
        boolean parjure = !retribution && TownPacts.markParjure(me, other, now);
        TownDiplomacy.saveSoon();

        Ranks.LOGGER.info("[guerre] declaration #{} {} -> {} ({}) basket {}",
                d.id, mine.name, ob.name,
                retribution ? "retribution" : "consentie",
                WarStakes.line(d.basket));
        herald(d, mine, ob);
        // A retribution skips the answer step. With no room in the war list it is closed at once
        // with state 4, which refunds nothing since its basket is empty; otherwise it becomes a
        // war immediately.
        if (retribution) {
            if (!warRoom()) {
                close(d, (byte) 4, now, "trop de guerres en cours");
                return;
            }
            start(d, now);
        } else {
            TownWars.toast(p, "Declaration envoyee",
                    ob.name + " a " + n(16)
                            + " h pour repondre."
                            + (parjure ? " Tu es Parjure." : ""));
            TownWars.tell(other, "Declaration de guerre de " + mine.name,
                    (d.motive.isEmpty() ? "" : "\u00ab " + d.motive + " \u00bb \u00b7 ")
                            + "Coffre : " + WarStakes.line(d.basket)
                            + ". Refuser ne coute rien.");
            TownDiplomacy.refreshPages(other);
        }
    }

    private static void herald(DiplomacyStore.Declaration d, Bourg mine, Bourg ob) {
        String motive = d.motive.isEmpty() ? ""
                : " \u00ab " + d.motive + " \u00bb";
        // The announcements go to the war scene, the crier of the declaring bourg and both bourg
        // journals. The motive is quoted only when it is not empty.
        TownWarScene.declare(mine, ob,
                "Oyez ! " + mine.name + " nous declare la guerre !"
                        + motive);
        TownPacts.crier(mine, "Oyez ! Notre heraut porte la declaration a "
                + ob.name + " !");
        TownPacts.journal(ob, mine.name + " a declare la guerre"
                + (d.retribution ? " (retribution)." : "."));
        TownPacts.journal(mine, "Declaration de guerre envoyee a " + ob.name + ".");
    }

    /** Contre-proposition : remplace la mise de son camp (l'ancienne est
     *  rendue), relance le delai et attend la reponse de l'autre camp. */
    private static void counter(ServerPlayer p, DiplomacyStore.Declaration d,
                                List<DiplomacyStore.StakeLine> basket, long now) {
        UUID me = p.getUUID();
        // Refusals are checked in order: the WarStakes counter rules with n(61), then whether this
        // pair may stake at all (only asked for a non-empty basket), then the basket against the
        // cap multiplier fixed at declaration.
        String why = WarStakes.counterRefusal(d, me,
                n(61));
        if (why == null && !basket.isEmpty()
                && !TownWars.canStake(d.attacker, d.defender, now)) {
            why = "Ici, seul l'honneur peut etre en jeu.";
        }
        if (why == null) {
            why = WarStakes.basketRefusal(basket, TownWars.currencies(), d.capMult);
        }
        if (why != null) {
            TownWars.toast(p, "Contre-proposition", why);
            return;
        }
        // The new stake is taken before the old one is refunded, so a failed take leaves the
        // escrow and basket unchanged. An empty basket simply withdraws this side's stake.
        if (!basket.isEmpty()) {
            String miss = WarEscrow.take(p, basket,
                    "contre-proposition #" + d.id);
            if (miss != null) {
                TownWars.toast(p, "Contre-proposition", miss);
                return;
            }
        }
        // Side 1 is the attacker and 2 the defender. The list returned by replaceSide for this
        // side is paid back and emptied by refund.
        byte side = me.equals(d.attacker) ? (byte) 1 : (byte) 2;
        refund(WarStakes.replaceSide(d.escrow, side, me, basket),
                "contre-proposition #" + d.id);
        d.basket.clear();
        d.basket.addAll(WarStakes.copy(basket));
        d.basketBy = me;
        // Each counter-offer increments round and restarts the n(16)-hour deadline, while the
        // declaration's state is left as it was.
        d.round++;
        d.expires = now + (long) n(16) * HOUR_MS;
        TownDiplomacy.saveSoon();
        UUID other = side == 1 ? d.defender : d.attacker;
        TownWars.toast(p, "Contre-proposition envoyee",
                "Coffre : " + WarStakes.line(d.basket) + ".");
        TownWars.tell(other, "Contre-proposition",
                "Coffre propose : " + WarStakes.line(d.basket)
                        + ". Accepte, refuse ou contre-propose.");
    }

    /** Accepter : refait les gardes sur l'instant puis ouvre la campagne. */
    private static void accept(ServerPlayer p, Bourg mine,
                               DiplomacyStore.Declaration d, long now) {
        UUID me = p.getUUID();
        // acceptRefusal judges this player's right to accept. The checks after it repeat
        // conditions that may have changed since declaring: both bourgs still resolve, the
        // defender can still receive a war and is under its defensive-war limit, the two are not
        // allied, both war banners are raised, and a sanctioned player cannot accept a non-empty
        // stake.
        String why = WarStakes.acceptRefusal(d, me);
        if (why == null) {
            Bourg a = TownDiplomacy.shown(d.attacker, d.attackerBourg);
            Bourg ob = TownDiplomacy.shown(d.defender, d.defenderBourg);
            why = (a == null || ob == null) ? "Village inconnu."
                    : TownWarRules.receiveRefusal(ob);
            if (why == null && WarCampaign.defensiveWars(STORE, d.defender)
                    >= TownWars.limits().defensiveMax()) {
                why = "Le defenseur est deja en guerre.";
            }
            if (why == null && STORE.pact(d.attacker, d.defender) != null) {
                why = "Vous etes allies.";
            }
            if (why == null && (!WarCampaign.raised(STORE, d.attacker)
                    || !WarCampaign.raised(STORE, d.defender))) {
                why = "Une banniere de guerre n'est plus levee.";
            }
            if (why == null && !d.basket.isEmpty()
                    && TownDiplomacy.sanctioned(me, now)) {
                why = "Sanction recente : tu ne peux rien miser.";
            }
        }
        // warRoom runs only after every other check has passed. It may already evict a settled war
        // even if taking the stake below then fails.
        if (why == null && !warRoom()) {
            why = "Trop de guerres en cours sur le serveur, reessaie plus tard.";
        }
        if (why != null) {
            TownWars.toast(p, "Accepter", why);
            return;
        }
        byte side = me.equals(d.attacker) ? (byte) 1 : (byte) 2;
        // The accepting side puts up exactly the current basket. Its former holdings, if any, are
        // refunded through replaceSide before the war starts.
        if (!d.basket.isEmpty()) {
            String miss = WarEscrow.take(p, d.basket,
                    "acceptation #" + d.id);
            if (miss != null) {
                TownWars.toast(p, "Accepter", miss);
                return;
            }
        }
        refund(WarStakes.replaceSide(d.escrow, side, me, d.basket),
                "acceptation #" + d.id);
        start(d, now);
    }

    /** L'epee est tiree : la declaration devient une guerre, avec sa mise
     *  et l'appel aux allies du defenseur. */
    static void start(DiplomacyStore.Declaration d, long now) {
        // State 5 marks the declaration as turned into a war. Both callers here have already
        // confirmed room, so the warRoom call below can at most evict one settled war.
        d.state = 5;
        d.closedAt = now;
        warRoom();
        DiplomacyStore.War w = new DiplomacyStore.War();
        w.id = STORE.newId();
        w.declId = d.id;
        w.attacker = d.attacker; w.defender = d.defender;
        w.attackerBourg = d.attackerBourg; w.defenderBourg = d.defenderBourg;
        int neutral = n(56);
        // The war's place is the defender's bourg, or the n(56) id when that bourg no longer
        // resolves.
        Bourg ref = TownDiplomacy.bourg(d.defenderBourg);
        w.placeBourg = ref != null ? ref.id : neutral;
        w.motive = d.motive;
        w.basket.addAll(WarStakes.copy(d.basket));
        // The first basket line is also kept as the war's single stake item and count.
        if (!w.basket.isEmpty()) {
            w.stakeItem = w.basket.get(0).cur;
            w.stakeCount = w.basket.get(0).amount;
        }
        w.capMult = d.capMult;
        // Holdings move from the declaration to the war, and the declaration's list is emptied so
        // no later refund of the declaration pays them a second time.
        w.escrow.addAll(d.escrow);
        d.escrow.clear();
        w.depositA = w.depositD = !w.basket.isEmpty();
        w.retribution = d.retribution;
        w.startedAt = now;
        w.deadline = now
                + (long) n(18)
                * DAY_MS;
        w.seed = TownWars.seed();
        w.pickSince = now;
        // Allies du defenseur appeles (six au plus), hors attaquant et son foyer.
        for (UUID ally : TownPacts.allies(w.defender)) {
            if (w.calls.size() >= 6) break;
            if (ally.equals(w.attacker) || TownLetters.household(ally, w.attacker)) {
                continue;
            }
            DiplomacyStore.Call call = new DiplomacyStore.Call();
            call.ally = ally;
            Bourg ab = TownDiplomacy.shown(ally, -1);
            // A value of -1 marks an ally for whom no bourg is shown.
            call.allyBourg = ab != null ? ab.id : -1;
            w.calls.add(call);
        }
        STORE.wars.add(w);
        DiplomacyStore.Status att = STORE.statusOrNew(w.attacker);
        // The attacker's status records this offensive, and the resulting flag is handed to
        // TownWarEnd.started.
        boolean bell = WarCampaign.offensive(att, now,
                n(35),
                n(34),
                n(36));
        TownDiplomacy.saveSoon();
        TownWars.pushSigns(w.attacker);
        TownWars.pushSigns(w.defender);
        TownWarEnd.started(w, bell);
    }

    private static void close(DiplomacyStore.Declaration d, byte state,
                              long now, String why) {
        // Every closing path refunds the whole escrow, whichever side posted it. A declined (2) or
        // unanswered (3) declaration also adds a kind-1 pause between the pair for n(31) days;
        // withdrawal, lack of room (4) and truce (6) do not.
        d.state = state;
        d.closedAt = now;
        refund(d.escrow, "declaration #" + d.id + " " + why);
        if (state == 2 || state == 3) {
            STORE.addPause(d.attacker, d.defender, (byte) 1,
                    now + (long) n(31)
                            * DAY_MS);
        }
        TownDiplomacy.saveSoon();
        Bourg a = TownDiplomacy.shown(d.attacker, d.attackerBourg);
        Bourg ob = TownDiplomacy.shown(d.defender, d.defenderBourg);
        String line = "Declaration de " + TownDiplomacy.name(a)
                + " a " + TownDiplomacy.name(ob) + " : " + why + ".";
        TownWars.tell(d.attacker, "Declaration",
                line + (d.basket.isEmpty() ? "" : " Ta mise t'est rendue."));
        TownWars.tell(d.defender, "Declaration", line + " Ca ne coute rien.");
        Ranks.LOGGER.info("[guerre] declaration #{} closed: {}", d.id, why);
    }

    /** Place dans le registre des guerres : s'il est plein, retire la plus
     *  ancienne guerre reglee ; vrai s'il reste une place. */
    static boolean warRoom() {
        // At most one war is evicted per call: the war in state 1 that is settled and has the
        // smallest endedAt. Example: at 128 wars with settled wars ended at 50 and 100, the one
        // ended at 50 is removed and true is returned. With no settled war the list stays at 128
        // and false is returned.
        if (STORE.wars.size() < 128) {
            return true;
        }
        DiplomacyStore.War oldest = null;
        for (DiplomacyStore.War w : STORE.wars) {
            if (w.state == 1 && w.settled
                    && (oldest == null || w.endedAt < oldest.endedAt)) {
                oldest = w;
            }
        }
        if (oldest != null) STORE.wars.remove(oldest);
        return STORE.wars.size() < 128;
    }

    /** Rend chaque depot a son proprietaire puis vide le depot. */
    static void refund(List<DiplomacyStore.Holding> escrow, String why) {
        // Because the list is cleared after payment, refunding the same list again pays nothing.
        for (DiplomacyStore.Holding h : escrow) {
            WarEscrow.pay(h.who, h.cur, h.amount, "rendu : " + why);
        }
        escrow.clear();
    }

    /** "Ne plus me declarer la guerre" ou le retrait de ce blocage. Bloquer
     *  decline les declarations en attente de ce proprietaire. */
    private static void block(ServerPlayer p, UUID other, boolean on, long now) {
        UUID me = p.getUUID();
        // A missing target or an attempt to block oneself is ignored without a toast.
        if (other == null || other.equals(me)) return;
        if (on) {
            // The expiry of Long.MAX_VALUE means this kind-2 pause never runs out. It stays until
            // the lifting branch below removes it.
            STORE.addPause(other, me, (byte) 2, Long.MAX_VALUE);
            // La declaration en attente contre moi tombe sur l'heure.
            for (DiplomacyStore.Declaration d : STORE.declarations) {
                if (WarCampaign.live(d) && other.equals(d.attacker)
                        && me.equals(d.defender)) {
                    // Closing as declined refunds the attacker's stake and adds the kind-1 pause.
                    // close only changes fields, so the loop over the register is not disturbed.
                    close(d, (byte) 2, now, "declinee");
                }
            }
            TownWars.toast(p, "Ne plus me declarer",
                    "Ce proprietaire ne pourra plus te declarer la guerre.");
        } else {
            // Lifting removes every kind-2 pause from this owner to me, duplicates included.
            STORE.pauses.removeIf(pp -> pp.kind == 2
                    && pp.a.equals(other) && pp.b.equals(me));
            TownWars.toast(p, "Declarations permises",
                    "Ce proprietaire peut de nouveau te declarer la guerre.");
        }
        TownDiplomacy.saveSoon();
    }

    /** L'horloge : une declaration encore sans reponse a son echeance est close. */
    static void clock(long now) {
        // Scans the whole register, and a declaration whose deadline equals now is already closed.
        // Closing with state 3 refunds the escrow and adds the same pause as a decline.
        for (DiplomacyStore.Declaration d : STORE.declarations) {
            if (WarCampaign.live(d) && now >= d.expires) {
                close(d, (byte) 3, now, "sans reponse (declinee)");
            }
        }
    }
}
