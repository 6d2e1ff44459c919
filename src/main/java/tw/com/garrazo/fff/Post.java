/*
 * Holds a post's fields and carries them between components as a Parcelable, for example in the
 * "post" extra that DownloadService reads. writeToParcel and the Parcel constructor must list the
 * fields in the same order and with the same types, because a parcel is read back by position. A
 * field added to one must be added to the other at the same place. type holds one of the TYPE_
 * values, or 0 when none was set.
 */
package tw.com.garrazo.fff;

import android.os.Parcel;
import android.os.Parcelable;

public class Post implements Parcelable {
	public static final Creator<Post> CREATOR = new Creator<Post>() {
		public Post createFromParcel(Parcel in) {
			return new Post(in);
		}

		public Post[] newArray(int size) {
			return new Post[size];
		}
	};

	static int TYPE_VIDEO_YOUTUBE = 1;
	static int TYPE_VIDEO_FACEBOOK = 2;
	static int TYPE_ALBUM = 3;

	String postId, pictureLink, link, fromName, message, story, caption, createdTime, description, albumId, videoTitle, posterPic, videoId, fromId, source;
	int picCommentCount, position, type;

	public Post() {
	}

	public Post(Parcel in) {
		postId = in.readString();
		pictureLink = in.readString();
		link = in.readString();
		fromName = in.readString();
		message = in.readString();
		story = in.readString();
		caption = in.readString();
		createdTime = in.readString();
		description = in.readString();
		albumId = in.readString();
		videoTitle = in.readString();
		posterPic = in.readString();
		picCommentCount = in.readInt();
		videoId = in.readString();
		fromId = in.readString();
		source = in.readString();
		position = in.readInt();
		type = in.readInt();
	}

	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(postId);
		dest.writeString(pictureLink);
		dest.writeString(link);
		dest.writeString(fromName);
		dest.writeString(message);
		dest.writeString(story);
		dest.writeString(caption);
		dest.writeString(createdTime);
		dest.writeString(description);
		dest.writeString(albumId);
		dest.writeString(videoTitle);
		dest.writeString(posterPic);
		dest.writeInt(picCommentCount);
		dest.writeString(videoId);
		dest.writeString(fromId);
		dest.writeString(source);
		dest.writeInt(position);
		dest.writeInt(type);
	}
}
