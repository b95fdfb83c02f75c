package com.fenrimex.planariumview.core.diagnostics;

import com.fenrimex.planariumview.integration.bootstrap.OptionalMixinSupport;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin gating the optional compatibilities: an optional mixin is applied only if
 * {@link OptionalMixinSupport} reports its target as supported. Every mixin is also registered with
 * {@link MixinHealth}, whose results are reported by {@link MixinHealthExtension} and
 * {@link MixinHealthReport}.
 *
 * <p>Mixins that are not optional are always applied.
 */
public final class PlanariumMixinPlugin implements IMixinConfigPlugin {
    /**
     * Caches the inspection per "mixin|target", so OptionalMixinSupport.inspect runs once per
     * pair.
     */
    private final Map<String, OptionalMixinSupport.Result> supported = new HashMap<>();

    @Override
    public void onLoad(String mixinPackage) {
        MixinHealthExtension.install();
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Non-optional mixins skip inspection and are always treated as supported.
        OptionalMixinSupport.Result result = OptionalMixinSupport.isOptional(mixinClassName)
                ? supported.computeIfAbsent(mixinClassName + "|" + targetClassName,
                        ignored -> OptionalMixinSupport.inspect(targetClassName, mixinClassName))
                : new OptionalMixinSupport.Result(OptionalMixinSupport.Status.SUPPORTED, null);
        MixinHealth.State initial = switch (result.status()) {
            case SUPPORTED -> MixinHealth.State.PENDING;
            case ABSENT -> MixinHealth.State.NOT_APPLICABLE;
            // Present but incompatible: not applied, and reported as disabled.
            case INCOMPATIBLE -> MixinHealth.State.DISABLED;
        };
        try {
            // Read the mixin's bytecode and register its injectors with their initial state.
            ClassNode mixinNode = OptionalMixinSupport.read(mixinClassName);
            if (mixinNode == null) {
                throw new IOException("Mixin illisible : " + mixinClassName);
            }
            MixinHealth.register(mixinClassName, targetClassName, mixinNode, initial);
        } catch (Throwable t) {
            // Inventory unreadable: the report becomes unavailable rather than wrong.
            MixinHealth.unavailable("inventaire : " + t);
        }
        // DISABLED concerns this (mixin, target) pair only.
        if (initial == MixinHealth.State.DISABLED) {
            // In strict mode this throws StrictFailure out of shouldApplyMixin.
            MixinHealth.disabled(mixinClassName, targetClassName, result.reason());
        }
        // Only SUPPORTED pairs are applied. ABSENT and INCOMPATIBLE pairs are skipped.
        return initial == MixinHealth.State.PENDING;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null means no extra mixins are added beyond those in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
