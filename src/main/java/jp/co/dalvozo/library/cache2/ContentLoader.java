/*
 * Opens package files either as plain streams or as decrypted in-memory streams, hands them to
 * format-specific parsers, and returns the parsed model or a bitmap. Every loader goes through
 * openStream with one integer type: 0 reads the file as it is, and any other value is passed to
 * the decryption helper. detectPackageType is one way to derive that type from a small format
 * file. Each loader closes its stream in finally, swallows exceptions and returns null on failure,
 * except loadManifestList, which always returns a PageSettings that may be empty.
 */
package jp.co.dalvozo.library.cache2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.library.document.SpineInfo;
import jp.co.dalvozo.library.document.StringMap;
import jp.co.dalvozo.library.document.TileLayout;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

public final class ContentLoader {
    private static final String TAG = "c";
    /**
     * Serializes calls into the decryption helper in openStream across threads; detectPackageType
     * locks on the class instead, so the two never block each other.
     */
    private static final Object LOCK = new Object();

    private ContentLoader() {
    }

    // Type from the format suffix: 1-3 encrypted, 11-12 HTML package, 0 unknown, -1 read error.
    public static synchronized int detectPackageType(String path) {
        File file = new File(path);
        if (!file.exists())
            return 0;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            // The whole file is read in one call sized by available(), so the format file is
            // expected to be small, just the suffix text.
            int length = fis.available();
            byte[] bytes = new byte[length];
            fis.read(bytes, 0, length);
            // The BOM is stripped first so a leading byte-order mark does not end up in the
            // decoded text.
            bytes = FileUtils.stripBom(bytes, length);

            // Trimming drops a trailing newline that would otherwise defeat endsWith, e.g.
            // "x+municrypt2\n" trims to "x+municrypt2" and yields 3.
            String extension = new String(bytes, "UTF-8").trim();
            if (extension.endsWith("+municrypt2"))
                return 3;
            if (extension.endsWith("+municrypt"))
                return 2;
            if (extension.endsWith("+mcrypt"))
                return 1;
            if (extension.endsWith("htmlpackage"))
                return 12;
            if (extension.endsWith("htmlpackage.legacy"))
                return 11;

            return 0;
        } catch (Exception e) {
            // -1 lets callers tell a file that failed to read apart from one that was read but
            // matched no suffix (0).
            return -1;
        } finally {
            FileUtils.closeQuietly(fis);
        }
    }

    /**
     * Decodes the image at path, downsampled so neither side is much larger than width x height; a
     * zero or negative bound skips the bounds pass and decodes at full size.
     */
    public static Bitmap loadScaledBitmap(String path, int type, int width, int height) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream is = null;
        try {
            is = openStream(path, type);
            int sampleSize = 1;
            if (0 < width && 0 < height) {
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are allocated, but the stream is consumed.
                BitmapFactory.decodeStream(is, null, options);

                int w = options.outWidth;
                int h = options.outHeight;
                if (width < w || height < h) {
                    // Rounds each side's ratio and keeps the larger, e.g. a 2000x1500 image into
                    // 500x500 gives round(4.0)=4 and round(3.0)=3, so inSampleSize is 4 (500x375);
                    // an image that already fits keeps 1.
                    sampleSize = Math.max(
                            Math.round((float) w / width),
                            Math.round((float) h / height));
                }
                // The bounds pass used up the stream, so it is closed and opened again (decrypting
                // again for encrypted types) before the real decode.
                FileUtils.closeQuietly(is);
                is = openStream(path, type);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // RGB_565 uses two bytes per pixel and has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(is);
        }

        return bitmap;
    }

    public static Bitmap decodeBitmap(String path, int type, BitmapFactory.Options options) {
        Bitmap bitmap = null;

        // With no options given, a fresh set using RGB_565 is made; options passed in are used as
        // they are.
        if (null == options) {
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        InputStream is = null;
        try {
            is = openStream(path, type);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(is);
        }

        return bitmap;
    }

    /**
     * Passes name and the opened stream to ManifestParser; returns null when the stream cannot be
     * opened or parsing throws.
     */
    public static jp.co.dalvozo.library.document.IssueSettings loadPackageInfo(String name, String path, int type) {
        jp.co.dalvozo.library.document.IssueSettings info = null;

        InputStream is = null;
        try {
            is = openStream(path, type);
            if (null != is) {
                ManifestParser parser = new ManifestParser();
                info = parser.parse(name, is);
            }
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(is);
        }

        return info;
    }

    public static jp.co.dalvozo.library.document.PageSettings loadManifestList(String path, int type) {
        jp.co.dalvozo.library.document.PageSettings manifest = new jp.co.dalvozo.library.document.PageSettings();
        // A missing file returns an empty PageSettings rather than null.
        if (new File(path).exists()) {
            InputStream is = null;
            try {
                is = openStream(path, type);
                if (null != is) {
                    // InputStreamReader without a charset decodes with the platform default
                    // charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    int linecount = 0;
                    String line = null;
                    while (null != (line = reader.readLine())) {
                        // The first line is the id, with any BOM removed; every later line
                        // containing ".xml" is added as an image entry, and other lines are
                        // skipped.
                        if (0 == linecount) {
                            manifest.setId(FileUtils.stripBom(line));
                        } else if (line.contains(".xml")) {
                            manifest.addImage(line);
                        }
                        linecount++;
                    }
                }
            } catch (Exception e) {
            } finally {
                FileUtils.closeQuietly(is);
            }
        }

        return manifest;
    }

    /**
     * Metadata, slice, slideshow and string loaders share one pattern: open with the type, run a
     * new parser, return its result or null.
     */
    public static jp.co.dalvozo.library.document.IssueMetadata loadMetadata(String path, int type) {
        jp.co.dalvozo.library.document.IssueMetadata metadata = null;

        InputStream is = null;
        try {
            is = openStream(path, type);
            if (null != is) {
                MetadataParser parser = new MetadataParser();
                metadata = parser.parseMetadata(is);
            }
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(is);
        }

        return metadata;
    }

    public static TileLayout loadSlices(String path, int type) {
        TileLayout slicesheet = null;

        InputStream is = null;
        try {
            is = openStream(path, type);
            if (null != is) {
                SliceParser parser = new SliceParser();
                slicesheet = parser.parseSlices(is);
            }
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(is);
        }

        return slicesheet;
    }

    public static SpineInfo loadSlideshow(String path, int type) {
        SpineInfo slideshow = null;

        InputStream is = null;
        try {
            is = openStream(path, type);
            if (null != is) {
                SlideshowParser parser = new SlideshowParser();
                slideshow = parser.parseSlideshow(is);
            }
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(is);
        }

        return slideshow;
    }

    public static StringMap loadStrings(String path, int type) {
        StringMap strings = null;

        InputStream is = null;
        try {
            is = openStream(path, type);
            if (null != is) {
                StringsParser parser = new StringsParser();
                strings = parser.parseStrings(is);
            }
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(is);
        }

        return strings;
    }

    public static Bitmap loadBitmap(String path, int type) {
        // Null options make decodeBitmap use its RGB_565 default.
        return decodeBitmap(path, type, null);
    }

    // Type 0 reads the plain file; any other type is decrypted into memory.
    public static InputStream openStream(String path, int type) {
        if (FileUtils.exists(path)) {
            try {
                if (0 == type) {
                    return new BufferedInputStream(new FileInputStream(path));
                } else {
                    // The decrypted file is held fully in memory as a byte array before being
                    // wrapped in a stream.
                    synchronized (LOCK) {
                        byte[] data = MrswMeCLSupporter.getInstance().getDecryptFileBytes(path, type);
                        if (null != data) {
                            return new BufferedInputStream(new ByteArrayInputStream(data));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // Null covers a missing file, a null result from decryption, and any exception while
        // opening.
        return null;
    }
}
