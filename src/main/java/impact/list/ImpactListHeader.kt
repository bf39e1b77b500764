/*
 * Fills the header of an impact list screen. Child views are looked up once at construction, and
 * then bindData sets the texts, the toolbar title and the list image. BitmapLoadTask fetches the
 * image in the background: it opens the URL, decodes a bitmap and hands it to the image view,
 * passing null on any failure. Tapping the disclosure text opens a QuotesDisclosureDialog, and
 * setBackClickListener puts one listener on both the back button and the toolbar's navigation
 * view.
 */
package impact.list

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.ui.TwsToolbar
import java.io.InputStream
import java.net.URL

class ImpactListHeader(titleView: View) {
    val backButton: ImageView
    val listImage: ImageView
    val sourceText: TextView
    val nameText: TextView
    val descriptionText: TextView
    val disclosureText: TextView
    val toolbar: TwsToolbar

    init {
        val sourceContainer = titleView.findViewById<View>(R.id.source)
        backButton = sourceContainer.findViewById(R.id.back_navigation)
        // Auto-mirroring flips the back arrow in right-to-left layouts.
        backButton.drawable.setAutoMirrored(true)
        listImage = sourceContainer.findViewById(R.id.list_image)
        sourceText = sourceContainer.findViewById(R.id.list_source)
        nameText = sourceContainer.findViewById(R.id.list_name)
        descriptionText = sourceContainer.findViewById(R.id.list_description)
        disclosureText = sourceContainer.findViewById(R.id.disclosure)
        toolbar = titleView.findViewById(R.id.target)
    }

    fun bindData(dataModel: ImpactListDataModel) {
        sourceText.text = dataModel.source
        nameText.text = dataModel.name
        descriptionText.text = dataModel.description
        disclosureText.visibility = View.VISIBLE
        disclosureText.setOnClickListener { view: View ->
            showDisclosure(
                this,
                view
            )
        }
        // Each bindData call starts a fresh download, and a null result clears the image view.
        BitmapLoadTask({ bitmap: Bitmap? ->
            listImage.setImageBitmap(bitmap)
            Unit
        }
        ).execute(dataModel.image)
        toolbar.setTitleText(dataModel.name)
    }

    fun setBackClickListener(listener: View.OnClickListener?) {
        backButton.setOnClickListener(listener)
        val navigationView = toolbar.navigationView
        navigationView?.setOnClickListener(listener)
    }

    private fun showDisclosure(linksHolder: ImpactListHeader, view: View) {
        val context = linksHolder.disclosureText.context
        val dialog = QuotesDisclosureDialog(context)
        dialog.show()
    }

    class BitmapLoadTask(private var onImageLoaded: Function1<Bitmap?, Unit>) :
        AsyncTask<String?, Void?, Bitmap?>() {
        protected override fun doInBackground(vararg params: String?): Bitmap? {
            val url = params[0]
            return try {
                val `in`: InputStream = URL(url).openStream()
                // use closes the stream even if decoding throws, and decodeStream gives null for
                // data it cannot decode.
                `in`.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        protected override fun onPostExecute(result: Bitmap?) {
            onImageLoaded.invoke(result)
        }
    }
}
