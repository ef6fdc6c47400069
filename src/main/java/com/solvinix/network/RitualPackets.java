package com.solvinix.network;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Enregistrement des paquets du rituel (gazette, soirées, rendez-vous, guide HUD).
 */
public final class RitualPackets {
    /**
     * Holder for register only. It cannot be instantiated.
     */
    private RitualPackets() {}

    /** Enregistre les paquets auprès du {@link PayloadRegistrar}. */
    public static void register(PayloadRegistrar r) {
        // Each type is registered for the side that receives it. playToClient types come from the
        // server, and playToServer types come from the client.
        r.playToClient(GazetteBookPacket.TYPE, GazetteBookPacket.STREAM_CODEC,
                (msg, ctx) -> GazetteBookPacket.handle(msg, ctx));
        // === Soirée — S→C formulaire, C→S proposition.
        r.playToClient(SoireeFormPacket.TYPE, SoireeFormPacket.STREAM_CODEC,
                (p, ctx) -> SoireeFormPacket.handle(p, ctx));
        // ProposeSoireePacket and RdvRequestPacket are the only client-to-server packets
        // registered here.
        r.playToServer(ProposeSoireePacket.TYPE, ProposeSoireePacket.STREAM_CODEC,
                (p, ctx) -> ProposeSoireePacket.handle(p, ctx));
        // === Rendez-vous — C→S demande, S→C état.
        r.playToServer(RdvRequestPacket.TYPE, RdvRequestPacket.STREAM_CODEC,
                (p, ctx) -> RdvRequestPacket.handle(p, ctx));
        r.playToClient(RdvStatePacket.TYPE, RdvStatePacket.STREAM_CODEC,
                (p, ctx) -> RdvStatePacket.handle(p, ctx));
        // === Guide HUD S→C.
        r.playToClient(HudGuidePacket.TYPE, HudGuidePacket.STREAM_CODEC,
                (p, ctx) -> HudGuidePacket.handle(p, ctx));
    }
}
