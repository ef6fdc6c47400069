package com.solvinix.client.loot;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.chat.ChatStyle;
import com.solvinix.client.premium.PremiumClient;
import com.solvinix.data.ArmorSkins;
import com.solvinix.social.LootLine;

import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Carte « recompense » : apercu du loot a gauche, identite a droite, et une
 * ligne de pied sous un separateur.
 */
public final class LootCardRenderer {

    /** Largeur de la carte, bornee entre ces deux valeurs. */
    public static final int MIN_W = 210;
    public static final int MAX_W = 270;
    /** Marge interieure de la carte. */
    private static final int PAD = 6;
    private static final int PV_W = 74, PV_H = 86;
    /** Tout le contenu texte part de la, a droite de l'apercu. */
    private static final int TEXT_X = PAD + PV_W + 7;
    private static final int GOLD = 0xFFC9A227;
    static final int CRATE_COLOR = 0xFFE8D7A8;
    static final int FRAG_COLOR = 0xFFB98CFF;

    private LootCardRenderer() {}

    /** Nom d'entree, en gras si demande : largeur et rendu s'y fient. */
    private static Component nameComponent(ArmorSkins.Skin s, boolean large) {
        // Bold is used for legendary and above, both when measuring and when drawing.
        return Component.literal(s.name()).withStyle(Style.EMPTY.withBold(large));
    }

    /** Ligne de rareté et d'attributs, telle que dessinée sous le nom —
     *  partagée pour que {@link #width} mesure exactement ce qui sera
     *  dessiné. */
    private static String rarityLine(LootLine.Drop d, ArmorSkins.Skin s) {
        String traits = LootView.traits(d, s);
        return LootLine.rarityLabel(s.rarity()) + (traits.isEmpty() ? "" : "  \u00b7  " + traits);
    }

    public static int width(Font font, LootLine.Loot loot) {
        LootLine.Drop d = loot.first();
        ArmorSkins.Skin s = d.entry();
        // With no entry the width is the minimum, and render draws nothing.
        if (s == null) return MIN_W;
        // Chaque champ peut etirer la carte ; le resultat est borne a
        // MIN_W..MAX_W.
        boolean legend = s.rarity().ordinal() >= ArmorSkins.Rarity.LEGENDAIRE.ordinal();
        // PV_W + 13 equals TEXT_X (6 + 74 + 7 = 87), where the text starts. The trailing PAD is
        // the right margin.
        int need = PV_W + 13 + font.width(nameComponent(s, legend)) + PAD;
        // Temoin premium au coin haut-droit : 4 px d'ecart font partie du
        // budget de la puce de type.
        int tag = LootView.premiumTagWidth(font, d);
        need = Math.max(need, PV_W + 13 + LootView.typeChipWidth(font, d)
                + (tag > 0 ? 4 + tag : 0) + PAD);
        need = Math.max(need, PV_W + 13 + font.width(rarityLine(d, s)) + PAD);
        need = Math.max(need, PV_W + 13 + font.width(d.crateName()) + PAD);
        // Ligne du bas : tete + « Obtenu par » + nom a gauche, statut a droite.
        need = Math.max(need, 16 + font.width("Obtenu par " + loot.opener()) + 8
                + font.width(status(d)) + PAD);
        // The clamp means a need of 300 gives 270 and a need of 150 gives 210. Body text past the
        // width is ellipsized, but the footer line is not.
        return Math.max(MIN_W, Math.min(MAX_W, need));
    }

    /** Le statut de la ligne du bas — une seule definition, pour la mesure
     *  comme pour le dessin. */
    static String status(LootLine.Drop d) {
        return d.duplicate() ? "Doublon : +" + d.fragments() + " eclats" : "Nouveau !";
    }

    public static int height() {
        // Apercu, separateur, puis deux lignes de pied.
        return 128;
    }

    /**
     * Dessine la carte pres de la souris, translatee en z 400 pour passer
     * au-dessus du reste de l'ecran.
     */
    public static void render(GuiGraphics g, Font font, LootLine.Loot loot, int mx, int my, int sw, int sh) {
        LootLine.Drop d = loot.first();
        ArmorSkins.Skin s = d.entry();
        if (s == null) return;
        int w = width(font, loot);
        int h = height();
        int x = mx + 12, y = my - 12;
        // If the card overflows the right edge it flips left of the cursor. For example, mx = 400,
        // w = 230, sw = 600 gives x = 412, which overflows, so x = 154. It never goes left of 4.
        if (x + w > sw - 4) x = Math.max(4, mx - 16 - w);
        // This keeps 16 px clear at the bottom. On a screen shorter than h + 20 the top clamp
        // below wins.
        if (y + h > sh - 16) y = sh - 16 - h;
        if (y < 4) y = 4;

        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        body(g, font, d, s, x, y, w, h);

        // The preview spans y + 7 to y + 93, and the separator sits 5 px below at y + 98. The
        // footer lines sit at y + 102 and y + 113, inside the fixed 128.
        int fy = y + 6 + 1 + PV_H + 5;
        // Auteur et statut : la tete juste devant le nom, le statut colle au
        // bord droit.
        g.fill(x + PAD, fy, x + w - PAD, fy + 1, Hud.STEEL_DARK);
        fy += 4;
        int fx = x + PAD;
        // The head is drawn only when the opener resolves to a UUID. width() always reserves 16 px
        // for it.
        UUID opener = LootView.uuidOf(loot.opener());
        if (opener != null) {
            ChatStyle.drawFace(g, opener, fx, fy, 8, 1f);
            fx += 11;
        }
        g.drawString(font, "Obtenu par ", fx, fy, Hud.TEXT_DARK, false);
        g.drawString(font, loot.opener(),
                fx + font.width("Obtenu par "), fy, Hud.TEXT_WHITE, false);
        String status = status(d);
        g.drawString(font, status, x + w - PAD - font.width(status), fy,
                d.duplicate() ? FRAG_COLOR : 0xFF6FE36F, false);
        fy += 11;
        // Two drops give "+1 autre", three give "+2 autres".
        String hint = loot.drops().size() > 1
                ? "+" + (loot.drops().size() - 1) + (loot.drops().size() > 2 ? " autres  \u00b7  " : " autre  \u00b7  ") + "Clic : tout voir"
                : "Clic : apercu en grand";
        g.drawString(font, hint, x + w / 2 - font.width(hint) / 2, fy, Hud.TEXT_DARK, false);
        g.pose().popPose();
    }

    /**
     * Meme carte que {@link #render}, pour une entree seule : la chance a
     * gauche et une note coloree a droite en pied de carte.
     */
    public static void renderEntry(GuiGraphics g, Font font, LootLine.Drop d, String oddsText, String stockText,
            int stockColor, int mx, int my, int sw, int sh) {
        ArmorSkins.Skin s = d.entry();
        if (s == null) return;
        boolean legend = s.rarity().ordinal() >= ArmorSkins.Rarity.LEGENDAIRE.ordinal();
        int need = Math.max(PV_W + 13 + font.width(nameComponent(s, legend)) + PAD,
                PV_W + 13 + font.width(rarityLine(d, s)) + PAD);
        // Assez large pour la puce de type et pour les deux notes du pied.
        need = Math.max(need, PV_W + 13 + LootView.typeChipWidth(font, d) + PAD);
        // The odds are on the left and the note on the right, with at least 10 px between them.
        need = Math.max(need, PAD + font.width(oddsText) + 10 + font.width(stockText) + PAD);
        int w = Math.max(MIN_W, Math.min(MAX_W, need));
        int h = height();
        int x = mx + 12, y = my - 12;
        if (x + w > sw - 4) x = Math.max(4, mx - 16 - w);
        // This keeps 4 px at the bottom, where render keeps 16.
        if (y + h > sh - 4) y = sh - 4 - h;
        if (y < 4) y = 4;
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        body(g, font, d, s, x, y, w, h);
        int fy = y + 6 + 1 + PV_H + 5;
        // Chance et note aux deux coins, comme « Obtenu par … / Nouveau ! ».
        g.fill(x + PAD, fy, x + w - PAD, fy + 1, Hud.STEEL_DARK);
        fy += 4;
        g.drawString(font, oddsText, x + PAD, fy, Hud.TEXT_WHITE, false);
        g.drawString(font, stockText, x + w - PAD - font.width(stockText), fy, stockColor, false);
        fy += 11;
        String hint = "Clic : apercu en grand";
        g.drawString(font, hint, x + w / 2 - font.width(hint) / 2, fy, Hud.TEXT_DARK, false);
        g.pose().popPose();
    }

    /** Corps commun des deux cartes : fond, cadre, apercu et identite. */
    private static void body(GuiGraphics g, Font font, LootLine.Drop d, ArmorSkins.Skin s, int x, int y, int w, int h) {
        ArmorSkins.Rarity r = s.rarity();
        boolean legend = r.ordinal() >= ArmorSkins.Rarity.LEGENDAIRE.ordinal();
        int color = LootView.rarityColor(r);

        g.fill(x, y, x + w, y + h, 0xFF101318);
        Hud.frame(g, x, y, x + w, y + h, Hud.darken(GOLD, 0.15f));
        if (legend) {
            // Filet du haut en degrade d'accent, par pas de 4 px.
            for (int sx = 0; sx < w; sx += 4) {
                g.fill(x + sx, y, Math.min(x + w, x + sx + 4), y + 1,
                        LootView.accent(r, sx / (float) w * 0.6f));
            }
            // Voile sombre sous le filet.
            g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x80000000 | (LootView.accent(r, 0f) & 0xffffff));
            // Filet lateral gauche.
            g.fill(x, y + 1, x + 1, y + h - 1, LootView.accent(r, 0.3f));
        } else {
            // Filet de rarete plein et voile plat dessous.
            g.fill(x, y, x + w, y + 1, color);
            g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x60000000 | (color & 0xffffff));
        }

        int px = x + PAD, py = y + PAD + 1;
        LootView.well(g, px, py, px + PV_W, py + PV_H, r);
        // The preview makes one full turn every 360 × 55 ms, about 19.8 s.
        float spin = Util.getMillis() / 55f % 360f;
        LootView.preview(g, d, px, py, px + PV_W, py + PV_H, spin, LootView.DEFAULT);

        // Identite a droite de l'apercu.
        int tx = x + TEXT_X, tw = w - TEXT_X - PAD, ty = y + PAD + 1;
        LootView.typeChip(g, font, tx, ty, d, LootView.chipColor(d, color));
        if (LootView.premium(d)) PremiumClient.tag(g, font, x + w - PAD, ty);
        ty += 15;
        // Bold names get 2 px less room, since the string is measured without bold.
        String name = Ui.ellipsize(font, s.name(), tw - (legend ? 2 : 0));
        g.drawString(font, Component.literal(name).withStyle(Style.EMPTY.withBold(legend)),
                tx, ty, legend ? LootView.accent(r, 0f) : color, true);
        ty += 11;
        // Même chaîne que la mesure (rarityLine).
        g.drawString(font, Ui.ellipsize(font, rarityLine(d, s), tw),
                tx, ty, Hud.lighten(color, 0.2f), false);
        ty += 11;
        g.drawString(font, Ui.ellipsize(font, d.crateName(), tw),
                tx, ty, CRATE_COLOR, false);
        ty += 13;
        // Description repliee sur la place restante a cote de l'apercu, une
        // ligne au moins.
        if (s.description() != null && !s.description().isEmpty()) {
            List<FormattedCharSequence> desc = font.split(Component.literal(s.description()), tw);
            // ty reaches y + 57 here, so 36 px remain beside the preview, which is 4 lines of 9.
            // At least one line is drawn even if it overruns.
            int maxLines = Math.max(1, (py + PV_H - ty) / 9);
            for (int i = 0; i < Math.min(maxLines, desc.size()); i++) {
                g.drawString(font, desc.get(i), tx, ty, Hud.TEXT_GRAY, false);
                ty += 9;
            }
        }
    }

}
