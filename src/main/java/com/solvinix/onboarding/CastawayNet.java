package com.solvinix.onboarding;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.DeathRecord;
import com.solvinix.data.PlayerJournal;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.StatType;
import com.solvinix.events.live.EventLive;
import com.solvinix.moderation.JournalService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Castaway's net: a new player who dies while still under
 * {@link OnboardingConfig#castawayNetMinutes} of active play keeps their kit and levels, once.
 *
 * <p>Deaths during a live event, in creative or spectator, with keepInventory on, in the
 * donjon dimension, or caused by another player are not covered.
 *
 * <p>The kit is taken out of the inventory at death, stashed in memory and on disk, and given
 * back once the player is alive again (respawn, login or the tick catch-up). A persistent marker
 * ("nets" in {@code filet_naufrage.json}) makes the net one use per player; it is "pending" while
 * a stash waits and flips to "done" before the stash is given back.
 */
@EventBusSubscriber(modid = "ranks")
public final class CastawayNet {

    private CastawayNet() {}

    /** What the player keeps: inventory slots, late drops and the XP state. */
    private static final class Stash {
        /**
         * Indexed by inventory slot. Entries for empty slots stay null.
         */
        ItemStack[] slots;
        final List<ItemStack> extras = new ArrayList<>();
        int xpLevel;
        int xpTotal;
        float xpProgress;
        /**
         * Wall-clock time of take(), compared against SAME_DEATH_MS and the 3 s tick delay.
         */
        long at;
    }

    /** In-flight stashes with the wall-clock death time. */
    private static final Map<UUID, Stash> STASH = new HashMap<>();
    /** A known death older than this is a previous death, and its drops stay on the ground. */
    private static final long SAME_DEATH_MS = 5_000;
    /** The persistent net states are values, not presence: "done" means used. */
    private record Net(boolean done, long deathAt) {}

    private static final int COLOR = 0xE3C77A;

    private static final Map<UUID, Net> NETS = new HashMap<>();

    /** Persistent marker file of the nets. */
    private static Path usedFile;
    /** Folder of the pending stashes (one NBT file per player). */
    private static Path stashDir;
    private static MinecraftServer server;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        server = e.getServer();
        // The static maps outlive a server in the same JVM, so each start begins empty before
        // loading from disk.
        STASH.clear();
        NETS.clear();
        usedFile = OnboardingIo.file(server, "filet_naufrage.json");
        stashDir = usedFile.resolveSibling("filet");
        JsonObject root = OnboardingIo.read(usedFile);
        // Tolerant read: legacy list of one-use UUIDs, or the current object of states
        if (root.has("used") && root.get("used").isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray("used")) {
                UUID id = el.isJsonPrimitive() ? OnboardingIo.uuid(el.getAsString()) : null;
                // Legacy UUIDs count as already used, with no known death time.
                if (id != null) NETS.put(id, new Net(true, 0));
            }
        }
        if (root.has("nets") && root.get("nets").isJsonObject()) {
            for (var en : root.getAsJsonObject("nets").entrySet()) {
                UUID id = OnboardingIo.uuid(en.getKey());
                if (id != null && en.getValue().isJsonObject()) {
                    JsonObject o = en.getValue().getAsJsonObject();
                    // Only the exact state "pending" stays pending. A missing or unknown state
                    // reads as done.
                    NETS.put(id, new Net(!"pending".equals(OnboardingIo.str(o, "state", "done")),
                            OnboardingIo.lng(o, "deathAt", 0)));
                }
            }
        }
    }

    private static boolean pending(UUID id) {
        Net n = NETS.get(id);
        return n != null && !n.done();
    }

    /** Whether the given death record is the death this player's net covered. */
    public static boolean covered(UUID id, DeathRecord rec) {
        Net n = id == null || rec == null ? null : NETS.get(id);
        // A death time of 0, as in legacy or read-back entries, never matches. Otherwise the
        // record may lie up to 5 s either side, so a gap of 4 000 ms matches and one of 6 000 ms
        // does not.
        return n != null && n.deathAt() > 0 && Math.abs(n.deathAt() - rec.at()) <= SAME_DEATH_MS;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        // Clearing here keeps one server's stashes out of the next server started in the same JVM.
        STASH.clear();
        NETS.clear();
        server = null;
    }

    /**
     * Take the kit out of the inventory before vanilla drops it, stash it in memory and on
     * disk, note the death in the journal and mark the net as pending.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent e) {
        // Lowest priority runs after the other listeners of this event. A null usedFile means the
        // server has not started yet, so there is nowhere to persist to.
        if (!(e.getEntity() instanceof ServerPlayer p) || usedFile == null) return;
        if (!eligible(p, e.getSource())) return;
        Stash s = take(p);
        // No marker is written here, and take() has emptied nothing, so XP and items drop as
        // usual.
        if (s == null) return; // nothing to protect: the net stays available for later
        STASH.put(p.getUUID(), s);
        writeStash(p.getUUID(), s);
        long deathAt = markJournal(p, s);
        // The pending entry is what makes the net one use. eligible() refuses every later death of
        // this player.
        NETS.put(p.getUUID(), new Net(false, deathAt));
        saveNets();
        Ranks.LOGGER.info("[filet du naufrage] {} keeps their kit ({} stack(s), level {})",
                p.getName().getString(), count(s), s.xpLevel);
    }

    /** Drops that still fall for the same death join the stash instead of the ground. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Stash s = STASH.get(p.getUUID());
        // Drops more than 5 s after the stash are a different death and stay on the ground.
        if (s == null || System.currentTimeMillis() - s.at > SAME_DEATH_MS) return;
        for (ItemEntity ie : e.getDrops()) {
            ItemStack st = ie.getItem();
            if (!st.isEmpty()) s.extras.add(st);
        }
        e.getDrops().clear();
        // Cancelling as well as clearing makes sure none of these stacks also spawn in the world.
        e.setCanceled(true);
        writeStash(p.getUUID(), s);
    }

    private static boolean eligible(ServerPlayer p, DamageSource source) {
        // Any entry blocks the net, pending or done, so a second death while a stash waits is not
        // covered either.
        if (!OnboardingConfig.castawayNetEnabled || NETS.containsKey(p.getUUID())) return false;
        // No net during a live event
        if (EventLive.inEvent(p.getUUID())) return false;
        if (p.isSpectator() || p.isCreative()) return false;
        // Respect the server's own keepInventory choice
        if (p.serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return false;
        // No net in the donjon dimension
        if (p.level().dimension().location().getNamespace().equals("ranksdonjon")) return false;
        // Deaths caused by another player are not covered
        if (source != null && (source.getEntity() instanceof Player
                || source.getDirectEntity() instanceof Player)) return false;
        // Nor deaths credited to a player
        if (p.getKillCredit() instanceof Player) return false;
        // A missing database or player record means the net does not apply.
        PlayerRankData d = Ranks.getDatabase() != null ? Ranks.getDatabase().get(p.getUUID()) : null;
        return d != null
                && d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES) < OnboardingConfig.castawayNetMinutes;
    }

    /** Empty the inventory into a stash; null when there is nothing to protect. */
    private static Stash take(ServerPlayer p) {
        Inventory inv = p.getInventory();
        Stash s = new Stash();
        s.slots = new ItemStack[inv.getContainerSize()];
        int n = 0;
        for (int i = 0; i < s.slots.length; i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty()) {
                // Each stack keeps its slot index, so give() can put it back in the same place.
                s.slots[i] = inv.removeItemNoUpdate(i); // home slots kept: coming back is exact
                n++;
            }
        }
        s.xpLevel = p.experienceLevel;
        s.xpProgress = p.experienceProgress;
        s.xpTotal = p.totalExperience;
        // Nothing is removed when this returns null, since every slot was empty and the XP is left
        // untouched.
        if (n == 0 && s.xpTotal <= 0 && s.xpLevel <= 0) return null;
        // clear the XP right away: it now lives in the stash
        p.experienceLevel = 0;
        p.experienceProgress = 0;
        p.totalExperience = 0;
        s.at = System.currentTimeMillis();
        return s;
    }

    /**
     * Flag the matching journal death as kept-inventory and add a note.
     *
     * @return the time of the covered death: the journal record's when it matches, else the stash's
     */
    private static long markJournal(ServerPlayer p, Stash s) {
        long at = s.at;
        try {
            PlayerJournal journal = JournalService.get(p.getUUID(), p.getName().getString());
            List<DeathRecord> deaths = journal.deaths();
            if (!deaths.isEmpty()) {
                DeathRecord last = deaths.get(deaths.size() - 1);
                // Only the newest journal death, and only within 5 s, is taken to be this one.
                // Older deaths keep their flags.
                if (System.currentTimeMillis() - last.at() <= SAME_DEATH_MS) {
                    last.markKeepInventory();
                    journal.touch();
                    // Using the record's own time lets covered() match that exact record later.
                    at = last.at();
                }
            }
            long min = Ranks.getDatabase().get(p.getUUID()).getStat(StatType.ACTIVE_PLAYTIME_MINUTES);
            JournalService.addNote(p.getUUID(), p.getName().getString(), "Filet du naufrage",
                    "Mort couverte (" + min + " min de jeu actif) : inventaire garde ("
                            + count(s) + " piles, niveau " + s.xpLevel + "), non remboursable");
        } catch (Throwable t) {
            Ranks.LOGGER.warn("[filet du naufrage] journal note failed for {}", p.getName().getString(), t);
        }
        return at;
    }

    private static int count(Stash s) {
        int n = s.extras.size();
        for (ItemStack st : s.slots) if (st != null && !st.isEmpty()) n++;
        return n;
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Coming back from the End is not a respawn after a death.
        if (e.isEndConquered()) return;
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        restore(p);
    }

    /**
     * At login: a stash file without a pending net is dropped; a pending stash still in memory is
     * given back. A pending stash only on disk for a player who is alive means a crash after the
     * death: the player file still holds the kit, so the stash is dropped and the net forgotten.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || stashDir == null) return;
        UUID id = p.getUUID();
        Path f = stashFile(id);
        if (!pending(id)) { // an orphan stash file is never replayed
            deleteQuietly(f);
            return;
        }
        if (!p.isAlive()) return; // still dead: the respawn will give the kit back
        if (STASH.containsKey(id)) {
            restore(p);
            return;
        }
        // Forgets the net entirely, so this player can be covered again later.
        NETS.remove(id);
        saveNets();
        deleteQuietly(f);
        Ranks.LOGGER.info("[filet du naufrage] {} logged in alive with a stash on disk (crash after"
                + " the death): the player file still holds the kit, stash dropped", p.getName().getString());
    }

    /**
     * Once a second, give back the stashes of players who are alive again more than 3 seconds
     * after the death, in case the respawn hook did not do it.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // Runs every 20 ticks, once a second at the normal tick rate, and does nothing when no
        // stash waits.
        if (STASH.isEmpty() || e.getServer().getTickCount() % 20 != 0) return;
        long now = System.currentTimeMillis();
        // Iterates over a copy because restore() removes entries from STASH.
        for (UUID id : new ArrayList<>(STASH.keySet())) {
            ServerPlayer p = e.getServer().getPlayerList().getPlayer(id);
            Stash s = STASH.get(id);
            // The 3 s delay leaves the respawn hook time to give the kit back first.
            if (p != null && s != null && p.isAlive() && now - s.at > 3_000) restore(p);
        }
    }

    /**
     * Give the kit back if the net is still pending, from memory or else from disk. The marker
     * moves to "done" and the stash file is deleted first; a stash read from disk is only given
     * back when both succeeded, so it can never be given twice.
     */
    private static void restore(ServerPlayer p) {
        UUID id = p.getUUID();
        if (!pending(id)) {
            STASH.remove(id);
            deleteQuietly(stashFile(id));
            return;
        }
        // Removing the stash from memory first means a later tick or login cannot give the same
        // stash again.
        Stash s = STASH.remove(id);
        boolean fromDisk = s == null;
        if (s == null) s = readStash(p);
        Net n = NETS.get(id);
        // The marker flips to done before anything is given. The death time is kept so that
        // covered() still matches this death afterwards.
        NETS.put(id, new Net(true, n == null ? 0 : n.deathAt()));
        boolean saved = saveNets();
        boolean deleted = deleteQuietly(stashFile(id));
        // A missing or unreadable stash still uses up the net, because the marker is already done.
        if (s == null) return;
        // A stash read from disk is given only if the "done" marker reached the file and the stash
        // file is gone. Otherwise a restart would still find both the pending state and the file,
        // and the kit could come back a second time.
        if (fromDisk && (!saved || !deleted)) {
            // The file may still be there: giving its items now could give them twice
            Ranks.LOGGER.error("[filet du naufrage] {}: state not saved or stash file not deleted,"
                    + " nothing given back", p.getName().getString());
            return;
        }
        give(p, s);
    }

    private static void give(ServerPlayer p, Stash s) {
        Inventory inv = p.getInventory();
        List<ItemStack> rest = new ArrayList<>(s.extras);
        for (int i = 0; i < s.slots.length; i++) {
            ItemStack st = s.slots[i];
            if (st == null || st.isEmpty()) continue;
            // A slot that is out of range or refilled since the death is not overwritten. Its
            // stack goes through the fallback below instead.
            if (i < inv.getContainerSize() && inv.getItem(i).isEmpty()) {
                inv.setItem(i, st);
            } else {
                rest.add(st); // the slot got refilled since: no overwrite
            }
        }
        for (ItemStack st : rest) {
            // Stacks with no home slot left, plus the late drops, are placed wherever the
            // inventory takes them.
            if (!st.isEmpty()) inv.placeItemBackInInventory(st);
        }
        p.experienceLevel = s.xpLevel;
        p.experienceProgress = s.xpProgress;
        p.totalExperience = s.xpTotal;
        // Syncs the restored inventory to the client.
        p.inventoryMenu.broadcastChanges();
        RanksPopups.toast(p, RanksPopups.Toast.of(
                RanksPopups.glyphIcon("☁", COLOR),
                Component.literal("Le ciel t'a epargne une fois"),
                Component.literal("ton equipement est reste avec toi").withStyle(ChatFormatting.GRAY),
                COLOR).ticks(200));
        p.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    /** Stash file of a player: compressed NBT, one per UUID. */
    private static Path stashFile(UUID id) {
        // Before server start there is no folder. The null result makes deletion count as done and
        // skips writing.
        return stashDir == null ? null : stashDir.resolve(id + ".dat");
    }

    /** Deletes a stash file; true when it is gone afterwards. */
    private static boolean deleteQuietly(Path f) {
        if (f == null) return true;
        try {
            Files.deleteIfExists(f);
            return true;
        } catch (Exception ex) {
            Ranks.LOGGER.warn("[filet du naufrage] could not delete {}", f, ex);
            // A failed delete still counts when the file is absent afterwards.
            return !Files.exists(f);
        }
    }

    /** Persist the done/pending markers; true only when the file carries them. */
    private static boolean saveNets() {
        var nets = new com.google.gson.JsonObject();
        for (var en : NETS.entrySet()) {
            var o = new com.google.gson.JsonObject();
            o.addProperty("state", en.getValue().done() ? "done" : "pending");
            // A zero death time is left out and reads back as 0.
            if (en.getValue().deathAt() > 0) o.addProperty("deathAt", en.getValue().deathAt());
            nets.add(en.getKey().toString(), o);
        }
        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        root.addProperty("version", 2);
        root.add("nets", nets);
        // The caller gets the write result, and restore() relies on it.
        return OnboardingIo.write(usedFile, root);
    }

    // ---- stash buffer on disk (NBT item lists) ----

    private static void writeStash(UUID id, Stash s) {
        Path f = stashFile(id);
        if (f == null || server == null) return;
        try {
            Files.createDirectories(stashDir);
            CompoundTag root = new CompoundTag();
            ListTag slots = new ListTag();
            for (int i = 0; i < s.slots.length; i++) {
                ItemStack st = s.slots[i];
                if (st == null || st.isEmpty()) continue;
                CompoundTag e = new CompoundTag();
                e.putInt("slot", i);
                // Items are serialized with the server's registries, matching the ones used to
                // parse them back.
                e.put("item", st.save(server.registryAccess()));
                slots.add(e);
            }
            ListTag extras = new ListTag();
            for (ItemStack st : s.extras) {
                if (st.isEmpty()) continue;
                extras.add(st.save(server.registryAccess()));
            }
            root.put("slots", slots);
            root.put("extras", extras);
            root.putInt("size", s.slots.length);
            root.putInt("xpL", s.xpLevel);
            root.putFloat("xpP", s.xpProgress);
            root.putInt("xpT", s.xpTotal);
            NbtIo.writeCompressed(root, f);
        } catch (Exception ex) {
            Ranks.LOGGER.warn("[filet du naufrage] could not write the stash of {} (kept in memory)", id, ex);
        }
    }

    private static Stash readStash(ServerPlayer p) {
        Path f = stashFile(p.getUUID());
        // A file is only replayed while the net is pending.
        if (f == null || !pending(p.getUUID()) || !Files.exists(f)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
            RegistryAccess regs = p.registryAccess();
            Stash s = new Stash();
            // Size is clamped to 0..256. A slot outside that range, for example slot 50 with size
            // 41, lands in extras, so no item is lost.
            s.slots = new ItemStack[Math.max(0, Math.min(256, root.getInt("size")))];
            ListTag slots = root.getList("slots", Tag.TAG_COMPOUND);
            for (int i = 0; i < slots.size(); i++) {
                CompoundTag e = slots.getCompound(i);
                // An item that fails to parse becomes EMPTY, and give() skips it.
                ItemStack st = ItemStack.parse(regs, e.getCompound("item")).orElse(ItemStack.EMPTY);
                int slot = e.getInt("slot");
                if (slot >= 0 && slot < s.slots.length) s.slots[slot] = st;
                else s.extras.add(st);
            }
            ListTag extras = root.getList("extras", Tag.TAG_COMPOUND);
            for (int i = 0; i < extras.size(); i++) {
                s.extras.add(ItemStack.parse(regs, extras.getCompound(i)).orElse(ItemStack.EMPTY));
            }
            s.xpLevel = root.getInt("xpL");
            s.xpProgress = root.getFloat("xpP");
            s.xpTotal = root.getInt("xpT");
            return s;
        } catch (Exception ex) {
            Ranks.LOGGER.warn("[filet du naufrage] unreadable stash {}", f, ex);
            return null;
        }
    }

}
