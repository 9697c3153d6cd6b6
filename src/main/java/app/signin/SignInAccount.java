/*
 * Mutable holder for a signed-in account's email and display name; only email has a setter.
 */
package app.signin;

public final class SignInAccount {
    private String displayName;
    private String email;

    public final String getEmail() {
        return this.email;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final void setEmail(String email) {
        this.email = email;
    }
}
