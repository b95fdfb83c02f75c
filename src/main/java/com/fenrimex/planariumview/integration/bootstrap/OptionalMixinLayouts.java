/*
 * Decides whether an optional mixin can apply by checking that the target class's bytecode, read
 * as an ASM ClassNode, declares the fields and methods that mixin relies on. incompatibility maps
 * the mixin's simple class name to a list of Member requirements, each an exact name, JVM
 * descriptor and static flag, and returns a message for the first one missing. A mixin name with
 * no case has no requirements and is always accepted.
 */
package com.fenrimex.planariumview.integration.bootstrap;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

/** Membres minimaux attendus par chaque mixin optionnel, verifies sur le bytecode de la cible. */
public final class OptionalMixinLayouts {
    private OptionalMixinLayouts() {
    }

    /** Retourne la description du premier membre manquant, ou null. */
    public static String incompatibility(final String mixin, final ClassNode target) {
        // Only the part after the last dot is compared, so the mixin's package does not matter; a
        // name without a dot is used whole, as lastIndexOf returns -1.
        String name = mixin.substring(mixin.lastIndexOf('.') + 1);
        List<Member> required = switch (name) {
            // Descriptors are in JVM form, so a changed field type, parameter list or return type
            // counts as missing just like a renamed member.
            case "YaclOptionListMixin" -> List.of(field("yaclScreen", "Ldev/isxander/yacl3/gui/YACLScreen;"),
                    method("getRowWidth", "()I", false));
            case "YaclGroupHeaderMixin" -> List.of(
                    field("expandMinimizeButton", "Ldev/isxander/yacl3/gui/LowProfileButtonWidget;"),
                    field("screen", "Lnet/minecraft/client/gui/screens/Screen;"),
                    field("this$0", "Ldev/isxander/yacl3/gui/OptionListWidget;"));
            case "YaclPendingMixin" -> List.of(field("config", "Ldev/isxander/yacl3/api/YetAnotherConfigLib;"),
                    field("pendingChanges", "Z"));
            case "YaclUndoButtonMixin" -> List.of(field("screen", "Ldev/isxander/yacl3/gui/YACLScreen;"),
                    field("saveFinishedButton", "Lnet/minecraft/client/gui/components/Button;"),
                    field("cancelResetButton", "Lnet/minecraft/client/gui/components/Button;"),
                    field("undoButton", "Lnet/minecraft/client/gui/components/Button;"),
                    method("updateButtons", "()V", false),
                    method("doLayout", "(Lnet/minecraft/client/gui/navigation/ScreenRectangle;)V", false));
            case "DsDimensionInfoMixin" -> List.of(field("seaLevel", "I"),
                    method("<init>", "(Lnet/minecraft/world/level/Level;)V", false),
                    method("getSeaLevel", "()I", false),
                    method("alwaysOutside", "()Z", false));
            case "DsChunkViewMixin" -> List.of(field("level", "Lnet/minecraft/world/level/Level;"),
                    method("getBlockState",
                            "(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
                            false),
                    method("getFluidState", "(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/FluidState;",
                            false));
            // The final true requires a static method; an instance method with the same name and
            // descriptor would not satisfy it.
            case "DsPointLightsMixin" -> List.of(method("add", "(DDDFFFFF)V", true));
            case "FwLightDataCollectorMixin" -> List.of(method("collectSection", "(JJ)V", false));
            case "ClColorSectionMixin" -> List.of(method("colorSection",
                    "(Lxyz/atmerek/contraptionlights/light/color/ColorLightEngine$Scratch;"
                            + "Lnet/minecraft/world/level/BlockAndTintGetter;IIIZ)[S",
                    true));
            case "ClColorFeatureMixin" -> List.of(method("tag", "(ILnet/minecraft/world/level/BlockAndTintGetter;IIIZ)I",
                    true));
            case "PfPlacementMixin" -> List.of(method("getRandomHeightmapPos",
                            "(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos$MutableBlockPos;)"
                                    + "Lnet/minecraft/world/level/block/state/BlockState;", true),
                    method("getRandomPosition",
                            "(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos$MutableBlockPos;I)"
                                    + "Lnet/minecraft/world/level/block/state/BlockState;", true));
            case "AcAmbersolLightMixin" -> List.of(method("testSkylight",
                    "(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/world/level/block/state/BlockState;"
                            + "Lnet/minecraft/core/BlockPos;)Z", true));
            // Unlisted mixins get an empty list, so the loop finds nothing missing and null is
            // returned.
            default -> List.of();
        };
        for (Member member : required) if (!member.present(target)) return (member.field ? "champ " : "methode ")
                + member.name + ' ' + member.descriptor + (member.isStatic ? " static" : " instance") + " introuvable";
        return null;
    }

    /**
     * Fields are always required as instance fields.
     */
    private static Member field(final String name, final String descriptor) {
        return new Member(true, name, descriptor, false);
    }

    private static Member method(final String name, final String descriptor, final boolean isStatic) {
        return new Member(false, name, descriptor, isStatic);
    }

    private record Member(boolean field, String name, String descriptor, boolean isStatic) {
        /**
         * A member matches only if name, descriptor and static flag all agree; other access bits
         * such as visibility or final are ignored.
         */
        boolean present(final ClassNode target) {
            return field ?
                    target.fields.stream().anyMatch(f -> f.name.equals(name) && f.desc.equals(descriptor)
                            && ((f.access & Opcodes.ACC_STATIC) != 0) == isStatic) :
                    target.methods.stream().anyMatch(m -> m.name.equals(name) && m.desc.equals(descriptor)
                            && ((m.access & Opcodes.ACC_STATIC) != 0) == isStatic);
        }
    }
}
