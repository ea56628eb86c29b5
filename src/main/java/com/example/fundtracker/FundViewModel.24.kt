package com.example.fundtracker

import androidx.lifecycle.ViewModel
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundHolding
import com.example.fundtracker.model.PeriodReturnSet
import kotlinx.coroutines.flow.StateFlow

class FundViewModel : ViewModel() {
    private val funds: StateFlow<List<FundEntry>>
    private val holdings: StateFlow<List<FundHolding>>

    data class HoldingImportResult(
        val item: CsvHoldingImport,
        val success: Boolean,
        val reason: String = ""
    )

    data class PastedHoldingDraft(
        val code: String = "",
        val name: String = "",
        val amount: Double? = null,
        val profit: Double? = null,
        val costPrice: Double? = null
    )

    /**
     * savedAt defaults to the epoch-millisecond time each instance is built. Kotlin's copy() keeps
     * the old value unless a new one is passed.
     */
    data class PortfolioSnapshot(
        val version: Int = 1,
        val funds: List<FundEntry> = emptyList(),
        val holdings: List<FundHolding> = emptyList(),
        val savedAt: Long = System.currentTimeMillis()
    )

    /**
     * Null numbers stay distinct from a real zero.
     */
    data class ScreenshotHoldingDraft(
        val code: String = "",
        val name: String = "",
        val amount: Double? = null,
        val profit: Double? = null,
        val costPrice: Double? = null,
        val amountUncertain: Boolean = false
    )

    /**
     * savedAt is stamped at construction, so copy() preserves the original cache time.
     */
    data class WatchPeriodReturnCache(
        val returns: PeriodReturnSet = PeriodReturnSet(),
        val date: String = "",
        val savedAt: Long = System.currentTimeMillis()
    )
}
