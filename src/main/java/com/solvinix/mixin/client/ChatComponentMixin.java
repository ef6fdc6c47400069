/*
 * Routes the HUD chat's per-line drawing into ChatPasses so it can be drawn in batched passes. At
 * the start of render the loot icon count restarts. The hovered-line query then arms ChatPasses
 * with the wrapped lines, scroll position, page size, hover index and focus. After that, each
 * line's background fills, tag icon and text are recorded instead of drawn. At the queue-size
 * call, which comes right after the lines, the recordings are flushed while the chat's pose still
 * applies. Every wrap checks ChatPasses.active() first, so an unarmed batcher leaves vanilla
 * drawing directly.
 */
package com.solvinix.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.solvinix.client.chat.ChatPasses;
import com.solvinix.client.chat.ChatStyle;
import com.solvinix.client.loot.LootChatIcons;

import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The chat lines of the HUD chat box. Each frame starts the loot icon count, then the line
 * backgrounds, the tag icon and the line text are handed to {@link ChatPasses}, which draws them
 * in batched passes (with the ChatStyle backgrounds, head tiles and loot icons) before the chat's
 * pose is popped. When ChatPasses is not armed every call goes to vanilla unchanged.
 */
@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {
    // the queue indicator follows the message lines: everything before it belongs to a line
    private static final String QUEUE = "Lnet/minecraft/client/multiplayer/chat/ChatListener;queueSize()J";

    /**
     * Vanilla's wrapped lines, scroll offset and page size are read only when arming the batcher,
     * so it sees the same visible window that vanilla draws.
     */
    @Shadow @Final private List<GuiMessage.Line> trimmedMessages;
    @Shadow private int chatScrollbarPos;

    @Shadow public abstract int getLinesPerPage();

    /** Once per frame, before any loot icon is drawn. */
    @Inject(method = "render", at = @At("HEAD"))
    private void ranks$lootFrame(GuiGraphics g, int tickCount, int mouseX, int mouseY, boolean focused,
            CallbackInfo ci) {
        // Runs at the head of render, before ChatPasses is armed, so the loot icon count restarts
        // on every frame.
        LootChatIcons.beginFrame();
    }

    /** Arms the batcher once vanilla knows which message the mouse is over (-1 for none). */
    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/ChatComponent;getMessageEndIndexAt(DD)I"))
    private int ranks$beginPasses(int hovered, @Local(argsOnly = true) GuiGraphics g,
            @Local(argsOnly = true) boolean focused) {
        ChatPasses.begin(g, trimmedMessages, chatScrollbarPos, getLinesPerPage(), hovered, focused);
        // The hovered index is returned unchanged; this hook only uses the moment at which vanilla
        // computes it.
        return hovered;
    }

    /** Line backgrounds: recorded with their line. With ChatStyle off the line is not passed,
     *  so the recorded call replays the vanilla fill. */
    @WrapOperation(method = "render", slice = @Slice(to = @At(value = "INVOKE", target = QUEUE)),
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V"))
    private void ranks$lineFill(GuiGraphics g, int x1, int y1, int x2, int y2, int color, Operation<Void> op,
            @Local GuiMessage.Line line) {
        // The slice ends at the queue call, so only fills before it, the line backgrounds, are
        // captured; fills after it are not wrapped and draw as vanilla.
        if (!ChatPasses.active()) { op.call(g, x1, y1, x2, y2, color); return; }
        // Null in place of the line signals ChatStyle off, so ChatPasses replays op with the
        // vanilla colour rather than a styled background.
        ChatPasses.fill(ChatStyle.enabled() ? line : null, x1, y1, x2, y2, color, op);
    }

    /** The tag icon of the hovered line, queued so it lands after the backgrounds. */
    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/ChatComponent;drawTagIcon(Lnet/minecraft/client/gui/GuiGraphics;IILnet/minecraft/client/GuiMessageTag$Icon;)V"))
    private void ranks$tagIcon(ChatComponent self, GuiGraphics g, int left, int bottom, GuiMessageTag.Icon icon,
            Operation<Void> op) {
        if (!ChatPasses.active()) { op.call(self, g, left, bottom, icon); return; }
        // There is no slice here, so every tag icon call in render is handed over while the
        // batcher is armed.
        ChatPasses.tagIcon(self, left, bottom, icon, op);
    }

    /** Line text: recorded for the shared text pass. */
    @WrapOperation(method = "render", slice = @Slice(to = @At(value = "INVOKE", target = QUEUE)),
            at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;III)I"))
    private int ranks$lineText(GuiGraphics g, Font font, FormattedCharSequence seq, int x, int y, int color,
            Operation<Integer> op) {
        if (!ChatPasses.active()) return op.call(g, font, seq, x, y, color);
        // The text is only recorded, and nothing is drawn until flush. For example, x 4 with a
        // width of 30 answers 34.
        ChatPasses.text(font, seq, x, y, color);
        // drawString answers the x where the text ends; the chat does not read it
        return x + font.width(seq);
    }

    /** Draws what the lines recorded, still under the chat's pose. Does nothing when unarmed. */
    @Inject(method = "render", at = @At(value = "INVOKE", target = QUEUE))
    private void ranks$flushPasses(GuiGraphics g, int tickCount, int mouseX, int mouseY, boolean focused,
            CallbackInfo ci) {
        // Sits at the same call that ends the fill and text slices, so every recorded line is
        // drawn before the queue indicator and before the pose is popped.
        ChatPasses.flush();
    }
}
