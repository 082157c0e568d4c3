/*
 * Stand-in for the companion gallery app (package kr.co.cyroza.gallery.droid), which can't be had
 * here: its calendar provider at KEYS.authorities, serving the photos of one folder. A photo's date
 * taken is its file's last-modified time.
 */
package kr.co.cyroza.gallery.droid;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import kr.co.cyroza.gallery.droid.widget.transparent.KEYS;

import org.robolectric.Robolectric;

public class GalleryProvider extends ContentProvider {

	static final int THUMBNAIL_WIDTH = 64;

	private File folder;

	/** Installs the gallery in the host: its package is listed and this provider answers. */
	public static void install(Context context, File photos) {
		PackageInfo info = new PackageInfo();
		info.packageName = "kr.co.cyroza.gallery.droid";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(context.getPackageManager()).installPackage(info);
		Robolectric.buildContentProvider(GalleryProvider.class).create(KEYS.authorities).get().folder = photos;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** selectionArgs: the start (epoch ms) of the first and the last day; one row per day with a photo. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		long from = startOfDay(Long.parseLong(selectionArgs[0]), 0);
		long to = startOfDay(Long.parseLong(selectionArgs[1]), 1);
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd");
		Map<String, File> newest = new TreeMap<String, File>();
		File[] files = folder.listFiles();
		for (File file : files == null ? new File[0] : files) {
			long taken = file.lastModified();
			String day = dayFormat.format(new Date(taken));
			File known = newest.get(day);
			if (taken >= from && taken < to && (known == null || known.lastModified() < taken) && isImage(file))
				newest.put(day, file);
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { KEYS.BITMAP, KEYS.DATE_TAKEN, KEYS.DAY });
		for (Map.Entry<String, File> entry : newest.entrySet()) {
			Bitmap photo = BitmapFactory.decodeFile(entry.getValue().getPath());
			Bitmap thumbnail = Bitmap.createScaledBitmap(photo, THUMBNAIL_WIDTH,
					Math.max(1, photo.getHeight() * THUMBNAIL_WIDTH / photo.getWidth()), true);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, png);
			cursor.addRow(new Object[] { png.toByteArray(), entry.getValue().lastModified(), entry.getKey() });
		}
		return cursor;
	}

	/** Whether an image reader knows the file's format. */
	private static boolean isImage(File file) {
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			return in != null && ImageIO.getImageReaders(in).hasNext();
		} catch (IOException e) {
			return false;
		}
	}

	private static long startOfDay(long time, int daysAfter) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, daysAfter);
		return calendar.getTimeInMillis();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
