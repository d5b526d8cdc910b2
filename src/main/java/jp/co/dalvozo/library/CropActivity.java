/*
 * Shows the current book page in a CropPageView that fills a layout container and, when the crop
 * menu action is picked, saves the cropped bitmap as a PNG in the cache "images" directory and
 * offers it through a share chooser. Startup is chained through handler posts: onCreate sets the
 * content view, then setupToolbar runs, then cancelToast finds the container and has
 * CropController build the crop view, and onCropViewReady runs last. A configuration change runs
 * cancelToast again, which tears down the old view and builds a new one. Back and toolbar
 * navigation end in setResultAndFinish, which logs the end of cropping and finishes.
 */
package jp.co.dalvozo.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.viewer.log.EventLogger;
import jp.co.dalvozo.viewer2.CropPageView;
import jp.co.dalvozo.viewer2.PageTurnListener;

public class CropActivity extends BaseActivity
{

	private static final String logTag = "a";
	
	/**
	 * Owns the CropPageView placed in the container and the rectangle it crops within. It also
	 * serves as the view's PageTurnListener, passed in setCropRegion, and shows what the view
	 * reports as error dialogs.
	 */
	class CropController implements PageTurnListener
	{
		/**
		 * Holds the container bounds taken in the delayed runnable; null until that runnable first
		 * runs.
		 */
		private Rect cropRect;
		private CropPageView cropImageView = null;
		/**
		 * Page number looked up for the cached book path and orientation; -1 until the first
		 * layout.
		 */
		private int cropStyle = -1;
		/**
		 * Set from DisplayUtils.isLandscape for the new configuration, not from screen size.
		 */
		private boolean isTablet = false;
		
		@Override
		public void onPageChanged(int messageResourceId)
		{
			// The callback carries a string resource id, shown as an error dialog.
			CropActivity.this.showErrorDialog(messageResourceId);
		}
		
		protected void releaseCropView()
		{
			// The null check makes this a no-op on the first layout and when called twice in a
			// row.
			if (cropImageView != null)
			{
				container.removeView(cropImageView);
				
				cropImageView.hide();
				cropImageView = null;
			}
		}
		
		protected void layoutForConfiguration(Configuration newConfig)
		{
			// Dropping the previous view first keeps only one CropPageView in the container after
			// each configuration change.
			releaseCropView();
			
			isTablet = DisplayUtils.isLandscape(newConfig);
			String filepath = ContentCacheManager.getCachePath(getApplicationContext(), controller.getBookIdOrDefault());
			cropStyle = controller.getBookSession().getPageNumberFor(filepath, isTablet);
			cropImageView = new CropPageView(getApplicationContext(), cropStyle, isTablet);
			
			container.addView(cropImageView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			// The crop region is read after controller.mediumAnimDuration, so the container
			// bounds reflect the finished layout.
			cropImageView.postDelayed(new Runnable() {

				@Override
				public void run()
				{
					// getLeft/getTop/getRight/getBottom are in the parent's coordinates, so the
					// rectangle is the container's frame within its parent.
					cropRect = new Rect(container.getLeft(), container.getTop(),
							container.getRight(), container.getBottom());
					cropImageView.setCropRegion(cropRect, CropController.this);
					cropImageView.show();
				}
			}, controller.mediumAnimDuration);
		}
		
		protected Bitmap getCroppedBitmap()
		{
			// The caller treats a null result as a crop outside the page.
			return cropImageView.getCroppedImage();
		}
	}
	
	/**
	 * Created on the first cancelToast and reused across configuration changes.
	 */
	private CropController cropView = null;
	/**
	 * Looked up again on each cancelToast; it stays null until the first one runs, which
	 * onWindowFocusChanged checks.
	 */
	private ViewGroup container;
	
	@Override
	protected void setResultAndFinish(Bundle transitionPage)
	{
		super.setResultAndFinish(transitionPage);
		
		// Logs with false here, while losing window focus logs with true.
		EventLogger.logCropEnd(getApplicationContext(), false);
		
		finish();
	}
	
	protected void setupToolbar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.mrsw_menu_top);
		
		if (toolbar != null)
		{
			toolbar.setTitle(R.string.mrsw_activity_title_crop);
			toolbar.setSubtitle(R.string.mrsw_crop_sub_title);
			
			toolbar.setNavigationIcon(ColorHelper.tintDrawableWith(getApplicationContext(), R.drawable.mrsw_menu_back, R.color.mrsw_white));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
			
			addBackground(toolbar);
		}
		
		// Posted so the container setup runs on a later handler pass, after the toolbar is set up.
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				cancelToast();
			}
		});
	}
	
	protected void cancelToast()
	{
		// Fetched again each time so later steps use the view from the current content view.
		container = (ViewGroup)findViewById(R.id.mrsw_layout_activity_view);
		container.setBackgroundColor(controller.getBackgroundColor(getApplicationContext()));
		
		if (cropView == null)
		{
			cropView = new CropController();
		}
		// Uses the current resource configuration, so the same call serves both the first layout
		// and configuration changes.
		cropView.layoutForConfiguration(getResources().getConfiguration());

		handler.post(new Runnable() {
			@Override
			public void run()
			{
				onCropViewReady();
			}
		});
	}
	
	/**
	 * Empty hook that subclasses can override.
	 */
	protected void onCropViewReady()
	{
	}
	
	@Override
	public void onBackPressed()
	{
		setResultAndFinish(null);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Posted so the rebuild runs after the superclass has handled the change.
		handler.post(new Runnable() {
			
			@Override
			public void run()
			{
				cancelToast();

			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mrsw_activity_crop);
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				setupToolbar();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mrsw_activity_crop, menu);
		MenuItem item = menu.findItem(R.id.mrsw_action_crop);
		
		ColorHelper.tintDrawableColor(getApplicationContext(), item.getIcon(), R.color.mrsw_white);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		
		// Home behaves like back.
		if (itemId == android.R.id.home) 
		{
			onBackPressed();
			return true;
		}
		else if (itemId == R.id.mrsw_action_crop)
		{
			// The crop action does nothing until the crop controller exists.
			if (cropView != null)
			{
				Bitmap image = cropView.getCroppedBitmap();

				if (image != null)
				{
					FileOutputStream fos = null;
					
					try
					{
						String imgDir = "images";
						// Files go under cacheDir/images, and the directory is created on first
						// use.
						final File dir = new File(getCacheDir(), imgDir);
						String imgName = "share_image_";
						String imgExt = ".png";
						
						if(!dir.exists())
						{
							dir.mkdirs();
						}
						
						String filepath = ContentCacheManager.getCachePath(getApplicationContext(), controller.getBookIdOrDefault());
						// With cache path "p" and book id "7" the name is share_image_p_7.png, so
						// each share of the same book overwrites the previous file.
						File file = new File(dir, imgName + filepath + "_" + controller.getBookIdOrDefault() + imgExt);
						// PNG is lossless, so Bitmap.compress ignores this quality value.
						int quality = 95;
						fos = new FileOutputStream(file.getAbsolutePath());
						
						//JPEG／PNG形式のいずれかのフォーマットで圧縮
						if (image.compress(Bitmap.CompressFormat.PNG, quality, fos))
						{
							String title = getString(R.string.app_name) + " " + controller.getTitle();
							String text = controller.getShareText().getText();
							// The "@@(page)@@" placeholder in the share text is replaced with the
							// cache path string.
							text = text.replace("@@(page)@@", filepath);
							
							
							Intent shareIntent = new Intent();
							//送り手
							String authority = getPackageName() + ".mrswlibrary.fileProvider";
							// The authority must match a FileProvider entry whose paths include
							// this file; otherwise getUriForFile throws, and the catch below shows
							// the exception toast.
							Uri uri =  FileProvider.getUriForFile(getApplicationContext(), authority, file);
							
							// ファイルを共有する場合
							shareIntent.setAction(Intent.ACTION_SEND);
							// Lets the receiving app read the content URI.
							shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							shareIntent.setDataAndType(uri, "image/png");
							shareIntent.setType("image/png");
							
							// ファイルデータ
							shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
							
							//共有メッセージ
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							
							//共有メッセージのタイトル
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
							
							startActivity(Intent.createChooser(shareIntent, getString(R.string.mrsw_crop_chooser_title)));
							
						}
						else
						{
							showToastResource(R.string.mrsw_crop_error_failed_to_output_image);
						}
					}
					catch(Exception e)
					{
						// Any failure while writing or building the URI ends in the generic error
						// toast.
						showToastResource(R.string.mrsw_crop_error_exception);
					}
					finally
					{
						// Runs on every path, including compress failure and exceptions.
						FileUtils.closeQuietly(fos);
					}
				}
				else
				{
					showToastResource(R.string.mrsw_crop_error_out_of_range);
				}
			}
		}
		
		// The crop action also falls through to the superclass; only home returns true directly.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus)
		{
			// The logger is initialized only after cancelToast has set the container.
			if (container != null)
			{
				EventLogger.init(getApplicationContext());
			}
		}
		else
		{
			// Losing focus, for example when the share chooser opens, is logged as a crop end with
			// true.
			EventLogger.logCropEnd(getApplicationContext(), true);
		}
	}
}
