/*
 * Contract for a value interval exposing its lower and upper bounds.
 */
package app.ranges;

public interface Range<T extends Comparable<T>> {
    T lower();
    T upper();
}
