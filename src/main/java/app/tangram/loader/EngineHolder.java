/*
 * Holds one replaceable reference to a TangramHost, given at construction.
 */
package app.tangram.loader;

public class EngineHolder {
    public TangramHost  engine;

    public EngineHolder(TangramHost engine) {
        this.engine = engine;
    }
}
