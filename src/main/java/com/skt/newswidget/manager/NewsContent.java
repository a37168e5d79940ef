/*
 * Holds one parsed news item (id, send flag, title, preview and body text, and thumbnail and
 * content image bytes), filled field by field by the parser and kept in the manager's list. Its
 * natural order puts items that have a thumbnail first, which the manager relies on when it sorts
 * after an update.
 */
package com.skt.newswidget.manager;

public class NewsContent implements Comparable<NewsContent> {
	
	private String newsId;
	private int sendFlag;
	private byte[] thumbImage = null;
	private byte[] newsContentImage = null;

	private String newsTitle;
	private String newsFreeviewText; 	// Freeview
	private String newsContentText;		// text
		
	public String getNewsId() {
		return newsId;
	}
	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}
	public int getSendFlag() {
		return sendFlag;
	}
	public void setSendFlag(int sendFlag) {
		this.sendFlag = sendFlag;
	}
	public byte[] getThumbnailImage() {
		return thumbImage;
	}
	public void setThumbnailImage(byte[] t) {
		this.thumbImage = t;
	}
	public byte[] getNewsContentImage() {
		return newsContentImage;
	}
	public void setNewsContentImage(byte[] t) {
		this.newsContentImage = t;
	}
	public String getNewsTitle() {
		return newsTitle;
	}
	public void setNewsTitle(String title) {
		this.newsTitle = title;
	}
	public String getNewsFreeviewText() {
		return newsFreeviewText;
	}
	public void setNewsFreeviewText(String t) {
		this.newsFreeviewText = t;
	}
	public String getNewsContentText() {
		return newsContentText;
	}
	/**
	 * A null argument throws NullPointerException; for "a\r\nb" the stored text is "a\nb", while a
	 * lone "\r" is kept.
	 */
	public void setNewsContentText(String t) {
		// \r\n is replaced with \n
		String replacedText = t.replaceAll("\r\n", "\n");
		this.newsContentText = replacedText;
	}
	
	/**
	 * Orders items with a thumbnail ahead of those without; two items that both have one, or
	 * both lack one, compare as equal.
	 */
	@Override
	public int compareTo(NewsContent another) {
		int compareResult = 0;
		byte[] anotherThumbnail = another.getThumbnailImage();
		
		// Only a null versus non-null pair can differ here; two distinct non-null arrays fall
		// through and stay 0, as do two nulls.
		if (this.thumbImage != anotherThumbnail) {
			if (anotherThumbnail == null) {
				compareResult = -1;
			} else if (this.thumbImage == null) {
				compareResult = 1;
			}
		}
		
		return compareResult;
	}
}
