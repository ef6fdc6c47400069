/*
 * Applies the sponsorship rules to Patron purchases. Each public operation first decides a result
 * and writes it as a JSON entry through SponsorLedger.append; only when that append succeeds does
 * it copy the computed VIP change into the sponsor's profile through Accounts.commit. A purchase
 * ends up delivered to a known sponsor, pending until a named but unseen sponsor logs in, or open
 * as a window in which the buyer picks a sponsor in game. sweep expires pendings and windows past
 * their deadline, and cancel takes back delivered days. The mutating methods are synchronized on
 * the engine, so their ledger reads and appends don't interleave.
 */
package com.solvinix.economy;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Le moteur du <b>parrainage mecene</b> : l'achat d'un grade Patron donne a un parrain des jours de
 * Mecene ({@link SponsorRules#sponsorDays}). Chaque decision passe d'abord par le
 * {@link SponsorLedger} (ecriture durable), puis seulement par les profils
 * ({@link Accounts}) : un livre refuse = rien de change.
 *
 * <p>Trois chemins : la livraison de la boutique ({@link #deliver}), l'annulation par le staff
 * ({@link #cancel}) et le choix en jeu dans la fenetre ({@link #choose}). Un parrain jamais venu
 * attend sa premiere connexion ({@link #resolveLogin}) ; les fenetres et attentes echues sont
 * closes par {@link #sweep}.</p>
 */
public final class SponsorEngine {

    /** Les regles du bloc "parrainage" de la boutique. */
    public record Settings(boolean enabled, int daysPerMonth, int maxDays, int windowDays,
                           int unknownNameDays, boolean keepOnRenewal) {
        public static Settings defaults() {
            // Defaults: enabled, 30 sponsor days per month of Patron, a 90-day cap passed to the
            // credit, a 14-day choice window, a 30-day wait for an unseen sponsor, and sponsors
            // kept for renewals.
            return new Settings(true, 30, 90, 14, 30, true);
        }
    }

    /** Les profils, vus par le moteur. */
    public interface Accounts {
        /** L'UUID d'un joueur deja venu (pseudo ou UUID), sinon null. */
        UUID known(String nameOrUuid);

        /** Son pseudo connu ("" s'il n'y en a pas). */
        String name(UUID id);

        /** Son etat VIP modifiable, ou null sans profil. */
        SponsorRules.Vip vip(UUID id);

        /** Enregistre l'etat VIP change par {@code o} (et previent le joueur). */
        void commit(UUID id, SponsorRules.Vip v, Outcome o);
    }

    public enum Status {
        /** Jours remis au parrain. */
        DELIVERED,
        /** Parrain jamais venu : en attente de sa premiere connexion. */
        PENDING,
        /** Pas de parrain : l'acheteur le choisit en jeu. */
        WINDOW,
        /** Fenetre ou attente echue. */
        EXPIRED,
        /** Transaction annulee (achat rembourse). */
        CANCELLED,
        /** Transaction deja inscrite : rien refait. */
        DUPLICATE,
        /** Parrainage desactive dans la config. */
        DISABLED,
        /** Le livre n'a pas pu etre ecrit : rien fait. */
        IO_ERROR,
        /** Transaction inconnue. */
        NOT_FOUND,
        /** Transaction deja annulee. */
        ALREADY_CLOSED,
        /** Parrain garde pour les renouvellements. */
        KEPT,
        /** Parrain garde efface. */
        KEEP_CLEARED,
        /** L'acheteur s'est nomme lui-meme. */
        SELF,
        /** Joueur jamais venu. */
        UNKNOWN,
        /** Argument invalide (pseudo, transaction, jours). */
        INVALID,
        /** Aucun achat Patron en attente de parrain. */
        NO_WINDOW
    }

    /**
     * Le resultat d'une operation. {@code via} : "achat" (livraison boutique), "connexion"
     * (parrain arrive) ou "jeu" (choix dans la fenetre). {@code removed} : duree retiree par une
     * annulation. {@code note} : precision pour les journaux ("" si aucune).
     */
    public record Outcome(Status status, String txn, UUID buyer, String buyerName, String sponsorName,
                          int days, long until, SponsorRules.Credit credit, long removed, String via,
                          String note) {
        /** L'operation a eu lieu. */
        public boolean ok() {
            // Only the statuses of a completed change count as success; EXPIRED, DUPLICATE,
            // IO_ERROR and the refusals such as SELF, UNKNOWN, INVALID and NO_WINDOW return false.
            return switch (status) {
                case DELIVERED, PENDING, WINDOW, CANCELLED, KEPT, KEEP_CLEARED -> true;
                default -> false;
            };
        }

        static Outcome of(Status s, String txn, String note) {
            // Builds a result that carries only a status, the transaction and a note: a null txn
            // becomes "", and buyer, names, days and amounts stay empty or zero.
            return new Outcome(s, txn == null ? "" : txn, null, "", "", 0, 0L, null, 0L, "", note);
        }
    }

    private final SponsorLedger ledger;
    private final Accounts accounts;
    /**
     * volatile so that a swap from another thread is seen by the next call; deliver and choose
     * read it once into a local, so one call works with a single Settings.
     */
    private volatile Settings settings;

    public SponsorEngine(SponsorLedger ledger, Accounts accounts, Settings settings) {
        this.ledger = ledger;
        this.accounts = accounts;
        // A null Settings falls back to the defaults, so this field is never null.
        this.settings = settings == null ? Settings.defaults() : settings;
    }

    public void settings(Settings s) {
        // A null argument is ignored and the current rules stay.
        if (s != null) settings = s;
    }

    public SponsorLedger ledger() { return ledger; }

    // ------------------------------------------------------------------
    // Livraison (boutique)
    // ------------------------------------------------------------------

    /**
     * Livre un achat Patron de {@code patronDays} jours. {@code sponsorArg} vide ou "-" : le
     * parrain garde (si la config le permet), sinon une fenetre de choix en jeu.
     */
    public synchronized Outcome deliver(UUID buyer, String buyerName, String sponsorArg, int patronDays,
                                        String txn, String by, long now) {
        Settings s = settings;
        // The id is normalised before any check, so the duplicate test and the ledger entry use
        // the same form.
        String id = SuperKeyLedger.normTxn(txn);
        if (!s.enabled()) return Outcome.of(Status.DISABLED, id, "");
        // When the normalised id is empty, the raw txn is echoed back for the caller's message.
        if (id == null || id.isEmpty()) return Outcome.of(Status.INVALID, txn, "transaction invalide");
        // A transaction already in the ledger, in any state, is never delivered twice.
        if (ledger.hasTransaction(id)) return Outcome.of(Status.DUPLICATE, id, "");
        int days = SponsorRules.sponsorDays(patronDays, s.daysPerMonth());
        // A conversion giving zero or fewer days is refused before anything is written.
        if (days <= 0) return Outcome.of(Status.INVALID, id, "jours invalides");
        String bName = buyerName == null ? "?" : buyerName;

        String arg = sponsorArg == null ? "" : sponsorArg.trim();
        UUID sponsor = null;
        String sponsorName = "";
        String note = "";
        // An empty argument or "-" means no sponsor was named. With keepOnRenewal the buyer's kept
        // sponsor from the ledger is used; otherwise, or when none is kept, the purchase opens a
        // choice window.
        if (arg.isEmpty() || "-".equals(arg)) {
            UUID kept = s.keepOnRenewal() ? ledger.keep(buyer) : null;
            if (kept == null) return window(id, buyer, bName, days, by, now, "");
            sponsor = kept;
            // The profile name is preferred, and the name stored with the kept sponsor is only the
            // fallback.
            sponsorName = nameOf(kept, ledger.keepName(buyer));
            note = "parrain garde";
        } else {
            sponsor = accounts.known(arg);
            // A name or UUID never seen on the server parks the purchase as pending under the
            // typed argument, which resolveLogin later compares with the player's name and UUID.
            if (sponsor == null) return pending(id, buyer, bName, arg, days, by, now);
            sponsorName = nameOf(sponsor, arg);
        }
        // A buyer naming themselves, directly or through the kept sponsor, gets a choice window
        // with a note instead of any credit.
        if (sponsor.equals(buyer)) return window(id, buyer, bName, days, by, now, "auto-parrainage refuse");

        SponsorRules.Vip vip = accounts.vip(sponsor);
        // A known player without a loaded profile is parked as pending too, here under the
        // resolved name.
        if (vip == null) return pending(id, buyer, bName, sponsorName, days, by, now);
        SponsorRules.Box box = SponsorRules.Box.of(vip);
        // The credit is computed on a Box taken from the profile, not on the profile itself, with
        // the days converted to milliseconds and bounded by maxDays.
        SponsorRules.Credit c = SponsorRules.credit(box, now, days * SponsorRules.DAY_MS, capMs(s));

        JsonObject e = entry("deliver", id, buyer, bName);
        e.addProperty("days", days);
        e.addProperty("sponsor", sponsorName);
        e.addProperty("sponsorUuid", sponsor.toString());
        e.addProperty("granted", c.granted());
        e.addProperty("patronDays", patronDays);
        if (by != null) e.addProperty("by", by);
        if (!note.isEmpty()) e.addProperty("result", note);
        // The ledger write comes before any profile change, so a failed append leaves the profile
        // untouched and the Box is thrown away.
        if (!ledger.append(e, now)) return Outcome.of(Status.IO_ERROR, id, "");

        Outcome o = new Outcome(Status.DELIVERED, id, buyer, bName, sponsorName, days, 0L, c, 0L, "achat", note);
        // Only now does the computed state reach the profile and get committed, so the ledger and
        // the profile agree on the grant.
        box.copyTo(vip);
        accounts.commit(sponsor, vip, o);
        return o;
    }

    private Outcome window(String id, UUID buyer, String bName, int days, String by, long now, String note) {
        // The window closes windowDays after now, 14 days with the defaults; after that openWindow
        // stops returning it and sweep expires it.
        long until = now + settings.windowDays() * SponsorRules.DAY_MS;
        JsonObject e = entry("window", id, buyer, bName);
        e.addProperty("days", days);
        e.addProperty("sponsor", "");
        e.addProperty("until", until);
        if (by != null) e.addProperty("by", by);
        if (!note.isEmpty()) e.addProperty("result", note);
        // A window only writes its ledger entry; no profile changes until the buyer chooses.
        if (!ledger.append(e, now)) return Outcome.of(Status.IO_ERROR, id, "");
        return new Outcome(Status.WINDOW, id, buyer, bName, "", days, until, null, 0L, "achat", note);
    }

    private Outcome pending(String id, UUID buyer, String bName, String sponsorName, int days, String by, long now) {
        // The wait lasts unknownNameDays, 30 with the defaults, after which sweep expires the
        // purchase.
        long until = now + settings.unknownNameDays() * SponsorRules.DAY_MS;
        JsonObject e = entry("pending", id, buyer, bName);
        e.addProperty("days", days);
        e.addProperty("sponsor", sponsorName);
        e.addProperty("until", until);
        if (by != null) e.addProperty("by", by);
        if (!ledger.append(e, now)) return Outcome.of(Status.IO_ERROR, id, "");
        return new Outcome(Status.PENDING, id, buyer, bName, sponsorName, days, until, null, 0L, "achat", "");
    }

    // ------------------------------------------------------------------
    // Connexion d'un parrain attendu
    // ------------------------------------------------------------------

    /** Les achats qui attendaient ce joueur comme parrain sont credites (ou clos s'il est l'acheteur). */
    public synchronized List<Outcome> resolveLogin(UUID id, String name, long now) {
        List<Outcome> out = new ArrayList<>();
        if (id == null || name == null) return out;
        // Only PENDING transactions are considered. The awaited name is matched case-insensitively
        // against both the player's name and their UUID string, since pending stored whichever one
        // was given.
        for (SponsorLedger.Txn t : ledger.open()) {
            if (t.state != SponsorLedger.State.PENDING) continue;
            if (!name.equalsIgnoreCase(t.sponsorName) && !id.toString().equalsIgnoreCase(t.sponsorName)) continue;
            // A pending purchase past its deadline is left to the sweep.
            if (t.until > 0 && now >= t.until) continue;
            // A buyer who turns out to be their own awaited sponsor gets the purchase expired
            // instead of credited.
            if (id.equals(t.buyer)) {
                JsonObject e = entry("expire", t.id, t.buyer, t.buyerName);
                e.addProperty("result", "auto-parrainage");
                // When the append fails the transaction stays pending, and the next login retries
                // it as long as its deadline has not passed.
                if (!ledger.append(e, now)) continue;
                out.add(new Outcome(Status.EXPIRED, t.id, t.buyer, t.buyerName, name, t.days, t.until,
                        null, 0L, "connexion", "auto-parrainage"));
                continue;
            }
            // A null result means the ledger refused the entry; the transaction stays open and no
            // Outcome is reported.
            Outcome o = resolve(t, id, name, now, "connexion");
            if (o != null) out.add(o);
        }
        return out;
    }

    /** Credite le parrain d'une transaction ouverte ; null si le livre a refuse. */
    private Outcome resolve(SponsorLedger.Txn t, UUID sponsor, String sponsorName, long now, String via) {
        SponsorRules.Vip vip = accounts.vip(sponsor);
        // Without a loaded profile the credit is computed on an empty Box and the entry records 0
        // granted. No profile is committed, yet the result still reports DELIVERED.
        SponsorRules.Box box = vip == null ? new SponsorRules.Box() : SponsorRules.Box.of(vip);
        SponsorRules.Credit c = SponsorRules.credit(box, now, t.days * SponsorRules.DAY_MS, capMs(settings));
        JsonObject e = entry("resolve", t.id, t.buyer, t.buyerName);
        e.addProperty("sponsor", sponsorName);
        e.addProperty("sponsorUuid", sponsor.toString());
        e.addProperty("granted", vip == null ? 0L : c.granted());
        e.addProperty("via", via);
        if (!ledger.append(e, now)) return null;
        Outcome o = new Outcome(Status.DELIVERED, t.id, t.buyer, t.buyerName, sponsorName, t.days, t.until,
                c, 0L, via, "");
        if (vip != null) {
            box.copyTo(vip);
            accounts.commit(sponsor, vip, o);
        }
        return o;
    }

    // ------------------------------------------------------------------
    // Echeances
    // ------------------------------------------------------------------

    /** Clot les fenetres et attentes dont l'echeance est passee. */
    public synchronized List<Outcome> sweep(long now) {
        List<Outcome> out = new ArrayList<>();
        for (SponsorLedger.Txn t : ledger.open()) {
            // A non-positive until means no deadline, so such transactions are never expired here.
            // The test now >= until is the same one resolveLogin uses to stop crediting.
            if (t.until <= 0 || now < t.until) continue;
            boolean window = t.state == SponsorLedger.State.WINDOW;
            JsonObject e = entry("expire", t.id, t.buyer, t.buyerName);
            e.addProperty("result", window ? "fenetre echue" : "parrain jamais venu");
            // A failed append leaves the transaction open, so the next sweep retries it.
            if (!ledger.append(e, now)) continue;
            // An expired window never had a sponsor, so its sponsor name is empty; an expired
            // pending keeps the awaited name.
            out.add(new Outcome(Status.EXPIRED, t.id, t.buyer, t.buyerName, window ? "" : t.sponsorName,
                    t.days, t.until, null, 0L, "", window ? "fenetre echue" : "parrain jamais venu"));
        }
        return out;
    }

    /** La fenetre de choix encore ouverte de cet acheteur (la plus ancienne), ou null. */
    public synchronized SponsorLedger.Txn openWindow(UUID buyer, long now) {
        if (buyer == null) return null;
        for (SponsorLedger.Txn t : ledger.open()) {
            // Returns the first match in ledger.open() order. A window whose until has passed is
            // ignored even before sweep closes it.
            if (t.state == SponsorLedger.State.WINDOW && buyer.equals(t.buyer) && now < t.until) return t;
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Annulation (staff)
    // ------------------------------------------------------------------

    /**
     * L'achat a ete rembourse : retire au parrain ce qui lui reste des jours donnes (reserve
     * d'abord). Le grade de l'acheteur n'est pas touche.
     */
    public synchronized Outcome cancel(String txn, String by, String reason, long now) {
        String id = SuperKeyLedger.normTxn(txn);
        // An empty or unnormalisable id is reported as NOT_FOUND, echoing the raw argument when
        // normalisation gave null.
        SponsorLedger.Txn t = id == null || id.isEmpty() ? null : ledger.txn(id);
        if (t == null) return Outcome.of(Status.NOT_FOUND, id == null ? txn : id, "");
        // Only CANCELLED blocks a second cancel; an expired, pending or window transaction can
        // still be cancelled and is only recorded.
        if (t.state == SponsorLedger.State.CANCELLED) return Outcome.of(Status.ALREADY_CLOSED, t.id, "");

        String note = switch (t.state) {
            case DELIVERED -> "delivered";
            case WINDOW -> "window";
            case PENDING -> "pending";
            // Every other state, such as an expired one, is logged as "expired".
            default -> "expired";
        };
        SponsorRules.Vip vip = null;
        SponsorRules.Box box = null;
        long removed = 0L;
        // Days are taken back only from a delivered transaction with a known sponsor and a
        // positive grant. revoke works on a Box, so the profile changes only after the ledger
        // entry is written.
        if (t.state == SponsorLedger.State.DELIVERED && t.sponsor != null && t.granted > 0) {
            vip = accounts.vip(t.sponsor);
            if (vip != null) {
                box = SponsorRules.Box.of(vip);
                removed = SponsorRules.revoke(box, now, t.granted);
            }
        }
        JsonObject e = entry("cancel", t.id, t.buyer, t.buyerName);
        if (!t.sponsorName.isEmpty()) e.addProperty("sponsor", t.sponsorName);
        if (t.sponsor != null) e.addProperty("sponsorUuid", t.sponsor.toString());
        e.addProperty("removed", removed);
        e.addProperty("result", note);
        if (reason != null && !reason.isBlank()) e.addProperty("reason", reason);
        if (by != null) e.addProperty("by", by);
        // As in deliver, a refused append returns IO_ERROR before the revoked Box reaches the
        // profile.
        if (!ledger.append(e, now)) return Outcome.of(Status.IO_ERROR, t.id, "");

        Outcome o = new Outcome(Status.CANCELLED, t.id, t.buyer, t.buyerName, t.sponsorName, t.days, t.until,
                null, removed, "", note);
        // vip is non-null only when revoke ran, so box is always set inside this branch.
        if (vip != null) {
            box.copyTo(vip);
            accounts.commit(t.sponsor, vip, o);
        }
        return o;
    }

    // ------------------------------------------------------------------
    // Choix en jeu
    // ------------------------------------------------------------------

    /**
     * {@code /rank vip parrain <pseudo>} : dans la fenetre, le parrain est credite ; hors fenetre,
     * il est garde pour les renouvellements (si la config le permet et que le joueur a deja achete).
     * {@code aucun} efface le parrain garde.
     */
    public synchronized Outcome choose(UUID buyer, String buyerName, String name, long now) {
        Settings s = settings;
        if (!s.enabled()) return Outcome.of(Status.DISABLED, "", "");
        String n = name == null ? "" : name.trim();
        String bName = buyerName == null ? "?" : buyerName;
        // "aucun" writes a keep entry without sponsor fields, reported as KEEP_CLEARED; it needs
        // neither a window nor an earlier purchase.
        if ("aucun".equalsIgnoreCase(n)) {
            JsonObject e = new JsonObject();
            e.addProperty("op", "keep");
            e.addProperty("buyer", bName);
            // buyer is dereferenced here and further down without a null check, so callers must
            // pass one.
            e.addProperty("buyerUuid", buyer.toString());
            if (!ledger.append(e, now)) return Outcome.of(Status.IO_ERROR, "", "");
            return new Outcome(Status.KEEP_CLEARED, "", buyer, bName, "", 0, 0L, null, 0L, "jeu", "");
        }
        // Checked before the lookup, so malformed text never reaches Accounts.known.
        if (!validName(n)) return Outcome.of(Status.INVALID, "", "pseudo invalide");
        UUID sponsor = accounts.known(n);
        if (sponsor == null) return Outcome.of(Status.UNKNOWN, "", "");
        if (sponsor.equals(buyer)) return Outcome.of(Status.SELF, "", "");
        String sponsorName = nameOf(sponsor, n);

        // openWindow is synchronized on the same engine, so this call re-enters the lock already
        // held.
        SponsorLedger.Txn w = openWindow(buyer, now);
        if (w != null) {
            // Unlike a login, a choice made in the window requires the sponsor's profile to be
            // loaded, so this path never resolves with 0 granted.
            if (accounts.vip(sponsor) == null) return Outcome.of(Status.UNKNOWN, w.id, "profil non charge");
            Outcome o = resolve(w, sponsor, sponsorName, now, "jeu");
            return o != null ? o : Outcome.of(Status.IO_ERROR, w.id, "");
        }
        boolean bought = false;
        // Any earlier Patron purchase in the ledger, in any state, counts as having bought.
        for (SponsorLedger.Txn t : ledger.all()) if (buyer.equals(t.buyer)) { bought = true; break; }
        // Outside a window the choice is only remembered for renewals, and only when keepOnRenewal
        // is on and the buyer has bought before.
        if (!s.keepOnRenewal() || !bought) return Outcome.of(Status.NO_WINDOW, "", "");
        JsonObject e = new JsonObject();
        e.addProperty("op", "keep");
        e.addProperty("buyer", bName);
        e.addProperty("buyerUuid", buyer.toString());
        e.addProperty("sponsor", sponsorName);
        e.addProperty("sponsorUuid", sponsor.toString());
        if (!ledger.append(e, now)) return Outcome.of(Status.IO_ERROR, "", "");
        return new Outcome(Status.KEPT, "", buyer, bName, sponsorName, 0, 0L, null, 0L, "jeu", "");
    }

    // ------------------------------------------------------------------
    // Lecture
    // ------------------------------------------------------------------

    /** Ses achats Patron, dans l'ordre du livre. */
    public List<SponsorLedger.Txn> asBuyer(UUID id) {
        // Not synchronized: it scans the whole ledger and returns a new list, empty for a null id.
        List<SponsorLedger.Txn> out = new ArrayList<>();
        if (id == null) return out;
        for (SponsorLedger.Txn t : ledger.all()) if (id.equals(t.buyer)) out.add(t);
        return out;
    }

    /** Les achats qui l'ont nomme parrain, dans l'ordre du livre. */
    public List<SponsorLedger.Txn> asSponsor(UUID id) {
        // Matches on the stored sponsor UUID, so a purchase still pending under a name alone is
        // not listed.
        List<SponsorLedger.Txn> out = new ArrayList<>();
        if (id == null) return out;
        for (SponsorLedger.Txn t : ledger.all()) if (id.equals(t.sponsor)) out.add(t);
        return out;
    }

    // ------------------------------------------------------------------

    private static long capMs(Settings s) {
        // maxDays converted to milliseconds, the upper bound passed to SponsorRules.credit.
        return s.maxDays() * SponsorRules.DAY_MS;
    }

    private String nameOf(UUID id, String fallback) {
        String n = accounts.name(id);
        // A null or empty profile name falls back to the given name, and a null fallback to "".
        return n == null || n.isEmpty() ? (fallback == null ? "" : fallback) : n;
    }

    /** Un pseudo Minecraft (3-16 caracteres a-z, 0-9, _) ou un UUID. */
    private static boolean validName(String n) {
        // A name of 3 to 16 letters, digits or underscores passes; anything else passes only if
        // UUID.fromString accepts it.
        if (n.matches("[A-Za-z0-9_]{3,16}")) return true;
        try {
            UUID.fromString(n);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Every entry built here carries op, txn and a buyer name ("?" when null); buyerUuid is added
     * only for a non-null buyer.
     */
    private static JsonObject entry(String op, String txn, UUID buyer, String buyerName) {
        JsonObject e = new JsonObject();
        e.addProperty("op", op);
        e.addProperty("txn", txn);
        e.addProperty("buyer", buyerName == null ? "?" : buyerName);
        if (buyer != null) e.addProperty("buyerUuid", buyer.toString());
        return e;
    }
}
