/*
 * Subclasses Glide's AppGlideModule without overriding any method.
 */
package jp.co.dalvozo.newsstand.network;

import com.bumptech.glide.module.AppGlideModule;

public class NewsstandAppGlideModule extends AppGlideModule {

}
