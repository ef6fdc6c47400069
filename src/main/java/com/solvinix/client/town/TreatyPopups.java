/*
 * Compares two successive diplomacy snapshots of the player's bourg and turns each difference into
 * a sealed popup. The differences covered are offers and pacts, war declarations, campaigns and
 * their scores, chest raises and claims, truces, timed statuses and the war banner. `diff` runs
 * the comparison sections in a fixed order, and each section pairs entries of the old and new
 * snapshot through the linear lookups near the end. When there is no previous snapshot, `diff`
 * only announces what still awaits an answer. `reminders` is called separately with a time and
 * records in the shared `FIRED` map which reminder threshold was already shown for each campaign;
 * `clear` and campaign endings reset that record.
 */
package com.solvinix.client.town;

import com.solvinix.client.hud.Popups;
import com.solvinix.network.town.BourgWarPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * Annonce par des popups scellees ce qui change entre deux etats de la diplomatie du bourg : pactes, declarations,
 * campagnes, relances du coffre, treves, statuts, banniere, et rappels des batailles a venir.
 */
final class TreatyPopups {

    private TreatyPopups() {
    }

    /**
     * Accent colours passed to `Popups.custom` as its colour argument. GOLD marks gains, pacts and
     * raises, WAR hostilities, TRUCE truces, GREY endings and refusals, and GREEN wins.
     */
    private static final int GOLD = 0xC9A227;
    private static final int WAR = 0xB0302A;
    private static final int TRUCE = 0xE8E0CC;
    private static final int GREY = 0x9A9488;
    private static final int GREEN = 0x5FBF4A;

    /** Oublie les rappels de bataille deja lances. */
    static void clear() {
        // After this, the next `reminders` call treats every campaign as never reminded, so a
        // threshold already reached can be announced again.
        FIRED.clear();
    }

    private static void pop(String title, String line, int bg, int fg, String salt, int color, int ticks) {
        // Both layers are sealed from the same salt, but the foreground appends "#" so it gets a
        // distinct salt even when bg and fg are equal, as in the truce popups (0x0F, 0x0F).
        int[] s = {DiplomacyClient.seal(bg, salt), DiplomacyClient.seal(fg, salt + "#")};
        // A null `line` is passed through as a null component rather than an empty one.
        Popups.custom(DiplomacyClient::drawSeal, s, Component.literal(title),
                line == null ? null : Component.literal(line), "", color, ticks);
    }

    /**
     * `now` is dereferenced unconditionally and must not be null; a null `before` means no earlier
     * snapshot exists.
     */
    static void diff(BourgWarPacket before, BourgWarPacket now) {
        // One timestamp serves the whole pass, so every countdown and status check compares
        // against the same instant.
        long t = System.currentTimeMillis();
        if (before == null) {
            // Premier etat recu : on n'annonce que ce qui attend encore une reponse.
            for (BourgWarPacket.ProposalView o : now.proposals()) if (o.received()) offer(o);
            // Only received declarations still in state 0 are announced; sent ones and answered
            // ones stay silent on first load.
            for (BourgWarPacket.DeclarationView d : now.declarations()) if (d.received() && d.state() == 0) declaration(d, t);
            // Un creneau a choisir est annonce d'emblee.
            for (BourgWarPacket.CampaignView wa : now.wars()) if (DiplomacyClient.pickIndex(wa) >= 0) slot(wa);
            // Calls to arms are announced only while in state 0.
            for (BourgWarPacket.CallView c : now.calls()) if (c.state() == 0) call(c);
            // Une relance adverse en attente de reponse.
            for (BourgWarPacket.CampaignView wa : now.wars()) {
                BourgWarPacket.RaiseView rv = DiplomacyClient.raiseToAnswer(wa);
                if (rv != null) raise(wa, rv);
            }
            // Des gains du coffre restent a recuperer.
            if (!now.claims().isEmpty()) claims(now);
            return;
        }
        // The sections run in this order, so their popups are requested in this order: chest
        // changes first, banner last.
        chest(before, now);
        pacts(before, now, t);
        declarations(before, now, t);
        wars(before, now);
        for (BourgWarPacket.CallView c : now.calls()) {
            // A call is new when it is in state 0 and no call with the same warId existed before;
            // a call that was already present is not announced again.
            if (c.state() == 0 && call(before, c.warId()) == null) call(c);
        }
        // Treves apparues, puis treves disparues.
        for (BourgWarPacket.TruceView x : now.truces()) {
            // Truces are matched by opponent UUID, with a null opponent matching only another
            // null, which is the truce against everyone.
            if (truce(before, x.other(), x.otherName()) == null) {
                pop("Treve" + (x.other() == null ? " contre tous" : " avec " + DiplomacyClient.name(x.otherName())),
                        "Fin dans " + DiplomacyClient.left(x.until(), t), 0x0F, 0x0F, x.otherName(), TRUCE, 140);
            }
        }
        // Symmetric pass: a truce in `before` with no counterpart in `now` has ended.
        for (BourgWarPacket.TruceView x : before.truces()) {
            if (truce(now, x.other(), x.otherName()) == null) {
                pop("Treve finie", x.other() == null ? "Protection contre tous terminee"
                        : "Avec " + DiplomacyClient.name(x.otherName()), 0x0F, 0x0F, x.otherName(), GREY, 100);
            }
        }
        // A missing status or banner is replaced by its NONE value so the field comparisons below
        // cannot hit null.
        BourgWarPacket.StatusView a = before.status() == null ? BourgWarPacket.StatusView.NONE : before.status();
        BourgWarPacket.StatusView b = now.status() == null ? BourgWarPacket.StatusView.NONE : now.status();
        // Fires only on the transition from expired to active. For example, `parjureUntil` going
        // from 0 to t plus seven days gives a popup, but two active values in a row do not.
        if (a.parjureUntil() <= t && b.parjureUntil() > t) {
            pop("Statut Parjure (7 j)", "Ancien allie attaque trop tot", 0x0E, 0x0F, "p", WAR, 240);
        }
        if (a.bellicisteUntil() <= t && b.bellicisteUntil() > t) {
            pop("Statut Belliciste", "Pas de declaration pendant " + DiplomacyClient.left(b.bellicisteUntil(), t),
                    0x0E, 0x0F, "b", WAR, 200);
        }
        BourgWarPacket.BannerView ba = before.banner() == null ? BourgWarPacket.BannerView.NONE : before.banner();
        BourgWarPacket.BannerView bb = now.banner() == null ? BourgWarPacket.BannerView.NONE : now.banner();
        // Any change of banner state is announced, whatever the direction, with the new banner's
        // text.
        if (ba.state() != bb.state()) banner(bb, t);
    }

    // ---------- pactes ----------

    private static void pacts(BourgWarPacket before, BourgWarPacket now, long t) {
        for (BourgWarPacket.ProposalView o : now.proposals()) {
            if (!o.received()) continue;
            // A received offer is new only if `before` had no received offer from the same bourg.
            if (offer(before, o.otherBourgId(), true) == null) {
                offer(o);
            }
        }
        for (BourgWarPacket.ProposalView o : before.proposals()) {
            if (o.received()) continue;
            // A sent offer that vanished without becoming a pact counts as refused.
            // `takeCancelled` is checked last, so it is consulted only once neither an offer nor a
            // pact remains for that bourg.
            if (offer(now, o.otherBourgId(), false) == null && pact(now, o.otherBourgId()) == null
                    && !DiplomacyClient.takeCancelled(o.otherBourgId())) {
                pop("Pacte sans suite", DiplomacyClient.name(o.otherBourg()) + " n'a pas signe", o.bg(), o.fg(),
                        o.otherBourg(), GREY, 120);
            }
        }
        for (BourgWarPacket.PactView p : now.pacts()) {
            BourgWarPacket.PactView old = pact(before, p.otherBourgId());
            // A pact absent from `before` is announced as signed, and the transition checks below
            // are skipped for it.
            if (old == null) {
                pop("Pacte signe", DiplomacyClient.name(p.otherBourg()) + " et toi etes allies", p.bg(), p.fg(),
                        p.otherBourg(), GOLD, 160);
                continue;
            }
            // Only entry into state 1 (notice running) or state 2 (dormant) is announced, not
            // staying in it.
            if (old.state() != 1 && p.state() == 1) {
                pop("Rupture de pacte", DiplomacyClient.name(p.otherBourg()) + " : fin dans "
                        + DiplomacyClient.left(p.noticeEndsAt(), t), p.bg(), p.fg(), p.otherBourg(), GREY, 160);
            }
            if (old.state() != 2 && p.state() == 2) {
                pop("Pacte en sommeil", DiplomacyClient.name(p.otherBourg()) + " : renouvelle le sceau", p.bg(), p.fg(),
                        p.otherBourg(), GREY, 140);
            }
            // A renewal shows as the due date jumping more than one day (86,400,000 ms) past a
            // known old date. For example, due at D and then at D plus 30 days gives "renewed".
            // The `else` keeps the reminder to renew from also firing on that pass.
            if (old.sealDueAt() > 0 && p.sealDueAt() > old.sealDueAt() + 86400000L) {
                pop("Sceau renouvele", DiplomacyClient.name(p.otherBourg()) + " : prochain dans "
                        + DiplomacyClient.left(p.sealDueAt(), t), p.bg(), p.fg(), p.otherBourg(), GOLD, 120);
            } else if (!old.theyRenewed() && p.theyRenewed() && !p.iRenewed()) {
                pop("Sceau a renouveler", DiplomacyClient.name(p.otherOwner()) + " a signe : a toi", p.bg(), p.fg(),
                        p.otherBourg(), GOLD, 160);
            }
        }
        // Pacts present before and gone now end without a reputation cost, as the popup text says.
        for (BourgWarPacket.PactView p : before.pacts()) {
            if (pact(now, p.otherBourgId()) == null) {
                pop("Pacte termine", "Avec " + DiplomacyClient.name(p.otherBourg()) + ", sans perte de reputation",
                        p.bg(), p.fg(), p.otherBourg(), GREY, 140);
            }
        }
    }

    // ---------- guerres : déclaration, campagne, coffre ----------

    private static void declarations(BourgWarPacket before, BourgWarPacket now, long t) {
        for (BourgWarPacket.DeclarationView d : now.declarations()) {
            BourgWarPacket.DeclarationView old = declaration(before, d.id());
            // A received declaration is announced once, on its first appearance, and only while in
            // state 0.
            if (d.received() && d.state() == 0 && old == null) {
                declaration(d, t);
            }
            // Le bourg vise par notre declaration propose une treve a la place.
            if (!d.received() && d.state() == 1 && (old == null || old.state() != 1)) {
                pop(DiplomacyClient.name(d.otherBourg()) + " propose une treve",
                        d.truceDays() + " j au lieu de la guerre \u00b7 Relations > Guerres", d.bg(), d.fg(),
                        d.otherBourg(), TRUCE, 240);
            }
            // `sentOutcome` runs only for our own declarations that already existed and whose
            // state changed.
            if (old == null || old.state() == d.state() || d.received()) continue;
            sentOutcome(d);
        }
        for (BourgWarPacket.DeclarationView d : before.declarations()) {
            // Only our own vanished declarations below state 2 are considered here; states 2 and
            // above are left to `sentOutcome`, which reports them when their state change is seen.
            if (d.received() || d.state() >= 2 || declaration(now, d.id()) != null) continue;
            // Une declaration envoyee a disparu : acceptee si une campagne existe contre ce bourg, declinee sinon.
            if (war(now, d.other()) != null) {
                pop("Guerre acceptee", DiplomacyClient.name(d.otherBourg()) + " choisit le creneau", d.bg(), d.fg(),
                        d.otherBourg(), WAR, 200);
                continue;
            }
            pop("Declaration declinee", DiplomacyClient.name(d.otherBourg()) + " a dit non", d.bg(), d.fg(),
                    d.otherBourg(), GREY, 160);
        }
    }

    /**
     * Maps the new state of a sent declaration to its popup: states 2 and 3 are refusals, 5 is
     * acceptance, 6 is an agreed truce, and any other state shows nothing.
     */
    private static void sentOutcome(BourgWarPacket.DeclarationView d) {
        switch (d.state()) {
            case 2, 3 -> pop("Declaration declinee", DiplomacyClient.name(d.otherBourg()) + " a dit non",
                    d.bg(), d.fg(), d.otherBourg(), GREY, 160);
            case 5 -> pop("Guerre acceptee", DiplomacyClient.name(d.otherBourg())
                    + " choisit le creneau", d.bg(), d.fg(), d.otherBourg(), WAR, 200);
            case 6 -> pop("Treve convenue", "Avec " + DiplomacyClient.name(d.otherBourg()),
                    d.bg(), d.fg(), d.otherBourg(), TRUCE, 160);
            default -> { }
        }
    }

    private static void wars(BourgWarPacket before, BourgWarPacket now) {
        for (BourgWarPacket.CampaignView wa : now.wars()) {
            BourgWarPacket.CampaignView old = warById(before, wa.warId());
            // La campagne vient de se terminer : seule la fin est annoncee.
            if (old != null && !DiplomacyClient.ended(old) && DiplomacyClient.ended(wa)) {
                end(wa);
                continue;
            }
            // Campaigns already ended, including ones first seen ended, produce nothing further.
            if (DiplomacyClient.ended(wa)) continue;
            if (old == null) {
                pop("Campagne contre " + DiplomacyClient.name(wa.otherBourg()), "2 victoires en 14 jours l'emportent",
                        wa.bg(), wa.fg(), wa.otherBourg(), WAR, 200);
                // A brand-new campaign that already needs a slot also gets the slot prompt.
                if (DiplomacyClient.pickIndex(wa) >= 0) slot(wa);
                continue;
            }
            if (old.winsMe() != wa.winsMe() || old.winsThem() != wa.winsThem()) {
                // Won means only that our win count grew. For example, going from 1-0 to 1-1 shows
                // "Bataille perdue 1-1".
                boolean won = wa.winsMe() > old.winsMe();
                pop((won ? "Bataille gagnee ! " : "Bataille perdue ") + wa.winsMe() + "-" + wa.winsThem(),
                        won ? "Contre " + DiplomacyClient.name(wa.otherBourg())
                                : "Perdre loyalement ne coute rien", wa.bg(), wa.fg(), wa.otherBourg(),
                        won ? GREEN : GREY, 200);
            }
            // The slot prompt fires once, when `pickIndex` goes from negative to zero or above.
            if (DiplomacyClient.pickIndex(old) < 0 && DiplomacyClient.pickIndex(wa) >= 0) {
                slot(wa);
            }
            // L'adversaire propose une paix blanche a laquelle on n'a pas encore adhere.
            if (!old.peaceThem() && wa.peaceThem() && !wa.peaceMe()) {
                pop("Paix blanche proposee", DiplomacyClient.name(wa.otherBourg())
                        + " \u00b7 Relations > Guerres", wa.bg(), wa.fg(), wa.otherBourg(), TRUCE, 200);
            }
        }
        for (BourgWarPacket.CampaignView wa : before.wars()) {
            // A campaign that vanished has its reminder entry dropped, and an end popup is shown
            // unless `before` already held it as ended, since that end was announced then.
            if (warById(now, wa.warId()) == null) {
                FIRED.remove(wa.warId());
                if (!DiplomacyClient.ended(wa)) end(wa);
            }
        }
    }

    /**
     * The outcome comes from the score: more wins is a victory, fewer is a defeat, and a tie such
     * as 1-1 is a white peace. Only a victory uses GREEN.
     */
    private static void end(BourgWarPacket.CampaignView wa) {
        FIRED.remove(wa.warId());
        String end = wa.winsMe() > wa.winsThem() ? "Victoire contre "
                : wa.winsMe() < wa.winsThem() ? "Defaite honorable contre " : "Paix blanche avec ";
        pop(end + DiplomacyClient.name(wa.otherBourg()), wa.winsMe() + "-" + wa.winsThem()
                + " \u00b7 une treve commence", wa.bg(), wa.fg(), wa.otherBourg(),
                wa.winsMe() > wa.winsThem() ? GREEN : GREY, 220);
    }

    private static BourgWarPacket.CampaignView warById(BourgWarPacket s, int warId) {
        for (BourgWarPacket.CampaignView wa : s.wars()) if (wa.warId() == warId) return wa;
        return null;
    }

    /**
     * Counter-proposals are detected by a change of `round` on a declaration whose non-empty
     * basket was not set by us.
     */
    private static void chest(BourgWarPacket before, BourgWarPacket now) {
        for (BourgWarPacket.DeclarationView d : now.declarations()) {
            BourgWarPacket.DeclarationView old = declaration(before, d.id());
            if (old != null && old.round() != d.round() && !d.basketByMe() && !d.basket().isEmpty()) {
                pop("Contre-proposition de " + DiplomacyClient.name(d.otherBourg()),
                        DiplomacyClient.basketLine(d.basket()), d.bg(), d.fg(), d.otherBourg(), GOLD, 300);
            }
        }
        for (BourgWarPacket.CampaignView wa : now.wars()) {
            // Campaigns are paired by opponent UUID here rather than by warId, and a campaign with
            // no earlier counterpart is skipped.
            BourgWarPacket.CampaignView old = war(before, wa.other());
            if (old == null) continue;
            // Our side code is 1 when attacking and 2 when defending; raises are matched on this
            // side plus the battle number.
            byte mySide = wa.attacker() ? (byte) 1 : (byte) 2;
            // Relance nouvelle de l'adversaire, ou reponse de l'adversaire a notre relance.
            for (BourgWarPacket.RaiseView rv : wa.raises()) {
                BourgWarPacket.RaiseView o = raise(old, rv.side(), rv.battle());
                // An opponent raise is new when it is in state 0 and had no matching side and
                // battle before.
                if (rv.side() != mySide && rv.state() == 0 && o == null) raise(wa, rv);
                // Notre relance a recu une reponse.
                if (rv.side() == mySide && o != null && o.state() == 0 && rv.state() != 0) {
                    pop(rv.state() == 1 ? "Relance suivie" : "Relance declinee", DiplomacyClient.name(wa.otherBourg())
                            + (rv.state() == 1 ? " a ajoute la meme mise" : " garde le coffre tel quel"),
                            wa.bg(), wa.fg(), wa.otherBourg(), rv.state() == 1 ? GOLD : GREY, 200);
                }
            }
        }
        // The claim popup fires only when the summed claims grow, not when they shrink or merely
        // change items.
        if (total(now.claims()) > total(before.claims())) claims(now);
    }

    /** Annonce une relance de l'adversaire, a suivre ou decliner. */
    private static void raise(BourgWarPacket.CampaignView wa, BourgWarPacket.RaiseView rv) {
        pop("Relance de " + DiplomacyClient.name(wa.otherBourg()),
                "+" + DiplomacyClient.basketLine(rv.lines()) + " \u00b7 Suivre ou Decliner", wa.bg(), wa.fg(),
                wa.otherBourg(), GOLD, 300);
    }

    /** Annonce les gains du coffre de guerre a recuperer. */
    private static void claims(BourgWarPacket s) {
        pop("Coffre de guerre a recuperer", DiplomacyClient.basketLine(s.claims()) + " \u00b7 Relations > Guerres",
                4, 1, "coffre", GOLD, 300);
    }

    /**
     * Sums stake amounts with negatives counted as zero. For example, 5, −3 and 2 give 7, and an
     * empty list gives 0.
     */
    private static long total(List<BourgWarPacket.Stake> l) {
        long t = 0;
        for (BourgWarPacket.Stake x : l) t += Math.max(0L, x.amount());
        return t;
    }

    private static BourgWarPacket.RaiseView raise(BourgWarPacket.CampaignView wa, byte side, byte battle) {
        for (BourgWarPacket.RaiseView rv : wa.raises()) if (rv.side() == side && rv.battle() == battle) return rv;
        return null;
    }

    // ---------- rappels de bataille ----------

    /** Seuils de rappel avant la prochaine bataille, du plus long au plus court. */
    private static final long[] REMIND = {86_400_000L, 3_600_000L, 600_000L, 60_000L};
    /**
     * Parallel to REMIND by index, so both arrays must keep the same length and order.
     */
    private static final String[] REMIND_TEXT = {"demain", "dans 1 h", "dans 10 min", "dans 1 min"};
    /** Campagne → prochaine bataille × 8 + seuil atteint. */
    private static final Map<Integer, Long> FIRED = new HashMap<>();

    /**
     * `now` is supplied by the caller, not read from the clock here. Campaigns whose next battle
     * is missing or already past are skipped.
     */
    static void reminders(BourgWarPacket s, long now) {
        for (BourgWarPacket.CampaignView wa : s.wars()) {
            BourgWarPacket.BattleView b = DiplomacyClient.nextBattle(wa);
            if (b == null || b.at() <= now) continue;
            long at = b.at();
            long rem = at - now;
            int idx = -1;
            // REMIND descends, so the last match is the smallest threshold reached. For example,
            // 30 minutes left matches the day and hour thresholds, giving idx 1 and "dans 1 h".
            // Two days left matches none, giving -1, and the campaign is skipped.
            for (int i = 0; i < REMIND.length; i++) if (rem <= REMIND[i]) idx = i; // le plus petit seuil atteint
            if (idx < 0) continue;
            Long fired = FIRED.get(wa.warId());
            // Meme bataille et seuil deja annonce : rien. Un creneau deplace repart de zero.
            if (fired != null && fired / 8 == at && fired % 8 >= idx) continue;
            FIRED.put(wa.warId(), at * 8 + idx);
            pop("Bataille " + REMIND_TEXT[idx] + " \u00b7 " + wa.winsMe() + "-" + wa.winsThem(),
                    "Contre " + DiplomacyClient.name(wa.otherBourg()) + " \u00b7 viens par la route",
                    wa.bg(), wa.fg(), wa.otherBourg(), WAR, idx >= 2 ? 300 : 200);
        }
        // Past eight entries the whole map is dropped, so the next call can repeat a threshold
        // already shown for a battle still pending.
        if (FIRED.size() > 8) FIRED.clear();
    }

    // ---------- lookups ----------

    private static BourgWarPacket.ProposalView offer(BourgWarPacket s, int bourgId, boolean received) {
        for (BourgWarPacket.ProposalView o : s.proposals()) {
            // Offers match on both bourg and direction, so a received and a sent offer with the
            // same bourg stay distinct.
            if (o.otherBourgId() == bourgId && o.received() == received) return o;
        }
        return null;
    }

    private static BourgWarPacket.PactView pact(BourgWarPacket s, int bourgId) {
        for (BourgWarPacket.PactView p : s.pacts()) if (p.otherBourgId() == bourgId) return p;
        return null;
    }

    private static BourgWarPacket.DeclarationView declaration(BourgWarPacket s, int id) {
        for (BourgWarPacket.DeclarationView d : s.declarations()) if (d.id() == id) return d;
        return null;
    }

    private static BourgWarPacket.CampaignView war(BourgWarPacket s, UUID other) {
        // A campaign is found only by a non-null opponent UUID; the first match in list order
        // wins.
        if (other == null) return null; // sans adversaire connu, pas de campagne a trouver
        for (BourgWarPacket.CampaignView wa : s.wars()) if (other.equals(wa.other())) return wa;
        return null;
    }

    private static BourgWarPacket.CallView call(BourgWarPacket s, int warId) {
        for (BourgWarPacket.CallView c : s.calls()) if (c.warId() == warId) return c;
        return null;
    }

    private static BourgWarPacket.TruceView truce(BourgWarPacket s, UUID other, String name) {
        for (BourgWarPacket.TruceView x : s.truces()) {
            // Null-aware equality: a null `other` finds only the truce against everyone.
            if (other == null ? x.other() == null : other.equals(x.other())) return x;
        }
        return null;
    }

    // ---------- proposition, déclaration, créneau, appel, bannière ----------

    private static void offer(BourgWarPacket.ProposalView o) {
        pop("Pacte propose par " + DiplomacyClient.name(o.otherBourg()), "Registre > Relations > Allies",
                o.bg(), o.fg(), o.otherBourg(), GOLD, 240);
    }

    private static void declaration(BourgWarPacket.DeclarationView d, long t) {
        // A retribution declaration gets its own wording without the refusal countdown; otherwise
        // the time left before `expires` is shown.
        pop(DiplomacyClient.name(d.otherBourg()) + (d.retribution() ? " : Retribution !" : " te declare la guerre"),
                d.retribution() ? "Sans ton accord : tu as trahi un allie"
                        : "Relations > Guerres \u00b7 refuser est gratuit (" + DiplomacyClient.left(d.expires(), t) + ")",
                d.bg(), d.fg(), d.otherBourg(), WAR, 400);
    }

    private static void slot(BourgWarPacket.CampaignView wa) {
        pop("Creneau a choisir \u00b7 " + DiplomacyClient.name(wa.otherBourg()),
                DiplomacyClient.slotShort() + " \u00b7 Relations > Guerres",
                wa.bg(), wa.fg(), wa.otherBourg(), WAR, 300);
    }

    private static void call(BourgWarPacket.CallView c) {
        // The seal is salted with the defender's name, which the title also uses.
        pop("Appel aux armes \u00b7 " + DiplomacyClient.name(c.defenderBourg()),
                "Attaque par " + DiplomacyClient.name(c.attackerBourg()) + " \u00b7 Relations > Guerres",
                c.bg(), c.fg(), c.defenderBourg(), WAR, 300);
    }

    private static void banner(BourgWarPacket.BannerView b, long t) {
        // States 1 to 3 have their own wording; state 0 and any other value fall to the
        // lowered-banner popup.
        switch (b.state()) {
            case 1 ->
                    pop("Banniere de guerre", "Levee dans " + DiplomacyClient.left(b.changeAt(), t), 0x0E, 0x0F, "w", WAR, 160);
            case 2 ->
                    pop("Banniere levee", "Tu peux refuser chaque declaration", 0x0E, 0x0F, "w", WAR, 160);
            case 3 ->
                    pop("Banniere en descente", "Baissee dans " + DiplomacyClient.left(b.changeAt(), t), 0x0E, 0x0F, "w", GREY, 140);
            default -> pop("Banniere baissee", "Plus personne ne peut te declarer la guerre", 0x0E, 0x0F, "w", GREY, 140);
        }
    }
}
