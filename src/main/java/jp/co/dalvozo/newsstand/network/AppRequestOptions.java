/*
 * RequestOptions subclass whose overridden builder methods return AppRequestOptions instances, so
 * option chains started from AppRequestBuilder or AppRequestManager keep this type. Each override
 * only forwards to a final public helper, and each helper calls the super version and casts the
 * result. The casts hold as long as the parent returns this object or a clone of it, since
 * Object.clone keeps the runtime class. Helpers must call super, never the overridden name, or the
 * pair would call each other forever.
 */
package jp.co.dalvozo.newsstand.network;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions implements Cloneable {
	
	/**
	 * clone() forwards here; the cast relies on RequestOptions.clone returning an instance of this
	 * class.
	 */
	public final AppRequestOptions copy() {
		return (AppRequestOptions) super.clone();
	}
	
	/**
	 * These transformation helpers back the overrides of fitCenter, circleCrop, dontAnimate,
	 * dontTransform, optionalCenterCrop and centerCrop further down; each calls the parent version
	 * so the override is not re-entered.
	 */
	public final AppRequestOptions copyFitCenter() {
		return (AppRequestOptions) super.fitCenter();
	}
	
	public final AppRequestOptions copyCircleCrop() {
		return (AppRequestOptions) super.circleCrop();
	}
	
	public final AppRequestOptions copyDontAnimate() {
		return (AppRequestOptions) super.dontAnimate();
	}
	
	public final AppRequestOptions copyNoTransform() {
		return (AppRequestOptions) super.dontTransform();
	}
	
	public final AppRequestOptions copyOptionalCenterCrop() {
		return (AppRequestOptions) super.optionalCenterCrop();
	}
	
	public final AppRequestOptions copyCenterCrop() {
		return (AppRequestOptions) super.centerCrop();
	}
	
	// 親クラスのメソッドはAppRequestOptionsを返す実装へ委譲する
	
	@Override
	public RequestOptions clone() {
		return this.copy();
	}
	
	@Override
	public RequestOptions sizeMultiplier(float sizeMultiplier) {
		return this.setScale(sizeMultiplier);
	}
	
	@Override
	public RequestOptions placeholder(int resourceId) {
		return this.setPlaceholder(resourceId);
	}
	
	@Override
	public RequestOptions override(int width, int height) {
		return this.setOverrideSize(width, height);
	}
	
	@Override
	public RequestOptions placeholder(Drawable drawable) {
		return this.setPlaceholderDrawable(drawable);
	}
	
	@Override
	public RequestOptions apply(RequestOptions other) {
		return this.withOptions(other);
	}
	
	@Override
	public RequestOptions priority(Priority priority) {
		return this.setPriority(priority);
	}
	
	@Override
	public RequestOptions downsample(DownsampleStrategy downsampleStrategy) {
		return this.setDownsampleStrategy(downsampleStrategy);
	}
	
	@Override
	public RequestOptions set(Option option, Object value) {
		// The raw Option and Object parameters match the parent's erased signature and reach the
		// generic setOption without a compile-time type check.
		return this.setOption(option, value);
	}
	
	@Override
	public RequestOptions transform(Transformation transformation) {
		// The raw Transformation is passed on as Transformation<Bitmap> unchecked.
		return this.setTransformation(transformation);
	}
	
	@Override
	public RequestOptions useAnimationPool(boolean useAnimationPool) {
		return this.setUseAnimationPool(useAnimationPool);
	}
	
	@Override
	public RequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
		return this.setDiskCacheStrategy(diskCacheStrategy);
	}
	
	@Override
	public RequestOptions signature(Key key) {
		return this.setSignature(key);
	}
	
	@Override
	public RequestOptions decode(Class decodeClass) {
		return this.setDecodeType(decodeClass);
	}
	
	@Override
	public RequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
		return this.setOnlyRetrieveFromCache(onlyRetrieveFromCache);
	}
	
	public final AppRequestOptions setScale(float sizeMultiplier) {
		return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
	}
	
	public final AppRequestOptions setPlaceholder(int resourceId) {
		// Called by AppRequestBuilder.setPlaceholder on the options it keeps, and by
		// placeholder(int) above.
		return (AppRequestOptions) super.placeholder(resourceId);
	}
	
	public final AppRequestOptions setOverrideSize(int width, int height) {
		// AppRequestBuilder.setOverrideSize calls this; width and height go to
		// RequestOptions.override unchanged.
		return (AppRequestOptions) super.override(width, height);
	}
	
	public final AppRequestOptions setPlaceholderDrawable(Drawable drawable) {
		return (AppRequestOptions) super.placeholder(drawable);
	}
	
	/**
	 * Copies the settings of other onto this instance through RequestOptions.apply; on a fresh
	 * instance this is how AppRequestBuilder and AppRequestManager convert plain options into this
	 * type.
	 */
	public final AppRequestOptions withOptions(RequestOptions other) {
		return (AppRequestOptions) super.apply(other);
	}
	
	public final AppRequestOptions setPriority(Priority priority) {
		return (AppRequestOptions) super.priority(priority);
	}
	
	public final AppRequestOptions setDownsampleStrategy(DownsampleStrategy downsampleStrategy) {
		return (AppRequestOptions) super.downsample(downsampleStrategy);
	}
	
	public final <T> AppRequestOptions setOption(Option<T> option, T value) {
		return (AppRequestOptions) super.set(option, value);
	}
	
	public final AppRequestOptions setTransformation(Transformation<Bitmap> transformation) {
		return (AppRequestOptions) super.transform(transformation);
	}
	
	public final AppRequestOptions setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
		// Called both by diskCacheStrategy above and by AppRequestBuilder.setDiskCacheStrategy.
		return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
	}
	
	public final AppRequestOptions setSignature(Key key) {
		// AppRequestBuilder.setSignature calls this with the key it is given.
		return (AppRequestOptions) super.signature(key);
	}
	
	public final AppRequestOptions setDecodeType(Class<?> decodeClass) {
		// Typed Class<?> so the raw decode override above can pass any class.
		return (AppRequestOptions) super.decode(decodeClass);
	}
	
	public final AppRequestOptions setUseAnimationPool(boolean useAnimationPool) {
		return (AppRequestOptions) super.useAnimationPool(useAnimationPool);
	}
	
	@Override
	public RequestOptions fitCenter() {
		return this.copyFitCenter();
	}
	
	public final AppRequestOptions setOnlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
		return (AppRequestOptions) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
	}
	
	@Override
	public RequestOptions circleCrop() {
		return this.copyCircleCrop();
	}
	
	@Override
	public RequestOptions dontAnimate() {
		return this.copyDontAnimate();
	}
	
	@Override
	public RequestOptions dontTransform() {
		return this.copyNoTransform();
	}
	
	@Override
	public RequestOptions optionalCenterCrop() {
		return this.copyOptionalCenterCrop();
	}
	
	@Override
	public RequestOptions centerCrop() {
		return this.copyCenterCrop();
	}
	
}
