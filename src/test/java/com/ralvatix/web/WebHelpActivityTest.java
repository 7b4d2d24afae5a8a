/*
 * Opens the help page through the settings screen and fetches its HTML with a plain URL request.
 * It collects the page's single-quoted href values in page order and passes each to the page's
 * WebViewClient as if tapped. The six links are taken by index: pay, share, chat, start, load and
 * back. Each is checked by its effect: a javascript: callback, a send intent, a chat, a started
 * screen, a new URL in the same view, and the activity finishing.
 */
package com.ralvatix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.App;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.hx.chat.MyChatCopy;
import com.ralvatix.score.zone.AboutUsActivity;

/** The help page and its chbd:// links. */
@RunWith(RobolectricTestRunner.class)
public class WebHelpActivityTest {
	private static final String KNOWN = "5f2b8c1e-4a7d-4e19-9b3c-000000001005";

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** The page at url, as the web view's engine fetches it. */
	private static String page(String url) throws Exception {
		// Reads until read returns -1 (the > 0 test also stops on 0) and decodes the whole body as
		// UTF-8.
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void helpPageLoadsAndItsLinksPayShareChatLoadStartAndGoBack() throws Exception {
		Common.setGuid(RuntimeEnvironment.getApplication(), KNOWN);
		AppHost host = new AppHost().launch();
		NearServiceActivity main = host.runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab4).performClick();
		main.findViewById(R.id.my_page_to_setting).performClick();
		host.runUntil(com.ralvatix.ui.my.MySettingActivity.class, 5000).findViewById(R.id.rl_help).performClick();
		WebHelpActivity help = host.runUntil(WebHelpActivity.class, 5000);
		ViewGroup content = (ViewGroup) help.findViewById(android.R.id.content);
		// Depends on the layout: the WebView is the first child of the content view's first child.
		WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(help.getIntent().getStringExtra("url"), url);
		// Robolectric's WebView does not fetch pages, so the HTML is fetched here.
		String html = page(url);
		assertTrue(html.contains("老王"));
		List<String> links = new ArrayList<String>();
		// If there are fewer than six matches, a links.get below throws IndexOutOfBoundsException.
		Matcher href = Pattern.compile("href='([^']*)'").matcher(html);
		while (href.find()) {
			links.add(href.group(1));
		}
		WebViewClient client = shadowOf(web).getWebViewClient();

		// pay: the payment stand-in answers unpaid, which the page is told
		client.shouldOverrideUrlLoading(web, links.get(0));
		// Waits up to 200 turns for a javascript: URL. The page is told the result by a call whose
		// first argument is false.
		for (int i = 0; i < 200 && !shadowOf(web).getLastLoadedUrl().startsWith("javascript:"); i++) {
			host.run(50);
		}
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:APPpayback(false,"));

		// share: no WeChat here, so a plain text share of the invitation
		client.shouldOverrideUrlLoading(web, links.get(1));
		host.run(100);
		// The last intent that host.others holds is taken as the share.
		Intent share = host.others.get(host.others.size() - 1);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(App.getInstance().getUserInfo().getInvateCode()));

		// chat: opens the chat with the service account
		client.shouldOverrideUrlLoading(web, links.get(2));
		MyChatCopy chat = host.runUntil(MyChatCopy.class, 5000);
		assertEquals("5f2b8c1e-4a7d-4e19-9b3c-000000001008", chat.getIntent().getStringExtra("userId"));
		chat.finish();
		// After the chat or the started screen is finished, the help screen must be back on top
		// before the next link is tried.
		host.runUntil(WebHelpActivity.class, 5000);

		// start: opens the screen the link names
		client.shouldOverrideUrlLoading(web, links.get(3));
		host.runUntil(AboutUsActivity.class, 5000).finish();
		host.runUntil(WebHelpActivity.class, 5000);

		// load: the other help page, in this view
		client.shouldOverrideUrlLoading(web, links.get(4));
		// The load link keeps the same WebView and loads the URL with the memberdes value from
		// App.getDesString().
		assertEquals("http://mobile.score-service.example/help.html?memberdes=" + App.getInstance().getDesString(),
				shadowOf(web).getLastLoadedUrl());
		assertTrue(page(shadowOf(web).getLastLoadedUrl()).contains("老王"));

		// back: leaves the help page
		client.shouldOverrideUrlLoading(web, links.get(5));
		assertTrue(help.isFinishing());
	}
}
