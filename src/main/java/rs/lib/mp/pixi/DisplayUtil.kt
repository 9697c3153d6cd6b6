/*
 * Static helpers for a tree of display objects: cloning, size measuring, debug dumps, colour
 * transforms, slash-separated name lookup and guarded attach or detach. Most walks recurse through
 * DisplayObjectContainer children, and the bounds and colour walks skip invisible children. Size
 * reads and writes go through Sizeable, so other objects read as 0 and ignore writes, and callers
 * need no type checks.
 */
package rs.lib.mp.pixi

import app.layout2.Control
import rs.lib.mp.gl.display.Box
import log.Log2

object DisplayUtil {
    /**
     * Adds child to parent when add is true, else takes it off; nothing when it already is so.
     */
    fun addOrRemoveChild(parent: DisplayObjectContainer, child: DisplayObject, add: Boolean) {
        if (add && child.parent !== parent) parent.addChild(child)
        else if (!add && child.parent === parent) parent.removeChild(child)
    }

    /**
     * Copies name, position and pivot, plus size for a TextureBitmap, but not scale, rotation,
     * alpha or visibility; the clone shares the source's timeline or texture source. Any other
     * container, whatever its subclass, comes back as a plain DisplayObjectContainer with its
     * children cloned recursively, and any other type fails the check with IllegalStateException.
     */
    fun cloneDisplayObject(dob: DisplayObject): DisplayObject {
        if (dob is MovieClip) {
            val movieClip = MovieClip(dob.timeline)
            movieClip.name = dob.name
            movieClip.x = dob.x
            movieClip.y = dob.y
            movieClip.pivotX = dob.pivotX
            movieClip.pivotY = dob.pivotY
            return movieClip
        }
        if (dob is TextureBitmap) {
            val tb = TextureBitmap(dob.textureSource)
            tb.name = dob.name
            tb.x = dob.x
            tb.y = dob.y
            tb.setSize(dob.width, dob.height)
            tb.pivotX = dob.pivotX
            tb.pivotY = dob.pivotY
            return tb
        }
        check(dob is DisplayObjectContainer) { "DisplayUtil.clone() unexpected dob type" }
        val doc = DisplayObjectContainer()
        doc.name = dob.name
        doc.x = dob.x
        doc.y = dob.y
        doc.pivotX = dob.pivotX
        doc.pivotY = dob.pivotY

        for (child in dob.children) {
            val childClone = cloneDisplayObject(child)
            doc.addChild(checkNotNull(childClone))
        }

        return doc
    }

    /**
     * Raises p to the largest width and largest height found on dob and its visible descendants.
     * Positions are ignored, so the result is the size of the biggest objects, not the union of
     * their rectangles: a 100x50 root holding a visible 80x120 child gives 100x120. The root
     * counts even when it is invisible.
     */
    private fun accumulateBounds(dob: DisplayObject, p: MutablePoint) {
        p.x = p.x.coerceAtLeast(widthOf(dob))
        p.y = p.y.coerceAtLeast(heightOf(dob))
        if (dob !is DisplayObjectContainer) {
            return
        }

        val n = dob.children.size
        var i = 0
        while (i < n) {
            val cob = dob.children[i]
            if (cob.isVisible) {
                accumulateBounds(cob, p)
            }
            i += 1
        }
    }

    /**
     * Builds one line per object, prefixed by pad, then recurses into the children with two more
     * spaces of pad; a scale other than 1 goes on an extra line with the same pad.
     */
    private fun buildDescription(obj: DisplayObject, pad: String, deep: Float): String {
        var pad = pad
        var r: String
        r = ""
        r += pad
        if (!obj.isVisible) {
            r += "[INVISIBLE]"
        }
        var name = obj.name
        if (obj is MovieClip) {
            r += "[MovieClip] "
        }
        // Unnamed objects fall back to their class name.
        if (name == null) name = obj::class.simpleName
        try {
            r += name + ", x=" + obj.x + ", y=" + obj.y
        } catch (e: RuntimeException) {
            Log2.i("$e o.x=${obj.x}, o.y=${obj.y}, name=$name")
        }
        if (obj is TextureBitmap) {
            r += ", width=" + obj.width + ", height=" + obj.height
        } else if (obj is Sizeable) {
            r += ", width=" + obj.width + ", height=" + obj.height
        }
        if (obj.pivotX != 0.0f || obj.pivotY != 0.0f) {
            r += ", pivotX=" + obj.pivotX + ", pivotY=" + obj.pivotY
        }
        // A NaN or zero rotation is left out; a rotation of π/2 prints as an angle of about 90.
        if (!obj.rotation.isNaN() && obj.rotation != 0.0f) {
            // Rotation is held in radians and printed in degrees.
            r += ", angle=" + obj.rotation * 180.0 / Math.PI
        }
        if (!obj.pseudoZ.isNaN()) {
            r += ", pseudoZ=" + obj.pseudoZ
        }
        if (obj is Box) {
            r += ", size: " + obj.width + ", " + obj.height
        }
        if (obj is MovieClip) {
            r += ", currentFrame=" + obj.currentFrame + ", numFrames=" + obj.numFrames
        }
        if (obj.alpha != 1.0f) {
            r += ", alpha=" + obj.alpha
        }
        val scaleX = obj.scaleX
        val scaleY = obj.scaleY
        if (scaleX != 1.0f || scaleY != 1.0f) {
            r += "\n$pad" + "scaleX=" + scaleX + ", scaleY=" + scaleY
        }
        r += "\n"
        if (obj is DisplayObjectContainer) {
            pad += "  "
            for (c in obj.children) {
                r += this.buildDescription(c, pad, deep + 1)
            }
        }
        return r
    }

    @JvmStatic
    fun applyColorTransform(obj: DisplayObject?, rgba: FloatArray?) {
        // A null colour leaves the tree untouched. Only TextureBitmap leaves receive the
        // transform; an invisible child is skipped along with its whole subtree, while the root is
        // handled whatever its visibility.
        if (rgba == null) return
        when (obj) {
            is TextureBitmap -> {
                obj.setColorTransform(rgba)
            }

            is DisplayObjectContainer -> {
                for (i in 0 until obj.children.size) {
                    val child = obj.getChildAt(i)
                    if (!child.isVisible) continue
                    applyColorTransform(child, rgba)
                }
            }

            else -> {}
        }
    }

    /**
     * Follows slash-separated child names one level per call, splitting at the first slash:
     * "a/b/c" looks up "a", then resolves "b/c" under it. A missing name, or a non-container
     * part-way down, yields null, because the next call gets null or a non-container and returns
     * at once.
     */
    fun findByPath(parent: DisplayObject?, path: String): DisplayObject? {
        val container = parent as? DisplayObjectContainer ?: return null
        var name: String
        var nestedPath: String? = null
        val i = path.indexOf("/")
        if (i != -1) {
            name = path.substring(0, i)
            nestedPath = path.substring(i + 1)
        } else {
            name = path
        }
        val child = container.getChildByNameOrNull(name)
        if (nestedPath != null) {
            return findByPath(child, nestedPath)
        }
        return child
    }

    @JvmStatic
    fun getTotalBounds(dob: DisplayObject, outPoint: MutablePoint) {
        outPoint.x = 0f
        outPoint.y = 0f
        accumulateBounds(dob, outPoint)
    }

    /**
     * Throws IllegalStateException when nothing is at path or it is not a TextureBitmap;
     * findImageByPath returns null instead.
     */
    fun getImageAt(parent: DisplayObject, path: String): TextureBitmap {
        return checkNotNull(findImageByPath(parent, path))
    }

    fun findImageByPath(parent: DisplayObject, path: String): TextureBitmap? {
        val d = findByPath(parent, path)
        return d as? TextureBitmap
    }

    fun describe(o: DisplayObject): String {
        return this.buildDescription(o, "", 1f)
    }

    fun heightOf(dob: DisplayObject): Float {
        return if (dob is Sizeable) {
            dob.height
        } else {
            0F
        }
    }

    fun widthOf(dob: DisplayObject): Float {
        return if (dob is Sizeable) dob.width else 0f
    }

    /**
     * Only Control objects have a layout to validate; others are ignored.
     */
    fun validateLayout(dob: DisplayObject) {
        if (dob is Control) {
            (dob as Control).validate()
        }
    }

    /**
     * Walks up the parent chain from node, so a node counts as its own descendant and a null node
     * gives false.
     */
    fun isDescendantOf(container: DisplayObject, node: DisplayObject?): Boolean {
        var n = node
        while (n != null) {
            if (n === container) {
                return true
            }
            n = n.parent
        }
        return false
    }

    @JvmStatic
    fun nestChild(parent: DisplayObjectContainer?, child: DisplayObject?, toCreateChild: Boolean) {
        nestChildAt(parent, child, toCreateChild, -1)
    }

    @JvmStatic
    fun nestChildAt(parent: DisplayObjectContainer?, child: DisplayObject?, toCreateChild: Boolean, index: Int = -1) {
        if (child == null) return
        if (parent == null) {
            Log2.i("UiUtil.nest(), parent is null")
            return
        }

        // Nothing happens when the state already matches: adding a child that has any parent, even
        // another container, is skipped, and so is removing one that has no parent.
        if (toCreateChild == (child.parent != null)) return

        if (toCreateChild) {
            if (index == -1) {
                parent.addChild(child)
            } else {
                parent.addChildAt(child, index)
            }
        } else {
            parent.removeChild(child)
        }
    }

    fun setHeightOf(dob: DisplayObject, value: Float) {
        if (dob is Sizeable) {
            dob.height = value
        }
    }

    /**
     * The position is set even when the object is not Sizeable and so keeps its size.
     */
    fun setBoundsRect(dob: DisplayObject, x: Int, y: Int, width: Int, height: Int) {
        dob.x = x.toFloat()
        dob.y = y.toFloat()
        setSizeOf(dob, width.toFloat(), height.toFloat())
    }

    /**
     * Width and height reach only Sizeable objects; null and other objects are ignored, as in
     * setWidthOf and setHeightOf.
     */
    fun setSizeOf(target: DisplayObject?, width: Float, height: Float) {
        if (target == null) return
        if (target is Sizeable) {
            (target as Sizeable).setSize(width, height)
        }
    }

    fun setWidthOf(dob: DisplayObject, value: Float) {
        if (dob is Sizeable) {
            dob.width = value
        }
    }
}
