package com.solvinix.moderation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.network.StaffCapsPacket;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;

/** Vanish state: who is invisible to other players. Empty in normal play. */
public final class VanishService {

    private VanishService() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static java.nio.file.Path file;
    /**
     * Concurrent key set, so save() can iterate while another thread toggles vanish without a
     * ConcurrentModificationException.
     */
    private static final Set<UUID> vanished = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static void init(java.nio.file.Path worldDir) {
        file = worldDir.resolve("ranks").resolve("vanish.json");
        // Cleared first so state from a previously loaded world never carries over; with no file,
        // nobody is vanished.
        vanished.clear();
        if (!java.nio.file.Files.exists(file)) return;
        try {
            JsonObject obj = JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject();
            if (obj.has("vanished")) {
                for (JsonElement el : obj.getAsJsonArray("vanished")) vanished.add(UUID.fromString(el.getAsString()));
            }
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to load vanish state", e);
        }
    }

    public static void shutdown() {
        save();
        // With file null, later saves write nothing until init runs again.
        file = null;
    }

    private static void save() {
        if (file == null) return;
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            JsonObject obj = new JsonObject();
            JsonArray arr = new JsonArray();
            for (UUID id : vanished) arr.add(id.toString());
            obj.add("vanished", arr);
            // The whole file is rewritten on every save; on an IO error the in-memory set is kept
            // and only a log line is written.
            java.nio.file.Files.writeString(file, GSON.toJson(obj));
        } catch (java.io.IOException e) {
            Ranks.LOGGER.error("Failed to save vanish state", e);
        }
    }


    // --- Vanish (staff invisibility) ----------------------------------

    public static boolean isVanished(java.util.UUID u) { return u != null && vanished.contains(u); }

    public static boolean isVanished(ServerPlayer p) { return p != null && vanished.contains(p.getUUID()); }

    /** Whether {@code viewer} is allowed to see {@code target} (self always;
     *  others only with the vanish-see permission). */
    public static boolean canSee(ServerPlayer viewer, java.util.UUID target) {
        if (viewer == null) return false;
        // Self always sees self; otherwise only the permission counts, whether or not the target
        // is vanished.
        if (viewer.getUUID().equals(target)) return true;
        return StaffPerms.can(viewer, "ranks.mod.vanish.see");
    }

    public static boolean visibleTo(ServerPlayer viewer, java.util.UUID target) {
        return !isVanished(target) || canSee(viewer, target);
    }

    /** Currently vanished players who are online. */
    public static java.util.List<ServerPlayer> onlineVanished(net.minecraft.server.MinecraftServer s) {
        java.util.List<ServerPlayer> out = new java.util.ArrayList<>();
        for (ServerPlayer p : s.getPlayerList().getPlayers()) if (isVanished(p)) out.add(p);
        return out;
    }

    /** Toggle vanish for {@code target}. When turned ON, players who may not see
     *  the vanished get a tab-list removal and a leave message; turning it OFF
     *  re-adds the player for them with a join message and their grade data.
     *  The target and vanish-see staff get a notice, and the change is audited. */
    public static void setVanished(ServerPlayer target, boolean on, ServerPlayer by) {
        boolean was = isVanished(target);
        // A repeated on/off call changes nothing and sends no notices or packets.
        if (was == on) return; // idempotent: no double notice on a re-issued vanish on/off
        if (on) vanished.add(target.getUUID()); else vanished.remove(target.getUUID());
        // Persisted before any packet goes out, so the stored state matches even if the sends
        // below fail.
        save();

        net.minecraft.server.MinecraftServer server = target.server;
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            // The target and players allowed to see vanished players never lost sight of the
            // target, so they get nothing here.
            if (viewer == target || canSee(viewer, target.getUUID())) continue; // can see-through unaffected
            if (on) {
                // REALLY hide from ordinary players (tab list): clients drop them.
                viewer.connection.send(new ClientboundPlayerInfoRemovePacket(java.util.List.of(target.getUUID())));
                // A leave message like a real disconnect, so ordinary players cannot tell the
                // target is still online.
                viewer.sendSystemMessage(com.solvinix.Ranks.connectionMessageFor(target, false));
            } else {
                // Re-appear: re-add with one fresh info packet, then a plain join
                // notice and the grade sync packet.
                viewer.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(java.util.List.of(target)));
                viewer.sendSystemMessage(com.solvinix.Ranks.connectionMessageFor(target, true));
                // Without a database, or with no record for the target, the grade packet is
                // skipped.
                PlayerRankData d = com.solvinix.Ranks.getDatabase() != null
                        ? com.solvinix.Ranks.getDatabase().get(target.getUUID()) : null;
                if (d != null) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(viewer,
                            com.solvinix.network.SyncPlayerGradeBroadcastPacket.of(target.getUUID(), d, false));
                }
            }
        }
        // Staff notices still go out, explicitly, to those who may see them.
        net.minecraft.network.chat.Component note = net.minecraft.network.chat.Component
                .literal("[Vanish] ").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE)
                .append(net.minecraft.network.chat.Component.literal(target.getName().getString()
                        + (on ? " est maintenant invisible." : " est de nouveau visible."))
                        .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            // The notice reaches the target and vanish-see staff only.
            if (viewer == target || canSee(viewer, target.getUUID())) viewer.sendSystemMessage(note);
        }
        StaffCapsPacket.sendTo(target); // refresh the target's own staff capabilities
        String byName = by == null ? "Console" : by.getName().getString();
        // Console acts with a null actor UUID. The source is "cmd" only when the target toggled
        // itself; every other case is recorded as "panel".
        StaffAudit.record(by == null ? null : by.getUUID(), byName, target.getUUID(), target.getName().getString(),
                "vanish", on ? "on" : "off", (by == target) ? "cmd" : "panel");
    }

    /** On login: keep the player informed they are vanished and announce them
     *  to vanish-see staff only. */
    public static void onLogin(ServerPlayer p) {
        // Only vanished players get the reminder and staff notice.
        if (!isVanished(p)) return;
        p.sendSystemMessage(net.minecraft.network.chat.Component
                .literal("[Vanish] Tu es connecte en vanish (invisible). /vanish pour reapparaitre.")
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        notifySeers(p, " s'est connecte (vanish)");
    }

    /** Staff-only departure notice for a vanished player. */
    public static void onLogout(ServerPlayer p) {
        if (!isVanished(p)) return;
        notifySeers(p, " s'est deconnecte (vanish)");
    }

    private static void notifySeers(ServerPlayer p, String suffix) {
        net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component
                .literal("[Vanish] ").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE)
                .append(net.minecraft.network.chat.Component.literal(p.getName().getString() + suffix)
                        .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        for (ServerPlayer viewer : p.server.getPlayerList().getPlayers()) {
            if (viewer != p && canSee(viewer, p.getUUID())) viewer.sendSystemMessage(msg);
        }
    }

    /** Strip vanished players from an info packet before sending it to a player
     *  who may not see them. Returns the packet unchanged when nothing is hidden,
     *  a filtered copy otherwise, or null to drop it entirely. */
    public static net.minecraft.network.protocol.Packet<?> filterPlayerInfo(
            ServerPlayer receiver, ClientboundPlayerInfoUpdatePacket packet) {
        // Fast path: with nobody vanished, every packet passes unchanged.
        if (vanished.isEmpty()) return packet;
        boolean anyHidden = false;
        for (ClientboundPlayerInfoUpdatePacket.Entry e : packet.entries()) {
            // The first hidden entry is enough to decide that a rebuild is needed.
            if (isVanished(e.profileId()) && !canSee(receiver, e.profileId())) { anyHidden = true; break; }
        }
        if (!anyHidden) return packet;
        java.util.List<ServerPlayer> kept = new java.util.ArrayList<>();
        net.minecraft.server.MinecraftServer server = receiver.server;
        for (ClientboundPlayerInfoUpdatePacket.Entry e : packet.entries()) {
            if (isVanished(e.profileId()) && !canSee(receiver, e.profileId())) continue;
            // Entries are rebuilt from live players, so an entry whose player is no longer online
            // is dropped as well.
            ServerPlayer sp = server.getPlayerList().getPlayer(e.profileId());
            if (sp != null) kept.add(sp);
        }
        // Every entry was hidden or offline; null tells the caller to send nothing.
        if (kept.isEmpty()) return null;
        // The same action set is kept, but values come from the players' current state, not from
        // the original packet.
        java.util.EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions =
                java.util.EnumSet.copyOf(packet.actions());
        return new ClientboundPlayerInfoUpdatePacket(actions, kept);
    }

}
