/*
 * Feeds a list view with one row per news item held by the content manager, caching each row's
 * child views in a holder stored as the view's tag. getView reuses the passed row or inflates a
 * new one. fillContent then writes the item at that position into the holder's views: a background
 * chosen by position, a thumbnail from the shared image cache, the title, and a clipped body text.
 */
package com.skt.newswidget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.skt.newswidget.manager.NewsContent;
import com.skt.newswidget.manager.NewsContentManager;
import com.skt.newswidget.utils.ImageCache;

public class NewsContentListAdapter extends BaseAdapter {
	
	/**
	 * Body text longer than this is clipped to its first 100 characters, so a 250-character text
	 * shows characters 0 to 99.
	 */
	private static final int MAX_FREEVIEW_TEXT_LENGTH = 100;
	/**
	 * Width and height handed to the image cache when a thumbnail is first stored under its key.
	 */
	private static final int THUMB_SIZE = 73;
	
	private Context context;
	private NewsContentManager newsContentManager;
	private ImageCache imageCache;
	
	public NewsContentListAdapter(Context context, NewsContentManager newsContentManager) {
		this.context = context;
		this.newsContentManager = newsContentManager;
		this.imageCache = ImageCache.getSingleton();
	}

	@Override
	public int getCount() {
		// The row count is read from the manager on each call, so it follows the manager's current
		// contents.
		return newsContentManager.getNewsContentsCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a freshly inflated row gets a holder; a recycled row keeps the holder it was given
		// when inflated.
		if( convertView == null ) {
			try {
				convertView = View.inflate(context, R.layout.news_item, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.thumbLayout = (FrameLayout)convertView.findViewById(R.id.news_thumbnail_layout);
				viewHolder.newsItemBg = (ImageView)convertView.findViewById(R.id.news_item_bg);
				viewHolder.thumbView = (ImageView)convertView.findViewById(R.id.news_thumbnail);
				viewHolder.titleView = (TextView)convertView.findViewById(R.id.news_item_title);
				viewHolder.freeView = (TextView)convertView.findViewById(R.id.news_item_freeview);
				convertView.setTag(viewHolder);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		// If inflation throws, convertView stays null and fillContent returns at once.
		fillContent(position, convertView);

		return convertView;
	}
	
	private class ViewHolder {
		FrameLayout thumbLayout;
		ImageView newsItemBg;
		ImageView thumbView;
		TextView titleView;
		TextView freeView;
	}
	
	public void fillContent(int position, View item) {
		if( item == null ) {
			return ;
		}
		
		try {
			ViewHolder vh = (ViewHolder)item.getTag();
			if( vh == null ) {
				return ;
			}
			
			NewsContent news = newsContentManager.getNewsContentAt(position);
			if( news == null ) {
				return ;
			}
			
			// Row 0 has its own background, and after that odd and even rows alternate, so row 3
			// gets selector1 and row 4 gets selector2.
			if( position == 0 ) {
				vh.newsItemBg.setBackgroundResource(R.drawable.item_bg_selector0);
			} else if( (position % 2) != 0 ) {
				vh.newsItemBg.setBackgroundResource(R.drawable.item_bg_selector1);
			} else {
				vh.newsItemBg.setBackgroundResource(R.drawable.item_bg_selector2);
			}
			
			// There is one cache key per news id. The thumbnail bytes are read and passed only
			// when the key is absent; otherwise the image is fetched by key alone.
			String key = news.getNewsId() + "_thumb";
			Drawable drawable = null;
			
			if( imageCache.isExist(key) == false ) {
				byte[] thumbByte = news.getThumbnailImage();
				drawable = 
					imageCache.getImage(
						key, thumbByte, THUMB_SIZE, THUMB_SIZE, true, false
					);
			} else {
				drawable = imageCache.getImage(key, null, 0, 0, false, false);
			}
			
			// With no drawable the whole thumbnail frame is hidden rather than left empty.
			if( drawable != null ) {
				vh.thumbLayout.setVisibility(View.VISIBLE);
				vh.thumbView.setImageDrawable(drawable);
			} else {
				vh.thumbLayout.setVisibility(View.GONE);
			}
			
			String strText = news.getNewsTitle();
			// A null title or body clears the field, so a reused row never keeps the previous
			// item's text.
			if( strText != null ) {
				vh.titleView.setText(strText);
			} else {
				vh.titleView.setText("");
			}
			
			strText = news.getNewsContentText();
			if( strText != null ) {
				if( strText.length() > MAX_FREEVIEW_TEXT_LENGTH ) {
					vh.freeView.setText(strText.substring(0, MAX_FREEVIEW_TEXT_LENGTH));
				} else {
					vh.freeView.setText(strText);
				}
			} else {
				vh.freeView.setText("");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
