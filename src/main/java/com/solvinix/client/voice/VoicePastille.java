package com.solvinix.client.voice;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Pastilles d'état vocal affichées près du nom d'un joueur : choix de l'icône
 * ({@link #rule}), sprites d'icônes de voice-chat et géométrie partagée.
 */
public final class VoicePastille {

    /**
     * The values 0..5 index NAMES. NONE makes sprite() return null.
     */
    public static final int NONE = -1;
    public static final int SPEAKER = 0;
    public static final int WHISPER = 1;
    public static final int OFF = 2;
    public static final int DISCONNECTED = 3;
    public static final int GROUP = 4;
    public static final int MIC_OFF = 5;
    /** Côté d'une pastille. */
    public static final float SIZE = 8.0F;
    /** Écart entre le nom et la pastille. */
    public static final float FAR_GAP = 1.5F;

    private VoicePastille() {}

    /**
     * The order must match the constants above.
     */
    private static final String[] NAMES =
            {"speaker", "speaker_whisper", "speaker_off", "disconnected", "group", "microphone_off"};
    private static final ResourceLocation[] SPRITES = new ResourceLocation[NAMES.length];

    /**
     * Flags → icône : parle → SPEAKER ; micro coupé → MIC_OFF ; canal
     * désactivé → OFF ; sinon → NONE.
     */
    public static int rule(int flags) {
        // Priority is talking, then mic muted, then channel off, with the same bits as VoiceHud.
        // WHISPER, DISCONNECTED and GROUP never come from here.
        if ((flags & 1) != 0) return SPEAKER;
        if ((flags & 0x10) != 0) return MIC_OFF;
        if ((flags & 0xC) != 0) return OFF;
        return NONE;
    }

    /** Vrai si le joueur est dans un groupe différent de celui de {@code self}. */
    public static boolean otherGroup(UUID player, UUID self) {
        UUID g = VoiceState.group(player);
        // A player without a group gives false. If self has no group, any grouped player counts as
        // another group.
        return g != null && !g.equals(VoiceState.group(self));
    }

    /** Ressource d'icône pour une facette, ou {@code null} si l'icône n'existe pas. */
    public static ResourceLocation sprite(int icon) {
        if (icon < 0 || icon >= NAMES.length) return null;
        ResourceLocation r = SPRITES[icon];
        // Built on first request and reused afterwards.
        if (r == null) {
            SPRITES[icon] = r = ResourceLocation.fromNamespaceAndPath(
                    "voicechat", "icons/" + NAMES[icon]);
        }
        return r;
    }

    // ─── géométrie partagée ───

    /** Pastille à droite d'un nom : {@code {x0, y0, x1, y1}}. */
    public static float[] rightOfName(float x, float y0) {
        // The pastille sits 2.5 below y0.
        float y1 = y0 + 2.0F + 0.5F;
        return new float[] {x, y1, x + SIZE, y1 + SIZE};
    }

    /**
     * Nom et pastille centrés ensemble : {@code {x0, y0, x1, y1, nx}} où
     * {@code nx} est le début du nom.
     */
    public static float[] afterName(float nameW) {
        // For example, nameW 20: total width 29.5, nx = -14.75, pastille at 6.75..14.75, so the
        // pair is centred on 0.
        float nx = -(nameW + FAR_GAP + SIZE) / 2F;
        float x1 = nx + nameW + FAR_GAP;
        return new float[] {x1, -SIZE / 2, x1 + SIZE, SIZE / 2, nx};
    }

    /** Aucun nom : l'icône seule, centrée. */
    public static float[] alone() {
        return new float[] {-SIZE / 2, -SIZE / 2, SIZE / 2, SIZE / 2};
    }
}
