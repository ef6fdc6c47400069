// Stand-in for NeoForge's ItemFishedEvent (not the real class): posted when a player reels in a
// catch; the drops are the caught stacks.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    private final List<ItemStack> drops;
    private final Entity hook;

    /**
     * Takes no rod damage, unlike NeoForge's, which offers damageRodBy and getRodDamage.
     */
    public ItemFishedEvent(Player player, List<ItemStack> drops, Entity hook) {
        super(player);
        this.drops = drops;
        this.hook = hook;
    }

    public List<ItemStack> getDrops() { return drops; }

    /** The fishing hook that caught the drops. */
    public Entity getHookEntity() { return hook; }
}
