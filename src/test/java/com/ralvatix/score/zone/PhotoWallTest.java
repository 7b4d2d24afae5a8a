package com.ralvatix.score.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import com.easemob.chat.EMChatManager;
import com.qd.recorder.FFmpegRecorderActivity;
import com.ralvatix.chat.App;
import com.ralvatix.chat.AppHost;
import com.ralvatix.chat.RegisterActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.ui.tools.CropImageActivity;

/** One's own photo and video wall. */
@RunWith(RobolectricTestRunner.class)
public class PhotoWallTest {
	/** 小芳, a technician with photos and a video on her wall. */
	private static final String TECH = "5f2b8c1e-4a7d-4e19-9b3c-000000001001";

	/** The device's media store: every picture picked in the gallery is the backend's placeholder picture. */
	public static class Gallery extends AppHost.Media {
		/**
		 * Answers every query with the same single row, whatever the URI or selection.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// MatrixCursor needs each row to have as many values as the projection has columns. A
			// caller asking for other than exactly one column gets an IllegalArgumentException
			// from addRow.
			MatrixCursor cursor = new MatrixCursor(projection);
			// The path is relative to the working directory the tests run in.
			cursor.addRow(new Object[] {new java.io.File("stubs/server/media/placeholder.png").getAbsolutePath()});
			return cursor;
		}
	}

	@After
	public void signOut() {
		EMChatManager.getInstance().logout();
	}

	/** The technician's personal settings, opened from the my page's certification row and its photo check. */
	public static PersonSettingActivity open(AppHost host, String technician) {
		// The member is set before launch, so the app starts signed in as that technician.
		Common.setGuid(RuntimeEnvironment.getApplication(), technician);
		NearServiceActivity main = host.launch().runUntil(NearServiceActivity.class, 20000);
		main.findViewById(R.id.main_tab4).performClick();
		main.findViewById(R.id.my_page_auth_arrow).performClick();
		host.runUntil(RegisterActivity.class, 5000).findViewById(R.id.auth_photo).performClick();
		return host.runUntil(PersonSettingActivity.class, 5000);
	}

	/** 小芳's wall, once the backend's photos are in. */
	private static PersonSettingActivity openWall(AppHost host) {
		PersonSettingActivity wall = open(host, TECH);
		GridView grid = (GridView) wall.findViewById(R.id.ps_wall);
		// Two cells means the add cell plus at least one picture from the backend. Waits at most
		// 100 rounds of 50 ms.
		for (int i = 0; i < 100 && grid.getCount() < 2; i++) {
			host.run(50);
		}
		return wall;
	}

	@Test
	public void personalSettingsShowTheMembersDataAndPlayItsVideo() {
		AppHost host = new AppHost();
		PersonSettingActivity person = open(host, TECH);
		assertEquals("小芳", text(person, R.id.ps_my_name));
		assertEquals("用心服务每一位客人", text(person, R.id.writed_shuo));
		assertEquals("足道养生馆", text(person, R.id.ps_in_which_shop));
		assertEquals("13800001001", text(person, R.id.ps_current_phone));
		assertEquals("老王", text(person, R.id.ps_link_man));

		// the video comes from the file store, then plays until its end
		person.findViewById(R.id.ps_video_parent).performClick();
		ShadowVideoView video = shadowOf((VideoView) person.findViewById(R.id.current_video));
		for (int i = 0; i < 100 && video.getVideoURIString() == null; i++) {
			host.run(50);
		}
		assertEquals(Uri.fromFile(new File(Common.getVideoPath(person, "video1001"))).toString(), video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(View.GONE, person.findViewById(R.id.ps_play_icon).getVisibility());
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, person.findViewById(R.id.ps_play_icon).getVisibility());

		person.findViewById(R.id.ps_current_phone).performClick();
		host.runUntil(AuthPhoneActivity.class, 5000);
	}

	private static PersonSettingActivity.Wall wall(GridView grid, int i) {
		return (PersonSettingActivity.Wall) grid.getAdapter().getItem(i);
	}

	/** Taps the grid's last cell and one of the add dialog's buttons. */
	private static void add(AppHost host, GridView grid, int button) {
		// The last cell is always the one that adds a picture.
		int last = grid.getCount() - 1;
		grid.performItemClick(grid.getChildAt(last), last, last);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	@Test
	public void theWallComesFromTheBackendAPickedAndCroppedPhotoIsUploadedAndCanBeDeletedAgain() {
		AppHost host = new AppHost();
		PersonSettingActivity person = openWall(host);
		GridView grid = (GridView) person.findViewById(R.id.ps_wall);
		// count includes the add cell.
		int count = grid.getCount();
		// her photos and her video, newest first, and the cell that adds one
		assertTrue(count >= 6);
		assertEquals(2, wall(grid, 0).check_type);

		// a video: the recorder ends without one, the wall stays as it is
		add(host, grid, R.id.btn_take_vedio);
		host.run(300);
		// shown records the activities started. The recorder returns no video, so no cell is
		// added.
		assertTrue(host.shown.contains(FFmpegRecorderActivity.class));
		assertEquals(count, grid.getCount());

		// a photo from the camera goes to the cropper
		add(host, grid, R.id.btn_take_photo_from_camera);
		host.run(100);
		// others holds intents meant for other apps; the newest is the camera's.
		Intent camera = host.others.get(host.others.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// With no result data, the picture is taken from the EXTRA_OUTPUT file, and that path is
		// what the cropper receives.
		shadowOf(person).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(output.getPath(), host.runUntil(CropImageActivity.class, 5000).getIntent().getStringExtra("path"));
		// Leaving the cropper without cropping uploads nothing.
		host.top().finish();
		host.runUntil(PersonSettingActivity.class, 5000);

		// a photo from the gallery: the cropper crops it, it is uploaded
		Robolectric.setupContentProvider(Gallery.class, "media");
		add(host, grid, R.id.btn_take_photo_from_photo);
		host.run(100);
		Intent pick = host.others.get(host.others.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(person).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		CropImageActivity crop = host.runUntil(CropImageActivity.class, 5000);
		// Lets the cropper load the picture before sure is tapped.
		host.run(200);
		crop.findViewById(R.id.crop_sure).performClick();
		host.runUntil(PersonSettingActivity.class, 5000);
		for (int i = 0; i < 100 && grid.getCount() == count; i++) {
			host.run(50);
		}
		assertEquals("上传成功，等待审核", ShadowToast.getTextOfLatestToast());
		assertEquals(count + 1, grid.getCount());
		PersonSettingActivity.Wall added = wall(grid, 0);
		assertTrue(added.path.endsWith("/" + added.id + ".png"));

		// the new photo in the pager: waiting for the check; deleted, the wall is as before
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ShowPicutreWallActivity show = host.runUntil(ShowPicutreWallActivity.class, 5000);
		// The grid now has count + 1 cells, one of them the add cell, so the pager holds count
		// pictures.
		assertEquals("1/" + (count), ((TextView) show.findViewById(R.id.show_big_wall_index)).getText().toString());
		assertEquals("审核状态：正在等待审核中...", ((TextView) show.findViewById(R.id.tv_show_msg)).getText().toString());
		show.findViewById(R.id.show_big_wall_del).performClick();
		Dialog sure = ShadowDialog.getLatestDialog();
		sure.findViewById(R.id.dialog_sure).performClick();
		// After the deletion one picture fewer, count - 1, with the pager still on the first.
		assertEquals("1/" + (count - 1), ((TextView) show.findViewById(R.id.show_big_wall_index)).getText().toString());
		show.findViewById(R.id.top_back).performClick();
		host.runUntil(PersonSettingActivity.class, 5000);
		assertEquals(count, grid.getCount());
		assertFalse(added.id == wall(grid, 0).id);
		// Lets the deletion reach the backend before the wall is reopened.
		host.run(500);
		person.finish();
		host.run(100);
		// opened again, the wall from the backend no longer has it
		person = openWall(host);
		assertEquals(count, ((GridView) person.findViewById(R.id.ps_wall)).getCount());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void aCheckedPhotoBecomesTheHeadPictureOneCheckedByTheSystemOnlyIsAskedFor() {
		AppHost host = new AppHost();
		PersonSettingActivity person = openWall(host);
		GridView grid = (GridView) person.findViewById(R.id.ps_wall);
		int two = 0, three = 0;
		// Skips the add cell. A picture whose id is missing leaves its position at 0.
		for (int i = 0; i < grid.getCount() - 1; i++) {
			two = wall(grid, i).id == 2 ? i : two;
			three = wall(grid, i).id == 3 ? i : three;
		}
		grid.performItemClick(grid.getChildAt(two), two, two);
		ShowPicutreWallActivity show = host.runUntil(ShowPicutreWallActivity.class, 5000);
		assertEquals("审核结果：可做为头像", text(show, R.id.tv_show_msg));
		Bitmap oldHead = App.getInstance().getMyHeadImage();
		show.findViewById(R.id.tv_set_head).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		for (int i = 0; i < 100 && !"头像设置成功".equals(ShadowToast.getTextOfLatestToast()); i++) {
			host.run(50);
		}
		// the app's own head is the new picture, scaled to 180 px wide
		assertNotSame(oldHead, App.getInstance().getMyHeadImage());
		assertEquals(180, App.getInstance().getMyHeadImage().getWidth());
		// the new head picture comes first, the page it was on gets the first one
		assertEquals("1/" + (grid.getCount() - 1), text(show, R.id.show_big_wall_index));
		assertEquals("此照片为您的当前头像", text(show, R.id.tv_show_msg));
		assertTrue(NearServiceActivity.getUserInfo(Common.getMemberString()).getHeadPath().endsWith("/2.png"));
		ViewPager pager = (ViewPager) show.findViewById(R.id.wall_pager);
		// the old head picture, last on the wall, is one that may become the head again
		pager.setCurrentItem(grid.getCount() - 2);
		assertEquals("12", text(show, R.id.tv_praise_up));
		assertEquals("审核结果：可做为头像", text(show, R.id.tv_show_msg));
		pager.setCurrentItem(three);
		assertEquals(View.VISIBLE, show.findViewById(R.id.tv_goto_set_head).getVisibility());
		show.findViewById(R.id.tv_goto_set_head).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		// Waits at most 100 rounds of 50 ms for the pager screen to close after the request.
		for (int i = 0; i < 100 && !show.isFinishing(); i++) {
			host.run(50);
		}
		assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
	}
}
