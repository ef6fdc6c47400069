package com.solvinix.client.fx;

import com.solvinix.config.RanksClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Sons courts (vanilla) joues localement cote client, en coherence avec les
 * particules de chaque effet. Aucun asset necessaire.
 * <ul>
 *   <li>PRISE DE SOL : un son par style d'atterrissage, pitch legerement aleatoire ;</li>
 *   <li>IMPACT AU SOL : "SPLAT !" = empilement de sons vanilla (thud + clonk + squish) ;</li>
 *   <li>MORTS, FEUX D'ARTIFICE, RETOURS ENTRE JOUEURS, FANFARES : sons distincts par style.</li>
 * </ul>
 * Volume global par joueur (option "sounds" des reglages).
 */
public final class FxSounds {
    private FxSounds() {}

    // =========== bas niveau =====================================================

    private static void play(Vec3 at, SoundEvent s, float vol, float pitch) {
        // Nothing plays when the player's sound option is off, or while ClientFx is capturing, so
        // a captured image gets no audio from these effects.
        if (!RanksClientConfig.sounds() || ClientFx.capturing()) return; // jamais dans une photo
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, as on the title screen, or with a null event, the call does
        // nothing.
        if (mc.level == null || s == null) return;
        // The caller's volume is scaled by the player's volume setting. For example, 0.7 at a
        // setting of 0.5 plays at 0.35.
        float v = vol * RanksClientConfig.soundVolume();
        // Results at or below 0.001 are dropped. This covers a zero setting, a falloff of 0 and
        // negative volumes.
        if (v <= 0.001f) return;
        // The sound is played locally in the PLAYERS category with no distance delay. Only this
        // client hears it, and the game's players volume slider also applies.
        mc.level.playLocalSound(at.x, at.y, at.z, s, SoundSource.PLAYERS, v, pitch, false);
    }

    /** Variante acceptant une Holder. */
    private static void play(Vec3 at, Holder<SoundEvent> s, float vol, float pitch) {
        // A null holder is ignored, the same as a null event in the overload above.
        if (s == null) return;
        play(at, s.value(), vol, pitch);
    }

    /** Legere variation de pitch (+/- amount) pour eviter l'effet "boucle". */
    private static float jitter(float base, float amount) {
        // The pitch is uniform in [base - amount, base + amount). For example, jitter(0.7f, 0.1f)
        // gives 0.6 to 0.8.
        return base + (float) (Math.random() * 2.0 - 1.0) * amount;
    }

    // =========== PRISE DE SOL (par style d'atterrissage) ========================

    /** Son de la touche de l'atterrissage (la prise fait le travail, le splat fait l'impact). */
    public static void landing(String style, Vec3 at, int tier) {
        // Tier 0 gives 0.5, tier 1 gives 0.85 and tier 2 gives 1.2, so higher falls are louder.
        // Only the styled cases use t.
        float t = 0.5f + tier * 0.35f; // plus on a chute de haut, plus l'impact touche
        // The style must not be null, because a switch on a null String throws.
        switch (style) {
            case "poussiere" -> { // crunch brut + boom de poussiere
                play(at, SoundEvents.GRAVEL_BREAK, 0.7f * t, jitter(0.7f, 0.1f));
                if (tier >= 1) play(at, SoundEvents.GENERIC_EXPLODE, 0.25f * t, 1.7f);
            }
            case "etincelles" -> { // eclat + chime
                play(at, SoundEvents.FIREWORK_ROCKET_BLAST, 0.5f * t, jitter(1.3f, 0.15f));
                play(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f * t, jitter(1.4f, 0.2f));
            }
            case "petales" -> { // toucher de plume sur feuilles + mini carillon
                play(at, SoundEvents.CHERRY_LEAVES_BREAK, 0.8f * t, jitter(1.1f, 0.15f));
                if (tier >= 1) play(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f * t, 1.8f);
            }
            case "flammes" -> { // whoosh + souffle de brasier
                play(at, SoundEvents.BLAZE_SHOOT, 0.6f * t, jitter(0.9f, 0.1f));
                if (tier >= 1) play(at, SoundEvents.FIRECHARGE_USE, 0.5f * t, 1.1f);
            }
            case "givre" -> { // cristallisation + crunch de glace
                play(at, SoundEvents.GLASS_BREAK, 0.5f * t, jitter(1.3f, 0.15f));
                play(at, SoundEvents.SNOW_BREAK, 0.8f * t, 0.8f);
                if (tier >= 1) play(at, SoundEvents.PLAYER_HURT_FREEZE, 0.5f * t, 1.2f);
            }
            case "arcane" -> { // enchantement + sort
                play(at, SoundEvents.ENCHANTMENT_TABLE_USE, 0.6f * t, jitter(1.2f, 0.1f));
                if (tier >= 1) play(at, SoundEvents.EVOKER_CAST_SPELL, 0.45f * t, 1.3f);
            }
            case "cosmique" -> { // balise + eclatement d'etoiles
                play(at, SoundEvents.BEACON_POWER_SELECT, 0.5f * t, jitter(1.5f, 0.2f));
                play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.5f * t, 1.2f);
            }
            default -> { // defaut : onde de choc sourde
                // The default style ignores t and uses fixed volumes for each tier.
                if (tier == 0) play(at, SoundEvents.GRAVEL_BREAK, 0.35f, 0.9f);
                else play(at, SoundEvents.GENERIC_EXPLODE, tier >= 2 ? 0.55f : 0.3f, tier >= 2 ? 1.2f : 1.6f);
            }
        }
        // This is added for every style, including the default, at a fixed volume that does not
        // depend on t.
        if (tier >= 2) play(at, SoundEvents.ANVIL_LAND, 0.35f, 0.55f); // grosse chute = clinquant mat
    }

    // =========== IMPACT AU SOL ("SPLAT !") ======================================

    /** Gros impact : accumulation de sons vanilla = le joueur entend la chute s'ecraser. */
    public static void splat(Vec3 at, boolean big) {
        // g only scales the body-fall sound. The other layers pick their own volumes from big.
        float g = big ? 1.0f : 0.6f;
        play(at, SoundEvents.PLAYER_BIG_FALL, g, big ? 0.75f : 0.95f);     // corps qui s'ecrase
        play(at, SoundEvents.ANVIL_LAND, big ? 0.7f : 0.35f, big ? 1.35f : 1.6f); // acier qui s'eclate
        play(at, SoundEvents.SLIME_SQUISH, big ? 0.8f : 0.4f, 0.7f);       // flaque elastique
        if (big) play(at, SoundEvents.ITEM_BREAK, 0.6f, 0.8f);             // de la casse dans l'air
        // The chime plays at the same volume and pitch whether big is true or false.
        play(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.9f);            // petite etoile d'argent
    }

    // =========== SAUT (signature sonore discrete) ===============================

    public static void jump(String style, Vec3 at) {
        // Only five styles make a jump sound. A null style throws.
        switch (style) {
            case "etincelles" -> play(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.25f, jitter(1.7f, 0.2f));
            case "flammes" -> play(at, SoundEvents.FIRECHARGE_USE, 0.2f, 1.6f);
            case "cosmique" -> play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.2f, 1.6f);
            case "arcane" -> play(at, SoundEvents.EVOKER_CAST_SPELL, 0.15f, 1.8f);
            case "givre" -> play(at, SoundEvents.SNOW_BREAK, 0.3f, 1.3f);
            default -> { } // les autres styles : seulement les particules
        }
    }

    // =========== MORTS KILLFX (son dedie par style) =============================

    public static void kill(String style, Vec3 at, int category, float k) {
        // k = 1 gives 1.0 and k = 1.41 gives about 1.12. From k of about 2.33 upward the value
        // stays capped at 1.4.
        float v = Math.min(1.4f, 0.7f + k * 0.3f); // plus k est grand, plus ca sonne
        switch (style) {
            case "eclat" -> {
                play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.7f * v, 1.1f);
                play(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.6f * v, 1.0f);
            }
            case "ames" -> { // ames qui s'echappent + cri lointain
                // 1.2 * v can exceed 1. It is passed on as is and then scaled by the volume
                // setting.
                play(at, SoundEvents.SOUL_ESCAPE, 1.2f * v, 0.9f);
                play(at, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.12f * v, 1.8f);
            }
            case "foudre" -> {
                play(at, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f * v, 1.1f);
                play(at, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.45f * v, 1.3f);
            }
            case "explosion" -> {
                play(at, SoundEvents.GENERIC_EXPLODE, 0.8f * v, 1.0f);
                play(at, SoundEvents.FIRECHARGE_USE, 0.5f * v, 0.9f);
            }
            case "gel" -> { // crunch de glace (gele)
                play(at, SoundEvents.GLASS_BREAK, 0.8f * v, 1.0f);
                play(at, SoundEvents.PLAYER_HURT_FREEZE, 0.7f * v, 1.0f);
                play(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.5f * v, 1.2f);
            }
            case "sceau" -> { // sceau demoniaque
                play(at, SoundEvents.EVOKER_PREPARE_SUMMON, 0.7f * v, 0.9f);
                play(at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5f * v, 0.8f);
            }
            case "artifice" -> {
                play(at, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.9f * v, 1.0f);
            }
            case "singularite" -> { // boom sonique + teleportation
                play(at, SoundEvents.WARDEN_SONIC_BOOM, 0.45f * v, 1.6f);
                play(at, SoundEvents.ENDERMAN_TELEPORT, 0.7f * v, 0.6f);
            }
            case "meteore" -> { // impact meteorique
                play(at, SoundEvents.BLAZE_SHOOT, 0.8f * v, 0.6f);
            }
            default -> play(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.5f * v, 1.0f);
        }
        // Category 2 adds a level-up at a fixed volume on top of whichever style played.
        if (category == 2) play(at, SoundEvents.PLAYER_LEVELUP, 0.55f, 0.9f);
    }

    // =========== SIGNATURES ======================================================

    /** Impact sourd du meteore qui percute le sol. */
    public static void meteorImpact(Vec3 at) {
        play(at, SoundEvents.GENERIC_EXPLODE, 1.0f, 0.7f);
        play(at, SoundEvents.ANVIL_LAND, 0.5f, 0.5f);
        play(at, SoundEvents.FIRECHARGE_USE, 0.7f, 0.8f);
        play(at, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3f, 0.9f);
    }

    /** Explosion de l'artificier. */
    public static void artificeBurst(Vec3 at) {
        play(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.0f, 1.0f);
        play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.9f, 1.0f);
    }

    // =========== FEUX D'ARTIFICE (par style de tir / d'eclatement) ==============

    /** Tir d'une fusee. */
    public static void fireworkLaunch(Vec3 at) { fireworkLaunch(at, 0); }

    /**
     * Tir hierarchise (tier 0..3) : plus le tier est haut, plus c'est bruyant et
     * grave ; au tier 3 s'ajoute une balise.
     */
    public static void fireworkLaunch(Vec3 at, int tier) {
        // Tiers 0 and 1 sound the same here. From tier 2 the launch is twice as loud and lower in
        // pitch.
        play(at, SoundEvents.FIREWORK_ROCKET_LAUNCH, tier >= 2 ? 0.9f : 0.45f,
            jitter(tier >= 2 ? 0.7f : 1.05f, 0.15f));
        if (tier >= 2) {
            // Values above 3 get the tier-2 volume here and no beacon, since both checks compare
            // with 3 exactly.
            play(at, SoundEvents.GENERIC_EXPLODE, tier == 3 ? 0.8f : 0.4f, jitter(0.5f, 0.1f));
        }
        if (tier == 3) {
            play(at, SoundEvents.BEACON_ACTIVATE, 0.8f, 0.6f);
        }
    }

    /** Burst de fusee (explosion) selon le style/forme. */
    public static void fireworkBurst(Vec3 at, int style) { fireworkBurst(at, style, false); }

    public static void fireworkBurst(Vec3 at, int style, boolean mega) {
        // The ternary picks the int overload. mega gives tier 1, otherwise tier 0.
        fireworkBurst(at, style, mega ? 1 : 0); // mega = tier 1
    }

    /**
     * Burst hierarchise : 0 tir simple, puis des couches de plus en plus lourdes
     * jusqu'au tier 3 (tonnerre + rumble de destruction).
     */
    public static void fireworkBurst(Vec3 at, int style, int tier) {
        // Couche de tonnerre empilee avec le poids du tier.
        if (tier >= 1) {
            // Tier 1 plays this at half volume. Tier 3 and above drop the pitch to around 0.4.
            play(at, SoundEvents.GENERIC_EXPLODE, tier >= 2 ? 1.0f : 0.5f, jitter(tier >= 3 ? 0.4f : 0.6f, 0.1f));
            play(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR, 1.0f, jitter(0.7f, 0.1f));
        }
        if (tier >= 2) play(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.0f, jitter(0.6f, 0.1f));
        if (tier >= 3) {
            play(at, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6f, jitter(0.8f, 0.1f));
            play(at, SoundEvents.WITHER_BREAK_BLOCK, 0.5f, 0.5f); // rumble de destruction
        }
        // The style layer always plays on top of the tier layers. At tier 0 it is the only sound.
        switch (style) {
            case 2, 8 -> { // dense, twinkle
                play(at, SoundEvents.FIREWORK_ROCKET_BLAST, 0.7f, jitter(0.9f, 0.1f));
                play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.9f, jitter(1.0f, 0.15f));
            }
            case 4, 9 -> { // solennel
                play(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9f, jitter(0.8f, 0.1f));
            }
            default -> {
                play(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.8f, jitter(1.0f, 0.15f));
                // Half of the bursts get the extra twinkle, so repeated bursts vary.
                if (Math.random() < 0.5) {
                    play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.6f, jitter(1.1f, 0.2f));
                }
            }
        }
    }

    /** Pose du bouquet : grand blast + boum + clochette de validation. */
    public static void bouquet(Vec3 at) {
        play(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.0f, 0.8f);
        play(at, SoundEvents.GENERIC_EXPLODE, 0.6f, 0.6f);
        play(at, SoundEvents.PLAYER_LEVELUP, 0.5f, 1.2f);
    }

    /** Craquement de braise (etincelles montantes). */
    public static void emberCrackle(Vec3 at) {
        play(at, SoundEvents.FIRE_AMBIENT, 0.8f, jitter(1.1f, 0.2f));
        play(at, SoundEvents.LAVA_POP, 0.4f, jitter(1.3f, 0.2f));
        play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.5f, jitter(0.9f, 0.1f));
    }

    /** Eclatement d'une fusee en deux. */
    public static void fireworkSplit(Vec3 at) {
        play(at, SoundEvents.FIREWORK_ROCKET_BLAST_FAR, 0.8f, jitter(1.2f, 0.2f));
        play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.6f, jitter(1.1f, 0.2f));
    }

    // =========== RETOURS ENTRE DEUX JOUEURS ======================================

    /**
     * Facteur de volume selon la distance au joueur local : 1 au contact, 0 a
     * partir de {@code range} (1 s'il n'y a pas de joueur).
     */
    private static float falloff(Vec3 at, double range) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // With no local player the sound is not attenuated.
        if (mc.player == null) return 1f;
        double d = mc.player.position().distanceTo(at);
        // With range 48, a distance of 24 gives 0.5. At 48 or more the result is 0, which play()
        // then skips.
        return (float) Math.max(0.0, 1.0 - d / range);
    }

    /** Reponse positive : chime qui monte avec k. */
    public static void peerYes(Vec3 at, float k) {
        // k = 0 starts at pitch 1.0 and k = 1 reaches 1.8. All three pitches rise with k.
        play(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1.0f + 0.8f * k);
        play(at, SoundEvents.NOTE_BLOCK_BELL, 0.55f, 1.1f + 0.7f * k);
        play(at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.3f, 1.2f + 0.5f * k);
    }

    /** Quelqu'un t'a like : carillon dedie. */
    public static void like(Vec3 at) {
        play(at, SoundEvents.CHICKEN_EGG, 0.5f, 1.8f);
        play(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.4f);
        play(at, SoundEvents.NOTE_BLOCK_CHIME, 0.45f, 1.7f);
    }

    /** Reponse negative : sons graves et etouffes. */
    public static void peerNo(Vec3 at) {
        play(at, SoundEvents.NOTE_BLOCK_BASEDRUM, 0.65f, 0.55f);
        play(at, SoundEvents.WOOL_PLACE, 0.8f, 0.6f);
        play(at, SoundEvents.NOTE_BLOCK_BASS, 0.35f, 0.6f);
    }

    /** Le pont se forme : frissonnement aigu. */
    public static void peerBeam(Vec3 at) {
        play(at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1.7f);
        play(at, SoundEvents.BEACON_POWER_SELECT, 0.25f, 2.0f);
    }

    /** Progression : montee si oui, notes graves sinon. */
    public static void peerProgress(Vec3 at, boolean yes, float k) {
        if (yes) {
            play(at, SoundEvents.NOTE_BLOCK_CHIME, 0.6f, 0.9f + 0.9f * k);
            play(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.5f + 0.4f * k);
        } else {
            play(at, SoundEvents.NOTE_BLOCK_BASS, 0.45f, 0.6f);
            play(at, SoundEvents.NOTE_BLOCK_BASEDRUM, 0.3f, 0.7f);
        }
    }

    /**
     * Son de reussite, gradue par l'etape : etape 0 = fanfare de defi (attenuee
     * avec la distance) + balise ; etape 1 = cloche ; ensuite cloche aigue + level up.
     */
    public static void peerComplete(Vec3 at, int step) {
        switch (step) {
            case 0 -> {
                // Only the fanfare fades with distance. The beacon plays at full volume however
                // far away it is.
                play(at, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.8f * falloff(at, 48), 1.0f);
                play(at, SoundEvents.BEACON_ACTIVATE, 0.6f, 1.3f);
            }
            case 1 -> play(at, SoundEvents.BELL_BLOCK, 1.0f, 1.0f);
            // Step 2 and above, and any negative step, fall here.
            default -> {
                play(at, SoundEvents.BELL_BLOCK, 0.8f, 1.5f);
                play(at, SoundEvents.PLAYER_LEVELUP, 0.6f, 1.2f);
            }
        }
    }

    /** Refus : balise qui s'eteint a l'etape 0, didgeridoo seul ensuite. */
    public static void peerReject(Vec3 at, int step) {
        // Any step other than 0, including negative ones, gets the single didgeridoo.
        if (step == 0) {
            play(at, SoundEvents.BEACON_DEACTIVATE, 0.7f, 0.8f);
            play(at, SoundEvents.GLASS_BREAK, 0.45f, 0.6f);
            play(at, SoundEvents.NOTE_BLOCK_DIDGERIDOO, 0.55f, 0.75f);
        } else {
            play(at, SoundEvents.NOTE_BLOCK_DIDGERIDOO, 0.55f, 0.6f);
        }
    }

    /** Appel : cloche + chime a l'etape 0, cloche plus aigue ensuite. */
    public static void peerCall(Vec3 at, int step) {
        // As in peerReject, every step other than 0 takes the else branch.
        if (step == 0) {
            play(at, SoundEvents.BELL_BLOCK, 0.9f, 1.0f);
            play(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.2f);
        } else {
            play(at, SoundEvents.BELL_BLOCK, 0.7f, 1.26f);
        }
    }

    // =========== FANFARES HUD (echos sonores des bandeaux) =======================

    /** Le texte est ignore : seul le kind choisit la fanfare. */
    public static void burst(String kind, Vec3 at, String text) { burst(kind, at); }

    /** Kinds avec vraie fanfare (les autres restent silencieux). */
    public static void burst(String kind, Vec3 at) {
        // Unknown kinds stay silent. A null kind throws.
        switch (kind) {
            case "promotion" -> {
                play(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9f, 1.0f);
                play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.8f, 1.1f);
                play(at, SoundEvents.BEACON_ACTIVATE, 0.5f, 1.4f);
            }
            case "rally_finish" -> {
                play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.8f, 1.2f);
                play(at, SoundEvents.PLAYER_LEVELUP, 0.6f, 1.1f);
            }
            case "vip_login" -> {
                play(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.2f);
                play(at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f, 1.3f);
                play(at, SoundEvents.TOTEM_USE, 0.25f, 1.6f);
            }
            case "welcome" -> {
                play(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.0f);
                // The same chime is played twice at two pitches, so the two sound together.
                play(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.5f);
                play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.6f, 1.2f);
            }
            case "event_win" -> {
                play(at, SoundEvents.FIREWORK_ROCKET_BLAST, 0.6f, 1.2f);
                play(at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f, 1.0f);
            }
            case "event_start" -> { // beacon + tonnerre lointain
                play(at, SoundEvents.BEACON_ACTIVATE, 0.9f, 0.9f);
                play(at, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.35f, 1.4f);
                play(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.6f, 0.8f);
            }
            case "rally_checkpoint" -> { // chime lumineux + twinkle + level up
                play(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1.3f);
                play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.8f, 1.2f);
                play(at, SoundEvents.PLAYER_LEVELUP, 0.5f, 1.4f);
            }
            case "checkpoint" -> {
                play(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.7f, 1.3f);
                play(at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f);
            }
            case "say" -> {
                play(at, SoundEvents.NOTE_BLOCK_PLING, 0.3f, 1.4f);
            }
            default -> { }
        }
    }
}
