/*
 * Shows a web page in a full-screen dialog, with a close button and an optional checkbox in a
 * strip below it, and reports the close to Unity as "setWebViewClose". The constructor sizes the
 * bottom controls once from the screen metrics. Each CreateWebView builds a new WebView and dialog
 * into the fields. m_bCheckBoxCheck survives between calls, so the checkbox starts in its last
 * state. Closing by back key, close button or checkbox toggle dismisses the dialog, nulls it,
 * destroys the WebView and sends a value, and isActiveUI reports whether the dialog is open.
 */
package com.nortera.dyutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

public class WebViewUI 
{
	/**
	 * Non-null only between CreateWebView showing the dialog and one of the close paths.
	 */
	private Dialog m_bottomFullDialog;
	private WebView mWebView;
	/**
	 * Sent to Unity as "True" or "False" and used as the checkbox's starting state.
	 */
	private boolean m_bCheckBoxCheck;
	private int checkBoxWidth;
	private int checkBoxHeight;
	private int closeBtnWidth;

	/**
	 * Scales a 72-pixel bar for a 640-pixel-tall screen. For example, on a 1920x1080 screen the
	 * bar is 72*1080/640 = 121 pixels tall, the checkbox is 960 pixels wide and the close button
	 * is 480 pixels wide.
	 */
	public WebViewUI(Activity _activity) {
		DisplayMetrics dm = new DisplayMetrics();
		_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// change size by rate screen size
		checkBoxHeight = (int)(72.f * dm.heightPixels / 640);
		checkBoxWidth = dm.widthPixels / 2;
		closeBtnWidth = dm.widthPixels / 4;
	}

	private void 	UnitySendMessage(String methodName, String param)
	{
		DYUtil.UnitySendMessage(methodName, param);
	}

	/**
	 * nWid and nHei are in pixels. The web view takes the top nHei - checkBoxHeight pixels, and
	 * the button and checkbox fill the strip below.
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void	 	CreateWebView(final Activity _activity, final String gotURL, final String userParams, final int nWid, final int nHei,
								   final boolean bCheckBoxShow, final String checkBoxText, final String closeText)
	{
		_activity.runOnUiThread( new Runnable(){
			public void run(){
				mWebView = new WebView(_activity);
				WebSettings settings = mWebView.getSettings();
				// webview setting
				settings.setSavePassword(false);
				settings.setSaveFormData(false);
				settings.setJavaScriptEnabled(true);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{ // Third-party 허용 및 https내 http 로드 가능 - 5.0api 이후부터 적용
					settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.setAcceptCookie(true);
					cookieManager.setAcceptThirdPartyCookies(mWebView,true);
				}
				// With nHei 1080 and a bar of 121, the web view is 959 pixels tall.
				FrameLayout.LayoutParams webLay = new FrameLayout.LayoutParams(nWid, nHei - checkBoxHeight); // webView layout
				webLay.topMargin = 0;
				webLay.leftMargin = 0;

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					mWebView.setBackgroundColor(Color.BLACK);	// ver 4.0 normal (deprecated)
				}
				else
				{
					mWebView.setBackground(new ColorDrawable(Color.BLACK)); // ver 4.1 normal
				}

				mWebView.loadUrl(gotURL); // load URL
				mWebView.setWebViewClient(new WebViewClient() //ssl 처리
				{
					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
					{
						handler.cancel(); // an untrusted certificate never loads
					}

					// Loads every followed link inside this WebView rather than handing it to
					// another app.
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						view.loadUrl(url);
						return true;
					}
				});

				mWebView.setLayoutParams(webLay); // webview layout setting
				// The back key first steps back through page history; only on the first page does
				// it close and report "close". It returns true for every key, so all key presses
				// are consumed.
				m_bottomFullDialog = new Dialog(_activity) //custom dialog(called full screen)
				{
					@Override
					public boolean onKeyDown(int keyCode, KeyEvent event)
					{
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{
							if (mWebView != null && m_bottomFullDialog != null){
								if( mWebView.canGoBack()){
									mWebView.goBack();
								}else{
									m_bottomFullDialog.dismiss();
									m_bottomFullDialog = null;
									mWebView.destroy();
									UnitySendMessage("setWebViewClose", "close");
								}
							}
						}
						return true;
					}
				};

				// Window features must be requested before any content is added to the dialog.
				m_bottomFullDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				//Immersive Sticky Mode
				m_bottomFullDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				m_bottomFullDialog.getWindow().setGravity(Gravity.CENTER);
				m_bottomFullDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // Status bar 없애기
				m_bottomFullDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK)); // Background 색깔설정
				Button cancelButton = new Button(m_bottomFullDialog.getContext());
				cancelButton.setBackgroundColor(Color.BLACK);
				cancelButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cancelButton.setPadding(0, 0, 0, 0);
				cancelButton.setTextColor(Color.WHITE);
				cancelButton.setText(closeText);

				FrameLayout.LayoutParams buttonLay = new FrameLayout.LayoutParams(closeBtnWidth, checkBoxHeight); //button lyout
				// Right-aligned in the bottom strip, 20 pixels from the edge; with nWid 1920 and a
				// width of 480, leftMargin is 1420.
				buttonLay.topMargin = nHei - checkBoxHeight;
				buttonLay.leftMargin = nWid - closeBtnWidth - 20;

				cancelButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0) {
						if (m_bottomFullDialog != null) {
							m_bottomFullDialog.dismiss();
							m_bottomFullDialog = null;
							mWebView.destroy();

							// With the checkbox hidden, "False" is sent whatever the stored state
							// is.
							if (bCheckBoxShow == false) {
								UnitySendMessage("setWebViewClose", "False");
							} else {
								UnitySendMessage("setWebViewClose", (m_bCheckBoxCheck ? "True" : "False"));
							}
						}
					}
				});

				m_bottomFullDialog.addContentView(mWebView, webLay); // webView add
				m_bottomFullDialog.addContentView(cancelButton, buttonLay); // button add

				if (bCheckBoxShow != false) {
					CheckBox m_cb = new CheckBox(_activity);
					m_cb.setTextColor(Color.WHITE);
					m_cb.setText(checkBoxText);
					m_cb.setBackgroundColor(Color.BLACK);
					m_cb.setChecked(m_bCheckBoxCheck); // checkbox default check

					// Any check or uncheck stores the new state, then immediately closes the
					// dialog and reports that state.
					m_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							m_bCheckBoxCheck = isChecked;
							m_bottomFullDialog.dismiss();
							m_bottomFullDialog = null;
							mWebView.destroy();
							UnitySendMessage("setWebViewClose", (m_bCheckBoxCheck ? "True" : "False"));
						}
					});
					FrameLayout.LayoutParams chBoxLay = new FrameLayout.LayoutParams(checkBoxWidth, checkBoxHeight); // check box layout
					chBoxLay.topMargin = nHei - checkBoxHeight;
					// Left-aligned in the same bottom strip as the button, 20 pixels from the
					// edge.
					chBoxLay.leftMargin = 20;

					m_bottomFullDialog.addContentView(m_cb, chBoxLay); // check box add
				}

				// Stops touches outside the dialog from closing it.
				m_bottomFullDialog.setCanceledOnTouchOutside(false); //다이얼로그 외부 터치방지
				WindowManager.LayoutParams lp = m_bottomFullDialog.getWindow().getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				m_bottomFullDialog.getWindow().setAttributes(lp);
				m_bottomFullDialog.show(); //full dialog 열기
		}});
	}

	/**
	 * Requires an earlier CreateWebView, because mWebView is null until then.
	 */
	public void 	SetVisibleWebView(Activity _activity)
	{
		_activity.runOnUiThread( new Runnable(){
			public void run(){
				mWebView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * True while the dialog is open; false before the first CreateWebView and after any close
	 * path.
	 */
	public boolean isActiveUI()
	{
		return (m_bottomFullDialog != null);
	}
}
