package com.solvinix.moderation.aide.track;

import com.solvinix.Ranks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Suivi des commandes Stock Keeper de Create pendant une assistance. Deux chemins :
 *
 * <ul>
 *   <li><b>Chemin joueur</b> — le packet de requête est lu par réflexion (champs "pos" et
 *       "encodeRequester") : la commande passée par un joueur sous assistance est mémorisée
 *       jusqu'à sa transmission, et la programmation d'un demandeur redstone est refusée.
 *   <li><b>Transmission</b> — {@link #broadcast} est appelée à l'envoi de chaque commande :
 *       elle l'attribue au joueur mémorisé, sinon la journalise comme commande automatique
 *       pour toute session dont la zone contient le bloc.
 * </ul>
 */
public final class StockOrders {

  private StockOrders() {}

  // ---- Chemin joueur -----------------------------------------------------------------

  /**
   * Avant exécution du packet : lit la requête par réflexion, mémorise la commande d'un joueur
   * sous assistance et refuse le demandeur redstone sous assistance (true = annulé).
   */
  public static boolean orderPacket(ServerPlayer p, Object packet) {
    // Clears any pending order first, so a packet that remembers nothing never inherits an older
    // player's order. This happens even when tracking is inactive or the player is null.
    end();
    if (!AideTrack.active() || p == null) return false;
    try {
      Object pos = value(packet, "pos");
      BlockPos at = pos instanceof BlockPos b ? b : null;
      // Boolean.TRUE.equals treats a missing or null field as false.
      boolean programmed = Boolean.TRUE.equals(value(packet, "encodeRequester"));
      // The refusal comes before remembering, so programming a requester is never also recorded as
      // a player order.
      if (programmed) return refuseRequester(p);
      // Without a position nothing is remembered, and broadcast then logs the order as automatic.
      if (at != null) begin(p, p.level(), at, "commande Stock Keeper");
    } catch (RuntimeException e) {
      // Reflection failures are only logged; the packet still goes through because false is
      // returned.
      Ranks.LOGGER.warn("Aide track stock order hook failed", e);
    }
    return false;
  }

  /** Configuration d'un demandeur redstone : refusée sous assistance (true = annulé). */
  public static boolean requesterConfig(ServerPlayer p) {
    return AideTrack.active() && p != null && refuseRequester(p);
  }

  /** Oublie la commande mémorisée. */
  public static void end() {
    who = null;
    whoLevel = null;
    whoPos = null;
    whoVia = null;
  }

  /**
   * Appelée à la transmission d'une commande. Si elle vient du joueur mémorisé pour ce bloc,
   * elle est enregistrée à son nom ; sinon chaque session dont la zone contient le bloc
   * l'enregistre comme commande automatique.
   */
  public static void broadcast(Object ticker, Object order, String address, boolean sent) {
    // Only orders actually sent, from a block entity in a server level, are tracked.
    if (!AideTrack.active() || !sent || !(ticker instanceof BlockEntity be)
        || !(be.getLevel() instanceof ServerLevel level)) return;
    try {
      BlockPos pos = be.getBlockPos();
      String dim = level.dimension().location().toString();
      Vec3 at = Vec3.atCenterOf(pos);
      String final_ = "adresse \"" + (address == null ? "" : address) + "\"";
      // The level is compared by identity. The remembered player only claims an order sent from
      // the exact block he used. The memory is not cleared here; it lasts until the next
      // orderPacket, shopBegin or end.
      if (who != null && whoLevel == level && pos.equals(whoPos)) {
        TrackSession s = AideTrack.of(who.getUUID());
        if (s != null) {
          record(s, who.getGameProfile().getName(), final_, whoVia, order,
              TrackSession.where(dim, at), s.near(level.getServer(), dim, at));
        }
        // Returns even when the player has no session, so his order is never logged as automatic.
        return;
      }
      String block = Labels.block(BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()))
          + " (" + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ")";
      for (TrackSession s : AideTrack.sessions()) {
        // An automatic order is recorded once in every session whose zone contains the block
        // centre.
        if (!s.inZone(level, at)) continue;
        record(s, block, final_, "commande automatique (redstone / ordinateur)", order,
            TrackSession.where(dim, at), s.near(level.getServer(), dim, at));
      }
    } catch (RuntimeException e) {
      Ranks.LOGGER.warn("Aide track stock broadcast hook failed", e);
    }
  }

  /** Achat en boutique Stock Keeper : mémorise le joueur jusqu'à la transmission. */
  public static void shopBegin(Player p, Level level, BlockPos pos) {
    end();
    if (AideTrack.active() && p instanceof ServerPlayer sp && level != null && pos != null) {
      begin(sp, level, pos, "achat boutique Stock Keeper");
    }
  }

  private static void begin(ServerPlayer p, Level level, BlockPos pos, String via) {
    who = p;
    whoLevel = level;
    // Stores an immutable copy, so a mutable position passed in cannot move the remembered block
    // later.
    whoPos = pos.immutable();
    whoVia = via;
  }

  private static boolean refuseRequester(ServerPlayer p) {
    TrackSession s = AideTrack.of(p.getUUID());
    if (s == null) return false;
    p.closeContainer();
    AideTrack.warn(p, "Assistance en cours : programmer un demandeur redstone Create est bloque"
        + " (la commande partirait plus tard sans pouvoir etre suivie). Passe la commande au"
        + " Stock Keeper (elle est enregistree) ou termine l'assistance.");
    AideTrack.blocked(s, p, "programmer un demandeur redstone (Create)");
    return true;
  }

  /**
   * A single static slot: only one pending order exists, and a second begin overwrites the first.
   */
  private static ServerPlayer who;
  private static Level whoLevel;
  private static BlockPos whoPos;
  private static String whoVia;

  /** Écrit une commande dans la piste : un mouvement par type d'item, quantités cumulées. */
  private static void record(TrackSession s, String from, String to, String via,
      Object order, String where, String near) {
    // Example: two entries of 32 cobblestone with the same key become one move of 64.
    // LinkedHashMap keeps the moves in first-seen order.
    Map<ItemKey, int[]> n = new LinkedHashMap<>();
    Map<ItemKey, ItemStack> samples = new LinkedHashMap<>();
    for (Object big : stacks(order)) {
      ItemStack st = value(big, "stack") instanceof ItemStack found ? found : ItemStack.EMPTY;
      // An explicit count field wins over the stack's own count. Empty stacks and counts of zero
      // or less are skipped.
      int count = value(big, "count") instanceof Integer i ? i : st.getCount();
      if (st.isEmpty() || count <= 0) continue;
      ItemKey k = ItemKey.of(st);
      n.computeIfAbsent(k, x -> new int[1])[0] += count;
      samples.putIfAbsent(k, st);
    }
    for (var e : n.entrySet()) {
      s.addMove("commande", from, to, via, e.getKey(), samples.get(e.getKey()),
          e.getValue()[0], where, near);
    }
    s.dirty = true;
  }

  // ---- Outillage réflexion ------------------------------------------------------------

  private static final Map<Class<?>, Method> STACKS = new IdentityHashMap<>();
  private static final Map<Class<?>, Map<String, Field>> FIELDS = new IdentityHashMap<>();
  private static DataComponentType<?> addressType;
  private static boolean addressLooked;

  /** Contenu de la commande via sa méthode publique {@code stacks()}, mise en cache par classe. */
  private static List<?> stacks(Object order) {
    if (order == null) return List.of();
    // computeIfAbsent stores nothing when the function returns null, so a class without a usable
    // stacks() is looked up again on every call.
    Method m = STACKS.computeIfAbsent(order.getClass(), c -> {
      try {
        Method x = c.getMethod("stacks");
        return List.class.isAssignableFrom(x.getReturnType()) ? x : null;
      } catch (NoSuchMethodException | RuntimeException e) {
        return null;
      }
    });
    try {
      return m != null && m.invoke(order) instanceof List<?> l ? l : List.of();
    } catch (ReflectiveOperationException | RuntimeException e) {
      return List.of();
    }
  }

  /** Valeur d'un champ par nom, cherché en remontant la hiérarchie, mis en cache par classe. */
  private static Object value(Object o, String name) {
    if (o == null) return null;
    Map<String, Field> byName = FIELDS.computeIfAbsent(o.getClass(), c -> new HashMap<>());
    Field f;
    // containsKey tells an unseen name apart from one already known to be missing, which is cached
    // as null.
    if (byName.containsKey(name)) {
      f = byName.get(name);
    } else {
      f = null;
      // The nearest declaration wins, so a subclass field hides a same-named field in a
      // superclass.
      for (Class<?> k = o.getClass(); k != null && f == null; k = k.getSuperclass()) {
        try {
          f = k.getDeclaredField(name);
          f.setAccessible(true);
        } catch (NoSuchFieldException | RuntimeException e) {
          f = null;
        }
      }
      byName.put(name, f);
    }
    try {
      return f == null ? null : f.get(o);
    } catch (IllegalAccessException | RuntimeException e) {
      return null;
    }
  }

  /** Adresse de livraison d'un colis (composant Create), ou null si absente ou vide. */
  static String packageAddress(ItemStack s) {
    if (s == null || s.isEmpty()) return null;
    // The lookup happens once; if the component type is not registered, every later call returns
    // null.
    if (!addressLooked) {
      addressLooked = true;
      addressType = BuiltInRegistries.DATA_COMPONENT_TYPE
          .get(ResourceLocation.parse("create:package_address"));
    }
    if (addressType == null) return null;
    Object v = s.get(addressType);
    // A blank address counts as no address.
    return v instanceof String a && !a.isBlank() ? a : null;
  }
}
