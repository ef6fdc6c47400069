package com.solvinix.network.town;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Client-side receiver seam for diplomacy messages, kept free of client classes so the common
 * {@link #register} can run on a dedicated server.
 */
public interface TownDiplomacyReceiver {

    /** Inert seam used until a real receiver is installed. */
    TownDiplomacyReceiver NONE = new TownDiplomacyReceiver() {
        @Override public void onWar(BourgWarPacket msg) { }
        @Override public void onTreaties(BourgTreatiesPacket msg) { }
    };

    /** Install the active receiver; a null installs {@link #NONE}. */
    static void set(TownDiplomacyReceiver r) { Holder.current = r == null ? NONE : r; }

    /** The active receiver (never null). */
    static TownDiplomacyReceiver get() { return Holder.current; }

    /** Handles a war message. */
    void onWar(BourgWarPacket msg);

    /** Handles a treaties message. */
    void onTreaties(BourgTreatiesPacket msg);

    /** Handles a battle message; the default is a no-op. */
    default void onBattle(BourgBattlePacket msg) { }

    /** Registers the diplomacy / war payload handlers (clientbound and serverbound). */
    static void register(PayloadRegistrar registrar) {
        // playToClient payloads are sent by the server and handled on the client; playToServer
        // payloads go the other way. Both are registered here, from common code.
        registrar.playToClient(
                BourgWarPacket.TYPE, BourgWarPacket.STREAM_CODEC, BourgWarPacket::handle);
        registrar.playToClient(
                BourgTreatiesPacket.TYPE, BourgTreatiesPacket.STREAM_CODEC, BourgTreatiesPacket::handle);
        registrar.playToServer(
                BourgPactActionPacket.TYPE, BourgPactActionPacket.STREAM_CODEC, BourgPactActionPacket::handle);
        registrar.playToServer(
                BourgWarActionPacket.TYPE, BourgWarActionPacket.STREAM_CODEC, BourgWarActionPacket::handle);
        registrar.playToClient(
                BourgWarSignsPacket.TYPE, BourgWarSignsPacket.STREAM_CODEC, BourgWarSignsPacket::handle);
        registrar.playToClient(
                BourgBattlePacket.TYPE, BourgBattlePacket.STREAM_CODEC, BourgBattlePacket::handle);
        registrar.playToServer(
                BourgBattleActionPacket.TYPE, BourgBattleActionPacket.STREAM_CODEC, BourgBattleActionPacket::handle);
    }

    /** Volatile holder so the install is a safe cross-thread publish. */
    final class Holder {
        /**
         * The holder is needed because interface fields are implicitly final. Starting at NONE
         * keeps get() non-null before any set. Volatile lets a set on one thread be seen by
         * network-thread readers.
         */
        private static volatile TownDiplomacyReceiver current = NONE;
        /**
         * This class only holds state and is never instantiated.
         */
        private Holder() { }
    }
}
