/*
 * Checks which outside sound categories SoundPrefsPayload.allows lets through for given flags.
 */
package com.fenrimex.planariumview.core.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SoundPrefsPayloadTest {
    @Test
    void mobsFollowTheirOwnFlagAndWorldSwitchesTheOthers() {
        SoundPrefsPayload worldOff = new SoundPrefsPayload(false, true, true, true);
        // With the first flag false, mobs still pass while blocks and explosions do not.
        assertTrue(worldOff.allows(OutsideSoundPayload.MOBS));
        assertFalse(worldOff.allows(OutsideSoundPayload.BLOCKS) || worldOff.allows(OutsideSoundPayload.EXPLOSIONS));

        SoundPrefsPayload blocksOnly = new SoundPrefsPayload(true, false, true, false);
        // With the first flag true, blocks pass even though mobs and explosions are refused here.
        assertFalse(blocksOnly.allows(OutsideSoundPayload.MOBS) || blocksOnly.allows(OutsideSoundPayload.EXPLOSIONS));
        assertTrue(blocksOnly.allows(OutsideSoundPayload.BLOCKS));
        assertTrue(blocksOnly.allows(7)); // any other category goes with blocks
    }
}
