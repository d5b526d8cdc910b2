/*
 * Marker type: a ProgressListener that adds no methods of its own.
 */
package jp.co.dalvozo.callback;

import jp.co.dalvozo.common.listener.ProgressListener;

public interface ContentListener extends ProgressListener {

}
