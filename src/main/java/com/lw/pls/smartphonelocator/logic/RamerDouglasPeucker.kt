/*
 * Simplifies a path of GPS fixes with the Ramer-Douglas-Peucker method, treating lat as x and lng
 * as y on a flat plane. The public douglasPeucker starts the recursion over the whole list. Each
 * call finds the interior fix farthest from the segment joining its range's ends, splits there if
 * that distance exceeds epsilon, and otherwise keeps only the two ends. All calls append to one
 * shared result list, so the output keeps input order.
 */
package com.lw.pls.smartphonelocator.logic

import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import kotlin.math.pow
import kotlin.math.sqrt

object RamerDouglasPeucker {

    private fun sqr(x: Double): Double {
        return x.pow(2.0)
    }

    /**
     * Returns the squared distance; the root is taken only in perpendicularDistance.
     */
    private fun distanceBetweenPoints(vx: Double, vy: Double, wx: Double, wy: Double): Double {
        return sqr(vx - wx) + sqr(vy - wy)
    }

    /**
     * Projects p onto segment vw: t below 0 or above 1 falls outside the segment, so the nearer
     * end is used, and a zero-length segment collapses to point v.
     */
    private fun distanceToSegmentSquared(px: Double, py: Double, vx: Double, vy: Double, wx: Double, wy: Double): Double {
        val l2 = distanceBetweenPoints(vx, vy, wx, wy)

        if (l2 == 0.0) {
            return distanceBetweenPoints(px, py, vx, vy)
        }

        val t = ((px - vx) * (wx - vx) + (py - vy) * (wy - vy)) / l2

        if (t < 0) {
            return distanceBetweenPoints(px, py, vx, vy)
        }

        if (t > 1) {
            return distanceBetweenPoints(px, py, wx, wy)
        }

        return distanceBetweenPoints(px, py, vx + t * (wx - vx), vy + t * (wy - vy))
    }

    /**
     * Distance to the segment, not to the infinite line, and compared unsquared with epsilon.
     */
    private fun perpendicularDistance(px: Double, py: Double, vx: Double, vy: Double, wx: Double, wy: Double): Double {
        return sqrt(distanceToSegmentSquared(px, py, vx, vy, wx, wy))
    }

    /**
     * s is the first index and e is one past the last; the list must hold at least one fix, since
     * the base case reads list[s].
     */
    private fun douglasPeucker(list: ArrayList<GpsDataPayload>, s: Int, e: Int, epsilon: Double, resultList: MutableList<GpsDataPayload>) {

        // Find the point with the maximum distance
        var dmax = 0.0
        var index = 0
        val end = e - 1

        // E.g. (0,0), (1,1), (2,0) with epsilon 0.5: (1,1) lies 1 from the segment, so the range
        // splits there and all three stay; with epsilon 2 only the ends remain.
        for (i in s + 1 until end) {

            // Point coordinates
            val pX = list[i].lat
            val pY = list[i].lng

            // Vertex coordinates
            val vX = list[s].lat
            val vY = list[s].lng

            // Destination coordinates
            val wX = list[end].lat
            val wY = list[end].lng

            val d = perpendicularDistance(pX, pY, vX, vY, wX, wY)

            if (d > dmax) {
                index = i
                dmax = d
            }
        }

        // If max distance is greater than epsilon, recursively simplify
        if (dmax > epsilon) {

            // Recursive call
            douglasPeucker(list, s, index + 1, epsilon, resultList)
            // Both halves hold the point at index; it is dropped from the first, so no point is
            // added twice and input order is kept.
            resultList.removeAt(resultList.size - 1)
            douglasPeucker(list, index, e, epsilon, resultList)

        } else {

            // When end equals s the range holds one fix, which is added once.
            if (end - s > 0) {
                resultList.add(list[s])
                resultList.add(list[end])
            } else {
                resultList.add(list[s])
            }
        }
    }

    fun douglasPeucker(list: ArrayList<GpsDataPayload>, epsilon: Double): ArrayList<GpsDataPayload>  {
        val resultList = ArrayList<GpsDataPayload>()
        douglasPeucker(list, 0, list.size, epsilon, resultList)
        return resultList
    }

}
