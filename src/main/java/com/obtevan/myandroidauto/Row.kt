/*
 * Binds JSON-backed items into list views: Row holds the texts, art and fallback icon a row shows
 * together with the JSONObject it stands for, and RowAdapter fills an item_row view from each Row,
 * reusing a recycled view when one is offered.
 */
package com.obtevan.myandroidauto

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import org.json.JSONObject

/** One row of a list: its texts, its art (a URL, or null) with the icon shown without it, and
 *  the item it stands for. */
class Row(val title: String, val subtitle: String, val art: String?, @DrawableRes val icon: Int, val data: JSONObject)

/** Shows [rows] on item_row; a browsable row gets the "more" mark. */
class RowAdapter(val rows: List<Row>) : BaseAdapter() {
    override fun getCount() = rows.size
    override fun getItem(position: Int) = rows[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view keeps its old values, so every field, visibility included, is set again
        // on each call.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
        val row = rows[position]
        view.findViewById<TextView>(R.id.rowTitle).text = row.title
        view.findViewById<TextView>(R.id.rowSubtitle).apply {
            text = row.subtitle
            visibility = if (row.subtitle.isEmpty()) View.GONE else View.VISIBLE
        }
        ArtLoader.load(view.findViewById<ImageView>(R.id.rowIcon), row.art, row.icon)
        // A missing browsable key counts as false, so the mark is hidden.
        view.findViewById<View>(R.id.rowMore).visibility = if (row.data.optBoolean("browsable")) View.VISIBLE else View.GONE
        return view
    }
}
