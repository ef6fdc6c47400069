package com.solvinix.client.compat.sodium;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;

import org.lwjgl.system.MemoryStack;

/**
 * Ecriture BULK de vertices deja prepares en memoire native : le buffer
 * complet est pousse dans le consommateur Sodium via l'API
 * VertexBufferWriter.push(MemoryStack, ptr, count, format).
 */
public final class SodiumBulk {
    private SodiumBulk() {}

    /** true si la cible accepte l'ecriture bulk de Sodium. */
    public static boolean accepts(VertexConsumer consumer) {
        // A null from tryOf means the consumer offers no Sodium bulk writer, so push and pushText
        // must not be used on it.
        return VertexBufferWriter.tryOf(consumer) != null;
    }

    /**
     * Ecriture BULK de texte au format POSITION_COLOR_TEX_LIGHTMAP (sans
     * normale). A n'appeler que si {@link #accepts} est vrai.
     */
    public static void pushText(VertexConsumer consumer, long ptr, int count) {
        // of() is called without a check, so accepts must already have returned true for this
        // consumer.
        VertexBufferWriter writer = VertexBufferWriter.of(consumer);
        // The MemoryStack frame is popped when the try block ends, including when push throws.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // ptr must point to count vertices already laid out in exactly this format. A
            // mismatched format makes the bytes be read wrongly.
            writer.push(stack, ptr, count, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
        }
    }

    /**
     * Ecriture BULK au format entite NEW_ENTITY. A n'appeler que si
     * {@link #accepts} est vrai.
     */
    public static void push(VertexConsumer consumer, long ptr, int count) {
        VertexBufferWriter writer = VertexBufferWriter.of(consumer);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            writer.push(stack, ptr, count, DefaultVertexFormat.NEW_ENTITY);
        }
    }
}
