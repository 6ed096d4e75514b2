/*
 * Maps the Russian texts of the account-deletion dialog to English, keyed by the exact Russian
 * string, so a translation is found only when the source text matches character for character,
 * including bullets and newlines.
 */
package com.privinia.ivest_control.domain.i18n.texts

/**
 * Both sides of the {0} entry keep the placeholder, so the same argument fits either text. The
 * long bullet list is one key built by concatenation, so its lines must change together on both
 * sides.
 */
val ACCOUNT_TEXTS: Map<String, String> = mapOf(
    "Удалить аккаунт?" to "Delete account?",
    "Ваш пароль" to "Your password",
    "Удалить навсегда" to "Delete forever",
    "Удаляю аккаунт…" to "Deleting account…",
    "Это действие нельзя отменить." to "This can't be undone.",
    "• Аккаунт {0} будет удалён с сервера Invest.\n" to
        "• Account {0} will be deleted from the Invest server.\n",
    "• Все ваши портфели и сохранённые токены брокеров будут стёрты с сервера.\n" +
        "• Вы выйдете из аккаунта на всех устройствах.\n" +
        "• Восстановить данные будет невозможно. Если захотите вернуться — придётся зарегистрироваться заново и добавить портфели снова.\n" +
        "• Ваши счета у брокеров не затрагиваются. Токены, которые вы давали приложению, при желании отзовите в личном кабинете брокера." to
        "• All your portfolios and saved broker tokens will be erased from the server.\n" +
        "• You will be signed out on all devices.\n" +
        "• The data can't be restored. If you want to come back, you'll have to sign up again and add your portfolios again.\n" +
        "• Your broker accounts are not affected. If you like, revoke the tokens you gave the app in your broker account.",
    "Аккаунт и все его данные удалены с сервера." to
        "The account and all its data have been deleted from the server.",
)
