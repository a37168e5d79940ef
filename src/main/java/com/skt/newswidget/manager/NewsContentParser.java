/*
 * Reads a content file on a background thread and turns its bytes into header values on the
 * manager and a series of NewsContent items. All reads share one cursor, currentContent, over
 * contentByteData: a 2-byte version, 10 skipped bytes, a 2-byte item count, then fields each laid
 * out as a 4-byte tag, a 10-byte decimal length and that many value bytes. Each finished item and
 * then the completion are posted through the manager's Handler to the notification target, so they
 * arrive in order on that thread.
 */
package com.skt.newswidget.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

/**
 * 컨텐츠 파일 파싱.
 */
public class NewsContentParser {
	
	/**
	 * Widths in bytes of the fixed fields; lengths are read as decimal text, so a length field
	 * "0000000005" yields 5.
	 */
	private static final int VALUE_LENGTH = 10;
	private static final int TAG_LENGTH = 4;
	private static final int TAG_DATE_TIME = 3;
	private static final int BODY_ITEM_ID_TAG = 101;
	private static final int VERSION_LENGTH = 2;
	private static final int NUM_BODY_ITEM_LENGTH = 2;
	private static final int BODY_LENGTH = VALUE_LENGTH;
	private static final int BUF_SIZE = 128;

	private NewsContentManager manager = null;
	private IContentUpdateNotification notification = null;
	private Thread thread = null;
		
	private byte[] value = new byte[BUF_SIZE];
	private byte[] contentByteData = null;
	/**
	 * Read position into contentByteData; each getContent* call advances it by the bytes it
	 * consumed.
	 */
	private int currentContent;
	
	public NewsContentParser(NewsContentManager manager) {
		this.manager = manager;
	}

	public boolean parse(String path) {
		
		// Only one parse runs per parser instance; while its thread is alive a second call starts
		// nothing and returns false.
		if (thread == null || !thread.isAlive()) {
			thread = new ContentParserThread();
			thread.setPriority(Thread.NORM_PRIORITY);
			((ContentParserThread)thread).setPath(path);
			
			try {
				thread.start();
				return true;
			} catch (Exception e) {
				e.printStackTrace(); 
			}
		} 
		
		return false;
	}
	
	public void setNotification(IContentUpdateNotification notification) {
		this.notification = notification;
	}
	
	private class ContentParserThread extends Thread {
		
		private String path;
		
		public void setPath(String path) {
			this.path = path;
		}

		public void run() {
			if (path != null && path.length() != 0) {
				File file = new File(path);
				if (file.exists()) {
					try {
						FileInputStream fis = new FileInputStream(file);
						// The file is read with a single read call into a buffer sized from the
						// file length, and only the count returned is passed on as the parse size.
						int MAX_BYTES = (int) file.length();
						byte[] byteData = new byte[MAX_BYTES];
						int bytesRead = 0;
						bytesRead = fis.read(byteData, 0, MAX_BYTES);
						fis.close();
						if (bytesRead > 0) {
							// start parse
							parseContent(byteData, bytesRead);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Posting moves delivery off the parser thread onto the manager's Handler thread; newsContent
	 * is final so the Runnable can capture it.
	 */
	private void processContentUpdated(final NewsContent newsContent) {
		try {
			manager.post(new Runnable() {
				public void run() {
					if (notification != null) {
						notification.contentUpdated(newsContent);						
					}
				}
			});			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void processContentUpdateCompleted() {
		// The buffer is dropped before completion is posted, so later getContent* calls find no
		// data until parseContent runs again.
		contentByteData = null;
		try {
			manager.post(new Runnable() {
				public void run() {
					if (notification != null) {
						notification.contentUpdateCompleted();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A non-numeric count or length throws out to the catch below, so the parse ends without
	 * posting completion.
	 */
	public void parseContent(byte[] byteData, int size) {
		if (byteData == null) return;
		
		try {
			contentByteData = byteData;
			currentContent = 0;
			
			String strValue;
			String strTag;
			strValue = getContentValue(VERSION_LENGTH, null);
			manager.setVersion(strValue);

			// skipped field
			getContentValue(BODY_LENGTH, null);
	
			strValue = getContentValue(NUM_BODY_ITEM_LENGTH, null);
			// The bytes "03" give three items, but the loop below also stops once the cursor
			// reaches size.
			int numberOfItem = Integer.valueOf(strValue);
	
			// widget name tag
			strTag = getContentValue(TAG_LENGTH, null);
	
			strValue = getContentValue(VALUE_LENGTH, null);
			int valueLength = Integer.valueOf(strValue);
			if (valueLength > 0) {
				strValue = getContentValue(valueLength, null);
				manager.setWidgetName(strValue);
			}

			// description tag
			strTag = getContentValue(TAG_LENGTH, null);
	
			strValue = getContentValue(VALUE_LENGTH, null);
			valueLength = Integer.valueOf(strValue);
			if (valueLength > 0) {
				strValue = getContentValue(valueLength, null);
				manager.setDescription(strValue);
			}

			// dateTime tag
			strTag = getContentValue(TAG_LENGTH, null);
			// The value bytes are consumed and stored only when this tag equals TAG_DATE_TIME and
			// the length is positive.
			int tagValue = Integer.valueOf(strTag);
			strValue = getContentValue(VALUE_LENGTH, null);
			valueLength = Integer.valueOf(strValue);
			if (tagValue == TAG_DATE_TIME) {
				if (valueLength > 0) {
					strValue = getContentValue(valueLength, null);
					manager.setDateTime(strValue);
				}
			}
				
			// body tag
			for (int loop = 0; loop < numberOfItem; loop++) {
				if (currentContent >= size) {
					break;
				}
				readNewsContent();
			}
			
			processContentUpdateCompleted();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void readNewsContent() {
		try {
			NewsContent newsContent = new NewsContent();
		
			if (newsContent != null) {
				String strTag;
				String strValue;
				
				// id tag
				strTag = getContentValue(TAG_LENGTH, null);
				int tagValue = Integer.valueOf(strTag);
				// A record must start with tag 101; otherwise only the tag is consumed and the
				// item is dropped without notification.
				if (tagValue != BODY_ITEM_ID_TAG) {
					return;
				}
		
				strValue = getContentValue(VALUE_LENGTH, null);
				int valueLength = Integer.valueOf(strValue);
				if (valueLength > 0) {
					strValue = getContentValue(valueLength, null);
					newsContent.setNewsId(strValue);
				}
		
				// send flag tag
				strTag = getContentValue(TAG_LENGTH, null);
				strValue = getContentValue(VALUE_LENGTH, null);
				valueLength = Integer.valueOf(strValue);
				if (valueLength > 0) {
					strValue = getContentValue(valueLength, null);
					newsContent.setSendFlag(Integer.valueOf(strValue));
				}
		
				// news title tag
				strTag = getContentValue(TAG_LENGTH, null);
				strValue = getContentValue(VALUE_LENGTH, null);
				valueLength = Integer.valueOf(strValue);
				if (valueLength > 0) {
					// Title and body text are decoded as EUC-KR, while ids, flags and header
					// values use the platform default charset through getContentValue.
					strValue = getContentChars(valueLength);
					newsContent.setNewsTitle(strValue);
				}
		
				// thumbnail image tag
				strTag = getContentValue(TAG_LENGTH, null); 
				strValue = getContentValue(VALUE_LENGTH, null);
				valueLength = Integer.valueOf(strValue);
				if (valueLength > 0 ) {
					// getContentBytes gives null without advancing when the length overruns the
					// data, so the image is set to null.
					byte[] bytesData = getContentBytes(valueLength);
					newsContent.setThumbnailImage(bytesData);
				}
		
				// content image tag
				strTag = getContentValue(TAG_LENGTH, null); 
				strValue = getContentValue(VALUE_LENGTH, null);
				valueLength = Integer.valueOf(strValue);
				if (valueLength > 0 ) {
					byte[] bytesData = getContentBytes(valueLength);
					newsContent.setNewsContentImage(bytesData);
					bytesData = null;
				}
		
				// text tag
				strTag = getContentValue(TAG_LENGTH, null);
				strValue = getContentValue(VALUE_LENGTH, null);
				valueLength = Integer.valueOf(strValue);
				if (valueLength > 0) {
					strValue = getContentChars(valueLength);
					newsContent.setNewsContentText(strValue);
				}
				
				// Only items that get through all six fields are posted; an exception in any field
				// drops the item and is caught below.
				processContentUpdated(newsContent);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	private String getContentValue(int length, String charset) {
		
		String result = "";
		try {
			// Reads through the shared buffer, grown for a longer value that the data holds; a
			// length past the data end throws here and returns "" without advancing; the caller's
			// Integer.valueOf("") then fails and aborts the parse.
			if (length > value.length && hasRemaining(length)) {
				value = new byte[length];
			}
			System.arraycopy(contentByteData, currentContent, value, 0, length);
	
			if (charset == null) {
				result = new String(value, 0, length);
			} else {
				try {
					result = new String(value, 0, length, charset);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			currentContent += length;
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}	
	
	/**
	 * Unlike getContentValue, an overrun throws IndexOutOfBoundsException, which readNewsContent
	 * catches, dropping the current item.
	 */
	private String getContentChars(int length) {
		String result = "";
		if (!hasRemaining(length)) {
			throw new IndexOutOfBoundsException("length: " + length);
		}
		byte[] bytevalue = new byte[length];
		System.arraycopy(contentByteData, currentContent, bytevalue, 0, length);
		currentContent += length;
		try {
			result = new String(bytevalue, 0, length, "EUC-KR");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}	
	
	private byte[] getContentBytes(int length) {
		byte[] bytevalue = null;
		
		if (!hasRemaining(length)) {
			return null;
		}
		
		try {
			bytevalue = new byte[length];
			
			System.arraycopy(contentByteData, currentContent, bytevalue, 0, length);
			
			currentContent += length;
		} catch (Exception e) {
			e.printStackTrace();
			bytevalue = null;
		}
		return bytevalue;
	}
	
	/**
	 * Written as a subtraction so a large length cannot overflow cursor plus length; a negative
	 * length or a missing buffer is rejected.
	 */
	private boolean hasRemaining(int length) {
		return contentByteData != null && length >= 0 && currentContent >= 0
				&& length <= contentByteData.length - currentContent;
	}
}
