package com.lanlenix.optihuella

import android.widget.LinearLayout

internal class RowParamsFactory(private val dp: Float) : (Float) -> LinearLayout.LayoutParams {

    /**
     * Width 0 with the weight shares space; dp 2 gives 96 px height.
     */
    override fun invoke(weight: Float) = LinearLayout.LayoutParams(0, px(48), weight).apply { marginEnd = px(6) }

    private fun px(v: Int) = (v * dp).toInt()

}
