/*
 * Offers a static method that takes no arguments and does nothing.
 */
package app.core;

public final class NoopHelper {
    public static void doNothing() {
    }
}
