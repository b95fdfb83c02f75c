// Stand-in for Minecraft's Direction, written for this project's callers: the six faces of a
// block, in the game's order (down, up, north, south, west, east), with their steps.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /** 0 to 5 in the order above. */
    public int get3DDataValue() {
        return ordinal();
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    /** The face on the other side: neighbours in the order above. */
    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }

    public Axis getAxis() {
        return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z;
    }

    public AxisDirection getAxisDirection() {
        return stepX + stepY + stepZ > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    public enum Axis {
        X, Y, Z;

        /** The coordinate on this axis. */
        public double choose(double x, double y, double z) {
            return this == X ? x : this == Y ? y : z;
        }
    }

    public enum AxisDirection {
        POSITIVE, NEGATIVE
    }

    /** The horizontal faces (north, east, south, west) and the vertical ones. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final java.util.List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = java.util.List.of(faces);
        }

        @Override
        public java.util.Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
