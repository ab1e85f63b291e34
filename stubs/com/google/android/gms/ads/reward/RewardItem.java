// Stand-in for Google Mobile Ads (not the real SDK): the reward a watched video grants.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
