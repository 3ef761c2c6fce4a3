package com.galrafen.ai.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs what the main looper has queued (layout passes, dialogs, popups). */
internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

internal fun latestAlertDialog(): AlertDialog {
    idleMain()
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/** Row [position] of the list as the adapter binds it, whether or not it is on screen. */
internal fun RecyclerView.row(position: Int): View {
    val adapter = adapter!!
    val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
    adapter.bindViewHolder(holder, position)
    return holder.itemView
}

/** The laid-out row of the character list that shows [name]. */
internal fun MainActivity.characterRow(name: String): View {
    idleMain()
    val list = findViewById<RecyclerView>(R.id.rvCharacters)
    return (0 until list.childCount).map { list.getChildAt(it) }
        .single { it.findViewById<TextView>(R.id.tvName).text.toString() == name }
}

/** Opens a character row's more-menu and picks the item titled [title]. */
internal fun MainActivity.chooseRowAction(name: String, title: String) {
    characterRow(name).findViewById<View>(R.id.btnMore).performClick()
    idleMain()
    val global = WindowManagerGlobal.getInstance()
    val menu = global.viewRootNames.mapNotNull { global.getRootView(it) }
        .flatMap { it.listViews() }.last()
    val position = (0 until menu.childCount)
        .single { (menu.getChildAt(it).textViews().any { v -> v.text.toString() == title }) }
    menu.performItemClick(menu.getChildAt(position), position, menu.adapter.getItemId(position))
    idleMain()
}

/** The activity this one started last, checked to be [type]. */
internal fun MainActivity.startedActivity(type: Class<*>): Intent {
    val intent = shadowOf(this).nextStartedActivity
    check(intent.component!!.className == type.name) { "started ${intent.component}" }
    return intent
}

private fun View.listViews(): List<ListView> = when (this) {
    is ListView -> listOf(this)
    is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).listViews() }
    else -> emptyList()
}

private fun View.textViews(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
    else -> emptyList()
}
