package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.config.GradeLoader;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.Companions;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.RanksDatabase;
import com.solvinix.network.CompanionStatePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Logique metier des compagnons.
 *
 *   - Le renard roux est donne au premier login (starter) et invoque s'il n'y a
 *     aucun compagnon actif.
 *   - Les compagnons PREMIUM et EXCLUSIFS ne se forgent pas ; leur debloquage
 *     passe par {@link #grantOne} qui les range sur le bon rail.
 *   - Ici on gere l'etat (quels compagnons suivent le joueur, leurs surnoms,
 *     leur amplitude de balade).
 */
public final class CompanionService {

    private CompanionService() {}

    /**
     * Donne le compagnon de départ si le joueur ne l'a jamais reçu (idempotent).
     * Retourne {@code true} si une modification a été faite (à sauver).
     */
    public static boolean ensureStarter(PlayerRankData d) {
        // The flag is set before checking that renard_roux exists in the catalog. So the starter
        // is attempted only once per player, and the call still reports a change to save even when
        // no fox is added.
        if (d == null || d.isCompanionStarterGiven()) return false;
        d.setCompanionStarterGiven(true);
        if (Companions.byId("renard_roux") != null) {
            d.addCompanion("renard_roux");
            // Auto-summon only when nothing is active, so a player who already has followers keeps
            // their current selection.
            if (d.getActiveCompanions().isEmpty()) d.summonCompanion("renard_roux");
        }
        return true;
    }

    /** Login (appelé tôt) : starter + compagnons des phases atteintes. */
    public static void onLoginEarly(ServerPlayer player, PlayerRankData d) {
        // The starter runs first so that grantPhaseRewards sees the starter flag and skips a
        // second renard_roux. Phase companions are added here without being summoned. Both changes
        // are saved with one write.
        boolean dirty = ensureStarter(d);
        if (grantPhaseRewards(player, d, currentPhase(d), false)) dirty = true;
        if (dirty) {
            RanksDatabase db = Ranks.getDatabase();
            if (db != null) db.savePlayerData(d);
        }
    }

    /** Phase du grade courant d'un joueur (0 si inconnue). */
    public static int currentPhase(PlayerRankData d) {
        GradeLoader gl = Ranks.getGradeLoader();
        // With no loader or no grades this returns 0, and grantPhaseRewards then does nothing
        // because upToPhase must be at least 1.
        if (d == null || gl == null || gl.getGradeCount() == 0) return 0;
        int gi = d.getGradeIndex();
        // An index outside the loaded grades counts as phase 0 instead of throwing.
        if (gi < 0 || gi >= gl.getGradeCount()) return 0;
        return gl.getGrade(gi).phase();
    }

    /** Appelé quand une phase est atteinte. */
    public static void onPhaseReached(ServerPlayer player, PlayerRankData d, int phase) {
        // Phase 0 or below never grants anything.
        if (player == null || d == null || phase <= 0) return;
        // Saves and resyncs only when at least one phase was newly marked.
        if (grantPhaseRewards(player, d, phase, true)) changed(player, d);
    }

    /**
     * Octroie automatiquement le compagnon lié à chaque phase atteinte ({@code <= upToPhase}),
     * une seule fois (anti-déduplication par
     * {@link PlayerRankData#isCompanionPhaseRewarded phaseRewardsGiven}).
     *
     * <ul>
     *   <li>Le STARTER (renard_roux) reste géré à part ({@link #ensureStarter}).</li>
     *   <li>Si le joueur possède DÉJÀ le compagnon, il n'est pas re-octroyé.</li>
     * </ul>
     *
     * @param autoSummon true = invoque aussi les compagnons octroyés ;
     *        false = simple ajout à la possession.
     * @return true si l'état a changé (à sauver côté appelant).
     */
    public static boolean grantPhaseRewards(ServerPlayer player, PlayerRankData d,
                                            int upToPhase, boolean autoSummon) {
        // Without config there is no phase table, so nothing is marked or given.
        if (d == null || upToPhase <= 0 || Ranks.getConfig() == null) return false;
        boolean changed = false;
        List<Companions.Companion> granted = new ArrayList<>();
        List<Integer> grantedPhases = new ArrayList<>();
        // phaseCompanions est parcourue en ordre croissant de phase (d'ou le break).
        for (var e : Ranks.getConfig().getPhaseCompanions().entrySet()) {
            int phase = e.getKey();
            if (phase > upToPhase) break;
            if (d.isCompanionPhaseRewarded(phase)) continue;
            String id = e.getValue();
            Companions.Companion c = Companions.byId(id);
            // An id missing from the catalog is skipped without marking its phase, so that phase
            // can still pay out once the companion exists.
            if (c == null) continue;
            // Marking a phase is itself a change to persist, even when the companion ends up not
            // being given.
            d.markCompanionPhaseRewarded(phase);
            changed = true;
            // Déjà possédé : pas de doublon (la phase reste quand même marquée
            // comme récompensée ci-dessus).
            if (("renard_roux".equals(id)
                    && d.isCompanionStarterGiven()) || d.ownsCompanion(id)) continue;
            // The starter fox is skipped whenever the starter flag is set, whether or not it is
            // still owned. grantOne returning false means the id was already on its rail, so
            // nothing is announced for it.
            if (grantOne(d, id)) {
                // This summon does not go through the 9-active limit that summon() checks.
                if (autoSummon) d.summonCompanion(id);
                granted.add(c);
                grantedPhases.add(phase);
            }
        }
        // Player is null on paths with no online target: then state changes but nothing is
        // announced.
        if (player != null && !granted.isEmpty()) {
            announcePhaseRewards(player, d, granted, grantedPhases);
        }
        return changed;
    }

    /** Annonce du/des compagnon(s) gagné(s) à une montée de phase. */
    private static void announcePhaseRewards(ServerPlayer player, PlayerRankData d,
            List<Companions.Companion> granted, List<Integer> phases) {
        for (int i = 0; i < granted.size(); i++) {
            Companions.Companion c = granted.get(i);
            // True only if autoSummon put it in the active set, which is what selects the "already
            // following you" text.
            boolean out = d.isCompanionActive(c.id());
            player.sendSystemMessage(Component.literal("🐾 ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("Nouveau compagnon debloque : ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(c.name()).withStyle(rarityStyle(c.rarity()).withBold(true)))
                    .append(Component.literal(" (phase " + phases.get(i) + ") ! ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(out ? "Il te suit deja. " : "").withStyle(ChatFormatting.GREEN))
                    .append(Component.literal("Retrouve-le dans Apparence > Compagnons.")
                            .withStyle(ChatFormatting.GRAY)));
        }
        // Sounds play once for the whole batch, not once per companion.
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.MASTER, 0.9F, 1.0F);
        player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.MASTER, 0.5F, 1.6F);
    }

    // ── Amplitude de balade ─────────────────────────────────────────────────

    /** Amplitude maximale (config, 40 par défaut). */
    public static int roamMax() {
        // Fallback ceiling of 40 blocks when config is not loaded.
        return Ranks.getConfig() != null ? Ranks.getConfig().getCompanionRoamMax() : 40;
    }

    /** Amplitude effective : valeur persistée ou défaut config, clampée. */
    public static int roamOf(PlayerRankData d) {
        int def = Ranks.getConfig() != null ? Ranks.getConfig().getCompanionRoamDefault() : 16;
        int raw = (d == null) ? 0 : d.getCompanionRoamRaw();
        // A stored value of 0 or less means "never set" and falls back to the config default (16
        // without config).
        if (raw <= 0) raw = def;
        // Clamp to [10, roamMax]. Examples: raw 55 with max 40 gives 40; raw 4 gives 10. The floor
        // is applied last, so a max below 10 still yields 10.
        return Math.max(10, Math.min(roamMax(), raw));
    }

    /**
     * d must be non-null; it is dereferenced without a check.
     */
    public static boolean setRoam(ServerPlayer player, PlayerRankData d, int blocks) {
        int clamped = Math.max(10, Math.min(roamMax(), blocks));
        // The raw > 0 test means a player still on the default gets the value written explicitly.
        // Example: raw 0, default 16, request 16 stores 16 instead of returning early.
        if (clamped == roamOf(d) && d.getCompanionRoamRaw() > 0) {
            // Nothing changed, but the server state is pushed back so the client shows the value
            // actually kept.
            syncState(player, d);
            return false;
        }
        d.setCompanionRoam(clamped);
        changed(player, d);
        return true;
    }

    /** Login : pousse l'état au client. */
    public static void onLogin(ServerPlayer player, PlayerRankData d) {
        // Only syncs; the data changes on login happen in onLoginEarly.
        syncState(player, d);
    }

    public static void syncState(ServerPlayer player, PlayerRankData d) {
        if (player == null || d == null) return;
        PacketDistributor.sendToPlayer(player, CompanionStatePacket.create(d));
    }

    /** Sauve + resync + rafraîchit le rendu des cosmétiques. */
    public static void changed(ServerPlayer player, PlayerRankData d) {
        // Order is save, then sync, then cosmetic refresh. With a null player it only saves.
        RanksDatabase db = Ranks.getDatabase();
        if (db != null) db.savePlayerData(d);
        if (player != null) {
            syncState(player, d);
            Ranks.onCosmeticChanged(player);
        }
    }

    /**
     * Dispatch d'une action de l'écran Compagnons. Les actions inconnues sont
     * ignorées.
     */
    public static void handleAction(ServerPlayer player, String action, String value, String extra) {
        RanksDatabase db = Ranks.getDatabase();
        // player must be non-null because its UUID is read before any check. An unknown player or
        // a null action is a silent no-op.
        PlayerRankData d = db != null ? db.get(player.getUUID()) : null;
        if (d == null || action == null) return;
        // A null value becomes "", which every id lookup below treats as unknown.
        String v = value == null ? "" : value;
        switch (action) {
            case "summon" -> summon(player, d, v);
            case "dismiss" -> dismiss(player, d, v);
            case "dismiss_all" -> dismissAll(player, d);
            case "rename" -> rename(player, d, v, extra);
            case "forge" -> forge(player, d, v);
            case "roam" -> {
                // Text that is not an int, including numbers outside int range, only resyncs.
                // In-range values are clamped by setRoam.
                try { setRoam(player, d, Integer.parseInt(v.trim())); }
                catch (NumberFormatException e) { syncState(player, d); }
            }
            default -> { /* action inconnue : on ignore */ }
        }
    }

    /** Appelle (suit) un possédé. Refuse au-delà de 9 compagnons actifs. */
    public static boolean summon(ServerPlayer player, PlayerRankData d, String id) {
        // An unknown id gets a message but no resync.
        Companions.Companion c = Companions.byId(id);
        if (c == null) { tell(player, "Compagnon inconnu : " + id, ChatFormatting.RED); return false; }
        if (!d.ownsCompanion(id)) {
            tell(player, "Tu ne possedes pas " + c.name() + ".", ChatFormatting.RED);
            syncState(player, d); return false; // re-synchro de l'état client
        }
        if (d.isCompanionActive(id)) {
            tell(player, displayName(d, c) + " est deja a tes cotes.", ChatFormatting.GRAY);
            syncState(player, d); return false;
        }
        // At most 9 companions can be active through this path.
        if (d.getActiveCompanions().size() >= 9) {
            tell(player, "Tu as deja 9 compagnons avec toi : renvoies-en un avant d'en appeler un autre.",
                    ChatFormatting.RED);
            syncState(player, d); return false;
        }
        d.summonCompanion(id);
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.MASTER, 0.7F, 1.4F);
        changed(player, d);
        return true;
    }

    /** Renvoie (retire du suivi) un compagnon. */
    public static boolean dismiss(ServerPlayer player, PlayerRankData d, String id) {
        // dismissCompanion returns false when there was nothing to remove; the client is resynced
        // instead of saving.
        if (!d.dismissCompanion(id)) { syncState(player, d); return false; }
        changed(player, d);
        return true;
    }

    /** Retire TOUT le suivi (dismiss_all). Sauve seulement s'il y avait du suivi. */
    public static boolean dismissAll(ServerPlayer player, PlayerRankData d) {
        // Same rule as dismiss: no write when nothing was following.
        if (!d.dismissAllCompanions()) { syncState(player, d); return false; }
        changed(player, d);
        return true;
    }

    /** Donne un surnom (vide = reset au nom de base). Sauve + resync + rendu. */
    public static boolean rename(ServerPlayer player, PlayerRankData d, String id, String rawName) {
        Companions.Companion c = Companions.byId(id);
        // Nicknames can only be set on owned companions.
        if (c == null || !d.ownsCompanion(id)) { syncState(player, d); return false; }
        String before = d.getCompanionName(id);
        // The comparison uses the value returned by setCompanionName, not rawName. Input that
        // resolves to the current nickname is a no-op, and an empty result means the nickname was
        // cleared.
        String after = d.setCompanionName(id, rawName);
        if (before.equals(after)) { syncState(player, d); return false; } // rename identique : no-op
        if (after.isEmpty()) tell(player, c.name() + " n'a plus de surnom.", ChatFormatting.GRAY);
        else tell(player, c.name() + " s'appelle maintenant « " + after + " ».", ChatFormatting.GREEN);
        changed(player, d);
        return true;
    }

    /**
     * Forge un compagnon contre des fragments (coût selon la rareté).
     * Les premium et exclusifs ne se forgent pas.
     */
    public static boolean forge(ServerPlayer player, PlayerRankData d, String id) {
        Companions.Companion c = Companions.byId(id);
        // An unknown id returns silently, without a message or resync.
        if (c == null) return false;
        // The global switch is checked before any per-companion rule.
        if (!ArmorCrateService.isEnabled()) {
            tell(player, "Les caisses et la forge sont desactivees sur ce serveur.", ChatFormatting.GRAY);
            return false;
        }
        // Premium and exclusive companions are refused before ownership or cost are looked at, so
        // the reason given is always the catalog rule.
        if (PremiumCatalog.isPremiumCompanion(id)) {
            tell(player, c.name() + " ne se forge pas : il est exclusif a la Caisse Prestige.", ChatFormatting.RED);
            syncState(player, d); return false;
        }
        if (Companions.isExclusive(id)) {
            tell(player, c.name() + " ne se forge pas : c'est une recompense exclusive d'evenement.", ChatFormatting.RED);
            syncState(player, d); return false;
        }
        if (d.ownsCompanion(id)) {
            tell(player, "Tu possedes deja " + c.name() + ".", ChatFormatting.GRAY);
            syncState(player, d); return false;
        }
        int cost = c.rarity().forgeCost();
        // The cost comes from the rarity. On refusal the crate state is synced so the client's
        // fragment count matches.
        if (d.getArmorFragments() < cost) {
            tell(player, "Il te faut " + cost + " fragments pour forger " + c.name()
                    + " (tu en as " + d.getArmorFragments() + ").", ChatFormatting.RED);
            ArmorCrateService.syncState(player, d); return false;
        }
        // Fragments are debited and the companion added in memory. Both reach storage only through
        // changed() below.
        d.addArmorFragments(-cost);
        d.addCompanion(id);
        player.sendSystemMessage(Component.literal("⚒ ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Compagnon forge : ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(c.name()).withStyle(
                        Style.EMPTY.withColor(TextColor.fromRgb(c.rarity().color())).withBold(true)))
                .append(Component.literal("  (-" + cost + " fragments)").withStyle(ChatFormatting.GRAY)));
        player.playNotifySound(SoundEvents.ANVIL_USE, SoundSource.MASTER, 0.6F, 1.2F);
        ArmorCrateService.syncState(player, d);
        changed(player, d);
        return true;
    }

    // ── Accordage admin ────────────────────────────────────────────────────

    /** Donne un compagnon (id ou {@code all}). Retourne le nombre débloqué.
     *  Exclusifs -> déblocage cosmétique companion:&lt;id&gt; ; le reste ->
     *  {@link PlayerRankData#addCompanion}. {@code all} exclut les premium. */
    public static int grant(PlayerRankData d, String idOrAll) {
        int n = 0;
        if ("all".equalsIgnoreCase(idOrAll)) {
            for (Companions.Companion c : Companions.all()) {
                // "all" skips premium but includes exclusives, which land on the cosmetic rail. n
                // counts only ids newly added.
                if (!PremiumCatalog.isPremiumCompanion(c.id()) && grantOne(d, c.id())) n++;
            }
        } else if (Companions.byId(idOrAll) != null && grantOne(d, idOrAll)) n++;
        return n;
    }

    private static boolean grantOne(PlayerRankData d, String id) {
        // Exclusive companions are stored as the cosmetic unlock "companion:<id>" instead of in
        // the owned list. Either branch returns true only when the entry is new.
        return Companions.isExclusive(id)
                ? d.addCosmeticUnlock("companion:" + id)
                : d.addCompanion(id);
    }

    /** Retire un compagnon (id ou {@code all}) de la possession ET du mode live. */
    public static int revoke(PlayerRankData d, String idOrAll) {
        int n = 0;
        if ("all".equalsIgnoreCase(idOrAll)) {
            // Walks a copy because revokeOne removes from the owned list. "all" reaches only ids
            // in that list, so an exclusive held only on the cosmetic rail is not visited.
            for (String id : new ArrayList<>(d.getCompanionsOwned())) {
                if (revokeOne(d, id)) n++;
            }
        } else if (revokeOne(d, idOrAll)) n++;
        return n;
    }

    private static boolean revokeOne(PlayerRankData d, String id) {
        // The rail removal runs first and unconditionally, so both stores are cleared. The result
        // is true if either held the id.
        boolean rail = d.getCosmeticUnlocks().remove("companion:" + id);
        return d.removeCompanion(id) || rail;
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    public static String displayName(PlayerRankData d, Companions.Companion c) {
        String nick = d.getCompanionName(c.id());
        // Example: nickname "Pip" on a companion named "Fox" gives "Pip (Fox)". With no nickname
        // it gives just "Fox".
        return nick.isEmpty() ? c.name() : nick + " (" + c.name() + ")";
    }

    public static Style rarityStyle(ArmorSkins.Rarity r) {
        return Style.EMPTY.withColor(TextColor.fromRgb(r.color()));
    }

    private static void tell(ServerPlayer player, String text, ChatFormatting color) {
        player.sendSystemMessage(Component.literal("[Compagnons] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(color)));
    }
}
