/*
 * Suspends on MarketRepository.report, passing format and the nullable portfolioId unchanged and
 * returning its ReportDto.
 */
package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.data.dto.ReportDto
import com.privinia.ivest_control.data.repo.MarketRepository

internal suspend fun reportFor(repo: MarketRepository, format: String, portfolioId: Long?): ReportDto =
    repo.report(format, portfolioId)
