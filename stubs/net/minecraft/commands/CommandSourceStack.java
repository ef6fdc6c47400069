// Stand-in for Minecraft's CommandSourceStack (not the real class): who runs a command, where, with
// which permission level, and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY =
            new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    public final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withSource(CommandSource s) {
        return new CommandSourceStack(s, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withEntity(Entity e) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, e.getName().getString(),
                e.getDisplayName(), server, e, silent);
    }

    public CommandSourceStack withPosition(Vec3 pos) {
        return new CommandSourceStack(source, pos, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withRotation(Vec2 rot) {
        return new CommandSourceStack(source, worldPosition, rot, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withLevel(ServerLevel l) {
        return new CommandSourceStack(source, worldPosition, rotation, l, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, true);
    }

    public CommandSourceStack withPermission(int perm) {
        return new CommandSourceStack(source, worldPosition, rotation, level, perm, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withMaximumPermission(int perm) { return perm <= permissionLevel ? this : withPermission(perm); }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public Vec3 getPosition() { return worldPosition; }

    public Vec2 getRotation() { return rotation; }

    public ServerLevel getLevel() { return level; }

    public MinecraftServer getServer() { return server; }

    public String getTextName() { return textName; }

    public Component getDisplayName() { return displayName; }

    public Entity getEntity() { return entity; }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    public boolean isPlayer() { return entity instanceof ServerPlayer; }

    public boolean isSilent() { return silent; }

    public RegistryAccess registryAccess() { return server.registryAccess(); }

    /** Feedback to the source; if broadcastToAdmins, operators also see it as "[Name: message]". */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        boolean toSource = source.acceptsSuccess() && !silent;
        boolean toAdmins = broadcastToAdmins && source.shouldInformAdmins() && !silent;
        if (!toSource && !toAdmins) return;
        Component c = message.get();
        if (toSource) source.sendSystemMessage(c);
        if (toAdmins && server != null) {
            Component line = Component.translatableWithFallback("chat.type.admin", "[%s: %s]", displayName, c)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            // This stub always tells operators and logs to the server, unlike Minecraft, which
            // checks the sendCommandFeedback game rule before the first and logAdminCommands
            // before the second.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p != source && server.getPlayerList().isOp(p.getGameProfile())) p.sendSystemMessage(line);
            }
            if (source != server) server.sendSystemMessage(line);
        }
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure() && !silent) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }
    }

    public void sendSystemMessage(Component message) {
        // A silent stack drops the message here; Minecraft sends it whether or not the stack is
        // silent.
        if (silent) return;
        ServerPlayer p = getPlayer();
        if (p != null) p.sendSystemMessage(message);
        else source.sendSystemMessage(message);
    }

    @Override public Collection<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        if (server != null) for (ServerPlayer p : server.getPlayerList().getPlayers()) names.add(p.getGameProfile().getName());
        return names;
    }
}
