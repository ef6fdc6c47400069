/*
 * Takes an event creation or edit request from the client panel and applies it on the server. The
 * codec writes the fifteen fields in a fixed order, and the reader must consume them in that same
 * order. handle runs on the server work queue and checks the manage permission. When the edit flag
 * is set it delegates to edit; otherwise it builds a new GameEvent at the sender's position,
 * clamps its values, optionally applies a ritual and weekly repeats, and stores the result. Both
 * paths report refusals through fail, then record a staff audit entry and send the sender a
 * refreshed events list.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.permission.RanksPermissionHandler;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S : un joueur avec la permission {@code ranks.event.manage} cree (ou edite) un evenement depuis le
 * panneau Evenements. Reserve aux admins au-dela du plafond de recompense. */
public record CreateEventPacket(UUID id, String title, String description, String category, String iconItem,
                                long startAt, int durationHours, int reputationReward, int civismeReward,
                                String cosmeticType, String cosmeticId,
                                String ritual, int repeatWeeks,
                                boolean edit, boolean moveHere) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CreateEventPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "create_event"));

    /**
     * Writer and reader must stay field-for-field in lockstep. The ritual string is limited to 16
     * characters on both sides, and repeatWeeks travels as a var-int rather than a fixed int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateEventPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeUUID(v.id()); buf.writeUtf(v.title()); buf.writeUtf(v.description());
                buf.writeUtf(v.category()); buf.writeUtf(v.iconItem()); buf.writeLong(v.startAt());
                buf.writeInt(v.durationHours()); buf.writeInt(v.reputationReward()); buf.writeInt(v.civismeReward());
                // Null cosmetic and ritual values are sent as empty strings, so the receiving side
                // never gets null for these three fields.
                buf.writeUtf(v.cosmeticType() == null ? "" : v.cosmeticType());
                buf.writeUtf(v.cosmeticId() == null ? "" : v.cosmeticId());
                buf.writeUtf(v.ritual() == null ? "" : v.ritual(), 16);
                buf.writeVarInt(v.repeatWeeks());
                buf.writeBoolean(v.edit());
                buf.writeBoolean(v.moveHere());
            },
            buf -> new CreateEventPacket(buf.readUUID(), buf.readUtf(), buf.readUtf(), buf.readUtf(),
                    buf.readUtf(), buf.readLong(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readUtf(), buf.readUtf(), buf.readUtf(16), buf.readVarInt(),
                    buf.readBoolean(), buf.readBoolean()));

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The packet is client-to-server, so ctx.player() is cast to ServerPlayer. All checks and
     * registry changes run inside enqueueWork, on the server's main thread.
     */
    public static void handle(CreateEventPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            // Operators at permission level 2 or higher pass without the staff grant.
            if (!p.hasPermissions(2) && !RanksPermissionHandler.staffGrants(p, "ranks.event.manage")) {
                fail(p, "Tu n'as pas la permission de creer un evenement."); return;
            }
            EventRegistry reg = Ranks.getEvents();
            // If the event registry is not loaded, the request is dropped without any message to
            // the player.
            if (reg == null) return;

            // Edition (carte programmee ou en direct) ou deplacement de la carte active — voir edit().
            if (msg.edit()) { edit(p, reg, msg); return; }

            // A creation whose id already exists is dropped silently, so the same packet arriving
            // twice stores only one card.
            if (reg.get(msg.id()) != null) return;          // identifiant deja utilise
            String title = msg.title() == null ? "" : msg.title().trim();
            if (title.isEmpty()) { fail(p, "Donne un titre a l'evenement."); return; }
            // The title is trimmed first and only then cut to 64 characters.
            if (title.length() > 64) title = title.substring(0, 64);

            // Plafond de recompense : au-dela d'un niveau raisonnable, seul un admin peut.
            boolean admin = StaffPerms.isAdmin(p);
            com.solvinix.config.RanksConfig cfg = Ranks.getConfig();
            // Defaults are 30 and 10 when no config is loaded. The check uses the raw packet
            // values before any clamping, so a non-admin sending 31 reputation against a cap of 30
            // is refused.
            int repMax = cfg != null ? cfg.getEventRewardReputationMax() : 30;
            int civMax = cfg != null ? cfg.getEventRewardCivismeMax() : 10;
            if (!admin && (msg.reputationReward() > repMax || msg.civismeReward() > civMax)) {
                fail(p, "Recompense trop elevee : " + repMax + " reputation et " + civMax
                        + " civisme maximum (au-dela : admin).");
                return;
            }
            // Le cosmetique EXCLUSIF en recompense est reserve aux admins.
            String ct0 = msg.cosmeticType() == null ? "" : msg.cosmeticType().trim();
            String ci0 = msg.cosmeticId() == null ? "" : msg.cosmeticId().trim();
            // For non-admins, a cosmetic with both type and id non-empty is refused outright,
            // without checking whether the key exists. A single empty part passes this check.
            if (!admin && !ct0.isEmpty() && !ci0.isEmpty()) {
                fail(p, "Le cosmetique exclusif en recompense est reserve aux admins."); return;
            }

            // Duration is clamped to 1..720 hours, so 0 becomes 1 and 1000 becomes 720.
            int hours = Math.max(1, Math.min(720, msg.durationHours()));
            long now = System.currentTimeMillis();
            GameEvent e = new GameEvent(msg.id());
            e.type = GameEvent.Type.SCHEDULED;
            e.kind = msg.category() == null ? "" : msg.category().trim();
            e.title = title;
            e.description = msg.description() == null ? "" : msg.description().trim();
            // Position = la ou le staff se trouve : la carte pointera ici.
            e.dim = p.level().dimension().location().toString();
            e.x = p.getX(); e.y = p.getY(); e.z = p.getZ();
            e.yaw = p.getYRot(); e.pitch = p.getXRot();
            // Icone de la carte : l'item choisi dans la creation, sinon celui tenu en main.
            String icon = msg.iconItem() == null ? "" : msg.iconItem().trim();
            if (icon.isEmpty()) {
                net.minecraft.world.item.ItemStack held = p.getMainHandItem();
                // When no icon is chosen and the main hand is empty, the icon falls back to the
                // compass; otherwise it is the held item's registry key.
                icon = held.isEmpty() ? "minecraft:compass"
                        : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
            }
            e.iconItem = icon;
            e.createdAt = now;
            // Debut : la date demandee, sinon maintenant.
            long start = msg.startAt() > 0 ? msg.startAt() : now;
            e.startAt = start;
            // The long literal forces long arithmetic: 720 h gives 720 × 3_600_000 = 2_592_000_000
            // ms, which would overflow an int.
            e.endAt = start + hours * 3_600_000L;
            // Une date future = carte programmee, sinon active tout de suite.
            e.state = (start > now + 1000) ? GameEvent.State.ANNOUNCED : GameEvent.State.ACTIVE;

            // Clamping happens after the admin cap check, so even admins are held to 0..1000
            // reputation and 0..100 civisme.
            e.reward.reputation = Math.max(0, Math.min(1000, msg.reputationReward()));
            e.reward.civisme = Math.max(0, Math.min(100, msg.civismeReward()));
            String ct = msg.cosmeticType() == null ? "" : msg.cosmeticType().trim();
            String ci = msg.cosmeticId() == null ? "" : msg.cosmeticId().trim();
            // The cosmetic is kept only when "type:id" resolves through exclusiveByKey. An unknown
            // key still creates the event, just without a cosmetic reward.
            if (!ct.isEmpty() && !ci.isEmpty() && com.solvinix.data.Cosmetics.exclusiveByKey(ct + ":" + ci) != null) {
                e.reward.cosmeticType = ct; e.reward.cosmeticId = ci;   // n'offre que du reel
            }
            e.createdBy = p.getUUID();

            // Weeks are clamped to 1..12, and a value of 1 or less yields a single card.
            int weeks = Math.max(1, Math.min(12, msg.repeatWeeks()));
            String ritual = msg.ritual() == null ? "" : msg.ritual().trim();
            // Un rite choisi est applique par le helper partage.
            if ("veillee".equals(ritual) || "foire".equals(ritual))
                com.solvinix.events.ritual.RitualService.applyRitual(e, ritual, msg.startAt(),
                        p.getUUID(), p.getName().getString());
            java.util.List<GameEvent> created = new java.util.ArrayList<>();
            created.add(e);
            // repeatWeekly runs after applyRitual, so it receives the event with the ritual
            // already applied. The copies follow the original in the list.
            if (weeks > 1)
                created.addAll(com.solvinix.events.ritual.RitualService.repeatWeekly(e, weeks));
            // Une autre Foire a moins de 6 h d'une des cartes : refus, aucune carte creee.
            if ("foire".equals(e.ritual)) for (GameEvent c : created) {
                // Every card of a series is tested, including each weekly copy. A clash on any one
                // of them rejects the whole request before anything is stored.
                GameEvent other = com.solvinix.events.ritual.FoireService.clash(c.startAt);
                if (other != null) {
                    fail(p, "Une Foire existe deja a moins de 6 h (" + com.solvinix.events.ritual.Rituals.when(other.startAt)
                            + ") : supprime-la ou choisis un autre creneau.");
                    return;
                }
            }
            if (e.isRitual())
                // Les rites sont publies par le service des rites.
                com.solvinix.events.ritual.RitualService.publishCreated(p.getServer(), created);
            else
                for (GameEvent c : created) reg.add(c);

            // For rituals the audit duration comes from endAt minus startAt in minutes; for
            // example, 5_400_000 ms reads "90 min". Other events use the clamped hours.
            com.solvinix.moderation.StaffAudit.record(p.getUUID(), p.getName().getString(), null, "",
                    "event_create", "" + "\u00ab " + title + " \u00bb "
                            + (e.isRitual()
                                    ? ((e.endAt - e.startAt) / 60_000L) + " min"
                                    : hours + " h")
                            + ", recompense : "
                            + (e.reward.isEmpty() ? "aucune" : e.reward.label())
                            + (e.state == GameEvent.State.ANNOUNCED ? " (programme)" : " (immediat)")
                            + (weeks > 1 ? ", chaque semaine x" + weeks : ""), "panel");
            p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("Evenement cree : ").withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(title).withStyle(ChatFormatting.WHITE)));
            // The success result is also sent to the panel, alongside the chat message above.
            StaffResultPacket.send(p, true, "Evenement cree : " + title);
            // Liste rafraichie cote panneau : la nouvelle carte y apparait.
            PacketDistributor.sendToPlayer(p, EventsListResponsePacket.buildFor(p));
        });
    }

    /** Edition d'une carte d'agenda (ANNOUNCED) ou de l'evenement en direct (ACTIVE).
     *  Memes regles de recompense que la creation (plafond + cosmetique exclusif = admin). */
    private static void edit(ServerPlayer p, EventRegistry reg, CreateEventPacket msg) {
        // Only SCHEDULED events are editable. A missing id and a different event type both get the
        // same "no longer exists" message.
        GameEvent e = reg.get(msg.id());
        if (e == null || e.type != GameEvent.Type.SCHEDULED) {
            fail(p, "Cette carte n'existe plus."); return;
        }
        // Cards that are neither announced nor active are refused, so finished cards stay
        // unchanged.
        if (e.state != GameEvent.State.ANNOUNCED && e.state != GameEvent.State.ACTIVE) {
            fail(p, "Une carte terminee ne se modifie plus."); return;
        }
        String title = msg.title() == null ? "" : msg.title().trim();
        if (title.isEmpty()) { fail(p, "Donne un titre a l'evenement."); return; }
        if (title.length() > 64) title = title.substring(0, 64);

        boolean admin = StaffPerms.isAdmin(p);
        com.solvinix.config.RanksConfig cfg = Ranks.getConfig();
        int repMax = cfg != null ? cfg.getEventRewardReputationMax() : 30;
        int civMax = cfg != null ? cfg.getEventRewardCivismeMax() : 10;
        // Unlike creation, these values are clamped before the cap check and compared with the
        // stored reward. For example, with a stored 50 and a cap of 30, a non-admin may send 50 or
        // 20 but not 40.
        int rep = Math.max(0, Math.min(1000, msg.reputationReward()));
        int civ = Math.max(0, Math.min(100, msg.civismeReward()));
        // Conserver une recompense deja au-dela du plafond est autorise ; la CHANGER au-dela est bloque.
        if (!admin && ((rep != e.reward.reputation && rep > repMax)
                || (civ != e.reward.civisme && civ > civMax))) {
            fail(p, "Recompense trop elevee : " + repMax + " reputation et " + civMax
                    + " civisme maximum (au-dela : admin).");
            return;
        }
        String ct = msg.cosmeticType() == null ? "" : msg.cosmeticType().trim();
        String ci = msg.cosmeticId() == null ? "" : msg.cosmeticId().trim();
        // Both sides are compared after trimming. Any change, including clearing the cosmetic,
        // needs an admin.
        boolean cosChanged = !ct.equals(e.reward.cosmeticType) || !ci.equals(e.reward.cosmeticId);
        if (!admin && cosChanged) {
            fail(p, "Le cosmetique exclusif en recompense est reserve aux admins."); return;
        }

        long now = System.currentTimeMillis();
        e.title = title;
        e.description = msg.description() == null ? "" : msg.description().trim();
        // La categorie d'un rite reste celle fixee a sa creation.
        if (!e.isRitual()) e.kind = msg.category() == null ? "" : msg.category().trim();
        String icon = msg.iconItem() == null ? "" : msg.iconItem().trim();
        // An empty icon keeps the current one, unlike creation, which falls back to the held item.
        if (!icon.isEmpty()) e.iconItem = icon;
        // A ritual keeps its current length. Other events take their length from the clamped
        // hours, for example 3 h = 10_800_000 ms.
        long span = e.isRitual() ? (e.endAt - e.startAt)
                : Math.max(1, Math.min(720, msg.durationHours())) * 3_600_000L;
        // Only ANNOUNCED cards can move their start, and never to a time before now. An ACTIVE
        // card keeps its start even if a new one is sent.
        if (e.state == GameEvent.State.ANNOUNCED && msg.startAt() > 0 && msg.startAt() != e.startAt) {
            // Reprogrammation : le rappel Discord est reinitialise pour la nouvelle heure.
            e.startAt = Math.max(now, msg.startAt());
            e.discordPinged = false;
        }
        // The end is always at least one minute after the start. This floor only takes effect when
        // the span is under 60_000 ms.
        e.endAt = Math.max(e.startAt + 60_000L, e.startAt + span);
        // Une carte en cours dont la fin est deja passee garde au moins une minute.
        if (e.state == GameEvent.State.ACTIVE && e.endAt <= now) e.endAt = now + 60_000L;

        e.reward.reputation = rep;
        e.reward.civisme = civ;
        // The cosmetic fields are rewritten only on change. An unknown key clears both fields
        // instead of refusing the edit.
        if (cosChanged) {
            boolean ok = !ct.isEmpty() && !ci.isEmpty()
                    && com.solvinix.data.Cosmetics.exclusiveByKey(ct + ":" + ci) != null;
            e.reward.cosmeticType = ok ? ct : "";
            e.reward.cosmeticId = ok ? ci : "";
        }
        // With moveHere, the card is re-anchored to the editor's current dimension, position and
        // facing; otherwise the location is left unchanged.
        if (msg.moveHere()) {
            e.dim = p.level().dimension().location().toString();
            e.x = p.getX(); e.y = p.getY(); e.z = p.getZ();
            e.yaw = p.getYRot(); e.pitch = p.getXRot();
        }
        // The edited event is changed in place inside the registry, so the registry is flagged and
        // then saved right away.
        reg.markDirty();
        reg.save();

        com.solvinix.moderation.StaffAudit.record(p.getUUID(), p.getName().getString(), null, "",
                "event_edit", "\u00ab " + title + " \u00bb modifie"
                        + (msg.moveHere() ? " (deplace ici)" : "")
                        + ", recompense : " + (e.reward.isEmpty() ? "aucune" : e.reward.label()),
                "panel");
        StaffResultPacket.send(p, true, "Evenement modifie : " + title);
        PacketDistributor.sendToPlayer(p, EventsListResponsePacket.buildFor(p));
    }

    /**
     * A refusal goes both to chat in red and to the panel as a failed result, so the panel can
     * show the reason.
     */
    private static void fail(ServerPlayer p, String m) {
        p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(m).withStyle(ChatFormatting.RED)));
        StaffResultPacket.send(p, false, m);
    }
}
