// Stand-in for Dynamic Surroundings, written for this project's callers: what the mod's mixins
// share: its tag library, its particle tweaks config, and the wind they push particles with (a
// breeze that veers with the time of day and strengthens with rain and thunder).
package org.orecruncher.dsurround.mixinutils;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.orecruncher.dsurround.Client;
import org.orecruncher.dsurround.config.Configuration;
import org.orecruncher.dsurround.config.libraries.ITagLibrary;
import org.orecruncher.dsurround.lib.di.ContainerManager;

public final class MixinHelpers {
    public static final ITagLibrary TAG_LIBRARY = ContainerManager.resolve(ITagLibrary.class);
    public static final Configuration.ParticleTweaks particleTweaksConfig = Client.Config.particleTweaks;
    private static int blown;

    private MixinHelpers() {
    }

    /** The push of the wind on a particle in the level this tick, at the given exposure (0 to 1). */
    public static Vec3 wind(Level level, float exposure) {
        if (exposure <= 0.0F) return Vec3.ZERO;
        blown++;
        double angle = level.getDayTime() % 24000L / 24000.0 * Math.PI * 2.0;
        double speed = (0.004 + 0.008 * level.getRainLevel(1.0F) + 0.008 * level.getThunderLevel(1.0F)) * exposure;
        return new Vec3(Math.cos(angle) * speed, 0.0, Math.sin(angle) * speed);
    }

    /** How many particles the wind pushed. */
    public static int blown() {
        return blown;
    }
}
