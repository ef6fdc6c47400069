package com.solvinix.promotion;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.network.EligibleTargetsResponsePacket;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Envoie au client la liste des joueurs eligibles a la validation, des qu'elle
 * change. Re-synchronise a la connexion d'un joueur pour absorber les
 * variations survenues pendant qu'il etait deconnecte.
 */
@EventBusSubscriber(modid = "ranks")
public final class ValidationPendingNotifier {

    private ValidationPendingNotifier() {}

    private static final int PERIOD_TICKS = 1200; // 60 s

    private static final java.util.Map<java.util.UUID, Long> SENT = new java.util.HashMap<>();
    private static int tick;
    private static boolean dirty;
    private static long nextReset;

    public static void markDirty() { dirty = true; }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        // Sans drapeau dirty, on ne recalcule qu'a la fin de la periode ou au
        // passage du reset quotidien.
        if (++tick < PERIOD_TICKS && !dirty) {
            // Le reset quotidien n'est verifie que tous les 64 ticks.
            if ((tick & 63) != 0) return;
            long now = System.currentTimeMillis();
            // A nextReset of 0 means it has not been computed yet and forces a pass. Once now
            // reaches it, the next reset time is fetched and the list is rebuilt.
            if (nextReset != 0 && now < nextReset) return;
            nextReset = PeerValidationService.nextDailyResetEpochMs();
        }
        // Cleared before the early returns, so a pass skipped for lack of players or database is
        // not retried until the next trigger.
        tick = 0;
        dirty = false;
        MinecraftServer server = e.getServer();
        if (Ranks.getDatabase() == null || Ranks.getGradeLoader() == null) return;
        // Recalculer la liste n'est utile que si quelqu'un peut la voir.
        if (server.getPlayerList().getPlayerCount() == 0) return;
        // Une seule lecture des validations ouvertes pour tous les joueurs.
        List<PeerValidationService.OpenRequests> open =
                PeerValidationService.openRequests();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Une erreur sur un joueur ne doit pas interrompre la boucle.
            try { refresh(p, open); }
            catch (RuntimeException ex) {
                com.solvinix.Ranks.LOGGER.warn(
                        "[validation] pending sync failed for {}: {}",
                        p.getName().getString(), ex.toString());
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        dirty = true; // re-synchronise eligibilite a la co du joueur
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        // Dropping the signature makes the pass triggered by the next login resend the list, even
        // if nothing changed.
        SENT.remove(e.getEntity().getUUID());
    }

    private static void refresh(ServerPlayer p, List<PeerValidationService.OpenRequests> open) {
        PlayerRankData data = Ranks.getDatabase().get(p.getUUID());
        if (data == null) return;
        List<PeerValidationService.EligibleTarget> targets =
                PeerValidationService.getEligibleTargets(data, open);
        long expiry = PeerValidationService.getValidatorCooldownExpiry(data);
        // Signature compacte : si elle n'a pas change, on n'envoie rien.
        long sig = expiry;
        for (PeerValidationService.EligibleTarget t : targets) {
            sig = sig * 31 + t.uuid().hashCode();
            sig = sig * 31 + t.gradeIndex();
            sig = sig * 31 + t.name().hashCode();
            sig = sig * 31 + t.pendingObjectiveIds().hashCode();
            sig = sig * 31 + (t.x() * 7L) + (t.z() * 13L) + t.dim().hashCode();
        }
        Long old = SENT.get(p.getUUID());
        // old is a Long and sig a long, so == unboxes and compares values. A player with no entry
        // always gets the packet.
        if (old != null && old == sig) return;
        SENT.put(p.getUUID(), sig);
        PacketDistributor.sendToPlayer(p,
                new EligibleTargetsResponsePacket(targets, expiry));
    }
}
