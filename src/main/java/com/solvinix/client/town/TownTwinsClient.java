package com.solvinix.client.town;

import com.solvinix.network.town.BourgSettingsPacket;
import com.solvinix.network.town.BourgTwinsPacket;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client mirror of the twin-towns data. Populated by the packet; also holds a short-lived
 * link between the own town and a twin for the corridor display, and sends twin actions to
 * the server.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class TownTwinsClient {

  /** The server's latest twins packet (null: none yet, or logged out). */
  private static BourgTwinsPacket last;

  /** Bumped on every arrival and on logout; screens compare against their own snapshot to
      rebuild only when something changed. */
  private static int rev;

  /** Ends of the corridor last shown and when it was requested. Client-local. */
  private static BlockPos linkA, linkB;
  private static long linkAt;

  private TownTwinsClient() {}

  public static void onTwins(BourgTwinsPacket msg) {
    // A null message leaves the previous packet in place.
    if (msg == null) return;
    last = msg;
    // Bumped on every arrival, even an identical one.
    rev++;
  }

  static int rev() { return rev; }

  /** The latest packet when it is for this town, else null. */
  static BourgTwinsPacket of(int bourgId) {
    BourgTwinsPacket t = last;
    // Only one packet is held, so data for any other town reads as null.
    return t != null && t.bourgId() == bourgId ? t : null;
  }

  static void act(int bourgId, byte action, int other, String text) {
    // Without a connection the action is dropped silently.
    if (Minecraft.getInstance().getConnection() == null) return;
    PacketDistributor.sendToServer(
        new BourgSettingsPacket(bourgId, action, other, text == null ? "" : text));
  }

  static void showLink(int bourgId, BlockPos own, BourgTwinsPacket.View twin) {
    // The link is stored locally before sending, so the corridor shows even if the send is
    // dropped.
    linkA = own; linkB = twin.pos(); linkAt = Util.getMillis();
    act(bourgId, (byte) 14, twin.bourgId(), "");
  }

  /** The corridor's two ends for 30 seconds after it was shown; else empty. */
  static BlockPos[] corridorEnds() {
    // Shown for 30 seconds from the request; afterwards a new empty array is returned.
    if (linkA == null || linkB == null || Util.getMillis() - linkAt > 30_000L) return new BlockPos[0];
    return new BlockPos[] { linkA, linkB };
  }

  /** A town's seal colours: the chosen dye, or one derived from the town id the same way on
      every client. */
  static int sealBg(BourgTwinsPacket.View v) {
    // Values outside 0..15 mean no choice; floorMod keeps negative hashes in range, e.g. -3 gives
    // 13.
    int d = v.bg() >= 0 && v.bg() < 16 ? v.bg() : Math.floorMod(TownIds.mix(v.bourgId()), 16);
    // & binds tighter than |: the dye's low 24 bits are combined with a full alpha byte.
    return 0xFF000000 | DyeColor.byId(d).getTextureDiffuseColor() & 0xFFFFFF;
  }

  static int sealFg(BourgTwinsPacket.View v) {
    int d = v.fg() >= 0 && v.fg() < 16 ? v.fg()
        : Math.floorMod(TownIds.mix(v.bourgId() * 31 + 7), 16);
    return 0xFF000000 | DyeColor.byId(d).getTextureDiffuseColor() & 0xFFFFFF;
  }

  @SubscribeEvent
  public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
    // Bumping rev makes open screens rebuild against the cleared state.
    last = null; linkA = null; linkB = null; rev++;
  }
}
