package testutil

import fb.MpFbDisplayObject
import fb.MpFbRegion
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

/**
 * A container node of a season tree: a part of the scene, or a [symbol] that parts build by its
 * name (the tree leaves symbols out of the scene).
 */
fun node(name: String, vararg children: MpFbDisplayObject, symbol: Boolean = false) =
    MpFbDisplayObject(name = name, visible = if (symbol) "true" else null, children = children.toList())

/** An image node of a season tree, in the scene or a [symbol]. */
fun image(name: String, symbol: Boolean = false) = MpFbDisplayObject(name = name, type = "image", x = 0.0, y = 0.0,
    visible = if (symbol) "true" else null, region = MpFbRegion(0f, 0f, 10f, 10f))

/** A season tree of [nodes] over an empty texture, as the season's art would give it. */
fun seasonTree(renderer: MpPixiRenderer, vararg nodes: MpFbDisplayObject): SpriteTree {
    val texture = PixiTexture(renderer.textureManager, 0)
    renderer.textureManager.textures.add(texture)
    return SpriteTree(texture, MpFbDisplayObject(children = nodes.toList()))
}

/**
 * Gives [book] a season tree of [nodes] as its season load does when it ends: the book builds
 * symbols of it, and its parts attach to the tree's root (which needs a scene node besides the
 * symbols).
 */
fun showSeasonTree(book: SpriteTreeSeasonBook, vararg nodes: MpFbDisplayObject) {
    val tree = seasonTree(book.context.renderer, *nodes)
    SpriteTreeSeasonBook::class.java.getDeclaredField("spriteTree").also { it.isAccessible = true }.set(book, tree)
    val root = tree.getRoot()!!
    (book.dob as DisplayObjectContainer).addChild(root)
    book.setContainer(root)
}
