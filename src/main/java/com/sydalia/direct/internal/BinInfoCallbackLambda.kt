package com.sydalia.direct.internal

import com.sydalia.direct.api.DLBinInfo
import com.sydalia.direct.api.DLInstallments

// Hands the fetched BIN info, enriched with the installments when those were fetched successfully, to the callback.
internal class BinInfoCallbackLambda(
    private val callback: (DLBinInfo) -> Unit,
    private val binInfoResult: BaseCardConfig,
    private val installmentsResult: BaseCardConfig
) {
    fun invoke() {
        // These casts throw unless binInfoResult is a SuccessOutcome holding a DLBinInfo. Only the
        // installments lookup may fail here.
        val baseInfo = (binInfoResult as SuccessOutcome).value as DLBinInfo
        // Any other installments outcome gives null installments rather than an error.
        val installments = (installmentsResult as? SuccessOutcome)?.value as DLInstallments?
        callback(
            DLBinInfo(
                bin = baseInfo.bin,
                brand = baseInfo.brand,
                type = baseInfo.type,
                country = baseInfo.country,
                installments = installments
            )
        )
    }
}
