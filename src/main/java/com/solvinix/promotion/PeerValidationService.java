package com.solvinix.promotion;

import com.solvinix.Ranks;
import com.solvinix.config.GradeLoader;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.Belvedere;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Reputation;
import com.solvinix.data.VipPerks;
import com.solvinix.events.BelvedereService;
import com.solvinix.network.SyncValidationInfoPacket;
import com.solvinix.social.RestLantern;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Validation d'objectifs de promotion par la communauté.
 *
 * Modèle :
 *   - Le joueur soumet son objectif là où il l'a accompli (dimension + position).
 *   - Un joueur éligible (écart de phase autorisé) se déplace pour aller le voir sur place
 *     puis vote OUI/NON.
 *   - Bilan :
 *       approvals  ≥ quorum          → validé
 *       rejections ≥ reject-threshold → rejeté
 *   - Budget quotidien de points de validation, coût selon l'écart de phase.
 *   - Anti-réciprocité par paire (voteur → cible).
 *   - Rangs staff exemptés de tous les gates.
 *   - Rollback objectif → malus de réputation et validations acceptées décrémentées pour tous
 *     les votants d'origine.
 *   - Récompense vote conforme : +N réputation (voters == gagnants du verdict).
 */
public class PeerValidationService {

    /** Écart de phase minimum entre le validateur et la cible (0 = désactivé).
     *  Si 0, c'est {@code max-phases-below} qui borne les votes vers le bas. */
    public static int getMinPhaseDiff()        { return Ranks.getConfig().getPeerValidationMinPhaseDiff(); }

    /** Quorum d'approbations pour valider un objectif. */
    public static int getQuorum()              { return Ranks.getConfig().getPeerValidationQuorum(); }

    /** Quorum de rejets pour rejeter une soumission. */
    public static int getRejectThreshold() {
        return Ranks.getConfig().getPeerValidationRejectThreshold();
    }

    /** Rayon de présence (blocs) pour pouvoir voter. */
    public static double getPresenceRadius()   { return Ranks.getConfig().getPeerValidationPresenceRadius(); }


    /** Fenêtre anti-réciprocité en ms. */
    public static long getReciprocityWindowMs() { return Ranks.getConfig().getPeerValidationReciprocityWindowMs(); }

    /** Quota quotidien de votes par joueur. */
    public static int getDailyVoteQuota()      { return Ranks.getConfig().getPeerValidationDailyVoteQuota(); }

    /** Réputation minimum du validateur pour pouvoir voter. */
    public static int getReputationThreshold() { return Ranks.getConfig().getPeerValidationReputationThreshold(); }

    /** Malus de réputation par vote infirmé. */
    public static int getReputationPenalty()   { return Ranks.getConfig().getPeerValidationReputationPenalty(); }

    // ─── Budget quotidien dynamique ──────────────────────────────────────────

    /**
     * Points de validation quotidiens gagnés, calcul PUR (config + réputation +
     * phase). Le VIP est appliqué en plus dans {@link #dailyBudget(PlayerRankData)}.
     */
    public static int dailyBudget(int reputation, int validatorPhase) {
        RanksConfig c = Ranks.getConfig();
        // The maximum is taken before dividing, so the bonus is (reputation - threshold) /
        // reputation-point-div, floored at 0 and then capped at 8. For example, with reputation
        // 50, threshold 10 and div 5, 40 / 5 = 8. The divisor must not be 0.
        int repBonus   = Math.min(8, Math.max(0, reputation - getReputationThreshold())
                / c.getPeerValidationReputationPointDiv());
        int phaseBonus = Math.max(0, validatorPhase) / c.getPeerValidationPhasePointDiv();
        return c.getPeerValidationDailyPointsBase() + repBonus + phaseBonus;
    }

    /** Budget quotidien d'un joueur, VIP inclus (plafonné par daily-points-max). */
    public static int dailyBudget(PlayerRankData validator) {
        GradeLoader loader = Ranks.getGradeLoader();
        int phase = loader != null ? phaseOf(loader, validator.getGradeIndex()) : 0;
        // Reputation counts twice here: once through repBonus and again as its tier index. The VIP
        // bonus is added on top of both.
        int budget = dailyBudget(validator.getValidatorReputation(), phase)
                + VipPerks.validationPointsBonus(validator.getVipTier())
                + Reputation.tierIndex(validator.getValidatorReputation());
        // Plafond : daily-points-max (config).
        return Math.min(Ranks.getConfig().getPeerValidationDailyPointsMax(), budget);
    }

    /** Quota quotidien de likes d'un joueur : config + VIP + palier de réputation (≤ 0 renvoyé tel quel). */
    public static int dailyLikeQuota(PlayerRankData data) {
        int base = Ranks.getConfig().getPeerValidationDailyLikeQuota();
        // A base of 0 or below is returned as is, without bonuses, so a disabled quota stays
        // disabled.
        if (base <= 0) return base;
        return base + VipPerks.dailyLikeBonus(data.getVipTier())
                + Reputation.tierIndex(data.getValidatorReputation());
    }

    /** Malus de réputation avec filet VIP : un VIP protégé ne passe jamais sous le seuil. */
    public static void penalizeWithVipFloor(PlayerRankData data, int amount) {
        data.penalizeReputation(amount);
        // The floor is checked after the penalty. A protected VIP therefore ends at the threshold
        // even if they were already below it before this call.
        if (VipPerks.protectsReputationFloor(data.getVipTier())
                && data.getValidatorReputation() < getReputationThreshold()) {
            data.setValidatorReputation(getReputationThreshold());
        }
    }

    /**
     * Coût en points d'un vote selon l'écart de phase validateur-cible.
     */
    public static int voteCost(int validatorPhase, int targetPhase) {
        RanksConfig c = Ranks.getConfig();
        // A positive gap means the validator is above the target. The checks run from the widest
        // gap down, so cost-far-gap must be at least cost-mid-gap for the mid tier to be
        // reachable. For example, with far gap 3 and mid gap 1: gap 4 costs far, gap 1 costs mid,
        // gap 0 costs near, and gap -1 costs above-mid unless above-far-gap is 1.
        int gap = validatorPhase - targetPhase;
        if (gap >= c.getPeerValidationCostFarGap()) return c.getPeerValidationCostFar();
        if (gap >= c.getPeerValidationCostMidGap()) return c.getPeerValidationCostMid();
        if (gap >= 0)                               return c.getPeerValidationCostNear();
        int below = -gap;
        if (below >= c.getPeerValidationCostAboveFarGap()) return c.getPeerValidationCostAboveFar();
        return c.getPeerValidationCostAboveMid();
    }

    /**
     * Écart de phase autorisé : si min-phase-diff > 0, le validateur doit être au moins
     * autant de phases au-dessus ; sinon la cible peut le dépasser d'au plus max-phases-below.
     */
    public static boolean phaseGapAllows(int validatorPhase, int targetPhase) {
        RanksConfig c = Ranks.getConfig();
        int gap = validatorPhase - targetPhase;
        int minDiff = c.getPeerValidationMinPhaseDiff();
        // When min-phase-diff is set, max-phases-below is ignored entirely.
        if (minDiff > 0) return gap >= minDiff;
        // A target at the validator's phase or below always passes. With max-phases-below 1, a
        // phase-2 validator may vote on phase 3 but not on phase 4.
        return targetPhase - validatorPhase <= c.getPeerValidationMaxPhasesBelow();
    }

    // ─── Résultats ───────────────────────────────────────────────────────────

    public enum Result {
        // Vote
        OK_PROGRESS,          // vote enregistré, approbations < quorum
        OK_COMPLETE,          // vote enregistré, objectif validé (quorum atteint)
        OK_REJECT_PROGRESS,   // vote de rejet enregistré, rejections < reject-threshold
        OK_REJECTED,          // vote de rejet, soumission rejetée (threshold atteint)
        // Soumission
        SUBMITTED,            // soumission enregistrée
        UNSUBMITTED,          // soumission retirée, points dépensés sur CETTE soumission remboursés
        NOT_SUBMITTED,        // aucune soumission à retirer
        // Erreurs de vote
        ALREADY_VOTED,
        TOO_FAR,              // trop loin de la zone de soumission
        WRONG_DIMENSION,      // pas dans la dimension de la soumission
        REPUTATION_TOO_LOW,
        QUOTA_EXCEEDED,       // budget quotidien de points insuffisant
        RECIPROCITY,          // celui qui vote a déjà été voté par la cible récemment
        PHASE_DIFF_TOO_LOW,
        TARGET_NOT_FOUND,
        OBJECTIVE_NOT_FOUND,
        OBJECTIVE_NOT_FOR_NEXT_GRADE,
        ALREADY_VALIDATED,
        // Erreurs de soumission
        ALREADY_SUBMITTED,
        SELF_VALIDATION,
        CIVISME_FROZEN,       // sanctions en cours → civisme trop bas
        NO_BELVEDERE          // objectif p4_belvedere sans site de soumission
    }

    // ─── Contexte d'un vote accepté ──────────────────────────────────────────

    /** Résultat d'un vote : compteur actuel, seuil requis et voteurs récompensés. */
    public record VoteOutcome(Result result, int current, int required, List<UUID> rewardedVoters) {
        /**
         * Error outcomes carry zero counts and no rewarded voters.
         */
        public static VoteOutcome of(Result r) { return new VoteOutcome(r, 0, 0, List.of()); }
    }

    // ─── Query API ───────────────────────────────────────────────────────────

    /**
     * Cible éligible pour ce validateur : CANDIDAT avec des soumissions ouvertes qu'il n'a pas
     * encore votées. La dimension et la position sont celles de la PREMIÈRE soumission sur
     * laquelle le validateur peut encore voter.
     */
    public record EligibleTarget(
            UUID uuid,
            String name,
            int gradeIndex,
            List<String> pendingObjectiveIds,
            String dim,
            int x, int y, int z
    ) {}

    // ─── Budget/quota quotidien ──────────────────────────────────────────────

    private static String today() { return LocalDate.now().toString(); }

    // ─── Soumission d'objectif ───────────────────────────────────────────────

    /**
     * Soumet un objectif à la validation communautaire.
     * La position soumise est celle du joueur au moment de la soumission.
     */
    public static Result submit(PlayerRankData target, String objectiveId, ServerPlayer targetPlayer) {
        GradeLoader loader = Ranks.getGradeLoader();
        if (loader == null) return Result.OBJECTIVE_NOT_FOUND;
        ObjectiveDefinition obj = loader.getObjectiveById(objectiveId);
        if (obj == null) return Result.OBJECTIVE_NOT_FOUND;

        if (!objectiveOpenFor(loader, target.getGradeIndex(), obj))
            return Result.OBJECTIVE_NOT_FOR_NEXT_GRADE;

        // Already validated is checked before already submitted, so a validated objective reports
        // that first.
        if (target.isObjectiveValidated(objectiveId)) return Result.ALREADY_VALIDATED;
        if (target.hasSubmission(objectiveId)) return Result.ALREADY_SUBMITTED;

        // The position and dimension are taken at submission time; vote later checks voters
        // against them.
        BlockPos pos = targetPlayer.blockPosition();
        String dim = targetPlayer.level().dimension().location().toString();

        // Objectif p4_belvedere : la position soumise EST le site du Belvédère.
        if ("p4_belvedere".equals(objectiveId)) {
            Belvedere b = BelvedereService.submissionSite(target.getPlayerUuid());
            if (b == null) return Result.NO_BELVEDERE;
            // A Belvedere submission uses the site's location instead of where the player stands.
            pos = BlockPos.containing(b.x, b.y, b.z);
            dim = b.dim;
            // Resoumission après rejet → repasse en attente.
            if (b.status == Belvedere.Status.REJECTED)
                BelvedereService.setStatus(b.ownerUuid, Belvedere.Status.PENDING, null);
        }

        target.addSubmission(objectiveId, new PlayerRankData.Submission(
                dim, pos.getX(), pos.getY(), pos.getZ(), System.currentTimeMillis()));
        return Result.SUBMITTED;
    }

    /**
     * Retire une soumission avant la validation.
     * Les points dépensés par les votants SUR CETTE SOUMISSION leur sont remboursés.
     */
    public static Result unsubmit(PlayerRankData target, String objectiveId) {
        if (!target.hasSubmission(objectiveId)) return Result.NOT_SUBMITTED;
        // The refund reads this submission's own voteCosts, so it must run before removeSubmission
        // discards the entry.
        refundVotes(target.getSubmission(objectiveId), null);
        target.removeSubmission(objectiveId);
        return Result.UNSUBMITTED;
    }

    /**
     * Rembourse les points de validation dépensés sur une soumission qui s'achève sans verdict.
     *
     * Idempotent : {@code voteCosts} est vidé. Les votants EN LIGNE sont notifiés ;
     * les votants HORS LIGNE sont chargés et sauvegardés immédiatement.
     */
    public static void refundVotes(PlayerRankData.Submission submission, String objectiveName) {
        refundVotes(submission, objectiveName, null);
    }

    /**
     * Variante qui précise l'auteur de la soumission dans la notification des voteurs.
     */
    public static void refundVotes(PlayerRankData.Submission submission, String objectiveName,
                                    String ownerName) {
        RanksDatabase db = Ranks.getDatabase();
        // When the database is missing, the method returns early and voteCosts is left intact, so
        // a later call can still refund.
        if (submission == null || submission.voteCosts.isEmpty() || db == null) return;
        String today = today();
        MinecraftServer server = Ranks.getServer();
        for (var e : submission.voteCosts.entrySet()) {
            PlayerRankData voter = db.get(e.getKey());
            boolean loaded = voter != null;
            if (voter == null) voter = db.loadOffline(e.getKey()); // hors-ligne : chargement depuis la sauvegarde
            if (voter == null) continue;
            // The refund is tied to today's key. Only a positive refunded amount leads to a save
            // or a notification.
            int refunded = voter.refundDailyPoints(today, e.getValue());
            if (refunded <= 0) continue;
            // Offline voters are saved immediately and get no chat message.
            if (!loaded) {
                // Hors ligne : persistance immédiate du remboursement.
                db.savePlayerData(voter);
                continue;
            }
            // En ligne : notifier.
            ServerPlayer online = server != null ? server.getPlayerList().getPlayer(e.getKey()) : null;
            if (online != null) {
                var msg = ValidationChat.line().append(ValidationChat.text("La demande "));
                if (objectiveName != null) msg.append(ValidationChat.obj(objectiveName)).append(ValidationChat.text(" "));
                if (ownerName != null) msg.append(ValidationChat.text("de "))
                        .append(ValidationChat.name(ownerName)).append(ValidationChat.text(" "));
                msg.append(ValidationChat.text("s'est terminee sans verdict"))
                        .append(ValidationChat.sep())
                        .append(ValidationChat.good("+" + refunded + (refunded > 1
                                ? " points de validation rembourses" : " point de validation rembourse")));
                ValidationChat.send(online, msg);
                // On re-pousse le solde au client pour que l'UI reflète immédiatement le refund.
                PacketDistributor.sendToPlayer(online, SyncValidationInfoPacket.create(voter));
            }
        }
        // Clearing only after the loop makes a second call a no-op. Entries for voters who could
        // not be loaded are dropped as well.
        submission.voteCosts.clear();
    }

    // ─── Éligibilité et bilan ────────────────────────────────────────────────

    /**
     * Explique pourquoi {@code validator} ne peut PAS voter pour {@code target}
     * (même filtre que {@link #vote}), ou {@code null} si le vote est autorisé.
     * Ordre aligné sur {@link #vote} afin que le message corresponde à la vraie erreur.
     */
    public static String voterIssue(PlayerRankData validator, PlayerRankData target) {
        GradeLoader loader = Ranks.getGradeLoader();
        if (loader == null || validator == null || target == null) return "donnees indisponibles";
        if (validator.getPlayerUuid().equals(target.getPlayerUuid())) return "c'est ton propre objectif";
        // Staff skip every gate except the self-vote check above.
        if (validator.getStaffRank().isStaff()) return null; // rang staff : tous les gates sont sautés
        if (validator.isCivismeFrozen()) return "civisme trop bas (sanctions en cours)";
        if (validator.getValidatorReputation() < getReputationThreshold()) return "reputation de validateur trop basse";
        int vp = phaseOf(loader, validator.getGradeIndex());
        int tp = phaseOf(loader, target.getGradeIndex());
        if (!phaseGapAllows(vp, tp)) return "trop d'ecart de phase avec ce joueur";
        Long reciprocalAt = target.getVotesGivenTo().get(validator.getPlayerUuid());
        if (reciprocalAt != null && System.currentTimeMillis() - reciprocalAt < getReciprocityWindowMs())
            return "il t'a valide recemment (anti-reciprocite)";
        // The gates run in the same order as in vote. Dimension, distance and already-voted are
        // not checked here because they need the voter's position or a specific submission.
        if (validator.getVotesUsedToday(today()) + voteCost(vp, tp) > dailyBudget(validator))
            return "plus assez de points aujourd'hui";
        return null;
    }

    /**
     * Coût en points d'un vote de {@code validator} sur {@code target} (0 pour un
     * staff). Même calcul que {@link #vote}, pour l'afficher dans l'UI.
     */
    public static int voteCostFor(PlayerRankData validator, PlayerRankData target) {
        GradeLoader loader = Ranks.getGradeLoader();
        // This returns 0 for staff and also when the grade loader is missing.
        if (loader == null || validator.getStaffRank().isStaff()) return 0;
        return voteCost(phaseOf(loader, validator.getGradeIndex()),
                phaseOf(loader, target.getGradeIndex()));
    }

    /** Points de validation encore disponibles aujourd'hui pour ce validateur. */
    public static int pointsLeftToday(PlayerRankData validator) {
        // The result is clamped at 0 because the budget depends on reputation and can drop below
        // points already spent today.
        return Math.max(0, dailyBudget(validator) - validator.getVotesUsedToday(today()));
    }

    /**
     * Une personne (toutes épreuves confondues) qui a au moins une soumission ouverte,
     * avec la liste de ces soumissions. {@code objectiveIds[i]} ↔ {@code submissions[i]}.
     */
    public record OpenRequests(
            PlayerRankData candidate,
            int phase,
            List<String> objectiveIds,
            List<PlayerRankData.Submission> submissions
    ) {}

    /**
     * Toutes les personnes chargées ayant au moins une soumission ouverte (non validée et
     * sous le quorum), avec leurs épreuves.
     */
    public static List<OpenRequests> openRequests() {
        RanksDatabase db = Ranks.getDatabase();
        GradeLoader loader = Ranks.getGradeLoader();
        if (db == null || loader == null) return List.of();
        final int quorum = getQuorum();
        List<OpenRequests> out = new ArrayList<>();
        // Only loaded players are scanned, so offline candidates never appear.
        for (PlayerRankData candidate : db.getAllLoaded()) {
            if (candidate.getSubmissions().isEmpty()) continue;
            List<String> ids = null;
            List<PlayerRankData.Submission> subs = null;
            for (var e : candidate.getSubmissions().entrySet()) {
                String objId = e.getKey();
                if (candidate.isObjectiveValidated(objId)) continue;
                var s = e.getValue();
                // A submission that already meets the current quorum is hidden, which can happen
                // if the quorum is lowered.
                if (s.approvals() >= quorum) continue;
                // The lists are created only on the first open entry. ids and subs stay
                // index-aligned.
                if (ids == null) { ids = new ArrayList<>(); subs = new ArrayList<>(); }
                ids.add(objId);
                subs.add(s);
            }
            if (ids != null)
                out.add(new OpenRequests(candidate,
                    phaseOf(loader, candidate.getGradeIndex()), ids, subs));
        }
        return out;
    }

    public static List<EligibleTarget> getEligibleTargets(PlayerRankData validator) {
        return getEligibleTargets(validator, openRequests());
    }

    /**
     * Cibles que ce validateur peut encore voter, à partir d'une liste de demandes déjà
     * calculée.
     * Tri : grade descendant.
     */
    public static List<EligibleTarget> getEligibleTargets(PlayerRankData validator,
                                                            List<OpenRequests> open) {
        GradeLoader loader = Ranks.getGradeLoader();
        if (loader == null || open.isEmpty()) return List.of();
        boolean validatorIsStaff = validator.getStaffRank().isStaff();
        int validatorPhase = phaseOf(loader, validator.getGradeIndex());

        List<EligibleTarget> out = new ArrayList<>();
        for (OpenRequests req : open) {
            PlayerRankData candidate = req.candidate();
            if (candidate.getPlayerUuid().equals(validator.getPlayerUuid())) continue;
            // Staff skip the phase filter but never their own requests.
            if (!validatorIsStaff && !phaseGapAllows(validatorPhase, req.phase())) continue;

            // Épreuves que ce validateur peut encore voter sur cette personne.
            List<String> pending = null;
            for (int i = 0; i < req.objectiveIds().size(); i++) {
                // Submissions this validator already voted on, either way, are excluded.
                if (!req.submissions().get(i).votes.containsKey(validator.getPlayerUuid())) {
                    if (pending == null) pending = new ArrayList<>();
                    pending.add(req.objectiveIds().get(i));
                }
            }
            if (pending == null) continue;

            // Position : la 1re soumission encore votable.
            PlayerRankData.Submission rep = candidate.getSubmission(pending.get(0));
            // If the submission was removed after the snapshot was taken, placeholder overworld
            // coordinates are used.
            String dim = rep != null ? rep.dimension : "minecraft:overworld";
            int rx = rep != null ? rep.x : 0;
            int ry = rep != null ? rep.y : 0;
            int rz = rep != null ? rep.z : 0;

            out.add(new EligibleTarget(candidate.getPlayerUuid(), candidate.getPlayerName(),
                candidate.getGradeIndex(), pending, dim, rx, ry, rz));
        }
        // Tri : grade descendant (cibles les plus avancées en premier).
        out.sort(Comparator.comparingInt(EligibleTarget::gradeIndex).reversed());
        return out;
    }

    // ─── Vote ────────────────────────────────────────────────────────────────

    public static VoteOutcome vote(
            PlayerRankData validator,
            ServerPlayer validatorPlayer,
            UUID targetUuid,
            String objectiveId,
            boolean approve
    ) {
        // The self-vote check runs before any lookup, for staff too.
        if (validator.getPlayerUuid().equals(targetUuid)) return VoteOutcome.of(Result.SELF_VALIDATION);

        RanksDatabase db = Ranks.getDatabase();
        GradeLoader loader = Ranks.getGradeLoader();
        // A missing database or grade loader is reported as TARGET_NOT_FOUND.
        if (db == null || loader == null) return VoteOutcome.of(Result.TARGET_NOT_FOUND);

        // The target must be loaded; an unloaded target is reported as not found.
        PlayerRankData target = db.get(targetUuid);
        if (target == null) return VoteOutcome.of(Result.TARGET_NOT_FOUND);

        ObjectiveDefinition obj = loader.getObjectiveById(objectiveId);
        if (obj == null) return VoteOutcome.of(Result.OBJECTIVE_NOT_FOUND);
        if (!objectiveOpenFor(loader, target.getGradeIndex(), obj))
            return VoteOutcome.of(Result.OBJECTIVE_NOT_FOR_NEXT_GRADE);

        if (target.isObjectiveValidated(objectiveId)) return VoteOutcome.of(Result.ALREADY_VALIDATED);

        PlayerRankData.Submission submission = target.getSubmission(objectiveId);
        if (submission == null) return VoteOutcome.of(Result.NOT_SUBMITTED);
        // The already-voted check applies to staff as well.
        if (submission.votes.containsKey(validator.getPlayerUuid())) return VoteOutcome.of(Result.ALREADY_VOTED);

        // Les rangs staff sautent tous les gates communautaires.
        boolean validatorIsStaff = validator.getStaffRank().isStaff();
        long now = System.currentTimeMillis();
        String today = today();
        int cost = 0;

        if (!validatorIsStaff) {
            // Sanctions actives → les votes sont suspendus.
            if (validator.isCivismeFrozen()) return VoteOutcome.of(Result.CIVISME_FROZEN);

            // Réputation minimum
            if (validator.getValidatorReputation() < getReputationThreshold())
                return VoteOutcome.of(Result.REPUTATION_TOO_LOW);

            // Écart de phase min ou max (configurable via min-phase-diff / max-phases-below).
            int validatorPhase = phaseOf(loader, validator.getGradeIndex());
            int targetPhase    = phaseOf(loader, target.getGradeIndex());
            if (!phaseGapAllows(validatorPhase, targetPhase))
                return VoteOutcome.of(Result.PHASE_DIFF_TOO_LOW);

            // Anti-réciprocité : il ne faut pas que la cible ait voté pour ce validateur récemment
            var reciprocalAt = target.getVotesGivenTo().get(validator.getPlayerUuid());
            if (reciprocalAt != null && now - reciprocalAt < getReciprocityWindowMs())
                return VoteOutcome.of(Result.RECIPROCITY);

            // Budget journalier : le coût dépend de l'écart de phase. Doit tenir sur CE vote.
            cost = voteCost(validatorPhase, targetPhase);
            int budget = dailyBudget(validator);
            if (validator.getVotesUsedToday(today) + cost > budget)
                return VoteOutcome.of(Result.QUOTA_EXCEEDED);

            // Dimension et proximité physique sur le lieu soumis
            String validatorDim = validatorPlayer.level().dimension().location().toString();
            // The dimension key is compared as a string, in the form stored by submit.
            if (!validatorDim.equals(submission.dimension))
                return VoteOutcome.of(Result.WRONG_DIMENSION);

            BlockPos vp = validatorPlayer.blockPosition();
            // The distance uses block positions and compares squared values. With radius 16 the
            // limit is 256, so dx 10, dy 0 and dz 13 gives 269, which is too far.
            double dx = vp.getX() - submission.x;
            double dy = vp.getY() - submission.y;
            double dz = vp.getZ() - submission.z;
            double radius = getPresenceRadius();
            if (dx * dx + dy * dy + dz * dz > radius * radius)
                return VoteOutcome.of(Result.TOO_FAR);
        }

        // Enregistre le vote
        submission.votes.put(validator.getPlayerUuid(), approve);
        ValidationPendingNotifier.markDirty();
        // This is the entry that the target's own anti-reciprocity check reads if they later try
        // to vote back on this validator.
        validator.recordVoteGiven(targetUuid, now);

        // Dépense les points (joueur standard uniquement)
        if (!validatorIsStaff) {
            validator.spendDailyPoints(today, cost);
            // Mémorise le coût POUR CE VOTE : s'il s'achève sans verdict, ces points seront
            // rendus au voteur au lieu d'être perdus.
            submission.voteCosts.put(validator.getPlayerUuid(), cost);
        }

        // Vérifie condition de validation (quorum d'approbations)
        if (approve) {
            // This count already includes the vote just stored.
            int approvals = submission.approvals();
            int required  = getQuorum();

            if (approvals >= required) {
                List<UUID> approvers = new ArrayList<>();
                for (var v : submission.votes.entrySet()) {
                    if (Boolean.TRUE.equals(v.getValue())) approvers.add(v.getKey());
                }

                // The approvers are stored so that revoke can penalize them later. Removing the
                // submission also drops its voteCosts, so a verdict never refunds points.
                target.validateObjective(objectiveId);
                target.setObjectiveVoters(objectiveId, approvers);
                target.removeSubmission(objectiveId);

                // Notifie le service Belvédère de la validation.
                BelvedereService.onObjectiveValidated(targetUuid, objectiveId);

                List<UUID> rewarded = awardVoteReward(approvers);
                ValidationBadges.onSubmissionAccepted(Ranks.getServer(), targetUuid, approvers);
                return new VoteOutcome(Result.OK_COMPLETE, approvals, required, rewarded);
            }
            return new VoteOutcome(Result.OK_PROGRESS, approvals, required, List.of());
        }

        // Vote de rejet
        int rejections      = submission.rejections();
        int rejectThreshold = getRejectThreshold();
        if (rejections >= rejectThreshold) {
            // Récompense les rejeteurs (même logique : ceux qui avaient raison)
            List<UUID> rejecters = new ArrayList<>();
            for (var v : submission.votes.entrySet()) {
                if (Boolean.FALSE.equals(v.getValue())) rejecters.add(v.getKey());
            }
            // On rejection, points spent by voters are not refunded and approvers get no reward.
            target.removeSubmission(objectiveId);
            // Notifie le service Belvédère du rejet.
            BelvedereService.onObjectiveRejected(targetUuid, objectiveId);
            int rp = Ranks.getConfig().getPeerValidationRejectionPenalty();
            // The rejection penalty falls on the submitter, with the VIP floor applied.
            if (rp > 0) penalizeWithVipFloor(target, rp);
            List<UUID> rewarded = awardVoteReward(rejecters);
            return new VoteOutcome(Result.OK_REJECTED, rejections, rejectThreshold, rewarded);
        }
        return new VoteOutcome(Result.OK_REJECT_PROGRESS, rejections, rejectThreshold, List.of());
    }

    /** Crédite la récompense de réputation de vote à chaque voteur conforme au verdict (staff exclu). Les joueurs offline sont chargés/sauvegardés. Retourne les UUIDs effectivement récompensés. */
    private static List<UUID> awardVoteReward(List<UUID> voters) {
        int reward = Ranks.getConfig().getPeerValidationReputationVoteReward();
        RanksDatabase db = Ranks.getDatabase();
        // A reward of 0 or below disables both the reputation gain and the lantern boost.
        if (reward <= 0 || db == null || voters == null || voters.isEmpty()) return List.of();
        List<UUID> gained = new ArrayList<>();
        for (UUID id : voters) {
            PlayerRankData data = db.get(id);
            boolean loaded = data != null;
            if (data == null) data = db.loadOffline(id);
            if (data == null) continue;
            if (data.getStaffRank().isStaff()) continue;
            // addReputation may add nothing, for example at a cap. Only players who actually
            // gained are listed and saved.
            if (data.addReputation(reward) > 0) {
                gained.add(id);
                if (!loaded) db.savePlayerData(data);
            }
            // En ligne : le vote conforme ravive aussi la lanterne.
            ServerPlayer online = loaded && Ranks.getServer() != null
                    ? Ranks.getServer().getPlayerList().getPlayer(id) : null;
            if (online != null
                    && RestLantern.boost(online, reward, "Vote conforme au verdict") > 0
                    && !gained.contains(id))
                gained.add(id);
        }
        return gained;
    }

    // ─── Rollback ────────────────────────────────────────────────────────────

    /**
     * Annule la validation d'un objectif : malus de réputation et validations acceptées
     * décrémentées pour tous les approbateurs d'origine. Retourne la liste des votants
     * impactés (vide si aucun).
     */
    public static List<UUID> revoke(PlayerRankData target, String objectiveId) {
        RanksDatabase db = Ranks.getDatabase();
        // The voters are detached before unvalidating, so the approvers stay known for the penalty
        // loop.
        List<UUID> voters = target.removeObjectiveVoters(objectiveId);
        target.unvalidateObjective(objectiveId);
        target.removeSubmission(objectiveId);
        BelvedereService.onObjectiveUnvalidated(target.getPlayerUuid(), objectiveId);
        if (voters != null && db != null) {
            int penalty = getReputationPenalty();
            for (UUID voterId : voters) {
                // Each approver is loaded through loadOffline and saved immediately after the
                // penalty and decrement.
                PlayerRankData voter = db.loadOffline(voterId);
                if (voter != null) {
                    penalizeWithVipFloor(voter, penalty);
                    voter.decValidationAccepted();
                    db.savePlayerData(voter);
                }
            }
        }
        // An objective with no recorded voters returns an empty list, never null.
        return voters != null ? voters : List.of();
    }

    // ─── Utilitaires ─────────────────────────────────────────────────────────

    /**
     * Approximation du cooldown via le prochain reset quotidien.
     * Retourne 0 si le validateur est staff ou s'il peut encore se payer un vote aujourd'hui.
     */
    public static long getValidatorCooldownExpiry(PlayerRankData validator) {
        if (validator.getStaffRank().isStaff()) return 0;
        // Pas de cooldown s'il reste de quoi payer un vote au coût far.
        int budget = dailyBudget(validator);
        // This returns 0 whenever the remaining points cover cost-far. For example, budget 6, used
        // 5 and cost-far 1 gives 0.
        int cheapest = Ranks.getConfig().getPeerValidationCostFar();
        if (budget - validator.getVotesUsedToday(today()) >= cheapest) return 0;
        return nextDailyResetEpochMs();
    }

    /** Prochain reset du budget quotidien (minuit, fuseau du serveur) en epoch ms. */
    public static long nextDailyResetEpochMs() {
        // Both this and today() use the server's default zone, so the reset instant matches the
        // moment the daily key changes.
        return LocalDate.now().plusDays(1)
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant().toEpochMilli();
    }

    /** Un objectif est ouvert si son grade est le PROCHAIN grade du candidat. L'objectif
     *  p4_belvedere l'est aussi quand son grade est déjà atteint. */
    public static boolean objectiveOpenFor(GradeLoader loader, int gradeIndex, ObjectiveDefinition obj) {
        if (loader == null || obj == null) return false;
        // A gradeIndex of -1 makes grade 0 the next grade.
        int next = gradeIndex + 1;
        if (next >= 0 && next < loader.getGradeCount() && obj.gradeId().equals(loader.getGrade(next).id()))
            return true;
        // Only p4_belvedere stays open once its grade is reached, which allows resubmitting the
        // site.
        if (!"p4_belvedere".equals(obj.id())) return false;
        int at = loader.getGradeIndexById(obj.gradeId());
        return at >= 0 && at <= gradeIndex;
    }

    private static int phaseOf(GradeLoader loader, int gradeIndex) {
        // An out-of-range index maps to phase 0 rather than throwing.
        if (gradeIndex < 0 || gradeIndex >= loader.getGradeCount()) return 0;
        return loader.getGrade(gradeIndex).phase();
    }
}
