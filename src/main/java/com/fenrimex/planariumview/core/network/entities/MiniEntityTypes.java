/*
 * Holds shared limits, NBT key names and type tests used to decide which entities are handled as
 * miniature mobs or vehicles.
 */
package com.fenrimex.planariumview.core.network.entities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;

/** Règles communes pour les mobs/véhicules miniatures. */
public final class MiniEntityTypes {
    public static final int MAX_MOBS       = 64;
    public static final int MAX_VEHICLES   = 64;
    public static final int MAX_ENTITIES   = 128;
    public static final String VEHICLE = "planariumview_is_vehicle";
    public static final String MOUNT   = "planariumview_mount";

    private MiniEntityTypes() {}

    public static boolean vehicle(Entity entity) {
        return entity instanceof Boat || entity instanceof AbstractMinecart;
    }

    /**
     * Operator precedence makes this vehicle OR (living AND not a player AND not an armor stand),
     * so a boat or minecart qualifies even though it is not living.
     */
    public static boolean supported(Entity entity) {
        return vehicle(entity)
                || entity instanceof LivingEntity
                && !(entity instanceof Player) && !(entity instanceof ArmorStand);
    }

    /**
     * Entities that are not living always count as alive; living ones count only while they are
     * not dead or dying.
     */
    public static boolean alive(Entity entity) {
        return !(entity instanceof LivingEntity living) || !living.isDeadOrDying();
    }

    /**
     * Reads the VEHICLE flag from saved data; a compound without that key reads as false.
     */
    public static boolean vehicle(CompoundTag data) {
        return data.getBoolean(VEHICLE);
    }
}
