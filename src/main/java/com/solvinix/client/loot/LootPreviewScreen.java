/*
 * Shows one drop of a loot result in a centered dark panel, with a rotating preview and rows of
 * option chips on the left and the item's type, name, rarity, crate, description, status and
 * buttons on the right. Every render pass recomputes the layout from the screen size and rebuilds
 * a list of clickable rectangles. The mouse handler scans that list in insertion order, so a click
 * always acts on the last frame's layout. Apart from that list, the mutable state is the drop
 * index, the shared preview options and the drag state. chipRows, chipSelection and onChip each
 * switch on the same preview view and must agree row by row.
 */
package com.solvinix.client.loot;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.armorskin.ArmorMannequin;
import com.solvinix.client.armorskin.ArmorSkinsScreen;
import com.solvinix.client.chat.ChatStyle;
import com.solvinix.data.ArmorSkins;
import com.solvinix.social.LootLine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Écran « Voir » d'un butin : l'objet tourne doucement sur fond sombre. Quand plusieurs
 * objets ont été tirés, les flèches basculent d'une pièce à l'autre.
 */
public class LootPreviewScreen extends Screen {

    /**
     * Border and accent color; the panel frame and header underline use darkened variants of it.
     */
    private static final int GOLD = 0xFFC9A227;
    /**
     * Pose chip labels; index 1 maps to opts.walking being true, in both chipSelection and
     * armorChip.
     */
    private static final String[] POSES = {"Immobile", "Marche"};
    /**
     * Skin view toggle labels; index 1 selects the weapon view through opts.skinWeapon.
     */
    private static final String[] SKIN_VIEWS = {"Armure", "Arme"};

    private final LootLine.Loot loot;
    /**
     * Position of the shown drop in loot.drops(), kept in range by the constructor clamp and by
     * the wrap in select.
     */
    private int index;
    /** Réglages de la prévisualisation (pose, matière, arme…). */
    private final LootView.Options opts = new LootView.Options();
    /**
     * Set from a left click on the preview well until the next mouse release; while set, the
     * auto-spin is frozen and the yaw comes from yawOffset alone.
     */
    private boolean dragging;
    /**
     * Degrees added to the time-based spin, or the whole yaw while dragging; it is rebased on
     * press and release so the angle does not jump.
     */
    private float yawOffset;
    /**
     * Last horizontal mouse position seen during a drag, used to turn motion into yaw increments.
     */
    private double lastDragX;

    /**
     * Clickable rectangle recorded during render; mouseClicked treats its edges as inclusive, kind
     * names the action and value carries a chip or drop index.
     */
    private record Hit(int x1, int y1, int x2, int y2, String kind, int value) {}
    /**
     * Rebuilt on every render; when rectangles overlap, the one added first takes the click.
     */
    private final List<Hit> hits = new ArrayList<>();

    /** Hauteur du bandeau d'indice « Glisser pour tourner » en haut de la vitrine. */
    public static final int HINT_H = 13;
    public static final int LABEL_PAD = 8;

    public LootPreviewScreen(LootLine.Loot loot, int index) {
        super(Component.literal("Butin"));
        this.loot = loot;
        // Clamps the start index into the drop range; for example index 5 with three drops gives
        // 2, and a negative index gives 0.
        this.index = Math.max(0, Math.min(loot.drops().size() - 1, index));
    }

    public static void open(LootLine.Loot loot) {
        Minecraft.getInstance().setScreen(new LootPreviewScreen(loot, 0));
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** Points de surcharge : titre du bandeau, ligne de statut. */
    protected String headerTitle() { return "\uD83C\uDF81 Butin de " + loot.opener(); }
    protected String statusText(LootLine.Drop d) { return LootCardRenderer.status(d); }
    protected int statusColor(LootLine.Drop d) {
        return d.duplicate() ? 0xFFB98CFF : 0xFF6FE36F;
    }
    /** Affiche-t-on la ligne d'obtention, le sélecteur de pièces et le bouton des caisses ? */
    protected boolean chatDrop() { return true; }

    private LootLine.Drop drop() { return loot.drops().get(index); }

    /**
     * Wraps with floorMod, so with three drops, moving left from 0 gives 2 and moving right from 2
     * gives 0.
     */
    private void select(int i) {
        int n = loot.drops().size();
        index = Math.floorMod(i, n);
        // Les modes compagnon et effet repartent à zéro d'une pièce à l'autre.
        opts.companionMode = 0;
        opts.fxMode = 0;
        // Pose, material, weapon and skin view options are left untouched here and carry over to
        // the next drop.
        com.solvinix.client.fx.FxPreview.reset();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Cleared before drawing, so every clickable area below belongs to this frame only.
        hits.clear();
        LootLine.Drop d = drop();
        ArmorSkins.Skin s = d.entry();
        // With no entry for this drop, only a message is drawn and no hit is added, so clicks fall
        // through to the base screen.
        if (s == null) {
            String msg = "Objet inconnu de cette version  ·  Echap pour fermer";
            g.drawString(font, msg, (width - font.width(msg)) / 2, height / 2 - 4, Hud.TEXT_GRAY, false);
            return;
        }

        ArmorSkins.Rarity r = s.rarity();
        // Rarities at or after LEGENDAIRE in declaration order get a gradient top edge and a bold,
        // accent-colored name.
        boolean top = r.ordinal() >= ArmorSkins.Rarity.LEGENDAIRE.ordinal();
        int rc = LootView.rarityColor(r);
        // The panel is at most 360 by 232 pixels and keeps an 8-pixel margin on small screens.
        int pw = Math.min(width - 16, 360);
        int ph = Math.min(height - 16, 232);
        int x0 = (width - pw) / 2, y0 = (height - ph) / 2, x1 = x0 + pw, y1 = y0 + ph;

        g.fill(x0, y0, x1, y1, 0xF0101318);
        int frame = Hud.darken(GOLD, 0.15f);
        Hud.frame(g, x0 - 1, y0 - 1, x1 + 1, y1 + 1, frame);

        // En-tête : titre · navigation entre les pièces tirées.
        int hh = 16;
        g.fill(x0, y0, x1, y0 + hh, 0xFF161A22);
        g.fill(x0, y0 + hh - 1, x1, y0 + hh, Hud.darken(GOLD, 0.45f));
        if (top) {
            // The gradient edge is drawn in 4-pixel segments whose accent phase runs from 0 up to
            // 0.6 across the width; the last segment is clipped at x1.
            for (int i = 0; i < pw; i += 4) {
                g.fill(x0 + i, y0 - 1, Math.min(x1, x0 + i + 4), y0,
                        LootView.accent(r, (float) i / pw * 0.6f));
            }
        } else g.fill(x0, y0 - 1, x1, y0, rc);
        // Leaves 100 pixels at the right of the header for the arrows and the counter.
        String title = Ui.ellipsize(font, headerTitle(), pw - 100);
        g.drawString(font, title, x0 + 6, y0 + 4, 0xFFFFE9B0, true);
        g.fill(x0 + 5, y0 + hh - 2, x0 + 6 + font.width(title), y0 + hh - 1, GOLD);

        int n = loot.drops().size();
        if (n > 1) {
            String count = (index + 1) + " / " + n;
            int rx = x1 - 6, bw = 14;
            Ui.button(g, font, rx - bw, y0 + 1, bw, 14, "▶", Ui.Kind.SECONDARY, mouseX, mouseY);
            hits.add(new Hit(rx - bw, y0 + 1, rx, y0 + 15, "next", 0));
            int cw = font.width(count);
            g.drawString(font, count, rx - bw - 5 - cw, y0 + 4, Hud.TEXT_GRAY, false);
            // The navigation is laid out right to left from rx: next button, a 5-pixel gap, the
            // counter, another 5-pixel gap, then previous; with a 30-pixel counter, lx = rx - 68.
            int lx = rx - bw - 10 - cw - bw;
            Ui.button(g, font, lx, y0 + 1, bw, 14, "◀", Ui.Kind.SECONDARY, mouseX, mouseY);
            hits.add(new Hit(lx, y0 + 1, lx + bw, y0 + 15, "prev", 0));
        }

        // ── Moitié gauche : vitrine du butin ──
        int pad = 8;
        // The preview gets 11/20 of the width left after three paddings, with a floor of 120; with
        // pw = 360 that is 336 * 11 / 20 = 184, so vx2 = x0 + 192.
        int vx1 = x0 + pad, vx2 = x0 + Math.max(120, (pw - pad * 3) * 11 / 20) + pad;
        int vy1 = y0 + hh + pad;
        // Les contrôles (pose/arme/matière) sont placés sous la vitrine ; leur zone grandit
        // avec le nombre de rangées.
        String[][] rows = chipRows(d);
        int[] selected = chipSelection(d);
        // The first pass lays the rows out at y = 0 only to measure their total height plus 4 per
        // row, so that vy2 leaves room for every row.
        int chipsH = 0;
        java.util.List<int[][]> layouts = new java.util.ArrayList<>();
        for (String[] row : rows) {
            int[][] lay = Ui.layoutChips(font, row, vx1, 0, vx2);
            chipsH += Ui.chipsHeight(lay, 0) + 4;
            layouts.add(lay);
        }
        int vy2 = y1 - pad - chipsH;
        LootView.well(g, vx1, vy1, vx2, vy2, r);
        String hint = "Glisser pour tourner";
        // Hors armure/skin, l'indice occupe un bandeau au-dessus de la prévisualisation ;
        // sinon il est dessiné par-dessus.
        LootView.View view = LootView.view(d);
        boolean strip = view != LootView.View.ARMOR && view != LootView.View.SKIN;
        int hintH = strip ? HINT_H : 0;
        if (strip) {
            g.fill(vx1 + 1, vy1 + 1, vx2 - 1, vy1 + hintH, 0x60000000);
            g.drawString(font, hint, vx2 - 4 - font.width(hint), vy1 + 3, Hud.TEXT_DARK, false);
        }
        // The auto-spin advances one degree every 45 ms and wraps at 360; while dragging, the time
        // term is dropped because yawOffset already holds the frozen angle.
        float yaw = dragging ? yawOffset : (Util.getMillis() / 45.0f) % 360 + yawOffset;
        LootView.preview(g, d, vx1, vy1 + hintH, vx2, vy2, yaw, opts);
        // The whole well, hint strip included, is the drag target.
        hits.add(new Hit(vx1, vy1, vx2, vy2, "drag", 0));
        if (!strip) g.drawString(font, hint, vx2 - 4 - font.width(hint), vy1 + 4, Hud.TEXT_DARK, false);
        int cy = vy2 + 4;
        for (int ri = 0; ri < rows.length; ri++) {
            // The second pass places each row at its real y, starting 4 pixels under the well;
            // each chip hit uses a fixed height of 13 and the kind chip plus the row number.
            int[][] lay = Ui.layoutChips(font, rows[ri], vx1, cy, vx2);
            Ui.chips(g, font, lay, rows[ri], selected[ri], mouseX, mouseY);
            for (int i = 0; i < lay.length; i++) {
                hits.add(new Hit(lay[i][0], lay[i][1], lay[i][0] + lay[i][2], lay[i][1] + 13,
                        "chip" + ri, i));
            }
            cy += Ui.chipsHeight(lay, cy) + 4;
        }

        // ── Moitié droite : type, nom, rareté, caisse, description, statut, actions ──
        int tx = vx2 + pad, tr = x1 - pad, tw = tr - tx, ty = vy1;
        // Badge de type de l'objet.
        int chip = LootView.typeChip(g, font, tx, ty, d, LootView.chipColor(d, rc));
        // Étiquette Prestige si la place le permet.
        if (LootView.premium(d) && chip + 4 + LootView.premiumTagWidth(font, d) <= tw) {
            // The tag is right-aligned at tr and drawn only when it fits beside the badge, whose
            // width is the value typeChip returned.
            com.solvinix.client.premium.PremiumClient.tag(g, font, tr, ty);
        }
        ty += 16;

        // Le nom (grossi si la place le permet).
        String name = s.name();
        // The name is drawn at 1.5x only when its full width at that scale fits the column.
        float ns = font.width(name) * 1.5f <= tw ? 1.5f : 1.0f;
        g.pose().pushPose();
        g.pose().translate(tx, ty, 0);
        g.pose().scale(ns, ns, 1f);
        // The ellipsis budget is tw / ns because the text is measured before scaling; at 1.5x a
        // 150-pixel column allows 100 unscaled pixels.
        g.drawString(font, Component.literal(Ui.ellipsize(font, name, (int) (tw / ns)))
                .withStyle(Style.EMPTY.withBold(top)), 0, 0,
                top ? LootView.accent(r, 0) : rc, true);
        g.pose().popPose();
        // Advances 17 pixels at 1.5x ((int) 13.5 + 4), or 13 at normal size.
        ty += (int) (9 * ns) + 4;

        // Rareté · traits.
        String traits = LootView.traits(d, s);
        g.drawString(font, Ui.ellipsize(font, LootLine.rarityLabel(r)
                + (traits.isEmpty() ? "" : "  ·  " + traits), tw), tx, ty, Hud.lighten(rc, 0.2f), false);
        ty += 11;

        // Mode de déplacement du compagnon.
        if (LootView.view(d) == LootView.View.COMPANION) {
            com.solvinix.data.Companions.Companion c =
                    com.solvinix.data.Companions.byId(LootView.modelId(d));
            // The locomotion line appears only when the model id resolves to a known companion.
            if (c != null) {
                g.drawString(font, Ui.ellipsize(font, moveLabel(c.move()), tw), tx, ty, Hud.TEXT_DARK, false);
                ty += 11;
            }
        }

        // Caisse d'origine.
        g.drawString(font, Ui.ellipsize(font, d.crateName(), tw), tx, ty, 0xFFE8D7A8, false);
        ty += 14;

        // Wrapped to the column width, at 10 pixels per line; a null or empty description adds
        // nothing.
        if (s.description() != null && !s.description().isEmpty()) {
            for (FormattedCharSequence line : font.split(Component.literal(s.description()), tw)) {
                g.drawString(font, line, tx, ty, Hud.TEXT_GRAY, false);
                ty += 10;
            }
        }

        // Statut d'inventaire (doublon / nouveau).
        ty += 4;
        String st = Ui.ellipsize(font, statusText(d), tw);
        g.drawString(font, st, tx, ty, statusColor(d), false);
        ty += 13;

        // Ligne d'obtention : visage + nom de l'ouvreur.
        if (chatDrop()) {
            int fx = tx;
            java.util.UUID opener = LootView.uuidOf(loot.opener());
            // The face is drawn only when the opener resolves to a UUID; the text then shifts 11
            // pixels and the name is cut to what remains before tr.
            if (opener != null) { ChatStyle.drawFace(g, opener, fx, ty, 8, 1f); fx += 11; }
            g.drawString(font, "Obtenu par ", fx, ty, Hud.TEXT_DARK, false);
            g.drawString(font, Ui.ellipsize(font, loot.opener(), tr - fx - font.width("Obtenu par ")),
                    fx + font.width("Obtenu par "), ty, Hud.TEXT_WHITE, false);
        }

        // Bouton d'action + Fermer ; le libellé et la disposition dépendent de la place disponible.
        int by = y1 - pad - 16; // ordonnée des boutons de la ligne du bas
        // freeAbove is the gap between the bottom of the obtained-by line (ty + 12) and the button
        // row, so actions can tell whether the action button may take its own row.
        Actions act = actions(font::width, LootView.premium(d), tw, by - (ty + 12));
        // A stacked action button sits 20 pixels above the close row: 16 of height plus a 4-pixel
        // gap.
        int actTop = act.stacked() ? by - 16 - 4 : by;
        // Sélecteur d'objets du butin : une puce par pièce, placée sous la ligne d'obtention
        // et au-dessus des boutons.
        if (n > 1 && chatDrop()) {
            int oy = ty + 14, ox = tx;
            // Picker chips flow left to right and wrap at tr; the loop stops once a chip would
            // reach within 6 pixels of the action row, so later drops go unlisted.
            for (int i = 0; i < n && oy + 11 < actTop - 6; i++) {
                ArmorSkins.Skin o = loot.drops().get(i).entry();
                // Drops without an entry get no chip, but the other chips keep their real drop
                // index as hit value.
                if (o == null) continue;
                String l = Ui.ellipsize(font, o.name(), tw - 8);
                int lw = font.width(l) + 8;
                // A row wraps only after it already holds a chip, so one overwide chip still
                // starts at tx.
                if (ox > tx && ox + lw > tr) { ox = tx; oy += 13; } // retour à la ligne
                if (oy + 11 >= actTop - 6) break;                   // plus de place : on coupe
                int oc = LootView.rarityColor(o.rarity());
                boolean sel = i == index;
                boolean hov = mouseX >= ox && mouseX < ox + lw && mouseY >= oy && mouseY < oy + 11;
                g.fill(ox, oy, ox + lw, oy + 11,
                        sel ? Hud.darken(oc, 0.55f) : hov ? Hud.PANEL_HI : Hud.PANEL);
                Hud.frame(g, ox, oy, ox + lw, oy + 11, sel ? oc : Hud.darken(oc, 0.4f));
                g.drawString(font, l, ox + 4, oy + 2, sel ? Hud.TEXT_WHITE : Hud.lighten(oc, 0.25f), false);
                hits.add(new Hit(ox, oy, ox + lw, oy + 11, "pick", i));
                ox += lw + 3;
            }
        }
        int bw = closeWidth(font::width);
        // Stacked, the action button spans the column; beside Close it gets the rest after the
        // close width and a 4-pixel gap.
        int sw = act.stacked() ? tw : tw - bw - 4;
        // Bouton vers la Caisse Prestige pour un objet Prestige, sinon vers les caisses.
        if (chatDrop()) {
            Ui.button(g, font, tx, actTop, sw, 16, act.label(), Ui.Kind.PRIMARY, mouseX, mouseY);
            hits.add(new Hit(tx, actTop, tx + sw, actTop + 16, "shop", 0));
        }
        Ui.button(g, font, tr - bw, by, bw, 16, "Fermer", Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(tr - bw, by, tr, by + 16, "close", 0));
    }

    /** Largeur du bouton « Fermer ». */
    public static int closeWidth(java.util.function.ToIntFunction<String> width) {
        // The label width plus 8 pixels of padding per side; render and actions both call this, so
        // their measures agree.
        return width.applyAsInt("Fermer") + 16;
    }

    /** Choisit le libellé du bouton d'action et s'il passe au-dessus de « Fermer » faute de place. */
    public static Actions actions(java.util.function.ToIntFunction<String> width, boolean premium, int tw, int freeAbove) {
        String[] labels = premium
                ? new String[]{"Voir la Caisse Prestige", "Caisse Prestige", "Prestige"}
                : new String[]{"Voir les caisses", "Caisses"};
        // beside is the width left next to Close; 20 pixels above fits one more 16-pixel row plus
        // its gap.
        int beside = tw - closeWidth(width) - 4;
        boolean room = freeAbove >= 20; // assez de place pour une rangée de plus au-dessus
        // Labels run from longest to shortest, and for each label the spot beside Close is tried
        // before stacking; with beside = 90, tw = 150 and room above, a label needing 120 is
        // stacked rather than shortened.
        for (String l : labels) {
            int need = width.applyAsInt(l) + 8;
            if (need <= beside) return new Actions(l, false);
            if (room && need <= tw) return new Actions(l, true);
        }
        // When no label fits either way, the shortest is used stacked, whatever the room.
        return new Actions(labels[labels.length - 1], true);
    }

    /** Description du mode de déplacement d'un compagnon. */
    private static String moveLabel(com.solvinix.data.Companions.Locomotion m) {
        return switch (m) {
            case HOP -> "Se deplace en sautillant";
            case FLY -> "Vole autour de toi";
            case FLOAT -> "Flotte et ondule";
            default -> "Marche a tes cotes";
        };
    }

    /**
     * The chosen action label, and whether it sits on its own row above Close.
     */
    public record Actions(String label, boolean stacked) {}

    /** Rangées de sélecteurs montrées sous la prévisualisation, selon l'objet du butin. */
    private String[][] chipRows(LootLine.Drop d) {
        // The row order here fixes the row numbers that chipSelection returns and onChip receives.
        return switch (LootView.view(d)) {
            case COMPANION -> {
                int[] modes = com.solvinix.client.companion.CompanionPreview
                        .modesFor(com.solvinix.data.Companions.byId(LootView.modelId(d)));
                String[] labels = new String[modes.length];
                for (int i = 0; i < modes.length; i++) {
                    labels[i] = com.solvinix.client.companion.CompanionPreview.modeLabel(modes[i]);
                }
                yield new String[][]{labels};
            }
            case WEAPON -> new String[][]{ArmorSkinsScreen.WEAPON_LABELS};
            case ARMOR -> new String[][]{POSES, ArmorMannequin.MATERIAL_LABELS};
            case SKIN -> opts.skinWeapon
                    // Tant que l'arme est cochée, les contrôles d'ARMURE n'existent pas.
                    ? new String[][]{SKIN_VIEWS, ArmorSkinsScreen.WEAPON_LABELS}
                    : new String[][]{SKIN_VIEWS, POSES, ArmorMannequin.MATERIAL_LABELS};
            case FX -> {
                String[] modes = LootView.fxModes(d.premium());
                yield modes.length == 0 ? new String[0][] : new String[][]{modes};
            }
            default -> new String[0][]; // autres vues : aucun sélecteur
        };
    }

    /** Indice sélectionné de chaque rangée (s'accorde avec {@link #chipRows}). */
    private int[] chipSelection(LootLine.Drop d) {
        return switch (LootView.view(d)) {
            case COMPANION -> {
                int[] modes = com.solvinix.client.companion.CompanionPreview
                        .modesFor(com.solvinix.data.Companions.byId(LootView.modelId(d)));
                int sel = 0;
                // Finds the position of the current companion mode; if the mode is absent, the
                // first chip shows as selected.
                for (int i = 0; i < modes.length; i++) if (modes[i] == opts.companionMode) sel = i;
                yield new int[]{sel};
            }
            case WEAPON -> new int[]{opts.weapon};
            case ARMOR -> new int[]{opts.walking ? 1 : 0, opts.material};
            // In weapon view the toggle reports 1 and row 1 is the weapon; otherwise the toggle
            // reports 0, and pose and material are rows 1 and 2.
            case SKIN -> opts.skinWeapon ? new int[]{1, opts.weapon}
                    : new int[]{0, opts.walking ? 1 : 0, opts.material};
            case FX -> LootView.fxModes(d.premium()).length == 0 ? new int[0] : new int[]{opts.fxMode};
            default -> new int[0];
        };
    }

    /** Une puce est cliquée : la valeur passe à l'option correspondante (s'accorde avec {@link #chipRows}). */
    private void onChip(int row, int i) {
        LootLine.Drop d = drop();
        switch (LootView.view(d)) {
            case COMPANION -> {
                int[] modes = com.solvinix.client.companion.CompanionPreview
                        .modesFor(com.solvinix.data.Companions.byId(LootView.modelId(d)));
                // Indices outside the mode list are ignored; the stored value is the mode itself,
                // not its position.
                if (i >= 0 && i < modes.length) opts.companionMode = modes[i];
            }
            case WEAPON -> opts.weapon = i;
            case ARMOR -> armorChip(row, i);
            case SKIN -> {
                // Row 0 flips the view, which changes the rows chipRows builds on the next frame;
                // armor rows are shifted down by one before reaching armorChip.
                if (row == 0) opts.skinWeapon = i == 1;
                else if (opts.skinWeapon) opts.weapon = i;
                else armorChip(row - 1, i);
            }
            case FX -> {
                opts.fxMode = i;
                com.solvinix.client.fx.FxPreview.reset();
            }
            default -> {
            }
        }
    }

    /** Rangées armure : 0 = pose, sinon matière. */
    private void armorChip(int row, int i) {
        if (row == 0) opts.walking = i == 1;
        else opts.material = i;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button goes through the hit list.
        if (button != 0) return super.mouseClicked(mx, my, button);
        for (Hit h : hits) {
            // The first rectangle, in hit order, that contains the point takes the click, and the
            // method returns true.
            if (mx < h.x1() || mx > h.x2() || my < h.y1() || my > h.y2()) continue;
            switch (h.kind()) {
                case "next" -> select(index + 1);
                case "prev" -> select(index - 1);
                case "pick" -> select(h.value());
                case "shop" -> {
                    if (LootView.premium(drop())) com.solvinix.client.premium.PremiumClient.show();
                    else com.solvinix.client.ClientRankData.openHudPage(10);
                }
                case "close" -> onClose();
                case "drag" -> {
                    dragging = true;
                    // Folds the current spin into the offset so the frozen yaw matches the screen;
                    // at 9000 ms the spin is 200, so an offset of 0 becomes 200.
                    yawOffset = (Util.getMillis() / 45.0f) % 360 + yawOffset;
                    lastDragX = mx;
                }
                // Contrôle (puces) de la rangée h.kind().charAt(4) (chip0/chip1/chip2…), choix h.value().
                default -> { if (h.kind().startsWith("chip")) onChip(h.kind().charAt(4) - '0', h.value()); }
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // Each pixel of horizontal motion turns the model 1.6 degrees, measured from
            // lastDragX.
            yawOffset += (float) (mx - lastDragX) * 1.6f;
            lastDragX = mx;
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (dragging) {
            dragging = false;
            // Continuing the example, a drag to 216 released at 9450 ms (spin 210) leaves an
            // offset of 6, so the next frame still shows 216.
            yawOffset -= (Util.getMillis() / 45.0f) % 360; // reprend le spin où il s'était arrêté
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public void removed() {
        // Drops the last frame's hits and any drag in progress when the screen is taken down.
        hits.clear();
        dragging = false;
        super.removed();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Arrow keys use the same wrap as the header buttons; with a single drop both leave the
        // index at 0.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT) { select(index + 1); return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT) { select(index - 1); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
