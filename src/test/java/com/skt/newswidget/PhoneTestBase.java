/*
 * Base for all these tests: before each test it puts the app's static fields and singletons back
 * through reflection and destroy calls, then starts a fresh OMP server, host and phone with
 * NUMBER; after each test it stops them. memberWithNews is the usual setup path: member added,
 * content published, widget placed, 3 s run. dcd, item, png and threeItems build content bytes in
 * the tagged field layout NewsContentParser reads, and text and image read views back.
 */
package com.skt.newswidget;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.skt.newswidget.manager.NewsContentManager;
import com.skt.newswidget.utils.ImageCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

import stubs.AndroidHost;
import stubs.DcdClient;
import stubs.MobileNetwork;
import stubs.OmpServer;
import stubs.Phone;

/**
 * A new phone with the stand-ins started: the OMP server (no members yet), the DCD client and
 * Android's part of the run. The app's static state is reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
	/**
	 * The number Phone.setUp gives the phone and omp.addMember registers.
	 */
	protected static final String NUMBER = "01012345678";
	protected static final int CHANNEL = WidgetUpdateService.NEWS_CHANNEL;

	protected OmpServer omp;
	protected AndroidHost host;
	protected TelephonyManager phone;

	@Before
	public void startPhone() throws Exception {
		// Static fields keep their values from test to test in the same JVM, so each is set back
		// to its starting value here.
		DcdClient.clear();
		WidgetUpdateService.joinCheck = false;
		WidgetUpdateService.subscribedChannel = false;
		WidgetUpdateService.isSameContent = false;
		// Private fields are reset by name; renaming one in WidgetUpdateService makes
		// getDeclaredField throw NoSuchFieldException and fails every test.
		for (String name : new String[] { "instance", "updateWidgetIds" }) setStatic(WidgetUpdateService.class, name, null);
		for (String name : new String[] { "enabled", "bootCompleted" }) setStatic(WidgetUpdateService.class, name, false);
		for (String name : new String[] { "connectionType", "memberType" }) setStatic(WidgetUpdateService.class, name, 0);
		setStatic(WidgetAlertDlg.class, "agreementChecked", false);
		setStatic(WidgetAlertDlg.class, "joinAgreementToast", null);
		WidgetManager.destroy();
		NewsContentManager.destroy();
		ImageCache.destroy();
		MobileNetwork.hipriRequests = 0;
		omp = new OmpServer();
		host = new AndroidHost();
		// Needs host.app, so it must run after the host is built.
		phone = Phone.setUp(host.app, NUMBER);
	}

	@After
	public void stopPhone() {
		omp.stop();
		Phone.remove();
		DcdClient.clear();
	}

	/**
	 * setAccessible lets private fields be written, and the null receiver addresses the static
	 * field; boxed false or 0 is unboxed into primitive fields by Field.set.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A member phone with one widget placed and the given content published on the news channel. */
	protected int memberWithNews(String contentId, byte[] content) throws Exception {
		omp.addMember(NUMBER);
		host.dcd.publish(CHANNEL, contentId, content);
		int id = host.placeWidget();
		// Tests read the widget right after this, so 3 s of host time has to cover every step up
		// to drawn content.
		host.run(3000);
		return id;
	}

	/** A .dcd file as NewsContentParser reads it; each item is {id, title, text, thumbnail, image}. */
	protected static byte[] dcd(String dateTime, Object[]... items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Header: "01", ten zeros and a two-digit item count; a count of 100 or more would widen
		// it to three digits.
		write(out, "01" + "0000000000" + String.format("%02d", items.length));
		field(out, 1, "NewsWidget".getBytes());
		field(out, 2, "news".getBytes());
		field(out, 3, dateTime.getBytes());
		// Titles and texts are EUC-KR encoded, while ids and header fields use the platform
		// default charset.
		Charset eucKr = Charset.forName("EUC-KR");
		for (Object[] item : items) {
			field(out, 101, ((String) item[0]).getBytes());
			// Tag 102 is written as "1" for every item.
			field(out, 102, "1".getBytes());
			field(out, 103, ((String) item[1]).getBytes(eucKr));
			// The thumbnail goes to tag 104, the image to 105 and the text to 106, although item
			// order is {id, title, text, thumbnail, image}.
			field(out, 104, (byte[]) item[3]);
			field(out, 105, (byte[]) item[4]);
			field(out, 106, ((String) item[2]).getBytes(eucKr));
		}
		return out.toByteArray();
	}

	protected static Object[] item(String id, String title, String text, byte[] thumbnail, byte[] image) {
		return new Object[] { id, title, text, thumbnail, image };
	}

	/** A small PNG image. */
	protected static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 20×10 ARGB bitmap; PNG is lossless, so the quality of 100 has no effect.
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Three items: the first and third with images. */
	protected static byte[] threeItems(String prefix) {
		return dcd("2026-12-12T09:30",
				item(prefix + "1", prefix + " 첫째 뉴스", "본문 1", png(), png()),
				item(prefix + "2", prefix + " 둘째 뉴스", "본문 2", null, null),
				item(prefix + "3", prefix + " 셋째 뉴스", "본문 3", png(), null));
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The resource that an image view draws, or -1 for a bitmap. */
	protected static int image(View parent, int id) {
		// getCreatedFromResId gives -1 when the drawable was not made from a resource.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void field(ByteArrayOutputStream out, int tag, byte[] value) {
		// A null value writes an empty field: a header with length 0 and no bytes.
		value = value == null ? new byte[0] : value;
		// Field header is a four-digit tag and a ten-digit byte length; tag 2 with "news" (4
		// bytes) gives "00020000000004".
		write(out, String.format("%04d%010d", tag, value.length));
		out.write(value, 0, value.length);
	}

	private static void write(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes();
		out.write(bytes, 0, bytes.length);
	}
}
