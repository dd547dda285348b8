/*
 * Exercises PickerMediaActivity from the screens that launch it, and FormatImageActivity's three
 * resize modes, with real bitmap decoding. Media is made with ffmpeg and registered through
 * TestSupport.mediaStore. openPicker saves the picker intent in the static launched and builds the
 * picker from it; confirm later returns the picker's result to its launcher with that same intent,
 * so each confirm must follow its own openPicker. tip reads and dismisses the tip dialog.
 * assertOutputs checks each output's codec and pixel size and then deletes it, so the next mode
 * counts only its own files.
 */
package com.aldenex.removal.elf;

import static com.aldenex.removal.elf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenex.removal.elf.adapter.PickerMediaAdapter;
import com.aldenex.removal.elf.model.MediaModel;
import com.aldenex.removal.elf.ui.second.FormatImageActivity;
import com.aldenex.removal.elf.ui.second.FormatVideoActivity;
import com.aldenex.removal.elf.ui.second.MergeActivity;
import com.aldenex.removal.elf.view.PickerMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics makes the converter encode real images and lets probeSize read their real
 * dimensions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerAndImageFormatTest {
    private static Intent launched; // the picker intent last started

    /** Format tab, video entry (max 9, request code 1): only videos are listed; the pick opens FormatVideoActivity. */
    @Test
    public void formatTabVideoPickReturnsModelsWithRequestCode() {
        grantStorage();
        File v1 = makeVideo("v1.mp4", 1), v2 = makeVideo("v2.mp4", 1);
        // Two videos and one image go into the store; the picker must list only the two videos.
        mediaStore(v1, v2, makeImage("p.png", 32, 24));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The format tab's entries may appear after setup, so the test waits for the video entry.
        waitUntil(() -> main.findViewById(R.id.video) != null, 5000);
        main.findViewById(R.id.video).performClick();
        PickerMediaActivity picker = openPicker(main, 2);
        tap(picker, v1, v2);
        confirm(main, picker);
        ArrayList<MediaModel> paths = started(main, FormatVideoActivity.class).getParcelableArrayListExtra("paths");
        // Each returned MediaModel must equal the one model() rebuilds from ffprobe, in pick
        // order.
        assertEquals(Arrays.asList(model(v1), model(v2)), paths);
        assertEquals("00:00:01", paths.get(0).getDuration());
    }

    /** MergeActivity's picker (audio, max 2) prompts past the max and starts from the earlier pick. */
    @Test
    public void pickerKeepsToMaxAndStartsFromPreselected() {
        grantStorage();
        File a1 = makeAudio("a1.mp3", 1), a2 = makeAudio("a2.mp3", 1), a3 = makeAudio("a3.mp3", 1);
        mediaStore(a1, a2, a3);
        Activity merge = Robolectric.buildActivity(MergeActivity.class).setup().get();
        merge.findViewById(R.id.ll_music).performClick();
        PickerMediaActivity picker = openPicker(merge, 3);
        // The third tap goes past the maximum of two, so a tip appears and only a1 and a2 stay
        // picked.
        tap(picker, a1, a2, a3);
        assertEquals("最多只能选择2个", tip());
        confirm(merge, picker);
        assertEquals(Arrays.asList("a1.mp3", "a2.mp3"), titles(merge));

        merge.findViewById(R.id.ll_music).performClick();
        picker = openPicker(merge, 3);
        // Reopening starts with the earlier picks checked.
        assertTrue(checked(picker, a1) && checked(picker, a2) && !checked(picker, a3));
        // Tapping a1 unchecks it and tapping a3 adds it, leaving a2 then a3.
        tap(picker, a1, a3);
        confirm(merge, picker);
        assertEquals(Arrays.asList("a2.mp3", "a3.mp3"), titles(merge));
    }

    /** Format tab, image entry: two images by quality (webp), size (empty fields refused) and proportion (jpg). */
    @Test
    public void formatTabImageConvertsByQualitySizeAndProportion() {
        grantStorage();
        File p1 = makeImage("p1.png", 64, 48), p2 = makeImage("p2.jpg", 64, 48);
        mediaStore(p1, p2);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.findViewById(R.id.image) != null, 5000);
        main.findViewById(R.id.image).performClick();
        PickerMediaActivity picker = openPicker(main, 2);
        tap(picker, p1, p2);
        confirm(main, picker);
        Intent screen = started(main, FormatImageActivity.class);
        File out = new File(App.getContext().getImgPath());

        // Quality mode keeps the 64x48 size; only the format changes to webp.
        FormatImageActivity a = open(screen, 2); // webp, by quality
        a.findViewById(R.id.qib_save).performClick();
        assertOutputs(a, out, "webp", "webp", "64x48");

        // The jpeg type writes .jpeg files whose stream ffprobe reports as mjpeg.
        a = open(screen, 0); // jpeg, by width and height
        a.findViewById(R.id.rb_type2).performClick();
        a.findViewById(R.id.qib_save).performClick();
        // Each empty size field is refused in turn, width before height.
        assertEquals("请输入压缩宽", tip());
        ((EditText) a.findViewById(R.id.et_width)).setText("40");
        a.findViewById(R.id.qib_save).performClick();
        assertEquals("请输入压缩高", tip());
        ((EditText) a.findViewById(R.id.et_height)).setText("20");
        a.findViewById(R.id.qib_save).performClick();
        assertOutputs(a, out, "jpeg", "mjpeg", "40x20");

        a = open(screen, 1); // jpg, by proportion 25%
        // At 25 %, the 64x48 inputs become 16x12.
        a.findViewById(R.id.rb_type3).performClick();
        ((SeekBar) a.findViewById(R.id.sb_proportion)).setProgress(15);
        a.findViewById(R.id.qib_save).performClick();
        assertOutputs(a, out, "jpg", "mjpeg", "16x12");
    }

    /**
     * Builds a fresh screen from the same intent each time and waits for its three format rows.
     * The row at position type is then clicked.
     */
    private static FormatImageActivity open(Intent intent, int type) {
        FormatImageActivity a = Robolectric.buildActivity(FormatImageActivity.class, intent).setup().get();
        RecyclerView types = a.findViewById(R.id.recycler_transform);
        waitUntil(() -> types.getChildCount() == 3, 5000);
        item(types, type).performClick();
        return a;
    }

    /**
     * Waits up to 20 s for the screen to finish, then expects exactly two files with the
     * extension. Each is deleted after its check so later modes start from an empty count.
     */
    private static void assertOutputs(Activity a, File dir, String ext, String codec, String size) {
        waitUntil(a::isFinishing, 20000);
        File[] files = dir.listFiles((d, n) -> n.endsWith("." + ext));
        assertEquals(2, files.length);
        for (File f : files) {
            assertEquals(codec, codec(f));
            assertEquals(size, probeSize(f));
            assertTrue(f.delete());
        }
    }

    /**
     * inJustDecodeBounds reads only the header size, returned as "WxH".
     */
    private static String probeSize(File f) {
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(f.getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }

    /** The picker the screen launched, with its list loaded from the media store. */
    private static PickerMediaActivity openPicker(Activity from, int count) {
        // Kept in launched so confirm can answer this same request.
        launched = started(from, PickerMediaActivity.class);
        PickerMediaActivity picker = Robolectric.buildActivity(PickerMediaActivity.class, launched).setup().get();
        RecyclerView list = picker.findViewById(R.id.recycler_picker_media);
        // Waits for both the item count and the bound child count, so
        // findViewHolderForAdapterPosition can find every row.
        waitUntil(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count, 5000);
        return picker;
    }

    private static void tap(PickerMediaActivity picker, File... files) {
        for (File f : files) row(picker, f).performClick();
    }

    private static boolean checked(PickerMediaActivity picker, File f) {
        return ((CheckBox) row(picker, f).findViewById(R.id.cb_item)).isChecked();
    }

    /**
     * The row's position is found by equality with model(f), so the picker's item must equal a
     * freshly built model.
     */
    private static View row(PickerMediaActivity picker, File f) {
        RecyclerView list = picker.findViewById(R.id.recycler_picker_media);
        PickerMediaAdapter adapter = (PickerMediaAdapter) list.getAdapter();
        return item(list, adapter.getItemPosition(model(f)));
    }

    /**
     * Returns the bound row's view; an unbound position gives a null holder and a
     * NullPointerException.
     */
    private static View item(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Confirms the picker and hands its result back to the screen that launched it. */
    private static void confirm(Activity from, PickerMediaActivity picker) {
        picker.findViewById(R.id.btn_picker_confirm).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(from).receiveResult(launched, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }


    /**
     * Reads tv_title1 from each child of ll_music_list, in layout order.
     */
    private static List<String> titles(Activity merge) {
        LinearLayout rows = merge.findViewById(R.id.ll_music_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_title1)).getText().toString());
        return titles;
    }

    /** The word of the tip dialog on screen (BaseActivity.showNormalTip). */
    private static String tip() {
        // The latest dialog must still be showing. Dismissing it at the end makes a later call
        // fail rather than reread a stale tip.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        StringBuilder sb = new StringBuilder();
        texts(d.getWindow().getDecorView(), sb);
        d.dismiss();
        return sb.toString();
    }

    /**
     * Appends the texts depth-first with no separators, so a one-line tip comes back whole.
     */
    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
