package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.network.FxBurstPacket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Hook de mort : quand un joueur tue une entité, une rafale kill-FX est envoyée
 * sur place, selon le style de kill et les réglages de particules du tueur.
 */
@EventBusSubscriber(modid = "ranks")
public final class KillFxHook {

    private KillFxHook() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) return;
        // getEntity is the responsible entity, so a kill by a player's projectile also counts.
        // Killing oneself gives no burst.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || killer == victim) return;
        if (!(victim.level() instanceof ServerLevel level)) return;

        PlayerRankData d = Ranks.getDatabase() != null
                ? Ranks.getDatabase().get(killer.getUUID()) : null;
        // There is no burst when the killer has no profile, has particles turned off, or chose the
        // "none" style.
        if (d == null || !d.isParticlesEnabled() || "none".equals(d.getKillStyle())) return;

        // Catégorie : 0 = monstre, 1 = autre créature, 2 = joueur (nom transmis).
        int kind; String name = "";
        if (victim instanceof Player) {
            kind = 2;
            name = victim.getName().getString();
        } else {
            MobCategory cat = victim.getType().getCategory();
            if (cat == MobCategory.MISC) return;            // MISC : pas de FX
            kind = cat == MobCategory.MONSTER ? 0 : 1;
        }
        // Height in tenths, capped at 63 so it fits six bits above the two kind bits. A 1.8-tall
        // player gives 18, so param = 2 | 18 << 2 = 74.
        int size = Math.min(63, Math.round(victim.getBbHeight() * 10f)); // encodé dans le param
        int param = kind | (size << 2);

        // Couleur = celle de l'AURA du joueur si définie, sinon celle du grade.
        int color = d.getAuraColor() >= 0
                ? d.getAuraColor()
                : Ranks.getGradeLoader().getGrade(d.getGradeIndex()).color();
        FxBurstPacket.sendAt(level, victim.getX(), victim.getY(), victim.getZ(),
                "kill", color, name, param, killer.getUUID());
    }
}
