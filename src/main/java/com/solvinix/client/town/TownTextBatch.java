/*
 * Collects text vertices per render type into at most 16 open builders and draws them in slot
 * order at endBatch. Repeated requests for a type that can consolidate geometry reuse its builder.
 * A repeated type that cannot consolidate, or a seventeenth type, flushes the batch first, so the
 * earlier geometry is drawn before the new geometry.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * The text-path {@link MultiBufferSource}.
 *
 * Draws its runs immediately at {@link #endBatch()} instead of deferring to Minecraft's batch.
 */
final class TownTextBatch implements MultiBufferSource {

    private static final int MAX_TYPES = 16;
    private final RenderType[] types = new RenderType[MAX_TYPES];
    private final BufferBuilder[] builders = new BufferBuilder[MAX_TYPES];
    /**
     * Each slot's memory outlives the batch: it is allocated once at 4096 bytes, then reused by
     * every later builder in that slot.
     */
    private final ByteBufferBuilder[] memory = new ByteBufferBuilder[MAX_TYPES];
    private int count;

    @Override public VertexConsumer getBuffer(RenderType type) {
        for (int i = 0; i < count; i++) {
            if (types[i].equals(type)) {
                if (type.canConsolidateConsecutiveGeometry()) return builders[i];
                endBatch(); // cannot merge: draw the queue in order, then reopen
                break;
            }
        }
        // After a flush count is 0, so the new builder lands in slot 0.
        if (count == MAX_TYPES) endBatch();
        if (memory[count] == null) memory[count] = new ByteBufferBuilder(4096);
        types[count] = type;
        builders[count] = new BufferBuilder(memory[count], type.mode(), type.format());
        return builders[count++];
    }

    void endBatch() {
        if (count == 0) return;
        try {
            for (int i = 0; i < count; i++) {
                RenderType type = types[i];
                MeshData mesh = builders[i].build();
                types[i] = null; // drawing may re-enter; leave the batch in a clean state first
                builders[i] = null;
                // A build with no vertices yields no mesh and is skipped.
                if (mesh != null) {
                    if (type.sortOnUpload()) mesh.sortQuads(memory[i], RenderSystem.getVertexSorting());
                    type.draw(mesh);
                }
            }
        } finally {
            // Runs even if a draw throws, so the next getBuffer starts from an empty batch.
            java.util.Arrays.fill(types, null);
            java.util.Arrays.fill(builders, null);
            count = 0;
        }
    }
}
