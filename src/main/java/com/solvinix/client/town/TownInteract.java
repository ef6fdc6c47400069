package com.solvinix.client.town;

import com.solvinix.client.TravelLogClient;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.client.onboarding.FirstStepsClient;
import com.solvinix.network.town.BourgGivePacket;
import com.solvinix.network.town.BourgHitPacket;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Client-side interaction with town figures.
 * The figures are raycast locally: the pick result drives the hover, the right and left clicks.
 */
public final class TownInteract {
	/** Minimum interval between two right-click actions (ticks). */
	private static final int CLICK_COOLDOWN = 10;

	private TownInteract() {
	}

	/**
	 * Figure under the pointer. It is recomputed every tick, and stays null while a screen is
	 * open, there is no town, or nothing is picked.
	 */
	private static TownClient.Fig hovered;
	/** Guide bubble under the pointer this tick (or null). */
	private static TownClient.Bubble guideHover;

	/** Figure selected by the pointer this tick (or null). */
	static TownClient.Fig hovered() {
		return hovered;
	}

	/**
	 * The hover and the latches are reset before the early returns, so a key released while a
	 * screen is open still clears its latch.
	 */
	static void tick(Minecraft mc) {
		hovered = null;
		guideHover = null;
		if (!mc.options.keyUse.isDown()) latched = false;
		if (!mc.options.keyAttack.isDown()) attackLatched = false;
		if (mc.level == null || mc.player == null || !TownClient.any()) return;
		if (mc.screen != null) return;
		hovered = pick(mc, 6.0);
		if (hovered != null) BourgStockClient.hovered(hovered);
		// Highlight the guide bubble in the crosshair path: ray against the bubble's panel in world space.
		Player self = mc.player;
		Vec3 eye = self.getEyePosition(1.0F);
		Vec3 dir = self.getViewVector(1.0F);
		Camera cam = mc.gameRenderer.getMainCamera();
		Vector3f left = cam.getLeftVector();
		Vector3f up = cam.getUpVector();
		for (TownClient.Bourg b : TownClient.bourgs()) {
			if (TownClient.isAnim(b.id)) continue;
			for (TownClient.Fig f : b.figs) {
				TownClient.Bubble bub = f.bubble;
				if (bub == null) continue;
				bub.guideHover = false;
				if (bub.rumorPlace == null || bub.guided || bub.guideHalfW <= 0d) continue;
				// t is the bubble centre projected on the view ray. (px, py, pz) is the centre's
				// offset from that ray, and u and s are that offset along the camera's up and left
				// axes. Example: centre 4 ahead and 0.2 up gives t = 4, u = 0.2, s = 0.
				double cx = bub.guideX - eye.x, cy = bub.guideY - eye.y, cz = bub.guideZ - eye.z;
				double t = cx * dir.x + cy * dir.y + cz * dir.z;
				// Bubbles behind the eye or more than 10 blocks along the ray never highlight.
				if (t <= 0d || t > 10d) continue;
				double px = cx - dir.x * t, py = cy - dir.y * t, pz = cz - dir.z * t;
				double u = px * up.x() + py * up.y() + pz * up.z();
				double s = px * left.x() + py * left.y() + pz * left.z();
				// Slack of 30% vertically and 10% horizontally beyond the panel's half sizes.
				if (Math.abs(u) <= bub.guideHalfH * 1.3 && Math.abs(s) <= bub.guideHalfW * 1.1) {
					bub.guideHover = true;
					// When several bubbles match, the last one in iteration order wins.
					guideHover = bub;
				}
			}
		}
	}

	/**
	 * Nearest placed figure intersecting the view ray, within {@code reach} and not behind the block
	 * vanilla would hit. Box per figure: 0.72 wide, 1.9 high (1.2 for a child). A figure whose box
	 * contains the eye is skipped.
	 */
	static TownClient.Fig pick(Minecraft mc, double reach) {
		Player self = mc.player;
		if (self == null || mc.level == null) return null;
		Vec3 eye = self.getEyePosition(1.0F);
		Vec3 dir = self.getViewVector(1.0F);
		// Cap at the block vanilla would hit: no picking a figure through a wall.
		double limit = reach;
		HitResult hr = mc.hitResult;
		if (hr != null && hr.getType() != HitResult.Type.MISS)
			limit = Math.min(limit, hr.getLocation().distanceTo(eye));
		Vec3 end = eye.add(dir.scale(limit));
		String dim = mc.level.dimension().location().toString();
		TownClient.Fig best = null;
		double bd = Double.MAX_VALUE;
		for (TownClient.Bourg b : TownClient.bourgs()) {
			if (!b.dim.equals(dim)) continue;
			if (TownClient.isAnim(b.id)) continue; // the animation owns the bourg's figures
			for (TownClient.Fig f : b.figs) {
				if (!f.placed || f.alpha < 0.3f) continue; // not placed or faded out
				// Cheap horizontal pre-filter; the extra 1 covers the 0.36 half width of the box.
				if (Math.abs(f.x - eye.x) > reach + 1 || Math.abs(f.z - eye.z) > reach + 1) continue;
				double h = f.child() ? 1.2d : 1.9d;
				AABB box = new AABB(f.x - 0.36, f.y, f.z - 0.36, f.x + 0.36, f.y + h, f.z + 0.36);
				// eye inside the hitbox: the ray starts inside, ignore this figure
				if (box.contains(eye)) continue;
				Optional<Vec3> hit = box.clip(eye, end);
				if (hit.isEmpty()) continue;
				// Squared distances are compared, and the root is taken once for the winner.
				double d = hit.get().distanceToSqr(eye);
				if (d < bd) {
					bd = d;
					best = f;
				}
			}
		}
		// Every call overwrites pickDist, including the one in tick, so it only describes the
		// latest pick.
		pickDist = best == null ? Double.MAX_VALUE : Math.sqrt(bd);
		return best;
	}

	private static double pickDist = Double.MAX_VALUE;

	/** Distance to the figure hit by the view ray, or {@code Double.MAX_VALUE} if none. */
	public static double figureHitDistance(Minecraft mc, double reach) {
		// pickDist is read only after this pick has refreshed it.
		return pick(mc, reach) == null ? Double.MAX_VALUE : pickDist;
	}

	/** Set on a right click; cleared when the use key is released. */
	private static boolean latched;
	/** Set on a left click; cleared when the attack key is released. */
	private static boolean attackLatched;

	/** True if the stack keeps its vanilla use (block, bucket, food, potion, bow...). */
	public static boolean usableItem(ItemStack s) {
		return usable(s);
	}

	/**
	 * Right button pressed on a figure or a guide bubble: the click is handled here and canceled for vanilla.
	 * Letters, requested items and deliveries are handled first; a click with a usable item in hand
	 * otherwise goes to vanilla.
	 */
	static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
		if (event.isAttack()) {
			onAttack(event);
			return;
		}
		// Only the main-hand trigger is handled, so one press is not processed once per hand.
		if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) return;
		Minecraft mc = Minecraft.getInstance();
		Player self = mc.player;
		if (self == null || mc.level == null || mc.screen != null || self.isSpectator() || !TownClient.any()) return;
		ItemStack held = self.getMainHandItem();
		if (TownLetterClient.anyMarks()) {
			boolean letter = TownLetterClient.isLetter(held);
			if (letter || held.isEmpty()) {
				TownClient.Fig lf = pick(mc, Math.min(5.0, self.blockInteractionRange()));
				byte mark = lf == null ? TownLetterClient.NONE : TownLetterClient.markOf(lf);
				// A letter in hand is delivered to a marked recipient; an empty hand takes an offered letter.
				if ((letter && mark == TownLetterClient.RECIPIENT)
						|| (held.isEmpty() && mark == TownLetterClient.OFFER)) {
					// The event is canceled even when the latch or cooldown blocks the action, so
					// vanilla never uses the held item on a marked figure.
					event.setCanceled(true);
					event.setSwingHand(true);
					long now = TownClient.localTicks();
					if (!latched && now - lastClick >= CLICK_COOLDOWN) {
						latched = true;
						lastClick = now;
						TownLetterClient.send(lf.bourg.id, lf.id,
								letter ? TownLetterClient.DELIVER : TownLetterClient.TAKE,
								0, declaredX(lf), declaredZ(lf));
					}
					return;
				}
			}
		}
		if (!held.isEmpty()) {
			TownClient.Fig rf = pick(mc, Math.min(5.0, self.blockInteractionRange()));
			// The figure's request for visitors: holding the requested item gives it.
			TownClient.RequestView req = rf == null ? null : TownClient.requestOf(rf);
			if (req != null && req.forVisitors && held.is(req.item)) {
				event.setCanceled(true);
				event.setSwingHand(true);
				long now = TownClient.localTicks();
				if (!latched && now - lastClick >= CLICK_COOLDOWN) {
					latched = true;
					lastClick = now;
					// The count is checked here so that a short stack sends no packet.
					if (held.getCount() < req.count) {
						// Too few items: the figure repeats the needed count, nothing is sent.
						rf.talkUntil = now + 50;
						TownClient.say(rf, "Il m'en faudrait " + req.count + ", pas moins...", null, 80);
					} else if (mc.getConnection() != null) {
						PacketDistributor.sendToServer(givePacket(rf));
					}
				}
				return;
			}
			// Delivery to the figure's stock: checked first, then performed once per press.
			if (rf != null && BourgStockClient.deliverOn(rf, held, self.isShiftKeyDown(), false)) {
				event.setCanceled(true);
				event.setSwingHand(true);
				long now = TownClient.localTicks();
				if (!latched && now - lastClick >= CLICK_COOLDOWN) {
					latched = true;
					lastClick = now;
					BourgStockClient.deliverOn(rf, held, self.isShiftKeyDown(), true);
				}
				return;
			}
		}
		// With a usable item in hand (or in the off hand when the main hand is empty), vanilla keeps the click.
		if (usable(held) || (held.isEmpty() && usable(self.getOffhandItem()))) return;
		// A hovered guide bubble takes the click before any figure.
		TownClient.Bubble gb = guideHover;
		// When a guide bubble is hovered, no figure is picked, so the bubble always takes the
		// click.
		TownClient.Fig f = gb != null ? null : pick(mc, Math.min(6.0, self.blockInteractionRange()));
		if (gb == null && f == null) return;
		event.setCanceled(true);
		// Cancel before the latch and cooldown checks, so a held button or a fast repeat still
		// never reaches vanilla.
		event.setSwingHand(false);
		if (latched) return; // the button must be released before any new gesture
		long now = TownClient.localTicks();
		if (now - lastClick < CLICK_COOLDOWN) return;
		latched = true; // only one click per press
		lastClick = now;
		if (gb == null && TownRivalClient.trySide(f)) return;
		if (gb != null) {
			// Guide bubble: mark the rumored place in the travel log and play a sound.
			if (gb.rumorPlace != null && !gb.guided) {
				TravelLogClient.guide(gb.rumorPlace);
				gb.guided = true;
				mc.level.playLocalSound(self.getX(), self.getY(), self.getZ(),
						SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.PLAYERS, 0.6f, 1.2f, false);
			}
			return;
		}
		if (TownRegisterClient.onFigureClick(f, self.isShiftKeyDown(), held.isEmpty())) return;
		// Empty hand, no shift, unmanaged bourg: show the figure's orders if it has any.
		if (held.isEmpty() && !self.isShiftKeyDown() && !TownRegisterClient.managed(f.bourg.id)
				&& BourgStockClient.showOrders(f)) return;
		// One-element arrays serve as out parameters for the phrase and the optional rumor id.
		String[] text = new String[1];
		UUID[] rumor = new UUID[1];
		TownPhrases.pick(mc, f, text, rumor);
		f.talkUntil = now + 70;
		// A rumor stays 260 ticks; other lines stay 70 + 2 per character, capped at 200. For
		// example, 40 characters give 150, and 65 or more give 200.
		TownClient.say(f, text[0], rumor[0], rumor[0] != null ? 260
				: Math.min(200, 70 + text[0].length() * 2));
		FirstStepsClient.onTalkedInhabitant(f.bourg.id);
		ClientFx.add(new FxEffects.Ring(new Vec3(f.x, f.y + 0.05, f.z),
				0xE8C060, 14, 0.2, 0.7, 0.05, System.nanoTime()));
	}

	/**
	 * Half of Long.MIN_VALUE keeps now - lastClick from overflowing, and makes the first click
	 * pass the cooldown.
	 */
	private static long lastClick = Long.MIN_VALUE / 2;

	/**
	 * Left click with an empty hand on a figure: the click is canceled and a hit packet is sent
	 * (at most once per second). Clicks aimed at an entity are left to vanilla.
	 */
	private static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft mc = Minecraft.getInstance();
		Player self = mc.player;
		if (self == null || mc.level == null || mc.screen != null || self.isSpectator() || !TownClient.any()) return;
		// The latch is set before the hand and target checks, so one press triggers at most one
		// hit even if the aim moves onto a figure.
		if (attackLatched) return; // one hit per press: the button must be released first
		attackLatched = true;
		if (!self.getMainHandItem().isEmpty()) return;
		if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.ENTITY) return;
		// Reach is the entity range plus 1.5, never more than 4.5.
		TownClient.Fig f = pick(mc, Math.min(4.5, self.entityInteractionRange() + 1.5));
		if (f == null) return;
		event.setCanceled(true);
		event.setSwingHand(true);
		long now = TownClient.localTicks();
		// 20 ticks is one second. The click stays canceled inside that window.
		if (now - lastHit < 20) return;
		lastHit = now;
		if (mc.getConnection() != null) PacketDistributor.sendToServer(hitPacket(f));
	}

	private static long lastHit = Long.MIN_VALUE / 2;

	/** Gift packet for a figure, with the figure's declared position. */
	static BourgGivePacket givePacket(TownClient.Fig f) {
		// The figure id is narrowed to a byte for the packet.
		return new BourgGivePacket(f.bourg.id, (byte) f.id, declaredX(f), declaredZ(f));
	}

	/** Hit packet for a left click on a figure, with the figure's declared position. */
	static BourgHitPacket hitPacket(TownClient.Fig f) {
		return new BourgHitPacket(f.bourg.id, (byte) f.id, declaredX(f), declaredZ(f));
	}

	/** Horizontal position declared in the packets ({@code px / pz}). */
	static double declaredX(TownClient.Fig f) {
		return f.px;
	}

	static double declaredZ(TownClient.Fig f) {
		return f.pz;
	}

	/** Stack to place (block/bucket/egg/projectile) or to eat/drink/use. */
	private static boolean usable(ItemStack s) {
		if (s.isEmpty()) return false;
		if (s.getItem() instanceof BlockItem
				|| s.getItem() instanceof BucketItem
				|| s.getItem() instanceof SpawnEggItem
				|| s.getItem() instanceof ProjectileItem) return true;
		if (s.get(DataComponents.FOOD) != null) return true; // eat
		return s.getUseAnimation() != UseAnim.NONE;          // potions, bows/crossbows, shields...
	}

	/**
	 * Restores the initial state; the timestamps return to the sentinel so the next click is not
	 * held by an old cooldown.
	 */
	static void clear() {
		hovered = null;
		guideHover = null;
		lastClick = Long.MIN_VALUE / 2;
		lastHit = Long.MIN_VALUE / 2;
		latched = false;
		attackLatched = false;
	}
}
