package com.solvinix.network.town;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Écoute client des paquets bourg. Tant qu'aucune écoute n'est posée elle est
 * {@link #NONE} (no-op). Les appels arrivent sur le thread principal.
 *
 * <p>{@link #register} tient aussi le <b>catalogue</b> des paquets bourg,
 * serveur → client et client → serveur.
 */
public interface BourgStockReceiver {

    /**
     * This is the only abstract method, so a receiver can be a lambda like NONE. onPiles and
     * onOrders ignore their packet unless overridden.
     */
    void onStock(BourgStockPacket packet);

    default void onPiles(BourgPilesPacket packet) {}

    default void onOrders(BourgOrdersPacket packet) {}

    /** No-op par défaut. */
    BourgStockReceiver NONE = packet -> {};

    /** {@code null} restaure {@link #NONE}. */
    static void set(BourgStockReceiver r) { Holder.current = r == null ? NONE : r; }
    /**
     * This never returns null: Holder starts at NONE and set maps null back to NONE.
     */
    static BourgStockReceiver get() { return Holder.current; }

    /** Catalogue bourg (cf. en-tête de classe). */
    static void register(PayloadRegistrar registrar) {
        // Serveur → client
        registrar.playToClient(BourgStockPacket.TYPE, BourgStockPacket.STREAM_CODEC, BourgStockPacket::handle);
        // Each payload is registered with the direction it travels. A TYPE sent the other way has
        // no handler on the receiving side.
        registrar.playToClient(BourgPilesPacket.TYPE, BourgPilesPacket.STREAM_CODEC, BourgPilesPacket::handle);
        registrar.playToClient(BourgOrdersPacket.TYPE, BourgOrdersPacket.STREAM_CODEC, BourgOrdersPacket::handle);
        // Client → serveur
        registrar.playToServer(BourgOrdersPacket.Action.TYPE, BourgOrdersPacket.Action.STREAM_CODEC,
                BourgOrdersPacket.Action::handle);
        registrar.playToServer(BourgStockActionPacket.TYPE, BourgStockActionPacket.STREAM_CODEC, BourgStockActionPacket::handle);
        // Décor, serveur → client
        registrar.playToClient(BourgDecorPacket.TYPE, BourgDecorPacket.STREAM_CODEC, BourgDecorPacket::handle);
    }

    /** Les champs d'interface sont final : l'écoute courante, mutable, vit ici. */
    final class Holder {
        /**
         * Holder only keeps the static field and cannot be instantiated.
         */
        private Holder() {}
        /** Début en {@link #NONE} : sans écoute posée, le paquet est inerte. */
        private static volatile BourgStockReceiver current = BourgStockReceiver.NONE;
    }
}
