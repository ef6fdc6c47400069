/*
 * Edits an existing warp, starting from the name, description, kind and photo state of a list
 * entry, and uses the same layout constants as the create page. Render rebuilds clickable
 * rectangles each frame, and mouseClicked dispatches on their action strings. On save it sends an
 * edit packet for the fixed warp id. Only when a new photo was captured does it also upload the
 * photo and replace the locally cached image. Typed text is kept in nameVal/descVal while the
 * photo capture screen is open.
 */
package com.solvinix.client;

import com.solvinix.data.Warp;
import com.solvinix.network.EditWarpPacket;
import com.solvinix.network.UploadWarpPhotoPacket;
import com.solvinix.network.WarpsListResponsePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Page d'édition d'un warp (même panneau que la création). Modifie le nom, la description,
 * la photo et le type. Envoie Edit à l'enregistrement.
 */
public class WarpEditScreen extends Screen {

    /**
     * Set once from the entry and used for the edit packet, the photo upload and the image cache
     * lookups.
     */
    private final UUID warpId;
    private int left, right, panelW;

    private net.minecraft.client.gui.components.EditBox nameBox, descBox;
    /**
     * Seeded from the list entry, then replaced by saveFields before each photo capture.
     */
    private String nameVal, descVal;
    // -- PHOTO --
    private byte[] photo = null;          // inchangée si null à l'enregistrement
    private net.minecraft.resources.ResourceLocation preview;
    private Warp.Kind kind;

    public WarpEditScreen(WarpsListResponsePacket.WarpView w) {
        super(Component.literal("Modifier le warp"));
        this.warpId = w.id(); this.nameVal = w.name(); this.descVal = w.description();
        // The list entry carries the kind as an ordinal.
        this.kind = Warp.Kind.byOrdinal(w.kind());
        // Only warps flagged as having a photo ask the image cache for a preview.
        this.preview = w.hasPhoto() ? com.solvinix.client.WarpImages.get(w.id()) : null;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float d) {} // fond = Hud

    @Override protected void init() {
        super.init();
        int cx = width / 2;
        panelW = Math.min(360, width - 40);
        left = cx - panelW / 2;
        right = left + panelW;
        nameBox = new net.minecraft.client.gui.components.EditBox(font, left + 4, WarpCreateScreen.NAME_Y, panelW - 8, 16, Component.literal("Nom"));
        // Unlike the description box, the name box gets no hint, since it starts out filled.
        nameBox.setMaxLength(24); nameBox.setValue(nameVal); addRenderableWidget(nameBox);
        descBox = new net.minecraft.client.gui.components.EditBox(font, left + 4, WarpCreateScreen.DESC_Y, panelW - 8, 16, Component.literal("Description"));
        descBox.setMaxLength(100); descBox.setValue(descVal); descBox.setHint(Component.literal("Description (optionnel)...")); addRenderableWidget(descBox);
    }

    private record Hit(int x1, int y1, int x2, int y2, String action) {}
    private final List<Hit> hits = new ArrayList<>();
    private String typeTip;
    private static final String[] TYPE_TIPS = new String[Warp.Kind.values().length];
    static { for (int k = 0; k < TYPE_TIPS.length; k++) TYPE_TIPS[k] = Warp.Kind.byOrdinal(k).label() + " : forme du tampon des voyageurs"; }

    @Override public void render(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float pt) {
        hits.clear(); typeTip = null;
        Hud.renderPanelBackground(this, g);

        String back = "◀ Retour"; int bw = font.width(back) + 12, bx = right - bw;
        Ui.pageHeaderBare(g, font, left, 10, panelW, "Modifier le warp", "nom, description, photo, type de lieu", bx - 4);
        Ui.headerButton(g, font, bx, 11, bw, back, Ui.Kind.SECONDARY, mx, my);
        hits.add(new Hit(bx, 11, bx + bw, 25, "back"));

        // -- NOM --
        Ui.section(g, font, left + 4, WarpCreateScreen.NAME_Y - 12, panelW - 8, "Nom");
        // -- DESCRIPTION --
        Ui.section(g, font, left + 4, WarpCreateScreen.DESC_Y - 12, panelW - 8, "Description");
        // -- PHOTO + LIEU --
        int phY = Ui.section(g, font, left + 4, WarpCreateScreen.PHOTO_Y, panelW - 8, "Photo");
        // Reserves 28 px below the frame instead of 36, because this page has no quota line; e.g.
        // height 240 and phY 112 give ph 91.
        int ph = Math.max(64, Math.min(108, height - 9 - 28 - phY));
        int pw = ph * 16 / 9, phX = left + 4, phYy = phY;
        Hud.theme().recess(g, phX, phYy, pw, ph);
        // A new preview comes first; otherwise, while no new photo is held, the cache is asked
        // again on each frame, so an image loaded after opening still appears.
        var photoTex = preview != null ? preview : (photo == null ? com.solvinix.client.WarpImages.get(warpId) : null);
        if (photoTex != null) {
            g.blit(photoTex, phX + 1, phYy + 1, pw - 2, ph - 2, 0, 0, 768, 432, 768, 432);
        } else {
            String none = "Aucune photo";
            g.drawString(font, none, phX + pw / 2 - font.width(none) / 2, phYy + ph / 2 - 4,
                    Hud.TEXT_DARK, false);
        }
        int cbx = phX + pw + 10, cbw = right - cbx, cby = phYy;
        // The label changes once a new photo has been captured on this page.
        String pl = photo != null ? "📷 Reprendre" : "📷 Changer la photo";
        Ui.button(g, font, cbx, cby, cbw, 16,
                Ui.ellipsize(font, pl, cbw - 8),
                Ui.Kind.SECONDARY, mx, my);
        hits.add(new Hit(cbx, cby, cbx + cbw, cby + 16, "photo"));
        typeButton(g, cbx, phYy + ph - com.solvinix.client.carnet.PlaceTypePicker.height(), cbw, mx, my);
        // The gap is 12 px because nothing is drawn between the photo and the save button.
        int y = phYy + ph + 12;

        // enregistrer
        int cw = 160, cx2 = right - cw;
        boolean ok = nameBox != null && !nameBox.getValue().trim().isEmpty();
        Ui.button(g, font, cx2, y, cw, 16, "✔ Enregistrer",
                ok ? Ui.Kind.SUCCESS : Ui.Kind.DISABLED, mx, my);
        // A save hit exists only when the trimmed name is not empty.
        if (ok) hits.add(new Hit(cx2, y, cx2 + cw, y + 16, "save"));
        Ui.hint(g, font, left + 4, y + 4,
                Ui.ellipsize(font, ok ? "[Echap] retour aux warps" : "Il faut un nom.", cx2 - 6 - left - 4));

        super.render(g, mx, my, pt);
        if (typeTip != null) g.renderTooltip(font, Component.literal(typeTip), mx, my);
    }

    /** Type de lieu : grille de tampons sur 3 colonnes. Tooltip par type. */
    private void typeButton(net.minecraft.client.gui.GuiGraphics g, int X, int y, int w, int mx, int my) {
        // A negative return means no type is hovered, so no tooltip is set.
        int h = com.solvinix.client.carnet.PlaceTypePicker.draw(g, font, X, y, w, kind, mx, my);
        if (h >= 0) typeTip = TYPE_TIPS[h];
        for (int k = 0; k < Warp.Kind.values().length; k++) {
            // Same three-column grid as on the create page: cw=(w-4)/3, rows 32 px apart.
            int cw = (w - 4) / 3, cx = X + (k % 3) * (cw + 2), cy = y + (k / 3) * 32;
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
            if (mx >= hit.x1() && mx <= hit.x2() && my >= hit.y1() && my <= hit.y2()) {
                switch (hit.action()) {
                    case "back" -> { if (minecraft != null) minecraft.setScreen(new WarpsScreen()); }
                    case "photo" -> {
                                saveFields();
                                // The callback runs on this instance, so the new bytes and preview
                                // are kept when the screen is shown again.
                                if (minecraft != null) minecraft.setScreen(new PhotoCaptureScreen(this, png -> { photo = png; preview = com.solvinix.client.WarpImages.registerPreview(png); }));
                            }
                    case "save" -> doSave();
                    // The "kind:" prefix is followed by an ordinal, e.g. "kind:1" selects
                    // byOrdinal(1).
                    default -> { if (hit.action().startsWith("kind:")) kind = Warp.Kind.byOrdinal(Integer.parseInt(hit.action().substring(5))); }
                }
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    private void doSave() {
        String name = nameBox.getValue().trim();
        if (name.isEmpty()) return;
        // The description is trimmed and may be empty; only the name is required.
        PacketDistributor.sendToServer(new EditWarpPacket(warpId, name, descBox.getValue().trim(), kind.name()));
        // When no new photo was taken, no upload is sent and the photo on the server stays as it
        // was.
        if (photo != null && photo.length > 0) {
            PacketDistributor.sendToServer(new UploadWarpPhotoPacket(warpId, photo));
            // The cache entry is invalidated before the new bytes are stored, so the list shows
            // the new image.
            WarpImages.invalidate(warpId); WarpImages.receive(warpId, photo);
        }
        if (minecraft != null) minecraft.setScreen(new WarpsScreen());
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape (GLFW 256) returns to the warps list without sending anything.
        if (keyCode == 256) { if (minecraft != null) minecraft.setScreen(new WarpsScreen()); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
