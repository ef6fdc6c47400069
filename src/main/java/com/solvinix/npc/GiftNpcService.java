package com.solvinix.npc;

import com.solvinix.Ranks;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeLoader;
import com.solvinix.data.PlayerRankData;
import com.solvinix.network.npc.NpcPackets;
import com.solvinix.permission.RanksPermissionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Logique serveur des PNJ distributeurs : etat par joueur, remise des cadeaux,
 * objets mis de cote et synchronisation des clients. L'attente est toujours
 * recalculee depuis {@code last + delai}, donc un joueur hors ligne ne perd rien.
 */
public final class GiftNpcService {

    /** Portee d'interaction, en blocs. */
    public static final double REACH = 8.0;

    /** Rayon d'envoi du geste de don. */
    private static final double FX_RANGE = 48.0;

    /** Anti-spam des clics : 4 ticks entre deux actions. */
    private static final int SPAM_TICKS = 4;

    private GiftNpcService() {}

    /** Dernier clic (tick serveur) par joueur. */
    private static final Map<UUID, Long> LAST_ACT = new HashMap<>();

    // ===== Installation (pont des packets) ====================================

    /** Branche les handlers serveur sur NpcPackets. */
    static void install() {
        NpcPackets.setServer(new NpcPackets.Server() {
            @Override public void act(IPayloadContext c, NpcPackets.Act m) {
                // Packets from fake players are ignored.
                if (c.player() instanceof ServerPlayer p && !(p instanceof FakePlayer)) {
                    handle(p, m.action(), m.id());
                }
            }
            @Override public void admin(IPayloadContext c, NpcPackets.Admin m) {
                if (c.player() instanceof ServerPlayer p && !(p instanceof FakePlayer)) {
                    GiftNpcAdmin.handle(p, m);
                }
            }
        });
    }

    /** Arret du serveur. */
    static void clear() {
        LAST_ACT.clear();
        NpcPackets.setServer(null);
    }

    /** Deconnexion. */
    static void forget(UUID who) {
        LAST_ACT.remove(who);
    }

    // ===== Actions ============================================================

    /** Filtre anti-spam + dispatch cote serveur. */
    private static void handle(ServerPlayer p, byte action, String id) {
        long tick = p.server.getTickCount();
        Long last = LAST_ACT.get(p.getUUID());
        // Clicks under SPAM_TICKS apart are dropped without refreshing the stamp. With the last
        // action at tick 100, a click at 103 is ignored and one at 104 passes. A tick below the
        // stored one is let through.
        if (last != null && tick - last < SPAM_TICKS && tick >= last) return;   // trop tot
        LAST_ACT.put(p.getUUID(), tick);
        // 0 opens the window, 1 claims, 2 takes back set-aside items. Other codes do nothing but
        // still refresh the spam stamp.
        switch (action) {
            case 0 -> open(p, id);
            case 1 -> claim(p, id);
            case 2 -> takeAside(p, id);
            default -> {}
        }
    }

    // ===== Vues ===============================================================

    /** Etat du PNJ pour ce joueur ; remplit le temps restant et la ligne affichee. */
    static byte state(GiftNpc n, ServerPlayer p, long now, long[] remaining, String[] line) {
        // Checks run in priority order: closed (5), items kept aside (4), nothing to give (6),
        // locked (3), one-time gift taken (2), waiting (1), claimable (0). Kept items therefore
        // show even when the NPC is empty or locked.
        remaining[0] = 0L;
        if (!n.active) { line[0] = "Ferme pour l'instant"; return 5; }
        List<ItemStack> kept = n.aside.get(p.getUUID());
        if (kept != null && !kept.isEmpty()) {
            line[0] = "\u2726 " + kept.size() + " objet(s) gardes pour toi \u2726";
            return 4;
        }
        if (n.items.isEmpty()) { line[0] = "Rien a donner pour l'instant"; return 6; }
        String blocked = blocked(n, p);
        if (blocked != null) { line[0] = blocked; return 3; }
        // A value of 0 means never claimed. A global NPC shares one timestamp between all players.
        long last = n.global ? n.globalAt : n.claims.getOrDefault(p.getUUID(), 0L);
        if (last > 0L) {
            if (n.unit == 3) {
                line[0] = n.global ? "Deja pris" : "Deja recu";
                return 2;
            }
            // Recomputed from the stored claim time. Claimed at 1 000 with a 60 000 ms delay, at
            // 31 000 there are 30 000 ms left.
            long rem = last + n.delayMs() - now;
            if (rem > 0L) { remaining[0] = rem; line[0] = "Reviens dans " + duration(rem); return 1; }
        }
        line[0] = "\u2726 Cadeau a recuperer \u2726";
        return 0;
    }

    /** Raison du verrou, ou null si le joueur peut. */
    static String blocked(GiftNpc n, ServerPlayer p) {
        if (n.cond == 1) {
            GradeLoader gl = Ranks.getGradeLoader();
            // An unknown grade, or no grade loader, locks the NPC for everyone.
            int need = gl == null ? -1 : gl.getGradeIndexById(n.condValue);
            if (need < 0) return "Indisponible pour l'instant";   // grade inconnu
            PlayerRankData d = Ranks.getDatabase() == null
                    ? null : Ranks.getDatabase().get(p.getUUID());
            // A player without rank data counts as grade index 0.
            int have = d == null ? 0 : d.getGradeIndex();
            if (have < need) {
                GradeDefinition g = gl.getGrade(need);
                return "Reserve des le grade " + (g == null ? n.condValue : g.displayName());
            }
        } else if (n.cond == 2) {
            // An empty permission node locks the NPC for everyone.
            if (n.condValue.isEmpty()
                    || !RanksPermissionHandler.grants(p, n.condValue)) {
                return "Reserve a certains joueurs";
            }
        }
        return null;
    }

    /** Duree compacte. */
    public static String duration(long ms) { return NpcPackets.duration(ms); }

    static NpcPackets.View view(GiftNpc n, ServerPlayer p, long now) {
        long[] rem = new long[1];
        String[] line = new String[1];
        byte st = state(n, p, now, rem, line);
        return new NpcPackets.View(n.id, n.name, (byte) GiftNpc.lookOrDefault(n.look), n.face,
                n.x, n.y, n.z, n.yaw, st, rem[0], line[0]);
    }

    /** Pousse la liste visible (sa dimension) d'un joueur. Appelee a la connexion
     *  et a chaque changement de monde. */
    public static void sync(ServerPlayer p) {
        // Nothing is sent unless the registry loaded successfully, so an unreadable file shows no
        // NPCs.
        if (p == null || p.connection == null || !GiftNpcRegistry.ready()) return;
        String dim = p.level().dimension().location().toString();
        long now = System.currentTimeMillis();
        List<NpcPackets.View> l = new ArrayList<>();
        for (GiftNpc n : GiftNpcRegistry.all()) {
            if (dim.equals(n.dim)) l.add(view(n, p, now));
        }
        send(p, new NpcPackets.Sync(dim, l));
    }

    /** Resynchronise les joueurs d'une dimension (null = tous). */
    static void syncDim(String dim) {
        MinecraftServer srv = GiftNpcRegistry.server();
        if (srv == null) return;
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            if (dim == null || dim.equals(p.level().dimension().location().toString())) {
                sync(p);
            }
        }
    }

    /** Envoi NeoForge vers un joueur (ignore fakeplayers / session fermee). */
    static void send(ServerPlayer p, CustomPacketPayload m) {
        if (p != null && p.connection != null && !(p instanceof FakePlayer)) {
            PacketDistributor.sendToPlayer(p, m);
        }
    }

    /** Meme dimension et a moins de REACH blocs du PNJ. */
    static boolean near(ServerPlayer p, GiftNpc n) {
        if (!p.level().dimension().location().toString().equals(n.dim)) return false;
        // Compared squared: REACH 8 means at most 64.
        return p.distanceToSqr(n.x, n.y, n.z) <= REACH * REACH;
    }

    // ===== Ouverture ==========================================================

    static void open(ServerPlayer p, String id) {
        GiftNpc n = GiftNpcRegistry.byId(id);
        if (n == null || !GiftNpcRegistry.ready()) return;
        if (!near(p, n)) { bar(p, "Approche-toi de " + n.name + "."); return; }
        window(p, n);
    }

    /** Envoie la fenetre du PNJ au joueur. */
    static void window(ServerPlayer p, GiftNpc n) {
        long now = System.currentTimeMillis();
        long[] rem = new long[1];
        String[] line = new String[1];
        byte st = state(n, p, now, rem, line);
        // L'etat du cadeau remplace le rythme quand quelque chose l'explique.
        String hint = switch (st) {
            // States that explain the gift show their line. Claimable, waiting and kept-aside
            // states show the rhythm instead.
            case 2, 3, 5, 6 -> line[0];
            default -> cap(n.rhythm());
        };
        // Un don unique n'a pas de periode.
        long period = n.unit == 3 ? 0L : n.delayMs();
        send(p, new NpcPackets.Window(n.id, n.name, (byte) GiftNpc.lookOrDefault(n.look),
                say(n, p), n.items, st, rem[0], period, hint,
                n.aside.getOrDefault(p.getUUID(), List.of())));
    }

    /** Met la premiere lettre en majuscule. */
    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Phrase du PNJ : {joueur} remplace par le nom du joueur. */
    static String say(GiftNpc n, ServerPlayer p) {
        return n.message.replace("{joueur}", p.getGameProfile().getName());
    }

    // ===== Le cadeau ==========================================================

    /** Remet le cadeau au joueur apres revalidation cote serveur. Retourne le nombre de
     *  piles donnees (0 = refus, raison donnee en barre d'action). */
    public static int claim(ServerPlayer p, String id) {
        GiftNpc n = GiftNpcRegistry.byId(id);
        if (n == null || !GiftNpcRegistry.ready()) return 0;
        if (!near(p, n)) { bar(p, "Approche-toi de " + n.name + "."); return 0; }
        long now = System.currentTimeMillis();
        long[] rem = new long[1];
        String[] line = new String[1];
        byte st = state(n, p, now, rem, line);
        // The client's view is not relied on: the state is recomputed here, and any refusal
        // resends the window.
        if (st != 0) {
            if (st == 1 && n.global) bar(p, "Quelqu'un est passe avant toi. " + line[0] + ".");
            else bar(p, line[0]);
            window(p, n); return 0;   // resynchronise le client
        }
        UUID who = p.getUUID();
        // The claim is recorded before the items are handed and saved right after, so after a
        // crash the gift cannot be claimed again.
        n.claims.put(who, now);
        if (n.global) {
            n.globalAt = now;
            n.globalBy = who;
        }
        n.total++;                         // compteur total de dons

        // Surplus : garde de cote ou pose au sol.
        List<ItemStack> kept = new ArrayList<>();
        int dropped = hand(p, n, n.items, kept);
        if (!kept.isEmpty()) {
            List<ItemStack> l = n.aside.computeIfAbsent(who, k -> new ArrayList<>());
            for (ItemStack s : kept) {
                // At most 36 stacks are kept aside per player and NPC. Further stacks are dropped
                // at the player's feet and counted as dropped.
                if (l.size() < 36) l.add(s);
                else { p.drop(s, false); dropped++; }   // reserve elle aussi pleine
            }
        }
        String what = "don : " + GiftNpc.summary(n.items)
                + (kept.isEmpty() ? "" : " (" + kept.size() + " garde(s) de cote)")
                + (dropped > 0 ? " (" + dropped + " pose(s) au sol)" : "");
        n.log(now, who, p.getGameProfile().getName(), what);
        GiftNpcRegistry.saveNow();         // le cadeau survit a un crash
        Ranks.LOGGER.info("[pnj] {} -> {} : {}", n.name, p.getGameProfile().getName(), what);

        // Geste visible autour du PNJ ; le message en chat ne va qu'au beneficiaire.
        gesture(p, n);
        p.sendSystemMessage(Component.literal(n.name + " : ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(say(n, p)).withStyle(ChatFormatting.WHITE)));
        if (!kept.isEmpty()) {
            bar(p, "Sac plein : " + kept.size() + " objet(s) garde(s) chez " + n.name + ".");
        } else if (dropped > 0) {
            bar(p, "Sac plein : " + dropped + " objet(s) pose(s) a tes pieds.");
        }
        // Un global publie son verrou a tous de la dimension, sinon seul le beneficiaire.
        if (n.global) syncDim(n.dim); else sync(p);
        // The number of stacks in the gift, not how many actually reached the inventory.
        return n.items.size();
    }

    /** Remet des copies des objets (les modeles restent intacts) ; ce qui ne rentre
     *  pas est garde de cote ou pose au sol. Retourne le nombre de piles posees. */
    private static int hand(ServerPlayer p, GiftNpc n,
                                   List<ItemStack> stacks, List<ItemStack> kept) {
        int dropped = 0;
        for (ItemStack tpl : stacks) {
            // A copy is handed so the NPC's template stacks keep their counts.
            ItemStack c = tpl.copy();
            insert(p, c);
            if (c.isEmpty()) continue;
            if (n.keepAside) kept.add(c);
            else { p.drop(c, false); dropped++; }
        }
        p.inventoryMenu.broadcastChanges();
        return dropped;
    }

    /** Depose un stack dans l'inventaire joueur : piles existantes d'abord, puis cases
     *  libres. Le reste eventuel demeure dans {@code c}. */
    static void insert(ServerPlayer p, ItemStack c) {

        Inventory inv = p.getInventory();
        // The guard caps the loop at 64 passes so it always ends.
        for (int guard = 0; !c.isEmpty() && guard < 64; guard++) {
            int slot = inv.getSlotWithRemainingSpace(c);
            if (slot < 0) slot = inv.getFreeSlot();
            if (slot < 0) break;
            ItemStack cur = inv.getItem(slot);
            if (cur.isEmpty()) {
                int n = Math.min(c.getCount(), c.getMaxStackSize());
                inv.setItem(slot, c.copyWithCount(n));
                c.shrink(n);
            } else {
                int n = Math.min(c.getCount(), Math.min(cur.getMaxStackSize(),
                        inv.getMaxStackSize(cur)) - cur.getCount());
                // A slot with no room ends the loop, and the rest stays in c for the caller.
                if (n <= 0) break;
                cur.grow(n);
                c.shrink(n);
            }
        }
        inv.setChanged();
    }

    /** Rend au joueur les objets gardes de cote ; ce qui ne rentre pas reste garde.
     *  Retourne le nombre de piles reprises. */
    public static int takeAside(ServerPlayer p, String id) {
        GiftNpc n = GiftNpcRegistry.byId(id);
        if (n == null || !GiftNpcRegistry.ready()) return 0;
        if (!near(p, n)) { bar(p, "Approche-toi de " + n.name + "."); return 0; }
        // The list is removed first and only the remainder is put back, so items that fit are
        // never still listed as kept.
        List<ItemStack> l = n.aside.remove(p.getUUID());
        if (l == null || l.isEmpty()) { window(p, n); return 0; }
        List<ItemStack> left = new ArrayList<>();
        List<ItemStack> taken = new ArrayList<>();
        for (ItemStack s : l) {
            int before = s.getCount();
            ItemStack c = s.copy();
            insert(p, c);
            // Only the part that moved is logged. A stack of 16 with room for 10 records 10 taken
            // and keeps 6 aside.
            if (c.getCount() < before) taken.add(s.copyWithCount(before - c.getCount()));
            if (!c.isEmpty()) left.add(c);   // sac encore plein : le solde attend
        }
        if (!left.isEmpty()) n.aside.put(p.getUUID(), left);
        p.inventoryMenu.broadcastChanges();
        if (!taken.isEmpty()) {
            n.log(System.currentTimeMillis(), p.getUUID(), p.getGameProfile().getName(),
                    "repris : " + GiftNpc.summary(taken));
            GiftNpcRegistry.saveNow();
        }
        if (!left.isEmpty()) {
            bar(p, "Encore " + left.size() + " objet(s) chez " + n.name + " : fais de la place.");
        }
        sync(p);           // met a jour l'etat affiche
        window(p, n);      // et la fenetre aussi
        return taken.size();
    }

    // ===== Feedback ===========================================================

    /** Envoie le geste de don (premier objet non vide du lot et phrase du PNJ) aux
     *  joueurs proches du PNJ. */
    private static void gesture(ServerPlayer p, GiftNpc n) {
        ItemStack shown = ItemStack.EMPTY;
        // The first non-empty item is shown as a single item. If there is none, an empty stack is
        // sent.
        for (ItemStack s : n.items) if (!s.isEmpty()) { shown = s.copyWithCount(1); break; }
        NpcPackets.Give g = new NpcPackets.Give(n.id, p.getUUID(), shown, say(n, p));
        for (ServerPlayer o : ((ServerLevel) p.level()).players()) {
            // Compared squared: FX_RANGE 48 means at most 2304.
            if (o.distanceToSqr(n.x, n.y, n.z) <= FX_RANGE * FX_RANGE) send(o, g);
        }
    }

    /** Message en barre d'action. */
    static void bar(ServerPlayer p, String s) {
        // Null or empty messages are skipped, so state lines can be passed without checking.
        if (s == null || s.isEmpty()) return;
        p.displayClientMessage(Component.literal(s).withStyle(ChatFormatting.YELLOW), true);
    }

}
