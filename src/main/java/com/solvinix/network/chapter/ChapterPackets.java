/*
 * Registers the three chapter payloads with the NeoForge registrar. Sync and laurels travel from
 * server to client, and the request travels from client to server, each paired with its codec and
 * handler.
 */
package com.solvinix.network.chapter;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ChapterPackets {

    private ChapterPackets() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(ChapterSyncPacket.TYPE, ChapterSyncPacket.STREAM_CODEC, ChapterSyncPacket::handle);
        registrar.playToClient(ChapterLaurelsPacket.TYPE, ChapterLaurelsPacket.STREAM_CODEC, ChapterLaurelsPacket::handle);
        registrar.playToServer(ChapterRequestPacket.TYPE, ChapterRequestPacket.STREAM_CODEC, ChapterRequestPacket::handle);
    }
}
