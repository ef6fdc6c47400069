package com.solvinix.retour;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.TravelLog;
import com.solvinix.events.HappeningScheduler;
import com.solvinix.events.RallyEngine;
import com.solvinix.events.TravelService;
import com.solvinix.events.ritual.Rituals;
import com.solvinix.moderation.JournalService;
import com.solvinix.network.CompassPacket;
import com.solvinix.network.StampGrantedPacket;
import com.solvinix.network.TravelLogSyncPacket;
import com.solvinix.social.AddressHash;
import com.solvinix.social.RestLantern;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;
import com.solvinix.town.TownReturns;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Joueur absent au-delà d'un seuil > une quête de RETOUR AU PAYS discrète : rentrer au village,
 * saluer un vieil ami, dire « Je viens » -> un souvenir gravé au carnet. Progression remontée
 * par le tick, les salutations, le chat et les commandes de message privé.
 */
@EventBusSubscriber(modid = "ranks")
public final class ReturnQuest {

    /**
     * Bit flags for the three steps. ALL is their union (1|2|4 = 7), and the quest ends once
     * questMask covers all of them.
     */
    static final int STEP_VILLAGE = 1, STEP_FRIEND = 2, STEP_JEVIENS = 4, ALL = 7;
    static final int COLOR = 0xFFB24A, COMPASS = 0xFFC86A;
    /**
     * One day in milliseconds, so that day counts from the config can be compared against
     * currentTimeMillis differences.
     */
    private static final long DAY = 86_400_000L;

    private ReturnQuest() {}

    /** Démarre la quête si éligible. */
    static boolean maybeStart(ServerPlayer p, RetourStore.P rec, long absentDays, long now) {
        RetourConfig.ensure();
        // Expire first, so that a stale quest clears questAt and does not block a new one just
        // below.
        expireIfDue(rec, now);
        if (!RetourConfig.questEnabled || absentDays < RetourConfig.questAbsentDays) return false;
        if (rec.questAt > 0) return false; // une quête déjà en cours
        if (rec.lastQuestAt > 0 && now - rec.lastQuestAt < RetourConfig.questCooldownDays * DAY)
            return false; // délai minimal entre deux quêtes
        // The cooldown is counted from the start of the last quest, not from its completion.
        rec.lastQuestAt = now;
        rec.questAt = now;
        rec.questMask = 0;
        Bourg b = villageOf(p);
        rec.questVillage = b == null ? -1 : b.id;
        // A player without a village gets this step pre-marked, so only the friend and « Je viens
        // » steps remain.
        if (b == null) rec.questMask |= STEP_VILLAGE; // sans village : étape ignorée
        RetourStore.markDirty();
        Ranks.LOGGER.info("[retour] return quest started for {} ({} days away)",
                p.getName().getString(), absentDays);
        return true;
    }

    /** Quête vivante pour ce joueur (ou null). */
    static RetourStore.P active(UUID id) {
        RetourStore.P rec = RetourStore.peek(id);
        if (rec == null || rec.questAt <= 0) return null;
        // Expiry is applied lazily on every read. A quest past its deadline is cleared here and
        // reported as absent.
        return expireIfDue(rec, System.currentTimeMillis()) ? null : rec;
    }

    static boolean expireIfDue(RetourStore.P rec, long now) {
        // The comparison is strict, so a quest exactly questExpireDays old is still alive.
        if (rec.questAt > 0 && now - rec.questAt > RetourConfig.questExpireDays * DAY) {
            rec.questAt = 0;
            rec.questMask = 0;
            RetourStore.markDirty();
            return true;
        }
        return false;
    }

    static Bourg villageOf(ServerPlayer p) {
        try {
            BourgRegistry reg = BourgRegistry.get();
            if (reg == null) return null;
            Bourg team = null;
            boolean ftb = ModList.get().isLoaded("ftbchunks");
            for (Bourg b : reg.all()) {
                if (b.staff) continue;
                // A founded village wins at once, even over a team village found earlier. Among
                // team villages, the first match is kept.
                if (p.getUUID().equals(b.founder)) return b;
                if (team == null && ftb && b.team != null
                        && FtbClaims.teamMembers(b.team).contains(p.getUUID())) team = b;
            }
            return team;
        } catch (Throwable t) {
            return null;
        }
    }

    static String villageName(int id) {
        try {
            BourgRegistry reg = BourgRegistry.get();
            Bourg b = reg == null || id < 0 ? null : reg.get(id);
            return b == null ? "" : Rituals.villageLabel(b.name, b.id);
        } catch (Throwable t) {
            return "";
        }
    }

    /** Étapes suivies en continu : rentrer au village et dire « Je viens ». */
    static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            RetourStore.P rec = active(p.getUUID());
            if (rec == null) continue;

            // === étape : rentrer dans son village ===
            if ((rec.questMask & STEP_VILLAGE) == 0) {
                village(p, rec);
            }

            // === étape : dire « Je viens » (inscrit à un événement annoncé) ===
            if (rec.questAt > 0 && (rec.questMask & STEP_JEVIENS) == 0 && subscribedSomewhere(p.getUUID()))
                done(p, rec, STEP_JEVIENS);
        }
    }

    private static void village(ServerPlayer p, RetourStore.P rec) {
        Bourg b;
        try {
            BourgRegistry reg = BourgRegistry.get();
            b = reg == null ? null : reg.get(rec.questVillage);
        } catch (Throwable t) {
            b = null;
        }
        // The stored id may no longer resolve, and the step is then granted rather than left
        // unreachable.
        if (b == null) { done(p, rec, STEP_VILLAGE); return; } // village disparu en route : on laisse passer
        boolean here = b.dim.equals(p.level().dimension().location().toString());
        double dx = p.getX() - (b.x + 0.5), dz = p.getZ() - (b.z + 0.5);
        // The radius is at least 16 blocks. Squared distances avoid a sqrt: a radius of 10 becomes
        // 16, so a player within 256 squared blocks of the centre is inside.
        double r = Math.max(16, b.radius);
        if (here && (dx * dx + dz * dz) <= r * r) {
            // arrivée : on délègue à TownReturns, qui dit si l'étape est acquise
            boolean complete = TownReturns.arrive(b, p, rec.villageArr > 0);
            if (complete) done(p, rec, STEP_VILLAGE);
            return;
        }
        // boussole discrète : se tait si une autre boussole ou un guidage est déjà actif
        UUID id = p.getUUID();
        // Only one compass at a time: if another system already pointed this player this second or
        // is guiding them, this tick sends nothing.
        if (HappeningScheduler.compassedThisSecond(id) || RallyEngine.compassedThisSecond(id)
                || TravelService.isGuiding(id)) return;
        String name = Rituals.villageLabel(b.name, b.id);
        PacketDistributor.sendToPlayer(p, CompassPacket.one(b.dim, b.x + 0.5, b.y + 2.0, b.z + 0.5,
                COMPASS,
                Component.literal("⌂ " + name).withStyle(st -> st.withColor(COMPASS)),
                Component.literal("  · retour au pays").withStyle(ChatFormatting.GRAY),
                Component.literal("⌂ Te voila chez toi").withStyle(st -> st.withColor(COMPASS)),
                (float) r));
    }

    private static boolean subscribedSomewhere(UUID id) {
        EventRegistry reg = Ranks.getEvents();
        if (reg == null) return false;
        for (GameEvent e : reg.all())
            if (e.state == GameEvent.State.ANNOUNCED && e.subscribers.containsKey(id)) return true;
        return false;
    }

    /**
     * Étape « un vieil ami » : le salué doit être un ami connu (lien ou mentor, sinon n'importe
     * qui pour un joueur sans liens) et ne jamais partager l'adresse du joueur (alt -> rien).
     * Appelé aussi depuis le chat et les commandes de message privé ci-dessous.
     */
    static void onGreet(ServerPlayer p, ServerPlayer other) {
        if (p == null || other == null || p == other) return;
        RetourStore.P rec = active(p.getUUID());
        if (rec == null || (rec.questMask & STEP_FRIEND) != 0) return;
        if (!isFriend(p.getUUID(), rec, other.getUUID())) return;
        // Checked after the friend test. A greeting between two accounts sharing an address never
        // counts.
        if (AddressHash.same(p, other)) return; // même adresse : pas une vraie retrouvaille
        done(p, rec, STEP_FRIEND);
    }

    private static boolean isFriend(UUID me, RetourStore.P rec, UUID other) {
        // Joueur isolé : sans liens connus, n'importe quelle salutation vaut.
        if (rec.links.isEmpty()) return true;
        if (rec.links.containsKey(other)) return true;
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(me), o = db == null ? null : db.get(other);
        return (d != null && other.equals(d.getMentor()))
                || (o != null && me.equals(o.getMentor()));
    }

    /**
     * Étape « un vieil ami » par message privé : une commande de message privé avec un corps,
     * adressée à un joueur connecté, vaut salutation.
     */
    @SubscribeEvent
    public static void onCommand(CommandEvent e) {
        // Cancelled commands and those not run by a player are ignored.
        if (e.isCanceled()
                || !(e.getParseResults().getContext().getSource().getEntity() instanceof ServerPlayer p)) return;
        RetourStore.P rec = active(p.getUUID());
        if (rec == null || (rec.questMask & STEP_FRIEND) != 0) return;
        String in = e.getParseResults().getReader().getString();
        if (in.startsWith("/")) in = in.substring(1);
        // A limit of 3 keeps the body in one piece: "/msg Bob salut toi" gives ["msg", "Bob",
        // "salut toi"].
        String[] t = in.trim().split("\\s+", 3);
        if (t.length < 3) return; // exige un CORPS : un destinataire seul n'est pas un message
        String root = t[0].toLowerCase(Locale.ROOT);
        if (!JournalService.isPrivateMessageCommand(root)) return;
        MinecraftServer server = p.getServer();
        // Exact online name only. A selector or an offline recipient resolves to null and counts
        // for nothing.
        ServerPlayer o = server == null ? null : server.getPlayerList().getPlayerByName(t[1]);
        if (o != null) onGreet(p, o); // réutilise les règles d'ami et d'adresse
    }

    /** Étape « un vieil ami » par le chat : écrire le nom d'un joueur connecté = salutation. */
    static void onChat(ServerPlayer p, String text) {
        RetourStore.P rec = active(p.getUUID());
        if (rec == null || (rec.questMask & STEP_FRIEND) != 0) return;
        if (text == null || text.isEmpty()) return;
        MinecraftServer server = p.getServer();
        if (server == null) return;
        // Every run of characters outside [a-z0-9_] becomes a space, and the text is padded at
        // both ends so that first and last words can match: "Salut, Bob!" gives " salut bob ".
        String low = " " + text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", " ") + " ";
        for (ServerPlayer o : server.getPlayerList().getPlayers()) {
            if (o == p) continue;
            String n = o.getName().getString().toLowerCase(Locale.ROOT);
            // Names shorter than 3 characters are skipped.
            if (n.length() < 3) continue;
            if (low.contains(" " + n + " ")) {
                onGreet(p, o); // nom entier encadré par des espaces
                // Stop once the step is granted. Otherwise keep trying the other names, because
                // the first one may fail the friend or address rule.
                if ((rec.questMask & STEP_FRIEND) != 0) return;
            }
        }
    }

    /** Une étape accomplie. */
    private static void done(ServerPlayer p, RetourStore.P rec, int step) {
        // Repeated completions of the same step are no-ops, so callers may report a step more than
        // once.
        if ((rec.questMask & step) != 0) return;
        rec.questMask |= step;
        RetourStore.markDirty();
        // The final step shows the completion toast instead of a progress toast.
        if ((rec.questMask & ALL) == ALL) {
            complete(p, rec);
            return;
        }
        int n = Integer.bitCount(rec.questMask & ALL);
        RanksPopups.toast(p, RanksPopups.Toast.of(RanksPopups.glyphIcon("⌂", COLOR),
                Component.literal("Quete de retour · " + n + "/3")
                        .withStyle(st -> st.withColor(COLOR)),
                Component.literal("Ensuite : " + next(rec)).withStyle(ChatFormatting.GRAY), COLOR)
                .ticks(120).progress(n / 3.0f));
        p.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.7f, 1.2f);
    }

    static String next(RetourStore.P rec) {
        if ((rec.questMask & STEP_VILLAGE) == 0) return "rentre au village";
        if ((rec.questMask & STEP_FRIEND) == 0) return "salue un vieil ami";
        if ((rec.questMask & STEP_JEVIENS) == 0) return "dis « Je viens »";
        return "termine";
    }

    /** Les trois pas accomplis : UN souvenir gravé au carnet (retourId daté -> une fois par départ). */
    private static void complete(ServerPlayer p, RetourStore.P rec) {
        // Captured before the reset, because the retourId is derived from the quest start time.
        long questAt = rec.questAt;
        rec.questAt = 0;
        rec.questMask = 0;
        RetourStore.markDirty();
        // sauvegarde d'abord, puis récompense : le retourId empêche un double souvenir
        RetourStore.saveNow();
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        boolean stamped = false;
        if (d != null) {
            UUID id = TravelLog.retourId(p.getUUID(), questAt);
            TravelLog log = d.getTravelLog();
            TravelLog.Stamp st = new TravelLog.Stamp(0, System.currentTimeMillis(), false, false,
                    67, "Retour au pays · " + Rituals.day(System.currentTimeMillis()), "", false,
                    false);
            // add returns false when this id is already in the log. Then nothing follows: no
            // lantern, no toast.
            if (log.add(id, st)) { // idempotent par id
                stamped = true;
                db.savePlayerData(d);
                PacketDistributor.sendToPlayer(p, new StampGrantedPacket(
                        TravelLogSyncPacket.StampView.of(id, log.get(id), null),
                        TravelService.countDiscovered(log), TravelService.countDiscoverable(p.getUUID()), ""));
            }
        }
        if (!stamped) return;
        // remplit la lanterne de repos
        int flames = RestLantern.fill(p);
        // Saved a second time only when the lantern actually changed.
        if (flames > 0) db.savePlayerData(d);
        RanksPopups.toast(p, RanksPopups.Toast.of(RanksPopups.glyphIcon("🏮", COLOR),
                Component.literal("Retour au pays !")
                        .withStyle(st2 -> st2.withColor(COLOR).withBold(true)),
                Component.literal(flames > 0 ? "Souvenir au carnet · lanterne pleine" : "Souvenir au carnet")
                        .withStyle(ChatFormatting.GRAY), COLOR).ticks(160));
        p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.1f);
        Ranks.LOGGER.info("[retour] return quest completed by {}", p.getName().getString());
    }

    // ===================== bannière d'arrivée =====================

    /** Étapes accomplies de la quête en cours — -1 si pas de quête vivante. */
    static int maskFor(UUID id) {
        RetourStore.P rec = active(id);
        // Bits outside the three steps are masked off.
        return rec == null ? -1 : rec.questMask & ALL;
    }

    /** Les deux amis les plus actifs, pour l'indice de la bannière. "" si inconnu. */
    static String friendHint(UUID id) {
        // peek rather than active, so the hint works without a live quest.
        RetourStore.P rec = RetourStore.peek(id);
        if (rec == null || rec.links.isEmpty()) return "";
        String a = null, b = null;
        int ba = -1, bb = -1;
        for (Map.Entry<UUID, RetourStore.Link> en : rec.links.entrySet()) {
            RetourStore.Link l = en.getValue();
            if (l.name.isEmpty()) continue;
            // Keeps the top two by acts. On a tie the entry seen first stays ahead: acts 5, 9, 7
            // give a = 9 and b = 7.
            if (l.acts > ba) {
                b = a;
                bb = ba;
                a = l.name;
                ba = l.acts;
            } else if (l.acts > bb) {
                b = l.name;
                bb = l.acts;
            }
        }
        if (a == null) return "";
        return b == null ? a : a + " ou " + b;
    }
}
