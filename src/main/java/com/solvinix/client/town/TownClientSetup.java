/*
 * Wires the town networking into the client once, during mod-bus client setup. It puts receiver
 * objects into the static relation, rivalry, garrison and letter receiver slots, and each one
 * forwards incoming packets to a client-side handler. It installs sender lambdas into
 * TownRelationsClient and TownRivalClient, which wrap their arguments in action packets sent to
 * the server. It also adds the village screen to the Hud menu and attaches a decoration to the
 * paper item.
 */
package com.solvinix.client.town;

/** Mod-bus client init: wires the server->client town packet receivers and
 *  action senders onto the client stores, and registers the town screen with
 *  the Hud menu. */
@net.neoforged.fml.common.EventBusSubscriber(modid = "ranks", bus = net.neoforged.fml.common.EventBusSubscriber.Bus.MOD, value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class TownClientSetup {

    private TownClientSetup() {}

    @net.neoforged.bus.api.SubscribeEvent
    public static void onClientSetup(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent event) {
        // enqueueWork defers this block to the main thread, so the static receiver slots are
        // written there rather than on a parallel mod-loading worker.
        event.enqueueWork(() -> {
            // Server relation packets -> client store; relation actions are
            // sent back to the server.
            com.solvinix.network.town.TownRelationReceiver.set(new com.solvinix.network.town.TownRelationReceiver() {
                @Override public void onRelations(com.solvinix.network.town.BourgRelationsPacket msg) {
                    // Each callback forwards the packet unchanged to a static TownNet handler, and
                    // the anonymous receiver keeps no state of its own.
                    com.solvinix.client.town.TownNet.onRelations(msg);
                }
                @Override public void onInvite(com.solvinix.network.town.BourgInvitePacket msg) {
                    com.solvinix.client.town.TownNet.onInvite(msg);
                }
            });
            // The action arrives as an int and is narrowed to a byte for the packet, so only its
            // low eight bits reach the server; values above 127 wrap to negatives, for example 200
            // becomes -56.
            com.solvinix.client.town.TownRelationsClient.install((my, other, action) ->
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new com.solvinix.network.town.BourgRelationActionPacket(
                                    my, other, (byte) action)));

            // Rivalry packets -> client store; rivalry actions are sent back
            // to the server.
            com.solvinix.network.town.TownRivalReceiver.set(new com.solvinix.network.town.TownRivalReceiver() {
                @Override public void onJoute(com.solvinix.network.town.BourgJoutePacket msg) {
                    com.solvinix.client.town.TownNet.onJoute(msg);
                }
                @Override public void onTrophies(com.solvinix.network.town.BourgTrophiesPacket msg) {
                    com.solvinix.client.town.TownNet.onTrophies(msg);
                }
                @Override public void onRivalry(com.solvinix.network.town.BourgRivalryPacket msg) {
                    com.solvinix.client.town.TownNet.onRivalry(msg);
                }
            });
            // Same pattern as the relation sender: action and sub are both narrowed to bytes,
            // while bourgId, other, ref and when are passed through as given.
            com.solvinix.client.town.TownRivalClient.install((bourgId, action, other, ref, when, sub) ->
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new com.solvinix.network.town.BourgRivalActionPacket(
                                    bourgId, (byte) action, other, ref, when, (byte) sub)));

            // Garrison packets -> client store.
            com.solvinix.network.town.TownGarrisonReceiver.set(new com.solvinix.network.town.TownGarrisonReceiver() {
                @Override public void onGarrison(com.solvinix.network.town.BourgGarrisonPacket msg) {
                    // Garrison packets go straight to TownGarrisonClient rather than through
                    // TownNet.
                    com.solvinix.client.town.TownGarrisonClient.onGarrison(msg);
                }
                @Override public void onPage(com.solvinix.network.town.BourgGarrisonPagePacket msg) {
                    com.solvinix.client.town.TownGarrisonClient.onPage(msg);
                }
            });
        });

        // Register the town screen into the Hud menu ("Mon village" button).
        event.enqueueWork(() -> com.solvinix.client.Hud.registerExtra("Communaute", "⌂ Mon village", com.solvinix.client.town.MyVillageScreen::new));

        // Letter marks + board handoff -> client stores.
        event.enqueueWork(() -> {
            com.solvinix.network.town.TownLetterReceiver.set(new com.solvinix.network.town.TownLetterReceiver() {
                @Override public void onMarks(com.solvinix.network.town.BourgLetterMarksPacket msg) {
                    // Letter marks and board-open packets are routed to TownNet, like the relation
                    // and rivalry packets.
                    com.solvinix.client.town.TownNet.onLetterMarks(msg);
                }
                @Override public void onBoard(com.solvinix.network.town.OpenBoardPacket msg) {
                    com.solvinix.client.town.TownNet.onOpenBoard(msg);
                }
            });
        });
    }

    /** Letter decoration, registered on the paper item. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onItemDecorations(net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent event) {
        // The decoration is registered for the whole paper item, so TownLetterClient::decorate is
        // invoked for every paper stack rendered with item decorations.
        event.register(net.minecraft.world.item.Items.PAPER,
                com.solvinix.client.town.TownLetterClient::decorate);
    }
}
