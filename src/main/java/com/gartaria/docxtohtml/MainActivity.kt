package com.gartaria.docxtohtml

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.rmtheis.shared.AdmobAdsActivity
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

class MainActivity : AdmobAdsActivity() {
    private val viewModel: MainActivityViewModel by viewModels()

    /**
     * A cancelled picker returns a null Uri, so nothing is converted.
     */
    private val openDocumentLauncher =
        registerForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri: Uri? ->
            uri?.let { startConversion(it) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Only true triggers the UI update; the false reset posted at the start of each conversion
        // is ignored.
        viewModel.isConversionComplete.observe(this) { isComplete ->
            if (isComplete) {
                onConversionFinished()
            }
        }
    }

    override fun getAdViewResourceId(): Int {
        return R.id.adView
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_options_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_about) {
            startActivityForResult(Intent(this@MainActivity, AboutActivity::class.java), 89)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun openDocxFile(view: View) {
        // Accepts .docx and macro-enabled .docm documents.
        val mimetypes = arrayOf(
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-word.document.macroEnabled.12"
        )

        // Launch the file picker UI. When the user chooses a file, its Uri is passed to
        // startConversion() in the callback.
        openDocumentLauncher.launch(mimetypes)
    }

    private fun startConversion(uri: Uri) {
        // Keeps the percent-encoded path, falling back to an empty string so the later non-null
        // assertions hold.
        viewModel.docxPathname = uri.encodedPath ?: ""
        // A document id may hold the volume and path, so the provider's display name is kept too.
        viewModel.docxFilename = applicationContext.contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

        // Set the path string to the read-only TextView.
        val docxPathnameTextView = findViewById<TextView>(R.id.docxPathTextView)
        docxPathnameTextView.text = getUrlDecodedString(viewModel.docxPathname!!)

        // Hide the button for the HTML until it is available to be opened.
        val openHtmlFileButton = findViewById<Button>(R.id.openHtmlFileButton)
        openHtmlFileButton.visibility = View.INVISIBLE

        // Hide the button for sharing the HTML file until it is available.
        val shareHtmlFileButton = findViewById<Button>(R.id.shareHtmlFileButton)
        shareHtmlFileButton.visibility = View.INVISIBLE

        // Reset the HTML text view between runs.
        val htmlTextView = findViewById<TextView>(R.id.htmlTextView)
        htmlTextView.text = ""

        //Show indeterminate progress bar.
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        // Set status text.
        val statusTextView = findViewById<TextView>(R.id.statusTextView)
        statusTextView.text = "Converting\u2026"

        // The file picker gives a content URI that can't be accessed by the ViewModel;
        // use a filepath instead.
        val pathname = cacheFile(uri)
        viewModel.convertDocument(pathname)
    }

    private fun onConversionFinished() {
        // Hide the progress bar.
        val progressBar = findViewById<View>(R.id.progressBar)
        progressBar.visibility = View.INVISIBLE

        // Set status text.
        val statusTextView = findViewById<TextView>(R.id.statusTextView)
        // Only ZIP_EXCEPTION counts as a failure; an empty error value takes the success branch.
        if (viewModel.errorsEncountered.value == MainActivityViewModel.ZIP_EXCEPTION) {
            statusTextView.text = ""
            val builder = AlertDialog.Builder(this)
            builder.setIcon(R.drawable.outline_error_24)
            builder.setMessage("Docx file is unreadable")
            builder.setPositiveButton(android.R.string.ok, null)
            builder.show()
        } else {
            statusTextView.text = "Conversion finished"

            // Assign a filename by postpending '.html'.
            var htmlFilename = viewModel.docxFilename
                ?: getUrlDecodedString(viewModel.docxPathname!!.split("/").last())
            htmlFilename = Regex("[\\\\/:*?\"<>|]").replace(htmlFilename, "")
            // Only an exact lowercase ".docx" suffix is removed, so "a.docm" becomes
            // "a.docm.html".
            htmlFilename = htmlFilename.removeSuffix(".docx") + ".html"

            // Write HTML to the file.
            val htmlPathname = "${getExternalFilesDir(null)!!.absolutePath}/$htmlFilename"
            val htmlFile = File(htmlPathname)
                .also { html -> html.writeText(viewModel.html.value!!) }

            // Enable navigating to the HTML file via the button.
            val openHtmlFileButton = findViewById<Button>(R.id.openHtmlFileButton)
            openHtmlFileButton.visibility = View.VISIBLE
            // Listeners are reassigned on each run, so both buttons always target the latest file.
            openHtmlFileButton.setOnClickListener { openFile(htmlFile) }

            // Enable sharing the file via the button.
            val shareHtmlFileButton = findViewById<Button>(R.id.shareHtmlFileButton)
            shareHtmlFileButton.visibility = View.VISIBLE
            shareHtmlFileButton.setOnClickListener { shareFile(htmlFile) }

            // Display the location of the file.
            val htmlTextView = findViewById<TextView>(R.id.htmlTextView)
            htmlTextView.text = htmlPathname

            // Save the path of the HTML file.
            viewModel.htmlPathname = htmlPathname
        }
    }

    private fun openFile(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The authority must match a FileProvider declared for this package, and the file must lie
        // under a path it exposes, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file
        )
        intent.setDataAndType(uri, "text/html")
        // Without this grant, the receiving app cannot read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    private fun shareFile(file: File) {
        val fileUri: Uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file
        )

        ShareCompat.IntentBuilder.from(this)
            .setStream(fileUri)
            .setType("text/html")
            .setText(getString(R.string.share_message))
            .startChooser()
    }

    // Get a filepath for the chosen .docx file to pass on to the ViewModel.
    private fun cacheFile(fileUri: Uri): String {
        // The timestamp suffix gives each pick its own cache file.
        val pathname = cacheDir.toString() + "/wordFile_" + System.currentTimeMillis()

        // If the resolver returns no stream, nothing is written but the path is still returned.
        applicationContext.contentResolver.openInputStream(fileUri)?.use { zipFile ->
            // Copies the raw bytes of the stream to the cache path, replacing any existing file.
            Files.copy(
                zipFile,
                Paths.get(pathname),
                StandardCopyOption.REPLACE_EXISTING
            )
        }

        return pathname
    }

    /**
     * URLDecoder also turns '+' into a space, so "a+b%20c" becomes "a b c". The input is returned
     * unchanged if the charset is rejected.
     */
    private fun getUrlDecodedString(urlEncodedString: String): String {
        try {
            return URLDecoder.decode(urlEncodedString, StandardCharsets.UTF_8.name())
        } catch (e: UnsupportedEncodingException) {
            return urlEncodedString
        }
    }
}
