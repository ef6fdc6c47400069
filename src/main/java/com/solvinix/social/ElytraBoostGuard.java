package com.solvinix.social;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.mixin.FireworkRocketEntityAccessor;
import com.solvinix.network.ElytraRulesPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.item.FireworkRocketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.WindChargeItem;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Restreint les accélérations d'élytre (fusées, Impulsion, charges de vent,
 * recul) hors des dimensions autorisées par la config, et synchronise ces
 * règles vers les clients via ElytraRulesPacket.
 */
@EventBusSubscriber(modid = "ranks")
public final class ElytraBoostGuard {

    private ElytraBoostGuard() {}

    /** Les classes de boost d'élytre que la garde adjuge. */
    public enum Kind { ROCKET, RIPTIDE, WIND, KNOCKBACK }

    /**
     * One toast per player per 5 s, shared by every refusal kind.
     */
    private static final long TOAST_COOLDOWN_MS = 5_000L;
    /** Couleur des toasts de refus. */
    private static final int COLOR = 0xFFB050;

    private static final Map<UUID, Long> LAST_TOAST = new HashMap<>();

    // ------------------------------ état -----------------------------------

    /** Copies client de la config (via ElytraRulesPacket). Par défaut, rien
     *  n'est restreint côté client avant la première sync. */
    private static volatile boolean clientRockets;
    private static volatile boolean clientRiptide;
    private static volatile boolean clientWind;
    private static volatile List<String> clientAllowedDims = List.<String>of();

    // ------------------------------ requête --------------------------------

    /**
     * Le boost de cette classe est-il INTERDIT dans la dimension du joueur ?
     * Côté client, lit les règles synchronisées ; côté serveur, la config.
     */
    public static boolean restricted(Player p, Kind kind) {
        // Chaque classe de boost suit sa propre règle de config.
        if (p == null) return false;
        boolean on;
        List<String> allowed;
        if (p.level().isClientSide()) {
            on = switch (kind) {
                case ROCKET -> clientRockets;
                case RIPTIDE -> clientRiptide;
                case WIND -> clientWind;
                case KNOCKBACK -> false; // non synchronisé vers le client
            };
            allowed = clientAllowedDims;
        } else {
            RanksConfig cfg = Ranks.getConfig();
            // Without a loaded config nothing is restricted, the same as the all-off rules sent to
            // clients.
            if (cfg == null) return false;
            on = switch (kind) {
                case ROCKET -> cfg.isElytraRocketBoostDisabled();
                case RIPTIDE -> cfg.isElytraRiptideRestricted();
                case WIND -> cfg.isElytraWindChargeDisabled();
                case KNOCKBACK -> cfg.isElytraKnockbackDisabled();
            };
            allowed = cfg.getElytraBoostAllowedDimensions();
        }
        // Dimensions are matched by full id string such as "minecraft:the_nether". The list names
        // where boosts stay allowed, so an empty list restricts them in every dimension while the
        // flag is on.
        return on && !allowed.contains(p.level().dimension().location().toString());
    }

    /**
     * Impulsion refusée : en vol, ou hors de l'eau (la pluie ne suffit plus),
     * si l'Impulsion est restreinte dans la dimension.
     */
    public static boolean riptideRefused(Player p) {
        // Refused while gliding, or outside water and bubble columns, so rain alone no longer
        // allows it.
        return (p.isFallFlying() || !p.isInWaterOrBubble())
                && restricted(p, Kind.RIPTIDE);
    }

    /** Toast d'une Impulsion refusée — serveur seulement, cooldown partagé. */
    public static void riptideToast(Player p) {
        // Toasts are sent only from the server, and client calls do nothing.
        if (p instanceof ServerPlayer sp) {
            // Le message dépend du motif du refus.
            if (sp.isFallFlying()) {
                notify(sp, "Pas d'Impulsion en vol", "L'elytre sert a planer");
            } else {
                notify(sp, "Impulsion : dans l'eau seulement", "La pluie ne suffit plus");
            }
        }
    }

    // ----------------------------- interdiction ----------------------------

    /** Fusée ou charge de vent utilisée en vol là où c'est interdit. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem e) {
        Player p = e.getEntity();
        // Use on the ground is never blocked, only use while gliding.
        if (!p.isFallFlying()) return;
        Item item = e.getItemStack().getItem();
        Kind kind = item instanceof FireworkRocketItem ? Kind.ROCKET
                : item instanceof WindChargeItem ? Kind.WIND : null;
        if (kind == null || !restricted(p, kind)) return;
        e.setCanceled(true);
        // Cancelling with FAIL stops both the server and the vanilla item use from going ahead.
        e.setCancellationResult(InteractionResult.FAIL);
        if (p instanceof ServerPlayer sp) {
            // Resynchronise l'inventaire client après l'annulation de la charge.
            if (kind == Kind.WIND) sp.containerMenu.sendAllDataToRemote();
            if (kind == Kind.ROCKET) {
                notify(sp, "Pas de fusees en vol", "L'elytre sert a planer");
            } else {
                notify(sp, "Pas de charge de vent en vol", "L'elytre sert a planer");
            }
        }
    }

    /**
     * Fusée attachée à un joueur apparue là où le boost est interdit : son
     * apparition est annulée (sauf chargement depuis le disque).
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityJoin(EntityJoinLevelEvent e) {
        if (!(e.getEntity() instanceof FireworkRocketEntity rocket)) return;
        // Rockets restored from a saved chunk are not cancelled, so loading terrain never deletes
        // them.
        if (e.getLevel().isClientSide() || e.loadedFromDisk()) return;
        LivingEntity attached = ((FireworkRocketEntityAccessor) rocket).ranks$getAttachedToEntity();
        // Only rockets attached to a player are judged. Rockets with no attached player pass
        // untouched.
        if (!(attached instanceof ServerPlayer p)) return;
        if (!restricted(p, Kind.ROCKET)) return;
        // The spawn is cancelled even when the player is on the ground, but the toast is sent only
        // while gliding.
        e.setCanceled(true);
        if (p.isFallFlying()) {
            notify(p, "Pas de fusees en vol", "L'elytre sert a planer");
        }
    }

    // ------------------------- recul (knockback) ---------------------------

    /**
     * Recul d'explosion en vol : annulé si le recul est restreint, ou s'il
     * vient d'une charge de vent et que les charges de vent sont restreintes.
     */
    @SubscribeEvent
    public static void onExplosionKnockback(ExplosionKnockbackEvent e) {
        if (!(e.getAffectedEntity() instanceof ServerPlayer p) || !p.isFallFlying()) return;
        Explosion ex = e.getExplosion();
        // Charge de vent : source directe, ou particules de rafale.
        boolean wind = ex.getDirectSourceEntity() instanceof AbstractWindCharge
                || ex.getSmallExplosionParticles() == ParticleTypes.GUST_EMITTER_SMALL;
        if (restricted(p, Kind.KNOCKBACK)
                || (wind && restricted(p, Kind.WIND))) {
            // The knockback vector is zeroed instead of cancelling the event.
            e.setKnockbackVelocity(Vec3.ZERO);
        }
    }

    /** Recul classique en vol : annulé s'il est restreint. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onKnockback(LivingKnockBackEvent e) {
        if (knockbackImmune(e.getEntity())) e.setCanceled(true);
    }

    /** Joueur serveur en vol dans une dimension où le recul est restreint. */
    public static boolean knockbackImmune(Entity e) {
        return e instanceof ServerPlayer p && p.isFallFlying()
                && restricted(p, Kind.KNOCKBACK);
    }

    // ------------------------------ sync ------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Sent at login so the client copies match the server config before any prediction.
            PacketDistributor.sendToPlayer(p, rulesPacket(), new CustomPacketPayload[0]);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The toast entry is dropped at logout so the map does not grow with departed players.
        LAST_TOAST.remove(e.getEntity().getUUID());
    }

    /** Renvoie les règles à tous les joueurs. */
    public static void syncAll(MinecraftServer server) {
        if (server == null) return;
        PacketDistributor.sendToAllPlayers(rulesPacket(), new CustomPacketPayload[0]);
    }

    private static ElytraRulesPacket rulesPacket() {
        RanksConfig cfg = Ranks.getConfig();
        if (cfg == null) return new ElytraRulesPacket(false, false, false, List.of());
        return new ElytraRulesPacket(
                cfg.isElytraRocketBoostDisabled(),
                cfg.isElytraRiptideRestricted(),
                cfg.isElytraWindChargeDisabled(),
                List.copyOf(cfg.getElytraBoostAllowedDimensions()));
    }

    /** Client : applique les règles reçues. */
    public static void applyClientRules(ElytraRulesPacket msg) {
        clientAllowedDims = msg.allowedDims();
        clientRockets = msg.rockets();
        clientRiptide = msg.riptide();
        clientWind = msg.windCharge();
    }

    // ------------------------------- utils -----------------------------------

    private static void notify(ServerPlayer p, String title, String line2) {
        long now = System.currentTimeMillis();
        Long last = LAST_TOAST.get(p.getUUID());
        // A toast at t=0 suppresses one at 4999 ms, and one at 5000 ms is shown. Suppressed calls
        // do not reset the timer.
        if (last != null && now - last < TOAST_COOLDOWN_MS) return;
        LAST_TOAST.put(p.getUUID(), now);
        SocialToasts.show(p, "✈", title, line2, COLOR, false);
    }
}
