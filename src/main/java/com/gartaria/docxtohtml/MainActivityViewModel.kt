/*
 * Converts a docx file to HTML off the main thread and reports the outcome through LiveData.
 * convertDocument resets the completion, HTML and error values on the calling thread, then starts
 * a ConversionTask on the thread pool. The task posts either the HTML or the ZIP_EXCEPTION marker,
 * deletes the input file, and then posts completion. Observers can read html and errorsEncountered
 * once completion turns true, because those values are posted before it.
 */
package com.gartaria.docxtohtml

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.File
import java.io.IOException
import org.zwobble.mammoth.DocumentConverter
import org.zwobble.mammoth.Result

class MainActivityViewModel : ViewModel() {
    private val _isConversionComplete = MutableLiveData<Boolean>()
    val isConversionComplete: LiveData<Boolean> = _isConversionComplete

    private val _html = MutableLiveData<String>()
    val html: LiveData<String> = _html

    private val _errorsEncountered = MutableLiveData<String>()
    val errorsEncountered: LiveData<String> = _errorsEncountered

    var docxPathname: String? = null
    var docxFilename: String? = null
    var htmlPathname: String? = null

    companion object {
        const val ZIP_EXCEPTION: String = "zipException"
    }

    /**
     * Must be called on the main thread because the resets use setValue; clearing the error to an
     * empty string keeps an earlier ZIP_EXCEPTION from carrying over into this run.
     */
    fun convertDocument(pathname: String) {
        // reset completed flag
        _isConversionComplete.value = false

        // reset the HTML
        _html.value = ""

        // reset the error flag
        _errorsEncountered.value = ""

        // start async call
        val task: ConversionTask = ConversionTask()
        task.pathname = pathname
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    @SuppressLint("StaticFieldLeak")
    inner class ConversionTask : AsyncTask<Void, Void, Void>() {
        /**
         * Must be set before the task is executed; doInBackground fails on a null path through the
         * !! operator.
         */
        var pathname: String? = null

        override fun doInBackground(vararg params: Void): Void? {
            val docxFile: File = File(pathname!!)
            val converter: DocumentConverter = DocumentConverter()

            try {
                val result: Result<String> = converter.convertToHtml(docxFile)
                val html: String = result.value // The generated HTML
                _html.postValue(html)

                // Warnings are only logged and never set errorsEncountered, so a conversion with
                // warnings still counts as a success.
                val warnings: MutableSet<String> = result.warnings // Any warnings during conversion
                for (w in warnings) {
                    Log.e("VM", "warning = $w")
                }

            } catch (e: IOException) {
                // On a missing or unreadable file the HTML stays empty; completion is posted below.
                _errorsEncountered.postValue(ZIP_EXCEPTION)
            }

            // The cached copy is only needed for this conversion.
            docxFile.delete()

            // signal activity
            _isConversionComplete.postValue(true)

            return null
        }
    }
}
