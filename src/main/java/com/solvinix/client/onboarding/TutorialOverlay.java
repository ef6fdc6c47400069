/*
 * Draws and drives an onboarding guide on top of the HUD menu screen, keeping all of its state in
 * static fields shared by the whole client. On each frame the screen is expected to call
 * beginFrame, then mark for each widget it paints, then render. render finds the rectangle to
 * highlight, rebuilds the bubble layout only when layoutKey changes, darkens everything except the
 * target and draws the bubble with its buttons. keyPressed and mouseClicked turn keys and button
 * hits into act, which moves between the intro, tour, confirm, resume and menu modes and reports
 * outcomes to the server through send. onSync brings in the server's guide state, onHudOpened
 * decides what to offer, and tick closes the guide once the player has been away from its screen
 * for a grace period.
 */
package com.solvinix.client.onboarding;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.onboarding.FirstStepsActionPacket;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Le guide visuel : une bulle dessinée par-dessus le menu HUD, qui met
 * en évidence les widgets annoncés par l'écran ({@link #mark}).
 */
public final class TutorialOverlay {

    /**
     * Static-only holder: nothing is instantiated, so every field below is one shared copy for the
     * client.
     */
    private TutorialOverlay() { }

    /** Identifiants de cible stables vers les widgets peints par l'écran. */
    public static final int T_STRIP = 0;
    public static final int T_AXES = 1;
    public static final int T_OBJS = 2;
    public static final int T_CARD = 3;
    public static final int T_HELP = 4;
    public static final int T_KEYS = 5;
    /**
     * Sizes the MX/MY/MW/MH arrays and is the upper bound that mark checks. Each id also owns bit
     * 1 << id in marked, so ids must stay below 32.
     */
    private static final int T_COUNT = 6;

    /**
     * Last rectangle announced for each target id, indexed by the T_* constant. Old values stay in
     * place between frames; the bit in marked decides whether they count.
     */
    private static final int[] MX = new int[T_COUNT];
    private static final int[] MY = new int[T_COUNT];
    private static final int[] MW = new int[T_COUNT];
    private static final int[] MH = new int[T_COUNT];
    /**
     * Bit mask of the target ids announced since the last beginFrame.
     */
    private static int marked;

    /** Appelé au début du rendu de l'écran : les cibles sont ré-annoncées. */
    public static void beginFrame() {
        // Only the mask is cleared. markTarget skips any id whose bit is unset, so a widget the
        // screen did not paint this frame cannot be highlighted from stale coordinates.
        marked = 0;
    }

    /** L'écran a peint ce widget (coordonnées absolues du frame courant). */
    public static void mark(int id, int x, int y, int w, int h) {
        // Ids outside 0..5 are ignored without error.
        if (id < 0 || id >= T_COUNT) return;
        MX[id] = x;
        MY[id] = y;
        MW[id] = w;
        MH[id] = h;
        marked |= 1 << id;
    }

    // --- état de session -------------------------------------------------

    /** État reçu du serveur (0, 1, 2, 3, ou 32 = à refaire). */
    private static byte serverState = 0;
    /** Reprise envoyée par le serveur avec l'état 32 : {@code n > 0} = étape {@code n-1}. */
    private static int serverResume;
    /** Un tour est en cours dans ce client. */
    private static boolean active;
    /** Refusé dans cette session (ne plus insister). */
    private static boolean sessionDismissed;
    /** Le bandeau a été acquitté dans cette session. */
    private static boolean toastDone;

    /** Modes de l'overlay. */
    private static final int M_INTRO = 0;
    private static final int M_TOUR = 1;
    private static final int M_CONFIRM = 2;
    private static final int M_RESUME = 3;
    private static final int M_MENU = 4;
    /**
     * M_TOAST is never stored in mode. layoutKey and layoutIfNeeded use it in place of mode
     * whenever no tour is active, so that the banner gets laid out.
     */
    private static final int M_TOAST = 5;

    /** Mode courant ({@code M_*}). */
    private static int mode;

    /**
     * Réception de l'état du guide envoyé par le serveur : {@code 1}, {@code 2}
     * et {@code 3} sont gardés tels quels ; {@code 32+n} = à refaire, reprenable
     * à l'étape {@code n-1} si {@code n > 0} ; tout le reste revient à 0.
     */
    public static void onSync(byte state) {
        // The byte widens with its sign, so negative values and anything from 4 to 31 or above 63
        // fall into the final branch.
        int s = state;
        if (s == 1 || s == 2 || s == 3) {
            serverState = (byte) s;
            // States 2 and 3 drop any pending resume point. State 1 keeps it.
            if (s != 1) resumeStep = -1;
        } else if (s >= 32 && s <= 63) {
            serverState = 32;
            serverResume = s - 32;
            // Example: state 37 gives serverResume 5 and resumeStep min(10, 4) = 4. State 32 gives
            // serverResume 0 and resumeStep -1, which onHudOpened treats as a fresh start from the
            // intro.
            resumeStep = serverResume > 0
                    ? Math.min(10, serverResume - 1)
                    : -1;
        } else {
            // This path touches neither serverResume nor resumeStep.
            serverState = 0;
        }
    }

    /**
     * Puts the session fields back to their starting values. Setting bKey to Long.MIN_VALUE makes
     * the next render rebuild the bubble layout.
     */
    static void reset() {
        serverState = 0;
        serverResume = 0;
        toastDone = false;
        sessionDismissed = false;
        active = false;
        mode = M_INTRO;
        reached = 0;
        step = 0;
        resumeStep = -1;
        awayTicks = 0;
        hudScreen = 0;
        bKey = Long.MIN_VALUE;
    }

    /** Un tour est en cours : l'écran lui passe clavier et clics. */
    public static boolean active() {
        return active;
    }

    /**
     * L'onglet {@code group} est montré en aperçu par l'étape courante du tour.
     */
    public static boolean demoOpen(int group) {
        // Only the tour and its quit confirmation show a preview. Intro, resume and menu bubbles
        // never open a tab in preview.
        if (!active || (mode != M_TOUR && mode != M_CONFIRM)) return false;
        // Steps 4 to 6 present tab group 1, and step 7 presents the shop group.
        if (group == 1) return step == 4 || step == 5 || step == 6;
        if (group == TutorialSteps.G_SHOP) return step == 7;
        return false;
    }

    /**
     * En quittant le guide sur un onglet verrouillé, le menu revient à la
     * première page.
     */
    private static void leaveLockedPage() {
        net.minecraft.client.gui.screens.Screen s =
                net.minecraft.client.Minecraft.getInstance().screen;
        // Acts only if the current screen is the one the overlay last drew on, which is compared
        // through the identity hash stored in render, and only if that screen shows a locked tab.
        if (s != null && System.identityHashCode(s) == hudScreen
                && Hud.isLockedTab(Hud.currentGroup())) {
            ClientRankData.openHudPage(0);
        }
    }

    /** Le menu HUD vient de s'ouvrir : propose le guide ou sa reprise. */
    public static void onHudOpened() {
        if (active) {
            // Reopening the HUD during a tour asks ensurePage to reopen the current step's tab. In
            // the other modes the request is cleared.
            pendingPage = mode == M_TOUR;
            return;
        }
        if (sessionDismissed) return;
        // A fresh proposal is made for state 1, or for state 32 when the server sent no resume
        // point.
        if (serverState == 1 || (serverState == 32 && serverResume == 0)) {
            open(M_INTRO);
            run = R_FIRST;
            runFrom = 0;
            runTo = 10;
            reached = 0;
            step = 0;
        } else if (serverState == 32 && resumeStep >= 0) {
            open(M_RESUME);
            run = R_FIRST;
            runFrom = 0;
            runTo = 10;
            // runFrom and runTo are set before firstAvailable runs, because it clamps to them.
            // Example: resumeStep 3 with step 3 unavailable resumes at step 4.
            step = reached = firstAvailable(resumeStep);
        }
    }

    /** Ouvre le menu du guide (acquitte le bandeau s'il était affiché). */
    public static void replay() {
        // The banner is acknowledged first so that it does not come back once the menu closes.
        if (toastVisible()) note();
        open(M_MENU);
        sound();
    }

    private static void open(int m) {
        active = true;
        mode = m;
        // Resetting awayTicks gives tick a full grace period, and resetting bKey forces build to
        // lay out the new mode.
        awayTicks = 0;
        bKey = Long.MIN_VALUE;
    }

    private static boolean toastVisible() {
        // The banner shows only while no guide is open, only if it has not been acknowledged this
        // session, and only when the server reported state 3.
        return !active && !toastDone && serverState == 3;
    }

    // --- la boucle : état --------------------------------------------------

    /** Types de boucle. */
    private static final int R_FIRST = 0;
    private static final int R_ALL = 1;
    private static final int R_CHAPTER = 2;

    /** 0 = premier tour, 1 = tout revoir, 2 = chapitre. */
    private static int run;
    /** Étape affichée (index de {@link TutorialSteps}). */
    private static int step;
    /** Plus loin étape atteinte dans cette boucle. */
    private static int reached;
    /** Bornes de la boucle courante (chapitre = tranche d'étapes). */
    private static int runFrom;
    private static int runTo;

    /** Étape suspendue (pour reprendre). */
    private static int resumeStep = -1;
    /** L'onglet de l'étape doit être (ré)ouvert au prochain rendu. */
    private static boolean pendingPage;
    /** L'étape courante a été atteinte par « Précédent ». */
    private static boolean wentBack;
    /** identityHashCode de l'écran où l'overlay est dessiné. */
    private static int hudScreen;

    /** Phases d'une étape. */
    private static final int P_HERE = 0;
    private static final int P_GO = 1;
    private static final int P_LOCKED = 2;

    private static int phase() {
        // A negative GOTO entry means the step is tied to no tab, so it is always shown in place.
        int g = TutorialSteps.GOTO[step];
        if (g < 0) return P_HERE;

        // A locked tab takes precedence over whether that tab is currently displayed.
        if (locked(g)) return P_LOCKED;

        return Hud.currentGroup() == g ? P_HERE : P_GO;
    }

    private static boolean available(int s) {
        // Step 3 depends on FirstStepsClient: it needs present, plus either no reward yet or at
        // least one offer. Steps 0 to 10 are otherwise always available and every other index is
        // not.
        if (s == 3)
            return FirstStepsClient.present && (!FirstStepsClient.rewarded || FirstStepsClient.offers.length > 0);

        if (s < 0 || s > 10) return false;

        return true;
    }

    private static int firstAvailable(int s) {
        // Clamps into the run's bounds, then scans forward to the first available step. The scan
        // stops at runTo even if runTo itself is unavailable.
        int k = Mth.clamp(s, runFrom, runTo);
        while (k < runTo && !available(k)) k++;
        return k;
    }

    // --- actions -----------------------------------------------------------

    private static final int A_NONE = 0;
    private static final int A_BEGIN = 1;
    private static final int A_SKIP = 2;
    private static final int A_LATER = 3;
    private static final int A_PREV = 4;
    private static final int A_NEXT = 5;
    private static final int A_FINISH = 6;
    private static final int A_CONTINUE = 7;
    private static final int A_RESUME = 8;
    private static final int A_CLOSE = 9;
    private static final int A_ALL = 10;
    private static final int A_TOAST_YES = 11;
    private static final int A_TOAST_NO = 12;
    private static final int A_CHAPTER = 20;

    private static void startRun(int r, int from, int to, int at) {
        open(M_TOUR);
        run = r;
        runFrom = from;
        runTo = to;
        step = reached = firstAvailable(at);
        pendingPage = true;
        wentBack = false;
        sound();
    }

    private static void go(int dir) {
        // Skips unavailable steps only strictly inside the bounds. Example: from step 2 going
        // forward with step 3 unavailable, the result is step 4.
        int s = step + dir;
        while (s > runFrom && s < runTo && !available(s)) s += dir;
        // Moving past either bound, or landing on an unavailable boundary step, leaves the step
        // unchanged and plays no sound.
        if (s < runFrom || s > runTo || !available(s)) return;
        step = s;
        reached = Math.max(reached, s);
        pendingPage = true;
        // pageOf reads this flag: arriving by Previous reopens the earlier step's tab directly.
        wentBack = dir < 0;
        sound();
    }

    /** Fin de boucle (1 = passé, 2 = terminé) : le résultat est rapporté au serveur. */
    private static void end(int outcome) {
        active = false;
        // The first tour is always reported and a full replay only when finished. A chapter run is
        // never reported.
        boolean report = run == R_FIRST || (run == R_ALL && outcome == 2);
        if (run == R_FIRST) {
            // Réponse optimiste, sans attendre la synchro du serveur.
            serverState = 2;
            resumeStep = -1;
        }
        // reached is zero-based, so the server receives a one-based count of the farthest step
        // reached.
        if (report) send(outcome, reached + 1);
        leaveLockedPage();
        sound();
    }

    /** « Plus tard » : plus de proposition dans cette session. */
    private static void later() {
        active = false;
        sessionDismissed = true;
        // Pauses only the first tour. From the resume prompt nothing has restarted, so no pause is
        // sent.
        if (run == R_FIRST && mode != M_RESUME) pause();
        leaveLockedPage();
        sound();
    }

    /** Met en pause le premier tour et signale l'étape atteinte au serveur. */
    private static void pause() {
        boolean started = mode == M_TOUR || mode == M_CONFIRM;
        // The guide counts as started only once the tour or its quit confirmation was showing.
        // From the intro it sends 0 and clears the resume point.
        resumeStep = started ? step : -1;
        // Example: pausing on step 4 sends outcome 3 with value 5, matching onSync's decoding,
        // where n > 0 resumes at step n - 1.
        send(3, started
                ? step + 1 : 0);
    }

    /** Accusé du bandeau : il ne reparaît qu'à la demande ({@link #replay}). */
    private static void note() {
        toastDone = true;
        // Outcome 4 acknowledges the banner. The step field is unused and sent as 0.
        send(4, 0);
    }

    /** Paquet best-effort ; no-op sans connexion. */
    private static void send(int outcome, int step) {
        // With no server connection the report is dropped, and nothing is retried later.
        if (Minecraft.getInstance().getConnection() == null) return;

        // The outcome takes the low 4 bits and the step, clamped to 0..31, takes bits 4 to 8.
        // Example: outcome 2 with step 11 gives 2 | 176 = 178.
        int arg = outcome | (Mth.clamp(step, 0, 31) << 4);

        PacketDistributor.sendToServer(new FirstStepsActionPacket(
                (byte) 2, arg));
    }

    private static void sound() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.BOOK_PAGE_TURN, 1.0f, 0.6f));
    }

    /** L'onglet {@code group} est-il verrouillé ? */
    private static boolean locked(int group) {
        return Hud.isLockedTab(group);
    }

    // --- navigation : la page consultée suit l'étape -------------------------

    /** La page à ouvrir pour afficher l'onglet {@code group}. */
    private static int firstPage(int group) {
        // The results are page indices for ClientRankData.openHudPage, not group ids. Groups other
        // than 1, 4 and the shop open page 0.
        return switch (group) {
            case 1 -> 1;
            case 4 -> 6;
            default -> group == TutorialSteps.G_SHOP ? 10 : 0;
        };
    }

    /** L'onglet qu'une étape doit montrer, ou −1 pour rester où l'on est. */
    private static int pageOf(int s) {
        return switch (s) {
            // The first steps and the last step describe widgets on the first page.
            case 0, 1, 2, 3, 10 -> 0;
            // Step 5 falls back to the first page while group 1 is locked, where it then
            // highlights the keys widget.
            case 5 -> locked(1) ? 0 : 1;
            case 6 -> locked(1) ? -1 : 1;
            // Other steps open their tab only when reached by Previous and the tab is unlocked.
            // Going forward, the player opens it through Next while the phase is P_GO.
            default -> wentBack && TutorialSteps.GOTO[s] >= 0
                    && !locked(TutorialSteps.GOTO[s]) ? TutorialSteps.GOTO[s] : -1;
        };
    }

    /** Ouvre l'onglet de l'étape si un changement d'étape l'a demandé. */
    private static void ensurePage() {
        // A request made outside the tour, for example in the quit confirmation, stays pending
        // until the tour shows again.
        if (!pendingPage || mode != M_TOUR) return;

        pendingPage = false;
        int g = pageOf(step);
        // Ne pas rester sur un onglet verrouillé.
        if (g < 0 && Hud.isLockedTab(Hud.currentGroup())) g = 0;
        // The page is reopened only when the tab differs, so an already displayed tab keeps its
        // state.
        if (g >= 0 && Hud.currentGroup() != g) {
            ClientRankData.openHudPage(firstPage(g));
        }
    }

    // --- les choix de l'annonce et de la carte --------------------------------

    private static void act(int action) {
        // Actions de chapitre dans la tranche haute.
        if (action >= A_CHAPTER) {
            // Chapter actions are encoded as A_CHAPTER plus the chapter index, so action 22 runs
            // chapter 2. An index past the list does nothing.
            int c = action - A_CHAPTER;
            if (c < TutorialSteps.CHAPTER.length)
                startRun(R_CHAPTER, TutorialSteps.CH_FROM[c],
                        TutorialSteps.CH_TO[c], TutorialSteps.CH_FROM[c]);
            return;
        }
        switch (action) {
            case A_BEGIN -> startRun(R_FIRST, 0, 10, 0);
            case A_SKIP -> end(1);
            case A_LATER -> later();
            case A_PREV -> go(-1);
            case A_NEXT -> next();
            case A_FINISH -> end(2);
            // Goes back to the tour on the same step, with no page request.
            case A_CONTINUE -> { mode = M_TOUR; sound(); } // retour à l'étape
            // Restarts the first tour from the saved step, or from the start if none is saved.
            case A_RESUME -> startRun(R_FIRST, 0, 10, resumeStep < 0 ? 0 : resumeStep);
            case A_CLOSE -> { active = false; leaveLockedPage(); sound(); }
            case A_ALL -> startRun(R_ALL, 0, 10, 0);
            // Yes on the banner acknowledges it and then replays the whole guide, unreported
            // unless it is finished.
            case A_TOAST_YES -> { note(); startRun(R_ALL, 0, 10, 0); }
            case A_TOAST_NO -> { note(); sound(); }
            default -> { }
        }
    }

    /**
     * « Suivant » : ouvre d'abord l'onglet de l'étape s'il n'est pas affiché,
     * sinon avance (ou termine sur la dernière étape).
     */
    private static void next() {
        // In P_GO, Next only opens the step's tab and stays on the same step. The next render sees
        // the tab and switches to P_HERE.
        if (phase() == P_GO) {
            ClientRankData.openHudPage(firstPage(TutorialSteps.GOTO[step]));
            sound();
            return;
        }
        // On or past the last available step, Next finishes the run with outcome 2 instead of
        // moving.
        if (step >= lastStep()) end(2);
        else go(1);
    }

    /** La dernière étape disponible de la boucle. */
    private static int lastStep() {
        // Scans down from runTo and stops at runFrom even if that step is unavailable.
        int s = runTo;
        while (s > runFrom && !available(s)) s--;
        return s;
    }

    public static boolean keyPressed(int key) {
        if (!active) return false;
        // Enter, keypad Enter and Space confirm, as the trailing symbols show.
        boolean ok = key == 257 || key == 335 || key == 32; // ↩ ⌤ ␣
        boolean esc = key == 256;
        // M_TOUR has no case of its own and is handled by the default branch.
        switch (mode) {
            case M_INTRO -> {
                if (esc) act(A_LATER);
                else if (ok) act(A_BEGIN);
            }
            case M_CONFIRM -> {
                if (esc) act(A_LATER);
                else if (ok || key == 262 || key == 263) act(A_CONTINUE);
            }
            case M_RESUME -> {
                if (esc) act(A_LATER);
                else if (ok) act(A_RESUME);
            }
            case M_MENU -> { if (esc) act(A_CLOSE); }
            default -> tourKey(key, ok, esc);
        }
        // Every key is consumed while the guide is open, including keys no mode reacts to.
        return true;
    }

    private static void tourKey(int key, boolean ok, boolean esc) {
        // Keys 262 and 263 are the arrows named in the tour's hint. 263 and 259 go back, and any
        // other key is swallowed.
        if (!esc) {
            if (ok || key == 262) { act(A_NEXT); return; }
            if (key == 263 || key == 259) act(A_PREV);
            return;
        }
        // Escape in the first tour asks for confirmation first. In replays and chapters it closes
        // at once.
        if (run == R_FIRST) {
            mode = M_CONFIRM;
            sound();
        } else {
            act(A_CLOSE);
        }
    }

    /**
     * Clic : les boutons de la bulle d'abord ; pendant le tour, un clic sur
     * un onglet mis en évidence passe au HUD, tout autre clic est absorbé.
     */
    public static boolean mouseClicked(double mx, double my) {
        // Le bandeau a aussi ses boutons, sans bloquer le reste du HUD.
        boolean toast = toastVisible() && bMode == M_TOAST && bHas;
        // Banner buttons count only if the last built layout was the banner and it had an anchor,
        // so button rectangles left from a tour layout cannot be hit.
        if (!active && !toast) return false;
        for (int i = 0; i < btnCount; i++) {
            // Buttons are 16 pixels high with inclusive edges. A_NONE marks the disabled Previous
            // button, which is never clickable.
            if (BTN_ACT[i] != 0 && mx >= BTN_X[i] && mx <= BTN_X[i] + BTN_W[i]
                    && my >= BTN_Y[i] && my <= BTN_Y[i] + 16) {
                act(BTN_ACT[i]);
                return true;
            }
        }
        // A click on the banner that misses its buttons falls through to the HUD.
        if (!active) return false;
        // Clicks inside the highlight pass through only for tab and sub-tab targets, which set
        // clickThrough. Content-area highlights still absorb clicks.
        if (mode == M_TOUR && has && clickThrough
                && mx >= tx && mx < tx + tw && my >= ty && my < ty + th) {
            return false;
        }
        return true;
    }

    /** L'overlay est actif sur cet écran. */
    static boolean covers(net.minecraft.client.gui.screens.Screen s) {
        // Compares identity hashes with the screen recorded by render, not the screen objects
        // themselves.
        return active && s != null
                && System.identityHashCode(s) == hudScreen;
    }

    /** ~2 s à 20 ticks/s hors de l'écran avant de fermer le guide. */
    private static final int BAG_GRACE_TICKS = 40;

    /** Ticks passés hors de l'écran du guide. */
    private static int awayTicks;

    static void tick() {
        if (!active) return;
        net.minecraft.client.gui.screens.Screen s =
                Minecraft.getInstance().screen;
        // render also resets awayTicks each frame, so the guide only times out while its screen is
        // not being drawn.
        if (s != null && System.identityHashCode(s) == hudScreen) {
            awayTicks = 0;
            return;
        }
        // Counts consecutive ticks away. With 40 ticks, the guide closes on the fortieth tick
        // away.
        if (++awayTicks < BAG_GRACE_TICKS) return;
        awayTicks = 0;
        // Écran quitté : le premier tour est mis en pause.
        active = false;
        // Only a started first tour is paused. sessionDismissed stays false, so onHudOpened may
        // offer the guide again.
        if (run == R_FIRST && (mode == M_TOUR || mode == M_CONFIRM)) pause();
    }

    // --- cibles ------------------------------------------------------------

    private static void resolveTarget(Screen screen) {
        // The target is recomputed from scratch every frame, so it follows widgets that move or
        // vanish.
        clickThrough = false;
        has = false;
        if (!active) {
            // Le bandeau s'ancre au bouton Guide.
            markTarget(T_HELP);
            return;
        }
        // The intro, confirm, resume and menu bubbles have no target, so they are centred and the
        // whole screen is darkened.
        if (mode != M_TOUR) return;
        int ph = phase();
        switch (step) {
            case 0 -> markTarget(T_STRIP);
            case 1 -> markTarget(T_AXES);
            case 2 -> markTarget(T_OBJS);
            case 3 -> markTarget(T_CARD);
            case 4 -> {
                // Step 4 highlights the sub-tab row once group 1 is shown, and before that the
                // group 1 tab itself.
                if (ph == P_HERE) subRow();
                else tabs(1, 1);
            }
            case 5 -> {
                // With group 1 locked, step 5 points at the keys widget instead of the page
                // content.
                if (locked(1)) markTarget(T_KEYS);
                else content(screen);
            }
            case 6 -> {
                // With group 1 locked, nothing is highlighted and the bubble is centred.
                if (!locked(1)) subTab(Hud.subTabIndex(13));
            }
            case 7 -> {
                if (ph == P_HERE) content(screen);
                else tabs(TutorialSteps.G_SHOP, TutorialSteps.G_SHOP);
            }
            // Step 8 highlights the span of tabs 2 to 3.
            case 8 -> tabs(2, 3);
            case 9 -> {
                if (ph == P_HERE) content(screen);
                else tabs(4, 4);
            }
            case 10 -> markTarget(T_HELP);
            default -> { }
        }
    }

    private static void markTarget(int m) {
        // An id not marked this frame leaves has false.
        if ((marked & 1 << m) == 0) return;
        set4(MX[m], MY[m], MW[m], MH[m]);
    }

    /** Les onglets {@code a} à {@code b} de la barre du haut. */
    private static void tabs(int a, int b) {
        // A negative tabX means that tab is not currently drawn, so nothing is highlighted.
        if (Hud.tabX(a) < 0 || Hud.tabX(b) < 0) return;
        // Spans from the left edge of tab a to the right edge of tab b. Example: a at x 40, b at x
        // 100 and 30 wide gives a 90-pixel-wide rectangle at y 9, 20 high.
        set4(Hud.tabX(a), 9, Hud.tabX(b) + Hud.tabW(b) - Hud.tabX(a), 20);
        clickThrough = true;
    }

    /** Toute la rangée des sous-onglets. */
    private static void subRow() {
        int n = Hud.subTabCount();
        if (n <= 0) return;
        // Spans from the first sub-tab's left edge to the last one's right edge, at y 35.
        set4(Hud.subTabX(0), 35, Hud.subTabX(n - 1) + Hud.subTabW(n - 1) - Hud.subTabX(0), Hud.subTabH());
        clickThrough = true;
    }

    private static void subTab(int i) {
        if (Hud.subTabX(i) < 0) return;
        set4(Hud.subTabX(i), 35, Hud.subTabW(i), Hud.subTabH());
        clickThrough = true;
    }

    /** La zone de contenu de la page. */
    private static void content(Screen s) {
        if (s == null) return;
        // Starts 2 pixels above the content top so the highlight frame clears the first row.
        int top = Hud.contentTop(Hud.hasSubTabs()) - 2;
        set4(Hud.innerLeft(s), top, Hud.innerWidth(s), Hud.innerBottom(s) - top);
    }

    private static void set4(int x, int y, int w, int h) {
        tx = x;
        ty = y;
        tw = w;
        th = h;
        // has goes true only for a positive area. A zero-size rectangle therefore gives no
        // highlight, no pointer and no click-through.
        has = w > 0 && h > 0;
    }

    private static boolean badgeOwned() {
        // Counts as owned only when the "didacticiel" badge count is above zero, and a missing
        // entry reads as 0.
        return ClientRankData.getOwnEventBadges().getOrDefault("didacticiel", 0) > 0;
    }

    // --- rendu -------------------------------------------------------------

    // Clé du dernier plan calculé, et la cible courante.
    private static long bKey = Long.MIN_VALUE;
    /**
     * bMode and bHas snapshot the mode and anchor used by the last build. mouseClicked relies on
     * them to match the button rectangles.
     */
    private static int bMode = -1;
    private static boolean bHas;
    private static boolean has;
    private static boolean clickThrough;
    private static int tx;
    private static int ty;
    private static int tw;
    private static int th;

    // Le texte de la bulle.
    private static String title = "";
    private static String counter = "";
    private static String hint = "";
    private static float progress = -1;

    /**
     * Wrapped lines are reused across builds and refilled by wrap. drawBubble draws them as they
     * are.
     */
    private static final java.util.List<net.minecraft.util.FormattedCharSequence>
            BODY_LINES = new java.util.ArrayList<>();
    private static final java.util.List<net.minecraft.util.FormattedCharSequence>
            EXTRA_LINES = new java.util.ArrayList<>();
    private static final java.util.List<net.minecraft.util.FormattedCharSequence>
            ACTION_LINES = new java.util.ArrayList<>();
    private static int actionColor;
    private static int textH;

    // La bulle (côté 0=libre,1=dessous,2=dessus,3=droite,4=gauche).
    private static int bx;
    private static int by;
    private static int bw;
    private static int bh;
    private static int side;

    private static final int BELOW = 1;
    private static final int ABOVE = 2;
    private static final int RIGHT = 3;
    private static final int LEFT = 4;

    /**
     * Bubble widths are bounded by MAX_W and MIN_W. EDGE is the screen margin, GAP_T the gap
     * between target and bubble, and PAD the inner padding.
     */
    private static final int MAX_W = 236;
    private static final int MIN_W = 150;
    private static final int EDGE = 6;
    private static final int GAP_T = 9;
    private static final int PAD = 7;
    private static final int BTN_H = 16;
    /**
     * Vertical pitch of a button row: a 16-pixel button plus 3 pixels of spacing.
     */
    private static final int ROW = 19;

    /** Largeur du bandeau. */
    private static final int TOAST_W = 176;

    // Les boutons de la bulle.
    private static final int MAX_BTN = 10;
    /**
     * menuButtons fills up to three buttons plus one per chapter, so the chapter list must stay at
     * seven or fewer.
     */
    private static final int[] BTN_X = new int[MAX_BTN];
    private static final int[] BTN_Y = new int[MAX_BTN];
    private static final int[] BTN_W = new int[MAX_BTN];
    private static final int[] BTN_ACT = new int[MAX_BTN];
    private static final String[] BTN_LABEL = new String[MAX_BTN];
    private static final String[] BTN_SHORT = new String[MAX_BTN];
    private static final Ui.Kind[] BTN_KIND = new Ui.Kind[MAX_BTN];
    private static int btnCount;
    /** Boutons de la grille supérieure ; le reste = rangée finale. */
    private static int gridCount;

    private static final int GOLD = 0xFFC9A227;
    /**
     * PULSE carries no alpha. dim ORs in an alpha that changes over time.
     */
    private static final int PULSE = 0xFFD36B;
    private static final int DIM = 0xB0000000;
    private static final int LOCK = 0xFFFF9A3C;

    /** Tout ce dont dépend le plan de la bulle, pour ne le recalculer qu'au besoin. */
    private static long layoutKey(int sw, int sh) {
        // Folds every value that build and place read into one long, using factor 31 for small
        // values and 1009 for pixel sizes.
        int m = active ? mode : M_TOAST;
        long k = m;
        k = k * 31L + step;
        k = k * 31L + run;
        // phase is included so a step's bubble is rebuilt when the player opens or leaves its tab.
        k = k * 31L + (m == M_TOUR ? phase() : 0);
        int flags = (available(3) ? 1 : 0) | (locked(1) ? 2 : 0) | (locked(TutorialSteps.G_SHOP) ? 4 : 0)
                | (badgeOwned() ? 8 : 0) | (resumeStep >= 0 ? 16 : 0) | (has ? 32 : 0);
        k = k * 31L + flags;
        k = k * 31L + resumeStep;
        k = k * 1009L + sw;
        k = k * 1009L + sh;
        // Target coordinates matter only when there is a target. A moving highlight then forces a
        // new placement.
        if (has) {
            k = k * 1009L + tx;
            k = k * 1009L + ty;
            k = k * 1009L + tw;
            k = k * 1009L + th;
        }
        return k;
    }

    private static void layoutIfNeeded(Font font, int sw, int sh) {
        long k = layoutKey(sw, sh);
        // The layout is rebuilt only when the key changes, which keeps font.split and measuring
        // off most frames.
        if (k == bKey) return;
        bKey = k;
        bMode = active ? mode : M_TOAST;
        bHas = has;
        build(font, sw, sh);
    }

    private static void build(Font font, int sw, int sh) {
        String extra = null;
        String action = null;
        // These per-build values are reset so that text from the previous mode does not carry
        // over.
        actionColor = GOLD;
        progress = -1;
        counter = "";
        String body;
        switch (bMode) {
            case M_INTRO -> {
                title = "Bienvenue dans Ranks !";
                body = "Ranks suit ta progression sur le serveur : ton grade, tes recompenses, les lieux et les events. On fait le tour en deux minutes ?";
                extra = "Tu pourras le revoir quand tu veux : bouton Guide, en haut.";
                hint = "[Entree] commencer \u00b7 [Echap] plus tard";
            }
            case M_CONFIRM -> {
                title = "Quitter le guide ?";
                body = "Plus tard : il reprendra a cette etape a ta prochaine visite. Passer : il ne sera plus propose, le bouton Guide le garde pour toi.";
                hint = "[Entree] continuer \u00b7 [Echap] plus tard";
            }
            case M_RESUME -> {
                title = "On reprend le guide ?";
                int[] pt = position();
                body = TutorialSteps.resumeBody(pt[0], pt[1], step);
                hint = "[Entree] reprendre \u00b7 [Echap] plus tard";
            }
            case M_MENU -> {
                title = "Guide de Ranks";
                body = "Tout le tour, ou juste un chapitre :";
                hint = "[Echap] fermer";
            }
            case M_TOAST -> {
                title = "Guide de Ranks";
                body = "Le guide a ete mis a jour \u2014 le revoir ?";
                hint = "";
            }
            default -> {
                title = TutorialSteps.TITLE[step];
                int ph = phase();
                if (ph == P_GO) {
                    body = TutorialSteps.GO_BODY[step];
                    action = TutorialSteps.GO_ACTION[step];
                } else if (ph == P_LOCKED) {
                    body = TutorialSteps.LOCKED_BODY[step];
                    action = FirstStepsClient.lockText();
                    actionColor = LOCK;
                } else {
                    // Steps 6 and 10 take their text from TutorialSteps.keyed instead of the fixed
                    // BODY entry.
                    body = step != 6 && step != 10 ? TutorialSteps.BODY[step] : TutorialSteps.keyed(step);
                }
                extra = extraOf(step);
                // The badge teaser appears on the last step only outside chapter runs and only
                // while the badge is not owned.
                if (step == 10 && run != R_CHAPTER && !badgeOwned()) {
                    action = "\u2605 Termine le guide : badge \u00ab\u00a0Bien guide\u00a0\u00bb.";
                }
                int[] pt = position();
                counter = pt[0] + "/" + pt[1];
                // Example: position 5 of 10 shows "5/10" and fills half the bar.
                progress = pt[1] > 0 ? (float) pt[0] / pt[1] : 0f;
                hint = run == R_FIRST ? "[\u2190] [\u2192] naviguer \u00b7 [Echap] quitter"
                        : "[\u2190] [\u2192] naviguer \u00b7 [Echap] fermer";
            }
        }
        // Order matters here: wrap needs buttonRows from specButtons to size the bubble, and
        // layoutButtons needs bx, by, bw and textH from place.
        specButtons();
        place(font, sw, sh, body, extra, action);
        layoutButtons(font);
    }

    /** Le texte secondaire de l'étape, selon l'état de l'onglet 1. */
    private static String extraOf(int s) {
        // With group 1 locked, step 5 explains the keys widget it points at instead.
        if (s == 5) {
            return locked(1) ? "\ud83d\udddd Ici, tes Clefs de Vote : une par vote, pour la Boutique."
                    : TutorialSteps.EXTRA[s];
        }
        if (s == 6) {
            return locked(1) ? null
                    : "Les emotes que tu gagnes rejoignent la roue ; ta collection est dans \u266a Emotes.";
        }
        return TutorialSteps.EXTRA[s];
    }

    /** Rang de l'étape courante et nombre d'étapes disponibles de la boucle. */
    private static int[] position() {
        int idx = 0;
        int total = 0;
        // Counts only available steps of the run, including the current one. Example: run 0 to 10
        // with step 3 unavailable and current step 5 gives idx 5 of total 10.
        for (int s = runFrom; s <= runTo; s++) {
            if (available(s)) {
                total++;
                if (s <= step) idx++;
            }
        }
        // Returns a shared array that the next call overwrites, so callers read both values at
        // once.
        POS[0] = idx;
        POS[1] = total;
        return POS;
    }

    private static final int[] POS = new int[2];

    private static void btn(int i, int act, String full, String shortL, Ui.Kind kind) {
        BTN_ACT[i] = act;
        BTN_LABEL[i] = full;
        BTN_SHORT[i] = shortL;
        BTN_KIND[i] = kind;
    }

    private static void specButtons() {
        // A gridCount of 0 puts every button on the right-aligned final row. Only the menu uses
        // the grid.
        gridCount = 0;
        switch (bMode) {
            case M_INTRO -> {
                btn(0, A_SKIP, "Passer", "Passer", Ui.Kind.SECONDARY);
                btn(1, A_LATER, "Plus tard", "Plus tard", Ui.Kind.SECONDARY);
                btn(2, A_BEGIN, "Commencer \u25b6", "\u25b6", Ui.Kind.PRIMARY);
                btnCount = 3;
            }
            case M_CONFIRM -> {
                btn(0, A_SKIP, "Passer", "Passer", Ui.Kind.SECONDARY);
                btn(1, A_LATER, "Plus tard", "Plus tard", Ui.Kind.SECONDARY);
                btn(2, A_CONTINUE, "Continuer", "Continuer", Ui.Kind.PRIMARY);
                btnCount = 3;
            }
            case M_RESUME -> {
                btn(0, A_SKIP, "Passer", "Passer", Ui.Kind.SECONDARY);
                btn(1, A_LATER, "Plus tard", "Plus tard", Ui.Kind.SECONDARY);
                btn(2, A_RESUME, "Reprendre \u25b6", "\u25b6", Ui.Kind.PRIMARY);
                btnCount = 3;
            }
            case M_MENU -> menuButtons();
            case M_TOAST -> {
                btn(0, A_TOAST_NO, "Non merci", "Non", Ui.Kind.SECONDARY);
                btn(1, A_TOAST_YES, "Revoir \u25b6", "\u25b6", Ui.Kind.PRIMARY);
                btnCount = 2;
            }
            default -> tourButtons();
        }
    }

    private static void menuButtons() {
        int n = 0;
        btn(n++, A_ALL, "Tout revoir", "Tout revoir", Ui.Kind.PRIMARY);
        if (resumeStep >= 0 && serverState == 32) {
            int pos = 0;
            // The label shows the step's one-based position among available steps. Example:
            // resumeStep 4 with step 3 unavailable reads "Reprendre l'etape 4".
            for (int s = 0; s <= Math.min(resumeStep, 10); s++) {
                if (available(s)) pos++;
            }
            btn(n++, A_RESUME, "Reprendre l'etape " + pos, "Reprendre", Ui.Kind.SUCCESS);
        }
        for (int c = 0; c < TutorialSteps.CHAPTER.length; c++) {
            btn(n++, A_CHAPTER + c, TutorialSteps.CHAPTER[c], TutorialSteps.CHAPTER[c], Ui.Kind.SECONDARY);
        }
        // Every button except Close goes into the two-column grid, and Close alone makes the final
        // row.
        gridCount = n;
        btn(n++, A_CLOSE, "Fermer", "Fermer", Ui.Kind.SECONDARY);
        btnCount = n;
    }

    private static void tourButtons() {
        // On the first available step, Previous is disabled and carries A_NONE, which mouseClicked
        // ignores.
        boolean first = step <= firstAvailable(runFrom);
        btn(0, first ? A_NONE : A_PREV, "\u25c0 Precedent", "\u25c0", first ? Ui.Kind.DISABLED : Ui.Kind.SECONDARY);
        if (run == R_FIRST) {
            btn(1, A_SKIP, "Passer", "Passer", Ui.Kind.SECONDARY);
        } else {
            btn(1, A_CLOSE, "Fermer", "Fermer", Ui.Kind.SECONDARY);
        }
        // On a last step whose tab is not shown yet, the button stays Next, since next opens the
        // tab before finishing.
        boolean last = step >= lastStep() && phase() != P_GO;
        if (last) {
            btn(2, A_FINISH, "Terminer \u2714", "\u2714", Ui.Kind.SUCCESS);
        } else {
            btn(2, A_NEXT, "Suivant \u25b6", "\u25b6", Ui.Kind.PRIMARY);
        }
        btnCount = 3;
    }

    private static int buttonRows() {
        // Grid rows round up over two columns, plus one row if any buttons remain. Example: five
        // grid buttons and Close need 3 + 1 = 4 rows.
        return (gridCount + 1) / 2 + (btnCount > gridCount ? 1 : 0);
    }

    /** Grille sur deux colonnes, puis la rangée finale alignée à droite. */
    private static void layoutButtons(Font font) {
        // The inner width is split into two columns with a 4-pixel gap, and grid labels are
        // ellipsized to fit their column.
        int room = bw - PAD * 2;
        int ix = bx + PAD;
        int y = by + PAD + textH + 5;
        int cw = (room - 4) / 2;
        for (int i = 0; i < gridCount; i++) {
            BTN_X[i] = ix + i % 2 * (cw + 4);
            BTN_Y[i] = y + i / 2 * ROW;
            BTN_W[i] = cw;
            BTN_LABEL[i] = Ui.ellipsize(font, BTN_LABEL[i], cw - 6);
        }
        // The final row starts below the last grid row.
        if (gridCount > 0) y += (gridCount + 1) / 2 * ROW;
        int from = gridCount;
        int n = btnCount - gridCount;
        if (n <= 0) return;
        int total = rowWidth(font, from, false);
        // If full labels are too wide, the short labels are tried.
        boolean shortL = total > room;
        if (shortL) total = rowWidth(font, from, true);
        int x = bx + bw - PAD - Math.min(total, room);
        // If even the short labels are too wide, the room is shared equally and each label is
        // ellipsized. Otherwise buttons take their natural width and the row is right-aligned.
        int each = total > room ? (room - 4 * (n - 1)) / n : -1;
        for (int i = from; i < btnCount; i++) {
            String l = shortL ? BTN_SHORT[i] : BTN_LABEL[i];
            int w = each > 0 ? each : font.width(l) + 14;
            if (each > 0) l = Ui.ellipsize(font, l, w - 6);
            BTN_LABEL[i] = l;
            BTN_X[i] = x;
            BTN_Y[i] = y;
            BTN_W[i] = w;
            x += w + 4;
        }
    }

    private static int rowWidth(Font font, int from, boolean shortL) {
        int w = 0;
        for (int i = from; i < btnCount; i++) {
            // Each button is its text width plus 14 pixels of padding, with 4 pixels between
            // buttons.
            w += font.width(shortL ? BTN_SHORT[i] : BTN_LABEL[i]) + 14;
        }
        return w + 4 * (btnCount - from - 1);
    }

    /** Coupe les textes à la largeur {@code w} et rend la hauteur totale de la bulle. */
    private static int wrap(Font font, int w, String body, String extra, String action) {
        // Overwrites the line lists and textH each time it is called, so its last call must be for
        // the width that is finally used.
        int iw = w - PAD * 2;
        BODY_LINES.clear();
        BODY_LINES.addAll(font.split(Component.literal(nb(body == null ? "" : body)), iw));
        EXTRA_LINES.clear();
        if (extra != null) EXTRA_LINES.addAll(font.split(Component.literal(nb(extra)), iw));
        ACTION_LINES.clear();
        if (action != null && !action.isEmpty()) ACTION_LINES.addAll(font.split(Component.literal(nb(action)), iw));
        // The title takes 10 pixels, followed by 7 for the progress bar or a 3-pixel gap, and 10
        // per wrapped line. Each extra section adds a 3-pixel gap.
        int h = 10 + (progress >= 0 ? 7 : 3) + BODY_LINES.size() * 10;
        if (!EXTRA_LINES.isEmpty()) h += 3 + EXTRA_LINES.size() * 10;
        if (!ACTION_LINES.isEmpty()) h += 3 + ACTION_LINES.size() * 10;
        textH = h;
        int foot = hint.isEmpty() ? 5 : 17;
        // The footer is 17 pixels with a hint and 5 without. Example: four body lines, a progress
        // bar, one button row and a hint give 7 + 57 + 5 + 19 - 3 + 17 = 102.
        return PAD + h + 5 + buttonRows() * ROW - 3 + foot;
    }

    /** Espaces insécables devant la ponctuation double. */
    private static String nb(String s) {
        // Non-breaking spaces before ?, !, : and ; keep font.split from wrapping that punctuation
        // onto its own line.
        return s.replace(" ?", "\u00a0?").replace(" !", "\u00a0!").replace(" :", "\u00a0:").replace(" ;", "\u00a0;");
    }

    /** Place la bulle dessous, dessus, à droite ou à gauche de la cible, sinon là où elle la couvre le moins. */
    private static void place(Font font, int sw, int sh, String body, String extra, String action) {
        // Example: a 200-pixel-wide screen gives min(236, 188) = 188. The result never drops below
        // MIN_W, even on narrower screens.
        int full = Math.max(MIN_W, Math.min(bMode == M_TOAST ? TOAST_W : MAX_W, sw - EDGE * 2));
        int h = wrap(font, full, body, extra, action);
        // With no target, the bubble is centred, without a pointer.
        if (!has) {
            set(sw / 2 - full / 2, Math.max(EDGE, sh / 2 - h / 2), full, h, 0, sw, sh);
            return;
        }
        int cx = tx + tw / 2 - full / 2;
        // The banner aligns its right edge with the anchor's right edge instead of centring on it.
        if (bMode == M_TOAST) cx = tx + tw - full;
        // The order of preference is below, then above, then beside the target.
        if (ty + th + GAP_T + h <= sh - EDGE) {
            set(cx, ty + th + GAP_T, full, h, BELOW, sw, sh);
            return;
        }
        if (ty - GAP_T - h >= EDGE) {
            set(cx, ty - GAP_T - h, full, h, ABOVE, sw, sh);
            return;
        }
        // The free width on each side of the target, after the gap and screen margin.
        int right = sw - EDGE - (tx + tw + GAP_T);
        int left = tx - GAP_T - EDGE;
        for (int pass = 0; pass < 2; pass++) {
            // The first pass tries the wider side and the second pass tries the other.
            boolean r = (pass == 0) == (right >= left);
            int room = r ? right : left;
            if (room >= MIN_W) {
                int w = Math.min(full, room);
                int hh = wrap(font, w, body, extra, action);
                if (hh <= sh - EDGE * 2) {
                    set(r ? tx + tw + GAP_T : tx - GAP_T - w, ty + th / 2 - hh / 2, w, hh, r ? RIGHT : LEFT, sw, sh);
                    return;
                }
            }
        }
        // The side attempts may have wrapped at a narrower width, so the text is wrapped again at
        // full width before the fallback.
        h = wrap(font, full, body, extra, action);
        int yb = sh - EDGE - h;
        int yt = EDGE;
        // Measures how much of the target each position would cover. The bottom position wins
        // ties.
        int covB = Math.max(0, Math.min(ty + th, yb + h) - Math.max(ty, yb));
        int covT = Math.max(0, Math.min(ty + th, yt + h) - Math.max(ty, yt));
        set(cx, covB <= covT ? yb : yt, full, h, 0, sw, sh);
    }

    private static void set(int x, int y, int w, int h, int s, int sw, int sh) {
        bw = w;
        bh = h;
        // Clamps inside the margins. Math.max keeps the range valid when the bubble is wider than
        // the screen, pinning it at EDGE.
        bx = Mth.clamp(x, EDGE, Math.max(EDGE, sw - EDGE - w));
        by = Mth.clamp(y, EDGE, Math.max(EDGE, sh - EDGE - h));
        side = s;
    }

    /** Dessine le guide (ou le bandeau) ; {@code mouseX}/{@code mouseY} servent au survol des boutons. */
    public static void render(GuiGraphics g, Font font, int sw, int sh,
                               int mouseX, int mouseY) {
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().screen;
        if (active) {
            // Records which screen the guide is drawn on, for tick, covers and leaveLockedPage,
            // and resets the away counter.
            hudScreen = System.identityHashCode(screen);
            awayTicks = 0;
            ensurePage();
            // Une étape peut devenir indisponible en cours de route.
            if (mode == M_TOUR && !available(step)) go(step >= lastStep() ? -1 : 1);
        } else if (!toastVisible()) {
            return;
        }

        resolveTarget(screen);
        if (!active && !has) return; // bandeau : ancre introuvable

        layoutIfNeeded(font, sw, sh);

        PoseStack pose = g.pose();
        pose.pushPose();
        // Moves the overlay forward in depth so it is drawn over the HUD contents.
        pose.translate(0f, 0f, 450.f);
        if (active) dim(g, sw, sh);
        // The lock countdown label appears only while the HUD is locked and the current step
        // previews the displayed tab.
        if (active && FirstStepsClient.hudLocked() && demoOpen(Hud.currentGroup())) preview(g, font, screen);
        drawBubble(g, font, mouseX, mouseY);
        pose.popPose();
    }

    /** Étiquette « aperçu » avec le temps restant avant le déblocage. */
    private static String previewText = "";
    private static int previewFor = -1;

    private static void preview(GuiGraphics g, Font font, net.minecraft.client.gui.screens.Screen s) {
        if (s == null) return;

        // Le texte n'est recalculé que quand les minutes changent.
        int m = FirstStepsClient.lockMinutesLeft();
        if (m != previewFor) {
            previewFor = m;
            // Example: 125 minutes reads "2 h 05", 120 reads "2 h", and 0 or fewer reads "1 min".
            String t = m >= 60 ? (m / 60) + " h" + (m % 60 == 0 ? "" : " " + (m % 60 < 10 ? "0" : "") + (m % 60)) : Math.max(1, m) + " min";
            previewText = "\ud83d\udd12 Apercu \u2014 debloque dans " + t;
        }

        UiTheme t = Themes.current();
        int w = font.width(previewText) + 10;
        // Pinned to the bottom-right corner of the screen's inner area.
        int x = Hud.innerLeft(s) + Hud.innerWidth(s) - w - 2;
        int y = Hud.innerBottom(s) - 16;
        t.toastPlate(g, x, y, w, 14);
        UiTheme.text(g, font, previewText, x + 5, y + 3, t.toastAccent(LOCK), t.plateShadow());
    }

    private static void dim(GuiGraphics g, int sw, int sh) {
        // Assombrit tout sauf la cible.
        if (!has) {
            g.fill(0, 0, sw, sh, DIM);
            return;
        }
        // The highlight hole extends 3 pixels beyond the target and is clipped to the screen.
        int x0 = Math.max(0, tx - 3);
        int y0 = Math.max(0, ty - 3);
        int x1 = Math.min(sw, tx + tw + 3);
        int y1 = Math.min(sh, ty + th + 3);
        // Four strips above, below, left and right of the hole darken everything else without
        // covering the target.
        g.fill(0, 0, sw, y0, DIM);
        g.fill(0, y1, sw, sh, DIM);
        g.fill(0, y0, x0, y1, DIM);
        g.fill(x1, y0, sw, y1, DIM);
        // Cadre doré qui pulse autour de la cible.
        float pulse = (Mth.sin(Util.getMillis() % 1600 / 1600.f
                * Mth.TWO_PI) + 1f) * 0.5f;
        // The sine runs on a 1.6-second cycle. The inner frame's alpha swings between 150 and 255
        // and the outer frame's between 0 and 90.
        int c = (int) (150 + 105 * pulse);
        int col = (c << 24) | PULSE;
        UiTheme.frame(g, x0, y0, x1, y1, col);
        UiTheme.frame(g, x0 - 1, y0 - 1, x1 + 1, y1 + 1,
                (((int) (90 * pulse)) << 24) | PULSE);
    }

    private static void drawBubble(GuiGraphics g, Font font, int mouseX, int mouseY) {
        UiTheme t = Themes.current();
        t.toastPlate(g, bx, by, bw, bh);
        pointer(g, t);

        int text = t.toastText();
        int acc = t.toastAccent(GOLD);
        // Secondary text is the text colour blended 30% toward the plate fill.
        int dim = UiTheme.blend(text, t.toastFill(), 0.30f);
        boolean shadow = t.plateShadow();

        int ix = bx + PAD;
        int iw = bw - PAD * 2;
        int y = by + PAD;

        // Titre, et le compteur n/total à droite.
        int cw = counter.isEmpty() ? 0 : font.width(counter);
        UiTheme.text(g, font, title, ix, y, acc, shadow);
        // The counter is right-aligned on the title line, inside the padding.
        if (cw > 0)
            UiTheme.text(g, font, counter, ix + iw - cw, y,
                    UiTheme.blend(text, t.toastFill(), 0.30f), shadow);
        y += 10;

        if (progress >= 0) { // barre de progression du tour
            // A 2-pixel track with the accent fill drawn over it in proportion to progress. The
            // steps must match the heights that wrap added up.
            g.fill(ix, y + 1, ix + iw, y + 3,
                    0xFF000000 | UiTheme.blend(text, t.toastFill(), 0.78f));
            g.fill(ix, y + 1, ix + Math.round(iw * progress), y + 3, acc);
            y += 7;
        } else {
            y += 3;
        }

        // Each block starts 3 pixels below the previous one, as wrap assumed.
        y = lines(g, font, BODY_LINES, ix, y, text, shadow);
        if (!EXTRA_LINES.isEmpty()) y = lines(g, font, EXTRA_LINES, ix, y + 3, dim, shadow);
        if (!ACTION_LINES.isEmpty()) lines(g, font, ACTION_LINES, ix, y + 3, t.toastAccent(actionColor), shadow);

        for (int i = 0; i < btnCount; i++) {
            Ui.button(g, font, BTN_X[i], BTN_Y[i], BTN_W[i], 16, BTN_LABEL[i], BTN_KIND[i], mouseX, mouseY);
        }
        // The hint sits 13 pixels above the bubble's bottom edge, inside the footer that wrap
        // reserved.
        if (!hint.isEmpty()) UiTheme.text(g, font, hintFit(font, iw), ix,
                by + bh - 4 - 9, UiTheme.blend(text, t.toastFill(), 0.4f), false);
    }

    private static int lines(GuiGraphics g, Font font, java.util.List<net.minecraft.util.FormattedCharSequence> list,
                              int x, int y, int color, boolean shadow) {
        for (net.minecraft.util.FormattedCharSequence line : list) {
            g.drawString(font, line, x, y, color, shadow);
            y += 10;
        }
        return y;
    }

    /** L'aide raccourcie, mise en cache tant que le texte et la largeur ne changent pas. */
    private static String hintShown;
    private static String hintFor;
    private static int hintW = -1;

    private static String hintFit(Font font, int w) {
        // Compares the hint by reference, so the cached ellipsized text is reused only while the
        // same string and width are passed in.
        if (hint != hintFor || w != hintW) {
            hintFor = hint;
            hintW = w;
            hintShown = Ui.ellipsize(font, hint, w);
        }
        return hintShown;
    }

    /** Petit triangle de la bulle vers la cible. */
    private static void pointer(GuiGraphics g, UiTheme t) {
        // Side 0 covers both the centred and the overlap-fallback placements, which get no
        // pointer.
        if (side == 0) return;
        int fill = t.toastFill();
        int rr = 5;
        if (side == BELOW || side == ABOVE) {
            // The tip stays at least 10 pixels from the bubble's corners, even when the target
            // centre lies beyond them.
            int cx = Mth.clamp(tx + tw / 2, bx + 10, bx + bw - 10);
            for (int h = 0; h < rr; h++) {
                // Five one-pixel rows whose half-width shrinks from 5 to 1 away from the bubble
                // edge, forming the triangle.
                int r = rr - h;
                int yy = side == BELOW ? by - 1 - h : by + bh + h;
                g.fill(cx - r, yy, cx + r, yy + 1, fill);
                // A black pixel on each end of every row outlines the triangle.
                g.fill(cx - r - 1, yy, cx - r, yy + 1, 0xFF000000);
                g.fill(cx + r, yy, cx + r + 1, yy + 1, 0xFF000000);
            }
        } else {
            int cy = Mth.clamp(ty + th / 2, by + 10, by + bh - 10);
            for (int h = 0; h < rr; h++) {
                int r = rr - h;
                int xx = side == RIGHT ? bx - 1 - h : bx + bw + h;
                g.fill(xx, cy - r, xx + 1, cy + r, fill);
                g.fill(xx, cy - r - 1, xx + 1, cy - r, 0xFF000000);
                g.fill(xx, cy + r, xx + 1, cy + r + 1, 0xFF000000);
            }
        }
    }

    /** Étape affichée pendant le tour, ou −1. */
    public static int currentStep() {
        // Returns -1 in the intro, confirm, resume and menu modes as well as when closed.
        return active && mode == M_TOUR ? step : -1;
    }

    /** Nom du mode courant, ou chaîne vide si le guide est fermé. */
    public static String currentMode() {
        if (!active) return "";

        // M_TOAST never appears in mode, so the default branch only ever reports the menu.
        return switch (mode) {
            case M_INTRO -> "intro";
            case M_TOUR -> "tour";
            case M_CONFIRM -> "confirm";
            case M_RESUME -> "resume";
            default -> "menu";
        };
    }
}
