/*
 * Stand-in for Android's own part of running the app (the host, not rebuilt): it binds and
 * places widgets as the launcher does, builds the service and feeds it every intent started for
 * it, launches the activities of this app, hands requests to the DCD client stand-in and keeps
 * the other started intents, hands the widget's own broadcasts to its provider, delivers a boot,
 * finishes what stops itself, and idles the main looper.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.skt.newswidget.NewsWidget;
import com.skt.newswidget.WidgetUpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AndroidHost {
	private static final Duration STEP = Duration.ofMillis(50);

	public final Application app = RuntimeEnvironment.getApplication();
	public final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	public final DcdClient dcd = new DcdClient(app);
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/** Requests sent to the DCD client. */
	public final List<Intent> dcdRequests = new ArrayList<Intent>();
	/** Started intents for other apps than this one and the DCD client. */
	public final List<Intent> external = new ArrayList<Intent>();
	public ServiceController<WidgetUpdateService> service;
	private int nextWidgetId = 1;
	private int broadcasts = 0;

	/** Installs another app with a launcher activity, so that its launch intent is found. */
	public static void install(Context context, String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(context.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** Binds a new widget to NewsWidget, as the launcher does when the user picks it. */
	public int bindWidget() {
		int id = nextWidgetId++;
		shadowOf(widgets).bindAppWidgetId(id, new ComponentName(app, NewsWidget.class));
		return id;
	}

	/** Binds a new widget and sends the provider what the widget host sends. */
	public int placeWidget() {
		int id = bindWidget();
		if (id == 1) {
			send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		}
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		return id;
	}

	/** A boot: BOOT_COMPLETED, then the widget host enables and updates the widgets that exist. */
	public void boot() {
		// Only this receiver hears the boot here, while Android sends BOOT_COMPLETED to every
		// receiver registered for it.
		new WidgetUpdateService.BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		int[] ids = widgets.getAppWidgetIds(new ComponentName(app, NewsWidget.class));
		if (ids.length > 0) {
			send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
			send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		}
	}

	/** Delivers a broadcast to the widget provider, as the widget host does. */
	public void send(Intent intent) {
		new NewsWidget().onReceive(app, intent);
	}

	public View widgetView(int id) {
		return shadowOf(widgets).getViewFor(id);
	}

	/** Runs the phone for the given time: started intents go where Android would send them. */
	public void run(long millis) throws IOException {
		for (long time = 0; time < millis; time += STEP.toMillis()) {
			awaitAppThreads();
			deliver();
			shadowOf(Looper.getMainLooper()).idleFor(STEP);
		}
		deliver();
	}

	/** The clock stands still while the app's own threads (connections, parsing) run. */
	private static void awaitAppThreads() throws IOException {
		try {
			for (int wait = 0; wait < 2000 && appThreadAlive(); wait++) {
				Thread.sleep(5);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private static boolean appThreadAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getClass().getName().startsWith("com.skt.")) return true;
		}
		return false;
	}

	private void deliver() throws IOException {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(WidgetUpdateService.class, intent).create();
			}
			// Every start gets start id 1 here, while Android gives each start a higher id than
			// the last.
			service.withIntent(intent).startCommand(0, 1);
		}
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
		// Robolectric registers manifest receivers without their <data>, so the widget's own
		// broadcasts (a news_widget: URI) are handed to the provider here.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (; broadcasts < sent.size(); broadcasts++) {
			if (NewsWidget.ARROW_CLICK_ACTION.equals(sent.get(broadcasts).getAction())) {
				send(sent.get(broadcasts));
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (DcdClient.isRequest(intent)) {
				dcdRequests.add(intent);
				dcd.handle(intent);
			} else if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
				activities.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
			} else {
				external.add(intent);
			}
		}
		for (ActivityController<? extends Activity> activity : new ArrayList<ActivityController<? extends Activity>>(activities)) {
			if (activity.get().isFinishing()) {
				activities.remove(activity);
				activity.pause().stop().destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws IOException {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	/** The newest running activity of that class, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T activity(Class<T> type) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (type.isInstance(activities.get(i).get())) return (T) activities.get(i).get();
		}
		return null;
	}
}
