/*
 * Lets the user choose a country on a wheel picker and passes its code to
 * RequestActivationCodeActivity. onCreate asks the presenter for the list and fills the wheel with
 * a single loading entry until the presenter calls setUpPicker with the real list, which also
 * restores a position saved in AppStateManager. Each scroll saves position and code there. Cancel
 * sends the saved code, confirm sends the current selection, and both replace the task with the
 * activation screen. onDestroy detaches the presenter so a late reply reaches no view.
 */
package com.lw.pls.smartphonelocator.ui.activation

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.aigestudio.wheelpicker.WheelPicker
import com.lw.pls.smartphonelocator.R
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.services.devices.CountriesResponse

class CountriesActivity : AppCompatActivity(), CountriesPresenter.View {
    private lateinit var countryPicker: WheelPicker
    /**
     * Created with this activity as its view; the reference is cleared in onDestroy.
     */
    private val presenter = CountriesPresenter(this)
    private lateinit var selectedCountry: CountriesResponse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_countries)

        // The request is enqueued, so its reply arrives later and initViews below has already
        // placed the placeholder by the time setUpPicker runs.
        presenter.getCountries()
        initViews()
    }

    private fun initViews() {
        val items: ArrayList<CountriesResponse> = ArrayList()

        val item = CountriesResponse()
        item.code = getString(R.string.empty_country_code)
        item.name = getString(R.string.loading)
        items.add(item)

        countryPicker = findViewById(R.id.wheel_picker)
        countryPicker.data = items
        countryPicker.isCyclic = false
        countryPicker.selectedItemPosition = 4
        // Gives selectedCountry a value before the list loads, so confirm already works with the
        // placeholder's code.
        selectedCountry = items[0]
    }

    override fun setUpPicker(body: ArrayList<CountriesResponse>?) {
        // A null list throws here.
        val countries = body!!

        countryPicker.data = countries
        countryPicker.isCyclic = false
        selectedCountry = countries[0]
        countryPicker.selectedItemPosition = (0)

        // Position 0 is already set above; a saved 3, for example, moves both the wheel and
        // selectedCountry to the fourth country.
        if (AppStateManager.getCountryCodePosition() > 0) {
            countryPicker.selectedItemPosition = (AppStateManager.getCountryCodePosition())
            selectedCountry = countries[AppStateManager.getCountryCodePosition()]
        }

        countryPicker.setOnItemSelectedListener(object : WheelPicker.OnItemSelectedListener {
            override fun onItemSelected(picker: WheelPicker, data: Any, position: Int) {
                selectedCountry = countries[position]
                AppStateManager.saveCountryPosition(position)
                selectedCountry.code?.let { AppStateManager.saveCountryCode(it) }
            }
        })

        findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            val intent = Intent(this, RequestActivationCodeActivity::class.java)
            intent.putExtra("countryCode", AppStateManager.getCountryCode())

            // Together NEW_TASK and CLEAR_TASK drop the existing task, so the activation screen
            // starts as the only activity.
            val flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.flags = flags

            startActivity(intent)
            finish()
        }

        findViewById<ImageButton>(R.id.country_picked_button).setOnClickListener {
            val intent = Intent(this, RequestActivationCodeActivity::class.java)
            // Here the code comes from the current selection rather than from saved state, and is
            // saved too, so a country kept without scrolling becomes the phone number's code.
            intent.putExtra("countryCode", selectedCountry.code)
            selectedCountry.code?.let { AppStateManager.saveCountryCode(it) }

            val flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.flags = flags

            startActivity(intent)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.view = null
    }

    override fun showMessage(message: Int) {
        val builder = AlertDialog.Builder(this)

        builder.setMessage(message)
            .setPositiveButton(getString(R.string.ok)) { dialog, id -> }

        builder.create().show()
    }
}
