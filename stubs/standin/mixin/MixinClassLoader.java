// The stand-in host's game class loader, as NeoForge's: it loads the game's stand-ins, the other
// mods' stand-ins and the mod from the class path, child first, and passes each class through the
// real Mixin transformer with the mixin configs added at boot. Everything else (JDK, libraries,
// the Mixin library, standin.* but the host's standin.host) comes from the parent. The other mods
// are installed as the start option start.mods names them (OPTIONAL); one not installed is absent:
// its classes don't load and its class files can't be read through this loader.
package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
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
                    List.of("enhancedcelestials2core", "enhancedcelestials"), List.of("dev.corgitaco.enhancedcelestials2core.")));

    /**
     * An optional mod: its name in start.mods, its version, the entry class the host loads as it
     * loads the mod, its mod ids (in ModList) and its stand-ins' packages.
     */
    public record OptionalMod(String name, String version, String entry, List<String> modIds, List<String> packages) {
    }

    /** The mods installed, as start.mods (names, comma separated, or "all") names them; fixed at boot. */
    private static List<OptionalMod> installed = List.of();

    static volatile MixinClassLoader instance;
    private static final Set<String> CONFIGS = new HashSet<>();

    private final IMixinTransformer transformer;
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
        }
        if (!CONFIGS.contains(config) && instance.started) {
            throw new IllegalStateException("Mixin config " + config + " added after the first game class loaded");
        }
        if (CONFIGS.add(config)) {
            Mixins.addConfiguration(config);
        }
        return instance;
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
        return installed.stream().anyMatch(m -> m.packages().stream().anyMatch(name::startsWith));
    }

    /** A class of an optional mod that is not installed. */
    private static boolean absent(String name) {
        return OPTIONAL.stream().anyMatch(m -> !installed.contains(m) && m.packages().stream().anyMatch(name::startsWith));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (absent(name)) {
            throw new ClassNotFoundException(name);
        }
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
        byte[] bytes;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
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

    /** A not-installed mod's files can't be read (the Mixin service reads class bytes here). */
    @Override
    public URL getResource(String name) {
        return absent(name.replace('/', '.')) ? null : super.getResource(name);
    }
}
