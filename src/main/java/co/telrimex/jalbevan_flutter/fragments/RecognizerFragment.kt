/*
 * Runs a camera food-recognition screen on top of the SDK camera fragment. The recognition config
 * is read from the hosting activity's intent and used to build a view model, and the view model's
 * LiveData drives the screen: the scanned food list, the loading flag, a preview bitmap and a
 * close signal show or hide overlays and the bottom sheet. Camera readiness starts recognition and
 * onStop stops it. Selecting rows enables the add button, which hands the selected items back to
 * the view model. In onCreateView the view model must be built before the view helpers, because
 * they read it.
 */
package co.telrimex.jalbevan_flutter.fragments

import ai.jalbevan.passiosdk.passiofood.fragment.JalbevanCameraFragment
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.telrimex.jalbevan_flutter.R
import co.telrimex.jalbevan_flutter.adapters.ScannedFoodRecyclerAdapter
import co.telrimex.jalbevan_flutter.models.RecognitionConfig
import co.telrimex.jalbevan_flutter.models.ScannedFoodItem
import co.telrimex.jalbevan_flutter.view_models.RecognizerFragmentViewModel
import co.telrimex.jalbevan_flutter.view_models.RecognizerFragmentViewModelFactory
import jp.wasabeef.blurry.Blurry

class RecognizerFragment : JalbevanCameraFragment() {
    companion object {
        const val FRAG_ARGS = "RecognizerFragmentArguments"

        const val ENABLED_BUTTON_OPACITY = 1.0f
        const val DISABLED_BUTTON_OPACITY = 0.4f
        const val HIDE_TIPS_TIMEOUT_MS = 5000L

        @JvmStatic
        fun newInstance(recognitionConfig : RecognitionConfig) = RecognizerFragment().apply {
            arguments = Bundle().apply {
                putParcelable(FRAG_ARGS, recognitionConfig)
            }
        }
    }

    /**
     * Starts at the default config, so it always holds a value before onCreate replaces it.
     */
    private var recognitionConfig : RecognitionConfig = RecognitionConfig.byDefault()

    private lateinit var viewModel : RecognizerFragmentViewModel
    private lateinit var viewModelFactory : RecognizerFragmentViewModelFactory
    private lateinit var scannedFoodRecyclerAdapter : ScannedFoodRecyclerAdapter

    private lateinit var recognizerPreviewView : PreviewView
    private lateinit var loadingOverlay : RelativeLayout
    private lateinit var overlayImage : ImageView

    private lateinit var tipsModalWrapper : ConstraintLayout
    private lateinit var scannedFoodModalWrapper : ConstraintLayout
    private lateinit var scannedFoodRecyclerView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var tvAddButton: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.apply {
            // The callback is tied to this fragment's lifecycle and created enabled, so it takes
            // the back press whenever it is active. It reads the lateinit viewModel only when
            // pressed, after onCreateView has set it.
            onBackPressedDispatcher.addCallback(this@RecognizerFragment, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    viewModel.exitRecognition()
                }
            })
        }

        // Reads the config from the hosting activity's intent extra under FRAG_ARGS, not from the
        // fragment arguments, and falls back to the default when the activity or extra is missing.
        recognitionConfig = activity?.intent?.getParcelableExtra(FRAG_ARGS) ?: RecognitionConfig.byDefault()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_recognizer, container, false)
        // This must run first: initCameraPageElements and initScannedFoodModal both read
        // viewModel.
        initViewModel()
        initCameraPageElements(fragmentView)
        initScannedFoodModal(fragmentView)
        initTipsModal(fragmentView)

        return fragmentView
    }

    private fun initViewModel() {
        viewModelFactory = RecognizerFragmentViewModelFactory(recognitionConfig)
        // The view model is scoped to this fragment, and the factory passes it the config.
        viewModel = ViewModelProvider(this, viewModelFactory)[RecognizerFragmentViewModel::class.java]
        viewModel.scannedFood.observe(viewLifecycleOwner, this::onScannedFoodUpdated)
        viewModel.shouldClosePage.observe(viewLifecycleOwner) { closePage() }
        viewModel.isLoading.observe(viewLifecycleOwner, this::toggleLoadingOverlay)
        viewModel.imagePreview.observe(viewLifecycleOwner, this::showPreviewImage)
    }

    private fun initCameraPageElements(view: View) {

        // Only one bracket image is made visible: the big one in scan-food mode, the regular one
        // otherwise.
        if (viewModel.isScanFoodMode()) {
            val scannerBrackets = view.findViewById<ImageView>(R.id.iv_scanner_brackets_big)
            scannerBrackets!!.visibility = View.VISIBLE
        } else {
            val scannerBrackets = view.findViewById<ImageView>(R.id.iv_scanner_brackets)
            scannerBrackets!!.visibility = View.VISIBLE
        }

        view.findViewById<View>(R.id.iv_close_button)!!.setOnClickListener {
            viewModel.exitRecognition()
        }

        recognizerPreviewView = view.findViewById(R.id.recognizerPreviewView)!!
        loadingOverlay = view.findViewById(R.id.loading_overlay)!!
        overlayImage = view.findViewById(R.id.iv_preview_overlay)!!
    }

    private fun initScannedFoodModal(view: View) {
        linearLayoutManager = LinearLayoutManager(context)
        // The adapter is given the scannedFood LiveData itself, not a copied list, plus
        // onScannedFoodSelected as its selection callback.
        scannedFoodRecyclerAdapter = ScannedFoodRecyclerAdapter(this.viewModel.scannedFood, this.context, this::onScannedFoodSelected)
        scannedFoodRecyclerView = view.findViewById(R.id.scannedFoodRecyclerView)!!
        scannedFoodRecyclerView.layoutManager = linearLayoutManager
        scannedFoodRecyclerView.adapter = scannedFoodRecyclerAdapter
        scannedFoodModalWrapper = view.findViewById(R.id.bottomSheetScannedFoodWrapper)!!

        view.findViewById<View>(R.id.ivCloseScannedFoodModal)!!.setOnClickListener {
            closeScannedFoodModal()
        }

        // The language check ignores case, so "EN" also gets the English margin. A null context
        // gives a margin of 0.
        val horizontalMargin = if(recognitionConfig.language.equals("en", true)) {
            context?.resources?.getDimension(R.dimen.bottom_sheet_title_horiz_margins_english)?.toInt() ?: 0
        } else {
            context?.resources?.getDimension(R.dimen.bottom_sheet_title_horiz_margins_other_lang)?.toInt() ?: 0
        }

        val titleParams = (view.findViewById<View>(R.id.tvSelectFoodTitle)!!.layoutParams as RelativeLayout.LayoutParams)
        titleParams.marginStart = horizontalMargin
        titleParams.marginEnd = horizontalMargin

        tvAddButton = view.findViewById(R.id.addButtonWrapper)!!
        // A fresh view has alpha 1.0, so this call gets past the guards, dims the button to 0.4
        // and leaves it with no click listener.
        updateAddButton(false)
    }

    private fun initTipsModal(view: View) {
        tipsModalWrapper = view.findViewById(R.id.tipsModalWrapper)!!
    }

    private fun onScannedFoodSelected() {
        // True if at least one item is selected. A null list counts as nothing selected.
        val hasSelected = viewModel.scannedFood.value?.any { it.isSelected } ?: false
        updateAddButton(hasSelected)
    }

    private fun updateAddButton(isEnabled : Boolean) {

        // The button's alpha serves as its enabled state. Exact float comparison works because
        // only the two constants are ever assigned. These guards skip redundant updates, such as
        // resetting the listener.
        if(isEnabled && tvAddButton.alpha == ENABLED_BUTTON_OPACITY) {
            return
        }

        if(!isEnabled && tvAddButton.alpha == DISABLED_BUTTON_OPACITY) {
            return
        }

        if(isEnabled) {
            tvAddButton.alpha = ENABLED_BUTTON_OPACITY
            tvAddButton.setOnClickListener {
                // The list is filtered at click time, so selections changed after enabling are
                // still included.
                val selectedItems = viewModel.scannedFood.value?.filter { it.isSelected } ?: mutableListOf()
                viewModel.sendSingleResultAndClosePage(selectedItems)
            }
        } else {
            tvAddButton.alpha = DISABLED_BUTTON_OPACITY
            tvAddButton.setOnClickListener(null)
        }
    }

    private fun showTipsModal() {
        tipsModalWrapper.visibility = View.VISIBLE
        // The no-arg Handler posts to the calling thread's looper and hides the tips after 5000
        // ms. onScannedFoodUpdated may hide them sooner.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                hideTipsModal()
            }
        }, HIDE_TIPS_TIMEOUT_MS)
    }

    private fun hideTipsModal() {
        tipsModalWrapper.visibility = View.GONE
    }

    private fun showScannedFoodModal(scannedFoodSize : Int) {
        scannedFoodModalWrapper.visibility = View.VISIBLE

        val layoutParams = scannedFoodModalWrapper.layoutParams
        // One item (or zero) uses the single-row height. Two or more, for example 3, use the
        // taller height.
        if(scannedFoodSize > 1) {
            layoutParams.height = resources.getDimension(R.dimen.scanned_food_bottom_sheet_height_multiple).toInt()
        } else {
            layoutParams.height = resources.getDimension(R.dimen.scanned_food_bottom_sheet_height_single).toInt()
        }
        // The params are assigned back so the view lays out again at the new height.
        scannedFoodModalWrapper.layoutParams = layoutParams
    }

    private fun closeScannedFoodModal() {
        scannedFoodModalWrapper.visibility = View.GONE
        // Tells the view model the sheet was closed by the user.
        viewModel.onScannedFoodModalClosed()
    }

    /**
     * The camera base class renders into this view. The view is only assigned in onCreateView.
     */
    override fun getPreviewView(): PreviewView {
        return recognizerPreviewView
    }

    override fun onCameraPermissionDenied() {
        Toast.makeText(requireContext(), "JalbevanSDK can't work without the camera permission", Toast.LENGTH_LONG).show()
    }

    override fun onCameraReady() {
        // Recognition starts only once the camera is ready. The tips are shown only in scan-food
        // mode.
        viewModel.startRecognition()
        if(viewModel.isScanFoodMode()) {
            showTipsModal()
        }
    }

    override fun onStop() {
        // Recognition is stopped before the base class handles onStop.
        viewModel.stopRecognition()
        super.onStop()
    }

    private fun toggleLoadingOverlay(isShow : Boolean?) {
        // Both null and false hide the overlay.
        if(isShow != null && isShow) {
            loadingOverlay.visibility = View.VISIBLE
        } else {
            loadingOverlay.visibility = View.GONE
        }
    }

    private fun showPreviewImage(image : Bitmap?) {
        if(image != null) {
            // Shows a blurred copy of the bitmap over the preview. A null bitmap hides the
            // overlay.
            Blurry.with(context).from(image).into(overlayImage)
            overlayImage.visibility = View.VISIBLE
        } else {
            overlayImage.visibility = View.GONE
        }
    }

    private fun onScannedFoodUpdated(scannedFood : List<ScannedFoodItem>) {
        // Every update hides the tips. An empty list leaves the sheet as it was, and a non-empty
        // one opens it sized by count.
        hideTipsModal()
        if(scannedFood.isNotEmpty()) {
            showScannedFoodModal(scannedFood.size)
        }

        // The whole list is redrawn, since the adapter reads the shared LiveData.
        scannedFoodRecyclerAdapter.notifyDataSetChanged()
    }

    private fun closePage() {
        // Finishes the whole hosting activity, not just this fragment.
        activity?.finish()
    }

    private fun logTimestamped(text: String) {
        // Prefixes each message with the current epoch time in milliseconds.
        println("${System.currentTimeMillis()} JalbevanFlutterPlugin: $text")
    }
}
