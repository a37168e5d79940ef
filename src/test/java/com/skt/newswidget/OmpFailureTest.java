/*
 * Places the widget while the OMP server or the phone is set up to fail, and checks which toast
 * shows and what widget info is stored. errorCode on the server selects the failing reply; saving
 * widget info "2" before placing makes the failure land on registration rather than join. Attempts
 * are counted through MobileNetwork.hipriRequests.
 */
package com.skt.newswidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.MobileNetwork;
import stubs.Phone;

public class OmpFailureTest extends PhoneTestBase {

	private void assertToast(int message) {
		assertEquals(host.app.getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void joinErrorShowsJoinFailure() throws Exception {
		// Error 1 during join shows the join failure toast and stores widget info 0.
		omp.errorCode = 1;
		host.placeWidget();
		host.run(2000);

		assertToast(R.string.omp_join_fail_message);
		assertEquals(0, WidgetUpdateService.getWidgetInfo());
	}

	@Test
	public void joinError5100ShowsItsOwnMessage() throws Exception {
		omp.errorCode = 5100;
		host.placeWidget();
		host.run(2000);

		assertToast(R.string.omp_fail_5001_message);
	}

	@Test
	public void registrationErrorShowsOmpFailure() throws Exception {
		WidgetUpdateService.saveWidgetInfo("2");
		omp.errorCode = 1;
		host.placeWidget();
		host.run(2000);

		assertToast(R.string.omp_fail_message);
		// Registration fails before content is asked for, so no DCD request is sent.
		assertEquals(0, host.dcdRequests.size());
	}

	@Test
	public void missingUaProfileShowsProfileFailure() throws Exception {
		Phone.remove();
		host.placeWidget();
		host.run(2000);

		assertToast(R.string.omp_profile_load_fail_message);
	}

	@Test
	public void phoneWithoutCellLocationShowsProfileFailureAndSendsNothing() throws Exception {
		// Without a cell location the profile load fails before anything is sent, and widget info
		// 12 is stored.
		shadowOf(phone).setCellLocation(null);
		host.placeWidget();
		host.run(2000);

		assertToast(R.string.omp_profile_load_fail_message);
		assertEquals(12, WidgetUpdateService.getWidgetInfo());

		// Even as a member with info 2, opening the list hits the same profile failure and still
		// sends no DCD request.
		omp.addMember(NUMBER);
		WidgetUpdateService.saveWidgetInfo("2");
		host.app.startActivity(new Intent(host.app, NewsListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.run(2000);
		assertToast(R.string.omp_profile_load_fail_message);
		assertEquals(0, host.dcdRequests.size());
	}

	@Test
	public void serverWithoutAnswerIsRetriedThreeTimesThenFails() throws Exception {
		// With the server stopped no attempt is answered: one request plus three retries makes 4,
		// then the join failure toast.
		omp.stop();
		host.placeWidget();
		host.run(8000);

		assertEquals(1 + 3, MobileNetwork.hipriRequests);
		assertToast(R.string.omp_join_fail_message);
		assertEquals(0, WidgetUpdateService.getWidgetInfo());

		WidgetUpdateService.saveWidgetInfo("2");
		host.app.startActivity(new Intent(host.app, NewsListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.run(8000);
		// Opening the list repeats the pattern, 1 + 3 more for 8 in all, and shows the OMP failure
		// toast since info is now 2.
		assertEquals(1 + 3 + 1 + 3, MobileNetwork.hipriRequests);
		assertToast(R.string.omp_fail_message);
	}
}
