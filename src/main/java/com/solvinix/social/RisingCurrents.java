package com.solvinix.social;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.AerodromeRegistry;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.CurrentSize;
import com.solvinix.events.TravelGradient;
import com.solvinix.network.RisingCurrentsPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Courants ascendants : {@code /rank admin courant} (aerodromes), colonnes des panoramas, cycle de
 * vie partage avec {@link SkyService}, protection contre l'impact en vol a portee d'un courant, et
 * liste envoyee aux clients.
 *
 * <p>Source de verite des colonnes : {@link #columns()}.
 */
@EventBusSubscriber(modid = "ranks")
public final class RisingCurrents {

    private RisingCurrents() {}

    /** Fin : aucun courant ascendant, jamais. Les aerodromes y sont aussi impossibles a poser (voir {@link #add}). */
    private static final String END = "minecraft:the_end";

    /** Sondage des panoramas et des zones d'air, environ chaque seconde (20 ticks). */
    private static final int BELVEDERE_POLL_TICKS = 20;

    /** Portee horizontale du mot-cle « proche » (en blocs). */
    private static final double NEAREST_MAX = 64.0;

    /** Colonnes actuellement actives (source de verite cote serveur). */
    private static List<RisingCurrentsPacket.Column> columns = List.of();

    /**
     * Instantane du registre des panoramas passe par {@link #rebuild} et de sa version :
     * {@link #onServerTick} ne refait rien tant que ni le registre ni une zone d'air n'ont change.
     */
    private static BelvedereRegistry seenBelvederes = null;
    private static int seenBelvedereVersion = -1;

    private static int pollCounter = 0;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        // The registry is loaded and installed before `rebuild` so existing aerodromes are placed
        // in the first column list.
        AerodromeRegistry reg = new AerodromeRegistry();
        reg.init(e.getServer().getWorldPath(LevelResource.ROOT));
        AerodromeRegistry.setInstance(reg);
        seenBelvederes = null;
        seenBelvedereVersion = -1;
        // Sky zones are cleared before the first rebuild so they are recreated from the new
        // columns only.
        SkyService.clear();
        rebuild();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        AerodromeRegistry reg = AerodromeRegistry.get();
        // Saved before the instance is dropped. After this, `get()` returns null and the commands
        // return 0.
        if (reg != null) reg.save();
        AerodromeRegistry.setInstance(null);
        // Emptied so the damage handler and `hasBelvedereColumn` find no column once the server is
        // stopping.
        columns = List.of();
        seenBelvederes = null;
        BelvedereCurrents.clearCaches();
        SkyService.clear();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // A joining player needs the full current state, because the tick only pushes when
            // something changed.
            PacketDistributor.sendToPlayer(p, packet());
        }
    }

    /**
     * Cadenced to {@link #BELVEDERE_POLL_TICKS}. Rebuilds the columns when the sky zones changed or
     * the belvedere registry was replaced or bumped its version, and pushes a full packet to every
     * player only when the result actually differs.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // Runs on every 20th tick: ticks 1 to 19 return here, and the 20th resets the counter and
        // polls.
        if (++pollCounter < BELVEDERE_POLL_TICKS) return;
        pollCounter = 0;
        BelvedereCurrents.tickAuto(e.getServer());

        // Vrai si les zones d'air ont change : il faut alors reconstruire meme sans edition du registre.
        boolean sky = SkyService.tick(e.getServer());

        BelvedereRegistry belv = BelvedereRegistry.get();
        int v = (belv != null) ? belv.version() : -1;
        // Skip only when nothing moved. `==` catches a replaced registry instance, and the version
        // catches in-place edits of the same one.
        if (!sky && belv == seenBelvederes && v == seenBelvedereVersion) return;

        if (rebuild()) {
            PacketDistributor.sendToAllPlayers(packet());
        }
    }

    /** Reconstruit tout de suite et pousse a tous les joueurs si la liste a change. */
    static void refresh() {
        if (rebuild()) {
            PacketDistributor.sendToAllPlayers(packet());
        }
    }

    /** Liste des colonnes courantes (source de verite cote serveur). */
    static List<RisingCurrentsPacket.Column> columns() {
        return columns;
    }

    /** Vrai si le panorama a actuellement une colonne active. */
    static boolean hasBelvedereColumn(Belvedere b) {
        String id = TravelGradient.columnId(b.id);
        for (RisingCurrentsPacket.Column c : columns) {
            if (c.id().equals(id)) return true;
        }
        return false;
    }

    /**
     * Reconstruit les colonnes et les zones d'air, puis pousse le tout a tout le monde, que la liste
     * ait change ou non.
     */
    public static void resync(MinecraftServer server) {
        // Unlike `refresh`, this pushes even when nothing changed.
        if (server == null) return;
        rebuild();
        PacketDistributor.sendToAllPlayers(packet());
    }

    /**
     * End (ou dimension inconnue) : toujours exclue. Sinon exclue si l'elytre y garde ses boosts
     * (liste de la config). Sans config : jamais exclue.
     */
    public static boolean excludedDim(String dim) {
        // A null dimension is treated like the End. Without a config, only the End is excluded.
        if (dim == null || END.equals(dim)) return true;
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.getElytraBoostAllowedDimensions().contains(dim);
    }

    /** Reconstruit {@link #columns} (source de verite) — appele apres toute edition. Vrai si la liste a change. */
    private static boolean rebuild() {
        // The snapshot is recorded on every rebuild, including command-triggered ones, so the next
        // poll does not rebuild again for the same state.
        BelvedereRegistry belv = BelvedereRegistry.get();
        seenBelvederes = belv;
        seenBelvedereVersion = (belv != null) ? belv.version() : -1;
        RanksConfig cfg = Ranks.getConfig();

        List<RisingCurrentsPacket.Column> out = new ArrayList<>();
        // With currents disabled or no config, the list stays empty but still goes through the
        // compare and sky rebuild, so switching currents off clears existing columns for everyone.
        if (cfg != null && cfg.isRisingCurrentsEnabled()) {
            double spacing = cfg.getRisingCurrentMinSpacing();
            CurrentSize defaults = cfg.getRisingCurrentDefaultSize();

            AerodromeRegistry aero = AerodromeRegistry.get();
            if (aero != null) {
                // Placement order decides conflicts: `place` rejects any column too close to one
                // already in `out`. Aerodromes therefore always win over panoramas.
                for (AerodromeRegistry.Aerodrome a : aero.all()) {
                    // Un aerodrome sans taille propre prend la {@link CurrentSize} par defaut de la
                    // config : editer la config change tous les courants par defaut d'un coup.
                    place(out, "a:" + a.name, a.dim, a.x, a.y, a.z, a.sizeOr(defaults), spacing);
                }
            }

            if (belv != null && cfg.isRisingCurrentBelvederes()) {
                List<Belvedere> list = new ArrayList<>();
                for (Belvedere b : belv.all()) {
                    // Only validated panoramas whose current is not switched off get a column.
                    if (b.status == Belvedere.Status.VALIDATED && !b.currentOff) {
                        list.add(b);
                    }
                }
                // Ordre stable : le plus ancien passe en premier et garde sa place en cas de collision.
                list.sort(Comparator.comparingLong((Belvedere b) -> b.createdAt)
                        .thenComparing(b -> b.id));
                for (Belvedere b : list) {
                    var size = BelvedereCurrents.effectiveSize(b);
                    // AUTO and MANUAL use the stored current position. UNSET falls back to the
                    // panorama's own position with y floored to a whole block.
                    switch (b.currentMode) {
                        case AUTO, MANUAL -> place(out, TravelGradient.columnId(b.id), b.dim,
                                b.currentX, b.currentY, b.currentZ, size, spacing);
                        case UNSET -> place(out, TravelGradient.columnId(b.id), b.dim,
                                b.x, Math.floor(b.y), b.z, size, spacing);
                    }
                }
            }
        }
        // Cap of 512 columns. Aerodromes are placed first, then panoramas oldest first, so the cut
        // drops the newest panoramas. `subList` is only a view; the `copyOf` below makes the
        // immutable list that gets stored.
        if (out.size() > 512) {
            out = out.subList(0, 512);
        }
        List<RisingCurrentsPacket.Column> next = List.copyOf(out);
        boolean changed = !next.equals(columns);
        // Columns are swapped in before the sky zones are rebuilt from them. The return below uses
        // a non-short-circuit `|`, so `SkyService.rebuild` runs even when the column list is
        // unchanged, and a change in either one reports true.
        columns = next;

        // Les zones d'air suivent les colonnes (toujours reconstruites) ; vrai si l'une ou l'autre a change.
        return SkyService.rebuild(columns) | changed;
    }

    /** Valide les invariants (exclusion de dimension, finitude, collision) puis ajoute la colonne. */
    private static void place(List<RisingCurrentsPacket.Column> out, String id, String dim,
                              double x, double y, double z, CurrentSize size, double spacing) {
        // Non-finite coordinates are dropped. With a NaN, every distance comparison in `conflict`
        // is false, so the column would never collide with anything.
        if (excludedDim(dim) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        // Trop proche d'une colonne deja placee : ignoree.
        if (conflict(out, dim, x, z, size.radius(), spacing) != null) return;
        out.add(new RisingCurrentsPacket.Column(id, dim, x, y, z, size));
    }

    /**
     * Ecart minimal entre deux colonnes de rayons donnes : l'espacement configure, mais jamais moins
     * que la somme des rayons + 4 blocs. Applique a la liste serveur comme aux commandes.
     */
    static double minGap(double ra, double rb, double spacing) {
        // Example: spacing 20 with radii 6 and 10 gives max(20, 20) = 20. Radii 10 and 10 give
        // max(20, 24) = 24.
        return Math.max(spacing, ra + rb + 4.0);
    }

    /** Premiere colonne de la meme dimension a moins de l'ecart minimal de (x,z), ou null. */
    static RisingCurrentsPacket.Column conflict(List<RisingCurrentsPacket.Column> list, String dim,
                                                double x, double z, double r, double spacing) {
        for (RisingCurrentsPacket.Column c : list) {
            if (!c.dim().equals(dim)) continue;
            double dx = c.x() - x, dz = c.z() - z;
            double gap = minGap(r, c.radius(), spacing);
            // Squared distances avoid a `sqrt`. The test is strict, so two columns exactly at the
            // minimum gap are both kept.
            if (dx * dx + dz * dz < gap * gap) return c;
        }
        return null;
    }

    /** Paquet complet a envoyer au client (lecture de la config). */
    private static RisingCurrentsPacket packet() {
        RanksConfig cfg = Ranks.getConfig();
        if (cfg == null || !cfg.isRisingCurrentsEnabled()) {
            // A disabled packet carries an empty list and none of the sky fields. The radius,
            // height and push values here are fixed.
            return new RisingCurrentsPacket(false, 6f, 60f, 0f, List.of());
        }
        return new RisingCurrentsPacket(true,
                (float) cfg.getRisingCurrentRadius(),
                (float) cfg.getRisingCurrentHeight(),
                (float) cfg.getRisingCurrentPush(),
                columns,
                SkyService.enabled(), cfg.getSkyPeriodSlots(), SkyService.landings(), SkyService.blazons(),
                SkyService.links(), SkyService.rivals());
    }

    /** Libelle lisible d'une colonne pour les messages in-game. */
    static String label(RisingCurrentsPacket.Column c) {
        if (c.id().startsWith("a:")) {
            // Strips the "a:" prefix to show the aerodrome name.
            return "l'aerodrome " + c.id().substring(2);
        }
        BelvedereRegistry belv = BelvedereRegistry.get();
        if (belv != null && c.id().startsWith("b:")) {
            Belvedere b = TravelGradient.belvedereByColumn(c.id());
            if (b != null) {
                return "le panorama « " + b.name + " » (" + b.ownerName + ")";
            }
        }
        return "un panorama";
    }

    private static final SuggestionProvider<CommandSourceStack> SUGGEST_AERODROMES = (ctx, b) -> {
        List<String> names = new ArrayList<>();
        // The keyword is always offered first, even when no aerodrome exists.
        names.add("proche"); // mot-cle : l'aerodrome le plus proche du joueur qui tape
        AerodromeRegistry reg = AerodromeRegistry.get();
        if (reg != null) {
            for (AerodromeRegistry.Aerodrome a : reg.all()) names.add(a.name);
        }
        return SharedSuggestionProvider.suggest(names, b);
    };

    /** Rayon horizontal de protection autour d'une colonne : son rayon plus une marge qui grandit avec la poussee. */
    private static double wallGrace(RisingCurrentsPacket.Column c) {
        // Example: radius 6 and push 1 give 6 + 14 + 2 = 22 blocks. Radius 10 and push 5 (the
        // command maxima) give 10 + 70 + 2 = 82.
        return c.radius() + 14.0 * c.push() + 2.0;
    }

    /** Annule les degats d'impact en vol (FLY_INTO_WALL) d'un joueur a portee d'un courant. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!e.getSource().is(DamageTypes.FLY_INTO_WALL)) return;
        // Reads the field once, so the loop walks a single list even if a rebuild replaces
        // `columns` meanwhile. `rebuild` only ever assigns a new immutable list.
        List<RisingCurrentsPacket.Column> cols = columns;
        if (cols.isEmpty()) return;
        String dim = p.level().dimension().location().toString();
        for (RisingCurrentsPacket.Column c : cols) {
            if (!c.dim().equals(dim)) continue;
            double dx = c.x() - p.getX(), dz = c.z() - p.getZ();
            double g = wallGrace(c);
            // Inclusive here, unlike the strict test in `conflict`: a player exactly at the grace
            // radius is still protected.
            if (dx * dx + dz * dz <= g * g) {
                e.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("rank")
                .then(Commands.literal("admin").requires(src -> src.hasPermission(2))
                        .then(Commands.literal("courant")
                                .then(Commands.literal("ajouter")
                                        .executes(ctx -> add(ctx.getSource(), null, null))
                                        .then(Commands.argument("nom", StringArgumentType.word())
                                                .executes(ctx -> add(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "nom"), null))
                                                .then(sizeArgs(ctx -> add(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "nom"), sizeOf(ctx))))))
                                .then(Commands.literal("taille")
                                        .then(Commands.argument("nom", StringArgumentType.word())
                                                .suggests(SUGGEST_AERODROMES)
                                                .then(sizeArgs(ctx -> resize(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "nom"), sizeOf(ctx))))))
                                .then(Commands.literal("retirer")
                                        .then(Commands.argument("nom", StringArgumentType.word())
                                                .suggests(SUGGEST_AERODROMES)
                                                .executes(ctx -> remove(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "nom")))))
                                .then(Commands.literal("liste")
                                        .executes(ctx -> list(ctx.getSource()))))));
    }

    /** Arguments rayon / hauteur / force d'un courant, puis la commande a executer. */
    private static RequiredArgumentBuilder<CommandSourceStack, Double> sizeArgs(Command<CommandSourceStack> run) {
        // Brigadier rejects values outside 6–10, 16–64 and 0–5 before the command runs.
        return Commands.argument("rayon", DoubleArgumentType.doubleArg(6.0, 10.0))
                .then(Commands.argument("hauteur", DoubleArgumentType.doubleArg(16.0, 64.0))
                        .then(Commands.argument("force", DoubleArgumentType.doubleArg(0.0, 5.0))
                                .executes(run)));
    }

    private static CurrentSize sizeOf(CommandContext<CommandSourceStack> ctx) {
        return CurrentSize.of(DoubleArgumentType.getDouble(ctx, "rayon"),
                DoubleArgumentType.getDouble(ctx, "hauteur"),
                DoubleArgumentType.getDouble(ctx, "force"));
    }

    /** Aerodrome designe par son nom, ou le plus proche du joueur pour « proche ». Null (message envoye) sinon. */
    private static AerodromeRegistry.Aerodrome target(CommandSourceStack src, AerodromeRegistry reg, String name) {
        if (name.equalsIgnoreCase("proche")) {
            ServerPlayer p = src.getPlayer();
            if (p == null) {
                src.sendFailure(Component.literal("« proche » : a lancer en jeu."));
                return null;
            }
            String dim = p.level().dimension().location().toString();
            AerodromeRegistry.Aerodrome target = null;
            // Starts at 64² = 4096, so only aerodromes in the same dimension strictly closer than
            // 64 blocks horizontally qualify. On a tie, the first one in `reg.all()` order wins.
            double best = NEAREST_MAX * NEAREST_MAX;
            for (AerodromeRegistry.Aerodrome a : reg.all()) {
                if (!a.dim.equals(dim)) continue;
                double dx = a.x - p.getX(), dz = a.z - p.getZ();
                double d2 = dx * dx + dz * dz;
                if (d2 < best) {
                    best = d2;
                    target = a;
                }
            }
            if (target == null) {
                // The 64 in this message matches `NEAREST_MAX`.
                src.sendFailure(Component.literal("Aucun aerodrome a moins de 64 blocs."));
            }
            return target;
        }
        AerodromeRegistry.Aerodrome target = reg.get(name);
        if (target == null) {
            src.sendFailure(Component.literal("Aucun aerodrome « " + name
                    + " » (voir /rank admin courant liste)."));
        }
        return target;
    }

    /** Colonnes actuelles plus tous les aerodromes (meme inactifs), sauf la colonne {@code skip}. */
    private static List<RisingCurrentsPacket.Column> withAerodromes(AerodromeRegistry reg, RanksConfig cfg, String skip) {
        // Every stored aerodrome is added, including ones with no active column (config off,
        // excluded dimension, lost a conflict). Commands are therefore checked against all of
        // them. An active aerodrome appears twice, which only matters in that the first match is
        // the one reported. `skip` is removed from both sources so a resize does not collide with
        // itself.
        List<RisingCurrentsPacket.Column> all = new ArrayList<>();
        for (RisingCurrentsPacket.Column c : columns) {
            if (!c.id().equals(skip)) all.add(c);
        }
        CurrentSize defaults = cfg.getRisingCurrentDefaultSize();
        for (AerodromeRegistry.Aerodrome a : reg.all()) {
            String id = "a:" + a.name;
            if (!id.equals(skip)) {
                all.add(new RisingCurrentsPacket.Column(id, a.dim, a.x, a.y, a.z, a.sizeOr(defaults)));
            }
        }
        return all;
    }

    private static int resize(CommandSourceStack src, String name, CurrentSize size) {
        AerodromeRegistry reg = AerodromeRegistry.get();
        RanksConfig cfg = Ranks.getConfig();
        if (reg == null || cfg == null) return 0;
        AerodromeRegistry.Aerodrome a = target(src, reg, name);
        if (a == null) return 0;

        double spacing = cfg.getRisingCurrentMinSpacing();
        // The aerodrome's own column is skipped so its current position never counts as a
        // conflict.
        RisingCurrentsPacket.Column near = conflict(withAerodromes(reg, cfg, "a:" + a.name), a.dim, a.x, a.z,
                size.radius(), spacing);
        if (near != null) {
            double dist = Math.sqrt((near.x() - a.x) * (near.x() - a.x) + (near.z() - a.z) * (near.z() - a.z));
            src.sendFailure(Component.literal("Trop large ici : le courant de " + label(near) + " est a "
                    + (int) dist + " blocs (minimum "
                    + (int) Math.ceil(minGap(size.radius(), near.radius(), spacing)) + " avec ce rayon)."));
            return 0;
        }
        // After the registry change, the columns are rebuilt and pushed to everyone
        // unconditionally.
        reg.replace(a.withSize(size));
        rebuild();
        PacketDistributor.sendToAllPlayers(packet());
        Ranks.LOGGER.info("[courant] {} resized aerodrome '{}': r{} h{} p{}",
                src.getTextName(), a.name, size.radius(), size.height(), size.push());
        src.sendSuccess(() -> Component.literal("Aerodrome « " + a.name + " » : " + size.describe() + ".")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int add(CommandSourceStack src, String rawName, CurrentSize chosen) {
        ServerPlayer p = src.getPlayer();
        AerodromeRegistry reg = AerodromeRegistry.get();
        RanksConfig cfg = Ranks.getConfig();
        if (p == null || reg == null || cfg == null) {
            src.sendFailure(Component.literal("A lancer en jeu, par un joueur."));
            return 0;
        }
        String dim = p.level().dimension().location().toString();
        if (excludedDim(dim)) {
            src.sendFailure(Component.literal("Pas de courant ascendant dans cette dimension (End / dimensions ou l'elytre garde ses boosts)."));
            return 0;
        }
        String name;
        if (rawName == null) {
            // Premier nom automatique libre.
            int n = reg.size() + 1;
            while (reg.get("aerodrome_" + n) != null) n++;
            name = "aerodrome_" + n;
        } else {
            name = AerodromeRegistry.sanitize(rawName);
            if (name.isEmpty()) {
                src.sendFailure(Component.literal("Nom invalide (lettres, chiffres, - et _)."));
                return 0;
            }
        }
        // Checked after sanitizing and case-insensitively, because `target` treats any casing of
        // "proche" as the keyword. An aerodrome with that name could never be targeted by name.
        if (name.equalsIgnoreCase("proche")) {
            src.sendFailure(Component.literal("« proche » est reserve (retirer proche) : choisis un autre nom."));
            return 0;
        }
        if (reg.get(name) != null) {
            src.sendFailure(Component.literal("Un aerodrome s'appelle deja « " + name + " »."));
            return 0;
        }
        if (reg.size() >= 256) {
            src.sendFailure(Component.literal("Trop d'aerodromes (256 max) : retires-en un d'abord."));
            return 0;
        }
        // Snaps to the block centre: x = 12.7 gives 12.5, and x = -3.2 gives floor -4 + 0.5 =
        // -3.5.
        double x = Math.floor(p.getX()) + 0.5;
        double z = Math.floor(p.getZ()) + 0.5;
        double spacing = cfg.getRisingCurrentMinSpacing();
        // `size` is used only for the spacing check. The aerodrome stores `chosen`, which may be
        // null, so it keeps following the config default size.
        CurrentSize size = chosen != null ? chosen : cfg.getRisingCurrentDefaultSize();
        RisingCurrentsPacket.Column near = conflict(withAerodromes(reg, cfg, null), dim, x, z, size.radius(), spacing);
        if (near != null) {
            double dist = Math.sqrt((near.x() - x) * (near.x() - x) + (near.z() - z) * (near.z() - z));
            src.sendFailure(Component.literal("Trop proche du courant de " + label(near) + " : " + (int) dist
                    + " blocs (minimum " + (int) Math.ceil(minGap(size.radius(), near.radius(), spacing))
                    + "). Eloigne-toi un peu."));
            return 0;
        }
        // Ground height is only computed once the spacing check has passed.
        double y = groundY(p.serverLevel(), p.blockPosition());
        AerodromeRegistry.Aerodrome a = new AerodromeRegistry.Aerodrome(name, dim, x, y, z,
                p.getGameProfile().getName(), System.currentTimeMillis(), chosen);
        if (!reg.add(a)) {
            src.sendFailure(Component.literal("Impossible d'ajouter l'aerodrome."));
            return 0;
        }
        rebuild();
        PacketDistributor.sendToAllPlayers(packet());
        Ranks.LOGGER.info("[courant] {} added aerodrome '{}' at {} {} {} {}",
                a.createdBy, name, dim, (int) x, (int) y, (int) z);
        // The aerodrome is stored even with currents off. It just gets no column until they are
        // enabled.
        String warn = cfg.isRisingCurrentsEnabled() ? ""
                : " (courants desactives dans la config : risingCurrentsEnabled)";
        src.sendSuccess(() -> Component.literal("Aerodrome « " + name + " » pose en " + (int) x + " "
                + (int) y + " " + (int) z + " : " + size.describe()
                + (chosen == null ? " (defauts de la config)" : "") + "." + warn)
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** Premier bloc libre au-dessus d'un sol solide sous {@code from} (au plus 256 blocs plus bas), sinon {@code from}. */
    static double groundY(ServerLevel level, BlockPos from) {
        BlockPos.MutableBlockPos m = from.mutable();
        // Scans at most 256 blocks down and never below the world's minimum build height. The
        // starting block itself is tested, so a player standing inside a solid collision shape
        // gets that block's y + 1.
        int min = Math.max(level.getMinBuildHeight(), from.getY() - 256);
        for (int y = from.getY(); y >= min; y--) {
            m.setY(y);
            if (!level.getBlockState(m).getCollisionShape(level, m).isEmpty()) return y + 1;
        }
        return from.getY();
    }

    private static int remove(CommandSourceStack src, String name) {
        AerodromeRegistry reg = AerodromeRegistry.get();
        if (reg == null) return 0;
        AerodromeRegistry.Aerodrome target = target(src, reg, name);
        if (target == null) return 0;
        // Removes by the resolved name, so "proche" deletes the nearest aerodrome.
        reg.remove(target.name);
        rebuild();
        PacketDistributor.sendToAllPlayers(packet());
        String removed = target.name;
        Ranks.LOGGER.info("[courant] {} removed aerodrome '{}'", src.getTextName(), removed);
        src.sendSuccess(() -> Component.literal("Aerodrome « " + removed + " » retire.")
                .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    private static int list(CommandSourceStack src) {
        AerodromeRegistry reg = AerodromeRegistry.get();
        RanksConfig cfg = Ranks.getConfig();
        if (reg == null || cfg == null) return 0;
        List<AerodromeRegistry.Aerodrome> all = reg.all();
        int belvCount = 0;
        for (RisingCurrentsPacket.Column c : columns) {
            if (c.id().startsWith("b:")) belvCount++;
        }
        String state = cfg.isRisingCurrentsEnabled() ? "actifs" : "DESACTIVES (risingCurrentsEnabled)";
        // `belvCount` is mutated above, and the lambda needs an effectively final copy.
        int bc = belvCount;
        src.sendSuccess(() -> Component.literal("Courants ascendants " + state + " : " + all.size()
                + " aerodrome(s), " + bc + " panorama(s) avec courant.").withStyle(ChatFormatting.GOLD), false);
        for (AerodromeRegistry.Aerodrome a : all) {
            boolean active = false;
            for (RisingCurrentsPacket.Column c : columns) {
                if (c.id().equals("a:" + a.name)) {
                    active = true;
                    break;
                }
            }
            // Checks in order: active, excluded dimension, then config enabled (reported as too
            // close) or off.
            String why = active ? ""
                    : excludedDim(a.dim) ? " [dimension exclue]"
                    : cfg.isRisingCurrentsEnabled() ? " [trop proche d'un autre]" : " [off]";
            String line = " - " + a.name + " : " + a.dim + " " + (int) a.x + " " + (int) a.y + " " + (int) a.z
                    + " \u00b7 " + a.sizeOr(cfg.getRisingCurrentDefaultSize()).describe()
                    + (a.size == null ? " (defauts)" : "") + " (par " + a.createdBy + ")" + why;
            ChatFormatting style = active ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY;
            src.sendSuccess(() -> Component.literal(line).withStyle(style), false);
        }
        // The command result is the number of stored aerodromes.
        return all.size();
    }
}
