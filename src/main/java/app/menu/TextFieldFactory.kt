/*
 * Builds TextField instances, always as DefaultTextField, with or without an explicit font
 * manager.
 */
package app.menu

import app.bitmap.DefaultTextField

object TextFieldFactory {
    fun create(fontManager: FontManager, fontStyle: FontStyle): TextField {
        return DefaultTextField(fontManager, fontStyle)
    }

    fun create(fontStyle: FontStyle): TextField {
        return DefaultTextField(fontStyle)
    }
}
