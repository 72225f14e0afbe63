/*
 * Single-method interface for receiving one string message.
 */
package ads.callback;

public interface Callback {
    void onMessage(String message);
}
