/*
 * Registers Ranks with Simple Voice Chat and routes its events into the rest of the mod. On the
 * client, initialization and the client events attach ClientVoiceBridge and pass it the client
 * API. Received and own audio go to the bridge's packet tracking, and SVC's own nameplate icon is
 * cancelled when hideSvcIcon holds. On the server, start and stop events start and stop the group
 * and mute sync. Player, group and connection changes are passed to VoiceGroupSync.touch, and
 * microphone packets mark the sender for AfkDetector and VoiceMic.
 */
package com.solvinix.compat.voicechat;

import com.solvinix.client.voice.VoiceState;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.social.VoiceMuteService;
import com.solvinix.tracking.AfkDetector;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LeaveGroupEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.NameTagIconRenderEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.RemoveGroupEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import net.neoforged.fml.loading.FMLEnvironment;

/** Simple Voice Chat plugin entry point. */
@ForgeVoicechatPlugin
public class RanksVoicechatPlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return "ranks";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Attaching is limited to the client distribution because the bridge uses Minecraft client
        // classes.
        if (FMLEnvironment.dist.isClient()) ClientVoiceBridge.attach("init");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Either client event hands the client api to the bridge.
        registration.registerEvent(ClientVoicechatInitializationEvent.class,
                e -> ClientVoiceBridge.api(e.getVoicechat(), "client init"));
        registration.registerEvent(ClientVoicechatConnectionEvent.class,
                e -> ClientVoiceBridge.api(e.getVoicechat(), "connection"));
        // Hide SVC's icon only while Ranks draws its own voice indicator.
        registration.registerEvent(NameTagIconRenderEvent.class,
                e -> {
                    // Every nametag event also supplies the API, so the bridge can get it even
                    // when neither earlier client event delivered one; attach itself takes effect
                    // only once.
                    ClientVoiceBridge.api(e.getVoicechat(), "nametag icon");
                    if (hideSvcIcon()) e.cancel();
                });

        // Entity sounds carry their entity id so the bridge can send audio on channels other than
        // the entity's own id to PocketMusicClient.
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class,
                e -> ClientVoiceBridge.packet(e.getId(), e.getEntityId(), e.isWhispering(), e.getRawAudio()));
        // Static sounds have no entity, so they are tracked as speakers by their id and never as
        // whispers.
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class,
                e -> ClientVoiceBridge.packet(e.getId(), null, false, e.getRawAudio()));
        registration.registerEvent(ClientSoundEvent.class,
                e -> ClientVoiceBridge.ownMic(e.isWhispering(), e.getRawAudio()));

        registration.registerEvent(VoicechatServerStartedEvent.class, e -> {
            VoiceGroupSync.start(e.getVoicechat());
            VoiceMuteSync.start(e.getVoicechat());
        });
        registration.registerEvent(VoicechatServerStoppedEvent.class, e -> {
            VoiceGroupSync.stop();
            VoiceMuteSync.stop();
            // VoiceMic entries are cleared when the voice server stops, so none carry over to the
            // next start.
            VoiceMic.clear();
        });
        registration.registerEvent(PlayerConnectedEvent.class, e -> {
            VoiceGroupSync.touch(e.getVoicechat());
        });
        registration.registerEvent(PlayerDisconnectedEvent.class, e -> {
            VoiceGroupSync.touch(e.getVoicechat());
            // A disconnecting player is removed from VoiceMic and reported to VoiceMuteService,
            // after the group sync is told about the change.
            VoiceMic.remove(e.getPlayerUuid());
            VoiceMuteService.voiceDisconnected(e.getPlayerUuid());
        });
        registration.registerEvent(JoinGroupEvent.class, e -> {
            VoiceGroupSync.touch(e.getVoicechat());
        });
        registration.registerEvent(LeaveGroupEvent.class, e -> {
            VoiceGroupSync.touch(e.getVoicechat());
        });
        registration.registerEvent(RemoveGroupEvent.class, e -> {
            VoiceGroupSync.touch(e.getVoicechat());
        });

        registration.registerEvent(MicrophonePacketEvent.class, e -> {
            // Packets whose sender connection or player is null are skipped.
            VoicechatConnection c = e.getSenderConnection();
            if (c != null && c.getPlayer() != null) {
                AfkDetector.noteVoice(c.getPlayer().getUuid());
                VoiceMic.note(c.getPlayer().getUuid());
            }
        });
    }

    /** True when Ranks draws its own voice indicator, so SVC's icon may be hidden. */
    private static boolean hideSvcIcon() {
        return RanksClientConfig.nameplateStyle()
                && RanksClientConfig.voiceIndicator()
                && VoiceState.available();
    }
}
