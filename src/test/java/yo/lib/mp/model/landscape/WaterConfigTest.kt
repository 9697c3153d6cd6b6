package yo.lib.mp.model.landscape

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.json.JsonUtils

/**
 * The manifest's water: what it reads, the camera it works out, and that the copies the water
 * layer changes leave the manifest's own values alone.
 */
class WaterConfigTest {
    private fun config(json: String) = WaterConfig.fromJson(JsonUtils.parseJsonObject(json)!!)

    @Test
    fun kindColourAndFlowComeFromTheManifest() {
        val ocean = config("""{"type":"ocean","oceanFlowDirectionDegrees":0,"color":"#0d6ea6"}""")
        assertEquals(WaterConfig.Type.OCEAN, ocean.type)
        assertEquals(0x0d6ea6, ocean.color)
        // An ocean flows with the wind, but only within the half-plane of its direction
        assertEquals(WaterConfig.FlowDirectionType.SEMICIRCLE, ocean.flowDirectionType)
        assertEquals(-1f, ocean.flowDirection.y, 1e-6f)

        val river = config("""{"type":"near","flowDirectionDegrees":90}""")
        assertEquals(WaterConfig.FlowDirectionType.FIXED, river.flowDirectionType)
        assertEquals(1f, river.flowDirection.x, 1e-6f)
        assertEquals(0f, river.flowDirection.y, 1e-6f)

        assertEquals(WaterConfig.FlowDirectionType.WIND, config("""{"type":"lake"}""").flowDirectionType)
    }

    @Test
    fun theCameraLooksDownAsFarAsTheHorizonStandsAboveTheMiddle() {
        val level = config("""{"horizonLevel":50,"cameraAltitudeMeters":12,"cameraFieldOfViewDegrees":90}""")
        level.computeProjection(100f)
        assertEquals(0f, level.angleX, 1e-6f)
        assertEquals(0.5f, level.biasY, 1e-6f)
        // A 90 degree view spans twice its focal length
        assertEquals(0.5f, level.dirZ, 1e-6f)
        assertEquals(12f, level.camY, 1e-6f)

        val high = config("""{"horizonLevel":0,"cameraFieldOfViewDegrees":90}""")
        high.computeProjection(100f)
        // The top row is 45 degrees above the view's axis
        assertEquals(Math.PI.toFloat() / 4, high.angleX, 1e-5f)
    }

    @Test
    fun iceOnACopyLeavesTheManifestWaterAsItWas() {
        val manifest = config("""{"type":"lake"}""")
        val copy = manifest.clone()
        copy.macros.add("SNOW")
        copy.setIceParameters()
        copy.windSpeed = 5f
        assertTrue(manifest.macros.isEmpty())
        assertTrue(manifest.allowFoam)
        assertFalse(copy.allowFoam)
        assertEquals(1f, manifest.windSpeed, 0f)
        assertEquals(1f, copy.opacity, 0f)
    }
}
