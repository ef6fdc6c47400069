package com.solvinix.compat.pocketlink;

import com.solvinix.Ranks;
import com.solvinix.compat.voicechat.PocketMusicClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class PocketLinkClient {
    public static final String MODID = "createpad";
    private static final String CLIENT_PREFIX = "fr.createpad.client.";

    // How recently a remote music source must have been heard to count.
    public static final long HEARD_MS = 2000L;

    // ---- resolved once, cached MethodHandles ----
    // `resolved` is set on the first attempt; a failed resolve stays disabled.
    private static boolean resolved, enabled;
    private static MethodHandle playing;      // () -> boolean    MusicPlayer.playing()
    private static MethodHandle sharing;      // () -> boolean    MusicPlayer.sharing
    private static MethodHandle kind;         // () -> Object(enum) MusicPlayer.kind
    private static MethodHandle othersOn;     // () -> boolean    MusicSettings.othersOn
    private static MethodHandle muted;        // () -> Object(Set) MusicSettings.muted
    private static MethodHandle videoMode;    // () -> Object(enum) VideoCall.mode
    private static MethodHandle frontActive;  // () -> boolean    FrontCamera.active()
    private static MethodHandle call;         // () -> Object(CallState record)
    private static MethodHandle callState;    // (Object) -> int  CallState.state()
    private static MethodHandle jammed;       // () -> boolean    ClientPhoneState.jammed

    // ---- per-tick cache (cleared on disable) ----
    private static boolean hearsMusic, callJammed, videoOn;
    private static boolean musicShared, musicPlaying;
    private static int musicKind, localCallState; // enum/state ordinals (0 = off/idle)

    private PocketLinkClient() {}

    private static void resolve() {
        // Set before the mod check so an absent mod or a failed lookup is tried only once per
        // session.
        resolved = true;
        if (!ModList.get().isLoaded(MODID)) return; // no hard dep: stay silent when absent
        try {
            MethodHandles.Lookup lk = MethodHandles.publicLookup();
            ClassLoader cl = PocketLinkClient.class.getClassLoader();
            // Loaded with initialize=false so the lookup runs no static initializers of Pocket
            // Link classes.
            Class<?> music    = Class.forName(CLIENT_PREFIX + "music.MusicPlayer", false, cl);
            Class<?> settings = Class.forName(CLIENT_PREFIX + "music.MusicSettings", false, cl);
            Class<?> video    = Class.forName(CLIENT_PREFIX + "VideoCall", false, cl);
            Class<?> front    = Class.forName(CLIENT_PREFIX + "FrontCamera", false, cl);
            Class<?> phone    = Class.forName(CLIENT_PREFIX + "ClientPhoneState", false, cl);
            Class<?> callCls  = Class.forName("fr.createpad.network.Packets$CallState", false, cl);

            MethodType toObj = MethodType.methodType(Object.class);

            playing = lk.findStatic(music, "playing", MethodType.methodType(boolean.class));
            sharing = lk.findStaticGetter(music, "sharing", boolean.class);
            // The enum field type is read from the field itself, then erased to Object so the tick
            // code can call it as () -> Object without naming the enum.
            kind   = lk.findStaticGetter(music, "kind", music.getField("kind").getType()).asType(toObj);
            othersOn = lk.findStaticGetter(settings, "othersOn", boolean.class);
            muted    = lk.findStaticGetter(settings, "muted", Set.class).asType(toObj);
            videoMode   = lk.findStaticGetter(video, "mode", video.getField("mode").getType()).asType(toObj);
            frontActive = lk.findStatic(front, "active", MethodType.methodType(boolean.class));
            call      = lk.findStaticGetter(phone, "call", callCls).asType(toObj);
            // Widened to take Object so the untyped record from `call` can be passed; a
            // non-CallState argument throws ClassCastException at invoke.
            callState = lk.findVirtual(callCls, "state", MethodType.methodType(int.class))
                    .asType(MethodType.methodType(int.class, Object.class));
            jammed    = lk.findStaticGetter(phone, "jammed", boolean.class);
            // Set only after every handle resolves, so one missing member leaves all reads off.
            enabled = true;
            Ranks.LOGGER.info("[Ranks] Pocket Link detected: music / call / video states read (no hard dependency)");
        } catch (Throwable t) {
            disable(t);
        }
    }

    private static void disable(Throwable t) {
        // Only the first disable is logged; later ones just clear the cache again.
        if (!loggedOff) { loggedOff = true; Ranks.LOGGER.warn("[Ranks] Pocket Link integration disabled ({})", t.toString()); }
        enabled = false;
        clearCache();
    }
    private static boolean loggedOff;

    // Reusable drain buffer for PocketMusicClient.heardEntities (avoids allocation).
    private static final UUID[] HEARD = new UUID[64];

    private static void clearCache() {
        hearsMusic = callJammed = videoOn = musicShared = musicPlaying = false;
        localCallState = musicKind = 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!resolved) resolve();
        if (!enabled) return;     // off for this session
        Minecraft mc = Minecraft.getInstance();
        // Outside a world nothing is read and every flag reads as off.
        if (mc.level == null || mc.player == null) { clearCache(); return; }
        try {
            // The casts must match each handle's type exactly for invokeExact, or it throws
            // WrongMethodTypeException.
            musicPlaying = (boolean) playing.invokeExact();
            // sharing is read only while playing, so a stale sharing flag is never reported.
            musicShared = musicPlaying && (boolean) sharing.invokeExact();
            Object k = kind.invokeExact();
            // A null or non-enum kind maps to 0, the same as off.
            musicKind = k instanceof Enum<?> en ? en.ordinal() : 0;
            Object c = call.invokeExact();
            // No call record means idle (0).
            localCallState = (c == null) ? 0 : (int) callState.invokeExact(c);
            Object vm = videoMode.invokeExact();
            // Video is on when the front camera is active, or when a video mode
            // is set while in a call (state 3) with a pocket screen open.
            videoOn = (boolean) frontActive.invokeExact()
                    || (vm instanceof Enum<?> en && !"OFF".equals(en.name())
                            && localCallState == 3 && isPocketScreen(mc.screen));
            callJammed = (boolean) jammed.invokeExact();
            hearsMusic = computeHears();
        } catch (Throwable t) {
            // Any read failure turns the integration off for the session and clears all flags.
            disable(t);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cleared so flags from the old server do not show before the next tick.
        clearCache();
        PocketMusicClient.clear();
    }

    /** Reads settings + the audio registry once per tick (cheap: no alloc). */
    private static boolean computeHears() throws Throwable {
        if (!(boolean) othersOn.invokeExact()) return false; // "others' music off" wins
        Object m = muted.invokeExact();
        // A muted value that is not a Set mutes nobody.
        Set<?> mutedSet = (m instanceof Set<?> s) ? s : null;
        int n = PocketMusicClient.heardEntities(HEARD, HEARD_MS);
        boolean any = false;
        for (int i = 0; i < n; i++) {
            // The loop never exits early, so every drained slot is nulled.
            if (mutedSet == null || !mutedSet.contains(HEARD[i])) any = true;
            HEARD[i] = null; // drop refs promptly
        }
        return any;
    }

    // ---- accessors (all instant reads) ----
    // A disabled integration clears its cache, so every accessor below needs no
    // `&& enabled` of its own.
    public static boolean enabled()       { if (!resolved) resolve(); return enabled; }
    public static boolean musicPlaying()  { return musicPlaying; }
    public static boolean musicShared()   { return musicShared; }
    public static int     musicKind()     { return musicKind; }
    public static boolean videoOn()       { return videoOn; }
    public static int     localCallState(){ return localCallState; }
    public static boolean callJammed()    { return callJammed; }
    public static boolean hearsMusic()    { return hearsMusic; }

    /** True iff the open screen is one of Pocket Link's own client screens. */
    public static boolean isPocketScreen(Screen s) {
        // Matching needs `enabled`, so no screen counts while the integration is off.
        return s != null && enabled && s.getClass().getName().startsWith(CLIENT_PREFIX);
    }

    /**
     * Writes the positions (x,y,z per entry) of every un-muted remote music
     * source heard within {@link #HEARD_MS} and within {@code radius} of
     * ({@code x,y,z}) into {@code outXyz}; returns the number of entries
     * written. Always drains the heard buffer; never allocates. 0 if
     * disabled.
     */
    public static int musicSourcesNear(double x, double y, double z, double radius, double[] outXyz) {
        // Needs room for at least one x,y,z triple.
        if (!enabled || outXyz == null || outXyz.length < 3) return 0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        Set<?> mutedSet = null;
        try {
            if (!(boolean) othersOn.invokeExact()) return 0;
            Object m = muted.invokeExact();
            if (m instanceof Set<?> s) mutedSet = s;
        } catch (Throwable t) { disable(t); return 0; }
        int n = PocketMusicClient.heardEntities(HEARD, HEARD_MS);
        int out = 0;
        // Squared distances avoid a sqrt: radius 4 compares against 16.
        double r2 = radius * radius;
        for (int i = 0; i < n; i++) {
            UUID id = HEARD[i]; HEARD[i] = null; // drop the ref promptly either way
            // Stops when one more triple would overrun, e.g. length 7 holds 2 entries (2*3+3 = 9 >
            // 7).
            if (out * 3 + 3 > outXyz.length) break; // output full
            if (mutedSet != null && mutedSet.contains(id)) continue;
            // Sources whose player is not in the loaded level are skipped.
            Player p = mc.level.getPlayerByUUID(id);
            if (p != null) {
                double dx = p.getX() - x, dy = p.getY() - y, dz = p.getZ() - z;
                if (dx * dx + dy * dy + dz * dz > r2) continue; // too far
                outXyz[out * 3]     = p.getX(); // feet position
                outXyz[out * 3 + 1] = p.getY();
                outXyz[out * 3 + 2] = p.getZ();
                out++;
            }
        }
        // Drop the remaining refs after an early break above.
        for (int i = 0; i < n; i++) HEARD[i] = null;
        return out;
    }

}
