/*
 * Runs the radar client against local stub servers. The first test loads capabilities, picks the
 * now frame, finds the zoom-6 tile that holds a point and checks the form of its URL. It then
 * loads that tile through a TileRepository and waits for the listener to report it. The second
 * test counts how often a RadarServer asks its AuthProvider for a token. It shows a cached token
 * being reused, dropped after the server refuses it, and asked for again once its lifetime has run
 * out.
 */
package app.radar

import android.graphics.BitmapFactory
import api.AuthProvider
import api.RadarServer
import api.RadarSource
import app.radar.tiles.RadarItemState
import app.radar.tiles.TileListener
import app.radar.tiles.TileRepository
import app.tiles.TileFinder
import download.RequestFactory
import download.RequestManager
import geo.GeoPoint
import geo.VisibleRegion2
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServers
import testutil.startStubServers
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadarTileRequestTest {
    private lateinit var stubs: StubServers

    @Before
    fun setUp() {
        // Stub servers are started before each test and stopped after it.
        stubs = startStubServers()
    }

    @After
    fun tearDown() {
        stubs.stop()
    }

    @Test
    fun tileAtCoordinateLoadsFromTheRadarServer() {
        // The radar's base URL under the app's root domain, over http as with AppSettings.useHttp().
        val baseUrl = YoModel.remoteConfig.getRallelixRadarBaseUrl().replace("https://", "http://")
        val source = RadarSource(RadarServer(baseUrl))
        val caps = checkNotNull(source.loadCapabilities())
        val frames = checkNotNull(RadarFrameBuilder.getFrames(RadarApi.RALLELIX_EU_RADAR, caps))
        val now = frames.first { it.isNow }

        val berlin = GeoPoint(52.52, 13.40)
        val view = VisibleRegion2(GeoPoint(50.0, 10.0), GeoPoint(55.0, 17.0))
        // The view spans latitudes 50 to 55 and longitudes 10 to 17, which contains Berlin. 6 is
        // the zoom asked for.
        val tile = checkNotNull(TileFinder.findTileContaining(berlin, view, 6))
        assertEquals(TileCoordinate(34, 20, 6), tile)
        val params = TileParams(tile.x, tile.y, tile.zoom, now.getTimestamp(), RadarApi.RALLELIX_EU_RADAR)
        val url = checkNotNull(source.tileUrl(params))
        // The URL carries zoom, x and y in that order, then a UTC time whose minutes end in 0,
        // then a trailing 3.
        assertTrue(url, url.matches(Regex("http://map\\.stub\\.test:\\d+/api/v1/image/tile/6/34/20/\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d0:00Z/3")))

        // Zoom 6 is cut out of the downloaded zoom-4 tile that holds it.
        val ready = CopyOnWriteArrayList<RadarItemState>()
        val repository = TileRepository(RequestManager(), RequestFactory(source, false))
        repository.capabilities = caps
        repository.listener = object : TileListener {
            override fun onTileReady(tile: RadarItemState) { ready.add(tile) }
            override fun onTileLoading(params: TileParams) {}
        }
        // getTile returns a loading item at once. The ready tile arrives later through
        // onTileReady, possibly from another thread, hence the copy-on-write list.
        assertTrue(checkNotNull(repository.getTile(params)).isLoading())
        val deadline = System.currentTimeMillis() + 10000
        // Polls every 10 ms for up to 10 seconds. If the tile never arrives, first below throws.
        while (ready.none { it.params == params } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val loaded = ready.first { it.params == params }
        assertTrue(loaded.isLoaded())
        val image = checkNotNull(BitmapFactory.decodeByteArray(loaded.data, 0, loaded.data.size))
        assertEquals(256, image.width)
        // The zoom-4 tile was itself requested and reported ready; the zoom-6 image is cut from
        // it.
        assertTrue(ready.any { it.params.zoom() == 4 && it.params.isRequested })
        repository.dispose()
    }

    @Test
    fun aTokenIsKeptForItsLifetimeAndAskedForAgainWhenRefusedOrOld() {
        val server = RadarServer(YoModel.remoteConfig.getRallelixRadarBaseUrl().replace("https://", "http://"))
        var asked = 0
        var lifetime = 60L
        // Each call counts itself and returns a fresh token numbered by the count, with the
        // current lifetime, so asked shows how often the server asked.
        server.setAuthProvider(object : AuthProvider {
            override fun getAuthenticationData() = AuthenticationData().apply {
                asked++
                accessToken = "forged-$asked"
                expiresIn = lifetime
            }
        })
        server.authentication()
        server.authentication()
        // The second authentication reuses the cached token.
        assertEquals(1, asked)
        // the server refuses a token it didn't give out: the next request asks for a new one
        assertNull(server.loadCapabilities())
        // The refused request used token 1 and dropped it, so this call asks a second time.
        server.authentication()
        assertEquals(2, asked)
        // a token past its lifetime is not sent again
        lifetime = 0
        // Token 2 was issued with lifetime 60, so it is still sent and refused.
        assertNull(server.loadCapabilities())
        // This call gets token 3 with lifetime 0, which is already expired, so the next call asks
        // again and the count reaches 4.
        server.authentication()
        server.authentication()
        assertEquals(4, asked)
    }
}
