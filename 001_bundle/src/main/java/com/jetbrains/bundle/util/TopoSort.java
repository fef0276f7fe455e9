package com.jetbrains.bundle.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TopoSort {
    /**
     * Sorts items so that each one comes after all of its predecessors; independent items keep their input order.
     * Predecessors that are not among the items are ignored.
     *
     * @throws IllegalArgumentException if the predecessors form a cycle
     */
    @NotNull
    public static <T> List<T> sort(@NotNull List<T> items, @NotNull Map<T, Collection<T>> predecessors) {
        // Lets isReady ignore predecessors that are not among the items.
        Set<T> all = new HashSet<>(items);
        Set<T> placed = new HashSet<>();
        List<T> pending = new LinkedList<>(items);
        List<T> result = new ArrayList<>(items.size());
        while (!pending.isEmpty()) {
            boolean progress = false;
            // Each round places one item: the first ready one from the head, which keeps input
            // order among independent items.
            for (Iterator<T> it = pending.iterator(); it.hasNext(); ) {
                T item = it.next();
                if (isReady(predecessors.getOrDefault(item, Collections.emptyList()), all, placed)) {
                    it.remove();
                    placed.add(item);
                    result.add(item);
                    progress = true;
                    // Rescans from the head, so an earlier item that has just become ready comes
                    // before later ones. Example: with [a, b] and a after b, the result is [b, a].
                    break;
                }
            }
            if (!progress) {
                // No pending item is ready, so each remaining one waits on another remaining one.
                throw new IllegalArgumentException("Cyclic dependency between " + pending);
            }
        }
        return result;
    }

    private static <T> boolean isReady(Collection<T> itemPredecessors, Set<T> all, Set<T> placed) {
        for (T predecessor : itemPredecessors) {
            if (all.contains(predecessor) && !placed.contains(predecessor)) {
                return false;
            }
        }
        return true;
    }
}
