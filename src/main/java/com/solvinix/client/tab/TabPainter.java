package com.solvinix.client.tab;

/**
 * Paints the tablist onto a {@link TabCanvas}, one pass at a time: {@link #FILLS}, {@link #TEXTS},
 * {@link #IMAGES} and {@link #MICS}. The text pass is replayed once per text layer
 * ({@link #T_ICONS}, {@link #T_MAIN}, {@link #T_MINI}); the mic pass once per mic phase.
 */
public final class TabPainter {

    /** Rectangles and lines. */
    public static final int FILLS = 0;
    /** Text and icon glyphs, replayed once per text layer. */
    public static final int TEXTS = 1;
    /** Header images, player heads and the flights. */
    public static final int IMAGES = 2;
    /** Voice-chat indicators. */
    public static final int MICS = 3;

    /** Text layer for icon glyphs. */
    static final int T_ICONS = 0;
    /** Text layer for the main text: names, team labels, header text, ping. */
    static final int T_MAIN = 1;
    /** Text layer for small text: the version label and the AFK timer. */
    static final int T_MINI = 2;

    private TabPainter() {}

    /** The text layer currently being replayed; only commands of this layer are drawn. */
    private static int sub = T_MAIN;

    /** Cell geometry. */
    static final int HEAD_X = 1, ROLE_X = 11, ROLE_W = 17;
    static final int NAME_X = 30, NAME_W = 96, VIP_W = 4;
    static final int NAME_SLOT = 100, TEAM_X = 133, TEAM_SQ = 6;
    static final int TEAM_TEXT_X = 141, TEAM_TEXT_W = 72, PILL_W = 12;
    static final int VOICE_W = 10, PING_W = 28, ICON_SLOT = 10;
    static final int AFK_SLOT = 15;

    private static final int PLATE_PAD = 3;
    private static final int GEAR_W = 7;

    /** Size of the header title and footer images. */
    static final int TITLE_W = 154, V6_W = 28;

    /** Draws a text command only in the layer currently being replayed — see {@link #sub}. */
    private static void t(TabCanvas cv, int group, Object text, int x, int y, int rgb, boolean shadow) {
        // The layer is a static field set by paint(), so a text command drawn outside the TEXTS
        // replay loop only shows if its group is T_MAIN.
        if (group == sub) {
            cv.draw(text, x, y, rgb, shadow);
        }
    }

    /** Left x of the name, with or without the role slot before it. */
    static int nameX(boolean roleSlot) {
        return roleSlot ? NAME_X : ROLE_X;
    }

    /** Whether any row of column {@code c} on the current page carries a label. */
    static boolean roleSlot(TabModel m, TabLayout l, int c) {
        // Rows of column c are m.rows[first + from .. first + to). For example, page 1 with
        // perPage 40 and rows 20 gives indices 60..79 for column 1. first + onPage must not exceed
        // m.rows.size().
        final int first = l.page * l.perPage;
        final int from = c * l.rows;
        // The last column may be short. When onPage <= from, the loop is empty and the result is
        // false.
        final int to = Math.min(l.onPage, from + l.rows);
        for (int k = from; k < to; k++) {
            if (m.rows.get(first + k).labelKind != 0) return true;
        }
        return false;
    }

    /** Column width for the default team column position. */
    public static int colWidth(boolean compact, boolean teams, boolean voice) {
        // Compact with teams and voice: 139 + 3 + 12 + 12 + 2 + 28 + 1 = 197. Without teams or
        // voice: 130 + 3 + 12 + 2 + 28 + 1 = 176.
        int left = teams ? compact ? TEAM_X + TEAM_SQ : TEAM_TEXT_X + TEAM_TEXT_W : TEAM_X - 3;
        return left + 3 + PILL_W + (voice ? 12 : 0) + 2 + PING_W + 1;
    }

    /** Column width for a team column starting at {@code teamX}. */
    public static int colWidth(int teamX, boolean compact, boolean teams, boolean voice) {
        // Expanded left edge is teamX + 80. With teamX = TEAM_X this gives 213, the same as the
        // other overload.
        int left = teams ? compact ? teamX + TEAM_SQ : teamX + TEAM_SQ + 2 + TEAM_TEXT_W : teamX - 3;
        return left + 3 + PILL_W + (voice ? 12 : 0) + 2 + PING_W + 1;
    }

    /** Right edge of the ping text, relative to the column. */
    static int pingRight(int colW) {
        // The trailing 1 px reserved in colWidth sits to the right of the ping.
        return colW - 1;
    }

    /** Left x of the voice indicator, relative to the column. */
    static int voiceX(int colW) {
        // This is colW - 41. For a 197 px column the indicator starts at 156.
        return colW - 1 - PING_W - 2 - VOICE_W;
    }

    /** Right edge of the pill slot, relative to the column. */
    static int pillRight(int colW, boolean voice) {
        // With voice the pill ends 2 px before the indicator (colW - 43); without voice it ends at
        // colW - 31.
        return voice ? voiceX(colW) - 2 : colW - 1 - PING_W - 2;
    }

    /** Width of the header plate: title, optional version pill and the info part. */
    static int plateWidth(TabModel m) {
        // Example: titleW 60, no version and infoW 40 give 13 + 60 + 2 + 40 - 1 + 3 + 1 = 118.
        int w = 13 + m.titleW + 2;
        if (m.verT != null) {
            w += m.verW + 3 + 4;
        }
        w += m.infoW - 1 + 3 + 1;
        return w;
    }

    // ---------------------------------------------------------------- the painter

    /**
     * @param pass {@link #FILLS}, {@link #TEXTS}, {@link #IMAGES} or {@link #MICS}.
     */
    public static void paint(TabCanvas cv, TabModel m, TabLayout l, int pass) {
        // The time is read once, so every text layer and both mic phases animate from the same
        // instant.
        long now = System.currentTimeMillis();
        if (pass == TEXTS) {
            // one replay per text layer, in layer order
            for (sub = T_ICONS; sub <= T_MINI; sub++) {
                paintOnce(cv, m, l, pass, now);
            }
            // The loop leaves sub at 3, which matches no layer. Resetting it keeps later readers
            // of sub, such as the animated-name check in row(), on the main layer.
            sub = T_MAIN;
            return;
        }
        if (pass == MICS) {
            // Without voice neither phase runs, and micPhase is never called.
            if (!m.hasVoice) return;
            // one replay per mic phase
            for (int ph = 0; ph < 2; ph++) {
                cv.micPhase(ph);
                paintOnce(cv, m, l, pass, now);
            }
            return;
        }
        paintOnce(cv, m, l, pass, now);
    }

    /** One run of the paint steps for the given pass. */
    private static void paintOnce(TabCanvas cv, TabModel m, TabLayout l, int pass, long now) {
        if (pass == FILLS) glass(cv, l);
        // The header has nothing to draw in the mic pass.
        if (TabStyle.header > 0 && pass != MICS) header(cv, m, l, pass);

        final int first = l.page * l.perPage;
        for (int c = 0; c < l.cols; c++) {
            final int from = c * l.rows;
            final int to = Math.min(l.onPage, from + l.rows);
            for (int k = from; k < to; k++) {
                final TabRow r = m.rows.get(first + k);
                // Both the row's y and its zebra parity come from its index within the column, not
                // on the page.
                row(cv, m, r, l, l.colX(c), TabLayout.rowY(k - from), k - from, pass, now);
            }
        }
        // The flights aim at chipX/chipY, which the header's text pass writes. Without a header
        // there are no chips to aim at.
        if (pass == IMAGES && TabStyle.header > 0) cv.flights(m, l);
    }

    /** The background glass: a fill with cut corners, plus a frame or accent line for some styles. */
    private static void glass(TabCanvas cv, TabLayout l) {
        final int w = l.width, h = l.height;
        final int v = TabStyle.glass;
        // The charted colour replaces every glass variant's fill colour.
        final int c = TabStyle.charte ? 0xD92C3640
            : v == 1 ? 0x780A0C10
            : v == 4 ? 0xB0161B24
            : 0xA00A0C10;
        // The side strips skip the top and bottom row, so the four corner pixels stay empty and
        // the corners look cut.
        cv.fill(1, 0, w - 1, h, c);
        cv.fill(0,     1, 1,     h - 1, c);
        cv.fill(w - 1, 1, w,     h - 1, c);
        if (v == 2) {
            // light frame around every edge, brighter at the top
            final int e = 0x24FFFFFF;
            // The frame uses the same edges as the fill, so the corners stay cut.
            cv.fill(1, 0,         w - 1, 1,         0x40FFFFFF); // top
            cv.fill(1, h - 1,     w - 1, h,         e);          // bottom
            cv.fill(0, 1,         1,     h - 1,     e);          // left
            cv.fill(w - 1, 1,     w,     h - 1,     e);          // right
        } else if (v == 4 || TabStyle.charte) {
            cv.fill(1, 0, w - 1, 1, TabStyle.charte ? 0xFF36424E : 0xFF3A4556); // accent line
        }
    }

    /** The header: title, version pill, TPS and the bomb chips. */
    private static void header(TabCanvas cv, TabModel m, TabLayout l, int pass) {
        final int st = TabStyle.header;
        final int w = l.width;
        final int top = 3;
        final int cw = m.headerContentW();

        if (st == 4) {
            // "islands": title and footer as images; the TPS, up to four bomb chips and the page
            // label wrapped over centred lines below the title.
            if (pass == IMAGES) {
                // The image is centred; at width 200 it starts at x 23.
                cv.titleImage((w - TITLE_W) / 2, top, TITLE_W, 24);
                // The footer sits 2 px above the bottom edge and is 16 px tall.
                cv.footerImage((w - V6_W) / 2, l.height - 2 - 16, V6_W, 16);
            }
            if (pass != TEXTS) return;
            int y0 = top + 24 + 2;
            // Items: 0 is the TPS, 1 to 4 are the bomb chips, 5 is the page label. Lines start at
            // y 29, 11 px apart.
            for (int it = 0; it < 6; it++) {
                if (m.itemW(it) < 0) continue; // item not shown
                int line = m.itemLine[it];
                int x = (w - m.lineW[line]) / 2 + m.itemX[it], y = y0 + line * 11;
                if (it == 0) {
                    t(cv, T_MAIN, m.tpsT, x, y, m.tpsColor, true);
                } else if (it <= 4) {
                    final int k = it - 1;
                    // the chip position is kept for the flights
                    m.chipX[k] = x; m.chipY[k] = y;
                    t(cv, T_ICONS, m.bombIcon[k],  x,      y, 0xFFFFFF, false);
                    t(cv, T_MAIN, m.bombText[k], x + 11, y, m.bombColor[k], true);
                } else {
                    t(cv, T_MAIN, m.pageT, x, y, 0x9AA3B0, true);
                }
            }
            return;
        }
        if (pass == FILLS) {
            if (st == 1) {
                int a = TabStyle.charte ? 0xFF36424E : 0x22FFFFFF;
                // This is a 1 px line at y 14, ending 4 px before the right edge.
                cv.fill(4, top + 13 - 2, (w - 2) - 2, top + 13 - 1, a);
            } else if (st == 2) {
                cv.fill(1, 1, w - 1, top + 13 - 1, 0x50000000);
            } else if (st == 3) {
                // The plate pads the centred content by 6 px on each side. The two overlapping
                // fills round its corners.
                int x1 = (w - cw) / 2 - 6, x2 = x1 + cw + 12;
                cv.fill(x1 + 1, top - 1,     x2 - 1, top + 13 - 2, 0x60000000);
                cv.fill(x1,     top,         x2,     top + 13 - 3, 0x60000000);
            }
            // the version pill behind the version text
            if (m.verT != null) {
                // The pill begins 2 px after the title and is verW + 3 wide. The text pass draws
                // the version 2 px inside it.
                int vx = headX(m, w, st) + m.titleW + 2;
                int pc = 0xFF000000 | (TabStyle.charte ? 0xE3B65A : 0xF2C14E);
                cv.fill(vx + 1, top + 1, vx + m.verW + 2, top + 8, pc);
                cv.fill(vx,     top + 2, vx + m.verW + 3, top + 7, pc);
            }
            return;
        }
        if (pass != TEXTS) return;

        int x = headX(m, w, st);
        if (m.titleW > 0) t(cv, T_MAIN, m.titleT, x, top, TabStyle.charte ? 0xE3B65A : 0xF2C14E, true);
        x += m.titleW;
        if (m.verT != null) {
            t(cv, T_MINI, m.verT, x + 4, top + 2, TabStyle.charte ? 0x1D2228 : 0x1A1206, false);
            x += 2 + m.verW + 3;
        }
        // total width of the chips, trailing gap included
        int bw = 0;
        // Each chip takes 11 for the icon, its text, and an 8 px gap after it.
        for (int k = 0; k < m.bombN; k++) bw += 19 + m.bombTextW[k];
        if (st != 2) {
            // tps right after the title; the chips follow it
            if (m.tpsT != null) {
                t(cv, T_MAIN, m.tpsT, x + 8, top, m.tpsColor, true);
                x += 8 + m.tpsW;
            }
            // The gap before the first chip is kept even without a TPS.
            x += 8;
        } else {
            // mini: tps on the right edge, chips centred
            if (m.tpsT != null) t(cv, T_MAIN, m.tpsT, w - 2 - 4 - m.tpsW, top, m.tpsColor, true);
            // bw counts a trailing gap per chip. Shifting by 8 turns the last one into a leading
            // gap.
            x = (w - bw) / 2 + 8;
        }
        for (int k = 0; k < m.bombN; k++) {
            m.chipX[k] = x; m.chipY[k] = top; // chip position, kept for the flights
            t(cv, T_ICONS, m.bombIcon[k], x, top, 0xFFFFFF, false);
            t(cv, T_MAIN, m.bombText[k], x + 11, top, m.bombColor[k], true);
            x += 11 + m.bombTextW[k] + 8;
        }
    }

    /** The header content's left x for a style (mini starts at 6; the others are centred). */
    private static int headX(TabModel m, int w, int st) {
        return st == 2 ? 6 : (w - m.headerContentW()) / 2;
    }

    // ---------------------------------------------------------------- one cell

    private static void row(TabCanvas cv, TabModel m, TabRow r, TabLayout l, int cx, int ry, int rowIndex, int pass, long now) {
        final int colW = l.colW;
        final int slotR = cx + pillRight(colW, m.hasVoice);
        final boolean afk = r.afkText != null;

        final int pr = cx + pingRight(colW); // right edge of the ping text

        if (pass == FILLS) {
            zebra(cv, m, r, rowIndex, cx, ry, colW);
            return;
        }

        if (pass == TEXTS) {
            int x = cx + ROLE_X;
            // When the slot is enabled it is reserved on every row, so the names line up even on
            // rows without the icon.
            if (m.staffSlot) {
                if (r.staffIcon != null) t(cv, T_ICONS, r.staffIcon, x, ry + 1, 0xFFFFFF, false);
                x += ICON_SLOT;
            }
            if (m.vipSlot) {
                if (r.vipIcon != null) t(cv, T_ICONS, r.vipIcon, x, ry + 1, 0xFFFFFF, false);
                x += ICON_SLOT;
            }
            if (r.gradeIcon != null) t(cv, T_ICONS, r.gradeIcon, x, ry + 1, 0xFFFFFF, false);
            int nx = cx + m.nameX;
            // AFK players get a flat grey name instead of the animated one
            final int nameRgb = afk ? 0x9A968E : TabText.name();
            if (r.nameAnim != null && !afk) {
                // This bypasses t(), so it checks the layer itself. Without the check the animated
                // name would be drawn three times.
                if (sub == T_MAIN) cv.drawAnimated(r.nameAnim, nx, ry + 1, now);
            } else {
                t(cv, T_MAIN, r.name, nx, ry + 1, nameRgb, true);
            }

            // extra badges, right-aligned before the team square, the voice indicator or the pill slot
            int ax = (m.hasTeams ? cx + m.teamX - 3
                    : m.hasVoice ? cx + voiceX(colW) - 2
                    : slotR - PILL_W - 1)
                   - r.afterTotalW;
            for (int k = 0; k < r.afterCount; k++) {
                t(cv, T_ICONS, r.after[k], ax, ry + 1, 0xFFFFFF, false);
                ax += r.afterW[k] + 1;
            }

            // team label next to the square, expanded layout only
            if (!l.compact && m.hasTeams && r.teamText != null)
                t(cv, T_MAIN, r.teamText, cx + m.teamX + TEAM_SQ + 2, ry + 1, r.teamColor, true);

            // after the name: the carried bomb's icon, then the AFK timer
            {
                // The bomb icon sits 2 px after the name. The AFK timer moves 10 px further right
                // when the icon is shown.
                int after = nx + r.nameW + 3;
                if (r.bombIcon != null) { t(cv, T_ICONS, r.bombIcon, after - 1, ry + 1, 0xFFFFFF, false); after += 10; }
                if (afk) t(cv, T_MINI, r.afkText, after, ry + 2, TabText.afkColor(r.afk), false);
            }

            /* ping — right-aligned: the ms unit, then the figure before it. */
            if (r.pingNum != null) {
                // The unit's last pixel is at pr. The figure ends 1 px before the unit; for
                // example, pr 196, unit width 10 and figure width 12 put the unit at 187 and the
                // figure at 174.
                t(cv, T_MAIN,  m.msNormal, pr - m.msNormalW + 1, ry + 1, 0x7A808C, false);
                t(cv, T_MAIN, r.pingNum, pr - m.msNormalW - 1 - r.pingNumW + 1, ry + 1, r.pingColor, true);
            }
        } else if (pass == MICS) {
            if (m.hasVoice) {
                cv.mic(r.voiceFlags, r.voiceAmt, r.voiceLevel, cx + voiceX(colW), ry, now);
            }
        } else {
            // FILLS, TEXTS and MICS are handled above, so this branch only runs in the IMAGES
            // pass.
            cv.head(r.skin, cx + HEAD_X, ry + 1); // pass == IMAGES
        }
    }

    /** The row's background fills: the zebra stripe and the team square. */
    private static void zebra(TabCanvas cv, TabModel m, TabRow r, int rowIndex, int cx, int ry, int colW) {
        // glass style 3: every odd row gets a faint stripe
        if (TabStyle.glass == 3 && (rowIndex & 1) == 1) {
            // The stripe reaches 1 px past both column edges and is 9 px tall.
            cv.fill(cx - 1, ry, cx + colW + 1, ry + 9, 0x08FFFFFF);
        }
        // A team colour of -1 means no team, so no square is drawn.
        if (m.hasTeams && r.teamColor >= 0) {
            int x = cx + m.teamX;
            cv.fill(x, ry + 2, x + TEAM_SQ, ry + 2 + TEAM_SQ, 0xFF000000 | r.teamColor);
        }
    }
}
