/*
 * Picks the ViewModel factory for a lazy lookup, preferring the owner's default factory over the
 * fragment's own.
 */
package com.welrotro.release.ui.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * ViewModel工厂生产者
 * 负责提供ViewModel工厂实例
 */
class ViewModelFactoryProducer<VM : ViewModel>(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Reading ownerDelegate.value resolves the lazy owner on the first call; an owner without
        // a default factory yields the fragment's.
        return (ownerDelegate.value as? HasDefaultViewModelProviderFactory)
            ?.defaultViewModelProviderFactory ?: fragment.defaultViewModelProviderFactory
    }
}
