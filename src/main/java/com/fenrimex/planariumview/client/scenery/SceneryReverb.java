package com.fenrimex.planariumview.client.scenery;

import com.fenrimex.planariumview.client.sound.OutsideSoundClient;
import com.fenrimex.planariumview.core.config.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Function;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Aiguillage de la reverberation de decor : contexte (monde, source, auditeur) du son en cours
 * de rendu.
 */
public final class SceneryReverb {

    /** Monde de decor, position de la source et de l'auditeur. */
    public record Context(Level world, Vec3 source, Vec3 listener) {}

    /**
     * Per thread, so a context opened while one sound renders is never seen by another thread.
     */
    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

    private SceneryReverb() {}

    /** Sons capables de resonner contre le monde exterieur */
    public static boolean handles(SoundInstance sound) {
        // Only sounds with an outside position while a scenery world exists; weather, music and
        // master sources never get scenery reverb.
        return Config.enabled()
                && OutsideSoundClient.outsidePosition(sound) != null
                && sound.getSource() != SoundSource.WEATHER
                && sound.getSource() != SoundSource.MUSIC
                && sound.getSource() != SoundSource.MASTER
                && ClientView.sceneryWorld() != null;
    }

    /** Acces a l'instance de son d'un contexte de rendu. ClassValue : explore la classe du
     *  contexte une seule fois. */
    private static final ClassValue<Function<Object, SoundInstance>> SOUND_OF =
            new ClassValue<>() {
                @Override
                protected Function<Object, SoundInstance> computeValue(Class<?> type) {
                    // Acces public a l'instance
                    try {
                        // getMethod only finds public methods, inherited ones included.
                        Method m = type.getMethod("getSound");
                        if (SoundInstance.class.isAssignableFrom(m.getReturnType())) {
                            // Needed because the declaring class may be non-public even when the
                            // method is.
                            m.setAccessible(true);
                            return o -> {
                                try { return (SoundInstance) m.invoke(o); }
                                catch (ReflectiveOperationException | RuntimeException e) { return null; }
                            };
                        }
                    } catch (NoSuchMethodException | RuntimeException ignored) {}

                    // sinon le champ prive emitter
                    try {
                        Field f = type.getDeclaredField("emitter");
                        f.setAccessible(true);
                        return o -> {
                            try {
                                Object emitter = f.get(o);
                                if (emitter == null) return null;
                                // Looked up on every call; any failure yields null, as does a
                                // non-SoundInstance result.
                                Method m = emitter.getClass().getDeclaredMethod("sound");
                                m.setAccessible(true);
                                Object inst = m.invoke(emitter);
                                return inst instanceof SoundInstance s ? s : null;
                            } catch (ReflectiveOperationException | RuntimeException e) { return null; }
                        };
                    } catch (NoSuchFieldException | RuntimeException ignored) {}

                    // Aucun acces connu : pas de son
                    return o -> null;
                }
            };

    /**
     * Ouvre le contexte du son en cours de rendu, depuis son instance de son ou son emitter prive.
     * {@link #end()} le referme.
     */
    public static void begin(Object context) {
        // Cleared first so an earlier context never carries over to a sound this method rejects.
        CURRENT.remove();
        if (context == null) return;
        SoundInstance sound = SOUND_OF.get(context.getClass()).apply(context);
        Vec3 relative = OutsideSoundClient.outsidePosition(sound);
        LitRenderingWorld scenery = ClientView.sceneryWorld();
        if (relative == null || scenery == null || !Config.enabled()) return;
        // Coordonnees du monde de decor : le Planarium est au centre (rayon, rayon, rayon),
        // l'auditeur un bloc au-dessus.
        int r = ClientView.nearRadius();
        // Example: r = 8 puts the Planarium at (8.5, 8.5, 8.5) and the listener at (8.5, 9.5,
        // 8.5); a relative source (2, 0, -3) becomes (10, 8, 5).
        Vec3 cam = new Vec3(r + 0.5, r + 0.5, r + 0.5);
        Vec3 source = relative.add(r, r, r);
        CURRENT.set(new Context(scenery, source, cam.add(0, 1, 0)));
    }

    /** Referme le contexte du son en cours. */
    public static void end() { CURRENT.remove(); }

    /**
     * Null outside begin/end, or when the sound was not handled.
     */
    public static Context current() {
        return CURRENT.get();
    }
}
