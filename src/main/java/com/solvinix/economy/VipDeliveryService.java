/*
 * Changes a player's VIP tier, expiry and supporter-months counter from operator commands,
 * resolving the target by name or UUID before doing anything. Online targets go through apply,
 * which updates the rank data, notifies Ranks and syncs the client, and their record is saved at
 * once. Offline targets get one queued entry in a static per-world map that is mirrored to a JSON
 * file. onLogin later consumes that entry and deletes it. The pending() method loads the map
 * lazily and reuses it while the world path is unchanged, and putPending and dropPending restore
 * the in-memory map whenever the file write fails.
 */
package com.solvinix.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.VipTier;
import com.solvinix.network.SyncPlayerRankPacket;
import com.solvinix.social.RankGlyphs;
import com.solvinix.social.SupporterBadge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sets and removes VIP from operator tooling (commands) by player name or
 * UUID. Online players are updated immediately; for offline players the
 * change is QUEUED and applied at their next login.
 *
 * <p>
 * <b>Pending file: ranks/vip_pending.json</b> under the world folder.
 * Format :
 *
 * <pre>
 * { "uuid": { "name": "X", "tier": "mecene"|"none"|"keep",
 *             "expiry": 0, "at": 0, "by": "operator", "months": 4 } }
 * </pre>
 *
 * tier "keep" = only the months counter is pending. At most one entry per
 * player; the file is written atomically.
 *
 * <p>
 * Rules :
 * <ul>
 * <li>the target MUST resolve to a known player, otherwise nothing is
 * done ;</li>
 * <li>a grant goes through SponsorService.beforePurchase first ;</li>
 * <li>removing the VIP goes through SponsorService.beforeStaffRemove ;</li>
 * <li>every applied change is logged.</li>
 * </ul>
 */
public final class VipDeliveryService {
    /**
     * Static-only holder; it is never instantiated.
     */
    private VipDeliveryService() {
    }

    /**
     * Pretty-printing Gson used only by save to write the pending file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Milliseconds in one day, used to turn a day count into an absolute expiry and back again in
     * daysLeft.
     */
    private static final long DAY_MS = 86_400_000L;

    /**
     * A null tier means a months-only entry (saved as "keep"), NONE means a queued removal, expiry
     * 0 means permanent, and months -1 means the counter is left unchanged; at records when the
     * entry was queued.
     */
    private record Pending(String name, @Nullable com.solvinix.data.VipTier tier, long expiry, long at, String by,
            int months) {
    }

    /**
     * Lazily loaded cache of queued changes, null until pending() first runs; save serialises this
     * field, so it must be loaded before any write.
     */
    private static Map<UUID, Pending> pending;
    /**
     * Absolute, normalized path the cache was loaded from; when the world path differs, pending()
     * reloads from the new file.
     */
    private static Path pendingFile;

    /** Sets the target's VIP (days > 0 duration, <= 0 = permanent). */
    public static int set(CommandSourceStack src, String who, String tierId, int days) {
        // A months value of -1 means the supporter-months counter is not touched.
        return set(src, who, tierId, days, -1);
    }

    /**
     * Sets the target's VIP (days > 0 duration, <= 0 = permanent) and
     * optionally sets the supporter-months counter in the SAME
     * operation (months >= 0).
     */
    public static int set(CommandSourceStack src, String who, String tierId, int days, int months) {
        // Any id that maps to NONE, including "none" itself, is refused here, so a removal can
        // only go through remove.
        VipTier tier = VipTier.fromId(tierId);
        if (tier == VipTier.NONE) {
            src.sendFailure(Component.literal(
                    "Tier VIP inconnu : " + tierId + ". Utilisez mecene, bienfaiteur ou patron."));
            return 0;
        }
        // Checked before resolving the target, so nothing is queued while the database is
        // unavailable.
        if (Ranks.getDatabase() == null) {
            src.sendFailure(Component.literal("Base de donnees indisponible : rien fait."));
            return 0;
        }
        // A null result stops everything; a non-null online() selects the immediate path,
        // otherwise the change is queued.
        SuperKeyService.Target t = SuperKeyService.resolve(src.getServer(), who);
        if (t == null) {
            src.sendFailure(Component.literal("Joueur inconnu : " + who
                    + " (pseudo introuvable chez Mojang ? utilise son UUID). Rien fait."));
            Ranks.LOGGER.warn("[vip] set {} {}j for unknown player '{}' refused", tier.getId(), days, who);
            return 0;
        }
        // The int day count is widened to long by DAY_MS, e.g. days=30 gives now + 2,592,000,000
        // ms; days <= 0 stores 0, which means permanent.
        long expiry = days > 0 ? System.currentTimeMillis() + days * DAY_MS : 0L;
        // Gives " pour 1 jour" for 1, " pour 3 jours" for 3, and an empty string for permanent.
        String duration = days > 0 ? " pour " + days + " jour" + (days > 1 ? "s" : "") : "";

        if (t.online() != null) {
            PlayerRankData d = Ranks.getDatabase().get(t.id());
            if (d == null) {
                src.sendFailure(Component.literal("Aucune donnee pour " + t.name()));
                return 0;
            }
            // Set before apply so that onVipChanged and the sync packet already see the new months
            // count.
            if (months >= 0)
                d.setSupporterMonths(months);
            // Only after apply has set the tier and expiry is the record saved, so the one save
            // holds both months and tier.
            apply(t.online(), d, tier, expiry);
            Ranks.getDatabase().savePlayerData(d);
            dropPending(src.getServer(), t.id()); // online grant supersedes a stale queue
            Ranks.LOGGER.info("[vip] {} ({}) set to {}{}{} by {}", t.name(), t.id(), tier.getId(), duration,
                    months >= 0 ? ", " + months + " month(s) paid" : "", by(src));
            src.sendSuccess(
                    () -> Component.literal("VIP de " + t.name() + " defini a ").withStyle(ChatFormatting.GREEN)
                            .append(Component.literal(tier.getDisplayName())
                                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(tier.getColor()))))
                            .append(Component.literal(duration).withStyle(ChatFormatting.GREEN)),
                    true);
            // Command convention used throughout: 1 reports success, 0 failure.
            return 1;
        }

        // offline : queue the grant (one entry per player)
        if (!putPending(src.getServer(), t.id(),
                new Pending(t.name(), tier, expiry, System.currentTimeMillis(), by(src), months))) {
            // Reached only when the file write failed; putPending has already put back the
            // previous in-memory entry, so nothing is queued.
            src.sendFailure(Component.literal("Impossible d'ecrire le fichier des VIP en attente : rien fait."));
            return 0;
        }
        Ranks.LOGGER.info("[vip] {} ({}) offline: {}{} PENDING until next login (by {})", t.name(), t.id(),
                tier.getId(), duration, by(src));
        src.sendSuccess(() -> Component.literal("VIP de " + t.name() + " defini a ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(tier.getDisplayName())
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(tier.getColor()))))
                .append(Component.literal(duration + " (hors ligne : applique a sa prochaine connexion).")
                        .withStyle(ChatFormatting.GREEN)),
                true);
        return 1;
    }

    /** Removes the target's VIP, online or queued offline. */
    public static int remove(CommandSourceStack src, String who) {
        // Unlike set, this does not check the tier, because a removal always targets NONE.
        if (Ranks.getDatabase() == null) {
            src.sendFailure(Component.literal("Base de donnees indisponible : rien fait."));
            return 0;
        }
        SuperKeyService.Target t = SuperKeyService.resolve(src.getServer(), who);
        if (t == null) {
            src.sendFailure(Component.literal("Joueur inconnu : " + who + ". Rien fait."));
            return 0;
        }
        if (t.online() != null) {
            PlayerRankData d = Ranks.getDatabase().get(t.id());
            if (d == null) {
                src.sendFailure(Component.literal("Aucune donnee pour " + t.name()));
                return 0;
            }
            // let the sponsor side react before the removal
            SponsorService.beforeStaffRemove(src, t.online(), d);
            // applyData skips beforePurchase for NONE and forces expiry 0; apply sends no "became"
            // message for a removal.
            apply(t.online(), d, VipTier.NONE, 0L);
            Ranks.getDatabase().savePlayerData(d);
            // Drops the whole queued entry, including any queued months.
            dropPending(src.getServer(), t.id());
            Ranks.LOGGER.info("[vip] {} ({}) VIP removed by {}", t.name(), t.id(), by(src));
            src.sendSuccess(() -> Component.literal("VIP retire pour " + t.name()).withStyle(ChatFormatting.GREEN),
                    true);
            return 1;
        }
        // offline : refuse when there is neither a VIP to remove nor a
        // pending change to cancel, so no empty record is created
        PlayerRankData d = Ranks.getDatabase().loadOffline(t.id());
        // The stored record and the queued entry together decide whether there is anything to
        // remove or cancel.
        Pending before = pending(src.getServer()).get(t.id());
        // E.g. stored tier NONE and nothing queued → refused; a queued grant for a player with no
        // stored record → the queued grant is cancelled below.
        if (before == null && (d == null || d.getVipTier() == VipTier.NONE)) {
            src.sendFailure(Component.literal(t.name() + " n'a ni VIP ni VIP en attente."));
            return 0;
        }
        // no stored data: the removal only cancels the pending entry;
        // otherwise the removal itself is queued
        boolean ok = d == null ? dropPending(src.getServer(), t.id())
                : putPending(src.getServer(), t.id(),
                        new Pending(t.name(), VipTier.NONE, 0L, System.currentTimeMillis(), by(src), -1));
        // The queued removal carries months -1, so putPending keeps any months already queued for
        // this player and replaces only the tier (NONE) and expiry (0).
        if (!ok) {
            src.sendFailure(Component.literal("Impossible d'ecrire le fichier des VIP en attente : rien fait."));
            return 0;
        }
        Ranks.LOGGER.info("[vip] {} ({}) offline: VIP removal {} (by {})", t.name(), t.id(),
                d == null ? "cancels the pending grade" : "PENDING until next login", by(src));
        src.sendSuccess(() -> Component
                .literal("VIP retire pour " + t.name() + (d == null ? " (VIP en attente annule)."
                        : " (hors ligne : applique a sa prochaine connexion)."))
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Sets the paid supporter months without touching the VIP grade, and
     * tells the operator which badge level this gives. Online: saved and
     * {@link com.solvinix.Ranks#onVipChanged} is called; offline: queued as
     * a months-only entry (tier "keep").
     */
    public static int setMonths(CommandSourceStack src, String who, int months) {
        if (Ranks.getDatabase() == null) {
            src.sendFailure(Component.literal("Base de donnees indisponible : rien fait."));
            return 0;
        }
        SuperKeyService.Target t = SuperKeyService.resolve(src.getServer(), who);
        if (t == null) {
            src.sendFailure(Component.literal("Joueur inconnu : " + who + ". Rien fait."));
            return 0;
        }
        // Computed from the requested months only for the operator's message; the badge itself is
        // not stored here.
        int lvl = SupporterBadge.level(months);
        String badge = lvl > 0 ? " (badge " + SupporterBadge.levelName(lvl) + ")" : " (pas encore de badge)";
        if (t.online() != null) {
            PlayerRankData d = Ranks.getDatabase().get(t.id());
            if (d == null) {
                src.sendFailure(Component.literal("Aucune donnee pour " + t.name()));
                return 0;
            }
            // The tier and expiry are left as they are; onVipChanged runs before the save so that
            // the new months are reflected at once.
            d.setSupporterMonths(months);
            Ranks.onVipChanged(t.online());
            Ranks.getDatabase().savePlayerData(d);
        } else if (!putPending(src.getServer(), t.id(),
                new Pending(t.name(), null, 0L, System.currentTimeMillis(), by(src), months))) {
            src.sendFailure(Component.literal("Impossible d'ecrire le fichier des VIP en attente : rien fait."));
            return 0;
        }
        Ranks.LOGGER.info("[vip] {} ({}) months paid set to {} by {}{}", t.name(), t.id(), months, by(src),
                t.online() == null ? " (pending)" : "");
        src.sendSuccess(() -> Component
                .literal(t.name() + " : " + months + " mois de soutien" + badge
                        + (t.online() == null ? ", applique a sa prochaine connexion." : "."))
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** Lists the pending VIP changes. */
    public static int list(CommandSourceStack src) {
        // A LinkedHashMap keeps file order; newly queued players come last, and updating an entry
        // keeps its place.
        Map<UUID, Pending> m = pending(src.getServer());
        if (m.isEmpty()) {
            src.sendSuccess(() -> Component.literal("Aucun VIP en attente.").withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        MutableComponent msg = Component
                .literal("VIP en attente de connexion (" + m.size() + ") :").withStyle(ChatFormatting.GOLD);
        // Captured once so every entry is judged against the same instant.
        long now = System.currentTimeMillis();
        for (Pending p : m.values()) {
            // E.g. an expiry 1.5 days ahead shows "2 j restants", a past expiry "deja expire", and
            // expiry 0 "permanent".
            String what = p.tier() == null ? "grade inchange"
                    : (p.tier() == VipTier.NONE ? "retrait du VIP"
                            : p.tier().getDisplayName()
                                    + (p.expiry() > 0
                                            ? (p.expiry() > now ? ", " + daysLeft(p.expiry(), now) + " j restants"
                                                    : ", deja expire")
                                            : ", permanent"));
            // An entry with months -1 leaves the counter unchanged, so no months are shown for it.
            if (p.months() >= 0)
                what += ", " + p.months() + " mois de soutien";
            msg.append(Component.literal("\n - " + p.name() + " : " + what + " (par " + p.by() + ")")
                    .withStyle(ChatFormatting.GRAY));
        }
        // The false flag keeps this read-only listing out of the broadcast that set and remove
        // request with true.
        src.sendSuccess(() -> msg, false);
        return 1;
    }

    /** Applies a pending VIP change at login. */
    public static void onLogin(net.minecraft.server.level.ServerPlayer p, com.solvinix.data.PlayerRankData d) {
        // Both the player and the loaded record are required; otherwise any queued entry stays for
        // a later login.
        if (p == null || d == null)
            return;
        // This may be the first access, in which case the cache is read from the file for this
        // player's server.
        Pending pd = pending(p.server).get(p.getUUID());
        if (pd == null)
            return;
        // apply the queued supporter months, if any
        if (pd.months() >= 0)
            d.setSupporterMonths(pd.months());
        // The queued months were applied above; the entry is deleted only after the save.
        if (pd.tier() == null) { // months-only entry: nothing else to apply
            Ranks.getDatabase().savePlayerData(d);
            dropPending(p.server, p.getUUID());
            return;
        }
        // Read before applyData so the removal notice is sent only to a player who actually had a
        // VIP.
        VipTier had = d.getVipTier();
        // a queued removal goes through the sponsor handling before applyData
        if (pd.tier() == VipTier.NONE)
            SponsorService.beforeStaffRemove(null, p, d);
        // Grants run through beforePurchase inside applyData; this login path sends no sync packet
        // and makes no onVipChanged call.
        applyData(p, d, pd.tier(), pd.expiry());
        long now = System.currentTimeMillis();
        // A grant that expired while it was queued is still stored but gets no message, e.g. a
        // 7-day grant applied 10 days later.
        if (pd.tier() != VipTier.NONE && (pd.expiry() == 0 || pd.expiry() > now)) {
            p.sendSystemMessage(becameText(pd.tier(), pd.expiry() > 0 ? daysLeft(pd.expiry(), now) : 0));
        } else if (pd.tier() == VipTier.NONE && had != VipTier.NONE) {
            p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("Votre VIP a ete retire.").withStyle(ChatFormatting.RED)));
        }
        // The save comes before the drop; if the drop's write fails, the entry stays queued and is
        // applied again at the next login.
        Ranks.getDatabase().savePlayerData(d);
        dropPending(p.server, p.getUUID());
        Ranks.LOGGER.info("[vip] pending {} applied to {} ({}) at login (queued by {})",
                pd.tier() == VipTier.NONE ? "removal" : pd.tier().getId(), p.getGameProfile().getName(),
                p.getUUID(), pd.by());
    }

    // -- shared core ---------------------------------------------------

    /** Grants/removes the VIP on an ONLINE player, with sync + message. */
    private static void apply(ServerPlayer p, PlayerRankData d, VipTier tier, long expiry) {
        // Shared by set and remove for online players: data first, then Ranks is notified, then
        // the client receives the updated record.
        applyData(p, d, tier, expiry);
        Ranks.onVipChanged(p);
        PacketDistributor.sendToPlayer(p, SyncPlayerRankPacket.create(d));
        // A removal sends no message from here; set and remove report to the operator instead.
        if (tier != VipTier.NONE) {
            p.sendSystemMessage(becameText(tier, expiry > 0 ? daysLeft(expiry, System.currentTimeMillis()) : 0));
        }
    }

    /**
     * Data-only core (shared with the login path): a grant goes through
     * SponsorService.beforePurchase; a removal does not touch the sponsor
     * here.
     */
    private static void applyData(ServerPlayer p, PlayerRankData d, VipTier tier, long expiry) {
        // Only grants pass through the sponsor hook here; removals call beforeStaffRemove before
        // reaching this method.
        if (tier != VipTier.NONE)
            SponsorService.beforePurchase(p, d);
        d.setVipTier(tier);
        // A removal always clears the expiry, whatever value was passed.
        d.setVipExpiry(tier == VipTier.NONE ? 0L : expiry);
    }

    private static MutableComponent becameText(VipTier tier, long days) {
        MutableComponent m = Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("Vous etes maintenant ").withStyle(ChatFormatting.GREEN))
                .append(RankGlyphs.component(RankGlyphs.vip(tier)))
                .append(Component.literal(" " + tier.getDisplayName())
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(tier.getColor()))))
                .append(Component.literal(" ! Merci pour votre soutien.").withStyle(ChatFormatting.GREEN));
        // Permanent grants pass 0 days and get no day suffix.
        if (days > 0)
            m.append(Component.literal(" (" + days + " jour" + (days > 1 ? "s" : "") + ")")
                    .withStyle(ChatFormatting.GRAY));
        return m;
    }

    private static long daysLeft(long expiry, long now) {
        // Ceiling division, e.g. 1.5 days left (129,600,000 ms) gives (129,600,000 + 86,399,999) /
        // 86,400,000 = 2; the max keeps the result at 1 or more.
        return Math.max(1, (expiry - now + DAY_MS - 1) / DAY_MS);
    }

    private static String by(CommandSourceStack src) {
        // A player source is named by its profile name, and any other source, such as the console,
        // by its text name.
        return src.getEntity() instanceof ServerPlayer p ? p.getGameProfile().getName() : src.getTextName();
    }

    // -- pending file (ranks/vip_pending.json) -------------------------

    /** Warms the pending cache. */
    public static void preload(MinecraftServer server) {
        // Loading ahead of time means a read error is logged at startup rather than on the first
        // command or login.
        if (server != null)
            pending(server);
    }

    /**
     * Synchronized on the class, like putPending and dropPending, so loading and changing the
     * cache never interleave.
     */
    private static synchronized Map<UUID, Pending> pending(MinecraftServer server) {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("vip_pending.json")
                .toAbsolutePath().normalize();
        // The path is recomputed on each call, so a different world folder forces a fresh load.
        if (pending != null && file.equals(pendingFile))
            return pending;
        // An empty map is the result when the file is missing or unreadable.
        Map<UUID, Pending> m = new LinkedHashMap<>();
        if (Files.exists(file)) {
            try {
                // A failure to read or parse the whole file is logged below and leaves the map
                // empty.
                JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    try {
                        JsonObject o = e.getValue().getAsJsonObject();
                        // Missing fields fall back: name and by to "?", tier to "none" (a
                        // removal), "keep" to null, expiry and at to 0, months to -1.
                        m.put(java.util.UUID.fromString(e.getKey()),
                                new Pending(o.has("name") ? o.get("name").getAsString() : "?",
                                        o.has("tier") && "keep".equals(o.get("tier").getAsString()) ? null
                                                : VipTier
                                                        .fromId(o.has("tier") ? o.get("tier").getAsString() : "none"),
                                        o.has("expiry") ? o.get("expiry").getAsLong() : 0L,
                                        o.has("at") ? o.get("at").getAsLong() : 0L,
                                        o.has("by") ? o.get("by").getAsString() : "?",
                                        o.has("months") ? o.get("months").getAsInt() : -1));
                    } catch (RuntimeException ex) {
                        // Only this entry is dropped, e.g. for a key that is not a UUID or a field
                        // of the wrong type; the others still load.
                        Ranks.LOGGER.warn("[vip] unreadable pending entry {} skipped", e.getKey());
                    }
                }
            } catch (Exception ex) {
                Ranks.LOGGER.error("[vip] cannot read {}", file, ex);
            }
        }
        // Stored even when empty, so later calls reuse it instead of reading the file again.
        pending = m;
        pendingFile = file;
        if (!m.isEmpty())
            Ranks.LOGGER.info("[vip] {} VIP change(s) waiting for a login", m.size());
        return m;
    }

    /**
     * Upserts one pending entry. A months-only entry or a tier change
     * without months is merged with the existing entry, so neither side
     * overwrites the other while it waits.
     */
    private static synchronized boolean putPending(MinecraftServer server, UUID id, Pending p) {
        // Goes through pending() so the cache and pendingFile are set before save reads them.
        Map<UUID, Pending> m = pending(server);
        Pending old = m.get(id);
        // E.g. old {mecene, expiry E, months -1} plus months-only {null, months 4} gives {mecene,
        // E, 4}; a new entry with both a tier and months >= 0 replaces the old one outright.
        if (old != null && (p.tier() == null || p.months() < 0)) {
            // keep from the old entry the half the caller did not specify
            p = new Pending(p.name(), p.tier() != null ? p.tier() : old.tier(),
                    p.tier() != null ? p.expiry() : old.expiry(), p.at(), p.by(),
                    p.months() >= 0 ? p.months() : old.months());
        }
        // The map is changed first because save serialises the whole map.
        m.put(id, p);
        if (save())
            return true;
        // On a failed write the map goes back to its prior state, so memory matches the file on
        // disk.
        if (old != null)
            m.put(id, old);
        else
            m.remove(id);
        return false;
    }

    /** Deletes one pending entry (rolls back if the write fails). */
    private static synchronized boolean dropPending(MinecraftServer server, UUID id) {
        // Goes through pending() so save has a loaded cache and file path.
        Map<UUID, Pending> m = pending(server);
        Pending old = m.remove(id);
        // Nothing queued counts as success with no write.
        if (old == null)
            return true;
        if (save())
            return true;
        m.put(id, old);
        return false;
    }

    /**
     * Called only from the synchronized putPending and dropPending, after pending() has set both
     * static fields.
     */
    private static boolean save() {
        JsonObject root = new JsonObject();
        for (Map.Entry<UUID, Pending> e : pending.entrySet()) {
            Pending p = e.getValue();
            JsonObject o = new JsonObject();
            o.addProperty("name", p.name());
            // Inverse of the load mapping: null to "keep", NONE to "none", else the tier id;
            // months -1 is omitted so it loads back as -1.
            o.addProperty("tier", p.tier() == null ? "keep" : (p.tier() == VipTier.NONE ? "none" : p.tier().getId()));
            if (p.months() >= 0)
                o.addProperty("months", p.months());
            o.addProperty("expiry", p.expiry());
            o.addProperty("at", p.at());
            o.addProperty("by", p.by());
            root.add(e.getKey().toString(), o);
        }
        try {
            Files.createDirectories(pendingFile.getParent());
            // Writes a sibling temp file, then moves it over the real one, so a reader never sees
            // a half-written file; an IOException here, including an unsupported atomic move,
            // returns false.
            Path tmp = pendingFile.resolveSibling("vip_pending.json.tmp");
            Files.writeString(tmp, GSON.toJson(root));
            Files.move(tmp, pendingFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException ex) {
            Ranks.LOGGER.error("[vip] cannot write {}", pendingFile, ex);
            return false;
        }
    }
}
