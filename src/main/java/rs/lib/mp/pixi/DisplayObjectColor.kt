package rs.lib.mp.pixi

/**
 * Gives this object the colour transform ct (see DisplayUtil.applyColorTransform).
 */
fun DisplayObject.applyColorTransform(ct: FloatArray) = DisplayUtil.applyColorTransform(this, ct)
