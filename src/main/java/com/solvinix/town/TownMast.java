/*
 * Founds a bourg when a mast block is placed, keeps the mast's part blocks in place above the
 * anchor, verifies anchors, dismantles masts after a confirmation, and rings the mast bell.
 * onPlaced runs the refusal rules (precheck, then canPlace, then spaceFree), creates the registry
 * record, binds the block entity and places the parts; a refused placement queues a Pop instead of
 * acting right away. The static queues (POPS, CHECKS, RINGS, FOUNDED) are shared mutable state
 * drained by runTasks, which has to be called from the server tick. FOUNDED is emptied at the
 * start of each runTasks call, so onPlaceCancelled only sees foundings from the current tick.
 * Dismantling runs through requestDismantle, which stores a per-player nonce, then confirm, which
 * checks the world again before calling dismantle.
 */
package com.solvinix.town;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.RanksConfig;
import com.solvinix.social.SkyService;
import com.solvinix.town.mast.BourgMastBlock;
import com.solvinix.town.mast.BourgMastBlockEntity;
import com.solvinix.town.mast.BourgMastItem;
import com.solvinix.town.mast.BourgMastPartBlock;
import com.solvinix.town.mast.MastBlocks;
import com.solvinix.town.mast.MastPart;
import com.solvinix.town.mast.MastVariant;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The village mast.
 *
 * Placing a mast item founds a bourg anchored on the mast block; the part
 * blocks above it are kept in place from the anchor. A plain player break is
 * cancelled: the mast is dismantled only on shift+right-click with an empty
 * hand, confirmed through a token valid for 30 s. Refund pops, anchor checks
 * and bell rings are queued and run from the server tick.
 */
@EventBusSubscriber(modid = "ranks")
public final class TownMast {

    public static final String LOOK_KEY = "ranks_mast";

    /**
     * Refusal that onPlaced reports when precheck passes but spaceFree fails; the height in the
     * text matches the anchor.getY() + 8 build-limit test in spaceFree.
     */
    public static final String NO_SPACE = "Pas assez de place : il faut un carre de 3x3 et 8 blocs de haut.";

    private static final String USE_DISMANTLE = "Utilise Demonter le mat (accroupi + clic droit main vide).";
    private static final String INACTIVE = "Mat inactif (rattache a aucun village).";

    /**
     * Measured in game ticks and compared against differences of level.getGameTime(); 600 ticks is
     * 30 s at the normal 20 ticks per second.
     */
    private static final long BELL_GAP = 600L;
    /**
     * Added to TownService.now() to give the Confirm.until deadline that confirm compares against.
     */
    private static final long CONFIRM_TICKS = 600L;
    /**
     * Upper bound on queued anchor checks drained per runTasks call; for example 100 queued checks
     * are handled as 32, 32, 32 and then 4 over four ticks.
     */
    private static final int CHECKS_PER_TICK = 32;
    /**
     * Once the queue holds this many checks, enqueueCheck drops new requests without any message.
     */
    private static final int CHECKS_MAX = 1024;

    /**
     * RGB colour used for the flag glyph icon and the accent of the founding and dismantle toasts.
     */
    private static final int COL = 0xC9A227;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private TownMast() {}

    // pending work --------------------------------------------------------------------------

    private record Check(ResourceKey<Level> dim, BlockPos anchor) {}

    /**
     * A mast removal waiting for the tick; refund decides whether anything drops, and an empty
     * item makes pop rebuild the drop from the block entity's look.
     */
    private record Pop(ResourceKey<Level> dim, BlockPos pos, boolean refund, ItemStack item) {}

    /**
     * Founding stamped with the game tick, so undoFounding only undoes a founding whose placement
     * is being cancelled in that same tick.
     */
    private record Founded(int bourgId, ResourceKey<Level> dim, BlockPos pos, long tick) {}

    /**
     * Pending dismantle token for one player; bourgId 0 marks an inactive mast, dim is the
     * dimension id string, and until is a TownService.now() deadline.
     */
    private record Confirm(int bourgId, String dim, BlockPos anchor, long nonce, long until) {}

    /**
     * Bell ring scheduled for TownService.now() time `at`; runTasks drops it when it is too far
     * ahead or too late.
     */
    private record Ring(int bourgId, long at) {}

    /**
     * As a set of records it ignores a second request for the same (dimension, anchor) pair, and
     * the linked order makes runTasks drain the oldest requests first.
     */
    private static final LinkedHashSet<Check> CHECKS = new LinkedHashSet<>();
    /**
     * Filled by onPlaced on refusals and fully emptied by each runTasks call.
     */
    private static final List<Pop> POPS = new ArrayList<>();
    /**
     * Capped at 64 entries by onPlaced and cleared at the start of every runTasks call.
     */
    private static final List<Founded> FOUNDED = new ArrayList<>();
    /**
     * Holds one token per player, so a new dismantle request replaces any earlier one from the
     * same player.
     */
    private static final Map<UUID, Confirm> CONFIRMS = new HashMap<>();
    /**
     * Capped at 64 entries by ringBellAt.
     */
    private static final List<Ring> RINGS = new ArrayList<>();
    /**
     * Bourg id mapped to the game time of its last ring, read by ringBell for the anti-spam gap.
     */
    private static final Int2LongOpenHashMap LAST_BELL = new Int2LongOpenHashMap();
    /**
     * Source of the dismantle nonces sent in the confirm button.
     */
    private static final Random RNG = new Random();

    // state queries ---------------------------------------------------------------------

    public static boolean isMastBlock(BlockState st) {
        // True for the anchor block and for every part block; a null state gives false.
        return st != null && (st.getBlock() instanceof BourgMastBlock
            || st.getBlock() instanceof BourgMastPartBlock);
    }

    /** A banner or the mast anchor block. */
    static boolean isAnchorBlock(BlockState st) {
        // A null state gives false, like isMastBlock.
        return st != null && (st.getBlock() instanceof AbstractBannerBlock
            || st.getBlock() instanceof BourgMastBlock);
    }

    /** Anchor of a mast block or mast part; null for any other block. */
    static BlockPos anchorOf(BlockPos pos, BlockState st) {
        // A mast block is its own anchor.
        if (st.getBlock() instanceof BourgMastBlock) return pos;
        if (st.getBlock() instanceof BourgMastPartBlock) {
            // A part block stores which part it is, and that part's anchorFrom offset leads back
            // to the anchor cell.
            return st.getValue(BourgMastPartBlock.PART).anchorFrom(pos);
        }
        return null;
    }

    private static boolean free(BlockState s) {
        // A cell counts as free when it is air, or when it is replaceable and holds no fluid, so a
        // water-filled cell counts as occupied even though water can be replaced.
        return s.isAir() || (s.canBeReplaced() && s.getFluidState().isEmpty());
    }

    /** The mast fits: it stays under the build limit and every part cell is free. */
    public static boolean spaceFree(Level level, BlockPos anchor) {
        if (level == null || anchor == null) return false;
        // Worked example: with a max build height of 320, an anchor at y 312 passes (320 is not
        // above 320) and one at y 313 is refused.
        if (anchor.getY() + 8 > level.getMaxBuildHeight()) return false;
        // Only the part cells are tested, not the anchor cell, which already holds the mast when
        // onPlaced calls this.
        for (MastPart part : MastPart.all()) {
            if (!free(level.getBlockState(part.at(anchor)))) return false;
        }
        return true;
    }

    /** Refusal message for founding a village here, or null when allowed. */
    public static String precheck(ServerPlayer p, ServerLevel level, BlockPos pos) {
        BourgRegistry reg = BourgRegistry.get();
        // A bourg already registered at these exact coordinates is refused before any other
        // founding rule runs.
        if (reg != null && reg.at(level.dimension().location().toString(),
                pos.getX(), pos.getY(), pos.getZ()) != null) {
            return "Un village est deja enregistre a cet endroit.";
        }
        return canPlace(p, level, pos);
    }

    /** Founding rules, in order. Null when the mast may be placed here (the free
     * space is checked by spaceFree, after this). */
    static String canPlace(ServerPlayer p, ServerLevel level, BlockPos pos) {
        RanksConfig cfg = Ranks.getConfig();
        BourgRegistry reg = BourgRegistry.get();
        // A missing config or registry is treated the same as town life being switched off.
        if (cfg == null || reg == null || !cfg.isTownLifeEnabled()) {
            return "Les villages vivants sont desactives sur ce serveur.";
        }
        String dim = level.dimension().location().toString();
        if (TownService.excludedDim(dim)) {
            return "Pas de village vivant dans cette dimension.";
        }
        boolean staff = TownService.isStaff(p);
        // Computed for staff as well, because the team village limit below applies to anyone
        // placing inside their own team's claim; >> 4 turns block coordinates into chunk
        // coordinates and also floors negative ones correctly.
        boolean ownClaim = TownService.ftbLoaded()
            && FtbClaims.isOwnTeamClaimAt(p, pos.getX() >> 4, pos.getZ() >> 4);
        if (!staff) {
            if (!TownService.ftbLoaded()) {
                return "Les villages se posent dans un claim FTB Chunks (absent sur ce serveur).";
            }
            if (!ownClaim) return "Pose le mat du village dans un de tes claims.";
            // the mast footprint (anchor +-1) must sit entirely inside the team's claim
            for (int cx = (pos.getX() - 1) >> 4; cx <= (pos.getX() + 1) >> 4; cx++) {
                for (int cz = (pos.getZ() - 1) >> 4; cz <= (pos.getZ() + 1) >> 4; cz++) {
                    if (!FtbClaims.isOwnTeamClaimAt(p, cx, cz)) {
                        return "Le puits du mat deborde hors de ton claim.";
                    }
                }
            }
        }
        // Staff placing outside their own claim skip the team limit, and a player whose team
        // cannot be resolved is not limited either.
        if (ownClaim) {
            UUID team = FtbClaims.teamOf(p.getUUID());
            int max = cfg.getTownLifeMaxBannersPerTeam();
            if (team != null && reg.ofTeam(team).size() >= max) {
                return "Ton equipe a deja " + max + " villages (maximum). Demontes-en un d'abord.";
            }
        }
        if (cfg.isTownDevEnabled()) {
            // town development on: the camp decides the placement rule
            return TownCamp.placementRefusal(level, pos, TownCamp.startRadius(), staff);
        }
        // Without town development, every bourg in the same dimension needs a gap of 32 blocks
        // plus its radius, measured from the block centre in X and Z only.
        for (Bourg o : reg.all()) {
            if (!o.dim.equals(dim)) continue;
            double min = 32 + o.radius;
            // Example: another village with radius 16 needs 48 blocks, so a squared distance under
            // 2304 is refused and the message reports 48.
            if (o.dist2(pos.getX() + 0.5, pos.getZ() + 0.5) < min * min) {
                return "Trop pres du village \u00ab " + o.name + " \u00bb ("
                    + (int) Math.ceil(min) + " blocs minimum entre deux villages).";
            }
        }
        return null;
    }

    // placement lifecycle ------------------------------------------------------------------

    /** Placement hook: founds the village, or queues the mast to be popped back. */
    public static void onPlaced(ServerLevel level, BlockPos pos, BlockState state,
                                LivingEntity placer, ItemStack stack) {
        // The block entity may be missing or of another type; a mast without one cannot be bound,
        // so it is popped below.
        BourgMastBlockEntity be = level.getBlockEntity(pos) instanceof BourgMastBlockEntity m ? m : null;
        // One mast item is kept aside for refunds, but only when the placed stack really is a mast
        // item; otherwise pop rebuilds the drop from the block entity.
        ItemStack back = stack != null && stack.getItem() instanceof BourgMastItem
            ? stack.copyWithCount(1) : ItemStack.EMPTY;
        // Clears any binding the block entity may carry before a bourg is founded on it.
        if (be != null) be.reset();
        ResourceKey<Level> dimKey = level.dimension();
        // Fake players, non-player placers, other items and a missing block entity always pop with
        // a refund, whatever the game mode.
        if (!(placer instanceof ServerPlayer p) || placer instanceof FakePlayer
            || stack == null || !(stack.getItem() instanceof BourgMastItem) || be == null) {
            POPS.add(new Pop(dimKey, pos.immutable(), true, back));
            return;
        }
        // Creative (instabuild) placements get no refund item when the founding is refused.
        boolean refund = !p.getAbilities().instabuild;
        String refusal = precheck(p, level, pos);
        // The free-space test runs only when every rule in precheck has passed, so rule messages
        // take priority over the NO_SPACE message.
        if (refusal == null && !spaceFree(level, pos)) refusal = NO_SPACE;
        if (refusal != null) {
            tell(p, refusal, ChatFormatting.RED);
            // The refused mast is not removed here; runTasks pops it on the next tick, provided
            // its chunk is still loaded.
            POPS.add(new Pop(dimKey, pos.immutable(), refund, back));
            return;
        }

        // look: an unmarked banner in the offhand, otherwise the look stored on the item
        int base = DyeColor.WHITE.getId();
        // Starts as white with no layers, and stays that way when there is neither a usable
        // offhand banner nor a stored look.
        List<Bourg.BannerLayer> layers = new ArrayList<>();
        ItemStack off = p.getOffhandItem();
        // A marked banner is never used as the look; a negative lookBase on the mast item means it
        // carries no stored look.
        if (off.getItem() instanceof BannerItem bi && !TownBanner.isMarked(off)) {
            base = bi.getColor().getId();
            layers = layersOf(off.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY));
        } else if (BourgMastItem.lookBase(stack) >= 0) {
            base = BourgMastItem.lookBase(stack);
            layers = BourgMastItem.lookLayers(stack);
        }

        BourgRegistry reg = BourgRegistry.get();
        UUID team = null;
        // The team is set only for placements in the player's own team claim, so a staff placement
        // elsewhere gives a bourg with no team, flagged as a staff bourg.
        if (TownService.ftbLoaded() && FtbClaims.isOwnTeamClaimAt(p, pos.getX() >> 4, pos.getZ() >> 4)) {
            team = FtbClaims.teamOf(p.getUUID());
        }
        boolean staffBourg = team == null;
        String dim = level.dimension().location().toString();
        Bourg b = reg.create(dim, pos.getX(), pos.getY(), pos.getZ(), team, staffBourg,
            p.getUUID(), p.getGameProfile().getName());
        // create returns null when it cannot register the bourg; the mast is then refunded like
        // any other refusal.
        if (b == null) {
            tell(p, "Impossible d'enregistrer ce village (registre plein ou emplacement deja pris).",
                ChatFormatting.RED);
            POPS.add(new Pop(dimKey, pos.immutable(), refund, back));
            return;
        }
        String teamName = team != null ? FtbClaims.teamName(team) : "";
        // Named after the team when its name is known, otherwise after the player; if sanitizing
        // leaves nothing, the bourg id is used instead.
        b.name = Bourg.sanitizeName(!teamName.isEmpty() ? "Village de " + teamName
            : "Village de " + p.getGameProfile().getName());
        if (b.name.isEmpty()) b.name = "Village " + b.id;
        b.anchor = "mast";
        // The variant is stored by its serialized name so check and staffRepair can rebuild the
        // same variant later.
        b.mastVariant = state.getValue(BourgMastBlock.VARIANT).getSerializedName();
        b.setBanner(base, layers);
        // color scheme: field = banner background, accent = its first pattern,
        // or red on a white field / white on any other
        b.colorBg = base;
        b.colorFg = !b.bannerPatterns.isEmpty() ? b.bannerPatterns.get(0).dye()
            : (base == DyeColor.WHITE.getId() ? DyeColor.RED.getId() : DyeColor.WHITE.getId());
        // popMax may come out below 8, and in that case the lower value is used.
        b.population = Math.min(TownPool.popMax(b), 8);   // starting population, at most 8
        reg.markDirty();
        // Binding before setting the look keeps the block entity's id, name and look all matching
        // the new record.
        be.bind(b.id, b.name, p.getUUID());
        be.setLook(b.bannerBase, b.bannerPatterns);
        // Stamped with the game tick, so onPlaceCancelled can undo this founding if another
        // handler cancels the placement in this same tick.
        if (FOUNDED.size() < 64) FOUNDED.add(new Founded(b.id, dimKey, pos.immutable(), level.getGameTime()));
        // force loads every chunk the parts touch; parts blocked by other blocks are only counted
        // and logged, and the founding still goes ahead.
        int blocked = placeParts(level, pos, state.getValue(BourgMastBlock.FACING), state.getValue(BourgMastBlock.VARIANT), true);
        // Sends the anchor's new block entity data, including binding and look, to clients.
        level.sendBlockUpdated(pos, state, state, 3);
        SkyService.markDirty();
        Ranks.LOGGER.info("[bourg] {} founded bourg #{} '{}' (mast {}) at {} {} {} in {} (team {}, staff {}){}",
            p.getGameProfile().getName(), b.id, b.name, b.mastVariant,
            pos.getX(), pos.getY(), pos.getZ(), b.dim, team, staffBourg,
            blocked > 0 ? " - " + blocked + " part(s) blocked" : "");
        RanksPopups.toast(p,
            RanksPopups.glyphIcon("\u2691", COL),
            Component.literal("Village fonde : " + b.name),
            Component.literal("Clic droit sur le mat pour le regler").withStyle(ChatFormatting.GRAY),
            COL);
        TownDescription.foundingPrompt(p, b);
    }

    // parts ---------------------------------------------------------------------------------

    /** With force, reads the cell even if its chunk must be loaded; otherwise only
     * a loaded chunk is read and null is returned for an unloaded one. */
    private static BlockState stateAt(ServerLevel level, BlockPos pos, boolean force) {
        // Loads the chunk if needed.
        if (force) return level.getBlockState(pos);
        // getChunkNow returns null for a chunk that is not loaded instead of loading it.
        LevelChunk ch = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return ch != null ? ch.getBlockState(pos) : null;
    }

    /** Place the part blocks. Without force, cells in unloaded chunks are skipped.
     * Returns the number of cells occupied by other blocks. */
    private static int placeParts(ServerLevel level, BlockPos anchor, Direction facing,
                                  MastVariant variant, boolean force) {
        BourgMastPartBlock pb = MastBlocks.partBlock();
        // Without a registered part block, every part counts as blocked.
        if (pb == null) return MastPart.all().length;
        int blocked = 0;
        for (MastPart part : MastPart.all()) {
            BlockPos pp = part.at(anchor);
            BlockState cur = stateAt(level, pp, force);
            if (cur == null) continue;
            BlockState want = pb.stateFor(part, facing, variant);
            // A cell that already holds exactly the wanted state is left alone.
            if (cur == want) continue;
            // The right part of this mast with a different facing or variant is rewritten; any
            // other block is never overwritten and only adds to the blocked count.
            boolean ours = cur.getBlock() == pb && cur.getValue(BourgMastPartBlock.PART) == part;
            if (ours || free(cur)) {
                level.setBlock(pp, want, 3);
            } else {
                blocked++;
            }
        }
        return blocked;
    }

    // availability checks ------------------------------------------------------------------

    /** Queue an anchor verification for the next server ticks. */
    public static void enqueueCheck(ServerLevel level, BlockPos anchor) {
        // Null arguments and a full queue drop the request; a duplicate request is absorbed by the
        // set.
        if (level == null || anchor == null || CHECKS.size() >= CHECKS_MAX) return;
        CHECKS.add(new Check(level.dimension(), anchor.immutable()));
    }

    /** Verify one anchor. False means the bourg has no anchor left and the caller
     * removes it; a missing mast anchor returns true and runs its grace period. */
    static boolean check(ServerLevel level, Bourg b) {
        BlockPos pos = b.pos();
        // Reads the anchor cell directly, which loads its chunk when needed.
        BlockState st = level.getBlockState(pos);
        BourgRegistry reg = BourgRegistry.get();
        if (st.getBlock() instanceof BourgMastBlock) {
            // normalize the record to the mast anchor
            boolean dirty = false;
            // A record anchored on a banner is switched to a mast anchor once a mast block is
            // found at its position.
            if (!b.isMast()) { b.anchor = "mast"; dirty = true; }
            if (b.mastVariant == null) {
                b.mastVariant = st.getValue(BourgMastBlock.VARIANT).getSerializedName();
                dirty = true;
            }
            // A nonzero anchorLostAt means a grace period was running; finding the mast again ends
            // it.
            if (b.anchorLostAt != 0L) {
                b.anchorLostAt = 0L;
                dirty = true;
                Ranks.LOGGER.info("[bourg] mast of bourg #{} '{}' is back", b.id, b.name);
            }
            if (dirty && reg != null) reg.markDirty();
            if (level.getBlockEntity(pos) instanceof BourgMastBlockEntity be) {
                // keep the block entity bound to the bourg and showing its look
                boolean changed = false;
                // A block entity bound to another id, or to none, is rebound to this bourg.
                if (be.bourgId() != b.id) {
                    be.bind(b.id, b.name, b.founder);
                    changed = true;
                }
                // setLook reports whether the look changed, so clients are only updated when
                // something differs.
                if (be.setLook(lookBase(b), b.bannerPatterns)) changed = true;
                if (changed) level.sendBlockUpdated(pos, st, st, 3);
            }
            // restore missing parts in loaded chunks
            placeParts(level, pos,
                st.getValue(BourgMastBlock.FACING), st.getValue(BourgMastBlock.VARIANT), false);
            return true;
        }
        // Cases: a banner with a non-mast record returns true; a missing block, or a banner under
        // a mast record, starts or continues the grace period when anchor is set; with anchor null
        // and no banner the result is false and the caller removes the bourg.
        boolean banner = st.getBlock() instanceof AbstractBannerBlock;
        if (b.anchor != null && (!banner || b.isMast())) {
            // lost anchor: grace period before removal
            anchorMissing(level, b);
            return true;
        }
        return banner;
    }

    private static void anchorMissing(ServerLevel level, Bourg b) {
        // Wall-clock milliseconds rather than game ticks, so the grace period counts real time.
        long nowMs = System.currentTimeMillis();
        BourgRegistry reg = BourgRegistry.get();
        // First detection: stamp the time, put the bourg to sleep, log it and warn the founder if
        // they are online.
        if (b.anchorLostAt <= 0L) {
            b.anchorLostAt = nowMs;
            if (reg != null) reg.markDirty();
            TownService.forceSleep(b);
            Ranks.LOGGER.warn("[bourg] the mast anchor of bourg #{} '{}' at {} {} {} is gone: bourg suspended",
                b.id, b.name, b.x, b.y, b.z);
            ServerPlayer owner = TownService.server() != null && b.founder != null
                ? TownService.server().getPlayerList().getPlayer(b.founder) : null;
            if (owner != null) {
                tell(owner, "Le mat de ton village \u00ab " + b.name + " \u00bb a disparu : le village est"
                    + " suspendu. Previens le staff (village #" + b.id + ") avant " + lostDays() + " jours.",
                    ChatFormatting.YELLOW);
            }
            return;
        }
        // clock moved back by more than a day: restart the grace period
        if (nowMs < b.anchorLostAt - 86_400_000L) {
            b.anchorLostAt = nowMs;
            if (reg != null) reg.markDirty();
            return;
        }
        long days = lostDays();
        // With the default of 7 days, removal happens once more than 604,800,000 ms have passed;
        // the parts are then removed with force, loading chunks as needed.
        if (nowMs - b.anchorLostAt > days * 86_400_000L) {
            TownService.removeBourg(b, "mat disparu depuis " + days + " jours");
            removeParts(level, b.pos(), true);
        }
    }

    private static long lostDays() {
        // 7 days when no config is loaded.
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null ? cfg.getTownMastLostDays() : 7L;
    }

    /** Classify an anchor cell in a loaded chunk: verify a registered bourg, pop an
     * unbound mast, wipe orphan parts. */
    private static void checkAt(ServerLevel level, BlockPos anchor) {
        // A check whose chunk is not loaded is dropped and not queued again.
        LevelChunk ch = level.getChunkSource().getChunkNow(anchor.getX() >> 4, anchor.getZ() >> 4);
        BourgRegistry reg = BourgRegistry.get();
        if (ch == null || reg == null) return;
        Bourg b = reg.at(level.dimension().location().toString(),
            anchor.getX(), anchor.getY(), anchor.getZ());
        if (b != null) {
            // check returning false means the bourg has no anchor left, so it is removed.
            if (!check(level, b)) TownService.removeBourg(b, "banniere retiree");
            return;
        }
        BlockState st = ch.getBlockState(anchor);
        if (st.getBlock() instanceof BourgMastBlock) {
            // an unbound mast goes back as an item
            if (ch.getBlockEntity(anchor) instanceof BourgMastBlockEntity be && be.bourgId() == 0) {
                pop(level, anchor, true, ItemStack.EMPTY);
            }
            return;
        }
        // No registered bourg and no mast here: any parts belonging to this anchor, in loaded
        // chunks only, are removed.
        int n = removeParts(level, anchor, false);
        if (n > 0) Ranks.LOGGER.info("[bourg] {} orphan mast part(s) without anchor removed at {} {} {}",
            n, anchor.getX(), anchor.getY(), anchor.getZ());
    }

    // pops ---------------------------------------------------------------------------------

    private static void pop(ServerLevel level, BlockPos pos, boolean refund, ItemStack back) {
        BlockState st = level.getBlockState(pos);
        // Does nothing if the cell no longer holds a mast, for example when it was already
        // removed.
        if (!(st.getBlock() instanceof BourgMastBlock)) return;
        ItemStack item = ItemStack.EMPTY;
        if (refund) {
            // The stored item is copied before dropping; without one, the drop is rebuilt from the
            // block entity's look, and without a refund nothing drops.
            if (back != null && !back.isEmpty()) item = back.copy();
            else if (level.getBlockEntity(pos) instanceof BourgMastBlockEntity be) {
                item = BourgMastItem.create(be.base(), be.layers(), 1);
            }
        }
        // The cell is cleared first, then the item is dropped at the same spot.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        if (!item.isEmpty()) Block.popResource(level, pos, item);
    }

    /** Remove the mast's part cells; force also reads cells in unloaded chunks.
     * Returns the number of cells removed. */
    private static int removeParts(ServerLevel level, BlockPos anchor, boolean force) {
        MastPart[] all = MastPart.all();
        int n = 0;
        for (int i = all.length - 1; i >= 0; i--) {      // top-down
            BlockPos pp = all[i].at(anchor);
            BlockState cur = stateAt(level, pp, force);
            if (cur == null || !(cur.getBlock() instanceof BourgMastPartBlock)) continue;
            // A part block that is not the part expected at this slot belongs to another anchor
            // and is kept.
            if (cur.getValue(BourgMastPartBlock.PART) != all[i]) continue;
            level.setBlock(pp, Blocks.AIR.defaultBlockState(), 3);
            n++;
        }
        return n;
    }

    // server tick --------------------------------------------------------------------------

    static void runTasks() {
        MinecraftServer server = TownService.server();
        // Emptied first, even when no server is available, so FOUNDED only ever holds foundings of
        // the current tick.
        FOUNDED.clear();
        if (server == null) return;
        if (!POPS.isEmpty()) {
            // The queue is copied and cleared before processing; pops whose chunk is not loaded
            // are dropped.
            List<Pop> todo = new ArrayList<>(POPS);
            POPS.clear();
            for (Pop p : todo) {
                ServerLevel level = server.getLevel(p.dim());
                if (level != null && level.getChunkSource().getChunkNow(p.pos().getX() >> 4, p.pos().getZ() >> 4) != null) {
                    pop(level, p.pos(), p.refund(), p.item());
                }
            }
        }
        if (!CHECKS.isEmpty()) {
            int n = 0;
            Iterator<Check> it = CHECKS.iterator();
            List<Check> todo = new ArrayList<>(Math.min(CHECKS.size(), CHECKS_PER_TICK));
            // The condition n++ < 32 lets exactly CHECKS_PER_TICK entries through; each one leaves
            // the queue before it runs.
            while (it.hasNext() && n++ < CHECKS_PER_TICK) {
                todo.add(it.next());
                it.remove();
            }
            for (Check c : todo) {
                ServerLevel level = server.getLevel(c.dim());
                if (level != null) checkAt(level, c.anchor());
            }
        }
        if (!RINGS.isEmpty()) {
            long now = TownService.now();
            BourgRegistry reg = BourgRegistry.get();
            Iterator<Ring> it = RINGS.iterator();
            while (it.hasNext()) {
                Ring r = it.next();
                // Example with now = 1000: at 1500 waits, at 4000 (3000 ahead) is dropped, at 900
                // rings, and at 700 (300 late) is removed without ringing.
                if (now < r.at()) {
                    // rings scheduled too far ahead are dropped
                    if (r.at() - now > 2400L) it.remove();
                    continue;
                }
                it.remove();
                // A bourg that no longer exists has its ring discarded.
                Bourg b = reg != null ? reg.get(r.bourgId()) : null;
                // a ring more than 200 ticks late is skipped
                if (b != null && now - r.at() < 200L) ringBell(b);
            }
        }
    }

    /**
     * Resets every queue, the pending confirmations and the bell history at once.
     */
    static void clear() {
        CHECKS.clear();
        POPS.clear();
        FOUNDED.clear();
        CONFIRMS.clear();
        RINGS.clear();
        LAST_BELL.clear();
    }

    // look (banner data components) ----------------------------------------------------------

    /** Banner pattern layers -> bourg layers (at most 16). */
    static List<Bourg.BannerLayer> layersOf(BannerPatternLayers patterns) {
        List<Bourg.BannerLayer> out = new ArrayList<>();
        if (patterns == null) return out;
        for (BannerPatternLayers.Layer l : patterns.layers()) {
            // Layers past the sixteenth are ignored.
            if (out.size() >= 16) break;
            try {
                // A RuntimeException while reading one layer drops only that layer, and the loop
                // goes on with the next one.
                out.add(new Bourg.BannerLayer(l.pattern().value().assetId().toString(), l.color().getId()));
            } catch (RuntimeException ignored) {
                // unreadable layer skipped
            }
        }
        return out;
    }

    private static int lookBase(Bourg b) {
        // A banner base in 0..15 is used as is; otherwise colorBg, clamped, stands in for it.
        return b.bannerBase >= 0 && b.bannerBase < 16 ? b.bannerBase : Bourg.clampColor(b.colorBg);
    }

    /** Change the bourg's look: record, mast block entity (if its chunk is loaded),
     * sky and look listeners. No permission checks here, they are the caller's.
     * @param camouflage colors go back to auto and the accent follows the first pattern */
    public static void setLook(Bourg b, int base, List<Bourg.BannerLayer> layers, boolean camouflage) {
        if (b == null) return;
        // The base is clamped before being stored, and colorBg follows the clamped value.
        int bg = Bourg.clampColor(base);
        b.setBanner(bg, layers);
        b.colorBg = bg;
        // Without camouflage, colorsManual and colorFg keep their current values.
        if (camouflage) {
            b.colorsManual = false;
            if (!b.bannerPatterns.isEmpty()) b.colorFg = b.bannerPatterns.get(0).dye();
        }
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
        ServerLevel level = TownService.levelOf(b.dim);
        // The block entity is only updated when its chunk is loaded; otherwise check brings its
        // look up to date on a later anchor check.
        LevelChunk chunk = level != null
            ? level.getChunkSource().getChunkNow(b.x >> 4, b.z >> 4) : null;
        if (chunk != null && chunk.getBlockEntity(b.pos()) instanceof BourgMastBlockEntity be
            && be.setLook(lookBase(b), b.bannerPatterns)) {
            BlockState st = chunk.getBlockState(b.pos());
            level.sendBlockUpdated(b.pos(), st, st, 3);
        }
        SkyService.markDirty();
        TownService.onLookChanged(b);
    }

    /** Palette: manual colors as stored; otherwise the banner base and its first
     * pattern as accent. */
    static int[] colors(Bourg b) {
        // Example: manual colours return colorBg and colorFg as stored; with auto colours and a
        // first pattern dyed red, the accent is red whatever colorFg holds.
        if (b.colorsManual) return new int[]{b.colorBg, b.colorFg};
        int fg = !b.bannerPatterns.isEmpty() ? b.bannerPatterns.get(0).dye() : b.colorFg;
        return new int[]{lookBase(b), fg};
    }

    // item creation ------------------------------------------------------------------------

    /** Blank white mast item. */
    public static ItemStack createItem() {
        // null layers mean a plain white look.
        return BourgMastItem.create(DyeColor.WHITE.getId(), null, 1);
    }

    /** Mast items carrying a marked banner's look, as many as the banner stack. */
    static ItemStack fromMarkedBanner(ItemStack banner) {
        // A stack that is not a banner falls back to a white base, and the result holds at least
        // one item.
        int base = banner.getItem() instanceof BannerItem bi ? bi.getColor().getId() : DyeColor.WHITE.getId();
        return BourgMastItem.create(base,
            layersOf(banner.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY)),
            Math.max(1, banner.getCount()));
    }

    // interactions -----------------------------------------------------------------------------

    /** Right-click on any mast block. Shift + empty hand asks for the confirmed
     * dismantle; shift with another item (not a banner) passes through. An unmarked
     * banner restyles the mast; otherwise letters, board or village screen. */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Only the server side acts; on the client the click goes through untouched.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        BlockPos pos = event.getPos();
        BlockState st = event.getLevel().getBlockState(pos);
        BlockPos anchor = anchorOf(pos, st);
        // Clicks on blocks that are not part of a mast are ignored.
        if (anchor == null) return;
        ItemStack held = event.getItemStack();
        // Shift with any held item other than a banner returns without cancelling, so that item's
        // normal use, such as placing a block, goes ahead.
        if (p.isShiftKeyDown() && !held.isEmpty() && !(held.getItem() instanceof BannerItem)) return;
        // cancel for both hands, act on the main hand only
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The offhand event is cancelled above so it cannot act on the mast, but only the main
        // hand runs the logic below.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        // The bourg is looked up at the anchor, so clicking any part of the mast finds the same
        // village.
        Bourg b = reg.at(p.serverLevel().dimension().location().toString(), anchor.getX(), anchor.getY(), anchor.getZ());
        // Requested even when no bourg is found, so staff can dismantle an inactive mast.
        if (p.isShiftKeyDown() && held.isEmpty()) {
            requestDismantle(p, b, anchor);
            return;
        }
        if (b == null) {
            tell(p, INACTIVE, ChatFormatting.GRAY);
            return;
        }
        // an unmarked banner gives the mast its look; owner only
        if (held.getItem() instanceof BannerItem bi && !TownBanner.isMarked(held)) {
            if (!TownService.canEdit(p, b)) {
                tell(p, "Seul le proprietaire du village peut changer l'apparence de son mat.", ChatFormatting.RED);
                return;
            }
            setLook(b, bi.getColor().getId(), layersOf(held.getOrDefault(
                DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY)), true);
            tell(p, "Le drapeau du mat prend l'apparence de ta banniere (elle t'est rendue).", ChatFormatting.GREEN);
            return;
        }
        // A delivery that handles the click ends it here.
        if (TownLetters.deliverAtBanner(p, b, TownService.now())) return;
        // Players who are neither moderators nor echevins see the letter board only while letters
        // are enabled; otherwise they get the village screen.
        if (!TownService.canModerate(p, b) && !TownCouncil.isEchevin(b, p.getUUID()) && TownLetters.enabled()) {
            // outsiders get the village's letter board
            TownLetters.openBoard(p, b);
        } else {
            TownService.openScreen(p, b);
        }
    }

    // dismantle --------------------------------------------------------------------------------

    private static void requestDismantle(ServerPlayer p, Bourg b, BlockPos anchor) {
        String what;
        // A registered bourg needs a moderator and empty donations; an inactive mast can only be
        // dismantled by staff.
        if (b != null) {
            if (!TownService.canModerate(p, b)) {
                tell(p, "Ce mat appartient au village \u00ab " + b.name + " \u00bb.", ChatFormatting.RED);
                return;
            }
            // donations must be collected before dismantling
            if (!b.donations.isEmpty()) {
                tell(p, "Recupere d'abord les dons (clic droit sur le mat).", ChatFormatting.RED);
                return;
            }
            what = "Demonter le mat de \u00ab " + b.name + " \u00bb ? Le village sera retire"
                + " (habitants, plan, liens).";
        } else if (TownService.isStaff(p)) {
            what = "Demonter ce mat inactif (rattache a aucun village) ?";
        } else {
            tell(p, INACTIVE, ChatFormatting.GRAY);
            return;
        }
        // Masking off the sign bit keeps the nonce non-negative, which the command's longArg(0)
        // requires.
        long nonce = RNG.nextLong() & Long.MAX_VALUE;
        if (CONFIRMS.size() > 256) CONFIRMS.clear();    // abuse cap
        // A dimension id string and an immutable anchor are stored so confirm can re-check the
        // world later; bourgId 0 marks an inactive mast.
        CONFIRMS.put(p.getUUID(), new Confirm(b != null ? b.id : 0,
            p.serverLevel().dimension().location().toString(), anchor.immutable(),
            nonce, TownService.now() + CONFIRM_TICKS));
        Component button = Component.literal("[Confirmer]").withStyle(s -> s
            .withColor(ChatFormatting.RED).withBold(true)
            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/village mat confirmer " + nonce))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                Component.literal("Demonter le mat (valable 30 s)"))));
        p.sendSystemMessage(Component.literal("[Village] ").withStyle(ChatFormatting.GOLD)
            .append(Component.literal(what + " ").withStyle(ChatFormatting.YELLOW)).append(button));
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers /rank bourgmat <code>, where code is a long of at least 0 passed on to
        // confirm.
        event.getDispatcher().register(Commands.literal("rank")
            .then(Commands.literal("bourgmat")
                .then(Commands.argument("code", LongArgumentType.longArg(0))
                    .executes(ctx -> confirm(ctx.getSource(), LongArgumentType.getLong(ctx, "code"))))));
    }

    private static int confirm(CommandSourceStack src, long nonce) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        // A wrong nonce leaves the pending token in place.
        Confirm c = CONFIRMS.get(p.getUUID());
        if (c == null || c.nonce() != nonce) {
            tell(p, "Aucune demande de demontage en attente.", ChatFormatting.GRAY);
            return 0;
        }
        // The token is removed as soon as the nonce matches, so it works only once even if a later
        // check refuses.
        CONFIRMS.remove(p.getUUID());
        if (TownService.now() > c.until()) {
            tell(p, "Demande expiree : recommence (accroupi + clic droit main vide).", ChatFormatting.RED);
            return 0;
        }
        ServerLevel level = TownService.levelOf(c.dim());
        // The player must be in the token's level and within 24 blocks (a squared distance of at
        // most 576) of the anchor.
        if (level == null || p.serverLevel() != level
            || p.blockPosition().distSqr(c.anchor()) > 24.0 * 24.0) {
            tell(p, "Approche-toi du mat pour le demonter.", ChatFormatting.RED);
            return 0;
        }
        // re-verify right at execution: the world can have changed since the click
        if (level.getChunkSource().getChunkNow(c.anchor().getX() >> 4, c.anchor().getZ() >> 4) == null) return 0;
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return 0;
        Bourg b = reg.at(c.dim(), c.anchor().getX(), c.anchor().getY(), c.anchor().getZ());
        // A token for a bourg requires the same bourg id still at the anchor, a moderator and no
        // donations left.
        if (c.bourgId() != 0) {
            if (b == null || b.id != c.bourgId()) {
                tell(p, "Ce village n'existe plus.", ChatFormatting.GRAY);
                return 0;
            }
            if (!TownService.canModerate(p, b)) {
                tell(p, "Ce mat appartient au village \u00ab " + b.name + " \u00bb.", ChatFormatting.RED);
                return 0;
            }
            if (!b.donations.isEmpty()) {
                tell(p, "Recupere d'abord les dons (clic droit sur le mat).", ChatFormatting.RED);
                return 0;
            }
        } else if (b != null || !TownService.isStaff(p)
            || !(level.getBlockState(c.anchor()).getBlock() instanceof BourgMastBlock)) {
            return 0;   // the inactive mast of this token is no longer there as it was
        }
        String name = b != null ? b.name : "mat inactif";
        Ranks.LOGGER.info("[bourg] {} dismantled the mast of bourg #{} '{}' at {} {} {}",
            p.getGameProfile().getName(), c.bourgId(), name,
            c.anchor().getX(), c.anchor().getY(), c.anchor().getZ());
        UUID founder = b != null ? b.founder : null;
        // Dismantling an inactive mast, or a village the player can edit, gives the item to the
        // player.
        boolean own = b == null || TownService.canEdit(p, b);
        // someone else's village: the mast goes back to its founder, not to the player
        ItemStack item = dismantle(level, c.anchor(), b, "mat demonte");
        // Without a recorded founder, the item goes to the player even for someone else's village.
        if (!own && founder != null) {
            giveToOwner(founder, item);
            tell(p, "Mat de \u00ab " + name + " \u00bb demonte : il est rendu a son proprietaire.", ChatFormatting.YELLOW);
        } else {
            give(p, item);
            RanksPopups.toast(p,
                RanksPopups.glyphIcon("\u2691", COL),
                Component.literal("Mat demonte : " + name),
                Component.literal("Le mat t'est rendu avec son apparence").withStyle(ChatFormatting.GRAY),
                COL);
        }
        return 1;
    }

    /** Remove the bourg and the mast blocks, return the mast item with its current look. */
    static ItemStack dismantle(ServerLevel level, BlockPos anchor, Bourg b, String why) {
        // White with no layers when there is neither a bourg nor a block entity to read a look
        // from.
        int base = DyeColor.WHITE.getId();
        List<Bourg.BannerLayer> layers = new ArrayList<>();
        if (b != null) {
            base = lookBase(b);
            layers.addAll(b.bannerPatterns);
            // Its bell history is dropped together with the bourg.
            LAST_BELL.remove(b.id);
            TownService.removeBourg(b, why);
        } else if (level.getBlockEntity(anchor) instanceof BourgMastBlockEntity be) {
            base = be.base();
            layers.addAll(be.layers());
        }
        // Parts are removed with force, loading chunks as needed, before the anchor is cleared.
        removeParts(level, anchor, true);
        if (level.getBlockState(anchor).getBlock() instanceof BourgMastBlock) {
            level.setBlock(anchor, Blocks.AIR.defaultBlockState(), 3);
        }
        // The item is built from the look read above, even when the blocks were already gone.
        return BourgMastItem.create(base, layers, 1);
    }

    private static void give(ServerPlayer p, ItemStack item) {
        if (item.isEmpty()) return;
        // Inventory.add shrinks the stack by what fits, so only what is left over gets dropped at
        // the player's feet.
        if (!p.getInventory().add(item) && !item.isEmpty()) {
            p.drop(item, false);
        }
    }

    /** Give a dismantled mast back to its owner: right away if online, otherwise
     * kept pending in the registry. */
    private static void giveToOwner(UUID owner, ItemStack item) {
        // Nothing is done for an empty item or an unknown owner.
        if (item.isEmpty() || owner == null) return;
        ServerPlayer o = TownService.server() != null
            ? TownService.server().getPlayerList().getPlayer(owner) : null;
        if (o != null) {
            give(o, item);
            tell(o, "Ton mat du village a ete demonte par le staff : il t'est rendu.", ChatFormatting.YELLOW);
        } else {
            BourgRegistry reg = BourgRegistry.get();
            // When the owner is offline, the item is stored as pending for them in the registry.
            if (reg != null) reg.addPending(owner, List.of(item));
        }
    }

    // staff repair / dismantle -------------------------------------------------------------------

    /** Rebuild a missing mast anchor and/or missing parts of a registered mast bourg. */
    static String staffRepair(Bourg b) {
        // Only mast-anchored bourgs can be repaired this way.
        if (!b.isMast()) return "\u00ab " + b.name + " \u00bb a une banniere, pas un mat.";
        ServerLevel level = TownService.levelOf(b.dim);
        if (level == null) return "Dimension introuvable : " + b.dim + ".";
        // Loads the anchor chunk so the reads and writes below act on real blocks.
        level.getChunk(b.x >> 4, b.z >> 4);     // load the chunk
        BlockPos pos = b.pos();
        BlockState st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof BourgMastBlock)) {
            BourgMastBlock mb = MastBlocks.mastBlock();
            if (mb == null) return "Bloc du mat non enregistre.";
            // An old banner anchor is destroyed with its drops to make room for the mast.
            if (st.getBlock() instanceof AbstractBannerBlock) {
                level.destroyBlock(pos, true);          // old banner: drop it, make room
                st = level.getBlockState(pos);
            }
            if (!free(st)) return "L'emplacement du mat (" + b.x + " " + b.y + " " + b.z
                + ") est occupe : " + st.getBlock().getName().getString() + ".";
            // East is used unless a part block around the anchor shows the facing the mast had
            // before; the first part block found decides it.
            Direction facing = Direction.EAST;
            for (MastPart part : MastPart.all()) {
                BlockState ps = level.getBlockState(part.at(pos));
                if (ps.getBlock() instanceof BourgMastPartBlock) {
                    facing = ps.getValue(BourgMastPartBlock.FACING);
                    break;
                }
            }
            st = mb.defaultBlockState()
                .setValue(BourgMastBlock.FACING, facing)
                .setValue(BourgMastBlock.VARIANT, MastVariant.byName(b.mastVariant));
            level.setBlock(pos, st, 3);
        }
        // The block entity is rebound and given the bourg's look, whether the mast was rebuilt or
        // already there.
        if (level.getBlockEntity(pos) instanceof BourgMastBlockEntity be) {
            be.bind(b.id, b.name, b.founder);
            be.setLook(lookBase(b), b.bannerPatterns);
            level.sendBlockUpdated(pos, st, st, 3);
        }
        // A grace period that was running ends here.
        if (b.anchorLostAt != 0L) {
            b.anchorLostAt = 0L;
            BourgRegistry reg = BourgRegistry.get();
            if (reg != null) reg.markDirty();
        }
        // With force, parts in unloaded chunks are placed too; cells held by other blocks are only
        // counted in the message.
        int blocked = placeParts(level, pos,
            st.getValue(BourgMastBlock.FACING), st.getValue(BourgMastBlock.VARIANT), true);
        Ranks.LOGGER.info("[bourg] staff repaired the mast of bourg #{} '{}' ({} part(s) blocked)",
            b.id, b.name, blocked);
        return "Mat de \u00ab " + b.name + " \u00bb repare"
            + (blocked > 0 ? " (" + blocked + " partie(s) bloquee(s) par des blocs)." : ".");
    }

    /** Staff dismantle without confirmation: the mast goes to the founder, or to
     * the staff player when there is none. */
    static String staffDismantle(Bourg b, ServerPlayer staff) {
        ServerLevel level = TownService.levelOf(b.dim);
        String name = b.name;
        // Without the dimension only the record is removed and the blocks stay where they are.
        if (level == null) {
            TownService.removeBourg(b, "commande staff (dimension absente)");
            return "Village \u00ab " + name + " \u00bb retire (dimension introuvable, le mat reste en place).";
        }
        // Loads the anchor chunk before dismantle reads and removes the blocks.
        level.getChunk(b.x >> 4, b.z >> 4);
        ItemStack item = dismantle(level, b.pos(), b, "mat demonte par le staff");
        // The founder gets the item whether online or not; with no founder and no staff player,
        // nobody receives it.
        if (b.founder != null) {
            giveToOwner(b.founder, item);
        } else if (staff != null) {
            give(staff, item);
        }
        return "Mat de \u00ab " + name + " \u00bb demonte, village retire"
            + (b.founder != null ? " (le mat est rendu a son proprietaire)." : ".");
    }

    // break policy ------------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Runs at HIGH priority and cancels the break for any breaker, players or not, on server
        // levels only.
        if (!(event.getLevel() instanceof ServerLevel level) || !isMastBlock(event.getState())) return;
        event.setCanceled(true);        // mast blocks are never broken directly
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        BlockPos anchor = anchorOf(event.getPos(), event.getState());
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null && anchor != null ? reg.at(level.dimension().location().toString(),
            anchor.getX(), anchor.getY(), anchor.getZ()) : null;
        // Outsiders are told whose mast it is; everyone else is pointed to the dismantle gesture.
        if (b != null && !TownService.canModerate(p, b)) {
            tell(p, "Ce mat appartient au village \u00ab " + b.name + " \u00bb.", ChatFormatting.RED);
        } else {
            tell(p, USE_DISMANTLE, ChatFormatting.YELLOW);
        }
    }

    /** Placing a different block into a mast cell is refused. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        BlockState before = event.getBlockSnapshot().getState();
        // Placing the same block type into a mast cell is let through; any other block is
        // cancelled.
        if (isMastBlock(before) && before.getBlock() != event.getPlacedBlock().getBlock()) {
            event.setCanceled(true);
        }
    }

    /** A mast placement cancelled by another handler after the village was
     * founded: the founding is undone. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onPlaceCancelled(BlockEvent.EntityPlaceEvent event) {
        // only relevant when a bourg was founded this tick
        if (!event.isCanceled() || FOUNDED.isEmpty()) return;
        // Each replaced position of a multi-block placement is tested, since any one of them may
        // be the mast anchor.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snap : multi.getReplacedBlockSnapshots()) {
                undoFounding(level, snap.getPos(), event.getEntity());
            }
        } else {
            undoFounding(level, event.getPos(), event.getEntity());
        }
    }

    private static void undoFounding(ServerLevel level, BlockPos pos, Entity placer) {
        // Only acts while the cell still holds a mast block and a bourg is registered there.
        if (!(level.getBlockState(pos).getBlock() instanceof BourgMastBlock)) return;
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.at(level.dimension().location().toString(), pos.getX(), pos.getY(), pos.getZ()) : null;
        if (b == null) return;
        long now = level.getGameTime();
        Iterator<Founded> it = FOUNDED.iterator();
        while (it.hasNext()) {
            Founded f = it.next();
            // All four must match: bourg id, current game tick, dimension and position.
            if (f.bourgId() == b.id && f.tick() == now && f.dim().equals(level.dimension())
                && f.pos().equals(pos)) {
                it.remove();
                Ranks.LOGGER.info("[bourg] placement of the mast of bourg #{} '{}' cancelled by another mod: bourg removed", b.id, b.name);
                TownService.removeBourg(b, "pose du mat annulee");
                if (placer instanceof ServerPlayer p) tell(p, "Pose du mat annulee : cet endroit est protege.", ChatFormatting.RED);
                enqueueCheck(level, pos);   // re-check the anchor cell next tick
                return;
            }
        }
    }

    /** Keeps mast blocks out of an explosion centred within 48 blocks of a mast
     * in the same dimension. */
    static void protectFromExplosion(ServerLevel level, Vec3 center, List<BlockPos> affected) {
        // Returns early when nothing is affected or no bourgs exist.
        if (affected.isEmpty()) return;
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || reg.size() == 0) return;
        String dim = level.dimension().location().toString();
        boolean near = false;
        for (Bourg b : reg.all()) {
            if (!b.isMast() || !b.dim.equals(dim)) continue;
            // Distance is measured in X and Z only. Example: a mast at x 100, z 100 and a centre
            // at 130.5, 130.5 give dx and dz of -30, so 1800 < 2304 and it counts as near.
            double dx = b.x + 0.5 - center.x;
            double dz = b.z + 0.5 - center.z;
            if (dx * dx + dz * dz < 48.0 * 48.0) {
                near = true;
                break;
            }
        }
        if (!near) return;
        // Once any mast is near, every mast block in the list is kept, whichever mast it belongs
        // to.
        affected.removeIf(bp -> isMastBlock(level.getBlockState(bp)));
    }

    // bell --------------------------------------------------------------------------------------

    /** Queue a bell ring at the given time (run from the server tick). */
    static void ringBellAt(Bourg b, long at) {
        // Non-mast bourgs and a full queue drop the ring request.
        if (b == null || !b.isMast() || RINGS.size() >= 64) return;
        RINGS.add(new Ring(b.id, at));
    }

    /** Ring now, subject to the anti-spam gap. */
    public static void ringBell(Bourg b) {
        ringBell(b, false);
    }

    /** @param force bypass the 30 s anti-spam gap */
    public static void ringBell(Bourg b, boolean force) {
        // Suspended bourgs (anchorLostAt set) never ring, not even when forced.
        if (b == null || !b.isMast() || b.anchorLostAt != 0L) return;
        ServerLevel level = TownService.levelOf(b.dim);
        LevelChunk chunk = level != null
            ? level.getChunkSource().getChunkNow(b.x >> 4, b.z >> 4) : null;
        // No ring when the anchor chunk is not loaded or the anchor is no longer a mast.
        if (chunk == null) return;
        BlockPos pos = b.pos();
        BlockState st = chunk.getBlockState(pos);
        if (!(st.getBlock() instanceof BourgMastBlock)) return;
        long now = level.getGameTime();
        if (!force) {
            if (LAST_BELL.containsKey(b.id)) {
                long last = LAST_BELL.get(b.id);
                // Example: last ring at 1000, now 1500, so 500 < 600 and the ring is skipped; at
                // 1600 it rings. When the game time is behind the stored value, the ring goes
                // through.
                if (now >= last && now - last < BELL_GAP) return;
            }
        }
        if (LAST_BELL.size() > 1024) LAST_BELL.clear();  // abuse cap
        LAST_BELL.put(b.id, now);

        Direction facing = st.getValue(BourgMastBlock.FACING);
        Direction side = facing.getOpposite();   // sound source offset opposite the facing
        // The sound sits 0.625 blocks off centre and 2.8 above the anchor; facing north gives side
        // south, so bz is z + 1.125.
        double bx = pos.getX() + 0.5 + side.getStepX() * 0.625;
        double by = pos.getY() + 2.8;
        double bz = pos.getZ() + 0.5 + side.getStepZ() * 0.625;
        level.playSound(null, bx, by, bz, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 2.0f, 1.0f);
        // Sends event 1 with the facing's 2D value as its parameter.
        level.blockEvent(pos, st.getBlock(), 1, facing.get2DDataValue());   // swing animation
        // Lets the block entity record the game time of this ring.
        if (chunk.getBlockEntity(pos) instanceof BourgMastBlockEntity be) be.noteBell(now);
    }

    /**
     * Every message gets a gold [Village] prefix followed by the text in the given colour.
     */
    public static void tell(ServerPlayer p, String text, ChatFormatting color) {
        p.sendSystemMessage(Component.literal("[Village] ").withStyle(ChatFormatting.GOLD)
            .append(Component.literal(text).withStyle(color)));
    }
}
