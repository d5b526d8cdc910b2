/*
 * Abstract base for an editing toolbar with draw, erase, palette and trash buttons and a colour
 * palette panel that slides below the main row. A subclass calls inflateLayout with its layout id
 * and supplies onClick for the buttons wired to this object. showAfterDelay then parks the palette
 * below and selects draw mode. Draw/erase choice is passed to AnnotationSession under hostId, and
 * palette slides use FadingLayout's animating flag, so toggles are ignored mid-animation.
 */
package jp.co.dalvozo.toolbar;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.annotation.AnnotationSession;

/**
 * 編集のツールをホストするコンポーネント。
 */
public abstract class EditToolbar extends FadingLayout {
    private static final String logTag2 = "b";

    /**
     * ツールの変化をホストに対して通知するインターフェース。
     */
    public interface EditToolbarListener extends FadingLayout.Dismissable {
        public void onToolSelected(int tool);
        public void onStashed();
        public void onPaletteToggled();
    }

    protected View mainLayout;
    protected View paletteLayout;

    protected ImageButton paletteButton     = null;
    protected ImageButton drawButton        = null;
    protected ImageButton eraseButton       = null;
    protected ImageButton trashButton       = null;

    protected EditToolbarListener listener  = null;

    /**
     * True when the draw tool is selected, false for erase; written only by setDrawMode.
     */
    protected boolean drawMode              = true;
    /**
     * Starts true, but showAfterDelay's hidePalette(false) sets it false; togglePalette flips it
     * when an animation starts.
     */
    private boolean paletteShown            = true;

    public EditToolbar(Context context) {
        super(context);
    }

    protected void inflateLayout(int inflateId) {
        contentView = View.inflate(getContext(), inflateId, null);

        final ImageButton stashawayButton = (ImageButton) contentView.findViewById(R.id.mrsw_button_stash_away);
        ColorHelper.tintButton(getContext(), stashawayButton, R.color.mrsw_white);
        // Hides the toolbar, then reports onDismissed only if a listener is set.
        stashawayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if(listener != null) {
                    listener.onDismissed();
                }
            }
        });
        // Added invisible; FadingLayout.show makes it visible when its fade starts.
        contentView.setVisibility(INVISIBLE);
        addView(contentView);

        // 色を選択するパレット
        paletteLayout = contentView.findViewById(R.id.mrsw_layout_palette);
        paletteLayout.setOnTouchListener(touchBlocker);
        // 初期は不可視にしておく
        paletteLayout.setVisibility(INVISIBLE);
        
        mainLayout = contentView.findViewById(R.id.mrsw_layout_main);
        mainLayout.setOnTouchListener(touchBlocker);
        mainLayout.bringToFront();

        // 描画ボタン
        drawButton = (ImageButton) findViewById(R.id.mrsw_button_draw);
        ColorHelper.tintButton(getContext(), drawButton, R.color.mrsw_white);
        drawButton.setOnClickListener(this);
        // 消しゴムボタン
        eraseButton = (ImageButton) findViewById(R.id.mrsw_button_erase);
        ColorHelper.tintButton(getContext(), eraseButton, R.color.mrsw_white);
        eraseButton.setOnClickListener(this);
        // パレット開閉ボタン
        paletteButton = (ImageButton) findViewById(R.id.mrsw_button_palette);
        paletteButton.setOnClickListener(this);
        // 編集クリアボタン
        trashButton = (ImageButton) findViewById(R.id.mrsw_button_trash);
        ColorHelper.tintButton(getContext(), trashButton, R.color.mrsw_white);
        trashButton.setOnClickListener(this);
    }

    protected void showAfterDelay(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hidePalette(false);
                setDrawMode(true);
            }
        }, delay);
    }

    /**
     * Tints draw and erase as a mutually exclusive pair and passes the inverse of drawMode to
     * AnnotationSession for this hostId.
     */
    protected void setDrawMode(boolean draw) {
        drawMode = draw;
        ColorHelper.setEditBackground(getContext(), drawButton, drawMode);
        ColorHelper.setEditBackground(getContext(), eraseButton, !drawMode);
        AnnotationSession.getInstance().setToolActive(hostId, ! drawMode);
    }

    /**
     * Slides are relative offsets, so positions stay right only if each animation finishes before
     * the next starts; the animating guard enforces this.
     */
    protected void togglePalette() {
        if(animating) {
            return;
        }

        if(paletteShown) {
            hidePaletteAnimated();
        }
        else {
            showPaletteAnimated();
        }

        paletteShown = !paletteShown;
    }

    /**
     * パレットを隠す。
     * @param ifAnimating trueならアニメーションで隠し、falseなら即座に隠れた位置に置く。
     */
    protected void hidePalette(boolean ifAnimating) {
        // The animated path moves one height from the current spot and leaves paletteShown to
        // togglePalette. The immediate path sets an absolute offset, makes the panel visible after
        // its INVISIBLE start, and clears the flag.
        if (ifAnimating) {
            paletteLayout.animate().translationYBy(paletteLayout.getHeight()).setListener(animationListener);
        }
        else {
            paletteLayout.setTranslationY(paletteLayout.getHeight());
            paletteLayout.setVisibility(VISIBLE);

            paletteShown = false;
        }
    }

    protected void showPaletteAnimated() {
        paletteLayout.animate().translationYBy(-paletteLayout.getHeight()).setListener(animationListener);
    }

    protected void hidePaletteAnimated() {
        hidePalette(true);
    }
}
