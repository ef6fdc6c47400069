/*
 * Registers the three persona payloads on the given registrar: sync and options flow server to
 * client, edits client to server. Each type must be registered, with matching ids and codecs,
 * before it can be sent.
 */
package com.solvinix.network;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PersonaPackets {

    private PersonaPackets() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(PersonaSyncPacket.TYPE, PersonaSyncPacket.STREAM_CODEC,
                (msg, ctx) -> PersonaSyncPacket.handle(msg, ctx));
        registrar.playToClient(PersonaOptionsPacket.TYPE, PersonaOptionsPacket.STREAM_CODEC,
                (msg, ctx) -> PersonaOptionsPacket.handle(msg, ctx));
        registrar.playToServer(PersonaEditPacket.TYPE, PersonaEditPacket.STREAM_CODEC,
                (msg, ctx) -> PersonaEditPacket.handle(msg, ctx));
    }
}
