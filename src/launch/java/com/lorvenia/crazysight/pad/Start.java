package com.lorvenia.crazysight.pad;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.util.ProfileConstant;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import hd.com.lorvenia.crazysight.activitys.HDSplashActivity;
import stubhost.ContactsProvider;
import stubhost.PicturesProvider;
import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app on Robolectric as a landscape tablet, with the replacement API server
 * in the same process at the address of the api_url setting, and does the device's part. It
 * launches HDSplashActivity, follows the activities the app starts (results go back on finish),
 * lets the main looper run while replies arrive, and reads one command a line from standard input
 * (see the README) until the input ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * The app context, set at the start of run before the server, providers and first activity.
	 */
	private Application mApp;
	/**
	 * Controllers of the activities the app has open, bottom first; kept index for index with
	 * mIntents.
	 */
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	/** The intent each activity in the stack was started with, for the result to its caller. */
	private final List<Intent> mIntents = new ArrayList<Intent>();
	/**
	 * The last gallery or camera request not yet answered, and the activity that made it; a newer
	 * request replaces both.
	 */
	private Intent mSystemRequest;
	private Activity mSystemRequester;
	/** A frame's time on a device, in ms. */
	private static final long FRAME = 16;
	private boolean mLand = true;
	/**
	 * How many toasts show has already printed, so each toast is printed once.
	 */
	private int mToasts;

	/**
	 * Runs the test without an outside runner; each failure's trace goes to standard output, and
	 * the exit code is 0 only when it passed.
	 */
	public static void main(String[] args) {
		org.junit.runner.Result result = new JUnitCore().run(Start.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// The server listens on the port of api_url before any activity starts, so the app's first
		// request finds it.
		ApiServer.start(Uri.parse(mApp.getString(R.string.api_url)).getPort());
		PicturesProvider.install();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
		// Granted up front, so the app never waits on a permission dialog.
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		setLocation(30.2741, 120.1551);
		launch(new Intent(mApp, HDSplashActivity.class));
		// 2500 ms of app time for HDSplashActivity to run before the first command is read.
		settle(2500);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		// One command a line until the input ends; blank lines and lines starting with # are
		// skipped. Each command is echoed, and whatever it throws is printed so the session goes
		// on.
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				command(line);
			} catch (Throwable e) {
				System.out.println("error: " + e);
				e.printStackTrace(System.out);
			}
			System.out.flush();
		}
	}

	private void command(String line) throws Exception {
		// At most three words, so the third keeps its spaces (the text to type, the extras of open
		// and broadcast). arg is all after the first word: "tap Log in" gives "Log in". A missing
		// word throws, which run prints.
		String[] w = line.split("\\s+", 3);
		String arg = w.length > 1 ? line.substring(w[0].length()).trim() : "";
		// Commands that return skip the closing 600 ms settle; the rest give the app time to
		// answer first.
		switch (w[0]) {
		case "show":
			show();
			return;
		case "tap":
		case "longtap":
			touch(find(arg), w[0].equals("longtap"));
			break;
		case "item":
			item((AdapterView<?>) find(w[1]), Integer.parseInt(w[2]));
			break;
		case "swipe":
			swipe(find(w[1]), w[2]);
			break;
		case "type":
			EditText field = (EditText) find(w[1]);
			field.requestFocus();
			// Cleared, then typed a character at a time so text watchers see every change as from
			// a keyboard; with no third word the field is only cleared.
			field.setText("");
			for (char c : (w.length > 2 ? w[2] : "").toCharArray()) {
				field.append(String.valueOf(c));
			}
			break;
		case "key":
			TextView view = (TextView) find(w[1]);
			// enter is a key press; search is the search action, and any other word the done
			// action.
			if (w[2].equals("enter")) {
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			} else {
				view.onEditorAction(w[2].equals("search") ? EditorInfo.IME_ACTION_SEARCH : EditorInfo.IME_ACTION_DONE);
			}
			break;
		case "back":
			back();
			break;
		case "rotate":
			mLand = !mLand;
			// Landscape and portrait tablet sizes, swapped on each rotate.
			RuntimeEnvironment.setQualifiers(mLand ? "w1280dp-h800dp-land" : "w800dp-h1280dp-port");
			// Flings end first, as the configuration changes below idle the looper.
			letFlingsEnd();
			// Bottom first, every activity in the stack gets the new configuration, as on a
			// device.
			for (int i = 0; i < mStack.size(); i++) {
				Activity before = mStack.get(i).get();
				mStack.get(i).configurationChange(mApp.getResources().getConfiguration());
				if (mStack.get(i).get() != before) {
					// Made again (no configChanges): its new window is put on screen, and a camera or gallery answer goes to it.
					mStack.get(i).visible().windowFocusChanged(i == mStack.size() - 1);
					mSystemRequester = mSystemRequester == before ? mStack.get(i).get() : mSystemRequester;
				}
			}
			break;
		case "location":
			// "location off" clears the GPS fix; otherwise the two words are latitude and
			// longitude.
			if (w[1].equals("off")) {
				shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
			} else {
				setLocation(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
			}
			break;
		case "wait":
			settle(Long.parseLong(arg));
			return;
		case "relaunch":
			// Finishing the top and removing it resumes the one below, which goes next; the stack
			// ends empty with every result given.
			while (!mStack.isEmpty()) {
				mStack.get(mStack.size() - 1).get().finish();
				removeFinished();
			}
			// The profile's static instance is cleared, as a fresh process would start without
			// one.
			Field instance = ProfileConstant.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
			launch(new Intent(mApp, HDSplashActivity.class));
			settle(2500);
			return;
		case "open":
			// A name without a dot is taken in this package: "open FavListActivity" opens
			// com.lorvenia.crazysight.pad.FavListActivity. NEW_TASK is needed to start from the
			// application context; the settle below takes the activity up.
			Intent open = extras(new Intent().setClassName(mApp, w[1].contains(".") ? w[1] : getClass().getPackage().getName() + "." + w[1]), w);
			mApp.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			break;
		case "broadcast":
			mApp.sendBroadcast(extras(new Intent(w[1]), w));
			break;
		case "reply":
			reply(arg);
			break;
		case "shot":
			shot(arg);
			return;
		default:
			System.out.println("unknown command");
			return;
		}
		settle(600);
	}

	/** Lets ms of the app's time pass a frame at a time, in real time too so replies arrive, following the activities. */
	private void settle(long ms) {
		// One frame at least, even for 0 ms. Each loop adds 16 ms of app time and sleeps 16 ms, so
		// settle(600) runs 38 frames in about 0.6 s of real time. An interrupt ends it early.
		long end = SystemClock.uptimeMillis() + ms;
		do {
			nextFrame();
			followActivities();
			try {
				Thread.sleep(FRAME);
			} catch (InterruptedException e) {
				return;
			}
		} while (SystemClock.uptimeMillis() < end);
	}

	/** Frames for ms of the app's time, with no wait in real time (between the events of a touch, and in tests). */
	public static void frames(long ms) {
		// No sleep: frames(50) is 4 frames, 64 ms of app time.
		for (long t = 0; t < ms; t += FRAME) {
			nextFrame();
		}
	}

	/**
	 * One frame, as a device draws it: the main looper runs what is due at its start (what that
	 * posts waits for the next frame, so a fling that posts itself again moves on frame by frame),
	 * the views compute their scroll, then the clock moves on by a frame.
	 */
	private static void nextFrame() {
		runDue();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			frame(root);
		}
		ShadowSystemClock.advanceBy(FRAME, TimeUnit.MILLISECONDS);
	}

	/** The main looper runs what is due now; what that posts waits. */
	private static void runDue() {
		// A marker is posted and tasks run until it does; anything posted while they run queues
		// after it and waits.
		final boolean[] reached = new boolean[1];
		new Handler(Looper.getMainLooper()).post(() -> reached[0] = true);
		while (!reached[0]) {
			ShadowLooper.runMainLooperOneTask();
		}
	}

	/**
	 * Frames pass until the main looper holds nothing due now or within 250 ms: a lifecycle step idles
	 * the looper with the clock all but still, so a fling (it posts itself again at once) in it would never end.
	 */
	private static void letFlingsEnd() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// A next task time of 0 means nothing is scheduled.
		while (!main.isIdle() || main.getNextScheduledTaskTime().toMillis() != 0
				&& main.getNextScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 250) {
			nextFrame();
		}
	}

	/** Robolectric draws no frames: a pager or scroll view moves on only as a frame's drawing asks it (computeScroll). */
	private static void frame(View v) {
		// Views not VISIBLE are skipped with their children.
		if (v.getVisibility() == View.VISIBLE) {
			v.computeScroll();
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				frame(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private void followActivities() {
		Intent next;
		while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
			// An intent with no component or no matching activity is the system's part: it is
			// printed, and only pick and image capture are kept for reply.
			if (mApp.getPackageManager().resolveActivity(next, 0) == null || next.getComponent() == null) {
				System.out.println("system request: " + next + (next.getExtras() != null ? " extras " + next.getExtras() : ""));
				String action = next.getAction();
				if (Intent.ACTION_PICK.equals(action) || MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
					mSystemRequest = next;
					mSystemRequester = top();
				}
			} else {
				launch(next);
			}
		}
		removeFinished();
	}

	private Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	private void launch(Intent intent) {
		letFlingsEnd();
		// CLEAR_TOP finishes the first activity of that class and all above it, itself too, so a
		// new one is made; removeFinished at the end closes them.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < mStack.size(); i++) {
				if (mStack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
					for (int j = i; j < mStack.size(); j++) {
						mStack.get(j).get().finish();
					}
					break;
				}
			}
		}
		// As on a device: the one below pauses and loses focus before the new one is made, and
		// stops once the new one is shown.
		Activity below = top();
		if (below != null && !below.isFinishing()) {
			mStack.get(mStack.size() - 1).pause().windowFocusChanged(false);
			// The one below was started with NO_HISTORY, so leaving it finishes it.
			if ((mIntents.get(mIntents.size() - 1).getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
				below.finish();
			}
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			controller.windowFocusChanged(true);
			if (below != null && !below.isFinishing()) {
				mStack.get(mStack.size() - 1).stop();
			}
			mStack.add(controller);
			mIntents.add(intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Also closes the new activity if it finished during setup.
		removeFinished();
	}

	/** Closes finished activities, gives each result to the activity below, resumes the new top. */
	private void removeFinished() {
		// Top down, so removing an entry leaves the lower indices in place.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = mStack.get(i);
			Activity activity = controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			letFlingsEnd();
			// Only the top one is still resumed; the others were already paused and stopped.
			boolean wasTop = i == mStack.size() - 1;
			if (wasTop) {
				controller.pause().stop();
			}
			controller.destroy();
			mStack.remove(i);
			Intent started = mIntents.remove(i);
			if (i > 0) {
				Activity caller = mStack.get(i - 1).get();
				try {
					shadowOf(caller).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				} catch (RuntimeException notForResult) {
					// Started with startActivity: there is no result to give.
				}
				// Only when the removed one was on top, and the caller is now the top and is not
				// finishing.
				if (wasTop && i - 1 == mStack.size() - 1 && !caller.isFinishing()) {
					// On a device the activity below resumes after what its main thread already holds (a broadcast just sent).
					runDue();
					mStack.get(i - 1).restart().resume().windowFocusChanged(true);
				}
			}
		}
	}

	/**
	 * Sets the GPS last known location, stamped with the current time.
	 */
	private void setLocation(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	private Intent extras(Intent intent, String[] w) {
		if (w.length > 2) {
			for (String pair : w[2].split("\\s+")) {
				String[] kv = pair.split("=", 2);
				// Each pair is key=value: 5L gives a long, 5 an int, true or false a boolean,
				// anything else a string. A pair with no = throws. getLongExtra reads no int, so a
				// long id needs the L: "open FeedbackAsklistActivity scenery_id=5L".
				String v = kv[1];
				if (v.matches("-?\\d+L")) {
					intent.putExtra(kv[0], Long.parseLong(v.substring(0, v.length() - 1)));
				} else if (v.matches("-?\\d+")) {
					intent.putExtra(kv[0], Integer.parseInt(v));
				} else if (v.equals("true") || v.equals("false")) {
					intent.putExtra(kv[0], Boolean.parseBoolean(v));
				} else {
					intent.putExtra(kv[0], v);
				}
			}
		}
		return intent;
	}

	/** Answers the last gallery or camera request with the picture in the file. */
	private void reply(String file) throws Exception {
		if (mSystemRequest == null) {
			System.out.println("no request to answer");
			return;
		}
		final String path = new File(file).getAbsolutePath();
		Intent data = new Intent();
		// A camera answer writes the picture to the request's EXTRA_OUTPUT path and sends an empty
		// intent; a gallery answer adds the file to the pictures provider and sends its uri as
		// data.
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(mSystemRequest.getAction())) {
			Uri output = mSystemRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			Files.copy(new File(path).toPath(), new FileOutputStream(output.getPath()));
		} else {
			data.setData(PicturesProvider.add(path));
		}
		shadowOf(mSystemRequester).receiveResult(mSystemRequest, Activity.RESULT_OK, data);
		// Cleared, so each request is answered once.
		mSystemRequest = null;
	}

	/** The top activity's windows on screen: its own, then its dialogs and popups. */
	private List<View> windows() {
		List<View> roots = new ArrayList<View>();
		View decor = top() == null ? null : top().getWindow().getDecorView();
		// In the window manager's order, so later roots lie above; find and back walk from the
		// end.
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			// A popup's parent window is the activity's; a dialog's token is the activity's.
			if (decor != null && root.isShown() && (root.getApplicationWindowToken() == decor.getWindowToken()
					|| ((WindowManager.LayoutParams) root.getLayoutParams()).token == ((WindowManager.LayoutParams) decor.getLayoutParams()).token)) {
				roots.add(root);
			}
		}
		return roots;
	}

	private void show() {
		System.out.println("screen: " + (top() == null ? "(none)" : top().getClass().getName()));
		Activity top = top();
		for (View root : windows()) {
			if (top == null || root != top.getWindow().getDecorView()) {
				System.out.println("window: " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
						&& ShadowDialog.getLatestDialog().getWindow().getDecorView() == root ? "dialog" : "popup"));
			}
			print(root, "  ");
		}
		// Printed only when a toast was shown since the last show.
		if (ShadowToast.shownToastCount() != mToasts) {
			mToasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Notification n : shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	private String idName(View v) {
		try {
			// Only positive ids have a name; an id with no resource entry throws and gives null.
			return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void print(View v, String indent) {
		// A hidden view is skipped with its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = idName(v);
		String label = (id == null ? "" : "[" + id + "] ") + v.getClass().getSimpleName();
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString().replace("\n", " ");
			// An empty field shows its hint in parentheses.
			if (text.isEmpty() && t.getHint() != null) {
				text = "(" + t.getHint() + ")";
			}
			System.out.println(indent + label + " \"" + text + "\"" + (v instanceof CompoundButton ? ((CompoundButton) v).isChecked() ? " checked" : " unchecked" : "")
					+ (v.isEnabled() ? "" : " disabled"));
		} else if (v instanceof WebView) {
			System.out.println(indent + label + " url=" + shadowOf((WebView) v).getLastLoadedUrl());
		} else if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			// An adapter view prints its count and its visible rows, not its children one by one.
			System.out.println(indent + label + " rows " + list.getCount() + (list.getSelectedItemPosition() >= 0 ? " at " + list.getSelectedItemPosition() : ""));
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (row.getVisibility() == View.VISIBLE) {
					// Row numbers are adapter positions: first visible 20 and child 3 give row 23.
					System.out.println(indent + "  row " + (list.getFirstVisiblePosition() + i) + ":" + rowText(row));
				}
			}
			return;
		} else if (id != null && (v instanceof ImageView || v.isClickable())) {
			System.out.println(indent + label + (v.isEnabled() ? "" : " disabled"));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent);
			}
		}
	}

	private String rowText(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// A row's text is its visible texts, each after " | ".
		if (v instanceof TextView) {
			String text = ((TextView) v).getText().toString().replace("\n", " ");
			text += v instanceof CompoundButton ? ((CompoundButton) v).isChecked() ? " checked" : " unchecked" : "";
			return text.isEmpty() ? "" : " | " + text.trim();
		}
		// A list or gallery in the row: the position it is at.
		StringBuilder b = new StringBuilder(v instanceof AdapterView && ((AdapterView<?>) v).getSelectedItemPosition() >= 0
				? " | [" + idName(v) + "] at " + ((AdapterView<?>) v).getSelectedItemPosition() : "");
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(rowText(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	/**
	 * The view with that id name, else the visible view showing that text, topmost window first;
	 * KEY#N is the N-th (from 0) of several such views.
	 */
	private View find(String key) {
		// KEY#N picks the N-th match: Save#1 is the second view showing Save.
		int nth = 0;
		if (key.matches(".+#\\d+")) {
			nth = Integer.parseInt(key.substring(key.lastIndexOf('#') + 1));
			key = key.substring(0, key.lastIndexOf('#'));
		}
		List<View> roots = windows();
		// 0 when key is no id name; then only text is tried.
		int id = mApp.getResources().getIdentifier(key, "id", mApp.getPackageName());
		List<View> found = new ArrayList<View>();
		// Ids first; text is tried only when no view has that id.
		for (int pass = id != 0 ? 0 : 1; pass < 2 && found.isEmpty(); pass++) {
			for (int i = roots.size() - 1; i >= 0; i--) {
				collect(roots.get(i), pass == 0 ? id : 0, key, found);
			}
		}
		if (found.size() > nth) {
			return found.get(nth);
		}
		// With too few views, a notification whose title or text equals key is tapped by sending
		// its content intent; the null returned is taken only by touch.
		for (Notification n : shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (key.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))) || key.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				try {
					n.contentIntent.send();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return null;
			}
		}
		throw new IllegalArgumentException("no view " + key);
	}

	/** The shown views in v with that id, or showing that text when id is 0, in order. */
	private void collect(View v, int id, String text, List<View> found) {
		if (!v.isShown()) {
			return;
		}
		// The whole text must match exactly.
		if (id != 0 ? v.getId() == id : v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			found.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), id, text, found);
		}
	}

	/** A real touch at the centre of the view, dispatched to its window. */
	private void touch(View v, boolean longPress) {
		// Null when a notification was tapped instead of a view.
		if (v == null) {
			return;
		}
		int[] at = new int[2];
		// Window coordinates, as the events go to the window's root.
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f;
		float y = at[1] + v.getHeight() / 2f;
		View root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		// Down and up share the down time; they are 50 ms apart for a tap, the long-press timeout
		// plus 100 ms for a long one.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 50);
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger dragged across 80% of the view towards left, right, up or down, resting before it lifts. */
	private void swipe(View v, String to) {
		int dx = to.equals("left") ? -1 : to.equals("right") ? 1 : 0;
		int dy = to.equals("up") ? -1 : to.equals("down") ? 1 : 0;
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Starts 40% of the size behind the centre: left (dx -1) starts at 90% of the width, and
		// ten moves of 8% end at 10%. Any other word gives a press in place.
		float x = at[0] + v.getWidth() * (0.5f - 0.4f * dx), y = at[1] + v.getHeight() * (0.5f - 0.4f * dy);
		View root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// frames(10) is one frame; the 11th move stays put after 150 ms, and the 12th event is the
		// lift after 150 ms more.
		for (int i = 1; i <= 12; i++) {
			// Ten steps, then the finger rests before it lifts, so nothing flings on.
			frames(i <= 10 ? 10 : 150);
			x += i <= 10 ? v.getWidth() * 0.08f * dx : 0;
			y += i <= 10 ? v.getHeight() * 0.08f * dy : 0;
			root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), i < 12 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	/** Touches row n of a list, grid or gallery, scrolling it into view first. */
	private void item(AdapterView<?> list, int n) {
		// A row out of view is selected to scroll it in, then 100 ms of frames lay it out.
		if (n < list.getFirstVisiblePosition() || n > list.getLastVisiblePosition()) {
			list.setSelection(n);
			frames(100);
		}
		// Child indices count from the first visible position, header rows included.
		touch(list.getChildAt(n - list.getFirstVisiblePosition()), false);
	}

	/** The back key, to the topmost window that takes keys. */
	private void back() {
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View root = roots.get(i);
			// Windows flagged FLAG_NOT_FOCUSABLE take no keys; with none left, back does nothing.
			if ((((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
				root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				return;
			}
		}
	}

	private void shot(String file) throws Exception {
		// The bitmap has the top activity's size, so there must be an activity.
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : windows()) {
			// Where the window manager places the window: its gravity and offsets on the screen.
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
			Rect at = new Rect();
			Gravity.apply(Gravity.getAbsoluteGravity(lp.gravity, root.getLayoutDirection()), root.getWidth(), root.getHeight(),
					new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), lp.x, lp.y, at);
			canvas.save();
			canvas.translate(at.left, at.top);
			root.draw(canvas);
			canvas.restore();
		}
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + file);
	}
}
