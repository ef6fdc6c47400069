/*
 * Handles a player's yes or no vote on another player's submitted objective, once the vote arrives
 * on the server. The vote goes to PeerValidationService.vote; any result other than the four OK
 * outcomes sends the validator a single error line and stops. An accepted vote plays world effects
 * and sends chat lines to the validator and, if online, the target. A completed objective is also
 * announced to every other connected player. An approving validator who has a return point gets an
 * automatic return scheduled on their stored rank data. The handler then resyncs the validator's
 * eligible-target list, cooldown and validation info, and the validation info of each rewarded
 * voter who is online.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.data.PlayerRankData;
import com.solvinix.promotion.PeerValidationService;
import com.solvinix.promotion.ValidationChat;
import com.solvinix.promotion.ValidationFx;
import com.solvinix.promotion.ValidationPendingNotifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Serveur : vote d'un joueur pour un objectif d'un autre (validation communautaire).
 * Le serveur verifie le vote via {@link PeerValidationService#vote}.
 *
 * <p>Apres le vote, le serveur envoie les messages de chat, un toast au validateur,
 * un titre a la cible si le verdict tombe, les effets autour de la cible, et le
 * bouton "Retour" si le validateur a un point de retour.</p>
 *
 * <p>En cas de verdict, le rang de la cible est resynchronise ; en cas de refus,
 * ses informations de validation le sont aussi.</p>
 */
public record PeerValidatePacket(UUID targetUuid, String objectiveId, boolean approve) implements CustomPacketPayload {

    /**
     * Channel id "ranks:peer_validate" that routes this payload on both sides; a client using a
     * different id cannot reach this handler.
     */
    public static final CustomPacketPayload.Type<PeerValidatePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "peer_validate"));

    /**
     * The codec only delegates to write and read, so the wire format is exactly the field order
     * those two methods share.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PeerValidatePacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), buf -> read(buf));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Writes the UUID, the string and the boolean in that order; read must consume them in the
     * same order.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(targetUuid);
        buf.writeUtf(objectiveId);
        buf.writeBoolean(approve);
    }

    public static PeerValidatePacket read(RegistryFriendlyByteBuf buf) {
        // readUtf is called without an explicit length, so the library's default string cap
        // applies to objectiveId.
        return new PeerValidatePacket(buf.readUUID(), buf.readUtf(), buf.readBoolean());
    }

    /**
     * enqueueWork runs the body on the main server thread, so the database, player list and world
     * are not touched from the network thread.
     */
    public static void handle(PeerValidatePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The cast relies on this payload being handled only on the server, where the sender
            // is a ServerPlayer.
            ServerPlayer validator = (ServerPlayer) ctx.player();

            PlayerRankData validatorData = Ranks.getDatabase().get(validator.getUUID());
            // A validator with no rank record is dropped silently, with no chat feedback.
            if (validatorData == null) return;

            // vote applies the checks and the vote itself; the outcome carries the result, the
            // current and required counts, and the voters who earned a reward.
            PeerValidationService.VoteOutcome outcome =
                    PeerValidationService.vote(validatorData, validator, msg.targetUuid(), msg.objectiveId(), msg.approve());
            PeerValidationService.Result result = outcome.result();

            // These lookups only feed display text: an unknown target shows as "?" and an unknown
            // objective shows its raw id.
            ObjectiveDefinition obj = Ranks.getGradeLoader().getObjectiveById(msg.objectiveId());
            PlayerRankData targetData = Ranks.getDatabase().get(msg.targetUuid());
            String targetName = targetData != null ? targetData.getPlayerName() : "?";
            String objName = obj != null ? obj.displayName() : msg.objectiveId();
            // OK_PROGRESS and OK_REJECT_PROGRESS mean the vote counted without a decision;
            // OK_COMPLETE and OK_REJECTED mean it settled the objective.
            boolean ok = result == PeerValidationService.Result.OK_PROGRESS
                    || result == PeerValidationService.Result.OK_COMPLETE
                    || result == PeerValidationService.Result.OK_REJECT_PROGRESS
                    || result == PeerValidationService.Result.OK_REJECTED;
            if (!ok) {
                // Every non-OK result ends here, with its text chosen by failureMessage.
                ValidationChat.error(validator, failureMessage(result));
                return;
            }

            MinecraftServer server = validator.server;
            // target is null when the player is offline; ValidationFx.vote receives it as is, and
            // the later per-target messages check for null.
            ServerPlayer target = server.getPlayerList().getPlayer(msg.targetUuid());
            boolean approve = msg.approve();
            boolean complete = result == PeerValidationService.Result.OK_COMPLETE;
            boolean rejected = result == PeerValidationService.Result.OK_REJECTED;
            // verdict is true only for OK_COMPLETE or OK_REJECTED, the two outcomes where this
            // vote decided the objective.
            boolean verdict = complete || rejected;
            int cur = outcome.current();
            int req = outcome.required();
            int reward = Ranks.getConfig().getPeerValidationReputationVoteReward();
            // Copied into a HashSet so each connected player in the broadcast loop is checked with
            // a constant-time contains.
            Set<UUID> rewarded = new HashSet<>(outcome.rewardedVoters());

            // FX dans le monde autour du target.
            ValidationFx.vote(validator, target, approve, cur, req, verdict, objName);

            // === Chat cliquable pour le validator ===
            ValidationChat.toast(validator, Component.empty()
                    .append(Component.literal("Vote ").withStyle(ChatFormatting.GRAY))
                    .append(approve ? ValidationChat.yes() : ValidationChat.no())
                    .append(Component.literal(" compte — ").withStyle(ChatFormatting.GRAY))
                    .append(ValidationChat.progress(cur + "/" + req + (approve ? "" : " contre"))));
            // The validator's detailed line names the objective and the target, with either the
            // final decision or the running count.
            MutableComponent line = ValidationChat.line();
            if (verdict) {
                line.append(ValidationChat.text("Vote ")).append(approve ? ValidationChat.yes() : ValidationChat.no())
                        .append(ValidationChat.text(" decisif : ")).append(ValidationChat.obj(objName))
                        .append(ValidationChat.text(" de ")).append(ValidationChat.name(targetName))
                        .append(complete ? ValidationChat.good(" est valide !")
                                : ValidationChat.bad(" est refuse"));
            } else {
                // On a no vote the count reads as votes against, e.g. cur 2 and req 3 give "2/3
                // contre".
                line.append(ValidationChat.text("Vote ")).append(approve ? ValidationChat.yes() : ValidationChat.no())
                        .append(ValidationChat.text(" pour ")).append(ValidationChat.obj(objName))
                        .append(ValidationChat.text(" de ")).append(ValidationChat.name(targetName))
                        .append(ValidationChat.sep())
                        .append(ValidationChat.progress(cur + "/" + req + (approve ? "" : " contre")));
            }
            // The validator sees the reward only if they are among the rewarded voters and the
            // configured reward is positive.
            if (rewarded.contains(validator.getUUID()) && reward > 0)
                line.append(ValidationChat.sep()).append(ValidationChat.good("+" + reward + " reputation"));
            // Vote favorable : retour auto planifie apres un delai, borne par le plafond
            // de retour et par un retour deja planifie, + bouton manuel.
            int autoSec = Ranks.getConfig().getPeerValidationAutoReturnSeconds();
            // Needs an approving vote, a stored return point and a positive delay; otherwise
            // nothing is scheduled.
            if (approve && validatorData.hasReturnPoint() && autoSec > 0) {
                long nowMs = System.currentTimeMillis();
                // The delay is capped by the return ceiling; e.g. 30 s against a 5 min ceiling
                // gives min(now+30000, now+300000) = now+30000. The 1000L and 60_000L literals
                // make the products long, so large settings cannot overflow int.
                long at = Math.min(nowMs + autoSec * 1000L,
                        nowMs + Ranks.getConfig().getValidationGotoReturnMinutes() * 60_000L);
                long existing = validatorData.getScheduledReturnAt();
                // A positive stored value means a return is already scheduled; the earlier of the
                // two times is kept, so a new vote never postpones it.
                if (existing > 0) at = Math.min(at, existing);
                validatorData.setScheduledReturnAt(at);
                line.append(ValidationChat.sep()).append(ValidationChat.text("retour auto dans " + autoSec + " s "))
                        .append(ValidationChat.backButton("\u21A9 Maintenant"));
            } else if (validatorData.hasReturnPoint()) {
                line.append(Component.literal("  ")).append(ValidationChat.backButton("\u21A9 Retour"));
            }
            ValidationChat.send(validator, line);

            // === Chat cliquable pour le target ===
            if (target != null && targetData != null) {
                // Target messages need both an online player and a record; an offline target gets
                // nothing here.
                if (verdict) // verdict statue : grade + objectif evoluent
                    PacketDistributor.sendToPlayer(target, SyncPlayerRankPacket.create(targetData));
                if (rejected) // refus : les informations de validation ont change
                    PacketDistributor.sendToPlayer(target, SyncValidationInfoPacket.create(targetData));
                if (complete) {
                    ValidationChat.title(target,
                            Component.literal("✔ Objectif valide !").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                            Component.literal("« " + objName + " »").withStyle(ChatFormatting.WHITE), 10, 70, 20);
                } else if (rejected) {
                    // The penalty is shown to the target only when it is positive, e.g. 0 omits
                    // the "-N reputation" part.
                    int rp = Ranks.getConfig().getPeerValidationRejectionPenalty();
                    ValidationChat.title(target,
                            Component.literal("✖ Objectif refuse").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                            Component.literal("Ameliore-le puis relance l'appel").withStyle(ChatFormatting.GRAY), 10, 60, 20);
                    MutableComponent t = ValidationChat.line()
                            .append(ValidationChat.obj(objName))
                            .append(ValidationChat.bad(" a ete refuse par la communaute"))
                            .append(ValidationChat.sep()).append(ValidationChat.progress(cur + "/" + req + " contre"));
                    if (rp > 0) t.append(ValidationChat.sep()).append(ValidationChat.bad("-" + rp + " reputation"));
                    t.append(ValidationChat.sep()).append(ValidationChat.text("ameliore-le puis relance « Appeler »"));
                    ValidationChat.send(target, t);
                } else {
                    // Vote en cours : la cible voit la progression.
                    ValidationChat.send(target, ValidationChat.line()
                            .append(ValidationChat.name(validator.getName().getString()))
                            .append(ValidationChat.text(" vote ")).append(approve ? ValidationChat.yes() : ValidationChat.no())
                            .append(ValidationChat.text(" pour ")).append(ValidationChat.obj(objName))
                            .append(ValidationChat.sep()).append(ValidationChat.progress(cur + "/" + req + (approve ? "" : " contre"))));
                }
            }

            // === Victoire : annonce a tous les joueurs connectes ===
            if (complete) {
                // Built once, before the loop, and reused in every player's announcement.
                List<String> approvers = approverNames(targetData, msg.objectiveId(), server);
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    // The target, if online, is not skipped, so it gets this announcement on top
                    // of its title.
                    if (p == validator) continue; // recoit deja le vote/decision detaille
                    var a = ValidationChat.line()
                            .append(Component.literal("🎉 ").withStyle(ChatFormatting.GOLD))
                            .append(ValidationChat.name(targetName)).append(ValidationChat.good(" a valide "))
                            .append(ValidationChat.obj(objName));
                    if (!approvers.isEmpty()) a.append(ValidationChat.text(" grace a ")).append(ValidationChat.names(approvers, 5));
                    a.append(ValidationChat.good(" !"));
                    // The reward suffix is added per recipient, so only rewarded voters see "+N
                    // reputation pour toi".
                    if (rewarded.contains(p.getUUID()) && reward > 0)
                        a.append(ValidationChat.sep()).append(ValidationChat.good("+" + reward + " reputation pour toi"));
                    ValidationChat.send(p, a);
                }
            }

            // Logs every accepted vote, decisive or not; failed votes returned earlier and are not
            // logged.
            Ranks.LOGGER.info("Peer vote: {} {} {} for '{}' ({}/{})",
                    validator.getName().getString(), approve ? "YES" : "NO", targetName,
                    msg.objectiveId(), cur, req);

            // Rafraichir la liste, le cooldown de validation et le badge du validateur.
            List<PeerValidationService.EligibleTarget> targets = PeerValidationService.getEligibleTargets(validatorData);
            long expiry = PeerValidationService.getValidatorCooldownExpiry(validatorData);
            PacketDistributor.sendToPlayer(validator, new EligibleTargetsResponsePacket(targets, expiry));
            // Flags the pending-validation notifier after the vote has changed the validation
            // state.
            ValidationPendingNotifier.markDirty();
            PacketDistributor.sendToPlayer(validator, SyncValidationInfoPacket.create(validatorData));

            // Rafraichir les informations de validation des votants recompenses connectes.
            for (UUID voterId : outcome.rewardedVoters()) {
                // Offline rewarded voters are skipped and get no sync or message.
                ServerPlayer voter = server.getPlayerList().getPlayer(voterId);
                if (voter == null) continue;
                PlayerRankData voterData = Ranks.getDatabase().get(voterId);
                if (voterData == null) continue;
                // A validator who is also a rewarded voter receives this info packet a second
                // time, after the one sent just above.
                PacketDistributor.sendToPlayer(voter, SyncValidationInfoPacket.create(voterData));
                // Un votant recompense autre que le validateur apprend le refus de l'objectif.
                if (rejected && voter != validator && reward > 0)
                    ValidationChat.send(voter, ValidationChat.line()
                            .append(ValidationChat.good("+" + reward + " reputation"))
                            .append(ValidationChat.text(" : ")).append(ValidationChat.obj(objName))
                            .append(ValidationChat.text(" de ")).append(ValidationChat.name(targetName))
                            .append(ValidationChat.text(" a ete refuse, comme tu l'avais vote")));
            }
        });
    }

    /** Noms des votants enregistres pour cet objectif (pour l'annonce de validation). */
    private static List<String> approverNames(PlayerRankData targetData, String objectiveId, MinecraftServer server) {
        // Returns a new list each call; it stays empty when the target record or its voter entry
        // for the objective is missing.
        List<String> out = new ArrayList<>();
        if (targetData == null) return out;
        // Uses every voter stored under this objective id, in stored order.
        List<UUID> ids = targetData.getObjectiveVoters().get(objectiveId);
        if (ids == null) return out;
        for (UUID id : ids) {
            // The name is resolved in order: online player, then cached record, then offline load;
            // ids with no name are skipped.
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) { out.add(p.getName().getString()); continue; }
            PlayerRankData d = Ranks.getDatabase().get(id);
            if (d == null) d = Ranks.getDatabase().loadOffline(id);
            if (d != null && d.getPlayerName() != null) out.add(d.getPlayerName());
        }
        return out;
    }

    private static String failureMessage(PeerValidationService.Result result) {
        // The radius is truncated to an int for display, e.g. 32.7 shows as 32.
        int radius = (int) PeerValidationService.getPresenceRadius();
        return switch (result) {
            case NOT_SUBMITTED -> "Ce joueur n'a pas (encore) soumis cet objectif.";
            case ALREADY_VOTED -> "Tu as deja vote pour cet objectif.";
            case TOO_FAR -> "Trop loin du chantier : approche-toi a moins de " + radius + " blocs.";
            case WRONG_DIMENSION -> "Le chantier est dans une autre dimension.";
            case REPUTATION_TOO_LOW -> "Ta reputation de validateur est trop basse pour voter.";
            case QUOTA_EXCEEDED -> "Plus assez de points de validation aujourd'hui (valider des joueurs plus bas coute moins).";
            case RECIPROCITY -> "Validation reciproque interdite : ce joueur t'a valide recemment.";
            case PHASE_DIFF_TOO_LOW -> "Il faut au moins " + PeerValidationService.getMinPhaseDiff() + " phases d'avance sur ce joueur.";
            case TARGET_NOT_FOUND -> "Joueur introuvable.";
            case OBJECTIVE_NOT_FOUND -> "Objectif introuvable.";
            case OBJECTIVE_NOT_FOR_NEXT_GRADE -> "Cet objectif n'est pas requis pour le prochain grade du joueur.";
            case ALREADY_VALIDATED -> "Cet objectif est deja valide.";
            case SELF_VALIDATION -> "Tu ne peux pas valider tes propres objectifs.";
            case CIVISME_FROZEN -> "Civisme trop bas (sanctions en cours) : validation gelee.";
            // The default branch covers the OK results and any result not listed, so the switch
            // always returns text.
            default -> "Validation impossible.";
        };
    }
}
