/*
 * A timeline with no windows, used as VdoTimeLine.EMPTY: the count is zero and both getWindow
 * overloads throw IndexOutOfBoundsException for any index.
 */
package com.ralronia.aegis.player;

public final class EmptyVdoTimeLine extends VdoTimeLine {

    @Override
    public VdoWindow getWindow(int windowIndex, long elapsedRealtimeEpochOffsetMs) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public VdoWindow getWindow(int windowIndex) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getWindowCount() {
        return 0;
    }
}
