/*
 * Robolectric tests of app start-up. They cover the login screen filled from saved preferences,
 * the jump to MainActivity once logged in, the identity refresh at start-up for logged-in users
 * only, and the session start and stop events written when the app goes to the background and
 * returns. Start-up runs on a worker thread that ends by registering a new
 * AbstractApplicationLifeCycleHelper with the app. So each restart first notes the newest helper,
 * then polls in awaitStartUp until a different one appears, before any assertion reads what
 * start-up wrote. Session events are read back as JSON lines from the standIn folder.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.widget.EditText;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.util.AbstractApplicationLifeCycleHelper;
import com.amazonaws.mobilehelper.auth.IdentityManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;
    /**
     * A fresh folder from TestSupport for each test; userpool.json is written into it and
     * events.txt is read from it.
     */
    private File standIn;

    @Before
    public void setUp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        // Passing null accepts any registered helper, because the runner has already created the
        // app and started its start-up before setUp runs.
        awaitStartUp(null);
        standIn = TestSupport.freshStandIn();
    }

    @Test
    public void loginScreenShowsSavedLoginAndLoggedInUserGoesToMain() {
        PreferencesManager prefs = new PreferencesManager(app);
        prefs.setEmail("jean@exemple.fr");
        prefs.setPassword("Secret12");

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("jean@exemple.fr", ((EditText) login.findViewById(R.id.login_email)).getText().toString());
        assertEquals("Secret12", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
        assertNotNull(AWSMobileClient.defaultMobileClient());
        // Saved credentials alone do not redirect: with the logged-in flag unset, nothing is
        // started.
        assertNull(shadowOf(login).getNextStartedActivity());

        prefs.setLoggedIn(true);
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void startUpRefreshesIdentityOfLoggedInUserOnly() throws Exception {
        // A confirmed user stored straight into userpool.json under its email with @ written as
        // %40, whose sub matches the claims of the token below.
        JSONObject user = new JSONObject().put("password", "Secret12").put("confirmed", true)
                .put("attributes", new JSONObject().put("sub", "sub-1").put("email", "jean@exemple.fr"))
                .put("devices", new JSONObject());
        Files.write(new File(standIn, "userpool.json").toPath(), new JSONObject()
                .put("users", new JSONObject().put("jean%40exemple.fr", user)).toString().getBytes(StandardCharsets.UTF_8));
        // exp is in seconds, one hour ahead, so the token is still valid at restart. The claims
        // form the middle, unpadded base64url part of a three-part token whose first and last
        // parts are the literals h and s.
        String claims = new JSONObject().put("sub", "sub-1").put("exp", System.currentTimeMillis() / 1000 + 3600).toString();
        PreferencesManager prefs = new PreferencesManager(app);
        prefs.setIdToken("h." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".s");

        // Logged out (the token stays, as ModifyPass leaves it): no identity is fetched.
        restartApp();
        IdentityManager identity = AWSMobileClient.defaultMobileClient().getIdentityManager();
        assertNull(identity.getCachedUserID());

        prefs.setLoggedIn(true);
        restartApp();
        identity = AWSMobileClient.defaultMobileClient().getIdentityManager();
        assertNotNull(identity.getCachedUserID());
        // The cached id must equal the provider's identity id, and the expiration stored in
        // milliseconds under the identity pool id key must lie in the future.
        assertEquals(identity.getCachedUserID(), identity.getUnderlyingProvider().getIdentityId());
        assertTrue(app.getSharedPreferences("com.amazonaws.android.auth", 0)
                .getLong(identity.getUnderlyingProvider().getIdentityPoolId() + ".expirationDate", 0) > System.currentTimeMillis());
    }

    @Test
    public void backgroundStopsAndSubmitsSessionForegroundStartsIt() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Setup starts a session; pause, stop and the UI-hidden trim stop it and submit both
        // events together.
        assertEquals("[_session.start, _session.stop]", events().toString());

        login.restart();
        // The restart starts a session, but it is not written until the next trim submits it, so
        // the file still holds two events.
        assertEquals(2, events().size());
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals("[_session.start, _session.stop, _session.start, _session.stop]", events().toString());

        // A login runs initAwsClient again while a screen shows; then another screen opens.
        login.restart();
        // The helper is noted before initAwsClient runs again, so awaitStartUp can tell the
        // replacing helper from the current one.
        Object before = newestHelper();
        Application.initAwsClient(app);
        awaitStartUp(before);
        Robolectric.buildActivity(Aide.class).setup();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Only entries from index 4 on are checked: exactly one start and one stop, so the
        // replacing helper carries the shown screen's session over without doubling it.
        assertEquals("[_session.start, _session.stop]", events().subList(4, events().size()).toString());
    }

    /**
     * Returns each line's eventType in file order; readAllLines throws if nothing has been written
     * yet.
     */
    private List<String> events() throws Exception {
        List<String> types = new ArrayList<>();
        for (String line : Files.readAllLines(new File(standIn, "pinpoint/events.txt").toPath(), StandardCharsets.UTF_8)) {
            types.add(new JSONObject(line).getString("eventType"));
        }
        return types;
    }

    private void restartApp() throws Exception {
        Object before = newestHelper();
        // Calling onCreate again on the same app object reruns start-up, including its worker
        // thread.
        app.onCreate();
        awaitStartUp(before);
    }

    /**
     * Waits up to 30 s for this app's start-up worker thread: it ends by registering a new lifecycle helper with
     * this app in place of the one registered before it started (previous). The helper's field is static, so a
     * late start-up thread of an earlier test's app may have written it last: point it back at this app's helper.
     */
    private void awaitStartUp(Object previous) throws Exception {
        // 1500 rounds of 20 ms give the 30 s limit.
        for (int i = 0; i < 1500; i++) {
            Object newest = newestHelper();
            if (newest != null && newest != previous) {
                // A null target, since the field is static.
                helper().set(null, newest);
                return;
            }
            Thread.sleep(20);
        }
        fail("Application start-up thread did not finish");
    }

    /** The lifecycle helper registered last with this app, or null. */
    private Object newestHelper() throws Exception {
        // Reads Android's private callback list by reflection. It is locked while iterating
        // because the start-up thread registers into it at the same time.
        Field callbacks = android.app.Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        List<?> registered = (List<?>) callbacks.get(app);
        Object newest = null;
        synchronized (registered) {
            for (Object callback : registered) {
                // Keeps the last match, so the latest registration wins.
                newest = callback instanceof AbstractApplicationLifeCycleHelper ? callback : newest;
            }
        }
        return newest;
    }

    private static Field helper() throws Exception {
        // lifeCycleHelper belongs to the app's own Application class, not to
        // android.app.Application.
        Field field = Application.class.getDeclaredField("lifeCycleHelper");
        field.setAccessible(true);
        return field;
    }
}
