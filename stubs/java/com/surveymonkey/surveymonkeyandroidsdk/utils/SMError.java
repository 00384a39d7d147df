// Stand-in for the SurveyMonkey SDK's error, handed back in the result intent.
package com.surveymonkey.surveymonkeyandroidsdk.utils;

import java.io.Serializable;

public class SMError implements Serializable
{
	private final String description;

	public SMError(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}
}
