package com.privinia.ivest_control.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * Общий провайдер: каждое обновление рисует свой [kind] через [InvestWidgets.render].
 */
abstract class InvestWidgetProvider(private val kind: InvestWidgets.Kind) : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) InvestWidgets.render(context, appWidgetManager, id, kind)
    }

    /** Rows are fitted to the widget's height, so a resize renders the widget again. */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        InvestWidgets.render(context, appWidgetManager, appWidgetId, kind)
    }
}

/** Виджет «Мои портфели». */
class PortfolioWidgetProvider : InvestWidgetProvider(InvestWidgets.Kind.PORTFOLIO)

/** Виджет «Ближайшие выплаты». */
class PayoutsWidgetProvider : InvestWidgetProvider(InvestWidgets.Kind.PAYOUTS)

/** Виджет «Аналитика». */
class AnalyticsWidgetProvider : InvestWidgetProvider(InvestWidgets.Kind.ANALYTICS)
