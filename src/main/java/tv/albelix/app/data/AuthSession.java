package tv.albelix.app.data;

/**
 * The Free account session returned by the sign-in: bearer token, rights JWT and profile name.
 */
public final class AuthSession {
    public final String accessToken;
    /**
     * Never null: empty when the account carries no rights token.
     */
    public final String rightsToken;
    public final String profileName;
    /**
     * Expiry of the access token, in epoch seconds.
     */
    public final long expiresAt;

    public AuthSession(String accessToken, String rightsToken, String profileName, long expiresAt) {
        this.accessToken = accessToken == null ? "" : accessToken;
        this.rightsToken = rightsToken == null ? "" : rightsToken;
        this.profileName = profileName == null ? "" : profileName;
        this.expiresAt = expiresAt;
    }

    /**
     * True while an access token is present and has not expired.
     */
    public boolean isUsable() {
        return !accessToken.isEmpty() && expiresAt > System.currentTimeMillis() / 1000L;
    }
}
