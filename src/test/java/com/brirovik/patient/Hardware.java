/*
 * Robolectric shadows and a content provider stand in for the phone's hardware. The recorder
 * writes silent AMR frames for as long as it ran, and the player counts those frames back into a
 * duration and logs what it starts. A media-store loader decodes bitmaps from the resolver's
 * stream, and a scanner provider returns a file URI. The WebView fetches pages over HTTP and
 * drives the app's WebViewClient and WebChromeClient. Browser loads and back steps are posted to
 * the main looper, so their callbacks arrive after the call returns, and the browser keeps its own
 * history list and index.
 */
package com.brirovik.patient;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's microphone, speaker, media store and browser, for the start command and the tests alike
 * (robolectric.properties names these shadows): what Robolectric's own shadows leave out.
 */
public final class Hardware {

    private Hardware() {
    }

    /** AMR-NB's file header; each frame is 20 ms, its size (header byte included) set by its type. */
    private static final byte[] AMR = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * Indexed by the 4-bit frame type taken from bits 3 to 6 of a frame's first byte. Entries 9 to
     * 15 are 1, a frame that is only its header byte.
     */
    private static final int[] FRAME_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    /** The microphone: a recording stopped leaves in its output file what it heard, in silent AMR frames. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * -1 means not recording. start() sets it, and it is cleared once stop() has written the
         * file.
         */
        private long startedAt = -1;

        @Implementation
        @Override
        protected void start() {
            super.start();
            // uptimeMillis follows Robolectric's clock, so a recording's length grows with the
            // time the test lets pass.
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // Nothing is written when start() was never called or no output file was set.
            if (startedAt < 0 || getOutputPath() == null) return;
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                // For example, after 1000 ms the loop writes 50 bytes of 0x7C. (0x7C >> 3) & 0x0F
                // is 15, whose size is 1, so duration() reads them back as 50 frames, 1000 ms.
                out.write(AMR);
                // a no-data frame (type 15) a 20 ms: silence
                for (long t = startedAt; t < SystemClock.uptimeMillis(); t += 20) out.write(0x7C);
            } catch (IOException e) {
                // stop() cannot declare IOException, so a write failure becomes an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
            // The reset means a second stop() without a new start() writes nothing.
            startedAt = -1;
        }
    }

    /** The speaker: plays any file to its end; an AMR file lasts as long as its frames, any other a second. */
    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        /** What the speaker began to play since the screen was last shown. */
        static final List<String> heard = new ArrayList<String>();
        /**
         * start() logs nothing while this is null, that is, when only other setDataSource
         * overloads were used.
         */
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            // ShadowMediaPlayer looks up media info for a data source, so the computed duration is
            // registered before the base call.
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo(duration(path), 0));
            super.setDataSource(path);
            this.path = path;
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            // A 50-frame AMR file is logged as its file name followed by "(1000 ms)".
            if (path != null) heard.add(new File(path).getName() + " (" + duration(path) + " ms)");
        }

        static int duration(String path) {
            try {
                byte[] b = Files.readAllBytes(Paths.get(path));
                int ms = 0;
                // A file that is not AMR, or cannot be read, counts as one second.
                if (b.length < AMR.length || !new String(b, 0, AMR.length, StandardCharsets.US_ASCII).equals("#!AMR\n")) return 1000;
                // Steps from frame to frame by the size of each frame's type, adding 20 ms per
                // frame. A last frame cut short still counts, because only its first byte must lie
                // inside the file.
                for (int i = AMR.length; i < b.length; i += FRAME_SIZES[(b[i] >> 3) & 0x0F]) ms += 20;
                return ms;
            } catch (IOException e) {
                return 1000;
            }
        }
    }

    /** The media store reads the picture at the address, as Android's does. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaImages {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            // Reads through the resolver, so any URI it can open works. The result is whatever
            // BitmapFactory decodes, which may be null.
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The media scanner: Android hands a camera a scanned file's address (MediaStore.scanFile); Phone registers it. */
    static final class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Whatever the method name, arg is taken as a file path and returned as a file URI
            // under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The other provider operations do nothing and return empty results.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The browser: each page load (not a javascript: script, which runs in the open page) fetches the page
     * through the hosts file and tells the app's clients once: started, its title, progress done, finished.
     * Back goes to the page before, loaded again.
     */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        /**
         * Non-greedy and DOTALL, so a title or link text spanning lines is caught and each match
         * stops at the first closing tag.
         */
        private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
        /**
         * Only anchors whose href is in double quotes are listed.
         */
        private static final Pattern LINK = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);

        @RealObject
        private WebView web;
        /**
         * history holds the addresses visited, and index points at the open page. index is -1
         * before the first load.
         */
        private final List<String> history = new ArrayList<String>();
        private int index = -1;
        /**
         * pending is the address of a load that has been posted but not yet run.
         */
        private String page, title = "", pending;
        private final Map<String, String> links = new LinkedHashMap<String, String>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            super.loadUrl(url, headers);
            if (url.startsWith("javascript:")) return;
            // a newer load before the last one started replaces it, as in a browser
            boolean posted = pending != null;
            pending = url;
            if (posted) return;
            new Handler(Looper.getMainLooper()).post(() -> {
                String next = pending;
                pending = null;
                // A new page drops any forward history. For example, [A, B, C] at index 0 becomes
                // [A, next] at index 1.
                history.subList(index + 1, history.size()).clear();
                history.add(next);
                index++;
                open(next);
            });
        }

        @Implementation
        @Override
        protected boolean canGoBack() {
            // Back is possible only when there is a page before the current one.
            return index > 0;
        }

        @Implementation
        @Override
        protected void goBack() {
            if (index <= 0) return;
            index--;
            // Back fetches the earlier address again and leaves history untouched, so forward
            // entries stay until the next load.
            new Handler(Looper.getMainLooper()).post(() -> open(history.get(index)));
        }

        @Implementation
        @Override
        protected String getUrl() {
            // This is null until the first posted load has run.
            return page;
        }

        @Implementation
        @Override
        protected String getTitle() {
            return title;
        }

        /** The open page's links: address to text. */
        public Map<String, String> links() {
            return links;
        }

        private void open(String url) {
            page = url;
            // Title and links are reset before fetching, so a failed load keeps nothing from the
            // previous page.
            title = "";
            links.clear();
            WebViewClient client = getWebViewClient();
            WebChromeClient chrome = getWebChromeClient();
            if (client != null) client.onPageStarted(web, url, null);
            // Only http and https addresses are fetched. Other addresses still get the started,
            // title and finished callbacks, with no title or links.
            if (url.startsWith("http")) {
                try (InputStream in = new URL(url).openStream()) {
                    String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = TITLE.matcher(html);
                    if (m.find()) title = text(m.group(1));
                    // Each href is resolved against the page's URL, so relative links become
                    // absolute. A repeated address keeps its first position in the LinkedHashMap
                    // but takes the later text.
                    for (m = LINK.matcher(html); m.find(); ) links.put(new URL(new URL(url), text(m.group(1))).toString(), text(m.group(2)));
                } catch (IOException e) {
                    // If the fetch fails, the page opens without a title.
                    title = "";
                }
            }
            if (chrome != null) {
                // An empty title is reported as the address, so the chrome client never receives
                // an empty title.
                chrome.onReceivedTitle(web, title.isEmpty() ? url : title);
                // Progress goes straight to 100.
                chrome.onProgressChanged(web, 100);
            }
            if (client != null) client.onPageFinished(web, url);
        }

        private static String text(String html) {
            // Strips tags and decodes four named entities. &amp; is replaced last, so "&amp;lt;"
            // becomes "&lt;" rather than "<".
            return html.replaceAll("<[^>]*>", "").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
        }
    }
}
