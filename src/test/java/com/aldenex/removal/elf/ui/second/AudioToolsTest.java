/*
 * Robolectric tests of the audio screens: format conversion, extraction from video, merging,
 * volume, speed and tone, sample rate and bitrate, and mixing. They are driven through touches on
 * the range views and buttons, and ffmpeg and ffprobe are run as processes to check the saved
 * files. setUp grants storage, records consent and adds every ShadowMediaPlayer created to
 * players, so helpers can fire prepared callbacks and tests can assert that every player ended.
 * Screens are reached from MainActivity's tabs or through a show call from a blank activity. open
 * keeps the last controller in screen so a test can destroy it. The picker is never built: pick
 * answers the launch intent directly with the files' models, then prepared fires the waiting
 * listeners.
 */
package com.aldenex.removal.elf.ui.second;

import static com.aldenex.removal.elf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenex.removal.elf.App;
import com.aldenex.removal.elf.MainActivity;
import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.model.MediaModel;
import com.aldenex.removal.elf.model.PickerMediaParameter;
import com.aldenex.removal.elf.ui.AudioEditFragment;
import com.aldenex.removal.elf.view.PickerMediaActivity;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Jobs 5, 15-19, 21, 22: the audio screens, on tones made by ffmpeg, each saving into App's audio folder. */
@RunWith(RobolectricTestRunner.class)
public class AudioToolsTest {
    /**
     * Every player created during the test, in creation order; prepared and
     * screensReleaseTheirPlayers read it.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Controller of the screen last opened, or set directly by a test, so the test can pause, stop
     * and destroy it.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        grantStorage();
        agreePrivacy();
        // No seek completes: the shadow's seek on a new idle player (MixingActivity.onResume) would fail, the platform's does nothing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Tests that need seeks to land set the delay back to 0 on the screen's player.
            shadow.setSeekDelay(-1);
            players.add(shadow);
        });
    }

    /** Format tab, audio -> FormatAudioActivity: same type refused; another file picked there; under 1 s refused; FLAC of the range. */
    @Test
    public void formatTabConvertsToChosenTypeCutToRange() {
        // A 2 s mp3 to start with and a 6 s wav to switch to; the expected 3 s output is half of
        // the wav.
        File mp3 = makeAudio("song.mp3", 2), wav = makeAudio("song.wav", 6);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.findViewById(R.id.audio) != null, 5000);
        main.findViewById(R.id.audio).performClick();
        FormatAudioActivity a = open(main, FormatAudioActivity.class, mp3);
        View crop = a.findViewById(R.id.crop_view), save = a.findViewById(R.id.qib_save);
        // Saving while the file's own type is still selected is refused with a tip.
        save.performClick();
        assertEquals("未改变格式，无需转换", tip());
        // ll_music opens the picker from inside the screen, and pick answers it with the wav.
        a.findViewById(R.id.ll_music).performClick();
        pick(a, wav);
        RecyclerView types = a.findViewById(R.id.recycler_transform);
        types.findViewHolderForAdapterPosition(4).itemView.performClick(); // FLAC
        drag(crop, 1, 0); // the end handle onto the start one
        // Start and end now meet, giving a zero range, under the 1 s minimum.
        save.performClick();
        assertEquals("裁剪时长最短1秒钟", tip());
        // The end handle is pulled back to the right edge, restoring the full length.
        drag(crop, 0.1f, 1);
        drag(crop, 0, 0.5f); // start at the middle: 3 s to 6 s
        save.performClick();
        // Waits for the screen to finish, then requires exactly one file in the audio folder.
        File out = saved(a::isFinishing);
        assertTrue(out.getName().endsWith(".flac"));
        assertEquals("flac", codec(out));
        assertEquals(3, seconds(out), 0.1);
    }

    /** Audio tab row 2 -> video picker -> AudioActivity: an mp3 of the chosen range. */
    @Test
    public void audioTabExtractsMp3OfRange() {
        File mp4 = makeVideo("clip.mp4", 4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        audioTab(main, 1);
        // The video is picked in the picker that main launched, and AudioActivity is then built
        // from the intent main started.
        AudioActivity a = open(main, AudioActivity.class, mp4);
        // Moving the start to the middle of the 4 s clip leaves 2 s.
        drag(a.findViewById(R.id.crop_view), 0, 0.5f);
        a.findViewById(R.id.qib_save).performClick();
        File out = saved(a::isFinishing);
        assertEquals("mp3", codec(out));
        assertEquals(2, seconds(out), 0.1);
    }

    /** Audio tab row 3 -> MergeActivity: two clips, one cut to its second half, joined. */
    @Test
    public void audioTabMergesTwoRanges() {
        File a4 = makeAudio("a4.mp3", 4), b3 = makeAudio("b3.mp3", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        audioTab(main, 2);
        // null: MergeActivity opens without a file, and the clips are added from inside it.
        MergeActivity a = open(main, MergeActivity.class, null);
        a.findViewById(R.id.ll_music).performClick();
        pick(a, a4, b3);
        ViewGroup rows = a.findViewById(R.id.ll_music_list);
        // Only the first row is cut: 4 s halved to 2 s, plus the untouched 3 s clip.
        drag(rows.getChildAt(0).findViewById(R.id.crop_view1), 0, 0.5f);
        a.findViewById(R.id.qib_save).performClick();
        File out = saved(a::isFinishing);
        assertEquals(2 + 3, seconds(out), 0.15);
    }

    /** VolumeActivity.show: slider step 6 (2.0x) writes the louder file. */
    @Test
    public void volumeWritesLouderFile() {
        File mp3 = makeAudio("v.mp3", 2);
        VolumeActivity a = show(VolumeActivity.class, VolumeActivity::show, mp3);
        ((SeekBar) a.findViewById(R.id.seek_bar_s)).setProgress(6);
        // Progress 6 shows as 2.0x on the label.
        assertEquals("2.0x", ((TextView) a.findViewById(R.id.num)).getText().toString());
        a.findViewById(R.id.top_bar_right_text).performClick();
        // Here completion is signalled by a toast, not by the activity finishing.
        File out = saved(() -> "音量放大完成".equals(ShadowToast.getTextOfLatestToast()));
        // Doubling the amplitude adds about 6 dB (20·log10 2 ≈ 6.02), so the mean volume must rise
        // by 6 dB within 1 dB.
        assertEquals(meanDb(mp3) + 6, meanDb(out), 1);
    }

    /** SpeedActivity.show: nothing changed is refused; 1.5x on the 3 s range gives 2 s. */
    @Test
    public void speedRefusesNoChangeAndSpeedsUpRange() {
        File mp3 = makeAudio("s.mp3", 6);
        SpeedActivity a = show(SpeedActivity.class, SpeedActivity.Companion::show, mp3);
        // Saving with speed and tone untouched is refused with a tip.
        a.findViewById(R.id.qib_save).performClick();
        assertEquals("未改变，无需保存", tip());
        for (int i = 0; i < 3; i++) a.findViewById(R.id.qib_add_speed).performClick();
        assertEquals("1.5", ((TextView) a.findViewById(R.id.tv_speed_v)).getText().toString());
        // The 3 s second half at 1.5x plays in 3 / 1.5 = 2 s.
        drag(a.findViewById(R.id.crop_view), 0, 0.5f);
        a.findViewById(R.id.qib_save).performClick();
        assertEquals(2, seconds(saved(a::isFinishing)), 0.1);
    }

    /** a tone change on a 44.1 kHz file keeps the range's length. */
    @Test
    public void toneChangeKeepsLengthOf44kFile() {
        File mp3 = makeAudio("t.mp3", 6);
        SpeedActivity a = show(SpeedActivity.class, SpeedActivity.Companion::show, mp3);
        // Four tone steps up; the output must still keep the range's 3 s.
        for (int i = 0; i < 4; i++) a.findViewById(R.id.qib_add_tone).performClick();
        drag(a.findViewById(R.id.crop_view), 0, 0.5f);
        a.findViewById(R.id.qib_save).performClick();
        assertEquals(3, seconds(saved(a::isFinishing)), 0.1);
    }

    /** AdjustActivity.show: 11025 Hz and 32 kbit/s chosen in the dialogs, on a range of half seconds. */
    @Test
    public void adjustWritesChosenRateAndBitrate() {
        File mp3 = makeAudio("r.mp3", 5);
        AdjustActivity a = show(AdjustActivity.class, AdjustActivity.Companion::show, mp3);
        // Row 6 of the sample-rate dialog and row 1 of the bitrate dialog are expected to show
        // 11025 and 32 kbit/s, which choose checks on the labels.
        choose(a, R.id.qtv_ar, 6, "11025");
        choose(a, R.id.qtv_ab, 1, "32 kbit/s");
        drag(a.findViewById(R.id.crop_view), 0, 0.5f);
        a.findViewById(R.id.qib_save).performClick();
        File out = saved(a::isFinishing);
        // ffprobe prints sample_rate and then bit_rate, one per line with no keys, which must give
        // 11025 and 32000.
        assertEquals("11025\n32000", run("ffprobe", "-v", "error", "-show_entries", "stream=sample_rate,bit_rate",
                "-of", "default=nw=1:nk=1", out.getPath()).trim());
        // Half of the 5 s file is 2.5 s.
        assertEquals(2.5, seconds(out), 0.15);
    }

    /** Jobs 5, 15, 18, 19 share it: a file picked after the start moved is saved whole, as the screen then shows it. */
    @Test
    public void newFileIsSavedWhole() {
        File first = makeAudio("r.mp3", 6), other = makeAudio("o.mp3", 4);
        AdjustActivity a = show(AdjustActivity.class, AdjustActivity.Companion::show, first);
        // The start is moved first; the file picked afterwards must still be saved whole, at its 4
        // s.
        drag(a.findViewById(R.id.crop_view), 0, 0.5f);
        a.findViewById(R.id.ll_music).performClick();
        pick(a, other);
        a.findViewById(R.id.qib_save).performClick();
        assertEquals(4, seconds(saved(a::isFinishing)), 0.15);
    }

    /** Jobs 5, 15, 19, 22: a pause holds and a seek made while paused stays. */
    @Test
    public void pauseAndSeekHoldUntilPlayAgain() {
        File mp3 = makeAudio("p.mp3", 6), mp4 = makeVideo("p.mp4", 6);
        // The three screens share the same play bar; the third gets the video, since AudioActivity
        // is opened from a video.
        List<BiConsumer<Context, MediaModel>> shows = List.of(AdjustActivity.Companion::show,
                FormatAudioActivity.Companion::show, AudioActivity.Companion::show);
        List<Class<? extends Activity>> classes = List.of(AdjustActivity.class, FormatAudioActivity.class, AudioActivity.class);
        for (int i = 0; i < 3; i++) {
            Activity a = show(classes.get(i), shows.get(i), i == 2 ? mp4 : mp3);
            // The screen's own player, read from a private field, gets seek delay 0 so its seeks
            // land at once.
            MediaPlayer player = ReflectionHelpers.getField(a, "mMediaPlayer");
            shadowOf(player).setSeekDelay(0);
            // The start moves to a quarter, 1.5 s of 6 s, and the slider's offset is measured from
            // there.
            drag(a.findViewById(R.id.crop_view), 0, 0.25f);
            int start = ReflectionHelpers.getField(a, "mStartTime");
            // Play, let the timer run, then pause with a second tap.
            a.findViewById(R.id.qib_play).performClick();
            ticks();
            a.findViewById(R.id.qib_play).performClick();
            SeekBar bar = a.findViewById(R.id.sb_music);
            SeekBar.OnSeekBarChangeListener l = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
            // The slider drag is replayed through its listener, as a user's drag would be: start
            // tracking, set progress, stop tracking.
            l.onStartTrackingTouch(bar);
            bar.setProgress(2000);
            l.onStopTrackingTouch(bar);
            ticks();
            // The position must equal the range start plus the slider offset (e.g. 1500 + 2000 =
            // 3500 ms) and must not move while paused. The class name labels which screen failed.
            assertEquals(a.getClass().getSimpleName(), start + 2000, player.getCurrentPosition());
            assertEquals(2000, bar.getProgress());
        }
        MixingActivity m = Robolectric.buildActivity(MixingActivity.class).setup().get();
        m.findViewById(R.id.add).performClick();
        pick(m, mp3);
        // MixingActivity exposes its player through a getter, not a field.
        shadowOf(m.getModelMediaPlayer()).setSeekDelay(0);
        m.findViewById(R.id.ib_play).performClick();
        ticks();
        m.findViewById(R.id.ib_play).performClick();
        int paused = m.getModelMediaPlayer().getCurrentPosition();
        ticks();
        // A paused position above 0 shows playback ran, and the same value after more ticks shows
        // the pause held.
        assertTrue(paused > 0);
        assertEquals(paused, m.getModelMediaPlayer().getCurrentPosition());
    }

    /** Jobs 5, 15, 18, 19, 21: each audio screen's players end when they are replaced, deleted or the screen goes. */
    @Test
    public void screensReleaseTheirPlayers() {
        File a4 = makeAudio("m4.mp3", 4), b2 = makeAudio("m2.mp3", 2), mp4 = makeVideo("m.mp4", 2);
        List<BiConsumer<Context, MediaModel>> shows = List.of(AdjustActivity.Companion::show, SpeedActivity.Companion::show,
                FormatAudioActivity.Companion::show, AudioActivity.Companion::show);
        List<Class<? extends Activity>> classes = List.of(AdjustActivity.class, SpeedActivity.class, FormatAudioActivity.class,
                AudioActivity.class);
        for (int i = 0; i < 4; i++) {
            Activity a = show(classes.get(i), shows.get(i), i == 3 ? mp4 : a4);
            // Each screen plays before it is destroyed, so a playing player must also end.
            a.findViewById(R.id.qib_play).performClick();
            ticks();
            screen.pause().stop().destroy();
        }
        screen = Robolectric.buildActivity(MixActivity.class).setup();
        Activity a = screen.get();
        // Picking twice replaces the first pair of clips, so the replaced players must be released
        // too.
        for (int pick = 0; pick < 2; pick++) {
            a.findViewById(R.id.ll_music).performClick();
            pick(a, a4, b2);
        }
        ((ViewGroup) a.findViewById(R.id.ll_music_list)).getChildAt(0).findViewById(R.id.qib_delete1).performClick();
        // After the first row is deleted, destroying the screen must end the remaining players.
        screen.pause().stop().destroy();
        ticks();
        // Every shadow player created, across all five screens, must be in the END state.
        for (ShadowMediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }

    /** MixActivity: two clips mixed (longest) into one mp3. */
    @Test
    public void mixWritesOneMp3() {
        File a4 = makeAudio("m4.mp3", 4), b2 = makeAudio("m2.mp3", 2);
        MixActivity a = Robolectric.buildActivity(MixActivity.class).setup().get();
        a.findViewById(R.id.ll_music).performClick();
        pick(a, a4, b2);
        a.findViewById(R.id.qib_save).performClick();
        File out = saved(a::isFinishing);
        assertEquals("mp3", codec(out));
        // The mix takes the longer input's length: 4 s, not 2.
        assertEquals(4, seconds(out), 0.15);
    }

    /** MixingActivity: a bundled track under the clip's second half, the whole 7 s of it. */
    @Test
    public void mixingAddsBundledTrackToRange() {
        // A 14 s clip, so its second half is 7 s.
        File mp3 = makeAudio("my bg.mp3", 14);
        MixingActivity a = Robolectric.buildActivity(MixingActivity.class).setup().get();
        a.findViewById(R.id.top_bar_right_image).performClick();
        // Saving with no background track is refused with a tip.
        assertEquals("未使用背景音乐！", tip());
        a.findViewById(R.id.add).performClick();
        pick(a, mp3);
        View left = a.findViewById(R.id.iv_cutter_left), right = a.findViewById(R.id.iv_cutter_right);
        // The left cutter is moved by raw touch events to half of the right cutter's x, which sets
        // the start to 7 s.
        touch(left, MotionEvent.ACTION_DOWN, 0);
        touch(left, MotionEvent.ACTION_MOVE, right.getX() / 2);
        assertEquals("00:00:07", ((TextView) a.findViewById(R.id.tv_start_time)).getText().toString());
        a.findViewById(R.id.addBack).performClick();
        RecyclerView tracks = a.findViewById(R.id.recycler_audio_bg);
        // Three bundled tracks are expected; iv_item2 in row 1 selects one.
        waitUntil(() -> tracks.getChildCount() == 3, 5000);
        tracks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_item2).performClick();
        a.findViewById(R.id.top_bar_right_image).performClick();
        File out = saved(a::isFinishing);
        assertTrue(out.getName().startsWith("audio_mix_"));
        // The output covers the range from 7 s to the end of the clip, 7 s long.
        assertEquals(7, seconds(out), 0.15);
    }

    // The activity of that class the caller started, opened, with the files picked when given.
    private <T extends Activity> T open(Activity from, Class<T> cls, File picked) {
        // When a file is given, the picker the caller launched is answered first; only then is the
        // target screen's intent looked up.
        if (picked != null) pick(from, picked);
        ActivityController<T> c = Robolectric.buildActivity(cls, started(from, cls)).setup();
        screen = c;
        // Fires the prepared listeners of players the new screen prepared during setup.
        prepared();
        return c.get();
    }

    // The screen's show(context, model) from a plain activity.
    private <T extends Activity> T show(Class<T> cls, BiConsumer<Context, MediaModel> show, File f) {
        // The file goes to playable before show builds its model.
        playable(f);
        // A bare Activity hosts the show call, so the screen is launched from outside
        // MainActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        show.accept(host, model(f));
        return open(host, cls, null);
    }

    private static void audioTab(MainActivity main, int row) {
        ((QMUITabSegment) main.findViewById(R.id.tabs)).selectTab(2);
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof AudioEditFragment) {
                RecyclerView tabs = f.requireView().findViewById(R.id.tabList);
                // The audio tab lists three rows.
                waitUntil(() -> tabs.getChildCount() == 3, 5000);
                tabs.findViewHolderForAdapterPosition(row).itemView.performClick();
            }
        idle();
    }

    // Hands back what the picker returns for these files (TestSupport.model), with the launch's request code.
    private void pick(Activity from, File... files) {
        playable(files);
        Intent launch = started(from, PickerMediaActivity.class);
        ArrayList<MediaModel> models = new ArrayList<>();
        for (File f : files) models.add(model(f));
        // The request code comes from the PickerMediaParameter the caller put in the launch, so
        // the screen's result handling treats the result as its own.
        int code = launch.<PickerMediaParameter>getParcelableExtra(PickerMediaActivity.EXTRA_PARAMETER).getRequestCode();
        shadowOf(from).receiveResult(launch, Activity.RESULT_OK, new Intent()
                .putExtra(PickerMediaActivity.EXTRA_REQUEST_CODE, code).putParcelableArrayListExtra(PickerMediaActivity.EXTRA_DATA, models));
        // Players created while handling the result get their prepared callback.
        prepared();
    }

    // The platform calls a prepared listener set after a synchronous prepare(); Robolectric's shadow does not.
    private void prepared() {
        idle();
        // Only players in the PREPARED state are called; idling before and after lets posted setup
        // run first and the listeners' effects run afterwards.
        for (ShadowMediaPlayer p : players) if (p.getState() == ShadowMediaPlayer.State.PREPARED) p.invokePreparedListener();
        idle();
    }


    private static void choose(Activity a, int label, int row, String value) {
        a.findViewById(label).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView list = d.findViewById(R.id.recycler_adjust);
        // Scrolls first because rows off screen have no view holder until they are laid out.
        list.scrollToPosition(row);
        waitUntil(() -> list.findViewHolderForAdapterPosition(row) != null, 5000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        d.findViewById(R.id.qib_sure).performClick();
        assertEquals(value, ((TextView) a.findViewById(label)).getText().toString());
    }

    // Drags the handle nearest `from` to `to`, both fractions of the range view's width.
    private static void drag(View v, float from, float to) {
        // A down at from, then a move and an up at to; y stays at 1, inside the view.
        touch(v, MotionEvent.ACTION_DOWN, from * v.getWidth());
        touch(v, MotionEvent.ACTION_MOVE, to * v.getWidth());
        touch(v, MotionEvent.ACTION_UP, to * v.getWidth());
    }

    private static void touch(View v, int action, float x) {
        // Event times and meta state are 0; idling after each event runs what the handlers posted
        // to the main looper.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
        idle();
    }

    // The one file in App's audio folder once `done`.
    private static File saved(BooleanSupplier done) {
        // Up to 60 s for ffmpeg; afterwards the folder must hold exactly one file.
        waitUntil(done, 60000);
        File[] files = new File(App.getContext().getAudioPath()).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private static String tip() {
        idle();
        // Joins the text of every TextView in the latest dialog's window, in depth-first order.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String text(View v) {
        // A TextView ends the walk on its branch; leaves of other kinds add nothing.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static double meanDb(File f) {
        String out = run("ffmpeg", "-nostdin", "-i", f.getPath(), "-af", "volumedetect", "-f", "null", "-");
        // The regex keeps only the number after mean_volume; (?s) lets .* match across lines.
        return Double.parseDouble(out.replaceAll("(?s).*mean_volume: (-?[0-9.]+) dB.*", "$1"));
    }

    private static String run(String... cmd) {
        try {
            // stderr is merged into stdout because ffmpeg prints its statistics on stderr.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            return new String(p.getInputStream().readAllBytes());
        } catch (Exception e) {
            // Any failure to start the process or read its output fails the test.
            throw new AssertionError(e);
        }
    }

    // Lets the screen's 50 ms timer tick a few times.
    private static void ticks() {
        // Sleeps 300 ms of real time, then advances the looper by 100 ms.
        LockSupport.parkNanos(300_000_000);
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs everything due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
