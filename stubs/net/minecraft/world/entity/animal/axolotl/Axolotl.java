// Stand-in for Minecraft's Axolotl, written for this project's callers.
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Axolotl extends LivingEntity {
    public Axolotl(EntityType<? extends Axolotl> type, Level level) {
        super(type, level);
    }
}
