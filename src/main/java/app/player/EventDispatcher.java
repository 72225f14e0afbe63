/*
 * Holds an empty Handler interface and a dispatch method with an empty body.
 */
package app.player;

public class EventDispatcher {

    public interface Handler {
    }


    public void dispatch(String msg, Handler h) {

    }
}
