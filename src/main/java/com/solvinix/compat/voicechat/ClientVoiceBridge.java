/*
 * Feeds a nameplate voice indicator from Simple Voice Chat on the client. attach installs a
 * Provider into VoiceState once, and the Provider answers talk flags, level, mute state and HUD
 * settings by querying the client API. The API object is either handed in by client events through
 * api(VoicechatClientApi, String) or looked up by reflection. Received audio goes through packet:
 * audio on another entity's channel is sent to PocketMusicClient, and everything else updates
 * per-speaker Talk entries in a shared concurrent map. Those entries, together with a reflective
 * TalkCache reader, are the fallbacks for talk state, and the entries alone supply the loudness
 * level.
 */
package com.solvinix.compat.voicechat;

import com.solvinix.Ranks;
import com.solvinix.client.voice.VoiceState;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.config.ConfigAccessor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

final class ClientVoiceBridge {

    /**
     * A speaker counts as talking for 300 ms after its last non-end packet; packetLevel and
     * packetTalk both report silence once this window has passed.
     */
    private static final long TALK_WINDOW_MS = 300L;

    /**
     * Null until an event supplies the API or the reflective lookup in api() succeeds; a non-null
     * value from an event replaces any earlier one.
     */
    private static volatile VoicechatClientApi clientApi;
    /**
     * Once set, api() stops trying the reflective lookup, but an event can still fill clientApi
     * later.
     */
    private static volatile boolean apiLookupFailed;
    private static volatile boolean attached;
    private ClientVoiceBridge() {
    }

    /**
     * Installs the Provider only on the first call; later calls, including those made through
     * api(VoicechatClientApi, String), keep the first via label.
     */
    static void attach(String via) {
        if (attached) return;
        attached = true;
        attachedVia = via;
        VoiceState.setProvider(new Provider());
        Ranks.LOGGER.info("[Ranks] Simple Voice Chat bridge attached (via {}), nameplate voice indicator active", via);
    }

    /**
     * A null api leaves any stored value in place, and attach still runs.
     */
    static void api(VoicechatClientApi api, String via) {
        if (api != null) clientApi = api;
        attach(via);
    }

    /**
     * Returns the cached API if there is one. Otherwise it tries the implementation's static
     * instance() through the plugin's class loader, caching the result on success; after any
     * throwable it returns null until an event supplies the API.
     */
    private static VoicechatClientApi api() {
        VoicechatClientApi a = clientApi;
        if (a == null && !apiLookupFailed) {
            try {
                Class<?> impl = Class.forName(
                        "de.maxhenkel.voicechat.plugins.impl.VoicechatClientApiImpl", true,
                        VoicechatPlugin.class.getClassLoader());
                Object o = impl.getMethod("instance").invoke(null);
                // If instance() returns null or another type, nothing is cached and
                // apiLookupFailed stays false, so the lookup runs again on the next call.
                if (o instanceof VoicechatClientApi api) { a = api; clientApi = api; }
            } catch (Throwable t) {
                apiLookupFailed = true;
                Ranks.LOGGER.info("[Ranks] SVC client API lookup failed ({}), waiting for a client event", t.toString());
            }
        }
        return a;
    }

    /**
     * Per-speaker state: at is the time of the last audio (0 after an end), seen is the last
     * packet of any kind and drives purging, level is the smoothed loudness, and raw/rawAt form a
     * three-slot ring indexed by rawI.
     */
    private static final class Talk {
        volatile long at;
        volatile long seen;
        volatile boolean whisper;
        volatile float level;
        final float[] raw = new float[3];
        final long[] rawAt = new long[3];
        int rawI;
    }

    /**
     * At most 256 speakers are tracked; entries with no packet for 60 s are purged, and packet()
     * runs a purge at most every 5 s.
     */
    private static final int MAX_TALKERS = 256;
    private static final long STALE_MS = 60000L;
    private static final long PURGE_EVERY_MS = 5000L;

    /** How the bridge was attached, for diagnostics. */
    private static volatile String attachedVia = "";

    private static final Map<UUID, Talk> PACKETS = new ConcurrentHashMap<>();

    private static volatile long lastPurge;

    /**
     * A null or empty audio array marks the end of a stream. When entity is set and differs from
     * id, the packet is treated as a channel of that entity and goes to PocketMusicClient instead
     * of the speaker map.
     */
    static void packet(UUID id, UUID entity, boolean whisper, short[] audio) {
        boolean end = audio == null || audio.length == 0;
        long now = System.currentTimeMillis();
        // The purge check runs before routing, so pocket music packets also trigger it.
        if (now - lastPurge > PURGE_EVERY_MS) purge(now);
        if (entity != null && !entity.equals(id)) {
            PocketMusicClient.packet(id, entity, audio, now);
            return;
        }
        float level = end ? 0f : levelOf(audio);
        mark(id, end, whisper, level, now);
    }

    /**
     * The local player's own microphone is tracked under its own UUID; frames are dropped while no
     * player exists.
     */
    static void ownMic(boolean whisper, short[] audio) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) packet(p.getUUID(), null, whisper, audio);
    }

    /**
     * Only called with non-empty audio. For example, a constant amplitude of 3277 gives an rms of
     * about 0.1, which is -20 dB and maps to (-20 + 60) / 60 ≈ 0.667.
     */
    private static float levelOf(short[] audio) {
        double sum = 0;
        for (short v : audio) sum += (double) v * v;
        double rms = Math.sqrt(sum / audio.length) / 32768.0;
        // Returning here keeps an all-zero frame away from log10(0).
        if (rms <= 1.0e-6) return 0f;
        double db = 20.0 * Math.log10(rms);
        // Maps -60 dB .. 0 dB onto 0 .. 1.
        return (float) Math.max(0.0, Math.min(1.0, (db + 60.0) / 60.0));
    }

    private static void mark(UUID id, boolean end, boolean whisper, float level, long now) {
        if (id == null) return;
        Talk t = PACKETS.get(id);
        if (end) {
            // An end for an unknown source creates nothing. A known source is
            // zeroed rather than removed, and its recent samples are forgotten
            // so the next stream starts from a clean level.
            if (t != null) {
                t.at = 0;
                t.level = 0f;
                t.seen = now;
                Arrays.fill(t.rawAt, 0L);
            }
            return;
        }
        if (t == null) {
            // Cap the map; when it is full of live entries a new source is ignored.
            if (PACKETS.size() >= MAX_TALKERS) {
                purge(now);
                if (PACKETS.size() >= MAX_TALKERS) return;
            }
            // computeIfAbsent keeps a single Talk if another caller inserted one between the get
            // and this line.
            t = PACKETS.computeIfAbsent(id, k -> new Talk());
        }
        t.whisper = whisper;
        t.level = smooth(t, level, now);
        t.at = now;
        t.seen = now;
    }

    /**
     * Blends the mean and the peak of the last three samples received within
     * 60 ms, so the nameplate bar does not jump with every single frame.
     */
    private static float smooth(Talk t, float level, long now) {
        t.raw[t.rawI] = level;
        t.rawAt[t.rawI] = now;
        t.rawI = (t.rawI + 1) % 3;
        float sum = 0f, max = 0f;
        int n = 0;
        for (int i = 0; i < 3; i++) {
            if (now - t.rawAt[i] > 60L) continue;
            sum += t.raw[i];
            max = Math.max(max, t.raw[i]);
            n++;
        }
        return n == 0 ? level : 0.5f * (sum / n) + 0.5f * max;
    }

    /**
     * Stream ends only zero an entry, so ended speakers stay in the map until their seen time is
     * over 60 s old.
     */
    private static void purge(long now) {
        lastPurge = now;
        PACKETS.values().removeIf(t -> now - t.seen > STALE_MS);
    }

    /** Forgets every tracked speaker and pocket music source. */
    static void clear() {
        PACKETS.clear();
        PocketMusicClient.clear();
    }

    private static float packetLevel(UUID player) {
        Talk t = PACKETS.get(player);
        return t != null && System.currentTimeMillis() - t.at <= TALK_WINDOW_MS ? t.level : 0f;
    }

    /**
     * Uses the same encoding as Internal.talk (0 silent, 1 talking, 3 whispering), so the value 2
     * bit marks a whisper for the Provider.
     */
    private static int packetTalk(UUID player, long now) {
        Talk t = PACKETS.get(player);
        if (t == null || now - t.at > TALK_WINDOW_MS) return 0;
        return t.whisper ? 3 : 1;
    }

    /**
     * Reflective access to SVC's internal TalkCache. Resolved once; any
     * failure during a call disables it for good. talk() returns -1 when
     * unavailable, 0 when silent, 1 when talking and 3 when whispering.
     */
    private static final class Internal {
        static Method getClient, getTalkCache, isTalking, isWhispering;
        static volatile boolean ok;
        static volatile String error = "";

        static {
            try {
                ClassLoader cl = VoicechatPlugin.class.getClassLoader();
                Class<?> manager = Class.forName(
                        "de.maxhenkel.voicechat.voice.client.ClientManager", false, cl);
                Class<?> client = Class.forName(
                        "de.maxhenkel.voicechat.voice.client.ClientVoicechat", false, cl);
                Class<?> cache = Class.forName(
                        "de.maxhenkel.voicechat.voice.client.TalkCache", false, cl);
                getClient = manager.getMethod("getClient");
                getTalkCache = client.getMethod("getTalkCache");
                isTalking = cache.getMethod("isTalking", UUID.class);
                isWhispering = cache.getMethod("isWhispering", UUID.class);
                ok = true;
            } catch (Throwable t) {
                error = t.toString();
                Ranks.LOGGER.info("[Ranks] SVC TalkCache not reachable ({}), using audio packets only", error);
            }
        }

        static int talk(UUID player) {
            if (!ok) return -1;
            try {
                // getClient is static, so it is invoked with a null receiver; a null client or
                // cache counts as silence, not as a failure.
                Object client = getClient.invoke(null);
                if (client == null) return 0;
                Object cache = getTalkCache.invoke(client);
                if (cache == null) return 0;
                if (!(boolean) isTalking.invoke(cache, player)) return 0;
                return (boolean) isWhispering.invoke(cache, player) ? 3 : 1;
            } catch (Throwable t) {
                // Clearing ok makes every later call return -1 at once, without retrying the
                // reflection.
                ok = false;
                error = t.toString();
                Ranks.LOGGER.info("[Ranks] SVC TalkCache reflection disabled ({}), using audio packets only", error);
                return -1;
            }
        }
    }

    private static boolean isLocal(UUID player) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getUUID().equals(player);
    }

    /** Talk state of a player as seen by the API, the TalkCache and the packets, for diagnostics. */
    private static int[] sources(VoicechatClientApi api, UUID player) {
        // The local player is queried with a null id here too, the same as in Provider.flags.
        UUID q = isLocal(player) ? null : player;
        int a = 0;
        if (api.isTalking(q)) a = api.isWhispering(q) ? 3 : 1;
        int i = Internal.talk(player);
        int p = packetTalk(player, System.currentTimeMillis());
        return new int[]{a, i, p};
    }

    /**
     * Flag bits are 1 talking, 2 whispering, 4 voice disabled and 8 disconnected; ownFlags also
     * uses 16 for a muted microphone.
     */
    private static final class Provider implements VoiceState.Provider {
        @Override
        public int flags(UUID player) {
            VoicechatClientApi api = api();
            if (api == null) return 0;
            if (api.isDisconnected()) return 0;
            // The local player is queried through the API with a null id.
            UUID q = isLocal(player) ? null : player;
            boolean talking = api.isTalking(q);
            boolean whisper = talking && api.isWhispering(q);
            // When the API reports no talking, fall back to the TalkCache,
            // then to the received audio packets.
            if (!talking) {
                int t = Internal.talk(player);
                // Example: TalkCache unavailable (-1) and a whisper packet 200 ms ago give t = 3,
                // so talking and whisper are both set; at 400 ms t is 0 and no talking bits are
                // set.
                if (t <= 0) t = packetTalk(player, System.currentTimeMillis());
                if (t > 0) {
                    talking = true;
                    whisper = (t & 2) != 0;
                }
            }
            int f = 0;
            if (talking) {
                f |= 1;
                if (whisper) f |= 2;
            }
            // The disabled and disconnected bits are added whether or not the player is talking.
            if (api.isDisabled(q)) f |= 4;
            if (api.isDisconnected(q)) f |= 8;
            return f;
        }

        @Override
        public float level(UUID player) {
            // Loudness comes only from received packets, never from the API.
            return packetLevel(player);
        }

        @Override
        public boolean ownMuted() {
            VoicechatClientApi api = api();
            return api != null && api.isMuted();
        }

        @Override
        public boolean connected() {
            VoicechatClientApi api = api();
            return api != null && !api.isDisconnected();
        }

        @Override
        public void clear() {
            ClientVoiceBridge.clear();
        }

        @Override
        public int[] hudIcon() {
            VoicechatClientApi api = api();
            if (api == null) return null;
            ConfigAccessor c = api.getClientConfig();
            if (c == null || c.getBoolean("hide_icons", false)
                    || !c.getBoolean("show_hud_icons", true)) return null;
            return new int[]{
                    c.getInt("hud_icon_pos_x", 16),
                    c.getInt("hud_icon_pos_y", -16),
                    (int) Math.round(c.getDouble("hud_icon_scale", 1.0) * 1000.0)
            };
        }

        @Override
        public int ownFlags() {
            VoicechatClientApi api = api();
            if (api == null) return 0;
            if (api.isDisconnected()) return 8;
            if (api.isDisabled()) return 4;
            if (api.isMuted()) return 16;
            // Own talking state comes from our own microphone packets.
            LocalPlayer p = Minecraft.getInstance().player;
            if (p == null) return 0;
            int t = packetTalk(p.getUUID(), System.currentTimeMillis());
            // Maps 1 to 1 and 3 to 1 | 2 = 3.
            return t <= 0 ? 0 : 1 | ((t & 2) != 0 ? 2 : 0);
        }

        @Override
        public int[] groupHud() {
            VoicechatClientApi api = api();
            if (api == null || api.isDisconnected() || api.getGroup() == null) return null;
            ConfigAccessor c = api.getClientConfig();
            if (c == null || c.getBoolean("hide_icons", false)
                    || !c.getBoolean("show_hud_icons", true)
                    || !c.getBoolean("show_group_hud", true)
                    || !c.getBoolean("onboarding_finished", true)) return null;
            return new int[]{
                    c.getInt("group_player_icon_pos_x", 4),
                    c.getInt("group_player_icon_pos_y", 4),
                    (int) Math.round(c.getDouble("group_hud_icon_scale", 2.0) * 1000.0),
                    "HORIZONTAL".equalsIgnoreCase(
                            c.getString("group_player_icon_orientation", "VERTICAL")) ? 1 : 0,
                    c.getBoolean("show_own_group_icon", true) ? 1 : 0
            };
        }

        @Override
        public List<String> describe() {
            List<String> out = new ArrayList<>();
            VoicechatClientApi api = api();
            out.add("Pont attache via : " + attachedVia);
            out.add("API client SVC : " + (api == null ? "absente" : "ok"));
            if (api != null) {
                out.add("Connecte au chat vocal : " + (api.isDisconnected() ? "NON" : "oui")
                        + ", voix coupee : " + (api.isDisabled() ? "oui" : "non")
                        + ", micro coupe : " + (api.isMuted() ? "oui" : "non"));
            }
            out.add("TalkCache SVC (reflexion) : " + (Internal.ok ? "ok" : "indisponible " + Internal.error));
            out.add("Paquets audio suivis : " + PACKETS.size() + " source(s)");
            return out;
        }

        @Override
        public String detail(UUID player) {
            VoicechatClientApi api = api();
            if (api == null) return "api absente";
            int[] s = sources(api, player);
            Talk t = PACKETS.get(player);
            // Shows "-" for an unknown speaker or one whose stream has ended, since an end resets
            // at to 0.
            String age = t == null || t.at == 0 ? "-" : (System.currentTimeMillis() - t.at) + " ms";
            return "api=" + s[0] + " interne=" + s[1] + " paquets=" + s[2]
                    + " (dernier paquet " + age
                    + ", niveau " + Math.round(packetLevel(player) * 100) + " %)";
        }
    }

}
