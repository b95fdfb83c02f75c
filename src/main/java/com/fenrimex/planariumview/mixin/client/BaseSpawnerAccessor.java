/*
 * Mixin accessor that exposes BaseSpawner's private spin, spawnDelay and requiredPlayerRange
 * fields, plus a write-only setter for oSpin.
 */
package com.fenrimex.planariumview.mixin.client;

import net.minecraft.world.level.BaseSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and writes the spin and spawn delay state of a spawner's logic.
 */
@Mixin(BaseSpawner.class)
public interface BaseSpawnerAccessor {
	@Accessor("spin")
	double planariumview$getSpin();

	@Accessor("spin")
	void planariumview$setSpin(double spin);

	/**
	 * Only a setter exists for oSpin. Writing it next to spin keeps the previous-frame value that
	 * rendering interpolates from in step.
	 */
	@Accessor("oSpin")
	void planariumview$setOSpin(double oSpin);

	@Accessor("spawnDelay")
	int planariumview$getSpawnDelay();

	@Accessor("spawnDelay")
	void planariumview$setSpawnDelay(int spawnDelay);

	@Accessor("requiredPlayerRange")
	int planariumview$getRequiredPlayerRange();
}
