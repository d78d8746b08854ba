package app.activation;

/**
 * The user an anonymous activation got from the server: its id and activation code.
 */
final class ActivationCredentials {
    private final char[] activationCode;
    private final String userId;

    ActivationCredentials(char[] activationCode, String userId) {
        this.activationCode = activationCode;
        this.userId = userId;
    }

    /** the user id as characters, as the SDK's activation and login take it */
    char[] getUserId() {
        return userId.toCharArray();
    }

    String getUserName() {
        return userId;
    }

    char[] getActivationCode() {
        return activationCode.clone();
    }
}
