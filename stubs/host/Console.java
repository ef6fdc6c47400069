// Host stand-in (not part of Minecraft or NeoForge): the console of the single-player session, one
// action a line on standard input (see README). Each action posts the events the game would post,
// with the fields the mod reads; what players see goes to standard output through Out.
package host;

import net.neoforged.neoforge.network.registration.NetworkRegistry;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class Console {
    private Console() {}

    /** GLFW key codes by name, for `press` and `key` (letters and digits are their ASCII codes). */
    private static final Map<String, Integer> KEYS = new LinkedHashMap<>();

    static {
        KEYS.put("ENTER", GLFW.GLFW_KEY_ENTER);
        KEYS.put("ESCAPE", GLFW.GLFW_KEY_ESCAPE);
        KEYS.put("TAB", GLFW.GLFW_KEY_TAB);
        KEYS.put("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE);
        KEYS.put("DELETE", GLFW.GLFW_KEY_DELETE);
        KEYS.put("SPACE", GLFW.GLFW_KEY_SPACE);
        KEYS.put("UP", GLFW.GLFW_KEY_UP);
        KEYS.put("DOWN", GLFW.GLFW_KEY_DOWN);
        KEYS.put("LEFT", GLFW.GLFW_KEY_LEFT);
        KEYS.put("RIGHT", GLFW.GLFW_KEY_RIGHT);
        KEYS.put("HOME", GLFW.GLFW_KEY_HOME);
        KEYS.put("END", GLFW.GLFW_KEY_END);
        KEYS.put("PAGE_UP", GLFW.GLFW_KEY_PAGE_UP);
        KEYS.put("PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN);
        KEYS.put("LEFT_SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT);
        KEYS.put("LEFT_CONTROL", GLFW.GLFW_KEY_LEFT_CONTROL);
        KEYS.put("LEFT_ALT", GLFW.GLFW_KEY_LEFT_ALT);
        for (int i = 1; i <= 12; i++) KEYS.put("F" + i, GLFW.GLFW_KEY_F1 + i - 1);
    }

    private static Screen shownScreen;
    private static int mouseX = -1;
    private static int mouseY = -1;

    /** Reads actions until `stop` or the end of the input. */
    static void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
            try {
                act(line);
                NetworkRegistry.runServerWork();
            } catch (IllegalArgumentException e) {
                Out.line("console", e.getMessage());
            } catch (Throwable t) {
                Host.report(line, t);
            }
            noteScreen();
        }
    }

    private static void act(String line) {
        int colon = line.indexOf(": ");
        if (colon > 0 && line.substring(0, colon).matches("\\w{1,16}")) {
            ServerPlayer p = Host.player(line.substring(0, colon));
            String text = line.substring(colon + 2).strip();
            if (text.startsWith("/")) Host.playerCommand(p, text);
            else Host.chat(p, text);
            return;
        }
        if (line.startsWith("/")) {
            Host.run(Host.server.getCommands().getDispatcher(), Host.server.createCommandSourceStack(), line, true);
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "join" -> Host.join(arg(a, 1), a.length > 2 && a[2].equals("op"));
            case "leave" -> Host.leave(Host.player(arg(a, 1)));
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "die" -> die(Host.player(arg(a, 1)), a.length > 2
                    ? new DamageSource(DamageTypes.PLAYER_ATTACK, Host.player(a[2]), Host.player(a[2]))
                    : new DamageSource(DamageTypes.GENERIC));
            case "hurt" -> hurt(Host.player(arg(a, 1)), Float.parseFloat(arg(a, 2)), a.length > 3 ? a[3] : "generic");
            case "break" -> breakBlock(Host.player(arg(a, 1)), pos(a, 2));
            case "place" -> place(Host.player(arg(a, 1)), pos(a, 2), arg(a, 5));
            case "use" -> use(Host.player(arg(a, 1)), pos(a, 2));
            case "useitem" -> useItem(Host.player(arg(a, 1)));
            case "tp" -> {
                ServerPlayer p = Host.player(arg(a, 1));
                if (a.length > 6) { // optional look: yaw and pitch
                    p.setYRot(Float.parseFloat(a[5]));
                    p.setXRot(Float.parseFloat(a[6]));
                }
                teleport(p, Double.parseDouble(arg(a, 2)), Double.parseDouble(arg(a, 3)), Double.parseDouble(arg(a, 4)));
            }
            case "walk" -> walk(Host.player(arg(a, 1)), Double.parseDouble(arg(a, 2)), Double.parseDouble(arg(a, 3)), Double.parseDouble(arg(a, 4)));
            case "dim" -> changeDimension(Host.player(arg(a, 1)), arg(a, 2));
            case "give" -> give(Host.player(arg(a, 1)), arg(a, 2), a.length > 3 && a[3].matches("\\d+") ? Integer.parseInt(a[3]) : 1,
                    a.length > 3 && !a[3].matches("\\d+") ? a[3] : a.length > 4 ? a[4] : null);
            case "toss" -> toss(Host.player(arg(a, 1)));
            case "fall" -> fall(Host.player(arg(a, 1)));
            case "craft" -> craft(Host.player(arg(a, 1)), arg(a, 2));
            case "kill" -> kill(Host.player(arg(a, 1)), arg(a, 2));
            case "spawn" -> spawn(Host.player(arg(a, 1)), arg(a, 2));
            case "ip" -> {
                Host.player(arg(a, 1)).setIpAddress(arg(a, 2));
                Host.addresses.put(a[1], a[2]);
                Out.line(arg(a, 1), "Connected from " + a[2]);
            }
            case "shoot" -> shoot(Host.player(arg(a, 1)), Double.parseDouble(arg(a, 2)), Double.parseDouble(arg(a, 3)), Double.parseDouble(arg(a, 4)));
            case "trade" -> trade(Host.player(arg(a, 1)));
            case "vote" -> vote(arg(a, 1));
            case "screen" -> showScreen();
            case "hud" -> showHud();
            case "frame" -> frame();
            case "tooltip" -> tooltip();
            case "click" -> click(Integer.parseInt(arg(a, 1)), Integer.parseInt(arg(a, 2)));
            case "scroll" -> scroll(Integer.parseInt(arg(a, 1)), Integer.parseInt(arg(a, 2)), Double.parseDouble(arg(a, 3)));
            case "press" -> press(keyCode(arg(a, 1)), a.length > 2 ? Integer.parseInt(a[2]) : 0);
            case "type" -> type(line.substring(line.indexOf(' ') + 1));
            case "close" -> openScreen().onClose();
            case "key" -> key(arg(a, 1), a.length > 2 ? Integer.parseInt(a[2]) : 0);
            case "sneak" -> Host.player(arg(a, 1)).setShiftKeyDown(!"off".equals(a.length > 2 ? a[2] : "on"));
            case "glide" -> Host.player(arg(a, 1)).setFallFlying(!"off".equals(a.length > 2 ? a[2] : "on"));
            case "button" -> button(Host.player(arg(a, 1)), line.substring(line.indexOf(a[1]) + a[1].length()).strip());
            // FTB Teams and FTB Chunks replacements (stubs/dev/ftb), when the host's setting loads them
            case "team" -> ftbTeam(Host.player(arg(a, 1)), arg(a, 2));
            case "ally" -> ftbAlly(arg(a, 1), arg(a, 2));
            case "claim", "unclaim" -> ftbClaim(Host.player(arg(a, 1)), a.length > 2 ? Integer.parseInt(a[2]) : 1, a[0].equals("claim"));
            case "interact", "attack" -> clickEntity(Host.player(arg(a, 1)), a[0].equals("attack"));
            case "slot" -> slot(Integer.parseInt(arg(a, 1)));
            default -> throw new IllegalArgumentException("Unknown action: " + line);
        }
    }

    private static String arg(String[] a, int i) {
        if (i >= a.length) throw new IllegalArgumentException("Missing argument " + i + " for " + a[0]);
        return a[i];
    }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(arg(a, i)), Integer.parseInt(arg(a, i + 1)), Integer.parseInt(arg(a, i + 2)));
    }

    private static ResourceLocation id(String s) {
        ResourceLocation id = ResourceLocation.tryParse(s.contains(":") ? s : "minecraft:" + s);
        if (id == null) throw new IllegalArgumentException("Bad id: " + s);
        return id;
    }

    /** Clicks a chat button: the latest chat part reading LABEL that runs a command runs it as the player. */
    private static void button(ServerPlayer p, String label) {
        for (int i = p.chatLog.size() - 1; i >= 0; i--) {
            for (net.minecraft.network.chat.Component part : p.chatLog.get(i).toFlatList()) {
                net.minecraft.network.chat.ClickEvent click = part.getStyle().getClickEvent();
                if (click != null && click.getAction() == net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND
                        && part.getString().strip().equals(label)) {
                    Host.playerCommand(p, click.getValue());
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No chat button " + label + " for " + p.getGameProfile().getName());
    }

    // ---- FTB Teams and FTB Chunks: what their own commands do --------------------------------

    private static dev.ftb.mods.ftbteams.data.TeamStore ftbTeams(String mod) {
        if (!net.neoforged.fml.ModList.get().isLoaded(mod)) throw new IllegalArgumentException(mod + " is not loaded (-Dhost.mods)");
        return dev.ftb.mods.ftbteams.data.TeamStore.get();
    }

    /** The player makes the party TEAM, or joins it. */
    private static void ftbTeam(ServerPlayer p, String team) {
        boolean made = ftbTeams("ftbteams").join(p.getUUID(), team);
        Out.line(p.getGameProfile().getName(), (made ? "Created team " : "Joined team ") + team);
    }

    /** Two parties become allies. */
    private static void ftbAlly(String a, String b) {
        var ta = ftbTeams("ftbteams").party(a);
        var tb = ftbTeams("ftbteams").party(b);
        if (ta == null || tb == null) throw new IllegalArgumentException("No team " + (ta == null ? a : b));
        ftbTeams("ftbteams").ally(ta, tb);
        Out.line("server", a + " and " + b + " are now allies");
    }

    /** Claims (or unclaims) the chunks within RADIUS chunks of the player for the player's team. */
    private static void ftbClaim(ServerPlayer p, int radius, boolean claim) {
        var team = ftbTeams("ftbteams").teamOf(p.getUUID());
        ftbTeams("ftbchunks");
        int n = dev.ftb.mods.ftbchunks.data.ClaimStore.get().claim(p.level().dimension(), p.chunkPosition().x,
                p.chunkPosition().z, radius, team.getId(), claim);
        Out.line(p.getGameProfile().getName(), (claim ? "Claimed " : "Unclaimed ") + n + " chunks for "
                + team.getName().getString() + " around chunk " + p.chunkPosition().x + ", " + p.chunkPosition().z);
    }

    // ---- ticks ------------------------------------------------------------------------------

    /** N server ticks, each followed by a client tick. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            Host.post(Host.GAME, new ServerTickEvent.Pre(Host.server));
            Host.server.tickServer(() -> true);
            for (ServerLevel level : Host.server.getAllLevels()) {
                level.tickTime();
                level.tickEntities();
            }
            for (ServerPlayer p : Host.players()) tickPlayer(p);
            Host.post(Host.GAME, new ServerTickEvent.Post(Host.server));
            // every second the server sends the client its time, which the client's level takes (the time packet)
            net.minecraft.client.multiplayer.ClientLevel cl = Minecraft.getInstance().level;
            var sl = cl == null ? null : Host.server.getLevel(cl.dimension());
            if (Host.server.getTickCount() % 20 == 0 && sl != null) cl.setTimeFromServer(sl.getGameTime(), sl.getDayTime());
            clientTick();
            NetworkRegistry.runServerWork();
        }
    }

    private static void tickPlayer(net.minecraft.world.entity.player.Player p) {
        Host.post(Host.GAME, new PlayerTickEvent.Pre(p));
        p.tick();
        Host.post(Host.GAME, new PlayerTickEvent.Post(p));
    }

    /** One client tick: the local player follows its server side, the screen ticks; unused key clicks are dropped. */
    static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        Host.post(Host.GAME, new ClientTickEvent.Pre());
        LocalPlayer lp = mc.player;
        if (lp != null && Host.local != null) {
            ServerPlayer sp = Host.local;
            lp.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
            // the inventory syncs to the client as the game's menu packets do
            for (int i = 0; i < sp.getInventory().getContainerSize(); i++) lp.getInventory().setItem(i, sp.getInventory().getItem(i).copy());
            lp.getInventory().selected = sp.getInventory().selected;
            // the other players in view follow their server side
            if (mc.level != null) for (net.minecraft.world.entity.player.Player o : mc.level.players()) {
                ServerPlayer so = o == lp ? null : Host.server.getPlayerList().getPlayer(o.getUUID());
                if (so != null) o.moveTo(so.getX(), so.getY(), so.getZ(), so.getYRot(), so.getXRot());
            }
            if (mc.level != null) mc.level.tickTime();
            if (mc.level != null) mirrorVehicle(mc, lp, sp);
            lp.setFallFlying(sp.isFallFlying());
            lp.setShiftKeyDown(sp.isShiftKeyDown()); // held sneak: the client's player crouches as its server side does
            tickPlayer(lp);
            // gliding, the client moves its own player by its motion and the server follows, as the game's move packets do
            if (lp.isFallFlying()) sp.absMoveTo(sp.getX() + lp.getDeltaMovement().x, sp.getY() + lp.getDeltaMovement().y,
                    sp.getZ() + lp.getDeltaMovement().z, sp.getYRot(), sp.getXRot());
            // on foot, it moves its player by the motion the client gave it (a walk to a spot), slowed by the ground, and the server follows
            else if (!lp.isPassenger() && lp.getDeltaMovement().horizontalDistanceSqr() > 1.0E-7) {
                Vec3 v = lp.getDeltaMovement();
                // A grounded step. Horizontal motion is cut to 0.546 a tick: the game's default
                // block friction, 0.6, times 0.91. The vertical value, -0.0784, is what gravity
                // leaves a grounded player (0.08 times the drag 0.98). These figures are fixed for
                // every block here, whereas the game takes each block's own friction, so ice
                // (0.98) slides no further than stone.
                lp.move(net.minecraft.world.entity.MoverType.SELF, new Vec3(v.x, -0.0784, v.z));
                lp.setDeltaMovement(v.x * 0.546, v.y, v.z * 0.546);
                sp.absMoveTo(lp.getX(), lp.getY(), lp.getZ(), sp.getYRot(), sp.getXRot());
            }
            rideVehicle(lp, sp);
        }
        if (mc.screen != null) mc.screen.tick();
        Host.post(Host.GAME, new ClientTickEvent.Post());
        for (KeyMapping k : KeyMapping.all()) {
            while (k.consumeClick()) {
                // a click nobody read this tick is dropped
            }
        }
    }

    /** The entities sent to the local client as its player's vehicles, while the server has them. */
    private static final List<net.minecraft.world.entity.Entity> VEHICLES = new ArrayList<>();

    /**
     * The local player's vehicle as the game's packets carry it: the server's entity is added to the
     * client's level (type, id, position, data), the player rides it there, it takes the server's data
     * and moves (unless the client drives it) and goes when the server's goes; it ticks before its rider.
     */
    private static void mirrorVehicle(Minecraft mc, LocalPlayer lp, ServerPlayer sp) {
        ServerLevel level = Host.server.getLevel(mc.level.dimension());
        net.minecraft.world.entity.Entity sv = sp.getVehicle();
        if (sv != null && sv.level() == level && mc.level.getEntity(sv.getId()) == null) {
            net.minecraft.world.entity.Entity copy = sv.getType().create(mc.level);
            if (copy != null) {
                copy.setId(sv.getId());
                copy.setUUID(sv.getUUID());
                copy.moveTo(sv.getX(), sv.getY(), sv.getZ(), sv.getYRot(), sv.getXRot());
                copy.getEntityData().assignValues(sv.getEntityData());
                copy.recreateFromPacket(new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(sv));
                mc.level.addFreshEntity(copy);
                VEHICLES.add(copy);
            }
        }
        for (net.minecraft.world.entity.Entity copy : List.copyOf(VEHICLES)) {
            net.minecraft.world.entity.Entity server = level == null ? null : level.getEntity(copy.getId());
            if (copy.level() != mc.level || server == null || server.isRemoved()) {
                VEHICLES.remove(copy);
                if (copy.level() == mc.level) {
                    copy.discard();
                    copy.onClientRemoval();
                }
                continue;
            }
            copy.getEntityData().assignValues(server.getEntityData());
            if (!copy.isControlledByLocalInstance()) copy.lerpTo(server.getX(), server.getY(), server.getZ(), server.getYRot(), server.getXRot(), 3);
        }
        net.minecraft.world.entity.Entity seen = sv == null ? null : mc.level.getEntity(sv.getId());
        if (lp.getVehicle() != seen) {
            if (seen == null) lp.stopRiding();
            else lp.startRiding(seen, true);
        }
        for (net.minecraft.world.entity.Entity copy : VEHICLES) copy.tick();
    }

    /** After its tick the rider sits on its vehicle; a vehicle the client drives moves the server's there (the vehicle move packet). */
    private static void rideVehicle(LocalPlayer lp, ServerPlayer sp) {
        net.minecraft.world.entity.Entity v = lp.getVehicle();
        if (v == null) return;
        v.positionRider(lp);
        net.minecraft.world.entity.Entity server = sp.getVehicle();
        if (server != null && server.getId() == v.getId() && v.isControlledByLocalInstance()) {
            server.move(net.minecraft.world.entity.MoverType.PLAYER, v.position().subtract(server.position()));
            server.absMoveTo(v.getX(), v.getY(), v.getZ(), v.getYRot(), v.getXRot());
        }
    }

    // ---- damage, death, respawn --------------------------------------------------------------

    static void hurt(ServerPlayer p, float amount, String type) {
        DamageSource source = new DamageSource(ResourceKey.create(DamageTypes.REGISTRY, id(type)));
        LivingIncomingDamageEvent incoming = Host.post(Host.GAME, new LivingIncomingDamageEvent(p, source, amount));
        if (incoming.isCanceled()) return;
        if (!p.hurt(source, incoming.getAmount())) return;
        Host.post(Host.GAME, new LivingDamageEvent.Post(p, source, incoming.getAmount()));
        Out.line(p.getGameProfile().getName(), "Health " + p.getHealth() + "/" + p.getMaxHealth());
        if (p.isDeadOrDying()) die(p, source);
    }

    /** LivingDeathEvent; unless cancelled: death message, drops (LivingDropsEvent), then respawn. */
    static void die(ServerPlayer p, DamageSource source) {
        if (Host.post(Host.GAME, new LivingDeathEvent(p, source)).isCanceled()) return;
        p.setHealth(0.0F);
        Host.server.getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(p), false);
        ServerLevel level = p.serverLevel();
        // Only item stacks drop. The game also drops the player's experience through
        // LivingExperienceDropEvent and destroys vanishing-cursed items first; neither happens
        // here.
        if (!level.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            Inventory inv = p.getInventory();
            List<ItemEntity> drops = new ArrayList<>();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.removeItemNoUpdate(i);
                if (stack.isEmpty()) continue;
                ItemEntity drop = new ItemEntity(level, p.getX(), p.getY(), p.getZ(), stack);
                drop.setPickUpDelay(40); // as the game's death loot
                drops.add(drop);
            }
            if (!Host.post(Host.GAME, new LivingDropsEvent(p, source, drops)).isCanceled()) {
                for (ItemEntity e : drops) level.addFreshEntity(e);
            }
        }
        // respawn at the player's respawn point, else the world spawn
        ServerLevel to = p.getRespawnPosition() != null && Host.server.getLevel(p.getRespawnDimension()) != null
                ? Host.server.getLevel(p.getRespawnDimension()) : Host.server.overworld();
        // The stored point is used as it stands. The game first checks that the bed or charged
        // respawn anchor is still there, then puts the player on a free spot beside it, and falls
        // back to the world spawn when it is not.
        BlockPos at = p.getRespawnPosition() != null && to.dimension() == p.getRespawnDimension()
                ? p.getRespawnPosition() : to.getSharedSpawnPos();
        // The same player object is moved and healed at once. In the game, respawn waits for the
        // death screen's button and makes a new ServerPlayer, posting PlayerEvent.Clone, which is
        // never posted here.
        moveTo(p, to, at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        p.setHealth(p.getMaxHealth());
        Host.post(Host.GAME, new PlayerEvent.PlayerRespawnEvent(p, false));
        Out.line(p.getGameProfile().getName(), "Respawned at " + at.getX() + " " + at.getY() + " " + at.getZ()
                + " in " + to.dimension().location());
    }

    // ---- blocks ------------------------------------------------------------------------------

    static void breakBlock(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.serverLevel();
        // the local player's own client sees the left-click first; one it cancels never reaches the server
        LocalPlayer lp = Minecraft.getInstance().player;
        if (p == Host.local && lp != null && Host.post(Host.GAME, new PlayerInteractEvent.LeftClickBlock(lp, pos, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled()) return;
        if (Host.post(Host.GAME, new PlayerInteractEvent.LeftClickBlock(p, pos, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled()) return;
        // The block goes in one call, whatever its hardness, the held tool takes no wear, and the
        // click always names the top face. The game mines over ticks, damages the tool and posts
        // the face the player hit.
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        if (Host.post(Host.GAME, new BlockEvent.BreakEvent(level, pos, state, p)).isCanceled()) {
            Out.line(p.getGameProfile().getName(), "The block at " + pos.toShortString() + " stays");
            return;
        }
        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
        level.destroyBlock(pos, false, p);
        if (!p.isCreative()) dropResources(level, pos, state, be, p);
        Out.line(p.getGameProfile().getName(), "Broke " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + pos.toShortString());
    }

    /** A block broken by a player drops its loot: BlockDropsEvent first; unless cancelled the items fall. */
    private static void dropResources(ServerLevel level, BlockPos pos, BlockState state,
                                      net.minecraft.world.level.block.entity.BlockEntity be, ServerPlayer p) {
        ItemStack tool = p.getMainHandItem();
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack s : Block.getDrops(state, level, pos, be, p, tool)) {
            ItemEntity e = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, s);
            e.setDefaultPickUpDelay();
            drops.add(e);
        }
        // The experience passed is always 0, so blocks that give experience when broken (ores, for
        // one) give none here.
        BlockDropsEvent event = Host.post(Host.GAME, new BlockDropsEvent(level, pos, state, be, drops, p, tool, 0));
        if (event.isCanceled()) return;
        for (ItemEntity e : drops) {
            level.addFreshEntity(e);
            Out.line(p.getGameProfile().getName(), "Dropped " + e.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(e.getItem().getItem()));
        }
    }

    static void place(ServerPlayer p, BlockPos pos, String blockId) {
        ServerLevel level = p.serverLevel();
        ResourceLocation id = id(blockId);
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElseThrow(() -> new IllegalArgumentException("Unknown block: " + id));
        BlockSnapshot before = new BlockSnapshot(level, pos, level.getBlockState(pos));
        // Always the block's default state, with no facing taken from the player and no check that
        // the spot can hold it or be replaced; the game asks the block for its placement state.
        BlockState state = block.defaultBlockState();
        level.setBlock(pos, state, Block.UPDATE_ALL);
        if (Host.post(Host.GAME, new BlockEvent.EntityPlaceEvent(before, state, p)).isCanceled()) {
            level.setBlock(pos, before.getState(), Block.UPDATE_ALL);
            Out.line(p.getGameProfile().getName(), "Could not place " + id + " at " + pos.toShortString());
            return;
        }
        block.setPlacedBy(level, pos, state, p, new ItemStack(block.asItem()));
        // placed from the hand (its item held), one is used up, as in the game (not in creative)
        if (!p.isCreative() && p.getMainHandItem().is(block.asItem())) p.getMainHandItem().shrink(1);
        Out.line(p.getGameProfile().getName(), "Placed " + id + " at " + pos.toShortString());
    }

    /** Right-click on a block: the event, the held item on the block, the block itself, then the held item's own use on it. */
    static void use(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.serverLevel();
        if (Host.post(Host.GAME, new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos, Direction.UP)).isCanceled()) return;
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        ItemStack held = p.getMainHandItem();
        // Sneaking is not looked at, and the item's onItemUseFirst is never called. In the game a
        // sneaking player holding an item skips the block's own use, and NeoForge offers
        // onItemUseFirst before the block. The hit is always the centre of the top face.
        if (!held.isEmpty()) {
            ItemInteractionResult r = state.useItemOn(held, level, p, InteractionHand.MAIN_HAND, hit);
            if (r.consumesAction()) return;
        }
        if (state.useWithoutItem(level, p, hit).consumesAction() || held.isEmpty()) return;
        held.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(p, InteractionHand.MAIN_HAND, hit));
    }

    /** Right-click with the held item: the local player's client sees the use-click first (a cancelled one stops there). */
    static void useItem(ServerPlayer p) {
        if (p == Host.local && Minecraft.getInstance().player != null && Host.post(Host.GAME,
                new InputEvent.InteractionKeyMappingTriggered(1, InteractionHand.MAIN_HAND)).isCanceled()) return;
        // Only the event is posted: the held item's own use never runs, whereas the game calls it
        // after an uncancelled RightClickItem.
        Host.post(Host.GAME, new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND));
    }

    // ---- movement ----------------------------------------------------------------------------

    static void teleport(ServerPlayer p, double x, double y, double z) {
        EntityTeleportEvent.TeleportCommand e = Host.post(Host.GAME, new EntityTeleportEvent.TeleportCommand(p, x, y, z));
        if (e.isCanceled()) return;
        moveTo(p, p.serverLevel(), e.getTargetX(), e.getTargetY(), e.getTargetZ());
        // the position packet: the local client's own player is there at once, facing the same way
        LocalPlayer lp = Minecraft.getInstance().player;
        if (p == Host.local && lp != null) lp.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        Out.line(p.getGameProfile().getName(), "Teleported to " + e.getTargetX() + " " + e.getTargetY() + " " + e.getTargetZ());
    }

    /** Walks in a straight line at walking speed (4.3 blocks/s), facing the way, one move a tick: no teleport event. */
    static void walk(ServerPlayer p, double x, double y, double z) {
        double dx = x - p.getX(), dy = y - p.getY(), dz = z - p.getZ();
        // A step of 0.215 blocks a tick is 4.3 blocks a second, close to the game's walking pace
        // of about 4.317. Ten blocks take ceil(10 / 0.215) = ceil(46.5) = 47 ticks. The steps pass
        // through walls, and only a tiny downward move checks for ground, where the game collides
        // on every move.
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.215));
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        double x0 = p.getX(), y0 = p.getY(), z0 = p.getZ();
        for (int i = 1; i <= steps; i++) {
            double sx = x0 + dx * i / steps, sy = y0 + dy * i / steps, sz = z0 + dz * i / steps;
            p.absMoveTo(sx, sy, sz, yaw, p.getXRot());
            // as the game's walking client says: a step onto a block stands on it (on the ground, its supporting block)
            float fell = p.fallDistance;
            p.move(net.minecraft.world.entity.MoverType.SELF, new Vec3(0, -1.0E-4, 0));
            if (!p.onGround()) { p.absMoveTo(sx, sy, sz, yaw, p.getXRot()); p.fallDistance = fell; }
            tick(1);
        }
        Out.line(p.getGameProfile().getName(), "Walked to " + x + " " + y + " " + z + " in " + steps + " ticks");
    }

    /** The player drops straight down onto the blocks below and lands: LivingFallEvent, then (unless cancelled) the fall's damage. */
    static void fall(ServerPlayer p) {
        double from = p.getY();
        p.move(net.minecraft.world.entity.MoverType.SELF, new net.minecraft.world.phys.Vec3(0, p.level().getMinBuildHeight() - from, 0));
        LocalPlayer lp = Minecraft.getInstance().player;
        if (p == Host.local && lp != null) lp.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        float distance = (float) (from - p.getY());
        Out.line(p.getGameProfile().getName(), "Fell " + distance + " blocks");
        net.neoforged.neoforge.event.entity.living.LivingFallEvent e = Host.post(Host.GAME,
                new net.neoforged.neoforge.event.entity.living.LivingFallEvent(p, distance, 1.0F));
        // The damage is the distance past a fixed 3 blocks, times the multiplier, rounded up: a
        // fall of 10.5 blocks gives ceil(7.5) = 8. The game takes the 3 from the safe fall
        // distance attribute, so changes to that attribute are not seen here. The drop itself
        // happens in one move, with no ticks in the air.
        int damage = (int) Math.ceil((e.getDistance() - 3.0F) * e.getDamageMultiplier());
        if (!e.isCanceled() && damage > 0) hurt(p, damage, "fall");
    }

    static void changeDimension(ServerPlayer p, String dim) {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id(dim));
        ServerLevel to = Host.server.getLevel(key);
        if (to == null) throw new IllegalArgumentException("No such dimension: " + key.location());
        if (to == p.serverLevel()) return;
        if (Host.post(Host.GAME, new EntityTravelToDimensionEvent(p, key)).isCanceled()) return;
        // Always the target level's world spawn; the game instead places a traveller by its portal
        // search, or on the platform in the End.
        BlockPos at = to.getSharedSpawnPos();
        moveTo(p, to, at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        Host.post(Host.GAME, new PlayerEvent.PlayerChangedDimensionEvent(p));
        Out.line(p.getGameProfile().getName(), "Now in " + key.location());
    }

    /** Moves a player, into another level if needed (leave/join events, and tracking in the new level). */
    private static void moveTo(ServerPlayer p, ServerLevel to, double x, double y, double z) {
        ServerLevel from = p.serverLevel();
        if (from != to) Host.post(Host.GAME, new EntityLeaveLevelEvent(p, from));
        p.teleportTo(to, x, y, z, p.getYRot(), p.getXRot());
        if (from != to) {
            Minecraft mc = Minecraft.getInstance();
            if (p == Host.local && mc.player != null) {
                mc.level = new net.minecraft.client.multiplayer.ClientLevel(to.dimension());
                mc.player.setLevel(mc.level);
                mc.level.addFreshEntity(mc.player);
            }
            Host.post(Host.GAME, new EntityJoinLevelEvent(p, to, false));
            Host.startTracking(p);
        }
    }

    // ---- items -------------------------------------------------------------------------------

    private static Item item(String itemId) {
        ResourceLocation id = id(itemId);
        return BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> new IllegalArgumentException("Unknown item: " + id));
    }

    /** enchant: ENCHANT[:LEVEL] (level 1 by default), set on the stack's enchantments as an enchanted item has them. */
    static void give(ServerPlayer p, String itemId, int count, String enchant) {
        ItemStack stack = new ItemStack(item(itemId), count);
        if (enchant != null) {
            int cut = enchant.lastIndexOf(':');
            boolean lvl = cut > 0 && enchant.substring(cut + 1).matches("\\d+");
            ResourceLocation e = id(lvl ? enchant.substring(0, cut) : enchant);
            if (!BuiltInRegistries.getOrCreate(Registries.ENCHANTMENT).containsKey(e)) throw new IllegalArgumentException("Unknown enchantment: " + e);
            stack.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS, new net.minecraft.world.item.enchantment.ItemEnchantments(
                    Map.of(e.toString(), lvl ? Integer.parseInt(enchant.substring(cut + 1)) : 1)));
        }
        String what = stack.getCount() + " " + stack.getHoverName().getString();
        p.getInventory().add(stack);
        if (!stack.isEmpty()) p.drop(stack, false);
        Out.line(p.getGameProfile().getName(), "Got " + what);
    }

    /** Throws the held stack: ItemTossEvent; if cancelled the stack comes back. */
    static void toss(ServerPlayer p) {
        Inventory inv = p.getInventory();
        // The whole selected stack is thrown each time, as with control held; a plain toss key in
        // the game throws one item.
        ItemStack stack = inv.removeItem(inv.selected, inv.getSelected().getCount());
        if (stack.isEmpty()) return;
        ItemEntity entity = p.drop(stack, true);
        if (entity != null && Host.post(Host.GAME, new ItemTossEvent(entity, p)).isCanceled()) {
            entity.discard();
            inv.add(inv.selected, entity.getItem());
        }
    }

    static void craft(ServerPlayer p, String itemId) {
        ItemStack stack = new ItemStack(item(itemId));
        // No recipe is checked and no ingredients are used: the event gets an empty nine-slot
        // grid, and the item simply appears. The game posts it with the real crafting grid after
        // taking the ingredients.
        Host.post(Host.GAME, new PlayerEvent.ItemCraftedEvent(p, stack, new SimpleContainer(9)));
        String what = stack.getCount() + " " + stack.getHoverName().getString();
        p.getInventory().add(stack);
        if (!stack.isEmpty()) p.drop(stack, false);
        Out.line(p.getGameProfile().getName(), "Crafted " + what);
    }

    // ---- mobs, villagers, votes ---------------------------------------------------------------

    /** A mob of that type appears at the player (a natural spawn) and dies of the player's attack: LivingDeathEvent, then it is gone. */
    static void kill(ServerPlayer p, String mobId) {
        net.minecraft.world.entity.Mob mob = appear(p, mobId);
        if (mob == null) return;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        DamageSource source = new DamageSource(DamageTypes.PLAYER_ATTACK, p, p);
        if (Host.post(Host.GAME, new LivingDeathEvent(mob, source)).isCanceled()) return;
        mob.setHealth(0.0F);
        // the experience it drops by the game's rule (a monster 5, an animal 1 to 3), through LivingExperienceDropEvent
        int xp = mob instanceof net.minecraft.world.entity.monster.Monster ? 5
                : mob instanceof net.minecraft.world.entity.animal.Animal ? 1 + p.getRandom().nextInt(3) : 0;
        var drop = xp > 0 ? Host.post(Host.GAME, new net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent(mob, p, xp)) : null;
        // The mob leaves with no loot and no LivingDropsEvent, and its experience is only printed,
        // never spawned as orbs. The game also uses each mob's own reward (a blaze gives 10), not
        // one figure per kind of mob.
        mob.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        Out.line(p.getGameProfile().getName(), "Killed " + id + (drop == null || drop.isCanceled() ? "" : ", " + drop.getDroppedExperience() + " experience dropped"));
    }

    /** A mob of this type spawned alive at the player (EntityJoinLevelEvent, then added to the level). */
    static void spawn(ServerPlayer p, String mobId) {
        net.minecraft.world.entity.Mob mob = appear(p, mobId);
        if (mob != null) Out.line(p.getGameProfile().getName(), "Spawned " + BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType())
                + " at " + p.blockPosition().toShortString());
    }

    /** A mob of that type appears at the player as a natural spawn (EntityJoinLevelEvent, then added to the level); null if the event is cancelled. */
    private static net.minecraft.world.entity.Mob appear(ServerPlayer p, String mobId) {
        ResourceLocation id = id(mobId);
        net.minecraft.world.entity.EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (!(type != null && type.create(p.serverLevel()) instanceof net.minecraft.world.entity.Mob mob)) throw new IllegalArgumentException("Not a mob: " + id);
        mob.moveTo(p.getX(), p.getY(), p.getZ(), 0.0F, 0.0F);
        mob.setSpawnType(net.minecraft.world.entity.MobSpawnType.NATURAL);
        if (Host.post(Host.GAME, new EntityJoinLevelEvent(mob, p.serverLevel(), false)).isCanceled()) return null;
        p.serverLevel().addFreshEntity(mob);
        return mob;
    }

    /**
     * The player turns to X Y Z and looses a fully drawn bow: an arrow owned by the player joins the level
     * (EntityJoinLevelEvent) at the eye, at the game's 3 blocks a tick, slowed by the air and pulled down each
     * tick, until it sticks in the first block that is not air.
     */
    static void shoot(ServerPlayer p, double x, double y, double z) {
        Vec3 from = p.getEyePosition(), dir = new Vec3(x, y, z).subtract(from).normalize();
        p.setYRot((float) Math.toDegrees(Math.atan2(-dir.x, dir.z)));
        p.setXRot((float) Math.toDegrees(-Math.asin(dir.y)));
        net.minecraft.world.entity.projectile.AbstractArrow arrow = new net.minecraft.world.entity.projectile.AbstractArrow(
                net.minecraft.world.entity.EntityType.ARROW, p.serverLevel()) {
            @Override public void tick() {
                super.tick();
                Vec3 v = getDeltaMovement(), next = position().add(v);
                if (v.lengthSqr() == 0) return;
                // Only the block at the next point is checked. At 3 blocks a tick the arrow can
                // pass blocks that lie between two points, and it never hits an entity. The game's
                // arrow traces its whole step against blocks and entities; drag 0.99 and gravity
                // 0.05 are the game's own arrow values.
                if (!level().getBlockState(BlockPos.containing(next)).isAir()) { setDeltaMovement(Vec3.ZERO); return; }
                setPos(next);
                setDeltaMovement(v.scale(0.99).add(0, -0.05, 0));
            }
        };
        arrow.setOwner(p);
        arrow.setPos(from.x, from.y - 0.1, from.z);
        arrow.setOldPosAndRot();
        arrow.setDeltaMovement(dir.scale(3.0));
        if (Host.post(Host.GAME, new EntityJoinLevelEvent(arrow, p.serverLevel(), false)).isCanceled()) return;
        p.serverLevel().addFreshEntity(arrow);
        Out.line(p.getGameProfile().getName(), "Shot an arrow at " + x + " " + y + " " + z);
    }

    /** A completed trade with a villager: TradeWithVillagerEvent. */
    static void trade(ServerPlayer p) {
        Host.post(Host.GAME, new net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent(p));
        Out.line(p.getGameProfile().getName(), "Traded with a villager");
    }

    /** A vote received by Votifier (when loaded, see host.mods): its VoteEvent, posted from its listener thread; the server then ticks once. */
    static void vote(String name) {
        if (!net.neoforged.fml.ModList.get().isLoaded("votifier")) throw new IllegalArgumentException("Votifier is not loaded (-Dhost.mods=votifier)");
        Thread listener = new Thread(() -> Host.post(Host.GAME, new com.uberswe.votifier.VoteEvent(name)), "Votifier");
        listener.start();
        try {
            listener.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Out.line("server", "Votifier: vote received for " + name);
        tick(1);
    }

    // ---- the local client's screen and keys --------------------------------------------------

    private static String viewer() {
        return Host.localName != null ? Host.localName : "client";
    }

    private static Screen openScreen() {
        Screen s = Minecraft.getInstance().screen;
        if (s == null) throw new IllegalArgumentException("No screen is open");
        return s;
    }

    private static String describe(Screen s) {
        return s.getClass().getName() + " \"" + s.getTitle().getString() + "\"";
    }

    /** Prints a line when the open screen changed since the last action. */
    private static void noteScreen() {
        Screen s = Minecraft.getInstance().screen;
        if (s == shownScreen) return;
        shownScreen = s;
        Out.line(viewer(), s == null ? "Screen closed" : "Screen opened: " + describe(s));
    }

    /** The open screen: its title, every string one render pass draws (top to bottom), its widgets. */
    static void showScreen() {
        Minecraft mc = Minecraft.getInstance();
        Screen s = openScreen();
        String who = viewer();
        Out.line(who, "Screen " + describe(s) + " " + s.width + "x" + s.height);
        GuiGraphics.clearDrawn();
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        if (!Host.post(Host.GAME, new ScreenEvent.Render.Pre(s, g, mouseX, mouseY, 0.0F)).isCanceled()) {
            s.render(g, mouseX, mouseY, 0.0F);
            Host.post(Host.GAME, new ScreenEvent.Render.Post(s, g, mouseX, mouseY, 0.0F));
        }
        List<GuiGraphics.Drawn> drawn = new ArrayList<>(GuiGraphics.drawn());
        drawn.sort(Comparator.comparingInt(GuiGraphics.Drawn::y).thenComparingInt(GuiGraphics.Drawn::x));
        for (GuiGraphics.Drawn d : drawn) Out.line(who, "  text " + d.x() + "," + d.y() + ": " + d.text());
        for (GuiEventListener child : s.children()) {
            if (child instanceof AbstractWidget w) {
                Out.line(who, "  widget " + w.getClass().getName() + " \"" + w.getMessage().getString() + "\" at "
                        + w.getX() + "," + w.getY() + " " + w.getWidth() + "x" + w.getHeight()
                        + (w.active ? "" : " inactive") + (w.visible ? "" : " hidden"));
            } else {
                Out.line(who, "  widget " + child.getClass().getName());
            }
        }
    }

    /** One frame of the world, as the game draws it before the HUD: RenderLevelStageEvent at each stage (the renderers draw nothing). */
    static void frame() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) throw new IllegalArgumentException("No local player");
        Runnable back = gameView(mc);
        for (net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage stage : net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.values())
            Host.post(Host.GAME, new net.neoforged.neoforge.client.event.RenderLevelStageEvent(stage, new com.mojang.blaze3d.vertex.PoseStack(),
                    new org.joml.Matrix4f(), new org.joml.Matrix4f(), mc.getTimer(), mc.gameRenderer.getMainCamera(),
                    new net.minecraft.client.renderer.culling.Frustum()));
        nameTags(mc);
        if (!mc.options.getCameraType().isFirstPerson()) // the detached camera's distance, 4 blocks unless changed
            Out.line(viewer(), "  camera distance " + Host.post(Host.GAME, new net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent(
                    mc.gameRenderer.getMainCamera(), 4.0F)).getDistance());
        back.run();
        noteFigures();
        noteFairTargets(mc);
        noteRaceGates(mc);
    }

    /**
     * The name tags of the other players in view, as their renderer posts RenderNameTagEvent while the
     * entities are drawn (nothing of the mod reads which stage that falls between); each tag's strings
     * drawn are printed, or the player's name where the game draws its own tag.
     */
    private static void nameTags(Minecraft mc) {
        net.minecraft.client.renderer.culling.Frustum frustum = new net.minecraft.client.renderer.culling.Frustum();
        for (net.minecraft.client.player.AbstractClientPlayer o : mc.level.players()) {
            if (o == mc.player || !frustum.isVisible(o.getBoundingBox())) continue;
            GuiGraphics.clearDrawn();
            net.neoforged.neoforge.client.event.RenderNameTagEvent e = Host.post(Host.GAME, new net.neoforged.neoforge.client.event.RenderNameTagEvent(o,
                    Host.playerRenderers.get(o.getSkin().model()), new com.mojang.blaze3d.vertex.PoseStack(),
                    mc.renderBuffers().bufferSource(), net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, 1.0F));
            String name = o.getGameProfile().getName();
            String last = null;
            for (GuiGraphics.Drawn d : GuiGraphics.drawn()) {
                if (!d.text().equals(last)) Out.line(viewer(), "  name tag " + name + ": " + d.text()); // an outline's copies once
                last = d.text();
            }
            if (e.canRender() == net.neoforged.neoforge.common.util.TriState.TRUE || e.canRender() == net.neoforged.neoforge.common.util.TriState.DEFAULT
                    && Minecraft.renderNames() && !o.isInvisibleTo(mc.player)) Out.line(viewer(), "  name tag " + name + ": " + o.getDisplayName().getString());
        }
    }

    /** One pass of the in-game HUD (RenderGuiEvent Pre and Post): every string drawn, top to bottom. */
    static void showHud() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics.clearDrawn();
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        Host.post(Host.GAME, new net.neoforged.neoforge.client.event.RenderGuiEvent.Pre(g, mc.getTimer()));
        Host.post(Host.GAME, new net.neoforged.neoforge.client.event.RenderGuiEvent.Post(g, mc.getTimer()));
        List<GuiGraphics.Drawn> drawn = new ArrayList<>(GuiGraphics.drawn());
        drawn.sort(Comparator.comparingInt(GuiGraphics.Drawn::y).thenComparingInt(GuiGraphics.Drawn::x));
        for (GuiGraphics.Drawn d : drawn) Out.line(viewer(), "  hud " + d.x() + "," + d.y() + ": " + d.text());
    }

    /** The tooltip of the item in the local player's main hand: its name, then ItemTooltipEvent's lines. */
    static void tooltip() {
        LocalPlayer lp = Minecraft.getInstance().player;
        if (lp == null) throw new IllegalArgumentException("No local player");
        ItemStack stack = lp.getMainHandItem();
        List<net.minecraft.network.chat.Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, net.minecraft.world.item.TooltipFlag.NORMAL);
        Host.post(Host.GAME, new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(stack, lp, lines));
        for (net.minecraft.network.chat.Component c : lines) Out.line(viewer(), "  tooltip: " + c.getString());
    }

    static void click(int x, int y) {
        Screen s = openScreen();
        mouseX = x;
        mouseY = y;
        double scale = Minecraft.getInstance().getWindow().getGuiScale();
        Minecraft.getInstance().mouseHandler.setPosition(x * scale, y * scale);
        // a frame is drawn before each click, as in the game: screens that lay out their hit boxes while drawing have them
        s.render(new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource()), x, y, 0.0F);
        if (!Host.post(Host.GAME, new ScreenEvent.MouseButtonPressed.Pre(s, x, y, 0)).isCanceled()) s.mouseClicked(x, y, 0);
        Screen now = Minecraft.getInstance().screen;
        if (now != null && !Host.post(Host.GAME, new ScreenEvent.MouseButtonReleased.Pre(now, x, y, 0)).isCanceled()) {
            now.mouseReleased(x, y, 0);
        }
    }

    /** The mouse wheel over X Y on the open screen (a frame drawn first, as for a click); AMOUNT < 0 scrolls down. */
    static void scroll(int x, int y, double amount) {
        Screen s = openScreen();
        s.render(new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource()), x, y, 0.0F);
        s.mouseScrolled(x, y, 0, amount);
    }

    static int keyCode(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.length() == 1 && (Character.isLetterOrDigit(n.charAt(0)))) return n.charAt(0);
        Integer code = KEYS.get(n);
        if (code == null) throw new IllegalArgumentException("Unknown key: " + name + " (known: letters, digits, " + KEYS.keySet() + ")");
        return code;
    }

    /** A key on the open screen, held for the given ticks (0: let go at once); with no screen open, the key bindings on that key are pressed. */
    static void press(int code, int ticks) {
        Screen s = Minecraft.getInstance().screen;
        if (s == null) {
            List<KeyMapping> bound = new ArrayList<>();
            for (KeyMapping k : KeyMapping.all()) if (k.matches(code, 0)) bound.add(k);
            // F5 and the digit keys 1 to 9 act by their key codes, not through the
            // toggle-perspective and hotbar bindings the game reads, so rebinding those changes
            // nothing here. F5 steps the camera type's ordinal by one, mod 3. A digit selects slot
            // code minus GLFW_KEY_1: key 3 (code 51) gives slot 2.
            if (code == GLFW.GLFW_KEY_F5) { // the game's own toggle-perspective key: first person, behind, in front
                net.minecraft.client.Options o = Minecraft.getInstance().options;
                o.setCameraType(net.minecraft.client.CameraType.values()[(o.getCameraType().ordinal() + 1) % 3]);
                Out.line(viewer(), "Camera: " + o.getCameraType());
            }
            // the game's hotbar keys: the local player holds that hotbar slot (the carried-item packet)
            if (code >= GLFW.GLFW_KEY_1 && code <= GLFW.GLFW_KEY_9 && Host.local != null) Host.local.getInventory().selected = code - GLFW.GLFW_KEY_1;
            pressBindings(bound, code, ticks);
            return;
        }
        Host.post(Host.GAME, new InputEvent.Key(code, 0, GLFW.GLFW_PRESS, 0));
        if (!Host.post(Host.GAME, new ScreenEvent.KeyPressed.Pre(s, code, 0, 0)).isCanceled()) s.keyPressed(code, 0, 0);
        hold(ticks);
        Screen now = Minecraft.getInstance().screen;
        if (now != null) now.keyReleased(code, 0, 0);
        Host.post(Host.GAME, new InputEvent.Key(code, 0, GLFW.GLFW_RELEASE, 0));
    }

    static void type(String text) {
        for (char c : text.toCharArray()) {
            Screen s = openScreen();
            if (!Host.post(Host.GAME, new ScreenEvent.CharacterTyped.Pre(s, c, 0)).isCanceled()) s.charTyped(c, 0);
        }
    }

    /** Presses one of the key bindings, by its name (key.ranks.xxx) or by its key (a letter or key name), held for the given ticks. */
    static void key(String name, int ticks) {
        KeyMapping byName = KeyMapping.byName(name);
        if (byName != null) {
            pressBindings(List.of(byName), byName.getKey().getValue(), ticks);
            return;
        }
        int code = keyCode(name);
        List<KeyMapping> bound = new ArrayList<>();
        for (KeyMapping k : KeyMapping.all()) if (k.matches(code, 0)) bound.add(k);
        if (bound.isEmpty()) throw new IllegalArgumentException("No key binding named or bound to " + name);
        pressBindings(bound, code, ticks);
    }

    /** The keys go down (InputEvent.Key); one client tick runs (ticks 0) or they are held for the ticks; they come up. */
    private static void pressBindings(List<KeyMapping> keys, int code, int ticks) {
        for (KeyMapping k : keys) k.press();
        Host.post(Host.GAME, new InputEvent.Key(code, 0, GLFW.GLFW_PRESS, 0));
        if (ticks > 0) hold(ticks);
        else clientTick();
        for (KeyMapping k : keys) k.release();
        Host.post(Host.GAME, new InputEvent.Key(code, 0, GLFW.GLFW_RELEASE, 0));
    }

    /**
     * While a key is held: the ticks run for the server and the client at the game's rate (20 a
     * second, as the mod's screens time their holds by the clock), and the open screen draws a
     * frame after each.
     */
    private static void hold(int ticks) {
        long start = System.nanoTime();
        for (int i = 1; i <= ticks; i++) {
            long wait = start + i * 50_000_000L - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            tick(1);
            Screen s = Minecraft.getInstance().screen;
            if (s != null) s.render(new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource()), mouseX, mouseY, 0.0F);
        }
    }

    // ---- clicks on what a player looks at (entities, town figures) and on an open menu's slots ----

    /** The entity the player looks at, as the game's pick finds it: the nearest on the view ray within entity reach, before any block. */
    private static net.minecraft.world.phys.EntityHitResult aimed(ServerPlayer p) {
        double reach = Math.max(p.blockInteractionRange(), p.entityInteractionRange());
        Vec3 eye = p.getEyePosition(1.0F), view = p.getViewVector(1.0F);
        net.minecraft.world.phys.HitResult block = p.pick(reach, 1.0F, false);
        double max = block.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? reach : block.getLocation().distanceTo(eye);
        net.minecraft.world.entity.Entity root = p.getRootVehicle();
        net.minecraft.world.phys.EntityHitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(p, eye,
                eye.add(view.scale(max)), p.getBoundingBox().expandTowards(view.scale(max)).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable() && e.getRootVehicle() != root, max * max);
        double range = p.entityInteractionRange();
        return hit != null && hit.getLocation().distanceToSqr(eye) < range * range ? hit : null;
    }

    /**
     * A right (use) or left (attack) click on what the player looks at. The local client's player clicks on its
     * client first: its pick (hitResult, crosshairPickEntity) is set as the game's, and InteractionKeyMappingTriggered
     * is posted; a cancelled click stays on the client. Then the server gets the interaction or the attack.
     */
    static void clickEntity(ServerPlayer p, boolean attack) {
        net.minecraft.world.phys.EntityHitResult hit = aimed(p);
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer lp = mc.player;
        if (p == Host.local && lp != null && mc.level != null) {
            lp.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
            net.minecraft.world.entity.Entity seen = hit == null ? null : mc.level.getEntity(hit.getEntity().getId());
            mc.crosshairPickEntity = seen;
            mc.hitResult = seen != null ? new net.minecraft.world.phys.EntityHitResult(seen, hit.getLocation())
                    : lp.pick(lp.blockInteractionRange(), 1.0F, false);
            if (Host.post(Host.GAME, new InputEvent.InteractionKeyMappingTriggered(attack ? 0 : 1, InteractionHand.MAIN_HAND)).isCanceled()) return;
            // a left click on nothing: the game posts LeftClickEmpty on the client (nothing reaches the server)
            if (attack && mc.hitResult.getType() == net.minecraft.world.phys.HitResult.Type.MISS)
                Host.post(Host.GAME, new PlayerInteractEvent.LeftClickEmpty(lp));
        }
        String who = p.getGameProfile().getName();
        if (hit == null) {
            Out.line(who, "No entity in reach");
            return;
        }
        net.minecraft.world.entity.Entity target = hit.getEntity();
        String what = target.getName().getString() + " #" + target.getId();
        if (!attack) {
            InteractionHand hand = InteractionHand.MAIN_HAND;
            if (Host.post(Host.GAME, new PlayerInteractEvent.EntityInteractSpecific(p, hand, target,
                    hit.getLocation().subtract(target.position()))).isCanceled()) return;
            if (Host.post(Host.GAME, new PlayerInteractEvent.EntityInteract(p, hand, target)).isCanceled()) return;
            Out.line(who, "Right-clicked " + what + ": " + target.interact(p, hand));
            return;
        }
        // the attack: AttackEntityEvent, then a bare-hand blow (1 damage) through the damage events
        if (Host.post(Host.GAME, new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(p, target)).isCanceled()
                || !target.isAttackable()) return;
        // Always a bare-hand blow of 1 damage. The held weapon, attack strength, criticals and
        // enchantments are not used, all of which the game counts in a player's attack.
        DamageSource source = new DamageSource(DamageTypes.PLAYER_ATTACK, p, p);
        if (!(target instanceof net.minecraft.world.entity.LivingEntity le)) {
            target.hurt(source, 1.0F);
            Out.line(who, "Hit " + what);
            return;
        }
        LivingIncomingDamageEvent incoming = Host.post(Host.GAME, new LivingIncomingDamageEvent(le, source, 1.0F));
        if (incoming.isCanceled() || !le.hurt(source, incoming.getAmount())) return;
        Host.post(Host.GAME, new LivingDamageEvent.Post(le, source, incoming.getAmount()));
        Out.line(who, "Hit " + what + ": health " + le.getHealth() + "/" + le.getMaxHealth());
        if (le instanceof ServerPlayer t && t.isDeadOrDying()) die(t, source);
    }

    /** A plain left click on slot N of the menu the server keeps open for the local player (takes the stack, or puts the held one down). */
    static void slot(int n) {
        ServerPlayer p = Host.local;
        if (p == null || p.containerMenu == p.inventoryMenu) throw new IllegalArgumentException("No menu is open");
        if (n < 0 || n >= p.containerMenu.slots.size()) throw new IllegalArgumentException("No slot " + n);
        p.containerMenu.clicked(n, 0, net.minecraft.world.inventory.ClickType.PICKUP, p);
        p.containerMenu.broadcastChanges();
        Out.line(viewer(), "Slot " + n + ": " + stackText(p.containerMenu.getSlot(n).getItem())
                + ", holding " + stackText(p.containerMenu.getCarried()));
    }

    private static String stackText(ItemStack s) {
        return s.isEmpty() ? "nothing" : s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem());
    }

    /** The view the game sets for a world frame (a perspective at the set field of view, the camera's rotation); what undoes it. */
    private static Runnable gameView(Minecraft mc) {
        com.mojang.blaze3d.systems.RenderSystem.backupProjectionMatrix();
        com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(new org.joml.Matrix4f().perspective(
                (float) Math.toRadians(mc.options.fov().get()), (float) mc.getWindow().getWidth() / mc.getWindow().getHeight(),
                0.05F, mc.options.getEffectiveRenderDistance() * 64.0F), com.mojang.blaze3d.systems.RenderSystem.getVertexSorting());
        com.mojang.blaze3d.systems.RenderSystem.getModelViewStack().pushMatrix()
                .rotation(mc.gameRenderer.getMainCamera().rotation().conjugate(new org.joml.Quaternionf()));
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        return () -> {
            com.mojang.blaze3d.systems.RenderSystem.getModelViewStack().popMatrix();
            com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
            com.mojang.blaze3d.systems.RenderSystem.restoreProjectionMatrix();
        };
    }

    /** The town figures the town renderer drew in this frame (its draw list), where they stand, with a letter mark or a request shown over them: to aim at. */
    private static void noteFigures() {
        try {
            java.lang.reflect.Method any = Class.forName("com.solvinix.client.town.TownClient").getDeclaredMethod("any");
            any.setAccessible(true);
            if (!(boolean) any.invoke(null)) return;
            java.lang.reflect.Method markOf = Class.forName("com.solvinix.client.town.TownLetterClient")
                    .getDeclaredMethod("markOf", Class.forName("com.solvinix.client.town.TownClient$Fig"));
            markOf.setAccessible(true);
            for (Object it : (List<?>) field(Class.forName("com.solvinix.client.town.TownRenderer"), null, "ITEMS")) {
                Object f = field(it.getClass(), it, "f"), req = field(it.getClass(), it, "reqAll");
                byte mark = (byte) markOf.invoke(null, f);
                Out.line(viewer(), String.format(Locale.ROOT, "  figure %s (#%d of %s) at %.2f %.2f %.2f%s%s",
                        field(f.getClass(), f, "label"), field(f.getClass(), f, "id"),
                        field(f.getClass().getDeclaredField("bourg").getType(), field(f.getClass(), f, "bourg"), "name"),
                        field(it.getClass(), it, "x"), field(it.getClass(), it, "y"), field(it.getClass(), it, "z"),
                        mark == 2 ? ", the letter's addressee" : mark == 1 ? ", offers a letter" : "",
                        req != null && (boolean) field(req.getClass(), req, "forVisitors") ? ", asks " + field(req.getClass(), req, "count")
                                + " " + BuiltInRegistries.ITEM.getKey((Item) field(req.getClass(), req, "item")) : ""));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Town figures unreadable: " + e);
        }
    }

    /** The fair's shooting targets the fair's renderer drew in this frame (those of the level's dimension), where they stand and their size: to aim at. */
    private static void noteFairTargets(Minecraft mc) {
        try {
            Class<?> fair = Class.forName("com.solvinix.client.ritual.FairClient");
            if (!mc.level.dimension().location().toString().equals(field(fair, null, "targetDim"))) return;
            for (Object t : ((Map<?, ?>) field(fair, null, "TARGETS")).values())
                Out.line(viewer(), String.format(Locale.ROOT, "  fair target at %.2f %.2f %.2f, radius %.2f",
                        field(t.getClass(), t, "x"), field(t.getClass(), t, "y"), field(t.getClass(), t, "z"), field(t.getClass(), t, "r")));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Fair targets unreadable: " + e);
        }
    }

    /** The race courses' gates the race track renderer drew in this frame (those of the level's dimension), where they stand, passed or next. */
    private static void noteRaceGates(Minecraft mc) {
        try {
            for (Object c : ((Map<?, ?>) field(com.solvinix.client.fx.RaceTrack.class, null, "COURSES")).values()) {
                if (!mc.level.dimension().location().toString().equals(field(c.getClass(), c, "dim"))) continue;
                float[] p = (float[]) field(c.getClass(), c, "p");
                int n = p.length / 3, next = (int) field(c.getClass(), c, "progress");
                for (int i = 0; i < n; i++)
                    Out.line(viewer(), String.format(Locale.ROOT, "  race gate %d/%d at %.2f %.2f %.2f%s", i + 1, n, p[i * 3], p[i * 3 + 1],
                            p[i * 3 + 2], i < next ? ", passed" : i == next ? ", next" : ""));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Race gates unreadable: " + e);
        }
    }

    private static Object field(Class<?> type, Object of, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }
}
