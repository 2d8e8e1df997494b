/*
 * Base for the Robolectric tests: before each test it starts a StandInServer on SAMPLE_PORT and a
 * new Host, and after the test it stops the server. Tests record local broadcasts with listen and
 * query them with received, start screens with launch, and reach list rows and their context menus
 * through the static helpers. listen must be called after startHost, because the Host constructor
 * drops the LocalBroadcastManager instance, and a receiver registered before that would sit on the
 * dropped one.
 */
package com.dorlelia.gustavilimabz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share: the stand-in server on the sample port, the host, the local broadcasts
 * seen, and the screens started from their launcher intent.
 */
abstract class AppTest {

    static final String PKG = "com.dorlelia.gustavilimabz";

    StandInServer server;
    Host host;
    /**
     * Holds every recorded broadcast in arrival order. JUnit makes a new test object for each
     * test, so the list starts empty, and only a test's own clear empties it.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startHost() throws IOException {
        server = new StandInServer(StandInServer.SAMPLE_PORT).start();
        host = new Host();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Records the local broadcasts of the given actions. */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds each of its categories, so without this line
        // the broadcasts sent with CATEGORY_DEFAULT would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    boolean received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(PKG, type.getName());
        // setup() takes the screen through create, start and resume to visible, as a launch from
        // the home screen does.
        return Robolectric.buildActivity(type, launch).setup();
    }

    /** Waits for the screen's list to show count rows. */
    RecyclerView waitForRows(Activity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter can still be null right after launch. Host.waitFor keeps running the main
        // thread and the started services, and fails after ten seconds if the count never matches
        // exactly.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    static View row(Activity activity, int i) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows are looked up among the children of the list's first child, so i counts laid-out
        // views there, not adapter positions.
        return ((ViewGroup) list.getChildAt(0)).getChildAt(i);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens a row's context menu as a long press does, and chooses the entry with that title. */
    static boolean chooseFromContextMenu(Activity activity, int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first entry with an equal title wins, and its result is what the activity
            // returns; no match fails the test.
            if (item.getTitle().toString().equals(title)) {
                return activity.onContextItemSelected(item);
            }
        }
        throw new AssertionError("no entry " + title);
    }

    static List<String> contextMenu(Activity activity, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, row).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    static void idle() {
        // Runs only what the main looper has due now. Unlike Host.settle, it neither advances the
        // clock nor hands started intents to services.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
