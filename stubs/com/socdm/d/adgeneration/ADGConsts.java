/*
 * Stand-in for the AdGeneration ad SDK's constants (com.socdm.d.adgeneration.ADGConsts), which no
 * registry serves.
 */
package com.socdm.d.adgeneration;

public class ADGConsts {
	public enum ADGErrorCode {
		EXCEED_LIMIT,
		NEED_CONNECTION
	}
}
