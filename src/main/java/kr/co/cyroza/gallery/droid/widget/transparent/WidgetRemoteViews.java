/*
 * Supplies the widget's 42 calendar cells through a RemoteViewsService. The factory reads YEAR and
 * MONTH from the adapter intent once. On each onDataSetChanged it rebuilds the cell array for that
 * month and loads per-day thumbnails from the calendar content provider into a map keyed by a
 * yyyy/MM/dd string. getViewAt joins cell and map by formatting the cell's date the same way,
 * showing a color thumbnail for days in the month and a grayscale copy for padding days.
 * onDataSetChanged must run before getViewAt or getItemId, since both index mCells.
 */
package kr.co.cyroza.gallery.droid.widget.transparent;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class WidgetRemoteViews extends RemoteViewsService {
	String TAG = "WidgetRemoteViews";

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// The extras on this intent decide which month the new factory shows.
		return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
	}

	/**
	 * A decoded thumbnail plus its date-taken millis; the millis become the fill-in extras when
	 * the cell is tapped.
	 */
	class Item {
		public Item(Bitmap bitmap, long dateTaken) {
			this.bitmap = bitmap;
			this.dateTaken = dateTaken;
		}

		public Bitmap bitmap;
		public long dateTaken;
	}

	class StackRemoteViewsFactory implements RemoteViewsFactory {

		private Context mContext;
		private CalendarCell[] mCells;

		/**
		 * Key format for map. It must match the strings in the provider's DAY column, or no
		 * thumbnail is found.
		 */
		private SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
		private DateFormat dateFormat = DateFormat.getDateInstance();

		/**
		 * -1 means no month was supplied, in which case getCalendar uses the current month.
		 */
		private int year = -1, month = -1;

		public StackRemoteViewsFactory(Context context, Intent intent) {
			mContext = context;
			year = intent.getIntExtra(WidgetProvider.YEAR, -1);
			month = intent.getIntExtra(WidgetProvider.MONTH, -1);
		}

		@Override
		public void onCreate() {

		}

		@Override
		public void onDestroy() {
			mCells = null;
		}

		@Override
		public int getCount() {
			// Six rows of seven. getCalendar always fills exactly this many: at most 7 leading
			// cells plus 31 days makes 38, so the trailing count is never negative.
			return 42;
		}

		/**
		 * Refilled by loadDATA on each data change and read by getViewAt.
		 */
		public HashMap<String, Item> map = new HashMap<String, Item>();

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.widget_image);

			CalendarCell cell = mCells[position];

			rv.setTextViewText(R.id.day, cell.mDay + "");

			if (cell.mInThisMonth)
				rv.setTextColor(R.id.day, Color.WHITE);
			else
				rv.setTextColor(R.id.day, Color.GRAY);

			// cell.mDate is local midnight, so formatting it in the default time zone yields that
			// cell's own day key.
			String strDate = sf.format(new Date(cell.mDate));
			if (map != null && map.size() > 0 && map.containsKey(strDate)) {

				if (cell.mInThisMonth)
					rv.setImageViewBitmap(R.id.widget_item,
							map.get(strDate).bitmap);
				else
					rv.setImageViewBitmap(R.id.widget_item, converterGrayBitmap(map
							.get(strDate).bitmap));

				Intent intent = new Intent();
				intent.putExtra(KEYS.MEDIA_PATH, map.get(strDate).dateTaken);
				intent.putExtra(KEYS.KEY_TITLE, dateFormat.format(new Date(
						map.get(strDate).dateTaken)));
				// Merged into the template PendingIntent from WidgetProvider.buildLayout. Cells
				// without media get no fill-in intent.
				rv.setOnClickFillInIntent(R.id.widget_item, intent);

			} else {
				rv.setImageViewResource(R.id.widget_item,
						R.drawable.empty);
			}

			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.widget_init);
			return rv;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			// Midnight millis differ for each of the 42 consecutive days, so they work as item
			// ids.
			CalendarCell cell = mCells[position];
			return cell.mDate;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public void onDataSetChanged() {
			getCalendar();
			loadDATA();
		}

		private void loadDATA() {
			// Cleared first so that thumbnails from an earlier load do not linger when fewer rows
			// come back.
			map.clear();
			Cursor c = null;
			try {
				// The grid's first and last midnight millis are the only query arguments. The
				// selection is null, so how they bound the rows is up to the provider.
				String[] selectionArgs = new String[] {
						Long.toString(mCells[0].mDate),
						Long.toString(mCells[mCells.length - 1].mDate) };
				ContentResolver cr = WidgetRemoteViews.this.getContentResolver();
				c = cr.query(KEYS.CONTENT_URI, null, null, selectionArgs, null);
				if (c != null) {
					while (c.moveToNext()) {
						byte[] bytes = c.getBlob(c
								.getColumnIndex(KEYS.BITMAP));
						Bitmap bit = BitmapFactory.decodeByteArray(bytes, 0,
								bytes.length);
						map.put(c.getString(c.getColumnIndex(KEYS.DAY)),
								new Item(bit, c.getLong(c
										.getColumnIndex(KEYS.DATE_TAKEN))));
					}
				}
			} catch (Exception e) {
				// Any failure, such as a missing column or a null blob, is printed, and map keeps
				// the rows read so far.
				e.printStackTrace();
			} finally {
				if (c != null)
					c.close();
			}
		}

		/**
		 * 비트맵 Gray 이미지로 변환
		 */
		private Bitmap converterGrayBitmap(Bitmap bitmap) {
			// Saturation 0 makes the filter draw each pixel as gray. RGB_565 has no alpha, so the
			// new bitmap starts black, and transparent source pixels come out black.
			Bitmap bmpGrayscale = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bmpGrayscale);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
			c.drawBitmap(bitmap, 0, 0, paint);
			return bmpGrayscale;
		}

		/**
		 * Builds Sunday-first rows. DAY_OF_WEEK runs from 1 (Sunday) to 7, and a Sunday start
		 * becomes 8 so that a full week of the previous month leads. The leading count is
		 * firstWeekday - 1; a month starting on Wednesday (4) gets 3 cells, lastMonthLastDay-2
		 * through lastMonthLastDay.
		 */
		private void getCalendar() {
			mCells = null;

			Calendar calendar = Calendar.getInstance();
			if (year != -1 && month != -1)
				calendar.set(year, month, 1);
			else
				calendar.set(Calendar.DAY_OF_MONTH, 1);

			Calendar tmpcal = Calendar.getInstance();
			tmpcal.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), 1);

			ArrayList<CalendarCell> list = new ArrayList<CalendarCell>();
			// weekday of the month's first day
			int firstWeekday = calendar.get(Calendar.DAY_OF_WEEK);
			int thisMonthLastDay = 0;

			if (firstWeekday == Calendar.SUNDAY)
				firstWeekday += 7;

			thisMonthLastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

			// Calendar.add keeps the month right even when the day is clamped, so tmpcal moves
			// through previous, current and next month even though getTimeInMillis leaves its day
			// changed.
			tmpcal.add(Calendar.MONTH, -1);
			int lastMonthLastDay = tmpcal
					.getActualMaximum(Calendar.DAY_OF_MONTH);

			// 일 ~ 토까지 이전 날짜
			for (int i = lastMonthLastDay - (firstWeekday - 2); i <= lastMonthLastDay; i++) {
				list.add(CalendarCell.newInstance(i, false,
						getTimeInMillis(tmpcal, i)));
			}

			tmpcal.add(Calendar.MONTH, 1);

			for (int i = 1; i <= thisMonthLastDay; i++) {
				list.add(CalendarCell.newInstance(i, true, getTimeInMillis(
						tmpcal, i)));
			}

			// The rest of the 42 slots get next-month days; a 28-day month starting on Monday gets
			// 42 - 29 = 13.
			int tsize = 42 - list.size();
			tmpcal.add(Calendar.MONTH, 1);
			// 일 ~ 토까지 다음 날짜
			for (int i = 1; i <= tsize; i++) {
				list.add(CalendarCell.newInstance(i, false,
						getTimeInMillis(tmpcal, i)));
			}
			mCells = new CalendarCell[list.size()];
			list.toArray(mCells);
		}

		/**
		 * Moves cal itself to the given day at 00:00:00 and returns its millis.
		 */
		private long getTimeInMillis(Calendar cal, int day) {
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), day, 0, 0, 0);
			return cal.getTimeInMillis();
		}
	}
}
