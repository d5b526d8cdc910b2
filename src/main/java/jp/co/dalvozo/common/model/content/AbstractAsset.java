/*
 * Serializable base for assets built from an id and a ServerConfig whose fields are reused:
 * reserved becomes the type, url the path, port the index, account the title and password the
 * subtitle. The code is derived once from the path by FileUtils.getUrlType. Only state can change
 * after construction, starting at 0. toInfo rebuilds a ServerConfig from path, index, title and
 * subtitle, without the type.
 */
package jp.co.dalvozo.common.model.content;

import java.io.Serializable;

import jp.co.dalvozo.common.model2.ServerConfig;
import jp.co.dalvozo.common.support.FileUtils;

public abstract class AbstractAsset implements Serializable {
	private int state;
	
	private final int type;
	private final String id;
	private final String path;
	private final int index;
	private final String title;
	private final String subtitle;
	private final int code;
	
	public AbstractAsset(String id, ServerConfig info) {
		this.state = 0;
		this.type = info.getReserved();
		this.id = id;
		this.path = info.getUrl();
		this.index = info.getPort();
		this.title = info.getAccount();
		this.subtitle = info.getPassword();
		this.code = FileUtils.getUrlType(this.path);
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public int getType() {
		return this.type;
	}
	
	public ServerConfig toInfo() {
		return new ServerConfig(this.path, this.index, this.title, this.subtitle);
	}
	
	public int getCode() {
		return this.code;
	}
	
	public int getState() {
		return state;
	}
}
