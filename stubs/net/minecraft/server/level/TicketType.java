// Stand-in for Minecraft's TicketType, written for this project's callers: a named kind of chunk
// ticket, with the order of its keys and an optional lifespan in ticks (0 = until removed).
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
