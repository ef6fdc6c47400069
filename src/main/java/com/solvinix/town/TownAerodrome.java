package com.solvinix.town;

import com.solvinix.Ranks;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * L'aerodrome d'une Bourg.
 *
 * Un vaisseau qui accoste au recepteur (connecteur d'amarrage Simulated
 * active, ou sub-level Sable / entite contraption entrant dans la zone)
 * amene des visiteurs au hangar, au plus une fois par intervalle.
 *
 * Le niveau 2 de l'aerodrome demande une manche a air, une piece Create
 * Aeronautics ou une cloche.
 */
public final class TownAerodrome {

  /** Demi-largeur de la zone de detection autour du recepteur. */
  public static final int SHIP_R = 24;
  /** Profondeur de la zone sous le recepteur. */
  public static final int SHIP_DOWN = 8;
  /** Hauteur de la zone au-dessus du recepteur. */
  public static final int SHIP_UP = 40;
  /** Intervalle minimal (ticks) entre deux arrivages d'un meme recepteur. */
  static final long SHIP_GAP = 2400L;

  private static final Random RND = new Random();

  /** Vaisseaux deja vus, par cle recepteur+vaisseau : tick de derniere vue. */
  private static final int SEEN_MAX = 256;
  /**
   * Access order makes this an LRU: once there are more than 256 entries, the least recently
   * touched key is evicted.
   */
  private static final Map<UUID, Long> SEEN = new LinkedHashMap<>(64, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<UUID, Long> e) {
      return size() > SEEN_MAX;
    }
  };

  /** Tick du dernier arrivage, par recepteur. */
  private static final int AERO_MAX = 512;
  private static final Map<Long, Long> AERO_AT = new LinkedHashMap<>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, Long> e) {
      return size() > AERO_MAX;
    }
  };

  /** Prevenus une fois par Bourg et par recepteur. */
  private static final Set<String> GATE_TOLD = new HashSet<>();

  /**
   * IDS and FRESH are buffers reused across calls. Each call must null the slots it used before
   * returning.
   */
  private static final UUID[] IDS = new UUID[32];
  /** Vaisseaux reellement nouveaux ce passage. */
  private static final UUID[] FRESH = new UUID[32];

  /** Etat du connecteur par recepteur : {amarre, tick d'amarrage en attente d'arrivage}. */
  private static final int DOCK_MAX = 512;
  private static final long DOCK_RETRY = 1200L;
  private static final Map<Long, long[]> DOCK = new LinkedHashMap<>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, long[]> e) {
      return size() > DOCK_MAX;
    }
  };
  /** Bloc résolu une fois : null = la famille Simulated n'est pas chargée. */
  private static Block dockBlock;
  private static boolean dockResolved;
  private static final BlockPos.MutableBlockPos DOCK_POS = new BlockPos.MutableBlockPos();

  private TownAerodrome() {}

  private static net.minecraft.world.level.block.Block dockBlock() {
    if (!dockResolved) {
      dockResolved = true;
      var rl = ResourceLocation.fromNamespaceAndPath("simulated", "docking_connector");
      // get on a missing key would yield the registry default rather than null, hence the
      // containsKey test. A null result is cached like any other.
      dockBlock = BuiltInRegistries.BLOCK.containsKey(rl) ? BuiltInRegistries.BLOCK.get(rl) : null;
    }
    return dockBlock;
  }

  /** Namespace d'un mod d'aeronefs. */
  static boolean aeroNamespace(String ns) {
    for (String s : Ships.NAMESPACES) if (s.equals(ns)) return true;
    return false;
  }

  /** Balayage des aerodromes d'une Bourg. */
  static void second(Bourg b, long now) {
    if (b.devSpecials.isEmpty() || !TownSpecials.has(b, 12)) return;
    if (!Ships.present()) return; // aucune famille airship chargee
    var level = TownService.levelOf(b.dim);
    if (level == null) return;
    for (var h : b.devSpecials) {
      if (!h.valid || h.type != 12) continue;
      if (docking(level, b, h, now)) continue;
      watch(level, b, h, now);
    }
  }

  /**
   * Voie du connecteur d'amarrage. Vrai quand ce chemin a traite le recepteur
   * (ou que son chunk n'est pas charge) ; faux pour passer a la surveillance
   * des vaisseaux.
   */
  private static boolean docking(ServerLevel level, Bourg b, Bourg.DevSpecial h, long now) {
    var dock = dockBlock();
    if (dock == null) return false; // Simulated absent
    // An unloaded chunk returns true so the fallback watch is skipped as well.
    if (level.getChunkSource().getChunkNow(h.ax >> 4, h.az >> 4) == null) return true;
    var st = level.getBlockState(DOCK_POS.set(h.ax, h.ay, h.az));
    // When the block is not the connector, the receiver falls back to watching ships in the zone.
    if (st.getBlock() != dock) return false;
    // Signal comparateur 15 : vaisseau amarre.
    boolean docked = false;
    try {
      docked = st.hasAnalogOutputSignal()
          && st.getAnalogOutputSignal(level, DOCK_POS) >= 15;
    } catch (RuntimeException e) {
      // Lecture impossible : considere comme non amarre.
    }
    // Precedence makes this (b.id << 40) ^ h.key, so a Bourg id of 3 contributes 3 << 40 =
    // 3298534883328. Distinct pairs get distinct keys only while h.key stays below 2^40.
    long gk = (long) b.id << 40 ^ h.key;
    long[] s = DOCK.get(gk);
    // On first sight only the current state is stored. A ship already docked at that point never
    // counts, because an arrival needs a rising edge.
    if (s == null) { DOCK.put(gk, new long[] { docked ? 1 : 0, 0 }); return true; }
    // Front montant de l'amarrage, confirme par un sub-level Sable dans la zone.
    if (docked && s[0] == 0
        && Ships.sable(level, h.ax - SHIP_R, h.ay - SHIP_DOWN, h.az - SHIP_R,
            h.ax + SHIP_R + 1, h.ay + SHIP_UP, h.az + SHIP_R + 1, null, IDS, 1) > 0) s[1] = now;
    IDS[0] = null; // pas de fuite de reference entre deux balayages
    s[0] = docked ? 1 : 0;
    if (docked && s[1] > 0) {
      var last = AERO_AT.get(gk);
      // The gap check is skipped when now < last, so a clock that went backwards never blocks
      // arrivals. 2400 ticks is two minutes at 20 ticks per second. A pending arrival inside the
      // gap is dropped, not deferred.
      if (last != null && now >= last && now - last < SHIP_GAP) { s[1] = 0; return true; } // un arrivage par intervalle
      int[] p = hangar(h);
      if (inZone(b, p[0], p[2]) && TownGuests.trainArrival(b, p[0], p[2], 1 + RND.nextInt(3), now, true)) {
        AERO_AT.put(gk, now);
        s[1] = 0;
      } else if (now - s[1] > DOCK_RETRY || now < s[1]) s[1] = 0; // attente trop longue : abandon
      return true;
    }
    if (!docked) s[1] = 0;
    return true;
  }

  /**
   * Repli sans connecteur : tout vaisseau (sub-level Sable ou entite
   * contraption) nouvellement vu dans la zone amene des visiteurs.
   */
  private static void watch(ServerLevel level, Bourg b, Bourg.DevSpecial h, long now) {
    if (level.getChunkSource().getChunkNow(h.ax >> 4, h.az >> 4) == null) return; // chunk non charge
    double x0 = h.ax - SHIP_R, y0 = h.ay - SHIP_DOWN, z0 = h.az - SHIP_R,
        x1 = h.ax + SHIP_R + 1, y1 = h.ay + SHIP_UP, z1 = h.az + SHIP_R + 1;
    // Sable ids fill IDS first and contraption entities take the remaining slots. The total is
    // capped at 32, so extra ships in the zone are ignored on this scan.
    int n = Ships.sable(level, x0, y0, z0, x1, y1, z1, null, IDS, IDS.length);
    for (var e : level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(x0, y0, z0, x1, y1, z1),
        e -> Ships.entity(e.getType()))) {
      if (n >= IDS.length) break;
      IDS[n++] = e.getUUID();
    }
    if (n == 0) return;
    long gk = (long) b.id << 40 ^ h.key;
    int fresh = 0;
    for (int i = 0; i < n; i++) {
      UUID id = IDS[i];
      IDS[i] = null; // pas de fuite de reference entre deux balayages
      // La cle melange l'identite du vaisseau et celle du recepteur : un meme
      // vaisseau compte separement pour chaque aerodrome.
      UUID key = new UUID(id.getMostSignificantBits() ^ gk, id.getLeastSignificantBits() ^ 0xae20L);
      // put refreshes the tick even for ships already seen. A ship that stays in the zone keeps
      // its entry current and never becomes fresh again until it has been absent for longer than
      // SHIP_GAP.
      Long prev = SEEN.put(key, now);
      // A ship is fresh if unseen, last seen more than SHIP_GAP ago, or stamped with a future
      // tick.
      if ((prev == null || now - prev > SHIP_GAP || now < prev) && fresh < FRESH.length) FRESH[fresh++] = key;
    }
    if (fresh == 0) return; // aucun vaisseau nouveau
    var last = AERO_AT.get(gk);
    if (last != null && now >= last && now - last < SHIP_GAP) { clearFresh(fresh); return; } // un arrivage par intervalle
    int[] p = hangar(h);
    if (inZone(b, p[0], p[2]) && TownGuests.trainArrival(b, p[0], p[2], 1 + RND.nextInt(3), now, true)) {
      AERO_AT.put(gk, now);
      clearFresh(fresh);
    } else {
      for (int i = 0; i < fresh; i++) SEEN.remove(FRESH[i]); // arrivage refuse : le vaisseau comptera de nouveau
      clearFresh(fresh);
    }
  }

  private static void clearFresh(int n) {
    for (int i = 0; i < n; i++) FRESH[i] = null;
  }

  /** Point d'arrivee des visiteurs : la deuxieme revendication du recepteur, sinon son ancre. */
  static int[] hangar(Bourg.DevSpecial h) {
    if (h.claims.size() > 1) {
      long p = h.claims.get(1);
      return new int[] { RoomProbe.unpackX(p), RoomProbe.unpackY(p), RoomProbe.unpackZ(p) };
    }
    return new int[] { h.ax, h.ay, h.az }; // l'ancre
  }

  /** Points d'arrivee des recepteurs dans la zone, a plat dans out ; renvoie leur nombre. */
  static int hangars(Bourg b, int[] out) {
    int n = 0;
    for (var h : b.devSpecials) {
      // Each receiver takes three ints. An out of length 9 holds at most 3 receivers, and a
      // trailing remainder is left unused.
      if (n * 3 + 2 >= out.length) break;
      if (!h.valid || h.type != 12) continue;
      int[] p = hangar(h);
      if (!inZone(b, p[0], p[2])) continue;
      out[n * 3] = p[0]; out[n * 3 + 1] = p[1]; out[n * 3 + 2] = p[2];
      n++;
    }
    return n;
  }

  /** Point des arrivees forcees : le premier recepteur dans la zone. */
  static int[] arrivalPoint(Bourg b) {
    for (var h : b.devSpecials) {
      if (!h.valid || h.type != 12) continue;
      int[] p = hangar(h);
      if (inZone(b, p[0], p[2])) return p;
    }
    return null;
  }

  private static boolean inZone(Bourg b, int x, int z) {
    // The block centre is compared with the squared radius. The cast keeps radius * radius from
    // overflowing int.
    return b.dist2(x + 0.5, z + 0.5) <= (double) b.radius * b.radius;
  }

  // ------------------------- niveaux de l'aerodrome -------------------------

  /** Duree (ticks) de validite du resultat de la barriere. */
  static final long GATE_EVERY = 200L;

  private static final Map<Long, long[]> GATE_AT = new LinkedHashMap<>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, long[]> e) {
      return size() > 512;
    }
  };

  /** Au moins une piece dans le champ du recepteur. */
  private static boolean part(RoomProbe.Source src, Bourg.DevSpecial sp, boolean dock) {
    for (int x = sp.minX; x <= sp.maxX; x++)
      for (int z = sp.minZ; z <= sp.maxZ; z++)
        for (int y = sp.minY; y <= sp.maxY; y++) {
          int w = src.word(x, y, z);
          // Missing data ends the scan as "no part", so the gate keeps waiting.
          if (w == Integer.MIN_VALUE) return false; // pas de donnee
          if ((w & 0x10000) != 0) return true; // cloche
          int t = RoomProbe.thing(w);
          // Amarrage : laine ou banniere hissee en manche a air ; sinon une piece Create Aeronautics.
          if (dock ? (t == 19 || t == 20) && EnsembleProbe.windsock(src, x, y, z)
                   : t == 21)
            return true;
        }
    return false;
  }

  /**
   * Barriere du niveau 2 d'un aerodrome : vrai tant qu'il manque une cloche,
   * une manche a air (avec amarrage) ou une piece Create Aeronautics. Le
   * resultat est garde GATE_EVERY ticks.
   */
  static boolean levelGate(Bourg b, Bourg.DevSpecial sp) {
    // The gate only applies to a type 12 receiver whose next level is 2.
    if (sp == null || sp.type != 12 || sp.level + 1 != 2) return false;
    long now = TownService.now();
    long gk = (long) b.id << 40 ^ sp.key;
    var c = GATE_AT.get(gk);
    // The cached {tick, wait} is reused for GATE_EVERY ticks. It is ignored if the clock went
    // backwards.
    if (c != null && now >= c[0] && now - c[0] < GATE_EVERY) return c[1] != 0;
    var level = TownService.levelOf(b.dim);
    // With no level the gate blocks, and nothing is cached.
    if (level == null) return true;
    var src = TownBuildings.source(level);
    boolean dock = EnsembleProbe.dock(src, sp.ax, sp.ay, sp.az);
    boolean mod = Ships.blocks();
    boolean wait = !part(src, sp, dock);
    GATE_AT.put(gk, new long[] { now, wait ? 1 : 0 });
    if (!wait) return false;
    // Prevenir une seule fois par recepteur.
    if (GATE_TOLD.size() > 4096) GATE_TOLD.clear();
    // The message chosen gives priority to the docking case, then to loaded aircraft blocks.
    if (GATE_TOLD.add(b.id + "#" + sp.key)) {
      TownJournal.add(b, "★", dock
          ? "Niveau 2 de l'aerodrome : il faut une manche a air (laine ou banniere sur un mat) ou une cloche."
          : mod
          ? "Niveau 2 de l'aerodrome : il faut une piece Create Aeronautics (enveloppe, helice...) ou une cloche."
          : "Niveau 2 de l'aerodrome : il faut une cloche a l'aerodrome.");
      TownDev.crierLine(b, "Oyez ! L'aviateur reclame du materiel pour l'aerodrome !", now);
    }
    return true;
  }

  // --------------------------- API Sable (par reflexion) ---------------------------

  public static final class Ships {
    private Ships() {}

    /** Namespaces des mods d'aeronefs. */
    static final String[] NAMESPACES = { "aeronautics", "simulated", "aeroworks" };

    // 0 non resolu, 1 Sable en service, -1 absent ou inaccessible.
    private static volatile int state;
    private static Object companion;
    private static Method intersecting;
    private static Method uniqueId;
    private static Method boundingBox;
    private static Method minX, minY, minZ, maxX, maxY, maxZ;
    private static Constructor<?> boxCtor;
    private static Boolean present;
    private static Boolean blocks;
    /** EntityType -> « vaisseau ? », en cache borne. */
    private static final Map<EntityType<?>, Boolean> ENTITY = new IdentityHashMap<>();

    /** Vrai si un mod d'aeronefs enregistre au moins un bloc. */
    public static synchronized boolean blocks() {
      if (blocks == null) {
        boolean b = false;
        for (var rl : BuiltInRegistries.BLOCK.keySet())
          if (aeroNamespace(rl.getNamespace())) { b = true; break; }
        blocks = b;
      }
      return blocks;
    }

    /**
     * Present si Sable est en service (voir {@link #sable}) OU si un mod
     * d'aeronefs enregistre un type d'entité « contraption ». Calcule une fois.
     */
    public static synchronized boolean present() {
      if (present == null) {
        boolean p = resolve();
        // The entity scan only matters when Sable is not in service. Once p is true, no further id
        // is tested.
        for (var rl : BuiltInRegistries.ENTITY_TYPE.keySet())
          if (!p && shipId(rl)) { p = true; break; }
        present = p;
      }
      return present;
    }

    private static boolean shipId(net.minecraft.resources.ResourceLocation rl) {
      // An aircraft namespace with "contraption" in the path counts, except paths that also
      // contain "diagram".
      return aeroNamespace(rl.getNamespace())
          && rl.getPath().contains("contraption") && !rl.getPath().contains("diagram");
    }

    /** Le type d'entite est-il une contraption d'un mod d'aeronefs ? */
    public static boolean entity(EntityType<?> t) {
      synchronized (ENTITY) {
        Boolean b = ENTITY.get(t);
        if (b == null) {
          b = shipId(BuiltInRegistries.ENTITY_TYPE.getKey(t));
          // Beyond 1024 types the answer is recomputed on every call instead of cached.
          if (ENTITY.size() < 1024) ENTITY.put(t, b);
        }
        return b;
      }
    }

    private static synchronized boolean resolve() {
      // state is decided once. After any failure, -1 is never retried for the rest of the run.
      if (state != 0) return state > 0;
      try {
        var cl = Ships.class.getClassLoader();
        var comp = Class.forName("dev.ryanhcode.sable.companion.SableCompanion", true, cl);
        var boxI = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3dc", true, cl);
        var box = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3d", true, cl);
        var access = Class.forName("dev.ryanhcode.sable.companion.SubLevelAccess", true, cl);
        companion = comp.getField("INSTANCE").get(null);
        intersecting = comp.getMethod("getAllIntersecting", Level.class, boxI);
        boxCtor = box.getConstructor(double.class, double.class, double.class, double.class, double.class, double.class);
        uniqueId = access.getMethod("getUniqueId");
        boundingBox = access.getMethod("boundingBox");
        minX = boxI.getMethod("minX"); minY = boxI.getMethod("minY"); minZ = boxI.getMethod("minZ");
        maxX = boxI.getMethod("maxX"); maxY = boxI.getMethod("maxY"); maxZ = boxI.getMethod("maxZ");
        // The null check comes after the lookups, so a missing INSTANCE is reported through the
        // warning branch.
        if (companion == null) throw new IllegalStateException("no SableCompanion.INSTANCE");
        state = 1;
        Ranks.LOGGER.info("[aerodrome] Sable sub-levels detected through the Sable companion API");
      } catch (ClassNotFoundException e) {
        state = -1; // pas d'airship chargé : normal.
      } catch (Throwable t) {
        state = -1;
        Ranks.LOGGER.warn("[aerodrome] Sable companion API unusable ({}): airships are not detected", t.toString());
      }
      return state > 0;
    }

    /**
     * Sub-levels Sable dont la boite intersecte le cube donne, au plus
     * {@code max}. UUIDs ecrits dans {@code ids}, boites
     * (minX,minY,minZ,maxX,maxY,maxZ) a plat dans {@code boxes} ; l'un ou
     * l'autre peut etre null. Renvoie le nombre trouve, 0 en cas d'echec.
     */
    public static int sable(Level level, double x0, double y0, double z0,
        double x1, double y1, double z1, double[] boxes, UUID[] ids, int max) {
      // state is read without the lock, and resolve() rechecks it under the lock.
      if (level == null || max <= 0 || state < 0 || (state == 0 && !resolve())) return 0;
      int n = 0;
      try {
        var q = boxCtor.newInstance(x0, y0, z0, x1, y1, z1);
        var all = intersecting.invoke(companion, level, q);
        if (!(all instanceof Iterable<?> it)) return 0;
        for (var s : it) {
          if (n >= max) return n;
          if (ids != null) {
            Object id = uniqueId.invoke(s);
            // When the id is not a UUID, one is built from the identity hash code.
            ids[n] = id instanceof UUID u ? u : new UUID(0L, System.identityHashCode(s));
          }
          if (boxes != null) {
            Object bb = boundingBox.invoke(s);
            // boxes needs 6 * max slots and ids needs max slots.
            int k = n * 6;
            boxes[k] = (double) minX.invoke(bb);
            boxes[k + 1] = (double) minY.invoke(bb);
            boxes[k + 2] = (double) minZ.invoke(bb);
            boxes[k + 3] = (double) maxX.invoke(bb);
            boxes[k + 4] = (double) maxY.invoke(bb);
            boxes[k + 5] = (double) maxZ.invoke(bb);
          }
          n++;
        }
      } catch (Throwable t) {
        // Any failure turns Sable detection off for every later scan. Ids already written by this
        // call stay in the array even though 0 is returned.
        state = -1; // appel coupe pour les balayages suivants
        Ranks.LOGGER.warn("[aerodrome] Sable companion call failed ({}): airship detection by sub-levels off", t.toString());
        return 0;
      }
      return n;
    }
  }

}
