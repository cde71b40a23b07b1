/*
 * Receives one result as a plain Object; the receiver chooses its type.
 */
package filtertools;

public interface ResultCallback {
    void onResult(Object result);
}
