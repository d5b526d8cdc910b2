/*
 * A serializable ServerConfig whose getReserved always returns 1.
 */
package jp.co.dalvozo.model;

import java.io.Serializable;

import jp.co.dalvozo.common.model2.ServerConfig;

public class ContentItem extends ServerConfig implements Serializable {
	
    @Override
    public int getReserved() {
        return 1;
    }
	
}
