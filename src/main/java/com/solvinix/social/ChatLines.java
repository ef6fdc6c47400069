/*
 * Builds the chat components the server shows for player messages, join and quit notices, and
 * crate openings, along with the hover panel that describes a player. badgeOf condenses rank data
 * into a ChatFormat badge, and hoverText, badgeAndName and the main lootLine all take the name
 * colour from it. hoverText is attached through ChatFormat.interactStyle to the clickable names
 * built by badgeAndName and by lootLine. Loot announcements can enter through the server-aware
 * lootLine overload, which resolves rank data only for online players and then delegates to the
 * main lootLine. That method uses lootStyle for a hover shared by the whole batch and lootItem for
 * each item it lists. Everything is static and no state survives between calls.
 */
package com.solvinix.social;

import com.solvinix.Ranks;
import com.solvinix.config.GradeDefinition;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Reputation;
import com.solvinix.data.StaffRank;
import com.solvinix.data.Titles;
import com.solvinix.data.VipTier;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Lignes de chat (messages, connexions, butins) et panneaux de survol des
 * joueurs (grade, phase, réputation, titre).
 */
public final class ChatLines {

    /** Palette des lignes de butin. La rareté porte la couleur des items. */
    private static final int LOOT_TEXT = 0xC9CFDA;    // texte principal
    private static final int LOOT_CRATE = 0xE8D7A8;   // nom de caisse
    private static final int LOOT_FRAG = 0xB98CFF;    // éclats
    private static final int LOOT_LINK = 0x8FD0FF;    // lien « Voir »
    private static final int LOOT_GIFT = 0xFFC94A;    // icône cadeau
    /**
     * Used for the duplicate note, punctuation and item descriptions in the loot hover.
     */
    private static final int LOOT_DIM = 0x8C95A5;     // doublons, ponctuation

    private ChatLines() {}

    /**
     * The badge uses the real phase. animatedColors gates on the cosmetic phase instead, so the
     * two can disagree for the same player.
     */
    public static ChatFormat.Badge badgeOf(PlayerRankData data, GradeDefinition grade) {
        return ChatFormat.badge(data.getStaffRank(), data.getVipTier(), grade.displayName(),
                grade.color(), Ranks.realPhase(data));
    }

    /** Couleurs du nom effectivement affichées (phase 8 requise), null sinon. */
    public static int[] animatedColors(PlayerRankData data) {
        // Returns null when the flag is off or the cosmetic phase is below 8. When both checks
        // pass but no colours are stored, it returns an empty array, so null only ever means the
        // animation is not shown.
        if (!data.isAnimatedName() || Ranks.cosmeticPhase(data) < 8) return null;
        int[] c = data.animatedNameColorsArray();
        return c != null ? c : new int[0];
    }

    // ---------------------- PANNEAU DE HOVER COMPLET ----------------------

    public static Component hoverText(UUID uuid, String name, PlayerRankData data,
                                      GradeDefinition grade) {
        ChatFormat.Badge b = badgeOf(data, grade);
        // The root is keyed by the player's UUID. Every later line is appended as a sibling under
        // it.
        MutableComponent out = ChatFormat.hoverRoot(uuid);
        out.append(ChatFormat.name(name, animatedColors(data), ChatFormat.nameColor(b),
                Style.EMPTY.withBold(true)));

        // Staff / supporter (omis si aucun)
        StaffRank staff = data.getStaffRank();
        VipTier vip = data.getVipTier();
        // The staff/supporter line is omitted entirely when both are NONE, so the panel jumps
        // straight to the grade line.
        if (staff != StaffRank.NONE || vip != VipTier.NONE) {
            out.append(Component.literal("\n"));
            boolean any = false;
            if (staff != StaffRank.NONE) {
                out.append(RankGlyphs.staffComponent(staff))
                        .append(colored(" " + staff.getDisplayName(), staff.getColor()));
                any = true;
            }
            if (vip != VipTier.NONE) {
                // The separator is written only when a staff segment already precedes the VIP
                // segment.
                if (any) out.append(colored("  ·  ", 0x6E7787));
                out.append(SupporterBadge.vipMark(data, null))
                        .append(colored(" " + vip.getDisplayName(), vip.getColor()));
                int lvl = SupporterBadge.shownLevel(data);
                // A level of 0 or less hides the supporter level and month count, leaving only the
                // VIP mark and tier name.
                if (lvl > 0) {
                    out.append(colored("  ·  " + SupporterBadge.levelName(lvl)
                            + " (" + data.getSupporterMonths() + " mois)", 0xAAB3C2));
                }
            }
        }

        // Grade et phase réelle
        int phase = Ranks.realPhase(data);
        // The grade line is always present. It shows the real phase, not the cosmetic one used for
        // animated names.
        out.append(Component.literal("\n")).append(RankGlyphs.component(RankGlyphs.phase(phase)))
                .append(colored(" " + grade.displayName(), grade.color()))
                .append(colored("  ·  Phase " + phase, 0xAAB3C2));

        // Réputation — jamais omise : sans palier, on affiche « Reputation ».
        Reputation.Tier rt = Reputation.tier(data.getValidatorReputation());
        out.append(Component.literal("\n"))
                .append(RankGlyphs.component(RankGlyphs.reputation(data.getValidatorReputation())));
        // A reputation with no tier falls back to the generic label in grey, so the line and the
        // raw count that follows are always shown.
        if (rt != null) {
            out.append(colored(" " + rt.name(), rt.color()));
        } else {
            out.append(colored(" Reputation", 0xAAB3C2));
        }
        out.append(colored("  " + data.getValidatorReputation() + " rep", 0x6E7787));

        // Titre sélectionné
        Titles.TitleDef title = Titles.byId(data.getSelectedTitle());
        // The title line appears only when the selected id resolves through Titles.byId.
        if (title != null) {
            out.append(Component.literal("\n"))
                    .append(colored("«" + title.displayName() + "»", title.color()));
        }

        // Closing hint line, shown on every panel.
        out.append(Component.literal("\n")).append(colored("Clic : message prive", 0x6E7787));
        return out;
    }

    /**
     * Masks the value to its low 24 bits, so 0xFF6E7787 becomes 0x6E7787. Bold is forced off so
     * the segment does not inherit bold from a bold parent such as the player name.
     */
    private static MutableComponent colored(String s, int rgb) {
        return Component.literal(s).withStyle(Style.EMPTY
                .withColor(TextColor.fromRgb(rgb & 0xFFFFFF)).withBold(false));
    }

    // ----------------------------- CHAT JOUEUR -----------------------------

    /** Icône (ou marque VIP) + nom, avec le survol et le clic du joueur. */
    private static MutableComponent badgeAndName(ServerPlayer player, PlayerRankData data,
                                                 GradeDefinition grade) {
        String name = player.getName().getString();
        ChatFormat.Badge b = badgeOf(data, grade);
        // The full hover panel is rebuilt for each line produced, so it reflects the rank data as
        // it stands at that moment.
        Style interact = ChatFormat.interactStyle(name, hoverText(player.getUUID(), name, data, grade));
        // Les supporters hors staff portent leur marque VIP à la place de l'icône de grade.
        MutableComponent bMark = (b.staff() || data.getVipTier() == VipTier.NONE) ? null
                : SupporterBadge.vipMark(data, interact);
        // Staff members and non-supporters get the grade icon. A non-staff supporter gets the VIP
        // mark instead, built with the same interaction style so it stays clickable.
        return Component.empty()
                .append(bMark != null ? bMark : RankGlyphs.component(b.icon(), b.color(), interact))
                .append(Component.literal(" "))
                .append(ChatFormat.name(name, animatedColors(data), ChatFormat.nameColor(b), interact));
    }

    public static MutableComponent chatLine(ServerPlayer player, PlayerRankData data,
                                            GradeDefinition grade, String message) {
        // The marker kind separates staff lines from ordinary player lines. Connection and loot
        // lines use "system".
        String kind = data.getStaffRank().isStaff() ? "staff" : "player";
        return Component.empty()
                .append(ChatFormat.lineMarker(kind, player.getUUID()))
                .append(badgeAndName(player, data, grade))
                .append(Component.literal(" » ").withStyle(Style.EMPTY.withColor(TextColor.fromRgb(0x6E7787))))
                .append(Component.literal(message).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xF2F4F8))));
    }

    // --------------------------- JOIN / QUIT -------------------------------

    public static MutableComponent connectionLine(ServerPlayer player, PlayerRankData data,
                                                  GradeDefinition grade, boolean isJoin) {
        // Join uses green tones and an arrow; quit uses red tones and a back arrow.
        int accent = isJoin ? 0x55FF55 : 0xFF5555;
        int textColor = isJoin ? 0xAAFFAA : 0xFFAAAA;
        return Component.empty()
                .append(ChatFormat.lineMarker("system", player.getUUID()))
                .append(Component.literal(isJoin ? "➜ " : "⬅ ")
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(accent)).withBold(true)))
                .append(badgeAndName(player, data, grade))
                .append(Component.literal(isJoin ? " a rejoint le serveur" : " a quitte le serveur")
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(textColor))));
    }

    // ------------------------------ LOOT -----------------------------------

    /** @param name      nom affiché de la personne qui a ouvert.
     *  @param data      ses données de rang, null si inconnues.
     *  @param grade     son grade, null si inconnu.
     *  @param crateId   l'id de la caisse ouverte, null si inconnu. */
    public static MutableComponent lootLine(UUID uuid, String name,
                                            @Nullable PlayerRankData data,
                                            @Nullable GradeDefinition grade,
                                            int opened, @Nullable String crateId,
                                            List<LootLine.Drop> drops) {
        // The best rarity across all drops drives the tone of the whole line.
        ArmorSkins.Rarity best = new LootLine.Loot(name, drops).best();
        // Le ton suit la rareté maximale du lot.
        boolean top = best.ordinal() >= ArmorSkins.Rarity.LEGENDAIRE.ordinal();
        // Survol commun à tout le lot.
        Style allHover = lootStyle(name, drops);
        // A null id or an id that byId does not resolve both leave crate null. That disables the
        // premium styling and the crate name taken from config.
        ArmorSkins.Crate crate = crateId != null
                ? ArmorSkins.Crate.byId(crateId) : null;
        boolean premium = crate != null && crate.premium();
        int crateColor = premium ? 0xC77DFF : LOOT_CRATE;
        MutableComponent out = Component.empty()
                .append(ChatFormat.lineMarker("system", uuid));
        if (premium) {
            // Caisse premium : icône dédiée au lieu du cadeau.
            out.append(Component.literal(LootLine.Type.PREMIUM.icon + " ")
                    .setStyle(allHover.withColor(TextColor.fromRgb(0xC77DFF)).withBold(true)));
        } else {
            // A normal crate gets the gift icon, tinted with the best rarity colour only when the
            // batch is top.
            out.append(Component.literal("🎁 ")
                    .setStyle(allHover.withColor(TextColor.fromRgb(top ? best.color() : LOOT_GIFT))));
        }
        // Nom avec l'identité complète si les données sont connues, sinon nom nu.
        if (data != null && grade != null) {
            // Known data yields the same clickable name and hover panel as a chat line, but
            // without the badge icon.
            ChatFormat.Badge b = badgeOf(data, grade);
            Style interact = ChatFormat.interactStyle(name, hoverText(uuid, name, data, grade));
            out.append(ChatFormat.name(name, animatedColors(data), ChatFormat.nameColor(b), interact));
        } else {
            // Without rank data the name is plain white and is bolded only for a top batch.
            out.append(Component.literal(name).withStyle(Style.EMPTY
                    .withColor(TextColor.fromRgb(0xFFFFFF)).withBold(top)));
        }
        // Verbe + quantité : sans caisse connue, on compte seulement les caisses.
        out.append(colored(" a ouvert ", LOOT_TEXT));
        // For example, opened = 3 with an unknown crate gives "3 caisses" with no icon or name.
        // With a known crate named "Caisse X" it gives "3 Caisses X".
        if (opened > 1 && crate == null) {
            out.append(colored(opened + " caisses", LOOT_CRATE));
        } else {
            out.append(colored(opened <= 1 ? "une " : opened + " ", crateColor));
            // Icône de caisse (police d'icônes).
            out.append(Component.literal("\ue201")
                    .setStyle(allHover.withFont(LootLine.ICON_FONT)));
            // With no known crate, the name comes from the first drop, so this branch needs drops
            // to be non-empty.
            String cn = crate != null ? crate.displayName() : drops.get(0).crateName();
            // The plural form only changes names that begin with "Caisse". Other names are kept as
            // they are.
            out.append(colored(opened <= 1 ? cn : cn.replaceFirst("^Caisse", "Caisses"), crateColor));
        }
        // Un seul item : mis en avant ; sinon les trois premiers, puis le reste compté.
        if (drops.size() == 1) {
            // Only a single drop can be bolded, and only when the batch is top.
            out.append(colored(" et obtient ", LOOT_TEXT));
            out.append(lootItem(name, drops.get(0), top));
        } else {
            out.append(colored(" : ", LOOT_TEXT));
            // For example, with 5 drops the first 3 are listed and then " +2" is added. Drops
            // beyond the third are never named in the line itself.
            int shown = Math.min(3, drops.size());
            for (int i = 0; i < shown; i++) {
                if (i > 0) out.append(colored(", ", LOOT_TEXT));
                // Listed items are never bold, whatever their rarity.
                out.append(lootItem(name, drops.get(i), false));
            }
            if (drops.size() > shown) {
                out.append(colored(" +" + (drops.size() - shown), LOOT_TEXT));
            }
        }
        // Rareté maximale en clair, « ! » si elle est au sommet.
        out.append(Component.literal(" " + LootLine.rarityLabel(best) + (top ? " !" : ""))
                .setStyle(allHover.withColor(TextColor.fromRgb(best.color())).withBold(top)));
        // Doublons : éclats cumulés sur tout le lot.
        int dups = 0;
        // Only duplicate drops add to the fragment total, so non-duplicates contribute nothing
        // even if their fragment count is non-zero.
        int frags = 0;
        for (LootLine.Drop d : drops) {
            if (d.duplicate()) { dups++; frags += d.fragments(); }
        }
        if (dups > 0) {
            // A single drop just says "doublon". With several drops the count is spelled out, for
            // example "2 doublons".
            String what = drops.size() == 1 ? "doublon"
                    : (dups + (dups > 1 ? " doublons" : " doublon"));
            out.append(colored("  (" + what + " → ", LOOT_DIM))
                    .append(colored("+" + frags + " eclats", LOOT_FRAG))
                    .append(colored(")", LOOT_DIM));
        }
        // The "Voir" link carries the shared batch hover, so hovering it shows the same summary as
        // the icons.
        out.append(Component.literal("  [👁 Voir]")
                .setStyle(allHover.withColor(TextColor.fromRgb(LOOT_LINK)).withBold(false)));
        return out;
    }

    /** Résout le nom, les données et le grade si le joueur est en ligne. */
    public static MutableComponent lootLine(MinecraftServer server,
                                            UUID uuid, String fallbackName,
                                            int opened, @Nullable String crateId,
                                            List<LootLine.Drop> drops) {
        // Offline players, or a null server, yield null data and grade, so the main method falls
        // back to the bare name.
        ServerPlayer online = server != null ? server.getPlayerList().getPlayer(uuid) : null;
        PlayerRankData data = null;
        GradeDefinition grade = null;
        // The database is only fetched for an online player. A missing database or a missing grade
        // loader leaves data null.
        RanksDatabase db = online != null ? Ranks.getDatabase() : null;
        if (db != null && Ranks.getGradeLoader() != null) {
            data = db.get(uuid);
            // The grade is resolved only when the player has a stored record.
            if (data != null) grade = Ranks.getGradeLoader().getGrade(data.getGradeIndex());
        }
        String name = online != null ? online.getName().getString() : fallbackName;
        // The live name of an online player takes precedence over fallbackName.
        return lootLine(uuid, name, data, grade, opened, crateId, drops);
    }

    /** Icône de butin + « NomItem », coloré selon la rareté, avec le survol
     *  de l'item. */
    private static MutableComponent lootItem(String opener, LootLine.Drop d, boolean bold) {
        ArmorSkins.Skin s = d.entry();
        // Drops without a skin entry show their raw id instead of a name.
        String n = s != null ? s.name() : d.id();
        // The item hover is built from a one-element list, so it always includes the single-item
        // detail block.
        Style st = lootStyle(opener, List.of(d))
                .withColor(TextColor.fromRgb(d.rarity().color()));
        // The icon glyph is never bold, even when the item name is.
        return Component.empty()
                .append(Component.literal("\ue200")
                        .setStyle(st.withBold(false)
                                .withFont(LootLine.ICON_FONT)))
                .append(Component.literal("« " + n + " »")
                        .setStyle(st.withBold(bold)));
    }

    /** Survol du lot : chaque item (nom, rareté en clair), détail si un seul
     *  item, puis « Obtenu par ». L'insertion encode le lot. */
    private static Style lootStyle(String opener, List<LootLine.Drop> drops) {
        // The encoded opener and drops are set as the insertion on the hover text root. They
        // therefore travel inside the hover event rather than on the returned style itself.
        MutableComponent root = Component.empty()
                .withStyle(s -> s.withInsertion(LootLine.encode(opener, drops)));
        boolean firstLine = true;
        for (LootLine.Drop d : drops) {
            ArmorSkins.Skin s = d.entry();
            // Drops without a skin entry are left out of the hover but still appear in the line
            // and its counts. firstLine prevents a leading blank line when earlier drops were
            // skipped.
            if (s == null) continue;
            if (!firstLine) root.append(Component.literal("\n"));
            firstLine = false;
            root.append(Component.literal(s.name()).withStyle(Style.EMPTY
                    .withColor(TextColor.fromRgb(s.rarity().color())).withBold(true)));
            // Rareté en clair à côté du nom.
            root.append(colored("  " + LootLine.rarityLabel(s.rarity()), s.rarity().color()));
            // Détail seulement pour un item unique.
            if (drops.size() == 1) {
                // For a one-drop batch, the label and crate name come first, then the description
                // if it is non-empty, then the duplicate fragments.
                root.append(Component.literal("\n"))
                        .append(colored(d.label() + "  ·  " + d.crateName(), 0xAAB3C2));
                if (s.description() != null && !s.description().isEmpty()) {
                    root.append(Component.literal("\n"))
                            .append(colored(s.description(), LOOT_DIM));
                }
                if (d.duplicate()) {
                    root.append(Component.literal("\n"))
                            .append(colored("Doublon : +" + d.fragments() + " eclats", LOOT_FRAG));
                }
            }
        }
        // The opener line is always last, even when every drop was skipped and the panel is
        // otherwise empty.
        root.append(Component.literal("\n"))
                .append(colored("Obtenu par " + opener, 0x6E7787));
        // The returned style carries only the hover event. Callers add colour, font and bold on
        // top with with-methods, which leave the hover in place.
        return Style.EMPTY.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, root));
    }
}
