package com.ralronia.aegis.ui.view;

/**
 * Handed to the control view to ask its host for picture-in-picture mode.
 */
public interface PipRequestListener {
    void onPipRequested();
}
