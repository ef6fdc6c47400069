// Stand-in for NeoForge's IPermissionHandler (not the real class): decides permission nodes for
// players. The one in use is picked by PermissionAPI (see there).
package net.neoforged.neoforge.server.permission.handler;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public interface IPermissionHandler {
    ResourceLocation getIdentifier();

    Set<PermissionNode<?>> getRegisteredNodes();

    <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context);

    <T> T getOfflinePermission(UUID player, PermissionNode<T> node, PermissionDynamicContext<?>... context);
}
