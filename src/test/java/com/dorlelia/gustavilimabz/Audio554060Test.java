package com.dorlelia.gustavilimabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio554060Test {

    private StandInServer server;
    private Host host;
    private ActivityController<Audio554060> controller;
    private Audio554060 activity;

    @Before
    public void setUp() throws IOException {
        server = new StandInServer(StandInServer.SAMPLE_PORT).start();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dorlelia.gustavilimabz", Audio554060.class.getName());
        controller = Robolectric.buildActivity(Audio554060.class, launch).setup();
        activity = controller.get();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private String rowTitle(int i) {
        return ((TextView) ((android.view.ViewGroup) list().getChildAt(0)).getChildAt(i).findViewById(R.id.row_title))
                .getText().toString();
    }

    @Test
    public void opensWithTheExpandedSamplePlaylist() {
        open();
        host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
        assertEquals("Audio", activity.getTitle().toString());
        assertEquals("Tone", rowTitle(0));
        assertEquals("Episode 1", rowTitle(3));
        assertEquals("Episode 2", rowTitle(4));
    }
}
