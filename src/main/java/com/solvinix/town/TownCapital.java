package com.solvinix.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.solvinix.Ranks;
import com.solvinix.config.CapitalConfig;
import com.solvinix.data.GameEvent;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.network.town.CapitalActionPacket;
import com.solvinix.network.town.CapitalSyncPacket;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Capitale (server side). An optional group of staff-owned villages
 * (districts) that share one name, an evening market, a dance and a town
 * crier (lines built by {@link CapitalRules}). Inert until a staff member
 * adds a district, and each switch is independent. A player village can
 * never become a district.
 *
 * Persisted in ranks/capitale.json; officers edit it from the panel
 * (CapitalActionPacket) or the staff commands under /rank admin village.
 */
@EventBusSubscriber(modid = "ranks")
public final class TownCapital {
	private TownCapital() {}

    private static final int GOLD = 0xE2B23A;

    // Ledger caps: overflow drops the oldest.
    private static final int ARRIVALS_MAX = 12;
    private static final int PROMOTIONS_MAX = 12;
    private static final int AGENDA_MAX = 3;

    // Longest promotion line kept in the ledger.
    private static final int ITEM_MAX = 40;

    // Minimum delay between two panel actions of one player (refresh excluded).
    private static final long ACTION_MS = 300L;

    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("EEEE HH'h'mm", Locale.FRENCH);

    // ---- Live state (persisted subset under ranks/capitale.json).
    private static String name = "";
	private static final List<Integer> DISTRICTS = new ArrayList<>(8);
	private static int main = -1; // hub district: hosts the Foire, welcomes the new
    private static boolean market = true;
    private static boolean dance = true;
    private static boolean crier = true;
    private static final Map<Integer, Crier> CRIERS = new HashMap<>();

    private static final class Crier {
        long lastAt;
        int lastKind = 2; // last channel used (0 agenda, 1 promotions, 2 arrivals)
        final int[] step = new int[3]; // per-channel rolling cursor
    }

    // Day ledgers: bounded, unique (a re-entry moves to the end), reset each
    // day, never saved.
    private static final List<String> ARRIVALS = new ArrayList<>(ARRIVALS_MAX);
    private static final List<String> PROMOTIONS = new ArrayList<>(PROMOTIONS_MAX);
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
    private static long todayDay = Long.MIN_VALUE;

    // ---- Persistence.
    private static Path file;
    private static boolean dirty;
    private static boolean broken; // capitale.json rejected: never overwrite it
    private static int seconds;
    private static int syncHash;

    // ---- Open windows, recomputed every second (false when a feature or
    // window is off).
    private static boolean marketWindow;
    private static boolean danceWindow;

    private static CapitalConfig cfg() {
        // Null when the mod config is not loaded. Every caller falls back to its own default.
        return Ranks.getConfig() != null ? Ranks.getConfig().getCapital() : null;
    }

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    public static boolean exists() {
		return !DISTRICTS.isEmpty();
    }

    public static boolean isDistrict(int bourgId) {
		return DISTRICTS.contains(bourgId);
    }

    /**
     * Unlike the id overload, this one also requires the village to still be staff.
     */
    public static boolean isDistrict(Bourg b) {
		return b != null && b.staff && DISTRICTS.contains(b.id);
    }

    public static String name() {
        return name.isEmpty() ? "Capitale" : name;
    }

    /** The name a player sees for a place: districts go through
     *  CapitalRules.districtLabel, everything else answers to its own. Null-safe. */
    public static String label(Bourg b) {
        if (b == null) {
			return "";
		}
        // An unnamed village is shown as "village #" plus its id.
        String n = b.name != null && !b.name.isEmpty() ? b.name : "village #" + b.id;
		return isDistrict(b) ? CapitalRules.districtLabel(name(), n) : n;
    }

    public static String tag(Bourg b) {
        return b == null ? "" : CapitalRules.staffTag(b.staff, isDistrict(b), b.name);
    }

    public static Bourg mainDistrict() {
        BourgRegistry reg = BourgRegistry.get();
		if (reg == null || DISTRICTS.isEmpty()) {
			return null;
		}
		// Falls back to the first district when the stored hub is not a district.
		Bourg b = reg.get(DISTRICTS.contains(main) ? main : DISTRICTS.get(0));
		// Null when the village is gone or no longer staff, even though it is still listed.
		return b != null && b.staff ? b : null;
    }

    /** True when both places are staff villages linked as capital districts. */
    static boolean districtLink(Bourg a, Bourg b) {
		return a != null && b != null && a.staff && b.staff
                && CapitalRules.districtLink(DISTRICTS, main, a.id, b.id);
    }

    /** District pairs, as CapitalRules computes them from the hub. */
    static List<int[]> districtPairs() {
		return CapitalRules.districtPairs(DISTRICTS, main);
    }

	/**
     * First capital district whose radius holds this player's position, same
     * dimension, or null.
     */
    public static Bourg districtAt(ServerPlayer p) {
		BourgRegistry reg = BourgRegistry.get();
		if (reg == null || p == null) {
			return null;
		}
		for (int id : DISTRICTS) {
			Bourg b = reg.get(id);
			if (b != null && TownService.sameDim(p, b)
                    && b.dist2(p.getX(), p.getZ()) <= (double) b.radius * b.radius) {
				return b;
			}
		}
		return null;
    }

    public static Bourg districtAt(String dim, double x, double z) {
		BourgRegistry reg = BourgRegistry.get();
		if (reg == null || dim == null) {
			return null;
		}
		for (int id : DISTRICTS) {
			Bourg b = reg.get(id);
			if (b != null && dim.equals(b.dim) && b.dist2(x, z) <= (double) b.radius * b.radius) {
				return b;
			}
		}
		return null;
    }

    /** Is the market open right now at THIS district? Always at the main
     *  district during the window, elsewhere only with a valid special of type 1. */
    static boolean marketNow(Bourg b) {
		if (!marketWindow || !isDistrict(b)) {
			return false;
		}
		// The hub always holds the market during the window. Other districts need a valid special
		// of type 1.
		if (b.id == (mainDistrict() != null ? mainDistrict().id : -1)) {
			return true;
		}
        for (Bourg.DevSpecial h : b.devSpecials) {
			if (h.valid && h.type == 1) {
				return true;
			}
		}
		return false;
    }

    /** Is THIS district's Samedi de danse open? */
    static boolean danceNow(Bourg b) {
        return danceWindow && isDistrict(b);
    }

    static int danceDay() {
        CapitalConfig c = cfg();
        return c != null ? c.danceDay() : 6;
    }

    static int danceEveryTicks() {
        CapitalConfig c = cfg();
        int min = c != null ? c.danceEveryMinutes() : 12;
        // 1200 ticks per minute at 20 ticks a second, so the default 12 minutes gives 14400 ticks.
        return min * 1200;
    }

    // ------------------------------------------------------------------
    // Day ledgers (sanitized here so they only carry bounded strings no
    // matter the caller).
    // ------------------------------------------------------------------

    /** Records today's promotion of a player, with the new grade when known. */
    public static void notePromotion(String player, String grade) {
        if (player == null || player.isBlank()) {
			return;
		}
        rollDay();
		String it = grade != null && !grade.isBlank() ? player + ", devenu " + grade : player;
        // A long grade is clipped to 40 characters together with the player name.
        add(PROMOTIONS, clip(it, ITEM_MAX), PROMOTIONS_MAX);
    }

    /** Records a player's arrival for today's crier. */
    public static void noteArrival(String player) {
        if (player == null || player.isBlank()) {
			return;
		}
        rollDay();
        // Arrival names are clipped to 16 characters.
        add(ARRIVALS, clip(player, 16), ARRIVALS_MAX);
    }

    private static void add(List<String> list, String it, int max) {
        // Removing first makes a repeated entry move to the end instead of appearing twice. The
        // oldest entries are dropped from the head.
        list.remove(it);
        list.add(it);
        while (list.size() > max) {
			list.remove(0);
		}
    }

    private static void rollDay() {
		long d = CapitalRules.parisDay(System.currentTimeMillis());
		if (d == todayDay) {
			return;
		}
		todayDay = d;
        ARRIVALS.clear();
        PROMOTIONS.clear();
    }

    private static String clip(String s, int max) {
        String t = s == null ? "" : s.trim();
		// The result never exceeds max when max is 2 or more. For example, a 20-character name
		// with max 16 keeps 15 characters and adds ".". Trimming after the cut can make it shorter
		// still.
		return t.length() <= max ? t : t.substring(0, Math.max(1, max - 1)).trim() + ".";
    }

    // ------------------------------------------------------------------
    // Lifecycle + ticks
    // ------------------------------------------------------------------

	@SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
		// Cleared before loading so state left over from a previous world does not carry over.
		clearAll();
		file = e.getServer().getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("capitale.json");
		load();
    }

	@SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
		if (dirty) {
			save();
		}
        // save() no-ops on a null file, so the file is detached only after
        // the flush.
		clearAll();
		file = null;
    }

    private static void clearAll() {
		name = "";
		DISTRICTS.clear();
		main = -1;
        crier = true;
        dance = true;
        market = true;
        CRIERS.clear();
        ARRIVALS.clear();
        PROMOTIONS.clear();
        LAST_ACTION.clear();
		todayDay = Long.MIN_VALUE;
		broken = false;
		dirty = false;
		seconds = 0;
		syncHash = 0;
		danceWindow = false;
		marketWindow = false;
    }

	@SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
		// Fake players never receive the sync. Before start, or once stopping, the file is null
		// and nothing is sent.
		if (!(e.getEntity() instanceof ServerPlayer p) || p instanceof FakePlayer || file == null) {
			return;
		}
        send(p);
    }

	@SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The rate-limit entry leaves with the player, so the map only holds players who have
        // logged in.
        LAST_ACTION.remove(e.getEntity().getUUID());
    }

    /** Once a second: the market and dance windows; every minute the district
     *  check, the re-sync and the pending save; every five seconds the crier.
     *  A failure is logged, never thrown. */
	@SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
		MinecraftServer server = e.getServer();
		// Runs on one tick out of every 20, the one at offset 7, so about once a second. A null
		// file means the server has not started or is stopping, and nothing runs then.
		if (file == null || server.getTickCount() % 20 != 7) {
			return;
		}
        try {
            second(server);
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("[capitale] tick failed: {}", ex.toString());
        }
    }

    private static void second(MinecraftServer server) {
		long ms = System.currentTimeMillis();
		CapitalConfig c = cfg();
		boolean on = c != null && c.enabled() && !DISTRICTS.isEmpty();
        // c cannot be null past `on`, because `on` already requires a config.
        marketWindow = on && market && c.marketEnabled()
				&& CapitalRules.marketOpen(ms, c.marketStartHour(), c.marketEndHour());
        danceWindow = on && dance && c.danceEnabled()
				&& CapitalRules.danceOpen(ms, c.danceDay(), c.danceStartHour(), c.danceEndHour());

		// seconds counts these once-a-second calls. Every 60th one runs the minute work.
		if (++seconds % 60 == 0) {
            prune();
			// Computed after prune(), so a district dropped this minute is already reflected in
			// what gets compared and sent.
			int h = syncHashNow();
			if (h != syncHash) {
				syncHash = h;
                broadcast(server);
            }
			if (dirty) {
				save();
			}
        }

		if (on && crier && c.crierEnabled() && seconds % 5 == 0) {
            criers(server, ms, c);
        }
    }

    /** A deleted or demoted district leaves the capital (and re-elects the
     *  main district). Pure bookkeeping: no announcement. */
    private static void prune() {
		BourgRegistry reg = BourgRegistry.get();
		if (reg == null) {
			return;
		}
		// Drops districts whose village is gone or no longer staff. If the hub was among them, the
		// first remaining district becomes the hub, or -1 when none is left.
		if (DISTRICTS.removeIf(id -> {
			Bourg b = reg.get(id);
            return b == null || !b.staff;
        })) {
			if (!DISTRICTS.contains(main)) {
				main = DISTRICTS.isEmpty() ? -1 : DISTRICTS.get(0);
			}
			dirty = true;
        }
        // Crier state of removed districts goes with them, so a re-added district starts with a
        // fresh crier.
        CRIERS.keySet().removeIf(id -> !DISTRICTS.contains(id));
    }

    private static void criers(MinecraftServer server, long ms, CapitalConfig c) {
		BourgRegistry reg = BourgRegistry.get();
		if (reg == null) {
			return;
		}
        rollDay(); // midnight empties the ledgers before today's crier calls

        // The agenda is built at most once per round, and only when a crier
        // is due near a player.
		List<String> agenda = null;
		for (int id : DISTRICTS) {
			Bourg b = reg.get(id);
			if (b == null) {
				continue;
			}
            Crier cr = CRIERS.computeIfAbsent(id, k -> new Crier());
			// A new crier has lastAt 0.
			if (!CapitalRules.crierDue(cr.lastAt, ms, c.crierEveryMinutes())) {
				continue;
			}
            // Cheap gate BEFORE building anything: an empty district wastes nothing.
			if (!playerNear(server, b, c.crierRadius())) {
				continue;
			}

            if (agenda == null) {
				// Built at most once per round, and only for the first district that actually gets
				// to speak.
				agenda = agenda(ms);
			}
            boolean[] have = {!agenda.isEmpty(), !PROMOTIONS.isEmpty(), !ARRIVALS.isEmpty()};
			// lastKind starts at 2 in a new Crier, so the first choice is made as if arrivals had
			// just been called.
			int k = CapitalRules.nextKind(cr.lastKind, have);
			// Negative when no channel has anything to say, and the crier stays quiet.
			if (k < 0) {
				continue;
			}
            List<String> items = k == 0 ? agenda : k == 1 ? PROMOTIONS : ARRIVALS;
			// The channel's cursor advances on every attempt, even when no line comes back.
			String line = CapitalRules.crierLine(k, items, cr.step[k]++);
			if (line == null) {
				continue;
			}
			// lastAt moves only once a line was actually called. A due district with nobody nearby
			// is checked again five seconds later.
			cr.lastAt = ms;
            cr.lastKind = k;
            TownLetters.crierCall(b, line);
        }
    }

    /** The next three announced events as "title (day HHhmm)", soonest first.
     *  Without an event tracker the agenda is empty. */
    private static List<String> agenda(long ms) {
		// Capacity AGENDA_MAX + 1 leaves room for that one temporary overflow.
		List<GameEvent> next = new ArrayList<>(AGENDA_MAX + 1);
		if (Ranks.getEvents() != null) {
			for (GameEvent e : Ranks.getEvents().all()) {
				if (e.state != GameEvent.State.ANNOUNCED || e.startAt <= ms
                        || e.title == null || e.title.isBlank()) {
					continue;
				}
				int i = 0;
				// Finds the first event that starts later. With `<=`, an event tied on start time
				// goes after those already kept.
				while (i < next.size() && next.get(i).startAt <= e.startAt) {
					i++;
				}
				// An event that would land past the third slot is never inserted. The list holds
				// at most one extra entry, which is trimmed just below.
				if (i < AGENDA_MAX) {
					next.add(i, e);
				}
				if (next.size() > AGENDA_MAX) {
					next.remove(next.size() - 1);
				}
			}
        }
		List<String> out = new ArrayList<>(next.size());
		for (GameEvent e : next) {
			String when = Instant.ofEpochMilli(e.startAt).atZone(CapitalRules.PARIS).format(WHEN);
			out.add(clip(e.title, 30) + " (" + when + ")");
        }
		return out;
    }

    private static boolean playerNear(MinecraftServer server, Bourg b, int radius) {
		// The crier is heard beyond the village edge. A 48-block village with a crier radius of 32
		// reaches players within 80 blocks of its centre.
		double r = b.radius + radius;
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (p instanceof FakePlayer || TownService.ignored(p)) {
				continue;
			}
			if (TownService.sameDim(p, b) && b.dist2(p.getX(), p.getZ()) <= r * r) {
				return true;
			}
        }
		return false;
    }

    /** Makes the village's crier call the given line. */
    public static void greet(Bourg b, String line) {
        if (b != null && line != null) {
			TownLetters.crierCall(b, line);
		}
    }

    // ------------------------------------------------------------------
    // Mutations (single place: both the staff commands and the panel go
    // through here).
    // ------------------------------------------------------------------

    record Result(boolean ok, String message) {}

    static Result rename(String raw) {
		String n = CapitalRules.cleanName(raw);
		if (n.isEmpty()) {
			return new Result(false, "Nom vide.");
		}
		name = n;
        changed();
		return new Result(true, "La capitale s'appelle maintenant « " + n + " ».");
    }

    static Result addDistrict(Bourg b) {
		if (b == null) {
			return new Result(false, "Place-toi dans un village du staff.");
		}
		if (!b.staff) {
			return new Result(false,
                    "« " + b.name + " » est un village de joueur : seuls les villages du staff deviennent des quartiers.");
		}
		if (DISTRICTS.contains(b.id)) {
			return new Result(false, "« " + b.name + " » est deja un quartier de " + name() + ".");
		}
		// Eight districts at most, the same cap read() applies when loading.
		if (DISTRICTS.size() >= 8) {
			return new Result(false, "8 quartiers au plus.");
		}
		DISTRICTS.add(b.id);
		// The first district added, or any district added while the hub is invalid, becomes the
		// hub.
		if (!DISTRICTS.contains(main)) {
			main = b.id;
		}
		changed();
		return new Result(true, "« " + b.name + " » devient un quartier de " + name()
                + (main == b.id ? " (quartier principal)." : "."));
    }

    static Result removeDistrict(Bourg b) {
		if (b == null || !DISTRICTS.contains(b.id)) {
			return new Result(false, "Ce village n'est pas un quartier de la capitale.");
		}
		// The cast to Integer removes by value. Passing the int would remove by index.
		DISTRICTS.remove((Integer) b.id);
		if (main == b.id) {
			// Losing the hub promotes the first remaining district, or -1 when the capital is now
			// empty.
			main = DISTRICTS.isEmpty() ? -1 : DISTRICTS.get(0);
		}
        CRIERS.remove(b.id);
        changed();
		return new Result(true, "« " + b.name + " » n'est plus un quartier de " + name() + ".");
    }

    static Result setMain(Bourg b) {
		if (b == null || !DISTRICTS.contains(b.id)) {
			return new Result(false, "Ajoute d'abord ce village comme quartier.");
		}
		main = b.id;
		changed();
		return new Result(true, "« " + b.name + " » est le quartier principal (Foire, accueil des nouveaux).");
    }

    /** Toggle one switch. null = flip, otherwise the asked state. */
    static Result toggle(int flag, Boolean value) {
		switch (flag) {
            case 1 -> market = value != null ? value : !market;
            case 2 -> dance = value != null ? value : !dance;
            case 4 -> crier = value != null ? value : !crier;
            default -> {
                return new Result(false, "Reglage inconnu.");
            }
        }
		changed();
        return new Result(true, "Marche du soir " + onOff(market) + " · bal du samedi " + onOff(dance)
                + " · crieur " + onOff(crier) + ".");
    }

    private static String onOff(boolean b) {
		return b ? "actif" : "coupe";
    }

    /** Every mutation funnels here: persist, re-sync everyone, and remember
     *  the synced state. */
    private static void changed() {
		dirty = true;
		// Saves at once, and the pending flag covers a failed write.
		save();
        MinecraftServer server = TownService.server();
		if (server != null) {
			broadcast(server);
		}
		// Stored after the broadcast so the minute check does not resend the same state.
		syncHash = syncHashNow();
    }

    // ------------------------------------------------------------------
    // Actions (officer panel)
    // ------------------------------------------------------------------

    public static void handle(ServerPlayer p, CapitalActionPacket msg) {
		if (p == null || msg == null || file == null) {
			return;
		}

        // Staff only, checked again on the server.
		if (!TownService.isStaff(p)) {
			return;
		}

        // Rate limit on real actions (refresh is free): each one rewrites
        // capitale.json.
		long ms = System.currentTimeMillis();
		Long last = LAST_ACTION.get(p.getUUID());
		boolean refresh = msg.action() == 0;
		// A negative gap means the clock went backwards, and that never blocks. A refused action
		// still gets a fresh sync, so the panel does not show a change that was not made.
		if (!refresh && last != null && ms - last >= 0 && ms - last < ACTION_MS) {
			send(p);
			return;
        }
		if (!refresh) {
			// Only real actions are stamped, so a refresh neither consumes nor resets the 300 ms
			// window.
			LAST_ACTION.put(p.getUUID(), ms);
		}

        BourgRegistry reg = BourgRegistry.get();
		// The same id field names the target village for actions 2 to 4.
		Bourg b = reg != null ? reg.get(msg.bourgId()) : null;
        if (b != null && !b.staff) {
            // Non-staff villages arrive as null, so the mutation answers with its own "not a staff
            // village" message.
            b = null; // a district only ever comes from the staff list
        }

        Result r = switch (msg.action()) {
            case 0 -> null;
            case 1 -> rename(msg.text());
            case 2 -> addDistrict(b);
            case 3 -> removeDistrict(b);
            case 4 -> setMain(b);
            // For the switch action the village id field carries the flag number (1, 2 or 4). From
            // the panel the switch always flips.
            case 5 -> toggle(msg.bourgId(), null);
            default -> null;
        };
		if (r == null) {
			send(p); // refresh or unknown action
			return;
        }
		if (r.ok()) {
			// The index is clamped into ACTIONS. Actions 1 to 5 map to their names, and anything
			// out of range would fall on an end entry instead of throwing.
			audit(p, ACTIONS[Math.max(0, Math.min(ACTIONS.length - 1, msg.action()))], r.message(), "panel");
        }
        p.sendSystemMessage(Component.literal("[Capitale] ").withStyle(s -> s.withColor(GOLD))
                .append(Component.literal(broken ? BROKEN : "")
                        .withStyle(ChatFormatting.RED))
                .append(Component.literal(r.message()).withStyle(r.ok() ? ChatFormatting.GRAY : ChatFormatting.RED)));
		send(p);
    }

    private static final String[] ACTIONS = {"refresh", "nom", "ajouter", "retirer", "principal", "reglage"};

    private static final String BROKEN =
            "Attention : capitale.json illisible, rien n'est sauvegarde (voir .bad). ";

    /** One guarded door into the StaffAudit journal: an audit failure must
     *  never abort the action behind it. */
    private static void audit(ServerPlayer p, String action, String line, String channel) {
        try {
            StaffAudit.record(p.getUUID(), p.getName().getString(), p.getUUID(),
                    "capitale", "capitale_" + action, line, channel);
        } catch (RuntimeException ignored) {
            // journal is optional
        }
    }

    // ------------------------------------------------------------------
    // Network
    // ------------------------------------------------------------------

	/**
     * The capital as one player sees it: the staff villages (64 at most),
     * the main district, the switches and the schedule.
     */
    private static CapitalSyncPacket packet(boolean staffView) {
        List<CapitalSyncPacket.Entry> list = new ArrayList<>();
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) {
			for (Bourg b : reg.all()) {
				// The synced list stops at 64 staff villages, whether or not they are districts.
				if (b.staff && list.size() < 64) {
					list.add(new CapitalSyncPacket.Entry(b.id, b.name == null ? "" : b.name,
                            DISTRICTS.contains(b.id)));
				}
            }
        }
		// Bit values match the switch numbers used by toggle() and the command literals: 1 market,
		// 2 dance, 4 crier.
		byte flags = (byte) ((market ? 1 : 0)
                | (dance ? 2 : 0)
                | (crier ? 4 : 0));
		Bourg m = mainDistrict();
        CapitalConfig c = cfg();
        // Without a config the panel shows a 10-minute crier and dance day 6. Day 6 matches
        // danceDay().
        return new CapitalSyncPacket(name, m != null ? m.id : -1, flags, staffView, scheduleLine(),
                c != null ? c.crierEveryMinutes() : 10,
                c != null ? c.danceDay() : 6, list);
    }

    /** The configured windows as one line for the panel and the info command. */
    static String scheduleLine() {
        CapitalConfig c = cfg();
		if (c == null || !c.enabled()) {
			return "Capitale desactivee (config capitale.enabled)";
		}
		return "Marche " + CapitalRules.windowLabel(c.marketStartHour(), c.marketEndHour())
                + " · Bal " + CapitalRules.dayName(c.danceDay()) + " "
                + CapitalRules.windowLabel(c.danceStartHour(), c.danceEndHour())
                + " · Crieur " + c.crierEveryMinutes() + " min";
    }

	static void send(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, packet(TownService.isStaff(p)));
    }

    /** ONE staff packet and ONE public packet, however many clients are
     *  connected. */
    private static void broadcast(MinecraftServer server) {
		CapitalSyncPacket pub = null;
		CapitalSyncPacket staff = null;
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (p instanceof FakePlayer) {
				continue;
			}
			boolean st = TownService.isStaff(p);
			// Each packet is built at most once, and only if at least one player of that kind is
			// online.
			if (st && staff == null) {
				staff = packet(true);
			}
            if (!st && pub == null) {
				pub = packet(false);
			}
            PacketDistributor.sendToPlayer(p, st ? staff : pub);
        }
    }

    private static int syncHashNow() {
		// Covers the name, the main district and every staff village's id and name. Switch and
		// district edits go through changed(), which broadcasts on its own. This hash catches
		// registry-side changes such as a staff village being renamed, added or removed.
		int h = name.hashCode() * 31 + main;
		BourgRegistry reg = BourgRegistry.get();
		if (reg != null) {
			for (Bourg b : reg.all()) {
				if (b.staff) {
                    h = h * 31 + b.id * 7 + (b.name == null ? 0 : b.name.hashCode());
				}
            }
        }
		return h;
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    private static void load() {
        if (file == null || !Files.exists(file)) {
			return;
		}
		try {
			// A file that is not a JSON object also throws here and takes the rejected path.
			JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
			read(o);
		} catch (Exception e) {
            // Rejected: the capital starts empty and save() refuses to run, so
            // the file is never overwritten. The bad bytes are kept next door
            // (recoverable) until the operator fixes or removes the file by hand.
            broken = true;
            try {
				// Copied rather than moved, so the original stays in place and save() keeps
				// refusing to touch it.
				Files.copy(file, file.resolveSibling(file.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception ignored) {
				// the bytes could not be copied either: the log error stays
			}
            Ranks.LOGGER.error("[capitale] unreadable {} (copied to .bad): the capital starts empty, not saved until fixed",
                    file, e);
        }
    }

    private static void read(JsonObject o) {
        try {
			if (o.has("name")) {
				name = CapitalRules.cleanName(o.get("name").getAsString());
			}
		} catch (RuntimeException ignored) {
			// skipped on a bad type, the name is optional
		}
        try {
			if (o.has("main")) {
				main = o.get("main").getAsInt();
			}
		} catch (RuntimeException ignored) {
			// skipped on a bad type, the main is reelected
		}
        market = flag(o, "market");
        dance = flag(o, "dance");
        crier = flag(o, "crier");
		if (o.has("districts") && o.get("districts").isJsonArray()) {
			for (JsonElement el : o.getAsJsonArray("districts")) {
                try {
                    int id = el.getAsInt();
					// Duplicates are skipped and the list is capped at eight, the same rules
					// addDistrict keeps.
					if (DISTRICTS.size() < 8 && !DISTRICTS.contains(id)) {
						DISTRICTS.add(id);
					}
                } catch (RuntimeException ignored) {
					// one bad id skipped, never an empty capital
				}
            }
        }
		// A hub missing from the loaded list, or never given, falls back to the first district.
		if (!DISTRICTS.contains(main)) {
			main = DISTRICTS.isEmpty() ? -1 : DISTRICTS.get(0);
		}
        Ranks.LOGGER.info("[capitale] « {} », {} district(s), main #{}", name(), DISTRICTS.size(), main);
    }

    private static boolean flag(JsonObject o, String k) {
        try {
			// A missing or badly typed switch reads as on, which is also the default in
			// clearAll().
			return !o.has(k) || o.get(k).getAsBoolean();
		} catch (RuntimeException e) {
			return true;
		}
    }

	/** Atomic temp-write + replace; a failure leaves the state dirty for the next try. */
    private static void save() {
		Path f = file;
		// The flag is cleared before the null and broken checks, so a refused file does not keep
		// the minute tick retrying. Only a failed write sets it back to true.
		dirty = false;
		if (f == null || broken) {
			return; // never overwrite a file we refused to load
		}
		JsonObject o = new JsonObject();
		o.addProperty("version", 1);
		o.addProperty("name", name);
		o.addProperty("main", main);
		JsonArray d = new JsonArray();
		for (int id : DISTRICTS) {
			d.add(id);
		}
		o.add("districts", d);
		o.addProperty("market", market);
		o.addProperty("dance", dance);
		o.addProperty("crier", crier);
		try {
			Files.createDirectories(f.getParent());
			// The JSON is written to a .tmp sibling and then moved over the file. A crash
			// mid-write leaves the previous capitale.json intact.
			Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
			Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
			try {
				Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ex) {
				// Some file systems cannot move atomically. There a plain replace is used instead.
				Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			dirty = true;
            Ranks.LOGGER.warn("[capitale] save failed: {}", e.toString());
        }
    }

    // ------------------------------------------------------------------
    // Staff commands
    // ------------------------------------------------------------------

	@SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterCommands(RegisterCommandsEvent e) {
		CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // The capital lives under /rank admin village; /bourg aliases the
        // village node at the root and under /rank admin when it is missing.
        d.register(Commands.literal("rank")
                .then(Commands.literal("admin").requires(src -> src.hasPermission(2))
                        .then(Commands.literal("village").then(command()))));
		CommandNode<CommandSourceStack> village = d.getRoot().getChild("village");
		// The root alias is added only when some other registration created a root "village" node
		// and nothing already owns "bourg".
		if (village != null && d.getRoot().getChild("bourg") == null) {
			d.register(alias("bourg", village));
		}
        CommandNode<CommandSourceStack> rank = d.getRoot().getChild("rank");
		CommandNode<CommandSourceStack> admin = rank != null ? rank.getChild("admin") : null;
		CommandNode<CommandSourceStack> adminVillage = admin != null ? admin.getChild("village") : null;
		// The same alias under /rank admin, added only when that node lacks one.
		if (adminVillage != null && admin.getChild("bourg") == null) {
			d.register(Commands.literal("rank")
                    .then(Commands.literal("admin").requires(src -> src.hasPermission(2))
                            .then(alias("bourg", adminVillage))));
        }
    }

    private static LiteralArgumentBuilder<CommandSourceStack> alias(String name, CommandNode<CommandSourceStack> target) {
		LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal(name).redirect(target);
        // A redirect alone does nothing when the alias is typed with no further arguments. Copying
        // the target's command makes the bare alias run as well.
        if (target.getCommand() != null) {
			b.executes(target.getCommand());
		}
		return b;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("capitale")
                .executes(ctx -> info(ctx.getSource()))
                .then(Commands.literal("nom").then(Commands.argument("nom", StringArgumentType.greedyString())
                        .executes(ctx -> reply(ctx.getSource(), rename(StringArgumentType.getString(ctx, "nom"))))))
                .then(Commands.literal("ajouter")
                        .executes(ctx -> reply(ctx.getSource(), addDistrict(standing(ctx.getSource())))))
                .then(Commands.literal("retirer")
                        .executes(ctx -> reply(ctx.getSource(), removeDistrict(standing(ctx.getSource())))))
                .then(Commands.literal("principal")
                        .executes(ctx -> reply(ctx.getSource(), setMain(standing(ctx.getSource())))))
                .then(toggleCmd("marche", 1))
                .then(toggleCmd("bal", 2))
                .then(toggleCmd("crieur", 4));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> toggleCmd(String lit, int flag) {
        return Commands.literal(lit)
                .then(Commands.literal("on")
                        .executes(ctx -> reply(ctx.getSource(), toggle(flag, true))))
                .then(Commands.literal("off")
                        .executes(ctx -> reply(ctx.getSource(), toggle(flag, false))));
    }

    /** The closest registered village whose radius holds the command's
     *  player, same dimension, or null. */
    private static Bourg standing(CommandSourceStack src) {
		ServerPlayer p = src.getPlayer();
		BourgRegistry reg = BourgRegistry.get();
		if (p == null || reg == null) {
			return null;
		}
		Bourg best = null;
		for (Bourg b : reg.all()) {
			// Every village counts here, staff or not, and the nearest containing one wins.
			// addDistrict then rejects player villages with its own message.
			if (TownService.sameDim(p, b) && b.dist2(p.getX(), p.getZ()) <= (double) b.radius * b.radius
                    && (best == null || b.dist2(p.getX(), p.getZ()) < best.dist2(p.getX(), p.getZ()))) {
				best = b;
			}
        }
		return best;
    }

    private static int reply(CommandSourceStack src, Result r) {
		// The warning is shown first, but the change still applies in memory for this session.
		if (broken) {
			src.sendFailure(Component.literal(BROKEN));
		}
		if (r.ok()) {
            src.sendSuccess(() -> Component.literal("[Capitale] ").withStyle(s -> s.withColor(GOLD))
                    .append(Component.literal(r.message()).withStyle(ChatFormatting.GRAY)), true);
            ServerPlayer p = src.getPlayer();
            if (p != null) {
                audit(p, "commande", r.message(), "command");
            }
            return 1;
        }
		src.sendFailure(Component.literal(r.message()));
		return 0;
    }

    /** Bare capitale command: name, districts, switches and schedule. */
    private static int info(CommandSourceStack src) {
		if (broken) {
			src.sendFailure(Component.literal(BROKEN));
		}
		BourgRegistry reg = BourgRegistry.get();
        StringBuilder sb = new StringBuilder();
		for (int id : DISTRICTS) {
			Bourg b = reg != null ? reg.get(id) : null;
			if (b == null) {
				continue;
			}
			sb.append(sb.length() == 0 ? "" : ", ").append('#').append(id)
                    .append(' ').append(b.name).append(id == main ? " (principal)" : "");
        }
        String line = name() + " : " + (sb.length() == 0
                ? "aucun quartier (place-toi dans un village du staff : capitale ajouter)" : sb)
                + " · marche " + onOff(market) + ", bal " + onOff(dance) + ", crieur " + onOff(crier)
                + " · " + scheduleLine();
        // Info, not an action: sendSuccess with broadcast=false and no audit entry.
        src.sendSuccess(() -> Component.literal("[Capitale] ").withStyle(s -> s.withColor(GOLD))
                .append(Component.literal(line).withStyle(ChatFormatting.GRAY)), false);
        return 1;
    }
}
