/*
 * Pages through the terms (`detailCheck` 1, 14 pages) or the privacy text (13 pages) inside a
 * two-child `ViewFlipper`. A horizontal swipe or an arrow tap posts one runnable. That runnable
 * fills the hidden child with the next or previous page, wrapping at either end, and slides it in.
 * `onResume` redraws the current page, and instance state carries the page index and scroll offset
 * across recreation. The scroll offset is applied 300 ms after a fill and then reset.
 */
package com.skt.newswidget;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.skt.newswidget.utils.UIUtils;
import com.skt.widget.effect.SlideAnimation;

/**
 * @see    이용약관 및 개인정보취급방침 상세 페이지
 */
public class WidgetAlertDlgDetail extends Activity implements View.OnTouchListener{
	
	/**
	 * A swipe flips only if horizontal travel exceeds 45 and vertical travel stays under 80, in
	 * the touch coordinates of the view that received it.
	 */
	private final static int POINT_DISTANCE = 45;
	private final static int POINT_DISTANCE_Y = 80;
	private final static String KEY_DLG_INDEX = "KEY_DLG_INDEX";
	private final static String KEY_DLG_SCROLLY = "KEY_DLG_SCROLLY";
	
	
	private ViewFlipper viewFlipper;
	private int currentDlgIndex = 0;
	private int dlgCount = 0;
	private Handler handler;
	private float actionDownPointX = 0;
	private float actionDownPointY = 0;
	private ScrollView scrollView;
	private int scrollY = 0;
	private Runnable flipRunnable;

	/**
	 * Page count is tied to the titles ("/14") and the wrap limits in `postDlgViewAsSwaping`, so
	 * all must change with this array's length.
	 */
	private final static int[] dlgContents = {
		R.string.dialog_content1,
		R.string.dialog_content2,
		R.string.dialog_content3,
		R.string.dialog_content4,
		R.string.dialog_content5,
		R.string.dialog_content6,
		R.string.dialog_content7,
		R.string.dialog_content8,
		R.string.dialog_content9,
		R.string.dialog_content10,
		R.string.dialog_content11,
		R.string.dialog_content12,
		R.string.dialog_content13,
		R.string.dialog_content14

	};
	

	/**
	 * Thirteen entries, matching "/13" and the index-12 wrap for the second document.
	 */
	private final static int[] dlgContents2 = {
		R.string.dialog2_content1,
		R.string.dialog2_content2,
		R.string.dialog2_content3,
		R.string.dialog2_content4,
		R.string.dialog2_content5,
		R.string.dialog2_content6,
		R.string.dialog2_content7,
		R.string.dialog2_content8,
		R.string.dialog2_content9,
		R.string.dialog2_content10,
		R.string.dialog2_content11,
		R.string.dialog2_content12,
		R.string.dialog2_content13
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.widget_alert_dialog_detail);
		
		handler = new Handler();
		Bundle extras = getIntent().getExtras();
		// Any extras at all start on the second page (index 1); a restored state later overrides
		// this.
		if (extras != null) {
			currentDlgIndex = 1;
		}
		
		setSoftkeyListener();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		setDlgViewFlipper();
	}

	private void setSoftkeyListener() {
		
		ImageView backButton = (ImageView)findViewById(R.id.softkey_detail_dialog_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}	
		});
		
		ImageButton leftArrowBtn = (ImageButton) findViewById(R.id.dialog_left_arrow_btn);
		ImageButton rightArrowBtn = (ImageButton) findViewById(R.id.dialog_right_arrow_btn);
		leftArrowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A positive distance means previous page, as does a left-to-right swipe; the
				// right arrow passes -1 for the next page.
				postDlgViewAsSwaping(1);
			}
		});
		
		rightArrowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postDlgViewAsSwaping(-1);
			}
		});
		
		UIUtils.setImageViewTouchListener(backButton, R.drawable.btn_back_nor, R.drawable.btn_back_sel, findViewById(R.id.softkey_detail_dialog_back_bg), R.drawable.sel_btn_2bg_right);
		
	}
	
	private void fillDlgContent(View v, int pageIndex){
		
		int num;
		String title;
		final int[] contents;
		
		num = pageIndex+1;
		
		// Example: `pageIndex` 0 with `detailCheck` 1 gives the title suffix "(1/14)" and content
		// `dlgContents[0]`.
		if(WidgetAlertDlg.detailCheck == 1){
			title = "이용약관"+"("+num+"/14)";
			contents = dlgContents;
		}
		else{
			title = "개인정보취급방침"+"("+num+"/13)";
			contents = dlgContents2;
		}
		
		
		try{
			scrollView = (ScrollView)v.findViewById(R.id.dialog_scroll_view);
			TextView titleTextView = (TextView)v.findViewById(R.id.dialog_title_text);
			titleTextView.setText(title);
			
			TextView contentsTextView = (TextView)v.findViewById(R.id.dialog_content_text);
			contentsTextView.setText(contents[pageIndex]);
			
			// The scroll is deferred 300 ms so the new text is laid out first; a saved `scrollY`
			// is used once, then cleared so later pages open at the top. If `handler` is null,
			// this fill skips scrolling.
			if (handler!=null) 
				handler.postDelayed(new Runnable() {
					public void run() {
						if(scrollY>0) {
							scrollView.scrollTo(0, scrollY);
							scrollY = 0;
						}else {
							scrollView.scrollTo(0, 0);
						}
					}
				}, 300);
			else 
				handler = new Handler();
			
			setTouchListener(v.findViewById(R.id.dialog_title_parent));
			setTouchListener(v.findViewById(R.id.dialog_scroll_view));
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void postDlgViewAsSwaping(final float pointDistance) {
		// Drops any flip still pending, so rapid taps run only the last request.
		viewFlipper.removeCallbacks(flipRunnable);
		flipRunnable = new Runnable() {
			private int currentViewIndex = 0;

			@Override
			public void run() {
				// The page is drawn into whichever of children 0 and 1 is hidden, then animated
				// in.
				if(viewFlipper.getDisplayedChild() == 0)
					currentViewIndex = 1;
				else
					currentViewIndex = 0;
				
				if (pointDistance > 0) {
					if(WidgetAlertDlg.detailCheck == 1){
						dlgCount = 14;
					}
					else{
						dlgCount = 13;
					}
					
					// Example with 14 pages: going back from index 0 gives -1, which wraps to 13,
					// shown as page 14/14.
					currentDlgIndex--;
					if (currentDlgIndex < 0) {
						currentDlgIndex = dlgCount - 1;
					}
					
					fillDlgContent(viewFlipper.getChildAt(currentViewIndex), currentDlgIndex);
					SlideAnimation.slideInFromLeftOutToRight(viewFlipper);

				}else {
					if(WidgetAlertDlg.detailCheck == 1){
						// Setting -1 before the increment makes the last page advance to index 0.
						if (currentDlgIndex == 13)
							currentDlgIndex = -1;
					}
					else{
						if (currentDlgIndex == 12)
							currentDlgIndex = -1;
					}
					currentDlgIndex++;
					fillDlgContent(viewFlipper.getChildAt(currentViewIndex), currentDlgIndex);
					SlideAnimation.slideInFromRightOutToLeft(viewFlipper);
				}
			}
		};
		viewFlipper.post(flipRunnable);
	}

	private void setDlgViewFlipper() {
		// Runs on every resume and redraws the current page, restored after a recreate.
		try {
			
			viewFlipper = (ViewFlipper)findViewById(R.id.dialog_detail_view_flipper);
			fillDlgContent(viewFlipper.getCurrentView(), currentDlgIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setTouchListener(View v) {
		if (v!=null) {
			v.setOnTouchListener(this);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return onTouchFlip(event);
	}
	
	protected boolean onTouchFlip(final MotionEvent event) {
		boolean isConsumed = false;
		try {
			final int actionType = event.getAction();
			// Down is consumed so the rest of the gesture reaches this listener; up and other
			// events return false.
			if (actionType == MotionEvent.ACTION_DOWN) {
				actionDownPointX = event.getX();
				actionDownPointY = event.getY();
				isConsumed = true;
			} else if (actionType == MotionEvent.ACTION_UP || actionType == MotionEvent.ACTION_OUTSIDE) {
				final float pointDistance = event.getX() - actionDownPointX;
				final float pointDistanceY = event.getY() - actionDownPointY;
				// Example: down at (100, 200), up at (160, 230): dx 60 > 45 and dy 30 < 80, so a
				// positive distance flips to the previous page.
				if(Math.abs(pointDistanceY) < POINT_DISTANCE_Y && Math.abs(pointDistance) > POINT_DISTANCE) {
					postDlgViewAsSwaping(pointDistance);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isConsumed;
	}
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
            if (savedInstanceState != null) {
            	// Runs after `onCreate` and before `onResume`, so `setDlgViewFlipper` draws the
            	// restored page and the delayed scroll uses the restored offset.
            	currentDlgIndex = savedInstanceState.getInt(KEY_DLG_INDEX);
            	scrollY = savedInstanceState.getInt(KEY_DLG_SCROLLY);
            }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            try {
                    // `scrollView` is the one from the last fill; if none exists yet, the
                    // exception is caught and nothing is saved.
                    scrollY = scrollView.getScrollY();
                    outState.putInt(KEY_DLG_SCROLLY, scrollY);
                    outState.putInt(KEY_DLG_INDEX, currentDlgIndex);
            } catch (Exception e) {
                    e.printStackTrace();
            }
	}

}
