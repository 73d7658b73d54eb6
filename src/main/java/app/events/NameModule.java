/*
 * Returns the package name of the given context, through a static helper.
 */
package app.events;

import android.content.Context;

public abstract class NameModule {

  public static String name(Context context) {
    return context.getPackageName();
  }
}
