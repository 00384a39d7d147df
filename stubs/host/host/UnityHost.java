// The Unity host example: stands for the Unity engine, which loads this app's Java code and calls it.
// It starts MainActivity in a Robolectric session, runs the activity it starts, then takes the game's
// calls from standard input, one a line, until end of input:
//   call <name> <method> <args...>     a method of an object made earlier ("activity": the game's activity)
//   static <class> <method> <args...>  a static method
//   new <name> <class> <args...>       makes an object and keeps it as $<name>
//   set <name> <field> <value>         sets a public field
//   intent <uri>                       a VIEW intent to the game's activity
//   wait <ms>                          runs the main looper while background threads go on
//   screen | click <id or text> | back the top activity's view tree, a click (or <Class>#<n>: the
//                                      n-th shown view of that class), the back key
//   web <url>                          a navigation by the page in the top web view (its script)
//   play                               the videos on the top screen play to their end
//   <name> = call|static ...           keeps the return value as $<name>
// and, for the device the game runs on:
//   install <package>                  an installed app with a launcher activity
//   photo <path> <width> <height>      an image file (a solid PNG), as the game's screenshot
//   pref <key> <value>                 a string in the legacy "JP_Settings" preferences
// Arguments are JSON literals or $<name>; $listener is a proxy of the parameter's interface that
// prints each callback. It prints each return value, every UnitySendMessage, and each started activity.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.unity3d.player.UnityPlayer;
import com.zalberel.jigsawpuzzle.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import server.ServerStandIn;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAudio.class, Renderer.class})
public class UnityHost
{
	public static void main(String[] args) throws Exception
	{
		ServerStandIn.launch();
		Result result = JUnitCore.runClasses(UnityHost.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** An activity that runs, with the request it was started for. */
	private static class Running
	{
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;

		Running(ActivityController<? extends Activity> controller, Intent intent, int requestCode)
		{
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	private final Deque<Running> activities = new ArrayDeque<>();
	private final Map<String, Object> objects = new HashMap<>();
	private int logsPrinted;

	@Test
	public void session() throws Exception
	{
		UnityPlayer.messageHandler = (object, method, message) ->
				System.out.println("UnitySendMessage " + object + " " + method + " " + new Gson().toJson(message));
		// the device's music volume
		((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
		activities.push(new Running(Robolectric.buildActivity(MainActivity.class).setup(), null, -1));
		settle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			if (line.isBlank() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			try
			{
				run(tokens(line.trim()));
			}
			catch (InvocationTargetException e)
			{
				System.out.println("error: " + e.getCause());
			}
			catch (Exception e)
			{
				System.out.println("error: " + e);
			}
			settle();
		}
	}

	private void run(List<String> t) throws Exception
	{
		if (t.size() > 2 && t.get(1).equals("="))
		{
			Object value = t.get(2).equals("call") ? invoke(object(t.get(3)), object(t.get(3)).getClass(), t.get(4), t.subList(5, t.size()))
					: invoke(null, Class.forName(t.get(3)), t.get(4), t.subList(5, t.size()));
			objects.put(t.get(0), value);
			print(value);
			return;
		}
		switch (t.get(0))
		{
			case "call":
				print(invoke(object(t.get(1)), object(t.get(1)).getClass(), t.get(2), t.subList(3, t.size())));
				break;
			case "static":
				print(invoke(null, Class.forName(t.get(1)), t.get(2), t.subList(3, t.size())));
				break;
			case "web":
				// the page given content last, else the top activity's web view
				android.webkit.WebView web = !Renderer.pages.isEmpty() ? Renderer.pages.get(Renderer.pages.size() - 1)
						: webView(top().controller.get().getWindow().getDecorView());
				if (web == null)
					throw new IllegalArgumentException("no web page");
				// the page's script navigates, as a creative does
				if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, string(t.get(1))))
					web.loadUrl(string(t.get(1)));
				break;
			case "new":
				objects.put(t.get(1), construct(Class.forName(t.get(2)), t.subList(3, t.size())));
				System.out.println("$" + t.get(1) + " = " + objects.get(t.get(1)).getClass().getName());
				break;
			case "play":
				// the device's media player plays each video on the screen to its end
				List<View> videos = new ArrayList<>();
				collect(top().controller.get().getWindow().getDecorView(), "VideoView", videos);
				for (View video : videos)
					if (shadowOf((android.widget.VideoView) video).getOnCompletionListener() != null)
						shadowOf((android.widget.VideoView) video).getOnCompletionListener().onCompletion(null);
				break;
			case "set":
				// a public field, as the engine's AndroidJavaObject.Set does
				Object target = object(t.get(1));
				java.lang.reflect.Field field = target.getClass().getField(t.get(2));
				Object[] value = convert(new Class<?>[] {field.getType()}, t.subList(3, 4));
				if (value == null)
					throw new IllegalArgumentException(t.get(3) + " does not fit " + field);
				field.set(target, value[0]);
				break;
			case "intent":
				top().controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(string(t.get(1)))));
				break;
			case "wait":
				long end = System.currentTimeMillis() + Long.parseLong(t.get(1));
				while (System.currentTimeMillis() < end)
				{
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
					Thread.sleep(20);
					settle();
				}
				break;
			case "screen":
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing())
				{
					System.out.println("dialog:");
					printTree(dialog.getWindow().getDecorView(), "  ");
				}
				System.out.println(top().controller.get().getClass().getName() + ":");
				printTree(top().controller.get().getWindow().getDecorView(), "  ");
				break;
			case "click":
				View view = null;
				dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing())
					view = find(dialog.getWindow().getDecorView(), string(t.get(1)));
				if (view == null)
					view = find(top().controller.get().getWindow().getDecorView(), string(t.get(1)));
				if (view == null && string(t.get(1)).matches("\\w+#\\d+"))
				{
					// the n-th shown view of a class, for views with no id or text
					String[] classAndIndex = string(t.get(1)).split("#");
					List<View> all = new ArrayList<>();
					collect(top().controller.get().getWindow().getDecorView(), classAndIndex[0], all);
					int index = Integer.parseInt(classAndIndex[1]);
					view = index >= 1 && index <= all.size() ? all.get(index - 1) : null;
				}
				if (view == null)
					throw new IllegalArgumentException("no view " + t.get(1));
				view.performClick();
				break;
			case "back":
				top().controller.get().onBackPressed();
				break;
			case "install":
				ComponentName launcher = new ComponentName(string(t.get(1)), string(t.get(1)) + ".Launcher");
				shadowOf(context().getPackageManager()).addActivityIfNotPresent(launcher);
				IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
				filter.addCategory(Intent.CATEGORY_LAUNCHER);
				shadowOf(context().getPackageManager()).addIntentFilterForActivity(launcher, filter);
				break;
			case "photo":
				BufferedImage image = new BufferedImage(Integer.parseInt(t.get(2)), Integer.parseInt(t.get(3)), BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < image.getWidth(); x++)
					for (int y = 0; y < image.getHeight(); y++)
						image.setRGB(x, y, 0x3366cc);
				File file = new File(string(t.get(1)));
				ImageIO.write(image, "png", file);
				System.out.println(file.getAbsolutePath());
				break;
			case "pref":
				context().getSharedPreferences("JP_Settings", Context.MODE_PRIVATE).edit()
						.putString(string(t.get(1)), string(t.get(2))).commit();
				break;
			default:
				throw new IllegalArgumentException("unknown command " + t.get(0));
		}
	}

	private Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	private Running top()
	{
		return activities.peek();
	}

	/** Runs the main looper, then each activity that was started, and closes each that finished. */
	private void settle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		printLogs();
		for (boolean changed = true; changed && !activities.isEmpty(); )
		{
			changed = false;
			Activity current = top().controller.get();
			ShadowActivity.IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
			if (next != null)
			{
				changed = true;
				start(next.intent, next.requestCode);
			}
			else if (current.isFinishing())
			{
				changed = true;
				Running done = activities.pop();
				System.out.println("finished: " + current.getClass().getName()
						+ " (result " + shadowOf(current).getResultCode() + ")");
				done.controller.pause().stop().destroy();
				if (!activities.isEmpty())
				{
					if (done.requestCode >= 0)
						shadowOf(top().controller.get()).receiveResult(done.intent,
								shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
					top().controller.restart().resume();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			printLogs();
		}
	}

	private void printLogs()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsPrinted < logs.size(); logsPrinted++)
			if (!logs.get(logsPrinted).tag.equals("LifecycleMonitor"))
				System.out.println("log " + logs.get(logsPrinted).tag + ": " + logs.get(logsPrinted).msg);
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode)
	{
		System.out.println("started: " + intent + (requestCode >= 0 ? " for result " + requestCode : ""));
		if (intent.hasExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
		{
			// the device's permission dialog: the user allows what is asked
			String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			System.out.println("  permissions allowed: " + Arrays.toString(names));
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
			shadowOf(top().controller.get()).receiveResult(intent, Activity.RESULT_OK, new Intent()
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
			return;
		}
		ComponentName component = intent.getComponent();
		if (component == null)
		{
			ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
			if (info != null)
				component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		Class<? extends Activity> cls = null;
		try
		{
			if (component != null)
				cls = (Class<? extends Activity>) Class.forName(component.getClassName());
		}
		catch (ClassNotFoundException e)
		{
			// another app's activity
		}
		if (cls == null)
		{
			System.out.println("  (no activity here handles it)");
			return;
		}
		top().controller.pause().stop();
		activities.push(new Running(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode));
		System.out.println("activity: " + cls.getName());
	}

	private Object object(String name)
	{
		if (name.startsWith("$"))
			name = name.substring(1);
		if (name.equals("activity"))
			return UnityPlayer.currentActivity;
		if (!objects.containsKey(name))
			throw new IllegalArgumentException("no object $" + name);
		return objects.get(name);
	}

	private Object invoke(Object target, Class<?> cls, String name, List<String> args) throws Exception
	{
		// Overloads are tried in getMethods order, and the first one whose arguments convert is
		// called. Unity instead picks the method by the signature of the argument types it was
		// given.
		for (Method method : cls.getMethods())
		{
			if (!method.getName().equals(name) || method.getParameterCount() != args.size()
					|| (target == null && !Modifier.isStatic(method.getModifiers())))
				continue;
			Object[] values = convert(method.getParameterTypes(), args);
			if (values != null)
			{
				Object value = method.invoke(target, values);
				return method.getReturnType() == void.class ? Void.TYPE : value;
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + name + " for " + args);
	}

	private Object construct(Class<?> cls, List<String> args) throws Exception
	{
		for (java.lang.reflect.Constructor<?> constructor : cls.getConstructors())
		{
			if (constructor.getParameterCount() != args.size())
				continue;
			Object[] values = convert(constructor.getParameterTypes(), args);
			if (values != null)
				return constructor.newInstance(values);
		}
		throw new NoSuchMethodException(cls.getName() + " constructor for " + args);
	}

	/** The arguments as the parameter types take them, or null when they do not fit. */
	private Object[] convert(Class<?>[] types, List<String> args)
	{
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++)
		{
			String arg = args.get(i);
			Class<?> type = types[i];
			if (arg.startsWith("$"))
			{
				if (arg.equals("$listener") && type.isInterface() && !type.isInstance(objects.get("listener")))
					objects.put("listener", listener(type));
				Object value = object(arg);
				if (value != null && !type.isInstance(value))
					return null;
				values[i] = value;
				continue;
			}
			JsonElement json = JsonParser.parseString(arg);
			if (json.isJsonNull())
			{
				if (type.isPrimitive())
					return null;
				continue;
			}
			if (json.isJsonPrimitive())
			{
				JsonPrimitive p = json.getAsJsonPrimitive();
				if (type == String.class && p.isString())
					values[i] = p.getAsString();
				else if ((type == boolean.class || type == Boolean.class) && p.isBoolean())
					values[i] = p.getAsBoolean();
				else if (p.isNumber() && (type == int.class || type == Integer.class))
					values[i] = p.getAsInt();
				else if (p.isNumber() && (type == long.class || type == Long.class))
					values[i] = p.getAsLong();
				else if (p.isNumber() && (type == float.class || type == Float.class))
					values[i] = p.getAsFloat();
				else if (p.isNumber() && (type == double.class || type == Double.class))
					values[i] = p.getAsDouble();
				else if (type.isEnum() && p.isString())
					values[i] = enumValue(type, p.getAsString());
				else
					return null;
				continue;
			}
			if (type == String.class)
				values[i] = json.toString();
			else if (type.isAssignableFrom(HashMap.class) || type.isAssignableFrom(ArrayList.class))
				values[i] = new Gson().fromJson(json, type == Object.class ? Object.class : type);
			else
				return null;
		}
		return values;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object enumValue(Class<?> type, String name)
	{
		return Enum.valueOf((Class<Enum>) type, name);
	}

	/** A proxy of the interface that prints each callback it gets. */
	private Object listener(Class<?> type)
	{
		// Each callback prints and then returns false, zero or null straight away. A Unity
		// AndroidJavaProxy instead passes the call to the game's script and returns the script's
		// answer.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class)
				return method.getName().equals("equals") ? proxy == args[0]
						: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName() + " listener";
			List<String> shown = new ArrayList<>();
			for (Object arg : args == null ? new Object[0] : args)
				shown.add(plain(arg) ? new Gson().toJson(arg) : String.valueOf(arg));
			System.out.println("listener " + method.getName() + shown);
			Class<?> r = method.getReturnType();
			if (r == boolean.class)
				return false;
			if (r.isPrimitive() && r != void.class)
				return Array.get(Array.newInstance(r, 1), 0);
			return null;
		});
	}

	/** An object of the app's own whose fields are all text or numbers prints as JSON. */
	private static boolean plain(Object value)
	{
		if (value == null || !value.getClass().getName().startsWith("com.cyreno"))
			return false;
		for (java.lang.reflect.Field field : value.getClass().getDeclaredFields())
			if (!field.getType().isPrimitive() && field.getType() != String.class)
				return false;
		return true;
	}

	private static void print(Object value)
	{
		if (value == Void.TYPE)
			return;
		if (value instanceof Object[])
			value = Arrays.deepToString((Object[]) value);
		System.out.println("= " + value);
	}

	private static String string(String token)
	{
		return token.startsWith("\"") ? JsonParser.parseString(token).getAsString() : token;
	}

	/** Splits a line on spaces outside JSON strings, arrays and objects. */
	static List<String> tokens(String line)
	{
		List<String> tokens = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (quoted)
			{
				current.append(c);
				if (c == '\\' && i + 1 < line.length())
					current.append(line.charAt(++i));
				else if (c == '"')
					quoted = false;
				continue;
			}
			if (Character.isWhitespace(c) && depth == 0)
			{
				if (current.length() > 0)
					tokens.add(current.toString());
				current.setLength(0);
				continue;
			}
			if (c == '"')
				quoted = true;
			else if (c == '[' || c == '{')
				depth++;
			else if (c == ']' || c == '}')
				depth--;
			current.append(c);
		}
		if (current.length() > 0)
			tokens.add(current.toString());
		return tokens;
	}

	private static void printTree(View view, String indent)
	{
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID && (view.getId() >>> 24) != 0)
		{
			try
			{
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			}
			catch (RuntimeException e)
			{
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView)
			line.append(" \"").append(((TextView) view).getText()).append('"');
		line.append(view.isShown() ? " shown" : " hidden");
		System.out.println(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTree(((ViewGroup) view).getChildAt(i), indent + "  ");
	}

	private static void collect(View view, String simpleName, List<View> found)
	{
		if (view.isShown() && view.getClass().getSimpleName().equals(simpleName))
			found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), simpleName, found);
	}

	/** The last web view attached in the tree. */
	private static android.webkit.WebView webView(View view)
	{
		android.webkit.WebView found = view instanceof android.webkit.WebView && view.isAttachedToWindow() ? (android.webkit.WebView) view : null;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				android.webkit.WebView child = webView(((ViewGroup) view).getChildAt(i));
				found = child != null ? child : found;
			}
		return found;
	}

	/** The first shown view whose id name or text is the given one. */
	private static View find(View view, String key)
	{
		if (view.isShown())
		{
			try
			{
				if (view.getId() != View.NO_ID && (view.getId() >>> 24) != 0 && view.getResources().getResourceEntryName(view.getId()).equals(key))
					return view;
			}
			catch (RuntimeException e)
			{
				// an id with no name
			}
			if (view instanceof TextView && key.contentEquals(((TextView) view).getText()))
				return view;
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), key);
				if (found != null)
					return found;
			}
		return null;
	}
}
