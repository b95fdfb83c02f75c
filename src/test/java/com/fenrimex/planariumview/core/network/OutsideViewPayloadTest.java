package com.fenrimex.planariumview.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class OutsideViewPayloadTest {
    @Test
    void clearingSendsAnInactiveEmptyView() {
        OutsideViewPayload clear = PayloadsTest.roundTrip(OutsideViewPayload.STREAM_CODEC,
                OutsideViewPayload.clear(PayloadsTest.DIM));
        assertFalse(clear.active());
        assertEquals(PayloadsTest.DIM, clear.pocketDim());
        assertEquals(0, clear.radius());
        assertEquals(BlockPos.ZERO, clear.origin());
        assertEquals(new CompoundTag(), clear.template());
        assertTrue(clear.biomePalette().isEmpty());
        assertEquals(0, clear.light().length + clear.biomes().length + clear.rainTops().length + clear.precip().length);
    }

    @Test
    void moreWeatherColumnsThanAViewHoldsAreRefused() {
        OutsideViewPayload tooMany = new OutsideViewPayload(true, PayloadsTest.DIM, 32, new CompoundTag(),
                new byte[0], BlockPos.ZERO, List.of(), new byte[0], new int[4226], new byte[0]);
        assertThrows(IllegalArgumentException.class,
                () -> PayloadsTest.roundTrip(OutsideViewPayload.STREAM_CODEC, tooMany));
    }
}
