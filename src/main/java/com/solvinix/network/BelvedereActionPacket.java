package com.solvinix.network;

import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.events.BelvedereService;
import com.solvinix.events.TravelService;
import com.solvinix.permission.RanksPermissionHandler;
import com.solvinix.social.BelvedereCurrents;
import com.solvinix.social.SkyService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: a Belvédère action from the Belvédères screen.
 *
 * <p>Actions
 * <ul>
 *   <li>{@code save} — saves the Belvédère's name, description, shape, icon, colour and motto.</li>
 *   <li>{@code move} — moves the Belvédère.</li>
 *   <li>{@code delete} — deletes the Belvédère.</li>
 *   <li>{@code current_here} / {@code current_auto} / {@code current_off} / {@code current_on} —
 *       sets the Belvédère's current; owner only.</li>
 *   <li>{@code current_size} — sets the current's size; {@code name} carries the three
 *       values {@code fwd;up;side}. Owner only.</li>
 *   <li>{@code sky_on} / {@code sky_off} — toggles the sky aviators; owner or staff.</li>
 * </ul>
 * Strings are clipped to their codec cap before writing, and actions are throttled
 * per player server-side.
 */
public record BelvedereActionPacket(
        String action, UUID id, String name, String description, String shape, String icon, String color, String motto
) implements CustomPacketPayload {

    /**
     * These strings are the wire protocol. The client must send exactly these, and any other
     * action falls through to a rejection and a resync.
     */
    public static final String SAVE = "save", MOVE = "move", DELETE = "delete";
    public static final String CURRENT_HERE = "current_here", CURRENT_AUTO = "current_auto",
            CURRENT_OFF = "current_off", CURRENT_ON = "current_on";
    public static final String CURRENT_SIZE = "current_size";
    public static final String SKY_ON = "sky_on", SKY_OFF = "sky_off";

    /**
     * Read caps must equal write caps. Every string is clipped before writeUtf, which throws past
     * its maximum.
     */
    private static final int TEXT_MAX = 256;
    private static final int ID_MAX = 32;

    /** Per-player last-processed game tick: action throttle. */
    private static final Map<UUID, Integer> LAST = new HashMap<>();

    /** Dedicated stamp so the size menu's spam never blocks the other actions. */
    private static final Map<UUID, Integer> LAST_SIZE = new HashMap<>();

    public static final CustomPacketPayload.Type<BelvedereActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "belvedere_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BelvedereActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeUtf(TravelLogSyncPacket.clip(v.action(), ID_MAX), ID_MAX);
                buf.writeUUID(v.id());
                buf.writeUtf(TravelLogSyncPacket.clip(v.name(), TEXT_MAX), TEXT_MAX);
                buf.writeUtf(TravelLogSyncPacket.clip(v.description(), TEXT_MAX), TEXT_MAX);
                buf.writeUtf(TravelLogSyncPacket.clip(v.shape(), ID_MAX), ID_MAX);
                buf.writeUtf(TravelLogSyncPacket.clip(v.icon(), ID_MAX), ID_MAX);
                buf.writeUtf(TravelLogSyncPacket.clip(v.color(), ID_MAX), ID_MAX);
                buf.writeUtf(TravelLogSyncPacket.clip(v.motto(), TEXT_MAX), TEXT_MAX);
            },
            buf -> new BelvedereActionPacket(
                    buf.readUtf(ID_MAX), buf.readUUID(),
                    buf.readUtf(TEXT_MAX), buf.readUtf(TEXT_MAX), buf.readUtf(ID_MAX),
                    buf.readUtf(ID_MAX), buf.readUtf(ID_MAX), buf.readUtf(TEXT_MAX)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Current / size actions: caller must own the Belvédère. */
    private static boolean current(ServerPlayer p, UUID id, String action, String arg) {
        // Ownership is checked through byOwner, so the player's own Belvédère must carry the
        // requested id. A foreign id is rejected even for staff.
        BelvedereRegistry reg = BelvedereRegistry.get();
        Belvedere b = reg != null ? reg.byOwner(p.getUUID()) : null;
        if (b == null || !b.id.equals(id)) return false;
        return switch (action) {
            case CURRENT_HERE -> BelvedereCurrents.placeHere(p, b);
            case CURRENT_AUTO -> BelvedereCurrents.auto(p, b);
            case CURRENT_OFF -> BelvedereCurrents.setOff(p, b, true);
            // "fwd;up;side" = the three size values
            case CURRENT_SIZE -> {
                // Example: "1.5;2;0.5" gives fwd 1.5, up 2, side 0.5. A wrong count or a
                // non-numeric part returns false.
                String[] os = arg != null ? arg.split(";") : new String[0];
                if (os.length != 3) yield false;
                try {
                    yield BelvedereCurrents.setSize(p, b,
                            Double.parseDouble(os[0]), Double.parseDouble(os[1]),
                            Double.parseDouble(os[2]));
                } catch (NumberFormatException ex) { yield false; }
            }
            // CURRENT_ON lands here and turns the current back on.
            default -> BelvedereCurrents.setOff(p, b, false);
        };
    }

    /** Sky aviators toggle: allowed for the owner, OPs and holders of the manage grant.
     *  Returns false when rejected. */
    private static boolean sky(ServerPlayer p, UUID id, boolean on) {
        BelvedereRegistry reg = BelvedereRegistry.get();
        // Unlike current(), this looks the Belvédère up by id, so staff can toggle one they do not
        // own.
        Belvedere b = reg != null ? reg.get(id) : null;
        if (b == null) return false;
        // Permission level 2 is the op level. Staff may also pass through the manage grant.
        boolean staff = p.hasPermissions(2)
                || RanksPermissionHandler.staffGrants(p, "ranks.belvedere.manage");
        if (!p.getUUID().equals(b.ownerUuid) && !staff) return false;
        return SkyService.setAviators(p, b, on);
    }

    public static void handle(BelvedereActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            // A null id would break the UUID lookups and comparisons below.
            if (msg.action() == null || msg.id() == null) return;
            int now = p.server.getTickCount();
            // CURRENT_SIZE has its own stamp so its spam never throttles the other actions.
            Map<UUID, Integer> throttle = CURRENT_SIZE.equals(msg.action()) ? LAST_SIZE : LAST;
            Integer last = throttle.get(p.getUUID());
            // The now - last >= 0 check means a tick count lower than the stored stamp does not
            // throttle. For example, last 100 and now 105 is blocked, while now 110 passes.
            if (last != null && now - last >= 0 && now - last < 10) {   // 10-tick throttle
                TravelService.sync(p);   // resend the true state
                return;
            }
            // Whole-map wipe keeps the map bounded to about 512 players. The cost is that
            // throttles briefly lapse.
            if (throttle.size() > 512) throttle.clear();
            // The stamp is taken before the action runs, so rejected attempts also count toward
            // the throttle.
            throttle.put(p.getUUID(), now);
            boolean ok = switch (msg.action()) {
                case SAVE -> BelvedereService.save(p, msg.id(), msg.name(), msg.description(),
                        msg.shape(), msg.icon(), msg.color(), msg.motto());
                case MOVE -> BelvedereService.move(p, msg.id());
                case DELETE -> BelvedereService.delete(p, msg.id());
                case CURRENT_HERE, CURRENT_AUTO, CURRENT_OFF, CURRENT_ON ->
                        current(p, msg.id(), msg.action(), "");
                // For size actions the name field carries the "fwd;up;side" text.
                case CURRENT_SIZE -> current(p, msg.id(), msg.action(), msg.name());
                case SKY_ON, SKY_OFF -> sky(p, msg.id(), SKY_ON.equals(msg.action()));
                default -> false;
            };
            // Server rejection → push back the true state.
            if (!ok) TravelService.sync(p);
        });
    }
}
