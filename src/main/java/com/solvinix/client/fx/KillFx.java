/*
 * Turns a server burst packet into visual effects, a sound and, for a slain player, a name tag at
 * the victim's position. The packet overload decodes position, category and height, then derives
 * the size factor k and the body point. When the packet names an actor, it takes the killer's
 * cosmetic style and colours from ClientRankData; without one it plays "eclat" in the packet's
 * colour. The style overload queues effect objects with ClientFx.add, and some schedule follow-up
 * effects through Delay or Projectile callbacks. Every effect gets a fresh seed from the
 * nanosecond clock.
 */
package com.solvinix.client.fx;

import com.solvinix.client.ClientRankData;
import com.solvinix.data.Cosmetics;
import com.solvinix.network.FxBurstPacket;

import net.minecraft.world.phys.Vec3;

/**
 * Kill finishes: the burst played where a player's victim died, in the killer's chosen style and
 * colours. {@code k} scales the effect with the victim's size; {@code category} is 0 for a
 * monster, 1 for another creature and 2 for a player.
 */
public final class KillFx {
    private KillFx() {}

    private static long seed() { return System.nanoTime(); }

    /** A "kill" burst from the server: style and colours are those of the killer. */
    public static void play(FxBurstPacket msg) {
        Vec3 ground = new Vec3(msg.x(), msg.y(), msg.z());
        // The low two bits give values 0..3; 3 matches neither adjustment below and plays like a
        // monster.
        int category = msg.param() & 3;
        // Height in tenths of a block, packed above the two category bits.
        float height = Math.max(0.3f, (msg.param() >> 2) / 10f);
        // Example: a packed height of 18 gives 1.8 blocks and k = 0.6 + 0.81 = 1.41, or about 1.76
        // for a player. A height of 0.3 gives 0.735, raised to 0.8. The category factors apply
        // after the clamp, so a player can reach 2.75.
        float k = Math.max(0.8f, Math.min(2.2f, 0.6f + height * 0.45f));
        if (category == 1) k *= 0.85f;
        if (category == 2) k *= 1.25f;
        // Bursts centre at 55% of the victim's height; ground effects use the feet position.
        Vec3 body = ground.add(0, height * 0.55, 0);
        // Packet colour 0 selects the built-in gold; otherwise the high byte is stripped.
        int color = msg.color() == 0 ? 0xFFD24A : msg.color() & 0xFFFFFF;
        String style = "eclat";
        FxPalette pal = new FxPalette(color, FxPalette.NONE, false);
        if (msg.actor() != null) {
            // The phase is raised to at least 1 before the killer's kill cosmetic is resolved into
            // a style.
            int phase = Math.max(1, ClientRankData.cosmeticPhaseOfPlayer(msg.actor()));
            style = Cosmetics.resolveKill(ClientRankData.getPlayerKill(msg.actor()), phase);
            pal = new FxPalette(color, ClientRankData.getPlayerKillColors(msg.actor()),
                    ClientRankData.getPlayerKillRainbow(msg.actor()));
        }
        // A "none" style returns before the effects, the sound and the name tag.
        if ("none".equals(style)) return;
        float time = ClientFx.time(0f);
        play(style, pal, ground, body, k, time, category);
        FxSounds.kill(style, body, category, k);
        // A slain player gets a name tag above the finish.
        if (category == 2 && msg.text() != null && !msg.text().isEmpty())
            ClientFx.add(new FxEffects.HoloText(body.add(0, height * 0.6 + 0.5, 0), "§c§l⚔ " + msg.text(),
                    "elimine", 0xFF5050, 60, 1.9f, 1.0, seed()));
    }

    /** Plays the finish {@code style} at {@code ground} / {@code body}. */
    public static void play(String style, FxPalette pal, Vec3 ground, Vec3 body, float k, float time, int category) {
        int c = pal.main(time);
        // Second colour: slot 1 of 2 for a custom palette, otherwise a lighter version of the main
        // colour.
        int c2 = pal.custom() ? pal.pick(1, 2, time) : FxGeom.lighten(c, 0.5f);
        // Both null and unknown styles end up as "eclat", the first explicitly and the second
        // through the default branch.
        switch (style == null ? "eclat" : style) {
            case "none" -> { }
            case "ames" -> {
                // Pale souls rising in a spiral, with a cold ring.
                int soul = pal.custom() ? c : 0x9FE8FF;
                ClientFx.add(new FxEffects.Spiral(ground, soul, 40, (int) (8 * k), 0.5 * k, 2.6 * k, seed()));
                ClientFx.add(new FxEffects.Ring(ground, soul, 20, 0.2, 1.4 * k, 0.07, seed()));
                ClientFx.add(new FxEffects.Puff(body, FxGeom.lighten(soul, 0.3f), 30, 0.5 * k, new Vec3(0, 0.02, 0), true, 0.5f, seed()));
            }
            case "foudre" -> {
                // A bolt from the sky, a flash and scorched debris.
                int bolt = pal.custom() ? c : 0xBFE4FF;
                // The bolt is two streaks through an offset midpoint, so it bends; its height and
                // thickness grow with k.
                Vec3 sky = ground.add(0, 12 * k, 0);
                Vec3 mid = ground.add(0.6, 6 * k, -0.4);
                ClientFx.add(new FxEffects.Streak(sky, mid, bolt, 8, 0.08 * k, seed()));
                ClientFx.add(new FxEffects.Streak(mid, ground, bolt, 8, 0.08 * k, seed()));
                ClientFx.add(new FxEffects.Flash(body, 0xFFFFFF, 6, 1.4 * k, seed()));
                ClientFx.add(new FxEffects.Ring(ground, bolt, 14, 0.3, 1.8 * k, 0.1, seed()));
                ClientFx.add(new FxEffects.Debris(ground, 0x4A4040, 24, (int) (10 * k), 0.1 * k, seed()));
                CameraShake.add(0.25f * k, ground, 12);
            }
            case "explosion" -> {
                int fire = pal.custom() ? c : 0xFF8A2A;
                ClientFx.add(new FxEffects.Flash(body, 0xFFE0A0, 8, 1.6 * k, seed()));
                ClientFx.add(new FxEffects.SparkBurst(body, fire, 20, (int) (18 * k), 0.2, 0.25 * k, 0.6, seed()));
                ClientFx.add(new FxEffects.ShockRings(ground, fire, 26, 3.0 * k, 2, seed()));
                // Four smoke puffs at x offsets -0.3, -0.1, 0.1 and 0.3, each drifting outward on
                // its own side.
                for (int i = 0; i < 4; i++)
                    ClientFx.add(new FxEffects.Puff(body.add((i - 1.5) * 0.2, 0, 0), 0x5A5048, 40, 0.6 * k,
                            new Vec3((i - 1.5) * 0.01, 0.01, 0), false, 0.45f, seed()));
                CameraShake.add(0.3f * k, ground, 12);
            }
            case "gel" -> {
                int ice = pal.custom() ? c : 0xA8E8FF;
                ClientFx.add(new FxEffects.Seal(ground.add(0, 0.04, 0), ice, 50, 1.3 * k, seed()));
                ClientFx.add(new FxEffects.SparkBurst(body, ice, 24, (int) (14 * k), 0.3, 0.12 * k, 0.3, seed()));
                ClientFx.add(new FxEffects.Rays(body, FxGeom.lighten(ice, 0.5f), 14, 10, 1.1 * k, 0.04, false, seed()));
            }
            case "sceau" -> {
                int dark = pal.custom() ? c : 0x7A2AA8;
                ClientFx.add(new FxEffects.Seal(ground.add(0, 0.04, 0), dark, 60, 1.6 * k, seed()));
                ClientFx.add(new FxEffects.Pillar(ground, dark, 40, 3.5 * k, 0.4 * k, seed()));
                ClientFx.add(new FxEffects.Spiral(ground, c2, 36, (int) (8 * k), 0.7 * k, 2.2 * k, seed()));
            }
            case "artifice" -> {
                // Firework colours always include c and c2, whether or not the palette is custom,
                // plus white.
                int[] cols = {c, c2, 0xFFFFFF};
                ClientFx.add(new FxEffects.Confetti(body, c, 40, (int) (20 * k), 0.16 * k, seed()));
                FireworksFx.launchWith(body, cols, com.solvinix.config.RanksClientConfig.quality(), seed(), 1);
            }
            case "singularite" -> {
                int core = pal.custom() ? c : 0xB060FF;
                // Rings collapsing inward, then a flash and rays outward.
                ClientFx.add(new FxEffects.Ring(ground, core, 18, 2.2 * k, 0.1, 0.1, seed()));
                ClientFx.add(new FxEffects.Ring(body, c2, 18, 1.6 * k, 0.1, 0.06, seed()));
                // The collapse rings play first; after the 16-step delay, the lambda creates the
                // flash, rays and shock rings, taking their seeds at that moment.
                ClientFx.add(new FireworksFx.Delay(body, 16, () -> java.util.List.of(
                        new FxEffects.Flash(body, 0xFFFFFF, 8, 1.5 * k, seed()),
                        new FxEffects.Rays(body, core, 16, 16, 2.0 * k, 0.05, false, seed()),
                        new FxEffects.ShockRings(ground, core, 30, 3.5 * k, 3, seed())), seed()));
            }
            case "meteore" -> {
                // A fireball falling in at an angle, then the impact.
                int fire = pal.custom() ? c : 0xFF7A2A;
                Vec3 from = ground.add(-5 * k, 14 * k, 3 * k);
                // The impact sound, camera shake and impact effects come from this callback, when
                // the projectile arrives, not at the moment of the kill.
                ClientFx.add(new FxEffects.Projectile(from, ground, fire, 14, 0.25f * k, 0.0, () -> {
                    FxSounds.meteorImpact(ground);
                    CameraShake.add(0.45f * k, ground, 16);
                    return java.util.List.of(
                            new FxEffects.Flash(body, 0xFFE0A0, 10, 2.0 * k, seed()),
                            new FxEffects.ShockRings(ground, fire, 34, 4.0 * k, 3, seed()),
                            new FxEffects.Debris(ground, 0x5A3A2A, 30, (int) (18 * k), 0.16 * k, seed()),
                            new FxEffects.SparkBurst(ground, fire, 22, (int) (16 * k), 0.3, 0.2 * k, 0.8, seed()));
                }, seed()));
            }
            // This style gets the palette, positions, k and time but not the category.
            case "prem_metamorphose" -> PremiumFx2.metamorphose(pal, ground, body, k, time);
            default -> {
                // "eclat": a bright shatter of sparks and a ring.
                ClientFx.add(new FxEffects.Flash(body, FxGeom.lighten(c, 0.5f), 7, 0.9 * k, seed()));
                ClientFx.add(new FxEffects.SparkBurst(body, c, 18, (int) (12 * k), 0.15, 0.15 * k, 0.5, seed()));
                ClientFx.add(new FxEffects.Ring(ground, c, 14, 0.2, 1.2 * k, 0.06, seed()));
            }
        }
    }
}
