/*
 * Tests the web view dialog that DYUtil.showWebView opens. Each test shows it, locates its views
 * by walking the dialog's view tree and acts as the user would. It then checks that the dialog
 * closed, that the WebViewUI held by DYUtil reports inactive, and which value reached
 * NativeListener.setWebViewClose. One test also checks how the page's WebViewClient answers a
 * certificate error.
 */
package com.nortera.dyutil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewUITest
{
	@Before
	public void setUp()
	{
		DYUtil.Instantiate(Robolectric.setupActivity(UnityPlayerActivity.class), "TestTag", "TestChannel");
	}

	/** The game reads DYUtil's WebViewUI through JNI, which ignores private access. */
	static boolean isActiveUI() throws Exception
	{
		// Reads the private static field by reflection, as the game's JNI access does; meaningful
		// only after showWebView has stored a WebViewUI there.
		Field field = DYUtil.class.getDeclaredField("mWebViewUI");
		field.setAccessible(true);
		return ((WebViewUI)field.get(null)).isActiveUI();
	}

	static <T extends View> T find(View view, Class<T> type)
	{
		// Depth-first search by exact class, returning the first match in child order or null;
		// subclasses do not count, so a search for Button skips a CheckBox.
		if (view.getClass() == type)
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				T found = find(((ViewGroup)view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private Dialog show(boolean checkBoxShow)
	{
		DYUtil.showWebView("https://example.com/notice", 1080, 1920, checkBoxShow, "Don't show today", "Close");
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void closeButtonClosesWithFalse() throws Exception
	{
		Dialog dialog = show(false);
		View decor = dialog.getWindow().getDecorView();
		assertEquals("https://example.com/notice", shadowOf(find(decor, WebView.class)).getLastLoadedUrl());
		assertNull(find(decor, CheckBox.class));
		Button close = find(decor, Button.class);
		assertEquals("Close", close.getText().toString());
		// The expected height is 72 scaled by screen height over 640: 72 * 470 / 640 = 33840 /
		// 640, which integer division truncates to 52.
		assertEquals(72 * 470 / 640, close.getLayoutParams().height); // Robolectric's screen is 470 px tall
		assertTrue(isActiveUI());

		close.performClick();
		assertFalse(dialog.isShowing());
		assertFalse(isActiveUI());
		assertEquals("NativeListener.setWebViewClose(False)", DYUtilTest.sentToUnity().get(0));
	}

	@Test
	public void tickingCheckBoxClosesWithTrue() throws Exception
	{
		Dialog dialog = show(true);
		CheckBox checkBox = find(dialog.getWindow().getDecorView(), CheckBox.class);
		assertEquals("Don't show today", checkBox.getText().toString());
		// Ticking the checkbox closes the dialog at once; no separate Close press is needed.
		checkBox.performClick();
		assertFalse(dialog.isShowing());
		assertFalse(isActiveUI());
		assertEquals("NativeListener.setWebViewClose(True)", DYUtilTest.sentToUnity().get(0));
	}

	@Test
	public void backKeyWithNoHistoryClosesWithClose() throws Exception
	{
		Dialog dialog = show(false);
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertFalse(isActiveUI());
		// With no page history to go back to, the back key closes the dialog and reports close in
		// lower case, unlike the False and True sent by the two controls.
		assertEquals("NativeListener.setWebViewClose(close)", DYUtilTest.sentToUnity().get(0));
	}

	@Test
	public void certificateErrorCancelsTheLoad()
	{
		WebView webView = find(show(false).getWindow().getDecorView(), WebView.class);
		final List<String> answers = new ArrayList<>();
		// Calls the client's handler directly with a null SslError; the handler records which
		// answer the client gives, and only cancel is expected.
		shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler()
		{
			public void proceed() { answers.add("proceed"); }
			public void cancel() { answers.add("cancel"); }
		}, null);
		assertEquals(List.of("cancel"), answers);
	}
}
