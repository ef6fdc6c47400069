package com.solvinix.social;

import com.solvinix.Ranks;
import com.solvinix.data.CardBackgrounds;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.PremiumCards;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.VipPerks;
import com.solvinix.permission.RanksPermissionHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Gestion des « looks » de la carte de profil (fond / cadre / accent) :
 * droit d'usage, application, retrait et octroi.
 *
 * Les looks premium sont stockés sous une clé de déblocage de cosmétique
 * ({@code hasCosmeticUnlock}).
 */
public final class ProfileCardService {

    private ProfileCardService() {}

    /** Clés de vote offertes à la réception d'un look déjà possédé. */
    public static final int DUPLICATE_KEYS = 30;

    /* ================= Fonds ================= */

    /**
     * Le joueur peut-il mettre ce fond ? D'abord la règle de
     * {@code CardBackgrounds.canUse} (phase, VIP, déblocage) ; un fond
     * PREMIUM s'arrête là, les autres restent accordables par permission
     * ({@code ranks.profil.fond.*} ou {@code ranks.profil.fond.<id>}).
     */
    public static boolean canUse(ServerPlayer player, PlayerRankData d, CardBackgrounds.Wallpaper w) {
        // A null wallpaper or null data is refused here, so apply can call w.id() right after this
        // check without a null test.
        if (w == null || d == null) return false;
        if (CardBackgrounds.canUse(w, Ranks.cosmeticPhase(d),
                VipPerks.isVip(d.getVipTier()),
                d.hasCosmeticUnlock("fond:" + w.id()))) return true;
        // Permissions never grant a PREMIUM background; only the CardBackgrounds rule, including
        // the "fond:<id>" unlock, can allow one.
        if (w.access() == CardBackgrounds.Access.PREMIUM) return false;
        return RanksPermissionHandler.grants(player, "ranks.profil.fond.*")
                || RanksPermissionHandler.grants(player, "ranks.profil.fond." + w.id());
    }

    /* ================= Application ================= */

    /**
     * Applique un look. Retourne {@code false} si le genre est inconnu, la
     * valeur illisible ou le look non autorisé pour ce joueur.
     */
    public static boolean apply(ServerPlayer player, PlayerRankData d, String kind, String id) {
        // kind must be non-null, because a switch on a null String throws NullPointerException.
        switch (kind) {
            case "fond" -> {
                // "none" is always allowed, with no rights check. It is the same default that
                // dropRemovedLook restores.
                if ("none".equals(id)) { d.setCardBg("none"); return true; }
                CardBackgrounds.Wallpaper w = CardBackgrounds.byId(id);
                if (!canUse(player, d, w)) return false;
                d.setCardBg(w.id());
                return true;
            }
            case "cadre" -> {
                // Premium frames are gated only by their unlock key and skip the phase rule that
                // applies to regular frames.
                if (PremiumCards.isPremiumFrame(id)) {
                    if (!d.hasCosmeticUnlock(PremiumCards.frameKey(id))) return false;
                    d.setCardFrame(id);
                    return true;
                }
                CardBackgrounds.Frame f = CardBackgrounds.frameById(id);
                if (!CardBackgrounds.canUseFrame(f, Ranks.cosmeticPhase(d))) return false;
                d.setCardFrame(f.id());
                return true;
            }
            case "accent" -> {
                int idx;
                // A non-numeric value is refused and leaves the current accent unchanged.
                try { idx = Integer.parseInt(id); }
                catch (NumberFormatException e) { return false; }
                PremiumCards.Accent a = PremiumCards.accent(idx);
                // An index with no matching accent, such as -1 (the "no accent" value used by
                // dropRemovedLook), is stored without an unlock check.
                if (a != null && !d.hasCosmeticUnlock(PremiumCards.accentKey(a.id()))) return false;
                d.setCardAccent(idx);
                return true;
            }
            default -> { return false; }
        }
    }

    /**
     * Si le look retiré est actuellement porté, on revient à la valeur par
     * défaut (fond « none », cadre « acier », pas d'accent).
     */
    public static void dropRemovedLook(PlayerRankData d, PremiumCatalog.Entry e) {
        if (d == null || e == null) return;
        switch (e.kind()) {
            // A look is reset only when it is the one currently worn. Removing a look the player
            // isn't wearing leaves the card unchanged.
            case CARD_BG -> { if (e.target().equals(d.getCardBg())) d.setCardBg("none"); }
            case CARD_FRAME -> { if (e.target().equals(d.getCardFrame())) d.setCardFrame("acier"); }
            case CARD_ACCENT -> {
                PremiumCards.Accent a = PremiumCards.accentById(e.target());
                if (a != null && a.index() == d.getCardAccent())
                    d.setCardAccent(-1);
            }
            default -> {}
        }
    }

    /* ================= Lots ================= */

    /**
     * Offre un fond ; s'il est déjà possédé, des clefs de vote le remplacent.
     * Retourne {@code true} si le fond a été nouvellement octroyé.
     */
    public static boolean grant(ServerPlayer player, PlayerRankData d, CardBackgrounds.Wallpaper w) {
        // Only a true result marks a first unlock. A duplicate grant is paid out as DUPLICATE_KEYS
        // (30) vote keys instead.
        boolean added = d.addCosmeticUnlock("fond:" + w.id());
        if (added) {
            player.sendSystemMessage(Component.literal("🖼 ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("Fond de profil debloque : ")
                            .withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(w.name()).withStyle(net.minecraft.ChatFormatting.WHITE, net.minecraft.ChatFormatting.BOLD))
                    .append(Component.literal("  (Apparence > Carte)")
                            .withStyle(ChatFormatting.GRAY)));
        } else {
            d.addVoteKeys(DUPLICATE_KEYS);
            player.sendSystemMessage(Component.literal("🖼 Fond deja possede (" + w.name()
                    + ") : +" + DUPLICATE_KEYS + " clefs de vote.").withStyle(ChatFormatting.YELLOW));
        }
        // Data is saved only when a database exists, but onCosmeticChanged runs in both cases.
        RanksDatabase db = Ranks.getDatabase();
        if (db != null) db.savePlayerData(d);
        Ranks.onCosmeticChanged(player);
        return added;
    }
}
