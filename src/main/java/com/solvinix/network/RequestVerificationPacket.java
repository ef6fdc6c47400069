/*
 * Handles a player's request to have a completed objective checked by peers. After confirming the
 * player's rank data and the objective exist, it either tidies up an objective that is already
 * validated or enforces a per-player cooldown. It then creates or refreshes the peer submission
 * and stamps the call times. After that it plays the caller's effects and sends a confirmation to
 * the caller, a per-viewer alert with a hover card to every other online player, and a Discord
 * message. Both the already-validated path and the full call path end by resyncing the caller's
 * rank data.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeLoader;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.data.PlayerRankData;
import com.solvinix.integration.DiscordWebhook;
import com.solvinix.promotion.PeerValidationService;
import com.solvinix.promotion.ValidationChat;
import com.solvinix.promotion.ValidationFx;
import com.solvinix.promotion.ValidationPendingNotifier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: "I have completed this objective — check me."
 *
 * Submits or re-calls a peers validation, then alerts the other online
 * players and posts a call for help to Discord.
 */
public record RequestVerificationPacket(String objectiveId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestVerificationPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_verification"));

    /**
     * Only the objective id string travels on the wire, and everything else is looked up on the
     * server.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestVerificationPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> buf.writeUtf(value.objectiveId()),
                    buf -> new RequestVerificationPacket(buf.readUtf())
            );

    /** Duration in ticks passed to the call FX (10 s). */
    private static final int BEACON_TICKS = 200;

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The body runs on the server thread, and its checks are ordered. A validated objective is
     * handled before the cooldown, so it never starts or waits on one.
     */
    public static void handle(RequestVerificationPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();

            PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
            // A sender with no rank data is ignored with no reply.
            if (data == null) return;

            ObjectiveDefinition obj = Ranks.getGradeLoader().getObjectiveById(msg.objectiveId());
            // An id the grade loader does not know ends the request silently.
            if (obj == null) return;

            if (data.isObjectiveValidated(msg.objectiveId())) {
                // Clean a leftover submission
                if (data.hasSubmission(msg.objectiveId())) {
                    // Votes are refunded while the submission still exists, because removing it
                    // first would lose the votes to refund.
                    PeerValidationService.refundVotes(data.getSubmission(msg.objectiveId()), null);
                    data.removeSubmission(msg.objectiveId());
                }
                ValidationChat.send(player, ValidationChat.line()
                        .append(ValidationChat.obj(obj.displayName()))
                        .append(ValidationChat.good(" est deja valide.")));
                PacketDistributor.sendToPlayer(player, SyncPlayerRankPacket.create(data));
                return;
            }

            // ── Server-side cooldown ────────────────────────────────────────────
            long now = System.currentTimeMillis();
            long cooldownMs = Ranks.getConfig().getVerificationCallCooldownSeconds() * 1000L;
            // For example, with a 60 s cooldown and a last call 59,001 ms ago, remaining is 999 ms
            // and the call is refused.
            long remaining = (data.getLastVerificationCallAt() + cooldownMs) - now;
            if (remaining > 0) {
                // This is ceiling division, so 999 ms shows as 1 s and 1001 ms as 2 s, and the
                // wait is never shown as 0.
                long sec = (remaining + 999) / 1000;
                ValidationChat.error(player, "Patiente " + ValidationChat.duration(sec) + " avant un nouvel appel.");
                return;
            }

            // ── Submit (panorama required) ──────────────────────────────────────
            if (!data.hasSubmission(msg.objectiveId())) {
                // Submission is attempted only when none exists yet. Any result other than
                // SUBMITTED is turned into a chat error and ends the request before the cooldown
                // is stamped.
                PeerValidationService.Result r = PeerValidationService.submit(data, msg.objectiveId(), player);
                if (r != PeerValidationService.Result.SUBMITTED) {
                    String why = switch (r) {
                        case NO_BELVEDERE -> "Cree d'abord ton panorama (bouton Creer de l'objectif).";
                        case ALREADY_VALIDATED -> "Cet objectif est deja valide.";
                        case OBJECTIVE_NOT_FOR_NEXT_GRADE -> "Cet objectif n'est pas requis pour ton prochain grade.";
                        default -> "Impossible de soumettre cet objectif ici.";
                    };
                    ValidationChat.error(player, why);
                    return;
                }
            } else {
                // Re-call with no votes yet: re-submit
                PlayerRankData.Submission existing = data.getSubmission(msg.objectiveId());
                // A submission that already has votes is kept unchanged. Only a vote-free one is
                // recreated, and the result of that resubmit is not checked.
                if (existing != null && existing.votes.isEmpty()) {
                    data.removeSubmission(msg.objectiveId());
                    PeerValidationService.submit(data, msg.objectiveId(), player);
                }
            }

            // The submission is read again because it may have just been replaced. It can be null
            // if the resubmit failed, which is why the stamp is guarded and approvals fall back to
            // 0.
            PlayerRankData.Submission s = data.getSubmission(msg.objectiveId());
            if (s != null) s.calledAt = now;
            ValidationPendingNotifier.markDirty();

            // The cooldown starts only here, after a successful call, so refused submissions and
            // the error paths above leave it untouched.
            data.setLastVerificationCallAt(now);
            data.setLastCalledObjectiveId(msg.objectiveId());

            // Player-side FX.
            ValidationFx.call(player, obj.displayName(), BEACON_TICKS);

            String name = player.getName().getString();
            int quorum = PeerValidationService.getQuorum();
            int approvals = s != null ? s.approvals() : 0;
            // The phase is 0 when the objective's grade cannot be found, and the alert then omits
            // its Phase suffix.
            int phase = targetPhase(obj);
            // The window shown to validators is the same number of seconds as the caller's
            // cooldown.
            long ttl = Ranks.getConfig().getVerificationCallCooldownSeconds();
            net.minecraft.network.chat.MutableComponent card;

            // System confirmation
            ValidationChat.send(player, ValidationChat.line()
                    .append(ValidationChat.text("Appel lance pour "))
                    .append(ValidationChat.obj(obj.displayName(), details(obj, data, s, player, data)))
                    .append(ValidationChat.sep()).append(ValidationChat.progress(approvals, quorum))
                    .append(ValidationChat.sep())
                    .append(ValidationChat.text("les validateurs ont " + ValidationChat.duration(ttl) + " pour venir")));

            // Live alert to every other online player.
            for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
                if (p == player) continue;
                // pd is null for an online player without rank data, and that viewer's card then
                // has no vote section.
                PlayerRankData pd = Ranks.getDatabase().get(p.getUUID());
                // The card is rebuilt for each viewer because distance, dimension and vote
                // eligibility depend on who is looking. The same card is used for the objective
                // hover and for the Details button.
                card = details(obj, data, s, p, pd);
                net.minecraft.network.chat.MutableComponent line = ValidationChat.line()
                        .append(ValidationChat.name(name))
                        .append(ValidationChat.text(" demande la validation de "))
                        .append(ValidationChat.obj(obj.displayName(), card));
                if (phase > 0) {
                    line.append(ValidationChat.text(" (Phase " + phase + ")"));
                }
                line.append(ValidationChat.sep()).append(ValidationChat.progress(approvals, quorum))
                    .append(net.minecraft.network.chat.Component.literal("  "))
                    .append(ValidationChat.gotoButton(name, null))
                    .append(net.minecraft.network.chat.Component.literal(" "))
                    .append(ValidationChat.button("ⓘ Details", net.minecraft.ChatFormatting.YELLOW, null, card));
                ValidationChat.send(p, line);
            }

            // Discord: call for help — player name as author, Minecraft-heads avatar.
            BlockPos pos = player.blockPosition();
            // These are the caller's block coordinates as "x y z", captured when the call is made,
            // not the submission's stored site.
            String coords = pos.getX() + " " + pos.getY() + " " + pos.getZ();
            String content = DiscordWebhook.wrapAnsiBlock(
                    DiscordWebhook.ansi(33, true, "✋ " + name + " demande de l'aide pour «"
                            + obj.displayName() + "» en " + coords));
            DiscordWebhook.send(name, DiscordWebhook.mcHeadsAvatar(name), content);

            // The final sync lets the client see the new submission, call time and cooldown.
            PacketDistributor.sendToPlayer(player, SyncPlayerRankPacket.create(data));
        });
    }

    private static int targetPhase(ObjectiveDefinition obj) {
        GradeDefinition g = grade(obj);
        return g != null ? g.phase() : 0;
    }

    /**
     * A negative index from the loader means the grade id is unknown, so null is returned, and
     * both callers handle that.
     */
    private static GradeDefinition grade(ObjectiveDefinition obj) {
        GradeLoader loader = Ranks.getGradeLoader();
        int idx = loader.getGradeIndexById(obj.gradeId());
        return idx >= 0 ? loader.getGrade(idx) : null;
    }

    /**
     * Builds the hover card for one viewer. It contains the title, optional description, target
     * grade, quorum and rejection thresholds, the site and the viewer's distance when a submission
     * exists, and the viewer's vote cost. It closes with the on-site vote radius.
     */
    private static net.minecraft.network.chat.MutableComponent details(ObjectiveDefinition obj, PlayerRankData owner, PlayerRankData.Submission s,
                                                                       ServerPlayer viewer, PlayerRankData viewerData) {
        net.minecraft.network.chat.MutableComponent c = net.minecraft.network.chat.Component
                .literal("« " + obj.displayName() + " »")
                .withStyle(net.minecraft.ChatFormatting.WHITE, net.minecraft.ChatFormatting.BOLD);
        if (obj.description() != null && !obj.description().isEmpty()) {
            c.append(net.minecraft.network.chat.Component.literal("\n" + obj.description())
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }

        GradeDefinition g = grade(obj);
        if (g != null) {
            c.append(net.minecraft.network.chat.Component.literal("\nGrade vise : ")
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY))
             .append(net.minecraft.network.chat.Component.literal(g.displayName() + " (Phase " + g.phase() + ")")
                    .withStyle(net.minecraft.ChatFormatting.WHITE));
        }

        c.append(net.minecraft.network.chat.Component.literal("\nQuorum : ")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY))
         .append(net.minecraft.network.chat.Component.literal(PeerValidationService.getQuorum() + " POUR")
                .withStyle(net.minecraft.ChatFormatting.GREEN))
         .append(net.minecraft.network.chat.Component.literal(" · refus a ")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY))
         .append(net.minecraft.network.chat.Component.literal(PeerValidationService.getRejectThreshold() + " CONTRE")
                .withStyle(net.minecraft.ChatFormatting.RED));

        if (s != null) {
            net.minecraft.network.chat.MutableComponent where = net.minecraft.network.chat.Component
                    .literal(s.x + " " + s.y + " " + s.z).withStyle(net.minecraft.ChatFormatting.WHITE);
            String vdim = viewer.level().dimension().location().toString();
            if (vdim.equals(s.dimension)) {
                double dx = viewer.getX() - s.x, dy = viewer.getY() - s.y, dz = viewer.getZ() - s.z;
                int d = (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
                // The owner always sees 0 for their own site, wherever they stand in that
                // dimension.
                if (viewer.getUUID().equals(owner.getPlayerUuid())) d = 0;
                where.append(net.minecraft.network.chat.Component.literal(" · " + d + " blocs")
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
            } else {
                // The namespace before the first colon is dropped, so "minecraft:the_nether" is
                // shown as "the_nether". A value with no colon is shown unchanged.
                String dim = s.dimension.contains(":")
                        ? s.dimension.substring(s.dimension.indexOf(':') + 1) : s.dimension;
                where.append(net.minecraft.network.chat.Component.literal(" · autre dimension (" + dim + ")")
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
            }
            c.append(net.minecraft.network.chat.Component.literal("\nChantier : ")
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY))
             .append(where);
        }

        // The vote line is shown only to viewers who have rank data and are not the owner.
        if (viewerData != null && !viewer.getUUID().equals(owner.getPlayerUuid())) {
            c.append(net.minecraft.network.chat.Component.literal("\nTon vote : ")
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            String issue = PeerValidationService.voterIssue(viewerData, owner);
            // Staff status is checked before eligibility, so a staff viewer sees a free vote even
            // when voterIssue reports a problem.
            if (viewerData.getStaffRank().isStaff()) {
                c.append(net.minecraft.network.chat.Component.literal("libre (staff)").withStyle(net.minecraft.ChatFormatting.AQUA));
            } else if (issue != null) {
                c.append(net.minecraft.network.chat.Component.literal("non eligible — " + issue)
                        .withStyle(net.minecraft.ChatFormatting.RED));
            } else {
                int cost = PeerValidationService.voteCostFor(viewerData, owner);
                int left = PeerValidationService.pointsLeftToday(viewerData);
                // Cost 1 reads "point" and 2 reads "points". For the remaining count, both 0 and 1
                // take no "s", because only values above 1 are pluralised.
                c.append(net.minecraft.network.chat.Component.literal(cost + (cost > 1 ? " points" : " point"))
                        .withStyle(net.minecraft.ChatFormatting.GOLD))
                 .append(net.minecraft.network.chat.Component.literal(" · " + left + " restant" + (left > 1 ? "s" : "") + " aujourd'hui")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
            }
        }

        // The int cast drops any fractional part, so a radius of 24.9 would be shown as 24.
        int radius = (int) PeerValidationService.getPresenceRadius();
        c.append(net.minecraft.network.chat.Component.literal("\nVote sur place (rayon " + radius + " blocs) via « Aider »")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        return c;
    }
}
