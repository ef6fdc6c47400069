package com.solvinix.compat.essential;

import com.solvinix.Ranks;
import com.solvinix.client.gesture.ClientGestures;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Détecte côté client quel joueur joue une emote Essential.
 *
 * Deux sources, zéro {@code import} Essential (tout en lookup par nom) :
 *  - &lt;b&gt;soi-même&lt;/b&gt; : {@code Essential.getInstance().getConnectionManager()
 *    .getCosmeticsManager().getEquippedCosmetics()} + {@code CosmeticSlot.EMOTE} ;
 *  - &lt;b&gt;les autres&lt;/b&gt; : {@code AbstractClientPlayerExt.getCosmeticsSource()}
 *    puis {@code State.getUntracked()}, interrogé à chaque appel.
 *
 * Chaque tick, si une emote de soi-même tourne pendant une gesture Ranks, l'emote
 * est retirée ({@code EmoteWheel.unequipCurrentEmote()}), et un message s'affiche
 * dans la barre d'action quand la gesture était déjà en cours au début de l'emote.
 *
 * Réflexion + {@code MethodHandle} résolus une fois : aucun lien de compile avec
 * Essential. Si son API change, l'intégration se désactive au lieu de faire
 * planter le jeu.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class EssentialCompat {

    /** ModId d'Essential. */
    public static final String MODID = "essential";

    /**
     * Minimum gap, in client ticks, between two unequip attempts while an emote and a gesture
     * overlap, so the unequip call is not repeated on every tick.
     */
    private static final int RETRY_TICKS = 20;

    /**
     * Set before any lookup is tried, so resolution runs at most once even when it fails; enabled
     * then stays false for the session.
     */
    private static boolean resolved;
    private static boolean enabled;
    /** Interface d'Essential sur les joueurs ; null si les emotes des autres ne sont pas lisibles. */
    private static Class<?> playerExt;
    /**
     * Key looked up in both cosmetic maps; resolve() refuses to enable the integration when it is
     * null.
     */
    private static Object emoteSlot;

    private static MethodHandle cosmeticsSource; // AbstractClientPlayerExt.getCosmeticsSource() → State
    private static MethodHandle untracked;       // State.getUntracked() → Map
    private static MethodHandle instance;        // Essential.getInstance()
    private static MethodHandle connection;      // Essential.getConnectionManager()
    private static MethodHandle cosmetics;       // ConnectionManager.getCosmeticsManager()
    private static MethodHandle equipped;        // CosmeticsManager.getEquippedCosmetics()
    private static MethodHandle unequip;         // EmoteWheel.unequipCurrentEmote()

    /**
     * Only the first non-fatal call failure is logged, so a failure repeating on every tick does
     * not flood the log.
     */
    private static boolean loggedFail;

    /** Emote de soi-même active au tick précédent (détection du front montant). */
    private static boolean wasEmote;
    /** La gesture Ranks courait déjà au moment où l'emote a commencé. */
    private static boolean emoteAfterGesture;
    /**
     * Counts ticks only while the integration is active; it may wrap, which is why it is compared
     * by subtraction.
     */
    private static int ticks;
    /**
     * Tick from which the next unequip is allowed; ticks 100 gives 120, so nothing is retried
     * before tick 120.
     */
    private static int nextUnequip;

    private EssentialCompat() {}

    private static void resolve() {
        resolved = true;
        // Without a mod list or without Essential loaded, the integration stays off for good.
        if (ModList.get() == null || !ModList.get().isLoaded(MODID)) {
            return;
        }
        try {
            MethodHandles.Lookup lb = MethodHandles.publicLookup();
            ClassLoader loader = EssentialCompat.class.getClassLoader();

            // The false flag loads the classes without running their static initializers; any
            // missing class ends in disable().
            Class<?> ext = Class.forName("gg.essential.mixins.impl.client.entity.AbstractClientPlayerExt", false, loader);
            Class<?> state = Class.forName("gg.essential.gui.elementa.state.v2.State", false, loader);
            Class<?> slot = Class.forName("gg.essential.mod.cosmetics.CosmeticSlot", false, loader);
            Class<?> essential = Class.forName("gg.essential.Essential", false, loader);
            Class<?> wheel = Class.forName("gg.essential.gui.emotes.EmoteWheel", false, loader);

            // Every instance handle is adapted to (Object)Object, so callers can pass plain
            // Objects without knowing Essential's types.
            MethodType toObject = MethodType.methodType(Object.class, Object.class);
            emoteSlot = lb.findStaticGetter(slot, "EMOTE", slot).invoke();
            instance = lb.findStatic(essential, "getInstance", MethodType.methodType(essential))
                    .asType(MethodType.methodType(Object.class));
            // Exact return types are read by reflection because findVirtual needs the precise
            // MethodType.
            Class<?> connectionManager = essential.getMethod("getConnectionManager").getReturnType();
            connection = lb.findVirtual(essential, "getConnectionManager",
                    MethodType.methodType(connectionManager)).asType(toObject);
            Class<?> cosmeticsManager = connectionManager.getMethod("getCosmeticsManager").getReturnType();
            cosmetics = lb.findVirtual(connectionManager, "getCosmeticsManager",
                    MethodType.methodType(cosmeticsManager)).asType(toObject);
            equipped = lb.findVirtual(cosmeticsManager, "getEquippedCosmetics",
                    MethodType.methodType(Map.class)).asType(toObject);
            unequip = lb.findStatic(wheel, "unequipCurrentEmote",
                    MethodType.methodType(void.class));

            // Checked after all handles exist, since a null key would make every map lookup report
            // no emote.
            if (emoteSlot == null) {
                throw new IllegalStateException("CosmeticSlot.EMOTE is null");
            }
            // Enabled before the optional part, so the local player's emotes work even if reading
            // other players fails.
            enabled = true;

            // Optionnel et indépendant : en cas d'échec, seules les emotes des
            // autres joueurs ne sont plus lues.
            try {
                cosmeticsSource = lb.findVirtual(ext, "getCosmeticsSource",
                        MethodType.methodType(state)).asType(toObject);
                untracked = lb.findVirtual(state, "getUntracked",
                        MethodType.methodType(Object.class)).asType(toObject);
                // Assigned only after both handles resolved; isEmoting treats a null playerExt as
                // "handles not usable".
                playerExt = ext;
            } catch (Throwable t) {
                Ranks.LOGGER.warn("[Ranks] Essential: other players' emotes not readable ({})", String.valueOf(t));
            }
            Ranks.LOGGER.info("[Ranks] Essential detected: its emotes and the Ranks gestures take turns (no hard dependency)");
        } catch (Throwable t) {
            disable(t);
        }
    }

    private static void disable(Throwable t) {
        Ranks.LOGGER.warn("[Ranks] Essential integration off ({})", String.valueOf(t));
        enabled = false;
    }

    /**
     * Linkage and type errors mean the API no longer matches, so the integration is switched off;
     * other errors are ignored.
     */
    private static void fail(Throwable t) {
        if (t instanceof LinkageError || t instanceof ClassCastException
                || t instanceof WrongMethodTypeException) {
            disable(t);
        } else if (!loggedFail) {
            loggedFail = true;
            Ranks.LOGGER.warn("[Ranks] Essential call failed, ignored ({})", String.valueOf(t));
        }
    }

    /** Vrai si l'intégration Essential est utilisable (jeu contient Essential et API connue). */
    public static boolean active() {
        if (!resolved) {
            resolve();
        }
        return enabled;
    }

    /**
     * Le joueur joue-t-il une emote Essential ?
     */
    public static boolean isEmoting(AbstractClientPlayer player) {
        if (player == null || !active()) {
            return false;
        }
        try {
            // The local player is read from equipped cosmetics; if that shows no emote, the
            // cosmetics source below is still checked.
            if (player == Minecraft.getInstance().player && localEmote()) {
                return true;
            }
            // Guard before invoking: a player not implementing the interface would raise
            // ClassCastException, which fail() treats as fatal.
            if (playerExt == null || !playerExt.isInstance(player)) {
                return false;
            }
            Object source = cosmeticsSource.invoke((Object) player);
            // A null source or a missing map both count as no emote.
            Object map = source == null ? null : untracked.invoke(source);
            return map instanceof Map<?, ?> m && m.get(emoteSlot) != null;
        } catch (Throwable t) {
            fail(t);
            return false;
        }
    }

    private static boolean localEmote() throws Throwable {
        Object essential = instance.invoke();
        Object connectionManager = essential == null ? null : connection.invoke(essential);
        Object cosmeticsManager = connectionManager == null ? null : cosmetics.invoke(connectionManager);
        Object map = cosmeticsManager == null ? null : equipped.invoke(cosmeticsManager);
        return map instanceof Map<?, ?> m && m.get(emoteSlot) != null;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (!active()) {
            return;
        }
        ticks++;
        LocalPlayer p = Minecraft.getInstance().player;
        // No player, as on the title screen: edge state is cleared so the next world starts fresh.
        if (p == null) {
            emoteAfterGesture = false;
            wasEmote = false;
            return;
        }
        try {
            boolean emote = localEmote();
            boolean gesture = ClientGestures.isPlaying(p);
            // Rising edge: records whether a gesture was already running when the emote began.
            if (emote && !wasEmote) {
                // Front montant : on retient si une gesture courait déjà.
                emoteAfterGesture = gesture;
            }
            // Updated before the early return, so the edge is tracked on every tick.
            wasEmote = emote;
            // Subtraction rather than a direct comparison keeps the retry delay correct when ticks
            // wraps past Integer.MAX_VALUE.
            if (!emote || !gesture || ticks - nextUnequip < 0) {
                return;
            }
            // Au plus une tentative toutes les RETRY_TICKS ticks.
            nextUnequip = ticks + RETRY_TICKS;
            unequip.invoke();
            // The message appears once per emote, and only when the gesture came first; an emote
            // begun before the gesture is removed silently.
            if (emoteAfterGesture) {
                emoteAfterGesture = false;
                p.displayClientMessage(
                        Component.literal("Emote Essential annulee : termine d'abord ton geste"),
                        true);
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        emoteAfterGesture = false;
        wasEmote = false;
        // Allows an unequip attempt on the first tick after reconnecting.
        nextUnequip = ticks;
    }
}
