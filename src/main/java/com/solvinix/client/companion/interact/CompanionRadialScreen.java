/*
 * Shows a radial command wheel for the local player's companions and sends the chosen order to the
 * server. The constructor fixes the context: it finds the aimed companion within 24 blocks (null
 * means every owned companion), the companion to pet, and the block being looked at. It then
 * builds the main order page and the trick page, and finds the current order to highlight. Each
 * frame, render recomputes the hovered sector from the mouse and draws the wheel. tick closes the
 * screen, confirms once the rank key is up, or changes page after a dwell. confirm either switches
 * page or calls perform and closes.
 */
package com.solvinix.client.companion.interact;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.companion.CompanionBondView;
import com.solvinix.client.companion.CompanionBrain;
import com.solvinix.client.companion.CompanionWorld;
import com.solvinix.client.gesture.GestureRadialScreen;
import com.solvinix.data.Companions;
import com.solvinix.network.CompanionInteractPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Roue d'ordres des compagnons. L'ordre s'adresse au compagnon vise s'il y en
 * a un a portee, sinon a tous les compagnons du joueur. Une page secondaire
 * ("Tours") liste les tours, verrouilles selon les coeurs de lien.
 * <p>
 * On tient la touche de rang, on glisse vers un secteur et on relache pour
 * valider ; un clic gauche valide aussi. Survoler "Tours" ou "Retour" un
 * court instant change de page.
 */
public final class CompanionRadialScreen extends Screen {
    /** Agrandissement du secteur survole. */
    private static final int HOVER_GROW = 5;

    /**
     * Inner ring radius. This is only a default: init recomputes it from the screen size before
     * any render.
     */
    private int rIn = 42;
    /**
     * Outer ring radius, clamped by init to the range 60 to 104.
     */
    private int rOut = 104;
    /**
     * Wheel centre set in init; updateHover and render both measure angles from this point.
     */
    private int cx, cy;
    /** Nom affiche dans le disque central, tronque s'il depasse. */
    private String hubName = "";

    // ---------- couleurs ----------------------------------------------------

    /** secteur au repos. */
    private static final int C_SECTOR = 0xE0161A22;
    /** secteur survole. */
    private static final int C_HOVER = 0xF02E3646;
    /** secteur desactive. */
    private static final int C_DISABLED = 0xC00C0F14;
    /** disque central. */
    private static final int C_HUB = 0xE80F1218;
    /** accent : filet du secteur survole, nom du hub, glyphe survole. */
    private static final int C_ACCENT = 0xFFC9A227;
    /** marque de l'ordre en cours. */
    private static final int C_ACCENT_DIM = 0xA0C9A227;
    /** glyphe au repos, etiquette survolee. */
    private static final int C_TEXT = 0xFFEEF1F6;
    /** etiquette au repos, indice. */
    private static final int C_GRAY = 0xFFAAB3C2;
    /** elements desactives, aide des touches. */
    private static final int C_DARK = 0xFF6E7787;
    /** coeurs pleins. */
    private static final int C_PINK = 0xFFFF4D7A;

    // ---------- etiquettes ------------------------------------------------
    /** coeurs vides. */
    private static final int C_HEART_OFF = 0xFF4A5060;
    /** fond d'etiquette. */
    private static final int C_PLATE = 0xFF0F1218;
    /** fond d'etiquette survolee. */
    private static final int C_PLATE_HOV = 0xFF2E3646;
    /** bord d'etiquette. */
    private static final int C_PLATE_EDGE = 0xFF262C38;
    /** Distance entre l'anneau et les etiquettes. */
    private static final int LABEL_GAP = 16;

    /** Ticks de survol avant de changer de page. */
    private static final int DWELL_TICKS = 8;

    /** Aide affichee tant que la touche est tenue (nom de la touche lu a l'ouverture). */
    private final String keysHoldMain;
    /**
     * Help line for the trick page while the key is held, built in the constructor around the
     * bound key's name.
     */
    private final String keysHoldTricks;
    /** Aide affichee une fois la touche relachee. */
    private static final String KEYS_CLICK_MAIN = "Clic : valider  ·  Echap : annuler";
    /**
     * After release, a right click on the trick page returns to the main page instead of closing,
     * as mouseClicked does.
     */
    private static final String KEYS_CLICK_TRICKS = "Clic : valider  ·  clic droit : retour";

    // ---------- actions -------------------------------------------------------
    private static final int A_STAY = 0, A_HEEL = 1, A_PLAY = 2, A_SLEEP = 3,
    A_LOOK = 4, A_RECALL = 5, A_PET = 6, A_TRICKS = 7, A_GESTURES = 8, A_BACK = 9, A_TRICK = 10;

    // ---------- contexte ----------------------------------------------------

    /** Compagnon vise ; {@code null} = tous. */
    private final CompanionBrain target;
    /**
     * Both pages are built once in the constructor. items always points to one of them, and render
     * tells the pages apart by reference (items == main).
     */
    private final Item[] main, tricks;
    /** Page courante. */
    private Item[] items;
    /** Action correspondant a l'ordre en cours, {@code -1} si aucun ou ordres differents. */
    private int activeOrder = -1;

    /**
     * One wheel sector. The glyph sits in the ring, the label on a plate outside it, and the hint
     * at the bottom of the screen. A non-empty lock is drawn under the glyph. The action picks the
     * branch in confirm and perform, and arg carries the trick code.
     */
    private static final class Item {
        final String glyph, label;
        /**
         * These fields are not final because the constructor rewrites them for items it disables.
         */
        String hint, lock = "";
        final int action, arg;
        boolean enabled = true;

        Item(String glyph, String label, String hint, int action, int arg) {
            this.glyph = glyph;
            this.label = label;
            this.hint = hint;
            this.action = action;
            this.arg = arg;
        }
    }

    /**
     * hovered indexes items, or is -1 inside the central dead zone. dwell counts ticks spent over
     * "Tours"/"Retour" and goes back to 0 whenever the hovered index changes or the page switches.
     */
    private int hovered = -1, dwell;
    /** Vrai une fois la touche de rang relachee. */
    private boolean released;

    /**
     * Point targeted by "Regarde la". When hasLook is false these stay 0, and that item is
     * disabled so they are never sent.
     */
    private final double lookX, lookY, lookZ;
    private final boolean hasLook;
    /** Cible de la caresse : le compagnon vise, sinon le plus proche. */
    private final CompanionBrain petTarget;
    /**
     * Text for the hub: the nickname or species of the target, or "Tous (n)" with the owned count.
     */
    private final String targetName;
    /**
     * Bond hearts used both to lock tricks and to fill the five hub hearts.
     */
    private final int hearts;

    public CompanionRadialScreen() {
        super(Component.literal("Compagnons"));
        Minecraft mc = Minecraft.getInstance();
        var me = mc.player;
        target = CompanionPicker.pickOwn(24.0, /*needOrderable*/ false);
        petTarget = target != null ? target : CompanionPicker.nearestOwn();

        // Ray of 32 blocks from the player's view. Entity.pick also returns a BlockHitResult on a
        // miss, so the type check below is what separates a real block hit.
        HitResult hr = me == null ? null : me.pick(32.0, 1f, false);
        if (hr instanceof BlockHitResult bh && hr.getType() == HitResult.Type.BLOCK) {
            hasLook = true;
            // x and z come from the exact hit point, while y is lifted to the top face of the
            // block.
            lookX = bh.getLocation().x;
            // Hauteur : le dessus du bloc vise.
            lookY = bh.getBlockPos().getY() + 1.0;
            lookZ = bh.getLocation().z;
        } else {
            hasLook = false;
            lookX = lookY = lookZ = 0;
        }

        // The key name is read once, so the help text keeps this name for the life of the screen.
        String key = RankKeyBindings.rankKeyName();
        keysHoldMain = "Relache " + key + " pour valider  ·  Echap : annuler";
        keysHoldTricks = "Relache " + key + " pour valider  ·  clic droit : retour";

        hearts = CompanionInteractClient.heartsOf(target);
        targetName = target != null ? nameOf(target) : "Tous (" + ownCount() + ")";

        boolean all = target == null;
        // The array order is the clockwise sector order from the top. The checks below rely on
        // index 4 being "Regarde la" and index 6 being "Caresser".
        main = new Item[] {
                new Item("■", "Reste ici", all ? "Ils s'assoient et t'attendent ici" : "Il s'assoit et t'attend ici",
                        A_STAY, 0),
                new Item("»", "Au pied", all ? "Ils te suivent de pres" : "Il te suit de pres", A_HEEL, 0),
                new Item("✿", "Va jouer", "Comportement libre autour de toi", A_PLAY, 0),
                new Item("☾", "Dors", all ? "Ils font la sieste pres de toi" : "Il fait la sieste pres de toi",
                        A_SLEEP, 0),
                new Item("◎", "Regarde la", "Va renifler l'endroit vise", A_LOOK, 0),
                new Item("⌂", "Rappel", "Tous reviennent vers toi", A_RECALL, 0),
                new Item("\u2764", "Caresser", "Astuce : accroupi + clic droit sur lui", A_PET, 0),
                new Item("★", "Tours ▸", "Des tours debloques par le lien", A_TRICKS, 0),
                new Item("✋", "Gestes", "Ouvrir la roue des gestes", A_GESTURES, 0), };
        if (!hasLook) {
            main[4].enabled = false;
            main[4].hint = "Vise un bloc proche (32 blocs)";
        }
        // The squared distance is compared with 64 = 8². For example, a companion 9 blocks away
        // gives 81 > 64, so petting is disabled.
        if (petTarget == null || me == null || me.distanceToSqr(petTarget.x, petTarget.y, petTarget.z) > 64.0) {
            // Caresse limitee a 8 blocs.
            main[6].enabled = false;
            main[6].hint = "Approche-toi de lui (8 blocs)";
        }
        // This runs after the distance check, so with no aimed companion it replaces the hint with
        // the nearest companion's name even when the item is disabled.
        if (petTarget != null && target == null) {
            main[6].hint = "Caresse " + nameOf(petTarget) + " (le plus proche)";
        }

        // Trick codes pair with glyphs by index. Slot 0 of the page holds "Retour", so trick i
        // lands at index i + 1.
        int[] codes = { 1, 2, 3, 4, 5, 6, 7 };
        String[] glyphs = { "▄", "▬", "✦", "◐", "☼", "✝", "♫" };
        tricks = new Item[codes.length + 1];
        tricks[0] = new Item("«", "Retour", "Revenir aux ordres", A_BACK, 0);
        for (int i = 0; i < codes.length; i++) {
            int t = codes[i];
            int need = CompanionInteractPacket.trickHearts(t);
            Item it = new Item(glyphs[i], CompanionInteractPacket.trickName(t), trickHint(t), A_TRICK, t);
            // Example: a trick needing 3 hearts with 2 hearts of bond becomes disabled with lock
            // "❤3" and hint "Il faut 3 coeurs de lien". With need 1 the word stays singular.
            if (hearts < need) {
                it.enabled = false;
                it.lock = "\u2764" + need;
                it.hint = "Il faut " + need + " coeur" + (need > 1 ? "s" : "") + " de lien";
            }
            tricks[i + 1] = it;
        }
        items = main;

        // Maps order codes to actions: 0 play, 1 stay, 2 heel, 3 sleep. These are the same mode
        // numbers perform sends with code 2. Any other value highlights nothing.
        int ord = target != null ? CompanionBondView.order(target.owner, target.slot) : commonOrder();
        activeOrder = switch (ord) {
            case 0  -> A_PLAY;
            case 1  -> A_STAY;
            case 2  -> A_HEEL;
            case 3  -> A_SLEEP;
            default -> -1;
        };
    }

    private static String trickHint(int t) {
        // Codes 1 to 6 have their own hint; 7, and any unlisted code, falls to the default.
        return switch (t) {
            case 1  -> "S'assoit sagement";
            case 2  -> "Se couche";
            case 3  -> "Le tour de son espece";
            case 4  -> "Roule sur le cote";
            case 5  -> "Un tour sur lui-meme";
            case 6  -> "Fait le mort... puis ressuscite";
            default -> "Danse de joie";
        };
    }

    /** Surnom donne par le joueur, sinon nom de l'espece. */
    private static String nameOf(CompanionBrain b) {
        // Looks the nickname up by owner and companion id. An empty nickname falls through to the
        // species name, and an unknown species shows "?".
        String nick = ClientRankData.getPlayerCompanionName(b.owner, b.companionId);
        if (nick != null && !nick.isEmpty()) return nick;
        Companions.Companion c = Companions.byId(b.companionId);
        return c == null ? "?" : c.name();
    }

    /** Nombre de compagnons appartenant au joueur local. */
    private static int ownCount() {
        // Counts only brains whose owner matches the local player's UUID, and returns 0 when there
        // is no player.
        Minecraft mc = Minecraft.getInstance();
        int n = 0;
        if (mc.player != null) for (CompanionBrain b : CompanionWorld.brains()) {
            if (mc.player.getUUID().equals(b.owner)) n++;
        }
        return n;
    }

    /**
     * Ordre partage par tous les compagnons du joueur, {@code -1} s'ils
     * different ou s'il n'y en a aucun.
     */
    private static int commonOrder() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return -1;
        // MIN_VALUE marks "none seen yet". The first owned companion sets o, and any later
        // mismatch returns -1 at once. Example: orders 2,2,2 give 2; orders 2,0 give -1; no
        // companions give -1.
        int o = Integer.MIN_VALUE;
        for (CompanionBrain b : CompanionWorld.brains()) {
            if (!mc.player.getUUID().equals(b.owner)) continue;
            int k = CompanionBondView.order(b.owner, b.slot);
            if (o == Integer.MIN_VALUE) o = k;
            else if (o != k) return -1;
        }
        return o == Integer.MIN_VALUE ? -1 : o;
    }

    // ---------- cycle ---------------------------------------------------------

    @Override
    protected void init() {
        super.init();
        // Rayons adaptes a la taille de l'ecran, en laissant la place aux etiquettes.
        rOut = Math.max(60, Math.min(104, Math.min(height / 2 - 46, width / 2 - 98)));
        rIn = Math.max(32, Math.round(rOut * 0.42f));
        cx = width / 2;
        cy = height / 2 - (rOut < 100 ? 6 : 0);
        // The hub disc has radius rIn−5, and the usable width keeps 2 px on each side. With rIn 32
        // that is 50 px. A longer name is cut to leave room for the ellipsis.
        int hubW = 2 * (rIn - 5) - 4;
        hubName = font.width(targetName) <= hubW
                ? targetName
                : font.plainSubstrByWidth(targetName, hubW - font.width("…")) + "…";
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player world running while the wheel is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Replaces the default background with a flat translucent dark overlay.
        g.fill(0, 0, width, height, 0x59000000);
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        // A missing or dead player closes the wheel without sending anything.
        if (mc.player == null || mc.level == null || !mc.player.isAlive()) {
            onClose();
            return;
        }
        // Polling the key state as well as the release events means a key already up when the
        // screen opens confirms on the first tick.
        if (!released && !RankKeyBindings.isRankKeyHeld()) {
            released();
            return;
        }
        // Survol prolonge de "Tours" / "Retour" : changement de page.
        Item h = hovered >= 0 && hovered < items.length ? items[hovered] : null;
        if (h != null && h.enabled && (h.action == A_TRICKS || h.action == A_BACK)) {
            // At 20 ticks per second, 8 ticks is about 0.4 s. switchPage clears hovered and dwell,
            // so the next page starts fresh.
            if (++dwell >= DWELL_TICKS) switchPage(h.action == A_TRICKS);
        } else {
            dwell = 0;
        }
    }

    // ---------- entrees ---------------------------------------------------------

    /** Relacher la touche de rang valide le secteur survole. */
    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // The flag makes the rank key's release confirm only once. Later releases are consumed but
        // ignored.
        if (RankKeyBindings.matchesRankKey(keyCode, scanCode)) {
            if (!released) released();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    /** Meme chose quand la touche de rang est un bouton de souris. */
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (RankKeyBindings.matchesRankMouse(button)) {
            if (!released) released();
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    /** Clic gauche : valider ; clic droit : retour a la racine, ou fermer. */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            // The hover is recomputed from the click position, so a left click confirms even
            // before the key is released.
            updateHover(mx, my);
            confirm();
            return true;
        }
        if (button == 1) {
            // The reference check tells the pages apart: on the trick page a right click goes back
            // to the main page, and on the main page it closes.
            if (items == tricks) switchPage(false);
            else onClose();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    private void switchPage(boolean toTricks) {
        items = toTricks ? tricks : main;
        hovered = -1;
        dwell = 0;
        // Recentre le curseur pour repartir du centre de la roue.
        Minecraft mc = Minecraft.getInstance();
        Window w = mc.getWindow();
        // Moves the OS cursor to the window centre, which maps to the GUI centre. That point lies
        // inside the dead zone (radius at least 19.2 against a centre offset of at most 6), so no
        // sector is hovered right after the switch.
        GLFW.glfwSetCursorPos(w.getWindow(), w.getScreenWidth() / 2.0, w.getScreenHeight() / 2.0);
    }

    /**
     * Secteur sous le curseur, angle compte depuis le haut dans le sens horaire ;
     * rien dans la zone morte centrale.
     */
    private void updateHover(double mx, double my) {
        double dx = mx - cx, dy = my - cy;
        // The dead zone radius is 0.6·rIn, smaller than the drawn hub, so the hub's edge already
        // selects sectors.
        if (dx * dx + dy * dy < (rIn * 0.6) * (rIn * 0.6)) {
            hovered = -1;
            return;
        }
        int n = items.length;
        double span = Math.PI * 2 / n;
        // atan2(dx, −dy) measures from straight up and grows clockwise, because screen y grows
        // downward. A cursor directly to the right gives π/2.
        double a = Math.atan2(dx, -dy);
        if (a < 0) a += Math.PI * 2;
        // Adding half a span centres sector i on angle i·span, which matches render. The modulo
        // folds the last half-sector back to 0. Example with n = 9 (40°): 350° gives floor(370/40)
        // = 9, then % 9 = 0; 25° gives 1.
        int idx = (int) Math.floor((a + span / 2) / span) % n;
        if (idx != hovered) dwell = 0;
        hovered = idx;
    }

    private void released() {
        // The flag is set before confirm so that tick and the release handlers never confirm
        // twice.
        released = true;
        confirm();
    }

    private void confirm() {
        // With nothing hovered or a disabled item, no order is sent and the screen just closes,
        // which acts as a cancel.
        Item h = hovered >= 0 && hovered < items.length ? items[hovered] : null;
        if (h != null && h.enabled) {
            if (h.action == A_TRICKS) {
                switchPage(true);
                return;
            }
            if (h.action == A_BACK) {
                switchPage(false);
                return;
            }
            perform(h);
        }
        onClose();
    }

    /** Envoie l'ordre choisi au serveur. */
    private void perform(Item h) {
        Minecraft mc = Minecraft.getInstance();
        var me = mc.player;
        // With no player, nothing is sent, but confirm still closes the screen.
        if (me == null) return;
        switch (h.action) {
            case A_STAY -> {
                // Chaque compagnon s'assoit a sa propre position.
                for (CompanionBrain b : CompanionWorld.brains()) {
                    // Stay is sent per companion with its own position, skipping away or hidden
                    // ones, and limited to the target when there is one.
                    if (me.getUUID().equals(b.owner) && !b.away && !b.hidden
                            && (target == null || b == target)) {
                        CompanionInteractClient.send(b, 2, 1, b.x, b.y, b.z);
                    }
                }
            }
            case A_HEEL  -> order(2);
            case A_PLAY  -> order(0);
            case A_SLEEP -> order(3);
            case A_LOOK  -> {
                if (target != null) {
                    CompanionInteractClient.send(target, 4, 0, lookX, lookY, lookZ);
                } else {
                    CompanionInteractClient.sendAll(4, 0, lookX, lookY, lookZ);
                }
            }
            case A_RECALL -> {
                // Recall always goes to every companion at the player's position, even when one
                // companion is aimed.
                CompanionInteractClient.sendAll(5, 0, me.getX(), me.getY(), me.getZ());
            }
            case A_PET -> {
                if (petTarget != null) {
                    CompanionInteractClient.send(petTarget, 0, 0,
                            petTarget.x, petTarget.y, petTarget.z);
                }
            }
            case A_GESTURES -> {
                // Deferring the open lets the onClose that confirm runs right after perform happen
                // first, so it cannot replace the gesture screen.
                Minecraft.getInstance().tell(() -> GestureRadialScreen.open(false));
            }
            case A_TRICK -> {
                if (target != null) {
                    // Code 3 carries the trick number as its argument; no position is needed.
                    CompanionInteractClient.send(target, 3, h.arg, 0, 0, 0);
                } else {
                    CompanionInteractClient.sendAll(3, h.arg, 0, 0, 0);
                }
            }
            default -> { }
        }
    }

    /** Ordre simple : au compagnon vise, sinon a tous. */
    private void order(int mode) {
        if (target != null) {
            // Code 2 with the mode number: 0 play, 2 heel, 3 sleep. These match the codes that the
            // constructor maps back to actions.
            CompanionInteractClient.send(target, 2, mode, 0, 0, 0);
        } else {
            CompanionInteractClient.sendAll(2, mode, 0, 0, 0);
        }
    }

    // ---------- rendu -------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // super.render draws the dark overlay through the renderBackground override.
        super.render(g, mouseX, mouseY, partial);
        // The hover is recomputed every frame, so tick and confirm always read the sector now
        // under the mouse.
        updateHover(mouseX, mouseY);

        int cx = this.cx, cy = this.cy, n = items.length;
        final int R_IN = rIn, R_OUT = rOut;
        double span = Math.PI * 2 / n;
        // Radians trimmed from each side of a sector to leave a visible gap between neighbours.
        double gap = 0.022;

        Matrix4f m = g.pose().last().pose();
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        boolean onMain = items == main;

        for (int i = 0; i < n; i++) {
            Item it = items[i];
            double a0 = i * span - span / 2 + gap;
            double a1 = (i + 1) * span - span / 2 - gap;
            boolean hov = i == hovered && it.enabled;
            // A hovered, enabled sector grows outward by 5 px and gets a 2.5 px accent rim.
            int out = R_OUT + (hov ? HOVER_GROW : 0);
            ring(vc, m, cx, cy, R_IN, out, a0, a1,
                    !it.enabled ? C_DISABLED : hov ? C_HOVER : C_SECTOR);
            if (hov) {
                ring(vc, m, cx, cy, out, out + 2.5, a0, a1, C_ACCENT);
            }
            if (onMain && it.action == activeOrder) {
                ring(vc, m, cx, cy, R_IN + 2, R_IN + 4, a0 + 0.05, a1 - 0.05, C_ACCENT_DIM);
            }
            // Progression du survol avant changement de page.
            if (hov && dwell > 0 && (it.action == A_TRICKS || it.action == A_BACK)) {
                // Fraction of the dwell already elapsed; for example, 4 of 8 ticks fills half the
                // sector's arc.
                double ta = a0 + (a1 - a0) * Math.min(1.0, dwell / (double) DWELL_TICKS);
                ring(vc, m, cx, cy, out - 3, out - 1, a0, ta, C_ACCENT);
            }
        }
        // With an inner radius of 0, the quads collapse into pie wedges that fill the hub disc.
        ring(vc, m, cx, cy, 0, R_IN - 5, 0, Math.PI * 2, C_HUB);
        // Draws the batched sector quads now, so the text drawn after sits on top of them.
        g.flush();

        int rm = (R_IN + R_OUT) / 2;
        for (int i = 0; i < n; i++) {
            Item it = items[i];
            double a = i * span;
            // Glyphs sit at mid-ring on each sector's centre angle i·span, using the same
            // up-and-clockwise convention as updateHover.
            float sx = (float) (cx + Math.sin(a) * rm);
            float sy = (float) (cy - Math.cos(a) * rm);
            int col = !it.enabled ? C_DARK : i == hovered ? C_ACCENT : C_TEXT;
            g.pose().pushPose();
            // A glyph with a lock moves up 3 px so that the lock text fits below it.
            g.pose().translate(sx, sy - (it.lock.isEmpty() ? 0 : 3), 0f);
            // Scales the glyph by 1.6. The offsets are applied in the scaled space, so the glyph
            // stays centred on the point.
            g.pose().scale(1.6f, 1.6f, 1.0f);
            g.drawString(font, it.glyph, -font.width(it.glyph) / 2, -4, col, false);
            g.pose().popPose();
            if (!it.lock.isEmpty()) {
                int lw = font.width(it.lock);
                g.drawString(font, it.lock, (int) sx - lw / 2, (int) sy + 6,
                        it.lock.startsWith("\u2764") ? C_PINK : C_DARK, false);
            }

            // Etiquette a l'exterieur de l'anneau, alignee selon le cote.
            double lr = R_OUT + LABEL_GAP;
            int lx = (int) (cx + Math.sin(a) * lr);
            int ly = (int) (cy - Math.cos(a) * lr) - 4;
            String lab = it.label;
            int w = font.width(lab);
            double sn = Math.sin(a);
            // The sine picks the label's side. Right of the wheel (sin > 0.25), text starts at the
            // anchor; on the left it ends at it; near top and bottom it is centred. Example: at
            // π/2, sin = 1, so the label starts at lx.
            int x0 = sn > 0.25 ? lx : sn < -0.25 ? lx - w : lx - w / 2;
            boolean lh = i == hovered && it.enabled;
            // Plaque a coins arrondis.
            int px0 = x0 - 3, py0 = ly - 3, px1 = x0 + w + 2, py1 = ly + 10;
            // The two overlapping fills each drop one pixel at the corners, which gives the plate
            // rounded edges before the inner fill.
            g.fill(px0 + 1, py0,     px1 - 1, py1,     lh ? C_PLATE_HOV : C_PLATE_EDGE);
            g.fill(px0,     py0 + 1, px1,     py1 - 1, lh ? C_PLATE_HOV : C_PLATE_EDGE);
            g.fill(px0 + 1, py0 + 1, px1 - 1, py1 - 1, lh ? C_PLATE_HOV : C_PLATE);
            // Accent underline along the bottom edge of the hovered plate.
            if (lh) g.fill(px0 + 1, py1 - 1, px1 - 1, py1, C_ACCENT);
            g.drawString(font, lab, x0, ly, it.enabled ? (i == hovered ? C_TEXT : C_GRAY) : C_DARK, false);
        }

        // Hub : nom de la cible et coeurs de lien.
        Item h = hovered >= 0 && hovered < n ? items[hovered] : null;
        g.drawCenteredString(font, hubName, cx, cy - 10, C_ACCENT);
        // Five hearts 8 px apart, starting 20 px left of centre. The first `hearts` of them are
        // pink, so a value above 5 still shows five.
        int hx = cx - 20;
        for (int i = 0; i < 5; i++) {
            g.drawString(font, "\u2764", hx + i * 8, cy + 2, i < hearts ? C_PINK : C_HEART_OFF, false);
        }

        // The hint sits 24 px above the bottom, with the key help 12 px below it.
        int bottom = height - 24;
        if (h != null) g.drawCenteredString(font, h.hint, cx, bottom, h.enabled ? C_GRAY : C_DARK);
        g.drawCenteredString(font,
                released ? (onMain ? KEYS_CLICK_MAIN : KEYS_CLICK_TRICKS)
                        : (onMain ? keysHoldMain : keysHoldTricks),
                cx, bottom + 12, C_DARK);
    }

    // ---------- primitives --------------------------------------------------------

    /** Secteur d'anneau entre les rayons r0 et r1 et les angles a0 et a1, en quads. */
    private static void ring(VertexConsumer vc, Matrix4f m, float cx, float cy,
                             double r0, double r1, double a0, double a1, int argb) {
        // One quad per 0.09 rad at most, with at least one. Example: a full circle gives
        // ceil(2π/0.09) = 70 quads.
        int seg = Math.max(1, (int) Math.ceil((a1 - a0) / 0.09));
        double step = (a1 - a0) / seg;
        for (int s = 0; s < seg; s++) {
            double b0 = a0 + s * step, b1 = b0 + step;
            float s0 = (float) Math.sin(b0), c0 = (float) Math.cos(b0);
            float s1 = (float) Math.sin(b1), c1 = (float) Math.cos(b1);
            // Vertices go outer-start, inner-start, inner-end, outer-end to form each quad. y is
            // subtracted so that angle 0 points up, as in updateHover.
            vc.addVertex(m, cx + s0 * (float) r1, cy - c0 * (float) r1, 0).setColor(argb);
            vc.addVertex(m, cx + s0 * (float) r0, cy - c0 * (float) r0, 0).setColor(argb);
            vc.addVertex(m, cx + s1 * (float) r0, cy - c1 * (float) r0, 0).setColor(argb);
            vc.addVertex(m, cx + s1 * (float) r1, cy - c1 * (float) r1, 0).setColor(argb);
        }
    }
}
