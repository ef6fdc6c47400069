package com.solvinix.npc;

import com.solvinix.Ranks;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeLoader;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.network.npc.NpcFacing;
import com.solvinix.network.npc.NpcPackets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Ce qui modifie vraiment les PNJ : créer, régler, téléporter, activer,
 * tourner, retirer, et répondre aux paquets de l'écran d'administration.
 *
 * <p>L'écran et les commandes exigent opérateur niveau 2 ET rôle Admin ou plus
 * (authority &ge; 3). Le contrôle est fait côté serveur.
 *
 * <p>Tant que le registre des PNJ n'est pas prêt, aucun changement n'est
 * appliqué.
 */
public final class GiftNpcAdmin {

    /**
     * Shown in the action bar when canManage refuses a packet.
     */
    static final String DENIED = "Reserve au staff Admin et plus (operateur).";

    private GiftNpcAdmin() {}

    /** Qui a le droit de gérer un PNJ ? op niveau 2 ET rôle Admin (3) ou plus, jamais un FakePlayer. */
    public static boolean canManage(ServerPlayer player) {
        // Both checks must pass: operator level 2 alone is not enough, and neither is an authority
        // of 3 or more without it. A FakePlayer is always refused, even if it would pass both.
        return player != null && !(player instanceof FakePlayer)
                && player.hasPermissions(2)
                && StaffPerms.rankOf(player.getUUID()).authority() >= 3;
    }

    /**
     * Même question depuis une commande. Sans entité (console), il faut le
     * niveau de permission 4 ; une entité autre qu'un joueur est refusée.
     */
    public static boolean canManage(CommandSourceStack src) {
        // The console has no entity and needs permission level 4 instead of the staff rank.
        Entity entity = src.getEntity();
        if (entity == null) {
            return src.hasPermission(4);
        }
        // A non-player entity, such as a command block minecart, is always refused.
        return entity instanceof ServerPlayer player && canManage(player);
    }

    /** Point d'entrée réseau. */
    static void handle(ServerPlayer player, NpcPackets.Admin msg) {
        // Every packet is checked again here, so a client that skips its own check changes
        // nothing.
        if (!canManage(player)) {
            GiftNpcService.bar(player, DENIED);
            return;
        }
        // Action 0 (list) needs no NPC, so it is handled before the id lookup.
        if (msg.action() == 0) {
            list(player);
            return;
        }
        GiftNpc npc = GiftNpcRegistry.byId(msg.id());
        // The NPC may have been removed since the screen was opened. The list is resent so the
        // stale screen is replaced.
        if (npc == null) {
            GiftNpcService.bar(player, "Ce PNJ n'existe plus.");
            list(player);
            return;
        }
        // Action codes: 1 edit, 2 save, 3 toggle, 4 teleport, 5 remove, 6 rotate. Any other value
        // is ignored.
        switch (msg.action()) {
            case 1 -> edit(player, npc);
            case 2 -> {
                String err = save(player, npc, msg.settings(), msg.plan());
                if (err != null) {
                    GiftNpcService.bar(player, err);
                    player.sendSystemMessage(Component.literal(err).withStyle(ChatFormatting.RED));
                } else {
                    GiftNpcService.bar(player, "Enregistre : " + npc.name + ".");
                }
                // The edit screen is resent even after an error, so it shows what is actually
                // stored.
                edit(player, npc);
            }
            case 3 -> {
                toggle(player, npc);
                edit(player, npc);
            }
            case 4 -> tp(player, npc);
            case 5 -> {
                remove(player, npc);
                // The list is sent even when removal was refused, because the edit screen should
                // not stay open on a removed NPC.
                list(player);
            }
            case 6 -> rotatePacket(player, npc, msg.plan());
            default -> { }
        }
    }

    // ----- Actions partagées (écran et /pnj) -----

    /**
     * Crée un distributeur là où se tient le joueur.
     *
     * @return le PNJ créé, ou {@code null} si la création a été refusée.
     */
    public static GiftNpc create(ServerPlayer player, String name) {
        // Checks run in order and stop at the first error. The 64 cap is checked before the name.
        String err = refuseChange();
        if (err == null && GiftNpcRegistry.all().size() >= 64) {
            err = "Trop de PNJ (64 au plus).";
        }
        String npcName = GiftNpc.clip(name, 32);
        if (err == null && npcName.isEmpty()) {
            err = "Donne un nom au PNJ.";
        }
        if (err == null && GiftNpcRegistry.nameTaken(npcName, "")) {
            err = "Un PNJ s'appelle deja « " + npcName + " ».";
        }
        if (err != null) {
            player.sendSystemMessage(Component.literal(err).withStyle(ChatFormatting.RED));
            return null;
        }
        // The NPC is built only after every check has passed, so a refusal creates nothing.
        GiftNpc npc = new GiftNpc(GiftNpcRegistry.newId());
        npc.name = npcName;
        npc.dim = player.level().dimension().location().toString();
        // Au centre du bloc, planté au sol.
        npc.x = player.blockPosition().getX() + 0.5;
        npc.y = player.blockPosition().getY();
        npc.z = player.blockPosition().getZ() + 0.5;
        // Orienté comme le joueur, direction arrondie.
        npc.yaw = NpcFacing.snap(player.getYRot());
        npc.creator = player.getGameProfile().getName();
        npc.created = System.currentTimeMillis();
        // The NPC is written to disk before clients in its dimension are told about it.
        GiftNpcRegistry.add(npc);
        GiftNpcRegistry.saveNow();
        audit(player, "pnj creer", npc.name + " @ " + npc.dim + " " + npc.pos());
        GiftNpcService.syncDim(npc.dim);
        return npc;
    }

    /**
     * Pourquoi on refuse de toucher aux PNJ, ou null.
     *
     * <p>Si le fichier n'a pas pu être lu, les données en mémoire ne reflètent
     * pas le fichier : réécrire dessus détruirait des distributeurs qui
     * redeviendraient lisibles une fois le fichier réparé.
     */
    private static String refuseChange() {
        // Every change (create, save, rotate, toggle, remove) goes through this check first.
        if (!GiftNpcRegistry.ready()) {
            return GiftNpcRegistry.unreadable()
                    ? "Le fichier pnj.json est illisible : rien n'est modifie tant qu'il n'est pas repare."
                    : "PNJ indisponibles.";
        }
        return null;
    }

    /**
     * Applique et enregistre les réglages d'un PNJ. Le plan d'inventaire vient
     * de l'écran ; s'il est absent, les objets existants sont conservés.
     *
     * @return null si tout a été enregistré, sinon le message d'erreur.
     */
    public static String save(ServerPlayer player, GiftNpc npc, NpcPackets.Settings settings,
                               List<int[]> plan) {
        // All validation happens before the first field is written, so an error leaves the NPC
        // exactly as it was.
        String err = refuseChange();
        if (err != null) return err;
        if (settings == null) {
            return "Reglages manquants.";
        }
        String npcName = GiftNpc.clip(settings.name(), 32);
        if (npcName.isEmpty()) {
            return "Le nom ne peut pas etre vide.";
        }
        if (GiftNpcRegistry.nameTaken(npcName, npc.id)) {
            return "Un autre PNJ s'appelle deja « " + npcName + " ».";
        }

        // Must run before npc.items is cleared, because source-0 entries are indexes into the
        // current stock.
        List<ItemStack> items = plan == null ? null : build(player, npc, plan);

        npc.name = npcName;
        npc.look = GiftNpc.lookOrDefault(settings.look());
        // Out-of-range values are clamped: an amount of 0 becomes 1, and 12000 becomes 9999.
        npc.face = Math.max(0, Math.min(999, settings.face()));
        npc.amount = Math.max(1, Math.min(9999, settings.amount()));
        // An unknown unit falls back to 1 and an unknown condition to 0; neither is rejected.
        npc.unit = settings.unit() >= 0 && settings.unit() <= 3 ? settings.unit() : (byte) 1;
        npc.global = settings.global();
        npc.cond = settings.cond() >= 0 && settings.cond() <= 2 ? settings.cond() : (byte) 0;
        npc.condValue = GiftNpc.clip(settings.condValue(), 64);
        npc.message = GiftNpc.clip(settings.message(), 120);
        npc.keepAside = settings.keepAside();
        npc.active = settings.active();
        // A null plan keeps the stock, while an empty plan clears it.
        if (items != null) {
            npc.items.clear();
            npc.items.addAll(items);
        }
        GiftNpcRegistry.saveNow();
        audit(player, "pnj regler", npc.name + " : " + npc.rhythm()
                + ", " + npc.items.size() + " objet(s)");
        GiftNpcService.syncDim(npc.dim);
        // Condition de grade (1) : on prévient si le grade n'existe pas.
        if (npc.cond == 1
                && (Ranks.getGradeLoader() == null
                        || Ranks.getGradeLoader().getGradeIndexById(npc.condValue) < 0)) {
            player.sendSystemMessage(Component.literal(
                    "Attention : grade « " + npc.condValue + " » inconnu, "
                            + "le cadeau reste bloque.").withStyle(ChatFormatting.GOLD));
        }
        return null;
    }

    /**
     * Reconstitue le stock à partir du plan de l'écran : chaque case prise
     * dans le stock en cours (source 0) ou dans les 36 premières cases de
     * l'inventaire du joueur (source 1). 18 objets au plus.
     */
    private static List<ItemStack> build(ServerPlayer player, GiftNpc npc, List<int[]> plan) {
        List<ItemStack> out = new ArrayList<>();
        for (int[] entry : plan) {
            // Malformed entries are skipped, and so is everything after the 18th object.
            if (entry == null || entry.length < 3 || out.size() >= 18) {
                continue;
            }
            ItemStack src = ItemStack.EMPTY;
            if (entry[0] == 0 && entry[1] >= 0 && entry[1] < npc.items.size()) {
                src = npc.items.get(entry[1]);
            } else if (entry[0] == 1 && entry[1] >= 0 && entry[1] < 36) {
                src = player.getInventory().getItem(entry[1]);
            }
            if (src.isEmpty()) continue;
            // The count is clamped to 1 up to the stack size: 0 becomes 1, and 100 on a 64-stack
            // becomes 64.
            int count = Math.max(1, Math.min(src.getMaxStackSize(), entry[2]));
            // Only a copy is stored; the player's inventory slot is left as it is.
            out.add(src.copyWithCount(count));
        }
        return out;
    }

    /**
     * Orientation demandée par l'écran : première entrée du plan,
     * {@code [1, _]} pour se tourner vers l'admin, {@code [0, angle]} pour un
     * angle donné.
     */
    private static void rotatePacket(ServerPlayer player, GiftNpc npc, List<int[]> plan) {
        int[] first = plan == null || plan.isEmpty() ? null : plan.get(0);
        // A missing or short first entry is ignored without any message.
        if (first == null || first.length < 2) {
            return;
        }
        String err;
        if (first[0] == 1) {
            err = faceMe(player, npc);
        } else if (first[0] == 0) {
            err = rotate(player, npc, first[1]);
        } else {
            err = "Orientation inconnue.";
        }
        GiftNpcService.bar(player, err != null ? err
                : npc.name + " regarde vers " + NpcFacing.label(npc.yaw) + ".");
    }

    /**
     * Oriente le PNJ. {@code /rank admin pnj tourner <direction> <nom>} et le
     * bouton « se tourner vers moi » passent par ici.
     */
    public static String rotate(ServerPlayer player, GiftNpc npc, float yaw) {
        String err = refuseChange();
        if (err != null) return err;
        // NaN or infinite angles are rejected before normalisation, so they are never saved.
        if (!Float.isFinite(yaw)) {
            return "Angle invalide.";
        }
        // The old yaw is kept only for the audit line.
        float before = npc.yaw;
        npc.yaw = NpcFacing.norm(yaw);
        GiftNpcRegistry.saveNow();
        audit(player, "pnj tourner", npc.name + " : "
                + NpcFacing.label(before) + " -> " + NpcFacing.label(npc.yaw));
        GiftNpcService.syncDim(npc.dim);
        return null;
    }

    /** Le PNJ regarde le joueur qui l'administre. */
    public static String faceMe(ServerPlayer player, GiftNpc npc) {
        if (player == null) {
            return "A faire en jeu : le PNJ se tourne vers toi.";
        }
        // Facing the admin only makes sense if both are in the same world.
        if (!player.level().dimension().location().toString().equals(npc.dim)) {
            return "Tu n'es pas dans le monde de " + npc.name + ".";
        }
        return rotate(player, npc, NpcFacing.toward(npc.x, npc.z, player.getX(), player.getZ(), npc.yaw));
    }

    /** Met en pause ou réactive un PNJ. */
    public static void toggle(ServerPlayer player, GiftNpc npc) {
        // A refusal here is silent. The caller resends the edit screen, which shows the unchanged
        // state.
        if (refuseChange() != null) return;
        npc.active = !npc.active;
        GiftNpcRegistry.saveNow();
        audit(player, "pnj " + (npc.active ? "activer" : "pause"), npc.name);
        GiftNpcService.syncDim(npc.dim);
    }

    /** Retire définitivement un PNJ. */
    public static boolean remove(ServerPlayer player, GiftNpc npc) {
        String err = refuseChange();
        if (err != null) {
            // From the console, player is null, so the error only shows through the return value.
            if (player != null) GiftNpcService.bar(player, err);
            return false;
        }
        GiftNpcRegistry.remove(npc.id);
        GiftNpcRegistry.saveNow();
        audit(player, "pnj retirer", npc.name + " (" + npc.total + " dons)");
        GiftNpcService.syncDim(npc.dim);
        return true;
    }

    /** Téléporte l'admin près du distributeur. */
    public static boolean tp(ServerPlayer player, GiftNpc npc) {
        // Teleporting changes no NPC data, so it does not go through refuseChange.
        MinecraftServer server = GiftNpcRegistry.server();
        ResourceLocation dim = ResourceLocation.tryParse(npc.dim);
        ServerLevel level = server == null || dim == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
        if (level == null) {
            GiftNpcService.bar(player, "Monde du PNJ introuvable.");
            return false;
        }
        // On se pose DEVANT lui, face à lui : on voit tout de suite ce qu'il
        // regarde.
        double rad = Math.toRadians(npc.yaw);
        // Yaw 0 faces +z (south): the admin lands 2.5 blocks at z + 2.5. For yaw 90 the admin
        // lands at x - 2.5. The extra 180 degrees turn the admin back toward the NPC.
        double tx = npc.x - Math.sin(rad) * 2.5;
        double tz = npc.z + Math.cos(rad) * 2.5;
        player.teleportTo(level, tx, npc.y, tz, npc.yaw + 180F, 0F);
        return true;
    }

    /** Envoie la liste de tous les PNJ. */
    public static void list(ServerPlayer player) {
        List<NpcPackets.Row> rows = new ArrayList<>();
        for (GiftNpc npc : GiftNpcRegistry.all()) {
            rows.add(new NpcPackets.Row(npc.id, npc.name,
                    (byte) GiftNpc.lookOrDefault(npc.look), npc.rhythm(),
                    npc.pos() + " \u00b7 " + shortDim(npc.dim), npc.active, npc.total));
        }
        GiftNpcService.send(player, new NpcPackets.AdminList(rows));
    }

    /** Envoie de quoi remplir l'écran de réglage d'un PNJ. */
    public static void edit(ServerPlayer player, GiftNpc npc) {
        NpcPackets.Settings settings = new NpcPackets.Settings(
                npc.name, (byte) GiftNpc.lookOrDefault(npc.look), npc.face, npc.amount,
                npc.unit, npc.global, npc.cond, npc.condValue, npc.message,
                npc.keepAside, npc.active);
        // The creator and the date are left out when they are empty or 0.
        String meta = npc.pos() + " \u00b7 " + shortDim(npc.dim)
                + (npc.creator.isEmpty() ? "" : " \u00b7 cree par " + npc.creator)
                + (npc.created > 0 ? " le " + new SimpleDateFormat("dd/MM/yyyy")
                        .format(new Date(npc.created)) : "");
        GiftNpcService.send(player, new NpcPackets.AdminEdit(
                npc.id, settings, npc.items, npc.broken.size(), meta, npc.total,
                journalLines(npc, 60), grades()));
    }

    /** Le journal d'un PNJ, du plus récent au plus ancien. */
    public static List<String> journalLines(GiftNpc npc, int max) {
        List<String> out = new ArrayList<>();
        // The date uses the server's default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM HH:mm");
        // Walked from the tail, so the newest entries come first. Output stops at max lines.
        Iterator<GiftNpc.Entry> iter = npc.journal.descendingIterator();
        while (iter.hasNext() && out.size() < max) {
            GiftNpc.Entry entry = iter.next();
            out.add(fmt.format(new Date(entry.at())) + " " + entry.name()
                    + " \u00b7 " + entry.what());
        }
        return out;
    }

    /** Les grades proposables comme condition : "id|Nom affiché". */
    private static List<String> grades() {
        List<String> out = new ArrayList<>();
        GradeLoader loader = Ranks.getGradeLoader();
        if (loader != null) {
            for (GradeDefinition grade : loader.getGrades()) {
                // At most 64 grades are sent to the screen.
                if (out.size() >= 64) break;
                out.add(grade.id() + "|" + grade.displayName());
            }
        }
        return out;
    }

    // ----- morceaux communs -----

    static String shortDim(String dim) {
        if (dim == null) return "?";
        // "minecraft:the_nether" becomes "the_nether"; 10 is the length of "minecraft:". Other
        // namespaces are kept whole.
        return dim.startsWith("minecraft:") ? dim.substring(10) : dim;
    }

    /** Trace une action de PNJ dans le journal d'audit. */
    static void audit(ServerPlayer player, String action, String detail) {
        // A failed audit write is only logged, so an action that is already saved is not reported
        // as failed.
        try {
            StaffAudit.record(player != null ? player.getUUID() : null,
                    player != null ? player.getGameProfile().getName() : "Console",
                    null, "", action, detail, "pnj");
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("[pnj] audit non ecrit", ex);
        }
    }
}
