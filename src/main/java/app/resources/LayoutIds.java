/*
 * Holds one fixed integer resource ID, set once in a static initializer.
 */
package app.resources;

public abstract class LayoutIds {
    public static final int resourceId;

    static {
        resourceId = 2131165302;
    }
}
