/*
 * Supplies a list view of saved posts, one history_item row per post. Each row shows the post's
 * picture, loaded by an ImageLoader given the requested size and the default_history drawable, and
 * shows a play icon over video posts.
 */
package tw.com.garrazo.fff;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<Post> posts;
    /**
     * The field is static, so each new adapter replaces the inflater used by every instance.
     */
    private static LayoutInflater inflater = null;
    ImageLoader imageLoader;

    public HistoryAdapter(Activity a, ArrayList<Post> posts, int imgSize) {
        activity = a;
        this.posts = posts;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext(), imgSize, R.drawable.default_history);
    }

    public int getCount() {
        return this.posts.size();
    }

    /**
     * Returns the position itself, not the Post.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        Post post = posts.get(position);
        // Recycled rows are reused as they are. Both the image and the play icon are set on every
        // call, so nothing from an earlier post carries over.
        if (convertView == null)
            vi = inflater.inflate(R.layout.history_item, null);

        ImageView image = (ImageView) vi.findViewById(R.id.image);

        imageLoader.DisplayImage(posts.get(position).pictureLink, image);

        final ImageView playIcon = (ImageView) vi.findViewById(R.id.playIcon);

        if (post.type == Post.TYPE_VIDEO_YOUTUBE || post.type == Post.TYPE_VIDEO_FACEBOOK) {
            playIcon.setVisibility(View.VISIBLE);
        } else {
            playIcon.setVisibility(View.GONE);
        }

        return vi;
    }
}
