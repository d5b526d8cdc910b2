/*
 * Marker type: a StatusListener that adds no methods of its own.
 */
package jp.co.dalvozo.callback;

import jp.co.dalvozo.common.listener.StatusListener;

public interface DataListener extends StatusListener {

}
