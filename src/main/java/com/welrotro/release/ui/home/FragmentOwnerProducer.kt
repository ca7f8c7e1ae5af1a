/*
 * Returns the same Fragment on every call, as the owner producer for ViewModel lookup.
 */
package com.welrotro.release.ui.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel

/**
 * Fragment所有者生产者
 * 负责提供Fragment作为ViewModelStoreOwner
 */
class FragmentOwnerProducer<VM : ViewModel>(
    private val fragment: Fragment
) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
