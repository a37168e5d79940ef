/*
 * Runs the news home-screen widget as a background Service. It draws three headline titles into
 * every placed widget instance, with one title highlighted and its thumbnail shown, and it drives
 * the flow that fetches that content. Before fetching, it checks phone state, then brings up a
 * mobile HIPRI route to run a join check and then a registration request, keeping progress in a
 * shared state file, in preferences and in static fields. Once registered, it queues DCD register,
 * subscribe and update tasks; when DCD calls back through onStart, it loads the newest content,
 * and the content manager's completion callback redraws each widget. Static request methods
 * forward calls to the running instance, or store the request and start the service when there is
 * none.
 */
package com.skt.newswidget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.skt.dcdi.DcdConstant;
import com.skt.dcdi.DcdInterface;
import com.skt.newswidget.manager.IContentUpdateNotification;
import com.skt.newswidget.manager.NewsContent;
import com.skt.newswidget.manager.NewsContentManager;
import com.skt.newswidget.utils.ImageCache;
import com.skt.widget.Config;
import com.skt.widget.omp.IOmpObserver;
import com.skt.widget.omp.OMPConnector;
import com.skt.widget.omp.OMPJoinConnector;
import com.skt.widget.omp.OMPNotification;
import com.skt.widget.omp.OMPObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class WidgetUpdateService extends Service implements IContentUpdateNotification, OMPNotification, IOmpObserver {
	private static final String APP_WIDGET_PICK_ACTIVITY_CLASSNAME = "com.android.settings.AppWidgetPickActivity";
	public static final int NEWS_CHANNEL = 2006;
	public static final String tag = "A000Z00001";
	public static final String joinStatePath = "/data/skaf/share/join_state.dat";
	public static final String WIDGET_AID = "A000Z00001";
	public static final String WIDGET_NAME = "NewsWidget";

	private static ComponentName thisWidget = new ComponentName("com.skt.newswidget", "com.skt.newswidget.NewsWidget");
	private static final String NEWSWIDGET_PACKAGENAME = "com.skt.newswidget";
	private static final String SETTINGS_PACKAGENAME = "com.android.settings";
	private static final int START_SESSION_ID = 19000;
	private static final int END_SESSION_ID = 19999;
	private static final int THUMB_SCALED_SIZE = 90;
	private static final int OMP_PREVENT_TIME = 10000;
	private static final int NOT_REGISTRED_SERVICE = -104;
	private static final int NOT_APPLICATION_ID = -109;
	private static final int HAS_REGISTERED = 2100;
	private static final int REQUEST_SUCCESS = 1000;
	private static final int THREE_SECONDS = 3000;
	private static final int FIVE_SECONDS = 5000;
	private static final int DELAYED_UPDATE = 3000;
	private static final String KEY_CONTENT_ID = "KEY_CONTENT_ID";
	private static final String KEY_PHONENUMBER = "KEY_PHONENUMBER";
	private static final String KEY_IS_REGISTER = "KEY_IS_REGISTER";
	private static final String KEY_SCREEN_OFF = "KEY_SCREEN_OFF";
	private static final String NEWS_WIDGET_PREFS = "NEWS_WIDGET_PREFS";

	private static final int APN_ALREADY_ACTIVE = 0;
	private static final int APN_REQUEST_STARTED = 1;
	private static final int APN_TYPE_NOT_AVAILABLE = 2;
	private static final int APN_REQUEST_FAILED = 3;

	private static final String JOIN_HAS_REGISTERED = "US000501";
	private static final String JOIN_REQUEST_SUCCESS1 = "US000502";
	private static final String JOIN_REQUEST_SUCCESS2 = "US000503";

	/**
	 * Title view ids in display order; resBullets below is the matching bullet for each slot, and
	 * both are indexed by the focus index 0..TITLES_COUNT-1.
	 */
	private static int[] resTitles = new int[] {
		R.id.news_title_1,
		R.id.news_title_2,
		R.id.news_title_3
	};
	private static int[] resBullets = new int[] {
		R.id.news_bullet_1,
		R.id.news_bullet_2,
		R.id.news_bullet_3
	};

	private static final int TITLES_COUNT = 3;
	/**
	 * Next DCD session id, cycled inside START_SESSION_ID..END_SESSION_ID by
	 * getGeneratedSessionId.
	 */
	private static int sessionId = START_SESSION_ID;
	private static boolean bootCompleted = false;
	private static WidgetUpdateService instance = null;

	/**
	 * Set when requestEnabled arrives before an instance exists; onStart consumes it once and
	 * clears it.
	 */
	private static boolean enabled = false;
	/**
	 * Widget ids whose update was requested before an instance existed; onStart draws them once
	 * and clears the field.
	 */
	private static int[] updateWidgetIds = null;

	private NewsContentManager contentManager;
	private IContentUpdateNotification activityNotification;
	private WidgetManager widgetManager = null;
	private DcdInterface dcdInterface;
	private OMPConnector conn = null;
	private OMPJoinConnector joinConn = null;
	/**
	 * Guards against starting a second join/registration while one is running; registerOmpRunnable
	 * clears it OMP_PREVENT_TIME ms after each attempt.
	 */
	private boolean requestOmp = false;
	private OMPObserver ompObserver = null;
	private ActivityManager activityManager;
	private PhoneStater phoneStater = null;
	private Handler uiHandler;
	private int newsContentCount;
	private boolean bScreenOff;
	private boolean bConnectivyReceived;
	/**
	 * Chooses the step run once the HIPRI route is up: 1 runs the join check, 2 runs registration,
	 * 0 means neither.
	 */
	private static int connectionType = 0;
	/**
	 * 0 means no join result is known, 1 is set after a join succeeds, and 2 after a join is
	 * refused; registerOmpOrUpdateDcd re-enters the join flow only for 0 or 2.
	 */
	private static int memberType = 0;

	public static boolean joinCheck = false;
	public static boolean subscribedChannel = false;
	/**
	 * Only ever cleared in this class; completed() shows the same-contents toast when it is still
	 * true after a content request.
	 */
	public static boolean isSameContent = false;

	/**
	 * 가입 상태 저장
	 * 12 : JoinCheck 요청 중
	 * 2 : Join요청 후, Join성공
	 * 3 : Join요청 후, Join실패
	 */
	public static int saveWidgetInfo(String state) {
		byte[] data;
		FileOutputStream fos = null;
		try {
			// The old file is deleted first so the new state replaces it instead of being appended
			// by MODE_APPEND; it returns 0 on success and -1 if any IOException is caught.
			File file = new File(joinStatePath);
			data = state.getBytes();
			if(file.exists()) {
				file.delete();
			}
			// World-readable and world-writable modes let other processes read this state file.
			ParcelFileDescriptor parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND | ParcelFileDescriptor.MODE_WORLD_WRITEABLE | ParcelFileDescriptor.MODE_WORLD_READABLE);
			fos = new ParcelFileDescriptor.AutoCloseOutputStream(parcel);
			fos.write(data, 0, data.length);
			fos.flush();
			return 0;
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) fos.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * 저장된 state 체크
	 */
	public static int getWidgetInfo() {
		try {
			// A missing or empty file reads as state 0, the same value registerOmpOrUpdateDcd
			// treats as the initial state.
			File file = new File(joinStatePath);
			if (!file.exists()) return 0;
			int len = (int) file.length();
			if (len == 0) return 0;

			byte[] buf = new byte[len];
			FileInputStream fis = new FileInputStream(file);
			fis.read(buf, 0, len);
			fis.close();
			String state = new String(buf, 0, len);
			return Integer.valueOf(state);
		} catch(IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24)
		| ((addrBytes[2] & 0xff) << 16)
		| ((addrBytes[1] & 0xff) << 8)
		| (addrBytes[0] & 0xff);
		return addr;
	}

	/**
	 * Moves the highlight to the next title: it reads the widget's stored focus index and posts
	 * the step to the UI handler, wrapping past the last title, so focus 2 becomes 0 and focus 0
	 * becomes 1. A widget with no stored tag starts from 0 and moves to 1.
	 */
	public void postUpdateNextTitleFocus(final int id) {
		try {
			int focusIndex = 0;
			WidgetTag tagInfo = widgetManager.get(id);
			if (tagInfo != null) {
				focusIndex = tagInfo.focusIndex;
			}
			final int focusIndex2 = focusIndex;
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					public void run() {
						int increaseIndex = focusIndex2;
						++increaseIndex;
						if (increaseIndex >= TITLES_COUNT) {
							increaseIndex = 0;
						}
						updateTitleFocus(id, increaseIndex);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws one widget with the given title highlighted. It takes a fresh layout from
	 * buildUpdate, resets all three titles and bullets to the normal look, then highlights the
	 * focused one and shows its thumbnail or the no-image drawable. It then saves the new focus
	 * index and pushes the views to AppWidgetManager.
	 */
	private void updateTitleFocus(int widgetId, int focusIndex) {
		RemoteViews views = buildUpdate();
		if (views != null) {
			Resources resources = getResources();
			int i;
			for(i = 0; i < TITLES_COUNT; i++) {
				views.setTextColor(resTitles[i], resources.getColor(R.color.light_gray_color));
				views.setImageViewResource(resBullets[i], R.drawable.news_bullet_nor);
			}

			// An exception here, such as a focus index outside 0..2, skips the highlight and the
			// focus save, but the arrow link and the widget update below still run.
			try {
				views.setTextColor(resTitles[focusIndex], resources.getColor(R.color.white_color));
				views.setImageViewResource(resBullets[focusIndex], R.drawable.news_bullet_sel);
				NewsContent newsContent = contentManager.getNewsContentAt(focusIndex);
				if (newsContent != null) {
					Bitmap resizedBitmap = getImage(newsContent.getThumbnailImage());
					if (resizedBitmap != null) {
						views.setImageViewBitmap(R.id.news_info_thumb, resizedBitmap);
					} else {
						views.setImageViewResource(R.id.news_info_thumb, R.drawable.news_no_image);
					}
				} else {
					views.setImageViewResource(R.id.news_info_thumb, R.drawable.news_no_image);
				}

				widgetManager.set(new WidgetTag(widgetId, focusIndex));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The arrow intent must be set again on each call, because every call builds a new
			// RemoteViews.
			linkArrowButton(views, widgetId);
			AppWidgetManager gm = AppWidgetManager.getInstance(this);
			gm.updateAppWidget(widgetId, views);
		}
	}

	/**
	 * Builds the base layout: tapping anywhere opens NewsListActivity, and the titles and update
	 * date are filled only when content has been counted (newsContentCount is nonzero). A slot
	 * whose content is null keeps the layout's own text.
	 */
	public RemoteViews buildUpdate() {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout);
		if(views != null){
			Intent intent = new Intent(this, NewsListActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
			if (contentManager != null && newsContentCount != 0) {
				for (int i = 0; i < TITLES_COUNT; i++) {
					NewsContent newsContent = contentManager.getNewsContentAt(i);
					if (newsContent != null) {
						views.setTextViewText(resTitles[i], newsContent.getNewsTitle());
					}
				}
				views.setTextViewText(R.id.news_info_update_date, lastUpdateDate());
			}
		}
		return views;
	}

	/**
	 * Decodes a thumbnail and scales it to 90x90 pixels. Before decoding and again before scaling,
	 * the free heap must exceed the data length plus 51200 bytes; for a 40000-byte image that is
	 * 91200 bytes, or null is returned. Null input, undecodable data or any exception also give
	 * null.
	 */
	private Bitmap getImage(byte[] imageData) {
		if (imageData != null) {
			try {
				long heapFreeSize = Runtime.getRuntime().freeMemory();
				if ((imageData.length + 51200) > heapFreeSize) return null;
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				if (bitmap == null) return null;

				heapFreeSize = Runtime.getRuntime().freeMemory();
				if ((imageData.length + 51200) > heapFreeSize) return null;

				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SCALED_SIZE, THUMB_SCALED_SIZE, true);
				// 크기가 같으면 같은 비트맵이 돌아온다
				if (resizedBitmap != bitmap) bitmap.recycle();

				return resizedBitmap;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Each widget id is appended to the intent's data URI, so the intents differ under
	 * Intent.filterEquals and each widget keeps its own PendingIntent even though they share
	 * request code 0 and FLAG_UPDATE_CURRENT.
	 */
	private void linkArrowButton(RemoteViews views, int widgetId) {
		try {
			Intent clickintent 	 	   = new Intent(NewsWidget.ARROW_CLICK_ACTION);
			Uri uri 				   = Uri.withAppendedPath(Uri.parse(NewsWidget.URI_SCHEME + NewsWidget.URI_DATA), String.valueOf(widgetId));
			clickintent.setData(uri);
			PendingIntent pendingIntentClick = PendingIntent.getBroadcast(this, 0, clickintent, PendingIntent.FLAG_UPDATE_CURRENT); 
			views.setOnClickPendingIntent(R.id.news_arrow, pendingIntentClick); 
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws each given widget with its stored focus, or registers an unknown id with focus 0
	 * first; the widget manager is built lazily if update is called before initValues.
	 */
	private void update(int[] widgetIds) {
		try {
			if (widgetManager == null) {
				constructWidgetManager();
			}
			for (int i: widgetIds) {
				WidgetTag info = widgetManager.get(i);
				if (info != null) {
					updateTitleFocus(info.id, info.focusIndex);
				} else {
					widgetManager.set(new WidgetTag(i, 0));
					updateTitleFocus(i, 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the stored focus tag of each deleted widget; this does nothing when the manager was
	 * never built.
	 */
	private void delete(int[] widgetIds) {
		try {
			if (widgetManager != null) {
				for (int i: widgetIds) {
					widgetManager.remove(widgetManager.get(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the shared WidgetManager and records every widget placed now with focus index 0.
	 */
	private void constructWidgetManager() {
		widgetManager = WidgetManager.getSingleton();
		int[] widgetIds = getAppWidgetIds(this);
		for (int i: widgetIds) {
			widgetManager.set(new WidgetTag(i, 0));
		}
	}

	/**
	 * Preference flag for a completed registration; onStart clears it when DCD reports the service
	 * or application as unknown, so the next check registers again.
	 */
	public static void setOmpRegister(Context context, boolean bRegister) {
		if(context != null) {
			SharedPreferences preferences = context.getSharedPreferences(NEWS_WIDGET_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(KEY_IS_REGISTER, bRegister); 
			editor.commit();
		}
	}

	private boolean isOmpRegister() {
		SharedPreferences preferences = getSharedPreferences(NEWS_WIDGET_PREFS, Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_IS_REGISTER, false);
	}

	private void setPhoneNumberPref(String number) {
		if(number != null) {
			SharedPreferences preferences = getSharedPreferences(NEWS_WIDGET_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(KEY_PHONENUMBER, number); 
			editor.commit();
		}
	}

	/**
	 * Phone number saved at the last successful registration; isNeedToOmpRegister compares it with
	 * the current number.
	 */
	private String getPhoneNumberPref() {
		SharedPreferences preferences = getSharedPreferences(NEWS_WIDGET_PREFS, Context.MODE_PRIVATE);
		return preferences.getString(KEY_PHONENUMBER, "");
	}

	private void showNoContentToast() {
		Toast.makeText(this, R.string.same_contents_message, THREE_SECONDS).show();
	}

	/**
	 * Starts the DCD task chain only when a phone number can be read. With the screen off, it runs
	 * without UI. With the screen on and bDrawUi true, it runs with UI. Otherwise it runs only if
	 * the top task belongs to this package, a home launcher, or the settings widget picker, and it
	 * does nothing for any other foreground app.
	 */
	private void startDcdService(boolean bDrawUi) {
		try {
			if (existsPhoneNumber(this)) {
				dcdInterface = new DcdInterface();
				if (bScreenOff || bDrawUi) {
					if (bScreenOff) {
						bDrawUi = false;
					}
					startDcdAction(this, dcdInterface, bDrawUi);
				} else {
					List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
					int taskCount = list.size();
					if (taskCount > 0) {
						ActivityManager.RunningTaskInfo info = list.get(0);
						ComponentName taskComponentName = info.topActivity;
						String packageName = taskComponentName.getPackageName();
						if (packageName.equals(NEWSWIDGET_PACKAGENAME) || isHomeActivity(taskComponentName)) {
							startDcdAction(this, dcdInterface, bDrawUi);
						} else if (packageName.equals(SETTINGS_PACKAGENAME)) {
							if (taskComponentName.getClassName().equals(APP_WIDGET_PICK_ACTIVITY_CLASSNAME)) {
								startDcdAction(this, dcdInterface, bDrawUi);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks whether the task's package owns any activity for ACTION_MAIN with CATEGORY_HOME; only
	 * the package is compared, and a null query result counts as home.
	 */
	private boolean isHomeActivity(ComponentName taskComponentName) {
		try {
			PackageManager pm = getPackageManager();
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);      
			List<ResolveInfo> homeList = pm.queryIntentActivities(intent, 0);

			if (homeList == null) {
				return true;
			}
			String packageName = taskComponentName.getPackageName();
			for (ResolveInfo resolvInfo : homeList) {
				if(resolvInfo != null) {
					if(packageName.equals(resolvInfo.activityInfo.packageName)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void turnOffPhoneStateListen() {
		if (phoneStater != null) {
			phoneStater.setJustRead(true);
		}
	}

	/**
	 * Entry point of the register-or-update flow. With bForNewsWidget true, or with no PhoneStater
	 * yet, it only builds a new PhoneStater and returns true. Otherwise it returns false for
	 * airplane mode, roaming or an unusable SIM, showing the airplane or roaming toast only when
	 * bIsFocusChanged is set. If not registered, or the phone number has changed, it runs the join
	 * state table; if registered, it starts DCD directly.
	 */
	public boolean registerOmpOrUpdateDcd(boolean bDrawUi, boolean bIsFocusChanged, boolean bForNewsWidget) {
		try {
			Config.Trace(">>registerOmpOrUpdateDcd");
			if (bForNewsWidget || phoneStater == null) {
				phoneStater = new PhoneStater(this, bDrawUi, bIsFocusChanged, false);
				return true;
			} else {
				turnOffPhoneStateListen();
				if (phoneStater.isAirplaneModeOn()) {
					if (bIsFocusChanged) Toast.makeText(this, R.string.airplane_mode_message, THREE_SECONDS).show();
					return false;
				}
				if (phoneStater.isRoamingOn()) {
					if (bIsFocusChanged) Toast.makeText(this, R.string.data_roaming_message, THREE_SECONDS).show();
					return false;
				}
				int simState = phoneStater.getSimState();
				switch (simState) {
				case TelephonyManager.SIM_STATE_ABSENT:  //유심이 없을때.
					return false;
				case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				case TelephonyManager.SIM_STATE_PUK_REQUIRED:
					return false;
				default:
					// The OR short-circuits, so isNeedToOmpRegister, which resets state when the
					// number has changed, runs only when a registration is already recorded.
					if (!isOmpRegister() || isNeedToOmpRegister()) {
						// && binds tighter than ||, so memberType 2 (a refused join) enters the
						// table even while requestOmp is set, while memberType 0 needs requestOmp
						// clear.
						if(!requestOmp && memberType == 0 || memberType == 2) {
							// Each call to getWidgetInfo reads the state file again. States 0, 12
							// and unknown values start a join check (connectionType 1) on a HIPRI
							// route; 2 goes to registration (connectionType 2); 3 only marks the
							// join as refused; 11 sets connectionType and starts nothing.
							if(getWidgetInfo() == 0) { //초기값
								saveWidgetInfo("12");
								registerConnectivyReceiver();
								connectionType = 1;
								startHIPRIFeature();
							} else if(getWidgetInfo() == 11) {
								connectionType = 1;
							} else if(getWidgetInfo() == 12) { //JoinCheck 요청 중
								saveWidgetInfo("0");
								registerConnectivyReceiver();
								connectionType = 1;
								startHIPRIFeature();
							} else if(getWidgetInfo() == 2) { //Join성공
								requestOmp = true;
								connectionType = 2;
								registerConnectivyReceiver();
								startHIPRIFeature();
							} else if(getWidgetInfo() == 3) { //Join실패
								memberType = 2;
								joinCheck = true;
							} else {
								saveWidgetInfo("12");
								registerConnectivyReceiver();
								connectionType = 1;
								startHIPRIFeature();
							}
						}
						if (uiHandler != null) {
							// Posted on every pass through this branch, even when the table was
							// skipped, so requestOmp falls back to false 10 seconds later.
							uiHandler.postDelayed(registerOmpRunnable, OMP_PREVENT_TIME);
						}
					} else {
						// The boot delay is needed only before a HIPRI dispatch, so it is dropped
						// on the direct DCD path.
						bootCompleted = false;
						startDcdService(bDrawUi);
					}
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			turnOffPhoneStateListen();
		}
		return false;
	}
	
	/**
	 * Goes straight to registration: it records state 2 and requestOmp, so a repeat call to
	 * registerOmpOrUpdateDcd during the attempt also takes the registration branch.
	 */
	public void joinStart() {
		Toast.makeText(this, R.string.joining_message, THREE_SECONDS).show();
		connectionType = 2;
		requestOmp = true;
		saveWidgetInfo("2");
		registerConnectivyReceiver();
		startHIPRIFeature();		
	}
	
	/**
	 * Creates the join connector once and sends a request only when none is in flight; a failure
	 * releases the HIPRI route.
	 */
	public void joinRequestOmpRegister(boolean bDrawUi) {
		try {
			if (joinConn == null) {
				joinConn = new OMPJoinConnector(this);
			}
			if (!joinConn.isRequesting()) {
				joinConn.setNotification(this);
				joinConn.request();
			}
		} catch (Exception e) {
			stopHIPRIFeature();
			e.printStackTrace();
		}
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service context
	 * rather than an Activity.
	 */
	public void OMPJoin() {
		Intent intent = new Intent(this, WidgetAlertDlg.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void startOmpObserve() {
		try {
			if (ompObserver == null) {
				ompObserver = new OMPObserver(this);
			}
			ompObserver.startObserve();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void finishOmpObserve() {
		try {
			if (ompObserver != null) {
				ompObserver.finishObserve();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for the mobile HIPRI feature. Return 0 or 1, and any code not listed, starts the OMP
	 * observer. Codes 2 and 3 reset the state file to 0, clear requestOmp, show a connection
	 * message and stop listening for connectivity. An exception resets the state and requestOmp
	 * and shows the HIPRI failure message.
	 */
	private void startHIPRIFeature() {
		try {
			ConnectivityManager con = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
			int iStart = con.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			switch (iStart) {
			case APN_ALREADY_ACTIVE:
			case APN_REQUEST_STARTED: 
				startOmpObserve();
				break;				
			case APN_TYPE_NOT_AVAILABLE:
			case APN_REQUEST_FAILED: 
			{
				saveWidgetInfo("0");
				requestOmp = false;
				Toast.makeText(this, R.string.network_connect_message, 10000).show();
				unregisterConnectivyReceiver();
			}
			break;
			default:
				startOmpObserve();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			saveWidgetInfo("0");
			requestOmp = false;
			Toast.makeText(this, R.string.HIPRI_connect_fail_message, THREE_SECONDS).show();
		}
	}

	/**
	 * Releases the HIPRI feature and stops the observer; every success and failure callback for
	 * registration or join ends here, except a successful join, which keeps the route for
	 * registration.
	 */
	private void stopHIPRIFeature() {
		try {
			ConnectivityManager con = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
			con.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			finishOmpObserve();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When a registration is already recorded for the same number, it skips the request, releases
	 * HIPRI and starts DCD with UI. Otherwise it sends one registration request through a
	 * connector built once, and releases HIPRI if sending throws.
	 */
	private void requestOmpRegister() {
		if (isOmpRegister() && !isNeedToOmpRegister()) {
			stopHIPRIFeature();
			startDcdService(true);
			return;
		}
		try {
			if (conn == null) {
				conn = new OMPConnector(this);
			}
			if (!conn.isRequesting()) {
				conn.setNotification(this);
				conn.request();
			}
		} catch (Exception e) {
			stopHIPRIFeature();
			e.printStackTrace();
		}
	}

	/**
	 * A null number counts as unchanged. A number that differs from the saved one resets
	 * memberType, the state file and the registration flag, and returns true so the join flow runs
	 * again.
	 */
	private boolean isNeedToOmpRegister() {
		String currentPhoneNumber = getPhoneNumber(this);
		if (currentPhoneNumber == null) return false;

		if (!currentPhoneNumber.equals(getPhoneNumberPref())) {
			memberType = 0;
			saveWidgetInfo("0");
			setOmpRegister(this, false);
			return true;
		} else {
			return false;
		}
	}

	private void registerIntentReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_TIME_TICK);
			intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
			intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
			registerReceiver(intentReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterIntentReceiver() {
		try {
			if (intentReceiver != null) {
				unregisterReceiver(intentReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any earlier registration is removed first, so the receiver is never registered twice.
	 * bConnectivyReceived records the result and also gates the receiver's onReceive.
	 */
	private void registerConnectivyReceiver() {
		if (bConnectivyReceived) {
			unregisterConnectivyReceiver();
		}
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivyReceiver, intentFilter);
			bConnectivyReceived = true;
		} catch (Exception e) {
			e.printStackTrace();
			bConnectivyReceived = false;
		}
	}

	private void unregisterConnectivyReceiver() {
		try {
			if (connectivyReceiver != null) {
				unregisterReceiver(connectivyReceiver);
				bConnectivyReceived = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			bConnectivyReceived = false;
		}
	}

	/**
	 * Safe to call repeatedly: it publishes this instance for the static entry points and creates
	 * each helper only if it is still null. The content manager also gets this service as its
	 * completion callback.
	 */
	private void initValues() {
		instance = this;
		if (uiHandler == null) {
			uiHandler = new Handler();
		}

		if (widgetManager == null) {
			constructWidgetManager();
		}

		if (activityManager == null) {
			activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		}

		if (contentManager == null) {
			contentManager = NewsContentManager.getSingleton(this);
			contentManager.setAppWidgetNotify(this);
		}
	}

	/**
	 * The screen state is read back from preferences, because the service can be recreated while
	 * the screen is already off and no SCREEN_OFF broadcast will come.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		requestOmp = false;
		bScreenOff = isScreenOff(this);
		bConnectivyReceived = false;
		registerIntentReceiver();
	}

	/**
	 * Persists the screen state so a recreated service and later DCD runs know to skip UI.
	 */
	public static synchronized void setScreenOff(Context context, boolean screenOff) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(NEWS_WIDGET_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(KEY_SCREEN_OFF, screenOff);
			editor.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isScreenOff(Context context) {
		boolean isScreenOff = false;
		try {
			SharedPreferences preferences = context.getSharedPreferences(NEWS_WIDGET_PREFS, Context.MODE_PRIVATE);
			isScreenOff = preferences.getBoolean(KEY_SCREEN_OFF, false);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isScreenOff;
	}

	/**
	 * With no widgets placed, the service stops itself. Otherwise it applies any enable or update
	 * request stored while no instance existed. An intent carrying the DCD session, receiver and
	 * result extras is a task callback: error -104 or -109 clears the registration flag, and
	 * completed() loads any new content.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Config.Trace(">> onStart");
		try {
			int appWidgetIds[] = getAppWidgetIds(this);
			Config.Trace(">> onStart appWidgetIds = " + appWidgetIds);
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				Config.Trace(">> onStart enabled = " + enabled);
				initValues();
				if (enabled) {
					registerOmpOrUpdateDcd(true, false, true);
					enabled = false;
				}
				if (updateWidgetIds != null) {
					update(updateWidgetIds);
					updateWidgetIds = null;
				}

				if (intent == null) {
					Log.e("NewsWidget", "intent is null");
					stopSelf();
				} else if (intent.hasExtra(DcdConstant.colSessionID) &&
						intent.hasExtra(DcdConstant.colReceiver) &&
						intent.hasExtra(DcdConstant.colResult)) {
					int widgetIds[] = getAppWidgetIds(this);
					if (widgetIds == null || widgetIds.length == 0) {
						stopSelf();
					} else {
						if (dcdInterface == null) dcdInterface = new DcdInterface();
						int dcdCode = dcdInterface.getErrorCode();
						Log.i("NewsWidget", "DCD response  " + dcdCode);
						if(dcdCode == NOT_REGISTRED_SERVICE || dcdCode == NOT_APPLICATION_ID) {
							setOmpRegister(this, false);
						}
						completed();
					}
				}
			} else {
				Config.Trace(">> onStart appWidgetIds.length = " + appWidgetIds.length);
				stopSelf();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A fresh DcdInterface is created here because unsubscripionReservation uses the field and it
	 * may never have been set. The singletons are destroyed and instance is cleared, so static
	 * callers see that no service is running.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		dcdInterface = new DcdInterface();

		unsubscripionReservation();

		try {
			// 경로를 기다리던 중이면 HIPRI 요청도 거둔다
			if (bConnectivyReceived) {
				unregisterConnectivyReceiver();
				stopHIPRIFeature();
			}
			if (conn != null) {
				conn.setNotification(null);
				conn.close();
			}

			if (contentManager != null) {
				contentManager.setAppWidgetNotify(null);
			}

			NewsContentManager.destroy();
			ImageCache.destroy();
			WidgetManager.destroy();
			unregisterIntentReceiver();

			instance = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void contentUpdated(NewsContent newsContent) {
	}

	/**
	 * Runs when the content manager has finished loading. It refreshes the content count that
	 * buildUpdate checks, clears the image cache, tells any listening activity, redraws every
	 * widget, and schedules a second redraw DELAYED_UPDATE ms later.
	 */
	public void contentUpdateCompleted() {
		try {
			initValues();
			newsContentCount = contentManager.getNewsContentsCount();
			ImageCache.destroy();
			if (activityNotification != null) {
				activityNotification.contentUpdateCompleted();
			}
			int[] widgetIds = getAppWidgetIds(this);
			update(widgetIds);

			if (uiHandler != null) {
				uiHandler.postDelayed(updateWidgetRunnable, DELAYED_UPDATE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called after a DCD task callback or a changed content id. It makes sure the helpers exist
	 * and asks for the newest content through requestUpdateContents.
	 */
	public void completed() {
		try {
			initValues();
			if (dcdInterface == null) dcdInterface = new DcdInterface();
			contentManager = NewsContentManager.getSingleton(this);
			contentManager.setAppWidgetNotify(this);
			requestUpdateContents(dcdInterface, contentManager, this);
			if (isSameContent) {
				isSameContent = false;
				showNoContentToast();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registration failed. State 2 is written so the next registerOmpOrUpdateDcd goes straight to
	 * registration instead of repeating the join check, and the HIPRI route is released.
	 */
	public void onFailed(int errorCode, int errorType) {
		saveWidgetInfo("2");
		joinCheck = true;
		stopHIPRIFeature();
		Toast.makeText(this, R.string.omp_fail_message, THREE_SECONDS).show();
	}

	/**
	 * The previous state is read before everything is reset to 0. Status 5100 has its own message;
	 * other failures show the join message only if the previous state was neither 2 nor 3.
	 */
	@Override
	public void onJoinFailed(int statusCode, int reasonCode) {
		int widgetInfo = getWidgetInfo();
		saveWidgetInfo("0");
		requestOmp = false;
		joinCheck = true;
		connectionType = 0;
		memberType = 0;
		stopHIPRIFeature();
		if(statusCode == 5100) {
			Toast.makeText(this, R.string.omp_fail_5001_message, THREE_SECONDS).show();
		} else {
			if (widgetInfo != 2 && widgetInfo != 3) {
				Toast.makeText(this, R.string.omp_join_fail_message, THREE_SECONDS).show();
			}
		}
	}

	public void onOmpFailed() {
		stopHIPRIFeature();
		Toast.makeText(this, R.string.omp_profile_load_fail_message, THREE_SECONDS).show();
	}

	/**
	 * requestOmp is cleared so the guard in registerOmpOrUpdateDcd does not block the retry.
	 */
	public void onRetry() {
		requestOmp = false;
		registerOmpOrUpdateDcd(true, false, true);
	}

	/**
	 * Status 1000 (request success) and 2100 (already registered) both count as registered. The
	 * flag and current phone number are saved, and DCD starts with UI; any other status goes to
	 * onFailed with errorCode -1.
	 */
	public void onSucceeded(int status) {
		if (status == REQUEST_SUCCESS || status == HAS_REGISTERED) {
			joinCheck = false;
			stopHIPRIFeature();
			setOmpRegister(this, true);
			setPhoneNumberPref(getPhoneNumber(this));
			startDcdService(true);
		} else {
			onFailed(-1, status);
		}
	}

	/**
	 * After one of the three success codes, it records state 2 and memberType 1 and sends
	 * registration over the HIPRI route that is still up. Any other code records state 3 and
	 * memberType 2 and releases the route.
	 */
	@Override
	public void onJoinSucceeded(String status) {
		if(status.equals(JOIN_REQUEST_SUCCESS1) || status.equals(JOIN_REQUEST_SUCCESS2) || status.equals(JOIN_HAS_REGISTERED)) {
			joinCheck = false;
			requestOmp = true;
			memberType = 1;
			saveWidgetInfo("2");
			requestOmpRegister();
		} else {
			memberType = 2;
			joinCheck = true;
			saveWidgetInfo("3");
			stopHIPRIFeature();
		}
	}

	public NewsContentManager getContentManager() {
		return contentManager;
	}

	public void setActivityNotification(IContentUpdateNotification activityNotification) {
		this.activityNotification = activityNotification;
	}

	public static WidgetUpdateService getInstance() {
		return instance;
	}

	/**
	 * Setting subscribedChannel makes the next startDcdAction subscribe once, even when the
	 * channel already looks subscribed.
	 */
	public static void start(Context context) {
		try {
			context.startService(new Intent(context, WidgetUpdateService.class));
			subscribedChannel = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void stop() {
		if (instance != null) {
			instance.stopSelf();
		}
	}

	/**
	 * Without a running instance, the request waits in the enabled flag until onStart.
	 */
	public static synchronized void requestEnabled(Context context) {
		if (instance != null) {
			instance.registerOmpOrUpdateDcd(true, false, true);
		} else {
			enabled = true;
		}
	}

	/**
	 * A null id array means every placed widget. Without an instance, the ids wait in
	 * updateWidgetIds and the service is started to draw them.
	 */
	public static synchronized void requestUpdate(Context context, int[] appWidgetIds) {
		if (appWidgetIds == null) {
			appWidgetIds = getAppWidgetIds(context);
		}

		if (instance != null) {
			instance.update(appWidgetIds);
		} else {
			Config.Trace(">> requestUpdate");
			updateWidgetIds = appWidgetIds;
			start(context);
		}
	}

	/**
	 * The screen-off flag is cleared before stopping, so a later service start does not read a
	 * stale value.
	 */
	public static synchronized void requestDisabled(Context context) {
		setScreenOff(context, false);
		stop();
	}

	public static synchronized void requestDeleted(Context context, int[] appWidgetIds) {
		if (instance != null) {
			instance.delete(appWidgetIds);
		}
	}

	private static int[] getAppWidgetIds(Context context) {
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		Config.Trace(">> getAppWidgetIds = " + gm);
		return gm.getAppWidgetIds(thisWidget);
	}

	private static boolean existsPhoneNumber(Context context) {
		String phoneNumber = getPhoneNumber(context);
		return (phoneNumber != null);
	}

	private static String getPhoneNumber(Context context) {
		String phoneNumber = null;
		try {
			TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = telephonyMgr.getLine1Number();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phoneNumber;
	}

	public static String getPhoneNumber() {
		return (instance != null) ? getPhoneNumber(instance) : null;
	}

	/**
	 * Returns the current id and advances it, wrapping back to 19000 after 19999; for example, the
	 * call that returns 19999 leaves 19000 for the next one.
	 */
	public static int getGeneratedSessionId() {
		int id = sessionId;
		++sessionId;
		if (sessionId > END_SESSION_ID) {
			sessionId = START_SESSION_ID;
		}
		return id;
	}

	public static DcdInterface getDcdInterface() {
		return  (instance != null) ? instance.dcdInterface : null;
	}

	/**
	 * The tasks are queued into dcdInterface and then run together by run(). Because REGISTER and
	 * SUBSCRIBE fall through, REGISTER queues all three tasks, SUBSCRIBE queues two, and
	 * CONTENT_UPDATE queues one.
	 */
	private void doDcdCommand(int dcdCommand, boolean bDrawUi) {
		if (dcdInterface == null) return;
		try {
			initialize();
			// 등록 -> 구독 -> 업데이트 순으로 이어서 수행한다.
			switch (dcdCommand) {
			case DcdConstant.DCD_COMMAND_REGISTER:
				register(bDrawUi);
			case DcdConstant.DCD_COMMAND_SUBSCRIBE:
				subscribeChannel(bDrawUi);
			case DcdConstant.DCD_COMMAND_CONTENT_UPDATE:
				updateContent(bDrawUi);
				break;
			case DcdConstant.DCD_COMMAND_UNSUBSCRIBE:
				unsubscribeChannel(bDrawUi);
				break;
			default:
				break;
			}
			run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initialize() {
		dcdInterface.initiaizeTask();
	}

	private void unsubscripionReservation() {
		dcdInterface.setUnsubscripionReservation(WIDGET_AID, NEWS_CHANNEL);
	}

	private void register(boolean bDrawUi) {
		dcdInterface.addTask_ApplicationRegistration(WIDGET_AID, WIDGET_NAME, NEWSWIDGET_PACKAGENAME, bDrawUi);
	}

	private void subscribeChannel(boolean bDrawUi) {
		dcdInterface.addTask_ChannelSubscription(WIDGET_AID, NEWS_CHANNEL, bDrawUi);
	}

	private void unsubscribeChannel(boolean bDrawUi) {
		dcdInterface.addTask_ChannelUnsubscription(WIDGET_AID, NEWS_CHANNEL, bDrawUi);
	}

	/**
	 * A stored stamp of at least 14 characters is split 4/2/2/2/2/2 into the form YYYY-MM-DD
	 * hh:mm:ss. A null or empty stamp falls back to the content manager's date text.
	 */
	public String lastUpdateDate() {
		String infoDate = null;
		if (dcdInterface == null) dcdInterface = new DcdInterface();
		String dataStr = dcdInterface.getLastUpdateDate(NEWS_CHANNEL);
		if (dataStr == null || dataStr.length() == 0) {
			infoDate = contentManager.getDateTime();
		} else {
			String cYear = dataStr.substring(0, 4);
			String cMonth = dataStr.substring(4, 6);
			String cDay = dataStr.substring(6, 8);
			String cHour = dataStr.substring(8, 10);
			String minute = dataStr.substring(10, 12);
			String second = dataStr.substring(12, 14);
			infoDate = cYear + "-" + cMonth + "-" + cDay + " " + cHour + ":" + minute + ":" + second;
		}
		return infoDate;
	}

	private void updateContent(boolean bDrawUi) {
		int[] channels = new int[]{NEWS_CHANNEL};	
		dcdInterface.addTask_ContentUpdate(WIDGET_AID, channels, 1, bDrawUi);
	}

	/**
	 * Each run gets a new session id. The class name given matches this service, whose onStart
	 * handles intents carrying the DCD session, receiver and result extras.
	 */
	private void run() {
		PackageManager ps = getPackageManager();
		String className = "com.skt.newswidget.WidgetUpdateService";
		String appType = "NEWS_SERVICE";
		try {
			dcdInterface.setSessionId(getGeneratedSessionId());
			dcdInterface.runTask(ps, this, className, appType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for a route to the fixed host over the HIPRI network. Only when the route is granted
	 * does it stop listening and, after 100 ms (or 5 s on the first run after boot), dispatch on
	 * connectionType. If the route is refused, the receiver stays registered and tries again on
	 * the next connectivity broadcast.
	 */
	private void onHIPRIConnected(Context context) {
		try {
			final ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean bRes = con.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, lookupHost("203.0.113.10"));
			if (bRes) {
				unregisterConnectivyReceiver();

				int requestDelayed = 100;
				if (bootCompleted) {
					requestDelayed = FIVE_SECONDS;
					bootCompleted = false;
				}
				if (uiHandler != null) {
					uiHandler.postDelayed(new Runnable() {
						public void run() {
							if(connectionType == 1) {
								joinRequestOmpRegister(true);
							} else if (connectionType == 2) {
								requestOmpRegister();
							}
						}
					}, requestDelayed);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the first DCD step still needed: registration, which also queues subscribe and update,
	 * when the application is unknown; a forced subscribe once after start(); a subscribe when the
	 * channel is not subscribed; otherwise only a content update. It works through the static
	 * instance, so a service must be running.
	 */
	public static void startDcdAction(Context context, DcdInterface dcdInterface, boolean bDrawUi) {
		try {
			if (!dcdInterface.isRegisterApplication(context, WIDGET_AID)) {
				instance.doDcdCommand(DcdConstant.DCD_COMMAND_REGISTER, bDrawUi);
			} else if (subscribedChannel) {
				subscribedChannel = false;
				instance.doDcdCommand(DcdConstant.DCD_COMMAND_SUBSCRIBE, bDrawUi);
			} else if (!dcdInterface.isSubscribedChannel(WIDGET_AID, NEWS_CHANNEL)) {
				instance.doDcdCommand(DcdConstant.DCD_COMMAND_SUBSCRIBE, bDrawUi);
			} else {
				instance.doDcdCommand(DcdConstant.DCD_COMMAND_CONTENT_UPDATE, bDrawUi);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues an unsubscribe only when DCD reports the channel as subscribed.
	 */
	public static void stopDcdAction(Context context, DcdInterface dcdInterface) {
		try {
			if (dcdInterface.isSubscribedChannel(WIDGET_AID, NEWS_CHANNEL)) {
				instance.doDcdCommand(DcdConstant.DCD_COMMAND_UNSUBSCRIBE, false);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no content id stored in DCD yet, it shows a toast and restarts the register-or-update
	 * flow. If the content manager is missing, this call only initializes it; a later call
	 * requests the update.
	 */
	public void reloadContents() {
		try {
			DcdInterface dcdi = new DcdInterface();
			String lastContentId = dcdi.getLastContentId(WIDGET_AID, NEWS_CHANNEL);

			if (lastContentId == null || lastContentId.length() == 0) {
				Toast.makeText(this, R.string.no_contents_message, THREE_SECONDS).show();
				registerOmpOrUpdateDcd(true, true, true);
				return;
			}
			if (contentManager == null) {
				initValues();
				return;
			}

			requestUpdateContents(new DcdInterface(), contentManager, this);

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 마지막 콘텐츠 ID가 저장된 ID와 같고 콘텐츠가 있으면 완료만 통지하고,
	 * 그렇지 않으면 ID를 저장한 뒤 해당 경로의 콘텐츠로 갱신한다.
	 */
	public static synchronized void requestUpdateContents(DcdInterface dcdInterface, NewsContentManager newsManager, Context context) {
		// Synchronized on the class because both static callers and the service instance call it.
		// The new id is saved before loading starts, so a later TIME_TICK with the same id does
		// not trigger the load again.
		try {
			String contentKey = dcdInterface.getLastContentId(WIDGET_AID, NEWS_CHANNEL);
			if(contentKey == null || contentKey.length() == 0) {
				return;
			}
			String currContentId = getSavedLastContentId(context);
			if(contentKey.equals(currContentId) && (newsManager.getNewsContentsCount() > 0)) {
				newsManager.contentUpdateCompleted();
				return;
			}
			isSameContent = false;
			saveLastContentId(context, contentKey);
			String contentPath = dcdInterface.getContentPath(WIDGET_AID, NEWS_CHANNEL, contentKey);
			newsManager.updateNewsContents(contentPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the screen state in memory and in preferences. On each minute tick, it compares the
	 * last content id in DCD with the saved one and calls completed() when they differ.
	 */
	private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			if (action != null) {
				if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					bScreenOff = true;
					setScreenOff(WidgetUpdateService.this, bScreenOff);
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					bScreenOff = false;
					setScreenOff(WidgetUpdateService.this, bScreenOff);
				} else if (action.equals(Intent.ACTION_TIME_TICK)) {
					if (dcdInterface == null) dcdInterface = new DcdInterface();
					String strId = dcdInterface.getLastContentId(WIDGET_AID, NEWS_CHANNEL);
					Log.d("NewsWidgetUpdateService", "ACTION_TIME_TICK = " + strId);
					if(!strId.equals(getSavedLastContentId(context))) {
						completed();
					}
				}
			}
		}
	};

	private final Runnable registerOmpRunnable = new Runnable() {
		public void run() {
			requestOmp = false;
		}
	};

	private final Runnable updateWidgetRunnable = new Runnable() {
		@Override
		public void run() {
			int widgetIds[] = getAppWidgetIds(WidgetUpdateService.this);
			update(widgetIds);
		}
	};

	/**
	 * Broadcasts that arrive after unregistering are ignored through bConnectivyReceived. Any
	 * connected broadcast that carries NetworkInfo triggers a route attempt; the network type is
	 * not checked.
	 */
	private final BroadcastReceiver connectivyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (bConnectivyReceived) {
				try {
					String action = intent.getAction();
					if(action == null) return;
					if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
						if (!noConnectivity) {
							NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
							if (netInfo != null) {
								Config.Trace(">> onHipriConnected");
								onHIPRIConnected(context);
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Observer callback: restarts the register-or-update flow with UI.
	 */
	@Override
	public void registerOrUpdate() {
		registerOmpOrUpdateDcd(true, false, true);		
	}

	public static void saveLastContentId(Context context, String contentId) {
		if((contentId != null) && (context != null)) {
			SharedPreferences preferences = context.getSharedPreferences(NEWS_WIDGET_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(KEY_CONTENT_ID, contentId); 
			editor.commit();
		}
	}

	public static String getSavedLastContentId(Context context) {
		if(context == null) return "";
		SharedPreferences preferences = context.getSharedPreferences(NEWS_WIDGET_PREFS, Context.MODE_PRIVATE);
		return preferences.getString(KEY_CONTENT_ID, "");
	}

	/**
	 * Marks a boot only when widgets are placed, so the first HIPRI dispatch waits FIVE_SECONDS
	 * instead of 100 ms; the flag is a static field held only for the life of this process.
	 */
	public static final class BootCompletedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int widgetIds[] = getAppWidgetIds(context);
			if ((widgetIds != null) && (widgetIds.length > 0)) {
				bootCompleted = true;
			}
		}	
	}
}
