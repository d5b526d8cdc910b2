/*
 * Runs one register or unregister call to the store server off the main thread and reports the
 * result. execute takes the action and the registration id, in that order. doInBackground sends
 * them with the current session's book id and, on success, sets the master notification flag to
 * match the action. onPostExecute then maps true to 0 and false to 99 for the listener, which must
 * be set before execute.
 */
package jp.co.dalvozo.newsstand.feature.notification;

import android.os.AsyncTask;

import java.util.Hashtable;

import jp.co.dalvozo.common.listener.CountListener;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.network.StoreServerClient;

class PushRegistrationTask extends AsyncTask<String, Void, Boolean>
{
    private static final String TAG = "b";
    private CountListener listener = null;

    PushRegistrationTask() {}

    protected Boolean performRequest(String... params)
    {
        Hashtable<String, String> hashtable;
        boolean result;
        String action;
        String registrationId;
        String bookId;

        result = true;
        action = params[0];
        registrationId = params[1];
        bookId = AppApplication.getSession().getBookId();
        hashtable = new Hashtable<String, String>();
        hashtable.put("regId", registrationId);
        hashtable.put("bookId", bookId);
        // Any action other than the two known ones counts as a failure and sends no request.
        switch (action)
        {
            case "register":
                if (StoreServerClient.registerPush(hashtable))
                    PushNotifications.setNotificationsEnabled(true);
                else
                    result = false;
                break;
            case "unregister":
                if (StoreServerClient.unregisterPush(hashtable))
                    PushNotifications.setNotificationsEnabled(false);
                else
                    result = false;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Runs on the main thread through onPostExecute; with a null listener the result is dropped.
     */
    protected void notifyResult(Boolean result)
    {
        if (this.listener != null)
            this.listener.onCountChanged((result) ? 0 : 99);
    }

    void setListener(CountListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        return performRequest(params);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        notifyResult(result);
    }
}
