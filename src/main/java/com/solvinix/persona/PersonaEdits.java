/*
 * Applies a player's menu submission to their character sheet and handles staff clearing of sheet
 * fields. save checks each field on its own, adds each refusal to a list instead of stopping, then
 * marks the sheet saved, reports the change to PersonaService and sends back a one-line summary.
 * The panel and the command both go through clear, which wipes one field or all of them, counts
 * name and motto clears, locks editing on the second clear, writes a StaffAudit entry and tells
 * the target if they are online. The title is kept in PlayerRankData rather than Persona, so it is
 * read and written through RanksDatabase.
 */
package com.solvinix.persona;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Titles;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.network.PersonaEditPacket;
import com.solvinix.town.Bourg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Saisie et effacement de la fiche de personnage : plafonds par champ, verrou
 * d'edition de 7 jours apres deux effacements staff (nom, devise), et tout
 * effacement trace dans le StaffAudit.
 */
final class PersonaEdits {

    private static final int RED = 0xE36F6F;

    private PersonaEdits() {}

    // ---- saisie (le joueur, via le menu) ----

    /**
     * Applique la saisie du joueur : un champ refuse n'empeche pas les autres,
     * les plafonds et verrous sont honores.
     */
    static void save(ServerPlayer p, PersonaEditPacket msg, long now) {
        UUID u = p.getUUID();
        Persona s = PersonaService.sheet(u);
        List<String> refused = new ArrayList<>();

        // 1) Textes libres : clean applique les plafonds.
        String name = PersonaService.clean(msg.name(), PersonaCatalog.NAME_CAP);
        // Only a changed value is checked against the lock, so resending a locked name unchanged
        // adds no refusal.
        if (!name.equals(s.name)) {
            if (s.locked(Persona.F_NAME, now)) refused.add("nom bloque " + days(s.lockUntil[Persona.F_NAME] - now));
            else s.name = name;
        }
        String motto = PersonaService.clean(msg.motto(), PersonaCatalog.MOTTO_CAP);
        if (!motto.equals(s.motto)) {
            if (s.locked(Persona.F_MOTTO, now)) refused.add("devise bloquee " + days(s.lockUntil[Persona.F_MOTTO] - now));
            else s.motto = motto;
        }

        // 2) Metier de coeur : id du catalogue ou vide.
        String metier = msg.metier() == null ? "" : msg.metier();
        // An unknown id is refused and the previous metier is kept; an empty id clears it.
        if (!metier.isEmpty() && PersonaCatalog.metier(metier) == null) refused.add("metier inconnu");
        else s.metier = metier;

        // 3) Village d'attache : parmi les choix proposes, ou aucun.
        saveVillage(u, s, msg.village(), refused);

        // 4) Niveau de RP.
        s.rp = PersonaCatalog.clampRp(msg.rp());

        // 5) Titre de personnage.
        saveTitle(u, msg.titleId(), refused);

        s.saved = true;
        s.updatedAt = now;
        // changed runs once after all fields, so accepted fields are kept even when others were
        // refused.
        PersonaService.changed(u);
        PersonaService.premiersPas(p, s);

        // The success flag is true only when the refused list is empty; otherwise the message
        // lists each refused field, comma-separated.
        PersonaService.sendOptions(p, false, refused.isEmpty(),
                refused.isEmpty() ? "Fiche enregistree." : "Enregistree sauf : " + String.join(", ", refused) + ".");
    }

    private static void saveVillage(UUID u, Persona s, int village, List<String> refused) {
        // Any negative id means no village, so it always succeeds and also resets the stored name.
        if (village < 0) {
            s.village = -1;
            s.villageName = "";
            return;
        }
        // Resending the current village skips the lookup in villageChoices, so it is kept without
        // being checked again.
        if (village == s.village) return;
        for (Bourg b : PersonaService.villageChoices(u)) {
            if (b.id == village) {
                s.village = b.id;
                s.villageName = b.name == null ? "" : b.name;
                return;
            }
        }
        // Reached only when no offered Bourg has the requested id; the sheet keeps its previous
        // village.
        refused.add("ce village n'est pas le tien");
    }

    private static void saveTitle(UUID u, String titleId, List<String> refused) {
        RanksDatabase db = Ranks.getDatabase();
        // Uses the loaded rank data only; with no database or no loaded entry the title request is
        // dropped without a refusal.
        PlayerRankData d = db != null ? db.get(u) : null;
        if (d == null) return;
        String id = titleId == null ? "" : titleId;
        if (id.equals(d.getSelectedTitle())) return;
        if (id.isEmpty()) {
            d.setSelectedTitle(""); // ote sans condition
            return;
        }
        Titles.TitleDef t = Titles.byId(id);
        // An unknown id and a title not yet unlocked in the player's cosmetic phase give the same
        // refusal.
        if (t == null || !Titles.isUnlocked(t, d, Ranks.cosmeticPhase(d))) refused.add("titre verrouille");
        else d.setSelectedTitle(t.id());
    }

    private static String days(long ms) {
        // Rounds the remaining lock time up to whole days, with a floor of 1: 129,600,000 ms (1.5
        // days) gives (129,600,000 + 86,399,999) / 86,400,000 = 2, shown as "(2 j)".
        long d = Math.max(1, (ms + 86_400_000L - 1) / 86_400_000L);
        return "(" + d + " j)";
    }

    // ---- effacement staff (panel + commande) ----

    /** Nom d'affichage d'un joueur cible, meme hors-ligne. */
    static String nameOf(UUID target) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer online = server != null ? server.getPlayerList().getPlayer(target) : null;
        if (online != null) return online.getName().getString();
        // Offline fallback: the last known name from stored rank data, or "?" when none is found.
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.loadOffline(target) : null;
        return d != null && d.getPlayerName() != null ? d.getPlayerName() : "?";
    }

    /** Effacement staff depuis le panel : toaste le staff qui agit. */
    static void staffClear(ServerPlayer staff, UUID target, String targetName, int field, long now) {
        String out = clear(staff.getUUID(), staff.getName().getString(), "panel", target, targetName, field, now);
        RanksPopups.toast(staff, RanksPopups.glyphIcon("\u270e", 0x9FB6E0),
                Component.literal("Fiche de " + targetName),
                Component.literal(out).withStyle(ChatFormatting.GRAY), 0x9FB6E0);
    }

    /** Effacement staff via commande : renvoie le message a imprimer. */
    static String staffClearAs(@Nullable ServerPlayer staff, CommandSourceStack src,
                               UUID target, String targetName, int field, long now) {
        // A command without a player source is logged with a null UUID under the name "Console".
        return clear(staff != null ? staff.getUUID() : null,
                staff != null ? staff.getName().getString() : "Console",
                "cmd", target, targetName, field, now);
    }

    private static String clear(@Nullable UUID staff, String staffName, String channel,
                                UUID target, String targetName, int field, long now) {
        // The upper bound lets field equal FIELDS, which is F_ALL (6), meaning every field.
        if (target == null || field < 0 || field > Persona.FIELDS) return "Champ inconnu.";
        // The sheet may be null here; clearOne still clears the title in that case and skips every
        // other field.
        Persona s = PersonaService.get(target);
        List<String> done = new ArrayList<>();
        boolean locked = false;
        for (int f = 0; f < Persona.FIELDS; f++) {
            // With F_ALL every index 0..5 is visited; otherwise only the one requested field is.
            if (field != Persona.F_ALL && f != field) continue;
            String old = clearOne(s, target, f);
            // Null means the field was already empty, so it adds nothing to the detail and does
            // not count towards the lock.
            if (old == null) continue;
            done.add(Persona.FIELD_NAMES[f] + (old.isEmpty() ? "" : " \u00ab " + old + " \u00bb"));
            // Deux effacements du nom ou de la devise bloquent son edition 7 jours.
            if (s != null && (f == Persona.F_NAME || f == Persona.F_MOTTO)
                    && ++s.clears[f] >= 2) {
                // The counter restarts once the lock is set: clears 1 then 2 give a 7-day lock
                // (604,800,000 ms), and a third clear starts a new count at 1.
                s.clears[f] = 0;
                s.lockUntil[f] = now + 604_800_000L;
                locked = true;
            }
        }
        // Nothing was changed, so no audit entry, save or notification happens.
        if (done.isEmpty()) return "Rien a effacer sur la fiche de " + targetName + ".";
        String detail = String.join(" ; ", done) + (locked ? " (edition bloquee 7 jours)" : "");
        StaffAudit.record(staff, staffName, target, targetName, "fiche_effacer", detail, channel);
        PersonaService.changed(target);
        // With F_ALL the target is told "fiche entiere", not the list of fields actually cleared.
        notifyTarget(target, Persona.FIELD_NAMES[field], locked);
        return "Efface sur la fiche de " + targetName + " : " + detail + ".";
    }

    /** Efface un champ chez la cible, renvoie l'ancienne valeur (null = deja vide). */
    @Nullable
    private static String clearOne(@Nullable Persona s, UUID target, int f) {
        // The title does not depend on the Persona object, so it is handled before the null check.
        if (f == Persona.F_TITLE) return clearTitle(target);
        if (s == null) return null;
        switch (f) {
            case Persona.F_NAME -> { if (s.name.isEmpty()) return null; String o = s.name; s.name = ""; return o; }
            // Metier, village and RP return an empty string: the clear counts, but no old value is
            // shown in the detail.
            case Persona.F_METIER -> { if (s.metier.isEmpty()) return null; s.metier = ""; return ""; }
            case Persona.F_MOTTO -> { if (s.motto.isEmpty()) return null; String o = s.motto; s.motto = ""; return o; }
            case Persona.F_VILLAGE -> { if (s.village < 0) return null; s.village = -1; s.villageName = ""; return ""; }
            case Persona.F_RP -> { if (s.rp == PersonaCatalog.RP_PASSAGE) return null; s.rp = PersonaCatalog.RP_PASSAGE; return ""; }
            default -> { return null; }
        }
    }

    /**
     * Ote le titre selectionne de la cible.
     * Renvoie le nom affiche de l'ancien titre, null s'il n'y en avait pas.
     */
    @Nullable
    private static String clearTitle(UUID target) {
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) return null;
        PlayerRankData d = db.loadOffline(target);
        // A null or empty selected title both count as nothing to clear.
        if (d == null || d.getSelectedTitle() == null || d.getSelectedTitle().isEmpty()) return null;
        Titles.TitleDef t = Titles.byId(d.getSelectedTitle());
        d.setSelectedTitle("");
        // Cible non chargee : sauvegarder explicitement les donnees hors-ligne.
        if (db.get(target) == null) db.savePlayerData(d);
        // An empty string still signals a clear when the old id no longer matches any title
        // definition.
        return t != null ? t.displayName() : "";
    }

    /** Previent la cible si elle est en ligne. */
    private static void notifyTarget(UUID target, String what, boolean locked) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer p = server != null ? server.getPlayerList().getPlayer(target) : null;
        if (p == null) return;
        String line = "Le staff a efface : " + what + (locked ? " \u00b7 edition bloquee 7 jours" : "");
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u270e", RED), Component.literal("Ta fiche de personnage"),
                Component.literal(line).withStyle(ChatFormatting.GRAY), RED);
        // Refreshes the target's open menu with the new sheet, marked as not successful so the
        // staff action stands out.
        PersonaService.sendOptions(p, false, false, line + ".");
    }
}
