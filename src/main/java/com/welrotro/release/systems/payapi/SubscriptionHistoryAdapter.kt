/*
 * Binds a list of subscription purchase records into RecyclerView rows, choosing the date,
 * remaining-days and cancel-button presentation from each record's record_type. Holders are
 * inflated once and rebound for many positions, so every branch of onBindViewHolder sets the
 * cancel button's visibility again. Tapping cancel on a pending row calls the history service off
 * the main thread and, on success, invokes onOrderCancelled so the caller can reload. The adapter
 * itself never changes its list.
 */
package com.welrotro.release.systems.payapi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.welrotro.release.R

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 订阅历史适配器
 * 专门用于显示订阅类型的购买记录
 */
class SubscriptionHistoryAdapter(
    private val items: List<SubscriptionHistoryItem>,
    private val onOrderCancelled: (() -> Unit)? = null
) : RecyclerView.Adapter<SubscriptionHistoryAdapter.ViewHolder>() {

    /**
     * One service instance per adapter, shared by every cancel request made from its rows.
     */
    private val subscriptionService = SubscriptionHistoryService()

    /**
     * Looks up each child view once when the holder is created, so binding only sets text and
     * visibility.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSubscribeSubject: TextView = itemView.findViewById(R.id.tv_subscribe_subject)
        val tvSubscribeOutTradeNo: TextView = itemView.findViewById(R.id.tv_subscribe_out_trade_no)
        val tvSubscribeStartDate: TextView = itemView.findViewById(R.id.tv_subscribe_start_date)
        val tvSubscribeEndDate: TextView = itemView.findViewById(R.id.tv_subscribe_end_date)
        val tvSubscribeAmount: TextView = itemView.findViewById(R.id.tv_subscribe_amount)
        val tvSubscribePaymentType: TextView = itemView.findViewById(R.id.tv_subscribe_payment_type)
        val tvSubscribeDaysRemaining: TextView = itemView.findViewById(R.id.tv_subscribe_days_remaining)
        
        // 取消订单按钮
        val tvCancelPay: TextView = itemView.findViewById(R.id.tv_cancel_pay)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent with attachToRoot false applies the parent's layout params while
        // leaving RecyclerView to attach the row.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pay_history_subscribe, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        
        // 使用数据库中返回的订阅主题
        holder.tvSubscribeSubject.text = item.subject ?: "星期五${item.plan_type}订阅"
        
        // 订单号（显示真实的数据库字段）
        val outTradeNo = item.out_trade_no ?: item.order_id ?: "未知"
        // Falls back from out_trade_no to order_id and then to a placeholder, so the label always
        // has a value.
        holder.tvSubscribeOutTradeNo.text = "订单号：${outTradeNo}"
        
        // 根据record_type显示不同样式
        when (item.record_type) {
            "completed" -> {
                // 已支付订单 - 正常显示，无取消按钮
                holder.tvSubscribeStartDate.text = formatDate(item.start_date)
                // A completed record with no end_date is shown as permanent instead of being
                // formatted.
                holder.tvSubscribeEndDate.text = if (item.end_date != null) {
                    formatDate(item.end_date)
                } else {
                    "永久"
                }
                holder.tvSubscribeDaysRemaining.text = getDaysRemainingText(item)
                
                // 隐藏取消按钮
                holder.tvCancelPay.visibility = View.GONE
            }
            
            "pending" -> {
                // 待支付订单 - 显示取消按钮
                holder.tvSubscribeStartDate.text = formatDate(item.start_date)
                holder.tvSubscribeEndDate.text = "待支付"
                holder.tvSubscribeDaysRemaining.text = "待支付：点击取消订单"
                
                // 显示取消按钮
                holder.tvCancelPay.text = "取消订单"
                // Visibility, enabled state and alpha are all set here because a recycled holder
                // may arrive from a branch that hid the button.
                holder.tvCancelPay.visibility = View.VISIBLE
                holder.tvCancelPay.isEnabled = true
                holder.tvCancelPay.alpha = 1.0f
                // The listener captures this bind's item.id. Rebinding replaces the listener, so a
                // recycled row cancels the order it currently shows.
                holder.tvCancelPay.setOnClickListener {
                    cancelPendingOrder(item.id, holder.itemView.context)
                }
            }
            
            "cancelled" -> {
                // 已取消订单 - 显示已取消状态
                holder.tvSubscribeStartDate.text = formatDate(item.start_date)
                holder.tvSubscribeEndDate.text = if (item.end_date != null) {
                    formatDate(item.end_date)
                } else {
                    "已取消"
                }
                holder.tvSubscribeDaysRemaining.text = "已取消"
                
                // 隐藏取消按钮
                holder.tvCancelPay.visibility = View.GONE
            }
            
            else -> {
                // 未知状态
                holder.tvSubscribeStartDate.text = formatDate(item.start_date)
                holder.tvSubscribeEndDate.text = "未知状态"
                holder.tvSubscribeDaysRemaining.text = "状态：${item.record_type}"
                holder.tvCancelPay.visibility = View.GONE
            }
        }
        
        // 使用数据库中的真实金额
        holder.tvSubscribeAmount.text = String.format("%.1f", item.amount)
        
        // 设置支付方式显示
        holder.tvSubscribePaymentType.text = "支付方式：${getPaymentTypeText(item.payment_type)}"
    }

    /**
     * Row count follows the list passed at construction. A reload needs a new adapter or list.
     */
    override fun getItemCount(): Int = items.size
    
    /**
     * 格式化日期字符串
     * 将 "2025-10-16 12:45:56" 格式化为 "2025-10-16 12:45" 格式
     */
    private fun formatDate(dateString: String): String {
        return try {
            // The formatters are built on every call. The input pattern needs seconds, so a value
            // like "2025-10-16" throws, and the catch returns it unchanged.
            val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
            // If parse returns null, the current time is shown instead of the record's date.
            val date = inputFormat.parse(dateString) ?: java.util.Date()
            outputFormat.format(date)
        } catch (e: Exception) {
            dateString // 如果解析失败，返回原字符串
        }
    }
    
    /**
     * 获取支付方式文本
     */
    private fun getPaymentTypeText(paymentType: String?): String? {
        // Only one value is translated. Any other string, and null, passes through unchanged into
        // the label template.
        return when (paymentType) {
            "alipay" -> "支付宝"
            else -> paymentType
        }
    }
    
    /**
     * 获取剩余天数文本
     */
    private fun getDaysRemainingText(item: SubscriptionHistoryItem): String {
        // Example: days_remaining 3 gives the subscribed text with 3 days. A value of 0 or less
        // reads as expired, and null reads as permanent.
        return when {
            item.days_remaining == null -> "永久"
            item.days_remaining!! > 0 -> "订阅中：${item.days_remaining}天"
            else -> "已过期"
        }
    }
    
    /**
     * 取消待支付订单
     */
    private fun cancelPendingOrder(purchaseId: Int, context: android.content.Context) {
        // Feedback appears immediately on the calling thread, before the request is started.
        android.widget.Toast.makeText(context, "正在取消订单...", android.widget.Toast.LENGTH_SHORT).show()
        
        // The coroutine runs on Main so toasts and the refresh callback touch the UI thread. Only
        // the service call is moved to IO.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            try {
                val result = withContext(kotlinx.coroutines.Dispatchers.IO) {
                    subscriptionService.cancelPendingOrder(purchaseId)
                }
                
                // The service reports an ordinary failure through the Result. Exceptions thrown
                // during the call fall through to the catch below.
                result.onSuccess {
                    Toast.makeText(context, "订单取消成功", Toast.LENGTH_SHORT).show()
                    // 刷新订阅记录
                    onOrderCancelled?.invoke()
                }.onFailure { error ->
                    Toast.makeText(context, "取消失败: ${error.message}", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Shows the exception message. No refresh is triggered, so the row keeps its
                // pending state.
                Toast.makeText(context, "取消异常: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
