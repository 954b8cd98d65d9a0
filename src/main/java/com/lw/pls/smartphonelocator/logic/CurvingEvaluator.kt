/*
 * Decides whether a window of GPS fixes shows a turn and, if so, reduces it to its shape points.
 * evaluate first drops slow or bearing-less fixes. It then measures how far each kept bearing
 * swings from the first one, against a threshold chosen from the activity type held by
 * AppStateManager. A turn is reported only when both the largest swing and the first-to-last swing
 * exceed that threshold. The kept fixes are then simplified with RamerDouglasPeucker and both
 * lists are logged as JSON, while every non-turn path returns false with a single fix.
 */
package com.lw.pls.smartphonelocator.logic

import com.google.android.gms.location.DetectedActivity
import com.google.gson.Gson
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.persistence.log.LoggingSystemRepository
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload

class CurvingEvaluator {

    /**
     * Wraps the signed difference into -180 to 180 and returns its size, so the result is the
     * smaller angle between two headings, from 0 to 180; e.g. source 350 and target 10 give -340,
     * plus 360, which is 20.
     */
    private fun bearingVariation(bearingSource: Float, bearingTarget: Float): Float {

        var bearingDelta = bearingTarget - bearingSource

        while(bearingDelta < -180.0f) {
            bearingDelta += 360.0f
        }

        while(bearingDelta > 180.0f) {
            bearingDelta -= 360.0f
        }

        return Math.abs(bearingDelta)
    }

    fun evaluate(sample: ArrayList<GpsDataPayload>) : Pair<Boolean, ArrayList<GpsDataPayload>> {

        val calculateTotalSpeed: () -> Double = {
            var totalSpeed = 0.0

            sample.forEach {
                totalSpeed += it.speed
            }

            totalSpeed
        }

        // Precondition: sample must not be empty, since every early return reads last(); a speed
        // sum of 1.0 or less is treated as no movement.
        if(calculateTotalSpeed() <= 1.0) {
            return Pair(false, arrayListOf(sample.last()))
        }

        val gdsResultList = arrayListOf<GpsDataPayload>()

        sample.forEach {

            if(it.hasBearing) {
                // A fix is skipped only when it is both slow and has a bearing of exactly 0.
                if(!(it.speed <= 1.0f && it.bearing == 0.0f)) {
                    gdsResultList.add(it.clone())
                }
            }
        }

        if(gdsResultList.size == 0) {
            return Pair(false, arrayListOf(sample.last()))
        }

        if(gdsResultList.size <= 1) {
            return Pair(false, arrayListOf(gdsResultList.last()))
        }

        var maxBearingVariationDelta = 0.0f

        // Each later fix is compared with the first kept fix only, not with its neighbour.
        for(x in gdsResultList.size - 1 downTo 1) {

            val bearingVariation = bearingVariation(
                gdsResultList[0].bearing,
                gdsResultList[x].bearing
            )

            if(bearingVariation > maxBearingVariationDelta) {
                maxBearingVariationDelta = bearingVariation
            }

        }

        var referenceValue = 45.0f

        // Bearing threshold depends on the last detected activity type
        when(AppStateManager.getLastDetectedActivityType()) {
            DetectedActivity.IN_VEHICLE -> referenceValue = 10.0f
            DetectedActivity.ON_BICYCLE -> referenceValue = 20.0f
            // Because bearingVariation never exceeds 180, under STILL the check below always
            // returns false; any activity type not listed keeps 45.
            DetectedActivity.STILL -> referenceValue = 180.0f
            DetectedActivity.WALKING -> referenceValue = 40.0f
            DetectedActivity.RUNNING -> referenceValue = 25.0f
        }

        if(maxBearingVariationDelta <= referenceValue) {
            return Pair(false, arrayListOf(gdsResultList.last()))
        }

        val bearingVariationTwoPointDelta = bearingVariation(
            gdsResultList.last().bearing,
            gdsResultList.first().bearing
        )

        if(bearingVariationTwoPointDelta <= referenceValue) {
            return Pair(false, arrayListOf(gdsResultList.last()))
        }

        // Distances use raw lat/lng, so epsilon is in degrees: 7 m, at about 111,320 m a degree.
        val douglasPeuckerResult = RamerDouglasPeucker.douglasPeucker(gdsResultList, 7.0 / 111320.0)

        val gsonSample = Gson()
        val jsonSample = gsonSample.toJson(gdsResultList)
        LoggingSystemRepository.log("curving.sample", jsonSample)

        val gsonResult = Gson()
        val jsonResult = gsonResult.toJson(douglasPeuckerResult)
        LoggingSystemRepository.log("curving.result", jsonResult)

        return Pair(true, douglasPeuckerResult)
    }
}
