// Stand-in for Minecraft's ItemStack (not the real class): an item, a count and the data components
// set on top of the item's defaults. Saves to NBT as {id, count, components} and travels over the
// network as that NBT, so what is written reads back the same.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** A non-empty stack as the SNBT text of its saved tag, in any serialised form. */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, ItemStack s) {
            if (s.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Empty ItemStack not allowed");
            // Encodes as an SNBT string; Minecraft's codec writes a map with id, count and
            // components fields.
            return com.mojang.serialization.DataResult.success(ops.createString(s.save(null).toString()));
        }

        @Override
        public <T> com.mojang.serialization.DataResult<ItemStack> parse(com.mojang.serialization.DynamicOps<T> ops, T in) {
            return ops.getStringValue(in).result().map(text -> {
                try {
                    return ItemStack.parse(null, net.minecraft.nbt.TagParser.parseTag(text))
                            .map(com.mojang.serialization.DataResult::success)
                            .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown item: " + text));
                } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                    return com.mojang.serialization.DataResult.<ItemStack>error(e::getMessage);
                }
            }).orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Not a string: " + in));
        }
    };

    /** Writes a possibly empty stack: a flag, then the stack's NBT. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, s) -> {
                // Writes a boolean flag and NBT; Minecraft writes a count varint (zero for empty),
                // then the item id and the component patch.
                buf.writeBoolean(!s.isEmpty());
                if (!s.isEmpty()) buf.writeNbt((CompoundTag) s.save(buf.registryAccess()));
            },
            buf -> buf.readBoolean() ? parseOptional(buf.registryAccess(), buf.readNbt()) : EMPTY);

    /** Writes a stack that must not be empty. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, s) -> {
                // Throws IllegalArgumentException; Minecraft throws Netty's EncoderException here
                // and DecoderException when it reads an empty stack.
                if (s.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                OPTIONAL_STREAM_CODEC.encode(buf, s);
            },
            buf -> {
                ItemStack s = OPTIONAL_STREAM_CODEC.decode(buf);
                if (s.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                return s;
            });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    // ---- item and count -------------------------------------------------------------------

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public Holder<Item> getItemHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int n) { if (this != EMPTY) count = n; }

    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public void consume(int n, net.minecraft.world.entity.LivingEntity who) {
        if (who == null || !(who instanceof Player p && p.hasInfiniteMaterials())) shrink(n);
    }

    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, count);
        s.patch.putAll(patch);
        return s;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = copy();
        s.setCount(n);
        return s;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack s = copy();
        setCount(0);
        return s;
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    // ---- matching -------------------------------------------------------------------------

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return tag.contains(BuiltInRegistries.ITEM.getKey(getItem())); }

    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    public boolean is(java.util.function.Predicate<Holder<Item>> test) { return test.test(getItemHolder()); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.getComponents().equals(b.getComponents());
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(ItemStack s) {
        return s == null ? 0 : 31 * System.identityHashCode(s.getItem()) + s.getComponentsPatch().hashCode();
    }

    public static int hashStackList(List<ItemStack> l) {
        int h = 0;
        for (ItemStack s : l) h = h * 31 + hashItemAndComponents(s);
        return h;
    }

    // ---- data components -------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> p = patch.get(type);
        if (p != null) return (T) p.orElse(null);
        return isEmpty() ? null : item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T def) {
        T v = get(type);
        return v != null ? v : def;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        T old = (T) get(type);
        if (value == null) return remove((DataComponentType<? extends T>) type);
        if (Objects.equals(value, item.components().get(type))) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return old;
    }

    public <T> T update(DataComponentType<T> type, T def, UnaryOperator<T> f) {
        return set(type, f.apply(getOrDefault(type, def)));
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T old = get(type);
        if (item.components().has(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    /** The item's defaults with this stack's changes applied. */
    public DataComponentMap getComponents() {
        if (isEmpty()) return DataComponentMap.EMPTY;
        DataComponentMap.Builder b = DataComponentMap.builder().addAll(item.components());
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) setRaw(b, e.getKey(), e.getValue().orElse(null));
        return new EqMap(b.build());
    }

    @SuppressWarnings("unchecked")
    private static <T> void setRaw(DataComponentMap.Builder b, DataComponentType<T> t, Object v) {
        b.set(t, (T) v);
    }

    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) patchRaw(b, e.getKey(), e.getValue());
        return b.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void patchRaw(DataComponentPatch.Builder b, DataComponentType<T> t, Optional<?> v) {
        if (v.isPresent()) b.set(t, (T) v.get());
        else b.remove(t);
    }

    public boolean isComponentsPatchEmpty() { return patch.isEmpty(); }

    public void applyComponents(DataComponentPatch p) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : p.entrySet()) {
            if (e.getValue().isPresent()) setRaw(e.getKey(), e.getValue().get());
            else remove(e.getKey());
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void setRaw(DataComponentType<T> t, Object v) { set(t, (T) v); }

    /** Equality of the resolved component values (the map records compare their backing maps). */
    private record EqMap(DataComponentMap m) implements DataComponentMap {
        @Override public <T> T get(DataComponentType<? extends T> type) { return m.get(type); }

        @Override public Set<DataComponentType<?>> keySet() { return m.keySet(); }

        @Override public boolean equals(Object o) {
            if (!(o instanceof DataComponentMap other) || !other.keySet().equals(keySet())) return false;
            for (DataComponentType<?> t : keySet()) if (!Objects.equals(get(t), other.get(t))) return false;
            return true;
        }

        @Override public int hashCode() {
            Map<DataComponentType<?>, Object> h = new IdentityHashMap<>();
            for (DataComponentType<?> t : keySet()) h.put(t, get(t));
            return h.hashCode();
        }
    }

    // ---- damage ----------------------------------------------------------------------------

    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE); }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }

    public void setDamageValue(int d) { set(DataComponents.DAMAGE, Math.max(0, Math.min(d, getMaxDamage()))); }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    /** NeoForge: a capability of the stack; the stand-in registers no item capability providers. */
    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, Void> capability) { return null; }

    // ---- display and behaviour ---------------------------------------------------------------

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    public Component getHoverName() {
        Component c = get(DataComponents.CUSTOM_NAME);
        if (c != null) return c;
        c = get(DataComponents.ITEM_NAME);
        return c != null ? c : getItem().getName(this);
    }

    public Component getDisplayName() {
        // Plain brackets only; Minecraft also colours the name by rarity, italicises custom names
        // and attaches a hover event showing the item.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public Rarity getRarity() { return getItem().getRarity(this); }

    public boolean hasFoil() {
        Boolean b = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return b != null ? b : getItem().isFoil(this);
    }

    public Optional<TooltipComponent> getTooltipImage() { return getItem().getTooltipImage(this); }

    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }

    public ItemStack getCraftingRemainingItem() { return getItem().getCraftingRemainingItem(this); }

    // ---- saving ------------------------------------------------------------------------------

    /** {id, count, components}; the registries are not needed by the stand-in. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        // No empty check here, unlike Minecraft, which throws IllegalStateException for an empty
        // stack.
        CompoundTag t = (CompoundTag) prefix;
        t.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        t.putInt("count", count);
        if (!patch.isEmpty()) {
            CompoundTag c = new CompoundTag();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
                String id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString();
                if (e.getValue().isPresent()) c.put(id, e.getKey().writeTag(e.getValue().get()));
                else c.put("!" + id, new CompoundTag());
            }
            t.put("components", c);
        }
        return t;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag t) || !t.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        ItemStack s = new ItemStack(item, t.contains("count") ? t.getInt("count") : 1);
        CompoundTag c = t.getCompound("components");
        for (String key : c.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation cid = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = cid == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(cid);
            if (type == null) continue;
            try {
                s.patch.put(type, removed ? Optional.empty() : Optional.ofNullable(type.readTag(c.get(key))));
            } catch (RuntimeException ignored) {
                // unreadable component dropped
            }
        }
        return s.isEmpty() ? Optional.empty() : Optional.of(s);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag == null || tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
