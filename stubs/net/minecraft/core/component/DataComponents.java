// Stand-in for Minecraft's DataComponents (not the real class): the item data component types that
// the mod reads or writes, registered under their vanilla ids, each with its NBT conversion.
package net.minecraft.core.component;

import com.google.gson.JsonParser;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            c -> c.copyTag(), t -> CustomData.of((CompoundTag) t));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", IntTag::valueOf, DataComponents::num);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", IntTag::valueOf, DataComponents::num);
    public static final DataComponentType<Integer> DAMAGE = register("damage", IntTag::valueOf, DataComponents::num);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            DataComponents::text, DataComponents::text);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name",
            DataComponents::text, DataComponents::text);
    public static final DataComponentType<ItemLore> LORE = register("lore", l -> {
        ListTag list = new ListTag();
        for (Component c : l.lines()) list.add(text(c));
        return list;
    }, t -> {
        List<Component> lines = new ArrayList<>();
        for (Tag x : (ListTag) t) lines.add(text(x));
        return new ItemLore(lines);
    });
    public static final DataComponentType<net.minecraft.world.item.Rarity> RARITY = register("rarity",
            r -> StringTag.valueOf(r.name().toLowerCase(java.util.Locale.ROOT)),
            t -> net.minecraft.world.item.Rarity.valueOf(t.getAsString().toUpperCase(java.util.Locale.ROOT)));
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> ENCHANTMENTS = register(
            "enchantments", e -> {
                CompoundTag t = new CompoundTag();
                // Levels are written as a flat compound of id to level. Minecraft writes them
                // under a levels key beside show_in_tooltip, though it also reads the flat form.
                e.levels().forEach(t::putInt);
                return t;
            }, x -> {
                CompoundTag t = (CompoundTag) x;
                java.util.Map<String, Integer> m = new java.util.LinkedHashMap<>();
                for (String k : t.getAllKeys()) m.put(k, t.getInt(k));
                return new net.minecraft.world.item.enchantment.ItemEnchantments(m);
            });
    public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost", IntTag::valueOf, DataComponents::num);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override",
            ByteTag::valueOf, t -> ((NumericTag) t).getAsByte() != 0);
    public static final DataComponentType<FoodProperties> FOOD = register("food", f -> {
        CompoundTag t = new CompoundTag();
        t.putInt("nutrition", f.nutrition());
        t.putFloat("saturation", f.saturation());
        t.putBoolean("can_always_eat", f.canAlwaysEat());
        t.putFloat("eat_seconds", f.eatSeconds());
        f.usingConvertsTo().ifPresent(s -> t.put("using_converts_to", s.save(null)));
        ListTag effects = new ListTag();
        for (FoodProperties.PossibleEffect e : f.effects()) {
            CompoundTag et = new CompoundTag();
            et.put("effect", e.effect().save());
            et.putFloat("probability", e.probability());
            effects.add(et);
        }
        t.put("effects", effects);
        return t;
    }, x -> {
        CompoundTag t = (CompoundTag) x;
        List<FoodProperties.PossibleEffect> effects = new ArrayList<>();
        ListTag l = t.getList("effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < l.size(); i++) {
            MobEffectInstance e = MobEffectInstance.load(l.getCompound(i).getCompound("effect"));
            if (e != null) effects.add(new FoodProperties.PossibleEffect(e, l.getCompound(i).getFloat("probability")));
        }
        Optional<ItemStack> conv = t.contains("using_converts_to")
                ? ItemStack.parse(null, t.getCompound("using_converts_to")) : Optional.empty();
        // A missing eat_seconds reads as 0 here, where Minecraft's codec defaults it to 1.6.
        return new FoodProperties(t.getInt("nutrition"), t.getFloat("saturation"), t.getBoolean("can_always_eat"),
                t.getFloat("eat_seconds"), conv, effects);
    });
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles",
            c -> stacks(c.getItems()), t -> ChargedProjectiles.of(stacks(t)));
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents", b -> {
        List<ItemStack> l = new ArrayList<>();
        b.items().forEach(l::add);
        return stacks(l);
    }, t -> new BundleContents(stacks(t)));
    /**
     * Values here are full MobEffectInstance lists. Minecraft's component holds
     * SuspiciousStewEffects, whose entries are an effect and a duration.
     */
    public static final DataComponentType<List<MobEffectInstance>> SUSPICIOUS_STEW_EFFECTS = register(
            "suspicious_stew_effects", l -> {
                ListTag list = new ListTag();
                for (MobEffectInstance e : l) list.add(e.save());
                return list;
            }, t -> {
                List<MobEffectInstance> out = new ArrayList<>();
                for (Tag x : (ListTag) t) {
                    MobEffectInstance e = MobEffectInstance.load((CompoundTag) x);
                    if (e != null) out.add(e);
                }
                return List.copyOf(out);
            });
    public static final DataComponentType<Fireworks> FIREWORKS = register("fireworks", f -> {
        CompoundTag t = new CompoundTag();
        t.putByte("flight_duration", (byte) f.flightDuration());
        ListTag l = new ListTag();
        for (FireworkExplosion e : f.explosions()) {
            CompoundTag et = new CompoundTag();
            // The shape is stored by numeric id here, while Minecraft's codec writes it by its
            // name, such as small_ball.
            et.putInt("shape", e.shape().getId());
            et.putIntArray("colors", e.colors().toIntArray());
            et.putIntArray("fade_colors", e.fadeColors().toIntArray());
            et.putBoolean("has_trail", e.hasTrail());
            et.putBoolean("has_twinkle", e.hasTwinkle());
            l.add(et);
        }
        t.put("explosions", l);
        return t;
    }, x -> {
        CompoundTag t = (CompoundTag) x;
        List<FireworkExplosion> l = new ArrayList<>();
        ListTag el = t.getList("explosions", Tag.TAG_COMPOUND);
        for (int i = 0; i < el.size(); i++) {
            CompoundTag et = el.getCompound(i);
            l.add(new FireworkExplosion(FireworkExplosion.Shape.byId(et.getInt("shape")),
                    new IntArrayList(et.getIntArray("colors")), new IntArrayList(et.getIntArray("fade_colors")),
                    et.getBoolean("has_trail"), et.getBoolean("has_twinkle")));
        }
        return new Fireworks(t.getByte("flight_duration"), l);
    });
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = register("banner_patterns", b -> {
        ListTag l = new ListTag();
        for (BannerPatternLayers.Layer layer : b.layers()) {
            CompoundTag t = new CompoundTag();
            // A layer stores the pattern's asset id and translation key and is read back as a
            // direct holder. Minecraft writes a registered pattern by its registry id and reads it
            // back as a registry reference.
            t.putString("pattern", layer.pattern().value().assetId().toString());
            t.putString("translation_key", layer.pattern().value().translationKey());
            t.putString("color", layer.color().getName());
            l.add(t);
        }
        return l;
    }, x -> {
        List<BannerPatternLayers.Layer> layers = new ArrayList<>();
        for (Tag e : (ListTag) x) {
            CompoundTag t = (CompoundTag) e;
            BannerPattern p = new BannerPattern(ResourceLocation.parse(t.getString("pattern")), t.getString("translation_key"));
            // An unknown color name becomes white here, where Minecraft's DyeColor codec rejects
            // it.
            layers.add(new BannerPatternLayers.Layer(Holder.direct(p), DyeColor.byName(t.getString("color"), DyeColor.WHITE)));
        }
        return new BannerPatternLayers(layers);
    });
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data",
            c -> c.copyTag(), t -> CustomData.of((CompoundTag) t));
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", c -> {
        ListTag l = new ListTag();
        List<ItemStack> slots = c.slots();
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.putInt("slot", i);
            t.put("item", slots.get(i).save(null));
            l.add(t);
        }
        return l;
    }, x -> {
        List<ItemStack> slots = new ArrayList<>();
        for (Tag e : (ListTag) x) {
            CompoundTag t = (CompoundTag) e;
            int slot = t.getInt("slot");
            while (slots.size() <= slot) slots.add(ItemStack.EMPTY);
            slots.set(slot, ItemStack.parseOptional(null, t.getCompound("item")));
        }
        return ItemContainerContents.fromItems(slots);
    });

    private static <T> DataComponentType<T> register(String id, Function<T, Tag> write, Function<Tag, T> read) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(id),
                new DataComponentType<>(write, read));
    }

    private static Integer num(Tag t) { return ((NumericTag) t).getAsInt(); }

    private static Tag text(Component c) { return StringTag.valueOf(ComponentSerialization.toJson(c).toString()); }

    private static Component text(Tag t) { return ComponentSerialization.fromJson(JsonParser.parseString(t.getAsString())); }

    private static ListTag stacks(List<ItemStack> items) {
        ListTag l = new ListTag();
        for (ItemStack s : items) if (!s.isEmpty()) l.add(s.save(null));
        return l;
    }

    private static List<ItemStack> stacks(Tag t) {
        List<ItemStack> l = new ArrayList<>();
        for (Tag x : (ListTag) t) l.add(ItemStack.parseOptional(null, (CompoundTag) x));
        return l;
    }
}
