/*
 * Adds a line naming the equipped weapon skin and its rarity to item tooltips on the client,
 * colored by the rarity. An unknown or missing skin adds nothing.
 */
package com.solvinix.client.armorskin;

/** "Skin : Nom (rareté)" in the inventory tooltip. */
@net.neoforged.fml.common.EventBusSubscriber(modid = "ranks",
        value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class WeaponSkinTooltip {

    private WeaponSkinTooltip() {
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onTooltip(net.neoforged.neoforge.event.entity.player.ItemTooltipEvent event) {
        String id = WeaponSkinRender.skinOf(event.getItemStack());
        // byId can also return null for an id with no matching skin; in that case no line is
        // added.
        com.solvinix.data.ArmorSkins.Skin skin = id == null ? null : com.solvinix.data.WeaponSkins.byId(id);
        if (skin == null) {
            return;
        }
        net.minecraft.network.chat.Style style = net.minecraft.network.chat.Style.EMPTY
                .withColor(net.minecraft.network.chat.TextColor.fromRgb(skin.rarity().color()));
        // right under the item name (index 1)
        int at = Math.min(1, event.getToolTip().size());
        // With an empty tooltip, at is 0, so the line goes first instead of raising an index
        // error.
        event.getToolTip().add(at, net.minecraft.network.chat.Component
                .literal("\u2726 Skin : " + skin.name() + " (" + skin.rarity().displayName() + ")")
                .withStyle(style));
    }
}
