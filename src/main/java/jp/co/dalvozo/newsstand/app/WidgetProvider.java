package jp.co.dalvozo.newsstand.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import jp.ractive.lesnouvellesesthetiques.R;

/**
 * The home-screen widget: the latest issue's cover; a tap opens the app.
 */
public class WidgetProvider extends AppWidgetProvider {

    /** Shows a cover on the given widgets. */
    public static void updateWidgets(Context context, AppWidgetManager manager, int[] widgetIds, Bitmap cover) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_cover);
        views.setImageViewBitmap(R.id.widget_cover, cover);
        views.setOnClickPendingIntent(R.id.widget_cover, PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(widgetIds, views);
    }
}
