// Stand-in for Minecraft's BucketItem (not the real class): a bucket.
package net.minecraft.world.item;

public class BucketItem extends Item {
    /**
     * Takes no fluid, unlike Minecraft.
     */
    public BucketItem(Properties properties) {
        super(properties);
    }
}
