package com.lw.pls.smartphonelocator.ui.splash

import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.NetworkChangeReceiver
import com.lw.pls.smartphonelocator.services.auth.AuthCredentialsPayload
import com.lw.pls.smartphonelocator.services.auth.AuthServices
import com.lw.pls.smartphonelocator.services.auth.TokenResponse
import com.lw.pls.smartphonelocator.services.devices.ActivationServices
import com.lw.pls.smartphonelocator.services.devices.DeviceResponse
import com.lw.pls.smartphonelocator.ui.activation.CountriesActivity
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashPresenter(var view: View?) {
    private lateinit var remoteConfig: FirebaseRemoteConfig

    /**
     * Checks run in this order: a pending help activation code, then online verification, then the
     * offline fallback based on locally stored state. A failed online verification calls it again
     * with online false, so the offline fallback decides.
     */
    fun invalidateActivationStatus(context: Context, online: Boolean = NetworkChangeReceiver.hasInternetAccess(context)) {
        if (AppStateManager.requestedHelpActivationCode()) view?.navigateToValidateActivationCodeActivity()
        else if (online) {
            // Without a saved token, one is requested first; getRemoteInstall runs only after it
            // is stored.
            if (AppStateManager.getToken().isEmpty()) requestAuthToken()
            else getRemoteInstall()
        } else {
            //Verifico se el dispositivo estaba activado previamente
            if(
                AppStateManager.getImei().isNotEmpty()
                && AppStateManager.getClientId().isNotEmpty()
                && ParseInstallation.getCurrentInstallation().getBoolean("active")
                && AppStateManager.getAcceptedTermsOfUse()) view?.navigateToGeopointsActivity()
            else view?.navigateToRequestActivationCodeActivity()
        }
    }

    fun getValuesFromRemoteConfig(context: Context) {
        // Local storage is wiped before the fetch, so the config values saved below survive the
        // first run.
        if (!AppStateManager.getFirstVersionVulnerabilities()) AppStateManager.clearDataFromLocalStorage() //Si es la primera ejecución va a limpiar la información que se haya guardado antes

        try {
            remoteConfig = Firebase.remoteConfig
            val configSettings = remoteConfigSettings {
                // 86400 s = 24 h. Within that window fetchAndActivate activates the cached values
                // and doesn't fetch again.
                minimumFetchIntervalInSeconds = 86400 //Cada 24 horas
            }
            remoteConfig.setConfigSettingsAsync(configSettings)
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        AppStateManager.saveApiUserName(remoteConfig.getString("smartphonelocator_api_name"))
                        AppStateManager.saveApiPassword(remoteConfig.getString("smartphonelocator_api_password"))
                        AppStateManager.saveApiRealm(remoteConfig.getString("smartphonelocator_product_realm_model"))
                        AppStateManager.saveApiUrl(remoteConfig.getString("smartphonelocator_api_url"))
                        AppStateManager.saveParseLiveQueryUrl(remoteConfig.getString("smartphonelocator_parse_live_query_url"))

                        val token = remoteConfig.getString("smartphonelocator_api_token")
                        AppStateManager.saveApiToken(token.trim())

                        if (!AppStateManager.getFirstVersionVulnerabilities()) {
                            // The flag is set before CountriesActivity starts, so later launches
                            // go through invalidateActivationStatus instead.
                            AppStateManager.setFirstVersionVulnerabilities(true) //Ya no debe hacerlo nunca más
                            val countryIntent = Intent(Main.context, CountriesActivity::class.java)
                            // Starting an activity from a Context that is not an Activity requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            countryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            Main.context.startActivity(countryIntent)
                        } else invalidateActivationStatus(context) //Si en el dispositivo ya se había corrido la app va verificar el estado de activación
                    // A failed fetch goes on with the values an earlier run saved. A first run has none,
                    // and no screen works without the API address, so it stays here.
                    } else if (AppStateManager.getFirstVersionVulnerabilities()) invalidateActivationStatus(context)
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun requestAuthToken() {
        AuthServices.create().requestToken(AuthCredentialsPayload(AppStateManager.getApiUserName(), AppStateManager.getApiUserPassword(), AppStateManager.getApiRealm()))
            .enqueue(object : Callback<TokenResponse> {
                override fun onResponse(call: Call<TokenResponse>, response: Response<TokenResponse>) {
                    if (!response.isSuccessful) return invalidateActivationStatus(Main.context, false)
                    val token = response.body()!!.accessToken!!
                    Log.i("Token solicitado:", "token recibido")
                    AppStateManager.saveToken(token)
                    getRemoteInstall()
                }

                override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
                    invalidateActivationStatus(Main.context, false)
                }
            });
    }

    private fun getRemoteInstall() {
        ParseInstallation.getCurrentInstallation().fetchInBackground(object : GetCallback<ParseObject>{
            override fun done(install: ParseObject?, e: ParseException?) {
                // If the fetch fails, the offline fallback decides. Otherwise the checks go in order:
                // not active, terms not accepted, background permission missing. Only a fully set up
                // installation reaches the device lookup.
                if (e != null) invalidateActivationStatus(Main.context, false) else if (install!!.getBoolean("active") == false) {
                    view?.navigateToRequestActivationCodeActivity()
                } else if (install.getBoolean("active") == true && AppStateManager.getAcceptedTermsOfUse() == false) {
                    view?.navigateToTermsOfUse()
                }else if (install.getBoolean("active") == true && AppStateManager.getAcceptedTermsOfUse() == true && AppStateManager.getPermissionBackground() == false) {
                    view?.navigateToGPSPermissionRequestFeedbackActivity()
                } else getSmartphoneLocator(install.get("phoneNumber").toString())
            }
        })
    }

    private fun getSmartphoneLocator(phoneNumber: String){
        ActivationServices.create().getSmartphoneLocator(phoneNumber)
            .enqueue(object : Callback<DeviceResponse> {
                override fun onResponse(call: Call<DeviceResponse>?, response: Response<DeviceResponse>?) {
                    if (response != null && response.code() == 200) {
                        val imei = response.body()!!.imei!!
                        AppStateManager.saveImei(imei)
                        // Both navigations fire when the flag is still false, and the flag is set
                        // so the second fires only once.
                        view?.navigateToGeopointsActivity()
                        if (AppStateManager.getFirstVersionVulnerabilities() == false) {
                            AppStateManager.setFirstVersionVulnerabilities(true)
                            view?.navigateToValidateActivationCodeActivity()
                        }
                    }
                    // 404 means not provisioned; any other code, or a failed call, leaves the route to
                    // the offline fallback.
                    if (response != null && response.code() == 404) {
                        view?.navigateToDeviceNotProvisionedFeedbackActivity()
                    } else if (response?.code() != 200) invalidateActivationStatus(Main.context, false)
                }
                override fun onFailure(call: Call<DeviceResponse>?, t: Throwable?) { invalidateActivationStatus(Main.context, false) }
            })
    }

    fun destroy() {
        // Callbacks that arrive after this call reach a null view and do nothing.
        view = null;
    }

    interface View {
        fun navigateToTermsOfUse()
        fun navigateToGeopointsActivity()
        fun navigateToGPSPermissionRequestFeedbackActivity()
        fun navigateToDeviceNotProvisionedFeedbackActivity()
        fun navigateToValidateActivationCodeActivity()
        fun navigateToRequestActivationCodeActivity()
    }
}
