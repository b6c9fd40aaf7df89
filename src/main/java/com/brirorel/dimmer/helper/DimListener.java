package com.brirorel.dimmer.helper;

/**
 * Callbacks from the slider, settings and brightness dialogs to the activity that hosts them.
 */
public interface DimListener {

    /**
     * Send a brightness value and/or the blue-light filter state to the dimming service; a null
     * one is left as it is.
     */
    void onProgressChanged(Integer progress, Boolean blueFilter);

    /**
     * Show ads (load the ad view) or remove them.
     */
    void setAdsEnabled(boolean enabled);

    /**
     * Apply a brightness value on the service's scale (the slider gives progress plus
     * min_brightness) through the dimming service.
     *
     * @param progress Progress value
     */
    void updateProgress(int progress);

    /**
     * Close the slider screen; dimming goes on.
     */
    void onFinishRequested();

    /**
     * Show the settings screen.
     */
    void onSettingsRequested();

    /**
     * Turn dimming off and close the slider screen.
     */
    void onReset();

}
