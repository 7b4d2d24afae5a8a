package com.ralvatix.score.zone;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.custom.TopBackActivity;

/**
 * 个人资料(照片和视频认证由此进入)
 */
public class PersonSettingActivity extends TopBackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_setting);
		initTop("个人资料");
		((TextView) findViewById(R.id.ps_my_name)).setText(App.getInstance().getUserInfo().getUserName());
	}

	/**
	 * 照片墙上的一张照片或一段视频(check_type 2)，界面之间以extra "walls"传递
	 */
	public static class Wall implements Parcelable {
		public int id;
		public String path;
		public String image_path_thumbnail;
		public String video_image_path;
		public int good_num;
		public int bad_num;
		public int report_num;
		public int check_type;

		public static final Parcelable.Creator<Wall> CREATOR = new Parcelable.Creator<Wall>() {
			@Override
			public Wall createFromParcel(Parcel in) {
				Wall w = new Wall();
				w.id = in.readInt();
				w.path = in.readString();
				w.image_path_thumbnail = in.readString();
				w.video_image_path = in.readString();
				w.good_num = in.readInt();
				w.bad_num = in.readInt();
				w.report_num = in.readInt();
				w.check_type = in.readInt();
				return w;
			}

			@Override
			public Wall[] newArray(int size) {
				return new Wall[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeString(path);
			dest.writeString(image_path_thumbnail);
			dest.writeString(video_image_path);
			dest.writeInt(good_num);
			dest.writeInt(bad_num);
			dest.writeInt(report_num);
			dest.writeInt(check_type);
		}
	}
}
