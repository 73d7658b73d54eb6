/*
 * Dagger-style factory that resolves a Context from its provider and turns it into a String
 * through NameModule.name, rejecting a null name through Preconditions.checkNotNull.
 */
package app.events;

import android.content.Context;

import javax.inject.Provider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextNameProvider implements Factory {
  private final Provider contextProvider;

  public ContextNameProvider(Provider contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static ContextNameProvider create(Provider contextProvider) {
    return new ContextNameProvider(contextProvider);
  }

  public static String provideName(Context context) {
    return Preconditions.checkNotNull(
        NameModule.name(context), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public String get() {
    // The Context is fetched from the provider on each get call, so each call computes the name
    // again.
    return provideName((Context) contextProvider.get());
  }
}
