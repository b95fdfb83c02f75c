/*
 * Packs a mob's water and ground state, its velocity and an optional squid pose into a flag byte
 * followed by floats.
 */
package com.fenrimex.planariumview.core.network.entities;

import net.minecraft.network.FriendlyByteBuf;

public record MobEnvironment(
        boolean inWater, boolean underwater, boolean waterOrBubble, boolean onGround,
        float velocityX, float velocityY, float velocityZ, MobEnvironment.SquidPose squid) {
    public record SquidPose(float pitch, float roll, float tentacleAngle) {}

    public void write(FriendlyByteBuf b) {
        // Uses bits 1, 2, 4, 8 and 16. For example, inWater and onGround with a squid pose give 1
        // | 8 | 16 = 25.
        int flags = (inWater ? 1 : 0) | (underwater ? 2 : 0) | (waterOrBubble ? 4 : 0)
                | (onGround ? 8 : 0) | (squid != null ? 16 : 0);
        b.writeByte(flags); b.writeFloat(velocityX); b.writeFloat(velocityY); b.writeFloat(velocityZ);
        // The three squid floats are written only when bit 16 is set, and read checks the same
        // bit, so both methods must keep the same bit and float order.
        if (squid != null) {
            b.writeFloat(squid.pitch()); b.writeFloat(squid.roll());
            b.writeFloat(squid.tentacleAngle());
        }
    }

    public static MobEnvironment read(FriendlyByteBuf b) {
        int flags = b.readUnsignedByte(); float vx = b.readFloat(), vy = b.readFloat(), vz = b.readFloat();
        SquidPose squid = (flags & 16) != 0
                ? new SquidPose(b.readFloat(), b.readFloat(), b.readFloat()) : null;
        return new MobEnvironment((flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0,
                (flags & 8) != 0, vx, vy, vz, squid);
    }
}
