/*
 * Handles the staff side of the rank admin commands that change a player's collections: crates,
 * armor and weapon skins, armor fragments, companions, exclusive cosmetics and profile
 * backgrounds, plus removal of emotes and mounts and read-only catalog listings. Most handlers
 * that change data follow the same path: check the id against its catalog, refuse premium items
 * that must go through the prestige command, load the profile with dataOf, apply the change, save
 * it through Ranks.getDatabase(), notify the target, push the updated state to the client, then
 * report to the command source. A refusal sends a failure message and returns 0. Success returns 1
 * or the number of items that changed.
 */
package com.solvinix.command;

import com.solvinix.Ranks;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CardBackgrounds;
import com.solvinix.data.Companions;
import com.solvinix.data.Cosmetics;
import com.solvinix.data.CrateAliases;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.PremiumCards;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.SkinPremium;
import com.solvinix.data.WeaponSkins;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.emote.EmoteService;
import com.solvinix.events.ArmorCrateService;
import com.solvinix.events.CompanionService;
import com.solvinix.events.VoteCrateService;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.mount.MountCatalog;
import com.solvinix.mount.MountKind;
import com.solvinix.mount.MountService;
import com.solvinix.network.FxBurstPacket;
import com.solvinix.network.SyncPlayerRankPacket;
import com.solvinix.social.ProfileCardService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Actions {@code /rank admin} sur les collections du joueur (caisses, skins
 * d'armure/d'arme, compagnons, cosmétiques exclusifs, fonds de profil,
 * émotes et montures).
 */
final class CollectionAdminActions {
    /**
     * Static helper holder with no state; the private constructor keeps it from being
     * instantiated.
     */
    private CollectionAdminActions() {}

    /**
     * Profil du joueur ciblé, ou {@code null} après un message d'erreur.
     */
    private static PlayerRankData dataOf(CommandSourceStack source, ServerPlayer target) {
        // A missing database and a missing profile both end in the same failure message and a
        // null, so callers only need to test for null and return 0.
        PlayerRankData d = Ranks.getDatabase() == null ? null : Ranks.getDatabase().get(target.getUUID());
        if (d == null) {
            source.sendFailure(Component.literal("Pas de profil pour " + target.getName().getString()));
        }
        return d;
    }

    /** Message d'octroi envoyé au joueur ciblé. */
    private static void unlocked(ServerPlayer target, String what, String label, Style st, String where) {
        // Builds the reward line the target sees: a purple star, the kind of item in gold, the
        // item label in the given style (often its rarity color), then a gray hint on where to use
        // it.
        target.sendSystemMessage(Component.literal("✦ ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(what + " debloque : ").withStyle(ChatFormatting.GOLD))
                .append(Component.literal(label).withStyle(st))
                .append(Component.literal("  — " + where).withStyle(ChatFormatting.GRAY)));
    }

    /**
     * Confirmation for the command source. The true flag passes the feedback through the server's
     * normal admin-command broadcast, unlike the listing commands, which pass false.
     */
    private static void done(CommandSourceStack source, boolean grant, ServerPlayer target, String label) {
        source.sendSuccess(() -> Component.literal((grant ? "Debloque pour " : "Retire a ")
                + target.getName().getString() + " : " + label).withStyle(ChatFormatting.GREEN), true);
    }

    // ─── Cosmétiques exclusifs ───

    static int exclusive(CommandSourceStack source, ServerPlayer target, String key, boolean grant) {
        // The 'tout'/'all' wildcard is checked before any key lookup, so it never reaches
        // Cosmetics.exclusiveByKey.
        if (isAll(key)) return exclusiveAll(source, target, grant);
        Cosmetics.Exclusive ex = Cosmetics.exclusiveByKey(key);
        if (ex == null) {
            // On an unknown key the failure lists every valid key separated by spaces. The trim
            // removes the trailing space left by the loop.
            StringBuilder sb = new StringBuilder();
            for (Cosmetics.Exclusive e : Cosmetics.exclusives()) sb.append(e.key()).append(' ');
            source.sendFailure(Component.literal("Cle inconnue : " + key + " — disponibles : "
                    + sb.toString().trim()));
            return 0;
        }
        PlayerRankData data = dataOf(source, target);
        if (data == null) return 0;
        // The add and remove calls report whether the set really changed. Granting an owned key or
        // removing one that is not owned returns false, and the profile is left unsaved.
        boolean changed = grant ? data.addCosmeticUnlock(key) : data.removeCosmeticUnlock(key);
        if (!changed) {
            source.sendFailure(Component.literal(target.getName().getString()
                    + (grant ? " possede deja " : " n'a pas ") + ex.label() + "."));
            return 0;
        }
        // Saving happens only after a real change, so a refused request never writes to the
        // database.
        Ranks.getDatabase().savePlayerData(data);
        if (grant) {
            target.sendSystemMessage(Component.literal("✦ ").withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.literal("Cosmetique exclusif debloque : ")
                    .withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(ex.label()).withStyle(ChatFormatting.WHITE)));
            // A grant also plays a visual burst around the target, labelled with the cosmetic's
            // name. Removals are silent apart from the gray chat line.
            FxBurstPacket.sendAround(target, "event_win", 0xFF6AD5,
                    ex.label(), 0);
        } else {
            target.sendSystemMessage(Component.literal("Cosmetique retire : " + ex.label())
                    .withStyle(ChatFormatting.GRAY));
        }
        // Both branches end with the same sync, so client, companions and appearance match the
        // saved profile whatever the direction.
        exclusiveSync(target, data);
        done(source, grant, target, ex.label());
        return 1;
    }

    /** {@code tout} : débloque (ou retire) d'un coup tous les cosmétiques
     *  exclusifs. */
    private static int exclusiveAll(CommandSourceStack source, ServerPlayer target, boolean grant) {
        PlayerRankData data = dataOf(source, target);
        if (data == null) return 0;
        // Only entries whose state really flips are counted. With 6 exclusives of which 2 are
        // already owned, a grant gives changed = 4, and the message reports 4 new ones.
        int changed = 0;
        for (Cosmetics.Exclusive ex : Cosmetics.exclusives()) {
            if (grant ? data.addCosmeticUnlock(ex.key()) : data.removeCosmeticUnlock(ex.key())) changed++;
        }
        // A zero count means nothing changed at all. The handler returns 0 without saving or
        // syncing.
        if (changed == 0) {
            source.sendFailure(Component.literal(target.getName().getString()
                    + (grant ? " possede deja tous les exclusifs." : " n'a aucun exclusif.")));
            return 0;
        }
        Ranks.getDatabase().savePlayerData(data);
        if (grant) {
            target.sendSystemMessage(Component.literal("✦ ").withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.literal("Tous les cosmetiques exclusifs sont debloques ("
                    + changed + " nouveaux).").withStyle(ChatFormatting.GOLD)));
            FxBurstPacket.sendAround(target, "event_win", 0xFF6AD5,
                    "Collection complete", 0);
        } else {
            target.sendSystemMessage(Component.literal("Cosmetiques exclusifs retires ("
                    + changed + ").").withStyle(ChatFormatting.GRAY));
        }
        exclusiveSync(target, data);
        // changed is reassigned inside the loop, so it cannot be captured by the lambda below; n
        // is an effectively final copy.
        int n = changed;
        source.sendSuccess(() -> Component.literal((grant ? "Tout debloque pour " : "Tout retire a ")
                + target.getName().getString() + " (" + n + ")").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** Synchronisation commune grant/revoke exclusifs : client, compagnons
     *  et apparence du joueur. */
    private static void exclusiveSync(ServerPlayer target, PlayerRankData data) {
        // Sends the full rank profile packet first, then refreshes companion state and the
        // player's visible cosmetics on the server side.
        PacketDistributor.sendToPlayer(target, SyncPlayerRankPacket.create(data));
        CompanionService.syncState(target, data);
        Ranks.onCosmeticChanged(target);
    }

    /** État des exclusifs du joueur : possédé / non, avec la clé exacte à
     *  utiliser pour donner ou retirer. */
    static int exclusiveList(CommandSourceStack source, ServerPlayer target) {
        PlayerRankData data = dataOf(source, target);
        if (data == null) return 0;
        // The lambda builds the list when the feedback is produced, reading ownership from the
        // profile loaded just above.
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Cosmetiques exclusifs de "
                    + target.getName().getString() + " ===\n").withStyle(ChatFormatting.GOLD);
            for (Cosmetics.Exclusive ex : Cosmetics.exclusives()) {
                boolean has = data.hasCosmeticUnlock(ex.key());
                // Each row shows a check or cross, the label in green or dark gray, then the exact
                // key in gray so staff can copy it into give/remove.
                msg.append(Component.literal((has ? "  ✔ " : "  ✖ ") + ex.label() + "  ")
                        .withStyle(has ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY))
                        .append(Component.literal(ex.key() + "\n").withStyle(ChatFormatting.GRAY));
            }
            msg.append(Component.literal("/rank admin exclusif donner|retirer <joueur> <cle|tout>")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return msg;
        }, false);
        return 1;
    }

    // ─── Caisses ───

    /** Octroi de caisses par le staff (ids et anciens alias acceptés). */
    static int crate(CommandSourceStack source, ServerPlayer target, String crateId, int count) {
        // The trimmed text as typed is kept so the former-name notice can still show it after
        // crateId is rewritten to the current id.
        String asked = crateId.trim();
        // Rewrites legacy names and short forms to the stored crate id before any comparison
        // below.
        crateId = crateAlias(crateId);
        // Un ancien nom de caisse est accepté : on signale le nom actuel
        // avant le résultat.
        if (CrateAliases.isFormer(asked)) {
            // A final copy of the resolved id is needed because crateId is a reassigned parameter
            // and cannot be captured by the lambda.
            final String now = crateId;
            source.sendSuccess(() -> Component.literal("(ancien id " + asked
                    + " : c'est maintenant " + now + ", 5 caisses)")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        // The choice crate is not an ArmorSkins.Crate, so it is handled before the crate lookup.
        // It still needs the armor crate feature to be enabled.
        if ("caisse_choix".equals(crateId)) {
            if (!ArmorCrateService.isEnabled()) {
                source.sendFailure(Component.literal("Caisses desactivees (config armorSkinsEnabled)."));
                return 0;
            }
            PlayerRankData cd = dataOf(source, target);
            if (cd == null) return 0;
            // n is the amount the service reports as granted, and it is what the handler returns.
            // The profile is saved whatever n is.
            int n = ArmorCrateService.grantChoice(target, cd, count,
                    ArmorCrateService.Source.ADMIN, "offerte par le staff", false);
            Ranks.getDatabase().savePlayerData(cd);
            // The total read back with getArmorCrates("caisse_choix") shows the choice crate is
            // stored in the same per-id counter map as the collection crates.
            source.sendSuccess(() -> Component.literal(n + " x Caisse au choix donnee(s) a "
                    + target.getName().getString() + " (total : "
                    + cd.getArmorCrates("caisse_choix") + ")").withStyle(ChatFormatting.GREEN), true);
            return n;
        }
        // Les caisses de vote passent par VoteCrateService et s'ouvrent dans le HUD.
        if ("vote".equals(crateId)) {
            PlayerRankData vd = dataOf(source, target);
            if (vd == null) return 0;
            int n = VoteCrateService.grant(target, vd, count, "admin");
            Ranks.getDatabase().savePlayerData(vd);
            // The target is told how many crates arrived, with a plural "s" only when n > 1, and
            // that they open in the HUD shop.
            target.sendSystemMessage(Component.literal("🗝 ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("Le staff t'offre " + n + " Caisse"
                            + (n > 1 ? "s" : "") + " de vote ! ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("Ouvre-les dans le HUD : Boutique.")
                            .withStyle(ChatFormatting.WHITE)));
            source.sendSuccess(() -> Component.literal(n + " × Caisse de vote donnee(s) a "
                    + target.getName().getString() + " (total : "
                    + vd.getArmorCrates("vote") + ")").withStyle(ChatFormatting.GREEN), true);
            return n;
        }
        // Any id not handled above must name an ArmorSkins.Crate; otherwise the failure lists the
        // giftable short names.
        ArmorSkins.Crate crate = ArmorSkins.Crate.byId(crateId);
        if (crate == null) {
            source.sendFailure(Component.literal("Caisse inconnue : " + crateId
                    + " (" + String.join(" | ", giftableCrates()) + ")"));
            return 0;
        }
        // Premium crates are never stocked by hand, even by staff.
        if (crate.premium()) {
            source.sendFailure(Component.literal(crate.displayName()
                    + " : jamais donnee en stock (ouverte uniquement avec des Super clefs)."));
            return 0;
        }
        // The enabled check comes after id validation, so an unknown or premium id gets its own
        // error even while crates are disabled.
        if (!ArmorCrateService.isEnabled()) {
            source.sendFailure(Component.literal("Caisses desactivees (config armorSkinsEnabled)."));
            return 0;
        }
        PlayerRankData data = dataOf(source, target);
        if (data == null) return 0;
        // The grant is tagged as an admin source with a staff reason. The success line shows the
        // count granted and the new total for that crate.
        int n = ArmorCrateService.grant(target, data, crate, count,
                ArmorCrateService.Source.ADMIN, "offerte par le staff");
        Ranks.getDatabase().savePlayerData(data);
        source.sendSuccess(() -> Component.literal(n + " × " + crate.displayName()
                + " donnee(s) a " + target.getName().getString() + " (total : "
                + data.getArmorCrates(crate.id()) + ")").withStyle(ChatFormatting.GREEN), true);
        return n;
    }

    /** État des caisses d'une collection : stock par caisse, garanties, plafond,
     *  temps actif et traces (premier vote du jour, version des caisses). */
    static int crateState(CommandSourceStack source, ServerPlayer target) {
        PlayerRankData d = dataOf(source, target);
        if (d == null) return 0;
        // Unlike the other listings, this message is built at once and the lambda only returns the
        // finished component.
        MutableComponent msg = Component.literal("Caisses de " + target.getName().getString()
                + "\n").withStyle(ChatFormatting.GOLD);
        // One line per collection crate: stock to open, collection progress, pity counter and a
        // complete marker.
        for (ArmorSkins.Crate c : ArmorSkins.Crate.COLLECTION) {
            CrateOdds.Table t = ArmorCrateService.odds(d, c);
            msg.append(Component.literal("  " + c.displayName() + " : " + d.getArmorCrates(c.id())
                    + " a ouvrir, collection " + (t.countTotal() - t.leftTotal()) + "/"
                    + t.countTotal() + ", garantie " + d.getCratePity(c) + "/9"
                    + (t.complete() ? " (complete)" : "") + "\n")
                    .withStyle(ChatFormatting.YELLOW));
        }
        int cap = ArmorCrateService.dailyCap();
        int left = ArmorCrateService.capLeft(d);
        msg.append(Component.literal("  Caisses au choix : " + d.getArmorCrates("caisse_choix")
                + "  ·  Caisses de vote : " + d.getArmorCrates("vote") + "\n")
                .withStyle(ChatFormatting.WHITE));
        // A cap of zero or less prints "aucun". Otherwise usage is cap minus what is left: cap 10
        // with 4 left prints "6/10".
        msg.append(Component.literal("  Plafond du jour : " + (cap <= 0 ? "aucun" : (cap - left) + "/" + cap)
                + "  ·  jeu actif : " + d.getActiveCrateMinutes() + " min"
                + "  ·  premier vote du jour : "
                + (d.getFirstVoteCrateDay().isEmpty() ? "-" : d.getFirstVoteCrateDay())
                + "  ·  eclats : " + d.getArmorFragments()
                + "  ·  version des caisses : " + d.getCrateLayout())
                .withStyle(ChatFormatting.GRAY));
        source.sendSuccess(() -> msg, false);
        return 1;
    }

    /** {@code true} pour le passe-partout {@code tout}/{@code all},
     *  insensible à la casse. */
    static boolean isAll(String s) {
        // Matching ignores case but not surrounding spaces, so " tout" is not a wildcard here,
        // unlike crateAlias, which trims.
        return s.equalsIgnoreCase("tout") || s.equalsIgnoreCase("all");
    }

    /**
     * Anciens ids de caisses (monture, émote, compagnon…) ramenés au stock
     * unifié ; les autres sont résolus par {@link CrateAliases}.
     */
    static String crateAlias(String s) {
        // The input is trimmed and lowercased with the root locale, so "Montures " matches
        // "montures" and becomes "caisse_cosmetiques".
        String k = s.trim().toLowerCase(Locale.ROOT);
        return switch (k) {
            case "monture", "montures", "emotes", "emote", "generique", "toutes",
                 "danses", "danse", "duos", "duo", "poses", "pose",
                 "humeurs", "groupe", "groupes", "compagnon", "compagnons" -> "caisse_cosmetiques";
            // Every other name, including unknown ones, is passed to CrateAliases.resolve, and its
            // result decides the id that crate() looks up.
            default -> CrateAliases.resolve(k);
        };
    }

    /** Caisses qu'on peut donner à la main (prestige exclu). */
    static List<String> giftableCrates() {
        // A fresh mutable list is built on each call, so callers can change it without affecting
        // later calls. The prestige crate is left out because it cannot be given by hand.
        return new ArrayList<>(List.of("cosmetiques", "armures", "armes",
                "choix", "vote"));
    }

    static int armorSkin(CommandSourceStack source, ServerPlayer target, String skinId, boolean grant) {
        // A null from pickSkins means a failure was already sent to the source, so this handler
        // just returns 0.
        List<ArmorSkins.Skin> skins = pickSkins(source, target, skinId, grant, false);
        if (skins == null) return 0;
        PlayerRankData data = dataOf(source, target);
        if (data == null) return 0;
        // The worn skin is captured before the change, so a removal that clears or replaces the
        // equipped skin can be detected afterwards.
        String wornBefore = data.getArmorSkin();
        int changed = 0;
        for (ArmorSkins.Skin sk : skins) {
            // Each skin is counted only if its ownership actually flips, so a wildcard grant on a
            // partly complete collection counts only new skins.
            if (grant ? data.addArmorSkin(sk.id()) : data.removeArmorSkin(sk.id())) changed++;
        }
        if (changed == 0) {
            source.sendFailure(Component.literal(target.getName().getString()
                    + (grant ? " possede deja ce(s) skin(s)." : " ne possede pas ce(s) skin(s).")));
            return 0;
        }
        Ranks.getDatabase().savePlayerData(data);
        // A single skin is named; a wildcard run is summarised by the number changed. Granting
        // "tout" with 3 missing skins gives "3 skins".
        String label = skins.size() == 1 ? skins.get(0).name() : changed + " skins";
        if (grant) {
            unlocked(target, "Skin d'armure", label, skinStyle(skins),
                    "a equiper dans le HUD : Apparence > Armures.");
        } else {
            target.sendSystemMessage(Component.literal("Skin d'armure retire : " + label)
                    .withStyle(ChatFormatting.GRAY));
        }
        ArmorCrateService.syncState(target, data);
        // Un skin retiré peut avoir été l'armure portée : revalider le worn.
        if (!wornBefore.equals(data.getArmorSkin())) Ranks.onCosmeticChanged(target);
        done(source, grant, target, label);
        return changed;
    }

    /** {@code tout} donne les motifs non premium, un skin premium précis
     *  demande le chemin prestige. */
    static int weaponSkin(CommandSourceStack source, ServerPlayer target, String skinId, boolean grant) {
        // Same flow as armorSkin but over weapon skins. No worn-skin check follows, because the
        // profile exposes no single equipped weapon skin here.
        List<ArmorSkins.Skin> skins = pickSkins(source, target, skinId, grant, true);
        if (skins == null) return 0;
        PlayerRankData data = dataOf(source, target);
        if (data == null) return 0;
        int changed = 0;
        for (ArmorSkins.Skin sk : skins) {
            if (grant ? data.addWeaponSkin(sk.id()) : data.removeWeaponSkin(sk.id())) changed++;
        }
        if (changed == 0) {
            source.sendFailure(Component.literal(target.getName().getString()
                    + (grant ? " possede deja ce(s) skin(s) d'arme." : " ne possede pas ce(s) skin(s) d'arme.")));
            return 0;
        }
        Ranks.getDatabase().savePlayerData(data);
        // The label is the skin name for one skin, or e.g. "5 skins d'arme" when several changed.
        String label = skins.size() == 1 ? skins.get(0).name() : changed + " skins d'arme";
        if (grant) {
            unlocked(target, "Skin d'arme", label, skinStyle(skins),
                    "a appliquer sur l'arme en main dans le HUD : Apparence > Armures.");
        } else {
            target.sendSystemMessage(Component.literal("Skin d'arme retire : " + label)
                    .withStyle(ChatFormatting.GRAY));
        }
        ArmorCrateService.syncState(target, data);
        done(source, grant, target, label);
        return changed;
    }

    /**
     * Résout « tout » → tous les motifs (sans les premium à l'octroi), ou un id
     * précis. Un motif premium donné à la main est refusé avec la commande
     * prestige exacte.
     */
    private static List<ArmorSkins.Skin> pickSkins(CommandSourceStack source, ServerPlayer target,
                                                   String skinId, boolean grant, boolean weapon) {
        // Returns the skins to act on, or null after sending a failure; callers rely on that null
        // contract.
        List<ArmorSkins.Skin> skins = new ArrayList<>();
        if (isAll(skinId)) {
            for (ArmorSkins.Skin x : weapon ? WeaponSkins.all() : ArmorSkins.all()) {
                // Premium entries are skipped only when granting. A wildcard removal therefore
                // also takes back premium skins.
                if (grant && SkinPremium.isPremium(x.id())) continue;
                skins.add(x);
            }
            return skins;
        }
        // A single id is looked up in the weapon or armor registry depending on the flag; an
        // unknown id points staff to the matching list command.
        ArmorSkins.Skin sk = weapon ? WeaponSkins.byId(skinId) : ArmorSkins.byId(skinId);
        if (sk == null) {
            source.sendFailure(Component.literal((weapon ? "Skin d'arme inconnu : "
                    : "Skin d'armure inconnu : ") + skinId + " — voir /rank admin "
                    + (weapon ? "arme" : "armure") + " liste"));
            return null;
        }
        // A single premium skin can still be removed here. Only a grant is turned away, with the
        // exact prestige command, including the target name and skin id, to use instead.
        if (grant && SkinPremium.isPremium(sk.id())) {
            source.sendFailure(Component.literal(sk.name() + " est un motif premium (Caisse Prestige) : "
                    + "/rank admin prestige donner " + target.getName().getString()
                    + " " + sk.id() + " <raison>"));
            return null;
        }
        skins.add(sk);
        return skins;
    }

    private static Style skinStyle(List<ArmorSkins.Skin> skins) {
        // One skin takes its rarity color; a batch falls back to plain white, since skins of
        // several rarities have no single color.
        return skins.size() == 1
                ? Style.EMPTY.withColor(TextColor.fromRgb(skins.get(0).rarity().color()))
                : Style.EMPTY.withColor(ChatFormatting.WHITE);
    }

    /** Applique le skin {@code skinId} sur l'arme en main du joueur qui lance
     *  la commande, ou {@code none}/{@code aucun} pour l'enlever. */
    static int weaponStamp(CommandSourceStack source, String skinId) {
        // The clear words are tested before the id lookup, so "none"/"aucun" never hits the
        // unknown-skin error.
        boolean clear = skinId.equalsIgnoreCase("none") || skinId.equalsIgnoreCase("aucun");
        if (!clear && WeaponSkins.byId(skinId) == null) {
            source.sendFailure(Component.literal("Skin d'arme inconnu : " + skinId
                    + " — voir /rank admin arme liste"));
            return 0;
        }
        // The stamp applies to the main hand of whoever runs the command, so a console or other
        // non-player source is refused.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("Commande reservee a un joueur (arme en main principale)."));
            return 0;
        }
        // A null skin id asks the service to clear the stamp. The result is 1 only when the
        // service reports success.
        return ArmorCrateService.stampMainHand(player, clear ? null : skinId) ? 1 : 0;
    }

    /** {@code <n>} négatif → soustrait. */
    static int fragments(CommandSourceStack source, ServerPlayer target, int amount) {
        PlayerRankData data = dataOf(source, target);
        if (data == null) return 0;
        // A negative amount is added as is, which subtracts. Zero still saves and syncs.
        data.addArmorFragments(amount);
        Ranks.getDatabase().savePlayerData(data);
        // The target hears only about gains; removals and zero are reported to staff alone.
        if (amount > 0) {
            target.sendSystemMessage(Component.literal("⚒ ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("+" + amount + " fragments d'armure (total : "
                            + data.getArmorFragments() + ").").withStyle(ChatFormatting.YELLOW)));
        }
        ArmorCrateService.syncState(target, data);
        // The staff line shows the new total and a signed delta: -5 prints "(-5)", 0 prints
        // "(+0)".
        source.sendSuccess(() -> Component.literal("Fragments de " + target.getName().getString()
                + " : " + data.getArmorFragments() + " (" + (amount >= 0 ? "+" : "") + amount + ")")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    // ─── Compagnons ───

    static int companion(CommandSourceStack source, ServerPlayer target, String id, boolean grant) {
        // The profile is loaded before validating the id, because removing an uncatalogued id
        // depends on whether the player still owns it.
        PlayerRankData data = dataOf(source, target);
        if (data == null) return 0;
        // {@code tout} : tous les compagnons d'un coup.
        boolean all = isAll(id);
        // c stays null for the wildcard and for ids missing from the catalog; the checks below
        // treat both through that null.
        Companions.Companion c = all ? null : Companions.byId(id);
        // Un id absent du catalogue reste retirable s'il est encore possédé ;
        // il n'est refusé que pour un octroi ou s'il n'y a rien à retirer.
        if (!all && c == null && (grant || !data.ownsCompanion(id))) {
            source.sendFailure(Component.literal("Compagnon inconnu : " + id
                    + " — voir /rank admin compagnon liste"));
            return 0;
        }
        // Un compagnon premium ne se donne que via /rank admin prestige.
        if (grant && c != null && PremiumCatalog.isPremiumCompanion(c.id())) {
            source.sendFailure(Component.literal(c.name()
                    + " est un compagnon de la Caisse Prestige : "
                    + "/rank admin prestige donner " + target.getName().getString()
                    + " " + c.id() + " <raison> (journalise)."));
            return 0;
        }
        // The service knows "all", not "tout". It returns how many companions changed, and that
        // count drives the label and the result.
        String key = all ? "all" : id;
        int changed = grant ? CompanionService.grant(data, key) : CompanionService.revoke(data, key);
        if (changed == 0) {
            source.sendFailure(Component.literal(target.getName().getString()
                    + (grant ? " possede deja ce(s) compagnon(s)." : " ne possede pas ce(s) compagnon(s).")));
            return 0;
        }
        // A null c means wildcard or uncatalogued id, so the label uses the changed count, e.g. "7
        // compagnons".
        String label = c != null ? c.name() : changed + " compagnons";
        if (grant) {
            // Rarity color for one known companion, white otherwise, matching skinStyle.
            Style st = c != null
                    ? Style.EMPTY.withColor(TextColor.fromRgb(c.rarity().color()))
                    : Style.EMPTY.withColor(ChatFormatting.WHITE);
            unlocked(target, "Compagnon", label, st, "a appeler dans le HUD : Apparence > Compagnons.");
        } else {
            target.sendSystemMessage(Component.literal("Compagnon retire : " + label)
                    .withStyle(ChatFormatting.GRAY));
        }
        // The companion service is notified first, then the full rank profile packet is sent to
        // the target.
        CompanionService.changed(target, data);
        PacketDistributor.sendToPlayer(target, SyncPlayerRankPacket.create(data));
        done(source, grant, target, label);
        return changed;
    }

    /** Jalons de phase → compagnon ({@code phaseCompanions}, lecture seule). */
    static int phaseCompanions(CommandSourceStack source) {
        // Read-only: shows the phase-to-companion table and how the config entry is written,
        // without touching any profile.
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("");
            appendPhaseCompanions(msg);
            msg.append(Component.literal("Config : phaseCompanions [\"phase:id\", ...] — accordes une "
                    + "seule fois par joueur (retroactif a la connexion).")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return msg;
        }, false);
        return 1;
    }

    private static void appendPhaseCompanions(MutableComponent msg) {
        // When the config is not loaded an empty TreeMap is used, so the section prints "aucun"
        // instead of failing.
        SortedMap<Integer, String> map = Ranks.getConfig() != null
                ? Ranks.getConfig().getPhaseCompanions() : new TreeMap<>();
        // The header counts every configured entry, while rows whose companion id is unknown are
        // skipped below, so the count can be higher than the rows shown.
        msg.append(Component.literal("Compagnons de phase (" + map.size() + ") :\n")
                .withStyle(ChatFormatting.GOLD));
        if (map.isEmpty()) msg.append(Component.literal("  aucun\n").withStyle(ChatFormatting.DARK_GRAY));
        // Entries come out in ascending phase order because the map is sorted by its integer key.
        for (Map.Entry<Integer, String> e : map.entrySet()) {
            Companions.Companion c = Companions.byId(e.getValue());
            if (c == null) continue;
            msg.append(Component.literal("  Phase " + e.getKey() + " : ")
                    .withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(c.name())
                            .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(c.rarity().color()))))
                    .append(Component.literal("  (" + c.id() + ")\n").withStyle(ChatFormatting.GRAY));
        }
    }

    // ─── Catalogues (lecture) ───

    static int armorCatalog(CommandSourceStack source) {
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Skins d'armure ("
                    + ArmorSkins.all().size() + ") ===\n").withStyle(ChatFormatting.GOLD);
            // Skins are grouped by rarity in enum order; each header shows the fragments given for
            // a duplicate and the forge cost.
            for (ArmorSkins.Rarity r : ArmorSkins.Rarity.values()) {
                Style rs = Style.EMPTY.withColor(TextColor.fromRgb(r.color()));
                msg.append(Component.literal(r.displayName()).withStyle(rs.withBold(true)))
                        .append(Component.literal("  (doublon +" + r.duplicateFragments()
                                + " fragments, forge " + r.forgeCost() + ")\n")
                                .withStyle(ChatFormatting.DARK_GRAY));
                for (ArmorSkins.Skin sk : ArmorSkins.ofRarity(r)) {
                    // The id is colored by rarity. "~" marks an animated skin and "*" a glowing
                    // one.
                    msg.append(Component.literal("  " + sk.id()).withStyle(rs))
                            .append(Component.literal("  " + sk.name()
                                    + (sk.animated() ? " ~" : "") + (sk.glow() ? " *" : "")
                                    + "\n").withStyle(ChatFormatting.GRAY));
                }
            }
            // Then one line per crate, including premium ones, with its weight for each rarity
            // followed by a percent sign.
            for (ArmorSkins.Crate c : ArmorSkins.Crate.values()) {
                StringBuilder sb = new StringBuilder("  " + c.id() + " :");
                for (ArmorSkins.Rarity r : ArmorSkins.Rarity.values()) {
                    sb.append(' ').append(r.displayName()).append(' ')
                            .append(c.weight(r)).append('%');
                }
                msg.append(Component.literal(sb + "\n").withStyle(ChatFormatting.DARK_AQUA));
            }
            msg.append(Component.literal("/rank admin armure donner|retirer <joueur> <skin|tout>"
                    + " | fragments <joueur> <n>").withStyle(ChatFormatting.DARK_GRAY));
            return msg;
        }, false);
        return 1;
    }

    /** Les skins d'arme = les motifs d'armure plus les exclusifs ; seuls les
     *  exclusifs sont listés ici, les motifs d'armure ont leur propre liste. */
    static int weaponCatalog(CommandSourceStack source) {
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Skins d'arme : les "
                    + ArmorSkins.all().size() + " motifs d'armure "
                    + "(/rank admin armure liste) + exclusifs"
                    + " ===\n").withStyle(ChatFormatting.GOLD);
            // Only the weapon exclusives are listed with their rarity; the armor motifs appear
            // only as a count in the title.
            for (ArmorSkins.Skin sk : WeaponSkins.EXCLUSIVES) {
                Style rs = Style.EMPTY.withColor(TextColor.fromRgb(sk.rarity().color()));
                msg.append(Component.literal("  " + sk.id()).withStyle(rs))
                        .append(Component.literal("  " + sk.name()
                                + " (" + sk.rarity().displayName() + ")"
                                + (sk.animated() ? " ~" : "") + (sk.glow() ? " *" : "")
                                + "\n").withStyle(ChatFormatting.GRAY));
            }
            msg.append(Component.literal("/rank admin arme donner|retirer <joueur> <skin|tout>"
                    + " | appliquer <skin|aucun>").withStyle(ChatFormatting.DARK_GRAY));
            return msg;
        }, false);
        return 1;
    }

    static int companionCatalog(CommandSourceStack source) {
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Compagnons ("
                    + Companions.all().size() + ") ===\n").withStyle(ChatFormatting.GOLD);
            // Companions are grouped by rarity in enum order, with species and an exclusive
            // marker, followed by the phase companion section.
            for (ArmorSkins.Rarity r : ArmorSkins.Rarity.values()) {
                Style rs = Style.EMPTY.withColor(TextColor.fromRgb(r.color()));
                for (Companions.Companion c : Companions.ofRarity(r)) {
                    msg.append(Component.literal("  " + c.id()).withStyle(rs))
                            .append(Component.literal("  " + c.name()
                                    + " (" + r.displayName() + ", " + c.species()
                                    + (Companions.isExclusive(c.id()) ? ", exclusif" : "") + ")\n")
                                    .withStyle(ChatFormatting.GRAY));
                }
            }
            appendPhaseCompanions(msg);
            msg.append(Component.literal("/rank admin compagnon donner|retirer <joueur> <id|tout>"
                    + " | phases").withStyle(ChatFormatting.DARK_GRAY));
            return msg;
        }, false);
        return 1;
    }

    // ─── Fonds de profil ───

    /** Débloque un fond non premium pour un joueur ; les fonds premium passent
     *  par {@code /rank admin prestige donner}. */
    static int cardGive(CommandSourceStack source, ServerPlayer target, String id) {
        // Unknown ids are refused first, then premium backgrounds, whose access type is PREMIUM.
        CardBackgrounds.Wallpaper w = CardBackgrounds.byId(id);
        if (w == null) {
            source.sendFailure(Component.literal("Fond inconnu : " + id
                    + " — voir /rank admin carte liste"));
            return 0;
        }
        if (w.access() == CardBackgrounds.Access.PREMIUM) {
            source.sendFailure(Component.literal("Fond premium (Caisse Prestige) : uniquement via "
                    + "/rank admin prestige donner <joueur> " + w.id() + " <raison> (journalise)."));
            return 0;
        }
        PlayerRankData d = dataOf(source, target);
        if (d == null) return 0;
        // The service reports whether the background was newly added. Both outcomes return 1, and
        // the message only changes wording between unlocked and already owned.
        boolean added = ProfileCardService.grant(target, d, w);
        source.sendSuccess(() -> Component.literal("Fond " + w.id() + (added ? " debloque pour "
                : " deja possede par ") + target.getName().getString()), false);
        return 1;
    }

    /** Retire un fond non premium débloqué ; les fonds premium passent par
     *  {@code /rank admin prestige retirer}. */
    static int cardTake(CommandSourceStack source, ServerPlayer target, String id) {
        CardBackgrounds.Wallpaper w = CardBackgrounds.byId(id);
        if (w == null) {
            source.sendFailure(Component.literal("Fond inconnu : " + id
                    + " — voir /rank admin carte liste"));
            return 0;
        }
        // Removal detects premium backgrounds with PremiumCards.isPremiumWallpaper rather than the
        // access type used by cardGive.
        if (PremiumCards.isPremiumWallpaper(w.id())) {
            source.sendFailure(Component.literal("Fond premium (Caisse Prestige) : "
                    + "/rank admin prestige retirer <joueur> " + w.id() + " <raison>."));
            return 0;
        }
        PlayerRankData d = dataOf(source, target);
        if (d == null) return 0;
        // A hand-unlocked background is stored as a cosmetic unlock with the "fond:" prefix, so id
        // "x" is removed as "fond:x".
        if (!d.removeCosmeticUnlock("fond:" + w.id())) {
            source.sendFailure(Component.literal(target.getName().getString()
                    + " n'a pas le fond " + w.id() + " (debloque)."));
            return 0;
        }
        // Fond équipé devenu inutilisable : retour au fond par défaut.
        if (w.id().equals(d.getCardBg()) && !ProfileCardService.canUse(target, d, w)) {
            d.setCardBg("none");
        }
        Ranks.getDatabase().savePlayerData(d);
        Ranks.onCosmeticChanged(target);
        target.sendSystemMessage(Component.literal("Fond de profil retire : " + w.name())
                .withStyle(ChatFormatting.GRAY));
        done(source, false, target, w.name());
        return 1;
    }

    /** Ids des fonds donnables à la main (premium exclus). */
    static List<String> giftableWallpapers() {
        // Mirrors cardGive's rule: every wallpaper whose access is not PREMIUM, in catalog order.
        List<String> ids = new ArrayList<>();
        for (CardBackgrounds.Wallpaper w : CardBackgrounds.wallpapers()) {
            if (w.access() != CardBackgrounds.Access.PREMIUM) ids.add(w.id());
        }
        return ids;
    }

    /** Catalogue des fonds de profil (lecture). */
    static int cardCatalog(CommandSourceStack source) {
        source.sendSuccess(() -> {
            MutableComponent msg = Component.literal("=== Fonds de carte de profil ===\n")
                    .withStyle(ChatFormatting.GOLD);
            for (CardBackgrounds.Wallpaper w : CardBackgrounds.wallpapers()) {
                // Premium backgrounds are shown in dark purple with a pointer to the prestige
                // command; others in aqua. The access level is shown in lowercase.
                boolean premium = w.access() == CardBackgrounds.Access.PREMIUM;
                msg.append(Component.literal("  " + w.id())
                        .withStyle(premium ? ChatFormatting.DARK_PURPLE : ChatFormatting.AQUA))
                        .append(Component.literal("  " + w.name() + " (" + w.access().name().toLowerCase(Locale.ROOT)
                                + (premium ? ", /rank admin prestige" : "") + ")\n")
                                .withStyle(ChatFormatting.GRAY));
            }
            msg.append(Component.literal("/rank admin carte donner|retirer <joueur> <fond>")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return msg;
        }, false);
        return 1;
    }

    // ─── Émotes / montures : retraits ───

    /** Retire une émote de la collection (id gesture ou id catalogue). */
    static int emoteTake(CommandSourceStack source, ServerPlayer target, String arg) {
        // A catalog entry id is turned into its gesture id, so both forms reach the same
        // owned-emote key.
        String id = EmoteCatalog.isEntry(arg) ? EmoteCatalog.gestureOf(arg) : arg;
        GestureDefs.Def def = GestureDefs.get(id);
        // The gesture must exist and be lockable. Emotes that are not lockable are refused with
        // the same unknown-emote message.
        if (def == null || !EmoteCatalog.lockable(id)) {
            source.sendFailure(Component.literal("Emote inconnue : " + arg));
            return 0;
        }
        if (PremiumCatalog.isPremiumEmote(id)) {
            source.sendFailure(Component.literal(def.name()
                    + " est une emote de la Caisse Prestige : "
                    + "/rank admin prestige retirer <joueur> " + id + " <raison>."));
            return 0;
        }
        PlayerRankData d = dataOf(source, target);
        if (d == null) return 0;
        // removeEmote returns false when the emote is not owned, which ends the command without
        // saving.
        if (!d.removeEmote(id)) {
            source.sendFailure(Component.literal(target.getName().getString()
                    + " ne possede pas " + def.name()));
            return 0;
        }
        Ranks.getDatabase().savePlayerData(d);
        EmoteService.syncState(target, d);
        target.sendSystemMessage(Component.literal("Emote retiree : " + def.name())
                .withStyle(ChatFormatting.GRAY));
        done(source, false, target, def.name());
        return 1;
    }

    /** Retire une monture de la collection (id catalogue). */
    static int mountTake(CommandSourceStack source, ServerPlayer target, String type) {
        // The mount must exist and be playable according to the catalog, or it is reported as
        // unknown.
        MountKind k = MountKind.byId(type);
        if (k == null || !MountCatalog.playable(k)) {
            source.sendFailure(Component.literal("Monture inconnue : " + type));
            return 0;
        }
        // Premium mounts are sent to the prestige remove command, with their id in the suggested
        // syntax.
        if (k.premium()) {
            source.sendFailure(Component.literal(k.title
                    + " est un cheval de la Caisse Prestige : "
                    + "/rank admin prestige retirer <joueur> " + k.id + " <raison>."));
            return 0;
        }
        PlayerRankData d = dataOf(source, target);
        if (d == null) return 0;
        // Ownership is keyed by the mount kind's id; a false result means nothing to remove and
        // nothing is saved.
        if (!d.removeMount(k.id)) {
            source.sendFailure(Component.literal(target.getName().getString()
                    + " ne possede pas " + k.title));
            return 0;
        }
        Ranks.getDatabase().savePlayerData(d);
        MountService.syncState(target, d);
        target.sendSystemMessage(Component.literal("Monture retiree : " + k.title)
                .withStyle(ChatFormatting.GRAY));
        done(source, false, target, k.title);
        return 1;
    }
}
