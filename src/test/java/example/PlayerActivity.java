/*
 * A host activity whose whole content is a VdoPlayerView, initialized with the activity itself as
 * the listener. When initialization succeeds, it keeps the player, registers the static events
 * listener and loads the VdoInitParams read from the intent extra EXTRA_INIT_PARAMS. Failure is
 * only printed, and destroying the activity releases the player.
 */
package example;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;

/** The README's example: a host app's activity that shows a VdoPlayerView and loads the VdoInitParams it is given. */
public class PlayerActivity extends FragmentActivity implements PlayerHost.InitializationListener {
    public static final String EXTRA_INIT_PARAMS = "initParams";
    /**
     * Static so tests can set it before the activity exists; it is added to the player as is.
     */
    public static VdoPlayer.PlaybackEventListener events;

    public VdoPlayerView playerView;
    public VdoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerView = new VdoPlayerView(this);
        setContentView(playerView);
        playerView.initialize(this);
    }

    @Override
    public void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean restored) {
        this.player = player;
        player.addPlaybackEventListener(events);
        VdoInitParams params = getIntent().getParcelableExtra(EXTRA_INIT_PARAMS);
        player.load(params);
    }

    @Override
    public void onInitializationFailure(PlayerHost host, ErrorDescription error) {
        System.out.println("initialization failed: " + error);
    }

    @Override
    public void onDeInitializationSuccess() {
    }

    @Override
    protected void onDestroy() {
        // Releases the player before the superclass tears the activity down.
        playerView.releasePlayer();
        super.onDestroy();
    }
}
