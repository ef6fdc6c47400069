/*
 * Turns one server-sent burst packet into a layered client-side effect: play routes it by its kind
 * string, either to a dedicated handler class or to one of the private ceremony builders below.
 * Every builder works the same way, queueing several FxEffects instances into ClientFx with
 * positions offset from the packet's ground point. The dispatcher normalises the color and text
 * once, so the builders receive a non-null string and a non-zero color. Each effect gets its own
 * seed from a separate seed() call.
 */
package com.solvinix.client.fx;

import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.FxBurstPacket;

import net.minecraft.world.phys.Vec3;

/** Dispatches an incoming {@link FxBurstPacket} to the matching visual. */
public final class FxBursts {

    private FxBursts() {}

    /**
     * Each call reads System.nanoTime, so the layers of one burst are normally built with
     * different seeds rather than one shared value.
     */
    private static long seed() { return System.nanoTime(); }

    /**
     * Routes on msg.kind(), and the order of checks matters: prefix matches and "like" return
     * before any color, text or sound handling happens.
     */
    public static void play(FxBurstPacket msg) {
        // Any kind starting with "pv_" goes to PeerValidationFx with the untouched packet, so a
        // zero color or null text reaches that handler as sent.
        if (msg.kind().startsWith("pv_")) {
            PeerValidationFx.play(msg);
            return;
        }
        if (msg.kind().equals("like")) {
            LikeFx.play(msg);
            return;
        }
        // Ground is the packet point, and body sits 1.0 above it; the builders anchor floor
        // effects on ground and bursts and titles on body.
        Vec3 ground = new Vec3(msg.x(), msg.y(), msg.z());
        Vec3 body = ground.add(0, 1.0, 0);
        // A color of 0 is treated as unset and replaced by 0xFFD24A, so a packet can never produce
        // an all-black burst.
        int color = msg.color() == 0 ? 0xFFD24A : msg.color();
        // Null text becomes "", which keeps the isEmpty checks and the string concatenations below
        // free of null.
        String text = msg.text() == null ? "" : msg.text();

        // one matched layer sound for every burst (kill is handled by KillFx)
        if (!msg.kind().equals("kill")) FxSounds.burst(msg.kind(), body, text);

        // Unknown kinds fall through to the default flash-and-rays case, so every packet still
        // shows something.
        switch (msg.kind()) {
            case "kill" -> KillFx.play(msg);
            case "promotion" -> promotion(ground, body, color, text, msg.param());
            case "rally_finish" -> rallyFinish(ground, body, color, text, msg.param());
            case "vip_login" -> vipLogin(ground, body, color, text);
            case "welcome" -> welcome(ground, body, color, text);
            case "event_win" -> eventWin(ground, body, color, text);

            case "event_start" -> {
                // seal on the ground + pillar of light + shockwaves + sparkles + banner
                ClientFx.add(new FxEffects.Seal(ground.add(0, 0.05, 0), color, 80, 2.4, seed()));
                ClientFx.add(new FxEffects.Pillar(ground, color, 70, 12.0, 0.8, seed()));
                ClientFx.add(new FxEffects.ShockRings(ground, color, 50, 6.0, 3, seed()));
                ClientFx.add(new FxEffects.Sparkles(ground, FxGeom.lighten(color, 0.5f), 80, 20, 2.0, 5.0, seed()));
                ClientFx.add(new FxEffects.HoloText(body.add(0, 3.5, 0), "§6§l" + text, "evenement",
                        color, 100, 2.6f, 1.5, seed()));
            }
            case "checkpoint" -> {
                ClientFx.add(new FxEffects.Ring(ground, color, 14, 0.4, 3.0, 0.16, seed()));
                ClientFx.add(new FxEffects.Confetti(body, color, 30, 18, 0.16, seed()));
                ClientFx.add(new FxEffects.HoloText(body.add(0, 1.6, 0), "§a§l" + text, null,
                        color, 40, 1.6f, 1.0, seed()));
            }
            // Rally "checkpoint crossed" celebration: a white flash, shockwaves, a helix of light
            // climbing, colored confetti, sparks and a title.
            case "rally_checkpoint" -> {
                ClientFx.add(new FxEffects.Flash(body, 0xFFFFFF, 8, 2.0, seed()));
                ClientFx.add(new FxEffects.ShockRings(ground, color, 30, 6.0, 2, seed()));
                ClientFx.add(new FxEffects.Helix(ground, ground.add(0, 40, 0), color, 0xFFFFFF,
                        36, 0.10f, 1.4, seed()));
                ClientFx.add(new FxEffects.Confetti(body, color, 40, 40, 0.30, seed()));
                ClientFx.add(new FxEffects.SparkBurst(ground, FxGeom.lighten(color, 0.5f), 30, 30,
                        0.8, 0.35, 1.2, seed()));
                ClientFx.add(new FxEffects.HoloText(body.add(0, 2.2, 0), "§a§l✔ " + text,
                        "checkpoint valide", color, 50, 2.2f, 1.5, seed()));
            }
            // The sparkle always plays; the floating note is added only when the packet carried
            // non-empty text.
            case "bomb_bonus" -> {
                // a brief sparkle at the spot + an optional reward note
                ClientFx.add(new FxEffects.Sparkles(ground, FxGeom.lighten(color, 0.4f), 22, 7, 0.35, 0.8, seed()));
                if (!text.isEmpty()) ClientFx.add(new FxEffects.HoloText(ground.add(0, 0.35, 0), "§l" + text, null,
                        color, 32, 0.9f, 0.55, seed()));
            }
            // small floating text note
            case "say" -> ClientFx.add(new FxEffects.HoloText(ground, "§f" + text, null,
                    color, 70, 1.3f, 0.35, seed()));
            // Fallback for any kind not listed above: a short flash plus rays at body height in
            // the packet color.
            default -> {
                ClientFx.add(new FxEffects.Flash(body, color, 8, 0.8, seed()));
                ClientFx.add(new FxEffects.Rays(body, color, 12, 8, 1.2, 0.05, false, seed()));
            }
        }
    }

    /** Premium ceremony: seal + pillar + double helix + radiant rays + shockwaves + confetti
     *  + sparkles + delayed rockets. Scales up with the prestige phase (clamped to 1..10). */
    private static void promotion(Vec3 ground, Vec3 body, int color, String gradeName, int phase) {
        // The phase is clamped to 1..10 only for k, which runs from 0.86 to 1.4, so phase 5 gives
        // 0.8+0.3=1.1 and scales the radii and heights below. The camera shake uses the raw phase
        // (0.35+0.05*phase), so phase 12 shakes at 0.95 while k stays at 1.4.
        float k = 0.8f + 0.06f * Math.max(1, Math.min(10, phase)); // VFX scale up with prestige
        int light = FxGeom.lighten(color, 0.6f);
        ClientFx.add(new FxEffects.Seal(ground.add(0, 0.05, 0), color, 70, 1.6 * k, seed()));
        ClientFx.add(new FxEffects.Pillar(ground, color, 44, 4.5 * k, 0.6 * k, seed()));
        // double helix: grade color + lighter tint
        ClientFx.add(new FxEffects.Helix(ground, ground.add(0, 4.0 * k, 0), color, light, 44, 0.06f, 0.7 * k, seed()));
        ClientFx.add(new FxEffects.Rays(body.add(0, 0.3, 0), light, 26, 14, 2.6 * k, 0.06, false, seed()));
        // Higher prestige adds a ring: phase 7 and up gets 3 shock rings, lower phases get 2.
        ClientFx.add(new FxEffects.ShockRings(ground, color, 46, 4.0 * k, phase >= 7 ? 3 : 2, seed()));
        ClientFx.add(new FxEffects.Confetti(body.add(0, 0.6, 0), color, 48, (int) (36 * k), 0.16 * k, seed()));
        ClientFx.add(new FxEffects.Sparkles(ground, light, 60, 14, 1.2 * k, 3.0 * k, seed()));
        ClientFx.add(new FxEffects.HoloText(body.add(0, 1.9, 0), "§l★ " + gradeName + " ★", "nouveau grade",
                color, 80, 2.2f, 1.3, seed()));
        // screen shake scaled by prestige phase + delayed rockets (two on higher quality)
        com.solvinix.client.fx.CameraShake.add(0.35f + 0.05f * phase, body, 10); // premium screen shake
        // The quality setting both chooses the rocket count here and is passed into each launch.
        int q = com.solvinix.config.RanksClientConfig.quality();
        int[] cols = {color, light, 0xFFFFFF};
        // Quality 0 (or below) fires one rocket, and anything higher fires two.
        int rockets = q >= 1 ? 2 : 1;
        for (int i = 0; i < rockets; i++) {
            // Rocket i starts at angle i*PI plus a random offset, so two rockets begin roughly
            // opposite each other on a 2.5 radius circle around the ground point.
            double a = i * Math.PI + Math.random();
            Vec3 from = ground.add(Math.cos(a) * 2.5, 0.2, Math.sin(a) * 2.5);
            // The 7919-step offset gives the second rocket a seed distinct from the first even if
            // seed() returns close values. The delays are 6 and 15, so the rockets launch one
            // after another.
            final long sd = seed() + i * 7919L;
            ClientFx.add(new FireworksFx.Delay(from, 6 + i * 9,
                () -> { FireworksFx.launchWith(from, cols, q, sd, 0); return null; }, sd));
        }
    }

    /** Rally stage finish: ring + confetti + spiral + the title above the head; on victory
     *  (place 1) a gold pillar and extra bursts. */
    private static void rallyFinish(Vec3 ground, Vec3 body, int color, String title, int place) {
        // Only place 1 counts as a win. That switches the color to 0xFFD24A, raises confetti from
        // 22 to 40, adds a pillar, selects the first label and doubles the shake from 0.2 to 0.4.
        boolean first = place == 1;
        int c = first ? 0xFFD24A : color;
        ClientFx.add(new FxEffects.Ring(ground, c, 16, 0.4, 3.0, 0.16, seed()));
        ClientFx.add(new FxEffects.Confetti(body.add(0, 0.8, 0), c, 44, first ? 40 : 22, 0.18, seed()));
        ClientFx.add(new FxEffects.Spiral(body, FxGeom.lighten(c, 0.5f), 34, 12, 0.8, 2.6, seed()));
        if (first) ClientFx.add(new FxEffects.Pillar(ground, c, 36, 4.0, 0.5, seed()));
        String label = first ? "§6§l🏁 1er !" : "§a§l🏁 Arrivee !";
        ClientFx.add(new FxEffects.HoloText(body.add(0, 1.9, 0), label, title, c, 70, 2.0f, 1.2, seed()));
        com.solvinix.client.fx.CameraShake.add(first ? 0.4f : 0.2f, body, 8);
    }

    /** VIP login: soft seal + a welcoming spiral/sparkle burst in the VIP color with the tier name. */
    private static void vipLogin(Vec3 ground, Vec3 body, int color, String tierName) {
        // Uses the normalised packet color throughout; the tier title is skipped when the text is
        // empty.
        ClientFx.add(new FxEffects.Seal(ground.add(0, 0.05, 0), color, 50, 1.3, seed()));
        ClientFx.add(new FxEffects.Spiral(body, FxGeom.lighten(color, 0.5f), 36, 14, 0.7, 2.4, seed()));
        ClientFx.add(new FxEffects.Sparkles(ground, color, 50, 12, 0.9, 2.4, seed()));
        ClientFx.add(new FxEffects.Confetti(body.add(0, 0.6, 0), color, 36, 18, 0.12, seed()));
        ClientFx.add(new FxEffects.Pillar(ground, color, 26, 3.0, 0.4, seed()));
        if (!tierName.isEmpty()) ClientFx.add(new FxEffects.HoloText(body.add(0, 1.8, 0), "§e" + tierName,
                null, color, 50, 1.6f, 0.9, seed()));
    }

    /** Newcomer welcome: warm gold ring + confetti + sparkles + spiral + a friendly title. */
    private static void welcome(Vec3 ground, Vec3 body, int color, String name) {
        // Ignores the color argument and uses fixed colors; the packet text appears only as the
        // title's second line.
        ClientFx.add(new FxEffects.Ring(ground, 0xFFD24A, 18, 0.3, 2.6, 0.14, seed()));
        ClientFx.add(new FxEffects.Confetti(body.add(0, 0.8, 0), 0xFFB0E0, 50, 34, 0.16, seed()));
        ClientFx.add(new FxEffects.Sparkles(ground, 0xFFE58A, 60, 16, 1.1, 2.6, seed()));
        ClientFx.add(new FxEffects.Spiral(body, 0xFFE58A, 40, 12, 0.7, 2.6, seed()));
        ClientFx.add(new FxEffects.HoloText(body.add(0, 2.0, 0), "§6§l✦ Bienvenue !", name, 0xFFD24A, 80, 2.2f, 1.2, seed()));
    }

    /** Event victory: flash + rays + ring + confetti in the event color + an optional label. */
    private static void eventWin(Vec3 ground, Vec3 body, int color, String label) {
        // The label is optional here as well: an empty text still plays the flash, rays, ring and
        // confetti.
        ClientFx.add(new FxEffects.Flash(body, color, 8, 0.9, seed()));
        ClientFx.add(new FxEffects.Rays(body, FxGeom.lighten(color, 0.5f), 14, 10, 1.6, 0.05, false, seed()));
        ClientFx.add(new FxEffects.Ring(ground, color, 14, 0.3, 2.0, 0.12, seed()));
        ClientFx.add(new FxEffects.Confetti(body.add(0, 0.6, 0), color, 36, 20, 0.14, seed()));
        if (!label.isEmpty()) ClientFx.add(new FxEffects.HoloText(body.add(0, 1.8, 0), "§a" + label, null,
                color, 50, 1.6f, 1.0, seed()));
    }

}
