package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.CommunityGoal;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StatType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Objectifs globaux de communauté. Évalue chaque {@link CommunityGoal} :
 * <ul>
 *   <li>agrégats de stats : somme des PROGRÈS depuis la création de l'objectif ;</li>
 *   <li>{@code EVENT_COUNT} : compteur alimenté par {@link #onHappeningCompleted} ;</li>
 *   <li>paliers atteints → annonce in-game (log + toast) ;</li>
 *   <li>cible atteinte → objectif accompli une fois (contributeurs récompensés via
 *       {@link EventRewards#grantAll}) ;</li>
 *   <li>échéance sans accomplissement → terminé, annoncé avec son % final.</li>
 * </ul>
 */
public final class GoalEngine {

    private GoalEngine() {}

    public static void recompute(MinecraftServer server) {
        EventRegistry reg = Ranks.getEvents();
        RanksDatabase db = Ranks.getDatabase();
        // An empty goal list returns before any profile is loaded.
        if (reg == null || db == null || reg.goals().isEmpty()) return;
        long now = System.currentTimeMillis();
        // loadAllProfiles runs at most once per pass, and only if an aggregate goal is still open.
        List<PlayerRankData> profiles = null; // charges a la demande, une seule fois
        for (CommunityGoal g : reg.goals()) {
            if (g.completed) continue;
            switch (g.metric) {
                case STAT_SUM, VOTE_TARGET, REPUTATION_TOTAL -> {
                    if (profiles == null) profiles = db.loadAllProfiles();
                    computeAggregate(g, profiles);
                }
                // This only copies the counter. onHappeningCompleted does not recompute, so a new
                // count shows up on the next pass.
                case EVENT_COUNT -> g.current = g.eventCounter;   // incrémenté par onHappeningCompleted
            }
            // Marked dirty for every open goal, because computeAggregate can add baselines even
            // when current is unchanged.
            reg.markDirty();
            // Milestones below 100% are checked before completion, so one pass can announce a 50%
            // milestone and then the completion.
            checkMilestones(server, g);
            // A target of 0 or less never completes here; such a goal only ends at its deadline.
            // continue skips the deadline check for a goal that has just completed.
            if (g.target > 0 && g.current >= g.target) { complete(server, g, true); continue; }
            if (now >= g.endAt) {
                // Set directly instead of through complete(), so milestones at 100% and above
                // grant nothing when the deadline passes.
                g.completed = true; // échéance atteinte sans cible : objectif terminé non accompli
                announce(server, "⏳ L'objectif communautaire « " + g.title + " » s'est termine a "
                        + g.percent() + "% (" + g.current + "/" + g.target + ").", false,
                        "Objectif termine : " + g.title, g.percent() + " % atteints ("
                        + g.current + "/" + g.target + ")");
            }
        }
    }

    /** Agrégat stat/vote/réputation : somme des progrès depuis le baseline. */
    private static void computeAggregate(CommunityGoal g, List<PlayerRankData> profiles) {
        long total = 0;
        // Rebuilt on every pass with only the players who show positive progress; milestone
        // rewards go to this list.
        g.contributors.clear();
        for (PlayerRankData d : profiles) {
            long val;
            if (g.metric == CommunityGoal.Metric.REPUTATION_TOTAL) {
                // Uses the absolute value. A negative reputation lowers the total but leaves the
                // player out of contributors.
                val = d.getValidatorReputation(); // pas de baseline pour la réputation
            } else {
                StatType st = g.metric == CommunityGoal.Metric.VOTE_TARGET ? StatType.VOTES : g.stat;
                // A STAT_SUM goal without a stat skips every player and stays at 0.
                if (st == null) continue;
                long cur = d.getStat(st);
                // base posée au 1er recompute qui voit le joueur : l'historique ne compte pas
                Long base = g.baseline.get(d.getPlayerUuid());
                // A player seen for the first time contributes 0 on that pass. A stat of 50 sets
                // the base to 50, and a later 80 gives 30.
                if (base == null) { base = cur; g.baseline.put(d.getPlayerUuid(), base); }
                // A stat that falls below its base counts as 0, not as a negative value.
                val = Math.max(0, cur - base);
            }
            if (val > 0) g.contributors.put(d.getPlayerUuid(), val);
            total += val;
        }
        g.current = total;
    }

    private static void checkMilestones(MinecraftServer server, CommunityGoal g) {
        int pct = g.percent();
        for (CommunityGoal.Milestone m : g.milestones) {
            // The reached flag makes each milestone fire once; milestones at 100% or more are left
            // to complete().
            if (m.reached || m.pct >= 100 || pct < m.pct) continue; // 100% = accomplissement
            m.reached = true;
            announce(server, "🎯 Objectif « " + g.title + " » : palier " + m.pct + "% atteint ! "
                    + (m.reward.isEmpty() ? "" : "(recompense : " + m.reward.label() + ")"),
                    true, "Palier " + m.pct + " % : " + g.title,
                    m.reward.isEmpty() ? "Objectif communautaire" : "Recompense pour les contributeurs");
            if (!m.reward.isEmpty()) EventRewards.grantAll(server, g.contributors.keySet(),
                    m.reward, "palier " + m.pct + "% de « " + g.title + " »", g.id.toString());
        }
    }

    private static void complete(MinecraftServer server, CommunityGoal g, boolean success) {
        if (g.completed) return;
        g.completed = true;
        // les paliers ≥100% : leur récompense va aux contributeurs
        for (CommunityGoal.Milestone m : g.milestones) {
            if (m.pct >= 100 && !m.reward.isEmpty())
                EventRewards.grantAll(server, g.contributors.keySet(), m.reward,
                        "objectif « " + g.title + " » accompli", g.id.toString());
            // Every milestone ends up reached, including lower ones never announced, so they will
            // not fire later.
            m.reached = true;
        }
        announce(server, "🎉 Objectif communautaire ACCOMPLI : « " + g.title + " » ("
                + g.current + "/" + g.target + ") — bravo a toute la communaute !",
                true, "Objectif accompli : " + g.title,
                g.current + "/" + g.target + " · bravo a toute la communaute !");
    }

    /** Appelé à la fin d'un HAPPENING : compteurs EVENT_COUNT. */
    public static void onHappeningCompleted() {
        EventRegistry reg = Ranks.getEvents();
        if (reg == null) return;
        long now = System.currentTimeMillis();
        for (CommunityGoal g : reg.goals()) {
            // Only open EVENT_COUNT goals that are active at this moment count the happening.
            if (g.completed || g.metric != CommunityGoal.Metric.EVENT_COUNT || !g.isActiveAt(now))
                continue;
            g.eventCounter++;
            reg.markDirty();
        }
    }

    /** Annonce in-game : ligne du log + toast pour tous les joueurs. */
    private static void announce(MinecraftServer server, String msg, boolean good,
                                 String title, String line) {
        RanksPopups.logAll(server, Component.literal("[Evenements] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(msg).withStyle(good ? ChatFormatting.GREEN : ChatFormatting.GRAY)));
        RanksPopups.toastAll(server, RanksPopups.Toast.of(
                RanksPopups.itemIcon(good ? "minecraft:beacon" : "minecraft:clock"),
                Component.literal(title).withStyle(s -> s.withColor(good ? 0xB8F5B8 : 0xEEF1F6)),
                Component.literal(line).withStyle(s -> s.withColor(0xAAB3C2)),
                good ? 0x6FE36F : 0xAAB3C2).ticks(140));
    }
}
