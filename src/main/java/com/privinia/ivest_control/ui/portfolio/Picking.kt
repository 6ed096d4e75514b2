package com.privinia.ivest_control.ui.portfolio

/** Какое поле даты раскрыто календарём (единовременно одно). */
enum class Picking { NONE, OPENED, CLOSES }
