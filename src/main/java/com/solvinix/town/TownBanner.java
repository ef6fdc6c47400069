package com.solvinix.town;

import com.solvinix.social.SkyService;
import com.solvinix.town.mast.MastBlocks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** La banniere du village : l'item marque, et le bloc banniere qui porte
 *  un bourg (protection, apparence, ouverture de l'ecran au clic droit).
 *
 *      L'item ne se distingue que par une etiquette dans ses donnees
 *  (CUSTOM_DATA). Une banniere marquee en inventaire devient un Mat du
 *  village des que l'item du mat existe. */
@EventBusSubscriber(modid = "ranks")
public final class TownBanner {

    /**
     * Key stored in CUSTOM_DATA on items and placed blocks. Renaming it stops existing marked
     * banners from being recognised.
     */
    public static final String MARKER = "ranks_bourg";
    public static final String ITEM_NAME = "Banniere du village";

    private TownBanner() {}

    // Kinds : relooking de la banniere (LOOK) ou verification du bloc (CHECK).
    private static final int TASK_LOOK = 0, TASK_CHECK = 1;

    /** Travail differe, traite a la tick serveur. */
    private record Task(String dim, BlockPos pos, int bourgId, DyeColor color,
                        BannerPatternLayers layers, int kind) {}

    private static final List<Task> TASKS = new ArrayList<>();
    // Joueurs dont l'inventaire est a reconvertir a la prochaine tick.
    private static final Set<UUID> CONVERT = new LinkedHashSet<>();

    /** Vrai si cette banniere porte le marqueur. */
    public static boolean isMarked(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof BannerItem)) return false;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd != null && cd.contains(MARKER);
    }

    /** Marque une banniere et lui donne son lore.
     *  Garde son nom s'il existe (banniere recyclee). */
    static void mark(ItemStack stack) {
        // The tag is merged into any existing custom data, so other keys survive.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean(MARKER, true));
        if (!stack.has(DataComponents.CUSTOM_NAME)) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(ITEM_NAME)
                    .withStyle(s -> s.withColor(ChatFormatting.GOLD).withItalic(false)));
        }
        // The lore is always overwritten, even on a recycled banner that kept its name.
        stack.set(DataComponents.LORE, new ItemLore(java.util.List.of(
                Component.literal("Pose-la dans un de tes claims :")
                        .withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(false)),
                Component.literal("des habitants viennent animer ton village.")
                        .withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(false)),
                Component.literal("Banniere en seconde main = son apparence.")
                        .withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY).withItalic(false)))));
    }

    /** Une banniere du village toute neuve. */
    public static ItemStack create() {
        ItemStack stack = new ItemStack(Items.WHITE_BANNER);
        mark(stack);
        return stack;
    }

    /** Vrai si CE bloc (pose) porte le marqueur. */
    private static boolean placedMarked(ServerLevel level, BlockPos pos) {
        // A placed banner keeps the item's components on its block entity, so the marker can be
        // read there.
        if (!(level.getBlockEntity(pos) instanceof BannerBlockEntity be)) return false;
        CustomData cd = be.components().get(DataComponents.CUSTOM_DATA);
        return cd != null && cd.contains(MARKER);
    }

    /** La pose reelle d'une banniere. Sur la case d'un bourg sans ancre,
     *  une banniere posee a la place d'une banniere met a jour l'apparence
     *  capturee ; a la place d'un autre bloc, le bourg est retire. Une
     *  banniere marquee est refusee et l'inventaire reconverti. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockState placed = event.getPlacedBlock();
        if (!(placed.getBlock() instanceof AbstractBannerBlock)) return;
        BlockPos pos = event.getPos();
        BourgRegistry known = BourgRegistry.get();
        Bourg stale = known != null ? known.at(level.dimension().location().toString(),
                pos.getX(), pos.getY(), pos.getZ()) : null;
        if (stale != null && stale.anchor == null) {
            // The snapshot holds the state from before the placement. So this tests whether a
            // banner was replaced by a banner, which only changes the look.
            if (event.getBlockSnapshot().getState().getBlock() instanceof AbstractBannerBlock) {
                if (level.getBlockEntity(pos) instanceof BannerBlockEntity be) captureBanner(stale, be);
                return;
            }
            TownService.removeBourg(stale, "banniere disparue, emplacement reutilise");
        }
        // This runs even after the anchorless bourg above was removed, so a marked banner is still
        // refused on that spot.
        if (!placedMarked(level, pos)) return;
        // La pose est annulee ; la conversion de l'inventaire se fait a la tick.
        event.setCanceled(true);
        // The set merges repeat placements by one player. Past 64 waiting players, new ones are
        // not queued and keep their marked banner until their next login or right-click.
        if (CONVERT.size() < 64) CONVERT.add(p.getUUID());
    }

    /** Casser la banniere d'un bourg : reserve a ceux qui peuvent moderer
     *  le village, et refuse a un membre tant que des dons attendent.
     *  Sinon le bloc est reverifie a la tick. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getState().getBlock() instanceof AbstractBannerBlock)) return;
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        Bourg b = reg.at(level.dimension().location().toString(),
                event.getPos().getX(), event.getPos().getY(), event.getPos().getZ());
        if (b == null) return;
        // Breaks without a server player skip both refusals and only schedule the check.
        if (event.getPlayer() instanceof ServerPlayer played) {
            // The moderation check comes before the donation check, so a non-moderator always gets
            // the ownership message.
            if (!TownService.canModerate(played, b)) {
                event.setCanceled(true);
                tell(played, "Cette banniere appartient au village « " + b.name + " ».", ChatFormatting.RED);
                return;
            }
            if (!b.donations.isEmpty() && TownRequests.member(b, played)) {
                event.setCanceled(true);
                tell(played, "Recupere d'abord les dons (clic droit sur la banniere).", ChatFormatting.RED);
                return;
            }
        }
        // The block is still present while this event runs. The bourg check is therefore deferred
        // to the tick, after removal.
        TASKS.add(new Task(b.dim, event.getPos().immutable(), b.id, null, null, TASK_CHECK));
    }

    /** La banniere d'un bourg tombe marquee (premiere banniere du drop),
     *  puis le bloc est reverifie a la tick. */
    @SubscribeEvent
    public static void onDrops(BlockDropsEvent event) {
        if (!(event.getState().getBlock() instanceof AbstractBannerBlock)) return;
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        ServerLevel level = event.getLevel();
        BlockPos pos = event.getPos();
        Bourg b = reg.at(level.dimension().location().toString(),
                pos.getX(), pos.getY(), pos.getZ());
        if (b == null) return;
        // Only the first unmarked banner of the drop is marked. Banners that are already marked
        // are left alone.
        for (ItemEntity ie : event.getDrops()) {
            ItemStack st = ie.getItem();
            if (st.getItem() instanceof BannerItem && !isMarked(st)) {
                // A marked copy is put back into the entity rather than editing the stack it
                // holds.
                ItemStack copy = st.copy();
                mark(copy);
                ie.setItem(copy);
                break;
            }
        }
        TASKS.add(new Task(b.dim, pos.immutable(), b.id, null, null, TASK_CHECK));
    }

    /** Retire des blocs touches par une explosion ceux qui portent un bourg. */
    static void protectFromExplosion(ServerLevel level, List<BlockPos> affected) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || reg.size() == 0 || affected.isEmpty()) return;
        String dim = level.dimension().location().toString();
        // Removing through the iterator prunes the caller's list in place while walking it.
        for (Iterator<BlockPos> it = affected.iterator(); it.hasNext(); ) {
            BlockPos bp = it.next();
            if (reg.at(dim, bp.getX(), bp.getY(), bp.getZ()) != null) it.remove();
        }
    }

    /** Convertit les bannieres marquees de l'inventaire (principal et
     *  seconde main) en Mats du village. Ne fait rien tant que l'item du
     *  mat n'existe pas. Renvoie le nombre de conversions. */
    static int convertMarked(ServerPlayer p) {
        // Without the mast item nothing is touched. The marked banners stay as they are until a
        // later login or right-click.
        if (MastBlocks.mastItem() == null) return 0;
        Inventory inv = p.getInventory();
        int n = 0;
        // Only the main inventory and the off hand are scanned; armor slots are not.
        for (int i = 0; i < inv.items.size(); i++) {
            ItemStack st = inv.items.get(i);
            if (isMarked(st)) {
                inv.items.set(i, TownMast.fromMarkedBanner(st));
                n++;
            }
        }
        for (int i = 0; i < inv.offhand.size(); i++) {
            ItemStack st = inv.offhand.get(i);
            if (isMarked(st)) {
                inv.offhand.set(i, TownMast.fromMarkedBanner(st));
                n++;
            }
        }
        if (n > 0) {
            inv.setChanged();
            tell(p, "Ta banniere du village devient un Mat du village.", ChatFormatting.GOLD);
        }
        return n;
    }

    /** Clic droit sur un bloc avec une banniere marquee en main : elle
     *  devient un Mat du village. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseMarked(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!isMarked(event.getItemStack())) return;
        if (MastBlocks.mastItem() == null) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        p.setItemInHand(event.getHand(), TownMast.fromMarkedBanner(event.getItemStack()));
        tell(p, "Ta banniere du village devient un Mat du village.", ChatFormatting.GOLD);
    }

    /** Conversion a la connexion. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) convertMarked(p);
    }

    /** Clic droit sur la banniere d'un bourg : une banniere ordinaire en
     *  main donne son apparence, sinon remise des lettres, tableau des
     *  lettres ou ecran du village. */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        BlockPos pos = event.getPos();
        BlockState st = event.getLevel().getBlockState(pos);
        if (!(st.getBlock() instanceof AbstractBannerBlock)) return;

        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        String dim = p.serverLevel().dimension().location().toString();
        Bourg b = reg.at(dim, pos.getX(), pos.getY(), pos.getZ());
        if (b == null) return;

        ItemStack held = event.getItemStack();
        // A filled map is never intercepted, so vanilla map handling on banners still works.
        if (held.is(Items.FILLED_MAP)) return;        // la carte reste prioritaire
        // Sneaking with an item that is not a banner passes through to vanilla, for example to
        // place a block against the banner.
        if (p.isShiftKeyDown() && !held.isEmpty() && !(held.getItem() instanceof BannerItem)) return;
        // The event is cancelled for both hands, but only the main hand acts. This keeps the
        // off-hand pass from running vanilla use or opening a second screen.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // The held banner is not consumed; only its color and patterns are copied into the task.
        if (held.getItem() instanceof BannerItem bi && !isMarked(held)) {
            if (!TownService.canEdit(p, b)) {
                tell(p, "Seul le proprietaire du village peut changer l'apparence de sa banniere.", ChatFormatting.RED);
                return;
            }
            TASKS.add(new Task(b.dim, pos.immutable(), b.id, bi.getColor(),
                    held.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY),
                    TASK_LOOK));
            tell(p, "La banniere du village prend l'apparence de ta banniere (elle t'est rendue).", ChatFormatting.GREEN);
            return;
        }
        if (TownLetters.deliverAtBanner(p, b, TownService.now())) {
            return;
        }
        // Ni moderateur ni echevin : le tableau des lettres, s'il est actif.
        if (!TownService.canModerate(p, b) && !TownCouncil.isEchevin(b, p.getUUID())
                && TownLetters.enabled()) {
            TownLetters.openBoard(p, b);
            return;
        }
        TownService.openScreen(p, b);
    }

    /** Tick : conversions en attente, puis taches sur les bannieres des
     *  chunks charges (verification du bloc, relooking). */
    static void runTasks() {
        if (!CONVERT.isEmpty()) {
            net.minecraft.server.MinecraftServer server = TownService.server();
            for (UUID id : CONVERT) {
                ServerPlayer p = server != null ? server.getPlayerList().getPlayer(id) : null;
                if (p != null) convertMarked(p);
            }
            CONVERT.clear();
        }
        if (TASKS.isEmpty()) return;
        // The list is copied, then emptied. Tasks queued while this loop runs wait for the next
        // tick instead of changing the list being walked.
        List<Task> todo = new ArrayList<>(TASKS);
        TASKS.clear();
        BourgRegistry reg = BourgRegistry.get();
        // Without a registry, the drained tasks are dropped, not requeued.
        if (reg == null) return;
        for (Task t : todo) {
            ServerLevel level = TownService.levelOf(t.dim());
            if (level == null) continue;
            // getChunkNow never loads a chunk. A task on an unloaded chunk is dropped, and
            // reconcileChunk queues a fresh check when the chunk loads.
            net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource()
                    .getChunkNow(t.pos().getX() >> 4, t.pos().getZ() >> 4);
            if (chunk == null) continue;             // chunk non charge
            Bourg b = reg.get(t.bourgId());
            if (b == null) continue;                 // bourg supprime entre-temps
            BlockState st = chunk.getBlockState(t.pos());
            if (t.kind() == TASK_CHECK) {
                // Bourg sans ancre : la banniere est son seul bloc. Absente,
                // le bourg est retire ; presente, son apparence est capturee.
                if (b.anchor == null
                        && (!TownMast.isAnchorBlock(st) || st.getBlock() instanceof AbstractBannerBlock)) {
                    if (!(st.getBlock() instanceof AbstractBannerBlock)) {
                        TownService.removeBourg(b, "banniere retiree");
                    } else if (chunk.getBlockEntity(t.pos()) instanceof BannerBlockEntity be) {
                        captureBanner(b, be);
                    }
                    continue;
                }
                if (!TownMast.check(level, b)) TownService.removeBourg(b, "banniere retiree");
                continue;
            }
            if (st.getBlock() instanceof AbstractBannerBlock) {
                applyLook(level, t.pos(), st, b, t.color(), t.layers(), true);
            }
        }
    }

    /* Index des chunks portant un bourg : seuls ces chunks parcourent le
     * registre au chargement. L'index se reconstruit quand le registre ou
     * sa version change. */
    private static final it.unimi.dsi.fastutil.longs.LongOpenHashSet BANNER_CHUNKS =
            new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    private static BourgRegistry indexed = null;
    private static int indexedVersion = -1;

    /** Chunk charge : planifie la verification des bourgs qu'il contient. */
    static void reconcileChunk(ServerLevel level, int cx, int cz) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || reg.size() == 0) return;
        // The index is rebuilt whenever a different registry instance is present or its version
        // has moved. Otherwise a bourg added or removed since the last build would be missed.
        if (indexed != reg || indexedVersion != reg.version()) {
            indexed = reg;
            indexedVersion = reg.version();
            BANNER_CHUNKS.clear();
            // Each chunk is packed into one long, with cx in the high 32 bits and cz in the low 32
            // bits (masked so a negative cz does not fill the high half). For example, cx = -1 and
            // cz = 2 give 0xFFFFFFFF00000002. The key holds no dimension, so the dimension is
            // checked again further down.
            for (Bourg b : reg.all()) BANNER_CHUNKS.add((long) (b.x >> 4) << 32 | (b.z >> 4) & 0xffffffffL);
        }
        // Fast exit for the common case: chunks with no bourg never walk the whole registry.
        if (!BANNER_CHUNKS.contains((long) cx << 32 | cz & 0xffffffffL)) return;
        String dim = level.dimension().location().toString();
        for (Bourg b : reg.all()) {
            if (b.dim.equals(dim) && (b.x >> 4) == cx && (b.z >> 4) == cz) {
                TASKS.add(new Task(b.dim, b.pos(), b.id, null, null, TASK_CHECK));
            }
        }
    }

    /** Applique une apparence au bloc banniere : bloc de la couleur de fond
     *  (sol/mur et orientation gardes), motifs et nom, puis capture.
     *  {@code camouflage} : les couleurs affichees suivent de nouveau la banniere. */
    static void applyLook(ServerLevel level, BlockPos pos, BlockState old, Bourg b,
                                  DyeColor base, BannerPatternLayers layers, boolean camouflage) {
        // CHECK tasks carry no color, and a null base leaves the block unchanged.
        if (base == null) return;
        BlockState ns;
        Block target;
        if (old.getBlock() instanceof WallBannerBlock) {
            // The wall variant id is built from the dye name, for example RED gives
            // minecraft:red_wall_banner. FACING is kept so the banner stays on its wall.
            target = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(
                    base.getName() + "_wall_banner"));
            if (!(target instanceof WallBannerBlock)) return;
            ns = target.defaultBlockState().setValue(WallBannerBlock.FACING,
                    old.getValue(WallBannerBlock.FACING));
        } else {
            target = BannerBlock.byColor(base);
            if (!(target instanceof BannerBlock)) return;
            ns = old.hasProperty(BannerBlock.ROTATION)
                    ? target.defaultBlockState().setValue(BannerBlock.ROTATION, old.getValue(BannerBlock.ROTATION))
                    : target.defaultBlockState();
        }
        // The custom name is read before setBlock, because switching to another banner block
        // replaces the block entity.
        Component name = level.getBlockEntity(pos) instanceof BannerBlockEntity be ? be.getCustomName() : null;
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, ns, 3);
        if (level.getBlockEntity(pos) instanceof BannerBlockEntity nb) {
            ItemStack look = new ItemStack(target.asItem());
            look.set(DataComponents.BANNER_PATTERNS,
                    layers == null ? BannerPatternLayers.EMPTY : layers);
            if (name != null) look.set(DataComponents.CUSTOM_NAME, name);
            nb.fromItem(look, base);
            nb.setChanged();
            level.sendBlockUpdated(pos, ns, ns, 3);
            captureBanner(b, nb);
        }

        // The background always follows the new base. With camouflage, the manual palette is
        // dropped and the foreground takes the first layer's color. A banner with no layers keeps
        // the previous foreground.
        b.colorBg = base.getId();
        if (camouflage) {
            b.colorsManual = false;
            if (layers != null && !layers.layers().isEmpty()) {
                b.colorFg = layers.layers().get(0).color().getId();
            }
        }
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
        TownService.onLookChanged(b);
    }

    /** Couleurs [bg, fg] a afficher : palette manuelle si posee, sinon
     *  derivee du bloc charge, sinon le dernier couple connu. */
    static int[] colors(Bourg b) {
        if (b.isMast()) return TownMast.colors(b);
        ServerLevel level = TownService.levelOf(b.dim);
        net.minecraft.world.level.chunk.LevelChunk chunk = level != null
                ? level.getChunkSource().getChunkNow(b.x >> 4, b.z >> 4) : null;
        // A manual palette always wins over the placed block.
        if (b.colorsManual) return new int[] { b.colorBg, b.colorFg };
        if (chunk != null && chunk.getBlockEntity(b.pos()) instanceof BannerBlockEntity be) {
            int bg = be.getBaseColor().getId();
            java.util.List<BannerPatternLayers.Layer> l = be.getPatterns().layers();
            // A banner with no patterns keeps the last known foreground.
            int fg = l.isEmpty() ? b.colorFg : l.get(0).color().getId();
            return new int[] { bg, fg };
        }
        return new int[] { b.colorBg, b.colorFg };
    }

    /** Capture la couleur de fond et les motifs (16 au plus) de la
     *  banniere du bloc. Renvoie faux si rien n'a change. */
    static boolean captureBanner(Bourg b, BannerBlockEntity be) {
        java.util.List<Bourg.BannerLayer> layers = new java.util.ArrayList<>();
        for (BannerPatternLayers.Layer l : be.getPatterns().layers()) {
            // At most 16 readable layers are kept. Layers that throw are skipped and do not count
            // toward the 16.
            if (layers.size() >= 16) break;
            try {
                layers.add(new Bourg.BannerLayer(
                        l.pattern().value().assetId().toString(), l.color().getId()));
            } catch (RuntimeException skip) {
                // motif illisible : ignore
            }
        }
        // When nothing changed, neither the registry nor the sky service is marked dirty.
        if (!b.setBanner(be.getBaseColor().getId(), layers)) return false;
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
        SkyService.markDirty();
        return true;
    }

    /** Capture la banniere si son chunk est charge. */
    static void captureLoaded(Bourg b) {
        ServerLevel level = TownService.levelOf(b.dim);
        net.minecraft.world.level.chunk.LevelChunk chunk = level != null
                ? level.getChunkSource().getChunkNow(b.x >> 4, b.z >> 4) : null;
        if (chunk != null
                && chunk.getBlockEntity(b.pos()) instanceof BannerBlockEntity be) {
            captureBanner(b, be);
        }
    }

    /** Remet l'etat a zero. */
    static void clear() {
        TASKS.clear();
        CONVERT.clear();
        BANNER_CHUNKS.clear();
        // Resetting indexed to null is enough to force a rebuild on the next chunk load, even
        // though indexedVersion keeps its old value.
        indexed = null;
    }

    private static void tell(ServerPlayer p, String text, ChatFormatting color) {
        p.sendSystemMessage(Component.literal("[Village] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(color)));
    }
}
