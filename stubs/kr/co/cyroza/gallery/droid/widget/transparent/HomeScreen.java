/*
 * Stand-in for the home screen: places one widget, taps it as a person would and prints what the
 * person would see. Run it with
 *   mvn -q test -Dtest=HomeScreen -Dphotos=DIR -Dtaps=next,prev,today,refresh,camera,15
 * -Dphotos installs the gallery stand-in over that folder; without it the gallery is missing.
 */
package kr.co.cyroza.gallery.droid.widget.transparent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.cyroza.gallery.droid.GalleryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	private final Application app = RuntimeEnvironment.getApplication();
	private int toastsShown = 0;

	@Test
	public void run() {
		if (System.getProperty("photos") != null)
			GalleryProvider.install(app, new File(System.getProperty("photos")));
		ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
		int id = manager.createWidget(WidgetProvider.class, R.layout.widget_init);
		settle();
		show("placed", manager.getViewFor(id));
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (!tap.isEmpty()) {
				tap(manager.getViewFor(id), tap);
				settle();
				show(tap, manager.getViewFor(id));
			}
		}
	}

	/** Lets the main thread deliver broadcasts, the widget's worker thread run, then the main thread bind. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().getName().equals(WidgetProvider.class.getName()))
				shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A button by its name, or the cell of that day of the shown month. */
	public static void tap(View widget, String tap) {
		int[] buttons = { R.id.btn_prev, R.id.btn_next, R.id.btn_now, R.id.btn_reset, R.id.btn_camera };
		int button = List.of("prev", "next", "today", "refresh", "camera").indexOf(tap);
		GridView grid = widget.findViewById(R.id.image_list);
		View pressed = button >= 0 ? widget.findViewById(buttons[button]) : null;
		if (pressed != null) {
			pressed.performClick();
			return;
		}
		for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (cell(cell).replace("*", "").equals(tap)) {
				// The touch goes to the clickable view under it, else to the grid's item click.
				if (!cell.findViewById(R.id.widget_item).performClick())
					grid.performItemClick(cell, i, grid.getItemIdAtPosition(i));
				return;
			}
		}
		System.out.println("nothing to tap: " + tap);
	}

	/** A cell as a person sees it: its day, g when gray (outside the month), * with a thumbnail. */
	public static String cell(View cell) {
		TextView day = cell.findViewById(R.id.day);
		ImageView image = cell.findViewById(R.id.widget_item);
		return day.getText() + (day.getCurrentTextColor() == Color.GRAY ? "g" : "")
				+ (shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.empty ? "" : "*");
	}

	/** The grid's cells, as cell gives them; none where the widget has no grid. */
	public static List<String> cells(View widget) {
		GridView grid = widget.findViewById(R.id.image_list);
		List<String> cells = new ArrayList<String>();
		for (int i = 0; grid != null && i < grid.getChildCount(); i++)
			cells.add(cell(grid.getChildAt(i)));
		return cells;
	}

	/** Title, then the cells; then toasts and started activities. */
	private void show(String step, View widget) {
		System.out.println("== " + step);
		if (widget.findViewById(R.id.image_list) != null) {
			System.out.println(((TextView) widget.findViewById(R.id.month_title)).getText());
			List<String> cells = cells(widget);
			for (int i = 0; i < cells.size(); i++)
				System.out.print(String.format("%6s", cells.get(i)) + (i % 7 == 6 ? "\n" : ""));
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		if (toasts.size() > toastsShown)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		toastsShown = toasts.size();
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
			System.out.print("started: " + started.getAction() + (started.getData() == null ? "" : " " + started.getData()));
			for (String key : started.getExtras() == null ? List.<String>of() : started.getExtras().keySet())
				System.out.print(" " + key + "=" + started.getExtras().get(key));
			System.out.println();
		}
	}
}
