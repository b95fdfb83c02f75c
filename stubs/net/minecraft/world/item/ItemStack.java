// Stand-in for Minecraft's ItemStack, written for this project's callers: a count of an item. On
// the wire, as the game writes an optional stack: the count as a VarInt (0 for none), then the
// item's registry id and its component changes (none here).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    VarInt.write(buf, 0);
                    return;
                }
                VarInt.write(buf, stack.count);
                VarInt.write(buf, BuiltInRegistries.ITEM.getId(stack.item));
                VarInt.write(buf, 0);
                VarInt.write(buf, 0);
            },
            buf -> {
                int count = VarInt.read(buf);
                if (count <= 0) {
                    return EMPTY;
                }
                Item item = BuiltInRegistries.ITEM.getHolder(VarInt.read(buf)).orElseThrow().value();
                VarInt.read(buf);
                VarInt.read(buf);
                return new ItemStack(item, count);
            });

    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }
}
