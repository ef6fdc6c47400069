package com.solvinix.client.retour;

import com.solvinix.network.AbsencePacket;
import com.solvinix.network.CohortReportPacket;
import com.solvinix.network.RetourPackets;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client handling and cached state: letters, the welcome, cohort reports. */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class RetourClient {

    /** The cohort tab label. */
    public static final String COHORT_LABEL = "\uD83D\uDCCA Cohortes";

    /** A welcome waiting to open (held back while a screen is open). */
    private static AbsencePacket pending;
    /** Ticks left before the pending welcome opens. */
    private static int wait;
    /** Latest cohort report received this session. */
    private static CohortReportPacket cohorts;

    private RetourClient() {
    }

    /** Stash a welcome to open once the player is in the world with no screen open. */
    public static void onAbsence(AbsencePacket p) {
        // A newer welcome replaces one still waiting.
        pending = p;
        wait = 20;
    }

    /** Open the reply screen for the given player. */
    public static void openLetter(java.util.UUID target, String name) {
        if (target == null) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        mc.setScreen(new AbsentLetterScreen(mc.screen, target, name));
    }

    public static void onCohorts(CohortReportPacket p) {
        cohorts = p;
        // Refresh the open dashboard in place; otherwise the cached copy is picked up by its next
        // init.
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof CohortScreen s) {
            s.onReport(p);
        }
    }

    static CohortReportPacket cohorts() {
        return cohorts;
    }

    /**
     * Nulls are sent as empty strings.
     */
    static void send(byte op, java.util.UUID ref, String a, String b, String c) {
        PacketDistributor.sendToServer(new RetourPackets.Action(op, ref,
                a == null ? "" : a, b == null ? "" : b, c == null ? "" : c));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        if (pending == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The countdown only runs while in the world with no screen open, so it pauses behind any
        // screen.
        if (mc.player == null || mc.level == null || mc.screen != null) {
            return;
        }
        if (--wait > 0) {
            return;
        }
        // Cleared before opening so the welcome shows once.
        AbsencePacket p = pending;
        pending = null;
        mc.setScreen(new AbsenceScreen(p));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Drops per-server state so nothing carries over to the next connection.
        pending = null;
        cohorts = null;
    }
}
