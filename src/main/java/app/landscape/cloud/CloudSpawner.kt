/*
 * Attaches shadow effects to the clouds of the host field. pickIdleCloud filters clouds by
 * position, speed and whether they lack a shadow, and spawnIdle puts one shadow on such a cloud.
 * spawnAll schedules staggered spawns on unshadowed clouds through the host's thread controller.
 * spawnCloud needs atlas to be set first; it builds a hidden clip on one frame, wraps it in a
 * CloudShadow and records it in cloud.shadow.
 */
package app.landscape.cloud

import random.MathUtil
import util.RandomIndexPicker
import rs.lib.mp.pixi.MovieClip as ClipSet
import rs.lib.mp.pixi.TextureAtlas
import kotlin.math.abs
import kotlin.random.Random

class CloudSpawner(private val host: CloudField) {
   /**
    * CumulusController sets this once the atlas load finishes, and spawnCloud reads it.
    */
   lateinit var atlas: TextureAtlas

   companion object {
      private val cloudNames = arrayOf("cat_00", "dog_small", "sheep_00", "teddy_drunk", "zyxel")
   }

   fun clear() {

   }

   private fun pickIdleCloud(): Cloud? {
      val h = host.height
      val w = host.width
      val candidates = ArrayList<Cloud>()
      val cc = host.getClouds()
      var i = 0
      val n = cc.size
      while (i < n) {
         val c = cc[i]
         val speed = c.getSpeed()
         val cb = c.image
         val x = c.x
         val y = c.y
         val r = x + cb.width
         // a cloud qualifies while it is well inside the visible area for its speed and direction
         var appearing = if (abs(speed) < 15f) {
            if (speed >= 0f) (x > 0f && r < w) else (x > cb.width && r < w + cb.width)
         } else {
            if (speed >= 0f) (x > -cb.width && r < w / 2f) else (x > w / 2f && r < w + cb.width)
         }
         // Clouds more than a quarter of their height above the field's height range are excluded.
         if (y < -h - cb.height / 4f) {
            appearing = false
         }
         if (appearing && c.shadow == null) {
            candidates.add(c)
         }
         i++
      }
      if (candidates.size == 0) return null

      // Picks uniformly among the candidates.
      return candidates[(Random.nextDouble() * candidates.size).toInt()]
   }

   /**
    * Spawns a shadow with the image at [index] on [cloud] after [millis] milliseconds.
    */
   private fun scheduleSpawn(cloud: Cloud, millis: Long, index: Int) {
      host.threadController.scheduleDelayed({
         spawnCloud(cloud, index)
      }, millis)
   }

   fun spawnCloud(cloud: Cloud, index: Int) {
      // A delayed spawn may arrive after another shadow was attached, and this check keeps it to
      // one shadow per cloud.
      if (cloud.shadow != null) return
      // An index of -1 asks for a random frame.
      val imageIndex = if (index == -1) MathUtil.interpolateInt(0, cloudNames.size - 1) else index
      val images = atlas.requireTextures("amelie")
      val clipSet = ClipSet(images)
      // Stays hidden until the shadow's first fade update makes it visible.
      clipSet.visible = false
      clipSet.gotoAndStop(imageIndex)
      val shadow = CloudShadow(cloud, clipSet)
      cloud.addChild(shadow)
      val cloudBitmap = cloud.image
      val f = shadow.clipSet.timeline[imageIndex]
      // Fits the chosen frame to the cloud bitmap; the CloudShadow ticks replace this scale later.
      shadow.scaleX = cloudBitmap.width / f.region.width
      shadow.scaleY = cloudBitmap.height / f.region.height
      if (Random.nextDouble() < 0.5) {
         shadow.flipX = true
      }
      cloud.shadow = shadow
   }

   fun spawnIdle() {
      var cloud = pickIdleCloud()
      if (cloud == null) {
         val cc = host.getClouds()
         if (cc.size == 0) return
         cloud = cc[0]
         // The fallback is the first cloud, and only if it has no shadow yet.
         if (cloud.shadow != null) return
      }
      spawnCloud(cloud, -1)
   }

   fun spawnAll() {
      val cc = host.getClouds()
      var skip = cc.size
      val randomizer = RandomIndexPicker(cloudNames.size, 3)

      for (i in cc.indices) {
         val cloud = cc[i]
         if (cloud.shadow != null) {
            skip++
            continue
         }
         if (i == skip) return
         // Spawns are staggered by 400 ms per list position, so the cloud at index 2 starts after
         // 800 ms; shadowed clouds still keep their slot in this timing.
         scheduleSpawn(cloud, (i * 400).toLong(), randomizer.next())
      }
   }
}
