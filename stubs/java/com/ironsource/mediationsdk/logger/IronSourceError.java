// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.logger;

/** Why a load or a show failed. Code 509 is the stand-in's no fill. */
public class IronSourceError
{
	private final int errorCode;
	private final String errorMessage;

	public IronSourceError(int errorCode, String errorMessage)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	public String toString()
	{
		return "errorCode:" + errorCode + ", errorMessage:" + errorMessage;
	}
}
