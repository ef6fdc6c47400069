/*
 * Plays the sound cues and optional particle effects for the markers of premium gesture sequences.
 * onMarker gets a marker string, reads the player's facing and feet position once, and switches on
 * the exact marker text. Each case plays its sounds through cue and, when fx is true, adds effect
 * objects to ClientFx. Those effects are placed with GestureClient.bodyPoint relative to that
 * facing. All sound goes through the second cue overload, which checks the client sound config,
 * the ClientFx capture flag and whether a level is loaded. Random variation in each effect comes
 * from seed().
 */
package com.solvinix.client.gesture;

import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.client.fx.LikeFx;
import com.solvinix.client.fx.PremiumFx2;
import com.solvinix.config.RanksClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Les micro-FX des gestes PREMIUM, déclenchés par les marqueurs de la séquence : son + particules.
 * {@code fx} faux ⇒ son seul, sans particules.
 */
final class PremiumGestureFx {

    private PremiumGestureFx() {}

    /**
     * Seeds come from the nanosecond clock, so two calls in the same case can differ. This is why
     * some cases take one seed s and pass s + 1, s + 2 and so on, so that related layers get
     * distinct seeds from one base.
     */
    private static long seed() { return System.nanoTime(); }

    /**
     * Markers must match exactly, and any other string falls to default and does nothing. With fx
     * false only the particles are skipped, and sounds still play subject to cue's own checks.
     */
    static void onMarker(AbstractClientPlayer p, String evt, boolean fx) {
        float yaw = GestureClient.facing(p);
        Vec3 feet = p.position();
        switch (evt) {
            // ── Créeper ──
            case "fx:prem_creeper_tete" -> {
                if (fx) {
                    Vec3 head = GestureClient.bodyPoint(p, yaw, 0, 28f, 0);
                    // Three puffs spread sideways: (i - 1) * 0.14 gives x offsets of -0.14, 0 and
                    // 0.14, and 0.05 * i lifts them by 0, 0.05 and 0.10.
                    for (int i = 0; i < 3; i++)
                        ClientFx.add(new FxEffects.Puff(head.add((i - 1) * 0.14, 0.05 * i, 0), 0x5FD068, 16,
                                0.30, new Vec3(0, 0.01, 0), true, 0.55f, seed() + i));
                }
                cue(p, SoundEvents.WOOL_PLACE, 0.4f, 1.5f);
            }
            case "fx:prem_creeper_meche" -> {
                cue(p, SoundEvents.CREEPER_PRIMED, 0.9f, 1.0f);
                if (fx) {
                    Vec3 tip = GestureClient.bodyPoint(p, yaw, 0, 30f, 0);
                    ClientFx.add(new FxEffects.Sparkles(tip, 0xFFFFFF, 40, 6, 0.30, 0.2, seed()));
                }
            }
            case "fx:prem_creeper_boum" -> {
                cue(p, SoundEvents.GENERIC_EXPLODE, 0.22f, 1.45f);
                cue(p, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.5f, 1.2f);
                if (fx) {
                    Vec3 chest = GestureClient.bodyPoint(p, yaw, 0, 22f, 0);
                    // One seed is read here, so the ten layers of the blast use s through s + 9
                    // and no two layers share a seed.
                    long s = seed();
                    ClientFx.add(new FxEffects.Flash(chest, 0xFFFFFF, 6, 1.10, s));
                    ClientFx.add(new PremiumFx2.GreenConfetti(chest, 64, 90, 0.22, s + 1));
                    ClientFx.add(new FxEffects.Confetti(chest, 0x7CFC5A, 30, 14, 0.13, s + 2));
                    ClientFx.add(new FxEffects.Ring(feet, 0x7CFC5A, 14, 0.30, 1.80, 0.07, s + 3));
                    for (int i = 0; i < 6; i++) { // poussière de souffle radiale
                        // a = i * π/3 spaces the six puffs 60° apart. The height (i % 3) * 0.2 -
                        // 0.25 cycles through -0.25, -0.05 and 0.15, so two puffs sit at each
                        // height. Each puff also drifts outward along its own angle.
                        double a = i * Math.PI / 3.0;
                        ClientFx.add(new FxEffects.Puff(chest.add(Math.cos(a) * 0.3, (i % 3) * 0.2 - 0.25,
                                Math.sin(a) * 0.3), 0x8A8A8A, 34, 0.55,
                                new Vec3(Math.cos(a) * 0.012, 0.014, Math.sin(a) * 0.012), true, 0.55f, s + 4 + i));
                    }
                }
            }
            // ── Flamenco ──
            case "fx:prem_flamenco_compas" -> {
                if (fx) {
                    ClientFx.add(new FxEffects.Ring(feet, 0xE8405A, 16, 0.30, 1.3, 0.06, seed()));
                    ClientFx.add(new FxEffects.Sparkles(feet, 0xFFC46A, 30, 6, 0.5, 1.4, seed()));
                }
            }
            case "fx:prem_flamenco_ole" -> {
                cue(p, SoundEvents.NOTE_BLOCK_GUITAR.value(), 0.5f, 1.2f);
                if (fx) {
                    Vec3 hand = GestureClient.bodyPoint(p, yaw, -6, 36f, 2);
                    ClientFx.add(new FxEffects.Petals(hand, 0xD0203A, 46, 18, 0.12, seed()));
                    ClientFx.add(new FxEffects.Sparkles(feet, 0xFFD27A, 34, 10, 0.6, 1.8, seed()));
                }
            }
            // ── Macarena ──
            case "fx:prem_macarena_hey" -> {
                cue(p, SoundEvents.VILLAGER_CELEBRATE, 0.35f, 1.3f);
                if (fx) {
                    ClientFx.add(new FxEffects.Confetti(GestureClient.bodyPoint(p, yaw, 0, 34f, 0), 0xFFB347, 30, 16, 0.12, seed()));
                    ClientFx.add(new FxEffects.Ring(feet, 0xFFB347, 14, 0.30, 1.4, 0.06, seed()));
                }
            }
            case "fx:prem_electro_beat" -> {
                if (fx) {
                    // anneau bleu + léger pic magenta
                    ClientFx.add(new FxEffects.Ring(feet, 0x4AF0FF, 12, 0.25, 1.4, 0.05, seed()));
                    // This second, magenta ring starts 0.02 above the feet with a smaller radius
                    // and a shorter range than the blue one.
                    ClientFx.add(new FxEffects.Ring(feet.add(0, 0.02, 0), 0xFF4AD8, 16, 0.15, 1.0, 0.04, seed()));
                }
            }
            // ── Guitare ──
            case "fx:prem_guitare_note" -> {
                // The pitch is picked from NOTES by shifting the nanosecond clock right by 10 bits
                // and taking floorMod by 7, which keeps the index in 0..6 even for a negative
                // value. For example, a shifted value of 1000 gives 1000 mod 7 = 6, so the pitch
                // is 1.59.
                cue(p, SoundEvents.NOTE_BLOCK_GUITAR.value(), 0.45f, NOTES[(int) Math.floorMod(seed() >> 10, (long) NOTES.length)]);
                if (fx) {
                    Vec3 hand = GestureClient.bodyPoint(p, yaw, -4, 30f, 6);
                    ClientFx.add(new FxEffects.HoloText(hand, "♪", "", 0xFF9A5A, 28, 1.3f, 0.45, seed()));
                }
            }
            case "fx:prem_guitare_accord" -> {
                // The three cues run back to back in one call, so the pitches 0.70, 1.06 and 1.41
                // sound together as a chord, each at volume 0.4.
                for (float n : CHORD) cue(p, SoundEvents.NOTE_BLOCK_GUITAR.value(), 0.4f, n);
                if (fx) ClientFx.add(new FxEffects.SparkBurst(GestureClient.bodyPoint(p, yaw, -3, 15f, 7), 0xFFB070, 12, 10, 0.05, 0.1, 0.2, seed()));
            }
            case "fx:prem_guitare_solo" -> {
                cue(p, SoundEvents.NOTE_BLOCK_GUITAR.value(), 0.5f, 1.5f);
                if (fx) ClientFx.add(new FxEffects.Sparkles(feet, 0xFF9A5A, 40, 14, 0.6, 2.0, seed()));
            }
            // ── Miroir ──
            case "fx:prem_miroir_vitre" -> {
                cue(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.6f);
                if (fx) {
                    Vec3 glass = GestureClient.bodyPoint(p, yaw, 0, 24f, 8.53); // devant le torse
                    // r is the yaw in radians, and (-sin r, 0, cos r) is the horizontal facing
                    // direction. Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0). This vector
                    // orients the ripple.
                    float r = yaw * Mth.DEG_TO_RAD;
                    ClientFx.add(new PremiumFx2.GlassRipple(glass, new Vec3(-Mth.sin(r), 0, Mth.cos(r)),
                            0x9FE8FF, 26, seed()));
                }
            }
            // ── Lévitation / Héros ──
            case "fx:prem_levitation_envol" -> {
                cue(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1.3f);
                if (fx) {
                    ClientFx.add(new FxEffects.Ring(feet, 0xC77DFF, 18, 0.2, 1.3, 0.06, seed()));
                    ClientFx.add(new FxEffects.Sparkles(feet, 0xE6C8FF, 40, 12, 0.5, 1.2, seed()));
                }
            }
            case "fx:prem_levitation_onde" -> {
                if (fx) {
                    ClientFx.add(new FxEffects.Ring(feet, 0xC77DFF, 30, 0.15, 0.9, 0.04, seed()));
                    ClientFx.add(new FxEffects.Sparkles(feet, 0xE6C8FF, 40, 8, 0.4, 0.8, seed()));
                }
            }
            case "fx:prem_heros_saut" -> {
                cue(p, SoundEvents.PLAYER_ATTACK_SWEEP, 0.3f, 0.7f);
                if (fx) { // sillage de poussière au sol
                    // Three dust puffs at lateral offsets -5, 0 and 5 in bodyPoint's units, all at
                    // height 1. Each puff gets its own seed through seed() + i.
                    for (int i = 0; i < 3; i++)
                        ClientFx.add(new FxEffects.Puff(GestureClient.bodyPoint(p, yaw, (i - 1) * 5, 1f, 0),
                                0xB8AE9A, 18, 0.3, new Vec3(0, 0.005, 0), true, 0.4f, seed() + i));
                }
            }
            case "fx:prem_heros_impact" -> {
                cue(p, SoundEvents.ANVIL_LAND, 0.18f, 0.6f);
                cue(p, SoundEvents.PLAYER_BIG_FALL, 0.6f, 0.8f);
                if (fx) {
                    Vec3 fist = GestureClient.bodyPoint(p, yaw, -6, 0.5f, 3);
                    long s = seed();
                    ClientFx.add(new FxEffects.Ring(fist, 0xFFE2A0, 10, 0.10, 1.6, 0.07, s));
                    ClientFx.add(new FxEffects.Ring(fist, 0xFF8A4A, 16, 0.10, 2.4, 0.05, s + 1));
                    ClientFx.add(new FxEffects.Debris(fist, 0x8A7A62, 24, 14, 0.12, s + 2));
                    for (int i = 0; i < 5; i++) {
                        // 1.26 rad is close to 2π/5, so the five puffs sit about 72° apart around
                        // the fist. Each one drifts outward along its angle.
                        double a = i * 1.26;
                        ClientFx.add(new FxEffects.Puff(fist.add(Math.cos(a) * 0.3, 0.05, Math.sin(a) * 0.3),
                                0xB8AE9A, 26, 0.35, new Vec3(Math.cos(a) * 0.02, 0.006, Math.sin(a) * 0.02), true, 0.45f, s + 3 + i));
                    }
                }
            }
            // ── L'OR ──
            case "fx:prem_or" -> {
                cue(p, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.3f, 1.6f); // l'aumône qui tombe
                cue(p, SoundEvents.CHAIN_STEP, 0.3f, 1.8f);            // le tintement de la bourse
                if (fx) {
                    // The same yaw-to-direction conversion as the mirror case. Here it aims the
                    // coins forward.
                    float r = yaw * Mth.DEG_TO_RAD;
                    Vec3 fwd = new Vec3(-Mth.sin(r), 0, Mth.cos(r));
                    // les pièces partent de la main tendue, vers l'avant et le haut
                    Vec3 hand = GestureClient.bodyPoint(p, yaw, -7, 30f, 8);
                    // The launch direction is the facing vector plus 0.6 upward, so the coins
                    // leave the hand forward and up.
                    ClientFx.add(new PremiumFx2.GoldCoins(hand, fwd.add(0, 0.6, 0), 10, seed()));
                    ClientFx.add(new FxEffects.Sparkles(hand, 0xFFE070, 16, 4, 0.15, 0.2, seed()));
                }
            }
            // ── Les BISOUS ──
            case "fx:prem_bisou_smack" -> {
                // This marker plays only a sound and ignores fx.
                cue(p, SoundEvents.CHICKEN_EGG, 0.35f, 1.7f); // le SMACK du baiser
            }
            case "fx:prem_bisou" -> {
                cue(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.9f);
                if (fx) {
                    ClientFx.add(new FxEffects.HoloText(GestureClient.bodyPoint(p, yaw, -3, 30f, 14), "❤", "", 0xFF7AB8, 30, 1.6f, 0.5, seed()));
                    ClientFx.add(new LikeFx.Hearts(GestureClient.bodyPoint(p, yaw, -2, 30f, 16), 0xFF7AB8, 40, 5, seed()));
                }
            }
            default -> {}
        }
    }

    /**
     * These are pitch multipliers for the guitar note, and the random index in the note case picks
     * among all seven.
     */
    private static final float[] NOTES = {0.70f, 0.79f, 0.89f, 1.06f, 1.19f, 1.41f, 1.59f}; // pentatonique
    /**
     * The chord reuses NOTES entries 0, 3 and 5.
     */
    private static final float[] CHORD = {0.70f, 1.06f, 1.41f};

    /**
     * Unwraps the holder and hands off to the SoundEvent overload. A null holder plays nothing.
     */
    private static void cue(AbstractClientPlayer p, Holder<SoundEvent> s, float vol, float pitch) {
        if (s != null) cue(p, s.value(), vol, pitch);
    }

    private static void cue(AbstractClientPlayer p, SoundEvent s, float vol, float pitch) {
        // Returns early when sounds are disabled in the client config or while ClientFx reports
        // capturing, so neither case makes any sound.
        if (!RanksClientConfig.sounds() || ClientFx.capturing()) return;
        Minecraft mc = Minecraft.getInstance();
        // With no loaded level there is nothing to play the sound in, and a null event is skipped.
        if (mc.level == null || s == null) return;
        // The cue volume is scaled by the configured sound volume; for example 0.4 × 0.5 gives
        // 0.2. Results at or below 0.001 are dropped, so a volume setting of zero silences every
        // cue.
        float v = vol * RanksClientConfig.soundVolume();
        if (v <= 0.001f) return;
        // The sound is played locally at the player's position raised by 1.2, in the PLAYERS
        // category. The final false turns off distance delay.
        mc.level.playLocalSound(p.getX(), p.getY() + 1.2, p.getZ(), s, SoundSource.PLAYERS, v, pitch, false);
    }
}
