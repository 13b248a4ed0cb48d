/*
 * Builds the list rows for Item entries. Each row is a horizontal layout with a padded thumbnail
 * on paper background, and a text view that shows the name and the detail on two lines. Rows are
 * reused when the list recycles them, and only the image and text are refreshed for each position.
 */
package com.lanlenix.optihuella

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Fila de la lista: miniatura + nombre y detalle. */
class ItemArrayAdapter(private val activity: StampActivity, private val items: List<Item>, private val dp: Float) : ArrayAdapter<Item>(activity, 0, items) {
    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
        val it = items[pos]
        // A recycled row keeps its children, so index 0 must stay the ImageView and index 1 the
        // TextView, as the casts below expect.
        val row = convertView as? LinearLayout ?: LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding((20 * dp).toInt(), (8 * dp).toInt(), (16 * dp).toInt(), (8 * dp).toInt())
            addView(ImageView(context).apply {
                setBackgroundResource(R.drawable.paper_bg); setPadding((4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt())
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams((72 * dp).toInt(), (56 * dp).toInt()))
            // Width 0 with weight 1 gives the text all the width left after the 72 dp thumbnail.
            addView(TextView(context).apply { setTextColor(activity.getColor(R.color.text)); setPadding((14 * dp).toInt(), 0, 0, 0) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        (row.getChildAt(0) as ImageView).setImageBitmap(Store.loadThumb(context, it, 200))
        (row.getChildAt(1) as TextView).text = "${it.name}\n${it.detail}"
        return row
    }
}
