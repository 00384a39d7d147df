// Stand-in for the Google Mobile Ads SDK (play-services-ads, initialization): the status handed to the
// completion listener; no caller reads it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus
{
}
