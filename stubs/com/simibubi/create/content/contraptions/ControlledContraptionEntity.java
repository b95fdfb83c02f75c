// Stand-in for Create's ControlledContraptionEntity, written for this project's callers: a
// contraption turned about the vertical by its controller (a bearing, the block under its anchor) at
// a speed in degrees a tick.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.Create;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ControlledContraptionEntity extends AbstractContraptionEntity {
    private BlockPos controllerPos;
    private float angle;
    private float prevAngle;
    private float speed;

    public ControlledContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A contraption of the blocks given, anchored at a block and turned by the bearing under it. */
    public static ControlledContraptionEntity create(Level level, BlockPos anchor, Contraption contraption, float speed) {
        ControlledContraptionEntity entity = new ControlledContraptionEntity(Create.CONTROLLED_CONTRAPTION, level);
        entity.contraption = contraption;
        entity.speed = speed;
        entity.setPos(anchor.getX(), anchor.getY(), anchor.getZ());
        entity.controllerPos = anchor.below();
        return entity;
    }

    public float getAngle(float partialTicks) {
        return Mth.lerp(partialTicks, prevAngle, angle);
    }

    @Override
    public void tick() {
        prevAngle = angle;
        angle = (angle + speed) % 360;
        // The bearing stays under the anchor wherever the contraption is carried.
        controllerPos = blockPosition().below();
    }

    @Override
    protected Vec3 rotate(Vec3 local, float partialTicks) {
        return local.yRot((float) Math.toRadians(-getAngle(partialTicks)));
    }
}
