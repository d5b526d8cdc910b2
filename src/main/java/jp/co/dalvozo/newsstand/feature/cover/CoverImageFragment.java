/*
 * Shows the cover image in a zoomable PhotoView and holds the enter transition until that image is
 * ready. onCreate postpones the transition. onViewCreated starts a Glide load built from the "url"
 * and "date" arguments, and the load's listener resumes the transition on both success and
 * failure, so a failed load does not leave it stuck. Up navigation closes the host activity
 * through finishAfterTransition.
 */
package jp.co.dalvozo.newsstand.feature.cover;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.base.CommonDialogs;
import jp.ractive.newsstandhachimaruhero.R;

import uk.co.senab.photoview.PhotoView;

public class CoverImageFragment extends CommonDialogs {

    public static CoverImageFragment newInstance(Bundle bundle) {
        CoverImageFragment fragment = new CoverImageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wait for the cover image before running the shared element transition
        postponeEnterTransition();

        // This lets onOptionsItemSelected receive the toolbar's home item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cover_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        // With no arguments nothing is loaded, and nothing here starts the postponed transition.
        if (bundle != null) {
            // Missing keys fall back to empty strings, and these are passed to
            // loadThumbnailDrawable as they are.
            String url = bundle.getString("url", "");
            String updateDate = bundle.getString("date", "");

            PhotoView photoView = (PhotoView) view.findViewById(R.id.image_cover);
            AppApplication.getPreferences().loadThumbnailDrawable(url, updateDate)
                           .setPlaceholderDrawable(null)
                           .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    startPostponedEnterTransition();
                    // Returning false leaves Glide's usual handling in place: the target shows its
                    // error drawable on failure and receives the drawable on success.
                    return false;
                }
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                 DataSource dataSource, boolean isFirstResource) {
                    startPostponedEnterTransition();
                    return false;
                }
            }).into(photoView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // finishAfterTransition plays the shared-element return transition where the
                // platform supports it, and otherwise finishes the activity.
                ActivityCompat.finishAfterTransition(activity);
            }
        }
        // True is returned for every item, so no other handler sees a menu selection that reaches
        // this fragment.
        return true;
    }
}
