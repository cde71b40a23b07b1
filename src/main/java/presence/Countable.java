package presence;

/** A container whose items can be counted. */
public interface Countable {
}
