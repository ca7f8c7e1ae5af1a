/*
 * Shows a bottom sheet where the user spends a points balance on one Tool. newInstance puts the
 * tool and balance into the argument Bundle and stores the exchange callback on the instance,
 * while onViewCreated reads the arguments back, binds the views, fills in the price and name, and
 * wires the clicks. The confirm button is enabled only while the balance covers the parsed price,
 * and updateUserPoints can change that balance later. A confirm click locks the button and passes
 * the tool plus a completion lambda to the caller, whose result either closes the sheet or unlocks
 * the button again.
 */
package com.welrotro.release.common.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.welrotro.release.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ToolExchangeBottomSheet : BottomSheetDialogFragment() {
    
    private lateinit var tvPinmingNumber: TextView
    private lateinit var tvToolName: TextView
    private lateinit var tvClose: TextView
    private lateinit var tvExchange: TextView
    
    /**
     * Both fields are filled from the arguments in onViewCreated, and userPoints is later
     * overwritten by updateUserPoints.
     */
    private var tool: Tool? = null
    private var userPoints: Int = 0
    /**
     * Receives the tool and a completion lambda taking success and message, which it must call to
     * end the exchange; the default is a no-op, and the callback lives only on this instance, not
     * in the Bundle.
     */
    private var onExchangeClickCallback: (Tool, (Boolean, String) -> Unit) -> Unit = { _, _ -> }
    
    companion object {
        private const val ARG_TOOL = "tool"
        private const val ARG_USER_POINTS = "user_points"
        
        fun newInstance(
            tool: Tool, 
            userPoints: Int,
            onExchangeClick: (Tool, (Boolean, String) -> Unit) -> Unit = { _, _ -> }
        ): ToolExchangeBottomSheet {
            val fragment = ToolExchangeBottomSheet()
            val args = Bundle()
            args.putSerializable(ARG_TOOL, tool)
            args.putInt(ARG_USER_POINTS, userPoints)
            fragment.arguments = args
            fragment.onExchangeClickCallback = onExchangeClick
            return fragment
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.general_tools_exchange, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        tool = arguments?.getSerializable(ARG_TOOL) as? Tool
        // Falls back to 0 both when the key is absent and when arguments itself is null.
        userPoints = arguments?.getInt(ARG_USER_POINTS, 0) ?: 0
        
        // Views must be bound first, because setupData and setupClickListeners both read the
        // lateinit view fields.
        initViews(view)
        setupData()
        setupClickListeners()
    }
    
    private fun initViews(view: View) {
        tvPinmingNumber = view.findViewById(R.id.tv_pinming_number)
        tvToolName = view.findViewById(R.id.tv_tool_name)
        tvClose = view.findViewById(R.id.tv_close)
        tvExchange = view.findViewById(R.id.tv_exchange)
    }
    
    private fun setupData() {
        // With no valid Tool in the arguments, nothing is filled in and the button keeps its state
        // from the layout.
        tool?.let { currentTool ->
            tvPinmingNumber.text = "${currentTool.price}拼命果"
            tvToolName.text = "[${currentTool.name}]"
            
            // 检查拼命果是否足够，控制兑换按钮颜色
            updateExchangeButton()
        }
    }
    
    /**
     * 更新兑换按钮的颜色和状态
     */
    private fun updateExchangeButton() {
        tool?.let { currentTool ->
            val requiredPoints = currentTool.price.toIntOrNull() ?: 0
            val hasEnoughPoints = userPoints >= requiredPoints
            
            android.util.Log.d("ToolExchangeBottomSheet", "更新兑换按钮: 工具价格=$requiredPoints, 用户余额=$userPoints, 可兑换=$hasEnoughPoints")
            // 始终设置文本，显示当前余额
            tvExchange.text = "确定(余额:$userPoints)"
            
            // 更新按钮颜色
            if (hasEnoughPoints) {
                tvExchange.setTextColor(ContextCompat.getColor(requireContext(), R.color.warning_color))
                tvExchange.isEnabled = true
            } else {
                tvExchange.setTextColor(ContextCompat.getColor(requireContext(), R.color.light_gray))
                tvExchange.isEnabled = false
            }
        }
    }
    
    /**
     * 更新用户拼命果余额
     */
    fun updateUserPoints(newPoints: Int) {
        android.util.Log.d("ToolExchangeBottomSheet", "更新拼命果余额: $userPoints -> $newPoints")
        userPoints = newPoints
        
        // 在主线程中更新UI
        activity?.runOnUiThread {
            updateExchangeButton()
        }
    }
    
    private fun setupClickListeners() {
        tvClose.setOnClickListener {
            dismiss()
        }
        
        tvExchange.setOnClickListener {
            tool?.let { currentTool ->
                // 检查拼命果是否足够
                val requiredPoints = currentTool.price.toIntOrNull() ?: 0
                // Repeats the balance check from updateExchangeButton at click time, using the
                // balance current at that moment.
                if (userPoints >= requiredPoints) {
                    // 显示加载状态
                    tvExchange.isEnabled = false
                    tvExchange.text = "兑换中..."
                    
                    // 调用兑换回调，等待结果
                    onExchangeClickCallback(currentTool) { success, message ->
                        activity?.runOnUiThread {
                        if (success) {
                                // 兑换成功，显示成功提示
                                android.widget.Toast.makeText(
                                    requireContext(),
                                    "兑换成功！",
                                    android.widget.Toast.LENGTH_SHORT
                                ).show()
                                
                                // 延迟关闭底部弹窗，让用户看到成功提示
                                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                                    dismiss()
                                }, 1500)
                        } else {
                                // 兑换失败，显示错误提示并恢复按钮状态
                            android.widget.Toast.makeText(
                                requireContext(),
                                    message,
                                    android.widget.Toast.LENGTH_LONG
                            ).show()
                                
                                // 恢复按钮状态
                                tvExchange.isEnabled = true
                                // Shows the balance as it stands when the completion arrives,
                                // which updateUserPoints may have changed in the meantime.
                                tvExchange.text = "确定(余额:$userPoints)"
                            }
                        }
                    }
                }
                // 如果拼命果不足，按钮已经被禁用，不会执行到这里
            }
        }
    }
}
