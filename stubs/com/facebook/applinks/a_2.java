// Stand-in for the Facebook SDK (not the real SDK), under the name facebookAnalyse imports: the
// deferred app link. As the server would, it answers the link set through setDeferredLink, or
// null when none was set.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class a_2 {

	public interface a_3 {
		void a(a_2 appLinkData);
	}

	private static Uri deferredLink;

	private final Uri targetUri;

	private a_2(Uri targetUri) {
		this.targetUri = targetUri;
	}

	public static void setDeferredLink(Uri link) {
		deferredLink = link;
	}

	// fetches the deferred app link
	public static void a(Context context, a_3 callback) {
		callback.a(deferredLink == null ? null : new a_2(deferredLink));
	}

	// the link's target
	public Uri a() {
		return targetUri;
	}
}
