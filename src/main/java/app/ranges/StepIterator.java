package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class StepIterator extends IntIterator {
    public StepIterator(int start, int endInclusive, int step) {
        this.step = step;
        this.endInclusive = endInclusive;
        boolean hasElements = true;
        // Empty when start already lies past the end in the step's direction; nextInt() then throws at
        // once.
        if (step <= 0 ? start < endInclusive : start > endInclusive) {
            hasElements = false;
        }
        more = hasElements;
        current = !hasElements ? endInclusive : start;
    }

    private final int endInclusive;
    private boolean more;
    private final int step;
    private int current;

    // The last element is returned once, after which the iterator is exhausted
    @Override
    public int nextInt() {
        int result = current;
        // Ends only on equality, so endInclusive must be start plus whole steps, e.g. 0, 2, 4 with
        // step 2.
        if (result == endInclusive) {
            if (!more) {
                throw new NoSuchElementException();
            }
            more = false;
        } else {
            current += step;
        }
        return result;
    }

    public boolean hasNext() {
        return more;
    }
}
