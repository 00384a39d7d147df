// Stand-in for the Facebook share SDK's content base type.
package com.facebook.share.model;

/**
 * describe exists only in this stub; Facebook's ShareContent has no such method.
 */
public abstract class ShareContent
{
	/** What would be shared, in words, for the share screen. */
	public abstract String describe();
}
