/*
 * An empty class with no fields or methods; DefaultCard extends it.
 */
package app.tangram.loader;

public class BaseCard {
}
