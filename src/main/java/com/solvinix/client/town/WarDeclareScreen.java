/*
 * Walks the player through declaring war in three steps: pick an opponent from the packet's
 * candidates, write a motive and choose an honour or chest stake, then read a plain recap before
 * sending. The constructor orders and caps the candidates. init lays out the panel and rebuilds
 * the motive field, and cut precomputes the shortened row texts and recap lines that render draws.
 * Clicks go through the RegisterKit hit table: the motive field and the basket get the first
 * chance, then action codes change the step, pick a row, switch the stake or send through
 * DiplomacyClient.war and return to the previous screen.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.BourgWarPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * La déclaration de guerre, de bout en bout. Trois gestes. D'abord
 * l'adversaire : les permis en tête, les autres ensuite avec la raison du
 * refus. Ensuite le motif et l'enjeu : l'honneur, ou le coffre de guerre, dont
 * la mise se règle à l'acceptation. Enfin la version froide de ce qui part,
 * écrite avant le clic, le coût d'entrée encaissé tout de suite et jamais
 * rendu, et le rappel du droit au refus. Le créneau ne se choisit pas ici :
 * c'est le défenseur, à la réception. Tant qu'une étape n'est pas valide, le
 * bouton reste bloqué et sa bulle dit pourquoi.
 */
final class WarDeclareScreen extends Screen {

    /**
     * Action codes stored in the kit's hit table during render and read back in mouseClicked,
     * where each code is first offered to basket.act.
     */
    private static final int A_PICK = 1, A_NEXT = 2, A_BACK = 3;
    private static final int A_STAKE = 4, A_ITEM = 5, A_MINUS = 6, A_PLUS = 7, A_SEND = 8;

    /**
     * Hard cap on listed opponents; the row loop in pageOpponent can stop earlier when a row would
     * reach the footer.
     */
    private static final int MAX_CANDIDATES = 8;
    private static final int ROW_H = 24;
    private static final String[] STEPS =
            {"1 · Adversaire", "2 · Motif et enjeu", "3 · Envoyer"};
    /**
     * Values written by the stake buttons' argument; honour is the default, so an untouched screen
     * never sends a basket.
     */
    private static final int STAKE_HONOUR = 0, STAKE_CHEST = 1;

    private final Screen back;
    private final int bourgId;
    private final BourgWarPacket st;
    /**
     * Collects hit areas and tooltips while a frame is drawn; mouseClicked looks clicks up in what
     * the last frame recorded.
     */
    private final RegisterKit kit = new RegisterKit();

    /** Permises d'abord, refusées ensuite, huit au plus. */
    private final List<BourgWarPacket.CandidateView> list = new ArrayList<>();
    /**
     * Parallel to list and filled by cut, so they stay empty until init has a font.
     */
    private String[] names = new String[0];
    private String[] subs = new String[0];

    /**
     * Recap lines for step 2, rebuilt by cut whenever the step advances or goes back.
     */
    private String[] recap = new String[0];

    /**
     * Step runs 0 to 2; picked indexes list and stays -1 until a permitted row is clicked.
     */
    private int step = 0;
    private int picked = -1;
    private int stake = STAKE_HONOUR;

    /**
     * Built lazily for the picked opponent; basketFor records which index it was built for, so a
     * repeated pick keeps the same basket.
     */
    private WarBasket basket;
    private int basketFor = -1;

    /**
     * Panel bounds, set in init and used for layout and clipping.
     */
    private int px0, py0, px1, py1;
    private EditBox motive;

    WarDeclareScreen(Screen back, int bourgId, BourgWarPacket st) {
        super(Component.literal("Declarer une guerre"));
        this.back = back;
        this.bourgId = bourgId;
        this.st = st;
        // Two passes keep permitted candidates first, each group in packet order; with ten
        // permitted candidates only the first eight show and no refused one does.
        for (BourgWarPacket.CandidateView c : st.candidates()) if (ok(c) && list.size() < MAX_CANDIDATES) list.add(c);
        for (BourgWarPacket.CandidateView c : st.candidates()) if (!ok(c) && list.size() < MAX_CANDIDATES) list.add(c);
    }

    private static boolean ok(BourgWarPacket.CandidateView c) {
        // A null or empty refusal means the opponent may be chosen.
        return c.refusal() == null || c.refusal().isEmpty();
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because render paints the backdrop itself with Hud.renderPanelBackground.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        super.init();
        // Width capped at 440 with 16 px margins; a 400 px wide window gives w = 368 and px0 = 16.
        int w = Math.min(440, width - 32);
        int h = Math.min(height - 8, 262);
        px0 = (width - w) / 2;
        px1 = px0 + w;
        py0 = (height - h) / 2;
        py1 = py0 + h;

        // init runs again on resize, so the text already typed is carried into the new EditBox.
        String typed = motive != null ? motive.getValue() : "";
        motive = new EditBox(font, px0 + 12, py0 + 52, w - 24, 14, Component.literal("Motif"));
        motive.setMaxLength(60);
        motive.setHint(Component.literal("ex. : « Pour l'honneur du Fanion ! »"));
        motive.setValue(typed);
        addWidget(motive);
        // The basket gets init again so it lays itself out with the current font.
        if (basket != null) basket.init(font);
        // Row and recap texts depend on font and panel width, so they are cut again after every
        // layout.
        cut();
    }

    private void ensureBasket() {
        // Out-of-range picks are ignored.
        if (picked < 0 || picked >= list.size()) return;
        // A new pick replaces the basket but carries the previous contents over; the cap
        // multiplier is at least 1.
        if (basketFor == picked && basket != null) return;
        basketFor = picked;
        basket = new WarBasket(st.stakes(), Math.max(1, list.get(picked).capMult()),
                basket != null ? basket.basket() : List.of());
        basket.init(font);
    }

    private void cut() {
        // Text width left after the panel margins and the space before text at x + 18, where the
        // seal is drawn.
        int tw = px1 - px0 - 24 - 22;
        names = new String[list.size()];
        subs = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            BourgWarPacket.CandidateView c = list.get(i);
            names[i] = Ui.ellipsize(font, DiplomacyClient.name(c.name()) + " (" + DiplomacyClient.name(c.ownerName()) + ")", tw);
            // Ferveur clamped to 0..5 before indexing FERVOUR; 7 reads entry 5 and -1 reads entry
            // 0.
            String rival = BourgRivalPage.FERVOUR[Math.max(0, Math.min(5, c.ferveur()))];
            subs[i] = Ui.ellipsize(font, ok(c)
                    ? "Rivalite : " + rival + " · banniere levee · plafond du coffre "
                    + DiplomacyClient.multLabel(c.capMult())
                    : c.refusal(), tw);
        }

        // La version froide : tout ce qui part, avant le clic, le refus compris.
        List<String> lines = new ArrayList<>();
        // With no valid pick the opponent is shown as "?".
        BourgWarPacket.CandidateView c = picked >= 0 && picked < list.size() ? list.get(picked) : null;
        lines.add("Adversaire : " + (c == null ? "?" : DiplomacyClient.name(c.name())
                + " (" + DiplomacyClient.name(c.ownerName()) + ")"));
        lines.add("Motif : « " + motive.getValue().trim() + " »");
        // chest() also needs a non-empty, available basket, so a chest stake with an empty basket
        // is described as honour here.
        lines.add("Enjeu propose : " + (chest()
                ? DiplomacyClient.basketLine(basket.basket()) + " (meme mise de son cote)"
                : "Honneur (trophee et badge, rien d'autre)"));
        if (chest()) lines.add("• Il peut accepter la mise ou contre-proposer (3 tours au plus).");
        // An empty declaration cost is written as "aucun".
        lines.add("! Cout : " + (st.declarationCost().isEmpty() ? "aucun" : DiplomacyClient.basketLine(st.declarationCost()))
                + " pris maintenant, JAMAIS rendu, meme s'il refuse.");
        lines.add("• Le defenseur choisit le creneau : " + DiplomacyClient.slotShort()
                + " (" + DiplomacyClient.zoneLabel() + ").");
        lines.add("• Il peut refuser, ca ne lui coute rien. Sans reponse en 48 h : declinee.");
        lines.add("• Campagne : 2 batailles gagnees l'emportent, 14 jours au plus.");
        lines.add("• Victoire : tout le coffre moins 10 % · paix blanche : remboursement moins 5 %.");
        recap = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++)
            recap[i] = Ui.ellipsize(font, lines.get(i), px1 - px0 - 24);
    }

    private boolean chest() {
        // The same test decides both the recap wording and whether a basket is sent.
        return stake == STAKE_CHEST && basket != null && basket.available() && !basket.empty();
    }

    /**
     * Step 2 is valid only if steps 0 and 1 both are, so sending rechecks the pick and the motive.
     */
    private boolean valid(int s) {
        switch (s) {
            case 0: return picked >= 0 && picked < list.size() && ok(list.get(picked));
            // The trimmed motive needs at least 3 characters; a chest stake also needs a non-empty
            // basket whose error text is empty.
            case 1: return motive.getValue().trim().length() >= 3
                    && (stake == STAKE_HONOUR || (basket != null && !basket.empty() && basket.error().isEmpty()));
            default: // 2
                return valid(0) && valid(1);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        Hud.renderPanelBackground(this, g);
        kit.begin(font, mouseX, mouseY);
        CarnetUi.paper(g, px0, py0, px1, py1);
        int x = px0 + 12;
        int w = px1 - px0 - 24;
        int y = kit.section(g, x, py0 + 8, w, "DECLARER UNE GUERRE", -5230550, STEPS[step], -8755632);
        // The field is added with addWidget, not as a renderable, so pageMotive draws it and
        // visibility limits it to step 1.
        motive.visible = step == 1;

        switch (step) {
            case 0 -> pageOpponent(g, x, y, w);
            case 1 -> pageMotive(g, x, y, w, mouseX, mouseY, pt);
            default -> {
                for (String l : recap) {
                    // The first character picks the colour: "!" for the cost line, "•" for the
                    // notes, plain text otherwise.
                    kit.ink(g, l, x, y, l.startsWith("!") ? -5230550 : l.startsWith("•") ? -8755632 : -12899814);
                    y += 12;
                }
            }
        }

        int fy = py1 - 20;
        String next = step == 2 ? "Envoyer la declaration" : "Suivant ▶";
        int nw = kit.buttonW(next);
        int bw = kit.buttonW(step == 0 ? "Annuler" : "◀ Retour");
        // When the step is invalid the button shows the first unmet reason: no opponent, then a
        // short motive, then the basket.
        boolean ok = valid(step);
        kit.button(g, px1 - 12 - nw, fy, nw, next, ok ? (step == 2 ? 3 : 1) : 2, step == 2 ? A_SEND : A_NEXT, 0,
                ok ? null : step == 0 ? "Choisis un adversaire possible."
                        : motive.getValue().trim().length() < 3 ? "Ecris un motif (3 lettres au moins)."
                        : "Remplis le panier, ou choisis Honneur.");
        kit.button(g, px1 - 12 - nw - 6 - bw, fy, bw, step == 0 ? "Annuler" : "◀ Retour", 0, A_BACK, 0, null);

        // super.render runs before the tooltip so the tooltip stays on top.
        super.render(g, mouseX, mouseY, pt);
        CarnetUi.tip(g, font, mouseX, mouseY, width, kit.tip, null);
    }

    private void pageOpponent(GuiGraphics g, int x, int y, int w) {
        if (list.isEmpty()) {
            kit.ink(g, "Aucun adversaire possible pour l'instant.", x, y, -12899814);
            kit.ink(g, "Il faut une rivalite « Rivaux » (ferveur 3) avec un proprietaire", x, y + 12, -8755632);
            kit.ink(g, "qui a lui aussi leve sa banniere de guerre.", x, y + 22, -8755632);
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            BourgWarPacket.CandidateView c = list.get(i);
            boolean ok = ok(c);
            int ry = y + i * ROW_H;
            // Rows stop before reaching 24 px above the panel bottom, so none overlaps the footer
            // buttons.
            if (ry + ROW_H > py1 - 24) break;
            boolean sel = i == picked;
            g.fill(x, ry, x + w, ry + ROW_H - 2, sel ? 0xFFF3DF9E : (ok ? 0xFFFBF4E2 : 0xFFEFE4C9));
            RegisterKit.frame(g, x, ry, x + w, ry + ROW_H - 2, sel ? -5230550 : -4676998);
            // The name picks the seal colours; the "#" suffix makes the foreground seed differ
            // from the background one.
            int bgSeal = DiplomacyClient.seal(c.bg(), c.name());
            int fgSeal = DiplomacyClient.seal(c.fg(), c.name() + "#");
            // Two overlapping rectangles make a rounded seal, with a small foreground square drawn
            // over them.
            g.fill(x + 5, ry + 5, x + 12, ry + 12, bgSeal);
            g.fill(x + 4, ry + 6, x + 13, ry + 11, bgSeal);
            g.fill(x + 7, ry + 7, x + 10, ry + 10, fgSeal);
            kit.ink(g, names[i], x + 18, ry + 3, ok ? -12899814 : -5728128);
            kit.ink(g, subs[i], x + 18, ry + 12, ok ? -13730502 : -5230550);
            // Only permitted rows are clickable; refused rows show their refusal as a tooltip.
            if (ok) kit.hit(x, ry, w, ROW_H - 2, A_PICK, i);
            else kit.tipIf(x, ry, w, ROW_H - 2, c.refusal());
        }
    }

    private void pageMotive(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY, float pt) {
        kit.ink(g, "Motif (affiche au tableau des traites, 60 caracteres) :", x, y, -12899814);
        // The field follows the section layout, so it is moved and resized on every frame.
        motive.setX(x);
        motive.setY(y + 11);
        motive.setWidth(w);
        motive.render(g, mouseX, mouseY, pt);
        int sy = kit.section(g, x, y + 32, w, "ENJEU", -3562969);
        int hw = kit.buttonW("Honneur");
        int cw = kit.buttonW("Coffre de guerre");
        kit.button(g, x, sy, hw, "Honneur", stake == STAKE_HONOUR ? 1 : 0, A_STAKE, STAKE_HONOUR,
                "Un trophee et un badge, rien d'autre.");
        // The chest button stays disabled until a pick has created a basket and the basket reports
        // itself available.
        boolean chest = basket != null && basket.available();
        kit.button(g, x + hw + 4, sy, cw, "Coffre de guerre", !chest ? 2 : stake == STAKE_CHEST ? 1 : 0,
                A_STAKE, STAKE_CHEST, chest
                        ? "Chacun depose la meme mise a l'acceptation. Victoire : tout le coffre moins 10 %. Paix blanche : chacun reprend sa mise moins 5 %."
                        : "Pas de coffre de guerre sur ce serveur.");
        sy += 18;
        if (stake == STAKE_CHEST && chest) {
            basket.render(g, kit, x, sy, w, mouseX, mouseY, pt);
        } else {
            kit.ink(g, "Rien d'autre n'est jamais en jeu : ni claim, ni habitant, ni batiment.", x, sy + 2, -8755632);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The motive field gets clicks first, and taking focus also takes it away from the basket.
        if (step == 1 && motive.mouseClicked(mouseX, mouseY, button)) {
            setFocused(motive);
            if (basket != null) basket.unfocus();
            return true;
        }
        if (step == 1 && stake == STAKE_CHEST && basket != null
                && basket.mouseClicked(mouseX, mouseY, button)) {
            motive.setFocused(false);
            return true;
        }
        // A negative index means no recorded hit area is under the mouse.
        int i = kit.find(mouseX, mouseY);
        if (i < 0) {
            if (step == 1) motive.setFocused(false);
            return super.mouseClicked(mouseX, mouseY, button);
        }
        int arg = kit.arg[i];
        // The basket handles its own codes first, with shift and right-click as modifiers.
        if (basket != null && basket.act(kit.act[i], arg, hasShiftDown(), button == 1)) return true;
        switch (kit.act[i]) {
            case A_PICK -> { picked = arg; ensureBasket(); }
            // The step only advances when valid and never goes past 2; cut refreshes the recap
            // with the current motive and basket.
            case A_NEXT -> { if (valid(step)) { step = Math.min(2, step + 1); cut(); motive.setFocused(false);
                if (basket != null) basket.unfocus(); } }
            // Going back from the first step closes the screen.
            case A_BACK -> { if (step == 0) onClose(); else { step--; cut(); } }
            case A_STAKE -> stake = arg;
            case A_SEND -> {
                // Checked again here because the button state comes from the last frame.
                if (!valid(2)) return true;
                BourgWarPacket.CandidateView c = list.get(picked);
                // The trimmed motive is sent, with the basket only when chest() holds and an empty
                // list otherwise.
                DiplomacyClient.war(bourgId, (byte) 5, c.owner(), c.bourgId(), 0L,
                        0, 0, motive.getValue().trim(),
                        chest() ? basket.basket() : List.of());
                onClose();
            }
            default -> {}
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key: it clears focus from the motive, then from the basket, and
        // only then closes.
        if (keyCode == 256) {
            if (motive.isFocused()) { motive.setFocused(false); return true; }
            if (basket != null && basket.focused()) { basket.unfocus(); return true; }
            onClose();
            return true;
        }
        // A focused motive field gets every key press in step 1.
        if (step == 1 && motive.isFocused()) return motive.keyPressed(keyCode, scanCode, modifiers);
        if (step == 1 && basket != null && basket.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (step == 1 && motive.isFocused()) return motive.charTyped(c, modifiers);
        if (step == 1 && basket != null && basket.charTyped(c, modifiers)) return true;
        return super.charTyped(c, modifiers);
    }

    @Override
    public void onClose() {
        // Closing returns to the screen that opened this one.
        if (minecraft != null) minecraft.setScreen(back);
    }
}
