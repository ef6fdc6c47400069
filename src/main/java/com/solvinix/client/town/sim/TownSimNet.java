package com.solvinix.client.town.sim;

import com.solvinix.Ranks;
import com.solvinix.client.town.TownDevClient;
import com.solvinix.network.town.BourgDescriptorPacket;
import com.solvinix.network.town.BourgIntentsPacket;
import com.solvinix.network.town.BourgPoiDeltaPacket;
import com.solvinix.network.town.Intent;
import com.solvinix.network.town.PoiEntry;
import com.solvinix.network.town.RosterEntry;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownSimReceiver;
import com.solvinix.town.sim.PoiKind;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Le receveur réseau côté client : installe la passerelle
 * {@link TownSimReceiver} qui reçoit les paquets du bourg et les transmet
 * au gardien {@link TownClientSim}.
 *
 * <p>ROBUSTESSE : chaque handler attrape les erreurs de ce qu'il déballe et
 * consigne UN seul avertissement ; un paquet mal formé est ignoré.
 *
 * @see TownSimReceiver la passerelle
 * @see TownClientSim le gardien client
 */
public final class TownSimNet implements TownSimReceiver {

    /** Un seul avertissement — jamais un log par paquet. */
    private static boolean warned;

    /** Installe la passerelle au démarrage du client. */
    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork defers the install to the main thread, so the receiver is set once and
            // not during the parallel dispatch of the setup event.
            event.enqueueWork(() -> TownSimReceiver.set(new TownSimNet()));
        }
    }

    // ─── passerelle TownSimReceiver → gardien client ───

    @Override
    public void onDescriptor(BourgDescriptorPacket msg) {
        // A descriptor without an origin is dropped whole, with no warning and nothing forwarded.
        if (msg == null || msg.origin() == null) return;
        try {
            // A null list counts as empty. The arrays are sized on the full list, nulls included,
            // and fill() pads the trailing slots.
            List<PoiEntry> pl = msg.pois() == null ? List.of() : msg.pois();
            int[][] pois = new int[pl.size()][];
            long[][] ticks = new long[pl.size()][];
            fill(pl, pois, ticks);
            List<RosterEntry> rl = msg.roster() == null ? List.of() : msg.roster();
            List<int[]> roster = new ArrayList<>(rl.size());
            for (RosterEntry e : rl) {
                if (e == null) continue;
                // The id is read as an unsigned byte (0..255), and only 0..127 are kept. A byte of
                // -1 becomes 255 and is skipped.
                int id = e.id() & 0xFF;
                if (id >= 128) continue;
                roster.add(new int[] { id, TownFigure.metierOrDefault(e.trade()) & 0xFF, e.seed() });
            }
            LongOpenHashSet claims = new LongOpenHashSet();
            if (msg.claims() != null) {
                for (Long k : msg.claims()) {
                    if (k == null) continue;
                    // The high 32 bits are x and the low 32 bits are z. For example, (3L << 32) |
                    // 5 gives chunk x=3, z=5.
                    claims.add(ChunkPos.asLong(
                            (int) (k >> 32), (int) (long) k));
                }
            }
            // Radius and attitude are passed as unsigned bytes in the range 0..255.
            TownClientSim.descriptor(msg.bourgId(), msg.dim(), msg.origin(),
                    msg.radius() & 0xFF, msg.salt(), msg.serverTick(),
                    msg.colorBg(), msg.colorFg(), msg.ambiance(), msg.name(),
                    msg.founder(), msg.attitude() & 0xFF, pois, ticks,
                    roster.toArray(new int[0][]), intents(msg.intents()), claims,
                    msg.requests(), msg.scenes(), msg.guests(), msg.rumors());
            // Dev info is forwarded only if the descriptor call returned without throwing.
            TownDevClient.onInfo(msg.bourgId(), msg.dev());
        } catch (RuntimeException e) {
            warn(e);
        }
    }

    @Override
    public void onIntents(BourgIntentsPacket msg) {
        // A null message is ignored silently, with no warning.
        if (msg == null) return;
        try {
            TownClientSim.intents(msg.bourgId(), msg.serverTick(), intents(msg.intents()));
        } catch (RuntimeException e) {
            warn(e);
        }
    }

    @Override
    public void onPoiDelta(BourgPoiDeltaPacket msg) {
        if (msg == null) return;
        try {
            List<PoiEntry> pl = msg.upserts() == null ? List.of() : msg.upserts();
            int[][] pois = new int[pl.size()][];
            long[][] ticks = new long[pl.size()][];
            fill(pl, pois, ticks);
            TownClientSim.poiDelta(msg.bourgId(), msg.effectiveTick(), pois, ticks);
        } catch (RuntimeException e) {
            warn(e);
        }
    }

    /** Le bourg est oublié : on DROP le snapshot client. */
    public static void onForget(int bourgId) {
        TownClientSim.drop(bourgId);
    }

    /** Snapshot serveur reçu : on DROP le cache client. */
    public static void onServerSnapshot(int bourgId) {
        TownClientSim.drop(bourgId);
    }

    // ──── conversions atomes paquet → types purs du module client ────

    /**
     * POI → {@code [id, kind, x, y, z, yaw256]} + ticks {@code [added, removed]}.
     * Un kind inconnu de {@link PoiKind} devient 0. Les entrées nulles sont
     * sautées ; les places restantes en fin de tableau reçoivent un POI vide
     * (id -1).
     */
    private static void fill(List<PoiEntry> pl, int[][] pois, long[][] ticks) {
        // n counts the non-null entries, so valid entries pack to the front with no gaps. For
        // example, [a, null, b] fills slots 0 and 1, and slot 2 is padded.
        int n = 0;
        for (PoiEntry p : pl) {
            if (p == null) continue;
            // The kind is read unsigned (0..255) before the PoiKind check.
            int kind = p.kind() & 0xFF;
            pois[n] = new int[] { p.id(),
                    PoiKind.known(kind) ? kind : 0,
                    p.x(), p.y(), p.z(), p.yaw() & 0xFF };
            ticks[n] = new long[] { p.added(), p.removed() };
            n++;
        }
        // Each leftover slot gets an empty POI: id -1, added at 0, removed at Long.MAX_VALUE.
        for (int i = n; i < pois.length; i++) {
            pois[i] = new int[] { -1, 0, 0, 0, 0, 0 };
            ticks[i] = new long[] { 0L, Long.MAX_VALUE };
        }
    }

    private static List<SimIntent> intents(List<Intent> list) {
        // Both null and empty give an immutable empty list.
        if (list == null || list.isEmpty()) return List.of();
        List<SimIntent> out = new ArrayList<>(list.size());
        for (Intent i : list) {
            if (i == null) continue;
            // The figure id is unsigned, and ids 128 and up are skipped, the same range as the
            // roster.
            int fig = i.figId() & 0xFF;
            if (fig >= 128) continue;
            int speed = i.speed() & 0xFF;
            // poiId is floored at -1. flags keep 7 bits. speed is read unsigned and capped at 127,
            // so 200 becomes 127.
            out.add(new SimIntent(fig, SimIntent.kindOrDefault(i.kind()),
                    Math.max(-1, i.poiId()), i.ring(), i.dx(), i.dz(),
                    i.depart(), i.actEnd(),
                    TownFigure.activityOrDefault(i.activity()) & 0xFF,
                    i.flags() & 0x7F, i.facing() & 0xFF, Math.min(127, speed)));
        }
        return out;
    }

    /**
     * The flag is static and is never reset. Only the first failure is logged, with its stack
     * trace; later ones are silent.
     */
    private static void warn(RuntimeException e) {
        if (warned) return;
        warned = true;
        Ranks.LOGGER.warn("[bourg] client-sim packet ignored (logged once)", e);
    }
}
