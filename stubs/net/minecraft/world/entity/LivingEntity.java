// Stand-in for Minecraft's LivingEntity, written for this project's callers: an entity with health,
// body and head turns, hurt, death and swing counters, and gear.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;

public abstract class LivingEntity extends Entity {
    /** The particles of the entity's effects, and whether they are all ambient ones. */
    private static final EntityDataAccessor<List<ParticleOptions>> DATA_EFFECT_PARTICLES = new EntityDataAccessor<>(10,
            EntityDataSerializers.PARTICLES);
    private static final EntityDataAccessor<Boolean> DATA_EFFECT_AMBIENCE_ID = new EntityDataAccessor<>(11,
            EntityDataSerializers.BOOLEAN);
    /** The bed the entity sleeps in, if it does. */
    private static final EntityDataAccessor<Optional<BlockPos>> SLEEPING_POS_ID = new EntityDataAccessor<>(14,
            EntityDataSerializers.OPTIONAL_BLOCK_POS);
    /** Ticks since the entity last did something. */
    protected int noActionTime;
    /** A living entity starts at 20 health (10 hearts). */
    private float health = 20.0F;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public float yBodyRot;
    public float yHeadRot;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        getEntityData().define(DATA_EFFECT_PARTICLES, List.of());
        getEntityData().define(DATA_EFFECT_AMBIENCE_ID, false);
        getEntityData().define(SLEEPING_POS_ID, Optional.empty());
    }

    /** Shows the entity's effects to the players: their particles (none once they are gone), and whether they are
     *  all ambient ones, as a beacon's. */
    public void setEffectParticles(List<ParticleOptions> particles, boolean ambient) {
        getEntityData().set(DATA_EFFECT_PARTICLES, particles);
        getEntityData().set(DATA_EFFECT_AMBIENCE_ID, ambient);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    /** Ticks a swing of the arm lasts. */
    public int getCurrentSwingDuration() {
        return 6;
    }

    public int getNoActionTime() {
        return noActionTime;
    }

    /** The way a sleeping entity's bed faces, read from its level; null when it is not in a bed. */
    public Direction getBedOrientation() {
        BlockPos bed = getSleepingPos().orElse(null);
        return bed != null ? BedBlock.getBedOrientation(level(), bed) : null;
    }

    public Optional<BlockPos> getSleepingPos() {
        return getEntityData().get(SLEEPING_POS_ID);
    }

    public boolean isSleeping() {
        return getSleepingPos().isPresent();
    }

    /** Lies down in the bed there: sleeping, on it. */
    public void startSleeping(BlockPos bed) {
        setPose(Pose.SLEEPING);
        setPos(bed.getX() + 0.5, bed.getY() + 0.6875, bed.getZ() + 0.5);
        getEntityData().set(SLEEPING_POS_ID, Optional.of(bed));
    }

    /** Gets up from its bed, standing on top of it. */
    public void stopSleeping() {
        getSleepingPos().ifPresent(bed -> setPos(bed.getX() + 0.5, bed.getY() + 1.1, bed.getZ() + 0.5));
        setPose(Pose.STANDING);
        getEntityData().set(SLEEPING_POS_ID, Optional.empty());
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public float yBodyRotO;
    public float yHeadRotO;
    public float attackAnim;
    public float oAttackAnim;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    /** The hurt flash, the arm's swing and the walk animation run down; a dead entity lies 20 ticks, then goes in a puff. */
    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        updateSwingTime();
        calculateEntityAnimation(false);
        if (isDeadOrDying() && ++deathTime >= 20 && !level().isClientSide && !isRemoved()) {
            level().broadcastEntityEvent(this, EntityEvent.POOF);
            remove(RemovalReason.KILLED);
        }
    }

    /** Takes the damage, its hurt flash starting on the server too: the players see it hurt, and die when its health is gone. */
    public boolean hurt(float amount) {
        if (level().isClientSide || isDeadOrDying()) return false;
        setHealth(getHealth() - amount);
        hurtDuration = 10;
        hurtTime = hurtDuration;
        level().broadcastDamageEvent(this);
        if (isDeadOrDying()) level().broadcastEntityEvent(this, EntityEvent.DEATH);
        return true;
    }

    public void kill() {
        hurt(Float.MAX_VALUE);
    }

    /** Starts the hurt flash, tilted by the yaw the hit came from. */
    public void animateHurt(float yaw) {
        hurtDuration = 10;
        hurtTime = hurtDuration;
    }

    /** Swings an arm: on the server, the players that see the entity are told. */
    public void swing(InteractionHand hand) {
        if (swinging && swingTime >= 0 && swingTime < getCurrentSwingDuration() / 2) return;
        swingTime = -1;
        swinging = true;
        swingingArm = hand;
        if (level() instanceof net.minecraft.server.level.ServerLevel server) {
            server.getChunkSource().broadcast(this, new net.minecraft.network.protocol.game.ClientboundAnimatePacket(this,
                    hand == InteractionHand.MAIN_HAND ? net.minecraft.network.protocol.game.ClientboundAnimatePacket.SWING_MAIN_HAND
                            : net.minecraft.network.protocol.game.ClientboundAnimatePacket.SWING_OFF_HAND));
        }
    }

    /** A tick of the swing: over when its duration is up; the arm's turn follows it. */
    protected void updateSwingTime() {
        oAttackAnim = attackAnim;
        if (swinging && ++swingTime >= getCurrentSwingDuration()) {
            swingTime = 0;
            swinging = false;
        } else if (!swinging) {
            swingTime = 0;
        }
        attackAnim = (float) swingTime / getCurrentSwingDuration();
    }

    /** How far the arm's swing has gone (0 to 1), between the previous and the current tick. */
    public float getAttackAnim(float partialTick) {
        float turn = attackAnim - oAttackAnim;
        if (turn < 0.0F) turn++;
        return oAttackAnim + turn * partialTick;
    }

    /** Feeds the walk animation with the distance moved since the last tick. */
    public void calculateEntityAnimation(boolean flying) {
        float dx = (float) (getX() - xo);
        float dy = flying ? (float) (getY() - yo) : 0.0F;
        float dz = (float) (getZ() - zo);
        float distance = Math.min((float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F, 1.0F);
        walkAnimation.update(distance, 0.4F);
    }

    /** What an entity event (hurt 2, death 3, ...) shows on the client. */
    public void handleEntityEvent(byte id) {
        if (id == 2) animateHurt(0.0F);
        else if (id == 3) deathTime = 1;
    }
}
