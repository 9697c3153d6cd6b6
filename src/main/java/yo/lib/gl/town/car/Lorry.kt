/*
 * Draws a delivery lorry that carries one decoration sprite, such as a pizza box or a post logo,
 * together with a style that sets the lorry's three body tint colours. randomiseStyle picks the
 * decoration id by weight from styleProbabilities, while setDecorationAndStyle sets it directly.
 * Either way the decoration's display object is fetched from the street's sprite tree, placed at
 * scaled offsets and added to the car container. doUpdateLight then tints the color1 to color3
 * parts with the style and lights the decoration. Tap sounds depend on the chosen decoration, and
 * the neon logo's mirroring depends on the direction. style and decorationMc are lateinit, so one
 * of the two setters must run before lighting.
 */
package yo.lib.gl.town.car

import random.MathUtil
import util.TextBreaker
import rand.Random2
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.street.StreetLife

class Lorry(streetLife: StreetLife) : Car(streetLife, "LorrySymbol") {

    /**
     * Offsets are in unscaled vector units and are multiplied by the scale in attachDecorationMc;
     * styles defaults to STYLES, which BREAD relies on.
     */
    private class Decoration @JvmOverloads constructor(
        var name: String,
        var x: Float,
        var y: Float,
        var styles: Array<LorryStyle> = STYLES)

    companion object {
        const val beigeLight = 15521455
        private const val beigeDark = 13087632
        const val niceBlue = 5144239
        const val pink = 16757951
        const val ice = 14410730
        private const val milk = 15919309
        const val blue = 8698065
        const val salad = 10801832
        const val brown = 12550229

        private val STYLES = arrayOf(
            LorryStyle(beigeLight, beigeLight, blue),
            LorryStyle(milk, beigeLight, blue),
            LorryStyle(brown),
            LorryStyle(milk),
            LorryStyle(beigeDark))

        private val MILK_STYLES = arrayOf(LorryStyle(ice))

        private val MEAT_STYLES = arrayOf(LorryStyle(11884894), LorryStyle(beigeLight), LorryStyle(beigeDark))

        private val PIZZA_STYLES = createPizzaStyles()

        private val ICE_CREAM_STYLES = arrayOf(
            LorryStyle(milk, pink, pink),
            LorryStyle(milk, salad, salad),
            LorryStyle(milk, blue, blue))

        private val HOT_DOG_STYLES = arrayOf(LorryStyle(beigeDark))

        private val POST_STYLES = arrayOf(LorryStyle(niceBlue, blue, blue))

        /**
         * Decoration ids index both ourDecorations and styleProbabilities, so they must stay
         * within 0 until DECORATION_COUNT.
         */
        val PIZZA = 0
        val ICE_CREAM = 1
        @JvmField
        val HOT_DOG = 2
        @JvmField
        val BREAD = 3
        val MILK = 4
        val MEAT = 5

        val POST = 6
        /**
         * Sizes styleProbabilities with one slot per id, from PIZZA (0) to POST (6).
         */
        private var DECORATION_COUNT = 7

        private val ourDecorations = createDecorations()

        private fun createDecorations(): HashMap<Int, Decoration> {
            val ourDecorations = HashMap<Int, Decoration>()
            ourDecorations.put(PIZZA, Decoration("pizza", -65.75f, -128.05f, PIZZA_STYLES))
            ourDecorations.put(ICE_CREAM, Decoration("iceCream", -70.3f, -113.65f, ICE_CREAM_STYLES))
            ourDecorations.put(HOT_DOG, Decoration("hotDog", -109.6f, -138.05f, HOT_DOG_STYLES))
            ourDecorations.put(BREAD, Decoration("bread", -66.2f, -91.9f))
            ourDecorations.put(MILK, Decoration("milk", -69.45f, -96.6f, MILK_STYLES))
            ourDecorations.put(MEAT, Decoration("meat", -75.25f, -96.9f, MEAT_STYLES))
            ourDecorations.put(POST, Decoration("post", -31.8f, -79.0f, POST_STYLES))
            return ourDecorations
        }

        private fun createPizzaStyles(): Array<LorryStyle> {
            return arrayOf(
                LorryStyle(milk, 9600344, 9600344),
                LorryStyle(milk),
                LorryStyle(beigeLight),
                LorryStyle(beigeDark),
                LorryStyle(milk, blue, blue),
                LorryStyle(beigeLight, 14246982, 3706168),
            )
        }
    }

    @JvmField
    var styleProbabilities = FloatArray(DECORATION_COUNT)
    private var decoration: Decoration? = null
    private lateinit var style: LorryStyle
    private lateinit var decorationMc: DisplayObject
    /**
     * Counts pizza taps in state 1 so that the two tarantella tunes alternate.
     */
    private var pizzaHonkCounter = 0
    /**
     * Stays -1 until a decoration is chosen, which matches none of the ids checked in doTapSound.
     */
    private var decorationId: Int = -1

    init {
        setVectorIdentityWidth(160.55f)
        addHeadlight(72f, -27.0f)
        // Ids not given a weight here, such as ICE_CREAM, keep the FloatArray default of 0;
        // HOT_DOG gets 0.1 against 0.5 for the others.
        styleProbabilities[PIZZA] = 0.5f
        styleProbabilities[POST] = 0.5f
        styleProbabilities[PIZZA] = 0.5f
        styleProbabilities[MILK] = 0.5f
        styleProbabilities[MEAT] = 0.5f
        styleProbabilities[BREAD] = 0.5f
        styleProbabilities[HOT_DOG] = 0.1f

        honkSoundNames = arrayOf("honk-chrysler")
    }

    /**
     * A visible neonLogo takes airLight, and a visible flag or pizza part takes light. If none of
     * these is lit, or the decoration is not a container, the whole decoration takes light
     * instead.
     */
    private fun updateDecorationLight() {
        var anyPartLit = false
        val decorationMc = decorationMc as? DisplayObjectContainer
        if (decorationMc != null) {
            decorationMc.getChildByNameOrNull("neonLogo")?.let {
                if (it.isVisible()) {
                    it.colorTransform = airLight
                    anyPartLit = true
                }
            }
            decorationMc.getChildByNameOrNull("flag")?.let {
                if (it.isVisible()) {
                    it.colorTransform = light
                    anyPartLit = true
                }
            }
            decorationMc.getChildByNameOrNull("pizza")?.let {
                if (it.isVisible()) {
                    it.colorTransform = light
                    anyPartLit = true
                }
            }
        }
        if (!anyPartLit) {
            this.decorationMc.colorTransform = light
        }
    }

    /**
     * Direction 2 keeps the logo at scale 1, and any other direction mirrors it with -1.
     */
    private fun updateLogoDirection() {
        val neonLogo = (decorationMc as? DisplayObjectContainer)?.getChildByNameOrNull("neonLogo")
        neonLogo?.setScaleX(if (getDirection() == 2) 1.0f else -1.0f)
    }

    override fun doTapSound() {
        // In state 1 the counter alternates the tunes: the first tap makes it 1, which is odd, so
        // tarantella-02 plays, and the second makes it 2, so tarantella-03 plays. Every other
        // state plays tarantella-01.
        if (decorationId == PIZZA) {
            honk(if (state == 1) if (++pizzaHonkCounter % 2 == 0) "tarantella-03" else "tarantella-02" else "tarantella-01")
            return
        }
        if (decorationId == ICE_CREAM) {
            val prefix = if (state == 1) "entertainer-03" else "entertainer-01"
            // A draw below 0.2, about one tap in five, plays entertainer-02 instead of the tune
            // for the current state.
            honk(if (Random2.Default.nextDouble() < 0.2) "entertainer-02" else prefix)
            return
        }
        if (decorationId == MILK) {
            // The sound name is moo- followed by the formatted number from
            // MathUtil.interpolateInt(1, 4).
            honk("moo-" + TextBreaker.formatNumber(MathUtil.interpolateInt(1, 4)))
            return
        }
        super.doTapSound()
    }

    /**
     * Each colorN part gets its style colour multiplied by the current light; layerTint is reused, so it
     * is reassigned before every part.
     */
    override fun doUpdateLight() {
        super.doUpdateLight()
        getContainer().getChildByNameOrNull("color1")?.let {
            ColorTransform.setColor(layerTint, style.color1)
            ColorTransform.multiply(layerTint, light)
            it.colorTransform = layerTint
        }
        getContainer().getChildByNameOrNull("color2")?.let {
            ColorTransform.setColor(layerTint, style.color2)
            ColorTransform.multiply(layerTint, light)
            it.colorTransform = layerTint
        }

        getContainer().getChildByNameOrNull("color3")?.let {
            ColorTransform.setColor(layerTint, style.color3)
            ColorTransform.multiply(layerTint, light)
            it.colorTransform = layerTint
        }

        updateDecorationLight()
    }

    override fun getDirection(): Int {
        return super.getDirection()
    }

    override fun randomise() {
        // style is lateinit and read by doUpdateLight, so the decoration and style are chosen
        // before the base randomise runs.
        randomiseStyle()
        super.randomise()
    }

    /**
     * Picks a random decoration (logo, pizza box, post, etc) and a random style for it.
     */
    fun randomiseStyle() {
        // The 0.85 factor scales the decoration offsets; a landscape scale of 1 gives 0.85, which
        // places the pizza at about (-55.89, -108.84).
        val scale = getLandscapeVectorScale() * 0.85f
        decorationId = MathUtil.weightedIndex(styleProbabilities)
        // The cast throws if the chosen id has no entry in ourDecorations.
        val decoration = ourDecorations[decorationId] as Decoration
        this.decoration = decoration
        style = MathUtil.randomElement(decoration.styles)
        attachDecorationMc(decoration, scale)
        // post-process: neon logo and flag are shown at random
        if (decorationId == PIZZA) {
            val r = Random2.Default.nextDouble()
            // getChildByName is used here, so the pizza sprite is expected to contain neonLogo and
            // flag children.
            val neonLogo = (decorationMc as DisplayObjectContainer).getChildByName("neonLogo")
            neonLogo.setVisible(r < 0.5)
            val flag = (decorationMc as DisplayObjectContainer).getChildByName("flag")
            flag.setVisible(Random2.Default.nextDouble() < 0.5)
            // without the flag the logo moves down
            if (!flag.isVisible()) {
                // At scale 0.85 the logo moves down by 6.8 units.
                neonLogo.setY(neonLogo.getY() + 8 * scale)
            }
        }
    }

    /**
     * Sets decoration and style, replacing  randomly generated values
     */
    fun setDecorationAndStyle(decorationId: Int, style: LorryStyle?) {
        this.decorationId = decorationId
        val decoration = ourDecorations[decorationId] as Decoration
        this.decoration = decoration
        // A null style falls back to a random style from the decoration's list.
        this.style = style ?: MathUtil.randomElement(decoration.styles)
        // Removes the previous decoration so that only the new one stays in the container; the
        // isInitialized check avoids reading the lateinit before its first assignment.
        if (this::decorationMc.isInitialized) getContainer().removeChild(decorationMc)
        attachDecorationMc(decoration, getLandscapeVectorScale() * 0.85f)
        // Makes the new neonLogo match the current direction.
        updateLogoDirection()
    }

    private fun attachDecorationMc(decoration: Decoration, scale: Float) {
        // The symbol name is Lorry followed by the capitalised decoration name, so iceCream
        // becomes LorryIceCream.
        decorationMc = streetLife.actorsSpriteTree.requireDisplayObject("Lorry" + decoration.name.replaceFirstChar { it.uppercase() })
        decorationMc.setX(decoration.x * scale)
        decorationMc.setY(decoration.y * scale)
        getContainer().addChild(decorationMc)
    }

    override fun setDirection(i: Int) {
        // An unchanged direction returns early, so the logo is not updated again.
        if (getDirection() == i) return
        super.setDirection(i)
        updateLogoDirection()
    }
}
