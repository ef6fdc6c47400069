// Stand-in for Minecraft's ChatType (not the real class): the kind of a chat message, by registry key.
package net.minecraft.network.chat;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only a translation key, unlike Minecraft's ChatType, which holds decorations for chat and
 * for narration.
 */
public record ChatType(String translationKey) {
    public static final ResourceKey<ChatType> CHAT = key("chat");
    public static final ResourceKey<ChatType> SAY_COMMAND = key("say_command");
    public static final ResourceKey<ChatType> MSG_COMMAND_INCOMING = key("msg_command_incoming");
    public static final ResourceKey<ChatType> MSG_COMMAND_OUTGOING = key("msg_command_outgoing");
    public static final ResourceKey<ChatType> TEAM_MSG_COMMAND_INCOMING = key("team_msg_command_incoming");
    public static final ResourceKey<ChatType> TEAM_MSG_COMMAND_OUTGOING = key("team_msg_command_outgoing");
    public static final ResourceKey<ChatType> EMOTE_COMMAND = key("emote_command");

    private static ResourceKey<ChatType> key(String name) {
        return ResourceKey.create(Registries.CHAT_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** A chat type bound to the sender's name (and the target's, for private messages). */
    public record Bound(Holder<ChatType> chatType, Component name, Optional<Component> targetName) {}
}
