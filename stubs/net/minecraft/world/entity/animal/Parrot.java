// Stand-in for Minecraft's Parrot, written for this project's callers: a bird and its wing flaps.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Parrot extends Mob {
    public float flap;
    public float flapSpeed;
    public float oFlapSpeed;
    public float oFlap;


    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }
}
