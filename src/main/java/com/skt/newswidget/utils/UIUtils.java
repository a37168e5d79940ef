package com.skt.newswidget.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.skt.newswidget.R;

public class UIUtils {

	/**
	 * 터치 상태에 따라 ImageView의 이미지를 바꾸는 리스너를 설정
	 * 
	 * @param imageView - 터치 리스너가 적용될 ImageView 객체
	 * @param normalImageResource - 일반 상태의 이미지 resource id
	 * @param selectImageResource - 선택 상태의 이미지 resource id
	 */
	public static void setImageViewTouchListener(ImageView imageView, final int normalImageResource, final int selectImageResource) {
		imageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// The cast holds because this listener is only attached to an ImageView.
				ImageView curView = (ImageView)v;

				if(action==MotionEvent.ACTION_DOWN) {
					curView.setImageResource(selectImageResource);
				} else if(action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL) {
					curView.setImageResource(normalImageResource);
				}
			
				// Returning false leaves the event to the view's own handling, so click listeners
				// still fire. If the view does not consume ACTION_DOWN (for example, it is not
				// clickable), UP and CANCEL never arrive and the selected image stays.
				return false;
			}
		});
	}

	/**
	 * 터치 상태에 따라 ImageView의 이미지와 배경 View의 배경을 바꾸는 리스너를 설정
	 * 
	 * @param imageView - 터치 리스너가 적용될 ImageView 객체
	 * @param normalImageResource - 일반 상태의 이미지 resource id
	 * @param selectImageResource - 선택 상태의 이미지 resource id
	 * @param bgView - 선택 상태일 때 배경이 바뀌는 View
	 * @param selectBgImageResource - 선택 상태의 배경 resource id
	 */
	public static void setImageViewTouchListener(ImageView imageView, final int normalImageResource, final int selectImageResource, final View bgView, final int selectBgImageResource) {
		imageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				ImageView curView = (ImageView)v;

				if(action== MotionEvent.ACTION_DOWN) {
					curView.setImageResource(selectImageResource);
					bgView.setBackgroundResource(selectBgImageResource);
				} else if(action== MotionEvent.ACTION_UP || action== MotionEvent.ACTION_CANCEL) {
					curView.setImageResource(normalImageResource);
					// Release sets the background to none, so any background bgView had before the
					// press is not restored.
					bgView.setBackgroundDrawable(null);
				}
			
				return false;
			}
		});
	}	
	
	public static void connectNewsPage(Context context) {
		try {
			Resources res = context.getResources();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.news_url)));
			// NEW_TASK is required when the context is not an Activity, such as a widget or
			// service context. The catch also absorbs ActivityNotFoundException when nothing can
			// open the URL.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
