/*
 * Runs the server side of a premium crate that players open by spending Super keys, and the staff
 * tools that give or remove its entries by hand. A client "open" message passes through
 * handleAction and openRequest, which drops a repeated nonce and enforces a per-player cooldown.
 * It then reaches open, which checks the config, the player's ownership and balance, draws an
 * entry, writes the ledger, debits, grants, saves and resyncs the client. The wins are also queued
 * for a delayed public announcement that the server tick drains. The lastOpen map and the
 * announces list are static state shared by these paths and are cleared when the server stops.
 */
package com.solvinix.economy;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.Ranks;
import com.solvinix.config.SuperKeyConfig;
import com.solvinix.crate.PhysicalCrates;
import com.solvinix.crate.RollStrip;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.PremiumGuard;
import com.solvinix.data.RanksDatabase;
import com.solvinix.emote.EmoteService;
import com.solvinix.events.ArmorCrateService;
import com.solvinix.events.CompanionService;
import com.solvinix.moderation.VanishService;
import com.solvinix.mount.MountCatalog;
import com.solvinix.mount.MountKind;
import com.solvinix.mount.MountService;
import com.solvinix.network.ArmorCrateResultPacket;
import com.solvinix.network.PremiumCratePackets;
import com.solvinix.network.SyncPlayerRankPacket;
import com.solvinix.social.ChatLines;
import com.solvinix.social.LootLine;
import com.solvinix.social.ProfileCardService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * La Caisse Prestige cote serveur : on depense des Super clefs pour du contenu premium
 * (cf. data.PremiumCatalog).
 *
 *  - le staff peut donner une entree a un joueur, et la retirer,
 *  - un joueur qui possede DEJA tout le contenu ne peut plus ouvrir : rien n'est debite.
 *
 * Le journal est ecrit AVANT le debit, et la bande animee cote client vient du tirage serveur.
 */
@EventBusSubscriber(modid = "ranks")
public final class PremiumCrateService {

    /**
     * No instances are ever made; every member is static.
     */
    private PremiumCrateService() {
    }

    /** Les avertissements de PremiumGuard vont dans les logs. */
    static {
        // Runs once when the class loads, so PremiumGuard's warnings reach the log before any
        // grant in this class can produce one.
        PremiumGuard.setSink(s -> Ranks.LOGGER.warn("[prestige] {}", s));
    }

    /**
     * One shared generator is used both for the prize draw and for the seed of the animated strip.
     */
    private static final Random RNG = new Random();
    /**
     * Minimum gap between two accepted openings by the same player, measured in server ticks,
     * which is one second at the standard 20 ticks per second.
     */
    private static final int COOLDOWN_TICKS = 20;

    /** Ticks avant l'annonce publique du gain. */
    private static final int ANNOUNCE_DELAY = 166;

    /**
     * Per player, slot 0 holds the nonce of the last accepted request and slot 1 holds the server
     * tick at which it was accepted.
     */
    private static final Map<UUID, long[]> lastOpen = new HashMap<>();

    /**
     * left is a one-element array so the countdown can be decremented in place, since record
     * components cannot be reassigned.
     */
    private record Announce(UUID who, String name, String entryId, String label,
                            ArmorSkins.Rarity rarity, int[] left) {
    }

    /**
     * Pending announcements are filled by open, capped at 128, and emptied by onServerTick.
     */
    private static final List<Announce> announces = new ArrayList<>();

    /**
     * The body is empty, but calling it forces the class to load, which runs the static block
     * above.
     */
    public static void init() {
    }

    /** Possede-t-il cette entree ? Un skin exige les deux garde-robes (armure et arme), le
     *  reste suit sa nature ou le drapeau cosmetique. */
    public static Predicate<PremiumCatalog.Entry> owned(PlayerRankData d) {
        // A null profile owns nothing. A skin with only one of its two wardrobes still counts as
        // not owned, so it stays drawable and can be given by staff.
        return e -> {
            if (d == null) return false;
            return switch (e.kind()) {
                case MOUNT -> d.ownsMount(e.target());
                case EMOTE -> d.ownsEmote(e.target());
                case COMPANION -> d.ownsCompanion(e.target());
                case SKIN -> d.ownsArmorSkin(e.target()) && d.ownsWeaponSkin(e.target());
                default -> d.hasCosmeticUnlock(e.unlockKey());
            };
        };
    }

    /** Pousse l'etat au client (activation, prix, solde, boutique, possedes). {@code open}
     *  demande au client d'ouvrir l'ecran. */
    public static void sync(ServerPlayer p, PlayerRankData d, boolean open) {
        // Ownership is recomputed from the profile on every call, so the owned list always matches
        // the current data.
        if (p == null || d == null) return;
        List<String> own = new ArrayList<>();
        Predicate<PremiumCatalog.Entry> o = owned(d);
        for (PremiumCatalog.Entry e : PremiumCatalog.entries()) {
            if (o.test(e)) own.add(e.id());
        }
        // The packet carries the enabled flag, price, current balance, shop URL, owned entry ids
        // and whether the client should open the screen.
        PacketDistributor.sendToPlayer(p, new PremiumCratePackets.State(SuperKeyConfig.prestigeEnabled(),
                SuperKeyConfig.prestigePrice(), d.getSuperKeys(), SuperKeyConfig.shopUrl(), own, open));
    }

    /** /prestige : pousse l'etat et ouvre l'ecran. */
    public static void showScreen(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        // Without a database or a stored profile nothing is sent, and the screen does not open.
        PlayerRankData d = db == null || p == null ? null : db.get(p.getUUID());
        if (d != null) sync(p, d, true);
    }

    // --- Messages clients -------------------------------------------------------------

    /** Message client : "state" renvoie l'etat, "open" demande une ouverture. */
    public static void handleAction(ServerPlayer p, String action, long nonce) {
        RanksDatabase db = Ranks.getDatabase();
        // Unknown action strings and a missing profile are ignored silently, with no reply to the
        // client.
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        if (d == null || action == null) return;
        switch (action) {
            case "state" -> sync(p, d, false);
            case "open" -> openRequest(p, d, nonce);
            default -> { }
        }
    }

    /**
     * Lowest priority runs this after handlers registered at higher priorities, then pushes the
     * initial state without opening the screen.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        if (d != null) sync(p, d, false);
    }

    /** Demande d'ouverture : meme nonce deux fois = doublon ignore ; sinon un delai minimal
     *  entre deux ouvertures. */
    private static void openRequest(ServerPlayer p, PlayerRankData d, long nonce) {
        MinecraftServer server = p.getServer();
        // Without a server the tick is 0, which still works with the difference check below.
        long now = server == null ? 0L : server.getTickCount();
        long[] last = lastOpen.get(p.getUUID());
        if (last != null) {
            // A request carrying the same nonce as the last accepted one is logged and dropped
            // with no resync.
            if (last[0] == nonce) {
                Ranks.LOGGER.info("[prestige] {}: opening request {} received twice, ignored",
                        p.getName().getString(), nonce);
                return;
            }
            // For example, with the last opening at tick 1000, a request at tick 1012 gives 12 <
            // 20 and is refused with a resync, while tick 1020 is accepted. A negative difference
            // skips the cooldown.
            if (now - last[1] >= 0 && now - last[1] < COOLDOWN_TICKS) {
                sync(p, d, false); // ecran quand meme a jour
                return;
            }
        }
        // Refused requests are not recorded, so the same nonce is evaluated again on a retry.
        if (PhysicalCrates.refusePrestigeAway(p, "caisse_prestige")) {
            sync(p, d, false); // ecran a jour
            return;
        }
        // Once more than 512 players are tracked, the whole map is dropped, forgetting every nonce
        // and cooldown at once.
        if (lastOpen.size() > 512) lastOpen.clear();
        // Recorded before open runs, so the nonce and cooldown apply even when open then refuses,
        // for example for lack of keys.
        lastOpen.put(p.getUUID(), new long[]{nonce, now});
        open(p, d);
    }

    // --- Tirage + versement -----------------------------------------------------------

    /**
     * Depense {@code prestigePrice} clefs et verse une entree premium, tiree selon ce que le
     * joueur possede deja.
     * @return le gain, ou null si refuse (ferme, deja tout possede, clefs, rien a tirer, journal).
     */
    public static PremiumCatalog.Entry open(ServerPlayer p, PlayerRankData d) {
        MinecraftServer server = p.getServer();
        // Returns null with no message to the player.
        if (server == null || d == null) return null;
        if (!SuperKeyConfig.prestigeEnabled()) {
            tell(p, "La Caisse Prestige est fermee sur ce serveur pour l'instant.", ChatFormatting.GRAY);
            sync(p, d, false);
            return null;
        }
        Predicate<PremiumCatalog.Entry> own = owned(d);
        // Checked before the balance, so a player who already owns everything is told so rather
        // than told they lack keys.
        if (PremiumCatalog.odds(own).complete()) {
            tell(p, "Tu possedes deja tout le contenu de la Caisse Prestige : rien a gagner, "
                    + "rien n'est debite.", ChatFormatting.GREEN);
            sync(p, d, false);
            return null;
        }
        int price = SuperKeyConfig.prestigePrice();
        // pay returns the balance after payment and a negative value when it falls short. For
        // example, 3 keys against a price of 5 goes negative, and missing reports the shortfall
        // shown in the message.
        long left = SuperKeyMath.pay(d.getSuperKeys(), price);
        if (left < 0) {
            tell(p, "Il te manque " + SuperKeyMath.keysLabel(SuperKeyMath.missing(d.getSuperKeys(), price))
                            + " pour ouvrir la Caisse Prestige (" + SuperKeyConfig.prestigePrice() + " ♦).",
                    ChatFormatting.RED);
            // The shop link is optional; when there is none, only the refusal line is shown.
            MutableComponent link = SuperKeyService.shopLink();
            if (link != null) p.sendSystemMessage(Component.literal("   ").append(link));
            sync(p, d, false);
            return null;
        }

        // The draw depends on the ownership predicate; null means no entry can be drawn, and no
        // keys are taken.
        PremiumCatalog.Entry won = PremiumCatalog.draw(own, RNG);
        if (won == null) { // rien a tirer : ne PAS debiter
            sync(p, d, false);
            return null;
        }
        // The strip is built around the server's result, so the client animation lands on the
        // entry actually won.
        List<String> band = RollStrip.forPrestige(own, won, RNG.nextLong()).ids();

        // Le journal est ecrit AVANT le debit : s'il echoue, rien n'est debite.
        JsonObject e = new JsonObject();
        // keys stores the balance after payment, though it is only applied to the profile once the
        // append succeeds.
        e.addProperty("op", "prestige_open");
        e.addProperty("player", p.getGameProfile().getName());
        e.addProperty("uuid", p.getUUID().toString());
        e.addProperty("entry", won.id());
        e.addProperty("rarity", won.rarity().name());
        e.addProperty("cost", price);
        e.addProperty("keys", left);
        // On a failed append the method returns before setSuperKeys, so the balance and the
        // ownership are untouched; no resync is sent here.
        if (!SuperKeyService.ledger(server).append(e)) {
            Ranks.LOGGER.error("[prestige] cannot write the ledger: opening by {} refused, nothing paid",
                    p.getName().getString());
            tell(p, "Ouverture impossible pour l'instant (journal indisponible) : rien n'a ete debite. "
                            + "Previens le staff.",
                    ChatFormatting.RED);
            return null;
        }

        // The debit is applied before the grant. The grant's result only changes the log suffix
        // below.
        d.setSuperKeys(left);
        boolean granted = PremiumGuard.grant("ouverture Caisse Prestige",
                () -> grantEntry(d, won));
        RanksDatabase db = Ranks.getDatabase();
        // One save persists the debit and the new entry together.
        if (db != null) db.savePlayerData(d);
        Ranks.LOGGER.info("[prestige] {} opened a Caisse Prestige: {} ({}), paid {} Super clef(s), left {}{}",
                p.getName().getString(), won.id(), won.rarity().displayName(), price, left,
                granted ? "" : " (ALREADY OWNED?)");

        // Sends the crate id, the strip and the won id so the client can play its roll and land on
        // the server's result.
        PacketDistributor.sendToPlayer(p,
                new ArmorCrateResultPacket("caisse_prestige", band, 46, won.id(), false, 0));
        // Refreshes the state of the kind won, then the key balance and the crate screen.
        syncAfter(p, d, won);
        PhysicalCrates.playNear(p, "caisse_prestige", won.name(), won.rarity(), band);
        p.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.MASTER, 0.7F, 1.1F);

        // Annonce differee, sautee si le joueur est vanish a ce moment-la.
        if (announces.size() < 128) {
            // When 128 announcements are already pending, this one is skipped; the grant itself
            // still stands.
            announces.add(new Announce(p.getUUID(), p.getGameProfile().getName(), won.id(),
                    won.name(), won.rarity(), new int[]{ANNOUNCE_DELAY}));
        }
        return won;
    }

    /** Octroie une entree selon sa nature. Renvoie {@code true} si quelque chose a ete ajoute. */
    private static boolean grantEntry(PlayerRankData d, PremiumCatalog.Entry e) {
        // Returns true only when the profile actually changed. An unknown mount kind yields false
        // and adds nothing. Kinds not listed fall through to the cosmetic unlock key.
        return switch (e.kind()) {
            // Une monture arrive avec son pelage de base.
            case MOUNT -> {
                MountKind k = MountKind.byId(e.target());
                yield k != null && d.addMount(k.id, MountCatalog.baseCoat(k));
            }
            case EMOTE -> d.addEmote(e.target());
            case COMPANION -> d.addCompanion(e.target());
            // Un skin = les deux garde-robes.
            case SKIN -> d.addArmorSkin(e.target()) | d.addWeaponSkin(e.target());
            default -> d.addCosmeticUnlock(e.unlockKey());
        };
    }

    /**
     * Retire une entree possedee (action du staff). Un style cosmetique retire qui etait
     * equipe repasse a sa valeur par defaut.
     */
    private static boolean removeEntry(PlayerRankData d, PremiumCatalog.Entry e) {
        // Mirrors grantEntry kind by kind; SKIN again uses | so both wardrobes are cleared.
        return switch (e.kind()) {
            case MOUNT -> d.removeMount(e.target());
            case EMOTE -> d.removeEmote(e.target());
            case COMPANION -> d.removeCompanion(e.target());
            case SKIN -> d.removeArmorSkin(e.target()) | d.removeWeaponSkin(e.target());
            default -> {
                // Equipped styles are reset only when the unlock was really held and the removed
                // target is the one currently worn: "auto" for trails, "none" for ground and body,
                // "eclat" for kills.
                boolean had = d.removeCosmeticUnlock(e.unlockKey());
                if (had && e.kind() == PremiumCatalog.Kind.TRAIL
                        && e.target().equals(d.getTrailStyle())) d.setTrailStyle("auto");
                if (had && e.kind() == PremiumCatalog.Kind.GROUND
                        && e.target().equals(d.getGroundStyle())) d.setGroundStyle("none");
                if (had && e.kind() == PremiumCatalog.Kind.BODY
                        && e.target().equals(d.getBodyStyle())) d.setBodyStyle("none");
                if (had && e.kind() == PremiumCatalog.Kind.KILL
                        && e.target().equals(d.getKillStyle())) d.setKillStyle("eclat");
                // la carte de profil oublie aussi ce look
                if (had) ProfileCardService.dropRemovedLook(d, e);
                yield had;
            }
        };
    }

    /** Pousse les etats neufs selon la nature de l'entree, puis le solde et l'etat Prestige. */
    private static void syncAfter(ServerPlayer p, PlayerRankData d, PremiumCatalog.Entry e) {
        // Mounts, emotes, companions and skins each have their own sync; the other kinds send the
        // full rank packet and fire the cosmetic change hook.
        switch (e.kind()) {
            case MOUNT -> MountService.syncState(p, d);
            case EMOTE -> EmoteService.syncState(p, d);
            case COMPANION -> CompanionService.syncState(p, d);
            case SKIN -> {
                ArmorCrateService.syncState(p, d);
                Ranks.onCosmeticChanged(p);
            }
            default -> {
                PacketDistributor.sendToPlayer(p, SyncPlayerRankPacket.create(d));
                Ranks.onCosmeticChanged(p);
            }
        }
        // These two syncs run for every kind, so the key balance and the crate screen are always
        // refreshed last.
        SuperKeyService.sync(p, d);
        sync(p, d, false);
    }

    // --- Annonce differee ---------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // Skips the iterator work on the common tick with nothing pending.
        if (announces.isEmpty()) return;
        MinecraftServer server = e.getServer();
        Iterator<Announce> it = announces.iterator();
        while (it.hasNext()) {
            Announce a = it.next();
            // Pre-decrement means an entry queued with 166 is broadcast on the 166th tick after
            // queuing, about 8.3 seconds at 20 ticks per second.
            if (--a.left()[0] > 0) continue;
            // Removed before the vanish check, so a vanished winner's announcement is dropped for
            // good rather than postponed.
            it.remove();
            if (VanishService.isVanished(a.who())) continue;
            // The false argument sends the line to chat rather than the action bar overlay.
            server.getPlayerList().broadcastSystemMessage(announceLine(server, a.who(), a.name(),
                    a.entryId(), a.label(), a.rarity()), false);
        }
    }

    /** Ligne d'annonce : format commun LootLine si l'entree y est connue, sinon repli texte. */
    public static Component announceLine(MinecraftServer server,
            UUID who, String name, String entryId, String label,
            ArmorSkins.Rarity rarity) {
        // Builds a single premium drop; when LootLine resolves its entry, the line uses the shared
        // loot format with a count of 1.
        LootLine.Drop drop = new LootLine.Drop(
                LootLine.Type.PREMIUM, "caisse_prestige", entryId, 0);
        if (drop.entry() != null) {
            return ChatLines.lootLine(server, who, name, 1, "caisse_prestige",
                    List.of(drop));
        }
        // The fallback text uses the rarity colour for both the label and the rarity name.
        int col = rarity.color();
        return Component.literal("♦ ").withStyle(SuperKeyService.style().withBold(true))
                .append(Component.literal(name).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" a ouvert une Caisse Prestige : ")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal(label).withStyle(Style.EMPTY.withColor(
                        TextColor.fromRgb(col)).withBold(true)))
                .append(Component.literal(" (" + rarity.displayName() + ")")
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(col))));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        // Clears both maps so no pending announcement or cooldown carries over to a later server
        // start in the same process.
        announces.clear();
        lastOpen.clear();
    }

    // --- Commandes ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // Only players can use /prestige; a source with no player, such as the console, returns 0.
        d.register(Commands.literal("prestige").executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayer();
            if (p == null) return 0;
            showScreen(p);
            return 1;
        }));

        // Every admin branch needs permission level 2. The reason argument is a greedy string, so
        // it takes the rest of the line, spaces included.
        d.register(Commands.literal("rank")
                .then(Commands.literal("admin").requires(src -> src.hasPermission(2))
                        .then(Commands.literal("prestige")
                                .then(Commands.literal("liste")
                                        .executes(ctx -> list(ctx.getSource())))
                                .then(Commands.literal("voir")
                                        .then(Commands.argument("joueur", StringArgumentType.word())
                                                .executes(ctx -> view(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "joueur")))))
                                .then(Commands.literal("donner")
                                        .then(Commands.argument("joueur", StringArgumentType.word())
                                                .then(Commands.argument("entree", StringArgumentType.word())
                                                        .suggests(SUGGEST_ENTRIES)
                                                        .then(Commands.argument("raison", StringArgumentType.greedyString())
                                                                .executes(ctx -> adminChange(ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "joueur"),
                                                                        StringArgumentType.getString(ctx, "entree"),
                                                                        StringArgumentType.getString(ctx, "raison"),
                                                                        true))))))
                                .then(Commands.literal("retirer")
                                        .then(Commands.argument("joueur", StringArgumentType.word())
                                                .then(Commands.argument("entree", StringArgumentType.word())
                                                        .suggests(SUGGEST_ENTRIES)
                                                        .then(Commands.argument("raison", StringArgumentType.greedyString())
                                                                .executes(ctx -> adminChange(ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "joueur"),
                                                                        StringArgumentType.getString(ctx, "entree"),
                                                                        StringArgumentType.getString(ctx, "raison"),
                                                                        false)))))))));
    }

    /**
     * Suggests each entry's target rather than its id, built fresh from the catalog on every
     * request.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_ENTRIES = (ctx, b) -> {
        List<String> ids = new ArrayList<>();
        for (PremiumCatalog.Entry e : PremiumCatalog.entries()) ids.add(e.target());
        return SharedSuggestionProvider.suggest(ids, b);
    };

    /**
     * Uses the player's profile name, or the source's text name when no player issued the command,
     * such as the console.
     */
    private static String by(CommandSourceStack src) {
        return src.getEntity() instanceof ServerPlayer p
                ? p.getGameProfile().getName() : src.getTextName();
    }

    private static int list(CommandSourceStack src) {
        MutableComponent m = Component.literal("=== Caisse Prestige (" + SuperKeyConfig.prestigePrice()
                        + " ♦, " + (SuperKeyConfig.prestigeEnabled() ? "ouverte" : "fermee") + ") ===")
                .withStyle(SuperKeyService.style().withBold(true));
        // Shows the base odds, not odds tailored to any one player's ownership.
        PremiumCatalog.Odds o = PremiumCatalog.baseOdds();
        for (PremiumCatalog.Line l : o.lines()) {
            m.append(Component.literal("\n  " + l.entry().target() + "  " + l.entry().name()
                            + " (" + l.entry().rarity().displayName() + ", " + CrateOdds.pct(l.chance())
                            + ")")
                    .withStyle(ChatFormatting.GRAY));
        }
        src.sendSuccess(() -> m, false);
        return 1;
    }

    private static int view(CommandSourceStack src, String who) {
        SuperKeyService.Target t = SuperKeyService.resolve(src.getServer(), who);
        RanksDatabase db = Ranks.getDatabase();
        // loadOffline lets staff inspect players who are not connected.
        PlayerRankData d = t == null || db == null ? null : db.loadOffline(t.id());
        if (d == null) {
            src.sendFailure(Component.literal("[Prestige] Joueur inconnu ou sans profil : " + who));
            return 0;
        }
        Predicate<PremiumCatalog.Entry> own = owned(d);
        MutableComponent m = Component.literal("=== Caisse Prestige : " + t.name() + " ===")
                .withStyle(SuperKeyService.style().withBold(true));
        for (PremiumCatalog.Entry e : PremiumCatalog.entries()) {
            m.append(Component.literal("\n  " + (own.test(e) ? "✔ " : "· ") + e.name() + " (" + e.id() + ")")
                    .withStyle(own.test(e) ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
        // Points to the ledger command, since this view shows ownership only, not history.
        m.append(Component.literal("\n  Journal : /rank admin superclef voir " + t.name())
                .withStyle(ChatFormatting.GRAY));
        src.sendSuccess(() -> m, false);
        return 1;
    }

    /** Don / retrait staff, journalise AVANT l'application. */
    private static int adminChange(CommandSourceStack src, String who, String entryId,
                                   String reasonArg, boolean give) {
        MinecraftServer server = src.getServer();
        RanksDatabase db = Ranks.getDatabase();
        // Validation runs in a fixed order: entry, reason, player, ownership. Only after all of
        // them pass is the ledger written, then the change applied and saved.
        PremiumCatalog.Entry entry = PremiumCatalog.resolve(entryId);
        if (entry == null) {
            src.sendFailure(Component.literal("[Prestige] Entree inconnue : " + entryId
                    + " (/rank admin prestige liste)"));
            return 0;
        }
        // Pas de don/retrait sans raison.
        String reason = reasonArg == null ? "" : reasonArg.trim();
        // The reason is trimmed first. For example, "  ab  " becomes "ab", length 2, and is
        // refused; anything over 200 characters is truncated.
        if (reason.length() < 3) {
            src.sendFailure(Component.literal("[Prestige] Indique une raison (ticket, transaction...)."));
            return 0;
        }
        if (reason.length() > 200) reason = reason.substring(0, 200);

        SuperKeyService.Target t = SuperKeyService.resolve(server, who);
        PlayerRankData d = t == null || db == null ? null : db.loadOffline(t.id());
        if (d == null) {
            src.sendFailure(Component.literal("[Prestige] Joueur inconnu ou sans profil : " + who));
            return 0;
        }
        boolean has = owned(d).test(entry);
        // Giving something already owned, or removing something not owned, is refused before any
        // ledger write.
        if (give == has) {
            src.sendFailure(Component.literal("[Prestige] " + t.name()
                    + (give ? " possede deja " : " n'a pas ") + entry.name() + "."));
            return 0;
        }
        JsonObject e = new JsonObject();
        e.addProperty("op", give ? "prestige_grant" : "prestige_remove");
        e.addProperty("player", t.name());
        e.addProperty("uuid", t.id().toString());
        e.addProperty("entry", entry.id());
        e.addProperty("reason", reason);
        e.addProperty("by", by(src));
        // On a failed append the method returns before applying anything, so the profile is
        // unchanged.
        if (!SuperKeyService.ledger(server).append(e)) {
            src.sendFailure(Component.literal("[Prestige] Journal indisponible : rien fait."));
            return 0;
        }
        String why = reason;
        // A grant goes through PremiumGuard with the staff name and reason as context; a removal
        // is applied directly.
        boolean ok = give ? PremiumGuard.grant("admin " + by(src) + " : " + why,
                () -> grantEntry(d, entry)) : removeEntry(d, entry);
        // db cannot be null here, because a non-null d requires it.
        db.savePlayerData(d);
        Ranks.LOGGER.info("[prestige] {} {} {} for {} ({}) by {}: {}", give ? "GRANT" : "REMOVE",
                entry.id(), ok ? "done" : "no change", t.name(), t.id(), by(src), why);
        // Offline players get no sync or message; they read the saved data on their next login.
        if (t.online() != null) {
            ServerPlayer p = t.online();
            syncAfter(p, d, entry);
            tell(p, give ? "Le staff t'ajoute " + entry.name() + " (Caisse Prestige)."
                            : entry.name() + " retire par le staff : " + why,
                    give ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.RED);
        }
        // The success line goes to other operators as well, even when nothing changed; the return
        // value is 1 only when something did.
        src.sendSuccess(() -> Component.literal("[Prestige] " + entry.name()
                        + (give ? " donne a " : " retire a ") + t.name() + " (journalise).")
                .withStyle(ChatFormatting.GREEN), true);
        return ok ? 1 : 0;
    }

    /**
     * Every player message gets the bold diamond prefix in the Super key style.
     */
    private static void tell(ServerPlayer p, String text, ChatFormatting color) {
        p.sendSystemMessage(Component.literal("♦ ")
                .withStyle(SuperKeyService.style().withBold(true))
                .append(Component.literal(text).withStyle(color)));
    }
}
