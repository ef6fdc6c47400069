// Stand-in for Diorama's MapLine (not the real class): a polyline on the map with a colour and width.
package dev.diorama.api;

import java.util.ArrayList;
import java.util.List;

public record MapLine(DimensionId dimension, List<double[]> points, int rgb, int width) {

    public int pointCount() {
        return points.size();
    }

    public static Builder builder(DimensionId dimension) {
        return new Builder(dimension);
    }

    public static final class Builder {
        private final DimensionId dimension;
        private final List<double[]> points = new ArrayList<>();
        private int rgb = 0xFFFFFF;
        private int width = 1;

        private Builder(DimensionId dimension) {
            this.dimension = dimension;
        }

        public Builder rgb(int rgb) {
            this.rgb = rgb;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder point(double x, double y, double z) {
            points.add(new double[]{x, y, z});
            return this;
        }

        public MapLine build() {
            return new MapLine(dimension, List.copyOf(points), rgb, width);
        }
    }
}
