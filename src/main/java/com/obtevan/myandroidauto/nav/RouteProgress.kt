package com.obtevan.myandroidauto.nav

import kotlin.math.sqrt

/** Result of matching the current GPS fix onto the route. */
data class RouteProgress(
    val nextStep: RouteStep,
    val distanceToStepM: Double,
    val remainingDistanceM: Double,
    val remainingTimeS: Double,
    val offRouteM: Double,          // distance from the route line
    val arrived: Boolean,
    /** 0-based index of the polyline segment we're projected onto
     *  (points[segmentIndex] → points[segmentIndex+1]). */
    val segmentIndex: Int = 0,
) {
    companion object {
        const val ARRIVAL_M = 30.0

        fun compute(route: Route, position: LatLng): RouteProgress {
            // Snap onto the nearest route segment.
            var bestSeg = 0
            // Strict < below keeps the earliest segment when two are equally close.
            var bestOff = Double.MAX_VALUE
            val pts = route.points
            // Needs at least two points and one step; parseOne guarantees the points.
            for (i in 0 until pts.size - 1) {
                val d = Geo.distanceToSegmentM(position, pts[i], pts[i + 1])
                if (d < bestOff) { bestOff = d; bestSeg = i }
            }
            // Distance travelled to the snap point.
            val segLen = route.cumulativeM[bestSeg + 1] - route.cumulativeM[bestSeg]
            // Distance from the segment start along the segment, without the fix's offset beside it
            // (a fix behind the start counts as 0), capped so progress never passes the next
            // vertex: 120 m from a 100 m segment's start counts as 100 m.
            val fromStart = Geo.distanceM(pts[bestSeg], position)
            val snapDist = sqrt((fromStart * fromStart - bestOff * bestOff).coerceAtLeast(0.0)).coerceAtMost(segLen)
            val travelled = route.cumulativeM[bestSeg] + snapDist
            val total = route.cumulativeM.last()
            val remain = (total - travelled).coerceAtLeast(0.0)
            // Proportional time remaining.
            val remainTime = if (total > 0) route.durationS * remain / total else 0.0
            // Derive which step is next by point progress.
            val stepIdx = route.steps.indexOfLast { it.pointIndex <= bestSeg }.coerceAtLeast(0)
            // The step after the last one starting at or before the snapped segment; past the
            // final step it stays on the last.
            val nextStep = route.steps.getOrNull(stepIdx + 1)
                ?: route.steps.last()
            val toStep = (route.cumulativeM[nextStep.pointIndex] - travelled).coerceAtLeast(0.0)
            val lastPt = pts.last()
            // Both checks must hold, so a small along-route remainder alone, without the end point
            // being within 60 m, does not count as arrival.
            val arrived = remain < ARRIVAL_M && Geo.distanceM(position, lastPt) < ARRIVAL_M * 2
            return RouteProgress(nextStep, toStep, remain, remainTime, bestOff, arrived, bestSeg)
        }
    }
}
