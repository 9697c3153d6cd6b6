/*
 * Builder whose setters discard their argument and return this for chaining; each build returns a
 * new StubAdLoader.
 */
package app.ads

import app.ads2.AdListener
import app.ads2.AdLoader
import app.ads2.AdLoaderBuilder
import app.ads2.AdTargeting

class StubAdLoaderBuilder : AdLoaderBuilder {
    override fun setTargeting(targeting: AdTargeting): AdLoaderBuilder {
        return this;
    }

    override fun setListener(adListener: AdListener): AdLoaderBuilder {
        return this
    }

    override fun build(): AdLoader {
        return StubAdLoader()
    }
}
