/*
 * Holds two fixed integer identifiers, assigned once in a static initializer.
 */
package app.resource.ids;

public final class ResourceIdsFour {
    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131886441;
        secondId = 2131886442;
    }
}
