/*
 * Home-screen widget that shows a cover image and opens MainActivity when tapped. onUpdate first
 * draws the default thumbnail on every widget. loadCover then reads the book id, loads the issue
 * list XML from the app files directory and requests the current item's cover, and when the bitmap
 * arrives, updateWidgets rebuilds each widget with it. On an IOException, a failed library load or
 * no current item, the default thumbnail stays.
 */
package jp.co.dalvozo.newsstand.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;

import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.main.MainActivity;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog;
import jp.ractive.newsstandhachimaruhero.R;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Builds new RemoteViews for each widget because updateAppWidget replaces the widget's whole
     * view; the widget id is the PendingIntent request code, so each widget gets its own
     * PendingIntent instead of sharing one.
     */
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Bitmap coverImage) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setImageViewBitmap(R.id.image_cover, coverImage);

            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because the activity is started from the launcher's widget host,
            // not from one of the app's activities.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // ウィジェットがタップされたときに発行するPendingIntent
            PendingIntent pendingintent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    intent,
                    0);
            views.setOnClickPendingIntent(R.id.layout_widget, pendingintent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Uses its own InfoDatReader, separate from AppApplication.getSession, to get the book id. The
     * XML path is files dir, then book id, then IssueList.xml: a files dir ending in "files" and
     * book id "B" give ".../files/B/IssueList.xml".
     */
    private static void loadCover(Target<Bitmap> target) {
        InfoDatReader infoDatReader = new InfoDatReader();
        // An IOException anywhere in this block is dropped, which leaves the default thumbnail in
        // place.
        try {
            Context context = AppContext.getInstance().getContext();
            infoDatReader.loadFromAssets(context);
            String xmlPath = FileUtils.joinPath(
                    FileUtils.joinPath(
                            context.getFilesDir().getAbsolutePath(),
                            infoDatReader.getBookId()
                    ), "IssueList.xml"
            );
            BookLibrary issueList = BookLibrary.getInstance();
            // When the library fails to load, or has no current item, no cover is requested and
            // the target is never called.
            if (issueList.loadLibrary(xmlPath)) {
                Catalog.Shelf.ShelfSlot thumbnailPath = issueList.getCurrentItem();

                if (thumbnailPath != null) {
                    AppApplication.getPreferences().loadThumbnailBitmap(
                            thumbnailPath.getCoverArtUrl(),
                            thumbnailPath.getUpdated()
                    ).into(target);
                }
            }
        } catch (IOException ignore) {
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Each widget gets the default thumbnail first, so it has an image even when the cover
            // never arrives.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setImageViewResource(R.id.image_cover, R.drawable.thumbnail_default);

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // ウィジェットがタップされたときに発行するPendingIntent
            PendingIntent pendingintent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    intent,
                    0);
            views.setOnClickPendingIntent(R.id.layout_widget, pendingintent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // The cover loads through the target; updateWidgets redraws every widget once the bitmap
        // arrives, which may be at once when it is already in memory, so this comes after the
        // default thumbnail.
        loadCover(new SimpleTarget<Bitmap>(){
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                updateWidgets(context, appWidgetManager, appWidgetIds, bitmap);
            }
        });
    }
}
