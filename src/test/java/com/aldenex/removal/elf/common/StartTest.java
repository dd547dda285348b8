/*
 * Robolectric tests of the app's start path: the consent dialog in StartActivity, SplashActivity
 * fetching ad config from a local ConfigServer, the privacy pages in PrivacyActivity, and
 * MainActivity's tab pages. setUp installs an interceptor into RxHttp's OkHttp client that logs
 * each request's path and form body into requests. When unknownKey is set, the interceptor sends
 * the form on with an x prefix. Tests that need a server start ConfigServer on port 18765, and
 * tearDown stops it. Navigation is checked by reading, from each activity's shadow, the next
 * intent it started.
 */
package com.aldenex.removal.elf.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aldenex.removal.elf.MainActivity;
import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.TestSupport;
import com.aldenex.removal.elf.ad.AdConfig;
import com.aldenex.removal.elf.mine.MineFragment;
import com.aldenex.removal.elf.ui.AudioEditFragment;
import com.aldenex.removal.elf.ui.FormatFragment;
import com.aldenex.removal.elf.ui.VideoEditFragment;
import com.aldenex.removal.elf.ui.second.AllDocActivity;
import com.aldenex.removal.elf.ui.second.AllFolderActivity;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import configserver.ConfigServer;
import okhttp3.RequestBody;
import okio.Buffer;
import rxhttp.RxHttpPlugins;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Path and form of each request, in send order; the tests assert on indices, so order matters.
     */
    private final List<String> requests = new ArrayList<>();
    private boolean unknownKey; // the server then answers a non-200 code
    private ConfigServer server;

    @Before
    public void setUp() {
        // AdConfig.adDisable is static and some tests leave it true, so each test starts with ads
        // on again.
        AdConfig.adDisable = false;
        // records the form of every request the app sends (also those that find no server)
        RxHttpPlugins.init(RxHttpPlugins.getOkHttpClient().newBuilder().addInterceptor(chain -> {
            Buffer body = new Buffer();
            chain.request().body().writeTo(body);
            String form = body.readUtf8();
            requests.add(chain.request().url().encodedPath() + "?" + form);
            // Normal case: the request goes out unchanged.
            if (!unknownKey) return chain.proceed(chain.request());
            // The body is rebuilt with an x before the form so the server no longer knows the key;
            // the log above already holds the original form.
            return chain.proceed(chain.request().newBuilder().post(RequestBody.create(
                    "x" + form, chain.request().body().contentType())).build());
        }).build());
    }

    @After
    public void tearDown() {
        // privacyPagesComeFromServerElseBundled stops the server itself and clears the field, so
        // this guard skips it.
        if (server != null) server.stop();
    }

    private static Intent next(Activity from) {
        // Each call takes the next started intent from the shadow's queue, so repeated calls walk
        // through the launches in order.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Runs the started screen until it starts the next one. */
    private static <T extends Activity> Intent follow(Intent intent, Class<T> type) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Intent[] started = new Intent[1];
        // Waits up to 10 s for the screen to start another activity, storing that intent in the
        // one-element array from inside the lambda.
        TestSupport.waitUntil(() -> (started[0] = next(activity)) != null, 10000);
        return started[0];
    }

    @Test
    public void firstStartAsksConsentThenSplashStoresConfigAndSecondStartUsesStoredAppId() {
        server = ConfigServer.start(18765);
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Agreeing closes StartActivity and launches SplashActivity.
        dialog.findViewById(R.id.tv_agree).performClick();
        assertTrue(start.isFinishing());
        Intent splash = next(start);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), follow(splash, SplashActivity.class).getComponent().getClassName());
        // The first config request uses the default key; the values stored from its answer are
        // then read back through AdConfig.
        assertEquals("/api/queryConfigByKey?key=universal.watermark.removal.elf", requests.get(0));
        assertEquals("5412873", AdConfig.getAdAppId());
        assertEquals("887654321", AdConfig.getSplashCodeId());

        // Clearing the dialog record lets the assertNull below show that the second start opens no
        // consent dialog.
        ShadowDialog.reset();
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        splash = next(start);
        assertEquals(MainActivity.class.getName(), follow(splash, SplashActivity.class).getComponent().getClassName());
        // The second start queries with the stored app id as its key instead of the default.
        assertEquals("/api/queryConfigByKey?key=5412873", requests.get(1));
    }

    @Test
    public void refusingConsentClosesTheApp() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_disagree).performClick();
        assertTrue(start.isFinishing());
        assertNull(next(start));
        // Refusing leaves privacy_agreed false in the "app" preferences.
        assertFalse(start.getSharedPreferences("app", 0).getBoolean("privacy_agreed", false));
    }

    @Test
    public void serverDownSplashTriesThreeTimesThenOpensMain() {
        // No server runs here, so every request fails; an empty intent is enough for
        // SplashActivity.
        Intent main = follow(new Intent(), SplashActivity.class);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Three recorded requests are the three attempts before giving up; ads are off afterwards.
        assertEquals(3, requests.size());
        assertTrue(AdConfig.adDisable);
    }

    private static String loadedPage(Intent rule) {
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, rule).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The page may load its URL only after a server answer, so the test waits for the
        // WebView's last loaded URL.
        TestSupport.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void privacyPagesComeFromServerElseBundled() {
        server = ConfigServer.start(18765);
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_policy).performClick();
        assertEquals("https://policy.example/m/privacy/universal.watermark.removal.elf/vivo.html", loadedPage(next(start)));
        // The dialog stays open across the link clicks, so it can be used again.
        dialog.findViewById(R.id.tv_agreement).performClick();
        assertEquals("https://policy.example/m/agreement/universal.watermark.removal.elf/vivo.html", loadedPage(next(start)));
        assertTrue(dialog.isShowing());

        // With the key altered the server answers a non-200 code, and the policy page falls back
        // to the bundled asset.
        unknownKey = true;
        dialog.findViewById(R.id.tv_policy).performClick();
        assertEquals("file:///android_asset/privacy_policy.html", loadedPage(next(start)));
        unknownKey = false;
        // With the server stopped the requests fail outright, and both pages fall back to their
        // bundled assets.
        server.stop();
        server = null;
        dialog.findViewById(R.id.tv_policy).performClick();
        assertEquals("file:///android_asset/privacy_policy.html", loadedPage(next(start)));
        dialog.findViewById(R.id.tv_agreement).performClick();
        assertEquals("file:///android_asset/user_agreement.html", loadedPage(next(start)));
    }

    private static Fragment page(MainActivity main, int tab) {
        ((QMUITabSegment) main.findViewById(R.id.tabs)).selectTab(tab);
        // Idling the main looper lets the pager switch and the fragments resume before they are
        // inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(tab, pager.getCurrentItem());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The page shown is the fragment whose view sits directly in the pager and that is
            // resumed and user-visible; cached neighbours fail one of these tests.
            if (f.getView() != null && f.getView().getParent() == pager && f.isResumed() && f.getUserVisibleHint()) return f;
        }
        throw new AssertionError("no page shown for tab " + tab);
    }

    @Test
    public void eachHomeTabShowsItsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Class<?>[] pages = {FormatFragment.class, VideoEditFragment.class, AudioEditFragment.class, MineFragment.class};
        for (int i = pages.length - 1; i >= 0; i--) assertEquals(pages[i], page(main, i).getClass());
        // 格式转换's entries wait for the video ad: run when the ad has no fill, and at once when ads are off
        Fragment format = page(main, 0);
        // With ads on and no fill, the pdf entry still opens AllDocActivity once the looper idles.
        format.requireView().findViewById(R.id.pdf).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AllDocActivity.class.getName(), next(main).getComponent().getClassName());
        // With ads disabled, the zip entry opens AllFolderActivity without waiting for an ad.
        AdConfig.adDisable = true;
        format.requireView().findViewById(R.id.zip).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AllFolderActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void mineEntriesOpenPolicyAndAgreement() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment mine = page(main, 3);
        mine.requireView().findViewById(R.id.tv_mine_policy).performClick();
        // A default of -1 makes a missing type extra fail the comparison.
        assertEquals(PrivacyActivity.ShowPolicy, next(main).getIntExtra("type", -1));
        mine.requireView().findViewById(R.id.tv_mine_agreement).performClick();
        Intent rule = next(main);
        assertEquals(PrivacyActivity.class.getName(), rule.getComponent().getClassName());
        assertEquals(PrivacyActivity.ShowUserAgreement, rule.getIntExtra("type", -1));
    }
}
