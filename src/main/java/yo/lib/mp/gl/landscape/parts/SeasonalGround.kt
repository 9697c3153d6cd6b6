/*
 * Tints a ground image with a vertical color gradient. The near vertices get the context's color
 * transform for nearWidth and the far vertices get it for farWidth, tagged "snow" when snow is
 * enabled in winter and "ground" otherwise. The image is either the part's dob itself or its child
 * named "content". update runs on attach when a dob exists, and again on light or full context
 * changes.
 */
package yo.lib.mp.gl.landscape.parts

import log.Log2
import landscape2.ChangeFlags
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.landscape.core.LandscapePart

class SeasonalGround(name:String?, farWidth:Float, distance:Float):LandscapePart(name) {
	var snowEnabled = false

	private var edgeMode = 1

	private var farWidth = .0f

	private var nearWidth = .0f

	init {
		this.distance = distance
		this.farWidth= farWidth
		// nearWidth takes the distance value, and the lookup uses it for the near edge.
		nearWidth = distance
	}

	private fun update() {
		val dob = dob
		// A dob that is neither a TextureBitmap nor a DisplayObjectContainer makes this cast
		// throw.
		val image = if (dob !is TextureBitmap) (dob as DisplayObjectContainer).getChildByNameOrNull("content") as TextureBitmap? else {
			if (dob !is TextureBitmap) Log2.i("unexpected dob type")
			dob
		}
		if (image == null) {
			Log2.i("dob is not Image, dob=$dob")
			if (dob != null) {
				val name = dob.name
				Log2.i("dob name=$name")
			}
			return
		}
		val seasonId = context.getDay().seasonId
		val ground = !(snowEnabled && "winter" == seasonId)
		val tag = if (ground) "ground" else "snow"
		// The same scratch transform serves both lookups, so the near vertices must be set before
		// the far lookup overwrites it.
		val colorTransform = Stage.getInstance().tempColorTransform
		context.findColorTransform(colorTransform, nearWidth, tag)
		// edgeMode 1 pairs vertices 0 and 1 as the near edge and 2 and 3 as the far edge; any
		// other value pairs 0 and 3 as near and 1 and 2 as far.
		if (edgeMode == 1) {
			image.setVertexColorTransform(0, colorTransform)
			image.setVertexColorTransform(1, colorTransform)
		} else {
			image.setVertexColorTransform(0, colorTransform)
			image.setVertexColorTransform(3, colorTransform)
		}
		context.findColorTransform(colorTransform, farWidth, tag)
		if (edgeMode == 1) {
			image.setVertexColorTransform(2, colorTransform)
			image.setVertexColorTransform(3, colorTransform)
		} else {
			image.setVertexColorTransform(1, colorTransform)
			image.setVertexColorTransform(2, colorTransform)
		}
	}

	override fun doAttach() {
		if (dob == null) return
		update()
	}

	override fun doDetach() {

	}

	override fun doLandscapeContextChange(delta: ChangeFlags) {
		if (delta.allChanged || delta.lightChanged) update()
	}


}
