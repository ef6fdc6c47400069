/*
 * Hands each player one free village mast once they reach the "echoue" grade, and runs a bourg's
 * four founding requests from first check to completion. The GRANTED and PENDING UUID sets are
 * kept in a JSON file under the world's ranks folder. They are loaded lazily per server by load(),
 * which grant, deliver and the login/respawn handlers call before reading them; clear() forces the
 * next call to reread from disk. The founding steps (devTuto 0..3) are advanced by second(),
 * onHouse() and site inspections, which send overlay packets and chat verdicts. The /village and
 * /ranksbourg commands are also registered here, and the outside/react helpers route to whichever
 * host, server or client, simulates a bourg.
 */
package com.solvinix.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.GradeLoader;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.network.town.BourgProbePacket;
import com.solvinix.network.town.BourgReactPacket;
import com.solvinix.town.sim.DevRules;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "ranks")
public final class TownCamp {
    private static final int GOLD = 13214247;
    private static final int GREEN = 8112236;
    private static final long REMIND_TICKS = 3600L;

    private TownCamp() {}

    /**
     * One probe instance shared by every pen and water probe and by the inPen test in sendSite.
     */
    private static final SiteProbe SITES = new SiteProbe();

    /**
     * Players whose free-mast budget is spent: either the mast reached their inventory or they had
     * already founded a bourg.
     */
    private static final Set<UUID> GRANTED = new HashSet<>();

    /**
     * Players owed a mast that has not yet fit in their inventory; delivery is retried at login
     * and respawn.
     */
    private static final Set<UUID> PENDING = new HashSet<>();

    /**
     * Target of save(); null before load() and after an unreadable file, which turns save() into a
     * no-op so the bad file is not overwritten.
     */
    private static Path file;
    /**
     * Server whose file the sets were read for; load() rereads only when a different server
     * instance arrives.
     */
    private static MinecraftServer loadedFor;
    /**
     * Set when the file could not be parsed; grant and deliver then do nothing until the next
     * reload.
     */
    private static boolean broken;

    /**
     * Resets every piece of state, so the next load() call reads the file again.
     */
    static void clear() {
        GRANTED.clear();
        PENDING.clear();
        file = null;
        loadedFor = null;
        broken = false;
    }

    /**
     * All four config switches must be on; a missing config counts as off.
     */
    private static boolean freeMastOn() {
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.isTownLifeEnabled() && cfg.isTownDevEnabled() && cfg.isTownFreeFirstMast();
    }

    /**
     * getGradeIndexById gives a negative index for an unknown id; that case, and a missing loader,
     * fall back to grade index 1.
     */
    private static int echoueIndex() {
        GradeLoader gl = Ranks.getGradeLoader();
        int i = gl != null ? gl.getGradeIndexById("echoue") : -1;
        return i >= 0 ? i : 1;
    }

    /**
     * Called on promotion with the new grade index; any grade at or above "echoue" triggers a
     * grant, which itself ignores players already granted or pending.
     */
    public static void onPromotion(ServerPlayer p, int newIndex) {
        try {
            if (p == null || !freeMastOn() || newIndex < echoueIndex()) return;
            grant(p);
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("[bourg] free mast grant failed for {}", p.getGameProfile().getName(), e);
        }
    }

    /**
     * Respawn is a retry point for a mast still pending, for example after a full inventory or a
     * death during delivery.
     */
    @SubscribeEvent
    public static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !freeMastOn()) return;
        load(p.getServer());
        if (!broken && PENDING.contains(p.getUUID())) deliver(p);
    }

    /**
     * At login a pending mast is delivered first. Otherwise a player never granted but already at
     * or above "echoue" gets one, which covers a promotion that happened while freeMastOn() was
     * false.
     */
    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !freeMastOn()) return;
        try {
            load(p.getServer());
            if (broken) return;

            if (PENDING.contains(p.getUUID())) { deliver(p); return; }

            if (GRANTED.contains(p.getUUID())) return;
            // Without a database there is no grade to compare, so nothing is granted.
            PlayerRankData d = Ranks.getDatabase() != null ? Ranks.getDatabase().get(p.getUUID()) : null;
            if (d != null && d.getGradeIndex() >= echoueIndex()) grant(p);
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("[bourg] free mast check failed at login for {}", p.getGameProfile().getName(), ex);
        }
    }

    /**
     * Grants at most once per UUID: a player present in either set is ignored. The UUID goes into
     * PENDING before delivery, so a delivery that cannot finish is retried later.
     */
    private static void grant(ServerPlayer p) {
        load(p.getServer());
        if (broken) return;
        UUID u = p.getUUID();
        if (GRANTED.contains(u) || PENDING.contains(u)) return;
        // A player who already founded a bourg has spent their budget: recorded
        // as granted (persisted) WITHOUT handing a mast.
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) {
            for (Bourg b : reg.all()) {
                if (u.equals(b.founder)) { GRANTED.add(u); save(); return; }
            }
        }
        PENDING.add(u);
        deliver(p);
    }

    /**
     * Moves a pending mast into the player's inventory. The UUID leaves PENDING for GRANTED only
     * after the item was actually added, and each outcome is persisted.
     */
    private static void deliver(ServerPlayer p) {
        if (broken) return;
        UUID u = p.getUUID();
        // Saving here still records the PENDING entry added by grant(), so the mast is offered
        // again at the next respawn or login.
        if (p.isDeadOrDying() || p.hasDisconnected()) { save(); return; }
        ItemStack mast = TownMast.createItem();
        // An empty stack leaves the player pending without saving or messaging.
        if (mast.isEmpty()) return;
        // A full inventory is not a loss: the mast stays PENDING and delivery
        // is attempted again at login/respawn.
        if (p.getInventory().getFreeSlot() < 0 || !p.getInventory().add(mast)) {
            p.sendSystemMessage(Component.literal(
                    "Ton Mat du village t'attend : libere une case et reconnecte-toi.").withStyle(ChatFormatting.GOLD));
            save();
            return;
        }
        // The order is remove from PENDING, add to GRANTED, then save, so the file never shows a
        // delivered mast as still owed.
        PENDING.remove(u);
        GRANTED.add(u);
        save();
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u2691", GOLD),
                Component.literal("Ton campement t'attend"),
                Component.literal("Pose ton Mat du village pour fonder un hameau de 5 habitants")
                .withStyle(ChatFormatting.GRAY), GOLD);
        Ranks.LOGGER.info("[bourg] free first mast given to {}", p.getGameProfile().getName());
    }

    /**
     * Rereads both sets once per server. A missing file just means empty sets, and the path is
     * kept so the first save() creates it.
     */
    private static void load(MinecraftServer server) {
        if (server == null || loadedFor == server) return;
        loadedFor = server;
        GRANTED.clear();
        PENDING.clear();
        broken = false;
        // The file lives at <world>/ranks/bourg_free_mast.json.
        Path base = server.getWorldPath(LevelResource.ROOT).resolve("ranks");
        file = base.resolve("bourg_free_mast.json");
        if (!Files.exists(file)) return;
        try {
            // getAsJsonObject throws when the top level is not an object; that, and any read
            // error, lands in the broken branch.
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            read(o, "granted", GRANTED);
            read(o, "pending", PENDING);
        } catch (Exception e) {
            // Marks the data unreadable, keeps a copy beside it with a ".bad" suffix (a failed
            // copy is ignored) and clears file so save() cannot replace the original.
            broken = true;
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".bad"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
            Ranks.LOGGER.error("[bourg] unreadable {} (copied to .bad): free masts are OFF until it is repaired or removed", file, e);
            file = null;
        }
    }

    /**
     * A missing key or a non-array value leaves the set unchanged. Each element that is not a UUID
     * string is skipped on its own, so one bad entry does not discard the rest.
     */
    private static void read(JsonObject o, String key, Set<UUID> into) {
        if (!o.has(key) || !o.get(key).isJsonArray()) return;
        for (JsonElement el : o.getAsJsonArray(key)) {
            try { into.add(UUID.fromString(el.getAsString())); }
            catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Writes both sets with version 1 to a ".tmp" sibling and then moves it over the file. A crash
     * mid-write therefore leaves the previous file intact; write errors are only logged and memory
     * is unchanged.
     */
    private static void save() {
        // Reads the field once, so the null check and the write use the same path.
        Path f = file;
        if (f == null) return;
        JsonObject o = new JsonObject();
        JsonArray g = new JsonArray(), pd = new JsonArray();
        for (UUID u : GRANTED) g.add(u.toString());
        for (UUID u : PENDING) pd.add(u.toString());
        o.addProperty("version", 1);
        o.add("granted", g);
        o.add("pending", pd);
        try {
            Files.createDirectories(f.getParent());
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
            try {
                // Falls back to a plain replacing move when the file system cannot move
                // atomically.
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            Ranks.LOGGER.error("[bourg] cannot save {}", f, e);
        }
    }

    static int tier(Bourg b) { return TownDev.tier(b); }

    /**
     * Radius for the bourg's current tier; DevRules receives the configured hamlet radius, or
     * TIER_RADII[0] when there is no config.
     */
    static int maxRadius(Bourg b) {
        RanksConfig cfg = Ranks.getConfig();
        return DevRules.tierRadius(tier(b), cfg != null ? cfg.getTownHameauRadius() : DevRules.TIER_RADII[0]);
    }

    /**
     * Placement policy for the mast: checked against the other towns of the
     * dimension and, in the overworld, the configured distance from spawn.
     */
    public static String placementRefusal(ServerLevel level, net.minecraft.core.BlockPos pos, int radius) {
        return placementRefusal(level, pos, radius, false);
    }

    /**
     * {@code admin} placements skip the spawn distance rule.
     */
    public static String placementRefusal(ServerLevel level, net.minecraft.core.BlockPos pos, int radius,
                                          boolean admin) {
        // Only bourgs of the same dimension, compared by dimension id string, become zones for the
        // overlap test.
        BourgRegistry reg = BourgRegistry.get();
        String dim = level.dimension().location().toString();
        java.util.List<DevRules.Zone> zones = new java.util.ArrayList<>();
        if (reg != null) {
            for (Bourg o : reg.all()) {
                if (o.dim.equals(dim)) zones.add(new DevRules.Zone(o.name, o.x, o.z, o.radius));
            }
        }
        RanksConfig cfg = Ranks.getConfig();
        // The spawn distance applies only to non-admin placements in the overworld with a config
        // loaded; otherwise 0 is passed.
        int minSpawn = !admin && cfg != null && level.dimension() == net.minecraft.world.level.Level.OVERWORLD
                ? cfg.getTownMinSpawnDistance() : 0;
        net.minecraft.core.BlockPos spawn = level.getSharedSpawnPos();
        return DevRules.placementRefusal(pos.getX(), pos.getZ(), radius, spawn.getX(), spawn.getZ(), minSpawn, zones);
    }

    /**
     * Starting radius: the largest configured town-life radius not above the
     * hamlet radius, 32 when none fits.
     */
    static int startRadius() {
        // Example: radii {16, 24, 48} with a hamlet radius of 32 give 24; if every radius is above
        // 32, b stays -1 and 32 is returned. Without a config the result is always 32.
        RanksConfig cfg = Ranks.getConfig();
        int want = cfg != null ? cfg.getTownHameauRadius() : DevRules.TIER_RADII[0];
        int best = 32;
        if (cfg != null) {
            int b = -1;
            for (int r : cfg.getTownLifeRadii()) if (r <= want && r > b) b = r;
            if (b > 0) best = b;
        }
        return best;
    }

    /**
     * Steps 0, 1 and 3 are judged by an inspection on the ground; step 2, the house, completes
     * through onHouse().
     */
    static boolean siteRequest(Bourg b) {
        return b.devTuto == 0 || b.devTuto == 1 || b.devTuto == 3;
    }

    /**
     * Per-second tick of the founding requests: completes the current one when
     * it is done, otherwise the crier recalls it every 180 seconds.
     */
    static void second(Bourg b, long now) {
        // Only steps 0..3 are live; -1 and 4 or more mean no founding request is running.
        if (b.devTuto < 0 || b.devTuto >= 4) return;
        if (stepDone(b, b.devTuto, now)) {
            complete(b, now);
            return;
        }
        // The bourg id shifts the phase by 7 s per id. Example: id 3 adds 21, so the crier speaks
        // when now / 20 is 159 mod 180, once every 180 calls at one call per second. floorMod
        // keeps the remainder non-negative.
        if (Math.floorMod(now / 20 + b.id * 7L, 180L) == 0)
            TownDev.crierLine(b, DevRules.REQ_TITLES[b.devTuto] + " !", now);
    }

    /**
     * Is this founding request fulfilled? Steps in [0,4).
     */
    private static boolean stepDone(Bourg b, int step, long now) {
        // An early bit, once rechecked, decides the result: 1 returns done, 0 clears the bit and
        // its stored spot, marks the registry dirty and has the crier ask for a new inspection,
        // and -1 keeps the bit and falls through to the normal check.
        if (step < 0 || step >= 4) return false;
        // A step validated early is re-checked on the ground; when it no longer
        // holds, the early flag is cleared and the crier asks for a new inspection.
        if ((b.devTutoEarly & (1 << step)) != 0) {
            int still = recheck(b, step);
            if (still > 0) return true;
            if (still == 0) {
                b.devTutoEarly &= ~(1 << step);
                b.devEarlyAt[step] = 0;
                BourgRegistry reg = BourgRegistry.get();
                if (reg != null) reg.markDirty();
                TownDev.crierLine(b, DevRules.REQ_TITLES[step]
                        + " : ce qui etait pret ne l'est plus, il faut le refaire inspecter !", now);
            }
        }
        // Step 1, the pen, has no ground count here, so it completes only through its early flag
        // or through siteOk when it is the current step.
        return switch (step) {
            case 0 -> TownFields.validCount(b) > 0;
            case 2 -> TownBuildings.validCount(b) > 0;        // a house
            case 3 -> TownSpecials.has(b, 8);               // water source
            default -> false;
        };
    }

    /**
     * Re-probes the spot validated early for the pen or water step.
     * 1: still fine, 0: fails now, -1: the measure is unknown.
     */
    private static int recheck(Bourg b, int step) {
        // devEarlyAt holds the spot packed by RoomProbe.pack during the last successful
        // inspection; 0 means none was stored.
        long at = b.devEarlyAt[step];
        net.minecraft.server.level.ServerLevel level = TownService.levelOf(b.dim);
        if (at == 0 || level == null || (step != 1 && step != 3)) return 0;
        int x = RoomProbe.unpackX(at), y = RoomProbe.unpackY(at), z = RoomProbe.unpackZ(at);
        TownBuildings.WorldSource src = TownBuildings.source(level);
        SiteProbe.Site s = step == 1 ? SITES.pen(src, x, y, z, animals(level, new net.minecraft.core.BlockPos(x, y, z)))
                : SITES.water(src, x, y, z);
        TownBuildings.countProbe();
        if (s.unknown) return -1;
        // The anchor's block centre must lie within the bourg radius; squared distances are
        // compared. Example: radius 40 allows dist2 up to 1600, so an anchor 41 blocks away (1681)
        // fails.
        boolean inZone = b.dist2(s.ax + 0.5, s.az + 0.5) <= (double) b.radius * b.radius;
        return s.ok && inZone ? 1 : 0;
    }

    static void onHouse(Bourg b, long now) {
        if (b.devTuto == 2) complete(b, now);
    }

    /**
     * Inspects a founding site at the player's feet: probes the ground, sends
     * the overlay and tells the verdict.
     */
    static void verifySite(ServerPlayer p, Bourg b, int step, boolean show) {
        // Defaults the position to the player's feet, then the level to the player's level.
        verifySite(p, b, step, show, p.blockPosition());
    }

    static void verifySite(ServerPlayer p, Bourg b, int step, boolean show, BlockPos at) {
        verifySite(p, b, step, show, at, p.serverLevel());
    }

    /**
     * The same inspection at a given position and in a given level.
     */
    static void verifySite(ServerPlayer p, Bourg b, int step, boolean show, BlockPos at,
                           net.minecraft.server.level.ServerLevel level) {
        // Step 0 has its own field count; any step other than 1 is probed as the water step.
        if (step == 0) { verifyFields(p, b, show); return; }
        if (step != 1) step = 3;                     // elsewhere: water
        TownBuildings.WorldSource src = TownBuildings.source(level);
        List<int[]> animals = step == 1 ? animals(level, at) : null;
        SiteProbe.Site s = step == 1 ? SITES.pen(src, at.getX(), at.getY(), at.getZ(), animals)
                : SITES.water(src, at.getX(), at.getY(), at.getZ());
        TownBuildings.countProbe();
        boolean inZone = b.dist2(s.ax + 0.5, s.az + 0.5) <= (double) b.radius * b.radius;
        // Out of zone with no other notes, a single note at the anchor is added so the verdict
        // still has something to show.
        if (!inZone && s.points.isEmpty())
            s.points.add(new RoomProbe.Point((byte) 19, (byte) 0, s.ax, s.ay, s.az, 0, 0));
        // A verdict is positive only when the probe passed, its anchor is in the zone and the
        // measure is known.
        boolean ok = s.ok && inZone && !s.unknown;
        if (s.unknown) {
            // Unknown measure: reported first.
            s.points.add(0, new RoomProbe.Point((byte) 11, (byte) 0, s.ax, s.ay, s.az, 0, 0));
        }
        sendSite(p, b, s, step, ok, animals);

        String title = DevRules.REQ_TITLES[step];
        // Remember the validated spot so the step can be re-checked later.
        if (ok && !show) b.devEarlyAt[step] = RoomProbe.pack(at.getX(), at.getY(), at.getZ());
        if (show) {
            TownBuildings.tell(p, "Montre 30 s : \u00ab " + title + " \u00bb ("
                    + (step == 1 ? "6 blocs autour du portillon en vert, betes comptees"
                    : "le point d'eau trouve") + ", bord du village).", ChatFormatting.AQUA);
            return;
        }
        // siteOk decides whether this completes the current step or flags a later one as early.
        if (ok) { siteOk(p, b, step); return; }
        TownBuildings.tell(p, "Inspection \u00ab " + title + " \u00bb : pas encore.", ChatFormatting.GOLD);
        for (RoomProbe.Point q : s.points) {
            // Counted notes have no coordinates; the rest are shown with them.
            boolean count = q.kind() == 13
                    || q.kind() == 15
                    || q.kind() == 18;
            TownBuildings.tell(p, " - " + RoomProbe.text(q.kind(), q.item(), q.have(), q.need())
                    + (count ? "" : " (" + q.x() + " " + q.y() + " " + q.z() + ")"), ChatFormatting.GRAY);
        }
        TownBuildings.tell(p, "Il faut : " + DevRules.REQ_HINTS[step] + ".", ChatFormatting.DARK_GRAY);
    }

    /**
     * The fields inspection: counts the fields of the zone, records the result
     * unless only showing, sends the overlay and reports.
     */
    private static void verifyFields(ServerPlayer p, Bourg b, boolean show) {
        // Fields are counted over the bourg zone, not around the player's position.
        SiteProbe.Site s = TownFields.count(p.serverLevel(), b);
        // Recording happens only for a real inspection, never for montrer.
        if (!show) TownFields.record(b, s);
        if (s.unknown)
            s.points.add(0, new RoomProbe.Point((byte) 11, (byte) 0, s.ax, s.ay, s.az, 0, 0));
        sendSite(p, b, s, 0, s.ok, null);
        String title = DevRules.REQ_TITLES[0];
        if (show) {
            TownBuildings.tell(p, "Montre 30 s : \u00ab " + title + " \u00bb ("
                    + s.cells + " terres labourees de la zone dans le cadre vert, bord du village).", ChatFormatting.AQUA);
            return;
        }
        // The field report follows the success message so the player sees both the verdict and the
        // details.
        if (s.ok) { siteOk(p, b, 0); TownFields.report(p, s); return; }
        TownBuildings.tell(p, "Inspection \u00ab " + title + " \u00bb : pas encore.", ChatFormatting.GOLD);
        TownFields.report(p, s);
    }

    /** What the verify would find around the pen, without touching anything. */
    static SiteProbe.Site penAt(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos at) {
        // Runs the same pen probe as verifySite, without counting a probe, sending an overlay or
        // storing anything.
        return SITES.pen(TownBuildings.source(level), at.getX(), at.getY(), at.getZ(), animals(level, at));
    }

    /** Living animals within 14 blocks around and 4 up or down, at most 64. */
    private static List<int[]> animals(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos at) {
        List<int[]> out = new ArrayList<>();
        // The block's box grown by 14 blocks on x and z and 4 on y; only entities passing isAlive
        // are returned.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(at).inflate(14, 4, 14);
        for (net.minecraft.world.entity.animal.Animal a : level.getEntitiesOfClass(
                net.minecraft.world.entity.animal.Animal.class, box, net.minecraft.world.entity.LivingEntity::isAlive)) {
            // The size check runs before each add, so at most 64 positions are collected.
            if (out.size() >= 64) break;
            net.minecraft.core.BlockPos ap = a.blockPosition();
            out.add(new int[] {ap.getX(), ap.getY(), ap.getZ()});
        }
        return out;
    }

    private static void sendSite(ServerPlayer p, Bourg b, SiteProbe.Site s, int step, boolean ok, List<int[]> animals) {
        // Probe notes become packet points first; animal markers then fill the list until it holds
        // 9 entries.
        List<BourgProbePacket.Point> pts = TownBuildings.points(s.points, 6);
        // Animals inside the pen get a marker too.
        boolean area = s.cells > 0 && step != 3 && !s.unknown;
        if (area && animals != null) {
            for (int[] a : animals) {
                if (pts.size() >= 9) break;
                if (!SITES.inPen(a[0], a[1], a[2])) continue;
                pts.add(new BourgProbePacket.Point((byte) 62, (byte) 0,
                        new net.minecraft.core.BlockPos(a[0], a[1], a[2]), (short) 0, (short) 0));
            }
        }
        TownBuildings.overlay(pts, b, s.minX, s.ay, s.minZ, s.maxX, s.maxZ,
                area ? step == 0 ? 2 : 0 : -1);
        byte what = step == 0 ? (byte) 101 : step == 1 ? (byte) 103 : (byte) 104;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new BourgProbePacket(b.id, new net.minecraft.core.BlockPos(s.ax, s.ay, s.az),
                        (byte) (ok ? 0 : 1), ok ? (byte) 2 : (byte) 0, (short) Math.min(32767, s.cells),
                        (byte) 0, (byte) Math.min(127, s.animals), (byte) 0, pts, what));
    }

    /**
     * Three cases: this step is the current one and completes now; it is a later step and gets its
     * early bit, with the registry marked dirty only when the bit was newly set; or the founding
     * is finished, not started or already past this step, and only a success line is sent.
     */
    private static void siteOk(ServerPlayer p, Bourg b, int step) {
        String title = DevRules.REQ_TITLES[step];
        if (b.devTuto == step) { complete(b, TownService.now()); return; }
        // A later step passed ahead of its turn: flagged early, ticked when its turn comes.
        if (b.devTuto >= 0 && step > b.devTuto && b.devTuto < 4) {
            if ((b.devTutoEarly & (1 << step)) == 0) {
                b.devTutoEarly |= 1 << step;
                BourgRegistry reg = BourgRegistry.get();
                if (reg != null) reg.markDirty();
            }
            TownBuildings.tell(p, "Inspection \u00ab " + title + " \u00bb : c'est bon ! Ce sera coche quand viendra"
                    + " son tour (d'abord : " + DevRules.REQ_TITLES[b.devTuto] + ").", ChatFormatting.GREEN);
            return;
        }
        TownBuildings.tell(p, "Inspection \u00ab " + title + " \u00bb : c'est bon.", ChatFormatting.GREEN);
    }

    /**
     * Founding request fulfilled: moves to the next one, celebrates and tells
     * the owner what comes next.
     */
    private static void complete(Bourg b, long now) {
        // Steps outside 0..3 are ignored, so completing twice past the last step cannot overrun
        // the title tables.
        int done = b.devTuto;
        if (done < 0 || done >= 4) return;
        // devTuto moves up before the registry is marked dirty and the messages are built, so
        // "next" names the following request. Completing step 3 gives 4, and the owner is told to
        // build houses.
        b.devTuto = done + 1;
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
        String line = DevRules.REQ_DONE_LINES[done];
        TownDev.celebrate(b, line, now);
        String next = b.devTuto < 4
                ? "Prochaine demande : " + DevRules.REQ_TITLES[b.devTuto]
                : "Tes fondateurs sont installes : construis des maisons pour accueillir du monde.";
        TownDev.toastOwnerPublic(b, "\u2714", "Demande accomplie : " + DevRules.REQ_TITLES[done], next, GREEN);
        TownDev.changed(b);
    }

    static String requestLine(Bourg b) {
        if (b.devTuto < 0) return "";
        if (b.devTuto >= 4) return "Demandes de fondation : toutes accomplies";
        // The step count is shown 1-based: devTuto 1 reads "(2/4)".
        return "Demande : " + DevRules.REQ_TITLES[b.devTuto] + " (" + (b.devTuto + 1) + "/4)";
    }

    /**
     * verifier and inspecter are the same command; montrer only displays. voir accepts 1 to 64,
     * and each executor returns 0 when the source is not a player.
     */
    static void registerCommand(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("village")
                .then(inspect("verifier", false))
                .then(inspect("inspecter", false))
                .then(inspect("montrer", true))
                .then(Commands.literal("voir")
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 64))
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().getPlayer();
                                    return p == null ? 0 : TownSurvey.show(p,
                                            IntegerArgumentType.getInteger(ctx, "n"));
                                })))
                .then(Commands.literal("demandes")
                        .executes(ctx -> requestsCmd(ctx.getSource())))
                .then(Commands.literal("grandir")
                        .executes(ctx -> TownGrow.command(ctx.getSource())))
        );
        registerGuideFallback(d);
    }

    /**
     * The /ranksbourg root: "guide <cle>" prints a build guide, "grandir" the
     * growth fallback. No permission required.
     */
    static void registerGuideFallback(CommandDispatcher<CommandSourceStack> d) {
        // Registering the same root twice is allowed: Brigadier merges literal nodes of the same
        // name, so guide and grandir both end up under /ranksbourg.
        d.register(Commands.literal("ranksbourg")
                .then(Commands.literal("guide")
                        .then(Commands.argument("cle", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().getPlayer();
                                    BuildGuide.Entry e = BuildGuide.byKey(StringArgumentType.getString(ctx, "cle"));
                                    // An unknown key or a non-player source returns 0 and prints
                                    // nothing.
                                    if (p == null || e == null) return 0;
                                    TownBuildings.tell(p, "Comment construire : " + e.title(), ChatFormatting.GOLD);
                                    for (BuildGuide.Need n : e.needs())
                                        TownBuildings.tell(p, " - " + n.words() + " : " + n.tip(), ChatFormatting.GRAY);
                                    for (String t : e.tips())
                                        TownBuildings.tell(p, " \u00b7 " + t, ChatFormatting.DARK_GRAY);
                                    return 1;
                                }))));
        d.register(Commands.literal("ranksbourg")
                .then(Commands.literal("grandir")
                        .executes(ctx -> TownGrow.guideFallback(ctx.getSource()))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> inspect(String word, boolean show) {
        return Commands.literal(word)
                .executes(ctx -> verifyCmd(ctx.getSource(), show ? Integer.MIN_VALUE : -1, show))
                .then(Commands.argument("batiment", StringArgumentType.word())
                        .suggests((ctx, sb) -> SharedSuggestionProvider.suggest(verifyKeys(), sb))
                        .executes(ctx -> verifyCmd(ctx.getSource(),
                                verifyTarget(StringArgumentType.getString(ctx, "batiment")), show)));
    }

    /** The bourg's current gate: its next founding page, then its specials request, else a house. */
    static int currentTarget(Bourg b) {
        // Founding steps map to their guide targets first. After founding, the pending specials
        // request applies, and with none left the gate is 100, the same code verifyTarget gives
        // "maison".
        if (b.devTuto >= 0 && b.devTuto < 4) return BuildGuide.foundingTarget(b.devTuto);
        int req = TownSpecials.request(b);
        return req >= 0 ? req : 100;
    }

    /** The nearest village whose zone, widened by 8 blocks, holds the player. */
    private static Bourg here(ServerPlayer p) {
        Bourg b = TownService.nearest(p.serverLevel().dimension().location().toString(), p.getX(), p.getZ());
        // The test is on squared distance. Example: radius 40 accepts the player up to 48 blocks
        // from the centre (2304).
        if (b == null || b.dist2(p.getX(), p.getZ()) > (b.radius + 8.0) * (b.radius + 8.0)) return null;
        return b;
    }

    /**
     * The tab-completion words: the four founding words first, then the
     * building keys in their order.
     */
    private static List<String> verifyKeys() {
        // Capacity is only a size hint; the four founding words come first and building keys
        // follow in BuildingRules.ORDER.
        List<String> out = new ArrayList<>(15);
        out.add("maison");
        out.add("champ");
        out.add("enclos");
        out.add("eau");
        for (int t : BuildingRules.ORDER) out.add(BuildingRules.KEYS[t]);
        return out;
    }

    /** The vocabulary the player actually sees: French words and building keys. */
    private static int verifyTarget(String word) {
        // Founding words map to 100..103, with "puits" also meaning water; comparison ignores
        // case. Other words go through BuildingRules.typeOf.
        if ("maison".equalsIgnoreCase(word)) return 100;
        if ("champ".equalsIgnoreCase(word)) return 101;
        if ("enclos".equalsIgnoreCase(word)) return 102;
        if ("eau".equalsIgnoreCase(word) || "puits".equalsIgnoreCase(word)) return 103;
        return BuildingRules.typeOf(word);
    }

    /**
     * /village verifier|inspecter|montrer [batiment]: only the owner and the
     * aldermen may ask. Without a target, an inspection surveys the whole
     * village and montrer shows the current gate.
     */
    private static int verifyCmd(CommandSourceStack src, int what, boolean show) {
        // The checks run in order: a player source, a developing village within range, then manage
        // rights; each failure returns 0.
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        Bourg b = here(p);
        if (b == null || !TownDev.on(b)) {
            src.sendFailure(Component.literal("Tu n'es dans aucun village qui grandit avec ses maisons."));
            return 0;
        }
        if (!TownService.canManage(p, b)) {
            src.sendFailure(Component.literal("Seuls le proprietaire et les echevins peuvent demander une inspection."));
            return 0;
        }
        if (!show && what == -1) { TownSurvey.start(p, b, -1); return 1; }
        // The current-gate sentinel is resolved here, so a bare montrer always shows whatever
        // currentTarget gives at that moment.
        TownBuildings.verify(p, b, what == Integer.MIN_VALUE ? currentTarget(b) : what, show);
        return 1;
    }

    /**
     * /village demandes: the founding requests and the bourg's specials, the
     * current lines hoverable with their guide.
     */
    private static int requestsCmd(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        Bourg b = here(p);
        if (b == null || !TownDev.on(b)) {
            src.sendFailure(Component.literal("Tu n'es dans aucun village qui grandit avec ses maisons."));
            return 0;
        }
        TownBuildings.tell(p, "\u00ab " + b.name + " \u00bb (" + DevRules.TIER_NAMES[tier(b)] + ") : " + TownDev.line(b), ChatFormatting.GOLD);
        if (b.devTuto >= 0) {
            for (int i = 0; i < 4; i++) {
                // A later step validated early is shown as done.
                boolean early = i > b.devTuto && (b.devTutoEarly & (1 << i)) != 0;
                String mark = i < b.devTuto || early ? "[x] " : i == b.devTuto ? "[ ] " : "    ";
                ChatFormatting c = i < b.devTuto || early ? ChatFormatting.GREEN
                        : i == b.devTuto ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY;
                // Only the current step gets the hover and click line; a null guide entry prints
                // nothing for it.
                if (i == b.devTuto) guideLine(p, mark + DevRules.REQ_TITLES[i] + " \u00b7 ", BuildGuide.get(i), c);
                else TownBuildings.tell(p, mark + DevRules.REQ_TITLES[i]
                        + (early ? " (fait d'avance)" : ""), c);
            }
        }
        specialsLines(p, b);
        TownBuildings.tell(p, "/village inspecter (ou \u00ab Faire inspecter \u00bb au registre) : tout le village,"
                + " d'ou que tu sois dans la zone ; /village inspecter <batiment> : celui pres de toi ;"
                + " /village montrer : le voir sur le terrain.", ChatFormatting.DARK_GRAY);
        return 1;
    }

    /** One gate line: hoverable sheet, plus the [guide] click to run beside. */
    private static void guideLine(ServerPlayer p, String prefix, BuildGuide.Entry e, ChatFormatting color) {
        // The hover text repeats the needs and tips that "/ranksbourg guide" prints, and the click
        // runs that same command with the entry key.
        if (e == null) return;
        StringBuilder tip = new StringBuilder(e.title()).append(" :");
        for (BuildGuide.Need n : e.needs()) tip.append("\n- ").append(n.words()).append(" : ").append(n.tip());
        for (String t : e.tips()) tip.append("\n\u00b7 ").append(t);
        MutableComponent line = Component.literal(prefix + e.chatLine() + " ").withStyle(color)
                .withStyle(st -> st.withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT, Component.literal(tip.toString()))));
        line.append(Component.literal("[Voir le guide]").withStyle(ChatFormatting.AQUA)
                .withStyle(st -> st.withClickEvent(new ClickEvent(
                        ClickEvent.Action.RUN_COMMAND, "/ranksbourg guide " + e.key()))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Comment construire : les blocs, les conseils, un petit plan.")))));
        p.sendSystemMessage(line);
    }

    /**
     * The specials block: the pending request with its guide, the house guide
     * once founding is done, the validated buildings, fields and pens.
     */
    private static void specialsLines(ServerPlayer p, Bourg b) {
        int req = TownSpecials.request(b);
        if (req >= 0) {
            // Guide entries 0..3 are the founding pages, so a specials request req uses entry 4 +
            // req; entry 2 is the house page reused after founding.
            guideLine(p, "[ ] " + BuildingRules.REQUESTS[req] + " \u00b7 ", BuildGuide.get(4 + req), ChatFormatting.YELLOW);
            TownBuildings.tell(p, "    puis : /village inspecter " + BuildingRules.KEYS[req], ChatFormatting.DARK_GRAY);
        }
        if (b.devTuto >= 4) guideLine(p, "Chaque maison : ", BuildGuide.get(2), ChatFormatting.GRAY);
        int mask = TownSpecials.validMask(b);
        StringBuilder sb = new StringBuilder();
        // Bits 0..12 of the valid mask each name one building title; a set bit appends its title
        // to a single comma-separated line.
        for (int t = 0; t < 13; t++) {
            if ((mask & (1 << t)) == 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(BuildingRules.TITLES[t]);
        }
        if (sb.length() > 0) TownBuildings.tell(p, "[x] Batiments : " + sb, ChatFormatting.GREEN);
        if (!b.devFields.isEmpty())
            TownBuildings.tell(p, TownFields.fieldsLine(b) + " \u00b7 " + TownFields.posts(b) + " poste(s) de paysan", ChatFormatting.GRAY);
        Bourg.DevPens pens = b.devPens;
        if (pens.total() > 0)
            TownBuildings.tell(p, "Enclos : " + pens.sheepTotal() + " mouton(s), " + pens.chickens
                    + " poule(s), " + pens.cows + " vache(s), " + pens.pigs + " cochon(s), " + pens.goats + " chevre(s)", ChatFormatting.GRAY);
    }

    /**
     * Ids (low byte, below 100) of the figures currently outside, at most
     * {@code max}, from the server host or else the client host.
     */
    static int[] outside(Bourg b, int max, long now) {
        // The buffer holds max slots and is trimmed to the n entries filled; the server host is
        // preferred, and the client host is read only when there is none.
        int[] out = new int[max];
        int n = 0;
        TownState s = TownGuests.serverHostOf(b.id);
        if (s != null) {
            for (TownSim.Fig f : s.figs) {
                if (n >= max) break;
                // Detached figures are skipped and only ids whose low byte is below 100 are
                // reported.
                if (!f.detached && f.outside() && (f.id & 0xFF) < 100) out[n++] = f.id & 0xFF;
            }
        } else {
            SimBourg c = TownGuests.clientHostOf(b.id);
            if (c != null) {
                for (SimBourg.SimFig f : c.figs) {
                    if (n >= max) break;
                    if (f != null && f.id < 100 && TownIntents.outside(f, now)) out[n++] = f.id;
                }
            }
        }
        return java.util.Arrays.copyOf(out, n);
    }

    /**
     * Applies {@code pkt} to bourg {@code b}: through {@link TownRequests} when
     * the server hosts it, else through the client host if any.
     */
    static void react(Bourg b, BourgReactPacket pkt) {
        // A server-hosted bourg goes through TownRequests; otherwise the client host, if any,
        // handles the packet, and with neither the packet is dropped.
        TownState s = TownGuests.serverHostOf(b.id);
        if (s != null) { TownRequests.react(s, pkt); return; }
        SimBourg c = TownGuests.clientHostOf(b.id);
        if (c != null) TownSimInteract.react(c, pkt);
    }
}
