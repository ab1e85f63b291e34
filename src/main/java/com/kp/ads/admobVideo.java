package com.kp.ads;

/**
 * Holds the rewarded video readiness flag that dfpVideo shares.
 */
public class admobVideo {

	public static boolean loaded;
}
