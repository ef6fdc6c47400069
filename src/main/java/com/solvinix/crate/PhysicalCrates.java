package com.solvinix.crate;

import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.economy.PremiumCrateService;
import com.solvinix.events.ArmorCrateService;
import com.solvinix.events.CrateDeliveries;
import com.solvinix.events.VoteCrateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Server side of the physical crates: use cooldown, opening through the armor
 * and vote crate services, placement guard, and the delayed reveal block event
 * sent to a crate after a roll.
 */
@EventBusSubscriber(modid = "ranks")
public final class PhysicalCrates {
    private PhysicalCrates() {}

    /** 0.5 s between two uses per player. */
    private static final int USE_COOLDOWN = 10;
    /** Bound on queued reveals (one per recently-opened crate). */
    private static final int MAX_PENDING = 128;

    /** Every loaded crate, per side — maintained by {@link PhysicalCrateBlockEntity}. */
    private static final java.util.Set<PhysicalCrateBlockEntity> SERVER = new java.util.HashSet<>();
    private static final java.util.Set<PhysicalCrateBlockEntity> CLIENT = new java.util.HashSet<>();
    private static final java.util.Set<PhysicalCrateBlockEntity> CLIENT_VIEW =
            java.util.Collections.unmodifiableSet(CLIENT);

    /**
     * A crate whose level is still null is neither added nor removed. The set is picked by the
     * side of its level, so a crate lands in SERVER or CLIENT, never both.
     */
    static void track(PhysicalCrateBlockEntity be, boolean add) {
        var l = be.getLevel();
        if (l == null) return;
        var set = l.isClientSide ? CLIENT : SERVER;
        if (add) set.add(be); else set.remove(be);
    }

    /** Read-only view of the server crates. */
    private static final java.util.Set<PhysicalCrateBlockEntity> SERVER_VIEW =
            java.util.Collections.unmodifiableSet(SERVER);
    /** Tick of the last use per player (uuid → tick), anti-rebound. */
    private static final Map<UUID, Long> lastUse = new HashMap<>();

    /** Reveals waiting for their delay to run out. */
    private static final List<Reveal> pending = new ArrayList<>();

    /** What a roll produced: its label, rarity and how it is shown (may be null). */
    private record Outcome(String label, ArmorSkins.Rarity rarity, Show show) {}
    /** How a result is shown to clients: a rolling strip (mode 0) or a teaser (mode 1). */
    private record Show(int mode, java.util.List<String> band, int win, String icon,
            boolean duplicate, int refund, boolean prize) {}

    private static final class Reveal {
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim;
        final BlockPos pos;
        final UUID opener;
        final String openerName, crateName;
        final Outcome outcome;
        int ticksLeft;

        Reveal(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim, BlockPos pos,
               ServerPlayer opener, String crateName, Outcome outcome, int ticks) {
            this.dim = dim;
            // This is a copy that cannot change, in case the caller passes a mutable position that
            // is reused.
            this.pos = pos.immutable();
            this.opener = opener.getUUID();
            this.openerName = opener.getName().getString();
            this.crateName = crateName;
            this.outcome = outcome;
            this.ticksLeft = ticks;
        }
    }

    /** The crates known to the given side (read-only). */
    public static java.util.Collection<PhysicalCrateBlockEntity> crates(boolean client) {
        return client ? CLIENT_VIEW : SERVER_VIEW;
    }

    /** The crates known to the client (read-only). */
    public static java.util.Collection<PhysicalCrateBlockEntity> clientCrates() {
        return CLIENT_VIEW;
    }

    /** Forget every crate known on the client. */
    public static void clearClient() {
        CLIENT.clear();
    }

    /** Snapshot of the server crates that are still live and in a level. */
    static java.util.List<PhysicalCrateBlockEntity> serverCrates() {
        // Removed crates and crates without a level are filtered out. The copy can be iterated
        // while SERVER changes.
        java.util.List<PhysicalCrateBlockEntity> out = new java.util.ArrayList<>();
        for (PhysicalCrateBlockEntity be : SERVER)
            if (!be.isRemoved() && be.getLevel() != null) out.add(be);
        return out;
    }

    /** The live crate of this kind (any kind when {@code kindId} is null) nearest
     *  a player in the same level, within {@code range}. Null if none. */
    static PhysicalCrateBlockEntity nearest(ServerPlayer p, String kindId, double range) {
        PhysicalCrateBlockEntity best = null;
        // Squared distances are compared, so the square root is never taken. Because of the <=, a
        // crate at exactly range is accepted, and on a tie the one iterated last wins.
        double bestD = range * range;
        for (PhysicalCrateBlockEntity be : SERVER) {
            if (be.isRemoved() || be.getLevel() != p.level()
                    || kindId != null && !kindId.equals(be.kindId())) continue;
            double d = p.distanceToSqr(be.getBlockPos().getCenter());
            if (d <= bestD) { bestD = d; best = be; }
        }
        return best;
    }

    // ---- placement guard -----------------------------------------------------

    /** Staff means permission level 2 or more. */
    public static boolean isStaff(Player p) {
        return p != null && p.hasPermissions(2);
    }

    /** Only staff in creative mode may remove a crate. */
    public static boolean canRemove(Player p) {
        return p != null && p.isCreative() && isStaff(p);
    }

    /** The break lock: removable only by staff in creative, and only CROUCHED
     *  while left-clicking (the anti-accident double confirmation). */
    public static boolean canBreakNow(Player p) {
        return canRemove(p) && p.isShiftKeyDown();
    }

    /** Explain a refused break. */
    static void refuseBreak(ServerPlayer p) {
        tell(p, Component.literal(canRemove(p)
                        ? "Pour retirer cette caisse : accroupi + clic gauche (creatif), ou /rank admin caisse retirer."
                        : "Cette caisse est protegee : seul le staff peut la retirer (/rank admin caisse retirer).")
                .withStyle(ChatFormatting.GRAY));
    }

    /** Right-click on a crate: the secondary use (sneaking) previews its
     *  contents, a plain use opens it. */
    static void use(ServerPlayer p, BlockPos pos) {
        if (!(p.level().getBlockEntity(pos) instanceof PhysicalCrateBlockEntity be)) return;
        long now = p.server.getTickCount();
        Long last = lastUse.get(p.getUUID());
        // The now - last >= 0 test lets a stored tick that is ahead of the current tick count
        // through, instead of blocking the player. USE_COOLDOWN is 10 ticks, which is 0.5 s at 20
        // ticks per second.
        if (last != null && now - last >= 0 && now - last < USE_COOLDOWN) return; // < 0.5 s
        lastUse.put(p.getUUID(), now);
        // Clearing the map also resets the cooldown of everyone online, which lets one extra use
        // through per player.
        if (lastUse.size() > 512) lastUse.clear(); // offline players accumulate here otherwise
        PhysicalCrateType t = be.kind();
        if (t == null) { notice(p, "ranks.crate.unavailable"); return; }
        if (p.isSecondaryUseActive()) { preview(p, t, false); return; }
        open(p, be, t);
    }

    private static void open(ServerPlayer p, PhysicalCrateBlockEntity be, PhysicalCrateType t) {
        var db = com.solvinix.Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        // Without a database entry the click does nothing at all, not even a toast.
        if (d == null) return;

        // Premium crates have their own screen.
        if (PremiumCatalog.isCrate(t.id())) { PremiumCrateService.showScreen(p); return; }

        // The armor switch never blocks vote crates.
        if (!t.vote() && !ArmorCrateService.isEnabled()) { notice(p, "ranks.crate.disabled"); return; }

        // No key → preview on click, key required to open.
        boolean hasKey = t.vote() ? d.getArmorCrates(t.id()) >= 1
                : ArmorCrateService.hasCrateFor(d, t.crate());
        if (!hasKey) { preview(p, t, true); return; }

        Outcome o;
        if (t.vote()) {
            VoteCrateService.Opened r = VoteCrateService.openAt(p, be);
            // Mode 1 shows a teaser with no winning index (-1) and always counts as a prize.
            o = r == null ? null : new Outcome(r.label(), r.rarity(),
                    new Show(1, r.teaser(), -1, r.icon(), false, 0, true));
        } else {
            ArmorCrateService.Opened r = ArmorCrateService.openAt(p, be);
            // The win of 46 matches RollStrip.WIN. When the service gives no strip, the crate
            // still opens and reveals, but no show is broadcast.
            o = r == null ? null : new Outcome(r.skin().name(), r.skin().rarity(),
                    r.strip() == null ? null : new Show(0, r.strip(), 46, "",
                    r.duplicate(), r.fragments(), true));
        }
        if (o == null) return; // rejected by the service — nothing was rolled

        played(p, be, t, o);
    }

    /** Plays a result on a crate: starts its opening animation, broadcasts the
     *  show (if any), and queues the reveal block event. */
    private static void played(ServerPlayer p, PhysicalCrateBlockEntity be,
                               PhysicalCrateType t, Outcome o) {
        Level l = be.getLevel();
        if (l == null) return;
        // Block event 1: the crate starts opening.
        l.blockEvent(be.getBlockPos(), be.getBlockState().getBlock(), 1, 0);

        Show sh = o.show();
        // A negative value means no show was broadcast. Otherwise it is used as the tick at which
        // the show reveals the prize.
        int reveal = sh == null ? -1
                : CrateShowService.broadcast(p, be, t, sh.mode(), sh.band(), sh.win(),
                        sh.icon(), o.label(), o.rarity().ordinal(),
                        sh.duplicate(), sh.refund(), sh.prize());
        // Results replayed through playNear carry prize false, so they never move a delivery.
        if (reveal >= 0 && sh.prize()) // delivery waits until the show has revealed the prize
            CrateDeliveries.rescheduleLatest(p.getUUID(), reveal + 1);

        // When the queue is full, the crate has already started opening but never receives its
        // reveal event.
        if (pending.size() >= MAX_PENDING) return; // queue full: the reveal event is skipped
        // The reveal keeps only the dimension, position and player identity, so a crate or player
        // that goes away does not break it.
        pending.add(new Reveal(l.dimension(), be.getBlockPos(), p, t.name(), o,
                t.revealDelayTicks()));
    }

    /** Plays a result rolled elsewhere on the nearest crate of that kind, if any. */
    public static void playNear(ServerPlayer p, String crateId, String label, ArmorSkins.Rarity rarity) {
        playNear(p, crateId, label, rarity, null);
    }

    public static void playNear(ServerPlayer p, String crateId, String label, ArmorSkins.Rarity rarity,
                                List<String> band) {
        // The rarity must not be null, because its ordinal is sent with the show and with the
        // reveal.
        if (p == null || crateId == null || rarity == null) return;
        PhysicalCrateBlockEntity be = nearest(p, crateId, PhysicalCrateConfig.hudRange());
        PhysicalCrateType t = be != null ? be.kind() : null;
        // This show is not a prize, so the delivery schedule stays as it is.
        Show sh = band == null ? null : new Show(0, band, 46, "", false, 0, false);
        if (t != null) played(p, be, t, new Outcome(label, rarity, sh));
    }

    /** Sends the crate preview; {@code needKey} when the player has no key to open it. */
    private static void preview(ServerPlayer p, PhysicalCrateType t, boolean needKey) {
        // Packet mode 1 is a preview. Mode 0 is the rules packet built by rulesPacket.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new com.solvinix.network.PhysicalCratePacket(1,
                        t.id(), needKey), new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
    }

    // ---- reach + grief refusal ----------------------------------------------

    /** Use gate for remote uses: the crate is live and of this kind, the player
     *  is alive, not a spectator, in the same level, within interaction reach
     *  plus 2 blocks, and nothing blocks the line from the eye to the crate. */
    public static boolean inReach(ServerPlayer p, PhysicalCrateBlockEntity be, String kindId) {
        if (p == null || be == null || be.isRemoved() || kindId == null
                || !kindId.equals(be.kindId())) return false;
        Level l = be.getLevel();
        if (l == null || l != p.level() || !p.isAlive() || p.isSpectator()) return false;
        BlockPos pos = be.getBlockPos();
        // The identity check turns away a stale block entity that was replaced by a new crate at
        // the same position.
        if (!(l.getBlockEntity(pos) instanceof PhysicalCrateBlockEntity live) || live != be)
            return false;
        if (!p.canInteractWithBlock(pos, 2.0)) return false; // vanilla reach + 2 blocks
        var eye = p.getEyePosition();
        // Only collision shapes are traced and fluids are ignored, so water between the player and
        // the crate does not block the use.
        var hit = l.clip(new net.minecraft.world.level.ClipContext(eye,
                pos.getCenter(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        // Either nothing is hit, or the first block hit is the crate itself.
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                || hit.getBlockPos().equals(pos);
    }

    private static int refusedRemote;

    /** A remote use was refused: tell the player with a toast. */
    public static void refuseRemote(ServerPlayer p) {
        if (p == null) return;
        // This counter is not synchronized. It counts refused uses since the class was loaded,
        // because onServerStopped does not reset it.
        refusedRemote++;
        com.solvinix.api.fx.RanksPopups.toast(p,
                com.solvinix.api.fx.RanksPopups.crateIcon(0xE8B23A),
                net.minecraft.network.chat.Component.translatable("ranks.crate.refused.title")
                        .withStyle(s -> s.withColor(0xFFE58C)),
                net.minecraft.network.chat.Component.translatable("ranks.crate.refused.line")
                        .withStyle(s -> s.withColor(0xAAB3C2)),
                0xE8B23A);
        // Resync the crate state so the client matches the server again.
        var db = com.solvinix.Ranks.getDatabase();
        var d = db != null ? db.get(p.getUUID()) : null;
        if (d != null) com.solvinix.events.ArmorCrateService.syncState(p, d);
    }

    /** Number of refused remote uses. */
    public static int refusedRemote() {
        return refusedRemote;
    }

    /** Short notice toast for a refused action. */
    public static void notice(ServerPlayer p, String key, Object... args) {
        com.solvinix.api.fx.RanksPopups.toast(p,
                com.solvinix.api.fx.RanksPopups.crateIcon(0x6E7787),
                net.minecraft.network.chat.Component.translatable(key, args)
                        .withStyle(s -> s.withColor(0xD8DEE8)),
                net.minecraft.network.chat.Component.empty(),
                0x6E7787);
    }

    /** True (and the player is told why) when no Prestige crate is within HUD
     *  range of the player. */
    public static boolean refusePrestigeAway(ServerPlayer p, String prestigeId) {
        // A null player is reported as not refused.
        if (p == null) return false;
        if (nearest(p, prestigeId, PhysicalCrateConfig.hudRange()) != null) return false;
        tell(p, net.minecraft.network.chat.Component.literal(
                        "La Caisse Prestige s'ouvre a la caisse Prestige du spawn : clic droit dessus.")
                .withStyle(ChatFormatting.YELLOW));
        return true;
    }

    // ---- forge hooks ---------------------------------------------------------

    /** Counts down the queued reveals and plays the due ones. */
    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        if (pending.isEmpty()) return;
        var server = e.getServer();
        java.util.Iterator<Reveal> it = pending.iterator();
        java.util.List<Reveal> due = null;
        while (it.hasNext()) {
            Reveal r = it.next();
            // Counting down before the test means a delay of N fires on the Nth post tick. A delay
            // of 0 or less fires on the next tick.
            if (--r.ticksLeft > 0) continue;
            it.remove();
            if (due == null) due = new java.util.ArrayList<>();
            due.add(r);
        }
        if (due == null) return;
        // Due reveals are played only after the sweep, so the pending list is not changed while it
        // is being iterated.
        for (Reveal r : due) reveal(server, r);
    }

    private static void reveal(net.minecraft.server.MinecraftServer server, Reveal r) {
        var l = server.getLevel(r.dim);
        // A reveal whose chunk is not loaded is dropped with no retry. Any crate standing at the
        // position gets the event, even if it is not the one that was opened.
        if (l != null && l.isLoaded(r.pos)
                && l.getBlockEntity(r.pos) instanceof PhysicalCrateBlockEntity be) {
            // Event 2 carries the rarity ordinal as its parameter.
            l.blockEvent(r.pos, be.getBlockState().getBlock(), 2, r.outcome.rarity().ordinal());
        }
    }

    // ---- kinds config → clients ----------------------------------------------

    /** Push the crate rules to every online client. */
    static void broadcastRules() {
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        var pkt = rulesPacket();
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, pkt,
                    new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
    }

    private static com.solvinix.network.PhysicalCratePacket rulesPacket() {
        return new com.solvinix.network.PhysicalCratePacket(0, "", true);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, rulesPacket(),
                    new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
    }

    // ---- pending crate deliveries are handed over before they could be lost ----

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Pending deliveries are handed over on logout, on a dimension change and on death, before
        // they could be lost.
        if (e.getEntity() instanceof ServerPlayer p) CrateDeliveries.deliverAll(p);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) CrateDeliveries.deliverAll(p);
    }

    @SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) CrateDeliveries.deliverAll(p);
    }

    @SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent e) {
        for (var p : e.getServer().getPlayerList().getPlayers())
            CrateDeliveries.deliverAll(p);
        // Deliveries are cleared only after every online player has been served.
        CrateDeliveries.clear();
    }

    @SubscribeEvent
    public static void onLeftClickBlock(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock e) {
        if (e.getLevel().isClientSide()) return;
        if (!(e.getLevel().getBlockState(e.getPos()).getBlock() instanceof PhysicalCrateBlock)) return;
        // Only the server cancels the click. A crate can be broken only by staff in creative mode
        // who are crouching.
        if (!canBreakNow(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getLevel() instanceof ServerLevel l)) return;
        if (e.getPlacedBlock().getBlock() instanceof PhysicalCrateBlock) return; // crates themselves are not checked here
        // Refuse a block placed inside the hitbox of a nearby crate.
        BlockPos p = e.getPos();
        // Shrinking the cell by 0.02 means a block that only touches a crate's box face to face
        // still counts as clear.
        var cell = new net.minecraft.world.phys.AABB(p).deflate(0.02); // shared faces are fine
        for (var be : SERVER) {
            // A crate more than 6 blocks away (Manhattan distance) is assumed unable to reach the
            // cell, and its shape is not built at all.
            if (be.isRemoved() || be.getLevel() != l || be.getBlockPos().equals(p)
                    || be.getBlockPos().distManhattan(p) > 6) continue;
            for (var b : PhysicalCrateShapes
                    .aim(be.kindId(), be.facing())
                    .move(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ())
                    .toAabbs()) {
                if (!b.intersects(cell)) continue;
                // The first overlap cancels the placement, so the player gets only one notice.
                e.setCanceled(true);
                if (e.getEntity() instanceof ServerPlayer sp) notice(sp, "ranks.crate.no_place");
                return;
            }
        }
    }

    // ---- placement checks ----------------------------------------------------

    /** Warns the placer when a freshly placed crate overlaps another crate or
     *  a solid neighbouring block. Purely informative: nothing is refused. */
    public static void checkSpacing(ServerPlayer placer, PhysicalCrateBlockEntity be) {
        if (placer == null || be == null || !(be.getLevel() instanceof ServerLevel l)) return;
        AABB mine = PhysicalCrateShapes.worldBox(be.kindId(), be.facing(), be.getBlockPos());
        if (mine == null) return;
        List<String> issues = new ArrayList<>();
        for (PhysicalCrateBlockEntity o : SERVER) {
            if (o == be || o.isRemoved() || o.getLevel() != l
                    || o.getBlockPos().distManhattan(be.getBlockPos()) > 8) continue;
            AABB other = PhysicalCrateShapes.worldBox(o.kindId(), o.facing(), o.getBlockPos());
            if (other == null || !other.intersects(mine.deflate(0.02))) continue;
            // Only the X sizes are used. For example, two boxes 1.8 wide give ceil(1.8 + 0.2) = 2
            // blocks.
            double need = Math.ceil((mine.getXsize() + other.getXsize()) / 2.0 + 0.2);
            PhysicalCrateType ot = o.kind();
            issues.add("touche la caisse " + (ot != null ? ot.name() : o.kindId()) + " en "
                    + o.getBlockPos().toShortString() + " : laisse au moins " + (int) need
                    + " blocs entre leurs centres");
        }
        // Any solid block (other than crates) inside the crate's box.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        boolean solid = false;
        // Every block cell the box touches is scanned, and the scan stops at the first solid one.
        // For example, minX 0.5 and maxX 2.3 scan x = 0, 1 and 2. The crate's own block and other
        // crate blocks are skipped.
        for (int x = (int) Math.floor(mine.minX); x < Math.ceil(mine.maxX) && !solid; x++)
            for (int y = (int) Math.floor(mine.minY); y < Math.ceil(mine.maxY) && !solid; y++)
                for (int z = (int) Math.floor(mine.minZ); z < Math.ceil(mine.maxZ) && !solid; z++) {
                    m.set(x, y, z);
                    if (!m.equals(be.getBlockPos()) && !l.getBlockState(m).getCollisionShape(l, m).isEmpty()
                            && !(l.getBlockState(m).getBlock() instanceof PhysicalCrateBlock))
                        solid = true;
                }
        if (solid)
            issues.add("traverse un bloc voisin : la malle x2 deborde de son bloc (jusqu'a ~0,9 bloc), degage autour");
        for (String s : issues)
            tell(placer, Component.literal("Attention : cette caisse " + s + ".").withStyle(ChatFormatting.GOLD));
    }

    /** Sends a chat message with the crates prefix. */
    private static void tell(ServerPlayer p, net.minecraft.network.chat.Component text) {
        p.sendSystemMessage(net.minecraft.network.chat.Component.literal("[Caisses] ")
                .withStyle(net.minecraft.ChatFormatting.GOLD).append(text));
    }

    /** A sneaking right-click on a crate always uses the block and never the
     *  held item. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        var state = e.getLevel().getBlockState(e.getPos());
        if (!(state.getBlock() instanceof PhysicalCrateBlock)) return;
        if (!e.getEntity().isSecondaryUseActive()) return; // plain clicks pass through
        // While sneaking, the block is forced to handle the click, so the preview opens even with
        // an item in hand. The item is never used.
        e.setUseBlock(net.neoforged.neoforge.common.util.TriState.TRUE);
        e.setUseItem(net.neoforged.neoforge.common.util.TriState.FALSE);
    }

    // ---- kill switches -------------------------------------------------------

    /** Clear every transient state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent e) {
        // Only server state is cleared. CLIENT is emptied through clearClient.
        SERVER.clear();
        pending.clear();
        lastUse.clear();
        CrateShowService.clear();
        CrateWins.clear();
    }
}
