package com.solvinix.client.companion.interact;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.companion.CompanionBehavior;
import com.solvinix.client.companion.CompanionBondView;
import com.solvinix.client.companion.CompanionBrain;
import com.solvinix.client.companion.CompanionWorld;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Pont monde → IA du compagnon : lit le monde rendu chaque tick et déclenche
 * les réactions — pluie, lit du propriétaire, coup reçu, minage, et bref émoi
 * face à une mort proche pendant un combat. Tout reste côté client, sans paquet.
 */
public final class CompanionReactions {
    private CompanionReactions() {}

    // État par joueur observé : front montant du hurtTime, dernière frappe
    // d'entité (ou coup dans le vide), prochain relevé de swing, série de
    // relevés sur le même bloc (lastBlock), dernier tick où le joueur a été vu.
    private static final class Sig {
        int prevHurt, streak;
        /**
         * lastSwing starts near -2^62 so that `now - lastSwing < 30` is false before the first
         * hit, and the subtraction cannot overflow for a non-negative game time.
         */
        long lastSwing = -(1L << 62), nextProbe, seen, lastBlock = Long.MIN_VALUE;
    }

    private static final Map<UUID, Sig> SIGS = new HashMap<>();
    /**
     * Ring of the last 16 entity ids already cheered. The oldest entry is overwritten once it is
     * full. 0 marks an empty slot.
     */
    private static final int[] CHEERED = new int[16];
    private static int cheeredAt;
    /**
     * Scratch position reused on every rain probe. It holds no meaning between calls.
     */
    private static final BlockPos.MutableBlockPos MPOS = new BlockPos.MutableBlockPos();

    // Durée des réactions : minage, coup reçu, mort proche.
    private static final int DIG_TICKS = 50, HIDE_TICKS = 90, CHEER_TICKS = 80;

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) return;
        long now = level.getGameTime();
        boolean combat = false;
        for (CompanionBrain b : CompanionWorld.brains()) {
            Player p = CompanionWorld.ownerOf(b);
            if (p == null) continue;
            CompanionBehavior ai = b.ai;
            applyOrder(b, ai);
            ai.ownerSneak = p.isCrouching();
            boolean sleeping = p.isSleeping();
            // The bed fields are only rewritten while the owner sleeps. Otherwise they keep their
            // last values.
            if (sleeping) sleeping = bedFoot(p, ai); // endormi sans lit résolu = pas de chevet
            ai.ownerSleeping = sleeping;
            // Pluie : sondée tous les 100 ticks, décalée par compagnon, et une
            // fois sur quatre seulement déclenche la réaction.
            if ((now + b.seed) % 100L == 0 && !b.away && !b.hidden) {
                MPOS.set(b.x, b.y + b.wh + 0.2, b.z);
                if (level.isRainingAt(MPOS) && ((now / 100 + b.seed) & 3) == 0) {
                    ai.react(4, 0, 0, 0);
                }
            }
        }

        for (Player p : level.players()) {
            // Spectators and players without companions never get a Sig, which keeps SIGS bounded.
            if (p.isSpectator() || !hasBrains(p.getUUID())) continue;
            Sig s = SIGS.computeIfAbsent(p.getUUID(), k -> new Sig());
            s.seen = now;
            // Coup reçu : front montant du hurtTime, ignoré si le joueur meurt.
            if (p.hurtTime > 0 && s.prevHurt == 0 && !p.isDeadOrDying()) {
                fire(p.getUUID(), 2, p.getX(), p.getZ(), HIDE_TICKS);
            }
            s.prevHurt = p.hurtTime;
            // Bras levé : relevé de la cible (entité, bloc ou vide).
            if (p.swinging && now >= s.nextProbe) probeSwing(mc, p, s, now);
            else if (!p.swinging) s.streak = 0;
            // Combat lasts 30 ticks after the last strike by any tracked player.
            if (now - s.lastSwing < 30) combat = true;
        }
        // Mort proche d'une entité pendant un combat → émoi chez le joueur
        // combattant le plus proche (une seule fois par entité).
        if (combat) for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity le) || e instanceof Player) continue;
            // deathTime 1 or 2 catches only the start of the death animation. With CHEERED, this
            // gives one cheer per entity.
            if (le.deathTime < 1 || le.deathTime > 2 || cheered(e.getId())) continue;
            Player best = null;
            // 64 is a squared distance, so only fighters within 8 blocks are credited.
            double bd = 64.0;
            for (Player p : level.players()) {
                Sig s = SIGS.get(p.getUUID());
                if (s == null || now - s.lastSwing >= 30) continue;
                double d = p.distanceToSqr(e);
                if (d < bd) { bd = d; best = p; }
            }
            if (best == null) continue;
            CHEERED[cheeredAt] = e.getId();
            cheeredAt = (cheeredAt + 1) % CHEERED.length;
            fire(best.getUUID(), 3, e.getX(), e.getZ(), CHEER_TICKS);
        }
        // Every 200 ticks, drop players not seen for more than 200 ticks.
        if (now % 200 == 0) SIGS.entrySet().removeIf(en -> now - en.getValue().seen > 200);
    }

    // Échantillonne la cible d'un swing : entité (→ combat), sinon bloc en
    // regard — pour un autre joueur, deux relevés de suite sur le même bloc
    // valent minage ; pour le joueur local, l'état de minage réel (isDestroying).
    // Un coup dans le vide compte comme une frappe.
    private static void probeSwing(Minecraft mc, Player p, Sig s, long now) {
        // Set before any return, so a probe with any result still waits 4 ticks.
        s.nextProbe = now + 4;
        Vec3 eye = p.getEyePosition(1), view = p.getViewVector(1);
        double er = p.entityInteractionRange();
        Vec3 end = eye.add(view.x * er, view.y * er, view.z * er);
        // The box follows the whole view ray and is inflated by 1 so that hitboxes touching the
        // ray are tested. Players are never valid targets.
        AABB box = p.getBoundingBox().expandTowards(view.scale(er)).inflate(1.0);
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(p, eye, end, box,
                e -> e instanceof LivingEntity && !e.isSpectator() && e.isPickable() && !(e instanceof Player),
                er * er);
        if (eh != null) { s.lastSwing = now; s.streak = 0; return; }
        HitResult hr = p.pick(p.blockInteractionRange(), 1.0f, false);
        if (hr instanceof BlockHitResult bh && hr.getType() == HitResult.Type.BLOCK) {
            BlockPos bp = bh.getBlockPos();
            long key = bp.asLong();
            boolean mining;
            // For the local player, only the real destroy state counts. gameMode can be null.
            if (p == mc.player) mining = mc.gameMode != null && mc.gameMode.isDestroying();
            else mining = key == s.lastBlock && ++s.streak >= 1;
            // The streak is reset before lastBlock is updated, so the comparison above sees the
            // previous block.
            if (key != s.lastBlock) s.streak = 0;
            s.lastBlock = key;
            // The reaction is centred on the middle of the block (+0.5).
            if (mining) fire(p.getUUID(), 1, bp.getX() + 0.5, bp.getZ() + 0.5, DIG_TICKS);
        } else {
            // A swing that hits neither an entity nor a block still counts as a strike for the
            // combat window.
            s.lastSwing = now; // coup de poing dans le vide
            s.streak = 0;
        }
    }

    private static void applyOrder(CompanionBrain b, CompanionBehavior ai) {
        int o = CompanionBondView.order(b.owner, b.slot);
        if (o == 1) {
            double[] st = ClientBondState.stays(b.owner);
            // Three doubles per slot. Slot 2 reads indices 6, 7 and 8, so it needs a length above
            // 8.
            if (st != null && b.slot >= 0 && b.slot * 3 + 2 < st.length) {
                ai.stayX = st[b.slot * 3]; ai.stayY = st[b.slot * 3 + 1]; ai.stayZ = st[b.slot * 3 + 2];
            } else o = 0; // position de garde pas encore reçue
        }
        ai.order = o;
    }

    // Chevet : place au pied du lit (sens opposé à l'orientation du lit).
    // false si pas de lit résolu.
    private static boolean bedFoot(Player p, CompanionBehavior ai) {
        Optional<BlockPos> pos = p.getSleepingPos();
        if (pos.isEmpty()) return false;
        Direction dir = p.getBedOrientation();
        if (dir == null) return false;
        BlockPos head = pos.get();
        // The companion stands one block from the head, opposite the bed orientation. Facing east
        // (stepX = 1) with the head at x = 10 gives bedX = 10.5 - 1 = 9.5.
        ai.bedDx = -dir.getStepX();
        ai.bedDz = -dir.getStepZ();
        ai.bedX = head.getX() + 0.5 + ai.bedDx;
        ai.bedZ = head.getZ() + 0.5 + ai.bedDz;
        return true;
    }

    // Ne suivre que les joueurs ayant des compagnons : la table reste bornée.
    private static boolean hasBrains(UUID owner) {
        List<String> ids = ClientRankData.getPlayerCompanions(owner);
        return ids != null && !ids.isEmpty();
    }

    private static boolean cheered(int id) {
        // Id 0 never counts as cheered, because empty slots hold 0.
        for (int c : CHEERED) if (c == id) return id != 0;
        return false;
    }

    private static void fire(UUID owner, int kind, double px, double pz, int ticks) {
        for (CompanionBrain b : CompanionWorld.brains()) {
            // Away or hidden companions get no reaction.
            if (owner.equals(b.owner) && !b.away && !b.hidden)
                b.ai.react(kind, px, pz, ticks);
        }
    }

    // Remise à zéro de l'état observé (joueurs suivis et entités déjà fêtées).
    public static void clear() {
        SIGS.clear();
        Arrays.fill(CHEERED, 0);
        // The write index is reset too, so refilling starts from slot 0.
        cheeredAt = 0;
    }
}
