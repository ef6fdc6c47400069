/*
 * Registers the mod's custom network payloads with NeoForge when the mod event bus delivers
 * RegisterPayloadHandlersEvent. The single handler gets one PayloadRegistrar for the "ranks"
 * namespace and stamps it with the version from channelVersion, which is a fixed protocol prefix
 * plus the installed mod version. It then binds each payload's TYPE to its STREAM_CODEC and a
 * handler lambda, using playToClient for server-to-client traffic and playToServer for the
 * reverse. Several groups are registered by static register methods in helper classes, which
 * receive that same registrar and so share its namespace and version.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.network.chapter.ChapterPackets;
import com.solvinix.network.npc.NpcPackets;
import com.solvinix.network.town.BourgDescriptionPacket;
import com.solvinix.network.town.BourgDescriptorPacket;
import com.solvinix.network.town.BourgForgetPacket;
import com.solvinix.network.town.BourgGarrisonActionPacket;
import com.solvinix.network.town.BourgGarrisonPacket;
import com.solvinix.network.town.BourgGarrisonPagePacket;
import com.solvinix.network.town.BourgGivePacket;
import com.solvinix.network.town.BourgGreetPacket;
import com.solvinix.network.town.BourgGuestsPacket;
import com.solvinix.network.town.BourgHitPacket;
import com.solvinix.network.town.BourgInnAskPacket;
import com.solvinix.network.town.BourgInnPacket;
import com.solvinix.network.town.BourgIntentsPacket;
import com.solvinix.network.town.BourgInvitePacket;
import com.solvinix.network.town.BourgJoutePacket;
import com.solvinix.network.town.BourgLetterActionPacket;
import com.solvinix.network.town.BourgLetterMarksPacket;
import com.solvinix.network.town.BourgMinePacket;
import com.solvinix.network.town.BourgPlanPacket;
import com.solvinix.network.town.BourgPoiDeltaPacket;
import com.solvinix.network.town.BourgProbePacket;
import com.solvinix.network.town.BourgReactPacket;
import com.solvinix.network.town.BourgRegisterActionPacket;
import com.solvinix.network.town.BourgRegisterPacket;
import com.solvinix.network.town.BourgRelationActionPacket;
import com.solvinix.network.town.BourgRelationsPacket;
import com.solvinix.network.town.BourgRequestsPacket;
import com.solvinix.network.town.BourgRivalActionPacket;
import com.solvinix.network.town.BourgRivalryPacket;
import com.solvinix.network.town.BourgScenePacket;
import com.solvinix.network.town.BourgSettingsPacket;
import com.solvinix.network.town.BourgSnapshotPacket;
import com.solvinix.network.town.BourgStockReceiver;
import com.solvinix.network.town.BourgTripsPacket;
import com.solvinix.network.town.BourgTrophiesPacket;
import com.solvinix.network.town.BourgTwinsPacket;
import com.solvinix.network.town.OpenBoardPacket;
import com.solvinix.network.town.OpenBourgScreenPacket;
import com.solvinix.network.town.TownDiplomacyReceiver;
import com.solvinix.network.town.TwinInboxPacket;
import com.solvinix.network.town.anim.AnimNet;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid="ranks", bus=EventBusSubscriber.Bus.MOD)
public class RanksNetwork {
    /**
     * Public protocol string; channelVersion writes the same text, followed by a dash, in front of
     * the mod version.
     */
    public static final String PROTOCOL = "46";

    /**
     * Builds the version string handed to the registrar: the literal prefix, a dash, and the
     * version FML reports for the "ranks" mod container. Any failed lookup falls back to "?"
     * instead of throwing, so payload registration still goes ahead. Client and server must
     * produce the same whole string, mod version included.
     */
    static String channelVersion() {

        // Fallback kept when the mod list is null, the container is absent, or any step of the
        // lookup throws.
        String v = "?";
        // The lookup is wrapped so that a RuntimeException from any call in the chain is logged
        // rather than escaping into the payload registration event.
        try {
            var list = net.neoforged.fml.ModList.get();
            // ModList.get() is null-checked before use. getModContainerById returns an Optional,
            // so a missing container maps to "?" through orElse, and a present one gives its
            // ModInfo version rendered with toString.
            if (list != null)
                v = list
                    .getModContainerById("ranks")
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse("?");
        } catch (RuntimeException e) {
            // The exception goes to the logger with its stack trace. v still holds "?" here,
            // because the assignment only takes place once the whole chain has returned.
            Ranks.LOGGER.warn("[network] mod version unavailable, channel version = protocol only", e);
        }
        // Worked example: if the lookup fails, the result is "46-?"; if the container's version
        // prints as V, the result is "46-V".
        return "46-" + v;
    }

    /**
     * Called by the mod event bus during loading. The registrar comes from this event, so every
     * registration below has to happen inside this callback.
     */
    @SubscribeEvent
    public static void onRegisterPayloads(final RegisterPayloadHandlersEvent event) {
        // registrar("ranks") scopes registrations to the mod's namespace, and versioned(...)
        // returns a registrar carrying the channel version. That registrar is used for every
        // direct registration below and is passed to each helper. Peers whose version strings
        // differ for this namespace fail NeoForge's payload negotiation.
        final PayloadRegistrar r = event.registrar("ranks")
                .versioned(channelVersion());
        // Each call binds three things: the payload's TYPE (its id), the STREAM_CODEC that writes
        // it to and reads it from the buffer, and a handler that receives the decoded payload with
        // an IPayloadContext. playToClient means the server sends the payload and the handler runs
        // on the receiving client.
        r.playToClient(SyncPlayerRankPacket.TYPE,
                SyncPlayerRankPacket.STREAM_CODEC,
                (payload, ctx) -> SyncPlayerRankPacket.handle(payload, ctx));
        r.playToClient(SyncRankDefinitionsPacket.TYPE,
                SyncRankDefinitionsPacket.STREAM_CODEC,
                (payload, ctx) -> SyncRankDefinitionsPacket.handle(payload, ctx));
        r.playToClient(OpenRankScreenPacket.TYPE,
                OpenRankScreenPacket.STREAM_CODEC,
                (payload, ctx) -> OpenRankScreenPacket.handle(payload, ctx));
        r.playToClient(OpenAdminObjectivesPacket.TYPE,
                OpenAdminObjectivesPacket.STREAM_CODEC,
                (payload, ctx) -> OpenAdminObjectivesPacket.handle(payload, ctx));
        r.playToClient(OpenManageObjectivesPacket.TYPE,
                OpenManageObjectivesPacket.STREAM_CODEC,
                (payload, ctx) -> OpenManageObjectivesPacket.handle(payload, ctx));
        r.playToClient(SyncPlayerGradeBroadcastPacket.TYPE,
                SyncPlayerGradeBroadcastPacket.STREAM_CODEC,
                (payload, ctx) -> SyncPlayerGradeBroadcastPacket.handle(payload, ctx));
        r.playToClient(FxBurstPacket.TYPE,
                FxBurstPacket.STREAM_CODEC,
                (payload, ctx) -> FxBurstPacket.handle(payload, ctx));
        r.playToClient(EventZonePacket.TYPE,
                EventZonePacket.STREAM_CODEC,
                (payload, ctx) -> EventZonePacket.handle(payload, ctx));
        r.playToClient(RaceCoursePacket.TYPE,
                RaceCoursePacket.STREAM_CODEC,
                (payload, ctx) -> RaceCoursePacket.handle(payload, ctx));
        r.playToClient(PopupPacket.TYPE,
                PopupPacket.STREAM_CODEC,
                (payload, ctx) -> PopupPacket.handle(payload, ctx));
        r.playToClient(BannerPacket.TYPE,
                BannerPacket.STREAM_CODEC,
                (payload, ctx) -> BannerPacket.handle(payload, ctx));
        r.playToClient(CompassPacket.TYPE,
                CompassPacket.STREAM_CODEC,
                (payload, ctx) -> CompassPacket.handle(payload, ctx));
        r.playToClient(EventChatPacket.TYPE,
                EventChatPacket.STREAM_CODEC,
                (payload, ctx) -> EventChatPacket.handle(payload, ctx));
        r.playToClient(PromotionCardPacket.TYPE,
                PromotionCardPacket.STREAM_CODEC,
                (payload, ctx) -> PromotionCardPacket.handle(payload, ctx));
        r.playToClient(MonumentsSyncPacket.TYPE,
                MonumentsSyncPacket.STREAM_CODEC,
                (payload, ctx) -> MonumentsSyncPacket.handle(payload, ctx));
        r.playToClient(VoiceGroupsPacket.TYPE,
                VoiceGroupsPacket.STREAM_CODEC,
                (payload, ctx) -> VoiceGroupsPacket.handle(payload, ctx));
        r.playToClient(AfkStatePacket.TYPE,
                AfkStatePacket.STREAM_CODEC,
                (payload, ctx) -> AfkStatePacket.handle(payload, ctx));
        // This response type is client-bound. RequestEligibleTargetsPacket, registered further
        // down with playToServer, travels the opposite way under the same namespace and version.
        r.playToClient(EligibleTargetsResponsePacket.TYPE,
                EligibleTargetsResponsePacket.STREAM_CODEC,
                (payload, ctx) -> EligibleTargetsResponsePacket.handle(payload, ctx));
        r.playToClient(RanksTopResponsePacket.TYPE,
                RanksTopResponsePacket.STREAM_CODEC,
                (payload, ctx) -> RanksTopResponsePacket.handle(payload, ctx));
        r.playToClient(SyncValidationInfoPacket.TYPE,
                SyncValidationInfoPacket.STREAM_CODEC,
                (payload, ctx) -> SyncValidationInfoPacket.handle(payload, ctx));
        // The warp and event list and image types in this run are client-bound only. The warp and
        // event types registered later in the server-bound block all go the other way.
        r.playToClient(WarpsListResponsePacket.TYPE,
                WarpsListResponsePacket.STREAM_CODEC,
                (payload, ctx) -> WarpsListResponsePacket.handle(payload, ctx));
        r.playToClient(WarpImageResponsePacket.TYPE,
                WarpImageResponsePacket.STREAM_CODEC,
                (payload, ctx) -> WarpImageResponsePacket.handle(payload, ctx));
        r.playToClient(EventsListResponsePacket.TYPE,
                EventsListResponsePacket.STREAM_CODEC,
                (payload, ctx) -> EventsListResponsePacket.handle(payload, ctx));
        r.playToClient(EventImageResponsePacket.TYPE,
                EventImageResponsePacket.STREAM_CODEC,
                (payload, ctx) -> EventImageResponsePacket.handle(payload, ctx));
        r.playToClient(RallyCoursesResponsePacket.TYPE,
                RallyCoursesResponsePacket.STREAM_CODEC,
                (payload, ctx) -> RallyCoursesResponsePacket.handle(payload, ctx));
        r.playToClient(InspectResponsePacket.TYPE,
                InspectResponsePacket.STREAM_CODEC,
                (payload, ctx) -> InspectResponsePacket.handle(payload, ctx));
        // The lambdas pass the payload without a cast: the handler's parameter type is inferred
        // from TYPE.
        r.playToClient(DeathDetailPacket.TYPE,     DeathDetailPacket.STREAM_CODEC,     (p, c) -> DeathDetailPacket.handle(p, c));
        // The call used, playToClient or playToServer, is the only thing that sets which side may
        // send a type. The codec and handler arguments look the same in both cases, so check the
        // method name when copying a line.
        r.playToClient(StaffResultPacket.TYPE,     StaffResultPacket.STREAM_CODEC,     (p, c) -> StaffResultPacket.handle(p, c));
        r.playToClient(StaffCapsPacket.TYPE,       StaffCapsPacket.STREAM_CODEC,       (p, c) -> StaffCapsPacket.handle(p, c));
        r.playToClient(ArmorSkinStatePacket.TYPE,  ArmorSkinStatePacket.STREAM_CODEC,  (p, c) -> ArmorSkinStatePacket.handle(p, c));
        r.playToClient(ArmorCrateResultPacket.TYPE, ArmorCrateResultPacket.STREAM_CODEC, (p, c) -> ArmorCrateResultPacket.handle(p, c));
        r.playToClient(CompanionStatePacket.TYPE,  CompanionStatePacket.STREAM_CODEC,  (p, c) -> CompanionStatePacket.handle(p, c));
        r.playToClient(WeaponSkinEntityPacket.TYPE, WeaponSkinEntityPacket.STREAM_CODEC, (p, c) -> WeaponSkinEntityPacket.handle(p, c));
        r.playToClient(VoteShopStatePacket.TYPE,   VoteShopStatePacket.STREAM_CODEC,   (p, c) -> VoteShopStatePacket.handle(p, c));
        r.playToClient(SuperKeyStatePacket.TYPE,   SuperKeyStatePacket.STREAM_CODEC,   (p, c) -> SuperKeyStatePacket.handle(p, c));
        r.playToClient(ResourceBombStatePacket.TYPE, ResourceBombStatePacket.STREAM_CODEC, (p, c) -> ResourceBombStatePacket.handle(p, c));
        r.playToClient(BombPulsePacket.TYPE,       BombPulsePacket.STREAM_CODEC,       (p, c) -> BombPulsePacket.handle(p, c));
        // PremiumCratePackets nests two payload types: State is registered client-bound here, and
        // Action, on the next call, is server-bound.
        r.playToClient(PremiumCratePackets.State.TYPE,   PremiumCratePackets.State.STREAM_CODEC,   (p, c) -> PremiumCratePackets.State.handle(p, c));
        r.playToServer(PremiumCratePackets.Action.TYPE,  PremiumCratePackets.Action.STREAM_CODEC,  (p, c) -> PremiumCratePackets.Action.handle(p, c));
        r.playToClient(VoteCrateResultPacket.TYPE, VoteCrateResultPacket.STREAM_CODEC, (p, c) -> VoteCrateResultPacket.handle(p, c));
        // From here most registrations are server-bound, with a few client-bound ones mixed in.
        // For these types the handler runs on the server, and the IPayloadContext gives access to
        // the sending player.
        r.playToServer(RequestRankInfoPacket.TYPE, RequestRankInfoPacket.STREAM_CODEC, (payload, ctx) -> RequestRankInfoPacket.handle(payload, ctx));
        r.playToServer(RequestDeathDetailPacket.TYPE, RequestDeathDetailPacket.STREAM_CODEC, (payload, ctx) -> RequestDeathDetailPacket.handle(payload, ctx));
        r.playToServer(RefundDeathPacket.TYPE,       RefundDeathPacket.STREAM_CODEC,       (p, c) -> RefundDeathPacket.handle(p, c));
        r.playToServer(ToggleObjectivePacket.TYPE, ToggleObjectivePacket.STREAM_CODEC, (p, c) -> ToggleObjectivePacket.handle(p, c));
        r.playToServer(AddObjectivePacket.TYPE,    AddObjectivePacket.STREAM_CODEC,    (p, c) -> AddObjectivePacket.handle(p, c));
        r.playToServer(RemoveObjectivePacket.TYPE, RemoveObjectivePacket.STREAM_CODEC, (p, c) -> RemoveObjectivePacket.handle(p, c));
        r.playToServer(RequestEligibleTargetsPacket.TYPE, RequestEligibleTargetsPacket.STREAM_CODEC, (payload, ctx) -> RequestEligibleTargetsPacket.handle(payload, ctx));
        r.playToServer(PeerValidatePacket.TYPE,          PeerValidatePacket.STREAM_CODEC,          (p, c) -> PeerValidatePacket.handle(p, c));
        r.playToServer(SetCosmeticPacket.TYPE,     SetCosmeticPacket.STREAM_CODEC,     (p, c) -> SetCosmeticPacket.handle(p, c));
        r.playToServer(ArmorSkinActionPacket.TYPE, ArmorSkinActionPacket.STREAM_CODEC, (p, c) -> ArmorSkinActionPacket.handle(p, c));
        r.playToServer(VoteShopActionPacket.TYPE,  VoteShopActionPacket.STREAM_CODEC,  (p, c) -> VoteShopActionPacket.handle(p, c));
        r.playToServer(RequestRanksTopPacket.TYPE, RequestRanksTopPacket.STREAM_CODEC, (payload, ctx) -> RequestRanksTopPacket.handle(payload, ctx));
        r.playToServer(RequestVerificationPacket.TYPE, RequestVerificationPacket.STREAM_CODEC, (payload, ctx) -> RequestVerificationPacket.handle(payload, ctx));
        r.playToServer(LikePlayerPacket.TYPE, LikePlayerPacket.STREAM_CODEC, (payload, ctx) -> LikePlayerPacket.handle(payload, ctx));
        r.playToServer(CompanionActionPacket.TYPE, CompanionActionPacket.STREAM_CODEC, (p, c) -> CompanionActionPacket.handle(p, c));
        r.playToServer(CompanionInteractPacket.TYPE, CompanionInteractPacket.STREAM_CODEC, (p, c) -> CompanionInteractPacket.handle(p, c));
        // CompanionCuePacket goes the opposite way from its neighbours: it is client-bound, while
        // CompanionActionPacket and CompanionInteractPacket are server-bound.
        r.playToClient(CompanionCuePacket.TYPE, CompanionCuePacket.STREAM_CODEC, (p, c) -> CompanionCuePacket.handle(p, c));
        // Gestures use five types. GestureRequestPacket and GestureAnswerPacket travel to the
        // server. GesturePromptPacket, GestureAlignPacket and GestureStatePacket, registered right
        // after, travel to clients.
        r.playToServer(GestureRequestPacket.TYPE, GestureRequestPacket.STREAM_CODEC, (p, c) -> GestureRequestPacket.handle(p, c));
        r.playToServer(GestureAnswerPacket.TYPE,  GestureAnswerPacket.STREAM_CODEC,  (p, c) -> GestureAnswerPacket.handle(p, c));
        r.playToClient(GesturePromptPacket.TYPE, GesturePromptPacket.STREAM_CODEC, (p, c) -> GesturePromptPacket.handle(p, c));
        r.playToClient(GestureAlignPacket.TYPE,  GestureAlignPacket.STREAM_CODEC,  (p, c) -> GestureAlignPacket.handle(p, c));
        r.playToClient(GestureStatePacket.TYPE,  GestureStatePacket.STREAM_CODEC,  (p, c) -> GestureStatePacket.handle(p, c));
        r.playToClient(PingMarkerPacket.TYPE, PingMarkerPacket.STREAM_CODEC, (p, c) -> PingMarkerPacket.handle(p, c));
        // The warp block registers ten server-bound types in a row, from RequestWarpsPacket
        // through EditWarpPacket. Their client-bound list and image responses are registered
        // earlier.
        r.playToServer(RequestWarpsPacket.TYPE, RequestWarpsPacket.STREAM_CODEC, (payload, ctx) -> RequestWarpsPacket.handle(payload, ctx));
        r.playToServer(CreateWarpPacket.TYPE, CreateWarpPacket.STREAM_CODEC, (payload, ctx) -> CreateWarpPacket.handle(payload, ctx));
        r.playToServer(DeleteWarpPacket.TYPE, DeleteWarpPacket.STREAM_CODEC, (payload, ctx) -> DeleteWarpPacket.handle(payload, ctx));
        r.playToServer(VisitWarpPacket.TYPE, VisitWarpPacket.STREAM_CODEC, (payload, ctx) -> VisitWarpPacket.handle(payload, ctx));
        r.playToServer(LikeWarpPacket.TYPE, LikeWarpPacket.STREAM_CODEC, (payload, ctx) -> LikeWarpPacket.handle(payload, ctx));
        r.playToServer(UploadWarpPhotoPacket.TYPE, UploadWarpPhotoPacket.STREAM_CODEC, (payload, ctx) -> UploadWarpPhotoPacket.handle(payload, ctx));
        r.playToServer(RequestWarpImagePacket.TYPE, RequestWarpImagePacket.STREAM_CODEC, (payload, ctx) -> RequestWarpImagePacket.handle(payload, ctx));
        r.playToServer(MoveWarpPacket.TYPE, MoveWarpPacket.STREAM_CODEC, (p, c) -> MoveWarpPacket.handle(p, c));
        r.playToServer(PinWarpPacket.TYPE,  PinWarpPacket.STREAM_CODEC,  (p, c) -> PinWarpPacket.handle(p, c));
        r.playToServer(EditWarpPacket.TYPE, EditWarpPacket.STREAM_CODEC, (p, c) -> EditWarpPacket.handle(p, c));
        // The event block registers eight server-bound types in a row, from RequestEventsPacket
        // through EventSubscribePacket, including ForceHappeningPacket.
        r.playToServer(RequestEventsPacket.TYPE, RequestEventsPacket.STREAM_CODEC, (payload, ctx) -> RequestEventsPacket.handle(payload, ctx));
        r.playToServer(VisitEventPacket.TYPE, VisitEventPacket.STREAM_CODEC, (payload, ctx) -> VisitEventPacket.handle(payload, ctx));
        r.playToServer(CreateEventPacket.TYPE, CreateEventPacket.STREAM_CODEC, (payload, ctx) -> CreateEventPacket.handle(payload, ctx));
        r.playToServer(UploadEventPhotoPacket.TYPE, UploadEventPhotoPacket.STREAM_CODEC, (payload, ctx) -> UploadEventPhotoPacket.handle(payload, ctx));
        r.playToServer(RequestEventImagePacket.TYPE, RequestEventImagePacket.STREAM_CODEC, (payload, ctx) -> RequestEventImagePacket.handle(payload, ctx));
        r.playToServer(DeleteEventPacket.TYPE, DeleteEventPacket.STREAM_CODEC, (payload, ctx) -> DeleteEventPacket.handle(payload, ctx));
        r.playToServer(ForceHappeningPacket.TYPE, ForceHappeningPacket.STREAM_CODEC, (payload, ctx) -> ForceHappeningPacket.handle(payload, ctx));
        r.playToServer(EventSubscribePacket.TYPE, EventSubscribePacket.STREAM_CODEC, (payload, ctx) -> EventSubscribePacket.handle(payload, ctx));
        // The three rally types here are server-bound. RallyCoursesResponsePacket, registered
        // earlier, is the only client-bound rally type in this method.
        r.playToServer(RequestRallyCoursesPacket.TYPE, RequestRallyCoursesPacket.STREAM_CODEC, (payload, ctx) -> RequestRallyCoursesPacket.handle(payload, ctx));
        r.playToServer(EditRallyCoursePacket.TYPE, EditRallyCoursePacket.STREAM_CODEC, (payload, ctx) -> EditRallyCoursePacket.handle(payload, ctx));
        r.playToServer(StartRallyPacket.TYPE,      StartRallyPacket.STREAM_CODEC,      (payload, ctx) -> StartRallyPacket.handle(payload, ctx));
        // Both inspect types here are server-bound. InspectResponsePacket, registered earlier, is
        // client-bound.
        r.playToServer(RequestInspectPacket.TYPE, RequestInspectPacket.STREAM_CODEC, (p, c) -> RequestInspectPacket.handle(p, c));
        r.playToServer(InspectActionPacket.TYPE,  InspectActionPacket.STREAM_CODEC,  (p, c) -> InspectActionPacket.handle(p, c));
        // Staff panel and journal: two client-bound types come first, followed by three
        // server-bound ones, StaffActionPacket among them.
        r.playToClient(StaffPanelResponsePacket.TYPE, StaffPanelResponsePacket.STREAM_CODEC, (p, c) -> StaffPanelResponsePacket.handle(p, c));
        r.playToClient(JournalResponsePacket.TYPE,    JournalResponsePacket.STREAM_CODEC,    (p, c) -> JournalResponsePacket.handle(p, c));
        r.playToServer(RequestStaffPanelPacket.TYPE, RequestStaffPanelPacket.STREAM_CODEC, (p, c) -> RequestStaffPanelPacket.handle(p, c));
        r.playToServer(RequestJournalPacket.TYPE,    RequestJournalPacket.STREAM_CODEC,    (p, c) -> RequestJournalPacket.handle(p, c));
        r.playToServer(StaffActionPacket.TYPE,       StaffActionPacket.STREAM_CODEC,       (p, c) -> StaffActionPacket.handle(p, c));
        // EventLiveSyncPacket is client-bound and EventLiveActionPacket is server-bound, so the
        // two cross in opposite directions.
        r.playToClient(EventLiveSyncPacket.TYPE, EventLiveSyncPacket.STREAM_CODEC, (p, c) -> EventLiveSyncPacket.handle(p, c));
        r.playToServer(EventLiveActionPacket.TYPE, EventLiveActionPacket.STREAM_CODEC, (p, c) -> EventLiveActionPacket.handle(p, c));
        // The player-card types alternate direction. The request and action types are
        // server-bound; the card and action-state types are client-bound.
        r.playToServer(PlayerCardRequestPacket.TYPE, PlayerCardRequestPacket.STREAM_CODEC, (p, c) -> PlayerCardRequestPacket.handle(p, c));
        r.playToClient(PlayerCardPacket.TYPE,        PlayerCardPacket.STREAM_CODEC,        (p, c) -> PlayerCardPacket.handle(p, c));
        r.playToServer(PlayerActionPacket.TYPE,      PlayerActionPacket.STREAM_CODEC,      (p, c) -> PlayerActionPacket.handle(p, c));
        r.playToClient(PlayerActionStatePacket.TYPE, PlayerActionStatePacket.STREAM_CODEC, (p, c) -> PlayerActionStatePacket.handle(p, c));
        // Travel log: two client-bound types, then RequestTravelLogPacket, which is server-bound.
        r.playToClient(TravelLogSyncPacket.TYPE, TravelLogSyncPacket.STREAM_CODEC, (p, c) -> TravelLogSyncPacket.handle(p, c));
        r.playToClient(StampGrantedPacket.TYPE,  StampGrantedPacket.STREAM_CODEC,  (p, c) -> StampGrantedPacket.handle(p, c));
        r.playToServer(RequestTravelLogPacket.TYPE, RequestTravelLogPacket.STREAM_CODEC, (payload, ctx) -> RequestTravelLogPacket.handle(payload, ctx));
        r.playToServer(GuidePlacePacket.TYPE, GuidePlacePacket.STREAM_CODEC, (p, c) -> GuidePlacePacket.handle(p, c));
        // BelvedereActionPacket is registered server-bound only; no Belvedere type is registered
        // client-bound in this method.
        r.playToServer(BelvedereActionPacket.TYPE,
                BelvedereActionPacket.STREAM_CODEC,
                (p, c) -> BelvedereActionPacket.handle(p, c));
        // The elytra rules and rising currents types are client-bound.
        r.playToClient(ElytraRulesPacket.TYPE, ElytraRulesPacket.STREAM_CODEC,
                (payload, ctx) -> ElytraRulesPacket.handle(payload, ctx));
        r.playToClient(RisingCurrentsPacket.TYPE, RisingCurrentsPacket.STREAM_CODEC,
                (payload, ctx) -> RisingCurrentsPacket.handle(payload, ctx));
        // Town types from the town package start here. Each has its lambda on a second line, and
        // direction still varies from type to type.
        r.playToClient(BourgSnapshotPacket.TYPE, BourgSnapshotPacket.STREAM_CODEC,
                (p, c) -> BourgSnapshotPacket.handle(p, c));
        r.playToClient(BourgTripsPacket.TYPE, BourgTripsPacket.STREAM_CODEC,
                (p, c) -> BourgTripsPacket.handle(p, c));
        r.playToClient(BourgForgetPacket.TYPE, BourgForgetPacket.STREAM_CODEC,
                (p, c) -> BourgForgetPacket.handle(p, c));
        r.playToClient(BourgGreetPacket.TYPE, BourgGreetPacket.STREAM_CODEC,
                (p, c) -> BourgGreetPacket.handle(p, c));
        r.playToClient(BourgPlanPacket.TYPE, BourgPlanPacket.STREAM_CODEC,
                (p, c) -> BourgPlanPacket.handle(p, c));
        r.playToClient(OpenBourgScreenPacket.TYPE, OpenBourgScreenPacket.STREAM_CODEC,
                (p, c) -> OpenBourgScreenPacket.handle(p, c));
        // BourgSettingsPacket and BourgDescriptionPacket are the first server-bound town types.
        // The snapshot, trips, forget, greet, plan and screen types above are all client-bound.
        r.playToServer(BourgSettingsPacket.TYPE, BourgSettingsPacket.STREAM_CODEC,
                (p, c) -> BourgSettingsPacket.handle(p, c));
        r.playToServer(BourgDescriptionPacket.TYPE, BourgDescriptionPacket.STREAM_CODEC,
                (p, c) -> BourgDescriptionPacket.handle(p, c));
        r.playToClient(BourgRequestsPacket.TYPE, BourgRequestsPacket.STREAM_CODEC,
                (p, c) -> BourgRequestsPacket.handle(p, c));
        r.playToClient(BourgReactPacket.TYPE, BourgReactPacket.STREAM_CODEC,
                (p, c) -> BourgReactPacket.handle(p, c));

        // BourgGivePacket and BourgHitPacket are both server-bound. The requests and react types
        // just above are client-bound.
        r.playToServer(BourgGivePacket.TYPE, BourgGivePacket.STREAM_CODEC,
                (p, c) -> BourgGivePacket.handle(p, c));

        r.playToServer(BourgHitPacket.TYPE, BourgHitPacket.STREAM_CODEC,
                (p, c) -> BourgHitPacket.handle(p, c));

        // as cenas da vila
        r.playToClient(BourgScenePacket.TYPE, BourgScenePacket.STREAM_CODEC,
                (p, c) -> BourgScenePacket.handle(p, c));

        r.playToClient(BourgGuestsPacket.TYPE, BourgGuestsPacket.STREAM_CODEC,
                (p, c) -> BourgGuestsPacket.handle(p, c));

        // Letters: BourgLetterActionPacket is server-bound, and BourgLetterMarksPacket, registered
        // next, is client-bound.
        r.playToServer(BourgLetterActionPacket.TYPE, BourgLetterActionPacket.STREAM_CODEC,
                (p, c) -> BourgLetterActionPacket.handle(p, c));
        r.playToClient(BourgLetterMarksPacket.TYPE, BourgLetterMarksPacket.STREAM_CODEC,
                (p, c) -> BourgLetterMarksPacket.handle(p, c));

        // o quadro de anúncios abre no cliente
        r.playToClient(OpenBoardPacket.TYPE, OpenBoardPacket.STREAM_CODEC,
                (p, c) -> OpenBoardPacket.handle(p, c));

        // The descriptor, intents, POI delta and probe types are all client-bound.
        r.playToClient(BourgDescriptorPacket.TYPE, BourgDescriptorPacket.STREAM_CODEC,
                (p, c) -> BourgDescriptorPacket.handle(p, c));
        r.playToClient(BourgIntentsPacket.TYPE, BourgIntentsPacket.STREAM_CODEC,
                (p, c) -> BourgIntentsPacket.handle(p, c));
        r.playToClient(BourgPoiDeltaPacket.TYPE, BourgPoiDeltaPacket.STREAM_CODEC,
                (p, c) -> BourgPoiDeltaPacket.handle(p, c));
        r.playToClient(BourgProbePacket.TYPE, BourgProbePacket.STREAM_CODEC,
                (p, c) -> BourgProbePacket.handle(p, c));
        // Inn: BourgInnPacket is client-bound and BourgInnAskPacket is server-bound.
        r.playToClient(BourgInnPacket.TYPE, BourgInnPacket.STREAM_CODEC,
                (p, c) -> BourgInnPacket.handle(p, c));
        r.playToServer(BourgInnAskPacket.TYPE, BourgInnAskPacket.STREAM_CODEC,
                (p, c) -> BourgInnAskPacket.handle(p, c));
        // BourgRegisterPacket and BourgMinePacket are client-bound. BourgRegisterActionPacket, two
        // calls later, is server-bound.
        r.playToClient(BourgRegisterPacket.TYPE, BourgRegisterPacket.STREAM_CODEC,
                (p, c) -> BourgRegisterPacket.handle(p, c));
        r.playToClient(BourgMinePacket.TYPE, BourgMinePacket.STREAM_CODEC,
                (p, c) -> BourgMinePacket.handle(p, c));
        r.playToServer(BourgRegisterActionPacket.TYPE, BourgRegisterActionPacket.STREAM_CODEC,
                (p, c) -> BourgRegisterActionPacket.handle(p, c));

        // The relations, twins and TwinInboxPacket types are client-bound, and
        // BourgRelationActionPacket is server-bound. TwinInboxPacket is imported from the same
        // town package even though it lacks the Bourg prefix.
        r.playToClient(BourgRelationsPacket.TYPE, BourgRelationsPacket.STREAM_CODEC,
                (p, c) -> BourgRelationsPacket.handle(p, c));
        r.playToClient(BourgTwinsPacket.TYPE, BourgTwinsPacket.STREAM_CODEC,
                (p, c) -> BourgTwinsPacket.handle(p, c));
        r.playToClient(TwinInboxPacket.TYPE, TwinInboxPacket.STREAM_CODEC,
                (p, c) -> TwinInboxPacket.handle(p, c));
        r.playToServer(BourgRelationActionPacket.TYPE, BourgRelationActionPacket.STREAM_CODEC,
                (p, c) -> BourgRelationActionPacket.handle(p, c));

        // The invite, joute, trophies and rivalry types are client-bound. BourgRivalActionPacket,
        // which follows them, is the only server-bound type in this group.
        r.playToClient(BourgInvitePacket.TYPE, BourgInvitePacket.STREAM_CODEC,
                (p, c) -> BourgInvitePacket.handle(p, c));
        r.playToClient(BourgJoutePacket.TYPE, BourgJoutePacket.STREAM_CODEC,
                (p, c) -> BourgJoutePacket.handle(p, c));
        r.playToClient(BourgTrophiesPacket.TYPE, BourgTrophiesPacket.STREAM_CODEC,
                (p, c) -> BourgTrophiesPacket.handle(p, c));
        r.playToClient(BourgRivalryPacket.TYPE, BourgRivalryPacket.STREAM_CODEC,
                (p, c) -> BourgRivalryPacket.handle(p, c));
        r.playToServer(BourgRivalActionPacket.TYPE, BourgRivalActionPacket.STREAM_CODEC,
                (p, c) -> BourgRivalActionPacket.handle(p, c));
        // Garrison: the main and page types are client-bound, and BourgGarrisonActionPacket is
        // server-bound.
        r.playToClient(BourgGarrisonPacket.TYPE, BourgGarrisonPacket.STREAM_CODEC,
                (p, c) -> BourgGarrisonPacket.handle(p, c));
        r.playToClient(BourgGarrisonPagePacket.TYPE, BourgGarrisonPagePacket.STREAM_CODEC,
                (p, c) -> BourgGarrisonPagePacket.handle(p, c));
        r.playToServer(BourgGarrisonActionPacket.TYPE, BourgGarrisonActionPacket.STREAM_CODEC,
                (p, c) -> BourgGarrisonActionPacket.handle(p, c));
        // These helpers register their own groups on the same registrar r, so their payloads share
        // the "ranks" namespace and the channel version. Each TYPE should be registered only once
        // across this method and all the helpers.
        RitualPackets.register(r);
        RetourPackets.register(r);
        PersonaPackets.register(r);

        // BourgStockReceiver and TownDiplomacyReceiver come from the town package like the Bourg
        // types above. Instead of their TYPE and STREAM_CODEC being bound here, they register
        // themselves through the passed registrar.
        BourgStockReceiver.register(r);
        TownDiplomacyReceiver.register(r);
        // ChapterPackets and AnimNet are imported from subpackages. ActivityPackets and
        // GradeEditorPackets, like RitualPackets, have no import and so resolve in this package.
        ChapterPackets.register(r);
        ActivityPackets.register(r);
        AnimNet.register(r);
        GradeEditorPackets.register(r);

        // Both crate display types here are client-bound. NpcPackets, from the npc subpackage,
        // then registers its group on the same registrar.
        r.playToClient(PhysicalCratePacket.TYPE, PhysicalCratePacket.STREAM_CODEC, (p, c) -> PhysicalCratePacket.handle(p, c));
        r.playToClient(CrateShowPacket.TYPE, CrateShowPacket.STREAM_CODEC, (p, c) -> CrateShowPacket.handle(p, c));
        NpcPackets.register(r);

        // TablistInfoPacket is client-bound. Voice muting uses VoiceMutePacket toward the server
        // and VoiceMutedPacket toward clients.
        r.playToClient(TablistInfoPacket.TYPE, TablistInfoPacket.STREAM_CODEC, (p, c) -> TablistInfoPacket.handle(p, c));
        r.playToServer(VoiceMutePacket.TYPE, VoiceMutePacket.STREAM_CODEC, (p, c) -> VoiceMutePacket.handle(p, c));
        r.playToClient(VoiceMutedPacket.TYPE, VoiceMutedPacket.STREAM_CODEC, (p, c) -> VoiceMutedPacket.handle(p, c));
        // AidePackets is the last helper called, so its registrations are added after every direct
        // registration above. It has no import and lives in this package.
        AidePackets.register(r);
    }
}
