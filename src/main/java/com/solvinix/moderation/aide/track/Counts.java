package com.solvinix.moderation.aide.track;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/** Inventaire réduit à des compteurs signés par espèce d'objet, avec un exemplaire par espèce. */
final class Counts {
   /** Espèce -> total signé ; les entrées retombées à 0 sont supprimées. */
   final Object2IntOpenHashMap<ItemKey> n = new Object2IntOpenHashMap<>();
   /** Un exemplaire (copie à l'unité) par espèce, pour pouvoir nommer les objets. */
   final Map<ItemKey, ItemStack> samples = new HashMap<>();

   void add(ItemKey k, ItemStack sample, int count) {
      if (count == 0) return;
      // addTo returns the old value, so v is the new total. Example: old 3, count -3 gives v = 0,
      // and the entry is removed.
      int v = n.addTo(k, count) + count;
      if (v == 0) n.removeInt(k);
      // Only the first sample per key is kept, as a one-item copy. It survives when the count
      // returns to 0, which is what lets diff name vanished keys.
      if (sample != null && !samples.containsKey(k)) samples.put(k, sample.copyWithCount(1));
   }

   /** Ajoute en reprenant l'exemplaire d'une autre table. */
   void add(ItemKey k, int count, Counts samplesFrom) {
      add(k, samplesFrom == null ? null : samplesFrom.samples.get(k), count);
   }

   int get(ItemKey k) {
      return n.getInt(k);
   }

   boolean isEmpty() {
      return n.isEmpty();
   }

   void clear() {
      n.clear();
      samples.clear();
   }

   Counts copy() {
      Counts c = new Counts();
      // Copies both maps. The sample stacks themselves are shared with this table.
      c.n.putAll(n);
      c.samples.putAll(samples);
      return c;
   }

   /** {@code now - before}. L'exemplaire vient de now, ou de before pour les espèces disparues. */
   static Counts diff(Counts before, Counts now) {
      Counts d = new Counts();
      for (Object2IntMap.Entry<ItemKey> e : now.n.object2IntEntrySet()) {
         // Example: before {A:2, B:1}, now {A:5} gives {A:3, B:-1}.
         int delta = e.getIntValue() - before.n.getInt(e.getKey());
         if (delta != 0) d.add(e.getKey(), now.samples.get(e.getKey()), delta);
      }
      for (Object2IntMap.Entry<ItemKey> e : before.n.object2IntEntrySet()) {
         // Only keys missing from now are handled here. Keys present in both were already handled
         // by the first loop.
         if (!now.n.containsKey(e.getKey())) d.add(e.getKey(), before.samples.get(e.getKey()), -e.getIntValue());
      }
      return d;
   }

   ItemStack sample(ItemKey k) {
      return samples.get(k);
   }
}
