/*
 * Holds one comment's four strings and carries them through a Parcel, so a comment can travel in
 * an Intent or in saved state.
 */
package tw.com.garrazo.fff;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One comment of a post as the comment list shows it: the commenter's name and picture, the text
 * and the time-ago label.
 */
public class Comment implements Parcelable {
	public static final Creator<Comment> CREATOR = new Creator<Comment>() {
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};

	String name, pic, message, createdTime;

	public Comment() {
	}

	/**
	 * The strings are read in the order writeToParcel writes them: name, pic, message,
	 * createdTime. A change to that order must be made in both places, or the fields come back
	 * swapped.
	 */
	public Comment(Parcel in) {
		name = in.readString();
		pic = in.readString();
		message = in.readString();
		createdTime = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(pic);
		dest.writeString(message);
		dest.writeString(createdTime);
	}
}
