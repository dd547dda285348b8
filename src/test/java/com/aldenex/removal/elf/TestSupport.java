/*
 * Helpers the screen tests share. They make real media files by running ffmpeg and read their
 * properties with ffprobe. They also register the files in an in-memory SQLite content provider
 * under the authority "media", and give their durations and sizes to Robolectric's media player
 * and metadata shadows. waitUntil moves the paused main looper forward in 20 ms steps while the
 * test thread also sleeps, so background work can finish and post back. run turns any non-zero
 * exit into an AssertionError carrying the tool's output, so ffmpeg and ffprobe must be on the
 * host's path.
 */
package com.aldenex.removal.elf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;

import com.aldenex.removal.elf.model.MediaModel;
import com.aldenex.removal.elf.util.MediaUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Shared test support: media made with ffmpeg, the host's media store, permissions and waiting on the looper. */
public final class TestSupport {
    /**
     * One provider is reused across calls and rebuilt when a new test application appears.
     */
    private static MediaProvider store;

    public static File makeAudio(String fileName, double seconds) {
        // A lavfi sine source of the given length; ffmpeg picks the container and codec from the
        // file's extension.
        return ffmpeg(fileName, "-f", "lavfi", "-i", "sine=duration=" + seconds);
    }

    public static File makeVideo(String fileName, double seconds) {
        // Two lavfi inputs give the file both a video and an audio stream.
        return ffmpeg(fileName, "-f", "lavfi", "-i", "testsrc=duration=" + seconds,
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-pix_fmt", "yuv420p");
    }

    public static File makeImage(String fileName, int w, int h) {
        // One frame of the test pattern at w x h, written in the format of the extension.
        return ffmpeg(fileName, "-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h, "-frames:v", "1");
    }

    /**
     * Writes a PDF of blank pages with PdfBox into TestMedia.
     */
    public static File makePdf(String fileName, int pages) {
        File out = new File(mediaDir(), fileName);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) doc.addPage(new PDPage());
            doc.save(out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out;
    }

    public static void mediaStore(File... files) {
        // Robolectric's native graphics library sets up its JNI class table on first use and lets two threads race
        // there (the JVM aborts with "Class not found: java/nio/..."); Glide decodes thumbnails on several threads at
        // once, so the table is set up here, on the test thread, before any screen lists media.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        if (store == null || store.getContext() != RuntimeEnvironment.getApplication())
            store = Robolectric.setupContentProvider(MediaProvider.class, "media");
        for (File f : files) {
            String type = mime(f);
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", f.getName());
            v.put("_size", f.length());
            v.put("mime_type", type);
            // The codes 1 image, 2 audio, 3 video and 0 other are the ones where() filters on.
            int mt = type.startsWith("image") ? 1 : type.startsWith("audio") ? 2 : type.startsWith("video") ? 3 : 0;
            v.put("media_type", mt);
            // Stored in seconds, not milliseconds.
            v.put("date_modified", f.lastModified() / 1000);
            if (mt == 1 || mt == 3) {
                // Width and height are probed only for images and videos.
                String[] wh = probe(f, "stream=width,height");
                v.put("width", wh[0]);
                v.put("height", wh[1]);
            }
            // mt > 1 covers audio and video, the types with a duration.
            if (mt > 1) v.put("duration", ms(f));
            // Rows go straight into the provider's table, since its insert() stores nothing.
            store.db.insert("files", null, v);
        }
        playable(files);
    }

    public static void playable(File... files) {
        for (File f : files) {
            String type = mime(f), path = f.getAbsolutePath();
            if (!type.startsWith("audio") && !type.startsWith("video")) continue;
            // Gives the player shadow the file's duration in ms, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms(f), 0));
            ShadowMediaMetadataRetriever.addMetadata(path, 9 /* METADATA_KEY_DURATION */, "" + ms(f));
            if (type.startsWith("video")) {
                String[] wh = probe(f, "stream=width,height");
                ShadowMediaMetadataRetriever.addMetadata(path, 18 /* VIDEO_WIDTH */, wh[0]);
                ShadowMediaMetadataRetriever.addMetadata(path, 19 /* VIDEO_HEIGHT */, wh[1]);
            }
        }
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // all-files access (Environment.isExternalStorageManager) is the app op, allowed by Robolectric's default
    }

    /**
     * Each round advances the main looper 20 ms of fake time and parks 20 ms of real time. The
     * timeout is wall-clock time, so a timeout of 0 still checks once and fails on the first
     * false. A final idle runs anything left due on the main looper.
     */
    public static void waitUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            LockSupport.parkNanos(20_000_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that screen started of that class (waits for it). */
    public static Intent started(Activity from, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // getNextStartedActivity consumes each intent, so intents for other classes met while
            // polling are dropped.
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    public static double seconds(File media) {
        // format=duration prints seconds as a decimal.
        return Double.parseDouble(probe(media, "format=duration")[0]);
    }

    public static String codec(File media) {
        // The codec of the first stream ffprobe lists.
        return probe(media, "stream=codec_name")[0];
    }

    public static void agreePrivacy() {
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().putBoolean("privacy_agreed", true).commit();
    }

    public static MediaModel model(File f) {
        String type = mime(f);
        // flag 1 means audio, 2 video and 0 anything else; audio gets a 0x0 size without probing,
        // and images an empty duration text.
        int flag = type.startsWith("audio") ? 1 : type.startsWith("video") ? 2 : 0;
        String[] wh = flag == 1 ? new String[]{"0", "0"} : probe(f, "stream=width,height");
        return new MediaModel(f.getAbsolutePath(), f.getName(), Formatter.formatFileSize(RuntimeEnvironment.getApplication(), f.length()),
                flag == 0 ? "" : MediaUtils.updateTime3(ms(f)), Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), flag);
    }

    private static int ms(File f) {
        // Rounds the probed seconds to whole milliseconds; 1.0 s becomes 1000.
        return (int) Math.round(seconds(f) * 1000);
    }

    private static String mime(File f) {
        // The greedy pattern keeps the text after the last dot. Five video extensions get
        // "video/<ext>" by hand; the rest use the JDK's name table, or application/octet-stream
        // when it has no entry.
        String ext = f.getName().replaceFirst(".*\\.", ""), t = URLConnection.guessContentTypeFromName(f.getName());
        return ext.matches("mkv|avi|flv|3gp|wmv") ? "video/" + ext : t == null ? "application/octet-stream" : t;
    }

    private static File mediaDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "TestMedia");
        dir.mkdirs();
        return dir;
    }

    private static File ffmpeg(String fileName, String... args) {
        File out = new File(mediaDir(), fileName);
        // -nostdin keeps ffmpeg off the test's stdin, -y overwrites earlier output, and -v error
        // limits logging to errors.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        run(cmd.toArray(new String[0]));
        return out;
    }

    private static String[] probe(File media, String entry) {
        // nw=1:nk=1 prints bare values without section wrappers or keys. Splitting on whitespace
        // turns "64\n48\n" into ["64", "48"].
        return run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", media.getPath()).trim().split("\\s+");
    }

    private static String run(String... cmd) {
        try {
            // stderr is merged and read fully before waitFor, so a full pipe cannot stall the
            // process.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new AssertionError(String.join(" ", cmd) + "\n" + out);
            return out;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The device's MediaStore: one table, narrowed by the URI (images/audio/video/file). */
    public static class MediaProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path creates an in-memory database that lives as long as this provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                    + " mime_type TEXT, media_type INTEGER, date_modified INTEGER,"
                    + " width INTEGER, height INTEGER, duration INTEGER)");
            return true;
        }

        private static String where(Uri uri, String selection) {
            // The URI path picks the media type; any other path gets "1", which matches every row.
            // For example, an images URI with selection "a=?" becomes "media_type=1 AND (a=?)".
            String p = uri.getPath(), w = p.contains("/images/") ? "media_type=1" : p.contains("/audio/")
                    ? "media_type=2" : p.contains("/video/") ? "media_type=3" : "1";
            return selection == null || selection.isEmpty() ? w : w + " AND (" + selection + ")";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts through the resolver are ignored; mediaStore writes to db directly.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("files", where(uri, selection), args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
