/*
 * Compose UI tests of the photo picker, run under Robolectric against the fake gallery from
 * DevicePhotos. setUp builds a bare activity, installs the gallery and initializes the view model
 * before any test sets content, so each test starts with the local photos available. Photo cells
 * are found by their semantics, and the checks read the selection straight from
 * viewModel.selectedPhotos. The tests cover tapping, drag selection that adds or removes a range
 * depending on where it starts, a list that changes under the grid, the partial-access hint cell,
 * a selection shared across albums, single selection in the sheet and each source's logged-out
 * view.
 */
package com.zenvatia.printicularandroid.ui.photopicker

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.Manifest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertCountEquals
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.ui.photopicker.model.DataSourceState
import com.zenvatia.printicularandroid.ui.photopicker.view.PhotoPicker
import com.zenvatia.printicularandroid.ui.photopicker.view.PhotoPickerBottomSheet
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import host.DevicePhotos

@RunWith(RobolectricTestRunner::class)
class PhotoPickerTest {
    /**
     * The empty rule sets no content of its own; each test calls setContent on the activity built
     * in setUp.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * JUnit makes a new test instance for every test, so each test gets a fresh view model and
     * starts with no selection.
     */
    private val viewModel = PhotoDataSourceViewModel()
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        DevicePhotos.install(activity.application)
        // Runs before any content is set, so the picker has its data sources the first time it
        // composes.
        viewModel.initialize(activity, PrinticularSDK.shared(activity), false)
    }

    // Clickable, with no role (tabs, buttons) and no description (the sheet's scrim).
    private val photoCells = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)

    /**
     * Returns the centre of the index-th photo cell in root coordinates, which the drag gestures
     * use as touch points.
     */
    private fun cellCenter(index: Int): Offset =
        rule.onAllNodes(photoCells)[index].fetchSemanticsNode().boundsInRoot.center

    /**
     * Keeps the order in which photos were selected, which is why the drag checks sort the ids
     * before comparing.
     */
    private fun selectedIds() = viewModel.selectedPhotos.map { it.id }

    @Test
    fun showsTheDevicePhotosAndSelectsByTapAndByDrag() {
        activity.setContent { PhotoPicker(viewModel) {} }
        // Waits up to five seconds until every gallery photo has a cell.
        rule.waitUntil(5_000) { rule.onAllNodes(photoCells).fetchSemanticsNodes().size == DevicePhotos.COUNT }
        rule.onAllNodesWithText("All Photos", substring = true).assertCountEquals(1)

        // Cells run from local_8 down to local_1, so cell 1 is local_7; a second tap on it clears
        // the selection.
        rule.onAllNodes(photoCells)[1].performClick()
        assertEquals(listOf("local_7"), selectedIds())
        rule.onAllNodes(photoCells)[1].performClick()
        assertEquals(emptyList<String>(), selectedIds())

        // A drag that starts on an unselected photo adds the range it covers...
        // (First a short sideways move, which the grid's vertical scrolling leaves to the drag.)
        rule.onRoot().performTouchInput { down(cellCenter(0)); moveBy(Offset(20f, 0f)); moveTo(cellCenter(5)); up() }
        // Cells 0 to 5 cover local_8 down to local_3, and all six are added.
        assertEquals((8 downTo 3).map { "local_$it" }, selectedIds().sortedDescending())
        // ...one that starts on a selected photo removes the range.
        rule.onRoot().performTouchInput { down(cellCenter(1)); moveBy(Offset(20f, 0f)); moveTo(cellCenter(3)); up() }
        // Cells 1 to 3 cover local_7 to local_5; removing them leaves local_8, local_4 and
        // local_3.
        assertEquals(listOf("local_8", "local_4", "local_3"), selectedIds().sortedDescending())
    }

    @Test
    fun aDragSelectsFromTheListShownAfterItChanged() {
        activity.setContent { PhotoPicker(viewModel) {} }
        rule.waitUntil(5_000) { rule.onAllNodes(photoCells).fetchSemanticsNodes().size == DevicePhotos.COUNT }
        // A tap and its undo: the grid's gestures are now handled with the list shown first.
        rule.onAllNodes(photoCells)[0].performClick()
        rule.onAllNodes(photoCells)[0].performClick()
        assertEquals(emptyList<String>(), selectedIds())
        // The grid stays while its list changes: it now shows local_6 down to local_1.
        rule.runOnIdle { viewModel.selectedDataSource.value!!.photos = viewModel.selectedDataSource.value!!.photos!!.drop(2) }
        // Waits until the grid shows the shorter list, so the cell centres used below belong to
        // the new cells.
        rule.waitUntil(5_000) { rule.onAllNodes(photoCells).fetchSemanticsNodes().size == DevicePhotos.COUNT - 2 }

        rule.onRoot().performTouchInput { down(cellCenter(0)); moveBy(Offset(20f, 0f)); moveTo(cellCenter(2)); up() }
        // Cells 0 to 2 are now local_6 to local_4, so the drag maps its positions through the
        // current list and not the one shown at the first tap.
        assertEquals(listOf("local_6", "local_5", "local_4"), selectedIds().sortedDescending())
    }

    @Test
    fun withPartialAccessADragSelectsThePhotosUnderIt() {
        // Partial access puts the permission hint in the grid ahead of the photos.
        shadowOf(activity.application).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        activity.setContent { PhotoPicker(viewModel) {} }
        // The hint is clickable too: it is the first of the cells.
        rule.waitUntil(5_000) { rule.onAllNodes(photoCells).fetchSemanticsNodes().size == DevicePhotos.COUNT + 1 }
        // The hint takes cell 0, so cells 1 to 3 are local_8 to local_6.
        rule.onRoot().performTouchInput { down(cellCenter(1)); moveBy(Offset(20f, 0f)); moveTo(cellCenter(3)); up() }
        assertEquals(listOf("local_8", "local_7", "local_6"), selectedIds().sortedDescending())
    }

    @Test
    fun aPhotoPickedInAnAlbumIsPickedInAllPhotos() {
        activity.setContent { Column { PhotoPicker(viewModel) {} } }
        rule.waitUntil(5_000) { rule.onAllNodes(photoCells).fetchSemanticsNodes().size == DevicePhotos.COUNT }
        // Opening the album menu from "All Photos" and choosing "Camera" leaves half of the photos
        // in the grid.
        rule.onNodeWithText("All Photos", substring = true).performClick()
        rule.onNodeWithText("Camera", substring = true).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(photoCells).fetchSemanticsNodes().size == DevicePhotos.COUNT / 2 }
        rule.onAllNodes(photoCells)[0].performClick()

        rule.onNodeWithText("Camera", substring = true).performClick()
        rule.onNodeWithText("All Photos", substring = true).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(photoCells).fetchSemanticsNodes().size == DevicePhotos.COUNT }
        // The photo picked in Camera shows as selected at index 0 of All Photos, and tapping it
        // there empties the selection, so both albums share one selection.
        assertTrue(viewModel.isSelected(viewModel.selectedDataSource.value!!.photos!![0]))
        rule.onAllNodes(photoCells)[0].performClick()
        assertEquals(emptyList<String>(), selectedIds())
    }

    @Test
    fun singleSelectionAppliesAndClosesTheSheet() {
        var applied = emptyList<String>()
        // With a limit of one, a single tap applies the selection at once and the sheet closes.
        viewModel.setSelectionLimit(1)
        activity.setContent { PhotoPickerBottomSheet(viewModel, {}) { applied = selectedIds() } }
        rule.waitUntil(5_000) { rule.onAllNodes(photoCells).fetchSemanticsNodes().size == DevicePhotos.COUNT }

        // Cell 2 is local_6; after applying, the sheet is gone and no photo cells remain.
        rule.onAllNodes(photoCells)[2].performClick()
        rule.waitForIdle()
        assertEquals(listOf("local_6"), applied)
        assertEquals(0, rule.onAllNodes(photoCells).fetchSemanticsNodes().size)
    }

    @Test
    fun eachLoggedOutSourceShowsItsLogInView() {
        // Every source is marked logged out before composing, so each one shows its log-in view
        // instead of photos.
        viewModel.photoDataSources.forEach { it.state = DataSourceState.LOGGED_OUT }
        activity.setContent { PhotoPicker(viewModel) {} }
        val expected = mapOf(
            EnumSourceType.LOCAL to "Enable",
            EnumSourceType.FACEBOOK to "Log in to Facebook to print your photos from there.",
            EnumSourceType.INSTAGRAM to "Connect Instagram",
            EnumSourceType.GOOGLE_PHOTOS to "Choose in Google Photos"
        )
        viewModel.photoDataSources.forEach { source ->
            rule.runOnIdle { viewModel.setSelectedDataSource(source) }
            rule.onNodeWithText(expected.getValue(source.sourceType)).assertIsDisplayed()
        }
    }
}
