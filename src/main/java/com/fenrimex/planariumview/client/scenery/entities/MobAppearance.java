package com.fenrimex.planariumview.client.scenery.entities;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/** Applique l'apparence reçue du serveur (données d'entité, équipement) à la copie. */
public final class MobAppearance {
    private static final Logger LOGGER = LogUtils.getLogger();

    private MobAppearance() {}

    /** Rejoue sur la copie les données d'entité reçues du serveur. Une faute de décodage est tolérée :
     * rien n'est alors appliqué et la copie ne plante pas. */
    public static void data(Entity entity, byte[] payload, RegistryAccess registries) {
        if (payload == null || payload.length == 0) return;
        // The buffer is released in finally on every path, including decode failures.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(payload), registries);
        try {
            List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
            while (buf.isReadable()) {
                int id = buf.readUnsignedByte();
                // Values before 0xFF are collected. Nothing is assigned if decoding throws first,
                // because assignValues runs only after the loop.
                if (id == 0xFF) break; // terminateur de SynchedEntityData
                values.add(SynchedEntityData.DataValue.read(buf, id));
            }
            entity.getEntityData().assignValues(values);
        } catch (RuntimeException e) {
            LOGGER.debug("[Planarium Panorama] Donnees d'une copie de mob ignorees", e);
        } finally {
            buf.release();
        }
    }

    /** Même principe pour l'équipement : un {@link ItemStack} par {@link EquipmentSlot}, relu dans l'ordre
     * des emplacements jusqu'à la fin des données, puis posé sur la copie. */
    public static void equipment(LivingEntity entity, byte[] payload, RegistryAccess registries) {
        if (payload == null || payload.length == 0) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(payload), registries);
        try {
            // Stacks are read in EquipmentSlot.values() order. A short payload leaves later slots
            // untouched. A failure midway keeps the slots already set.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!buf.isReadable()) break;
                ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                entity.setItemSlot(slot, stack);
            }
        } catch (RuntimeException e) {
            LOGGER.debug("[Planarium Panorama] Equipement d'une copie de mob ignore", e);
        } finally {
            buf.release();
        }
    }
}
