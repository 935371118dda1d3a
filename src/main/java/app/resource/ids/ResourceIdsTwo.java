/*
 * Holds one fixed integer identifier, assigned once in a static initializer.
 */
package app.resource.ids;

public final class ResourceIdsTwo {
    public static final int id;

    static {
        id = 2131296542;
    }
}
