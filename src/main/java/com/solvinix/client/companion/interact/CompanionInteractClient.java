package com.solvinix.client.companion.interact;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.companion.CompanionBehavior;
import com.solvinix.client.companion.CompanionBondView;
import com.solvinix.client.companion.CompanionBrain;
import com.solvinix.client.companion.CompanionWorld;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.client.fx.FxGeom;
import com.solvinix.client.fx.LikeFx;
import com.solvinix.client.gesture.ClientGestures;
import com.solvinix.client.gesture.GestureClock;
import com.solvinix.client.town.TownCompanionBridge;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.CompanionCuePacket;
import com.solvinix.network.CompanionInteractPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class CompanionInteractClient {

  private CompanionInteractClient() {
  }

  private static final int PINK = 0xFF4D7A;
  private static final int CLICK_COOLDOWN = 10;    // ticks between repeated feed/pet clicks
  private static final int PET_COOLDOWN = 32;    // ticks between two pet strokes (≈1.6 s)
  private static final int CROUCH_PET_TICKS = 16;    // still this long before a sneak pet registers
  private static final String PET_CLIP = "compagnon_caresse";

  /**
   * Starting at half of Long.MIN_VALUE keeps "now - lastPet" from overflowing, so the first stroke
   * always passes the cooldown. A start of Long.MIN_VALUE itself would wrap to a negative
   * difference.
   */
  private static long lastPet = Long.MIN_VALUE / 2;
  private static CompanionBrain crouchTarget;
  private static int crouchTicks;
  private static boolean crouchDone;

  private static long lastClick = Long.MIN_VALUE / 2;
  private static boolean useLatched; // a hold of the use key only ever acts once
  private static int ticks;

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || mc.player == null || mc.isPaused()) {
      return;
    }
    CompanionReactions.tick(mc);
    // Releasing the use key is the only thing that clears the latch, so holding it down performs a
    // single action.
    if (!mc.options.keyUse.isDown()) {
      useLatched = false;
    }
    // fire pending cue beats and pet beats on the client clock
    for (CompanionBrain b : CompanionWorld.brains()) {
      CompanionBehavior ai = b.ai;
      // Beats are consumed here once per tick and cleared, so each cue plays its effects a single
      // time. cueTag comes back as the flags.
      if (ai.cueBeat != 0) {
        beat(b, ai.cueBeat, ai.cueArg(), ai.cueTag);
        ai.cueBeat = 0;
      }
      if (ai.petBeat != 0) {
        ai.petBeat = 0;
        petBurst(b, false);
      }
    }
    // petting by crouching still beside them with empty hands
    tickCrouchPet(mc);
    // prune bond entries of players that are no longer online
    if (++ticks % 200 == 0 && mc.getConnection() != null) {
      ClientPacketListener conn = mc.getConnection();
      ClientBondState.prune(u -> conn.getPlayerInfo(u) != null);
    }
  }

  // ==================================================================== client-side gestures

  /**
   * Right-click (use key) is the pet / feed gesture: aiming at a companion with an empty hand strokes her,
   * aiming at your own while crouching with food feeds her. Any other held item, or an item in the offhand
   * while the main hand is empty, is left to vanilla.
   */
  // HIGH so the companion gesture is handled before lower-priority listeners see the click.
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
    // The event fires once per hand, so only the main-hand trigger is handled to avoid acting
    // twice.
    if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    Player self = mc.player;
    if (self == null || mc.level == null || mc.screen != null || self.isSpectator()) {
      return;
    }
    ItemStack held = self.getMainHandItem();
    boolean food = !held.isEmpty() && held.get(DataComponents.FOOD) != null;
    if (!held.isEmpty() && !food) {
      return; // a normal item → vanilla use
    }
    // food only feeds while crouching
    if (food && !self.isShiftKeyDown()) {
      return;
    }
    // an item in the offhand with an empty main hand belongs to vanilla use
    if (held.isEmpty() && !self.getOffhandItem().isEmpty()) {
      return;
    }
    double reach = self.blockInteractionRange();
    // Food picks only the player's own companions. An empty hand may pick anyone's.
    CompanionBrain b = food ? CompanionPicker.pickOwn(reach, /*ALT*/false)
        : CompanionPicker.pickAny(reach, /*ALT*/false);
    if (b == null) {
      return;
    }
    // a town figure nearer than the companion takes the click
    if (TownCompanionBridge.figureNearer(CompanionPicker.lastDist(), reach)) {
      return;
    }
    // a companion is targeted: cancel vanilla; the arm only swings when feeding
    event.setCanceled(true);
    event.setSwingHand(food);
    if (useLatched) {
      return; // one action per press
    }
    long now = mc.level.getGameTime();
    if (now - lastClick < CLICK_COOLDOWN) {
      return;
    }
    // A stroke must clear both cooldowns, 10 ticks since any click and 32 since the last stroke.
    // Feeding only needs the first.
    if (!food && now - lastPet < PET_COOLDOWN) {
      return;
    }
    useLatched = true;
    lastClick = now;
    if (food) {
      // Kind 1 is sent for feeding, kind 0 for a stroke.
      send(b, 1, 0, b.x, b.y, b.z);
    } else {
      pet(b, now);
    }
  }

  /**
   * One stroke: records the pet time and tells the server; a stranger's stroke also plays locally.
   * Shared by the right-click pet and the crouch pet.
   */
  private static void pet(CompanionBrain b, long now) {
    Minecraft mc = Minecraft.getInstance();
    Player self = mc.player;
    if (self == null) {
      return;
    }
    // The stroke time is recorded before any send, so the cooldown applies even when nothing is
    // sent.
    lastPet = now;
    if (self.getUUID().equals(b.owner)) {
      send(b, 0, 0, b.x, b.y, b.z); // the owner's pet is handled server-side
      return;
    }
    if (b.ai.petLocal(self.getX(), self.getZ(), self.getEyeY())
        && self instanceof AbstractClientPlayer ap) {
      handGesture(ap, b); // only when the local pet took
    }
    if (b.owner != null && !b.hidden) {
      send(b, 0, 0, b.x, b.y, b.z);
    }
  }

  /**
   * Petting by crouching still beside a companion with both hands empty. Skipped while a GUI is open.
   */
  private static void tickCrouchPet(Minecraft mc) {
    Player self = mc.player;
    boolean ok = self != null && mc.screen == null && !self.isSpectator()
        && self.isCrouching()
        && self.getMainHandItem().isEmpty() && self.getOffhandItem().isEmpty();
    if (ok) {
      double vx = self.getX() - self.xo;
      double vz = self.getZ() - self.zo;
      // 0.0009 is 0.03 squared, which avoids a square root.
      ok = vx * vx + vz * vz < 0.0009; // |v| < 0.03 b/t — "standing beside", not a strafe
    }
    if (!ok) {
      crouchTarget = null;
      crouchTicks = 0;
      crouchDone = false;
      return;
    }
    // Because the scan only runs on every other tick, crouchTicks advances by 2 per scan. Reaching
    // 16 takes 8 scans.
    if ((ticks & 1) != 0) {
      return; // the scan runs every 2nd tick
    }
    CompanionBrain b = CompanionPicker.pickAny(
        Math.min(3.5, self.blockInteractionRange()), false);
    if (b == null) {
      crouchTicks = 0;
      return;
    }
    // A different target restarts the count. Losing every target resets the count but keeps
    // crouchTarget.
    if (b != crouchTarget) {
      crouchTarget = b;
      crouchTicks = 0;
      crouchDone = false;
    }
    if (crouchDone || !b.ai.visiting() || b.ai.petting()) {
      return; // only while she is visiting and not already being petted
    }
    crouchTicks += 2;
    long now = mc.level.getGameTime();
    // When the cooldown is still running, the count keeps growing and the stroke fires on the
    // first scan after it ends.
    if (crouchTicks >= CROUCH_PET_TICKS && now - lastPet >= PET_COOLDOWN) {
      crouchDone = true; // ONE stroke per held crouch — stand up to pet again
      pet(b, now);
    }
  }

  @SubscribeEvent
  public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
    ClientBondState.clear();
    CompanionReactions.clear();
    // Both times are reset because a new world's game time may be lower than the last one's, which
    // would block clicks for a long time.
    lastClick = Long.MIN_VALUE / 2;
    lastPet = Long.MIN_VALUE / 2;
    useLatched = false;
    crouchTarget = null;
    crouchTicks = 0;
    crouchDone = false;
  }

  // ==================================================================== sending

  static void send(CompanionBrain b, int kind, int arg,
      double x, double y, double z) {
    // Without a connection the action is dropped silently.
    if (Minecraft.getInstance().getConnection() == null) {
      return;
    }
    PacketDistributor.sendToServer(new CompanionInteractPacket(
        b.owner, b.slot, b.companionId, kind, arg, x, y, z));
  }

  /** Sends an action for the local player's companions without naming one (slot -1). */
  static void sendAll(int kind, int arg, double x, double y, double z) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.getConnection() == null) {
      return;
    }
    PacketDistributor.sendToServer(new CompanionInteractPacket(
        mc.player.getUUID(), -1, "", kind, arg, x, y, z));
  }

  // ==================================================================== the beat engine

  /**
   * The server broadcast a cue; start it on every matching, present companion of that owner
   * whose slot bit is set.
   */
  public static void onCue(CompanionCuePacket msg) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || msg == null || msg.owner() == null) {
      return;
    }
    int cue = msg.cue();
    // Only cues 1 to 6 start anything. beat() draws effects for 1 to 4, and 5 also gets the ring
    // below.
    if (cue < 1 || cue > 6) {
      return;
    }
    boolean any = false;
    for (CompanionBrain b : CompanionWorld.brains()) {
      // The slot is bounded because Java reduces an int shift count mod 32. Without the bound,
      // slot 32 would test bit 0 and alias slot 0.
      if (msg.owner().equals(b.owner) && b.slot >= 0 && b.slot <= 30
          && (msg.slots() & (1 << b.slot)) != 0
          && !b.away && !b.hidden) {
        b.ai.cue(cue, msg.arg(), msg.x(), msg.y(), msg.z());
        // The flags are stored after cue() and are read back as the beat's flags on the next tick.
        b.ai.cueTag = msg.flags();
        any = true;
      }
    }
    // The ring is added once per packet, not once per matching companion.
    if (any && cue == 5) {
      // one ring at the cue point
      Vec3 at = new Vec3(msg.x(), msg.y() + 0.05, msg.z());
      ClientFx.add(new FxEffects.Ring(at, 0xFFD24A, 22, 0.2, 0.9, 0.06, System.nanoTime()));
    }
  }

  /**
   * Plays the local effects of a cue beat — hearts, confetti, sparkles and sounds depending on the cue.
   * Bit 1 of the flags marks a bond gain.
   */
  private static void beat(CompanionBrain b, int cue, int arg, int flags) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || mc.player == null) {
      return;
    }
    // Nothing is shown beyond 48 blocks. The distance is compared squared.
    if (mc.player.distanceToSqr(b.x, b.y, b.z) > 48.0 * 48.0) {
      return; // too far away to show
    }
    int q = RanksClientConfig.quality();
    // Bit 1 here is the lowest bit, value 1.
    boolean gain = (flags & 1) != 0;
    Vec3 head = new Vec3(b.x, b.y + b.wh + 0.15, b.z);
    long seed = System.nanoTime();
    switch (cue) {
      case 1 -> {
        petBurst(b, gain);
        // her owner's hand plays the pet gesture too
        Player owner = mc.level.getPlayerByUUID(b.owner);
        if (owner instanceof AbstractClientPlayer ap) {
          handGesture(ap, b);
        }
      }
      case 2 -> sound(head, SoundEvents.GENERIC_EAT, 0.5f, 1.3f);
      case 3 -> {
        sound(head, SoundEvents.GENERIC_EAT, 0.5f, 1.3f);
        // Quality 1 or higher raises the heart count from 5 to 9 and adds confetti.
        ClientFx.add(new LikeFx.Hearts(head, PINK, 44, q >= 1 ? 9 : 5, seed));
        if (q >= 1) {
          ClientFx.add(new FxEffects.Confetti(head, 0xFFD24A, 30, 14, 0.12, seed + 1L));
        }
        sound(head, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.3f);
      }
      case 4 -> {
        // sparkles only for args 3 and 7
        if (arg == 7 || arg == 3) {
          Vec3 feet = new Vec3(b.x, b.y, b.z);
          ClientFx.add(new FxEffects.Sparkles(feet, FxGeom.lighten(0xFFD24A, 0.4f),
              60, q >= 1 ? 12 : 6, 0.4 + b.wr, b.wh + 0.4, seed));
          sound(head, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.5f);
        }
      }
      default -> {
      }
    }
  }

  /** Hearts and a chime for a stroke; more hearts and an extra chime on a bond gain. */
  private static void petBurst(CompanionBrain b, boolean gain) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.player.distanceToSqr(b.x, b.y, b.z) > 48.0 * 48.0) {
      return;
    }
    Vec3 head = new Vec3(b.x, b.y + b.wh + 0.15, b.z);
    int q = RanksClientConfig.quality();
    // The chime below plays even when hearts are not shown.
    if (b.fxShown()) {
      ClientFx.add(new LikeFx.Hearts(
          head, PINK, 36, gain ? (q >= 1 ? 7 : 4) : 3, System.nanoTime()));
    }
    sound(head, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.6f);
    if (gain) {
      sound(head, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.35f, 1.8f);
    }
  }

  private static void handGesture(AbstractClientPlayer p, CompanionBrain b) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) {
      return;
    }
    // The gesture reach grows with the companion's width, for example 4.5 blocks for a width of
    // 0.5.
    double r = 4.0 + b.wr;
    if (p.distanceToSqr(b.x, b.y, b.z) > r * r) {
      return;
    }
    // a passenger or sleeper keeps their own pose
    if (p.isPassenger() || p.isSleeping()) {
      return;
    }
    // already playing → let it run out instead of restarting it
    if (ClientGestures.isPlaying(p)) {
      return;
    }
    // Only the local player falls back to a swing when the clip does not play. Remote players show
    // nothing.
    if (!ClientGestures.play(p, PET_CLIP, "initiator", GestureClock.now(), true)
        && p == mc.player) {
      // the gesture didn't play: fall back to a plain swing for the local player
      p.swing(InteractionHand.MAIN_HAND);
    }
  }

  /**
   * Plays a positional sound locally, gated on the sound setting and scaled by the sound volume.
   */
  private static void sound(Vec3 at, SoundEvent s, float vol, float pitch) {
    if (!RanksClientConfig.sounds()) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    // A scaled volume of 0.001 or less counts as muted and is skipped.
    float v = vol * RanksClientConfig.soundVolume();
    if (mc.level == null || v <= 0.001f) {
      return;
    }
    mc.level.playLocalSound(at.x, at.y, at.z, s, SoundSource.NEUTRAL, v, pitch, false);
  }

  // ==================================================================== the radial menu

  /** Opens the radial menu when the player has companions and one of their own is present. */
  public static boolean openRadial() {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.screen != null) {
      return false;
    }
    List<String> ids = ClientRankData.getPlayerCompanions(mc.player.getUUID());
    if (ids == null || ids.isEmpty()) {
      return false;
    }
    // no own companion present → no menu, so the key isn't swallowed by an empty wheel
    if (CompanionPicker.nearestOwn() == null) {
      return false;
    }
    mc.setScreen(new CompanionRadialScreen());
    return true;
  }

  static int heartsOf(CompanionBrain target) {
    // with no target, the highest bond among the player's own companions
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null) {
      return 0;
    }
    if (target != null) {
      // With a target, only that one companion's hearts count, whoever owns it.
      return CompanionBondView.hearts(target.owner, target.slot);
    }
    int h = 0;
    for (CompanionBrain b : CompanionWorld.brains()) {
      if (mc.player.getUUID().equals(b.owner)) {
        h = Math.max(h, CompanionBondView.hearts(b.owner, b.slot));
      }
    }
    return h;
  }
}
