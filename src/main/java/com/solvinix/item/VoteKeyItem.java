/*
 * Registers one item, stackable to 64 and uncommon, on the mod event bus and keeps the registered
 * instance in a static field that get() hands out. get() returns null until the item registry
 * event has run, which is why the creative tab checks it before use. The tooltip is four fixed
 * lines built once as static components and appended in order each time the tooltip is drawn.
 */
package com.solvinix.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * La clef de vote : récompense d'un vote pour le serveur, à dépenser
 * dans la boutique. Empilable par 64.
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
public final class VoteKeyItem extends Item {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("ranks", "vote_key");
    /**
     * Same id as ID, in the text form.
     */
    public static final String ID_STRING = "ranks:vote_key";

    /**
     * Only assigned inside the registration lambda, so it stays null if the item registry event
     * has not fired yet.
     */
    private static VoteKeyItem ITEM;

    public static VoteKeyItem get() {
        return ITEM;
    }

    public VoteKeyItem(Properties props) {
        super(props);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
            List<Component> out, TooltipFlag flag) {
        // The four lines appear in this order; the TIP fields are initialised with the class,
        // before any instance exists, so they are never null here.
        out.add(TIP1);
        out.add(TIP2);
        out.add(TIP3);
        out.add(TIP4);
    }

    // ── LE TEXTE ─────────────────────────────────────────────────────────

    private static final Component TIP1 = Component.literal(
            "Recompense de ton vote pour le serveur. Merci !")
            .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC);
    private static final Component TIP2 = Component.literal("Clic gauche : consommer la clef")
            .withStyle(ChatFormatting.GREEN);
    private static final Component TIP3 = Component.literal("Accroupi + clic gauche : toutes tes clefs")
            .withStyle(ChatFormatting.GRAY);
    private static final Component TIP4 = Component.literal(
            "A depenser dans la Boutique \uD83D\uDDDD (touche R)")
            .withStyle(ChatFormatting.GRAY);

    // ── ENREGISTREMENT ───────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            // The item is created inside the registry callback so that it exists only once
            // registration actually happens.
            ITEM = new VoteKeyItem(new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON));
            helper.register(ID, ITEM);
        });
    }
}
