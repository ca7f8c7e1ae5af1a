/*
 * Adapts an untyped owner producer into one that returns a ViewModelStoreOwner.
 */
package com.welrotro.release.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner

/**
 * ViewModel存储所有者生产者
 * 负责提供ViewModelStoreOwner实例
 */
class ViewModelStoreOwnerProducer<VM : ViewModel>(
    private val ownerProducer: () -> Any
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        // The cast throws ClassCastException if the produced object is not a ViewModelStoreOwner.
        return ownerProducer() as ViewModelStoreOwner
    }
}
