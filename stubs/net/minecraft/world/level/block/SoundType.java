// Stand-in for Minecraft's SoundType (not the real class): a block's sounds (not played by the
// stand-in), with volume and pitch.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, SoundEvents.WOOD_STEP);
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F, SoundEvents.GRAVEL_STEP);
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F, SoundEvents.GRASS_STEP);
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, SoundEvents.STONE_STEP);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, SoundEvents.STONE_STEP);
    /**
     * Glass uses the stone step sound here; Minecraft's GLASS has glass sounds.
     */
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, SoundEvents.STONE_STEP);
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F, SoundEvents.WOOL_STEP);

    private final float volume;
    private final float pitch;
    private final SoundEvent stepSound;

    /**
     * Holds only a step sound; Minecraft's SoundType also has break, place, hit and fall sounds.
     */
    public SoundType(float volume, float pitch, SoundEvent stepSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.stepSound = stepSound;
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getStepSound() { return stepSound; }
}
