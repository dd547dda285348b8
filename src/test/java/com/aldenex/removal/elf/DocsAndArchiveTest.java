/*
 * Drives the document, archive and audio screens end to end under Robolectric, using files written
 * into the emulated external storage. Each test seeds files with write or the TestSupport makers,
 * then reaches a screen through a MainActivity entry button with main and start/open, or builds it
 * directly. It then clicks views, turns the main looper with waitUntil, and checks toasts, adapter
 * lists and files on disk. The row, click, text and names helpers find views by their shown text
 * and turn adapter data into strings. Archives are checked with java.util.zip and with an external
 * 7z process, so 7z must be on the host's path.
 */
package com.aldenex.removal.elf;

import static com.aldenex.removal.elf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aldenex.removal.elf.model.FileBean;
import com.aldenex.removal.elf.model.HomeFileModel;
import com.aldenex.removal.elf.ui.DocFragment;
import com.aldenex.removal.elf.ui.second.AllDocActivity;
import com.aldenex.removal.elf.ui.second.AllFolderActivity;
import com.aldenex.removal.elf.ui.second.FormatZipActivity;
import com.aldenex.removal.elf.ui.second.SelectActivity;
import com.aldenex.removal.elf.ui.second.YPActivity;
import com.aldenex.removal.elf.util.Command;
import com.hzy.libp7zip.P7ZipApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class DocsAndArchiveTest {
    /** each document tab lists its type; the PDF tab refuses a save without a pick, then writes one image per page; leaving mid-conversion throws nothing. */
    @Test
    public void docTabsListTypesAndPdfBecomesOneImagePerPage() throws Exception {
        // Grants the runtime storage permissions; all-files access stays at Robolectric's allowed
        // default.
        grantStorage();
        // The PDF goes into TestMedia and the four others into Docs, so the first tab has to
        // gather files from more than one folder.
        makePdf("two.pdf", 2);
        for (String n : new String[]{"a.docx", "b.xlsx", "c.pptx", "d.txt"}) write("Docs/" + n);
        // The controller is kept, not just the activity, so the end of the test can pause, stop
        // and destroy the screen mid-conversion.
        ActivityController<AllDocActivity> screen = start(main(R.id.pdf), AllDocActivity.class);
        AllDocActivity doc = screen.get();
        ViewPager pager = doc.findViewById(R.id.contentViewPager);
        String[] tabs = {"全部", "Word", "Excel", "PPT", "PDF", "TXT"};
        // The expected lists line up with tabs by index: index 0 holds all five names and index 4
        // only two.pdf. Each list is sorted by names(DocFragment).
        String[] expect = {"[a.docx, b.xlsx, c.pptx, d.txt, two.pdf]", "[a.docx]", "[b.xlsx]", "[c.pptx]", "[two.pdf]", "[d.txt]"};
        DocFragment[] pages = new DocFragment[6];
        for (int i = 0; i < 6; i++) {
            // Switches without smooth scrolling, then lays the pager out at a fixed size so the
            // page's fragment is attached and its list is bound.
            pager.setCurrentItem(i, false);
            layout(pager);
            assertEquals(tabs[i], pager.getAdapter().getPageTitle(i));
            // Each page fragment is found by the tag the pager adapter gives it:
            // "android:switcher:", the pager id and the position.
            DocFragment page = pages[i] = (DocFragment) doc.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.contentViewPager + ":" + i);
            String want = expect[i];
            // Loading may finish off the main thread, so the test polls for up to 10 s until the
            // sorted names match.
            waitUntil(() -> want.equals(names(page)), 10000);
        }
        // Index 4 is the PDF tab.
        View pdfPage = pages[4].requireView();
        pdfPage.findViewById(R.id.qib_save).performClick();
        // An always-true condition just drains the main looper once, so the toast posted by the
        // click is recorded.
        waitUntil(() -> true, 0);
        assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());
        // Ticks the check view inside the row that shows two.pdf.
        row(pdfPage.findViewById(R.id.rv), "two.pdf").findViewById(R.id.check).performClick();
        pdfPage.findViewById(R.id.qib_save).performClick();
        waitUntil(() -> "转化图片完成".equals(ShadowToast.getTextOfLatestToast()), 30000);
        // The two-page PDF must yield exactly two .jpg files in the app's image folder.
        assertEquals(2, new File(App.getContext().getImgPath()).listFiles((d, n) -> n.endsWith(".jpg")).length);

        // Leaving while a conversion runs: its worker ends without reaching for the gone screen.
        List<Throwable> thrown = new ArrayList<>();
        // A crash on a worker thread would not fail the test by itself, so every uncaught
        // exception on any thread is collected here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        // This snapshot lets the join below wait only for threads started by the next save click.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        pdfPage.findViewById(R.id.qib_save).performClick();
        screen.pause().stop().destroy();
        // Joins each new thread carrying the default "Thread-" name prefix, giving each up to 30
        // s.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(30000);
        // Restores the default handler so later tests do not collect into this list.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Comparing the list's string form with "[]" puts any thrown exception into the failure
        // message.
        assertEquals("[]", thrown.toString());
    }

    /** Jobs 8, 9 without all-files access: the browser refuses 下一步 with nothing listed; the document tabs come once access is granted. */
    @Test
    public void screensWithoutAccessWaitForTheGrant() {
        AppOpsManager ops = App.getContext().getSystemService(AppOpsManager.class);
        // Sets the all-files access app op to errored, so the app sees itself as lacking storage
        // access.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), App.getContext().getPackageName(), AppOpsManager.MODE_ERRORED);
        AllFolderActivity folder = Robolectric.buildActivity(AllFolderActivity.class).setup().get();
        // Nothing is ticked, so 下一步 must be refused with a toast.
        folder.findViewById(R.id.qib_sys).performClick();
        assertEquals("请先选择", ShadowToast.getTextOfLatestToast());

        AllDocActivity doc = Robolectric.buildActivity(AllDocActivity.class).setup().get();
        // The empty-state view that the document screen shows while access is missing.
        View empty = doc.findViewById(R.id.empty_picker_media);
        click(empty, "去授权");
        // The dialog opened by 去授权 has a 授权 button, which starts the settings screen for a result.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "授权");
        ShadowActivity.IntentForResult settings = shadowOf(doc).getNextStartedActivityForResult();
        // Access is allowed before the result arrives. The result code is RESULT_CANCELED, so the
        // screen must re-check access itself rather than trust the code.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), App.getContext().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(doc).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Six tabs, the same six titles checked in the first test.
        assertEquals(6, ((ViewPager) doc.findViewById(R.id.contentViewPager)).getAdapter().getCount());
        assertEquals(View.GONE, empty.getVisibility());
    }

    /** a long press opens nothing; enter a folder and back, delete the selection, zip two files where the save location says; a ChangeModel row, browser closed. */
    @Test
    public void browserEntersBacksDeletesAndZipsTwoFiles() throws Exception {
        grantStorage();
        write("Work/a.txt");
        write("Work/b.txt");
        // Keeps a handle on old.txt so its deletion can be checked on disk.
        File old = write("Work/old.txt");
        write("Work/Inner/c.txt");
        AllFolderActivity folder = open(main(R.id.zip), AllFolderActivity.class);
        RecyclerView list = folder.findViewById(R.id.recycler_home);
        // A long press opens nothing when the finger lifts.
        String top = names(folder);
        View work = row(list, "Work").findViewById(R.id.ll_item_home_file);
        // Presses at (5,5), advances the looper past the long-press timeout plus 200 ms so the
        // long-press callback fires, then lifts.
        work.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        work.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(top, names(folder));
        row(list, "Work").performClick();
        // The expected order puts Inner between b.txt and old.txt, so the list is ordered by name
        // ignoring case, with folders not grouped first.
        assertEquals("[a.txt, b.txt, Inner, old.txt]", names(folder));
        row(list, "Inner").performClick();
        assertEquals("[c.txt]", names(folder));
        // tv_home_folder goes back up one level, from Inner to Work.
        folder.findViewById(R.id.tv_home_folder).performClick();
        assertEquals("[a.txt, b.txt, Inner, old.txt]", names(folder));

        row(list, "old.txt").findViewById(R.id.iv_item_home_file_check).performClick();
        folder.findViewById(R.id.iv_home_file_delete).performClick();
        // Confirms the delete dialog; only the ticked old.txt goes.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertFalse(old.exists());
        assertEquals("[a.txt, b.txt, Inner]", names(folder));

        // Ticks a.txt and b.txt and presses 下一步 (qib_sys) to reach the zip screen.
        FormatZipActivity zip = zipScreen(folder, R.id.qib_sys, "a.txt", "b.txt");
        // The default save folder is the first picked file's path without its extension, here
        // Work/a. The file name is whatever tv_ysmc shows, plus ".zip".
        File out = new File(Environment.getExternalStorageDirectory(), "Work/a/" + text(zip, R.id.tv_ysmc) + ".zip");
        assertEquals(out.getParent(), text(zip, R.id.tv_yswjccwz));
        zip.findViewById(R.id.qib_save).performClick();
        // The zip screen finishes once the archive is written; the test allows 20 s.
        waitUntil(zip::isFinishing, 20000);
        List<String> entries = new ArrayList<>();
        try (ZipFile z = new ZipFile(out)) { z.stream().forEach(e -> entries.add(e.getName())); }
        // Sorted so that the order of entries inside the archive does not matter.
        Collections.sort(entries);
        assertEquals("[a.txt, b.txt]", entries.toString());
        // Finishing the zip job also closes the browser that led to it.
        assertTrue(folder.isFinishing());
        // LitePal stores one changemodel row holding the archive path and 1 in its ys column.
        try (Cursor c = LitePal.getDatabase().rawQuery("SELECT path, ys FROM changemodel", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(out.getPath(), c.getString(0));
            assertEquals(1, c.getInt(1));
        }
    }

    /** 压缩 goes on like 下一步; a password chosen after TAR writes an encrypted ZIP, into the folder SelectActivity picked; an empty password is refused, a shown one stays text. */
    @Test
    public void passwordAfterTarWritesEncryptedZipIntoSelectedFolder() throws Exception {
        grantStorage();
        write("a.txt");
        write("b.txt");
        File dest = new File(Environment.getExternalStorageDirectory(), "Out");
        // mkdirs must succeed, so Out is new and SelectActivity lists it as a fresh folder.
        assertTrue(dest.mkdirs());
        // 压缩 (iv_home_file_compress) opens the same zip screen as 下一步.
        FormatZipActivity zip = zipScreen(open(main(R.id.zip), AllFolderActivity.class), R.id.iv_home_file_compress, "a.txt", "b.txt");
        assertEquals("2个", text(zip, R.id.tv_yxwjlb));
        // Picks TAR, then ivysszmm turns the password on. Saving with the field still empty is
        // refused.
        row(zip.findViewById(R.id.recycler_transform), "TAR").performClick();
        zip.findViewById(R.id.ivysszmm).performClick();
        zip.findViewById(R.id.qib_save).performClick();
        assertEquals("请先输入密码", ShadowToast.getTextOfLatestToast());
        EditText pass = zip.findViewById(R.id.inpupass);
        pass.setText("pw");
        // Showing the password switches the field to visible-password text input.
        zip.findViewById(R.id.passsee).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pass.getInputType());

        // Tapping the location starts SelectActivity for a result. The test builds it from that
        // intent, picks Out, confirms, and passes its result back to the zip screen.
        zip.findViewById(R.id.tv_yswjccwz).performClick();
        ShadowActivity.IntentForResult launched = shadowOf(zip).getNextStartedActivityForResult();
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, launched.intent).setup().get();
        row(select.findViewById(R.id.recycler_folder), "Out").performClick();
        select.findViewById(R.id.btn_confirm).performClick();
        assertTrue(select.isFinishing());
        shadowOf(zip).receiveResult(launched.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(dest.getPath(), text(zip, R.id.tv_yswjccwz));

        // The file is expected to end in upper-case .ZIP and to be a zip, so setting a password
        // after TAR moves the format to ZIP.
        File out = new File(dest, text(zip, R.id.tv_ysmc) + ".ZIP");
        zip.findViewById(R.id.qib_save).performClick();
        waitUntil(zip::isFinishing, 20000);
        // Runs 7z's technical listing (-slt) with stderr merged in; the listing doubles as the
        // message of each assertion.
        Process p = new ProcessBuilder("7z", "l", "-slt", out.getPath()).redirectErrorStream(true).start();
        String listing = new String(p.getInputStream().readAllBytes());
        assertEquals(listing, 0, p.waitFor());
        // "Type = zip" and "Encrypted = +" are lines from 7z's -slt output.
        assertTrue(listing, listing.contains("Type = zip") && listing.contains("Encrypted = +"));
    }

    /** 是 on an archive unpacks it into a folder beside it, then listed; an encrypted one fails without waiting for a password. */
    @Test
    public void browserUnpacksArchivesBesideThem() throws Exception {
        grantStorage();
        File a = write("In/a.txt"), b = write("In/b.txt"), dir = new File(Environment.getExternalStorageDirectory(), "Arc");
        assertTrue(dir.mkdirs());
        // Joins the two paths with "' '", the same separator YPActivity puts in its "path" extra,
        // so getCompressCmd gets the multi-file form the app builds.
        String src = a.getPath() + "' '" + b.getPath();
        // Each row holds a format, an archive name and a password or null; executeCommand must
        // return 0 for each.
        for (String[] t : new String[][]{{"ZIP", "z.zip", null}, {"7Z", "s.7z", null}, {"ZIP", "e.zip", "pw"}})
            assertEquals(0, P7ZipApi.executeCommand(Command.INSTANCE.getCompressCmd(src, new File(dir, t[1]).getPath(), t[0], t[2])));
        AllFolderActivity folder = open(main(R.id.zip), AllFolderActivity.class);
        RecyclerView list = folder.findViewById(R.id.recycler_home);
        row(list, "Arc").performClick();
        // For each archive: tap its row, answer 是, then wait for the result toast. The encrypted
        // e.zip is expected to fail, since the app asks for no password.
        for (String n : new String[]{"z.zip", "s.7z", "e.zip"}) {
            row(list, n).performClick();
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "是");
            String want = n.startsWith("e") ? "解压失败" : "解压成功";
            waitUntil(() -> want.equals(ShadowToast.getTextOfLatestToast()), 20000);
            // Without a reset, the second 解压成功 toast would match at once, on the first archive's
            // toast.
            ShadowToast.reset();
        }
        // Each archive unpacks into a folder named after it without its extension; the folder e
        // appears even though that unpack failed.
        assertEquals("[e, e.zip, s, s.7z, z, z.zip]", names(folder));
        // The unpacked copies must match the sources byte for byte.
        for (String out : new String[]{"z", "s"})
            for (File f : new File[]{a, b})
                assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(dir, out + "/" + f.getName()).toPath()));
    }

    /** YPActivity lists the device's audio; none picked is refused; the picked ones go to FormatZipActivity. */
    @Test
    public void audioListHandsPickedFilesToZipScreen() {
        grantStorage();
        File a1 = makeAudio("a1.mp3", 1), a2 = makeAudio("a2.mp3", 1);
        // Registers both files in the test media store, which YPActivity queries for audio.
        mediaStore(a1, a2);
        YPActivity yp = Robolectric.buildActivity(YPActivity.class).setup().get();
        RecyclerView list = yp.findViewById(R.id.recycler_mine);
        waitUntil(() -> list.getAdapter().getItemCount() == 2, 10000);
        yp.findViewById(R.id.qib_sys).performClick();
        assertEquals("请先选择", ShadowToast.getTextOfLatestToast());
        // A refused 下一步 starts no screen.
        assertNull(shadowOf(yp).getNextStartedActivity());
        for (String n : new String[]{"a1.mp3", "a2.mp3"}) row(list, n).findViewById(R.id.iv_item_home_file_check).performClick();
        yp.findViewById(R.id.qib_sys).performClick();
        Intent next = shadowOf(yp).getNextStartedActivity();
        assertEquals(FormatZipActivity.class.getName(), next.getComponent().getClassName());
        // The picked paths are joined with "' '", the count goes in "size", and "savepath" is the
        // first path without ".mp3".
        assertEquals(a1.getPath() + "' '" + a2.getPath(), next.getStringExtra("path"));
        assertEquals(2, next.getIntExtra("size", 0));
        assertEquals(a1.getPath().replace(".mp3", ""), next.getStringExtra("savepath"));
    }

    /**
     * Creates parent folders and writes the file's relative name as its content, so each file is
     * non-empty and distinct. I/O failures become AssertionError.
     */
    private static File write(String name) {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try {
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return f;
    }

    /**
     * Fully sets up MainActivity and clicks one entry button, returning it so the screen it starts
     * can be read.
     */
    private static Activity main(int entry) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(entry).performClick();
        return main;
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        return start(from, type).get();
    }

    /**
     * Waits up to 5 s because the entry may start its screen from a posted task. peek leaves the
     * intent queued and get consumes it; the class is asserted before the screen is built from
     * that intent.
     */
    private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 5000);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Ticks the named entries in the browser and goes on to the zip screen with that button. */
    private static FormatZipActivity zipScreen(AllFolderActivity folder, int button, String... names) {
        for (String n : names) row(folder.findViewById(R.id.recycler_home), n).findViewById(R.id.iv_item_home_file_check).performClick();
        folder.findViewById(button).performClick();
        return open(folder, FormatZipActivity.class);
    }

    /**
     * Exact 1080x4000 specs make a pager or RecyclerView lay out its children; the tall height
     * lets every row in these tests be bound at once.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    /** The laid-out row of the list that shows this text. */
    private static View row(RecyclerView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * findViewsWithText matches text that contains the query, ignoring case, so "授权" would also
     * match "去授权"; only views whose text equals the query are clicked. With no match nothing
     * happens.
     */
    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (((TextView) v).getText().toString().equals(text)) v.performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Names in the adapter's own order, unsorted, so the browser's ordering is part of every
     * comparison.
     */
    private static String names(AllFolderActivity folder) {
        List<String> names = new ArrayList<>();
        for (HomeFileModel m : folder.getAdapter().getData()) names.add(m.getFileName());
        return names.toString();
    }

    /**
     * Sorted, unlike the browser's names, so a tab's load order does not affect the comparison.
     */
    private static String names(DocFragment page) {
        List<String> names = new ArrayList<>();
        for (FileBean f : page.getAdapter().getData()) names.add(new File(f.getPath()).getName());
        Collections.sort(names);
        return names.toString();
    }
}
