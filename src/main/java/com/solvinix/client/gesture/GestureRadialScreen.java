package com.solvinix.client.gesture;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.Hud;
import com.solvinix.client.companion.interact.CompanionInteractClient;
import com.solvinix.client.emote.EmoteCollectionClient;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.gesture.SeatEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * La roue des gestes. Le meme disque sert deux vues echangees en fondu : la
 * <em>grille</em> (gestes par pages) et la <em>reponse</em> a une demande recue
 * (Accepter / Refuser / Bloquer, ou Liens pour un jumelage). Ouverte a l'appui de
 * la touche maintenue, elle valide au relachement ; le clic et les touches
 * numerotees marchent aussi.
 */
public final class GestureRadialScreen extends Screen {

    /** Portee du marqueur "Montrer". */
    private static final double PING_RANGE = 64.0;

    // Durees (ms).
    private static final int OPEN_MS = 120;
    private static final int HOVER_MS = 80;
    private static final int FADE_MS = 90;
    private static final int ROT_MS = 160;
    private static final int FLASH_MS = 300;
    private static final int BLOCK_MS = 600;

    // Actions des secteurs. A_LIENS ouvre le registre des liens.
    private static final int A_SOLO = 0, A_PING = 1, A_SIT = 2, A_DUO = 3,
            A_COMPANIONS = 5, A_ACCEPT = 6, A_REFUSE = 7, A_BLOCK = 8,
            A_STAND = 9, A_SIT_BESIDE = 10, A_PAGE = 11, A_LIENS = 12;

    // Cible du survol (1=secteur, 2=medaillon, 3=bouton, 4=ligne de la barre).
    private static final int HOV_NONE = 0, HOV_SECTOR = 1, HOV_MEDAL = 2,
            HOV_BUTTON = 3, HOV_STRIP = 4;
    private int hovered = -1, hoverKind = HOV_NONE;
    private int hoverMedal = -1, hoverButton = -1;
    // Ligne de la barre ([idx*3+part]) + layout memorise pour le rendu/clic.
    private int hoverStrip = -1, hoverStripInv;
    /**
     * sb* are the drawn button boxes and sh* the wider hit boxes, both filled by stripLayout.
     */
    private final int[] sbX0 = new int[2], sbX1 = new int[2];
    private final int[] shX0 = new int[2], shX1 = new int[2];
    private int sbY, shY0, shY1;
    private static final int S_ROW = 0, S_ACCEPT = 1, S_REFUSE = 2;

    private static final String S_ACCEPT_LABEL = "\u2714 Accepter";
    private static final String S_REFUSE_LABEL = "\u2718 Refuser";

    // Boutons du bas (groupe).
    private static final int B_LEAVE = 0, B_LAUNCH = 1, B_CANCEL = 2;

    private Item[] items;

    /** Animations. */
    private final float[] hoverT = new float[16];
    /**
     * Items of the previous view, drawn during the first half of a transition.
     */
    private Item[] transFrom;
    private int transKind;   // 0 aucune · 1 fondu · 2 rotation
    private int transDur;
    private long transMs;
    private long openMs, flashMs = -FLASH_MS, lastFrameMs, blockMs;

    /** Etat. */
    private int page;
    private boolean answerMode;
    private int answerId, selId;
    private boolean released; // touche deja relachee (ou ouverture sans maintien)
    private boolean ignoreMouse; // ignore le curseur tant qu'il n'a pas bouge apres recentrage
    private double ignoreX, ignoreY;
    private boolean blockKey; // blocage arme par la touche 3 ; son relachement l'annule
    private final String key;
    private final String keyMinus = keyLabel(GLFW.GLFW_KEY_MINUS, "-");
    private final String keyEqual = keyLabel(GLFW.GLFW_KEY_EQUAL, "=");
    /**
     * Computed once when the wheel opens; they are not refreshed while it stays open.
     */
    private final boolean seated, vehicle, targetSeated, hasCompanions, hasPing, hasLook;
    private final AbstractClientPlayer target, ropeTarget;
    private final int pingX, pingY, pingZ, lookX, lookY, lookZ;

    /** Portee de reperage de la corde : plus large que le duo. */
    private static final double ROPE_RANGE = 8.0;

    private final String targetLine;

    /** Boutons/medaillons hit-testes, en coordonnees GUI. */
    private final int[] medalX = new int[4];
    private int medalY, medalCount;
    private final int[] btnX0 = new int[2], btnX1 = new int[2], btnKind = new int[2];
    private int btnY, btnCount;

    // Textes riches memoises : reconstruits seulement quand leur cle change.
    private final GestureUi.Rich footer = new GestureUi.Rich();
    private final GestureUi.Rich crownPlate = new GestureUi.Rich();
    private final GestureUi.Rich bottomPlate = new GestureUi.Rich();
    private final GestureUi.Rich btnRich = new GestureUi.Rich();
    /**
     * -1 forces the first build of the footer and crown plates.
     */
    private int footerKey = -1, crownSel = -1, crownCount = -1, crownSec = -1;

    public static void open(boolean hold) {
        Minecraft mc = Minecraft.getInstance();
        // && binds tighter than ||. The wheel opens only over no screen or over a screen from the
        // gesture family, which it replaces.
        if (mc.player == null || mc.screen != null && !ours(mc.screen)) return;
        mc.setScreen(new GestureRadialScreen(hold, 0));
    }

    /** Ouvre directement la vue reponse de la demande {@code inviteId}. */
    static void openAnswer(int inviteId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null && !ours(mc.screen)) return;
        mc.setScreen(new GestureRadialScreen(false, inviteId));
    }

    /** Les ecrans de la famille des gestes. */
    static boolean ours(Screen s) {
        return s instanceof GestureRadialScreen || s instanceof GestureContextMenu
                || s instanceof GesturePfcScreen;
    }

    /** Une entree de la roue. {@code a0/a1} en radians comptes depuis le NORD
     *  (repere ecran) : {@code 0} = haut, sens horaire. */
    static final class Item {
        final String glyph, label, gesture;
        String hint;
        /** Symbole de verrou (\ud83d\udd12 ou \u2666) quand l'emote n'est pas debloquee — vide sinon. */
        String lock = "";
        /** Libelle sans fleche pour le moyeu, elide a la preparation. */
        String hubName = "";
        /** Raison de desactivation affichee sous la roue. Vide quand l'entree est active. */
        String reason = "";
        /** Touche rapide affichee pres du moyeu. */
        String num = "";
        final int action;
        /** Page cible d'un secteur {@link #A_PAGE}. */
        int arg;
        boolean enabled = true;
        int glyphCol = 0xFFF4ECD8;
        int fill = 0xE62E211A;
        int hoverFill = 0xFF5F4B2E;
        int edge = 0xFFF2C96A;
        /**
         * 0 means no custom colour; the default palette for the hover state applies.
         */
        int labelCol;
        double a0, a1;
        int labelW;

        Item(String glyph, String label, String hint, int action, String gesture) {
            this.glyph = glyph; this.label = label; this.hint = hint;
            this.action = action; this.gesture = gesture;
        }

        Item arg(int v) { this.arg = v; return this; }

        Item colors(int glyphCol, int fill, int hoverFill, int edge, int labelCol) {
            this.glyphCol = glyphCol; this.fill = fill; this.hoverFill = hoverFill;
            this.edge = edge; this.labelCol = labelCol; return this;
        }

        // Vrai si l'entree ouvre une sous-page au lieu d'executer une action.
        boolean page() { return action == A_PAGE; }
    }

    private GestureRadialScreen(boolean hold, int answerInvite) {
        super(Component.literal("Gestes"));
        // Opening without a held key counts as already released, so clicks and number keys
        // validate at once, and the hub and footer show the click prompts.
        this.released = !hold;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer self = mc.player;

        this.key = GestureKeys.keyName();
        this.target = GestureHud.findAimed(self);
        // The wider rope search runs only when no player is aimed at within the normal range.
        this.ropeTarget = target != null ? target : GestureHud.findAimed(self, ROPE_RANGE);
        // Only the formatted distance has its decimal point turned into a comma; a player name
        // containing a dot is left as is. Example: 2.46 m reads " · 2,5 m".
        this.targetLine = target == null ? "Aucune cible"
                : target.getGameProfile().getName()
                        + String.format(Locale.ROOT, " \u00b7 %.1f m", self.distanceTo(target))
                                .replace('.', ',');

        // The ping uses the long range and the sit spot uses a 4.5-block reach. When nothing is
        // hit, coordinates stay 0, and only hasPing/hasLook tell whether they are valid.
        HitResult far = self.pick(PING_RANGE, 1.0f, false);
        if (far instanceof BlockHitResult bh && far.getType() == HitResult.Type.BLOCK) {
            hasPing = true; pingX = bh.getBlockPos().getX(); pingY = bh.getBlockPos().getY();
            pingZ = bh.getBlockPos().getZ();
        } else {
            hasPing = false; pingZ = 0; pingY = 0; pingX = 0;
        }
        HitResult near = self.pick(4.5, 1.0f, false);
        if (near instanceof BlockHitResult bh && near.getType() == HitResult.Type.BLOCK) {
            hasLook = true; lookX = bh.getBlockPos().getX(); lookY = bh.getBlockPos().getY();
            lookZ = bh.getBlockPos().getZ();
        } else {
            hasLook = false; lookZ = 0; lookY = 0; lookX = 0;
        }
        this.seated = self.getVehicle() instanceof SeatEntity;
        // Any ride that is not a seat counts as a vehicle.
        this.vehicle = self.isPassenger() && !seated;
        this.targetSeated = target != null && target.getVehicle() instanceof SeatEntity;
        List<String> comps = ClientRankData.getPlayerCompanions(self.getUUID());
        this.hasCompanions = comps != null && !comps.isEmpty();

        // Selection par defaut = la demande preferee ; Tab passe a la suivante.
        GestureClient.Invite pref = GestureClient.preferredInvite();
        selId = pref == null ? 0 : pref.id();
        // An id of 0 means no invite to answer. A non-zero id that is already gone keeps the grid
        // view.
        if (answerInvite != 0 && GestureClient.inviteById(answerInvite) != null) {
            answerMode = true;
            selId = answerInvite;
            answerId = answerInvite;
        }
    }

    /** Secteurs de la vue reponse : 3 (jumelage ou demande simple) ou 2 (demande_reponse). */
    private Item[] answerItems(GestureClient.Invite inv) {
        String g = inv.gesture();
        String from = inv.fromName();
        final double P = Math.PI;
        if (inv.twin()) {
            return new Item[] {
                    span(new Item("\u2714", "Accepter", "Jumeler avec " + from, A_ACCEPT, g)
                            .colors(0xFF7FE0A0, 0xF02F4A38, 0xFF3C6A4E, 0xFF7FE0A0, 0xFF7FE0A0),
                            -P / 2, P / 2, "1"),
                    span(new Item("\u2718", "Refuser", "", A_REFUSE, g)
                            .colors(0xFFAAB3C2, 0xF03A3A3E, 0xFF50505A, 0xFFAAB3C2, 0xFFAAB3C2),
                            P / 2, P, "2"),
                    span(new Item("\u26AD", "Liens", "Registre : Liens > Jumelage", A_LIENS, g)
                            .colors(0xFFE2B23A, 0xE62E211A, 0xFF5F4B2E, 0xFFE2B23A, 0xFFE2B23A),
                            P, 3 * P / 2, "3") };
        }
        if ("demande_reponse".equals(g)) {
            return new Item[] {
                    span(new Item("\u2661", "Oui !", "Repondre oui a " + from, A_ACCEPT, g)
                            .colors(0xFF7FE0A0, 0xF02F4A38, 0xFF3C6A4E, 0xFF7FE0A0, 0xFF7FE0A0),
                            -P / 2, P / 2, "1"),
                    span(new Item("\u2718", "Non...", "Repondre non a " + from, A_REFUSE, g)
                            .colors(0xFFAAB3C2, 0xF03A3A3E, 0xFF50505A, 0xFFAAB3C2, 0xFFAAB3C2),
                            P / 2, 3 * P / 2, "2") };
        }
        return new Item[] {
                span(new Item("\u2714", "Accepter", "", A_ACCEPT, g)
                        .colors(0xFF7FE0A0, 0xF02F4A38, 0xFF3C6A4E, 0xFF7FE0A0, 0xFF7FE0A0),
                        -P / 2, P / 2, "1"),
                span(new Item("\u2718", "Refuser", "", A_REFUSE, g)
                        .colors(0xFFAAB3C2, 0xF03A3A3E, 0xFF50505A, 0xFFAAB3C2, 0xFFAAB3C2),
                        P / 2, P, "2"),
                span(new Item("\u26D4", "Bloquer", "", A_BLOCK, g)
                        .colors(0xFFE06A50, 0xF04A2620, 0xFF66332A, 0xFFE06A50, 0xFFE06A50),
                        P, 3 * P / 2, "3") };
    }

    /**
     * a1 - a0 is the sector width, and a0 may be negative for a sector that crosses north.
     */
    private static Item span(Item it, double a0, double a1, String num) {
        it.a0 = a0; it.a1 = a1; it.num = num; return it;
    }

    /** Secteurs de la page {@code pg} (0 = racine). Chaque item porte son numero de
     *  touche rapide : 1-9, 0, puis {@code -} et {@code =}. */
    private Item[] pageItems(int pg) {
        List<Item> out = new ArrayList<>();
        if (pg == 0) {
            // Racine : gestes courants + entrees des sous-pages.
            Item sit;
            if (seated) sit = new Item("\u25B2", "Se lever", "Accroupis-toi aussi pour te lever", A_STAND, "assis");
            else if (targetSeated) sit = new Item("\u2584", "A cote", "S'asseoir a cote de "
                    + target.getGameProfile().getName(), A_SIT_BESIDE, "assis_ensemble");
            else sit = new Item("\u2584", "S'asseoir",
                    "Escalier, dalle, rebord, ou par terre ici", A_SIT, "assis");
            if (vehicle) disable(sit, "Impossible sur un vehicule");
            else if (sit.action == A_SIT && airborne() != null) disable(sit, airborne());
            // Standing up is never locked.
            if (sit.action != A_STAND) lockIfNeeded(sit, sit.gesture);
            sit.glyphCol = 0xFFC9A227;

            Item montrer = new Item("\u25CE", "Montrer", "Marqueur 6 s sur le bloc vise (64 blocs)", A_PING,
                    "montrer");
            montrer.glyphCol = 0xFF8FD3FF;
            if (seated) disable(montrer, "Leve-toi d'abord");
            else if (!hasPing) disable(montrer, "Vise un bloc (64 blocs)");
            lockIfNeeded(montrer, "montrer");

            out.add(gesture(GestureDefs.get("saluer")));
            out.add(gesture(GestureDefs.get("applaudir")));
            out.add(montrer);
            out.add(sit);
            out.add(gesture(GestureDefs.get("check")));
            out.add(gesture(GestureDefs.get("highfive")));
            out.add(gesture(GestureDefs.get("calin")));
            out.add(pageItem("\u266B", "Danses", 1));
            out.add(pageItem("\u21C4", "A deux", 2));
            out.add(pageItem("\u272A", "Groupe", 5));
            out.add(pageItem("\u263B", "Humeurs", 3));
            out.add(pageItem("\u23F8", "Poses", 4));
        } else {
            for (GestureDefs.Def d : GestureDefs.page(pg)) out.add(gesture(d));
            if (pg == 2) {
                Item comp = new Item("\u273F", "Compagnons", "Ouvrir la roue des compagnons", A_COMPANIONS, "");
                if (!hasCompanions) disable(comp, "Aucun compagnon sorti");
                out.add(comp);
            }
        }
        // gesture() returns null for a missing definition, and that slot simply disappears, so the
        // sectors and hotkeys close the gap.
        out.removeIf(Objects::isNull);
        Item[] arr = out.toArray(new Item[0]);

        // Angles egaux, le premier secteur centre sur le nord.
        double span = 2 * Math.PI / Math.max(1, arr.length);
        for (int i = 0; i < arr.length; i++) {
            // The hotkey label follows the index: 0-8 show "1"-"9", 9 shows "0", 10 and 11 show
            // the minus and equal keys. Any later sector has no hotkey. This must stay in step
            // with the mapping in keyPressed.
            String num = i < 9 ? String.valueOf(i + 1) : i == 9 ? "0" : i == 10 ? keyMinus : i == 11 ? keyEqual : "";
            span(arr[i], i * span - span / 2, (i + 1) * span - span / 2, num);
        }
        return arr;
    }

    private static Item pageItem(String glyph, String label, int pg) {
        Item it = new Item(glyph, label + " \u203A", "", A_PAGE, "").arg(pg);
        it.fill = 0xE63A2A20;
        it.glyphCol = 0xFFE0D4C0;
        return it;
    }

    /** Secteur d'un geste de {@link GestureDefs} ; {@code null} si la definition manque. */
    private Item gesture(GestureDefs.Def d) {
        if (d == null) return null;
        Minecraft mc = Minecraft.getInstance();
        boolean duo = d.duo();
        Item it = new Item(d.glyph(), d.name(), d.hint(), duo ? A_DUO : A_SOLO, d.id());
        // Une danse en cours est remplacee par "Arreter", jamais verrouille.
        boolean stop = false;
        // The dance currently playing becomes "Arreter". Picking it sends the same solo request
        // for that gesture.
        if (d.type() == GestureDefs.Type.DANCE && mc.player != null
                && d.clip().equals(ClientGestures.current(mc.player))) {
            it = new Item("\u25A0", "Arreter", "Arreter : " + d.name(), A_SOLO, d.id());
            stop = true;
        }
        it.glyphCol = 0xFF000000 | d.color();
        // A locked gesture returns with the lock reason, which then wins over any play reason. The
        // stop entry is never locked.
        if (!stop && lockIfNeeded(it, d.id())) return it;

        // Entree desactivee : la raison s'affiche sous la roue.
        boolean rope = d.script() == GestureDefs.Script.CORDE;
        String why = playReason(d, stop, rope ? ropeTarget : target, seated, vehicle);
        // playReason words the missing-target message for the 3-block duo range. The rope entry
        // aims with ROPE_RANGE, so its message names 8 blocks.
        if (rope && "Regarde un joueur (3 blocs)".equals(why)) why = "Regarde un joueur (8 blocs)";
        if (why != null) disable(it, why);
        return it;
    }

    /** Pourquoi un geste ne peut pas se jouer ici — {@code null} = jouable. */
    static String playReason(GestureDefs.Def d, boolean stop,
            AbstractClientPlayer target, boolean seated, boolean vehicle) {
        // Being seated blocks every gesture, duos included, before any other check.
        if (seated) return "Leve-toi d'abord";
        if (d.duo()) {
            if (vehicle) return "Impossible sur un vehicule";
            if (target == null) return "Regarde un joueur (3 blocs)";
            if (target.getVehicle() instanceof SeatEntity) return target.getGameProfile().getName()
                    + " est assis";
            return null;
        }
        // Solos pleins et scenes : pose stable requise.
        if ((d.fullSolo() || d.scene()) && vehicle) return "Impossible sur un vehicule";
        // Stopping a dance is allowed while flying or in water; only starting one needs the
        // ground.
        if (!stop && (d.fullSolo() || d.scene())) return airborne();
        return null;
    }

    /** Pourquoi le joueur n'est pas pose au sol (vol ou eau) ; {@code null} sinon. */
    static String airborne() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return null;
        if (p.getAbilities().flying) return "Pose-toi d'abord au sol (tu voles)";
        if (p.isInWater()) return "Pose-toi d'abord au sol";
        return null;
    }

    /** Le secteur n'est pas executable : hint = raison affichee sous la roue. */
    private static void disable(Item it, String why) {
        it.enabled = false;
        it.hint = why;
    }

    /** Verrouille le secteur si l'emote n'est pas encore debloquee : rarete ou
     *  premium + caisse d'origine. Vrai si verrouille. */
    static boolean lockIfNeeded(Item it, String gestureId) {
        if (EmoteCollectionClient.canUse(gestureId)) return false;
        ArmorSkins.Rarity r = EmoteCatalog.rarity(gestureId);
        boolean premium = PremiumCatalog.isPremiumEmote(gestureId);
        disable(it, (premium ? "\u2666 Premium \u00b7 " : "\ud83d\udd12 " + (r != null ? r.displayName() + " \u00b7 " : ""))
                + "a debloquer dans la " + EmoteCatalog.crateNameOf(gestureId));
        it.lock = premium ? "\u2666" : "\ud83d\udd12";
        return true;
    }

    /** Precalcul hors du rendu : nom du moyeu elide, largeur du libelle, raison elidee. */
    private void prepare(Item[] arr) {
        // The hub text must fit inside the hub with 3 px margins. Example: rHub 24 gives 42 px.
        int hubW = 2 * rHub - 6;
        for (Item it : arr) {
            // Strips the two-character suffix that pageItem appends, so the hub shows the bare
            // category name.
            String name = it.label.endsWith(" \u203A") ? it.label.substring(0, it.label.length() - 2) : it.label;
            it.hubName = GestureUi.ellipsize(font, name, hubW);
            it.labelW = font.width(it.label) - 1;
            // Reasons are elided to the screen width minus 24, so they must be prepared again
            // after a resize.
            it.reason = it.enabled ? "" : GestureUi.ellipsize(font, "\u2718 " + it.hint, width - 24);
        }
    }

    /** Libelle de la touche GLFW selon la disposition du clavier, sinon {@code fallback}. */
    private static String keyLabel(int glfwKey, String fallback) {
        try {
            String n = GLFW.glfwGetKeyName(glfwKey, 0);
            // Returns the layout's name for the key. When GLFW gives none, or the call throws, the
            // fallback glyph is used.
            return n != null && !n.isBlank() ? n.toUpperCase(Locale.ROOT) : fallback;
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    // ---------- Geometrie (recalculee a init() a cause du GUI scale) ----------

    private int rIn = 38, rOut = 94, rHub = 32, cx, cy;

    @Override
    protected void init() {
        super.init();
        // Le rayon s'adapte a la place disponible ; le centre descend un peu sous
        // le milieu de l'ecran tant que la ligne du bas tient.
        rOut = Math.max(52, Math.min(94, Math.min(height / 2 - 64, width / 2 - 96)));
        rIn = Math.round(rOut * 0.40f);
        rHub = Math.round(rOut * 0.34f);
        cx = width / 2;
        // The centre sits 10 below the middle unless that leaves less than 60 under the ring.
        // Example: height 270 and rOut 71 give min(145, 139) = 139.
        cy = Math.min(height / 2 + 10, height - 60 - rOut);
        // openMs is set only on the first init, so a resize that runs init again does not replay
        // the opening animation.
        if (openMs == 0) openMs = GestureUi.ms();

        if (answerMode) {
            GestureClient.Invite inv = GestureClient.inviteById(answerId);
            // The invite may expire between the constructor and init. The view then falls back to
            // the grid.
            if (inv == null) { answerMode = false; /* la demande a expire entre-temps */ }
            else setAnswer(inv);
        }
        if (!answerMode) items = pageItems(page);
        // Elided names, label widths and reasons depend on the font and on the width, so they are
        // rebuilt on every init. Resetting the keys forces the footer and crown to rebuild too.
        prepare(items);
        footerKey = -1;
        crownSel = -1;
    }

    private void setAnswer(GestureClient.Invite inv) {
        answerId = selId = inv.id();
        items = answerItems(inv);
        // Demandeur et nom du geste elides separement pour le moyeu.
        answerFrom = GestureUi.ellipsize(font, inv.fromName(), 2 * rHub - 6);
        answerTitle = GestureUi.ellipsize(font, GestureClient.gestureName(inv.gesture()), 2 * rHub - 6);
    }

    private String answerTitle = "", answerFrom = "";

    /** Ne met jamais le jeu en pause. */
    @Override
    public boolean isPauseScreen() { return false; }

    /** Voile plein ecran uniforme, en fondu a l'ouverture. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The veil fades in over 100 ms.
        float k = GestureUi.clamp01((GestureUi.ms() - openMs) / 100f);
        g.fill(0, 0, width, height, GestureUi.withAlpha(0x59000000, k));
    }

    /** A la fermeture, quel que soit le chemin, la touche doit etre relachee
     *  avant de rouvrir. */
    @Override
    public void removed() {
        super.removed();
        // Every exit path passes here, so the key must be released before the wheel can open
        // again.
        GestureKeys.latch();
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !mc.player.isAlive()) {
            onClose();
            return;
        }
        // La demande affichee a disparu : l'ecran se ferme.
        if (answerMode && GestureClient.inviteById(answerId) == null) {
            onClose();
            return;
        }
        // When the selected invite has gone, selection moves to the preferred one, or to 0 when
        // none is left.
        if (!answerMode && GestureClient.inviteById(selId) == null) {
            GestureClient.Invite p = GestureClient.preferredInvite();
            selId = p == null ? 0 : p.id();
        }
        // Filet : touche relachee sans evenement recu (perte de focus...).
        if (!released && !GestureKeys.isHeld()) released();
    }

    // ---------- Entrees ----------

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_TAB) { tabInvite(); return true; }
        // 1-9, 0, - et = choisissent directement un secteur.
        if (keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9
                || keyCode == GLFW.GLFW_KEY_MINUS || keyCode == GLFW.GLFW_KEY_EQUAL) {
            // Number keys 1-9 map to indexes 0-8 because GLFW key codes for 0-9 are contiguous.
            // Key 0 maps to 9, minus to 10 and equal to 11. Out-of-range indexes are dropped by
            // the check below, and so is any key pressed during a transition.
            int i = keyCode == GLFW.GLFW_KEY_0 ? 9 : keyCode == GLFW.GLFW_KEY_MINUS ? 10
                    : keyCode == GLFW.GLFW_KEY_EQUAL ? 11 : keyCode - GLFW.GLFW_KEY_1;
            if (i >= 0 && i < items.length && transKind == 0) {
                hovered = i; hoverKind = HOV_SECTOR;
                // Bloquer se fait en maintenant la touche.
                if (items[i].action == A_BLOCK) { startBlock(); blockKey = true; } else confirm(false);
            }
            return true;
        }
        // Once the key is released, pressing it again closes the wheel.
        if (released && GestureKeys.matchesKey(keyCode, scanCode)) { onClose(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (GestureKeys.matchesKey(keyCode, scanCode)) {
            if (!released) released();
            return true;
        }
        // Relacher la touche 3 avant la fin annule le blocage.
        if (keyCode == GLFW.GLFW_KEY_3 && blockKey) { blockMs = 0; blockKey = false; }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (GestureKeys.matchesMouse(button)) {
            if (!released) released();
            return true;
        }
        // Relacher le bouton gauche annule un blocage en cours.
        if (button == 0 && !blockKey) blockMs = 0;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            if (transKind != 0) return true;
            updateHover(mx, my);
            Item h = hovered();
            // Bloquer demande un maintien ; le reste s'execute tout de suite.
            if (h != null && h.action == A_BLOCK) { startBlock(); blockKey = false; }
            else confirm(false);
            return true;
        }
        if (button == 1) {
            if (answerMode) leaveAnswer();
            else if (page != 0) openPage(0, false);
            else onClose();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    private Item hovered() {
        return hoverKind == HOV_SECTOR && hovered >= 0 && hovered < items.length ? items[hovered] : null;
    }

    private void updateHover(double mx, double my) {
        // Apres recentrage, ignore le curseur tant qu'il n'a pas bouge.
        if (ignoreMouse) {
            // After a recentre, a cursor that has moved less than 1 GUI pixel still counts as not
            // moved.
            if (Math.abs(mx - ignoreX) < 1 && Math.abs(my - ignoreY) < 1) { setHover(HOV_NONE, -1); return; }
            ignoreMouse = false;
        }
        // Hit-test priority: strip rows, then medals, group buttons, the hub, and finally the
        // sectors.
        if (stripHover(mx, my)) return;
        for (int i = 0; i < medalCount; i++)
            if (Math.abs(mx - medalX[i]) <= 10 && my >= medalY - 10 && my <= medalY + 13) {
                setHover(HOV_MEDAL, i); return;
            }
        for (int i = 0; i < btnCount; i++)
            if (mx >= btnX0[i] && mx < btnX1[i] && my >= btnY && my < btnY + 13) {
                setHover(HOV_BUTTON, i); return;
            }
        double dx = mx - cx, dy = my - cy;
        // The hub itself is not a target; a click there means back or close.
        if (dx * dx + dy * dy < rHub * rHub) { setHover(HOV_NONE, -1); return; }
        // Depuis le nord (y vers le bas), sens horaire.
        double a = Math.atan2(dx, -dy);
        for (int i = 0; i < items.length; i++) {
            double d = a - items[i].a0;
            // Reduces the offset from the sector start to [0, 2π), so one comparison with the
            // width covers sectors that cross north. Example with 12 sectors: a = -0.1 and a0 =
            // -0.262 give d = 0.162, which is below the 0.524 width, so sector 0 is hit.
            d -= Math.floor(d / (2 * Math.PI)) * (2 * Math.PI); // [0, 2π)
            if (d < items[i].a1 - items[i].a0) { setHover(HOV_SECTOR, i); return; }
        }
        setHover(HOV_NONE, -1);
    }

    private void setHover(int kind, int idx) {
        // Son quand la cible change (hors ouverture et hors moyeu).
        boolean changed = kind != hoverKind
                || (kind == HOV_SECTOR ? hovered : kind == HOV_MEDAL ? hoverMedal
                        : kind == HOV_STRIP ? hoverStrip : hoverButton) != idx;
        hoverKind = kind;
        hovered = kind == HOV_SECTOR ? idx : -1;
        hoverMedal = kind == HOV_MEDAL ? idx : -1;
        hoverButton = kind == HOV_BUTTON ? idx : -1;
        hoverStrip = kind == HOV_STRIP ? idx : -1;
        // Hovering a medal in the grid also changes the invite that Tab would open.
        if (kind == HOV_MEDAL && !answerMode) {
            GestureClient.Invite inv = GestureClient.invite(idx);
            if (inv != null) selId = inv.id();
        }
        // No tick sound during the first OPEN_MS, so the sector already under the cursor at
        // opening stays silent.
        if (changed && kind != HOV_NONE && openMs != 0 && GestureUi.ms() - openMs > OPEN_MS)
            GestureUi.tickSound();
        // Quitter le secteur Bloquer annule le blocage.
        if (blockMs != 0 && (kind != HOV_SECTOR || items[idx].action != A_BLOCK)) blockMs = 0;
    }

    private void released() {
        released = true;
        confirm(true);
    }

    /** Survol des lignes de demandes de la barre et de leurs boutons. */
    private boolean stripHover(double mx, double my) {
        // The strip is not interactive while a lobby is shown or while the HUD is hidden.
        if (GestureClient.lobby() != null || Minecraft.getInstance().options.hideGui) return false;
        // Les boutons ne restent valables que si la ligne montre toujours la meme demande.
        if (hoverKind == HOV_STRIP && GestureHud.stripInvite(hoverStrip / 3) == hoverStripInv) {
            int row = hoverStrip / 3;
            stripLayout(row);
            for (int b = 0; b < 2; b++)
                if (mx >= shX0[b] && mx < shX1[b] && my >= shY0 && my < shY1) {
                    setHover(HOV_STRIP, row * 3 + (b == 0 ? S_ACCEPT : S_REFUSE));
                    return true;
                }
        }
        for (int i = 0; i < GestureHud.stripRowCount(); i++) {
            int id = GestureHud.stripInvite(i);
            // An id of 0 marks an empty row.
            if (id == 0) continue;
            int y0 = GestureHud.stripY0(i, height);
            if (mx >= 4 && mx < GestureHud.stripX1(i, font) && my >= y0 && my < y0 + 13) {
                hoverStripInv = id;
                setHover(HOV_STRIP, i * 3 + S_ROW);
                return true;
            }
        }
        return false;
    }

    /** Layout des boutons de ligne, partage par le hit-test et le rendu. */
    private void stripLayout(int row) {
        int y0 = GestureHud.stripY0(row, height);
        int x1 = GestureHud.stripX1(row, font);
        int w0 = font.width(S_ACCEPT_LABEL) - 1 + 8, w1 = font.width(S_REFUSE_LABEL) - 1 + 8;
        // A droite de la ligne si ca tient avant la roue, sinon dessous.
        boolean right = x1 + 3 + w0 + 3 + w1 <= cx - rOut - 30;
        sbY = right ? y0 : y0 + 15;
        sbX0[0] = right ? x1 + 3 : 4;            sbX1[0] = sbX0[0] + w0;
        sbX0[1] = sbX1[0] + 3;                    sbX1[1] = sbX0[1] + w1;
        // The hit boxes (sh*) are wider than the drawn buttons (sb*). When the buttons sit to the
        // right, the Accept box starts at the row's end; when they sit below, it starts at the
        // row's bottom. Moving the cursor from the row to a button therefore never crosses a gap
        // that would drop the hover.
        shX0[0] = right ? x1 : sbX0[0];          shX1[0] = sbX0[1];
        shX0[1] = sbX0[1];                        shX1[1] = sbX1[1];
        shY0 = right ? y0 : y0 + 13;             shY1 = sbY + 13;
    }

    /** Execute la cible survolee. {@code byRelease} = declenche par le relachement
     *  de la touche (sinon par un clic ou une touche numerotee). */
    private void confirm(boolean byRelease) {
        if (hoverKind == HOV_STRIP) {
            GestureClient.Invite inv = GestureClient.inviteById(hoverStripInv);
            // hoverStrip packs row*3 + part. Example: row 2 with Refuse is 2*3 + 2 = 8, so 8 / 3
            // gives row 2 and 8 % 3 gives part 2.
            int part = hoverStrip % 3;
            if (inv == null) return;
            // A row of the strip splits by trigger. Releasing the wheel key on it opens that
            // invite in the answer view. A click on it falls into the else branch and opens the
            // register, which matches the "Liens"/"Repondre" text the hub shows.
            if (part == S_ROW && byRelease) enterAnswer(inv, true);
            else { onClose();
                // Same codes as the wheel's own sectors: 0 to accept, 1 to refuse.
                if (part == S_ACCEPT) GestureClient.answerWithConfirm(inv, 0);
                else if (part == S_REFUSE) GestureClient.answer(inv, 1);
                else GestureTwinRequests.openRegister(inv);
            }
            return;
        }
        if (hoverKind == HOV_MEDAL) {
            // Medaillon : la roue reste ouverte sur la demande choisie.
            GestureClient.Invite inv = GestureClient.invite(hoverMedal);
            if (inv != null) enterAnswer(inv, byRelease);
            return;
        }
        if (hoverKind == HOV_BUTTON) {
            int b = btnKind[hoverButton];
            onClose();
            if (b == B_LAUNCH) GestureClient.launchLobby(); else GestureClient.leaveLobby();
            return;
        }
        Item h = hovered();
        if (answerMode) {
            // Dans le vide : le relachement ferme, le clic revient a la grille.
            if (h == null) {
                if (byRelease) onClose(); else leaveAnswer();
                return;
            }
            // In the answer view, a key release over Block only flashes the hub. Blocking happens
            // only through a hold started by a click or by key 3.
            if (h.action == A_BLOCK) {
                // Bloquer se fait en maintenant : le relachement ne fait que flasher.
                if (byRelease) flashMs = GestureUi.ms();
                return;
            }
            GestureClient.Invite inv = GestureClient.inviteById(answerId);
            // The wheel closes before the action runs. A screen opened by the action (the
            // register, the companion wheel) is therefore not replaced by the close.
            if (h.action == A_LIENS) { onClose(); GestureTwinRequests.openRegister(inv); return; }
            onClose();
            ghost(h);
            // The answer codes sent from this screen are 0 with Accept (plus 10 + arg when arg >
            // 0), 1 with Refuse, and 2 when a block hold completes.
            if (h.action == A_ACCEPT) GestureClient.answerWithConfirm(inv, h.arg > 0 ? 10 + h.arg : 0);
            else GestureClient.answer(inv, 1);
            return;
        }
        if (h == null) {
            // Au centre : le clic revient a la racine, le relachement ferme.
            if (page != 0 && !byRelease) openPage(0, false); else onClose();
            return;
        }
        if (h.enabled && h.action == A_PAGE) { openPage(h.arg, byRelease); return; }
        if (!h.enabled) {
            // Entree desactivee : le relachement ferme, le clic laisse relire la raison.
            if (byRelease) onClose();
            return;
        }
        onClose();
        ghost(h);
        perform(h);
    }

    /** Trace fantome du secteur execute. */
    private void ghost(Item h) {
        int col = h.action == A_ACCEPT ? 0xB27FE0A0 : h.action == A_REFUSE ? 0x80AAB3C2 : 0x998E5F1A;
        GestureHud.ghost(cx, cy, rIn, rOut, h.a0, h.a1, col, h.action == A_ACCEPT ? 220 : 180);
    }

    /** Arme le blocage : il part au bout de {@link #BLOCK_MS} si le maintien dure. */
    private void startBlock() {
        hoverKind = HOV_SECTOR;
        blockMs = GestureUi.ms();
        // Marks the key as already released, so the later key-up does not run confirm(true) a
        // second time over the block sector.
        released = true; // le relachement de la touche de la roue ne revalide pas
    }

    /** Change de page par fondu. */
    private void openPage(int pg, boolean byRelease) {
        startTrans(1, FADE_MS);
        page = pg;
        items = pageItems(pg);
        prepare(items);
        // The hub flashes only when the key release chose the page, or when the key is still held.
        // After this the wheel stays open and waits for clicks or number keys.
        if (byRelease || !released) flashMs = GestureUi.ms();
        released = true;
        recentre();
    }

    /** Passe a la vue reponse de {@code inv}, par rotation. */
    private void enterAnswer(GestureClient.Invite inv, boolean byRelease) {
        if (inv == null) return;
        // Choosing the invite already shown is a no-op, with no rotation.
        if (answerMode && inv.id() == answerId) return;
        startTrans(2, ROT_MS);
        answerMode = true;
        setAnswer(inv);
        prepare(items);
        if (byRelease || !released) flashMs = GestureUi.ms();
        released = true;
        recentre();
    }

    private void leaveAnswer() {
        startTrans(2, ROT_MS);
        answerMode = false;
        blockMs = 0;
        items = pageItems(page);
        prepare(items);
        recentre();
    }

    /** Tab : depuis la grille, ouvre la demande choisie (ou la plus recente) ;
     *  en vue reponse, passe a la demande suivante. */
    private void tabInvite() {
        int n = GestureClient.inviteCount();
        if (n == 0) return;
        if (!answerMode) {
            GestureClient.Invite inv = GestureClient.inviteById(selId);
            enterAnswer(inv != null ? inv : GestureClient.latestInvite(), false);
            return;
        }
        int at = 0;
        // An answerId that is no longer listed counts as position 0. Example: n = 3 and at = 2
        // wrap to 0.
        for (int i = 0; i < n; i++) if (GestureClient.invite(i).id() == answerId) at = i;
        GestureClient.Invite next = GestureClient.invite((at + 1) % n);
        // With a single invite, Tab does nothing.
        if (next != null && next.id() != answerId) {
            startTrans(1, FADE_MS);
            setAnswer(next);
            prepare(items);
        }
    }

    private void startTrans(int kind, int dur) {
        transFrom = items;
        transKind = kind;
        transDur = dur;
        transMs = GestureUi.ms();
        // Le survol appartient a l'ancienne vue.
        Arrays.fill(hoverT, 0f);
        setHover(HOV_NONE, -1);
    }

    /** Replace le curseur au centre de la roue et ignore sa position jusqu'au
     *  prochain mouvement. */
    private void recentre() {
        Minecraft mc = Minecraft.getInstance();
        Window w = mc.getWindow();
        double gs = w.getGuiScale();
        // GLFW expects window pixels, so GUI coordinates are multiplied by the GUI scale. Example:
        // cx = 320 at scale 3 places the cursor at x = 960.
        GLFW.glfwSetCursorPos(w.getWindow(), cx * gs, cy * gs);
        ignoreMouse = true;
        // The position read back is converted to GUI units and kept as the reference point. Hover
        // stays off until the cursor moves at least 1 GUI pixel away from it, so the stale
        // position under the old view cannot pick a sector.
        ignoreX = mc.mouseHandler.xpos() * width / w.getScreenWidth();
        ignoreY = mc.mouseHandler.ypos() * height / w.getScreenHeight();
    }

    private void perform(Item h) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        switch (h.action) {
            case A_SOLO -> GestureClient.requestSolo(h.gesture);
            case A_PING -> GestureClient.requestPing(pingX, pingY, pingZ);
            case A_SIT -> GestureClient.requestSit(hasLook, lookX, lookY, lookZ, null);
            case A_DUO -> {
                // La corde vise plus loin que les autres duos.
                AbstractClientPlayer t = "tir_corde_duo".equals(h.gesture) ? ropeTarget : target;
                if (t != null) GestureClient.requestDuo(h.gesture, t.getUUID());
            }
            case A_STAND -> GestureClient.requestStop(0);
            case A_SIT_BESIDE -> { if (target != null)
                GestureClient.requestSit(false, 0, 0, 0, target.getUUID()); }
            case A_COMPANIONS -> CompanionInteractClient.openRadial();
            default -> { }
        }
    }

    // ---------- Rendu ----------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        long now = GestureUi.ms();
        // Frame time is capped at 100 ms so a stall does not jump animations, and the first frame
        // counts as 0.
        float dt = lastFrameMs == 0 ? 0 : Math.min(100, now - lastFrameMs);
        lastFrameMs = now;
        float open = GestureUi.easeOut((now - openMs) / (float) OPEN_MS);

        if (transKind != 0 && now - transMs >= transDur) transKind = 0;
        if (transKind == 0) {
            // Pendant un blocage arme a la touche, le survol ne suit pas la souris.
            if (!blockKey || blockMs == 0) updateHover(mouseX, mouseY);
        }

        // Survol interpole.
        for (int i = 0; i < hoverT.length; i++) {
            boolean on = hoverKind == HOV_SECTOR && i == hovered && i < items.length
                    && items[i].enabled;
            // Example: with HOVER_MS = 80, a 16 ms frame moves hover progress by 0.2. Only the
            // first 16 sectors animate.
            hoverT[i] = on ? Math.min(1f, hoverT[i] + dt / HOVER_MS) : Math.max(0f, hoverT[i] - dt / HOVER_MS);
        }

        // Blocage maintenu jusqu'au bout : on bloque et on ferme.
        if (blockMs != 0 && now - blockMs >= BLOCK_MS) {
            GestureClient.Invite inv = GestureClient.inviteById(answerId);
            Item h = hovered();
            blockMs = 0;
            onClose();
            if (h != null) GestureHud.ghost(cx, cy, rIn, rOut, h.a0, h.a1, 0xB2D0563E, 220);
            GestureClient.answer(inv, 2);
            return;
        }

        // Ouverture : echelle 0.9 -> 1 autour du centre.
        float sc = 0.9f + 0.1f * open;
        g.pose().pushPose();
        g.pose().translate(cx * (1 - sc), cy * (1 - sc), 0f);
        g.pose().scale(sc, sc, 1f);

        Item[] draw = items;
        float alpha = open, rot = 0f;
        // Labels start 40 ms after opening and are fully shown at 140 ms.
        float labelK = GestureUi.clamp01((now - openMs - 40) / 100f);
        if (transKind != 0) {
            // Premiere moitie : l'ancienne vue s'efface ; seconde : la nouvelle
            // apparait. La rotation (type 2) fait un demi-tour au total.
            float p = GestureUi.clamp01((float) (now - transMs) / transDur);
            // Each half of the transition runs on its own. For p < 0.5 the old items fade out; for
            // p >= 0.5 the new ones fade in. Example for a rotation: at p = 0.25 the old view has
            // alpha 0.5 and is turned π/4; at p = 0.75 the new view has alpha 0.5 and is turned
            // -π/4. That makes one half-turn overall, ending at 0.
            if (p < 0.5f) {
                draw = transFrom;
                alpha *= 1 - 2 * p;
                rot = transKind == 2 ? (float) (p * Math.PI) : 0f;
                labelK = 0f;
            } else {
                alpha *= 2 * p - 1;
                rot = transKind == 2 ? (float) (-(1 - p) * Math.PI) : 0f;
                labelK *= 2 * p - 1;
            }
        }

        GestureUi.beginAlpha(g, alpha);
        // Only the current items use hover and block feedback; a view fading out is drawn flat.
        drawWheel(g, draw, rot, draw == items);
        GestureUi.endAlpha(g);
        if (labelK > 0.01f && draw == items) {
            GestureUi.beginAlpha(g, labelK * open);
            drawLabels(g);
            GestureUi.endAlpha(g);
        }

        GestureUi.beginAlpha(g, open);
        drawHub(g, now);
        drawCrown(g, now);
        drawBottom(g);
        drawFooter(g);
        GestureUi.endAlpha(g);
        g.pose().popPose();

        // Ligne de la barre survolee, hors de l'echelle d'ouverture.
        GestureUi.beginAlpha(g, open);
        drawStripHover(g);
        GestureUi.endAlpha(g);

        // The preview shows only in a steady state, once the wheel is fully open and no transition
        // is running.
        if (transKind == 0 && open > 0.99f) drawGesturePreview(g, now);
    }

    /** Apercu anime du geste survole, a droite de la roue s'il y a la place. */
    private void drawGesturePreview(GuiGraphics g, long now) {
        Item h = hovered();
        if (h == null || h.gesture == null || h.gesture.isEmpty()
                || !EmotePreview.animated(h.gesture)) return;
        int pw = 78, ph = 96, x1 = cx + rOut + 16, y1 = cy - ph / 2;
        if (x1 + pw > width - 4) return; // pas la place a droite
        g.fill(x1, y1, x1 + pw, y1 + ph, 0xD0101318);
        Hud.frame(g, x1, y1, x1 + pw, y1 + ph, 0xFFF2C96A);
        // Rendu limite a l'interieur du cadre.
        g.enableScissor(x1 + 1, y1 + 1, x1 + pw - 1, y1 + ph - 1);
        EmotePreview.renderIn(g, x1 + 2, y1 + 2, x1 + pw - 2, y1 + ph - 2,
                h.gesture, 205f, (now % 600_000L) / 1000f);
        g.disableScissor();
    }

    /** Ligne de la barre survolee + ses boutons Accepter / Refuser. */
    private void drawStripHover(GuiGraphics g) {
        if (hoverKind != HOV_STRIP) return;
        int row = hoverStrip / 3;
        int part = hoverStrip % 3;
        if (GestureHud.stripInvite(row) != hoverStripInv) return; // la ligne a change depuis le hit-test
        GestureHud.drawStripRow(g, font, row, height, part == S_ROW ? 0xFFF2C96A : 0xFFE2B23A);
        stripLayout(row);
        for (int b = 0; b < 2; b++) {
            boolean hov = part == (b == 0 ? S_ACCEPT : S_REFUSE);
            int col = b == 0 ? 0xFF7FE0A0 : 0xFFAAB3C2;
            GestureUi.plate(g, sbX0[b], sbY, sbX1[b], sbY + 13, hov ? 0xFFF2C96A : col);
            // drawString returns the x after the text, where the label starts. substring(2) drops
            // the glyph and space the label constant starts with.
            int gx = g.drawString(font, b == 0 ? "\u2714 " : "\u2718 ", sbX0[b] + 4, sbY + 3, col, false);
            g.drawString(font, (b == 0 ? S_ACCEPT_LABEL : S_REFUSE_LABEL).substring(2), gx, sbY + 3,
                    hov ? 0xFFF4ECD8 : 0xFFE0D4C0, false);
        }
    }

    /**
     * Le disque : secteurs (remplissage interpole au survol), separateurs,
     * bordures, moyeu, chevrons puis glyphes. {@code rot} decale les secteurs
     * pendant une rotation.
     */
    private void drawWheel(GuiGraphics g, Item[] arr, float rot, boolean live) {
        Matrix4f m = g.pose().last().pose();
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());

        for (int i = 0; i < arr.length; i++) {
            Item it = arr[i];
            float t = live && i < hoverT.length ? hoverT[i] : 0f;
            // A disabled entry keeps the same fill whatever the hover.
            int fill = !it.enabled ? 0xC045392F : GestureUi.lerpCol(it.fill, it.hoverFill, t);
            GestureUi.ring(vc, m, cx, cy, rIn, rOut, it.a0 + rot, it.a1 + rot, fill);
        }
        // Blocage arme : remplissage qui monte du moyeu vers l'exterieur.
        if (live && blockMs != 0 && hovered() != null) {
            Item b = hovered();
            float p = GestureUi.clamp01((GestureUi.ms() - blockMs) / (float) BLOCK_MS);
            // The block fill grows from rIn to rOut over BLOCK_MS. Example: with rIn 28 and rOut
            // 71, at 300 ms the outer edge is at 49.5.
            GestureUi.ring(vc, m, cx, cy, rIn, rIn + (rOut - rIn) * p, b.a0, b.a1, 0xFFD0563E);
        }
        // Separateurs radiaux.
        for (Item it : arr) {
            GestureUi.spoke(vc, m, cx, cy, it.a0 + rot, rIn, rOut, 1, 0xFF07080B);
        }

        // Bordures doubles interieure et exterieure.
        double tau = 2 * Math.PI;
        GestureUi.ring(vc, m, cx, cy, rOut, rOut + 1, 0, tau, 0xFF8E5F1A);
        GestureUi.ring(vc, m, cx, cy, rOut + 1, rOut + 2, 0, tau, 0xFF07080B);
        GestureUi.ring(vc, m, cx, cy, rIn - 1, rIn, 0, tau, 0xFF8E5F1A);
        GestureUi.ring(vc, m, cx, cy, rIn - 2, rIn - 1, 0, tau, 0xFF07080B);

        // Secteur survole : il s'agrandit vers l'exterieur avec un liseret.
        for (int i = 0; live && i < arr.length && i < hoverT.length; i++) {
            float t = hoverT[i];
            if (t <= 0) continue;
            Item it = arr[i];
            double a0 = it.a0 + rot, a1 = it.a1 + rot;
            float gr = 4 * t;
            // The enlarged fill is inset by 0.004 rad per side so it stays inside its own spokes,
            // which are redrawn just after.
            GestureUi.ring(vc, m, cx, cy, rIn, rOut + gr, a0 + 0.004, a1 - 0.004,
                    GestureUi.lerpCol(it.fill, it.hoverFill, t));
            GestureUi.ring(vc, m, cx, cy, rOut + gr, rOut + gr + 2, a0, a1, GestureUi.withAlpha(it.edge, t));
            GestureUi.ring(vc, m, cx, cy, rOut + gr + 2, rOut + gr + 3, a0, a1, GestureUi.withAlpha(0xFF07080B, t));
            GestureUi.spoke(vc, m, cx, cy, a0, rIn, rOut + gr + 3, 1, 0xFF07080B);
            GestureUi.spoke(vc, m, cx, cy, a1, rIn, rOut + gr + 3, 1, 0xFF07080B);
        }

        // Moyeu : disques concentriques + arc en haut.
        GestureUi.ring(vc, m, cx, cy, 0, rHub + 1, 0, tau, 0xFF07080B);
        GestureUi.ring(vc, m, cx, cy, 0, rHub, 0, tau, 0xFF8E5F1A);
        GestureUi.ring(vc, m, cx, cy, 0, rHub - 1, 0, tau, 0xF22E211A);
        GestureUi.ring(vc, m, cx, cy, rHub - 2, rHub - 1, -1.2, 1.2, 0xFF1C1410);

        // Chevrons des categories (sous-pages).
        for (Item it : arr)
            if (it.page())
                GestureUi.chevron(vc, m, cx, cy, (it.a0 + it.a1) / 2 + rot, rOut - 7, 0xFF8E5F1A);

        // Ring geometry is flushed before any glyph is drawn, so the text lands on top of it.
        g.flush();

        // Glyphes dans l'anneau, numeros pres du bord interieur.
        double rn = rIn + 6;
        // Glyph radius: midway in the ring, or 16 past the numbers if that is further, but at most
        // 9 inside rOut. Example: rIn 28 and rOut 71 give rn 34 and rm 50.
        double rm = Math.max((rIn + rOut) / 2.0, Math.min(rn + 16, rOut - 9));
        for (Item it : arr) {
            double a = (it.a0 + it.a1) / 2 + rot;
            float sx = (float) (cx + Math.sin(a) * rm), sy = (float) (cy - Math.cos(a) * rm);
            // Avec un verrou, le glyphe remonte pour lui laisser la place dessous.
            GestureUi.glyph(g, font, it.glyph, sx, sy - (it.lock.isEmpty() ? 0 : 3), 2,
                    it.enabled ? it.glyphCol : 0xFF8C7E6A);
            if (!it.lock.isEmpty())
                g.drawString(font, it.lock, Math.round(sx) - font.width(it.lock) / 2,
                        Math.round(sy) + 6, 0xFF8C7E6A, false);
            if (!it.num.isEmpty()) {
                int nx = (int) (cx + Math.sin(a) * rn);
                int ny = (int) (cy - Math.cos(a) * rn);
                g.drawString(font, it.num, nx - (font.width(it.num) - 1) / 2, ny - 4, 0xFFB0A595, false);
            }
        }
    }

    /** Libelles sur plaque autour du disque, teintes au survol. */
    private void drawLabels(GuiGraphics g) {
        for (int i = 0; i < items.length; i++) {
            Item it = items[i];
            double a = (it.a0 + it.a1) / 2;
            double lr = rOut + 14;
            int lx = (int) (cx + Math.sin(a) * lr);
            int ly = (int) (cy - Math.cos(a) * lr) - 4;
            int w = it.labelW;
            double sn = Math.sin(a);
            // A label is anchored by side. Where sin > 0.25 it starts right of the point, where
            // sin < -0.25 it ends left of it, and near north or south (within about 14.5°) it is
            // centred.
            int x0 = sn > 0.25 ? lx + 2 : sn < -0.25 ? lx - w - 2 : lx - w / 2;
            boolean hov = hoverKind == HOV_SECTOR && i == hovered && it.enabled;
            GestureUi.plate(g, x0 - 4, ly - 3, x0 + w + 4, ly + 10, hov ? it.edge : 0xFF8E5F1A);
            int col = !it.enabled ? 0xFF8C7E6A : it.labelCol != 0 ? it.labelCol
                    : hov ? 0xFFF4ECD8 : 0xFFE0D4C0;
            g.drawString(font, it.label, x0, ly, col, false);
        }
    }

    /** Moyeu : halo de confirmation, anneau de decompte en vue reponse, textes. */
    private void drawHub(GuiGraphics g, long now) {
        // The halo fades from 1 to 0 over FLASH_MS after each flash.
        if (now - flashMs < FLASH_MS) {
            float k = 1 - (now - flashMs) / (float) FLASH_MS;
            GestureUi.ring(g.bufferSource().getBuffer(RenderType.gui()), g.pose().last().pose(), cx, cy,
                    rHub - 2, rHub + 1, 0, 2 * Math.PI, GestureUi.withAlpha(0xFFF2C96A, k));
            g.flush();
        }

        // Anneau de decompte de la demande affichee.
        if (answerMode) {
            GestureClient.Invite inv = GestureClient.inviteById(answerId);
            if (inv != null) {
                VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
                Matrix4f m = g.pose().last().pose();
                GestureUi.ring(vc, m, cx, cy, rHub + 2, rHub + 4, 0, 2 * Math.PI, 0xFF1C1410);
                // The countdown arc runs clockwise from north, in proportion to the time left.
                GestureUi.ring(vc, m, cx, cy, rHub + 2, rHub + 4, 0, (2 * Math.PI) * inv.fracLeft(),
                        GestureUi.countdownCol(inv.secondsLeft()));
                g.flush();
            }
        }

        // Hub text priority: an armed block, group buttons, strip, medal, hovered sector, the
        // answer card, the page title, and finally "Annuler".
        Item h = transKind == 0 ? hovered() : null;
        if (blockMs != 0) {
            centered(g, "Bloquer", cy - 10, 0xFFE06A50);
            centered(g, "maintiens\u2026", cy + 3, 0xFFE0D4C0);
        } else if (hoverKind == HOV_BUTTON) {
            centered(g, btnKind[hoverButton] == B_LAUNCH ? "Lancer"
                            : btnKind[hoverButton] == B_CANCEL ? "Annuler" : "Quitter",
                    cy - 10, 0xFFF4ECD8);
            cue(g, released);
        } else if (hoverKind == HOV_STRIP) {
            int part = hoverStrip % 3;
            centered(g, part == S_ACCEPT ? "Accepter" : part == S_REFUSE ? "Refuser"
                    : released ? "Liens" : "Repondre", cy - 10, part == S_ACCEPT ? 0xFF7FE0A0
                            : part == S_REFUSE ? 0xFFAAB3C2 : 0xFFE2B23A);
            cue(g, released);
        } else if (hoverKind == HOV_MEDAL) {
            centered(g, "Repondre", cy - 10, 0xFF7FE0A0);
            centered(g, released ? "clic" : "relache", cy + 3, 0xFFE0D4C0);
        } else if (h != null) {
            centered(g, h.hubName, cy - 10, !h.enabled ? 0xFF8C7E6A
                    : h.labelCol != 0 ? h.labelCol : 0xFFF4ECD8);
            if (!h.enabled) centered(g, "indisponible", cy + 3, 0xFF8C7E6A);
            else if (h.action == A_BLOCK) centered(g, "maintenir", cy + 3, 0xFFE0D4C0);
            else cue(g, released);
        } else if (answerMode) {
            GestureClient.Invite inv = GestureClient.inviteById(answerId);
            if (inv != null) GestureUi.face(g, inv.from(), cx - 8, cy - 19, 16);
            centered(g, answerTitle, cy + 1, 0xFFF4ECD8);
            centered(g, answerFrom, cy + 11, 0xFFE0D4C0);
        } else if (page != 0) {
            centered(g, pageTitle(), cy - 10, 0xFFF4ECD8);
            centered(g, "\u2039 Retour", cy + 3, 0xFF8C7E6A);
        } else {
            centered(g, "Annuler", cy - 4, 0xFF8C7E6A);
        }
    }

    private String pageTitle() {
        return switch (page) { case 1 -> "Danses"; case 2 -> "A deux"; case 3 -> "Humeurs";
            case 4 -> "Poses"; case 5 -> "Groupe"; default -> ""; };
    }

    private void centered(GuiGraphics g, String s, int y, int col) {
        g.drawString(font, s, cx - (font.width(s) - 1) / 2, y, col, false);
    }

    /** Indication sous le nom : « clic », ou la touche + « relache ». */
    private void cue(GuiGraphics g, boolean click) {
        if (click) {
            centered(g, "clic", cy + 3, 0xFFE0D4C0);
            return;
        }
        int kw = GestureUi.keycapW(font, key, false);
        int tw = kw + 3 + font.width("relache") - 1;
        int x = cx - tw / 2;
        GestureUi.keycap(g, font, x, cy + 1, key, false, false);
        g.drawString(font, "relache", x + kw + 3, cy + 3, 0xFFE0D4C0, false);
    }

    // ---------- Couronne des demandes ----------

    private boolean crownAnswer;

    /** Couronne au-dessus de la roue : medaillons des demandes (au plus 4) +
     *  plaque de la demande choisie. */
    private void drawCrown(GuiGraphics g, long now) {
        // At most four medals, matching the size of medalX.
        int n = Math.min(4, GestureClient.inviteCount());
        medalCount = n;
        if (n == 0) return;
        int yc = cy - rOut - 50;
        medalY = yc;
        GestureClient.Invite newest = GestureClient.latestInvite();
        int selIdx = 0;

        for (int i = 0; i < n; i++) {
            GestureClient.Invite inv = GestureClient.invite(i);
            // Medals are 22 px apart and centred on cx. Example: n = 3 puts them at cx - 22, cx
            // and cx + 22.
            int x = cx - 11 * (n - 1) + 22 * i;
            medalX[i] = x;
            long age = now - inv.shownMs();
            // A new medal drops in by 6 px over OPEN_MS. The newest one then bobs 1 px every other
            // 600 ms.
            int y = yc - Math.round(6 * (1 - GestureUi.easeOut(age / (float) OPEN_MS)));
            if (inv == newest && (now / 600) % 2 == 1) y -= 1; // la plus recente sautille
            boolean sel = answerMode ? inv.id() == answerId : inv.id() == selId;
            if (sel) selIdx = i;
            g.fill(x - 10, y - 10, x + 10, y + 10, sel ? 0xFFF2C96A : 0xFF07080B);
            g.fill(x - 9, y - 9, x + 9, y + 9, inv.twin() ? 0xFFE2B23A : 0xFF7FE0A0);
            GestureUi.face(g, inv.from(), x - 8, y - 8, 16);
            GestureUi.bar(g, x - 9, y + 11, 18, inv.fracLeft(), GestureUi.countdownCol(inv.secondsLeft()));
        }

        // Plaque reconstruite seulement quand son contenu change.
        GestureClient.Invite s = GestureClient.invite(selIdx);
        // Seconds are rounded up. In the answer view the plate is rebuilt once per second as the
        // count drops.
        int sec = (int) Math.ceil(s.secondsLeft());
        if (crownSel != s.id() || crownCount != n || crownAnswer != answerMode
                || answerMode && crownSec != sec) {
            crownSel = s.id();
            crownCount = n;
            crownAnswer = answerMode;
            crownSec = sec;
            String what = GestureClient.inviteLabel(s);
            crownPlate.clear()
                    .text((selIdx + 1) + "/" + n + "  ", 0xFFB0A595)
                    .text(s.fromName() + " \u00b7 " + what, 0xFFF4ECD8);
            if (answerMode) crownPlate.text("  " + (s.twin() ? GestureTwinRequests.left(s) : sec + " s"),
                    0xFFE0D4C0);
            else crownPlate.text("  ", 0xFFF4ECD8).key("Tab").text(" repondre", 0xFFE0D4C0);
        }
        crownPlate.plate(g, font, cx, yc + 17, 0xFF7FE0A0, true, -1, 0, 4);
    }

    // ---------- Ligne du bas ----------

    private boolean buttonsInFooter;

    /** Sous la roue : boutons du groupe, raison d'une entree desactivee, ligne de
     *  jumelage ou cible visee. */
    private void drawBottom(GuiGraphics g) {
        btnCount = 0;
        buttonsInFooter = false;
        int ty = cy + rOut + 25;

        // Sans place sous la roue, les boutons du groupe prennent la place du pied.
        boolean room = ty + 11 <= height - 40;
        GestureClient.Lobby l = GestureClient.lobby();
        if (l != null && !answerMode) {
            buttonsInFooter = !room;
            drawButtons(g, l, room ? ty : footerY());
            return;
        }

        if (!room) return;
        Item h = transKind == 0 ? hovered() : null;
        if (h != null && !h.enabled) {
            int w = font.width(h.reason) - 1;
            GestureUi.plate(g, cx - w / 2 - 4, ty - 3, cx + w / 2 + 5, ty + 10, 0xFFD0563E);
            g.drawString(font, h.reason, cx - w / 2, ty, 0xFFE0D4C0, false);
        } else if (answerMode) {
            drawTwinLine(g, ty);
        } else {
            // Cible visee : visage + nom et distance.
            if (bottomPlate.isEmpty()) {
                if (target != null)
                    bottomPlate.face(target.getUUID()).text(targetLine, 0xFFF4ECD8);
                else bottomPlate.text(targetLine, 0xFF8C7E6A);
            }
            bottomPlate.plate(g, font, cx, ty, 0xFF8E5F1A, true, -1, 0, 4);
        }
    }

    /** Ligne explicative d'une demande de jumelage : qui veut se jumeler avec qui. */
    private final GestureUi.Rich twinPlate = new GestureUi.Rich();
    private int twinPlateId;
    private void drawTwinLine(GuiGraphics g, int ty) {
        GestureClient.Invite inv = GestureClient.inviteById(answerId);
        if (inv == null) return;
        if (!inv.twin()) return;
        // Rebuilt only when the invite shown changes.
        if (twinPlateId != inv.id()) {
            twinPlateId = inv.id();
            String to = GestureTwinRequests.toName(inv);
            twinPlate.clear().text("\u26AD ", 0xFFE2B23A)
                    .text(GestureUi.ellipsize(font, "\u00AB " + inv.fromName()
                            + " \u00BB demande a se jumeler avec \u00AB " + to + " \u00BB", width - 40),
                            0xFFF4ECD8);
        }
        twinPlate.plate(g, font, cx, ty, 0xFFE2B23A, true, -1, 0, 4);
    }

    /** Boutons du groupe : Lancer + Annuler pour le chef, sinon Quitter le groupe. */
    private void drawButtons(GuiGraphics g, GestureClient.Lobby l, int ty) {
        boolean leader = l.leader();
        btnCount = leader ? 2 : 1;
        btnKind[0] = leader ? B_LAUNCH : B_LEAVE;
        // The second slot is used only for a leader.
        btnKind[1] = B_CANCEL;

        final int gap = 6;
        int total = 0;
        for (int i = 0; i < btnCount; i++) total += buttonW(btnKind[i]) + (i > 0 ? gap : 0);
        int x = cx - total / 2;
        btnY = ty - 3;
        for (int i = 0; i < btnCount; i++) {
            int w = buttonW(btnKind[i]);
            btnX0[i] = x; btnX1[i] = x + w;
            boolean hov = hoverKind == HOV_BUTTON && hoverButton == i;
            int frame = hov ? 0xFFF2C96A
                    : btnKind[i] == B_LAUNCH ? 0xFF7FE0A0 : 0xFFD0563E;
            GestureUi.plate(g, x, ty - 3, x + w, ty + 10, frame);
            String gly = btnKind[i] == B_LAUNCH ? "\u2605 " : "\u2718 ";
            int gx = g.drawString(font, gly, x + 4, ty,
                    btnKind[i] == B_LAUNCH ? 0xFFF2C96A : 0xFFE06A50, false);
            g.drawString(font, buttonLabel(btnKind[i]), gx, ty, hov ? 0xFFF4ECD8 : 0xFFE0D4C0, false);
            x += w + gap;
        }
    }

    private static String buttonLabel(int kind) {
        return kind == B_LAUNCH ? "Lancer" : kind == B_CANCEL ? "Annuler" : "Quitter le groupe";
    }

    private int buttonW(int kind) {
        return font.width("\u2605 ") + font.width(buttonLabel(kind)) - 1 + 8;
    }

    /**
     * Example: a height of 270 puts the footer at y = 234.
     */
    private int footerY() { return height - 22 - 13 - 4 + 3; }

    // ---------- Indication du pied ----------

    /** Aide en bas d'ecran, reconstruite seulement quand l'etat affiche change
     *  (mode, relachement, sous-page, plusieurs demandes, nombre de secteurs). */
    private void drawFooter(GuiGraphics g) {
        if (buttonsInFooter) return; // la place est prise par les boutons du groupe
        boolean multi = GestureClient.inviteCount() > 1;
        // The cache key packs bit 0 for the answer view, bit 1 for released, bit 2 for a sub-page,
        // bit 3 for several invites, and bits 4-7 for the item count capped at 15. Example:
        // released, page 2 and 9 items give 2 | 4 | 9 << 4 = 150.
        int k = (answerMode ? 1 : 0) | (released ? 2 : 0) | (page != 0 ? 4 : 0)
                | (multi ? 8 : 0) | Math.min(15, items.length) << 4;
        if (k != footerKey) {
            footerKey = k;
            footer.clear();
            if (answerMode) {
                footer.text("Clic, 1-" + items.length + " : repondre  \u00b7  ", 0xFFE0D4C0);
                if (multi) footer.key("Tab").text(" suivante  \u00b7  ", 0xFFE0D4C0);
                footer.text("clic droit : gestes", 0xFFE0D4C0);
            } else if (!released) {
                footer.text("Relache ", 0xFFE0D4C0).key(key).text(" pour valider  \u00b7  Echap : annuler", 0xFFE0D4C0);
            } else {
                int n = items.length;
                // Hotkey help follows the count: up to 9 entries show "1-n", 10 add "0", more list
                // the minus and equal keys.
                footer.text((n > 10 ? "Clic, 1-9, 0, " + keyMinus + " " + keyEqual
                        : n > 9 ? "Clic, 1-9 ou 0" : "Clic ou 1-" + n) + " : valider  \u00b7  "
                        + (page != 0 ? "clic droit : retour" : "Echap : annuler"), 0xFFE0D4C0);
            }
        }
        footer.plate(g, font, cx, footerY(), 0xFF8E5F1A, true, -1, 0, 4);
    }
}
