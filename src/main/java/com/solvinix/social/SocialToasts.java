package com.solvinix.social;

import com.solvinix.api.fx.RanksPopups;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Notifications sociales affichees en toast ({@link RanksPopups}).
 */
public final class SocialToasts {

    private SocialToasts() {
    }

    /** Coeur rose (likes). */
    public static final int LIKE = 0xFF7A9A;
    /** Cyan (infos sociales). */
    public static final int INFO = 0x8FD3FF;
    /** Refus / erreur. */
    public static final int ERROR = 0xFF6A6A;

    /** Toast avec glyphe et son optionnel ; rien sans joueur ou sans titre. */
    public static void show(ServerPlayer p, String glyph, String title, String line2,
                            int color, boolean chime) {
        // A missing second line is shown as an empty line rather than dropping the toast.
        if (p == null || title == null) return;
        RanksPopups.toast(p, RanksPopups.glyphIcon(glyph, color),
                Component.literal(title),
                Component.literal(line2 == null ? "" : line2),
                color & 0xFFFFFF);
        // The chime plays only after the toast is sent, and only when asked for.
        if (chime) p.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6f, 1.5f);
    }

    /** Toast de refus, avec un son grave. */
    public static void error(ServerPlayer p, String title, String reason) {
        if (p == null) return;
        RanksPopups.toast(p, RanksPopups.glyphIcon("✘", ERROR),
                Component.literal(title),
                Component.literal(reason == null ? "" : reason),
                ERROR);
        // NOTE_BLOCK_BASS is a holder here, hence .value(); the chime above is passed as is.
        p.playNotifySound(SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.5f, 0.7f);
    }

    /** Phrase du quota de likes restant aujourd'hui. */
    public static String likesLeft(int quota, int givenToday) {
        // A quota of zero or less means no limit.
        if (quota <= 0) return "Likes illimites";
        // The count is clamped at zero. Example: quota 5 with 7 given today gives "0/5 restants
        // aujourd'hui".
        return Math.max(0, quota - givenToday) + "/" + quota + " restants aujourd'hui";
    }
}
