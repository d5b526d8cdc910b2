/*
 * Builds server URLs from an integer kind, using a Uri.Builder with scheme, authority and path.
 * Authorities come from the session's server authority, from string resources, or, for kind 14,
 * from the bundle's "authority" entry. Kinds 1 and 2 add the session's files path, and kind 3
 * extends the kind-2 URL. Cases that break out of the switch share the path step at the end, while
 * the rest return from inside.
 */
package jp.co.dalvozo.newsstand.network;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * URLの生成を行うファクトリークラス
 */
public class UrlFactory {
	
	/**
	 * {@link #buildUrlWithArgs(int, Bundle)}のラッパー。
	 */
	public static String buildUrl(int i) {
		// Passes no bundle, so it cannot serve kind 14, which reads the bundle and would throw
		// NullPointerException.
		return buildUrlWithArgs(i, null);
	}
	
	/**
	 * 種別に応じたURLを生成する。未知の種別の場合は空のURLを返す。
	 */
	public static String buildUrlWithArgs(final int i, final Bundle bundle) {
		// With nothing set, toString of the builder gives an empty string, which is what unknown
		// kinds return.
		// Authorities are set encoded, so that a "host:port" keeps its colon.
		final Uri.Builder urlBuilder = new Uri.Builder();
		
		String path;
		
		switch(i) {
			case 13: {
				final String scheme = AppContext.getInstance().getContext().getString(R.string.digital_id_api_scheme);
				
				// A non-empty resource scheme selects an endpoint built wholly from resources; an
				// empty one falls through to the same https cms/IF URL as kind 11.
				if(!TextUtils.isEmpty(scheme)) {
					urlBuilder.scheme(scheme);
					urlBuilder.encodedAuthority(AppContext.getInstance().getContext().getString(R.string.digital_id_api_authority));
					path = AppContext.getInstance().getContext().getString(R.string.digital_id_api_path);
					
					urlBuilder.path(path);
					
					return urlBuilder.toString();
				}
				
				// スキームが未設定の場合はCMSのURLを使用する
				urlBuilder.scheme("https");
				
				urlBuilder.encodedAuthority(AppApplication.getSession().getServerAuthority());
				
				path = "cms/IF";
				
				break;
			}
			
			case 12: {
				urlBuilder.scheme("https");
				urlBuilder.encodedAuthority("free." + AppApplication.getSession().getServerAuthority());
				
				path = "production/log/IF/set";
				
				final String prefix = AppContext.getInstance().getContext().getString(R.string.server_authority_prefix);
				
				// The resource prefix picks the environment path: "dev." gives develop, "stg."
				// gives stage, and any other value, empty included, keeps production.
				if(prefix.equals("dev."))
					path = "develop/log/IF/set";
				else if(prefix.equals("stg."))
					path = "stage/log/IF/set";
				
				urlBuilder.path(path);
				
				return urlBuilder.toString();
			}
			
			case 1: {
				urlBuilder.scheme("http");
				urlBuilder.encodedAuthority(AppApplication.getSession().getServerAuthority());
				
				path = "files/xml";
				
				path = FileUtils.joinPath(path, AppApplication.getSession().getFilesPath());
				break;
			}
			
			case 2: {
				urlBuilder.scheme("http");
				urlBuilder.encodedAuthority(AppApplication.getSession().getServerAuthority());
				
				path = "files/map";
				
				path = FileUtils.joinPath(path, AppApplication.getSession().getFilesPath());
				break;
			}
			
			case 3: {
				// Builds the kind-2 URL and joins the segment "beacon" onto it with
				// FileUtils.joinPath.
				return FileUtils.joinPath(buildUrl(2), "beacon");
			}
			
			case 11 : {
				urlBuilder.scheme("https");
				
				urlBuilder.encodedAuthority(AppApplication.getSession().getServerAuthority());
				
				path = "cms/IF";
				
				break;
			}
			
			case 14 : {
				urlBuilder.scheme("https");
				
				urlBuilder.encodedAuthority(bundle.getString("authority"));
				
				path = "cms/token";
				
				urlBuilder.path(path);
				urlBuilder.appendPath("check.php");
				
				return urlBuilder.toString();
			}
			
			default:
				return urlBuilder.toString();
		}
		
		urlBuilder.path(path);
		
		return urlBuilder.toString();
	}
}
