// Stand-in for Snow! Real Magic's SnowVariant, written for this project's callers: the mark of the
// mod's snowy blocks.
package snownee.snow.block;

public interface SnowVariant {
}
