/*
 * Stand-in for the part of the home screen and the system's widget service that Robolectric's
 * ShadowAppWidgetManager leaves out: a collection view's remote adapter intent is bound to its
 * RemoteViewsService and the view is filled from the service's factory, as the system's
 * RemoteViewsAdapter would; notifyAppWidgetViewDataChanged reloads those views.
 * Registered for every run in robolectric.properties.
 */
package kr.co.cyroza.gallery.droid.widget.transparent;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

	/** The home screen's size for a placed widget, in pixels. */
	static final int WIDTH = 480, HEIGHT = 640;

	private final Handler main = new Handler(Looper.getMainLooper());

	@Override
	@Implementation
	protected void updateAppWidget(final int appWidgetId, RemoteViews views) {
		super.updateAppWidget(appWidgetId, views);
		main.post(new Runnable() {
			@Override
			public void run() {
				View widget = getViewFor(appWidgetId);
				// On the home screen a widget's views stand in a host view, which later updates need.
				if (widget.getParent() == null)
					new AppWidgetHostView(widget.getContext()).addView(widget);
				bind(widget);
				layout(widget);
			}
		});
	}

	@Implementation
	protected void notifyAppWidgetViewDataChanged(final int[] appWidgetIds, final int viewId) {
		main.post(new Runnable() {
			@Override
			public void run() {
				for (int id : appWidgetIds) {
					View view = getViewFor(id).findViewById(viewId);
					if (view instanceof AbsListView && ((AbsListView) view).getAdapter() instanceof Collection)
						((Collection) ((AbsListView) view).getAdapter()).reload();
					layout(getViewFor(id));
				}
			}
		});
	}

	/** Gives each collection view that holds a new remote adapter intent the factory's views. */
	private static void bind(View view) {
		RemoteViewsAdapter remote = view instanceof AbsListView ? ReflectionHelpers.getField(view, "mRemoteAdapter") : null;
		if (remote != null) {
			AbsListView list = (AbsListView) view;
			Intent intent = remote.getRemoteViewsServiceIntent();
			if (!(list.getAdapter() instanceof Collection) || !((Collection) list.getAdapter()).intent.filterEquals(intent))
				list.setAdapter(new Collection(intent));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				bind(((ViewGroup) view).getChildAt(i));
		}
	}

	/** Lays the widget out at its size on the home screen, so that its collections hold their views. */
	private static void layout(View widget) {
		widget.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, WIDTH, HEIGHT);
	}

	/** The views of one RemoteViewsService factory. */
	static class Collection extends BaseAdapter {
		private final RemoteViewsService.RemoteViewsFactory factory;
		final Intent intent;

		@SuppressWarnings("unchecked")
		Collection(Intent intent) {
			this.intent = intent;
			try {
				Class<? extends RemoteViewsService> service = (Class<? extends RemoteViewsService>) Class
						.forName(intent.getComponent().getClassName());
				factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			factory.onCreate();
			factory.onDataSetChanged();
		}

		void reload() {
			factory.onDataSetChanged();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return factory.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return factory.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RemoteViews views = factory.getViewAt(position);
			views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
			return views.apply(parent.getContext(), parent);
		}
	}
}
