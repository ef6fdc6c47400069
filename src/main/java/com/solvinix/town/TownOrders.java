package com.solvinix.town;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.economy.EconomyJournal;
import com.solvinix.network.town.BourgOrdersPacket;
import com.solvinix.network.town.BourgPilesPacket;
import com.solvinix.town.sim.EnsembleRules;
import com.solvinix.town.sim.OrderRules;
import com.solvinix.town.sim.ProdRules;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Supply orders for village buildings.
 *
 * <p>State lives in its own file (<code>ranks/village_orders.json</code>).</p>
 *
 * <p>The conditions table is a data file written on first boot
 * (<code>config/ranks-commandes.json</code>): one line = <code>"item*qty@tag"</code>, malformed
 * lines are skipped one by one (the building keeps its other lines).</p>
 */
@EventBusSubscriber(modid = "ranks")
public final class TownOrders {
    private TownOrders() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int COLOR = 0xC9A227;
    private static final int DOOR_RANGE = 8;
    private static final int PILE_RANGE = 48;

    private static final int MAX_BOURGS = 1024;
    private static final int PLAQUES_MAX = 16;
    /** Debounce window (ms) per player: a double-clicked packet delivers only once. */
    private static final long COOLDOWN_MS = 500L;
    private static final long OPEN_MS = 600_000L;
    private static final long PILES_MS = 30_000L;
    /** Order key the Fair's sub-book answers to. */
    private static final long FAIR_KEY = 9171104867518054401L;

    /** type -> level (2, 3) -> lines. Read-only after load. */
    private static final Map<Integer, Map<Integer, List<OrderRules.LineDef>>> DEFS = new HashMap<>();
    /** bourg id -> orders (one per named building). */
    private static final Map<Integer, List<OrderRules.Order>> ORDERS = new LinkedHashMap<>();
    /** bourg id -> (line, its production mirror) — last snapshot for prod feedback. */
    private static final Map<Integer, List<Object[]>> PROD = new HashMap<>();
    /** opened books: player -> [bourg id, expiry ms] (bounded, flushed on logout). */
    private static final Map<UUID, long[]> OPEN = new HashMap<>();
    /** last action per player (debounce) — flushed on logout. */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /** per-bourg pile broadcast timestamps. */
    private static final Map<Integer, Long> PILES_AT = new HashMap<>();

    private static Path file;
    private static boolean dirty;
    private static int seconds;

    // --- service lifecycle -------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onStarted(ServerStartedEvent e) {
        // reset the per-server state
        ORDERS.clear(); PROD.clear(); OPEN.clear(); LAST.clear(); PILES_AT.clear();
        TownFairOrder.clear();
        dirty = false;
        loadCatalogue();
        file = e.getServer().getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("village_orders.json");
        load();
        // the fair reaches its order sub-book through this bridge
        com.solvinix.events.ritual.fair.FairOrder.api = new com.solvinix.events.ritual.fair.FairOrder.Api() {
            @Override public boolean open(com.solvinix.town.Bourg b, UUID fair, String name, java.util.List<String> items, long deadline) {
                return openFairOrder(b, fair, name, items, deadline);
            }
            @Override public int[] progress(com.solvinix.town.Bourg b, UUID fair) { return fairOrderProgress(b, fair); }
            @Override public int[] close(com.solvinix.town.Bourg b, UUID fair) { return closeFairOrder(b, fair); }
        };
    }

    /** The fair opens its order sub-book with the lines it rolled. No-op while no world
     *  file is set. */
    public static boolean openFairOrder(com.solvinix.town.Bourg village, UUID fairId, String title, java.util.List<String> lines, long closesAt) {
        // Without a world file the Fair order is not opened and false is returned.
        return file != null && TownFairOrder.open(village, fairId, title, lines, closesAt);
    }

    public static int[] fairOrderProgress(com.solvinix.town.Bourg village, UUID fairId) {
        return TownFairOrder.progress(village, fairId);
    }

    /** The fair closes its order sub-book. */
    public static int[] closeFairOrder(com.solvinix.town.Bourg village, UUID fairId) {
        return TownFairOrder.close(village, fairId);
    }

    /** A delivery touched the Fair's book: flush + broadcast the wrapped view. */
    static void fairChanged(com.solvinix.town.Bourg b) { dirty = true; save(); pushViewers(b); }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onStopping(ServerStoppingEvent e) {
        // Save before clearing; file = null turns later saves and Fair openings into no-ops.
        if (dirty) save();
        ORDERS.clear(); file = null;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        OPEN.remove(e.getEntity().getUUID()); LAST.remove(e.getEntity().getUUID());
    }

    // --- conditions catalogue (config) -------------------------------------

    private static void loadCatalogue() {
        DEFS.clear();
        Path p = FMLPaths.CONFIGDIR.get().resolve("ranks-commandes.json");
        JsonObject root = null;
        boolean exists = Files.exists(p);
        try {
            // A root that is not a JSON object throws here and takes the same path as a parse
            // error.
            if (exists) root = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ex) {
            // never overwrite hand-written content: defaults in memory, the file is kept
            // (.bad copy for diagnosis)
            Ranks.LOGGER.error("[commandes] ranks-commandes.json unreadable: defaults used in memory, the file is kept (copy .bad)", ex);
            try { Files.copy(p, p.resolveSibling("ranks-commandes.json.bad"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignore) {}
        }
        if (root == null) {
            root = defaultsJson();
            // An existing but unreadable file is never overwritten; defaults live in memory only.
            if (!exists) {
                // mark the later-added keys as already offered: a fresh file has them all,
                // and what the admin deletes is never re-added
                com.google.gson.JsonArray marker = new com.google.gson.JsonArray();
                for (String k : ADDED_LATER) marker.add(k);
                root.add("_ajouts", marker);
                try { Files.writeString(p, GSON.toJson(root), StandardCharsets.UTF_8); }
                catch (Exception ex) { Ranks.LOGGER.warn("[commandes] cannot write the default ranks-commandes.json", ex); }
            }
        } else {
            mergeMissing(p, root);
        }
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            int type = BuildingRules.typeOf(e.getKey());
            if (!BuildingRules.known(type) || !e.getValue().isJsonObject()) continue; // unknown id / type: skipped
            // Only levels 2 and 3 are read; other keys in the object are ignored.
            for (int level = 2; level <= 3; level++) {
                JsonElement arr = e.getValue().getAsJsonObject().get(Integer.toString(level));
                if (arr == null || !arr.isJsonArray()) continue;
                List<OrderRules.LineDef> lines = new ArrayList<>();
                for (JsonElement l : arr.getAsJsonArray()) {
                    OrderRules.LineDef d = l.isJsonPrimitive() ? OrderRules.parse(l.getAsString(), TownOrders::itemExists) : null;
                    // At most 8 lines per level; extra valid lines are skipped without a log,
                    // invalid ones are logged.
                    if (d == null || lines.size() >= 8) {
                        if (d == null) Ranks.LOGGER.warn("[commandes] {} niveau {} : ligne ignoree {}", e.getKey(), level, l);
                        continue;
                    }
                    lines.add(d);
                }
                // A level with no valid line is not stored, so no order opens for it.
                if (!lines.isEmpty()) DEFS.computeIfAbsent(type, k -> new HashMap<>()).put(level, lines);
            }
        }
        Ranks.LOGGER.info("[commandes] {} building(s) with supply orders", DEFS.size());
    }

    /** Building keys merged into an existing catalogue file. A world that already has
     *  ranks-commandes.json keeps its own content, except these: each is written at most
     *  once (guarded by the persisted "_ajouts" marker), and only when the file has no
     *  entry of that type yet. */
    private static final String[] ADDED_LATER = { "gare", "aerodrome" };

    /** Append the default entries for {@link #ADDED_LATER} to an existing catalogue file.
     *  Never overwrites the admin's content and never re-adds something they deleted: a key
     *  already listed in "_ajouts" is re-evaluated no more. */
    private static void mergeMissing(Path p, JsonObject root) {
        java.util.Set<String> done = new java.util.HashSet<>();
        JsonElement mark = root.get("_ajouts");
        if (mark != null && mark.isJsonArray()) {
            for (JsonElement el : mark.getAsJsonArray()) if (el.isJsonPrimitive()) done.add(el.getAsString());
        }
        java.util.Set<Integer> present = new java.util.HashSet<>();
        // Presence is by building type, so any key mapping to the same type counts as present.
        for (String k : root.keySet()) present.add(BuildingRules.typeOf(k));
        JsonObject defs = defaultsJson();
        List<String> added = new ArrayList<>();
        List<String> handled = new ArrayList<>();
        for (String k : ADDED_LATER) {
            if (done.contains(k)) continue;
            // Keys are recorded even when not added (type already present), so the decision is
            // final.
            handled.add(k);
            if (!present.contains(BuildingRules.typeOf(k)) && defs.has(k)) {
                root.add(k, defs.get(k));
                added.add(k);
            }
        }
        // Nothing new to record: the file is left untouched.
        if (handled.isEmpty()) return;
        com.google.gson.JsonArray marker = mark != null && mark.isJsonArray() ? mark.getAsJsonArray() : new com.google.gson.JsonArray();
        for (String k : handled) marker.add(k);
        root.add("_ajouts", marker);
        try {
            Path tmp = p.resolveSibling("ranks-commandes.json.tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            if (!added.isEmpty()) Ranks.LOGGER.info("[commandes] ranks-commandes.json: default orders added for {}", added);
        } catch (Exception ex) {
            Ranks.LOGGER.warn("[commandes] cannot update ranks-commandes.json (kept in memory)", ex);
        }
    }

    /** Default levels 2-3 for the 13 types ("local" = made right there, "visiteur" = needs
     *  outside traffic). Parallel to {@link BuildingRules#KEYS}. */
    private static final String[][][] DEFAULTS = {
            { { "minecraft:wheat*64@local", "minecraft:barrel*4@local", "minecraft:glass_bottle*16@local", "minecraft:sweet_berries*32@visiteur" },
              { "minecraft:melon_slice*64@local", "minecraft:honey_bottle*16@visiteur", "minecraft:cake*4@visiteur", "minecraft:diamond*4@prestige" } },
            { { "minecraft:chest*4@local", "minecraft:white_wool*32@local", "minecraft:cocoa_beans*32@visiteur" },
              { "minecraft:lantern*8@local", "minecraft:item_frame*8@local", "minecraft:honeycomb*32@visiteur", "minecraft:diamond*4@prestige" } },
            { { "minecraft:iron_ingot*32@local", "minecraft:coal*64@local", "minecraft:copper_ingot*32@visiteur" },
              { "minecraft:iron_block*4@local", "minecraft:anvil*2@local", "minecraft:amethyst_shard*16@visiteur", "minecraft:diamond*8@prestige" } },
            { { "minecraft:candle*16@local", "minecraft:glass_pane*32@local", "minecraft:book*8@visiteur" },
              { "minecraft:white_banner*4@local", "minecraft:gold_ingot*16@visiteur", "minecraft:diamond*4@prestige" } },
            { { "minecraft:paper*64@local", "minecraft:feather*16@local", "minecraft:ink_sac*16@local", "minecraft:book*16@visiteur" },
              { "minecraft:bookshelf*8@local", "minecraft:glow_ink_sac*8@visiteur", "minecraft:map*4@visiteur", "minecraft:diamond*2@prestige" } },
            { { "minecraft:wheat*128@local", "minecraft:white_wool*16@local", "create:wheat_flour|minecraft:bread*32@visiteur" },
              { "create:andesite_alloy|minecraft:iron_ingot*32@local", "minecraft:sugar*64@visiteur", "minecraft:diamond*2@prestige" } },
            { { "minecraft:hay_block*16@local", "minecraft:shears*2@local", "minecraft:lead*4@visiteur" },
              { "minecraft:wheat*64@local", "minecraft:black_wool*32@visiteur", "minecraft:brown_wool*32@visiteur", "minecraft:diamond*2@prestige" } },
            { { "minecraft:oak_log*64@local", "minecraft:iron_axe*2@local", "minecraft:spruce_log*64@visiteur" },
              { "create:shaft|minecraft:stick*64@local", "minecraft:birch_log*64@visiteur", "minecraft:dark_oak_log*64@visiteur", "minecraft:diamond*2@prestige" } },
            { { "minecraft:cobblestone*64@local", "minecraft:lily_pad*8@visiteur", "minecraft:prismarine_shard*16@visiteur" },
              { "minecraft:stone_bricks*64@local", "minecraft:sea_lantern*4@visiteur", "minecraft:sea_pickle*16@visiteur", "minecraft:diamond*2@prestige" } },
            { { "minecraft:hay_block*16@local", "minecraft:carrot*64@local", "minecraft:leather*16@visiteur" },
              { "minecraft:apple*32@local", "minecraft:golden_carrot*16@visiteur", "minecraft:saddle*2@visiteur", "minecraft:diamond*4@prestige" } },
            { { "minecraft:paper*64@local", "minecraft:leather*16@local", "minecraft:book*32@visiteur" },
              { "minecraft:bookshelf*16@local", "minecraft:lectern*2@local", "minecraft:glow_ink_sac*16@visiteur", "minecraft:diamond*8@prestige" } },
            { { "create:track|minecraft:rail*32@local", "minecraft:lantern*8@local", "minecraft:clock*2@visiteur" },
              { "create:andesite_alloy|minecraft:iron_ingot*32@local", "create:railway_casing|minecraft:powered_rail*16@visiteur", "minecraft:spruce_stairs*16@local", "minecraft:diamond*4@prestige" } },
            { { "minecraft:white_wool*32@local", "minecraft:white_banner*4@local", "minecraft:lantern*8@local", "minecraft:leather*16@visiteur" },
              { "simulated:docking_connector|minecraft:iron_ingot*2@local", "aeronautics:wooden_propeller|minecraft:iron_ingot*16@visiteur", "aeronautics:adjustable_burner|minecraft:iron_ingot*16@visiteur", "minecraft:diamond*4@prestige" } },
    };

    private static JsonObject defaultsJson() {
        JsonObject root = new JsonObject();
        // Index t is parallel to BuildingRules.KEYS; index l maps to level l + 2.
        for (int t = 0; t < 13 && t < DEFAULTS.length; t++) {
            JsonObject b = new JsonObject();
            for (int l = 0; l < 2; l++) {
                com.google.gson.JsonArray a = new com.google.gson.JsonArray();
                for (String s : DEFAULTS[t][l]) a.add(s);
                b.add(Integer.toString(l + 2), a);
            }
            root.add(BuildingRules.KEYS[t], b);
        }
        return root;
    }

    /** Unknown items are skipped at catalogue load, so the boot log points at the bad line. */
    private static boolean itemExists(String id) {
        return TownProduction.item(id) != null;
    }

    // --- the review loop (10 s) ---------------------------------------------

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        // One pass every 20 ticks, offset to tick 9; the seconds counter moves only then.
        if (file == null || e.getServer().getTickCount() % 20 != 9) return; // once per second
        if (++seconds % 10 != 0) return; // review every 10 s
        try {
            review(e.getServer());
            // 60 is a multiple of 10, so the periodic flush always falls on a review pass, once a
            // minute at most; deliveries and Fair changes save on their own.
            if (dirty && seconds % 60 == 0) save();
        } catch (RuntimeException ex) {
            // log loudly, never crash the tick
            Ranks.LOGGER.error("[commandes] review failed", ex);
        }
    }

    /** One global pass: cleanup, open the next levels of the buildable specials, close the
     *  reached ones. */
    private static void review(MinecraftServer server) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        // Orders of bourgs gone from the registry are dropped and the drop marks the state dirty
        // so the next save removes them from disk.
        ORDERS.keySet().removeIf(id -> { boolean gone = reg.get(id) == null; dirty |= gone; return gone; });
        long now = System.currentTimeMillis();
        if (TownFairOrder.expire(now)) dirty = true;
        for (Bourg b : reg.all()) {
            if (!TownDev.active(b) || b.devSpecials.isEmpty()) continue;
            List<OrderRules.Order> list = ORDERS.get(b.id);
            if (list != null) keep(server, b, list);
            for (Bourg.DevSpecial sp : b.devSpecials) {
                // Level 3 is the top; only levels 2 and 3 have catalogue lines.
                if (!sp.valid || sp.level >= 3) continue;
                if (!BuildingRules.known(sp.type) || openFor(list, sp.key) != null) continue;
                Map<Integer, List<OrderRules.LineDef>> def = DEFS.getOrDefault(sp.type, Map.of());
                List<OrderRules.LineDef> lines = def.get(sp.level + 1);
                // An order already recorded for the next level, done or open, is never reopened.
                if (lines == null || find(list, sp.key, sp.level + 1) != null) continue;
                // level 3 needs a master in the village (or a free workshop); otherwise the
                // members get a notice once
                if (sp.level + 1 >= 3 && TownEvolution.masterCount(b) == 0 && !TownDev.freeWorkshop(b)) {
                    gateTold(b, sp);
                    continue;
                }
                // the station and aerodrome services may hold the level back
                if (TownGare.levelGate(b, sp)) continue;
                if (TownAerodrome.levelGate(b, sp)) continue;
                if (list == null) {
                    // At the bourg cap nothing new opens for this village; list stays null and the
                    // village is skipped below.
                    if (ORDERS.size() >= MAX_BOURGS) break;
                    list = new ArrayList<>(); ORDERS.put(b.id, list);
                }
                list.add(OrderRules.open(sp.key, sp.type, sp.level + 1, lines, now));
                dirty = true;
                TownJournal.add(b, "✎", "Commande : " + BuildingRules.THE[sp.type]
                        + " attend des provisions pour le niveau " + (sp.level + 1) + ".");
            }
            if (list == null) continue;
            // Completion is checked every pass, not only on delivery, and only while the special
            // is still valid.
            for (OrderRules.Order o : list) if (!o.done() && special(b, o.key) != null && OrderRules.complete(o, now)) complete(server, b, o, now);
            // piles: the whole updated state each ~30 s, never a diff
            Long at = PILES_AT.get(b.id);
            // Removing the PILES_AT entry elsewhere forces a resend at the next pass.
            if (at != null && now - at < PILES_MS) continue;
            sendPiles(server, b, list, now);
        }
    }

    /**
     * Reattach or cancel the orders of a village's specials, keeping them coherent with the
     * structure; called every review pass.
     */
    private static void keep(MinecraftServer server, Bourg b, List<OrderRules.Order> list) {
        boolean changedLevel = false;
        for (var it = list.iterator(); it.hasNext(); ) {
            OrderRules.Order o = it.next();
            Bourg.DevSpecial sp = carrier(b, o.key);
            if (sp == null) {
                // rebuilt in place (moved): a same-type special at the next level takes over
                for (Bourg.DevSpecial h : b.devSpecials) if (h.type == o.type && carrier(b, h.key) != null) {
                    // a done order may only re-home to a strictly lower level and never onto a
                    // key that already has an order of that level; an open order re-homes only
                    // to a special one level below it that has no open order
                    boolean free = o.done() ? h.level < o.level
                            : h.level == o.level - 1 && openFor(list, h.key) == null;
                    if (!free || (o.done() && hasOrder(list, h.key, o.level))) continue;
                    o.key = h.key; sp = h; dirty = true; break;
                }
            }
            if (sp == null) {
                boolean typeLeft = false;
                for (Bourg.DevSpecial h : b.devSpecials) typeLeft |= h.type == o.type;
                // Orders are cancelled only when no special of that type remains; done orders are
                // never removed here, and an open order whose type still exists waits to be
                // re-homed.
                if (!typeLeft && !o.done()) {          // the type is gone: cancel
                    clearPiles(server, b, o);
                    it.remove(); dirty = true;
                    TownJournal.add(b, "✎", "Commande annulee : " + BuildingRules.THE[o.type] + " n'existe plus.");
                }
                continue;
            }
            // A done order raises the special back to its level if a rescan lowered it; the
            // registry is marked dirty once after the loop.
            if (o.done() && sp.level < o.level) { sp.level = o.level; changedLevel = true; } // a finished order's level sticks
        }
        if (changedLevel) {
            BourgRegistry reg = BourgRegistry.get();
            if (reg != null) reg.markDirty();
            TownDev.changed(b);
        }
    }

    /** An order of the same (key, level) already in the list? */
    private static boolean hasOrder(List<OrderRules.Order> list, long key, int level) {
        for (OrderRules.Order o : list) if (o.key == key && o.level == level) return true;
        return false;
    }

    private static OrderRules.Order openFor(List<OrderRules.Order> list, long key) {
        if (list != null) for (OrderRules.Order o : list) if (!o.done() && o.key == key) return o;
        return null;
    }

    static Bourg.DevSpecial carrier(Bourg b, long key) {
        for (Bourg.DevSpecial sp : b.devSpecials) if (sp.key == key) return sp;
        return null;
    }

    /** The special with this key, if still valid now. */
    static Bourg.DevSpecial special(Bourg b, long key) {
        for (Bourg.DevSpecial sp : b.devSpecials) if (sp.key == key && sp.valid) return sp;
        return null;
    }

    private static OrderRules.Order find(List<OrderRules.Order> list, long key, int level) {
        if (list != null) for (OrderRules.Order o : list) if (o.key == key && o.level == level) return o;
        return null;
    }

    // --- completion: thanks, exact figures, plaque, toast ------------------

    private static void complete(MinecraftServer server, Bourg b, OrderRules.Order o, long now) {
        o.doneAt = now; dirty = true;
        Bourg.DevSpecial sp = special(b, o.key);
        String what = BuildingRules.THE[o.type];
        String thanks = "";
        if (sp != null && sp.level < o.level) {
            // The level only goes up here; a special already at or above the order's level keeps
            // its own.
            sp.level = o.level;
            BourgRegistry reg = BourgRegistry.get(); if (reg != null) reg.markDirty();
            TownDev.changed(b); // the building rises now, not at the next rescan
        }
        // top contributors among the delivery records
        List<Map.Entry<String, Integer>> top = OrderRules.totals(o);
        StringBuilder names = new StringBuilder();
        // At most three names: "A", "A et B", "A, B et C"; the third name always takes " et ".
        for (int i = 0; i < top.size() && i < 3; i++) {
            names.append(i == 0 ? "" : (i == top.size() - 1 || i == 2) ? " et " : ", ")
                    .append(o.names.getOrDefault(top.get(i).getKey(), "un voyageur"));
        }
        if (names.length() > 0) thanks = " grace a " + names;
        // the town crier announces it
        TownDev.crierLine(b, "Oyez ! " + cap(what) + " passe au niveau " + o.level + thanks + " !", TownService.now());
        // the journal records the completion
        TownJournal.add(b, "★", cap(what) + " passe au niveau " + o.level + thanks + ".");
        // the inauguration offer; the tag packs the order key with its level
        if (sp != null) {
            // Shifting the level to bit 58 and XOR-ing flips only the key's top bits, so the same
            // building yields distinct tags per level: level 2 flips by 2<<58, level 3 by 3<<58.
            TownInauguration.offerLevel(b, o.key ^ ((long) o.level << 58), sp.ax, sp.ay, sp.az,
                    BuildingRules.TITLES[o.type] + " niveau " + o.level, now);
        }
        Component line = Component.literal(cap(what) + " de " + b.name + " passe au niveau " + o.level)
                .withStyle(ChatFormatting.GRAY);
        // Every contributor online gets the toast, not just the three named; keys are the UUID
        // strings passed at delivery.
        for (Map.Entry<String, Integer> e : top) {
            ServerPlayer p = server.getPlayerList().getPlayer(UUID.fromString(e.getKey()));
            if (p != null) RanksPopups.toast(p, RanksPopups.glyphIcon("★", COLOR),
                    Component.literal("Commande terminee !"), line, COLOR);
        }
        Ranks.LOGGER.info("[commandes] village {} : {} level {} ({} contributors)", b.id, BuildingRules.key(o.type), o.level, top.size());
        // the ensemble mechanic takes the level-up
        TownEnsemble.levelUp(b, sp, o.type, o.level, now);
        clearPiles(server, b, o);             // the order is satisfied: drop its pile
        // Dropping the timestamp makes the next review resend piles and plaques at once.
        PILES_AT.remove(b.id);                // piles resend at the next review
        pushViewers(b); // open books flip to "done" right away
    }

    /** Upper-case first letter — formatting only, the word itself is shared (BuildingRules). */
    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Specials already told about the level-3 gate; cleared past 4096 entries. */
    private static final java.util.Set<String> GATE_TOLD = new java.util.HashSet<>();

    /** The level-3 gate notice: a journal entry + a toast to the members, once per special. */
    private static void gateTold(Bourg b, Bourg.DevSpecial sp) {
        // Past 4096 entries the whole set is cleared, so a waiting special may be told again.
        if (GATE_TOLD.size() > 4096) GATE_TOLD.clear();
        // Key is "bourgId#specialKey"; add() returns false when already told.
        if (!GATE_TOLD.add(b.id + "#" + sp.key)) return;
        String text = "Niveau 3 " + de(BuildingRules.THE[sp.type]) + " : il faut un maitre au village"
                + " (fais travailler un habitant avec des visiteurs).";
        TownJournal.add(b, "★", text);
        net.minecraft.server.MinecraftServer server = TownService.server();
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!member(p, b)) continue;
            com.solvinix.api.fx.RanksPopups.toast(p, com.solvinix.api.fx.RanksPopups.glyphIcon("★", COLOR),
                    net.minecraft.network.chat.Component.literal("Niveau 3 en attente"),
                    net.minecraft.network.chat.Component.literal(text).withStyle(net.minecraft.ChatFormatting.GRAY), COLOR);
        }
    }

    /** "du X" from "le X", otherwise "de " + the name. */
    private static String de(String the) {
        if (the.startsWith("le ")) return "du " + the.substring(3);
        return "de " + the;
    }

    /** A village member for THIS bourg: a collector or an echevin. */
    static boolean member(ServerPlayer p, Bourg b) {
        return TownService.canCollect(p, b) || TownCouncil.isEchevin(b, p.getUUID());
    }

    // --- deliveries ---------------------------------------------------------

    /** Deliver the held stack at a building's door. */
    public static String deliver(ServerPlayer p, Bourg b, long key, int li) { return deliver(p, b, key, li, false); }

    /** @param builder deliver from anywhere inside the village zone instead of at the door */
    public static String deliver(ServerPlayer p, Bourg b, long key, int li, boolean builder) {
        if (p == null || b == null || p instanceof FakePlayer || p.isSpectator()) return "Impossible pour le moment.";
        long now = System.currentTimeMillis();
        Long last = LAST.get(p.getUUID());
        // now >= last means a clock that stepped backwards lets the action through rather than
        // blocking it. Returning null means "absorbed", so the caller prints no refusal.
        if (last != null && now >= last && now - last < COOLDOWN_MS) return null; // debounce: absorbed
        // The stamp is written before any check below, so a refused attempt (empty hand, wrong
        // item) also starts a new 500 ms window.
        LAST.put(p.getUUID(), now);
        ItemStack hand = p.getMainHandItem();
        if (hand.isEmpty()) return "Prends en main ce que tu veux livrer.";
        // Any data component change on the stack (name, enchantment, damage) refuses it.
        if (!hand.getComponentsPatch().isEmpty()) return "Objet nomme, enchante ou abime : refuse.";
        String id = BuiltInRegistries.ITEM.getKey(hand.getItem()).toString();
        String fairNo = null;
        // the Fair's order is consulted first (auto key 0 or its own key); an explicit Fair
        // line must be filled by this delivery or it is refused
        com.solvinix.town.TownFairOrder.Fair fair = (key == 0 || key == FAIR_KEY)
                ? com.solvinix.town.TownFairOrder.of(b, now) : null;
        if (fair != null) {
            String no = com.solvinix.town.TownFairOrder.deliver(p, b, fair,
                    key == FAIR_KEY ? li : -1, hand, id,
                    inZone(p, b), now);
            if (no == null) { fairChanged(b); return null; }
            if (key == FAIR_KEY) {
                // "\0" marks "no matching line"
                return no.equals("\0") ? "La commande de la Foire n'attend pas cet objet (ou la ligne est pleine)." : no;
            }
            // a real Fair refusal is kept in case the buildings refuse too
            if (!no.equals("\0")) fairNo = no;
        }
        // The Fair's key reaching here means no Fair is running for this village.
        if (key == FAIR_KEY) return "La Foire est terminee : sa commande est close.";
        String bno = deliverBuildings(p, b, key, li, builder, hand, id, now);
        // When the buildings refuse as well, a real Fair refusal is the message shown; if a
        // building accepted, bno is null and nothing is shown.
        return bno != null && fairNo != null ? fairNo : bno;
    }

    /** A building order's book. Without an explicit key, same-item orders are tried by
     *  door proximity. */
    private static String deliverBuildings(ServerPlayer p, Bourg b, long key, int li, boolean builder,
                                    ItemStack hand, String id, long now) {
        List<OrderRules.Order> list = ORDERS.get(b.id);
        if (list == null) return "Ce village n'a pas de commande en cours.";
        List<Object[]> cands = new ArrayList<>();
        for (OrderRules.Order o : list) {
            if (o.done() || (key != 0 && o.key != key)) continue;
            Bourg.DevSpecial sp = special(b, o.key); if (sp == null) continue;
            for (int i = 0; i < o.lines.size(); i++) {
                OrderRules.Line l = o.lines.get(i);
                // an explicit line (key + line) only accepts that line
                if (li >= 0 && key != 0 && i != li) continue;
                if (l.full() || !l.item.equals(id)) continue;
                double dx = p.getX() - (sp.ax + 0.5), dz = p.getZ() - (sp.az + 0.5);
                cands.add(new Object[] { o, i, sp, dx * dx + dz * dz });
                // Only the first open line carrying this item counts per order.
                break; // one open instance of the item per order is enough
            }
        }
        if (cands.isEmpty()) return "Aucune commande de ce village n'attend cet objet (ou la ligne est pleine).";
        // Horizontal squared distance to each door, nearest first.
        cands.sort((x, y) -> Double.compare((Double) x[3], (Double) y[3])); // the nearest door first
        String first = null;
        for (Object[] c : cands) {
            OrderRules.Order o = (OrderRules.Order) c[0];
            Bourg.DevSpecial sp = (Bourg.DevSpecial) c[2];
            // builder deliveries count inside the village; the others walk up to the door
            String no = builder ? (!inZone(p, b) ? "Livre a la porte : approche-toi de " + BuildingRules.THE[o.type] + " (8 blocs)." : give(p, b, o, (int) c[1], hand, id, now))
                               : (!atDoor(p, b, sp) ? "Livre a la porte : approche-toi de " + BuildingRules.THE[o.type] + " (8 blocs)." : give(p, b, o, (int) c[1], hand, id, now));
            if (no == null) return null;
            if (first == null) first = no;
        }
        return first;
    }

    /** The village footprint + door margin, on the bourg's dimension. */
    private static boolean inZone(ServerPlayer p, Bourg b) {
        double r = b.radius + DOOR_RANGE;
        return TownService.sameDim(p, b) && b.dist2(p.getX(), p.getZ()) <= r * r;
    }

    /** Doorstep check: on the bourg's dimension, within DOOR_RANGE of the special. */
    private static boolean atDoor(ServerPlayer p, Bourg b, Bourg.DevSpecial sp) {
        if (!TownService.sameDim(p, b)) return false;
        double dx = p.getX() - (sp.ax + 0.5), dy = p.getY() - sp.ay, dz = p.getZ() - (sp.az + 0.5);
        // The door test is 3D (8 blocks, 64 squared) while inZone is horizontal only.
        return dx * dx + dy * dy + dz * dz <= DOOR_RANGE * (double) DOOR_RANGE;
    }

    private static String give(ServerPlayer p, Bourg b, OrderRules.Order o, int i, ItemStack hand, String id, long now) {
        OrderRules.Line l = o.lines.get(i);
        boolean member = member(p, b) || TownEvolution.member(b, p);
        String hash = com.solvinix.social.AddressHash.hash(p);
        // Contributions are also grouped by household: the address hash when known, else the
        // player's UUID.
        String house = hash != null ? "h:" + hash : p.getUUID().toString();
        // visitor-only lines are closed to members until the solo window opens
        if (member && l.tag == 1 && !OrderRules.soloOpen(o, now)) {
            // Ceiling of the time left in the 7-day window, in whole days, at least 1: 1.2 days
            // left shows 2.
            long days = Math.max(1, (o.openedAt + 7 * 86_400_000L - now + 86_399_999L) / 86_400_000L);
            return "Cette ligne est pour les visiteurs. Sans eux, tu pourras la remplir dans " + days + " jour(s), a double quantite.";
        }
        int items = OrderRules.deliver(o, i, p.getUUID().toString(), house, p.getGameProfile().getName(), member, hand.getCount(), now);
        // OrderRules.deliver returns how many items it accepted; zero or less is a refusal.
        // Members meet a halved count, visitors a per-player cap of 1/8 of the line.
        if (items <= 0) {
            return member ? "Il faut au moins 2 objets : ici, chacun compte pour moitie."
                          : "Tu as deja donne ta part de cette ligne (1/8) : laisse la place aux autres.";
        }
        // Only the accepted count leaves the hand; any surplus stays held.
        hand.shrink(items);
        p.containerMenu.broadcastChanges(); // resync the held stack to the client
        dirty = true;
        // the items leave the economy
        if (l.tag == 2 && id.equals("minecraft:diamond")) EconomyJournal.noteDiamondsOut("prestige", items);
        else EconomyJournal.noteCommonsOut("commande", items);
        // journal line: who, what, quantity
        journal(b, p, o, id, items, now);
        // a visitor's delivery feeds the ensemble record
        if (!member) TownEnsemble.onContribution(p, b, o.type);
        TownBuildings.tell(p, "✔ Livre : " + items + " " + TownProduction.word(id) + " (" + l.have + " / " + l.need + ").", ChatFormatting.GREEN);
        // Saved before completion runs, so a crash after this keeps the delivery.
        save(); // saved now so a crash loses no delivery
        if (OrderRules.complete(o, now)) complete(TownService.server(), b, o, now);
        PILES_AT.remove(b.id); // the pile updates at the next review
        pushViewers(b); // open books follow the delivery live
        return null;
    }

    /** Journal merging: a delivery by the same player of the same item for the same order,
     *  less than 30 s after the previous one, merges into its journal line while that line
     *  is still the latest. */
    private static final Map<String, Object[]> LAST_LINE = new HashMap<>();
    private static void journal(Bourg b, ServerPlayer p, OrderRules.Order o, String id, int items, long now) {
        String k = p.getUUID() + "#" + b.id;
        Object[] prev = LAST_LINE.get(k);
        int total = items;
        TownJournal.Rec r = TownJournal.rec(b.id);
        // Merge only if the previous record is under 30 s old, for the same item and order key,
        // and the journal's last line is still exactly the text written then; any line added in
        // between breaks the chain and a new line starts.
        if (prev != null && now - (long) prev[0] < 30_000 && id.equals(prev[1]) && o.key == (long) prev[2]
                && !r.lines.isEmpty() && r.lines.get(r.lines.size() - 1).text().equals(prev[4])) {
            // Example: 10 wheat, then 6 wheat 20 s later, replaces "a livre 10" with "a livre 16".
            total += (int) prev[3];
            r.lines.remove(r.lines.size() - 1);           // drops the old sub-total line
        }
        String text = p.getGameProfile().getName() + " a livre " + total + " " + TownProduction.word(id)
                + " pour " + BuildingRules.THE[o.type] + ".";
        TownJournal.add(b, "✎", text);
        if (LAST_LINE.size() > 256) LAST_LINE.clear(); // bounded
        // The text kept is the journal's actual last line after add(), so the next comparison
        // matches what the journal really holds.
        LAST_LINE.put(k, new Object[] { now, id, o.key, total, r.lines.isEmpty() ? "" : r.lines.get(r.lines.size() - 1).text() });
    }

    // --- feedback toward the production service ----------------------------

    /** The production loop asks for demand orders; the snapshot is kept so prodApplied()
     *  credits the progress gap afterwards. Empty list == no orders. */
    static List<ProdRules.Order> prodOrders(Bourg b) {
        List<OrderRules.Order> list = b != null ? ORDERS.get(b.id) : null;
        // A null village clears PROD key 0.
        if (list == null || list.isEmpty()) { PROD.remove(b == null ? 0 : b.id); return java.util.Collections.emptyList(); }
        List<ProdRules.Order> out = new ArrayList<>();
        List<Object[]> map = new ArrayList<>();
        for (OrderRules.Order o : list) {
            if (o.done()) continue;
            for (OrderRules.Line l : o.lines) if (l.tag == 0 && !l.full()) {
                // Only local lines (tag 0) not yet full are offered to production.
                ProdRules.Order po = new ProdRules.Order(l.item, l.need, true, l.have, l.byVillage);
                out.add(po); map.add(new Object[] { l, po });
            }
        }
        PROD.put(b.id, map);
        return out;
    }

    /** After the production wave: credit the production progress to the matching lines. */
    static void prodApplied(Bourg b) {
        List<Object[]> map = b != null ? PROD.get(b.id) : null;
        if (map == null) return;
        boolean any = false;
        for (Object[] m : map) {
            OrderRules.Line l = (OrderRules.Line) m[0];
            ProdRules.Order po = (ProdRules.Order) m[1];
            // Credits the gap between what production reports for the village and what the line
            // already had.
            int k = OrderRules.prodDeliver(l, po.byVillage - l.byVillage);
            any |= k > 0;
        }
        if (!any) return;
        dirty = true;
        PILES_AT.remove(b.id); // piles resend at the next review
        pushViewers(b); // building progress moves lines too: the open book must follow
    }

    // --- visitor board --------------------------------------------------------

    /** Lines opened to visitors across the village, at most max. */
    public static List<String> visitorLines(Bourg b, int max) {
        List<String> out = new ArrayList<>();
        List<OrderRules.Order> list = b != null ? ORDERS.get(b.id) : null;
        if (list == null) return out;
        for (OrderRules.Order o : list) {
            if (o.done()) continue;
            for (OrderRules.Line l : o.lines) {
                if (out.size() >= max) return out;
                if (l.tag == 1 && !l.full()) {
                    out.add("Commande \u00b7 " + BuildingRules.title(o.type) + " : "
                            + (l.need - l.have) + " " + TownProduction.word(l.item));
                }
            }
        }
        return out;
    }

    // --- the sync channel ---------------------------------------------------

    /** Validate the player, stamp book lifetimes, serve the view; every deadline is
     *  resolved here against the server clock. */
    public static void handleAction(ServerPlayer p, BourgOrdersPacket.Action msg) {
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null && msg != null ? reg.get(msg.bourgId()) : null;
        // A FakePlayer or unknown village gets no answer at all.
        if (b == null || p instanceof FakePlayer) return; // unknown id: silent (no info to serve)
        switch (msg.action()) {
            case 0 -> {
                long ms = System.currentTimeMillis();
                // the same village reopened within a second: ignored
                long[] cur = OPEN.get(p.getUUID());
                // cur[1] - OPEN_MS is when the book was opened; with OPEN_MS at 10 min, a reopen
                // of the same village less than 1000 ms later is dropped without resending the
                // view.
                if (cur != null && cur[0] == b.id && cur[1] - OPEN_MS + 1000 > ms) return;
                // Past 512 entries every open book is forgotten; those players stop receiving
                // pushes until they reopen.
                if (OPEN.size() > 512) OPEN.clear(); // bounded
                OPEN.put(p.getUUID(), new long[] { b.id, System.currentTimeMillis() + OPEN_MS });
                PacketDistributor.sendToPlayer(p, view(b, p));
            }
            case 1 -> OPEN.remove(p.getUUID());
            case 2, 3 -> {
                // a refusal is told in chat
                String no = deliver(p, b, msg.key(), msg.line(), msg.action() == 3);
                if (no != null) TownBuildings.tell(p, no, ChatFormatting.YELLOW);
                // The view is resent whether the delivery succeeded or not.
                PacketDistributor.sendToPlayer(p, view(b, p)); // refused attempts refresh the book
            }
            default -> { }
        }
    }

    /** This village's orders changed: sync every player holding its book open. */
    private static void pushViewers(Bourg b) {
        MinecraftServer server = TownService.server();
        if (server == null || OPEN.isEmpty()) return;
        long ms = System.currentTimeMillis();
        for (Map.Entry<UUID, long[]> e : OPEN.entrySet()) {
            // Expired entries are skipped, not removed; logout or the size cap clears them.
            if (e.getValue()[0] != b.id || ms >= e.getValue()[1]) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p != null) PacketDistributor.sendToPlayer(p, view(b, p));
        }
    }

    static BourgOrdersPacket view(Bourg b, ServerPlayer p) {
        boolean member = member(p, b);
        String me = p.getUUID().toString();
        long now = System.currentTimeMillis();
        List<BourgOrdersPacket.View> out = new ArrayList<>();
        boolean atDoor = false;
        // the Fair's order sub-book first
        com.solvinix.town.TownFairOrder.Fair fair = com.solvinix.town.TownFairOrder.of(b, now);
        if (fair != null) {
            out.add(com.solvinix.town.TownFairOrder.view(fair, p, now));
            // While the Fair runs, being in the village zone is enough to unlock the picker.
            atDoor = inZone(p, b); // the recipient picker unlocks across the whole village zone
        }
        // open orders first, in list order, so they are not pushed past the cap (16)
        List<OrderRules.Order> list = new ArrayList<>();
        for (OrderRules.Order o : ORDERS.getOrDefault(b.id, java.util.List.of())) if (!o.done()) list.add(o);
        // then the done ones, most recent first
        List<OrderRules.Order> done = ORDERS.getOrDefault(b.id, java.util.List.of());
        // Done orders are appended newest first, walking the list from its end.
        for (int k = done.size() - 1; k >= 0; k--) if (done.get(k).done()) list.add(done.get(k));
        for (OrderRules.Order o : list) {
            if (out.size() >= PLAQUES_MAX) break;
            Bourg.DevSpecial sp = special(b, o.key);
            // the picker unlocks at the door of any open order
            if (!o.done() && sp != null && atDoor(p, b, sp)) atDoor = true;
            List<BourgOrdersPacket.Line> lines = new ArrayList<>();
            for (OrderRules.Line l : o.lines) {
                int mine = l.by.getOrDefault(me, 0);
                int left = l.need - l.have;
                // the room left for this player on the line
                int room = o.done() ? 0 : !member ? Math.min(left, OrderRules.playerCap(l.need) - mine)
                        : l.tag == 1 ? (OrderRules.soloOpen(o, now) ? left : 0) : left;
                lines.add(new BourgOrdersPacket.Line(l.item, l.need, l.have, l.byVillage, (byte) l.tag, mine, Math.max(0, room)));
            }
            // the order's benefactors, by their recorded names
            List<String> plaque = new ArrayList<>();
            // Names come from the order's record; a benefactor without one shows "?".
            for (String u : OrderRules.benefactors(o, b.createdAt)) plaque.add(o.names.getOrDefault(u, "?"));
            long soloLeft = Math.max(0, o.openedAt + 7 * 86_400_000L - now);
            out.add(new BourgOrdersPacket.View(o.key, (byte) o.type, (byte) o.level,
                    (byte) Math.min(127, o.visitors.size()), (byte) OrderRules.visitorsNeeded(o.level),
                    soloLeft == 0, (short) ((soloLeft + 86_399_999L) / 86_400_000L), o.done(), lines, plaque));
        }
        // Flag bits: 1 = member, 2 = delivery picker unlocked (at an open order's door, or
        // anywhere in the zone while the Fair runs).
        return new BourgOrdersPacket(b.id, (member ? 1 : 0) | (atDoor ? 2 : 0), out, plaques(b));
    }

    /**
     * Benefactor plaques of the village, one per known special with credited owners (at most
     * 12): the top five names with their units.
     */
    static List<BourgOrdersPacket.Plaque> plaques(Bourg b) {
        List<OrderRules.Order> list = b != null ? ORDERS.get(b.id) : null;
        if (list == null || list.isEmpty()) return List.of();
        List<BourgOrdersPacket.Plaque> out = new ArrayList<>();
        java.util.Set<String> owners = TownEnsemble.ownerSet(b);
        for (Bourg.DevSpecial sp : b.devSpecials) {
            if (out.size() >= 12) break;
            if (!BuildingRules.known(sp.type)) continue;
            // only the village's owners are shown
            List<EnsembleRules.Benefactor> top =
                    EnsembleRules.plaque(list, sp.key, owners::contains, 5);
            if (top.isEmpty()) continue;
            List<String> names = new ArrayList<>(top.size());
            List<Integer> units = new ArrayList<>(top.size());
            for (EnsembleRules.Benefactor e : top) { names.add(e.name()); units.add(e.units()); }
            // Level is clamped to 1..3 before the byte cast.
            out.add(new BourgOrdersPacket.Plaque((byte) sp.type, sp.key, (byte) Math.max(1, Math.min(3, sp.level)), names, units));
        }
        return out;
    }

    /** Place / refresh / clear the benefactor plaques of a village; nothing is sent for a
     *  village that never had one. */
    private static void sendPlaques(Bourg b) {
        List<BourgOrdersPacket.Plaque> pl = plaques(b);
        List<com.solvinix.network.town.BourgDecorPacket.Spot> spots = new ArrayList<>(pl.size());
        for (BourgOrdersPacket.Plaque q : pl) {
            Bourg.DevSpecial sp = special(b, q.key());
            if (sp == null || spots.size() >= PLAQUES_MAX) continue;
            spots.add(new com.solvinix.network.town.BourgDecorPacket.Spot(
                    (byte) 0, sp.ax, sp.ay, sp.az, (byte) 0, (byte) q.names().size()));
        }
        // PLAQUED remembers villages that received plaques, so the update that empties them is
        // sent once and later empty ones send nothing.
        if (spots.isEmpty() && !PLAQUED.contains(b.id)) return; // nothing ever placed: no packet
        if (spots.isEmpty()) PLAQUED.remove(b.id); else if (PLAQUED.size() < MAX_BOURGS) PLAQUED.add(b.id);
        TownEnsemble.sendDecor(b, new com.solvinix.network.town.BourgDecorPacket(b.id, (byte) 0, (short) 45, spots));
    }

    private static final java.util.Set<Integer> PLAQUED = new java.util.HashSet<>();

    // --- line piles -----------------------------------------------------------

    /** Build and broadcast the whole pile state of a village's open orders. Called from the
     *  review loop at most every PILES_MS. */
    private static void sendPiles(MinecraftServer server, Bourg b, List<OrderRules.Order> list, long now) {
        PILES_AT.put(b.id, now);
        sendPlaques(b); // the benefactor plaques ride the same tick
        for (OrderRules.Order o : list) {
            Bourg.DevSpecial sp = special(b, o.key);
            if (sp == null || o.done()) continue;
            // One slot per pile kind; pileKind returns 0..6, so the array needs exactly 7 entries.
            // A zero slot means no pile of that kind.
            byte[] lv = new byte[7];
            for (OrderRules.Line l : o.lines) {
                if (l.have <= 0) continue; // an empty line piles nothing
                int k = pileKind(l.item);
                // stage 1..4 by how full the line is
                lv[k] = (byte) Math.max(lv[k], 1 + Math.min(3, l.have * 4 / Math.max(1, l.need)));
            }
            sendPile(server, b, new BourgPilesPacket(pileId(b, o), sp.ax, sp.ay, sp.az, lv));
        }
    }

    /** Negative id of an order's pile, derived from the order key, its level and the village. */
    private static int pileId(Bourg b, OrderRules.Order o) {
        // The hash mixes the order key, its level and the village id, so the same building gets a
        // different pile id at level 2 and level 3, and a pile id never matches across villages by
        // construction alone.
        long h = com.solvinix.town.sim.SimHash.mix(o.key * 31 + o.level, b.id);
        // floorMod keeps the value in [0, 2^30) even when h is negative, so the result is always
        // in [-2^30, -1]; a negative id never collides with a non-negative one.
        return -1 - Math.floorMod(h, 1 << 30);
    }

    /** Send an empty pile for the order so clients drop it. */
    private static void clearPiles(MinecraftServer server, Bourg b, OrderRules.Order o) {
        Bourg.DevSpecial sp = carrier(b, o.key);
        if (server == null) return;
        byte[] empty = new byte[7];
        // With the building gone, the empty pile is addressed at the village centre.
        sendPile(server, b, new BourgPilesPacket(pileId(b, o), sp != null ? sp.ax : b.x, sp != null ? sp.ay : b.y, sp != null ? sp.az : b.z, empty));
    }

    /** Send a pile to every real player of the bourg's dimension within 64 blocks of it. */
    private static void sendPile(MinecraftServer server, Bourg b, BourgPilesPacket pkt) {
        // 64 blocks squared, measured horizontally.
        double r2 = 4096.0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p instanceof FakePlayer || !TownService.sameDim(p, b)) continue;
            double dx = p.getX() - pkt.x(), dz = p.getZ() - pkt.z();
            if (dx * dx + dz * dz <= r2) PacketDistributor.sendToPlayer(p, pkt);
        }
    }

    /** Day of the last board prompt per player and village; cleared past 1024 entries. */
    private static final Map<String, Long> BOARD = new HashMap<>();

    /** Show the visitor board prompt, at most once per player, village and day. */
    static void boardToast(ServerPlayer p, Bourg b) {
        if (p == null || b == null || member(p, b)) return; // the board talks to visitors
        List<String> lines = visitorLines(b, 2);
        if (lines.isEmpty()) return;
        // The day follows the server's default time zone.
        long day = java.time.LocalDate.now().toEpochDay();
        String k = p.getUUID() + "#" + b.id;
        Long last = BOARD.get(k);
        if (last != null && last == day) return;
        if (BOARD.size() > 1024) BOARD.clear();
        BOARD.put(k, day);
        String text = String.join(" \u00b7 ", lines);
        // 57 characters plus "..." keeps the text at 60.
        if (text.length() > 60) text = text.substring(0, 57) + "...";
        RanksPopups.toast(p, RanksPopups.glyphIcon("✎", COLOR),
                Component.literal("Le village cherche des provisions"),
                Component.literal(text).withStyle(ChatFormatting.GRAY), COLOR);
    }

    /** Item -> pile kind by substrings of its path; first match wins, else produce. */
    private static int pileKind(String id) {
        // With no ':' indexOf gives -1 and the whole id is used as the path.
        String p = id.substring(id.indexOf(':') + 1);
        // Tests run in order and the first match wins, so e.g. "sea_lantern" lands in river loot,
        // "iron_axe" in ingots via "iron", and anything unmatched (wheat, lantern) falls to
        // produce.
        if (p.endsWith("_log") || p.endsWith("_planks") || p.contains("barrel") || p.contains("bookshelf") || p.contains("stick") || p.contains("shaft") || p.contains("lectern") || p.contains("chest")) return 0; // logs/wood
        if (p.endsWith("_wool") || p.contains("banner") || p.contains("leather")) return 2; // yarn rolls/skins
        if (p.contains("fish") || p.contains("cod") || p.contains("salmon") || p.contains("sea_") || p.contains("prismarine") || p.contains("lily")) return 3; // river loot
        if (p.contains("honey")) return 4; // honey barrels
        if (p.contains("ingot") || p.contains("stone") || p.contains("coal") || p.contains("iron") || p.contains("diamond") || p.contains("anvil") || p.contains("amethyst") || p.contains("alloy") || p.contains("brick")) return 5; // ingots / pillars / ore
        if (p.contains("bread") || p.contains("cake") || p.contains("flour") || p.contains("sugar") || p.contains("carrot") || p.contains("apple")) return 6; // food crate
        return 1; // produce: wheat sheaves
    }

    // --- persistence ------------------------------------------------------------

    private static void load() {
        if (file == null || !Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            TownFairOrder.read(root);
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("bourgs").entrySet()) {
                List<OrderRules.Order> list = new ArrayList<>();
                for (JsonElement el : e.getValue().getAsJsonArray()) {
                    OrderRules.Order o = el.isJsonObject() ? OrderRules.fromJson(el.getAsJsonObject()) : null;
                    // At most 64 orders per bourg are loaded; orders of unknown building types are
                    // dropped.
                    if (o != null && BuildingRules.known(o.type) && list.size() < 64) list.add(o); // bounded per bourg
                }
                // A bourg key that is not an integer throws, and the whole file is then moved to
                // .bad. Villages past MAX_BOURGS and empty lists are dropped.
                if (!list.isEmpty() && ORDERS.size() < MAX_BOURGS) ORDERS.put(Integer.parseInt(e.getKey()), list);
            }
        } catch (Exception ex) {
            Ranks.LOGGER.error("[commandes] village_orders.json unreadable: kept as .bad, starting empty", ex);
            // The unreadable file is moved aside so the next save writes a fresh one instead of
            // mixing states.
            try { Files.move(file, file.resolveSibling("village_orders.json.bad"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignore) { /* keep */ }
        }
    }

    private static void save() {
        if (file == null) return;
        JsonObject root = new JsonObject();
        root.addProperty("v", 1);
        JsonObject bs = new JsonObject();
        for (var e : ORDERS.entrySet()) {
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            // of the done orders only the 16 most recent are written; open ones always are
            List<OrderRules.Order> list = e.getValue();
            boolean[] trim = new boolean[list.size()];
            int kept = 0;
            // Walking from the end counts done orders newest first; past the 16th, older done
            // orders are marked and not written. Open orders are never trimmed.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (!list.get(i).done()) continue;
                if (++kept > 16) trim[i] = true;
            }
            for (int i = 0; i < list.size(); i++) if (!trim[i]) a.add(OrderRules.toJson(list.get(i)));
            bs.add(Integer.toString(e.getKey()), a);
        }
        root.add("bourgs", bs);
        TownFairOrder.write(root); // the Fair's order sub-book rides the same file
        try {
            Files.createDirectories(file.getParent());
            // Writing to a temp file then moving it over means a failed write leaves the previous
            // file whole.
            Path tmp = file.resolveSibling("village_orders.json.tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            // Cleared only after the move succeeds, so a failed save is retried at the next flush.
            dirty = false;
        } catch (Exception ex) {
            Ranks.LOGGER.error("[commandes] failed to save village_orders.json", ex);
            // dirty stays set: the next flush retries
        }
    }

    // --- command ------------------------------------------------------------------

    /** /village livrer — the held stack goes to the nearest open order of the village that
     *  takes it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterCommands(RegisterCommandsEvent ev) {
        ev.getDispatcher().register(Commands.literal("village")
                .then(Commands.literal("livrer").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayer();
                    if (p == null) return 0;
                    Bourg b = here(p);
                    // Key 0 and line -1 let the delivery pick the order and line on its own.
                    String no = b == null ? "Approche-toi du batiment d'un village (8 blocs de sa porte)." : deliver(p, b, 0, -1);
                    if (no != null) TownBuildings.tell(p, no, ChatFormatting.YELLOW);
                    return no == null ? 1 : 0;
                })));
    }

    /** The bourg with orders whose zone covers p. */
    private static Bourg here(ServerPlayer p) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return null;
        for (Bourg b : reg.all()) {
            if (!TownService.sameDim(p, b)) continue;
            double r = b.radius + DOOR_RANGE;
            // The first bourg in registry order whose zone covers the player and that has orders
            // wins.
            if (b.dist2(p.getX(), p.getZ()) <= r * r && ORDERS.containsKey(b.id)) return b;
        }
        return null;
    }

    private static final class ProdStoreZone {
        static final int MARGIN = 8;
    }

    /** Progress summary of the open order of a building, or null. */
    public static String levelLine(Bourg b, long key) {
        List<OrderRules.Order> list = b != null ? ORDERS.get(b.id) : null;
        if (list == null) return null;
        for (OrderRules.Order o : list) {
            if (o.key != key || o.done()) continue;
            int full = 0;
            for (OrderRules.Line l : o.lines) if (l.full()) full++;
            return "commande du niveau " + o.level + " : " + full + "/" + o.lines.size() + " lignes";
        }
        return null;
    }

    static boolean valid(String id) {
        return ResourceLocation.tryParse(id) != null;
    }
}
