// Stand-in for Minecraft's MultiBufferSource (not the real interface): hands out a vertex sink per
// render type. The immediate source keeps one BufferBuilder per type until endBatch, when the
// batch is "drawn" (which does nothing here).
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder shared) {
        return immediateWithBuffers(new LinkedHashMap<>(), shared);
    }

    static BufferSource immediateWithBuffers(Map<RenderType, ByteBufferBuilder> fixed, ByteBufferBuilder shared) {
        return new BufferSource(shared, fixed);
    }

    /** A source that batches vertices per render type until endBatch. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer, Map<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            BufferBuilder b = startedBuilders.get(type);
            if (b == null) {
                // Types may share the buffer at once here; Minecraft first ends the batch of the
                // last type using it.
                ByteBufferBuilder memory = fixedBuffers.getOrDefault(type, sharedBuffer);
                b = new BufferBuilder(memory, type.mode(), type.format());
                startedBuilders.put(type, b);
            }
            return b;
        }

        public void endBatch() {
            for (RenderType type : startedBuilders.keySet().toArray(new RenderType[0])) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder b = startedBuilders.remove(type);
            if (b == null) return;
            MeshData mesh = b.build();
            if (mesh != null) type.draw(mesh);
        }

        /**
         * Ends every batch, not only the last shared one as Minecraft does.
         */
        public void endLastBatch() {
            endBatch();
        }
    }
}
