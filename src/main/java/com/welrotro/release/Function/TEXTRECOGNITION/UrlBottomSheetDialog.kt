/*
 * Shows a bottom sheet with a URL and close, open and copy actions. newInstance sets the url and
 * copy callback on fields directly. Open parses the url into an ACTION_VIEW intent and starts it,
 * and every action closes the sheet afterward.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.welrotro.release.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class UrlBottomSheetDialog : BottomSheetDialogFragment() {
    private var url: String = ""
    private var onCopyClick: (() -> Unit)? = null

    companion object {
        fun newInstance(url: String, onCopyClick: (() -> Unit)?): UrlBottomSheetDialog {
            val dialog = UrlBottomSheetDialog()
            dialog.url = url
            dialog.onCopyClick = onCopyClick
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.textrecognition_sheet_url, container, false)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val tvClose = view.findViewById<TextView>(R.id.tv_close)
        val tvOpen = view.findViewById<TextView>(R.id.tv_open)
        val tvCopy = view.findViewById<TextView>(R.id.tv_copy)
        
        // Unlike the text sheet, the URL text is not made selectable, so copying goes through the
        // copy button.
        tvContent?.text = url
        tvClose?.setOnClickListener { dismiss() }
        tvOpen?.setOnClickListener {
            // startActivity throws ActivityNotFoundException when no app can handle the intent.
            // The catch turns this into a toast carrying the message, and the sheet is dismissed
            // whether or not the launch succeeded.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "无法打开链接: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            dismiss()
        }
        tvCopy?.setOnClickListener {
            // Copying is left to the caller's callback, and with a null callback the button only
            // closes the sheet.
            onCopyClick?.invoke()
            dismiss()
        }
        return view
    }
}
