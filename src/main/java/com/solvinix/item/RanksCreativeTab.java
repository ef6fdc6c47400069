package com.solvinix.item;

import com.solvinix.town.anim.AnimBlocks;
import com.solvinix.town.anim.AnimPostItem;
import com.solvinix.town.anim.AnimPresets;
import com.solvinix.town.anim.AnimStations;
import com.solvinix.town.mast.MastBlocks;

import java.util.LinkedHashSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Onglet créatif "Ranks" — items + blocs du mod, rangés à la main.
 *
 * <p>Les blocs des animateurs suivent l'ordre de {@link AnimPresets#ALL}.</p>
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
public final class RanksCreativeTab {
    private RanksCreativeTab() {}

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("ranks", "ranks");

    // ── ENREGISTREMENT ───────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        // The tab is registered in the same RegisterEvent as the items; the icon and contents are
        // only read later, through the supplier and displayItems.
        event.register(Registries.CREATIVE_MODE_TAB, helper -> helper.register(ID,
                CreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.ranks"))
                        .icon(RanksCreativeTab::icon)
                        .displayItems((params, out) -> fill(out))
                        .build()));
    }

    /** Icône : le bloc d'animateur, en repli la clef de vote, sinon une cloche. */
    private static ItemStack icon() {
        // Either item is null if its own registration did not run, so each is checked before a
        // stack is built; the bell always exists.
        if (AnimBlocks.item() != null) return new ItemStack(AnimBlocks.item());
        if (VoteKeyItem.get() != null) return new ItemStack(VoteKeyItem.get());
        return new ItemStack(Items.BELL);
    }

    private static void fill(CreativeModeTab.Output out) {
        // Autres blocs du mod (mât).
        if (MastBlocks.mastItem() != null) out.accept(new ItemStack(MastBlocks.mastItem()));
        // La clef de vote du mod.
        if (VoteKeyItem.get() != null) out.accept(new ItemStack(VoteKeyItem.get()));

        // Without the animator block no preset is listed, but the mast and the vote key above are
        // still shown.
        if (AnimBlocks.item() == null) return;

        // Les blocs des préréglages viennent de AnimPresets, dans l'ordre
        // de la liste. Les items déjà montrés ne sont pas répétés.
        LinkedHashSet<Item> blocks = new LinkedHashSet<>();
        // The set is seeded with the items already shown, so a station block equal to the mast or
        // the key is not shown twice.
        if (MastBlocks.mastItem() != null) blocks.add(MastBlocks.mastItem());
        if (VoteKeyItem.get() != null) blocks.add(VoteKeyItem.get());
        for (String preset : AnimPresets.ALL) {
            ItemStack st = AnimPostItem.create(preset, 1);
            if (st.isEmpty()) continue; // rien à montrer
            out.accept(st);

            // Seuls les préréglages de type 0 montrent leurs blocs de station.
            if (AnimPresets.typeOf(preset) != 0) continue;

            // Les blocs à placer à côté du tableau.
            for (Item it : AnimStations.of(preset).items()) {
                // Empty slots come back as null or air, and the animator block is never listed as
                // its own station.
                if (it == null || it == Items.AIR || it == AnimBlocks.item()) continue;
                // A false return means the item was already seen. Non-vanilla items are recorded
                // here too, so a later preset skips them at this check.
                if (!blocks.add(it)) continue;

                // On ne montre que le vanilla.
                if (!"minecraft".equals(BuiltInRegistries.ITEM.getKey(it).getNamespace())) {
                    continue;
                }
                out.accept(new ItemStack(it));
            }
        }
    }
}
