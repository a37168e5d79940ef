/*
 * Receives the home-screen widget's broadcasts and passes them to the static request methods of
 * WidgetUpdateService. The enable, update, disable and delete callbacks are forwarded directly. An
 * arrow-click broadcast carries the widget id in its data URI and makes the running service move
 * the title focus; if the service is not running, an update request is sent instead.
 */
package com.skt.newswidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.skt.widget.Config;

public class NewsWidget extends AppWidgetProvider {

	public static final String NEWS_INDEX = "NEWS_INDEX";
	public static final String NEWS_LIST_ANIMATABLE = "NEWS_LIST_ANIMATABLE";

	public static final String URI_SCHEME = "news_widget";
	public static final String URI_DATA = "://widget/id/";
	public static final String ARROW_CLICK_ACTION = "com.skt.newswidget.arrow.CLICK";

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		String action = intent.getAction();

		if (action != null && action.equals(ARROW_CLICK_ACTION)) {

			WidgetUpdateService updateService = WidgetUpdateService.getInstance();
			if (updateService == null) {
				WidgetUpdateService.requestUpdate(context, null);

			} else {
				// A broadcast without a data URI returns null here, and the contains call then
				// throws.
				String data = intent.getDataString();
				
				// the widget id is the last path segment of the data URI
				if (data.contains(URI_SCHEME + URI_DATA)) {
					int appWidgetId = Integer.valueOf(data.substring(data.lastIndexOf('/') + 1));
					updateService.postUpdateNextTitleFocus(appWidgetId);
				}
			}
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		Config.Trace(">> onEnabled");
		WidgetUpdateService.requestEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Config.Trace(">> onUpdate");
		WidgetUpdateService.requestUpdate(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		Config.Trace(">> onDisabled");
		WidgetUpdateService.requestDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		Config.Trace(">> onDeleted");
		WidgetUpdateService.requestDeleted(context, appWidgetIds);
	}
}
