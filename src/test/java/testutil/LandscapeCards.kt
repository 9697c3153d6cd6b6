package testutil

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import items.LandscapeItem
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel
import androidx.core.view.children
import androidx.core.view.descendants
import androidx.lifecycle.ViewModelProvider
import organizer.LandscapeOrganizerViewModel
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelFactory as OrganizerModels

/** The card of [landscapeId], opened with the extras the organizer gives it (item, location). */
fun openLandscapeCard(program: ProgramStart, landscapeId: String, locked: Boolean = false): LandscapeCardActivity {
    val item = LandscapeItem("native", landscapeId).also { it.locked = locked }
    val intent = Intent().setClassName(program.activity, LandscapeCardActivity::class.java.name)
        .putExtra("landscapeId", landscapeId)
        .putExtra("item", item.serialize())
        .putExtra("locationId", YoModel.locationManager.selectedId)
    val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
    program.pump { card.findViewById<View>(R.id.comment_send_button) != null }
    return card
}

/** The texts of the comments the card lists, in list order ("  " before a reply per level). */
fun commentTexts(card: LandscapeCardActivity): List<String> {
    val list = card.findViewById<RecyclerView>(R.id.recycler_view)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 20000)
    return (0 until list.childCount).mapNotNull { i ->
        val row = list.getChildAt(i)
        val text = row.findViewById<TextView>(R.id.comment_text) ?: return@mapNotNull null
        "  ".repeat(row.paddingLeft / row.resources.getDimensionPixelSize(R.dimen.comment_indent).coerceAtLeast(1)) + text.text
    }
}

/** Posts [text] from the card's comment field; a first comment asks for the commenter's [name]. */
fun postComment(program: ProgramStart, card: LandscapeCardActivity, text: String, name: String) {
    card.findViewById<EditText>(R.id.comment_edit_text).setText(text)
    card.findViewById<View>(R.id.comment_send_button).performClick()
    program.pump { ShadowDialog.getLatestDialog()?.isShowing == true }
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    // the dialog takes its OK from its show listener, which runs once the looper turns
    shadowOf(Looper.getMainLooper()).idle()
    findEditText(dialog.window!!.decorView)!!.setText(name)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}

/** Chooses [label] in the actions of the comment at [row] of the list (a long tap shows them). */
fun chooseCommentAction(program: ProgramStart, card: LandscapeCardActivity, row: Int, label: String) {
    val list = card.findViewById<RecyclerView>(R.id.recycler_view)
    commentTexts(card)
    val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.comment_text) != null }
    rows[row].performLongClick()
    program.pump { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.isShowing == true }
    val actions = ShadowDialog.getLatestDialog() as android.app.AlertDialog
    val index = (0 until actions.listView.adapter.count).first { actions.listView.adapter.getItem(it).toString() == label }
    actions.listView.performItemClick(null, index, 0)
}

private fun findEditText(view: View): EditText? {
    if (view is EditText) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) findEditText(view.getChildAt(i))?.let { return it }
    return null
}


/** Whether the card's comment list has come from the server. */
fun commentsLoaded(card: LandscapeCardActivity): Boolean {
    val fragment = card.supportFragmentManager.fragments.filterIsInstance<landscape.card.LandscapeCardFragment>().single()
    val model = androidx.lifecycle.ViewModelProvider(fragment).get(app.comments2.CommentsViewModel::class.java)
    return model.comments.value != null && model.loadState.value == comments.LoadState.DEFAULT
}

/** A landscape file [name].yla (a zipped photo landscape: manifest, photo, mask) among the user's landscapes; its id. */
fun myLandscapeFile(name: String): String {
    val dir = java.io.File(landscape.FileLandscapeRepository.getCategoryPath(1)).also { it.mkdirs() }
    val file = java.io.File(dir, "$name.yla")
    java.util.zip.ZipOutputStream(file.outputStream()).use { zip ->
        zip.putNextEntry(java.util.zip.ZipEntry("landscape.ywlj"))
        zip.write("""{"name":"$name","width":40,"height":30,"wantSky":true,"horizonLevel":15}""".toByteArray())
        for (entry in listOf("photo.jpg", "mask.png")) {
            zip.putNextEntry(java.util.zip.ZipEntry(entry))
            val bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, zip)
        }
    }
    return yo.lib.mp.model.landscape.LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.path)
}

/**
 * Opens the landscape organizer with the main screen's Landscapes button (whose text has a size
 * under native graphics only); its view model once it lists the categories.
 */
fun openOrganizer(program: ProgramStart): LandscapeOrganizerViewModel {
    program.tapGl { it.landscapeButton }
    return organizerModel(program)
}

/** The view model of the organizer over the main screen, once it lists the categories. */
fun organizerModel(program: ProgramStart): LandscapeOrganizerViewModel {
    var model: LandscapeOrganizerViewModel? = null
    program.pump {
        val organizer = program.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as? LandscapeOrganizerFragment
        model = organizer?.takeIf { it.isAdded }?.let { ViewModelProvider(it, OrganizerModels.create())[LandscapeOrganizerViewModel::class.java] }
        model?.getCategories()?.value?.isNotEmpty() == true
    }
    return model!!
}

/** The open organizer's button [id] (an action of a category row), once it shows. */
fun organizerButton(program: ProgramStart, id: Int): View {
    val organizer = program.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment
    var button: View? = null
    program.pump {
        button = (organizer.requireView() as ViewGroup).descendants.firstOrNull { it.id == id && it.isShown && it.isEnabled }
        button != null
    }
    return button!!
}

/** Taps the card of [landscapeId] in the open organizer's row [categoryId], its list scrolled to the card first. */
fun tapOrganizerCard(program: ProgramStart, model: LandscapeOrganizerViewModel, categoryId: String, landscapeId: String) {
    val organizer = program.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment
    // each row's list is tagged with its category's id
    val list = (organizer.requireView() as ViewGroup).descendants.filterIsInstance<RecyclerView>().first { it.tag == categoryId }
    val position = model.getCategories().value!!.single { it.id == categoryId }.landscapes.indexOfFirst { it.landscapeId == landscapeId }
    list.scrollToPosition(position)
    var card: View? = null
    program.pump {
        card = list.findViewHolderForAdapterPosition(position)?.itemView
        card != null
    }
    card!!.performClick()
}

/** The open organizer's row (a category) that shows [text], scrolled to as the user scrolls the list down. */
fun organizerRow(program: ProgramStart, text: String): View {
    val organizer = program.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment
    val rows = organizer.requireView().findViewById<RecyclerView>(R.id.categories_list)
    var row: View? = null
    program.pump {
        row = rows.children.firstOrNull { findText(it, text)?.isShown == true }
        if (row == null) rows.scrollBy(0, rows.height / 2)
        row != null
    }
    return row!!
}

/** The card of [item] as the organizer opens it, with the intent it was started by. */
fun openCardFromOrganizer(program: ProgramStart, model: LandscapeOrganizerViewModel, item: LandscapeItem): Pair<LandscapeCardActivity, Intent> {
    model.handleItemSecondaryClick(item)
    val started = shadowOf(program.activity).nextStartedActivityForResult.intent
    return Robolectric.buildActivity(LandscapeCardActivity::class.java, started).setup().get() to started
}
