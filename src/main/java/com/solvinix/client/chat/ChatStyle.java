/*
 * Restyles the chat overlay and its input box in one of three themes (A, B or C), drawing
 * backgrounds, accent bars, optional player faces and a header. The first code points of each chat
 * line are scanned once and stored as a LineInfo in a weak-keyed cache. drawLineBackground finds
 * the line's position in the line list and walks to its entry's top line. It takes the accent from
 * that line's loot rarity, else its promo accent, else its message kind, then paints for the
 * current theme. Config is read on every call, so a theme or toggle change applies on the next
 * frame.
 */
package com.solvinix.client.chat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solvinix.client.Hud;
import com.solvinix.client.loot.LootView;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.data.ArmorSkins;
import com.solvinix.social.ChatFormat;
import com.solvinix.social.LootLine;
import com.solvinix.social.PromoLine;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Habillage du chat selon le theme choisi par le joueur :
 * <ul>
 *   <li>{@code A} fond anthracite arrondi et barre d'accent coloree.</li>
 *   <li>{@code B} panneau encadre avec header Tchat quand le chat est ouvert.</li>
 *   <li>{@code C} bloc inline : chaque message devient une pilule compacte a la largeur du texte.</li>
 * </ul>
 * Toggle {@code chatStyle}, theme via {@code chatTheme}.
 */
public final class ChatStyle {
    /**
     * Opaque ARGB gold, used for the staff accent and, darkened, for the theme B frame.
     */
    private static final int GOLD = 0xFFC9A227;

    private ChatStyle() {}

    /** Type de message, avec la couleur de sa barre d'accent. */
    public enum Kind {
        PLAYER(0xFF566175), STAFF(GOLD), PM(0xFFB26BFF), SYSTEM(0xFF4A9EFF);

        public final int color;

        Kind(int color) {
            this.color = color;
        }
    }

    /**
     * Read from config on each call rather than stored.
     */
    public static boolean enabled() {
        return RanksClientConfig.chatStyle();
    }

    /** Theme actuellement choisi parmi A (par defaut), B panneau et C pilule. */
    public static char theme() {
        // Any value other than 'B' or 'C', including unset, falls back to theme A.
        char t = RanksClientConfig.chatTheme();
        return (t == 'B' || t == 'C') ? t : 'A';
    }

    /** Hauteur ajoutee entre les lignes quand le style est actif. */
    public static int extraLineHeight() {
        return enabled() ? 1 : 0;
    }

    // ====================================================================
    //  Analyse d'une ligne de chat (cache par FormattedCharSequence)
    // ====================================================================

    public record LineInfo(@Nullable Kind kind, @Nullable UUID head, int loot, int promo) {}

    /**
     * Weak keys let an entry disappear once its sequence is no longer referenced elsewhere, so old
     * chat lines do not pin their analysis in memory.
     */
    private static final Map<FormattedCharSequence, LineInfo> CACHE =
            new WeakHashMap<>();

    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * Computes on a miss and stores the result; compute never returns null, so a stored entry is
     * never recomputed until it is cleared or collected.
     */
    public static LineInfo info(FormattedCharSequence seq) {
        LineInfo cached = CACHE.get(seq);
        if (cached == null) {
            cached = compute(seq);
            CACHE.put(seq, cached);
        }
        return cached;
    }

    /**
     * Only the first code points are visited, so a prefix tag, head glyph, loot style or promo
     * style later in the line is not seen.
     */
    private static LineInfo compute(FormattedCharSequence seq) {
        StringBuilder head = new StringBuilder();
        Style[] first = new Style[1];
        Style[] loot = new Style[1];
        // Single-element arrays hold results the lambda must update, since captured locals must be
        // effectively final.
        int[] promo = {-1};
        seq.accept((pos, style, cp) -> {
            // The style is recorded only while the buffer is still empty, so it is the style of
            // the first code point.
            if (head.length() == 0) first[0] = style;
            if (loot[0] == null && LootLine.isLoot(style)) loot[0] = style;
            // PromoLine.accent is called on each visited style until it returns a value of zero or
            // more; after that the first such value is kept.
            if (promo[0] < 0) promo[0] = PromoLine.accent(style);
            head.appendCodePoint(cp);
            // Returning false stops the walk once 24 UTF-16 chars are collected; a supplementary
            // code point counts as two.
            return head.length() < 24;
        });
        int lootTier = -1;
        LootLine.Loot l = loot[0] != null ? LootLine.fromStyle(loot[0]) : null;
        // Stores the ordinal of the best rarity; stays -1 when no loot style was met.
        if (l != null) lootTier = l.best().ordinal();

        String start = head.toString();
        Kind kind = null;
        UUID avatar = null;
        // Glyphe de tete place en debut de ligne, police "ranks:head_<type>"
        if (!start.isEmpty() && start.codePointAt(0) == 0xE100
                && first[0] != null && "ranks".equals(first[0].getFont().getNamespace())
                && first[0].getFont().getPath().startsWith("head_")) {
            // Strips the five-char "head_" prefix, e.g. "head_pm" gives "pm"; an unknown suffix
            // maps to PLAYER.
            String k = first[0].getFont().getPath().substring(5);
            kind = switch (k) {
                case "staff" -> Kind.STAFF;
                case "pm" -> Kind.PM;
                case "system" -> Kind.SYSTEM;
                default -> Kind.PLAYER;
            };
            avatar = ChatFormat.cardUuid(first[0]);
        } else if (start.startsWith("\u2709")) {
            // Without a head glyph, the kind falls back to text prefixes: an envelope means a
            // private message, and the bracketed tags below mean staff.
            kind = Kind.PM;
        } else if (start.startsWith("[Moderation]") || start.startsWith("[Staff]")
                || start.startsWith("[Annonce]")) {
            kind = Kind.STAFF;
        }
        return new LineInfo(kind, avatar, lootTier, promo[0]);
    }

    /** Couleur animee de la rarete du butin, decalee selon la ligne. */
    private static int lootColor(int tier, int line) {
        // Clamps the tier into the rarity range, so an out-of-range tier cannot index past the
        // array.
        ArmorSkins.Rarity r = ArmorSkins.Rarity.values()[
                Math.max(0, Math.min(ArmorSkins.Rarity.values().length - 1, tier))];
        // Each line index shifts the animation phase by 0.04, so lines of one entry ripple; alpha
        // is stripped because argb adds it later.
        return LootView.accent(r, line * 0.04f) & 0xFFFFFF;
    }

    private static int promoColor(int accent, int line) {
        // Bit 24 : accent arc-en-ciel
        if ((accent & 0x1000000) != 0)
            return Mth.hsvToRgb((line * 0.06f) % 1f, 0.6f, 1f) & 0xFFFFFF;
        return accent & 0xFFFFFF;
    }

    /**
     * RGB only; alpha is supplied by argb at draw time.
     */
    private static final int GUTTER = 0x101318;
    private static final int GUTTER_HOVER = 0x262C38;

    private static Kind kindOf(GuiMessage.Line first) {
        LineInfo i = info(first.content());
        if (i.kind() != null) return i.kind();
        GuiMessageTag tag = first.tag();
        // Tags are compared by reference; any untagged or other-tagged line is treated as a player
        // message.
        return (tag == GuiMessageTag.system() || tag == GuiMessageTag.systemSinglePlayer())
                ? Kind.SYSTEM : Kind.PLAYER;
    }

    /**
     * Entries run from a line flagged endOfEntry up to the line before the next flagged one. With
     * flags [T,F,F,T] and from 0, it steps to 1 and 2, stops because 3 is flagged, and returns 2,
     * the entry's top line.
     */
    private static int firstLineIndex(List<GuiMessage.Line> lines, int from) {
        int i = from;
        while (i + 1 < lines.size() && !lines.get(i + 1).endOfEntry()) i++;
        return i;
    }

    /**
     * Searches by reference from the scroll position first, where the visible line usually sits,
     * then wraps to indices before it; -1 when absent.
     */
    private static int indexOf(List<GuiMessage.Line> lines, GuiMessage.Line line, int from) {
        for (int i = Math.max(0, from); i < lines.size(); i++)
            if (lines.get(i) == line) return i;
        for (int i = 0; i < Math.min(from, lines.size()); i++)
            if (lines.get(i) == line) return i;
        return -1;
    }

    private static int argb(float a, int rgb) {
        // The float alpha is truncated then clamped, e.g. 300f gives 0xFF and -5f gives 0.
        return Math.max(0, Math.min(255, (int) a)) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Linear blend per channel: t = 0 gives c1 and t = 1 gives c2. The alpha byte is dropped.
     */
    private static int mix(int c1, int c2, float t) {
        int r = (int) ((c1 >> 16 & 0xFF) + ((c2 >> 16 & 0xFF) - (c1 >> 16 & 0xFF)) * t);
        int g = (int) ((c1 >> 8 & 0xFF) + ((c2 >> 8 & 0xFF) - (c1 >> 8 & 0xFF)) * t);
        int b = (int) ((c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * t);
        return r << 16 | g << 8 | b;
    }

    /** Rect plein sans coins pour petites tailles, rect à coins retirés sinon. */
    private static void rounded(GuiGraphics g, int x1, int y1, int x2, int y2, int col,
                                 boolean roundTop, boolean roundBottom) {
        // Below 3 px wide, there is no room to cut corners, so a plain rectangle is drawn.
        if (x2 - x1 < 3 || y2 <= y1) {
            g.fill(x1, y1, x2, y2, col);
            return;
        }
        g.fill(x1 + 1, y1, x2 - 1, y2, col);
        // Edge columns are shortened by one pixel at each rounded end, leaving the corner pixels
        // empty.
        g.fill(x1, y1 + (roundTop ? 1 : 0), x1 + 1, y2 - (roundBottom ? 1 : 0), col);
        g.fill(x2 - 1, y1 + (roundTop ? 1 : 0), x2, y2 - (roundBottom ? 1 : 0), col);
    }

    private static int textOffset() {
        double spacing = Minecraft.getInstance().options.chatLineSpacing().get();
        // Vertical offset from the line bottom to the text top: spacing 0 gives -8, 0.5 gives -10,
        // and 1 gives round(-16 + 4) = -12.
        return (int) Math.round(-8.0 * (spacing + 1.0) + 4.0 * spacing);
    }

    /**
     * Returns false without drawing when the line is not in the list; otherwise it draws and
     * returns true.
     */
    public static boolean drawLineBackground(GuiGraphics g, List<GuiMessage.Line> lines,
                                             int scrollPos, int linesPerPage, GuiMessage.Line line,
                                             int x1, int y1, int x2, int y2, int backgroundColor,
                                             int hoveredStart, boolean focused) {
        int index = indexOf(lines, line, scrollPos);
        if (index < 0) return false;
        // Body and bar opacity scale the vanilla background alpha and are capped at 255, e.g.
        // alpha 128 gives body 147.2 and bar 255.
        float body = Math.min(255, (backgroundColor >>> 24) * 1.15f);
        float bar = Math.min(255, (backgroundColor >>> 24) * 2.0f);

        int entryStart = firstLineIndex(lines, index);
        boolean first = index == entryStart;
        boolean last = line.endOfEntry();
        Kind kind = kindOf(lines.get(entryStart));
        LineInfo header = info(lines.get(entryStart).content());
        int loot = header.loot();
        int promo = header.promo();
        // Legendary or higher loot, or any promo, gets a tinted background and a wider, glowing
        // bar.
        boolean rare = loot >= ArmorSkins.Rarity.LEGENDAIRE.ordinal() || promo >= 0;
        // Priority is loot colour, then promo colour, then the kind colour from the entry's top
        // line.
        int accent = loot >= 0 ? lootColor(loot, index)
                : (promo >= 0 ? promoColor(promo, index) : kind.color);
        // A line is hovered when it lies between the hovered start and that entry's top line.
        boolean hovered = hoveredStart >= 0 && index >= hoveredStart
                && index <= firstLineIndex(lines, hoveredStart);
        int slate = hovered ? GUTTER_HOVER : GUTTER;
        if (rare) slate = mix(slate, accent, 0.13f);
        int textTop = y2 + textOffset();

        switch (theme()) {
            case 'B' -> {
                if (!focused) {
                    int bg = 0x0F1218;
                    if (rare) bg = mix(bg, accent, 0.13f);
                    g.fill(x1, y1, x2, y2, argb(body, bg));
                    g.fill(x1, y1, x1 + 1, y2, argb(bar * 0.8f, rare ? accent : Hud.darken(GOLD, 0.20f)));
                } else {
                    // Ligne visible la plus haute : le header y est accroche
                    int top = Math.min(lines.size(), scrollPos + linesPerPage) - 1;
                    // Position within the visible page, 0 at the bottom and 1 at the top, e.g.
                    // scrollPos 0, top 9, index 3 gives t of about 0.33.
                    float t = top > scrollPos ? (float) (index - scrollPos) / (top - scrollPos) : 1f;
                    int cardBg = hovered ? 0x262C38 : mix(0x0B0D12, 0x1A1F29, t);
                    if (rare) cardBg = mix(cardBg, accent, 0.14f);
                    // Lower lines are both darker and up to 40 alpha more opaque; argb clamps the
                    // sum.
                    g.fill(x1, y1, x2, y2, argb(body + 40f * (1f - t), cardBg));
                    int frameCol = argb(255, Hud.darken(GOLD, 0.15f));
                    g.fill(x1 - 1, y1, x1, y2, frameCol);
                    g.fill(x2, y1, x2 + 1, y2, frameCol);
                    // Only the bottom visible line draws the frame's bottom edge, just below y2.
                    if (index == scrollPos) {
                        g.fill(x1 - 1, y2, x2 + 1, y2 + 1, frameCol);
                    }
                    // A faint separator marks each entry's top line, except the panel's top line,
                    // which the header covers.
                    if (first && index != top) {
                        g.fill(x1 + 3, y1, x2 - 3, y1 + 1, 0x22FFFFFF);
                    }
                    if (index == top) {
                        drawPanelHeader(g, x1, y1, x2, frameCol);
                    }
                }
                if (rare) {
                    g.fill(x1 + 1, y1 + (first ? 1 : 0), x1 + 3, y2 - (last ? 1 : 0), argb(bar, accent));
                    for (int i = 0; i < 4; i++)
                        g.fill(x1 + 3 + i, y1, x1 + 4 + i, y2, argb(bar * 0.22f * (4 - i) / 4f, accent));
                } else if (first) {
                    // Non-rare entries get only a 2x4 marker next to the first text row.
                    g.fill(x1 + 1, textTop + 2, x1 + 3, textTop + 6, argb(bar, accent));
                }
            }
            case 'C' -> {
                // Contour adapte la largeur : on mesure le message le plus large du bloc.
                int blockStart = index;
                while (blockStart > 0 && !lines.get(blockStart).endOfEntry()) blockStart--;
                Font f = Minecraft.getInstance().font;
                int bw = 0;
                for (int i = blockStart; i <= entryStart; i++)
                    bw = Math.max(bw, f.width(lines.get(i).content()));
                int bx1 = x1 + 1;
                // The right edge follows the widest line plus 3, capped at x2.
                int bx2 = Math.min(x2, bw + 3);
                int by1 = y1 + (first ? 1 : 0);
                int body2 = hovered ? 0x262C38 : 0x151922;
                if (rare) body2 = mix(body2, accent, 0.15f);
                // Only the first and last lines round their ends, so a multi-line entry reads as
                // one pill.
                rounded(g, bx1, by1, bx2, y2, argb(body * 1.12f, body2), first, last);
                if (first) {
                    g.fill(bx1 + 2, by1, bx2 - 2, by1 + 1,
                            argb(body * 0.33f, rare ? accent : 0xFFFFFFFF));
                }
                // Bar insets match the rounding so it does not overlap the cut corners.
                g.fill(bx1, by1 + (first ? 2 : 0), bx1 + (rare ? 2 : 1), y2 - (last ? 2 : 0),
                        argb(bar * 0.9f, accent));
            }
            default -> {
                // Fond anthracite arrondi avec barre d'accent.
                int by1 = y1 + (first ? 1 : 0);
                if (first) {
                    // A dark strip fills the one-pixel gap above the shifted first line.
                    g.fill(x1 + 1, y1, x2 - 1, by1, argb(body * 0.4f, 0x05060A));
                }
                rounded(g, x1, by1, x2, y2, argb(body, slate), first, last);
                int cy1 = by1 + (first ? 1 : 0);
                int cy2 = y2 - (last ? 1 : 0);
                g.fill(x1, cy1, x1 + (rare ? 3 : 2), cy2, argb(bar, accent));
                if (first) {
                    // Fills one pixel beside the rounded corner so the bar's top follows the
                    // curve.
                    g.fill(x1 + 1, by1, x1 + 2, cy1, argb(bar, accent));
                }
                if (rare) {
                    for (int i = 0; i < 4; i++)
                        g.fill(x1 + 3 + i, cy1, x1 + 4 + i, cy2, argb(bar * 0.20f * (4 - i) / 4f, accent));
                }
            }
        }
        return true;
    }

    /** Header "Tchat" du panneau du theme B, avec le nombre de joueurs en ligne. */
    private static void drawPanelHeader(GuiGraphics g, int x1, int y1, int x2, int frameCol) {
        Font f = Minecraft.getInstance().font;
        // The header is a 13 px strip directly above the top visible line.
        int hy = y1 - 13;
        g.fill(x1, hy, x2, y1, 0xD0161A22);
        g.fill(x1, y1 - 1, x2, y1, argb(255, Hud.darken(GOLD, 0.45f)));
        g.fill(x1 - 1, hy - 1, x2 + 1, hy, frameCol);
        g.fill(x1 - 1, hy, x1, y1, frameCol);
        g.fill(x2, hy, x2 + 1, y1, frameCol);
        int tx = x1 + 5;
        g.drawString(f, "Tchat", tx, hy + 2, 0xFFFFE9B0, true);
        g.fill(tx - 1, y1 - 2, tx + f.width("Tchat"), y1 - 1, GOLD);
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // Shows 0 when there is no server connection.
        int on = conn != null ? conn.getOnlinePlayers().size() : 0;
        String onTxt = on + " en ligne";
        // The count is right-aligned 5 px from the frame, with its dot 8 px further left.
        int ox = x2 - 5 - f.width(onTxt);
        g.drawString(f, onTxt, ox, hy + 2, 0xFF8C95A5, false);
        g.drawString(f, "●", ox - 8, hy + 2, 0xFF6FE36F, false);
    }

    public static void drawLineDecor(GuiGraphics g, Font font, FormattedCharSequence line,
                                     int xIn, int y, int lineColor) {
        LineInfo info = info(line);
        // Only lines whose head glyph carried a card UUID get a face.
        if (info.head() == null) return;
        float alpha = ((lineColor >>> 24) & 0xFF) / 255f;
        // Skips nearly faded lines so a ghost face does not linger after the text fades.
        if (alpha <= 0.02f) return;
        if (RanksClientConfig.chatHeads()) {
            drawFace(g, info.head(), xIn, y, 8, alpha);
        }
    }

    /** Dessine le visage du joueur. */
    public static void drawFace(GuiGraphics g, UUID uuid, int x, int y, int size, float alpha) {
        // The tint and blend must be reset afterwards, or later chat draws would inherit the
        // alpha.
        g.setColor(1f, 1f, 1f, alpha);
        RenderSystem.enableBlend();
        PlayerFaceRenderer.draw(g, ChatHeads.skin(uuid), x, y, size);
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    // ====================================================================
    //  Zone d'entree (ChatScreen)
    // ====================================================================

    public static final int INPUT_X = 12;

    public static final int INPUT_RIGHT = 40;

    /** Couleur d'accent de la zone de saisie selon ce que le joueur tape. */
    private static int inputAccent(String text) {
        // Lowercased with the root locale so "/MSG " also matches; the trailing space means a bare
        // "/msg" counts as a plain command.
        String v = text.toLowerCase(Locale.ROOT);
        if (v.startsWith("/msg ") || v.startsWith("/tell ") || v.startsWith("/w ")
                || v.startsWith("/whisper ") || v.startsWith("/r ") || v.startsWith("/m ")) {
            return 0xFFB26BFF;
        }
        if (v.startsWith("/")) return 0xFFFF9A3C;
        // Plain text uses gold in the panel theme and blue otherwise.
        return theme() == 'B' ? 0xFFFFD27A : 0xFF4A9EFF;
    }

    public static void drawInputBox(GuiGraphics g, Font font, int x1, int y1, int x2, int y2,
                                    int vanillaBgColor, EditBox input) {
        String v = input.getValue();
        int accent = inputAccent(v);
        // Opacity never drops below 192, whatever vanilla passes in.
        int bgV = Math.max(vanillaBgColor >>> 24 & 0xFF, 192);
        switch (theme()) {
            case 'B' -> {
                int bx1 = x1 - 2;
                int by1 = y1 - 1;
                int by2 = y2 + 1;
                // The panel theme raises the floor further to 224.
                g.fill(bx1, by1, x2, by2, argb(Math.max(bgV, 224), 0x0C0F14));
                Hud.frame(g, bx1, by1, x2, by2, argb(255, Hud.darken(GOLD, 0.15f)));
                g.drawString(font, "›", x1 + 3, y1 + 4, accent, false);
            }
            case 'C' -> {
                rounded(g, x1, y1 - 1, x2, y2, argb(bgV * 0.95f, 0x151922), true, true);
                g.fill(x1 + 2, y1 - 1, x2 - 2, y1, 0x40FFFFFF);
                g.fill(x1 + 3, y2 - 1, x1 + 43, y2, accent);
                g.drawString(font, "›", x1 + 6, y1 + 4, accent, false);
            }
            default -> {
                rounded(g, x1, y1, x2, y2, argb(bgV, GUTTER), true, true);
                g.fill(x1 + 1, y1, x2 - 1, y1 + 1, argb(255, Hud.darken(accent, 0.35f)));
                g.fill(x1 + 1, y2 - 1, x2 - 1, y2, Hud.STEEL_DARK);
                g.fill(x1, y1 + 1, x1 + 1, y2 - 1, Hud.STEEL_DARK);
                g.fill(x2 - 1, y1 + 1, x2, y2 - 1, Hud.STEEL_DARK);
                g.fill(x1 + 1, y1 + 1, x1 + 3, y2 - 1, accent);
                g.drawString(font, "›", x1 + 5, y1 + 4, accent, false);
            }
        }

        if (v.isEmpty()) {
            // The placeholder aligns with the edit box text, not with the decorated box.
            g.drawString(font, "Ecris un message...   / commandes   ↑ historique",
                    input.getX() + 6, y1 + 4, Hud.TEXT_DARK, false);
        } else {
            // Compteur discret en surimpression a droite
            String count = v.length() + "/256";
            g.drawString(font, count, x2 - 5 - font.width(count), y1 + 4, Hud.TEXT_DARK, false);
        }
    }
}
