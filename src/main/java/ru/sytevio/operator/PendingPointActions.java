/*
 * Tracks, under one lock, which point ids have an action in progress: begin admits a positive id
 * only once until finish, and canOpen also needs both flags true.
 */
package ru.sytevio.operator;

import java.util.HashSet;
import java.util.Set;

final class PendingPointActions {
    private final Set<Integer> pending = new HashSet<>();

    synchronized boolean begin(int id) {
        return id > 0 && pending.add(id);
    }

    synchronized void finish(int id) {
        pending.remove(id);
    }

    synchronized boolean isPending(int id) {
        return pending.contains(id);
    }

    synchronized boolean canOpen(
            int id, boolean gate, boolean server) {
        return id > 0 && gate && server && !pending.contains(id);
    }
}
