/*
 * Shared constants: the content URI that the widget's grid factory queries for per-day thumbnails,
 * the cursor column names it reads, and the extra keys put on click intents.
 */
package kr.co.cyroza.gallery.droid.widget.transparent;

import android.net.Uri;

public class KEYS {

	public final static String authorities = "kr.co.cyroza.gallery.droid.provider.calendar";
	public final static Uri CONTENT_URI = Uri.parse("content://" + authorities);

	public final static String MEDIA_PATH = "media_path";
	public static final String TAB_PATH = "tab_path";
	public static final String KEY_TITLE = "key_title";
	public static final String OPEN_WIDGET = "kr.co.cyroza.gallery.droid.widget";

	public static final String BITMAP = "bitmap";
	public static final String DATE_TAKEN = "date_Taken";
	public static final String DAY = "day";

}
