/*
 * Registers the two activity payloads with the NeoForge registrar, each with its own codec and
 * handler: the report runs client to server, and the state runs server to client.
 */
package com.solvinix.network;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Enregistrement des paquets du systeme d'activite. */
public final class ActivityPackets {

    private ActivityPackets() {}

    public static void register(PayloadRegistrar r) {
        r.playToServer(ActivityReportPacket.TYPE, ActivityReportPacket.STREAM_CODEC,
                (msg, ctx) -> ActivityReportPacket.handle(msg, ctx));
        r.playToClient(ActivityStatePacket.TYPE, ActivityStatePacket.STREAM_CODEC,
                (msg, ctx) -> ActivityStatePacket.handle(msg, ctx));
    }
}
