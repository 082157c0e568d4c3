/*
 * Drives a month-calendar home-screen widget. It builds the RemoteViews layout, wires the buttons
 * back to itself as broadcasts, and hands the day grid to WidgetRemoteViews through a remote
 * adapter intent carrying YEAR and MONTH. onReceive posts button work to one static background
 * HandlerThread, where refresh rebuilds the layout for the chosen month and pushes it to every
 * widget instance. Image and video changes in MediaStore reach the static MediaDataObservers,
 * which only ask the grid to reload its data. Observers are registered in onEnabled and removed in
 * onDisabled, and refresh detaches and reattaches them around each update.
 */
package kr.co.cyroza.gallery.droid.widget.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Extra keys for the shown year and zero-based Calendar.MONTH. refresh reads them here, and
	 * the grid factory reads them too.
	 */
	public final static String YEAR = "YEAR";
	public final static String MONTH = "MONTH";

	/**
	 * Shared by all instances. The first construction starts the thread; later ones reuse it.
	 */
	private static HandlerThread sWorkerThread;
	/**
	 * Handler on sWorkerThread's looper. Refreshes and observer callbacks all run on it, one at a
	 * time, in post order.
	 */
	private static Handler sWorkerQueue;
	/**
	 * Set only while refresh runs on the worker thread, so onReceive drops any button clicks that
	 * arrive meanwhile. It is volatile because it is written on the worker and read on the main
	 * thread.
	 */
	private static volatile boolean isRefreshing = false;

	/**
	 * Receivers can be created anew for each broadcast, so the null check keeps a single worker
	 * thread across instances. The handler must exist before register or onReceive use it.
	 */
	public WidgetProvider() {

		if (sWorkerThread == null) {
			sWorkerThread = new HandlerThread(getClass().getName());
			sWorkerThread.start();
			sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}
	}

	@Override
	public void onEnabled(Context context) {
		register(context);
	}

	/**
	 * Created once and then reused; each is bound to the worker handler and notifies every widget
	 * id of this provider.
	 */
	private static MediaDataObserver imageDataObserver;
	private static MediaDataObserver videoDataObserver;

	/**
	 * Builds each observer lazily, then registers it on the external images or video URI.
	 * notifyForDescendants is true, so changes to single rows under those URIs also fire.
	 */
	private void register(Context context) {

		ContentResolver resolver = context.getContentResolver();
		if (imageDataObserver == null) {
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, WidgetProvider.class);
			imageDataObserver = new MediaDataObserver(sWorkerQueue, mgr, cn);
		}
		resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
				imageDataObserver);

		if (videoDataObserver == null) {
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, WidgetProvider.class);
			videoDataObserver = new MediaDataObserver(sWorkerQueue, mgr, cn);
		}

		resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoDataObserver);
	}

	/**
	 * The null checks cover a call made before register ever ran. The observer objects are kept,
	 * so a later register reuses them.
	 */
	private void unregister(Context context) {

		if (imageDataObserver != null) {
			context.getContentResolver().unregisterContentObserver(imageDataObserver);
		}
		if (videoDataObserver != null) {
			context.getContentResolver().unregisterContentObserver(videoDataObserver);
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		unregister(context);
	}

	/**
	 * Reacts to any media change by asking every widget's image_list to reload. Header and buttons
	 * are not rebuilt, so the month on screen stays the same.
	 */
	class MediaDataObserver extends ContentObserver {
		private AppWidgetManager mAppWidgetManager;
		private ComponentName mComponentName;

		public MediaDataObserver(Handler handler, AppWidgetManager mgr, ComponentName cn) {
			super(handler);
			mAppWidgetManager = mgr;
			mComponentName = cn;
		}

		@Override
		public void onChange(boolean selfChange) {
			mAppWidgetManager.notifyAppWidgetViewDataChanged(
					mAppWidgetManager.getAppWidgetIds(mComponentName), R.id.image_list);
		}
	}

	/**
	 * Actions for the buttons wired in buildLayout, matched in onReceive.
	 */
	public final static String THIS_MONTH_ACTION = "kr.co.cyroza.gallery.droid.widget.THIS_MONTH_ACTION";
	public final static String PRE_ACTION = "kr.co.cyroza.gallery.droid.widget.PRE_ACTION";
	public final static String NEXT_ACTION = "kr.co.cyroza.gallery.droid.widget.NEXT_ACTION";
	public final static String REFRESH_ACTION = "kr.co.cyroza.gallery.droid.widget.REFRESH_ACTION";
	String TAG = "WidgetProvider";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		// Each branch drops the click if a refresh is running, clears queued messages with what 0,
		// then posts one job. The month offset passed to refresh is 0, -1 or +1.
		if (action.equals(THIS_MONTH_ACTION)) {
			if (isRefreshing)
				return;
			sWorkerQueue.removeMessages(0);
			sWorkerQueue.post(new Runnable() {
				@Override
				public void run() {
					refresh(context, intent, 0);
				}
			});

		} else if (action.equals(PRE_ACTION)) {
			if (isRefreshing)
				return;
			sWorkerQueue.removeMessages(0);
			sWorkerQueue.post(new Runnable() {
				@Override
				public void run() {
					refresh(context, intent, -1);
				}

			});
		} else if (action.equals(NEXT_ACTION)) {
			if (isRefreshing)
				return;
			sWorkerQueue.removeMessages(0);
			sWorkerQueue.post(new Runnable() {
				@Override
				public void run() {
					refresh(context, intent, 1);
				}
			});
		} else if (action.equals(REFRESH_ACTION)) {
			if (isRefreshing)
				return;
			// Only reloads grid data; the layout and its adapter intent are kept, so the shown
			// month does not change.
			sWorkerQueue.removeMessages(0);
			sWorkerQueue.post(new Runnable() {

				@Override
				public void run() {
					AppWidgetManager mgr = AppWidgetManager.getInstance(context);

					int[] ids = mgr.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
					mgr.notifyAppWidgetViewDataChanged(ids, R.id.image_list);
				}
			});
		}

		// Called last so the base class still routes the standard update, enable and disable
		// broadcasts to onUpdate, onEnabled and onDisabled.
		super.onReceive(context, intent);
	}

	/**
	 * Runs on the worker thread. It starts from now, or from day 1 of the click intent's
	 * YEAR/MONTH, then shifts by amt months. For example, MONTH 11 with amt 1 rolls to MONTH 0 of
	 * the next year. THIS_MONTH clicks carry no extras, so they land on the current month.
	 */
	private void refresh(Context ctx, Intent intent, int amt) {
		isRefreshing = true;
		// isRefreshing is raised before the observers are detached, and it is cleared only after
		// they are attached again and the layout has been replaced.
		unregister(ctx);
		Calendar calendar = Calendar.getInstance();
		if (intent.hasExtra(YEAR) && intent.hasExtra(MONTH)) {
			calendar.set(intent.getIntExtra(YEAR, -1), intent.getIntExtra(MONTH, -1), 1);
		}
		calendar.add(Calendar.MONTH, amt);

		AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
		int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, WidgetProvider.class));
		// The same RemoteViews is sent to every widget id, so all instances show the same month.
		RemoteViews calendar_view = buildLayout(ctx, calendar);
		mgr.updateAppWidget(ids, calendar_view);
		register(ctx);
		isRefreshing = false;
	}

	/**
	 * Builds the whole widget view for calendar's month: header text, the remote grid adapter,
	 * click targets for five buttons, and the template for grid-item taps.
	 */
	private RemoteViews buildLayout(Context context, Calendar calendar) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

		Intent intent = new Intent(context, WidgetRemoteViews.class);
		intent.putExtra(YEAR, calendar.get(Calendar.YEAR));
		intent.putExtra(MONTH, calendar.get(Calendar.MONTH));

		// Intent equality ignores extras, so storing the intent's own URI form as its data makes
		// adapter intents for different months compare as different.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		rv.setRemoteAdapter(R.id.image_list, intent);

		// MONTH is zero-based, hence the +1; MONTH 11 shows as ".12".
		rv.setTextViewText(R.id.month_title,
				calendar.get(Calendar.YEAR) + "." + (calendar.get(Calendar.MONTH) + 1));

		// Prev and next carry the month now shown, and refresh offsets it by -1 or +1. Both use
		// request code 0 but differ by action, so they stay separate PendingIntents, and
		// FLAG_UPDATE_CURRENT swaps in the new extras on each rebuild.
		Intent preintent = new Intent(context, WidgetProvider.class);
		preintent.setAction(PRE_ACTION);
		preintent.putExtra(YEAR, calendar.get(Calendar.YEAR));
		preintent.putExtra(MONTH, calendar.get(Calendar.MONTH));
		PendingIntent pre = PendingIntent.getBroadcast(context, 0, preintent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.btn_prev, pre);

		Intent nextintent = new Intent(context, WidgetProvider.class);
		nextintent.setAction(NEXT_ACTION);
		nextintent.putExtra(YEAR, calendar.get(Calendar.YEAR));
		nextintent.putExtra(MONTH, calendar.get(Calendar.MONTH));
		PendingIntent next = PendingIntent.getBroadcast(context, 0, nextintent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.btn_next, next);

		// No month extras here: the refresh branch only reloads grid data for the month already
		// bound to the adapter.
		Intent refreshintent = new Intent(context, WidgetProvider.class);
		refreshintent.setAction(REFRESH_ACTION);
		PendingIntent refresh = PendingIntent.getBroadcast(context, 0, refreshintent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.btn_reset, refresh);

		Intent cameraintent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent camera = PendingIntent.getActivity(context, 0, cameraintent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.btn_camera, camera);

		// No extras, so refresh starts from the current date with offset 0.
		Intent todayintent = new Intent(context, WidgetProvider.class);
		todayintent.setAction(THIS_MONTH_ACTION);
		PendingIntent today = PendingIntent.getBroadcast(context, 0, todayintent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.btn_now, today);

		/*
		 * Open Gallery calendar view
		 */
		Intent gridintent = new Intent("kr.co.cyroza.gallery.droid.calendar.VIEW");
		gridintent.putExtra(KEYS.TAB_PATH, 2131558427);
		gridintent.putExtra(KEYS.OPEN_WIDGET, true);
		gridintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// When a cell is tapped, its fill-in intent, set in getViewAt, merges MEDIA_PATH and
		// KEY_TITLE into this template.
		PendingIntent onClickPendingIntent = PendingIntent.getActivity(context, 1, gridintent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		rv.setPendingIntentTemplate(R.id.image_list, onClickPendingIntent);

		return rv;
	}

	/**
	 * Walks the full list of installed applications and reports whether any entry has exactly the
	 * gallery package name. It keeps scanning after a match.
	 */
	private boolean checkInstall(Context context) {

		List<ApplicationInfo> packages;

		PackageManager pm;
		pm = context.getPackageManager();
		packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

		boolean isInstalled = false;
		for (ApplicationInfo packageInfo : packages) {
			if ("kr.co.cyroza.gallery.droid".equals(packageInfo.packageName)) {
				isInstalled = true;
			}
		}
		return isInstalled;

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// For each requested widget id: if the gallery package is absent, it shows a toast and
		// starts an ACTION_VIEW activity for a market URI. Otherwise it pushes the current month's
		// layout to that id.
		for (int i = 0; i < appWidgetIds.length; i++) {

			if (!checkInstall(context)) {

				Intent google = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=kr.co.cyroza.gallery.droid"));
				google.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Toast.makeText(context, R.string.widget_not_install, Toast.LENGTH_LONG).show();
				// FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from a
				// receiver's context rather than from an activity.
				context.startActivity(google);

			} else {
				RemoteViews rv = buildLayout(context, Calendar.getInstance());
				appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
			}
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
