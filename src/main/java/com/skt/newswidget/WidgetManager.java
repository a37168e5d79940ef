/*
 * Holds a process-wide list of `WidgetTag` entries in a lazily created singleton. `set` replaces
 * the entry with a matching id or appends, so through `set` each id appears at most once. `get`
 * returns the first match by id, and `destroy` drops the instance so the next `getSingleton`
 * starts empty.
 */
package com.skt.newswidget;

import java.util.ArrayList;

public class WidgetManager {

	private static WidgetManager instance = null;

	private ArrayList<WidgetTag> widgetTags = null;
	

	private WidgetManager() {
		widgetTags = new ArrayList<WidgetTag>();
	}

	public static WidgetManager getSingleton() {
		if (instance == null) {
			instance = new WidgetManager();
		}
		return instance;
	}

	public static void destroy() {
		instance = null;
	}
	
	public void set(WidgetTag widgetTag) {
		if(widgetTag==null) return;
		try {
			final int count = widgetTags.size();
			for (int i=0; i<count; i++) {
				final WidgetTag tag = widgetTags.get(i);
				if (tag!=null && tag.id==widgetTag.id) {
					widgetTags.set(i, widgetTag);
					return;
				}
			}
			widgetTags.add(widgetTag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void remove(WidgetTag widgetTag) {
		if(widgetTags==null || widgetTag==null) return;
		// `WidgetTag` does not override `equals`, so only this exact object is removed, not
		// another tag with the same id.
		widgetTags.remove(widgetTag);
	}
	
	public WidgetTag get(int id) {
		if(widgetTags==null) return null;
		for (WidgetTag tag : widgetTags) {
			if (tag!=null && tag.id==id) {
				return tag;
			}
		}
		return null;
	}
	
}
