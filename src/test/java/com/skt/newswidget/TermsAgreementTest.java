/*
 * Covers the terms agreement a phone that is not a member sees on tapping its widget: the two
 * checkbox views toggle one shared tick, join needs the tick, back leaves the phone unjoined, and
 * the terms-of-use and privacy-policy detail pages wrap both ways by arrow and by swipe and keep
 * their page across recreation. openAgreement places a widget for such a phone and taps it;
 * openTerms goes one step further into the detail screen.
 */
package com.skt.newswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TermsAgreementTest extends PhoneTestBase {

	/** A phone that is not a member opens the list from its widget: the terms agreement shows. */
	private WidgetAlertDlg openAgreement() throws Exception {
		// Content is published first so that after a join the widget can show it without another
		// publish.
		host.dcd.publish(CHANNEL, "1001", threeItems("가"));
		int id = host.placeWidget();
		host.run(2000);
		// Widget info 3 is stored for this phone, and a tap then opens the agreement instead of
		// the list.
		assertEquals(3, WidgetUpdateService.getWidgetInfo());
		host.widgetView(id).performClick();
		host.run(200);
		assertNull(host.activity(NewsListActivity.class));
		return host.activity(WidgetAlertDlg.class);
	}

	@Test
	public void tickByEitherViewThenJoinRegistersAndNewsArrive() throws Exception {
		WidgetAlertDlg dialog = openAgreement();
		View tick = dialog.findViewById(R.id.softkey_dialog_checkbox);
		// Both checkbox views toggle the same state: tapping the first sets the selected image,
		// tapping the second clears it, both read from the first view's image.
		tick.performClick();
		assertEquals(R.drawable.p_checkbox_sel, image(dialog.getWindow().getDecorView(), R.id.softkey_dialog_checkbox));
		dialog.findViewById(R.id.softkey_dialog_checkbox2).performClick();
		assertEquals(R.drawable.p_checkbox_nor, image(dialog.getWindow().getDecorView(), R.id.softkey_dialog_checkbox));

		// Join without the tick shows join_agreement_message and keeps the dialog open.
		dialog.findViewById(R.id.softkey_dialog_join).performClick();
		assertEquals(host.app.getString(R.string.join_agreement_message), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());

		dialog.findViewById(R.id.softkey_dialog_checkbox2).performClick();
		dialog.findViewById(R.id.softkey_dialog_join).performClick();
		// With the tick, join finishes the dialog; after 3 s the phone stores info 2 and the
		// widget shows titles.
		assertTrue(dialog.isFinishing());
		host.run(3000);

		assertEquals(2, WidgetUpdateService.getWidgetInfo());
		assertEquals("가 첫째 뉴스", text(host.widgetView(1), R.id.news_title_1));
	}

	@Test
	public void backKeepsPhoneUnjoined() throws Exception {
		WidgetAlertDlg dialog = openAgreement();
		// Back finishes the dialog while info stays 3, joinCheck is set and no DCD request is
		// sent.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isFinishing());
		host.run(3000);

		assertEquals(3, WidgetUpdateService.getWidgetInfo());
		assertTrue(WidgetUpdateService.joinCheck);
		assertTrue(host.dcdRequests.isEmpty());
	}

	private WidgetAlertDlgDetail openTerms(int detailButton) throws Exception {
		openAgreement().findViewById(detailButton).performClick();
		host.run(100);
		WidgetAlertDlgDetail terms = host.activity(WidgetAlertDlgDetail.class);
		assertNotNull(terms);
		return terms;
	}

	private static String title(WidgetAlertDlgDetail terms) {
		ViewFlipper flipper = (ViewFlipper) terms.findViewById(R.id.dialog_detail_view_flipper);
		return text(flipper.getCurrentView(), R.id.dialog_title_text);
	}

	/**
	 * Sends a down at x 200 and an up at 200 + distance 10 ms later and 10 px lower; a negative
	 * distance moves to the next page and a positive one to the previous.
	 */
	private void swipe(WidgetAlertDlgDetail terms, float distance) throws Exception {
		ViewFlipper flipper = (ViewFlipper) terms.findViewById(R.id.dialog_detail_view_flipper);
		View page = flipper.getCurrentView().findViewById(R.id.dialog_scroll_view);
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200 + distance, 110, 0));
		host.run(100);
	}

	private void tap(WidgetAlertDlgDetail terms, int arrow) throws Exception {
		terms.findViewById(arrow).performClick();
		host.run(100);
	}

	@Test
	public void termsOfUsePagesWrapBothWaysByArrowAndSwipe() throws Exception {
		WidgetAlertDlgDetail terms = openTerms(R.id.softkey_dialog_detail1);
		// Terms of use has 14 pages: left from 1 wraps to 14, right from 14 wraps to 1.
		assertEquals("이용약관(1/14)", title(terms));
		tap(terms, R.id.dialog_left_arrow_btn);
		assertEquals("이용약관(14/14)", title(terms));
		tap(terms, R.id.dialog_right_arrow_btn);
		assertEquals("이용약관(1/14)", title(terms));
		assertEquals("이용약관 1쪽", text(((ViewFlipper) terms.findViewById(R.id.dialog_detail_view_flipper)).getCurrentView(), R.id.dialog_content_text));
		swipe(terms, -100);
		assertEquals("이용약관(2/14)", title(terms));
		// Two right swipes from page 2 go 2 to 1 to 14.
		swipe(terms, 100);
		swipe(terms, 100);
		assertEquals("이용약관(14/14)", title(terms));

		ActivityController<? extends Activity> controller = host.activities.get(host.activities.size() - 1);
		// Recreation must keep page 14, and arrows must still work from it: left gives 13.
		controller.recreate();
		terms = (WidgetAlertDlgDetail) controller.get();
		host.run(100);
		assertEquals("이용약관(14/14)", title(terms));
		tap(terms, R.id.dialog_left_arrow_btn);
		assertEquals("이용약관(13/14)", title(terms));
	}

	@Test
	public void privacyPolicyPagesWrapBothWaysByArrowAndSwipe() throws Exception {
		WidgetAlertDlgDetail terms = openTerms(R.id.softkey_dialog_detail2);
		// Privacy policy has 13 pages: right goes 1 to 2, two lefts 2 to 1 to 13, a left swipe 13
		// to 1 and a right swipe 1 to 13.
		assertEquals("개인정보취급방침(1/13)", title(terms));
		tap(terms, R.id.dialog_right_arrow_btn);
		tap(terms, R.id.dialog_left_arrow_btn);
		tap(terms, R.id.dialog_left_arrow_btn);
		assertEquals("개인정보취급방침(13/13)", title(terms));
		swipe(terms, -100);
		assertEquals("개인정보취급방침(1/13)", title(terms));
		swipe(terms, 100);
		assertEquals("개인정보취급방침(13/13)", title(terms));
	}
}
