/*
 * Supplies a list of Comment objects to an AdapterView, one row per comment. Each row shows the
 * commenter's name, the message and the creation time, plus a picture that ImageLoader loads from
 * comment.pic. The list is held by reference, so getCount reflects its current size.
 */
package tw.com.garrazo.fff;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CommentListAdapter extends BaseAdapter {
	private Activity context;
	private ArrayList<Comment> comments;
	public ImageLoader imageLoader;

	public CommentListAdapter(Activity context, ArrayList<Comment> comments, int imgSize) {
		this.context = context;
		this.comments = comments;

		imageLoader = new ImageLoader(context, imgSize);
		
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Reuses convertView when one is given and inflates the comment layout only for new rows;
		// every field is set on each call, so a reused row shows no stale data.
		if (convertView == null)
			vi = LayoutInflater.from(context).inflate(R.layout.comment, null);
		ImageView image = (ImageView) vi.findViewById(R.id.item_profile_pic);
		TextView commenter = (TextView) vi.findViewById(R.id.item_post_name);
		TextView message = (TextView) vi.findViewById(R.id.item_post_message);
		TextView ago = (TextView) vi.findViewById(R.id.item_post_ago);
		Comment comment = comments.get(position);
		commenter.setText(comment.name);
		message.setText(comment.message);
		ago.setText(comment.createdTime);
		imageLoader.DisplayImage(comment.pic, image);
		return vi;
	}

}
