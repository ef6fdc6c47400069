package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.network.town.BourgProbePacket;
import com.solvinix.town.sim.BlockRules;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The housing records of a village. {@link RoomProbe} floods the room behind a
 * door; this class turns its verdicts into tracked houses, schedules their
 * re-inspection and reports the result to the player who asked.
 */
final class TownBuildings {

	private TownBuildings() {
	}

	static void clear() {
		// The memoised words carry crop indices from CROP_IDS, so both tables are emptied
		// together; clearing only one would let a stored word point at a different or missing crop
		// name.
		WORDS.clear();
		CROP_IDS.clear();
		TownFields.clear();
		TownSurvey.clear();
		LAST_VERIFY.clear();
		// Leaves no level or chunk held after clear; lastX stays as it is, but chunk() does not
		// use it while last is null.
		SOURCE.level = null;
		SOURCE.last = null;
	}

	/** Drop the per-BlockState word memo and nothing else. */
	static void clearCache() {
		// CROP_IDS is kept here, so crop indices stay stable and words recomputed afterwards get
		// the same thing codes as before.
		WORDS.clear();
	}

	/** Per-{@link BlockState} word memo; see {@link #word}. */
	private static final Reference2IntOpenHashMap<BlockState> WORDS =
			new Reference2IntOpenHashMap<>();

	static {
		// -1 marks "not memoised" for word(); a state whose computed word were -1 would simply be
		// recomputed on every call.
		WORDS.defaultReturnValue(-1);
	}

	static final TagKey<Block> ALTARS = TagKey.create(Registries.BLOCK,
			ResourceLocation.fromNamespaceAndPath("ranks", "bourg_altar"));
	/** Section filters: a section whose palette cannot match is skipped whole. */
	private static final Predicate<BlockState> FARMLAND = BlockRules::farmland;
	/**
	 * This filter goes through word(), so scanning a palette also fills the word memo.
	 */
	private static final Predicate<BlockState> SURVEYED = st -> ZoneSurvey.interesting(word(st));

	static final class WorldSource implements RoomProbe.Source {
		ServerLevel level;
		LevelChunk last;
		int lastX = Integer.MIN_VALUE, lastZ;

		WorldSource at(ServerLevel l) {
			// The remembered chunk is dropped at each probe, as it may have been unloaded since.
			level = l;
			last = null;
			lastX = Integer.MIN_VALUE;
			return this;
		}

		private LevelChunk chunk(int x, int z) {
			int cx = x >> 4, cz = z >> 4;
			// x >> 4 rounds toward negative infinity, so x = -1 falls in chunk -1, not in chunk 0.
			if (last != null && cx == lastX && cz == lastZ) return last;
			// Only already loaded chunks are read; null means not loaded.
			LevelChunk c = level.getChunkSource().getChunkNow(cx, cz);
			// Only a loaded chunk is remembered, so a null answer is asked again next time.
			if (c != null) {
				last = c;
				lastX = cx;
				lastZ = cz;
			}
			return c;
		}

		private final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

		@Override
		public int word(int x, int y, int z) {
			if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) return 0;
			LevelChunk c = chunk(x, z);
			// Unloaded chunks read as Integer.MIN_VALUE so callers can tell them apart from air
			// (0), which is also what heights outside the build range return.
			return c == null ? Integer.MIN_VALUE : TownBuildings.word(c.getBlockState(mp.set(x, y, z)));
		}

		@Override
		public int sky(int x, int z) {
			LevelChunk c = chunk(x, z);
			return c == null ? Integer.MIN_VALUE
					: c.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1;
		}

		@Override
		public int skyNoLeaves(int x, int z) {
			LevelChunk c = chunk(x, z);
			return c == null ? Integer.MIN_VALUE
					: c.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
		}

		@Override
		public boolean mayHaveFarmland(int x, int y, int z) {
			if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) return false;
			LevelChunk c = chunk(x, z);
			if (c == null) return true; // not loaded: cannot rule it out
			int idx = c.getSectionIndex(y);
			if (idx < 0 || idx >= c.getSectionsCount()) return false;
			LevelChunkSection sec = c.getSection(idx);
			// hasOnlyAir is tested first, so empty sections never have their palette scanned.
			return !sec.hasOnlyAir() && sec.maybeHas(FARMLAND);
		}

		@Override
		public boolean maySurvey(int x, int y, int z) {
			if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) return false;
			LevelChunk c = chunk(x, z);
			if (c == null) return true; // not loaded: cannot rule it out
			int idx = c.getSectionIndex(y);
			if (idx < 0 || idx >= c.getSectionsCount()) return false;
			LevelChunkSection sec = c.getSection(idx);
			return !sec.hasOnlyAir() && sec.maybeHas(SURVEYED);
		}
	}

	static final TagKey<Block> SEATS = TagKey.create(Registries.BLOCK,
			ResourceLocation.fromNamespaceAndPath("ranks", "bourg_seats"));
	/** {@code #ranks:bourg_tables} - meuble a plan que l'on pose dessus. */
	static final TagKey<Block> TABLES = TagKey.create(Registries.BLOCK,
			ResourceLocation.fromNamespaceAndPath("ranks", "bourg_tables"));
	/** Floods per game second across all villages. */
	static final int PROBES_PER_SECOND = 4;
	/** Settle this long after the last change inside a tracked house. */
	private static final long DEBOUNCE = 40;
	/** But never later than this after the first touch, however long they carry on. */
	private static final long DEBOUNCE_MAX = 200;
	/**
	 * 20 ticks make a second: DEBOUNCE is 2 s, DEBOUNCE_MAX 10 s and REVIEW_EVERY 10 s.
	 */
	private static final long REVIEW_EVERY = 200; // periodic re-inspection when quiet
	private static final long VERIFY_COOLDOWN = 20; // one paid flood per second per player
	private static final long FORGET_NOT_HOUSE = 20 * 60 * 30; // forget a not-house unchecked for 30 min
	private static final int FIND_RADIUS = 8;

	private static final RoomProbe PROBE = new RoomProbe();
	private static final WorldSource SOURCE = new WorldSource();
	private static int probesThisSecond = 0;
	private static long secondOf = -1;
	private static final Map<UUID, Long> LAST_VERIFY = new HashMap<>();

	// ---- block words ----

	/** The bit word describing a block state for the room probe, memoised per state. */
	static int word(BlockState st) {
		int w = WORDS.getInt(st);
		if (w != -1) return w;
		w = computeWord(st);
		// Past 16384 entries the whole memo is dropped and later states are recomputed as they
		// come.
		if (WORDS.size() > 16384) WORDS.clear(); // keeps the memo bounded
		WORDS.put(st, w);
		return w;
	}

	private static int computeWord(BlockState st) {
		if (st.isAir()) return 0;
		Block b = st.getBlock();
		int w = 0;

		// A passable door returns early: its word has only bit 4 and possibly 0x80000, with no
		// shape bits and no thing field.
		if (b instanceof DoorBlock) {
			if (BlockRules.passableDoor(st)) {
				w |= 4; // passable door
				// Remember which half this cell is.
				if (st.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) w |= 0x80000;
				return w;
			}
			w |= 8; // impassable door
		} else if (st.is(BlockTags.DOORS)) {
			w |= 8;
		}

		VoxelShape shape;
		try {
			shape = st.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
		} catch (RuntimeException e) {
			shape = null; // states that throw are treated as full solid blocks
		}
		if (shape == null) {
			w |= 3;
		} else if (!shape.isEmpty()) {
			w |= 1; // solid
			if (Block.isShapeFullBlock(shape)) w |= 2; // full block
			if (shape.max(Direction.Axis.Y) > 1.0) w |= 0x400000; // taller than one block
		}
		if (BlockRules.farmland(st)) w |= 0x100000;
		if (st.is(BlockTags.CROPS) || b instanceof CropBlock || b instanceof StemBlock) w |= 0x200000;
		if (b instanceof BedBlock) {
			w |= 0x20;
			if (st.getValue(BedBlock.PART) == BedPart.HEAD) w |= 0x10;
		}
		if (st.getLightEmission() >= 10) w |= 0x40; // light source
		// Bottom stairs and bottom slabs count as seats and top slabs as tables; a double slab is
		// neither.
		if (st.is(SEATS) || modSeat(b) || BlockRules.gardenSeat(b)
				|| (b instanceof StairBlock && st.getValue(StairBlock.HALF) == Half.BOTTOM)
				|| (b instanceof SlabBlock && st.getValue(SlabBlock.TYPE) == SlabType.BOTTOM))
			w |= 0x80; // seat
		if (st.is(TABLES) || (b instanceof SlabBlock && st.getValue(SlabBlock.TYPE) == SlabType.TOP)) w |= 0x100; // table
		if (st.is(BlockTags.FENCES) || st.is(BlockTags.WALLS)) w |= 0x200;
		if (st.is(BlockTags.WOOL_CARPETS) || st.is(BlockTags.PRESSURE_PLATES)) w |= 0x400;
		if (st.is(Tags.Blocks.BARRELS)) w |= 0x800;
		if (st.is(Blocks.BREWING_STAND)) w |= 0x1000;
		if (st.is(BlockTags.CAULDRONS)) w |= 0x2000;
		if (st.is(Blocks.LECTERN)) w |= 0x4000;
		if (st.is(Blocks.BOOKSHELF) || st.is(Blocks.CHISELED_BOOKSHELF)) w |= 0x8000;
		if (st.is(Blocks.BELL)) w |= 0x10000;
		if (st.getFluidState().is(FluidTags.WATER)) {
			w |= 0x20000; // water
			if (st.hasProperty(BlockStateProperties.WATERLOGGED)
					&& st.getValue(BlockStateProperties.WATERLOGGED)) w |= 0x40000000; // water held in a block
		}
		// A water cauldron gets the held-water bit without the plain water bit, because the check
		// above reads the fluid state and not the block.
		if (b == Blocks.WATER_CAULDRON) w |= 0x40000000;
		if (st.is(Tags.Blocks.GLASS_BLOCKS) || st.is(Tags.Blocks.GLASS_PANES)) w |= 0x40000;
		// A crop gets thing code 32 + index (32..62) and skips thingOf, so a crop never carries
		// one of the other thing kinds.
		if ((w & 0x200000) != 0) {
			if (b instanceof CropBlock crop && crop.isMaxAge(st)) w |= 0x20000000; // mature crop
			return RoomProbe.withThing(w, 32 + cropIndex(b));
		}

		return RoomProbe.withThing(w, thingOf(st, b));
	}

	private static boolean modSeat(Block b) {
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
		// Vanilla blocks are never seats by name; they match only through the tag or the checks
		// above.
		if ("minecraft".equals(id.getNamespace())) return false;
		String path = id.getPath();
		return path.endsWith("_seat") || path.equals("seat") || path.contains("chair")
				|| path.contains("stool") || (path.contains("bench") && !path.contains("workbench") && !path.contains("crafting"));
	}

	/** The kind of notable thing a block is, 0 for none. */
	private static int thingOf(BlockState st, Block b) {
		if (st.is(BlockTags.ANVIL)) return 1;
		if (b == Blocks.FURNACE || b == Blocks.BLAST_FURNACE) return 2;
		if (st.is(Tags.Blocks.CHESTS)) return 3;
		if (b == Blocks.HAY_BLOCK) return 4;
		if (b == Blocks.COMPOSTER) return 5;
		if (b == Blocks.GRINDSTONE) return 6;
		if (b == Blocks.CRAFTING_TABLE) return 10;
		if (st.is(BlockTags.LOGS)) return 9;
		if (st.is(BlockTags.FENCE_GATES)) return 12;
		if (st.is(ALTARS)) return 13;
		if (st.is(BlockTags.RAILS)) return 16;
		if (st.is(BlockTags.WOOL)) return 19;
		if (st.is(BlockTags.BANNERS)) return 20;
		if (BlockRules.street(st)) return 14;
		// Airship docks, read before the Create blocks below.
		ResourceLocation mid = BuiltInRegistries.BLOCK.getKey(b);
		String mpath = mid.getPath();
		if ("simulated".equals(mid.getNamespace()) && mpath.endsWith("docking_connector")) {
			return mpath.startsWith("paired") ? 23 : 22;
		}
		// Read before the Create switch so that these namespaces always map to 21.
		if (TownAerodrome.aeroNamespace(mid.getNamespace())) return 21;

		if ("create".equals(mid.getNamespace())) {
			switch (mpath) {
				case "water_wheel", "large_water_wheel", "windmill_bearing" -> {
					return 7;
				}
				case "millstone" -> {
					return 8;
				}
				case "mechanical_saw" -> {
					return 11;
				}
				case "track_station" -> {
					return 15;
				}
				case "cuckoo_clock", "mysterious_cuckoo_clock" -> {
					return 18;
				}
			}
			if (mpath.equals("track") || mpath.endsWith("_track")) return 16;
		}
		// Lanterns, but not sea lanterns or jack o'lanterns.
		if (b == Blocks.LANTERN || b == Blocks.SOUL_LANTERN
				|| (mpath.endsWith("lantern") && !mpath.startsWith("sea") && !mpath.startsWith("jack"))) {
			return 17;
		}
		return 0;
	}

	// Crop block ids seen so far; the index goes into the word's thing field.
	private static final List<String> CROP_IDS = new ArrayList<>();

	private static int cropIndex(Block b) {
		String id = BuiltInRegistries.BLOCK.getKey(b).toString();
		int i = CROP_IDS.indexOf(id);
		if (i >= 0) return i;
		// From the 31st distinct crop on, all share index 30; cropName(62) then yields "?", since
		// 30 is not below the list size.
		if (CROP_IDS.size() >= 30) return 30; // table full: shared slot
		CROP_IDS.add(id);
		return CROP_IDS.size() - 1;
	}

	static String cropName(int code) {
		int i = code - 32;
		return i >= 0 && i < CROP_IDS.size() ? CROP_IDS.get(i) : "?";
	}

	// ---- capacity ----

	/** Total capacity of the village's valid houses. */
	static int places(Bourg b) {
		int n = 0;
		for (Bourg.DevHouse h : b.devHouses) {
			if (h.valid) n += h.cap;
		}
		return n;
	}

	static int validCount(Bourg b) {
		int n = 0;
		for (Bourg.DevHouse h : b.devHouses) {
			if (h.valid) n++;
		}
		return n;
	}

	public static List<Bourg.DevField> fields(Bourg b) {
		return b.devFields;
	}

	public static int fieldPosts(Bourg b) {
		return TownFields.posts(b);
	}

	public static Bourg.DevPens pens(Bourg b) {
		return b.devPens;
	}

	public static List<Bourg.DevSpecial> specials(Bourg b) {
		return b.devSpecials;
	}

	public static boolean hasSpecial(Bourg b, int type) {
		return TownSpecials.has(b, type);
	}

	/** The village's valid houses. */
	static List<Bourg.DevHouse> valid(Bourg b) {
		List<Bourg.DevHouse> out = new ArrayList<>();
		for (Bourg.DevHouse h : b.devHouses) {
			if (h.valid) out.add(h);
		}
		return out;
	}

	// ---- scheduling: amortised probes, debounced on changes ----

	static void tick(long now) {
		MinecraftServer server = TownService.server();
		if (server != null) TownSurvey.tick(server);

		if (!TownDev.anyAwake()) return;
		long sec = now / 20;
		if (sec != secondOf) {
			secondOf = sec;
			probesThisSecond = 0;
		}
		if (probesThisSecond >= PROBES_PER_SECOND) return;
		RanksConfig cfg = Ranks.getConfig();
		// The config value is in microseconds; 300 µs becomes 300,000 ns.
		long budget = (cfg != null ? cfg.getTownDevProbeMicros() : 300) * 1000L;
		long t0 = System.nanoTime();
		List<Bourg> awake = TownDev.awakeBourgs();
		List<ServerLevel> levels = TownDev.awakeLevels();
		// awake and levels are parallel lists; index k of one belongs to index k of the other.
		for (int k = 0; k < awake.size() && k < levels.size(); k++) {
			Bourg b = awake.get(k);
			ServerLevel level = levels.get(k);
			if (level == null) continue;
			for (;;) {
				Bourg.DevHouse h = null;
				// Takes the first due house in list order, not the one due earliest.
				for (Bourg.DevHouse x : b.devHouses) {
					if (x.dueAt > 0 && now >= x.dueAt) {
						h = x;
						break;
					}
				}
				if (h == null) {
					// No house due: let the due specials use what is left.
					while (TownSpecials.tickDue(b, level, now)) {
						if (probesThisSecond >= PROBES_PER_SECOND
								|| System.nanoTime() - t0 >= budget)
							return;
					}
					break;
				}
				// The budget is checked before dueAt is cleared, so a house left unprobed stays
				// due for the next tick.
				if (System.nanoTime() - t0 >= budget) return;
				// Cleared before the probe so that apply() can set a new due time, for example on
				// status 2.
				h.dueAt = 0;
				RoomProbe.Result r = houseCheck(level, h);
				probesThisSecond++;
				apply(b, h, r, now, null);
				if (probesThisSecond >= PROBES_PER_SECOND || System.nanoTime() - t0 >= budget)
					return;
			}
		}

		// Then one field step, taking turns between villages.
		fieldStep(awake, levels, now, t0, budget);
	}

	private static int fieldTurn = 0;

	private static void fieldStep(List<Bourg> awake, List<ServerLevel> levels, long now,
			long t0, long budget) {
		if (probesThisSecond >= PROBES_PER_SECOND || System.nanoTime() - t0 >= budget) return;
		int n = Math.min(awake.size(), levels.size());
		for (int k = 0; k < n; k++) {
			// Starts after the village served last; with n = 3 and fieldTurn = 5 the scan starts
			// at index 2.
			int i = Math.floorMod(fieldTurn + k, n);
			ServerLevel level = levels.get(i);
			if (level == null) continue;
			if (TownFields.step(awake.get(i), level, now)) {
				probesThisSecond++;
				// Only a village whose step did work moves the turn on, and only one step is taken
				// per call.
				fieldTurn = i + 1;
				return;
			}
		}
	}

	/** Counts a probe made elsewhere against the per-second budget. */
	static void countProbe() {
		probesThisSecond++;
	}

	/** A plain room flood from {@code (x, y, z)}. */
	static RoomProbe.Result probeRoom(ServerLevel level, int x, int y, int z) {
		return PROBE.probe(SOURCE.at(level), x, y, z);
	}

	static RoomProbe.Result houseCheck(ServerLevel level, Bourg.DevHouse h) {
		RoomProbe.Result r = PROBE.house(SOURCE.at(level), h.doorX, h.doorY, h.doorZ);
		// Status 2 and 3 verdicts and not-yet-valid records are returned without a second flood.
		if (r.house() || !h.valid || r.status == 2 || r.status == 3)
			return r;
		// A valid house failing the house check is flooded again; the plain flood
		// keeps it when it still holds and no beds were found elsewhere.
		RoomProbe.Result old = PROBE.probe(SOURCE.at(level), h.doorX, h.doorY, h.doorZ);
		// The plain flood's verdict is used only when it finds a house and the house check saw no
		// beds elsewhere; otherwise the failing house check stands.
		return old.house() && r.bedsElsewhere == 0 ? old : r;
	}

	/**
	 * The nearest grid cell of {@code kind} within {@code r} of {@code (x, z)}, as
	 * {@code {x, y, z}}, or null. Reads the sim copy when it is ready, else the grid.
	 */
	static int[] placeNear(Bourg b, int kind, int x, int z, int r) {
		SimBourg c = TownSimServer.get(b.id);
		TownState st = TownService.state(b.id);
		boolean sim = c != null && c.initDone;
		if (!sim && (st == null || !st.grid.built)) return null;
		int[] best = null;
		long bd = Long.MAX_VALUE;
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				int cell = sim ? c.cellAt(x + dx, z + dz) : st.grid.cellAt(x + dx, z + dz);
				if (cell < 0) continue;
				byte k = sim ? c.poiKind[cell] : st.grid.poiType[cell];
				if (k != kind) continue;
				long d = (long) dx * dx + (long) dz * dz;
				// The scan covers a square but keeps only cells inside the radius disc; on equal
				// distance the first cell found stays.
				if (d < bd && d <= (long) r * r) {
					bd = d;
					best = new int[] { x + dx, sim ? c.poiY[cell] : st.grid.poiY[cell], z + dz };
				}
			}
		}
		return best;
	}

	/** Forget every house matching the key or one of the doors. */
	static void dropHouse(Bourg b, long key, List<Long> doors) {
		// Walks backwards so removing an entry does not skip the next one.
		for (int i = b.devHouses.size() - 1; i >= 0; i--) {
			Bourg.DevHouse h = b.devHouses.get(i);
			if (h.key == key || doors.contains(RoomProbe.pack(h.doorX, h.doorY, h.doorZ))) {
				b.devHouses.remove(i);
				if (h.valid) TownDev.onHouseLost(b, h);
			}
		}
	}

	/**
	 * Drop not-house records left unchecked for {@link #FORGET_NOT_HOUSE}; with
	 * {@code force}, also the oldest one when the list is full.
	 */
	private static void evictNotHouse(Bourg b, long now, boolean force) {
		Bourg.DevHouse oldest = null;
		for (int i = b.devHouses.size() - 1; i >= 0; i--) {
			Bourg.DevHouse h = b.devHouses.get(i);
			if (h.valid || h.firstOk > 0) {
				// Valid houses and houses waiting out their grace are kept.
				continue;
			}
			// Removing while walking backwards keeps the indices still to be visited in place.
			if (now - h.checkedAt >= FORGET_NOT_HOUSE) b.devHouses.remove(i);
			else if (oldest == null || h.checkedAt < oldest.checkedAt) oldest = h;
		}
		// The forced eviction removes only a not-house that is outside its grace, never a valid
		// house.
		if (force && oldest != null && b.devHouses.size() >= 64) b.devHouses.remove(oldest);
	}

	/**
	 * One village, one second: evict stale not-houses, re-check houses whose
	 * grace is over, and queue the least recently checked house for review.
	 */
	static void second(Bourg b, long now) {
		if (b.devHouses.isEmpty()) return;
		// Once a minute for each village, with the minute offset by the village id so villages do
		// not all evict in the same second.
		if (Math.floorMod(now / 20 + b.id, 60) == 0) evictNotHouse(b, now, false);
		// Houses past their grace but not yet valid get re-checked so they can be validated.
		for (Bourg.DevHouse h : b.devHouses) {
			// 24000 ticks is one game day of grace, counted from the first passing check.
			if (h.valid || h.firstOk <= 0 || now - h.firstOk < 24000L) continue;
			if (h.dueAt > 0 || now - h.checkedAt < REVIEW_EVERY) continue;
			h.dueAt = now;
		}
		// Every ten seconds, the least recently checked house is reviewed.
		if (Math.floorMod(now / 20 + b.id, 10) != 0) return;
		Bourg.DevHouse oldest = null;
		for (Bourg.DevHouse h : b.devHouses) {
			if (h.dueAt > 0) continue;
			if (oldest == null || h.checkedAt < oldest.checkedAt) oldest = h;
		}
		if (oldest != null && now - oldest.checkedAt >= REVIEW_EVERY) oldest.dueAt = now;
	}

	/** A block changed at {@code (x, y, z)}; {@code y == Integer.MIN_VALUE} matches any height. */
	static void touch(Level level, int x, int y, int z) {
		if (!TownDev.anyAwake()) return;
		List<Bourg> awake = TownDev.awakeBourgs();
		List<ServerLevel> levels = TownDev.awakeLevels();
		long now = -1;
		for (int k = 0; k < awake.size() && k < levels.size(); k++) {
			Bourg b = awake.get(k);
			if (levels.get(k) != level || (b.devHouses.isEmpty() && b.devSpecials.isEmpty())) continue;
			if (!b.devSpecials.isEmpty()) {
				if (now < 0) now = TownService.now();
				TownSpecials.touch(b, x, y, z, now);
			}
			for (Bourg.DevHouse h : b.devHouses) {
				// Only when the change lands inside this room's box, grown by one.
				if (x < h.minX - 1 || x > h.maxX + 1 || z < h.minZ - 1 || z > h.maxZ + 1) continue;
				if (y != Integer.MIN_VALUE && (y < h.minY - 1 || y > h.maxY + 1)) continue;
				if (now < 0) now = TownService.now();
				if (h.dueAt <= 0) {
					h.dueAt = now + DEBOUNCE;
					h.touchedAt = now;
				} else {
					// Clamp to the ceiling since the first change of the burst.
					h.dueAt = Math.min(Math.max(h.dueAt, now + DEBOUNCE), h.touchedAt + DEBOUNCE_MAX);
				}
			}
		}
	}

	// ---- verification ----

	static void verify(ServerPlayer p, Bourg b) {
		verify(p, b, -1, false);
	}

	static void verify(ServerPlayer p, Bourg b, int what) {
		verify(p, b, what, false);
	}

	/**
	 * Inspect what the player asks about; {@code what} is -1 for no explicit
	 * target, {@code tour} only shows the result without recording anything.
	 */
	static void verify(ServerPlayer p, Bourg b, int what, boolean tour) {
		if (!BuildingRules.verifyTarget(what)) what = -1;
		long now = TownService.now();
		// One inspection per second per player; a clock going backwards never locks it.
		Long last = LAST_VERIFY.get(p.getUUID());
		// The now - last >= 0 test means a clock that went backwards never blocks the player.
		if (last != null && now - last >= 0 && now - last < VERIFY_COOLDOWN) return;
		// Past 512 players the map is emptied, which resets every player's cooldown at once.
		if (LAST_VERIFY.size() > 512) LAST_VERIFY.clear();
		LAST_VERIFY.put(p.getUUID(), now);

		ServerLevel level = p.serverLevel();
		if (!level.dimension().location().toString().equals(b.dim)) {
			tell(p, "Ce village est dans une autre dimension.", ChatFormatting.RED);
			return;
		}

		if (site(p, b, what, tour)) return;
		if (BuildingRules.known(what) && !BuildingRules.ROOM[what]) {
			TownSpecials.verifyEnsemble(p, b, what, now);
			return;
		}

		// The door looked at, else the nearest door around the player.
		BlockPos looked = looked(p, level);
		BlockPos door = looked != null ? looked : target(p, level);
		boolean woodenNear = door != null && BlockRules.passableDoor(level.getBlockState(door));
		boolean autoTried = false;

		if (looked == null && !woodenNear && what == -1) {
			if (TownCamp.siteRequest(b)) {
				TownCamp.verifySite(p, b, b.devTuto, tour);
				return;
			}
			autoTried = !tour;
			if (!tour && TownSpecials.verifyAutoEnsemble(p, b, now)) return;
			if (farmlandNear(level, p.blockPosition())) {
				if (tour) TownCamp.verifySite(p, b, 0, true);
				else TownFields.verify(p, b);
				return;
			}
		}

		RoomProbe.Result r;
		// With no door, a status 3 result is built by hand with one kind-4 point above the
		// player's feet; status 3 makes apply() and the report skip recording.
		if (door == null) {
			r = new RoomProbe.Result();
			r.status = 3;
			BlockPos at = p.blockPosition();
			r.doorX = at.getX();
			r.doorY = at.getY();
			r.doorZ = at.getZ();
			r.points.add(new RoomProbe.Point((byte) 4, (byte) 0,
					at.getX(), at.getY() + 1, at.getZ(), 0, 0));
		} else {
			r = PROBE.house(SOURCE.at(level), door.getX(), door.getY(), door.getZ());
			probesThisSecond++;
		}
		// autoTried keeps verifyAutoEnsemble from being called a second time when the auto path
		// already tried it.
		if (!tour && !autoTried && !r.house() && what == -1 && r.status != 2
				&& TownSpecials.verifyAutoEnsemble(p, b, now)) {
			return;
		}
		house(p, b, r, tour, now);
	}

	/** Explicit site targets; false when {@code what} is not one. */
	private static boolean site(ServerPlayer p, Bourg b, int what, boolean tour) {
		switch (what) {
			case 101 -> {
				if (!tour && (b.devTuto < 0 || b.devTuto >= 4)) TownFields.verify(p, b);
				else TownCamp.verifySite(p, b, 0, tour);
			}
			case 102 -> TownCamp.verifySite(p, b, 1, tour);
			case 103 -> TownCamp.verifySite(p, b, 3, tour);
			default -> {
				return false;
			}
		}
		return true;
	}

	/** The house path of {@link #verify}: record, overlay packet and chat report. */
	private static void house(ServerPlayer p, Bourg b, RoomProbe.Result r,
			boolean tour, long now) {
		// Measured from the centre of the door block and compared squared, so no square root is
		// taken.
		boolean inZone = b.dist2(r.doorX + 0.5, r.doorZ + 0.5) <= (double) b.radius * b.radius;
		Bourg.DevHouse h = null;
		if (!tour && inZone && r.status != 3) {
			h = apply(b, find(b, r), r, now, p);
		} else if (!inZone && r.status != 3) {
			tell(p, "Cette maison est hors de la zone du village \u00ab " + b.name + " \u00bb.", ChatFormatting.RED);
		}
		// A failed verdict without points still gets one reason to show.
		if (r.status != 0 && r.points.isEmpty()) reason(r);

		byte state = h == null ? (byte) 0 : h.valid ? (byte) 2 : h.firstOk > 0 ? (byte) 1 : (byte) 0;
		// At most 9 evidence points, leaving room for the two outline corners and the zone point
		// within the packet's twelve.
		List<BourgProbePacket.Point> pts = points(r.points, 9);
		// Status 2 and 3 have no room, so only the village zone is sent.
		if (r.status != 3 && r.status != 2) {
			overlay(pts, b, r.minX, r.doorY, r.minZ, r.maxX, r.maxZ, 0);
		} else {
			overlay(pts, b, 0, 0, 0, 0, 0, -1);
		}

		PacketDistributor.sendToPlayer(p, new BourgProbePacket(b.id,
				new BlockPos(r.doorX, r.doorY, r.doorZ), (byte) r.status, state,
				(short) clampS(r.cells), (byte) Math.min(127, r.beds), (byte) Math.min(127, r.lights),
				(byte) r.capacity, pts, (byte) 100));

		if (tour) {
			tell(p, "Montre 30 s : la portee de 6 blocs autour de la porte (contour vert), "
						+ r.beds + (r.beds > 1 ? " lits comptes" : " lit compte") + ", le bord du village.",
					ChatFormatting.AQUA);
			return;
		}
		report(p, b, r, h, inZone);
	}

	/** Adds one point naming why the door produced no house: no bed, or a generic fix. */
	private static void reason(RoomProbe.Result r) {
		// Kind 23 with need 1 when no bed was counted, else the generic kind 11.
		byte kind = r.beds < 1 ? (byte) 23 : (byte) 11;
		r.points.add(new RoomProbe.Point(kind, (byte) 0, r.doorX, r.doorY + 2, r.doorZ,
				0, kind == 23 ? 1 : 0));
	}

	/** Serialise the first {@code keep} evidence points for the packet. */
	static List<BourgProbePacket.Point> points(List<RoomProbe.Point> in, int keep) {
		List<BourgProbePacket.Point> pts = new ArrayList<>(12);
		for (RoomProbe.Point q : in) {
			if (pts.size() >= keep) break;
			pts.add(new BourgProbePacket.Point(q.kind(), q.item(),
					new BlockPos(q.x(), q.y(), q.z()), (short) clampS(q.have()), (short) clampS(q.need())));
		}
		return pts;
	}

	/**
	 * Adds the room outline corners (when {@code item >= 0}) and the village zone,
	 * as far as the packet's twelve points allow.
	 */
	static void overlay(List<BourgProbePacket.Point> pts, Bourg b, int x0, int y, int z0,
			int x1, int z1, int item) {
		// Corners are added only when both fit, and never when item is -1.
		if (item >= 0 && pts.size() + 2 <= 12) {
			pts.add(new BourgProbePacket.Point((byte) 60, (byte) item,
					new BlockPos(x0, y, z0), (short) 0, (short) 0));
			pts.add(new BourgProbePacket.Point((byte) 61, (byte) item,
					new BlockPos(x1, y, z1), (short) 0, (short) 0));
		}
		if (pts.size() < 12)
			pts.add(new BourgProbePacket.Point((byte) 63, (byte) 0,
					new BlockPos(b.x, b.y, b.z), (short) clampS(b.radius), (short) 0));
	}

	private static int clampS(int v) {
		return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
	}

	/** Is there farmland within four blocks around and two below {@code at}? */
	private static boolean farmlandNear(ServerLevel level, BlockPos at) {
		WorldSource src = SOURCE.at(level);
		for (int dx = -4; dx <= 4; dx++) {
			for (int dz = -4; dz <= 4; dz++) {
				for (int dy = -2; dy <= 0; dy++) {
					int w = src.word(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
					// Unloaded cells read as Integer.MIN_VALUE and are skipped, so they are not
					// mistaken for farmland.
					if (w != Integer.MIN_VALUE && (w & 0x100000) != 0) return true;
				}
			}
		}
		return false;
	}

	static WorldSource source(ServerLevel level) {
		return SOURCE.at(level);
	}

	/** The door the player looks at within six blocks, or null. */
	private static BlockPos looked(ServerPlayer p, ServerLevel level) {
		Vec3 eye = p.getEyePosition();
		Vec3 end = eye.add(p.getViewVector(1f).scale(6.0));
		BlockHitResult hit = level.clip(new ClipContext(eye, end,
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
		if (hit.getType() == HitResult.Type.BLOCK) {
			BlockPos at = hit.getBlockPos();
			// Either door half may be returned here, unlike target(), which only returns lower
			// halves.
			if (level.getBlockState(at).getBlock() instanceof DoorBlock) return at;
		}
		return null;
	}

	/** The nearest lower door half around the player, passable doors first. */
	private static BlockPos target(ServerPlayer p, ServerLevel level) {
		BlockPos c = p.blockPosition();
		BlockPos best = null, iron = null;
		double bd = Double.MAX_VALUE, id = Double.MAX_VALUE;
		BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
		for (int dx = -FIND_RADIUS; dx <= FIND_RADIUS; dx++) {
			for (int dz = -FIND_RADIUS; dz <= FIND_RADIUS; dz++) {
				// Only loaded chunks are read; an unloaded column is skipped.
				LevelChunk chunk = level.getChunkSource().getChunkNow((c.getX() + dx) >> 4, (c.getZ() + dz) >> 4);
				if (chunk == null) continue;
				for (int dy = -3; dy <= 3; dy++) {
					mp.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
					BlockState st = chunk.getBlockState(mp);
					if (!(st.getBlock() instanceof DoorBlock) || st.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
					double d = mp.distSqr(c);
					// A passable door is preferred over any nearer impassable one.
					if (BlockRules.passableDoor(st)) {
						if (d < bd) {
							bd = d;
							best = mp.immutable();
						}
					} else if (d < id) {
						id = d;
						iron = mp.immutable();
					}
				}
			}
		}
		return best != null ? best : iron;
	}

	/** Find the house a probe result refers to, by key or by any of its doors. */
	static Bourg.DevHouse find(Bourg b, RoomProbe.Result r) {
		// A key match wins over a door match, even when another record shares a door.
		for (Bourg.DevHouse h : b.devHouses) if (h.key == r.key) return h;
		for (Bourg.DevHouse h : b.devHouses) {
			long d = RoomProbe.pack(h.doorX, h.doorY, h.doorZ);
			if (r.doors.contains(d)) return h;
		}
		return null;
	}

	/** Apply a probe result to the record set. Returns the house when one results, else null. */
	static Bourg.DevHouse apply(Bourg b, Bourg.DevHouse h, RoomProbe.Result r, long now,
			ServerPlayer asker) {
		if (r.status == 2) {
			// No answer: try again later.
			if (h != null) h.dueAt = now + REVIEW_EVERY;
			return h;
		}
		BourgRegistry reg = BourgRegistry.get();
		if (r.status == 3) {
			if (h != null) {
				b.devHouses.remove(h);
				if (h.valid) TownDev.onHouseLost(b, h);
				if (reg != null) reg.markDirty();
			}
			return null;
		}
		if (h == null) {
			// The stale not-houses are dropped first, then the oldest one, before the 64 limit
			// refuses a new record.
			if (b.devHouses.size() >= 64) evictNotHouse(b, now, true);
			if (b.devHouses.size() >= 64) {
				if (asker != null) tell(asker, "Trop de batiments suivis dans ce village (64).", ChatFormatting.RED);
				return null;
			}
			// Without an asker, a not-house verdict creates no record; when a player asked, it is
			// recorded so its reasons can be shown.
			if (!r.house() && asker == null) return null; // nobody asked: create nothing for a not-house
			h = new Bourg.DevHouse();
			b.devHouses.add(h);
		}
		h.key = r.key;
		h.doorX = r.doorX;
		h.doorY = r.doorY;
		h.doorZ = r.doorZ;
		// Records merged into this room by key or door are dropped, and any valid one among them
		// is reported lost.
		for (Bourg.DevHouse o : Bourg.DevHouse.dropMerged(b.devHouses, h, r.key, r.doors)) {
			if (o.valid) TownDev.onHouseLost(b, o);
		}
		h.minX = r.minX;
		h.minZ = r.minZ;
		h.maxX = r.maxX;
		h.maxZ = r.maxZ;
		h.minY = r.minY;
		h.maxY = r.maxY;
		h.checkedAt = now;

		boolean wasValid = h.valid;
		int oldCap = h.cap;
		if (r.house()) {
			h.strikes = 0;
			h.cap = r.capacity;
			if (h.firstOk <= 0) {
				h.firstOk = now;
				// The first few arrivals skip the grace period.
				if (b.devArrivals < 3) h.valid = true;
			} else if (!h.valid && now - h.firstOk >= 24000L) {
				h.valid = true;
			}
		} else {
			h.firstOk = 0;
			h.valid = false;
			h.cap = 0;
		}
		if (h.valid) TownSpecials.dropRoom(b, h.key, r.doors);
		if (h.valid && !wasValid) {
			TownDev.onHouseValidated(b, h);
			// Re-check the houses near a newly validated one.
			int reach = 12;
			for (Bourg.DevHouse o : b.devHouses) {
				if (o != h && o.dueAt <= 0 && Math.abs(o.doorX - h.doorX) <= reach
						&& Math.abs(o.doorZ - h.doorZ) <= reach && Math.abs(o.doorY - h.doorY) <= reach)
					o.dueAt = now;
			}
		} else if (!h.valid && wasValid) {
			TownDev.onHouseLost(b, h);
		} else if (h.valid && h.cap != oldCap) {
			TownDev.onCapacityChanged(b);
		}

		if (reg != null) reg.markDirty();
		return h;
	}

	private static void report(ServerPlayer p, Bourg b, RoomProbe.Result r, Bourg.DevHouse h,
			boolean inZone) {
		if (r.status == 0 && h != null) {
			String places = r.capacity + (r.capacity > 1 ? " places" : " place");
			String counts = " (" + r.beds + (r.beds > 1 ? " lits" : " lit") + " a 6 blocs de la porte)";
			if (h.valid) {
				tell(p, "Inspection : maison prete \u00b7 " + places + " \u00b7 un habitant arrivera bientot" + counts + ".", ChatFormatting.GREEN);
			} else {
				long left = Math.max(0L, 24000L - (TownService.now() - h.firstOk));
				// Ticks left are rounded up to minutes of 1200 ticks: 12,000 ticks left gives 10,
				// and 1 tick gives 1.
				tell(p, "Inspection : maison conforme \u00b7 " + places + " \u00b7 prete dans ~" + Math.max(1L, (left + 1199L) / 1200L)
						+ " min (une journee de jeu, village eveille), puis un habitant arrivera" + counts + ".", ChatFormatting.YELLOW);
			}
			return;
		}
		if (r.status == 0) return;
		if (r.status != 3 && r.status != 2) {
			tell(p, "Le maitre d'oeuvre a inspecte ta maison : pas encore :", ChatFormatting.GOLD);
			for (RoomProbe.Point q : r.points) {
				tell(p, " - " + RoomProbe.text(q.kind(), q.item(), q.have(), q.need()), ChatFormatting.GRAY);
			}
			if (inZone) {
				tell(p, "Il faut : une porte et au moins un lit a 6 blocs d'elle (1 lit = 1 place, 8 au plus).",
						ChatFormatting.DARK_GRAY);
			}
			return;
		}
		RoomProbe.Point q = r.points.isEmpty() ? null : r.points.get(0);
		tell(p, "Inspection : " + (q == null ? RoomProbe.text(4, 0, 0, 0) : RoomProbe.text(q.kind(), q.item(), q.have(), q.need())) + ".", ChatFormatting.GOLD);
	}

	static void tell(ServerPlayer p, String text, ChatFormatting color) {
		p.sendSystemMessage(Component.literal(text).withStyle(color));
	}
}
