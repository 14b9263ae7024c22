/*
 * Routes clicks for an owner view, picking the owner's type by classId. Only classId 0 is handled,
 * treating the owner as a CastConnectView; other ids ignore every click. The clicked view is
 * compared by identity against the owner's public fields to choose between ending the cast
 * session, asking the listener to play, and opening CustomExpandedControlsActivity.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.ralronia.aegis.core.meta.MetaParser;

import org.json.JSONObject;

public final class ClickRouter implements View.OnClickListener {
    public final KeyEvent.Callback owner;
    public final int classId;

    public ClickRouter(KeyEvent.Callback owner, int classId) {
        this.classId = classId;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (classId) {
            case 0:
                CastConnectView owner = (CastConnectView) this.owner;
                // The true argument makes ending the session also stop casting on the receiver.
                if (v == owner.disconnectButton) {
                    owner.castContext.getSessionManager().endCurrentSession(true);
                } else if (v == owner.playOnCastView) {
                    // Without a connected session the tap does nothing. videoPlayerListener is
                    // called without a null check, so it must have been set.
                    if (owner.castContext.getSessionManager().getCurrentCastSession() != null && owner.castContext.getSessionManager().getCurrentCastSession().isConnected())
                        owner.videoPlayerListener.onPlayRequested();
                } else if (v == owner.deviceInfoView || v == owner.container) {
                    // Any null in the session chain, a missing "meta" key (getString throws) or an
                    // exception from the MetaParser constructor lands in the catch. The activity
                    // therefore opens only when meta is present and MetaParser accepts it.
                    try {
                        JSONObject customData = owner.castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getCustomData();
                        new MetaParser(customData.getString("meta"));
                        Intent intent = new Intent(owner.context, CustomExpandedControlsActivity.class);
                        owner.context.startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
                return;
        }
    }
}
