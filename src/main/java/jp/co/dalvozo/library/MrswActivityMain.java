/*
 * Runs one reading session. onCreate sets up the movie overlay and the audio receiver. initialize
 * then opens the content through controller, restores the stored page, builds the menus, starts
 * loading, and posts buildViewer until the container has a size. The page views and windows report
 * back through the listener fields and the BalloonControl, ReaderMenu and tap callbacks. Every
 * page move funnels through movePage and onViewerPageChanged, which keep currentPage, spreadMode,
 * the menu and the stored position in step. Dialogs answer in onDialogResult, keyed by type and
 * action, and other screens answer in onActivityResult.
 */
package jp.co.dalvozo.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.dalvozo.annotation.AnnotationSession;
import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.listener.TextListener;
import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.model.content.PlaybackState;
import jp.co.dalvozo.common.model2.TextPosition;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.support.NetworkUtils;
import jp.co.dalvozo.dialog.AboutDialogFragment;
import jp.co.dalvozo.dialog.BaseDialogFragment;
import jp.co.dalvozo.dialog.ContainerDialogFragment;
import jp.co.dalvozo.dialog.NoteEditorDialogFragment;
import jp.co.dalvozo.dialog.TutorialDialogFragment;
import jp.co.dalvozo.dialog.TweetDialogFragment;
import jp.co.dalvozo.dialog.TweetSettingsDialogFragment;
import jp.co.dalvozo.dialog.TweetTimelineDialogFragment;
import jp.co.dalvozo.dialog.ViewerSettingsDialog;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.library.cache2.PageInfo;
import jp.co.dalvozo.library.document.ContentsData;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.SheetCharInfo;
import jp.co.dalvozo.navigation.NavigationWindow;
import jp.co.dalvozo.navigation.ViewEventListener;
import jp.co.dalvozo.speech.engine.EngineControl;
import jp.co.dalvozo.speech.engine.SpeechCallback;
import jp.co.dalvozo.speech.engine.SpeechController;
import jp.co.dalvozo.tapguide.TapGuideListener;
import jp.co.dalvozo.tapguide.TapGuideView;
import jp.co.dalvozo.toolbar.FadingLayout;
import jp.co.dalvozo.toolbar.SpeechToolbar;
import jp.co.dalvozo.tweet.TweetApi;
import jp.co.dalvozo.viewer.log.EventLogger;
import jp.co.dalvozo.viewer.ui.ArticleView;
import jp.co.dalvozo.viewer.ui.EmbeddedPageView;
import jp.co.dalvozo.viewer.ui.FloatWindow;
import jp.co.dalvozo.viewer.ui.SlideshowView;
import jp.co.dalvozo.viewer2.AudioPlayerController;
import jp.co.dalvozo.viewer2.BalloonControl;
import jp.co.dalvozo.viewer2.DrawerMenu;
import jp.co.dalvozo.viewer2.FabController;
import jp.co.dalvozo.viewer2.MediaOverlayController;
import jp.co.dalvozo.viewer2.PageScrollView;
import jp.co.dalvozo.viewer2.PageViewer;
import jp.co.dalvozo.viewer2.ReaderMenu;
import jp.co.dalvozo.viewer2.SpreadPageView;

/**
 * The viewer. DownloadController starts it with the prepared content (extras CONTENT_ID,
 * DATASET_CONTENT and DATASET_VIEWER). It shows the pages in a PageScrollView (vertical books or
 * the vertical scroll setting) or a SpreadPageView, records the reading position, toggles
 * bookmarks, and starts the other screens from the drawer (ids 101-702); their result bundles
 * move the reader. Leaving returns RETURN_UPDATE_BOOKMARK and RETURN_UPDATE_EDITOR, an error
 * RESULT_FIRST_USER with RETURN_CODE.
 */
public class MrswActivityMain extends BaseActivity implements BaseDialogFragment.DialogListener,
		BalloonControl, ReaderMenu.MenuListener, FabController.FabListener,
		AdapterView.OnItemClickListener, AudioPlayerController.BusyListener, TapGuideListener,
		FadingLayout.FadingLayoutHost
{
	/**
	 * Most codes equal the drawer id of the entry that starts the screen (101 search, 201 edit,
	 * 301 crop, 701 help). onActivityResult tests only REQUEST_EDIT by code and reads the rest by
	 * the result's fragmentId.
	 */
	private static final int REQUEST_SEARCH = 101;
	private static final int REQUEST_EDIT = 201;
	private static final int REQUEST_CROP = 301;
	private static final int REQUEST_TWEET_OAUTH = 401;
	private static final int REQUEST_NAVIGATION = 501;
	private static final int REQUEST_HELP = 701;
	
	/**
	 * Parent of everything the activity adds. The page view goes in at index 0 and the tap guide
	 * just above it, while windows and toolbars are appended on top.
	 */
	private ViewGroup contentView = null;
	/**
	 * Null until buildViewer runs after the first layout, so every handler that reaches it checks
	 * for null first.
	 */
	private PageViewer pageViewer = null;
	private ReaderMenu readerMenu = null;
	private DrawerMenu drawerMenu = null;
	private FabController fabController = null;
	private AudioPlayerController audioController = null;
	private TapGuideView tapGuide = null;
	private FloatWindow floatWindow = null;
	private MediaOverlayController mediaOverlay = null;
	private NavigationWindow navigationWindow = null;
	private MrswReceiverAudioController audioReceiver = null;
	
	/**
	 * The page (a sheet in spread mode, else an image) the viewer shows, as last recorded.
	 */
	private int currentPage = 0;
	/**
	 * Starts true in landscape, then follows the page view through onViewerPageChanged. Page
	 * numbers count sheets when it is true, so it changes together with currentPage.
	 */
	private boolean spreadMode = false;
	/**
	 * The last load error, kept so that the error dialog's closing answer (type 100, action 2) can
	 * hand it to finishWithError.
	 */
	private int errorCode = 0;
	
	/**
	 * Load progress of the content's files, shown in the top bar until the run ends.
	 */
	private final Callbacks.OnPageChangeListener loadListener = new Callbacks.OnPageChangeListener()
	{
		// The file count from onPageScrolled, paired with each completed count; 0 until the first
		// count arrives.
		private int total = 0;
		
		@Override
		public void onPageScrolled(int count)
		{
			total = count;
		}
		
		@Override
		public void onPageSelected(int completed)
		{
			// The listener exists from construction, before initialize creates the menu, so the
			// menu is checked for null.
			if (readerMenu != null)
				readerMenu.setLoadProgress(completed, total);
		}
		
		@Override
		public void onPageReleased(int code)
		{
			if (readerMenu != null)
				readerMenu.hideProgress(true);
			
			// -10000 is a cancel, not a failure.
			if (code != 0 && code != -10000)
			{
				// Stored before the dialog shows, so the dialog's close action can return this
				// code.
				errorCode = code;
				showErrorDialog(code);
			}
		}
	};
	
	/**
	 * A tap outside the window or on its close button closes it.
	 */
	private final FloatWindow.Listener floatListener = new FloatWindow.Listener()
	{
		@Override
		public void onAnchorSelected(AnchorInfo anchor)
		{
			openAnchor(anchor);
		}
		
		@Override
		public void onDismiss()
		{
			dismissFloatWindow();
		}
		
		@Override
		public void onLinkSelected(int toPage, String url)
		{
			// A non-negative page is an internal link and leaves a way back in the menu; a
			// negative one means the link is the URL.
			if (toPage >= 0)
				movePage(toPage, true);
			else
				openUrl(url);
		}
		
		@Override
		public void onPageChanged(int page) {}
		
		/**
		 * A slideshow or HTML package whose file failed to load reports the download result.
		 */
		@Override
		public void onPageSelected(int page)
		{
			if (page != 0)
				onLoadError(page);
		}
		
		@Override
		public boolean onQuery(String query, ArrayList<String> results)
		{
			return false;
		}
		
		@Override
		public void onReset()
		{
			// In speech mode, a window that resets starts reading again; otherwise readTextWindow
			// returns at once.
			readTextWindow();
		}
		
		@Override
		public void onTap()
		{
			dismissFloatWindow();
		}
		
		@Override
		public void onTextSelected(String text)
		{
			Bundle args = new Bundle();
			args.putString("queryText", text);
			// The selection travels as queryText inside an "args" bundle, and the chosen hit comes
			// back through onActivityResult.
			startActivityForResult(new Intent(MrswActivityMain.this, MrswActivitySearch.class).putExtra("args", args), REQUEST_SEARCH);
		}
	};
	
	/**
	 * The full-screen movie: it closes a floating window, reports a playback error and toggles the
	 * menu.
	 */
	private final MediaOverlayController.OverlayListener overlayListener = new MediaOverlayController.OverlayListener()
	{
		@Override
		public void onDismiss()
		{
			dismissFloatWindow();
		}
		
		@Override
		public void onPageSelected(int code)
		{
			// A movie error only shows a toast and leaves errorCode alone, so it never closes the
			// viewer.
			onMediaError(code);
		}
		
		@Override
		public void onTap()
		{
			readerMenu.toggleMenu();
		}
	};
	
	//------------------------------------------------------------------------
	
	/**
	 * Opens a link from a page, an advertisement or an HTML package in the browser.
	 */
	public void openUrl(String url)
	{
		try
		{
			// Uri.parse accepts any string. If no installed app handles the result, a toast shows
			// instead of the browser.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (ActivityNotFoundException e)
		{
			showToastResource(R.string.mrsw_message_common_error);
		}
	}
	
	private void initialize()
	{
		// Every later step reads the content through controller, so the dataset is opened first.
		controller = openDataset();
		
		// The last reading position, or the first page.
		spreadMode = DisplayUtils.isLandscape(getResources().getConfiguration());
		// The stored position is a page id, which recordPosition writes. It is converted here for
		// the current spread mode, so it survives a change of orientation between sessions.
		String pageId = ContentCacheManager.getCachePath(getApplicationContext(), controller.getBookIdOrDefault());
		currentPage = controller.getBookSession().getPageNumberFor(pageId, spreadMode);
		
		View root = findViewById(R.id.mrsw_widget_drawerlayout);
		// The menu starts on the same page and numbering that the viewer will use.
		readerMenu = new ReaderMenu(root, controller.getLayoutMode(), currentPage, spreadMode, this);
		Toolbar toolbar = readerMenu.getToolbar();
		toolbar.setTitle(controller.getTitle());
		toolbar.inflateMenu(R.menu.mrsw_activity_main);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (item.getItemId() == R.id.mrsw_action_bookmark)
					toggleBookmark();
				else if (item.getItemId() == R.id.mrsw_action_menu)
					drawerMenu.openDrawer();
				return true;
			}
		});
		drawerMenu = new DrawerMenu(root, this);
		fabController = new FabController(root, this);
		// The menu shows at the start, and the tweet button with it.
		fabController.updateOffset(readerMenu.isMenuShown(), 0);
		
		controller.initCache(getApplicationContext());
		// Loading starts here and reports through loadListener, so progress and any load error
		// reach the top bar and the error dialog.
		controller.openIndex(loadListener);
		
		// A complete cache cancels loading. A paged book that is offline without a complete cache
		// only shows a warning that cached pages alone can be viewed.
		if (ContentCacheManager.isComplete(getApplicationContext(), controller.getBookIdOrDefault(), controller.getLanguage()))
		{
			controller.cancelLoading();
		}
		else if (controller.isPaged() && !NetworkUtils.isOnline(getApplicationContext()))
		{
			showMessageDialog(getString(R.string.mrsw_message_warning_view_only_cached));
		}
		
		// LibraryManager.create has already pointed the annotations at this content.
		controller.configureTweet();
		EventLogger.logOpen(getApplicationContext());
		
		if (controller.getViewerPreferences().isTurningPageOnTapEnabled())
			showTapGuide(true);
		
		// The start-up tutorial shows on the first open only.
		if (!controller.getViewerPreferences().isTutorialStartUp())
		{
			showTutorial(1);
			// The flag is stored as soon as the tutorial shows, so the tutorial does not appear
			// again even if this run ends before it is closed.
			controller.setTutorialStartUp(true);
		}
		
		// The viewer needs the size of its container, known after the first layout.
		contentView.post(new Runnable() {
			@Override
			public void run()
			{
				// The post can run after a start-up error or a back press has finished the
				// activity; nothing is built then.
				if (!isFinishing())
					buildViewer();
			}
		});
	}
	
	/**
	 * Vertical books, and the vertical scroll setting, scroll their pages in a column; others page
	 * sideways.
	 */
	private void buildViewer()
	{
		// On a rebuild (after the editor) the old page view is removed first, so the old and new
		// views do not stack.
		if (pageViewer != null)
			contentView.removeView(pageViewer.getView());
		
		Rect bounds = new Rect(0, 0, contentView.getWidth(), contentView.getHeight());
		// A container that has no size yet falls back to the display's full width and height.
		if (bounds.isEmpty())
		{
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			bounds.set(0, 0, metrics.widthPixels, metrics.heightPixels);
		}
		
		// Only the scrolling view is given the bounds.
		if (controller.isVertical() || controller.getViewerPreferences().isVerticalScrollEnabled())
			pageViewer = new PageScrollView(this, currentPage, spreadMode, bounds, 0, this);
		else
			pageViewer = new SpreadPageView(this, currentPage, spreadMode, 0, this);
		
		// Index 0 keeps the pages below the tap guide, windows and toolbars that were already
		// added.
		contentView.addView(pageViewer.getView(), 0, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// The starting page is written at once, so a session with no page change still stores
		// where it opened.
		recordPosition();
	}
	
	/**
	 * Stores the page shown as the content's reading position (bookmark type 0).
	 */
	private void recordPosition()
	{
		PageInfo book = controller.getBookSession();
		String pageId = book.getFirstText(currentPage, spreadMode);
		
		// A page with no first text (null) stores nothing and leaves the previous position in
		// place.
		if (pageId != null)
			ContentCacheManager.insertPage(getApplicationContext(), controller.getBookIdOrDefault(), pageId, book.getPageOrder(pageId) + 1);
	}
	
	/**
	 * Picks up a page change made by the viewer, records it and moves the menus along.
	 */
	private void onViewerPageChanged()
	{
		if (pageViewer == null)
			return;
		
		int page = pageViewer.getCurrentViewNumber();
		boolean spread = pageViewer.getSpreadMode();
		
		// A negative page means the view has none yet. An unchanged page and mode return early, so
		// the same position is not written again.
		if (page < 0 || (page == currentPage && spread == spreadMode))
			return;
		
		currentPage = page;
		spreadMode = spread;
		// The menu's current page is set, and its list is scrolled to that page.
		readerMenu.setCurrentPage(page, spread);
		readerMenu.scrollToPage(page, spread);
		recordPosition();
	}
	
	/**
	 * With updateHistory, the menu offers a way back to the page left.
	 */
	private void movePage(int page, boolean updateHistory)
	{
		// Page numbers are checked against the count in the current numbering. With 10 sheets, -1
		// and 10 are ignored, so a tap past either end does nothing.
		if (pageViewer == null || page < 0 || page >= controller.getBookSession().getCount(spreadMode))
			return;
		
		// The page being left is offered before the move, while currentPage still holds it.
		if (updateHistory)
			readerMenu.showUndoPage(currentPage, spreadMode, true);
		
		pageViewer.setViewOptions(page, true, true, false, false);
		// Called at once, so the menu and the stored position follow without waiting for the view.
		// A later report of the same page is then a no-op.
		onViewerPageChanged();
	}
	
	/**
	 * Bookmarks every page of the current view, or clears them when one of them is bookmarked.
	 */
	private void toggleBookmark()
	{
		ContentCacheManager.refreshPageValidity(getApplicationContext(), controller.getBookIdOrDefault(), currentPage, spreadMode);
		// The menu's thumbnail is refreshed so that it shows the new bookmark state.
		readerMenu.refreshThumbnail(currentPage);
	}
	
	private void openNavigation(int tab)
	{
		Bundle args = new Bundle();
		
		args.putInt("sheetNumber", controller.getBookSession().getPageNumberFor(currentPage, spreadMode));
		args.putInt("position", tab);
		// The notes tab exists only where notes can be written.
		args.putInt("pagerCount", controller.isAnnotationEnabled() ? 4 : 3);
		
		startActivityForResult(new Intent(this, MrswActivityNavigation.class).putExtra("args", args), REQUEST_NAVIGATION);
	}
	
	private void showTapGuide(boolean enabled)
	{
		// A guide is built only when none exists. To pick up changed settings it must first be
		// removed, as onDialogResult does.
		if (enabled && tapGuide == null)
		{
			tapGuide = new TapGuideView(this, this);
			tapGuide.setGuideLayout(controller.isVertical());
			if (controller.getViewerPreferences().isDisplayTapArea())
				tapGuide.highlightTapAreas();
			
			// Above the pages, below the menus and buttons.
			contentView.addView(tapGuide, pageViewer != null ? 1 : 0, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		else if (!enabled && tapGuide != null)
		{
			contentView.removeView(tapGuide);
			tapGuide = null;
		}
	}
	
	/**
	 * The page's audio is fetched first, then played by the audio service.
	 */
	private void playAudio(String itemId)
	{
		// Created once, on the first audio, and kept until onDestroy releases it.
		if (audioController == null)
		{
			audioController = new AudioPlayerController(this, this);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Pinned to the bottom of the container and added after the pages, so it draws over
			// them.
			contentView.addView(audioController.getView(), params);
		}
		
		// The file is fetched first. A result of 0 plays it by name; any other result goes to the
		// load-error dialog.
		controller.downloadFile(itemId, 30000, new Callbacks.OnTextSelectedListener() {
			@Override
			public void onTextSelected(String name, int priority, int result)
			{
				if (result == 0)
				{
					audioController.prepare(name);
					audioController.show();
				}
				else
				{
					onLoadError(result);
				}
			}
		});
	}
	
	private void showFloatWindow(FloatWindow window, ElementInfo elementInfo, Rect rect)
	{
		// Only one floating window is open at a time, and closing the old one also stops a text
		// window's reading.
		dismissFloatWindow();
		
		floatWindow = window;
		// Added last, so it lies above the pages and any toolbar.
		contentView.addView(window, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		Rect viewRect = new Rect(0, 0, contentView.getWidth(), contentView.getHeight());
		window.setAnimationStartRect(rect);
		// The window position set in the viewer settings, else the media's own target; right-bound
		// books run right to left.
		window.setup(elementInfo, controller.getViewerPreferences().parseDisplayMode(elementInfo.getTarget()),
				rect, viewRect, controller.getLayoutMode() == 1, getToolbarHeight(), floatListener);
	}
	
	private void dismissFloatWindow()
	{
		// Closing the text window stops its reading.
		if (floatWindow instanceof ArticleView && (SpeechController.isSpeaking() || SpeechController.isPaused()))
			SpeechController.stopPlayback();
		
		// Closing when no window is open does nothing.
		if (floatWindow != null)
		{
			// floatWindow is cleared so that isShowing reports false and a later dismiss is a
			// no-op.
			contentView.removeView(floatWindow);
			floatWindow = null;
		}
	}
	
	private void showNoteEditor(int noteId, String text)
	{
		Bundle args = new Bundle();
		
		// Type 501 with action 100 brings the edited text back to onDialogResult, which passes
		// inputId and inputText to the page view.
		args.putInt("type", 501);
		args.putInt("action", 100);
		args.putInt("inputId", noteId);
		args.putString("inputText", text);
		
		NoteEditorDialogFragment.newInstance(args).show(getSupportFragmentManager(), NoteEditorDialogFragment.TAG);
	}
	
	private void showTutorial(int type)
	{
		Bundle args = new Bundle();
		// Type 1 is the start-up tutorial and type 3 the tweet tutorial; closing type 3 reaches
		// onDialogResult and opens the timeline.
		args.putInt("type", type);
		TutorialDialogFragment.newInstance(args).show(getSupportFragmentManager(), TutorialDialogFragment.class.getSimpleName());
	}
	
	private void finishWithError(int code)
	{
		// Loading stops before the result is set, and the caller receives the code under
		// RETURN_CODE.
		controller.stopLoading();
		
		setResult(Activity.RESULT_FIRST_USER, new Intent().putExtra("jp.co.dalvozo.library.intent.extra.RETURN_CODE", code));
		finish();
	}
	
	//------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be set before contentView is looked up; initialize also finds its views
		// in this layout.
		setContentView(R.layout.mrsw_activity_main);
		contentView = (ViewGroup) findViewById(R.id.mrsw_layout_activity_view);
		// A movie's full-screen button plays it over the whole reader.
		mediaOverlay = new MediaOverlayController(this, contentView, overlayListener);
		
		// Media keys and unplugged headphones reach the audio service once it reports running.
		audioReceiver = new MrswReceiverAudioController();
		
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(Intent.ACTION_MEDIA_BUTTON);
		filter.addAction("action.UPDATE_RUNNING_STATE");
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerReceiver(audioReceiver, filter);
		
		initialize();
		// A stored speech mode brings the speech toolbar with the viewer.
		if (SpeechController.isReady())
			enableSpeech(true);
	}
	
	@Override
	protected void onDestroy()
	{
		if (audioReceiver != null)
		{
			// The field is cleared so that the receiver is unregistered only once.
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (audioController != null)
			audioController.release();
		
		mediaOverlay.release();
		
		// Does nothing if speech was never on; otherwise it stops the reading and releases the
		// engine.
		enableSpeech(false);
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes the topmost layer first: the movie overlay, then the drawer, and only then
		// the viewer.
		if (mediaOverlay.isShowing())
			mediaOverlay.hide();
		else if (drawerMenu != null && drawerMenu.isDrawerOpen())
			drawerMenu.closeDrawer();
		else
			markFinished();
	}
	
	/**
	 * Loading stops, and the result tells whether bookmarks or annotations changed.
	 */
	@Override
	protected void markFinished()
	{
		super.markFinished();
		
		controller.stopLoading();
		
		Intent intent = new Intent();
		
		// Both extras carry the same isFlagSet value.
		intent.putExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_BOOKMARK", controller.isFlagSet());
		intent.putExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_EDITOR", controller.isFlagSet());
		// RESULT_OK is set even when nothing changed; the caller reads the two flags.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Navigation and search send back the page to show: fragmentId 4097-4100 and 4354 with a
	 * pageId, 4353 with the documentState of a text hit, which is also highlighted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Annotations may have changed, so the pages are built again.
		if (requestCode == REQUEST_EDIT && pageViewer != null)
			buildViewer();
		
		// This check comes after the rebuild, so a cancelled edit still rebuilds. A result without
		// extras moves nothing.
		if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null)
			return;
		
		Bundle extras = data.getExtras();
		PageInfo book = controller.getBookSession();
		
		switch (extras.getInt("fragmentId", 0))
		{
		case 4097:
		case 4098:
		case 4099:
		case 4100:
		case 4354:
			// Moves with back history. A page id that gives a number out of range is ignored by
			// movePage.
			movePage(book.getPageNumberFor(extras.getString("pageId"), spreadMode), true);
			break;
			
		case 4353:
			TextPosition position = (TextPosition) extras.getSerializable("documentState");
			if (position != null)
			{
				int page = book.getPageNumberFor(position.getPageId(), spreadMode);
				movePage(page, true);
				// movePage does not create the page view, so the view is checked again before the
				// hit is highlighted with the field names between its start and end.
				if (pageViewer != null)
					pageViewer.showPageWithTags(page, position.getAssetId(),
							book.getFieldNamesInRange(position.getAssetId(), position.getStartPosition(), position.getEndPosition()));
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * The drawer entry's view id names it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		drawerMenu.closeDrawer();
		
		switch (view.getId())
		{
		case 101:
			startActivityForResult(new Intent(this, MrswActivitySearch.class), REQUEST_SEARCH);
			break;
			
		// Pen, note and highlight open the editor on that tool.
		case 201:
		case 202:
		case 203:
			// The mode is the id minus 200: 201 gives 1 and 203 gives 3.
			AnnotationSession.getInstance().setMode(view.getId() - 200);
			startActivityForResult(new Intent(this, MrswActivityEdit.class), REQUEST_EDIT);
			break;
			
		case 301:
			startActivityForResult(new Intent(this, CropActivity.class), REQUEST_CROP);
			break;
			
		case 401:
			TweetSettingsDialogFragment.newInstance().show(getSupportFragmentManager(), TweetSettingsDialogFragment.TAG);
			break;
			
		// Thumbnails, chapters, bookmarks and notes are the navigation tabs 0 to 3.
		case 501:
		case 502:
		case 503:
		case 504:
			// The tab is the id minus 501, so 503 gives tab 2.
			openNavigation(view.getId() - 501);
			break;
			
		case 601:
			ViewerSettingsDialog.newInstance().show(getSupportFragmentManager(), ViewerSettingsDialog.TAG);
			break;
			
		case 701:
			startActivityForResult(new Intent(this, MrswActivityHelp.class), REQUEST_HELP);
			break;
			
		case 702:
			Bundle args = new Bundle();
			args.putString("title", controller.getTitle());
			AboutDialogFragment.newInstance(args).show(getSupportFragmentManager(), AboutDialogFragment.TAG);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Type 100 is a message (1 storage full, 2 an error that closes the viewer, 22 and 24 getting a
	 * voice), 200 the tweet settings (200 log in, 213 tweets on or off), 300 the tweets (201 a tweet
	 * picked in the timeline, 202 its account, 203 a tweet posted), 400 the viewer settings (1001
	 * turning pages by tap, 203 speech mode on or off) and 501 the text of a note. The tweet tutorial (type 3) opens the timeline once it
	 * is closed.
	 */
	@Override
	public void onDialogResult(Bundle bundle, int which)
	{
		// A bundle with no action or type reads 0, which no case acts on.
		int action = bundle.getInt("action", 0);
		
		switch (bundle.getInt("type", 0))
		{
		case 100:
			// Actions 1 and 2 act on any button; 22 and 24 act only on the positive one. For
			// action 2, errorCode holds the last load error, so the viewer closes with that code.
			if (action == 1)
				controller.enableRetry();
			else if (action == 2)
				finishWithError(errorCode);
			else if (action == 22 && which == DialogInterface.BUTTON_POSITIVE)
				SpeechController.downloadVoiceData(getApplicationContext(), voiceDataListener);
			else if (action == 24 && which == DialogInterface.BUTTON_POSITIVE)
				installSpeechData();
			break;
			
		case 200:
			if (action == 200)
			{
				startActivityForResult(new Intent(this, MrswActivityTweetOauth.class), REQUEST_TWEET_OAUTH);
			}
			else if (action == 213)
			{
				boolean enabled = bundle.getBoolean("enabled");
				// The setting is stored, the bottom bar follows it, and any text selection on the
				// page is cleared.
				controller.setTweetEnabled(enabled);
				fabController.setBottomBarShown(enabled);
				if (pageViewer != null)
					pageViewer.clearSelection();
			}
			break;
			
		case 300:
			if (action == 201 && pageViewer != null)
			{
				// The view moves to the tweet's page first and then opens the tweet; both steps
				// need the page view.
				movePage(controller.getBookSession().getPageNumberFor(bundle.getString("pageId"), spreadMode), true);
				pageViewer.openBook(bundle.getString("tweetId"));
			}
			else if (action == 202)
				openUrl("https://twitter.com/" + bundle.getString("screenName"));
			else if (action == 203 && pageViewer != null)
				pageViewer.clearSelection();
			break;
			
		case 3:
			// The tweet tutorial has been closed. onTweetClick has already set its flag, so this
			// time it fetches and opens the timeline.
			onTweetClick();
			break;
			
		case 400:
			if (action == 1001)
			{
				boolean enabled = bundle.getBoolean("enabled");
				controller.setTurningPageOnTapEnabled(enabled);
				// showTapGuide(true) does nothing while a guide exists, so the guide is removed
				// first. The new guide reads the current layout and tap-area settings.
				showTapGuide(false);
				showTapGuide(enabled);
			}
			else if (action == 203)
			{
				enableSpeech(bundle.getBoolean("enabled"));
			}
			else if (action == 212)
			{
				// The speech settings' button for a language that the platform reads.
				startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
			}
			break;
			
		case 501:
			// An absent id reads -1 and an absent text reads an empty string.
			if (action == 100 && pageViewer != null)
				pageViewer.showLink(bundle.getInt("inputId", -1), bundle.getString("inputText", ""));
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onDialogClosed(String tag) {}
	
	@Override
	public void onDestroyDialog(View dialog) {}
	
	//------------------------------------------------------------------------
	// ReaderMenu
	
	@Override
	public void onPageChanged(int page, boolean facing, boolean updateHistory, boolean fromRecord)
	{
		// facing and fromRecord are not used; the menu's choice goes through the same range check
		// as any other move.
		movePage(page, updateHistory);
	}
	
	@Override
	public void onPageSelected(int page) {}
	
	@Override
	public void onNavigate()
	{
		openNavigation(0);
	}
	
	@Override
	public void onBack()
	{
		markFinished();
	}
	
	@Override
	public void onMenuShown()
	{
		// The floating buttons and the page view follow the menu's visibility.
		fabController.updateOffset(true, 0);
		if (pageViewer != null)
			pageViewer.showMenu();
	}
	
	@Override
	public void onMenuHidden()
	{
		fabController.updateOffset(false, 0);
		if (pageViewer != null)
			pageViewer.hideMenu();
	}
	
	//------------------------------------------------------------------------
	// FabController, AudioPlayerController, TapGuideView and the audio toolbar
	
	/**
	 * The page's tweets are loaded again and its timeline opens; the first time the tweet tutorial
	 * shows instead.
	 */
	@Override
	public void onTweetClick()
	{
		if (pageViewer != null)
			pageViewer.clearSelection();
		
		// The first tap only shows the tutorial. Closing it comes back through onDialogResult type
		// 3, which calls this method again, now past the check.
		if (!controller.getViewerPreferences().isTutorialTweet())
		{
			controller.setTutorialTweet(true);
			showTutorial(3);
			return;
		}
		
		final Bundle args = new Bundle();
		int sheet = controller.getBookSession().getPageNumberFor(currentPage, spreadMode);
		args.putInt("sheetNumber", sheet);
		// The sheet's label string is the query, and the reply arrives later on the listener.
		TweetApi.fetchTweetList(controller.getBookSession().getLabel(sheet, true, ","), new TextListener() {
			@Override
			public void onTextChanged(String response)
			{
				// A reply that comes after the viewer was left opens nothing.
				if (getSupportFragmentManager().isStateSaved())
					return;
				// args is final so that the callback can add the response to the bundle built
				// here.
				args.putString("responseData", response);
				TweetTimelineDialogFragment.newInstance(args).show(getSupportFragmentManager(), TweetTimelineDialogFragment.TAG);
			}
		});
	}
	
	@Override
	public boolean isQuickViewOn()
	{
		return controller.getViewerPreferences().isQuickViewEnabled();
	}
	
	@Override
	public void setQuickViewOn(boolean on)
	{
		controller.setQuickViewEnabled(on);
	}
	
	@Override
	public void onBusyChanged(boolean isBusy) {}
	
	/**
	 * In a right-bound book the left side is the next page.
	 */
	@Override
	public void onLeftTap()
	{
		// Example in a left-bound book on page 5: a left tap asks for page 4 and a right tap for
		// page 6; in a right-bound book the two swap. movePage ignores a page past either end and
		// adds no history.
		movePage(controller.getLayoutMode() == 1 ? currentPage + 1 : currentPage - 1, false);
	}
	
	@Override
	public void onRightTap()
	{
		movePage(controller.getLayoutMode() == 1 ? currentPage - 1 : currentPage + 1, false);
	}
	
	@Override
	public void onTwoFingerRelease() {}
	
	/**
	 * The audio toolbar takes the bottom of the screen, so the reader's menus make way.
	 */
	@Override
	public void onShown(int hostId)
	{
		if (readerMenu.isMenuShown())
			readerMenu.hideMenu();
	}
	
	@Override
	public void onHidden() {}
	
	@Override
	public void onToggled() {}
	
	//------------------------------------------------------------------------
	// BalloonControl: the pages report to their host.
	
	/**
	 * Media links (type 1) are handled here: audio, web links, slideshows and HTML packages. So are
	 * page links (type 3) and the audio of a page (type 2) while the audio controller is enabled.
	 * Other taps go back to the page.
	 */
	@Override
	public boolean onAssetTap(int pageIndex, ElementInfo eInfo, Rect screenRect, PlaybackState state)
	{
		// A page link (type 3) moves the reader to the page that holds the linked image.
		if (eInfo.getType() == 3)
		{
			// Recorded in the back history, like other link jumps.
			movePage(controller.getBookSession().getPageNumberFor(eInfo.getPageId(), spreadMode), true);
			return true;
		}
		
		// A movie's full-screen button (type 2) hands over its state.
		if (eInfo.getType() == 2 && state != null && state.isFullscreen())
		{
			// The overlay gets the page index and the movie's playback state, and the tap is
			// consumed.
			mediaOverlay.show(pageIndex, eInfo, state);
			return true;
		}
		
		// Page audio counts only while the audio controller is enabled; otherwise such a tap goes
		// back to the page.
		boolean pageAudio = eInfo.getType() == 2 && eInfo.isAudio() && controller.isAudioControllerEnabled();
		
		if (eInfo.getType() != 1 && !pageAudio)
			return false;
		
		// The tapped asset's default entry supplies the id to play or open; without an entry, the
		// page handles the tap.
		ContentsData.Section.Item item = controller.getBookSession().getDefaultEntry(eInfo.getAssetId());
		if (item == null)
			return false;
		
		// The checks run in this order, so an audio entry never reaches the URL or window
		// branches. A text region opens only when the horizontal text mode is on or speech is
		// ready; otherwise the tap falls through to false.
		if (eInfo.isAudio())
			playAudio(item.getId());
		else if (eInfo.isTextUrl())
			openUrl(item.getId());
		else if (eInfo.isSlideshow())
			showFloatWindow(new SlideshowView(this), eInfo, screenRect);
		else if (eInfo.isHtmlPackage())
			showFloatWindow(new EmbeddedPageView(this), eInfo, screenRect);
		else if (eInfo.isMecl() && (controller.getViewerPreferences().isTextModeHorizontal() || SpeechController.isReady()))
			showTextWindow(eInfo, screenRect);
		else
			return false;
		
		return true;
	}
	
	/**
	 * A page's navigation panel opens the navigation window over the reader, which shows it
	 * enlarged; the window is sized by its parent, laid out here.
	 */
	@Override
	public boolean onLinkTap(int pageIndex, String linkId)
	{
		// Any open navigation window is released and removed first, so only one exists at a time.
		closeNavigationWindow();
		navigationWindow = new NavigationWindow(this);
		contentView.addView(navigationWindow, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		navigationWindow.setNavigationWindowEventListener(navigationListener);
		// The window opens on the tapped page's linked panel, with the page numbered for the
		// current mode.
		navigationWindow.openPage(controller.getBookSession().getPageNumberFor(pageIndex, spreadMode), linkId);
		return true;
	}
	
	/**
	 * The navigation window reports the page (an image) of the panel shown, and the reader moves
	 * there; a failed load of the page's image gets the load-error dialog; after it, and on a tap
	 * outside both move areas, the window closes.
	 */
	private final ViewEventListener navigationListener = new ViewEventListener()
	{
		@Override
		public boolean canHandle(int page)
		{
			// In spread mode the reported image is converted with getPageNumberFor before the
			// move; otherwise it is used as is. No back history is added.
			movePage(spreadMode ? controller.getBookSession().getPageNumberFor(page, false) : page, false);
			return true;
		}
		
		@Override
		public void handle(int code)
		{
			onLoadError(code);
		}
		
		@Override
		public void clear()
		{
			closeNavigationWindow();
		}
	};
	
	private void closeNavigationWindow()
	{
		if (navigationWindow != null)
		{
			navigationWindow.release();
			contentView.removeView(navigationWindow);
			navigationWindow = null;
		}
	}
	
	@Override
	public boolean onTapAt(int pageIndex, int x, int y)
	{
		// The tap's position is not used; any page tap toggles the menu.
		return onTap();
	}
	
	@Override
	public boolean onTap()
	{
		readerMenu.toggleMenu();
		return true;
	}
	
	@Override
	public boolean onFlingNext(int pageIndex)
	{
		// Counted from the page that reports the fling, not from currentPage; movePage drops a
		// result past either end.
		movePage(pageIndex + 1, false);
		return true;
	}
	
	@Override
	public boolean onFlingPrev(int pageIndex)
	{
		movePage(pageIndex - 1, false);
		return true;
	}
	
	@Override
	public void onScrollItem(int pageIndex, float distanceX, float distanceY)
	{
		// A scroll over an item zooms the page view at that page by the scroll distances.
		if (pageViewer != null)
			pageViewer.zoomTo(pageIndex, distanceX, distanceY);
	}
	
	/**
	 * The viewer settles on the page nearest its centre.
	 */
	@Override
	public void onTouchEnd()
	{
		if (pageViewer != null)
		{
			pageViewer.canMovePrev();
			onViewerPageChanged();
		}
	}
	
	@Override
	public void onLongPress(float x, float y) {}
	
	/**
	 * A point picked on the page opens the tweet editor for that image and position.
	 */
	@Override
	public void onTweetPointSelected(String imageId, float ratioX, float ratioY)
	{
		Bundle args = new Bundle();
		
		args.putInt("type", 300);
		args.putInt("action", 203);
		args.putString("pageId", imageId);
		args.putFloat("positionX", ratioX);
		args.putFloat("positionY", ratioY);
		
		TweetDialogFragment.newInstance(args).show(getSupportFragmentManager(), TweetDialogFragment.TAG);
	}
	
	@Override
	public void onNoteTextChanged(int noteId, String text)
	{
		showNoteEditor(noteId, text);
	}
	
	@Override
	public void onLoadError(int error)
	{
		// Same path as a failed load: the code is kept for finishWithError, then the dialog shows.
		errorCode = error;
		showErrorDialog(error);
	}
	
	@Override
	public void onMediaError(int error)
	{
		showToastResource(R.string.mrsw_message_common_error);
	}
	
	/**
	 * The viewer calls this on a page change; floating windows belong to the page left.
	 */
	@Override
	public void dismiss()
	{
		// The window closes first; then the new page is read and recorded.
		dismissFloatWindow();
		onViewerPageChanged();
	}
	
	/**
	 * SpreadPageView reports its new page and spread mode here.
	 */
	@Override
	public void setItemEnabled(int id, boolean enabled)
	{
		// id and enabled are not used; only the page change matters here.
		onViewerPageChanged();
	}
	
	/**
	 * A note whose text is edited on the page.
	 */
	@Override
	public void setItemTag(int id, String tag)
	{
		showNoteEditor(id, tag);
	}
	
	/**
	 * The item and message callbacks below do nothing and report no items, so the page views find
	 * nothing bound, selected, visible or hit.
	 */
	@Override
	public void clearItems() {}
	
	@Override
	public boolean bindItem(int id, ElementInfo eInfo, Rect rect, PlaybackState state)
	{
		return false;
	}
	
	@Override
	public void removeItem(int id) {}
	
	@Override
	public boolean isItemSelected(int id)
	{
		return false;
	}
	
	@Override
	public boolean hitTestItem(int id, float x, float y)
	{
		return false;
	}
	
	@Override
	public void moveItem(int id, float x, float y) {}
	
	@Override
	public boolean setItemLabel(int id, String string)
	{
		return false;
	}
	
	@Override
	public void showMessage(String message, float x, float y) {}
	
	@Override
	public boolean containsPoint(float x, float y)
	{
		return false;
	}
	
	@Override
	public boolean isShowing()
	{
		// Counts only the floating window, not the navigation window or the movie overlay.
		return floatWindow != null;
	}
	
	@Override
	public boolean isAnimating()
	{
		return false;
	}
	
	@Override
	public boolean isItemVisible(int id)
	{
		return false;
	}
	
	@Override
	public void onPageChanged(int position) {}
	
	/**
	 * A text window's anchor other than a web, mail or phone link: a label is a page of the content,
	 * an SMS address goes to the messaging app and an audio anchor plays its file.
	 */
	private void openAnchor(AnchorInfo anchor)
	{
		// ArticleView.getLink gives the anchor's target, which is used as a page id, an SMS
		// address or an audio item id, depending on the attribute.
		String link = ArticleView.getLink(anchor);
		
		// Label links record back history; anchors with any other attribute are ignored here.
		if (anchor.attribute == SheetCharInfo.ANCHOR_ATTR_LABEL)
			movePage(controller.getBookSession().getPageNumberFor(link, spreadMode), true);
		else if (anchor.attribute == SheetCharInfo.ANCHOR_ATTR_SMS)
			openUrl(link);
		else if (anchor.attribute == SheetCharInfo.ANCHOR_ATTR_AUDIO)
			playAudio(link);
	}
	
	//------------------------------------------------------------------------
	// Speech mode: the speech toolbar, and the text window's region read aloud
	
	private SpeechToolbar speechToolbar = null;
	
	/**
	 * The region shown in the text window.
	 */
	private ElementInfo textRegion = null;
	
	private void showTextWindow(ElementInfo eInfo, Rect screenRect)
	{
		// Set first: the window may have its text at once.
		textRegion = eInfo;
		showFloatWindow(new ArticleView(this), eInfo, screenRect);
	}
	
	/**
	 * Windows open above the toolbar shown at the bottom.
	 */
	private int getToolbarHeight()
	{
		// The speech toolbar takes precedence when both are shown, so windows are kept above it
		// rather than above the audio controller.
		if (speechToolbar != null && speechToolbar.isShown())
			return speechToolbar.getLayoutHeight();
		if (audioController != null && audioController.isVisible())
			return audioController.getControllerHeight();
		return 0;
	}
	
	/**
	 * Speech mode on starts the speech engine for the content, as the speech viewer does for its own,
	 * and shows the speech toolbar; off stops the reading, hides the toolbar and releases the engine.
	 */
	private void enableSpeech(boolean enabled)
	{
		if (enabled)
		{
			String primaryLanguage = controller.getPrimaryLanguage();
			// An empty primary language falls back to the content's language.
			SpeechController.initialize(getApplicationContext(), !TextUtils.isEmpty(primaryLanguage) ? primaryLanguage : controller.getLanguage(),
					controller.getBookSession().getOptions(), speechCallback);
			// The toolbar is built on the first call that turns speech on and is kept afterwards;
			// turning speech off only hides it.
			if (speechToolbar == null)
			{
				speechToolbar = new SpeechToolbar(this, false, speechToolbarListener);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// Pinned to the bottom like the audio controller; getToolbarHeight keeps windows
				// above whichever of the two is shown.
				contentView.addView(speechToolbar, params);
			}
			// Shown on every call, including when the toolbar already existed.
			speechToolbar.show();
		}
		else if (speechToolbar != null)
		{
			// Reading stops before the engine is released.
			if (SpeechController.isSpeaking() || SpeechController.isPaused())
				SpeechController.stopPlayback();
			speechToolbar.hide();
			SpeechController.release();
		}
	}
	
	/**
	 * In speech mode the text window's region is read aloud from its start, once its text is ready;
	 * without the voice data that the language needs, the user is asked to get it.
	 */
	private void readTextWindow()
	{
		// Reads only when a text window is open, a region is set, and the engine is both ready and
		// initialized. textRegion is not cleared when the window closes, and the instanceof check
		// covers that case.
		if (!(floatWindow instanceof ArticleView) || textRegion == null || !SpeechController.isReady() || !SpeechController.isInitialized())
			return;
		
		// Legacy languages skip the voice-data check.
		if (!SpeechController.isLegacyLanguage() && !SpeechController.isVoiceDataReady(getApplicationContext()))
		{
			showDictionaryDialog();
			return;
		}
		
		PageInfo book = controller.getBookSession();
		// The paused flag is cleared and the listener attached before speakFrom starts, so the
		// toolbar hears the first state change.
		SpeechController.setPaused(false);
		SpeechController.setPlaybackListener(speechListener);
		SpeechController.speakFrom(this, book.getIntValue(textRegion.getAssetId(), textRegion.getRangeId()),
				book.getIntValueForName(textRegion.getAssetId(), null));
	}
	
	/**
	 * A language without a voice on the device: the user is asked to install one.
	 */
	private final SpeechCallback speechCallback = new SpeechCallback()
	{
		@Override
		public void onFinished()
		{
			// No dialog is shown once the activity's state is saved, since a fragment cannot be
			// committed then.
			if (getSupportFragmentManager().isStateSaved())
				return;
			Bundle bundle = new Bundle();
			bundle.putString("title", getString(R.string.mrsw_speech_system_title));
			bundle.putString("message", getString(R.string.mrsw_speech_system_message_settings));
			showConfirmDialog(bundle);
		}
	};
	
	/**
	 * The voice data once downloaded: the text window is read.
	 */
	private final Callbacks.OnPlaybackListener voiceDataListener = new Callbacks.OnPlaybackListener()
	{
		@Override
		public void onPlaybackProgress(int progress) {}
		
		@Override
		public void onPlaybackStateChanged()
		{
			// readTextWindow checks every condition again, so a window closed during the download
			// is not read.
			readTextWindow();
		}
	};
	
	/**
	 * The engine's states (started, paused, stopped) set the toolbar's play button; the text being
	 * read is highlighted in the text window while the setting asks for it.
	 */
	private final EngineControl speechListener = new EngineControl()
	{
		@Override
		public void release()
		{
			if (speechToolbar != null)
				speechToolbar.setPlaybackState(4);
		}
		
		@Override
		public void isReady()
		{
			if (speechToolbar != null)
				speechToolbar.setPlaybackState(2);
		}
		
		@Override
		public void close()
		{
			if (speechToolbar != null)
				speechToolbar.setPlaybackState(1);
		}
		
		@Override
		public void setVolume(int position) {}
		
		@Override
		public void setPitchAndSpeed(final int from, final int to)
		{
			// The engine reports this from its reading thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// The setting and the window are checked when the task runs, so a window
					// closed in the meantime is left alone.
					if (controller.getViewerPreferences().isSpeechHighlightEnabled() && floatWindow instanceof ArticleView)
						((ArticleView) floatWindow).highlightText(from, to);
				}
			});
		}
	};
	
	private final SpeechToolbar.SpeechListener speechToolbarListener = new SpeechToolbar.SpeechListener()
	{
		/**
		 * Pauses, or goes on reading (a paused reading resumes).
		 */
		@Override
		public void onPlayPause()
		{
			// A paused reading is not speaking, so it goes through readTextWindow just like a
			// stopped one.
			if (SpeechController.isSpeaking())
				SpeechController.pause();
			else
				readTextWindow();
		}
		
		/**
		 * The voice choice of the speech settings.
		 */
		@Override
		public void onSpeaker()
		{
			Bundle bundle = new Bundle();
			bundle.putInt("type", 601);
			bundle.putString("title", getString(R.string.mrsw_speech_dialog_title_voice));
			ContainerDialogFragment.newInstance(bundle).show(getSupportFragmentManager(), ContainerDialogFragment.TAG);
		}
		
		@Override
		public void onStashAway()
		{
			// Only the toolbar hides; reading goes on, and speech mode stays on.
			speechToolbar.hide();
		}
	};
}
