/*
 * Robolectric tests that drive the video screens (format conversion, cut, splice, compress,
 * watermark removal and batch conversion) and the audio crop and fade screens the way a user
 * would, then check the written files with ffmpeg-based probes. Each test builds input media with
 * TestSupport. It reaches a screen through MainActivity's tabs and the media picker (fromTab,
 * pick), or through an intent or a Companion.show call. It then presses the save or export control
 * and waits for the activity to finish. Results are read from App's video or audio folder, and
 * only and assertConverted require an exact file count there. The helpers at the end serve every
 * test: main and open build activities, only and assertConverted inspect outputs, tip and find
 * read dialog text, and volume measures loudness by running ffmpeg.
 */
package com.aldenex.removal.elf;

import static com.aldenex.removal.elf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenex.removal.elf.adapter.PickerMediaAdapter;
import com.aldenex.removal.elf.model.MediaModel;
import com.aldenex.removal.elf.ui.AudioEditFragment;
import com.aldenex.removal.elf.ui.VideoEditFragment;
import com.aldenex.removal.elf.ui.second.*;
import com.aldenex.removal.elf.view.PickerMediaActivity;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Video tools (jobs 6, 10-13, 23) and audio crop / fade (jobs 14, 20). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoToolsTest {

    /** Format tab, video picker, two videos to AVI: one converted file per video, paths listed. */
    @Test
    public void formatTabConvertsEachVideo() {
        // Inputs of 1 s and 2 s have distinct lengths, so assertConverted can match each output to
        // its source after sorting.
        File v1 = makeVideo("f1.mp4", 1), v2 = makeVideo("f2.mp4", 2);
        // Both files go to mediaStore before the picker opens, because pick finds rows through the
        // picker's adapter.
        mediaStore(v1, v2);
        MainActivity main = main();
        // The video entry is looked up only once the home page has it; before that, findViewById
        // returns null and the click would throw.
        waitUntil(() -> main.findViewById(R.id.video) != null, 5000);
        main.findViewById(R.id.video).performClick();
        pick(main, v1, v2);
        // started returns the intent MainActivity launched after receiving the picker result, and
        // a fresh FormatVideoActivity is built from it.
        FormatVideoActivity a = open(FormatVideoActivity.class, started(main, FormatVideoActivity.class));
        RecyclerView types = a.findViewById(R.id.recycler_format);
        // Six format rows are expected. Position 4 is tapped next, and the final assertion ties it
        // to the AVI suffix and the mpeg4 codec.
        waitUntil(() -> types.getChildCount() == 6, 5000);
        types.findViewHolderForAdapterPosition(4).itemView.performClick();
        a.findViewById(R.id.qib_save).performClick();
        // The activity finishing marks the end of conversion; up to 30 s is allowed.
        waitUntil(a::isFinishing, 30000);
        // tv_savePath holds one output path per line, so two lines means one file per video.
        assertEquals(2, ((TextView) a.findViewById(R.id.tv_savePath)).getText().toString().split("\n").length);
        // Lengths are rounded and sorted before comparison, so the order in which files are listed
        // does not matter.
        assertConverted(".AVI", "mpeg4", 1, 2);
    }

    /** Video tab row 1: the cut video is as long as the chosen range. */
    @Test
    public void videoTabCutWritesTheRange() {
        File v = makeVideo("c.mp4", 3);
        CutActivity a = open(CutActivity.class, fromTab(1, 0, v, VideoEditFragment.class, CutActivity.class));
        // onUpdateTime is called directly in milliseconds, bypassing the range slider: 500 to 2000
        // ms is 1.5 s, the length asserted below.
        a.onUpdateTime(500, 2000);
        export(a, R.id.top_bar_right_image);
        assertEquals(1.5, seconds(only(video(), ".mp4")), 0.1);
    }

    /** Video tab row 2, a second video added on the screen: one video as long as both. */
    @Test
    public void videoTabSplicingJoinsAddedVideos() {
        File v1 = makeVideo("s1.mp4", 1), v2 = makeVideo("s2.mp4", 2);
        SplicingActivity a = open(SplicingActivity.class, fromTab(1, 1, v1, VideoEditFragment.class, SplicingActivity.class));
        // qib_add launches the picker again from SplicingActivity; v2 is registered after the tap
        // and before pick looks it up.
        a.findViewById(R.id.qib_add).performClick();
        mediaStore(v2);
        pick(a, v2);
        // The list numbers the clips in join order: first the one from the tab, then the added
        // one.
        assertEquals("1. s1.mp4\n2. s2.mp4", ((TextView) a.findViewById(R.id.tv_videos)).getText().toString());
        export(a, R.id.top_bar_right_image);
        // 1 s plus 2 s joined gives 3 s, with 0.15 s allowed either way.
        assertEquals(3, seconds(only(video(), ".mp4")), 0.15);
    }

    /** Video tab row 3, level 流畅: re-encoded with crf 33. */
    @Test
    public void videoTabCompressUsesChosenLevel() throws Exception {
        File v = makeVideo("z.mp4", 1);
        CompressActivity a = open(CompressActivity.class, fromTab(1, 2, v, VideoEditFragment.class, CompressActivity.class));
        RecyclerView levels = a.findViewById(R.id.recycler_compress);
        // Four compression levels are expected; position 3 is the last of them.
        waitUntil(() -> levels.getChildCount() == 4, 5000);
        levels.findViewHolderForAdapterPosition(3).itemView.performClick();
        export(a, R.id.top_bar_right_image);
        File out = only(video(), ".mp4");
        assertEquals("h264", codec(out));
        // Reading as ISO-8859-1 maps each byte to one char, so the settings text that x264 embeds
        // in the stream can be searched for crf=33.0.
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1).contains("crf=33.0"));
    }

    /** Video tab row 4: the box over the video is delogo'd into a video of the same length and type (a name with a space). */
    @Test
    public void videoTabRemoveWatermarkWritesVideo() {
        // The file name holds a space, so the export must handle a path that contains one.
        File v = makeVideo("my clip.mp4", 2);
        RemoveActivity a = open(RemoveActivity.class, fromTab(1, 3, v, VideoEditFragment.class, RemoveActivity.class));
        View crop = a.findViewById(R.id.crop_view);
        waitUntil(() -> crop.getWidth() > 0, 5000);
        // The crop view's width is taken before the video is prepared, to predict its height
        // afterwards.
        int w = crop.getWidth();
        // A separate MediaPlayer gets a 320x240 size through its shadow's fields and is handed to
        // the VideoView's prepared listener, so the screen sees a 4:3 video.
        MediaPlayer mp = new MediaPlayer();
        ReflectionHelpers.setField(shadowOf(mp), "videoWidth", 320);
        ReflectionHelpers.setField(shadowOf(mp), "videoHeight", 240);
        shadowOf((VideoView) a.findViewById(R.id.video_view)).getOnPreparedListener().onPrepared(mp);
        // For a 4:3 video the crop view should take height width * 3 / 4; for example, 1080 wide
        // gives 810, with one pixel of rounding allowed.
        waitUntil(() -> Math.abs(crop.getHeight() - w * 3 / 4) <= 1, 5000);
        // This screen exports from the text button, not the image one.
        export(a, R.id.top_bar_right_text);
        assertEquals(2, seconds(only(video(), ".mp4")), 0.1);
    }

    /** A failing ffmpeg run (a damaged video) ends in CompressActivity's failure dialog. */
    @Test
    public void failingFfmpegShowsCompressFailure() throws Exception {
        File v = makeVideo("x.mp4", 1);
        // The file is passed to playable while it is still a real video, then its content is
        // replaced with text so that ffmpeg fails on it.
        playable(v);
        Files.write(v.toPath(), "not a video".getBytes());
        // The screen is opened directly with the Video extra, without going through the tabs.
        CompressActivity a = open(CompressActivity.class, new Intent().putExtra("Video", v.getPath()));
        a.findViewById(R.id.top_bar_right_image).performClick();
        // Failure is detected when a QMUIDialog becomes the latest dialog; 30 s covers the ffmpeg
        // attempt.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof QMUIDialog, 30000);
        // Unlike the success path, the activity stays open after a failure.
        assertFalse(a.isFinishing());
    }

    /** Audio tab row 1: a range under 1 s is refused with its tip; the saved audio is as long as the range. */
    @Test
    public void audioTabCropWritesTheRange() {
        File s = makeAudio("a.mp3", 3);
        CropActivity a = open(CropActivity.class, fromTab(2, 0, s, AudioEditFragment.class, CropActivity.class));
        // 1000 to 1800 ms is 0.8 s, under the one-second minimum, so save shows the tip dialog and
        // writes nothing.
        a.onUpdateTime(1000, 1800);
        a.findViewById(R.id.qib_save).performClick();
        assertEquals("裁剪时长最短1秒钟", tip());
        // 500 to 2500 ms gives the 2 s asserted on the output.
        a.onUpdateTime(500, 2500);
        a.findViewById(R.id.qib_save).performClick();
        waitUntil(a::isFinishing, 30000);
        assertEquals(2, seconds(only(audio(), ".mp3")), 0.1);
    }

    /** FadeActivity.show, 1 s fades: the faded file starts and ends quieter than its middle. */
    @Test
    public void fadeMakesStartAndEndQuieter() throws Exception {
        File s = makeAudio("fade.mp3", 4);
        playable(s);
        MainActivity main = main();
        // show starts FadeActivity from main with the file's model; started then fetches that
        // intent.
        FadeActivity.Companion.show(main, model(s));
        FadeActivity a = open(FadeActivity.class, started(main, FadeActivity.class));
        ((SeekBar) a.findViewById(R.id.sb_fade_in)).setProgress(1);
        ((SeekBar) a.findViewById(R.id.sb_fade_out)).setProgress(1);
        // Both seek bars were set to progress 1 just above, before saving.
        a.findViewById(R.id.qib_save).performClick();
        waitUntil(a::isFinishing, 30000);
        File out = only(audio(), ".mp3");
        // Loudness is sampled over 0.3 s windows; the window at 1.5 s lies past the 1 s fade-in
        // and serves as the reference.
        double middle = volume(out, 1.5);
        // The first window and the last one, starting 0.3 s before the end, must each be over 6 dB
        // quieter than the middle; for example, a middle of -20 dB needs both below -26 dB.
        assertTrue(volume(out, 0) < middle - 6 && volume(out, seconds(out) - 0.3) < middle - 6);
    }

    /** SpgszhActivity.show with a damaged video and two others, MPEG from the popup: one MPEG per good video; a cancelled re-pick leaves nothing to convert. */
    @Test
    public void batchConvertsToPickedFormat() throws Exception {
        // Videos of 1, 1 and 2 s; b0 is later overwritten, so only v1 and v2 can convert.
        File bad = makeVideo("b0.mp4", 1), v1 = makeVideo("b1.mp4", 1), v2 = makeVideo("b2.mp4", 2);
        mediaStore(v1, v2);
        MainActivity main = main();
        // The model for b0 is built while it is still a valid video, before its bytes are
        // replaced.
        MediaModel damaged = model(bad);
        Files.write(bad.toPath(), "not a video".getBytes());
        SpgszhActivity.Companion.show(main, Arrays.asList(damaged, model(v1), model(v2)));
        SpgszhActivity a = open(SpgszhActivity.class, started(main, SpgszhActivity.class));
        // The format list sits in the popup held in mNormalPopup, and its ListView is reached
        // through private fields by reflection.
        ListView formats = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mNormalPopup"), "mContentView");
        // Clicking item 4 selects MPEG, as the label check below confirms.
        formats.performItemClick(null, 4, 4);
        assertEquals("MPEG", ((TextView) a.findViewById(R.id.qib_gs)).getText().toString());
        a.findViewById(R.id.qib_save).performClick();
        TextView paths = a.findViewById(R.id.tv_savepath);
        // The wait is for two path lines, one per good video; the damaged one adds none.
        waitUntil(() -> paths.getText().toString().split("\n").length == 2, 30000);
        // Lengths 1 and 2 match v1 and v2; any output from b0 would make a third file and fail the
        // count.
        assertConverted(".MPEG", "mpeg1video", 1, 2);

        // Reopening the picker and cancelling it leaves the selection empty, as the counter then
        // shows.
        a.findViewById(R.id.qib_audionum).performClick();
        shadowOf(a).receiveResult(started(a, PickerMediaActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("已选择0个视频", ((TextView) a.findViewById(R.id.qib_audionum)).getText().toString());
        a.findViewById(R.id.qib_save).performClick();
        // With no videos selected, save only shows a toast.
        assertEquals("请先选择视频", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private static MainActivity main() {
        // Storage permission is granted before MainActivity is built.
        grantStorage();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, so its views exist on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps row `row` of the home tab `tab` (page fragment `page`), picks `file` and returns the screen it opens. */
    private static Intent fromTab(int tab, int row, File file, Class<? extends Fragment> page, Class<?> screen) {
        // The file is registered before the row is tapped, so the picker that row opens can list
        // it.
        mediaStore(file);
        MainActivity main = main();
        main.tabSegment.selectTab(tab);
        // A one-element array lets the lambda store the list it finds.
        RecyclerView[] rows = new RecyclerView[1];
        waitUntil(() -> {
            // The fragments are scanned again on every check, because the selected page may have
            // no view yet right after selectTab.
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (page.isInstance(f) && f.getView() != null) rows[0] = f.getView().findViewById(R.id.tabList);
            return rows[0] != null && rows[0].getChildCount() > row;
        }, 5000);
        rows[0].findViewHolderForAdapterPosition(row).itemView.performClick();
        pick(main, file);
        // Returns the intent rather than an activity, so the caller builds the target screen with
        // its own type.
        return started(main, screen);
    }

    /** Picks the files in the picker `from` launched and hands the result back. */
    private static void pick(Activity from, File... files) {
        // The picker is built from the intent the caller launched, so it gets that launch's
        // extras.
        Intent launched = started(from, PickerMediaActivity.class);
        PickerMediaActivity picker = open(PickerMediaActivity.class, launched);
        RecyclerView list = picker.findViewById(R.id.recycler_picker_media);
        // Waits until every adapter item has a child view; otherwise
        // findViewHolderForAdapterPosition can return null for later rows.
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() == list.getAdapter().getItemCount(), 5000);
        // Each file is found by its model's adapter position and its row is tapped to select it.
        for (File f : files)
            list.findViewHolderForAdapterPosition(((PickerMediaAdapter) list.getAdapter()).getItemPosition(model(f))).itemView.performClick();
        picker.findViewById(R.id.btn_picker_confirm).performClick();
        // The picker's result code and intent are delivered to the caller as if the picker had
        // finished on its own.
        shadowOf(from).receiveResult(launched, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }


    private static void export(Activity a, int button) {
        a.findViewById(button).performClick();
        // Completion is read from the activity finishing, with up to 30 s for ffmpeg.
        waitUntil(a::isFinishing, 30000);
    }

    private static File video() {
        return new File(App.getContext().getVideoPath());
    }

    private static File audio() {
        return new File(App.getContext().getAudioPath());
    }

    private static File only(File dir, String ext) {
        // Only names with the given ending count, and exactly one is required, so any extra output
        // fails the test.
        File[] files = dir.listFiles((d, n) -> n.endsWith(ext));
        assertEquals(1, files.length);
        return files[0];
    }

    /** One file of that type per input, with the inputs' lengths. */
    private static void assertConverted(String ext, String codec, double... lengths) {
        // The suffix match is case-sensitive, so ".AVI" matches only names ending in upper case.
        File[] files = video().listFiles((d, n) -> n.endsWith(ext));
        assertEquals(lengths.length, files.length);
        List<Long> got = new ArrayList<>();
        for (File f : files) {
            assertEquals(codec, codec(f));
            // Lengths are rounded to whole seconds; for example, 1.97 s counts as 2.
            got.add(Math.round(seconds(f)));
        }
        // Sorting in ascending order means the expected lengths must also be given in ascending
        // order.
        got.sort(null);
        // The expected doubles are cast to long, so they must be whole numbers.
        for (int i = 0; i < lengths.length; i++) assertEquals((long) lengths[i], (long) got.get(i));
    }

    private static String tip() {
        // The tip comes from the most recent dialog, which must still be showing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The first TextView found depth-first in the dialog's window is taken as the tip.
        return find(d.getWindow().getDecorView(), TextView.class).getText().toString();
    }

    private static <V extends View> V find(View v, Class<V> type) {
        // Depth-first: the view itself, then each child in order. Returns null when no view of
        // that type is in the tree.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Mean volume (dB) of 0.3 s from `from`. */
    private static double volume(File f, double from) throws Exception {
        // -ss before -i seeks the input, -t 0.3 limits the sample, volumedetect prints the
        // statistics and -f null discards the audio. stderr is merged so the report can be read
        // from stdout.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-ss", "" + from, "-t", "0.3", "-i", f.getPath(),
                "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        // All output is read before waitFor, so the process never stalls on a full pipe.
        Matcher m = Pattern.compile("mean_volume: (-?[\\d.]+) dB").matcher(new String(p.getInputStream().readAllBytes()));
        p.waitFor();
        // A missing mean_volume line fails here rather than as a parse error.
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }
}
