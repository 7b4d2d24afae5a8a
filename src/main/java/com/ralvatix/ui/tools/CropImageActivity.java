/*
 * Loads the image named by the launching Intent's "path" extra, shows it in a cropper locked to a
 * fixed aspect ratio, and hands the crop back as a PNG file. On confirm, the cropped bitmap is
 * written to crop.png in the cache directory and RESULT_OK is set with that file's path in the
 * "crop" extra. Cancel, or an IOException while writing, finishes without this activity setting
 * any result.
 */
package com.ralvatix.ui.tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.ralvatix.chat.hx.R;
import com.ralvatix.hx.chat.BaseActivity;
import com.edmodo.cropper.CropImageView;
import com.yixia.camera.demo.log.Logger;

public class CropImageActivity extends BaseActivity{

	private CropImageView cropView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		
		String path = getIntent().getStringExtra("path");
		cropView = (CropImageView) findViewById(R.id.corp_imageview);
		Logger.d("crop path "+path);
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// A missing or undecodable file makes decodeFile return null, so the screen closes with a
		// toast before any listener is attached.
		if(bitmap == null){
			finish();
			Toast.makeText(this, "图片已经不存在！", Toast.LENGTH_LONG).show();
			return;
		}
		cropView.setImageBitmap(bitmap);
		cropView.setFixedAspectRatio(true);
		findViewById(R.id.crop_cancel).setOnClickListener(clickListener);
		findViewById(R.id.crop_sure).setOnClickListener(clickListener);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.crop_sure:
				
				Intent data = new Intent();
				// The crop goes back as a file: a Bitmap inside the result Intent would pass the
				// binder's size limit.
				File crop = new File(getCacheDir(), "crop.png");
				try {
					OutputStream out = new FileOutputStream(crop);
					cropView.getCroppedImage().compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					data.putExtra("crop", crop.getPath());
					setResult(RESULT_OK, data);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
			// This runs for both buttons, so cancel and confirm end the screen alike.
			finish();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
