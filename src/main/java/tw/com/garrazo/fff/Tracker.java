/*
 * Holds the category and action labels passed to GoogleAnalyticsTracker.trackEvent as
 * package-private constants, so callers in this package share one spelling for each label.
 */
package tw.com.garrazo.fff;

/**
 * A class to integrate the Tracker settings
 */
public class Tracker {
	
	/**
	 * the categories of tracker
	 */
	final static String  CATEGORY_HOME = "Home";
	final static String  CATEGORY_PREVIEW = "Preview";
	final static String  CATEGORY_COLLECTION = "Collection";
	final static String  CATEGORY_COLLECTION_PREVIEW = "CollectionPreview";
	/**
	 * SettingActivity reports all its events under this category.
	 */
	final static String  CATEGORY_SETTINGS= "Settings";
	
	/**
	 * the actions of tracker
	 */
	final static String  ACTION_ON_CLICK = "onClick";
	/**
	 * SettingActivity uses ACTION_ON_CLICK for taps and ACTION_ON_SLIDE for the slideshow seek
	 * bar.
	 */
	final static String  ACTION_ON_SLIDE = "onSlide";
	final static String  ACTION_ON_SINGLE_TAPE = "onSingleTape";
	final static String  ACTION_ON_KEY_DOWN = "onKeyDown";
	final static String  ACTION_ON_ITEM_CLICK = "onItemClick";
	final static String  ACTION_ON_ITEM_LONG_CLICK = "onItemLongClick";
	final static String  ACTION_ON_LONG_PRESS = "onLongPress";
	final static String  ACTION_SWIPE_RIGHT = "swipeRight";
	final static String  ACTION_SWIPE_LEFT = "swipeLeft";
	final static String  ACTION_ON_ROTATE = "onRotate";
	final static String  ACTION_ON_PLAY = "onPlay";
}
