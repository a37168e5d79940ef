/*
 * Tests the byte-level news parser by running a fresh manager over built data and checking the
 * header fields, item order and text, and how many times completion is signalled, including for
 * short, oversized or damaged input.
 */
package com.skt.newswidget.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.skt.newswidget.PhoneTestBase;

import org.junit.Test;

import java.util.Arrays;

public class NewsContentParserTest extends PhoneTestBase {
	private NewsContentManager manager;
	private int completions;

	/**
	 * Destroys the singleton first so each call starts with an empty manager, and idles the main
	 * looper so that work the parse posted there has run before the asserts.
	 */
	private void parse(byte[] data) {
		NewsContentManager.destroy();
		manager = NewsContentManager.getSingleton(host.app);
		completions = 0;
		manager.setAppWidgetNotify(new IContentUpdateNotification() {
			public void contentUpdated(NewsContent newsContent) {
			}

			public void contentUpdateCompleted() {
				completions++;
			}
		});
		NewsContentParser parser = new NewsContentParser(manager);
		parser.setNotification(manager);
		parser.parseContent(data, data.length);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsHeaderAndItemsWithAndWithoutImages() {
		byte[] thumbnail = png();
		parse(dcd("2026-12-12T09:30",
				item("n1", "제목 하나", "본문\r\n둘째 줄", null, null),
				item("n2", "제목 둘", "본문 둘", thumbnail, png())));

		assertEquals(1, completions);
		assertEquals("01", manager.getVersion());
		assertEquals("NewsWidget", manager.getWidgetName());
		assertEquals("2026-12-12 09:30", manager.getDateTime());
		assertEquals(2, manager.getNewsContentsCount());
		// Items come out in reverse order, so n2 is at index 0.
		NewsContent first = manager.getNewsContentAt(0);
		assertEquals("n2", first.getNewsId());
		assertArrayEquals(thumbnail, first.getThumbnailImage());
		NewsContent second = manager.getNewsContentAt(1);
		assertEquals("제목 하나", second.getNewsTitle());
		// The carriage return of the source line is dropped.
		assertEquals("본문\n둘째 줄", second.getNewsContentText());
		assertEquals(1, second.getSendFlag());
		assertNull(second.getThumbnailImage());
		assertNull(second.getNewsContentImage());
	}

	@Test
	public void dataThatEndsEarlyKeepsWholeItemsOnly() {
		byte[] data = dcd("2026-12-12T09:30", item("n1", "제목 하나", "본문", null, null), item("n2", "제목 둘", "본문 둘", null, null));
		// The header now claims more items than the data holds, but both whole items are still
		// kept.
		data[13] = '3';
		parse(data);
		assertEquals(2, manager.getNewsContentsCount());
		assertEquals(1, completions);

		// Cutting 3 bytes breaks the second item, so only n1 survives, and completion still comes
		// once.
		parse(Arrays.copyOf(data, data.length - 3));
		assertEquals(1, manager.getNewsContentsCount());
		assertEquals("n1", manager.getNewsContentAt(0).getNewsId());
		assertEquals(1, completions);
	}

	@Test
	public void widgetNameLongerThan128BytesIsReadWhole() {
		byte[] data = dcd("2026-12-12T09:30", item("n1", "제목 하나", "본문", null, null));
		String name = "N".repeat(200);
		byte[] header = ("01" + "0000000000" + "01" + "0001" + String.format("%010d", name.length()) + name).getBytes();
		// 38 bytes: two 14-byte header parts and the 10-byte default name, after which the item
		// data begins.
		int nameEnd = 14 + 14 + "NewsWidget".length();
		byte[] longName = Arrays.copyOf(header, header.length + data.length - nameEnd);
		System.arraycopy(data, nameEnd, longName, header.length, data.length - nameEnd);

		parse(longName);
		assertEquals(name, manager.getWidgetName());
		assertEquals(1, manager.getNewsContentsCount());
		assertEquals(1, completions);
	}

	@Test
	public void itemWhoseFirstTagIsWrongIsDropped() {
		byte[] data = dcd("2026-12-12T09:30", item("n1", "제목 하나", "본문", null, null));
		// Length of a header with no items, which is the offset where the first item's tag starts.
		int firstTag = dcd("2026-12-12T09:30").length;
		data[firstTag + 3] = '9';

		parse(data);
		assertEquals(0, manager.getNewsContentsCount());
		assertEquals(1, completions);
	}
}
