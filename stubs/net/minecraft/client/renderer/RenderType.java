// Stand-in for Minecraft's RenderType (not the real class): a named way of drawing (shader,
// texture, blending), one shared instance per name and texture so it can key maps. Setting up
// state and drawing do nothing here.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final boolean sortOnUpload;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, boolean sortOnUpload) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.sortOnUpload = sortOnUpload;
    }

    private static RenderType of(String name, ResourceLocation texture, boolean sortOnUpload) {
        String key = texture == null ? name : name + "[" + texture + "]";
        // Every type gets the entity vertex format and quads here, while Minecraft gives some
        // their own, such as text, gui and the armor glint.
        return TYPES.computeIfAbsent(key, k -> new RenderType(k, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, sortOnUpload));
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return of("entity_solid", texture, false);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return of("entity_cutout", texture, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull", texture, false);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent", texture, true);
    }

    public static RenderType entityShadow(ResourceLocation texture) {
        return of("entity_shadow", texture, false);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return of("item_entity_translucent_cull", texture, true);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return of("armor_cutout_no_cull", texture, false);
    }

    public static RenderType armorEntityGlint() {
        return of("armor_entity_glint", null, false);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return of("eyes", texture, false);
    }

    public static RenderType text(ResourceLocation texture) {
        return of("text", texture, false);
    }

    public static RenderType textBackground() {
        return of("text_background", null, false);
    }

    public static RenderType gui() {
        return of("gui", null, false);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public boolean canConsolidateConsecutiveGeometry() {
        return mode == VertexFormat.Mode.QUADS;
    }

    public void setupRenderState() {
    }

    public void clearRenderState() {
    }

    public void draw(MeshData mesh) {
        mesh.close();
    }

    @Override
    public String toString() {
        return name;
    }
}
