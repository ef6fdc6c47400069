/*
 * Builds the war tab of the village register as a list of rows and turns clicks on those rows into
 * war requests. render rebuilds the rows only when the width, a diplomacy, board or battle
 * revision, or a 20-second age check says they are stale. Each rebuild takes one BourgWarPacket
 * snapshot into built. Every button carries an action code and an integer argument, usually an
 * index into a list of that same snapshot or into retrib or blockIds, and act resolves it against
 * those same lists, so buttons and lists always come from one rebuild. Most actions either send
 * DiplomacyClient.war directly or open a confirmation, slot or basket screen whose callback sends
 * it.
 */
package com.solvinix.client.town;

import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.BourgTreatiesPacket;
import com.solvinix.network.town.BourgWarPacket;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Carte 'Guerre' : declarations, batailles, campagnes, paix, reddition, coffre. */
final class RelationsWar {

    /**
     * Owning screen: supplies the village id, the owner-view and mine flags, and is the parent of
     * every confirmation screen opened from act.
     */
    private final BourgRegisterScreen screen;
    /**
     * Row list filled by rebuild and drawn by render; package-visible so the owning screen can
     * reach it.
     */
    final RelationsRows rows = new RelationsRows();
    /**
     * Cache keys compared in render; the -1 and Integer.MIN_VALUE start values match no real width
     * or revision, so the first render always rebuilds.
     */
    private int builtRev = -1, builtW = -1, builtBattleRev = Integer.MIN_VALUE;
    /**
     * Time of the last rebuild, used to rebuild at least every 20 seconds so the countdown texts
     * keep moving.
     */
    private long builtAt;
    /**
     * Board revision at the last rebuild; a different board revision changes which Parjure
     * villages retributions can list.
     */
    private int builtBoardRev = -1;
    /** Villages Parjure du tableau des traites, cibles possibles d'une Retribution. */
    private final List<BourgTreatiesPacket.StatusLine> retrib = new ArrayList<>();
    /** Listes de blocage alignees index a index (etat instantane de l'ui). */
    private final List<UUID> blockIds = new ArrayList<>();
    /**
     * Bourg id of each owner in blockIds, at the same index; blockTarget always adds to both lists
     * together, so they stay the same length.
     */
    private final List<Integer> blockBourgs = new ArrayList<>();

    RelationsWar(BourgRegisterScreen screen) { this.screen = screen; }

    /**
     * Only the width key is cleared, and that alone forces the next render to rebuild, since no
     * real width equals -1.
     */
    void invalidate() { builtW = -1; }

    /**
     * Action codes given to rows.btn and dispatched by act; the argument sent along is usually a
     * list index from the built snapshot.
     */
    static final int
        A_BANNER = 87, A_ACCEPT = 88, A_REFUSE = 89, A_TRUCE = 90,
        A_WITHDRAW = 91, A_SLOT = 92, A_PEACE = 93, A_SURRENDER = 94,
        A_DECLARE = 95,
        A_TRUCE_YES = 100, A_TRUCE_NO = 101,
        A_CALL_YES = 102, A_CALL_NO = 103,
        A_POSTPONE = 104, A_BANNER_CANCEL = 105, A_GUIDE = 106,
        A_ACCEPT_BASKET = 107, A_COUNTER = 108, A_RAISE = 109, A_CALL_RAISE = 110, A_DECLINE_RAISE = 111,
        A_CONTRIBUTE = 112, A_CLAIM = 113, A_RETRIB = 114, A_RAISE_HEAD = 115, A_CANCEL_PEACE = 116,
        A_BLOCK = 117, A_UNBLOCK = 118;

    /**
     * Chest payout summary reused in card tooltips, in the chest block and in confirmation texts.
     */
    static final String CHEST_RULE = "Victoire : tout le coffre moins 10 % · Paix blanche : remboursement moins 5 %";
    /**
     * French weekday, day, month, then the literal 'a' and a 24-hour time written with an 'h'
     * between hours and minutes.
     */
    static final DateTimeFormatter WHEN =
        DateTimeFormatter.ofPattern("EEE d MMM 'a' HH'h'mm", Locale.FRENCH);
    /** Heure lisible dans la zone d'affichage serveur, Europe/Paris en secours. */
    static String when(long at) {
        ZoneId z;
        // Any RuntimeException while reading the zone, including an unknown or malformed zone id,
        // falls back to Europe/Paris.
        try { z = ZoneId.of(DiplomacyClient.slotRules().zone()); }
        catch (RuntimeException e) { z = ZoneId.of("Europe/Paris"); }
        // Epoch milliseconds become a zoned time, so the text follows the server's display zone
        // rather than the client's default.
        return WHEN.format(Instant.ofEpochMilli(at).atZone(z));
    }
    /**
     * Truce length quoted in the white-peace confirmation text.
     */
    static final int TRUCE_DAYS = 3;
    /** Conditions affichees quand le serveur n'en envoie pas. */
    private static final String[] RULES = {
        "Village au palier Village ou plus (pas un campement ni un hameau)",
        "Village fonde depuis 7 jours ou plus",
        "Reputation Estime (250) ou plus",
        "10 h de jeu sur le serveur",
        "Pas un village du staff",
        "Une rivalite « Rivaux » (ferveur 3) avec l'adversaire",
        "Banniere de guerre levee" };

    /**
     * Draws the tab inside the area given by the screen, rebuilding first when the cache is stale.
     */
    void render(GuiGraphics g, RegisterKit k, int x, int y, int w, int h) {
        long now = System.currentTimeMillis();
        // Any changed key triggers a full rebuild; otherwise the cached rows are drawn again.
        // Example: a render 20001 ms after the last rebuild rebuilds even if nothing else changed,
        // so the "dans ..." countdowns advance.
        if (builtW != w || builtRev != DiplomacyClient.rev() || builtBoardRev != DiplomacyClient.boardRev() || now - builtAt > 20000L || builtBattleRev != BattleClient.rev()) rebuild(k, w, now);
        rows.render(g, k, x, y, w, h);
    }

    /**
     * Snapshot used by the last rebuild; act resolves indexes against it rather than a fresher
     * page, so an index always points into the list its button was drawn from.
     */
    private BourgWarPacket built;

    /**
     * Records every cache key first, then clears and refills rows and the side lists in a fixed
     * order: notice, chest claims, banner, conditions, the live sections, the declare card, and
     * the owner-only Parjure and block sections.
     */
    private void rebuild(RegisterKit k, int w, long now) {
        builtBattleRev = BattleClient.rev();
        builtW = w;
        builtRev = DiplomacyClient.rev();
        builtAt = now;
        builtBoardRev = DiplomacyClient.boardRev();
        // The page can be null; the banner card then shows its loading text and the live sections
        // are skipped.
        built = DiplomacyClient.page(screen.bourgId(), screen.mine());
        // Requests the treaties board when none is cached; render rebuilds again when boardRev
        // changes.
        if (DiplomacyClient.board() == null) DiplomacyClient.requestBoard();
        // Side lists are cleared with the rows because their indexes are button arguments valid
        // for this rebuild only.
        rows.reset();
        retrib.clear();
        blockIds.clear();
        blockBourgs.clear();
        BourgWarPacket st = built;
        // Buttons are enabled only when the screen is in owner view and the page also says the
        // viewer owns the village; otherwise they get style 2.
        boolean can = screen.ownerView() && st != null && st.viewerIsOwner();
        // Flag 2 gates every live war section; the fallback texts used without it say wars are not
        // open on this server.
        boolean on = st != null && DiplomacyClient.flag(st, 2);
        if (on && !DiplomacyClient.nz(st.notice()).isEmpty())
            rows.text(k.font, st.notice(), 0xFF8A5A00, 0, w, null);
        // Chest claims are shown whenever a page exists, even with wars closed.
        if (st != null) claims(st, can);
        banner(st, on, now, can);
        checks(k, w, st);
        // These sections read lists of st; they are reached only with on true, which already
        // requires st to be non-null.
        if (on) {
            statuses(k, w, st, now);
            declarations(st, now, can);
            calls(st, now, can);
            campaigns(k, w, st, now, can);
            truces(st, now, can);
            history(k, w, st);
        }
        // The declare card is always drawn; without a page or with wars closed it explains why its
        // button is disabled.
        declare(st, on, can);
        // on implies st is non-null here. These sections follow viewerIsOwner alone, so an owner
        // looking without owner view still sees them, with can disabling their buttons.
        if (on && st.viewerIsOwner()) {
            retributions(st, can);
            blocks(k, w, st, can);
        }
        // Lays out the collected rows for this width; the list is complete only after this call.
        rows.finish(k.font, w);
    }

    /**
     * Shows what the war chest owes the viewer plus one claim button; adds nothing when no claim
     * is pending.
     */
    private void claims(BourgWarPacket st, boolean can) {
        if (st.claims().isEmpty()) return;
        rows.section("COFFRE DE GUERRE A RECUPERER", 0xFFC9A227, null);
        rows.card(DiplomacyClient.basketLine(st.claims()),
            "Garde de la place dans ton inventaire : le reste attend ici.",
            0xFF7A6650, 0, 0, "A TOI", 0xFFB08A10,
            "Ce que le coffre de guerre te doit (victoire, paix blanche, remboursement).");
        // Argument 0 is not read by act, which claims for the screen's village id.
        rows.btn("Recuperer", can ? 1 : 2, A_CLAIM, 0, "Tout ce qui tient dans ton inventaire, maintenant.");
    }

    /**
     * Draws the banner state card and the single button that matches the state; with wars closed
     * only an explanatory card appears.
     */
    private void banner(BourgWarPacket st, boolean on, long now, boolean can) {
        rows.section("BANNIERE DE GUERRE", 0xFFB0302A, null);
        if (!on) {
            rows.card("Baissee : personne ne peut te declarer la guerre",
                st == null ? "Lecture... (ou les guerres ne sont pas ouvertes sur ce serveur)"
                    : "Les guerres ne sont pas ouvertes sur ce serveur.", 0xFF7A6650, 0, 0,
                "", 0, null);
            return;
        }
        // A missing banner view becomes NONE so both switches always have a state to read.
        BourgWarPacket.BannerView b = st.banner() == null ? BourgWarPacket.BannerView.NONE : st.banner();
        // Flag 16 is shown as a freeze, which its texts tie to a pending declaration or a war.
        boolean frozen = DiplomacyClient.flag(st, 16);
        // A Parjure lock counts only while its end time is after now.
        boolean locked = b.lockedUntil() > now;
        String title, sub, stamp = "";
        int stampCol = 0xFF8A5A00;
        // States 1 to 3 are raising, raised and lowering; any other value, including 0, is drawn
        // as lowered.
        switch (b.state()) {
            case 1 -> { title = "Se leve dans " + DiplomacyClient.left(b.changeAt(), now);
                stamp = "EN COURS"; sub = "Apres 72 h, les porteurs de banniere pourront te proposer des batailles."; }
            case 2 -> { title = "Levee"; stamp = "⚔ LEVEE"; stampCol = 0xFFB0302A;
                sub = "Tu peux declarer et recevoir des declarations. Tu refuses quand tu veux."; }
            case 3 -> { title = "Baisse dans " + DiplomacyClient.left(b.changeAt(), now);
                stamp = "EN DESCENTE"; sub = "D'ici la, les regles de la banniere levee s'appliquent."; }
            default -> { title = "Baissee : personne ne peut te declarer la guerre";
                sub = "La lever prend 72 h. Rien ne sera jamais casse ; tu choisis l'heure."; }
        }
        // The lock wins over the freeze for the subtitle, and either one turns the card colour
        // red.
        if (locked) sub = "Parjure : banniere bloquee levee encore " + DiplomacyClient.left(b.lockedUntil(), now) + ".";
        else if (frozen) sub = "Gelee pendant une declaration en attente ou une guerre.";
        rows.card(title, sub, !locked && !frozen ? 0xFF7A6650 : 0xFFB0302A, 0, 0, stamp, stampCol, null);
        // The first matching reason wins: not owner, then locked, then frozen; null means the
        // button may be used.
        String no = !can ? "Seul le proprietaire du village leve sa banniere."
            : locked ? "Bloquee (Parjure)."
            : frozen ? "Impossible pendant une declaration en attente ou une guerre." : null;
        // One button per state: raise from 0, cancel raising from 1, lower from 2, keep raised
        // from 3. A_BANNER argument 1 means raise and 0 lower; A_BANNER_CANCEL argument 1 or 0
        // tells act which cancel request to send.
        switch (b.state()) {
            case 0 -> {
                // Raising also needs flag 8, which the tooltip ties to the conditions listed
                // below; without it the button gets style 2.
                boolean ok = no == null && DiplomacyClient.flag(st, 8);
                rows.btn("Lever la banniere", ok ? 3 : 2, A_BANNER, 1,
                    no != null ? no : !ok ? "Il manque des conditions (liste ci-dessous)."
                    : "Active apres 72 h, pour tous tes villages. La baisser prendra 7 jours.");
            }
            case 1 -> rows.btn("Annuler", no == null ? 0 : 2,
                A_BANNER_CANCEL, 1, no != null ? no : "Annuler la levee : la banniere reste baissee.");
            case 2 -> rows.btn("Baisser", no == null ? 0 : 2,
                A_BANNER, 0,
                no != null ? no : "Baisser : 7 jours de delai, impossible pendant une declaration ou une guerre.");
            case 3 -> rows.btn("Garder levee", no == null ? 0 : 2,
                A_BANNER_CANCEL, 0, no != null ? no : "Annuler la descente : la banniere reste levee.");
            default -> { }
        }
    }

    /**
     * Lists the war conditions: the server's lines with a pass count when any are sent, otherwise
     * the fixed RULES as plain bullets.
     */
    private void checks(RegisterKit k, int w, BourgWarPacket st) {
        if (st == null || st.conditions().isEmpty()) {
            rows.section("CONDITIONS", 0xFFC9A227, "palier, anciennete, Estime, rivalite");
            for (String r : RULES) rows.text(k.font, "· " + r, 0xFF7A6650, 4, w, null);
            return;
        }
        int ok = 0;
        // Counts passed lines; e.g. 5 of 7 passed gives the header "5/7" in amber, and only 7/7
        // turns it green.
        for (BourgWarPacket.CondLine c : st.conditions()) if (c.ok()) ok++;
        rows.section("CONDITIONS", ok == st.conditions().size() ? 0xFF5FBF4A : 0xFFC9A227,
            ok + "/" + st.conditions().size());
        // Each line gets a tick or cross and a matching green or red colour.
        for (BourgWarPacket.CondLine c : st.conditions()) {
            // An empty tip becomes null below, so the row has no tooltip.
            String tip = DiplomacyClient.nz(c.tip());
            rows.text(k.font, (c.ok() ? "✔ " : "✘ ") + c.label(), c.ok() ? 0xFF2E7D3A : 0xFFB0302A,
                4, w, tip.isEmpty() ? null : tip);
        }
    }

    /**
     * Shows the Belliciste, Parjure and no-declaration timers, each active while its end time is
     * after now.
     */
    private void statuses(RegisterKit k, int w, BourgWarPacket st, long now) {
        BourgWarPacket.StatusView v = st.status() == null ? BourgWarPacket.StatusView.NONE : st.status();
        boolean belli = v.bellicisteUntil() > now;
        boolean perj = v.parjureUntil() > now;
        boolean noDecl = v.noDeclareUntil() > now;
        // The header turns red when either public status is active; the weekly reputation note
        // appears only when the server sends a positive cap.
        rows.section("STATUTS", belli || perj ? 0xFFB0302A : 0xFFB8A27A,
            v.weekCap() > 0 ? "reputation de la semaine : " + v.weekRep() + "/" + v.weekCap() : null);
        if (belli) rows.text(k.font, "Belliciste : 3 guerres declarees en 30 jours, plus de declaration pendant "
            + DiplomacyClient.left(v.bellicisteUntil(), now) + ".", 0xFFB0302A, 4, w,
            "Cachet public au tableau des traites.");
        if (perj) rows.text(k.font, "Parjure : un ancien allie attaque trop tot. Statut public encore "
            + DiplomacyClient.left(v.parjureUntil(), now) + ".", 0xFFB0302A, 4, w,
            "Tout porteur de banniere peut te declarer une Retribution, sans ton accord.");
        // Hidden while Belliciste is active, since that line already states the declaration ban.
        if (noDecl && !belli) rows.text(k.font, "Pas de nouvelle declaration avant "
            + DiplomacyClient.left(v.noDeclareUntil(), now) + ".", 0xFF8A5A00, 4, w,
            "Apres une guerre ou un refus, un delai protege tout le monde.");
        // Shown only when none of the three timers runs, with the count of offensive wars over 30
        // days.
        if (!belli && !perj && !noDecl) rows.text(k.font,
            "Aucun statut : ni Belliciste, ni Parjure. Guerres offensives (30 j) : " + v.offensives30d() + ".",
            0xFF7A6650, 4, w, null);
    }

    /**
     * Splits live declarations into received and sent; each button argument is the index in the
     * full declarations list, not in the filtered section, so act reads the same entry back.
     */
    private void declarations(BourgWarPacket st, long now, boolean can) {
        // The first pass only counts, so each header can show its size and an empty section is
        // skipped entirely.
        int in = 0, out = 0;
        for (BourgWarPacket.DeclarationView d : st.declarations()) {
            if (!live(d)) continue;
            if (d.received()) in++; else out++;
        }
        // Style for secondary buttons: 0 for the owner, 2 otherwise.
        int style = can ? 0 : 2;
        if (in > 0) {
            rows.section("DECLARATIONS RECUES (" + in + ")", 0xFFB0302A, "refuser ne coute rien");
            // Walks the whole list so i stays the index act expects; entries outside this section
            // are skipped.
            for (int i = 0; i < st.declarations().size(); i++) {
                BourgWarPacket.DeclarationView d = st.declarations().get(i);
                if (!d.received() || !live(d)) continue;
                // State 1 is a truce proposal and state 0 an open declaration; live accepts only
                // these two.
                boolean truce = d.state() == 1;
                boolean chest = !d.basket().isEmpty();
                // A non-empty basket set by the viewer is his own counter-offer awaiting the other
                // side, so accept and counter buttons are hidden.
                boolean waiting = d.basketByMe() && chest;
                rows.card(DiplomacyClient.name(d.otherBourg()) + " (" + DiplomacyClient.name(d.otherOwner()) + ")",
                    motive(d) + "Enjeu : " + DiplomacyClient.basketLine(d.basket()) + round(d)
                    + " · " + (truce ? "treve proposee, a lui de repondre"
                    : waiting ? "ta contre-proposition, a lui de repondre"
                    : "reponse avant " + DiplomacyClient.left(d.expires(), now)),
                    0xFF7A6650, DiplomacyClient.seal(d.bg(), d.otherBourg()),
                    DiplomacyClient.seal(d.fg(), d.otherBourg() + "#"),
                    d.retribution() ? "RETRIBUTION" : truce ? "TREVE PROPOSEE" : waiting ? "EN ATTENTE" : "",
                    d.retribution() ? 0xFFB0302A : 0xFF3E5F8F,
                    "Sans reponse dans le delai, la declaration est declinee. " + CHEST_RULE + ".");
                // Retributions cannot be answered here, and a pending truce waits for the other
                // side, so both get their card only.
                if (!d.retribution() && !truce) {
                    if (!waiting) {
                        rows.btn(chest ? "Accepter la mise" : "Accepter", can ? 1 : 2,
                            chest ? A_ACCEPT_BASKET : A_ACCEPT, i,
                            chest ? "Accepter la guerre et cette mise (deposee maintenant, la meme des deux cotes)."
                            : "Accepter la guerre pour l'honneur. Tu choisiras ensuite le creneau de chaque bataille : "
                              + DiplomacyClient.slotShort() + ".");
                    }
                    // Countering is offered only while the basket on the table is not the viewer's
                    // own.
                    if (!waiting) counterBtn(d, i, can);
                    rows.btn("Refuser", style, A_REFUSE, i, "Tu peux toujours refuser une guerre, ca ne coute rien : ni reputation, ni coeur.");
                    rows.btn("Proposer une treve", style, A_TRUCE, i, "Propose une treve de 3 jours a la place : s'il accepte, personne ne perd rien.");
                    // Registers the declarer in the block lists during this rebuild and passes his
                    // list index; a -1 result makes act ignore the click.
                    rows.btn("Ne plus me declarer", style, A_BLOCK, blockTarget(d.other(), d.otherBourgId()),
                        "Refuser et bloquer : " + DiplomacyClient.name(d.otherOwner())
                        + " ne pourra plus te declarer la guerre (reversible plus bas).");
                }
            }
        }
        // Sent declarations: a truce proposal gets accept and refuse, a counter-offer gets accept
        // and counter, and every non-truce entry can be withdrawn.
        if (out > 0) {
            rows.section("DECLARATIONS ENVOYEES (" + out + ")", 0xFFB8A27A, null);
            // Same full-list walk as above, so indexes match st.declarations().
            for (int i = 0; i < st.declarations().size(); i++) {
                BourgWarPacket.DeclarationView d = st.declarations().get(i);
                if (d.received() || !live(d)) continue;
                boolean truce = d.state() == 1;
                // The basket is a counter-offer when it is not empty and was not set by the
                // viewer.
                boolean counter = !d.basketByMe() && !d.basket().isEmpty();
                rows.card(DiplomacyClient.name(d.otherBourg()) + " (" + DiplomacyClient.name(d.otherOwner()) + ")",
                    (truce ? "propose une treve de " + d.truceDays() + " j · "
                        : counter ? "contre-propose : " + DiplomacyClient.basketLine(d.basket()) + round(d) + " · "
                        : "mise : " + DiplomacyClient.basketLine(d.basket()) + round(d) + " · en attente · ")
                    + "expire dans " + DiplomacyClient.left(d.expires(), now),
                    truce || counter ? 0xFF3E5F8F : 0xFF7A6650,
                    DiplomacyClient.seal(d.bg(), d.otherBourg()),
                    DiplomacyClient.seal(d.fg(), d.otherBourg() + "#"),
                    counter ? "CONTRE-PROPOSITION" : "", 0xFF3E5F8F, null);
                // On an outgoing declaration, state 1 means the other side proposed a truce, so
                // the declarer answers it here.
                if (truce) {
                    rows.btn("Accepter la treve", can ? 1 : 2, A_TRUCE_YES, i,
                        "Treve de " + d.truceDays() + " jours a la place de la guerre : personne ne perd rien.");
                    rows.btn("Refuser la treve", style, A_TRUCE_NO, i, "La declaration reste en attente de sa reponse.");
                } else {
                    if (counter) {
                        rows.btn("Accepter la mise", can ? 1 : 2, A_ACCEPT_BASKET, i,
                            "Accepter sa mise : la guerre commence, chacun depose la meme mise.");
                        counterBtn(d, i, can);
                    }
                    rows.btn("Retirer", style, A_WITHDRAW, i, "Retirer la declaration (le cout de la declaration n'est pas rendu).");
                }
            }
        }
    }

    /** « Contre-proposer » + le nombre de tours quand la negociation peut continuer. */
    private void counterBtn(BourgWarPacket.DeclarationView d, int i, boolean can) {
        // A cap of 0 means no round limit. Example: roundsMax 3 with round 3 is the last round and
        // disables the button; round 2 keeps it enabled.
        boolean last = d.roundsMax() > 0 && d.round() >= d.roundsMax();
        rows.btn("Contre-proposer", can && !last ? 0 : 2, A_COUNTER, i,
            last ? "Dernier tour : accepter ou refuser."
                : "Proposer un autre panier (meme mise des deux cotes ; " + d.roundsMax() + " tours au plus).");
    }

    /**
     * Round text only when more than one round is allowed; round 0 reads as 1, so roundsMax 3 with
     * round 0 gives " · Tour 1/3", and roundsMax 1 gives "".
     */
    private static String round(BourgWarPacket.DeclarationView d) {
        return d.roundsMax() > 1 ? " · Tour " + Math.max(1, d.round()) + "/" + d.roundsMax() : "";
    }

    /**
     * Only states 0 and 1 count as live; all other states are left out of counts and sections.
     */
    private static boolean live(BourgWarPacket.DeclarationView d) {
        return d.state() == 0 || d.state() == 1;
    }

    /**
     * An empty motive yields "", so the subtitle starts directly with the stake.
     */
    private static String motive(BourgWarPacket.DeclarationView d) {
        return DiplomacyClient.nz(d.motive()).isEmpty() ? "" : "« " + d.motive() + " » · ";
    }

    /**
     * Calls to arms from defensive pacts; button arguments index st.calls().
     */
    private void calls(BourgWarPacket st, long now, boolean can) {
        if (st.calls().isEmpty()) return;
        rows.section("APPELS AUX ARMES (" + st.calls().size() + ")", 0xFF4A6FA5, "pactes defensifs");
        for (int i = 0; i < st.calls().size(); i++) {
            BourgWarPacket.CallView c = st.calls().get(i);
            // The battle time is added only while still in the future; with no soldier slots the
            // viewer comes as a supporter.
            String sub = "Attaque par " + DiplomacyClient.name(c.attackerBourg())
                + (c.nextBattleAt() > now ? " · bataille " + when(c.nextBattleAt()) : "")
                + (c.soldiersAllowed() > 0 ? " · " + c.soldiersAllowed() + " soldats possibles" : " · en supporter");
            // State 1 answered yes, 2 declined; only state 0 gets answer buttons below.
            String stamp = c.state() == 1 ? "TU VIENS"
                : c.state() == 2 ? "DECLINE" : "";
            rows.card("Ton allie " + DiplomacyClient.name(c.defenderBourg()) + " t'appelle", sub,
                0xFF7A6650, DiplomacyClient.seal(c.bg(), c.defenderBourg()),
                DiplomacyClient.seal(c.fg(), c.defenderBourg() + "#"), stamp,
                c.state() == 1 ? 0xFF2E7D3A : 0xFF7A6650,
                DiplomacyClient.nz(c.chestLine()).isEmpty() ? null : c.chestLine());
            // Contributing is independent of the answer and appears whenever the call allows it.
            if (c.canContribute())
                rows.btn("Contribuer au coffre", can ? 0 : 2, A_CONTRIBUTE, i,
                    "Ajouter ta part au coffre de son camp (allies deja : "
                    + DiplomacyClient.basketLine(c.alliesSide()) + ").");
            if (c.state() == 0) {
                rows.btn("Repondre a l'appel", can ? 1 : 2, A_CALL_YES, i,
                    c.soldiersAllowed() > 0
                        ? "1 ou 2 de tes soldats rejoignent son detachement ; tu peux t'inscrire. +10 reputation si tu restes."
                        : "Sans banniere levee, tu viens en tambour et supporter.");
                rows.btn("Decliner", can ? 0 : 2, A_CALL_NO, i,
                    "Decliner ne coute pas de reputation, mais votre amitie perd un coeur.");
            }
        }
    }

    /** Ligne vivante publiee pendant une bataille par le moteur militaire. */
    private static String live(BourgWarPacket.CampaignView c) {
        // The second argument is true when the viewer defends; a null line falls back to a generic
        // text.
        String l = BattleClient.liveLine(c.warId(), !c.attacker());
        return l != null ? l : "Bataille en cours !";
    }

    /**
     * One section per campaign; button arguments index st.wars(). Ended campaigns get a result
     * card and report only; others get schedule, actions, chest, place, allies and past battles.
     */
    private void campaigns(RegisterKit k, int w, BourgWarPacket st, long now, boolean can) {
        for (int i = 0; i < st.wars().size(); i++) {
            BourgWarPacket.CampaignView c = st.wars().get(i);
            rows.section("CAMPAGNE CONTRE " + DiplomacyClient.name(c.otherBourg()).toUpperCase(Locale.ROOT),
                0xFFB0302A, c.winsMe() + " - " + c.winsThem());
            if (DiplomacyClient.ended(c)) {
                // Result from the viewer's side: 2-1 is Victoire, 1-2 Defaite honorable, equal
                // scores Paix blanche.
                String res = c.winsMe() > c.winsThem() ? "Victoire"
                    : c.winsMe() < c.winsThem() ? "Defaite honorable" : "Paix blanche";
                rows.card(res + " · " + c.winsMe() + " - " + c.winsThem() + " contre "
                    + DiplomacyClient.name(c.otherBourg()),
                    DiplomacyClient.nz(c.chestLine()).isEmpty() ? "Pour l'honneur." : c.chestLine(),
                    0xFF7A6650, DiplomacyClient.seal(c.bg(), c.otherBourg()),
                    DiplomacyClient.seal(c.fg(), c.otherBourg() + "#"), "TERMINEE",
                    c.winsMe() > c.winsThem() ? 0xFF2E7D3A : 0xFF7A6650, c.report());
                rows.text(k.font, c.report(), 0xFF7A6650, 4, w, c.report());
                continue;
            }
            // A non-negative pick index means the viewer must choose the slot of that battle; it
            // takes precedence over the next-battle line.
            int pick = DiplomacyClient.pickIndex(c);
            BourgWarPacket.BattleView next = DiplomacyClient.nextBattle(c);
            // Battle state 3 shows the live line and state 2 adds a postponed mark; with no battle
            // and no pick, the attacker is told the defender chooses.
            String nextLine = pick >= 0 ? "Creneau de la bataille " + (pick + 1) + " a choisir"
                : next != null
                    ? (next.state() == 3 ? live(c)
                        : "Prochaine bataille : " + when(next.at()) + " (dans "
                          + DiplomacyClient.left(next.at(), now) + ")"
                          + (next.state() == 2 ? " · reportee" : ""))
                : c.attacker() ? "Le defenseur choisit le creneau de la prochaine bataille"
                : "Aucune bataille a venir";
            rows.card("Toi " + c.winsMe() + " - " + c.winsThem() + " " + DiplomacyClient.name(c.otherBourg())
                + " · " + c.winsNeeded() + " victoires l'emportent", nextLine,
                pick >= 0 ? 0xFFB0302A : 0xFF7A6650,
                DiplomacyClient.seal(c.bg(), c.otherBourg()),
                DiplomacyClient.seal(c.fg(), c.otherBourg() + "#"),
                c.attacker() ? "ATTAQUANT" : "DEFENSEUR", c.attacker() ? 0xFFB0302A : 0xFF3E5F8F,
                "Au bout de 14 jours sans vainqueur (1-1 ou 0-0) : paix blanche, enjeux rendus.");
            // The label counts from 1, so pick 0 reads "bataille 1"; act recomputes the pick index
            // itself before opening the slot screen.
            if (pick >= 0) rows.btn("Choisir le creneau", can ? 1 : 2, A_SLOT, i,
                DiplomacyClient.slotShort() + " (" + DiplomacyClient.zoneLabel() + "), au moins 48 h a l'avance.");
            if (next != null) rows.btn("Guider", 0, A_GUIDE, i, "Ou se trouve la bataille (pas de teleportation : viens par la route).");
            // Only the defender may postpone, and only when the next battle allows it.
            if (next != null && next.canPostpone() && !c.attacker())
                rows.btn("Reporter", can ? 0 : 2, A_POSTPONE, i, "Une fois par bataille : 24 h plus tard, meme heure.");
            // An own pending offer replaces the peace button with a withdraw button; when the
            // other side already offered, the peace button uses style 1.
            if (c.peaceMe()) rows.btn("Retirer la paix", can ? 0 : 2, A_CANCEL_PEACE, i,
                "Tu as offert la paix blanche : a " + DiplomacyClient.name(c.otherOwner()) + " de cliquer. Ici, tu la retires.");
            else rows.btn("Paix blanche", can ? (c.peaceThem() ? 1 : 0) : 2, A_PEACE, i,
                (c.peaceThem() ? DiplomacyClient.name(c.otherOwner()) + " offre la paix blanche : accepter termine la guerre. " : "")
                + "Si vous cliquez tous les deux : remboursement moins 5 %, treve 3 jours, +1 coeur.");
            rows.btn("Se rendre", can ? 3 : 2, A_SURRENDER, i, "L'enjeu est verse a l'autre, 0 reputation perdue, treve de 7 jours.");
            if (!DiplomacyClient.nz(c.motive()).isEmpty())
                rows.text(k.font, "Motif : « " + c.motive() + " »", 0xFF3B2A1A, 4, w, null);
            // Coffre de guerre : ce qui est en jeu, l'autre mise et la part des allies.
            chest(k, w, c, i, now, can);
            rows.text(k.font, "Lieu : " + (DiplomacyClient.nz(c.place()).isEmpty() ? "la place du defenseur" : c.place())
                + " · fin de la campagne dans " + DiplomacyClient.left(c.deadline(), now), 0xFF3B2A1A, 4, w,
                "Pas de teleportation : viens par la route (« Guider » au calendrier).");
            rows.text(k.font, "Allies appeles : " + allies(c), 0xFF3B2A1A, 4, w,
                "Pactes defensifs : seuls les allies du defenseur sont appeles.");
            // Only states 4, 5 and 6 are listed: finished, interrupted and cancelled.
            for (BourgWarPacket.BattleView b : c.battles()) {
                if (b.state() != 4 && b.state() != 5
                    && b.state() != 6) continue;
                // Winner 1 counts for the attacker and any other non-zero winner for the defender;
                // e.g. winner 2 seen by a defender is a win, winner 1 seen by a defender a loss,
                // winner 0 has no outcome.
                boolean won = b.winner() != 0
                    && ((b.winner() == 1) == c.attacker());
                // The score follows the mark only for finished battles, e.g. "✔ gagnee 3-1".
                String mark = b.state() != 4
                    ? "· " + (b.state() == 5 ? "interrompue" : "annulee")
                    : b.winner() == 0 ? "· sans issue" : won ? "✔ gagnee " : "✘ perdue ";
                String score = b.state() == 4 ? b.scoreA() + "-" + b.scoreD() : "";
                rows.text(k.font, "Bataille " + (b.index() + 1) + (b.at() > 0L ? " · " + CarnetUi.day(b.at()) : "")
                    + " · " + mark + score + (DiplomacyClient.nz(b.line()).isEmpty() ? "" : " · " + b.line()),
                    b.state() == 4 && b.winner() != 0
                        ? (won ? 0xFF2E7D3A : 0xFFB0302A) : 0xFF7A6650, 10, w, DiplomacyClient.nz(b.line()).isEmpty() ? null : b.line());
            }
            if (!DiplomacyClient.nz(c.report()).isEmpty()) rows.text(k.font, c.report(), 0xFF7A6650, 4, w, c.report());
        }
    }

    /** Bloc coffre + les relances en attente + le bouton « Relancer ». */
    private void chest(RegisterKit k, int w, BourgWarPacket.CampaignView c, int i, long now, boolean can) {
        // With no stake on either side and no chest line the war is for honour only, and the rest
        // of the chest block is skipped.
        boolean honour = c.stakeMe().isEmpty() && c.stakeThem().isEmpty() && DiplomacyClient.nz(c.chestLine()).isEmpty();
        if (honour) {
            rows.text(k.font, "Enjeu : Honneur (trophee et badge, rien d'autre)", 0xFF3B2A1A, 4, w, null);
            return;
        }
        rows.text(k.font, DiplomacyClient.nz(c.chestLine()).isEmpty() ? "Coffre de guerre : ?" : c.chestLine(),
            0xFFB08A10, 4, w, CHEST_RULE + ".");
        rows.text(k.font, "Ta mise : " + DiplomacyClient.basketLine(c.stakeMe())
            + (c.depositMe() ? "" : " (pas encore deposee)"), 0xFF3B2A1A, 10, w, null);
        rows.text(k.font, "Sa mise : " + DiplomacyClient.basketLine(c.stakeThem())
            + (c.depositThem() ? "" : " (pas encore deposee)"), 0xFF3B2A1A, 10, w, null);
        // La ligne des allies n'apparait que s'ils ont mise d'un cote ou de l'autre.
        if (!c.alliesMe().isEmpty() || !c.alliesThem().isEmpty())
            rows.text(k.font, "Allies : ton camp " + DiplomacyClient.basketLine(c.alliesMe())
                + " · le sien " + DiplomacyClient.basketLine(c.alliesThem()), 0xFF3B2A1A, 10, w, null);
        rows.text(k.font, CHEST_RULE, 0xFF7A6650, 10, w, null);
        // Raise records use side 1 for the attacker and 2 for the defender.
        byte mySide = c.attacker() ? (byte) 1 : (byte) 2;
        for (BourgWarPacket.RaiseView rv : c.raises()) {
            boolean mine = rv.side() == mySide;
            String what = DiplomacyClient.basketLine(rv.lines());
            // Only a pending raise from the other side can be followed or declined; own raises and
            // settled ones are listed as text.
            if (rv.state() == 0 && !mine) {
                rows.card("Relance de " + DiplomacyClient.name(c.otherBourg()) + " : +" + what,
                    "Bataille " + (rv.battle() + 1) + " · suivre avant "
                    + (rv.callUntil() > now ? DiplomacyClient.left(rv.callUntil(), now) : "le debut"),
                    0xFFB0302A, 0, 0, "A TOI", 0xFFB0302A,
                    "Suivre : tu ajoutes la meme chose. Decliner : la relance est annulee, rien n'est perdu.");
                rows.btn("Suivre", can ? 1 : 2, A_CALL_RAISE, i, "Ajouter +" + what + " a ta mise.");
                rows.btn("Decliner", can ? 0 : 2, A_DECLINE_RAISE, i, "Refuser la relance : le coffre reste tel quel.");
            } else {
                String st = rv.state() == 0 ? "en attente de sa reponse"
                    : rv.state() == 1 ? "suivie" : "declinee";
                rows.text(k.font, (mine ? "Ta relance" : "Sa relance") + " (bataille " + (rv.battle() + 1)
                    + ") : +" + what + " · " + st, rv.state() == 2 ? 0xFF7A6650 : 0xFF3B2A1A, 10, w, null);
            }
        }
        // The raise button appears only when the campaign allows raising, after a buttons() call
        // on the rows.
        if (c.canRaise()) {
            rows.buttons();
            rows.btn("Relancer", can ? 0 : 2, A_RAISE, i,
                "Augmenter la mise avant la prochaine bataille"
                + (c.raiseUntil() > now ? " (encore " + DiplomacyClient.left(c.raiseUntil(), now) + ")" : "")
                + " ; l'autre camp suit ou decline.");
        }
    }

    /** "+lignes" de la relance en attente de l'autre camp. */
    private static String pendingRaise(BourgWarPacket.CampaignView c) {
        // Returns the first pending raise from the other side, with the same side rule as chest;
        // the fallback text covers a raise no longer pending when the click is handled.
        byte mySide = c.attacker() ? (byte) 1 : (byte) 2;
        for (BourgWarPacket.RaiseView rv : c.raises())
            if (rv.state() == 0 && rv.side() != mySide)
                return "+" + DiplomacyClient.basketLine(rv.lines());
        return "la relance";
    }

    /**
     * Ally list with ✔ for state 1, ✘ for 2 and ? otherwise; an empty list tells the attacker that
     * attackers call no one.
     */
    private static String allies(BourgWarPacket.CampaignView c) {
        if (c.allies().isEmpty()) return c.attacker() ? "aucun (l'attaquant n'appelle personne)" : "aucun";
        StringBuilder sb = new StringBuilder();
        for (BourgWarPacket.AllyView a : c.allies()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(DiplomacyClient.name(a.bourg())).append(a.state() == 1 ? " ✔"
                : a.state() == 2 ? " ✘" : " ?");
        }
        return sb.toString();
    }

    /**
     * Active truces; a truce with no other village protects against everyone.
     */
    private void truces(BourgWarPacket st, long now, boolean can) {
        if (st.truces().isEmpty()) return;
        rows.section("TREVES (" + st.truces().size() + ")", 0xFFE8E0CC, null);
        for (BourgWarPacket.TruceView t : st.truces()) {
            // Causes outside the table read as index 3; e.g. cause 7 or -1 shows "treve convenue".
            int cause = t.cause() >= 0 && t.cause() < TRUCE_CAUSE.length ? t.cause() : 3;
            rows.card(t.other() == null ? "Protege contre tous" : DiplomacyClient.name(t.otherName()),
                "fin dans " + DiplomacyClient.left(t.until(), now) + " · " + TRUCE_CAUSE[cause], 0xFF7A6650,
                t.other() == null ? 0 : DiplomacyClient.seal(-1, t.otherName()),
                t.other() == null ? 0 : DiplomacyClient.seal(-1, t.otherName() + "#"), "TREVE", 0xFF7A6650,
                "Pendant une treve, personne ne peut declarer la guerre a l'autre.");
            // Only a protect-all truce of cause 1 can be ended here, by the owner, with argument
            // 0.
            if (t.cause() == 1 && t.other() == null && st.viewerIsOwner())
                rows.btn("Relever la tete", can ? 0 : 2, A_RAISE_HEAD, 0,
                    "Retirer le drapeau blanc de ton village (possible 24 h apres la defaite).");
        }
    }

    /**
     * Indexed by the truce cause from the server; truces clamps causes outside 0 to 5.
     */
    private static final String[] TRUCE_CAUSE = {
        "apres une paix blanche", "apres une bataille", "apres une reddition",
        "treve convenue", "decision du staff", "allie combattant" };

    /** Villages Parjure des autres : retribution sans accord (menu Guerre). */
    private void retributions(BourgWarPacket st, boolean can) {
        // Without the treaties board nothing is listed; rebuild has already asked for it.
        BourgTreatiesPacket b = DiplomacyClient.board();
        if (b == null) return;
        // The viewer's own name keeps his own villages out, compared case-insensitively with each
        // line's owner.
        String me = Minecraft.getInstance().getUser().getName();
        long now = System.currentTimeMillis();
        // Keeps Parjure lines (kind 2) still running, at most 8; retrib is refilled on each
        // rebuild, so button indexes match this list.
        for (BourgTreatiesPacket.StatusLine l : b.statuses())
            if (l.kind() == 2 && l.until() > now
                && !me.equalsIgnoreCase(DiplomacyClient.nz(l.owner())) && retrib.size() < 8)
                retrib.add(l);
        if (retrib.isEmpty()) return;
        // A Retribution also needs a raised banner (state 2); without it the button gets style 2
        // and says why.
        boolean raised = st.banner() != null && st.banner().state() == 2;
        rows.section("PARJURES (" + retrib.size() + ")", 0xFFB0302A, "retribution sans accord");
        for (int i = 0; i < retrib.size(); i++) {
            BourgTreatiesPacket.StatusLine l = retrib.get(i);
            rows.card(DiplomacyClient.name(l.bourg()) + " (" + DiplomacyClient.name(l.owner()) + ")",
                "Parjure encore " + DiplomacyClient.left(l.until(), now) + " : il a attaque un ancien allie.",
                0xFF7A6650, DiplomacyClient.seal(-1, l.bourg()),
                DiplomacyClient.seal(-1, l.bourg() + "#"), "PARJURE", 0xFFB0302A, null);
            // The argument indexes retrib, which act reads back.
            rows.btn("Retribution", can && raised ? 3 : 2, A_RETRIB, i,
                !raised ? "Il faut ta banniere de guerre levee."
                    : "Lui declarer une Retribution : sans cout, sans delai, sans son accord.");
        }
    }

    /** Ne-plus-me-declarer / re-autoriser (menu Guerre). */
    private void blocks(RegisterKit k, int w, BourgWarPacket st, boolean can) {
        // on garde une liste de blocages deja connus du joueur (candidats + declarations en attente)
        for (BourgWarPacket.CandidateView c : st.candidates()) blockTarget(c.owner(), c.bourgId());
        // Candidates join the declarers already registered by declarations, within the 8-entry
        // cap; with no known owner the section is omitted.
        if (blockIds.isEmpty()) return;
        rows.section("NE PLUS ME DECLARER", 0xFFB8A27A, null);
        rows.text(k.font, "Bloquer un proprietaire : il ne peut plus te declarer la guerre tant que tu ne le debloques pas.",
            0xFF7A6650, 0, w, null);
        for (int i = 0; i < blockIds.size(); i++) {
            String n = "?";
            // Name lookup by bourg id; a declaration match overrides a candidate match, and "?"
            // stays when neither has it.
            for (BourgWarPacket.CandidateView c : st.candidates())
                if (c.bourgId() == blockBourgs.get(i)) n = DiplomacyClient.name(c.name()) + " (" + DiplomacyClient.name(c.ownerName()) + ")";
            for (BourgWarPacket.DeclarationView d : st.declarations())
                if (d.otherBourgId() == blockBourgs.get(i)) n = DiplomacyClient.name(d.otherBourg()) + " (" + DiplomacyClient.name(d.otherOwner()) + ")";
            rows.card(n, "", 0xFF7A6650, 0, 0, "", 0, null);
            // Both buttons carry the entry index into blockIds and blockBourgs, read back by act.
            rows.btn("Bloquer", can ? 0 : 2, A_BLOCK, i, "Il ne pourra plus te declarer la guerre.");
            rows.btn("Debloquer", can ? 0 : 2, A_UNBLOCK, i, "Il pourra de nouveau te declarer la guerre.");
        }
    }
    /** Memorise l'id d'un demandeur (pour bloquer depuis le menu) ; -1 si inconnu ou si la liste est pleine. */
    private int blockTarget(UUID owner, int bourgId) {
        // A null owner cannot be blocked and gets -1.
        if (owner == null) return -1;
        // A repeated owner reuses his index, so an owner seen with two villages keeps the first
        // bourg id.
        int i = blockIds.indexOf(owner);
        if (i >= 0) return i;
        // At most 8 owners are kept; later ones get -1, which act rejects.
        if (blockIds.size() >= 8) return -1;
        blockIds.add(owner);
        blockBourgs.add(bourgId);
        return blockIds.size() - 1;
    }

    /**
     * Recent battle lines, each also used as its own tooltip.
     */
    private void history(RegisterKit k, int w, BourgWarPacket st) {
        if (st.history().isEmpty()) return;
        rows.section("DERNIERES BATAILLES", 0xFFB8A27A, null);
        for (String h : st.history()) rows.text(k.font, h, 0xFF7A6650, 4, w, h);
    }

    /**
     * Always drawn; the first failing reason disables the declare button and replaces the
     * subtitle.
     */
    private void declare(BourgWarPacket st, boolean on, boolean can) {
        rows.section("DECLARER UNE GUERRE", 0xFFB0302A, "chaque guerre doit etre acceptee");
        // Falls back to NONE, so a missing page or banner fails the raised-banner check.
        BourgWarPacket.BannerView b = st != null && st.banner() != null ? st.banner() : BourgWarPacket.BannerView.NONE;
        // Order: owner, wars open, banner raised, then flag 32, whose text covers conditions,
        // delays and statuses.
        String why = !can ? "Seul le proprietaire du village declare une guerre."
            : !on ? "Les guerres ne sont pas ouvertes sur ce serveur."
            : b.state() != 2 ? "Il faut d'abord lever ta banniere de guerre (72 h)."
            : !DiplomacyClient.flag(st, 32) ? "Pas de declaration possible pour l'instant (conditions, delai ou statut)." : null;
        rows.card("3 etapes : adversaire, motif et enjeu, envoi",
            why != null ? why : "Le defenseur choisit le creneau ; il peut refuser sans rien perdre.",
            why != null ? 0xFF8A5A00 : 0xFF7A6650, 0, 0, "", 0, null);
        rows.btn("Declarer...", why == null ? 3 : 2, A_DECLARE, 0, why != null ? why
            : "Ouvre l'assistant de declaration. Cout : "
              + (st == null || st.declarationCost().isEmpty() ? "aucun" : DiplomacyClient.basketLine(st.declarationCost())) + ", jamais rendu.");
    }

    /**
     * Dispatches a clicked button; arg is the value the button was built with. Nothing happens
     * before a page has been loaded.
     */
    void act(int action, int arg) {
        // Reads the last rebuild's snapshot so the index matches the list the buttons were drawn
        // from.
        BourgWarPacket st = built;
        if (st == null) return;
        int id = screen.bourgId();
        Minecraft mc = Minecraft.getInstance();
        switch (action) {
            // Argument 1 raises after a confirmation explaining the rules; any other value lowers
            // after its own confirmation.
            case A_BANNER -> {
                if (arg == 1) mc.setScreen(new WarConfirmScreen(screen,
                    "Lever la banniere de guerre ?", new String[]{
                        "Les proprietaires qui ont leve la banniere pourront te proposer des batailles.",
                        "Rien ne sera jamais casse : ni bloc, ni habitant, ni objet hors de l'enjeu accepte.",
                        "Tu choisis l'heure. Tu peux refuser chaque declaration, ca ne coute rien.",
                        "Elle s'active dans 72 h, pour tous tes villages. La baisser prendra 7 jours."},
                    "J'ai compris", "Lever la banniere", () -> DiplomacyClient.war(id, (byte) 1,
                        null, 0, 0L, 1, 0, "")));
                else mc.setScreen(new WarConfirmScreen(screen, "Baisser la banniere de guerre ?",
                    new String[]{"Elle sera baissee dans 7 jours ; d'ici la, les regles de la banniere levee s'appliquent.",
                        "Impossible pendant une declaration en attente ou une guerre."}, null, "Baisser",
                    () -> DiplomacyClient.war(id, (byte) 3, null, 0, 0L, 0, 0, "")));
            }
            // Argument 1 comes from the raising state's cancel button, 0 from the lowering state's
            // keep button; each sends its own request code.
            case A_BANNER_CANCEL -> DiplomacyClient.war(id, arg == 1 ? (byte) 2 : (byte) 4,
                null, 0, 0L, 0, 0, "");
            // Shared path for declaration answers: the index is checked against the snapshot, then
            // mapped to a request code, with withdraw as the fallback 7.
            case A_ACCEPT, A_REFUSE, A_WITHDRAW, A_TRUCE, A_TRUCE_YES, A_TRUCE_NO -> {
                if (arg < 0 || arg >= st.declarations().size()) return;
                BourgWarPacket.DeclarationView d = st.declarations().get(arg);
                byte a = (byte) (action == A_ACCEPT ? 8
                    : action == A_REFUSE ? 9
                    : action == A_TRUCE ? 10
                    : action == A_TRUCE_YES ? 11
                    : action == A_TRUCE_NO ? 12 : 7);
                // Accepting and withdrawing go through a confirmation; refusing and the truce
                // answers are sent at once.
                if (action == A_ACCEPT) {
                    mc.setScreen(new WarConfirmScreen(screen,
                        "Accepter la guerre de " + DiplomacyClient.name(d.otherBourg()) + " ?",
                        new String[]{"Campagne : 2 batailles gagnees l'emportent, 14 jours au plus ; sinon paix blanche.",
                            "Tu choisis le creneau de chaque bataille : " + DiplomacyClient.slotShort()
                                + " (" + DiplomacyClient.zoneLabel() + ").",
                            "Enjeu : " + DiplomacyClient.basketLine(d.basket())
                                + (d.basket().isEmpty() ? "." : " : ta mise est deposee maintenant."),
                            "Une bataille ne casse jamais rien. Perdre loyalement ne coute pas de reputation."},
                        null, "Accepter", () -> DiplomacyClient.war(id, a, d.other(), d.id(), 0L, 0, 0, "")));
                    return;
                }
                if (action == A_WITHDRAW) {
                    mc.setScreen(new WarConfirmScreen(screen, "Retirer la declaration ?",
                        new String[]{"La declaration contre " + DiplomacyClient.name(d.otherBourg()) + " est annulee.",
                            "Le cout de la declaration (" + DiplomacyClient.costLine() + ") n'est jamais rendu."},
                        null, "Retirer", () -> DiplomacyClient.war(id, a, d.other(), d.id(), 0L, 0, 0, "")));
                    return;
                }
                // A truce proposal sends 3 days, matching the three-day truce named in its button
                // tooltip.
                DiplomacyClient.war(id, a, d.other(), d.id(), 0L, action == A_TRUCE ? 3 : 0, 0, "");
            }
            case A_SLOT -> {
                if (arg < 0 || arg >= st.wars().size()) return;
                BourgWarPacket.CampaignView c = st.wars().get(arg);
                // Re-reads the pick index; if no battle needs a slot any more, nothing opens.
                int battle = DiplomacyClient.pickIndex(c);
                if (battle < 0) return;
                // The slot screen returns the chosen epoch time, sent with the battle index.
                mc.setScreen(new WarSlotScreen(screen, DiplomacyClient.name(c.otherBourg()), battle,
                    c.deadline(), when -> DiplomacyClient.war(id, (byte) 15, c.other(), c.warId(), when, battle, 0, "")));
            }
            // Postpones the next battle by its index; nothing is sent when no battle is scheduled.
            case A_POSTPONE -> {
                if (arg < 0 || arg >= st.wars().size()) return;
                BourgWarPacket.CampaignView c = st.wars().get(arg);
                BourgWarPacket.BattleView next = DiplomacyClient.nextBattle(c);
                if (next != null) DiplomacyClient.war(id, (byte) 16, c.other(), c.warId(),
                    0L, next.index(), 0, "");
            }
            case A_GUIDE -> {
                if (arg < 0 || arg >= st.wars().size()) return;
                BourgWarPacket.CampaignView c = st.wars().get(arg);
                DiplomacyClient.war(id, (byte) 23, c.other(), c.warId(), 0L, 0, 0, "");
            }
            case A_PEACE, A_CANCEL_PEACE -> {
                if (arg < 0 || arg >= st.wars().size()) return;
                BourgWarPacket.CampaignView c = st.wars().get(arg);
                boolean cancel = action == A_CANCEL_PEACE;
                // Accepting a peace already offered ends the war, so it is confirmed first; a new
                // offer or a withdrawal is sent directly.
                if (!cancel && c.peaceThem()) {
                    mc.setScreen(new WarConfirmScreen(screen, "Accepter la paix blanche ?",
                        new String[]{DiplomacyClient.name(c.otherOwner()) + " l'a deja offerte : accepter TERMINE la guerre maintenant.",
                            "Chacun reprend sa mise moins 5 %, treve de " + TRUCE_DAYS + " jours, +1 coeur."},
                        null, "Paix blanche", () -> DiplomacyClient.war(id, (byte) 17, c.other(), c.warId(), 0L, 0, 0, "")));
                } else DiplomacyClient.war(id, cancel ? (byte) 18 : (byte) 17, c.other(), c.warId(), 0L, 0, 0, "");
            }
            // Surrender always asks first; the text names the chest or Honneur.
            case A_SURRENDER -> {
                if (arg < 0 || arg >= st.wars().size()) return;
                BourgWarPacket.CampaignView c = st.wars().get(arg);
                mc.setScreen(new WarConfirmScreen(screen, "Se rendre a " + DiplomacyClient.name(c.otherBourg()) + " ?",
                    new String[]{(DiplomacyClient.nz(c.chestLine()).isEmpty() ? "Le coffre de guerre (Honneur)" : c.chestLine()) + " · il va a l'autre camp.",
                        "Aucune reputation perdue. Une treve de 7 jours commence."},
                    null, "Se rendre", () -> DiplomacyClient.war(id, (byte) 19, c.other(), c.warId(), 0L, 1, 0, "")));
            }
            // Opens the declaration wizard with the whole snapshot.
            case A_DECLARE -> mc.setScreen(new WarDeclareScreen(screen, id, st));
            // Answering yes is immediate; declining costs a heart, so it is confirmed first. Both
            // target the defender of the call.
            case A_CALL_YES, A_CALL_NO -> {
                if (arg < 0 || arg >= st.calls().size()) return;
                BourgWarPacket.CallView c = st.calls().get(arg);
                if (action == A_CALL_YES) DiplomacyClient.war(id, (byte) 20, c.defender(), c.warId(), 0L, 0, 0, "");
                else mc.setScreen(new WarConfirmScreen(screen,
                    "Decliner l'appel de " + DiplomacyClient.name(c.defenderBourg()) + " ?",
                    new String[]{"Aucune reputation perdue.", "Votre amitie perd un coeur."}, null, "Decliner",
                    () -> DiplomacyClient.war(id, (byte) 21, c.defender(), c.warId(), 0L, 0, 0, "")));
            }
            // Following a raise is confirmed with the pending amount from pendingRaise; declining
            // is sent directly.
            case A_CALL_RAISE, A_DECLINE_RAISE -> {
                if (arg < 0 || arg >= st.wars().size()) return;
                BourgWarPacket.CampaignView c = st.wars().get(arg);
                if (action == A_CALL_RAISE)
                    mc.setScreen(new WarConfirmScreen(screen, "Suivre la relance ?",
                        new String[]{"Tu ajoutes " + pendingRaise(c) + " a ta mise, comme "
                            + DiplomacyClient.name(c.otherBourg()) + ".", CHEST_RULE + "."},
                        null, "Suivre", () -> DiplomacyClient.war(id, (byte) 27, c.other(), c.warId(), 0L, 0, 0, "")));
                else DiplomacyClient.war(id, (byte) 28, c.other(), c.warId(), 0L, 0, 0, "");
            }
            // Opens a basket editor with the stake catalogue and a cap multiplier of at least 1;
            // the chosen basket goes with the raise request.
            case A_RAISE -> {
                if (arg < 0 || arg >= st.wars().size()) return;
                BourgWarPacket.CampaignView c = st.wars().get(arg);
                mc.setScreen(new WarBasketScreen(screen, "Relancer contre " + DiplomacyClient.name(c.otherBourg()),
                    new String[]{(DiplomacyClient.nz(c.chestLine()).isEmpty() ? "Coffre actuel : Honneur" : c.chestLine()) + ".",
                        "Ce que tu ajoutes avant la prochaine bataille ; l'autre camp suit (la meme chose) ou decline.",
                        CHEST_RULE + "."}, st.stakes(), Math.max(1, c.capMult()), List.of(), "Relancer",
                    b -> DiplomacyClient.war(id, (byte) 26, c.other(), c.warId(), 0L, 0, 0, "", b)));
            }
            // The contribution basket opens with multiplier 0 and no preset; its text says the
            // server caps the share.
            case A_CONTRIBUTE -> {
                if (arg < 0 || arg >= st.calls().size()) return;
                BourgWarPacket.CallView c = st.calls().get(arg);
                mc.setScreen(new WarBasketScreen(screen, "Contribuer au coffre de " + DiplomacyClient.name(c.defenderBourg()),
                    new String[]{"Mise de son camp : " + DiplomacyClient.basketLine(c.sideStake())
                        + " · allies : " + DiplomacyClient.basketLine(c.alliesSide()) + ".",
                        "Ta part est limitee par la mise de son camp (le serveur verifie). Elle suit le sort de son camp.",
                        CHEST_RULE + "."}, st.stakes(), 0, List.of(), "Contribuer",
                    b -> DiplomacyClient.war(id, (byte) 29, c.defender(), c.warId(), 0L, 2, 0, "", b)));
            }
            // The counter-offer basket starts from the basket on the table, with a multiplier of
            // at least 1.
            case A_COUNTER -> {
                if (arg < 0 || arg >= st.declarations().size()) return;
                BourgWarPacket.DeclarationView d = st.declarations().get(arg);
                mc.setScreen(new WarBasketScreen(screen, "Contre-proposer a " + DiplomacyClient.name(d.otherBourg()),
                    new String[]{"Sur la table : " + DiplomacyClient.basketLine(d.basket()) + round(d) + ".",
                        "La meme mise des deux cotes, deposee a l'acceptation.", CHEST_RULE + "."},
                    st.stakes(), Math.max(1, d.capMult()), d.basket(), "Envoyer",
                    b -> DiplomacyClient.war(id, (byte) 24, d.other(), d.id(), 0L, 0, 0, "", b)));
            }
            // Accepting a basket always asks first, since the stake is taken at once.
            case A_ACCEPT_BASKET -> {
                if (arg < 0 || arg >= st.declarations().size()) return;
                BourgWarPacket.DeclarationView d = st.declarations().get(arg);
                mc.setScreen(new WarConfirmScreen(screen,
                    "Accepter la mise de " + DiplomacyClient.name(d.otherBourg()) + " ?",
                    new String[]{"Mise de chaque camp : " + DiplomacyClient.basketLine(d.basket())
                        + " (prise maintenant dans ton inventaire / tes clefs).", CHEST_RULE + ".",
                        "Campagne : 2 batailles gagnees l'emportent, 14 jours au plus ; une bataille ne casse jamais rien."},
                    null, "Accepter la mise",
                    () -> DiplomacyClient.war(id, (byte) 25, d.other(), d.id(), 0L, 0, 0, "")));
            }
            // Claims the chest for the screen's village; the button argument is ignored.
            case A_CLAIM -> DiplomacyClient.claimChest(id);
            // Targets the Parjure village by bourg id, with no owner id and the fixed motive text.
            case A_RETRIB -> {
                if (arg < 0 || arg >= retrib.size()) return;
                BourgTreatiesPacket.StatusLine l = retrib.get(arg);
                mc.setScreen(new WarConfirmScreen(screen,
                    "Retribution contre " + DiplomacyClient.name(l.bourg()) + " ?",
                    new String[]{DiplomacyClient.name(l.owner()) + " est Parjure : il a attaque un ancien allie.",
                        "La Retribution n'a ni cout ni delai, et il ne peut pas la refuser.",
                        "Une bataille ne casse jamais rien. Enjeu : l'honneur."},
                    null, "Retribution", () -> DiplomacyClient.war(id, (byte) 6,
                        null, l.bourgId(), 0L, 0, 0, "Retribution")));
            }
            // Sends the screen's own village id as the target.
            case A_RAISE_HEAD -> DiplomacyClient.war(id, (byte) 22, null, id, 0L, 0, 0, "");
            // arg indexes blockIds and blockBourgs; unblocking is immediate, blocking is confirmed
            // first.
            case A_BLOCK, A_UNBLOCK -> {
                if (arg < 0 || arg >= blockIds.size()) return;
                UUID other = blockIds.get(arg);
                if (action == A_UNBLOCK) {
                    DiplomacyClient.war(id, (byte) 14, other, blockBourgs.get(arg), 0L, 0, 0, "");
                    return;
                }
                mc.setScreen(new WarConfirmScreen(screen, "Ne plus etre declare par ce proprietaire ?",
                    new String[]{"Il ne pourra plus te declarer la guerre tant que tu ne le debloques pas.",
                        "Une declaration de sa part en attente est refusee (sans rien perdre)."},
                    null, "Bloquer", () -> DiplomacyClient.war(id, (byte) 13, other, blockBourgs.get(arg), 0L, 0, 0, "")));
            }
            default -> { }
        }
    }
}
