/*
 * Calls the mixin plugin's shouldApplyMixin on a fixture mixin, then reads back the state
 * MixinHealth recorded for each target.
 */
package com.fenrimex.planariumview.core.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PlanariumMixinPluginTest {
    private static final String MIXIN = "com.fenrimex.planariumview.mixin.integration.fixture.DsPointLightsMixin";

    private static Map<String, MixinHealth.State> states() {
        // Keeps only the fixture group and maps each label to its state. Two requirements sharing
        // a label would make toMap throw.
        return MixinHealth.requirements().stream()
                .filter(r -> r.group().equals("fixture"))
                .collect(Collectors.toMap(MixinHealth.Requirement::label, MixinHealth.Requirement::state));
    }

    @Test
    void optionalMixinsApplyOnlyToPresentTargetsOfTheRightShape() {
        PlanariumMixinPlugin plugin = new PlanariumMixinPlugin();
        // The first argument is the target class. A target that does not resolve is refused, as is
        // the Misfit target, while Fits is accepted.
        assertFalse(plugin.shouldApplyMixin("org.orecruncher.dsurround.Absent", MIXIN));
        assertFalse(plugin.shouldApplyMixin(MIXIN + "$Misfit", MIXIN));
        assertTrue(plugin.shouldApplyMixin(MIXIN + "$Fits", MIXIN));

        Map<String, MixinHealth.State> states = states();
        // Labels name the target by its simple name, with the nested class kept after the dollar
        // sign.
        assertEquals(MixinHealth.State.NOT_APPLICABLE, states.get("DsPointLightsMixin.add dans Absent"));
        assertEquals(MixinHealth.State.DISABLED, states.get("DsPointLightsMixin.add dans DsPointLightsMixin$Misfit"));
        assertEquals(MixinHealth.State.PENDING, states.get("DsPointLightsMixin.add dans DsPointLightsMixin$Fits"));
    }
}
