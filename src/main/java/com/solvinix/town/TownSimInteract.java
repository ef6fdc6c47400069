package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.network.SyncValidationInfoPacket;
import com.solvinix.network.town.BourgReactPacket;
import com.solvinix.network.town.BourgRequestsPacket;
import com.solvinix.network.town.Intent;
import com.solvinix.network.town.Request;
import com.solvinix.network.town.TownFigure;
import com.solvinix.promotion.PeerValidationService;
import com.solvinix.town.sim.SimEnv;
import com.solvinix.town.sim.SimHash;
import com.solvinix.town.sim.TownRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Interactions des joueurs avec les habitants simules cote client : dons,
 * coups, demandes des habitants et accueil. Le serveur verifie que la
 * position annoncee par le client est vraisemblable.
 */
final class TownSimInteract {
    /** Tolerance de base sur la position de l'habitant, en blocs. */
    private static final double TOL = 3.5;
    /** Marge de retard client et reseau, en ticks. */
    private static final int SLACK_TICKS = 40;
    /** Vitesse de course des gardes appeles. */
    private static final int GUARD_SPEED = 11;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TownSimInteract() {}

    private static final Random RND = new Random();

    private static double d2(double ax, double az, double bx, double bz) {
        double dx = ax - bx, dz = az - bz;
        return dx * dx + dz * dz;
    }

    /**
     * La position annoncee doit etre une trace plausible de l'itineraire que
     * le client a recu pour cet habitant, a ce tick : proche du joueur, dans
     * le bourg, et compatible avec le depart et l'arrivee de l'intent en cours
     * selon la vitesse de l'habitant, avec une marge de retard.
     */
    static boolean plausible(SimBourg s, SimBourg.SimFig f, ServerPlayer p, double x, double z, long now, double reach) {
        if (!Double.isFinite(x) || !Double.isFinite(z)) {
            return false;
        }
        // Loin du bourg : aucun habitant n'y vit.
        if (d2(x, z, s.ox + 0.5, s.oz + 0.5) > (s.r + 8.0) * (s.r + 8.0)) {
            return false;
        }
        // Joueur trop bas ou trop haut par rapport au bourg.
        if (p.getY() < s.yMin - 4 || p.getY() > s.yMax + 8) {
            return false;
        }
        // Le joueur doit etre a portee de la position annoncee.
        double pr = reach + 0.5;
        if (d2(p.getX(), p.getZ(), x, z) > pr * pr) {
            return false;
        }
        Intent c = f.cur;
        if (c == null) {
            return false;
        }
        double tx = s.ox + c.dx() + 0.5, tz = s.oz + c.dz() + 0.5;
        double fx = f.fx + 0.5, fz = f.fz + 0.5;
        // The low byte of speed is taken as hundredths of a block per tick, at least 1, with a 30%
        // margin. For example, speed 11 gives 0.11 × 1.3 = 0.143 blocks per tick.
        double v = Math.max(1, c.speed() & 0xFF) / 100.0 * 1.3;
        switch (c.kind()) {
            case 0:
                // Seulement juste apres le depart, pres du point de depart.
                return now <= c.depart() + 20 && d2(x, z, fx, fz) <= sq(TOL + v * 40);
            case 4:
                // Plus d'interaction une fois l'activite terminee.
                if (now > c.actEnd() + 20) {
                    return false;
                }
                break;
            default:
                break;
        }
        // Marge a l'arrivee : elargie pour le genre 2 ou un anneau, et pour le genre 3.
        double tol = TOL + (c.kind() == 2 || c.ring() >= 0 ? 2 : 0)
                + (c.kind() == 3 ? 4 : 0);
        // Before departure only a fixed 5.5-block radius around the start is allowed.
        if (now < c.depart()) {
            // Avant le depart, l'habitant est encore a son point de depart.
            return d2(x, z, fx, fz) <= sq(5.5);
        }
        // Place apparente de l'habitant selon l'itineraire projete, plus une marge de retard.
        long walked = now - c.depart() + SLACK_TICKS;
        long left = Math.max(0, c.depart() + f.travel - now) + SLACK_TICKS;
        boolean fromOk = d2(x, z, fx, fz) <= sq(v * walked + TOL);
        boolean toOk = d2(x, z, tx, tz) <= sq(v * left + tol);
        if (fromOk && toOk) {
            return true;
        }
        // Arrive sur place : la position doit etre a portee de la cible.
        return d2(x, z, tx, tz) <= tol * tol;
    }

    private static double sq(double v) {
        return v * v;
    }

    private static SimBourg ready(Bourg b, ServerPlayer p) {
        SimBourg s = TownSimServer.get(b.id);
        if (s == null || s.b != b || !s.figsLive || !TownService.sameDim(p, b)) {
            return null;
        }
        return s;
    }

    private static SimBourg.SimFig fig(SimBourg s, int figId) {
        // The byte id is read as unsigned, 0 to 255; ids past the array end give null.
        int id = figId & 0xFF;
        return id < s.figs.length ? s.figs[id] : null;
    }

    /** Don de l'item demande par un habitant. */
    static void give(ServerPlayer p, Bourg b, byte figId, double x, double z, long now) {
        SimBourg s = ready(b, p);
        if (s == null) {
            return;
        }
        SimBourg.SimFig f = fig(s, figId);
        TownRequests.Req req = null;
        for (TownRequests.Req r : s.requests) {
            if (r.figId == figId) {
                req = r;
                break;
            }
        }
        if (f != null && TownFigure.isGuest(f.id)) {
            TownRequests.tell(p, "« Merci, mais je ne suis que de passage... »", ChatFormatting.GRAY);
            return;
        }
        if (f == null || req == null) {
            TownRequests.tell(p, "Cet habitant n'a plus besoin de rien.", ChatFormatting.GRAY);
            return;
        }
        boolean own = TownRequests.ownVillage(b, p);
        if (!plausible(s, f, p, x, z, now, 5.0)) {
            TownRequests.tell(p, "Il ne t'entend pas : approche-toi de l'habitant pour lui donner.", ChatFormatting.GRAY);
            Ranks.LOGGER.debug("[bourg] gift refused (position) {} -> #{} fig {} at {} {}",
                    p.getGameProfile().getName(), b.id, figId, x, z);
            return;
        }
        ItemStack hand = p.getMainHandItem();
        if (hand.isEmpty() || hand.getItem() != req.item || hand.getCount() < req.count) {
            TownRequests.tell(p, "Il lui faut " + req.count + " ", ChatFormatting.GRAY,
                    req.item, " en main.");
            return;
        }
        // The gift is a copy taken before the hand shrinks. If the donation box refuses it, the
        // player's stack is left untouched.
        ItemStack gift = hand.copyWithCount(req.count);
        // Hors de son propre village, le don va dans la boite a dons du bourg :
        // refuse si elle est pleine.
        if (!own && !b.donate(gift)) {
            TownRequests.tell(p, "La boite a dons est pleine.", ChatFormatting.RED);
            return;
        }
        // The hand shrinks only after every check and the donation have passed, so a refused gift
        // costs the player nothing.
        hand.shrink(req.count);
        s.requests.remove(req);
        long nowMs = System.currentTimeMillis();
        if (!own) {
            b.noteGift(p.getUUID(), nowMs);
        }
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) {
            reg.markDirty();
        }
        // The bourg's pool is invalidated and watchers get the shortened request list before any
        // thanks are shown.
        TownPool.invalidate(b.team);
        broadcastRequests(s);
        // Remerciement : bulle de l'habitant, toast au joueur et avis a l'equipe.
        String metier = TownFigure.metierWithArticle(f.trade);
        String repLine = own ? TownRequests.ownLine(p, b, metier) : TownRequests.visitorRepLine(p, b);
        if (!own) {
            TownRewards.visitorRequestFilled(p, b, metier);
        }
        String name = p.getGameProfile().getName();
        react(s, new BourgReactPacket(b.id, (byte) f.id, (byte) 0,
                "Merci, " + name + " !", name, p.getId(), 60));
        int col = 0x8FE36F;
        RanksPopups.toast(p, RanksPopups.itemIcon(req.itemId),
                Component.literal(TownRequests.capitalize(metier) + " te remercie"),
                Component.literal(repLine).withStyle(ChatFormatting.GRAY), col);
        Component line2 = Component.literal(name + " a aide " + metier + " ("
                + req.count + " ").append(req.item.getDescription()).append(Component.literal(")"))
                .withStyle(ChatFormatting.GRAY);
        TownRequests.notifyTeam(b, p, RanksPopups.itemIcon(req.itemId),
                Component.literal("Don a « " + b.name + " »"), line2, col);
        // Relations entre bourgs : le don d'un etranger compte.
        if (!own) {
            TownRelations.onGift(b, p);
        }
        Ranks.LOGGER.info("[bourg] {} gave {} x{} to bourg #{} ({}, client-sim{})",
                name, req.itemId, req.count, b.id, metier, own ? ", own village" : "");
    }

    /** Coup porte a un habitant : etourdissement, perte de reputation et gardes. */
    static void hit(ServerPlayer p, Bourg b, byte figId, double x, double z, long now) {
        SimBourg s = ready(b, p);
        if (s == null || TownService.ignored(p)) {
            return;
        }
        SimBourg.SimFig f = fig(s, figId);
        if (f == null) {
            return;
        }
        // Un coup hors d'atteinte est refuse.
        if (!plausible(s, f, p, x, z, now, 4.5)) {
            Ranks.LOGGER.debug("[bourg] hit refused (position) {} -> #{} fig {}",
                    p.getGameProfile().getName(), b.id, figId);
            return;
        }
        if (!TownIntents.outside(f, now) || f.cur.kind() == 0 || f.cur.kind() == 4) {
            return; // habitant pas dehors, ou intent de genre 0 ou 4 : coup ignore
        }
        String name = p.getGameProfile().getName();
        // A hit on a figure that is already stunned only replays the reaction. It never adds stun
        // time, costs reputation or calls guards.
        if (now < f.heldUntil && !f.sceneHeld) {
            // Deja immobilise : seule la reaction est renvoyee.
            react(s, new BourgReactPacket(b.id, (byte) f.id, (byte) 1, "", name, p.getId(), 60));
            return;
        }
        // Any scene the figure was part of is dropped before the stun intent replaces its current
        // one.
        TownSimScenes.onFigureLeft(s, f.id, now);
        stun(s, f, x, z, now, 60);
        react(s, new BourgReactPacket(b.id, (byte) f.id, (byte) 1, "", name, p.getId(), 60));
        // Un membre du bourg ne perd pas de reputation et n'appelle pas les gardes.
        if (TownRequests.member(b, p)) {
            return;
        }
        // Un joueur d'un bourg ami n'est pas sanctionne non plus.
        if (TownTwins.friendly(b, p)) {
            return;
        }
        // Reputation : jusqu'a 10 points par coup, plafond de 50 par jour.
        int lost = 0;
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d != null && d.getTownRepLostToday() < 50) {
            // Each hit costs at most 10 points and at most 50 per day. For example, with 45
            // already lost today, amount is 5.
            int amount = Math.min(10, 50 - d.getTownRepLostToday());
            int before = d.getValidatorReputation();
            PeerValidationService.penalizeWithVipFloor(d, amount);
            // lost is the real drop measured after the VIP floor, so it can be below amount. The
            // daily counter still advances by the full amount.
            lost = Math.max(0, before - d.getValidatorReputation());
            d.addTownRepLost(amount);
            if (lost > 0) {
                PacketDistributor.sendToPlayer(p,
                        SyncValidationInfoPacket.create(d));
            }
        }
        if (lost > 0) {
            int col = 0xE05A4A;
            RanksPopups.toast(p, RanksPopups.glyphIcon("!", col),
                    Component.literal("-" + lost
                            + " reputation : tu as frappe un habitant de " + b.name),
                    Component.empty(), col);
        }
        // Jusqu'a 3 gardes accourent vers le joueur.
        guards(s, p, now, name);
        // Runs after the stun and guard intents have been sent.
        TownIntents.recomputeMin(s);
    }

    /** Immobilise l'habitant cote serveur jusqu'a heldUntil. */
    private static void stun(SimBourg s, SimBourg.SimFig f, double x, double z, long now, int ticks) {
        int ri = TownIntents.ri(s, f);
        if (ri < 0) {
            return;
        }
        // Une fois l'habitant arrive, le point du coup est ramene a 1.5 bloc
        // au plus de sa cible.
        Intent cur = f.cur;
        if (cur != null && now >= cur.depart() + f.travel) {
            double tx = s.ox + cur.dx() + 0.5, tz = s.oz + cur.dz() + 0.5;
            double ddx = x - tx, ddz = z - tz;
            double d = Math.sqrt(ddx * ddx + ddz * ddz);
            if (d > 1.5) {
                // Scales the offset back to exactly 1.5 blocks along the same direction.
                x = tx + ddx * 1.5 / d;
                z = tz + ddz * 1.5 / d;
            }
        }
        int px = (int) Math.floor(x), pz = (int) Math.floor(z);
        Intent in = new Intent((byte) f.id, (byte) 3, -1, (byte) -1,
                (short) clampS(px - s.ox), (short) clampS(pz - s.oz),
                now, now + ticks, (byte) 14, (byte) 0,
                f.cur != null ? f.cur.facing() : (byte) 0, (byte) TownRules.speedOf(f.trade));
        // Position courante mise a jour avant l'envoi, point de depart apres.
        f.px = px;
        f.pz = pz;
        TownIntents.send(s, f, in, 0);
        f.fx = px;
        f.fz = pz;
        f.heldUntil = now + ticks;
        f.nextAt = f.heldUntil;
    }

    private static int clampS(int v) {
        // Keeps the origin-relative offset within the signed 16-bit range used by the short casts.
        return Math.max(-32768, Math.min(32767, v));
    }

    /**
     * Envoie jusqu'a 3 gardes libres vers la position du joueur ; ils y
     * restent 600 ticks apres leur arrivee.
     */
    private static void guards(SimBourg s, ServerPlayer p, long now, String name) {
        int px = (int) Math.floor(p.getX()), pz = (int) Math.floor(p.getZ());
        SimEnv env = new SimEnv(Math.max(0, s.slot), s.raining, s.thunder, s.hidden);
        int sent = 0;
        for (SimBourg.SimFig g : s.figs) {
            if (sent >= 3) {
                break;
            }
            // Only trade-6 figures that are not guests, not leaving and not already held are sent.
            if (g == null || g.leaving || g.trade != 6 || now < g.heldUntil || TownFigure.isGuest(g.id)) {
                continue;
            }
            int ri = TownIntents.ri(s, g);
            if (ri < 0) {
                continue;
            }
            boolean inside = !TownIntents.outside(g, now);
            long dx = px - g.px, dz = pz - g.pz;
            long dist = SimHash.isqrt(dx * dx + dz * dz);
            // Travel time is ceil(dist·150 / 11) + 30 ticks, capped at 1200. For example, a
            // distance of 22 gives 300 + 30 = 330 ticks.
            int travel = (int) Math.min(1200,
                    (dist * 150 + GUARD_SPEED - 1) / GUARD_SPEED + 30);
            long depart = now + 4;
            // The guard stays 600 ticks after arriving; the trip starts 4 ticks from now.
            long end = depart + travel + 600;
            byte flags = TownRules.tripFlags(s.town, ri, env, inside);
            // The send order (0, 1, 2) goes in the ring slot of the intent.
            Intent in = new Intent((byte) g.id, (byte) 3, -1, (byte) sent,
                    (short) clampS(px - s.ox), (short) clampS(pz - s.oz),
                    depart, end, (byte) 1, flags, (byte) 0, (byte) GUARD_SPEED);
            TownIntents.send(s, g, in, travel);
            g.px = px;
            g.pz = pz; // base du prochain vecteur au point vise
            g.heldUntil = end;
            g.nextAt = end;
            sent++;
            // La bulle dure le temps de l'intervention, plafonnee a 1200 ticks.
            int dur = (int) Math.min(1200, end - now);
            react(s, new BourgReactPacket(s.b.id, (byte) g.id, (byte) 4,
                    "", name, p.getId(), dur));
        }
    }

    /**
     * Chaque seconde : expire les demandes perimees, et en fait naitre au
     * rythme des habitants dehors (1 pour 5, au moins 1 des 3 habitants
     * presents, aucune si le bourg est cache, 12 au plus).
     */
    static void second(SimBourg s, long now) {
        // Changes flagged elsewhere since the last second are broadcast here and the flag is
        // cleared.
        boolean changed = s.requestsDirty;
        s.requestsDirty = false;
        // Une demande dont l'habitant a disparu ou change de metier expire aussi.
        changed |= s.requests.removeIf(r -> {
            SimBourg.SimFig f = fig(s, r.figId);
            return now >= r.expiresAt || f == null || f.trade != r.metier;
        });
        int outside = 0, present = 0;
        for (SimBourg.SimFig f : s.figs) {
            if (f == null || TownFigure.isGuest(f.id)) {
                continue;
            }
            present++;
            if (TownIntents.outside(f, now)) {
                outside++;
            }
        }
        // Moins de 3 habitants presents : aucune demande.
        int target = present >= 3 ? Math.max(1, outside / 5) : 0;
        if (s.hidden) {
            target = 0;
        }
        Map<Byte, List<TownRequests.Entry>> cat = TownRequests.catalog();
        // At most 8 attempts per second and at most 12 live requests. An attempt that finds
        // nothing to ask for still uses up one of the 8.
        for (int guard = 0; s.requests.size() < Math.min(target, 12) && guard++ < 8 && !cat.isEmpty();) {
            // Reservoir : un habitant sans besoin actif, au hasard.
            SimBourg.SimFig pick = null;
            int seen = 0;
            for (SimBourg.SimFig f : s.figs) {
                if (f == null || f.leaving || TownFigure.isGuest(f.id) || !TownIntents.outside(f, now)
                        || !cat.containsKey(f.trade) || hasRequest(s, f.id)) {
                    continue;
                }
                // Reservoir sampling: the k-th eligible figure replaces the pick with probability
                // 1/k, so each eligible figure is equally likely.
                if (RND.nextInt(++seen) == 0) {
                    pick = f;
                }
            }
            if (pick == null) {
                break;
            }
            List<TownRequests.Entry> opts = new ArrayList<>(cat.get(pick.trade));
            opts.removeIf(e -> TownProduction.produces(s.b.id, e.id()));
            if (opts.isEmpty()) {
                continue; // le bourg produit deja tout ce que ce metier pourrait demander
            }
            TownRequests.Entry e = opts.get(RND.nextInt(opts.size()));
            s.requests.add(new TownRequests.Req((byte) pick.id, pick.trade, e.item(), e.id(),
                    e.count(), now + 48_000L));
            changed = true;
        }
        if (changed) {
            broadcastRequests(s);
        }
    }

    private static boolean hasRequest(SimBourg s, int figId) {
        for (TownRequests.Req r : s.requests) {
            // Compares the stored byte id as unsigned, matching fig().
            if ((r.figId & 0xFF) == figId) {
                return true;
            }
        }
        return false;
    }

    /** Vue cliente des besoins pour ce joueur (12 au plus). */
    static List<Request> view(SimBourg s, ServerPlayer p) {
        if (s.requests.isEmpty()) {
            return List.of();
        }
        boolean visitor = true;
        List<Request> out = new ArrayList<>(
                Math.min(12, s.requests.size()));
        for (TownRequests.Req r : s.requests) {
            if (out.size() >= 12) {
                break;
            }
            out.add(new Request((byte) (r.figId & 0xFF),
                    r.itemId, (byte) r.count, visitor));
        }
        return out;
    }

    static void broadcastRequests(SimBourg s) {
        MinecraftServer server = TownService.server();
        if (server == null) {
            return;
        }
        for (UUID u : s.watchers) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            // Watchers who are no longer online are skipped without being removed.
            if (p != null) {
                PacketDistributor.sendToPlayer(p, new BourgRequestsPacket(s.b.id, view(s, p)));
            }
        }
    }

    static void react(SimBourg s, BourgReactPacket pkt) {
        MinecraftServer server = TownService.server();
        if (server == null) {
            return;
        }
        for (UUID u : s.watchers) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) {
                PacketDistributor.sendToPlayer(p, pkt);
            }
        }
    }

    /**
     * Habitant qui accueille : un habitant de metier 7 dehors, a defaut un
     * garde dehors, a defaut le premier habitant dehors ; -1 si aucun.
     */
    static int greeter(SimBourg s, long now) {
        int guard = -1, any = -1;
        for (SimBourg.SimFig f : s.figs) {
            if (f == null || f.leaving || TownFigure.isGuest(f.id) || !TownIntents.outside(f, now)
                    || f.cur.kind() == 4) {
                continue;
            }
            if (f.trade == 7) {
                // A trade-7 figure wins at once; otherwise the first guard found, then the first
                // figure found.
                return f.id;
            }
            if (f.trade == 6 && guard < 0) {
                guard = f.id;
            }
            if (any < 0) {
                any = f.id;
            }
        }
        return guard >= 0 ? guard : any;
    }

    /** Accueil d'un joueur qui entre dans le bourg. */
    static void onEnter(SimBourg s, ServerPlayer p, long now) {
        BourgReactPacket pkt = TownRequests.onEnterSim(s.b, greeter(s, now), p);
        if (pkt != null) {
            react(s, pkt);
        }
    }
}
