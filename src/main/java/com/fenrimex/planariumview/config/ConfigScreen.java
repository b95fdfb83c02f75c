package com.fenrimex.planariumview.config;

import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.compat.BetterCloudsCompat;
import com.fenrimex.planariumview.compat.SimpleCloudsCompat;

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

/**
 * Builds the {@link YetAnotherConfigLib} screen: a "General" category,
 * a "Display" category split into groups, and an "Integrations" category
 * for other mods. Every change is saved as soon as it is made and the
 * view is rebuilt when the screen closes. Options that are server-controlled
 * while connected to a remote server are locked and show a yellow notice.
 */
public final class ConfigScreen {
    private static final String KEY = "planariumview.config.";

    private ConfigScreen() {}

    /** The config instance created last, used to recognise our own screen. */
    private static YetAnotherConfigLib current;

    /** Row width in pixels for the config screens. */
    public static final int ROW_WIDTH = 320;

    /** Set when a change was saved: rebuild the view on close. */
    private static boolean dirty;

    /** Builds the config screen. */
    public static Screen create(Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        // Connected to a remote server means a world is loaded but no integrated server runs. In
        // single player and on the title screen this is false, so the server sliders stay editable
        // there.
        boolean serverSide = mc.level != null && mc.getSingleplayerServer() == null;

        // Mod presence is read once per opening. The gating lambdas and the integration options
        // capture these values, so a change in presence only shows up when the screen is reopened.
        boolean dsPresent = Config.DYNAMIC_SURROUNDINGS.present();
        boolean asPresent = Config.AMBIENT_SOUNDS_MOD.present();
        boolean ecPresent = Config.ENHANCED_CELESTIALS.present();
        boolean sablePresent = Config.SABLE.present();

        // ---- Every option, paired with when it is usable ----------------------
        // The master switch greys out every option in this list.
        List<Gated> gated = new ArrayList<>();

        // Master switch (off => every effect off).
        Option<Boolean> master = Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + "enabled"))
                .description(describe("enabled", onOff(Config.ENABLED.getDefault())))
                .binding(Config.ENABLED.getDefault(), Config.ENABLED::get, Config.ENABLED::set)
                .controller(opt -> BooleanControllerBuilder.create(opt)
                        .onOffFormatter().coloured(true))
                .listener((opt, value) -> {
                    // Grey out every dependent option straight away.
                    for (Gated g : gated)
                        g.option().setAvailable(value && g.possible().getAsBoolean());
                })
                .build();

        // Lighting quality, as a slider over the enum's levels.
        Config.Lighting[] levels = Config.Lighting.values();
        // The slider works on ordinals, so the slider order follows the declaration order of
        // Config.Lighting. The clamp keeps an out-of-range value from indexing past the array and
        // instead pins it to the first or last level.
        Option<Integer> lighting = Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "lighting"))
                .description(describe("lighting", lightingLabel(Config.LIGHTING.getDefault())))
                .binding(Config.LIGHTING.getDefault().ordinal(),
                        () -> Config.LIGHTING.get().ordinal(),
                        v -> Config.LIGHTING.set(
                                levels[Math.max(0, Math.min(levels.length - 1, v))]))
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(0, levels.length - 1).step(1)
                        .formatValue(v -> lightingLabel(levels[
                                Math.max(0, Math.min(levels.length - 1, v))])))
                .build();

        // Biome tint.
        Option<Boolean> biome = bool("biome", Config.BIOME_COLORS.getDefault(),
                Config.BIOME_COLORS::get, Config.BIOME_COLORS::set);

        // Weather.
        Option<Boolean> weather = bool("weather", Config.WEATHER.getDefault(),
                Config.WEATHER::get, Config.WEATHER::set);

        // Scenery ambience (ambient sounds).
        Option<Boolean> sceneryAmbience = bool("scenery_ambience", Config.SCENERY_AMBIENCE.getDefault(),
                Config.SCENERY_AMBIENCE::get, Config.SCENERY_AMBIENCE::set);

        // Scenery particles.
        Option<Boolean> sceneryParticles = bool("scenery_particles", Config.SCENERY_PARTICLES.getDefault(),
                Config.SCENERY_PARTICLES::get, Config.SCENERY_PARTICLES::set,
                Component.translatable("options.particles").withStyle(ChatFormatting.BOLD));

        // World sounds, with a warning line in the tooltip.
        Option<Boolean> worldSounds = Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + "world_sounds"))
                .description(OptionDescription.of(
                        Component.translatable(KEY + "world_sounds.tooltip"),
                        Component.empty(),
                        Component.translatable(KEY + "world_sounds.warning",
                                optionName("radius"), optionName("scenery_ambience")),
                        Component.empty(),
                        Component.translatable(KEY + "default", onOff(Config.WORLD_SOUNDS.getDefault()))
                                .withStyle(ChatFormatting.GRAY)))
                .binding(Config.WORLD_SOUNDS.getDefault(), Config.WORLD_SOUNDS::get, Config.WORLD_SOUNDS::set)
                .controller(opt -> BooleanControllerBuilder.create(opt).onOffFormatter().coloured(true))
                .build();

        // Clouds. When another cloud mod is installed, the tooltip names it.
        String cloudsMod = SimpleCloudsCompat.installed() ? "Simple Clouds"
                : BetterCloudsCompat.active() ? "Better Clouds" : null;
        // Simple Clouds is checked first, so when both cloud mods qualify, only Simple Clouds is
        // named. Note that Simple Clouds is tested with installed() while Better Clouds is tested
        // with active().
        OptionDescription cloudsDescription = cloudsMod == null
                ? describe("clouds", onOff(Config.CLOUDS.getDefault()))
                : OptionDescription.of(
                        Component.translatable(KEY + "clouds.tooltip"),
                        Component.empty(),
                        Component.translatable(KEY + "clouds.other_mod", cloudsMod)
                                .withStyle(ChatFormatting.YELLOW),
                        Component.empty(),
                        Component.translatable(KEY + "default", onOff(Config.CLOUDS.getDefault()))
                                .withStyle(ChatFormatting.GRAY));
        // coloured(false) stops the controller from applying its own colour over the green and red
        // that coloredOnOff sets.
        Option<Boolean> clouds = Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + "clouds"))
                .description(cloudsDescription)
                .binding(Config.CLOUDS.getDefault(), Config.CLOUDS::get, Config.CLOUDS::set)
                // The value text carries its own colour: green for on, red for off.
                .controller(opt -> BooleanControllerBuilder.create(opt)
                        .coloured(false).formatValue(ConfigScreen::coloredOnOff))
                .build();

        // Outside-view fog.
        Option<Config.Fog> fog = Option.<Config.Fog>createBuilder()
                .name(Component.translatable(KEY + "fog"))
                .description(describe("fog", fogLabel(Config.FOG.getDefault()), optionName("radius")))
                .binding(Config.FOG.getDefault(), Config.FOG::get, Config.FOG::set)
                .controller(opt -> EnumControllerBuilder.create(opt)
                        .enumClass(Config.Fog.class)
                        .formatValue(ConfigScreen::fogLabel))
                .build();

        // Neighbouring planarium views.
        Option<Integer> neighbors = Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "neighbors"))
                .description(describe("neighbors",
                        neighborsLabel(Config.NEIGHBOR_PLANARIUMS.getDefault()),
                        optionName("radius")))
                .binding(Config.NEIGHBOR_PLANARIUMS.getDefault(),
                        Config.NEIGHBOR_PLANARIUMS::get, Config.NEIGHBOR_PLANARIUMS::set)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(0, 10).step(1)
                        .formatValue(ConfigScreen::neighborsLabel))
                .build();

        // Underground fog.
        Option<Config.CaveFog> caveFog = Option.<Config.CaveFog>createBuilder()
                .name(Component.translatable(KEY + "cave_fog"))
                .description(describe("cave_fog", caveFogLabel(Config.CAVE_FOG.getDefault())))
                .binding(Config.CAVE_FOG.getDefault(), Config.CAVE_FOG::get, Config.CAVE_FOG::set)
                .controller(opt -> EnumControllerBuilder.create(opt)
                        .enumClass(Config.CaveFog.class)
                        .formatValue(ConfigScreen::caveFogLabel))
                .build();

        // Integrations (only usable when the mod is actually present).
        Option<Boolean> ambience = integration("ambience", "Dynamic Surroundings", dsPresent,
                Config.OUTSIDE_AMBIENCE.getDefault(), Config.OUTSIDE_AMBIENCE::get,
                Config.OUTSIDE_AMBIENCE::set, optionName("scenery_particles"));
        // AmbientSounds integration.
        Option<Boolean> ambientSounds = integration("ambient_sounds", "AmbientSounds", asPresent,
                Config.AMBIENT_SOUNDS.getDefault(), Config.AMBIENT_SOUNDS::get, Config.AMBIENT_SOUNDS::set);
        // Enhanced Celestials lunar events.
        Option<Boolean> lunar = integration("lunar_events", "Enhanced Celestials 2", ecPresent,
                Config.LUNAR_EVENTS.getDefault(), Config.LUNAR_EVENTS::get, Config.LUNAR_EVENTS::set);
        // Sable / Create Aeronautics sub-level views.
        Option<Boolean> subLevels = integration("sub_levels", "Sable / Create Aeronautics", sablePresent,
                Config.SUB_LEVEL_VIEWS.getDefault(), Config.SUB_LEVEL_VIEWS::get, Config.SUB_LEVEL_VIEWS::set);

        // ---- Options greyed out by the master switch --------------------------
        gated.add(new Gated(lighting, () -> true));
        // The master listener reads this list only when the switch is toggled, so filling it after
        // the master option is built is fine. Any option missing from this list is not greyed out
        // by the master switch.
        gated.add(new Gated(biome, () -> true));
        gated.add(new Gated(weather, () -> true));
        gated.add(new Gated(sceneryAmbience, () -> true));
        gated.add(new Gated(sceneryParticles, () -> true));
        gated.add(new Gated(worldSounds, () -> true));
        gated.add(new Gated(clouds, () -> true));
        gated.add(new Gated(fog, () -> true));
        gated.add(new Gated(caveFog, () -> true));
        gated.add(new Gated(neighbors, () -> true));
        // Integrations also depend on their mod being present, so turning the master switch on
        // never re-enables an absent mod's option.
        gated.add(new Gated(ambience, () -> dsPresent));
        gated.add(new Gated(ambientSounds, () -> asPresent));
        gated.add(new Gated(lunar, () -> ecPresent));
        gated.add(new Gated(subLevels, () -> sablePresent));

        // Initial availability follows the saved master switch.
        boolean enabled = Config.ENABLED.get();
        // The server sliders built below are not in this list: the master switch never locks them,
        // and only serverSide does.
        for (Gated g : gated) g.option().setAvailable(enabled && g.possible().getAsBoolean());

        // Server-controlled sliders: locked while connected to a remote server.
        Option<Integer> radius = Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "radius"))
                .description(describeServer("radius",
                        Component.translatable(KEY + "radius.value", Config.RADIUS.getDefault()),
                        serverSide))
                .binding(Config.RADIUS.getDefault(), Config.RADIUS::get, Config.RADIUS::set)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(1, 32).step(1)
                        .formatValue(v -> Component.translatable(KEY + "radius.value", v)))
                .available(!serverSide)
                .build();

        // Far radius; 0 turns it off.
        Option<Integer> farRadius = Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "far_radius"))
                .description(describeServer("far_radius",
                        farRadiusLabel(Config.FAR_RADIUS.getDefault()),
                        serverSide, optionName("radius")))
                .binding(Config.FAR_RADIUS.getDefault(), Config.FAR_RADIUS::get,
                        Config.FAR_RADIUS::set)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(0, 96).step(4)
                        .formatValue(ConfigScreen::farRadiusLabel))
                .available(!serverSide)
                .build();

        // Slider stops run from 4 to 60, and writing 4 (anything below 5) stores 0. On read, a
        // stored 0 shows as 4 and other values are clamped into 5..60, so a stored 3 shows as 5
        // and a stored 90 shows as 60.
        Option<Integer> blockUpdates = Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "block_updates"))
                .description(describeServer("block_updates",
                        blockUpdatesLabel(Config.BLOCK_UPDATE_SECONDS.getDefault()),
                        serverSide, optionName("radius"), optionName("refresh")))
                // Edited as a 5-60 s slider whose lowest stop (4) means "off";
                // stored as 0 when off, 5-60 otherwise.
                .binding(Config.BLOCK_UPDATE_SECONDS.getDefault(),
                        () -> blockUpdatesShown(Config.BLOCK_UPDATE_SECONDS.get()),
                        v -> Config.BLOCK_UPDATE_SECONDS.set(v < 5 ? 0 : v))
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(4, 60).step(1)
                        .formatValue(v -> blockUpdatesLabel(v < 5 ? 0 : v)))
                .available(!serverSide)
                .build();

        // Full refresh interval: edited in minutes, stored in seconds; 0 = never.
        Option<Integer> refresh = Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "refresh"))
                .description(describeServer("refresh",
                        refreshLabel(toMinutes(Config.REFRESH_SECONDS.getDefault())),
                        serverSide, optionName("radius"), optionName("block_updates")))
                .binding(toMinutes(Config.REFRESH_SECONDS.getDefault()),
                        () -> toMinutes(Config.REFRESH_SECONDS.get()),
                        minutes -> Config.REFRESH_SECONDS.set(minutes * 60))
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(0, MAX_REFRESH_MINUTES).step(1)
                        .formatValue(ConfigScreen::refreshLabel))
                .available(!serverSide)
                .build();

        // ---- Auto-save: write every changed option instantly ------------------
        // The flag is reset on every open so an old session is never re-applied.
        dirty = false;
        // Only options in this list save the moment they change. An option left out is written
        // only by the screen's own save. The label row holds no value and is not listed.
        for (Option<?> option : List.of(master, lighting, radius, farRadius,
                biome, weather, sceneryAmbience, sceneryParticles, worldSounds,
                clouds, fog, blockUpdates, refresh, ambience, ambientSounds,
                lunar, subLevels, caveFog, neighbors)) {
            // Each option gets its own listener. The listener writes both specs to disk on every
            // applied change, including each step of a slider drag.
            autoSave(option);
        }

        // The library's own save action writes the same specs, so saving from the screen and
        // auto-save both end in saveToDisk.
        YetAnotherConfigLib lib = YetAnotherConfigLib.createBuilder()
                .title(Component.translatable(KEY + "title"))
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
                                // Hint line shown below the update sliders.
                                .option(LabelOption.create(
                                        Component.translatable(KEY + "reenter")
                                                .withStyle(ChatFormatting.GRAY)))
                                .build())
                        .build())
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
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable(KEY + "section.integrations"))
                        .option(ambientSounds)
                        .option(ambience)
                        .option(lunar)
                        .option(subLevels)
                        .build())
                .save(ConfigScreen::saveToDisk)
                .build();
        // Only the most recently built instance counts as ours. Once a new screen has been built,
        // an older screen still open fails isOurs.
        current = lib;
        return lib.generateScreen(parent);
    }

    /** True when {@code lib} is the instance this mod last created. */
    public static boolean isOurs(YetAnotherConfigLib lib) {
        // This compares identity, not equality. A null lib is never ours.
        return lib != null && lib == current;
    }

    /**
     * Writes every change of {@code option} to disk the moment it changes.
     */
    private static <T> void autoSave(Option<T> option) {
        // applyValue returns whether the bound value actually changed. When it returns false,
        // nothing is written and the view is not marked for rebuild.
        option.addListener((opt, value) -> {
            if (opt.changed() && opt.applyValue()) {
                saveToDisk();
                dirty = true;
            }
        });
    }

    /**
     * Applies anything still pending on our screen ({@code applyValue}), then
     * drops pending values that are still unapplied ({@code forgetPendingValue}).
     * Saves and marks the view dirty when anything was applied.
     */
    public static void applyPending(YetAnotherConfigLib lib) {
        // Screens that are not ours are left alone, including their pending values.
        if (!isOurs(lib)) return;
        // A one-element array lets the lambda record that something was applied.
        boolean[] saved = {false};
        OptionUtils.forEachOptions(lib, option -> {
            if (option.changed()) {
                if (option.applyValue()) saved[0] = true;
                // A value can stay pending after applyValue, for example on an integration whose
                // mod is absent: its setter ignores the write and its getter keeps returning
                // false. Forgetting the value clears the unsaved state instead of leaving a change
                // that can never apply.
                if (option.changed()) option.forgetPendingValue();
            }
        });
        if (saved[0]) {
            saveToDisk();
            dirty = true;
        }
    }

    private static void saveToDisk() {
        // Both specs are written on every save, whichever option changed.
        Config.COMMON_SPEC.save();
        Config.CLIENT_SPEC.save();
    }

    /**
     * On close, rebuild the client planarium so auto-saved changes take
     * effect immediately. Only fires when something actually changed.
     */
    public static void onClosed(YetAnotherConfigLib lib) {
        // This does nothing unless something was saved since the screen opened.
        if (isOurs(lib) && dirty) {
            // The flag is cleared before rebuilding, so closing again without changes does not
            // rebuild a second time.
            dirty = false;
            ClientView.rebuild();
        }
    }

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    private static Option<Boolean> bool(String key, boolean def,
                                        Supplier<Boolean> get,
                                        Consumer<Boolean> set,
                                        Object... extra) {
        // Extra arguments become translation arguments of the key's tooltip, for example a bold
        // option name that the text refers to.
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(describe(key, onOff(def), extra))
                .binding(def, get, set)
                .controller(opt -> BooleanControllerBuilder.create(opt)
                        .onOffFormatter().coloured(true))
                .build();
    }

    /**
     * Like {@link #bool}, but when the mod is absent the name is struck
     * through, the tooltip gets a red "not installed" line and the value
     * is pinned to off.
     */
    private static Option<Boolean> integration(String key, String modName, boolean present,
                                               boolean def,
                                               Supplier<Boolean> get,
                                               Consumer<Boolean> set,
                                               Object... extra) {
        // When the mod is present, this builds the same name and tooltip as bool.
        MutableComponent name = Component.translatable(KEY + key);
        OptionDescription desc = describe(key, onOff(def), extra);
        if (!present) {
            name = name.withStyle(ChatFormatting.STRIKETHROUGH);
            // The absent-mod tooltip drops the default line and keeps the extra arguments for the
            // main text.
            desc = OptionDescription.of(
                    Component.translatable(KEY + key + ".tooltip", extra),
                    Component.empty(),
                    Component.translatable(KEY + "not_installed.tooltip", modName)
                            .withStyle(ChatFormatting.RED));
        }
        // With the mod absent, the option reads false, writes nothing and resets to false. The
        // stored config value stays as it was, so it takes effect again once the mod is present.
        boolean safeDef = present ? def : false;
        Supplier<Boolean> safeGet = present ? get : () -> false;
        Consumer<Boolean> safeSet = present ? set : v -> {};
        return Option.<Boolean>createBuilder()
                .name(name)
                .description(desc)
                .binding(safeDef, safeGet, safeSet)
                // Green/red when installed, a grey "Off" otherwise.
                .controller(opt -> BooleanControllerBuilder.create(opt)
                        .coloured(false)
                        .formatValue(v -> present ? coloredOnOff(v) : greyOff()))
                .build();
    }

    /**
     * The tooltip is laid out as the key's tooltip text, a blank line, and then the default value
     * in grey.
     */
    private static OptionDescription describe(String key, Component def, Object... extra) {
        return OptionDescription.of(
                Component.translatable(KEY + key + ".tooltip", extra),
                Component.empty(),
                Component.translatable(KEY + "default", def).withStyle(ChatFormatting.GRAY));
    }

    /** As {@link #describe}, plus a notice when a remote server controls it. */
    private static OptionDescription describeServer(String key, Component def, boolean serverSide,
                                                    Object... extra) {
        // Without a remote server, the tooltip is identical to describe. With one, the yellow
        // notice is appended last.
        if (!serverSide) return describe(key, def, extra);
        return OptionDescription.of(
                Component.translatable(KEY + key + ".tooltip", extra),
                Component.empty(),
                Component.translatable(KEY + "default", def).withStyle(ChatFormatting.GRAY),
                Component.empty(),
                Component.translatable(KEY + "server_controlled").withStyle(ChatFormatting.YELLOW));
    }

    /**
     * An option's translated display name in bold, used to refer to one
     * option inside another option's tooltip.
     */
    private static Component optionName(String key) {
        // This is the same translation key as the option's own name, so the reference follows any
        // renaming in the language files.
        return Component.translatable(KEY + key).withStyle(ChatFormatting.BOLD);
    }

    private static Component fogLabel(Config.Fog f) {
        // The translation key comes from the constant's name in lower case, so a constant named
        // ABC reads planariumview.config.fog.abc. Renaming a constant therefore needs a matching
        // language key. Locale.ROOT keeps the lower-casing independent of the user's locale.
        return Component.translatable(KEY + "fog." + f.name().toLowerCase(Locale.ROOT));
    }

    private static Component caveFogLabel(Config.CaveFog f) {
        return Component.translatable(KEY + "cave_fog." + f.name().toLowerCase(Locale.ROOT));
    }

    private static Component lightingLabel(Config.Lighting l) {
        return Component.translatable(KEY + "lighting." + l.name().toLowerCase(Locale.ROOT));
    }

    /** Refresh time in minutes, shown as "Off" for the stored 0 (never). */
    private static Component refreshLabel(Integer minutes) {
        // Integer is unboxed for the comparison.
        return minutes == 0
                ? Component.translatable(KEY + "refresh.off")
                : Component.translatable(KEY + "refresh.value", minutes);
    }

    /** Far radius, shown as "Off" for the stored 0. */
    private static Component farRadiusLabel(Integer far) {
        // Non-zero values reuse the radius value text, so both sliders show their numbers the same
        // way.
        return far == 0
                ? Component.translatable(KEY + "far_radius.off")
                : Component.translatable(KEY + "radius.value", far);
    }

    /** Block updates shown in the slider, where the stored {@code 0} (off) maps to the lowest stop. */
    private static int blockUpdatesShown(int seconds) {
        // 0 and negative values map to the "off" stop 4. Positive values are clamped to 5..60,
        // which matches the setter's rule that anything below 5 stores 0.
        return seconds <= 0 ? 4 : Math.max(5, Math.min(60, seconds));
    }

    /** Block-update interval in seconds, shown as "Off" for the stored 0. */
    private static Component blockUpdatesLabel(Integer seconds) {
        return seconds == 0
                ? Component.translatable(KEY + "block_updates.off")
                : Component.translatable(KEY + "block_updates.value", seconds);
    }

    /** Neighbouring views, shown as "Off" for the stored 0. */
    private static Component neighborsLabel(Integer n) {
        return n == 0
                ? Component.translatable(KEY + "neighbors.off")
                : Component.translatable(KEY + "neighbors.value", n);
    }

    /** Green "On", red "Off". */
    private static Component coloredOnOff(boolean v) {
        // A copy is styled so the shared CommonComponents constant keeps its plain style.
        return onOff(v).copy().withStyle(v ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    private static Component greyOff() {
        // This copies for the same reason: styling the constant itself would grey out every use of
        // it.
        return CommonComponents.OPTION_OFF.copy().withStyle(ChatFormatting.GRAY);
    }

    private static Component onOff(boolean v) {
        return v ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
    }

    /**
     * 0 and negative seconds read as 0, which means never.
     */
    private static int toMinutes(int seconds) {
        if (seconds <= 0) return 0;
        // The value is rounded to whole minutes and kept between 1 and the slider maximum. For
        // example, 150 s reads as 3 and 20 s reads as 1, so a positive interval never shows as
        // Off. Writing back stores minutes × 60, so 150 s becomes 180 s once the option is
        // changed.
        return Math.max(1, Math.min(MAX_REFRESH_MINUTES, Math.round(seconds / 60.0f)));
    }

    /** Longest refresh interval the slider allows, in minutes (Off = 0). */
    private static final int MAX_REFRESH_MINUTES = 20;

    /**
     * Lowest block-update interval on the slider, in seconds; anything
     * below it is stored as "Off".
     */
    private static final int MIN_BLOCK_UPDATE_SECONDS = 5;

    /** Pairs an option with when it is actually usable. */
    private record Gated(Option<?> option, BooleanSupplier possible) {}
}
