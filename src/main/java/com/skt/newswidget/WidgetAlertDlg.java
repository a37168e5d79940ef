/*
 * Shows the terms-agreement prompt and records the user's choice. The two checkbox areas toggle
 * one static flag, `agreementChecked`. The join button starts the join through
 * `WidgetUpdateService` and closes only while that flag is set; otherwise it shows a reused toast.
 * The back button and the hardware back key both set `WidgetUpdateService.joinCheck` and close.
 * The two detail buttons store 1 or 2 in the static `detailCheck`, which `WidgetAlertDlgDetail`
 * reads to pick which document to page through.
 */
package com.skt.newswidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.skt.newswidget.utils.UIUtils;

/**
 * @see    약관 동의 고지 페이지
 */
public class WidgetAlertDlg extends Activity {

	/**
	 * Static, so one value is shared by all instances and outlives each activity; the join, back
	 * button and back key paths all reset it to false so the next dialog starts unchecked.
	 */
	private static boolean agreementChecked = false;
	/**
	 * Read by `WidgetAlertDlgDetail.fillDlgContent`: 1 selects the 14-page terms, and any other
	 * value, including the initial 0, selects the 13-page privacy text.
	 */
	static int detailCheck = 0;


	private WidgetUpdateService updateService;
	/**
	 * Created on first use and kept for the life of the process, so every call reuses one toast.
	 */
	private static Toast joinAgreementToast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.widget_alert_dialog);
		setSoftkeyListener();
	}

	private void setSoftkeyListener() {
		updateService = WidgetUpdateService.getInstance();
		
		final ImageView checkButton = (ImageView)findViewById(R.id.softkey_dialog_checkbox);
		checkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(agreementChecked){
					checkButton.setImageResource(R.drawable.p_checkbox_nor);
					agreementChecked=false;
				}else{
					checkButton.setImageResource(R.drawable.p_checkbox_sel);
					agreementChecked=true;
				}
			}
		});
		
		// This second tap area flips the same flag and updates the first checkbox's image, so that
		// one image always mirrors the flag whichever area is tapped.
		final ImageView checkButton2 = (ImageView)findViewById(R.id.softkey_dialog_checkbox2);
		checkButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(agreementChecked){
					checkButton.setImageResource(R.drawable.p_checkbox_nor);
					agreementChecked=false;
				}else{
					checkButton.setImageResource(R.drawable.p_checkbox_sel);
					agreementChecked=true;
				}
			}
		});
		
		ImageView dlgJoinButton = (ImageView)findViewById(R.id.softkey_dialog_join);
		dlgJoinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is cleared before `joinStart()` and `finish()`, since being static it
				// would otherwise stay true for the next dialog.
				if(agreementChecked){
					agreementChecked = false;
					updateService.joinStart();
					finish();
				}else{
					agreementChecked = false;
					goToast();
				}
			}
		});
		
		ImageView backButton = (ImageView)findViewById(R.id.softkey_dialog_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WidgetUpdateService.joinCheck=true;
				agreementChecked = false;
				finish();
			}
		});
		
		ImageView detailButton1 = (ImageView)findViewById(R.id.softkey_dialog_detail1);
		detailButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				detailCheck = 1;
				Intent intent = new Intent(WidgetAlertDlg.this, WidgetAlertDlgDetail.class);
				// `SINGLE_TOP` keeps a second detail activity from stacking if one is already on
				// top; the new `detailCheck` is read when that page is filled.
				intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
				startActivity( intent );
			}
		});
		ImageView detailButton2 = (ImageView)findViewById(R.id.softkey_dialog_detail2);
		detailButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				detailCheck = 2;
					Intent intent = new Intent(WidgetAlertDlg.this, WidgetAlertDlgDetail.class);
					intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
					startActivity( intent );
			}
		});
		
		UIUtils.setImageViewTouchListener(dlgJoinButton, R.drawable.p_btn_join_nor, R.drawable.p_btn_join_sel, findViewById(R.id.softkey_dialog_join_bg), R.drawable.sel_btn_2bg_left);
		UIUtils.setImageViewTouchListener(backButton, R.drawable.btn_back_nor, R.drawable.btn_back_sel, findViewById(R.id.softkey_dialog_back_bg), R.drawable.sel_btn_2bg_right);

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the back button: marks `joinCheck` and clears the agreement before closing.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			WidgetUpdateService.joinCheck=true;
			agreementChecked = false;
			finish();
		}

		// Returns false for every key, back included, so the event is reported as not handled.
		return false;
	}
	
	public void goToast() {
		showJoinAgreementToast(this);
	}

	/**
	 * One toast is reused across calls; cancel() before show() restarts it instead of queueing
	 * repeats on rapid taps. The toast keeps the application context, not the activity.
	 */
	public static void showJoinAgreementToast(final Context context) {
		try {
			if (joinAgreementToast == null) {
				joinAgreementToast = Toast.makeText(context.getApplicationContext(), R.string.join_agreement_message, 3 * 1000);
			}
			joinAgreementToast.cancel();
			joinAgreementToast.show(); 
		} catch (Exception e) {
		}
	}

}
