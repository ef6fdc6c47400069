package com.solvinix.client.mount;

import com.solvinix.client.companion.CompanionPreview;
import com.solvinix.client.companion.CompanionTextures;
import com.solvinix.client.companion.species.Cheval;
import com.solvinix.client.companion.species.Species;
import com.solvinix.mount.MountCatalog;
import com.solvinix.mount.MountKind;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Entity-less GUI preview of a mount: a thin wrapper over {@link CompanionPreview#renderBaked} with the
 * mount's species and baked look. Null-safe: a kind with no species or texture renders nothing.
 */
public final class MountPreview {
    private MountPreview() {}

    /** Draw the mount of {@code k}; the look comes from the kind alone. */
    public static void render(GuiGraphics g, int cx, int cy, int size, float yaw, MountKind k, String coat, float animTime) {
        if (k == null) return;
        Species sp = MountVisual.speciesOf(k);
        com.solvinix.client.mount.HorseLook look = HorseLooks.of(k);
        CompanionTextures.Baked baked = MountVisual.texture(sp, look);
        if (sp != null && baked != null) {
            // Every mount species must be a Cheval, or this cast throws.
            var ch = (com.solvinix.client.companion.species.Cheval) sp;
            // Show the look's tack on the preview.
            ch.tackMask = look.tack;
            ch.hideLien = true;
            try {
                // Seeding from the lookId hash keeps the animation stable for the same look across
                // frames.
                CompanionPreview.renderBaked(g, cx, cy, size, yaw, sp, baked, look.lookId.hashCode(), animTime);
            } finally {
                // In finally, so a failed draw still restores the shared species for entities and
                // other previews.
                MountVisual.resetHorse(ch); // the species instance is shared — undo the preview settings
            }
        }
    }

    /**
     * Draw the mount of a {@link com.solvinix.mount.MountCatalog} entry, with the entry's coat. An unknown
     * entry renders nothing.
     */
    public static void renderEntry(GuiGraphics g, int cx, int cy, int size, float yaw, String entryId, float animTime) {
        MountCatalog.Entry e = MountCatalog.entry(entryId);
        if (e != null) render(g, cx, cy, size, yaw, e.kind(), e.coat(), animTime);
    }
}
