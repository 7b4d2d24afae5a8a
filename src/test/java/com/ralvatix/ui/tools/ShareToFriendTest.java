/*
 * Signs in as the customer and has the technician's peer send a greeting, so the conversation
 * exists. It then shares text and a PNG into that conversation as another app would, and reads
 * what the peer receives. Finally the peer sends the uploaded file back, and the chat screen must
 * show images for both the sent and the received picture.
 */
package com.ralvatix.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.easemob.chat.EMChatManager;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.Peer;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.hx.chat.MyChatCopy;

/** A text or an image shared into a chat, where the chat shows the picture. */
@RunWith(RobolectricTestRunner.class)
public class ShareToFriendTest {
	static final String CUSTOMER = "5f2b8c1e-4a7d-4e19-9b3c-000000001005";
	static final String TECH = "5f2b8c1e-4a7d-4e19-9b3c-000000001004";

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** Another app shares: the system picks this app's screen for ACTION_SEND of that type. */
	static ShareToFriend share(AppHost host, NearServiceActivity main, Intent send) {
		send.setAction(Intent.ACTION_SEND);
		// Clearing the component lets resolveActivity match by action and type. If nothing matches
		// it returns null, and reading activityInfo then throws NullPointerException.
		send.setComponent(null);
		send.setClassName(main, main.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		main.startActivity(send);
		return host.runUntil(ShareToFriend.class, 5000);
	}

	@Test
	public void sharedTextAndImageGoToTheChosenConversation() throws Exception {
		Common.setGuid(RuntimeEnvironment.getApplication(), CUSTOMER);
		AppHost host = new AppHost();
		Peer tech = new Peer(TECH);
		NearServiceActivity main = host.launch().runUntil(NearServiceActivity.class, 20000);
		tech.send(CUSTOMER, "{\"text\":\"你好\",\"attrs\":{\"chat_name\":\"莉莉\"}}");
		ListView messages = (ListView) main.findViewById(R.id.main_msg_list);
		for (int i = 0; i < 100 && messages.getAdapter().getCount() == 0; i++) {
			host.run(50);
		}
		host.run(300);

		ShareToFriend share = share(host, main, new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "这家店不错"));
		ListView list = (ListView) share.findViewById(R.id.share_chat_list);
		// The share list's first row shows the name from the greeting's chat_name attribute.
		assertEquals("莉莉", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.jishi_item_name)).getText().toString());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
		// next(CUSTOMER) reads the next message the peer got from the customer. Its chat_name
		// attribute is the customer's own name, not the one the peer sent.
		JSONObject text = tech.next(CUSTOMER);
		assertEquals("这家店不错", text.getString("text"));
		assertEquals("老王", text.getJSONObject("attrs").getString("chat_name"));
		host.run(200);

		File photo = new File(Environment.getExternalStorageDirectory(), "shop.png");
		// Files.copy throws FileAlreadyExistsException if shop.png is already in external storage.
		Files.copy(new File("stubs/server/media/placeholder.png").toPath(), photo.toPath());
		share = share(host, main, new Intent().setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
		list = (ListView) share.findViewById(R.id.share_chat_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		JSONObject image = tech.next(CUSTOMER);
		assertEquals("IMAGE", image.getString("type"));
		// uploaded to the file store first
		assertTrue(image.getString("file").length() > 0);

		// 莉莉 sends it back: the chat shows the picture sent from this device's file, and the one received from the file store
		tech.send(CUSTOMER, "{\"type\":\"IMAGE\",\"file\":\"" + image.getString("file") + "\"}");
		// The four messages are the greeting, the shared text, the shared image and the image sent
		// back.
		for (int i = 0; i < 100 && EMChatManager.getInstance().getConversation(TECH).getMsgCount() < 4; i++) {
			host.run(50);
		}
		host.run(300);
		// The first row of the main message list opens the conversation with the peer.
		messages.performItemClick(messages.getAdapter().getView(0, null, messages), 0, 0);
		ListView chat = (ListView) host.runUntil(MyChatCopy.class, 5000).findViewById(R.id.list);
		int count = chat.getAdapter().getCount();
		// The last two rows are the sent and the received image, and both row layouts carry
		// iv_sendPicture. Their drawables load later, so the loop below waits for both.
		ImageView sent = (ImageView) chat.getAdapter().getView(count - 2, null, chat).findViewById(R.id.iv_sendPicture);
		ImageView received = (ImageView) chat.getAdapter().getView(count - 1, null, chat).findViewById(R.id.iv_sendPicture);
		for (int i = 0; i < 100 && (sent.getDrawable() == null || received.getDrawable() == null); i++) {
			host.run(50);
		}
		assertNotNull(sent.getDrawable());
		assertNotNull(received.getDrawable());
	}
}
