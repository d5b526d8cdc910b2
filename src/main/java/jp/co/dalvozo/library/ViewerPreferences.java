/*
 * Keeps viewer settings in memory and mirrors them into one private SharedPreferences file, as a
 * lazily created process-wide singleton. The constructor loads each field from its key with a
 * built-in default. Each setter updates its field and, only when its isSaveEnabled argument is
 * true, writes the key and commits synchronously. resetComposition and clearTweetInfo restore
 * defaults and also write them when asked, while resetAll only changes memory. Derived getters
 * turn the stored numbers into colours, spacing ratios, pixel offsets and resource strings. Most
 * keys are the upper-cased field name, while the tweet strings and two flags use their names as
 * written, so a setter and the constructor must use exactly the same key form.
 */
package jp.co.dalvozo.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

/**
 * Instances come only from getInstance, because the constructor is private.
 */
public class ViewerPreferences {
    private static final String TAG = "h";

    private static ViewerPreferences instance = null;

    private static final String PREFS_NAME = null;

    private static final String DEF_TWEET_MORTWEET_ID = null;
    private static final String DEF_TWEET_SCREEN_NAME = null;
    private static final String DEF_TWEET_AVATAR_URL = null;

    /**
     * Static, but filled from an integer resource by the constructor. resetAll restores charSize
     * to it.
     */
    private static int defaultCharSize;

    private SharedPreferences prefs = null;
    /**
     * One editor is reused by every setter. Each commit writes all puts made since the previous
     * commit, not only the setter's own key.
     */
    private SharedPreferences.Editor editor = null;

    private boolean tutorialStartUp = false;
    private boolean tutorialEdit = false;
    private boolean tutorialTweet = false;

    /**
     * Text mode values per the isTextMode getters: 0 off, 1 horizontal (the default), 2 vertical.
     */
    private int textMode = 1;
    private boolean fontDownloadSettingsEnabled = true;

    private boolean compositionSettingsEnabled = false;
    private int compositionDirection = 0;
    /**
     * 1 means ruby is shown. setCompositionRuby stores true as 1 and false as 0.
     */
    private int compositionRuby = 1;
    private int compositionLineSpacing = 0;
    private int compositionCharSpacing = 0;
    /**
     * Colour type values: 0 default, 1 reversal, 2 customise, as read by getBackgroundColor and
     * the type-name getter.
     */
    private int compositionColorType = 0;
    private int compositionCharColor;
    private int compositionBackColor;

    /**
     * Percent opacity used by the background colour getters. The default 95 becomes alpha 242.
     */
    private int floatAlpha = 95;
    private int floatPosition = 0;
    private boolean turningPageOnTapEnabled = false;
    private boolean displayTapArea = true;
    private boolean verticalScrollEnabled = false;

    private float speechPlaybackRate = 0.0F;
    private int speechSpeaker = -1;
    private boolean speechHighlightEnabled = false;

    private boolean audioIsLooping = false;
    /**
     * Loaded and reset to 3, but no setter in this class changes it.
     */
    private int audioReplaySec = 3;
    private float audioPlaybackRate = 1.0F;

    private boolean tweetEnabled = true;
    private String tweetMortweetId = DEF_TWEET_MORTWEET_ID;
    private String tweetScreenName = DEF_TWEET_SCREEN_NAME;
    private String tweetAvatarUrl = DEF_TWEET_AVATAR_URL;
    
    private boolean quickViewEnabled = true;

    private int charSize;

    private boolean speechViewerAutoPlayEnabled = true;

    /**
     * Each field is read with the same default as its initializer, so a missing key leaves the
     * declared value. Keys here must match the setters' keys exactly, including the upper-casing.
     */
    private ViewerPreferences(final Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
        this.tutorialStartUp = prefs.getBoolean("TutorialStartUp".toUpperCase(), false);
        this.tutorialEdit = prefs.getBoolean("TutorialEdit".toUpperCase(), false);
        this.tutorialTweet = prefs.getBoolean("TutorialTweet".toUpperCase(), false);
        this.textMode = prefs.getInt("TextMode".toUpperCase(), 1);
        // Read before charSize, because it supplies charSize's default.
        this.defaultCharSize = context.getResources().getInteger(R.integer.mrsw_default_char_size);
        this.charSize = prefs.getInt("CharSize".toUpperCase(), defaultCharSize);
        this.fontDownloadSettingsEnabled = prefs.getBoolean("mFontDownloadSettingsEnabled".toUpperCase(), true);
        this.compositionSettingsEnabled = prefs.getBoolean("CompositionSettingsEnabled".toUpperCase(), false);
        this.compositionDirection = prefs.getInt("CompositionDirection".toUpperCase(), 0);
        this.compositionRuby = prefs.getInt("CompositionRuby".toUpperCase(), 1);
        this.compositionLineSpacing = prefs.getInt("CompositionLineSpacing".toUpperCase(), 0);
        this.compositionCharSpacing = prefs.getInt("CompositionCharSpacing".toUpperCase(), 0);
        this.compositionColorType = prefs.getInt("CompositionColorType".toUpperCase(), 0);
        // Composition colours default to opaque black text on opaque white.
        this.compositionCharColor = prefs.getInt("CompositionCharColor".toUpperCase(), Color.BLACK);
        this.compositionBackColor = prefs.getInt("CompositionBackColor".toUpperCase(), Color.WHITE);
        this.floatAlpha = prefs.getInt("FloatAlpha".toUpperCase(), 95);
        this.floatPosition = prefs.getInt("FloatPosition".toUpperCase(), 0);
        this.turningPageOnTapEnabled = prefs.getBoolean("TurningPageOnTapEnabled".toUpperCase(), false);
        this.displayTapArea = prefs.getBoolean("DisplayTapArea".toUpperCase(), true);
        this.verticalScrollEnabled = prefs.getBoolean("VerticalScrollEnabled".toUpperCase(), false);
        this.speechPlaybackRate = prefs.getFloat("SpeechPlaybackRate".toUpperCase(), 0.0F);
        this.speechSpeaker = prefs.getInt("SpeechSpeaker".toUpperCase(), -1);
        this.speechHighlightEnabled = prefs.getBoolean("SpeechHighlightEnabled".toUpperCase(), false);
        this.audioIsLooping = prefs.getBoolean("AudioIsLooping".toUpperCase(), false);
        this.audioReplaySec = prefs.getInt("AudioReplaySec".toUpperCase(), 3);
        this.audioPlaybackRate = prefs.getFloat("AudioPlaybackRate".toUpperCase(), 1.0F);
        this.tweetEnabled = prefs.getBoolean("TweetEnabled".toUpperCase(), true);
        // These tweet strings and the last two flags use mixed-case keys, unlike the upper-cased
        // keys above.
        this.tweetMortweetId = prefs.getString("TweetMortweetId", DEF_TWEET_MORTWEET_ID);
        this.tweetScreenName = prefs.getString("TweetScreenName", DEF_TWEET_SCREEN_NAME);
        this.tweetAvatarUrl = prefs.getString("TweetAvatarUrl", DEF_TWEET_AVATAR_URL);
        this.quickViewEnabled = prefs.getBoolean("QuickViewEnabled", true);
        this.speechViewerAutoPlayEnabled = prefs.getBoolean("SpeechViewerAutoPlayEnabled", true);
    }

    /**
     * Synchronized, so only one instance is ever built. The context given to later calls is not
     * used.
     */
    public static synchronized ViewerPreferences getInstance(final Context context) {
        if (instance == null) {
            instance = new ViewerPreferences(context);
        }
        return instance;
    }
    
    /**
     * Returns the stored float position unless it is 0; only then does the string choose one. The
     * result is not stored. Example: stored 0 with "bottom" gives 5, stored 0 with an unmatched
     * string gives 0, and stored 2 gives 2 whatever the string. When the stored value is 0, value
     * must be non-null, since equals is called on it.
     */
    public int parseDisplayMode(final String value) {
        // 設定済みの位置を優先する
        int floatPosition = getFloatPosition();

        // 既定値の場合のみ文字列から決定する
        if (this.floatPosition == 0) {
            if (value.equals("popup")) {
                floatPosition = 1;
            } else if (value.equals("inline")) {
                floatPosition = 2;
            } else if (value.equals("center")) {
                floatPosition = 3;
            } else if (value.equals("left")) {
                floatPosition = 6;
            } else if (value.equals("right")) {
                floatPosition = 7;
            } else if (value.equals("upper")
                    || value.equals("top")) {
                floatPosition = 4;
            } else if (value.equals("lower")
                    || value.equals("bottom")) {
                floatPosition = 5;
            }
        }
        return floatPosition;
    }

    /**
     * Restores defaults in memory only; no key is written, so the stored values stay as they were.
     * Colour type, both composition colours and the speech viewer auto-play flag keep their
     * current values.
     */
    public void resetAll() {
        this.tutorialStartUp = false;
        this.tutorialEdit = false;
        this.tutorialTweet = false;
        this.textMode = 1;
        this.charSize = defaultCharSize;
        this.fontDownloadSettingsEnabled = true;
        this.compositionSettingsEnabled = false;
        // false keeps this reset from writing the composition keys.
        resetComposition(false);
        this.floatAlpha = 95;
        this.floatPosition = 0;
        this.turningPageOnTapEnabled = false;
        this.displayTapArea = true;
        this.verticalScrollEnabled = false;
        this.speechPlaybackRate = 0.0F;
        this.speechSpeaker = -1;
        this.speechHighlightEnabled = false;
        this.audioIsLooping = false;
        this.audioReplaySec = 3;
        this.audioPlaybackRate = 1.0F;
        this.tweetEnabled = true;
        // false keeps this reset from writing the tweet keys.
        clearTweetInfo(false);
        this.quickViewEnabled = true;
    }
    
    public static float getDefaultSpeechRateLow() {
        return 0.5F;
    }

    public static float getDefaultSpeechRateHigh() {
        return 0.9F;
    }
    
    public static float getDefaultOffset() {
        return 0.0F;
    }
    
    public static float getDefaultOpacityRatio() {
        return 0.4F;
    }

    public int getCompositionColorType() {
        return compositionColorType;
    }
    
    /**
     * Reversal is colour type 1.
     */
    public boolean isColorTypeReversal() {
        return getCompositionColorType() == 1;
    }
    
    public boolean isColorTypeCustomize() {
        return getCompositionColorType() == 2;
    }
    
    public int getCompositionCharColor() {
        return compositionCharColor;
    }
    
    public int getCompositionBackColor() {
        return compositionBackColor;
    }

    public boolean isTurningPageOnTapEnabled() {
        return turningPageOnTapEnabled;
    }

    public boolean isDisplayTapArea() {
        return displayTapArea;
    }

    public boolean isVerticalScrollEnabled() {
        return verticalScrollEnabled;
    }

    public boolean isExperimental() {
        return false;
    }

    public boolean isTextModeVertical() {
        return this.textMode == 2;
    }
    
    public boolean isTextModeHorizontal() {
        return this.textMode == 1;
    }
    
    public boolean isTextModeOff() {
        return this.textMode == 0;
    }

    public float getSpeechPlaybackRate() {
        return speechPlaybackRate;
    }

    public int getSpeechSpeaker() {
        return speechSpeaker;
    }

    public boolean isSpeechHighlightEnabled() {
        return speechHighlightEnabled;
    }

    public boolean isAudioIsLooping() {
        return audioIsLooping;
    }

    public int getAudioReplaySec() {
        return audioReplaySec;
    }

    public float getAudioPlaybackRate() {
        return audioPlaybackRate;
    }

    public boolean isTweetEnabled() {
        return tweetEnabled;
    }
    
    public boolean hasTweetScreenName() {
        // A null or empty screen name both count as missing.
        return !TextUtils.isEmpty(tweetScreenName);
    }

    public String getTweetMortweetId() {
        return tweetMortweetId;
    }

    public String getTweetScreenName() {
        return tweetScreenName;
    }

    public boolean isQuickViewEnabled() {
        return quickViewEnabled;
    }

    public boolean isSpeechViewerAutoPlayEnabled() {
        return this.speechViewerAutoPlayEnabled;
    }

    public void setSpeechPlaybackRate(final float speechPlaybackRate,
            boolean isSaveEnabled) {
        this.speechPlaybackRate = speechPlaybackRate;
        // Shape shared by every setter below: the field is always updated, and the key is written
        // and committed synchronously only when isSaveEnabled is true.
        if (isSaveEnabled) {
            editor.putFloat("SpeechPlaybackRate".toUpperCase(), this.speechPlaybackRate);
            editor.commit();
        }
    }
    
    public void setFloatAlpha(final int floatAlpha, boolean isSaveEnabled) {
        this.floatAlpha = floatAlpha;
        if (isSaveEnabled) {
            editor.putInt("FloatAlpha".toUpperCase(), this.floatAlpha);
            editor.commit();
        }
    }
    
    public void setTweetMortweetId(final String tweetMortweetId, boolean isSaveEnabled) {
        this.tweetMortweetId = tweetMortweetId;
        if (isSaveEnabled) {
            editor.putString("TweetMortweetId", this.tweetMortweetId);
            editor.commit();
        }
    }

    /**
     * Resets direction, ruby and both spacings but not colour type or colours. When saving, all
     * four keys go out in a single commit.
     */
    public void resetComposition(final boolean isSaveEnabled) {
        this.compositionDirection = 0;
        this.compositionRuby = 1;
        this.compositionLineSpacing = 0;
        this.compositionCharSpacing = 0;

        if (isSaveEnabled) {
            editor.putInt("CompositionDirection".toUpperCase(), this.compositionDirection);
            editor.putInt("CompositionRuby".toUpperCase(), this.compositionRuby);
            editor.putInt("CompositionLineSpacing".toUpperCase(), this.compositionLineSpacing);
            editor.putInt("CompositionCharSpacing".toUpperCase(), this.compositionCharSpacing);
            editor.commit();
        }
    }
    
    public String getCompositionDirectionName(final Context context) {
        int resourceId = 0;

        // Direction 1 and 2 have their own labels. 0 and any other value fall back to the default
        // label.
        switch (getCompositionDirection()) {
        case 1:
            resourceId = R.string.mrsw_composition_settings_value_direction_horizontal;
            break;
        case 2:
            resourceId = R.string.mrsw_composition_settings_value_direction_vertical;
            break;
        default:
            resourceId = R.string.mrsw_composition_settings_value_direction_default;
            break;
        }

        return context.getString(resourceId);
    }

    public String getCompositionColorTypeName(final Context context) {
        int resourceId = 0;

        // Colour types 1 and 2 have their own labels. Every other value uses the default label.
        switch (getCompositionColorType()) {
        case 1:
            resourceId = R.string.mrsw_composition_settings_value_color_type_reversal;
            break;
        case 2:
            resourceId = R.string.mrsw_composition_settings_value_color_type_customize;
            break;
        default:
            resourceId = R.string.mrsw_composition_settings_value_color_type_default;
            break;
        }

        return context.getString(resourceId);
    }
    
    public void setAudioPlaybackRate(final float audioPlaybackRate, boolean isSaveEnabled) {
        this.audioPlaybackRate = audioPlaybackRate;
        if (isSaveEnabled) {
            editor.putFloat("AudioPlaybackRate".toUpperCase(), this.audioPlaybackRate);
            editor.commit();
        }
    }

    public void setFloatPosition(final int floatPosition, boolean isSaveEnabled) {
        this.floatPosition = floatPosition;
        if (isSaveEnabled) {
            editor.putInt("FloatPosition".toUpperCase(), this.floatPosition);
            editor.commit();
        }
    }

    public void setTweetScreenName(final String tweetScreenName, boolean isSaveEnabled) {
        this.tweetScreenName = tweetScreenName;
        if (isSaveEnabled) {
            editor.putString("TweetScreenName", this.tweetScreenName);
            editor.commit();
        }
    }
    
    /**
     * Puts the three tweet strings back to their declared defaults. When saving, all three keys
     * are written in one commit.
     */
    public void clearTweetInfo(boolean isSaveEnabled) {
        this.tweetMortweetId = DEF_TWEET_MORTWEET_ID;
        this.tweetScreenName = DEF_TWEET_SCREEN_NAME;
        this.tweetAvatarUrl = DEF_TWEET_AVATAR_URL;
        if (isSaveEnabled) {
            editor.putString("TweetMortweetId", DEF_TWEET_MORTWEET_ID);
            editor.putString("TweetScreenName", DEF_TWEET_SCREEN_NAME);
            editor.putString("TweetAvatarUrl", DEF_TWEET_AVATAR_URL);
            editor.commit();
        }
    }
    
    public void setTutorialEdit(boolean tutorialEdit, boolean isSaveEnabled) {
        this.tutorialEdit = tutorialEdit;
        if (isSaveEnabled) {
            editor.putBoolean("TutorialEdit".toUpperCase(), this.tutorialEdit);
            editor.commit();
        }
    }

    /**
     * Shared by setCompositionRuby, which turns its boolean into 1 or 0 before calling this.
     */
    private void setCompositionRubyValue(int value, boolean isSaveEnabled) {
        this.compositionRuby = value;
        if (isSaveEnabled) {
            editor.putInt("CompositionRuby".toUpperCase(), this.compositionRuby);
            editor.commit();
        }
    }
    
    public boolean isTutorialStartUp() {
        return tutorialStartUp;
    }
    
    public int getFloatAlpha() {
        return floatAlpha;
    }
    
    public boolean isFontDownloadSettingsEnabled() {
        return fontDownloadSettingsEnabled;
    }
    
    public int getDefaultBackgroundColor() {
        // 透過とする（ポップアップの透明度設定を反映する）
        return Color.argb(
                getFloatAlpha() * 255 / 100,
                255,
                255,
                255);
    }

    public int getBackgroundColor() {
        int backgroundColor = getDefaultBackgroundColor();
        // Type 1 gives black and type 2 the customised back colour, each at the float alpha. Any
        // other type keeps the translucent white from getDefaultBackgroundColor.
        switch (getCompositionColorType()) {
        case 1:
            backgroundColor = Color.argb(
                    getFloatAlpha() * 255 / 100,
                    0,
                    0,
                    0);
            break;
        case 2:
            int color = getCompositionBackColor();
            // The stored colour's own alpha byte is dropped and replaced. Example: 0xFF336699 with
            // floatAlpha 95 gives red 0x33, green 0x66 and blue 0x99 at alpha 242.
            backgroundColor = Color.argb(
                    getFloatAlpha() * 255 / 100,
                    color >> 16 & 0xFF,
                    color >> 8 & 0xFF,
                    0x00000FF & color);
            break;
        }
        return backgroundColor;
    }
    
    public int getFloatPosition() {
        return floatPosition;
    }
    
    public int getCharSize() {
        return charSize;
    }

    public void setTutorialTweet(boolean tutorialTweet, boolean isSaveEnabled) {
        this.tutorialTweet = tutorialTweet;
        if (isSaveEnabled) {
            editor.putBoolean("TutorialTweet".toUpperCase(), tutorialTweet);
            editor.commit();
        }
    }
    
    public void setTutorialStartUp(boolean tutorialStartUp, boolean isSaveEnabled) {
        this.tutorialStartUp = tutorialStartUp;
        if (isSaveEnabled) {
            editor.putBoolean("TutorialStartUp".toUpperCase(), tutorialStartUp);
            editor.commit();
        }
    }
    
    public void setTextMode(int textMode, boolean isSaveEnabled) {
        this.textMode = textMode;
        if (isSaveEnabled) {
            editor.putInt("TextMode".toUpperCase(), textMode);
            editor.commit();
        }
    }
    
    public void setCompositionSettingsEnabled(boolean compositionSettingsEnabled, boolean isSaveEnabled) {
        this.compositionSettingsEnabled = compositionSettingsEnabled;
        if (isSaveEnabled) {
            editor.putBoolean("CompositionSettingsEnabled".toUpperCase(), compositionSettingsEnabled);
            editor.commit();
        }
    }

    public void setDisplayTapArea(boolean displayTapArea, boolean isSaveEnabled) {
        this.displayTapArea = displayTapArea;
        if (isSaveEnabled) {
            editor.putBoolean("DisplayTapArea".toUpperCase(), displayTapArea);
            editor.commit();
        }
    }

    public void setCompositionLineSpacing(int compositionLineSpacing, boolean isSaveEnabled) {
        this.compositionLineSpacing = compositionLineSpacing;
        if (isSaveEnabled) {
            editor.putInt("CompositionLineSpacing".toUpperCase(), this.compositionLineSpacing);
            editor.commit();
        }
    }
    
    public void setCompositionBackColor(int compositionBackColor, boolean isSaveEnabled) {
        this.compositionBackColor = compositionBackColor;
        if (isSaveEnabled) {
            editor.putInt("CompositionBackColor".toUpperCase(), this.compositionBackColor);
            editor.commit();
        }
    }

    public void setCompositionColorType(final int colorType, boolean isSaveEnabled) {
        this.compositionColorType = colorType;
        if (isSaveEnabled) {
            editor.putInt("CompositionColorType".toUpperCase(), this.compositionColorType);
            editor.commit();
        }
    }

    public void setCompositionRuby(final boolean compositionRuby, boolean isSaveEnabled) {
        setCompositionRubyValue(compositionRuby ? 1 : 0, isSaveEnabled);
    }
    
    public void setAudioIsLooping(boolean audioIsLooping, boolean isSaveEnabled) {
        this.audioIsLooping = audioIsLooping;
        if (isSaveEnabled) {
            editor.putBoolean("AudioIsLooping".toUpperCase(), this.audioIsLooping);
            editor.commit();
        }
    }
    
    public void setFontDownloadSettingsEnabled(boolean fontDownloadSettingsEnabled, boolean isSaveEnabled) {
        this.fontDownloadSettingsEnabled = fontDownloadSettingsEnabled;
        if (isSaveEnabled) {
            editor.putBoolean("mFontDownloadSettingsEnabled".toUpperCase(), this.fontDownloadSettingsEnabled);
            editor.commit();
        }
    }
    
    public void setCharSize(final int charSize, boolean isSaveEnabled) {
        this.charSize = charSize;
        if (isSaveEnabled) {
            editor.putInt("CharSize".toUpperCase(), this.charSize);
            editor.commit();
        }
    }
    
    public void setCompositionCharSpacing(int compositionCharSpacing, boolean isSaveEnabled) {
        this.compositionCharSpacing = compositionCharSpacing;
        if (isSaveEnabled) {
            editor.putInt("CompositionCharSpacing".toUpperCase(), this.compositionCharSpacing);
            editor.commit();
        }
    }

    public void setSpeechSpeaker(final int speechSpeaker, boolean isSaveEnabled) {
        this.speechSpeaker = speechSpeaker;
        if (isSaveEnabled) {
            editor.putInt("SpeechSpeaker".toUpperCase(), this.speechSpeaker);
            editor.commit();
        }
    }

    public boolean isTutorialEdit() {
        return tutorialEdit;
    }

    public boolean isTutorialTweet() {
        return tutorialTweet;
    }

    public boolean isCompositionEnabledForJapanese() {
        String language = LibraryManager.getInstance().getLanguage();
        // Takes the language from the LibraryManager singleton, so LibraryManager.create must
        // already have run. A null or empty language counts as Japanese, and composition settings
        // must also be on.
        return (TextUtils.isEmpty(language) || language.equals("ja")) && compositionSettingsEnabled;
    }
    
    public boolean isRubyEnabled() {
        // Only the stored value 1 enables ruby; 0 or any other value disables it.
        return getCompositionRuby() == 1;
    }

    public int getCompositionDirection() {
        return compositionDirection;
    }
    
    public void setTweetEnabled(final boolean tweetEnabled, boolean isSaveEnabled) {
        this.tweetEnabled = tweetEnabled;
        if (isSaveEnabled) {
            editor.putBoolean("TweetEnabled".toUpperCase(), this.tweetEnabled);
            editor.commit();
        }
    }
    
    public void setQuickViewEnabled(final boolean quickViewEnabled, boolean isSaveEnabled) {
        this.quickViewEnabled = quickViewEnabled;
        if (isSaveEnabled) {
            editor.putBoolean("QuickViewEnabled", this.quickViewEnabled);
            editor.commit();
        }
    }
    
    public void setTweetAvatarUrl(final String tweetAvatarUrl, boolean isSaveEnabled) {
        this.tweetAvatarUrl = tweetAvatarUrl;
        if (isSaveEnabled) {
            editor.putString("TweetAvatarUrl", this.tweetAvatarUrl);
            editor.commit();
        }
    }
    
    public boolean isCompositionHorizontal() {
        // Only direction 0, the default, is reported as horizontal here.
        return getCompositionDirection() == 0;
    }
    
    public int getCompositionDirectionIndex() {
        // Shifts direction down by one: 1 gives 0, 2 gives 1, and the default 0 gives -1.
        return getCompositionDirection() - 1;
    }
    
    public void setCompositionDirection(final int compositionDirection,
            boolean isSaveEnabled) {
        this.compositionDirection = compositionDirection;
        if (isSaveEnabled) {
            editor.putInt("CompositionDirection".toUpperCase(),
                    this.compositionDirection);
            editor.commit();
        }
    }

    public void setCompositionCharColor(final int compositionCharColor, boolean isSaveEnabled) {
        this.compositionCharColor = compositionCharColor;
        if (isSaveEnabled) {
            editor.putInt("CompositionCharColor".toUpperCase(), this.compositionCharColor);
            editor.commit();
        }
    }
    
    public void setTurningPageOnTapEnabled(final boolean turningPageOnTapEnabled, boolean isSaveEnabled) {
        this.turningPageOnTapEnabled = turningPageOnTapEnabled;
        if (isSaveEnabled) {
            editor.putBoolean("TurningPageOnTapEnabled".toUpperCase(), this.turningPageOnTapEnabled);
            editor.commit();
        }
    }

    public void setVerticalScrollEnabled(final boolean verticalScrollEnabled, boolean isSaveEnabled) {
        this.verticalScrollEnabled = verticalScrollEnabled;
        if (isSaveEnabled) {
            editor.putBoolean("VerticalScrollEnabled".toUpperCase(), this.verticalScrollEnabled);
            editor.commit();
        }
    }

    public void setSpeechHighlightEnabled(final boolean speechHighlightEnabled, boolean isSaveEnabled) {
        this.speechHighlightEnabled = speechHighlightEnabled;
        if (isSaveEnabled) {
            editor.putBoolean("SpeechHighlightEnabled".toUpperCase(), this.speechHighlightEnabled);
            editor.commit();
        }
    }

    public void setSpeechViewerAutoPlayEnabled(final boolean speechViewerAutoPlayEnabled, boolean isSaveEnabled) {
        this.speechViewerAutoPlayEnabled = speechViewerAutoPlayEnabled;
        if (isSaveEnabled) {
            editor.putBoolean("SpeechViewerAutoPlayEnabled", this.speechViewerAutoPlayEnabled);
            editor.commit();
        }
    }

    public int getCompositionRuby() {
        return compositionRuby;
    }

    public int getCompositionLineSpacing() {
        return compositionLineSpacing;
    }
    
    public float getLineSpacingRatio() {
        // A setting of 0 gives 0.5 and each step adds 0.1, so 3 gives 0.8 and -5 gives 0.0.
        return (getCompositionLineSpacing() + 5) / 10.0f;
    }
    
    public int getLineSpacingPx() {
        // Adds 15 to the setting: 0 gives 15, 3 gives 18 and -5 gives 10.
        return getCompositionLineSpacing() + 5 + 10;
    }
    
    public int getCompositionCharSpacing() {
        return compositionCharSpacing;
    }
    
    public float getCharSpacingRatio() {
        // The setting divided by ten: 0 gives 0.0 and 2 gives 0.2.
        return (getCompositionCharSpacing() + 0) / 10.0f;
    }
    
    public int getCharSpacingPx() {
        // Adds 10 to the setting: 0 gives 10 and 2 gives 12.
        return getCompositionCharSpacing() + 0 + 10;
    }
    
}
