/*
 * Builds the chapter cosmetic rewards offered in the vote crate, grants one of them to a player,
 * and formats them for staff listings. crateEntries reads the active run and the chapter config,
 * and turns each resolvable cosmetic into a crate entry; it caches the result until invalidate is
 * called. Each entry carries a command that names the chapter id and the cosmetic's list index,
 * and reward resolves that pair back to the same cosmetic. name and rarity are shared by all three
 * paths: a cosmetic whose id no longer resolves is skipped, rejected or flagged.
 */
package com.solvinix.chapter;

import com.solvinix.Ranks;
import com.solvinix.config.VoteCrateConfig;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.WeaponSkins;
import com.solvinix.events.ArmorCrateService;
import com.solvinix.mount.MountCatalog;
import com.solvinix.mount.MountKind;
import com.solvinix.mount.MountService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Chapter cosmetic rewards: entries in the vote crate pool (generated from the chapter
 * config), granting a reward to a player, and staff description lines.
 */
public final class ChapterCosmetics {
    private ChapterCosmetics() {}

    /**
     * Immutable snapshot returned by crateEntries; null means it must be rebuilt, so invalidate
     * must be called whenever the run or the chapter config changes.
     */
    private static List<VoteCrateConfig.Entry> cache;
    /**
     * Keys already warned about, so each unknown cosmetic is logged once; the size check in add
     * stops logging after 64 distinct keys.
     */
    private static final Set<String> WARNED = new HashSet<>();

    static void invalidate() { cache = null; }

    /**
     * Chapter rewards of the active run, surfaced in the vote crate. Empty unless the
     * run is in status 1, plus the archive entries of the chapter two numbers back.
     */
    public static List<VoteCrateConfig.Entry> crateEntries() {
        List<VoteCrateConfig.Entry> c = cache;
        if (c != null) return c;
        List<VoteCrateConfig.Entry> out = new ArrayList<>();
        ChapterState.Run r = ChapterState.active();
        // A missing run, or any status other than 1, leaves ch null, so the cached list is empty.
        ChapterConfig.Chapter ch = r == null || r.status != 1
                ? null : ChapterConfig.byId(r.chapterId);
        if (ch != null) {
            if (r.cratePool) add(out, ch, false);
            // Archive chapter is found by number, not id: with chapter number 3 active, chapter
            // number 1 is added as archive; with chapter 1 or 2 active, the lookup uses -1 or 0.
            ChapterConfig.Chapter old = ChapterConfig.byNumber(ch.number - 2);
            if (r.archivePool && old != null) add(out, old, true);
        }
        // Copied to an immutable list so callers cannot alter the shared cache.
        cache = List.copyOf(out);
        return cache;
    }

    private static void add(List<VoteCrateConfig.Entry> out, ChapterConfig.Chapter ch, boolean archive) {
        // The loop index is part of both the entry id and the reward command, so reordering the
        // config's cosmetics list changes which cosmetic an existing command grants.
        for (int i = 0; i < ch.cosmetics.size(); i++) {
            ChapterConfig.Cosmetic k = ch.cosmetics.get(i);
            String name = name(k);
            ArmorSkins.Rarity rarity = rarity(k);
            if (name == null || rarity == null) {
                String key = ch.id + ":" + k.type + ":" + k.kind + "/" + k.id;
                // The add only runs while fewer than 64 keys are stored, and a repeated key
                // returns false, so it is not logged again.
                if (WARNED.size() < 64 && WARNED.add(key)) {
                    Ranks.LOGGER.warn("[chapitres] unknown cosmetic {} in {}: skipped (check {})",
                            k.type + " " + k.id, ch.id, "ranks-chapitres.json");
                }
                continue;
            }
            // The weight check comes after the name check, so an unknown id is still warned about
            // even when its weight is zero.
            if (k.weight <= 0) continue;
            String label = (archive ? "Archives · " : ch.label() + " · ") + name;
            String cmd = "rank chapitre recompense {player} " + ch.id + " " + i;
            // The final argument is true only for rarities whose enum position is at or after
            // EPIQUE.
            out.add(new VoteCrateConfig.Entry("chapitre_" + ch.id + "_" + i, "command", label,
                    icon(k), k.weight, rarity, "", List.of(cmd), "", 1, 1,
                    rarity.ordinal() >= ArmorSkins.Rarity.EPIQUE.ordinal()));
        }
    }

    private static String icon(ChapterConfig.Cosmetic k) {
        // Any type other than weapon or mount_coat, including armor, gets the chestplate icon.
        return switch (k.type) {
            case "weapon" -> "minecraft:netherite_sword";
            case "mount_coat" -> "minecraft:saddle";
            default -> "minecraft:netherite_chestplate";
        };
    }

    /** Display name of the cosmetic behind an id, or null if the id no longer exists. */
    static String name(ChapterConfig.Cosmetic k) {
        return switch (k.type) {
            case "armor" -> {
                ArmorSkins.Skin s = ArmorSkins.byId(k.id);
                yield s == null ? null : s.name() + " (armure)";
            }
            case "weapon" -> {
                ArmorSkins.Skin s = WeaponSkins.byId(k.id);
                yield s == null ? null : s.name() + " (arme)";
            }
            case "mount_coat" -> {
                // A mount_coat resolves through the kind and the id together; the display name
                // shows the coat name only when the mount kind has extra coats, and otherwise
                // falls back to the mount's title.
                MountCatalog.Entry e = MountCatalog.reward(k.kind, k.id);
                if (e == null) yield null;
                yield MountCatalog.hasExtraCoats(e.kind())
                        ? MountCatalog.coatName(e.kind(), e.coat()) + " (" + e.kind().title + ")"
                        : e.kind().title + " (monture)";
            }
            default -> null;
        };
    }

    static ArmorSkins.Rarity rarity(ChapterConfig.Cosmetic k) {
        return switch (k.type) {
            case "armor" -> {
                ArmorSkins.Skin s = ArmorSkins.byId(k.id);
                yield s == null ? null : s.rarity();
            }
            case "weapon" -> {
                ArmorSkins.Skin s = WeaponSkins.byId(k.id);
                yield s == null ? null : s.rarity();
            }
            case "mount_coat" -> {
                MountCatalog.Entry e = MountCatalog.reward(k.kind, k.id);
                yield e == null ? null : MountCatalog.rarity(e.kind());
            }
            default -> null;
        };
    }

    /** Grants one chapter cosmetic. Empty string = ok, otherwise an error message. */
    static String reward(ServerPlayer p, String chapterId, int index) {
        ChapterConfig.Chapter ch = ChapterConfig.byId(chapterId);
        if (ch == null || index < 0 || index >= ch.cosmetics.size()) {
            return "Cosmetique de chapitre inconnu : " + chapterId + " " + index;
        }
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        if (d == null) return "Profil introuvable.";
        ChapterConfig.Cosmetic k = ch.cosmetics.get(index);
        String name = name(k);
        ArmorSkins.Rarity rarity = rarity(k);
        if (name == null || rarity == null) return "Cosmetique inconnu : " + k.id;

        boolean added = switch (k.type) {
            case "armor" -> d.addArmorSkin(k.id);
            case "weapon" -> d.addWeaponSkin(k.id);
            default -> grantCoat(d, k);
        };
        int shards = 0;
        if (!added) {
            shards = rarity.duplicateFragments();
            d.addArmorFragments(shards);
        }
        db.savePlayerData(d);
        ArmorCrateService.syncState(p, d);
        if ("mount_coat".equals(k.type)) MountService.syncState(p, d);
        ChapterService.toast(p, "✦",
                added ? "Cosmetique du chapitre : " + name : "Deja possede : " + name,
                added ? "A equiper dans le HUD : Apparence" : "+" + shards + " eclats",
                rarity.color());
        return "";
    }

    /** Gives the mount if missing, then unlocks and equips the coat; false if already owned. */
    private static boolean grantCoat(PlayerRankData d, ChapterConfig.Cosmetic k) {
        MountCatalog.Entry e = MountCatalog.reward(k.kind, k.id);
        if (e == null) return false;
        MountKind m = e.kind();
        String coat = e.coat();
        boolean gaveMount = d.addMount(m.id, MountCatalog.baseCoat(m));
        if (!gaveMount && MountCatalog.coatUnlocked(d, m, coat)) return false;
        d.addMountCoat(m.id, coat);
        d.setMountCoat(m.id, coat);
        return true;
    }

    /** Detailed lines for staff listings (resolved names, unknown ids flagged). */
    static void describe(ChapterConfig.Chapter ch, List<String> out) {
        // One line per cosmetic in list order, so the printed number is the same index that reward
        // takes. An entry looks like "3. mount_coat cheval/cheval_etoiles · name · poids 0.25".
        for (int i = 0; i < ch.cosmetics.size(); i++) {
            ChapterConfig.Cosmetic k = ch.cosmetics.get(i);
            String n = name(k);
            out.add(i + ". " + k.type + " " + (k.kind.isEmpty() ? "" : k.kind + "/") + k.id
                    + (n == null ? " · ID INCONNU (ignore)" : " · " + n + " · poids " + k.weight));
        }
    }
}
