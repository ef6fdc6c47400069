package com.solvinix.client.town;

import com.solvinix.network.town.GuestInfo;
import com.solvinix.network.town.Request;
import com.solvinix.network.town.Rumor;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownScene;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class TownSimBridge {
    private TownSimBridge() {
    }

    public static void clock(long serverTick) {
        TownClock.onServerTick(serverTick);
    }

    public static double now() {
        return TownClock.now();
    }

    public static void levelClock(long gameTime) {
        TownClock.onLevelTime(gameTime);
    }

    public static boolean synced() {
        return TownClock.synced();
    }

    public static void snapshot(int bourgId, String dim, BlockPos origin, int radius,
            int bg, int fg, int ambiance, String name, String founder, long serverTick,
            List<TownFigure> keep, int attitude, List<Request> requests,
            List<TownScene> scenes, List<GuestInfo> guests, List<Rumor> rumors, boolean fresh) {
        // A snapshot without rumors keeps the rumors the bourg already had.
        TownClient.Bourg before = TownClient.bourg(bourgId);
        // Read before TownClient.snapshot, which gets an empty list when rumors is null and would
        // otherwise leave the bourg with none.
        java.util.List<TownClient.RumorView> oldRumors =
                (rumors == null && before != null) ? before.rumors : null;
        TownClient.snapshot(bourgId, dim, origin, radius, bg, fg, ambiance, name, founder,
                serverTick, keep, rumors == null ? List.of() : rumors);
        TownClient.Bourg b = TownClient.bourg(bourgId);
        if (b != null && oldRumors != null) b.rumors = oldRumors;
        TownClient.social(bourgId, attitude, requests(requests));
        // A fresh snapshot passes even an empty scene list on. A non-fresh empty list leaves the
        // known scenes untouched, and null never reaches TownSceneClient.
        if (scenes != null && (fresh || !scenes.isEmpty())) {
            TownSceneClient.onSnapshot(bourgId, scenes);
        }
        if (guests != null) TownClient.guests(bourgId, guests);
    }

    /**
     * Is this figure a member of a known scene of this bourg that ends after
     * {@code depart}.
     */
    public static boolean inKnownScene(int bourgId, int figId, long depart) {
        // Ids outside 0..127 are rejected before they index memberOf; a negative entry there means
        // the figure is not a member.
        if (figId < 0 || figId >= 128) return false;
        java.util.List<TownSceneClient.Known> list = TownSceneClient.of(bourgId);
        for (int i = 0; i < list.size(); i++) {
            TownSceneClient.Known k = list.get(i);
            if (k.memberOf[figId] >= 0 && depart < k.end) return true;
        }
        return false;
    }

    /**
     * Writes {t0, x, z, yaw} of this figure's pose in the earliest known scene
     * that still claims it; false when there is none.
     */
    public static boolean scenePlace(int bourgId, int figId, long depart, double[] out) {
        TownClient.Bourg b = TownClient.bourg(bourgId);
        if (b == null || figId < 0 || figId >= 128) return false;
        TownSceneClient.Known best = null;
        java.util.List<TownSceneClient.Known> list = TownSceneClient.of(bourgId);
        for (int i = 0; i < list.size(); i++) {
            TownSceneClient.Known k = list.get(i);
            int mi = k.memberOf[figId];
            // members flagged with bit 4 are skipped
            if (mi < 0 || mi >= k.mems.length || (k.mems[mi].flags & 4) != 0) {
                continue;
            }
            if (depart >= k.end) continue;
            // Scenes that began more than 20 before departure are skipped: with depart 1000, t0
            // 980 still counts and t0 979 does not.
            if (k.scene.t0() < depart - 20) continue;
            // The earliest t0 wins; on a tie the scene listed first is kept.
            if (best == null || k.scene.t0() < best.scene.t0()) best = k;
        }
        if (best == null) return false;
        TownSceneClient.Mem m = best.mems[best.memberOf[figId]];
        out[0] = best.scene.t0();
        // Member offsets are relative to the bourg origin.
        out[1] = b.ox + m.x;
        out[2] = b.oz + m.z;
        out[3] = m.yaw;
        return true;
    }

    private static List<TownClient.RequestView> requests(List<Request> list) {
        List<TownClient.RequestView> out = new ArrayList<>();
        // Never returns null. Null requests, and requests TownClient.request answers with null,
        // are dropped.
        if (list == null) return out;
        for (Request r : list) {
            if (r == null) continue;
            TownClient.RequestView v =
                    TownClient.request(r.figId(), r.itemId(), r.count(), r.forVisitors());
            if (v != null) out.add(v);
        }
        return out;
    }

    public static boolean apply(int bourgId, TownFigure tf) {
        TownClient.Bourg b = TownClient.bourg(bourgId);
        if (b == null || b.forgotten) return false;
        // Looked up before apply so a figure that is new or was hidden can be told apart. The id
        // is masked to 0..255.
        TownClient.Fig before = b.find(tf.id() & 0xFF);
        boolean hidden = before == null || !before.visible();
        TownClient.apply(b, tf);
        if (hidden) {
            // A figure that was not visible before fades in from zero.
            TownClient.Fig f = b.find(tf.id() & 0xFF);
            if (f != null) {
                f.fadeK = 0f;
            }
        }
        return true;
    }

    /** Is there a bourg with this id that has not been forgotten. */
    public static boolean present(int bourgId) {
        TownClient.Bourg b = TownClient.bourg(bourgId);
        return b != null && !b.forgotten;
    }

    /** Writes the figure's current x and z; false until the figure has been placed. */
    public static boolean figPos(int bourgId, int figId, double[] out) {
        TownClient.Bourg b = TownClient.bourg(bourgId);
        TownClient.Fig f = b == null ? null : b.find(figId);
        if (f == null || !f.placed) return false;
        out[0] = f.px;
        out[1] = f.pz;
        return true;
    }

    /** Is this figure placed and visible. */
    public static boolean figVisible(int bourgId, int figId) {
        TownClient.Bourg b = TownClient.bourg(bourgId);
        TownClient.Fig f = b == null ? null : b.find(figId);
        return f != null && f.placed && f.visible();
    }

    /**
     * Is a standing, visible figure of another bourg in this dimension on this
     * block. With {@code lowerOnly}, only bourgs whose id is at most
     * {@code selfBourg} count.
     */
    public static boolean figureOn(String dim, int x, int y, int z, int selfBourg, boolean lowerOnly) {
        for (TownClient.Bourg b : TownClient.bourgs()) {
            if (b.forgotten || b.id == selfBourg) continue;
            if (lowerOnly && b.id > selfBourg) continue;
            if (!b.dim.equals(dim)) continue;
            for (TownClient.Fig f : b.figs) {
                if (!f.placed || f.walking || f.removed || !f.visible()) continue;
                // floor, not a cast, so negative coordinates land on the right block: -0.5 is
                // block -1, not 0.
                if (((int) Math.floor(f.px)) != x || ((int) Math.floor(f.pz)) != z) continue;
                // Counts figures whose y lies strictly between y - 0.25 and y + 1.75.
                if (Math.abs(f.y - (y + 0.75)) < 1.0) return true;
            }
        }
        return false;
    }

    public static void forget(int bourgId) {
        // Negative ids are ignored.
        if (bourgId >= 0) TownClient.forget(bourgId);
    }
}
