/*
 * Fills a list with points-balance changes, one row per PointsHistoryItem. Each row shows the
 * reason, a timestamp without seconds, a signed amount coloured by change type, and the balance
 * before and after. The adapter holds a replaceable list, and updateHistoryItems swaps it and
 * redraws. Each view holder finds its text views once and refills them in bind whenever the row is
 * reused.
 */
package com.welrotro.release.systems.payapi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrotro.release.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PointsHistoryAdapter(
    private var historyItems: List<PointsHistoryItem> = emptyList()
) : RecyclerView.Adapter<PointsHistoryAdapter.PointsHistoryViewHolder>() {

    companion object {
        private const val TAG = "PointsHistoryAdapter"
    }

    /**
     * Replaces the whole list; notifyDataSetChanged makes every visible row rebind, with no
     * per-item diffing.
     */
    fun updateHistoryItems(newItems: List<PointsHistoryItem>) {
        historyItems = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PointsHistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pay_history_point, parent, false)
        return PointsHistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: PointsHistoryViewHolder, position: Int) {
        // position ranges over 0 until historyItems.size, as reported by getItemCount.
        val item = historyItems[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int = historyItems.size

    class PointsHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looked up once per holder and reused across every bind of a recycled row.
         */
        private val tvPointReason: TextView = itemView.findViewById(R.id.tv_point_reason)
        private val tvPointCreatedAt: TextView = itemView.findViewById(R.id.tv_point_created_at)
        private val tvPointAmount: TextView = itemView.findViewById(R.id.tv_point_amount)
        private val tvPointBalanceBefore: TextView = itemView.findViewById(R.id.tv_point_balance_before)
        private val tvPointBalanceAfter: TextView = itemView.findViewById(R.id.tv_point_balance_after)

        fun bind(item: PointsHistoryItem) {
            // 设置原因
            tvPointReason.text = item.reason

            // 格式化时间显示
            tvPointCreatedAt.text = formatDateTime(item.created_at)

            // 设置金额显示（带正负符号）
            val amountText = if (item.amount >= 0) "+${item.amount}" else "${item.amount}"
            // Non-negative amounts get an explicit plus: 5 becomes "+5", 0 becomes "+0", while -3
            // keeps its own minus as "-3".
            tvPointAmount.text = amountText

            // 设置金额颜色（根据变动类型）
            when (item.change_type) {
                "admin_adjust" -> tvPointAmount.setTextColor(itemView.context.getColor(R.color.warning_color))
                "spend" -> tvPointAmount.setTextColor(itemView.context.getColor(android.R.color.holo_red_dark))
                "transfer_send" -> tvPointAmount.setTextColor(itemView.context.getColor(android.R.color.holo_red_dark))
                "transfer_receive" -> tvPointAmount.setTextColor(itemView.context.getColor(android.R.color.holo_blue_dark))
                "earn" -> tvPointAmount.setTextColor(itemView.context.getColor(R.color.warning_color))
                else -> {
                    // Every branch sets a colour, including unknown change types, so a recycled
                    // row never keeps the colour from its previous item.
                    tvPointAmount.setTextColor(itemView.context.getColor(R.color.warning_color))
                }
            }

            // 设置余额变化
            tvPointBalanceBefore.text = "前:${item.balance_before}"
            // Balances are printed as stored, with no sign or formatting applied.
            tvPointBalanceAfter.text = "后:${item.balance_after}"
        }

        /**
         * Converts "yyyy-MM-dd HH:mm:ss" text to "yyyy-MM-dd HH:mm", dropping the seconds. Text
         * that fails to parse is shown unchanged, and if parse yields null the current time is
         * shown instead.
         */
        private fun formatDateTime(dateTimeString: String): String {
            return try {
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                val date = inputFormat.parse(dateTimeString)
                outputFormat.format(date ?: Date())
            } catch (e: Exception) {
                dateTimeString // 如果解析失败，返回原始字符串
            }
        }
    }
}
