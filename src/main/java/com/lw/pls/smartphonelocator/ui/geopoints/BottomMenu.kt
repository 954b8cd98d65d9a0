/*
 * Shows a bottom sheet with the linked vehicle's model, plate and colour from AppStateManager,
 * plus buttons for close, SOS, new geopoint, QR scan and settings. onAttach casts the host context
 * to BottomMenuListener. Each button forwards to the listener and then dismisses, and the SOS and
 * geopoint buttons also log a Firebase event after setting an imei user property. onViewCreated
 * installs a show listener that stretches the sheet to full display height and expands it, and
 * onActivityCreated applies the window animation style. Cancelling the sheet also reports a close,
 * so the host hears a close either way.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager

class BottomMenu : BottomSheetDialogFragment() {
  /**
   * Set in onCreate, which runs before onCreateView where the click listeners use it.
   */
  private lateinit var firebaseAnalytics: FirebaseAnalytics

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Throws if there is no context at creation.
    val context = this.getContext()!!
    this.firebaseAnalytics = FirebaseAnalytics.getInstance(context)
  }

  override fun onViewCreated(
      view: View,
      savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)

    // Cast so BottomSheetDialog's sheet frame can be looked up when the dialog shows.
    val dialog = dialog as BottomSheetDialog

    dialog.setOnShowListener(object : DialogInterface.OnShowListener {

      @SuppressLint("NewApi")
      override fun onShow(di: DialogInterface) {
        val dialog1 = di as BottomSheetDialog

        // design_bottom_sheet is the Material library's id for the sheet frame. The !! throws if
        // it is absent.
        val bottomSheet = dialog1.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!

        // Stretch the sheet container to the full screen height and open it expanded
        val metrics = DisplayMetrics()
        val windowManager = this@BottomMenu.activity!!.windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        // Full display height in pixels, e.g. 2280 on a 1080x2280 portrait screen.
        val height = metrics.heightPixels
        // The inflated view's parent sits in a CoordinatorLayout, hence the params cast.
        // Reassigning the params applies the new height.
        val containerParent = view!!.parent as View
        val containerLayoutParams =
            containerParent.layoutParams as CoordinatorLayout.LayoutParams
        containerLayoutParams.height = height
        containerParent.layoutParams = containerLayoutParams

        // Forces the expanded state rather than leaving the sheet at its peek height.
        val sheetBehavior = BottomSheetBehavior.from(bottomSheet)
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
      }
    })
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    // attachToRoot is false because the dialog attaches the returned view itself.
    val view = inflater.inflate(
        R.layout.fragment_bottom_menu,
        container,
        false
    )

    val vehicleModel = view.findViewById<TextView>(R.id.vehicle_model_text_view)
    val vehicleModelText = AppStateManager.getLinkedVehicleModel()
    vehicleModel.text = vehicleModelText

    val vehiclePlate = view.findViewById<TextView>(R.id.vehicle_plate_text_view)
    val vehiclePlateText = AppStateManager.getLinkedVehiclePlate()
    vehiclePlate.text = vehiclePlateText

    val vehicleColor = view.findViewById<TextView>(R.id.vehicle_color1_text_view)
    val vehicleColor1Text = AppStateManager.getLinkedVehicleColor1()
    vehicleColor.text = vehicleColor1Text

    val linkedVehicleImage = view.findViewById<ImageView>(R.id.link_vehicle_state_image_view)
    // The linked icon is the default and is replaced below when no vehicle is linked.
    linkedVehicleImage.background = this.resources.getDrawable(R.drawable.linked_vehicle_icon, null)
    // An empty id means no vehicle is linked. The plate text becomes no_linked_vehicule and the
    // icon switches, while model and colour keep whatever AppStateManager returned.
    if (AppStateManager.getLinkedVehicleId().length == 0) {
      vehiclePlate.text = this.resources.getString(R.string.no_linked_vehicule)
      linkedVehicleImage.background = this.resources.getDrawable(R.drawable.unlinked_vehicle_icon, null)
    }

    val closeButton = view.findViewById<Button>(R.id.btnClose)
    closeButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // Notifies the listener before dismissing. The !! throws if no listener was set in
        // onAttach.
        mBottomMenuListener!!.closeBottomMenuButtonOnClick()
        dismiss()
      }
    })

    val sosButton = view.findViewById<Button>(R.id.btnSOS)
    sosButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        mBottomMenuListener!!.sosButtonOnClick()
        // The user property is set before the event is logged, so the event carries the current
        // imei.
        firebaseAnalytics.setUserProperty("imei", AppStateManager.getImei())
        firebaseAnalytics.logEvent("sos_request", null)
        dismiss()
      }
    })

    val createNewGeopointButton = view.findViewById<Button>(R.id.btnCreateBrand)
    createNewGeopointButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        mBottomMenuListener!!.createNewGeopointButtonOnClick()
        firebaseAnalytics.setUserProperty("imei", AppStateManager.getImei())
        firebaseAnalytics.logEvent("geofence_settings_open", null)
        dismiss()
      }
    })

    val scanQrCodeButton = view.findViewById<Button>(R.id.btnScanQrCode)
    scanQrCodeButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        mBottomMenuListener!!.scanQrCodeButtonOnClick()
        dismiss()
      }
    })

    val settingsButton = view.findViewById<Button>(R.id.btnSettings)
    settingsButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        mBottomMenuListener!!.settingsButtonOnClick()
        dismiss()
      }
    })

    return view
  }

  /**
   * Assigned in onAttach from the host context.
   */
  private var mBottomMenuListener: BottomMenuListener? = null

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    try {
      // The cast throws ClassCastException when the host does not implement BottomMenuListener.
      mBottomMenuListener = context as BottomMenuListener?
    } catch (e: ClassCastException) {
      // Rethrown with the context's toString as the message.
      throw ClassCastException(context!!.toString())
    }
  }

  /**
   * Back press or outside tap reports to the listener the same way the close button does.
   */
  override fun onCancel(dialog: DialogInterface?) {
    super.onCancel(dialog)
    mBottomMenuListener!!.closeBottomMenuButtonOnClick()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    val window = dialog!!.window!!
    // Uses the DialogAnimation style for the sheet window's animations.
    window.attributes.windowAnimations = R.style.DialogAnimation
  }

  /**
   * Implemented by the host activity. It has one callback per button, and
   * closeBottomMenuButtonOnClick also fires on cancel.
   */
  interface BottomMenuListener {
    fun closeBottomMenuButtonOnClick()
    fun sosButtonOnClick()
    fun createNewGeopointButtonOnClick()
    fun scanQrCodeButtonOnClick()
    fun settingsButtonOnClick()
  }
}
