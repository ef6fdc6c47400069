// Stand-in for NeoForge's AddPackFindersEvent (not the real class): posted on the mod bus while
// the resource and data pack lists are built. There are no packs here: added packs are recorded.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final List<ResourceLocation> added = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() { return packType; }

    /** Adds a pack shipped inside the mod at the given path. */
    public void addPackFinders(ResourceLocation packLocation, PackType packType, Component packNameDisplay,
            PackSource packSource, boolean alwaysActive, Pack.Position packPosition) {
        // Only the location is recorded here, and every other argument is ignored, packType too,
        // where NeoForge adds the pack only when packType matches getPackType.
        added.add(packLocation);
    }

    /** The packs added so far. */
    public List<ResourceLocation> getAddedPacks() { return added; }
}
