/*
 * Spinner listener that maps the chosen position to a language code. It stores the code as both
 * the selected and the current target language on the activity, then saves the settings.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import android.view.View
import android.widget.AdapterView

class TextRecognitionActivitySetupLanguageSelectionListener internal constructor(internal var languageCodes: List<String>, internal var activity: TextRecognitionActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // A position outside the code list, such as position 3 with three codes, changes nothing.
        if (position < languageCodes.size) {
            activity.selectedTargetLanguage = languageCodes[position]
            activity.targetLanguage = activity.selectedTargetLanguage
            activity.saveRecognizerSettings()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }
}
