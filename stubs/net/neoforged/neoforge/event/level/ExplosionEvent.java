// Stand-in for NeoForge's ExplosionEvent, written for this project's callers: an explosion in a
// level; Detonate comes once the blocks and entities it hits are known.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entities;

        public Detonate(Level level, Explosion explosion, List<Entity> entities) {
            super(level, explosion);
            this.entities = entities;
        }
    }
}
