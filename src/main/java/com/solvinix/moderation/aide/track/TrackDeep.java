package com.solvinix.moderation.aide.track;

import com.solvinix.moderation.BackpackCompat;
import com.solvinix.moderation.DeathLogService;
import com.solvinix.moderation.aide.AideGear;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Comptage profond des items : tout item rangé DANS un autre item est compté, et la liste
 * « deep » d'un snapshot joueur reçoit chaque item imbriqué.
 *
 * <p>Un seul parcours, {@link #contents}, pour les deux usages : composants de données qui
 * contiennent des items (conteneur, sac, projectiles chargés, handler, stack ou accesseur
 * d'ItemStack), inventaires des backpacks, et à défaut la capacité {@code ItemHandler} des
 * items non vanilla sans composant de contenu. Profondeur bornée à 6.
 */
public final class TrackDeep {

  private TrackDeep() {}

  static final int MAX_DEPTH = 6;

  /** Composants qui ressemblent à des contenus mais n'en sont pas (filtres, télécommandes). */
  private static final Set<String> GHOSTS = Set.of("create:filter_items",
      "create:linked_controller_items");

  /** Verdict mis en cache par type de composant : stocke-t-il des items ? */
  private static final Map<DataComponentType<?>, Boolean> CONTENT_TYPES = new IdentityHashMap<>();

  /** Accesseur d'ItemStack d'une valeur de composant, mis en cache par classe (null si aucun). */
  private static final Map<Class<?>, Method> ITEM_GETTERS = new IdentityHashMap<>();

  /** sophisticatedcore:storage_uuid résolu à la première demande, mis en cache. */
  private static Object storageUuidType;
  private static boolean storageUuidLooked;

  static Object storageUuidType() {
    if (!storageUuidLooked) {
      storageUuidLooked = true;
      storageUuidType = BuiltInRegistries.DATA_COMPONENT_TYPE
          .get(ResourceLocation.parse("sophisticatedcore:storage_uuid"));
    }
    return storageUuidType;
  }

  /**
   * The verdict is cached per component type from the first value seen. Later values of that type
   * get the same answer whatever their class. Ghost ids are always false.
   */
  static boolean isContents(DataComponentType<?> t, Object v) {
    Boolean known = CONTENT_TYPES.get(t);
    if (known != null) return known;
    boolean c = false;
    ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(t);
    // A type with no registry id is still tested on its value.
    if (id == null || !GHOSTS.contains(id.toString())) {
      c = v instanceof ItemContainerContents || v instanceof BundleContents
          || v instanceof ChargedProjectiles || v instanceof IItemHandler
          || v instanceof ItemStack || itemGetter(v.getClass()) != null;
    }
    CONTENT_TYPES.put(t, c);
    return c;
  }

  private static Method itemGetter(Class<?> c) {
    if (ITEM_GETTERS.containsKey(c)) return ITEM_GETTERS.get(c);
    Method found = null;
    // The first public instance method, in this name order, returning exactly ItemStack is chosen.
    // A class with none is cached as null.
    for (String name : new String[] {"copy", "getStack", "stack"}) {
      try {
        Method m = c.getMethod(name);
        if (m.getReturnType() == ItemStack.class && !Modifier.isStatic(m.getModifiers())) {
          found = m;
          break;
        }
      } catch (NoSuchMethodException | SecurityException ignored) {
      }
    }
    ITEM_GETTERS.put(c, found);
    return found;
  }

  /** Émet les items stockés directement dans 's', quelle que soit la forme de stockage. */
  static void contents(ItemStack s, HolderLookup.Provider reg, Set<UUID> seen,
      Consumer<ItemStack> out) {
    boolean any = false;
    for (var e : s.getComponentsPatch().entrySet()) {
      // An empty Optional in the patch marks a removed component and holds no items.
      if (e.getValue().isEmpty()) continue;
      Object v = e.getValue().get();
      if (!isContents(e.getKey(), v)) continue;
      any = true;
      if (v instanceof ItemContainerContents c) {
        for (ItemStack in : c.nonEmptyItems()) out.accept(in);
      } else if (v instanceof BundleContents b) {
        for (ItemStack in : b.items()) out.accept(in);
      } else if (v instanceof ChargedProjectiles cp) {
        for (ItemStack in : cp.getItems()) out.accept(in);
      } else if (v instanceof IItemHandler h) {
        handler(h, out);
      } else if (v instanceof ItemStack in) {
        out.accept(in);
      } else {
        Method m = itemGetter(v.getClass());
        try {
          if (m != null && m.invoke(v) instanceof ItemStack inner) out.accept(inner);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
      }
    }
    // Backpacks are read even when a content component was already found. The shared 'seen' set
    // makes one storage id count only once per walk. A backpack without a storage id adds nothing
    // beyond its components.
    if (BackpackCompat.kindOf(s) != null) {
      // Backpack : inventaire principal et upgrades, une seule fois par identifiant de stockage.
      UUID id = BackpackCompat.storageUuid(s);
      if (id == null || !seen.add(id)) return;
      handler(BackpackCompat.inventory(s, reg), out);
      handler(BackpackCompat.upgrades(s, reg), out);
    } else if (!any && !"minecraft".equals(BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace())) {
      // Item non vanilla sans composant de contenu : on interroge sa capacité ItemHandler.
      try {
        handler(s.getCapability(Capabilities.ItemHandler.ITEM), out);
      } catch (RuntimeException ignored) {
      }
    }
  }

  private static void handler(IItemHandler h, Consumer<ItemStack> out) {
    if (h == null) return;
    for (int i = 0; i < h.getSlots(); i++) {
      ItemStack in = h.getStackInSlot(i);
      if (!in.isEmpty()) out.accept(in);
    }
  }

  /** Compte un item et tout ce qu'il contient, récursivement (contenu unitaire × multiplicité). */
  static void stack(Counts c, ItemStack s, int mult, int depth, Set<UUID> seen,
      HolderLookup.Provider reg) {
    if (s == null || s.isEmpty()) return;
    // Example: a stack of 2 containers each holding 10 stone counts 20 stone.
    c.add(ItemKey.of(s), s, s.getCount() * mult);
    // The top item is depth 0, so contents are read down to depth 6 and anything deeper is
    // ignored.
    if (depth >= MAX_DEPTH) return;
    int m = s.getCount() * mult;
    contents(s, reg, seen, in -> stack(c, in, m, depth + 1, seen, reg));
  }

  /** Contenu complet d'un item isolé. */
  static Counts of(ItemStack s, HolderLookup.Provider reg) {
    Counts c = new Counts();
    stack(c, s, 1, 0, new HashSet<>(), reg);
    return c;
  }

  /** Compte chaque emplacement d'un container vanilla et ce que ses items contiennent. */
  static void container(Counts c, Container ct, Set<UUID> seen, HolderLookup.Provider reg) {
    for (int i = 0; i < ct.getContainerSize(); i++) stack(c, ct.getItem(i), 1, 0, seen, reg);
  }

  static void handler(Counts c, IItemHandler h, Set<UUID> seen,
      HolderLookup.Provider reg) {
    if (h == null) return;
    for (int i = 0; i < h.getSlots(); i++) stack(c, h.getStackInSlot(i), 1, 0, seen, reg);
  }

  /** Inventaire joueur complet en profondeur : emplacements + ender + curios + curseur + crafting. */
  static Counts player(ServerPlayer p) {
    HolderLookup.Provider reg = p.registryAccess();
    Counts c = new Counts();
    Set<UUID> seen = new HashSet<>();
    Inventory inv = p.getInventory();
    for (ItemStack s : inv.items) stack(c, s, 1, 0, seen, reg);
    for (ItemStack s : inv.armor) stack(c, s, 1, 0, seen, reg);
    for (ItemStack s : inv.offhand) stack(c, s, 1, 0, seen, reg);
    container(c, p.getEnderChestInventory(), seen, reg);
    // 'seen' is shared across the whole player, so a backpack found in several places counts once.
    DeathLogService.curios(p, (slot, cosmetic, h) -> handler(c, h, seen, reg));
    // The cursor stack and the 2x2 crafting grid are also counted. deepSlots does not include
    // them.
    stack(c, p.containerMenu.getCarried(), 1, 0, seen, reg);
    container(c, p.inventoryMenu.getCraftSlots(), seen, reg);
    return c;
  }

  /**
   * Ajoute à un snapshot joueur chaque item imbriqué dans l'inventaire, l'ender chest et les
   * curios : emplacement deep:N (N = profondeur), CompoundTag avec count = quantité × multiplicité.
   * Un emplacement meta:deep final marque le snapshot comme profond.
   */
  public static void deepSlots(ServerPlayer p, List<AideGear.Slot> slots) {
    HolderLookup.Provider reg = p.registryAccess();
    Set<UUID> seen = new HashSet<>();
    List<ItemStack> tops = new ArrayList<>();
    Inventory inv = p.getInventory();
    tops.addAll(inv.items);
    tops.addAll(inv.armor);
    tops.addAll(inv.offhand);
    for (int i = 0; i < p.getEnderChestInventory().getContainerSize(); i++)
      tops.add(p.getEnderChestInventory().getItem(i));
    DeathLogService.curios(p, (slot, cosmetic, h) -> {
      for (int j = 0; j < h.getSlots(); j++) tops.add(h.getStackInSlot(j));
    });
    // Held in an array so the lambda can increment it.
    int[] idx = {0}; // index unique de chaque emplacement deep
    for (ItemStack top : tops) {
      if (top.isEmpty()) continue;
      // Top items start at depth 1, so nested items are labelled deep:1 to deep:6.
      nested(top, 1, 1, seen, reg, slots, idx);
    }
    CompoundTag mark = new CompoundTag();
    // An air entry in slot 0 carries no item; it only marks the snapshot as deep.
    mark.putString("id", "minecraft:air");
    slots.add(new AideGear.Slot("meta:deep", 0, mark));
  }

  private static void nested(ItemStack s, int mult, int depth, Set<UUID> seen,
      HolderLookup.Provider reg, List<AideGear.Slot> slots, int[] idx) {
    if (depth > MAX_DEPTH) return;
    int m = s.getCount() * mult;
    contents(s, reg, seen, in -> {
      CompoundTag tag = save(in, reg);
      if (tag != null) {
        // Example: 2 bundles each holding 5 arrows give count 10.
        tag.putInt("count", in.getCount() * m);
        slots.add(new AideGear.Slot("deep:" + depth, idx[0]++, tag));
      }
      // The walk goes deeper even when this item failed to serialise, so its contents are still
      // listed.
      nested(in, m, depth + 1, seen, reg, slots, idx);
    });
  }

  /** Sérialisation vanilla ; en cas d'échec, retente sur une copie unitaire puis remet le count. */
  static CompoundTag save(ItemStack s, HolderLookup.Provider reg) {
    try {
      Tag t = s.save(reg);
      return t instanceof CompoundTag c ? c : null;
    } catch (RuntimeException e) {
      try {
        // Retrying at count 1 covers a count the codec rejects, and the real count is then written
        // back by hand.
        Tag t = s.copyWithCount(1).save(reg);
        CompoundTag c = t instanceof CompoundTag compound ? compound : null;
        if (c != null) c.putInt("count", s.getCount());
        return c;
      } catch (RuntimeException ex) {
        return null;
      }
    }
  }
}
