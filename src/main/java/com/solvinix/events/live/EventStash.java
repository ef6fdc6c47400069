package com.solvinix.events.live;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.events.TravelService;
import com.solvinix.moderation.DeathLogService;
import com.solvinix.social.FlyService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Mise de cote de l'inventaire a l'entree d'un event, restitution ou consigne a la sortie.
 * Enregistrement dans {@code world/ranks/event_stash/<uuid>.dat}, marqueur dans les donnees
 * persistantes du joueur ({@code PlayerPersisted}), archives conservees 7 j dans {@code rendus/}.
 */
public final class EventStash {

    /** Ancre sure : les donnees persistantes du joueur survivent au save vanilla. */
    public static final String MARKER = "ranks_event_stash";

    private EventStash() {}

    /** Verdict du rapprochement entre le marqueur du joueur et l'enregistrement sur disque. */
    public enum Action { NONE, KEEP, RESTORE, FINALIZE_NEXT, ARCHIVE_DONE, DISCARD, ERROR }

    /**
     * @param marker       marqueur porte par le joueur
     * @param hasRecord    enregistrement lisible
     * @param token        jeton de cet enregistrement
     * @param next         jeton de l'etape SUIVANTE ("" = deja finalisee, null = aucune)
     * @param liveParticipant joueur encore participant de l'event
     */
    public static Action decide(String marker, boolean hasRecord, String token, String next,
            boolean liveParticipant) {
        // An empty marker counts as no marker.
        boolean m = marker != null && !marker.isEmpty();
        // An unreadable file also counts as no record, because read returns null for it.
        if (!hasRecord) return m ? Action.ERROR : Action.NONE;
        // The marker matches the record token, so the entry or consigne step is still open.
        if (m && marker.equals(token)) return liveParticipant ? Action.KEEP : Action.RESTORE;
        // The marker has already moved to the next token, but the record was not yet replaced by
        // the consigne. finalizeNext must be replayed.
        if (m && next != null && !next.isEmpty() && marker.equals(next)) return Action.FINALIZE_NEXT;
        // The exit finished with nothing left and the marker was cleared, but the record was not
        // archived yet.
        if (!m && next != null && next.isEmpty()) return Action.ARCHIVE_DONE;
        if (!m) return Action.DISCARD;   // crash entre .dat ecrit et marqueur (ou effacement marqueur)
        // A marker is present but matches neither the record token nor the next token.
        return Action.ERROR;
    }

    private static Path dir;     // world/ranks/event_stash

    public static void init(MinecraftServer server) {
        dir = server.getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("event_stash");
        // Creating rendus also creates event_stash. A failure is only logged, because write
        // creates the parent folder again.
        try { Files.createDirectories(dir.resolve("rendus")); }
        catch (Exception e) { Ranks.LOGGER.error("[events] stash folder not created", e); }
    }

    // --- stockage ---

    static Path file(java.util.UUID id) { return dir == null ? null : dir.resolve(id + ".dat"); }

    /**
     * Before init, dir is null: has is false, read gives null, write fails and archive does
     * nothing.
     */
    public static boolean has(java.util.UUID id) {
        Path f = file(id);
        return f != null && Files.isRegularFile(f);
    }

    public static CompoundTag read(java.util.UUID id) {
        Path f = file(id);
        if (f == null || !Files.isRegularFile(f)) return null;
        // The read has no size limit. An unreadable file is logged and then treated like a missing
        // one.
        try { return NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap()); }
        catch (Exception e) { Ranks.LOGGER.error("[events] stash of {} unreadable", id, e); return null; }
    }

    /** Ecriture atomique (.tmp + move) : un crash en cours ne laisse jamais un .dat a moitie. */
    static boolean write(java.util.UUID id, CompoundTag tag) {
        Path f = file(id);
        if (f == null) return false;
        try {
            Files.createDirectories(f.getParent());
            // The temporary file sits beside the target so the move stays on one file system. If
            // ATOMIC_MOVE is refused, the write counts as failed.
            Path tmp = f.resolveSibling(id + ".dat.tmp");
            NbtIo.writeCompressed(tag, tmp);
            Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (Exception e) {
            Ranks.LOGGER.error("[events] stash of {} NOT written", id, e);
            return false;
        }
    }

    /** Deplace l'enregistrement dans rendus/ (purge apres 7 j). */
    static void archive(java.util.UUID id, String why) {
        Path f = file(id);
        if (f == null || !Files.isRegularFile(f)) return;
        try {
            // The millisecond timestamp in the name keeps successive archives of one player apart.
            Path to = dir.resolve("rendus").resolve(id + "-" + System.currentTimeMillis() + "-" + why + ".dat");
            // On failure the .dat stays in place, so the same verdict comes back at the next tidy.
            Files.move(f, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) { Ranks.LOGGER.error("[events] stash of {} not archived", id, e); }
    }

    public static void pruneArchives() {
        if (dir == null) return;
        // 7 days = 7 × 86,400,000 = 604,800,000 ms. Files last modified before cut are deleted.
        long cut = System.currentTimeMillis() - 7L * 86_400_000L;
        try (java.util.stream.Stream<Path> s = Files.list(dir.resolve("rendus"))) {
            s.forEach(p -> {
                // A file that cannot be read or deleted is skipped. A missing rendus folder ends
                // the pass silently.
                try { if (Files.getLastModifiedTime(p).toMillis() < cut) Files.deleteIfExists(p); }
                catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    // --- marqueur (donnees persistantes du joueur, survit au save vanilla) ---

    public static String marker(ServerPlayer p) {
        // getCompound yields an empty compound when the key is absent, so contains separates no
        // marker from a stored value.
        CompoundTag pers = p.getPersistentData().getCompound("PlayerPersisted");
        return pers.contains(MARKER) ? pers.getString(MARKER) : null;
    }

    static void setMarker(ServerPlayer p, String token) {
        CompoundTag root = p.getPersistentData();
        CompoundTag pers = root.getCompound("PlayerPersisted");
        if (token == null) pers.remove(MARKER); else pers.putString(MARKER, token);
        // The compound is put back because getCompound may hand out a fresh compound that is not
        // attached to root.
        root.put("PlayerPersisted", pers);
    }

    /** Force l'ecriture du fichier joueur sur disque (et une sauvegarde complete en solo). */
    static void savePlayer(ServerPlayer p) {
        MinecraftServer server = p.getServer();
        if (server == null) return;
        try {
            ((com.solvinix.mixin.PlayerListAccessor) server.getPlayerList()).ranks$save(p);
            // En solo, la sauvegarde du niveau ecrit aussi le joueur proprietaire.
            if (server.isSingleplayerOwner(p.getGameProfile()))
                server.saveEverything(true, false, true);
        } catch (Throwable t) {
            Ranks.LOGGER.error("[events] player file of {} not saved",
                    p.getGameProfile().getName(), t);
        }
    }

    /** Ferme le conteneur ouvert en capturant ce qu'il aurait fait tomber. */
    static List<ItemStack> closeCatching(ServerPlayer p) {
        List<ItemStack> out = new ArrayList<>();
        // This is a static hand-off read by catchSpill while closeContainer runs. The finally
        // block clears it even if closing throws, so later drops are not captured.
        spillOwner = p.getUUID();
        spill = out;
        try { p.closeContainer(); } finally { spillOwner = null; spill = null; }
        return out;
    }

    /** non null PENDANT closeContainer(). */
    private static java.util.UUID spillOwner;
    private static List<ItemStack> spill;

    /** Pendant {@code closeCatching} : true si l'objet du joueur concerne a ete capture au lieu d'etre jete. */
    static boolean catchSpill(Player p, ItemStack s) {
        // Only stacks of the player being closed are captured, and only while spill is set.
        if (spill != null && p != null && s != null && !s.isEmpty()
                && p.getUUID().equals(spillOwner)) {
            spill.add(s);
            return true;
        }
        return false;
    }

    /**
     * This is a long in base 36, possibly with a leading minus. It is never empty, so it cannot be
     * mistaken for the "" finalized token.
     */
    static String newToken() { return Long.toString(System.nanoTime() ^ (long) (Math.random() * Long.MAX_VALUE), 36); }

    // --- ENTREE ---

    public record Entry(int items, int curios, int effects) {}

    /**
     * Ecriture du .dat AVANT le marqueur AVANT toute depossession. {@code aside=false} : rien n'est
     * retire de l'inventaire. Retourne null si l'ecriture echoue (rien n'a ete pris).
     */
    public static Entry enter(ServerPlayer p, String sessionId, boolean aside, GameType forced,
            boolean flyBefore) {
        HolderLookup.Provider regs = p.registryAccess();
        // Captures EN TETE : rien n'est pris encore, et tout ce qui traine ici doit pouvoir etre
        // replace si l'ecriture echoue plus bas.
        List<ItemStack> spilt = closeCatching(p);

        String token = newToken();
        // Un seul fichier par joueur.
        CompoundTag rec = new CompoundTag();
        rec.putString("token", token);
        rec.putString("session", sessionId);
        rec.putLong("at", System.currentTimeMillis());
        rec.putString("name", p.getGameProfile().getName());
        rec.putBoolean("aside", aside);
        CompoundTag ret = new CompoundTag();
        ret.putString("dim", p.level().dimension().location().toString());
        ret.putDouble("x", p.getX()); ret.putDouble("y", p.getY()); ret.putDouble("z", p.getZ());
        ret.putFloat("yaw", p.getYRot()); ret.putFloat("pitch", p.getXRot());
        rec.put("ret", ret);
        rec.putInt("gm", p.gameMode.getGameModeForPlayer().getId());
        rec.putBoolean("fly", flyBefore);

        int items = 0, curios = 0, effects = 0;
        ListTag slots = new ListTag();
        // These lists exist only when aside is true. Every use below sits under the same test.
        List<Integer> taken = aside ? new ArrayList<>() : null;             // idx d'inventaire deposes
        List<IItemHandlerModifiable> curioHandlers = aside ? new ArrayList<>() : null;
        List<Integer> curioIdx = aside ? new ArrayList<>() : null;

        if (aside) {
            Inventory in = p.getInventory();
            // This covers the whole inventory container, armor and offhand included, not just the
            // 36 main slots.
            for (int i = 0; i < in.getContainerSize(); i++) {
                ItemStack s = in.getItem(i);
                if (!s.isEmpty()) {
                    CompoundTag t = new CompoundTag(); t.putInt("slot", i); t.put("item", s.save(regs));
                    slots.add(t); taken.add(i); items++;
                }
            }
            ListTag cl = new ListTag();
            DeathLogService.curios(p, (slot, cosmetic, h) -> {
                // Handlers that cannot be modified are skipped, so their curios are neither
                // recorded nor removed.
                if (!(h instanceof IItemHandlerModifiable m)) return;
                for (int i = 0; i < m.getSlots(); i++) {
                    ItemStack s = m.getStackInSlot(i);
                    if (s.isEmpty()) continue;
                    CompoundTag t = new CompoundTag();
                    t.putString("id", slot); t.putBoolean("cos", cosmetic); t.putInt("idx", i);
                    t.put("item", s.save(regs)); cl.add(t);
                    // These are parallel lists: entry k of curioHandlers goes with entry k of
                    // curioIdx. The slots are cleared only after the write succeeds.
                    curioHandlers.add(m); curioIdx.add(i);
                }
            });
            curios = cl.size();
            rec.put("curios", cl);
            ListTag ef = new ListTag();
            for (net.minecraft.world.effect.MobEffectInstance e : p.getActiveEffects()) {
                ef.add(e.save()); effects++;
            }
            rec.put("effects", ef);
        }

        // Objets captures a la fermeture du conteneur : sans slot d'origine.
        for (ItemStack s : spilt) {
            // Slot -1 sends these stacks to the leftovers on exit instead of to an original slot.
            CompoundTag t = new CompoundTag(); t.putInt("slot", -1); t.put("item", s.save(regs));
            slots.add(t); items++;
        }
        rec.put("slots", slots);
        // Spilled stacks are counted as items, but effects are not counted.
        rec.putInt("count", items + curios);

        // The .dat must be on disk before anything is taken. On failure only the spilled stacks
        // are handed back, since nothing else has been removed yet.
        if (!write(p.getUUID(), rec)) {
            for (ItemStack s : spilt) p.getInventory().placeItemBackInInventory(s);
            return null;
        }
        if (aside) {
            Inventory in = p.getInventory();
            for (int i : taken) in.removeItemNoUpdate(i);
            for (int k = 0; k < curioHandlers.size(); k++)
                curioHandlers.get(k).setStackInSlot(curioIdx.get(k), ItemStack.EMPTY);
            p.removeAllEffects();
            p.inventoryMenu.broadcastChanges();
        }
        // The marker is set only after the removal. A crash between the write and the saved marker
        // leaves a record without a marker, which tidy resolves as DISCARD.
        setMarker(p, token);
        savePlayer(p);     // le marqueur doit atteindre le disque (voir savePlayer)
        return new Entry(items, curios, effects);
    }

    // --- SORTIE ---

    public record Given(int placed, int consigne) {}

    /**
     * Sortie d'event : retire les objets de kit (tout, si wipe et aside), restaure l'inventaire mis
     * de cote, les curios, les effets, le mode de jeu et le vol ; ce qui ne trouve pas de place part
     * en consigne. Null si aucun enregistrement valide ne correspond au marqueur.
     */
    public static Given exit(ServerPlayer p, boolean wipe, List<String> wipedLog) {
        java.util.UUID id = p.getUUID();
        CompoundTag rec = read(id);
        String marker = marker(p);
        // Consigne records are left to claim. exit only runs on an open entry record whose token
        // matches the marker.
        if (rec == null || marker == null || !marker.equals(rec.getString("token"))
                || rec.getBoolean("consigne")) return null;

        HolderLookup.Provider regs = p.registryAccess();
        boolean aside = rec.getBoolean("aside");
        List<ItemStack> left = new ArrayList<>();

        // 1. Vidage de l'inventaire principal : objets de kit (ou tout, si wipe et aside) jetes,
        //    le reste mis a part.
        for (ItemStack s : closeCatching(p)) {
            // Kit items are always removed. Other items are removed only when wipe and aside are
            // both true; otherwise they are kept for restoring.
            if ((!wipe || !aside) && !isKit(s)) { left.add(s); continue; }
            if (wipedLog != null) wipedLog.add(s.getCount() + "x " + s.getHoverName().getString());
        }
        Inventory in = p.getInventory();
        for (int i = 0; i < in.getContainerSize(); i++) {
            ItemStack s = in.getItem(i);
            if (s.isEmpty() || ((!wipe || !aside) && !isKit(s))) continue;
            if (wipedLog != null) wipedLog.add(s.getCount() + "x " + s.getHoverName().getString());
            in.removeItemNoUpdate(i);
        }
        // 2. Vidage des curios et des effets.
        if (wipe && aside) {
            DeathLogService.curios(p, (slot, cosmetic, h) -> {
                if (!(h instanceof IItemHandlerModifiable m)) return;
                for (int i = 0; i < m.getSlots(); i++) {
                    ItemStack s = m.getStackInSlot(i);
                    if (s.isEmpty()) continue;
                    if (wipedLog != null) wipedLog.add(s.getCount() + "x " + s.getHoverName().getString());
                    m.setStackInSlot(i, ItemStack.EMPTY);
                }
            });
            // Without wipe and aside, current effects stay, and recorded effects are added on top
            // when aside is true.
            p.removeAllEffects();
        }
        int placed = 0;

        // 3. Restauration de l'inventaire
        ListTag slots = rec.getList("slots", Tag.TAG_COMPOUND);
        for (int k = 0; k < slots.size(); k++) {
            CompoundTag t = slots.getCompound(k);
            // Stacks that no longer parse come back empty and are skipped. They count neither as
            // placed nor as consigne.
            ItemStack s = ItemStack.parseOptional(regs, t.getCompound("item"));
            if (s.isEmpty()) continue;
            int i = t.getInt("slot");
            // The original slot is reused only if it is still empty. Slot -1 or an occupied slot
            // sends the stack to the leftovers.
            if (i >= 0 && i < in.getContainerSize() && in.getItem(i).isEmpty()) {
                in.setItem(i, s); placed++;
            } else left.add(s);
        }
        // 4. Curios.
        if (aside) {
            ListTag cl = rec.getList("curios", Tag.TAG_COMPOUND);
            for (int k = 0; k < cl.size(); k++) {
                CompoundTag t = cl.getCompound(k);
                ItemStack s = ItemStack.parseOptional(regs, t.getCompound("item"));
                if (s.isEmpty()) continue;
                if (putCurio(p, t.getString("id"), t.getBoolean("cos"), t.getInt("idx"), s))
                    placed++;
                else left.add(s);
            }
        }
        // Ce qui reste va dans les slots libres de l'inventaire principal.
        for (int k = 0; k < left.size(); ) {
            ItemStack s = left.get(k);
            int free = in.getFreeSlot();
            // Only main-inventory slots 0 to 35 take leftovers.
            if (free >= 0 && free < 36) { in.setItem(free, s); left.remove(k); placed++; }
            else k++;
        }
        // 5. Effets
        if (aside) {
            ListTag ef = rec.getList("effects", Tag.TAG_COMPOUND);
            for (int k = 0; k < ef.size(); k++) {
                net.minecraft.world.effect.MobEffectInstance e =
                        net.minecraft.world.effect.MobEffectInstance.load(ef.getCompound(k));
                if (e != null) p.addEffect(e);
            }
        }
        // 6. Mode de jeu + vol
        GameType gm = GameType.byId(rec.getInt("gm"));
        if (p.gameMode.getGameModeForPlayer() != gm) p.setGameMode(gm);
        // Flight is only switched on here, never off.
        if (rec.getBoolean("fly")) FlyService.enable(p);
        p.inventoryMenu.broadcastChanges();

        // 7. Le reste en consigne, sinon archivage.
        finish(p, rec, left, regs, "rendu");
        // consigne is the number of stacks left, not the number of items.
        return new Given(placed, left.size());
    }

    /** Rachat depuis la consigne. */
    public static Given claim(ServerPlayer p) {
        java.util.UUID id = p.getUUID();
        CompoundTag rec = read(id);
        String marker = marker(p);
        if (rec == null || !rec.getBoolean("consigne") || marker == null
                || !marker.equals(rec.getString("token"))) return null;
        HolderLookup.Provider regs = p.registryAccess();
        // Stacks caught from the open container are not tried in the inventory. They go straight
        // to the consigne.
        List<ItemStack> left = new ArrayList<>(closeCatching(p));
        Inventory in = p.getInventory();
        int placed = 0;
        ListTag items = rec.getList("left", Tag.TAG_COMPOUND);
        for (int k = 0; k < items.size(); k++) {
            ItemStack s = ItemStack.parseOptional(regs, items.getCompound(k));
            if (s.isEmpty()) continue;
            int free = in.getFreeSlot();
            if (free >= 0 && free < 36) { in.setItem(free, s); placed++; } else left.add(s);
        }
        p.inventoryMenu.broadcastChanges();
        finish(p, rec, left, regs, "consigne");
        return new Given(placed, left.size());
    }

    /**
     * Note l'etape suivante dans l'enregistrement puis deplace le marqueur. Si l'ecriture echoue,
     * les restes tombent aux pieds du joueur et le marqueur est efface.
     */
    private static void finish(ServerPlayer p, CompoundTag rec, List<ItemStack> left, HolderLookup.Provider regs,
            String why) {
        java.util.UUID id = p.getUUID();
        // An empty next token means nothing is left over. newToken never returns an empty string,
        // so "" can only mean finalized.
        String nextToken = left.isEmpty() ? "" : newToken();
        CompoundTag next = new CompoundTag();
        next.putString("token", nextToken);
        ListTag l = new ListTag();
        for (ItemStack s : left) l.add(s.save(regs));
        next.put("left", l);
        // If a crash comes before savePlayer, the saved marker is still the old token and the
        // record token is unchanged, so decide gives RESTORE again. If it comes after the marker
        // is saved but before finalizeNext, decide gives FINALIZE_NEXT (or ARCHIVE_DONE when next
        // is "").
        rec.put("next", next);
        // If the write fails, the disk keeps the previous record while the marker is cleared, so
        // the next tidy sees DISCARD. The leftovers then exist only as dropped items.
        if (!write(id, rec)) {
            Ranks.LOGGER.error("[events] {}: stash step not written, {} leftover stacks dropped at the player's feet",
                    p.getGameProfile().getName(), left.size());
            for (ItemStack s : left) p.drop(s, false);
            setMarker(p, null);
            savePlayer(p);
            note(p, "Erreur disque a la sortie d'event : " + left.size()
                    + " objet(s) sans place poses au sol a ses pieds.");
            return;
        }
        setMarker(p, left.isEmpty() ? null : nextToken);
        savePlayer(p);
        finalizeNext(id, rec, why);
    }

    /** Remplace l'enregistrement par la consigne de l'etape suivante, ou l'archive si rien ne reste. */
    static void finalizeNext(java.util.UUID id, CompoundTag rec, String why) {
        CompoundTag next = rec.getCompound("next");
        String nt = next.getString("token");
        // An empty next token means nothing is left, so the record is archived instead of
        // rewritten.
        if (nt.isEmpty()) { archive(id, why); return; }
        // The consigne record keeps no slots, curios, effects, ret, gm or fly. So returnPos gives
        // null for it, and exit refuses it.
        CompoundTag c = new CompoundTag();
        c.putString("token", nt);
        c.putBoolean("consigne", true);
        c.putString("session", rec.getString("session"));
        c.putString("name", rec.getString("name"));
        c.putLong("at", System.currentTimeMillis());
        c.put("left", next.getList("left", Tag.TAG_COMPOUND));
        c.putInt("count", next.getList("left", Tag.TAG_COMPOUND).size());
        // If the write fails, the old record keeps its next block. With the marker already on nt,
        // peek keeps answering FINALIZE_NEXT and tidy retries.
        write(id, c);
    }

    public record Reconciled(Action action, Given given, CompoundTag record) {}

    /** Verdict de {@link #decide} pour l'etat actuel, sans rien modifier. */
    public static Action peek(ServerPlayer p, boolean liveParticipant) {
        CompoundTag rec = read(p.getUUID());
        // Without a next block the next token is null, which decide reads as no next step.
        return decide(marker(p), rec != null, rec == null ? null : rec.getString("token"),
                rec != null && rec.contains("next") ? rec.getCompound("next").getString("token") : null,
                liveParticipant);
    }

    /**
     * Applique les verdicts qui ne donnent rien : finalise, archive ou signale. Au plus 3
     * finalisations successives, puis ERROR.
     */
    public static Action tidy(ServerPlayer p, boolean liveParticipant) {
        java.util.UUID id = p.getUUID();
        // After a FINALIZE_NEXT, the loop runs again so the next pass reports the verdict on the
        // new consigne record. Three finalizations in a row end in ERROR.
        for (int guard = 0; guard < 3; guard++) {
            CompoundTag rec = read(id);
            Action a = peek(p, liveParticipant);
            switch (a) {
                case FINALIZE_NEXT -> finalizeNext(id, rec, "rendu");
                case ARCHIVE_DONE -> { archive(id, "rendu"); return a; }
                case DISCARD -> {
                    // The player file is taken as authoritative: the record is moved aside and
                    // nothing is given.
                    archive(id, "doublon-evite");
                    Ranks.LOGGER.warn("[events] {}: stash without marker (crash before the entry save or after the exit save): the player file holds the truth, nothing given",
                            p.getGameProfile().getName());
                    note(p, "Mise de cote event ignoree au retour (redemarrage pendant l'entree/la sortie) : rien n'a ete donne, l'inventaire du joueur fait foi. Archive : event_stash/rendus/");
                    return a;
                }
                case ERROR -> {
                    Ranks.LOGGER.error("[events] {} carries stash marker {} without its record",
                            p.getGameProfile().getName(), marker(p));
                    note(p, "ALERTE mise de cote event : marqueur sans fichier (voir event_stash/rendus/ et les logs)");
                    return a;
                }
                // NONE, KEEP and RESTORE are returned untouched for the caller to act on.
                default -> { return a; }
            }
        }
        return Action.ERROR;
    }

    public static EventWarp.Pos returnPos(java.util.UUID id) {
        CompoundTag rec = read(id);
        if (rec == null || !rec.contains("ret")) return null;
        CompoundTag r = rec.getCompound("ret");
        return new EventWarp.Pos(r.getString("dim"), r.getDouble("x"), r.getDouble("y"),
                r.getDouble("z"), r.getFloat("yaw"), r.getFloat("pitch"));
    }

    public static boolean isConsigne(java.util.UUID id) {
        CompoundTag rec = read(id);
        return rec != null && rec.getBoolean("consigne");
    }

    public static int count(java.util.UUID id) {
        CompoundTag rec = read(id);
        return rec == null ? 0 : rec.getInt("count");
    }

    /** Liste lisible du contenu mis de cote et de la consigne. */
    public static List<String> describe(java.util.UUID id, HolderLookup.Provider regs) {
        List<String> out = new ArrayList<>();
        CompoundTag rec = read(id);
        if (rec == null) return out;
        for (String key : new String[]{"slots", "curios"}) {
            ListTag l = rec.getList(key, Tag.TAG_COMPOUND);
            for (int k = 0; k < l.size(); k++) {
                ItemStack s = ItemStack.parseOptional(regs, l.getCompound(k).getCompound("item"));
                if (s.isEmpty()) continue;
                out.add((key.equals("curios") ? "[Curios] " : "") + s.getCount() + "x " + s.getHoverName().getString());
            }
        }
        ListTag l = rec.getList("left", Tag.TAG_COMPOUND);
        for (int k = 0; k < l.size(); k++) {
            ItemStack s = ItemStack.parseOptional(regs, l.getCompound(k));
            if (s.isEmpty()) continue;
            out.add("[consigne] " + s.getCount() + "x " + s.getHoverName().getString());
        }
        return out;
    }

    /** Remet un curio dans son slot d'origine ; false si ce slot est absent ou occupe. */
    static boolean putCurio(ServerPlayer p, String slot, boolean cosmetic, int idx, ItemStack s) {
        // A one-element array lets the lambda set the flag. Once it is set, later handlers with
        // the same slot id are skipped, so the stack is placed at most once.
        boolean[] done = {false};
        DeathLogService.curios(p, (id, cos, h) -> {
            if (done[0] || !id.equals(slot) || cos != cosmetic
                    || !(h instanceof IItemHandlerModifiable m)) return;
            if (idx >= 0 && idx < m.getSlots() && m.getStackInSlot(idx).isEmpty()) {
                m.setStackInSlot(idx, s); done[0] = true;
            }
        });
        return done[0];
    }

    // --- objets marques "event" ---

    private static final String KIT_TAG = "ranks_event_kit";

    /** Marque un objet de kit : il est toujours retire a la sortie d'event. */
    public static ItemStack markKit(ItemStack s) {
        // This works on a copy of the custom data and sets a new component, so existing keys are
        // kept. The same stack is returned.
        CompoundTag t = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        t.putBoolean(KIT_TAG, true);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        return s;
    }

    public static boolean isKit(ItemStack s) {
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        return d != null && d.copyTag().getBoolean(KIT_TAG);
    }

    static void note(ServerPlayer p, String text) {
        // Journal errors are swallowed so that a note never breaks entry or exit.
        try { com.solvinix.moderation.JournalService.addNote(p.getUUID(), p.getGameProfile().getName(),
                "Event", text); } catch (Throwable ignored) {}
    }

    /** Renvoie le joueur : point de retour d'event, sinon fallback, sinon son lit, sinon le spawn du monde. */
    public static void sendBack(ServerPlayer p, PlayerRankData d, EventWarp.Pos fallback) {
        // nominal : lieu d'entree enregistre
        if (d != null && d.hasReturnPoint() && d.isEventReturn()) {
            TravelService.returnToPoint(p, d);
            return;
        }
        if (fallback != null) {
            ServerLevel lvl = Ranks.levelByDim(fallback.dim());
            if (lvl != null) {
                p.teleportTo(lvl, fallback.x(), fallback.y(), fallback.z(),
                        fallback.yaw(), fallback.pitch());
                TravelService.markTeleported(p);
                return;
            }
        }
        MinecraftServer server = p.getServer();
        if (server == null) return;
        BlockPos bed = p.getRespawnPosition();
        // This is null when there is no respawn point or its dimension is not loaded; the world
        // spawn is used then.
        ServerLevel bedLevel = bed != null ? server.getLevel(p.getRespawnDimension()) : null;
        if (bedLevel != null) {
            // The player lands at the centre of the block, one block above the respawn position.
            p.teleportTo(bedLevel, bed.getX() + 0.5, bed.getY() + 1, bed.getZ() + 0.5,
                    p.getYRot(), p.getXRot());
        } else {
            ServerLevel ow = server.overworld();
            // This takes the surface height at the shared spawn.
            BlockPos sp = ow.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    ow.getSharedSpawnPos());
            p.teleportTo(ow, sp.getX() + 0.5, sp.getY(), sp.getZ() + 0.5, p.getYRot(), p.getXRot());
        }
        TravelService.markTeleported(p);
    }

    static boolean modifiable(IItemHandler h) { return h instanceof IItemHandlerModifiable; }
}
