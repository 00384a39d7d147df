// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// ScriptInjector, which puts the OM SDK JavaScript into an HTML ad's markup.
package com.iab.omid.library.mobilityware;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptInjector
{
	private static final Pattern HEAD_TAG = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
	private static final Pattern HTML_TAG = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

	private ScriptInjector()
	{
	}

	/**
	 * Returns the html with the script in a script element placed right after the opening head tag,
	 * else right after the opening html tag, else at the start.
	 */
	public static String injectScriptContentIntoHtml(String scriptContent, String html)
	{

		String script = "<script type=\"text/javascript\">" + scriptContent + "</script>";
		int at = endOfTag(HEAD_TAG, html);
		if (at < 0)
			at = endOfTag(HTML_TAG, html);
		if (at < 0)
			at = 0;
		return html.substring(0, at) + script + html.substring(at);
	}

	private static int endOfTag(Pattern tag, String html)
	{
		Matcher m = tag.matcher(html);
		return m.find() ? m.end() : -1;
	}
}
