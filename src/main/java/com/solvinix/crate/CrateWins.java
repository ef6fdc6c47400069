package com.solvinix.crate;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.Companions;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.WeaponSkins;
import com.solvinix.events.ArmorCrateService;
import com.solvinix.events.CompanionService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * "Equip now" for crate wins. This remembers the LAST equipable win per
 * player (one slot: the next win simply replaces it) so it can be equipped
 * in one click.
 *
 * Heap-only: nothing here survives a restart. Expiry is checked on equip,
 * never by a timer.
 */
public final class CrateWins {

    private CrateWins() {
    }

    /** How long a win stays equippable (75 s). */
    public static final int WINDOW_TICKS = 1500;

    public static boolean equipable(ArmorSkins.Family family) {
        return family == ArmorSkins.Family.ARMOR
                || family == ArmorSkins.Family.WEAPON
                || family == ArmorSkins.Family.COMPANION;
    }

    private record Win(ArmorSkins.Family family, String id, String name, long tick) {
    }

    /** Cap on remembered wins; at the cap the whole table is dropped. */
    private static final int MAX = 512;

    private static final Map<UUID, Win> LAST = new HashMap<>();
    private static int equipped;
    private static int refused;

    //region === record ===========================================================

    /** Remembers a win; non-equipable families clear the player's slot. */
    public static void record(ServerPlayer p, ArmorSkins.Family family, ArmorSkins.Skin skin) {
        if (p == null || skin == null) {
            return;
        }
        if (!equipable(family)) {
            LAST.remove(p.getUUID());
            return;
        }
        // At 512 entries every pending win is forgotten, including other players', before this one
        // is stored.
        if (LAST.size() >= MAX) {
            LAST.clear();
        }
        // The server tick count is used for the expiry check in equip().
        LAST.put(p.getUUID(), new Win(family, skin.id(), skin.name(), p.server.getTickCount()));
    }

    //endregion
    //region === equip ============================================================

    /**
     * Equip this one win through the family's ordinary path. Re-checks, in
     * order: the exact id, the window (not expired), current ownership, then
     * the path itself — weapon needs a skinnable item in hand, companion
     * needs a free active slot.
     */
    public static void equip(ServerPlayer p, PlayerRankData d, String id) {
        // p must be non-null; it is dereferenced before any check.
        Win w = LAST.get(p.getUUID());
        if (w == null || id == null || !w.id().equals(id)
                || p.server.getTickCount() - w.tick() > WINDOW_TICKS) {
            // Expired / superseded / never armed.
            if (w != null && p.server.getTickCount() - w.tick() > WINDOW_TICKS) {
                LAST.remove(p.getUUID());
            }
            refused++;
            card(p, "ranks.crate.equip.expired", "ranks.crate.equip.menu", 0x6E7787);
            return;
        }
        boolean done = switch (w.family()) {
            case ARMOR -> armor(p, d, w);
            case WEAPON -> weapon(p, d, w);
            case COMPANION -> companion(p, d, w);
            default -> false;
        };
        // No card here. The weapon refusal, a full companion bar and gone() show their own. gone()
        // has already removed the win.
        if (!done) {
            // The path itself refused: keep the win live so the player may
            // retry inside the window.
            refused++;
            return;
        }
        LAST.remove(p.getUUID());
        equipped++;
        RanksPopups.toast(p, RanksPopups.crateIcon(0x8EE08E),
                Component.translatable("ranks.crate.equipped", w.name())
                        .withStyle((UnaryOperator<Style>) s -> s.withColor(0x8EE08E)),
                Component.empty(), 0x8EE08E);
    }

    private static boolean armor(ServerPlayer p, PlayerRankData d, Win w) {
        // The skin must still be owned and still exist in the catalogue.
        if (!d.ownsArmorSkin(w.id()) || ArmorSkins.byId(w.id()) == null) {
            return gone(p);
        }
        // A matching skin skips the cosmetic update, but the state is synced either way.
        if (!w.id().equals(d.getArmorSkin())) {
            d.setArmorSkin(w.id());
            Ranks.onCosmeticChanged(p);
        }
        ArmorCrateService.syncState(p, d);
        return true;
    }

    private static boolean weapon(ServerPlayer p, PlayerRankData d, Win w) {
        if (!d.ownsWeaponSkin(w.id()) || WeaponSkins.byId(w.id()) == null) {
            return gone(p);
        }
        ItemStack hand = p.getMainHandItem();
        if (!WeaponSkins.isSkinnable(hand)) {
            card(p, "ranks.crate.equip.need_weapon", null, 0xE8B23A);
            return false;
        }
        // A stack already wearing the skin is left untouched, with no sound.
        if (!w.id().equals(WeaponSkins.skinOf(hand))) {
            WeaponSkins.setSkin(hand, w.id());
            // A direct stack mutation is not picked up by open menus on its
            // own; dirty the inventory and broadcast.
            p.getInventory().setChanged();
            p.inventoryMenu.broadcastChanges();
            // An open container other than the inventory needs its own broadcast.
            if (p.containerMenu != p.inventoryMenu) {
                p.containerMenu.broadcastChanges();
            }
            p.playNotifySound(SoundEvents.SMITHING_TABLE_USE, SoundSource.MASTER, 0.6F, 1.2F);
        }
        return true;
    }

    /** Skins map onto their base companion; an already active companion
     *  counts as equipped. */
    private static boolean companion(ServerPlayer p, PlayerRankData d, Win w) {
        // null means the win is a base companion, not a skin.
        String cid = CrateOdds.companionOf(w.id());
        if (cid == null) {
            cid = w.id(); // base win
        }
        if (!d.ownsCompanion(cid) || Companions.byId(cid) == null) {
            return gone(p);
        }
        // An already active companion counts as success and consumes the win.
        if (d.isCompanionActive(cid)) {
            return true;
        }
        // Nine active companions is the limit. The refusal reuses the expired card text.
        if (d.getActiveCompanions().size() >= 9) {
            card(p, "ranks.crate.equip.expired", "ranks.crate.equip.menu", 0x6E7787);
            return false;
        }
        return CompanionService.summon(p, d, cid);
    }

    /** Ownership vanished — say so rather than failing in silence. */
    private static boolean gone(ServerPlayer p) {
        LAST.remove(p.getUUID());
        card(p, "ranks.crate.equip.expired", "ranks.crate.equip.menu", 0x6E7787);
        return false;
    }

    private static void card(ServerPlayer p, String key, String sub, int color) {
        RanksPopups.toast(p, RanksPopups.crateIcon(color),
                Component.translatable(key).withStyle((UnaryOperator<Style>) s -> s.withColor(0xD8DEE8)),
                sub == null ? Component.empty()
                        : Component.translatable(sub).withStyle((UnaryOperator<Style>) s -> s.withColor(0xAAB3C2)),
                color);
    }

    //endregion

    /** Count of successful equips. */
    public static int equipped() {
        return equipped;
    }

    /** Count of refused equips. */
    public static int refused() {
        return refused;
    }

    /**
     * Only the remembered wins are cleared. The equipped and refused counters are kept.
     */
    static void clear() {
        LAST.clear();
    }
}
