package com.solvinix.roles;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Titles;
import com.solvinix.events.ritual.GazetteService;
import com.solvinix.moderation.VanishService;
import com.solvinix.onboarding.OnboardingIo;
import com.solvinix.persona.PersonaCatalog;
import com.solvinix.persona.PersonaService;
import com.solvinix.social.AddressHash;
import com.solvinix.social.RestLantern;
import com.solvinix.town.Bourg;
import com.solvinix.town.TownLetters;
import com.solvinix.town.TownRep;
import com.solvinix.tracking.AfkDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Orchestrateur des metiers : credite les services rendus a des beneficiaires
 * distincts, pose les paliers dans la Persona, gere les deux titres affiches,
 * l'appel du crieur au village et les lignes de la Gazette.
 */
@EventBusSubscriber(modid = "ranks")
public final class RoleService {

    private RoleService() {}

    /** Serveur actif — null entre deux mondes. */
    @Nullable
    static MinecraftServer server;

    public static final String AUBERGISTE = "aubergiste";
    public static final String MARCHAND = "marchand";
    public static final String GARDE = "garde";
    public static final String ARPENTEUR = "arpenteur";
    public static final String MENESTREL = "menestrel";
    public static final String FACTEUR = "facteur";
    public static final String PARRAIN = "parrain";
    public static final String JUGE = "juge";

    /** Plafond quotidien de reputation gagnee par les metiers. */
    static final int REP_CAP = 5;

    private static final int SAVE_TICKS = 600;
    private static final int SYNC_TICKS = 6000;
    private static final int CRIER_TICKS = 200;
    /** Un habitant au titre acquis est annonce au plus toutes les dix minutes. */
    private static final long CRIER_EVERY_MS = 10 * 60_000L;
    /** Un village n'annonce qu'une fois par heure. */
    private static final long CRIER_VILLAGE_MS = 60 * 60_000L;

    /** Couleur du repos du soir. */
    private static final int REST = 0xFFB24A;

    // ===================== Cycle serveur =====================

    /** Plafond de taille des tables du crieur. */
    private static final int MAX_CRIER_KEYS = 2048;

    // Crieur : horodatages purs (jamais persistes, jamais exposes).
    private static final Map<UUID, Long> CRIER_LAST = new HashMap<>();
    private static final Map<Integer, Long> CRIER_VILLAGE = new HashMap<>();

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        server = e.getServer();
        RoleStore.load(OnboardingIo.file(e.getServer(), "roles.json"));
        // Reels tisseurs de Persona/Gazette : avant eux, "toujours deverrouille".
        PersonaService.roleShown = RoleService::isShown;
        GazetteService.roleLines = RoleService::gazetteLines;
        Ranks.LOGGER.info("[roles] {} role records loaded", RoleStore.PLAYERS.size());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        RoleStore.close();
        RoleShows.clear();
        RoleEscort.clear();
        RoleGuide.clear();
        CRIER_LAST.clear();
        CRIER_VILLAGE.clear();
        // Au repos, tout role est affiche : la grammaire existante.
        PersonaService.roleShown = (u, r) -> true;
        GazetteService.roleLines = null;
        server = null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // Ticks between a stop and the next start do nothing.
        if (server == null) return;
        int t = e.getServer().getTickCount();
        // Once per second at 20 ticks per second.
        if (t % 20 == 0) {
            long now = System.currentTimeMillis();
            RoleShows.second(e.getServer(), now);
            RoleGuide.second(e.getServer(), now);
        }
        // Offsets 7, 11 and 13 keep the crier pass (every 10 s), sync (every 5 min) and save
        // (every 30 s) off the same tick as each other and as the per-second work.
        if (t % CRIER_TICKS == 7) crierPass(e.getServer());
        if (t % SYNC_TICKS == 11) {
            // Rattrapage periodique des compteurs derives.
            for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) syncCounters(p);
        }
        if (t % SAVE_TICKS == 13) RoleStore.save();
    }

    /** Login : remet les paliers dans la Persona + proposition des 2 metiers si besoin. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // LOW priority runs this after the normal-priority login handlers.
        if (!(e.getEntity() instanceof ServerPlayer p) || server == null) return;
        RoleStore.PRoles r = RoleStore.peek(p.getUUID());
        // Read before syncCounters, because syncCounters can reach recognise(). If that sets a new
        // pending role, recognise() already sends the choice. Reading this flag later would send
        // it a second time.
        boolean waiting = r != null && !r.pending.isEmpty();
        if (r != null) {
            // Tiers live in the store and are pushed back into the Persona at each login.
            for (Map.Entry<String, Integer> entry : r.tiers.entrySet()) {
                PersonaService.setRoleTier(p.getUUID(), entry.getKey(), entry.getValue());
            }
        }
        syncCounters(p);
        // Un choix de titres en attente est presente a l'arrivee.
        if (waiting) RoleCommands.sendChoice(p, r);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        UUID u = e.getEntity().getUUID();
        RoleShows.forget(u);
        RoleGuide.forget(u);
        // Village stamps are kept at logout so a village's hourly limit outlasts the player.
        CRIER_LAST.remove(u);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        RoleCommands.register(e.getDispatcher());
    }

    // ===================== Helpers purs =====================

    /** Unite affichee de chaque progression. */
    static String unit(String role) {
        return switch (role) {
            case AUBERGISTE -> "clients differents";
            case MARCHAND -> "visiteurs differents";
            case GARDE -> "porteurs escortes";
            case ARPENTEUR -> "voyageurs guides";
            case MENESTREL -> "spectateurs differents";
            case FACTEUR -> "lettres remises";
            case PARRAIN -> "filleuls revenus a J7";
            case JUGE -> "validations justes";
            default -> "beneficiaires differents";
        };
    }

    /** Paliers deja atteints pour {@code count}, selon {@link PersonaCatalog#ROLE_TIER_STEPS}. */
    static int tierFor(int count) {
        int t = 0;
        for (int step : PersonaCatalog.ROLE_TIER_STEPS) if (count >= step) t++;
        return t;
    }

    /** Prochain seuil a franchir, -1 si la chaine est complete. */
    static int nextStep(int count) {
        // Assumes ROLE_TIER_STEPS is ascending. tierFor counts steps regardless of order, but this
        // returns the first larger step in array order. With steps 1, 5 and 10, a count of 7 gives
        // tier 2 and next step 10.
        for (int step : PersonaCatalog.ROLE_TIER_STEPS) if (count < step) return step;
        return -1;
    }

    // ===================== Cœur de la reconnaissance =====================

    /** Pseudo du fournisseur, pour la Gazette et le crieur. */
    static String nameOf(ServerPlayer p) {
        return p.getGameProfile().getName();
    }

    /**
     * Garde de toutes les reconnaissances : deux joueurs reels et distincts,
     * vivants, hors spectateur, hors vanish, actifs, et pas a la meme adresse.
     */
    static boolean eligible(ServerPlayer provider, ServerPlayer ben) {
        // Rejects the same player whether given as the same object or as two objects with one
        // UUID.
        if (provider == null || ben == null || provider == ben
                || provider.getUUID().equals(ben.getUUID())) return false;
        // Les joueurs factices ne comptent pas.
        if (provider instanceof FakePlayer
                || ben instanceof FakePlayer) return false;
        if (provider.isSpectator() || ben.isSpectator()
                || !provider.isAlive() || !ben.isAlive()) return false;
        if (VanishService.isVanished(provider) || VanishService.isVanished(ben)) return false;
        AfkDetector afk = Ranks.getAfkDetector();
        // Without an AFK detector, no one is eligible.
        if (afk == null || !afk.isActive(provider) || !afk.isActive(ben)) return false;
        // Meme adresse : pas de service entre deux comptes.
        return !AddressHash.same(provider, ben);
    }

    /** Credit du Marchand par un visiteur, sans repos du soir. */
    public static boolean creditMarchand(ServerPlayer m, ServerPlayer visitor) {
        // The Marchand never grants the evening rest.
        if (server == null || m == null || visitor == null || m == visitor) return false;
        return credit(m, visitor, MARCHAND, false);
    }

    // ===================== Credit + attribution =====================

    /**
     * Porte d'un credit de metier. Le refus reste silencieux : pas de toast
     * d'echec.
     */
    static boolean credit(ServerPlayer provider, ServerPlayer ben, String role, boolean evening) {
        // An unknown role id is refused before any check.
        if (PersonaCatalog.role(role) == null || !eligible(provider, ben)) return false;

        // Only a pair accepted by RoleStore.takePair goes further. A refused pair gets no log
        // entry, no reputation, no flame and no card. Eligibility is checked first, so an
        // ineligible pair never reaches takePair.
        if (!RoleStore.takePair(provider.getUUID(), ben.getUUID())) return false;

        RoleStore.PRoles r = RoleStore.of(provider.getUUID());
        boolean fresh = newBeneficiary(r, role, ben);
        // Journal lu par la Gazette pour designer les meilleurs du metier.
        RoleStore.log(role, provider.getUUID(), nameOf(provider), System.currentTimeMillis());
        int rep = providerRep(provider);
        if (evening) eveningRest(ben, provider, role);

        int n = r.count(role);
        int before = r.tiers.getOrDefault(role, 0);
        if (fresh) checkTier(provider, role, n);
        // Sans nouveau palier : carte de progression.
        if (r.tiers.getOrDefault(role, 0) == before) {
            progressCard(provider, role, n, fresh, rep);
        }
        return true;
    }

    /** Enregistre le beneficiaire s'il est neuf : true si c'etait un client neuf du metier. */
    private static boolean newBeneficiary(RoleStore.PRoles r, String role, ServerPlayer ben) {
        LinkedHashSet<UUID> set = r.served.computeIfAbsent(role, k -> new LinkedHashSet<>());
        // After 512 distinct beneficiaries in a role, nobody counts as fresh any more.
        if (set.contains(ben.getUUID()) || set.size() >= 512) return false;
        // Un foyer deja servi ne compte plus comme nouveau client du metier.
        String h = AddressHash.noteHash(ben);
        LinkedHashSet<String> homes = r.households.computeIfAbsent(role, k -> new LinkedHashSet<>());
        // With no household hash, only the UUID check applies. Once 512 households are stored,
        // every hashed beneficiary is refused.
        if (h != null && (homes.contains(h) || homes.size() >= 512)) return false;
        // UUID and household are recorded together, and only after both checks pass.
        set.add(ben.getUUID());
        if (h != null) homes.add(h);
        RoleStore.markDirty();
        return true;
    }

    /** Reputation de ville (+1 au fournisseur), dans la limite du plafond quotidien. */
    private static int providerRep(ServerPlayer p) {
        RoleStore.rollDay();
        int got = RoleStore.REP_TODAY.getOrDefault(p.getUUID(), 0);
        // The cap is checked against the stored total before granting. With 4 already earned, one
        // more grant reaches 5, and every later call that day returns 0.
        if (got >= REP_CAP) return 0;
        int granted = TownRep.grantQuiet(p, 1).granted();
        if (granted > 0) {
            RoleStore.REP_TODAY.put(p.getUUID(), got + granted);
            RoleStore.markDirty();
        }
        return granted;
    }

    /** Flamme de repos du soir, au plus une par beneficiaire et par jour. */
    static boolean eveningRest(ServerPlayer ben, ServerPlayer by, String role) {
        RoleStore.rollDay();
        // After 8192 flames in a day, no one else receives one.
        if (RoleStore.EVENING_TODAY.contains(ben.getUUID())
                || RoleStore.EVENING_TODAY.size() >= 8192) return false;
        // A refused flame is not recorded, so the same beneficiary can still get one later that
        // day.
        if (!RestLantern.addFlame(ben)) return false;
        RoleStore.EVENING_TODAY.add(ben.getUUID());
        RoleStore.markDirty();
        PersonaCatalog.Role def = PersonaCatalog.role(role);
        // With no role definition, the toast says "service".
        String what = def != null ? def.tierName(1) : "service";
        RanksPopups.toast(ben, RanksPopups.glyphIcon("\uD83C\uDFEE", REST),
                Component.literal("Repos du soir \u00B7 +1 flamme")
                        .withStyle(st -> st.withColor(REST)),
                Component.literal("Offert par " + nameOf(by) + " (" + what + ")"), REST);
        return true;
    }

    // ===================== Feedback socle =====================

    /** Carte de progression vers le prochain seuil, avec la reputation gagnee. */
    private static void progressCard(ServerPlayer p, String role, int n, boolean fresh, int rep) {
        PersonaCatalog.Role def = PersonaCatalog.role(role);
        if (def == null) return;
        int next = nextStep(n);
        String count = next > 0 ? n + "/" + next + " " + unit(role) : n + " " + unit(role);
        String line = fresh ? count : "Habitue \u00B7 " + count;
        // A repeat credit with no tier yet still shows the tier 1 name.
        int tier = Math.max(1, RoleStore.of(p.getUUID()).tiers.getOrDefault(role, 0));
        String title = def.tierName(tier) + (rep > 0 ? " \u00B7 +" + rep + " rep" : "");
        RanksPopups.Toast t = RanksPopups.Toast.of(RanksPopups.glyphIcon(def.glyph(), def.color()),
                Component.literal(title).withStyle(st -> st.withColor(def.color())),
                Component.literal(line), def.color()).ticks(80);
        // The bar is the share of the next step, for example 3/5 gives 0.6. A complete chain shows
        // no bar.
        RanksPopups.toast(p, next > 0 ? t.progress(Math.min(1f, n / (float) next)) : t);
    }

    /** Palier atteint : enregistre, pose dans la Persona, annonce. */
    static void checkTier(ServerPlayer p, String role, int count) {
        int tier = tierFor(count);
        RoleStore.PRoles r = RoleStore.of(p.getUUID());
        int had = r.tiers.getOrDefault(role, 0);
        // Tiers only rise. A derived counter that drops keeps the tier already earned.
        if (tier <= had) return;
        r.tiers.put(role, tier);
        RoleStore.markDirty();
        PersonaService.setRoleTier(p.getUUID(), role, tier);
        boolean shown = recognise(p, r, role);
        tierPopup(p, role, tier, count, shown);
    }

    /** Deux titres maximum affiches : accueillir, ou proposer un choix. */
    private static boolean recognise(ServerPlayer p, RoleStore.PRoles r, String role) {
        if (r.shown.contains(role)) {
            PersonaService.titleChanged(p.getUUID()); // progression d'un metier deja choisi
            return true;
        }
        if (r.shown.size() < 2) {
            r.shown.add(role);
            RoleStore.markDirty();
            PersonaService.titleChanged(p.getUUID());
            return true;
        }
        // Only one role can wait. A newer tier in an unshown role replaces the earlier pending
        // one.
        r.pending = role;
        RoleStore.markDirty();
        RoleCommands.sendChoice(p, r);
        return false;
    }

    private static void tierPopup(ServerPlayer p, String role, int tier, int count, boolean shown) {
        PersonaCatalog.Role def = PersonaCatalog.role(role);
        if (def == null) return;
        String line = count + " " + unit(role)
                + (shown ? " \u00B7 titre debloque" : " \u00B7 /rank metiers : choisis 2");
        RanksPopups.toast(p, RanksPopups.Toast.of(RanksPopups.glyphIcon(def.glyph(), def.color()),
                        Component.literal("Tu es maintenant " + def.tierName(tier))
                                .withStyle(st -> st.withColor(def.color())),
                        Component.literal(line), def.color())
                .ticks(160).summary());
        p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS,
                0.6f, tier >= 3 ? 1.2f : 1.0f);
    }

    // ===================== API Persona / Profile / Gazette =====================

    /** Testeur de Persona : joueur sans enregistrement = tout affiche. */
    static boolean isShown(UUID uuid, String role) {
        RoleStore.PRoles r = RoleStore.peek(uuid);
        // A player with no record shows every role.
        return r == null || r.shown.contains(role);
    }

    /**
     * Ecrit le choix des titres publics. {@code second == null} n'en garde qu'un.
     * Les paliers acquis ne changent pas, seule la liste affichee change.
     *
     * @return null si accepte, sinon le motif
     */
    @Nullable
    static String choose(ServerPlayer p, String first, @Nullable String second) {
        RoleStore.PRoles r = RoleStore.of(p.getUUID());
        List<String> want = new ArrayList<>(2);
        for (String id : (second == null ? new String[]{first} : new String[]{first, second})) {
            if (PersonaCatalog.role(id) == null) return "Metier inconnu : " + id;
            if (r.tiers.getOrDefault(id, 0) < 1) {
                return "Metier pas encore reconnu : " + PersonaCatalog.role(id).tierName(1);
            }
            // Choosing the same role twice keeps a single entry, which leaves a slot for the
            // pending role.
            if (!want.contains(id)) want.add(id);
        }
        // Every id is validated before shown is cleared, so a rejected choice leaves the displayed
        // titles unchanged.
        r.shown.clear();
        r.shown.addAll(want);
        // Le metier en attente prend une place restee libre.
        if (!r.pending.isEmpty() && !r.shown.contains(r.pending)
                && r.shown.size() < 2) r.shown.add(r.pending);
        r.pending = "";
        RoleStore.markDirty();
        PersonaService.titleChanged(p.getUUID());
        return null;
    }

    // ===================== Compteurs derives + traces sobres =====================

    /** Rattrape les compteurs derives : lettres remises, filleuls J7, validations justes. */
    static void syncCounters(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        // Without a database record, no derived counter is synced.
        if (d == null) return;
        syncCounter(p, FACTEUR, TownLetters.delivered(p.getUUID()));
        // No mentorship counts as zero godchildren.
        syncCounter(p, PARRAIN, d.getMentorship() != null ? d.getMentorship().j7Godchildren.size() : 0);
        syncCounter(p, JUGE, d.getValidationsAccepted());
    }

    /**
     * Aligne un compteur derive : journalise la hausse (bornee) pour la Gazette
     * et verifie le palier. Un compteur nul ne cree pas d'enregistrement.
     */
    public static void syncCounter(ServerPlayer p, String role, int count) {
        if (p == null || server == null || count < 0) return;
        // A zero count only peeks, so no record is created for a player with nothing to catch up
        // on.
        RoleStore.PRoles r = count == 0 ? RoleStore.peek(p.getUUID()) : RoleStore.of(p.getUUID());
        if (r == null) return; // aucun enregistrement : rien a rattraper
        Integer known = r.known.get(role);
        // The first sync for a role only records a baseline and logs nothing. Earlier history
        // therefore never floods the Gazette. A drop in count only updates the stored value.
        if (known == null || count != known) {
            if (known != null && count > known) {
                long now = System.currentTimeMillis();
                // At most five log entries per sync. For example, known 2 and count 10 logs five
                // entries, not eight.
                for (int i = 0; i < Math.min(5, count - known); i++) {
                    RoleStore.log(role, p.getUUID(), nameOf(p), now);
                }
            }
            r.known.put(role, count);
            RoleStore.markDirty();
        }
        // Runs on every sync, even when the count is unchanged. checkTier returns early when the
        // tier is not higher.
        checkTier(p, role, count);
    }

    // ===================== Appel du Crieur =====================

    /**
     * Titre annonce par le crieur : le titre choisi s'il est un metier affiche
     * et atteint, sinon le plus haut palier parmi les metiers affiches.
     */
    @Nullable
    static String calledTitle(UUID uuid) {
        RoleStore.PRoles r = RoleStore.peek(uuid);
        if (r == null || r.shown.isEmpty()) return null;
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(uuid) : null;
        Titles.TitleDef t = d != null ? Titles.byId(d.getSelectedTitle()) : null;
        // The selected title is used only if its role is displayed and its tier has been reached.
        if (t != null && t.isRole() && r.shown.contains(t.roleId())
                && r.tiers.getOrDefault(t.roleId(), 0) >= t.roleTier()) {
            return t.displayName();
        }
        String best = null;
        int bestTier = 0;
        for (String id : r.shown) {
            int tier = r.tiers.getOrDefault(id, 0);
            PersonaCatalog.Role def = PersonaCatalog.role(id);
            // Strict comparison: on equal tiers the first role in shown order wins, and roles at
            // tier 0 are skipped.
            if (def != null && tier > bestTier) { bestTier = tier; best = def.tierName(tier); }
        }
        return best;
    }

    /**
     * Patrouille du Crieur : un joueur actif au titre acquis est annonce dans
     * le village ou il se trouve, avec un delai par joueur et par village.
     */
    private static void crierPass(MinecraftServer s) {
        long now = System.currentTimeMillis();
        AfkDetector afk = Ranks.getAfkDetector();
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            Long last = CRIER_LAST.get(p.getUUID());
            // The per-player delay is checked first. The village is stamped only when a call
            // actually happens.
            if (last != null && now - last < CRIER_EVERY_MS) continue;
            if (afk == null || !afk.isActive(p)) continue;
            if (!PersonaService.acceptsScenes(p.getUUID())) continue;
            if (VanishService.isVanished(p)) continue;
            String title = calledTitle(p.getUUID());
            if (title == null) continue;
            Bourg village = RolePlaces.villageAt(p);
            if (village == null) continue;
            Long v = CRIER_VILLAGE.get(village.id);
            if (v != null && now - v < CRIER_VILLAGE_MS) continue;
            // Tables bornees : au-dela du plafond, on les vide.
            if (CRIER_VILLAGE.size() >= MAX_CRIER_KEYS) CRIER_VILLAGE.clear();
            if (CRIER_LAST.size() >= MAX_CRIER_KEYS) CRIER_LAST.clear();
            CRIER_VILLAGE.put(village.id, now);
            CRIER_LAST.put(p.getUUID(), now);
            TownLetters.crierCall(village, "Voici " + nameOf(p) + ", " + title + " !");
        }
    }

    // ===================== La Gazette honore chaque metier vivant =====================

    /**
     * Une ligne par metier credite sur la periode [from, to) : le fournisseur
     * le plus credite et son nombre de services.
     */
    static List<String> gazetteLines(long from, long to) {
        List<String> out = new ArrayList<>();
        Map<UUID, Integer> counts = new HashMap<>();
        // Shared across roles, but only read for the best provider of the current role, whose
        // latest logged name wins.
        Map<UUID, String> names = new HashMap<>();
        for (PersonaCatalog.Role role : PersonaCatalog.ROLES) {
            counts.clear();
            for (RoleStore.Credit c : RoleStore.LOG) {
                // Half-open window: a credit exactly at `to` belongs to the next period.
                if (c.at() < from || c.at() >= to || !c.role().equals(role.id())) continue;
                counts.merge(c.provider(), 1, Integer::sum);
                names.put(c.provider(), c.name());
            }
            UUID best = null;
            int n = 0;
            for (var en : counts.entrySet()) {
                // Strict comparison with HashMap order: on a tie, iteration order decides.
                if (en.getValue() > n) { n = en.getValue(); best = en.getKey(); }
            }
            if (best == null) continue;
            String name = names.getOrDefault(best, "?");
            // An empty name is shown as "?".
            out.add(role.tierName(1) + " : " + (name.isEmpty() ? "?" : name)
                    + " (" + n + " service" + (n > 1 ? "s" : "") + ")");
        }
        return out;
    }

}
