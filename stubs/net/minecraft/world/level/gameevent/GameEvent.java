// Stand-in for Minecraft's GameEvent (not the real class): a kind of vibration-causing event.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class GameEvent {
    public static final Holder.Reference<GameEvent> BLOCK_CHANGE = register("block_change");
    public static final Holder.Reference<GameEvent> BLOCK_DESTROY = register("block_destroy");
    public static final Holder.Reference<GameEvent> BLOCK_PLACE = register("block_place");
    public static final Holder.Reference<GameEvent> FLUID_PICKUP = register("fluid_pickup");
    public static final Holder.Reference<GameEvent> FLUID_PLACE = register("fluid_place");

    /**
     * Events carry no notification radius here; Minecraft's GameEvent holds one, 16 blocks unless
     * registered otherwise.
     */
    private static Holder.Reference<GameEvent> register(String id) {
        return Registry.registerForHolder(BuiltInRegistries.<GameEvent>getOrCreate(net.minecraft.resources.ResourceKey.<GameEvent>createRegistryKey(ResourceLocation.withDefaultNamespace("game_event"))),
                ResourceLocation.withDefaultNamespace(id), new GameEvent());
    }
}
