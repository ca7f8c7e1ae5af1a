/*
 * Shows a bottom sheet with a given string as selectable text and close and copy actions.
 * newInstance sets the text and copy callback on fields after construction rather than through the
 * fragment arguments Bundle. onCreateView inflates the layout and binds the three views to these
 * fields.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welrotro.release.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class TextBottomSheetDialog : BottomSheetDialogFragment() {
    private var text: String = ""
    private var onCopyClick: (() -> Unit)? = null

    companion object {
        fun newInstance(text: String, onCopyClick: (() -> Unit)?): TextBottomSheetDialog {
            val dialog = TextBottomSheetDialog()
            dialog.text = text
            dialog.onCopyClick = onCopyClick
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.textrecognition_sheet_text, container, false)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val tvClose = view.findViewById<TextView>(R.id.tv_close)
        val tvCopy = view.findViewById<TextView>(R.id.tv_copy)
        
        // The safe calls skip any view whose id the layout lacks instead of throwing.
        tvContent?.text = text
        tvContent?.setTextIsSelectable(true)
        tvClose?.setOnClickListener { dismiss() }
        // The sheet does no copying itself: it runs the caller's callback and then closes, and a
        // null callback just closes it.
        tvCopy?.setOnClickListener { 
            onCopyClick?.invoke()
            dismiss()
        }
        return view
    }
}
