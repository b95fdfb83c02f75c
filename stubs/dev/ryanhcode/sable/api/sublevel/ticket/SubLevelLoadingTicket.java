// Stand-in for Sable, written for this project's callers: a ticket on a sub-level, its type and key.
package dev.ryanhcode.sable.api.sublevel.ticket;

public record SubLevelLoadingTicket(SubLevelLoadingTicketType<?> type, Object key) {
}
