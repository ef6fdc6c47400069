/*
 * Adapts the client's connection and rank, persona, chapter, voice, AFK and resource-bomb state
 * into the indexed views the tab renderer reads. snapshot() copies the listed players and their
 * FTB team names and colours into reused arrays, and the per-player getters index those arrays, so
 * indices are valid only below the count it last returned. bombCount() likewise refreshes the list
 * behind the per-bomb getters. signature() hashes the player set, the data versions, the language
 * and feature availability so a caller can tell when the view changed, polling teams only
 * periodically.
 */
package com.solvinix.client.tab;

import com.solvinix.client.ClientRankData;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * The client adapter. It reads the listed players from the connection and
 * copies what the compositor asks for into snapshot arrays, which the
 * per-index getters then read.
 */
final class ClientTabSource implements TabSource {
    /** Whether FTB Teams is loaded, decided once. */
    private static final boolean FTB = net.neoforged.fml.ModList.get() != null
            && net.neoforged.fml.ModList.get().isLoaded("ftbteams");
    /**
     * Static, so one failed FTB lookup turns team lookups off for every instance for the rest of
     * the session.
     */
    private static boolean ftbFailed;
    private static final int TEAM_POLL_TICKS = 20;

    private PlayerInfo[] infos = new PlayerInfo[0];
    private String[] teams = new String[0];
    private int[] teamColors = new int[0];
    private int n;
    /** Out-parameter for the FTB bridge: receives the team name. */
    private final String[] teamOut = new String[1];

    /** Team lookups in signature() run only every {@link #TEAM_POLL_TICKS} calls. */
    private int teamPoll;
    /**
     * Team part of the signature, kept between polls so the hash stays stable on calls that skip
     * the lookup.
     */
    private long teamSig;

    /** Makes the next signature() call poll the teams again. */
    void kick() {
        // The next ++teamPoll then reaches 21, at least the threshold, so signature() recomputes
        // teamSig at once instead of waiting up to 20 calls.
        teamPoll = TEAM_POLL_TICKS;
    }

    @Override
    public int snapshot() {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        if (c == null) return n = 0;
        Collection<PlayerInfo> list = c.getListedOnlinePlayers();
        // Reuses the old array when it is large enough; a larger array gets a null after the last
        // entry, and n bounds all reads.
        infos = list.toArray(infos);
        n = list.size();
        // Grows the team arrays only when too short, sizing them to infos.length so they can never
        // be shorter than the player array.
        if (teams.length < n) {
            teams = new String[infos.length];
            teamColors = new int[infos.length];
        }
        for (int i = 0; i < n; i++) {
            teamColors[i] = lookupTeam(infos[i].getProfile().getId());
            // The team name is read from teamOut only when the returned colour is non-negative;
            // otherwise the slot is cleared so a stale name from an earlier player is not shown.
            teams[i] = teamColors[i] >= 0 ? teamOut[0] : null;
        }
        return n;
    }

    private int lookupTeam(java.util.UUID id) {
        // Returns -1 meaning no team when FTB Teams is absent, lookups are disabled or the id is
        // null.
        if (!FTB || ftbFailed || id == null) return -1;
        try {
            return com.solvinix.compat.ftbteams.FtbTabTeams.team(id, teamOut);
        } catch (Throwable t) {
            // Any Throwable, including linkage errors from the bridge, disables lookups; the
            // warning is therefore logged once.
            ftbFailed = true;
            com.solvinix.Ranks.LOGGER.warn("[Ranks] FTB Teams lookup disabled in the tab list: {}", t.toString());
            return -1;
        }
    }

    @Override public java.util.UUID id(int i) { return infos[i].getProfile().getId(); }
    @Override public String name(int i) { return infos[i].getProfile().getName(); }
    @Override public Object skin(int i) { return infos[i]; }
    @Override public int grade(int i) { return ClientRankData.getPlayerGrade(id(i)); }
    @Override public int gradeColor(int g) {
        var gs = ClientRankData.getGrades();
        return g >= 0 && g < gs.size() ? gs.get(g).color() : -1;
    }
    @Override public com.solvinix.data.StaffRank staff(int i) { return ClientRankData.getPlayerStaffRank(id(i)); }
    @Override public com.solvinix.data.VipTier vip(int i) { return ClientRankData.getPlayerVipTier(id(i)); }
    @Override public boolean teamsAvailable() { return FTB && !ftbFailed; }
    @Override public boolean voiceAvailable() { return com.solvinix.client.voice.VoiceState.available(); }
    @Override public String team(int i) { return teams[i]; }
    /**
     * Maps the no-team value -1 to 0.
     */
    @Override public int teamColor(int i) { return Math.max(0, teamColors[i]); }
    @Override public int voice(int i) {
        return com.solvinix.client.voice.VoiceState.iconFor(id(i));
    }
    @Override public int ping(int i) { return infos[i].getLatency(); }
    @Override public int gradePhase(int g) {
        var gs = ClientRankData.getGrades();
        return g >= 0 && g < gs.size() ? gs.get(g).phase() : 0;
    }
    @Override public int[] animatedColors(int i) {
        java.util.UUID id = id(i);
        return ClientRankData.getPlayerAnimatedName(id)
                && ClientRankData.cosmeticPhaseOfPlayer(id) >= 8
                ? ClientRankData.getPlayerAnimatedColors(id) : null;
    }
    @Override public boolean married(int i) { return ClientRankData.isPlayerMarried(id(i)); }
    @Override public String villageRole(int i) {
        com.solvinix.client.persona.PersonaClient.Sheet s =
                com.solvinix.client.persona.PersonaClient.roleOf(id(i));
        return s == null || s.role == null ? null : s.role.id();
    }
    @Override public int laurel(int i) {
        return com.solvinix.client.chapter.ChapterClient.laurelRank(id(i));
    }
    @Override public int reputation(int i) {
        return ClientRankData.getPlayerReputation(id(i));
    }
    @Override public int afkMinutes(int i) {
        java.util.UUID id = id(i);
        // -1 means not AFK; an AFK player always reports at least one minute.
        if (!com.solvinix.client.AfkClient.isAfk(id)) return -1;
        long since = com.solvinix.client.AfkClient.afkSince(id);
        if (since == Long.MIN_VALUE) return 1;
        long ticks = Math.max(0L, com.solvinix.client.gesture.GestureClock.now() - since);
        // Ceiling division by 1200: 1 tick gives 1, 1200 gives 1, 1201 gives 2.
        return (int)Math.max(1L, (ticks + 1199L) / 1200L);
    }
    @Override public int voiceFlags(int i) {
        return com.solvinix.client.voice.VoiceState.flags(id(i));
    }
    @Override public float voiceLevel(int i) {
        return com.solvinix.client.voice.VoiceState.level(id(i));
    }

    /** Running resource bombs, refreshed by bombCount(). */
    private java.util.List<com.solvinix.client.ResourceBombClient.Run> bombs = java.util.List.of();

    @Override public int bombCount() {
        bombs = com.solvinix.client.ResourceBombClient.running();
        // Caps the rows at four; the per-bomb getters index this refreshed list, so call this
        // first and keep k below its result.
        return Math.min(4, bombs.size());
    }
    @Override public int bombPower(int k) { return bombs.get(k).power(); }
    @Override public String bombKind(int k) {
        return com.solvinix.client.ResourceBombClient.kindLabel(bombs.get(k).kind())
                .toUpperCase(java.util.Locale.ROOT);
    }
    @Override public String bombBy(int k) { return bombs.get(k).by(); }
    @Override public int bombMinutes(int k) {
        return (int)com.solvinix.client.ResourceBombClient.minutesLeft(bombs.get(k));
    }
    @Override public int bombKindIndex(int k) { return bombs.get(k).kind(); }
    @Override public int bombTotal(int k) { return bombs.get(k).count(); }

    @Override public long signature() {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener c = mc.getConnection();
        // No connection yields 0, the same value as an empty unchanged view would not give, since
        // a live list folds in versions.
        if (c == null) return 0L;
        Collection<PlayerInfo> list = c.getListedOnlinePlayers();
        // Summing mixed id hashes makes the result independent of list order, while the size
        // factor separates lists of different length.
        long h = list.size() * -7046029254386353131L;
        for (PlayerInfo i : list) h += mix(i.getProfile().getId().hashCode());
        h = h*31 + com.solvinix.client.ClientRankData.dataVersion();
        h = h*31 + com.solvinix.client.persona.PersonaClient.roleVersion();
        h = h*31 + com.solvinix.client.chapter.ChapterClient.laurelVersion();
        h = h*31 + mc.options.languageCode.hashCode();
        h = h*31 + (com.solvinix.client.voice.VoiceState.available() ? 1 : 0)
                  + (ftbFailed ? 2 : 0);
        // teamPoll starts at 0, so the first team poll happens on the 20th call unless kick()
        // forced it earlier.
        if (FTB && !ftbFailed && ++teamPoll >= TEAM_POLL_TICKS) {
            teamPoll = 0;
            long t = 0L;
            for (PlayerInfo i : list) {
                int col = lookupTeam(i.getProfile().getId());
                if (col < 0) continue;
                t += mix(i.getProfile().getId().hashCode() * 31
                        + teamOut[0].hashCode()) ^ col;
            }
            teamSig = t;
        }
        return h*31 + teamSig;
    }
    private static long mix(long v) {
        // Shift-xor-multiply spreads each bit of the input across the result, so ids with close
        // hash codes still add up to different sums.
        v ^= v >>> 33; v *= -49064778989728563L; return v ^ (v >>> 33);
    }

    @Override public String tr(String key, String fallback) {
        // Returns the fallback when the current language has no entry for the key.
        return net.minecraft.locale.Language.getInstance().getOrDefault(key, fallback);
    }
}
