/*
 * Glide request builder whose option setters keep requestOptions as an AppRequestOptions and whose
 * overrides return AppRequestBuilder instead of the parent type. Each setter takes the options
 * from getMutableOptions and reuses them if they are already AppRequestOptions. Otherwise it
 * builds a fresh AppRequestOptions filled from requestOptions by withOptions. It then applies its
 * one change and stores the result back. Each override of a parent method forwards to a public
 * helper that calls the super version and casts, so the helpers must keep calling super; calling
 * the overridden method instead would recurse forever.
 */
package jp.co.dalvozo.newsstand.network;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Builder whose option setters store an AppRequestOptions into requestOptions and return this, so calls can be
 * chained.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType>
		implements Cloneable {
	
	/**
	 * Package-private; AppRequestManager.asType creates builders through it with its own Glide,
	 * manager and context.
	 */
	AppRequestBuilder(
			Glide glide,
			RequestManager requestManager,
			Class<TranscodeType> transcodeClass,
			Context context) {
		super(glide, requestManager, transcodeClass, context);
	}
	
	// 現在のオプションがAppRequestOptionsでなければ、既存のオプションを引き継いだAppRequestOptionsに置き換えてから設定する
	public AppRequestBuilder<TranscodeType> setPlaceholder(int resourceId) {
		this.requestOptions = (getMutableOptions() instanceof AppRequestOptions
				? (AppRequestOptions) getMutableOptions()
				: new AppRequestOptions().withOptions(requestOptions))
				.setPlaceholder(resourceId);
		return this;
	}
	
	/**
	 * Same reuse-or-convert step as setPlaceholder; options already in requestOptions are carried over.
	 */
	public AppRequestBuilder<TranscodeType> setOverrideSize(int width, int height) {
		this.requestOptions = (getMutableOptions() instanceof AppRequestOptions
				? (AppRequestOptions) getMutableOptions()
				: new AppRequestOptions().withOptions(requestOptions))
				.setOverrideSize(width, height);
		return this;
	}
	
	/**
	 * Same conversion step as setPlaceholder, but with the drawable form of the placeholder.
	 */
	public AppRequestBuilder<TranscodeType> setPlaceholderDrawable(Drawable drawable) {
		this.requestOptions = (getMutableOptions() instanceof AppRequestOptions
				? (AppRequestOptions) getMutableOptions()
				: new AppRequestOptions().withOptions(requestOptions))
				.setPlaceholderDrawable(drawable);
		return this;
	}
	
	public AppRequestBuilder<TranscodeType> setDiskCacheStrategy(DiskCacheStrategy strategy) {
		this.requestOptions = (getMutableOptions() instanceof AppRequestOptions
				? (AppRequestOptions) getMutableOptions()
				: new AppRequestOptions().withOptions(requestOptions)).setDiskCacheStrategy(strategy);
		return this;
	}
	
	public AppRequestBuilder<TranscodeType> setSignature(Key key) {
		this.requestOptions = (getMutableOptions() instanceof AppRequestOptions
				? (AppRequestOptions) getMutableOptions()
				: new AppRequestOptions().withOptions(requestOptions)).setSignature(key);
		return this;
	}
	
	@Override
	public AppRequestBuilder<TranscodeType> apply(RequestOptions options) {
		return this.applyOptions(options);
	}
	
	@Override
	public AppRequestBuilder<TranscodeType> load(Object model) {
		return this.loadObject(model);
	}
	
	@Override
	public AppRequestBuilder<TranscodeType> load(String model) {
		return this.loadString(model);
	}
	
	@Override
	public AppRequestBuilder<TranscodeType> clone() {
		return this.copy();
	}
	
	@Override
	public AppRequestBuilder<TranscodeType> listener(RequestListener requestListener) {
		return this.addListenerTyped(requestListener);
	}
	
	public AppRequestBuilder<TranscodeType> applyOptions(RequestOptions options) {
		// The cast relies on super.apply returning this builder; a result of another builder type
		// would throw ClassCastException.
		return (AppRequestBuilder) super.apply(options);
	}
	
	public AppRequestBuilder<TranscodeType> loadObject(Object resourceModel) {
		return (AppRequestBuilder) super.load(resourceModel);
	}
	
	public AppRequestBuilder<TranscodeType> loadString(String resourceModel) {
		return (AppRequestBuilder) super.load(resourceModel);
	}
	
	/**
	 * Turns off animation through copyDontAnimate, which calls RequestOptions.dontAnimate on the
	 * converted options.
	 */
	public AppRequestBuilder<TranscodeType> setDontAnimate() {
		this.requestOptions = (getMutableOptions() instanceof AppRequestOptions
				? (AppRequestOptions) getMutableOptions()
				: new AppRequestOptions().withOptions(requestOptions))
				.copyDontAnimate();
		return this;
	}
	
	public AppRequestBuilder<TranscodeType> copy() {
		// clone() forwards here; the cast relies on RequestBuilder.clone producing an object of
		// this runtime class, as Object.clone does.
		return (AppRequestBuilder<TranscodeType>) super.clone();
	}
	
	/**
	 * Reached from listener(); the typed parameter lets the raw RequestListener from that override
	 * pass through unchecked.
	 */
	public AppRequestBuilder<TranscodeType> addListenerTyped(RequestListener<TranscodeType> requestListener) {
		return (AppRequestBuilder) super.listener(requestListener);
	}
	
	/**
	 * Forwards to RequestBuilder.addListener directly, whereas listener() is routed through
	 * addListenerTyped.
	 */
	public AppRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
		return (AppRequestBuilder) super.addListener(requestListener);
	}
	
}
