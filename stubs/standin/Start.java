// The stand-in host's start, as NeoForge's launcher: boots the game class loader with the mod's
// mixin config, then runs the host (standin.host.Host) through that loader, so the host sees the
// game and the mod as they see each other, mixins applied.
//   java standin.Start [commands file, or - for standard input] [run folder, default run]
// The optional mods installed: -Dstart.mods=NAMES (comma separated) or all (MixinClassLoader.OPTIONAL).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.mixin.MixinClassLoader;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        // The mod's log at info level, as in the game's log (unless the command line sets it).
        if (System.getProperty("org.apache.logging.log4j.level") == null) {
            System.setProperty("org.apache.logging.log4j.level", "INFO");
        }
        boolean stdin = args.length == 0 || args[0].equals("-");
        try (BufferedReader commands = stdin ? new BufferedReader(new InputStreamReader(System.in))
                : Files.newBufferedReader(Path.of(args[0]))) {
            run(commands, System.out, Path.of(args.length > 1 ? args[1] : "run"));
        }
    }

    public static void run(BufferedReader commands, PrintStream out, Path runFolder) throws Exception {
        ClassLoader game = MixinClassLoader.boot("planariumview.mixins.json");
        Thread.currentThread().setContextClassLoader(game);
        Class.forName("standin.host.Host", true, game)
                .getMethod("run", BufferedReader.class, PrintStream.class, Path.class)
                .invoke(null, commands, out, runFolder);
    }
}
