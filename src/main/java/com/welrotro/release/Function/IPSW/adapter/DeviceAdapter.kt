/*
 * Binds a list of Device items into rows that show each device's name and identifier. When a row
 * is tapped, the Device it shows is passed to the callback the caller supplied. Rows are read from
 * the given list by position, and the item count is the list's size.
 */
package com.welrotro.release.Function.IPSW.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welrotro.release.Function.IPSW.model.Device
import com.welrotro.release.R

class DeviceAdapter(
    private val devices: List<Device>,
    private val onDeviceClick: (Device) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceName: TextView = itemView.findViewById(R.id.deviceName)
        val deviceIdentifier: TextView = itemView.findViewById(R.id.deviceIdentifier)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ipsw_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = devices[position]
        holder.deviceName.text = device.name
        holder.deviceIdentifier.text = device.identifier
        
        // The listener is set again on every bind, so a recycled row reports the device it shows
        // now, not the one it showed before.
        holder.itemView.setOnClickListener {
            onDeviceClick(device)
        }
    }

    override fun getItemCount(): Int = devices.size
}
