// Stand-in for Diorama's LayerContent (not the real class): the markers and lines one map layer shows.
package dev.diorama.api;

import java.util.ArrayList;
import java.util.List;

public record LayerContent(List<Marker> markers, List<MapLine> lines) {
    public static final LayerContent EMPTY = new LayerContent(List.of(), List.of());

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Marker> markers = new ArrayList<>();
        private final List<MapLine> lines = new ArrayList<>();

        private Builder() {
        }

        public Builder add(Marker marker) {
            markers.add(marker);
            return this;
        }

        public Builder add(MapLine line) {
            lines.add(line);
            return this;
        }

        public LayerContent build() {
            return new LayerContent(List.copyOf(markers), List.copyOf(lines));
        }
    }
}
