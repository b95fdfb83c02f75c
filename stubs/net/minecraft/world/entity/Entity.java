// Stand-in for Minecraft's Entity, written for this project's callers: anything that lives in a
// level apart from blocks. It has a position and a box sized by its type, a rotation, a motion,
// riders, and a save in the game's NBT layout (id, Pos, Motion, Rotation, OnGround, UUID).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.common.collect.ImmutableList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** How the entity holds its body, seen by the players. */
    private static final EntityDataAccessor<Pose> DATA_POSE = new EntityDataAccessor<>(6, EntityDataSerializers.POSE);

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private final SynchedEntityData entityData = new SynchedEntityData();
    private ImmutableList<Entity> passengers = ImmutableList.of();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    protected boolean wasTouchingWater;
    protected boolean wasEyeInWater;
    private boolean invisible;
    private Entity vehicle;
    private RemovalReason removalReason;
    /** Position and turn at the previous tick, for drawing between ticks. */
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public boolean noPhysics;
    protected final RandomSource random = RandomSource.create();
    private int remainingFireTicks;
    private boolean sharedFlagOnFire;
    private boolean silent;
    private boolean glowing;
    private net.minecraft.network.chat.Component customName;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0.0, 0.0, 0.0);
        // Only the pose is defined here; Minecraft's Entity also defines its shared flags, air
        // supply, custom name, silent, no-gravity and frozen-ticks data.
        entityData.define(DATA_POSE, Pose.STANDING);
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    /** Moves the entity and its box, which stands on the position, as wide and tall as its type. */
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        double half = type.getWidth() / 2.0;
        bb = new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public Pose getPose() {
        return entityData.get(DATA_POSE);
    }

    public void setPose(Pose pose) {
        entityData.set(DATA_POSE, pose);
    }

    public boolean hasPose(Pose pose) {
        return getPose() == pose;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /** In water when the block at its feet holds water. */
    public boolean isInWater() {
        // Minecraft returns a flag that is refreshed each tick from the fluid heights over the
        // whole box, not the block at the feet.
        return level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    /** Under water when the block at its eyes (0.85 of its height) holds water. */
    public boolean isUnderWater() {
        // Minecraft requires both the tick-refreshed eye-in-water flag and isInWater.
        return level.getFluidState(BlockPos.containing(getX(), getY() + getBbHeight() * 0.85, getZ()))
                .is(FluidTags.WATER);
    }

    /** How far a box can go by the motion before it hits the level's blocks or the shapes given: up
     *  or down first, then the shorter horizontal axis, then the longer. */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 motion, AABB box, Level level, List<VoxelShape> shapes) {
        List<VoxelShape> walls = new ArrayList<>(shapes);
        // Minecraft also adds the world border's shape when the entity is near it; this stub adds
        // only the level's blocks.
        new BlockCollisions(level, entity, box.expandTowards(motion), false, (pos, shape) -> shape)
                .forEachRemaining(walls::add);
        double x = motion.x;
        double y = motion.y;
        double z = motion.z;
        if (y != 0.0) {
            y = Shapes.collide(Direction.Axis.Y, box, walls, y);
            box = box.move(0.0, y, 0.0);
        }
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0) {
            z = Shapes.collide(Direction.Axis.Z, box, walls, z);
            box = box.move(0.0, 0.0, z);
        }
        if (x != 0.0) {
            x = Shapes.collide(Direction.Axis.X, box, walls, x);
            box = box.move(x, 0.0, 0.0);
        }
        if (!zFirst && z != 0.0) z = Shapes.collide(Direction.Axis.Z, box, walls, z);
        return new Vec3(x, y, z);
    }

    /** Whether the block at its eyes holds a fluid of the tag. */
    public boolean isEyeInFluid(TagKey<Fluid> tag) {
        return level.getFluidState(BlockPos.containing(getX(), getEyePosition().y, getZ())).is(tag);
    }

    public boolean isInWaterOrBubble() {
        // Minecraft also counts bubble columns here.
        return isInWater();
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    /** One tick of the entity: where it was is kept for drawing between ticks, and its age grows. */
    public void tick() {
        // Minecraft copies the old position and counts the tick before it calls tick, whose own
        // work (fire, fluids, portals) this stub leaves out.
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
        tickCount++;
    }

    public void remove(RemovalReason reason) {
        // Each call overwrites the reason; Minecraft keeps the first one, also drops the riders
        // and tells the level.
        removalReason = reason;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 point) {
        return distanceToSqr(point.x, point.y, point.z);
    }

    /** A rider is saved with its mount, not on its own. */
    public boolean save(CompoundTag tag) {
        return vehicle == null && saveAsPassenger(tag);
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) {
            return false;
        }
        ResourceLocation key = EntityType.getKey(type);
        if (!type.canSerialize() || key == null) {
            return false;
        }
        tag.putString("id", key.toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Minecraft also writes fire, air, fall distance, custom name, silent, glowing and more;
        // this stub writes only the fields below.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(getX()));
        pos.add(DoubleTag.valueOf(getY()));
        pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putBoolean("OnGround", onGround);
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        if (!passengers.isEmpty()) {
            ListTag riders = new ListTag();
            for (Entity passenger : passengers) {
                CompoundTag saved = new CompoundTag();
                if (passenger.saveAsPassenger(saved)) {
                    riders.add(saved);
                }
            }
            tag.put("Passengers", riders);
        }
        return tag;
    }

    /** The type's own fields. */
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public void setPos(Vec3 position) {
        setPos(position.x, position.y, position.z);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public RandomSource getRandom() {
        return random;
    }

    /** A random x within the entity's width times the scale. */
    public double getRandomX(double scale) {
        return getX() + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale;
    }

    public double getRandomY() {
        return getY() + getBbHeight() * random.nextDouble();
    }

    public double getRandomZ(double scale) {
        return getZ() + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale;
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getY() + getEyeHeight(), getZ());
    }

    /** Where the entity's light is read: its eyes, between the previous and the current tick. */
    public Vec3 getLightProbePosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick + getEyeHeight(),
                zo + (getZ() - zo) * partialTick);
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public void setSharedFlagOnFire(boolean onFire) {
        sharedFlagOnFire = onFire;
    }

    public boolean isOnFire() {
        // Minecraft also gives false for fire-immune entities, and it reads the shared flag only
        // on the client.
        return remainingFireTicks > 0 || sharedFlagOnFire;
    }

    public boolean displayFireAnimation() {
        return isOnFire() && !isSpectator();
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public boolean shouldShowName() {
        // Minecraft shows the name when a custom name is set and made visible; here it is always
        // hidden.
        return false;
    }

    /** Reads back a save: position, motion, rotation, ground, UUID and the type's own fields. */
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", net.minecraft.nbt.Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
            xo = xOld = getX();
            yo = yOld = getY();
            zo = zOld = getZ();
        }
        ListTag motion = tag.getList("Motion", net.minecraft.nbt.Tag.TAG_DOUBLE);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        ListTag rotation = tag.getList("Rotation", net.minecraft.nbt.Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            yRotO = getYRot();
            xRotO = getXRot();
        }
        setOnGround(tag.getBoolean("OnGround"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        // Minecraft also restores fire, air, name, flags and tags, which this stub does not read.
        readAdditionalSaveData(tag);
    }

    /** The type's own fields. */
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
