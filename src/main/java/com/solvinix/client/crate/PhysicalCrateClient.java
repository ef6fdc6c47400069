package com.solvinix.client.crate;

import com.solvinix.client.VoteShopScreen;
import com.solvinix.client.armorskin.ArmorCrateOpeningScreen;
import com.solvinix.client.armorskin.ArmorSkinsScreen;
import com.solvinix.client.companion.CompanionsScreen;
import com.solvinix.client.companion.crate.ChestPreview;
import com.solvinix.client.companion.crate.VoteSounds;
import com.solvinix.client.emote.EmotesScreen;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.client.mount.MountsScreen;
import com.solvinix.crate.PhysicalCrateBlock;
import com.solvinix.crate.PhysicalCrateBlockEntity;
import com.solvinix.crate.PhysicalCrateBlocks;
import com.solvinix.crate.PhysicalCrateShapes;
import com.solvinix.crate.PhysicalCrateType;
import com.solvinix.crate.PhysicalCrates;
import com.solvinix.data.ArmorSkins;
import com.solvinix.network.PhysicalCratePacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Caisses physiques, côté client.
 * <p>
 * Reçoit la configuration et les demandes d'aperçu du serveur, ouvre l'aperçu du
 * contenu quand le joueur frappe une caisse qu'il ne peut pas casser, ajuste la
 * visée sur la forme {@link PhysicalCrateShapes#aim AIM}, joue les effets
 * d'ouverture et de révélation, et les particules d'idle.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class PhysicalCrateClient {

    private PhysicalCrateClient() {}

    /** La règle d'ouverture sur place, telle que le serveur l'a dite. */
    private static boolean onlyAtSpawn;

    public static boolean onlyAtSpawn() { return onlyAtSpawn; }

    public static void onPacket(PhysicalCratePacket msg) {
        if (msg == null) return;
        // Action 0 carries the spawn-only rule, action 1 asks for a preview. Any other action is
        // ignored.
        if (msg.action() == 0) {
            onlyAtSpawn = msg.flag();
        } else if (msg.action() == 1) {
            var t = PhysicalCrateType.byId(msg.crateId());
            // An unknown crate id opens nothing.
            if (t != null) openPreview(t);
        }
    }

    /** Ouvre l'aperçu du contenu d'une caisse. */
    static void openPreview(PhysicalCrateType t) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        mc.setScreen(new CrateContentsScreen(t, null));
    }

    /** Verrou anti-répétition : sans lui, un clic main enfoncée re-ouvre l'écran à chaque tick. */
    private static boolean armed = true;

    /** Heure (ms) du dernier aperçu ouvert. */
    private static long lastPreview;

    /** Délai minimal entre deux aperçus. */
    private static final long PREVIEW_GAP_MS = 400L;

    /**
     * Clic d'attaque sur une caisse que le joueur ne peut pas casser : on annule
     * l'attaque, sans geste de la main, et on ouvre l'aperçu.
     */
    @SubscribeEvent
    public static void onAttackKey(InputEvent.InteractionKeyMappingTriggered e) {
        if (!e.isAttack()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (!(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return;
        if (!(mc.level.getBlockState(hit.getBlockPos()).getBlock() instanceof PhysicalCrateBlock)) return;
        // Players allowed to break the crate get the normal attack; no preview opens for them.
        if (PhysicalCrates.canBreakNow(mc.player)) return;
        e.setCanceled(true);
        e.setSwingHand(false);
        showAt(mc, hit.getBlockPos());
    }

    /**
     * Même garde pour le clic gauche sur le bloc : la casse est annulée, et
     * l'aperçu ne s'ouvre qu'au début du clic.
     */
    @SubscribeEvent
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock e) {
        if (!e.getLevel().isClientSide()) return;
        if (!(e.getLevel().getBlockState(e.getPos()).getBlock() instanceof PhysicalCrateBlock)) return;
        if (PhysicalCrates.canBreakNow(e.getEntity())) return;
        e.setCanceled(true);
        // LeftClickBlock keeps firing while the button is held. Every firing is cancelled so the
        // crate never takes damage, but only START may open the preview.
        if (e.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            showAt(Minecraft.getInstance(), e.getPos());
        }
    }

    private static void showAt(Minecraft mc, BlockPos pos) {
        // No preview opens over another screen, which also stops the crate screen from reopening
        // itself.
        if (!armed || mc.screen != null || mc.level == null) return;
        // Un clic trop proche du précédent aperçu est ignoré.
        long now = Util.getMillis();
        // The gap check only applies when the clock has moved forward since the last preview. If
        // the clock went backwards, the click goes through. Example: lastPreview 1000, now 1300
        // gives 300 < 400, so the click is ignored; at now 1400 the preview opens.
        if (now - lastPreview < PREVIEW_GAP_MS && now >= lastPreview) return;
        if (mc.level.getBlockEntity(pos) instanceof PhysicalCrateBlockEntity be && be.kind() != null) {
            lastPreview = now;
            // This stays false until onClientTick sees the attack key released. Holding the button
            // can therefore open the preview only once.
            armed = false;
            openPreview(be.kind());
        }
    }

    // ------------------------------------------------------------------
    // Sélection du bloc : le shape AIM
    // ------------------------------------------------------------------

    /**
     * Remplace la visée par la caisse la plus proche touchée par sa forme AIM,
     * si elle est plus près que ce que le réticule vise déjà.
     */
    public static void repick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (PhysicalCrates.clientCrates().isEmpty()) return;
        Entity cam = mc.getCameraEntity();
        if (cam == null || mc.player.isSpectator()) return;
        double reach = mc.player.blockInteractionRange();
        Vec3 eye = cam.getEyePosition(1.0f);
        Vec3 end = eye.add(cam.getViewVector(1.0f).scale(reach));
        HitResult cur = mc.hitResult;
        // Both sides of the comparison are squared distances from the eye. When nothing is aimed
        // at (MISS), any crate hit within reach wins.
        double best = cur != null && cur.getType() != HitResult.Type.MISS
                ? cur.getLocation().distanceToSqr(eye) : Double.MAX_VALUE;
        BlockHitResult found = null;
        // un peu de rab : le pré-filtre doit garder les caisses que le shape pourrait toucher
        double near = (reach + 3.0) * (reach + 3.0);
        for (PhysicalCrateBlockEntity be : PhysicalCrates.clientCrates()) {
            // Entries that are removed or belong to another level can remain in the client list,
            // so they are filtered out here.
            if (be.isRemoved() || be.getLevel() != mc.level) continue;
            BlockPos p = be.getBlockPos();
            if (eye.distanceToSqr(Vec3.atCenterOf(p)) > near) continue;
            VoxelShape s = PhysicalCrateShapes.aim(be.kindId(), be.facing());
            if (s.isEmpty()) continue;
            // The clip runs from the eye to the end of reach. A shape hit beyond reach therefore
            // never replaces the current target.
            BlockHitResult h = s.clip(eye, end, p);
            if (h == null || h.getType() == HitResult.Type.MISS) continue;
            double d = h.getLocation().distanceToSqr(eye);
            if (d < best) { best = d; found = h; }
        }
        if (found == null) {
            // Pas de caisse devant : si le bloc visé est une caisse, on ramène le point visé dans son bloc.
            if (cur instanceof BlockHitResult bh
                    && bh.getType() == HitResult.Type.BLOCK
                    && mc.level.getBlockState(bh.getBlockPos()).getBlock() instanceof PhysicalCrateBlock) {
                // With no crate hit found here, only the point is clamped. The block and face stay
                // the ones vanilla picked.
                mc.hitResult = inside(bh);
            }
            return;
        }
        mc.hitResult = inside(found);
        // La caisse prime sur l'entité visée.
        mc.crosshairPickEntity = null;
    }

    /** Ramène le point visé à l'intérieur du bloc touché. */
    private static BlockHitResult inside(BlockHitResult h) {
        Vec3 c = Vec3.atCenterOf(h.getBlockPos());
        Vec3 l = h.getLocation();
        // A hit on an AIM shape can lie outside its block. Clamping to 0.499 from the centre keeps
        // the point strictly inside the block rather than on a face shared with a neighbour.
        double m = 0.499;
        Vec3 in = new Vec3(
                Math.max(c.x - m, Math.min(c.x + m, l.x)),
                Math.max(c.y - m, Math.min(c.y + m, l.y)),
                Math.max(c.z - m, Math.min(c.z + m, l.z)));
        return new BlockHitResult(in, h.getDirection(), h.getBlockPos(), false);
    }

    // ------------------------------------------------------------------
    // Show / Reveal
    // ------------------------------------------------------------------

    /**
     * Un tour d'ouverture en cours : ses sons planifiés. L'écran d'ouverture joue
     * les siens ; si le même son partait des deux côtés, il claquerait deux fois.
     */
    private static final class Track {
        final BlockPos pos;
        final long start;
        final List<VoteSounds.Cue> cues;
        int next;
        Track(BlockPos pos, long start, List<VoteSounds.Cue> cues) {
            this.pos = pos; this.start = start; this.cues = cues;
        }
    }

    private static final List<Track> TRACKS = new ArrayList<>();

    /**
     * Joue les sons arrivés à échéance et retire les tours terminés. Muets tant
     * que l'écran d'ouverture est affiché.
     */
    private static void tracks(Minecraft mc, long time) {
        if (TRACKS.isEmpty()) return;
        boolean screenTrack = mc.screen instanceof ArmorCrateOpeningScreen;
        Iterator<Track> it = TRACKS.iterator();
        while (it.hasNext()) {
            var tr = it.next();
            // Converts ticks to seconds at 20 ticks per second, because cue times are compared in
            // seconds. Example: start 1000, time 1060 gives s = 3.0.
            float s = (time - tr.start) / 20f;
            while (tr.next < tr.cues.size() && tr.cues.get(tr.next).t() <= s) {
                var q = tr.cues.get(tr.next++);
                // The cue index still advances while the opening screen is shown. Sounds that came
                // due during the screen are therefore skipped, not played late once it closes.
                if (screenTrack) continue;                     // l'écran donne déjà le son
                SoundEvent ev = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.withDefaultNamespace(q.id()));
                if (ev != null) mc.level.playLocalSound(tr.pos, ev, SoundSource.BLOCKS, q.volume(), q.pitch(), false);
            }
            // A track is dropped once every cue has played. It is also dropped when more than 20 s
            // have elapsed, or when the elapsed time is below -1 s because game time moved
            // backwards. Without this, a stale track would sit in the list indefinitely.
            if (tr.next >= tr.cues.size() || s > 20f || s < -1f) it.remove();
        }
    }

    /**
     * Événement de bloc reçu du serveur : 1 = début de l'ouverture,
     * 2 = révélation, avec la rareté obtenue en paramètre.
     */
    static void onBlockEvent(PhysicalCrateBlockEntity be, int id, int param) {
        Minecraft mc = Minecraft.getInstance();
        // Events for a block entity outside the current level are ignored.
        if (mc.level == null || be.getLevel() != mc.level) return;
        BlockPos bp = be.getBlockPos();
            // Point des effets : à hauteur de la bouche du coffre.
            Vec3 inside = Vec3.atBottomCenterOf(bp).add(0, ChestPreview.mouthHeight(be.kindId(), 2.2f), 0);
            // Mixing position with game time gives different effect variations to two crates, or
            // to two openings of the same crate.
            long seed = bp.asLong() ^ mc.level.getGameTime();
            var t = be.kind();
            int accent = CrateLooks.of(t).accent();
            double k = 2.0;
            if (id == 1) {
                // A crate with no known type falls back to 60 ticks of sparkles before the reveal.
                int wait = t != null ? t.revealDelayTicks() : 60;
                ClientFx.add(new CrateGlowFx(inside, PhysicalCrateRenderer.lighten(accent, 0.5f),
                        10, 0.7 * k, 0.8f, true, seed));
                ClientFx.add(new CrateGlowFx(inside, accent,
                        wait + 6, 0.6 * k, 0.6f, false, seed + 1));
                // Des étincelles jusqu'à la révélation.
                ClientFx.add(new FxEffects.Sparkles(inside.add(0, -0.1 * k, 0), PhysicalCrateRenderer.lighten(accent, 0.3f),
                        wait, 6, 0.3 * k, 0.8 * k, seed + 2));
                // Caps pending tracks at 32. Openings beyond that still get their visual effects,
                // but no world sounds.
                if (TRACKS.size() < 32)
                    TRACKS.add(new Track(bp, mc.level.getGameTime(), VoteSounds.worldOpening(be.kindId())));
            } else if (id == 2) {
                // Révélation déjà couverte côté client : pas d'effets en double.
                if (CrateShowClient.coversReveal(bp, mc.level.getGameTime())) return;
                // Le param porte la rareté de l'obtenu : l'explosion est à sa taille.
                ArmorSkins.Rarity[] all = ArmorSkins.Rarity.values();
                // A rarity index out of range, including a negative one, falls back to COMMUN and
                // does not throw.
                ArmorSkins.Rarity r = param >= 0 && param < all.length
                        ? all[param] : ArmorSkins.Rarity.COMMUN;
                int c = r.color(); int tier = r.ordinal();
                ClientFx.add(new CrateGlowFx(inside.add(0, 0.15 * k, 0), c, 14, (1.0 + 0.15 * tier) * k, 1.0f, true, seed));
                ClientFx.add(new CrateGlowFx(inside, c, 64, (0.7 + 0.08 * tier) * k, 0.9f, false, seed + 1));
                ClientFx.add(new FxEffects.SparkBurst(inside, c, 30, 8 + 4 * tier, 0.25 * k, (0.06 + 0.01 * tier) * k, 0.12 * k, seed + 2));
                // Les grades hauts posent leur signature : la colonne, le cercle au sol.
                if (tier >= ArmorSkins.Rarity.EPIQUE.ordinal())
                    ClientFx.add(new FxEffects.Ring(Vec3.atBottomCenterOf(bp), c, 24, 0.4 * k, (1.4 + 0.3 * tier) * k, 0.08 * k, seed + 3));
                if (tier >= ArmorSkins.Rarity.LEGENDAIRE.ordinal())
                    ClientFx.add(new FxEffects.Pillar(Vec3.atBottomCenterOf(bp).add(0, 0.5 * k, 0), c, 46, (2.6 + 0.6 * (tier - 3)) * k, 0.3 * k, seed + 4));
                // Et un accord qui monte avec la rareté.
                mc.level.playLocalSound(bp, tier >= ArmorSkins.Rarity.EPIQUE.ordinal()
                        ? SoundEvents.AMETHYST_BLOCK_CHIME
                        : SoundEvents.NOTE_BLOCK_CHIME.value(),
                        SoundSource.BLOCKS, 0.7f, 0.9f + 0.1f * tier, false);
            }
    }

    // ------------------------------------------------------------------
    // Idle particles
    // ------------------------------------------------------------------

    /** Distance d'idle (blocs). Au-delà, aucune particule. */
    static final double IDLE_RANGE = 24.0;
    private static final int IDLE_PERIOD = 90;
    private static final int IDLE_PER_TICK = 4;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Réarme l'aperçu une fois le bouton d'attaque relâché.
        if (!armed && !mc.options.keyAttack.isDown()) armed = true;
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        long time = mc.level.getGameTime();
        tracks(mc, time);
        int spawned = 0;
        Vec3 eye = mc.player.position();
        for (PhysicalCrateBlockEntity be : PhysicalCrates.clientCrates()) {
            // Budget : le filtre hash ne borne que la période, pas le total par tick.
            if (spawned >= IDLE_PER_TICK) break;
            BlockPos bp = be.getBlockPos();
            // Gives each crate one idle slot every 90 ticks, with a phase set by its position.
            // floorMod keeps the result in 0..89 even when asLong() is negative. This cheap test
            // runs before the removal, level and distance checks.
            if (Math.floorMod(time + bp.asLong() * 31L, IDLE_PERIOD) != 0) continue;
            if (be.isRemoved() || be.getLevel() != mc.level) continue;
            if (eye.distanceToSqr(Vec3.atCenterOf(bp)) > IDLE_RANGE * IDLE_RANGE) continue;
            // Pas d'idle pendant une animation de la caisse.
            if (PhysicalCrateRenderer.busy(be, time)) continue;
            var t = be.kind();
            if (t == null) continue;
            int accent = PhysicalCrateRenderer.lighten(CrateLooks.of(t).accent(), 0.25f);
            // Aux trois quarts de la hauteur du modèle.
            double top = ChestPreview.worldHeight(be.kindId(), 2.2f);
            ClientFx.add(new FxEffects.Sparkles(Vec3.atBottomCenterOf(bp).add(0, top * 0.75, 0), accent, 56, 3, 1.0, 0.7, bp.asLong() ^ time));
            spawned++;
        }
    }

    // === Notice au-dessus des écrans de contenu ===
    // Rappel permanent sous forme de bannière sombre en haut de l'écran — ne
    // masque rien, ne capte aucun clic.

    private static String noticeText;
    private static String noticeLang;

    /** Texte de la bannière, re-traduit au changement de langue. */
    private static String noticeText() {
        String lang = Minecraft.getInstance().getLanguageManager().getSelected();
        // The translation is cached and rebuilt only when the selected language changes. It is not
        // rebuilt every frame.
        if (noticeText == null || !lang.equals(noticeLang)) {
            noticeLang = lang;
            noticeText = Component.translatable("ranks.crate.hud.notice").getString();
        }
        return noticeText;
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post e) {
        Screen s = e.getScreen();
        // Seulement les écrans cosmétiques de notre interface — pas les menus MC génériques.
        if (!(s instanceof ArmorSkinsScreen)
            && !(s instanceof CompanionsScreen)
            && !(s instanceof EmotesScreen)
            && !(s instanceof MountsScreen)
            && !(s instanceof VoteShopScreen)) return;

        GuiGraphics g = e.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        String text = noticeText();
        // 12 pixels of padding, 6 on each side, which matches the text offset at x + 6.
        int w = font.width(text) + 12;
        int x = (s.width - w) / 2;
        int y = 1;
        // Décalage en Z pour passer au-dessus du rendu de l'écran.
        g.pose().pushPose();
        // Pushed forward in Z so the banner draws over whatever the screen has already rendered.
        g.pose().translate(0.0f, 0.0f, 450.0f);
        // The outer fill is one pixel larger on each side and draws the border around the dark
        // inner box.
        g.fill(x - 1, y - 1, x + w + 1, y + 11, 0xFF7A5A1E);
        g.fill(x,     y,     x + w,     y + 10,     0xFF1C1A17);
        g.drawString(font, text, x + 6, y + 1, 0xFFFFD24A, false);
        g.pose().popPose();
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        // Everything the previous server sent is reset here, so none of it leaks into the next
        // connection.
        onlyAtSpawn = false;
        TRACKS.clear();
        PhysicalCrates.clearClient();
    }

    // ------------------------------------------------------------------
    // Mod-bus events
    // ------------------------------------------------------------------

    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent
        public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(PhysicalCrateBlocks.BLOCK_ENTITY.get(),
                PhysicalCrateRenderer::new);
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // onBlockEvent is reached only through this hook, so crate block events before client
            // setup have no client effects.
            PhysicalCrateBlockEntity.clientHook = PhysicalCrateClient::onBlockEvent;
        }
    }
}
