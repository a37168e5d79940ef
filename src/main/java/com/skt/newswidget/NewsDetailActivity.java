/*
 * Shows one news item at a time and moves to the previous or next item, wrapping around the list,
 * on a swipe or an arrow button. onCreate checks that the update service and its content manager
 * exist and hold items; if not, it requests a reload and closes. onResume fills the flipper's
 * current child for the index from the launch intent or restored state. A flip fills the hidden
 * child of the two-child flipper and slides it in. getImage decodes the article image under a
 * free-heap check and sets the shared scaledHeight, which fillNewsContent then uses to size the
 * outline frames.
 */
package com.skt.newswidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.skt.newswidget.manager.NewsContent;
import com.skt.newswidget.manager.NewsContentManager;
import com.skt.newswidget.manager.WapConstant;
import com.skt.newswidget.utils.UIUtils;
import com.skt.widget.effect.SlideAnimation;

public class NewsDetailActivity extends Activity implements View.OnTouchListener {
	
	/**
	 * Bundle keys for the shown index and the scroll offset, kept across state save and restore.
	 */
	private static final String KEY_NEWS_INDEX = "KEY_NEWS_INDEX";
	private static final String KEY_NEWS_SCROLLY = "KEY_NEWS_SCROLLY";
	
	WapConstant wapConstant = new WapConstant();
	/**
	 * Class name of this activity, passed to runTask as the caller id.
	 */
	String myID = getClass().getName();
	
	/**
	 * The decoded image is measured against this box before scaling, in getBitmapBoundRate.
	 */
	private static final int IMAGE_MAX_WIDTH = 280;
	private static final int IMAGE_MAX_HEIGHT = 370;
	/**
	 * Every shown image is scaled to this width, with its height kept in proportion.
	 */
	private static final int IMAGE_WIDTH = 376;
	private static final float HDPI_TO_PIXEL = 1.5f;
	/**
	 * The two outline frames get these widths and the scaled image height plus the matching gap.
	 */
	private static final int OUT_LINE0_WIDTH = 384;
	private static final int OUT_LINE1_WIDTH = 381;
	private static final int OUT_LINE0_HEIGHT_GAP = 7;
	private static final int OUT_LINE1_HEIGHT_GAP = 4;
	
	/**
	 * Swipe thresholds in pixels: horizontal travel must exceed 45 while vertical travel stays
	 * under 80.
	 */
	private static final int POINT_DISTANCE = 45;
	private static final int POINT_DISTANCE_Y = 80;
	
	private WidgetUpdateService updateService;
	private NewsContentManager newsContentManager;
	private ViewFlipper viewFlipper;
	private ScrollView scrollView;
	private int currentNewsIndex = 0;
	private int newsCount = 0;
	/**
	 * Saved scroll offset. It is applied once to the next filled view and then reset to 0.
	 */
	private int scrollY = 0;
	/**
	 * Height of the last scaled image, written by getImage and read by fillNewsContent right after
	 * that call.
	 */
	private int scaledHeight = 0;
	
	private Handler handler;
	
	private float actionDownPointX;
	private float actionDownPointY;
	/**
	 * The pending flip, kept so that a new flip request can cancel one that has not run yet.
	 */
	private Runnable flipRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		try {
			updateService = WidgetUpdateService.getInstance();
			// Without the service there is nothing to show, so an update is requested and the
			// screen closes.
			if( updateService == null ) {
				WidgetUpdateService.requestUpdate(this, null);
				finish();
			} else {
				newsContentManager = updateService.getContentManager();
				if( newsContentManager == null ) {
					updateService.reloadContents();
					finish();
				} else {
					// An empty manager is handled the same way: contents are reloaded and the
					// screen closes instead of showing an empty detail.
					if( newsContentManager.getNewsContentsCount() == 0 ) {
						updateService.reloadContents();
						finish();
					} else {
						setContentView(R.layout.widget_detail_layout);
						
						handler = new Handler();
						
						Bundle extras = getIntent().getExtras();
						if (extras != null) {
							// The restored index from onRestoreInstanceState replaces this value
							// before onResume fills the view.
							currentNewsIndex = extras.getInt(NewsWidget.NEWS_INDEX);
						}
						
						setSoftkeyListener();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			finish();
		}
    }
	
	protected void onResume() {
		super.onResume();
		// The current view is refilled each time the activity returns to the front.
		setNewsViewFlipper();
	}
	
	private void launchListActivity() {
		try {
			Intent i = new Intent(this, NewsListActivity.class);
			// SINGLE_TOP reuses a list activity already on top. The list is told which index to
			// show and not to animate.
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra(NewsWidget.NEWS_INDEX, currentNewsIndex);
			i.putExtra(NewsWidget.NEWS_LIST_ANIMATABLE, false);
			startActivity(i);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns to the list at the current item instead of only closing. The repeat
		// check ignores repeats from a held key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			launchListActivity();
			finish();
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	private void createAlertDlg(){
		 AlertDialog.Builder adb = new AlertDialog.Builder(this);
	     adb.setTitle("알림");
	     adb.setMessage(R.string.news_alert_message);
	     adb.setPositiveButton("접속", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {       
	        	PackageManager pm = getPackageManager();
	      		
	        	// If no app is installed for this package, UIUtils opens the news page. Otherwise
	        	// the session id from the list activity is set before runTask starts it.
	        	Intent inReq = pm.getLaunchIntentForPackage("com.skt.skaf.l000400002");
	      		
	        	if(inReq == null) {
	      			UIUtils.connectNewsPage(NewsDetailActivity.this);
	      		} else {
	      			wapConstant.setSessionId(NewsListActivity.getGeneratedSessionId());
	      			wapConstant.runTask(pm,NewsDetailActivity.this,myID);
	      		}
	         }
	      });
	      adb.setNegativeButton("취소", new DialogInterface.OnClickListener(){
	         public void onClick(DialogInterface dialog, int which){
	            dialog.cancel();
	         }
		  });
	      
	    adb.show(); 
	}
	
	private void setSoftkeyListener() {
		ImageView newsListButton = (ImageView)findViewById(R.id.softkey_detail_news);
		newsListButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createAlertDlg();
				}
			}
		);
		
		ImageView backButton = (ImageView)findViewById(R.id.softkey_detail_back);
		backButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The back softkey closes this screen and reopens the list at the current
					// item.
					finish();
					launchListActivity();
				}
			}
		);
		
		ImageButton leftArrowBtn = (ImageButton)findViewById(R.id.left_arrow_btn);
		ImageButton rightArrowBtn = (ImageButton)findViewById(R.id.right_arrow_btn);
		leftArrowBtn.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A positive distance means the previous item, so the left arrow steps back
					// and the right arrow steps forward, matching a right or left swipe.
					postDetailViewAsSwaping(1.0f);
				}
			}
		);
		rightArrowBtn.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postDetailViewAsSwaping(-1.0f);
				}
			}
		);
		
		// Each softkey gets normal and pressed images, plus a background that follows its touch
		// state.
		UIUtils.setImageViewTouchListener(
			newsListButton,
			R.drawable.btn_news_nor,
			R.drawable.btn_news_sel,
			findViewById(R.id.softkey_detail_news_bg),
			R.drawable.sel_btn_2bg_left
		);

		UIUtils.setImageViewTouchListener(
			backButton,
			R.drawable.btn_back_nor,
			R.drawable.btn_back_sel,
			findViewById(R.id.softkey_detail_back_bg),
			R.drawable.sel_btn_2bg_right
		);
	}

	private void fillNewsContent(View detail) {
		NewsContent news = null;
		try {
			news = newsContentManager.getNewsContentAt(currentNewsIndex);
			if( news == null ) {
				return;
			}
		} catch(Exception e) {
			// If the lookup throws, the index is reset to 0 and the count reread, so the next flip
			// counts from the first item.
			currentNewsIndex = 0;
			newsCount = newsContentManager.getNewsContentsCount();
			e.printStackTrace();
		}
		
		try {
			scrollView = (ScrollView)detail.findViewById(R.id.news_scroll_view);
			
			TextView titleText = (TextView)detail.findViewById(R.id.news_title_text);
			titleText.setText(news.getNewsTitle());
			
			View detailParentView = scrollView.findViewById(R.id.news_image_outline);
			// The image frame is shown only when the item has image bytes and those bytes decode;
			// otherwise the frame is hidden.
			if( news.getNewsContentImage() != null ) {
				detailParentView.setVisibility(View.VISIBLE);
				
				ImageView contentImage = (ImageView)detail.findViewById(R.id.news_content_image);
				Drawable drawable = getImage(news.getNewsContentImage());

				if( drawable == null ) {
					detailParentView.setVisibility(View.GONE);
				} else {
					contentImage.setImageDrawable(drawable);
					
					// scaledHeight was just set by getImage for this image. For example, a 376x500
					// scaled image gives outline heights of 507 and 504.
					if( scaledHeight > 0 ) {
						ImageView outLine0 =
							(ImageView)detail.findViewById(R.id.news_content_image_outline0);
						ImageView outLine1 =
							(ImageView)detail.findViewById(R.id.news_content_image_outline1);
						
						outLine0.setLayoutParams(
							new FrameLayout.LayoutParams(
									OUT_LINE0_WIDTH,
									(scaledHeight + OUT_LINE0_HEIGHT_GAP)
							)
						);
						
						outLine1.setLayoutParams(
							new FrameLayout.LayoutParams(
									OUT_LINE1_WIDTH,
									(scaledHeight + OUT_LINE1_HEIGHT_GAP)
							)
						);
					}
				}
			} else {
				detailParentView.setVisibility(View.GONE);
			}
			
			TextView contentText = (TextView)detail.findViewById(R.id.news_content_text);
			contentText.setText(news.getNewsContentText());
			
			// The scroll is posted to run 300 ms later instead of being set now. A restored
			// scrollY is applied once and then cleared, so later flips start at the top.
			if( handler != null ) {
				handler.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							if( scrollY > 0 ) {
								scrollView.scrollTo(0, scrollY);
								scrollY = 0;
							} else {
								scrollView.scrollTo(0, 0);
							}
						}
					}, 300
				);
			} else {
				handler = new Handler();
			}
			
			// Swipes are caught on both the title area and the scroll view of the filled child.
			setTouchListener(detail.findViewById(R.id.news_title_parent));
			setTouchListener(detail.findViewById(R.id.news_scroll_view));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Returns null for missing data, too little free heap, or bytes that do not decode; otherwise
     * it returns a drawable 376 pixels wide.
     */
    private Drawable getImage(byte[] data) {
    	if( data == null ) {
        	return null;
        }
    	
    	// Be careful heap size
    	long size = IMAGE_MAX_WIDTH*IMAGE_MAX_HEIGHT*4;
        if( size <= 0 ) {
        	return null;
        }
        
        try {
        	Drawable returnDrawable = null;
    		long heapLimit = 50*1024;
    		long heapFreeSize = Runtime.getRuntime().freeMemory();
    		
    		// The budget is 280*370*4 = 414400 bytes plus a 51200-byte margin, so with less than
    		// 465600 bytes free the method gives up.
    		if( size + heapLimit >= heapFreeSize ) {
    			return null;
            }
    		
    		Bitmap originBitmap = null;
    		
    		float boundRate = getBitmapBoundRate(data);
    		if( boundRate < 0 ) {
    			return null;
    		} else if( boundRate > 1 ) {
    			int sampleSize = 1;
        		
        		while( sampleSize < boundRate ) {
        			sampleSize *= 2;
        		}
        		
        		sampleSize /= 2;
        		
        		BitmapFactory.Options options = new BitmapFactory.Options();
        		options.inSampleSize = sampleSize;
        		
        		originBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    		} else {
    			originBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    		}
    		
    		if( originBitmap == null ) {
                return null;
            }
    		
    		// For example, a 188x250 decode gives widthRate 2.0 and scaledHeight 500. The floor of
    		// 1 keeps a zero height away from createScaledBitmap.
    		float widthRate = IMAGE_WIDTH/(float)originBitmap.getWidth();
    		scaledHeight = (int)(originBitmap.getHeight()*widthRate);
    		if( scaledHeight <= 0 ) {
    			scaledHeight = 1;
    		}
    		
    		// Free heap is checked again after the decode, before the scaled copy is allocated.
    		heapFreeSize = Runtime.getRuntime().freeMemory();
    		
    		if( size + heapLimit >= heapFreeSize ) {
    			return null;
            }
    		
    		Bitmap imgBitmap =
    			Bitmap.createScaledBitmap(
    					originBitmap, IMAGE_WIDTH, scaledHeight, true
    			);
    		
    		if( imgBitmap != null ) {
    			returnDrawable = new BitmapDrawable(imgBitmap);
    		}
    		// The unscaled decode is released right away; only the scaled copy is kept. A decode
    		// already at the scaled size comes back as the same bitmap and is kept.
    		if(imgBitmap != originBitmap && !originBitmap.isRecycled()) {
                originBitmap.recycle();
            }
    		
        	return returnDrawable;
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
    
    private float getBitmapBoundRate(byte[] data) {
    	// The rate stays -1 when the bounds cannot be read, which makes getImage return null.
    	float rateValue = -1;
		
    	try {
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inSampleSize = 1;
    		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
    		options.inJustDecodeBounds = true;
    		BitmapFactory.decodeByteArray(data, 0, data.length, options);
			
			int boundWidth = options.outWidth;
			int boundHeight = options.outHeight;
			if( boundWidth <= 0 || boundHeight <= 0 ) {
				return rateValue;
			}
			
			float rateW = boundWidth/(float)IMAGE_MAX_WIDTH;
			float rateH = boundHeight/(float)IMAGE_MAX_HEIGHT;
			
			// The larger ratio wins: an 840x740 image gives 3.0 against 2.0, so the result is 3.0.
			if( rateW > rateH ) {
				rateValue = rateW;
			} else {
				rateValue = rateH;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return rateValue;
    }
    
	private void setNewsViewFlipper() {
		try {
			// The count is refreshed here so that the wrap-around in flips uses the current size.
			newsCount = newsContentManager.getNewsContentsCount();
			viewFlipper = (ViewFlipper)findViewById(R.id.news_detail_view_flipper);
			fillNewsContent(viewFlipper.getCurrentView());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setTouchListener(View v) {
    	if( v != null ) {
    		v.setOnTouchListener(this);
    	}
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	return onTouchFlip(event);
    }
	
	protected boolean onTouchFlip(MotionEvent event) {
		try {
			int maction = event.getAction();
			// Returning true on DOWN keeps the following UP coming to this listener.
			if( maction == MotionEvent.ACTION_DOWN ) {
				actionDownPointX = event.getX();
				actionDownPointY = event.getY();
				return true;
			} else if( maction == MotionEvent.ACTION_UP || 
					   maction == MotionEvent.ACTION_OUTSIDE ) {
				// Dragging right gives a positive distance and shows the previous item; dragging
				// left shows the next one.
				float pointDistance = event.getX() - actionDownPointX;
				float pointDistanceY = event.getY() - actionDownPointY;
				if( Math.abs(pointDistanceY) < POINT_DISTANCE_Y ) {
					if( Math.abs(pointDistance) > POINT_DISTANCE ) {
						postDetailViewAsSwaping(pointDistance);
					}
				}
	        }
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	private void postDetailViewAsSwaping(final float pointDistance) {
		// Cancels a flip that is still waiting, so only the latest request runs.
		viewFlipper.removeCallbacks(flipRunnable);
		flipRunnable = new Runnable() {
			
			private int currentViewIndex = 0;
			
			@Override
			public void run() {
				
				// The flipper's two children alternate: the one not displayed is filled and then
				// slid in.
				if( viewFlipper.getDisplayedChild() == 0 ) {
					currentViewIndex = 1;
				} else {
					currentViewIndex = 0;
				}
				
				if( pointDistance > 0 ) {
					currentNewsIndex--;
					// Indexes wrap: stepping back from 0 goes to newsCount - 1, and stepping
					// forward from the last item goes to 0.
					if( currentNewsIndex < 0 ) {
						currentNewsIndex = newsCount - 1;
					}
					
					fillNewsContent(viewFlipper.getChildAt(currentViewIndex));
					
					SlideAnimation.slideInFromLeftOutToRight(viewFlipper);
				} else {
					currentNewsIndex++;
					if( currentNewsIndex >= newsCount ) {
						currentNewsIndex = 0;
					}
					
					fillNewsContent(viewFlipper.getChildAt(currentViewIndex));
					
					SlideAnimation.slideInFromRightOutToLeft(viewFlipper);
				}
			}
		};
		viewFlipper.post(flipRunnable);
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if( savedInstanceState != null ) {
			// The restored values take effect in onResume, which fills the view at this index and
			// then scrolls to this offset.
			currentNewsIndex = savedInstanceState.getInt(KEY_NEWS_INDEX);
			scrollY = savedInstanceState.getInt(KEY_NEWS_SCROLLY);
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try {
			// The current scroll offset is saved along with the index, so a recreated screen
			// reopens at the same place.
			scrollY = scrollView.getScrollY();
			outState.putInt(KEY_NEWS_SCROLLY, scrollY);
			outState.putInt(KEY_NEWS_INDEX, currentNewsIndex);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	}	
}
