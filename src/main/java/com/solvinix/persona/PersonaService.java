/*
 * Keeps one character sheet per player UUID in memory. Sheets are loaded from a per-world JSON
 * file when the server starts, and written back while dirty on a 600-tick cadence and once more at
 * shutdown. Edit packets come in through handle, which rate-limits each player and hands the work
 * to PersonaEdits; that class calls back through sheet, changed and sendOptions. Any change that
 * alters a nameplate goes through entry, which builds the display row (sheet text, village name,
 * the role picked by displayRole), and broadcast then pushes that row to every online player. The
 * staff commands under /fiche either clear sheet fields or set a temporary role glyph that lives
 * only in PREVIEW_ROLE.
 */
package com.solvinix.persona;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.solvinix.Ranks;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Titles;
import com.solvinix.data.Warp;
import com.solvinix.network.PersonaEditPacket;
import com.solvinix.network.PersonaOptionsPacket;
import com.solvinix.network.PersonaSyncPacket;
import com.solvinix.onboarding.FirstSteps;
import com.solvinix.onboarding.OnboardingIo;
import com.solvinix.permission.RanksPermissionHandler;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;
import com.solvinix.town.TownCouncil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fiches de personnage des joueurs : charge/sauve personnages.json par monde, sert la fenêtre
 * d'édition et diffuse les plaques de nom.
 */
@EventBusSubscriber(modid = "ranks")
public final class PersonaService {

    private PersonaService() {}

    public static final String FILE = "personnages.json";
    /**
     * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
     */
    static final long LOCK_MS = 7L * 86_400_000L;
    static final int CLEARS_TO_LOCK = 2;
    /**
     * A save request that comes within 1500 ms of the player's last accepted one is refused with a
     * message. An options request within 400 ms of the last one is dropped silently.
     */
    private static final long SAVE_RATE_MS = 1500L;
    private static final long OPTIONS_RATE_MS = 400L;
    /**
     * 600 server ticks, which is 30 seconds at the nominal 20 ticks per second.
     */
    private static final int SAVE_TICKS = 600;
    /** Noeud de permission du staff. */
    static final String STAFF_NODE = "ranks.mod.warn";

    /**
     * May hold blank sheets created by sheet or setRoleTier. save leaves out those that are empty
     * and carry no moderation record.
     */
    private static final Map<UUID, Persona> SHEETS = new HashMap<>();
    /** Apercu staff : glyphe de role pose sur le nameplate sans toucher a la fiche (cf. /fiche glyphe). */
    private static final Map<UUID, String> PREVIEW_ROLE = new HashMap<>();
    /**
     * Time of each player's last accepted request. Both maps are cleared on logout, so the rate
     * windows start fresh each session.
     */
    private static final Map<UUID, Long> LAST_SAVE = new HashMap<>();
    private static final Map<UUID, Long> LAST_OPTIONS = new HashMap<>();
    private static Path file;
    /**
     * Set by setRoleTier and changed, and cleared only after a successful write. A failed write is
     * therefore tried again at the next 600-tick boundary.
     */
    private static boolean dirty;
    /**
     * Null before start and after stopping. broadcast and onLogin do nothing while it is null.
     */
    @Nullable
    private static MinecraftServer server;

    /* ---------------- Cycle de vie ---------------- */

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        server = event.getServer();
        SHEETS.clear();
        PREVIEW_ROLE.clear();
        // Besides holding the path, file also acts as the world-loaded flag: handle, sendTo,
        // titleChanged and openOwn return early while it is null.
        file = OnboardingIo.file(event.getServer(), FILE);
        JsonObject root = OnboardingIo.read(file);
        // A missing "players" key, or one that is not an object, gives an empty set of sheets
        // rather than an error.
        JsonObject players = root.has("players") && root.get("players").isJsonObject()
                ? root.getAsJsonObject("players") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : players.entrySet()) {
            UUID u = OnboardingIo.uuid(entry.getKey());
            // Keys that do not parse as a UUID, and values that are not objects, are skipped
            // without a warning.
            if (u == null || !entry.getValue().isJsonObject()) continue;
            SHEETS.put(u, Persona.fromJson(entry.getValue().getAsJsonObject()));
        }
        // Points Titles' role-tier lookup at this class, so title checks see the sheet roles.
        // Shutdown puts back a lookup that always returns 0.
        Titles.roleTiers = PersonaService::roleTier;
        Ranks.LOGGER.info("[persona] {} character sheets loaded", SHEETS.size());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Has to run before the maps are cleared. Clearing first would leave pending edits
        // unwritten, because save serialises whatever SHEETS holds at that moment.
        save();
        SHEETS.clear();
        PREVIEW_ROLE.clear();
        LAST_SAVE.clear();
        LAST_OPTIONS.clear();
        Titles.roleTiers = (p, r) -> 0;
        file = null;
        server = null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Writes only on ticks that are multiples of 600, so a burst of edits is merged into a
        // single file write.
        if (dirty && event.getServer().getTickCount() % SAVE_TICKS == 0) save();
    }

    private static void save() {
        if (file == null || !dirty) return;
        JsonObject players = new JsonObject();
        for (var entry : SHEETS.entrySet()) {
            // A sheet is written if it has content or still carries moderation data, so a cleared
            // but locked sheet survives a restart.
            if (!entry.getValue().isEmpty() || hasModeration(entry.getValue())) {
                players.add(entry.getKey().toString(), entry.getValue().toJson());
            }
        }
        JsonObject root = new JsonObject();
        root.addProperty("_doc", "Fiches de personnage (Ranks, B4). Textes deja filtres ; "
                + "clears/lockUntil = moderation staff.");
        root.add("players", players);
        // dirty stays true when the write fails, so the data is kept for the next attempt.
        if (OnboardingIo.write(file, root)) dirty = false;
    }

    private static boolean hasModeration(Persona p) {
        // Checks field indexes 0 to 5. Moderation counts as active if any field has been cleared
        // at least once, or has a lock that ends in the future.
        for (int i = 0; i < 6; i++) if (p.clears[i] > 0 || p.lockUntil[i] > System.currentTimeMillis()) return true;
        return false;
    }

    /* ---------------- Plaques de nom ---------------- */

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || server == null) return;
        List<PersonaSyncPacket.Entry> all = new ArrayList<>();
        // Sends the joining player one catch-up packet with every online player who has something
        // to display, capped at 256 rows.
        for (ServerPlayer o : server.getPlayerList().getPlayers()) {
            PersonaSyncPacket.Entry row = entry(o.getUUID());
            if (row.present() && all.size() < 256) all.add(row);
        }
        if (!all.isEmpty()) PacketDistributor.sendToPlayer(p, new PersonaSyncPacket(all));
        PersonaSyncPacket.Entry mine = entry(p.getUUID());
        // Then announces the newcomer's own row to everyone except the newcomer.
        if (mine.present()) broadcast(mine, p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID u = event.getEntity().getUUID();
        LAST_SAVE.remove(u);
        LAST_OPTIONS.remove(u);
        // If a staff preview was active, a fresh row is broadcast without it, so the other
        // clients' plates fall back to the role on the sheet.
        if (PREVIEW_ROLE.remove(u) != null && server != null) broadcast(entry(u), null);
    }

    /* ---------------- Accès (acteurs inter-mods) ---------------- */

    @Nullable
    public static Persona get(UUID uuid) {
        // Null-safe and read-only. Unlike sheet, it never creates an entry.
        return uuid == null ? null : SHEETS.get(uuid);
    }

    /** Niveau de RP de la fiche enregistrée ; 0 sans fiche enregistrée. */
    public static int rpLevel(UUID uuid) {
        Persona p = get(uuid);
        // A sheet that has not been saved gives 0 even if it holds an rp value.
        return p != null && p.saved ? PersonaCatalog.clampRp(p.rp) : 0;
    }

    /** Le joueur accepte les scènes dès qu'il a déclaré un niveau de RP. */
    public static boolean acceptsScenes(UUID uuid) {
        return rpLevel(uuid) > 0;
    }

    /** Métier choisi, ou null s'il n'a pas encore fait son choix. */
    @Nullable
    public static PersonaCatalog.Metier metier(UUID uuid) {
        Persona p = get(uuid);
        return p != null ? PersonaCatalog.metier(p.metier) : null;
    }

    /** Filtre externe : un rôle refusé ici compte pour le palier 0 et n'est pas affiché. */
    public static volatile BiPredicate<UUID, String> roleShown = (u, r) -> true;

    /**
     * Returns the stored tier clamped to 0..3, for example a stored 5 gives 3 and a stored -1
     * gives 0. It returns 0 when there is no sheet, when roleId is null, when the role was never
     * granted, or when roleShown refuses the role.
     */
    public static int roleTier(UUID uuid, String roleId) {
        Persona p = get(uuid);
        Integer t = p != null && roleId != null ? p.roles.get(roleId) : null;
        if (t != null && !roleShown.test(uuid, roleId)) return 0;
        return t != null ? Math.max(0, Math.min(3, t)) : 0;
    }

    /** Élève un rôle au palier donné (0 à 3). */
    public static void setRoleTier(UUID uuid, String roleId, int tier) {
        // Role ids missing from PersonaCatalog and tiers outside 0..3 are ignored without any
        // feedback.
        if (uuid == null || PersonaCatalog.role(roleId) == null) return;
        if (tier < 0 || tier > 3) return;
        Persona p = SHEETS.computeIfAbsent(uuid, k -> new Persona());
        // A tier that is equal or lower does nothing. For example, a request for 1 when 2 is held
        // leaves the sheet untouched and neither marks it dirty nor broadcasts.
        if (p.roles.getOrDefault(roleId, 0) >= tier) return; // jamais on ne descend
        p.roles.put(roleId, tier);
        dirty = true;
        broadcast(entry(uuid), null);
    }

    /**
     * Diffuse la nouvelle entrée joueur quand quelque chose d'autre que la fiche change son
     * affichage (choix d'un titre : le rôle affiché en dépend).
     */
    public static void titleChanged(UUID uuid) {
        // Ignored while no world is loaded.
        if (uuid != null && file != null) broadcast(entry(uuid), null);
    }

    /* ---------------- Réseau ---------------- */

    public static PersonaSyncPacket.Entry entry(UUID uuid) {
        // Uses a plain get so that building a display row never creates a sheet.
        Persona p = SHEETS.get(uuid);
        String role = displayRole(uuid, p);
        // Une entrée n'existe que s'il y a quelque chose d'affichable : fiche écrite ou rôle.
        if (!((p != null && p.saved) || !role.isEmpty())) {
            // A "not present" row with empty fields. It is still sent by sendTo and broadcast, for
            // example when a preview glyph is removed and nothing else remains to show.
            return new PersonaSyncPacket.Entry(uuid, false, "", "", "", "", 0, "");
        }
        // Sheet text is exposed only after a save. A player who holds only a role gets blank text
        // fields, rp 0 and the role id.
        boolean saved = p != null && p.saved;
        return new PersonaSyncPacket.Entry(uuid, true,
                saved ? p.name : "",
                saved ? p.metier : "",
                saved ? p.motto : "",
                saved ? villageName(p) : "",
                saved ? PersonaCatalog.clampRp(p.rp) : 0,
                role);
    }

    public static void sendTo(ServerPlayer viewer, UUID target) {
        if (viewer == null || target == null || file == null) return;
        // Sends a single-row packet whether or not the row is present.
        PacketDistributor.sendToPlayer(viewer, new PersonaSyncPacket(List.of(entry(target))));
    }

    private static void broadcast(PersonaSyncPacket.Entry en, @Nullable ServerPlayer except) {
        if (server == null) return;
        PersonaSyncPacket pkt = new PersonaSyncPacket(List.of(en));
        for (ServerPlayer o : server.getPlayerList().getPlayers()) {
            // Compares by identity. With a null except, every online player receives the packet.
            if (o != except) PacketDistributor.sendToPlayer(o, pkt);
        }
    }

    /**
     * Rôle porté sur la plaque : l'aperçu staff d'abord, puis le rôle du titre équipé si son
     * palier est atteint, sinon le plus haut palier de rôle de la fiche.
     */
    private static String displayRole(UUID uuid, @Nullable Persona p) {
        String preview = PREVIEW_ROLE.get(uuid);
        if (preview != null) return preview; // apercu staff prime sur tout le reste
        if (p == null || p.roles.isEmpty()) return "";
        // Reads the selected title from the ranks database. Without a database or a player record,
        // this step is skipped and only the sheet roles count.
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(uuid) : null;
        Titles.TitleDef t = d != null ? Titles.byId(d.getSelectedTitle()) : null;
        // An equipped role title wins when the visible tier reaches the title's required tier. For
        // example, a title needing tier 2 applies for a player holding that role at 3, even if
        // another role is also at 3.
        if (t != null && t.isRole() && roleTier(uuid, t.roleId()) >= t.roleTier()) return t.roleId();
        String best = "";
        int bestTier = 0;
        // Keeps the highest tier among catalog roles that roleShown allows. Because the test is
        // strictly greater than, tiers of 0 or below are never picked, and a tie keeps the role
        // met first in the map's iteration order.
        for (var entry : p.roles.entrySet()) {
            if (PersonaCatalog.role(entry.getKey()) != null && entry.getValue() > bestTier
                    && roleShown.test(uuid, entry.getKey())) {
                best = entry.getKey();
                bestTier = entry.getValue();
            }
        }
        return best;
    }

    private static String villageName(Persona p) {
        // A negative village id means no village is chosen.
        if (p.village < 0) return "";
        BourgRegistry reg = BourgRegistry.get();
        // Without a registry, the name stored on the sheet is used. With one, the live name is
        // used, and it is empty if that village no longer exists or has no name.
        if (reg == null) return p.villageName;
        Bourg b = reg.get(p.village);
        return b != null && b.name != null ? b.name : "";
    }

    /** Villages proposés : ceux de son équipe FTB, ceux qu'il a fondés, puis ceux dont il est
     * échevin ; 64 au plus. */
    static List<Bourg> villageChoices(UUID player) {
        List<Bourg> out = new ArrayList<>();
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || player == null) return out;
        // Team villages are looked up only when the ftbchunks mod is loaded.
        UUID team = ModList.get().isLoaded("ftbchunks") ? FtbClaims.teamOf(player) : null;
        if (team != null) out.addAll(reg.ofTeam(team));
        // The order is team villages, then founded villages, then council villages, and the
        // contains checks drop duplicates. The 64 cap therefore cuts from the end of that order.
        for (Bourg b : reg.all()) if (player.equals(b.founder) && !out.contains(b)) out.add(b);
        // Les villages dont il est échevin, même hors de son équipe FTB.
        for (Bourg b : councilVillages(player)) if (!out.contains(b)) out.add(b);
        return out.size() > 64 ? out.subList(0, 64) : out;
    }

    /** Villages dont le joueur est échevin. */
    static List<Bourg> councilVillages(UUID player) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || player == null) return List.of();
        List<Bourg> out = new ArrayList<>(2);
        // Checks every registered village with TownCouncil.isEchevin.
        for (Bourg b : reg.all()) if (TownCouncil.isEchevin(b, player)) out.add(b);
        return out;
    }

    /* ---------------- Édition & effacement ---------------- */

    public static void handle(ServerPlayer p, PersonaEditPacket msg) {
        if (file == null) return;
        long now = System.currentTimeMillis();
        // Op 0 asks for the options, op 1 saves, op 2 is a staff clear. Any other op is ignored.
        switch (msg.op()) {
            case 0 -> {
                Long last = LAST_OPTIONS.get(p.getUUID());
                // Requests for options that come too fast are dropped without a reply.
                if (last != null && now - last < OPTIONS_RATE_MS) return;
                LAST_OPTIONS.put(p.getUUID(), now);
                sendOptions(p, false, true, "");
            }
            case 1 -> {
                Long last = LAST_SAVE.get(p.getUUID());
                // A rejected save does not update LAST_SAVE, so the 1500 ms window still counts
                // from the last accepted save.
                if (last != null && now - last < SAVE_RATE_MS) {
                    sendOptions(p, false, false, "Doucement : attends une seconde avant de re-enregistrer.");
                    return;
                }
                LAST_SAVE.put(p.getUUID(), now);
                PersonaEdits.save(p, msg, now);
            }
            case 2 -> {
                // Clear requests from players who are not staff are silently ignored.
                if (!isStaff(p)) return;
                String name = PersonaEdits.nameOf(msg.target());
                PersonaEdits.staffClear(p, msg.target(), name, msg.field(), now);
            }
            default -> { }
        }
    }

    static boolean isStaff(ServerPlayer p) {
        // Permission level 2, or a grant of the staff node from RanksPermissionHandler.
        return p.hasPermissions(2) || RanksPermissionHandler.staffGrants(p, STAFF_NODE);
    }

    static Persona sheet(UUID uuid) {
        // Creates a blank sheet on first access but does not mark data dirty; callers do that
        // through changed.
        return SHEETS.computeIfAbsent(uuid, k -> new Persona());
    }

    static void changed(UUID uuid) {
        // Marks data for the next periodic write and pushes the new row to everyone, including the
        // editor.
        dirty = true;
        broadcast(entry(uuid), null);
    }

    /** `open` = ouvre la fenêtre ; `ok/result` = retour de sauvegarde ; sinon simple rafraîchissement. */
    static void sendOptions(ServerPlayer p, boolean open, boolean ok, String result) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        List<String> titles = new ArrayList<>();
        String current = "";
        if (d != null) {
            // Offers only the titles unlocked at the player's current cosmetic phase. current
            // stays empty when no title is selected.
            for (Titles.TitleDef t : Titles.unlockedFor(d, Ranks.cosmeticPhase(d))) titles.add(t.id());
            current = d.getSelectedTitle() == null ? "" : d.getSelectedTitle();
        }
        List<Integer> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Bourg b : villageChoices(p.getUUID())) {
            ids.add(b.id);
            // Unnamed villages are labelled "Village" followed by their numeric id.
            names.add(b.name == null ? "Village " + b.id : b.name);
        }
        Persona s = SHEETS.get(p.getUUID());
        long now = System.currentTimeMillis();
        // Remaining lock time in milliseconds for fields 0 and 3, clamped to 0 once the lock has
        // passed. Players without a sheet get 0.
        long nl = s != null ? Math.max(0L, s.lockUntil[0] - now) : 0L;
        long ml = s != null ? Math.max(0L, s.lockUntil[3] - now) : 0L;
        PacketDistributor.sendToPlayer(p, new PersonaOptionsPacket(open, current, titles,
                s != null ? s.village : -1, ids, names, nl, ml, ok, result == null ? "" : result));
        // On lui renvoie aussi l'entrée à jour de sa propre fiche.
        PacketDistributor.sendToPlayer(p, new PersonaSyncPacket(List.of(entry(p.getUUID()))));
    }

    /** Étape « premiers pas » validée dès qu'un métier est choisi. */
    static void premiersPas(ServerPlayer p, Persona s) {
        // Calls FirstSteps.tick with step 3 only once a metier is set on the sheet.
        if (!s.metier.isEmpty()) FirstSteps.tick(p, 3);
    }

    /** Nettoyage d'une saisie libre via Warp.sanitize, limitée à cap. */
    static String clean(String raw, int cap) {
        return Warp.sanitize(raw, cap);
    }

    /* ---------------- Commandes ---------------- */

    private static final String[] FIELD_SUGGEST = Persona.FIELD_IDS;

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // The bare command opens the player's own sheet. The effacer and glyphe branches are
        // hidden from non-staff by staffSource.
        d.register(Commands.literal("fiche")
                // /fiche seul ouvre la fenêtre de sa propre fiche.
                .executes(ctx -> openOwn(ctx.getSource()))
                .then(Commands.literal("effacer")
                        .requires(PersonaService::staffSource)
                        .then(Commands.argument("joueur", GameProfileArgument.gameProfile())
                                .then(Commands.argument("champ", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(FIELD_SUGGEST, b))
                                        .executes(PersonaService::clearCommand))))
                // `/fiche glyphe <joueur> <role|aucun>` : aperçu de rôle sur la plaque, sans toucher la fiche.
                .then(Commands.literal("glyphe")
                        .requires(PersonaService::staffSource)
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("role", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // Suggests every role id in the catalog, plus "aucun"
                                            // to remove the preview.
                                            for (var r : PersonaCatalog.ROLES) b.suggest(r.id());
                                            return b.suggest("aucun").buildFuture();
                                        })
                                        .executes(PersonaService::glyphCommand)))));
    }

    private static boolean staffSource(CommandSourceStack src) {
        // Sources with permission level 2, such as the console, pass. Players can also pass
        // through the staff node grant.
        return src.hasPermission(2)
                || (src.getEntity() instanceof ServerPlayer p && RanksPermissionHandler.staffGrants(p, STAFF_NODE));
    }

    /** `/fiche` tout seul : ouvre la fenêtre de sa fiche (joueurs uniquement). */
    private static int openOwn(CommandSourceStack src) {
        // Needs a player source and a loaded world; a console or any other entity gets the failure
        // message.
        if (src.getEntity() instanceof ServerPlayer p && file != null) {
            sendOptions(p, true, true, "");
            return 1;
        }
        src.sendFailure(Component.literal("Commande reservee aux joueurs."));
        return 0;
    }

    /**
     * `/fiche effacer <joueur…> <champ>` : efface un champ nommé sur une ou plusieurs fiches ;
     * chaque effacement est annoncé.
     */
    private static int clearCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "joueur");
        String field = StringArgumentType.getString(ctx, "champ");
        int f = -1;
        // There is no break, so if an id appears more than once the last matching index wins. f is
        // the index passed on to PersonaEdits.
        for (int i = 0; i < Persona.FIELD_IDS.length; i++) {
            if (Persona.FIELD_IDS[i].equals(field)) f = i;
        }
        if (f < 0) {
            ctx.getSource().sendFailure(Component.literal("Champ inconnu : " + field
                    + " (nom, titre, metier, devise, village, rp, tout)."));
            return 0;
        }
        // Null when the command runs from the console or a command block.
        ServerPlayer staff = ctx.getSource().getEntity() instanceof ServerPlayer sp ? sp : null;
        int n = 0;
        for (GameProfile gp : profiles) {
            // Each selected profile is cleared separately. Each result line is sent to the source
            // and, through the true flag, relayed to other operators.
            String out = PersonaEdits.staffClearAs(staff, ctx.getSource(), gp.getId(), gp.getName(), f,
                    System.currentTimeMillis());
            ctx.getSource().sendSuccess(
                    () -> Component.literal(out).withStyle(ChatFormatting.GRAY), true);
            n++;
        }
        // Returns the number of profiles processed.
        return n;
    }

    /**
     * `/fiche glyphe <joueur> <role>` : affiche sur la plaque le glyphe d'un rôle, sans toucher
     * à la fiche. Diffusé à tous ; vit jusqu'à la déconnexion de la cible ou le retrait via
     * `aucun` (displayRole le fait passer avant la fiche).
     */
    private static int glyphCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "joueur");
        String role = StringArgumentType.getString(ctx, "role");
        if ("aucun".equals(role)) {
            // Removing a preview that was never set has no effect, but the row is still broadcast.
            PREVIEW_ROLE.remove(target.getUUID());
        } else {
            // An unknown role is rejected before anything is stored or broadcast.
            if (PersonaCatalog.role(role) == null) {
                ctx.getSource().sendFailure(Component.literal("Role inconnu : " + role));
                return 0;
            }
            PREVIEW_ROLE.put(target.getUUID(), role);
        }
        // displayRole reads PREVIEW_ROLE first, so this row carries the preview, or the sheet role
        // once the preview is removed.
        broadcast(entry(target.getUUID()), null); // tiens la plaque à jour chez les clients connectés
        String who = target.getName().getString();
        ctx.getSource().sendSuccess(() -> Component.literal("aucun".equals(role)
                        ? "Apercu du glyphe de role retire pour " + who + "."
                        : "Apercu du glyphe de role « " + role + " » sur la plaque de " + who
                                + " (jusqu'a sa deconnexion).")
                .withStyle(ChatFormatting.GRAY), true);
        return 1;
    }
}
