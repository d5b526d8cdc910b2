/*
 * Loads a native library by name and, when the normal system lookup fails, falls back to a copy
 * kept in a caller-supplied directory that is refreshed from the app's own package archive. The
 * archive is opened as a zip and the library entry is located by path. The existing copy is
 * compared with that entry by MD5 digest, so the file is only rewritten when the bytes differ or
 * cannot be compared. Small helpers copy streams, digest streams and close resources while
 * swallowing close errors.
 */
package jp.co.dalvozo.mecl;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ライブラリ関連のユーティリティ群
 */
public class LibraryUtils {

    /**
     * ライブラリの読み込みを行う。
     * 通常のロードに失敗した場合、APKファイル内のネイティブライブラリを指定ディレクトリへ展開し（既存ファイルと内容が異なる場合のみ）、
     * そのファイルをロードする。
     *
     * @param context APKファイルのパス取得に使用するコンテキスト
     * @param libName ロードするライブラリ名
     * @param netiveLibDir ライブラリファイルの配置先ディレクトリ
     * @return 圧縮ファイルから再配置が行われた場合はtrue、無ければfalse
     */
    public static boolean loadLibraryWithUnzip(Context context, String libName, File netiveLibDir) {

        try {
            // Success here ends at the final return false because nothing was extracted; only an
            // UnsatisfiedLinkError leads to the fallback below.
            System.loadLibrary(libName);

        } catch (UnsatisfiedLinkError eL) {
            boolean compressedFlag = false;

            // Without a target directory there is nowhere to extract to, so the method returns
            // false with no second load attempt.
            if (netiveLibDir == null)
                return compressedFlag;

            // Builds the platform file name from the bare name, e.g. "foo" becomes "libfoo.so",
            // which serves both as the archive entry suffix and as the file written in
            // netiveLibDir.
            String libFileName = "lib" + libName + ".so";
            File libFile = new File(netiveLibDir, libFileName);
            String apkFileFullPath = context.getPackageResourcePath();

            ZipFile zipFl = null;
            try {
                zipFl = new ZipFile(apkFileFullPath);
            } catch (IOException eZ) {
                // If the package archive cannot be opened, returns false without trying
                // System.load.
                return compressedFlag;
            }
            ZipEntry ze = findEntry(zipFl, libFileName);

            if (ze != null) {
                // Extraction is the default; it is switched off only when both streams were opened
                // and their digests matched.
                boolean doUnzip = true;
                if (libFile.exists()) {
                    InputStream is = null;
                    InputStream fis = null;
                    try {
                        is = zipFl.getInputStream(ze);
                        fis = new FileInputStream(libFile);
                        // An IOException while opening either stream leaves doUnzip true, so the
                        // file is rewritten.
                        doUnzip = !hasSameContent(is, fis);
                    } catch (IOException eC) {
                        // 比較できない場合は展開し直す
                    } finally {
                        closeQuietly(is);
                        closeQuietly(fis);
                    }
                }

                if (doUnzip) {
                    final File destDir = libFile.getParentFile();
                    if (destDir != null && !destDir.exists()) {
                        destDir.mkdirs();
                    }

                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = zipFl.getInputStream(ze);
                        os = new FileOutputStream(libFile);
                        copyStream(is, os);
                        // Set only after the whole copy succeeded; a failed copy leaves it false
                        // but still falls through to load whatever file is present.
                        compressedFlag = true;
                    } catch (IOException e) {
                        // 展開に失敗した場合も既存ファイルのロードを試みる
                    } finally {
                        closeQuietly(is);
                        closeQuietly(os);
                    }
                }
            }

            // Runs even when no entry was found or the copy failed; if the file is missing or
            // unloadable, the UnsatisfiedLinkError from this call propagates to the caller.
            System.load(libFile.getAbsolutePath());
            return compressedFlag;
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------
    // Internal

    private static ZipEntry findEntry(final ZipFile zipFile, String libFileName) {
        // Checks the fixed armeabi path first, otherwise takes the first entry in archive order
        // whose name ends with the file name, or null if none does.
        ZipEntry retEntry = zipFile.getEntry("lib/armeabi/" + libFileName);
        if (retEntry == null) {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final String name = entry.getName();
                if (name.endsWith(libFileName)) {
                    retEntry = entry;
                    break;
                }
            }
        }
        return retEntry;
    }

    /**
     * 指定したCloseableをcloseする。
     * close処理で例外が発生した場合はスタックトレースを出力する。
     *
     * @param obj Closeable対象オブジェクト.nullの場合は処理を行わない。
     */
    private static void closeQuietly(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ストリーム間のデータコピーを行う。
     *
     * @param is コピー元ストリーム
     * @param os コピー先ストリーム
     * @throws IOException
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        // Each read returns up to 8192 bytes, and only the count actually read is written, so the
        // last partial chunk is not padded.
        byte[] buf = new byte[8192];//一時読込みバッファ

        for (;;) {
            int len = is.read(buf);
            if (len == -1)
                break;//end of stream

            os.write(buf, 0, len);
        }
    }

    /**
     * 2つのInputStreamのコンテンツが同じかどうかを判定する。
     *
     * @param is1 比較対象ストリーム1
     * @param is2 比較対象ストリーム2
     * @return コンテンツが同じならtrue
     */
    private static boolean hasSameContent(InputStream is1, InputStream is2) {
        // Each stream is read to its end and closed by md5Digest; equal digests are taken as equal
        // content.
        final byte[] buf1 = md5Digest(is1);
        final byte[] buf2 = md5Digest(is2);

        return Arrays.equals(buf1, buf2);
    }

    /**
     * 指定したInputStreamのMD5ハッシュを生成する。
     *
     * @param is 対象ストリーム
     * @return MD5ハッシュ
     */
    private static byte[] md5Digest(InputStream is) {
        MessageDigest md5 = null;
        DigestInputStream dis = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            dis = new DigestInputStream(is, md5);
            final byte[] buf = new byte[8192];
            // The data is discarded here because DigestInputStream updates the digest with every
            // byte read.
            while (dis.read(buf) != -1) {
                // ignore
            }
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // Closing the DigestInputStream also closes the stream it wraps.
            closeQuietly(dis);
        }

        // Reached only when reading finished; digest() returns the hash and resets the
        // MessageDigest.
        return md5.digest();
    }

}
