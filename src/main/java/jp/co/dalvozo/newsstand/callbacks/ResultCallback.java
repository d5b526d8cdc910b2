/*
 * Declares two result callbacks, each given an int and a Bundle, one also given the sending View.
 */
package jp.co.dalvozo.newsstand.callbacks;

import android.os.Bundle;
import android.view.View;

public interface ResultCallback {
    void notifyResult(int variable, Bundle data);

    void notifyResultWithView(int operationId, Bundle legacyData, View sender);
}
