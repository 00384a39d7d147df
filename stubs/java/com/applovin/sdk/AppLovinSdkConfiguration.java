// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinSdkConfiguration: no real
// network; the stand-in's configuration has nothing in it.
package com.applovin.sdk;

/** What the SDK learned when it started; given to SdkInitializationListener. */
public interface AppLovinSdkConfiguration
{
}
