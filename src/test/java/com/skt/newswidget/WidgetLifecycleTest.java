/*
 * Checks widget removal, DCD unsubscription and boot timing. Deleting one widget drops only its
 * entry in WidgetManager, and disabling the last stops the service and leaves an unsubscription
 * file; stopDcdAction sends one unsubscription command and the channel no longer counts as
 * subscribed. After boot with a bound widget the OMP step waits before running, without widgets it
 * does not.
 */
package com.skt.newswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.skt.dcdi.DcdConstant;
import com.skt.dcdi.DcdInterface;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class WidgetLifecycleTest extends PhoneTestBase {

	@Test
	public void removingOneWidgetForgetsItsFocusAndLastOneStopsService() throws Exception {
		int first = memberWithNews("1001", threeItems("가"));
		int second = host.placeWidget();
		host.run(200);
		// No host time is run before the check, so the entry is expected gone as soon as send
		// returns.
		host.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
		assertNull(WidgetManager.getSingleton().get(first));
		assertNotNull(WidgetManager.getSingleton().get(second));

		host.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		host.run(100);
		assertNull(WidgetUpdateService.getInstance());
		// The file path is rootPath + jdbi/unsubs/ + the widget AID + "_" + the channel.
		assertTrue(new File(DcdConstant.rootPath + "jdbi/unsubs/" + WidgetUpdateService.WIDGET_AID + "_" + CHANNEL).exists());
		assertNull(WidgetManager.getSingleton().get(second));
	}

	@Test
	public void stopDcdActionUnsubscribesChannel() throws Exception {
		memberWithNews("1001", threeItems("가"));
		DcdInterface dcd = new DcdInterface();
		assertTrue(dcd.isSubscribedChannel(WidgetUpdateService.WIDGET_AID, CHANNEL));

		WidgetUpdateService.stopDcdAction(host.app, dcd);
		host.run(200);
		String commands = new String(host.dcdRequests.get(host.dcdRequests.size() - 1).getByteArrayExtra(DcdConstant.colURI));
		// The whole command text, trailing CRLF included, must match exactly.
		assertEquals("#UNSUBSCRIPTION;A000Z00001;2006;0;;\r\n", commands);
		assertFalse(dcd.isSubscribedChannel(WidgetUpdateService.WIDGET_AID, CHANNEL));

		// Even after a channel-manager file with this line is written, the channel must still not
		// count as subscribed.
		Files.writeString(new File(DcdConstant.rootPath, "j" + WidgetUpdateService.WIDGET_AID + DcdConstant.fileChMgr).toPath(), "1" + CHANNEL + "\n");
		assertFalse(dcd.isSubscribedChannel(WidgetUpdateService.WIDGET_AID, CHANNEL));
	}

	@Test
	public void bootWithWidgetsDelaysNextOmpRequestFiveSeconds() throws Exception {
		host.bindWidget();
		host.boot();
		host.run(2000);
		// At 2 s after boot info 12 is stored; only after 4 s more is it 3, so the OMP step ran
		// late.
		assertEquals(12, WidgetUpdateService.getWidgetInfo());
		host.run(4000);
		assertEquals(3, WidgetUpdateService.getWidgetInfo());
	}

	@Test
	public void bootWithoutWidgetsLeavesOmpRequestUndelayed() throws Exception {
		host.boot();
		host.placeWidget();
		host.run(2000);
		// Without bound widgets at boot, info is already 3 within 2 s.
		assertEquals(3, WidgetUpdateService.getWidgetInfo());
	}
}
