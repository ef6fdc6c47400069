package com.solvinix.client.voice;

import com.solvinix.network.VoiceMutePacket;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Transmet au serveur l'état muet du micro local
 * ({@link PacketDistributor#sendToServer}), uniquement lors des
 * changements d'état.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class VoiceMuteClient {

    private VoiceMuteClient() {}

    /**
     * Débounce pur, sur horloge injectée : compare au dernier ÉTAT ÉMIS. Un
     * état identique ne repart jamais ; une bascule trop proche de la
     * précédente émission est différée et reprise par un tick suivant.
     */
    public static final class Sender {

        /** Plancher entre deux émissions. */
        public static final long MIN_MS = 250L;

        private Boolean sent; // null = rien émis encore cette session
        /**
         * Half of MIN_VALUE keeps now - last from overflowing. With MIN_VALUE itself, 0 -
         * MIN_VALUE would wrap negative and defer the first send.
         */
        private long last = Long.MIN_VALUE / 2; // le premier envoi n'est jamais différé

        /**
         * @param muted l'état muet actuel.
         * @return la valeur à émettre, ou {@code null} pour ne rien émettre.
         */
        public Boolean poll(boolean muted, long now) {
            // sent is unboxed, so this compares values, not references.
            if (sent != null && sent == muted) return null; // état identique : rien
            // sent stays unchanged, so the deferred state is retried and not lost.
            if (now - last < MIN_MS) return null; // différé, repris au prochain tick
            sent = muted;
            last = now;
            return muted;
        }

        /** Le prochain état repart de zéro. */
        public void reset() {
            sent = null;
            last = Long.MIN_VALUE / 2;
        }
    }

    private static final Sender SENDER = new Sender();
    /**
     * Only onTick writes these fields; volatile lets other threads read the latest value.
     */
    private static volatile int sentCount;
    private static volatile boolean lastSent;

    /** Nombre d'émissions vers le serveur. */
    public static int sentCount() { return sentCount; }
    public static boolean lastSent() { return lastSent; }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.getConnection() == null) return;
        if (!VoiceState.available()) return;
        Boolean b = SENDER.poll(VoiceState.ownMuted(), Util.getMillis());
        if (b == null) return;
        PacketDistributor.sendToServer(new VoiceMutePacket(b));
        lastSent = b;
        sentCount++;
    }

    /** Frontière de session : l'état est renvoyé à la prochaine connexion. */
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn e) {
        // After a reset, the next tick resends the current state, even if it has not changed.
        SENDER.reset();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        SENDER.reset();
    }
}
