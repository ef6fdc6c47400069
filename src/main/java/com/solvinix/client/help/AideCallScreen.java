/*
 * Lets a player type a short help reason and send it. Once AideClient reports a pending request,
 * the form is replaced by a follow-up view with the reason, its waiting time or who took it, and a
 * cancel button. Each render calls frame() to size the panel for the current mode, then draws the
 * text, the buttons and the status banner. The button rectangles found during render are kept in
 * fields, and mouseClicked later reads them for hit-testing. blocked() combines the cooldown with
 * the length bounds; send() and the Envoyer button state both depend on it.
 */
package com.solvinix.client.help;

import com.solvinix.client.Hud;
import com.solvinix.client.StaffStatus;
import com.solvinix.client.Ui;
import com.solvinix.client.aide.AideClient;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.network.AidePackets;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Saisie du motif et suivi de la demande d'aide. Une demande en cours remplace le formulaire
 * (le joueur voit ce qu'il a demande et qui la prend).
 */
public final class AideCallScreen extends Screen {

    /**
     * Fallback length bounds, used when there is no server state or it reports a non-positive
     * value.
     */
    static final int MIN = 3;
    static final int MAX = 120;

    /**
     * The wrapped line count of this text feeds formHeight, so the measured height matches what
     * renderForm draws.
     */
    private static final String INTRO = "Explique ton probleme en quelques mots : le staff en ligne est prevenu et peut venir t'aider. "
            + "Sans staff en ligne, ta demande attend leur connexion.";
    private static final int BTN_H = 16;

    private final Screen parent;
    private EditBox field;
    private String motif = "";

    /**
     * Geometry is recomputed by frame() in init and on every render, because it depends on window
     * size and on the current mode.
     */
    private int px, py, pw, ph;
    private int wellY, wellH, btnY;
    /**
     * Written by renderButtons and read by mouseClicked; a width of 0 marks a button absent in the
     * current mode, so over() rejects it.
     */
    private int sendX, sendW, backX, backW, cancelX, cancelW;
    /** Horodatage du premier clic sur "Annuler ma demande" : un second clic dans les 4 s confirme. */
    private long armedAt;

    public AideCallScreen(Screen parent) {
        super(Component.literal("Appeler un staff"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Bornes du motif, lues depuis l'etat serveur (valeurs par defaut sinon). */
    private static int min() {
        var s = AideClient.state();
        // For example, with null state or minLen 0 this returns 3.
        return s != null && s.minLen() > 0 ? s.minLen() : MIN;
    }

    private static int max() {
        var s = AideClient.state();
        return s != null && s.maxLen() > 0 ? s.maxLen() : MAX;
    }

    /** Affiche-t-on le suivi de la demande plutot que le formulaire ? */
    public boolean followUp() {
        return AideClient.hasRequest();
    }

    // ----- mise en page -----

    private List<FormattedCharSequence> wrap(String text, int w) {
        // The wrap width is floored at 40 so a very narrow window still yields usable lines.
        return font.split(Component.literal(text), Math.max(40, w));
    }

    /** Mesure et centre le cadre selon le contenu effectif (formulaire ou suivi). */
    private void frame() {
        // Width is capped at 320 and kept 8 px from each window edge. The inner text width drops
        // 14 px of margin per side: a 200 px wide window gives pw 184 and inner 156.
        this.pw = Math.min(this.width - 16, 320);
        int inner = pw - 28;
        int content = followUp() ? followHeight(inner) : formHeight(inner);
        this.wellH = content + 12;
        // Height is the 14 px offset to the well, the well, a 6 px gap, the button row and 12 px
        // below. py is clamped at 12 so tall content starts below the top edge.
        this.ph = 14 + wellH + 6 + BTN_H + 12;
        this.px = (this.width - pw) / 2;
        this.py = Math.max(12, (this.height - ph) / 2);
        this.wellY = py + 14;
        this.btnY = wellY + wellH + 6;
    }

    private int formHeight(int inner) {
        int h = 0;
        // These increments must mirror renderForm: intro lines at 10 px plus 4, the staff-online
        // line and field, the counter row, and 30 px for up to three status lines.
        h += wrap(INTRO, inner).size() * 10 + 4;
        h += 12 + 4 + BTN_H + 4; // staff en ligne, puis champ
        h += 10 + 4; // compteur
        h += 30;     // bandeau d'etat
        return h;
    }

    private int followHeight(int inner) {
        // Only reached when followUp() is true, so state() and its request are taken as present
        // here.
        AidePackets.Mine m = AideClient.state().request();
        int h = 12;                                                   // titre de section
        h += wrap("« " + m.reason() + " »", inner).size() * 10 + 4;   // motif
        // Three fixed info lines at 10 px, matching renderFollow's y, y+10 and y+20.
        h += 3 * 10 + 4;                                              // infos de prise
        h += 30;                                                      // bandeau d'etat
        return h;
    }

    @Override
    protected void init() {
        super.init();
        frame();
        // Y is 0 here because renderForm repositions the field on every frame.
        field = new EditBox(font, px + 14, 0, pw - 28, BTN_H, Component.literal("Motif"));
        field.setMaxLength(max());
        field.setHint(Component.literal("ex. je suis bloque dans une grotte"));
        // Restores the stored motif so typed text survives a re-init, for example after a window
        // resize.
        field.setValue(motif);
        field.setResponder(v -> {
            motif = v;
            // Un bandeau d'erreur s'efface des que le joueur corrige le motif.
            if (StaffStatus.current() != null && !StaffStatus.ok()) StaffStatus.clear();
        });
        addRenderableWidget(field);
        setInitialFocus(field);
        // Resynchronise l'etat de l'aide a l'ouverture.
        AideClient.sync();
    }

    // ----- validation -----

    String clean() {
        // Trims and collapses whitespace runs, so "  a   b " counts as 3 characters; this text is
        // used for the length checks, the counter and the sent reason.
        return motif.trim().replaceAll("\\s+", " ");
    }

    /** Cooldown restant (0 = aucun) : passe par l'horloge locale pour tenir entre les syncs. */
    private long cooldownLeft() {
        var s = AideClient.state();
        // Subtracts the local time since the last sync, so the wait keeps shrinking between syncs.
        // A 5000 ms cooldown seen 1200 ms ago leaves 3800, clamped at 0.
        return s == null ? 0 : Math.max(0, s.cooldownMs() - AideClient.since());
    }

    /** Raison pour laquelle l'envoi serait refuse (null = acceptable). */
    private String blocked() {
        long cd = cooldownLeft();
        // Rounds up to whole seconds: 3800 ms shows "4 s" and 1 ms shows "1 s".
        if (cd > 0) return "Patiente " + ((cd + 999) / 1000) + " s avant une nouvelle demande";
        int n = clean().length();
        // Empty text returns "" instead of null: sending is still blocked, but send() and
        // renderForm display no message for it.
        if (n < min()) return n == 0 ? "" : min() + " caracteres minimum";
        if (n > max()) return "Motif trop long (" + max() + " caracteres maximum)";
        return null;
    }

    boolean ready() {
        return blocked() == null;
    }

    // ----- rendu -----

    /** Fond laisse vide. */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Recomputed each frame because followUp() can flip while the screen is open, as server
        // state changes.
        frame();
        boolean follow = followUp();
        Hud.renderDialog(this, g, px, py, pw, ph);
        UiTheme t = Themes.current();
        String title = follow ? "Ta demande d'aide" : "Appeler un staff";
        int bw = font.width(title) + 20;
        t.banner(g, font, px + (pw - bw) / 2, py - 7, bw, title, true);
        t.well(g, px + 7, wellY, pw - 14, wellH);

        int x = px + 14;
        int inner = pw - 28;
        int y = wellY + 6;
        field.setVisible(!follow); // invisible en mode suivi
        // Une demande en cours masque le formulaire : rien a saisir, purger tout motif tape
        // par reflexe pour qu'il ne traine pas au retour sur le formulaire.
        if (follow && !motif.isEmpty()) setMotif("");
        if (follow) renderFollow(g, x, y, inner);
        else renderForm(g, x, y, inner);
        renderButtons(g, follow, mx, my);
        // Drawn last so the edit box appears above the panel.
        super.render(g, mx, my, pt); // widgets (champ)
    }

    private void renderForm(GuiGraphics g, int x, int y, int inner) {
        for (FormattedCharSequence l : wrap(INTRO, inner)) {
            g.drawString(font, l, x, y, Hud.TEXT_GRAY, false);
            y += 10;
        }
        y += 4;

        // With no state, the staff-online line is an empty string.
        var s = AideClient.state();
        String online = s == null ? "" : s.staffOnline() == 0
                ? "Aucun staff en ligne pour l'instant : ta demande attendra."
                : s.staffOnline() + " staff en ligne " + (s.staffOnline() > 1 ? "peuvent" : "peut") + " la prendre.";
        g.drawString(font, Ui.ellipsize(font, online, inner), x, y,
                s != null && s.staffOnline() == 0 ? -2056112 : Hud.TEXT_GRAY, false);
        y += 16;

        field.setX(x);
        field.setY(y);
        if (field.getWidth() != inner) field.setWidth(inner);
        y += BTN_H + 4;

        // Etat du bouton Envoyer : explique ce qui le grise (cooldown, longueur).
        // Masque pendant le bandeau d'erreur d'envoi : les deux disent la meme chose, doublon.
        String why = blocked();
        int n = clean().length();
        String count = n + " / " + max();
        int cw = font.width(count);
        // The hint is skipped for the empty reason and while an error banner is shown.
        if (why != null && !why.isEmpty() && (StaffStatus.current() == null || StaffStatus.ok())) {
            g.drawString(font, Ui.ellipsize(font, why, inner - cw - 8), x, y, Hud.TEXT_DARK, false);
        }
        // Uses the cleaned length, which can be shorter than the raw field text, and changes
        // colour once it exceeds max().
        g.drawString(font, count, x + inner - cw, y, n > max() ? -2074022 : Hud.TEXT_DARK, false);
        y += 14;
        status(g, x, y, inner);
    }

    private void renderFollow(GuiGraphics g, int x, int y, int inner) {
        var s = AideClient.state();
        AidePackets.Mine m = s.request();
        // Added to the server-reported ages so the displayed durations keep growing between syncs.
        long since = AideClient.since();
        // An empty staffName means nobody has taken the request; cancel() and the cancel button
        // use the same test.
        boolean taken = !m.staffName().isEmpty();

        Ui.section(g, font, x, y, inner, taken ? "Prise en charge" : "En attente d'un staff");
        y += 12;
        for (FormattedCharSequence l : wrap("« " + m.reason() + " »", inner)) {
            g.drawString(font, l, x, y, Hud.TEXT_WHITE, false);
            y += 10;
        }
        y += 4;

        if (taken) {
            line(g, x, y, inner, "Prise par " + m.staffName() + " depuis "
                    + AideClient.duration(m.takenAgoMs() + since), -12601238);
            line(g, x, y + 10, inner, m.staffName() + " vient a toi ; c'est lui qui terminera la demande.", Hud.TEXT_GRAY);
            line(g, x, y + 20, inner, "Demandee il y a " + AideClient.duration(m.ageMs() + since), Hud.TEXT_DARK);
        } else {
            line(g, x, y, inner, "En attente depuis " + AideClient.duration(m.ageMs() + since), Hud.TEXT_WHITE);
            // Both numbers are floored at 1, so the line never shows position 0 or a queue of 0.
            line(g, x, y + 10, inner, "Position dans la file : " + Math.max(1, m.position())
                    + " sur " + Math.max(1, m.waiting()), Hud.TEXT_GRAY);
            line(g, x, y + 20, inner, s.staffOnline() == 0
                    ? "Aucun staff en ligne : elle leur sera proposee a leur connexion."
                    : s.staffOnline() + " staff en ligne " + (s.staffOnline() > 1 ? "l'ont recue." : "l'a recue."),
                    s.staffOnline() == 0 ? -2056112 : Hud.TEXT_GRAY);
        }
        // 34 is three 10 px lines plus 4, matching followHeight.
        y += 34;
        status(g, x, y, inner);
    }

    private void line(GuiGraphics g, int x, int y, int w, String text, int color) {
        g.drawString(font, Ui.ellipsize(font, text, w), x, y, color, false);
    }

    /** Bandeau d'etat (accuse ou refus), sur trois lignes au plus. */
    private void status(GuiGraphics g, int x, int y, int inner) {
        String raw = StaffStatus.current();
        if (raw == null) return;
        // The mark depends on StaffStatus.ok(). Output is capped at three lines, which fills the
        // 30 px both height methods reserve.
        List<FormattedCharSequence> lines = wrap((StaffStatus.ok() ? "✔ " : "✘ ") + raw, inner);
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            g.drawString(font, lines.get(i), x, y + i * 10, Ui.statusColor(), false);
        }
    }

    private void renderButtons(GuiGraphics g, boolean follow, int mx, int my) {
        // Buttons align to 10 px inside the right edge; Retour sits 6 px left of whichever action
        // button is present.
        int right = px + pw - 10;
        backW = font.width("Retour") + 20;
        if (follow) {
            // Une fois un staff assigne, le joueur ne peut plus annuler : le bouton est grise
            // et le dit au survol.
            AidePackets.Mine m = AideClient.state().request();
            // Uses the same 4000 ms window as cancel(). The width is always measured on the longer
            // label, so the button keeps its size when the label switches.
            boolean armed = System.currentTimeMillis() - armedAt <= 4000;
            String label = armed ? "Confirmer ?" : "Annuler ma demande";
            cancelW = font.width("Annuler ma demande") + 20;
            cancelX = right - cancelW;
            boolean taken = !m.staffName().isEmpty();
            Ui.button(g, font, cancelX, btnY, cancelW, BTN_H, label,
                    taken ? Ui.Kind.DISABLED : Ui.Kind.DANGER, mx, my);
            backX = cancelX - 6 - backW;
            sendW = 0;
            if (taken && Hud.over(mx, my, cancelX, btnY, cancelW, BTN_H)) {
                Hud.tooltip(g, font, m.staffName() + " s'occupe deja de ta demande : c'est lui qui la terminera.", mx, my);
            }
        } else {
            sendW = font.width("Envoyer") + 24;
            sendX = right - sendW;
            Ui.button(g, font, sendX, btnY, sendW, BTN_H, "Envoyer",
                    ready() ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, mx, my);
            backX = sendX - 6 - backW;
            cancelW = 0;
        }
        Ui.button(g, font, backX, btnY, backW, BTN_H, "Retour", Ui.Kind.SECONDARY, mx, my);
        // The key hint is drawn only if it fits left of Retour with a 6 px gap.
        String keys = !follow && ready() ? "Entree : envoyer" : "Echap : retour";
        int kx = px + 12;
        if (kx + font.width(keys) <= backX - 6) {
            g.drawString(font, keys, kx, btnY + 4, Hud.TEXT_DARK, false);
        }
    }

    private boolean over(double mx, double my, int bx, int bw) {
        // Edges are inclusive; bw 0 means the button was not laid out in this mode.
        return bw > 0 && mx >= bx && mx <= bx + bw && my >= btnY && my <= btnY + BTN_H;
    }

    // ----- interactions -----

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // followUp() is checked again because the mode can change between the last render and this
        // click.
        if (button == 0 && over(mx, my, sendX, sendW) && !followUp()) {
            send();
            return true;
        }
        if (button == 0 && over(mx, my, cancelX, cancelW) && followUp()) {
            cancel();
            return true;
        }
        if (button == 0 && over(mx, my, backX, backW)) {
            click();
            onClose();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Enter sends only in form mode; otherwise the key falls through to the default handling.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && !followUp()) {
            send();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    /** Envoie la demande ; sinon explique le blocage (bandeau rouge). Vrai si envoyee. */
    public boolean send() {
        String why = blocked();
        if (why != null) {
            // A non-empty reason appears as a refusal in the status banner, while blank text fails
            // silently.
            if (!why.isEmpty()) StaffStatus.show(false, why);
            return false;
        }
        click();
        // Action code 1 carries the cleaned reason. The screen stays open, and the follow-up view
        // appears once AideClient.hasRequest() turns true.
        AideClient.send((byte) 1, "", clean(), 0);
        return true;
    }

    /** Annule la demande si aucun staff ne l'a prise ; un deuxieme clic sous 4 s confirme. */
    public boolean cancel() {
        // Refuses, without a click sound, when there is no request or a staff member has already
        // taken it.
        if (!followUp() || !AideClient.state().request().staffName().isEmpty()) return false;
        click();
        long now = System.currentTimeMillis();
        // A first click, or one more than 4 s after the last, only arms. Because armedAt starts at
        // 0, the very first click always arms.
        if (now - armedAt > 4000) {
            armedAt = now;
            return false; // premier clic : arme la confirmation
        }
        // Reset so that a later request again needs two clicks.
        armedAt = 0;
        // Action code 2 with empty arguments requests the cancellation.
        AideClient.send((byte) 2, "", "", 0);
        motif = "";
        if (field != null) field.setValue("");
        return true;
    }

    /**
     * Keeps motif and the field in step; field is only created in init().
     */
    private void setMotif(String v) {
        motif = v;
        if (field != null) field.setValue(v);
    }

    private void click() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing every screen.
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
