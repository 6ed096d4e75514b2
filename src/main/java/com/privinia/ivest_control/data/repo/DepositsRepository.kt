/*
 * Declares suspending create, read, update and delete calls for one portfolio's deposits, each
 * scoped by portfolioId.
 */
package com.privinia.ivest_control.data.repo

import com.privinia.ivest_control.data.dto.DepositDto
import com.privinia.ivest_control.data.dto.DepositRequest

/** Взносы портфеля. */
interface DepositsRepository {
    suspend fun deposits(portfolioId: Long): List<DepositDto>
    suspend fun addDeposit(portfolioId: Long, deposit: DepositRequest): DepositDto
    suspend fun updateDeposit(portfolioId: Long, depositId: Long, deposit: DepositRequest): DepositDto
    /**
     * Returns nothing, unlike add and update, which return the saved DepositDto.
     */
    suspend fun deleteDeposit(portfolioId: Long, depositId: Long)
}
