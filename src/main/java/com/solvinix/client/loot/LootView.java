package com.solvinix.client.loot;

import com.solvinix.client.Hud;
import com.solvinix.client.armorskin.ArmorMannequin;
import com.solvinix.client.armorskin.ArmorSkinsScreen;
import com.solvinix.client.companion.CompanionPreview;
import com.solvinix.client.fx.FxFraming;
import com.solvinix.client.fx.FxPalette;
import com.solvinix.client.fx.FxPreview;
import com.solvinix.client.gesture.EmotePreview;
import com.solvinix.client.mount.MountPreview;
import com.solvinix.client.premium.CardLookIcons;
import com.solvinix.client.premium.PremiumClient;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.social.LootLine;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.util.Mth;

/**
 * Rendus partagés des vues de loot : chip, puits et préviews par type.
 */
public final class LootView {

    private LootView() {}

    /** Options des préviews paramétrables. */
    public static final class Options {
        public int companionMode = 0;
        public boolean walking = false;
        public int material = 4;
        public int weapon = 0;              // index WEAPON_ITEMS
        public boolean skinWeapon = false;  // SKIN arme ⇄ armure
        public int fxMode = 0;              // effets premium : index dans fxModes
    }

    /**
     * Its fields are public and mutable, so changing them affects every caller that passes
     * DEFAULT.
     */
    public static final Options DEFAULT = new Options();

    /** Sous cette largeur, un effet se cadre en gros plan. */
    public static final int SMALL_FX_W = 120;

    /** Type de préview qu'on sait dessiner pour un butin. */
    public enum View { COMPANION, MOUNT, EMOTE, ARMOR, WEAPON, SKIN, FX, CARD, NONE }

    public static View view(LootLine.Drop d) {
        return switch (d.type()) {
            case COMPANION, BABY -> View.COMPANION;
            case MOUNT -> View.MOUNT;
            case EMOTE -> View.EMOTE;
            case WEAPON -> View.WEAPON;
            case SKIN -> View.SKIN;
            case ARMOR -> View.ARMOR;
            case PREMIUM -> {
                PremiumCatalog.Entry e = d.premium();
                // A PREMIUM drop without a catalog entry maps to NONE, so preview draws nothing
                // for it.
                if (e == null) yield View.NONE;
                yield switch (e.kind()) {
                    case COMPANION -> View.COMPANION;
                    case MOUNT -> View.MOUNT;
                    case EMOTE -> View.EMOTE;
                    case SKIN -> View.SKIN;
                    case CARD_BG, CARD_FRAME, CARD_ACCENT -> View.CARD;
                    // Effets premium = préviews 3D (FxPreview).
                    case TRAIL -> View.FX;
                    case GROUND, BODY, KILL -> View.FX;
                };
            }
        };
    }

    /** Identifiant du modèle à afficher pour ce butin. */
    public static String modelId(LootLine.Drop d) {
        PremiumCatalog.Entry e = d.premium();
        // Drops that are not premium use their own id as the model.
        if (e == null) return d.id();
        return switch (e.kind()) {
            case COMPANION, SKIN -> e.target(); // la cible de l'entrée
            default -> e.id();
        };
    }

    /** Glyphe de chip (premium et emotes ont le leur). */
    public static String glyph(LootLine.Drop d) {
        PremiumCatalog.Entry e = d.premium();
        if (e != null) return PremiumClient.glyph(e);
        return d.type() == LootLine.Type.EMOTE ? EmoteCatalog.glyph(d.id()) : d.type().icon;
    }

    /** Vrai si le butin est premium. */
    public static boolean premium(LootLine.Drop d) {
        return d.type() == LootLine.Type.PREMIUM;
    }

    // ── Couleurs de rareté ──

    /** Couleur opaque de la rareté. */
    public static int rarityColor(ArmorSkins.Rarity rarity) {
        // Forces full alpha onto the rarity's RGB value.
        return 0xFF000000 | rarity.color();
    }

    /** Couleur VIVANTE de rareté : le mythique tourne sur la roue des teintes,
     *  le légendaire pulse vers le blanc chaud. Les autres gardent leur couleur. */
    public static int accent(ArmorSkins.Rarity rarity, float phase) {
        long t = Util.getMillis();
        if (rarity == ArmorSkins.Rarity.MYTHIQUE) {
            // Tourne doucement sur la roue (~2,4 s / tour).
            return 0xFF000000 | Mth.hsvToRgb(((t / 2400f) + phase) % 1f, 0.6f, 1f);
        }
        if (rarity == ArmorSkins.Rarity.LEGENDAIRE) {
            // Pulsation lente vers le blanc chaud.
            float w = 0.5f + 0.5f * (float) Math.sin(t / 260.0 + phase * 6.28);
            return Hud.blend(rarityColor(rarity), 0xFFFFF0B8, w * 0.45f);
        }
        return rarityColor(rarity);
    }

    /** Traits affichés du skin (animé, lumineux), sans la rareté. */
    public static String traits(LootLine.Drop d, ArmorSkins.Skin s) {
        // Companion-type drops list only the glow trait, never the animated one.
        if (d.type().companion()) return s.glow() ? "lumineux" : "";
        // Premium drops show traits only when they preview as a skin.
        if (premium(d) && view(d) != View.SKIN) return "";
        if (s.animated() && s.glow()) return "anime · lumineux";
        if (s.animated()) return "anime";
        return s.glow() ? "lumineux" : "";
    }

    // ── Chip (pilule type · label) ──

    /** Texte du chip type : icône du type + label. */
    public static String chipText(LootLine.Drop d) {
        return d.type().icon + " " + d.label();
    }

    /** Couleur du chip : la couleur premium pour le premium, la rareté sinon. */
    public static int chipColor(LootLine.Drop d, int rarityColor) {
        return premium(d) ? 0xFFC77DFF : rarityColor;
    }

    /** Chip type · label. */
    public static int typeChip(GuiGraphics g, Font font, int x, int y, LootLine.Drop d, int color) {
        return chip(g, font, x, y, chipText(d), color);
    }

    /** Chip teinté : fond assombri de la couleur, bordure, et le label éclairci
     *  de cette couleur. Renvoie la largeur. */
    public static int chip(GuiGraphics g, Font font, int x, int y, String label, int color) {
        // The 8 added here is 4 px of padding on each side. typeChipWidth must add the same value
        // to stay in sync.
        int w = font.width(label) + 8;
        int fill = Hud.darken(color, 0.72f);
        int border = Hud.darken(color, 0.35f);
        // Two border rectangles, one one pixel narrower and one one pixel shorter, leave the
        // corners uncovered, so the chip looks rounded.
        g.fill(x + 1, y, x + w - 1, y + 11, border);
        g.fill(x, y + 1, x + w, y + 10, border);
        g.fill(x + 1, y + 1, x + w - 1, y + 10, fill);
        g.drawString(font, label, x + 4, y + 2, Hud.lighten(color, 0.35f), false);
        return w;
    }

    /** Largeur du chip — pour que l'appelant positionne un éventuel tag adjacent. */
    public static int typeChipWidth(Font font, LootLine.Drop d) {
        return font.width(chipText(d)) + 8;
    }

    /** Largeur réservée au tag premium (zéro si le drop n’est pas premium). */
    public static int premiumTagWidth(Font font, LootLine.Drop d) {
        return premium(d) ? font.width("\u2666 PREMIUM") + 6 : 0;
    }

    // ── Le puits : rareté qui RAYONNE derrière l'objet ──

    /** Puits : halo pulsé de la couleur de rareté, scintillements dès le légendaire. */
    public static void well(GuiGraphics g, int x1, int y1, int x2, int y2, ArmorSkins.Rarity rarity) {
        Hud.bevel(g, x1, y1, x2, y2, 0xFF0B0D12, Hud.PANEL_LO, Hud.STEEL_DARK);
        int rc = rarityColor(rarity);
        int cx = (x1 + x2) / 2;
        int cy = (y1 + y2) / 2 + 4;
        int w = x2 - x1, h = y2 - y1;
        // The pulse swings between 0.5 and 1.0, with a period of about 3.1 s (2π·500 ms).
        float pulse = 0.75f + 0.25f * (float) Math.sin(Util.getMillis() / 500.0);
        // This depends on the enum order. Every rarity ordered at or after LEGENDAIRE gets the
        // stronger halo.
        float k = rarity.ordinal() >= ArmorSkins.Rarity.LEGENDAIRE.ordinal() ? 1.25f : 0.8f;
        // Rectangles concentriques, plus larges et plus transparents vers l'extérieur.
        for (int i = 6; i > 0; i--) {
            // Alpha stays small. At i=6, pulse=1 and k=1.25 it reaches 37. At i=1, pulse=0.5 and
            // k=0.8 it is 2.
            int a = (int) (5 * i * pulse * k);
            int rw = Math.min(w - 2, w / 4 + i * w / 14);
            int rh = Math.min(h - 2, h / 5 + i * h / 12);
            g.fill(Math.max(x1 + 1, cx - rw / 2), Math.max(y1 + 1, cy - rh / 2),
                    Math.min(x2 - 1, cx + rw / 2), Math.min(y2 - 1, cy + rh / 2),
                    a << 24 | rc & 0xFFFFFF);
        }
        g.fill(x1 + 1, y2 - 3, x2 - 1, y2 - 1, 0x50000000 | rc & 0xFFFFFF);
        if (rarity.ordinal() >= ArmorSkins.Rarity.LEGENDAIRE.ordinal()) {
            twinkles(g, x1, y1, x2, y2, rarity);
        }
    }

    /** Points scintillants à positions fixes (hachage de l'index), plus nombreux au mythique. */
    private static void twinkles(GuiGraphics g, int x1, int y1, int x2, int y2, ArmorSkins.Rarity rarity) {
        long t = Util.getMillis();
        int n = rarity == ArmorSkins.Rarity.MYTHIQUE ? 10 : 6;
        for (int i = 0; i < n; i++) {
            // The seed depends only on the index, so each twinkle stays in the same place from
            // frame to frame. Index 0 always lands at (x1+3, y1+3).
            long seed = i * 2654435761L;
            // The max(1, …) keeps floorMod from dividing by zero when the well is 6 pixels wide or
            // less.
            int px = x1 + 3 + Math.floorMod(seed >>> 7, Math.max(1, x2 - x1 - 6));
            int py = y1 + 3 + Math.floorMod(seed >>> 17, Math.max(1, y2 - y1 - 6));
            float s = (float) Math.sin(t / 340.0 + i * 1.7);
            // A point is shown only while its sine is at 0.3 or above, so each twinkle is dark for
            // most of its cycle.
            if (s < 0.3f) continue;
            // Maps s from 0.3..1 onto alpha 0..255. For example, s=0.65 gives a=127.
            int a = (int) (255f * (s - 0.3f) / 0.7f);
            int c = accent(rarity, i * 0.13f) & 0xFFFFFF;
            g.fill(px, py, px + 1, py + 1, a << 24 | c);
            if (s > 0.8f) {
                // Croix autour du point au pic d'éclat.
                g.fill(px - 1, py, px, py + 1, a / 2 << 24 | c);
                g.fill(px + 1, py, px + 2, py + 1, a / 2 << 24 | c);
                g.fill(px, py - 1, px + 1, py, a / 2 << 24 | c);
                g.fill(px, py + 1, px + 1, py + 2, a / 2 << 24 | c);
            }
        }
    }

    // ── Préviews par type : cadre fini, preview dessine EN LIVE dedans ──

    /** Preview du butin dans la case donnée, découpée au cadre.
     *  Le yaw est fourni par l'appelant. */
    public static void preview(GuiGraphics g, LootLine.Drop d, int x1, int y1, int x2, int y2,
                               float yaw, Options opt) {
        int w = x2 - x1, h = y2 - y1;
        // Returns before the scissor is enabled, so nothing is left to disable.
        if (w < 8 || h < 8) return;
        int cx = (x1 + x2) / 2;
        float time = Util.getMillis() / 1000f;
        String id = modelId(d);
        // The clip is inset one pixel so the live render never covers the frame border.
        g.enableScissor(x1 + 1, y1 + 1, x2 - 1, y2 - 1);
        try {
            switch (view(d)) {
                case COMPANION -> {
                    int size = (int) Math.min(h * 0.66f, w * 0.80f);
                    // The model's base is anchored max(5, h/9) above the bottom edge, and its size
                    // is never below 12.
                    CompanionPreview.render(g, cx, y2 - Math.max(5, h / 9),
                            Math.max(12, size), yaw, id, time, opt.companionMode);
                }
                case MOUNT -> {
                    int size = (int) Math.min(h * 0.60f, w * 0.70f);
                    MountPreview.renderEntry(g, cx, y2 - Math.max(5, h / 9),
                            Math.max(12, size), yaw, id, time);
                }
                case EMOTE -> EmotePreview.renderIn(g, x1 + 2, y1 + 2, x2 - 2, y2 - 2, id, yaw, time);
                case ARMOR -> armor(g, id, x1, y2, w, h, yaw, opt);
                case WEAPON -> weapon(g, id, x1, y1, x2, y2, yaw, opt);
                case SKIN -> {
                    // Armure par défaut ; l'arme si skinWeapon est demandé.
                    if (opt.skinWeapon) weapon(g, id, x1, y1, x2, y2, yaw, opt);
                    else armor(g, id, x1, y2, w, h, yaw, opt);
                }
                case FX -> fx(g, d.premium(), x1 + 1, y1 + 1, x2 - 1, y2 - 1, yaw, opt);
                case CARD -> card(g, id, x1, y1, x2, y2);
                default -> {}
            }
        } finally {
            // This runs in finally so the scissor is always popped, even if a renderer throws.
            // Otherwise the clip would stay on for everything drawn after.
            g.disableScissor();
        }
    }

    /** L'arme choisie (opt.weapon) avec le skin appliqué. */
    private static void weapon(GuiGraphics g, String entryId, int x1, int y1, int x2, int y2,
                               float yaw, Options opt) {
        int size = (int) (Math.min(x2 - x1, y2 - y1) * 0.66f);
        // floorMod keeps the index in range even when opt.weapon is negative; -1 picks the last
        // weapon. An empty WEAPON_ITEMS would make this throw.
        int idx = Math.floorMod(opt.weapon, ArmorSkinsScreen.WEAPON_ITEMS.length);
        ArmorSkinsScreen.renderWeapon(g, (x1 + x2) / 2, (y1 + y2) / 2,
                Math.max(12, size), yaw, entryId, ArmorSkinsScreen.WEAPON_ITEMS[idx]);
    }

    /** Mannequin en armure, taille bornée à la case. */
    private static void armor(GuiGraphics g, String entryId, int x1, int y2, int w, int h,
                              float yaw, Options opt) {
        // The size is bounded by half the height left after a 12 px margin and by 55% of the
        // width, and is never below 10.
        int size = Math.max(10, Math.min((h - 12) / 2, (int) (w * 0.55f)));
        ArmorMannequin.render(g, x1 + w / 2, y2 - 5, size, yaw, entryId, opt.material, opt.walking);
    }

    /** Libellés des modes de mise en scène disponibles pour un effet. */
    public static String[] fxModes(@Nullable PremiumCatalog.Entry e) {
        if (e == null) return new String[0];
        return switch (e.kind()) {
            case TRAIL -> new String[]{"Marche", "Course"};
            case GROUND, BODY -> new String[]{"Immobile", "Marche"};
            case KILL -> new String[]{"Monstre", "Animal", "Joueur"};
            default -> new String[0];
        };
    }

    /** Préview 3D d'un effet premium via FxPreview. */
    private static void fx(GuiGraphics g, @Nullable PremiumCatalog.Entry e,
                           int x1, int y1, int x2, int y2, float yaw, Options opt) {
        // Case étroite : l'effet se cadre en gros plan.
        FxPreview.Spec s = fxSpec(e, opt.fxMode, yaw, (x2 - x1) < SMALL_FX_W);
        if (s != null) FxPreview.render(g, x1, y1, x2, y2, s);
    }

    /** Rendu dans un cadre existant : vrai si un rendu a eu lieu
     *  (effet connu et cadre assez grand). */
    public static boolean fxBox(GuiGraphics g, @Nullable PremiumCatalog.Entry e,
                                int x1, int y1, int x2, int y2, float yaw) {
        // Always uses mode 0 and tight framing. It reports false without drawing when the box is
        // under 12 px on either side.
        FxPreview.Spec s = fxSpec(e, 0, yaw, true);
        if (s == null || (x2 - x1) < 12 || (y2 - y1) < 12) return false;
        FxPreview.render(g, x1, y1, x2, y2, s);
        return true;
    }

    /** Spec de préview d'effet (null si l'entrée n'est pas un effet).
     *  `fit` : cadrage serré de l'effet. */
    @Nullable
    public static FxPreview.Spec fxSpec(@Nullable PremiumCatalog.Entry e, int mode, float yaw, boolean fit) {
        if (e == null) return null;
        FxPreview.Spec s = new FxPreview.Spec();
        FxPalette pal = new FxPalette(0xC77DFF, FxPalette.NONE, false);
        s.userYaw = yaw;
        switch (e.kind()) {
            case TRAIL -> {
                s.trail = e.target();
                s.trailPal = pal;
                // The motion values follow the order of the labels in fxModes. Mode 1 is "Course"
                // (motion 2); any other mode walks (motion 1).
                s.motion = mode == 1 ? 2 : 1;
                s.userYaw = 0f; // cadre fixe
            }
            case GROUND -> {
                s.ground = e.target();
                s.groundPal = pal;
                s.motion = mode == 1 ? 1 : 0;
            }
            case BODY -> {
                s.body = e.target();
                s.bodyPal = pal;
                s.motion = mode == 1 ? 1 : 0;
            }
            case KILL -> {
                s.kill = e.target();
                s.killPal = pal;
                // Clamped to 0..2, which matches the three KILL labels.
                s.killCategory = Math.max(0, Math.min(2, mode));
                s.userYaw = 0f; // cadre fixe
            }
            default -> { return null; }
        }
        if (fit) {
            s.fit = FxFraming.of(e.kind(), e.target());
            // Effet de corps immobile : présenté en rotation.
            s.turntable = e.kind() == PremiumCatalog.Kind.BODY && s.motion == 0;
        }
        return s;
    }

    /** Vue miniature d'une carte premium, qui flotte doucement. */
    private static void card(GuiGraphics g, String entryId, int x1, int y1, int x2, int y2) {
        int aw = (x2 - x1) - 10, ah = (y2 - y1) - 14;
        // Fits the card at a 320:206 aspect ratio inside the box less its margins. For example, a
        // 110×80 box gives aw=100 and ah=66; ah*320/206=102, so cw=100 and ch=100*206/320=64.
        int cw = Math.min(aw, ah * 320 / 206);
        int ch = cw * 206 / 320;
        if (cw < 12 || ch < 8) return;
        int cx = (x1 + x2) / 2;
        // The card bobs by a pixel or two with a period of about 4.4 s (2π·700 ms).
        int cy = (y1 + y2) / 2 + (int) Math.round(Math.sin(Util.getMillis() / 700.0) * 1.5);
        int x = cx - cw / 2, y = cy - ch / 2;
        // The purple frame is drawn only when an icon was actually drawn for this entry.
        if (CardLookIcons.icon(g, entryId, x, y, cw, ch)) {
            Hud.frame(g, x - 1, y - 1, x + cw + 1, y + ch + 1, 0xFFC77DFF);
        }
    }

    /** UUID d'un joueur connecté, d'après la liste des joueurs du client (null sinon). */
    @Nullable
    public static UUID uuidOf(String name) {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        // getConnection is null when the client is not connected to a server, and the player
        // lookup then returns null.
        PlayerInfo info = c != null ? c.getPlayerInfo(name) : null;
        return info != null ? info.getProfile().getId() : null;
    }
}
