package com.solvinix.client.tab;

import com.solvinix.client.ResourceBombClient;
import com.solvinix.network.BombPulsePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/**
 * The client side of the bomb pulse: applies the bomb counts and animates each catch as a small
 * item flying from the player's row (or the bottom of the tablist) up to the matching header chip.
 */
public final class TabPulses {

    /** How long one flight lasts. */
    private static final long LIFE_MS = 900L;
    /** Most flights in the air at once. */
    private static final int MAX = 12;

    private TabPulses() {}

    private record Flight(UUID player, int kind, ItemStack icon, long start) {}

    /** Live flights, at most one per player. */
    private static final List<Flight> FLIGHTS = new ArrayList<>();

    /** A pulse arrived: the counts are always applied, the flights only while the tablist is visible. */
    public static void accept(int[] counts, List<BombPulsePacket.Catch> catches) {
        // A negative count leaves that kind unchanged. Counts are applied even while the tablist
        // is hidden.
        for (int k = 0; k < counts.length; k++) if (counts[k] >= 0) ResourceBombClient.setCount(k, counts[k]);
        if (!TablistClient.visible()) return;
        for (BombPulsePacket.Catch c : catches) add(c.player(), c.kind(), c.item());
    }

    /** Starts a flight, replacing this player's previous one and dropping expired ones. */
    public static void add(UUID player, int kind, String item) {
        // Only kinds 0 to 3 have flights. Anything else, or a missing player, is ignored.
        if (player == null || kind < 0 || kind > 3) return;
        long now = Util.getMillis();
        for (int i = FLIGHTS.size() - 1; i >= 0; i--) {
            Flight f = FLIGHTS.get(i);
            // Replacing a player's own flight keeps at most one per player. Walking backwards
            // keeps remove(i) from skipping entries.
            if (now - f.start > LIFE_MS || f.player.equals(player)) FLIGHTS.remove(i);
        }
        // When the list is full after expired flights are dropped, the new flight is discarded.
        if (FLIGHTS.size() >= MAX) return;
        // kind 2 is drawn as a spark and carries no item
        FLIGHTS.add(new Flight(player, kind,
            kind == 2 ? ItemStack.EMPTY : icon(item, kind), now));
    }

    /** Drops every flight. */
    public static void clear() { FLIGHTS.clear(); }

    /** The item a flight carries: a head or spawn egg for an entity id, else the item, else a stock item for the kind. */
    private static ItemStack icon(String id, int kind) {
        try {
            if (id != null && id.startsWith("entity:")) {
                // The 7-character "entity:" prefix is stripped before the id is parsed.
                EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id.substring(7)));
                if (t == EntityType.ZOMBIE) return new ItemStack(Items.ZOMBIE_HEAD);
                if (t == EntityType.SKELETON) return new ItemStack(Items.SKELETON_SKULL);
                if (t == EntityType.WITHER_SKELETON) return new ItemStack(Items.WITHER_SKELETON_SKULL);
                if (t == EntityType.CREEPER) return new ItemStack(Items.CREEPER_HEAD);
                if (t == EntityType.PIGLIN || t == EntityType.PIGLIN_BRUTE) return new ItemStack(Items.PIGLIN_HEAD);
                if (t == EntityType.ENDER_DRAGON) return new ItemStack(Items.DRAGON_HEAD);
                SpawnEggItem egg = SpawnEggItem.byId(t);
                if (egg != null) return new ItemStack(egg);
            } else if (id != null && !id.isEmpty()) {
                Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
                if (it != Items.AIR) return new ItemStack(it);
            }
        } catch (RuntimeException ignored) {}
        // Kind 0 gets cod, 1 gets bone, and any other kind gets raw iron.
        return new ItemStack(kind == 0 ? Items.COD : kind == 1 ? Items.BONE : Items.RAW_IRON);
    }

    /** Draws every live flight, dropping expired ones. */
    static void draw(GuiGraphics g, TabModel m, TabLayout l) {
        if (FLIGHTS.isEmpty() || m.bombN == 0) return;
        final long now = Util.getMillis();
        final int first = l.page * l.perPage;
        for (int i = FLIGHTS.size() - 1; i >= 0; i--) {
            Flight f = FLIGHTS.get(i);
            long age = now - f.start;
            // A negative age drops a flight whose start lies ahead of the clock.
            if (age > LIFE_MS || age < 0) { FLIGHTS.remove(i); continue; }
            // the header chip of that kind (the last match wins)
            int chip = -1;
            for (int k = 0; k < m.bombN; k++) if (m.bombKindIdx[k] == f.kind) chip = k;
            // A flight with no chip of its kind stays in the list undrawn until it expires.
            if (chip < 0) continue;
            // start at the player's head if they are on this page, otherwise at the bottom centre
            float sx = l.width / 2f, sy = l.height - 4;
            for (int k = 0; k < l.onPage; k++) {
                TabRow r = m.rows.get(first + k);
                if (!f.player.equals(r.id)) continue;
                int c = k / l.rows;
                // This is the centre of the 8 px head: column x + HEAD_X + 4.
                sx = l.colX(c) + 1 + 4;
                sy = TabLayout.rowY(k - c * l.rows) + 4;
                break;
            }
            float ex = m.chipX[chip] + 4, ey = m.chipY[chip] + 4;
            float t = (float) age / LIFE_MS;
            // For example, t = 0.25 gives 0.156 and t = 0.5 gives 0.5.
            float e = t * t * (3 - 2 * t); // smoothstep ease-in-out
            float mx = (sx + ex) / 2, my = Math.min(sy, ey) - 18; // control point of the arc, above the higher end
            float u = 1 - e;
            // This is a quadratic Bézier from start to chip, bent through the control point.
            float x = u * u * sx + 2 * u * e * mx + e * e * ex;
            float y = u * u * sy + 2 * u * e * my + e * e * ey;
            // The scale holds at 0.55 until 85% of the flight, then shrinks to 0.22 at arrival.
            float sc = 0.55f * (t < 0.85f ? 1f : 1f - (t - 0.85f) / 0.15f * 0.6f); // shrinks on arrival
            if (f.kind == 2) {
                // no item: a small spark that fades out near the end of the flight
                int a = (int) (255f * Math.min(1f, (1 - t) * 3 + 0.2f)) << 24;
                g.fill((int) x - 1, (int) y - 1, (int) x + 2, (int) y + 2, a | 0x9DF25A); // the blob
                g.fill((int) x, (int) y - 2, (int) x + 1, (int) y + 3, a | 0xE8F25A);     // the streak
            } else {
                g.pose().pushPose();
                try {
                    g.pose().translate(x, y, 200); // above the rows
                    g.pose().scale(sc, sc, 1f);
                    g.renderFakeItem(f.icon, -8, -8); // centred on the point; scale shrinks about it
                } catch (RuntimeException bad) {
                    // The backward loop lets the current index be removed safely.
                    FLIGHTS.remove(i); // a flight that fails to render is dropped
                } finally {
                    g.pose().popPose();
                }
            }
        }
    }
}
