// The stand-in host's game class loader, as NeoForge's: it loads the game's stand-ins, the other
// mods' stand-ins and the mod from the class path, child first, and passes each class through the
// real Mixin transformer with the mixin configs added at boot. Everything else (JDK, libraries,
// the Mixin library, standin.* but the host's standin.host) comes from the parent. The other mods
// are installed as the start option start.mods names them (OPTIONAL): their stand-ins are built
// apart, in mods/ beside the classes (pom.xml), off the class path, and this loader reads those of
// the mods installed; one not installed is absent, as in a game without it.
package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinClassLoader extends ClassLoader {
    /** Game side and mod packages: one loader holds them all, so their signatures link together
     *  (standin.host: the host's example, which sees the game and the mod as they do). */
    private static final List<String> GAME = List.of("net.minecraft.", "com.mojang.", "net.neoforged.neoforge.",
            "net.neoforged.fml.", "net.neoforged.neoforgespi.", "com.hollingsworth.", "dev.isxander.",
            "com.fenrimex.planariumview.", "standin.host.");

    /** The other mods a start may install, with their stand-ins' packages: one line a mod. */
    public static final List<OptionalMod> OPTIONAL = List.of(
            new OptionalMod("enhanced_celestials", "2.0.0", "dev.corgitaco.enhancedcelestials2core.EnhancedCelestials",
                    List.of("enhancedcelestials2core", "enhancedcelestials"), List.of("dev.corgitaco.enhancedcelestials2core.")),
            new OptionalMod("serene_seasons", "10.1.0", "sereneseasons.init.ModConfig", List.of("sereneseasons"), List.of("sereneseasons.")),
            new OptionalMod("travelers_titles", "4.0.2", "com.yungnickyoung.minecraft.travelerstitles.TravelersTitles",
                    List.of("travelerstitles"), List.of("com.yungnickyoung.minecraft.travelerstitles.")),
            new OptionalMod("alexs_caves", "2.0.2", "com.github.alexmodguy.alexscaves.AlexsCaves", List.of("alexscaves"),
                    List.of("com.github.alexmodguy.alexscaves.")),
            new OptionalMod("snow_real_magic", "11.0.0", "snownee.snow.SnowRealMagic", List.of("snowrealmagic"), List.of("snownee.snow.")),
            new OptionalMod("swinging_lanterns", "1.0.0", "dev.rilith.swinginglanterns.SwingingLanterns", List.of("swinginglanterns"),
                    List.of("dev.rilith.swinginglanterns.")),
            new OptionalMod("puddles_floods", "1.0.0", "pigcart.puddleflood.PuddleFlood", List.of("puddleflood"), List.of("pigcart.puddleflood.")),
            new OptionalMod("falling_leaves", "1.7.0", "de.cheaterpaul.fallingleaves.FallingLeavesMod", List.of("fallingleaves"),
                    List.of("de.cheaterpaul.fallingleaves.")),
            new OptionalMod("better_clouds", "1.3.0", "com.qendolin.betterclouds.BetterClouds", List.of("betterclouds"),
                    List.of("com.qendolin.betterclouds.")),
            // Simple Clouds is known by its mod id alone.
            new OptionalMod("simple_clouds", "0.7.0", null, List.of("simpleclouds"), List.of()),
            new OptionalMod("windy", "1.2.0", "xyz.bonfiremc.windy.Windy", List.of("windy"), List.of("xyz.bonfiremc.windy.")),
            new OptionalMod("sodium", "0.6.0", "net.caffeinemc.mods.sodium.api.texture.SpriteUtil", List.of("sodium"),
                    List.of("net.caffeinemc.mods.sodium.")),
            new OptionalMod("iris", "1.8.0", "net.irisshaders.iris.api.v0.IrisApi", List.of("iris"), List.of("net.irisshaders.iris.")),
            new OptionalMod("voxy", "0.2.0", "me.cortex.voxy.client.config.VoxyConfig", List.of("voxy"), List.of("me.cortex.voxy.")),
            new OptionalMod("contraption_lights", "1.0.0", "xyz.atmerek.contraptionlights.api.ContraptionLightsApi",
                    List.of("contraptionlights"), List.of("xyz.atmerek.contraptionlights.")),
            new OptionalMod("moonlight", "1.0.0", "net.mehvahdjukaar.moonlight.Moonlight",
                    List.of("moonlight"), List.of("net.mehvahdjukaar.moonlight.")),
            new OptionalMod("create", "6.0.0", "com.simibubi.create.Create", List.of("create"),
                    List.of("com.simibubi.create.", "standin.host.create.")),
            new OptionalMod("flywheel", "1.0.0", "dev.engine_room.flywheel.api.visualization.VisualizationManager",
                    List.of("flywheel"), List.of("dev.engine_room.flywheel.")),
            new OptionalMod("aeronautics", "1.0.0", "dev.eriksonn.aeronautics.Aeronautics", List.of("aeronautics"),
                    List.of("dev.eriksonn.aeronautics.")),
            new OptionalMod("sable", "1.0.0", "dev.ryanhcode.sable.Sable", List.of("sable"), List.of("dev.ryanhcode.sable.", "standin.host.sable.")),
            new OptionalMod("ars_sable", "1.0.0", "com.hollingsworth.ars_sable.ArsSable", List.of("ars_sable"),
                    List.of("com.hollingsworth.ars_sable.")),
            new OptionalMod("dynamic_surroundings", "0.4.0", "org.orecruncher.dsurround.Client", List.of("dsurround"),
                    List.of("org.orecruncher.dsurround.")),
            new OptionalMod("ambient_sounds", "6.1.0", "team.creative.ambientsounds.AmbientSounds", List.of("ambientsounds"),
                    List.of("team.creative.ambientsounds.")));

    /**
     * An optional mod: its name in start.mods, its version, the entry class the host loads as it
     * loads the mod (null for a mod known by its mod id alone), its mod ids (in ModList) and its
     * stand-ins' packages.
     */
    public record OptionalMod(String name, String version, String entry, List<String> modIds, List<String> packages) {
    }

    /** The mods installed, as start.mods (names, comma separated, or "all") names them; fixed at boot. */
    private static List<OptionalMod> installed = List.of();

    static volatile MixinClassLoader instance;
    private static final Set<String> CONFIGS = new HashSet<>();

    private final IMixinTransformer transformer;
    private final ClassLoader mods = modFiles();
    private volatile boolean started;

    private MixinClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("standin-game", parent);
        this.transformer = transformer;
    }

    /**
     * Boots Mixin once per JVM (bootstrap, DEFAULT phase, client side, MixinExtras), adds the
     * config if it is new, and returns the loader. Mixin takes configs only until the first game
     * class loads; a new config after that is refused rather than silently ignored.
     */
    public static synchronized MixinClassLoader boot(String config) {
        if (instance == null) {
            List<String> names = Arrays.asList(System.getProperty("start.mods", "").split("[,\\s]+"));
            installed = OPTIONAL.stream().filter(m -> names.contains("all") || names.contains(m.name())).toList();
            MixinBootstrap.init();
            StandinMixinService service = (StandinMixinService) MixinService.getService();
            IMixinTransformer transformer = service.createTransformer();
            service.startDefaultPhase();
            // The stand-in host is the game client (with its integrated server).
            MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            MixinExtrasBootstrap.init();
            instance = new MixinClassLoader(MixinClassLoader.class.getClassLoader(), transformer);
            // An installed mod's stand-in may bring mixins of its own (mixins.json in one of its packages).
            installed.stream().flatMap(mod -> mod.packages().stream()).map(p -> p.replace('.', '/') + "mixins.json")
                    .filter(own -> instance.getResource(own) != null && CONFIGS.add(own)).forEach(Mixins::addConfiguration);
        }
        if (!CONFIGS.contains(config) && instance.started) {
            throw new IllegalStateException("Mixin config " + config + " added after the first game class loaded");
        }
        if (CONFIGS.add(config)) {
            Mixins.addConfiguration(config);
        }
        return instance;
    }

    /** The optional mods' stand-ins: mods/ beside the folder the classes come from. */
    private static ClassLoader modFiles() {
        try {
            Path classes = Path.of(MixinClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return new URLClassLoader(new URL[] {classes.resolveSibling("mods").toUri().toURL()}, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The optional mods installed in this start. */
    public static List<OptionalMod> installed() {
        return installed;
    }

    private static boolean game(String name) {
        for (String prefix : GAME) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return mod(name);
    }

    /** A class or file of an optional mod installed. */
    private static boolean mod(String name) {
        return installed.stream().anyMatch(m -> m.packages().stream().anyMatch(name::startsWith));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!game(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = findClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // The classes Mixin makes for its injectors (the arguments of @ModifyArgs), defined here
        // beside the game classes that use them.
        byte[] made = name.startsWith("org.spongepowered.asm.synthetic.")
                ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name) : null;
        if (made != null) {
            return defineClass(name, made, 0, made.length);
        }
        byte[] bytes;
        try (InputStream in = (mod(name) ? mods : getParent()).getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (!game(name) || in == null) {
                throw new ClassNotFoundException(name);
            }
            bytes = in.readAllBytes();
            started = true;
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** An installed mod's files are read from mods/ (the Mixin service reads class bytes here). */
    @Override
    public URL getResource(String name) {
        return mod(name.replace('/', '.')) ? mods.getResource(name) : super.getResource(name);
    }
}
