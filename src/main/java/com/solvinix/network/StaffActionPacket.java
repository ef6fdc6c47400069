package com.solvinix.network;

import com.mojang.authlib.GameProfile;
import com.solvinix.Ranks;
import com.solvinix.command.ModerationCommand;
import com.solvinix.data.DeathRecord;
import com.solvinix.data.PlayerJournal;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StaffRank;
import com.solvinix.moderation.JournalService;
import com.solvinix.moderation.StaffInventories;
import com.solvinix.moderation.StaffPerms;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Actions de modération lancées depuis le Panel Staff, exécutées côté serveur
 * avec vérification de permission (ranks.mod.*).
 */
public record StaffActionPacket(UUID target, int action, String arg, long value) implements CustomPacketPayload {

    /**
     * These numbers are the action codes sent on the wire and must match the sender. CURIOS is 9
     * and TP_DEATH is 8, even though they are declared in the other order.
     */
    public static final int TP_TO = 0;         // TP sur le joueur (en ligne OU hors ligne → dernière position)
    public static final int BRING = 1;         // amener le joueur à toi (en ligne uniquement)
    public static final int TP_HOME = 2;       // TP au home nommé `arg`
    public static final int INVSEE = 3;        // fouiller l'inventaire
    public static final int ENDERCHEST = 4;    // fouiller l'enderchest
    public static final int DELETE_HOME = 5;   // supprimer le home nommé `arg`
    public static final int ADD_NOTE = 6;      // ajouter une note de modération sur la fiche
    public static final int REMOVE_NOTE = 7;   // retirer une note (`value` = identifiant de la note)
    public static final int CURIOS = 9;        // fouiller les Curios du joueur
    public static final int TP_DEATH = 8;      // TP sur une mort du journal (`value` = identifiant de la mort)

    /** Rayon (blocs) de recherche d'un spot libre autour du point de mort. */
    private static final int DEATH_FREE_RADIUS = 3;

    public static final CustomPacketPayload.Type<StaffActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "staff_action"));

    /**
     * The read order in the decoder must match this write order exactly: UUID, int, UTF string,
     * long.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StaffActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeUUID(pkt.target());
                buf.writeInt(pkt.action());
                buf.writeUtf(pkt.arg());
                buf.writeLong(pkt.value());
            },
            buf -> new StaffActionPacket(buf.readUUID(), buf.readInt(), buf.readUtf(), buf.readLong())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Permission requise pour chaque action. */
    private static String nodeFor(int action) {
        return switch (action) {
            case TP_TO, TP_DEATH -> "ranks.mod.tp";
            case BRING -> "ranks.mod.tphere";
            case TP_HOME -> "ranks.mod.homes";
            case INVSEE, CURIOS -> "ranks.mod.invsee";
            case ENDERCHEST -> "ranks.mod.enderchest";
            case DELETE_HOME -> "ranks.mod.homes.delete";
            case ADD_NOTE, REMOVE_NOTE -> "ranks.mod.notes";
            default -> null;
        };
    }

    /**
     * The work runs in enqueueWork, on the server thread. The permission check comes before any
     * profile load or world access.
     */
    public static void handle(StaffActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer staff = (ServerPlayer) ctx.player();
            String node = nodeFor(msg.action());
            // An action with no permission node is dropped with no message to the staff.
            if (node == null) return;
            if (!StaffPerms.can(staff, node)) {
                fail(staff, "Permission refusee (" + node + ").");
                return;
            }
            RanksDatabase db = Ranks.getDatabase();
            PlayerRankData data = db != null ? db.loadOffline(msg.target()) : null;
            if (data == null) { fail(staff, "Profil introuvable."); return; }
            // Profiles with no stored name show up as "?" in messages and in the audit.
            String name = data.getPlayerName() == null ? "?" : data.getPlayerName();

            ServerPlayer online = staff.server.getPlayerList().getPlayer(msg.target());
            // Joueur en vanish pour ce staff : on le traite comme hors ligne (aucune fuite de sa
            // position/inventaire/présence par le Panel).
            boolean hidden = online != null && !com.solvinix.moderation.VanishService.visibleTo(staff, msg.target());
            // From here on, a vanished target is handled like an offline one. INVSEE, ENDERCHEST
            // and CURIOS still check hidden directly, because the offline path would otherwise
            // open saved data.
            if (hidden) online = null;
            String staffName = staff.getName().getString();

            switch (msg.action()) {
                case TP_TO -> { // rejoindre le joueur : en ligne, sinon sa dernière position connue
                    if (online != null) {
                        teleport(staff, online.serverLevel(), online.getX(), online.getY(), online.getZ(),
                                online.getYRot(), online.getXRot());
                        ok(staff, "Teleporte vers " + name + ".");
                    } else if (data.hasLastPosition()) {
                        ServerLevel lvl = Ranks.levelByDim(data.getLastDim());
                        if (lvl == null) { fail(staff, "Dimension indisponible (" + data.getLastDim() + ")."); return; }
                        teleport(staff, lvl, data.getLastX(), data.getLastY(), data.getLastZ(),
                                data.getLastYaw(), data.getLastPitch());
                        ok(staff, "Teleporte a la derniere position connue de " + name + ".");
                    } else { fail(staff, "Aucune position connue pour " + name + "."); return; }
                    // Because online was cleared for a vanished target, that case is logged as
                    // "derniere position".
                    com.solvinix.moderation.StaffAudit.record(staff.getUUID(), staffName, msg.target(), name, "tp",
                            online != null ? "vers le joueur" : "derniere position", "panel");
                }
                case BRING -> { // en ligne uniquement
                    if (online == null) { fail(staff, name + " est hors ligne."); return; }
                    // Un non-admin ne peut pas téléporter un staff supérieur/égal.
                    if (ModerationCommand.protectedTarget(staff, msg.target()) && !staff.hasPermissions(2)) {
                        fail(staff, "Cible protegee (staff egal/superieur)."); return;
                    }
                    teleport(online, staff.serverLevel(), staff.getX(), staff.getY(), staff.getZ(),
                            staff.getYRot(), staff.getXRot());
                    online.sendSystemMessage(Component.literal("[Staff] Tu as ete teleporte par " + staffName + ".")
                            .withStyle(ChatFormatting.YELLOW));
                    ok(staff, name + " a ete amene a toi.");
                    com.solvinix.moderation.StaffAudit.record(staff.getUUID(), staffName, msg.target(), name, "tphere", "", "panel");
                }
                case TP_HOME -> {
                    PlayerRankData.HomeLocation h = data.getHome(msg.arg());
                    if (h == null) { fail(staff, "Home introuvable : " + msg.arg()); return; }
                    ServerLevel lvl = Ranks.levelByDim(h.dim);
                    if (lvl == null) { fail(staff, "Dimension indisponible (" + h.dim + ")."); return; }
                    teleport(staff, lvl, h.x, h.y, h.z, h.yaw, h.pitch);
                    ok(staff, "Teleporte au home « " + msg.arg() + " » de " + name + ".");
                    com.solvinix.moderation.StaffAudit.record(staff.getUUID(), staffName, msg.target(), name, "tphome", msg.arg(), "panel");
                }
                case INVSEE, ENDERCHEST -> {
                    boolean ender = msg.action() == ENDERCHEST;
                    // L'édition exige la permission .edit ; un non-admin ne peut pas éditer une cible
                    // protégée (sauf lui-même). Le mode lecture seule reste ouvert.
                    boolean wantEdit = msg.value() == 1L
                            && StaffPerms.can(staff, ender ? "ranks.mod.enderchest.edit" : "ranks.mod.invsee.edit");
                    boolean edit = wantEdit;
                    if (edit && ModerationCommand.protectedTarget(staff, msg.target())
                            && !staff.hasPermissions(2) && !staff.getUUID().equals(msg.target())) edit = false;
                    if (hidden) {
                        // Joueur en vanish : aucune donnée d'inventaire/présence ne doit fuiter via le Panel.
                        fail(staff, "Aucune donnee d'inventaire disponible pour le moment.");
                    } else if (online != null) {
                        if (ender) StaffInventories.openEnderChest(staff, online, edit);
                        else StaffInventories.openInventory(staff, online, edit);
                    } else {
                        // Hors ligne : inventaire (0) ou enderchest (1) sauvegardé.
                        StaffInventories.openOffline(staff, msg.target(), name, ender ? 1 : 0, edit);
                    }
                    // This return skips the refresh at the end. The inventory screen is all the
                    // staff gets back.
                    return;
                }
                case DELETE_HOME -> {
                    if (!data.removeHome(msg.arg())) { fail(staff, "Home introuvable : " + msg.arg()); return; }
                    db.savePlayerData(data);
                    ok(staff, "Home « " + msg.arg() + " » de " + name + " supprime.");
                    if (online != null) online.sendSystemMessage(Component.literal("[Staff] Ton home « "
                            + msg.arg() + " » a ete supprime par " + staffName + ".").withStyle(ChatFormatting.YELLOW));
                    com.solvinix.moderation.StaffAudit.record(staff.getUUID(), staffName, msg.target(), name, "delhome", msg.arg(), "panel");
                }
                case ADD_NOTE -> {
                    String text = msg.arg() == null ? "" : msg.arg().trim();
                    if (text.isEmpty()) { fail(staff, "Note vide."); return; }
                    // The note is cut to 500 UTF-16 characters after trimming. Text that is blank
                    // after trimming was refused just above.
                    if (text.length() > 500) text = text.substring(0, 500);
                    JournalService.addNote(msg.target(), name, staffName, staff.getUUID(), text);
                    com.solvinix.moderation.StaffAudit.record(staff.getUUID(), staffName, msg.target(), name, "note", text, "panel");
                    ok(staff, "Note ajoutee sur " + name + ".");
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(staff,
                            RequestJournalPacket.build(staff, msg.target(), 3, 0, ""));
                    return; // le journal vient d'être rafraîchi
                }
                case REMOVE_NOTE -> {
                    removeNote(staff, msg.target(), name, msg.value());
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(staff,
                            RequestJournalPacket.build(staff, msg.target(), 3, 0, ""));
                    return; // journal rafraîchi juste au-dessus
                }
                case TP_DEATH -> {
                    // TP_DEATH needs ranks.mod.journal as well as the ranks.mod.tp node checked
                    // above.
                    if (!StaffPerms.can(staff, "ranks.mod.journal")) { fail(staff, "Permission refusee (ranks.mod.journal)."); return; }
                    if (!JournalService.exists(msg.target())) { fail(staff, "Aucun journal pour " + name + "."); return; }
                    PlayerJournal j = JournalService.get(msg.target(), name);
                    // Here value is the identifier of the death in the journal.
                    DeathRecord rec = j.deathAt(msg.value());
                    if (rec == null) { fail(staff, "Cette mort n'est plus dans le journal."); return; }
                    if (!rec.hasPosition()) { fail(staff, "Position inconnue pour cette mort (ancien enregistrement)."); return; }
                    ServerLevel lvl = Ranks.levelByDim(rec.dim());
                    if (lvl == null) { fail(staff, "Dimension indisponible (" + rec.dim() + ")."); return; }
                    // Cherche un endroit sûr près du point de mort (pas dans un bloc, pas dans la lave,
                    // pas au-dessus du vide) ; null si aucun.
                    BlockPos deathSpot = deathSpot(staff, lvl, rec.x(), rec.y(), rec.z());
                    if (deathSpot == null) {
                        fail(staff, "Aucun endroit sur pres de cette mort (vide sans sol).");
                        return;
                    }
                    // Adding 0.5 centres the player on the block. This matches the box tested by
                    // blocked().
                    teleport(staff, lvl, deathSpot.getX() + 0.5, deathSpot.getY(), deathSpot.getZ() + 0.5,
                            staff.getYRot(), staff.getXRot());
                    // This clears any fall distance the staff had built up before the teleport.
                    staff.fallDistance = 0f; // pas de dégâts de chute en rejoignant le corps
                    // moved compares block coordinates only, so the 0.5 centring never counts as a
                    // shift.
                    boolean moved = deathSpot.getX() != rec.x() || deathSpot.getY() != rec.y() || deathSpot.getZ() != rec.z();
                    String where = DeathRecord.shortDim(rec.dim()) + " " + rec.x() + " " + rec.y() + " " + rec.z();
                    ok(staff, "Teleporte sur la mort de " + name + " (" + where + ")"
                            + (moved ? ", decale en lieu sur : " + deathSpot.getX() + " " + deathSpot.getY() + " " + deathSpot.getZ() : "")
                            + ".");
                    com.solvinix.moderation.StaffAudit.record(staff.getUUID(), staffName, msg.target(), name, "tpdeath",
                            "mort du " + fmtDate(rec.at()) + " · " + where
                                    + (moved ? " (decale : " + deathSpot.getX() + " " + deathSpot.getY() + " " + deathSpot.getZ() + ")" : ""), "panel");
                }
                case CURIOS -> { // fouille des Curios
                    if (hidden) {
                        fail(staff, "Aucune donnee d'inventaire disponible pour le moment.");
                    } else {
                        StaffInventories.openCurios(staff, online, msg.target(), name);
                    }
                    return;
                }
                default -> { return; }
            }
            // Renvoie une fiche fraîche pour rafraîchir le Panel après suppression d'un home.
            PlayerRankData fresh = db.loadOffline(msg.target());
            if (fresh != null && msg.action() == DELETE_HOME) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(staff,
                        InspectResponsePacket.buildFor(staff, fresh, staff.server));
            }
        });
    }

    /**
     * Point de TP sûr près du point de mort {@code (x,y,z)} : le point exact s'il est libre, sinon le
     * spot libre le plus proche (debout sur un sol de préférence, sinon au-dessus d'une chute sûre),
     * sinon le premier sol en remontant la colonne. Au-dessus du vide : premier sol en montant, puis
     * recherche en anneaux autour via le heightmap. {@code null} si aucun endroit sûr n'est trouvé.
     */
    private static BlockPos deathSpot(ServerPlayer who, ServerLevel lvl, int x, int y, int z) {
        BlockPos exact = new BlockPos(x, y, z);
        // Spectateur : pas de collision → le point de mort exact est rejoignable tel quel.
        if (who.isSpectator()) return exact;
        int minY = lvl.getMinBuildHeight();
        int maxY = lvl.getMaxBuildHeight();
        // Vide : point sous la hauteur minimale, ou aucun bloc ni liquide sous le point de mort.
        boolean voidCase = y < minY || !groundBelow(lvl, x, Math.min(y, maxY - 1), z, minY);
        // Rayon de recherche plus large au-dessus du vide.
        int r = voidCase ? 9 : 4;
        // Charge les chunks couverts par la recherche.
        for (int cx = (x - r) >> 4; cx <= (x + r) >> 4; cx++)
            for (int cz = (z - r) >> 4; cz <= (z + r) >> 4; cz++)
                lvl.getChunk(cx, cz);
        if (voidCase) {
            // Starting at minY + 1 keeps p.below() inside the world. Stopping at maxY - 2 keeps
            // the head block (y + 1) inside it too.
            BlockPos up = firstStandableUp(who, lvl, x, Math.max(y, minY + 1), z, maxY - 2);
            if (up != null) return up;
            // In a dimension with a ceiling, the heightmap top is the roof and not a floor, so the
            // void search stops here.
            if (lvl.dimensionType().hasCeiling()) return null; // dimension à plafond : pas de recherche par heightmap
            for (int d = 1; d <= 8; d++) {
                for (int dx = -d; dx <= d; dx++) {
                    for (int dz = -d; dz <= d; dz++) {
                        // Only the cells exactly d away in Chebyshev distance are visited, so
                        // nearer rings are tried first. Ring d has 8d columns, which makes 288
                        // columns for d = 1..8.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != d) continue; // anneau seulement
                        // With MOTION_BLOCKING, the height is the first y above the top blocking
                        // block, so p is the space just above the surface. A value of minY or less
                        // means the column has no surface at all.
                        int h = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING, x + dx, z + dz);
                        if (h <= minY || h > maxY - 2) continue;
                        BlockPos p = new BlockPos(x + dx, h, z + dz);
                        if (!blocked(who, lvl, p) && solidFloor(lvl, p.below())) return p;
                    }
                }
            }
            // Aucun sol sûr trouvé autour.
            return null;
        }
        if (!blocked(who, lvl, exact)) return exact;
        // Point exact bloqué : spot libre le plus proche, debout sur un sol de préférence,
        // sinon au-dessus d'une chute sûre.
        BlockPos best = null;
        boolean bestStand = false;
        int bestD = Integer.MAX_VALUE;
        for (int dy = -DEATH_FREE_RADIUS; dy <= DEATH_FREE_RADIUS; dy++) {
            int by = y + dy;
            // The feet must be at minY + 1 or higher so the floor block exists, and at maxY - 2 or
            // lower so the head block exists.
            if (by < minY + 1 || by > maxY - 2) continue; // pieds et tête dans les limites du monde
            for (int dx = -DEATH_FREE_RADIUS; dx <= DEATH_FREE_RADIUS; dx++) {
                for (int dz = -DEATH_FREE_RADIUS; dz <= DEATH_FREE_RADIUS; dz++) {
                    BlockPos p = new BlockPos(x + dx, by, z + dz);
                    if (blocked(who, lvl, p)) continue;
                    // This skips spots whose block underfoot holds lava. blocked() only checks the
                    // feet and head blocks.
                    if (lvl.getFluidState(p.below()).is(FluidTags.LAVA)) continue;
                    boolean stand = solidFloor(lvl, p.below());
                    if (!stand && !safeDrop(lvl, p.below(), minY)) continue;
                    int d = dx * dx + dy * dy + dz * dz;
                    // A spot with solid footing always beats a spot that only has a safe drop
                    // below, even a much closer one. For example, a standing spot at squared
                    // distance 9 wins over a drop spot at 1. Among spots of the same kind, the
                    // smaller squared distance wins. On a tie the first one found stays, so lower
                    // dy wins because the loop runs upward.
                    if (best == null || (stand && !bestStand) || (stand == bestStand && d < bestD)) {
                        best = p; bestStand = stand; bestD = d;
                    }
                }
            }
        }
        // Sinon, premier sol sûr en remontant la colonne (32 blocs au plus).
        return best != null ? best : firstStandableUp(who, lvl, x, y + 1, z, Math.min(maxY - 2, y + 32));
    }

    /** Vrai s'il y a au moins un bloc à collision (ou un liquide) de {@code fromY} jusqu'à {@code minY}
     *  — sinon, la colonne sous le point de mort est un vide sans sol. */
    private static boolean groundBelow(ServerLevel lvl, int x, int fromY, int z, int minY) {
        // A liquid counts as ground here, so a column of water or lava is not treated as void.
        // safeDrop() is the method that tells the two apart.
        var m = new BlockPos.MutableBlockPos();
        for (int y = fromY; y >= minY; y--) {
            m.set(x, y, z);
            BlockState s = lvl.getBlockState(m);
            if (!s.getCollisionShape(lvl, m).isEmpty() || !s.getFluidState().isEmpty()) return true;
        }
        return false;
    }

    /** Vrai si une chute verticale depuis {@code from} est sûre : on atteint un bloc solide ou de l'eau
     *  avant tout autre liquide. Faux si aucun sol n'est rencontré jusqu'à {@code minY}. */
    private static boolean safeDrop(ServerLevel lvl, BlockPos from, int minY) {
        var m = from.mutable();
        for (int y = from.getY(); y >= minY; y--) {
            m.setY(y);
            BlockState s = lvl.getBlockState(m);
            FluidState f = s.getFluidState();
            // Water stops the fall safely. Lava or any other fluid makes the drop unsafe, even if
            // there is solid ground below it.
            if (!f.isEmpty()) return f.is(FluidTags.WATER); // lave ou tout autre liquide → unsafe
            if (!s.getCollisionShape(lvl, m).isEmpty()) return true; // sol solide → safe
        }
        return false; // vide sans sol
    }

    /** Premier spot libre posé sur un sol sûr en remontant de {@code fromY} à {@code toY}, ou {@code null}. */
    private static BlockPos firstStandableUp(ServerPlayer who, ServerLevel lvl, int x, int fromY, int z, int toY) {
        for (int y = fromY; y <= toY; y++) {
            BlockPos p = new BlockPos(x, y, z);
            if (!blocked(who, lvl, p) && solidFloor(lvl, p.below())) return p;
        }
        return null;
    }

    /** Vrai si le joueur debout en {@code p} entrerait en collision avec un bloc, ou aurait de la lave
     *  aux pieds ou à la tête. L'eau est permise. */
    private static boolean blocked(ServerPlayer who, ServerLevel lvl, BlockPos p) {
        // The box uses the standing size, centred on the block, whatever pose the player is in. It
        // matches the +0.5 offset used by the death teleport.
        AABB box = who.getDimensions(Pose.STANDING)
                .makeBoundingBox(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        if (!lvl.noCollision(who, box)) return true;       // collision avec un bloc
        return lvl.getFluidState(p).is(FluidTags.LAVA)     // lave aux pieds
                || lvl.getFluidState(p.above()).is(FluidTags.LAVA); // lave à la tête (l'eau, elle, est permise)
    }

    /** Bloc à collision sans lave → sol sûr où se tenir debout. */
    private static boolean solidFloor(ServerLevel lvl, BlockPos p) {
        return !lvl.getBlockState(p).getCollisionShape(lvl, p).isEmpty()
                && !lvl.getFluidState(p).is(FluidTags.LAVA);
    }

    private static String fmtDate(long epochMs) {
        // A timestamp of zero or less is shown as "?". The format has no year and uses the
        // server's default time zone.
        if (epochMs <= 0) return "?";
        return java.time.Instant.ofEpochMilli(epochMs)
                .atZone(java.time.ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm"));
    }

    /** Retire la note {@code at} de {@code target}. Autorisé pour l'auteur de la note, un op de niveau 4,
     *  ou un staff de niveau strictement supérieur à celui de l'auteur. La note est conservée pour les
     *  admins. */
    private static void removeNote(ServerPlayer staff, java.util.UUID target, String name, long at) {
        if (!JournalService.exists(target)) { fail(staff, "Note introuvable."); return; }
        PlayerJournal j = JournalService.get(target, name);
        PlayerJournal.Entry e = j.note(at);
        if (e == null || j.isNoteDeleted(at)) { fail(staff, "Note introuvable ou deja supprimee."); return; }
        String me = staff.getName().getString();
        java.util.UUID authorUuid = j.noteAuthor(at);
        // The author's UUID decides when it is known. Older notes without a UUID fall back to
        // comparing the author name with the staff's current name.
        boolean isAuthor = authorUuid != null ? authorUuid.equals(staff.getUUID()) : me.equals(e.other());
        // Operators with permission level 4 skip the authority check entirely.
        if (!isAuthor && !staff.hasPermissions(4)) {
            int authorLevel;
            if (authorUuid != null) {
                authorLevel = StaffPerms.levelOf(authorUuid);
            } else {
                GameProfile gp = ModerationCommand.resolve(staff.server, e.other());
                authorLevel = gp != null
                        ? StaffPerms.rankOf(gp.getId()).authority()
                        : StaffRank.ADMIN.authority(); // auteur introuvable = autorité la plus haute
            }
            // The staff's level must be strictly above the author's. Equal levels are refused.
            if (StaffPerms.level(staff) <= authorLevel) {
                fail(staff, "Seul l'auteur de la note (" + e.other() + ") ou un rang superieur peut la supprimer.");
                return;
            }
        }
        // A false result means the note was already removed. Nothing is audited in that case.
        if (!JournalService.removeNote(target, name, at, me)) { fail(staff, "Note deja supprimee."); return; }
        com.solvinix.moderation.StaffAudit.record(staff.getUUID(), me, target, name, "delnote",
                "note de " + e.other() + " : " + e.text(), "panel");
        ok(staff, "Note supprimee (conservee pour les admins).");
    }

    private static void teleport(ServerPlayer who, ServerLevel lvl, double x, double y, double z,
                                 float yaw, float pitch) {
        // Departure particles are sent before the move, while who.level() is still the old level.
        if (who.level() instanceof ServerLevel from) {
            from.sendParticles(ParticleTypes.PORTAL, who.getX(), who.getY() + 1.0, who.getZ(),
                    30, 0.4, 0.8, 0.4, 0.05);
        }
        who.teleportTo(lvl, x, y, z, yaw, pitch);
        // Signale le TP au suivi des déplacements.
        com.solvinix.events.TravelService.markTeleported(who);
        lvl.sendParticles(ParticleTypes.PORTAL, x, y + 1.0, z, 30, 0.4, 0.8, 0.4, 0.05);
        who.playNotifySound(SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7f, 1.0f);
    }

    private static void ok(ServerPlayer p, String m) {
        p.sendSystemMessage(Component.literal("[Staff] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(m).withStyle(ChatFormatting.GREEN)));
        StaffResultPacket.send(p, true, m);
    }

    private static void fail(ServerPlayer p, String m) {
        p.sendSystemMessage(Component.literal("[Staff] " + m).withStyle(ChatFormatting.RED));
        StaffResultPacket.send(p, false, m);
    }
}
