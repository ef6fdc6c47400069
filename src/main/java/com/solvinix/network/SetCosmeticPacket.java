/*
 * Carries a cosmetic setting change from client to server as two strings, a kind and a value, and
 * applies it to the sender's stored rank data once it passes checks. The codec writes and reads
 * kind before value. On the game thread, handle looks up the player's PlayerRankData, computes the
 * current cosmetic phase, and dispatches on kind. Each branch either checks the value against the
 * Cosmetics catalog, the phase and unlocks, or rejects it. Only accepted changes reach
 * Ranks.onCosmeticChanged: every rejection returns from the queued task before that call, while
 * accepted shortcuts only break out of the switch.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.Cosmetics;
import com.solvinix.data.PlayerRankData;
import com.solvinix.social.ProfileCardService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client→serveur : applique un réglage cosmétique validé par le serveur.
 *   kind  = type de réglage (glow, particles, trail, ground, body, kill, action, couleurs
 *           par layer, fxrate, aura, gem, emblem, animname, animcolor, bodyaura), sinon
 *           transmis au service de carte de profil.
 *   value = id, ou "on"/"off" pour les bascules.
 */
public record SetCosmeticPacket(String kind, String value) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SetCosmeticPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "set_cosmetic"));

    /**
     * Encodes through write and decodes through read, so both strings travel as length-prefixed
     * UTF in the order kind, then value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetCosmeticPacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.write(buf), SetCosmeticPacket::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(kind);
        buf.writeUtf(value);
    }

    public static SetCosmeticPacket read(RegistryFriendlyByteBuf buf) {
        return new SetCosmeticPacket(buf.readUtf(), buf.readUtf());
    }

    /**
     * All work is deferred with enqueueWork so rank data is read and changed on the game thread;
     * the sender is cast to ServerPlayer because the handler assumes a server-side player.
     */
    public static void handle(SetCosmeticPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
            // A player with no database entry gets neither a change nor the change notification.
            if (data == null) return;
            // Every gate below compares against this phase; for the direct checks, an item whose
            // phase is greater than it is refused.
            int phase = Ranks.cosmeticPhase(data);
            switch (msg.kind()) {
                // Toggles : "on"/"off" → booléen
                case "glow"      -> data.setGlowEnabled(msg.value().equals("on"));
                case "particles" -> data.setParticlesEnabled(msg.value().equals("on"));
                case "trail" -> {
                    String t = msg.value(); // id de traîne, "none" ou "auto"
                    // "none" and "auto" are stored as they are, without a catalog lookup, and
                    // break still leads to the notification.
                    if (t.equals("none") || t.equals("auto")) { data.setTrailStyle(t); break; }
                    Cosmetics.Trail tr = Cosmetics.trailById(t);
                    // canSelect gets the item's phase, the player's phase and whether an unlock
                    // keyed "trail:<id>" exists; an unknown id or a false result returns without
                    // notifying.
                    if (tr == null || !Cosmetics.canSelect(tr.phase(), phase,
                            data.hasCosmeticUnlock("trail:" + t))) return;
                    data.setTrailStyle(t);
                }
                case "ground" -> {
                    if (msg.value().equals("none")) { data.setGroundStyle("none"); break; }
                    Cosmetics.Ground g = Cosmetics.groundById(msg.value());
                    if (g == null || !Cosmetics.canSelect(g.phase(), phase,
                            data.hasCosmeticUnlock("ground:" + msg.value()))) return;
                    data.setGroundStyle(msg.value());
                }
                case "body" -> {
                    if (msg.value().equals("none")) { data.setBodyStyle("none"); break; }
                    Cosmetics.Body b = Cosmetics.bodyById(msg.value());
                    if (b == null || !Cosmetics.canSelect(b.phase(), phase,
                            data.hasCosmeticUnlock("body:" + msg.value()))) return;
                    data.setBodyStyle(msg.value());
                }
                case "kill" -> { // effet de kill : "none" toujours permis, sinon phase ou déblocage
                    Cosmetics.Kill k = Cosmetics.killById(msg.value());
                    // "none" must still exist in the kill catalog, because a null lookup rejects
                    // before the "none" exemption is tested.
                    if (k == null || (!k.id().equals("none") && !Cosmetics.canSelect(k.phase(), phase,
                            data.hasCosmeticUnlock("kill:" + msg.value())))) return;
                    data.setKillStyle(msg.value());
                }
                case "action" -> {
                    // Action has no "none" shortcut, so every value must be a catalog id.
                    Cosmetics.Action ac = Cosmetics.actionById(msg.value());
                    if (ac == null || !Cosmetics.canSelect(ac.phase(), phase,
                            data.hasCosmeticUnlock("action:" + msg.value()))) return;
                    data.setActionStyle(msg.value());
                }
                // Toggles de couleur PAR LAYER : trailcolor | groundcolor | bodycolor |
                // killcolor | actioncolor. Chaque palette est indépendante ; "__rgb__"
                // bascule le RGB animé de CE layer ; "__aura__" la vide (couleur ORIGINALE).
                case "trailcolor", "groundcolor", "bodycolor", "killcolor", "actioncolor" -> {
                    // Maps kind to a layer index from 0 to 4, with actioncolor taking the default;
                    // for example "killcolor" gives 3.
                    int layer = switch (msg.kind()) { case "trailcolor" -> 0; case "groundcolor" -> 1;
                            case "bodycolor" -> 2; case "killcolor" -> 3; default -> 4; };
                    String v = msg.value();
                    if (v.equals("__aura__")) {
                        switch (layer) { case 0 -> { data.clearTrailColors(); data.setTrailRainbow(false); }
                            case 1 -> { data.clearGroundColors(); data.setGroundRainbow(false); }
                            case 2 -> { data.clearBodyColors(); data.setBodyRainbow(false); }
                            case 3 -> { data.clearKillColors(); data.setKillRainbow(false); }
                            default -> { data.clearActionColors(); data.setActionRainbow(false); } }
                        break;
                    }
                    // Flips only the rainbow flag and leaves the palette alone, so sending
                    // "__rgb__" twice restores the previous state.
                    if (v.equals("__rgb__")) {
                        switch (layer) { case 0 -> data.setTrailRainbow(!data.isTrailRainbow());
                            case 1 -> data.setGroundRainbow(!data.isGroundRainbow());
                            case 2 -> data.setBodyRainbow(!data.isBodyRainbow());
                            case 3 -> data.setKillRainbow(!data.isKillRainbow());
                            default -> data.setActionRainbow(!data.isActionRainbow()); }
                        break;
                    }
                    Cosmetics.AuraColor col = Cosmetics.auraById(v);
                    // Palette colours are gated by phase alone, not by unlocks: a colour of phase
                    // 6 is refused at phase 5.
                    if (col == null || col.phase() > phase) return;
                    switch (layer) {
                        // Toggling a colour also forces rainbow off, so picking a colour while
                        // rainbow is on ends rainbow mode for that layer.
                        case 0 -> { data.toggleTrailColor(col.color()); data.setTrailRainbow(false); }
                        case 1 -> { data.toggleGroundColor(col.color()); data.setGroundRainbow(false); }
                        case 2 -> { data.toggleBodyColor(col.color()); data.setBodyRainbow(false); }
                        case 3 -> { data.toggleKillColor(col.color()); data.setKillRainbow(false); }
                        default -> { data.toggleActionColor(col.color()); data.setActionRainbow(false); }
                    }
                }
                // Densité des particules ; valeur non numérique ignorée.
                case "fxrate" -> {
                    // "12" stores 12 with no range check here, while "abc" returns before the
                    // notification.
                    try { data.setFxRate(Integer.parseInt(msg.value())); } catch (NumberFormatException ignored) { return; }
                }
                // Couleur d'aura : "grade" (rétablit la couleur par défaut) ou une couleur débloquée.
                case "aura" -> {
                    // -1 is the value stored to mean the rank's default colour.
                    if (msg.value().equals("grade")) { data.setAuraColor(-1); break; }
                    Cosmetics.AuraColor c = Cosmetics.auraById(msg.value());
                    if (c == null || c.phase() > phase) return; // bloqué si phase pas atteinte
                    data.setAuraColor(c.color());
                }
                case "gem" -> { // pierre : validée par sa phase
                    Cosmetics.GemStyle g = Cosmetics.gemById(msg.value());
                    if (g == null || g.phase() > phase) return;
                    data.setGemStyle(msg.value());
                }
                // value = id ou "none".
                case "emblem" -> {
                    if (msg.value().equals("none")) { data.setEmblem("none"); break; }
                    Cosmetics.Emblem e = Cosmetics.emblemById(msg.value());
                    if (e == null || e.phase() > phase) return;
                    data.setEmblem(msg.value());
                }
                // Nom animé : phase 8 requise pour l'activer. value "on"/"off".
                case "animname" -> {
                    boolean on = msg.value().equals("on");
                    // Switching off is always allowed; at phase 7, "on" is refused while "off" is
                    // accepted.
                    if (on && phase < 8) return;
                    data.setAnimatedName(on);
                }
                // Couleurs du nom animé (palette multi-couleur) : phase 8 requise.
                // value = id aura (ajout/retrait au lot) ou "__rgb__" (vide le lot).
                case "animcolor" -> {
                    if (phase < 8) return;
                    String v = msg.value();
                    if (v.equals("__rgb__")) { data.clearAnimatedNameColors(); break; }
                    Cosmetics.AuraColor col = Cosmetics.auraById(v);
                    // Beyond the phase 8 gate, colours here are not checked against their own
                    // phase.
                    if (col == null) return;
                    data.toggleAnimatedNameColor(col.color());
                }
                // Aura corporelle : phase 5 requise pour l'activer.
                case "bodyaura" -> {
                    boolean on = msg.value().equals("on");
                    // Same pattern as the animated name, with a threshold of 5.
                    if (on && phase < 5) return;
                    data.setBodyAuraEnabled(on);
                }
                default -> { // autres réglages : délégués au service de carte de profil
                    // The boolean from apply decides whether the change counts; false skips the
                    // notification.
                    if (!ProfileCardService.apply(player, data, msg.kind(), msg.value())) return;
                }
            }
            // Reached only when a branch accepted the change, either through break or by
            // completing normally.
            Ranks.onCosmeticChanged(player);
        });
    }
}
