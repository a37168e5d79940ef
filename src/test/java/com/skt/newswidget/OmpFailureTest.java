package com.skt.newswidget;

import static org.junit.Assert.assertEquals;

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
	public void serverWithoutAnswerIsRetriedThreeTimes() throws Exception {
		omp.stop();
		host.placeWidget();
		host.run(8000);

		assertEquals(1 + 3, MobileNetwork.hipriRequests);
	}
}
