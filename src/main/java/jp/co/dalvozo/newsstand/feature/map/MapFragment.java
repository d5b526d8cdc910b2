/*
 * Shows a map built from a downloaded map-info file and an optional KML overlay. When the map is
 * ready, loadMapData downloads the map info to a file, onMapDataReady parses it, and if it gives a
 * KML URL then loadKmlFile downloads that file. removeKmlIcons strips its icons and rewrites it,
 * and showMap moves the camera and builds a KmlLayerController once the camera animation ends. The
 * static savedCameraPosition is shared by every instance: while it is set, both downloads are
 * skipped and the files already on disk are reused. onDestroyView sets it and reload clears it.
 * The controller runs a slide-up panel with the tapped marker's title and snippet.
 */
package jp.co.dalvozo.newsstand.feature.map;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.data.kml.KmlLayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.base.CommonDialogs;
import jp.co.dalvozo.newsstand.base.PermissionUtils;
import jp.co.dalvozo.newsstand.util.ConnectionChecker;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.feature.map.data.MapInfo;
import jp.co.dalvozo.newsstand.feature.map.data.MapInfoLoader;
import jp.co.dalvozo.newsstand.service.HttpClient;
import jp.ractive.newsstandhachimaruhero.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserException;

public class MapFragment extends CommonDialogs {

    @SuppressWarnings("unused")
    private static final String TAG = "a";

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * Child map fragment created in onCreateView. Its async callback starts the loading.
     */
    private SupportMapFragment mapFragment;

    /**
     * Null until onMapReady, so each method that uses it checks for null first.
     */
    private GoogleMap googleMap;
    /**
     * Null before parsing, after a failed parse and after a reload. The KML URL, zoom and center
     * all come from it.
     */
    private MapInfo mapInfo;
    /**
     * Built only when the first camera animation ends or is cancelled. onDestroyView reads a
     * non-null value as proof that loading finished.
     */
    private KmlLayerController kmlController;
    /**
     * Copied from savedCameraPosition at the start of loadMapData. Both loading steps use it to
     * decide whether to skip their download.
     */
    private boolean hasSavedCameraPosition = false;
    /**
     * Static, so it outlives this instance: a new fragment after rotation or a return to the
     * screen restores the camera and reuses the files on disk. Only reload sets it back to null.
     */
    private static CameraPosition savedCameraPosition;

    /**
     * Can be called from the download callbacks, because setProgressVisible posts its change to
     * the view.
     */
    private void showError(final int messageId) {
        setProgressVisible(false);
        showMessageDialogById(messageId, this);
    }

    /**
     * The visibility change is posted to the view's queue, so the download callbacks can call this
     * from any thread. If the view is already gone, it does nothing.
     */
    private void setProgressVisible(final boolean visible) {
        final View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.findViewById(R.id.layout_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * When this is false, showMap covers the map with a message that takes every touch.
     */
    private static boolean isMapAvailable() {
        return AppPreferences.getInstance().isPurchaseStateInitial() ||
                AppContext.getInstance().getContext().getResources().getBoolean(R.bool.available_map_anyone);
    }

    /**
     * With a saved camera position it goes straight to onMapDataReady and reads the map file from
     * the last load. Otherwise it downloads that file first.
     */
    private void loadMapData() {
        setProgressVisible(true);

        hasSavedCameraPosition = savedCameraPosition != null;
        if (hasSavedCameraPosition) {
            onMapDataReady();
        } else {
            HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {
                @Override
                public void onSuccess(InputStream inputStream) {
                    try {
                        // The stream is written to the local map path that onMapDataReady reads.
                        // Any exception while copying shows the error instead, and finally closes
                        // the stream on both paths.
                        FileUtils.copyStreamToFile(inputStream, AppFilePaths.getMapPath());

                        // The copy runs inside the HTTP callback, so the next step is sent back to
                        // the UI thread, where the map and views are used.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onMapDataReady();
                            }
                        });
                    } catch (Exception e) {
                        showError(R.string.message_error_get_map_data);
                    } finally {
                        FileUtils.closeQuietly(inputStream);
                    }
                }

                @Override
                public void onFailure(Exception error) {
                    showError(R.string.message_error_get_map_data);
                }
            };
            AppApplication.getRepository().get(AppFilePaths.getRemoteMapPath(), callback);
        }
    }

    /**
     * A null result from MapInfoLoader is treated as a load failure. Without a KML URL, loading
     * ends here by hiding the progress, and showMap is not reached.
     */
    private void onMapDataReady() {
        mapInfo = MapInfoLoader.load();
        if (mapInfo != null) {
            if (hasKmlUrl()) {
                loadKmlFile();
            } else {
                setProgressVisible(false);
            }
        } else {
            showError(R.string.message_error_get_map_data);
        }
    }

    /**
     * With a saved camera position, the KML file already on disk from an earlier load is reused
     * without downloading it again.
     */
    private void loadKmlFile() {
        if (hasSavedCameraPosition) {
            showMap();
        } else {
            HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {
                @Override
                public void onSuccess(InputStream inputStream) {
                    try {
                        // Saved to the same path that removeKmlIcons rewrites and
                        // KmlLayerController reads, so the three steps must run in this order.
                        FileUtils.copyStreamToFile(inputStream, AppFilePaths.getMapKmlPath());

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                removeKmlIcons();
                            }
                        });
                    } catch (Exception e) {
                        showError(R.string.message_error_get_map_data);
                    } finally {
                        FileUtils.closeQuietly(inputStream);
                    }
                }

                @Override
                public void onFailure(Exception error) {
                    showError(R.string.message_error_get_map_data);
                }
            };
            AppApplication.getRepository().get(getKmlUrl(), callback);
        }
    }

    /**
     * Parses the downloaded KML, removes the Icon element of each Style's first IconStyle, and
     * writes the document back over the same file. For example, IconStyle holding Icon and scale
     * ends up holding only scale. A missing file or any exception shows the error instead of the
     * map.
     */
    private void removeKmlIcons() {
        boolean isSuccess = false;
        String path = AppFilePaths.getMapKmlPath();
        if (FileUtils.fileExists(path)) {
            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(path));

                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                // Never resolve external entities from the downloaded file
                db.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        // Each external entity is read as empty content, so parsing never loads
                        // anything outside the file.
                        return new InputSource(new StringReader(""));
                    }
                });
                Document doc = db.parse(inputStream);
                // Drop the Icon element of every IconStyle and write the file back
                NodeList styles = doc.getElementsByTagName("Style");
                for (int i = 0; i < styles.getLength(); i++) {
                    Element e = (Element)styles.item(i);
                    // A Style without an IconStyle has no icon to drop and is skipped.
                    Node iconStyle = e.getElementsByTagName("IconStyle").item(0);
                    if (iconStyle == null) {
                        continue;
                    }
                    Node icon = ((Element)iconStyle).getElementsByTagName("Icon").item(0);
                    if (icon != null) {
                        iconStyle.removeChild(icon);
                    }
                }

                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                // An identity transform serializes the changed DOM back to the path the KML layer
                // will read.
                transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));

                isSuccess = true;
            } catch (Exception e) {
            } finally {
                FileUtils.closeQuietly(inputStream);
            }
        }

        if (isSuccess) {
            showMap();
        } else {
            showError(R.string.message_error_get_map_data);
        }
    }

    /**
     * Does nothing until the map is ready. The camera goes to the saved position if one exists,
     * else to the center and zoom from mapInfo.
     */
    private void showMap() {
        if (googleMap != null) {
            googleMap.setIndoorEnabled(false);

            CameraUpdate cu;
            if (savedCameraPosition != null) {
                cu = CameraUpdateFactory.newCameraPosition(savedCameraPosition);
            } else {
                cu = CameraUpdateFactory.newLatLngZoom(getCenter(), getZoom());
            }
            // The permission may have been granted before the map was ready, when enableMyLocation
            // still had no map, so it is applied again here.
            if (PermissionUtils.hasPermissions(getContext(), 5)) {
                enableMyLocation(true);
            }
            // The KML layer is built only after the camera animation ends. A cancelled
            // animation builds the layer as well.
            googleMap.animateCamera(cu, getResources().getInteger(R.integer.marker_info_animation_duration), new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    kmlController = new KmlLayerController();
                }

                @Override
                public void onFinish() {
                    kmlController = new KmlLayerController();
                }
            });

            // The map still loads, but the message is laid over it.
            if (!isMapAvailable()) {
                TextView messageText = (TextView)getView().findViewById(R.id.text_message);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(R.string.message_map_denied_display);
                // Swallow touches so the map underneath cannot be used
                messageText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
            }
        }
    }

    private boolean hasKmlUrl() {
        return !TextUtils.isEmpty(getKmlUrl());
    }

    /**
     * Null before map info is loaded, so hasKmlUrl is then false.
     */
    private String getKmlUrl() {
        return mapInfo != null ? mapInfo.getKmlUrl() : null;
    }

    private float getZoom() {
        // Falls back to zoom 0 and a null center when no map info is loaded.
        return mapInfo != null ? mapInfo.getZoom() : 0.0f;
    }

    private LatLng getCenter() {
        return mapInfo != null ? mapInfo.getCenter() : null;
    }

    /**
     * Called by the activity when the permission is granted. Before the map is ready the call has
     * no effect.
     */
    public void enableMyLocation(boolean enable) {
        if (googleMap != null) {
            //noinspection MissingPermission
            googleMap.setMyLocationEnabled(enable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the activity's reload item reach onOptionsItemSelected here.
        setHasOptionsMenu(true);

        View view = layoutInflater.inflate(R.layout.fragment_activity_map, container, false);

        mapFragment = SupportMapFragment.newInstance();
        // The map fragment is placed inside this fragment's layout. getMapAsync later delivers the
        // map and starts loading.
        getFragmentManager().beginTransaction().replace(R.id.layout_map, mapFragment).commit();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                loadMapData();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The camera is saved only after a full load: map and info present, and either the layer
        // built or no KML expected. For example, leaving during the KML download leaves the old
        // value untouched, so the next view downloads again if it was null.
        if (googleMap != null && mapInfo != null && (kmlController != null || !hasKmlUrl())) {
            savedCameraPosition = googleMap.getCameraPosition();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_reload) {
            // Without a connection nothing is reset, and only the error is shown.
            if (ConnectionChecker.isConnected(AppContext.getInstance().getContext())) {
                if (kmlController != null) {
                    kmlController.hideMarkerInfo();
                }

                if (googleMap != null) {
                    // Removes the KML layer's shapes and markers before they are built again.
                    googleMap.clear();
                }
                // Clearing the saved position makes loadMapData download both files again instead
                // of reusing them.
                savedCameraPosition = null;
                mapInfo = null;
                kmlController = null;

                loadMapData();
            } else {
                showError(R.string.message_error_get_map_data);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Building one adds the KML layer to the map and wires marker taps, map taps and the close
     * button to the info panel. The panel's tag holds the last marker shown.
     */
    private class KmlLayerController {
        private KmlLayer kmlLayer;

        KmlLayerController() {
            try {
                String path = AppFilePaths.getMapKmlPath();
                // The layer reads the icon-free file that removeKmlIcons wrote.
                kmlLayer = new KmlLayer(googleMap, new BufferedInputStream(new FileInputStream(path)), getContext());
                kmlLayer.addLayerToMap();

                kmlLayer.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        toggleMarkerInfo(marker);
                        // Returning true stops the map's default info window and camera move, so
                        // only the panel appears.
                        return true;
                    }
                });

                kmlLayer.getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        hideMarkerInfo();
                    }
                });

                View v = getView();
                if (v != null) {
                    ImageButton closeButton = (ImageButton)v.findViewById(R.id.button_close);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideMarkerInfo();
                        }
                    });
                }
            } catch (XmlPullParserException | IOException e) {
            } finally {
                setProgressVisible(false);
            }
        }

        /**
         * Used for map taps, the close button and reload. It only starts the slide-out while the
         * panel is showing.
         */
        private void hideMarkerInfo() {
            View v = getView();
            if (v != null && (v.findViewById(R.id.layout_marker).getVisibility() == View.VISIBLE)) {
                hideMarkerInfo(null);
            }
        }

        private void fillMarkerInfo(View view, Marker marker) {
            TextView titleText = (TextView)view.findViewById(R.id.text_title);
            titleText.setText(marker.getTitle());

            TextView snippetText = (TextView)view.findViewById(R.id.text_snippet);
            // Snippet line breaks come as <br> tags and become newlines. A null snippet becomes
            // empty text.
            String snippet = marker.getSnippet() != null ? marker.getSnippet().replace("<br>", "\n") : "";
            SpannableStringBuilder spanable = new SpannableStringBuilder(snippet);

            // Make the phone number dialable
            Matcher phoneMatcher = Pattern.compile("電話番号: (\\d{1,4}?-\\d{1,4}?-\\d{4}?|\\d{1,4}?\\d{1,4}?\\d{4}?)").matcher(snippet);
            if (phoneMatcher.find()) {
                final String phoneNumber = phoneMatcher.group(1);
                spanable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Uri uri = Uri.parse("tel:" + phoneNumber);
                            // ACTION_DIAL only opens the dialer with the number filled in. If no
                            // app can handle it, the tap does nothing.
                            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                }, phoneMatcher.start(1), phoneMatcher.end(1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Turn the first anchor tag into a clickable link and strip its markup
            Matcher websiteMatcher = Pattern.compile("<a href=\"(.+?)\">(.+?)</a>").matcher(snippet);
            if (websiteMatcher.find()) {
                final String addr = websiteMatcher.group(1);
                spanable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A fixed prefix is cut from the href. What is left must be a full URI
                            // for ACTION_VIEW to find an app.
                            String link = addr.replace("http://link.example/", "");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                }, websiteMatcher.start(2), websiteMatcher.end(2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The span is set before the tags are cut, and the builder moves it with its text.
                // Example: match 5..28 with the link text at 20..24. The first replace removes
                // 5..20 (the opening tag), offset is 15, and the second removes 9..13 (the closing
                // tag), leaving the text at 5..9.
                spanable.replace(websiteMatcher.start(), websiteMatcher.start(2), "");
                int offset = websiteMatcher.start(2) - websiteMatcher.start();
                spanable.replace(websiteMatcher.end(2) - offset, websiteMatcher.end() - offset, "");
            }

            snippetText.setText(spanable);
            // Without this movement method, the clickable spans would not receive taps.
            snippetText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * First centers the camera on the marker over 300 ms, then slides the panel up to
         * translationY 0. Its contents are filled when the slide starts. If the camera animation
         * is cancelled, the panel is not shown.
         */
        private void showMarkerInfo(final Marker marker) {
            View v = getView();
            if (v != null) {
                final View markerLayout = v.findViewById(R.id.layout_marker);
                if (markerLayout != null) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLng(marker.getPosition());
                    kmlLayer.getMap().animateCamera(cu, 300, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            markerLayout.setVisibility(View.VISIBLE);
                            markerLayout.animate().translationY(0).setDuration(getResources().getInteger(R.integer.marker_info_animation_duration)).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationCancel(Animator arg0) {
                                }

                                @Override
                                public void onAnimationEnd(Animator arg0) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator arg0) {
                                }

                                @Override
                                public void onAnimationStart(Animator arg0) {
                                    fillMarkerInfo(markerLayout, marker);
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            }
        }

        /**
         * Same marker: a visible panel is hidden and a hidden one is shown. Different marker: a
         * visible panel slides out and then shows the new one, and a hidden one is shown at once.
         * The marker is stored in the tag afterward in every case.
         */
        private void toggleMarkerInfo(Marker marker) {
            View v = getView();
            if (v != null) {
                View markerLayout = v.findViewById(R.id.layout_marker);
                if (markerLayout != null) {
                    Marker currentMarker = null;
                    if (markerLayout.getTag() != null) {
                        currentMarker = (Marker)markerLayout.getTag();
                    }

                    // Markers are compared by id, not by reference.
                    if (currentMarker != null && currentMarker.getId().equals(marker.getId())) {
                        if (markerLayout.getVisibility() == View.VISIBLE) {
                            hideMarkerInfo(null);
                        } else {
                            showMarkerInfo(marker);
                        }
                    } else {
                        if (markerLayout.getVisibility() == View.VISIBLE) {
                            hideMarkerInfo(marker);
                        } else {
                            showMarkerInfo(marker);
                        }
                    }
                    markerLayout.setTag(marker);
                }
            }
        }

        // Slides the info panel out, then shows the given marker's info if one is passed
        private void hideMarkerInfo(final Marker marker) {
            View v = getView();
            if (v != null) {
                final View markerLayout = v.findViewById(R.id.layout_marker);
                if (markerLayout != null) {
                    // Slides the panel down by the height of the fragment's root view. It is set
                    // to GONE, or the next marker is shown, only when the animation ends. A
                    // cancelled animation does neither.
                    markerLayout.animate().translationY(v.getHeight()).setDuration(getResources().getInteger(R.integer.marker_info_animation_duration)).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (marker != null) {
                                showMarkerInfo(marker);
                            } else {
                                markerLayout.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }

                        @Override
                        public void onAnimationStart(Animator animator) {
                        }
                    });
                }
            }
        }
    }
}
