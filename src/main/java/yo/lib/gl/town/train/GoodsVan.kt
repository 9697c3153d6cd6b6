/*
 * Builds the visible load of one goods van from sprites in a SpriteTree, choosing what to add from
 * a type string and then a design string. randomise() resolves the type, falling back to the
 * Template when the field still holds "random", and calls the build method for that type. Each
 * build method adds named sprites to the van and colours them with ColorTransform. Values set on
 * the van win over the Template, and -1 in a colour field means no colour has been chosen yet.
 * Template.randomise() fills the template's own unset values, so it must run before the van's
 * randomise() for those values to reach the sprites.
 */
package yo.lib.gl.town.train

import yo.lib.gl.town.train.GoodsVanKt.*

import random.MathUtil
import rand.Random2
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The constructor passes train, landscape view and display object up to Van and keeps the
 * SpriteTree, which supplies every sprite this class adds.
 */
class GoodsVan : Van {
	/**
	 * Holds either "random", which defers to template?.type, or one of the type keys handled in
	 * randomise(). randomise() writes the resolved value back, so once a template has supplied a
	 * type, later calls no longer look it up.
	 */
	var type: String = "random"
	var design: String? = null
	var textureName: String? = null
	/**
	 * -1 means unset. The build methods then try the template, and the container and ntv builds
	 * finally pick a random palette colour.
	 */
	var primaryColor = -1
	/**
	 * Read only by randomiseOpenContainer. A null value falls back to the template, then to
	 * "empty".
	 */
	var openContainerLoad: String? = null
	val spriteTree: SpriteTree
	/**
	 * Supplies defaults for fields left null or -1 on this van. If it is null, every template?.
	 * read yields null, so the van's fields or random picks decide.
	 */
	var template: Template? = null

	constructor(train: Train, spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject) : super(train, landscapeView, dob) {
		this.spriteTree = spriteTree
		// The offset is scaled by landscapeVectorScale; for example, a scale of 0.5 gives 128.6.
		this.attachX = landscapeVectorScale * 257.2f
	}

	/**
	 * Darkens the trolley top, then adds the barrel sprite and a flat car to the van's container,
	 * each placed at its point scaled by landscapeVectorScale and tinted. The flat car is added
	 * second, so it is the later child.
	 */
	private fun randomiseBarrels() {
		softBlackTrolleyTop()

		val barrelsContainer = spriteTree.getDisplayObject("Barrels") as DisplayObject
		barrelsContainer.setX(BARRELS_POINT.x * landscapeVectorScale)
		barrelsContainer.setY(BARRELS_POINT.y * landscapeVectorScale)
		container.addChild(barrelsContainer)
		barrelsContainer.name = "barrels"
		val barrelsContainerCt = barrelsContainer.requestColorTransform()
		ColorTransform.tint(barrelsContainerCt, 0x8F7147)
		barrelsContainer.applyColorTransform()

		val flatCar = spriteTree.getDisplayObject("FlatCar") as DisplayObject
		flatCar.setX(FLAT_CAR_POINT.x * landscapeVectorScale)
		flatCar.setY(FLAT_CAR_POINT.y * landscapeVectorScale)
		container.addChild(flatCar)
		flatCar.name = "flatCar"
		val flatCarCt = flatCar.requestColorTransform()
		ColorTransform.tint(flatCarCt, 0x785440)
		flatCar.applyColorTransform()
	}


	/**
	 * Called from randomiseOpenContainer. addChildAt index 0 puts the coal before every existing
	 * child of the van's container, and its colour transform is set with setColor instead of tint.
	 */
	private fun randomiseCoal() {
		val coalContainer = spriteTree.getDisplayObject("Coal") as DisplayObjectContainer
		coalContainer.setX(COAL_POINT.x)
		coalContainer.setY(COAL_POINT.y)
		container.addChildAt(coalContainer, 0)
		coalContainer.name = "coal"
		val coalContainerCt = coalContainer.requestColorTransform()
		ColorTransform.setColor(coalContainerCt, 0x222222)


	}

	/**
	 * Each setting is resolved from the van field, then the template, then (for colour only) a
	 * random pick from getCOLORS_CONTAINER(). The locals shadow the fields, so the van's own
	 * fields stay unchanged.
	 */
	private fun randomiseContainer() {
		softBlackTrolleyTop()

		// This local named container shadows the van's property: this.container is the parent, and
		// container is the new sprite.
		val container = spriteTree.createWithData("Container") as DisplayObject
		container.setX(CONTAINER_POINT.x * landscapeVectorScale)
		container.setY(CONTAINER_POINT.y * landscapeVectorScale)
		this.container.addChild(container)
		container.name = "container"
		// If the created sprite is not a DisplayObjectContainer, this cast throws
		// ClassCastException.
		container as DisplayObjectContainer

		var design = design
		var primaryColor = primaryColor

		if (design == null) {
			design = template?.design
		}

		if (primaryColor == -1) {
			primaryColor = template?.primaryColor ?: -1
		}


		if (primaryColor == -1) {
			primaryColor = MathUtil.randomElement(getCOLORS_CONTAINER())
		}

		var textureName = textureName
		if (textureName == null) {
			textureName = template?.textureName
		}

		// The texture layer is tinted with primaryColor as resolved so far, so the later "green"
		// override does not reach it.
		if (textureName != null) {
			(spriteTree.addChildByKey(container, textureName) as DisplayObject).apply {
				val ct = requestColorTransform()
				ColorTransform.tint(ct, primaryColor)
				applyColorTransform()
			}

		}


		// Each known design adds one overlay child under its own key, marked with data "mirror".
		// Every overlay except "chinese" also gets alpha 0.8, and a null or unknown design adds no
		// overlay.
		if (design == "horizon") {
			(spriteTree.addChildByKey(container, "horizon") as DisplayObject).apply {
				alpha = 0.8f
				data = "mirror"
			}
		}

		if (design == "chinese") {
			(spriteTree.addChildByKey(container, "chinese") as DisplayObject).apply {
				data = "mirror"
			}
		}

		if (design == "sunrise") {
			(spriteTree.addChildByKey(container, "sunrise") as DisplayObject).apply {
				alpha = 0.8f
				data = "mirror"
			}
		}

		if (design == "colombos") {
			(spriteTree.addChildByKey(container, "colombos") as DisplayObject).apply {
				alpha = 0.8f
				data = "mirror"
			}
		}

		if (design == "wheat") {
			(spriteTree.addChildByKey(container, "wheat") as DisplayObject).apply {
				alpha = 0.8f
				data = "mirror"
			}
		}

		if (design == "bananas") {
			(spriteTree.addChildByKey(container, "bananas") as DisplayObject).apply {
				alpha = 0.8f
				data = "mirror"
			}
		}

		if (design == "green") {
			(spriteTree.addChildByKey(container, "green") as DisplayObject).apply {
				alpha = 0.8f
				data = "mirror"
			}

			// Replaces any resolved colour, so a green container's body is tinted 0x3A9C5F even
			// when the van or template set another colour.
			primaryColor = 0x3A9C5F
		}

		(spriteTree.addChildByKey(container, "body") as DisplayObject).apply {
			val ct = requestColorTransform()
			ColorTransform.tint(ct, primaryColor)
			applyColorTransform()

		}

		(spriteTree.addChildByKey(container, "label") as DisplayObject).apply {
			alpha = 0.5f

		}
	}

	/**
	 * Uses the same van, then template, then random colour resolution as randomiseContainer, but
	 * draws from getCOLORS_NTV(). Body and top share the resolved primaryColor.
	 */
	private fun randomiseNtv() {
		softBlackTrolleyTop()
		var primaryColor = primaryColor
		var design = design
		val ntvContainer = spriteTree.createWithData("NtvVan") as DisplayObjectContainer
		ntvContainer.setX(NTV_POINT.x * landscapeVectorScale)
		ntvContainer.setY(NTV_POINT.y * landscapeVectorScale)
		this.container.addChild(ntvContainer)
		ntvContainer.name = "ntv"

		if (primaryColor == -1) {
			primaryColor = template?.primaryColor ?: -1
		}

		if (primaryColor == -1) {
			primaryColor = MathUtil.randomElement(getCOLORS_NTV())
		}


		if (design == null) {
			design = template?.design
		}


		(spriteTree.addChildByKey(ntvContainer, "body") as DisplayObject).apply {
			val ct = requestColorTransform()
			ColorTransform.tint(ct, primaryColor)
			applyColorTransform()
		}

		(spriteTree.addChildByKey(ntvContainer, "top") as DisplayObject).apply {
			val ct = requestColorTransform()
			ColorTransform.tint(ct, primaryColor)
			applyColorTransform()
		}

		(spriteTree.addChildByKey(ntvContainer, "label") as DisplayObject).apply {
			alpha = 0.5f

		}

		// This is the only use of design here: "post" adds the horn child, and any other value
		// adds nothing.
		if (design == "post") {
			spriteTree.addChildByKey(ntvContainer, "horn") as DisplayObject
		}
	}


	/**
	 * Adds the VanContainer sprite to content rather than to container, then tints its body. A
	 * load of "coal" or "sand" adds that load sprite; any other value, including "empty", adds
	 * none.
	 */
	private fun randomiseOpenContainer() {
		val openContainerContainer = spriteTree.getDisplayObject("VanContainer") as DisplayObjectContainer
		openContainerContainer.setX(OPEN_CONTAINER_POINT.x)
		openContainerContainer.setY(OPEN_CONTAINER_POINT.y)
		(content as DisplayObjectContainer).addChild(openContainerContainer)
		openContainerContainer.name = "container"

		// The !! throws if VanContainer has no child named body.
		val body = openContainerContainer.getChildByNameOrNull("body")!!
		var ct = body.requestColorTransform()
		ColorTransform.tint(ct, 0x61403B)
		body.applyColorTransform()


		// Template.openContainerLoad is a non-null String that defaults to "empty", so this
		// fallback yields null only when template itself is null.
		var openContainerLoad = openContainerLoad
		if (openContainerLoad == null) {
			openContainerLoad = template?.openContainerLoad
		}

		if (openContainerLoad == null) {
			openContainerLoad = "empty"
		}

		if (openContainerLoad == "coal") {
			randomiseCoal()
		} else if (openContainerLoad == "sand") {
			randomiseSand()
		}


	}

	/**
	 * Works like randomiseCoal but with the Sand sprite and its own colour, also inserted at index
	 * 0 of the van's container.
	 */
	private fun randomiseSand() {
		val sandContainer = spriteTree.getDisplayObject("Sand") as DisplayObject
		sandContainer.setX(SAND_POINT.x)
		sandContainer.setY(SAND_POINT.y)
		container.addChildAt(sandContainer, 0)
		sandContainer.name = "sand"
		val coalContainerCt = sandContainer.requestColorTransform()
		ColorTransform.setColor(coalContainerCt, 0xA68C3C)
	}

	/**
	 * Adds a Tank sprite with body, rails and two plates, then branches on design to add overlay
	 * children and possibly change primaryColor. vegOil and water return early, so the tinting at
	 * the end is skipped for them. Other designs reach the end, where oil and well first add a
	 * logo.
	 */
	private fun randomiseTank() {
		softBlackTrolleyTop()

		var design = design
		var primaryColor = primaryColor

		if (design == null) {
			design = template?.design
		}

		if (primaryColor == -1) {
			primaryColor = template?.primaryColor ?: -1
		}

		// There is no van field for logoColor, so it comes from the template or stays -1. Only the
		// oink branch reads it.
		val logoColor = template?.logoColor ?: -1


		var logoName: String? = null
		val tankContainer = spriteTree.createWithData("Tank") as DisplayObjectContainer
		tankContainer.setX(TANK_POINT.x)
		tankContainer.setY(TANK_POINT.y)
		container.addChild(tankContainer)
		tankContainer.name = "tank"


		val body = spriteTree.addChildByKey(tankContainer, "body") as DisplayObject
		val rails = spriteTree.addChildByKey(tankContainer, "rails") as DisplayObject
		var leftPlate = spriteTree.addChildByKey(tankContainer, "leftPlate") as DisplayObject
		var rightPlate = spriteTree.addChildByKey(tankContainer, "rightPlate") as DisplayObject

		if (design == "milk") {
			val milkContainer = spriteTree.addChildByKey(tankContainer, "milk") as DisplayObjectContainer
			milkContainer.getChildByNameOrNull("label")!!.data = "mirror"
		} else if (design == "chem") {
			// Colour and icon come from the van or template when set; otherwise the next value is
			// drawn from the chem randomisers.
			if (primaryColor == -1) {
				primaryColor = getCOLORS_CHEM().next() as Int
			}

			val chemContainer = spriteTree.addChildWithDataByKey(tankContainer, "chem") as DisplayObjectContainer
			val iconName = template?.iconName ?: getICONS_CHEM().next() as String

			spriteTree.addChildByKey(chemContainer, checkNotNull(iconName)) as DisplayObject
			spriteTree.addChildByKey(chemContainer, "stripe")

			if (Random2.Default.nextDouble() < 0.2) {
				spriteTree.addChildByKey(chemContainer, "dirt")
			}
			(spriteTree.addChildByKey(chemContainer, "label") as DisplayObject).data = "mirror"

		} else if (design == "sulfuric") {
			val sulfuricContainer = spriteTree.addChildWithDataByKey(tankContainer, "chem") as DisplayObjectContainer
			(spriteTree.addChildByKey(sulfuricContainer, "biohazard") as DisplayObject).setColor(0xE1B365)
			(spriteTree.addChildByKey(sulfuricContainer, "dirt") as DisplayObject).setColor(0x474747)
			(spriteTree.addChildByKey(sulfuricContainer, "sulfuric") as DisplayObjectContainer).getChildByNameOrNull("label")!!.data = "mirror"
			(spriteTree.addChildByKey(sulfuricContainer, "plateRight") as DisplayObject).setColor(0x555555)

			// Sulfuric ignores any van or template colour, and this value is what the body and
			// right plate receive below.
			primaryColor = 0x686867


		} else if (design == "propane") {
			val propaneContainer = spriteTree.addChildWithDataByKey(tankContainer, "chem") as DisplayObjectContainer
			(spriteTree.addChildByKey(propaneContainer, "propane") as DisplayObjectContainer).data = "mirror"
			(spriteTree.addChildByKey(propaneContainer, "plateRight") as DisplayObject).setColor(0x555555)
		} else if (design == "alcohol") {
			(spriteTree.addChildByKey(tankContainer, "alcohol") as DisplayObjectContainer).data = "mirror"
		} else if (design == "oink") {
			if (primaryColor == -1) {
				// When no colour is set, a single draw picks one of the two values. The marks
				// colour is derived from the result: 0xffffff gives oinkMarksColor 0x46413A, and
				// 0x46413A gives -1, so label and plate keep their sprite colours.
				primaryColor = if (Random2.Default.nextDouble() < 0.5) 0xffffff else 0x46413A
			}
			val oinkMarksColor = if (primaryColor == 0xffffff) 0x46413A else -1

			(spriteTree.addChildByKey(tankContainer, "oink") as DisplayObjectContainer).let {
				// logoColor is set on the whole oink group first, and the label and plate colours
				// are set afterwards.
				if (logoColor != -1) {
					it.setColor(logoColor)
				}
				var label = it.getChildByNameOrNull("label")!!
				label.data = "mirror"
				if (oinkMarksColor != -1) {
					label.setColor(oinkMarksColor)
				}

				var labelPlate = it.getChildByNameOrNull("plateLabel")!!
				if (oinkMarksColor != -1) {
					labelPlate.setColor(oinkMarksColor)
				}

			}
		} else if (design == "vegOil") {
			(spriteTree.addChildByKey(tankContainer, "vegOil") as DisplayObjectContainer).let {
				it.getChildByNameOrNull("label")!!.data = "mirror"
				it.getChildByNameOrNull("plateLabel")!!.data = "mirror"
			}
			// body and plate keep their original colors
			return
		} else if (design == "water") {
			(spriteTree.addChildByKey(tankContainer, "water") as DisplayObjectContainer).let {
				it.getChildByNameOrNull("label")!!.data = "mirror"
				it.getChildByNameOrNull("plateLabel")!!.data = "mirror"
			}
			return
		} else if (design == "oil") {
			// Making the rails visible means the tint block at the end includes them.
			rails.isVisible = true
			logoName = "Oil"
			primaryColor = 0x46413A
		} else if (design == "well") {
			logoName = "WellLogo"
			primaryColor = 0xFFDC6B
		} else if (design == "empty") {
			primaryColor = 0x46413A
		}


		// Only oil and well set logoName. The logo is placed at the scaled tank centre with mirror
		// data, and the oil logo is faded to alpha 0.15.
		if (logoName != null) {
			val logo = spriteTree.getDisplayObject(logoName) as DisplayObject
			logo.setX(TANK_CENTER_POINT.x * landscapeVectorScale)
			logo.setY(TANK_CENTER_POINT.y * landscapeVectorScale)

			if (design == "oil") {
				logo.alpha = 0.15f
			}

			logo.data = "mirror"
			tankContainer.addChild(logo)
		}


		// Only body, right plate and (when visible) rails are tinted with primaryColor; leftPlate
		// is left as created.
		val bodyCt = body.requestColorTransform()
		ColorTransform.tint(bodyCt, primaryColor)
		body.applyColorTransform()

		val rightPlateCt = rightPlate.requestColorTransform()
		ColorTransform.tint(rightPlateCt, primaryColor)
		rightPlate.applyColorTransform()

		if (rails.isVisible) {
			val railsCt = rails.requestColorTransform()
			ColorTransform.tint(railsCt, primaryColor)
			rails.applyColorTransform()
		}

	}

	private fun randomiseWood() {
		softBlackTrolleyTop()

		val woodContainer = spriteTree.getDisplayObject("Wood") as DisplayObject
		woodContainer.setX(WOOD_POINT.x * landscapeVectorScale)
		woodContainer.setY(WOOD_POINT.y * landscapeVectorScale)
		container.addChild(woodContainer)
		woodContainer.name = "wood"
		val woodContainerCt = woodContainer.requestColorTransform()
		ColorTransform.tint(woodContainerCt, 0xD99647)
		woodContainer.applyColorTransform()


		val polesContainer = spriteTree.getDisplayObject("FlatCarPoles") as DisplayObject
		polesContainer.setX(FLAT_CAR_POLES_POINT.x * landscapeVectorScale)
		polesContainer.setY(FLAT_CAR_POLES_POINT.y * landscapeVectorScale)
		container.addChild(polesContainer)
		polesContainer.name = "poles"
		val polesContainerCt = polesContainer.requestColorTransform()
		ColorTransform.tint(polesContainerCt, 0x785440)
		polesContainer.applyColorTransform()


		val flatCar = spriteTree.getDisplayObject("FlatCar") as DisplayObject
		flatCar.setX(FLAT_CAR_POINT.x * landscapeVectorScale)
		flatCar.setY(FLAT_CAR_POINT.y * landscapeVectorScale)
		container.addChild(flatCar)
		flatCar.name = "flatCar"
		val flatCarCt = flatCar.requestColorTransform()
		ColorTransform.tint(flatCarCt, 0x785440)
		flatCar.applyColorTransform()
	}

	/**
	 * Expects the van's container to already hold a child named trolley that has a child named
	 * top; the cast or !! throws otherwise. The barrels, container, ntv, tank and wood builds call
	 * it first, but the open container build does not.
	 */
	private fun softBlackTrolleyTop() {
		val trolleyContainer = container.getChildByNameOrNull("trolley") as DisplayObjectContainer
		val top = trolleyContainer.getChildByNameOrNull("top")!!
		var ct = top.requestColorTransform()
		ColorTransform.tint(ct, 0x5555555)
		top.applyColorTransform()
	}

	/**
	 * Dispatches on the resolved type. An unmatched type, including "random" when the template has
	 * no type, builds nothing but is still stored back.
	 */
	override fun randomise() {
		var type = type
		if (type == "random") {
			type = template?.type ?: type
		}

		if (type == "openContainer") {
			randomiseOpenContainer()
		} else if (type == "tank") {
			randomiseTank()
		} else if (type == "wood") {
			randomiseWood()
		} else if (type == "barrels") {
			randomiseBarrels()
		} else if (type == "ntv") {
			randomiseNtv()
		} else if (type == "container") {
			randomiseContainer()
		}

		this.type = type
	}

	@Suppress("NAME_SHADOWING")
	class Template {
		var type: String? = null
		var design: String? = null
		var textureName: String? = null
		var primaryColor = -1
		var logoColor = -1
		var iconName: String? = null
		/**
		 * Defaults to "empty" rather than null. randomise() overwrites it for the openContainer
		 * type even when it was already set.
		 */
		var openContainerLoad = "empty"

		/**
		 * A null type is drawn first, then colours, designs and loads depend on it. For containers
		 * primaryColor is reassigned on every call, while for ntv it is set only when still -1.
		 */
		fun randomise() {
			if (type == null) {
				type = getVanTypeRandomiser().next() as String
			}

			if (type == "ntv" && primaryColor == -1) {
				primaryColor = MathUtil.randomElement(getCOLORS_NTV())
			}

			// This local copy shadows the property, which the @Suppress on the class allows
			// without a warning.
			var type = type
			if (type == "container") {
				if (design == null) {
					design = getContainerDesignRandomiser().next() as String
				}

				if (design == "chinese") {
					primaryColor = getCOLORS_CHINESE_CONTAINER().next() as Int
				} else if (design == "sunrise") {
					primaryColor = getCOLORS_SUNRISE_CONTAINER().next() as Int
				} else if (design == "colombos") {
					primaryColor = getCOLORS_COLOMBOS_CONTAINER().next() as Int
				} else if (design == "wheat") {
					primaryColor = getCOLORS_WHEAT_CONTAINER().next() as Int
				} else if (design == "bananas") {
					primaryColor = getCOLORS_BANANAS_CONTAINER().next() as Int
				} else {
					primaryColor = MathUtil.randomElement(getCOLORS_CONTAINER())
				}
			}

			if (type == "openContainer") {
				this.openContainerLoad = MathUtil.randomListElement(getOpenContainerTypes())
			}

			// Milk, chem and oink overwrite primaryColor even when it was already set. Chem also
			// picks the iconName that randomiseTank reads.
			if (type == "tank") {
				if (design == null) {
					design = getTankDesignRandomiser().next() as String
				}
				if (design == "milk") {
					primaryColor = getCOLORS_MILK().next() as Int
				}

				if (design == "chem") {
					primaryColor = getCOLORS_CHEM().next() as Int
					iconName = getICONS_CHEM().next() as String
				}

				if (design == "oink") {
					// A 0x46413A body then gets logoColor 0xD77AA2 when a second draw is below
					// 0.7, and randomiseTank applies it to the oink group.
					primaryColor = if (Random2.Default.nextDouble() < 0.5) 0xffffff else 0x46413A
					if (primaryColor == 0x46413A && Random2.Default.nextDouble() < 0.7) {
						logoColor = 0xD77AA2
					}
				}
			}


		}
	}
}
