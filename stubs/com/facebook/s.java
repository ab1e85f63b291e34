// Stand-in for the Facebook SDK (not the real SDK), under the name facebookAnalyse imports: the
// kinds of logging the SDK can turn on.
package com.facebook;

public enum s {
	APP_EVENTS
}
