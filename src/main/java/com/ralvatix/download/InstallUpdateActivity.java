/*
 * Reopens the package installer for the APK path in the file_path extra when that file still
 * exists, then closes itself.
 */
package com.ralvatix.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class InstallUpdateActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String savePath = this.getIntent().getStringExtra("file_path");
        // With no path extra the activity is not finished here.
        if (savePath != null) {
            File apkfile = new File(savePath);
            if (apkfile.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + apkfile.getPath()), "application/vnd.android.package-archive");
                startActivity(intent);
            }
            this.finish();
        }
    }

}
