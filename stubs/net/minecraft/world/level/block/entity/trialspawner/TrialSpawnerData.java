// Stand-in for Minecraft's TrialSpawnerData, written for this project's callers: a trial spawner's
// state.
package net.minecraft.world.level.block.entity.trialspawner;

public class TrialSpawnerData {
    double spin;
    double oSpin;
}
