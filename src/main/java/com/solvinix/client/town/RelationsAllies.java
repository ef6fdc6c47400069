/*
 * Builds the Allies tab and handles its clicks. render rebuilds the shared RelationsRows list when
 * it goes stale, drawing on a fresh BourgWarPacket page and on TownRelationsClient's relations.
 * Each button carries an action code and an index into the pacts, proposals or relations list
 * cached at that rebuild. act resolves a click against those same cached lists, so an index is
 * only valid until the next rebuild. Pact operations go out through DiplomacyClient.pact with a
 * one-byte operation code, and breaking a pact first opens a confirmation screen.
 */
package com.solvinix.client.town;

import com.solvinix.network.town.BourgWarPacket;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The Allies tab : the village's defensive pacts (renew, resupply, break), the
 * owner's received and sent proposals, and the known villages a pact can be
 * proposed to, with the reason as tooltip when it can't. Rebuilt when the width,
 * the diplomacy rev or the relations rev changes, and at least every 20 s.
 */
final class RelationsAllies {

    /**
     * Action codes given to rows.btn together with a list index; act switches on them when the
     * button is clicked.
     */
    static final int A_RENEW = 80, A_BREAK = 81, A_RESUPPLY = 82, A_SIGN = 83,
            A_REFUSE = 84, A_LATER = 85, A_PROPOSE = 86, A_UNBREAK = 96, A_CANCEL = 97;

    private static final String RENEW = "Renouveler", BREAK = "Rompre", SIGN = "Signer", REFUSE = "Refuser",
            LATER = "Plus tard", PROPOSE = "Proposer un pacte";

    private final BourgRegisterScreen screen;
    final RelationsRows rows = new RelationsRows();

    private int builtRev = -1;
    private int builtRelRev = -1;
    /**
     * -1 never matches a real width, so the first render, and any render after invalidate(),
     * rebuilds.
     */
    private int builtW = -1;
    private long builtAt;
    /**
     * Page snapshot taken at the last rebuild; act reads this one, not a fresh page, so button
     * indices match what is on screen.
     */
    private BourgWarPacket built;
    private List<TownRelationsClient.Rel> builtRels = List.of();

    RelationsAllies(BourgRegisterScreen screen) {
        this.screen = screen;
    }

    /**
     * Only breaks the width match; the revision keys are left alone, and the next render rebuilds.
     */
    void invalidate() {
        builtW = -1;
    }

    void render(GuiGraphics gfx, RegisterKit kit, int x, int y, int w, int h) {
        long now = System.currentTimeMillis();
        // Even with unchanged width and revisions, a rebuild happens once more than 20 000 ms have
        // passed, which refreshes the countdown texts built from now.
        if (builtW != w || builtRev != DiplomacyClient.rev() || builtRelRev != TownRelationsClient.rev()
                || now - builtAt > 20_000) rebuild(kit, w, now);
        rows.render(gfx, kit, x, y, w, h);
    }

    private void rebuild(RegisterKit kit, int w, long now) {
        builtW = w;
        builtRev = DiplomacyClient.rev();
        builtRelRev = TownRelationsClient.rev();
        builtAt = now;
        built = DiplomacyClient.page(screen.bourgId(), screen.mine());
        builtRels = TownRelationsClient.relations();
        // Actions are enabled only when the screen is in owner view and the page itself confirms
        // the viewer owns the village; every !can branch below uses style 2.
        boolean can = screen.ownerView() && built != null && built.viewerIsOwner();
        // Rows are cleared first; finish at the end must run after the last row so every height is
        // known before rows.render.
        rows.reset();

        BourgWarPacket st = built;
        // A null page means no answer has arrived yet; bit 1 of the page flags gates whether pacts
        // are open at all.
        if (st == null || !DiplomacyClient.flag(st, 1)) {
            rows.section("MES PACTES", 0xFFC9A227, null);
            rows.text(kit.font, st == null ? "Lecture des pactes... (ou les pactes ne sont pas ouverts sur ce serveur)"
                    : "Les pactes ne sont pas ouverts sur ce serveur.", 0xFF7A6650, 0, w, null);
        } else {
            if (!DiplomacyClient.nz(st.notice()).isEmpty())
                rows.text(kit.font, st.notice(), 0xFF8A5A00, 0, w, null);
            mine(kit, w, st, now, can);
            if (st.viewerIsOwner()) offers(st, now, can);
        }
        // The candidate list also shows while the page is still null; refusal then returns the
        // "not open" reason for each entry.
        if (st == null || st.viewerIsOwner()) propose(kit, w, st, now, can);
        rows.finish(kit.font, w);
    }

    private void mine(RegisterKit kit, int w, BourgWarPacket st, long now, boolean can) {
        // The /3 cap matches the active >= 3 check in refusal.
        String sub = st.viewerIsOwner() ? "MES PACTES (" + DiplomacyClient.activePacts() + "/3)"
                : "PACTES DE CE VILLAGE";
        rows.section(sub, 0xFFC9A227, "defensifs seulement");
        if (st.pacts().isEmpty()) {
            rows.text(kit.font, "Aucun pacte. Un pacte se propose a un village ami (3 coeurs) : plus bas.",
                    0xFF7A6650, 0, w, null);
            return;
        }
        for (int i = 0; i < st.pacts().size(); i++) {
            BourgWarPacket.PactView p = st.pacts().get(i);
            boolean notice = p.state() == 1;
            boolean asleep = p.state() == 2;
            // Stamp precedence: notice countdown, then asleep, then the badge, else no stamp.
            String stamp = notice ? "FIN DANS " + DiplomacyClient.left(p.noticeEndsAt(), now).toUpperCase(Locale.ROOT)
                    : asleep ? "EN SOMMEIL" : p.badge() ? "FRERES D'ARMES" : "";
            // Subline precedence: asleep text, then a countdown while sealDueAt is still ahead,
            // else "to renew".
            String s = "Allies depuis " + DiplomacyClient.age(p.signedAt(), now) + (asleep
                    ? " \u00b7 plus d'entraide ni d'appel, rien de perdu"
                    : p.sealDueAt() > now ? " \u00b7 sceau dans " + DiplomacyClient.left(p.sealDueAt(), now)
                    : " \u00b7 sceau a renouveler");
            if (p.theyRenewed() && !p.iRenewed())
                s += " \u00b7 " + DiplomacyClient.name(p.otherOwner()) + " a deja renouvele";
            rows.card(DiplomacyClient.name(p.otherBourg()) + " (" + DiplomacyClient.name(p.otherOwner()) + ")", s,
                    asleep ? 0xFF8A5A00 : 0xFF7A6650,
                    DiplomacyClient.seal(p.bg(), p.otherBourg()), DiplomacyClient.seal(p.fg(), p.otherBourg() + "#"),
                    stamp, notice ? 0xFFB0302A : p.badge() && !asleep ? 0xFFB08A10 : 0xFF8A5A00,
                    "Pacte defensif : si l'un est attaque, l'autre est appele aux armes. Jamais pour attaquer.");

            // Renewal opens in the last 7 days before the seal is due.
            boolean due = asleep || p.sealDueAt() - now < 604_800_000L;
            // Style 1 only if the viewer can act, no notice is running, the viewer has not
            // renewed, and the seal is due. Example: sealDueAt 10 days ahead gives 864 000 000 ms,
            // not below 604 800 000, so the style is 2. An asleep pact always counts as due.
            int renewState = !can ? 2 : (notice || p.iRenewed() || !due) ? 2 : 1;
            // The tooltip chain checks the same conditions in the same order as renewState, so the
            // text explains why the button is off.
            rows.btn(RENEW, renewState, A_RENEW, i, !can ? "Seul le proprietaire du village signe les pactes."
                    : notice ? "La rupture est annoncee : le pacte s'arrete a la fin du preavis."
                    : p.iRenewed() ? "Tu as deja renouvele : il suffit maintenant d'un clic de "
                            + DiplomacyClient.name(p.otherOwner()) + "."
                    : !due ? "Le sceau se renouvelle tous les 30 jours : possible dans les 7 derniers jours."
                    : asleep ? "Reveille le pacte : un clic de chacun suffit."
                    : "Renouveler le sceau : un clic de chacun suffit.");

            // Clamped to 1..24, e.g. 0 gives 1 and 40 gives 24; act applies the same clamp, so the
            // label and the amount sent agree.
            int max = Math.max(1, Math.min(24, p.resupplyMax()));
            boolean wait = p.resupplyReadyAt() > now;
            int resState = !can || asleep || wait ? 2 : 0;
            rows.btn(wait ? "Vivres (" + DiplomacyClient.left(p.resupplyReadyAt(), now) + ")"
                            : "Envoyer " + max + " vivres", resState, A_RESUPPLY, i,
                    asleep ? "Un pacte en sommeil n'envoie plus de vivres : renouvelle le sceau."
                    : wait ? "Une fois par jour : prochain envoi dans " + DiplomacyClient.left(p.resupplyReadyAt(), now) + "."
                    : "Jusqu'a " + max + " vivres de TON grenier vers la reserve de garnison de "
                            + DiplomacyClient.name(p.otherBourg()) + ". Rien n'est cree.");

            // When the viewer announced the notice, the break button is replaced by a cancel
            // button; break gets style 3 only when the viewer can act and no notice is running.
            if (notice && p.noticeByMe()) rows.btn("Annuler la rupture", can ? 0 : 2, A_UNBREAK, i,
                    "Tu as annonce la rupture : tu peux encore la retirer, le pacte continue.");
            else rows.btn(BREAK, can && !notice ? 3 : 2, A_BREAK, i,
                    notice ? "Rupture deja annoncee par " + DiplomacyClient.name(p.otherOwner()) + "."
                    : "Preavis de 48 h, aucune reputation perdue, l'amitie perd un palier.");
        }
    }

    /** Received proposals take the answering buttons, sent ones a withdraw button. */
    private void offers(BourgWarPacket st, long now, boolean can) {
        int in = 0, out = 0;
        // Counts are taken first so each section header is only added when it has entries.
        for (BourgWarPacket.ProposalView o : st.proposals()) if (o.received()) in++; else out++;
        if (in > 0) {
            rows.section("PROPOSITIONS RECUES (" + in + ")", 0xFFC9A227, null);
            // The index passed to btn is the position in the full proposals list, not in the
            // filtered section, so act can index st.proposals() directly.
            for (int i = 0; i < st.proposals().size(); i++) {
                BourgWarPacket.ProposalView o = st.proposals().get(i);
                if (!o.received()) continue;
                rows.card(DiplomacyClient.name(o.otherBourg()) + " (" + DiplomacyClient.name(o.otherOwner()) + ")",
                        "propose un pacte d'entraide \u00b7 expire dans " + DiplomacyClient.left(o.expires(), now),
                        0xFF7A6650, DiplomacyClient.seal(o.bg(), o.otherBourg()),
                        DiplomacyClient.seal(o.fg(), o.otherBourg() + "#"), "", 0, null);
                // Refuse and later share this style; sign uses style 1 when allowed.
                int st2 = can ? 0 : 2;
                rows.btn(SIGN, can ? 1 : 2, A_SIGN, i,
                        "Signer : ravitaillement, patrouilles et appel aux armes s'il est attaque. +5 reputation chacun.");
                rows.btn(REFUSE, st2, A_REFUSE, i, "Refuser ne coute rien. Il pourra reproposer dans 7 jours.");
                rows.btn(LATER, st2, A_LATER, i, "Repondre plus tard : la proposition reste ici jusqu'a son expiration.");
            }
        }
        if (out > 0) {
            rows.section("PROPOSITIONS ENVOYEES (" + out + ")", 0xFFB8A27A, null);
            for (int i = 0; i < st.proposals().size(); i++) {
                BourgWarPacket.ProposalView o = st.proposals().get(i);
                if (o.received()) continue;
                rows.card(DiplomacyClient.name(o.otherBourg()) + " (" + DiplomacyClient.name(o.otherOwner()) + ")",
                        "en attente de sa reponse \u00b7 expire dans " + DiplomacyClient.left(o.expires(), now),
                        0xFF7A6650, DiplomacyClient.seal(o.bg(), o.otherBourg()),
                        DiplomacyClient.seal(o.fg(), o.otherBourg() + "#"), "", 0, null);
                rows.btn("Retirer", can ? 0 : 2, A_CANCEL, i, "Retirer ta proposition de pacte.");
            }
        }
    }

    /** The candidate list : every known relationship, the refusal reasons as tooltips. */
    private void propose(RegisterKit kit, int w, BourgWarPacket st, long now, boolean can) {
        rows.section("PROPOSER UN PACTE", 0xFF5FBF4A, "il faut 3 coeurs (Amis)");
        if (builtRels.isEmpty()) {
            // The empty-list text depends on whether the screen shows the viewer's own village.
            rows.text(kit.font, TownRelationsClient.myBourgId() == screen.bourgId()
                    ? "Aucun village connu pour l'instant : les visites, les dons et les lettres creent des amities."
                    : "Relations en attente du serveur...", 0xFF7A6650, 0, w, null);
            return;
        }
        int active = DiplomacyClient.activePacts();
        for (int i = 0; i < builtRels.size(); i++) {
            TownRelationsClient.Rel r = builtRels.get(i);
            // Hearts are clamped to 0..5, e.g. 7 gives 5, before being drawn and checked against
            // 3.
            int hearts = Math.max(0, Math.min(5, r.hearts()));
            String why = refusal(r, hearts, st, active, now, can);
            rows.card(DiplomacyClient.name(r.name()) + (r.owner() != null && !r.owner().isEmpty()
                            ? " (" + r.owner() + ")" : ""),
                    TownRelationsClient.hearts(hearts) + " " + TownRelationsClient.tier(hearts),
                    hearts >= 3 ? 0xFFB8302A : 0xFF7A6650,
                    TownRelationsClient.sealBg(r), TownRelationsClient.sealFg(r), "", 0, null);
            // The index into builtRels is what act reads back for A_PROPOSE.
            rows.btn(PROPOSE, why == null ? 0 : 2, A_PROPOSE, i,
                    why != null ? why : "Proposer un pacte d'entraide a " + DiplomacyClient.name(r.owner())
                            + " : il a 7 jours pour signer.");
        }
    }

    /**
     * Returns the first reason that applies, or null when proposing is allowed. Local checks run
     * first; a null server verdict lets the later local checks run too.
     */
    private static String refusal(TownRelationsClient.Rel r, int hearts, BourgWarPacket st, int active,
                                  long now, boolean can) {
        if (!can) return "Seul le proprietaire du village propose un pacte.";
        if (st == null || !DiplomacyClient.flag(st, 1))
            return "Les pactes ne sont pas ouverts sur ce serveur.";
        if (DiplomacyClient.pactWith(r.bourgId()) != null) return "Vous etes deja allies.";
        BourgWarPacket.ProposalView o = DiplomacyClient.offerWith(r.bourgId());
        if (o != null) return o.received()
                ? "Il t'a deja propose un pacte : reponds plus haut."
                : "Proposition envoyee : en attente (expire dans " + DiplomacyClient.left(o.expires(), now) + ").";
        if (hearts < 3) return "Il faut 3 coeurs (Amis) : vous en avez " + hearts + ".";
        if (active >= 3) return "3 pactes au plus : romps-en un d'abord.";
        // A verdict from the server wins; an empty one means allowed.
        String server = DiplomacyClient.pactChoice(r.bourgId());
        if (server != null) return server.isEmpty() ? null : server;
        String war = DiplomacyClient.warOrTruceWith(r.bourgId());
        if (!war.isEmpty()) return "Impossible : vous etes " + war + ".";
        // Flag bit 64 blocks proposals, and bit 128 must be set for a new one to be allowed.
        if (DiplomacyClient.flag(st, 64)) return "Sanction de moins de 7 jours : pas de nouveau pacte.";
        if (!DiplomacyClient.flag(st, 128))
            return "Pas de nouvelle proposition pour l'instant (propositions en attente ou pause apres un refus).";
        return null;
    }

    /** Click dispatch (one-click ops send their packet directly). */
    void act(int action, int arg) {
        BourgWarPacket st = built;
        int id = screen.bourgId();
        switch (action) {
            case A_RENEW, A_RESUPPLY, A_UNBREAK -> {
                // Bounds check against the cached snapshot rejects args from a list that has since
                // shrunk or is absent.
                if (st == null || arg < 0 || arg >= st.pacts().size()) return;
                BourgWarPacket.PactView p = st.pacts().get(arg);
                // Renew sends 7, resupply 10, cancel-break 9; only resupply passes an amount,
                // clamped as in the label.
                byte code = action == A_RENEW ? (byte) 7
                        : action == A_RESUPPLY ? (byte) 10 : (byte) 9;
                DiplomacyClient.pact(id, code, p.other(), p.id(),
                        action == A_RESUPPLY ? Math.max(1, Math.min(24, p.resupplyMax())) : 0);
            }
            case A_BREAK -> {
                if (st == null || arg < 0 || arg >= st.pacts().size()) return;
                BourgWarPacket.PactView p = st.pacts().get(arg);
                // Code 8 is sent only from the confirmation callback, which captures p and id at
                // click time.
                Minecraft.getInstance().setScreen(new WarConfirmScreen(screen,
                        "Rompre le pacte avec " + DiplomacyClient.name(p.otherBourg()) + " ?",
                        new String[]{
                                "Preavis de 48 h : le pacte tient jusque-la (vivres, appel aux armes).",
                                "Aucune reputation perdue ; votre amitie perd un palier.",
                                "Lui declarer la guerre moins de 7 jours apres la fin du pacte fait de toi un Parjure."},
                        null, "Rompre le pacte",
                        () -> DiplomacyClient.pact(id, (byte) 8, p.other(), p.id(), 1)));
            }
            case A_SIGN, A_REFUSE, A_LATER, A_CANCEL -> {
                if (st == null || arg < 0 || arg >= st.proposals().size()) return;
                BourgWarPacket.ProposalView o = st.proposals().get(arg);
                byte code = action == A_SIGN ? (byte) 3
                        : action == A_REFUSE ? (byte) 4
                        : action == A_LATER ? (byte) 5 : (byte) 6;
                // The local cancellation record is made before the withdraw packet is sent.
                if (action == A_CANCEL) DiplomacyClient.cancelledProposal(o.otherBourgId());
                DiplomacyClient.pact(id, code, o.other(), o.otherBourgId(), 0);
            }
            case A_PROPOSE -> {
                if (arg < 0 || arg >= builtRels.size()) return;
                // Code 2 with no other-party object, targeting the relation's bourg id.
                DiplomacyClient.pact(id, (byte) 2, null, builtRels.get(arg).bourgId(), 0);
            }
            default -> { }
        }
    }
}
