package com.solvinix.events;

import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.GameEvent;
import com.solvinix.network.EventZonePacket;
import com.solvinix.network.FxBurstPacket;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side presentation helpers for events: titles, countdown, sounds,
 * toasts, chat log lines, fireworks and synced zones.
 */
public final class EventStaging {

    private EventStaging() {}

    /** Display colour per event kind. */
    public static int colorOf(String kind) {
        // A null kind falls through to the default colour, and so does "rallye".
        return switch (kind == null ? "" : kind) {
            case "rally" -> 0x55FF88;
            case "cache" -> 0xFFD24A;
            case "race"  -> 0x40C8FF;
            default      -> 0x8AF0FF;
        };
    }

    /* ─────────────────────────────────────── interest / signal */

    /** Distance from the event within which a player in its dimension is interested. */
    public static final double INTEREST_RADIUS = 160.0;
    /** Tag marking an event herald entity. */
    public static final String HERALD_TAG = "ranks_herald";

    /** This player cares: voted for it, or near it in the same dimension. */
    public static boolean interested(ServerPlayer p, GameEvent e, Set<UUID> voters) {
        // Global events have no location, so nobody is interested by proximity or vote.
        if ("global".equals(e.kind)) return false;
        // A voter counts from any distance and any dimension.
        if (voters != null && voters.contains(p.getUUID())) return true;
        // The dimension is compared as its resource location string, e.g. "minecraft:overworld".
        if (!p.level().dimension().location().toString().equals(e.dim)) return false;
        double dx = p.getX() - e.x, dz = p.getZ() - e.z;
        // Horizontal distance only, with Y ignored. Squared values are compared: 160² = 25600.
        return dx * dx + dz * dz <= INTEREST_RADIUS * INTEREST_RADIUS;
    }

    /* ─────────────────────────────────────── title / countdown */

    public static void title(ServerPlayer p, Component title, Component sub, int fadeIn, int stay, int fadeOut) {
        // The subtitle is sent before the title, because the client shows the title when its
        // packet arrives and uses the subtitle already stored. A null sub sends an empty subtitle,
        // which clears any earlier one.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        p.connection.send(new ClientboundSetSubtitleTextPacket(sub == null ? Component.empty() : sub));
        p.connection.send(new ClientboundSetTitleTextPacket(title));
    }

    /** One countdown tick: popup for everyone, bell for voters (higher pitch in the last 3 s). */
    public static void countdownTick(MinecraftServer srv, GameEvent pending, int secs, Set<UUID> voters) {
        int color = colorOf(pending.kind);
        var text = net.minecraft.network.chat.Component.literal(pending.title)
                .withStyle(s -> s.withColor(0xFFFFFF))
                .append(net.minecraft.network.chat.Component.literal(" dans ").withStyle(s -> s.withColor(0xAAB3C2)))
                .append(net.minecraft.network.chat.Component.literal(secs + " s")
                        .withStyle(s -> s.withColor(secs <= 3 ? 0xFF5040 : 0xFFD24A)));
        // The id is the same on every tick of one event's countdown.
        String id = "countdown:" + pending.id;
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            // The popup goes to every online player, interested or not. The last value is capped
            // at the 10 passed before it.
            RanksPopups.countdown(p, id, "\u23F3", text, color, 10, Math.min(10, secs));
            boolean joined = voters != null && voters.contains(p.getUUID());
            if (joined) {
                p.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.MASTER,
                        0.6f, secs <= 3 ? 1.6f : 1.0f);
            }
        }
    }

    /* ─────────────────────────────────────── flourish */

    /** Launch cue: a raid horn for every interested player. */
    public static void launchTitles(MinecraftServer srv, GameEvent e, Set<UUID> voters) {
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            if (!interested(p, e, voters)) continue;
            p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.MASTER, 0.8f, 1.0f);
        }
    }

    /** Kind→icon used consistently on toast + recap. */
    public static String iconOf(GameEvent e) {
        if (e == null) return "";
        // "global" and "rallye" have badges here but no case in colorOf.
        String badge = switch (e.kind == null ? "" : e.kind) {
            case "rally"  -> "rassembleur";
            case "cache"  -> "explorateur";
            case "race"   -> "pilote";
            case "global" -> "noctambule";
            case "rallye" -> "as_du_rallye";
            default       -> "";
        };
        if (!badge.isEmpty()) return RanksPopups.badgeIcon(badge);
        // Badge-less kinds show the event's icon item, or a clock.
        return RanksPopups.itemIcon(e.iconItem != null && !e.iconItem.isEmpty()
                ? e.iconItem : "minecraft:clock");
    }

    /** Human-readable kind name. */
    public static String kindLabel(GameEvent e) {
        if (e == null) return "";
        return switch (e.kind == null ? "" : e.kind) {
            case "rally"  -> "Rassemblement";
            case "cache"  -> "Cache";
            case "race"   -> "Course";
            case "global" -> "Aurore";
            case "rallye" -> "Rallye";
            default       -> "";
        };
    }

    /** "140 m O" - rough distance + 8-wind bearing from a player to a point, or
     *  "" if cross-dimension/unknown. */
    private static final String[] CARD = {"N","NE","E","SE","S","SO","O","NO"};
    public static String distanceTo(ServerPlayer p, String dim, double x, double z) {
        if (p == null || dim == null
                || !p.level().dimension().location().toString().equals(dim)) return "";
        double dx = x - p.getX(), dz = z - p.getZ();
        int d = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        // North is -Z and east is +X. For a point due east (dx 100, dz 0), atan2 gives 90°, index
        // 2, "E". For a point due north (dz -100), it gives 0°, "N".
        double ang = Math.toDegrees(Math.atan2(dx, -dz)); // MC compass: 0 = N
        if (ang < 0) ang += 360;
        // This rounds to the nearest 45°. Using % 8 wraps 338°–360° back to "N" (350/45 rounds to
        // 8, then 8 % 8 = 0).
        return d + " m " + CARD[(int) Math.round(ang / 45.0) % 8];
    }

    /** Interested players (voters + anyone within the interest radius) plus the given extras. */
    public static List<ServerPlayer> interestedPlayers(MinecraftServer srv, GameEvent e,
                                                       Set<UUID> voters, Collection<ServerPlayer> also) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : srv.getPlayerList().getPlayers())
            if (interested(p, e, voters) || (also != null && also.contains(p))) out.add(p);
        return out;
    }

    /* ─── text helpers ───────────────── */

    /** Neutral secondary text (summaries, failure reasons). */
    public static net.minecraft.network.chat.MutableComponent grey(String s) {
        return net.minecraft.network.chat.Component.literal(s == null ? "" : s)
                .withStyle(st -> st.withColor(0xAAB3C2));
    }

    /** Text in the given RGB colour. */
    public static net.minecraft.network.chat.MutableComponent col(String s, int rgb) {
        return net.minecraft.network.chat.Component.literal(s == null ? "" : s)
                .withStyle(st -> st.withColor(rgb & 0xFFFFFF));
    }

    /** Log line for every player, prefixed with "[Evenement]". */
    public static void logAll(MinecraftServer srv, String msg) {
        RanksPopups.logAll(srv, net.minecraft.network.chat.Component.literal("[Evenement] ")
                .withStyle(ChatFormatting.GOLD)
                .append(net.minecraft.network.chat.Component.literal(msg).withStyle(ChatFormatting.GRAY)));
    }

    public static void log(ServerPlayer p, net.minecraft.network.chat.Component line) {
        RanksPopups.log(p, net.minecraft.network.chat.Component.literal("[Evenement] ")
                .withStyle(ChatFormatting.GOLD).append(line));
    }

    public static void recap(MinecraftServer srv, GameEvent e, String summary,
                             List<ServerPlayer> winners, Set<UUID> voters) {
        RanksPopups.Toast card = RanksPopups.Toast
                .of(iconOf(e), col("Victoire", 0x6FE36F)
                        .append(col(" \u00B7 " + e.title, 0xAAB3C2)), grey(summary), colorOf(e.kind))
                .ticks(140).summary();
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            // Winners get the toast even when outside the radius and not voters. winners must not
            // be null.
            if (!interested(p, e, voters) && !winners.contains(p)) continue;
            RanksPopups.toast(p, card);
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 0.9f, 1.0f);
        }
        int color = colorOf(e.kind);
        // Only winners get fireworks, three each.
        for (ServerPlayer w : winners) fireworks(w, 3, color);
    }

    public static void failure(MinecraftServer srv, GameEvent e, String why, Set<UUID> voters) {
        RanksPopups.Toast card = RanksPopups.Toast
                .of(iconOf(e), col("Echec", 0xE05A5A)
                        .append(col(" \u00B7 " + e.title, 0xAAB3C2)), grey(why), 0xE05A5A)
                .ticks(140).summary();
        // Failure uses a fixed red and no fireworks or sound.
        RanksPopups.toast(interestedPlayers(srv, e, voters, null), card);
    }

    /* ─────────────────────────────────────── fireworks */

    private static final Random RNG = new Random();

    /** Launch {@code count} firework rockets tinted with the event hue around {@code p}. */
    public static void fireworks(ServerPlayer p, int count, int color) {
        ServerLevel level = p.serverLevel();
        for (int i = 0; i < count; i++) {
            FireworkExplosion boom = new FireworkExplosion(
                    i % 2 == 0 ? FireworkExplosion.Shape.LARGE_BALL : FireworkExplosion.Shape.STAR,
                    IntList.of(color, 0xFFD24A), IntList.of(0xFFFFFF), true, i % 2 == 1);
            ItemStack stack = new ItemStack(Items.FIREWORK_ROCKET);
            // Flight power is 1 or 2, since nextInt(2) returns 0 or 1.
            stack.set(DataComponents.FIREWORKS, new Fireworks(1 + RNG.nextInt(2), List.of(boom)));
            double ang = RNG.nextDouble() * Math.PI * 2;
            // Rockets start on a ring 1.5–3.5 blocks from the player, at feet height.
            double r = 1.5 + RNG.nextDouble() * 2.0;
            FireworkRocketEntity rocket = new FireworkRocketEntity(level,
                    p.getX() + Math.cos(ang) * r, p.getY(), p.getZ() + Math.sin(ang) * r, stack);
            level.addFreshEntity(rocket);
        }
    }

    /* ─────────────────────────────────────── synced zone */

    // Zone packet op: 0 = start/update, 1 = end.
    public static void zoneStart(GameEvent e, double radius) {
        PacketDistributor.sendToAllPlayers(new EventZonePacket(
                0, e.id, e.kind, e.dim,
                e.x, e.y, e.z, radius, colorOf(e.kind), e.title));
    }

    /** Re-send the zone with a new radius. */
    public static void zoneUpdate(GameEvent e, double radius) {
        // This is the same op-0 packet with the same id, so the client replaces the zone it
        // already holds.
        zoneStart(e, radius);
    }

    public static void zoneEnd(GameEvent e) {
        // Op 1 ends the zone. Radius, colour and title are zeroed.
        PacketDistributor.sendToAllPlayers(new EventZonePacket(
                1, e.id, e.kind, e.dim, e.x, e.y, e.z, 0, 0, ""));
    }

    /* ────────────── extra zones keyed by derived ids ───────────── */

    /** Derived id for extra zone {@code which} of a real {@code id}. */
    public static UUID subId(UUID id, int which) {
        // Multiplication binds before ^, so this is msb ^ (constant * which), with long overflow
        // wrapping. The result is deterministic, so zoneEndAll(subId(id, which), …) later reaches
        // the same zone.
        return new UUID(id.getMostSignificantBits() ^ 0x9E3779B97F4A7C15L * which,
                        id.getLeastSignificantBits() ^ which);
    }

    /** Send one zone with explicit parameters to a single player. */
    public static void zoneSendTo(ServerPlayer p, UUID id, String kind, String dim,
                                  double radius, double x, double y, double z, int color, String title) {
        PacketDistributor.sendToPlayer(p, new EventZonePacket(
                0, id, kind, dim, x, y, z, radius, color, title));
    }

    /** Drop one zone (by id) on every client. */
    public static void zoneEndAll(UUID id, String kind) {
        // Position and dimension are blank, so an end packet is sent with only the id and kind
        // set.
        PacketDistributor.sendToAllPlayers(new EventZonePacket(
                1, id, kind, "", 0, 0, 0, 0, 0, ""));
    }

    /** Send the event zone to one player. */
    public static void zoneTo(ServerPlayer p, GameEvent e, double radius) {
        PacketDistributor.sendToPlayer(p, new EventZonePacket(
                0, e.id, e.kind, e.dim,
                e.x, e.y, e.z, radius, colorOf(e.kind), e.title));
    }

    /** Send the event zone to one player with an overridden position and title. */
    public static void zoneTo(ServerPlayer p, GameEvent e, double radius,
                              double x, double y, double z, String title) {
        PacketDistributor.sendToPlayer(p, new EventZonePacket(
                0, e.id, e.kind, e.dim, x, y, z, radius, colorOf(e.kind), title));
    }

    /** A text-bubble pop above an entity. */
    public static void say(ServerLevel lvl, net.minecraft.world.entity.Entity who, String text, int color) {
        // The bubble sits 0.4 blocks above the top of the entity's bounding box.
        FxBurstPacket.sendAt(lvl, who.getX(), who.getY() + who.getBbHeight() + 0.4, who.getZ(),
                "say", color, text, 0);
    }
}
