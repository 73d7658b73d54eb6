/*
 * Round-trips string, int and boolean values through PreferenceUtils and shows they are stored in
 * the shared preferences file named after the package. It then covers the edge cases: setString
 * refuses an empty key, and reading an empty key, a missing key or a key that holds an int all
 * give the empty string.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

	/**
	 * Robolectric gives each test a fresh application, so values written in one test are not seen
	 * in the other.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void valuesAreKeptInThePackageNamedPreferences() {
		assertTrue(PreferenceUtils.setString(context, "name", "value"));
		assertTrue(PreferenceUtils.setInt(context, "count", 3));
		assertTrue(PreferenceUtils.setBoolean(context, "flag", true));
		assertEquals("value", PreferenceUtils.getString(context, "name"));
		assertEquals(3, PreferenceUtils.getInt(context, "count", 0));
		assertTrue(PreferenceUtils.getBoolean(context, "flag", false));
		// Reads the file directly, so this fails if the helper stores values under another file
		// name or mode.
		assertEquals("value", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("name", null));
	}

	@Test
	public void emptyKeyIsRefusedAndMissingOrNonStringValuesReadEmpty() {
		assertFalse(PreferenceUtils.setString(context, "", "value"));
		assertEquals("", PreferenceUtils.getString(context, ""));
		assertEquals("", PreferenceUtils.getString(context, "missing"));
		PreferenceUtils.setInt(context, "count", 3);
		// "count" holds an int, so reading it as a string gives "" instead of throwing.
		assertEquals("", PreferenceUtils.getString(context, "count"));
	}
}
