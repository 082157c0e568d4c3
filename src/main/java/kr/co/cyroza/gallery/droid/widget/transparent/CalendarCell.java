/*
 * One slot of the month grid: its day number, whether it belongs to the shown month, and its
 * local-midnight millis.
 */
package kr.co.cyroza.gallery.droid.widget.transparent;

public class CalendarCell {

	public int mDay;
	public boolean mInThisMonth;
	public int mImageCount = 0;
	public int mVideoCount = 0;
	public long mDate;

	public static CalendarCell newInstance(int day, boolean inThisMonth, long date) {
		CalendarCell cell = new CalendarCell();
		cell.mDay = day;
		cell.mInThisMonth = inThisMonth;
		cell.mDate = date;
		return cell;
	}

}
