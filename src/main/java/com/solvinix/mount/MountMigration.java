package com.solvinix.mount;

import com.solvinix.Ranks;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PlayerRankData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Migration unique du passage aux montures 100 % chevaux : chaque ancienne monture retiree
 * (et chacun de ses coloris) devient un cheval de meme rarete encore non possede, ou des
 * eclats si le joueur les a deja tous. Les anciens coloris du cheval de base deviennent
 * leurs propres chevaux.
 */
public final class MountMigration {
    /**
     * Saves below this version get the base-horse coat conversion once. Raising it would run that
     * block again for every save.
     */
    public static final int VERSION = 1;

    private MountMigration() {}

    /** Ancienne monture : rarete, robe de base, titre et cheval prefere en remplacement. */
    private record Old(ArmorSkins.Rarity rarity, String baseCoat, String title, String prefer) {}

    /** Montures retirees, par ancien id. */
    private static final Map<String, Old> REMOVED = Map.ofEntries(
            old("crocodile", ArmorSkins.Rarity.COMMUN, "crocodile_nil", "Crocodile geant", "cheval_bai_brun"),
            old("dromadaire", ArmorSkins.Rarity.RARE, "dromadaire", "Dromadaire des dunes", "cheval_przewalski"),
            old("yak", ArmorSkins.Rarity.RARE, "yak_montagne", "Yak des montagnes", "cheval_fjord"),
            old("warg", ArmorSkins.Rarity.RARE, "warg_neiges", "Warg des neiges", "cheval_cremello"),
            old("tigre", ArmorSkins.Rarity.RARE, "tigre_sabre", "Tigre a dents de sabre", "cheval_appaloosa"),
            old("moa", ArmorSkins.Rarity.RARE, "moa_geant", "Moa geant", "cheval_souris"),
            old("varan", ArmorSkins.Rarity.EPIQUE, "varan_geant", "Varan geant", "cheval_desert"),
            old("scarabee", ArmorSkins.Rarity.EPIQUE, "scarabee_rhinoceros", "Scarabee rhinoceros", "cheval_tournoi"),
            old("axolotl", ArmorSkins.Rarity.EPIQUE, "axolotl_geant_rose", "Axolotl geant", "cheval_parade"),
            old("manta", ArmorSkins.Rarity.EPIQUE, "raie_manta_geante", "Raie manta geante", "cheval_frison"),
            old("rainette", ArmorSkins.Rarity.EPIQUE, "grenouille_geante", "Rainette geante", "cheval_poney_mine"),
            old("scolopendre", ArmorSkins.Rarity.EPIQUE, "scolopendre_geante", "Scolopendre geante", "cheval_cuivre"),
            old("serpent", ArmorSkins.Rarity.LEGENDAIRE, "serpent_marais", "Serpent des marais", "cheval_abysses"),
            old("kitsune", ArmorSkins.Rarity.LEGENDAIRE, "kitsune_geant", "Grand kitsune", "cheval_amethyste"),
            old("cerf", ArmorSkins.Rarity.LEGENDAIRE, "cerf_lanterne", "Cerf-lanterne", "cheval_spectral"),
            old("bison", ArmorSkins.Rarity.LEGENDAIRE, "bison_ancestral", "Bison ancestral", "cheval_basalte"),
            old("araignee", ArmorSkins.Rarity.LEGENDAIRE, "araignee_ancestrale", "Araignee ancestrale", "cheval_ender"),
            old("dodo", ArmorSkins.Rarity.LEGENDAIRE, "dodo_geant", "Dodo geant", "cheval_mecanique"));

    private static Map.Entry<String, Old> old(String id, ArmorSkins.Rarity r, String base, String title, String prefer) {
        return Map.entry(id, new Old(r, base, title, prefer));
    }

    /** Vrai si {@code id} est une ancienne monture retiree. */
    public static boolean removed(String id) { return id != null && REMOVED.containsKey(id); }
    public static String removedTitle(String id) { Old o = id == null ? null : REMOVED.get(id); return o == null ? null : o.title(); }

    /** Resume pour le joueur : une ligne par conversion, + le total d'eclats credites, et si les donnees ont change. */
    public record Result(List<String> lines, int fragments, boolean changed) {}

    /** Migre la sauvegarde du joueur et le previent des conversions ; true si les donnees ont change. */
    public static boolean migrate(ServerPlayer p, PlayerRankData d) {
        if (p == null || d == null) return false;
        Result r = convert(d, p.getUUID());
        // A version bump alone returns changed = true without any message or log.
        if (!r.lines().isEmpty()) {
            tell(p, r.lines(), r.fragments());
            Ranks.LOGGER.info("[Ranks] Mount rework: {} -> {} ({} fragments)",
                    p.getGameProfile().getName(), r.lines(), r.fragments());
        }
        return r.changed();
    }

    /** Convertit les donnees sans envoyer de message ; {@code uuid} sert au tirage stable. */
    public static Result convert(PlayerRankData d, UUID uuid) {
        List<String> lines = new ArrayList<>();
        int fragments = 0;
        boolean changed = false;
        // Iterates over a copy because removeMount changes the owned map inside the loop.
        for (String key : new ArrayList<>(d.getMountsOwned().keySet())) {
            Old o = REMOVED.get(key);
            if (o == null) continue;
            // la monture elle-meme, plus un cheval par coloris autre que la robe de base
            Set<String> stored = d.getMountCoats(key);
            int coats = 0;
            // The base coat stands for the mount itself, and each other coat adds one horse.
            // Stored {crocodile_nil, a, b} gives coats = 2, so three horses for i = 0..2.
            for (String c : stored) if (!c.equals(o.baseCoat())) coats++;
            for (int i = 0; i <= coats; i++) {
                // Each pick sees the horses added just before it, so one run never hands out the
                // same horse twice.
                MountKind h = pick(d, o, key, i, uuid);
                String what = (i == 0) ? o.title() : ("un coloris de " + o.title());
                if (h != null) {
                    d.addMount(h.id, MountCatalog.baseCoat(h));
                    lines.add(what + " -> " + h.title + " (" + h.rarity.displayName() + ")");
                } else {
                    fragments += o.rarity().duplicateFragments();
                    lines.add(what + " -> " + o.rarity().duplicateFragments()
                            + " eclats (tu as deja tous les chevaux de rarete " + o.rarity().displayName() + ")");
                }
            }
            // The old mount is removed in every case, so a later run finds nothing left to convert
            // here.
            d.removeMount(key);
            changed = true;
        }
        if (d.getMountsVersion() < VERSION) {
            if (d.ownsMount(MountKind.HORSE.id)) {
                // les anciens coloris du cheval de base deviennent des chevaux a part entiere
                Set<String> stored = d.getMountCoats(MountKind.HORSE.id);
                for (String c : HORSE_COATS) {
                    MountKind h = MountKind.byId(c);
                    // A line is written only when addMount reports an addition. A coat whose horse
                    // is already owned produces nothing.
                    if (h != null && (stored.contains(c) || d.ownsCompanion(c))
                            && d.addMount(h.id, MountCatalog.baseCoat(h))) {
                        lines.add("le coloris " + h.title + " de ton cheval -> " + h.title + " ("
                                + h.rarity.displayName() + ")");
                    }
                }
                // Removing and re-adding resets the base horse to its single base coat and drops
                // the old coat entries.
                d.removeMount(MountKind.HORSE.id);
                d.addMount(MountKind.HORSE.id, MountCatalog.baseCoat(MountKind.HORSE));
            }
            d.setMountsVersion(VERSION);
            changed = true;
        }
        // Fragments are credited once, as the total over all items.
        if (fragments > 0) d.addArmorFragments(fragments);
        return new Result(lines, fragments, changed);
    }

    /** Les 3 anciens coloris du cheval de base, devenus des chevaux. */
    private static final String[] HORSE_COATS = {"cheval_pommele", "cheval_feu", "cheval_etoiles"};

    /** Cheval donne pour le {@code i}-eme element d'une ancienne monture : le cheval prefere s'il
     *  est libre (pour {@code i == 0}), sinon un tirage stable (joueur + {@code key} + {@code i})
     *  parmi les chevaux libres non premium de meme rarete ; {@code null} si aucun. */
    private static MountKind pick(PlayerRankData d, Old o, String key, int i, UUID uuid) {
        List<MountKind> free = new ArrayList<>();
        for (MountKind k : MountCatalog.playable()) {
            if (MountCatalog.rarity(k) != o.rarity()) continue;
            if (!d.ownsMount(k.id) && !k.premium()) free.add(k);
        }
        if (free.isEmpty()) return null;
        MountKind pref = MountKind.byId(o.prefer());
        // The preferred horse applies only to the mount itself (i == 0), not to its extra coats.
        if (i == 0 && pref != null && free.contains(pref)) return pref;
        // melange de bits facon splitmix64 (uuid + ancien id + coloris)
        long h = uuid.getMostSignificantBits() ^ (uuid.getLeastSignificantBits() * 31L)
                ^ ((long) key.hashCode() * -7046029254386353131L) ^ ((long) i * -4658895280553007687L);
        h ^= (h >>> 31); h *= -7723592293110705685L; h ^= (h >>> 29);
        // floorMod keeps the index in [0, size) even when h is negative.
        return free.get((int) Math.floorMod(h, (long) free.size()));
    }

    private static void tell(ServerPlayer p, List<String> lines, int fragments) {
        p.sendSystemMessage(Component.literal("♞ ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Les montures changent : il n'y a plus que des chevaux (51 a collectionner). Tes montures ont ete remplacees par des chevaux :")
                        .withStyle(ChatFormatting.YELLOW)));
        int n = 0;
        for (String l : lines) {
            // At most 24 lines are shown. With 30 lines the player sees 24, then "... et 6
            // autre(s)".
            if (++n > 24) {
                p.sendSystemMessage(Component.literal("   ... et " + (lines.size() - 24) + " autre(s)")
                        .withStyle(ChatFormatting.GRAY));
                break;
            }
            p.sendSystemMessage(Component.literal("   • " + l).withStyle(ChatFormatting.WHITE));
        }
        p.sendSystemMessage(Component.literal("   HUD : Apparence > Montures."
                + (fragments > 0 ? " (+" + fragments + " eclats ✦)" : "")).withStyle(ChatFormatting.GRAY));
    }
}
