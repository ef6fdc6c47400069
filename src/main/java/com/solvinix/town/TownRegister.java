/*
 * Builds the village register sent to players who hold a role on a village, builds the short "my
 * villages" list, and handles the action packets coming back from the management menu. The list
 * and register packets are assembled from the village object and from the development, journal,
 * council and event helpers, and each is then sent to one player. The three static maps are shared
 * throughout the class: per-player timestamps used as anti-spam gates, each kept separately so
 * that a map request, a mark-as-read and ordinary actions do not block one another.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.network.town.BourgMinePacket;
import com.solvinix.network.town.BourgRegisterActionPacket;
import com.solvinix.network.town.BourgRegisterPacket;
import com.solvinix.network.town.TownDevInfo;
import com.solvinix.network.town.TownFigure;
import com.solvinix.town.sim.DevRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Registre du village : paquets du menu de gestion et actions associees. */
public final class TownRegister {
    private TownRegister() {}

    /**
     * Timestamp shared by the list refresh (gap 10) and every ordinary action (gap 4), so a
     * refresh also delays the next button press.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /**
     * Separate gate for plan requests, so asking for the plan never blocks the menu buttons.
     */
    private static final Map<UUID, Long> LAST_MAP = new HashMap<>();

    /** Rayon minimal pour etre considere pres du village. */
    private static final double NEAR = 48;
    /** Anti-spam : intervalle minimal entre deux cartes. */
    private static final long MAP_GAP = 100;
    /** Anti-spam du marquage du journal comme lu. */
    private static final Map<UUID, Long> LAST_SEEN = new HashMap<>();

    /**
     * Uses the village radius, but never less than NEAR. A village of radius 30 therefore counts
     * as near within 48 blocks, while one of radius 60 uses 60. The distance comes from b.dist2 on
     * X and Z only and is compared with r squared.
     */
    static boolean near(ServerPlayer p, Bourg b) {
        double r = Math.max(NEAR, b.radius);
        return TownService.sameDim(p, b) && b.dist2(p.getX(), p.getZ()) <= r * r;
    }

    /**
     * The checks run in order, so an editor gets 2 even when also a council member or staff, and a
     * staff member who is a council member gets 1. Code 3 is reached only by staff with no other
     * right on the village.
     */
    static byte role(ServerPlayer p, Bourg b) {
        if (TownService.canEdit(p, b)) return 2;
        if (TownCouncil.isEchevin(b, p.getUUID())) return 1;
        if (TownService.isStaff(p)) return 3;
        return 0;
    }

    /** Envoie le registre si le joueur a un droit dessus. */
    static void send(ServerPlayer p, Bourg b) {
        // Players with role 0 receive nothing, so the register never leaks to outsiders.
        byte role = role(p, b);
        if (role == 0) return;
        PacketDistributor.sendToPlayer(p, build(p, b, role));
    }

    private static BourgRegisterPacket build(ServerPlayer p, Bourg b, byte role) {
        boolean dev = TownDev.active(b);
        // When development is off, the settled count comes from TownPool.effective, and capacity,
        // cap and tier fall back to 0 or empty.
        int settled = dev ? b.settled : TownPool.effective(b);
        int capacity = dev ? TownDev.capacity(b) : 0;
        int cap = dev ? TownDev.cap(b) : 0;
        // The tier is clamped into the name table. With 5 names, a tier of 9 shows index 4 and a
        // negative tier shows index 0.
        String tier = dev ? DevRules.TIER_NAMES[Math.max(0,
                Math.min(DevRules.TIER_NAMES.length - 1, TownCamp.tier(b)))] : "";
        // Le rythme du jour : arrivees du jour du village sur la limite de la config.
        String rhythm = "";
        // The day counter only counts if it was stamped with today's epoch day in the server's
        // default zone; a stale key shows 0, giving for example "0 / 5 aujourd'hui".
        if (dev && Ranks.getConfig() != null) {
            long today = java.time.LocalDate.now().toEpochDay();
            rhythm = (b.devDayKey == today ? b.devDayN : 0)
                    + " / " + Ranks.getConfig().getTownDevArrivalsPerDay() + " aujourd'hui";
        }
        TownDevInfo info = dev ? TownDev.info(b) : TownDevInfo.NONE;
        // Only the first candidate is shown as the one waiting at the village edge.
        TownDevInfo.Candidate wait = info.candidates().isEmpty() ? null : info.candidates().get(0);

        var ech = new java.util.ArrayList<BourgRegisterPacket.Member>(2);
        for (TownCouncil.Member m : TownCouncil.of(b.id)) {
            ech.add(new BourgRegisterPacket.Member(m.id(), m.name()));
        }
        var houses = new java.util.ArrayList<BourgRegisterPacket.House>();
        for (Bourg.DevHouse h : b.devHouses) {
            // The packet carries at most 32 houses; later ones are dropped.
            if (houses.size() >= 32) break;
            // State 2 means valid, 1 means firstOk is positive but the house is not yet valid, and
            // 0 means neither.
            byte st = h.valid ? (byte) 2 : h.firstOk > 0 ? (byte) 1 : (byte) 0;
            houses.add(new BourgRegisterPacket.House(h.minX, h.minZ, h.maxX, h.maxZ,
                    (byte) Math.min(127, Math.max(0, h.cap)), st,
                    new net.minecraft.core.BlockPos(h.doorX, h.doorY, h.doorZ)));
        }
        var lines = new java.util.ArrayList<BourgRegisterPacket.Line>(3);
        // The tutorial step indexes the title and hint tables, so only steps 0 to 3 produce a
        // kind-0 line.
        if (dev && b.devTuto >= 0 && b.devTuto < 4) {
            lines.add(new BourgRegisterPacket.Line((byte) 0,
                    "\u00ab " + DevRules.REQ_TITLES[b.devTuto] + " \u00bb", DevRules.REQ_HINTS[b.devTuto],
                    (byte) BuildGuide.foundingTarget(b.devTuto)));
        }
        // -1 stands for no current works; BuildingRules.known decides whether the index may be
        // used on REQUESTS and HINTS.
        int special = info.works() == null ? -1 : (int) info.works().request();
        if (BuildingRules.known(special)) {
            lines.add(new BourgRegisterPacket.Line((byte) 3,
                    "\u00ab " + BuildingRules.REQUESTS[special] + " \u00bb",
                    BuildingRules.HINTS[special], (byte) special));
        }
        if (wait != null) {
            lines.add(new BourgRegisterPacket.Line((byte) 1,
                    "\u00ab " + wait.text() + " \u00bb",
                    TownFigure.metierName(wait.trade()) + " \u00b7 attend au bord du village", (byte) -2));
        }
        // The bed request appears only when every bed is taken (settled at or above capacity) and
        // the village is still below its cap. For example, 6 settled with capacity 6 and cap 10
        // shows "6 / 6 places".
        if (dev && settled >= capacity && settled < cap) {
            lines.add(new BourgRegisterPacket.Line((byte) 2,
                    "\u00ab Il nous faut une maison avec un lit. \u00bb",
                    "plus de lit libre : " + settled + " / " + capacity + " places", (byte) 100));
        }
        // Atelier libre : batiments offerts puis sites de base.
        if (dev && TownDev.freeWorkshop(b)) freeLines(b, lines);

        TownJournal.Rec rec = TownJournal.peek(b.id);
        var journal = new java.util.ArrayList<BourgRegisterPacket.Entry>();
        var inaugs = new java.util.ArrayList<BourgRegisterPacket.Inaug>(2);
        if (rec != null) {
            // Walks the journal backwards, so the newest entry comes first, and stops at 14
            // entries.
            for (int i = rec.lines.size() - 1; i >= 0 && journal.size() < 14; i--) {
                TownJournal.Line l = rec.lines.get(i);
                journal.add(new BourgRegisterPacket.Entry(l.glyph(), l.text(), l.at()));
            }
            for (TownJournal.Inaug i : rec.inaugs) {
                // Only inaugurations not yet held are listed, at most 4.
                if (!i.done && inaugs.size() < 4) {
                    inaugs.add(new BourgRegisterPacket.Inaug(i.key, i.label, i.at));
                }
            }
        }
        boolean collect = TownService.canCollect(p, b);
        // Counts are clamped into the short range. The donation count is sent only to players
        // allowed to collect, and everyone else gets 0.
        return new BourgRegisterPacket(b.id, role, near(p, b),
                TownInauguration.canHoldNow(p, b), tier,
                (short) clampS(settled), (short) clampS(capacity), (short) clampS(cap), rhythm,
                wait == null ? "" : wait.text(), wait == null ? (byte) -1 : wait.trade(),
                ech, houses, lines, journal, upcoming(b), inaugs,
                (short) clampS(TownJournal.unread(p.getUUID(), b.id)),
                (short) clampS(TownJournal.helped(b.id)),
                TownJournal.title(b.id),
                b.pos(), (byte) Math.min(127, b.radius),
                (short) (collect ? clampS(b.donationCount()) : 0),
                dev ? TownGrow.of(b, info) : com.solvinix.network.town.TownGrowInfo.NONE);
    }

    /** Lignes d'atelier libre : batiments offerts sans doublon, puis sites de
     *  base ; 24 lignes au plus. */
    private static void freeLines(Bourg b, java.util.List<BourgRegisterPacket.Line> lines) {
        // Each offered building becomes a kind-3 line unless a kind-3 line with the same verify
        // code already exists. This keeps the special request from appearing twice.
        for (int t : BuildingRules.freeOffers(TownSpecials.validMask(b))) {
            if (lines.size() >= 24) return;
            boolean dup = false;
            for (BourgRegisterPacket.Line l : lines) dup |= l.kind() == 3 && l.verify() == t;
            if (dup) continue;
            lines.add(new BourgRegisterPacket.Line((byte) 3,
                    "\u00ab " + BuildingRules.TITLES[t] + " \u00bb (atelier libre)",
                    BuildingRules.HINTS[t], (byte) t));
        }
        // Each row holds a label, a guide entry and the code sent as verify. The house site reuses
        // 100, the same code as the bed request line.
        Object[][] sites = {
                {"\u00ab Maison \u00bb (atelier libre)", BuildGuide.get(2), 100},
                {"\u00ab Champ \u00bb (atelier libre)", BuildGuide.get(0), 101},
                {"\u00ab Enclos \u00bb (atelier libre)", BuildGuide.get(1), 102},
                {"\u00ab Mine \u00bb (atelier libre)", BuildGuide.get(18), -2},
        };
        for (Object[] st : sites) {
            if (lines.size() >= 24) return;
            BuildGuide.Entry e = (BuildGuide.Entry) st[1];
            // A missing guide entry gives an empty hint rather than failing.
            lines.add(new BourgRegisterPacket.Line((byte) 3, (String) st[0],
                    e == null ? "" : e.chatLine(), (byte) ((Integer) st[2]).intValue()));
        }
    }

    /** Evenements programmes du village (annonces ou en cours), les 4 plus proches. */
    private static java.util.List<BourgRegisterPacket.Entry> upcoming(Bourg b) {
        // With no event registry, the register simply shows no upcoming events.
        EventRegistry reg = Ranks.getEvents();
        if (reg == null) return java.util.List.of();
        var found = new java.util.ArrayList<GameEvent>(2);
        for (GameEvent e : reg.all()) {
            // Keeps only scheduled events of this village that are announced or running; finished
            // or other types are skipped.
            if (e.villageId == b.id && e.type == GameEvent.Type.SCHEDULED
                    && (e.state == GameEvent.State.ANNOUNCED || e.state == GameEvent.State.ACTIVE)) {
                found.add(e);
            }
        }
        // Sorting by start time before the cut keeps the 4 soonest events.
        found.sort((x, y) -> Long.compare(x.startAt, y.startAt));
        var out = new java.util.ArrayList<BourgRegisterPacket.Entry>(Math.min(4, found.size()));
        for (GameEvent e : found) {
            if (out.size() >= 4) break;
            // Events with a ritual get a different glyph than plain ones.
            String glyph = e.ritual == null || e.ritual.isEmpty() ? "\u2726" : "\u266a";
            out.add(new BourgRegisterPacket.Entry(glyph,
                    e.title == null ? "?" : e.title, e.startAt));
        }
        return out;
    }

    /**
     * Fits a count into a non-negative short. For example, 40000 becomes 32767 and -5 becomes 0.
     */
    private static int clampS(int v) {
        return Math.max(0, Math.min(Short.MAX_VALUE, v));
    }

    /** Les villages du joueur — les siens ou que l'echevin prend en charge. */
    static void sendMine(ServerPlayer p, boolean full) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || p == null) return;
        var out = new java.util.ArrayList<BourgMinePacket.Entry>(2);
        for (Bourg b : reg.all()) {
            // At most 8 villages are listed, in registry order, so later villages are dropped.
            if (out.size() >= 8) break;
            if (!TownService.canManage(p, b)) continue;
            // Passing canManage is not enough for a village without a team: the player must also
            // be its founder or a council member.
            if (b.team == null && !p.getUUID().equals(b.founder)
                    && !TownCouncil.isEchevin(b, p.getUUID())) continue;
            boolean dev = TownDev.active(b);
            String tier = dev ? DevRules.TIER_NAMES[Math.max(0,
                    Math.min(DevRules.TIER_NAMES.length - 1, TownCamp.tier(b)))] : "Village";
            String state = "";
            if (dev) {
                TownDevInfo info = TownDev.info(b);
                if (!info.candidates().isEmpty()) {
                    state = "attend : une place de " + TownFigure.metierName(info.candidates().get(0).trade());
                } else if (b.devTuto >= 0 && b.devTuto < 4) {
                    state = DevRules.REQ_TITLES[b.devTuto];
                }
            }
            TownJournal.Rec rec = TownJournal.peek(b.id);
            String last = rec != null && !rec.lines.isEmpty()
                    ? rec.lines.get(rec.lines.size() - 1).text() : "";
            // Anyone in the list who cannot edit is shown as role 1.
            byte role = TownService.canEdit(p, b) ? (byte) 2 : (byte) 1;
            String reserve = TownProduction.summaryLine(b);
            out.add(new BourgMinePacket.Entry(b.id, b.name, b.dim, b.pos(), role, tier,
                    (short) clampS(dev ? b.settled : TownPool.effective(b)),
                    (short) clampS(dev ? TownDev.capacity(b) : 0),
                    (short) clampS(TownJournal.unread(p.getUUID(), b.id)),
                    state, last, reserve == null ? "" : reserve));
        }
        // The full flag is passed through unchanged; handle sets it only for the explicit refresh
        // action.
        PacketDistributor.sendToPlayer(p, new BourgMinePacket(full, out));
    }

    /** Rafraichit la liste des villages chez les gestionnaires connectes des
     *  villages modifies. */
    static void pushNotices(net.minecraft.server.MinecraftServer server,
                            java.util.Set<Integer> changed) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || server == null) return;
        // The linked set removes duplicates, so a player managing several changed villages gets
        // one list packet, not one per village.
        java.util.Set<ServerPlayer> to = new java.util.LinkedHashSet<>();
        for (int id : changed) {
            Bourg b = reg.get(id);
            if (b != null) to.addAll(TownJournal.managers(server, b));
        }
        for (ServerPlayer p : to) sendMine(p, false);
    }

    /** Destinataires d'un evenement de village : gestionnaires connectes du
     *  village et abonnes en ligne, sans doublon. */
    public static java.util.List<ServerPlayer> villageAudience(
            net.minecraft.server.MinecraftServer server, GameEvent e) {
        // A null server or event gives an empty list. Offline subscribers are skipped, because
        // getPlayer returns null for them.
        java.util.Set<ServerPlayer> out = new java.util.LinkedHashSet<>();
        if (server == null || e == null) return new java.util.ArrayList<>(out);
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg == null ? null : reg.get(e.villageId);
        if (b != null) out.addAll(TownJournal.managers(server, b));
        for (java.util.UUID u : e.subscribers.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) out.add(p);
        }
        return new java.util.ArrayList<>(out);
    }

    /**
     * Actions 3, 2 and 8 are dispatched before the shared gap of 4 is checked; each has its own
     * gate or permission check. Unknown action codes fall through to the empty default.
     */
    public static void handle(ServerPlayer p, BourgRegisterActionPacket msg) {
        BourgRegistry reg = BourgRegistry.get();
        if (p == null || msg == null || reg == null) return;
        long now = TownService.now();
        // The list refresh does not depend on a village, so it returns before the village lookup.
        if (msg.action() == 3) {
            if (cooldown(LAST, p, now, 10)) sendMine(p, true);
            return;
        }
        Bourg b = reg.get(msg.bourgId());
        if (b == null) return;
        if (msg.action() == 2) {
            // The plan request checks its own permissions and gate inside map.
            map(p, b, now);
            return;
        }
        boolean manage = TownService.canManage(p, b);
        boolean staff = TownService.isStaff(p);
        // Marque le journal du village comme lu.
        if (msg.action() == 8) {
            // Only managers can mark the journal as read; the reply refreshes both the list, with
            // its unread count, and the register.
            if (manage && cooldown(LAST_SEEN, p, now, 20)) {
                TownJournal.seen(p.getUUID(), b.id);
                sendMine(p, false);
                send(p, b);
            }
            return;
        }
        // An action arriving within the gap is dropped silently, with no message.
        if (!cooldown(LAST, p, now, 4)) return;
        switch (msg.action()) {
            case 0, 1 -> {
                if (manage || staff) TownService.openScreen(p, b);
            }
            case 4 -> echevinAdd(p, b, msg.text());
            case 5 -> echevinRemove(p, b, msg.text());
            case 6,
                    7 -> {
                if (!manage) {
                    tell(p, "Seuls le proprietaire et ses echevins inaugurent les batiments du village.",
                            ChatFormatting.RED);
                    return;
                }
                long key;
                try {
                    // A key that is not a number ends the action silently, with no refresh.
                    key = Long.parseLong(msg.text().trim());
                } catch (NumberFormatException e) {
                    return;
                }
                // Action 6 holds the inauguration now, and action 7 schedules it at msg.arg(). A
                // null return means the request was accepted.
                String refusal = msg.action() == 6
                        ? TownInauguration.holdNow(p, b, key)
                        : TownInauguration.schedule(p, b, key, msg.arg());
                if (refusal != null) {
                    tell(p, refusal, ChatFormatting.RED);
                } else if (msg.action() == 7) {
                    // Wedding keys only change the wording of the confirmation.
                    boolean wed = TownWeddings.weddingKey(key);
                    tell(p, (wed ? "Noce programmee le "
                            : "Inauguration programmee le ") + TownInauguration.when(msg.arg())
                            + " : la carte est dans l'Agenda.", ChatFormatting.GREEN);
                }
                // The register is resent whether the request was refused or accepted, so the menu
                // reflects the current state.
                send(p, b); // rafraichir le registre
            }
            case 9 -> {
                // A plain refresh request, open to managers and staff.
                if (!manage && !staff) return;
                send(p, b);
            }
            default -> {}
        }
    }

    /** Anti-spam par joueur : refuse une action venue moins de [gap] apres la precedente. */
    private static boolean cooldown(Map<UUID, Long> map, ServerPlayer p, long now, long gap) {
        // The timestamp is stored only when the action is accepted, so repeated clicks do not push
        // the next allowed time further back. With a gap of 4 and a last action at 100: at 102 it
        // is refused, and at 104 it is accepted and 104 is stored. A negative difference, with now
        // before last, is accepted.
        Long last = map.get(p.getUUID());
        if (last != null && now - last >= 0 && now - last < gap) return false;
        // Once more than 512 players are recorded, the whole map is cleared, which resets every
        // player's gate at once.
        if (map.size() > 512) map.clear(); // purge grossiere
        map.put(p.getUUID(), now);
        return true;
    }

    /** Envoie le plan du village (cases praticables et emplacements) aux
     *  gestionnaires et au staff. */
    private static void map(ServerPlayer p, Bourg b, long now) {
        // Permission is checked first, so a refused player does not consume a gate slot. The
        // client-sim and grid checks come after the gate, so those requests do use a slot.
        if (!TownService.canManage(p, b) && !TownService.isStaff(p)) return;
        if (!cooldown(LAST_MAP, p, now, MAP_GAP)) return;
        if (b.clientSim()) return; // simulation cote client : pas de plan serveur
        TownState s = TownService.state(b.id);
        if (s == null || !s.grid.built) return;
        // The radius is cast to a byte, and the last array is sent empty.
        var pkt = new com.solvinix.network.town.BourgPlanPacket(b.id, b.pos(),
                (byte) b.radius, s.grid.walkBits(), (byte) 2, s.grid.planPlaces(),
                new int[0]);
        PacketDistributor.sendToPlayer(p, pkt);
    }

    // ---------- Echevins ----------

    private static void echevinAdd(ServerPlayer p, Bourg b, String name) {
        // Only the owner, as judged by canEdit, appoints council members; managers who are not
        // owners are refused.
        if (!TownService.canEdit(p, b)) {
            tell(p, "Seul le proprietaire du village nomme ses echevins.", ChatFormatting.RED);
            return;
        }
        String n = name == null ? "" : name.trim();
        // Accepts 1 to 16 letters, digits or underscores before any lookup.
        if (n.isEmpty() || n.length() > 16 || !n.matches("[A-Za-z0-9_]+")) {
            tell(p, "Nom de joueur invalide.", ChatFormatting.RED);
            return;
        }
        // En ligne : UUID exact. Hors ligne : la base garde le dernier nom vu
        // (PlayerRankData).
        MinecraftServer server = TownService.server();
        if (server == null) return;
        // An online player gives an exact UUID and display name. Otherwise the loaded database
        // records are searched for the first name that matches ignoring case, and the stored
        // spelling is used.
        ServerPlayer target = server.getPlayerList().getPlayerByName(n);
        UUID id = target != null ? target.getUUID() : null;
        String shown = target != null ? target.getGameProfile().getName() : n;
        if (id == null) {
            RanksDatabase db = Ranks.getDatabase();
            if (db != null) for (PlayerRankData d : db.getAllLoaded()) {
                if (d.getPlayerName() != null && d.getPlayerName().equalsIgnoreCase(n)
                        && d.getPlayerUuid() != null) {
                    id = d.getPlayerUuid();
                    shown = d.getPlayerName();
                    break;
                }
            }
        }
        if (id == null) {
            tell(p, "Joueur inconnu : \u00ab " + n + " \u00bb (il doit s'etre deja connecte).", ChatFormatting.RED);
            return;
        }
        // A non-null result is the refusal text shown to the owner, followed by a register
        // refresh.
        String refusal = TownCouncil.appoint(b, id, shown);
        if (refusal != null) {
            tell(p, refusal, ChatFormatting.RED);
            send(p, b);
            return;
        }
        TownJournal.add(b, "\u270e", shown + " est nomme echevin");
        tell(p, shown + " est maintenant echevin de \u00ab " + b.name + " \u00bb : Projets, inspections, description.",
                ChatFormatting.GREEN);
        // Only an online appointee gets the toast and a refreshed village list.
        if (target != null) {
            RanksPopups.toast(target, RanksPopups.glyphIcon("\u270e", 0xC9A227),
                    Component.literal("Echevin de \u00ab " + b.name + " \u00bb"),
                    Component.literal(p.getGameProfile().getName()
                            + " t'a nomme : clic droit sur le mat").withStyle(ChatFormatting.GRAY),
                    0xC9A227);
            sendMine(target, false);
        }
        Ranks.LOGGER.info("[bourg] {} named {} echevin of bourg #{}",
                p.getGameProfile().getName(), shown, b.id);
        send(p, b);
    }

    private static void echevinRemove(ServerPlayer p, Bourg b, String idHex) {
        if (!TownService.canEdit(p, b)) {
            tell(p, "Seul le proprietaire du village retire ses echevins.", ChatFormatting.RED);
            return;
        }
        // An unparseable id, or a player who is not on the council, ends with a plain register
        // refresh and no message.
        UUID who = TownCouncil.parseId(idHex);
        TownCouncil.Member m = who == null ? null : TownCouncil.dismiss(b, who);
        if (m == null) { send(p, b); return; }
        TownJournal.add(b, "\u270e", m.name() + " n'est plus echevin");
        tell(p, m.name() + " n'est plus echevin de \u00ab " + b.name + " \u00bb.", ChatFormatting.YELLOW);
        MinecraftServer server = TownService.server();
        // If the server is unavailable, the dismissed member is simply not notified.
        ServerPlayer target = server == null ? null : server.getPlayerList().getPlayer(m.id());
        if (target != null) sendMine(target, false);
        Ranks.LOGGER.info("[bourg] {} removed echevin {} of bourg #{}",
                p.getGameProfile().getName(), m.name(), b.id);
        send(p, b);
    }

    private static void tell(ServerPlayer p, String text, ChatFormatting color) {
        // Every message gets a gold "[Village]" prefix, with the text in the colour given.
        p.sendSystemMessage(Component.literal("[Village] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(color)));
    }
}
