package com.solvinix.client.chat;

import com.solvinix.client.PlayerQuickMenuScreen;
import com.solvinix.network.LikePlayerPacket;
import com.solvinix.network.PlayerActionPacket;
import com.solvinix.network.PlayerActionStatePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * État client des actions interactives (Like, TPA, TPAHERE) avec un autre joueur.
 * Le serveur envoie l'état de chaque cible ({@link PlayerActionStatePacket}) et, le cas
 * échéant, le résultat de la dernière action. Cet état ne sert qu'à l'affichage.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class PlayerActions {
 private PlayerActions() {}

 /** Durée d'affichage du message de résultat (ms). */
 public static final long RESULT_MS = 4000;
 /** Intervalle mini entre deux requêtes d'état pour une même cible (ms). */
 private static final long QUERY_MS = 1000;

 /** État reçu pour une cible + instant de réception (pour le décompte d'attente). */
 public record State(PlayerActionStatePacket p, long at) {
  /** Likes restants (illimité sans quota). */
  public int likesLeft() {
   // No quota returns MAX_VALUE, so the like button is never disabled. Over-quota counts clamp to
   // 0.
   return p.likeQuota() <= 0 ? Integer.MAX_VALUE : Math.max(0, p.likeQuota() - p.likesGivenToday());
  }
  /** Secondes d'attente restantes d'une demande TPA/TPAHERE en cours (0 = aucune), arrondies
   *  au supérieur. Le délai reçu est décompté à partir de l'instant de réception. */
  public int pendingSec() {
   long left = p.tpaPendingMs() - (System.currentTimeMillis() - at);
   // Rounded up: 1500 ms left shows 2 s, and 1 ms still shows 1 s.
   return left > 0 ? (int) ((left + 999) / 1000) : 0;
  }
 }

 /** Message de résultat de la dernière action sur une cible. */
 public record Result(UUID target, boolean ok, String text, long at) {}

 private static final Map<UUID, State> STATES = new HashMap<>();
 private static final Map<UUID, Long> QUERIED = new HashMap<>();
 @Nullable private static Result result;
 private static long likeSentAt;

 /** État connu d'une cible, ou null si pas encore reçu. */
 @Nullable
 public static State get(UUID uuid) {
  return STATES.get(uuid);
 }

 /** Résultat récent pour cette cible (encore affichable), sinon null. */
 @Nullable
 public static Result result(UUID uuid) {
  Result r = result;
  // Only one result is kept. A result for another target replaces it and hides this one.
  return r != null && r.target().equals(uuid) && System.currentTimeMillis() - r.at() <= RESULT_MS ? r : null;
 }

 /** Demande l'état d'une cible au serveur (limité à une requête par {@link #QUERY_MS});
  *  {@code force} ignore cette limite. */
 public static void query(UUID uuid, boolean force) {
  long now = System.currentTimeMillis();
  Long q = QUERIED.get(uuid);
  // force skips the throttle, but it still needs a connection and still records the time.
  if (!force && q != null && now - q < QUERY_MS) return;
  if (Minecraft.getInstance().getConnection() == null) return;  // pas de connexion
  // Nettoyage paresseux : la map ne grossit pas sans borne.
  if (QUERIED.size() > 64) QUERIED.clear();
  // Above 64 entries the whole map was just dropped, so some targets may be queried again sooner.
  QUERIED.put(uuid, now);
  // Action code 0 asks for state; teleport() uses 1 and 2.
  PacketDistributor.sendToServer(new PlayerActionPacket(uuid, 0));
 }

 /** Envoie un Like (au plus un toutes les 750 ms) puis redemande la carte du joueur.
  *  Renvoie {@code false} si l'envoi est ignoré. */
 public static boolean like(UUID uuid) {
  long now = System.currentTimeMillis();
  // likeSentAt starts at 0, so the first like always passes.
  if (now - likeSentAt < 750) return false;
  if (Minecraft.getInstance().getConnection() == null) return false;
  // Stamped only after the connection check, so a failed attempt does not start the 750 ms wait.
  likeSentAt = now;
  PacketDistributor.sendToServer(new LikePlayerPacket(uuid));
  PlayerCards.request(uuid, true);  // rafraîchit la carte du joueur
  return true;
 }

 /** Envoie une demande de téléportation (TPA = {@code false}, TPAHERE = {@code true}). */
 public static void teleport(UUID uuid, boolean here) {
  if (Minecraft.getInstance().getConnection() == null) return;
  PacketDistributor.sendToServer(new PlayerActionPacket(uuid, here ? 2 : 1));
 }

 /** Réception serveur : met à jour l'état (et le résultat s'il y en a un). */
 public static void accept(PlayerActionStatePacket p) {
  // Nettoyage paresseux : une rafale de joueurs différents ne grossit jamais la map sans borne.
  if (STATES.size() > 64 && !STATES.containsKey(p.target())) STATES.clear();
  // The map was cleared only when a new target would push it past 64. Updates to known targets
  // never clear it.
  long now = System.currentTimeMillis();
  STATES.put(p.target(), new State(p, now));
  // result 1 means success and any other non-zero value failure. Empty text shows nothing.
  if (p.result() != 0 && !p.resultText().isEmpty()) {
   result = new Result(p.target(), p.result() == 1, p.resultText(), now);
  }
 }

 /** Masque le chat tant que le menu rapide est ouvert. */
 @SubscribeEvent
 public static void onChatLayer(RenderGuiLayerEvent.Pre event) {
  if (event.getName().equals(VanillaGuiLayers.CHAT)
   && Minecraft.getInstance().screen instanceof PlayerQuickMenuScreen) {
   // Cancelling the Pre event skips drawing the chat layer for this frame.
   event.setCanceled(true);
  }
 }

 /** Déconnexion : état réinitialisé (évite les résidus entre sessions). */
 @SubscribeEvent
 public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
  clear();
  // Player cards are also dropped so nothing carries over to the next server.
  PlayerCards.clear();
 }

 public static void clear() {
  STATES.clear();
  QUERIED.clear();
  result = null;
 }
}
