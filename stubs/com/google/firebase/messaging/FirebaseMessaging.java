// Stand-in for Firebase Cloud Messaging: gives this install's push token, generated once and kept
// in the app's own preferences file.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

	private static final String PREFS = "firebase_messaging";
	private static final String TOKEN_KEY = "token";
	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public Task<String> getToken() {
		SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(TOKEN_KEY, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(TOKEN_KEY, token).commit();
		}
		// The task is already complete here, whereas Firebase's getToken completes later, once FCM
		// answers.
		return Tasks.forResult(token);
	}
}
