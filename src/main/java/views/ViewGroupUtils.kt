package views

import android.view.View
import android.view.ViewGroup

/** Helpers over a ViewGroup's children. */
object ViewGroupUtils {
    /** The group's children in order, in a new list that the caller may change. */
    @JvmStatic
    fun getChildren(group: ViewGroup): MutableList<View> = MutableList(group.childCount) { group.getChildAt(it) }
}
