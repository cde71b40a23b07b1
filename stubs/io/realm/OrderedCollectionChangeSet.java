// Stand-in for Realm Java's io.realm.OrderedCollectionChangeSet: what changed in live results
// between two notifications (objects compared by identity, changes by their field values).
package io.realm;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * In this stub the change set is a class that diffs two snapshots in Java, matching objects by
 * identity and flagging a change when their value lists differ; in Realm Java it is an interface
 * whose ranges come from the database core.
 */
public class OrderedCollectionChangeSet {
    public enum State {
        INITIAL, UPDATE, ERROR
    }

    public static class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }

    private final State state;
    private final Range[] deletions;
    private final Range[] insertions;
    private final Range[] changes;

    OrderedCollectionChangeSet() {
        state = State.INITIAL;
        deletions = insertions = changes = new Range[0];
    }

    OrderedCollectionChangeSet(List<?> before, List<List<Object>> beforeValues, List<?> after, List<List<Object>> afterValues) {
        state = State.UPDATE;
        IdentityHashMap<Object, Integer> old = new IdentityHashMap<>();
        IdentityHashMap<Object, Integer> now = new IdentityHashMap<>();
        for (int i = 0; i < before.size(); i++) old.put(before.get(i), i);
        for (int i = 0; i < after.size(); i++) now.put(after.get(i), i);
        List<Integer> deleted = new ArrayList<>();
        List<Integer> inserted = new ArrayList<>();
        List<Integer> changed = new ArrayList<>();
        for (int i = 0; i < before.size(); i++) if (!now.containsKey(before.get(i))) deleted.add(i);
        for (int i = 0; i < after.size(); i++) {
            Integer was = old.get(after.get(i));
            if (was == null) inserted.add(i);
            else if (!beforeValues.get(was).equals(afterValues.get(i))) changed.add(i);
        }
        deletions = ranges(deleted);
        insertions = ranges(inserted);
        changes = ranges(changed);
    }

    private static Range[] ranges(List<Integer> indices) {
        List<Range> out = new ArrayList<>();
        for (int i = 0; i < indices.size(); ) {
            int j = i;
            while (j + 1 < indices.size() && indices.get(j + 1) == indices.get(j) + 1) j++;
            out.add(new Range(indices.get(i), j - i + 1));
            i = j + 1;
        }
        return out.toArray(new Range[0]);
    }

    boolean isEmpty() {
        return deletions.length + insertions.length + changes.length == 0;
    }

    public State getState() {
        return state;
    }

    public Range[] getDeletionRanges() {
        return deletions;
    }

    public Range[] getInsertionRanges() {
        return insertions;
    }

    public Range[] getChangeRanges() {
        return changes;
    }
}
