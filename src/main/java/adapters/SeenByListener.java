/*
 * The host of the seen-by list supplies each viewer's seen time; by default the time is 0, so no
 * time is shown.
 */
package adapters;

/** The host of a seen-by list: it knows when each viewer saw the status shown. */
public interface SeenByListener {
    /** When the user with uid saw the status, or 0 when not known. */
    default long getSeenTime(String uid) {
        return 0;
    }
}
