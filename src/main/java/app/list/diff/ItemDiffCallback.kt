/*
 * Compares the item lists of two CategoryItem states for DiffUtil. If isExpanded differs between
 * the two states, every pair reports as different. Otherwise, items match when both landscapeId
 * and categoryId agree, and contents match by equals.
 */
package app.list.diff

import androidx.recyclerview.widget.DiffUtil
import items.CategoryItem

class ItemDiffCallback(
   private val oldData: CategoryItem,
   private val newData: CategoryItem
) : DiffUtil.Callback() {
   override fun getNewListSize(): Int = newData.items.size

   override fun getOldListSize(): Int = oldData.items.size

   override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
      if (oldData.isExpanded !== newData.isExpanded) {
         return false
      }
      val oldItem = oldData.items[oldItemPosition]
      val newItem = newData.items[newItemPosition]
      return oldItem == newItem
   }

   override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
      if (oldData.isExpanded !== newData.isExpanded) {
         return false
      }
      val oldItem = oldData.items[oldItemPosition]
      val newItem = newData.items[newItemPosition]
      return if (oldItem.landscapeId == newItem.landscapeId) {
         oldItem.categoryId == newItem.categoryId
      } else {
         false
      }
   }
}
