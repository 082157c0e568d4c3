/*
 * Drives the transparent calendar widget end to end under Robolectric: it places the widget
 * through the shadow AppWidgetManager, taps its buttons and day cells through HomeScreen, and
 * reads back the month title and the 42-cell grid as strings such as "15*" or "3g". Photos are
 * small PNG files in a temporary folder, and their last-modified time serves as the date taken
 * once GalleryProvider is installed over that folder. Some tests skip the placed widget and build
 * the grid straight from the WidgetRemoteViews factory through WidgetHost.Collection, for a chosen
 * year and month. Each widget step is followed by HomeScreen.settle, so broadcasts, the worker
 * thread and view binding finish before any assertion.
 */
package kr.co.cyroza.gallery.droid.widget.transparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import kr.co.cyroza.gallery.droid.GalleryProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * A new empty folder for each test, deleted afterwards; photo() writes into it and
	 * GalleryProvider.install serves it.
	 */
	@Rule
	public TemporaryFolder photos = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * createWidget places a widget here and getViewFor returns its current views, which every read
	 * below goes through.
	 */
	private final ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Read once when the test object is built; tests compare the shown month and year against it.
	 */
	private final Calendar now = Calendar.getInstance();
	/**
	 * Set by place(); tap, cells() and shown() read it, so they need place() first.
	 */
	private int id;

	@Before
	public void forgetObservers() {
		// WidgetProvider's statics outlive a test, since Robolectric reuses its class loader.
		ReflectionHelpers.setStaticField(WidgetProvider.class, "imageDataObserver", null);
		ReflectionHelpers.setStaticField(WidgetProvider.class, "videoDataObserver", null);
	}

	private void place() {
		// The widget starts from widget_init's layout; settle then lets the provider's update
		// reach the views.
		id = manager.createWidget(WidgetProvider.class, R.layout.widget_init);
		HomeScreen.settle();
	}

	private void tap(String tap) {
		HomeScreen.tap(manager.getViewFor(id), tap);
		HomeScreen.settle();
	}

	/**
	 * Each cell as HomeScreen.cell writes it, such as "15*" for day 15 with a thumbnail or "1g"
	 * for a gray day of the next month; the list is empty when the widget has no grid.
	 */
	private List<String> cells() {
		return HomeScreen.cells(manager.getViewFor(id));
	}

	/** The cells for a month, as the host's adapter gets them from the widget's factory. */
	private List<View> cells(int year, int month) {
		// month is the zero-based Calendar month, as in Calendar.NOVEMBER.
		return cells(new Intent(app, WidgetRemoteViews.class).putExtra(WidgetProvider.YEAR, year)
				.putExtra(WidgetProvider.MONTH, month));
	}

	private List<View> cells(Intent adapter) {
		// A fresh factory on each call, so the provider is queried at that moment; each view is
		// applied into a new FrameLayout that only lends a context and parent.
		WidgetHost.Collection factory = new WidgetHost.Collection(adapter);
		List<View> cells = new ArrayList<View>();
		for (int i = 0; i < factory.getCount(); i++)
			cells.add(factory.getView(i, null, new FrameLayout(app)));
		return cells;
	}

	/** Title and the number of cells in the shown month. */
	private String shown() {
		int inMonth = 0;
		for (String cell : cells())
			inMonth += cell.contains("g") ? 0 : 1;
		return ((TextView) manager.getViewFor(id).findViewById(R.id.month_title)).getText() + "/" + inMonth;
	}

	private static String month(Calendar calendar) {
		// The expected form of shown(): a one-based month without padding, then the month's
		// length, so month index 11 gives "Y.12/31".
		return calendar.get(Calendar.YEAR) + "." + (calendar.get(Calendar.MONTH) + 1) + "/"
				+ calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private File photo(int year, int month, int day, int hour) throws Exception {
		File file = photos.newFile(year + "-" + month + "-" + day + "-" + hour + ".png");
		// An 80 by 60 black PNG that an image reader accepts and that can be scaled to a
		// thumbnail.
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", file);
		Calendar taken = Calendar.getInstance();
		// month is zero-based here and in the file name; set keeps the milliseconds from
		// getInstance.
		taken.set(year, month, day, hour, 0, 0);
		// Drops those milliseconds, so 12:00:00.437 becomes 12:00:00.000.
		file.setLastModified(taken.getTimeInMillis() / 1000 * 1000);
		return file;
	}

	@Test
	public void placesThisMonthWithEveryButtonWired() {
		// Installed before placing, so the widget finds the gallery and lays out a calendar.
		GalleryProvider.install(app, photos.getRoot());
		place();
		assertEquals(month(now), shown());
		// Six weeks of seven days.
		assertEquals(42, cells().size());
		for (int button : new int[] { R.id.btn_prev, R.id.btn_next, R.id.btn_now, R.id.btn_reset, R.id.btn_camera })
			assertTrue(manager.getViewFor(id).findViewById(button).hasOnClickListeners());
	}

	@Test
	public void withoutGalleryAsksForItInsteadOfACalendar() {
		// Nothing is installed, so the gallery package is missing.
		place();
		assertEquals(app.getString(R.string.widget_not_install), ShadowToast.getTextOfLatestToast());
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=kr.co.cyroza.gallery.droid"), store.getData());
		assertNull(manager.getViewFor(id).findViewById(R.id.image_list));
	}

	@Test
	public void monthButtonsMoveTheShownMonthAcrossYears() {
		GalleryProvider.install(app, photos.getRoot());
		place();
		Calendar shown = (Calendar) now.clone();
		// Pinned to the 1st, so adding months never clamps the day.
		shown.set(Calendar.DAY_OF_MONTH, 1);
		tap("prev");
		shown.add(Calendar.MONTH, -1);
		assertEquals(month(shown), shown());
		// Steps forward at least once and on until January, so the shown month crosses a year end
		// whatever month now is.
		do {
			tap("next");
			shown.add(Calendar.MONTH, 1);
			assertEquals(month(shown), shown());
		} while (shown.get(Calendar.MONTH) != Calendar.JANUARY);
		tap("prev");
		// From January, prev goes to December of the year before: from month index 0 of year Y,
		// the result reads (Y-1).12/31.
		assertEquals((shown.get(Calendar.YEAR) - 1) + ".12/31", shown());
		tap("today");
		assertEquals(month(now), shown());
		// Each broadcast gets a new provider; all of them share one worker thread.
		int workers = 0;
		// Counts the live threads named after WidgetProvider's class; after all the taps above,
		// exactly one must exist.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			workers += thread.getName().equals(WidgetProvider.class.getName()) ? 1 : 0;
		assertEquals(1, workers);
	}

	@Test
	public void refreshAndMediaChangesReloadThumbnailsUntilDisabled() throws Exception {
		GalleryProvider.install(app, photos.getRoot());
		place();
		int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH);
		photo(year, month, 2, 10);
		// A photo added after placement shows only once the widget reloads; "2*" is day 2 with a
		// thumbnail.
		assertFalse(cells().contains("2*"));
		tap("refresh");
		assertTrue(cells().contains("2*"));

		photo(year, month, 3, 10);
		// A change to a single image's URI, below the images URI, also reloads.
		app.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), null);
		HomeScreen.settle();
		assertTrue(cells().contains("3*"));
		photo(year, month, 4, 10);
		app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
		HomeScreen.settle();
		assertTrue(cells().contains("4*"));

		// Sent straight to the provider; after it, neither change notification below reloads the
		// grid.
		manager.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		photo(year, month, 5, 10);
		app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
		HomeScreen.settle();
		assertFalse(cells().contains("5*"));
	}

	@Test
	public void cameraButtonStartsTheStillImageCamera() {
		GalleryProvider.install(app, photos.getRoot());
		place();
		tap("camera");
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void monthGridHasLeadingAndTrailingDaysInGray() {
		// November 2026 starts on a Sunday: a full leading week.
		List<String> november = new ArrayList<String>();
		// Expected: indices 0–6 hold the previous month's last week, index 7 is day 1, index 36 is
		// day 30 (7 + 29), and indices 37–41 hold the next month's days 1 to 5, since 7 + 30
		// leaves 5 of 42.
		for (View cell : cells(2026, Calendar.NOVEMBER))
			november.add(HomeScreen.cell(cell));
		assertEquals(42, november.size());
		assertEquals(List.of("25g", "31g", "1", "30", "1g", "5g"), List.of(november.get(0), november.get(6),
				november.get(7), november.get(36), november.get(37), november.get(41)));
		// December 2026 starts on a Tuesday and ends in January.
		List<View> december = cells(2026, Calendar.DECEMBER);
		// Two leading gray days put day 1 at index 2, and 2 + 31 = 33 cells leave 9 trailing days,
		// ending at "9g".
		assertEquals("29g", HomeScreen.cell(december.get(0)));
		assertEquals("1", HomeScreen.cell(december.get(2)));
		assertEquals("9g", HomeScreen.cell(december.get(41)));
		// Without year and month the factory lays out this month, from its 1st.
		List<View> thisMonth = cells(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
		// An intent with no YEAR or MONTH extras.
		List<View> unset = cells(new Intent(app, WidgetRemoteViews.class));
		for (int i = 0; i < 42; i++)
			assertEquals(HomeScreen.cell(thisMonth.get(i)), HomeScreen.cell(unset.get(i)));
	}

	@Test
	public void daysWithMediaShowThumbnailsOutsideTheMonthInGray() throws Exception {
		photo(2026, Calendar.DECEMBER, 3, 10);
		// A second photo on day 3 still gives a single thumbnail for that day.
		photo(2026, Calendar.DECEMBER, 3, 11);
		photo(2026, Calendar.DECEMBER, 15, 9);
		// Day 2 of the following month falls among December's trailing gray cells.
		photo(2027, Calendar.JANUARY, 2, 9);
		GalleryProvider.install(app, photos.getRoot());
		List<String> withThumbnails = new ArrayList<String>();
		// No widget is placed; the cells come straight from the factory.
		for (View cell : cells(2026, Calendar.DECEMBER))
			if (HomeScreen.cell(cell).endsWith("*"))
				withThumbnails.add(HomeScreen.cell(cell) + ((BitmapDrawable) ((ImageView) cell
						.findViewById(R.id.widget_item)).getDrawable()).getBitmap().getConfig());
		// Outside the month a thumbnail goes through the gray conversion, an RGB_565 copy.
		assertEquals(List.of("3*ARGB_8888", "15*ARGB_8888", "2g*RGB_565"), withThumbnails);
	}

	@Test
	public void absentOrFailingGalleryLeavesEveryCellEmpty() {
		// Nothing answers at KEYS.authorities here, so no day gets a thumbnail.
		for (View cell : cells(2026, Calendar.DECEMBER))
			assertFalse(HomeScreen.cell(cell).endsWith("*"));
		// A provider whose query throws: the factory must still lay out the grid, with no
		// thumbnails.
		ShadowContentResolver.registerProviderInternal(KEYS.authorities, new GalleryProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				throw new IllegalStateException("provider failed");
			}
		});
		for (View cell : cells(2026, Calendar.DECEMBER))
			assertFalse(HomeScreen.cell(cell).endsWith("*"));
	}

	@Test
	public void tapOnADayWithMediaOpensItInTheGallery() throws Exception {
		// Noon of day 15 of this month; day 14 has no media.
		File photo = photo(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 15, 12);
		GalleryProvider.install(app, photos.getRoot());
		place();
		tap("14");
		// Tapping a day without media starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		tap("15");
		Intent gallery = shadowOf(app).getNextStartedActivity();
		assertEquals("kr.co.cyroza.gallery.droid.calendar.VIEW", gallery.getAction());
		assertEquals(2131558427, gallery.getIntExtra(KEYS.TAB_PATH, 0));
		assertTrue(gallery.getBooleanExtra(KEYS.OPEN_WIDGET, false));
		// The date sent is the photo's last-modified time, and the title is that time in the
		// default date format.
		assertEquals(photo.lastModified(), gallery.getLongExtra(KEYS.MEDIA_PATH, 0));
		assertEquals(DateFormat.getDateInstance().format(new Date(photo.lastModified())),
				gallery.getStringExtra(KEYS.KEY_TITLE));
	}

	@Test
	public void loadingViewInflatesWidgetInit() {
		Intent intent = new Intent(app, WidgetRemoteViews.class);
		// The factory is used without onCreate or onDataSetChanged; the loading view needs no
		// data.
		View loading = Robolectric.buildService(WidgetRemoteViews.class, intent).create().get()
				.onGetViewFactory(intent).getLoadingView().apply(app, null);
		assertTrue(loading.findViewById(R.id.progressBar1) != null);
	}
}
