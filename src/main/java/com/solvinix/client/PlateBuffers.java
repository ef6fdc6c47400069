package com.solvinix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Un {@link MultiBufferSource} dédié aux PLAQUES (cartes de compétence et de profil, têtes,
 * barres, aperçus 3D), distinct du buffer principal du jeu.
 *
 * <p>Ce buffer scelle ce qu'on y a écrit au moment de {@link #flush()}, sous le tri demandé
 * ({@link #keepSorted}) pour les types concernés.
 */
public final class PlateBuffers implements MultiBufferSource {

    /**
     * The single shared instance; pick() compares against it, and arm() and flush() act only on
     * it.
     */
    public static final PlateBuffers INSTANCE = new PlateBuffers();

    private PlateBuffers() {}

    /**
     * Les mémoires survivent d'une image à l'autre : les buffers, eux, non.
     */
    private final Map<RenderType, ByteBufferBuilder> memory = new LinkedHashMap<>();
    /**
     * Insertion order of these maps is the order in which types were first asked for since the
     * last flush, and flush() draws in that order.
     */
    private final Map<RenderType, BufferBuilder>     open   = new LinkedHashMap<>();
    /**
     * Set by arm() and cleared at the start of flush(). While false, pick() hands back whatever
     * source it was given.
     */
    private boolean armed;

    /** Les types de rendu scellés sous TRI (les translucides : caractères, particules…). */
    private static final Set<RenderType> SORTED = new HashSet<>();

    /**
     * Demande qu'un type de rendu soit scellé trié. Sans cela, les triangles s'empilent dans
     * l'ordre d'arrivée.
     */
    public static void keepSorted(RenderType type) { SORTED.add(type); }

    /**
     * L'interrupteur : tant que ce buffer est armé, la source principale du jeu est remplacée par
     * celui-ci ; toute autre source est rendue telle quelle.
     */
    public static MultiBufferSource pick(MultiBufferSource given) {
        // The test is by identity: only the game's own main buffer source is diverted, and any
        // other source passes through even while armed.
        return INSTANCE.armed && given == Minecraft.getInstance().renderBuffers().bufferSource() ? INSTANCE : given;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        BufferBuilder b = open.get(type);
        if (b == null) {
            ByteBufferBuilder mem = memory.get(type);
            if (mem == null) {
                // One growable byte store per render type. It is kept across frames and reused by
                // every later builder of that type.
                mem = new ByteBufferBuilder(8192);
                memory.put(type, mem);
            }
            // A fresh builder each time, because flush() and discard() empty the open map and
            // never keep a builder once it has been built.
            b = new BufferBuilder(mem, type.mode(), type.format());
            open.put(type, b);
        }
        return b;
    }

    /** Nettoie une éventuelle plaque oubliée, puis attend la suivante. */
    public static void arm() {
        // A plate left unflushed by an earlier arm() is built and closed here, so its vertices are
        // never drawn by the next flush().
        INSTANCE.discard();
        INSTANCE.armed = true;
    }

    /** Scelle et dessine toutes les plaques capturées, dans l'ordre d'apparition. */
    public static void flush() {
        PlateBuffers buffers = INSTANCE;
        // Disarmed before the early return, so pick() stops diverting even when nothing was
        // captured.
        buffers.armed = false;
        if (buffers.open.isEmpty()) return;
        // Les types triés partent d'abord, puis les non-triés, chacun dans l'ordre d'arrivée.
        try {
            for (Map.Entry<RenderType, BufferBuilder> e : buffers.open.entrySet()) {
                if (SORTED.contains(e.getKey())) buffers.draw(e.getKey(), e.getValue());
            }
            for (Map.Entry<RenderType, BufferBuilder> e : buffers.open.entrySet()) {
                if (!SORTED.contains(e.getKey())) buffers.draw(e.getKey(), e.getValue());
            }
        } finally {
            buffers.open.clear();   // jamais de builder non scellé entre deux plaques
        }
    }

    private void draw(RenderType type, BufferBuilder b) {
        // A builder with no vertices yields null, and nothing is drawn for that type.
        MeshData mesh = b.build();
        if (mesh == null) return;
        // Sorting needs both conditions: the type's own sort-on-upload flag and a keepSorted()
        // registration. It sorts inside that type's own memory.
        if (type.sortOnUpload() && SORTED.contains(type)) {
            mesh.sortQuads(memory.get(type), RenderSystem.getVertexSorting());
        }
        type.draw(mesh);
    }

    private void discard() {
        // Each leftover builder is built only to release its mesh. A builder that throws is
        // skipped, and the map is emptied anyway.
        for (BufferBuilder b : open.values()) {
            try {
                MeshData mesh = b.build();
                if (mesh != null) mesh.close();
            } catch (RuntimeException ignored) {
                // builder inutilisable : rien à détruire
            }
        }
        open.clear();
    }
}
