/*
 * Keeps the picker's state in Compose snapshot state so the views recompose on change: the
 * sources, the selected source, the selected photos and a pending URL for the Google Photos
 * picker. Each source's progress lives in its own state field. login, loadAlbums and loadPhotos
 * move it between LOADING, LOGGED_IN, SHOWING_ALBUMS and FAILED_TO_LOAD. Calls to a source are
 * RxJava streams, held in one CompositeDisposable that is cleared along with the view model. Until
 * initialize runs there is no source, and every source action returns without doing anything.
 */
package com.zenvatia.printicularandroid.ui.photopicker.viewmodel

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.photokit.models.Album
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.PhotoAlbum
import com.zenvatia.photokit.models.PhotoSource
import com.zenvatia.photokit.source.FacebookSource
import com.zenvatia.photokit.source.GooglePhotosSource
import com.zenvatia.photokit.source.InstagramSource
import com.zenvatia.photokit.source.LocalSource
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.extensions.getActivity
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.ui.photopicker.model.DataSourceState
import com.zenvatia.printicularandroid.ui.photopicker.model.PhotoDataSource
import com.zenvatia.printicularandroid.ui.photopicker.model.WallArtPagingSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.Flow

/**
 * State of the photo picker: its photo sources (one tab each), the selected source, what each
 * has loaded, the selection with its limit, the Google Photos picker session and the wall-art
 * pager.
 */
class PhotoDataSourceViewModel : ViewModel() {

    /**
     * initialize fills this once, in tab order. A source's index here is also its pager page, as
     * NoItemsView relies on.
     */
    val photoDataSources: SnapshotStateList<PhotoDataSource> = mutableStateListOf()

    val selectedDataSource: MutableState<PhotoDataSource?> = mutableStateOf(null)

    /**
     * Keeps the order in which photos were picked. Membership is decided by equality, so a photo
     * added through onPhotoSelected appears at most once.
     */
    val selectedPhotos: SnapshotStateList<Photo> = mutableStateListOf()

    /** A URL to open in a browser tab (the Google Photos picker); null when there is none. */
    val launchWebView: MutableState<String?> = mutableStateOf(null)

    private var selectionLimit: Int? = null
    private var tracker: AnalyticsTracker? = null
    /**
     * Built once in initialize and cached in viewModelScope, so loaded pages are kept across
     * recompositions and tab switches until the view model is cleared.
     */
    private var wallArtPager: Flow<PagingData<Photo>>? = null
    /**
     * Set by createSession. handleWebViewResult does nothing until a session exists.
     */
    private var googleSessionId: String? = null
    private val disposables = CompositeDisposable()

    /** The wall-art pager while wall art is the selected source; null otherwise. */
    val pager: Flow<PagingData<Photo>>?
        get() = if (selectedDataSource.value?.sourceType == EnumSourceType.WALL_ART) wallArtPager else null

    /**
     * Sets up the sources once: the device's photos, Facebook, Instagram, Google Photos and, when
     * showWallArt is set, wall art from the print server. A source already logged in starts in
     * LOGGED_IN; the first source is selected.
     */
    fun initialize(context: Context, sdk: PrinticularSDK, showWallArt: Boolean) {
        // Once sources exist this returns early, so a repeated call leaves the sources, their
        // states and the selection as they are.
        if (photoDataSources.isNotEmpty()) return
        val sources = mutableListOf(
            PhotoDataSource(EnumSourceType.LOCAL, LocalSource()),
            PhotoDataSource(EnumSourceType.FACEBOOK, FacebookSource()),
            PhotoDataSource(EnumSourceType.INSTAGRAM, InstagramSource()),
            PhotoDataSource(EnumSourceType.GOOGLE_PHOTOS, GooglePhotosSource())
        )
        if (showWallArt) {
            // Wall art has no photo source and gets its photos from the pager. Its null
            // photoSource makes the loop below count it as logged in.
            sources.add(PhotoDataSource(EnumSourceType.WALL_ART, null))
            wallArtPager = Pager(PagingConfig(pageSize = WALL_ART_PAGE_SIZE)) { WallArtPagingSource(sdk) }
                .flow.cachedIn(viewModelScope)
        }
        sources.forEach {
            // The Facebook SDK throws while it is not set up (no app id): such a source starts
            // logged out, and logging in reports the error.
            val loggedIn = runCatching { it.photoSource?.isLoggedIn(context) ?: true }.getOrDefault(false)
            it.state = if (loggedIn) DataSourceState.LOGGED_IN else DataSourceState.LOGGED_OUT
        }
        photoDataSources.addAll(sources)
        // The device's photos, the first source, start out selected.
        selectedDataSource.value = sources.first()
    }

    fun setTracker(tracker: AnalyticsTracker?) {
        this.tracker = tracker
    }

    /** At most limit photos can be selected; null for no limit. */
    fun setSelectionLimit(limit: Int?) {
        selectionLimit = limit
    }

    fun setSelectedPhotos(photos: List<Photo>) {
        selectedPhotos.clear()
        selectedPhotos.addAll(photos)
    }

    /** A limit of one: a pick replaces the selection and completes the choice. */
    fun isSingleSelection(): Boolean = selectionLimit == 1

    fun isSelected(photo: Photo): Boolean = photo in selectedPhotos

    /**
     * Selects (isSelected true) or deselects (false) the photo; with no isSelected the photo's
     * selection is toggled. In single selection a pick replaces the selection; otherwise a pick
     * past the limit is ignored.
     */
    fun onPhotoSelected(photo: Photo, isSelected: Boolean = !this.isSelected(photo)) {
        // Deselection is checked first, so it works even in single selection or at the limit.
        if (!isSelected) {
            selectedPhotos.remove(photo)
        } else if (isSingleSelection()) {
            // The pick replaces the whole selection, so the new photo becomes the only one
            // selected.
            setSelectedPhotos(listOf(photo))
        } else if (photo !in selectedPhotos && selectedPhotos.size < (selectionLimit ?: Int.MAX_VALUE)) {
            // With a limit of 3 and three photos already selected, 3 < 3 fails and the pick is
            // dropped. A null limit compares against Int.MAX_VALUE, so picks are not capped.
            selectedPhotos.add(photo)
        }
    }

    fun setSelectedDataSource(dataSource: PhotoDataSource) {
        selectedDataSource.value = dataSource
    }

    /** Shows the selected source's album list, or hides it when it shows. */
    fun toggleAlbumList(dataSource: PhotoDataSource) {
        // Every state other than SHOWING_ALBUMS, including LOADING and FAILED_TO_LOAD, switches to
        // SHOWING_ALBUMS.
        dataSource.state = if (dataSource.state == DataSourceState.SHOWING_ALBUMS) DataSourceState.LOGGED_IN
        else DataSourceState.SHOWING_ALBUMS
    }

    /** Shows the album's photos, loading them again. */
    fun selectAlbum(dataSource: PhotoDataSource, album: Album) {
        dataSource.selectedAlbum = album
        // photos goes back to null so the previous album's photos are not kept for the new one.
        dataSource.photos = null
        dataSource.state = DataSourceState.LOGGED_IN
    }

    /**
     * Logs in to the selected source (for the device's photos: asks for access). On success the
     * source is LOGGED_IN and its albums load next.
     */
    fun login(context: Context) {
        // With no selected source, no photo source (as for wall art) or no activity behind the
        // context, the call ends silently.
        val dataSource = selectedDataSource.value ?: return
        val source = dataSource.photoSource ?: return
        val activity = context.getActivity() ?: return
        // A failed login is only logged, and the source's state does not change.
        disposables.add(source.login(activity)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // After a login, any albums from before are dropped.
                dataSource.albumList = null
                dataSource.state = DataSourceState.LOGGED_IN
            }, { error ->
                tracker?.logError("photo_source_login_failed", "${dataSource.sourceType}: ${error.message}")
            }))
    }

    /**
     * Loads the selected source's albums and selects the first; for wall art, starts its pages
     * again. Failing, the source shows the retry view.
     */
    fun loadAlbums(context: Context) {
        selectedDataSource.value?.let { loadAlbums(context, it) }
    }

    private fun loadAlbums(context: Context, dataSource: PhotoDataSource) {
        // Wall art has no albums to fetch. An empty album list and LOGGED_IN are enough, because
        // its photos come from the pager.
        if (dataSource.sourceType == EnumSourceType.WALL_ART) {
            dataSource.albumList = emptyList()
            dataSource.state = DataSourceState.LOGGED_IN
            return
        }
        val source = dataSource.photoSource ?: return
        // LOADING is set before subscribing. Success replaces it with LOGGED_IN and failure with
        // FAILED_TO_LOAD.
        dataSource.state = DataSourceState.LOADING
        disposables.add(source.loadAlbums(context)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ albums ->
                dataSource.albumList = albums
                // An empty album list leaves no album selected.
                dataSource.selectedAlbum = albums.firstOrNull()
                dataSource.photos = null
                dataSource.state = DataSourceState.LOGGED_IN
            }, { error -> failed(dataSource, "load_albums_failed", error) }))
    }

    /**
     * Loads the album's photos into the selected source; a source that pages shows each page as
     * it comes.
     */
    fun loadPhotos(context: Context, album: Album?) {
        val dataSource = selectedDataSource.value ?: return
        val source = dataSource.photoSource ?: return
        // Only a PhotoAlbum can be loaded. Any other Album type, or null, returns before the state
        // turns LOADING.
        val photoAlbum = album as? PhotoAlbum ?: return
        dataSource.state = DataSourceState.LOADING
        disposables.add(source.loadPhotos(context, photoAlbum)
            .map { it.toList() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ photos ->
                dataSource.photos = photos
                dataSource.state = DataSourceState.LOGGED_IN
            }, { error -> failed(dataSource, "load_photos_failed", error) }))
    }

    /**
     * Starts a Google Photos picker session (signing in first when needed) and opens its page.
     */
    fun createSession(context: Context) {
        val source = googleSource() ?: return
        val activity = context.getActivity() ?: return
        disposables.add(source.createSession(activity)
            .subscribe({ session ->
                googleSessionId = session[1]
                showWebView(session[0])
            }, { error ->
                tracker?.logError("google_photos_session_failed", error.message)
            }))
    }

    fun showWebView(url: String?) {
        // Setting null clears the pending request.
        launchWebView.value = url
    }

    /**
     * Back from the Google Photos picker page: when the user has finished picking in the
     * session, the picked photos load as Google Photos' album.
     */
    fun handleWebViewResult(resultCode: Int, context: Context) {
        // resultCode only goes into the error log. Whether photos were picked comes from asking
        // the session.
        val dataSource = photoDataSources.firstOrNull { it.sourceType == EnumSourceType.GOOGLE_PHOTOS } ?: return
        val source = googleSource() ?: return
        val sessionId = googleSessionId ?: return
        disposables.add(source.getPickerStatus(context, sessionId)
            .subscribe({ picked ->
                if (picked) loadAlbums(context, dataSource)
            }, { error ->
                tracker?.logError("google_photos_session_failed", "result $resultCode: ${error.message}")
            }))
    }

    private fun googleSource(): GooglePhotosSource? =
        photoDataSources.firstOrNull { it.sourceType == EnumSourceType.GOOGLE_PHOTOS }?.photoSource as? GooglePhotosSource

    /**
     * Every load failure is logged with the source type and leaves the source in FAILED_TO_LOAD.
     */
    private fun failed(dataSource: PhotoDataSource, action: String, error: Throwable) {
        tracker?.logError(action, "${dataSource.sourceType}: ${error.message}")
        dataSource.state = DataSourceState.FAILED_TO_LOAD
    }

    override fun onCleared() {
        // clear disposes every pending login, load and session call, so none of their callbacks
        // runs after the view model is cleared.
        disposables.clear()
    }

    private companion object {
        const val WALL_ART_PAGE_SIZE = 20
    }
}
