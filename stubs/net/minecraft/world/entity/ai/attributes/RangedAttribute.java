// Stand-in for Minecraft's RangedAttribute (not the real class): an attribute clamped to min..max.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;

    /**
     * Bounds and default go unchecked, unlike Minecraft, which throws if min exceeds max or the
     * default lies outside them.
     */
    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        this.minValue = min;
        this.maxValue = max;
    }

    public double getMinValue() { return minValue; }

    public double getMaxValue() { return maxValue; }

    @Override
    public double sanitizeValue(double v) { return Double.isNaN(v) ? minValue : Math.max(minValue, Math.min(maxValue, v)); }
}
