/*
 * Draws a map of the travel-log places around the local player, plus a side panel showing the
 * nearest undiscovered place, the weekly place, a postcard count and a legend. render is the
 * per-frame entry point: it rebuilds the per-place caches only when the synced log's version
 * changes, then splits the area into a map and a side panel. renderMap projects world X/Z onto the
 * screen using a blocks-per-pixel scale derived from the automatic radius and the zoom, and leaves
 * the hovered place's tooltip in tip1/tip2. renderSide reports its guide buttons through the Hits
 * callback. Because renderMap runs before renderSide, the nearest-place highlight on the map uses
 * the nearIndex computed during the previous frame.
 */
package com.solvinix.client.carnet;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.solvinix.client.Hud;
import com.solvinix.client.TravelLogClient;
import com.solvinix.client.Ui;
import com.solvinix.network.TravelLogSyncPacket.MapPlaceView;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Le CARNET : une carte des lieux du journal autour du joueur, avec une grille
 * et une barre d'echelle, et un panneau lateral (lieu inconnu le plus proche,
 * lieu de la semaine, cartes postales, legende).
 *
 * <p>Etats d'un lieu : inconnu (zone approximative ±40 blocs), decouvert
 * (tampon), carte postale ("a tamponner sur place").
 *
 * <p>Tout est DERIVE du journal synchronise.
 */
final class CarnetMap {

    /** Multiplicateurs du rayon de vue automatique. */
    private static final double[] ZOOMS = {0.25, 0.5, 1, 2, 4, 8};
    /**
     * Index into ZOOMS; 2 selects multiplier 1, so the view radius starts equal to autoR.
     */
    private static final int DEFAULT_ZOOM = 2;
    /** Pas de grille, du plus fin au plus large. */
    private static final int[] STEPS = {16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384};
    /**
     * Parallel to STEPS and filled once, so drawing the scale bar never builds a string.
     */
    private static final String[] STEP_LABELS = new String[STEPS.length];
    static {
        for (int i = 0; i < STEPS.length; i++) STEP_LABELS[i] = CarnetUi.distance(STEPS[i], "");
    }
    /**
     * Indexed by the result of octant(): 0 is north, and the order runs clockwise.
     */
    private static final String[] OCTANTS = {
        "nord", "nord-est", "est", "sud-est", "sud", "sud-ouest", "ouest", "nord-ouest"};

    private static final int GRID_INK = 0xFFE2D5B5, PLAYER_INK = 0xFFB5392F, NEAR_INK = 0xFF2A5DB0;
    /** Nombre de lieux les plus proches que la vue par defaut doit couvrir. */
    private static final int AUTO_K = 10;
    /**
     * Shown when the player is not in the map's dimension, and as tNone while some place is still
     * unknown.
     */
    private static final String RIEN = "Rien a moins de portee";

    /**
     * Index into ZOOMS; scroll keeps it between 0 and ZOOMS.length - 1.
     */
    private int zoom = DEFAULT_ZOOM;

    // --- caches derives du journal (reconstruits quand sa version change) ---
    private int builtVersion = -1;
    private List<MapPlaceView> places = List.of();
    /**
     * Parallel to places and indexed the same way, holding the two tooltip lines of each place.
     */
    private String[] tips1 = new String[0], tips2 = new String[0];
    /** Rayon de vue par defaut, calcule sur les lieux les plus proches. */
    private double autoR = 128;
    private ResourceLocation dim;
    private int unknownCount;

    // le lieu non-decouvert le plus proche (cache)
    private int nearKey = Integer.MIN_VALUE;
    private int nearIndex = -1;
    private String nearDist = "", nearName = "", nearBtn = "";
    // lieu de la semaine (cote)
    private long weekKey = Long.MIN_VALUE;
    private String weekName = "", weekMeta = "", weekDist = "";
    private int nearW = -1;
    private int weekIndex = -1;
    private boolean weekHere;
    /** Infobulle produite pendant le rendu. */
    String tip1, tip2;

    // textes preelabores pour la largeur courante
    private int textW = -1, textMapW = -1, textCards = -1, textNone = -1;
    private String tOther = "", tNone = "", tCards = "", tCardsSub = "", tZone = "";

    /**
     * Re-ellipsizes the static panel texts only when a width, the postcard count or the
     * all-stamped flag changes. For example, 1 card gives "1 carte postale" and 3 give "3 cartes
     * postales". The widths w - 16 and w - 10 leave room for the postcard icon and the "?" that
     * renderSide draws to their left.
     */
    private void fitTexts(Font font, int w, int mapW, int cards, boolean allStamped) {
        int none = allStamped ? 1 : 0;
        if (w == textW && mapW == textMapW && cards == textCards && none == textNone) return;
        textW = w; textMapW = mapW; textCards = cards; textNone = none;
        tOther = Ui.ellipsize(font, "Carte d'une autre dimension : rouvre le carnet ici", mapW);
        tNone = Ui.ellipsize(font,
            allStamped ? "Tout est tamponne par ici !" : RIEN, w);
        tCards = Ui.ellipsize(font, cards + (cards > 1 ? " cartes postales" : " carte postale"), w - 16);
        tCardsSub = Ui.ellipsize(font, "a tamponner sur place", w);
        tZone = Ui.ellipsize(font, "zone a \u00b140 blocs", w - 10);
    }

    /**
     * A positive sy moves to a lower index, a smaller multiplier and so a closer view. The index
     * is clamped, so scrolling in further at index 0 has no effect.
     */
    void scroll(double sy) { zoom = Math.max(0, Math.min(ZOOMS.length - 1, zoom + (sy > 0 ? -1 : 1))); }

    /** Identifiant du lieu a cet index, ou null. */
    UUID placeAt(int index) { return index >= 0 && index < places.size() ? places.get(index).id() : null; }

    /**
     * Takes a snapshot of the synced map, precomputes both tooltip lines per place, counts unknown
     * places and derives autoR. Distances use the player position at rebuild time, so autoR does
     * not follow the player until the log version changes again.
     */
    private void rebuild(LocalPlayer pl) {
        int v = TravelLogClient.version();
        if (v == builtVersion) return;
        builtVersion = v;
        places = TravelLogClient.map();
        dim = ResourceLocation.tryParse(TravelLogClient.mapDim());
        int n = places.size();
        tips1 = new String[n];
        tips2 = new String[n];
        unknownCount = 0;
        double[] d2 = new double[n];
        for (int i = 0; i < n; i++) {
            MapPlaceView m = places.get(i);
            boolean disc = TravelLogClient.mapDiscovered(m);
            if (!disc) unknownCount++;
            double dx = m.x() - pl.getX(), dz = m.z() - pl.getZ();
            d2[i] = dx * dx + dz * dz;
            // A null or blank name falls back to the generic unknown-place label.
            String name = m.name() == null || m.name().isBlank() ? "Lieu inconnu" : m.name();
            // An undiscovered postcard has its own tooltip with the sender and the remaining
            // gilded-ink delay; a discovered postcard uses the general branch.
            if (m.postcard() && !disc) {
                tips1[i] = "\u2709 Carte postale : " + name;
                tips2[i] = "par " + m.ownerName() + " \u00B7 a tamponner sur place \u00B7 " + welcomeLeft(m.id());
            } else {
                tips1[i] = (disc ? "" : "? ") + (m.belvedere() ? "\u26F0 " : "") + name
                    + (m.official() ? " \u00B7 Officiel" : "");
                tips2[i] = (m.official() ? "panorama officiel de la Capitale" : "par " + m.ownerName())
                    + (m.likes() > 0 ? " \u00B7 \u2665 " + m.likes() : "")
                    + (disc ? (m.gift() ? " \u00B7 tampon offert" : " \u00B7 tamponne")
                            : " \u00B7 zone approximative (\u00B140 blocs)");
            }
        }
        // After sorting, the radius is the distance to the 10th nearest place, or to the farthest
        // when there are fewer, plus 15%. For example, a 10th place at 200 blocks gives 230; the
        // result is then clamped to 96..20000, and an empty list gives 128.
        Arrays.sort(d2);
        double r = n == 0 ? 128 : Math.sqrt(d2[Math.min(n, AUTO_K) - 1]) * 1.15;
        autoR = Math.max(96, Math.min(20000, r));
        // Forces both panel caches to reformat, since their keys refer to indexes in the old list.
        nearKey = Integer.MIN_VALUE;
        weekKey = Long.MIN_VALUE;
        var wk = TravelLogClient.weekly();
        // The weekly place counts as "here" only when its dimension string equals the map's
        // dimension string.
        weekHere = wk != null && TravelLogClient.mapDim().equals(wk.dim());
        weekIndex = -1;
        // weekIndex stays -1 when the weekly place is not in the synced list, and then no gold
        // frame is drawn.
        for (int i = 0; wk != null && i < n; i++) {
            if (places.get(i).id().equals(wk.id())) { weekIndex = i; break; }
        }
    }

    /** Delai d'encre doree d'une carte postale que l'on recoit. */
    private static String welcomeLeft(UUID id) {
        for (var c : TravelLogClient.postcards()) {
            if (!c.id().equals(id)) continue;
            long ms = c.welcomeUntil() - System.currentTimeMillis();
            if (ms <= 0) return "le delai de l'encre doree est passe";
            long days = (ms + 86_399_999L) / 86_400_000L;
            return "encre doree de bienvenue encore " + days + " j";
        }
        return "encre doree de bienvenue";
    }

    /** Octant de navigation : 0 = nord, sens des aiguilles ; atan2(EST, -NORD). */
    private static int octant(double dx, double dz) {
        // atan2(dx, -dz) gives 0° toward -Z (north in Minecraft) and 90° toward +X (east). For
        // example, dx=10, dz=-10 gives 45° and octant 1, and dx=-10, dz=0 gives -90°, whose -2
        // floorMod turns into 6 (west).
        double deg = Math.toDegrees(Math.atan2(dx, -dz));
        return Math.floorMod(Math.round(deg / 45), 8);
    }

    /**
     * Rounds to the nearest multiple of 10, for example 1234.5 gives 1230 and 1235 gives 1240, so
     * small movements do not change the displayed text.
     */
    private static int round10(double d) { return (int) (Math.round(d / 10) * 10); }

    /**
     * Picks the undiscovered place with the smallest squared distance. It packs the index, the
     * rounded distance and the octant into a key, so the side-panel strings are rebuilt only when
     * what they display changes.
     */
    private void updateNear(Font font, LocalPlayer pl, int w) {
        int best = -1; double bd = Double.MAX_VALUE;
        for (int i = 0; i < places.size(); i++) {
            MapPlaceView m = places.get(i);
            if (TravelLogClient.mapDiscovered(m)) continue;
            double dx = m.x() - pl.getX(), dz = m.z() - pl.getZ(), d = dx * dx + dz * dz;
            if (d < bd) { bd = d; best = i; }
        }
        int dist = 0, oct = 0;
        int key;
        if (best < 0) {
            key = -1;
        } else {
            MapPlaceView m = places.get(best);
            dist = round10(Math.sqrt(bd));
            oct = octant(m.x() - pl.getX(), m.z() - pl.getZ());
            key = (best * 31 + dist) * 8 + oct;
        }
        // A width change also forces reformatting, because every string is ellipsized to w.
        if (key == nearKey && w == nearW) return;
        nearKey = key; nearW = w; nearIndex = best;
        // With no unknown place, nearIndex becomes -1, which makes renderSide show the fallback
        // text and add no button.
        if (best < 0) { nearDist = ""; nearName = ""; return; }
        MapPlaceView m = places.get(best);
        nearDist = Ui.ellipsize(font, "~" + CarnetUi.distance(dist, "") + ", " + OCTANTS[oct], w);
        String name = m.name() == null || m.name().isBlank() ? "Lieu inconnu" : "\u00AB " + m.name() + " \u00BB";
        nearName = Ui.ellipsize(font, (m.postcard() ? "\u2709 " : "") + name
            + " \u00B7 " + m.ownerName() + (m.likes() > 0 ? " \u00B7 \u2665 " + m.likes() : ""), w);
        // pour une carte postale, la distance s'affiche sans le "~"
        if (m.postcard()) {
            // A postcard's position is exact rather than a zone, so its distance replaces the "~"
            // version built above.
            nearDist = Ui.ellipsize(font, CarnetUi.distance(dist, "") + ", " + OCTANTS[oct], w);
        }
        nearBtn = Ui.ellipsize(font,
            m.postcard() ? "\uD83E\uDDED Guider (carte postale)" : "\uD83E\uDDED Guider vers la zone", w - 6);
    }

    /**
     * Outside the same dimension, dist and oct stay 0 and the text says "other dimension". The key
     * mixes the id hash, distance, octant, dimension flag and width, so the strings are rebuilt
     * only when one of them changes.
     */
    private void updateWeek(Font font, LocalPlayer pl, MapPlaceView wk, boolean sameDim, int w) {
        int dist = 0, oct = 0;
        if (sameDim) {
            double dx = wk.x() - pl.getX(), dz = wk.z() - pl.getZ();
            dist = round10(Math.sqrt(dx * dx + dz * dz));
            oct = octant(dx, dz);
        }
        long key = ((long) wk.id().hashCode() << 32) ^ ((long) dist << 4) ^ (oct << 1)
            ^ (sameDim ? 1 : 0) ^ ((long) w << 48);
        if (key == weekKey) return;
        weekKey = key;
        String name = wk.name() == null || wk.name().isBlank() ? "Lieu inconnu" : wk.name();
        weekName = Ui.ellipsize(font, (wk.belvedere() ? "\u26F0 " : "") + name, w);
        weekMeta = Ui.ellipsize(font, "par " + wk.ownerName()
            + (wk.likes() > 0 ? " \u00B7 \u2665 " + wk.likes() : ""), w);
        weekDist = Ui.ellipsize(font, sameDim ? "~" + CarnetUi.distance(dist, "") + ", " + OCTANTS[oct]
            : "dans une autre dimension", w);
    }

    void render(GuiGraphics g, Font font, int x1, int y1, int x2, int y2,
                int mouseX, int mouseY, Hits hits) {
        // Cleared first so a tooltip never outlives the frame in which its place was hovered.
        tip2 = null; tip1 = null;
        LocalPlayer pl = Minecraft.getInstance().player;
        if (pl == null) return;
        rebuild(pl);

        // The side panel takes 36% of the width, clamped to 118..160. For example, 400 px gives
        // 144 and 300 px gives 108, raised to 118; a 4 px gap separates it from the map.
        int side = Math.max(118, Math.min(160, (x2 - x1) * 36 / 100));
        int mx2 = x2 - side - 4;
        // side - 12 equals the text width w that renderSide computes, so the cached strings fit
        // its column.
        fitTexts(font, side - 12, mx2 - x1 - 14,
            TravelLogClient.postcards().size(), unknownCount == 0);
        // False when the map dimension failed to parse (null), which makes the map show only the
        // other-dimension message.
        boolean here = dim != null && dim.equals(pl.level().dimension().location());

        renderMap(g, font, x1, y1, mx2, y2, pl, here, mouseX, mouseY);
        renderSide(g, font, mx2 + 4, y1, x2, y2, pl, here, mouseX, mouseY, hits);
    }

    // ==================== la carte ====================

    private void renderMap(GuiGraphics g, Font font, int x1, int y1, int x2, int y2, LocalPlayer pl,
                           boolean here, int mouseX, int mouseY) {
        // Draws a 2 px cover border around the map paper.
        g.fill(x1 - 2, y1 - 2, x2 + 2, y2 + 2, CarnetUi.cover());
        CarnetUi.paper(g, x1, y1, x2, y2);
        int ix1 = x1 + 3, iy1 = y1 + 3, ix2 = x2 - 3, iy2 = y2 - 3;
        int cx = (ix1 + ix2) / 2, cy = (iy1 + iy2) / 2;
        // Half of the smaller inner side minus 8, at least 16, is the pixel span given to the view
        // radius.
        int half = Math.max(16, Math.min(ix2 - ix1, iy2 - iy1) / 2 - 8);
        // Blocks per pixel. For example, autoR 230 at zoom 1 with half 100 gives 2.3; the floor of
        // 0.25 caps magnification at 4 px per block.
        double bpp = Math.max(0.25, autoR * ZOOMS[zoom] / half);
        double px = pl.getX(), pz = pl.getZ();

        // Returns before the grid and places are drawn, so hover stays unset and no tooltip
        // appears.
        if (!here) {
            CarnetUi.ink(g, font, tOther, ix1 + 4, cy - 4, 0xFF7A6650);
            return;
        }
        g.enableScissor(ix1, iy1, ix2, iy2);

        // grille (pas adapte au zoom)
        int si = 0;
        while (si < STEPS.length - 1 && STEPS[si] / bpp < 28) si++;
        int step = STEPS[si];
        // World X of the first grid line at or left of the left edge, aligned to a multiple of
        // step; each loop draws at most 64 lines.
        double wx0 = Math.floor((px - (cx - ix1) * bpp) / step) * step;
        for (int k = 0; k < 64; k++) {
            int sx = (int) Math.round(cx + (wx0 + k * step - px) / bpp);
            if (sx > ix2) break;
            if (sx >= ix1) g.fill(sx, iy1, sx + 1, iy2, GRID_INK);
        }
        double wz0 = Math.floor((pz - (cy - iy1) * bpp) / step) * step;
        for (int k = 0; k < 64; k++) {
            int sy = (int) Math.round(cy + (wz0 + k * step - pz) / bpp);
            if (sy > iy2) break;
            if (sy >= iy1) g.fill(ix1, sy, ix2, sy + 1, GRID_INK);
        }

        // les lieux (les inconnus par-dessus les decouverts)
        int hover = -1; double hd = 37.0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < places.size(); i++) {
                MapPlaceView m = places.get(i);
                boolean disc = TravelLogClient.mapDiscovered(m);
                // Parsed as (pass == 0) != disc: pass 0 keeps discovered places and pass 1 keeps
                // undiscovered ones, so unknown markers are drawn on top.
                if (pass == 0 != disc) continue;
                float fx = (float) (cx + (m.x() - px) / bpp);
                float fy = (float) (cy + (m.z() - pz) / bpp);
                // Places outside a 4 px margin are clamped to the edge, drawn as a 2x2 dot and
                // cannot be hovered.
                boolean out = fx < ix1 + 4 || fx > ix2 - 4 || fy < iy1 + 4 || fy > iy2 - 4;
                int sx = (int) Math.max(ix1 + 3, Math.min(ix2 - 4, fx));
                int sy = (int) Math.max(iy1 + 3, Math.min(iy2 - 4, fy));
                if (out) {
                    g.fill(sx - 1, sy - 1, sx + 1, sy + 1, disc ? 0xFF7A6650 : 0xFF7A3E1A);
                } else {
                    if (disc) drawStamped(g, m, sx, sy);
                    else if (m.postcard()) drawPostcard(g, sx, sy, i == nearIndex);
                    else drawUnknown(g, font, sx, sy, i == nearIndex, m.official());
                    double dd = (mouseX - sx) * (mouseX - sx) + (mouseY - sy) * (mouseY - sy);
                    if (dd < hd) { hd = dd; hover = i; }
                }
            }
        }
        // la destination de la semaine, entouree d'or
        if (weekIndex >= 0 && weekIndex < places.size() && TravelLogClient.weekly() != null) {
            MapPlaceView m = places.get(weekIndex);
            int sx = (int) (cx + (m.x() - px) / bpp), sy = (int) (cy + (m.z() - pz) / bpp);
            if (sx > ix1 + 4 && sx < ix2 - 4 && sy > iy1 + 4 && sy < iy2 - 4) {
                Hud.frame(g, sx - 7, sy - 7, sx + 7, sy + 7, 0xFFC9A227);
            }
        }

        // The map is centered on the player, so the arrow sits at the center above every marker;
        // the scissor ends after it so the north mark and scale bar are not clipped.
        drawPlayer(g, font, cx, cy, pl.getYRot());
        g.disableScissor();

        // le nord
        CarnetUi.ink(g, font, "N", cx - font.width("N") / 2, iy1 + 2, 0xFF7A3E1A);
        g.fill(cx, iy1 + 11, cx + 1, iy1 + 15, 0xFF7A3E1A);
        // barre d'echelle
        int bar = (int) Math.round(step / bpp);
        int sbx = ix1 + 5, sby = iy2 - 6;
        g.fill(sbx, sby, sbx + bar, sby + 1, 0xFF3B2A1A);
        g.fill(sbx, sby - 2, sbx + 1, sby + 1, 0xFF3B2A1A);
        g.fill(sbx + bar - 1, sby - 2, sbx + bar, sby + 1, 0xFF3B2A1A);
        CarnetUi.ink(g, font, STEP_LABELS[si], sbx, sby - 11, 0xFF7A6650);

        if (places.isEmpty()) {
            String t = "Aucun lieu dans cette dimension";
            CarnetUi.ink(g, font, t, cx - font.width(t) / 2, cy + 14, 0xFF7A6650);
        }
        if (hover >= 0) { tip1 = tips1[hover]; tip2 = tips2[hover]; }
    }

    /** Tampon : carre de l'encre du tampon, borde de sombre. */
    private static void drawStamped(GuiGraphics g, MapPlaceView m, int x, int y) {
        var s = TravelLogClient.stamp(m.id());
        int ink = s != null
            ? (0xFF000000 | (s.belvedere() && !s.gift() && !s.welcome() && !s.pioneer()
                ? StampRenderer.belvedereInk(s.color()) : TravelLogClient.inkColor(s)))
            : (0xFF000000 | (m.gift() ? 0x56657A : TravelLogClient.MODE_INK[0]));
        g.fill(x - 3, y - 3, x + 3, y + 3, 0xFF3B2A1A);
        g.fill(x - 2, y - 2, x + 2, y + 2, ink);
        // Belvederes get a 2x2 center dot whose color depends on official.
        if (m.belvedere()) {
            g.fill(x - 1, y - 1, x + 1, y + 1, m.official() ? 0xFFC9A227 : 0xFFFBF4E2);
        }
    }

    /** Lieu inconnu : enveloppe cachetee + "?". Rien ne s'y devine : ni nom,
     *  ni proprietaire. */
    private static void drawUnknown(GuiGraphics g, Font font, int x, int y,
                                    boolean nearest, boolean official) {
        if (nearest) Hud.frame(g, x - 7, y - 7, x + 7, y + 7, NEAR_INK);
        g.fill(x - 5, y - 5, x + 5, y + 5, official ? 0xFFC9A227 : 0xFF7A6650);
        g.fill(x - 4, y - 4, x + 4, y + 4, 0xFFFBF4E2);
        // i runs over -4, -2, 0 and 2, cutting four light notches into both the top and the bottom
        // border.
        for (int i = -4; i < 4; i += 2) {
            g.fill(x + i, y - 5, x + i + 1, y - 4, 0xFFFBF4E2);
            g.fill(x + i, y + 4, x + i + 1, y + 5, 0xFFFBF4E2);
        }
        CarnetUi.ink(g, font, "?", x - 2, y - 4, 0xFF7A3E1A);
    }

    /** Carte postale non tamponnee : petit rectangle encadre, avec un paysage. */
    private static void drawPostcard(GuiGraphics g, int x, int y, boolean nearest) {
        if (nearest) Hud.frame(g, x - 8, y - 7, x + 8, y + 7, NEAR_INK);
        int ink = 0xFFC9A54E;
        g.fill(x - 6, y - 4, x + 6, y + 5, ink);
        g.fill(x - 5, y - 3, x + 5, y + 4, 0xFFFFFFFF);
        g.fill(x - 4, y - 2, x + 4, y + 1, 0xFF9CC4E0);
        g.fill(x - 4, y + 1, x + 4, y + 3, 0xFF6E9A5A);
        g.fill(x - 1, y - 1, x + 2, y + 1, 0xFF6E9A5A);
    }

    /**
     * The arrow is drawn pointing up and rotated by yaw + 180. Minecraft yaw 0 faces +Z (south,
     * down on this map), so yaw 0 points the arrow downward. push/pop keeps the transform from
     * reaching later draws.
     */
    private static void drawPlayer(GuiGraphics g, Font font, int cx, int cy, float yaw) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx + 0.5F, cy + 0.5F, 0.0F);
        pose.mulPose(Axis.ZP.rotationDegrees(yaw + 180));
        g.fill(-1, -5, 1, -3, PLAYER_INK);
        g.fill(-2, -3, 2, -1, PLAYER_INK);
        g.fill(-3, -1, 3, 1, PLAYER_INK);
        g.fill(-3, 1, -1, 3, PLAYER_INK);
        g.fill(1, 1, 3, 3, PLAYER_INK);
        pose.popPose();
    }

    // ==================== le cote ====================

    private void renderSide(GuiGraphics g, Font font, int x1, int y1, int x2, int y2,
                            LocalPlayer pl, boolean here, int mouseX, int mouseY, Hits hits) {
        // Sections stack from the top while y tracks the next free row. The weekly block needs 60
        // px left, and the postcard line must end above the legend, which is anchored 34 px from
        // the bottom.
        CarnetUi.paper(g, x1, y1, x2, y2);
        int w = x2 - x1 - 12, tx = x1 + 6, y = y1 + 6;
        CarnetUi.ink(g, font, "A DECOUVRIR", tx, y, 0xFF7A3E1A);
        y += 12;
        // Only computed in the map's dimension; the here check below ignores any stale nearIndex
        // elsewhere.
        if (here) updateNear(font, pl, w);
        if (here && nearIndex >= 0) {
            CarnetUi.ink(g, font, "Le plus proche :", tx, y, 0xFF7A6650);
            CarnetUi.ink(g, font, nearDist, tx, y + 10, 0xFF3B2A1A);
            CarnetUi.ink(g, font, nearName, tx, y + 20, 0xFF7A6650);
            y += 32;
            Ui.button(g, font, tx, y, w, 14, nearBtn, Ui.Kind.PRIMARY, mouseX, mouseY);
            // The button carries nearIndex, an index into places as accepted by placeAt.
            hits.add(tx, y, tx + w, y + 14, GUIDE_NEAR, nearIndex);
            y += 20;
        } else {
            CarnetUi.ink(g, font, here ? tNone : RIEN, tx, y, 0xFF7A6650);
            y += 24;
        }

        var wk = TravelLogClient.weekly();
        if (wk != null && y + 60 < y2) {
            CarnetUi.ink(g, font, "LIEU DE LA SEMAINE", tx, y, 0xFFB08A10);
            y += 12;
            // Distance is shown only when both the player and the weekly place are in the map's
            // dimension.
            updateWeek(font, pl, wk, here && weekHere, w);
            CarnetUi.ink(g, font, weekName, tx, y, 0xFF3B2A1A);
            CarnetUi.ink(g, font, weekMeta, tx, y + 10, 0xFF7A6650);
            CarnetUi.ink(g, font, weekDist, tx, y + 20, 0xFF7A6650);
            y += 32;
            Ui.button(g, font, tx, y, w, 14, "\uD83E\uDDED Guider", Ui.Kind.SECONDARY, mouseX, mouseY);
            // The weekly button carries no place index.
            hits.add(tx, y, tx + w, y + 14, GUIDE_WEEK, -1);
            y += 20;
        }

        int cards = TravelLogClient.postcards().size();
        if (cards > 0 && y + 22 < y2 - 34) {
            drawPostcard(g, tx + 6, y + 5, false);
            CarnetUi.ink(g, font, tCards, tx + 16, y + 1, 0xFF3B2A1A);
            CarnetUi.ink(g, font, tCardsSub, tx, y + 12, 0xFF7A6650);
            y += 24;
        }

        // legende
        int ly = y2 - 34;
        // Drawn only if the stacked sections left room above the anchored legend row.
        if (ly > y) {
            g.fill(tx, ly + 1, tx + 6, ly + 7, 0xFF3B2A1A);
            g.fill(tx + 1, ly + 2, tx + 5, ly + 6, 0xFF000000 | TravelLogClient.MODE_INK[0]);
            CarnetUi.ink(g, font, "tamponne", tx + 10, ly, 0xFF7A6650);
            g.fill(tx, ly + 11, tx + 6, ly + 17, 0xFF3B2A1A);
            g.fill(tx + 1, ly + 12, tx + 5, ly + 16, 0xFF56657A);
            CarnetUi.ink(g, font, "offert", tx + 10, ly + 10, 0xFF7A6650);
            CarnetUi.ink(g, font, "?", tx + 1, ly + 20, 0xFF7A3E1A);
            CarnetUi.ink(g, font, tZone, tx + 10, ly + 20, 0xFF7A6650);
        }
    }

    /**
     * Receives every clickable rectangle drawn this frame, together with its action string and
     * place index.
     */
    interface Hits {
        void add(int x1, int y1, int x2, int y2, String action, int index);
    }

    static final String GUIDE_NEAR = "guide_near";
    static final String GUIDE_WEEK = "guide_week";
}
