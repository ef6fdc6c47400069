/*
 * Collects a name, an optional description, an optional photo and a place type, then on confirm
 * sends a create packet, sends a photo upload right after it when a photo was taken, and returns
 * to the warps list. Each frame, render rebuilds a list of clickable rectangles tagged with action
 * strings, and mouseClicked walks that list to dispatch the click. Before the photo capture screen
 * opens, the typed text is copied into nameVal/descVal so that init can restore it when the edit
 * boxes are rebuilt. The capture callback stores the PNG bytes and a preview texture on this same
 * instance.
 */
package com.solvinix.client;

import com.solvinix.data.Warp;
import com.solvinix.network.CreateWarpPacket;
import com.solvinix.network.UploadWarpPhotoPacket;
import com.solvinix.network.WarpsListResponsePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Page de création d'un warp : nom, description, photo (sinon l'item en main sert d'icône)
 * et type de lieu. La position est capturée à la création. Envoi serveur.
 */
public class WarpCreateScreen extends Screen {
    /**
     * Computed in init from the screen width and read by render for the whole layout.
     */
    private int left, right, panelW;

    private net.minecraft.client.gui.components.EditBox nameBox, descBox;
    /**
     * Hold the typed text while this screen is away, because init builds new edit boxes each time
     * it runs.
     */
    private String nameVal = "", descVal = "";
    private byte[] photo = null;          // capture prête à envoyer
    private net.minecraft.resources.ResourceLocation preview = null;
    private Warp.Kind kind = Warp.Kind.HOME;

    /**
     * WarpEditScreen reads these constants too, so both pages keep the same layout.
     */
    static final int NAME_Y = 48, DESC_Y = 80, PHOTO_Y = 100;

    public WarpCreateScreen() { super(Component.literal("Creer un warp")); }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float d) {} // fond = Hud

    @Override protected void init() {
        super.init();
        int cx = width / 2;
        // Panel width is capped at 360, otherwise the width minus a 40 px margin; e.g. width 300
        // gives panelW 260, left 20, right 280.
        panelW = Math.min(360, width - 40);
        left = cx - panelW / 2;
        right = left + panelW;
        nameBox = new net.minecraft.client.gui.components.EditBox(font, left + 4, NAME_Y, panelW - 8, 16,
                Component.literal("Nom"));
        nameBox.setMaxLength(24); nameBox.setValue(nameVal); nameBox.setHint(Component.literal("Nom du warp...")); // garde la saisie précédente
        addRenderableWidget(nameBox);
        descBox = new net.minecraft.client.gui.components.EditBox(font, left + 4, DESC_Y, panelW - 8, 16,
                Component.literal("Description"));
        descBox.setMaxLength(100); descBox.setValue(descVal); descBox.setHint(Component.literal("Description (optionnel)..."));
        addRenderableWidget(descBox);
    }

    /**
     * Clickable rectangle with inclusive edges and the action string that mouseClicked dispatches
     * on.
     */
    private record Hit(int x1, int y1, int x2, int y2, String action) {}
    /**
     * Rebuilt on every frame, so clicks are matched against what was drawn last; before the first
     * render the list is empty and no click matches.
     */
    private final List<Hit> hits = new ArrayList<>();
    private String typeTip;
    /**
     * Indexed by kind ordinal and filled once in the static block from each kind's label.
     */
    private static final String[] TYPE_TIPS = new String[Warp.Kind.values().length];
    static { for (int k = 0; k < TYPE_TIPS.length; k++) TYPE_TIPS[k] = Warp.Kind.byOrdinal(k).label() + " : forme du tampon des voyageurs"; }

    @Override public void render(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float pt) {
        // Clears last frame's rectangles and tooltip before anything is drawn again.
        hits.clear(); typeTip = null;
        Hud.renderPanelBackground(this, g);

        String back = "◀ Retour"; int bw = font.width(back) + 12, bx = right - bw;
        Ui.pageHeaderBare(g, font, left, 10, panelW, "Creer un warp", "a ta position actuelle", bx - 4);
        Ui.headerButton(g, font, bx, 11, bw, back, Ui.Kind.SECONDARY, mx, my);
        hits.add(new Hit(bx, 11, bx + bw, 25, "back"));

        // -- NOM --
        Ui.section(g, font, left + 4, NAME_Y - 12, panelW - 8, "Nom");
        // -- DESCRIPTION --
        Ui.section(g, font, left + 4, DESC_Y - 12, panelW - 8, "Description");
        // -- PHOTO + LIEU --
        int phY = Ui.section(g, font, left + 4, PHOTO_Y, panelW - 8, "Photo");
        // hauteur adaptée à l'écran
        int ph = Math.max(64, Math.min(108, height - 9 - 36 - phY));
        // The frame height ph is kept between 64 and 108 to fit the screen, and the width follows
        // 16:9; e.g. height 240 and phY 112 give ph 83 and pw 147.
        int pw = ph * 16 / 9, phX = left + 4, phYy = phY;
        Hud.theme().recess(g, phX, phYy, pw, ph);
        if (preview != null) {
            // Stretches the whole 768×432 texture into the frame, inset by one pixel on each side.
            g.blit(preview, phX + 1, phYy + 1, pw - 2, ph - 2, 0, 0, 768, 432, 768, 432);
        } else {
            String txt = "Aucune photo";
            g.drawString(font, txt, phX + pw / 2 - font.width(txt) / 2, phYy + ph / 2 - 8, Hud.TEXT_DARK, false);
            int ly = phYy + ph / 2 + 2;
            for (var ln : font.split(Component.literal("(l'item en main servira d'icone)"), pw - 8)) {
                g.drawString(font, ln, phX + pw / 2 - font.width(ln) / 2, ly, Hud.TEXT_DARK, false);
                ly += 9;
            }
        }
        int cbx = phX + pw + 10, cbw = right - cbx, cby = phYy;
        Ui.button(g, font, cbx, cby, cbw, 16,
                Ui.ellipsize(font, "📷 Prendre une photo", cbw - 8),
                Ui.Kind.SECONDARY, mx, my);
        hits.add(new Hit(cbx, cby, cbx + cbw, cby + 16, "photo"));
        if (preview != null) {       // déjà capturée : un 2e clic (re)capture
            int rby = cby + 16 + 4;
            Ui.button(g, font, cbx, rby, cbw, 16, "Reprendre",
                    Ui.Kind.SECONDARY, mx, my);
            // Reuses the "photo" action, so both buttons open the capture screen.
            hits.add(new Hit(cbx, rby, cbx + cbw, rby + 16, "photo"));
        }
        // type de lieu : à droite de la photo, aligné sur son bas
        typeButton(g, cbx, phYy + ph - com.solvinix.client.carnet.PlaceTypePicker.height(), cbw, mx, my);
        int y = phYy + ph + 6;

        // quota + position auto
        WarpsListResponsePacket info = ClientRankData.getWarps();
        // The quota line is drawn only once rank data has reached the client.
        if (info != null) {
            String st = "Emplacements : " + info.ownWarpCount() + "/" + info.warpSlots() + "   •   Position actuelle capturee a la creation.";
            Ui.hint(g, font, left + 4, y, Ui.ellipsize(font, st, panelW - 8));
        }
        y += 14;

        // créer
        int cw = 160, cx2 = right - cw;
        // The same flag picks the button style and decides whether a hit is added, so a disabled
        // button takes no clicks here.
        boolean ok = nameBox != null && !nameBox.getValue().trim().isEmpty();
        Ui.button(g, font, cx2, y, cw, 16, "✔ Creer le warp ici",
                ok ? Ui.Kind.SUCCESS : Ui.Kind.DISABLED, mx, my);
        if (ok) hits.add(new Hit(cx2, y, cx2 + cw, y + 16, "create"));
        Ui.hint(g, font, left + 4, y + 4,
                Ui.ellipsize(font, ok ? "[Echap] retour aux warps" : "Il faut un nom pour creer le warp.", cx2 - 6 - left - 4));

        // Widgets such as the edit boxes are drawn over the panel, and the tooltip is drawn last
        // so it stays on top.
        super.render(g, mx, my, pt);
        if (typeTip != null) g.renderTooltip(font, Component.literal(typeTip), mx, my);
    }

    /** Type de lieu : grille de tampons sur 3 colonnes. Tooltip par type. */
    private void typeButton(net.minecraft.client.gui.GuiGraphics g, int X, int y, int w, int mx, int my) {
        // draw returns the index of the hovered type, or a negative value when none is hovered.
        int h = com.solvinix.client.carnet.PlaceTypePicker.draw(g, font, X, y, w, kind, mx, my);
        if (h >= 0) typeTip = TYPE_TIPS[h];
        for (int k = 0; k < Warp.Kind.values().length; k++) {
            // Three equal columns with a 2 px gap: w=130 gives cw=42 and columns at X, X+44, X+88;
            // rows sit 32 px apart.
            int cw = (w - 4) / 3, cx = X + (k % 3) * (cw + 2), cy = y + (k / 3) * 32;
            // The hit is 30 px tall with inclusive edges, so it ends at cy+29; actions come from
            // PlaceTypePicker.ACTIONS and are parsed in mouseClicked.
            hits.add(new Hit(cx, cy, cx + cw - 1, cy + 30 - 1, com.solvinix.client.carnet.PlaceTypePicker.ACTIONS[k]));
        }
    }

    private void saveFields() {       // conserve la saisie pendant la capture photo
        if (nameBox != null) nameVal = nameBox.getValue();
        if (descBox != null) descVal = descBox.getValue();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        for (Hit hit : hits) {
            // Hits are tested in the order they were added, so the first rectangle that matches
            // handles the click.
            if (mx >= hit.x1() && mx <= hit.x2() && my >= hit.y1() && my <= hit.y2()) {
                switch (hit.action()) {
                    case "back" -> { if (minecraft != null) minecraft.setScreen(new WarpsScreen()); }
                    case "photo" -> {
                                // Copies the text first, so it survives the rebuild of the boxes
                                // when this screen comes back.
                                saveFields();
                                // The capture screen gets this instance as its parent; its
                                // callback sets the photo bytes and the preview shown in the
                                // frame.
                                if (minecraft != null) minecraft.setScreen(new PhotoCaptureScreen(this, png -> { photo = png; preview = WarpImages.registerPreview(png); }));
                            }
                    case "create" -> doCreate();
                    // Action "kind:2" becomes byOrdinal(2); substring(5) drops the "kind:" prefix.
                    default -> { if (hit.action().startsWith("kind:")) kind = Warp.Kind.byOrdinal(Integer.parseInt(hit.action().substring(5))); }
                }
                // Any matched rectangle consumes the click, even when its action does nothing.
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    private void doCreate() {
        // Checks the name again, because this reads the box directly and does not rely on the
        // button state.
        String name = nameBox.getValue().trim();
        if (name.isEmpty()) return;
        String desc = descBox.getValue().trim();
        // The id is created on the client so that the photo upload can refer to the same warp as
        // the create packet.
        UUID id = UUID.randomUUID();
        PacketDistributor.sendToServer(new CreateWarpPacket(id, name, desc, kind.name()));
        // la photo (si capturée) suit aussitôt
        if (photo != null && photo.length > 0) {
            PacketDistributor.sendToServer(new UploadWarpPhotoPacket(id, photo));
            WarpImages.receive(id, photo);   // affichage local immédiat
        }
        // Goes back to the list whether or not a photo was sent.
        if (minecraft != null) minecraft.setScreen(new WarpsScreen());
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key; it opens the warps list instead of just closing this screen.
        if (keyCode == 256) { if (minecraft != null) minecraft.setScreen(new WarpsScreen()); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
