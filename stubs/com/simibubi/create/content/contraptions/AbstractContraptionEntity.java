// Stand-in for Create's AbstractContraptionEntity, written for this project's callers: the entity a
// contraption moves as, at its anchor; a point of the contraption's space is carried into the level
// by the entity's turn about the anchor block's centre, then its position.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        return rotate(local.subtract(0.5, 0.5, 0.5), partialTicks).add(0.5, 0.5, 0.5).add(position());
    }

    /** A point about the anchor block's centre, turned as the contraption stands at the partial tick. */
    protected abstract Vec3 rotate(Vec3 local, float partialTicks);
}
