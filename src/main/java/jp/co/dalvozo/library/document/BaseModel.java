/*
 * Abstract serializable base that holds version, name and label strings; version starts at
 * "0.0.0", and only setters are defined here.
 */
package jp.co.dalvozo.library.document;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {
	private String version = "0.0.0";
	private String name;
	private String label;
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
}
