// Stand-in for the material3 pull-refresh package (eu.bambooapps.material3.pullrefresh), which no registry
// serves: hands on to Compose material's pull-refresh (androidx.compose.material.pullrefresh), with the
// indicator in the Material 3 theme's colours.
package eu.bambooapps.material3.pullrefresh

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.material.pullrefresh.PullRefreshIndicator as MaterialPullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState as MaterialPullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh as materialPullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState as rememberMaterialPullRefreshState

/** The state of a pull-to-refresh gesture; wraps Compose material's state. */
@OptIn(ExperimentalMaterialApi::class)
class PullRefreshState internal constructor(internal val state: MaterialPullRefreshState)

/** A remembered state that calls [onRefresh] when the user pulls past the threshold and lets go. */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun rememberPullRefreshState(refreshing: Boolean, onRefresh: () -> Unit): PullRefreshState {
    val state = rememberMaterialPullRefreshState(refreshing, onRefresh)
    return remember(state) { PullRefreshState(state) }
}

/** Feeds nested scroll from the content to [state]. */
@OptIn(ExperimentalMaterialApi::class)
fun Modifier.pullRefresh(state: PullRefreshState): Modifier = materialPullRefresh(state.state)

/** The indicator that follows the pull and spins while [refreshing]. */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun PullRefreshIndicator(refreshing: Boolean, state: PullRefreshState, modifier: Modifier = Modifier) {
    MaterialPullRefreshIndicator(
        refreshing,
        state.state,
        modifier,
        backgroundColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary
    )
}
