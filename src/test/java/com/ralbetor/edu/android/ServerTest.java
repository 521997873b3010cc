package com.ralbetor.edu.android;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.activity.LoginActivity;
import com.ralbetor.edu.android.network.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Starts the replacement servers on a free port and points the app's address settings at them.
 */
public abstract class ServerTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Each test is a new app life: drop the account singleton that holds the last one's context.
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        serve(new StubServer(0));
    }

    private void serve(StubServer started) {
        server = started.start();
        System.setProperty("deli.api", server.getBaseUrl());
        System.setProperty("deli.oa", server.getBaseUrl());
    }

    /** Restarts the server on its seed with these rows added to their tables: {"table": [row, ...], ...}. */
    protected void reseed(JSONObject rows) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        for (Iterator<String> tables = rows.keys(); tables.hasNext(); ) {
            String table = tables.next();
            for (int i = 0; i < rows.getJSONArray(table).length(); i++) {
                seed.getJSONArray(table).put(rows.getJSONArray(table).get(i));
            }
        }
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        serve(new StubServer(0, file.getPath()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Lets the screens' requests to the server finish and their replies reach the main thread:
     * runs the main looper until no background task is left, for five seconds at most.
     */
    protected static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (i >= 2 && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()) {
                return;
            }
        }
    }

    /** Lets requests finish, delayed posts (reloads, layout frames) run and the screens lay out their lists. */
    protected static void settleAll() throws InterruptedException {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Types the user and password into the login screen, taps to log in and settles. */
    protected static LoginActivity logIn(String user, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.et_user_name, user);
        type(activity, R.id.et_user_pwd, password);
        activity.findViewById(R.id.btn_login).performClick();
        settle();
        return activity;
    }

    protected static Account account() {
        return AccountManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
    }

    /** Opens the screen with (a copy of) the intent and settles. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Class<?> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity((Class<T>) screen,
                new Intent(intent).setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        settleAll();
        return activity;
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void dropStarted() {
        while (nextStarted() != null) {
            // the screens started before
        }
    }

    /** The intent of the screen that a tap on the view starts. */
    protected Intent startedBy(View view) throws Exception {
        dropStarted();
        view.performClick();
        settleAll();
        return nextStarted();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** The texts of the shown text views under the view, with every row of a list laid out. */
    protected static List<String> texts(View view) {
        return texts(view, 0);
    }

    /** The texts of the shown text views of the id (0: any) under the view, with every row of a list laid out. */
    protected static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<>();
        if (view == null || !view.isShown()) {
            return out;
        }
        if (view instanceof RecyclerView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 100000);
        }
        if (view instanceof TextView) {
            if (id == 0 || view.getId() == id) {
                out.add(((TextView) view).getText().toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return out;
    }

    /** Scrolls the list, laid out on a screen's height, to its end as a finger would, and lets the next page come. */
    protected static void scrollToEnd(RecyclerView list) throws InterruptedException {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.scrollBy(0, 1000000);
        settleAll();
    }

    /** The shown view under the view that is a TextView with the text, or null. */
    protected static TextView find(View view, String text) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row that shows the text (the first view that takes taps in the nearest group around it) and returns what it started. */
    protected Intent tap(View root, String text) throws Exception {
        View view = find(root, text);
        assertNotNull("shows " + text + " in " + texts(root), view);
        View row = view;
        while (!row.hasOnClickListeners() && row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        if (row.hasOnClickListeners()) {
            view = row;
        } else {
            while (clickable(view) == null) {
                view = (View) view.getParent();
            }
            view = clickable(view);
        }
        return startedBy(view);
    }

    /** The row of the list that shows the text. */
    protected static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The row of a list under root that shows the text in the view of the id, or null. */
    protected static View row(View root, int id, String text) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                View label = child.findViewById(id);
                if (label instanceof TextView && text.equals(((TextView) label).getText().toString())
                        && group instanceof RecyclerView) {
                    return child;
                }
                View found = row(child, id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static View row(Activity activity, int id, String text) {
        View found = row(activity.getWindow().getDecorView(), id, text);
        assertNotNull("a row showing " + text, found);
        return found;
    }

    /** Confirms the dialog on screen with its positive button. */
    protected static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleAll();
    }

    /** Waits for the payment SDK's own thread to hand its answer to the screen. */
    protected static String awaitToast(String start) throws InterruptedException {
        for (int i = 0; i < 100 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The data of a main-API service call, as the signed-in app makes it. */
    protected static JSONObject call(String service, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject(NetUtil.httpPost(RuntimeEnvironment.getApplication(), service, params));
    }

    protected static File photo() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        }
        return photo;
    }

    /** Grants the picker's permissions, taps answers the picker that it starts with the paths. */
    protected static void pick(Activity activity, Runnable tap, String... paths) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap.run();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("me.nereo.multi_image_selector.MultiImageSelectorActivity", started.getComponent().getClassName());
        ArrayList<String> result = new ArrayList<>(Arrays.asList(paths));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", result));
    }
}
