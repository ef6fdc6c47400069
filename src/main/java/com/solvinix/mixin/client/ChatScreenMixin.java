package com.solvinix.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.solvinix.client.PlayerProfileScreen;
import com.solvinix.client.PlayerQuickMenuScreen;
import com.solvinix.client.bomb.BombCardRenderer;
import com.solvinix.client.chat.ChatStyle;
import com.solvinix.client.chat.GradeCardRenderer;
import com.solvinix.client.chat.PlayerCardRenderer;
import com.solvinix.client.chat.PlayerCards;
import com.solvinix.client.loot.LootCardRenderer;
import com.solvinix.client.loot.LootPreviewScreen;
import com.solvinix.network.PlayerCardPacket;
import com.solvinix.social.BombLine;
import com.solvinix.social.ChatFormat;
import com.solvinix.social.LootLine;
import com.solvinix.social.PromoLine;

import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The chat screen. While ChatStyle is enabled the input box is widened and drawn by
 *  ChatStyle. Hover cards are shown for bomb, loot, grade promo and player-tagged
 *  styles; clicks on loot lines and player names open their own screens. */
@Mixin(ChatScreen.class)
public abstract class ChatScreenMixin extends Screen {

    protected ChatScreenMixin(net.minecraft.network.chat.Component title) { super(title); }

    @Shadow protected EditBox input;
    /** Refreshed after the input box is resized so the suggestions follow it. */
    @Shadow CommandSuggestions commandSuggestions;

    /** Widens the input box: starts at x 12, leaves a 40px right margin, at least 40 wide. */
    @Inject(method = "init", at = @At("TAIL"))
    private void ranks$layoutInput(CallbackInfo ci) {
        if (!ChatStyle.enabled() || input == null) return;
        int gutter = 12;       // left edge of the input box
        int margin = 40;       // right margin
        input.setX(gutter);
        // On a 320px-wide screen the box is 320 - 12 - 40 = 268 wide. Math.max keeps it at 40 on
        // very narrow screens.
        input.setWidth(Math.max(40, width - 12 - margin));
        // re-anchor the suggestions to the new input size
        if (commandSuggestions != null) commandSuggestions.updateCommandInfo();
    }

    /** Replaces the input box fill with ChatStyle's box while enabled. */
    @WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V"))
    private void ranks$inputBox(GuiGraphics g, int x0, int y0, int x1, int y1, int color, Operation<Void> orig) {
        // This wraps every fill call made in render, not only the input box one. With ChatStyle
        // off or no input box, each call goes to vanilla unchanged.
        if (!ChatStyle.enabled() || input == null) { orig.call(g, x0, y0, x1, y1, color); return; }
        ChatStyle.drawInputBox(g, font, x0, y0, x1, y1, color, input);
    }

    /** Hover cards: bomb, then loot, then grade promo, then player card; otherwise the
     *  vanilla tooltip. */
    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphics;renderComponentHoverEffect(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Style;II)V"))
    private void ranks$hoverCard(GuiGraphics g, Font font, Style style, int mx, int my, Operation<Void> orig) {
        // bomb and loot cards show regardless of ChatStyle
        int bomb = BombLine.fromStyle(style);
        // A negative index means the style is not a bomb line. The first card that matches
        // returns, so the vanilla tooltip is not drawn as well.
        if (bomb >= 0) { BombCardRenderer.render(g, font, bomb, mx, my, this.width, this.height); return; }
        LootLine.Loot loot = LootLine.fromStyle(style);
        if (loot != null) { LootCardRenderer.render(g, font, loot, mx, my, this.width, this.height); return; }
        PromoLine.Promo promo = ChatStyle.enabled()
                ? PromoLine.fromStyle(style) : null;
        if (promo != null) { GradeCardRenderer.render(g, font, promo, mx, my, this.width, this.height); return; }
        // A player card is shown only once its data is in PlayerCards. Otherwise this falls
        // through to the vanilla tooltip.
        var cardUuid = ChatStyle.enabled() ? ChatFormat.cardUuid(style) : null;
        if (cardUuid != null) {
            PlayerCardPacket card = PlayerCards.get(cardUuid);
            if (card != null) { PlayerCardRenderer.render(g, font, card, mx, my, this.width, this.height); return; }
        }
        orig.call(g, font, style, mx, my);
    }

    /** Left-click on a loot line opens the loot preview; other clicks go to vanilla. */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void ranks$clickLoot(double mx, double my, int button, CallbackInfoReturnable<Boolean> cir) {
        // Button 0 is the left button. minecraft can be null before the screen is initialised.
        if (button != 0 || minecraft == null) return;
        LootLine.Loot loot = LootLine.fromStyle(
                minecraft.gui.getChat().getClickedComponentStyleAt(mx, my));
        if (loot == null) return;
        LootPreviewScreen.open(loot);
        // Setting the return value cancels the rest of mouseClicked, so vanilla does not also
        // handle this click.
        cir.setReturnValue(true);
    }

    /** Right-click on a player-tagged chat name opens the quick menu for that player. */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void ranks$rightClickProfile(double mx, double my, int button, CallbackInfoReturnable<Boolean> cir) {
        // Button 1 is the right button.
        if (button != 1 || minecraft == null) return;
        Style s = minecraft.gui.getChat().getClickedComponentStyleAt(mx, my);
        java.util.UUID uuid = ChatFormat.cardUuid(s);
        if (uuid == null) return;
        // the menu needs a name: prefer the insertion unless it is an internal "ranks:" tag, else the hover text
        net.minecraft.network.chat.Component hover = s.getHoverEvent() != null
                ? s.getHoverEvent().getValue(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT) : null;
        String name = (s.getInsertion() != null && !s.getInsertion().startsWith("ranks:"))
                ? s.getInsertion() : PlayerProfileScreen.nameFromHover(hover);
        // The mouse position is truncated to whole pixels to place the menu.
        PlayerQuickMenuScreen.open(uuid, name, (int) mx, (int) my);
        cir.setReturnValue(true);
    }
}
