// Stand-in for NeoForge's PermissionAPI (not the real class): resolves permission nodes through
// the handler in use. initializePermissionAPI (the host calls it when the server starts) posts
// PermissionGatherEvent.Handler and .Nodes on NeoForge.EVENT_BUS, then uses the handler a mod
// registered (the last one registered), else the default handler (each node's default resolver).
package net.neoforged.neoforge.server.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.handler.DefaultPermissionHandler;
import net.neoforged.neoforge.server.permission.handler.IPermissionHandler;
import net.neoforged.neoforge.server.permission.handler.IPermissionHandlerFactory;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private PermissionAPI() {}

    private static IPermissionHandler activeHandler;

    /** The id of the handler in use, or null before initializePermissionAPI. */
    public static ResourceLocation getActivePermissionHandler() {
        return activeHandler == null ? null : activeHandler.getIdentifier();
    }

    /** The nodes known to the handler in use. */
    public static Collection<PermissionNode<?>> getRegisteredNodes() {
        return activeHandler == null ? List.of() : activeHandler.getRegisteredNodes();
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (activeHandler == null) {
            return node.getDefaultResolver().resolve(player, player.getUUID(), context);
        }
        if (!activeHandler.getRegisteredNodes().contains(node)) {
            throw new IllegalStateException("Permission node " + node.getNodeName() + " was not registered");
        }
        return activeHandler.getPermission(player, node, context);
    }

    /** Host hook, at server start: gathers handlers and nodes, then picks the handler in use. */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Handler handlers = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Handler());
        PermissionGatherEvent.Nodes nodes = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        List<PermissionNode<?>> all = new ArrayList<>(nodes.getNodes());
        IPermissionHandlerFactory chosen = null;
        for (Map.Entry<ResourceLocation, IPermissionHandlerFactory> e
                : handlers.getAvailablePermissionHandlerFactories().entrySet()) {
            // The last non-default factory gathered wins, unlike NeoForge, which uses the handler
            // named in its server config and falls back to the default handler when that id was
            // not gathered.
            if (!e.getKey().equals(DefaultPermissionHandler.IDENTIFIER)) chosen = e.getValue();
        }
        activeHandler = chosen != null ? chosen.create(all) : new DefaultPermissionHandler(all);
    }
}
