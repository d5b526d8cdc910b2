/*
 * Base class for speech engines that reads text from MrswMeCLSupporter sentence by sentence on a
 * worker thread and hands each segment to the subclass's speakSegment. speakFrom starts that
 * thread, resumes a paused run, or, while a stop is still being finished, retries itself after 200
 * ms. pause and stopPlayback set flags and notify the listener, and the loop checks stopped after
 * each segment. Progress reaches the EngineControl listener two ways: a handler timer reports the
 * estimated reading position every 200 ms, and the loop sends each sentence's highlight range.
 * When the loop ends it posts notifyStopped to the handler, which resets all playback flags.
 */
package jp.co.dalvozo.speech.engine;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.text.TextUtils;

import jp.co.dalvozo.mecl.MrswMeCLSupporter;

abstract class SpeechEngine {
	private static final String TAG = "b" ;

	SpeechCallback	callback = null ;
	String			language ;

	/**
	 * Changed through setSpeechRate, which also raises rateChanged.
	 */
	double			speechRate = 1.0 ;
	double			volume = 1.0 ;
	double			pitch = 1.0 ;

	/**
	 * Pause passed to speakSegment after a whole sentence, clamped to 0..5000 by setSegmentLength;
	 * divided pieces pass 0 instead.
	 */
	int				segmentLength = 800 ;
	int				pauseDuration = 300 ;

	// Output buffer for the synthesized audio
	AudioTrack		audioTrack = null ;

	/**
	 * True from a new start until the loop's posted reset; while set, speakFrom only resumes.
	 */
	private boolean	playing = false ;
	protected boolean	paused = false ;
	/**
	 * Set by stopPlayback; the loop ends after the current segment, and speakFrom defers itself
	 * until the reset clears it.
	 */
	protected boolean	stopped = false ;
	/**
	 * Raised by setSpeechRate; after the current segment the loop restarts from the position
	 * reached.
	 */
	protected boolean	rateChanged = false;
	private String	sentenceSeparator = null ;
	/**
	 * Start of the current run, moved forward as sentences finish; getCurrentPosition treats
	 * anything before it as unknown.
	 */
	private int		startPosition = -1 ;
	/**
	 * Stored two past the caller's end and used only when hasEndPosition is true.
	 */
	private int		endPosition = -1 ;
	private boolean	hasEndPosition = false ;
	/**
	 * Range last sent for highlighting, cleared to -1 by resetState.
	 */
	private int		highlightStart = -1 ;
	private int		highlightEnd = -1 ;
	private int		currentStart = -1 ;
	private int		currentLength = -1 ;
	/**
	 * AudioTrack frame position when the current segment began, or -1 when unknown.
	 */
	private int		headPositionAtStart = -1 ;
	/**
	 * Current segment's duration, compared with elapsed milliseconds; -1 makes getCurrentPosition
	 * estimate from currentStart alone.
	 */
	protected int		segmentDuration = -1 ;

	private EngineControl playbackListener = null ;
	/**
	 * Created without a Looper argument, so it posts to the thread that constructed the engine;
	 * all listener calls except highlighting go through it.
	 */
	private Handler		handler = new Handler() ;

	// speakFrom() の連続呼び出しをまとめる
	private SpeakRunnable	pendingSpeak = null ;

	/**
	 * VTML substitution tags; a segment that opens one without closing it is not spoken on its
	 * own.
	 */
	final String	subTagOpen = "<VTML_SUB " ;
	final String	subTagClose = "</VTML_SUB>" ;

	SpeechEngine(SpeechCallback callback) {
		this.callback = callback ;
	}

	// Selects the sentence separator for the language
	int getLanguageCode(Context context) {
		String separator ;
		switch (language) {
		case "ja":
		case "zh-Hans":
		case "zh-Hant":
			separator = "\u3002" ;
			break ;
		case "th":
			separator = " " ;
			break ;
		default:
			// Other languages, e.g. "en", split at a period followed by a space.
			separator = ". " ;
			break ;
		}
		sentenceSeparator = separator ;

		return 0 ;
	}

	// 発声用スレッドの参照変数
	private Thread	speechThread = null ;

	/**
	 * With remove false, an update already queued runs once more, sees the cleared flag and does
	 * not reschedule.
	 */
	private void stopProgress(boolean remove) {
		progressActive = false ;
		if (remove)	handler.removeCallbacks(progressUpdater) ;
	}

	/**
	 * Deferred retry of speakFrom after 200 ms, kept in pendingSpeak so the next speakFrom, pause
	 * or stop can drop it.
	 */
	private void scheduleSpeak(Context context, int startPosition, int endPosition, boolean hasEndPosition) {
		pendingSpeak = new SpeakRunnable(context, startPosition, endPosition, hasEndPosition) ;
		handler.postDelayed(pendingSpeak, 200) ;
	}

	/**
	 * A position is reported only after the head has moved since the segment began and only if it
	 * is known (non-negative); without an AudioTrack the run's start is passed to setVolume
	 * instead.
	 */
	private void reportProgress() {
		if (playbackListener != null) {
			if (audioTrack != null) {
				if (audioTrack.getPlaybackHeadPosition() != headPositionAtStart) {
					int pos = getCurrentPosition() ;

					if (pos >= 0)	playbackListener.setVolume(pos) ;
				}
			} else {
				playbackListener.setVolume(startPosition) ;
			}
		}
	}

	private boolean	progressActive = false ;
	/**
	 * Reschedules itself every 200 ms for as long as progressActive stays true.
	 */
	private Runnable	progressUpdater = new Runnable() {
		@Override
		public void run() {
			reportProgress() ;

			if (progressActive) handler.postDelayed(progressUpdater, 200) ;
		}
	} ;

	/**
	 * Removes any queued update first so two timer chains never run together.
	 */
	private void startProgress() {
		progressActive = true ;
		handler.removeCallbacks(progressUpdater) ;
		handler.post(progressUpdater) ;
	}

	/**
	 * Only runs without an end position get the progress timer; the listener's release is called
	 * in both cases.
	 */
	private void notifyStarted() {
		if (!hasEndPosition) {
			startProgress() ;
		}

		if (playbackListener != null) {
			playbackListener.release() ;
		}
	}

	/**
	 * Stops polling but keeps all playback state, so a later speakFrom can resume.
	 */
	private void notifyPaused() {
		stopProgress(false) ;

		if (playbackListener != null) {
			playbackListener.isReady() ;
		}
	}

	/**
	 * Removes any queued update and clears the highlight, timing and flags before calling the
	 * listener's close.
	 */
	private void notifyStopped() {
		stopProgress(true) ;
		resetState() ;

		if (playbackListener != null) {
			playbackListener.close() ;
		}
	}

	private void resetState() {
		highlightStart = -1 ;
		highlightEnd = -1 ;
		headPositionAtStart = -1 ;
		segmentDuration = -1 ;

		playing = false ;
		paused = false ;
		stopped = false ;
	}

	private void cancelPendingSpeak() {
		if (pendingSpeak != null) {
			handler.removeCallbacks(pendingSpeak) ;
			pendingSpeak = null ;
		}
	}

	/**
	 * Frees the AudioTrack and drops the reference to the speech thread.
	 */
	void release() {
		if (audioTrack != null) {
			audioTrack.release() ;
			audioTrack = null ;
		}

		speechThread = null ;
	}

	void setVolume(double value) {
		volume = value ;
	}

	/**
	 * Clamps to 0..5000, e.g. -10 gives 0 and 8000 gives 5000.
	 */
	void setSegmentLength(int value) {
		segmentLength = value ;
		if (segmentLength < 0) {
			segmentLength = 0 ;
		} else if (segmentLength > 5000) {
			segmentLength = 5000 ;
		}
	}

	/**
	 * The loop reads the result as: 0 go on, 1 speak the sentence again in shorter parts, 2 retry
	 * once then skip, anything else end the run.
	 */
	abstract int speakSegment(String segment, int pauseLength) ;

	/**
	 * Runs on speechThread. The inner loop prepares and speaks one segment and breaks to the outer
	 * loop to take the next; a pass that produces no segment falls through to the cleanup and ends
	 * the run.
	 */
	private final Runnable speechLoop = new Runnable() {
		@Override
		public void run() {
			if (audioTrack != null) {
				audioTrack.flush() ;
				audioTrack.play() ;
			}

			int beginPos = startPosition ;
			int nextPos = startPosition ;

			int[] pos = new int[2] ;
			int[] len = new int[1] ;

			int endPos = 0 ;
			int lastPos = -1 ;
			boolean requestSentenceDivide = false ;
			boolean sentenceDivided = false ;
			boolean isFirst = true ;

			while (true) {
				String segment = null ;
				int charCount = 0 ;

				while (true) {
					prepare: {
						// Past the end of the range, or a negative begin position from findText
						// (no more text), leaves segment null, so the run stops.
						if ((hasEndPosition && lastPos > endPosition) || beginPos < 0) {
							// End of the range or of the text
							nextPos = lastPos ;
						} else {
							if (requestSentenceDivide) {
								// Shorten the segment by about half of its length (at least 2)
								int cut = (endPos - beginPos) / 2 / 2 * 2 ;
								if (cut < 2) {
									cut = 2 ;
								}
								endPos -= cut ;
								nextPos = endPos ;
							} else {
								pos[0] = -1 ;
								pos[1] = -1 ;

								// 文頭位置が示す文の末尾位置と、その次の文の先頭位置を取得する
								nextPos = MrswMeCLSupporter.getInstance().findText(sentenceSeparator, nextPos, pos) ;

								// The whole sentence is read only to measure it for highlighting;
								// null means nothing readable, so the sentence is skipped.
								String text = MrswMeCLSupporter.getInstance().getReadableText(beginPos, pos[1], isFirst, null) ;
								if (text == null) {
									beginPos = nextPos ;
									lastPos = beginPos ;
									continue ;
								}

								// 行末スペースを含まない長さを求める
								int textLength = text.length() ;
								if (text.endsWith(" ")) {
									textLength-- ;
								}

								int tmp = MrswMeCLSupporter.getInstance().getCharPos(beginPos, textLength) ;
								if (tmp != -1) {
									// The start moves only when this sentence reaches past the
									// previous highlight end; otherwise the earlier start is kept.
									if (highlightEnd < tmp) {
										highlightStart = beginPos ;
									}

									if (playbackListener != null) {
										// ハイライト処理する
										playbackListener.setPitchAndSpeed(highlightStart, tmp) ;
									}
								}

								endPos = pos[1] ;
								// With a range, the segment is cut at endPosition, also when no
								// sentence end was found.
								if (hasEndPosition && (endPos < 0 || endPos > endPosition)) {
									endPos = endPosition ;
								}

								if (endLimit >= 0 && endPos >= endLimit) {
									break prepare ;
								}
							}

							// On the normal path the text is read with character counts; after a
							// retry it is read again without them.
							if (!sentenceDivided) {
								pos[0] = beginPos ;
								pos[1] = endPos ;
								if (beginPos != pos[0]) {
									isFirst = true ;
								}

								// Forces the next search at least two past the segment end, e.g.
								// end 40 and next 35 give 42.
								if (nextPos >= 0 && nextPos < pos[1] + 2) {
									nextPos = pos[1] + 2 ;
								}

								segment = MrswMeCLSupporter.getInstance().getReadableText(pos[0], pos[1], isFirst, len) ;
								charCount = len[0] ;

								if (segment != null) {
									int subStart = segment.indexOf(subTagOpen) ;
									int subEnd = segment.indexOf(subTagClose) ;

									if (subEnd >= 0 && (subStart < 0 || subStart > subEnd)) {
										// A closing tag comes first: take the text again without character counts
										segment = MrswMeCLSupporter.getInstance().getReadableText(pos[0], pos[1], isFirst, null) ;
										charCount = segment.length() ;
									} else {
										// 開始タグを終了タグが閉じていない場合は発声処理しない
										int start = segment.lastIndexOf(subTagOpen) ;
										if (start >= 0
												&& segment.indexOf(subTagClose, start + subTagOpen.length()) < 0) {
											// beginPos stays, so the next pass searches on from
											// nextPos and the segment grows to the following
											// sentence until the tag is closed.
											lastPos = nextPos ;
											continue ;
										}
									}
								}
							} else {
								segment = MrswMeCLSupporter.getInstance().getReadableText(beginPos, endPos, isFirst, null) ;
								charCount = segment.length() ;
							}

							highlightEnd = endPos ;

							if (TextUtils.isEmpty(segment)) {
								// 無視
								beginPos = nextPos ;
								lastPos = beginPos ;
								isFirst = false ;
								continue ;
							}

							isFirst = false ;
						}
					}

					if (segment != null) {
						// currentStart and currentLength are what getCurrentPosition interpolates
						// over while this segment plays.
						currentStart = beginPos ;
						currentLength = charCount ;

						if (audioTrack != null) {
							headPositionAtStart = audioTrack.getPlaybackHeadPosition() ;
						}

						// Until a duration is set for this segment, getCurrentPosition estimates
						// from currentStart.
						segmentDuration = -1 ;

						int result = speakSegment(segment, requestSentenceDivide ? 0 : segmentLength) ;

						// After a stop request the result is ignored and the run ends through the
						// cleanup below.
						if (!stopped) {
							if (rateChanged) {
								// Restart from the position reached so far
								beginPos = getCurrentPosition() ;
								requestSentenceDivide = false ;
								sentenceDivided = false ;
								isFirst = true ;
								startPosition = beginPos ;
								nextPos = beginPos ;
								lastPos = nextPos ;
								break ;
							}

							boolean next ;

							switch (result) {
							case 0:
								// Go on with the next sentence
								next = true ;
								requestSentenceDivide = false ;
								sentenceDivided = false ;
								break ;
							case 1:
								// Speak the same sentence again in shorter parts
								nextPos = beginPos ;
								next = true ;
								isFirst = true ;
								requestSentenceDivide = true ;
								break ;
							case 2:
								// Retry once, then skip the sentence
								if (!sentenceDivided) {
									isFirst = true ;
									sentenceDivided = true ;
								} else {
									beginPos = nextPos ;
								}
								nextPos = beginPos ;
								next = true ;
								break ;
							// Any other result ends the run through the cleanup below.
							default:
								next = false ;
								break ;
							}

							if (next) {
								beginPos = nextPos ;
								startPosition = beginPos ;
								nextPos = beginPos ;
								lastPos = nextPos ;
								break ;
							}
						}
					}

					// Reached whenever the run ends; audio is flushed and stopped here, and the
					// state is reset on the handler's thread.
					if (audioTrack != null) {
						audioTrack.flush() ;
						audioTrack.stop() ;
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							headPositionAtStart = -1 ;
							segmentDuration = -1 ;
							playing = false ;
							paused = false ;
							stopped = false ;

							notifyStopped() ;
						}
					}) ;

					return ;
				}
			}
		}
	} ;

	/**
	 * A stop still being finished defers the call by 200 ms, a paused run resumes without a new
	 * thread, and an idle engine starts a new one; a call while already playing and not paused
	 * does nothing.
	 */
	public void speakFrom(Context context, int startPosition, int endPosition, boolean hasEndPosition) {
		cancelPendingSpeak() ;

		if (stopped) {
			scheduleSpeak(context, startPosition, endPosition, hasEndPosition) ;
		} else if (playing) {
			if (paused) {
				paused = false ;
				notifyStarted() ;
			}
		} else if (getLanguageCode(context) == 0) {
			this.startPosition = startPosition ;
			// E.g. an end of 100 is stored as 102; the loop compares against this stored value.
			this.endPosition = endPosition + 2 ;
			this.hasEndPosition = hasEndPosition ;

			currentStart = startPosition ;
			playing = true ;
			paused = false ;

			notifyStarted() ;

			speechThread = new Thread(speechLoop) ;
			speechThread.start() ;
		} else {
			notifyStopped() ;
		}
	}

	/**
	 * Only the flag and the listener change; the loop in this class does not read paused.
	 */
	public void pause() {
		cancelPendingSpeak() ;
		if (stopped)
			return ;

		if (playing) {
			paused = true ;
			notifyPaused() ;
		}
	}

	/**
	 * Notifies like a pause; the full reset comes when the loop sees stopped, ends and posts
	 * notifyStopped.
	 */
	public void stopPlayback() {
		cancelPendingSpeak() ;
		if (stopped)
			return ;

		if (playing) {
			stopped = true ;
			notifyPaused() ;
		}
	}

	public boolean isSpeaking() {
		return playing && !paused ;
	}

	public boolean isPaused() {
		return paused ;
	}

	/**
	 * Without a duration, the position is two before the segment start, or -1 if that lies before
	 * the run start. Otherwise elapsed ms = frames since start * 1000 / 16000 + 100, and that
	 * share of the characters is mapped to a text position. E.g. 8000 frames give 600 ms, so a
	 * 1200 ms segment of 30 characters is 15 characters in.
	 */
	public int getCurrentPosition() {
		int pos ;
		if (segmentDuration < 0) {
			pos = currentStart - 2 >= startPosition ? currentStart - 2 : -1 ;
		} else {
			long elapsed = 0 ;
			if (audioTrack != null && headPositionAtStart != -1) {
				elapsed = (audioTrack.getPlaybackHeadPosition() - headPositionAtStart) * 1000 / 16000 + 100 ;
			}

			if (elapsed < 0) elapsed = 0 ;

			int duration = 0 ;
			if (segmentDuration > 0) {
				if (elapsed < segmentDuration) {
					duration = (int)(currentLength * elapsed / segmentDuration) ;
				} else {
					duration = currentLength ;
				}
			}

			int tmp = currentStart ;

			if (duration > 0) {
				tmp = MrswMeCLSupporter.getInstance().getCharPos(currentStart, duration) ;
			}

			pos = tmp ;
		}

		return pos ;
	}

	public double getSpeechRate() {
		return speechRate ;
	}

	public abstract double getPitch() ;

	public abstract double getVolume() ;

	void setPauseDuration(int value) {
		pauseDuration = value ;
	}

	void setPlaybackListener(EngineControl listener) {
		playbackListener = listener ;
	}

	abstract boolean isDataAvailable(Context context) ;

	protected abstract boolean isEngineReady() ;

	void setPitch(double value) {
		pitch = value ;
	}

	/**
	 * Only a real change raises rateChanged, so setting the same rate does not restart the loop.
	 */
	void setSpeechRate(double value) {
		if (speechRate != value) {
			speechRate = value ;

			rateChanged = true ;
		}
	}

	abstract void setSpeaker(int no) ;

	abstract String[] getFileKeys() ;

	abstract String[] getFileNames() ;

	abstract VoiceInfo.Speaker[] getSpeakers() ;

	private int endLimit = -1 ;
	/**
	 * Holds one deferred speakFrom call's arguments for scheduleSpeak.
	 */
	private class SpeakRunnable implements Runnable {
		private final Context context ;
		private final int startPosition ;
		private final int endPosition ;
		private final boolean hasEndPosition ;

		public SpeakRunnable(Context context, int startPosition, int endPosition, boolean hasEndPosition) {
			this.context = context ;
			this.startPosition = startPosition ;
			this.endPosition = endPosition ;
			this.hasEndPosition = hasEndPosition ;
		}

		@Override
		public void run() {
			speakFrom(context, startPosition, endPosition, hasEndPosition) ;
		}
	}
}
