package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.data.dto.ReportDto
import com.privinia.ivest_control.data.repo.MarketRepository

/** Загружает отчёт через [MarketRepository.report]. */
suspend fun fetchReport(repository: MarketRepository, format: String, portfolioId: Long): ReportDto =
    repository.report(format, portfolioId)
