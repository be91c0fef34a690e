/*
 * Builds a square ImageView showing the launcher icon, sized in density-independent units, with
 * LinearLayout layout parameters that suit a LinearLayout parent.
 */
package com.cyvevel.iamok

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout

internal object HeaderRowLauncherIcon : (Context) -> ImageView {
                                    override fun invoke(ctx: Context): ImageView {
                                        val iv = ImageView(ctx)
                                        iv.setImageResource(R.mipmap.ic_launcher)
                                        // 40 dp is converted to pixels and truncated. For example,
                                        // a density of 2.75 gives 110 px.
                                        val size = (40 * ctx.resources.displayMetrics.density).toInt()
                                        iv.layoutParams = LinearLayout.LayoutParams(size, size)
                                        return iv
                                    }
                                }
