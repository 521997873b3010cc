package com.ralbetor.edu.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.ralbetor.edu.android.account.AccountManager;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;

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
        server = new StubServer(0).start();
        System.setProperty("deli.api", server.getBaseUrl());
        System.setProperty("deli.oa", server.getBaseUrl());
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
}
