package com.fenrimex.planariumview.core.diagnostics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime report on our mixins: after a target class has been transformed, the export hook checks
 * that the injected handlers are actually called in the resulting bytecode.
 * {@code MixinHealthReport} prints the summary once the server has started.
 *
 * <p>Units are registered by {@link PlanariumMixinPlugin} and checked in {@link #check}.
 *
 * <p>Strict mode ({@code -Dplanariumview.strictMixins=true}): an inactive or disabled mixin
 * throws a {@link StrictFailure}.
 */
public final class MixinHealth {
    private static final Logger LOGGER = LoggerFactory.getLogger("planariumview");
    static final String COMPAT_PACKAGE = "com.fenrimex.planariumview.mixin.integration.";
    static final String CORE = "core";

    private static final String MIXIN_MERGED =
            "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    /** MixinHealth's own annotations are CLASS-retention: they are read from the bytecode. */
    private static final String EXPECT_IN =
            "Lcom/fenrimex/planariumview/core/diagnostics/ExpectIn;";
    private static final String ALTERNATIVE =
            "Lcom/fenrimex/planariumview/core/diagnostics/Alternative;";

    /** Injector annotations — a method is a mixin unit only if one of these is found, so the
     *  analysis does not depend on the method being named "planariumview$". */
    private static final Set<String> INJECTORS = Set.of(
            "Lorg/spongepowered/asm/mixin/injection/Inject;",
            "Lorg/spongepowered/asm/mixin/injection/Redirect;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;",
            "Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;",
            "Lcom/llamalad7/mixinextras/injector/ModifyReturnValue;",
            "Lcom/llamalad7/mixinextras/injector/ModifyReceiver;",
            "Lcom/llamalad7/mixinextras/injector/WrapWithCondition;",
            // MixinExtras v2 variant.
            "Lcom/llamalad7/mixinextras/injector/v2/WrapWithCondition;",
            "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;",
            "Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;");

    /**
     * Read once, when the class initializes. Changing the system property later has no effect.
     */
    static final boolean STRICT = Boolean.getBoolean("planariumview.strictMixins");

    public enum State { PENDING, OK, FAILED, NOT_APPLICABLE, DISABLED }

    /**
     * One injector of a mixin for one target. {@code mixin}/{@code handler}/{@code descriptor}
     * identify the injected method together with its parameters, so overloaded handlers stay
     * distinct; {@code group} is the optional module it belongs to, derived from the package.
     */
    private static final class Unit {
        /**
         * target is always stored dotted, because register() converts it. handler and descriptor
         * are the raw ASM method name and descriptor.
         */
        final String mixin, handler, descriptor, target, group;
        /** Group/@Alternative name shared among the variants of one requirement. */
        final String alternative;
        State state = State.PENDING;

        Unit(String mixin, String handler, String descriptor, String target,
             String group, String alternative, State state) {
            this.mixin = mixin;
            this.handler = handler;
            this.descriptor = descriptor;
            this.target = target;
            this.group = group;
            this.alternative = alternative;
            this.state = state;
        }

        /**
         * Units sharing an alternative form one requirement; any other unit is its own requirement.
         */
        String requirementKey() {
            return alternative != null
                    ? "alt:" + alternative
                    : "unit:" + mixin + "#" + handler + descriptor + "@" + target;
        }

        /**
         * Alternatives label by mixin and handler only, because their variants may span several
         * targets.
         */
        String label() {
            String name = simpleName(mixin)
                    + (handler == null ? "" : "." + handler.replace("planariumview$", ""));
            return alternative != null
                    ? name + " (variantes)"
                    : name + " dans " + simpleName(target);
        }
    }

    /** Neutral summary presented by runtime reports without exposing the private unit model. */
    public record Requirement(String group, String label, State state) {}

    /**
     * These four collections are only touched while holding the MixinHealth class lock.
     */
    private static final List<Unit> UNITS = new ArrayList<>();
    private static final Map<String, List<Unit>> BY_TARGET = new HashMap<>();
    /**
     * Keys are "mixinClass|dottedTarget", so a pair is inventoried at most once even if register()
     * is called again.
     */
    private static final Set<String> REGISTERED = new HashSet<>();
    /**
     * Keys are either "disabled:mixin|target" or a requirementKey(). Each warning is logged at
     * most once.
     */
    private static final Set<String> WARNED = new HashSet<>();
    /**
     * Volatile because these flags are read without the lock, for example by hasObservedTarget().
     */
    private static volatile boolean targetObserved;
    private static volatile boolean installed;
    private static volatile String unavailable;

    private MixinHealth() {}

    static void installed() {
        MixinHealth.installed = true;
    }

    /**
     * Called from {@code shouldApplyMixin} for a mixin disabled before injection: warns once and,
     * in strict mode, fails.
     */
    static synchronized void disabled(String mixinClass, String target, String reason) {
        // The warning is deduplicated, but in strict mode every call throws, including repeated
        // calls.
        final String key = "disabled:" + mixinClass + "|" + target;
        final String message = "[Planarium Panorama] Compatibilite desactivee avant injection : "
                + simpleName(mixinClass) + " dans " + target + " (" + reason + ")";
        if (WARNED.add(key)) {
            LOGGER.warn(message);
        }
        if (STRICT) {
            throw new StrictFailure(message);
        }
    }

    /**
     * Records the first reason why the report cannot be produced and warns about it once.
     */
    static synchronized void unavailable(String reason) {
        // The first reason wins. Later reasons are dropped silently, including the one passed in
        // again by MixinHealthReport.
        if (unavailable == null) {
            unavailable = reason;
            LOGGER.warn("[Planarium Panorama] Bilan des mixins indisponible ({})", reason);
        }
    }

    /**
     * Non-null if the report could not be produced, including when the extension was never installed.
     */
    public static String unavailableReason() {
        if (unavailable != null) {
            return unavailable;
        }
        if (!installed) {
            return "extension Mixin non installee";
        }
        return null;
    }

    /**
     * {@code true} once the extension has checked at least one class targeted by our mixins.
     */
    static boolean hasObservedTarget() {
        return targetObserved;
    }

    /**
     * Registers the injectors of a mixin class for one target, once per pair. An injector whose
     * {@link ExpectIn} does not name the target is skipped.
     *
     * @param mixinNode bytecode of the mixin class; null makes the report unavailable.
     * @param initial state derived from the optional-mod check before injection.
     */
    static synchronized void register(String mixinClass, String targetClass,
            ClassNode mixinNode, State initial) {
        String target = dotted(targetClass);
        // The pair is marked before the null check. An unreadable node is therefore reported once,
        // and a later call with a readable node is ignored.
        if (!REGISTERED.add(mixinClass + "|" + target)) {
            return;
        }
        String group = groupOf(mixinClass);
        if (mixinNode == null || mixinNode.methods == null) {
            unavailable("inventaire illisible : " + mixinClass);
            return;
        }
        for (MethodNode method : mixinNode.methods) {
            if (!injector(method)) {
                continue;
            }
            List<String> declared = strings(annotation(method, EXPECT_IN));
            if (declared != null && !matches(target, declared)) {
                continue; // Declared as targeted elsewhere.
            }
            String alternative = string(annotation(method, ALTERNATIVE));
            // The group prefix keeps @Alternative names scoped to their module.
            add(new Unit(mixinClass, method.name, method.desc, target,
                    group, alternative == null ? null : group + "/" + alternative, initial));
        }
    }

    private static void add(Unit unit) {
        UNITS.add(unit);
        // BY_TARGET is keyed by dotted name, matching the dotted lookup in check().
        BY_TARGET.computeIfAbsent(unit.target, k -> new ArrayList<>()).add(unit);
    }

    /**
     * Inspects a target class's final bytecode.
     */
    static void check(String name, ClassNode node) {
        // Nothing to inspect without a class node.
        if (node == null || node.methods == null) {
            return;
        }
        List<Unit> affected;
        synchronized (MixinHealth.class) {
            // The list is copied so the bytecode scan below can run without holding the lock.
            List<Unit> units = BY_TARGET.get(dotted(name));
            if (units == null) {
                return;
            }
            affected = new ArrayList<>(units);
        }
        // Set even when every affected unit is skipped as not applicable or disabled.
        targetObserved = true;

        // Scan outside the lock: ASM traversal involves no mutable shared state.
        Map<String, Integer> calls = calls(node);

        List<String> failures = new ArrayList<>();
        synchronized (MixinHealth.class) {
            for (Unit unit : affected) {
                // Units that were not applied are not judged by the bytecode.
                if (unit.state == State.NOT_APPLICABLE || unit.state == State.DISABLED) {
                    continue;
                }
                int sites = 0;
                // A handler counts when it carries @MixinMerged from this mixin, has exactly the
                // same descriptor, and has either the same name or a name ending in "$" plus the
                // handler name.
                for (MethodNode impl : node.methods) {
                    if (unit.mixin.equals(mergedFrom(impl))
                            && (impl.name.equals(unit.handler)
                                    || impl.name.endsWith("$" + unit.handler))
                            && impl.desc.equals(unit.descriptor)) {
                        // A handler that was never merged, or merged but never referenced, leaves
                        // sites at 0 and fails.
                        sites += calls.getOrDefault(impl.name + impl.desc, 0);
                    }
                }
                // Checking the same target again overwrites the previous verdict.
                unit.state = sites > 0 ? State.OK : State.FAILED;
            }

            for (Unit unit : affected) {
                if (unit.state != State.FAILED) {
                    continue;
                }
                String key = unit.requirementKey();
                // An alternative fails only when none of its variants is active or still pending.
                if (state(key) != State.FAILED) {
                    continue;
                }
                // Only the first failure of a requirement is warned and added to the strict
                // message.
                if (WARNED.add(key)) {
                    LOGGER.warn("[Planarium Panorama] Mixin inactif ({}) : {}",
                            groupOf(unit.mixin), unit.label());
                    failures.add(unit.label());
                }
            }
        }
        // Thrown after the lock is released, so the shared state is already updated.
        if (STRICT && !failures.isEmpty()) {
            String message = "[Planarium Panorama] Mixins inactifs (planariumview.strictMixins) : "
                    + failures;
            LOGGER.error(message);
            throw new StrictFailure(message);
        }
    }

    /** Thrown in strict mode; passed through by the extension instead of being swallowed. */
    static final class StrictFailure extends IllegalStateException {
        StrictFailure(String message) {
            super(message);
        }
    }

    /** One entry per requirement, in registration order, with its combined state. */
    public static synchronized List<Requirement> requirements() {
        // LinkedHashMap keeps first-registration order. The label comes from the first unit
        // registered for each key.
        Map<String, Requirement> requirements = new LinkedHashMap<>();
        for (Unit unit : UNITS) {
            String key = unit.requirementKey();
            if (!requirements.containsKey(key)) {
                requirements.put(key, new Requirement(unit.group, unit.label(), state(key)));
            }
        }
        return new ArrayList<>(requirements.values());
    }

    /**
     * The caller must hold the class lock. Precedence: any OK wins, then PENDING, then FAILED,
     * then DISABLED. If every unit is NOT_APPLICABLE, or none exists, the result is
     * NOT_APPLICABLE.
     */
    private static State state(String key) {
        boolean pending = false;
        boolean failed = false;
        boolean disabled = false;
        boolean applicable = false;
        for (Unit unit : UNITS) {
            if (!unit.requirementKey().equals(key) || unit.state == State.NOT_APPLICABLE) {
                continue;
            }
            applicable = true;
            if (unit.state == State.OK) {
                return State.OK;
            }
            pending |= unit.state == State.PENDING;
            failed |= unit.state == State.FAILED;
            disabled |= unit.state == State.DISABLED;
        }
        if (!applicable) {
            return State.NOT_APPLICABLE;
        }
        return pending ? State.PENDING : failed ? State.FAILED : disabled ? State.DISABLED : State.FAILED;
    }

    /**
     * Counts, per name and descriptor, the references from the class's own code to its methods:
     * direct calls and method handles passed to invokedynamic bootstraps.
     */
    private static Map<String, Integer> calls(ClassNode node) {
        // Only references whose owner is node.name (internal, slash-separated) are counted. Calls
        // from other classes do not make a handler count as active.
        Map<String, Integer> calls = new HashMap<>();
        for (MethodNode method : node.methods) {
            if (method.instructions == null) {
                continue;
            }
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(node.name)) {
                    calls.merge(call.name + call.desc, 1, Integer::sum);
                } else if (insn instanceof InvokeDynamicInsnNode indy
                        && indy.bsmArgs != null) {
                    // Method references and lambdas appear as handle arguments of the bootstrap:
                    // without this branch, a handler referenced like that looks inactive.
                    for (Object arg : indy.bsmArgs) {
                        if (arg instanceof Handle handle && handle.getOwner().equals(node.name)) {
                            calls.merge(handle.getName() + handle.getDesc(), 1, Integer::sum);
                        }
                    }
                }
            }
        }
        return calls;
    }

    private static String mergedFrom(MethodNode method) {
        AnnotationNode merged = annotation(method, MIXIN_MERGED);
        if (merged == null || merged.values == null) {
            return null;
        }
        // ASM stores annotation values as alternating name/value entries, so only even indices are
        // names.
        for (int i = 0; i + 1 < merged.values.size(); i += 2) {
            if ("mixin".equals(merged.values.get(i)) && merged.values.get(i + 1) instanceof String s) {
                return dotted(s);
            }
        }
        return null;
    }

    private static boolean injector(MethodNode method) {
        for (List<AnnotationNode> annotations : annotationLists(method)) {
            for (AnnotationNode annotation : annotations) {
                if (INJECTORS.contains(annotation.desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AnnotationNode annotation(MethodNode method, String descriptor) {
        for (List<AnnotationNode> annotations : annotationLists(method)) {
            for (AnnotationNode annotation : annotations) {
                if (descriptor.equals(annotation.desc)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    /**
     * CLASS-retention annotations such as ExpectIn and Alternative end up in invisibleAnnotations,
     * so both lists are searched.
     */
    private static List<List<AnnotationNode>> annotationLists(MethodNode method) {
        List<List<AnnotationNode>> result = new ArrayList<>(2);
        if (method.visibleAnnotations != null) {
            result.add(method.visibleAnnotations);
        }
        if (method.invisibleAnnotations != null) {
            result.add(method.invisibleAnnotations);
        }
        return result;
    }

    private static String string(AnnotationNode annotation) {
        Object value = value(annotation);
        return value instanceof String s ? s : null;
    }

    /**
     * ASM gives array values as a List. Returns null only when the annotation or its value is
     * absent. An empty ExpectIn yields an empty list, and the injector is then skipped for every
     * target.
     */
    private static List<String> strings(AnnotationNode annotation) {
        Object value = value(annotation);
        if (value instanceof String s) {
            return List.of(s);
        }
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof String s) {
                    result.add(s);
                }
            }
            return result;
        }
        return null;
    }

    private static Object value(AnnotationNode annotation) {
        if (annotation == null || annotation.values == null) {
            return null;
        }
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if ("value".equals(annotation.values.get(i))) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Example: target "a.b.Outer$Inner" matches "Inner" through '$', matches "b/Outer$Inner"
     * through '.', and does not match "Outer".
     */
    private static boolean matches(String target, List<String> declared) {
        for (String name : declared) {
            String wanted = dotted(name);
            if (target.equals(wanted) || target.endsWith("." + wanted) || target.endsWith("$" + wanted)) {
                return true;
            }
        }
        return false;
    }

    /** Group derived from the package: adding "integration.mymod.*" creates a group without touching the code. */
    static String groupOf(String mixinClass) {
        // Example: COMPAT_PACKAGE + "create.FooMixin" gives "create". A class placed directly in
        // COMPAT_PACKAGE, or one outside it, gives CORE.
        if (!mixinClass.startsWith(COMPAT_PACKAGE)) {
            return CORE;
        }
        String rest = mixinClass.substring(COMPAT_PACKAGE.length());
        int dot = rest.indexOf('.');
        return dot < 0 ? CORE : rest.substring(0, dot);
    }

    private static String dotted(String name) {
        return name.replace('/', '.');
    }

    /**
     * Only the part after the last '.' is kept. '$' is kept as-is, so "a.B$C" gives "B$C".
     */
    private static String simpleName(String name) {
        String dotted = dotted(name);
        return dotted.substring(dotted.lastIndexOf('.') + 1);
    }
}
