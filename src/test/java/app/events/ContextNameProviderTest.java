/*
 * Checks the provider that ContextNameProvider.create builds from a context supplier. Its get
 * returns the package name of that context, and a null name makes get throw a NullPointerException
 * with a fixed message.
 */
package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextNameProviderTest {

	@Test
	public void givesTheProvidedContextsPackageName() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("com.tagxter.siteguideportal", ContextNameProvider.create(() -> context).get());
	}

	@Test
	public void nullNameFailsWithTheGivenMessage() {
		// Wraps the real application but reports no package name, which drives the provider down
		// its null path.
		Context unnamed = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				return null;
			}
		};
		NullPointerException failure = assertThrows(NullPointerException.class, () -> ContextNameProvider.create(() -> unnamed).get());
		// The exact text is compared, so any change to the provider's message breaks this test.
		assertEquals("Cannot return null from a non-@Nullable @Provides method", failure.getMessage());
	}
}
