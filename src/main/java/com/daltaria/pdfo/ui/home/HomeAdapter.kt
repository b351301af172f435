/*
 * Shows a mixed list of PDF rows and native ad rows in a RecyclerView. ListAdapter diffs each
 * submitted list through the items' own comparison methods. getItemViewType picks a view type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills a holder only when
 * the item and holder kinds agree. PDF rows send taps and swipe-action buttons to the constructor
 * callbacks as adapter positions, so the caller looks up the item. Ad rows register their asset
 * views once per holder and fill them for each ad.
 */
package com.daltaria.pdfo.ui.home

import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.daltaria.pdfo.R
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.util.DateUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import java.io.File

class HomeAdapter(
    private val onItemDeleteAction: (Int) -> Unit,
    private val onItemClickAction: (Int) -> Unit,
    private val onEditFileNameAction: (Int) -> Unit,
    private val onShareFileAction: (Int) -> Unit,
    private val onCompressOptionAction: (Int) -> Unit
) : ListAdapter<HomeItem, RecyclerView.ViewHolder>(ITEM_CALLBACK) {

    companion object {
        private val ITEM_CALLBACK = object : DiffUtil.ItemCallback<HomeItem>() {
            // DiffUtil passes the old item first, but the check runs on the new item, so the new
            // item's class decides the result.
            override fun areItemsTheSame(oldItem: HomeItem, newItem: HomeItem): Boolean =
                newItem.areItemsTheSame(oldItem)

            override fun areContentsTheSame(oldItem: HomeItem, newItem: HomeItem): Boolean =
                newItem.areContentsTheSame(oldItem)
        }

        /**
         * onCreateViewHolder only tests for PDF_VIEW_TYPE; any other value, ADS_VIEW_TYPE
         * included, gets an ad holder.
         */
        private const val PDF_VIEW_TYPE = 1
        private const val ADS_VIEW_TYPE = 2
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            PDF_VIEW_TYPE -> {
                PdfViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.pdf_item, parent, false),
                    onItemDeleteAction,
                    onItemClickAction,
                    onEditFileNameAction,
                    onShareFileAction,
                    onCompressOptionAction
                )
            }

            else -> {
                // The asset views in this layout are wired to the ad view in AdViewHolder's init,
                // not here.
                val adView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.ad_unified, parent, false)
                AdViewHolder(adView)
            }
        }


    /**
     * Each kind of holder is bound only to its own kind of item. An item that is neither PdfItem
     * nor AdsItem falls into the empty branch, so a recycled holder keeps its earlier content.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is PdfItem -> {
                if (holder is PdfViewHolder) {
                    holder.bind(item.pdf)
                }
            }

            is AdsItem -> {
                if (holder is AdViewHolder) {
                    holder.bind(item.nativeAd)
                }
            }

            else -> {
            }
        }
    }

    /**
     * Every item that is not a PdfItem maps to the ad type, including any other HomeItem subclass.
     * Such a subclass then gets an ad holder that onBindViewHolder never binds.
     */
    override fun getItemViewType(position: Int): Int =
        when (getItem(position)) {
            is PdfItem -> PDF_VIEW_TYPE
            else -> ADS_VIEW_TYPE
        }


    /**
     * The callbacks get adapterPosition, not the Pdf. The position is read when the click happens,
     * so it reflects where the holder sits in the list at that moment.
     */
    class PdfViewHolder(
        itemView: View,
        private val onItemDeleteAction: (Int) -> Unit,
        private val onItemClickAction: (Int) -> Unit,
        private val onEditFileNameAction: (Int) -> Unit,
        private val onShareFileAction: (Int) -> Unit,
        private val onCompressOptionAction: (Int) -> Unit
    ) :
        RecyclerView.ViewHolder(itemView) {

        private val fileNameTextView = itemView.findViewById<TextView>(R.id.file_name_text_view)
        private val timeTextView = itemView.findViewById<TextView>(R.id.time_text_view)
        private val pathTextView = itemView.findViewById<TextView>(R.id.path_text_view)
        private val sizeTextView = itemView.findViewById<TextView>(R.id.size_text_view)
        private val thumbnailImageView = itemView.findViewById<ImageView>(R.id.img)
        private val swipeLayout = itemView.findViewById<SwipeRevealLayout>(R.id.swipe_layout)
        private val pageCountTextView = itemView.findViewById<TextView>(R.id.page_count_text_view)

        /**
         * The listeners are attached once per holder, so repeated bind calls on a recycled holder
         * don't stack them.
         */
        init {
            // While the swipe actions are revealed, a tap only closes them. A second tap is needed
            // to open the item.
            itemView.findViewById<View>(R.id.layout_content).setOnClickListener {
                if (swipeLayout.isOpened) {
                    swipeLayout.close(true)
                } else {
                    onItemClickAction(adapterPosition)
                }
            }
            // Returning true consumes the long press, so the click listener above does not also
            // fire.
            itemView.findViewById<View>(R.id.layout_content).setOnLongClickListener {
                swipeLayout.open(true)
                true
            }
            itemView.findViewById<View>(R.id.delete_button).setOnClickListener {
                onItemDeleteAction(adapterPosition)
            }
            itemView.findViewById<View>(R.id.edit_button).setOnClickListener {
                onEditFileNameAction(adapterPosition)
            }

            itemView.findViewById<View>(R.id.share_button).setOnClickListener {
                onShareFileAction(adapterPosition)
            }

            itemView.findViewById<View>(R.id.compress_button).setOnClickListener {
                onCompressOptionAction(adapterPosition)
            }
        }

        /**
         * The size text comes from the file on disk each time the row binds. If the file is
         * missing, the size shows empty, while the other fields still come from the Pdf record.
         */
        fun bind(pdf: Pdf) {
            val pdfFileSize = File(pdf.filePath).let { file ->
                if (file.exists()) {
                    // formatFileSize renders the byte count with units suited to the context's
                    // locale.
                    Formatter.formatFileSize(itemView.context, file.length())
                } else {
                    ""
                }
            }
            loadThumbnail(pdf.thumbnailUri)
            fileNameTextView.text = pdf.name
            sizeTextView.text = pdfFileSize
            // The pattern gives a two-digit day, an abbreviated month name and a four-digit year.
            timeTextView.text = DateUtil.longToString(pdf.createTimeMillis, "dd MMM, yyyy")
            pageCountTextView.text = "${pdf.pageCount} pages"
            pathTextView.text = pdf.filePath
            // Holders are reused, and a row swiped open before recycling would otherwise show a
            // new file with its actions revealed.
            swipeLayout.close(true)
        }

        /**
         * The request is tied to the item view's context. Glide loads the URI as a bitmap,
         * center-crops it and fades it in over 200 ms. Loading into a reused ImageView replaces
         * that view's earlier request.
         */
        private fun loadThumbnail(thumbnailUri: String) {
            Glide.with(itemView.context)
                .asBitmap()
                .load(thumbnailUri)
                .transition(BitmapTransitionOptions.withCrossFade(200))
                .centerCrop()
                .into(thumbnailImageView)
        }


    }

    /**
     * Holds one native ad view whose asset subviews are registered with the ad SDK once. bind then
     * only sets their contents.
     */
    class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var adView: UnifiedNativeAdView = itemView.findViewById(R.id.ad_view)

        init {
            with(adView) {
                // The layout must hold a MediaView under this id, or the cast throws when the
                // holder is created.
                mediaView = findViewById<View>(R.id.ad_media) as MediaView
                headlineView = findViewById(R.id.ad_headline)
                bodyView = findViewById(R.id.ad_body)

                callToActionView = findViewById(R.id.ad_call_to_action)
                iconView = findViewById(R.id.ad_icon)
                priceView = findViewById(R.id.ad_price)
                starRatingView = findViewById(R.id.ad_stars)
                storeView = findViewById(R.id.ad_store)

                advertiserView = findViewById(R.id.ad_advertiser)
            }
        }

        /**
         * The required assets are cast to the widget types the layout is assumed to use. Optional
         * assets are made INVISIBLE rather than GONE, so their space stays reserved and the row
         * keeps its shape across ads.
         */
        fun bind(nativeAd: UnifiedNativeAd) {

            // Some assets are guaranteed to be in every UnifiedNativeAd.
            (adView.headlineView as TextView).text = nativeAd.headline
            (adView.bodyView as TextView).text = nativeAd.body
            (adView.callToActionView as Button).text = nativeAd.callToAction

            // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
            // check before trying to display them.
            val icon = nativeAd.icon

            if (icon == null) {
                adView.iconView.visibility = View.INVISIBLE
            } else {
                (adView.iconView as ImageView).setImageDrawable(icon.drawable)
                adView.iconView.visibility = View.VISIBLE
            }

            // Unlike the icon branch, the view is made visible before its text is set. Both orders
            // end with the same visible state.
            if (nativeAd.price == null) {
                adView.priceView.visibility = View.INVISIBLE
            } else {
                adView.priceView.visibility = View.VISIBLE
                (adView.priceView as TextView).text = nativeAd.price
            }

            if (nativeAd.store == null) {
                adView.storeView.visibility = View.INVISIBLE
            } else {
                adView.storeView.visibility = View.VISIBLE
                (adView.storeView as TextView).text = nativeAd.store
            }

            if (nativeAd.starRating == null) {
                adView.starRatingView.visibility = View.INVISIBLE
            } else {
                (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
                adView.starRatingView.visibility = View.VISIBLE
            }

            if (nativeAd.advertiser == null) {
                adView.advertiserView.visibility = View.INVISIBLE
            } else {
                (adView.advertiserView as TextView).text = nativeAd.advertiser
                adView.advertiserView.visibility = View.VISIBLE
            }

            // Assign native ad object to the native view.
            adView.setNativeAd(nativeAd)
        }
    }


}
