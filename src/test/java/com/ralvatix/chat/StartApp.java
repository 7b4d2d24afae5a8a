package com.ralvatix.chat;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.ralvatix.chat.hx.R;
import com.ralvatix.custom.NearServiceActivity;

/**
 * The README's start command (mvn -q test -Dtest=StartApp, not part of the normal test run):
 * starts the app on a new device, answers the registration screen with the name given by
 * -Dname, follows the app to its main screen, prints what that screen shows and saves it as
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Asserts nothing; it is run by hand for its printed output and its screenshot.
	 */
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost().launch();
		boolean answered = false;
		// The loop has no upper bound: if the main screen never comes, it keeps running.
		while (!(host.top() instanceof NearServiceActivity)) {
			host.run(200);
			Activity top = host.top();
			// The screen may stay on top while registration goes on, so the name is entered only
			// once.
			if (top instanceof RegInputNameActivity && !top.isFinishing() && !answered) {
				answered = true;
				top.findViewById(R.id.reg_input_parent).performClick();
				Dialog dialog = ShadowDialog.getLatestDialog();
				((TextView) dialog.findViewById(R.id.dialog_reg_name)).setText(System.getProperty("name", "新用户"));
				dialog.findViewById(R.id.dialog_reg_sure).performClick();
			}
		}
		Activity main = host.runUntil(NearServiceActivity.class, 30000);
		// Lets the main screen show its fetched data before its texts are printed.
		host.run(3000);
		System.out.println("screen: " + main.getClass().getSimpleName() + " \"" + ((TextView) main.findViewById(R.id.main_top_center_text)).getText() + "\"");
		printTexts(main.getWindow().getDecorView());
		View decor = main.getWindow().getDecorView();
		// The decor view has its laid-out size by now; NATIVE graphics mode makes draw give real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first. It skips a hidden view together with everything under it
	 * and prints only non-empty texts.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
