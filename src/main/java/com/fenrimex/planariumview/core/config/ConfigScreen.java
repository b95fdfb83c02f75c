package com.fenrimex.planariumview.core.config;

import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.integration.better_clouds.BetterCloudsCompat;
import com.fenrimex.planariumview.integration.simple_clouds.SimpleCloudsCompat;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.LabelOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.utils.OptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The YACL 3 config screen.
 *
 * <p>Each option binds directly to a {@code ModConfigSpec} value in {@link Config}. Changed options
 * are applied and written to disk as soon as they change ({@link #autoSave}), or all at once through
 * {@link #applyPending}; {@link #onClosed} rebuilds the open view if anything was saved.
 */
public final class ConfigScreen {
    /**
     * Every translation key in this screen is this prefix plus a suffix, so the trailing dot is
     * needed.
     */
    private static final String KEY = "planariumview.config.";

    /** Refresh slider ceiling, in minutes (the spec stores seconds). */
    private static final int MAX_REFRESH_MINUTES = 20;

    public static final int ROW_WIDTH = 320;

    /** Shortest block update interval in seconds; anything below it is stored as off. */
    private static final int MIN_BLOCK_UPDATE_SECONDS = 5;

    private ConfigScreen() {}

    // ======================================================================
    // Screen construction
    // ======================================================================

    public static Screen create(Screen parent) {
        // The presence flags below are read once per screen; the gating suppliers and the
        // integrations category use these snapshots.
        Minecraft mc = Minecraft.getInstance();
        // True only when a world is loaded and there is no integrated server, meaning a remote
        // server; on the title screen it is false.
        boolean serverSide = mc.level != null && mc.getSingleplayerServer() == null;
        boolean dsPresent = Config.DYNAMIC_SURROUNDINGS.present();
        boolean asPresent = Config.AMBIENT_SOUNDS_MOD.present();
        boolean ecPresent = Config.ENHANCED_CELESTIALS.present();
        boolean sablePresent = Config.SABLE.present();

        // Options that grey out behind the master toggle, each with its own extra condition.
        List<Gated> gated = new ArrayList<>();

        // Master toggle; its listener re-gates the dependent options.
        Option<Boolean> master = Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + "enabled"))
                .description(describe("enabled", onOff(Config.ENABLED.getDefault())))
                .binding(Config.ENABLED.getDefault(), Config.ENABLED::get, Config.ENABLED::set)
                .controller(o -> BooleanControllerBuilder.create(o).onOffFormatter().coloured(true))
                .listener((o, v) -> refreshGated(gated, v))
                .build();

        // A stepped slider over the lighting levels, stored as the enum.
        Config.Lighting[] lightingLevels = Config.Lighting.values();
        // The slider stores the ordinal. Its range already limits values to 0..length-1, and the
        // clamp keeps any out-of-range value from indexing past the array.
        Option<Integer> lighting = Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "lighting"))
                .description(describe("lighting", lightingLabel(Config.LIGHTING.getDefault())))
                .binding(Config.LIGHTING.getDefault().ordinal(),
                        () -> Config.LIGHTING.get().ordinal(),
                        v -> Config.LIGHTING.set(lightingLevels[Math.max(0, Math.min(lightingLevels.length - 1, v))]))
                .controller(o -> IntegerSliderControllerBuilder.create(o)
                        .range(0, lightingLevels.length - 1).step(1)
                        .formatValue(v -> lightingLabel(
                                lightingLevels[Math.max(0, Math.min(lightingLevels.length - 1, v))])))
                .build();

        Option<Boolean> biome = bool("biome", Config.BIOME_COLORS.getDefault(),
                Config.BIOME_COLORS::get, Config.BIOME_COLORS::set);
        Option<Boolean> weather = bool("weather", Config.WEATHER.getDefault(),
                Config.WEATHER::get, Config.WEATHER::set);

        Option<Boolean> sceneryAmbience = bool("scenery_ambience", Config.SCENERY_AMBIENCE.getDefault(),
                Config.SCENERY_AMBIENCE::get, Config.SCENERY_AMBIENCE::set);

        // Its tooltip names the vanilla Particles setting.
        Option<Boolean> sceneryParticles = bool("scenery_particles", Config.SCENERY_PARTICLES.getDefault(),
                Config.SCENERY_PARTICLES::get, Config.SCENERY_PARTICLES::set,
                Component.translatable("options.particles").withStyle(ChatFormatting.BOLD));

        // The notes below start empty and are filled by refreshDependents once outside_live exists.
        MutableComponent worldSoundsNote = Component.empty();
        // These notes and names are mutated in place after the options are built, so each instance
        // must be the same object held by the option's description or name and passed to
        // refreshDependents; a fresh component would leave the widget showing stale text.
        MutableComponent mobsNote = Component.empty();
        MutableComponent mobsName = Component.translatable(KEY + "outside_mobs");
        Option<Boolean> worldSounds = Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + "world_sounds"))
                .description(OptionDescription.of(
                        Component.translatable(KEY + "world_sounds.tooltip"),
                        Component.empty(),
                        Component.translatable(KEY + "default", onOff(Config.WORLD_SOUNDS.getDefault()))
                                .withStyle(ChatFormatting.GRAY),
                        worldSoundsNote))
                .binding(Config.WORLD_SOUNDS.getDefault(), Config.WORLD_SOUNDS::get, Config.WORLD_SOUNDS::set)
                .controller(o -> BooleanControllerBuilder.create(o).onOffFormatter().coloured(true))
                .build();

        // Live world entities toggle — a server-side setting, editable only in an open world
        // hosted by this client; greyed on a remote server and while no world is open.
        boolean worldOpen = Config.SERVER_SPEC.isLoaded();
        // This option is not in the gated list, so only the remote-server and closed-world checks
        // grey it, and the master toggle never does.
        Option<Boolean> outsideLive = Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + "outside_live"))
                .description(OptionDescription.of(
                        Component.translatable(KEY + "outside_live.tooltip"),
                        Component.empty(),
                        Component.translatable(KEY + "default",
                                        onOff(Config.OUTSIDE_LIVE.getDefault()))
                                .withStyle(ChatFormatting.GRAY),
                        Component.empty(),
                        Component.translatable(KEY + (serverSide ? "server_controlled"
                                        : worldOpen ? "world_setting" : "world_closed"))
                                .withStyle(ChatFormatting.YELLOW)))
                .binding(Config.OUTSIDE_LIVE.getDefault(),
                        // With no world open, show the shipped default instead of a stale file
                        // value, and write nothing.
                        () -> Config.SERVER_SPEC.isLoaded()
                                ? Config.OUTSIDE_LIVE.get() : Config.OUTSIDE_LIVE.getDefault(),
                        v -> { if (Config.SERVER_SPEC.isLoaded()) Config.OUTSIDE_LIVE.set(v); })
                .controller(o -> BooleanControllerBuilder.create(o).onOffFormatter().coloured(true))
                .available(!serverSide && worldOpen)
                .build();

        // Outside mobs — greyed and struck through while outside_live is off.
        Option<Integer> outsideMobs = Option.<Integer>createBuilder()
                .name(mobsName)
                .description(OptionDescription.of(
                        Component.translatable(KEY + "outside_mobs.tooltip"),
                        Component.empty(),
                        Component.translatable(KEY + "outside_mobs.warning", optionName("radius")),
                        Component.empty(),
                        Component.translatable(KEY + "default",
                                        mobLimitLabel(Config.OUTSIDE_MOBS.getDefault()))
                                .withStyle(ChatFormatting.GRAY),
                        mobsNote))
                .binding(Config.OUTSIDE_MOBS.getDefault(), Config.OUTSIDE_MOBS::get, Config.OUTSIDE_MOBS::set)
                .controller(o -> IntegerSliderControllerBuilder.create(o)
                        .range(0, 64).step(8)
                        .formatValue(v -> outsideLive.pendingValue()
                                ? mobLimitLabel(v)
                                : mobLimitLabel(v).copy().withStyle(ChatFormatting.GRAY)))
                .build();

        // Miniature view toggle — a server-side setting like outside_live.
        Option<Boolean> miniatureRunning = Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + "miniature_live"))
                .description(OptionDescription.of(
                        Component.translatable(KEY + "miniature_live.tooltip"),
                        Component.empty(),
                        Component.translatable(KEY + "default",
                                        onOff(Config.MINIATURE_LIVE.getDefault()))
                                .withStyle(ChatFormatting.GRAY),
                        Component.empty(),
                        Component.translatable(KEY + (serverSide ? "server_controlled"
                                        : worldOpen ? "world_setting" : "world_closed"))
                                .withStyle(ChatFormatting.YELLOW)))
                .binding(Config.MINIATURE_LIVE.getDefault(),
                        // Closed world → shipped default, and writes are gated the same way
                        // (see the outside_live binding).
                        () -> Config.SERVER_SPEC.isLoaded()
                                ? Config.MINIATURE_LIVE.get() : Config.MINIATURE_LIVE.getDefault(),
                        v -> { if (Config.SERVER_SPEC.isLoaded()) Config.MINIATURE_LIVE.set(v); })
                .controller(o -> BooleanControllerBuilder.create(o).onOffFormatter().coloured(true))
                .available(!serverSide && worldOpen)
                .build();

        // Miniature mobs — greyed and struck through while miniature_live is off, like outside_mobs.
        MutableComponent miniatureMobsName = Component.translatable(KEY + "miniature_mobs");
        MutableComponent miniatureMobsNote = Component.empty();
        // Its label greys from miniature_live's pending value, so it follows the toggle before
        // anything is applied.
        Option<Integer> miniatureMobs = Option.<Integer>createBuilder()
                .name(miniatureMobsName)
                .description(OptionDescription.of(
                        Component.translatable(KEY + "miniature_mobs.tooltip"),
                        Component.empty(),
                        Component.translatable(KEY + "default",
                                        mobLimitLabel(Config.MINIATURE_MOBS.getDefault()))
                                .withStyle(ChatFormatting.GRAY),
                        miniatureMobsNote))
                .binding(Config.MINIATURE_MOBS.getDefault(), Config.MINIATURE_MOBS::get, Config.MINIATURE_MOBS::set)
                .controller(o -> IntegerSliderControllerBuilder.create(o)
                        .range(0, 64).step(8)
                        .formatValue(v -> miniatureRunning.pendingValue()
                                ? mobLimitLabel(v)
                                : mobLimitLabel(v).copy().withStyle(ChatFormatting.GRAY)))
                .build();

        // Miniature live view — usable only while miniature_live is on and miniature_mobs is above 0;
        // otherwise its value shows as a grey "off".
        MutableComponent liveViewNote = Component.empty();
        MutableComponent liveViewName = Component.translatable(KEY + "miniature_live_view");
        // The shown value ignores the real setting while unusable: with miniature_live off or
        // miniature_mobs at 0 it always reads as a grey off, though the stored value is kept.
        Option<Boolean> miniatureLiveView = Option.<Boolean>createBuilder()
                .name(liveViewName)
                .description(OptionDescription.of(
                        Component.translatable(KEY + "miniature_live_view.tooltip"),
                        Component.empty(),
                        Component.translatable(KEY + "default",
                                        onOff(Config.MINIATURE_LIVE_VIEW.getDefault()))
                                .withStyle(ChatFormatting.GRAY),
                        liveViewNote))
                .binding(Config.MINIATURE_LIVE_VIEW.getDefault(),
                        Config.MINIATURE_LIVE_VIEW::get, Config.MINIATURE_LIVE_VIEW::set)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(false)
                        .formatValue(v -> miniatureRunning.pendingValue() && miniatureMobs.pendingValue() > 0
                                ? coloredOnOff(v) : greyOnOff(false)))
                .build();

        // Clouds — the tooltip names another installed clouds mod, if any.
        String cloudMod = SimpleCloudsCompat.installed() ? "Simple Clouds"
                : BetterCloudsCompat.active() ? "Better Clouds" : null;
        // Simple Clouds is checked first, so if both mods are present only Simple Clouds is named;
        // with neither, the plain tooltip is used.
        OptionDescription cloudDesc = cloudMod == null
                ? describe("clouds", onOff(Config.CLOUDS.getDefault()))
                : OptionDescription.of(
                Component.translatable(KEY + "clouds.tooltip"),
                Component.empty(),
                Component.translatable(KEY + "clouds.other_mod", cloudMod).withStyle(ChatFormatting.YELLOW),
                Component.empty(),
                Component.translatable(KEY + "default", onOff(Config.CLOUDS.getDefault()))
                        .withStyle(ChatFormatting.GRAY));
        Option<Boolean> clouds = Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + "clouds"))
                .description(cloudDesc)
                .binding(Config.CLOUDS.getDefault(), Config.CLOUDS::get, Config.CLOUDS::set)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(false).formatValue(ConfigScreen::coloredOnOff))
                .build();

        Option<Config.Fog> fog = Option.<Config.Fog>createBuilder()
                .name(Component.translatable(KEY + "fog"))
                .description(describe("fog", fogLabel(Config.FOG.getDefault()), optionName("radius")))
                .binding(Config.FOG.getDefault(), Config.FOG::get, Config.FOG::set)
                .controller(o -> EnumControllerBuilder.create(o).enumClass(Config.Fog.class).formatValue(ConfigScreen::fogLabel))
                .build();

        // Neighbour planariums — how many rings of neighbouring planariums to show (0 = off).
        Option<Integer> neighbors = Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "neighbors"))
                .description(describe("neighbors",
                        neighborsLabel(Config.NEIGHBOR_PLANARIUMS.getDefault()), optionName("radius")))
                .binding(Config.NEIGHBOR_PLANARIUMS.getDefault(),
                        Config.NEIGHBOR_PLANARIUMS::get, Config.NEIGHBOR_PLANARIUMS::set)
                .controller(o -> IntegerSliderControllerBuilder.create(o)
                        .range(0, 10).step(1).formatValue(ConfigScreen::neighborsLabel))
                .build();

        Option<Config.CaveFog> caveFog = Option.<Config.CaveFog>createBuilder()
                .name(Component.translatable(KEY + "cave_fog"))
                .description(describe("cave_fog", caveFogLabel(Config.CAVE_FOG.getDefault())))
                .binding(Config.CAVE_FOG.getDefault(), Config.CAVE_FOG::get, Config.CAVE_FOG::set)
                .controller(o -> EnumControllerBuilder.create(o).enumClass(Config.CaveFog.class).formatValue(ConfigScreen::caveFogLabel))
                .build();

        // Integration toggles — available and listed only when the matching mod is present.
        // The ambience tooltip names the scenery particles option.
        Option<Boolean> ambience = integration("ambience", Config.OUTSIDE_AMBIENCE.getDefault(),
                Config.OUTSIDE_AMBIENCE::get, Config.OUTSIDE_AMBIENCE::set, optionName("scenery_particles"));
        Option<Boolean> ambientSounds = integration("ambient_sounds", Config.AMBIENT_SOUNDS.getDefault(),
                Config.AMBIENT_SOUNDS::get, Config.AMBIENT_SOUNDS::set);
        Option<Boolean> lunar = integration("lunar_events", Config.LUNAR_EVENTS.getDefault(),
                Config.LUNAR_EVENTS::get, Config.LUNAR_EVENTS::set);
        // Sable sub-level views; only listed when Sable is installed.
        Option<Boolean> subLevels = integration("sub_levels", Config.SUB_LEVEL_VIEWS.getDefault(),
                Config.SUB_LEVEL_VIEWS::get, Config.SUB_LEVEL_VIEWS::set);

        // "Possible" state for every gated option; all of them dim behind the master toggle.
        // `possible` is read by refreshGated.
        gated.add(new Gated(lighting, () -> true));
        // Options with no extra condition only follow the master toggle.
        gated.add(new Gated(biome, () -> true));
        gated.add(new Gated(weather, () -> true));
        gated.add(new Gated(sceneryAmbience, () -> true));
        gated.add(new Gated(sceneryParticles, () -> true));
        gated.add(new Gated(worldSounds, () -> true));
        // The mob sliders follow their live toggle's pending value, so they grey as soon as it is
        // flipped off.
        gated.add(new Gated(outsideMobs, outsideLive::pendingValue));
        gated.add(new Gated(miniatureMobs, miniatureRunning::pendingValue));
        gated.add(new Gated(miniatureLiveView, () ->
                miniatureRunning.pendingValue() && miniatureMobs.pendingValue() > 0));
        gated.add(new Gated(clouds, () -> true));
        gated.add(new Gated(fog, () -> true));
        gated.add(new Gated(caveFog, () -> true));
        gated.add(new Gated(neighbors, () -> true));
        // The integration entries use the presence snapshots, so a missing mod keeps its toggle
        // greyed even with the master on.
        gated.add(new Gated(ambience, () -> dsPresent));
        gated.add(new Gated(ambientSounds, () -> asPresent));
        gated.add(new Gated(lunar, () -> ecPresent));
        gated.add(new Gated(subLevels, () -> sablePresent));
        // Must run after every Gated entry is added, or the later entries keep their built-in
        // availability. It reads the stored ENABLED value, which is also the master option's
        // initial pending value.
        refreshGated(gated, Config.ENABLED.get());

        // Re-derive the dependent notes whenever outside_live's pending value changes — also run
        // once here so the widgets start in the right state.
        Runnable refreshDependents = () -> refreshDependents(
                outsideLive.pendingValue(), worldSoundsNote, mobsNote, mobsName);
        // Run once before the screen is shown, so the notes and strikethrough match the stored
        // outside_live value from the first frame.
        refreshDependents.run();
        // Re-derive the miniature notes whenever miniature_live or miniature_mobs changes.
        Runnable refreshMiniatureDependents = () -> {
            // Both conditions come from pending values, so notes follow unsaved slider and toggle
            // changes.
            boolean running = miniatureRunning.pendingValue();
            boolean mobsOn = miniatureMobs.pendingValue() > 0;
            note(miniatureMobsNote, running ? null : optionOff("miniature_live"));
            strike(miniatureMobsName, !running);
            // The live-view note names the first step the player is missing.
            note(liveViewNote, !running
                    ? optionOff("miniature_live")
                    : mobsOn ? null : optionOff("miniature_mobs"));
            // With miniature_live on and miniature_mobs at 0, the live-view note names
            // miniature_mobs and its name is struck; with miniature_live off it names
            // miniature_live instead.
            strike(liveViewName, !running || !mobsOn);
        };
        // Same initial pass for the miniature notes.
        refreshMiniatureDependents.run();
        // These listeners are added before the autoSave listeners in the loop below.
        miniatureRunning.addListener((o, v) -> {
            // The possible suppliers read pending values, so the whole list is re-gated; master's
            // pending value keeps the master toggle's own state in effect.
            refreshGated(gated, master.pendingValue());
            refreshMiniatureDependents.run();
        });
        miniatureMobs.addListener((o, v) -> {
            refreshGated(gated, master.pendingValue());
            refreshMiniatureDependents.run();
        });
        // outside_live's change affects both the mob slider's availability and its notes, so both
        // refreshes run.
        outsideLive.addListener((o, v) -> {
            refreshGated(gated, master.pendingValue());
            refreshDependents.run();
        });

        // The range and update options below are server-controlled on a remote server, where
        // they are shown but not editable.
        Option<Integer> radius = Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "radius"))
                .description(describeServer("radius", Component.translatable(
                        KEY + "radius.value", Config.RADIUS.getDefault()), serverSide))
                .binding(Config.RADIUS.getDefault(), Config.RADIUS::get, Config.RADIUS::set)
                .controller(o -> IntegerSliderControllerBuilder.create(o)
                        .range(1, 32).step(1)
                        .formatValue(v -> Component.translatable(KEY + "radius.value", v)))
                .available(!serverSide)
                .build();

        // Far horizon radius in blocks; 0 hides it.
        Option<Integer> farRadius = Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "far_radius"))
                .description(describeServer("far_radius", farRadiusLabel(Config.FAR_RADIUS.getDefault()),
                        serverSide, optionName("radius")))
                .binding(Config.FAR_RADIUS.getDefault(), Config.FAR_RADIUS::get, Config.FAR_RADIUS::set)
                .controller(o -> IntegerSliderControllerBuilder.create(o)
                        .range(0, 96).step(4)
                        .formatValue(ConfigScreen::farRadiusLabel))
                .available(!serverSide)
                .build();

        // Block updates — interval in seconds; the slider's floor (below the minimum) stores 0, off.
        Option<Integer> blockUpdates = Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "block_updates"))
                .description(describeServer("block_updates",
                        blockUpdatesLabel(Config.BLOCK_UPDATE_SECONDS.getDefault()), serverSide,
                        optionName("radius"), optionName("refresh")))
                .binding(Config.BLOCK_UPDATE_SECONDS.getDefault(),
                        () -> blockUpdatesShown(Config.BLOCK_UPDATE_SECONDS.get()),
                        v -> Config.BLOCK_UPDATE_SECONDS.set(v < MIN_BLOCK_UPDATE_SECONDS ? 0 : v))
                .controller(o -> IntegerSliderControllerBuilder.create(o)
                        .range(4, 60).step(1)
                        .formatValue(v -> blockUpdatesLabel(v < MIN_BLOCK_UPDATE_SECONDS ? 0 : v)))
                .available(!serverSide)
                .build();

        // Refresh — whole minutes on the slider, stored as seconds; 0 is off.
        Option<Integer> refresh = Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "refresh"))
                .description(describeServer("refresh",
                        refreshLabel(toMinutes(Config.REFRESH_SECONDS.getDefault())), serverSide,
                        optionName("radius"), optionName("block_updates")))
                .binding(toMinutes(Config.REFRESH_SECONDS.getDefault()),
                        () -> toMinutes(Config.REFRESH_SECONDS.get()),
                        minutes -> Config.REFRESH_SECONDS.set(minutes * 60))
                .controller(o -> IntegerSliderControllerBuilder.create(o)
                        .range(0, MAX_REFRESH_MINUTES).step(1)
                        .formatValue(ConfigScreen::refreshLabel))
                .available(!serverSide)
                .build();

        // Every option is applied and saved as soon as it actually changes.
        dirty = false;
        // Only options in this list are saved on change; one left out waits for applyPending.
        // Labels are not options and are not listed.
        for (Option<?> option : List.of(master, lighting, radius, farRadius,
                biome, weather, sceneryAmbience, sceneryParticles, worldSounds, outsideLive, outsideMobs,
                miniatureMobs, miniatureRunning, miniatureLiveView, clouds, fog, blockUpdates, refresh,
                ambience, ambientSounds, lunar, subLevels, caveFog, neighbors)) {
            // Reset above because the flag is static and shared by every screen; each screen
            // starts clean.
            autoSave(option);
        }

        YetAnotherConfigLib.Builder builder = YetAnotherConfigLib.createBuilder()
                .title(Component.translatable(KEY + "title"))
                // General: what is shown and how far it reaches, plus the update cadence group.
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable(KEY + "section.general"))
                        .option(master)
                        .option(lighting)
                        .option(radius)
                        .option(farRadius)
                        .option(neighbors)
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable(KEY + "group.updates"))
                                .collapsed(false)
                                .option(blockUpdates)
                                .option(refresh)
                                .option(LabelOption.create(Component.translatable(KEY + "reenter")
                                        .withStyle(ChatFormatting.GRAY)))
                                .build())
                        .build())
                // Display: fog, effects and sounds.
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable(KEY + "section.display"))
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable(KEY + "group.fog"))
                                .collapsed(false)
                                .option(fog)
                                .option(caveFog)
                                .build())
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable(KEY + "group.effects"))
                                .collapsed(false)
                                .option(biome)
                                .option(weather)
                                .option(clouds)
                                .build())
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable(KEY + "group.sounds"))
                                .collapsed(false)
                                .option(sceneryParticles)
                                .option(sceneryAmbience)
                                .option(worldSounds)
                                .build())
                        .build())
                // Entities: the scenery view's and the miniature's living entities.
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable(KEY + "section.entities"))
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable(KEY + "group.scenery_entities"))
                                .collapsed(false)
                        	.option(outsideLive)
                        	.option(outsideMobs)
                        	.build())
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable(KEY + "group.miniature_entities"))
                                .collapsed(false)
                                .option(miniatureRunning)
                                .option(miniatureMobs)
                                .option(miniatureLiveView)
                                .build())
                        .build());

        // Integrations: only built when at least one integrated mod is present, listing just those.
        if (asPresent || dsPresent || ecPresent || sablePresent) {
            // Only installed mods are listed, in the order ambient sounds, ambience, lunar events,
            // sub-levels; the category is skipped if none are present.
            ConfigCategory.Builder integrations = ConfigCategory.createBuilder()
                    .name(Component.translatable(KEY + "section.integrations"));
            if (asPresent) integrations.option(ambientSounds);
            if (dsPresent) integrations.option(ambience);
            if (ecPresent) integrations.option(lunar);
            if (sablePresent) integrations.option(subLevels);
            builder.category(integrations.build());
        }

        // This save callback only writes the spec files; the dirty flag is set by autoSave and
        // applyPending.
        YetAnotherConfigLib config = builder
                .save(ConfigScreen::saveToDisk)
                .build();

        // Kept so isOurs and onClosed react only to the screen built last; an older screen's
        // config no longer matches.
        current = config;
        return config.generateScreen(parent);
    }

    /** The config built by the most recent {@link #create} call. */
    private static YetAnotherConfigLib current;

    /** Whether {@code config} is the one this class built most recently. */
    public static boolean isOurs(YetAnotherConfigLib config) {
        // Identity comparison: a different config instance, even one built the same way, is not
        // ours.
        return config != null && config == current;
    }

    /** Whether anything was saved since the screen opened — {@link #onClosed} rebuilds the view
     *  only then. */
    private static boolean dirty;

    /** Applies {@code option} and saves the spec files as soon as its value actually changes. */
    private static <T> void autoSave(Option<T> option) {
        // Each change writes all spec files at once, so a slider drag saves on every step that
        // applies.
        option.addListener((o, v) -> {
            // changed() filters listener calls where the pending value already equals the bound
            // value; a save and dirty flag happen only when applyValue reports the value was
            // applied.
            if (o.changed() && o.applyValue()) {
                saveToDisk();
                dirty = true;
            }
        });
    }

    /** Applies every changed option of our screen and saves once if any of them applied. */
    public static void applyPending(YetAnotherConfigLib config) {
        // A config from another screen, or from an older screen of ours, is left untouched.
        if (!isOurs(config)) return;
        // One-element array so the lambda can record a successful apply.
        boolean[] saved = { false };
        OptionUtils.forEachOptions(config, option -> {
            if (option.changed()) {
                // applyValue alone does not prove the value took, because some setters silently
                // ignore writes; the second changed() check catches those.
                if (option.applyValue()) saved[0] = true;
                // Drop a pending value that still did not apply.
                if (option.changed()) {
                    // For example, outside_live with no world open: its setter writes nothing, so
                    // the getter still returns the default and the option stays changed;
                    // forgetting resets it to the stored value.
                    option.forgetPendingValue();
                }
            }
        });
        // A single save after the loop, however many options applied.
        if (saved[0]) {
            saveToDisk();
            dirty = true;
        }
    }

    private static void saveToDisk() {
        // The common and client specs are written on every save, changed or not.
        Config.COMMON_SPEC.save();
        Config.CLIENT_SPEC.save();
        // Server spec: only when it is loaded and this client hosts the world (an integrated
        // server); a remote server's spec is never written from here.
        Minecraft mc = Minecraft.getInstance();
        // Without an integrated server the server spec is never written from here, even if it is
        // loaded.
        if (Config.SERVER_SPEC.isLoaded() && mc.getSingleplayerServer() != null) {
            Config.SERVER_SPEC.save();
        }
    }

    /** A bold, translatable option name, for use inside other options' tooltips. */
    private static Component optionName(String name) {
        return Component.translatable(KEY + name).withStyle(ChatFormatting.BOLD);
    }

    // ======================================================================
    // Live gating / dependent-option notes (re-derived from the PENDING value)
    // ======================================================================

    /** Fills the notes that depend on outside_live's pending value and strikes the outside mobs
     *  name while it is off. */
    private static void refreshDependents(boolean live, MutableComponent worldSoundsNote,
                                          MutableComponent mobsNote, MutableComponent mobsName) {
        // A null note clears the slot, so turning outside_live back on removes the warning.
        note(mobsNote, live ? null : optionOff("outside_live"));
        note(worldSoundsNote, live ? null
                : Component.translatable(KEY + "world_sounds.live_off", optionName("outside_live"))
                        .withStyle(ChatFormatting.YELLOW));
        strike(mobsName, !live);
    }

    /** The shared yellow "option is off" note, naming the option in bold. */
    private static Component optionOff(String option) {
        return Component.translatable(KEY + "option_off", optionName(option)).withStyle(ChatFormatting.YELLOW);
    }

    /** Replaces a note slot's content in place, so a re-fill never accumulates stale segments.
     *  {@code null} clears the slot. */
    private static void note(MutableComponent holder, Component text) {
        // Clearing every sibling wipes the whole slot, so the holder must be created empty with no
        // content of its own; the leading newline puts the note on its own tooltip line.
        holder.getSiblings().clear();
        if (text != null) {
            holder.getSiblings().add(Component.literal("\n"));
            holder.getSiblings().add(text);
        }
    }

    /** Strikes through (or not) an option's name in place. */
    private static void strike(MutableComponent name, boolean struck) {
        // Only the strikethrough flag changes; colour and other style attributes on the name are
        // kept.
        name.setStyle(name.getStyle().withStrikethrough(struck));
    }

    // ======================================================================
    // Option factories
    // ======================================================================

    /** On/off in grey, for a value that currently has no effect. */
    private static Component greyOnOff(boolean v) {
        // Copied for the same reason as coloredOnOff: the shared constant must stay unstyled.
        return onOff(v).copy().withStyle(ChatFormatting.GRAY);
    }

    /** Applies {@code enabled && possible} to every gated option (values stay untouched, so re-enabling
     *  restores them). */
    private static void refreshGated(List<Gated> gated, boolean enabled) {
        // Only options in the gated list follow the master toggle; outside_live, miniature_live
        // and the range and update options keep the availability set when they were built.
        for (Gated g : gated) g.option().setAvailable(enabled && g.possible().getAsBoolean());
    }

    /** Rebuilds the view when our screen closes after something was saved. */
    public static void onClosed(YetAnotherConfigLib config) {
        // Rebuilds at most once per screen session, however many saves happened.
        if (isOurs(config) && dirty) {
            // Cleared before the rebuild, so a repeated close call does not rebuild again.
            dirty = false;
            ClientView.rebuild();
        }
    }

    /** A boolean option bound to a config value, with the coloured on/off formatter. */
    private static Option<Boolean> bool(String key, boolean def, Supplier<Boolean> get, Consumer<Boolean> set,
                                        Object... args) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(describe(key, onOff(def), args))
                .binding(def, get, set)
                .controller(o -> BooleanControllerBuilder.create(o).onOffFormatter().coloured(true))
                .build();
    }

    /** An integration toggle, its value shown as green on / red off. */
    private static Option<Boolean> integration(String key, boolean def, Supplier<Boolean> get, Consumer<Boolean> set,
                                               Object... args) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(describe(key, onOff(def), args))
                .binding(def, get, set)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(false).formatValue(ConfigScreen::coloredOnOff))
                .build();
    }

    /** A tooltip of the option's {@code .tooltip} text, a blank line and a grey {@code Default} line. */
    private static OptionDescription describe(String key, Component def, Object... tipArgs) {
        // tipArgs fill the placeholders of the tooltip's translation, such as a bold option name.
        return OptionDescription.of(
                Component.translatable(KEY + key + ".tooltip", tipArgs),
                Component.empty(),
                Component.translatable(KEY + "default", def).withStyle(ChatFormatting.GRAY));
    }

    /** Like {@link #describe} but flags the value as server-controlled when {@code serverSide}. */
    private static OptionDescription describeServer(String key, Component def, boolean serverSide,
                                                    Object... tipArgs) {
        // Off a remote server this is the same as describe; on one, a yellow server-controlled
        // line is added.
        if (!serverSide) return describe(key, def, tipArgs);
        return OptionDescription.of(
                Component.translatable(KEY + key + ".tooltip", tipArgs),
                Component.empty(),
                Component.translatable(KEY + "default", def).withStyle(ChatFormatting.GRAY),
                Component.empty(),
                Component.translatable(KEY + "server_controlled").withStyle(ChatFormatting.YELLOW));
    }

    // ======================================================================
    // Formatters
    // ======================================================================
    private static Component fogLabel(Config.Fog f) {
        return Component.translatable(KEY + "fog." + f.name().toLowerCase(Locale.ROOT));
    }

    private static Component caveFogLabel(Config.CaveFog f) {
        return Component.translatable(KEY + "cave_fog." + f.name().toLowerCase(Locale.ROOT));
    }

    private static Component lightingLabel(Config.Lighting l) {
        return Component.translatable(KEY + "lighting." + l.name().toLowerCase(Locale.ROOT));
    }

    /** The slider position for a stored interval: off shows as the slider's floor (4), anything
     *  else is clamped to the minimum..60. */
    private static int blockUpdatesShown(int stored) {
        // Stored 0 (off) shows as 4, the slider floor that maps back to 0; stored 3 shows as 5 and
        // stored 90 as 60. Negative values are treated as off.
        return stored <= 0 ? 4 : Math.max(MIN_BLOCK_UPDATE_SECONDS, Math.min(60, stored));
    }

    private static Component blockUpdatesLabel(Integer seconds) {
        // Zero is the stored off value; the block update setter turns any slider value below the
        // minimum into it.
        return seconds == 0
                ? Component.translatable(KEY + "block_updates.off")
                : Component.translatable(KEY + "block_updates.value", seconds);
    }

    /** The mob cap as shown: vanilla's "OFF" at 0, else the count. */
    private static Component mobLimitLabel(int limit) {
        // Zero uses vanilla's shared OFF text; other values use this mod's count key.
        return limit == 0 ? CommonComponents.OPTION_OFF : Component.translatable(KEY + "outside_mobs.value", limit);
    }

    /** The neighbour ring count, or the off label at 0. */
    private static Component neighborsLabel(Integer rings) {
        return rings == 0
                ? Component.translatable(KEY + "neighbors.off")
                : Component.translatable(KEY + "neighbors.value", rings);
    }

    /** The far-horizon radius in blocks (using the radius value form), or the off label at 0. */
    private static Component farRadiusLabel(Integer radius) {
        // The non-zero value reuses the radius value key, so both sliders read the same unit.
        return radius == 0
                ? Component.translatable(KEY + "far_radius.off")
                : Component.translatable(KEY + "radius.value", radius);
    }

    /** The refresh interval in minutes, or the off label at 0. */
    private static Component refreshLabel(Integer minutes) {
        return minutes == 0
                ? Component.translatable(KEY + "refresh.off")
                : Component.translatable(KEY + "refresh.value", minutes);
    }

    /** Seconds → the slider's whole minutes: off stays off, anything else rounds to the nearest
     *  minute within 1..{@link #MAX_REFRESH_MINUTES}. */
    private static int toMinutes(int seconds) {
        // Zero and negative stored values both mean off.
        if (seconds <= 0) return 0;
        // Rounds to the nearest minute, then clamps: 90 s gives 2, 20 s rounds to 0 but is lifted
        // to 1, 3600 s gives 20. The setter multiplies by 60, so stored values that are not whole
        // minutes change only if the slider is moved.
        return Math.max(1, Math.min(MAX_REFRESH_MINUTES, Math.round(seconds / 60f)));
    }

    private static Component coloredOnOff(boolean b) {
        // The copy takes the colour, so the shared vanilla on/off constant is never restyled.
        return onOff(b).copy().withStyle(b ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    private static Component onOff(boolean b) {
        return b ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
    }

    /** An option that is available only while the master toggle is on and {@code possible} holds. */
    private record Gated(Option<?> option, BooleanSupplier possible) {}
}
