// Stand-in for the Facebook SDK (not the real SDK), under the name facebookAnalyse imports: its
// settings and set-up, which reaches no server.
package com.facebook;

import android.content.Context;

public class j {

	public interface a_2 {
		void a();
	}

	// auto logging of app events
	public static void b(boolean enabled) {
	}

	// debug output
	public static void a(boolean enabled) {
	}

	public static void a(s behavior) {
	}

	// set-up; the callback runs once the SDK is ready
	public static void a(Context context, a_2 callback) {
		if (callback != null) callback.a();
	}
}
