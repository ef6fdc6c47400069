// Stand-in for Minecraft's BlockEntityRendererProvider (not the real interface): makes a block
// entity renderer from the renderer context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What a block entity renderer is made with. */
    class Context {
        private final BlockEntityRenderDispatcher dispatcher;
        private final Font font;

        /**
         * Minecraft's context also carries the entity model set and other renderers.
         */
        public Context(BlockEntityRenderDispatcher dispatcher, Font font) {
            this.dispatcher = dispatcher;
            this.font = font;
        }

        public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
            return dispatcher;
        }

        public Font getFont() {
            return font;
        }
    }
}
