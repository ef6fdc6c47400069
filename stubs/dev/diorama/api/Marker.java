// Stand-in for Diorama's Marker (not the real class): a point on the map with an icon, colour, size and label.
package dev.diorama.api;

public record Marker(DimensionId dimension, double x, double y, double z, ResourceId icon, int rgb, int size,
        String label) {

    public static Builder builder(DimensionId dimension, double x, double y, double z) {
        return new Builder(dimension, x, y, z);
    }

    public static final class Builder {
        private final DimensionId dimension;
        private final double x;
        private final double y;
        private final double z;
        private ResourceId icon;
        private int rgb = 0xFFFFFF;
        private int size = 8;
        private String label = "";

        private Builder(DimensionId dimension, double x, double y, double z) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public Builder icon(ResourceId icon) {
            this.icon = icon;
            return this;
        }

        public Builder rgb(int rgb) {
            this.rgb = rgb;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Marker build() {
            return new Marker(dimension, x, y, z, icon, rgb, size, label);
        }
    }
}
