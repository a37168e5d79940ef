/*
 * Drives the news list and detail screens of a member phone: rows, thumbnails, refresh, moving
 * between items, state across recreation, and the news-service softkeys that launch a browser or
 * an installed app. openList publishes three items, where the first has long text and both images,
 * the second none and the third only a thumbnail, and opens the list by tapping the widget;
 * openDetail then taps a row. Launched intents are read from host.external and DCD requests from
 * host.dcdRequests.
 */
package com.skt.newswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.skt.dcdi.DcdConstant;
import com.skt.newswidget.manager.WapConstant;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidHost;

public class NewsScreensTest extends PhoneTestBase {
	/**
	 * Ten characters repeated 25 times gives 250, longer than the 100-character preview a list row
	 * shows, so truncation is visible.
	 */
	private static final String LONG_TEXT = "가나다라마바사아자차".repeat(25);

	/** A member phone with news opens the list by tapping its widget. */
	private NewsListActivity openList() throws Exception {
		int id = memberWithNews("1001", dcd("2026-12-12T09:30",
				item("a1", "첫째 뉴스", LONG_TEXT, png(), png()),
				item("a2", "둘째 뉴스", "짧은 본문", null, null),
				item("a3", "셋째 뉴스", "본문 3", png(), null)));
		host.widgetView(id).performClick();
		host.run(200);
		NewsListActivity list = host.activity(NewsListActivity.class);
		assertNotNull(list);
		return list;
	}

	/**
	 * Passing null as the convert view asks the adapter to bind a new view for that position; it
	 * does not read rows the ListView has laid out.
	 */
	private static View row(NewsListActivity list, int position) {
		ListView listView = (ListView) list.findViewById(R.id.news_listview);
		return listView.getAdapter().getView(position, null, listView);
	}

	@Test
	public void listShowsOneRowAnItemAndOpensDetailAtTappedItem() throws Exception {
		NewsListActivity list = openList();
		ListView listView = (ListView) list.findViewById(R.id.news_listview);
		assertEquals(3, listView.getAdapter().getCount());
		assertEquals("첫째 뉴스", text(row(list, 0), R.id.news_item_title));
		// The row preview keeps only the first 100 characters of the item text.
		assertEquals(LONG_TEXT.substring(0, 100), text(row(list, 0), R.id.news_item_freeview));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.news_thumbnail_layout).getVisibility());
		Drawable thumbnail = ((ImageView) row(list, 0).findViewById(R.id.news_thumbnail)).getDrawable();
		// Binding the row a second time is expected to yield the same Drawable instance, so the
		// thumbnail is reused rather than decoded per row.
		assertSame(thumbnail, ((ImageView) row(list, 0).findViewById(R.id.news_thumbnail)).getDrawable());
		// Position 2 holds the second item and position 1 the third, the same first, third, second
		// order the widget titles use.
		assertEquals("둘째 뉴스", text(row(list, 2), R.id.news_item_title));
		assertEquals("짧은 본문", text(row(list, 2), R.id.news_item_freeview));
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.news_thumbnail_layout).getVisibility());
		// The label is checked only by its yyyy-MM-dd HH:mm:ss shape, not by the content's date
		// value.
		assertTrue(text(list.getWindow().getDecorView(), R.id.update_date_label).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		shadowOf(listView).performItemClick(1);
		host.run(200);
		// Opening the detail finishes the list, so only one of the two screens stays live.
		assertTrue(list.isFinishing());
		NewsDetailActivity detail = host.activity(NewsDetailActivity.class);
		assertEquals("셋째 뉴스", detailText(detail, R.id.news_title_text));
	}

	@Test
	public void listAsksForContentOrServiceWhenItHasNone() throws Exception {
		omp.addMember(NUMBER);
		host.placeWidget();
		// The phone is a member but no content is published, so the list has nothing to show.
		host.run(3000);
		int requests = host.dcdRequests.size();
		host.app.startActivity(new Intent(host.app, NewsListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.run(1000);
		// With no content the list closes at once and sends exactly one more DCD request instead.
		assertNull(host.activity(NewsListActivity.class));
		assertEquals(requests + 1, host.dcdRequests.size());

		host.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		host.run(100);
		// Disabling the last widget stops the service; opening the list afterwards restarts it
		// rather than showing the list.
		assertNull(WidgetUpdateService.getInstance());
		host.app.startActivity(new Intent(host.app, NewsListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.run(200);
		assertNull(host.activity(NewsListActivity.class));
		assertNotNull(WidgetUpdateService.getInstance());
	}

	private static String detailText(NewsDetailActivity detail, int id) {
		return text(((ViewFlipper) detail.findViewById(R.id.news_detail_view_flipper)).getCurrentView(), id);
	}

	private NewsDetailActivity openDetail(int position) throws Exception {
		shadowOf((ListView) openList().findViewById(R.id.news_listview)).performItemClick(position);
		host.run(200);
		return host.activity(NewsDetailActivity.class);
	}

	@Test
	public void detailShowsItemWithScaledImageAndMovesWithWrap() throws Exception {
		NewsDetailActivity detail = openDetail(0);
		View page = ((ViewFlipper) detail.findViewById(R.id.news_detail_view_flipper)).getCurrentView();
		assertEquals("첫째 뉴스", text(page, R.id.news_title_text));
		assertEquals(LONG_TEXT, text(page, R.id.news_content_text));
		assertEquals(View.VISIBLE, page.findViewById(R.id.news_image_outline).getVisibility());
		FrameLayout.LayoutParams outline = (FrameLayout.LayoutParams) page.findViewById(R.id.news_content_image_outline0).getLayoutParams();
		// The bitmap height 376*10/20 = 188 is the 20×10 PNG scaled to a 376-pixel width at its
		// 2:1 ratio; the outline frame is 384 wide and 7 pixels taller than the image, 195.
		assertEquals(384, outline.width);
		assertEquals(376 * 10 / 20 + 7, outline.height);
		assertEquals(376 * 10 / 20, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.news_content_image)).getDrawable()).getBitmap().getHeight());

		// Left from the first item wraps to the last row (position 2); the two rights below then
		// go 2 to 0 to 1.
		detail.findViewById(R.id.left_arrow_btn).performClick();
		host.run(100);
		assertEquals("둘째 뉴스", detailText(detail, R.id.news_title_text));
		page = ((ViewFlipper) detail.findViewById(R.id.news_detail_view_flipper)).getCurrentView();
		// The second item carries no image, so the image frame is hidden.
		assertEquals(View.GONE, page.findViewById(R.id.news_image_outline).getVisibility());
		detail.findViewById(R.id.right_arrow_btn).performClick();
		host.run(100);
		detail.findViewById(R.id.right_arrow_btn).performClick();
		host.run(100);
		assertEquals("셋째 뉴스", detailText(detail, R.id.news_title_text));
	}

	@Test
	public void detailBackReturnsToListAtItemAndStateSurvivesRestore() throws Exception {
		NewsDetailActivity detail = openDetail(0);
		detail.findViewById(R.id.right_arrow_btn).performClick();
		host.run(100);

		// The last controller is the detail screen; recreate destroys and rebuilds it, and the
		// shown item (position 1) must survive through saved state.
		ActivityController<? extends android.app.Activity> controller = host.activities.get(host.activities.size() - 1);
		controller.recreate();
		detail = (NewsDetailActivity) controller.get();
		assertEquals("셋째 뉴스", detailText(detail, R.id.news_title_text));

		// Back finishes the detail and reopens the list with the current index 1 in NEWS_INDEX and
		// animation turned off.
		detail.findViewById(R.id.softkey_detail_back).performClick();
		host.run(200);
		assertTrue(detail.isFinishing());
		NewsListActivity list = host.activity(NewsListActivity.class);
		assertEquals(1, list.getIntent().getIntExtra(NewsWidget.NEWS_INDEX, -1));
		assertFalse(list.getIntent().getBooleanExtra(NewsWidget.NEWS_LIST_ANIMATABLE, true));
	}

	@Test
	public void refreshRedrawsNewContentAndIgnoresPressesWhilePending() throws Exception {
		NewsListActivity list = openList();
		int requests = host.dcdRequests.size();
		View update = list.findViewById(R.id.softkey_update);
		update.performClick();
		// The second press comes while the first request is pending and is ignored, so only one
		// request is counted; unchanged content gives the same-contents toast.
		update.performClick();
		host.run(2000);
		assertEquals(requests + 1, host.dcdRequests.size());
		assertEquals(host.app.getString(R.string.same_contents_message), ShadowToast.getTextOfLatestToast());

		// Publishing newer content and refreshing again must redraw both the list row and the
		// widget.
		host.dcd.publish(CHANNEL, "1002", threeItems("나"));
		update.performClick();
		host.run(2000);
		assertEquals(requests + 2, host.dcdRequests.size());
		assertEquals("나 첫째 뉴스", text(row(list, 0), R.id.news_item_title));
		assertEquals("나 첫째 뉴스", text(host.widgetView(1), R.id.news_title_1));
	}

	/**
	 * Presses a softkey, confirms the dialog and returns the last intent launched outside the app.
	 */
	private Intent newsServiceConnect(int softkey) throws Exception {
		NewsListActivity list = openList();
		list.findViewById(softkey).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		return host.external.get(host.external.size() - 1);
	}

	@Test
	public void newsServiceOpensBrowserWithoutWapAppAndCancelCloses() throws Exception {
		Intent browser = newsServiceConnect(R.id.softkey_news);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Without the WAP app installed, confirming opens the news URL with ACTION_VIEW.
		assertEquals(Uri.parse(host.app.getString(R.string.news_url)), browser.getData());

		// A second press answered with the negative button only dismisses the dialog.
		host.activity(NewsListActivity.class).findViewById(R.id.softkey_news).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run(100);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void newsServiceRunsInstalledWapAppWithSessionId() throws Exception {
		// With this package installed, confirming launches it with WAM_GO_ACTION and a session id
		// in 1000 to 1900.
		AndroidHost.install(host.app, "com.skt.skaf.l000400002");
		Intent wap = newsServiceConnect(R.id.softkey_news);
		assertEquals("WAM_GO_ACTION", wap.getAction());
		int session = wap.getIntExtra(WapConstant.colSessionID, 0);
		assertTrue(session >= 1000 && session <= 1900);

		shadowOf((ListView) host.activity(NewsListActivity.class).findViewById(R.id.news_listview)).performItemClick(0);
		host.run(200);
		host.activity(NewsDetailActivity.class).findViewById(R.id.softkey_detail_news).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		int next = host.external.get(host.external.size() - 1).getIntExtra(WapConstant.colSessionID, 0);
		// The session id goes up by one per launch and wraps from 1900 to 1000, e.g. 1234 then
		// 1235, 1900 then 1000.
		assertEquals(session == 1900 ? 1000 : session + 1, next);
		// DCD requests carry their own session id range, 19000 to 19999, apart from the WAP ids.
		int dcdSession = host.dcdRequests.get(0).getIntExtra(DcdConstant.colSessionID, 0);
		assertTrue(dcdSession >= 19000 && dcdSession <= 19999);
	}
}
