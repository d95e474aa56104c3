/*
 * Sets up and shows the app's screen: each onCreate runs App Check setup with the launching
 * intent, ensures the notification channel, draws behind transparent light-styled system bars,
 * then shows the App composable.
 */
package com.example

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.firebase.configureAppCheck
import com.example.notifications.EdgeOpsNotificationHelper
import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.ai.HybridAiService
import com.example.ai.LocalPrivacyShield
import com.example.data.CloudRunInvestigatorClient
import com.example.data.EdgeOpsRepository
import com.example.data.IncidentGrouper
import com.example.data.NetworkMonitor
import com.example.data.UiState
import com.example.data.UserSettings
import com.example.firebase.authStateFlow
import com.example.firebase.signOutUser
import com.example.ui.components.GlobalCopilotFab
import com.example.ui.components.GlobalCopilotSheet
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.ConnectorsScreen
import com.example.ui.screens.InboxScreen
import com.example.ui.screens.OnboardingScreen
import com.example.ui.screens.TicketDetailScreen
import com.example.ui.theme.blueContainer
import com.example.ui.theme.blueOnContainer
import com.example.ui.theme.EdgeOpsTheme
import com.example.ui.theme.bluePrimary
import com.example.ui.theme.canvasLight
import com.example.ui.theme.inkMuted
import com.example.ui.theme.surfaceWhite
import com.example.viewmodel.DetailRuntimeState
import com.example.viewmodel.EdgeOpsViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize Firebase App Check
        configureAppCheck(this, intent)
        EdgeOpsNotificationHelper.ensureChannel(this)
        // Enable edge-to-edge
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        // Content is set last, so the setup above has already run.
        setContent {
            App()
        }
    }
}

/** The app's Compose root: the EdgeOps theme around the sign-in gate. */
@Composable
fun App() {
    EdgeOpsTheme {
        EdgeOpsRoot()
    }
}

/*
 * Hosts the app's top-level Compose UI. It watches connectivity and the signed-in user, and shows
 * the sign-in screen while no user exists. Otherwise it builds a per-user view model and picks a
 * loading spinner, onboarding, or a tabbed main shell. The main shell drives a navigation host
 * with inbox, connections and incident-detail destinations, and uses a bottom bar or a side rail
 * depending on window width. Screen state flows down from view-model flows collected with
 * lifecycle awareness, and user actions go back as view-model calls; two effects handle one-shot
 * events (snackbar text and proactive alerts) and acknowledge each on the view model.
 */
/**
 * Route strings shared by the NavHost destinations and every navigate call. The bar and the rail
 * compare the current destination route against these to decide which tab is selected and whether
 * tabs are shown at all.
 */
const val ROUTE_INBOX = "inbox"
const val ROUTE_CONNECTIONS = "connections"
/**
 * Route pattern with a placeholder. Callers navigate with a concrete path such as "detail/42",
 * while the back-stack destination still reports this pattern, so it never equals a tab route.
 */
const val ROUTE_DETAIL = "detail/{incidentId}"

/**
 * Gates the app on authentication: with no user it shows the sign-in screen, and with a user it
 * hands over to the per-user app.
 */
@Composable
fun EdgeOpsRoot() {
    val ctx = LocalContext.current
    // Remembered per context so recomposition does not build a new monitor each frame. It is given
    // the application context so the monitor does not hold the activity.
    val networkMonitor = remember(ctx) { NetworkMonitor(ctx.applicationContext) }
    // Seeded from a synchronous check so the first frame shows real connectivity instead of a
    // default value that the flow later corrects.
    val isOnline by networkMonitor.observeOnlineStatus()
        .collectAsStateWithLifecycle(initialValue = networkMonitor.isCurrentlyOnline())

    val firebaseAuth = remember { Firebase.auth }
    // Seeded with the current user so an already signed-in user does not briefly see the sign-in
    // screen before the flow's first emission.
    val currentAuthUser by firebaseAuth
        .authStateFlow()
        .collectAsStateWithLifecycle(initialValue = firebaseAuth.currentUser)

    // Copied into a local val because a delegated property cannot be smart-cast; the else branch
    // relies on activeUser being non-null.
    val activeUser = currentAuthUser
    if (activeUser == null) {
        // No navigation happens from here; once the auth flow emits a user, recomposition replaces
        // this branch with the app.
        AuthScreen(
            isOnline = isOnline,
            onSignIn = { firebaseAuth.signInAnonymously() }
        )
    } else {
        // Keyed by uid so a different user gets a fresh app state
        key(activeUser.uid) {
            // Everything below is scoped to this uid, so remembered state and keyed view models
            // start over when a different user signs in.
            val currentUserId = activeUser.uid
            AuthenticatedEdgeOpsApp(currentUserId = currentUserId)
        }
    }
}

/**
 * Runs the signed-in app for one uid. It collects all view-model state, handles notification
 * permission and one-shot events, then picks spinner, onboarding or main shell from settings and
 * Slack status.
 */
@Composable
private fun AuthenticatedEdgeOpsApp(currentUserId: String) {
    val ctx = LocalContext.current
    // Scope tied to this composable's lifetime, passed to signOutUser so sign-out work is
    // cancelled if this part of the UI leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Remembered per context and handed to signOutUser along with the scope above.
    val credentialManager = remember(ctx) {
        CredentialManager.create(ctx)
    }

    // The factory object is rebuilt on each recomposition, but viewModel() only runs its
    // initializer when the store has no instance for the key, so dependencies are built once per
    // user.
    val viewModelFactory = viewModelFactory {
        initializer {
            // The default CreationExtras from an activity carry the Application; if they do not,
            // checkNotNull throws IllegalStateException with this message instead of failing
            // later.
            val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) {
                "APPLICATION_KEY missing from CreationExtras"
            }
            // Dependencies are built inside the initializer so they live exactly as long as the
            // view model. One CloudRunInvestigatorClient instance is shared by the AI service and
            // the view model.
            val repository = EdgeOpsRepository(app.applicationContext)
            // The "edgeops.backendUrl" setting points the client at another backend, such as the
            // replacement server on a developer machine; without it the client's own URL is used.
            val cloudRunClient = System.getProperty("edgeops.backendUrl")
                ?.let { CloudRunInvestigatorClient(baseUrl = it) } ?: CloudRunInvestigatorClient()
            val aiService = HybridAiService(cloudRunClient = cloudRunClient)
            // A second monitor, separate from the root's, owned by the view model; the UI below
            // reads connectivity from the view model rather than from the root.
            val monitor = NetworkMonitor(app.applicationContext)
            EdgeOpsViewModel(repository, aiService, cloudRunClient, monitor, currentUserId)
        }
    }

    // Keying by uid makes the store hold a distinct instance per user, so one user's data is never
    // shown through another user's view model.
    val viewModel: EdgeOpsViewModel = viewModel(
        key = currentUserId,
        factory = viewModelFactory
    )

    // App states
    val settingsUiState by viewModel.settingsUiState.collectAsStateWithLifecycle()
    val organizationState by viewModel.organizationState.collectAsStateWithLifecycle()
    val slackStatus by viewModel.slackStatus.collectAsStateWithLifecycle()
    val slackChannels by viewModel.slackChannels.collectAsStateWithLifecycle()
    val isSyncingSlack by viewModel.isSyncingSlack.collectAsStateWithLifecycle()
    val isOnboardingBusy by viewModel.isOnboardingBusy.collectAsStateWithLifecycle()
    // Incident list state feeds three consumers: the inbox, the detail lookup by id, and the count
    // shown in the copilot sheet.
    val incidentsState by viewModel.incidentsState.collectAsStateWithLifecycle()
    val connectorsState by viewModel.connectorsState.collectAsStateWithLifecycle()
    val selectedFilter by viewModel.selectedFilter.collectAsStateWithLifecycle()
    val isOnline by viewModel.isOnline.collectAsStateWithLifecycle()
    val detailStates by viewModel.detailStates.collectAsStateWithLifecycle()
    val decisionScores by viewModel.decisionScores.collectAsStateWithLifecycle()

    // Global Copilot states
    val globalCopilotMessages by viewModel.globalChatMessages.collectAsStateWithLifecycle()
    // Drives the badge on the copilot button; it is cleared through markGlobalCopilotRead when the
    // sheet opens.
    val unreadProactiveCount by viewModel.unreadProactiveCount.collectAsStateWithLifecycle()
    val isGlobalChatStreaming by viewModel.isGlobalChatStreaming.collectAsStateWithLifecycle()
    // Holds a nullable title and message pair; a non-null value is a pending alert that the effect
    // below shows and then consumes.
    val proactiveNotificationEvent by viewModel.proactiveNotificationEvent.collectAsStateWithLifecycle()

    // Plain remember, not rememberSaveable, so the sheet is closed again after activity recreation
    // or a user switch.
    var showGlobalCopilot by remember { mutableStateOf(false) }

    // --- Runtime POST_NOTIFICATIONS permission (Android 13+ / API 33) ---
    var notificationsEnabled by remember { mutableStateOf(EdgeOpsNotificationHelper.hasPermission(ctx)) }
    // Only the local flag changes here. A denial sets it to false, and a grant lets the next alert
    // through; no confirmation notification is posted from this path.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        notificationsEnabled = isGranted
    }

    // Show a system notification for each proactive event, then consume it
    LaunchedEffect(proactiveNotificationEvent, notificationsEnabled) {
        // The effect restarts when either the event or the flag changes. When the event is null
        // the block does nothing, which covers the rerun that follows consumption.
        proactiveNotificationEvent?.let { (title, message) ->
            if (notificationsEnabled && EdgeOpsNotificationHelper.hasPermission(ctx)) {
                EdgeOpsNotificationHelper.showProactiveAlert(
                    context = ctx,
                    title = title,
                    body = message,
                    notificationId = (System.currentTimeMillis() % 10000).toInt()
                )
            }
            // Consumed whether or not a notification was shown, so a pending event is dropped
            // while alerts are off rather than shown later when they are enabled.
            viewModel.consumeProactiveNotification()
        }
    }

    // A single host shared by the onboarding scaffold and the main scaffold, so messages appear
    // whichever branch is active.
    val snackbarHostState = remember { SnackbarHostState() }
    val snackbarMessage by viewModel.snackbarMessage.collectAsStateWithLifecycle()
    // The effect is keyed on the text: if a new message arrives while one is showing, the running
    // effect is cancelled and the new one is shown.
    LaunchedEffect(snackbarMessage) {
        snackbarMessage?.let {
            if (it.isNotBlank()) {
                // showSnackbar suspends until the snackbar is dismissed or times out, so the
                // message is consumed only after it has been seen.
                snackbarHostState.showSnackbar(it)
                // Clearing the message lets the same text trigger the effect again if it is posted
                // a second time.
                viewModel.consumeSnackbar()
            }
        }
    }

    // Derived state helpers
    val settings = when (val s = settingsUiState) {
        is UiState.Success -> s.data
        is UiState.Loading -> null
        is UiState.Error -> UserSettings(id = currentUserId, userId = currentUserId)
    }

    // True only for a loaded status whose connected flag is true; Loading, Error or connected ==
    // false all count as not connected.
    val slackAuthoritativeConnected = (slackStatus as? UiState.Success)?.data?.connected == true

    // Pre-open guard: prevent app from opening prematurely while fetching settings or verifying status
    val isDecidingRoute = settings == null || (settings.needsOnboarding() && slackStatus is UiState.Loading && isOnline)

    // The spinner is drawn without a Scaffold, so snackbars cannot appear until a route is chosen.
    if (isDecidingRoute) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(canvasLight),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                color = bluePrimary,
                strokeWidth = 2.5.dp
            )
        }
    } else {
        // Onboarding only while Slack is not already connected
        val needsOnboardingUI = settings.needsOnboarding() && !slackAuthoritativeConnected

        if (needsOnboardingUI) {
            // Shown without navigation tabs or the copilot button; the user leaves this branch
            // when settings or Slack status change and recomposition chooses again.
            Scaffold(
                modifier = Modifier
                    .fillMaxSize(),
                snackbarHost = { SnackbarHost(snackbarHostState) },
                containerColor = canvasLight
            ) { padding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.TopStart
                ) {
                    OnboardingScreen(
                        isOnline = isOnline,
                        isBusy = isOnboardingBusy,
                        isCheckingSlack = isSyncingSlack,
                        onCreateWorkspace = CreateWorkspaceRef(viewModel),
                        onRecheckSlackConnection = { viewModel.syncSlackFromBackend(userInitiated = true) },
                        onSignOut = { signOutUser(credentialManager, coroutineScope) }
                    )
                }
            }
        } else {
            // Null unless the Slack status loaded successfully; it is only used for the team-name
            // lookup below.
            val slackStatusData = (slackStatus as? UiState.Success)?.data
            // Name fallback chain that skips blank values: Slack team name, then organization
            // name, then the org name in settings. Example: teamName "" and orgName "Acme" give
            // "Acme"; if all are blank or null the result is null and callers use a fixed label.
            val workspaceName = slackStatusData?.teamName?.takeIf { it.isNotBlank() }
                ?: organizationState?.orgName?.takeIf { it.isNotBlank() }
                ?: settings.orgName?.takeIf { it.isNotBlank() }

            // Created only in the main-shell branch, so returning to onboarding disposes the
            // controller and its back stack.
            val navController = rememberNavController()
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            // Null before the graph is attached; on the detail screen it is the route pattern,
            // which hides the tabs there.
            val currentRoute = navBackStackEntry?.destination?.route

            // Navigation rail instead of the bottom bar from 600dp width on
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The 600dp breakpoint is measured from this box's constraints, so it follows the
                // window size and changes on rotation or resize.
                val useRail = maxWidth >= 600.dp

                Scaffold(
                    modifier = Modifier
                        .fillMaxSize(),
                    containerColor = canvasLight,
                    contentWindowInsets = WindowInsets(0, 0, 0, 0),
                    bottomBar = {
                        val showTabs = currentRoute == ROUTE_INBOX || currentRoute == ROUTE_CONNECTIONS
                        if (!useRail && showTabs) {
                            NavigationBar(
                                containerColor = surfaceWhite,
                                tonalElevation = 0.dp,
                                windowInsets = WindowInsets.navigationBars
                            ) {
                                // Inbox tab in the bottom bar; the rail below repeats the same
                                // selection, navigation and colors for wide windows.
                                NavigationBarItem(
                                    modifier = Modifier.testTag("nav_inbox"),
                                    selected = currentRoute == ROUTE_INBOX,
                                    onClick = {
                                        navController.navigate(ROUTE_INBOX) {
                                            // Pops back to the start destination and saves that
                                            // stack, avoids duplicating the tab on reselect, and
                                            // restores its saved stack. The back stack therefore
                                            // holds at most the start destination plus one tab.
                                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    },
                                    icon = {
                                        Icon(
                                            imageVector = if (currentRoute == ROUTE_INBOX) {
                                                Icons.Rounded.Inbox
                                            } else {
                                                Icons.Outlined.Inbox
                                            },
                                            contentDescription = stringResource(R.string.tab_inbox)
                                        )
                                    },
                                    label = { Text(stringResource(R.string.tab_inbox)) },
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor = bluePrimary,
                                        selectedTextColor = blueOnContainer,
                                        indicatorColor = blueContainer,
                                        unselectedIconColor = inkMuted,
                                        unselectedTextColor = inkMuted
                                    )
                                )
                                // Connections tab, built the same way as the inbox item, with a
                                // test tag for UI tests.
                                NavigationBarItem(
                                    modifier = Modifier.testTag("nav_connections"),
                                    selected = currentRoute == ROUTE_CONNECTIONS,
                                    onClick = {
                                        navController.navigate(ROUTE_CONNECTIONS) {
                                            // Same pop, save and restore options as the inbox tab,
                                            // so switching tabs never grows the back stack.
                                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    },
                                    icon = {
                                        Icon(
                                            imageVector = if (currentRoute == ROUTE_CONNECTIONS) {
                                                Icons.Rounded.Hub
                                            } else {
                                                Icons.Outlined.Hub
                                            },
                                            contentDescription = stringResource(R.string.tab_connections)
                                        )
                                    },
                                    label = { Text(stringResource(R.string.tab_connections)) },
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor = bluePrimary,
                                        selectedTextColor = blueOnContainer,
                                        indicatorColor = blueContainer,
                                        unselectedIconColor = inkMuted,
                                        unselectedTextColor = inkMuted
                                    )
                                )
                            }
                        }
                    },
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                    floatingActionButton = {
                        GlobalCopilotFab(
                            unreadCount = unreadProactiveCount,
                            onClick = {
                                viewModel.markGlobalCopilotRead()
                                showGlobalCopilot = true
                            }
                        )
                    }
                ) { innerPadding ->
                    Row(
                        modifier = Modifier.fillMaxSize().padding(innerPadding),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Computed again here because this lambda is a separate scope from the
                        // bottom bar's.
                        val showTabs = currentRoute == ROUTE_INBOX || currentRoute == ROUTE_CONNECTIONS
                        // Only one of the bar and the rail can show at a time, because they test
                        // useRail in opposite ways.
                        if (useRail && showTabs) {
                            NavigationRail(containerColor = surfaceWhite) {
                                // Rail version of the inbox tab; unlike the bar items it has no
                                // test tag.
                                NavigationRailItem(
                                    selected = currentRoute == ROUTE_INBOX,
                                    onClick = {
                                        navController.navigate(ROUTE_INBOX) {
                                            // Same tab-navigation options as the bottom bar, so
                                            // both layouts keep identical back-stack behavior.
                                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    },
                                    icon = {
                                        Icon(
                                            imageVector = if (currentRoute == ROUTE_INBOX) {
                                                Icons.Rounded.Inbox
                                            } else {
                                                Icons.Outlined.Inbox
                                            },
                                            contentDescription = stringResource(R.string.tab_inbox)
                                        )
                                    },
                                    label = { Text(stringResource(R.string.tab_inbox)) },
                                    colors = NavigationRailItemDefaults.colors(
                                        selectedIconColor = bluePrimary,
                                        selectedTextColor = blueOnContainer,
                                        indicatorColor = blueContainer,
                                        unselectedIconColor = inkMuted,
                                        unselectedTextColor = inkMuted
                                    )
                                )
                                // Rail version of the connections tab, mirroring the bar item.
                                NavigationRailItem(
                                    selected = currentRoute == ROUTE_CONNECTIONS,
                                    onClick = {
                                        navController.navigate(ROUTE_CONNECTIONS) {
                                            // Same save and restore pattern as the other tab
                                            // entries.
                                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    },
                                    icon = {
                                        Icon(
                                            imageVector = if (currentRoute == ROUTE_CONNECTIONS) {
                                                Icons.Rounded.Hub
                                            } else {
                                                Icons.Outlined.Hub
                                            },
                                            contentDescription = stringResource(R.string.tab_connections)
                                        )
                                    },
                                    label = { Text(stringResource(R.string.tab_connections)) },
                                    colors = NavigationRailItemDefaults.colors(
                                        selectedIconColor = bluePrimary,
                                        selectedTextColor = blueOnContainer,
                                        indicatorColor = blueContainer,
                                        unselectedIconColor = inkMuted,
                                        unselectedTextColor = inkMuted
                                    )
                                )
                            }
                        }
                        // weight(1f) gives the host the width left over after the rail, and
                        // widthIn caps content at 840dp on wide screens.
                        NavHost(
                            navController = navController,
                            startDestination = ROUTE_INBOX,
                            modifier = Modifier
                                .weight(1f)
                                .widthIn(max = 840.dp)
                        ) {
                            composable(ROUTE_INBOX) {
                                // Gets the same incident and score state as the detail screen, so
                                // both views show the same data.
                                InboxScreen(
                                    incidentsState = incidentsState,
                                    decisionScores = decisionScores,
                                    selectedFilter = selectedFilter,
                                    orgName = workspaceName.orEmpty(),
                                    isOnline = isOnline,
                                    isSyncing = isSyncingSlack,
                                    onFilterSelected = SelectFilterRef(viewModel),
                                    onReindex = { viewModel.syncSlackFromBackend(userInitiated = true) },
                                    onOpenIncident = { id -> navController.navigate("detail/$id") },
                                    onSignOut = { signOutUser(credentialManager, coroutineScope) }
                                )
                            }

                            composable(ROUTE_CONNECTIONS) {
                                // Receives settings as a non-null value, which the onboarding
                                // check above guarantees.
                                ConnectorsScreen(
                                    settings = settings,
                                    org = organizationState,
                                    slackStatus = slackStatus,
                                    slackChannels = slackChannels,
                                    connectorsState = connectorsState,
                                    isOnline = isOnline,
                                    isSyncingSlack = isSyncingSlack,
                                    onRefreshSlack = { viewModel.syncSlackFromBackend(userInitiated = true) },
                                    onConnectMcpServer = ConnectMcpServerRef(viewModel),
                                    onImportOpenApiSpec = ImportOpenApiSpecRef(viewModel),
                                    onToggleConnector = ToggleConnectorRef(viewModel),
                                    onDeleteConnector = DeleteConnectorRef(viewModel)
                                )
                            }

                            // Detail destination; the incident id is taken from the path as a
                            // string argument.
                            composable(
                                route = ROUTE_DETAIL,
                                arguments = listOf(
                                    navArgument("incidentId") { type = NavType.StringType }
                                )
                            ) { backStackEntry ->
                                val incidentId = backStackEntry.arguments?.getString("incidentId") ?: ""
                                // The plain list from the outer state. Loading or Error give an
                                // empty list, so the lookup below finds nothing.
                                val incidents = (incidentsState as? UiState.Success)?.data ?: emptyList()
                                // May be null when the list is not loaded or the id is unknown;
                                // the detail screen receives the null as is.
                                val incident = incidents.find { it.id == incidentId }
                                
                                // Counts incidents whose grouping key matches this one, using
                                // titles cleaned by the privacy shield. Example: three incidents
                                // share a key, so the count is 3. It is recomputed only when the
                                // incident or list changes, and has a floor of 1.
                                val occurrenceCount = remember(incident, incidents) {
                                    if (incident == null) 1
                                    else {
                                        val cleanTitle = LocalPrivacyShield.deriveCleanTitle(incident.title, incident.rawMessage, incident.channel)
                                        val compoundKey = IncidentGrouper.buildKey(incident, cleanTitle)
                                        incidents.count { otherInc ->
                                            val otherTitle = LocalPrivacyShield.deriveCleanTitle(otherInc.title, otherInc.rawMessage, otherInc.channel)
                                            IncidentGrouper.buildKey(otherInc, otherTitle) == compoundKey
                                        }.coerceAtLeast(1)
                                    }
                                }

                                // A default state is used until the view model records runtime
                                // state for this id.
                                val detailState = detailStates[incidentId] ?: DetailRuntimeState()

                                // Saved tools are requested only for an incident that lists tools
                                // used; otherwise the list stays empty without calling the view
                                // model.
                                val savedTools = remember(incident) {
                                    if (incident != null && incident.toolsUsed.isNotEmpty()) viewModel.savedToolsForIncident(incident) else emptyList()
                                }

                                // The triage-chat callback captures occurrenceCount, so replies
                                // see the same count the screen shows.
                                TicketDetailScreen(
                                    incident = incident,
                                    occurrenceCount = occurrenceCount,
                                    incidentScores = decisionScores[incidentId],
                                    detailState = detailState,
                                    savedToolsForTicket = savedTools,
                                    isOnline = isOnline,
                                    onBack = { navController.popBackStack() },
                                    onRerunLocalTriage = RerunLocalTriageRef(viewModel),
                                    onToggleNoise = ToggleNoiseStatusRef(viewModel),
                                    onCheckWhatHappened = CheckWhatHappenedRef(viewModel),
                                    onMarkResolved = MarkIncidentResolvedRef(viewModel),
                                    onSendChat = { prompt -> incident?.let { viewModel.sendTriageChat(it, occurrenceCount, prompt) } }
                                )
                            }
                        }
                    }
                }

                // Global copilot sheet
                if (showGlobalCopilot) {
                    // Drawn after the Scaffold inside the same box, so the sheet sits above the
                    // whole shell; the same fixed label is used wherever the workspace name is
                    // null.
                    GlobalCopilotSheet(
                        workspaceName = workspaceName ?: "CalmDuty",
                        trackedCount = (incidentsState as? UiState.Success)?.data?.size ?: 0,
                        messages = globalCopilotMessages,
                        isStreaming = isGlobalChatStreaming,
                        notificationsEnabled = notificationsEnabled,
                        onDismiss = { showGlobalCopilot = false },
                        onRequestWindowBriefing = {
                            viewModel.requestExecutiveBriefing(workspaceName ?: "CalmDuty")
                        },
                        onSendPrompt = { prompt ->
                            viewModel.sendGlobalCopilotPrompt(workspaceName ?: "CalmDuty", prompt)
                        },
                        onToggleNotifications = {
                            if (!EdgeOpsNotificationHelper.hasPermission(ctx) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                // Turning the flag off stops later alerts in the effect above,
                                // even though the system permission stays granted.
                                notificationsEnabled = !notificationsEnabled
                            }
                        },
                        onTestNotification = {
                            if (!EdgeOpsNotificationHelper.hasPermission(ctx) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // Same permission gate as the toggle. After a grant, only the
                                // result callback runs, so no confirmation notification is posted
                                // until this is tapped again.
                                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                // Sets the flag and at once posts a confirmation that includes the
                                // number of loaded incidents.
                                notificationsEnabled = true
                                // Uses a fixed notification id, unlike the time-derived ids of
                                // proactive alerts.
                                EdgeOpsNotificationHelper.showProactiveAlert(
                                    ctx,
                                    "${workspaceName ?: "CalmDuty"} · CalmDuty Copilot",
                                    "Proactive alerts active — watching ${(incidentsState as? UiState.Success)?.data?.size ?: 0} live Slack threads privately on your Pixel.",
                                    2026
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}
