/*
 * Starts the system share sheet for app content. shareWithImage shares the text from
 * withStoreLink: the message, the store link and fixed hashtags, with an optional image.
 * shareToApps instead builds one explicit send intent for each installed text-sharing app,
 * skipping one package, and shows them in a chooser that carries only the store link.
 */
package jp.co.dalvozo.newsstand.feature.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.ShareCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.model.Issue;

public class ShareHelper
{
    private static final String TAG = "a";

    public ShareHelper() {}

    public static void shareWithImage(Activity activity, String title, String subject, String message, Uri stream)
    {
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity);
        intentBuilder.setChooserTitle(title);
        intentBuilder.setSubject(subject);
        intentBuilder.setText(withStoreLink(message));

        // The type is plain text by default; an attached stream switches it to image/png, so the
        // stream is expected to be a PNG.
        String type = "text/plain";
        if (stream != null)
        {
            intentBuilder.setStream(stream);
            type = "image/png";
        }
        intentBuilder.setType(type);
        intentBuilder.startChooser();
    }

    /**
     * The share text: the message with the store link and the hashtags, also what the viewer's crop
     * shares with its image.
     */
    public static String withStoreLink(String message)
    {
        // For example, "Hello" becomes three lines: the message, then the store label and URI,
        // then the fixed tag followed by the device id and media id hashtags.
        String lineSeparator = System.getProperty("line.separator");
        String hashtag = " #" + BookLibrary.getInstance().getDeviceId();
        String hashtag1 = " #" + BookLibrary.getInstance().getMediaId();
        return message + lineSeparator + "Google Play: " + AppContext.getInstance().getStoreUri().toString() + lineSeparator + "#ExampleKiosk" + hashtag + hashtag1;
    }

    public static void shareToApps(Activity activity, Issue issue)
    {
        String title = "[" + BookLibrary.getInstance().getDeviceId() + "] " + issue.getTitle();
        String lineSeparator = System.getProperty("line.separator");
        String hashtag = " #" + BookLibrary.getInstance().getDeviceId();
        String hashtag1 = " #" + BookLibrary.getInstance().getMediaId();
        String message = title + lineSeparator + "Google Play: " + AppContext.getInstance().getStoreUri().toString() + lineSeparator + "#ExampleKiosk" + hashtag + hashtag1;

        Intent sendIntent = new Intent("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        // Lists every activity that accepts a plain-text send. With none installed, the method
        // returns without showing anything.
        List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(sendIntent, 0);
        if (resInfos.isEmpty())
            return;

        PackageManager pm = activity.getPackageManager();
        String menuItem = message.toString();
        String url = AppContext.getInstance().getStoreUri().toString();
        List<LabeledIntent> intentList = new ArrayList<>();
        for (ResolveInfo resInfo : resInfos)
        {
            // Each target needs its own copy, so that setting the class name makes that copy
            // explicit without changing the others.
            Intent newIntent = (Intent)sendIntent.clone();
            String packageName = resInfo.activityInfo.packageName;
            // Facebook is left out of the offered share targets
            if (packageName.toLowerCase().equals("com.facebook.katana"))
                continue;

            newIntent.putExtra(Intent.EXTRA_TEXT, url);
            newIntent.setClassName(packageName, resInfo.activityInfo.name);
            // The label and icon come from the resolved app, so the chooser shows each entry as
            // that app.
            LabeledIntent labeledIntent = new LabeledIntent(newIntent, packageName, resInfo.loadLabel(pm), resInfo.icon);
            intentList.add(labeledIntent);
        }

        // The first labeled intent becomes the chooser's base intent and the rest are passed as
        // extra initial entries, so each kept target appears once.
        Intent intent = Intent.createChooser(intentList.remove(0), "Choose Share App");
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
        activity.startActivity(intent);
    }
}
