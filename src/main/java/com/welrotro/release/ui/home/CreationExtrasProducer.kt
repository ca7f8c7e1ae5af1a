/*
 * Supplies the CreationExtras for a lazy ViewModel lookup, which calls it like a function.
 */
package com.welrotro.release.ui.home

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * 创建附加参数生产者
 * 负责提供ViewModel创建时的额外参数
 */
class CreationExtrasProducer<VM : ViewModel>(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // Order of choice: the given producer wins; otherwise the owner's default extras if it has
        // a default factory; otherwise Empty.
        return extrasProducer?.invoke() ?: (ownerDelegate.value as? HasDefaultViewModelProviderFactory)
            ?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
