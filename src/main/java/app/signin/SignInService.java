/*
 * Contract for a sign-in flow: it builds auth URLs and sign-in intents, reads the result intent,
 * and takes a no-argument callback.
 */
package app.signin;

import android.content.Intent;

public interface SignInService {
    String getAuthUrl(String value);

    Intent getSignInIntent();

    SignInAccount getSignInResultFromIntent(Intent intent);

    void setListener(kotlin.jvm.functions.Function0<kotlin.Unit> listener);
}
