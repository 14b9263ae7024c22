package example;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

/**
 * The README's example with the player UI: a host app's activity whose layout holds a
 * VdoPlayerUIFragment; it initializes the fragment and loads the VdoInitParams it is given.
 */
public class PlayerUIActivity extends AppCompatActivity implements PlayerHost.InitializationListener {
    public VdoPlayerUIFragment playerFragment;
    public VdoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_NoActionBar);
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.setId(View.generateViewId());
        setContentView(layout);
        playerFragment = new VdoPlayerUIFragment();
        getSupportFragmentManager().beginTransaction().add(layout.getId(), playerFragment).commitNow();
    }

    /** The fragment's views exist once the activity has started: then it is initialized, once. */
    @Override
    protected void onStart() {
        super.onStart();
        if (player == null) {
            playerFragment.initialize(this);
        }
    }

    @Override
    public void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean restored) {
        this.player = player;
        player.addPlaybackEventListener(PlayerActivity.events);
        VdoInitParams params = getIntent().getParcelableExtra(PlayerActivity.EXTRA_INIT_PARAMS);
        player.load(params);
    }

    @Override
    public void onInitializationFailure(PlayerHost host, ErrorDescription error) {
        System.out.println("initialization failed: " + error);
    }

    @Override
    public void onDeInitializationSuccess() {
    }
}
