package com.solvinix.client.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Têtes dans le chat : l'en-tête de ligne système (marqué par une insertion
 * {@code ranks:line:}) reçoit une tuile-tête dessinée par une police
 * {@code ranks:head_*}, et les messages privés /msg sont reformatés avec la
 * tuile de la police {@code head_pm}.
 *
 * <p>La tuile vient du skin de la tablist, sinon du dernier skin vu pour cet
 * UUID, sinon du skin par défaut de l'UUID.</p>
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class ChatHeads {
    public static final String SPACER = "\ue100";
    /**
     * Must stay equal to SPACER's code point.
     */
    public static final int SPACER_CP = 0xE100;

    private ChatHeads() {}

    /** Police de tuile selon le type de ligne : staff, pm, system, sinon player. */
    public static net.minecraft.resources.ResourceLocation fontFor(String kind) {
        // kind must not be null, since a switch on a null String throws NullPointerException. Any
        // unknown value maps to head_player.
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "ranks", "head_" + switch (kind) {
                    case "pm" -> "pm";
                    case "staff" -> "staff";
                    case "system" -> "system";
                    default -> "player";
                });
    }

    /** Dernier skin vu par UUID, pour les joueurs absents de la tablist (cache borne). */
    private static final Map<UUID, ResourceLocation> LAST_SKIN = new HashMap<>();

    public static void clearSkins() {
        LAST_SKIN.clear();
    }

    /** Skin du joueur : tablist, sinon dernier skin vu, sinon skin par défaut de l'UUID. */
    public static ResourceLocation skin(UUID uuid) {
        net.minecraft.client.multiplayer.ClientPacketListener c =
                net.minecraft.client.Minecraft.getInstance().getConnection();
        net.minecraft.client.multiplayer.PlayerInfo info = c != null ? c.getPlayerInfo(uuid) : null;
        if (info != null) {
            ResourceLocation tex = info.getSkin().texture();
            // The whole cache is dropped at over 512 entries rather than evicting one. The current
            // entry is put after the clear, so it survives.
            if (LAST_SKIN.size() > 512) LAST_SKIN.clear(); // borne le cache
            LAST_SKIN.put(uuid, tex);
            return tex;
        }
        // Hors tablist : dernier skin vu, sinon skin par défaut de l'UUID.
        ResourceLocation last = LAST_SKIN.get(uuid);
        // The default skin depends only on the UUID, so it is stable for a player never seen in
        // the tablist.
        return last != null ? last
                : net.minecraft.client.resources.DefaultPlayerSkin.get(uuid).texture();
    }

    // ---- En-têtes système : tuile-tête à la place du marqueur ----

    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
    public static void onSystemChat(net.neoforged.neoforge.client.event.ClientChatReceivedEvent.System event) {
        // Overlay (action bar) messages are never changed.
        if (event.isOverlay() || !com.solvinix.config.RanksClientConfig.chatHeads()) return;
        net.minecraft.network.chat.Component msg = event.getMessage();
        java.util.List<net.minecraft.network.chat.Component> sibs = msg.getSiblings();
        if (sibs.isEmpty()) return;
        // Marqueur = insertion sur le sibling 0. Sans marqueur de ligne
        // joueur valide, le message reste intact.
        String ins = sibs.get(0).getStyle().getInsertion();
        final String kind = com.solvinix.social.ChatFormat.lineKind(ins);
        final java.util.UUID uuid = com.solvinix.social.ChatFormat.parseUuid(ins, "ranks:line:");
        if (kind == null || uuid == null) return;
        // Style interactif de la carte du joueur, repris sur la tuile.
        net.minecraft.network.chat.Style cardStyle = findInteract(msg, uuid);
        // plainCopy keeps the root's own text and style without siblings. Sibling 0, the marker,
        // is replaced by the tile, and siblings 1 onward are appended after it in their original
        // order.
        net.minecraft.network.chat.MutableComponent out = msg.plainCopy()
                .setStyle(msg.getStyle());
        out.append(net.minecraft.network.chat.Component.literal(ChatHeads.SPACER)
                .setStyle((cardStyle != null ? cardStyle
                        : net.minecraft.network.chat.Style.EMPTY).withFont(fontFor(kind))));
        for (int i = 1; i < sibs.size(); i++) out.append(sibs.get(i));
        event.setMessage(out);
    }

    /**
     * Le style du premier composant dont la carte porte cet UUID, ou null
     * si absent.
     */
    @Nullable
    private static net.minecraft.network.chat.Style findInteract(
            net.minecraft.network.chat.Component c, java.util.UUID uuid) {
        // Depth-first search with the root first; the first match wins.
        if (uuid.equals(com.solvinix.social.ChatFormat.cardUuid(c.getStyle()))) return c.getStyle();
        for (net.minecraft.network.chat.Component s : c.getSiblings()) {
            net.minecraft.network.chat.Style found = findInteract(s, uuid);
            if (found != null) return found;
        }
        return null;
    }

    // ---- Messages privés : re-formatage + tuile ----

    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
    public static void onPlayerChat(net.neoforged.neoforge.client.event.ClientChatReceivedEvent.Player event) {
        if (!com.solvinix.config.RanksClientConfig.chatStyle()) return;
        var bound = event.getBoundChatType();
        if (bound == null) return;
        boolean in = bound.chatType().is(net.minecraft.network.chat.ChatType.MSG_COMMAND_INCOMING);
        boolean out = bound.chatType().is(net.minecraft.network.chat.ChatType.MSG_COMMAND_OUTGOING);
        // Only /msg incoming and outgoing chat types are reformatted; other player chat stays
        // vanilla.
        if (!in && !out) return;
        var pcm = event.getPlayerChatMessage();
        if (pcm == null || !pcm.filterMask().isEmpty()) return; // message filtré : laissé tel quel

        var c = net.minecraft.client.Minecraft.getInstance().getConnection();
        String name;
        java.util.UUID other;
        if (in) {
            other = event.getSender();
            var info = c != null && other != null ? c.getPlayerInfo(other) : null;
            // Without tablist info, the bound name string is shown, which may be decorated.
            name = info != null ? info.getProfile().getName() : bound.name().getString();
        } else { // message envoyé : le nom cible affiché peut être décoré.
            // On choisit le joueur en ligne dont le nom apparaît ENTIER
            // dans la chaîne affichée, le plus long en cas de choix.
            String shown = bound.targetName().map(net.minecraft.network.chat.Component::getString).orElse(null);
            // Without a target name, the message is left unchanged.
            if (shown == null) return;
            // An exact name lookup is tried first. Otherwise, for a shown "[VIP] Alex_2" with
            // players Alex and Alex_2 online, both match and the longer Alex_2 wins. On equal
            // lengths the first match is kept.
            net.minecraft.client.multiplayer.PlayerInfo info = c != null ? c.getPlayerInfo(shown) : null;
            if (info == null && c != null) {
                for (net.minecraft.client.multiplayer.PlayerInfo pi : c.getOnlinePlayers()) {
                    String n = pi.getProfile().getName();
                    if (shown.contains(n)
                            && (info == null || n.length() > info.getProfile().getName().length())) info = pi;
                }
            }
            name = info != null ? info.getProfile().getName() : shown;
            // No match leaves other null, so privateMessage adds no tile and falls back to a
            // suggest-command click.
            other = info != null ? info.getProfile().getId() : null;
        }
        event.setMessage(privateMessage(in, name, other, pcm.decoratedContent()));
    }

    /** Format MP : tuile-tête + préfixe + nom coloré + contenu ; suggest-reply sans UUID. */
    public static net.minecraft.network.chat.MutableComponent privateMessage(
            boolean incoming, String name, @Nullable java.util.UUID other,
            net.minecraft.network.chat.Component content) {
        // With a UUID the shared interactive style is used; without one, a click only pre-fills
        // "/msg name ".
        net.minecraft.network.chat.Style acc = other != null
                ? com.solvinix.social.ChatFormat.interactStyle(name,
                    com.solvinix.social.ChatFormat.hoverRoot(other)
                            .append(net.minecraft.network.chat.Component.literal(name)))
                : net.minecraft.network.chat.Style.EMPTY
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                            net.minecraft.network.chat.ClickEvent.Action.SUGGEST_COMMAND,
                            "/msg " + name + " "));
        net.minecraft.network.chat.MutableComponent m = net.minecraft.network.chat.Component.empty();
        // Tuile seulement pour un joueur connu, têtes actives.
        if (other != null && com.solvinix.config.RanksClientConfig.chatHeads())
            m.append(net.minecraft.network.chat.Component.literal(ChatHeads.SPACER)
                    .setStyle(acc.withFont(ChatHeads.fontFor("pm"))));
        m.append(net.minecraft.network.chat.Component.literal(incoming
                ? "\u2709 De " : "\u2709 A ")
                .withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(
                        net.minecraft.network.chat.TextColor.fromRgb(0xC79BFF))));
        m.append(nameOf(other, name, acc));
        m.append(net.minecraft.network.chat.Component.literal(" \u00BB ")
                .withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(
                        net.minecraft.network.chat.TextColor.fromRgb(0x8A6FB8))));
        m.append(net.minecraft.network.chat.Component.empty()
                .withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(
                        net.minecraft.network.chat.TextColor.fromRgb(0xEBDFFF)))
                .append(content));
        return m;
    }

    // ---- Badge et nom d'un joueur donné, lus des données client
    //      (mêmes palettes via ChatFormat). ----

    public static com.solvinix.social.ChatFormat.Badge badgeOf(
            @Nullable java.util.UUID uuid) {
        // The local player is read from the own-data getters, others from the per-player maps.
        boolean self = uuid != null && net.minecraft.client.Minecraft.getInstance().player != null
                && uuid.equals(net.minecraft.client.Minecraft.getInstance().player.getUUID());
        com.solvinix.data.StaffRank st = uuid == null ? com.solvinix.data.StaffRank.NONE
                : self ? com.solvinix.client.ClientRankData.getOwnStaffRank()
                        : com.solvinix.client.ClientRankData.getPlayerStaffRank(uuid);
        com.solvinix.data.VipTier vip = uuid == null ? com.solvinix.data.VipTier.NONE
                : self ? com.solvinix.client.ClientRankData.getOwnVipTier()
                        : com.solvinix.client.ClientRankData.getPlayerVipTier(uuid);
        int gi = uuid == null ? -1
                : self ? com.solvinix.client.ClientRankData.getGradeIndex()
                        : com.solvinix.client.ClientRankData.getPlayerGrade(uuid);
        var grades = com.solvinix.client.ClientRankData.getGrades();
        // An index of -1 or out of range gives the defaults: empty grade name, grey 0xAAAAAA,
        // phase 1.
        var g = gi >= 0 && gi < grades.size() ? grades.get(gi) : null;
        return com.solvinix.social.ChatFormat.badge(st, vip, g != null ? g.displayName() : "",
                g != null ? g.color() : 0xAAAAAA, g != null ? g.phase() : 1);
    }

    public static net.minecraft.network.chat.MutableComponent nameOf(
            @Nullable java.util.UUID uuid, String name,
            net.minecraft.network.chat.Style interact) {
        int[] anim = null;
        // Animated colours need both the flag and a cosmetic phase of at least 8. Otherwise anim
        // stays null and the badge colour applies.
        if (uuid != null
                && com.solvinix.client.ClientRankData.getPlayerAnimatedName(uuid)
                && com.solvinix.client.ClientRankData.cosmeticPhaseOfPlayer(uuid) >= 8)
            anim = com.solvinix.client.ClientRankData.getPlayerAnimatedColors(uuid);
        return com.solvinix.social.ChatFormat.name(name, anim,
                com.solvinix.social.ChatFormat.nameColor(ChatHeads.badgeOf(uuid)), interact);
    }
}
