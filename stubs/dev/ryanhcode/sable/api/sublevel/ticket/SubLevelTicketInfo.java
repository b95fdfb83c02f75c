// Stand-in for Sable, written for this project's callers: the tickets a sub-level holds.
package dev.ryanhcode.sable.api.sublevel.ticket;

import java.util.HashSet;
import java.util.Set;

public record SubLevelTicketInfo(Set<SubLevelLoadingTicket> tickets) {
    public SubLevelTicketInfo() {
        this(new HashSet<>());
    }
}
