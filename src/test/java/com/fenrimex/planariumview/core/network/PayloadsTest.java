/*
 * Round-trips one instance of every network payload through its stream codec and checks that each
 * field comes back unchanged. It also checks one payload the codec must refuse. The helpers and
 * DIM are package-visible so other payload tests can share them.
 */
package com.fenrimex.planariumview.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Array;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.UUID;

import com.fenrimex.planariumview.core.network.entities.MiniEntitiesPayload;
import com.fenrimex.planariumview.core.network.entities.MiniLivePayload;
import com.fenrimex.planariumview.core.network.entities.MiniWatchPayload;
import com.fenrimex.planariumview.core.network.entities.MobAnimations;
import com.fenrimex.planariumview.core.network.entities.MobEnvironment;
import com.fenrimex.planariumview.core.network.entities.OutsideMobsPayload;
import com.fenrimex.planariumview.core.network.entities.ViewPrefsPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class PayloadsTest {
    /**
     * One pocket dimension id, shared by these payloads and by FarRingPayloadTest.
     */
    static final ResourceLocation DIM = id("pocket_1");

    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("planariumview", path);
    }

    /** Writes the payload with its codec and reads it back; the reader must take every byte. */
    static <T> T roundTrip(StreamCodec<? super FriendlyByteBuf, T> codec, T payload) {
        // The codec writes into and then reads from this one unpooled buffer, so encode and decode
        // run on the same bytes.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        T back = codec.decode(buf);
        // Leftover bytes mean the reader consumed less than the writer produced. A reader that
        // consumes more fails on the buffer before this check.
        assertEquals(0, buf.readableBytes(), payload.getClass().getSimpleName());
        return back;
    }

    /** Records by component, lists and arrays by element. */
    static void assertSameValue(Object expected, Object actual) throws Exception {
        // Record equality compares array components by reference, so records are walked component
        // by component through their accessors. This lets arrays inside them be compared by
        // content.
        if (expected instanceof Record) {
            // The classes are compared first, so that the accessors of expected can then be
            // invoked on actual.
            assertEquals(expected.getClass(), actual.getClass());
            for (RecordComponent component : expected.getClass().getRecordComponents()) {
                assertSameValue(component.getAccessor().invoke(expected), component.getAccessor().invoke(actual));
            }
        } else if (expected instanceof List<?> list) {
            assertEquals(list.size(), ((List<?>) actual).size());
            for (int i = 0; i < list.size(); i++) assertSameValue(list.get(i), ((List<?>) actual).get(i));
        } else if (expected != null && expected.getClass().isArray()) {
            assertEquals(Array.getLength(expected), Array.getLength(actual));
            // Elements are compared with assertEquals after boxing, one level deep.
            for (int i = 0; i < Array.getLength(expected); i++) assertEquals(Array.get(expected, i), Array.get(actual, i));
        } else {
            // This branch covers null and plain values such as strings, ids and block positions.
            assertEquals(expected, actual);
        }
    }

    static <T> void check(StreamCodec<? super FriendlyByteBuf, T> codec, T payload) throws Exception {
        assertSameValue(payload, roundTrip(codec, payload));
    }

    @Test
    void everyPayloadReadsBackAsWritten() throws Exception {
        // The tag holds an int, a long beyond int range, a float, a list and a nested compound, so
        // one round trip covers several tag types.
        CompoundTag tag = new CompoundTag();
        tag.putInt("int", -3);
        tag.putLong("long", 1L << 40);
        tag.putFloat("float", 0.5F);
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(-1.25));
        tag.put("list", list);
        CompoundTag nested = new CompoundTag();
        nested.putInt("int", 1);
        tag.put("nested", nested);
        // The values 1, 300 and 70000, plus the negative -5, span several magnitudes. A field
        // written too narrowly or as unsigned would come back different.
        FarRingPayload.Data data = new FarRingPayload.Data(new int[]{1, 300, 70000},
                new int[]{FarRingPayload.pack(1, 2, 3), -5}, new int[]{7}, new int[0], new byte[]{1, -2},
                List.of(id("plains"), id("desert")), new byte[]{0, 1}, 3);
        // Negative and very large coordinates exercise block position encoding far from zero.
        BlockPos pos = new BlockPos(-100, -64, 3_000_000);
        MobAnimations.Snapshot living = new MobAnimations.Snapshot(5, 10, false, 0, true, false, -1, 6);
        MobEnvironment environment = new MobEnvironment(true, false, true, true, 0.1F, -0.2F, 0F,
                new MobEnvironment.SquidPose(1F, 2F, 3F));
        List<MobAnimations.Event> events = List.of(new MobAnimations.Event(5L, 12, 100, MobAnimations.Kind.SWING, true, 6));

        check(AmbiencePayload.STREAM_CODEC, new AmbiencePayload(DIM, id("plains"), true, false, id("overworld"), -60, 63, 384));
        check(FarRingPayload.STREAM_CODEC, new FarRingPayload(DIM, pos, 2, 12, 384, data));
        check(FlightPayload.STREAM_CODEC, FlightPayload.section(DIM, 42L, data));
        check(FlightPayload.STREAM_CODEC, FlightPayload.view(DIM, pos, 4, -64, 320));
        check(LightningPayload.STREAM_CODEC, new LightningPayload(DIM, 1.5, -2.25, 3.0, -7L));
        check(LunarPayload.STREAM_CODEC, new LunarPayload(DIM, id("overworld"), tag));
        check(MiniLightPayload.STREAM_CODEC, new MiniLightPayload(DIM, new byte[]{0, 15, -1}));
        check(NeighborPocketsPayload.STREAM_CODEC, new NeighborPocketsPayload(DIM,
                List.of(new NeighborPocketsPayload.Entry(NeighborPocketsPayload.ORIGIN, data))));
        check(NeighborPrefsPayload.STREAM_CODEC, new NeighborPrefsPayload(-1));
        check(OutsideRecordPayload.STREAM_CODEC, new OutsideRecordPayload(DIM, -1L, "cat", 1, 2, 3));
        check(OutsideSoundPayload.STREAM_CODEC, new OutsideSoundPayload(DIM, id("cow"), 5, 0.8F, 1.2F, 1, 2, 3,
                OutsideSoundPayload.MOBS));
        check(OutsideViewDeltaPayload.STREAM_CODEC, new OutsideViewDeltaPayload(DIM, 32, pos, tag));
        check(OutsideViewPayload.STREAM_CODEC, new OutsideViewPayload(true, DIM, 32, tag, new byte[]{1, 2}, pos,
                List.of(id("plains")), new byte[]{0}, new int[]{-64, 80}, new byte[]{1, 2}));
        // The non-ASCII name exercises string encoding.
        check(SkyPayload.STREAM_CODEC, new SkyPayload(DIM, 6000L, true, 0.5F, 0.25F, 0xFF00FF, 0x123456, 7, 15, 3,
                id("overworld"), id("overworld"), true, "Planarium é"));
        check(SoundPrefsPayload.STREAM_CODEC, new SoundPrefsPayload(false, true, false, true));
        check(SubLevelPayload.STREAM_CODEC, new SubLevelPayload(DIM, true, tag));
        check(SubLevelPrefsPayload.STREAM_CODEC, new SubLevelPrefsPayload(true));
        check(ViewTogglePayload.STREAM_CODEC, new ViewTogglePayload(false));
        // The values include both ends of the signed byte range, plus a source of 300.
        check(WallPayload.STREAM_CODEC, new WallPayload(DIM, new int[]{-128, 0, 1, 2, 3, 4, 5, 6, 15, 127},
                new int[]{-1, 0, 1, 2, 3, 4, 5, 6, 7, 300}));
        check(MiniEntitiesPayload.STREAM_CODEC, new MiniEntitiesPayload(DIM, tag));
        check(MiniLivePayload.STREAM_CODEC, new MiniLivePayload(DIM, 9, true, List.of(
                new MiniLivePayload.Entry(new UUID(1, 2), 1.5F, 64F, -3F, 90F, -45F, 0F,
                        MiniLivePayload.Entry.ON_GROUND | MiniLivePayload.Entry.IN_WATER, 12,
                        new byte[]{1}, new byte[]{2, 3}, living, environment),
                new MiniLivePayload.Entry(new UUID(3, 4), 0F, 0F, 0F, 0F, 0F, 0F, 0)), events));
        check(MiniWatchPayload.STREAM_CODEC, new MiniWatchPayload(true, pos, 10, true));
        check(OutsideMobsPayload.STREAM_CODEC, new OutsideMobsPayload(DIM, 3, pos, 40, true, List.of(
                new OutsideMobsPayload.Entry(1, 1F, 2F, 3F, 4F, 5F, 6F, 7F, -1, 0, null, null, new byte[0], new byte[0]),
                new OutsideMobsPayload.Entry(2, 1F, 2F, 3F, 4F, 5F, 6F, 7F, 7, 1,
                        new OutsideMobsPayload.VehicleState(0.5F, -0.5F, 3, true, -1), tag,
                        new byte[]{9}, new byte[]{8}, living, environment)),
                new int[]{4, 5}, events, true));
        check(ViewPrefsPayload.STREAM_CODEC, new ViewPrefsPayload(12, true, 2));
    }

    @Test
    void moreWeatherColumnsThanAViewHoldsAreRefused() {
        OutsideViewPayload tooMany = new OutsideViewPayload(true, DIM, 32, new CompoundTag(),
                new byte[0], BlockPos.ZERO, List.of(), new byte[0], new int[4226], new byte[0]);
        assertThrows(IllegalArgumentException.class, () -> roundTrip(OutsideViewPayload.STREAM_CODEC, tooMany));
    }
}
