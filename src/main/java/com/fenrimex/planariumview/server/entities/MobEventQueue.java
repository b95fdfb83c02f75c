/*
 * buffers mob animation events until they are drained; once MAX_EVENTS are queued the next add
 * drops them all and sets a reset flag, and adds are ignored until drain or clear.
 */
package com.fenrimex.planariumview.server.entities;

import com.fenrimex.planariumview.core.network.entities.MobAnimations;

import java.util.ArrayList;
import java.util.List;

public final class MobEventQueue {
    private final List<MobAnimations.Event> events = new ArrayList<>();
    private boolean reset;

    public void add(MobAnimations.Event event) {
        if (reset) {
            return;
        }
        if (events.size() == MobAnimations.MAX_EVENTS) {
            events.clear();
            reset = true;
            return;
        }
        events.add(event);
    }

    public boolean resetRequired() {
        return reset;
    }

    public List<MobAnimations.Event> drain() {
        List<MobAnimations.Event> result = List.copyOf(events);
        // clearing also lowers the reset flag, so adds are accepted again.
        clear();
        return result;
    }

    public void clear() {
        events.clear();
        reset = false;
    }
}
