// Stand-in for NeoForge's DefaultPermissionHandler (not the real class): the built-in handler,
// which answers every node with the node's own default resolver.
package net.neoforged.neoforge.server.permission.handler;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class DefaultPermissionHandler implements IPermissionHandler {
    public static final ResourceLocation IDENTIFIER = ResourceLocation.fromNamespaceAndPath("neoforge", "default_handler");

    private final Set<PermissionNode<?>> nodes;

    public DefaultPermissionHandler(Collection<PermissionNode<?>> nodes) {
        this.nodes = Collections.unmodifiableSet(new LinkedHashSet<>(nodes));
    }

    @Override
    public ResourceLocation getIdentifier() { return IDENTIFIER; }

    @Override
    public Set<PermissionNode<?>> getRegisteredNodes() { return nodes; }

    @Override
    public <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }

    @Override
    public <T> T getOfflinePermission(UUID player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        return node.getDefaultResolver().resolve(null, player, context);
    }
}
