/*
 * Tests how FarRingPayload packs cell coordinates and when a ring counts as clear.
 */
package com.fenrimex.planariumview.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class FarRingPayloadTest {
    @Test
    void cellsPackNineBitsPerAxis() {
        // 1 + 2·512 + 3·512² = 787457, so X takes the low nine bits, then Y, then Z.
        assertEquals(787457, FarRingPayload.pack(1, 2, 3));
        // ORing in NEIGHBOR_ONLY leaves all three unpacked coordinates unchanged for this cell.
        int edge = FarRingPayload.pack(511, 0, 511) | FarRingPayload.NEIGHBOR_ONLY;
        assertEquals(511, FarRingPayload.unpackX(edge));
        assertEquals(0, FarRingPayload.unpackY(edge));
        assertEquals(511, FarRingPayload.unpackZ(edge));
        // 512 spills into the next field.
        assertEquals(0, FarRingPayload.unpackX(FarRingPayload.pack(512, 0, 0)));
        assertEquals(1, FarRingPayload.unpackY(FarRingPayload.pack(512, 0, 0)));
    }

    @Test
    void aRingWithoutBlocksIsClear() {
        assertTrue(FarRingPayload.clear(PayloadsTest.DIM).isClear());
        FarRingPayload.Data blocks = new FarRingPayload.Data(new int[]{1}, new int[]{0}, new int[0], new int[0],
                new byte[0], List.of(), new byte[0], 0);
        // A single block entry makes the ring not clear. With Data.EMPTY, the same position and
        // sizes count as clear.
        assertFalse(new FarRingPayload(PayloadsTest.DIM, BlockPos.ZERO, 2, 8, 64, blocks).isClear());
        assertTrue(new FarRingPayload(PayloadsTest.DIM, BlockPos.ZERO, 2, 8, 64, FarRingPayload.Data.EMPTY).isClear());
    }
}
