package com.solvinix.client.armorskin;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.live.EventLiveClient;
import com.solvinix.data.ArmorSkins;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** Qui porte quel skin, en rendu client. */
public final class ArmorSkinRender {
    /** Preview : force un id sur une entite, prioritaire sur le skin du joueur. */
    private static final Map<LivingEntity, String> PREVIEW = new WeakHashMap<>();

    private ArmorSkinRender() {
    }

    /** {@code skinId} null ou vide efface la preview. */
    public static void setPreview(LivingEntity entity, String skinId) {
        // The map holds its entities weakly, so a preview whose entity is no longer referenced
        // goes away without a call here.
        if (skinId == null || skinId.isEmpty()) PREVIEW.remove(entity);
        else PREVIEW.put(entity, skinId);
    }

    /**
     * L'id du skin a appliquer a cette piece sur cette entite, ou {@code null} : pas d'armure,
     * joueur masque, piece a rendu client propre, ou aucun skin valide.
     */
    public static String skinFor(LivingEntity entity, ItemStack stack) {
        // A null entity gives null, but the stack is dereferenced unchecked and must not be null.
        if (entity == null || !(stack.getItem() instanceof ArmorItem)) return null;
        // Joueur masque, ou piece qui gere son propre rendu client : pas de skin.
        if (entity instanceof Player mp && EventLiveClient.masked(mp.getUUID())) return null;
        // Any item with its own client extensions keeps its own look.
        if (!(IClientItemExtensions.of(stack) == IClientItemExtensions.DEFAULT)) return null;

        // A preview wins over the player's own skin. Other entities only get a skin through a
        // preview.
        String id = PREVIEW.get(entity);
        if (id == null && entity instanceof Player p) id = ClientRankData.getPlayerArmorSkin(p.getUUID());
        // An id that ArmorSkins does not know yields null, so callers only ever see known ids.
        if (id == null || id.isEmpty() || ArmorSkins.byId(id) == null) return null;
        return id;
    }
}
