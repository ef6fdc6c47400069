package com.solvinix.client.persona;

import com.solvinix.client.PlayerProfileScreen;
import com.solvinix.network.PersonaEditPacket;
import com.solvinix.network.PersonaOptionsPacket;
import com.solvinix.network.PersonaSyncPacket;
import com.solvinix.persona.PersonaCatalog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Miroir client des fiches de roleplay, alimenté par les snapshots du serveur,
 * et envoi des modifications de fiche.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class PersonaClient {

    private PersonaClient() {}

    /**
     * Cap on cached sheets, enforced in accept().
     */
    private static final int MAX = 512;

    /**
     * Une fiche déjà lue pour l'affichage : chaînes résolues, rôle en séquence de
     * rendu toute prête, couleurs prêtes.
     */
    public static final class Sheet {
        public final String name;
        public final String motto;
        public final String village;
        /** null = personnage libre, sans métier. */
        public final @Nullable PersonaCatalog.Metier metier;
        public final int rp;
        /** Chaînes de la carte, préparées une fois à la construction. */
        public final String cardRp;
        /** " · <métier>", ou "" sans fiche ou sans métier. */
        public final String cardMetier;
        public final int cardRpColor;
        public final int cardMetierColor;
        public final String metierId;
        /** null = aucun rôle. */
        public final @Nullable PersonaCatalog.Role role;
        /** Glyphe du rôle tout construit. null si pas de rôle. */
        public final @Nullable FormattedCharSequence roleSeq;
        /** Vrai si la fiche porte quoi que ce soit. Sinon, rien à montrer. */
        public final boolean hasSheet;

        Sheet(PersonaSyncPacket.Entry e) {
            this.name = e.name();
            this.motto = e.motto();
            this.village = e.village();
            this.metierId = e.metier();
            this.metier = PersonaCatalog.metier(e.metier());
            // rp is clamped here because it indexes RP_NAMES and RP_COLORS below.
            this.rp = PersonaCatalog.clampRp(e.rp());
            this.role = PersonaCatalog.role(e.role());
            this.roleSeq = role == null ? null
                    : FormattedCharSequence.forward(role.glyph(), Style.EMPTY);
            // A role on its own does not count as a sheet. An unknown metier id resolves to null
            // and does not count either.
            this.hasSheet = !name.isEmpty() || !motto.isEmpty() || !village.isEmpty()
                    || metier != null || rp != 0;
            // Without a sheet, both card strings stay "".
            this.cardRp = hasSheet ? PersonaCatalog.RP_NAMES[rp] : "";
            this.cardMetier = hasSheet && metier != null ? " · " + metier.name() : "";
            // The alpha is forced opaque. For example, the no-metier default 0xAAB3C2 becomes
            // 0xFFAAB3C2.
            this.cardRpColor = 0xFF000000 | PersonaCatalog.RP_COLORS[rp];
            this.cardMetierColor = 0xFF000000 | (metier != null ? metier.color() : 0xAAB3C2);
        }
    }

    /** UUID → fiche vivante, alimentée par les snapshots du serveur. */
    private static final Map<UUID, Sheet> SHEETS = new HashMap<>();
    /** Incrémenté à chaque changement des fiches ou des options. */
    private static long version;
    /** Incrémenté seulement quand le rôle d'une fiche change, ou quand tout est vidé. */
    private static long roleVersion;

    private static @Nullable PersonaOptionsPacket options;
    private static long optionsAt;

    public static void accept(PersonaSyncPacket msg) {
        for (PersonaSyncPacket.Entry e : msg.entries()) {
            Sheet old = SHEETS.get(e.uuid());
            // An entry that is not present removes any cached sheet for that UUID.
            Sheet now = e.present() ? new Sheet(e) : null;
            if (now == null) {
                SHEETS.remove(e.uuid());
            } else {
                // Carte pleine et nouvelle entrée : on vide tout.
                if (SHEETS.size() >= MAX && old == null) {
                    SHEETS.clear();
                    roleVersion++;
                }
                SHEETS.put(e.uuid(), now);
            }
            // Seul un changement de rôle compte ici, pas le RP ni le métier.
            if ((old == null ? null : old.role) != (now == null ? null : now.role)) roleVersion++;
        }
        // This is bumped once per packet, even when the packet has no entries.
        version++;
    }

    public static void acceptOptions(PersonaOptionsPacket msg) {
        options = msg;
        // Wall-clock milliseconds at receipt.
        optionsAt = System.currentTimeMillis();
        version++;
        // Le serveur peut demander l'ouverture du profil.
        if (msg.open()) {
            Minecraft mc = Minecraft.getInstance();
            // The open request is ignored when there is no local player.
            if (mc.player != null)
                mc.setScreen(new PlayerProfileScreen(mc.player.getUUID(),
                        mc.player.getName().getString(), mc.screen, 1));
        }
    }

    public static @Nullable Sheet get(UUID uuid) {
        return uuid == null ? null : SHEETS.get(uuid);
    }

    /** La fiche seulement si elle porte un rôle à afficher. */
    public static @Nullable Sheet roleOf(UUID uuid) {
        Sheet s = SHEETS.get(uuid);
        return s != null && s.roleSeq != null ? s : null;
    }

    public static long roleVersion() { return roleVersion; }

    public static long version() { return version; }

    public static @Nullable PersonaOptionsPacket options() { return options; }
    public static long optionsAt() { return optionsAt; }

    // ── Émissions ───────────────────────────────────────────────────────

    public static void requestOptions() {
        if (Minecraft.getInstance().getConnection() != null)
            PacketDistributor.sendToServer(PersonaEditPacket.options());
    }

    public static void save(String name, String titleId, String metier, String motto, int village, int rp) {
        // With no connection, the edit is dropped, not queued.
        if (Minecraft.getInstance().getConnection() == null) return;
        PacketDistributor.sendToServer(new PersonaEditPacket(1,
                new UUID(0, 0), 0, name, titleId, metier, motto, village, rp));
    }

    /** Retrait par le staff d'un champ d'une fiche. */
    public static void staffClear(UUID target, int field) {
        if (Minecraft.getInstance().getConnection() != null)
            PacketDistributor.sendToServer(PersonaEditPacket.clear(target, field));
    }

    // ── Nettoyage ───────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both counters are bumped along with the clear, so anything keyed on them rebuilds after
        // logout.
        SHEETS.clear();
        options = null;
        version++;
        roleVersion++;
    }
}
