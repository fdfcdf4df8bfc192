package com.mellarel.security.fidoauthenticators;

/**
 * The title and description an authenticator shows the user (PIN pad, biometric prompt).
 */
public class TitleAndDescription {
    /**
     * Makes the texts for a user (the username of a registration).
     */
    public interface Provider {
        TitleAndDescription create(String username);
    }

    private final String mTitle;
    private final String mDescription;

    public TitleAndDescription(String title, String description) {
        mTitle = title;
        mDescription = description;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
