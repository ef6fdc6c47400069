/*
 * Turns a gesture cue name into one or two vanilla sounds, played only on this client at the
 * gesturing player's position. play dispatches on the name. Most cues go straight to cue. Crowd
 * cues first pass through onceShared so that each game tick plays one of them, and clap cues pass
 * through a per-tick counter that thins out many simultaneous claps. Every path ends in the
 * SoundEvent overload of cue, which checks the sound settings and scales volume. The throttling
 * state lives in static fields shared by all calls.
 */
package com.solvinix.client.gesture;

import com.solvinix.client.fx.ClientFx;
import com.solvinix.config.RanksClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * Jeu de sons des gestes. Mapping : cue de geste → 1-2 SoundEvents vanilla joués localement
 * à la position du joueur qui fait le geste (impact de pose, frottement de pas, souffle…).
 */
final class GestureSounds {
    /**
     * Only static members; instances are never created.
     */
    private GestureSounds() {}

    /** Joue le son illustrant le cue `name` pour le joueur `p`. */
    static void play(Player p, String name) {
        // An unknown name plays nothing through the default branch. A null name throws
        // NullPointerException, because a switch on a String dereferences it.
        switch (name) {
            case "clap" -> clap(p);                                  // applaudissements (compteur + jitter)
            // The clap goes through the per-tick throttle, but the snare is added unconditionally.
            // It can still be heard when the clap itself was cut to silence.
            case "clap_fort" -> { clap(p); cue(p, SoundEvents.NOTE_BLOCK_SNARE.value(), 0.4f, 1.2f); }

            // Constants typed as Holder resolve to the Holder overload of cue, and plain
            // SoundEvent constants resolve to the other overload. Both reach the same checks.
            case "step" -> cue(p, SoundEvents.WOOD_STEP, 0.3f, 1.0f);
            case "pas" -> cue(p, SoundEvents.GRASS_STEP, 0.3f, 1.0f);
            case "conga_step" -> cue(p, SoundEvents.WOOD_STEP, 0.25f, 1.1f);
            case "pas_cadence" -> cue(p, SoundEvents.WOOD_STEP, 0.35f, 0.8f);
            case "pieds_qui_glissent" -> cue(p, SoundEvents.GRAVEL_STEP, 0.3f, 1.2f);

            case "hop" -> cue(p, SoundEvents.WOOL_STEP, 0.45f, 1.2f);
            case "land" -> cue(p, SoundEvents.WOOL_FALL, 0.4f, 1.0f);
            // Both layers go through cue separately, so each is checked and volume-scaled on its
            // own.
            case "thud" -> { cue(p, SoundEvents.WOOL_FALL, 0.7f, 0.7f); cue(p, SoundEvents.PLAYER_SMALL_FALL, 0.4f, 0.8f); }
            case "slam" -> { cue(p, SoundEvents.WOOD_HIT, 0.8f, 0.7f); cue(p, SoundEvents.ANVIL_LAND, 0.12f, 1.6f); }
            case "stomp" -> { cue(p, SoundEvents.WOOD_STEP, 0.6f, 0.7f); cue(p, SoundEvents.WOOL_FALL, 0.3f, 0.8f); }

            // The two names share one case, and the pitch is chosen by name: spin gives 1.6 and
            // whoosh_slow gives 0.6.
            case "spin", "whoosh_slow" -> cue(p, SoundEvents.PLAYER_ATTACK_SWEEP, 0.18f, name.equals("spin") ? 1.6f : 0.6f);
            case "kick" -> cue(p, SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.3f, 1.3f);
            case "knee_pop" -> cue(p, SoundEvents.PLAYER_ATTACK_WEAK, 0.25f, 1.5f);
            case "kneel" -> { cue(p, SoundEvents.WOOL_STEP, 0.5f, 0.8f); cue(p, SoundEvents.GRAVEL_STEP, 0.25f, 0.9f); }
            case "sit" -> { cue(p, SoundEvents.WOOL_STEP, 0.45f, 0.75f); cue(p, SoundEvents.WOOD_STEP, 0.25f, 0.9f); }
            case "lie_down", "floor_hit" -> cue(p, SoundEvents.WOOL_FALL, 0.6f, 0.8f);

            // Values picked by name: grip plays at volume 0.5 and pitch 1.4, shake at 0.3 and 1.2,
            // and pfc_tap falls through both tests to 0.5 and 1.1.
            case "grip", "shake", "pfc_tap" ->
                    cue(p, SoundEvents.WOOL_HIT, name.equals("shake") ? 0.3f : 0.5f,
                            name.equals("grip") ? 1.4f : name.equals("shake") ? 1.2f : 1.1f);
            case "pfc_shoot" -> { cue(p, SoundEvents.WOOL_HIT, 0.5f, 1.5f); cue(p, SoundEvents.NOTE_BLOCK_HAT, 0.35f, 1.2f); }
            case "hug" -> { cue(p, SoundEvents.WOOL_STEP, 0.5f, 0.8f); cue(p, SoundEvents.ARMOR_EQUIP_LEATHER, 0.35f, 0.9f); }
            case "group_hug", "sway" -> cue(p, SoundEvents.WOOL_STEP, 0.35f, name.equals("sway") ? 1.2f : 0.8f);
            case "pile" -> cue(p, SoundEvents.WOOL_HIT, 0.5f, 0.9f);
            case "pat" -> cue(p, SoundEvents.WOOL_HIT, 0.4f, 1.25f);
            case "check" -> { cue(p, SoundEvents.WOOL_HIT, 0.8f, 0.7f); cue(p, SoundEvents.PLAYER_ATTACK_WEAK, 0.25f, 0.6f); }

            case "snap", "robot_tick" -> cue(p, SoundEvents.NOTE_BLOCK_HAT, 0.4f, name.equals("snap") ? 1.8f : 1.6f);
            // Pitch by name: hat_tip 1.4, flex 0.7, bow 0.8, and shrug takes the last fallback,
            // 1.1.
            case "hat_tip", "shrug", "bow", "flex" ->
                    cue(p, SoundEvents.ARMOR_EQUIP_LEATHER, 0.35f, name.equals("hat_tip") ? 1.4f : name.equals("flex") ? 0.7f : name.equals("bow") ? 0.8f : 1.1f);
            case "wave_whoosh" -> cue(p, SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.18f, 1.5f);
            case "salute" -> cue(p, SoundEvents.ARMOR_EQUIP_GENERIC, 0.4f, 1.2f);
            case "heel_click" -> cue(p, SoundEvents.WOODEN_BUTTON_CLICK_ON, 0.6f, 0.9f);
            case "slide" -> cue(p, SoundEvents.SNOW_STEP, 0.3f, 1.3f);
            case "lean_wall" -> cue(p, SoundEvents.STONE_STEP, 0.4f, 0.9f);
            case "freeze" -> { cue(p, SoundEvents.PLAYER_ATTACK_WEAK, 0.3f, 0.7f); cue(p, SoundEvents.NOTE_BLOCK_SNARE, 0.35f, 1.0f); }
            case "robot_boot" -> cue(p, SoundEvents.BEACON_ACTIVATE, 0.2f, 1.8f);
            case "power_down" -> cue(p, SoundEvents.BEACON_DEACTIVATE, 0.25f, 1.5f);

            case "laugh" -> cue(p, SoundEvents.WITCH_CELEBRATE, 0.3f, 1.5f);
            // The dedupe key is the actual name, so crowd_cheer and team_shout are deduplicated
            // separately rather than as one shared cue.
            case "crowd_cheer", "team_shout" -> { if (onceShared(name, p)) cue(p, SoundEvents.VILLAGER_CELEBRATE, 0.6f, 1.05f); }
            case "group_laugh" -> { if (onceShared(name, p)) cue(p, SoundEvents.WITCH_CELEBRATE, 0.35f, 1.4f); }
            case "sob" -> cue(p, SoundEvents.VILLAGER_NO, 0.25f, 0.8f);
            case "aww" -> cue(p, SoundEvents.VILLAGER_NO, 0.25f, 1.3f);
            case "facepalm" -> { cue(p, SoundEvents.WOOL_HIT, 0.6f, 1.1f); cue(p, SoundEvents.PLAYER_ATTACK_WEAK, 0.2f, 1.2f); }
            case "scratch", "hands_ground" -> cue(p, SoundEvents.WOOL_STEP, 0.35f, name.equals("scratch") ? 1.5f : 0.9f);
            case "sniff" -> cue(p, SoundEvents.FOX_SNIFF, 0.4f, 1.2f);
            case "dizzy" -> cue(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 0.7f);
            case "camera" -> cue(p, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 0.5f, 1.6f);
            case "heart" -> cue(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.4f);
            case "ping" -> cue(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.6f);
            case "ding" -> cue(p, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.35f, 1.5f);

            case "clink" -> { cue(p, SoundEvents.GLASS_HIT, 0.6f, 1.6f); cue(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.8f); }
            // The single onceShared check gates both layers together, so a duplicate in the same
            // tick drops the glass and the chime at once.
            case "clink_groupe" -> { if (onceShared(name, p)) { cue(p, SoundEvents.GLASS_HIT, 0.7f, 1.6f); cue(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.7f); } }
            case "drink" -> cue(p, SoundEvents.GENERIC_DRINK, 0.45f, 1.1f);
            case "ahh" -> cue(p, SoundEvents.PLAYER_BURP, 0.35f, 1.3f);
            case "yes" -> cue(p, SoundEvents.PLAYER_LEVELUP, 0.3f, 1.4f);
            case "tour_reussi" -> { if (onceShared(name, p)) cue(p, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.45f, 1.5f); }

            case "pow" -> cue(p, SoundEvents.PLAYER_ATTACK_STRONG, 0.35f, 0.8f);
            case "whoosh_bras", "ola_whoosh" -> cue(p, SoundEvents.PLAYER_ATTACK_SWEEP, 0.15f, 1.4f);
            case "whoosh_rate" -> cue(p, SoundEvents.PLAYER_ATTACK_SWEEP, 0.25f, 1.4f);
            case "froissement" -> cue(p, SoundEvents.ARMOR_EQUIP_LEATHER, 0.4f, 1.1f);
            case "elbow_tap" -> cue(p, SoundEvents.WOOD_HIT, 0.5f, 1.0f);
            case "pan_bouche" -> cue(p, SoundEvents.CHICKEN_EGG, 0.4f, 1.5f);
            case "frotte_mains" -> cue(p, SoundEvents.WOOL_STEP, 0.35f, 1.6f);
            case "souffle_effort" -> cue(p, SoundEvents.WOOL_STEP, 0.25f, 0.7f);
            case "shutter" -> { if (onceShared(name, p)) { cue(p, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 0.6f, 1.4f); cue(p, SoundEvents.WOODEN_BUTTON_CLICK_ON, 0.5f, 1.8f); } }
            case "gasp" -> cue(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 2.0f);

            case "deal", "go" -> cue(p, SoundEvents.NOTE_BLOCK_BELL, 0.45f, name.equals("deal") ? 1.4f : 1.0f);
            case "coude" -> cue(p, SoundEvents.WOOD_HIT, 0.35f, 1.3f);
            case "oui" -> cue(p, SoundEvents.VILLAGER_CELEBRATE, 0.45f, 1.2f);
            case "non" -> cue(p, SoundEvents.VILLAGER_NO, 0.45f, 1.1f);

            case "souffle" -> cue(p, SoundEvents.PLAYER_BREATH, 0.3f, 1.0f);
            // Like the other shared cases, rires and rire keep distinct keys in onceShared.
            case "rires", "rire" -> { if (onceShared(name, p)) cue(p, SoundEvents.WITCH_CELEBRATE, 0.3f, 1.5f); }
            case "pouf" -> cue(p, SoundEvents.WOOL_PLACE, 0.4f, 1.7f);
            case "claquement_doigts" -> cue(p, SoundEvents.WOODEN_BUTTON_CLICK_ON, 0.55f, 1.9f);

            case "corde_saisie" -> cue(p, SoundEvents.LEASH_KNOT_PLACE, 0.45f, 1.0f);
            case "corde_lachee" -> { if (onceShared(name, p)) cue(p, SoundEvents.LEASH_KNOT_BREAK, 0.6f, 0.9f); }
            case "effort_ho_hisse" -> { if (onceShared(name, p)) cue(p, SoundEvents.VILLAGER_WORK_TOOLSMITH, 0.4f, 0.8f); }
            case "creak" -> cue(p, SoundEvents.WOOD_STEP, 0.3f, 0.6f);
            case "tape_dos" -> cue(p, SoundEvents.WOOL_HIT, 0.5f, 1.2f);

            case "beat" -> { if (onceShared(name, p)) cue(p, SoundEvents.NOTE_BLOCK_BASEDRUM, 0.5f, 1.0f); }
            case "crowd_ohh" -> { if (onceShared(name, p)) cue(p, SoundEvents.VILLAGER_AMBIENT, 0.4f, 0.9f); }
            case "final_hit" -> { if (onceShared(name, p)) cue(p, SoundEvents.NOTE_BLOCK_BASEDRUM, 0.6f, 1.0f); }
            case "toss" -> { if (onceShared(name, p)) cue(p, SoundEvents.PLAYER_ATTACK_SWEEP, 0.2f, 0.9f); }
            case "catch" -> { if (onceShared(name, p)) cue(p, SoundEvents.WOOL_FALL, 0.5f, 1.1f); }
            case "collapse", "boum_au_sol" -> { cue(p, SoundEvents.WOOL_FALL, 0.7f, 0.7f); cue(p, SoundEvents.PLAYER_SMALL_FALL, 0.35f, 0.8f); }

            // The fully qualified SoundEvents is the same class as the import. The call to value()
            // sends this through the SoundEvent overload.
            case "canon_charge" -> cue(p, net.minecraft.sounds.SoundEvents.CROSSBOW_LOADING_END.value(), 0.6f, 0.9f);
            case "canon_arme" -> cue(p, SoundEvents.LEVER_CLICK, 0.5f, 0.7f);
            case "canon_clic" -> cue(p, SoundEvents.DISPENSER_FAIL, 0.7f, 1.4f);
            case "canon_boum" -> { cue(p, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9f, 1.1f); cue(p, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.6f, 1.2f); }

            case "ecrin_open" -> cue(p, SoundEvents.WOODEN_TRAPDOOR_OPEN, 0.35f, 1.7f);
            case "ecrin_close" -> cue(p, SoundEvents.WOODEN_TRAPDOOR_CLOSE, 0.35f, 1.6f);

            case "bip" -> { if (onceShared(name, p)) cue(p, SoundEvents.NOTE_BLOCK_PLING, 0.45f, 1.8f); }
            case "paf_polochon" -> cue(p, SoundEvents.WOOL_HIT, 0.7f, 0.9f);
            case "epees_tintent" -> cue(p, SoundEvents.ANVIL_LAND, 0.08f, 2.0f);
            case "bouh" -> cue(p, SoundEvents.GHAST_SCREAM, 0.12f, 1.6f);

            case "feu_crepite_boucle" -> cue(p, SoundEvents.CAMPFIRE_CRACKLE, 0.5f, 1.0f);
            case "salut" -> cue(p, SoundEvents.ARMOR_EQUIP_IRON, 0.35f, 1.2f);

            // No sound and no state change for names not listed.
            default -> { /* silence par défaut : pas de son déclaré pour ce geste */ }
        }
    }

    /**
     * onceShared remembers only the last name and tick. Starting at Long.MIN_VALUE keeps the first
     * call from matching a real game time together with the empty name.
     */
    private static String sharedName = "";
    private static long sharedTick = Long.MIN_VALUE;

    /** Vrai une seule fois par tick et par geste "effet de foule" (évite la cacophonie quand
        plusieurs spectateurs déclenchent le même son groupé en même temps). */
    private static boolean onceShared(String name, Player p) {
        // The game time comes from the player's own level, whereas clap reads the client's current
        // level.
        long gt = p.level().getGameTime();
        // Example at tick 500: "beat" from A returns true and "beat" from B returns false. "bip"
        // then returns true and replaces the key, so a later "beat" in tick 500 returns true
        // again.
        if (gt == sharedTick && name.equals(sharedName)) return false;
        sharedTick = gt; sharedName = name; return true;
    }

    /** Anti-saturation : par tick, les CLAP_FULL premiers claquements ont le son complet,
        les suivants jusqu'à CLAP_LIGHT n'ont qu'un bruit de main sourd, au-delà silence.
        Compteur remis à zéro à chaque tick. Tes propres claquements ne comptent pas. */
    private static final int CLAP_FULL = 3, CLAP_LIGHT = 8;
    /**
     * clapTick holds the tick that claps counts for. A new tick resets the counter before it is
     * used.
     */
    private static long clapTick = Long.MIN_VALUE;
    private static int claps;

    /** Son d'applaudissement, limité par le compteur par tick ci-dessus. */
    private static void clap(Player player) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level the method returns early, and the counter is left untouched.
        if (mc.level == null) return;
        long gameTick = mc.level.getGameTime();
        if (gameTick != clapTick) { clapTick = gameTick; claps = 0; }
        // The local player's claps get order 0 and never advance the counter, so they always play
        // in full. Other players number 1, 2, 3… in call order within a tick.
        boolean self = player == mc.player;
        int order = self ? 0 : ++claps;
        // Order 9 and above are silent. Orders 4 to 8 reach only the wool hit below.
        if (order > CLAP_LIGHT) return;                                   // au-delà → silence (le visuel continue)
        // Léger décalage de hauteur (±0.08) dérivé de l'UUID pour varier les claquements.
        int id = (int) (player.getUUID().getLeastSignificantBits() & 0xF);
        // id 0 gives (−7.5/7.5)·0.08 = −0.08, id 15 gives +0.08, and id 7 gives about −0.0053. The
        // offset is added to every layer of this clap.
        float pitch = ((id - 7.5f) / 7.5f) * 0.08f;
        if (order <= CLAP_FULL) {
            // Only the first three claps of the tick (and every local clap) get the two button
            // clicks.
            cue(player, SoundEvents.WOODEN_BUTTON_CLICK_ON, 0.55f, 1.9f + pitch);
            cue(player, SoundEvents.BAMBOO_WOOD_BUTTON_CLICK_ON, 0.45f, 1.6f + pitch);
        }
        // The muffled hand layer plays for every order up to CLAP_LIGHT.
        cue(player, SoundEvents.WOOL_HIT, 0.7f, 1.3f + pitch);
    }

    /**
     * A null holder is skipped. Otherwise the holder is unwrapped and handed to the SoundEvent
     * overload.
     */
    private static void cue(Player p, net.minecraft.core.Holder<SoundEvent> sound, float vol, float pitch) {
        if (sound != null) cue(p, sound.value(), vol, pitch);
    }

    /** Joue un son local à la position du joueur (si les sons sont activés et hors capture). */
    private static void cue(Player p, SoundEvent sound, float vol, float pitch) {
        // Nothing plays when sounds are disabled in the client config or while
        // ClientFx.capturing() is true. These checks run before any volume math.
        if (!RanksClientConfig.sounds() || ClientFx.capturing()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || sound == null) return;
        // The configured volume multiplies the cue volume: 0.5 × 0.5 gives 0.25, and a setting of
        // 0 gives 0, which the threshold drops.
        float v = vol * RanksClientConfig.soundVolume();
        if (v <= 0.001f) return;
        // The sound is positioned 1.2 blocks above the player's position and routed to the PLAYERS
        // category, so the game's player-sound slider also applies. The false disables the
        // distance delay.
        mc.level.playLocalSound(p.getX(), p.getY() + 1.2, p.getZ(), sound, SoundSource.PLAYERS, v, pitch, false);
    }
}
