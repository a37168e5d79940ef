/*
 * Checks the home-screen widget view: placing it draws the layout with click targets and starts a
 * join, a member sees three titles with the update date and focus bullets, a phone that is not a
 * member gets no titles and sends no DCD request, and the arrow moves focus through the titles.
 * Each check reads the widget view again from the host after the action.
 */
package com.skt.newswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import stubs.MobileNetwork;

public class NewsWidgetTest extends PhoneTestBase {

	@Test
	public void placingWidgetDrawsLayoutWithTapTargetsAndStartsJoin() throws Exception {
		int id = host.placeWidget();
		host.run(500);

		View widget = host.widgetView(id);
		assertNotNull(widget);
		assertEquals(R.id.widget_layout, widget.getId());
		assertNotNull(widget.findViewById(R.id.news_title_3));
		assertTrue(widget.hasOnClickListeners());
		assertTrue(widget.findViewById(R.id.news_arrow).hasOnClickListeners());
		// Placing the widget raises the counter once, for the join attempt.
		assertEquals(1, MobileNetwork.hipriRequests);
	}

	@Test
	public void memberGetsThreeTitlesDateAndFocus() throws Exception {
		int id = memberWithNews("1001", threeItems("가"));

		View widget = host.widgetView(id);
		assertEquals("가 첫째 뉴스", text(widget, R.id.news_title_1));
		// Titles run in first, third, second item order.
		assertEquals("가 셋째 뉴스", text(widget, R.id.news_title_2));
		assertEquals("가 둘째 뉴스", text(widget, R.id.news_title_3));
		assertTrue(text(widget, R.id.news_info_update_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(R.drawable.news_bullet_sel, image(widget, R.id.news_bullet_1));
		assertEquals(R.drawable.news_bullet_nor, image(widget, R.id.news_bullet_2));
		// -1 means the thumb view draws a bitmap, the focused first item's thumbnail, not a
		// resource.
		assertEquals(-1, image(widget, R.id.news_info_thumb));
		assertEquals(2, WidgetUpdateService.getWidgetInfo());
	}

	@Test
	public void phoneThatIsNotMemberIsStoredAsStateThree() throws Exception {
		// Content is published, but the phone is never added as a member, so no DCD request must
		// follow.
		host.dcd.publish(CHANNEL, "1001", threeItems("가"));
		int id = host.placeWidget();
		host.run(3000);

		assertEquals(3, WidgetUpdateService.getWidgetInfo());
		assertEquals("", text(host.widgetView(id), R.id.news_title_1));
		assertTrue(host.dcdRequests.isEmpty());
	}

	@Test
	public void arrowTapMovesFocusToNextTitleAndWraps() throws Exception {
		int id = memberWithNews("1001", threeItems("가"));
		int[] titles = { R.id.news_title_1, R.id.news_title_2, R.id.news_title_3 };
		int[] bullets = { R.id.news_bullet_1, R.id.news_bullet_2, R.id.news_bullet_3 };
		// Expected thumb per focused slot: slots 0 and 1 hold the first and third items, which
		// have thumbnails drawn as bitmaps (-1); slot 2 holds the second item, which has none, so
		// news_no_image shows.
		int[] thumbnails = { -1, -1, R.drawable.news_no_image };
		// Focus starts on slot 0, so three taps move it to 1, 2 and then wrap to 0.
		for (int focus : new int[] { 1, 2, 0 }) {
			host.widgetView(id).findViewById(R.id.news_arrow).performClick();
			host.run(200);

			View widget = host.widgetView(id);
			for (int i = 0; i < 3; i++) {
				// The focused title is white and the rest 0xFFB4B4B4 grey.
				assertEquals(i == focus ? Color.WHITE : 0xFFB4B4B4, ((TextView) widget.findViewById(titles[i])).getCurrentTextColor());
				assertEquals(i == focus ? R.drawable.news_bullet_sel : R.drawable.news_bullet_nor, image(widget, bullets[i]));
			}
			assertEquals(thumbnails[focus], image(widget, R.id.news_info_thumb));
		}
	}
}
