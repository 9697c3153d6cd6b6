/*
 * Ad loader that never reports loading and ignores every listener request.
 */
package app.ads

import app.ads2.AdLoader
import ads.AdRequestData

class StubAdLoader : AdLoader {
    override fun isLoading(): Boolean
        = false

    override fun addListener(request: AdRequestData) {}
}
