package com.fenrimex.planariumview.integration.create;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Writes a bearing block entity's angle fields by name, the fields looked up once per class.
 */
public final class BearingAngles {

    private record Fields(Field angle, Field prevAngle) {}

    /**
     * Cached per class, including a null result, so the hierarchy is searched once per type.
     */
    private static final ClassValue<Fields> FIELDS = new ClassValue<>() {
        @Override
        protected Fields computeValue(Class<?> type) {
            return new Fields(find(type, "angle"), find(type, "prevAngle"));
        }
    };

    private BearingAngles() {}

    public static void set(BlockEntity entity, float angle) {
        if (entity == null) return;
        Fields fields = FIELDS.get(entity.getClass());
        // Without an angle field nothing is written, prevAngle included.
        if (fields.angle == null) return;
        try {
            fields.angle.setFloat(entity, angle);
            // Writing prevAngle too leaves no difference between the two values.
            if (fields.prevAngle != null) fields.prevAngle.setFloat(entity, angle);
        } catch (IllegalAccessException | RuntimeException ignored) {
            // the angle is left where it was
        }
    }

    /** The first non-static float field of that name, searched up to BlockEntity. */
    private static Field find(Class<?> type, String name) {
        // Stops below BlockEntity, so its own fields are never considered.
        for (Class<?> at = type; at != null && at != BlockEntity.class; at = at.getSuperclass()) {
            try {
                Field field = at.getDeclaredField(name);
                // A static or non-float field of that name is passed over for one higher up.
                if (field.getType() != float.class || Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // looked one class higher
            } catch (RuntimeException | LinkageError e) {
                // A field that cannot be made accessible gives up the search for that class.
                return null;
            }
        }
        return null;
    }
}
