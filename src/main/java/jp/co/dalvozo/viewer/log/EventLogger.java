/*
 * Writes viewer usage events to the content cache log through ContentCacheManager.insertLog, but
 * only while LibraryManager reports logging enabled; when it is disabled, nothing is written and
 * phase never changes. The static phase value allows one open span at a time. The start methods
 * (init, logPageStart, logMenuStart, onEvent) open a span only from idle. Each end method closes
 * only its own span. One-off events (open, tap, search, edit rect) ignore phase. The name helpers
 * turn numeric codes into strings and return null for codes they don't know.
 */
package jp.co.dalvozo.viewer.log;

import android.content.Context;

import jp.co.dalvozo.common.model.content.NormalizedRect;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.library.LibraryManager;

public class EventLogger
{
	private static final String TAG = "a";
	
	// -1: not tracking, 0: idle, 11: page, 12: menu, 13: clip, 14: crop
	private static int phase = -1;
	
	private EventLogger()
	{
	}
	
	public static int boolToInt(boolean bValue)
	{
		return bValue ? 1 : 0;
	}
	
	//! カテゴリー名を返す
	public static String categoryName(int category)
	{
		String name = null;
		
		// A span's start and end codes share a name, so 33 and 41 both give "page"; any code not
		// listed, such as 0, leaves name null.
		switch(category)
		{
		case 112:
			name = "open";
			break;
		case 17:
		case 25:
			name = "viewer";
			break;
		case 33:
		case 41:
			name = "page";
			break;
		case 48:
		case 49:
		case 57:
			name = "menu";
			break;
		case 64:
			name = "tap";
			break;
		case 81:
		case 89:
			name = "edit";
			break;
		case 97:
		case 105:
			name = "crop";
			break;
		}
		
		return name;
	}

	/**
	 * Starts a crop span (category 97), which logCropEnd closes with 105.
	 */
	public static void init(Context context)
	{
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			// Moves the untracked state (-1) to idle so a span can open; if another span is still
			// open, phase stays non-zero and this crop start is dropped.
			ensureIdle(context);
			if (phase == 0)
			{
				phase = 14;
				
				ContentCacheManager.insertLog(context, 97, 0, null, null);
			}
		}
	}
	
	private static String orientationName(boolean bHorizontal)
	{
		return bHorizontal ? "horizontal" : "vertical";
	}
	
	public static void logOpen(Context context)
	{
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			// Opening is a one-off event that neither reads nor changes phase, so it is logged
			// even while a span is open.
			int category = 112;
			String value = null;
			ContentCacheManager.insertLog(context, category, 0, null, value);
		}
	}
	
	public static void logTap(Context context, int link, int nPageIndex, boolean single, String value)
	{
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			String strPage = LibraryManager.getInstance().getBookSession().getLabel(nPageIndex, single, "-");
				
			int category = 64;
			// The caller's link code becomes the action, and the page label becomes the content
			// id.
			int act = link;
			String contentId = strPage;
			ContentCacheManager.insertLog(context, category, act, contentId, value);
		}
	}
	
	public static void logSearch(Context context, int act, String value)
	{
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			// Only act 65, named "search" by actionName, is recorded, under category 48; any other
			// act is dropped without a log entry.
			if (act == 65)
			{
				int category = 48;
				String contentId = null;
				ContentCacheManager.insertLog(context, category, act, contentId, value);
			}
		}
	}
	
	public static String actionName(int act)
	{
		String name = null;
		
		// Codes 81 to 89 name link kinds, with 89 the clip action that logEditRect passes; unknown
		// codes give null.
		switch (act)
		{
		case 50:
			name = "select_toc";
			break;
		case 49:
			name = "select_page";
			break;
		case 65:
			name = "search";
			break;
		case 81:
			name = "text";
			break;
		case 82:
			name = "slideshow";
			break;
		case 83:
			name = "movie";
			break;
		case 84:
			name = "sound";
			break;
		case 85:
			name = "html";
			break;
		case 86:
			name = "link";
			break;
		case 87:
			name = "mag";
			break;
		case 88:
			name = "jump";
			break;
		case 89:
			name = "clip";
			break;
		}
		
		return name;
	}
	
	public static void logPageStart(Context context, int nPageIndex, boolean single)
	{
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			// Same guard as init: a page span opens only from the untracked or idle state.
			ensureIdle(context);
			if (phase == 0)
			{
				phase = 11;
				
				int category = 33;
				int act = 0;
				String contentId = LibraryManager.getInstance().getBookSession().getLabel(nPageIndex, single, "-");
				// single true is recorded as "horizontal", false as "vertical".
				String value = orientationName(single);
				ContentCacheManager.insertLog(context, category, act, contentId, value);
			}
		}
	}
	
	public static void logPageEnd(Context context, int nPageIndex, boolean single, boolean disableExclusive)
	{
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			// An end call that doesn't match the open span, or comes when no span is open, logs
			// nothing and leaves phase unchanged.
			if (phase == 11)
			{
				phase = 0;
				
				int category = 41;
				int act = 0;
				String contentId = LibraryManager.getInstance().getBookSession().getLabel(nPageIndex, single, "-");
				String value = null;
				ContentCacheManager.insertLog(context, category, act, contentId, value);
				
				// disableExclusive puts phase back to -1; because every start calls ensureIdle
				// first, the next start still opens normally.
				if (disableExclusive)
				{
					resetPhase(context);
				}
			}
		}
	}
	
	public static void logMenuStart(Context context, String value)
	{
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			ensureIdle(context);
			if (phase == 0)
			{
				phase = 12;
				
				int category = 49;
				int act = 0;
				String contentId = null;
				ContentCacheManager.insertLog(context, category, act, contentId, value);
			}
		}
	}
	
	public static void logMenuEnd(Context context, String value, boolean disableExclusive)
	{
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			if (phase == 12)
			{
				phase = 0;
				
				int category = 57;
				int act = 0;
				String contentId = null;
				ContentCacheManager.insertLog(context, category, act, contentId, value);
				
				if (disableExclusive)
				{
					resetPhase(context);
				}
			}
		}
	}
	
	public static void logEditRect(Context context, NormalizedRect cropRect, int nPageIndex, boolean single)
	{
		// Logged as a tap with act 89, for example left-top (0.1, 0.25), width 0.5 and height 0.3
		// give the value "0.1000_0.2500_0.5000_0.3000".
		logTap(context, 89,
				nPageIndex, single, String.format("%.4f_%.4f_%.4f_%.4f", cropRect.getLeftTop().x, cropRect.getLeftTop().y, cropRect.getWidth(), cropRect.getHeight()));
	}
	
	public static void logClipEnd(Context context, String value, boolean disableExclusive)
	{
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			// Logs only while phase is 13, which onEvent sets.
			if (phase == 13)
			{
				phase = 0;
				
				// Closes with 89, the end code that phaseName pairs with the 81 written by
				// onEvent.
				int category = 89;
				int act = 0;
				String contentId = null;
				ContentCacheManager.insertLog(context, category, act, contentId, value);
				
				if (disableExclusive)
				{
					resetPhase(context);
				}
			}
		}
	}
	
	public static void logCropEnd(Context context, boolean disableExclusive)
	{
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			// Logs only while phase is 14, which init sets.
			if (phase == 14)
			{
				phase = 0;
				
				int category = 105;
				int act = 0;
				String contentId = null;
				String value = null;
				ContentCacheManager.insertLog(context, category, act, contentId, value);
				
				if (disableExclusive)
				{
					resetPhase(context);
				}
			}
		}
	}
	
	public static String phaseName(int category)
	{
		String name = null;
		
		// Each end code is its start code plus 8 (17/25, 33/41, 49/57, 81/89, 97/105); any other
		// code gives null.
		switch (category)
		{
		case 17:
			name = "start";
			break;
		case 25:
			name = "end";
			break;
		case 33:
			name = "start";
			break;
		case 41:
			name = "end";
			break;
		case 49:
			name = "start";
			break;
		case 57:
			name = "end";
			break;
		case 81:
			name = "start";
			break;
		case 89:
			name = "end";
			break;
		case 97:
			name = "start";
			break;
		case 105:
			name = "end";
			break;
		}
		
		return name;
	}

	public static String panelName(int panel)
	{
		String name = null;
		
		// Panel indices run from 0 to 3; anything else gives null.
		switch (panel)
		{
		case 0:
			name = "thumbnail";
			break;
		case 1:
			name = "toc";
			break;
		case 2:
			name = "bookmark";
			break;
		case 3:
			name = "note";
			break;
		}
		
		return name;
	}

	public static String toolName(int eCrop)
	{
		String name = null;
		
		// Tool codes start at 1, so 0 or any code above 3 gives null.
		switch (eCrop)
		{
		case 1:
			name = "pen";
			break;
		case 2:
			name = "note";
			break;
		case 3:
			name = "highlight";
			break;
		}
		
		return name;
	}

	/**
	 * Starts an edit span (category 81) for the named tool, which logClipEnd closes with 89.
	 */
	public static void onEvent(Context context, String string)
	{
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			ensureIdle(context);
			if (phase == 0)
			{
				phase = 13;
				
				// The caller's string becomes the value of this start entry.
				ContentCacheManager.insertLog(context, 81, 0, null, string);
			}
		}
	}
	
	private static void ensureIdle(Context context)
	{
		// Only -1 becomes 0 here; any other phase, including an open span, is left as it is.
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			if (phase == -1)
			{
				phase = 0;
			}
		}
	}

	private static void resetPhase(Context context)
	{
		if (LibraryManager.getInstance().isLoggingEnabled())
		{
			// Only an idle phase is reset, so this never discards a span that is still open.
			if (phase == 0)
			{
				phase = -1;
			}
		}
	}
}
