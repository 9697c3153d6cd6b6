/*
 * Builds the sea scene. The constructor sets up the shared Projector and adds the WavesPart,
 * YachtsPart, CuttersPart, MotorVesselsPart, MastsPart and BeaconLightPart children, plus one
 * TappableMaterialPart per steep distance. On attach it creates one container per entry in
 * channels and inserts it into the sea clip next to that channel's anchor clip. Boat parts add
 * their actors to channelContainers by index. Detach takes the containers out of their parents and
 * empties the array, so it only has entries while attached.
 */
package seaside

import app.bridge.BuildFlags
import projection.Projector
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class Sea : LandscapePart("sea_mc") {
    val projector = Projector()
    var channelContainers = arrayOf<DisplayObjectContainer>()
        private set
    private val waves = WavesPart()
    private val yachts = YachtsPart()
    private val fishingBoats = CuttersPart()
    private val motorVessels = MotorVesselsPart()
    private val gulls = MastsPart()
    private val lighthouse = BeaconLightPart()

    init {
        projector.setEyeY(projectorEyeY)
        projector.setDistance(150f)

        this.parallaxDistance = Sea.parallaxDistance

        add(waves)
        add(yachts)
        add(fishingBoats)
        add(motorVessels)
        add(gulls)
        // With BuildFlags.lighthouseStatic the beacon is stopped at a fixed angle of 350 degrees
        // (-10 + 360) before it is added.
        if (BuildFlags.lighthouseStatic) {
            lighthouse.setPlay(false)
            lighthouse.setAngle(-10f + 360f)
        }
        add(lighthouse)
        var steepIndex = 0
        // The prefix increment numbers the clips steep1_mc to steep3_mc, the names the channel
        // configs use as anchors.
        for (distance in steepDistances) {
            val mc = TappableMaterialPart("steep" + ++steepIndex + "_mc", distance)
            add(mc)
        }

    }

    override fun doAttach() {
        val container = container
        val arr = ArrayList<DisplayObjectContainer>()
        for (i in channels.indices) {
            val channelConfig = channels.get(i)
            val name = "channel" + (i + 1) + "_mc"
            val channelContainer = DisplayObjectContainer()
            channelContainer.name = name
            // Placed just below its anchor clip, or on top when the channel has no anchor
            channelConfig.anchorName?.let { container.addChildAt(channelContainer, container.getChildren().indexOf(container.getChildByName(it))) }
                ?: run { container.addChild(channelContainer) }
            arr.add(channelContainer)
        }

        // Array order follows channels, so channelContainers[i] belongs to Sea.channels[i].
        channelContainers = arr.toTypedArray()
    }

    override fun doDetach() {
        for (i in channelContainers.indices) {
            val mc = channelContainers[i]
            mc.requireParent().removeChild(mc)
        }

        channelContainers = arrayOf<DisplayObjectContainer>()
    }

    companion object {
        private var parallaxDistance = 800f
        private var projectorEyeY = 120f
        /**
         * Each distance yields one TappableMaterialPart, so three entries give three steep clips.
         */
        val steepDistances = floatArrayOf(
            600f,
            680f,
            1500f
        )
        /**
         * Each ChannelConfig gives a channel's x and z ranges and an optional anchor clip name.
         * Its index is the layerIndex that boat parts pass in.
         */
        @JvmField
        var channels = arrayOf(
            ChannelConfig(
                76.3f,
                895.3f,
                0f,
                0f,
                265f,
                655f,
                null
            ),
            ChannelConfig(
                71.3f,
                851.3f,
                0f,
                0f,
                785f,
                800f,
                "steep1_mc"
            ),
            ChannelConfig(
                76.3f,
                613.3f,
                0f,
                0f,
                1055f,
                1535f,
                "steep2_mc"
            ),
            ChannelConfig(
                51.300003f,
                514.3f,
                0f,
                0f,
                2200f,
                2200f,
                "steep3_mc"
            )
        )
        /**
         * World Y of the sea surface for boats, multiplied by vectorScale in launch.
         */
        @JvmField
        var seaWorldY = 200f
    }
}
