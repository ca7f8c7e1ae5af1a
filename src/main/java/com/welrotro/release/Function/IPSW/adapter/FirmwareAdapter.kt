/*
 * Binds Firmware records into rows showing version and build, a signed badge, dates, size, file
 * name, checksums and identifier. Most fields are formatted through string resource templates.
 * Tapping a row whose download URL is not empty passes that URL to the system in an ACTION_VIEW
 * intent. Rows are read from the list by position, and the item count is the list's size.
 */
package com.welrotro.release.Function.IPSW.adapter

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welrotro.release.Function.IPSW.model.Firmware
import com.welrotro.release.R

class FirmwareAdapter(private val firmwares: List<Firmware>) :
    RecyclerView.Adapter<FirmwareAdapter.FirmwareViewHolder>() {

    class FirmwareViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val versionText: TextView = itemView.findViewById(R.id.versionText)
        val signedText: TextView = itemView.findViewById(R.id.signedText)
        val releaseDateText: TextView = itemView.findViewById(R.id.releaseDateText)
        val fileSizeText: TextView = itemView.findViewById(R.id.fileSizeText)
        val fileNameText: TextView = itemView.findViewById(R.id.fileNameText)
        val md5Text: TextView = itemView.findViewById(R.id.md5Text)
        val sha1Text: TextView = itemView.findViewById(R.id.sha1Text)
        val uploadDateText: TextView = itemView.findViewById(R.id.uploadDateText)
        val identifierText: TextView = itemView.findViewById(R.id.identifierText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FirmwareViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ipsw_firmware, parent, false)
        return FirmwareViewHolder(view)
    }

    override fun onBindViewHolder(holder: FirmwareViewHolder, position: Int) {
        val firmware = firmwares[position]
        // Version and build are combined into one line, for example version X with build Y shows
        // as "X (Y)".
        holder.versionText.text = "${firmware.version} (${firmware.buildId})"
        // Both the text and the visibility are set on every bind, because a recycled row keeps its
        // last state; unsigned entries use GONE so the badge takes up no space.
        holder.signedText.text = if (firmware.signed) "SIGNED" else ""
        holder.signedText.visibility = if (firmware.signed) View.VISIBLE else View.GONE
        // Each label comes from a resource template with the firmware value as its argument, so
        // the wording lives in resources and not in this class.
        holder.releaseDateText.text = holder.itemView.context.getString(R.string.ipsw_item_releaseDateText, firmware.releaseDate)
        holder.fileSizeText.text = holder.itemView.context.getString(R.string.ipsw_item_fileSizeText, firmware.fileSizeGB)
        holder.fileNameText.text = holder.itemView.context.getString(R.string.ipsw_item_fileNameText, firmware.fileName)
        // md5 and sha1 may be null and are then shown as "N/A", while the other fields are passed
        // through unchanged.
        holder.md5Text.text = holder.itemView.context.getString(R.string.ipsw_item_md5Text, firmware.md5 ?: "N/A")
        holder.sha1Text.text = holder.itemView.context.getString(R.string.ipsw_item_sha1Text, firmware.sha1 ?: "N/A")
        holder.uploadDateText.text = holder.itemView.context.getString(R.string.ipsw_item_uploadDateText, firmware.uploadDate)
        holder.identifierText.text = holder.itemView.context.getString(R.string.ipsw_item_identifierText, firmware.identifier)

        // 点击事件，打开下载链接
        holder.itemView.setOnClickListener {
            // An empty URL makes the tap do nothing, so no intent is built for firmware without a
            // download link.
            if (firmware.downloadUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(firmware.downloadUrl))
                holder.itemView.context.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int = firmwares.size
}
