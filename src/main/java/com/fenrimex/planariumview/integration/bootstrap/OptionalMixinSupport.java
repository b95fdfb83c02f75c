package com.fenrimex.planariumview.integration.bootstrap;

import java.io.IOException;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.service.MixinService;

/** Classe les mixins optionnels selon la presence et la forme de leur classe cible. */
public final class OptionalMixinSupport {
    private static final String PACKAGE = "com.fenrimex.planariumview.mixin.integration.";

    private OptionalMixinSupport() {
    }

    /**
     * Only mixins under the integration package are optional, and its ars_nouveau subpackage is
     * excluded.
     */
    public static boolean isOptional(final String mixinClass) {
        // Les mixins d'Ars Nouveau ne sont jamais optionnels.
        return mixinClass.startsWith(PACKAGE) && !mixinClass.startsWith(PACKAGE + "ars_nouveau.");
    }

    /** Classe un mixin d'apres le bytecode de sa classe cible. */
    public static Result inspect(final String targetClass, final String mixinClass) {
        try {
            ClassNode target = read(targetClass);
            // A null node means the class is absent, which is reported as ABSENT rather than
            // INCOMPATIBLE.
            return (target == null) ?
                    new Result(Status.ABSENT, "classe cible absente") :
                    inspect(mixinClass, target);
        } catch (IOException | RuntimeException | LinkageError e) {
            // Any read failure counts as incompatible, never as absent.
            return new Result(Status.INCOMPATIBLE, "bytecode cible illisible : " + e);
        }
    }

    /** Classe un mixin d'apres un noeud de classe deja lu. */
    public static Result inspect(final String mixinClass, final ClassNode target) {
        String reason = OptionalMixinLayouts.incompatibility(mixinClass, target);
        // The reason is null exactly when the status is SUPPORTED.
        return new Result(reason == null ? Status.SUPPORTED : Status.INCOMPATIBLE, reason);
    }

    /** Lit le bytecode de la classe via le service Mixin ; null si elle est absente. */
    public static ClassNode read(final String targetClass) throws IOException {
        try {
            // Internal slash-separated names are accepted and converted to dotted form.
            return MixinService.getService().getBytecodeProvider()
                    .getClassNode(targetClass.replace('/', '.'), true);
        } catch (ClassNotFoundException absent) {
            // L'absence est l'état normal d'une installation sans cette intégration optionnelle.
            return null;
        }
    }

    public enum Status {
        SUPPORTED,
        ABSENT,
        INCOMPATIBLE
    }

    /**
     * reason is null for SUPPORTED results.
     */
    public record Result(Status status, String reason) {
    }
}
