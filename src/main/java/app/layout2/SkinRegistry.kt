/*
 * Maps control classes, and optionally control names, to skin appliers, and runs the matching
 * applier on a control. Handlers are keyed by the class's simple name, so a lookup uses the exact
 * runtime class, and a subclass finds no entry registered for its parent. Within an entry, a
 * handler registered under the control's name wins over the class default.
 */
package app.layout2

import app.menu.FontStyle
import kotlin.reflect.KClass

abstract class SkinRegistry {
    abstract class SkinInitializer {
        abstract fun apply(control: Control)
    }

    private class HandlerEntry {
        var handler: SkinInitializer? = null
        var handlerMap: HashMap<String, SkinInitializer>? = null
    }

    private val handlers = HashMap<String, HandlerEntry>()
    lateinit var smallFontStyle: FontStyle
    lateinit var mediumFontStyle: FontStyle
    /**
     * Reading any of these before it is assigned throws UninitializedPropertyAccessException;
     * DefaultSkin sets only the small and medium styles.
     */
    lateinit var timeFontStyle: FontStyle
    lateinit var ampmFontStyle: FontStyle
    lateinit var smallTimeFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle
    fun registerHandler(handler: SkinInitializer, handlerClass: KClass<*>, handlerId: String? = null) {
        // checkNotNull throws for classes with no simple name, such as anonymous ones. Registering
        // again for the same class and id replaces the earlier handler.
        val className = checkNotNull(handlerClass.simpleName)
        var entry = this.handlers[className]
        if (entry == null) {
            entry = HandlerEntry()
            this.handlers[className] = entry
        }
        if (handlerId != null) {
            var handlerMap = entry.handlerMap
            if (handlerMap == null) {
                handlerMap = HashMap()
                entry.handlerMap = handlerMap
            }
            handlerMap[handlerId] = handler
        } else {
            entry.handler = handler
        }
    }

    fun clearHandlers() {
        handlers.clear()
        this.initSkin()
    }

    fun applySkin(control: Control) {
        val kClass = control::class
        val handlerEntry = handlers[kClass.simpleName]
        var handler: SkinInitializer? = null
        if (handlerEntry != null) {
            val name = control.name
            if (name != null) {
                val handlerMap = handlerEntry.handlerMap
                if (handlerMap != null) {
                    handler = handlerMap[name]
                }
            }
            if (handler == null) {
                handler = handlerEntry.handler
            }
        }
        handler?.apply(control)
    }

    protected abstract fun initSkin()
}
