/*
 * Checks the guards run before a list refresh: airplane mode, roaming, SIM state and a changed
 * phone number each stop the DCD request, and turning the screen off changes the command the
 * request carries. refresh opens the list from widget 1 when it is not open, records the request
 * count, clears toasts, presses update and runs 2 s, so every assertion compares against that
 * count.
 */
package com.skt.newswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.skt.dcdi.DcdConstant;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.MobileNetwork;
import stubs.Phone;

public class PhoneGuardsTest extends PhoneTestBase {

	/**
	 * DCD request count taken just before the latest refresh press.
	 */
	private int requests;

	/** A member phone with news; the list's update softkey asks for a refresh. */
	private void refresh() throws Exception {
		if (host.activity(NewsListActivity.class) == null) {
			host.widgetView(1).performClick();
			host.run(200);
		}
		requests = host.dcdRequests.size();
		// Cleared so a toast from an earlier step cannot be read as this refresh's toast, which
		// matters for the assertNull in the SIM test.
		ShadowToast.reset();
		host.activity(NewsListActivity.class).findViewById(R.id.softkey_update).performClick();
		host.run(2000);
	}

	private String dcdCommands() {
		// Command text of the newest request, from its colURI byte extra decoded with the platform
		// default charset.
		return new String(host.dcdRequests.get(host.dcdRequests.size() - 1).getByteArrayExtra(DcdConstant.colURI));
	}

	@Test
	public void airplaneModeAndRoamingStopRefreshWithToast() throws Exception {
		memberWithNews("1001", threeItems("가"));
		Settings.System.putInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		refresh();
		assertEquals(host.app.getString(R.string.airplane_mode_message), ShadowToast.getTextOfLatestToast());
		assertEquals(requests, host.dcdRequests.size());

		Settings.System.putInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		// With airplane mode off again, setting the service state with true makes the next refresh
		// stop with the roaming toast.
		Phone.setServiceState(phone, true);
		refresh();
		assertEquals(host.app.getString(R.string.data_roaming_message), ShadowToast.getTextOfLatestToast());
		assertEquals(requests, host.dcdRequests.size());
	}

	@Test
	public void absentOrLockedSimStopsRefreshSilently() throws Exception {
		memberWithNews("1001", threeItems("가"));
		// Both an absent and a PIN-locked SIM stop the refresh without any toast.
		for (int state : new int[] { TelephonyManager.SIM_STATE_ABSENT, TelephonyManager.SIM_STATE_PIN_REQUIRED }) {
			shadowOf(phone).setSimState(state);
			refresh();
			assertNull(ShadowToast.getTextOfLatestToast());
			assertEquals(requests, host.dcdRequests.size());
		}
	}

	@Test
	public void changedPhoneNumberForcesNewJoin() throws Exception {
		memberWithNews("1001", threeItems("가"));
		host.run(10000);
		// A new line number makes refresh start a join again, one more counted request, instead of
		// a DCD request, and stores widget info 3.
		shadowOf(phone).setLine1Number("01099998888");
		int joins = MobileNetwork.hipriRequests;
		refresh();
		assertEquals(joins + 1, MobileNetwork.hipriRequests);
		assertEquals(requests, host.dcdRequests.size());
		assertEquals(3, WidgetUpdateService.getWidgetInfo());
	}

	@Test
	public void screenOffSendsDcdRequestsWithoutUi() throws Exception {
		memberWithNews("1001", threeItems("가"));
		refresh();
		// The command holds ;1; while the screen is on; after the screen-off broadcast the request
		// is still sent but holds ;0;.
		assertTrue(dcdCommands(), dcdCommands().contains(";1;"));

		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.run(100);
		refresh();
		assertEquals(requests + 1, host.dcdRequests.size());
		assertTrue(dcdCommands(), dcdCommands().contains(";0;"));
		assertTrue(WidgetUpdateService.isScreenOff(host.app));
	}
}
