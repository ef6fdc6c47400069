package com.solvinix.moderation.aide;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.events.TravelService;
import com.solvinix.moderation.DeathLogService;
import com.solvinix.moderation.JournalService;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.moderation.aide.track.AideTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cycle complet d'une demande d'aide staff.
 *
 * Regles, dans l'ordre logique :
 *  1. le joueur fait UNE demande (motif obligatoire, anti-flood) ;
 *  2. seuls les staffs (ranks.mod.tp) la voient, avec teleport/accepter/refuser ;
 *  3. celui qui accepte est teleporte, son equipement est enregistre, il ne peut
 *     pas accepter d'autre demande (un seul joueur a la fois) ;
 *  4. quand il termine, il DOIT laisser un motif de resolution : il revient a sa
 *     position, son equipement d'arrivee est compare a celui de la fin, et TOUS les
 *     staffs en ligne recoivent le resultat (resume, decompte, copier-coller) avec
 *     la mention en rouge des changements inexpliques.
 *
 * Chaque intervention est tracee dans le journal staff et dans l'historique.
 */
public final class AideService {
	private AideService() {}

	// ----- staffs -----

	/** Peut traiter les demandes d'aide. On reutilise le noeud du teleport staff. */
	public static boolean isStaff(ServerPlayer p) {
		// Null-safe, so callers may pass a lookup result directly.
		return p != null && StaffPerms.can(p, "ranks.mod.tp");
	}

	/** Staffs en ligne. */
	public static List<ServerPlayer> onlineStaff(MinecraftServer server) {
		List<ServerPlayer> out = new ArrayList<>();
		if (server == null) return out;
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (isStaff(p)) out.add(p);
		}
		return out;
	}

	private static void send(ServerPlayer p, List<Component> lines) {
		for (Component c : lines) p.sendSystemMessage(c);
	}

	// ----- le joueur -----

	/** Source d'origine pour le journal (commande vs UI). */
	static String channel = "cmd";

	/** Echec joueur : chat rouge + meme message dans l'ecran "demande d'aide" si ouvert. */
	static void fail(ServerPlayer p, String msg) {
		p.sendSystemMessage(AideChat.fail(msg));
		// The same text goes to the help screen, so chat and screen show the same outcome.
		AideSync.result(p, false, msg);
	}

	/** Succes joueur : chat vert + meme message dans l'ecran "demande d'aide" si ouvert. */
	static void ok(ServerPlayer p, String msg) {
		p.sendSystemMessage(AideChat.ok(msg));
		AideSync.result(p, true, msg);
	}

	/** Information joueur : chat + retour de l'ecran. */
	static void info(ServerPlayer p, String msg) {
		p.sendSystemMessage(AideChat.info(msg));
		AideSync.result(p, true, msg);
	}

	/** Reponse a une commande staff : chat + retour de l'ecran admin si la source en a un. */
	private static void reply(CommandSourceStack src, boolean ok, String msg) {
		if (ok) src.sendSuccess(() -> AideChat.ok(msg), false);
		else src.sendFailure(AideChat.fail(msg));
		if (src.getEntity() instanceof ServerPlayer sp) AideSync.result(sp, ok, msg);
	}

	/** /rank aide <motif> : ouvre une demande et previent la staff en ligne. */
	public static int ask(ServerPlayer p, String raw) {
		AideQueue q = AideStore.queue();
		String reason = AideQueue.clean(raw);
		long now = System.currentTimeMillis();
		// Cooldown and reason length bounds are enforced by checkOpen. A non-null result is the
		// message shown to the player.
		String err = q.checkOpen(p.getUUID(), reason, now,
			AideConfig.cooldownMs(), AideConfig.minReasonLength(), AideConfig.maxReasonLength());
		if (err != null) {
			fail(p, err);
			return 0;
		}
		AideRequest r = q.open(p.getUUID(), p.getName().getString(), reason, now,
			p.level().dimension().location().toString(), p.getX(), p.getY(), p.getZ());
		AideStore.save();
		// Staffs en ligne : invitation cliquable + son.
		int n = 0;
		for (ServerPlayer s : onlineStaff(p.server)) {
			// A staff who asks for help himself is not offered his own request, and is not counted
			// in n.
			if (s.getUUID().equals(p.getUUID())) continue;
			offer(s, r);
			n++;
		}
		String expire = AideChat.duration(AideConfig.expireMs());
		if (n == 0) {
			info(p, "Aucun staff en ligne pour l'instant : ta demande reste en file et sera"
				+ " proposee aux staffs a leur connexion (pendant " + expire + ").");
		} else {
			ok(p, "Demande envoyee a " + n + " staff" + (n > 1 ? "s" : "")
				+ " en ligne. Tu seras prevenu quand l'un d'eux arrive.");
		}
		p.sendSystemMessage(Component.literal("   Motif : « " + reason + " »  ")
			.withStyle(net.minecraft.ChatFormatting.GRAY)
			.append(AideChat.button("[Annuler]", net.minecraft.ChatFormatting.RED, "/rank aide annuler",
				"Annuler ma demande")));
		com.solvinix.api.fx.RanksPopups.toast(p,
			com.solvinix.api.fx.RanksPopups.Toast.of(
				com.solvinix.api.fx.RanksPopups.glyphIcon("?", 0xFFB347), Component.literal("Demande d'aide envoyee"),
				Component.literal(n == 0 ? "Aucun staff en ligne : en file" : (n + " staff(s) prevenu(s)")),
				0xFFB347));
		return 1;
	}

	/** Presente une demande a un staff : invitation cliquable + toast + son. */
	static void offer(ServerPlayer staff, AideRequest r) {
		if (AideSync.hasClient(staff)) {
			staff.sendSystemMessage(AideChat.requestShort(r));
		} else {
			send(staff, AideChat.request(r));
		}
		com.solvinix.api.fx.RanksPopups.toast(staff, AideChat.requestToast(r));
		staff.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 0.9f, 1.3f);
	}

	/** Annulation par le joueur lui-meme (tant que personne n'a pris). */
	public static int cancelOwn(ServerPlayer p) {
		AideQueue q = AideStore.queue();
		AideRequest r = q.active(p.getUUID());
		if (r == null) {
			fail(p, "Tu n'as aucune demande d'aide en cours.");
			return 0;
		}
		if (r.taken()) {
			fail(p, r.staffName + " s'occupe deja de ta demande : c'est lui qui la terminera.");
			return 0;
		}
		q.remove(r);
		AideStore.save();
		history(r, null, "annulee par le joueur", null, System.currentTimeMillis());
		ok(p, "Ta demande d'aide est annulee.");
		for (ServerPlayer s : onlineStaff(p.server)) {
			if (!s.getUUID().equals(p.getUUID())) {
				s.sendSystemMessage(AideChat.info(r.playerName + " a annule sa demande d'aide."));
			}
		}
		return 1;
	}

	// ----- le staff -----

	/**
	 * Le staff prend la demande : il est teleporte, son equipement est capture, les
	 * autres staffs sont informes. Refuse si ce staff en a deja une, ou si un autre
	 * vient de la prendre (course gagnee par le premier).
	 */
	public static int accept(ServerPlayer staff, String playerName) {
		AideQueue q = AideStore.queue();
		AideRequest r = q.byName(playerName);
		if (r == null) {
			fail(staff, "Aucune demande d'aide de " + playerName + " (deja terminee ou annulee).");
			return 0;
		}
		// The claim is stored before the teleport, so a second staff accepting at the same moment
		// gets the claim's error. A non-null string means the claim was refused.
		String err = q.claim(r, staff.getUUID(), staff.getName().getString(), System.currentTimeMillis());
		if (err != null) {
			fail(staff, err);
			return 0;
		}
		// Position de depart enregistree AVANT le teleport, pour le retour a la fin.
		String back = staff.level().dimension().location().toString();
		double bx = staff.getX(), by = staff.getY(), bz = staff.getZ();
		float yaw = staff.getYRot(), pitch = staff.getXRot();
		// Teleport vers le joueur (ecran demande donc presque toujours en ligne, sinon
		// on le trouve via son last_position ; autrement erreur claire).
		String fail = goToPlayer(staff, r);
		if (fail != null) {
			// Clears what the claim set, so the request is open again for every staff.
			release(r);
			AideStore.save();
			fail(staff, fail);
			return 0;
		}
		// Equipement a l'arrivee : reference pour la comparaison a la fin.
		r.backDim = back;
		// Return position and arrival gear are stored only after the teleport succeeded. A failed
		// attempt leaves them untouched.
		r.bx = bx; r.by = by; r.bz = bz;
		r.byaw = yaw; r.bpitch = pitch;
		r.arrival = capture(staff);
		AideStore.save();
		announceTaken(staff, r);
		// Suivi des deplacements pendant l'intervention.
		AideTrack.start(staff, r);
		StaffAudit.record(staff.getUUID(), staff.getName().getString(), r.player, r.playerName, "aide_prise",
			"Motif : " + r.reason + " · depart " + AideQueue.dimName(back) + " "
				+ (int) bx + " " + (int) by + " " + (int) bz, channel);
		return 1;
	}

	private static void release(AideRequest r) {
		r.staff = null;
		r.staffName = "";
		r.takenAt = 0;
	}

	/** Informe le joueur (message, toast + son) et les autres staffs. */
	private static void announceTaken(ServerPlayer staff, AideRequest r) {
		ok(staff, "Tu as pris la demande de " + r.playerName
			+ ". Ta position et ton equipement sont enregistres.");
		staff.sendSystemMessage(Component.literal("   Quand c'est regle : ")
			.withStyle(net.minecraft.ChatFormatting.GRAY)
			.append(AideChat.suggest("[Terminer]", "/staff aide terminer ",
				"/staff aide terminer <motif de resolution>")));
		staff.playNotifySound(SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7f, 1.0f);
		ServerPlayer player = staff.server.getPlayerList().getPlayer(r.player);
		if (player != null) {
			player.sendSystemMessage(AideChat.prefix().append(AideChat.name(r.staffName))
				.append(Component.literal(" a pris ta demande et arrive pour t'aider !")
					.withStyle(net.minecraft.ChatFormatting.GREEN)));
			com.solvinix.api.fx.RanksPopups.toast(player, com.solvinix.api.fx.RanksPopups.Toast.of(
				com.solvinix.api.fx.RanksPopups.headIcon(staff.getUUID()),
				Component.literal(r.staffName + " arrive"), Component.literal("Ta demande d'aide est prise en charge"),
				0x6FCF6F));
			player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.4f);
			AideSync.result(player, true, r.staffName + " a pris ta demande et arrive pour t'aider !");
		}
		for (ServerPlayer s : onlineStaff(staff.server)) {
			if (s == staff || s.getUUID().equals(r.player)) continue;
			// Version courte pour les staffs equipes du client, detaillee sinon.
			if (AideSync.hasClient(s)) s.sendSystemMessage(AideChat.takenShort(r));
			else send(s, AideChat.taken(r));
		}
	}

	/**
	 * Retrait informel : le staff se sent trop juste, la demande reste disponible
	 * pour les autres (tous sauf lui). Si plus personne n'est libre, on previent le
	 * joueur pour qu'il n'attende pas dans le vide.
	 */
	public static int refuse(ServerPlayer staff, String playerName) {
		AideQueue q = AideStore.queue();
		AideRequest r = q.byName(playerName);
		if (r == null) {
			fail(staff, "Aucune demande d'aide de " + playerName + ".");
			return 0;
		}
		if (r.taken()) {
			fail(staff, "Demande deja prise par " + r.staffName + ".");
			return 0;
		}
		List<UUID> online = new ArrayList<>();
		for (ServerPlayer s : onlineStaff(staff.server)) online.add(s.getUUID());
		// When this returns true, the player is told that no online staff can take the request. It
		// stays in the queue regardless.
		boolean all = q.refuse(r, staff.getUUID(), online);
		AideStore.save();
		info(staff, "Demande de " + r.playerName + " retiree pour toi (les autres staffs la gardent).");
		if (all) {
			String msg = "Aucun staff en ligne ne peut prendre ta demande pour l'instant. "
				+ "Elle reste en file pour les prochains staffs.";
			ServerPlayer p = staff.server.getPlayerList().getPlayer(r.player);
			if (p != null) info(p, msg);
			else JournalService.addNotice(r.player, r.playerName, "Aide : " + msg);
		}
		return 1;
	}

	// ----- teleportation -----

	/**
	 * Teleporte le staff pres du joueur. Si le joueur est hors ligne, on va a son
	 * last_position (memoire/SQL). Retourne null si reussi, sinon la raison.
	 */
	static String goToPlayer(ServerPlayer staff, AideRequest r) {
		ServerPlayer p = staff.server.getPlayerList().getPlayer(r.player);
		ServerLevel lvl;
		Vec3 at;
		if (p != null) {
			lvl = p.serverLevel();
			at = p.position();
		} else {
			PlayerRankData d = Ranks.getDatabase() == null ? null : Ranks.getDatabase().loadOffline(r.player);
			// An offline player's saved last position is used only if its dimension still resolves
			// to a loaded level. Otherwise, or with no database, the staff goes to where the
			// request was made.
			boolean last = d != null && d.hasLastPosition() && Ranks.levelByDim(d.getLastDim()) != null;
			lvl = Ranks.levelByDim(last ? d.getLastDim() : r.dim);
			at = last ? new Vec3(d.getLastX(), d.getLastY(), d.getLastZ()) : new Vec3(r.x, r.y, r.z);
		}
		// Either source can name a dimension that no longer resolves. That aborts the teleport
		// with a message instead of throwing.
		if (lvl == null) return "Dimension du joueur indisponible.";
		Vec3 spot = safeSpot(staff, lvl, at);
		if (spot == null) return "Aucun endroit sur pres du joueur.";
		if (!teleport(staff, lvl, spot, staff.getYRot(), staff.getXRot())) {
			return "Teleportation bloquee (event en cours ?).";
		}
		return null;
	}

	/** Teleporte (en descendant d'une monture) ; vrai si le staff est bien arrive. */
	static boolean teleport(ServerPlayer who, ServerLevel lvl, Vec3 to, float yaw, float pitch) {
		// Dismounts first, so the player is moved on their own and not together with a mount.
		if (who.isPassenger()) who.stopRiding();
		who.teleportTo(lvl, to.x, to.y, to.z, yaw, pitch);
		TravelService.markTeleported(who);
		// The teleport counts as done only if the player ended in the requested level within 2
		// blocks of the target (squared distance under 4). Anything that cancelled or redirected
		// it makes this false.
		return who.level() == lvl && who.position().distanceToSqr(to) < 4.0d;
	}

	/** Spot libre a cote du joueur, sinon au-dessus de lui ; null si rien trouve. */
	static Vec3 safeSpot(ServerPlayer who, ServerLevel lvl, Vec3 at) {
		BlockPos base = BlockPos.containing(at);
		// Loads every chunk touched by a 9-block square around the target first, because the
		// search below probes up to 3 blocks away and collision checks need loaded chunks. The
		// shift floors, so negative coordinates work: x = 15 covers chunks 0..1 (11>>4 to 19>>4),
		// and x = -1 covers chunks -1..0 (-5>>4 to 3>>4).
		for (int cx = (base.getX() - 4) >> 4; cx <= (base.getX() + 4) >> 4; cx++) {
			for (int cz = (base.getZ() - 4) >> 4; cz <= (base.getZ() + 4) >> 4; cz++) {
				lvl.getChunk(cx, cz);
			}
		}
		if (free(who, lvl, at.x, at.y, at.z)) return at;
		Vec3 best = null;
		double bestD = Double.MAX_VALUE;
		// One above the lowest build height, so the floor probed at p.below() is still inside the
		// world.
		int minY = lvl.getMinBuildHeight() + 1;
		// Two below the top, so a standing box two blocks tall still fits under the build limit.
		int maxY = lvl.getMaxBuildHeight() - 2;
		// Scans 6 layers by 7 by 7 columns, 294 cells in all. It keeps the cell closest to the
		// target by squared distance, and on a tie the first one found stays. A cell counts only
		// if it has a solid floor and room for a standing player.
		for (int dy = -2; dy <= 3; dy++) {
			for (int dx = -3; dx <= 3; dx++) {
				for (int dz = -3; dz <= 3; dz++) {
					BlockPos p = base.offset(dx, dy, dz);
					if (p.getY() < minY || p.getY() > maxY) continue;
					if (!solidFloor(lvl, p.below())) continue;
					Vec3 v = new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
					double d = v.distanceToSqr(at);
					if (d < bestD && free(who, lvl, v.x, v.y, v.z)) {
						best = v;
						bestD = d;
					}
				}
			}
		}
		if (best != null) return best;
		// Fallback straight up the target's column, at most 48 blocks and within build limits. It
		// returns the first cell with a floor and room.
		for (int y = Math.max(minY, base.getY() + 1); y <= Math.min(maxY, base.getY() + 48); y++) {
			BlockPos p = new BlockPos(base.getX(), y, base.getZ());
			if (solidFloor(lvl, p.below()) && free(who, lvl, p.getX() + 0.5, y, p.getZ() + 0.5)) {
				return new Vec3(p.getX() + 0.5, y, p.getZ() + 0.5);
			}
		}
		return null;
	}

	private static boolean free(ServerPlayer who, ServerLevel lvl, double x, double y, double z) {
		// Standing box at the given feet position. Deflating by 0.001 keeps a box that only
		// touches adjacent block faces from counting as a collision.
		AABB box = who.getDimensions(Pose.STANDING).makeBoundingBox(x, y, z).deflate(1.0E-3D);
		if (!lvl.noCollision(who, box)) return false;
		BlockPos feet = BlockPos.containing(x, y, z);
		// Lava in the feet or head block rejects the spot even when nothing collides.
		return !lvl.getFluidState(feet).is(FluidTags.LAVA) && !lvl.getFluidState(feet.above()).is(FluidTags.LAVA);
	}

	private static boolean solidFloor(ServerLevel lvl, BlockPos p) {
		// A floor needs a non-empty collision shape and must not hold lava.
		return !lvl.getBlockState(p).getCollisionShape(lvl, p).isEmpty()
			&& !lvl.getFluidState(p).is(FluidTags.LAVA);
	}

	/** Retour a la position de depart du staff. */
	static void sendBack(ServerPlayer staff, AideRequest r) {
		ServerLevel lvl = Ranks.levelByDim(r.backDim);
		if (lvl != null) {
			teleport(staff, lvl, new Vec3(r.bx, r.by, r.bz), r.byaw, r.bpitch);
			return;
		}
		// Dimension de depart disparue : on ne laisse pas le staff ou il est.
		ServerLevel ow = staff.server.overworld();
		net.minecraft.core.BlockPos sp = ow.getSharedSpawnPos();
		teleport(staff, ow, new Vec3(sp.getX() + 0.5, sp.getY(), sp.getZ() + 0.5), r.byaw, r.bpitch);
		staff.sendSystemMessage(AideChat.fail("Ta dimension de depart n'existe plus : renvoye au spawn."));
	}

	// ----- equipement -----

	/**
	 * Capture complete de l'equipement : inventaire, armure, main secondaire, coffre
	 * d'ender et slots curios. Chaque objet garde son id, son nombre et sa donnee
	 * complete (SNBT) pour detecter aussi les modifications d'un enchantement ou d'un
	 * nom, pas seulement sa presence.
	 */
	public static AideGear.Snapshot capture(ServerPlayer p) {
		HolderLookup.Provider reg = p.registryAccess();
		List<AideGear.Slot> slots = new ArrayList<>();
		Inventory inv = p.getInventory();
		addAll(slots, "inv", inv.items, reg);
		addAll(slots, "armor", inv.armor, reg);
		addAll(slots, "offhand", inv.offhand, reg);
		PlayerEnderChestContainer ender = p.getEnderChestInventory();
		// Ender chest slots are indexed from 0 under the area "ender". Curio areas add a ":cosm"
		// suffix for cosmetic slots so both kinds never share a key.
		for (int i = 0; i < ender.getContainerSize(); i++) add(slots, "ender", i, ender.getItem(i), reg);
		DeathLogService.curios(p, (slot, cosmetic, h) -> {
			for (int i = 0; i < h.getSlots(); i++) {
				add(slots, "curio:" + slot + (cosmetic ? ":cosm" : ""), i, h.getStackInSlot(i), reg);
			}
		});
		// Extra slots are appended after the standard areas, inside the same snapshot.
		AideTrack.deepCapture(p, slots);
		return new AideGear.Snapshot(System.currentTimeMillis(), slots);
	}

	private static void addAll(List<AideGear.Slot> slots, String area, NonNullList<ItemStack> list,
	                           HolderLookup.Provider reg) {
		for (int i = 0; i < list.size(); i++) add(slots, area, i, list.get(i), reg);
	}

	private static void add(List<AideGear.Slot> slots, String area, int i, ItemStack s,
	                        HolderLookup.Provider reg) {
		// Empty slots are skipped, so a snapshot holds only occupied slots. A stack that cannot be
		// saved at all is dropped from the snapshot.
		if (s == null || s.isEmpty()) return;
		CompoundTag tag;
		try {
			Tag t = s.save(reg);
			tag = t instanceof CompoundTag c ? c : null;
		} catch (RuntimeException e) {
			// Objet non serialisable : on garde au moins son type et son nombre.
			try {
				// Fallback when the full stack cannot be saved. A one-item copy is saved, then the
				// real count is written back, so the comparison still sees the quantity.
				Tag t = s.copyWithCount(1).save(reg);
				tag = t instanceof CompoundTag c ? c : null;
				if (tag != null) tag.putInt("count", s.getCount());
			} catch (RuntimeException e2) {
				tag = null;
			}
		}
		if (tag != null) slots.add(new AideGear.Slot(area, i, tag));
	}

	// ----- resolution -----

	/**
	 * Etape 1 de la resolution cote staff : on lui demande son motif, rien ne se
	 * ferme tant qu'il n'a pas ecrit ce qu'il a fait.
	 */
	public static int finishWithoutResolution(ServerPlayer staff) {
		if (AideStore.queue().takenBy(staff.getUUID()) == null) {
			fail(staff, "Tu n'as aucune intervention en cours.");
			return 0;
		}
		staff.sendSystemMessage(AideChat.fail("Ecris en une phrase ce que tu as fait (garde dans le journal du staff) : ")
			.append(AideChat.suggest("[Terminer]", "/staff aide terminer ",
				"/staff aide terminer <motif de resolution>")));
		AideSync.result(staff, false, "Resolution obligatoire : ecris en une phrase ce que tu as fait ("
			+ AideConfig.minReasonLength() + " a " + AideConfig.maxReasonLength() + " caracteres).");
		staff.sendSystemMessage(Component.literal("   ex. /staff aide terminer joueur sorti de la grotte, stuff rendu")
			.withStyle(net.minecraft.ChatFormatting.GRAY));
		// Always 0: this step never closes anything. It only asks for the resolution text.
		return 0;
	}

	/**
	 * Etape 2 : le staff a saisi son motif. Ferme l'intervention : retour, comparaison
	 * d'equipement, annonces, historique. Bloque si le staff est encore mort.
	 */
	public static int finish(ServerPlayer staff, String raw) {
		AideQueue q = AideStore.queue();
		AideRequest r = q.takenBy(staff.getUUID());
		if (r == null) {
			fail(staff, "Tu n'as aucune intervention en cours.");
			return 0;
		}
		String resolution = AideQueue.clean(raw);
		// Length is checked after cleaning, with the same bounds as a request reason.
		if (resolution.length() < AideConfig.minReasonLength() || resolution.length() > AideConfig.maxReasonLength()) {
			fail(staff, "Motif de resolution : " + AideConfig.minReasonLength() + " a "
				+ AideConfig.maxReasonLength() + " caracteres.");
			return 0;
		}
		// close() captures gear and teleports. The player must be alive first.
		if (staff.isDeadOrDying()) {
			fail(staff, "Reapparais d'abord.");
			return 0;
		}
		close(staff, r, resolution, "terminee");
		AideSync.result(staff, true, "Intervention terminee : tu es revenu a ta position.");
		return 1;
	}

	/** Fermeture commune (fin par le staff ou annulation de son intervention). */
	static void close(ServerPlayer staff, AideRequest r, String resolution, String outcome) {
		long now = System.currentTimeMillis();
		// If the staff was already sent back on reconnect, the end snapshot is the one taken then.
		// Gear changes after that return are not counted. Otherwise the capture runs before the
		// teleport home, so it reflects the state at the end of the intervention.
		AideGear.Snapshot fin = r.returned && r.fin != null ? r.fin : capture(staff);
		if (!r.returned) sendBack(staff, r);
		// Without an arrival snapshot there is nothing to compare. The report lists no changes and
		// only carries the death count.
		AideGear.Report rep = r.arrival == null
			? new AideGear.Report(List.of(), List.of(), r.deaths.size())
			: AideGear.compare(r.arrival, r.deaths, fin);
		rep = AideTrack.onClose(staff.server, r, rep);
		// The request leaves the queue and is persisted before any message goes out, so the staff
		// is free to accept another one.
		AideStore.queue().remove(r);
		AideStore.save();
		String dur = AideChat.duration(now - r.takenAt);
		tellPlayer(staff.server, r, resolution);
		staff.sendSystemMessage(AideChat.ok("Intervention " + outcome + " (" + dur + "). Tu es revenu a ta position."));
		if (!rep.clean()) {
			staff.sendSystemMessage(AideChat.info("Ecart d'equipement detecte ("
				+ rep.changes().size() + " objet(s)) : signale aux autres staffs."));
		}
		signalOthers(staff, r, rep, resolution, dur);
		journal(staff, r, rep, resolution, dur);
		history(r, rep, outcome, resolution, now);
	}

	private static void tellPlayer(MinecraftServer server, AideRequest r, String resolution) {
		String msg = r.staffName + " a termine ta demande : " + resolution;
		ServerPlayer p = server.getPlayerList().getPlayer(r.player);
		if (p == null) {
			JournalService.addNotice(r.player, r.playerName, "Aide : " + msg);
			return;
		}
		p.sendSystemMessage(AideChat.prefix().append(AideChat.name(r.staffName))
			.append(Component.literal(" a termine ta demande : ")
				.withStyle(net.minecraft.ChatFormatting.GREEN))
			.append(Component.literal(resolution).withStyle(net.minecraft.ChatFormatting.WHITE)));
		// The toast text is capped at 34 characters: a 40-character resolution shows its first 33
		// characters plus an ellipsis.
		com.solvinix.api.fx.RanksPopups.toast(p, com.solvinix.api.fx.RanksPopups.Toast.of(
			com.solvinix.api.fx.RanksPopups.glyphIcon("✔", 0x6FCF6F),
			Component.literal("Demande d'aide terminee"),
			Component.literal(resolution.length() > 34
				? resolution.substring(0, 33) + "…" : resolution), 0x6FCF6F));
		AideSync.result(p, true, msg);
	}

	/** Tous les autres staffs en ligne voient le bilan, avec le detail en rouge si besoin. */
	private static void signalOthers(ServerPlayer staff, AideRequest r, AideGear.Report rep,
	                                 String resolution, String dur) {
		HolderLookup.Provider reg = staff.registryAccess();
		// A clean report without deaths gets only the one-line summary. Otherwise the detailed
		// report and the movement lines follow.
		List<Component> report = rep.clean() && !rep.died() ? null : AideChat.report(reg, r, rep);
		for (ServerPlayer s : onlineStaff(staff.server)) {
			if (s == staff || s.getUUID().equals(r.player)) continue;
			s.sendSystemMessage(AideChat.prefix().append(AideChat.name(r.staffName))
				.append(Component.literal(" a termine la demande de " + r.playerName + " (" + dur + ") : ")
					.withStyle(net.minecraft.ChatFormatting.YELLOW))
				.append(Component.literal(resolution).withStyle(net.minecraft.ChatFormatting.WHITE)));
			if (report != null) {
				send(s, report);
				// Deplacements de l'intervention.
				send(s, AideTrack.chatLines(reg, rep));
				if (!rep.clean()) {
					// The red toast appears only for gear changes, not for a death alone, and
					// stays for 200 ticks.
					com.solvinix.api.fx.RanksPopups.toast(s, com.solvinix.api.fx.RanksPopups.Toast.of(
						com.solvinix.api.fx.RanksPopups.glyphIcon("⚠", 0xFF5555),
						Component.literal("Ecart d'equipement : " + r.staffName),
						Component.literal(rep.changes().size() + " objet(s) · voir le chat"), 0xFF5555).ticks(200));
				}
			}
		}
	}

	/** Journal staff (joueur + staff + TOUS les objets en clair). */
	private static void journal(ServerPlayer staff, AideRequest r, AideGear.Report rep,
	                            String resolution, String dur) {
		HolderLookup.Provider reg = staff.registryAccess();
		StringBuilder d = new StringBuilder("Motif : ").append(r.reason)
			.append(" · Resolution : ").append(resolution)
			.append(" · Duree : ").append(dur);
		if (!rep.clean()) {
			d.append(" · ECARTS : ").append(String.join(", ", AideChat.plain(reg, rep.changes())));
		} else {
			d.append(" · equipement identique");
		}
		d.append(AideTrack.journal(reg, rep));
		if (rep.died()) {
			d.append(" · mort pendant l'intervention (").append(rep.deaths()).append(')');
			if (!rep.deathLosses().isEmpty()) {
				d.append(" · perdu a la mort : ").append(String.join(", ", AideChat.plain(reg, rep.deathLosses())));
			}
		}
		StaffAudit.record(staff.getUUID(), staff.getName().getString(), r.player, r.playerName,
			rep.clean() ? "aide_fin" : "aide_ecart", d.toString(), "cmd");
	}

	/**
	 * Historique JSON. Tout y est en CLAIR : id des items ET nom affiche + SNBT
	 * complet, pour chaque objet (ajoute, retire, modifie, perdu a la mort), pour
	 * pouvoir y lire l'enchantement exact.
	 */
	static void history(AideRequest r, AideGear.Report rep, String outcome, String resolution, long now) {
		// With no server there is no registry. Display names then fall back to the item id.
		HolderLookup.Provider reg = Ranks.getServer() == null ? null : Ranks.getServer().registryAccess();
		JsonObject o = new JsonObject();
		o.addProperty("schema", 1);
		o.addProperty("id", r.id);
		o.addProperty("player", r.player.toString());
		o.addProperty("playerName", r.playerName);
		o.addProperty("reason", r.reason);
		o.addProperty("createdAt", r.createdAt);
		o.addProperty("where", AideChat.where(r));
		o.addProperty("outcome", outcome);
		o.addProperty("closedAt", now);
		if (r.taken()) {
			o.addProperty("staff", r.staff.toString());
			o.addProperty("staffName", r.staffName);
			o.addProperty("takenAt", r.takenAt);
			// Whole seconds, truncated: 1999 ms of waiting is stored as 1.
			o.addProperty("waitSeconds", (r.takenAt - r.createdAt) / 1000L);
			o.addProperty("durationSeconds", (now - r.takenAt) / 1000L);
		}
		if (resolution != null) o.addProperty("resolution", resolution);
		if (rep != null) {
			o.addProperty("deaths", rep.deaths());
			o.add("changes", lines(reg, rep.changes()));
			o.add("deathLosses", lines(reg, rep.deathLosses()));
			// Deplacements de l'intervention.
			o.add("moves", AideTrack.history(reg, rep));
		}
		AideStore.appendHistory(o);
	}

	private static JsonArray lines(HolderLookup.Provider reg, List<AideGear.Line> lines) {
		JsonArray a = new JsonArray();
		for (AideGear.Line l : lines) {
			JsonObject e = new JsonObject();
			e.addProperty("item", l.itemId());
			e.addProperty("name", reg == null ? l.itemId() : AideChat.displayName(reg, l));
			e.addProperty("delta", l.delta());
			if (l.modified()) e.addProperty("modified", true);
			// An empty string, not a missing field, when a line has no sample.
			e.addProperty("nbt", l.sample() == null ? "" : l.sample().toString());
			a.add(e);
		}
		return a;
	}

	// ----- annulation par le staff -----

	/**
	 * Annulation par un staff ou la console : une demande libre est retiree ; une
	 * intervention en cours est fermee, par son staff ou par un rang superieur.
	 */
	public static int cancelBy(CommandSourceStack src, String playerName) {
		AideQueue q = AideStore.queue();
		AideRequest r = q.byName(playerName);
		ServerPlayer me = src.getEntity() instanceof ServerPlayer sp ? sp : null;
		if (r == null) {
			reply(src, false, "Aucune demande d'aide de " + playerName + ".");
			return 0;
		}
		String by = me == null ? "Console" : me.getName().getString();
		if (r.taken()) {
			ServerPlayer on = src.getServer().getPlayerList().getPlayer(r.staff);
			if (on == null) {
				reply(src, false, r.staffName + " est hors ligne : il sera renvoye a sa reconnexion"
					+ " et terminera la demande.");
				return 0;
			}
			// Seul le staff lui-meme ou un rang strictement superieur peut arreter la
			// demande d'un autre : respecter la hierarchie.
			if (me != null && me != on && StaffPerms.level(me) <= StaffPerms.level(on)) {
				reply(src, false, "Intervention de " + r.staffName + " : lui seul (ou un rang superieur) peut l'annuler.");
				return 0;
			}
			// Reached only by the console, by the staff himself, or by someone whose StaffPerms
			// level is strictly greater. Equal levels are refused. close() needs the staff online,
			// which is why an offline holder was rejected above.
			close(on, r, "annulee par " + by, "annulee");
			// The staff who cancels his own intervention already got the close message, so no
			// second reply.
			if (me != on) reply(src, true, "Intervention de " + r.staffName + " pour " + r.playerName + " annulee.");
			return 1;
		}
		q.remove(r);
		AideStore.save();
		history(r, null, "annulee par " + by, null, System.currentTimeMillis());
		ServerPlayer p = src.getServer().getPlayerList().getPlayer(r.player);
		String msg = "Ta demande d'aide a ete annulee par le staff (" + by + ").";
		if (p != null) info(p, msg);
		else JournalService.addNotice(r.player, r.playerName, "Aide : " + msg);
		if (me != null) {
			StaffAudit.record(me.getUUID(), by, r.player, r.playerName, "aide_annulee",
				"Motif : " + r.reason, channel);
		}
		reply(src, true, "Demande de " + r.playerName + " annulee.");
		return 1;
	}

	// ----- /staff aide liste -----

	/** File complete (demandes ouvertes + en cours) en lignes cliquables. */
	public static int list(CommandSourceStack src) {
		List<AideRequest> all = AideStore.queue().all();
		long now = System.currentTimeMillis();
		int open = 0;
		// Any request not taken counts as open. The rest of the total is shown as in progress.
		for (AideRequest r : all) if (!r.taken()) open++;
		final int openF = open;
		src.sendSuccess(() -> AideChat.info("Demandes d'aide : "
			+ openF + " ouverte(s), " + (all.size() - openF) + " en cours."), false);
		for (AideRequest r : all) {
			Component line = r.taken() ? runningLine(src.getServer(), r, now) : openLine(r, now);
			src.sendSuccess(() -> line, false);
		}
		return all.size();
	}

	private static Component openLine(AideRequest r, long now) {
		return Component.literal(" • ").withStyle(net.minecraft.ChatFormatting.GRAY)
			.append(AideChat.name(r.playerName))
			.append(Component.literal(" (il y a " + AideChat.duration(now - r.createdAt)
					+ ", " + AideChat.where(r) + ") « " + r.reason + " »")
				.withStyle(net.minecraft.ChatFormatting.GRAY))
			.append(AideChat.acceptRefuse(r));
	}

	private static Component runningLine(MinecraftServer server, AideRequest r, long now) {
		boolean on = server.getPlayerList().getPlayer(r.staff) != null;
		return Component.literal(" • ").withStyle(net.minecraft.ChatFormatting.GRAY)
			.append(AideChat.name(r.playerName))
			.append(Component.literal(" ← ").withStyle(net.minecraft.ChatFormatting.GOLD))
			.append(AideChat.name(r.staffName))
			.append(Component.literal(" depuis " + AideChat.duration(now - r.takenAt)
					+ (on ? "" : " (staff hors ligne)")
					+ (r.deaths.isEmpty() ? "" : " · mort x" + r.deaths.size()) + " « " + r.reason + " »")
				.withStyle(net.minecraft.ChatFormatting.GRAY));
	}

	// ----- cycle de vie -----

	/**
	 * Connexion. Un staff ayant une intervention ouverte est renvoye a sa position
	 * de depart (avec comparaison deferree a la fin). Un staff recoit les demandes
	 * restees dans la file. Le demandeur qui revient voit l'etat de sa demande.
	 */
	public static void onLogin(ServerPlayer p) {
		AideQueue q = AideStore.queue();
		AideRequest mine = q.takenBy(p.getUUID());
		if (mine != null) resume(p, mine);
		if (isStaff(p)) {
			List<AideRequest> open = q.openFor(p.getUUID());
			// Staff with the client get one summary line and a toast for the first request. Others
			// get up to 5 full offers plus a count of the rest: with 8 open, 5 offers and "... et
			// 3 autre(s)".
			if (!open.isEmpty() && AideSync.hasClient(p)) {
				p.sendSystemMessage(AideChat.waitingShort(open.size()));
				com.solvinix.api.fx.RanksPopups.toast(p, AideChat.requestToast(open.get(0)));
				p.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 0.9f, 1.3f);
			} else if (!open.isEmpty()) {
				p.sendSystemMessage(AideChat.info(open.size() + " demande(s) d'aide en attente :"));
				for (int i = 0; i < Math.min(5, open.size()); i++) offer(p, open.get(i));
				if (open.size() > 5) {
					p.sendSystemMessage(AideChat.info("... et " + (open.size() - 5) + " autre(s) : /staff aide liste"));
				}
			}
		}
		AideRequest own = q.active(p.getUUID());
		if (own != null && !own.taken()) {
			p.sendSystemMessage(AideChat.info("Ta demande d'aide est toujours en attente : « "
				+ own.reason + " »."));
		}
	}

	/** Intervention encore ouverte a la connexion : retour a la position de depart, puis demande du motif. */
	private static void resume(ServerPlayer staff, AideRequest r) {
		// Guarded by returned, so reconnecting a second time does not recapture gear or teleport
		// again.
		if (!r.returned) {
			// Premier retour deconnecte : on mesure et on renvoie a la position de depart.
			r.fin = capture(staff);
			// Set together with fin. close() and onDeath() read this flag to skip the return and
			// any further death snapshots.
			r.returned = true;
			sendBack(staff, r);
			AideStore.save();
			StaffAudit.record(staff.getUUID(), staff.getName().getString(), r.player, r.playerName,
				"aide_retour", "Deconnecte pendant l'intervention : renvoye a sa position a la reconnexion", "system");
		}
		staff.sendSystemMessage(AideChat.info("Ton intervention pour " + r.playerName
			+ " n'etait pas terminee : tu as ete renvoye a ta position de depart."));
		staff.sendSystemMessage(Component.literal("   Indique le motif de resolution : ")
			.withStyle(net.minecraft.ChatFormatting.GRAY)
			.append(AideChat.suggest("[Terminer]", "/staff aide terminer ",
				"/staff aide terminer <motif de resolution>")));
	}

	/** Mort du staff pendant son intervention : alerte immediate, mesuree a la fin. */
	public static void onDeath(ServerPlayer p, String cause) {
		AideRequest r = AideStore.queue().takenBy(p.getUUID());
		// Deaths after the staff was sent back on reconnect are not part of the intervention.
		if (r == null || r.returned) return;
		// Gear at the moment of death. The comparison uses these snapshots to separate death
		// losses from unexplained changes.
		r.deaths.add(capture(p));
		AideStore.save();
		StaffAudit.record(p.getUUID(), p.getName().getString(), r.player, r.playerName,
			"aide_mort", "Mort pendant l'intervention : " + cause, "system");
		for (ServerPlayer s : onlineStaff(p.server)) {
			if (s == p || s.getUUID().equals(r.player)) continue;
			s.sendSystemMessage(Component.literal("⚠ ").withStyle(net.minecraft.ChatFormatting.RED,
					net.minecraft.ChatFormatting.BOLD)
				.append(Component.literal("[Aide] ").withStyle(net.minecraft.ChatFormatting.GOLD))
				.append(AideChat.name(r.staffName))
				.append(Component.literal(" est mort pendant l'intervention chez " + r.playerName
					+ " (" + cause + ").").withStyle(net.minecraft.ChatFormatting.RED)));
		}
	}

	/** Expiration periodique : les demandes jamais prises finissent par disparaitre. */
	public static void tick(MinecraftServer server, long tick) {
		// Runs every 200 ticks, which is 10 s at the normal 20 ticks per second.
		if (tick % 200 != 0) return; // toutes les 10 s
		long now = System.currentTimeMillis();
		// Everything expired is saved once, before history and notices are written for each
		// request.
		List<AideRequest> gone = AideStore.queue().expire(now, AideConfig.expireMs());
		if (gone.isEmpty()) return;
		AideStore.save();
		for (AideRequest r : gone) {
			history(r, null, "expiree", null, now);
			String msg = "Ta demande d'aide a expire sans qu'un staff puisse la prendre."
				+ " Tu peux en refaire une avec /rank aide <motif>.";
			ServerPlayer p = server.getPlayerList().getPlayer(r.player);
			if (p != null) info(p, msg);
			else JournalService.addNotice(r.player, r.playerName, "Aide : " + msg);
		}
	}

	/** Page /staff aide : ecran du client s'il est present, sinon liste en chat. */
	public static int openPage(net.minecraft.commands.CommandSourceStack src) {
		// The page screen opens only for a player with the client. The console and other players
		// get the chat list.
		if (src.getEntity() instanceof net.minecraft.server.level.ServerPlayer p && AideSync.hasClient(p)) {
			AideSync.send(p, (byte) 1);
			return 1;
		}
		return list(src);
	}
}
