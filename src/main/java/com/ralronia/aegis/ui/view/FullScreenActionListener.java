package com.ralronia.aegis.ui.view;

/**
 * Asked by the control view before it switches its fullscreen state. Returning true means the
 * request was handled, so the control view updates its own fullscreen state to match.
 */
public interface FullScreenActionListener {
    boolean onFullscreenAction(boolean enterFullscreen);
}
