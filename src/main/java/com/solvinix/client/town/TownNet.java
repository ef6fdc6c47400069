/*
 * Routes decoded town packets to the client-side town modules: snapshots, requests, plans,
 * screens, relations, jousts, rivalries and invitations. Each handler returns at once on a null
 * message, then rebuilds packet entries as client records, skipping null entries, clamping some
 * counts and scores and masking byte-sized fields to 0–255. Screen handlers first look for an
 * already open screen of the same bourg to refresh, and only otherwise open a new one. The
 * letter-mark handler is the only one that keeps state of its own here, two static buffers reused
 * on every call.
 */
package com.solvinix.client.town;

import com.solvinix.client.town.sim.TownSimNet;
import com.solvinix.network.town.BourgForgetPacket;
import com.solvinix.network.town.BourgInvitePacket;
import com.solvinix.network.town.BourgJoutePacket;
import com.solvinix.network.town.BourgPlanPacket;
import com.solvinix.network.town.BourgProbePacket;
import com.solvinix.network.town.BourgReactPacket;
import com.solvinix.network.town.BourgRequestsPacket;
import com.solvinix.network.town.BourgRivalryPacket;
import com.solvinix.network.town.BourgSnapshotPacket;
import com.solvinix.network.town.BourgTripsPacket;
import com.solvinix.network.town.BourgTrophiesPacket;

import net.minecraft.client.Minecraft;

public final class TownNet {

    private TownNet() {}

    public static void onSnapshot(BourgSnapshotPacket msg) {
        // A snapshot without an origin is dropped whole, so none of the modules below hear of it.
        if (msg == null || msg.origin() == null) return;
        // The simulation side is told about the snapshot before TownClient stores it and before
        // the social, scene, guest and dev state are spread out.
        TownSimNet.onServerSnapshot(msg.bourgId());
        // Masking with 0xFF keeps the low eight bits, so a radius sent as the signed byte -1
        // arrives as 255, not as a negative number.
        TownClient.snapshot(msg.bourgId(), msg.dim(), msg.origin(), msg.radius() & 0xFF,
                msg.colorBg(), msg.colorFg(), msg.ambiance(), msg.name(),
                msg.founder(), msg.serverTick(), msg.figures(), msg.rumors());
        // L'état social reçu avec le bourg : l'attitude et les demandes.
        TownClient.social(msg.bourgId(), msg.attitude() & 0xFF, requests(msg.requests()));
        // Les scènes des résidents.
        TownSceneClient.onSnapshot(msg.bourgId(), msg.scenes());
        // Les invités du bourg.
        TownClient.guests(msg.bourgId(), msg.guests());
        // Les informations de développement.
        TownDevClient.onInfo(msg.bourgId(), msg.dev());
    }

    /**
     * Les demandes arrivent en message à part, sans niveau de relation (-1).
     */
    public static void onRequests(BourgRequestsPacket msg) {
        if (msg == null) return;
        // TownClient.social receives the same converted list here as it does from a snapshot.
        TownClient.social(msg.bourgId(), -1, requests(msg.requests()));
    }

    /**
     * La réaction d'un résident : type, texte, joueur, entité et durée.
     */
    public static void onReact(BourgReactPacket msg) {
        if (msg == null) return;
        // The kind is masked to 0–255 in the same way as the snapshot radius.
        TownClient.react(msg.bourgId(), msg.figId(), msg.kind() & 0xFF,
                msg.text(), msg.playerName(), msg.entityId(), msg.durationTicks());
    }

    /** Les demandes reçues, en vues ; les entrées nulles sont ignorées. */
    private static java.util.List<TownClient.RequestView> requests(java.util.List<com.solvinix.network.town.Request> list) {
        // The result is never null: a null input list gives an empty list.
        java.util.List<TownClient.RequestView> out = new java.util.ArrayList<>();
        if (list == null) return out;
        for (var r : list) {
            if (r == null) continue;
            // TownClient.request may turn an entry down by returning null, and then it is left out
            // rather than added as a null.
            TownClient.RequestView v = TownClient.request(r.figId(), r.itemId(), r.count(), r.forVisitors());
            if (v != null) out.add(v);
        }
        return out;
    }

    public static void onTrips(BourgTripsPacket msg) {
        if (msg == null) return;
        TownClient.trips(msg.bourgId(), msg.serverTick(), msg.figures());
    }

    /**
     * Le bourg est oublié : chaque module client le retire.
     */
    public static void onForget(BourgForgetPacket msg) {
        if (msg == null) return;
        // Every module that is told here gets the same bourg id, with TownClient called last.
        TownSimNet.onForget(msg.bourgId());
        TownRivalClient.forget(msg.bourgId());
        TownGarrisonClient.forget(msg.bourgId());
        TownDevClient.forget(msg.bourgId());
        TownClient.forget(msg.bourgId());
    }

    /**
     * Le retour de la mesure, ignoré s'il n'a pas de porte.
     */
    public static void onProbe(BourgProbePacket msg) {
        // A probe without a door never reaches TownDevClient.
        if (msg == null || msg.door() == null) return;
        TownDevClient.onProbe(msg);
    }

    /**
     * Un résident salue le joueur.
     */
    public static void onGreet(com.solvinix.network.town.BourgGreetPacket msg) {
        if (msg == null) return;
        TownClient.greet(msg.bourgId(), msg.figId());
    }

    /**
     * Le plan d'un bourg ({@link BourgPlanPacket}) : carte du registre, couloir ou plan complet.
     */
    public static void onPlan(BourgPlanPacket msg) {
        if (msg == null) return;
        // La carte du registre.
        if (msg.kind() == 2) { TownRegisterClient.onMap(msg); return; }
        // Le couloir, avec ses bouts ; sinon le plan complet.
        if (msg.kind() == 1) TownPlanFx.showCorridor(msg.origin(), msg.radius() & 0xFF,
                msg.walkableBits(), TownTwinsClient.corridorEnds());
        else TownPlanFx.show(msg.origin(), msg.radius() & 0xFF,
                msg.walkableBits(), msg.places(), msg.stand16());
    }

    // Tampons réutilisés pour les marques de lettres, 32 au plus.
    private static final byte[] MARK_IDS = new byte[32];
    /**
     * Both buffers are static and shared across calls, so only the first n slots passed to
     * setMarks hold the current marks. Slots beyond n still hold values from an earlier packet.
     */
    private static final byte[] MARK_KINDS = new byte[32];

    /** Les marques de lettres d'un bourg, copiées dans les tampons. */
    public static void onLetterMarks(com.solvinix.network.town.BourgLetterMarksPacket msg) {
        if (msg == null) return;
        int n = 0;
        if (msg.marks() != null) for (var m : msg.marks()) {
            // A null mark takes no slot. Once 32 marks are stored the rest are skipped, though the
            // loop still runs to the end.
            if (m == null || n >= MARK_IDS.length) continue;
            MARK_IDS[n] = m.figId();
            MARK_KINDS[n] = m.kind();
            n++;
        }
        // The buffers are passed by reference together with the count, not copied.
        TownLetterClient.setMarks(msg.bourgId(), MARK_IDS, MARK_KINDS, n);
    }

    /**
     * Ouvre le registre, ou rafraîchit l'écran du même bourg s'il est déjà ouvert.
     */
    public static void onOpenScreen(com.solvinix.network.town.OpenBourgScreenPacket msg) {
        if (msg == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a local player no screen is touched.
        if (mc.player == null) return;

        // Le registre du même bourg est ouvert : on le recharge.
        if (mc.screen instanceof BourgRegisterScreen r && r.bourgId() == msg.bourgId()) {
            r.refresh(msg);
            return;
        }
        // L'écran du même bourg est ouvert : on le rafraîchit.
        if (mc.screen instanceof BourgScreen s && s.bourgId() == msg.bourgId()) {
            s.refresh(msg);
            return;
        }
        // Sinon, le registre ne s'ouvre que si le serveur le demande.
        if (msg.open()) {
            // The starting tab comes from TownRegisterClient.takeTab for this bourg, with 0 as the
            // second argument.
            mc.setScreen(new BourgRegisterScreen(msg,
                    TownRegisterClient.takeTab(msg.bourgId(), 0)));
        }
    }

    public static void onRegister(com.solvinix.network.town.BourgRegisterPacket msg) {
        if (msg == null) return;
        TownRegisterClient.onRegister(msg);
    }

    public static void onMine(com.solvinix.network.town.BourgMinePacket msg) {
        if (msg == null) return;
        TownRegisterClient.onMine(msg);
    }

    /** Les scènes des résidents. */
    public static void onScene(com.solvinix.network.town.BourgScenePacket msg) {
        if (msg == null) return;
        TownSceneClient.onScene(msg);
    }

    /**
     * Les invités du bourg.
     */
    public static void onGuests(com.solvinix.network.town.BourgGuestsPacket msg) {
        if (msg == null) return;
        TownClient.guests(msg.bourgId(), msg.guests());
    }

    /**
     * Le tableau du bourg : offres, rumeurs et lettres du joueur.
     */
    public static void onOpenBoard(com.solvinix.network.town.OpenBoardPacket msg) {
        if (msg == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Le paquet reçu, aplati dans les listes que l'écran montre.
        java.util.List<BourgBoardScreen.Offer> offers = new java.util.ArrayList<>();
        // A null list of offers, rumours or letters gives an empty list, and null entries are
        // dropped. dir8 is masked to 0–255.
        if (msg.offers() != null) for (var o : msg.offers())
            if (o != null) offers.add(new BourgBoardScreen.Offer(o.idx(),
                    o.from(), o.fromTrade(), o.toBourg(), o.toName(), o.toTrade(), o.dist(), o.dir8() & 0xFF, o.reward()));
        java.util.List<BourgBoardScreen.Rumour> rumours = new java.util.ArrayList<>();
        if (msg.rumors() != null) for (var r : msg.rumors())
            if (r != null) rumours.add(new BourgBoardScreen.Rumour(r.idx(),
                    r.place(), r.dist(), r.dir8() & 0xFF, r.reward(), r.taken()));
        java.util.List<BourgBoardScreen.Mine> mine = new java.util.ArrayList<>();
        if (msg.letters() != null) for (var l : msg.letters())
            if (l != null) mine.add(new BourgBoardScreen.Mine(l.toBourg(),
                    l.toName(), l.dist(), l.dir8() & 0xFF, l.crumpled()));
        // Negative counters are clamped to 0, so a todayGained of -3 is shown as 0. A null
        // description becomes the empty string.
        BourgBoardScreen.Data d =
                new BourgBoardScreen.Data(msg.bourgId(), msg.bourgName(),
                        offers, rumours, mine,
                        Math.max(0, msg.todayGained()), Math.max(0, msg.todayCap()),
                        Math.max(0, msg.delivered()), Math.max(0, msg.distinct()),
                        msg.description() == null ? "" : msg.description(),
                        msg.tags());
        // Un écran du même bourg est déjà là : on le recharge ; sinon le registre s'ouvre sur le tableau.
        if (mc.screen instanceof BourgRegisterScreen r && r.bourgId() == msg.bourgId()) {
            r.onBoard(d, false);
        } else if (mc.screen instanceof BourgBoardScreen b && b.bourgId() == msg.bourgId()) {
            b.refresh(d);
        } else {
            mc.setScreen(BourgRegisterScreen.fromBoard(d));
        }
    }

    /**
     * Les relations du bourg avec les autres ({@link TownRelationsClient}).
     */
    public static void onRelations(com.solvinix.network.town.BourgRelationsPacket msg) {
        if (msg == null) return;
        java.util.List<TownRelationsClient.Rel> out = new java.util.ArrayList<>();
        if (msg.relations() != null) for (var r : msg.relations()) {
            if (r == null) continue;
            // The last two fields of every Rel are filled with -1 here, as the packet carries
            // nothing for them.
            out.add(new TownRelationsClient.Rel(r.bourgId(), r.name(), r.owner(),
                    r.hearts(), r.points(), r.nextAt(), r.lastContact(),
                    r.canInvite(), r.inviteCooldownUntil(), r.inviteState(), -1, -1));
        }
        // netOpen comes from the packet, while the last argument is always 0L from this path.
        TownRelationsClient.setRelations(msg.bourgId(), out, msg.netOpen(), 0L);
    }

    /** L'état d'une joute, avec ses valeurs bornées. */
    public static void onJoute(BourgJoutePacket m) {
        if (m == null) return;
        // A missing round-kinds array becomes an empty array, so the Joute never holds null there.
        byte[] kinds = m.roundKinds() == null ? new byte[0] : m.roundKinds();
        // pctHost is clamped to 0..100 (130 gives 100, -5 gives 0) and viewerSide to 0..2. Scores
        // and support only lose negative values. yaw, w and d are masked to 0–255.
        TownRivalClient.onJoute(new TownRivalClient.Joute(
                m.bourgId(), m.jouteId(), m.state(),
                m.ax(), m.az(), m.ay(), m.yaw() & 0xFF, m.w() & 0xFF, m.d() & 0xFF,
                m.bx(), m.bz(),
                m.hostName(), m.guestName(),
                m.hostBg(), m.hostFg(), m.guestBg(), m.guestFg(),
                m.hostChampion(), m.guestChampion(),
                Math.max(0, m.scoreHost()), Math.max(0, m.scoreGuest()),
                m.round(), m.rounds(), kinds,
                Math.max(0, Math.min(100, m.pctHost())),
                Math.max(0, m.supportHost()), Math.max(0, m.supportGuest()),
                Math.max(0, Math.min(2, m.viewerSide())),
                m.nextTick(), m.line()));
    }

    /** Le mur des trophées, reçu à part. */
    public static void onTrophies(BourgTrophiesPacket m) {
        if (m == null) return;
        java.util.List<TownRivalClient.Trophy> out = new java.util.ArrayList<>();
        if (m.trophies() != null) for (var t : m.trophies()) {
            if (t == null) continue;
            out.add(new TownRivalClient.Trophy(t.kind(), t.otherName(),
                    t.otherBg(), t.otherFg(), t.line()));
        }
        // facing & 3 keeps the value in 0..3, so 5 becomes 1. The trophy list is copied into an
        // immutable list.
        TownRivalClient.onWall(new TownRivalClient.Wall(
                m.bourgId(), m.wx(), m.wy(), m.wz(), m.facing() & 3, java.util.List.copyOf(out)));
    }

    /**
     * La page des rivalités, reçue d'un bloc. Les listes repassent en immuables avant d'entrer dans
     * le client.
     */
    public static void onRivalry(BourgRivalryPacket m) {
        if (m == null) return;
        java.util.List<TownRivalClient.VigorLine> vig = new java.util.ArrayList<>();
        if (m.vigor() != null) for (var l : m.vigor()) {
            if (l == null) continue;
            vig.add(new TownRivalClient.VigorLine(l.label(), l.pts(), l.tip()));
        }
        java.util.List<TownRivalClient.ChampionChoice> ch = new java.util.ArrayList<>();
        if (m.champions() != null) for (var c : m.champions()) {
            if (c == null) continue;
            // The champion figure id is masked to 0–255.
            ch.add(new TownRivalClient.ChampionChoice(c.figId() & 0xFF, c.label()));
        }
        java.util.List<TownRivalClient.RivalryView> rv = new java.util.ArrayList<>();
        if (m.rivals() != null) for (var r : m.rivals()) {
            if (r == null) continue;
            // Rivalry level and friendship are clamped to 0..5, so a level of 7 is shown as 5.
            rv.add(new TownRivalClient.RivalryView(
                    r.other(), r.otherBourg(), r.otherOwner(), r.bg(), r.fg(),
                    Math.max(0, Math.min(5, r.level())), r.pts(), r.nextAt(),
                    r.winsMe(), r.winsThem(), r.skMe(), r.skThem(),
                    r.streak(), r.fanion(), r.fanionLine(), r.nextJouteAt(),
                    r.canRevanche(), Math.max(0, Math.min(5, r.friendship())), r.ranked()));
        }
        java.util.List<TownRivalClient.ProposalView> pv = new java.util.ArrayList<>();
        if (m.proposals() != null) for (var p : m.proposals()) {
            if (p == null) continue;
            pv.add(new TownRivalClient.ProposalView(p.kind(),
                    p.other(), p.otherBourg(), p.otherOwner(), p.bg(), p.fg(), p.at(),
                    p.expires(), p.jouteId(), p.atHome()));
        }
        java.util.List<TownRivalClient.JouteView> jv = new java.util.ArrayList<>();
        if (m.joutes() != null) for (var j : m.joutes()) {
            if (j == null) continue;
            jv.add(new TownRivalClient.JouteView(j.id(),
                    j.hostBourg(), j.guestBourg(),
                    j.hbg(), j.hfg(), j.gbg(), j.gfg(), j.at(), j.state(), j.line()));
        }
        java.util.List<TownRivalClient.CandidateView> cv = new java.util.ArrayList<>();
        if (m.candidates() != null) for (var c : m.candidates()) {
            if (c == null) continue;
            // Candidate friendship uses the same 0..5 bound as rivalries.
            cv.add(new TownRivalClient.CandidateView(
                    c.bourgId(), c.name(), c.owner(), c.bg(), c.fg(),
                    c.dist(), c.dir(), Math.max(0, Math.min(5, c.friendship())), c.state()));
        }
        // A null palmares becomes an empty immutable list instead of failing in List.copyOf.
        TownRivalClient.onPage(new TownRivalClient.Page(
                m.bourgId(), m.viewerIsOwner(), m.vigueur(), java.util.List.copyOf(vig),
                m.champion(), java.util.List.copyOf(ch),
                java.util.List.copyOf(rv), java.util.List.copyOf(pv),
                java.util.List.copyOf(jv), java.util.List.copyOf(cv),
                m.palmares() == null ? java.util.List.of() : java.util.List.copyOf(m.palmares()),
                m.arenaLine(), m.notice(), m.flags()));
    }

    /** L'invitation de visite s'affiche, ou s'éteint une fois expirée. */
    public static void onInvite(BourgInvitePacket msg) {
        if (msg == null) return;
        // Expirée : on retire l'invitation affichée si c'est la même.
        if (msg.expiresAt() <= System.currentTimeMillis()) {
            com.solvinix.client.town.TownRelationsClient.Invite cur =
                    com.solvinix.client.town.TownRelationsClient.invite();
            // Only an invitation with the same from and to bourg ids is cleared, so an expired
            // notice cannot remove a newer invitation from another bourg.
            if (cur != null && cur.fromBourgId() == msg.fromBourgId()
                    && cur.toBourgId() == msg.toBourgId()) {
                com.solvinix.client.town.TownRelationsClient.setInvite(null);
            }
            return;
        }
        String owner = msg.fromOwner() == null ? "" : msg.fromOwner();
        // With an empty owner and toName "Rivebourg", detail reads "Propose une visite a Rivebourg
        // · " followed by the hearts text. A null or empty toName drops the " a …" part.
        String detail = (owner.isEmpty() ? "Propose une visite" : owner + " propose une visite")
                + (msg.toName() == null || msg.toName().isEmpty() ? "" : " a " + msg.toName())
                + " \u00b7 " + com.solvinix.client.town.TownRelationsClient.hearts(msg.hearts());
        // Setting a new invitation replaces whatever one was shown before.
        com.solvinix.client.town.TownRelationsClient.setInvite(
                new com.solvinix.client.town.TownRelationsClient.Invite(
                        msg.fromBourgId(), msg.toBourgId(), msg.fromName(), owner,
                        detail, msg.expiresAt()));
    }
}
