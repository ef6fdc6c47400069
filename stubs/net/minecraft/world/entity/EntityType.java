// Stand-in for Minecraft's EntityType (not the real class): a kind of entity, how to make one and its
// size; the vanilla types the mod and the stand-ins name are registered under their vanilla ids.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).noSave().noSummon());
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = register("firework_rocket",
            Builder.<FireworkRocketEntity>of(FireworkRocketEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Pig> PIG = register("pig", Builder.<Pig>of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Cow> COW = register("cow", Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Sheep> SHEEP = register("sheep", Builder.<Sheep>of(Sheep::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<Chicken> CHICKEN = register("chicken", Builder.<Chicken>of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F));
    /**
     * Every monster type here creates a plain Monster, and none is fire immune, though the real
     * wither skeleton and ender dragon are; eye height is left at 85% of height, so a zombie gets
     * 1.6575 where vanilla sets 1.74.
     */
    public static final EntityType<Monster> ZOMBIE = monster("zombie", 0.6F, 1.95F);
    public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6F, 1.99F);
    public static final EntityType<Monster> WITHER_SKELETON = monster("wither_skeleton", 0.7F, 2.4F);
    public static final EntityType<Monster> CREEPER = monster("creeper", 0.6F, 1.7F);
    public static final EntityType<Monster> PIGLIN = monster("piglin", 0.6F, 1.95F);
    public static final EntityType<Monster> PIGLIN_BRUTE = monster("piglin_brute", 0.6F, 1.95F);
    public static final EntityType<Monster> ENDER_DRAGON = monster("ender_dragon", 16.0F, 8.0F);
    /**
     * Horses, donkeys, mules, llamas and camels create an anonymous AbstractHorse rather than the
     * vanilla class for each type.
     */
    public static final EntityType<AbstractHorse> HORSE = horse("horse", 1.3964844F, 1.6F);
    public static final EntityType<AbstractHorse> DONKEY = horse("donkey", 1.3964844F, 1.5F);
    public static final EntityType<AbstractHorse> MULE = horse("mule", 1.3964844F, 1.6F);
    public static final EntityType<AbstractHorse> LLAMA = horse("llama", 0.9F, 1.87F);
    public static final EntityType<AbstractHorse> TRADER_LLAMA = horse("trader_llama", 0.9F, 1.87F);
    public static final EntityType<AbstractHorse> CAMEL = horse("camel", 1.7F, 2.375F);
    /**
     * Fox and villager likewise create anonymous Animal and AgeableMob subclasses, not the vanilla
     * classes.
     */
    public static final EntityType<Animal> FOX = register("fox", Builder.<Animal>of((t, l) -> new Animal(t, l) {}, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<AgeableMob> VILLAGER = register("villager", Builder.<AgeableMob>of((t, l) -> new AgeableMob(t, l) {}, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<Allay> ALLAY = register("allay", Builder.<Allay>of(Allay::new, MobCategory.CREATURE).sized(0.35F, 0.6F));
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", Builder.<ItemFrame>of(ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ItemFrame> GLOW_ITEM_FRAME = register("glow_item_frame", Builder.<ItemFrame>of(ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<AbstractMinecart> CHEST_MINECART = register("chest_minecart",
            Builder.<AbstractMinecart>of((t, l) -> new AbstractMinecart(t, l) {}, MobCategory.MISC).sized(0.98F, 0.7F));
    public static final EntityType<AbstractMinecart> HOPPER_MINECART = register("hopper_minecart",
            Builder.<AbstractMinecart>of((t, l) -> new AbstractMinecart(t, l) {}, MobCategory.MISC).sized(0.98F, 0.7F));
    public static final EntityType<Boat> CHEST_BOAT = register("chest_boat", Builder.<Boat>of(Boat::new, MobCategory.MISC).sized(1.375F, 0.5625F));
    public static final EntityType<AbstractArrow> ARROW = register("arrow",
            Builder.<AbstractArrow>of((t, l) -> new AbstractArrow(t, l) {}, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<AbstractArrow> SPECTRAL_ARROW = register("spectral_arrow",
            Builder.<AbstractArrow>of((t, l) -> new AbstractArrow(t, l) {}, MobCategory.MISC).sized(0.5F, 0.5F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize,
                       boolean summon, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
    }

    private static EntityType<Monster> monster(String id, float w, float h) {
        return register(id, Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(w, h));
    }

    private static EntityType<AbstractHorse> horse(String id, float w, float h) {
        return register(id, Builder.<AbstractHorse>of((t, l) -> new AbstractHorse(t, l) {}, MobCategory.CREATURE).sized(w, h));
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> b) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), b.build(id));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    /** A new entity of this type in the level (not yet added to it), or null when it cannot be made. */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public MobCategory getCategory() { return category; }

    public boolean canSerialize() { return serialize; }

    public boolean canSummon() { return summon; }

    public boolean fireImmune() { return fireImmune; }

    public boolean is(TagKey<EntityType<?>> tag) { return tag.contains(getKey(this)); }

    public String getDescriptionId() {
        ResourceLocation id = getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return getDescriptionId(); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;
        private Float eyeHeight;
        private boolean serialize = true, summon = true, fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> sized(float w, float h) { width = w; height = h; return this; }
        public Builder<T> eyeHeight(float e) { eyeHeight = e; return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> noSummon() { summon = false; return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        /**
         * In this stub both values are dropped and nothing stores them, whereas the real builder
         * keeps them as the type's tracking range and update interval.
         */
        public Builder<T> clientTrackingRange(int chunks) { return this; }
        public Builder<T> updateInterval(int ticks) { return this; }

        /**
         * Unlike the real build, which looks up the data-fixer type for the id whenever the type
         * is saved, this stub builds without any check on the id.
         */
        public EntityType<T> build(String id) {
            EntityDimensions d = EntityDimensions.scalable(width, height);
            if (eyeHeight != null) d = d.withEyeHeight(eyeHeight);
            return new EntityType<>(factory, category, d, serialize, summon, fireImmune);
        }
    }
}
