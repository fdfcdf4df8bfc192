package com.sydalia.direct.api

/**
 *  Public model that represents installment plan
 *
 *  @property id is unique identifier that correlates to certain installments plan
 *  @property installments number of installments that should be paid for a transaction
 *  @property installmentAmount amount to be paid each installment
 *  @property totalAmount total amount of all installments
 * */
public data class DLInstallmentsPlan(
    val id: String,
    val installments: Int,
    val installmentAmount: Double,
    val totalAmount: Double,
)
