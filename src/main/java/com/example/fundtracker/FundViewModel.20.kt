package com.example.fundtracker

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.fundtracker.model.AppUpdateInfo
import com.example.fundtracker.model.FundEntry
import com.example.fundtracker.model.FundSearchResult
import com.example.fundtracker.model.ScreenshotImportCandidate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FundViewModel : ViewModel() {

    private val repository = FundRepository()

    val funds = mutableStateListOf<FundEntry>()

    // 截图导入候选列表
    val screenshotImportCandidates = mutableStateListOf<ScreenshotImportCandidate>()

    // 名称搜索状态
    val nameSearchResultsMap = mutableStateMapOf<String, List<FundSearchResult>>()
    val nameSearchLoadingMap = mutableStateMapOf<String, Boolean>()
    private val nameSearchJobs = mutableMapOf<String, Job?>()

    fun onNameSearchQueryChanged(candidateId: String, query: String) {
        // Cancelling first stops an older search for this candidate from overwriting the list
        // cleared below.
        nameSearchJobs[candidateId]?.cancel()
        if (query.isBlank()) {
            nameSearchResultsMap[candidateId] = emptyList()
            return
        }
        nameSearchJobs[candidateId] = viewModelScope.launch {
            // Acts as a 300 ms debounce: a newer keystroke cancels this job during the delay, so
            // no request is sent.
            delay(300)
            // The loading flag is set only for queries that survive the debounce. The finally
            // block always clears it.
            nameSearchLoadingMap[candidateId] = true
            try {
                // Only the extracted CJK part is searched. A query with none of it gives an empty
                // list without a request.
                val cjk = extractCjkQuery(query)
                if (cjk.isBlank()) {
                    nameSearchResultsMap[candidateId] = emptyList()
                } else {
                    val results = repository.searchFunds(cjk)
                    nameSearchResultsMap[candidateId] = results.take(5)
                }
            } catch (_: Exception) {
                nameSearchResultsMap[candidateId] = emptyList()
            } finally {
                nameSearchLoadingMap[candidateId] = false
            }
        }
    }

    fun onNameSearchResultSelected(candidateId: String, result: FundSearchResult) {
        val idx = screenshotImportCandidates.indexOfFirst { it.id == candidateId }
        if (idx >= 0) {
            screenshotImportCandidates[idx] = screenshotImportCandidates[idx].copy(
                code = result.code,
                name = result.shortName,
                needsNameSearch = false
            )
        }
        // Cancelled before the maps are cleared so a running search cannot write results back for
        // a resolved candidate.
        nameSearchJobs[candidateId]?.cancel()
        nameSearchJobs.remove(candidateId)
        nameSearchResultsMap.remove(candidateId)
        nameSearchLoadingMap.remove(candidateId)
    }

    // 可用的应用更新
    val availableUpdate = MutableStateFlow<AppUpdateInfo?>(null)

    fun openUpdateDownloadPage() {
        val url = availableUpdate.value?.apkUrl?.takeIf { it.isNotBlank() }
        if (url != null) openExternalUrl(url) else showMessage("下载链接不可用")
    }

    // 根据搜索关键词准备添加基金
    // 优先匹配搜索结果，其次按完整6位代码查询估值
    fun prepareAddFund(queryRaw: String) {
        val query = queryRaw.trim()
        if (query.isEmpty()) return

        if (!repository.isValidFundSearchKeyword(query)) {
            showMessage("请输入6位基金代码、基金名称或拼音缩写")
            return
        }

        // This compares codes only, so a name or abbreviation query always passes this check.
        if (funds.any { it.code == query }) {
            showMessage("该基金已在首页列表中")
            return
        }

        viewModelScope.launch {
            try {
                loading.value = true

                val searchResults = repository.searchFunds(query)
                // The first result whose code, short name or full name equals the query, ignoring
                // case, is taken directly.
                val matchedSuggestion = searchResults.firstOrNull { suggestion ->
                    suggestion.code == query ||
                            suggestion.shortName.equals(query, ignoreCase = true) ||
                            suggestion.fullName.equals(query, ignoreCase = true)
                }

                if (matchedSuggestion != null) {
                    selectSuggestion(matchedSuggestion)
                    return@launch
                }

                // A six-digit code missing from the search results is confirmed by its estimate. A
                // quote without a name counts as not found.
                if (query.matches(Regex("\\d{6}"))) {
                    val quote = repository.fetchEstimate(query, fundEstimationEnabled.value)
                    val fundName = quote?.name
                    if (!fundName.isNullOrBlank()) {
                        openAddDialog(query, fundName, fundType = "")
                        inputCode.value = ""
                        suggestions.clear()
                        return@launch
                    }
                    showMessage("未找到对应基金，请检查基金代码或名称")
                    return@launch
                }

                if (searchResults.isEmpty()) {
                    showMessage("未找到对应基金，请检查基金代码或名称")
                } else {
                    showMessage("找到多个匹配基金，请先从搜索建议中选择")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showMessage("搜索基金失败，请稍后重试")
            } finally {
                loading.value = false
            }
        }
    }

    // 页面首次绘制后再触发网络刷新
    private var startupRefreshStarted = false

    fun refreshAfterFirstFrame() {
        // The startup refresh runs at most once per ViewModel instance. The flag is never reset.
        if (startupRefreshStarted) return
        startupRefreshStarted = true
        viewModelScope.launch {
            // 稍作延迟后再刷新行情和基金数据
            delay(350)
            try {
                refreshMarketIndicesNow()
                // A snapshot is passed so edits to the live list do not affect the batch.
                refreshFundsInBatch(funds.toList())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun refreshAll() {
        viewModelScope.launch {
            try {
                loading.value = true
                refreshMarketIndicesNow()
                refreshFundsInBatch(funds.toList())
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                loading.value = false
            }
        }
    }
}
