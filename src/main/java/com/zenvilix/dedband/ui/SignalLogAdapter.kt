/*
 * Shows SignalEvent records as rows in a RecyclerView. submitList replaces the whole backing list
 * and redraws every row. onBindViewHolder passes the event and the adapter's single shared date
 * formatter to ViewHolder.bind, which fills in a kind label, a details line and a timestamp.
 */
package com.zenvilix.dedband.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvilix.dedband.R
import com.zenvilix.dedband.data.SignalEvent
import com.zenvilix.dedband.databinding.ItemSignalLogBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SignalLogAdapter : RecyclerView.Adapter<SignalLogAdapter.ViewHolder>() {

    private val items = mutableListOf<SignalEvent>()
    /**
     * One formatter is reused for every row, and Locale.US fixes the day and month names whatever
     * the device language is.
     */
    private val timeFormat = SimpleDateFormat("EEE MMM d, yyyy h:mm:ss a", Locale.US)

    /**
     * The incoming elements are copied into the adapter's own list, so later changes to the
     * caller's list do not touch the rows. notifyDataSetChanged redraws every row without diffing.
     */
    fun submitList(newItems: List<SignalEvent>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSignalLogBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], timeFormat)
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(
        private val binding: ItemSignalLogBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(event: SignalEvent, timeFormat: SimpleDateFormat) {
            val ctx = binding.root.context
            // The known kind codes map to localized strings, and any other kind is shown as its
            // raw text.
            binding.kindText.text = when (event.kind) {
                "SERVICE_STARTED" -> ctx.getString(R.string.event_service_started)
                "SERVICE_STOPPED" -> ctx.getString(R.string.event_service_stopped)
                "SIGNAL_BASELINE" -> ctx.getString(R.string.event_signal_baseline)
                "SIGNAL_DROP" -> ctx.getString(R.string.event_signal_drop)
                "SIGNAL_RECOVER" -> ctx.getString(R.string.event_signal_recover)
                "HEARTBEAT" -> ctx.getString(R.string.event_heartbeat)
                else -> event.kind
            }

            val details = StringBuilder()
            // With previousDbm -90 and signalDbm -100 this gives "-90 -> -100 dBm", and with only
            // signalDbm -100 it gives "-100 dBm". A previousDbm without a signalDbm adds nothing.
            if (event.previousDbm != null && event.signalDbm != null) {
                details.append("${event.previousDbm} -> ${event.signalDbm} dBm")
            } else if (event.signalDbm != null) {
                details.append("${event.signalDbm} dBm")
            }
            if (event.lat != null && event.lon != null) {
                // Two spaces are added only when earlier text exists, so the line never starts
                // with a separator.
                if (details.isNotEmpty()) details.append("  ")
                // Five decimal places, e.g. "51.50000, -0.12000". String.format uses the default
                // locale, so the decimal mark can differ by device.
                details.append(String.format("%.5f, %.5f", event.lat, event.lon))
            }
            if (event.note != null) {
                if (details.isNotEmpty()) details.append("  ")
                details.append("(${event.note})")
            }
            binding.detailText.text = details.toString()
            // capturedAt is read as epoch milliseconds through Date(Long).
            binding.timeText.text = timeFormat.format(Date(event.capturedAt))
        }
    }
}
