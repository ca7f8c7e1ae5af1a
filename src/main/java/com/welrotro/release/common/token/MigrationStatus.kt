/*
 * Lists three migration states: not needed, pending, or completed.
 */
package com.welrotro.release.common.token

enum class MigrationStatus {
    NOT_NEEDED, PENDING, COMPLETED
}
