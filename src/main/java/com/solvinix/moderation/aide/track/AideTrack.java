package com.solvinix.moderation.aide.track;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.moderation.aide.AideChat;
import com.solvinix.moderation.aide.AideGear;
import com.solvinix.moderation.aide.AideRequest;
import com.solvinix.moderation.aide.AideStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** Façade du suivi d'objets : cycle de vie des sessions, scheduler (+ micro-étalement), garde-fous d'inventaire creatif, marquage des items suivis, et historique (changelist + journal). La carte physique est dans {@link Holders}, la capture poussée dans {@link TrackDeep}, l'état par session dans {@link TrackSession}. */
public final class AideTrack {
   private AideTrack() {}

   /** Coupe-circuit d'urgence (-Dranks.aide.track=false). */
   public static boolean enabled = !"false".equals(System.getProperty("ranks.aide.track"));

   // ── état global ──
   private static final Map<Long, TrackSession> SESSIONS = new LinkedHashMap<>();
   /** Index staff ET joueur → session. */
   private static final Map<UUID, TrackSession> BY_PART = new HashMap<>();
   /**
    * Mirrors "SESSIONS is not empty". Only reindex() recomputes it, so every change to SESSIONS
    * must be followed by reindex().
    */
   private static boolean active;
   /**
    * Counts only the ticks where a session exists. Session phases and the 600-tick save period are
    * measured against it.
    */
   private static long ticks;

   /** Items suivis pendant une session : marqués et non attrapés par les aimants. Seuls les objets consignés par une session (taint ou pose) y sont marques, jamais l'inventaire du staff. */
   private static final Set<UUID> MARKED = new HashSet<>();

   // ── réglages du pilote ──
   /** Étaler les contrôles des sessions sur 20 ticks (false = toutes au même tick, pour comparer). */
   static boolean spread = true;
   /** Lectures profondes d'un joueur résolues une fois par tick pour toutes les sessions (false = chaque session relit). */
   static boolean shareReads = true;
   /**
    * Non-null only inside tick() when reads are shared by more than one session. It is reset in a
    * finally block, so calls outside a tick always read directly.
    */
   private static Map<UUID, Counts> shared;

   public static boolean active() {
      return active;
   }

   static TrackSession of(UUID participant) {
      return active ? BY_PART.get(participant) : null;
   }

   static Iterable<TrackSession> sessions() {
      return SESSIONS.values();
   }

   /**
    * Rebuilds the participant index and phases from scratch. If a player is in two sessions, the
    * later one in insertion order wins.
    */
   private static void reindex() {
      BY_PART.clear();
      int i = 0, n = SESSIONS.size();
      for (TrackSession s : SESSIONS.values()) {
         BY_PART.put(s.staff, s);
         BY_PART.put(s.player, s);
         // Example with n = 3: i * 20 / n gives phases 0, 6 and 13. A lone session gets phase 0.
         s.phase = n <= 1 ? 0 : i++ * 20 / n; // phases étalées sur les 20 ticks
      }
      active = !SESSIONS.isEmpty();
      // With no session left, nothing can own a mark, so the in-memory set is dropped. Persistent
      // entity tags are left as they are.
      if (!active) MARKED.clear();
   }

   // ── Cycle de vie ──

   public static void start(ServerPlayer staff, AideRequest r) {
      if (!enabled || r == null || !r.taken()) return;
      try {
         TrackSession s = new TrackSession(r.id, r.staff, r.staffName, r.player, r.playerName);
         // Restoring first sets s.previous and reloads persisted holders before the baselines are
         // taken.
         if (r.track != null) restore(staff.server, s, r.track);
         // The session is registered and reindexed before sampling, so the participant index and
         // phases already include it during the first check.
         SESSIONS.put(r.id, s);
         reindex();
         MinecraftServer server = staff.server;
         s.part(r.staff).sample(staff); // baseline du staff
         ServerPlayer player = server.getPlayerList().getPlayer(r.player);
         // An offline player gets no baseline here.
         if (player != null) s.part(r.player).sample(player); // baseline du joueur en ligne
         s.scanThirds(server);
         s.check(server, true); // premier contrôle immédiat
         staff.sendSystemMessage(AideChat.info("Suivi des objets actif : tout objet donne ou recupere (sol, coffres, sacs, aimants, machines...) est signale. Inventaire creatif et sacs des autres joueurs bloques pendant l'assistance."));
         if (player != null)
            player.sendSystemMessage(AideChat.info("Pendant l'assistance, les echanges d'objets avec le staff sont enregistres ; les objets jetes ne sont pas attires par les aimants."));
      } catch (Throwable t) {
         Ranks.LOGGER.warn("Aide track start failed for request {}", r.id, t);
      }
   }

   /** Capture poussée : les slots cachés du joueur ciblé entrent tout de suite dans la carte du suivi. */
   public static void deepCapture(ServerPlayer p, java.util.List<AideGear.Slot> slots) {
      if (!enabled) return;
      try {
         TrackDeep.deepSlots(p, slots);
      } catch (Throwable t) {
         Ranks.LOGGER.warn("Aide deep capture failed for {}", p.getGameProfile().getName(), t);
      }
   }

   /** Ferme le suivi : contrôle final, libère les items marqués, et renvoie le rapport enrichi de la changelist de ce suivi. */
   public static AideGear.Report onClose(MinecraftServer server, com.solvinix.moderation.aide.AideRequest r, AideGear.Report rep) {
      TrackSession s = SESSIONS.get(r.id);
      if (s == null) {
         // suivi inactif : l'historique vient uniquement du track persisté
         java.util.List<AideGear.Move> saved = previous(r.track);
         return saved.isEmpty() ? rep : rep.withMoves(saved);
      }
      // Persisted history comes first, then this session's aggregated moves. If finish throws,
      // only the persisted part is kept.
      List<AideGear.Move> moves = new ArrayList<>(previous(s.previous));
      try {
         s.finish(server);
         moves.addAll(TrackText.aggregate(server.registryAccess(), s.moves));
      } catch (Throwable t) {
         Ranks.LOGGER.warn("Aide track close failed for request {}", r.id, t);
      } finally {
         // Marks are released and the session removed even if finish() failed.
         unmarkAll(server, s);
         SESSIONS.remove(r.id);
         reindex();
      }
      return rep.withMoves(moves);
   }

   // ── Tick ──

   public static void tick(MinecraftServer server) {
      if (!active) return;
      ticks++;
      // Sharing is only worth it when at least two sessions may read the same player.
      shared = shareReads && SESSIONS.size() > 1 ? new HashMap<>() : null;
      List<TrackSession> dead = null;
      try {
         for (TrackSession s : SESSIONS.values()) {
            // A session is dead once its staff no longer holds that exact request. Dead sessions
            // are removed after the loop so the map is not modified while iterating.
            AideRequest r = AideStore.queue().takenBy(s.staff);
            if (r == null || r.id != s.requestId) {
               if (dead == null) dead = new ArrayList<>();
               dead.add(s);
               continue;
            }
            try {
               // The offset staggers sessions. With phase 6, the 20-tick scan runs at ticks 14,
               // 34, 54…
               long t = ticks + (spread ? s.phase : 0);
               if (t % 20 == 0) s.scanThirds(server);  // réconciliation des autres joueurs
               // A click or command (dirty) forces a check on this tick instead of waiting for the
               // 10-tick period.
               if (s.dirty || t % 10 == 0) {
                  // Marks are only synced when the check reports a change.
                  if (s.check(server, false)) syncMarks(s);
               }
               // Uses the raw tick count, not the phased one, so every changed session saves on
               // the same tick every 600 ticks.
               if (s.changedSinceSave && ticks % 600 == 0) { // sauvegarde paresseuse (30 s)
                  r.track = save(server.registryAccess(), s);
                  s.changedSinceSave = false;
                  AideStore.save();
               }
            } catch (Throwable t) {
               Ranks.LOGGER.warn("Aide track check failed for request {}", s.requestId, t);
               // Cleared on failure so a failing check is not retried every tick. Periodic checks
               // still run.
               s.dirty = false;
            }
         }
      } finally {
         shared = null;
      }
      if (dead != null) {
         for (TrackSession s : dead) {
            unmarkAll(server, s);
            SESSIONS.remove(s.requestId);
         }
         reindex();
      }
   }

   /** Lecture profonde d'un joueur, résolue une seule fois par tick pour toutes les sessions quand elles se partagent — sinon lecture directe. */
   static Counts deepNow(ServerPlayer p) {
      // The map is copied into a local once. The same Counts instance is handed to every session
      // asking for that player during this tick.
      Map<UUID, Counts> m = shared;
      if (m == null) return TrackDeep.player(p);
      Counts c = m.get(p.getUUID());
      if (c == null) m.put(p.getUUID(), c = TrackDeep.player(p));
      return c;
   }

   /** Arrêt : enregistre l'état de chaque session dans le track de sa requête, puis vide les sessions. */
   public static void flush(MinecraftServer server) {
      if (!active) return;
      for (TrackSession s : SESSIONS.values()) {
         AideRequest r = AideStore.queue().takenBy(s.staff);
         // The state is saved only if the staff still holds the request. The items' persistent
         // tags are kept (no unmarkAll), so loadedMarked can reattach them once sessions are
         // resumed.
         if (r != null && r.id == s.requestId) r.track = save(server.registryAccess(), s);
      }
      SESSIONS.clear();
      reindex();
   }

   /** Reprend une session pour chaque requête prise et non rendue, depuis son track persisté. */
   public static void resumeAll(MinecraftServer server) {
      SESSIONS.clear();
      // reindex() still runs so that active, the index and the mark set are reset.
      if (!enabled) {
         reindex();
         return;
      }
      for (AideRequest r : AideStore.queue().all()) {
         if (!r.taken() || r.returned) continue;
         TrackSession s = new TrackSession(r.id, r.staff, r.staffName, r.player, r.playerName);
         // A null track still works: restore sets previous and returns. Unlike start(), no
         // baselines are taken here.
         restore(server, s, r.track);
         SESSIONS.put(r.id, s);
      }
      reindex();
   }

   // ── Marquage ──

   static boolean isMarked(Entity e) {
      return active && MARKED.contains(e.getUUID());
   }

   /** Vrai si l'item est marqué par un suivi actif. */
   public static boolean markedItem(ItemEntity e) {
      // The isEmpty test is a cheap exit before hashing the UUID.
      return active && !MARKED.isEmpty() && MARKED.contains(e.getUUID());
   }

   static final String NO_MAGNET = "PreventRemoteMovement"; // tag respecté par les aimants
   static final String MARK = "ranks_aide"; // valeur = id de la requête (survit aux décharges de chunk)

   static void mark(ItemEntity e, long requestId) {
      // The request id stored with the tag is what lets unmarkAll and loadedMarked tell whose mark
      // an item carries.
      MARKED.add(e.getUUID());
      CompoundTag pd = e.getPersistentData();
      pd.putBoolean(NO_MAGNET, true);
      pd.putLong(MARK, requestId);
   }

   /** Marque les objets qu'une session consigne (poses et objets suivis) — les objets nus de l'inventaire ne sont jamais marques. */
   private static void syncMarks(TrackSession s) {
      for (Holders.Holder h : s.holders.values()) {
         // Only items held as entities that carry taint or were placed are marked. Items already
         // marked are skipped, so another session's id is never overwritten.
         if (h instanceof Holders.EntityHolder eh && eh.entity instanceof ItemEntity ie && !ie.isRemoved()
            && (h.taint.any() || h.placedBy != null) && !MARKED.contains(ie.getUUID()))
            mark(ie, s.requestId);
      }
   }

   private static void unmarkAll(MinecraftServer server, TrackSession s) {
      for (Holders.Holder h : s.holders.values()) {
         if (h instanceof Holders.EntityHolder eh && eh.entity instanceof ItemEntity ie) {
            // The persistent tags are cleared only when they carry this request's id. A mark
            // written by another session stays on the item.
            MARKED.remove(ie.getUUID());
            CompoundTag pd = ie.getPersistentData();
            if (pd.contains(MARK) && pd.getLong(MARK) == s.requestId) {
               pd.remove(MARK);
               pd.remove(NO_MAGNET);
            }
         }
      }
   }

   /** Chargement d'une entité : réassocie les marques survivantes aux sessions actives, et purge les marques orphelines. */
   static void loadedMarked(ItemEntity e) {
      CompoundTag pd = e.getPersistentData();
      if (!pd.contains(MARK)) return;
      long id = pd.getLong(MARK);
      // SESSIONS holds only live sessions. Sessions must therefore be resumed before tracked items
      // load, or their marks are purged here.
      TrackSession s = SESSIONS.get(id);
      if (s == null) { // session terminée, tag orphelin
         pd.remove(MARK);
         pd.remove(NO_MAGNET);
         return;
      }
      MARKED.add(e.getUUID());
   }

   // ── Garde-fous visibles : message chat (throttle) + entrée dans l'historique ──

   private static final Map<UUID, Long> LAST_WARN = new HashMap<>();

   static void warn(ServerPlayer p, String msg) {
      long now = System.currentTimeMillis();
      Long last = LAST_WARN.get(p.getUUID());
      // Per-player throttle of 3000 ms of wall-clock time. A suppressed message is simply dropped.
      if (last != null && now - last < 3000L) return; // throttle : une action peut cliquer en rafale
      LAST_WARN.put(p.getUUID(), now);
      p.sendSystemMessage(AideChat.fail(msg));
   }

   static void blocked(TrackSession s, ServerPlayer p, String what) {
      s.addMove("bloque", p.getGameProfile().getName(), "", what, null, ItemStack.EMPTY, 0,
         TrackSession.where(p.level().dimension().location().toString(), p.position()),
         s.near(p.server, p.level().dimension().location().toString(), p.position()));
   }

   /** Bloque l'inventaire créatif du staff pendant un suivi. true = annulé. */
   public static boolean refuseCreative(ServerPlayer p) {
      TrackSession s = of(p.getUUID());
      // Only the session's staff is blocked. The tracked player keeps creative access.
      if (s == null || !s.staff.equals(p.getUUID())) return false;
      p.inventoryMenu.sendAllDataToRemote(); // resynchronise l'inventaire du client
      warn(p, "Assistance en cours : l'inventaire creatif est bloque (les objets crees ne peuvent pas etre traces). Passe en survie pour deplacer tes objets, ou termine l'assistance.");
      // Consecutive creative refusals add a single history entry, so repeated clicks do not flood
      // the changelist.
      if (s.moves.isEmpty() || !"inventaire creatif".equals(s.moves.get(s.moves.size() - 1).via))
         blocked(s, p, "inventaire creatif");
      return true;
   }

   /** Bloque la copie de piles en créatif du staff pendant un suivi. true = annulé. */
   public static boolean refuseClone(ServerPlayer p) {
      TrackSession s = of(p.getUUID());
      if (s == null || !s.staff.equals(p.getUUID())) return false;
      p.containerMenu.sendAllDataToRemote(); // resynchronise le menu du client
      warn(p, "Assistance en cours : la copie de piles en creatif est bloquee.");
      // Unlike the creative inventory, every refused clone is recorded.
      blocked(s, p, "copie de pile en creatif");
      return true;
   }

   // ── Indices venus des clics ──

   /** Un participant agit dans un menu -> contrôle au prochain tick. */
   public static void clicked(ServerPlayer p) {
      TrackSession s = of(p.getUUID());
      // Either participant marks the session dirty.
      if (s != null) s.dirty = true;
   }

   // ── Indices venus des commandes ──

   /** Commande d'attribution lancée par le staff d'un suivi : mémorisée comme indice pour le prochain contrôle. */
   public static void staffGrant(ServerPlayer staff, UUID target, String what) {
      TrackSession s = of(staff.getUUID());
      if (s == null || !s.staff.equals(staff.getUUID())) return;
      s.hints.command = true;
      // Only the latest command text is kept until the next check consumes it.
      s.hints.commandText = what;
      s.dirty = true; // le prochain contrôle sonde l'inventaire du staff
   }

   // ── Persistance (JSON dans le track de la requête) ──

   private static JsonObject save(HolderLookup.Provider reg, TrackSession s) {
      JsonObject o = new JsonObject();
      JsonArray arr = new JsonArray();
      // The full history (persisted plus current) is written, so restore's s.previous holds
      // everything.
      List<AideGear.Move> all = new ArrayList<>(previous(s.previous));
      all.addAll(TrackText.aggregate(reg, s.moves));
      for (AideGear.Move m : all) arr.add(TrackText.toJson(m));
      o.add("moves", arr);
      JsonArray hs = new JsonArray();
      for (Holders.Holder h : s.holders.values()) {
         // Holders without taint are not saved. They cannot be restored either, since restore
         // skips an empty taint.
         if (!h.taint.any()) continue; // rien à suivre : pas sauvegardé
         JsonObject ho = new JsonObject();
         if (h instanceof Holders.PlacedBlock pb) {
            ho.addProperty("type", "p");
            ho.addProperty("pos", pb.pos.asLong());
            ho.addProperty("block", BuiltInRegistries.BLOCK.getKey(pb.block).toString());
            CompoundTag t = TrackDeep.save(pb.sample, reg);
            // A placed block whose item cannot be serialized is dropped entirely.
            if (t == null) continue;
            ho.addProperty("item", t.toString());
         } else if (h instanceof Holders.BlockHolder bh) {
            ho.addProperty("type", "b");
            ho.addProperty("pos", bh.pos.asLong());
         } else if (h instanceof Holders.EntityHolder eh) {
            ho.addProperty("type", "e");
            ho.addProperty("uuid", eh.entity.getUUID().toString());
         } else continue;
         ho.addProperty("dim", h.lastDim);
         JsonArray ks = new JsonArray();
         for (var en : h.taint.n.entrySet()) {
            ItemStack sample = h.taint.samples.get(en.getKey());
            CompoundTag t = sample == null ? null : TrackDeep.save(sample, reg);
            if (t == null) continue; // clé non sérialisable : ignorée
            JsonObject k = new JsonObject();
            k.addProperty("nbt", t.toString());
            // s and p are the taint counts at indexes 0 and 1, matching the two add() calls in
            // restore.
            k.addProperty("s", en.getValue()[0]);
            k.addProperty("p", en.getValue()[1]);
            ks.add(k);
         }
         ho.add("keys", ks);
         hs.add(ho);
      }
      o.add("holders", hs);
      return o;
   }

   private static void restore(MinecraftServer server, TrackSession s, JsonObject track) {
      // Set even when track is null, so previous(s.previous) always works.
      s.previous = track;
      if (track == null || !track.has("holders") || !track.get("holders").isJsonArray()) return;
      HolderLookup.Provider reg = server.registryAccess();
      for (JsonElement el : track.getAsJsonArray("holders")) {
         try {
            // Each holder has its own try. A malformed entry is skipped without losing the others.
            JsonObject ho = el.getAsJsonObject();
            Holders.Taint taint = new Holders.Taint();
            for (JsonElement ke : ho.getAsJsonArray("keys")) {
               JsonObject k = ke.getAsJsonObject();
               ItemStack st = TrackText.stack(reg, parse(k.get("nbt").getAsString()));
               // An unparsable nbt string becomes an empty tag, and such a key is skipped.
               if (st.isEmpty()) continue;
               ItemKey key = ItemKey.of(st);
               taint.add(0, key, k.get("s").getAsInt(), st);
               taint.add(1, key, k.get("p").getAsInt(), st);
            }
            if (!taint.any()) continue;
            String type = ho.get("type").getAsString();
            if (type.equals("e")) {
               // Entities are kept by UUID in pendingEntities rather than looked up in a level.
               s.pendingEntities.put(UUID.fromString(ho.get("uuid").getAsString()), taint);
               continue;
            }
            ServerLevel level = Holders.levelOf(server, ho.get("dim").getAsString());
            // Holders whose dimension cannot be resolved are dropped.
            if (level == null) continue;
            BlockPos pos = BlockPos.of(ho.get("pos").getAsLong());
            Holders.Holder h;
            if (type.equals("p")) {
               ItemStack st = TrackText.stack(reg, parse(ho.get("item").getAsString()));
               Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(ho.get("block").getAsString()));
               if (st.isEmpty()) continue;
               h = new Holders.PlacedBlock(level, pos, b, ItemKey.of(st), st);
            } else h = new Holders.BlockHolder(level, pos);
            h.taint.n.putAll(taint.n); // reprend le taint persisté
            h.taint.samples.putAll(taint.samples);
            h.pinned = true;
            Counts now = h.read(reg);
            // A holder that cannot be read starts from an empty baseline.
            s.addHolder(h, now == null ? new Counts() : now);
         } catch (RuntimeException ignored) {}
      }
   }

   // ── Historique ──

   /** Récupère l'historique mémorisé d'un track persisté. */
   static List<AideGear.Move> previous(JsonObject track) {
      // Never returns null. The result is a fresh mutable list, and malformed or null entries are
      // skipped.
      List<AideGear.Move> out = new ArrayList<>();
      if (track == null || !track.has("moves") || !track.get("moves").isJsonArray()) return out;
      for (JsonElement el : track.getAsJsonArray("moves")) {
         try {
            AideGear.Move m = TrackText.fromJson(el.getAsJsonObject());
            if (m != null) out.add(m);
         } catch (RuntimeException ignored) {}
      }
      return out;
   }

   public static List<Component> chatLines(HolderLookup.Provider reg, AideGear.Report rep) {
      return TrackText.chat(reg, rep);
   }

   public static String journal(HolderLookup.Provider reg, AideGear.Report rep) {
      return TrackText.journal(reg, rep);
   }

   public static JsonArray history(HolderLookup.Provider reg, AideGear.Report rep) {
      JsonArray a = new JsonArray();
      for (AideGear.Move m : rep.moves()) a.add(TrackText.toJson(m));
      return a;
   }

   /**
    * Malformed SNBT yields an empty tag instead of an exception. Callers then see an empty tag.
    */
   static CompoundTag parse(String nbt) {
      try {
         return TagParser.parseTag(nbt);
      } catch (Exception e) {
         return new CompoundTag();
      }
   }
}
