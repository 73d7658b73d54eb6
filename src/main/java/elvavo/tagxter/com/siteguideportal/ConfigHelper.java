/*
 * Turns the platform, app version, stored push token and notification permission into a JSON
 * string for the page, and on Android O and later registers the channel that push messages appear
 * in. buildConfig reads preferences and system state on every call, so each result reflects them
 * at that moment. start only has to run once before messages are posted to the channel.
 */
package elvavo.tagxter.com.siteguideportal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.PrefKey;
import app.prefs.PreferenceUtils;

import com.tagxter.siteguideportal.R;

/**
 * Builds the config the page reads from the app, and sets up what push messages need.
 */
public class ConfigHelper {

	/**
	 * The created channel and the tests that look the channel up both use this id, so it must stay
	 * the same in both places.
	 */
	static final String NOTIFICATION_CHANNEL_ID = "site_guide_portal";

	private final Context context;

	public ConfigHelper(Context context) {
		this.context = context;
	}

	public String buildConfig() {
		JSONObject config = new JSONObject();
		try {
			config.put("os", "android");
			config.put("version", "1.13.2");
			// PreferenceUtils.getString gives an empty string for a missing key, so before a token
			// is stored the page gets "" here, not null.
			config.put("device_token", PreferenceUtils.getString(context, PrefKey.DEVICE_TOKEN.getValue()));
			config.put("notifications_enabled", NotificationManagerCompat.from(context).areNotificationsEnabled());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return config.toString();
	}

	/**
	 * Creates the channel that push messages are shown in (O and later).
	 */
	public void start() {
		// NotificationChannel exists only from API 26, so on older versions this method does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}
}
