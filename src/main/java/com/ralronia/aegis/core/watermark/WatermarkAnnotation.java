package com.ralronia.aegis.core.watermark;

/**
 * One watermark annotation as WatermarkView draws it: text size in dp, color and alpha, shown and
 * hidden periods in milliseconds, and positions such as "20%" (empty or unparsable for random).
 */
public class WatermarkAnnotation {
    public final String text;
    public final int size;
    public final int color;
    public final int alpha;
    public final int showDuration;
    public final int hideDuration;
    public final String xPosition;
    public final String yPosition;

    public WatermarkAnnotation(String text, int size, int color, int alpha, int showDuration,
                          int hideDuration, String xPosition, String yPosition) {
        this.text = text;
        this.size = size;
        this.color = color;
        this.alpha = alpha;
        this.showDuration = showDuration;
        this.hideDuration = hideDuration;
        this.xPosition = xPosition;
        this.yPosition = yPosition;
    }
}
