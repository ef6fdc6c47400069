package com.solvinix.compat.diorama;

import com.solvinix.network.map.MapLayerPacket;

import dev.diorama.api.DimensionId;
import dev.diorama.api.LayerContent;
import dev.diorama.api.MapLine;
import dev.diorama.api.Marker;
import dev.diorama.api.ResourceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Translate the server map payload into Diorama layer content: places become markers, each town becomes a
 * circle of line segments plus a name marker.
 *
 * <p>Content is spread over layers within per-layer caps. Places are added before towns, so when the layers
 * fill up it is towns that get dropped.
 */
final class DioramaLayerContent {

    /**
     * Static helpers only; never instantiated.
     */
    private DioramaLayerContent() {
    }

    // Icon ids the renderer looks up.
    static final ResourceId SPAWN = ResourceId.of("diorama", "home");
    static final ResourceId SHOP = ResourceId.of("diorama", "villagers");
    static final ResourceId EVENT_PLACE = ResourceId.of("ranks", "map/event_place");
    static final ResourceId AERODROME = ResourceId.of("ranks", "map/aerodrome");
    static final ResourceId MINING = ResourceId.of("ranks", "map/mining_portal");
    static final ResourceId DUNGEON = ResourceId.of("ranks", "map/dungeon_portal");
    static final ResourceId EVENT = ResourceId.of("ranks", "map/event");

    // Marker colours.
    static final int RGB_SPAWN = 0xF2C14E;
    static final int RGB_SHOP = 0x46A758;
    static final int RGB_STAFF = 0xFF9A3C;
    static final int RGB_AIR = 0x6FB6E0;
    static final int RGB_MINING = 0x248C7A;
    static final int RGB_DUNGEON = 0xCC7A1C;
    static final int RGB_UNKNOWN = 0xAAAAAA;

    /**
     * Spreads markers and lines over at most {@code maxLayers} layers, moving on to the next layer when the
     * per-layer caps (1024 markers, 1024 lines, 4096 points) are reached; what overflows the last layer is dropped.
     */
    private static final class Packer {

        final int maxLayers;

        final List<LayerContent.Builder> builders = new ArrayList<>();

        // Marker count, line count and vertex count placed on each layer so far.
        final List<int[]> counts = new ArrayList<>();

        /**
         * Layer currently being filled by markers and by lines. The two advance on their own and
         * only move forward, so a later small item never goes back into an earlier layer.
         */
        int markerLayer;
        int lineLayer;

        Packer(int maxLayers) {
            this.maxLayers = maxLayers;
        }

        /**
         * Creates empty builders up to and including the given layer. Returns false past
         * maxLayers, so with maxLayers 0 nothing is ever added and build returns an empty list.
         */
        private boolean ensure(int layer) {
            if (layer >= maxLayers) {
                return false;
            }

            while (builders.size() <= layer) {
                builders.add(LayerContent.builder());
                counts.add(new int[3]);
            }

            return true;
        }

        void add(Marker m) {
            if (!ensure(markerLayer)) {
                return; // past the last layer: what overflows is dropped
            }

            // Checked before adding, so the 1025th marker opens the next layer. A freshly opened
            // layer is empty, so one step forward is enough.
            if (counts.get(markerLayer)[0] >= 1024) {
                markerLayer++;
                if (!ensure(markerLayer)) {
                    return;
                }
            }

            builders.get(markerLayer).add(m);
            counts.get(markerLayer)[0]++;
        }

        void add(MapLine l) {
            if (!ensure(lineLayer)) {
                return;
            }

            int[] c = counts.get(lineLayer);
            // A line that would take the layer past 4096 points moves on whole rather than being
            // split. For example, a layer holding 4080 points cannot take a 33-point circle,
            // because 4080 + 33 = 4113.
            if (c[1] >= 1024 || c[2] + l.pointCount() > 4096) {
                lineLayer++;
                if (!ensure(lineLayer)) {
                    return;
                }
                c = counts.get(lineLayer);
            }

            builders.get(lineLayer).add(l);
            c[1]++;
            c[2] += l.pointCount();
        }

        List<LayerContent> build() {
            List<LayerContent> out = new ArrayList<>(builders.size());
            for (LayerContent.Builder b : builders) {
                out.add(b.build());
            }
            return out;
        }
    }

    /**
     * Returns one content per layer used, at most maxLayers of them. Entries whose dimension is
     * null, empty or not a valid id are skipped.
     */
    static List<LayerContent> build(
            List<MapLayerPacket.Town> towns, List<MapLayerPacket.Place> places, boolean fr, int maxLayers) {
        Packer pk = new Packer(maxLayers);
        // Caches each dimension string once per build, including ids that failed to parse.
        Map<String, DimensionId> dims = new HashMap<>();

        // Places first, so towns are what gets dropped when the layers fill up.
        for (MapLayerPacket.Place p : places) {
            DimensionId dim = dim(dims, p.dim());
            if (dim == null) {
                continue;
            }

            pk.add(place(p, dim, fr));
        }

        for (MapLayerPacket.Town t : towns) {
            DimensionId dim = dim(dims, t.dim());
            if (dim == null) {
                continue;
            }

            // Keeps only the RGB bits and drops any alpha from the packet colour.
            int rgb = t.rgb() & 0xFFFFFF;
            // The +0.5 centres the circle and label on the town's block.
            double cx = t.x() + 0.5;
            double cz = t.z() + 0.5;
            // The radius is clamped to 4..256, so 1000 draws as 256 and 0 as 4.
            int r = Math.max(4, Math.min(256, t.radius()));
            // Only draw the circle when all its points stay inside the world coordinate bound.
            if (Math.abs(cx) + r < 30_000_000 && Math.abs(cz) + r < 30_000_000) {
                pk.add(circle(dim, cx, t.y(), cz, r, rgb));
            }

            // The name marker sits one block above the town, and is added even when the circle was
            // left out.
            Marker.Builder name = Marker.builder(dim, cx, t.y() + 1, cz)
                    .rgb(rgb)
                    .size(5);
            String label = label(t.name());
            if (!label.isEmpty()) {
                name.label(label);
            }

            pk.add(name.build());
        }

        return pk.build();
    }

    private static MapLine circle(DimensionId dim, double cx, double y, double cz, int r, int rgb) {
        // Sides grow with the radius: r=20 gives 16, r=40 gives 24 and r=100 gives 32. That makes
        // at most 33 points per circle.
        int sides = r <= 24 ? 16 : r <= 48 ? 24 : 32;
        MapLine.Builder b = MapLine.builder(dim).rgb(rgb).width(2);
        for (int i = 0; i <= sides; i++) { // <= closes the ring
            // The i % sides makes the last point exactly the first one (angle 0) rather than a
            // rounded 2π.
            double a = (i % sides) * (Math.PI * 2 / sides);
            b.point(cx + Math.cos(a) * r, y, cz + Math.sin(a) * r);
        }

        return b.build();
    }

    private static Marker place(MapLayerPacket.Place p, DimensionId dim, boolean fr) {
        Marker.Builder b = Marker.builder(dim, p.x() + 0.5, p.y() + 1, p.z() + 0.5);
        String name = label(p.name());
        // Portal labels depend on the side: from the overworld they read "To ...", elsewhere "...
        // portal".
        boolean overworld = DimensionId.OVERWORLD.equals(dim);
        switch (p.kind()) {
            case 0 -> b.icon(SPAWN).rgb(RGB_SPAWN).label("Spawn");
            case 1 ->
                b.icon(SHOP).rgb(RGB_SHOP).label(name.isEmpty() ? (fr ? "Boutique" : "Shop") : name);
            case 2 ->
                b.icon(EVENT_PLACE).rgb(RGB_STAFF).label(name.isEmpty() ? (fr ? "Lieu d'event" : "Event place") : name);
            case 3 ->
                b.icon(AERODROME).rgb(RGB_AIR).label(name.isEmpty() ? (fr ? "Aerodrome" : "Airfield") : name);
            case 4 ->
                b.icon(MINING).rgb(RGB_MINING)
                        .label(overworld ? (fr ? "Vers Mining World" : "To Mining World")
                                : (fr ? "Portail Mining World" : "Mining World portal"));
            case 5 ->
                b.icon(DUNGEON).rgb(RGB_DUNGEON)
                        .label(overworld ? (fr ? "Vers Dungeon World" : "To Dungeon World")
                                : (fr ? "Portail Dungeon World" : "Dungeon World portal"));
            case 6 ->
                b.icon(EVENT).rgb(RGB_STAFF).size(13).label(name.isEmpty() ? "Event" : name);
            // Unknown kind: a neutral dot keeps the place on the map with its name.
            default -> b.rgb(RGB_UNKNOWN).label(name);
        }

        return b.build();
    }

    private static DimensionId dim(Map<String, DimensionId> cache, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }

        // containsKey rather than a null check from get, since invalid ids are cached as null.
        if (cache.containsKey(id)) {
            return cache.get(id);
        }

        DimensionId d;
        try {
            d = DimensionId.of(id);
        } catch (IllegalArgumentException bad) {
            d = null; // an invalid id only skips its entries
        }

        cache.put(id, d);
        return d;
    }

    /** Formatting codes and control characters stripped, length capped. */
    static String label(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }

        StringBuilder b = new StringBuilder(Math.min(s.length(), 40));
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00A7') {
                i++; // formatting code: drop it and the character after it
                continue;
            }

            // Characters below U+0020 (tabs, newlines and other C0 controls) are dropped.
            if (c >= 0x20) {
                b.append(c);
            }
        }

        String t = b.toString().strip();
        // Caps the label at 32 chars, stripping again so the cut never leaves a trailing space.
        return t.length() <= 32 ? t : t.substring(0, 32).strip();
    }
}
