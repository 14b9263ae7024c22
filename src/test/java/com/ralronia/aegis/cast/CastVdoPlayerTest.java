package com.ralronia.aegis.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.cast.framework.CastContext;
import com.melverex.rbclassapp.Play;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.VdoInitParams;

import cast.CastReceiver;
import platform.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Casting as the SDK's host does it: a CastVdoPlayer on the stand-in receiver's session, loading videos of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CastVdoPlayerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<ErrorDescription> errors = new CopyOnWriteArrayList<>();
    private PlatformServer server;
    private CastReceiver receiver;
    private CastVdoPlayer player;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        File root = Files.createTempDirectory("videos").toFile();
        server = new PlatformServer(root);
        receiver = CastReceiver.connect(app, "Living Room TV", received::add);
        player = new CastVdoPlayer(CastContext.getSharedInstance());
        player.addPlaybackEventListener(new Play.Printer(events::add) {
            @Override public void onLoadError(VdoInitParams initParams, ErrorDescription error) { errors.add(error); }
        });
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        receiver.close();
        server.stop();
    }

    /** Runs the main looper until that holds, failing after ten seconds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Play.idle(100);
        }
        assertTrue(events + " " + received, condition.getAsBoolean());
    }

    @Test
    public void aMetaFetchThatFailsIsALoadErrorWithTheHttpMappingsCode() throws Exception {
        player.load(VdoInitParams.createParamsWithToken("eyJhbGciOiJub25lIn0.eyJ2aWRlb0lkIjoibm9uZSJ9.bm9uZQ", "none"));
        await(() -> !errors.isEmpty());
        assertEquals(5122, errors.get(0).errorCode);
        assertEquals(404, errors.get(0).httpStatusCode);
        assertNull(receiver.loadRequest);
    }
}
