/*
 * Turns an fb display object description (dobTree) and one shared texture into display objects. On
 * construction, the tree below the root is walked once. Each node whose visible value reads true
 * is indexed by name. Key lookups then build either a single node (createDisplayObject) or a node
 * with its children (buildTree). Every image, movie clip frame and region is a RegionImage cut
 * from the same texture, which dispose disposes while clearing the index. The ChildOrder companion
 * places later-built children at their fb position among a parent's existing children.
 */
package rs.lib.mp.pixi

import fb.MpFbDisplayObject
import fb.MpFbDisplayObjectHolder
import fb.MpFbRegion
import app.bridge.ErrorReporter
import log.Log2

class SpriteTree(private var texture: PixiTexture, private val dobTree: MpFbDisplayObject) {
    /**
     * Cached by getRoot: built on the first call and cleared by dispose.
     */
    private var root: DisplayObjectContainer? = null
    /**
     * Set by dispose, and only read to add context to the missing-key report in getDisplayObject.
     */
    private var disposed = false
    private var scale = 1.0f
    /**
     * Maps name to node for nodes whose visible is true. Duplicate names overwrite. Children are
     * registered before their parent, and siblings in order, so a parent beats a same-named
     * descendant and the last of same-named siblings wins.
     */
    private var myDobsByName = HashMap<String, MpFbDisplayObject>()

    init {
        // The root itself is never registered, only its descendants.
        val n = dobTree.childCount
        for (i in 0 until n) {
            val child = checkNotNull(dobTree.getChild(i))
            registerDobs(child)
        }
    }

    private fun buildImage(fbDob: MpFbDisplayObject): TextureBitmap {
        // An image needs a region; a missing one throws IllegalArgumentException. Missing x or y
        // below throws IllegalStateException from checkNotNull.
        val region = fbDob.region ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        var texture = this.createTexture(region)
        var dob = TextureBitmap(texture)
        dob.name = null
        if (fbDob.name != null) {
            dob.name = fbDob.name
        }
        var x = fbDob.x
        var y = fbDob.y
        dob.x = checkNotNull(x).toFloat()
        dob.y = checkNotNull(y).toFloat()
        // Pivot and alpha are optional: null or NaN leaves the TextureBitmap default in place.
        // Images get no rotation.
        var pivotX = fbDob.pivotX
        if (pivotX != null) {
            var value = pivotX.toFloat()
            if (!value.isNaN()) {
                dob.pivotX = value
            }
        }
        var pivotY = fbDob.pivotY
        if (pivotY != null) {
            var value = pivotY.toFloat()
            if (!value.isNaN()) {
                dob.pivotY = value
            }
        }
        var alpha = fbDob.alpha
        if (alpha != null) {
            var value = alpha.toFloat()
            if (!value.isNaN()) {
                dob.alpha = value
            }
        }
        return dob
    }

    private fun buildMovieClip(fbDob: MpFbDisplayObject) : MovieClip {
        // buildTexturesForNode returns null only for a null node, so with this non-null argument
        // it always yields frames. x and y are required, as for images.
        var textures = requireNotNull(buildTexturesForNode(fbDob))
        var dob = MovieClip(textures.toTypedArray())
        dob.name = fbDob.name
        var x = checkNotNull(fbDob.x)
        var y = checkNotNull(fbDob.y)
        dob.x = x.toFloat()
        dob.y = y.toFloat()
        // Pivot and alpha are handled as in buildImage; rotation is not applied.
        var pivotX = fbDob.pivotX
        if (pivotX != null) {
            var value = pivotX.toFloat()
            if (!value.isNaN()) {
                dob.pivotX = value
            }
        }
        var pivotY = fbDob.pivotY
        if (pivotY != null) {
            var value = pivotY.toFloat()
            if (!value.isNaN()) {
                dob.pivotY = value
            }
        }
        var alpha = fbDob.alpha
        if (alpha != null) {
            var value = alpha.toFloat()
            if (!value.isNaN()) {
                dob.alpha = value
            }
        }
        return dob
    }

    /**
     * Gives one RegionImage per entry of the region list, in order. When that list is empty, it
     * gives one from the single region, which must then exist. For example, regionCount 3 yields 3
     * frames, and regionCount 0 with region set yields 1, so a non-null result is never empty.
     */
    private fun buildTexturesForNode(fbDob: MpFbDisplayObject?) : ArrayList<RegionImage>? {
        if (fbDob == null) {
            Log2.warn("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        var result = ArrayList<RegionImage>()
        var n = fbDob.regionCount
        if (n != 0) {
            for (i in 0 until n) {
                var region = fbDob.getRegion(i)
                var x = region.x.toFloat()
                var y = region.y.toFloat()
                var w = region.width.toFloat()
                var h = region.height.toFloat()
                result.add(RegionImage(texture, Rect2(x, y, w, h)))
            }
        } else {
            var region = checkNotNull(fbDob.region)
            var x = region.x.toFloat()
            var y = region.y.toFloat()
            var w = region.width.toFloat()
            var h = region.height.toFloat()
            result.add(RegionImage(texture, Rect2(x, y, w, h)))
        }
        return result
    }

    /**
     * Cuts a RegionImage out of the shared texture from the region's x, y, width and height
     * converted to floats.
     */
    private fun createTexture(region: MpFbRegion): RegionImage {
        var x = region.x.toFloat()
        var y = region.y.toFloat()
        var w = region.width.toFloat()
        var h = region.height.toFloat()
        return RegionImage(texture, Rect2(x, y, w, h))
    }

    // Registers every flagged node of the tree by its name, children first
    private fun registerDobs(fbDob: MpFbDisplayObject) {
        val dobsByName = myDobsByName
        val n = fbDob.childCount
        for (i in 0 until n) {
            registerDobs(fbDob.getChild(i))
        }
        // Only a visible value whose toBoolean() is true marks the node for the index; null counts
        // as false. A marked node must have a name, or checkNotNull throws during construction.
        val visible = fbDob.visible?.toBoolean() ?: false
        if (visible) dobsByName[checkNotNull(fbDob.name)] = fbDob
    }

    /**
     * Only a node that comes out as a DisplayObjectContainer gets children, added recursively in
     * fb order; images and movie clips never do.
     */
    fun buildTree(fbDob: MpFbDisplayObject): DisplayObject {
        var dob = this.createDisplayObject(fbDob)
        if (!(dob is DisplayObjectContainer)) return dob
        if (fbDob.childCount > 0) {
            var n = fbDob.childCount
            for (i in 0 until n) {
                var childData = fbDob.getChild(i)
                // Only children with no visible value are built into the parent. Children carrying
                // any visible value, including every indexed one, are left out and are reached
                // through key lookups instead.
                if (childData.visible == null) {
                    var child = buildTree(childData)
                    dob.addChild(child)
                }
            }
        }
        return dob
    }

    /**
     * Throws IllegalStateException on a missing key, after getDisplayObject has already reported
     * it.
     */
    fun requireDisplayObject(key: String) : DisplayObject {
        return checkNotNull(getDisplayObject(key))
    }

    /**
     * Builds the full subtree of the indexed node, so each call returns a new object tree. A
     * missing key, which includes every key after dispose, is sent to ErrorReporter.Debug with the
     * key and the disposed flag, and then yields null.
     */
    fun getDisplayObject(key: String): DisplayObject? {
        val dobsByName = myDobsByName
        var d = dobsByName[key]
        if (d == null) {
            var p = ErrorReporter.Debug
            p.addParam("key", key)
            p.logFlag("SpriteTree.isDisposed", disposed)
            p.report(IllegalStateException("SpriteTree, dob not found"))
            return null
        }
        var tree = buildTree(d)
        return tree
    }

    /**
     * Builds only the named node, without children, and attaches its fb node in an
     * MpFbDisplayObjectHolder so the result can act as parent for addChildByKey,
     * addChildWithDataByKey and insertChild. A null or unknown name returns null, since every
     * index key went in through checkNotNull.
     */
    fun createWithData(name: String?): DisplayObject? {
        val fbDob = this.findDob(name) ?: return null
        val objectForKey = createDisplayObject(fbDob)
        objectForKey.data = MpFbDisplayObjectHolder(fbDob)
        return objectForKey
    }

    /**
     * "image" and "movieClip" go to their builders; any other type, or null, makes a
     * DisplayObjectContainer. Children are never added here.
     */
    fun createDisplayObject(fbDob: MpFbDisplayObject): DisplayObject {
        if (fbDob.type != null) {
            val type = fbDob.type
            if ("image" == type) {
                return buildImage(fbDob)
            }
            if ("movieClip" == type) {
                return buildMovieClip(fbDob)
            }
        }

        val dob = DisplayObjectContainer()
        dob.name = null
        if (fbDob.name != null) dob.name = fbDob.name
        var x = fbDob.x
        // A container's position is optional, but once x is present y must be too, or checkNotNull
        // throws.
        if (x != null) {
            dob.x = x.toFloat()
            var y = checkNotNull(fbDob.y)
            dob.y = y.toFloat()
        }
        var pivotX = fbDob.pivotX
        if (pivotX != null) {
            var value = pivotX.toFloat()
            if (!value.isNaN()) {
                dob.pivotX = value
            }
        }
        var pivotY = fbDob.pivotY
        if (pivotY != null) {
            var value = pivotY.toFloat()
            if (!value.isNaN()) {
                dob.pivotY = value
            }
        }
        // Rotation is applied only to containers.
        var rotation = fbDob.rotation
        if (rotation != null) {
            var value = rotation.toFloat()
            if (!value.isNaN()) {
                dob.rotation = value
            }
        }
        var alpha = fbDob.alpha
        if (alpha != null) {
            var value = alpha.toFloat()
            if (!value.isNaN()) {
                dob.alpha = value
            }
        }
        return dob
    }

    /**
     * Works like getDisplayObject, but stays silent on a missing key and builds only the node
     * itself, without children.
     */
    fun tryGetDisplayObject(key: String): DisplayObject? {
        val dobsByName = myDobsByName
        val dob = dobsByName[key]
        if (dob == null) return dob
        return createDisplayObject(dob)
    }

    /**
     * The (first) region of the node with the key, or null when there is no such node.
     */
    fun getRegion(key: String): RegionImage? = getTextures(key)?.firstOrNull()

    /**
     * The key missing from the index is the only way to get null here, and it throws
     * IllegalStateException naming the key.
     */
    fun requireRegion(key: String): RegionImage = checkNotNull(getRegion(key)) { "region not found, key=$key" }

    /** A bitmap of the region with the key; fails when there is no such region. */
    fun createBitmap(key: String): TextureBitmap = TextureBitmap(requireRegion(key))

    /**
     * Throws IllegalStateException when getTextures returns null.
     */
    fun requireTextures(key: String) : Array<RegionImage> {
        return checkNotNull(getTextures(key))
    }

    /**
     * A missing key logs a warning and returns null; otherwise the node's frames come back as an
     * array.
     */
    fun getTextures(key: String): Array<RegionImage>? {
        val fbDob = myDobsByName[key]
        if (fbDob == null) {
            Log2.warn("SpriteTree.buildTexturesForKey(), node not found, key=" + key)
            return null
        }
        return buildTexturesForNode(fbDob)?.toTypedArray()
    }

    /**
     * After this every key lookup misses, and the shared texture behind all RegionImages built so
     * far is disposed.
     */
    fun dispose() {
        disposed = true
        myDobsByName.clear()
        root = null
        texture.dispose()
    }

    fun findDob(name: String?): MpFbDisplayObject? {
        return myDobsByName[name]
    }

    /**
     * The key is resolved through the parent's attached holder, not this tree's index. The full
     * subtree is then placed by ChildOrder. A parent without an MpFbDisplayObjectHolder throws
     * IllegalArgumentException, and a key the holder cannot resolve returns null.
     */
    fun addChildByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val data = parent.data
        if (data !is MpFbDisplayObjectHolder) throw IllegalArgumentException("parent doesn't have fbDob")
        val fbDob = data.getDisplayObject(key) ?: return null
        val displayObject = buildTree(fbDob)
        ChildOrder.insertChild(parent, displayObject)
        return displayObject
    }

    /**
     * Works like addChildByKey but builds only the node and attaches its own holder, so its
     * children can be added later by key.
     */
    fun addChildWithDataByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val data = parent.data
        if (data !is MpFbDisplayObjectHolder) throw IllegalArgumentException("parent doesn't have fbDob")
        val fbDob = data.getDisplayObject(key) ?: return null
        val displayObject = createDisplayObject(fbDob)
        displayObject.data = MpFbDisplayObjectHolder(fbDob)
        ChildOrder.insertChild(parent, displayObject)
        return displayObject
    }

    /**
     * Builds and caches the whole tree from the root once. The cast holds only when the root's
     * type is neither "image" nor "movieClip".
     */
    fun getRoot(): DisplayObjectContainer? {
        if (root == null) {
            root = buildTree(dobTree) as DisplayObjectContainer
        }
        return root
    }

    // Inserts children at the position their node has in the fb tree
    companion object ChildOrder {
        /**
         * Walks the fb children in order alongside the parent's current children to find the slot
         * for child by name. Existing children may be of any display object type.
         */
        private fun insertChildInOrder(parent: DisplayObjectContainer, fbDob: MpFbDisplayObject, child: DisplayObject) {
            // i indexes the fb children and never moves back across the outer loop, so each search
            // resumes at the fb child that matched the previous existing child.
            val n = fbDob.childCount
            var i = 0
            val childrenCount = parent.children.size
            var childIndex = -1
            // Example: fb children a, b, c; parent holds a, c; inserting b. At j=0, item a matches
            // existing a and the inner loop breaks. At j=1, item a matches neither, so i becomes
            // 1. Item b then equals the new child's name, so childIndex=1 and b lands between a
            // and c.
            for (j in 0 until childrenCount) {
                val existingChild = parent.getChildAt(j)
                while (i < n) {
                    val item = fbDob.getChild(i)
                    if (item.name == existingChild.name) break
                    if (item.name == child.name) {
                        childIndex = j
                        break
                    }
                    i++
                }
                if (childIndex != -1) break
            }
            // If the new child's name is not met before the parent's last child is matched, or the
            // parent has no children, childIndex is still -1 here.
            parent.addChildAt(child, childIndex)
        }

        public fun insertChild(parent: DisplayObjectContainer, newChild: DisplayObject) {
            val data = parent.data
            if (data !is MpFbDisplayObjectHolder) throw IllegalArgumentException("parent doesn't have fbDob")
            // The order comes from the parent's own fb node, held in its data.
            insertChildInOrder(parent, data.dobTree, newChild)
        }
    }
}
