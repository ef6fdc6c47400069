/*
 * Manages each player's single panorama site and the staff-run official ones, all held in
 * BelvedereRegistry, and ties the player's site to the peer-validated "p4_belvedere" objective.
 * The player actions save, move, delete and setPhoto go through lockReason, which looks at the
 * site status and at voteInProgress. Changes are saved to the registry at once and followed by
 * TravelService.sync so the client view stays current. Peer-validation outcomes arrive through the
 * onObjective hooks and all end in setStatus; reconcile catches a PENDING site whose objective was
 * already validated. Staff methods create, edit, delete and teleport to official sites, and each
 * one is audited and reported to CapitalTour.
 */
package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeLoader;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.events.ritual.GazetteService;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.network.SyncPlayerRankPacket;
import com.solvinix.promotion.PeerValidationService;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The player's belvedere (panorama): one site per player, plus staff-managed official ones.
 * A player's site can't be edited, moved or given a new photo while a validation is in
 * progress or once it is VALIDATED; it can't be deleted once VALIDATED. The site becomes
 * discoverable once its objective (p4_belvedere) is validated by peers.
 */
public final class BelvedereService {

    /**
     * Only static members; the class is never instantiated.
     */
    private BelvedereService() {}

    /**
     * Shared feedback helper: a gray "[Ranks] " tag followed by the message in the given color.
     */
    private static void tell(ServerPlayer p, String message, ChatFormatting color) {
        p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(message).withStyle(color)));
    }

    /** Whether the belvedere objective is open for the player and not validated yet. */
    public static boolean objectiveOpen(PlayerRankData d) {
        // Returns false when grades are not loaded or the player has no data, so callers treat a
        // missing setup as "objective closed".
        GradeLoader loader = Ranks.getGradeLoader();
        if (loader == null || d == null) return false;
        ObjectiveDefinition obj = loader.getObjectiveById("p4_belvedere");
        return PeerValidationService.objectiveOpenFor(loader, d.getGradeIndex(), obj)
                && !d.isObjectiveValidated("p4_belvedere");
    }

    /**
     * A validation is currently in progress for the belvedere objective: votes were already
     * cast, or a call was made within the verification call cooldown.
     */
    public static boolean voteInProgress(PlayerRankData d) {
        // Null data or no submission for the objective means nothing is in progress.
        PlayerRankData.Submission sub = d != null ? d.getSubmission("p4_belvedere") : null;
        if (sub == null) return false;
        // Any cast vote locks the site, no matter how old the call is.
        if (!sub.votes.isEmpty()) return true;
        // Example: a 300 s cooldown gives 300000 ms; a call made 10 s ago has 10000 <= 300000
        // elapsed, so it is in progress. Without config the window is 0 ms, so in practice only
        // votes lock.
        long ttlMs = Ranks.getConfig() != null
                ? Ranks.getConfig().getVerificationCallCooldownSeconds() * 1000L : 0L;
        // calledAt of 0 means no call was ever made.
        return sub.calledAt > 0 && System.currentTimeMillis() - sub.calledAt <= ttlMs;
    }

    /** Reason the player's belvedere can't be changed, or null if editable. */
    private static String lockReason(Belvedere b, PlayerRankData d) {
        // VALIDATED is checked first, so its message wins over a running vote. d may be null
        // (setPhoto passes null without a database); then only the status can lock.
        if (b.status == Belvedere.Status.VALIDATED)
            return "Ton panorama est valide : il ne peut plus etre modifie (demande au staff).";
        if (voteInProgress(d))
            return "Une validation est en cours sur ton panorama : attends le verdict.";
        return null;
    }

    /** Creates or updates (same id) the player's belvedere, rebuilding its design. Returns success. */
    public static boolean save(ServerPlayer p, UUID id, String name, String desc,
                               String shape, String icon, String color, String motto) {
        // Missing registry, database, player data or id makes save fail silently, with no message.
        BelvedereRegistry reg = BelvedereRegistry.get();
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (reg == null || d == null || id == null) return false;

        // The name is cut to 24 characters; a name that is empty after sanitizing is refused with
        // a message, while an empty description is accepted.
        String cleanName = Warp.sanitize(name, 24);
        if (cleanName.isEmpty()) {
            tell(p, "Donne un nom a ton panorama.", ChatFormatting.RED);
            return false;
        }
        String cleanDesc = Warp.sanitize(desc, 100);

        // One site per owner: whether an owner site exists decides between editing it and creating
        // a new one.
        Belvedere own = reg.byOwner(p.getUUID());
        if (own != null) {
            // Editing the existing one.
            if (!own.id.equals(id)) {
                tell(p, "Tu as deja un panorama (« " + own.name + " ») : un seul par joueur.",
                        ChatFormatting.RED);
                return false;
            }
            String lock = lockReason(own, d);
            if (lock != null) {
                tell(p, lock, ChatFormatting.RED);
                // Resync after a refusal so the client drops its unsaved edits and shows the
                // stored site again.
                TravelService.sync(p);
                return false;
            }
            own.name = cleanName;
            own.description = cleanDesc;
            // The owner name is refreshed on each edit, so a renamed player appears under the
            // current name.
            own.ownerName = p.getName().getString();
            own.setDesign(shape, icon, color, motto);
            reg.markDirty();
            reg.save(); // persist right away
            tell(p, "Panorama modifie : " + own.name, ChatFormatting.GREEN);
            TravelService.sync(p);
            return true;
        }

        // Creating a new one.
        if (d.isCivismeFrozen()) {
            tell(p, "Ton civisme est trop bas (sanctions en cours) : creation de panorama gelee"
                    + " jusqu'a remontee.", ChatFormatting.RED);
            return false;
        }
        WarpRegistry warps = Ranks.getWarps();
        // An id already used by a belvedere or by a warp is refused silently.
        if (reg.get(id) != null || (warps != null && warps.isIdTaken(id))) return false;
        // The site captures the player's dimension, position and view; createdAt is what reconcile
        // later compares with the validation stamp.
        Belvedere b = new Belvedere(id, p.getUUID(), p.getName().getString(), cleanName, cleanDesc,
                p.level().dimension().location().toString(),
                p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(),
                System.currentTimeMillis());
        b.setDesign(shape, icon, color, motto);
        reg.add(b);
        Ranks.LOGGER.info("[carnet] {} created belvedere '{}' at {} {} {} {}", p.getName().getString(),
                b.name, b.dim, (int) b.x, (int) b.y, (int) b.z);

        // Open objective: auto-submit for peer validation.
        if (objectiveOpen(d) && !d.hasSubmission("p4_belvedere")) {
            PeerValidationService.submit(d, "p4_belvedere", p);
            PacketDistributor.sendToPlayer(p, SyncPlayerRankPacket.create(d));
            tell(p, "Panorama cree : « " + b.name + " ». Lance « Appeler » sur l'objectif pour"
                    + " faire venir les validateurs.", ChatFormatting.GREEN);
        } else
            tell(p, "Panorama cree : « " + b.name + " ». Il deviendra decouvrable une fois valide.",
                    ChatFormatting.GREEN);
        TravelService.sync(p);
        return true;
    }

    /** Moves the player's belvedere to their position and view. */
    public static boolean move(ServerPlayer p, UUID id) {
        // The site is found by owner, then the id is checked, so nobody can move someone else's
        // site.
        BelvedereRegistry reg = BelvedereRegistry.get();
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        Belvedere b = reg != null ? reg.byOwner(p.getUUID()) : null;
        if (b == null || d == null || !b.id.equals(id)) return false;
        String lock = lockReason(b, d);
        if (lock != null) {
            tell(p, lock, ChatFormatting.RED);
            return false;
        }
        // An existing submission is restarted for the moved site.
        PlayerRankData.Submission sub = d.getSubmission("p4_belvedere");
        b.dim = p.level().dimension().location().toString();
        b.x = p.getX();
        b.y = p.getY();
        b.z = p.getZ();
        b.yaw = p.getYRot();
        b.pitch = p.getXRot();
        b.resetCurrent();
        reg.touch();
        reg.save();
        // Without a submission the site just moves; none is created here.
        if (sub != null) {
            d.removeSubmission("p4_belvedere");
            PeerValidationService.submit(d, "p4_belvedere", p);
            PacketDistributor.sendToPlayer(p, SyncPlayerRankPacket.create(d));
        }
        tell(p, "Panorama deplace ici.", ChatFormatting.GREEN);
        TravelService.sync(p);
        return true;
    }

    /** Deletes the player's belvedere. Returns success. */
    public static boolean delete(ServerPlayer p, UUID id) {
        BelvedereRegistry reg = BelvedereRegistry.get();
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        Belvedere b = reg != null ? reg.byOwner(p.getUUID()) : null;
        if (b == null || d == null || !b.id.equals(id)) return false;
        // Only VALIDATED blocks deletion; a running vote does not, because removeOf refunds its
        // votes.
        if (b.status == Belvedere.Status.VALIDATED) {
            tell(p, "Un panorama valide ne peut pas etre supprime (demande au staff).", ChatFormatting.RED);
            return false;
        }
        // A null staff name marks a deletion by the owner in the log.
        removeOf(p.getUUID(), null);
        tell(p, "Panorama supprime : " + b.name, ChatFormatting.YELLOW);
        return true;
    }

    /**
     * Removes the owner's belvedere, refunding the votes of a pending submission. Returns the
     * removed belvedere, or null. Syncs the owner if online.
     */
    public static Belvedere removeOf(UUID owner, String byStaff) {
        // Works for offline owners: their data is loaded from storage when it is not in the live
        // cache.
        BelvedereRegistry reg = BelvedereRegistry.get();
        RanksDatabase db = Ranks.getDatabase();
        Belvedere b = reg != null ? reg.byOwner(owner) : null;
        if (b == null) return null;
        PlayerRankData d = db != null ? db.get(owner) : null;
        // Records whether the data came from the live cache; only an offline-loaded copy must be
        // saved explicitly, since nothing else will write it.
        boolean loaded = d != null;
        if (d == null && db != null) d = db.loadOffline(owner);
        // Votes are refunded before the submission is removed, while it still exists to read them
        // from.
        if (d != null && d.hasSubmission("p4_belvedere")) {
            PeerValidationService.refundVotes(d.getSubmission("p4_belvedere"),
                    "Creer un panorama", b.ownerName);
            d.removeSubmission("p4_belvedere");
            if (!loaded) db.savePlayerData(d);
        }
        // The registry entry goes last, after the submission cleanup, and the removed site is
        // still returned to the caller.
        reg.remove(b.id);
        Ranks.LOGGER.info("[carnet] belvedere '{}' of {} deleted{}", b.name, b.ownerName,
                byStaff != null ? " by " + byStaff : "");
        MinecraftServer server = Ranks.getServer();
        ServerPlayer p = server != null ? server.getPlayerList().getPlayer(owner) : null;
        // Only an online owner gets the rank packet and the travel sync.
        if (p != null) {
            if (d != null)
                PacketDistributor.sendToPlayer(p, SyncPlayerRankPacket.create(d));
            TravelService.sync(p);
        }
        return b;
    }

    /**
     * Replaces the owner's belvedere photo.
     * Allowed only while editable (not validating, not validated), same rule as text.
     */
    public static boolean setPhoto(ServerPlayer p, UUID id, byte[] png) {
        // Looked up by id, then ownership is checked; the warp registry is required because the
        // image is written there under the site id.
        BelvedereRegistry reg = BelvedereRegistry.get();
        WarpRegistry warps = Ranks.getWarps();
        Belvedere b = reg != null ? reg.get(id) : null;
        if (b == null || warps == null || !b.ownerUuid.equals(p.getUUID())) return false;
        RanksDatabase db = Ranks.getDatabase();
        // Without a database the player data is null, so only the VALIDATED status can block the
        // photo.
        String lock = lockReason(b, db != null ? db.get(p.getUUID()) : null);
        if (lock != null) {
            tell(p, lock, ChatFormatting.RED);
            return false;
        }
        // The image is written before hasPhoto is set, so the flag is never set for an image that
        // was not written.
        warps.writeImage(id, png);
        b.hasPhoto = true;
        reg.markDirty();
        reg.save();
        TravelService.sync(p);
        return true;
    }

    // ----- Objective hooks -----

    /** The owner's belvedere, submitted for the belvedere objective, or null. */
    public static Belvedere submissionSite(UUID owner) {
        // The objective keeps no separate site reference; the owner's current site is the
        // submission.
        BelvedereRegistry reg = BelvedereRegistry.get();
        return reg != null ? reg.byOwner(owner) : null;
    }

    /** Approved by peers: the site is discoverable. */
    public static void onObjectiveValidated(UUID owner, String objectiveId) {
        // Hooks fire for every objective; all but the belvedere one are ignored.
        if (!"p4_belvedere".equals(objectiveId)) return;
        // Stamp the validation moment: reconcile() never re-approves a later-created site.
        RanksDatabase db = Ranks.getDatabase();
        if (db != null && owner != null) {
            PlayerRankData d = db.get(owner);
            boolean loaded = d != null;
            // Offline owners are loaded, stamped and written back, as in removeOf.
            if (d == null) d = db.loadOffline(owner);
            if (d != null) {
                d.getTravelLog().setBelvedereObjectiveAt(System.currentTimeMillis());
                if (!loaded) db.savePlayerData(d);
            }
        }
        // null staff name: the change comes from peer validation, not from staff.
        setStatus(owner, Belvedere.Status.VALIDATED, null);
    }

    /** Rejected by peers: the site is marked REJECTED. */
    public static void onObjectiveRejected(UUID owner, String objectiveId) {
        if (!"p4_belvedere".equals(objectiveId)) return;
        setStatus(owner, Belvedere.Status.REJECTED, null);
    }

    /** A revoked validation puts the site back to PENDING. */
    public static void onObjectiveUnvalidated(UUID owner, String objectiveId) {
        if (!"p4_belvedere".equals(objectiveId)) return;
        setStatus(owner, Belvedere.Status.PENDING, null);
    }

    /** Validates a pending site created no later than the recorded objective validation. */
    public static void reconcile(ServerPlayer p, PlayerRankData d) {
        // Example: a stamp at 1000 and a site created at 900 become VALIDATED; a site recreated at
        // 1200 stays PENDING. A stamp of 0 means no validation was ever recorded.
        Belvedere b = submissionSite(p.getUUID());
        long at = d.getTravelLog().getBelvedereObjectiveAt();
        if (b != null && b.status == Belvedere.Status.PENDING
                && d.isObjectiveValidated("p4_belvedere")
                && at > 0 && b.createdAt <= at)
            setStatus(p.getUUID(), Belvedere.Status.VALIDATED, null);
    }

    /**
     * Sets the site status; VALIDATED also notes it in the gazette. Notifies the owner if
     * online. Returns whether the owner has a belvedere.
     */
    public static boolean setStatus(UUID owner, Belvedere.Status status, String byStaff) {
        // No site returns false. An unchanged status returns true without saving, logging, noting
        // the gazette or notifying.
        BelvedereRegistry reg = BelvedereRegistry.get();
        Belvedere b = reg != null ? reg.byOwner(owner) : null;
        if (b == null || b.status == status) return b != null;
        b.status = status;
        reg.touch();
        reg.save();
        Ranks.LOGGER.info("[carnet] belvedere '{}' of {} -> {}{}", b.name, b.ownerName, status,
                byStaff != null ? " (by " + byStaff + ")" : "");
        // Official sites are noted at creation; player sites are noted here on each change to
        // VALIDATED.
        if (status == Belvedere.Status.VALIDATED)
            GazetteService.noteBelvedere(b.id, b.name, b.ownerName);
        MinecraftServer server = Ranks.getServer();
        ServerPlayer op = server != null ? server.getPlayerList().getPlayer(owner) : null;
        if (op != null) {
            // The switch expression must cover every Status constant, so a new constant needs a
            // line here.
            String line = switch (status) {
                case VALIDATED -> "Valide : les voyageurs peuvent maintenant le decouvrir";
                case REJECTED -> "Refuse : ameliore-le puis relance un appel";
                case PENDING -> "En attente de validation";
            };
            // One color value tints both the glyph icon and the toast.
            int col = status == Belvedere.Status.VALIDATED ? 0x6FCF6F
                    : status == Belvedere.Status.REJECTED ? 0xE05A5A : 0xC9A227;
            RanksPopups.toast(op, RanksPopups.glyphIcon("⛰", col), Component.literal(
                    "Panorama « " + b.name + " »"), Component.literal(line)
                    .withStyle(ChatFormatting.GRAY), col);
            TravelService.sync(op);
        }
        return true;
    }

    // ----- Official belvederes (staff-managed) -----

    private static void audit(ServerPlayer staff, String action, Belvedere b, String detail) {
        // Each staff action goes both to StaffAudit, with "command" as its source, and to the
        // server log; the detail is appended only when it is non-empty.
        StaffAudit.record(staff.getUUID(), staff.getName().getString(), null, "", action,
                "Panorama officiel « " + b.name + " »" + (detail != null && !detail.isEmpty() ? " : " + detail : ""),
                "command");
        Ranks.LOGGER.info("[carnet] {} {} official belvedere '{}' at {} {} {} {}{}", staff.getName().getString(),
                action, b.name, b.dim, (int) b.x, (int) b.y, (int) b.z,
                detail != null && !detail.isEmpty() ? " (" + detail + ")" : "");
    }

    /**
     * Coordinates are floored to block numbers: x = -3.4 gives -4, where a plain cast would give
     * -3.
     */
    private static String where(Belvedere b) {
        return ((int) Math.floor(b.x)) + " " + ((int) Math.floor(b.y)) + " " + ((int) Math.floor(b.z));
    }

    /** Creates an official belvedere at the staff's position, facing their gaze. */
    public static Belvedere createOfficial(ServerPlayer staff, String name) {
        // Checks run in order: a non-empty name after sanitizing, a name unused among official
        // sites, then fewer than 64 official sites (with 64 existing, creation is refused).
        BelvedereRegistry reg = BelvedereRegistry.get();
        WarpRegistry warps = Ranks.getWarps();
        if (reg == null) return null;
        String clean = Warp.sanitize(name, 24);
        if (clean.isEmpty()) {
            tell(staff, "Donne un nom au panorama officiel.", ChatFormatting.RED);
            return null;
        }
        if (reg.officialByName(clean) != null) {
            tell(staff, "Un panorama officiel s'appelle deja « " + clean + " ».", ChatFormatting.RED);
            return null;
        }
        if (reg.officialCount() >= 64) {
            tell(staff, "Limite atteinte : 64 panoramas officiels au plus.", ChatFormatting.RED);
            return null;
        }
        // Draws random UUIDs until one is free in both the belvedere and the warp registry.
        UUID id = UUID.randomUUID();
        while (reg.get(id) != null || (warps != null && warps.isIdTaken(id))) id = UUID.randomUUID();
        Belvedere b = Belvedere.newOfficial(id, clean, staff.level().dimension().location().toString(),
                staff.getX(), staff.getY(), staff.getZ(), staff.getYRot(), staff.getXRot(),
                System.currentTimeMillis());
        reg.add(b);
        audit(staff, "panorama_officiel_creer", b, where(b));
        // Official sites skip peer validation and go into the gazette at once.
        GazetteService.noteBelvedere(b.id, b.name, b.ownerName);
        tell(staff, "Panorama officiel cree : « " + b.name + " » (" + where(b)
                + "), vue = ton regard. Les joueurs le tamponnent sur place en regardant la vue.",
                ChatFormatting.GREEN);
        // CapitalTour is told after each official create, edit or delete.
        CapitalTour.onOfficialsChanged(staff.getServer());
        return b;
    }

    /** Edits one field of an official belvedere. field = nom | description | regard | deplacer. */
    public static boolean editOfficial(ServerPlayer staff, Belvedere b, String field, String value) {
        BelvedereRegistry reg = BelvedereRegistry.get();
        // The reference must still be the very instance in the registry, so a stale object from a
        // removed or replaced entry is refused.
        if (reg == null || b == null || !b.official || reg.get(b.id) != b) {
            tell(staff, "Ce panorama officiel n'existe plus.", ChatFormatting.RED);
            return false;
        }
        String detail;
        switch (field) {
            case "nom" -> {
                String clean = Warp.sanitize(value, 24);
                Belvedere other = reg.officialByName(clean);
                // Renaming a site to its own current name passes, because the match is the site
                // itself.
                if (clean.isEmpty() || (other != null && other != b)) {
                    tell(staff, clean.isEmpty() ? "Nom vide." : "Un panorama officiel s'appelle deja « " + clean + " ».",
                            ChatFormatting.RED);
                    return false;
                }
                detail = "nom : " + b.name + " -> " + clean;
                b.name = clean;
            }
            case "description" -> {
                b.description = Warp.sanitize(value, 100);
                detail = "description";
            }
            case "regard" -> {
                b.yaw = staff.getYRot();
                b.pitch = staff.getXRot();
                // The yaw is wrapped to -180..180 and rounded for the audit text: a yaw of 370
                // shows as 10°.
                detail = "vue " + Math.round(Mth.wrapDegrees(b.yaw)) + "\u00b0";
            }
            // A move also takes the staff's gaze as the new view.
            case "deplacer" -> {
                b.dim = staff.level().dimension().location().toString();
                b.x = staff.getX();
                b.y = staff.getY();
                b.z = staff.getZ();
                b.yaw = staff.getYRot();
                b.pitch = staff.getXRot();
                b.resetCurrent();
                detail = "deplace a " + where(b);
            }
            // An unknown field fails without a message and without saving or auditing.
            default -> {
                return false;
            }
        }
        reg.touch();
        reg.save(); // right away
        audit(staff, "panorama_officiel_modifier", b, detail);
        tell(staff, "Panorama officiel « " + b.name + " » modifie (" + detail + ").", ChatFormatting.GREEN);
        CapitalTour.onOfficialsChanged(staff.getServer());
        return true;
    }

    /** Deletes an official belvedere. */
    public static boolean deleteOfficial(ServerPlayer staff, Belvedere b) {
        BelvedereRegistry reg = BelvedereRegistry.get();
        if (reg == null || b == null || !b.official || reg.get(b.id) != b) {
            tell(staff, "Ce panorama officiel n'existe plus.", ChatFormatting.RED);
            return false;
        }
        reg.remove(b.id);
        // The discovery count still comes from the removed instance, which the caller keeps
        // holding.
        audit(staff, "panorama_officiel_supprimer", b, b.stats.discoveries() + " tampon(s)");
        tell(staff, "Panorama officiel supprime : « " + b.name + " ».", ChatFormatting.YELLOW);
        CapitalTour.onOfficialsChanged(staff.getServer());
        return true;
    }

    /** Teleports the staff to an official belvedere, facing its view. */
    public static boolean teleportOfficial(ServerPlayer staff, Belvedere b) {
        // A null site and an unloaded dimension both end here, with different messages.
        ServerLevel level = b != null ? Ranks.levelByDim(b.dim) : null;
        if (level == null) {
            tell(staff, b == null ? "Ce panorama officiel n'existe plus."
                    : "La dimension de ce panorama est indisponible.", ChatFormatting.RED);
            return false;
        }
        // The staff arrives at the stored position facing the stored yaw and pitch.
        staff.teleportTo(level, b.x, b.y, b.z, b.yaw, b.pitch);
        TravelService.markTeleported(staff);
        audit(staff, "panorama_officiel_tp", b, "");
        return true;
    }

    /** Nearest official belvedere in the level's dimension, or null when none exist there. */
    public static Belvedere nearestOfficial(ServerLevel level, BlockPos pos) {
        // Only official sites in the same dimension count; for none, null is returned.
        BelvedereRegistry reg = BelvedereRegistry.get();
        if (reg == null || level == null || pos == null) return null;
        String dim = level.dimension().location().toString();
        Belvedere best = null;
        double bd = Double.MAX_VALUE;
        for (Belvedere b : reg.all()) {
            if (!b.official || !dim.equals(b.dim)) continue;
            // The block position is centered on x and z (10,64,10 becomes 10.5,64,10.5) and y
            // stays at the block floor.
            double dx = b.x - (pos.getX() + 0.5);
            double dy = b.y - pos.getY();
            double dz = b.z - (pos.getZ() + 0.5);
            // Squared distances are enough to compare, so no square root is taken; on a tie the
            // first site found is kept.
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bd) {
                bd = d;
                best = b;
            }
        }
        return best;
    }

    /**
     * The grade that carries the belvedere objective: the last phase<5 grade that has
     * objectives; else the last phase<5 grade; else the first phase-5 grade.
     */
    public static String objectiveGradeId(List<GradeDefinition> grades,
                                          Predicate<String> hasObjectives) {
        // Example: A(phase 1, with objectives), B(phase 3, none), C(phase 5), D(phase 5) gives A.
        // If no grade has objectives it gives B; without phase<5 grades it gives C; an empty list
        // gives null.
        String withObjectives = null;
        String lastBelow = null;
        String firstFive = null;
        for (GradeDefinition g : grades) {
            if (g.phase() < 5) {
                lastBelow = g.id();
                // It is overwritten on each match, so the last phase<5 grade with objectives wins.
                if (hasObjectives.test(g.id())) withObjectives = g.id();
            } else if (firstFive == null) {
                firstFive = g.id();
            }
        }
        return withObjectives != null ? withObjectives : lastBelow != null ? lastBelow : firstFive;
    }
}
