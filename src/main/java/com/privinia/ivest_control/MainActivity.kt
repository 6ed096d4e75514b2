package com.privinia.ivest_control

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.privinia.ivest_control.data.settings.ThemeMode
import com.privinia.ivest_control.domain.i18n.I18n
import com.privinia.ivest_control.ui.login.LoginScreen
import com.privinia.ivest_control.ui.login.LoginViewModel
import com.privinia.ivest_control.ui.main.AppViewModel
import com.privinia.ivest_control.ui.main.MainScaffold
import com.privinia.ivest_control.ui.main.MainViewModel
import com.privinia.ivest_control.ui.main.SessionState
import com.privinia.ivest_control.ui.main.StartingScreen
import com.privinia.ivest_control.ui.portfolio.LocalLogoLoader
import com.privinia.ivest_control.ui.reminders.DepositReminders
import com.privinia.ivest_control.ui.theme.AppMotion
import com.privinia.ivest_control.ui.theme.InvestTheme
import com.privinia.ivest_control.widget.InvestWidgets
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    // Activity-owned Recomposer; its frame clock runs only while the activity is started.
    private val recomposer = Recomposer(AndroidUiDispatcher.Main + AppMotion)

    override fun onStart() {
        super.onStart()
        recomposer.resumeCompositionFrameClock()
    }

    override fun onStop() {
        // Paused before super.onStop(), mirroring the resume after super.onStart(), so no frames
        // are produced while the activity is stopped.
        recomposer.pauseCompositionFrameClock()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fails with a ClassCastException if the application is not InvestApp.
        val container = (application as InvestApp).container

        // Hand the launch intent to the launch sink only on a fresh start,
        // so a recreated activity doesn't hand the same intent over again.
        if (savedInstanceState == null) container.launch.from(intent)

        // Initial language resolved from the system locale
        val configLocale = resources.configuration.locales[0]
        // Set before setContent so the first frame already has a language. The effect inside the
        // composition later reapplies it with the stored preference.
        I18n.lang = I18n.resolve("", configLocale)

        // Drive the activity-owned Recomposer.
        lifecycleScope.launch(AndroidUiDispatcher.Main + AppMotion) {
            // Runs until lifecycleScope is cancelled on destroy. It must be running for the
            // setContent below to recompose. It uses the same context as the Recomposer so
            // AppMotion applies to its frames.
            recomposer.runRecomposeAndApplyChanges()
        }
        setContent(recomposer) {
            // The activity, for the calls below that take a Context or a window.
            val activity = this
            // App-wide state: session, theme, language and animations.
            val vm: AppViewModel = viewModel(
                factory = viewModelFactory {
                    initializer {
                        AppViewModel(
                            repo = container.session,
                            settings = container.settings,
                            allowCleartext = container.allowsCleartext,
                            serverChoice = container.allowsServerChoice,
                        )
                    }
                }
            )
            // These collectors stop below STARTED and resume with the latest value.
            val session by vm.session.collectAsStateWithLifecycle()
            val theme by vm.theme.collectAsStateWithLifecycle()
            val language by vm.language.collectAsStateWithLifecycle()
            val animations by vm.animations.collectAsStateWithLifecycle()

            // Apply the motion toggle whenever it changes.
            LaunchedEffect(animations) {
                AppMotion.enabled = animations
            }

            // An effect (not the composition body) so it reruns only when
            // language/locale actually change.
            val locale = LocalConfiguration.current.locales[0]
            // Keyed on both values, so a system locale change with a stored language still reruns
            // the resolution.
            LaunchedEffect(language, locale) {
                I18n.lang = I18n.resolve(language, locale)
            }

            // SYSTEM follows the system setting and recomposes when it changes; DARK and LIGHT
            // ignore it.
            val darkUi = when (theme) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
            }

            // Transparent system bars styled for the current light/dark mode.
            LaunchedEffect(darkUi) {
                // light() takes a scrim and a dark scrim; both are transparent here.
                val scrimStyle = if (darkUi) SystemBarStyle.dark(Color.TRANSPARENT) else
                    SystemBarStyle.light(
                        Color.TRANSPARENT, Color.TRANSPARENT
                    )
                // Called again on every darkUi change so the bar icons restyle. With a transparent
                // scrim, content draws behind both bars.
                activity.enableEdgeToEdge(statusBarStyle = scrimStyle, navigationBarStyle = scrimStyle)

            }

            InvestTheme(darkTheme = darkUi) {
                // Binding the delegated value to a local allows smart casts in the branches.
                when (val s = session) {
                    SessionState.Checking -> StartingScreen()
                    is SessionState.NeedLogin -> {
                        // Keyed on the epoch so each login state gets a fresh LoginViewModel.
                        val loginVm: LoginViewModel = viewModel(
                            factory = viewModelFactory {
                                initializer {
                                    LoginViewModel(
                                        repo = container.session,
                                        settings = container.settings,
                                        allowCleartext = container.allowsCleartext,
                                        initialEmail = s.email,
                                        initialMessage = s.message,
                                        initialTone = s.tone,
                                        serverChoice = container.allowsServerChoice,
                                    )
                                }
                            },
                            key = "login-${s.epoch}",
                        )
                        // onLoggedIn moves the app view model's session, which swaps this branch
                        // for Ready.
                        LoginScreen(vm = loginVm, onLoggedIn = vm::onLoggedIn)
                    }
                    is SessionState.Ready -> {
                        // Keyed on the session epoch so each login gets a fresh MainViewModel.
                        // Mirrors how LoginViewModel is scoped above.
                        val mainVm: MainViewModel = viewModel(
                            factory = viewModelFactory {
                                initializer {
                                    // This callback lives in the view model past activity
                                    // recreation, so it holds applicationContext, read here, rather
                                    // than the activity.
                                    val appContext = applicationContext
                                    MainViewModel(
                                        user = s.user,
                                        repo = container.session,
                                        settings = container.settings,
                                        saved = createSavedStateHandle(),
                                        // Each overview snapshot also refreshes the widgets.
                                        onOverview = { overview, colors ->
                                            InvestWidgets.onOverview(
                                                appContext,
                                                overview,
                                                colors
                                            )
                                        },
                                    )
                                }
                            },
                            key = "main-${s.epoch}",
                        )
                        // Provide the logo loader to the screens below.
                        CompositionLocalProvider(LocalLogoLoader provides container.logoLoader) {
                            // Both sign-out paths clear reminders and widgets before the view
                            // model changes session state.
                            MainScaffold(
                                mainVm,
                                market = container.session,
                                account = container.session,
                                trades = container.session,
                                deposits = container.session,
                                settings = container.settings,
                                animations = animations,
                                onAnimations = vm::setAnimations,
                                language = language,
                                onLanguage = vm::setLanguage,
                                dark = darkUi,
                                onDarkChange = { dark -> vm.setTheme(if (dark) ThemeMode.DARK else ThemeMode.LIGHT) },
                                launchRequests = container.launch,
                                // Cancel scheduled reminders and clear the widgets on sign-out.
                                onSignedOut = {
                                    DepositReminders.clear(activity)
                                    InvestWidgets.onSignedOut(activity)
                                    vm.onSignedOut(it)
                                },
                                // Account deletion ends the session; same cleanup as sign-out.
                                onAccountDeleted = {
                                    DepositReminders.clear(activity)
                                    InvestWidgets.onSignedOut(activity)
                                    vm.onAccountDeleted()
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Every new intent is handed over, unlike onCreate, which skips recreations. setIntent makes a
     * later getIntent() return this one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keep the latest intent and hand it to the launch sink.
        setIntent(intent)
        (application as InvestApp).container.launch.from(intent)
    }
}
