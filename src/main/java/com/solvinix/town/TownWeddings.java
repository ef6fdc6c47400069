package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.events.ritual.GazetteService;
import com.solvinix.network.FxBurstPacket;
import com.solvinix.network.town.TownNames;
import com.solvinix.social.AddressHash;
import com.solvinix.town.sim.EvolutionRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Les noces du bourg : fiancailles, demande jouee en scene, carte de noce
 * offerte au registre, puis mariage (en scene ou discret) avec invites et renom.
 */
final class TownWeddings {

    private TownWeddings() {}

    /** Duree de vie d'une demande en attente. */
    private static final long PROPOSAL_MS = 30L * 60L * 1000L;
    /** Rayon dans lequel un joueur doit se trouver pour qu'une scene soit jouee. */
    private static final double SPECTATOR = 40.0;
    private static final int PINK = 0xE58FB0;

    private static final Map<Integer, List<long[]>> PROPOSALS = new HashMap<>();

    /** Une scene de noce en cours, une au plus par bourg. */
    private static final class Pending {
        final int idA, idC; final int sceneId; final TownState st;
        final int ax, ay, az; final boolean quietOnFail; final long until;
        Pending(int idA, int idC, TownState st, int sceneId, int[] at, boolean q, long until) {
            this.idA = idA; this.idC = idC; this.st = st; this.sceneId = sceneId;
            this.ax = at[0]; this.ay = at[1]; this.az = at[2];
            this.quietOnFail = q; this.until = until;
        }
    }

    private static final Map<Integer, Pending> PENDING = new HashMap<>();

    /** Tick du dernier passage de la purge. */
    private static long purgeAt;

    /** Vide l'etat en memoire (demandes et scenes en cours). */
    static void clear() {
        PROPOSALS.clear();
        PENDING.clear();
    }

    static boolean weddingKey(long key) {
        return EvolutionRules.weddingKey(key);
    }

    private static long key(int idA, int idC) {
        return EvolutionRules.weddingKeyOf(idA, idC);
    }

    /** Purge periodique : retire les bourgs disparus ou inactifs. */
    static void tick(long now) {
        // Runs at most once per 1200 ticks. If now falls behind purgeAt, the purge runs at once
        // and the mark is reset.
        if (now - purgeAt < 1200L && now >= purgeAt) return;
        purgeAt = now;
        BourgRegistry reg = BourgRegistry.get();
        // With no registry every entry is removed.
        PROPOSALS.keySet().removeIf(id -> reg == null || !TownDev.active(reg.get(id)));
        PENDING.keySet().removeIf(id -> reg == null || !TownDev.active(reg.get(id)));
    }

    /** Un villageois disparait : retire ses demandes, sa scene en cours, ses
     *  cles de renom (w&lt;a&gt;.&lt;b&gt;) et ses cartes de noce au registre. */
    static void forget(Bourg b, int id) {
        List<long[]> l = PROPOSALS.get(b.id);
        if (l != null) { l.removeIf(p -> p[0] == id || p[1] == id); }
        Pending pd = PENDING.get(b.id);
        if (pd != null && (pd.idA == id || pd.idC == id)) PENDING.remove(b.id);
        String sid = String.valueOf(id);
        // Renown keys look like "w3.12". The dot must come after at least one digit; the key goes
        // if either id equals this one.
        b.evo.renownKeys.removeIf(k -> k.startsWith("w") && k.indexOf('.') > 1
                && (k.substring(1, k.indexOf('.')).equals(sid)
                        || k.substring(k.indexOf('.') + 1).equals(sid)));
        TownJournal.Rec r = TownJournal.peek(b.id);
        if (r == null) return;
        boolean changed = r.offered.removeIf(k -> weddingKey(k) && involves(k, id));
        for (TownJournal.Inaug i : r.inaugs) {
            if (!i.done && weddingKey(i.key) && involves(i.key, id)) {
                TownInauguration.cancelCard(i); i.done = true; changed = true;
            }
        }
        if (changed) TownJournal.markDirty();
    }

    private static boolean involves(long key, int id) {
        // Reads idA from bits 8 to 15 and idC from bits 0 to 7, the same split cardNow uses. An id
        // above 255 never matches.
        return ((key >>> 8) & 0xFF) == id || (key & 0xFF) == id;
    }

    // =========================================================================
    // Fiancailles
    // =========================================================================

    /** Le couple se forme : fiancailles, et une demande en attente de scene. */
    static void onCouple(Bourg b, int idA, int idC, long now) {
        BourgEvo e = b.evo;
        // wed 1 marks engagement; engaged stores the bourg's day count.
        e.wed[idC] = 1; e.wed[idA] = 1;

        e.engaged[idA] = e.engaged[idC] = e.days;

        List<long[]> l = PROPOSALS.computeIfAbsent(b.id, k -> new ArrayList<>(2));
        // Expiry uses wall-clock ms, not ticks. Beyond 8 pending proposals per bourg, the
        // engagement still counts but no scene is asked.
        if (l.size() < 8) l.add(new long[]{idA, idC, System.currentTimeMillis() + PROPOSAL_MS});
    }

    /** Passage periodique : suit la scene en cours, tente les demandes en
     *  attente (expirees ou jouees, elles sont retirees), puis les noces. */
    static void second(Bourg b, long now) {
        // now / 20 turns ticks into seconds. Each bourg runs once every 5 seconds, offset by its
        // id; floorMod keeps the test valid for negative values.
        if (Math.floorMod(now / 20L + b.id, 5) != 0) return;
        // A running scene blocks proposals and weddings. A scene that just ended returns false, so
        // this pass goes on.
        if (pending(b, now)) return;
        List<long[]> l = PROPOSALS.get(b.id);
        if (l != null) {
            long ms = System.currentTimeMillis();
            // A proposal is dropped once expired or once proposal() returns true (scene requested
            // or couple broken). False keeps it for a later retry.
            l.removeIf(p -> ms > p[2] || proposal(b, (int) p[0], (int) p[1], now));
            if (l.isEmpty()) PROPOSALS.remove(b.id);
        }
        weddings(b, now);
    }

    // =========================================================================
    // Demande et noce : en scene quand c'est possible, sinon discrete
    // =========================================================================

    private static boolean proposal(Bourg b, int idA, int idC, long now) {
        BourgEvo e = b.evo;
        // True drops the proposal: an id is out of range or the pair are no longer partners.
        if (idA >= b.settled || idC >= b.settled || e.partner[idA] != idC) return true; // plus lies
        int man = female(b, idA) ? idC : idA;
        int woman = man == idA ? idC : idA;
        TownState s = TownService.state(b.id);
        if (s != null && s.ready && !s.simShadow) {
            TownSim.Fig fm = TownSim.byId(s, man), fw = TownSim.byId(s, woman);
            // False keeps the proposal for a later retry.
            if (!free(fm, now) || !free(fw, now) || !spectator(b, s.grid, fm)) return false;
            return TownScenes.request(s, 12, fm.destCell, (byte) 0,
                    List.of(fm, fw), now) >= 0;
        }
        // Bourg simule : les deux figurants doivent etre a moins de 16 blocs
        // l'un de l'autre, avec un joueur pres du point milieu.
        SimBourg cb = TownSimServer.get(b.id);
        if (cb == null || !cb.figsLive) return false;
        SimBourg.SimFig sm = man < cb.figs.length ? cb.figs[man] : null;
        SimBourg.SimFig sw = woman < cb.figs.length ? cb.figs[woman] : null;
        if (sm == null || sw == null) return false;
        int dx = sm.px - sw.px, dz = sm.pz - sw.pz;
        // 256 is 16 squared, so the figures must be within 16 blocks.
        if (dx * dx + dz * dz > 256) return false;
        // E.g. figures at (10,4) and (20,8) meet at (15,6).
        int mx = (sm.px + sw.px) / 2, mz = (sm.pz + sw.pz) / 2;
        if (!near(b, mx, mz, SPECTATOR) || !TownSimScenes.gridAt(cb, mx + 0.5, b.y, mz + 0.5, now)) return false;
        TownSim.Fig fm = cb.sceneFigs[man], fw = cb.sceneFigs[woman];
        if (!free(fm, now) || !free(fw, now)) return false;
        return TownScenes.request(cb.shadow, 12, fm.destCell, (byte) 0,
                List.of(fm, fw), now) >= 0;
    }

    /** Les noces dues : la carte est offerte au registre ; passe le delai de la
     *  carte (ou sans carte), noce discrete si elle est en retard, sinon scene
     *  au crepuscule. */
    private static void weddings(Bourg b, long now) {
        BourgEvo e = b.evo;
        // Ids are capped at 100, the same limit cardNow applies.
        int n = Math.min(100, Math.max(0, b.settled));
        for (int idA = 0; idA < n; idA++) {
            int idC = e.partner[idA];
            // Each couple is seen once, from its lower id, and only while engaged (wed 1). Married
            // couples have wed 2.
            if (idC <= idA || idC >= n || e.wed[idA] != 1) continue;
            // The later engagement day of the two counts.
            int engaged = Math.max(e.engaged[idA], e.engaged[idC]);
            if (!EvolutionRules.weddingDue(engaged, e.days)) continue;
            TownJournal.Inaug card = offer(b, idA, idC);
            // A scheduled card holds the wedding until 15 minutes (900000 ms) past its time. A
            // card with at 0 holds nothing.
            if (card != null && card.at > 0L && System.currentTimeMillis() < card.at + 900000L) continue;
            if (EvolutionRules.weddingLate(engaged, e.days))
                married(b, idA, idC, false, anchor(b), now);
            else if (dusk(b) && tryScene(b, idA, idC, false, now)) return;
        }
    }

    /** Offre au registre la carte de noce du couple, une seule fois ; renvoie
     *  la carte existante, ou null si elle a deja ete offerte puis retiree. */
    private static TownJournal.Inaug offer(Bourg b, int idA, int idC) {
        long k = key(idA, idC);
        TownJournal.Rec r = TownJournal.rec(b.id);
        // An existing card wins over the offered mark.
        for (TownJournal.Inaug i : r.inaugs) if (i.key == k) return i;
        if (r.offered.contains(k)) return null;
        int[] at = anchor(b);
        TownInauguration.offerLevel(b, k, at[0], at[1], at[2],
                "Noce de " + clip(name(b, idA), 14) + " et " + clip(name(b, idC), 14),
                System.currentTimeMillis());
        TownJournal.add(b, "\u2665", "La noce de " + name(b, idA) + " et " + name(b, idC)
                + " peut se tenir : programme-la dans le registre");
        // Scans again for the card offerLevel just added; null if none was added.
        for (TownJournal.Inaug i : r.inaugs) if (i.key == k) return i;
        return null;
    }

    /** Le lieu de la noce : le premier lieu special valide de type 3, sinon le
     *  centre du bourg. {x, y, z, 1 si lieu special sinon 0, centreX, centreZ}. */
    static int[] anchor(Bourg b) {
        for (Bourg.DevSpecial h : b.devSpecials) {
            if (h.valid && h.type == 3)
                return new int[]{h.ax, h.ay, h.az, 1, (h.minX + h.maxX) / 2, (h.minZ + h.maxZ) / 2};
        }
        return new int[]{b.x, b.y, b.z, 0, b.x, b.z};
    }

    /** Le registre joue la carte : scene si possible ; sur demande immediate ou
     *  plus de 10 minutes apres l'heure prevue, noce discrete si la scene echoue.
     *  Une carte dont le couple n'existe plus est close. */
    static void cardNow(Bourg b, TownJournal.Inaug i, boolean holdNow) {
        int idA = (int) ((i.key >>> 8) & 0xFF), idC = (int) (i.key & 0xFF);
        BourgEvo e = b.evo;
        // The card is closed if an id is out of range, the pair are no longer partners, or they
        // are already married.
        if (idA >= 100 || idC >= 100
                || e.partner[idA] != idC || e.wed[idA] == 2) {
            i.done = true; TownJournal.markDirty(); return;
        }
        // One scene per bourg; the card is tried again on a later call.
        if (PENDING.containsKey(b.id)) return;
        long now = TownService.now();
        // 600000 ms is 10 minutes past the scheduled time.
        boolean late = holdNow || (i.at > 0 && System.currentTimeMillis() > i.at + 600000L);
        if (tryScene(b, idA, idC, late, now)) return;
        if (late) married(b, idA, idC, false, anchor(b), now);
    }

    /** Suit la scene en cours : terminee, le couple est marie ; en attente,
     *  on patiente ; echouee ou expiree, noce discrete si elle etait prevue. */
    private static boolean pending(Bourg b, long now) {
        Pending pd = PENDING.get(b.id);
        if (pd == null) return false;
        int st = TownScenes.status(pd.st, pd.sceneId);
        if (st == 1) {
            PENDING.remove(b.id);
            married(b, pd.idA, pd.idC, true, new int[]{pd.ax, pd.ay, pd.az}, now);
            // False lets this pass go on to proposals and weddings.
            return false;
        }
        // Status 0 means the scene is still running; keep waiting until its deadline.
        if (st == 0 && now < pd.until) return true;
        PENDING.remove(b.id);
        // Only a scene started as late falls back to a quiet wedding, and never for a couple
        // already married.
        if (pd.quietOnFail && b.evo.wed[pd.idA] != 2)
            married(b, pd.idA, pd.idC, false, anchor(b), now);
        return false;
    }

    /** Lance la scene de noce pres du lieu, si un joueur est proche et que les
     *  deux epoux sont libres. {@code quiet} : noce discrete si la scene echoue. */
    private static boolean tryScene(Bourg b, int idA, int idC, boolean quiet, long now) {
        int[] at = anchor(b);
        if (!near(b, at[0], at[2], 44)) return false;
        TownState s = TownService.state(b.id);
        TownState st;
        TownSim.Fig fa, fc;
        if (s != null && s.ready && !s.simShadow) {
            st = s; fa = TownSim.byId(s, idA); fc = TownSim.byId(s, idC);
        } else {
            SimBourg cb = TownSimServer.get(b.id);
            if (cb == null || !cb.figsLive
                    || !TownSimScenes.gridAt(cb, at[0] + 0.5, at[1], at[2] + 0.5, now)) return false;
            st = cb.shadow; fa = cb.sceneFigs[idA]; fc = cb.sceneFigs[idC];
        }
        if (st == null || st.grid == null || !free(fa, now) || !free(fc, now)) return false;
        TownGrid g = st.grid;
        int cell = sceneCell(g, at);
        if (cell < 0) return false;
        int cx = g.cellX(cell), cz = g.cellZ(cell);
        // The cell can lie up to 4 blocks off the anchor, so a player must also be within 40
        // blocks of the cell. The 44-block test above only screens early.
        if (!near(b, cx, cz, SPECTATOR)) return false;
        byte yaw = TownGrid.yawByte(TownGrid.yawTowards(at[0] + 0.5, at[2] + 0.5, cx + 0.5, cz + 0.5));
        int id = TownScenes.request(st, 19, cell, yaw, List.of(fa, fc), now);
        if (id < 0) return false;
        PENDING.put(b.id, new Pending(idA, idC, st, id,
                new int[]{cx, at[1], cz}, quiet, now + 40L * 60L));
        return true;
    }

    /** La cellule de la scene : marchable, sans le drapeau 8, hors de l'anneau
     *  autour du lieu ; la plus eloignee du centre du lieu, proche du lieu. */
    private static int sceneCell(TownGrid g, int[] at) {
        int best = -1; double bestScore = -Double.MAX_VALUE;
        for (int dz = -4; dz <= 4; dz++) {
            for (int dx = -4; dx <= 4; dx++) {
                // Skips the 3x3 block on the anchor, leaving 72 candidates in the 9x9 window.
                if (Math.max(Math.abs(dx), Math.abs(dz)) <= 1) continue; // pas sur le lieu meme
                int x = at[0] + dx, z = at[2] + dz;
                int c = g.cellAt(x, z);
                if (c < 0 || !g.walkable(c) || (g.cellFlags[c] & 8) != 0) continue;
                double ox = x - at[4], oz = z - at[5];
                // Prefers cells far from the place's centre, minus 0.6 per block from the anchor.
                // A cell 4 from the centre and 2 from the anchor scores 4 - 1.2 = 2.8. Ties keep
                // the first cell found.
                double score = Math.sqrt(ox * ox + oz * oz) - 0.6 * Math.sqrt(dx * dx + dz * dz);
                if (score > bestScore) { bestScore = score; best = c; }
            }
        }
        return best;
    }

    /** Le mariage : crieur, cloche, effets, invites et renom (une fois par
     *  couple, 4 noces au plus par bourg), puis la carte du registre est close. */
    private static void married(Bourg b, int idA, int idC, boolean viaScene, int[] at, long now) {
        BourgEvo e = b.evo;
        // A second call for the same couple does nothing.
        if (e.wed[idA] == 2) return;
        e.wed[idA] = e.wed[idC] = 2;
        e.rev++;
        String na = name(b, idA), nc = name(b, idC);
        TownDev.crierLine(b, "Oyez ! Vive les maries, " + clip(na, 14) + " et " + clip(nc, 14) + " !", now);
        TownMast.ringBell(b);
        ServerLevel level = TownService.levelOf(b.dim);
        // Scene weddings skip this burst.
        if (level != null && !viaScene)
            FxBurstPacket.sendAt(level, at[0] + 0.5, at[1], at[2] + 0.5, "checkpoint", PINK,
                    "\u2665 " + na + " et " + nc, 0);

        List<ServerPlayer> guests = guests(b, at);
        // Renown needs at least 2 guests, fewer than 4 renown weddings in the bourg, and a pair
        // key not used before. Min and max make the key independent of order.
        boolean enough = guests.size() >= 2;
        boolean full = e.renownWeddings >= 4;
        boolean renown = enough && !full
                && e.renownOnce("w" + Math.min(idA, idC) + "." + Math.max(idA, idC));
        if (renown) { e.renownWeddings++; TownPool.invalidate(b.team); } // +1 renom
        TownJournal.add(b, "\u2665", "Noce de " + na + " et " + nc
                + (guests.isEmpty() ? "" : " \u00b7 " + guests.size() + " invites")
                + (renown ? " \u00b7 +1 renom" : ""));
        GazetteService.noteVillage("noce", b.id, b.name,
                na + " et " + nc + (guests.isEmpty() ? "" : " \u00b7 " + guests.size() + " invites"));
        RanksPopups.toast(guests, RanksPopups.Toast.of(RanksPopups.glyphIcon("\u2665", PINK),
                Component.literal("Noce de " + na + " et " + nc),
                Component.literal("\u00ab " + b.name + " \u00bb" + (renown ? " \u00b7 le village gagne en renom" : ""))
                        .withStyle(ChatFormatting.GRAY), PINK));
        String line = renown ? "Avec " + guests.size() + " invites : +1 renom pour \u00ab " + b.name + " \u00bb"
                : (enough && full) ? "Le renom des noces est au maximum"
                : "Invite au moins 2 joueurs a la prochaine noce : +1 renom";
        TownDev.toastOwnerPublic(b, "\u2665", "Noce de " + na + " et " + nc, line, PINK);

        // la noce a eu lieu : sa carte est retiree du registre
        TownJournal.Rec r = TownJournal.peek(b.id);
        if (r != null) for (TownJournal.Inaug i : r.inaugs)
            if (i.key == key(idA, idC) && !i.done) {
                TownInauguration.cancelCard(i);
                i.done = true; TownJournal.markDirty();
            }
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
        TownDev.changed(b);
        Ranks.LOGGER.info("[bourg] wedding #{}-#{} in bourg #{} ({}, {} guests)",
                idA, idC, b.id, viaScene ? "scene" : "quiet", guests.size());
    }

    /** Les joueurs hors du bourg, presents et proches au moment de la noce. */
    private static List<ServerPlayer> guests(Bourg b, int[] at) {
        MinecraftServer server = TownService.server();
        List<ServerPlayer> out = new ArrayList<>(4);
        if (server == null) return out;
        Set<String> homes = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (TownService.ignored(p) || !TownService.sameDim(p, b)
                    || TownEvolution.member(b, p)) continue;
            double dx = p.getX() - (at[0] + 0.5), dz = p.getZ() - (at[2] + 0.5);
            // 40 blocks, compared squared against 1600.
            if (dx * dx + dz * dz > 40 * 40) continue; // assez pres pour voir la noce
            // un seul invite par empreinte d'adresse ; les proxys et les
            // joueurs sans empreinte ne sont pas regroupes
            String h = AddressHash.noteHash(p);
            // add() returns false for a repeated hash, so only the first player per hash counts.
            // Players with no hash or a proxy hash are always counted.
            if (h == null || AddressHash.isProxy(h) || homes.add(h)) {
                out.add(p);
            }
        }
        return out;
    }

    // =========================================================================
    // helpers
    // =========================================================================

    private static boolean dusk(Bourg b) {
        TownState s = TownService.state(b.id);
        // Live state takes precedence over the simulated bourg; slot 1 counts as dusk.
        if (s != null) return s.slot == 1;
        SimBourg c = TownSimServer.get(b.id);
        return c != null && c.slot == 1;
    }

    private static boolean free(TownSim.Fig f, long now) {
        return f != null && !f.detached && f.outside()
                && f.destCell >= 0 && !TownSim.held(f, now);
    }

    private static boolean spectator(Bourg b, TownGrid g, TownSim.Fig f) {
        return f.destCell >= 0
                && near(b, g.cellX(f.destCell), g.cellZ(f.destCell), SPECTATOR);
    }

    private static boolean near(Bourg b, int x, int z, double r) {
        MinecraftServer server = TownService.server();
        if (server == null) return false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (TownService.ignored(p) || !TownService.sameDim(p, b)) continue;
            double dx = p.getX() - (x + 0.5), dz = p.getZ() - (z + 0.5);
            if (dx * dx + dz * dz <= r * r) return true;
        }
        return false;
    }

    private static boolean female(Bourg b, int id) {
        return TownNames.female(TownPool.stableSeed(b, id));
    }

    private static String name(Bourg b, int id) {
        // An id outside the roster falls back to name type 0.
        int t = id >= 0 && id < b.roster.length ? b.roster[id] : -1;
        return TownNames.calledName(t >= 0 ? t : 0, TownPool.stableSeed(b, id));
    }

    private static String clip(String s, int max) {
        if (s == null) return "";
        // With max 14, a longer name keeps 13 characters plus ".". Math.max(1, ...) keeps at least
        // one character when max is 1 or less.
        return s.length() <= max ? s : s.substring(0, Math.max(1, max - 1)) + ".";
    }
}
