/*
 * Shows the EULA text from the local file at AppFilePaths.getEulaPath(), first downloading a fresh
 * copy when online and BookLibrary says agreement is needed. It reports outcomes to the host
 * through ActionCallback. onAttach picks up the callback, onViewCreated chooses between a local
 * read and a download and wires the agree button when the "showButton" argument is true, and
 * showEulaText fills the text view. While shown, it swaps the host's action bar title and restores
 * it in onDestroyView, with a separate branch for HelpActivity and for StartUpActivity.
 */
package jp.co.dalvozo.newsstand.feature.help;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.base.CommonDialogs;
import jp.co.dalvozo.newsstand.util.ConnectionChecker;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.callbacks.ActionCallback;
import jp.co.dalvozo.newsstand.feature.startup.StartUpActivity;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.service.HttpClient;
import jp.ractive.newsstandhachimaruhero.R;

public class HelpFragment extends CommonDialogs {
    /**
     * Stays null unless the host implements ActionCallback; HelpActivity does not, so when hosted
     * there every result is dropped.
     */
    private ActionCallback callback = null;

    public static HelpFragment newInstance(Bundle args) {
        HelpFragment fragment = new HelpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // 呼び出し元へ結果を通知する（1: 同意, 0: 戻る, -1: 表示失敗）
    private void sendResult(int result) {
        if (null != callback) {
            Bundle args = new Bundle();
            args.putInt("result", result);
            // The first run2 argument is always 0; the outcome travels only in the "result" key.
            callback.run2(0, args);
        }
    }

    private void showEulaText(final View view, String eulaPath) {
        BufferedInputStream is = null;
        BufferedReader reader = null;

        try {
            StringBuilder sb = new StringBuilder();
            is = new BufferedInputStream(new FileInputStream(eulaPath));
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets the platform separator back to
                // keep the file's line breaks.
                sb.append(line).append(System.getProperty("line.separator"));
            }
            TextView textView = (TextView) view.findViewById(R.id.text_eula);
            // Reached only after the whole file is read. On any IOException, including a missing
            // file, the text view keeps its layout content and -1 is sent instead.
            textView.setText(sb.toString());
        } catch (IOException e) {
            sendResult(-1);
        } finally {
            // Runs whether or not reading failed; either stream may still be null if opening the
            // file threw.
            FileUtils.closeQuietly(is);
            FileUtils.closeQuietly(reader);
        }
    }

    // Lifecycle

    @Override
    public void onAttach(Context context) {
        //　親アクティビティの退避
        super.onAttach(context);
        if (context instanceof ActionCallback) {
            callback = (ActionCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            if (getActivity() instanceof HelpActivity) {
                HelpActivity activity = (HelpActivity) getActivity();
                // Switched to the EULA header here; onDestroyView switches it back to the main
                // help title.
                activity.setActionBarTitle(getString(R.string.help_eula_header));
            }
            if (getActivity() instanceof StartUpActivity) {
                StartUpActivity activity = (StartUpActivity) getActivity();
                // StartUpActivity gets the header plus true here, and onDestroyView passes the app
                // name plus false.
                activity.updateActionBar(getString(R.string.help_eula_header), true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_eula, container, false);
    }

    @Override
    public void onDestroyView() {
        if (getActivity() != null) {
            if (getActivity() instanceof HelpActivity) {
                HelpActivity activity = (HelpActivity) getActivity();
                activity.setActionBarTitle(getString(R.string.feature_help));
            }
            if (getActivity() instanceof StartUpActivity) {
                StartUpActivity activity = (StartUpActivity) getActivity();
                activity.updateActionBar(getString(R.string.app_name), false);
            }
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            sendResult(0);
        }
        // Reports 0 on the up arrow and returns true for every item, so each item is consumed at
        // this fragment.
        return true;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean downloadEula = false;

        view.findViewById(R.id.progress_indicator).setVisibility(View.VISIBLE);

        final String eulaPath = AppFilePaths.getEulaPath();

        // Arguments come from newInstance. "showButton" true is the agreement flow; false, as
        // HelpFragment2 passes, is read-only viewing with the options menu.
        if (getArguments().getBoolean("showButton", false)) {
            // 引数で同意ボタンが要求されているときは同意ボタンの処理を実装
            BookLibrary library = BookLibrary.getInstance();
            // This only flags the update in a dialog; the text is still loaded below.
            if (library.isAgreementOutdated()) {
                // need to show an message dialog to update eula
                showMessageDialogById(R.string.eula_message_update, this);
            }
            view.findViewById(R.id.button_agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendResult(1);
                }
            });
        } else {
            view.findViewById(R.id.button_agree).setVisibility(View.GONE);
            // 引数で同意ボタンが要求されていないときはオプションメニューを表示
            setHasOptionsMenu(true);
        }

        Context context = AppContext.getInstance().getContext();

        // Worked cases: online with needsAgreement() true downloads. Online with it false, or
        // offline with the file present, reads the local file. Offline with no file sends -1 and
        // returns.
        if (ConnectionChecker.isConnected(context)) {
            // オンライン
            downloadEula = BookLibrary.getInstance().needsAgreement();
        } else {
            // オフライン
            if (!FileUtils.fileExists(eulaPath)) {
                // ローカルのEULAが存在しないので呼び出し元に通知する
                sendResult(-1);
                // Returning here leaves the progress indicator visible.
                return;
            }
        }

        if (downloadEula) {
            // getAgreementKey() is used directly as the download URL.
            String url = BookLibrary.getInstance().getAgreementKey();

            if (TextUtils.isEmpty(url)) {
                // EULAがダウンロードできないので呼び出し元に通知する
                sendResult(-1);
                return;
            }

            HttpClient.ResponseCallback responseCallback = new HttpClient.ResponseCallback() {

                @Override
                public void onSuccess(InputStream responseBody) {
                    // 新しくダウンロードしたEULAで上書きする
                    FileUtils.copyStreamToFile(responseBody, eulaPath);
                    final Activity activity = getActivity();
                    // The fragment was detached during the request, so there is no screen left to
                    // update.
                    if (activity == null) {
                        return;
                    }
                    // View changes are posted to the UI thread through runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showEulaText(view, eulaPath);
                            view.findViewById(R.id.progress_indicator).setVisibility(View.INVISIBLE);
                        }
                    });
                }

                @Override
                public void onFailure(Exception e) {
                    // ダウンロードできないので呼び出し元に通知する
                    sendResult(-1);
                }
            };
            AppApplication.getRepository().get(url, responseCallback);
        } else {
            // If no local file exists here (online, no download needed), FileInputStream throws
            // and showEulaText sends -1.
            showEulaText(view, eulaPath);
            view.findViewById(R.id.progress_indicator).setVisibility(View.INVISIBLE);
        }
    }
}
