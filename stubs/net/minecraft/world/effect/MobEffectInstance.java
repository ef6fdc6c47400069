// Stand-in for Minecraft's MobEffectInstance (not the real class): an effect on an entity with its
// remaining duration and amplifier; saved as {id, duration, amplifier, ...}.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() { return effect; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    public boolean isAmbient() { return ambient; }

    public boolean isVisible() { return visible; }

    public boolean showIcon() { return showIcon; }

    public boolean isInfiniteDuration() { return duration == -1; }

    /** One tick less; false once it has run out. */
    public boolean tick() {
        // The game's tick also applies the effect to its entity and can swap in a hidden effect
        // when time runs out; this stub only counts down.
        if (isInfiniteDuration()) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    public Tag save() {
        CompoundTag t = new CompoundTag();
        t.putString("id", effect.getRegisteredName());
        t.putInt("duration", duration);
        t.putByte("amplifier", (byte) amplifier);
        t.putBoolean("ambient", ambient);
        t.putBoolean("show_particles", visible);
        t.putBoolean("show_icon", showIcon);
        return t;
    }

    /** The effect saved in the tag, or null when its id is unknown. */
    public static MobEffectInstance load(CompoundTag t) {
        ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
        if (id == null) return null;
        return BuiltInRegistries.MOB_EFFECT.getHolder(id)
                .map(h -> new MobEffectInstance(h, t.getInt("duration"), t.getByte("amplifier"), t.getBoolean("ambient"),
                        !t.contains("show_particles") || t.getBoolean("show_particles"),
                        !t.contains("show_icon") || t.getBoolean("show_icon")))
                .orElse(null);
    }

    @Override
    public String toString() { return effect.getRegisteredName() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
