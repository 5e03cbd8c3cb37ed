package com.zenbetro.facecapture;

/**
 * One row of the settings menu. key is what the click handler dispatches on, iconRes the
 * R.string icon-font glyph shown by IconFontTextView, hasArrow whether the next arrow shows.
 * A spacer row is blank.
 */
public class SessionInfo {
    private boolean spacer;
    private String key;
    private int iconRes;
    private String topic;
    private String value;
    private boolean hasArrow;

    public SessionInfo(boolean spacer) {
        this.spacer = spacer;
    }

    public SessionInfo(String key, int iconRes, String topic, String value, boolean hasArrow) {
        this.key = key;
        this.iconRes = iconRes;
        this.topic = topic;
        this.value = value;
        this.hasArrow = hasArrow;
    }

    public String getKey() {
        return key;
    }

    public String getTopic() {
        return topic;
    }

    public String getValue() {
        return value;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isSpacer() {
        return spacer;
    }

    public boolean hasArrow() {
        return hasArrow;
    }
}
