/*
 * Glide request manager that hands out AppRequestBuilder instances and keeps its default options
 * as AppRequestOptions. as() builds the builder directly through asType, while load, asBitmap and
 * asDrawable call the parent and cast, which works only if the parent produces its builder through
 * the overridden as().
 */
package jp.co.dalvozo.newsstand.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {
	public AppRequestManager(
			Glide glide,
			Lifecycle glideLifecycle,
			RequestManagerTreeNode treeNode,
			Context context) {
		super(glide, glideLifecycle, treeNode, context);
	}
	
	@Override
	public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
		return this.asType(resourceClass);
	}
	
	@Override
	public AppRequestBuilder<Drawable> load(String model) {
		return this.loadPath(model);
	}
	
	// AppRequestOptions以外のオプションはAppRequestOptionsに変換してから設定する
	@Override
	protected void setRequestOptions(RequestOptions options) {
		// withOptions on a fresh AppRequestOptions copies the given options' settings onto the new
		// instance, so a plain RequestOptions keeps its values after conversion.
		super.setRequestOptions(
				options instanceof AppRequestOptions
						? options
						: new AppRequestOptions().withOptions(options));
	}
	
	public AppRequestBuilder<Drawable> loadPath(String resId) {
		return (AppRequestBuilder<Drawable>) super.load(resId);
	}
	
	public <ResourceType> AppRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
		// Each call makes a new builder bound to this manager, its Glide and its context.
		return new AppRequestBuilder<>(this.glide, this, resourceClass, this.context);
	}
	
	@Override
	public AppRequestBuilder<Bitmap> asBitmap() {
		return (AppRequestBuilder) super.asBitmap();
	}
	
	@Override
	public AppRequestBuilder<Drawable> asDrawable() {
		return (AppRequestBuilder) super.asDrawable();
	}
	
}
