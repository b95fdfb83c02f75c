// Stand-in for Create Aeronautics' hot air burner, written for this project's callers: it burns at a
// full signal, its gas output is its capacity at that signal, and on a client its flame's intensity
// eases toward the signal's share.
package dev.eriksonn.aeronautics.content.blocks.hot_air.burner;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HotAirBurnerBlockEntity extends SmartBlockEntity {
    protected double maxCapacity = 1000;
    private int signal = 15;
    private final Intensity intensity = new Intensity();

    public HotAirBurnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int getSignalStrength() {
        return signal;
    }

    public boolean canOutputGas() {
        return signal > 0;
    }

    public double getGasOutput() {
        return maxCapacity * signal / 15;
    }

    public Intensity getClientIntensity() {
        return intensity;
    }

    @Override
    public void tick() {
        if (level != null && level.isClientSide) intensity.value += (signal / 15.0F - intensity.value) * 0.25F;
    }

    /** The flame's intensity on a client, 0 to 1. */
    public static final class Intensity {
        private float value;

        public float getValue() {
            return value;
        }
    }
}
