/*
 * Keeps the widget's list of news items and the header values (version, name, description,
 * date-time) from the latest content file. It is the parser's notification target: the parser
 * thread posts each item and then a completion through this object's Handler, so contentUpdated
 * and contentUpdateCompleted run on the thread that built the manager, in posting order. On
 * completion the list is sorted and the event is passed to appWidgetNotify, which then reads items
 * by index.
 */
package com.skt.newswidget.manager;

import android.content.Context;
import android.os.Handler;

import com.skt.dcdi.DcdInterface;
import com.skt.newswidget.WidgetUpdateService;

import java.util.ArrayList;
import java.util.Collections;

/**
 * UI에 전송될 Content 업데이트.<br>
 */
public class NewsContentManager implements IContentUpdateNotification {

	/**
	 * Created lazily without a lock; destroy only drops the reference, so the next getSingleton
	 * builds and reparses anew.
	 */
	private static NewsContentManager instance = null;
	private NewsContentParser newsContentParser;
	
	private static final int COLON_INDEX = 10;
	
	private String version;
	private String widgetName;
	private String description;
	private String dateTime;
	
	private IContentUpdateNotification appWidgetNotify = null;
	private ArrayList<NewsContent> newsContents = null;

	/**
	 * Bound to the Looper of the thread running the constructor, so that thread must have one;
	 * every parser callback is delivered there.
	 */
	private Handler handler = new Handler();
	public IContentUpdateNotification getAppWidgetNotify() {
		return appWidgetNotify;
	}

	public void setAppWidgetNotify(IContentUpdateNotification appWidgetNotify) {
		this.appWidgetNotify = appWidgetNotify;
	}


	public static NewsContentManager getSingleton(Context context) {
		if (instance == null) {
			instance = new NewsContentManager(context);
		}
		return instance;
	}
	
	public static void destroy() {
		instance = null;
	}
	
	/**
	 * Asks DcdInterface for the latest content id under fixed service and content ids, then for
	 * that content's file path. Only a non-empty path records the id and starts a parse; any
	 * failure, including a null path, is printed and leaves the list empty.
	 */
	private NewsContentManager(Context context) {
		newsContents = new ArrayList<NewsContent>();
		
		try {
			// dcd로부터 업데이트 파일 경로를 받아온다.
			final String SERVICE_ID = "A000Z00001";
			final int CONTENT_ID = 2006;

			DcdInterface dcdi = null;		
			String lastId = "";
			String sampleFilePath = "";	
		
			dcdi = new DcdInterface();
			lastId = dcdi.getLastContentId(SERVICE_ID, CONTENT_ID);
			
			sampleFilePath = dcdi.getContentPath(SERVICE_ID, CONTENT_ID, lastId);
			if (sampleFilePath.length() > 0) {
				WidgetUpdateService.saveLastContentId(context, lastId);
				updateNewsContents(sampleFilePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * A new parser is made per call and parse only starts a background thread, so a true result
	 * means reading has begun, not finished.
	 */
	public void updateNewsContents(String path) {
		boolean ok = false;
		try {
			newsContentParser = new NewsContentParser(this);
			newsContentParser.setNotification(this);
			
			ok = newsContentParser.parse(path);
			if (ok) {
				synchronized (newsContents) {
					if (newsContents.size() > 0) {
						newsContents.clear();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sortContents() {
		try {
			if (newsContents.size() > 1) {
				Collections.sort(newsContents);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getWidgetName() {
		return widgetName;
	}

	public void setWidgetName(String widgetName) {
		this.widgetName = widgetName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDateTime() {
		return dateTime;
	}

	/**
	 * Needs at least 11 characters: "abcdefghijKlm" becomes "abcdefghij lm"; a 10-character input
	 * makes the second substring throw, and dateTime becomes "".
	 */
	public void setDateTime(String inputDateTime) {
		// replace the character at COLON_INDEX with a space
		try {
			this.dateTime = inputDateTime.substring(0, COLON_INDEX) 
				+ " " + inputDateTime.substring(COLON_INDEX+1);
		} catch (Exception e) {
			e.printStackTrace();
			this.dateTime = "";
		}
	}
	
	public void post(Runnable runnable) {
		handler.post(runnable);
	}
	
	public NewsContent getNewsContentAt(int index) {
		if (newsContents.size() > index && index >= 0) {
			return this.newsContents.get(index);			
		} else {
			return null;
		}
	}
	
	public int getNewsContentsCount() {
		return this.newsContents.size();
	}
	
	public void contentUpdateCompleted() {
		sortContents();
		
		if (this.appWidgetNotify != null) {
			appWidgetNotify.contentUpdateCompleted();
		}
	}
	
	/**
	 * A matching id replaces the old entry by removing it and appending the new one at the end; a
	 * null id never matches and is always appended. The stable Collections.sort on completion then
	 * keeps this arrival order within the thumbnail and no-thumbnail groups.
	 */
	public void contentUpdated(NewsContent newsContent) {
		if (newsContent != null) {
			
			try {
				synchronized (newsContents) {
					String id, contentId;
					int count = newsContents.size();
					NewsContent nc;
					for (int i = 0; i < count; i++) {
						nc = newsContents.get(i);
						if (nc != null) {
							//newsId
							id = nc.getNewsId();
							contentId = newsContent.getNewsId();
							if (id != null && contentId != null 
									&& id.equals(contentId)) {
								newsContents.remove(i);
								break;
							}							
						}
					}
					newsContents.add(newsContent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}

}
