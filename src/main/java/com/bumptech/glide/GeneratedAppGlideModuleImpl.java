/*
 * Lets Glide apply the app's own module. Every call is passed to one NewsstandAppGlideModule,
 * which is created with this object. No manifest-declared module class is excluded, and the
 * request-manager factory makes each manager Glide builds an AppRequestManager.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

import jp.co.dalvozo.newsstand.network.AppRequestManager;
import jp.co.dalvozo.newsstand.network.NewsstandAppGlideModule;

/**
 * The class Glide's annotation processor makes for an app's AppGlideModule: Glide finds it by
 * name, applies NewsstandAppGlideModule through it, and builds its request managers as the
 * project's AppRequestManager.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
	/**
	 * Made once in the constructor. applyOptions, registerComponents and isManifestParsingEnabled
	 * all go to this same instance, so any state it keeps between those calls is shared.
	 */
	private final NewsstandAppGlideModule appGlideModule;

	GeneratedAppGlideModuleImpl() {
		appGlideModule = new NewsstandAppGlideModule();
	}

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		appGlideModule.applyOptions(context, builder);
	}

	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
		appGlideModule.registerComponents(context, glide, registry);
	}

	@Override
	public boolean isManifestParsingEnabled() {
		return appGlideModule.isManifestParsingEnabled();
	}

	@Override
	public Set<Class<?>> getExcludedModuleClasses() {
		return Collections.emptySet();
	}

	@Override
	RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
		// The retriever calls build for every new request manager. Each manager it hands out is
		// therefore an AppRequestManager, built with the same glide, lifecycle, tree node and
		// context.
		return new RequestManagerRetriever.RequestManagerFactory() {
			@Override
			public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
				return new AppRequestManager(glide, lifecycle, treeNode, context);
			}
		};
	}
}
