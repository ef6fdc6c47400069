package com.solvinix.client.armorskin;

import com.solvinix.client.GuiEntity;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * === MANNEQUIN : l'aperçu d'un skin d'armure ===
 *
 * Le joueur local, habillé le temps du rendu d'une armure de la matière
 * choisie et du skin à essayer, puis restauré.
 */
public final class ArmorMannequin {
    /** Libellés des matières, dans l'ordre de SETS. */
    public static final String[] MATERIAL_LABELS = {
        "Cuir", "Maille", "Fer", "Or", "Diamant", "Netherite",
    };

    /** Bottes → casque, par matière — l'ordre des emplacements d'armure. */
    private static final Item[][] SETS = {
        {Items.LEATHER_BOOTS,   Items.LEATHER_LEGGINGS,   Items.LEATHER_CHESTPLATE,   Items.LEATHER_HELMET},
        {Items.CHAINMAIL_BOOTS, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_HELMET},
        {Items.IRON_BOOTS,      Items.IRON_LEGGINGS,      Items.IRON_CHESTPLATE,      Items.IRON_HELMET},
        {Items.GOLDEN_BOOTS,    Items.GOLDEN_LEGGINGS,    Items.GOLDEN_CHESTPLATE,    Items.GOLDEN_HELMET},
        {Items.DIAMOND_BOOTS,   Items.DIAMOND_LEGGINGS,   Items.DIAMOND_CHESTPLATE,   Items.DIAMOND_HELMET},
        {Items.NETHERITE_BOOTS, Items.NETHERITE_LEGGINGS, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_HELMET},
    };

    private ArmorMannequin() {}

    /** Mannequin immobile (sans marche). */
    public static void render(GuiGraphics g, int cx, int cy, int size, float yaw, String skinId, int material) {
        render(g, cx, cy, size, yaw, skinId, material, false);
    }

    /**
     * Rend le mannequin portant le skin {@code skinId} à {@code material}
     * (index dans {@link #MATERIAL_LABELS}). {@code walking} marche sur place
     * (via {@link GuiEntity#setWalk}).
     */
    public static void render(GuiGraphics g, int cx, int cy, int size, float yaw,
            String skinId, int material, boolean walking) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // State is captured before any change, and the finally block restores it even if drawing
        // throws.
        var saved = new Saved(player);
        try {
            // floorMod wraps any index: -1 gives 5 (Netherite) and 6 gives 0 (Cuir).
            draw(g, cx, cy, size, yaw, skinId, SETS[Math.floorMod(material, SETS.length)], walking, player, saved);
        } finally {
            saved.restore(player); // l'état du joueur est toujours restauré
        }
    }

    private static void draw(GuiGraphics g, int cx, int cy, int size, float yaw,
            String skinId, Item[] set, boolean walking, LocalPlayer player, Saved saved) {
        // Marcher = cycle de jambes basé sur l'horloge.
        if (walking) saved.walk = GuiEntity.setWalk(player,
            Util.getMillis() % 1_000_000L / 50.0f * 0.85f, 0.85f);
        // Armure de la matière choisie, mains vides.
        NonNullList<ItemStack> armor = player.getInventory().armor;
        // Armor slots are filled boots first, matching SETS. Any extra slot is emptied.
        for (int i = 0; i < armor.size(); i++) {
            armor.set(i, i < set.length ? new ItemStack(set[i]) : ItemStack.EMPTY);
        }
        // Held items are cleared so the mannequin shows empty hands.
        player.getInventory().items.set(saved.sel, ItemStack.EMPTY);
        player.getInventory().offhand.set(0, ItemStack.EMPTY);
        // Skin en aperçu, retiré dans restore().
        ArmorSkinRender.setPreview(player, skinId);
        // Both current and previous rotations are set, so interpolation has no old angle to blend
        // in. Yaw 0 faces the viewer.
        float ang = 180 + yaw;
        player.yBodyRot = ang;
        player.yBodyRotO = ang;
        player.setYRot(ang);
        player.setXRot(0);
        player.yHeadRot = ang;
        player.yHeadRotO = ang;
        // The model is rotated half a turn about Z for GUI space, plus a 0.12 rad camera tilt.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cam = new Quaternionf().rotateX(0.12f);
        pose.mul(cam);
        InventoryScreen.renderEntityInInventory(g, cx, cy, size, new Vector3f(0.0f, 0.0f, 0.0f), pose, cam, player);
    }

    /** État du joueur local, restauré après CHAQUE rendu. */
    private static final class Saved {
        /**
         * These hold the same ItemStack objects that restore() puts back.
         */
        final ItemStack[] armor;
        final int sel;
        final ItemStack main;
        final ItemStack off;
        final float bodyRot, bodyRotO, yRot, xRot, headRot, headRotO;
        float[] walk;

        Saved(LocalPlayer player) {
            NonNullList<ItemStack> a = player.getInventory().armor;
            armor = new ItemStack[a.size()];
            for (int i = 0; i < armor.length; i++) armor[i] = a.get(i);
            sel = player.getInventory().selected;
            main = player.getInventory().items.get(sel);
            off = player.getInventory().offhand.get(0);
            bodyRot = player.yBodyRot;
            bodyRotO = player.yBodyRotO;
            yRot = player.getYRot();
            xRot = player.getXRot();
            headRot = player.yHeadRot;
            headRotO = player.yHeadRotO;
        }

        void restore(LocalPlayer player) {
            GuiEntity.restoreWalk(player, walk);
            ArmorSkinRender.setPreview(player, null);
            NonNullList<ItemStack> a = player.getInventory().armor;
            for (int i = 0; i < armor.length; i++) a.set(i, armor[i]);
            player.getInventory().items.set(sel, main);
            player.getInventory().offhand.set(0, off);
            player.yBodyRot = bodyRot;
            player.yBodyRotO = bodyRotO;
            player.setYRot(yRot);
            player.setXRot(xRot);
            player.yHeadRot = headRot;
            player.yHeadRotO = headRotO;
        }
    }
}
