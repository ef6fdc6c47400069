package com.solvinix.social;

import com.solvinix.compat.voicechat.VoiceServerInfo;
import com.solvinix.network.VoiceMutedPacket;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Synchronise vers tous les clients les joueurs mutes dans le chat vocal.
 * Seuls les joueurs ayant la voix sont suivis ; les changements sont
 * regroupes et diffuses au plus une fois par tick, si le chat vocal est
 * disponible.
 */
@EventBusSubscriber(modid = "ranks")
public final class VoiceMuteService {

    private VoiceMuteService() {
    }

    /**
     * report/accept and the tick handler all go through this concurrent set and the volatile flag
     * rather than a lock.
     */
    private static final Set<UUID> MUTED = ConcurrentHashMap.newKeySet();
    private static volatile boolean dirty;
    private static volatile int broadcasts;

    /** Nombre de broadcasts emis (tests/diagnostic). */
    public static int broadcasts() {
        return broadcasts;
    }

    /**
     * Ajoute ou retire le joueur de l'ensemble s'il a la voix
     * ({@code hasVoice}). Retourne si l'ensemble a change.
     */
    public static boolean apply(Set<UUID> set, UUID player, boolean muted, Predicate<UUID> hasVoice) {
        // Players without voice are never added, and an unmute for them is ignored as well.
        if (player == null || hasVoice == null || !hasVoice.test(player)) return false;
        // add and remove return false when the state is already the same, so a repeated report
        // does not arm a broadcast.
        return muted ? set.add(player) : set.remove(player);
    }

    public static void report(ServerPlayer p, boolean muted) {
        accept(p.getUUID(), muted, VoiceServerInfo.hasVoice());
    }

    /** Applique un changement d'etat et arme la diffusion s'il a change. */
    public static void accept(UUID player, boolean muted, Predicate<UUID> hasVoice) {
        if (apply(MUTED, player, muted, hasVoice)) dirty = true;
    }

    /** Oublie un joueur dont la voix est deconnectee. */
    public static void voiceDisconnected(UUID player) {
        if (player != null && MUTED.remove(player)) dirty = true;
    }

    /** Joueurs actuellement mutes. Copie immuable. */
    public static Set<UUID> muted() {
        return Set.copyOf(MUTED);
    }

    /** Vide l'etat ; arme une diffusion s'il n'etait pas vide. */
    public static void clearAll() {
        // Checked before clearing so that clearing an empty set arms nothing.
        if (!MUTED.isEmpty()) dirty = true;
        MUTED.clear();
    }

    /** Envoie l'etat courant au joueur qui se connecte. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!VoiceServerInfo.available()) return;
        // A newcomer gets the full set at login, independent of the batched broadcasts.
        if (e.getEntity() instanceof ServerPlayer p)
            PacketDistributor.sendToPlayer(p, new VoiceMutedPacket(Set.copyOf(MUTED)));
    }

    /** Oublie le joueur a la deconnexion. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        voiceDisconnected(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        if (!dirty) return;
        // The flag is cleared before the checks below, so a change made while voice chat is
        // unavailable or the server is empty is not retried later.
        dirty = false;
        if (!VoiceServerInfo.available() || e.getServer().getPlayerList().getPlayerCount() == 0) return;
        // A snapshot, so later changes cannot alter the packet's contents.
        PacketDistributor.sendToAllPlayers(new VoiceMutedPacket(Set.copyOf(MUTED)));
        // Counts only broadcasts that were actually sent.
        broadcasts++;
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        // The state is static, so it is wiped here or it would carry over to the next server start
        // in the same process.
        MUTED.clear();
        dirty = false;
    }
}
