package com.solvinix.client.tab;

import com.solvinix.client.voice.VoicePastille;
import com.solvinix.data.Reputation;
import com.solvinix.data.StaffRank;
import com.solvinix.data.VipTier;
import com.solvinix.social.RankGlyphs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** The tab model: sorted {@link TabRow}s, baked header texts, column widths and paging. */
public final class TabModel {

    /** Tab pages turn every 5 s. */
    public static final long PAGE_MS   = 5000L;

    /**
     * Rows are recycled across rebuilds. The pool only grows, and rows holds the first n pool
     * entries in display order.
     */
    final List<TabRow> pool = new ArrayList<>();
    final List<TabRow> rows = new ArrayList<>();
    final TabLayout layout = new TabLayout();
    private String title = "CREATE FRANCE", version = "V6";
    private boolean showTps;
    private float tps = 20f;
    private int max;
    Object gearT, titleT, verT, infoT;   // glyph gear/title/version, count line
    String info = ""; int titleW, verW, infoW, plateW;    // info line + measured widths
    int page, pages = 1;
    /**
     * −1 never matches a real page, so the first layout() always bakes the header.
     */
    int headerPage = -1, headerPages = -1;  // header is fresh for this {page, pages}
    boolean hasTeams, hasVoice;
    /** Column widths for the normal and compact modes, re-measured on every rebuild from this
     *  tab's widest row. */
    int colNormal = TabPainter.colWidth(false, false, false), colCompact = colNormal;
    boolean staffSlot, vipSlot; // whether any row uses the staff / VIP icon slot
    Object tpsT;                // TPS label
    int tpsW, tpsColor;
    // Live bomb panels (up to 4): icon + text baked once per bomb set (live() rebuild).
    final Object[] bombIcon = new Object[4], bombText = new Object[4];
    final int[] bombTextW = new int[4], bombColor = new int[4], bombKindIdx = new int[4];
    final int[] chipX = new int[4], chipY = new int[4]; // bomb chip positions
    int bombN;
    private long bombSig = Long.MIN_VALUE; // bomb-set signature the icon cache was baked for
    /** Info items in order: TPS, up to four bombs, the page line. */
    static final int INFO_ITEMS = 6, INFO_GAP = 8;
    /** One info line's pitch: the 9 px row + 2 px of air. */
    static final int INFO_STEP = TabLayout.ROW_H + 2;

    /** Width of all info items laid out on a single line. */
    int infoLineW() {
        int w = tpsT != null ? tpsW : 0;
        // Each bomb chip is a 9 px icon, 2 px of air and its text, which matches itemW.
        for (int k = 0; k < bombN; k++) w += (w > 0 ? INFO_GAP : 0) + 9 + 2 + bombTextW[k];
        if (pageT != null) w += (w > 0 ? INFO_GAP : 0) + pageW;
        return w;
    }

    final int[] itemLine = new int[INFO_ITEMS], itemX = new int[INFO_ITEMS], lineW = new int[INFO_ITEMS];
    int infoLines = 1;
    Object pageT; int pageW;         // "Page n/N" label
    Object msNormal; int msNormalW;

    /** Width of info item {@code it} (0 = TPS, 1..4 = bombs, 5 = page line), or -1 when absent. */
    int itemW(int it) {
        if (it == 0) return tpsT != null ? tpsW : -1;
        // Slots 1 to 4 map to bombs 0 to 3; slots past bombN are absent.
        if (it <= 4) return it - 1 < bombN ? 11 + bombTextW[it - 1] : -1;
        return pageT != null ? pageW : -1;
    }

    /** Wraps the info items into lines no wider than {@code avail} (a lone item may exceed it);
     *  records each item's line and x, and returns the widest line. */
    int wrapInfo(int avail) {
        int line = 0, x = 0, widest = 0;
        // Only line 0 is reset here. Later entries are written as lines open, and the itemLine and
        // itemX of absent items keep their old values.
        lineW[0] = 0;
        for (int it = 0; it < INFO_ITEMS; it++) {
            int w = itemW(it);
            if (w < 0) continue;
            // A break happens only once something is on the line, so an item wider than avail
            // still gets a line to itself. Example with avail 100 and items of 40, 50 and 30: line
            // 0 holds 40 and 50 (98 px), and the 30 wraps to line 1.
            if (x > 0 && x + INFO_GAP + w > avail) { lineW[line++] = x; x = 0; }
            itemLine[it] = line;
            itemX[it] = x == 0 ? 0 : x + INFO_GAP;
            x = itemX[it] + w;
            lineW[line] = x;
        }
        infoLines = line + 1;
        for (int k = 0; k <= line; k++) widest = Math.max(widest, lineW[k]);
        return widest;
    }

    /** Width needed by the plain header's content: title, version, TPS and the bomb chips. */
    int headerContentW() {
        int w = titleW;
        if (verT != null) w += 2 + verW + 3;
        if (tpsT != null) w += INFO_GAP + tpsW;
        for (int k = 0; k < bombN; k++) w += 19 + bombTextW[k];
        return w;
    }

    int nameX = 11, teamX;
    private TabSource lastSrc; private TabCanvas lastCv; // last inputs, for the header recompute in layout()
    private long pageStart;
    private long signature = Long.MIN_VALUE;
    private boolean headerDirty = true;

    /** Set the header identity and live figures; the header is rebuilt on the next update. */
    public void setInfo(String title, String version, boolean showTps, float tps, int max) {
        // Null becomes empty; an empty title measures as 0 px in header().
        this.title = title == null ? "" : title;
        this.version = version == null ? "" : version;
        this.showTps = showTps; this.tps = tps; this.max = max;
        headerDirty = true;
    }

    /** Players in the tab. */
    public int count()          { return rows.size(); }
    /** Flat "title | version | info" line. */
    public String headerText()  { return title + " | " + version + " | " + info; }
    public int page()           { return page; }
    public int pages()          { return pages; }

    /** Clear the rows and the snapshot signature and return to the first page. */
    public void reset()         { rows.clear(); signature = Long.MIN_VALUE; headerDirty = true; page = 0; }

    /** Sync from the source: a signature change rebuilds the rows, the page turns every
     *  {@link #PAGE_MS}, and a dirty header is re-baked. Returns whether a rebuild happened. */
    public boolean update(TabSource src, TabCanvas cv, long nowMs) {
        lastSrc = src; lastCv = cv; long current = src.signature();
        boolean rebuilt = current != signature;
        // The rebuild runs before the page checks and the header bake, so both see the new rows.
        if (rebuilt) { signature = current; rebuild(src, cv); }
        // pages only changes in layout(), so a page left past the end after a shrink is reset
        // here.
        if (page >= pages) { page = 0; pageStart = nowMs; headerDirty = true; }  // fewer pages than before
        if (pages > 1 && nowMs - pageStart >= PAGE_MS) turn(1, nowMs);
        if (headerDirty) header(src, cv);
        return rebuilt;
    }

    /** Jump to page {@code p} and restart the countdown. */
    public void setPage(int p, long now) { page = Math.max(0, p); pageStart = now; headerDirty = true; }

    /** Turn the page one step in {@code dir} and restart the countdown. */
    public void turn(int dir, long now) {
        // The countdown restarts even with a single page, so a second page that appears later
        // waits a full PAGE_MS.
        pageStart = now;
        if (pages <= 1) return;
        page = Math.floorMod(page + dir, pages);
        headerDirty = true;
    }

    /** Fixed ranking: staff first, then grade descending, then name ascending. */
    private static final Comparator<TabRow> ORDER = (a, b) -> {
        if (a.staff != b.staff) return a.staff ? -1 : 1;
        // grade is 0 for players without one (see fill), so they sort after every graded player of
        // the same staff class.
        if (a.grade != b.grade) return Integer.compare(b.grade, a.grade);
        // Name is only a tie-breaker.
        return String.CASE_INSENSITIVE_ORDER.compare(a.rawName, b.rawName);
    };

    /** Full rebuild: fill rows, sort once, fit names, measure columns and reset the live caches. */
    void rebuild(TabSource src, TabCanvas cv) {
        int n = src.snapshot();
        hasTeams = src.teamsAvailable();
        hasVoice = src.voiceAvailable();
        colNormal = TabPainter.colWidth(false, hasTeams, hasVoice);
        colCompact = TabPainter.colWidth(true, hasTeams, hasVoice);
        rows.clear();
        while (pool.size() < n) pool.add(new TabRow());
        for (int i = 0; i < n; i++) {
            TabRow r = pool.get(i);
            fill(r, i, src, cv); rows.add(r);
        }
        rows.sort(ORDER);
        for (TabRow r : rows) fit(r, cv);
        // Slots that no row uses collapse, so the name column starts where the icons really end.
        staffSlot = false; vipSlot = false; int widest = 0;
        for (TabRow r : rows) {
            staffSlot |= r.staffIcon != null;
            vipSlot   |= r.vipIcon   != null;
            // Example: a 60 px name with two 9 px flags needs 60 + 25 + 3 + 19 = 107 px.
            int w = r.nameW + 15 + 10 + (r.afterCount > 0 ? 3 + r.afterTotalW : 0);
            widest = Math.max(widest, w);
        }
        // Each used slot adds 10 px: with both slots the name starts at 41, with neither at 21.
        nameX = 11 + (staffSlot ? 10 : 0) + (vipSlot ? 10 : 0) + 10;
        teamX = nameX + widest + 3;
        colNormal = TabPainter.colWidth(teamX, false, hasTeams, hasVoice);
        colCompact = TabPainter.colWidth(teamX, true, hasTeams, hasVoice);
        msNormal = cv.text(false, "ms"); msNormalW = cv.width(false, "ms");
        // Force live() to re-bake voice, ping and AFK cells for the fresh rows.
        for (TabRow r : rows) { r.voice = Integer.MIN_VALUE; r.ping = Integer.MIN_VALUE; r.afk = Integer.MIN_VALUE; }
        // Row objects may have changed since the last bake; invalidating the signature makes
        // live() thread bomber icons onto them again.
        bombSig = Long.MIN_VALUE; // fresh rows: re-thread bomb icons on live()
        live(src, cv);
        headerDirty = true;
    }

    /** Fill one row from source entry {@code i}: identity, grade, slot icons, flags and team. */
    private static void fill(TabRow r, int i, TabSource src, TabCanvas cv) {
        r.src = i; r.id = src.id(i); r.rawName = src.name(i) == null ? "?" : src.name(i);
        r.skin = src.skin(i);
        StaffRank role = src.staff(i);
        r.staff = role != null && role.isStaff();
        // Source grades are 0-based, with negatives meaning none. They are stored +1 so that 0
        // means no grade, while gradeColor and gradePhase still take the source index g.
        int g = src.grade(i); r.grade = g >= 0 ? g + 1 : 0;
        r.gradeColor = r.grade > 0 ? TabText.gradeColor(r.grade, src.gradeColor(g)) : 0xB8B2A7;
        r.label = null; r.labelW = 0; r.vip = TabText.vipColor(src.vip(i));
        r.labelKind = 0;
        // The icon shows for any role other than NONE, while sorting uses only isStaff().
        r.staffIcon = role != null && role != StaffRank.NONE ? cv.roleGlyph(role) : null;
        VipTier vt = src.vip(i);
        r.vipIcon   = vt != null && vt != VipTier.NONE ? cv.icon(RankGlyphs.vip(vt)) : null;
        int ph = g >= 0 ? src.gradePhase(g) : 0;
        r.gradeIcon = ph > 0 ? cv.icon(RankGlyphs.phase(ph)) : null;
        // The flags column, in fixed order: married, village role, laurel, reputation.
        r.afterCount = 0; r.afterTotalW = 0;
        // Call order fixes the flag order; once r.after is full, later flags are dropped.
        if (src.married(i)) addAfter(r, cv, cv.icon(RankGlyphs.Icon.MARRIED));
        RankGlyphs.Icon vr = RankGlyphs.village(src.villageRole(i));
        if (vr != null) addAfter(r, cv, cv.icon(vr));
        RankGlyphs.Icon lr = RankGlyphs.laurel(src.laurel(i));
        if (lr != null) addAfter(r, cv, cv.icon(lr));
        // Integer.MIN_VALUE means the player has no reputation value.
        int rep = src.reputation(i);
        // Reputation is glyph-only: no number, no label.
        if (rep != Integer.MIN_VALUE && Reputation.tier(rep) != null)
            addAfter(r, cv, cv.icon(RankGlyphs.reputation(rep)));
        // Animated name: only rows with a palette animate (nameAnim is baked in fit()).
        r.palette = src.animatedColors(i);
        r.nameColor = 0xECE8DF;
        // Team name, colour lifted to a legible floor; names wider than 72 px are not shown.
        String team = src.team(i);
        r.teamText = null;
        if (team != null && !team.isBlank()) {
            // Alpha is masked off before lifting.
            r.teamColor = TabText.lift(src.teamColor(i) & 0xFFFFFF, 110);
            var visible = team.strip();
            // Width is measured after stripping. A team wider than 72 px keeps its colour but gets
            // no text.
            if (cv.width(false, visible) <= 72)
                r.teamText = cv.text(false, visible);
        } else {
            // −1 marks a row with no team.
            r.teamColor = -1;
        }
        r.gradeText = null; r.gradeW = 0;
    }

    /** First character uppercase, the rest lowercase; tags of two chars or fewer pass through. */
    private static String capitalized(String s) {
        if (s == null || s.isEmpty()) return "";
        // Example: "HEAVY" becomes "Heavy", while "TN" stays. Locale.ROOT avoids locale-specific
        // lowercasing.
        if (s.length() <= 2) return s;
        String l = s.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(l.charAt(0)) + l.substring(1);
    }

    /** Append a flag icon if there is room; null icons are skipped. */
    private static void addAfter(TabRow r, TabCanvas cv, Object icon) {
        if (icon == null || r.afterCount >= r.after.length) return;
        int w = cv.iconWidth(icon);
        r.after[r.afterCount] = icon; r.afterW[r.afterCount++] = w;
        // One pixel goes between icons: three 9 px flags total 9 + 10 + 10 = 29 px.
        r.afterTotalW += w + (r.afterCount > 1 ? 1 : 0);
    }

    /** Clip the name to 96 px and bake its text, plus the animated form when the row has a palette. */
    private static void fit(TabRow r, TabCanvas cv) {
        String name = r.rawName;
        int w = cv.width(false, name);
        // The plain and the animated name both use the clipped string.
        if (w > 96) { name = cut(cv, false, name, 96); w = cv.width(false, name); }
        r.name = cv.text(false, name); r.nameW = w;
        r.nameAnim = r.palette != null ? cv.animatedName(name, r.palette) : null;
    }

    /** Longest prefix that fits {@code max} px with a trailing '…'. */
    static String cut(TabCanvas cv, boolean mini, String s, int max) {
        // The shortest prefix tried is one character, so an empty or one-character name returns
        // the bare "…". Trailing spaces are dropped before the ellipsis.
        for (int len = s.length() - 1; len > 0; len--) {
            String c = s.substring(0, len).stripTrailing() + '…';
            if (cv.width(mini, c) <= max) return c;
        }
        return "…";
    }

    /** Per-frame state: bomb panels (re-baked only when the bomb set changes) and the per-row
     *  voice, AFK and ping cells. */
    public void live(TabSource src, TabCanvas cv) {
        // Bombs: icon + text + width + color baked once per bomb set; the bomber icon threading
        // rides the same signature.
        int bn = src.bombCount();
        // A change in count, power, minutes, kind, bomber or total alters the signature and
        // triggers a re-bake; otherwise the cached texts are reused.
        long bs = bn;
        for (int k = 0; k < bn; k++)
            bs = bs * 31 + src.bombPower(k) * 7 + src.bombMinutes(k) * 131
                + src.bombKind(k).hashCode() + src.bombBy(k).hashCode() * 17L
                + src.bombTotal(k) * 1000003L;
        if (bs != bombSig) {
            bombSig = bs; bombN = bn;
            for (int k = 0; k < bn; k++) {
                int pw = src.bombPower(k);
                bombIcon[k] = cv.icon(RankGlyphs.bomb(pw));
                bombKindIdx[k] = src.bombKindIndex(k);
                // Example: kind "HEAVY", total 3 and 12 minutes give "Heavy 3 · 12 min".
                String t = capitalized(src.bombKind(k)) + " " + src.bombTotal(k)
                        + " · " + src.bombMinutes(k) + " min";
                bombText[k] = cv.text(false, t); bombTextW[k] = cv.width(false, t);
                bombColor[k] = TabText.bombColor(pw);
            }
            // Rows whose name matches a bomber get that bomb's icon.
            for (TabRow r : rows) {
                // Cleared first so a player who is no longer a bomber loses the icon; when several
                // bombs match, the last one wins.
                r.bombIcon = null;
                for (int k = 0; k < bn; k++)
                    if (r.rawName.equalsIgnoreCase(src.bombBy(k))) r.bombIcon = bombIcon[k];
            }
        }
        // ── Per-row live cells: voice, afk, ping ──
        int n = rows.size();
        for (int k = 0; k < n; k++) {
            TabRow r = rows.get(k);
            int vf = src.voiceFlags(r.src);
            r.voice = VoicePastille.rule(vf);
            boolean talking = (vf & 1) != 0; // bit 0: talking
            r.voiceFlags = vf;
            r.voiceLevel = talking ? src.voiceLevel(r.src) : 0f;
            // Envelope rises fast while talking and decays slowly after.
            r.voiceAmt = talking ? Math.min(1f, r.voiceAmt + 0.5f) : Math.max(0f, r.voiceAmt - 0.2f);
            int afk = src.afkMinutes(r.src);
            if (afk != r.afk) {
                r.afk = afk;
                // Negative minutes mean not AFK. The "AFK" text is baked once and kept while the
                // player stays AFK.
                if (afk < 0) { r.afkText = null; r.afkW = 0; }
                else { if (r.afkText == null) { r.afkText = cv.text(true, "AFK"); r.afkW = cv.width(true, "AFK"); } }
            }
            // Ping number, capped at 999; re-baked only when it changed.
            int p = src.ping(r.src);
            if (p != r.ping) {
                r.ping = p;
                // A negative ping shows "?" in grey; a ping of 1500 shows as 999.
                String num = p < 0 ? "?" : String.valueOf(Math.min(p, 999));
                r.pingNum = cv.text(false, num); r.pingNumW = cv.width(false, num);
                r.pingColor = p < 0 ? 0x8E98AA : TabText.pingColor(p);
            }
        }
    }

    /** Rebuild every header string the frame draws: gear, title, version, the info line, and the
     *  TPS and page labels; then re-measure the plate. */
    private void header(TabSource src, TabCanvas cv) {
        // Cleared first, so a header() call always leaves the header fresh.
        headerDirty = false;
        // Recorded for layout(), which re-bakes when page or pages has moved since.
        headerPage = page; headerPages = pages;
        gearT = cv.text(true, String.valueOf('\ue000'));
        titleT = cv.text(false, title);
        titleW = title.isEmpty() ? 0 : cv.width(false, title);
        String v = TabText.mini(version);
        verT = v.isEmpty() ? null : cv.text(true, v);
        verW = v.isEmpty() ? 0 : cv.width(true, v);
        StringBuilder b = new StringBuilder();
        b.append(rows.size());
        // Example: 12 players with a cap of 50 give "12 / 50"; a max of 0 omits the cap.
        if (max > 0) b.append(" / ").append(max);
        if (showTps) {
            // Clamped to 0…20; Locale.ROOT keeps '.' as the decimal mark.
            String t = String.format(Locale.ROOT, "%.1f", Math.max(0f, Math.min(20f, tps)));
            b.append(" · ").append(src.tr("ranks.tab.tps", "TPS %s").replace("%s", t));
        }
        if (pages > 1) {
            // Fill the two %s slots with the current page and the page count.
            String p = src.tr("ranks.tab.page", "PAGE %s/%s");
            int i = p.indexOf("%s");
            if (i >= 0) p = p.substring(0, i) + (page + 1) + p.substring(i + 2);
            i = p.indexOf("%s");
            if (i >= 0) p = p.substring(0, i) + pages + p.substring(i + 2);
            b.append(" · ").append(p);
        }
        if (showTps) {
            // The label rounds instead: 19.6 shows as "TPS 20".
            String t = "TPS " + Math.round(Math.max(0f, Math.min(20f, tps)));
            tpsT = cv.text(false, t); tpsW = cv.width(false, t);
            tpsColor = TabText.tpsColor(tps);
        } else {
            tpsT = null; tpsW = 0;
        }
        if (pages > 1) {
            String pg = "Page " + (page + 1) + "/" + pages;
            pageT = cv.text(false, pg); pageW = cv.width(false, pg);
        } else {
            pageT = null; pageW = 0;
        }
        info = TabText.mini(b.toString());
        infoT = cv.text(true, info); infoW = cv.width(true, info);
        // Measured last, after every text and width above is set.
        plateW = TabPainter.plateWidth(this);
    }

    /** Lay the tab out for a GUI of {@code guiW} × {@code guiH}; when the page or page count changed,
     *  the header is re-baked and the layout recomputed with it. */
    public TabLayout layout(int guiW, int guiH) {
        fit(guiW, guiH, page);
        page = layout.page;
        // The page line changes width with the page count, so the header must be re-baked and the
        // grid laid out again.
        if (layout.pages != pages) { pages = layout.pages; headerDirty = true; }
        // Skipped until update() has supplied a source and a canvas.
        if ((headerDirty || headerPage != page || headerPages != pages) && lastSrc != null) {
            header(lastSrc, lastCv);
            fit(guiW, guiH, page);
        }
        return layout;
    }

    private void fit(int guiW, int guiH, int page) {
        // Header style 4 is the expanded plate: wrap the info items, then reserve the plate's
        // width and height before the grid is laid out. Other styles reserve the plain header.
        boolean head  = TabStyle.header > 0;
        boolean plate = TabStyle.header == 4;
        int base = 0;
        if (plate) {
            // Leaves room for the two 12 px plate margins plus 4 px more.
            int maxWidth = TabLayout.maxWidth(guiW) - 24 - 4;
            int wrapped = wrapInfo(maxWidth);
            // Plate content is never narrower than 154 px, and 4 px are added on top.
            base = Math.max(154, wrapped) + 4;
            // Each extra info line adds INFO_STEP: two lines reserve 39 + 11 = 50 px, with an 18
            // px footer.
            TabLayout.header(39 + (infoLines - 1) * INFO_STEP, 9 + 9);
        } else {
            TabLayout.header(head ? 13 : 0, 0);
            if (head) base = headerContentW() + 4;
        }
        // The TabLayout.header calls above must run first, because compute reads the static frame
        // they set.
        layout.compute(rows.size(), base, guiW, guiH, colNormal, colCompact, page);
    }

    int px = 1;      // on-screen px per layout px chosen by layoutFor
    private int keyN = -1, keyW, keyH, keyGui, keyCol, keyBombs, keyPx = 1;

    /** Picks the largest GUI scale (down to min(2, guiScale)) whose layout still holds as many
     *  players per page as the lowest one, cached until the inputs change, and lays out at it. */
    public TabLayout layoutFor(int scaledW, int scaledH, int guiScale) {
        int n = rows.size();
        int gui = Math.max(1, guiScale);
        // A change to the count, GUI size, scale, column width or bomb count recomputes the scale;
        // otherwise the cached one is reused.
        if (n != keyN || scaledW != keyW || scaledH != keyH || gui != keyGui
                || colNormal != keyCol || bombN != keyBombs) {
            keyN = n; keyW = scaledW; keyH = scaledH; keyGui = gui; keyCol = colNormal; keyBombs = bombN;
            int lo = Math.min(2, gui);
            // The target is what the lowest scale holds, capped at the player count and at least
            // 1. It is 0 when nothing fits at the lowest scale.
            int want = Math.min(Math.max(1, n), capacity(scaledW, scaledH, lo));
            keyPx = lo;
            if (want > 0) {
                // Tries from the largest scale down and keeps the first that holds the target;
                // otherwise the scale stays at lo.
                for (int k = gui; k > lo; k--)
                    if (capacity(scaledW, scaledH, k) >= want) { keyPx = k; break; }
            }
        }
        px = keyPx;
        // capacity() left the layout computed for a trial scale and page 0, so it is laid out
        // again at the chosen scale.
        return layout(guiSize(scaledW, px), guiSize(scaledH, px));
    }

    /** Players per page at scale {@code s}, or 0 when the layout does not fit. */
    private int capacity(int scaledW, int scaledH, int s) {
        // Lays out in place, overwriting the layout and the static header reservation.
        fit(guiSize(scaledW, s), guiSize(scaledH, s), 0);
        return layout.fits ? layout.perPage : 0;
    }

    /** GUI size covering {@code physical} px at {@code scale}, rounded up. */
    static int guiSize(int physical, int scale) {
        // Example: 1921 px at scale 2 needs 961.
        return (physical + scale - 1) / scale;
    }
}
