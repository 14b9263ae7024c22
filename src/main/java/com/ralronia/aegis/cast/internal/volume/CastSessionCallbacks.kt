/*
 * Cuts the Cast session listener down to two abstract calls: session start and end events are
 * forwarded with their arguments unchanged to onCastSessionStarted and onCastSessionEnded. The
 * other seven callbacks default to empty bodies, so an implementer sees nothing of starting,
 * failed, ending, resuming or suspended sessions unless it overrides them.
 */
package com.ralronia.aegis.cast.internal.volume

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

/**
 * Session listener that only cares about a cast session starting and ending.
 */
internal interface CastSessionCallbacks : SessionManagerListener<CastSession> {

    fun onCastSessionStarted(castSession: CastSession, sessionId: String)

    fun onCastSessionEnded(castSession: CastSession, error: Int)

    override fun onSessionStarted(session: CastSession, sessionId: String) {
        onCastSessionStarted(session, sessionId)
    }

    override fun onSessionEnded(session: CastSession, error: Int) {
        onCastSessionEnded(session, error)
    }

    override fun onSessionStarting(session: CastSession) { }

    override fun onSessionStartFailed(session: CastSession, error: Int) { }

    override fun onSessionEnding(session: CastSession) { }

    override fun onSessionResuming(session: CastSession, sessionId: String) { }

    /**
     * A resumed session does not pass through onCastSessionStarted.
     */
    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) { }

    override fun onSessionResumeFailed(session: CastSession, error: Int) { }

    override fun onSessionSuspended(session: CastSession, reason: Int) { }
}
