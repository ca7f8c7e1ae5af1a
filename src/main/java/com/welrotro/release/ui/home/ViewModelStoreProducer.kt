/*
 * Returns the store of the lazily resolved owner, which is resolved on the first call and reused
 * afterwards.
 */
package com.welrotro.release.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * ViewModel存储生产者
 * 负责提供ViewModelStore实例
 */
class ViewModelStoreProducer<VM : ViewModel>(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
