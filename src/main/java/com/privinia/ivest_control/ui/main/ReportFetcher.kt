package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.data.dto.ReportDto
import com.privinia.ivest_control.data.repo.MarketRepository

/** Загружает отчёт через [MarketRepository.report]. */
suspend fun fetchReport(repository: MarketRepository, endpoint: String, version: Long): ReportDto =
    repository.report(endpoint, version)
