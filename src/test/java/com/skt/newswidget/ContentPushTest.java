/*
 * Tests how the widget picks up content that is published after it is first drawn, and how a DCD
 * reply for a lost app or channel file clears the stored OMP registration flag. Each test builds a
 * member phone with news through PhoneTestBase, then drives the host's clock and broadcasts.
 */
package com.skt.newswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.skt.dcdi.DcdConstant;
import com.skt.dcdi.DcdInterface;

import org.junit.Test;

import java.io.File;

public class ContentPushTest extends PhoneTestBase {

	/**
	 * Reads the flag straight from the app's private preferences; it is false when the key was
	 * never written.
	 */
	private boolean ompRegistered() {
		return host.app.getSharedPreferences("NEWS_WIDGET_PREFS", Context.MODE_PRIVATE).getBoolean("KEY_IS_REGISTER", false);
	}

	@Test
	public void contentPushedLaterIsPickedUpOnMinuteTick() throws Exception {
		int id = memberWithNews("1001", threeItems("가"));
		host.dcd.publish(CHANNEL, "1002", threeItems("나"));
		host.run(500);
		assertEquals("가 첫째 뉴스", text(host.widgetView(id), R.id.news_title_1));

		// Up to here the widget still shows content 1001 although 1002 is published; this tick is
		// what makes it fetch the newer content.
		host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		host.run(3000);

		assertEquals("나 첫째 뉴스", text(host.widgetView(id), R.id.news_title_1));
		assertEquals("1002", WidgetUpdateService.getSavedLastContentId(host.app));
	}

	@Test
	public void dcdReplyWithUnknownAppOrChannelDropsOmpRegistration() throws Exception {
		memberWithNews("1001", threeItems("가"));
		// Each pass deletes one manager file, sends a content update and expects the flag cleared,
		// then sets it back with setOmpRegister so the next pass starts registered again.
		for (String lost : new String[] { "jA000Z00001_chmgr.dat", "jappmgr.dat" }) {
			assertTrue(ompRegistered());
			new File(DcdConstant.rootPath, lost).delete();
			DcdInterface dcd = new DcdInterface();
			dcd.initiaizeTask();
			dcd.addTask_ContentUpdate(WidgetUpdateService.WIDGET_AID, new int[] { CHANNEL }, 1, false);
			dcd.runTask(host.app.getPackageManager(), host.app, WidgetUpdateService.class.getName(), "NEWS_SERVICE");
			host.run(500);

			assertFalse(ompRegistered());
			WidgetUpdateService.setOmpRegister(host.app, true);
		}
	}
}
