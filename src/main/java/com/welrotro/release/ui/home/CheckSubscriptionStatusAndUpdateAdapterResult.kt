/*
 * Wraps the subscription history service as a callable use case that hands back its Result of
 * history items unchanged.
 */
package com.welrotro.release.ui.home

import com.welrotro.release.systems.payapi.SubscriptionHistoryItem
import com.welrotro.release.systems.payapi.SubscriptionHistoryService

class CheckSubscriptionStatusAndUpdateAdapterResult(
    private val subscriptionService: SubscriptionHistoryService
) {
    suspend operator fun invoke(): Result<List<SubscriptionHistoryItem>> = subscriptionService.getSubscriptionHistory()
}
