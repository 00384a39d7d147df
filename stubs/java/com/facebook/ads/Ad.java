// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; every ad comes from the local stand-in.
package com.facebook.ads;

/** An Audience Network ad; passed back to every listener callback. */
public interface Ad
{
}
