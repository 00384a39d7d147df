// The web engine for the host example: Robolectric's WebView runs no page script, so the host keeps
// each page that gets content, and `web <url>` makes the navigation that the page's script would.
package host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class Renderer extends ShadowWebView
{
	public static final List<WebView> pages = new ArrayList<>();

	@RealObject
	private WebView page;

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
	{
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		pages.remove(page);
		pages.add(page);
	}

	@Implementation
	@Override
	protected void destroy()
	{
		pages.remove(page);
		super.destroy();
	}
}
