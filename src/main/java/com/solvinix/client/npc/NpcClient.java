package com.solvinix.client.npc;

import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.client.town.NpcFigures;
import com.solvinix.network.npc.NpcPackets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Cycle de vie client des PNJ.
 * <p>
 * Le serveur pousse la liste complète des PNJ d'un monde ({@link NpcPackets.Sync}) ;
 * on ne réveille une figure animée ({@link NpcFigures}) que pour les PNJ proches du
 * joueur, dans la limite de {@link #MAX_AWAKE} figures simultanées. On gère aussi
 * la mise en veille par distance, le réveil d'une figure disparue, l'animation de
 * remise d'un cadeau et le clic du joueur sur un PNJ.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class NpcClient {
    /**
     * Hysteresis: a figure wakes within 48 blocks but only sleeps beyond 64, so a player standing
     * near one radius does not make it flicker. Both are compared squared against distanceToSqr.
     */
    static final double WAKE = 48.0;
    static final double SLEEP = 64.0;
    /**
     * Cap on simultaneous figures, counted after the sleep pass so figures put to sleep this tick
     * free their slot.
     */
    static final int MAX_AWAKE = 12;
    /**
     * Ticks before retrying a figure whose describe call failed. A figure that vanished by itself
     * is retried after 20 ticks instead.
     */
    static final int RETRY = 100;
    static final int CLICK_COOLDOWN = 8;
    static final int T_ITEM = 8;
    /**
     * Remise offsets in client ticks since giveAt: 44 landing sound, 52 back to idle, 90 bubble
     * and item cleared.
     */
    static final int T_FLY = 30;
    static final int T_LAND = 44;
    static final int T_IDLE = 52;
    static final int T_BUBBLE = 90;

    private NpcClient() {}

    /** Un PNJ de la liste reçue, enrichi de son cycle de vie local. */
    static final class Npc {
        NpcPackets.View v;
        /** {@code System.currentTimeMillis()} à la réception. */
        long recvMs;
        /** Identifiant de la figure chez {@link NpcFigures}. */
        int host;
        int seed;
        boolean awake;
        /** Prochaine tentative de réveil après un échec. */
        long retryAt;
        /** Tick client du début de la remise ; {@link Long#MIN_VALUE} hors remise. */
        long giveAt = Long.MIN_VALUE;
        /** Joueur destinataire de la remise. */
        UUID giveTo;
        /** Objet montré pendant la remise. */
        ItemStack giveItem = ItemStack.EMPTY;
        String bubble;
        /** La figure est revenue à son animation de repos. */
        boolean idleSent = true;

        /** Une attente écoulée repasse à l'état 0 sans attendre le serveur. */
        byte state() {
            // State 1 is the wait before the next gift. It is judged on the local clock so the
            // line and the button flip without a new sync.
            if (v.state() == 1 && remaining() <= 0) return 0;
            return v.state();
        }

        /** Temps restant tenant compte du temps écoulé depuis la réception. */
        long remaining() {
            // Example: 60000 ms received and 15000 ms elapsed since reception give 45000. The
            // result goes negative once the wait is over.
            return v.remaining() - (System.currentTimeMillis() - recvMs);
        }

        String line() {
            byte s = state();
            // Locally 0 while the server still says 1: the wait has just run out.
            if (s == 0 && v.state() == 1) return "\u2726 Cadeau a recuperer \u2726";
            if (s == 1) {
                return "Reviens dans " + NpcPackets.duration(remaining());
            }
            return v.line();
        }

        /** Le PNJ peut-il donner quoi que ce soit à ce moment-là ? */
        boolean gift() {
            byte s = state();
            // States 0 and 4 can be collected; every other state cannot.
            return s == 0 || s == 4;
        }
    }

    /**
     * Insertion order is the server order, which also decides which NPCs wake first when MAX_AWAKE
     * is reached.
     */
    private static final Map<String, Npc> NPCS = new LinkedHashMap<>();
    private static String dim = "";
    private static long ticks;
    // Très ancien : le premier clic n'est jamais bloqué par l'anti-rafale.
    private static long lastClick = Long.MIN_VALUE / 2;

    static Iterable<Npc> npcs() { return NPCS.values(); }
    static long ticks() { return ticks; }

    /** Abonnement au bus du mod, côté client uniquement. */
    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}
        @SubscribeEvent
        public static void onSetup(FMLClientSetupEvent e) {
            // Installé sur le thread principal du client.
            e.enqueueWork(() -> NpcPackets.setReceiver(new NpcPackets.Receiver() {
                @Override public void sync(NpcPackets.Sync m) { NpcClient.sync(m); }
                @Override public void window(NpcPackets.Window m) { NpcGiftScreen.show(m); }
                @Override public void give(NpcPackets.Give m) { NpcClient.give(m); }
                @Override public void adminList(NpcPackets.AdminList m) { NpcListScreen.show(m); }
                @Override public void adminEdit(NpcPackets.AdminEdit m) { NpcAdminScreen.show(m); }
            }));
        }
    }

    // --- Réception ----------------------------------------------------------------

    /** Le serveur pousse la liste complète : on met à jour l'état local de chaque PNJ. */
    static void sync(NpcPackets.Sync m) {
        // A new world drops every figure before merging, so no figure from the previous dimension
        // survives.
        if (!m.dim().equals(dim)) clear();
        dim = m.dim();

        // On garde l'état local des PNJ déjà connus ; ceux qui disparaissent de la
        // liste sont mis en veille.
        long now = System.currentTimeMillis();
        // Known NPCs are taken out of this copy as they reappear. Whatever is left after the loop
        // has left the list.
        Map<String, Npc> old = new LinkedHashMap<>(NPCS);
        NPCS.clear();
        for (NpcPackets.View v : m.views()) {
            Npc n = old.remove(v.id());
            // Three cases: new NPC, moved or restyled NPC (figure dropped and rebuilt on wake), or
            // yaw-only change (figure turned in place).
            boolean turned = false;
            if (n == null) {
                n = new Npc();
                n.host = NpcFigures.hostId(v.id());
            } else if (n.awake && moved(n.v, v)) {
                sleep(n); // position/apparence changées : figure refaite au prochain réveil
            } else {
                turned = n.awake && n.v.yaw() != v.yaw(); // seule l'orientation a changé
            }
            n.v = v;
            if (turned) turn(n);
            n.recvMs = now;
            // Recomputed on every sync because look and face feed the seed.
            n.seed = NpcFigures.seed(v.id(), v.look(), v.face());
            NPCS.put(v.id(), n);
        }
        for (Npc gone : old.values()) if (gone.awake) sleep(gone);
    }

    private static boolean moved(NpcPackets.View a, NpcPackets.View b) {
        return a.look() != b.look() || a.face() != b.face()
                || a.x() != b.x() || a.y() != b.y() || a.z() != b.z();
    }

    /** Le PNJ a seulement tourné : on reprend l'orientation en direct. */
    private static void turn(Npc n) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The give gesture is kept only until the figure has returned to idle.
        boolean giving = n.giveAt != Long.MIN_VALUE && !n.idleSent;
        NpcFigures.act(n.host, n.v.look(), n.v.yaw(), giving, mc.level.getGameTime());
    }

    /**
     * Début d'une remise : la figure passe en geste de don, un anneau de particules
     * apparaît à ses pieds et un tintement retentit.
     */
    static void give(NpcPackets.Give m) {
        Minecraft mc = Minecraft.getInstance();
        Npc n = NPCS.get(m.id());
        // Only the recipient's gift screen closes; other players keep theirs.
        if (mc.player != null && m.who().equals(mc.player.getUUID())
                && mc.screen instanceof NpcGiftScreen) {
            mc.setScreen(null); // la fenêtre du destinataire se ferme
        }
        // An unknown NPC or a missing level gets no animation, but the recipient's screen is
        // already closed.
        if (n == null || mc.level == null) return;
        // Client tick counter, not game time, so timeline offsets count client ticks.
        n.giveAt = ticks;
        n.giveTo = m.who();
        n.giveItem = m.shown();
        n.bubble = m.message();
        n.idleSent = false;
        if (n.awake) NpcFigures.act(n.host, n.v.look(), n.v.yaw(), true, mc.level.getGameTime());

        Vec3 feet = new Vec3(n.v.x(), n.v.y() + 0.05, n.v.z());
        long seed = System.nanoTime();
        ClientFx.add(new FxEffects.Ring(feet, 0xF2C14E, 26, 0.25, 1.1, 0.05, seed));
        mc.level.playLocalSound(n.v.x(), n.v.y() + 1.0, n.v.z(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.NEUTRAL, 0.8f, 1.3f, false);
    }

    // --- Boucle -------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        // Counted even without a level so retry delays and the click cooldown keep advancing.
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer self = mc.player;
        if (mc.level == null || self == null) {
            if (!NPCS.isEmpty()) clear();
            return;
        }
        if (NPCS.isEmpty()) return;

        boolean here = mc.level.dimension().location().toString().equals(dim);
        int awake = 0;
        // Figures disparues : marquées endormies, nouvel essai un peu plus tard.
        for (Npc n : NPCS.values()) {
            // The figure disappeared on its own. Retrying after 20 ticks lets the next pass
            // rebuild it quickly.
            if (n.awake && !NpcFigures.alive(n.host)) {
                n.awake = false;
                n.retryAt = ticks + 20;
            }
            double d2 = self.distanceToSqr(n.v.x(), n.v.y(), n.v.z());
            // In another dimension every figure sleeps, whatever the distance.
            if (n.awake && (!here || d2 > NpcClient.SLEEP * NpcClient.SLEEP)) sleep(n);
            if (n.awake) awake++;
        }
        // Réveils : dans l'ordre reçu du serveur, jusqu'au plafond MAX_AWAKE.
        for (Npc n : NPCS.values()) {
            if (!here || n.awake || awake >= NpcClient.MAX_AWAKE || ticks < n.retryAt) continue;
            if (self.distanceToSqr(n.v.x(), n.v.y(), n.v.z()) > NpcClient.WAKE * NpcClient.WAKE)
                continue;
            // describe reports failure as false, which pushes the next attempt back by RETRY
            // ticks.
            n.awake = NpcFigures.describe(n.host, dim, n.v.x(), n.v.y(), n.v.z(),
                    n.v.yaw(), n.v.look(), n.seed, mc.level.getGameTime());
            if (n.awake) awake++;
            else n.retryAt = ticks + RETRY;
        }
        // Runs for sleeping NPCs too, so a remise still ends on schedule off screen.
        for (Npc n : NPCS.values()) timeline(mc, n);
    }

    /** Déroulé de la remise, compté en ticks depuis son début. */
    private static void timeline(Minecraft mc, Npc n) {
        if (n.giveAt == Long.MIN_VALUE) return;
        // ticks grows by exactly one per call, so the equality checks at 10 and 44 fire once each.
        long t = ticks - n.giveAt;
        // Étincelles dans la main de la figure.
        if (t == 10) {
            Vec3 h = NpcRenderer.hand(n, 1f);
            if (h != null) ClientFx.add(new FxEffects.Sparkles(h.add(0, -0.2, 0),
                    0xF2C14E, 34, 14, 0.32, 0.55, System.nanoTime()));
        }
        // Le cadeau atterrit : tic discret, comme le ramassage vanilla.
        if (t == 44 && mc.player != null && mc.player.getUUID().equals(n.giveTo)) {
            mc.level.playLocalSound(mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.4f, 1.4f, false);
        }
        // Retour à l'animation de repos.
        if (t >= 52 && !n.idleSent) {
            n.idleSent = true;
            if (n.awake) NpcFigures.act(n.host, n.v.look(), n.v.yaw(), false, mc.level.getGameTime());
        }
        // Fin de la remise : bulle et objet effacés.
        if (t >= 90) {
            n.giveAt = Long.MIN_VALUE;
            n.bubble = null;
            n.giveItem = ItemStack.EMPTY;
        }
    }

    private static void sleep(Npc n) {
        n.awake = false;
        NpcFigures.drop(n.host);
    }

    /** Retire toutes les figures et repart à zéro (déco ou changement de monde). */
    static void clear() {
        // Only awake NPCs own a figure to drop.
        for (Npc n : NPCS.values()) if (n.awake) NpcFigures.drop(n.host);
        NPCS.clear();
        dim = "";
    }

    // --- Entrées joueur -----------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
    }

    /**
     * Clic d'utilisation à la main principale sur un PNJ visé : l'entrée est annulée
     * et le clic est envoyé au serveur, avec un anti-rafale.
     */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered e) {
        if (!e.isUseItem() || e.getHand() != InteractionHand.MAIN_HAND || NPCS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Player self = mc.player;
        if (self == null || mc.level == null || mc.screen != null || self.isSpectator()) return;
        // Reach is capped at 5 blocks even when the player's interaction range is larger.
        double reach = Math.min(5.0, self.blockInteractionRange());
        Npc n = pick(mc, reach);
        if (n == null) return;
        // Cancelled before the cooldown check so a throttled click on an NPC still does not
        // trigger the held item.
        e.setCanceled(true);
        e.setSwingHand(false);
        if (ticks - lastClick < 8) return; // anti-rafale
        lastClick = ticks;
        if (mc.getConnection() == null) return;
        PacketDistributor.sendToServer(new NpcPackets.Act((byte) 0, n.v.id()));
    }

    /**
     * Scratch buffer reused by pick: x, y, z, then body yaw at index 3.
     */
    private static final double[] POS = new double[4];

    /** PNJ le plus proche sur le rayon du regard, borné par la portée et le bloc visé. */
    static Npc pick(Minecraft mc, double reach) {
        Player self = mc.player;
        Vec3 eye = self.getEyePosition(1f);
        Vec3 dir = self.getViewVector(1f);
        double limit = reach;
        HitResult hr = mc.hitResult;
        if (hr != null && hr.getType() != HitResult.Type.MISS) {
            // Stops at the targeted block plus 0.3. An NPC behind a wall cannot be picked, but one
            // standing against the block still can.
            limit = Math.min(limit, hr.getLocation().distanceTo(eye) + 0.3);
        }
        Vec3 end = eye.add(dir.scale(limit));
        Npc best = null;
        double bd = Double.MAX_VALUE;
        for (Npc n : NPCS.values()) {
            if (!n.awake || !NpcFigures.pos(n.host, 1f, POS)) continue;
            // Fixed hitbox 0.8 wide and 1.95 tall, from the figure's feet.
            AABB box = new AABB(POS[0] - 0.4, POS[1], POS[2] - 0.4,
                    POS[0] + 0.4, POS[1] + 1.95, POS[2] + 0.4);
            Optional<Vec3> hit = box.clip(eye, end);
            if (hit.isEmpty()) continue;
            // Nearest hit along the ray wins when boxes overlap.
            double d = hit.get().distanceToSqr(eye);
            if (d < bd) { bd = d; best = n; }
        }
        return best;
    }

    // --- Accès en lecture -----------------------------------------------------------

    /** Vues de tous les PNJ connus du client. */
    public static List<NpcPackets.View> views() {
        List<NpcPackets.View> l = new ArrayList<>();
        for (Npc n : NPCS.values()) l.add(n.v);
        return l;
    }

    /** La figure de ce PNJ est-elle réveillée et positionnée côté client ? */
    public static boolean placed(String id) {
        Npc n = NPCS.get(id);
        // Uses its own array rather than POS, so it does not touch the shared buffer.
        return n != null && n.awake && NpcFigures.pos(n.host, 1f, new double[4]);
    }

    public static byte stateOf(String id) { Npc n = NPCS.get(id); return n == null ? -1 : n.state(); }
    public static float bodyYaw(String id) {
        Npc n = NPCS.get(id);
        double[] p = new double[4];
        return n != null && n.awake && NpcFigures.pos(n.host, 1f, p)
                ? (float) p[3] : Float.NaN;
    }
    public static float headYaw(String id) {
        Npc n = NPCS.get(id);
        return n != null && n.awake ? NpcFigures.headYaw(n.host) : Float.NaN;
    }
    public static boolean giving(String id) { Npc n = NPCS.get(id); return n != null && n.giveAt != Long.MIN_VALUE; }
}
