/*
 * TextureAtlas names SpriteTree itself, so the two names are interchangeable.
 */
package rs.lib.mp.pixi

typealias TextureAtlas = SpriteTree
