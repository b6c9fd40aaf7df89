package com.brirorel.dimmer.model;

/**
 * Pairs a backlight brightness with an overlay color; AppUtils.toDimLevel puts only the alpha byte
 * in the color, so RGB is black.
 */
public class DimLevel {

    /**
     * The backlight brightness.
     */
    private float brightness;

    /**
     * The color of the overlay.
     */
    private int color;

    /**
     * Constructor.
     * @param brightness Brightness
     * @param color Color
     */
    public DimLevel(float brightness, int color) {
        this.brightness = brightness;
        this.color = color;
    }

    /**
     * Get the brightness.
     * @return Brightness
     */
    public float getBrightness() {
        return brightness;
    }

    /**
     * Get the color of the overlay.
     * @return Color
     */
    public int getColor() {
        return color;
    }
}
