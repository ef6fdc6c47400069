package com.solvinix.moderation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.data.DeathRecord;
import com.solvinix.data.PlayerJournal;
import com.solvinix.economy.EconomyJournal;
import com.solvinix.moderation.aide.track.AideTrack;
import com.solvinix.onboarding.CastawayNet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Performs the actual give-back of items listed in a {@link com.solvinix.data.DeathRecord}
 * (the "remboursement" part of the death journal). Refunding an entry marks its nested
 * contents as refunded along with it, and its containers as "partial content already refunded".
 * <p>A refund also works while the player is offline: items are written into the
 * offline player data file.
 * <p>An object recovered by the player is never rebuilt from its snapshot.
 */
public final class RefundService {
    private RefundService() {}

    /**
     * Result of one call. refunded counts entries given back. skipped counts entries that could
     * not be rebuilt or, offline, found no free slots. dropped counts chunks, not entries, that
     * fell to the ground.
     */
    public record Result(int refunded, int skipped, int dropped, String message) {}

    // ---- per-record status ----

    /**
     * Human reason why this entry can NOT be refunded anymore, or null when it can.
     * An entry is blocked when it, one of its containers or one of its contents was
     * already refunded or recovered.
     */
    public static String blockReason(DeathRecord rec, int i) {
	// The order of checks only picks which reason is reported; any one hit blocks the entry.
	DeathRecord.ItemEntry e = rec.items().get(i);
	if (e.refunded()) return "deja rendu";
	if (e.recovered()) return "recupere par le joueur";
	if (e.partial()) return "contenu deja rendu en partie";
	for (int a : rec.ancestors(i)) {
	    DeathRecord.ItemEntry h = rec.items().get(a);
	    if (h.refunded()) return "deja rendu avec son conteneur";
	    if (h.recovered()) return "conteneur recupere par le joueur";
	}
	// A content already given back on its own would come back a second time inside its container.
	for (int d : rec.descendants(i)) {
	    DeathRecord.ItemEntry c = rec.items().get(d);
	    if (c.refunded() || c.recovered()) return "contenu deja rendu en partie";
	}
	return null;
    }

    // ---- the refund itself ----

    /**
     * Refunds one item, or the whole record at {@code index} &lt; 0.
     */
    public static Result refund(ServerPlayer staff, UUID target, String targetName,
	    PlayerJournal journal, DeathRecord rec, int index, String reason) {
	MinecraftServer server = staff.server;
	HolderLookup.Provider regs = server.registryAccess();

	// In these three cases nothing was lost, so no entry is marked.
	if (rec.kept())
	    return new Result(0, 0, 0, "Inventaire conserve lors de cette mort (donjon) : rien a rembourser.");
	if (rec.keepInventory()) return new Result(0, 0, 0, CastawayNet.covered(target, rec)
		? "Mort couverte par le filet du naufrage : rien n'a ete perdu."
		: "keepInventory etait actif lors de cette mort : rien n'a ete perdu.");
	if (rec.grave()) return new Result(0, 0, 0,
		"Les objets de cette mort sont dans une tombe (mod de tombes) : rien a rembourser.");

	// 1) which entries must come back
	List<Integer> wanted = new ArrayList<>();
	int blocked = 0;
	String lastBlock = null;
	// index < 0 takes every top-level entry; nested entries come back inside their containers.
	// Entries already refunded are passed over without counting as blocked. An index past the end
	// leaves wanted empty.
	if (index < 0) {
	    for (int i = 0; i < rec.items().size(); i++) {
		DeathRecord.ItemEntry e = rec.items().get(i);
		if (!e.topLevel() || e.refunded()) continue;
		String why = blockReason(rec, i);
		if (why != null) { blocked++; lastBlock = why; }
		else wanted.add(i);
	    }
	} else if (index < rec.items().size()) {
	    String why = blockReason(rec, index);
	    if (why != null) return new Result(0, 0, 0, "Impossible de rendre cet objet : " + why + ".");
	    wanted.add(index);
	}
	// blocked and lastBlock are only filled on the whole-record path, since a single index returns
	// its reason directly.
	if (wanted.isEmpty()) return new Result(0, 0, 0, blocked > 0
		? "Rien a rembourser : " + blocked + " objet(s) bloque(s) (" + lastBlock + ")."
		: "Rien a rembourser (deja rendu).");

	// 2) the target must not be dead (waiting to respawn), and an offline target must not
	//    have their inventory currently opened by a staff member
	ServerPlayer online = server.getPlayerList().getPlayer(target);
	// Both refusals below leave every entry unmarked and report all wanted entries as skipped.
	if (online != null && (online.isDeadOrDying() || online.isRemoved()))
	    return new Result(0, wanted.size(), 0, "Le joueur est mort : attends qu'il reapparaisse.");
	if (online == null && StaffInventories.activeOfflineTargets().contains(target))
	    return new Result(0, wanted.size(), 0,
		"Un membre du staff a l'inventaire hors ligne de ce joueur ouvert : ferme-le d'abord.");

	// 3) rebuild the stacks; entries that cannot be rebuilt are skipped
	List<ItemStack> stacks = new ArrayList<>();
	List<Integer> indices = new ArrayList<>();
	int skipped = 0;
	// indices stays parallel to stacks: stacks.get(k) belongs to entry indices.get(k). Both loops
	// below rely on this.
	for (int i : wanted) {
	    DeathRecord.ItemEntry e = rec.items().get(i);
	    if (!DeathLogService.rebuildable(e, regs)) { skipped++; continue; }
	    ItemStack s = DeathLogService.toStack(e, regs);
	    if (e.isBackpack()) s = BackpackCompat.rebuild(s, e, rec);
	    stacks.add(s);
	    indices.add(i);
	}

	// 4) give back
	long now = System.currentTimeMillis();
	String by = staff.getName().getString();
	int refunded = 0, dropped = 0;
	if (online != null) {
	    for (int k = 0; k < stacks.size(); k++) {
		DeathRecord.ItemEntry e = rec.items().get(indices.get(k));
		ItemStack s = stacks.get(k);
		// Online, every rebuilt stack is noted, because each one ends up equipped, in the
		// inventory or on the ground.
		EconomyJournal.noteGranted("remboursement", s);
		boolean placed = false;
		// Only top-level armor tries its armor slot. If that slot is taken, the stack falls
		// through to the curio slot and then to the main inventory.
		if (e.topLevel() && "Armure".equals(e.group())) placed = equipArmor(online, s);
		// A copy goes to the curio slot, so the inventory path below still gets the original s if
		// this fails.
		if (!placed && e.isCurio()) placed = DeathLogService.equipCurio(online, e, s.copy());
		if (!placed) for (ItemStack chunk : chunks(s)) {
		    // A stack of 150 with a max of 64 gives 3 chunks, so one entry can add up to 3 to
		    // dropped.
		    if (!online.getInventory().add(chunk)) { online.drop(chunk, false); dropped++; }
		}
		// Online entries are always marked, even when part of them was dropped.
		e.markRefunded(now, by);
		refunded++;
	    }
	    // propagate only after all entries were processed
	    for (int i : indices) if (rec.items().get(i).refunded()) cascade(rec, i, now, by);
	    online.inventoryMenu.broadcastChanges();
	    if (refunded > 0) online.sendSystemMessage(
		    Component.literal("[Staff] ").withStyle(ChatFormatting.GOLD)
			    .append(Component.literal(by + " t'a rendu " + refunded + " objet(s) perdu(s) lors de ta mort du "
				    + fmt(rec.at()) + "." + (dropped > 0
					    ? " Inventaire plein : " + dropped + " objet(s) depose(s) a tes pieds." : ""))
				    .withStyle(ChatFormatting.GREEN)));
	} else {
	    // null covers a missing file, an unreadable file and a failed write. In every case no
	    // entry stays marked.
	    int[] counts = writeOffline(server, target, regs, stacks, indices, rec, now, by);
	    if (counts == null) return new Result(0, wanted.size(), 0,
		    "Fichier joueur illisible ou absent : remboursement impossible hors ligne.");
	    refunded = counts[0];
	    skipped += counts[1]; // "no room" count
	    // propagate only for the entries writeOffline actually marked as refunded
	    for (int i : indices)
		if (rec.items().get(i).refundedAt() == now) cascade(rec, i, now, by);
	    // economy note only for the stacks actually written
	    for (int k = 0; k < indices.size(); k++)
		if (rec.items().get(indices.get(k)).refundedAt() == now)
		    EconomyJournal.noteGranted("remboursement", stacks.get(k));
	}
	// When nothing came back, nothing is saved, counted, audited or announced.
	if (refunded == 0) return new Result(0, skipped, 0,
		"Aucun objet rendu" + (skipped > 0 ? " (" + skipped + " impossible(s) : objet inconnu ou plus de place)" : "") + ".");

	String why = reason == null ? "" : reason.trim();
	// The record itself is only marked once every top-level entry is, so a single-item refund
	// leaves it open.
	if (rec.allTopLevelRefunded() && !rec.refunded()) rec.markRefunded(now, by);
	// 4b) clean up the tracked drops of this death now that it was refunded
	DeathDropTracker.sweepRefunded(server, target, rec);
	// The daily counter grows by one per call, whatever the number of items.
	countRefund(server, staff.getUUID());
	journal.touch();
	JournalService.saveDirty();
	AideTrack.staffGrant(staff, target, "remboursement (journal de mort)");
	StaffAudit.record(staff.getUUID(), by, target, targetName, "refund",
		(index < 0 ? "mort du " + fmt(rec.at()) + " complete" : "objet " + rec.items().get(index).id()
			+ " (mort du " + fmt(rec.at()) + ")") + " : " + refunded + " rendu(s)"
			+ (skipped > 0 ? ", " + skipped + " impossible(s)" : "") + (online == null ? " [hors ligne]" : "")
			+ (why.isEmpty() ? "" : " — raison : " + why), "panel");
	ModerationService.discordStaffAction("REMBOURSEMENT", by, targetName,
		refunded + " objet(s) de la mort du " + fmt(rec.at()) + (why.isEmpty() ? "" : " — " + why));
	String msg = refunded + " objet(s) rendu(s)"
		+ (online == null ? " (ecrits dans le fichier joueur hors ligne)" : "")
		+ (dropped > 0 ? ", " + dropped + " depose(s) au sol (inventaire plein)" : "")
		+ (skipped > 0 ? ", " + skipped + " non rendu(s) (objet inconnu ou plus de place hors ligne)" : "")
		+ (blocked > 0 ? ", " + blocked + " bloque(s) (" + lastBlock + ")" : "") + ".";
	return new Result(refunded, skipped, dropped, msg);
    }

    /** The refunded entry covers its contents: descendants are marked refunded, ancestors partial. */
    private static void cascade(DeathRecord rec, int i, long now, String by) {
	for (int d : rec.descendants(i)) {
	    DeathRecord.ItemEntry c = rec.items().get(d);
	    if (!c.refunded()) c.markRefunded(now, by + " (avec le conteneur)");
	}
	for (int a : rec.ancestors(i)) rec.items().get(a).markPartial();
    }

    // =====================================================================
    //  Daily refund counter per staff member, persisted to refund_counts.json.
    // =====================================================================
    private static String countDay = "";
    private static final Map<UUID, Integer> counts = new HashMap<>();
    private static boolean countsLoaded = false;
    private static MinecraftServer countsServer = null;

    private static Path countsFile(MinecraftServer server) {
	return server.getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("refund_counts.json");
    }

    /**
     * Counts are kept per calendar day of the server's local clock. The file is read once per
     * server instance, and a stored day other than today starts the counts at zero.
     */
    private static void loadCounts(MinecraftServer server) {
	String today = LocalDate.now().toString();
	// a different server instance: start over
	if (countsServer != server) { resetCounters(); countsServer = server; }
	if (countsLoaded && today.equals(countDay)) return;
	if (!countsLoaded) {
	    countsLoaded = true;
	    try {
		Path f = countsFile(server);
		if (Files.exists(f)) {
		    JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
		    countDay = o.has("day") ? o.get("day").getAsString() : "";
		    if (o.has("counts")) for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("counts").entrySet()) {
			// Keys that are not UUIDs and values that are not numbers are dropped one by one.
			try { counts.put(UUID.fromString(en.getKey()), en.getValue().getAsInt()); }
			catch (RuntimeException ignored) { }
		    }
		}
	    } catch (Exception e) {
		// countsLoaded is already true, so the file is not read again until resetCounters.
		Ranks.LOGGER.warn("Refund counters unreadable, starting from zero", e);
	    }
	}
	// At rollover only memory is cleared; the file is rewritten on the next countRefund.
	if (!today.equals(countDay)) { countDay = today; counts.clear(); }
    }

    private static void saveCounts(MinecraftServer server) {
	try {
	    JsonObject o = new JsonObject();
	    o.addProperty("day", countDay);
	    JsonObject c = new JsonObject();
	    for (Map.Entry<UUID, Integer> en : counts.entrySet()) c.addProperty(en.getKey().toString(), en.getValue());
	    o.add("counts", c);
	    Path f = countsFile(server);
	    Files.createDirectories(f.getParent());
	    Files.writeString(f, o.toString());
	} catch (Exception e) {
	    Ranks.LOGGER.warn("Failed to save refund counters", e);
	}
    }

    public static int refundsToday(MinecraftServer server, UUID staff) {
	loadCounts(server);
	return counts.getOrDefault(staff, 0);
    }

    private static void countRefund(MinecraftServer server, UUID staff) {
	loadCounts(server);
	counts.merge(staff, 1, Integer::sum);
	saveCounts(server);
    }

    public static void resetCounters() { counts.clear(); countDay = ""; countsLoaded = false; }

    // ---- helpers ----

    private static boolean equipArmor(ServerPlayer p, ItemStack s) {
	EquipmentSlot slot;
	// If the slot cannot be resolved, the stack goes through the normal path.
	try { slot = p.getEquipmentSlotForItem(s); } catch (Throwable t) { return false; }
	if (slot == null || !slot.isArmor()) return false;
	if (!p.getItemBySlot(slot).isEmpty()) return false; // armor slot taken: back to the normal path
	p.setItemSlot(slot, s);
	return true;
    }

    /**
     * Writes stacks into the free main-inventory slots of an offline player's playerdata file.
     * @return {refunded, noRoom} (multi-chunk stacks need several free slots), or null if the file is unusable.
     */
    private static int[] writeOffline(MinecraftServer server, UUID target, HolderLookup.Provider regs,
	    List<ItemStack> stacks, List<Integer> indices, DeathRecord rec, long now, String by) {
	Path file = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(target + ".dat");
	if (!Files.exists(file)) return null;
	CompoundTag root;
	try { root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()); }
	catch (Exception e) {
	    Ranks.LOGGER.error("Refund: failed to read playerdata of {}", target, e);
	    return null;
	}
	// 9 and 10 are the NBT list and compound tag types. A missing Inventory starts an empty list.
	ListTag list = root.contains("Inventory", 9) ? root.getList("Inventory", 10) : new ListTag();
	Set<Integer> used = new HashSet<>();
	// Read unsigned, negative bytes become 128–255 and never collide with the 0–35 range used
	// below.
	for (int i = 0; i < list.size(); i++) used.add(list.getCompound(i).getByte("Slot") & 255);
	int refunded = 0, noRoom = 0;
	for (int k = 0; k < stacks.size(); k++) {
	    // oversized stacks are split into vanilla-sized parts, one slot each
	    List<ItemStack> parts = chunks(stacks.get(k));
	    int free = 0;
	    // Free slots are recounted for each stack because earlier stacks took slots. An entry is
	    // written only if all its chunks fit, never in part.
	    for (int s = 0; s < 36; s++) if (!used.contains(s)) free++;
	    if (free < parts.size()) { noRoom++; continue; }
	    for (ItemStack part : parts) {
		int slot = -1;
		for (int s = 0; s < 36; s++) if (!used.contains(s)) { slot = s; break; }
		CompoundTag t = (CompoundTag) part.save(regs);
		t.putByte("Slot", (byte) slot);
		list.add(t);
		used.add(slot);
	    }
	    rec.items().get(indices.get(k)).markRefunded(now, by);
	    refunded++;
	}
	if (refunded > 0) {
	    root.put("Inventory", list);
	    try { NbtIo.writeCompressed(root, file); }
	    catch (Exception e) {
		Ranks.LOGGER.error("Refund: failed to write playerdata of {}", target, e);
		// Clears the marks set by this call so these entries can be refunded again. The caller
		// reports the whole call as failed.
		for (int k = 0; k < stacks.size(); k++) {
		    DeathRecord.ItemEntry en = rec.items().get(indices.get(k));
		    if (en.refundedAt() == now) en.markRefunded(0L, "");
		}
		return null;
	    }
	}
	return new int[]{ refunded, noRoom };
    }

    /** Splits a stack into chunks no larger than its max stack size. */
    static List<ItemStack> chunks(ItemStack s) {
	List<ItemStack> out = new ArrayList<>();
	// A floor of 1 keeps the loop finite. Example: 150 with a max of 64 gives 64, 64, 22. A stack
	// already within max is returned as the same instance, not a copy.
	int max = Math.max(1, s.getMaxStackSize());
	if (s.getCount() <= max) { out.add(s); return out; }
	int left = s.getCount();
	while (left > 0) { int n = Math.min(max, left); out.add(s.copyWithCount(n)); left -= n; }
	return out;
    }

    /**
     * Day and month only, in the server's default zone.
     */
    static String fmt(long epochMs) {
	return Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault())
		.format(DateTimeFormatter.ofPattern("dd/MM HH:mm"));
    }
}
