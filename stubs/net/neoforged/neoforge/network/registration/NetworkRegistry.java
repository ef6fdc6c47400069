// Stand-in for NeoForge's network registry (not the real class): the payload table filled by
// PayloadRegistrar (type id -> stream codec, client handler, server handler, version) and the
// delivery used by PacketDistributor. A delivered payload is encoded with its own stream codec into
// a RegistryFriendlyByteBuf over a netty buffer, decoded back, and the receiving side's handler
// runs at once; the work a server handler enqueues for a payload of the local client waits, as on
// the server thread, until the client's current step is over (runServerWork). Host hooks: setLocalPlayers (which server player is the local client's, and the
// client's own Player object); payloads for any other player are printed, not handled.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class NetworkRegistry {
    private NetworkRegistry() {}

    /** One registered payload type. A null handler means that side does not receive it. */
    public record Entry(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> clientHandler, IPayloadHandler<?> serverHandler, String version, boolean optional) {}

    private static final Map<ResourceLocation, Entry> PAYLOADS = new LinkedHashMap<>();

    private static ServerPlayer localServerPlayer;
    private static Player localClientPlayer;

    /**
     * Version and optional are only stored in the entry and nothing here compares them, unlike
     * NeoForge, which checks them with the other side when a connection is set up and refuses a
     * connection when a non-optional payload's version does not match.
     */
    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler,
            IPayloadHandler<T> serverHandler, String version, boolean optional) {
        Entry old = PAYLOADS.get(type.id());
        if (old != null && ((clientHandler != null && old.clientHandler() != null)
                || (serverHandler != null && old.serverHandler() != null))) {
            throw new IllegalStateException("Payload type " + type.id() + " is already registered");
        }
        Entry merged = old == null
                ? new Entry(type, codec, clientHandler, serverHandler, version, optional)
                : new Entry(type, codec, clientHandler != null ? clientHandler : old.clientHandler(),
                        serverHandler != null ? serverHandler : old.serverHandler(), version, optional);
        PAYLOADS.put(type.id(), merged);
    }

    /** Every registered payload type, by id, in order of registration. */
    public static synchronized Map<ResourceLocation, Entry> payloads() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(PAYLOADS));
    }

    /**
     * Host hook: the server player that is the local client's, and the client's own Player object
     * (the one its handlers see as ctx.player()). Null for either clears it.
     */
    public static synchronized void setLocalPlayers(ServerPlayer serverSide, Player clientSide) {
        localServerPlayer = serverSide;
        localClientPlayer = clientSide;
    }

    public static synchronized ServerPlayer localServerPlayer() { return localServerPlayer; }

    public static synchronized Player localClientPlayer() { return localClientPlayer; }

    /** Sends a payload from the server to one player. */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Entry entry = entry(payload);
        if (entry.clientHandler() == null) {
            throw new UnsupportedOperationException("Payload " + entry.type().id() + " may not be sent to the client");
        }
        if (target != null && target == localServerPlayer()) {
            deliver(entry, entry.clientHandler(), payload, localClientPlayer());
        } else if (target != null) {
            host.Out.line(target.getGameProfile().getName(), "payload " + entry.type().id());
        }
    }

    /** Sends a payload from the local client to the server, on behalf of the local server player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Entry entry = entry(payload);
        if (entry.serverHandler() == null) {
            throw new UnsupportedOperationException("Payload " + entry.type().id() + " may not be sent to the server");
        }
        ServerPlayer sender = localServerPlayer();
        // With no local server player set, the payload is dropped without error, unlike NeoForge,
        // where the client sends it over its connection to the server.
        if (sender != null) {
            deliver(entry, entry.serverHandler(), payload, sender);
        }
    }

    /** Server work enqueued by the local client's payloads, not yet run. */
    private static final java.util.ArrayDeque<Runnable> SERVER_WORK = new java.util.ArrayDeque<>();

    /** Host hook: runs the server work the local client's payloads enqueued (after each client step). */
    public static void runServerWork() {
        for (Runnable r; (r = nextWork()) != null; ) r.run();
    }

    private static synchronized Runnable nextWork() {
        return SERVER_WORK.poll();
    }

    private static synchronized void queueWork(Runnable r) {
        SERVER_WORK.add(r);
    }

    private static synchronized Entry entry(CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        Entry entry = PAYLOADS.get(id);
        if (entry == null) {
            throw new IllegalStateException("Payload " + id + " is not registered");
        }
        return entry;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(Entry entry, IPayloadHandler<?> handler, CustomPacketPayload payload, Player player) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        RegistryAccess registries = server == null ? null : server.registryAccess();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        StreamCodec codec = entry.codec();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + entry.type().id() + " left " + buf.readableBytes()
                    + " bytes unread after decoding");
        }
        ((IPayloadHandler) handler).handle(decoded, new Context(player));
    }

    /** The context a handler runs with: client work runs at once, server work waits for runServerWork. */
    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            if (player instanceof ServerPlayer) queueWork(task);
            else task.run();
            // The returned future is already complete even when the task has only been queued,
            // unlike NeoForge, whose future completes once the task has run on the game thread.
            return CompletableFuture.completedFuture(null);
        }
    }
}
