@file:JvmName("BrandsKt")

package com.privinia.ivest_control.domain.catalog

// Названия стран хранятся по-русски и переводятся через tr.
private const val RU = "Россия"
/**
 * Same spellings as the country literals passed to bank() in Brands.
 */
private const val US = "США"
private const val CN = "Китай"
// Названия «Другой банк/брокер», которые переводятся через tr.
private const val OTHER_BANK_RU = "Другой банк"
private const val OTHER_BROKER_RU = "Другой брокер"
