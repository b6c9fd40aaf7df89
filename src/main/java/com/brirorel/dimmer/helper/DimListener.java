package com.brirorel.dimmer.helper;

/**
 * Callbacks between the dimming slider, the off-timer UI and whatever drives them from outside.
 */
public interface DimListener {

    /**
     * Seekbar progress has changed.
     */
    void onProgressChanged(Integer progress, Boolean fromUser);

    /**
     * Update the UI according to what the external listener tells us.
     */
    void setActive(boolean isActive);

    /**
     * Set the progress of the seekbar, triggered from external listener.
     *
     * @param progress Progress value
     */
    void setProgress(int progress);

    /**
     * Start the timer.
     */
    void onStart();

    /**
     * Stop the timer.
     */
    void onStop();

    /**
     * Reset the timer ui state.
     */
    void onReset();

}
