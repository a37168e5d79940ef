/*
 * A mutable pair of a widget id, the key `WidgetManager` matches on, and a `focusIndex`.
 */
package com.skt.newswidget;

public class WidgetTag {
	public int id;    
	
	public int focusIndex;

	public WidgetTag(int id, int focusIndex) {
		this.id = id;
		this.focusIndex = focusIndex;
	}
	
}
