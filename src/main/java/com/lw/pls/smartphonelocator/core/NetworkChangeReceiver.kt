/*
 * Handles connectivity broadcasts and checks on each one whether the current Parse installation is
 * still active. onReceive runs only when the calling pid matches the stored PID, a context is
 * given, the network is connected, an IMEI is stored and no activation redirect is in progress. It
 * then fetches the installation in the background. An active installation leads to a local
 * "HAS_NETWORK_ACCESS" broadcast. An inactive one clears stored identity, stops processes, empties
 * the queue and opens the activation screen. Both the PID and the redirect flag live in this
 * singleton, so setPID must run before any broadcast is handled.
 */
package com.lw.pls.smartphonelocator.core

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Binder
import android.os.Process

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lw.pls.smartphonelocator.persistence.queue.QueuingSystemRepository
import com.lw.pls.smartphonelocator.ui.activation.RequestActivationCodeActivity
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseObject

object NetworkChangeReceiver : BroadcastReceiver() {


    /**
     * Set to true by goToRequestActivationCode; while true, onReceive starts no fetch and no
     * second redirect happens. Only setRequestActivationCodeActive sets it back.
     */
    private var isRequestActivationCodeActive:Boolean = false;

    /**
     * Stays 0 until setPID is called. onReceive compares it with the caller's pid, and
     * stopServices spares the process with this pid.
     */
    private var PID:Int = 0;

    fun isRequestActivationCodeActive(): Boolean {
        return isRequestActivationCodeActive;
    }

    fun setRequestActivationCodeActive(isActive: Boolean) {
        this.isRequestActivationCodeActive = isActive;
    }


    fun getPID(): Int {
        return PID
    }

    fun setPID(pid:Int) {
        NetworkChangeReceiver.PID = pid;
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        // While PID is still 0, every broadcast whose caller pid is not 0 ends here.
        if (this.PID != Binder.getCallingPid()) {
            return;
        }

        if(context == null)
        {
           return;
        }

        // clearInfo blanks the IMEI, so after a redirect no fetch starts again until an IMEI is
        // saved.
        if(hasInternetAccess(context) && !AppStateManager.getImei().isEmpty() && !isRequestActivationCodeActive) {

            val installation = ParseInstallation.getCurrentInstallation();
            installation.fetchInBackground(object : GetCallback<ParseObject?> {
                override fun done(obj: ParseObject?, e: ParseException?) {
                    // A failed fetch drops the event: no redirect and no broadcast.
                    if (e != null) {
                        return;
                    }
                    // The !! throws if the fetch reports no error but returns a null object.
                    val isActive = obj!!.getBoolean(ParseKeys.IsActive);
                    if(!isActive) {
                        goToRequestActivationCode(context);
                        return;
                    }

                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(Intent("HAS_NETWORK_ACCESS"));

                }
            });
        }
    }

    private fun goToRequestActivationCode(context: Context?) {

        // Two callbacks can reach here; only the first one clears data and opens the screen.
        if(isRequestActivationCodeActive) {
            return;
        }

        this.isRequestActivationCodeActive = true;

        clearInfo(context);

        val requestActivationCode = Intent(context, RequestActivationCodeActivity::class.java);
        // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TASK drops the
        // existing task stack.
        requestActivationCode.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context?.startActivity(requestActivationCode);
    }

    /**
     * Order is IMEI and client id blanked first, then processes stopped, then the local queue
     * deleted.
     */
    private fun clearInfo(context: Context?) {
        AppStateManager.saveImei("");
        AppStateManager.saveClientId("");
        stopServices(context);
        clearLocalDB();
    }

    private fun clearLocalDB() {
        QueuingSystemRepository.deleteAll();
    }

    private fun stopServices(context: Context?) {
        val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager;

       if (am != null) {
            // Each listed process whose pid differs from PID is killed, sent SIGNAL_KILL and
            // passed to killBackgroundProcesses by name.
            for (runningProcess in am.getRunningAppProcesses()) {
                if (this.PID != runningProcess.pid) {
                    Process.killProcess(runningProcess.pid);
                    Process.sendSignal(runningProcess.pid, Process.SIGNAL_KILL);
                    am.killBackgroundProcesses(runningProcess.processName);
                }
            }
        }

    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network,
     * and otherwise the active network's connected state.
     */
    fun hasInternetAccess(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager;
        if (cm != null) {
            if(cm.getActiveNetworkInfo() == null) {
                return false;
            }
            return cm.getActiveNetworkInfo().isConnected()
        }

        return false;
    }
}
