/*
 * Shows the news items held by the update service's content manager as a list, or closes at once
 * after starting a setup step when the service, join state or content is not ready. onCreate takes
 * exactly one path: request a service update, run OMPJoin, reload contents, call
 * registerOmpOrUpdateDcd on an empty list, or build the list. While built, the activity registers
 * itself with the service as its notification target, and contentUpdateCompleted rebuilds the list
 * one second after each refresh. The update softkey uses dcdUpdateStopped to block repeat
 * requests; a 20-second runnable or a completed refresh clears that block.
 */
package com.skt.newswidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.skt.newswidget.manager.IContentUpdateNotification;
import com.skt.newswidget.manager.NewsContent;
import com.skt.newswidget.manager.NewsContentManager;
import com.skt.newswidget.manager.WapConstant;
import com.skt.newswidget.utils.UIAnimation;
import com.skt.newswidget.utils.UIUtils;
import com.skt.widget.Config;

public class NewsListActivity extends Activity implements IContentUpdateNotification {

	private WidgetUpdateService updateService;
	private NewsContentManager newsContentManager;

	private NewsContentListAdapter newsItemAdapter;
	private ListView newsItemList;

	private Handler handler;
	private boolean dcdUpdateStopped;

	/**
	 * Delay in milliseconds (20 s) before updateStoppedRunnable lets the update softkey send a new
	 * request even if no completion notice has arrived.
	 */
	private static final int UPDATE_STOPPED_TIME_OUT = 20000;

	WapConstant wapConstant = new WapConstant();
	String myID = getClass().getName();
	/**
	 * Session ids cycle from 1000 to 1900 inclusive; the counter is static, so every instance in
	 * the process draws from the same sequence.
	 */
	private static final int START_SESSION_ID = 1000;
	private static final int END_SESSION_ID = 1900;
	private static int sessionID = START_SESSION_ID;

	/**
	 * Posted with UPDATE_STOPPED_TIME_OUT when an update starts, and removed by
	 * stopDcdUpdateRunnable when the refresh completes first.
	 */
	private Runnable updateStoppedRunnable = new Runnable() {
		public void run() {
			dcdUpdateStopped = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {
			if (WidgetUpdateService.isScreenOff(this))
				WidgetUpdateService.setScreenOff(this, false);

			// Each branch below ends in finish() except the last, which is the only one that sets
			// the layout and handler.
			updateService = WidgetUpdateService.getInstance();

			if (updateService == null) {
				WidgetUpdateService.requestUpdate(this, null);
				finish();

			} else if (WidgetUpdateService.getWidgetInfo() == 3 && WidgetUpdateService.joinCheck) {
				// not joined yet: run the join process once
				WidgetUpdateService.joinCheck = false;
				updateService.OMPJoin();
				finish();
			} else {
				newsContentManager = updateService.getContentManager();

				if (newsContentManager == null) {
					updateService.reloadContents();
					finish();

				} else {
					// An empty content list cannot be shown, so a content fetch is started with
					// flags (true, false, true) and the activity closes.
					if (newsContentManager.getNewsContentsCount() == 0) {
						updateService.registerOmpOrUpdateDcd(true, false, true);
						finish();

					} else {
						updateService.setActivityNotification(this);// set Activity Notifier

						setContentView(R.layout.widget_list_layout);

						handler = new Handler();
						// Starts true so the first press of the update softkey is accepted.
						dcdUpdateStopped = true;

						int initialIndex = 0;
						boolean listAnim = true;
						Bundle extras = getIntent().getExtras();
						if (extras != null) {
							// Without extras the list opens at index 0 with the slide-in
							// animation.
							initialIndex = extras.getInt(NewsWidget.NEWS_INDEX, 0);
							listAnim = extras.getBoolean(NewsWidget.NEWS_LIST_ANIMATABLE, true);
						}

						fillNewsItem(initialIndex, listAnim);
						setUpdateDateText();
						setSoftkeyListener();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// updateService stays null when onCreate took the requestUpdate path.
		if (updateService != null) {
			// With bJustRead set to true, this listener only refreshes the stored roaming flag and
			// does not start an update.
			new PhoneStater(updateService, false, false, true);
			updateService.setActivityNotification(this);// set Activity Notifier
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateService != null) {
			updateService.setActivityNotification(null);// unset ActivityNotifier
			stopDcdUpdateRunnable();
		}
	}

	/**
	 * The service calls this when a refresh finishes. handler is null unless the list path ran, so
	 * nothing happens then; otherwise the list is rebuilt from the top with animation one second
	 * later, and the update softkey is enabled again.
	 */
	public void contentUpdateCompleted() {
		try {
			if (handler != null)
				handler.postDelayed(new Runnable() {
					public void run() {
						fillNewsItem(0, true);
						setUpdateDateText();
						setSoftkeyListener();
						stopDcdUpdateRunnable();
					}
				}, 1000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void contentUpdated(NewsContent newsContent) {
	}

	private void setUpdateDateText() {
		TextView updateText = (TextView) findViewById(R.id.update_date_label);
		// Assumes updateService is set, which holds on every path that reaches here.
		updateText.setText(updateService.lastUpdateDate());
	}

	private void stopDcdUpdateRunnable() {
		try {
			dcdUpdateStopped = true;
			if (handler != null)
				handler.removeCallbacks(updateStoppedRunnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes a new adapter over the content manager on each call, so it serves both the first
	 * display and later refreshes. The selection is only moved for an index in (0, count): with 5
	 * items, index 3 is selected, while 0 or 7 leaves the list at the top.
	 */
	private void fillNewsItem(int initialIndex, boolean listAnim) {

		try {
			newsItemList = (ListView) findViewById(R.id.news_listview);
			newsItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						Intent intent = new Intent(NewsListActivity.this, NewsDetailActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra(NewsWidget.NEWS_INDEX, position);
						// The list is finished before the detail activity starts, so it is not
						// kept on the back stack.
						finish();
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			newsItemAdapter = new NewsContentListAdapter(this, newsContentManager);
			newsItemList.setAdapter(newsItemAdapter);
			if (initialIndex > 0 && initialIndex < newsItemAdapter.getCount()) {
				newsItemList.setSelection(initialIndex);
			}

			if (listAnim) {
				UIAnimation.slideInAnimFromLeft(newsItemList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the news package has a launch intent, the positive button runs it through WapConstant
	 * with a new session id; otherwise it opens the news page instead.
	 */
	public void createAlertDlg() {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// Title
		adb.setTitle("알림");
		// Message
		adb.setMessage(R.string.news_alert_message);

		adb.setPositiveButton("접속", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				PackageManager pm = getPackageManager();
				Intent inReq = pm.getLaunchIntentForPackage("com.skt.skaf.l000400002");

				// App not installed
				if (inReq == null) {
					// open the news page instead
					UIUtils.connectNewsPage(NewsListActivity.this);
				} else {
					// run the installed news app
					wapConstant.setSessionId(getGeneratedSessionId());
					wapConstant.runTask(pm, NewsListActivity.this, myID);
				}
			}
		}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// User action cancel
				dialog.cancel();
			}
		});
		adb.show();
	}

	private void setSoftkeyListener() {
		try {

			// setup softkey
			ImageView updateButton = (ImageView) findViewById(R.id.softkey_update);
			updateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Config.Trace(">> updateButton clicked!! =>" + dcdUpdateStopped);
					// Presses are ignored while a request is pending.
					if (dcdUpdateStopped) {
						// State changes only when the request is accepted; a false result leaves
						// the button enabled for a retry.
						if (updateService.registerOmpOrUpdateDcd(true, true, false)) {
							dcdUpdateStopped = false;
							WidgetUpdateService.isSameContent = true;
							new PhoneStater(updateService, false, false, true);
							// If contentUpdateCompleted does not come within 20 s, the runnable
							// enables the button again.
							if (handler != null)
								handler.postDelayed(updateStoppedRunnable, UPDATE_STOPPED_TIME_OUT);
						}
					}
				}
			});

			ImageView newsListButton = (ImageView) findViewById(R.id.softkey_news);
			newsListButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					createAlertDlg();
				}
			});

			ImageView backButton = (ImageView) findViewById(R.id.softkey_back);
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			View updateButtonBg = findViewById(R.id.softkey_update_bg);
			View newsButtonBg = findViewById(R.id.softkey_news_bg);
			View backButtonBg = findViewById(R.id.softkey_back_bg);

			// Each softkey gets its normal and pressed drawables and the background view that
			// shows the pressed highlight.
			UIUtils.setImageViewTouchListener(updateButton, R.drawable.btn_update_nor, R.drawable.btn_update_sel,
					updateButtonBg, R.drawable.img_3bg_l_sel);
			UIUtils.setImageViewTouchListener(newsListButton, R.drawable.btn_news_nor, R.drawable.btn_news_sel,
					newsButtonBg, R.drawable.img_3bg_m_sel);
			UIUtils.setImageViewTouchListener(backButton, R.drawable.btn_back_nor, R.drawable.btn_back_sel,
					backButtonBg, R.drawable.img_3bg_r_sel);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the current id, then advances the counter. Example: at 1900 it returns 1900, the
	 * counter becomes 1901, which is over END_SESSION_ID, so the next call returns 1000.
	 */
	public static int getGeneratedSessionId() {
		int generatedSessionId = sessionID;
		sessionID++;
		if (sessionID > END_SESSION_ID) {
			sessionID = START_SESSION_ID;
		}
		return generatedSessionId;
	}
}
