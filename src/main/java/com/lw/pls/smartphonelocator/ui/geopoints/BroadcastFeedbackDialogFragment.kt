/*
 * Shows a bottom sheet that confirms a message has been sent, and closes it again after a delay.
 * The integer argument "MessageTypeFeedback" picks the image and text that fill the layout. The
 * host activity is bound as the listener in onAttach. onActivityCreated then fills the views and
 * schedules a one-shot TimerTask, which moves to the main thread, dismisses the sheet and calls
 * hideSheet on the host. The host can call stopTimer to cancel that pending close and hide the
 * sheet at once.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.MessageTypeEnum

import java.util.Timer
import java.util.TimerTask

class BroadcastFeedbackDialogFragment : BottomSheetDialogFragment() {
    /**
     * Set from the host in onAttach and set again from the context in the geopoint request branch;
     * both the close task and stopTimer call hideSheet through it.
     */
    private var sheetFeedbackListener: BroadcastFeedbackDialogListener? = null
    /**
     * The fragment has its own Timer, and the close task runs on that Timer's background thread.
     */
    val feedbackTimer: Timer = Timer()
    /**
     * Kept so that stopTimer can cancel the scheduled close before it runs.
     */
    private var closeTask: TimerTask? = null

    interface BroadcastFeedbackDialogListener {
        fun hideSheet()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.broadcast_feedback_dialog_fragment, container, false)
    }

    private fun initViews() {
        if (arguments != null) {
            // A missing key reads as 0, so the views keep their layout content unless some message
            // type value equals 0.
            val messageTypeFeedback = arguments!!.getInt("MessageTypeFeedback")
            // Only the five listed message types change the content; any other value leaves the
            // layout as inflated.
            if (messageTypeFeedback == MessageTypeEnum.Sos.value) {
                requireView().findViewById<ImageView>(R.id.feedback_image_view).setImageDrawable(resources.getDrawable(R.drawable.sos_feedback))
                val title = requireView().findViewById<TextView>(R.id.feedback_title_text_view)
                title.text = resources.getText(R.string.message_sos)
            } else if (messageTypeFeedback == MessageTypeEnum.Checkin.value) {
                requireView().findViewById<ImageView>(R.id.feedback_image_view).setImageDrawable(resources.getDrawable(R.drawable.checkin_feedback))
                val title = requireView().findViewById<TextView>(R.id.feedback_title_text_view)
                title.text = resources.getText(R.string.check_in)
            } else if (messageTypeFeedback == MessageTypeEnum.RequestCreationGeopoint.value) {
                // Only this branch sets the listener again, reading it from the context this
                // fragment is currently attached to.
                sheetFeedbackListener = context as BroadcastFeedbackDialogListener?
                requireView().findViewById<ImageView>(R.id.feedback_image_view).setImageDrawable(resources.getDrawable(R.drawable.request_create_geopoint_feedback))
                val title = requireView().findViewById<TextView>(R.id.feedback_title_text_view)
                title.text = resources.getText(R.string.mark)
            } else if (messageTypeFeedback == MessageTypeEnum.linkAutomotor.value) {
                // The two vehicle branches set the icon as a background rather than an image
                // drawable, enlarge the title and fill the message text view, which the other
                // branches leave untouched.
                requireView().findViewById<ImageView>(R.id.feedback_image_view).setBackgroundResource(R.drawable.successful_process_link_vehicle_icon)
                val title = requireView().findViewById<TextView>(R.id.feedback_title_text_view)
                title.text = resources.getText(R.string.link_vehicle_success_feedback_title)
                // getDimension already returns pixels, so the size is applied in pixel units to
                // avoid scaling it twice.
                requireView().findViewById<TextView>(R.id.feedback_title_text_view).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.link_feedback_font_size))
                val message = requireView().findViewById<TextView>(R.id.feedback_message_text_view)
                message.text = resources.getText(R.string.linked_vehicle_success_message)
            } else if (messageTypeFeedback == MessageTypeEnum.unlinkAutomotor.value) {
                requireView().findViewById<ImageView>(R.id.feedback_image_view).setBackgroundResource(R.drawable.successful_process_link_vehicle_icon)
                val title = requireView().findViewById<TextView>(R.id.feedback_title_text_view)
                title.text = resources.getText(R.string.unlink_vehicle_success_feedback_title)
                val titleView = requireView().findViewById<TextView>(R.id.feedback_title_text_view)
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.link_feedback_font_size))
                val message = requireView().findViewById<TextView>(R.id.feedback_message_text_view)
                message.text = resources.getText(R.string.unlinked_vehicle_success_message)
            }
        }
    }

    // Closes the sheet automatically after three seconds
    private fun setSheetDisplayTime() {
        // TimerTask.run executes on the Timer's own background thread, so the closing is posted to
        // the main thread. A sheet already gone with its host is not dismissed again, and a
        // stopped host still lets it close.
        closeTask = object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post {
                    if (isAdded) this@BroadcastFeedbackDialogFragment.dismissAllowingStateLoss()
                    // The host is told to hide the sheet even when the fragment is no longer added
                    // and dismiss was skipped.
                    sheetFeedbackListener!!.hideSheet()
                }
            }
        }
        // Runs once, 3000 ms after scheduling; nothing repeats it.
        feedbackTimer.schedule(closeTask, 3000)
    }

    /**
     * Cancels the pending close, and purge() removes it from the queue. Nothing happens when no
     * listener is set.
     */
    fun stopTimer() {
        if (sheetFeedbackListener != null) {
            closeTask?.cancel()
            feedbackTimer.purge()
            // The host hides the sheet right away instead of waiting for the cancelled task.
            sheetFeedbackListener!!.hideSheet()
        }
    }

    /**
     * Views are filled only here, after the view exists, because initViews uses requireView().
     * The close timer starts after the content is set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        setSheetDisplayTime()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host activity must implement BroadcastFeedbackDialogListener; if it does not,
            // the ClassCastException is rethrown with the context's string as its message.
            sheetFeedbackListener = context as BroadcastFeedbackDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString())
        }
    }
}
