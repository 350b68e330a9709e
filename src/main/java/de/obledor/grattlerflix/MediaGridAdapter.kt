/*
 * Binds a list of Jellyfin items to poster cards in a RecyclerView. Each bind sets the title at
 * once, then fetches the poster on an IO thread. The poster is set on the main thread only if the
 * card is still bound to the same item. updateItems swaps in a whole new list and rebinds every
 * card.
 */
package de.obledor.grattlerflix

import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.ktor.util.toByteArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.ImageType

/**
 * The cards of MediaGridActivity: each shows the item's name and poster, and a click hands the
 * item to onClick.
 */
class MediaGridAdapter(
    private var items: List<BaseItemDto>,
    private val onClick: (BaseItemDto) -> Unit
) : RecyclerView.Adapter<MediaGridAdapter.MediaViewHolder>() {

    /**
     * Both views are looked up once per card, so a rebind only sets their contents.
     */
    class MediaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.mediaImage)
        val title: TextView = view.findViewById(R.id.mediaTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.media_card, parent, false)
        return MediaViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.name
        // Clearing the image first keeps a recycled card from showing the previous item's poster
        // while the new one loads.
        holder.image.setImageDrawable(null)
        // The tag tells whether a recycled card still shows this item when its poster arrives.
        holder.itemView.tag = item.id

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val bytes = GrattlerFlixJellyfin.createApi().imageApi.getItemImage(
                    itemId = item.id,
                    imageType = ImageType.PRIMARY,
                    quality = 85,
                    fillWidth = 300,
                    fillHeight = 400
                ).content.toByteArray()
                // An image the decoder cannot read leaves the card blank, without logging
                // anything.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@launch
                withContext(Dispatchers.Main) {
                    // Example: a card bound to item A is recycled for item B before A's poster
                    // arrives. The tag now holds B's id, so A's bitmap is dropped.
                    if (holder.itemView.tag == item.id) holder.image.setImageBitmap(bitmap)
                }
            } catch (e: Exception) {
                Log.e("GRATTLERFLIX", "❌ Poster konnte nicht geladen werden: ${item.name}", e)
            }
        }

        holder.itemView.setOnClickListener { onClick(item) }
    }

    /**
     * notifyDataSetChanged rebinds all visible cards, and each rebind starts a new poster request.
     */
    fun updateItems(newItems: List<BaseItemDto>) {
        items = newItems
        notifyDataSetChanged()
    }
}
