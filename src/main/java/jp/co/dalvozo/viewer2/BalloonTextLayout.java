/*
 * Wraps the text of balloon overlays on a page into lines and draws them over the page. layoutText
 * gets each displayable overlay's text from a MeCL engine, breaks it to fit the overlay's screen
 * rectangle and caches the lines in the caller's map keyed by ElementInfo. Line positions are
 * stored as fractions of the region's size, so drawBalloonText can place them at a different
 * scale. Both public methods share a static Paint and RectF and run under the paint lock. The
 * engine is one static instance that getEngine builds on first use and releaseEngine frees.
 */
package jp.co.dalvozo.viewer2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.document.ContentsData;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.MeCLTables;

public class BalloonTextLayout {
	/**
	 * x and y are fractions of the text region's width and height, not pixels; layoutText always
	 * sets x to 0, and drawBalloonText multiplies by viewW and viewH.
	 */
	public static class TextLine {
		public char[] chars;
		public float x;
		public float y;

		public TextLine(char[] chars, float x, float y) {
			this.chars = chars;
			this.x = x;
			this.y = y;
		}
	}

	private static final String TAG = "";

	/**
	 * These are shared scratch objects, so every use is inside synchronized (paint).
	 */
	private static final Paint paint = new Paint();
	private static final RectF textRect = new RectF();

	/**
	 * Null until getEngine succeeds, and null again after a failed build or releaseEngine.
	 */
	private static MeCL engine = null;

	/**
	 * When true, both layout and drawing multiply the font size by screenRatio, so the two keep
	 * measuring the same glyph size.
	 */
	private static boolean useVerticalScale = true;

	/**
	 * After this the next getEngine call builds a new engine from the LibraryManager's current
	 * settings.
	 */
	public static void releaseEngine() {
		if (engine != null) {
			engine.release();
			engine = null;
		}
	}

	// 吹き出し内のテキストを行に割り付ける
	public static void layoutText(float paperRatio, float screenRatio,
			Map<ElementInfo, List<TextLine>> linesMap, BasePageView pageView) {
		final LibraryManager libMgr = LibraryManager.getInstance();

		synchronized (paint) {
			if (pageView.overlays == null) {
				return;
			}

			// Font size is base size × paperRatio × current zoom (× screenRatio). With a base size
			// f, paperRatio 1 and zoom 2, the text is 2f px. Line pitch is 1.25 × size, so a size
			// of 20 px gives a 25 px step.
			float scale = pageView.getCurrentScale();
			float size = getFontSize() * paperRatio * scale;
			if (useVerticalScale) {
				size *= screenRatio;
			}
			float pitchY = size * 1.25f;

			paint.reset();
			paint.setAntiAlias(true);
			paint.setTextSize(size);

			float[] zeroWidth = new float[1];
			paint.getTextWidths(new String(new char[]{}), zeroWidth);

			Rect dstRect = new Rect();

			// Overlays that already have lines in linesMap are skipped, so a layout is reused
			// until the caller removes its entry.
			for (ElementInfo eInfo : pageView.overlays) {
				if (eInfo == null || !BalloonTextLayout.isDisplayable(eInfo)) {
					continue;
				}

				List<TextLine> lines = linesMap.get(eInfo);
				if (lines != null) {
					continue;
				}

				ContentsData.Section.Item item = libMgr.getBookSession().getDefaultEntry(eInfo.getAssetId());

				String text = null;
				if(item != null){
					// If both book-session values are equal, the text is empty: an empty line list
					// is still stored, and the element is not fetched again.
					int pageIndex = libMgr.getBookSession().getIntValue(eInfo.getAssetId(), eInfo.getRangeId());
					int endIndex = libMgr.getBookSession().getIntValueForName(eInfo.getAssetId(), eInfo.getRangeId());

					MeCL engine = getEngine();
					if(engine != null){
						// The data source is set and then read on the shared engine as a pair
						// under its lock. A failure leaves text null, so nothing is stored and the
						// element is tried again on the next call.
						synchronized (engine) {
							try {
								engine.setDataSourceMag(item.getId());
								text = pageIndex == endIndex ? "" : engine.getReadableText(pageIndex+2, endIndex+2, false, null);
							} catch(Exception e) {}
						}
					}
				}

				if (text != null) {
					lines = new ArrayList<TextLine>();
					linesMap.put(eInfo, lines);

					pageView.transformRect(dstRect, eInfo.getRegionRect());
					textRect.set(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
					// A region shorter than one text line is grown to the font height, so at least
					// one line can be placed.
					expandToHeight(textRect, size);

					float viewW = textRect.width();
					float viewH = textRect.height();

					int textLength = text.length();
					char[] textChars = new char[textLength];
					text.getChars(0, textLength, textChars, 0);

					float[] charWidths = new float[textLength];
					paint.getTextWidths(text, charWidths);

					float x = 0f;
					float y = 0f;
					int pitchCount = 0;
					int startIndex = 0;
					// lineBreakIndex keeps the last allowed break. It carries over from earlier
					// lines, which is why the overflow rule compares it with startIndex.
					int lineBreakIndex = -1;

					// 1行ループ
					for (int i = startIndex; i < textLength; i = startIndex) {
						// The first line is always attempted. Later lines stop once a line's glyph
						// height would cross the region's bottom.
						if (pitchCount != 0) {
							if (y + size >= viewH) {
								break;
							}
						}

						float nextY = y + pitchY;

						// If the following line would not fit, this is the last line, and leftover
						// text is shown with an ellipsis.
						boolean isLastLine = (nextY + size >= viewH);

						x = 0f;
						int lastValidCharIndex = startIndex;
						int j = startIndex;

						// 1文字ループ
						while (j < textLength) {
							// 改行記号
							if (textChars[j] == '\n') {
								lineBreakIndex = j;
								break;
							}

							if (x + zeroWidth[0] < viewW) {
								// lastValidCharIndex marks where the ellipsis cut goes if this
								// turns out to be the truncated last line.
								lastValidCharIndex = j;
							}

							x += charWidths[j];

							// スペース以外で横幅を超えた場合改行
							if (textChars[j] != ' ' && x >= viewW) {
								lineBreakIndex = (startIndex > lineBreakIndex || isLastLine ? j - 1 : lineBreakIndex);
								break;
							}

							if (j < textLength - 1) {
								// 改行が可能か否かのチェックを行う
								if (canBreakBetween(textChars[j], textChars[j + 1])) {
									lineBreakIndex = j;
								}
							}

							++j;
						}

						// 文字列の終端に達した場合
						if (j == textLength) {
							lineBreakIndex = textLength - 1;
						}

						// 最終行で終端まで表示出来ないかチェック
						boolean hasInvalidChar = isLastLine && lineBreakIndex != textLength - 1 && lastValidCharIndex >= startIndex;

						// 行の開始位置が改行位置以下か
						if (startIndex <= lineBreakIndex || hasInvalidChar) {
							char[] lineChars;

							// 最終行で終端まで表示出来ない場合は末尾を省略記号にする
							if (hasInvalidChar) {
								// The line keeps the characters from startIndex up to, but not
								// including, lastValidCharIndex, then adds U+2026. For example,
								// startIndex 20 and lastValid 28 give 8 characters plus the
								// ellipsis.
								int lineTextLength = lastValidCharIndex - startIndex;
								lineChars = new char[lineTextLength + 1];
								System.arraycopy(textChars, startIndex, lineChars, 0, lineTextLength);
								lineChars[lineTextLength] = '\u2026';

							} else {
								int lineTextLength = lineBreakIndex - startIndex + 1;
								lineChars = new char[lineTextLength];
								System.arraycopy(textChars, startIndex, lineChars, 0, lineTextLength);
							}

							lines.add(new TextLine(lineChars, 0f, y / viewH));

							// If no line was added, startIndex stays put, and the same text is
							// tried again one pitch lower.
							startIndex = lineBreakIndex + 1;
						}

						++pitchCount;
						y = nextY;
					}

					// pitchCount counts every pass, including passes that added no line. For
					// example, 3 passes at size 20 and pitch 25 give totalH 70; in a region 100
					// high, yOffset is 0.15, which centres the block.
					float totalH = (pitchCount - 1) * pitchY + size;

					// 縦方向に中央揃え
					float yOffset = ((viewH - totalH) / 2f) / viewH;
					for (TextLine line : lines) {
						line.y += yOffset;
					}
				}
			}
		}
	}

	// 吹き出しのテキストを描画する
	public static void drawBalloonText(Canvas canvas, float paperRatio, float screenRatio,
			BasePageView pageView, Map<ElementInfo, List<TextLine>> linesMap, int backAlpha) {
		synchronized (paint) {
			if (pageView.overlays == null) {
				return;
			}

			paint.reset();
			paint.setAntiAlias(true);

			float scale = pageView.getCurrentScale();
			float realScaleFactor = 1f;
			// The zoom is snapped up to 0.5, 1, 2 or 4, and the canvas is scaled by the remainder.
			// The text size × canvas factor then equals the layout's size. For example, zoom 1.5
			// gives real 2 and uniform 0.75, and the region coordinates are divided by 0.75 to
			// cancel the canvas scale.
			if (scale <= 0.50f) {
				realScaleFactor = 0.50f;
			} else if (scale <= 1.00f) {
				realScaleFactor = 1.00f;
			} else if (scale <= 2.00f) {
				realScaleFactor = 2.00f;
			} else {
				realScaleFactor = 4.00f;
			}
			float uniformScaleFactor = scale / realScaleFactor;
			canvas.save();
			canvas.scale(uniformScaleFactor, uniformScaleFactor);
			Rect dstRect = new Rect();

			for (ElementInfo eInfo : pageView.overlays) {
				if (eInfo == null || !BalloonTextLayout.isDisplayable(eInfo)) {
					continue;
				}

				float size = getFontSize() * paperRatio * realScaleFactor;

				if (useVerticalScale) {
					size *= screenRatio;
				}

				pageView.transformRect(dstRect, eInfo.getRegionRect());
				textRect.set(dstRect.left / uniformScaleFactor, dstRect.top / uniformScaleFactor, dstRect.right / uniformScaleFactor, dstRect.bottom / uniformScaleFactor);
				expandToHeight(textRect, size);

				float viewW = textRect.width();
				float viewH = textRect.height();

				// The translucent white backing is drawn for each displayable overlay, even one
				// whose lines are not laid out yet.
				paint.setColor(Color.argb(backAlpha, 255, 255, 255));
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(textRect, paint);

				List<TextLine> lines = linesMap.get(eInfo);
				if (lines != null) {
					canvas.save();
					canvas.clipRect(textRect);

					paint.setTextSize(size);
					paint.setColor(Color.BLACK);

					// Lines store the top of the text, so the baseline is moved down by the
					// ascent.
					float dy = -paint.ascent();

					for (TextLine line : lines) {
						if (line != null) {
							canvas.drawText(line.chars, 0, line.chars.length, textRect.left + line.x * viewW, textRect.top + line.y * viewH + dy, paint);
						}
					}

					canvas.restore();
				}
			}

			// Matches the save at the top, which undoes the uniform scale.
			canvas.restore();
		}
	}

	/**
	 * Grows the rectangle evenly about its centre to at least height h. For example, a height of
	 * 10 with h 20 moves top up by 5 and sets bottom to top+20. Taller rectangles are left
	 * unchanged.
	 */
	private static void expandToHeight(RectF r, float h) {
		float rh = r.height();
		if (rh < h) {
			float d = (h - rh) / 2f;
			r.top -= d;
			r.bottom = r.top + h;
		}
	}

	/**
	 * Covers basic and fullwidth Latin letters and a set of letter ranges. Used with
	 * isCombiningMark and isDigit to keep words unbroken.
	 */
	private static boolean isLetter(char c) {
		if ('A' <= c && c <= 'Z') {
			return true;
		}
		if ('a' <= c && c <= 'z') {
			return true;
		}
		if (c == '\u00AA' || c == '\u00BA') {
			return true;
		}
		if ('\u00C0' <= c && c <= '\u00D6') {
			return true;
		}
		if ('\u00D8' <= c && c <= '\u00F6') {
			return true;
		}
		if ('\u00F8' <= c && c <= '\u00FF') {
			return true;
		}
		if ('\u0100' <= c && c <= '\u017F') {
			return true;
		}
		if ('\u0180' <= c && c <= '\u024F') {
			return true;
		}
		if ('\u0250' <= c && c <= '\u02AF') {
			return true;
		}
		if ('\u02B0' <= c && c <= '\u02B8') {
			return true;
		}
		if ('\u02E0' <= c && c <= '\u02E4') {
			return true;
		}
		if ('\u1D00' <= c && c <= '\u1D25') {
			return true;
		}
		if ('\u1D2C' <= c && c <= '\u1D5C') {
			return true;
		}
		if ('\u1D62' <= c && c <= '\u1D65') {
			return true;
		}
		if ('\u1D6B' <= c && c <= '\u1D77') {
			return true;
		}
		if ('\u1D79' <= c && c <= '\u1D7F') {
			return true;
		}
		if ('\u1D80' <= c && c <= '\u1DBE') {
			return true;
		}
		if ('\u1E00' <= c && c <= '\u1EFF') {
			return true;
		}
		if (c == '\u2071' || c == '\u207f') {
			return true;
		}
		if ('\u2090' <= c && c <= '\u209C') {
			return true;
		}
		if ('\u212A' <= c && c <= '\u212B') {
			return true;
		}
		if (c == '\u2132') {
			return true;
		}
		if (c == '\u214E') {
			return true;
		}
		if ('\u2160' <= c && c <= '\u2188') {
			return true;
		}
		if ('\u2C60' <= c && c <= '\u2C7F') {
			return true;
		}
		if ('\uA722' <= c && c <= '\uA787') {
			return true;
		}
		if ('\uA78B' <= c && c <= '\uA7AE') {
			return true;
		}
		if ('\uA7B0' <= c && c <= '\uA7B7') {
			return true;
		}
		if ('\uA7F7' <= c && c <= '\uA7FF') {
			return true;
		}
		if ('\uAB30' <= c && c <= '\uAB5A') {
			return true;
		}
		if ('\uAB5C' <= c && c <= '\uAB64') {
			return true;
		}
		if ('\uFB00' <= c && c <= '\uFB06') {
			return true;
		}
		if ('\uFF21' <= c && c <= '\uFF3A') {
			return true;
		}
		if ('\uFF41' <= c && c <= '\uFF5A') {
			return true;
		}
		return false;
	}

	private static boolean isCombiningMark(char c) {
		if ('\u0300' <= c && c <= '\u036F') {
			return true;
		}
		if ('\u1AB0' <= c && c <= '\u1AFF') {
			return true;
		}
		if ('\u1DC0' <= c && c <= '\u1DFF') {
			return true;
		}
		if ('\u20D0' <= c && c <= '\u20FF') {
			return true;
		}
		if ('\uFE20' <= c && c <= '\uFE2F') {
			return true;
		}
		if (c == '\u032A') {
			return true;
		}
		if ('\u0346' <= c && c <= '\u034A') {
			return true;
		}
		if ('\u034B' <= c && c <= '\u034E') {
			return true;
		}
		if ('\u035C' <= c && c <= '\u0362') {
			return true;
		}
		if ('\u0363' <= c && c <= '\u036F') {
			return true;
		}
		return false;
	}

	private static boolean isDigit(char c) {
		if ('0' <= c && c <= '9') {
			return true;
		}
		return false;
	}

	private static boolean isNumberOrSeparator(char c) {
		return (isDigit(c) || c == '.' || c == ',' || c == '\'');
	}

	private static boolean isWordChar(char c) {
		return (isLetter(c) || isCombiningMark(c) || isDigit(c));
	}

	private static boolean isThai(char c) {
		return (('\u0E01' <= c && c <= '\u0E3A') || ('\u0E3F' <= c && c <= '\u0E5B'));
	}

	// 行頭に置けない終わり括弧・記号
	private static boolean isClosingPunctuation(char c) {
		switch (c) {
		case '!':
		case ')':
		case ',':
		case '.':
		case '/':
		case ':':
		case ';':
		case '?':
		case '_':
		case '\u00bb':
		case '\u2010':
		case '\u2013':
		case '\u2019':
		case '\u201d':
		case '\u203c':
		case '\u2047':
		case '\u2048':
		case '\u2049':
		case '\u3001':
		case '\u3002':
		case '\u3009':
		case '\u300b':
		case '\u300d':
		case '\u300f':
		case '\u3011':
		case '\u3015':
		case '\u3017':
		case '\u3019':
		case '\u301c':
		case '\u301f':
		case '\u30a0':
		case '\u30fb':
		case '\uff5e':
		case '\uff5f':
		case '\uff60':
			return true;
		}

		return false;
	}

	// 行末に置けない開き括弧
	private static boolean isOpeningBracket(char c) {
		switch (c) {
		case '(':
		case '[':
		case '\u00ab':
		case '\u2018':
		case '\u201c':
		case '\u3008':
		case '\u300a':
		case '\u300c':
		case '\u300e':
		case '\u3010':
		case '\u3014':
		case '\u3016':
		case '\u3018':
		case '\u301d':
		case '\uff5b':
		case '\uff5f':
			return true;
		}

		return false;
	}

	private static boolean isRepeatMark(char c) {
		// ダッシュ・リーダー
		switch (c) {
		case '\u2014':
		case '\u2025':
		case '\u2026':
			return true;
		}
		// 踊り字(くの字点)
		switch (c) {
		case 0x3033:
		case 0x3034:
		case 0x3035:
			return true;
		}

		return false;
	}

	// 改行が可能か否かのチェックを行う
	private static boolean canBreakBetween(char ch1, char ch2) {
		// 開き括弧の後ろではない、終わり括弧の前ではない、同じ記号の繰り返しの前ではない
		if (!isClosingPunctuation(ch2) && !isOpeningBracket(ch1) && canBreak(ch1, ch2)) {
			// 単語構成文字、数値とセパレータ、タイ文字の繰り返しでは無い
			if (!(isWordChar(ch1) && isWordChar(ch2))
					&& !(isNumberOrSeparator(ch1) && isNumberOrSeparator(ch2))
					&& !(isThai(ch1) && isThai(ch2))) {
				return true;
			}
		}
		return false;
	}

	// 同じ記号の繰り返しの前ではない
	private static boolean canBreak(char ch1, char ch2) {
		// 同じ記号の繰り返しではない
		if (ch1 != ch2 || !isRepeatMark(ch1)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the engine, loads its document and applies the book form in that order. Any exception
	 * releases the half-built engine and returns null, so a later call starts over.
	 */
	private static MeCL getEngine() {
		if (engine == null) {
			try {
				final String basePath = LibraryManager.getInstance().getBasePath();
				final int bookType = LibraryManager.getInstance().getBookType();
				final int displayMode = LibraryManager.getInstance().getDisplayMode();
				final MeCLTables tables = LibraryManager.getInstance().getBookSession().getTables();

				engine = new MeCL(basePath, 320, bookType, displayMode, tables);
				engine.initializeDoc();

				final Bookform bookform = new Bookform(engine.loadMccBookform());
				engine.updateBookform(bookform);

			} catch(Exception e) {
				if (engine != null) {
					engine.release();
					engine = null;
				}
			}
		}

		return engine;
	}

	private static float getFontSize() {
		return 13.333334f;
	}

	/**
	 * Both layoutText and drawBalloonText use this test to choose which overlays get text.
	 */
	public static boolean isDisplayable(ElementInfo eInfo) {
		return (eInfo.getType() == 1 && eInfo.isMecl());
	}
}
