package com.solvinix.moderation;

import com.solvinix.Ranks;
import com.solvinix.network.StaffResultPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Accès staff aux inventaires des joueurs (inventaire, enderchest, emplacements Curios).
 *
 * <p>Deux modes :
 * <ul>
 *   <li><b>Consultation</b> : vue en lecture seule — impossible de retirer ou d'ajouter un item (clics,
 *       drags, quick-move, pick-all bloqués).</li>
 *   <li><b>Édition</b> : on agit sur l'inventaire <i>réel</i> du joueur (slots, armure, off-hand,
 *       enderchest), pas sur une copie. Chaque modification est tracée dans l'audit staff, renvoyée en
 *       bilan au staff ({@link StaffResultPacket}) et notifiée au joueur ciblé (direct s'il est en ligne,
 *       sinon via {@link JournalService}).</li>
 * </ul>
 *
 * <p><b>Hors ligne</b> : l'édition réécrit le fichier de données du joueur, après chaque clic et à la
 * fermeture du panel. Une seule session hors ligne par cible à la fois. Si la cible se connecte pendant
 * la session, celle-ci est fermée et les modifications non écrites sont signalées comme abandonnées.
 * Le fichier est réécrit par lecture-modification-écriture de son NBT, les autres clés restant intactes.</p>
 */
public final class StaffInventories {
    private StaffInventories() {}

    /** Grille unifiée 45 slots : 0–8 hotbar ; 9–35 inventaire principal ; 36–39 armure (bas→haut) ; 40 main secondaire. */
    private static final int INV_SLOTS = 45;

    /**
     * The first 36 cells mirror the vanilla main list, which holds the hotbar plus the main
     * inventory.
     */
    private static final int MAIN = 36;
    private static final int ARMOR = 4;
    /**
     * Cell 40 comes right after the four armor cells, at 36 + 4.
     */
    private static final int OFFHAND_INDEX = 40;

    /** Type d'inventaire porté par une session hors ligne, pour la réécriture dans le bon jeu de clés NBT. */
    private static final int OFFLINE_TAG_INVENTORY = 0; // items à "Inventory" (layout 45 slots, slots vanilla)
    private static final int OFFLINE_TAG_ENDER = 1;     // items à "EnderItems" (layout 27 slots)

    /** Retourne {@code true} si {@code stack} est une pièce d'armure {@link Equipable} destinée à l'emplacement
     *  {@code armorIndex} (0 bottes, 1 jambières, 2 torse, 3 casque). Refuse tout item non équipable ou dont
     *  l'emplacement ≠ {@code armorIndex} (ex. un casque en bottes). */
    private static boolean armorFits(ItemStack stack, int armorIndex) {
        Equipable eq = Equipable.get(stack);
        if (eq == null) return false;
        EquipmentSlot es = eq.getEquipmentSlot();
        // isArmor excludes the hand slots. The index check turns away a helmet in the boots cell,
        // for instance.
        return es.isArmor() && es.getIndex() == armorIndex;
    }

    /** Adaptateur de l'inventaire LIVE d'une cible, sur la grille unifiée. */
    private static final class LiveInventoryContainer implements Container {
        private final ServerPlayer target;

        LiveInventoryContainer(ServerPlayer target) {
            this.target = target;
        }

        private Inventory inv() {
            return target.getInventory();
        }

        @Override public int getContainerSize() { return INV_SLOTS; }

        @Override public boolean isEmpty() {
            for (int i = 0; i < INV_SLOTS; i++) if (!getItem(i).isEmpty()) return false;
            return true;
        }

        @Override public ItemStack getItem(int slot) {
            if (slot < MAIN) return inv().items.get(slot);
            if (slot < MAIN + ARMOR) return inv().armor.get(slot - MAIN);
            if (slot == OFFHAND_INDEX) return inv().offhand.get(0);
            // Cells 41–44 only pad the 9x5 grid and always read as empty.
            return ItemStack.EMPTY;
        }

        @Override public ItemStack removeItem(int slot, int amount) {
            ItemStack s = getItem(slot);
            if (s.isEmpty()) return ItemStack.EMPTY;
            // split shrinks the stack held in the target's inventory itself, so no setItem is
            // needed. setChanged still marks the inventory dirty.
            ItemStack out = s.split(amount);
            setChanged();
            return out;
        }

        @Override public ItemStack removeItemNoUpdate(int slot) {
            ItemStack s = getItem(slot);
            if (s.isEmpty()) return ItemStack.EMPTY;
            setItem(slot, ItemStack.EMPTY);
            return s;
        }

        @Override public void setItem(int slot, ItemStack stack) {
            // Writes to padding cells 41–44 are ignored, although setChanged still runs.
            if (slot < MAIN) inv().items.set(slot, stack);
            else if (slot < MAIN + ARMOR) inv().armor.set(slot - MAIN, stack);
            else if (slot == OFFHAND_INDEX) inv().offhand.set(0, stack);
            setChanged();
        }

        @Override public void setChanged() {
            inv().setChanged();
        }

        /**
         * The view closes when the target disconnects or dies. It also closes when the player list
         * holds a different ServerPlayer for that UUID, for example after a relog.
         */
        @Override public boolean stillValid(Player player) {
            return !target.hasDisconnected() && target.isAlive()
                    && target.server.getPlayerList().getPlayer(target.getUUID()) == target;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            // Padding cells accept nothing. Armor cells accept only the piece whose slot index
            // matches, and every other cell accepts any item.
            if (slot > OFFHAND_INDEX) return false;               // cases de remplissage de la grille, sans slot réel
            if (slot >= MAIN && slot < MAIN + ARMOR) return armorFits(stack, slot - MAIN); // armure : seulement la bonne pièce
            return true;
        }

        @Override public void clearContent() {
            // The loop stops at 40 because the padding cells have no storage.
            for (int i = 0; i <= OFFHAND_INDEX; i++) setItem(i, ItemStack.EMPTY);
        }
    }

    /**
     * Conteneur d'une session hors ligne, chargé depuis le {@code playerdata} de la cible. La session
     * décide elle-même quand écrire ; le flag {@link #changed} mémorise s'il y a quelque chose à écrire.
     */
    private static final class OfflineContainer implements Container {
        final NonNullList<ItemStack> items;
        /** {@code true} = layout type inventaire joueur (contraintes d'emplacement actives). */
        final boolean inventoryLayout;
        /**
         * This is set by any change and cleared only by a successful write or a fresh load.
         */
        boolean changed = false;

        OfflineContainer(int size, boolean inventoryLayout) {
            this.items = NonNullList.withSize(size, ItemStack.EMPTY);
            this.inventoryLayout = inventoryLayout;
        }

        @Override public int getContainerSize() { return items.size(); }

        @Override public boolean isEmpty() {
            for (ItemStack s : items) if (!s.isEmpty()) return false;
            return true;
        }

        @Override public ItemStack getItem(int slot) {
            // Out-of-range reads return EMPTY instead of throwing.
            return (slot < 0 || slot >= items.size()) ? ItemStack.EMPTY : items.get(slot);
        }

        @Override public ItemStack removeItem(int slot, int amount) {
            // ContainerHelper returns EMPTY when nothing could be taken, and in that case the
            // session is not marked dirty.
            ItemStack out = ContainerHelper.removeItem(items, slot, amount);
            if (!out.isEmpty()) setChanged();
            return out;
        }

        @Override public ItemStack removeItemNoUpdate(int slot) {
            ItemStack s = items.get(slot);
            if (s.isEmpty()) return ItemStack.EMPTY;
            items.set(slot, ItemStack.EMPTY);
            setChanged();
            return s;
        }

        @Override public void setItem(int slot, ItemStack stack) {
            items.set(slot, stack);
            setChanged();
        }

        @Override public void setChanged() {
            changed = true;
        }

        @Override public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            if (!inventoryLayout) return true;          // enderchest : pas de slots spéciaux à contraindre
            if (slot > OFFHAND_INDEX) return false;     // cases de remplissage de la grille, sans slot réel
            if (slot >= MAIN && slot < MAIN + ARMOR) return armorFits(stack, slot - MAIN); // armure : seulement la bonne pièce
            return true;
        }

        @Override public void clearContent() { items.clear(); }
    }

    /** Diff avant/après du contenu d'un conteneur, exprimé en compteurs d'items (Δ signé par id). */
    private static final class EditLog {
        /** id minecraft sans le préfixe (ex. {@code "apple"}) → variation de quantité (positive = ajoutée). */
        final Map<String, Integer> delta = new LinkedHashMap<>();

        /** Accumule le Δ de {@code before} vers {@code after}. */
        void add(Map<String, Integer> before, Map<String, Integer> after) {
            // For example, before {diamond:5} and after {diamond:2, apple:1} give diamond -3 and
            // apple +1.
            for (Map.Entry<String, Integer> en : after.entrySet()) {
                delta.merge(en.getKey(), en.getValue() - before.getOrDefault(en.getKey(), 0), Integer::sum);
            }
            // Ids present before but absent after were fully removed, so their whole count is
            // subtracted.
            for (Map.Entry<String, Integer> en : before.entrySet()) {
                if (!after.containsKey(en.getKey())) {
                    delta.merge(en.getKey(), -en.getValue(), Integer::sum);
                }
            }
            // Zero entries are dropped so that isEmpty means no net change. Taking 3 diamonds and
            // putting them back yields -3 then +3, so the entry is removed.
            delta.values().removeIf(v -> v == 0);
        }

        boolean isEmpty() {
            return delta.isEmpty();
        }

        /** Résumé lisible, ex. {@code "retire : 3x diamond · ajoute : 2x iron_pickaxe"}. */
        String summary() {
            StringBuilder rem = new StringBuilder();
            StringBuilder add = new StringBuilder();
            for (Map.Entry<String, Integer> en : delta.entrySet()) {
                // A negative delta means the item was removed, and a positive delta means it was
                // added.
                StringBuilder b = en.getValue() < 0 ? rem : add;
                if (b.length() > 0) b.append(", ");
                b.append(Math.abs(en.getValue())).append("x ").append(en.getKey());
            }
            String out = "";
            if (rem.length() > 0) out = "retire : " + rem;
            // The " · " separator appears only when both parts are present. An empty delta yields
            // "".
            if (add.length() > 0) out += (out.isEmpty() ? "" : " · ") + "ajoute : " + add;
            return out;
        }
    }

    /** Compteurs d'items d'un conteneur, par id (minecraft sans préfixe). */
    private static Map<String, Integer> counts(Container c) {
        Map<String, Integer> m = new HashMap<>();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (s.isEmpty()) continue;
            // Only the "minecraft:" namespace is stripped, so items from other namespaces keep
            // their full "ns:item" id.
            String id = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
            if (id.startsWith("minecraft:")) id = id.substring("minecraft:".length());
            // Stacks of the same item are summed across slots. Two stacks of 64 stone give 128.
            m.merge(id, s.getCount(), Integer::sum);
        }
        return m;
    }

    /**
     * Vue coffre. En lecture seule, tout comportement autre que l'affichage est bloqué. En mode édition,
     * toute interaction passe ; {@code onClose} est appelé à la fermeture, {@code log} consigne la diff
     * avant/après de chaque clic, et {@code afterClick} (hors ligne) écrit le fichier immédiatement.
     */
    private static final class ViewMenu extends ChestMenu {
        private final boolean readOnly;
        private final Runnable onClose;
        private final Container target;
        private final EditLog log;
        /** Appelé après chaque clic en édition (écriture immédiate hors ligne). null = rien. */
        Runnable afterClick;

        ViewMenu(MenuType<?> type, int id, Inventory viewerInv, Container container, int rows,
                 boolean readOnly, Runnable onClose, EditLog log) {
            // The type must be a chest menu type whose row count equals rows. Every caller pairs
            // GENERIC_9xN with N.
            super((MenuType<? extends ChestMenu>) type, id, viewerInv, container, rows);
            this.readOnly = readOnly;
            this.onClose = onClose;
            this.target = container;
            this.log = log;
            // Chest slots accept anything by default; route placement through the container's rules.
            for (int i = 0; i < rows * 9; i++) {
                Slot old = this.slots.get(i);
                Slot s = new Slot(container, old.getContainerSlot(), old.x, old.y) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return container.canPlaceItem(getContainerSlot(), stack);
                    }
                };
                s.index = i;
                this.slots.set(i, s);
            }
        }

        @Override
        public void clicked(int slotId, int button, ClickType clickType, Player player) {
            // This returns before super, so no slot, cursor or drag state changes.
            if (readOnly) return; // aucune interaction : ni prise, ni dépôt, ni drag, ni shift-clic
            if (log == null) {
                super.clicked(slotId, button, clickType, player);
                return;
            }
            // Diff avant/après : cumule les items retirés/ajoutés par ce clic dans le log de la session.
            Map<String, Integer> before = counts(target);
            super.clicked(slotId, button, clickType, player);
            log.add(before, counts(target));
            // The file write runs after the diff is logged. A click that changes nothing costs no
            // write, because the container flag stays false.
            if (afterClick != null) afterClick.run();
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return readOnly ? ItemStack.EMPTY : super.quickMoveStack(player, index);
        }

        @Override
        public boolean canDragTo(Slot slot) {
            return !readOnly && super.canDragTo(slot);
        }

        // En lecture seule, le double-clic « pick all » ne doit rien ramasser dans la vue.
        @Override
        public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
            return !readOnly && super.canTakeItemForPickAll(stack, slot);
        }

        @Override
        public void removed(Player player) {
            // onClose runs after the base close handling has completed.
            super.removed(player);
            if (onClose != null) onClose.run();
        }
    }


    /** Ouvre l'inventaire de {@code target} pour {@code staff} — lecture seule, ou édition si {@code edit}. */
    public static void openInventory(ServerPlayer staff, ServerPlayer target, boolean edit) {
        Container c = new LiveInventoryContainer(target);
        String title = "Inventaire de " + target.getName().getString() + (edit ? "" : " (lecture)");
        String verb = "invsee";
        // A log exists only in edit mode. report ignores a null log.
        EditLog log = edit ? new EditLog() : null;
        // A live edit is reported once, when the staff member closes the panel.
        Runnable onClose = edit
                ? () -> report(staff.server, staff.getUUID(), staff.getName().getString(),
                        target.getUUID(), target.getName().getString(), false, false, log)
                : null;
        staff.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ViewMenu(MenuType.GENERIC_9x5, id, inv, c, 5, !edit, onClose, log),
                Component.literal(title)));
        StaffAudit.record(staff.getUUID(), staff.getName().getString(),
                target.getUUID(), target.getName().getString(), verb, edit ? "edition" : "lecture", "panel");
    }

    /** Enderchest (9x3) de {@code target} pour {@code staff} — lecture seule, ou édition si {@code edit}. */
    public static void openEnderChest(ServerPlayer staff, ServerPlayer target, boolean edit) {
        // This is the target's own ender container, so edits apply to it directly.
        Container c = target.getEnderChestInventory();
        String title = "Enderchest de " + target.getName().getString() + (edit ? "" : " (lecture)");
        EditLog log = edit ? new EditLog() : null;
        Runnable onClose = edit
                ? () -> report(staff.server, staff.getUUID(), staff.getName().getString(),
                        target.getUUID(), target.getName().getString(), true, false, log)
                : null;
        staff.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ViewMenu(MenuType.GENERIC_9x3, id, inv, c, 3, !edit, onClose, log),
                Component.literal(title)));
        StaffAudit.record(staff.getUUID(), staff.getName().getString(),
                target.getUUID(), target.getName().getString(), "enderchest", edit ? "edition" : "lecture", "panel");
    }

    /**
     * Coffre virtuel des emplacements <b>Curios</b> de la cible, toujours en lecture seule : en direct si
     * {@code online} est fourni, sinon depuis son fichier de données ({@link StaffCurios}).
     */
    public static void openCurios(ServerPlayer staff, ServerPlayer online, UUID target, String targetName) {
        if (!DeathLogService.curios()) {
            fail(staff, "Curios n'est pas installe sur ce serveur.");
            return;
        }
        StaffCurios.View view;
        if (online != null) {
            view = StaffCurios.live(online);
        } else {
            Path file = playerDataFile(staff.server, target);
            if (!Files.exists(file)) {
                fail(staff, "Aucune donnee d'inventaire pour ce joueur (jamais connecte ?).");
                return;
            }
            try {
                view = StaffCurios.saved(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()), staff.server.registryAccess());
            } catch (Exception e) {
                Ranks.LOGGER.error("Failed to read the curios of {}", target, e);
                fail(staff, "Lecture du fichier joueur impossible (voir la console).");
                return;
            }
        }

        if (view.slots == 0) {
            fail(staff, targetName + " n'a aucun emplacement Curios.");
            return;
        }
        int rows = view.rows();
        // A row count of 1–5 selects the matching chest type. Any other value falls back to 9x6.
        MenuType<?> type = switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            default -> MenuType.GENERIC_9x6;
        };
        String title = "Curios de " + targetName + (online != null ? "" : " (hors ligne)");
        OptionalInt opened = staff.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ViewMenu(type, id, inv, view, rows, true, null, null),
                Component.literal(title)));
        // The audit entry is written only if the menu actually opened.
        if (opened.isPresent()) {
            StaffAudit.record(staff.getUUID(), staff.getName().getString(), target, targetName, "invsee",
                    "curios, " + (online != null ? "lecture" : "hors ligne, lecture"), "panel");
        }
    }

    /** État d'une session hors ligne en cours. */
    private static final class OfflineSession {
        final UUID target;
        final String targetName;
        final UUID staff;
        /**
         * The value is OFFLINE_TAG_INVENTORY or OFFLINE_TAG_ENDER, and it chooses both the layout
         * and the NBT key that is rewritten.
         */
        final int which;
        /** Vrai = le staff peut modifier (écriture + bilan de diff). Faux = lecture seule. */
        final boolean edit;
        final OfflineContainer container;
        final CompoundTag root;
        final EditLog log = new EditLog();
        /** Le fichier a été réécrit au moins une fois pendant la session. */
        boolean written = false;
        /**
         * This is set by the menu factory. It stays null if the menu never opened.
         */
        AbstractContainerMenu menu;
        boolean finished = false;

        OfflineSession(UUID target, String targetName, UUID staff, int which, boolean edit,
                       OfflineContainer container, CompoundTag root) {
            this.target = target; this.targetName = targetName; this.staff = staff; this.which = which;
            this.edit = edit;
            this.container = container; this.root = root;
        }
    }

    /** Une session hors ligne par cible à la fois. */
    private static final Map<UUID, OfflineSession> sessions = new ConcurrentHashMap<>();

    /** Compteur de tick pour balayer les sessions staff déconnectées/fermées (1×/s, pas chaque tick). */
    private static int tickCounter = 0;

    private static Path playerDataFile(MinecraftServer server, UUID uuid) {
        // The data file is "<uuid>.dat" in the world's player data directory.
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(uuid + ".dat");
    }

    /** Vrai si un joueur (en ligne ou non) a déjà un fichier de données. */
    public static boolean hasOfflineData(MinecraftServer server, UUID uuid) {
        return Files.exists(playerDataFile(server, uuid));
    }

    /**
     * Ouvre l'inventaire ({@code which} = 0) ou l'enderchest ({@code which} = 1) d'un joueur <b>hors
     * ligne</b>. En édition, le fichier du joueur est réécrit après chaque clic et à la fermeture du panel.
     * Retourne {@code false} (message au staff) si le joueur est en ligne, si une autre session hors ligne
     * est déjà ouverte sur cette cible, si aucune donnée n'existe ou n'est lisible, ou si le menu n'a pas
     * pu s'ouvrir.
     */
    public static boolean openOffline(ServerPlayer staff, UUID target, String targetName, int which, boolean edit) {
        MinecraftServer server = staff.server;
        // Offline editing is refused while the target is online, since the live player owns that
        // data.
        if (server.getPlayerList().getPlayer(target) != null) {
            fail(staff, "Ce joueur est en ligne : utilise la vue en direct.");
            return false;
        }
        OfflineSession existing = sessions.get(target);
        // A finished session left in the map does not block a new one. The put below replaces it.
        if (existing != null && !existing.finished) {
            fail(staff, "Un autre membre du staff consulte deja les objets de ce joueur.");
            return false;
        }

        Path file = playerDataFile(server, target);
        if (!Files.exists(file)) {
            fail(staff, "Aucune donnee d'inventaire pour ce joueur (jamais connecte ?).");
            return false;
        }

        CompoundTag root;
        try {
            root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to read playerdata of {}", target, e);
            fail(staff, "Lecture du fichier joueur impossible (voir la console).");
            return false;
        }
        HolderLookup.Provider regs = server.registryAccess();
        OfflineContainer container;
        if (which == OFFLINE_TAG_INVENTORY) {
            container = new OfflineContainer(INV_SLOTS, true);
            // Mapping slots vanilla (joueur) → grille unifiée : 0–35 tels quels, 100–103 armure, 150 main secondaire.
            if (root.contains("Inventory", net.minecraft.nbt.Tag.TAG_LIST)) {
                ListTag list = root.getList("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag t = list.getCompound(i);
                    // The slot byte is signed, so it is masked back to 0–255. The off-hand slot
                    // 150 is stored as the byte -106, and (-106 & 0xFF) gives 150 again.
                    int slot = t.getByte("Slot") & 0xFF;
                    ItemStack stack = ItemStack.parse(regs, t).orElse(ItemStack.EMPTY);
                    int idx = -1;
                    if (slot < MAIN) idx = slot;
                    else if (slot >= 100 && slot < 104) idx = MAIN + (slot - 100); // bottes→casque
                    else if (slot == 150) idx = OFFHAND_INDEX;
                    // Slots outside 0–35, 100–103 and 150 are not loaded. The rewritten list holds
                    // only the 41 mapped cells.
                    if (idx >= 0) container.items.set(idx, stack);
                }
            }
        } else {
            container = new OfflineContainer(27, false);
            if (root.contains("EnderItems", net.minecraft.nbt.Tag.TAG_LIST)) {
                ListTag list = root.getList("EnderItems", net.minecraft.nbt.Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag t = list.getCompound(i);
                    int slot = t.getByte("Slot") & 0xFF;
                    // Ender slots of 27 or more are skipped, which matches the 9x3 layout.
                    if (slot < 27) container.items.set(slot, ItemStack.parse(regs, t).orElse(ItemStack.EMPTY));
                }
            }
        }

        // This resets the flag so that the first file write follows a real edit, not the load
        // itself.
        container.changed = false; // fraîchement chargé : pas de modification en attente
        OfflineSession session = new OfflineSession(target, targetName, staff.getUUID(), which, edit, container, root);
        sessions.put(target, session);

        String what = which == OFFLINE_TAG_INVENTORY ? "Inventaire" : "Enderchest";
        String title = what + " de " + targetName + " (hors ligne" + (edit ? "" : ", lecture") + ")";
        MenuType<?> type = which == OFFLINE_TAG_INVENTORY ? MenuType.GENERIC_9x5 : MenuType.GENERIC_9x3;
        int rows = which == OFFLINE_TAG_INVENTORY ? 5 : 3;
        staff.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> {
                    // Closing the panel ends the session and attempts a final write.
                    ViewMenu m = new ViewMenu(type, id, inv, container, rows, !edit, () -> finish(session, server, true), edit ? session.log : null);
                    // Réécriture immédiate du fichier à chaque clic.
                    if (edit) {
                        // This guard prevents a click processed after the session ended from
                        // rewriting the file.
                        m.afterClick = () -> { if (!session.finished) writeFile(session, server); };
                    }
                    session.menu = m;
                    return m;
                },
                Component.literal(title)));
        // If openMenu never ran the factory, no menu exists. The session is then removed so it
        // does not block later openings on this target.
        if (session.menu == null) { // échec d'ouverture : on ne laisse pas la session orpheline
            sessions.remove(target);
            return false;
        }
        StaffAudit.record(staff.getUUID(), staff.getName().getString(), target, targetName,
                which == OFFLINE_TAG_INVENTORY ? "invsee" : "enderchest", "hors ligne, " + (edit ? "edition" : "lecture"), "panel");
        return true;
    }

    /** Réécrit le fichier du joueur avec la section {@link OfflineSession#which} tirée du conteneur. */
    private static boolean writeFile(OfflineSession s, MinecraftServer server) {
        // A click that changed nothing does no file I/O, and it counts as success.
        if (!s.container.changed) return true; // rien de nouveau depuis la dernière écriture
        if (server.getPlayerList().getPlayer(s.target) != null) {
            Ranks.LOGGER.warn("Offline inventory edit of {} dropped: player logged in meanwhile", s.targetName);
            // Returning false leaves changed set to true, so finish or onPlayerJoined reports the
            // edit as abandoned rather than saved.
            return false; // la cible s'est connectée : ne pas réécrire par-dessus
        }
        try {
            HolderLookup.Provider regs = server.registryAccess();
            ListTag list = new ListTag();
            if (s.which == OFFLINE_TAG_INVENTORY) {
                for (int i = 0; i <= OFFHAND_INDEX; i++) {
                    ItemStack st = s.container.items.get(i);
                    if (st.isEmpty()) continue;
                    // This is the reverse of the load mapping: cells 0–35 keep their index, 36–39
                    // become 100–103, and 40 becomes 150. The (byte) cast stores 150 as -106,
                    // which the load path unmasks.
                    int slot = i < MAIN ? i : i < OFFHAND_INDEX ? 100 + (i - MAIN) : 150;
                    CompoundTag t = new CompoundTag();
                    t.putByte("Slot", (byte) slot);
                    list.add(st.save(regs, t));
                }
                // Only the "Inventory" list is replaced. Every other key of the root tag read at
                // open is written back unchanged, so each write starts from that same in-memory
                // tag.
                s.root.put("Inventory", list);
            } else {
                for (int i = 0; i < 27; i++) {
                    ItemStack st = s.container.items.get(i);
                    if (st.isEmpty()) continue;
                    CompoundTag t = new CompoundTag();
                    t.putByte("Slot", (byte) i);
                    list.add(st.save(regs, t));
                }
                s.root.put("EnderItems", list);
            }
            NbtIo.writeCompressed(s.root, playerDataFile(server, s.target));
            // The flag is cleared only after a successful write. On an exception it stays true,
            // and the session ends as abandoned.
            s.container.changed = false;
            s.written = true;
            return true;
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to write playerdata of {}", s.target, e);
            return false;
        }
    }

    /**
     * Termine une session : écrit le fichier si {@code write}, puis rapporte une seule fois le bilan de
     * diff au staff (si modifications réelles). Idempotent.
     */
    private static void finish(OfflineSession s, MinecraftServer server, boolean write) {
        if (s.finished) return;
        s.finished = true;
        // remove(key, value) drops only this session. A newer session opened on the same target
        // after this one finished stays registered.
        sessions.remove(s.target, s);
        if (!s.edit) return; // lecture seule : rien à écrire ni à rapporter
        // Success means nothing is pending, or a write was requested and succeeded. With
        // write=false and pending changes, the session is reported as abandoned.
        boolean ok = !s.container.changed || (write && writeFile(s, server));
        ServerPlayer staff = server.getPlayerList().getPlayer(s.staff);
        String staffName = staff != null ? staff.getName().getString() : "?";
        if (!ok) {
            abandoned(server, s, staffName);
            return;
        }
        if (s.log.isEmpty()) {
            // Aucun changement de contenu au bilan : on trace seulement que le fichier a été réécrit.
            if (s.written) {
                StaffAudit.record(s.staff, staffName, s.target, s.targetName,
                        s.which == OFFLINE_TAG_INVENTORY ? "invsee" : "enderchest",
                        "hors ligne, modifications enregistrees (bilan nul)", "panel");
            }
        } else {
            report(server, s.staff, staffName, s.target, s.targetName, s.which == OFFLINE_TAG_ENDER, true, s.log);
        }
    }

    /**
     * Modifications NON écrites (cible connectée entre-temps, ou échec I/O) : audit, notification Discord
     * et message au staff, pour que rien ne soit cru sauvegardé.
     */
    private static void abandoned(MinecraftServer server, OfflineSession s, String staffName) {
        String summary = s.log.isEmpty() ? "bilan nul" : s.log.summary();
        // The delta is cleared so that no later report presents these unsaved changes as recorded.
        s.log.delta.clear(); // pas de rapport « modifications enregistrées » pour ce qui ne l'est PAS
        String what = s.which == OFFLINE_TAG_INVENTORY ? "inventaire" : "enderchest";
        StaffAudit.record(s.staff, staffName, s.target, s.targetName,
                s.which == OFFLINE_TAG_INVENTORY ? "invsee" : "enderchest",
                "hors ligne, ABANDONNE (non ecrit) : " + summary, "panel");
        ModerationService.discordStaffAction("EDITION " + what.toUpperCase(Locale.ROOT)
                + " ABANDONNEE (non ecrite)", staffName, s.targetName, summary);
        ServerPlayer staff = server.getPlayerList().getPlayer(s.staff);
        if (staff != null) {
            StaffResultPacket.send(staff, false, "Edition hors ligne de " + s.targetName
                    + " NON enregistree : " + summary);
        }
    }

    /**
     * Ferme la session hors ligne d'une cible qui vient de se connecter : referme le panel du staff,
     * signale les modifications non écrites comme abandonnées ou rapporte le bilan des écritures déjà
     * faites, puis prévient le staff.
     */
    public static void onPlayerJoined(ServerPlayer joined) {
        OfflineSession s = sessions.get(joined.getUUID());
        if (s == null) return;
        // The session is marked finished before the panel is closed. closeContainer triggers
        // ViewMenu.removed, which calls finish, and afterClick checks this flag too, so neither
        // can write the file after the target is online.
        s.finished = true; // empêche toute écriture ultérieure par la session
        sessions.remove(joined.getUUID());
        MinecraftServer server = joined.server;
        ServerPlayer staff = server.getPlayerList().getPlayer(s.staff);
        String staffName = staff != null ? staff.getName().getString() : "?";
        // Only the session's own panel is closed. If the staff member has since opened another
        // menu, it is left alone.
        if (staff != null && staff.containerMenu == s.menu) staff.closeContainer();

        if (s.edit) {
            if (s.container.changed) {
                abandoned(server, s, staffName);
            } else if (!s.log.isEmpty()) {
                report(server, s.staff, staffName, s.target, s.targetName, s.which == OFFLINE_TAG_ENDER, true, s.log);
            }
        }
        if (staff != null) {
            staff.sendSystemMessage(Component.literal("[Staff] " + s.targetName
                    + " vient de se connecter : la session hors ligne est fermee"
                    + (s.edit && !s.container.changed ? " (modifications deja enregistrees)." : ".")).withStyle(ChatFormatting.YELLOW));
        }
    }

    /** Quand un staff se déconnecte, on ferme (et on écrit) toutes ses sessions hors ligne. */
    public static void onPlayerLeft(ServerPlayer left) {
        // A snapshot is taken because finish removes entries from the map during the loop.
        for (OfflineSession s : new ArrayList<>(sessions.values())) {
            if (s.staff.equals(left.getUUID())) finish(s, left.server, true);
        }
    }

    /**
     * Balayage périodique : purge les sessions terminées, puis écrit + ferme celles dont le staff est
     * déconnecté ou n'a plus le menu de la session ouvert.
     */
    public static void tick(MinecraftServer server) {
        if (sessions.isEmpty()) return;
        // The counter advances only while sessions exist. 20 ticks is about one second at the
        // normal 20 ticks per second.
        if (++tickCounter < 20) return; // ~1×/s : pas de scan à chaque tick
        tickCounter = 0;
        for (OfflineSession s : new ArrayList<>(sessions.values())) {
            // This uses the same two-argument remove, so a newer session on the same target is not
            // purged by mistake.
            if (s.finished) { sessions.remove(s.target, s); continue; }
            ServerPlayer staff = server.getPlayerList().getPlayer(s.staff);
            // A session whose menu is not yet set is kept. A staff member who is online but has
            // another menu open counts as having closed it.
            if (staff != null && (s.menu == null || staff.containerMenu == s.menu)) {
                continue; // staff toujours en jeu avec le menu ouvert
            }
            // Staff déconnecté, ou menu fermé : écriture + bilan.
            finish(s, server, true);
        }
    }

    /** Fermeture du serveur : écrit + rapporte les sessions ouvertes, puis purge. */
    public static void closeAll() {
        MinecraftServer server = Ranks.getServer();
        for (OfflineSession s : new ArrayList<>(sessions.values())) {
            // Without a server, sessions are dropped without any write or report.
            if (server != null) finish(s, server, true);
        }
        sessions.clear();
    }

    /** Cibles ayant une session hors ligne ouverte. */
    public static List<UUID> activeOfflineTargets() {
        return new ArrayList<>(sessions.keySet());
    }

    /**
     * Bilan d'une session d'édition vers :
     * <ul>
     *   <li>le <b>staff</b> intervenant — popup {@link StaffResultPacket} ;</li>
     *   <li>la <b>cible</b> si elle est en ligne (chat) — sinon via {@link JournalService#addNotice}.</li>
     * </ul>
     * Inscrit aussi une entrée d'audit (détail = le diff résumé). Aucun effet si le log est vide.
     */
    private static void report(MinecraftServer server, UUID staffUuid, String staffName,
                               UUID target, String targetName, boolean ender, boolean offline, EditLog log) {
        // Read-only views pass a null log, and a log with no net change reports nothing.
        if (log == null || log.isEmpty()) return;
        String summary = log.summary();
        // The delta is cleared so that a second call with the same log returns early. This covers
        // both the live onClose path and finish followed by onPlayerJoined.
        log.delta.clear(); // bilan émis une seule fois, quel que soit l'endroit d'appel
        String what = ender ? "enderchest" : "inventaire";
        StaffAudit.record(staffUuid, staffName, target, targetName,
                ender ? "enderchest" : "invsee", (offline ? "hors ligne, edition : " : "edition : ") + summary, "panel");

        ServerPlayer staff = server.getPlayerList().getPlayer(staffUuid);
        if (staff != null) {
            StaffResultPacket.send(staff, true, "Modifications de l'" + what + " de " + targetName + " : " + summary);
        }

        String notice = "Un membre du staff (" + staffName + ") a modifie ton " + what + " : " + summary + ".";
        ServerPlayer online = server.getPlayerList().getPlayer(target);
        if (online != null) {
            online.sendSystemMessage(Component.literal("[Staff] ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(notice).withStyle(ChatFormatting.YELLOW)));
        } else {
            // An offline target receives the notice through the journal instead of chat.
            JournalService.addNotice(target, targetName, notice);
        }
    }

    private static void fail(ServerPlayer staff, String msg) {
        staff.sendSystemMessage(Component.literal("[Staff] " + msg).withStyle(ChatFormatting.RED));
        // Each failure goes both to chat and to the result popup.
        StaffResultPacket.send(staff, false, msg);
    }
}
