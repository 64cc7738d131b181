/*
 * Stand-in for the code-scanner library's view: the surface that shows the camera's preview.
 */
package com.budiyev.android.codescanner

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class CodeScannerView(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs)
