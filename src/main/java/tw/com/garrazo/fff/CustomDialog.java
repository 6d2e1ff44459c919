/*
 * Builds a dialog from a freshly inflated R.layout.dialog frame. create() fills or hides the
 * frame's title, puts the content view into the frame's content group, and sets the frame as the
 * dialog's content.
 */
package tw.com.garrazo.fff;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Dialog in the app's own frame (R.layout.dialog, R.style.Dialog): an optional title over the
 * given content view.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private View contentView;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setView(View view) {
			contentView = view;
			return this;
		}

		/**
		 * Each call inflates a new frame but adds the same contentView to it. Call this once per
		 * content view, because addView throws for a view that already has a parent.
		 */
		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog, null);
			TextView titleView = (TextView) layout.findViewById(R.id.title);
			// With no title the title view is GONE, so the content starts at the top of the frame.
			if (title != null)
				titleView.setText(title);
			else
				titleView.setVisibility(View.GONE);
			// Without a content view the dialog shows only the frame and its title.
			if (contentView != null)
				((ViewGroup) layout.findViewById(R.id.content)).addView(contentView);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
