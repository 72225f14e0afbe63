/*
 * Extends BaseCard without adding any fields or methods.
 */
package app.tangram.loader;

public class DefaultCard extends BaseCard {
}
