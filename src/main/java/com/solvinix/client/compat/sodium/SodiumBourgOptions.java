/*
 * Sodium calls registerConfigLate, and page() builds three option groups: display, tier caps and
 * performance. Each option binds a setter that writes quietly into RanksClientConfig and a getter
 * that reads the value back, clamped or snapped to the control's range. Every option shares one
 * storage handler, which saves the client file and then invalidates TownTiers. count and dist
 * build sliders where 0 means follow the preset; their label then shows the value TownTiers
 * resolves for a fixed index.
 */
package com.solvinix.client.compat.sodium;

import com.solvinix.Ranks;
import com.solvinix.client.town.TownTiers;
import com.solvinix.config.RanksClientConfig;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigEntryPointForge;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.IntegerOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * La page « Village vivant » des options Sodium : l'interrupteur du
 * bourg, le PRESET de qualite (budget de figurants et distance de rendu
 * d'un coup) et les reglages detailles pour l'ajustement fin. Ecrit
 * directement dans RanksClientConfig (source de verite).
 */
@ConfigEntryPointForge("ranks")
public final class SodiumBourgOptions implements ConfigEntryPoint {

    /** Presets de densité : chacun choisit le budget de figurants ET la
     *  distance de rendu (voir {@link TownTiers}). */
    public enum Preset { AUTO, BAS, MOYEN, NORMAL, ULTRA }

    /**
     * Indexed by Preset ordinal in the element name provider, so order and length must match the
     * enum; a preset added without a name would throw ArrayIndexOutOfBoundsException when its
     * label is drawn.
     */
    private static final String[] PRESET_NAMES = {
        "Auto (moyen)", "Bas", "Moyen", "Normal", "Ultra" };

    /**
     * The page is fully built before registerOwnModOptions is called, so a throw anywhere inside
     * page() registers nothing for this mod.
     */
    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // Aucune exception ne doit remonter : si la page ne se construit pas,
        // elle n'est pas ajoutee et les reglages restent dans le fichier de config.
        OptionPageBuilder page;
        try {
            page = page(builder);
        } catch (Throwable chargeurIncompatible) {
            Ranks.LOGGER.warn("[Ranks] Sodium options page not built, the bourg keeps its config file only",
                chargeurIncompatible);
            return;
        }
        builder.registerOwnModOptions().addPage(page);
    }

    /**
     * Every option id lives in the ranks namespace; ResourceLocation rejects paths with invalid
     * characters by throwing, which registerConfigLate would then catch.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("ranks", path);
    }

    /**
     * Literal components are not translated, so every label and tooltip on this page shows the
     * same text in any game language.
     */
    private static Component lit(String text) {
        return Component.literal(text);
    }

    /**
     * The single persist handler is passed to every option, including those built in count and
     * dist, so any applied change saves the whole client file and invalidates TownTiers.
     */
    private static OptionPageBuilder page(ConfigBuilder builder) {
        // Persistance : sauvegarde du fichier client, puis les paliers du
        // village sont recalcules.
        StorageEventHandler persist = () -> {
            RanksClientConfig.saveClient();
            TownTiers.invalidate();
        };
        // Boolean options store through setQuiet and read through the config getters. The preset
        // is stored as its ordinal, and the getter clamps the stored int to 0..4 before indexing
        // values(): a file value of 7 shows as ULTRA and -2 as AUTO. The literal 4 must stay equal
        // to the last ordinal.
        OptionGroupBuilder general = builder.createOptionGroup().setName(lit("Affichage"))
            .addOption(builder.createBooleanOption(id("bourg_show_figures"))
                .setName(lit("Figurants des villages"))
                .setTooltip(lit("Afficher les habitants des bannieres de village. "
                    + "Masques, ils restent simules par le serveur."))
                .setImpact(OptionImpact.MEDIUM)
                .setDefaultValue(true)
                .setBinding(value -> RanksClientConfig.setQuiet(RanksClientConfig.BOURG_SHOW, value),
                    RanksClientConfig::bourgShow)
                .setStorageHandler(persist))
            .addOption(builder.createEnumOption(id("bourg_preset"), Preset.class)
                .setName(lit("Qualite des figurants"))
                .setTooltip(lit("Auto : moyen par defaut, suit la qualite des effets Ranks, "
                    + "la distance de rendu et la distance des entites. "
                    + "Bas 150 figurants / 64 blocs, Moyen 250 / 80, Normal 400 / 96, "
                    + "Ultra 511 / 128. Pres : detail complet ; plus loin : version "
                    + "simplifiee ; au loin : silhouettes."))
                .setImpact(OptionImpact.HIGH)
                .setDefaultValue(Preset.AUTO)
                .setElementNameProvider(p -> lit(PRESET_NAMES[p.ordinal()]))
                .setBinding(value -> RanksClientConfig.setBourgPreset(value.ordinal()),
                    () -> SodiumBourgOptions.Preset.values()[
                        Math.max(0, Math.min(4, RanksClientConfig.bourgPreset()))])
                .setStorageHandler(persist))
            .addOption(builder.createBooleanOption(id("bourg_scenes"))
                .setName(lit("Scenes animees"))
                .setTooltip(lit("Scenes entre habitants jouees avec les gestes "
                    + "(desactive : poses simples, memes places et bulles)."))
                .setImpact(OptionImpact.LOW)
                .setDefaultValue(true)
                .setBinding(value -> RanksClientConfig.setQuiet(RanksClientConfig.BOURG_SCENES, value),
                    RanksClientConfig::bourgScenes)
                .setStorageHandler(persist))
            .addOption(builder.createBooleanOption(id("bourg_aviators"))
                .setName(lit("Aviateurs"))
                .setTooltip(lit("Voyageurs en elytres de toile qui montent les courants "
                    + "ascendants et font escale aux panoramas (les memes pour tous "
                    + "les joueurs). Desactive : le ciel reste vide pour vous."))
                .setImpact(OptionImpact.LOW)
                .setDefaultValue(true)
                .setBinding(value -> RanksClientConfig.setQuiet(RanksClientConfig.BOURG_AVIATORS, value),
                    RanksClientConfig::bourgAviators)
                .setStorageHandler(persist));

        // The sixth count/dist argument is the fixed index 0 to 5 passed to TownTiers.resolved for
        // the Auto label. Each maximum here is a whole multiple of its step (500/10, 200/4, 64/2,
        // 400/10, 128/4, 160/8), so snap never reaches its fallback branch for these sliders.
        OptionGroupBuilder caps = builder.createOptionGroup()
            .setName(lit("Paliers (0 = suivre la qualite)"))
            .addOption(count(builder, persist,
                "bourg_figures_max", RanksClientConfig.BOURG_FIGURES_MAX, 500, 10, 0,
                "Figurants dessines", "Nombre total de figurants dessines, tous paliers "
                    + "(les plus proches d'abord)."))
            .addOption(count(builder, persist,
                "bourg_full_count", RanksClientConfig.BOURG_FULL_COUNT, 200, 4, 1,
                "Detail complet : nombre", "Figurants les plus proches dessines en "
                    + "detail complet (accessoires, chapeaux, etiquettes, bulles)."))
            .addOption(dist(builder, persist,
                "bourg_full_distance", RanksClientConfig.BOURG_FULL_DISTANCE, 64, 2, 2,
                "Detail complet : distance", "Distance maximale du detail complet."))
            .addOption(count(builder, persist,
                "bourg_simple_count", RanksClientConfig.BOURG_SIMPLE_COUNT, 400, 10, 3,
                "Simplifie : nombre", "Figurants suivants dessines en version "
                    + "simplifiee (marche et tete, sans accessoire)."))
            .addOption(dist(builder, persist,
                "bourg_simple_distance", RanksClientConfig.BOURG_SIMPLE_DISTANCE, 128, 4, 4,
                "Simplifie : distance", "Distance maximale de la version simplifiee."))
            .addOption(dist(builder, persist,
                "bourg_far_distance", RanksClientConfig.BOURG_FAR_DISTANCE, 160, 8, 5,
                "Silhouettes : distance", "Distance maximale des silhouettes "
                    + "(au moins 32 blocs, jamais au-dela de la distance de rendu)."));
        // Checked once per page build. When the mod is absent, the follow option below is disabled
        // and its tooltip changes, but its binding and stored value stay in place.
        boolean createTickController = ModList.get()
            .isLoaded("createtickcontroller");
        // The compose-per-frame getter reads the value with a default of 4 and clamps it to the
        // slider's 1..16 range, so a stored 0 shows as 1 and 20 as 16.
        OptionGroupBuilder perf = builder.createOptionGroup().setName(lit("Performance"))
            .addOption(builder.createIntegerOption(id("bourg_compose_per_frame"))
                .setName(lit("Tenues par image"))
                .setTooltip(lit("Nouvelles tenues preparees par image (les plus "
                    + "proches d'abord). Plus haut : la foule s'habille plus vite en "
                    + "arrivant, au prix de petits pics."))
                .setImpact(OptionImpact.LOW)
                .setDefaultValue(4)
                .setRange(1, 16, 1)
                .setValueFormatter(v -> lit(Integer.toString(v)))
                .setBinding(value -> RanksClientConfig.setQuiet(RanksClientConfig.BOURG_COMPOSE_PER_FRAME, value),
                    () -> Math.max(1, Math.min(16, RanksClientConfig.intOf(
                        RanksClientConfig.BOURG_COMPOSE_PER_FRAME, 4))))
                .setStorageHandler(persist))
            .addOption(builder.createBooleanOption(id("bourg_follow_tick_controller"))
                .setName(lit("Suivre Create Tick Controller"))
                .setTooltip(lit(createTickController
                    ? "Reprend les distances de tick client de Create Tick Controller "
                        + "(lecture seule) pour alleger la mise a jour des figurants "
                        + "lointains."
                    : "Create Tick Controller n'est pas installe : les figurants gardent "
                        + "leurs propres distances."))
                .setImpact(OptionImpact.LOW)
                .setEnabled(createTickController)
                .setDefaultValue(true)
                .setBinding(value -> RanksClientConfig.setQuiet(RanksClientConfig.BOURG_FOLLOW_CTC, value),
                    RanksClientConfig::bourgFollowCtc)
                .setStorageHandler(persist));

        // The groups appear on the page in the order they are added: display, caps, performance.
        return builder.createOptionPage().setName(lit("Village vivant"))
            .addOptionGroup(general).addOptionGroup(caps).addOptionGroup(perf);
    }

    /** Curseur de nombre : 0 = suivre la qualite, la valeur effective de
     *  son palier ({@code resolved}) est alors affichee. */
    private static IntegerOptionBuilder count(ConfigBuilder builder, StorageEventHandler persist,
            String name, ModConfigSpec.IntValue spec, int max, int step, int resolved,
            String title, String tooltip) {
        // Count sliders are marked HIGH impact. The formatter calls TownTiers.resolved each time
        // it formats 0, so the Auto label follows the current preset; the getter snaps the stored
        // value, which defaults to 0, to the slider grid.
        return builder.createIntegerOption(id(name))
            .setName(lit(title))
            .setTooltip(lit(tooltip + " 0 = suivre la qualite choisie."))
            .setImpact(OptionImpact.HIGH)
            .setDefaultValue(0)
            .setRange(0, max, step)
            .setValueFormatter(v -> v == 0
                ? lit("Auto (" + TownTiers.resolved(resolved) + ")")
                : lit(Integer.toString(v)))
            .setBinding(value -> RanksClientConfig.setQuiet(spec, value),
                () -> snap(RanksClientConfig.intOf(spec, 0), max, step))
            .setStorageHandler(persist);
    }

    /** Curseur de distance (blocs), 0 = suivre la qualite. */
    private static IntegerOptionBuilder dist(ConfigBuilder builder, StorageEventHandler persist,
            String name, ModConfigSpec.IntValue spec, int max, int step, int resolved,
            String title, String tooltip) {
        // Same as count except for MEDIUM impact and the blocks suffix on both the Auto and the
        // explicit label.
        return builder.createIntegerOption(id(name))
            .setName(lit(title))
            .setTooltip(lit(tooltip + " 0 = suivre la qualite choisie."))
            .setImpact(OptionImpact.MEDIUM)
            .setDefaultValue(0)
            .setRange(0, max, step)
            .setValueFormatter(v -> v == 0
                ? lit("Auto (" + TownTiers.resolved(resolved) + " blocs)")
                : lit((v) + " blocs"))
            .setBinding(value -> RanksClientConfig.setQuiet(spec, value),
                () -> snap(RanksClientConfig.intOf(spec, 0), max, step))
            .setStorageHandler(persist);
    }

    /** Colle à la graduation du curseur, bornée à [0, max]. */
    private static int snap(int value, int max, int step) {
        // Clamps first, so negative or oversized values from the file cannot land outside [0,
        // max].
        int clamped = Math.max(0, Math.min(max, value));
        // Rounds to the nearest multiple of step, halves going up: 67 with step 10 gives
        // round(6.7) = 7, so 70.
        int snapped = Math.round(clamped / (float) step) * step;
        // Rounding up can pass max only when max is not a multiple of step: max 65, step 10, value
        // 65 gives 70, so this falls back to 65 / 10 * 10 = 60.
        return snapped > max ? max / step * step : snapped;
    }
}
