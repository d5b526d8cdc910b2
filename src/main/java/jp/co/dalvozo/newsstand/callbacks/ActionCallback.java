/*
 * Declares one callback that receives an int and a Bundle.
 */
package jp.co.dalvozo.newsstand.callbacks;

import android.os.Bundle;

public interface ActionCallback {
    void run2(int secondary, Bundle bundle);
}
