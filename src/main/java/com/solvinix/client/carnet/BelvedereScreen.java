/*
 * Edits the player's single lookout entry, called a panorama here: its name, description, custom
 * stamp, photo and air-current settings. The constructor takes a snapshot of the existing entry
 * from TravelLogClient, or picks a fresh random id when there is none. init lays out the text
 * boxes and column geometry. Each render pass redraws everything and rebuilds the list of
 * clickable rectangles and the tooltip, and mouseClicked walks that list, so a click only reaches
 * what the previous frame drew. Edits reach the server as BelvedereActionPacket messages;
 * current-size steps are held back and sent by tick after a delay, or by removed. While the modal
 * help card is open it takes every click, key, scroll and drag.
 */
package com.solvinix.client.carnet;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.Hud;
import com.solvinix.client.PhotoCaptureScreen;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.TravelLogClient;
import com.solvinix.client.Ui;
import com.solvinix.client.WarpImages;
import com.solvinix.client.fx.RisingCurrentsClient;
import com.solvinix.client.theme.ThemeScope;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.data.Belvedere;
import com.solvinix.network.BelvedereActionPacket;
import com.solvinix.network.RisingCurrentsPacket;
import com.solvinix.network.TravelLogSyncPacket;
import com.solvinix.network.UploadWarpPhotoPacket;
import com.solvinix.sky.SkyPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * La fiche du panorama du joueur : nom, description, tampon perso et photo.
 * Meme fiche pour creer et modifier ; verrouillee une fois valide ou pendant
 * un appel de validation en cours.
 */
public class BelvedereScreen extends Screen {

    /**
     * Screen restored by onClose; when null, onClose opens a new TravelLogScreen instead.
     */
    private final Screen back;
    /**
     * Snapshot taken once in the constructor; null means creation mode, which changes the title,
     * the subtitle, the submit label and which buttons appear.
     */
    private final TravelLogSyncPacket.BelvedereView own;
    /**
     * Either the existing entry's id or a new random one; it is sent with every packet, seeds the
     * stamp preview and keys the photo and air-current lookups.
     */
    private final UUID id;
    /**
     * Fixed for the screen's lifetime: true when the entry is validated or a validation call is
     * pending. It disables the text boxes, pickers, photo button and save.
     */
    private final boolean locked;

    /**
     * Field values live here rather than only in the EditBoxes because init rebuilds the boxes on
     * each resize and seeds them from these.
     */
    private String nameVal = "";
    private String descVal = "";
    private String mottoVal = "";
    /**
     * Indices into Belvedere.SHAPES, ICONS and COLORS; render and save use them directly as array
     * indices, including into the matching label arrays.
     */
    private int shape, icon, color;
    /**
     * PNG bytes from PhotoCaptureScreen; nothing is uploaded until save, and only when the array
     * is non-empty.
     */
    private byte[] photo;
    /**
     * Texture registered for the fresh capture; in the preview it wins over the stored photo.
     */
    private ResourceLocation preview;
    /**
     * Armed by the first click on Delete; a click on any other hit disarms it, so the second click
     * must follow directly.
     */
    private boolean confirmDelete;

    private EditBox nameBox, descBox, mottoBox;
    /**
     * Left and right column x and width, computed in init and reused by render and the row
     * helpers.
     */
    private int lx, lw, rx, rw;
    private String signer = "";
    /**
     * Cached "n/20" text for the motto; counterFor starts null so the first render always builds
     * it.
     */
    private String counter = "";
    private String counterFor = null;
    private String purpose = "";   // le chapeau sous le titre
    private String signature = ""; // pre-ellipsee pour lw
    private String statusText = "", hintText = "";
    private String submitLabel = "";
    private String lockText = "";
    private int statusColor;

    /**
     * Clickable rectangle; mouseClicked treats both edges as inside. index carries the picker cell
     * and is -1 for plain buttons.
     */
    private record Hit(int x1, int y1, int x2, int y2, String action, int index) {}
    /**
     * Cleared and refilled on every render; mouseClicked acts on the first rectangle that contains
     * the point.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Tooltip for the current frame. Later assignments overwrite earlier ones, except in the sky
     * and size rows, which only fill it while it is still null.
     */
    private String tip1;

    /**
     * Shared by all instances and built on the first construction; both arrays are filled in the
     * same block, so a non-null shapeTex means iconTex is ready too.
     */
    private static ResourceLocation[] shapeTex, iconTex;

    public BelvedereScreen(Screen back) { this(back, false); }

    /** showHelp : ouvre l'aide d'emblee. */
    public BelvedereScreen(Screen back, boolean showHelp) {
        super(Component.literal("Panorama"));
        this.back = back;
        this.own = TravelLogClient.ownBelvedere();
        if (own != null) {
            id = own.id();
            nameVal = own.name();
            descVal = own.description();
            mottoVal = own.motto();
            // Stored names are turned back into picker indices.
            shape = Belvedere.indexOf(own.shape(), Belvedere.SHAPES);
            icon = Belvedere.indexOf(own.icon(), Belvedere.ICONS);
            color = Belvedere.indexOf(own.color(), Belvedere.COLORS);
            boolean validated = Belvedere.Status.byName(own.status()) == Belvedere.Status.VALIDATED;
            // A positive remaining time on the "p4_belvedere" submission counts as a validation
            // call still in progress.
            boolean calling = ClientRankData.getOwnSubmissionRemaining("p4_belvedere") > 0L;
            locked = validated || calling;
            // The validated message takes precedence; lockText stays empty when neither condition
            // holds.
            lockText = validated ? "Valide : il ne peut plus etre modifie (demande au staff)."
                    : calling ? "Une validation est en cours : attends le verdict." : "";
        } else {
            // The id is chosen now so that the save packet and the photo upload carry the same id.
            id = UUID.randomUUID();
            locked = false;
        }
        // Premiere ouverture sans panorama : l'aide s'affiche une seule fois
        helpOpen = showHelp || (own == null && !RanksClientConfig.belvedereHelpSeen());
        // The flag is recorded as soon as the card is shown, so later openings skip it unless the
        // caller forces it with showHelp.
        if (helpOpen && !RanksClientConfig.belvedereHelpSeen()) RanksClientConfig.setBelvedereHelpSeen();
        // Asks for fresh data; render reads ownBelvedere again every frame and so picks up the
        // refreshed values.
        TravelLogClient.requestRefresh();
        if (shapeTex == null) {
            shapeTex = new ResourceLocation[Belvedere.SHAPES.length];
            // Shape outlines come from the 20 px "_outer" files, which is why tinted is called
            // with a texture size of 20 for shapes and 16 for icons.
            for (int i = 0; i < shapeTex.length; i++) shapeTex[i] = ResourceLocation.fromNamespaceAndPath(
                    "ranks", "textures/gui/stamps/shapes/" + Belvedere.SHAPES[i] + "_20_outer.png");
            iconTex = new ResourceLocation[Belvedere.ICONS.length];
            for (int i = 0; i < iconTex.length; i++) iconTex[i] = ResourceLocation.fromNamespaceAndPath(
                    "ranks", "textures/gui/stamps/icons/" + Belvedere.ICONS[i] + ".png");
        }
    }

    /**
     * The game keeps running behind this screen.
     */
    @Override public boolean isPauseScreen() { return false; }

    /** Sans fond vanilla : le panneau dessine le sien dans render. */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }

    @Override
    protected void init() {
        super.init();
        User user = Minecraft.getInstance().getUser();
        // The player name feeds the signature line and the stamp preview; it is empty when there
        // is no user.
        signer = user != null ? user.getName() : "";
        int cw = 200;
        // The right column takes 30% of the width, clamped to 120..200. For example, width 480
        // gives 144, width 800 gives 240 and is clamped to 200, and width 300 gives 90 and is
        // raised to 120.
        rw = Math.max(120, Math.min(cw, (int) (this.width * 0.30f)));
        rx = this.width - 16 - rw;
        lx = 18;
        // The left column fills what remains after a 16 px right margin and a 12 px gutter: at
        // width 480, rx is 320 and lw is 290.
        lw = rx - 12 - lx;
        nameBox = new EditBox(font, lx + 2, 38 + 7, lw - 4, 16, Component.literal("Nom"));
        nameBox.setMaxLength(24);
        nameBox.setValue(nameVal);
        nameBox.setHint(Component.literal("Nom du panorama..."));
        // Responders mirror every keystroke into the fields, so render, save and a later re-init
        // all see the typed text.
        nameBox.setResponder(v -> nameVal = v);
        nameBox.setEditable(!locked);
        addRenderableWidget(nameBox);
        descBox = new EditBox(font, lx + 2, 70 + 7, lw - 4, 16, Component.literal("Description"));
        descBox.setMaxLength(100);
        descBox.setValue(descVal);
        descBox.setHint(Component.literal("Ce qu'on y voit, le petit decor..."));
        descBox.setResponder(v -> descVal = v);
        descBox.setEditable(!locked);
        addRenderableWidget(descBox);
        int mx = lx + 52;
        // The width leaves 52 px on the left for the "Devise" label and 34 px on the right for the
        // counter. The y set here is temporary; render moves the box under the picker rows.
        mottoBox = new EditBox(font, mx, 176, lx + lw - mx - 34, 14, Component.literal("Devise"));
        mottoBox.setMaxLength(20);
        mottoBox.setValue(mottoVal);
        mottoBox.setHint(Component.literal("Devise (bandeau)"));
        mottoBox.setResponder(v -> mottoVal = v);
        mottoBox.setEditable(!locked);
        addRenderableWidget(mottoBox);
        purpose = "quete de grade · " + (own == null ? "a ta position" : statusWord());
        // Ellipsized here because lw only changes when init runs.
        signature = Ui.ellipsize(font,
                "Signature (auto) : « Panorama de " + signer + " »", lw);
        if (own != null) {
            String st = switch (Belvedere.Status.byName(own.status())) {
                case VALIDATED -> "✔ Valide : les voyageurs peuvent le decouvrir ("
                        + own.discoveries() + ")";
                case REJECTED -> "✘ Refuse : ameliore-le puis relance un appel sur l'objectif";
                default -> "⏳ En attente : lance « Appeler » sur l'objectif de grade";
            };
            // The lock message replaces the status only for a pending call; a validated entry
            // keeps its own status text.
            if (locked && !lockText.isEmpty()
                    && Belvedere.Status.byName(own.status()) != Belvedere.Status.VALIDATED) {
                st = "🔒 " + lockText;
            }
            statusText = st;
            statusColor = switch (Belvedere.Status.byName(own.status())) {
                case VALIDATED -> 0xff3fb86a;
                case REJECTED -> 0xffe05a5a;
                default -> Hud.accent();
            };
        }
        hintText = Ui.ellipsize(font, "Verifie par les joueurs : vraie hauteur, petit decor"
                + " (banc, rambarde...), panorama.", lw);
        // The long label is used only when the left column is at least 330 px wide.
        hereLabel = lw >= 330 ? "⬆ Placer le courant ici" : "⬆ Placer ici";
        curReady = false;
        // curReady is cleared as well, so currentRow recomputes states, maxima and selections on
        // the next frame.
        curFitW = -1;   // la largeur de la ligne du courant a pu changer au resize
        // Existing entries save; new ones submit when the grade objective is open and otherwise
        // just create.
        submitLabel = own != null ? "✔ Enregistrer"
                : TravelLogClient.belvedereObjectiveOpen()
                ? "✔ Soumettre a la validation" : "✔ Creer le panorama";
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        hits.clear();
        tip1 = null;
        // The real pointer is kept for the help card; the moved-away copy keeps the sheet behind
        // it from showing hover states.
        int realX = mouseX, realY = mouseY;
        if (helpOpen) { mouseX = -10000; mouseY = -10000; } // fiche en retrait : rien en surbrillance derriere l'aide
        Hud.renderPanelBackground(this, g);

        int ty = 12;
        String title = own == null ? "Creer un panorama" : "Mon panorama";
        String backL = "◀ Retour";
        int bw = font.width(backL) + 14;
        int qw = font.width("?") + 12;
        // The help button sits left of the back button with a 4 px gap, and the header text is
        // told to stop at qx.
        int qx = this.width - 16 - bw - 4 - qw;
        Ui.pageHeaderBare(g, font, lx - 4, ty, this.width - 2 * (lx - 4), title, purpose, qx);
        Ui.headerButton(g, font, qx, ty, qw, "?", Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(qx, ty, qx + qw, ty + 14, "help", -1));
        if (mouseX >= qx && mouseX < qx + qw && mouseY >= ty && mouseY < ty + 14) {
            tip1 = "C'est quoi un panorama ? Quand il est valide, ce qu'on peut y ajouter.";
        }
        Ui.headerButton(g, font, this.width - 16 - bw, ty, bw, backL, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(this.width - 16 - bw, ty, this.width - 16, ty + 14, "back", -1));

        Ui.section(g, font, lx, 34, lw, "NOM");
        Ui.section(g, font, lx, 66, lw, "DESCRIPTION");

        // Colonne gauche : le tampon (forme, icone, bordure, devise)
        Ui.section(g, font, lx, 98, lw, "TAMPON");
        // belvedereInk returns RGB; OR-ing in the alpha byte makes it opaque for fills and tints.
        int ink = 0xff000000 | StampRenderer.belvedereInk(color);
        int y = 110;

        g.drawString(font, "Forme", lx, y + 3, Hud.TEXT_GRAY, false);
        int cx = lx + 52;
        // Cells are 16 px on an 18 px pitch; the shape outline is drawn at 12 px inside a 2 px
        // inset, while icons fill the cell.
        for (int i = 0; i < Belvedere.SHAPES.length; i++) {
            int x = cx + i * 18;
            cell(g, x, y, 16, i == shape, mouseX, mouseY);
            tinted(g, shapeTex[i], x + 2, y + 2, 12, 20, i == shape ? ink : Hud.TEXT_GRAY);
            hit(x, y, 16, "shape", i, Belvedere.SHAPE_LABELS[i], mouseX, mouseY);
        }
        g.drawString(font, Belvedere.SHAPE_LABELS[shape], cx + Belvedere.SHAPES.length * 18 + 6,
                y + 4, Hud.TEXT_WHITE, false);
        y += 20;
        g.drawString(font, "Icone", lx, y + 3, Hud.TEXT_GRAY, false);
        // Icons per row is what fits before a 60 px label, at least 5 and at most the icon count.
        // For example, with lx 18, lw 290 and cx 70, (308 - 70 - 60) / 18 gives 9.
        int perRow = Math.max(5, Math.min(Belvedere.ICONS.length, (lx + lw - cx - 60) / 18));
        for (int i = 0; i < Belvedere.ICONS.length; i++) {
            int x = cx + (i % perRow) * 18;
            int yy = y + (i / perRow) * 18;
            cell(g, x, yy, 16, i == icon, mouseX, mouseY);
            tinted(g, iconTex[i], x, yy, 16, 16, i == icon ? ink : Hud.TEXT_GRAY);
            hit(x, yy, 16, "icon", i, Belvedere.ICON_LABELS[i], mouseX, mouseY);
        }
        // The label follows the first row, whose width is perRow cells when the icons wrap.
        g.drawString(font, Belvedere.ICON_LABELS[icon], cx + Math.min(perRow, Belvedere.ICONS.length) * 18 + 6, y + 4,
                Hud.TEXT_WHITE, false);
        // Advances by the number of rows, rounded up: 12 icons at 9 per row make 2 rows, so y
        // grows by 38.
        y += 18 * ((Belvedere.ICONS.length + perRow - 1) / perRow) + 2;
        g.drawString(font, "Bordure", lx, y + 3, Hud.TEXT_GRAY, false);
        for (int i = 0; i < Belvedere.COLORS.length; i++) {
            int x = cx + i * 18;
            cell(g, x, y, 16, i == color, mouseX, mouseY);
            g.fill(x + 3, y + 3, x + 13, y + 13, 0xff000000 | StampRenderer.belvedereInk(i));
            hit(x, y, 16, "color", i, Belvedere.COLOR_LABELS[i], mouseX, mouseY);
        }
        g.drawString(font, Belvedere.COLOR_LABELS[color], cx + Belvedere.COLORS.length * 18 + 6, y + 4,
                Hud.TEXT_WHITE, false);
        y += 20;
        // The motto box follows the computed row y, because the number of icon rows depends on the
        // window width; setY runs only when the value changes.
        if (mottoBox != null && mottoBox.getY() != y) mottoBox.setY(y);
        g.drawString(font, "Devise", lx, y + 3, Hud.TEXT_GRAY, false);
        if (!mottoVal.equals(counterFor)) {
            counterFor = mottoVal;
            counter = mottoVal.length() + "/20";
        }
        // Right-aligned against the left column edge, inside the 34 px that init kept free beside
        // the box.
        g.drawString(font, counter, lx + lw - font.width(counter), y + 3, Hud.TEXT_DARK, false);
        y += 18;
        g.drawString(font, signature, lx, y, Hud.TEXT_DARK, false);
        int contentEnd = y + 10; // bas de la derniere rangee de la colonne gauche

        // Colonne droite : la photo puis l'apercu du tampon ; les actions en bas,
        // jamais au-dessus du contenu de la colonne gauche.
        int sby = Math.max(this.height - 22, contentEnd + 2);
        // True when two 12 px text lines fit between the content and the actions; only used when
        // the current rows are not shown.
        boolean roomy = sby - 26 >= contentEnd; // place pour statut + aide au-dessus des actions

        // Photo en 16:9
        Ui.section(g, font, rx, 34, rw, "PANORAMA");
        int py = 46;
        int colBottom = sby - 6; // l'apercu ne mord jamais les boutons
        // The photo height is the 16:9 height of rw, shrunk so that the photo, button, heading and
        // a 44 px preview all fit above colBottom, and never below 28. For example, rw 144 gives
        // 81 when there is room.
        int ph = Math.max(28, Math.min(rw * 9 / 16, colBottom - py - 4 - 14 - 6 - 12 - 44));
        // Width is derived back from the height, so a short window narrows the photo too and it
        // stays 16:9.
        int pw = Math.min(rw, ph * 16 / 9);
        int pxx = rx + (rw - pw) / 2;
        Hud.theme().recess(g, pxx, py, pw, ph);
        // Priority: the fresh capture, then the stored photo if the entry has one, otherwise the
        // placeholder text.
        ResourceLocation tex = preview != null ? preview
                : own != null && own.hasPhoto() ? WarpImages.get(id) : null;
        if (tex != null) {
            // The whole 768x432 source is scaled into the recess, minus a 1 px border on each
            // side.
            g.blit(tex, pxx + 1, py + 1, pw - 2, ph - 2, 0f, 0f, 768, 432, 768, 432);
        } else {
            g.drawString(font, "Aucune photo", pxx + pw / 2 - font.width("Aucune photo") / 2,
                    py + ph / 2 - 4, Hud.TEXT_DARK, false);
        }
        int pby = py + ph + 4;
        String pl = tex != null ? "📷 Reprendre" : "📷 Prendre une photo";
        Ui.button(g, font, rx, pby, rw, 14, pl,
                locked ? Ui.Kind.DISABLED : Ui.Kind.SECONDARY, mouseX, mouseY);
        // When locked the button is still drawn, but disabled, and gets no hit.
        if (!locked) hits.add(new Hit(rx, pby, rx + rw, pby + 14, "photo", -1));

        int ay = pby + 20;
        Ui.section(g, font, rx, ay, rw, "APERCU");
        int boxTop = ay + 12;
        // The paper box is at least 30 px tall even when colBottom is close.
        int boxBottom = Math.max(boxTop + 30, colBottom);
        CarnetUi.paper(g, rx, boxTop, rx + rw, boxBottom);
        // Taille du tampon plafonnee, un peu plus grande aux petites echelles d'interface
        float cap = 64f * Math.max(1f, 2f / (float) this.minecraft.getWindow().getGuiScale());
        // The stamp is clamped between 22 and the cap, and also by the box width minus 20 and the
        // box height minus 16.
        float size = Math.max(22f, Math.min(cap, Math.min(rw - 20, boxBottom - boxTop - 16)));
        // The banner uses the motto, else the name, else the literal "Panorama".
        String band = mottoVal.isBlank() ? (nameVal.isBlank() ? "Panorama" : nameVal) : mottoVal;
        StampRenderer.drawDesign(g, StampRenderer.seedOf(id), Belvedere.SHAPES[shape], Belvedere.ICONS[icon],
                StampRenderer.belvedereInk(color), false, band, signer,
                rx + rw / 2f, boxTop + 3 + size / 2f, 128, size, true);

        // Bouton d'action en bas a droite
        boolean nameOk = !nameVal.trim().isEmpty() && !locked;
        // Width is the label plus 20, capped at rw + 20.
        int sw = Math.min(rw + 20, font.width(submitLabel) + 20);
        int sx = this.width - 16 - sw;
        Ui.button(g, font, sx, sby, sw, 16, submitLabel, nameOk ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, mouseX, mouseY);
        if (nameOk) hits.add(new Hit(sx, sby, sx + sw, sby + 16, "save", -1));
        int actionsLeft = sx;
        // Move and Delete appear only for an existing entry that is unlocked and not validated;
        // they line up left of the submit button with 4 px gaps.
        if (own != null && !locked && Belvedere.Status.byName(own.status()) != Belvedere.Status.VALIDATED) {
            String ml = "Deplacer ici", dl = confirmDelete ? "Confirmer ?" : "Supprimer";
            int mw = font.width(ml) + 14, dw = font.width(dl) + 14;
            int x2 = sx - 4 - dw, x1 = x2 - 4 - mw;
            Ui.button(g, font, x1, sby, mw, 16, ml, Ui.Kind.SECONDARY, mouseX, mouseY);
            hits.add(new Hit(x1, sby, x1 + mw, sby + 16, "move", -1));
            Ui.button(g, font, x2, sby, dw, 16, dl, Ui.Kind.DANGER, mouseX, mouseY);
            hits.add(new Hit(x2, sby, x2 + dw, sby + 16, "delete", -1));
            // actionsLeft marks the leftmost action button and bounds the fallback status text
            // drawn on the action line.
            actionsLeft = x1;
        }
        // Les lignes d'etat s'empilent de bas en haut au-dessus des actions,
        // chacune seulement s'il reste la place sous le contenu de gauche.
        int leftW = Math.min(lw, rx - 8 - lx);
        // A fresh snapshot each frame; the rows appear only when it is the same entry this sheet
        // edits, so creation mode shows none.
        TravelLogSyncPacket.BelvedereView live = own != null ? TravelLogClient.ownBelvedere() : null;
        boolean currentRow = live != null && live.id().equals(id);
        if (currentRow) {
            boolean statusDrawn = false;
            // Rows stack upward in 15 px steps and each is drawn only if its top stays below the
            // left content. currentRow must run first in the frame, because sizeRow does nothing
            // until refreshCurrent has set the maxima.
            if (sby - 15 >= contentEnd) currentRow(g, live, lx, sby - 15, leftW, mouseX, mouseY);
            if (sby - 30 >= contentEnd) sizeRow(g, lx, sby - 30, leftW, mouseX, mouseY);
            if (sby - 45 >= contentEnd) skyRow(g, live, lx, sby - 45, leftW, mouseX, mouseY);
            if (sby - 56 >= contentEnd && !statusText.isEmpty()) {
                g.drawString(font, fitStatus(leftW), lx, sby - 56, statusColor, false);
                statusDrawn = true;
            }
            if (sby - 68 >= contentEnd && !nextText.isEmpty()) {
                g.drawString(font, nextText, lx, sby - 68, Hud.TEXT_GRAY, false);
            }
            if (sby - 80 >= contentEnd) {
                g.drawString(font, hintText, lx, sby - 80, Hud.TEXT_DARK, false);
            }
            // When there was no room above, the status is squeezed onto the action line, provided
            // more than 30 px remain.
            if (!statusDrawn && !statusText.isEmpty() && actionsLeft - lx - 8 > 30) {
                g.drawString(font, fitStatus(actionsLeft - lx - 8), lx, sby + 4, statusColor, false);
            }
        } else if (roomy) {
            if (!statusText.isEmpty()) g.drawString(font, fitStatus(leftW), lx, sby - 26, statusColor, false);
            g.drawString(font, hintText, lx, sby - 14, Hud.TEXT_DARK, false);
        } else if (!statusText.isEmpty() && actionsLeft - lx - 8 > 30) {
            g.drawString(font, fitStatus(actionsLeft - lx - 8), lx, sby + 4, statusColor, false);
        }
        // Set after every row, so hovering the disabled submit button always explains the lock.
        if (locked && mouseX >= sx && mouseX <= sx + sw && mouseY >= sby && mouseY <= sby + 16) tip1 = lockText;

        // Widgets such as the EditBoxes draw over the panel, and then the tooltip goes on top of
        // them.
        super.render(g, mouseX, mouseY, pt);
        CarnetUi.tip(g, font, mouseX, mouseY, this.width, tip1, null);
        // Drawn last with the real pointer, so the card covers everything and its buttons react to
        // hover.
        if (helpOpen) renderHelp(g, realX, realY);
    }

    // ---- L'aide (?) : carte modale defilante ----

    /** Textes de l'aide. */
    private static final String HELP_TITLE = "C'est quoi un panorama ?";
    private static final String HELP_WHAT_1 = "Un point de vue que tu construis en hauteur : un petit decor (banc, rambarde...) face a un beau panorama.";
    private static final String HELP_WHAT_2 = "Les joueurs y viennent par leurs propres moyens, sans teleportation, et chaque visiteur gagne ton tampon dans son carnet. Un seul par joueur.";
    private static final String HELP_HOW = "Il se cree la ou tu te tiens ; avant sa validation, tu peux le modifier, le deplacer ou le supprimer.";
    /**
     * Pairs of {icon, text}; index 3 is the air-current item, which buildHelp follows with the
     * current sizes line.
     */
    private static final String[][] HELP_ITEMS = {
            {"✎", "Nom et description : ce qu'on y voit, le petit decor."},
            {"▣", "Photo du panorama : la carte postale du lieu."},
            {"✉", "Tampon perso : forme, icone, couleur de bordure et devise."},
            {"⬆", "Courant ascendant : une colonne d'air pour les elytres, une fois valide. Sa taille grandit avec ta phase."},
            {"✈", "Escales d'aviateurs : une fois valide, des aviateurs viennent s'y poser de jour."},
            {"★", "Visiteurs et pionniers : qui l'a tamponne, dans Lieux › Warps › Mes warps."}};

    /** Une ligne rendue : colonne icone, puis (sous-)colonne du texte. */
    private record HelpLine(FormattedCharSequence text, String icon, int x, int y, int color, boolean rule) {}

    /**
     * Lines laid out with y relative to the content top; renderHelp subtracts the scroll offset.
     */
    private final List<HelpLine> helpLines = new ArrayList<>();
    private final ScrollBar helpBar = new ScrollBar();
    private boolean helpOpen;
    /**
     * -1 forces a build on the first display.
     */
    private int helpBuiltW = -1;
    private int helpContentH;
    private int cardX, cardY, cardW, cardH, okX, okY, okW;
    /**
     * Compared with != in renderHelp, so a different String object triggers a rebuild even when
     * its text is equal.
     */
    private String helpBuiltWhen;    // la phrase "quand" au dernier build...
    private String helpBuiltCur;     // ...et la ligne des tailles du courant

    private void renderHelp(GuiGraphics g, int mouseX, int mouseY) {
        cardW = Math.min(340, this.width - 24);
        // The text width is the card minus 20 px of padding, 6 px for the bar and a 2 px gutter;
        // at screen width 400 the card is 340 and tw is 312.
        int tw = cardW - 20 - 6 - 2; // pad + barre + gouttiere
        String when = BelvedereHelp.when(), cur = BelvedereHelp.currentSizes();
        if (tw != helpBuiltW || when != helpBuiltWhen || cur != helpBuiltCur) {
            buildHelp(tw, when, cur);
        }
        int titleH = 20, footH = 24;
        // The card fits its content but never exceeds the screen minus 12 px; the scroll bar
        // covers the rest.
        cardH = Math.min(this.height - 12, titleH + helpContentH + footH + 2);
        cardX = (this.width - cardW) / 2;
        cardY = (this.height - cardH) / 2;

        g.pose().pushPose();
        // Raising z by 300 puts the card above the widgets that super.render drew earlier.
        g.pose().translate(0, 0, 300);
        g.fill(0, 0, this.width, this.height, 0xb0000000);
        CarnetUi.paper(g, cardX, cardY, cardX + cardW, cardY + cardH);
        CarnetUi.ink(g, font, HELP_TITLE, cardX + 10, cardY + 8, 0xff7a3e1a);

        int top = cardY + titleH, bottom = cardY + cardH - footH;
        int ox = cardX + 10, oy = top - helpBar.offset;
        g.enableScissor(cardX + 2, top, cardX + cardW - 2, bottom);
        ThemeScope.raw(true); // couleurs d'encre brutes sur le papier
        for (HelpLine l : helpLines) {
            int ly = oy + l.y();
            // Culls lines that lie fully outside the clipped area; each line is 10 px tall.
            if (ly + 10 < top || ly > bottom) continue;
            if (l.icon() != null) g.drawString(font, l.icon(), ox, ly, 0xff7a3e1a, false);
            if (l.text() != null) g.drawString(font, l.text(), ox + l.x(), ly, l.color(), false);
            // Headings get a 1 px rule right under their text.
            if (l.rule()) g.fill(ox, ly + 9, ox + tw, ly + 10, 0xffb8a27a);
        }
        ThemeScope.raw(false);
        g.disableScissor();
        helpBar.render(g, cardX + cardW - 6 - 6, top, bottom, helpContentH, mouseX, mouseY);

        String ok = "✔ Compris";
        okW = font.width(ok) + 20;
        okX = cardX + cardW - 8 - okW;
        okY = cardY + cardH - footH + 4;
        // The scroll hint appears only when the content is taller than the visible area.
        if (helpBar.max() > 0) {
            CarnetUi.ink(g, font, "molette : la suite", cardX + 10, okY + 4, 0xff7a6650);
        }
        Ui.button(g, font, okX, okY, okW, 16, ok, Ui.Kind.PRIMARY, mouseX, mouseY);
        g.pose().popPose();
    }

    /**
     * Each helper appends lines and returns the next y, giving 5 px after each section and 2 px
     * after each item; the final y becomes the scrollable height.
     */
    private void buildHelp(int tw, String when, String cur) {
        helpBuiltW = tw;
        helpBuiltWhen = when;
        helpBuiltCur = cur;
        helpLines.clear();
        int y = 0;
        y = helpHeading("C'EST QUOI", y);
        y = helpPara(HELP_WHAT_1, null, 0, tw, 0xff3b2a1a, y);
        y = helpPara(HELP_WHAT_2, null, 0, tw, 0xff3b2a1a, y) + 5;
        y = helpHeading("QUAND", y);
        y = helpPara(when, null, 0, tw, 0xff3b2a1a, y);
        y = helpPara(HELP_HOW, null, 0, tw, 0xff7a6650, y) + 5;
        y = helpHeading("CE QUE TU PEUX AJOUTER", y);
        for (int i = 0; i < HELP_ITEMS.length; i++) {
            y = helpPara(HELP_ITEMS[i][1], HELP_ITEMS[i][0], 14, tw - 14, 0xff3b2a1a, y);
            // Les tailles du courant se placent juste sous l'item "Courant ascendant"
            if (i == 3 && !cur.isEmpty()) y = helpPara(cur, null, 14, tw - 14, 0xff7a6650, y);
            y += 2;
        }
        helpContentH = y;
    }

    private int helpHeading(String label, int y) {
        helpLines.add(new HelpLine(FormattedCharSequence.forward(label, Style.EMPTY),
                null, 0, y, 0xff7a3e1a, true));
        // A heading takes 13 px: 10 for the text plus room for the rule.
        return y + 13;
    }

    /**
     * Text is wrapped to at least 40 px, at 10 px per line; the icon goes only on the first line,
     * so wrapped lines hang under the text column.
     */
    private int helpPara(String text, String icon, int x, int w, int color, int y) {
        List<FormattedCharSequence> lines = font.split(
                FormattedText.of(text), Math.max(40, w));
        for (int i = 0; i < lines.size(); i++) {
            helpLines.add(new HelpLine(lines.get(i), i == 0 ? icon : null, x, y, color, false));
            y += 10;
        }
        return y;
    }

    /**
     * Scroll is reset so the next opening starts at the top.
     */
    private void closeHelp() { helpOpen = false; helpBar.offset = 0; }

    private void helpClick(double mx, double my, int btn) {
        if (helpBar.mouseClicked(mx, my, btn)) return; // clic pris par la barre de defilement
        boolean onOk = mx >= okX && mx <= okX + okW && my >= okY && my <= okY + 16;
        boolean outside = mx < cardX || mx > cardX + cardW || my < cardY || my > cardY + cardH;
        // Clicks inside the card that miss OK do nothing.
        if (onOk || outside) closeHelp();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // While the card is open, all wheel input goes to its scroll bar.
        if (helpOpen) { helpBar.scroll(sy, 12); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (helpOpen) { helpBar.mouseDragged(mx, my, btn); return true; }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // A release the bar does not claim falls through to the screen.
        if (helpOpen && helpBar.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean charTyped(char c, int mod) {
        // l'aide est modale : rien ne tape derriere le panneau
        if (helpOpen) return true;
        return super.charTyped(c, mod);
    }


    // ---- La ligne du courant ascendant ----

    private TravelLogSyncPacket.BelvedereView curView;
    private RisingCurrentsPacket.Column curCol;
    private boolean curReady;

    /**
     * Looks up this entry's column id; both find and landing are keyed by it.
     */
    private String currentId() { return TravelLogClient.columnOf(id); }

    private String curState = "", curFit = "", curTip = "", hereLabel = "", toggleLabel = "";
    private int curColor;
    private int curFitW = -1;
    private boolean curOff;

    private void currentRow(GuiGraphics g, TravelLogSyncPacket.BelvedereView v, int x, int y, int w,
                            int mouseX, int mouseY) {
        RisingCurrentsPacket.Column col = RisingCurrentsClient.find(currentId());
        // Recomputes when the row is not initialized, or when the snapshot or column object
        // changed.
        if (!curReady || v != curView || col != curCol) refreshCurrent(v, col);
        // Trois boutons colles a droite, le texte d'etat ellipse a gauche
        int hw = font.width(hereLabel) + 12;
        int aw = font.width("Auto") + 12;
        int tw = font.width(toggleLabel) + 12;
        // Buttons are placed right to left with 4 px gaps; the status text gets what remains,
        // minus 6 px.
        int x3 = x + w - tw, x2 = x3 - 4 - aw, x1 = x2 - 4 - hw;
        int textW = x1 - 6 - x;
        // Re-ellipse seulement quand la largeur disponible change
        if (textW != curFitW) {
            curFitW = textW;
            // Under 21 px the text is dropped rather than shown as a stub.
            curFit = textW > 20 ? Ui.ellipsize(font, curState, textW) : "";
        }
        if (!curFit.isEmpty()) {
            g.drawString(font, curFit, x, y + 3, curColor, false);
            if (mouseX >= x && mouseX < x + textW && mouseY >= y && mouseY < y + 14) tip1 = curTip;
        }
        Ui.button(g, font, x1, y, hw, 14, hereLabel, Ui.Kind.PRIMARY, mouseX, mouseY);
        hits.add(new Hit(x1, y, x1 + hw, y + 14, "cur_here", -1));
        Ui.button(g, font, x2, y, aw, 14, "Auto", Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(x2, y, x2 + aw, y + 14, "cur_auto", -1));
        Ui.button(g, font, x3, y, tw, 14, toggleLabel,
                curOff ? Ui.Kind.SUCCESS : Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(x3, y, x3 + tw, y + 14, "cur_toggle", -1));
        // A button tooltip overrides the status tooltip set above, because it is assigned later.
        if (mouseY >= y && mouseY < y + 14) {
            if (mouseX >= x1 && mouseX < x1 + hw) tip1 = "Place la colonne d'air sous tes pieds : a portee"
                    + " du panorama, ciel degage au-dessus, loin des autres courants.";
            else if (mouseX >= x2 && mouseX < x2 + aw)
                tip1 = "Placement automatique : le point a ciel degage le plus proche du panorama.";
            else if (mouseX >= x3 && mouseX < x3 + tw) tip1 = curOff
                    ? "Remet la colonne d'air de ton panorama."
                    : "Coupe la colonne d'air de ton panorama (le placement est garde).";
        }
    }

    // ---- Les escales d'aviateurs : bascule + prochaine escale ----

    private static final int SKY_SLOTS = 60;
    /**
     * Long.MIN_VALUE never equals a real slot, so the first refresh always plans.
     */
    private long skySlot = Long.MIN_VALUE;   // dernier creneau calcule
    private int skyVer = -1;                 // version du ciel au dernier calcul
    private TravelLogSyncPacket.BelvedereView skyView;
    private SkyPlan.Stopover skyNext;        // null = pas avant 2 h
    private boolean skyPlanned;
    private String skyState = "", skyFit = "", skyTip = "", skyBtn = "";
    private int skyColor;
    private int skyFitW = -1;
    /**
     * Starting at 1000, and resetting to 1000 on a new snapshot, forces an immediate refresh; tick
     * adds 1 each game tick.
     */
    private int skyTextAge = 1000;           // ticks depuis le dernier calcul du texte

    private void skyRow(GuiGraphics g, TravelLogSyncPacket.BelvedereView v, int x, int y, int w,
                        int mouseX, int mouseY) {
        // A new snapshot object resets the plan so that it is recomputed with the fresh data.
        if (v != skyView) { skyView = v; skySlot = Long.MIN_VALUE; skyTextAge = 1000; }
        // Texte recalcule au plus une fois par seconde (20 ticks)
        if (skyTextAge >= 20) refreshSky(v);
        int bw = font.width(skyBtn) + 12;
        int bx = x + w - bw, textW = bx - 6 - x;
        if (textW != skyFitW) {
            skyFitW = textW;
            skyFit = textW > 20 ? Ui.ellipsize(font, skyState, textW) : "";
        }
        if (!skyFit.isEmpty()) {
            g.drawString(font, skyFit, x, y + 3, skyColor, false);
            // Leaves any tooltip set earlier in the frame untouched.
            if (mouseX >= x && mouseX < x + textW && mouseY >= y && mouseY < y + 14 && tip1 == null)
                tip1 = skyTip;
        }
        Ui.button(g, font, bx, y, bw, 14, skyBtn,
                v.aviators() ? Ui.Kind.SECONDARY : Ui.Kind.SUCCESS, mouseX, mouseY);
        hits.add(new Hit(bx, y, bx + bw, y + 14, "sky_toggle", -1));
        if (mouseX >= bx && mouseX < bx + bw && mouseY >= y && mouseY < y + 14) {
            tip1 = v.aviators()
                    ? "Plus aucune escale d'aviateurs a ton panorama (ceux deja en vol repartent)."
                    : "Les aviateurs pourront de nouveau se poser a ton panorama.";
        }
    }

    private void refreshSky(TravelLogSyncPacket.BelvedereView v) {
        skyTextAge = 0;
        skyFitW = -1; // texte frais : la ligne re-tronquera a la largeur courante
        skyBtn = v.aviators() ? "Fermer" : "Ouvrir";
        ClientLevel lvl = Minecraft.getInstance().level;
        SkyPlan.Landing landing = RisingCurrentsClient.landing(currentId());
        RisingCurrentsPacket.Column col = RisingCurrentsClient.find(currentId());
        // With no level the tick is 0, and the plan below is skipped.
        long gameTick = lvl != null ? lvl.getGameTime() : 0L;
        long slot = SkyPlan.slotOf(gameTick);
        // Replanifie seulement au changement de creneau ou de version du ciel
        if (lvl != null && landing != null && col != null
                && (slot != skySlot || RisingCurrentsClient.skyVersion() != skyVer)) {
            skySlot = slot;
            skyVer = RisingCurrentsClient.skyVersion();
            long dayAt = SkyPlan.dayTimeAtSlotStart(gameTick, lvl.getDayTime());
            int period = RisingCurrentsClient.skyPeriodSlots();
            // Starts one slot back with one extra slot of range, so a stopover that began in the
            // previous slot and is still running is found. The day time is shifted back 2400 ticks
            // to match that start slot.
            skyNext = SkyPlan.next(landing, slot - 1, SKY_SLOTS + 1,
                    RisingCurrentsClient.skyColumns(col.dim()), RisingCurrentsClient.skyLandings(col.dim()),
                    period, dayAt - 2400L);
            // Escale deja terminee : on cherche la suivante
            if (skyNext != null && SkyPlan.endTick(skyNext) <= gameTick) {
                // Searches again from the slot after the ended one, advancing the day time 2400
                // ticks per slot beyond the current one; for example, current slot 50 and an ended
                // stopover in 49 restarts at 50 with dayAt unchanged.
                skyNext = SkyPlan.next(landing, skyNext.slot() + 1, SKY_SLOTS,
                        RisingCurrentsClient.skyColumns(col.dim()), RisingCurrentsClient.skyLandings(col.dim()),
                        period, dayAt + (skyNext.slot() + 1 - slot) * 2400L);
            }
            skyPlanned = true;
        }
        int n = v.stopovers();
        int st = v.stamps() != null ? v.stamps().size() : 0;
        // Counts are appended only when positive, with a plural "s" above 1: one stopover gives "
        // · 1 escale", three give " · 3 escales".
        String tail = (n > 0 ? " · " + n + " escale" + (n > 1 ? "s" : "") : "")
                + (st > 0 ? " · " + st + " tampon" + (st > 1 ? "s" : "") : "");
        boolean validated = Belvedere.Status.byName(v.status()) == Belvedere.Status.VALIDATED;
        skyColor = Hud.TEXT_GRAY;
        // Checks in order: closed, not validated, disabled on the server, no column or plan,
        // nothing within the window, running now, upcoming.
        if (!v.aviators()) { skyState = "Aviateurs : escales fermees" + tail; skyColor = Hud.TEXT_DARK; }
        else if (!validated) skyState = "Aviateurs : apres validation";
        else if (!RisingCurrentsClient.skyEnabled()) {
            skyState = "Aviateurs : desactives sur le serveur" + tail;
            skyColor = Hud.TEXT_DARK;
        } else if (landing == null || col == null || !skyPlanned) {
            skyState = "Aviateurs : pas de courant, pas d'escale" + tail;
            skyColor = Hud.TEXT_DARK;
        } else if (skyNext == null) {
            skyState = "Prochaine escale : pas avant 2 h" + tail;
        } else if (skyNext.t0() <= gameTick) {
            skyState = (skyNext.flyover() ? "Aviateurs : survol en cours !" : "Aviateurs : escale en cours !") + tail;
            skyColor = 0xff3fb86a;
        } else {
            // Minutes are rounded up at 1200 ticks per minute: 1300 ticks gives 2 min, while 1200
            // ticks gives 1 and reads as "less than a minute".
            long min = (skyNext.t0() - gameTick + 1199) / 1200;
            skyState = (skyNext.flyover() ? "Prochain survol : " : "Prochaine escale : ")
                    + (min <= 1 ? "dans moins d'une minute" : "dans ~" + min + " min") + tail;
            skyColor = Hud.accent();
        }
        StringBuilder tip = new StringBuilder(
                "Des groupes d'aviateurs viennent se poser ici de temps en temps, de jour.");
        if (landing != null && !landing.valid()) {
            tip.append(" Pas d'aire d'atterrissage degagee a moins de 6 blocs (4 places a ciel ouvert,"
                    + " approche libre) : ils survolent seulement.");
        }
        if (st > 0) {
            tip.append(" Tampons du ciel : ");
            // Lists at most 8 sky stamps, then adds "...".
            for (int i = 0; i < st && i < 8; i++) {
                tip.append(i > 0 ? ", " : "").append(v.stamps().get(i));
            }
            if (st > 8) tip.append("...");
            tip.append('.');
        }
        skyTip = tip.toString();
    }

    // ---- Le reglage du courant : largeur, hauteur, force ----

    private static final double
            R_STEP = 1, H_STEP = 4, P_STEP = 0.25;
    private static final double P_MIN_UI = 0.5; // plancher d'edition de la force

    /** Valeurs selectionnees (optimistes tant que l'envoi est differe). */
    private double selR, selH, selP;
    /** Maxima permis par le grade. */
    private double maxR, maxH, maxP;
    private boolean sizeDirty;
    private long sizeDirtyAt; // dernier clic +/- : envoi apres un delai
    /**
     * 700 ms debounce: each click restarts it, so a burst of clicks sends a single packet.
     */
    private static final long SIZE_SEND_DELAY_MS = 700;
    private String rText = "", hText = "", pText = "", nextText = "", sizeTip = "";
    private boolean sizeTextsReady; // textes rebatis seulement quand les valeurs changent

    /**
     * The minus limits of 6 and 16 and the floor P_MIN_UI match the clamps in stepSize, so a
     * disabled button means the step would change nothing.
     */
    private void sizeRow(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
        if (!curReady) return; // avant le premier refresh currentRow, maxima inconnus
        if (!sizeTextsReady) buildSizeTexts(w);
        int bw = 11, gap = 6;
        int gw1 = font.width(rText) + 6, gw2 = font.width(hText) + 6, gw3 = font.width(pText) + 6;
        // Six 11 px buttons, three labels with their 6 px padding, and two gaps.
        int total = 6 * bw + gw1 + gw2 + gw3 + 2 * gap;
        // Right-aligned; when too wide the row starts at x instead of left of it.
        int gx = x + Math.max(0, w - total); // groupes colles a droite
        gx = sizeGroup(g, gx, y, gw1, rText, "size_r-", "size_r+",
                selR > 6 + 1e-6, selR < maxR - 1e-6, mouseX, mouseY) + gap;
        gx = sizeGroup(g, gx, y, gw2, hText, "size_h-", "size_h+",
                selH > 16 + 1e-6, selH < maxH - 1e-6, mouseX, mouseY) + gap;
        sizeGroup(g, gx, y, gw3, pText, "size_p-", "size_p+",
                selP > P_MIN_UI + 1e-6, selP < maxP - 1e-6, mouseX, mouseY);
        if (mouseY >= y && mouseY < y + 14 && mouseX >= x && mouseX < x + w && tip1 == null) {
            tip1 = sizeTip;
        }
    }

    /** Un reglage : - valeur + ; la valeur prend la couleur d'accent tant que l'envoi est en attente. */
    private int sizeGroup(GuiGraphics g, int x, int y, int tw, String text,
                          String down, String up, boolean canDown, boolean canUp, int mouseX, int mouseY) {
        // Buttons get a hit only when a step in that direction is possible.
        Ui.button(g, font, x, y, 11, 14, "-", canDown ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mouseX, mouseY);
        if (canDown) hits.add(new Hit(x, y, x + 11, y + 14, down, -1));
        g.drawString(font, text, x + 11 + (tw - font.width(text)) / 2, y + 3,
                sizeDirty ? Hud.accent() : Hud.TEXT_WHITE, false);
        int px = x + 11 + tw;
        Ui.button(g, font, px, y, 11, 14, "+", canUp ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mouseX, mouseY);
        if (canUp) hits.add(new Hit(px, y, px + 11, y + 14, up, -1));
        return px + 11;
    }

    /** Chaines de {@link #sizeRow}, rebaties seulement quand les valeurs changent. */
    private void buildSizeTexts(int w) {
        sizeTextsReady = true;
        String r = String.valueOf((int) Math.round(selR));
        String h = String.valueOf((int) Math.round(selH));
        // Multiplying by 20 turns the per-tick push into blocks per second: 0.25 shows as 5 b/s.
        String p = Math.round(selP * 20) + " b/s"; // blocs par seconde
        rText = "Largeur " + r;
        hText = "Hauteur " + h;
        pText = "Force " + p;
        // The same total as in sizeRow; when it exceeds w, the labels shrink to single letters.
        int total = 6 * 11 + font.width(rText) + font.width(hText) + font.width(pText) + 18 + 12;
        if (total > w) { // colonne etroite : legendes abregees
            rText = "L " + r; hText = "H " + h; pText = "F " + p;
        }
        // Uses nextText, so it must be built after refreshCurrent has set that text, which the
        // sizeTextsReady reset there ensures.
        sizeTip = "Largeur (rayon) 6-" + (int) Math.round(maxR) + ", hauteur 16-" + (int) Math.round(maxH)
                + ", force jusqu'a " + Math.round(maxP * 20) + " b/s avec ton grade."
                + (nextText.isEmpty() ? " Palier maximal atteint." : " " + nextText);
    }

    /**
     * The axis letter sits at index 5 of the action ("size_r+" gives 'r'); 'p' falls to the
     * default branch.
     */
    private void stepSize(String action) {
        boolean up = action.endsWith("+");
        switch (action.charAt(5)) {
            // Clamped at both ends, so stepping at a limit is a no-op: height 60 with a max of 64
            // goes to 64 and stays there.
            case 'h' -> selH = Math.max(16, Math.min(maxH, selH + (up ? H_STEP : -H_STEP)));
            case 'r' -> selR = Math.max(6, Math.min(maxR, selR + (up ? R_STEP : -R_STEP)));
            // The push floor is P_MIN_UI unless the grade maximum is lower, in which case the
            // maximum is also the floor.
            default -> selP = Math.max(Math.min(P_MIN_UI, maxP), Math.min(maxP, selP + (up ? P_STEP : -P_STEP)));
        }
        sizeDirty = true;
        sizeDirtyAt = Util.getMillis();
        sizeTextsReady = false;
    }

    @Override
    public void tick() {
        super.tick();
        // Sends once 700 ms have passed since the last size click.
        if (sizeDirty && Util.getMillis() - sizeDirtyAt >= SIZE_SEND_DELAY_MS) sendSize();
        skyTextAge++;
    }

    @Override
    public void removed() {
        // Flushes a pending change whenever the screen is replaced, including when it opens the
        // photo capture screen.
        if (sizeDirty) sendSize();
        super.removed();
    }

    /**
     * The payload is "radius;height;push", with push rounded to two decimals, for example
     * "8;32;1.25". Clearing the flags also rebuilds the labels without the accent colour.
     */
    private void sendSize() {
        sizeDirty = false;
        sizeTextsReady = false;
        PacketDistributor.sendToServer(new BelvedereActionPacket(
                "current_size", id, Math.round(selR) + ";" + Math.round(selH) + ";"
                + Math.round(selP * 100) / 100.0, "", "", "", "", ""));
    }

    /**
     * Maxima come from the snapshot; selections are taken from it only when no change is pending,
     * and are clamped to the maxima either way.
     */
    private void refreshCurrent(TravelLogSyncPacket.BelvedereView v, RisingCurrentsPacket.Column col) {
        curReady = true;
        curView = v;
        curCol = col;
        curFitW = -1; // nouvel etat : la ligne re-tronquera a la largeur courante
        curOff = v.currentOff();
        toggleLabel = curOff ? "Activer" : "Couper";
        maxR = v.max().radius(); maxH = v.max().height(); maxP = v.max().push();
        if (!sizeDirty) { selR = v.size().radius(); selH = v.size().height(); selP = v.size().push(); }
        selR = Math.min(selR, maxR); selH = Math.min(selH, maxH); selP = Math.min(selP, maxP);
        sizeTextsReady = false;
        if (v.next() != null) {
            String grade = v.nextGrade().isEmpty() ? "grade suivant" : v.nextGrade();
            // Ellipsized to the left column width because it is drawn as a full row there.
            nextText = Ui.ellipsize(font, "Prochain palier : " + grade + " → "
                    + v.max().growthTo(v.next()), lw);
        } else {
            nextText = "";
        }
        Belvedere.CurrentMode m = v.current();
        boolean validated = Belvedere.Status.byName(v.status()) == Belvedere.Status.VALIDATED;
        String how = switch (m) {
            case MANUAL -> "place a la main";
            case AUTO -> "automatique";
            case NONE -> "automatique, aucun ciel degage autour";
            case UNSET -> "automatique (pas encore calcule)";
        };
        // Checks in order: switched off, not validated, active column, no clear sky, and otherwise
        // inactive.
        if (curOff) {
            curState = "Courant : coupe";
            curColor = Hud.TEXT_DARK;
            curTip = "Ton panorama n'a plus de colonne d'air (" + how + ").";
        } else if (!validated) {
            // En placement manuel, l'infobulle donne aussi la position prevue
            String wait = "Le courant apparaitra une fois le panorama valide (" + how + ").";
            curState = "Courant : apres validation";
            curColor = Hud.TEXT_GRAY;
            curTip = wait + (m == Belvedere.CurrentMode.MANUAL
                    ? " Prevu en " + v.currentX() + " " + v.currentY() + " " + v.currentZ() + "." : "");
        } else if (col != null) {
            // Horizontal distance from the block centre: an entry at x 10, z 20 with its column at
            // 13.5, 24.5 gives dx 3 and dz 4, so 5 blocks.
            double dx = col.x() - (v.x() + 0.5), dz = col.z() - (v.z() + 0.5);
            int d = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
            curState = "Courant : actif, a " + d + " bloc" + (d > 1 ? "s" : "");
            curColor = 0xff3fb86a;
            curTip = "Colonne d'air en " + (int) Math.floor(col.x()) + " " + (int) Math.floor(col.y())
                    + " " + (int) Math.floor(col.z()) + " (" + how + ").";
        } else if (m == Belvedere.CurrentMode.NONE) {
            curState = "Courant : aucun ciel degage";
            curColor = 0xffe05a5a;
            curTip = "Aucun point a ciel degage autour du panorama : pas de courant."
                    + " Place-le a la main a un endroit degage.";
        } else {
            curState = "Courant : inactif";
            curColor = Hud.accent();
            curTip = "Trop pres d'un autre courant (ou courants coupes sur le serveur) :"
                    + " place-le un peu plus loin.";
        }
    }

    /**
     * Cache for fitStatus, keyed by width; -1 forces the first fit.
     */
    private String statusFit = "";
    private int statusFitW = -1;

    /** Le statut, re-ellipse seulement si la largeur change. */
    private String fitStatus(int w) {
        if (w != statusFitW) {
            statusFitW = w;
            statusFit = Ui.ellipsize(font, statusText, w);
        }
        return statusFit;
    }

    /**
     * Only called when own is non-null, from init.
     */
    private String statusWord() {
        return switch (Belvedere.Status.byName(own.status())) {
            case VALIDATED -> "valide";
            case REJECTED -> "refuse";
            default -> "en attente";
        };
    }

    private void cell(GuiGraphics g, int x, int y, int s, boolean sel, int mouseX, int mouseY) {
        // Hover highlighting is suppressed when locked, matching the missing hits.
        boolean hov = !locked && mouseX >= x && mouseX < x + s && mouseY >= y && mouseY < y + s;
        // Fond du theme + cadre selon l'etat (selectionne ou survole)
        Hud.theme().slot(g, x, y, s, s);
        // The selection frame sits 1 px outside the cell, while the hover frame sits on its edge.
        if (sel) Hud.frame(g, x - 1, y - 1, x + s + 1, y + s + 1, 0xffc9a227);
        else if (hov) Hud.frame(g, x, y, x + s, y + s, Hud.accentSoft());
    }

    private void hit(int x, int y, int s, String action, int index, String label, int mouseX, int mouseY) {
        // Tooltips still show when locked; only the click target is left out.
        if (!locked) hits.add(new Hit(x, y, x + s, y + s, action, index));
        if (mouseX >= x && mouseX < x + s && mouseY >= y && mouseY < y + s) tip1 = label;
    }

    private static void tinted(GuiGraphics g, ResourceLocation rl, int x, int y, int w, int tex, int argb) {
        RenderSystem.enableBlend();
        // Only the RGB channels of argb tint the texture, and the colour is reset afterwards so
        // later draws are not tinted.
        g.setColor((argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f, 1f);
        // w is the drawn size and tex the source texture size; the full texture is scaled into a w
        // by w square.
        g.blit(rl, x, y, w, w, 0, 0, tex, tex, tex, tex);
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // The open help card swallows every click.
        if (helpOpen) { helpClick(mx, my, btn); return true; }
        for (Hit h : hits) {
            if (mx < h.x1() || mx > h.x2() || my < h.y1() || my > h.y2()) continue;
            // Any action other than delete disarms the pending delete confirmation.
            if (!"delete".equals(h.action())) confirmDelete = false;
            switch (h.action()) {
                case "back" -> onClose();
                case "help" -> { helpOpen = true; helpBar.offset = 0; }
                case "shape" -> shape = h.index();
                case "icon" -> icon = h.index();
                case "color" -> color = h.index();
                case "photo" -> {
                    // This screen is passed as the parent; the callback only stores the bytes and
                    // a preview texture, and nothing is sent before save.
                    if (minecraft != null) minecraft.setScreen(new PhotoCaptureScreen(this, png -> {
                        photo = png;
                        preview = WarpImages.registerPreview(png);
                    }));
                }
                case "save" -> save();
                case "cur_here" -> currentAction("current_here");
                case "cur_auto" -> currentAction("current_auto");
                case "cur_toggle" -> currentAction(curOff ? "current_on" : "current_off");
                case "sky_toggle" -> {
                    TravelLogSyncPacket.BelvedereView sv = TravelLogClient.ownBelvedere();
                    // Reads a fresh snapshot and sends the opposite of its current flag; nothing
                    // is sent if the entry differs.
                    if (sv != null && sv.id().equals(id)) {
                        currentAction(sv.aviators() ? "sky_off" : "sky_on");
                    }
                }
                case "size_r-", "size_r+", "size_h-", "size_h+", "size_p-", "size_p+" -> stepSize(h.action());
                case "move" -> {
                    // Sans confirmation : le deplacement est reversible
                    PacketDistributor.sendToServer(
                            new BelvedereActionPacket("move", id, "", "", "", "", "", ""));
                    onClose();
                }
                case "delete" -> {
                    // Premier clic : le bouton passe en "Confirmer ?", le second supprime
                    if (confirmDelete) {
                        PacketDistributor.sendToServer(
                                new BelvedereActionPacket("delete", id, "", "", "", "", "", ""));
                        onClose();
                    } else {
                        confirmDelete = true;
                    }
                }
                default -> { }
            }
            // Any matching rectangle consumes the click, even one whose action does nothing.
            return true;
        }
        // Clicks outside every rectangle reach the widgets, such as focusing an EditBox.
        return super.mouseClicked(mx, my, btn);
    }

    /** Envoie une action sans parametre sur le panorama. */
    private void currentAction(String action) {
        PacketDistributor.sendToServer(
                new BelvedereActionPacket(action, id, "", "", "", "", "", ""));
    }

    /**
     * Sends the trimmed fields as names looked up from the picker indices. The photo is uploaded
     * only after the save packet, and the cached image for this id is then dropped.
     */
    private void save() {
        String name = nameVal.trim();
        if (name.isEmpty() || locked) return;
        PacketDistributor.sendToServer(new BelvedereActionPacket(
                "save", id, name, descVal.trim(), Belvedere.SHAPES[shape], Belvedere.ICONS[icon],
                Belvedere.COLORS[color], mottoVal.trim()));
        if (photo != null && photo.length > 0) {
            PacketDistributor.sendToServer(
                    new UploadWarpPhotoPacket(id, photo));
            WarpImages.invalidate(id);
        }
        onClose();
    }

    @Override
    public void onClose() {
        // Without a parent it opens a fresh TravelLogScreen instead.
        if (minecraft != null) minecraft.setScreen(back != null ? back : new TravelLogScreen());
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        if (helpOpen) { // Echap / Entree ferment l'aide, jamais l'ecran derriere
            // 256 is Escape, 257 is Enter and 335 is keypad Enter.
            if (k == 256 || k == 257 || k == 335) closeHelp();
            return true;
        }
        if (k == 256) { // Echap = Retour
            onClose();
            return true;
        }
        // All other keys go to the screen, which passes them to the focused text box.
        return super.keyPressed(k, sc, mod);
    }
}
