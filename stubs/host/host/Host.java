/*
 * The host's part of running the app under Robolectric, which stands in for an Android device:
 * it gives the device an Android ID, starts the launcher activity as Android's launcher would,
 * starts the activities and services the app asks for (and logs the intents that other apps
 * would take), runs the activity lifecycle around them, and lets a user type, tap and go back.
 * It also writes the screen to a PNG (native graphics) and lists the texts shown.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Host {
	/** The stand-in device's Android ID. */
	public static final String ANDROID_ID = "5e1f0c2a9b7d4e36";
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** The app's activities started, in order. */
	public final List<Activity> started = new ArrayList<Activity>();
	/** Intents that other apps would take, in order. */
	public final List<Intent> external = new ArrayList<Intent>();
	private int toastsSeen;
	private final Set<Notification> notificationsSeen = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());

	/** Starts the app's launcher activity and lets it settle. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Android hands a read of this key from Settings.System on to Settings.Secure
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(intent);
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			stack.add(Robolectric.buildActivity(type, intent).setup());
			started.add(top());
			System.out.println("started " + type.getSimpleName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper and follows what the app starts or finishes, for about ms. */
	public void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// the stand-in device's clock runs with the host's, so that frames and delayed work come
			ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
			follow();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
		follow();
	}

	/** Settles until the condition holds, for ten seconds at most. */
	public boolean until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			settle(100);
		}
		return condition.getAsBoolean();
	}

	/** Leaves the app for another one and comes back to it. */
	public void leaveAndReturn() {
		stack.get(stack.size() - 1).pause().stop();
		settle(100);
		stack.get(stack.size() - 1).restart().start().resume().visible();
		settle();
	}

	/** Makes the top activity again from its saved state, as turning the device does. */
	public void recreate() {
		stack.set(stack.size() - 1, stack.get(stack.size() - 1).recreate());
		settle();
	}

	/** Finishes every activity, as leaving the app would. */
	public void finishAll() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).get().finish();
		}
		follow();
	}

	public void settle() {
		settle(Long.getLong("settle", 1500));
	}

	private void follow() {
		Application app = RuntimeEnvironment.getApplication();
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// each one posted, one that takes the place of another with the same id included
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			if (notificationsSeen.add(notification)) {
				System.out.println("notification: " + notification.tickerText);
			}
		}
		List<Intent> opened = new ArrayList<Intent>();
		Intent next;
		for (ActivityController<? extends Activity> controller : stack) {
			while ((next = shadowOf(controller.get()).getNextStartedActivity()) != null) {
				opened.add(next);
			}
		}
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			opened.add(next);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				ActivityController<? extends Activity> finished = stack.remove(i);
				finished.pause().stop().destroy();
				System.out.println("finished " + finished.get().getClass().getSimpleName());
				if (i == stack.size() && i > 0 && !stack.get(i - 1).get().isFinishing() && opened.isEmpty()) {
					stack.get(i - 1).restart().start().resume().visible();
				}
			}
		}
		for (Intent intent : opened) {
			open(intent);
		}
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			runService(next);
		}
	}

	private void open(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
			start(intent);
		} else {
			external.add(intent);
			System.out.println("for another app: " + intent.getAction() + " " + (intent.getComponent() != null
					? intent.getComponent().flattenToShortString() : intent.getDataString()) + (intent.getType() != null ? " " + intent.getType() : ""));
		}
	}

	/** Runs the app's service that takes the intent, as Android would. */
	@SuppressWarnings("unchecked")
	public void runService(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null) {
			System.out.println("no service for " + intent);
			return;
		}
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
			System.out.println("ran " + type.getSimpleName() + " for " + intent.getAction());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The windows of the top activity, bottom first: the activity, then dialogs and popups. */
	public List<View> windows() {
		List<View> windows = new ArrayList<View>();
		View decor = top().getWindow().getDecorView();
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (View root : roots) {
			Object token = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
			if (root.isShown() && (root == decor || token == top().getWindow().getAttributes().token
					|| token == decor.getWindowToken())) {
				windows.add(root);
			}
		}
		return windows;
	}

	private View topWindow() {
		List<View> windows = windows();
		return windows.get(windows.size() - 1);
	}

	/** A view shown on top with that id name or that text; the topmost window is searched first. */
	public View find(String target) {
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View found = find(windows.get(i), target);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("nothing shown is called " + target + "; shown: " + texts());
	}

	private View find(View view, String target) {
		if (!view.isShown()) {
			return null;
		}
		if (view.getId() > 0 && target.equals(idName(view))
				|| view instanceof TextView && target.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), target);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String idName(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	public void type(String target, String text) {
		((TextView) find(target)).setText(text);
		settle();
	}

	/** Taps the view; an entry of a list is chosen as such. */
	public void click(String target) {
		View view = find(target);
		View item = view;
		while (item.getParent() instanceof View && !(item.getParent() instanceof AbsListView)) {
			item = (View) item.getParent();
		}
		if (item.getParent() instanceof AbsListView) {
			AbsListView list = (AbsListView) item.getParent();
			int position = list.getPositionForView(item);
			list.performItemClick(item, position, list.getItemIdAtPosition(position));
		} else {
			while (!view.isClickable() && view.getParent() instanceof View) {
				view = (View) view.getParent();
			}
			view.performClick();
		}
		settle();
	}

	/** A tap in the middle of the view. */
	public void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		swipe(view.getRootView(), x, y, x, y);
	}

	/** A finger moved from one point of the topmost window to another; a tap where they meet. */
	public void swipe(float fromX, float fromY, float toX, float toY) {
		swipe(topWindow(), fromX, fromY, toX, toY);
	}

	private void swipe(View window, float fromX, float fromY, float toX, float toY) {
		long time = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int step = 1; step <= 5; step++) {
			window.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, toX, toY, 0));
		settle();
	}

	/** The Back key, to the topmost window. */
	public void back() {
		View window = topWindow();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** The texts shown, topmost window last; an empty field shows its hint in brackets. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (View window : windows()) {
			texts(window, texts);
		}
		return texts;
	}

	private static void texts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				texts.add(text.getTransformationMethod() instanceof PasswordTransformationMethod ? "••••" : text.getText().toString());
			} else if (text.getHint() != null) {
				texts.add("[" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the windows of the top activity, each where the window manager places it. */
	public File shot(File png) throws IOException {
		List<View> windows = windows();
		View screen = windows.get(0);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View window : windows) {
			int save = canvas.save();
			if (window != screen) {
				canvas.drawColor(0x66000000);
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
				boolean placed = (params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
				canvas.translate(placed ? params.x : (screen.getWidth() - window.getWidth()) / 2,
						placed ? params.y : (screen.getHeight() - window.getHeight()) / 2);
			} else {
				canvas.drawColor(Color.BLACK);
			}
			window.draw(canvas);
			canvas.restoreToCount(save);
		}
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png.getPath());
		return png;
	}
}
