package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.network.SyncValidationInfoPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Reputation de validateur gagnee par les gestes de village : plafond
 *  journalier, demi-tarif au-dessus d'un seuil, aucun gain quelques jours
 *  apres une sanction, et rien pour le staff. */
public final class TownRep {
    private TownRep() {}

    /** Resultat d'un gain ([grantQuiet]) : la part accordee, et la raison
     *  quand elle est nulle ou reduite. */
    public record Result(int granted, String note) {
        /** Ligne d'avis affichee au joueur. */
        public String line() {
            // The note is added in parentheses only when it is not empty.
            if (granted > 0) return "+" + granted + " reputation"
                    + (note.isEmpty() ? "" : " (" + note + ")");
            return "Pas de reputation : " + (note.isEmpty() ? "aucun gain" : note);
        }
    }

    /** Accorde le gain et l'annonce au joueur par un toast. Renvoie la part
     *  accordee. */
    public static int grant(ServerPlayer p, int base, String reason) {
        Result r = grantQuiet(p, base);
        // Green for a gain, grey when nothing was granted.
        int col = r.granted() > 0 ? 0x8FE36F : 0xB0A890;
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u2691", col),
                Component.literal(r.line()),
                Component.literal(reason == null ? "" : reason)
                        .withStyle(ChatFormatting.GRAY), col);
        return r.granted();
    }

    /** Gain sans toast : l'avis voyage dans le [Result] pour l'appelant. */
    public static Result grantQuiet(ServerPlayer p, int base) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null || p == null ? null : db.get(p.getUUID());
        // Missing data or a non-positive base grants 0 with no note.
        if (d == null || base <= 0) return new Result(0, "");
        if (d.getStaffRank().isStaff()) {
            return new Result(0, "le staff ne gagne pas de reputation");
        }
        RanksConfig cfg = Ranks.getConfig();
        // When no config is loaded, the defaults are a cap of 15, halving above 500, and a 7-day
        // lock.
        int cap = cfg != null ? cfg.getTownRepDailyCap() : 15;
        int halfAbove = cfg != null ? cfg.getTownRepHalfAbove() : 500;
        int lockDays = cfg != null ? cfg.getTownRepSanctionLockDays() : 7;
        long now = System.currentTimeMillis();
        // Sanction recente : aucun gain.
        long sanction = d.getLastTownSanctionAt();
        // The lock lasts lockDays * 86,400,000 ms, e.g. 7 days gives 604,800,000. A sanction time
        // in the future does not lock.
        if (lockDays > 0 && sanction > 0 && now - sanction >= 0
                && now - sanction < lockDays * 86_400_000L) {
            return new Result(0, "aucun gain " + lockDays + " jours apres une sanction");
        }
        int amount = base;
        String note = "";
        // Halving applies only strictly above the threshold and never drops below 1: base 5 gives
        // 2, and base 1 stays 1.
        if (d.getValidatorReputation() > halfAbove) {
            amount = Math.max(1, base / 2);
            note = "reduit de moitie au-dessus de " + halfAbove;
        }
        int left = cap - d.getTownRepGainedToday();
        if (left <= 0) return new Result(0, "plafond du jour atteint");
        // The remaining daily allowance trims the amount: with a cap of 15 and 12 already gained,
        // 5 becomes 3.
        if (amount > left) {
            amount = left;
            note = note.isEmpty() ? "plafond du jour atteint" : note + ", plafond du jour atteint";
        }
        int granted = d.addReputation(amount);
        d.addTownRepGained(granted); // compte du jour, avec la part reellement accordee
        if (granted > 0) {
            // Synchronise la reputation cote client.
            PacketDistributor.sendToPlayer(p, SyncValidationInfoPacket.create(d));
        } else {
            // This note is set whenever addReputation grants nothing.
            note = "reputation maximale";
        }
        return new Result(granted, note);
    }
}
