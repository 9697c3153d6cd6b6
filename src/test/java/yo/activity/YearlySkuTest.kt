package yo.activity

import app.billing.BillingModel
import core.RemoteConfigSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

/**
 * The yearly licence the subscription screen sells: the plain one, the sale's SKU while the remote
 * config gives a discount, and the store's discounted SKU for the promo code (the Play Store's here).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class YearlySkuTest {
    @Test
    fun theSaleAndThePromoCodeChooseTheDiscountedSku() {
        val program = ProgramStart()
        val model = BillingModel.SUBSCRIPTION
        val config = YoModel.remoteConfig.service as RemoteConfigSource.Default
        assertEquals("unlimited_yearly", model.yearlySku)

        model.promoCode = "yo2021"
        assertEquals("yearly_40_off", model.yearlySku)

        model.promoCode = null
        config.put("sale_discount_percent", "40")
        assertTrue(YoModel.licenseManager.isSaleMode)
        assertEquals("yearly_40_off", model.yearlySku)
        config.put("sale_year_sku", "yearly_50_off")
        assertEquals("yearly_50_off", model.yearlySku)
        assertEquals("unlimited_monthly", model.monthlySku)
        program.stubs.stop()
    }
}
