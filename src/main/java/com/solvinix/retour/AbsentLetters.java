package com.solvinix.retour;

import com.mojang.authlib.GameProfile;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.TravelLog;
import com.solvinix.data.Warp;
import com.solvinix.events.ritual.GazetteService;
import com.solvinix.network.RetourPackets;
import com.solvinix.social.SocialToasts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lettres aux absents, deposees en leur absence et livrees a leur retour.
 *
 * <h3>Deliverabilite</h3>
 * <p>Ecrire a un joueur exige deux conditions :
 * <ul>
 *   <li><b>Absent assez longtemps</b> — depuis {@code RetourConfig.letterAbsentDays} jours
 *       ({@link CohortStore#lastActive}), pas seulement "hors ligne en ce moment".</li>
 *   <li><b>Deja rencontre</b> — {@code RetourConfig.letterMinActs} moments partages : actes
 *       communs ({@link RetourStore#acts}), parrainage ou lieux de rendez-vous partages.</li>
 * </ul>
 * Le meme auteur ne peut ecrire qu'une fois tous les
 * {@code RetourConfig.letterCooldownDays} jours ({@link RetourStore.P#lastFrom}).
 *
 * <h3>Livraison</h3>
 * <p>{@link #deliver} rend les lettres en attente au retour de l'absent. Chaque lettre compte trois
 * actes entre l'absent et l'auteur ({@link RetourStore#addAct}) ; l'auteur est prevenu tout de
 * suite s'il est en ligne ({@link #tellRead}), sinon a sa prochaine connexion ({@link #tellNotices}).
 */
final class AbsentLetters {

    private AbsentLetters() {}

    /** Trois lignes de quarante caracteres. */
    static final int LINES = 3;
    static final int LINE_CAP = 40;

    /** Couleur des toasts de lettre. */
    static final int COLOR = 0xE3C77A;

    private static final long DAY = 86_400_000L;

    /**
     * Deux joueurs se sont-ils assez rencontres pour s'ecrire ? Il faut au moins un acte commun ou
     * un lien de parrainage ; les lieux de rendez-vous partages completent ensuite le compte.
     */
    static boolean linked(UUID a, PlayerRankData da, UUID b, PlayerRankData db) {
        int own = RetourStore.acts(a, b);
        if (da != null && db != null && (b.equals(da.getMentor()) || a.equals(db.getMentor()))) own++;
        // Shared rendezvous places alone are never enough; at least one common act or a mentor
        // link in either direction is required first.
        if (own <= 0) return false;                            // sans une vraie rencontre : non
        // Les lieux de rendez-vous partages comptent aussi.
        int n = own;
        if (da != null && db != null) {
            TravelLog lb = db.getTravelLog();
            for (Map.Entry<UUID, TravelLog.Stamp> e : da.getTravelLog().stamps().entrySet()) {
                // Counting stops at the threshold. With letterMinActs 3 and one act, two shared
                // rendezvous stamps are enough.
                if (n >= RetourConfig.letterMinActs) break;
                // Only the sender's stamp must be a rendezvous; the target merely has to hold a
                // stamp under the same key.
                if (TravelLog.isRendezVous(e.getValue()) && lb.has(e.getKey())) n++;
            }
        }
        return n >= RetourConfig.letterMinActs;
    }

    /** Derniere resolution de nom par joueur. */
    private static final Map<UUID, Long> LAST_RESOLVE = new HashMap<>();
    private static final long RESOLVE_MS = 5_000L;

    /**
     * Dropping the entry lets this player's next resolution through at once.
     */
    static void forget(UUID player) { LAST_RESOLVE.remove(player); }

    /**
     * Retrouve un joueur par son nom : d'abord dans le carnet de liens de l'auteur, puis parmi les
     * joueurs en ligne, enfin dans les donnees chargees.
     */
    private static GameProfile resolve(MinecraftServer server, ServerPlayer sender, String name) {
        RetourStore.P mine = RetourStore.peek(sender.getUUID());
        if (mine != null) {
            // The author's links win over online players. The first case-insensitive match in
            // iteration order is returned, with the stored spelling.
            for (Map.Entry<UUID, RetourStore.Link> en : mine.links.entrySet()) {
                if (en.getValue().name.equalsIgnoreCase(name)) {
                    return new GameProfile(en.getKey(), en.getValue().name);
                }
            }
        }
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return new GameProfile(online.getUUID(), online.getName().getString());
        RanksDatabase db = Ranks.getDatabase();
        if (db != null) {
            // Only data already loaded is searched; anyone else resolves to null and is refused as
            // unknown.
            for (PlayerRankData d : db.getAllLoaded()) {
                if (d.getPlayerName() != null && d.getPlayerName().equalsIgnoreCase(name)) {
                    return new GameProfile(d.getPlayerUuid(), d.getPlayerName());
                }
            }
        }
        return null;
    }

    /** Garde-cooldown cote serveur : une resolution de nom par joueur toutes les cinq secondes. */
    private static boolean resolveAllowed(ServerPlayer sender, String name) {
        long now = System.currentTimeMillis();
        Long last = LAST_RESOLVE.get(sender.getUUID());
        if (last != null && now - last < RESOLVE_MS) {
            SocialToasts.error(sender, "Lettre a " + name, "Patiente quelques secondes");
            return false;
        }
        // The time is stored only when the resolution goes ahead, so a refused attempt does not
        // extend the wait.
        LAST_RESOLVE.put(sender.getUUID(), now);
        return true;
    }

    // ---- deliverabilite -----------------------------------------------------

    /**
     * Pourquoi ecrire est impossible, ou null si c'est permis. Le message est montre tel quel a
     * l'auteur.
     */
    static String refusal(ServerPlayer sender, UUID target, String name, long now) {
        RetourConfig.ensure();
        if (!RetourConfig.lettersEnabled) return "Les lettres aux absents sont desactivees";
        // Cible introuvable ou sans donnees : le meme message.
        if (target == null) return "Joueur inconnu";
        if (target.equals(sender.getUUID())) return "Tu ne peux pas t'ecrire a toi-meme";

        MinecraftServer server = sender.getServer();
        // Destinataire en ligne : pas de lettre.
        if (server != null && server.getPlayerList().getPlayer(target) != null)
            return "Deja en ligne : ecris-lui directement";

        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData ds = db != null ? db.get(sender.getUUID()) : null;
        // The target is offline here, so their data is loaded rather than only looked up.
        PlayerRankData dt = db != null ? db.loadOffline(target) : null;
        if (ds == null || dt == null) return "Joueur inconnu";
        // Sanction active : pas d'ecriture.
        if (ds.activeMute(now) != null) return "Tu ne peux pas ecrire pour le moment";

        // Absence assez longue.
        long last = CohortStore.lastActive(target, dt);
        // A lastActive of 0 or less counts as not absent. With 14 days the threshold is 14 ×
        // 86,400,000 = 1,209,600,000 ms.
        if (last <= 0 || now - last < RetourConfig.letterAbsentDays * DAY)
            return "Absent depuis moins de " + RetourConfig.letterAbsentDays + " jours";

        // Rencontre prealable.
        if (!linked(sender.getUUID(), ds, target, dt))
            return "Il faut " + RetourConfig.letterMinActs + " moments partages ensemble";

        RetourStore.P rec = RetourStore.peek(target);
        if (rec != null) {
            // Cooldown par auteur.
            Long at = rec.lastFrom.get(sender.getUUID());
            if (at != null && now - at < RetourConfig.letterCooldownDays * DAY)
                return "Une lettre tous les " + RetourConfig.letterCooldownDays + " jours";
            // Boite pleine : la lettre est refusee.
            if (rec.letters.size() >= RetourConfig.letterMaxPending)
                return "Sa boite aux lettres est pleine";
        }
        return null;
    }

    /**
     * Ouvre le formulaire de lettre chez l'auteur, apres avoir verifie que la lettre serait
     * permise. La resolution du nom est limitee par un cooldown.
     */
    static int open(ServerPlayer sender, String name) {
        if (!resolveAllowed(sender, name)) return 0;
        MinecraftServer server = sender.getServer();
        GameProfile gp = server == null ? null : resolve(server, sender, name);
        String shown = gp != null && gp.getName() != null ? gp.getName() : name;
        String why = refusal(sender, gp == null ? null : gp.getId(), shown, System.currentTimeMillis());
        if (why != null) {
            SocialToasts.error(sender, "Lettre a " + shown, why);
            return 0;
        }
        // gp is non-null here, because refusal rejects a null target.
        PacketDistributor.sendToPlayer(sender, new RetourPackets.LetterOpen(gp.getId(), shown));
        return 1;
    }

    /** Point d'entree par commande : texte libre, lignes separees par {@code |}. */
    static int writeRaw(ServerPlayer sender, String name, String raw) {
        // Length is checked before the cooldown, so text that is too long does not use up the
        // five-second resolution slot.
        String[] lines = wrap(raw);
        if (lines == null) {
            SocialToasts.error(sender, "Lettre a " + name, "Trop long : 3 lignes de " + LINE_CAP + " caracteres");
            return 0;
        }
        if (!resolveAllowed(sender, name)) return 0;
        MinecraftServer server = sender.getServer();
        GameProfile gp = server == null ? null : resolve(server, sender, name);
        return write(sender, gp == null ? null : gp.getId(),
                gp != null && gp.getName() != null ? gp.getName() : name, lines);
    }

    /**
     * Point d'entree du formulaire : le destinataire arrive deja resolu par son UUID et les trois
     * lignes arrivent separees ; chacune passe par {@link #clean}.
     */
    static int writeForm(ServerPlayer sender, UUID target,
                         String l1, String l2, String l3) {
        // This name only labels messages; a null target is refused inside write.
        String name = target == null ? "?" : nameOf(target);
        String[] lines = {clean(l1), clean(l2), clean(l3)};
        return write(sender, target, name, lines);
    }

    private static int write(ServerPlayer sender, UUID target, String name, String[] lines) {
        long now = System.currentTimeMillis();
        String title = "Lettre a " + name;
        // Les memes conditions qu'a l'ouverture, reverifiees au depot.
        String why = refusal(sender, target, name, now);
        if (why == null && (lines[0] + lines[1] + lines[2]).isBlank())
            why = "Ta lettre est vide";
        if (why == null) {
            for (String l : lines) {
                // Empty lines skip the content filter.
                if (!l.isEmpty() && !GazetteService.isClean(l)) {
                    why = "Pas de lien ni de mot grossier";
                    break;
                }
            }
        }
        if (why != null) { SocialToasts.error(sender, title, why); return 0; }

        // Non-empty lines move to the top and blanks pad to three: {"", "hi", ""} is stored as
        // {"hi", "", ""}.
        List<String> kept = new ArrayList<>(3);
        for (String l : lines) if (!l.isEmpty()) kept.add(l);
        while (kept.size() < 3) kept.add("");

        // of, unlike peek, yields a record even for a target that had none.
        RetourStore.P rec = RetourStore.of(target);
        rec.letters.add(new RetourStore.Letter(sender.getUUID(), sender.getName().getString(),
                kept.toArray(new String[0]), now));
        rec.lastFrom.remove(sender.getUUID()); // repasse en queue de l'ordre d'insertion
        // Memoire bornee : les plus anciens auteurs sortent en premier.
        while (rec.lastFrom.size() >= 32) rec.lastFrom.remove(rec.lastFrom.keySet().iterator().next());
        rec.lastFrom.put(sender.getUUID(), now);
        RetourStore.markDirty();
        com.solvinix.social.SocialToasts.show(sender, "\u2709", "Lettre deposee pour " + name,
                "Elle l'attendra a son retour", COLOR, true);
        Ranks.LOGGER.info("[retour] {} wrote a letter to absent {}", sender.getName().getString(), name);
        return 1;
    }

    /** Nom connu d'un joueur, ou "?". */
    private static String nameOf(UUID id) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.loadOffline(id) : null;
        return d != null && d.getPlayerName() != null ? d.getPlayerName() : "?";
    }

    /** Une ligne sans retour, espaces reduits, bornee a {@link #LINE_CAP}. */
    private static String clean(String s) {
        // Whitespace runs, line breaks included, collapse to one space before the cap is applied.
        return Warp.sanitize(((s == null ? "" : s.replaceAll("\\s+", " "))), LINE_CAP);
    }

    /**
     * Decoupe le texte libre de la commande en trois lignes : d'abord les sauts ecrits par
     * l'auteur ({@code |}), puis au dernier espace sous quarante caracteres. Null si ca ne tient
     * pas en trois lignes.
     */
    static String[] wrap(String raw) {
        String all = Warp.sanitize(raw, 131);
        String[] out = {"", "", ""};
        int li = 0;
        // The -1 limit keeps trailing empty parts, but an empty part uses no line, so "a||b" fills
        // only two lines.
        for (String part : all.split("\\|", -1)) {
            String rest = part.trim().replaceAll("\\s+", " ");
            while (!rest.isEmpty()) {
                // Text that still remains after the third line makes the whole letter refuse,
                // rather than being truncated.
                if (li >= LINES) return null;
                if (rest.length() <= LINE_CAP) { out[li++] = rest; break; }
                // lastIndexOf searches backward from index 40, so a space exactly at 40 still
                // gives a full 40-character line. A cut of 0 or less means there is no usable
                // space, so the word is cut hard at 40: a 45-letter word becomes 40 + 5.
                int cut = rest.lastIndexOf(' ', LINE_CAP);
                if (cut <= 0) cut = LINE_CAP;
                out[li++] = rest.substring(0, cut).trim();
                rest = rest.substring(cut).trim();
            }
        }
        return out;
    }

    // ---- livraison au retour -------------------------------------------------

    /**
     * Livre toutes les lettres au retour de l'absent, chacune lui rapportant trois actes. Les
     * auteurs en ligne sont prevenus tout de suite, les autres a leur prochaine connexion
     * ({@link #tellNotices}).
     */
    static List<RetourStore.Letter> deliver(ServerPlayer absent) {
        RetourStore.P rec = RetourStore.peek(absent.getUUID());
        if (rec == null || rec.letters.isEmpty()) return List.of();
        // The letters are copied and cleared before the loop, so a second call delivers nothing
        // twice.
        List<RetourStore.Letter> out = new ArrayList<>(rec.letters);
        rec.letters.clear();
        RetourStore.markDirty();
        MinecraftServer server = absent.getServer();
        String me = absent.getName().getString();
        Set<UUID> told = new LinkedHashSet<>();
        for (RetourStore.Letter l : out) {
            // Une lettre lue compte trois actes entre l'absent et l'auteur.
            RetourStore.addAct(absent.getUUID(), l.from(), l.name(), 3);
            if (!told.add(l.from())) continue;
            ServerPlayer w = server != null ? server.getPlayerList().getPlayer(l.from()) : null;
            if (w != null) {
                tellRead(w, me);
            } else {
                RetourStore.P wr = RetourStore.of(l.from());
                // Offline authors keep at most 10 pending notices, stored as names; further ones
                // are dropped.
                if (wr.notices.size() < 10) wr.notices.add(me);
            }
        }
        return out;
    }

    /** L'auteur qui etait hors ligne apprend que sa lettre a ete lue. */
    static void tellNotices(ServerPlayer writer) {
        RetourStore.P rec = RetourStore.peek(writer.getUUID());
        if (rec == null || rec.notices.isEmpty()) return;
        // Copie avant de vider la liste.
        List<String> names = new ArrayList<>(rec.notices);
        rec.notices.clear();
        RetourStore.markDirty();
        for (String n : names) tellRead(writer, n);
    }

    private static void tellRead(ServerPlayer writer, String absentName) {
        RanksPopups.toast(writer, RanksPopups.Toast.of(
                RanksPopups.glyphIcon("\u2709", COLOR),
                Component.literal(absentName + " est revenu"),
                Component.literal("et a lu ta lettre")
                        .withStyle(ChatFormatting.GRAY),
                COLOR).ticks(140));
        writer.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /**
     * Suggestions de destinataires : les liens de l'auteur hors ligne et absents depuis assez
     * longtemps, vingt au plus. Ce n'est qu'une aide : {@link #refusal} decide au depot.
     */
    static List<String> suggestions(ServerPlayer sender) {
        RetourStore.P mine = RetourStore.peek(sender.getUUID());
        if (mine == null) return List.of();
        RanksDatabase db = Ranks.getDatabase();
        MinecraftServer server = sender.getServer();
        long now = System.currentTimeMillis();
        List<String> out = new ArrayList<>();
        for (Map.Entry<UUID, RetourStore.Link> en : mine.links.entrySet()) {
            if (out.size() >= 20) break;
            String n = en.getValue().name;
            // Links with no known name, and linked players who are online now, are skipped.
            if (n.isEmpty() || (server != null && server.getPlayerList().getPlayer(en.getKey()) != null)) continue;
            PlayerRankData d = db != null ? db.get(en.getKey()) : null;
            long last = CohortStore.lastActive(en.getKey(), d);
            if (last <= 0 || now - last < RetourConfig.letterAbsentDays * DAY) continue;
            out.add(n);
        }
        return out;
    }

}
