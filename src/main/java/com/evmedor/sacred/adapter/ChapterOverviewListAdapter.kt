/*
 * Shows a list of chapter overview entries in a RecyclerView, each row with a title, a trimmed
 * description, a reformatted creation time and up to five thumbnail slots. onCreateViewHolder
 * inflates either an entry row or a progress row by view type, and onBindViewHolder passes entry
 * rows to setData. setData fills the text, starts one asynchronous Coil request per shown
 * thumbnail and sets the visibility of every slot. When the last entry is bound inside a
 * ChapterOverviewFragment, it asks that fragment to load more, and updateList swaps in a new list
 * and redraws. Row taps and thumbnail taps go back to the owner through OnDataClickListener,
 * reading the list at the time of the tap.
 */
package com.evmedor.sacred.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evmedor.sacred.R
import com.evmedor.sacred.model.ChapterOverview
import com.evmedor.sacred.model.ChapterOverviewImages
import app.account.ChapterOverviewFragment
import app.facebook.auth.AppHelper
import app.facebook.auth.AppLog
import coil.Coil
import coil.request.ImageRequest
import coil.request.ImageResult

/**
 * The adapter keeps the caller's ArrayList by reference, both from the constructor and from
 * updateList, so holders, click handlers and getItemCount all read that same object. A caller that
 * changes the list must also notify the adapter, because RecyclerView only re-reads the count and
 * rows after a notify call. context is used to inflate entry rows, and fragment is used only for
 * the load-more check.
 */
class ChapterOverviewListAdapter(
    private val context: Context,
    private val fragment: Fragment,
    private val dataClickListener: OnDataClickListener,
    private var chapterOverviewList: ArrayList<ChapterOverview>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type code returned by getItemViewType for entry rows and compared in
     * onCreateViewHolder. The two codes must stay distinct, because onCreateViewHolder picks the
     * layout and holder class by comparing against each one in turn.
     */
    private val viewTypeItem = 0
    /**
     * View type code for the progress row. When onCreateViewHolder receives this value, it
     * inflates the load-more layout and wraps it in a LoadingViewHolder.
     */
    private val viewTypeLoading = 1
    /**
     * Binds one entry row. Every lookup reads chapterOverviewList[holder.bindingAdapterPosition],
     * so the data comes from the row the holder is bound to at that moment. Text is set first,
     * then the thumbnail slots are chosen by the size of the image list, and last the final-row
     * check may trigger loading more.
     */
    private fun setData(holder: ItemViewHolder) {
        // The stored timestamp is given to AppHelper.utils.formatDate together with the pattern it
        // is read with and the month-name, 12-hour pattern with an AM/PM marker it is written in.
        // createdat must be non-null: the !! operator throws a NullPointerException and the bind
        // stops for an entry without it.
        val createdAt =
            AppHelper.utils.formatDate(
                "yyyy-MM-dd HH:mm:ss",
                "MMM dd, yyyy, hh:mm a",
                chapterOverviewList[holder.bindingAdapterPosition].createdat!!
            )
        // Null-safe trim: leading and trailing whitespace is removed, and a null title passes
        // through as null instead of throwing.
        holder.title.text = chapterOverviewList[holder.bindingAdapterPosition].title?.trim()
        // Same handling as the title: a null description stays null and any other value is trimmed
        // before display.
        holder.content.text =
            chapterOverviewList[holder.bindingAdapterPosition].description?.trim()
        holder.dateTime.text = createdAt.trim()

        // image
        when (chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList.size) {
            // Each branch below sets all five image slots and the count label, not only the ones
            // it uses. Holders are recycled, so a row that showed four thumbnails and is rebound
            // to an entry with no images would otherwise keep the old slots visible. No image
            // request is started for an empty list.
            0 -> {
                holder.chapOverviewImage1.setVisibility(View.GONE)
                holder.chapOverviewImage2.setVisibility(View.GONE)
                holder.chapOverviewImage3.setVisibility(View.GONE)
                holder.chapOverviewImage4.setVisibility(View.GONE)
                holder.chapOverviewImage5.setVisibility(View.GONE)
                holder.tvAdditionalImageCount.setVisibility(View.GONE)
            }
            // One image: only slot 1 gets a request, loading index 0 of the entry's image list.
            // Slots 2 to 5 and the count label are hidden.
            1 -> {
                // Each slot gets a new builder on every bind, created from the target view's own
                // context. The request loads the thumbImage value into the ImageView given as its
                // target.
                val builder = ImageRequest.Builder(holder.chapOverviewImage1.context)
                builder.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[0].thumbImage
                )
                builder.target(
                    holder.chapOverviewImage1
                )
                // The listener only reacts to lifecycle events of the request. Each callback
                // writes a debug log or calls placeholder on the builder that produced the
                // request, and onCancel does nothing.
                builder.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage1:Load success1"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage2.1:failed to Load1"
                        )
                        builder.placeholder(R.drawable.ic_error_placeholder)
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                // The placeholder drawable is set on the builder before build(), so the request
                // built on the next line carries it, and the slot shows it while the thumbnail
                // loads.
                builder.placeholder(R.drawable.ic_placeholder_image)
                // enqueue returns at once, and the thumbnail is fetched and set into the target
                // later through the shared loader that Coil.imageLoader returns for this context.
                // The handle returned by enqueue is not kept.
                Coil.imageLoader(holder.chapOverviewImage1.context).enqueue(builder.build())
                holder.chapOverviewImage1.setVisibility(View.VISIBLE)
                holder.chapOverviewImage2.setVisibility(View.GONE)
                holder.chapOverviewImage3.setVisibility(View.GONE)
                holder.chapOverviewImage4.setVisibility(View.GONE)
                holder.chapOverviewImage5.setVisibility(View.GONE)
                holder.tvAdditionalImageCount.setVisibility(View.GONE)
            }
            // Two images: index 0 goes to slot 1 and index 1 to slot 2, each through its own
            // builder, listener and queued request. Slots 3 to 5 and the count label stay hidden.
            2 -> {
                val builder = ImageRequest.Builder(holder.chapOverviewImage1.context)
                builder.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[0].thumbImage
                )
                builder.target(
                    holder.chapOverviewImage1
                )
                builder.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage2.1:Load success1"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage2.1:failed to Load1"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage1.context).enqueue(builder.build())
                // A second, separate builder targets slot 2 with index 1. Each slot has its own
                // builder and request, so the two loads run independently, and a failure in one
                // does not touch the other slot.
                val builder2 = ImageRequest.Builder(holder.chapOverviewImage2.context)
                builder2.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[1].thumbImage
                )
                builder2.target(
                    holder.chapOverviewImage2
                )
                builder2.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder2.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage2.2:Load success2"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder2.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage2.2:failed to Load2"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder2.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage2.context).enqueue(builder2.build())
                // With exactly two images, the first two slots are shown and the remaining three
                // and the count label are hidden.
                holder.chapOverviewImage1.setVisibility(View.VISIBLE)
                holder.chapOverviewImage2.setVisibility(View.VISIBLE)
                holder.chapOverviewImage3.setVisibility(View.GONE)
                holder.chapOverviewImage4.setVisibility(View.GONE)
                holder.chapOverviewImage5.setVisibility(View.GONE)
                holder.tvAdditionalImageCount.setVisibility(View.GONE)
            }
            // Three images: indexes 0, 1 and 2 fill slots 1 to 3 in order, with one request per
            // slot. Slots 4 and 5 and the count label are hidden.
            3 -> {
                val builder = ImageRequest.Builder(holder.chapOverviewImage1.context)
                builder.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[0].thumbImage
                )
                builder.target(
                    holder.chapOverviewImage1
                )
                builder.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage3.1:Load success1"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage3.1: failed to Load1"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage1.context).enqueue(builder.build())
                val builder2 = ImageRequest.Builder(holder.chapOverviewImage2.context)
                builder2.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[1].thumbImage
                )
                builder2.target(
                    holder.chapOverviewImage2
                )
                builder2.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder2.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage3.2:Load success2"
                        )
                    }

                    override fun onError(
                        request: ImageRequest, throwable: Throwable
                    ) {
                        builder2.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage3.2: failed to Load2"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder2.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage2.context).enqueue(builder2.build())
                // Slot 3 takes index 2. That element exists because this branch runs only when the
                // list holds exactly three images.
                val builder3 = ImageRequest.Builder(holder.chapOverviewImage3.context)
                builder3.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[2].thumbImage
                )
                builder3.target(
                    holder.chapOverviewImage3
                )
                builder3.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder3.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage3.3:Load success3"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder3.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage3.3:failed to Load3"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder3.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage3.context).enqueue(builder3.build())
                holder.chapOverviewImage1.setVisibility(View.VISIBLE)
                holder.chapOverviewImage2.setVisibility(View.VISIBLE)
                holder.chapOverviewImage3.setVisibility(View.VISIBLE)
                holder.chapOverviewImage4.setVisibility(View.GONE)
                holder.chapOverviewImage5.setVisibility(View.GONE)
                holder.tvAdditionalImageCount.setVisibility(View.GONE)
            }
            // Four images: indexes 0 to 3 go to slots 1 to 4. Only slot 5 and the count label are
            // hidden.
            4 -> {
                val builder = ImageRequest.Builder(holder.chapOverviewImage1.context)
                builder.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[0].thumbImage
                )
                builder.target(
                    holder.chapOverviewImage1
                )
                builder.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage4.1:Load success1"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage4.1:failed to Load1"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage1.context).enqueue(builder.build())
                val builder2 = ImageRequest.Builder(holder.chapOverviewImage2.context)
                builder2.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[1].thumbImage
                )
                builder2.target(
                    holder.chapOverviewImage2
                )
                builder2.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder2.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage4.2:Load success2"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder2.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage4.2:failed to Load2"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder2.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage2.context).enqueue(builder2.build())
                val builder3 = ImageRequest.Builder(holder.chapOverviewImage3.context)
                builder3.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[2].thumbImage
                )
                builder3.target(
                    holder.chapOverviewImage3
                )
                builder3.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder3.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage4.3:Load success3"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder3.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage4.3:failed to Load3"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder3.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage3.context).enqueue(builder3.build())
                // builder4 fills slot 4 with index 3, the last element of a four-image list.
                val builder4 = ImageRequest.Builder(holder.chapOverviewImage4.context)
                builder4.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[3].thumbImage
                )
                builder4.target(
                    holder.chapOverviewImage4
                )
                builder4.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder4.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage4.4:Load success4"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder4.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage4.4:failed to Load4"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder4.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage4.context).enqueue(builder4.build())
                holder.chapOverviewImage1.setVisibility(View.VISIBLE)
                holder.chapOverviewImage2.setVisibility(View.VISIBLE)
                holder.chapOverviewImage3.setVisibility(View.VISIBLE)
                holder.chapOverviewImage4.setVisibility(View.VISIBLE)
                holder.chapOverviewImage5.setVisibility(View.GONE)
                holder.tvAdditionalImageCount.setVisibility(View.GONE)
            }
            // Five images fill every slot exactly, with indexes 0 to 4, and none are left over, so
            // the count label stays hidden in this branch.
            5 -> {
                val builder = ImageRequest.Builder(holder.chapOverviewImage1.context)
                builder.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[0].thumbImage
                )
                builder.target(
                    holder.chapOverviewImage1
                )
                builder.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage5.1:Load success1"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage5.1:failed to Load1"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage1.context).enqueue(builder.build())
                val builder2 = ImageRequest.Builder(holder.chapOverviewImage2.context)
                builder2.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[1].thumbImage
                )
                builder2.target(
                    holder.chapOverviewImage2
                )
                builder2.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder2.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage5.2:Load success2"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder2.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage5.2:failed to Load2"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder2.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage2.context).enqueue(builder2.build())
                val builder3 = ImageRequest.Builder(holder.chapOverviewImage3.context)
                builder3.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[2].thumbImage
                )
                builder3.target(
                    holder.chapOverviewImage3
                )
                builder3.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder3.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage5.3:Load success3"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder3.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage5.3:failed to Load3"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder3.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage3.context).enqueue(builder3.build())
                val builder4 = ImageRequest.Builder(holder.chapOverviewImage4.context)
                builder4.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[3].thumbImage
                )
                builder4.target(
                    holder.chapOverviewImage4
                )
                builder4.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder4.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage5.4:Load success4"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder4.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage5.4:failed to Load4"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder4.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage4.context).enqueue(builder4.build())
                // Slot 5 loads index 4, the fifth and last image of the list in this branch.
                val builder5 = ImageRequest.Builder(holder.chapOverviewImage5.context)
                builder5.data(
                    chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[4].thumbImage
                )
                builder5.target(
                    holder.chapOverviewImage5
                )
                builder5.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        builder5.placeholder(R.drawable.ic_placeholder_image)
                    }

                    override fun onSuccess(
                        request: ImageRequest,
                        metadata: ImageResult.Metadata
                    ) {
                        AppLog.debug(
                            "app",
                            "chapOverviewImage5.5:Load success4"
                        )
                    }

                    override fun onError(
                        request: ImageRequest,
                        throwable: Throwable
                    ) {
                        builder5.placeholder(R.drawable.ic_error_placeholder)
                        AppLog.debug(
                            "app",
                            "chapOverviewImage5.5:failed to Load4"
                        )
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                builder5.placeholder(R.drawable.ic_placeholder_image)
                Coil.imageLoader(holder.chapOverviewImage5.context).enqueue(builder5.build())
                holder.chapOverviewImage1.setVisibility(View.VISIBLE)
                holder.chapOverviewImage2.setVisibility(View.VISIBLE)
                holder.chapOverviewImage3.setVisibility(View.VISIBLE)
                holder.chapOverviewImage4.setVisibility(View.VISIBLE)
                holder.chapOverviewImage5.setVisibility(View.VISIBLE)
                holder.tvAdditionalImageCount.setVisibility(View.GONE)
            }
            else -> {
                // This branch is reached for any count outside 0 to 5, so the list here has six or
                // more images and the check holds. The first five images, indexes 0 to 4, fill the
                // five slots, and the rest are summed up by the count label. For example, 8 images
                // load indexes 0 to 4 and leave 3 for the label.
                if (chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList.size >= 5) {
                    // Slots 1 to 5 are filled the same way as in the five-image branch. Only the
                    // handling of the count label after the fifth request is different.
                    val builder = ImageRequest.Builder(holder.chapOverviewImage1.context)
                    builder.data(
                        chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[0].thumbImage
                    )
                    builder.target(
                        holder.chapOverviewImage1
                    )
                    builder.listener(object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) {
                            builder.placeholder(R.drawable.ic_placeholder_image)
                        }

                        override fun onSuccess(
                            request: ImageRequest,
                            metadata: ImageResult.Metadata
                        ) {
                            AppLog.debug(
                                "app",
                                "chapOverviewImage6.1:Load success1"
                            )
                        }

                        override fun onError(
                            request: ImageRequest,
                            throwable: Throwable
                        ) {
                            builder.placeholder(R.drawable.ic_error_placeholder)
                            AppLog.debug(
                                "app",
                                "chapOverviewImage6.1:failed to Load1"
                            )
                        }

                        override fun onCancel(request: ImageRequest) {}
                    })
                    builder.placeholder(R.drawable.ic_placeholder_image)
                    Coil.imageLoader(holder.chapOverviewImage1.context).enqueue(builder.build())
                    val builder2 = ImageRequest.Builder(holder.chapOverviewImage2.context)
                    builder2.data(
                        chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[1].thumbImage
                    )
                    builder2.target(
                        holder.chapOverviewImage2
                    )
                    builder2.listener(object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) {
                            builder2.placeholder(R.drawable.ic_placeholder_image)
                        }

                        override fun onSuccess(
                            request: ImageRequest,
                            metadata: ImageResult.Metadata
                        ) {
                            AppLog.debug(
                                "app",
                                "chapOverviewImage6.2:Load success2"
                            )
                        }

                        override fun onError(
                            request: ImageRequest,
                            throwable: Throwable
                        ) {
                            builder2.placeholder(R.drawable.ic_error_placeholder)
                            AppLog.debug(
                                "app",
                                "chapOverviewImage6.2:failed to Load2"
                            )
                        }

                        override fun onCancel(request: ImageRequest) {}
                    })
                    builder2.placeholder(R.drawable.ic_placeholder_image)
                    Coil.imageLoader(holder.chapOverviewImage2.context).enqueue(builder2.build())
                    val builder3 = ImageRequest.Builder(holder.chapOverviewImage3.context)
                    builder3.data(
                        chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[2].thumbImage
                    )
                    builder3.target(
                        holder.chapOverviewImage3
                    )
                    builder3.listener(object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) {
                            builder3.placeholder(R.drawable.ic_placeholder_image)
                        }

                        override fun onSuccess(
                            request: ImageRequest,
                            metadata: ImageResult.Metadata
                        ) {
                            AppLog.debug(
                                "app",
                                "chapOverviewImage6.3:Load success3"
                            )
                        }

                        override fun onError(
                            request: ImageRequest,
                            throwable: Throwable
                        ) {
                            builder3.placeholder(R.drawable.ic_error_placeholder)
                            AppLog.debug(
                                "app",
                                "chapOverviewImage6.3:failed to Load3"
                            )
                        }

                        override fun onCancel(request: ImageRequest) {}
                    })
                    builder3.placeholder(R.drawable.ic_placeholder_image)
                    Coil.imageLoader(holder.chapOverviewImage3.context).enqueue(builder3.build())
                    val builder4 = ImageRequest.Builder(holder.chapOverviewImage4.context)
                    builder4.data(
                        chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[3].thumbImage
                    )
                    builder4.target(
                        holder.chapOverviewImage4
                    )
                    builder4.listener(object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) {
                            builder4.placeholder(R.drawable.ic_placeholder_image)
                        }

                        override fun onSuccess(
                            request: ImageRequest,
                            metadata: ImageResult.Metadata
                        ) {
                            AppLog.debug(
                                "app",
                                "chapOverviewImage6.4:Load success4"
                            )
                        }

                        override fun onError(
                            request: ImageRequest,
                            throwable: Throwable
                        ) {
                            builder4.placeholder(R.drawable.ic_error_placeholder)
                            AppLog.debug(
                                "app",
                                "chapOverviewImage6.4:failed to Load4"
                            )
                        }

                        override fun onCancel(request: ImageRequest) {}
                    })
                    builder4.placeholder(R.drawable.ic_placeholder_image)
                    Coil.imageLoader(holder.chapOverviewImage4.context).enqueue(builder4.build())
                    val builder5 = ImageRequest.Builder(holder.chapOverviewImage5.context)
                    builder5.data(
                        chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList[4].thumbImage
                    )
                    builder5.target(
                        holder.chapOverviewImage5
                    )
                    builder5.listener(object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) {
                            builder5.placeholder(R.drawable.ic_placeholder_image)
                        }

                        override fun onSuccess(
                            request: ImageRequest,
                            metadata: ImageResult.Metadata
                        ) {
                            AppLog.debug(
                                "app",
                                "chapOverviewImage6.5:Load success5"
                            )
                        }

                        override fun onError(
                            request: ImageRequest,
                            throwable: Throwable
                        ) {
                            builder5.placeholder(R.drawable.ic_error_placeholder)
                            AppLog.debug(
                                "app",
                                "chapOverviewImage6.5:failed to Load5"
                            )
                        }

                        override fun onCancel(request: ImageRequest) {}
                    })
                    builder5.placeholder(R.drawable.ic_placeholder_image)
                    Coil.imageLoader(holder.chapOverviewImage5.context).enqueue(builder5.build())
                    // Counts the images that have no slot. With 8 images, 8 - 5 = 3, and with 6
                    // images the count is 1, so it is at least 1 whenever this line runs.
                    val hiddenCount = chapterOverviewList[holder.bindingAdapterPosition].chapterOverviewImagesList.size - 5
                    // The label reads as a plus sign followed by the count, for example "+3" for
                    // eight images. This is the only place the label text is written.
                    holder.tvAdditionalImageCount.text = "+$hiddenCount"
                    holder.chapOverviewImage1.setVisibility(View.VISIBLE)
                    holder.chapOverviewImage2.setVisibility(View.VISIBLE)
                    holder.chapOverviewImage3.setVisibility(View.VISIBLE)
                    holder.chapOverviewImage4.setVisibility(View.VISIBLE)
                    holder.chapOverviewImage5.setVisibility(View.VISIBLE)
                    // The count label is made visible only here. Every other branch hides it
                    // without clearing its text, so stale text left from an earlier binding stays
                    // out of sight.
                    holder.tvAdditionalImageCount.setVisibility(View.VISIBLE)
                } else {
                    // Hides all five slots and the count label, the same state as the empty-list
                    // branch.
                    holder.chapOverviewImage1.setVisibility(View.GONE)
                    holder.chapOverviewImage2.setVisibility(View.GONE)
                    holder.chapOverviewImage3.setVisibility(View.GONE)
                    holder.chapOverviewImage4.setVisibility(View.GONE)
                    holder.chapOverviewImage5.setVisibility(View.GONE)
                    holder.tvAdditionalImageCount.setVisibility(View.GONE)
                }
            }
        }
        // The load-more hook exists only on ChapterOverviewFragment, so with any other fragment
        // the adapter never asks for more data. fragment is a val, which lets the smart cast call
        // onLoadMore directly.
        if (fragment is ChapterOverviewFragment) {
            // The check runs on every bind, not just once. Binding the final entry, for example
            // position 19 of a 20-entry list, calls onLoadMore, and it is called again each time
            // that row is bound.
            if (holder.bindingAdapterPosition == chapterOverviewList.size - 1) {
                fragment.onLoadMore()

            }
        }

    }

    /**
     * Reports exactly as many rows as the list holds, so an empty list shows no rows at all.
     */
    override fun getItemCount(): Int {
        return chapterOverviewList.size
    }

    /**
     * A position equal to the list size maps to the progress row type. Every index inside the
     * list, from 0 to size - 1, maps to the entry type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == chapterOverviewList.size) {
            viewTypeLoading
        } else viewTypeItem
    }

    /**
     * Dispatches by holder class rather than by position. Entry rows are filled through setData,
     * which reads its row from the holder, and progress rows only switch their bar to
     * indeterminate.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            setData(holder)
        } else if (holder is LoadingViewHolder) {
            // The position argument is not needed for progress rows, because they show no entry
            // data.
            holder.setData()
        }
    }

    /**
     * Returns a new holder for the requested view type. Only the two codes defined at the top of
     * the class are handled.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        if (viewType == viewTypeItem) {
            // attachToRoot is false because RecyclerView adds the row to its parent itself. parent
            // is still passed so that the row's layout params are resolved against it. Entry rows
            // are inflated with the adapter's context.
            val v: View = LayoutInflater.from(context).inflate(
                R.layout.item_chapter_overview,
                parent,
                false
            )
            viewHolder = ItemViewHolder(v)
        } else if (viewType == viewTypeLoading) {
            // The progress row is inflated with the parent's context instead of the adapter's.
            val v: View =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_loadmore_daily_devotinal_list, parent, false)
            viewHolder =
                LoadingViewHolder(v)
        }
        // Any view type other than the two codes leaves viewHolder null, and !! then throws a
        // NullPointerException. getItemViewType only ever returns those two codes.
        return viewHolder!!
    }

    /**
     * An inner class, so its click listeners can read the adapter's current chapterOverviewList
     * and dataClickListener. Because updateList replaces that field, a tap after an update indexes
     * into the new list, not the one present when the holder was created.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {


        /**
         * The views are looked up once per holder, and every later bind in setData only writes to
         * these stored references.
         */
        val content: TextView = view.findViewById(R.id.chapterOverviewContent)
        val title: TextView = view.findViewById(R.id.chapterOverviewTitle)
        val dateTime: TextView = view.findViewById(R.id.chapterOverviewDateTime)
        val chapOverviewImage1: ImageView = view.findViewById(R.id.ivOverviewImg1)
        val chapOverviewImage2: ImageView = view.findViewById(R.id.ivOverviewImg2)
        val chapOverviewImage3: ImageView = view.findViewById(R.id.ivOverviewImg3)
        val chapOverviewImage4: ImageView = view.findViewById(R.id.ivOverviewImg4)
        val chapOverviewImage5: ImageView = view.findViewById(R.id.ivOverviewImg5)
        /**
         * Shows "+N" for the images beyond the fifth slot. Its text is set only for entries with
         * six or more images.
         */
        val tvAdditionalImageCount: TextView = view.findViewById(R.id.tvChapterOverView)
        /**
         * The root of the whole row, used as the tap target that reports onItemClick.
         */
        val rootView: ConstraintLayout = view.findViewById(R.id.chapterItemRootView)

        /**
         * Listeners are attached once when the holder is created. They read bindingAdapterPosition
         * when the click happens, so a recycled holder reports the item it currently shows; a tap
         * while the row has no position (the list is changing) is ignored.
         */
        init {
            rootView.setOnClickListener {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) dataClickListener.onItemClick(bindingAdapterPosition)
            }
            // Each image slot reports the row position, that row's full image list and its own
            // index in that list.
            chapOverviewImage1.setOnClickListener {
                // Slot 1 always passes index 0. The whole image list is passed, so for an entry
                // with more than five images the receiver also gets images that have no slot in
                // the row. A slot hidden with GONE receives no taps, so an index is reported only
                // when the row has at least that many images.
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) dataClickListener.onImageClick(
                    bindingAdapterPosition,
                    chapterOverviewList[bindingAdapterPosition].chapterOverviewImagesList, 0
                )
            }
            chapOverviewImage2.setOnClickListener {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) dataClickListener.onImageClick(
                    bindingAdapterPosition,
                    chapterOverviewList[bindingAdapterPosition].chapterOverviewImagesList, 1
                )
            }
            chapOverviewImage3.setOnClickListener {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) dataClickListener.onImageClick(
                    bindingAdapterPosition,
                    chapterOverviewList[bindingAdapterPosition].chapterOverviewImagesList, 2
                )
            }
            chapOverviewImage4.setOnClickListener {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) dataClickListener.onImageClick(
                    bindingAdapterPosition,
                    chapterOverviewList[bindingAdapterPosition].chapterOverviewImagesList, 3
                )
            }
            // Slot 5 passes index 4. The count label gets no click listener in this class.
            chapOverviewImage5.setOnClickListener {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) dataClickListener.onImageClick(
                    bindingAdapterPosition,
                    chapterOverviewList[bindingAdapterPosition].chapterOverviewImagesList, 4
                )
            }

        }

    }

    /**
     * Holder for the progress row. It carries no entry data and reads no list element.
     */
    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The bar is looked up once, when the holder is created, and setData reuses it on every
         * bind.
         */
        val progressBar: ProgressBar =
            view.findViewById(R.id.progressBarList)

        /**
         * Only puts the bar into indeterminate mode, and runs on each bind of a progress row.
         */
        fun setData() {
            progressBar.setIndeterminate(true)
        }
    }

    /**
     * Implemented by the owner of the adapter. Both callbacks receive the adapter position of the
     * tapped row as it is at the moment of the tap.
     */
    interface OnDataClickListener {
        fun onItemClick(position: Int)
        /**
         * images is the entry's own list object, not a copy, and image is the index of the tapped
         * slot, from 0 to 4. The defaults, an empty list and 0, apply only to callers that leave
         * out those arguments, and Kotlin does not let an overriding implementation declare its
         * own defaults.
         */
        fun onImageClick(position: Int, images: ArrayList<ChapterOverviewImages> = arrayListOf(), image: Int = 0)
    }

    /**
     * Replaces the backing list with the caller's object and redraws. From then on, the caller and
     * the adapter share that list.
     */
    fun updateList(chapterOverviewList: ArrayList<ChapterOverview>) {
        this.chapterOverviewList = chapterOverviewList
        // notifyDataSetChanged invalidates every row at once, so each visible row is rebound
        // through onBindViewHolder and no item animations run. If the new last entry gets bound,
        // setData may call onLoadMore again.
        notifyDataSetChanged()
    }
}
