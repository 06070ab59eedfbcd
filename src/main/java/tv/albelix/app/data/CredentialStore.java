package tv.albelix.app.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in Free session in private preferences.
 */
public final class CredentialStore {
    private static final String PREFERENCES = "free_account";

    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved session, or null when nobody has signed in.
     */
    public AuthSession read() {
        String accessToken = preferences.getString("access_token", "");
        if (accessToken == null || accessToken.isEmpty()) return null;
        return new AuthSession(
            accessToken,
            preferences.getString("rights_token", ""),
            preferences.getString("profile_name", ""),
            preferences.getLong("expires_at", 0L));
    }

    public void save(AuthSession session) {
        preferences.edit()
            .putString("access_token", session.accessToken)
            .putString("rights_token", session.rightsToken)
            .putString("profile_name", session.profileName)
            .putLong("expires_at", session.expiresAt)
            .commit();
    }
}
