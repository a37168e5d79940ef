package com.skt.newswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class NewsWidgetTest extends PhoneTestBase {

	@Test
	public void placingWidgetDrawsLayoutWithTapTargets() throws Exception {
		int id = host.placeWidget();
		host.run(500);

		View widget = host.widgetView(id);
		assertNotNull(widget);
		assertEquals(R.id.widget_layout, widget.getId());
		assertNotNull(widget.findViewById(R.id.news_title_3));
		assertTrue(widget.hasOnClickListeners());
		assertTrue(widget.findViewById(R.id.news_arrow).hasOnClickListeners());
	}
}
