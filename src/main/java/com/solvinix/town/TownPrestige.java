package com.solvinix.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.MonumentRegistry;
import com.solvinix.data.PlayerRankData;
import com.solvinix.network.MonumentsSyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * PRESTIGE DU VILLAGE :
 * - Renommer son village coûte des diamants (le premier nom après la
 * fondation est gratuit, le staff est exempté).
 * - Ériger le MONUMENT du village : nom, date de fondation, fondateur et
 * bienfaiteurs, affichés près du mât pour toujours (un monument par village).
 *
 * La confirmation ("Confirmer" cliquable) évite l'achat sur un mauvais
 * clic et le toast prévient qu'on VA payer. Monuments et noms persistent
 * en JSON (écriture atomique via un .tmp) et survivent aux redémarrages.
 */
@EventBusSubscriber(modid = "ranks")
public final class TownPrestige {

    private TownPrestige() {}

    /** Diamants d'un renommage de village. Réglable dans le fichier de config (rechargé à chaud). */
    public static int villageRenameDiamonds = 8;
    /** Diamants du monument du village. Réglable dans le fichier de config (rechargé à chaud). */
    public static int villageMonumentDiamonds = 16;

    private static final int GOLD = 0xC9A227;         // couleur des toasts et des monuments
    private static final long CONFIRM_MS = 120_000L;  // 2 min pour confirmer

    /** Config admin : on y règle les prix. Créée si absente ou incomplète. */
    public static final String CONFIG_FILE = "ranks-village-prestige.json";
    /**
     * Long.MIN_VALUE never equals a real mtime, so the first check after a failed read always
     * reloads.
     */
    private static long configMtime = Long.MIN_VALUE;

    private static java.nio.file.Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE);
    }

    /**
     * Toute valeur absente ou illisible retombe sur le défaut ; les autres sont
     * bornées entre 0 et 100000. Le fichier est (ré)écrit s'il manque ou s'il est
     * lisible mais incomplet, jamais s'il est illisible. Le mtime est mémorisé
     * pour recharger à chaud.
     */
    static void loadConfig() {
        java.nio.file.Path f = configFile();
        JsonObject o = null;
        try {
            if (java.nio.file.Files.exists(f)) {
                o = com.google.gson.JsonParser
                        .parseString(java.nio.file.Files.readString(f, java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject();
            }
        } catch (Exception e) {
            Ranks.LOGGER.warn("[bourg] {} unreadable, defaults kept: {}", CONFIG_FILE, e.toString());
            o = null;
        }
        boolean complete = o != null && o.has("villageRenameDiamonds") && o.has("villageMonumentDiamonds");
        villageRenameDiamonds = clamp(o, "villageRenameDiamonds", 8);
        villageMonumentDiamonds = clamp(o, "villageMonumentDiamonds", 16);
        // The file is rewritten when it is missing, or when it parses but lacks a key. If it
        // exists but fails to parse (including valid JSON that is not an object), it is left alone
        // so the admin's text is not overwritten.
        if (!complete && (o != null || !java.nio.file.Files.exists(f))) {
            JsonObject w = new JsonObject();
            w.addProperty("_doc", "Puits de diamants des villages (Ranks). villageRenameDiamonds : diamants pour renommer un village "
                    + "(le 1er nom apres la fondation est gratuit, le staff ne paie jamais). villageMonumentDiamonds : diamants pour le "
                    + "monument permanent du village (1 par village). 0 = gratuit.");
            w.addProperty("villageRenameDiamonds", villageRenameDiamonds);
            w.addProperty("villageMonumentDiamonds", villageMonumentDiamonds);
            try {
                java.nio.file.Files.createDirectories(f.getParent());
                java.nio.file.Files.writeString(f, new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(w),
                        java.nio.charset.StandardCharsets.UTF_8);
            } catch (Exception e) {
                Ranks.LOGGER.warn("[bourg] cannot write {}: {}", CONFIG_FILE, e.toString());
            }
        }
        try {
            // The mtime is read after any write above. Otherwise the file we just wrote would look
            // changed and trigger a pointless reload on the next check.
            configMtime = java.nio.file.Files.getLastModifiedTime(f).toMillis();
        } catch (Exception e) {
            configMtime = Long.MIN_VALUE;
        }
    }

    private static int clamp(JsonObject o, String key, int def) {
        try {
            // A value that cannot be read as an int falls back to def. Readable values are
            // clamped, so -5 becomes 0 and 250000 becomes 100000.
            return o == null || !o.has(key) ? def : Math.max(0, Math.min(100_000, o.get(key).getAsInt()));
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static void reloadConfigIfChanged() {
        try {
            // The check compares for equality, not "newer than". Restoring an older file with a
            // different mtime still triggers a reload.
            if (java.nio.file.Files.getLastModifiedTime(configFile()).toMillis() == configMtime) return;
        } catch (Exception e) {   // fichier absent : rien à recharger
            return;
        }
        loadConfig();
        Ranks.LOGGER.info("[bourg] {} reloaded (rename {}, monument {})", CONFIG_FILE, villageRenameDiamonds, villageMonumentDiamonds);
    }

    /** Un monument érigé : ajouté aux vues du registre des monuments au sync. */
    private record Monument(int bourgId, String dim, double x, double y, double z, long at, String by) {}

    /**
     * This is keyed by village id, so there is at most one monument per village. Insertion order
     * keeps the saved file and the view order stable.
     */
    private static final java.util.Map<Integer, Monument> MONUMENTS = new java.util.LinkedHashMap<>();
    /** Villages déjà nommés après la fondation (le 1er nom est gratuit). */
    private static final java.util.Set<Integer> NAMED = new java.util.HashSet<>();
    /**
     * Cache des sous-titres, par bourg. Invalidé par onVillageChanged, à
     * l'érection et au rafraîchissement périodique ; recalculé au premier
     * besoin.
     */
    private static final java.util.Map<Integer, String> SUBS = new java.util.HashMap<>();
    /** Dernière empreinte des sous-titres diffusés : ne resync que si ça change. */
    private static int subsSignature;

    /** Confirmation en attente : un achat affiché mais pas encore consenti. */
    private record Pending(boolean monument, int bourgId, String name, int cost, long until) {}

    private static final java.util.Map<UUID, Pending> PENDING = new java.util.HashMap<>();

    private static java.nio.file.Path file;
    private static MinecraftServer loadedFor;
    private static boolean broken;
    private static int seconds;
    static final String BROKEN_MSG = "Registre des monuments en reparation, reessaie plus tard.";

    // =========================================================================
    //  RENOMMER
    // =========================================================================

    /**
     * Le renommage est GRATUIT pour le PREMIER nom après la fondation (tant que
     * le village porte son nom d'origine), payant à chaque changement suivant,
     * toujours gratuit pour le staff ou si le prix est 0. True = nommé sans payer.
     */
    static boolean renameFree(ServerPlayer p, Bourg b) {
        if (villageRenameDiamonds <= 0) return true;
        if (TownService.isStaff(p)) return true;
        load(p.getServer());
        // load() ensures NAMED comes from this server's world. Once a name is set, a village that
        // changes back to a founding-style name still pays.
        return !NAMED.contains(b.id) && foundingName(b);
    }

    private static boolean foundingName(Bourg b) {
        String n = b.name == null ? "" : b.name;
        // Two name forms count as the founding name: anything starting "Village de ", or exactly
        // "Village " followed by the id.
        return n.startsWith("Village de ") || n.equals("Village " + b.id);
    }

    /** Un nom est posé pour de bon : le prochain renommage sera payant. */
    static void noteNamed(Bourg b) {
        // The file is saved only when the village is newly marked, while the monument view is
        // resent on every named rename.
        if (b != null && NAMED.add(b.id)) save();
        // Le monument affiche le nom du bourg : renommé, on le rediffuse.
        if (b != null && MONUMENTS.containsKey(b.id)) syncMonuments();
    }

    /** Registre en panne : on n'écrit rien par-dessus un fichier illisible. */
    private static boolean refuseBroken(ServerPlayer p) {
        load(p.getServer());
        if (!broken) return false;
        tell(p, BROKEN_MSG, ChatFormatting.RED);
        return true;
    }

    /** Invalide le sous-titre en cache d'un bourg à monument et rediffuse. */
    static void onVillageChanged(int bourgId) {
        if (!MONUMENTS.containsKey(bourgId)) return;
        // Only villages that have a monument need a resend, since others have no subtitle.
        SUBS.remove(bourgId);
        syncMonuments();
    }

    static void askRename(ServerPlayer p, Bourg b, String name) {
        if (refuseBroken(p)) return;
        Pending cur = PENDING.get(p.getUUID());
        // A repeated identical request still inside its window neither resets the timer nor
        // resends the toast. A different name or an expired request replaces the pending entry.
        if (cur != null && !cur.monument() && cur.bourgId() == b.id && cur.name().equals(name)
                && System.currentTimeMillis() <= cur.until()) return;   // déjà demandé
        int cost = villageRenameDiamonds;   // figé au devis : le fichier a pu recharger entre-temps
        PENDING.put(p.getUUID(), new Pending(false, b.id, name, cost, System.currentTimeMillis() + CONFIRM_MS));
        // This is a crude bound on memory. Going past 256 drops every pending request, including
        // other players' requests, and they must ask again.
        if (PENDING.size() > 256) PENDING.clear();
        RanksPopups.toast(p, RanksPopups.glyphIcon("◆", GOLD),
                Component.literal("Renommer coute " + cost + " diamants"),
                Component.literal("« " + b.name + " » → « " + name + " » · confirme dans le chat").withStyle(ChatFormatting.GRAY), GOLD);
        p.sendSystemMessage(confirmLine("Renommer « " + b.name + " » en « " + name + " » : " + cost + " diamants. ",
                "/village renommer confirmer", "Prend " + cost + " diamants dans ton inventaire"));
    }

    private static int renameCmd(CommandSourceStack src, String raw) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        Bourg b = TownDescription.editable(p);
        if (b == null) {
            src.sendFailure(Component.literal("Tu n'as pas de village a renommer."));
            return 0;
        }
        String n = Bourg.sanitizeName(raw);
        // The name is checked after sanitizing, so a name made only of stripped characters is
        // refused as empty.
        if (n.isEmpty() || n.equals(b.name)) {
            src.sendFailure(Component.literal(n.isEmpty() ? "Nom vide : choisis un nom pour ton village." : "C'est deja son nom."));
            return 0;
        }
        if (renameFree(p, b)) {
            TownService.applyRename(b, n, p.getGameProfile().getName());
            noteNamed(b);
            tell(p, "Ton village s'appelle maintenant « " + n + " ».", ChatFormatting.GREEN);
        } else {
            askRename(p, b, n);
        }
        return 1;
    }

    // =========================================================================
    //  MONUMENT : demandé et confirmé dans son village
    // =========================================================================

    private static int monumentCmd(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        if (refuseBroken(p)) return 0;
        Bourg b = standingIn(p);
        if (b == null) {
            src.sendFailure(Component.literal("Va dans ton village, pres du mat, pour eriger son monument."));
            return 0;
        }
        if (MONUMENTS.containsKey(b.id)) {
            src.sendFailure(Component.literal("Le monument de « " + b.name + " » est deja erige."));
            return 0;
        }
        int cost = TownService.isStaff(p) ? 0 : villageMonumentDiamonds;   // staff : gratuit
        // At cost 0 (staff, or the price configured to 0), the monument is erected at once with no
        // confirmation step.
        if (cost <= 0) return raise(p, b, 0) ? 1 : 0;
        // PENDING holds one entry per player, so this replaces any pending rename, and a later
        // rename request replaces this one.
        PENDING.put(p.getUUID(), new Pending(true, b.id, b.name, cost, System.currentTimeMillis() + CONFIRM_MS));
        RanksPopups.toast(p, RanksPopups.glyphIcon("🏛", GOLD),
                Component.literal("Monument du village : " + cost + " diamants"),
                Component.literal("Nom, fondation et bienfaiteurs, pour toujours").withStyle(ChatFormatting.GRAY), GOLD);
        p.sendSystemMessage(confirmLine("Eriger le monument de « " + b.name + " » : " + cost + " diamants. ",
                "/village monument confirmer", "Prend " + cost + " diamants dans ton inventaire"));
        return 1;
    }

    /**
     * Le village où se tient le joueur (même dimension, à moins de rayon + 8
     * blocs du centre), s'il peut le diriger ; sinon null.
     */
    private static Bourg standingIn(ServerPlayer p) {
        String dim = p.serverLevel().dimension().location().toString();
        Bourg here = TownService.nearest(dim, p.getX(), p.getZ());
        // Squared distances are compared to avoid a square root. A radius of 32 allows 40 blocks,
        // i.e. dist2 ≤ 1600.
        if (here == null || here.dist2(p.getX(), p.getZ()) > (here.radius + 8.0) * (here.radius + 8.0)) return null;
        return TownService.canEdit(p, here) ? here : null;
    }

    private static boolean raise(ServerPlayer p, Bourg b, int paid) {
        if (MONUMENTS.containsKey(b.id)) return false;   // course pendant la confirmation
        // À 3 blocs du centre, dans une direction stable par village (hash de l'id).
        double a = (TownIdsHash.of(b.id) & 0xFFFF) / 65536.0 * Math.PI * 2;
        // The low 16 bits of the hash map onto an angle in [0, 2π), and the monument sits 3 blocks
        // from the centre. For example, with b.x = 100 and b.z = 200, low bits 0x4000 give an
        // angle of π/2, so mx = floor(100.5 + 0) = 100 and mz = floor(200.5 + 3) = 203.
        int mx = (int) Math.floor(b.x + 0.5 + Math.cos(a) * 3);
        int mz = (int) Math.floor(b.z + 0.5 + Math.sin(a) * 3);
        double y = b.y;
        // Même dimension et chunk chargé : on peut lire la hauteur du sol,
        // sinon le monument reste au Y du centre.
        if (p.serverLevel().dimension().location().toString().equals(b.dim)
                && p.serverLevel().hasChunk(mx >> 4, mz >> 4)) {
            // Hauteur du sol retenue seulement si elle reste à 6 blocs du centre.
            int h = p.serverLevel().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mx, mz);
            // The ground height is used only when it is within 6 blocks of the centre Y. A cliff
            // or pit next to the flagpole leaves the monument at b.y.
            if (Math.abs(h - b.y) <= 6) y = h;
        }
        String by = p.getGameProfile().getName();
        MONUMENTS.put(b.id, new Monument(b.id, b.dim, mx + 0.5, y, mz + 0.5, System.currentTimeMillis(), by));
        save();
        SUBS.remove(b.id);   // nouveau monument : sous-titre à recalculer
        syncMonuments();
        if (paid > 0) {
            com.solvinix.economy.EconomyJournal.noteDiamondsOut("prestige", paid);
        }
        Ranks.LOGGER.info("[bourg] {} raised the monument of bourg #{} '{}' ({} diamonds)", by, b.id, b.name, paid);
        // au journal du village et au crieur
        com.solvinix.town.TownJournal.add(b, "🏛", "Monument du village erige par " + by);
        com.solvinix.town.TownLetters.crierCall(b, "Oyez ! Le monument de " + b.name + " est erige !");
        RanksPopups.toast(p, RanksPopups.glyphIcon("🏛", GOLD), Component.literal("Monument erige"),
                Component.literal("« " + b.name + " » : pres du mat, pour toujours").withStyle(ChatFormatting.GRAY), GOLD);
        return true;
    }

    /** Hachage déterministe de l'id, pour orienter le monument autour du centre. */
    private static final class TownIdsHash {
        static int of(int v) {
            // Int multiplication wraps on overflow, so the result depends only on v and is the
            // same on every start. That keeps a village's monument facing the same direction.
            int h = v * 0x9E3779B1;
            h ^= h >>> 16;
            h *= 0x85EBCA6B;
            h ^= h >>> 13;
            return h;
        }
    }

    private static int confirmCmd(CommandSourceStack src, boolean monument) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        Pending pd = PENDING.get(p.getUUID());
        // A pending request of the other type is kept. Only an expired request of the same type is
        // discarded.
        if (pd == null || pd.monument() != monument || System.currentTimeMillis() > pd.until()) {
            // Demande expirée du même type : on la jette.
            if (pd != null && pd.monument() == monument) PENDING.remove(p.getUUID());
            src.sendFailure(Component.literal("Rien a confirmer (ou demande expiree) : recommence."));
            return 0;
        }
        // The broken check comes after the expiry check, so a stale request gets the "nothing to
        // confirm" message rather than the repair message.
        if (refuseBroken(p)) return 0;
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.get(pd.bourgId()) : null;
        if (b == null || !TownService.canEdit(p, b)) {
            PENDING.remove(p.getUUID());
            src.sendFailure(Component.literal("Ce village n'est plus le tien."));
            return 0;
        }
        if (monument && MONUMENTS.containsKey(b.id)) {
            PENDING.remove(p.getUUID());
            src.sendFailure(Component.literal("Le monument de « " + b.name + " » est deja erige."));
            return 0;
        }
        // If the village already bears the requested name, the request is closed as a success and
        // nothing is charged.
        if (!monument && pd.name().equals(b.name)) {
            PENDING.remove(p.getUUID());   // déjà posé (autre voie) : rien à prélever
            return 1;
        }
        // The count is taken just before removal within the same call, so takeDiamonds always
        // finds enough plain diamonds.
        int have = countDiamonds(p);
        if (have < pd.cost()) {
            // Pas assez : la demande reste valable jusqu'à expiration.
            src.sendFailure(Component.literal("Il te faut " + pd.cost() + " diamants dans ton inventaire (tu en as " + have + ")."));
            return 0;
        }
        if (monument) {
            // Identity comparison is used. standingIn returns the registry's own Bourg, so this
            // also requires it to be the same village the request was made for.
            if (standingIn(p) != b) {
                src.sendFailure(Component.literal("Reviens dans « " + b.name + " » pour eriger son monument."));
                return 0;
            }
            // The pending entry is removed before payment, so a second click cannot charge twice.
            // raise records the diamond outflow itself, unlike the rename path below.
            PENDING.remove(p.getUUID());
            takeDiamonds(p, pd.cost());
            raise(p, b, pd.cost());
            return 1;
        }
        PENDING.remove(p.getUUID());
        takeDiamonds(p, pd.cost());
        com.solvinix.economy.EconomyJournal.noteDiamondsOut("prestige", pd.cost());
        // The old name must be captured before applyRename replaces b.name.
        String old = b.name;
        TownService.applyRename(b, pd.name(), p.getGameProfile().getName());
        noteNamed(b);
        tell(p, "« " + old + " » s'appelle maintenant « " + pd.name() + " » (-" + pd.cost() + " diamants).", ChatFormatting.GREEN);
        TownService.refreshScreen(p, b);
        return 1;
    }

    private static int cancelCmd(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        // This always reports success, and sends the "cancelled" line only when something was
        // actually pending.
        if (p != null && PENDING.remove(p.getUUID()) != null) {
            tell(p, "Annule.", ChatFormatting.GRAY);
        }
        return 1;
    }

    private static net.minecraft.network.chat.MutableComponent confirmLine(String text,
                                                                           String confirmCmd, String hover) {
        // Both buttons run their command as the clicking player, so confirming still goes through
        // every check in confirmCmd.
        return Component.literal("[Village] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(ChatFormatting.GRAY))
                .append(Component.literal("[Confirmer]").withStyle(s -> s.withColor(ChatFormatting.GREEN)
                        .withBold(true).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover)))))
                .append(Component.literal(" "))
                .append(Component.literal("[Annuler]").withStyle(s -> s.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/village prestige annuler"))));
    }

    // =========================================================================
    //  Diamants (pris dans l'inventaire, diamants sans composants uniquement)
    // =========================================================================

    private static int countDiamonds(ServerPlayer p) {
        Inventory inv = p.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (plainDiamond(s)) n += s.getCount();
        }
        return n;
    }

    private static boolean plainDiamond(ItemStack s) {
        // Only diamonds with no component patch count. Renamed or otherwise modified diamonds are
        // neither counted nor taken.
        return s.is(Items.DIAMOND) && s.isComponentsPatchEmpty();
    }

    private static void takeDiamonds(ServerPlayer p, int n) {
        Inventory inv = p.getInventory();
        // Slots are scanned in index order, and the loop stops as soon as n reaches 0.
        for (int i = 0; i < inv.getContainerSize() && n > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (plainDiamond(s)) {
                int t = Math.min(n, s.getCount());
                s.shrink(t);
                n -= t;
            }
        }
        inv.setChanged();
        // broadcastChanges pushes the shrunk stacks to the client's open menu.
        p.containerMenu.broadcastChanges();
    }

    // =========================================================================
    //  Vues : les monuments de village s'ajoutent au registre des monuments
    // =========================================================================

    /**
     * Nombre maximal de bienfaiteurs affichés sur un monument, les plus
     * récents d'abord, par lignes de 3.
     */
    private static final int BENEFACTORS_SHOWN = 6;

    /**
     * Ajoute une vue par monument dont le village existe encore. Branché sur
     * MonumentRegistry.extraMonuments, appelé à chaque sync.
     */
    private static void appendViews(List<MonumentsSyncPacket.MonumentView> out) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || MONUMENTS.isEmpty()) return;
        for (Monument m : MONUMENTS.values()) {
            Bourg b = reg.get(m.bourgId());
            if (b == null) continue;
            String sub = SUBS.get(b.id);
            if (sub == null) {
                sub = subText(b, m);
                // This is a blunt size cap. Clearing the cache only forces subtitles to be
                // recomputed.
                if (SUBS.size() > 2048) SUBS.clear();
                SUBS.put(b.id, sub);
            }
            out.add(new MonumentsSyncPacket.MonumentView(m.dim(), m.x(), m.y(), m.z(),
                    b.name, sub, Long.MAX_VALUE, GOLD));
        }
    }

    /** Le sous-titre complet d'un monument, prêt à figer dans le cache. */
    private static String subText(Bourg b, Monument m) {
        // If createdAt is missing or ≤ 0, the monument's own date is used instead. The date is
        // shown in the Europe/Paris zone as day/month/year.
        String day = java.time.Instant.ofEpochMilli(b.createdAt > 0 ? b.createdAt : m.at())
                .atZone(java.time.ZoneId.of("Europe/Paris"))
                .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        StringBuilder sb = new StringBuilder("Fonde le ").append(day)
                .append(" par ").append(b.founderName);
        List<String> names = benefactors(b);
        if (names.isEmpty()) return sb.append("\nBienfaiteurs : a venir").toString();
        sb.append("\nBienfaiteurs : ");
        for (int i = 0; i < names.size(); i++) {
            // This breaks the list into lines of three. Five names give "A, B, C" then "D, E".
            if (i > 0) sb.append(i % 3 == 0 ? "\n" : ", ");
            sb.append(names.get(i));
        }
        return sb.toString();
    }

    /**
     * Les bienfaiteurs à afficher, en partant de la fin de la liste, sans
     * doublon. Noms résolus depuis la base Ranks, sinon via le ProfileCache.
     */
    private static List<String> benefactors(Bourg b) {
        // The key set is walked from its last key backwards. Names that cannot be resolved, or
        // that repeat, are skipped, so fewer than BENEFACTORS_SHOWN may appear.
        List<UUID> ids = new ArrayList<>(b.benefactorDay.keySet());
        List<String> out = new ArrayList<>(BENEFACTORS_SHOWN);
        com.solvinix.data.RanksDatabase db = Ranks.getDatabase();
        MinecraftServer server = TownService.server();
        for (int i = ids.size() - 1; i >= 0 && out.size() < BENEFACTORS_SHOWN; i--) {
            UUID u = ids.get(i);
            String n = null;
            PlayerRankData d = db != null ? db.get(u) : null;
            if (d != null) n = d.getPlayerName();
            if ((n == null || n.isEmpty()) && server != null && server.getProfileCache() != null) {
                n = server.getProfileCache().get(u).map(GameProfile::getName).orElse(null);
            }
            // Duplicates are detected by name, not by UUID.
            if (n != null && !n.isEmpty() && !out.contains(n)) out.add(n);
        }
        return out;
    }

    /** Rediffuse tous les monuments via le registre. */
    private static void syncMonuments() {
        MonumentRegistry reg = Ranks.getMonuments();
        MinecraftServer server = TownService.server();
        if (reg != null && server != null) reg.syncAll(server);
    }

    /**
     * Recalcule les sous-titres en mémoire et ne rediffuse les monuments que si
     * l'empreinte des vues a changé depuis la dernière diffusion.
     */
    private static void refreshViews() {
        // Clearing SUBS here means every tick-driven refresh rebuilds all subtitles from the
        // current village data.
        if (MONUMENTS.isEmpty()) return;
        // On oublie les sous-titres : ils sont recalculés par appendViews.
        SUBS.clear();
        List<MonumentsSyncPacket.MonumentView> views = new ArrayList<>();
        appendViews(views);
        // The list hashCode serves as a cheap fingerprint. Equal hashes skip the resync, and the
        // starting value of 0 means a first list that hashes to 0 is not sent.
        int sig = views.hashCode();
        if (sig == subsSignature) return;
        subsSignature = sig;
        syncMonuments();
    }

    // =========================================================================
    //  Commandes
    //  /village renommer <nom>            (puis /village renommer confirmer)
    //  /village monument                  (puis /village monument confirmer)
    //  /village prestige annuler
    // =========================================================================

    static void registerCommand(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> d) {
        // Brigadier prefers a matching literal over the argument, so "confirmer" goes to the
        // confirm command and can never be used as a new name.
        d.register(Commands.literal("village")
                .then(Commands.literal("renommer")
                        .then(Commands.literal("confirmer")
                                .executes(ctx -> confirmCmd(ctx.getSource(), false)))
                        .then(Commands.argument("nom", StringArgumentType.greedyString())
                                .executes(ctx -> renameCmd(ctx.getSource(), StringArgumentType.getString(ctx, "nom")))))
                .then(Commands.literal("monument")
                        .executes(ctx -> monumentCmd(ctx.getSource()))
                        .then(Commands.literal("confirmer")
                                .executes(ctx -> confirmCmd(ctx.getSource(), true))))
                .then(Commands.literal("prestige")
                        .then(Commands.literal("annuler")
                                .executes(ctx -> cancelCmd(ctx.getSource()))))
                // Autres sous-commandes : voir TownWelcome.
                .then(TownWelcome.command()));
    }

    // =========================================================================
    //  Vie serveur
    // =========================================================================

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        // The config is loaded before the data and the hook is installed before the sync, so the
        // first broadcast already includes village monuments.
        loadConfig();
        load(e.getServer());
        // Les monuments de village s'ajoutent aux vues du registre, puis on rediffuse.
        MonumentRegistry.extraMonuments = TownPrestige::appendViews;
        syncMonuments();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        // Everything is reset so that the next server started in this JVM loads its own data.
        // Unhooking stops the registry from calling into stale state.
        MonumentRegistry.extraMonuments = null;
        MONUMENTS.clear();
        NAMED.clear();
        SUBS.clear();
        PENDING.clear();
        file = null;
        loadedFor = null;
        broken = false;
        subsSignature = 0;
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        PENDING.remove(e.getEntity().getUUID());   // pas de vieux clic résiduel
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // Runs about once a second at 20 ticks per second, and only once load() has run for this
        // server instance. Before that, seconds does not advance, so the 30 s and 10 min schedules
        // start counting from the first load.
        if (e.getServer().getTickCount() % 20 != 0 || loadedFor != e.getServer()) return;
        seconds++;
        try {
            if (seconds % 30 == 0) {                                 // ~toutes les 30 s
                reloadConfigIfChanged();
            }
            if (seconds % 600 == 0) {                                // ~toutes les 10 min
                refreshViews();
            }
        } catch (RuntimeException ex) {
            // une erreur ici ne casse pas le tick du serveur
            Ranks.LOGGER.warn("[bourg] prestige tick failed", ex);
        }
    }

    // =========================================================================
    //  Persistance (écriture atomique, fichier illisible copié en .bad)
    // =========================================================================

    private static void load(MinecraftServer server) {
        // Loading happens once per server instance. A new server object in the same JVM triggers a
        // fresh load from its own world folder.
        if (server == null || loadedFor == server) return;
        loadedFor = server;
        MONUMENTS.clear();
        NAMED.clear();
        SUBS.clear();
        broken = false;
        file = server.getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("village_monuments.json");
        // A missing file means a fresh world: empty maps, not broken.
        if (!java.nio.file.Files.exists(file)) return;
        try {
            JsonObject o = com.google.gson.JsonParser.parseString(
                    java.nio.file.Files.readString(file, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("monuments")) {
                for (com.google.gson.JsonElement el : o.getAsJsonArray("monuments")) {
                    try {
                        JsonObject m = el.getAsJsonObject();
                        // A malformed entry is skipped on its own without breaking the rest of the
                        // file.
                        int id = m.get("bourg").getAsInt();
                        MONUMENTS.put(id, new Monument(id, m.get("dim").getAsString(),
                                m.get("x").getAsDouble(), m.get("y").getAsDouble(), m.get("z").getAsDouble(),
                                m.get("at").getAsLong(), m.has("by") ? m.get("by").getAsString() : "?"));
                    } catch (RuntimeException ignored) {   // entrée invalide ignorée
                    }
                }
            }
            // Un monument dont le village n'existe plus est purgé au chargement.
            BourgRegistry reg = BourgRegistry.get();
            // The purge runs only when the village registry is non-empty. An empty or absent
            // registry would otherwise wipe every monument.
            boolean purged = reg != null && reg.size() > 0
                    && MONUMENTS.keySet().removeIf(id -> reg.get(id) == null);
            // Names are read before the purge is saved, so that save keeps the named set.
            if (o.has("named")) {
                for (com.google.gson.JsonElement el : o.getAsJsonArray("named")) {
                    try { NAMED.add(el.getAsInt()); } catch (RuntimeException ignored) {}
                }
            }
            if (purged) save();   // enregistre la purge
        } catch (Exception ex) {
            // While broken is set and file is null, save() writes nothing. The unreadable file
            // stays in place, with a .bad copy beside it.
            broken = true;
            try {
                java.nio.file.Files.copy(file, file.resolveSibling(file.getFileName() + ".bad"),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
            Ranks.LOGGER.error("[bourg] unreadable {} (copied to .bad): village monuments not saved until repaired", file, ex);
            file = null;
        }
    }

    private static void save() {
        java.nio.file.Path f = file;
        // Nothing is written before load() has run, or while the registry is broken.
        if (f == null || broken) return;
        JsonObject o = new JsonObject();
        o.addProperty("version", 1);
        JsonArray ms = new JsonArray();
        for (Monument m : MONUMENTS.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("bourg", m.bourgId());
            j.addProperty("dim", m.dim());
            j.addProperty("x", m.x());
            j.addProperty("y", m.y());
            j.addProperty("z", m.z());
            j.addProperty("at", m.at());
            j.addProperty("by", m.by());
            ms.add(j);
        }
        o.add("monuments", ms);
        JsonArray named = new JsonArray();
        for (int id : NAMED) named.add(id);
        o.add("named", named);
        try {
            java.nio.file.Files.createDirectories(f.getParent());
            // The write goes to a .tmp sibling and is then moved over the target, so a crash
            // mid-write leaves the previous file intact.
            java.nio.file.Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            java.nio.file.Files.writeString(tmp, o.toString(), java.nio.charset.StandardCharsets.UTF_8);
            try {
                java.nio.file.Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException ex) {
                // This fallback is not atomic, but it still never leaves a half-written target.
                java.nio.file.Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) {
            Ranks.LOGGER.error("[bourg] cannot save {}", f, ex);
        }
    }

    // =========================================================================
    //  Messages
    // =========================================================================

    private static void tell(ServerPlayer p, String text, ChatFormatting color) {
        p.sendSystemMessage(Component.literal("[Village] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(color)));
    }
}
