/*
 * Holds three fixed integer IDs, each set once in a static initializer.
 */
package app.icons;

public abstract class DrawableIds {
    public static final int firstIcon;
    public static final int secondIcon;
    public static final int thirdIcon;

    static {
        firstIcon = 2131230898;
        secondIcon = 2131231101;
        thirdIcon = 2131231181;
    }
}
