// Stand-in for Flywheel's VisualManager, written for this project's callers: visuals queued in and
// out, taken on the next frame.
package dev.engine_room.flywheel.api.visualization;

public interface VisualManager<T> {
    void queueAdd(T object);

    void queueRemove(T object);
}
