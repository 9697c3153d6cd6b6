package rs.lib.mp.pixi

/**
 * A texture atlas is a sprite tree, so its load task is the sprite tree's disk load task.
 */
typealias TextureAtlasLoadTask = SpriteTreeDiskLoadTask
