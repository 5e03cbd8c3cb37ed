package com.zenbetro.facecapture;

/**
 * One row of the settings menu. account is the key the click handler dispatches on, userId the
 * R.string icon-font glyph shown by IconFontTextView, displayName the topic, orgName the value,
 * online whether the next arrow shows. A flagged row is a blank spacer.
 */
public class SessionInfo {
    private boolean flagged;
    private String account;
    private int userId;
    private String displayName;
    private String orgName;
    private boolean online;

    public SessionInfo(boolean flagged) {
        this.flagged = flagged;
    }

    public SessionInfo(String account, int userId, String displayName, String orgName, boolean online) {
        this.account = account;
        this.userId = userId;
        this.displayName = displayName;
        this.orgName = orgName;
        this.online = online;
    }

    public String getAccount() {
        return account;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getOrgName() {
        return orgName;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isOnline() {
        return online;
    }
}
