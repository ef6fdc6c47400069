package com.solvinix.town;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Recompenses : journal du bourg, tampon du Registre des Passages et titres
 * du village pour les demandes remplies.
 */
public final class TownRewards {
    private TownRewards() { }

    static String nameOf(MinecraftServer server, java.util.UUID id) {
        // Lookup order is the online player, then the stored player data, then the server profile
        // cache. The result is "" when none has a name.
        if (server == null || id == null) return "";
        var p = server.getPlayerList().getPlayer(id);
        if (p != null) return p.getGameProfile().getName();
        var db = com.solvinix.Ranks.getDatabase();
        var d = db == null ? null : db.get(id);
        if (d != null && d.getPlayerName() != null) return d.getPlayerName();
        return server.getProfileCache() == null ? ""
                : server.getProfileCache().get(id)
                .map(gp -> gp.getName()).orElse("");
    }

    public static void visitorRequestFilled(ServerPlayer p, Bourg b, String metierWithArticle) {
        if (p == null || b == null) return;
        // The journal entry is written even when no stamp is given afterwards.
        TownJournal.add(b, "✉", p.getGameProfile().getName() + " a aide "
                + (metierWithArticle == null ? "un habitant" : metierWithArticle));
        villageStamp(p, b);
    }

    public static void villageStamp(ServerPlayer p, Bourg b) {
        if (p == null || b == null) return;
        // No stamp for a player who can manage this bourg.
        if (TownService.canManage(p, b)) return;
        var db = com.solvinix.Ranks.getDatabase();
        if (db == null) return;
        var d = db.getOrCreate(p.getUUID(), p.getName().getString());
        var log = d.getTravelLog();
        var placeId = com.solvinix.data.TravelLog.villageId(b.id);
        // A village already in the log returns here, before any save or packet.
        if (log.has(placeId)) return;
        // The stamp records the village's own name and the staff tag or the
        // founder's name.
        final String nm = TownCapital.label(b);
        final String owner = b.staff ? "★ " + TownCapital.tag(b)
                : (b.founderName != null && !b.founderName.isEmpty() ? b.founderName : "");
        var st = new com.solvinix.data.TravelLog.Stamp(0, System.currentTimeMillis(),
                false, false, 66,
                nm.length() > 48 ? nm.substring(0, 47) + "." : nm, owner, false, false);
        // When the log refuses the stamp, nothing is saved and nothing is sent.
        if (!log.add(placeId, st)) return;
        db.savePlayerData(d);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new com.solvinix.network.StampGrantedPacket(
                        com.solvinix.network.TravelLogSyncPacket.StampView.of(placeId, log.get(placeId), null),
                        com.solvinix.events.TravelService.countDiscovered(log),
                        com.solvinix.events.TravelService.countDiscoverable(p.getUUID()), ""));
    }

    /**
     * A request filled in the player's own bourg. Returns the message for the
     * player: the new village title when one was reached, the thanks
     * otherwise, "" without player or bourg.
     */
    public static String ownRequestFilled(ServerPlayer p, Bourg b, String metierWithArticle) {
        if (p == null || b == null) return "";
        String name = p.getGameProfile().getName();
        TownJournal.add(b, "♥", name + " a aide " + (metierWithArticle == null ? "un habitant" : metierWithArticle));
        // A non-empty result means a new village title was reached with this request.
        String title = TownJournal.addHelped(b);
        final long now = TownService.now();
        if (!title.isEmpty()) {
            TownDev.celebrate(b, "« " + b.name + " » devient " + title + " !", now);
            TownMast.ringBell(b);
            TownJournal.add(b, "★", "Titre du village : " + title);
            com.solvinix.api.fx.RanksPopups.toast(p, com.solvinix.api.fx.RanksPopups.glyphIcon("★", 0xC9A227),
                    net.minecraft.network.chat.Component.literal(title),
                    net.minecraft.network.chat.Component.literal("« " + b.name + " » : "
                            + TownJournal.helped(b.id) + " demandes remplies")
                            .withStyle(net.minecraft.ChatFormatting.GRAY),
                    0xC9A227);
            return "Le village devient " + title + " !";
        }
        return "Le village te remercie (" + TownJournal.helped(b.id) + " demandes remplies)";
    }

    /** The colour of the player's own bourg. */
    public static int ownColor() {
        return 0x7BC86C;
    }
}
