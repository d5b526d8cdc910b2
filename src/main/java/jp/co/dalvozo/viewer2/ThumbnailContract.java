/*
 * Declares callbacks for reporting a selected page and a tap with its page position.
 */
package jp.co.dalvozo.viewer2;

public class ThumbnailContract {

    public interface ThumbnailListener {
        void onPageSelected(int page);
        boolean onThumbnailTap(int page, int pageX, int pageY);
    }

    public interface ThumbnailEventListener extends ThumbnailListener {

    }
}
