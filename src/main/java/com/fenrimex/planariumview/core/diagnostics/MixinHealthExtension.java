package com.fenrimex.planariumview.core.diagnostics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

/**
 * Mixin extension feeding the report: its {@code export(...)} hook receives every final
 * transformed class and hands it to {@link MixinHealth#check}.
 */
public final class MixinHealthExtension implements IExtension {
    /**
     * Set before the attempt, so a failed install is never retried.
     */
    private static boolean attempted;

    private MixinHealthExtension() {}

    /**
     * Registers the extension once with the active Mixin transformer and, by reflection, adds it
     * to the list of active extensions.
     */
    static synchronized void install() {
        if (attempted) {
            return;
        }
        attempted = true;
        try {
            // Any other transformer type, or an extensions object that is not Extensions, leaves
            // the report unavailable instead of failing.
            Object current = MixinEnvironment.getCurrentEnvironment().getActiveTransformer();
            if (!(current instanceof IMixinTransformer transformer)
                    || !(transformer.getExtensions() instanceof Extensions extensions)) {
                MixinHealth.unavailable("transformeur Mixin introuvable");
                return;
            }
            MixinHealthExtension extension = new MixinHealthExtension();
            extensions.add(extension);
            // The private list is replaced with a new unmodifiable copy rather than mutated. A
            // missing field or denied access is caught below.
            Field field = Extensions.class.getDeclaredField("activeExtensions");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<IExtension> active = (List<IExtension>) field.get(extensions);
            // The check avoids adding the extension to the list twice.
            if (active == null || !active.contains(extension)) {
                List<IExtension> next = active == null ? new ArrayList<>() : new ArrayList<>(active);
                next.add(extension);
                field.set(extensions, Collections.unmodifiableList(next));
            }
            MixinHealth.installed();
        } catch (Throwable t) {
            MixinHealth.unavailable("extension Mixin : " + t);
        }
    }

    /** Always active. */
    @Override
    public boolean checkActive(MixinEnvironment environment) {
        return true;
    }

    @Override
    public void preApply(ITargetClassContext context) {
    }

    @Override
    public void postApply(ITargetClassContext context) {
    }

    /**
     * Checks the final bytecode of each exported class.
     */
    @Override
    public void export(MixinEnvironment env, String name, boolean force, ClassNode classNode) {
        try {
            MixinHealth.check(name, classNode);
        } catch (MixinHealth.StrictFailure strict) {
            // StrictFailure is rethrown so strict mode really stops loading. Every other error
            // only marks the report unavailable.
            throw strict;
        } catch (Throwable t) {
            // Diagnostics must never break a launch; the report becomes unavailable.
            MixinHealth.unavailable("verification : " + t);
        }
    }
}
