/*
 * Shows the saved collection as a grid of locally stored images read through CollectionDbAdapter.
 * Tapping an item opens CollectionPreviewActivity at that item, and the slideshow button opens it
 * in slideshow mode. An edit mode lets the user delete several items at once. Edit mode is shared
 * state: the isEditMode flag plus deleteMap of selected postIds. The click handlers set both and
 * swap the title bar for the delete bar, and the nested CollectionAdapter reads both on every bind
 * to show checkboxes and enable the delete button. Deleting removes each selected row and its
 * image file, and removes the poster's profile icon once no row uses it, then requeries the grid.
 */
package tw.com.garrazo.fff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class CollectionActivity extends Activity {
	/**
	 * Opened in onCreate and closed in onDestroy; its data methods reopen the database themselves
	 * if it has been closed in between.
	 */
	private CollectionDbAdapter dbAdapter;
	/**
	 * Cursor over every saved row, newest saved first, that backs the grid; it is replaced in
	 * onResume and after a delete, and changeCursor closes the one it replaces.
	 */
	private Cursor cursor;
	private GridView collectionGrid;
	private CollectionAdapter collectionAdapter;
	private Button deleteBtn, cancelBtn;
	private ImageButton manageBtn;
	private ImageButton selectAllBtn;
	private ImageButton slideshowBtn;
	private RelativeLayout title;
	private ImageButton backHomeBtn;
	private LinearLayout btns;
	private TextView deleteTitle;
	private LinearLayout editBtns;
	/**
	 * True while the selection checkboxes and the delete bar are shown; read by the item click
	 * handler and by CollectionAdapter whenever it binds a row.
	 */
	private boolean isEditMode = false;
	private Handler handler;
	/**
	 * Rows selected for deletion, keyed by postId with the row position as value; selecting the
	 * same row twice keeps one entry, and the delete button is enabled only while this map is
	 * non-empty.
	 */
	private Map<String, Integer> deleteMap = new HashMap<String, Integer>();
	private GoogleAnalyticsTracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection);
		dbAdapter = new CollectionDbAdapter(this);
		dbAdapter.open();
		cursor = dbAdapter.getAllStories();
		// initView builds the adapter from cursor, so the query above must come first.
		initView();
		// start session
		tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-00000000-1", this);
        // track the CollectionActivity page view
        tracker.trackPageView(getClass().getName());
	}
	
	private void initView() {
		collectionGrid = (GridView) findViewById(R.id.collectionGrid);
		collectionAdapter = new CollectionAdapter(this, cursor, true);
		collectionGrid.setAdapter(collectionAdapter);
		collectionGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Taps open the preview only outside edit mode; in edit mode, selection goes
				// through the row checkboxes instead.
				if (!isEditMode) {
					Intent intent = new Intent(CollectionActivity.this,
							CollectionPreviewActivity.class);
					// The grid position is passed as startIndex; it indexes the rows in the
					// cursor's timeSaved-descending order.
					intent.putExtra("startIndex", pos);
					startActivity(intent);
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION, // category
							Tracker.ACTION_ON_ITEM_CLICK, // action
							"View photo", // label
							pos); // value	
				}
			}
		});
		collectionGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press enters edit mode and preselects the pressed item.
				isEditMode = true;
				title.setVisibility(RelativeLayout.GONE);
				btns.setVisibility(LinearLayout.GONE);
				deleteTitle.setVisibility(TextView.VISIBLE);
				editBtns.setVisibility(LinearLayout.VISIBLE);
				// A separate cursor is queried and closed here, so the adapter's cursor is not
				// moved to read the postId.
				Cursor c = dbAdapter.getAllStories();
				if (c.moveToPosition(position)) {
					String postId = c.getString(c.getColumnIndex(DbConstants.POST_ID));
					deleteMap.put(postId, position);
				}
				c.close();
				collectionAdapter.notifyDataSetChanged();
				tracker.trackEvent(Tracker.CATEGORY_COLLECTION,	// category
						Tracker.ACTION_ON_ITEM_LONG_CLICK,	// action
						"Long click to edit", 	// label
						position);	// value
				return false;
			}
		});

		title = (RelativeLayout) findViewById(R.id.title);
		backHomeBtn = (ImageButton) findViewById(R.id.backHomeBtn);
		backHomeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();		
			}
		});
		btns = (LinearLayout) findViewById(R.id.btns);
		deleteTitle = (TextView) findViewById(R.id.deleteTitle);
		editBtns = (LinearLayout) findViewById(R.id.editBtns);
		selectAllBtn = (ImageButton) findViewById(R.id.selectAllBtn);
		selectAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the selection: when every row is already selected it clears, otherwise
				// it selects all. Example: 5 rows with 2 selected gives 5 != 2, so all 5 postIds
				// are added; a second press sees 5 == 5 and clears them.
				int count = cursor.getCount();
				int size = deleteMap.size();
				if (count == size) {
					deleteMap.clear();
					// Track deselect all event
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION,  // Category
							Tracker.ACTION_ON_CLICK,  // Action
							"Deselect all", // Label
							count);	// Value
				} else {
					// Re-adding postIds that are already selected leaves one entry each; the
					// stored value is the row index in timeSaved order.
					Cursor c = dbAdapter.getAllStories();
					if (c.moveToFirst()) {
						do {
							String postId = c.getString(c.getColumnIndex(DbConstants.POST_ID));
							deleteMap.put(postId, c.getPosition());
						} while (c.moveToNext());
					}
					c.close();
					// Track select all event
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION,  // Category
							Tracker.ACTION_ON_CLICK,  // Action
							"Select all", // Label
							count);	// Value
				}
				// Rebinding refreshes every checkbox and the delete button's enabled state from
				// deleteMap.
				collectionAdapter.notifyDataSetChanged();
			}
		});
		deleteBtn = (Button) findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is deleted until the user confirms in this dialog; cancelling keeps edit
				// mode and the current selection.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CollectionActivity.this);
				builder.setTitle(R.string.delete);

				builder.setMessage(R.string.deleteFunsConfirm);
				builder.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// size is taken before the loop and sent as the value of every
								// per-item delete event.
								int size = deleteMap.size();
								for (Entry<String, Integer> entry : deleteMap.entrySet()) {
									String key = entry.getKey();
									// The row is looked up before removal so its fromId can still
									// be read for the profile icon cleanup; a postId no longer in
									// the table skips all deletion steps.
									Cursor c = dbAdapter.getStory(key);
									if (c.moveToFirst()) {
										boolean result = dbAdapter.removeStory(key);
										if (result) {
											File sd = Environment.getExternalStorageDirectory();
											String path = sd.getPath() + "/fff/funs";
											// Each saved image file is named by postId under
											// fff/funs on external storage. Profile icons sit in
											// fff/profiles, named by fromId.
											File pathFile = new File(path + "/" + key);
											pathFile.delete();
											// Track deleteing one of collections
											tracker.trackEvent(Tracker.CATEGORY_COLLECTION,  // Category
													Tracker.ACTION_ON_CLICK,  // Action
													"Delete "+key, // Label
													size);	// Value
											// fromId comes from the row fetched before removal;
											// rows still sharing it are then counted against the
											// updated table.
											String fromId = c.getString(c.getColumnIndex(DbConstants.FROM_ID));
											Cursor c2 = dbAdapter.getStoriesByFromId(fromId);
											int count = c2.getCount();
											c2.close();
											// The story is already removed, so no rows left means no story uses this profile icon
											if (count == 0) {
												File profileIconFile = new File(sd.getPath() + "/fff/profiles/" + fromId);
												profileIconFile.delete();
											}
										}
									}
									c.close();
								}
								// Leaves edit mode and requeries so the grid shows only the
								// remaining rows; changeCursor closes the cursor it replaces.
								isEditMode = false;
								title.setVisibility(RelativeLayout.VISIBLE);
								btns.setVisibility(LinearLayout.VISIBLE);
								deleteTitle.setVisibility(TextView.GONE);
								editBtns.setVisibility(LinearLayout.GONE);
								deleteMap.clear();
								cursor = dbAdapter.getAllStories();
								collectionAdapter.changeCursor(cursor);
								collectionAdapter.notifyDataSetChanged();

								dialog.dismiss();
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Track cancel delete event.
								tracker.trackEvent(Tracker.CATEGORY_COLLECTION,  // Category
										Tracker.ACTION_ON_CLICK,  // Action
										"Cancel seletion", // Label
										0);	// Value
								dialog.dismiss();
							}
						});

				builder.create().show();
			}
		});
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves edit mode without deleting; clearing deleteMap before the notify makes
				// rebinding uncheck every box and disable the delete button.
				isEditMode = false;
				title.setVisibility(RelativeLayout.VISIBLE);
				btns.setVisibility(LinearLayout.VISIBLE);
				deleteTitle.setVisibility(TextView.GONE);
				editBtns.setVisibility(LinearLayout.GONE);
				deleteMap.clear();
				collectionAdapter.notifyDataSetChanged();
				tracker.trackEvent(Tracker.CATEGORY_COLLECTION,  // Category
						Tracker.ACTION_ON_CLICK,  // Action
						"Cancel edit mode", // Label
						0);	// Value
			}
		});

		manageBtn = (ImageButton) findViewById(R.id.manageBtn);
		manageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Edit mode starts only when at least one row is saved, and unlike a long press it
				// preselects nothing.
				if (cursor.getCount() > 0) {
					isEditMode = true;
					title.setVisibility(RelativeLayout.GONE);
					btns.setVisibility(LinearLayout.GONE);
					deleteTitle.setVisibility(TextView.VISIBLE);
					editBtns.setVisibility(LinearLayout.VISIBLE);
					collectionAdapter.notifyDataSetChanged();
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION,  // Category
							Tracker.ACTION_ON_CLICK,  // Action
							"Enable edit mode", // Label
							0);	// Value
				}
	        }
		});
		slideshowBtn = (ImageButton) findViewById(R.id.slideshowBtn);
		slideshowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The slideshow always starts at index 0, the most recently saved row, and only
				// when the collection is not empty.
				int size = cursor.getCount();
				if (size > 0) {
					Intent intent = new Intent(CollectionActivity.this,
							CollectionPreviewActivity.class);
					intent.putExtra("startIndex", 0);
					intent.putExtra("isSlideShow", true);
					startActivity(intent);
					// Track starting slide show mode
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION,  // Category
							Tracker.ACTION_ON_CLICK,  // Action
							"Start slideshow", // Label
							size);	// Value
				}
			}
		});
		// Set number of columns from screen width
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width in dp is pixels divided by density/160, and each column gets 80 dp, truncated.
		// Example: 720 px at 320 dpi gives 360 dp and 4 columns.
		float dpWidth = dm.widthPixels / (dm.densityDpi / 160f);
		int cols = (int) (dpWidth / 80f);
		collectionGrid.setNumColumns(cols);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Requeries each time the activity comes to the foreground so the grid matches the current
		// table.
		cursor = dbAdapter.getAllStories();
		collectionAdapter.changeCursor(cursor);
		collectionAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Clear the image cache when stopped
		collectionAdapter.imageLoader.clearCache();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop session
		tracker.stopSession();
		
		// The cursor is closed before the database it reads from, and each reference is nulled
		// after its close.
		if (cursor != null)
			cursor.close();
		cursor = null;		
		if (dbAdapter != null)
			dbAdapter.close();
		dbAdapter = null;
		
		collectionAdapter.imageLoader.clearCache();
		collectionAdapter.imageLoader = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes the column count for the new screen width with the same 80 dp rule as
		// initView.
		super.onConfigurationChanged(newConfig);
		// Set number of columns from screen width
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float dpWidth = dm.widthPixels / (dm.densityDpi / 160f);
		int cols = (int) (dpWidth / 80f);
		collectionGrid.setNumColumns(cols);
	}
	
	/**
	 * Inflates collection_item views and binds each saved row to three things: its image file in
	 * fff/funs named by postId, a video badge, and, in edit mode, a delete checkbox backed by
	 * deleteMap.
	 */
	class CollectionAdapter extends CursorAdapter {
		Context context;
		ImageLoader imageLoader;
		
		public CollectionAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, true);
			this.context = context;
			// Create an image loader
			imageLoader = new ImageLoader(context, 74, R.drawable.default_history);
		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
			String videoLink = cursor.getString(cursor.getColumnIndex(DbConstants.LINK));
			String videoSource = cursor.getString(cursor.getColumnIndex(DbConstants.SOURCE));
			String videoId = cursor.getString(cursor.getColumnIndex(DbConstants.VIDEOID));
			final String postId = cursor.getString(cursor.getColumnIndex(DbConstants.POST_ID));
			
			File sd = Environment.getExternalStorageDirectory();
			String dir = sd.getPath() + "/fff/funs";
			String fileName = dir + "/" + postId;
			ImageView videoImg = (ImageView) view.findViewById(R.id.videoImg);
			// The badge shows when the link has a videoId and a YouTube address, or when source
			// contains fbcdn; both branches set visibility because reused views keep their last
			// state.
			if (videoLink != null && videoId != null && (videoLink.contains("youtube") || 
					videoLink.contains("youtu.be") || videoLink.startsWith("http://www.youtube.com/v/"))) {
				videoImg.setVisibility(RelativeLayout.VISIBLE);
			} else {
				if (videoSource != null && videoSource.contains("fbcdn")) {
					videoImg.setVisibility(RelativeLayout.VISIBLE);
				} else {
					videoImg.setVisibility(RelativeLayout.GONE);
				}
			}			
			
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
			// Views are reused, so the checked state is set from deleteMap on every bind instead
			// of being left over from the row the view showed before.
			if (isEditMode) {
				if (deleteMap.get(postId) != null) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
				checkBox.setVisibility(CheckBox.VISIBLE);
			} else {
				checkBox.setVisibility(CheckBox.GONE);
				checkBox.setChecked(false);
				
			}
			// Runs for each bound row, keeping the delete button enabled exactly while something
			// is selected.
			deleteBtn.setEnabled(deleteMap.size() > 0);
			// The listener is replaced on every bind, so a click adds or removes the postId of the
			// row currently shown in this view.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkBox.isChecked()) {
						deleteMap.put(postId, cursor.getPosition());
					} else {
						deleteMap.remove(postId);						
					}
					deleteBtn.setEnabled(deleteMap.size() > 0);
				}
			});
			
			ImageView image = (ImageView) view.findViewById(R.id.image);
			// Uri.fromFile turns the local path into a file URI string for the loader.
			imageLoader.DisplayImage(Uri.fromFile(new File(fileName)).toString(), image);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Applies the same badge and checkbox visibility rules as bindView to a new view;
			// CursorAdapter binds each view right after creating it, so bindView sets the checked
			// state.
			String videoLink = cursor.getString(cursor.getColumnIndex(DbConstants.LINK));
			String videoSource = cursor.getString(cursor.getColumnIndex(DbConstants.SOURCE));
			String videoId = cursor.getString(cursor.getColumnIndex(DbConstants.VIDEOID));
			final String postId = cursor.getString(cursor.getColumnIndex(DbConstants.POST_ID));
			
			File sd = Environment.getExternalStorageDirectory();
			String dir = sd.getPath() + "/fff/funs";
			String fileName = dir + "/" + postId;
			View view = LayoutInflater.from(context).inflate(
					R.layout.collection_item, null);
			ImageView videoImg = (ImageView) view.findViewById(R.id.videoImg);
			if (videoLink != null && videoId != null && (videoLink.contains("youtube") || 
					videoLink.contains("youtu.be") || videoLink.startsWith("http://www.youtube.com/v/"))) {
				videoImg.setVisibility(RelativeLayout.VISIBLE);
			} else {
				if (videoSource != null && videoSource.contains("fbcdn")) {
					videoImg.setVisibility(RelativeLayout.VISIBLE);
				} else {
					videoImg.setVisibility(RelativeLayout.GONE);
				}
			}			
			
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
			if (isEditMode) {
				checkBox.setVisibility(CheckBox.VISIBLE);
			} else {
				checkBox.setVisibility(CheckBox.GONE);
				checkBox.setChecked(false);
			}
			
			ImageView image = (ImageView) view.findViewById(R.id.image);
			imageLoader.DisplayImage(Uri.fromFile(new File(fileName)).toString(), image);
			
			return view;
		}

		
	}

}
