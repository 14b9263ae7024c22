/*
 * Shows a list of player options in a bottom sheet dialog and reports the tapped row to a
 * listener. newInstance writes the view type, selected index and list into the arguments Bundle.
 * onViewCreated reads them back and builds an OptionsAdapter, which draws each row according to
 * the view type. Each OptionViewHolder's click calls the listener and dismisses the sheet. The
 * adapter and holders read the fragment's private fields directly, so those fields must be filled
 * before binding starts, and setActionCallBack must be called for clicks to reach anyone.
 */
package com.ralronia.aegis.ui.view.internal

import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ralronia.aegis.R
import com.ralronia.aegis.core.binding.VdoFragmentBottomsheetListItemBinding
import com.ralronia.aegis.core.binding.VdoFragmentBottomsheetBinding
import com.ralronia.aegis.core.gesture.OptionSelectListener
import com.ralronia.aegis.core.messages.PlayerUtils
import com.ralronia.aegis.media.Chapter
import com.ralronia.aegis.ui.view.internal.VdoPlayerBaseControlView.TrackHolder

class OptionsBottomSheet : BottomSheetDialogFragment() {

    /**
     * Picks how onBindViewHolder draws a row: 3 and 6 hold TrackHolder items, 1 speed floats, 2
     * chapters, and 4 and 5 strings. It stays null until onViewCreated reads the arguments.
     */
    private var viewType: Int? = null
    private var actionCallBack: OptionSelectListener? = null
    private var items: ArrayList<*>? = null
    /**
     * Kept as a string and parsed with toInt on each bind, so it must be a valid index into items;
     * a non-numeric value throws NumberFormatException.
     */
    private var selectedIndex: String? = null
    private var binding: VdoFragmentBottomsheetBinding? = null
    private var recyclerView: RecyclerView? = null

    companion object {
        /**
         * Everything is put in the arguments Bundle so it survives fragment recreation. selectedIndex is
         * the selected row's index as a string, or null for no check mark. list must hold
         * Serializable elements.
         */
        fun newInstance(
            viewType: Int,
            selectedIndex: String?,
            list: ArrayList<*>
        ): OptionsBottomSheet {

            val fragment = OptionsBottomSheet()
            val bundle = Bundle().apply {
                putInt("view_type", viewType)
                putString("args", selectedIndex)
                putSerializable("list", list)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    fun setActionCallBack(actionCallBack: OptionSelectListener) {
        this.actionCallBack = actionCallBack
    }

    class OptionsAdapter(
        private val fragment: OptionsBottomSheet,
        private val items: ArrayList<*>?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * A null list gives zero rows, so onBindViewHolder never runs and its forced non-null
         * reads of items are never reached.
         */
        override fun getItemCount(): Int = items?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding =
                VdoFragmentBottomsheetListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return OptionViewHolder(fragment, binding)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as OptionViewHolder).apply {
                when (fragment.viewType) {
                    3, 6 -> {
                        // Only TrackHolder elements are kept, and position indexes this filtered
                        // list; the row text is the holder's toString.
                        val trackHolder = items!!.filterIsInstance<TrackHolder>()
                        title.text = trackHolder[position].toString()
                        fragment.selectedIndex?.let {
                            // Rows are matched by equality with the item at selectedIndex, so every entry
                            // equal to the selected one shows the icon.
                            if (trackHolder[position] == trackHolder[it.toInt()]) icon.visibility = View.VISIBLE
                            else icon.visibility = View.INVISIBLE
                        }
                    }
                    1 -> {
                        val speedValues = items as ArrayList<Float>
                        // The tenths digit picks the format: 1.5 gives 15 % 10 = 5 and shows
                        // "1.5x", while 2.0 gives 20 % 10 = 0 and shows "2x". A value like 1.25
                        // gives 2, so it keeps all its digits, "1.25x".
                        val dec = (speedValues[position].toFloat() * 10).toInt() % 10
                        if (dec != 0) title.text = String.format(
                            "%sx", speedValues[position]
                        )
                        else title.text = String.format(
                            "%sx", speedValues[position].toFloat().toInt()
                        )
                        fragment.selectedIndex?.let {
                            // Compared by value, so repeated speeds in the list all show the check
                            // mark.
                            if ((speedValues[position]).toFloat() == (speedValues[it.toInt()]).toFloat()
                            ) icon.visibility = View.VISIBLE
                            else icon.visibility = View.INVISIBLE
                        }
                    }
                    2 -> {
                        val chapterList = items!!.filterIsInstance<Chapter>()
                        // Rendered as the title, a bullet and the start time as formatted by
                        // PlayerUtils. Chapter rows swap the icon image instead of toggling its
                        // visibility.
                        title.text = String.format(
                            "%s \u2022 %s ", chapterList[position].title,
                            PlayerUtils.formatTime(chapterList[position].startTime)
                        )
                        icon.setImageResource(R.drawable.vdo_ic_player_chapter)
                    }
                    // Display name and icon both come from PlayerUtils, looked up by the string.
                    // The fragment must be attached because its context is forced non-null.
                    4 -> {
                        val list = items!!.filterIsInstance<String>()
                        title.text = PlayerUtils.getDisplayName(fragment.context!!, list[position])
                        icon.setImageResource(PlayerUtils.getIconRes(list[position]))
                    }
                    // Rendered the same way as view type 4.
                    5 -> {
                        val list = items!!.filterIsInstance<String>()
                        title.text = PlayerUtils.getDisplayName(fragment.context!!, list[position])
                        icon.setImageResource(PlayerUtils.getIconRes(list[position]))
                    }
                }
            }
        }
    }

    class OptionViewHolder(
        private val fragment: OptionsBottomSheet,
        binding: VdoFragmentBottomsheetListItemBinding
    ) : RecyclerView.ViewHolder(binding.root),
        View.OnClickListener {
        val title: TextView = binding.textTitle
        val icon: ImageView = binding.icon

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Sends the unfiltered item at the holder's current adapter position together with the
         * view type, then closes the sheet whether or not a listener is set.
         */
        override fun onClick(view: View) {
            fragment.actionCallBack?.onOptionSelected(
                fragment.items?.get(bindingAdapterPosition),
                bindingAdapterPosition,
                fragment.viewType
            )
            fragment.dismiss()
        }
    }

    override fun getTheme(): Int {
        return R.style.NoBackgroundDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // theme comes from getTheme, so the dialog uses NoBackgroundDialogTheme.
        val dialog = BottomSheetDialog(requireContext(), theme)
        dialog.behavior.state = BottomSheetBehavior.STATE_COLLAPSED

        // In landscape the sheet is expanded once it is shown, and its peek height becomes the
        // full screen height less 100 pixels; for example, 1080 px gives 980.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            dialog.setOnShowListener {
                // expand if landscape mode
                val d = it as BottomSheetDialog
                val bottomSheetInternal =
                    d.findViewById<View>(com.ralronia.aegis.R.id.design_bottom_sheet)
                if (bottomSheetInternal != null) {
                    BottomSheetBehavior.from(bottomSheetInternal).apply {
                        BottomSheetBehavior.from(bottomSheetInternal).apply {
                            state = BottomSheetBehavior.STATE_EXPANDED
                            peekHeight = Resources.getSystem().displayMetrics.heightPixels - 100
                        }
                    }
                }
            }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = VdoFragmentBottomsheetBinding.inflate(inflater, container, false)
        // Copies the host window's layout direction so the sheet's content follows the activity's
        // right-to-left or left-to-right setting.
        val rtl = requireActivity().window.decorView.layoutDirection
        binding!!.root.setBackgroundResource(R.drawable.vdo_rounded_dialog)
        binding!!.root.layoutDirection = rtl
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Arguments are read only after the view exists, and since they come from the Bundle
        // written by newInstance they are still there after the fragment is recreated. A missing
        // list makes the cast to ArrayList fail.
        viewType = arguments?.getInt("view_type")
        selectedIndex = arguments?.getString("args")
        items = arguments?.getSerializable("list") as ArrayList<*>
        recyclerView = view.findViewById(R.id.list)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = OptionsAdapter(this, items)
    }

    override fun onStart() {
        super.onStart()
        // open fully expanded and skip the collapsed state when dragged down
        val parent = requireView().parent as View
        // The fragment view's parent is the sheet container that carries the dialog's
        // BottomSheetBehavior.
        val bottomSheetBehavior = BottomSheetBehavior.from(parent)
        bottomSheetBehavior.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the adapter drops its reference to this fragment. The listener is cleared as
        // well, so it has to be set again if the view is recreated.
        binding = null
        recyclerView?.adapter = null
        recyclerView = null
        actionCallBack = null
    }
}
