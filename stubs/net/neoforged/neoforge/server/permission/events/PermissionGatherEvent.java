// Stand-in for NeoForge's PermissionGatherEvent (not the real class): posted on NeoForge.EVENT_BUS
// by PermissionAPI.initializePermissionAPI: Handler collects handler factories, Nodes collects
// the permission nodes.
package net.neoforged.neoforge.server.permission.events;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.handler.IPermissionHandlerFactory;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    protected PermissionGatherEvent() {}

    public static class Handler extends PermissionGatherEvent {
        private final Map<ResourceLocation, IPermissionHandlerFactory> factories = new LinkedHashMap<>();

        /**
         * NeoForge's Handler starts with the default handler already registered under
         * DefaultPermissionHandler.IDENTIFIER, while this stub starts empty, so that identifier
         * can be added here without the overwrite error.
         */
        public Handler() {}

        public Map<ResourceLocation, IPermissionHandlerFactory> getAvailablePermissionHandlerFactories() {
            return Collections.unmodifiableMap(factories);
        }

        public void addPermissionHandler(ResourceLocation identifier, IPermissionHandlerFactory factory) {
            if (factories.containsKey(identifier)) {
                throw new IllegalArgumentException("Attempted to overwrite permission handler " + identifier);
            }
            factories.put(identifier, factory);
        }
    }

    public static class Nodes extends PermissionGatherEvent {
        private final Set<PermissionNode<?>> nodes = new LinkedHashSet<>();

        public Nodes() {}

        public Collection<PermissionNode<?>> getNodes() { return Collections.unmodifiableSet(nodes); }

        public void addNodes(PermissionNode<?>... toAdd) {
            for (PermissionNode<?> node : toAdd) {
                if (!nodes.add(node)) throw new IllegalArgumentException("Tried to register duplicate node: " + node.getNodeName());
            }
        }
    }
}
