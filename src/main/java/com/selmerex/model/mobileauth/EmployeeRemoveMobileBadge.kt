/*
 * Pairs an employee id with a card id; both are mutable, nullable and not parcelable.
 */
package com.selmerex.model.mobileauth

data class EmployeeRemoveMobileBadge(
        var employeeId: String?,
        var cardId: String?
)
