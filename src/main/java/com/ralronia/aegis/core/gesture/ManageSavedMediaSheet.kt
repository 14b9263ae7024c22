/*
 * Shows how much space saved offline videos take and lets the user delete the ones unplayed for
 * more than 7 days, more than 30 days, or all of them. After the labels are set, loadSavedMedia
 * runs two async queries, merges their results and hands them to updateStats, which drops hidden
 * ids, sorts bytes by last-played age and fills the views. The delete buttons are wired only after
 * that first load. Each deletion removes ids through the download manager and recomputes from the
 * cached lists. The media that is playing now is instead hidden and deleted later by a WorkManager
 * job.
 */
package com.ralronia.aegis.core.gesture

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ralronia.aegis.R
import com.ralronia.aegis.core.binding.VdoSavedMediaBinding
import com.ralronia.aegis.core.manifest.Logger
import com.ralronia.aegis.core.messages.FeatureFlags
import com.ralronia.aegis.core.offline.OfflineStore
import com.ralronia.aegis.offline.DownloadStatus
import com.ralronia.aegis.offline.VdoDownloadManager
import com.ralronia.aegis.workers.DeleteOfflineMediaWorker
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class ManageSavedMediaSheet : BottomSheetDialogFragment() {

    /**
     * Inflated in onCreateView, so any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: VdoSavedMediaBinding
    /**
     * Null until the first updateStats, which is why each click listener checks it before
     * deleting.
     */
    var stats: StorageSummary? = null
    lateinit var downloadManager: VdoDownloadManager
    /**
     * Read from the "current_playing_media_id" argument; when it is null, every chosen id is
     * removed at once and no deferred work is queued.
     */
    var currentMediaId: String? = null
    /**
     * Ids still counted on the sheet; deleteSelected shrinks it and then rebuilds the stats from
     * it.
     */
    val selectedMediaIds = ArrayList<String>()
    /**
     * Kept so a deletion can recompute without a new query; entries whose id left selectedMediaIds
     * are simply not counted.
     */
    val statuses = ArrayList<DownloadStatus>()

    /**
     * Totals for one pass of updateStats; ids with no last-played entry count only toward
     * totalBytes and mediaIds.
     */
    class StorageSummary(val lastPlayedTimes: Map<String, Date>?) {
        val mediaIds = ArrayList<String>()
        val unusedWeekIds = ArrayList<String>()
        val unusedMonthIds = ArrayList<String>()
        var totalBytes = 0L
        var unusedWeekBytes = 0L
        var unusedMonthBytes = 0L

        companion object {
            /**
             * The largest unit that is at least 1 wins, shown to one decimal. For example,
             * 1,600,000 bytes shows as "1.5 MB", 600 MB as "600.0 MB" and 1.5 GB as "1.5 GB".
             */
            fun formatBytes(bytes: Long): String {
                val kb = bytes / 1024.0
                val mb = kb / 1024.0
                val gb = mb / 1024.0
                if (gb >= 1) {
                    return "${Math.round(gb * 10) / 10.0} GB"
                } else if (mb >= 1) {
                    return "${Math.round(mb * 10) / 10.0} MB"
                }
                // Everything below 1 MB, including 0 bytes ("0.0 KB"), lands here.
                return "${Math.round(kb * 10) / 10.0} KB"
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        downloadManager = VdoDownloadManager.getInstance(requireContext())
        binding.btnClose.setOnClickListener { dismiss() }
        currentMediaId = requireArguments().getString("current_playing_media_id")

        val clearStorage = FeatureFlags.getString(requireContext(), "CLEAR_OFFLINE_VIDEOS", R.string.vdo_clear_storage)
        binding.tvClearStorage.text = clearStorage

        val manageSavedFiles = FeatureFlags.getString(requireContext(), "MANAGE_YOUR_SAVED_VIDEO_FILES", R.string.vdo_manage_your_saved_video_files)
        binding.tvManageSavedFiles.text = manageSavedFiles

        val deleteVideosFromLastWeek = FeatureFlags.getString(requireContext(),
            "DELETE_VIDEOS_UNUSED_FROM_LAST_7_DAYS", R.string.vdo_delete_videos_unused_from_last_7_days
        )
        binding.tvDeleteCardTitle1.text = deleteVideosFromLastWeek

        val savedFiles = FeatureFlags.getString(requireContext(), "SAVED_FILES", R.string.vdo_saved_file_s)
        binding.tvSavedFilesLabel.text = savedFiles

        val usedSpace = FeatureFlags.getString(requireContext(), "USED_SPACE", R.string.vdo_used_space)
        binding.tvSavedSizeLabel.text = usedSpace

        val deleteVideosFromLastMonth = FeatureFlags.getString(requireContext(),
            "DELETE_VIDEOS_UNUSED_FROM_LAST_ONE_MONTH", R.string.vdo_delete_videos_unused_from_last_one_month
        )
        binding.tvDeleteCardTitle2.text = deleteVideosFromLastMonth

        val deleteAllSavedVideos = FeatureFlags.getString(requireContext(),
            "DELETE_ALL_SAVED_VIDEOS", R.string.vdo_delete_all_saved_videos
        )
        binding.tvDeleteCardTitle3.text = deleteAllSavedVideos

        loadSavedMedia()
    }

    /**
     * Read back through the theme property when onCreateDialog builds the dialog.
     */
    override fun getTheme(): Int {
        return R.style.NoBackgroundDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        // open fully expanded
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToParent is false because the dialog attaches the returned root itself.
        binding = VdoSavedMediaBinding.inflate(inflater, container, false)
        val sheetLayoutDir =
            requireActivity().window.decorView.layoutDirection // follow the activity's layout direction
        binding.root.setBackgroundResource(R.drawable.vdo_rounded_dialog)
        binding.root.layoutDirection = sheetLayoutDir
        return binding.root
    }

    /**
     * Mutates currentMedia by removing hidden ids, so callers pass a copy when the list is one
     * they still need.
     */
    fun updateStats(currentMedia: MutableList<String>, vidInfoList: List<DownloadStatus>) {
        // remove hidden ids
        val hiddenIds = OfflineStore.getInstance(requireContext()).getHiddenMediaIds()
        currentMedia.removeAll(hiddenIds)
        selectedMediaIds.clear()
        selectedMediaIds.addAll(currentMedia)
        statuses.clear()
        statuses.addAll(vidInfoList)

        val lastPlayedTimes = downloadManager.getMediaIdLastPlayedTimeMap(selectedMediaIds.toTypedArray())
        val newStats = StorageSummary(lastPlayedTimes)
        this.stats = newStats
        for (status in vidInfoList) {
            if (selectedMediaIds.contains(status.mediaInfo.mediaId)) {
                val downloadedBytes: Long = status.bytesDownloaded
                val lastPlayedTime = newStats.lastPlayedTimes!![status.mediaInfo.mediaId]
                // calculate deltas
                if (lastPlayedTime != null) {
                    // Formatting now and parsing it back keeps the date but drops milliseconds; if
                    // parsing fails, d is null.
                    val today = Calendar.getInstance()
                    val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    var d: Date?
                    try {
                        val currentDate = dateFormatter.format(today.time)
                        d = dateFormatter.parse(currentDate)
                    } catch (e: ParseException) {
                        val message = Log.getStackTraceString(e)
                        Logger.logError("csbsf", message)
                        d = null
                    }
                    // Whole days, truncated; for example, 10 days ago gives 10 and counts toward
                    // the week bucket only, 40 days toward both, 7 days 23 hours gives 7 and
                    // toward neither; a null d gives Int.MAX_VALUE, so the item counts as unused
                    // in both.
                    val diff = if (d == null) Int.MAX_VALUE.toLong() else (d.time - lastPlayedTime.time) / 1000 / 60 / 60 / 24
                    if (diff > 7) {
                        newStats.unusedWeekBytes += downloadedBytes
                        newStats.unusedWeekIds.add(status.mediaInfo.mediaId)
                    }
                    // Not an else branch, so the month bytes and ids are always a subset of the
                    // week ones.
                    if (diff > 30) {
                        newStats.unusedMonthBytes += downloadedBytes
                        newStats.unusedMonthIds.add(status.mediaInfo.mediaId)
                    }
                }
                // Every selected status adds to the totals whatever its last-played time.
                newStats.totalBytes += downloadedBytes
                newStats.mediaIds.add(status.mediaInfo.mediaId)
            }
        }
        binding.tvLast7DaysSize.text = StorageSummary.formatBytes(newStats.unusedWeekBytes)
        binding.tvLastMonthSize.text = StorageSummary.formatBytes(newStats.unusedMonthBytes)
        binding.tvSavedSizeValue.text = StorageSummary.formatBytes(newStats.totalBytes)
        binding.tvTotalStorageUsed.text = StorageSummary.formatBytes(newStats.totalBytes)


        val singularVideo = FeatureFlags.getString(requireContext(), "VIDEO", R.string.vdo_video)
        val pluralVideos = FeatureFlags.getString(requireContext(), "VIDEOS", R.string.vdo_videos)

        binding.tvSavedFilesCount.text = "${newStats.mediaIds.size}"
        // A count of exactly 1 takes the singular label; 0 and anything above take the plural, as
        // in "0 videos".
        binding.tvDeleteCardCount1.text = "${newStats.unusedWeekIds.size}" + " " + if (newStats.unusedWeekIds.size == 1)  singularVideo else pluralVideos
        binding.tvDeleteCardCount2.text = "${newStats.unusedMonthIds.size}" + " " + if (newStats.unusedMonthIds.size == 1) singularVideo else pluralVideos
        binding.tvDeleteCardCount3.text = "${newStats.mediaIds.size}" + " " + if (newStats.mediaIds.size == 1) singularVideo else pluralVideos
    }

    /**
     * Set again after every load, replacing the older listeners; the lambdas read stats when
     * clicked, so they always act on the latest summary.
     */
    fun setClickListeners() {
        binding.btnDeleteLast7Days.setOnClickListener {
            stats?.let {
                deleteSelected(it.unusedWeekIds)
            }
        }
        binding.btnDeleteLastMonth.setOnClickListener({
            stats?.let {
                deleteSelected(it.unusedMonthIds)
            }
        })
        binding.btnDeleteAll.setOnClickListener {
            stats?.let {
                deleteSelected(it.mediaIds)
            }
        }
    }
    /**
     * mediaIds is a list owned by the current stats and is changed here; updateStats then builds a
     * new StorageSummary, so the old list is not reused.
     */
    fun deleteSelected(mediaIds: ArrayList<String> ) {
        currentMediaId?.let {
            // The playing item is taken out of the immediate removal and deleted later instead, so
            // playback keeps its file.
            if (mediaIds.contains(it)) {
                mediaIds.remove(currentMediaId)
                enqueueDeleteWork(it)
            }
        }
        downloadManager.remove(*mediaIds.toTypedArray())
        // The playing id stays in selectedMediaIds, but it is now hidden, so updateStats filters
        // it out.
        selectedMediaIds.removeAll(mediaIds)

        // Copies are needed because updateStats clears selectedMediaIds and statuses before
        // refilling them from its arguments; passing the same lists would leave both empty.
        updateStats(ArrayList(selectedMediaIds), ArrayList(statuses))
    }

    /**
     * Hides the item first, so stats skip it while the work waits its 30-minute initial delay;
     * retries back off linearly from 30 minutes, and the tag carries the media id so the job can
     * be found per item.
     */
    fun enqueueDeleteWork(mediaId: String) {
        hideMedia(mediaId)
        val constraints: Constraints = Constraints.Builder().build()
        val data: Data = Data.Builder().putString("media_id", mediaId)
            .build()
        val request = OneTimeWorkRequest.Builder(DeleteOfflineMediaWorker::class.java)
            .addTag("deletingSavedMedia_$mediaId")
            .setConstraints(constraints)
            .setInputData(data)
            .setInitialDelay(30, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(requireContext()).enqueue(request)
    }

    fun hideMedia(mediaId: String) {
        OfflineStore.getInstance(requireContext()).setMediaHidden(mediaId, true)
    }

    /**
     * Two chained async calls: saved items arrive first, then the download manager query, and the
     * listener merges both.
     */
    fun loadSavedMedia() {
        downloadManager.getSavedMediaItems(VdoDownloadManager.Query()) { savedList ->
            // add the download manager's entries to the saved items
            downloadManager.query(VdoDownloadManager.Query(), savedMediaListener(savedList))
        }
    }

    private fun savedMediaListener(savedList: MutableList<DownloadStatus>): VdoDownloadManager.QueryResultListener {
        return VdoDownloadManager.QueryResultListener { statusList ->
            val currentMedia: MutableList<String> = ArrayList()
            savedList.forEach { item ->
                currentMedia.add(item.mediaInfo.mediaId)
            }
            statusList.forEach { item ->
                currentMedia.add(item.mediaInfo.mediaId)
            }
            // savedList becomes the combined status list, matching the ids gathered into
            // currentMedia above.
            savedList.addAll(statusList)

            updateStats(currentMedia, savedList)
            // Wiring only here keeps the buttons inert until stats exist, although each listener
            // also checks for null.
            setClickListeners()
        }
    }

}
