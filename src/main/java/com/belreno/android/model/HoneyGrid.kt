package com.belreno.android.model

import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * The live honeycomb's cell lifecycle: cells are laid out for the target size and filled
 * in a shuffled order; once every cell is filled, the generation fades and a new shuffled
 * order starts over it.
 */
class HoneyGrid(private val random: Random = Random.Default) {
    var cells: List<HexCell> = emptyList()
        private set

    /** Target cell count the layout is sized for; [retarget] changes it and re-lays-out. */
    var targetFillSeconds = 300
    var hexRadius = 6.0
        private set

    /** Total samples filled so far. */
    var filledCount = 0
        private set

    /** Generations completed. */
    var generation = 0
        private set

    /** The dims and target the grid was laid out for, so layout only reruns when they change. */
    private var laidOut: Triple<Double, Double, Int>? = null

    private var fillOrder = IntArray(0)
    private var fillIndex = 0

    /** Lay out every cell at once for the current box. Only re-lays-out when the geometry
     *  or target actually changes. */
    fun layoutCells(width: Double, height: Double) {
        // An empty or negative box is ignored and leaves the current cells and fills untouched.
        if (width <= 0 || height <= 0) return
        val geometry = Triple(width, height, targetFillSeconds)
        // Unchanged geometry keeps cells, fills and fill order as they are.
        if (geometry == laidOut) return
        laidOut = geometry

        val radius = pickRadius(targetFillSeconds, width, height)
        hexRadius = radius
        val horiz = sqrt(3.0) * radius
        val row = radius * 1.5
        val next = mutableListOf<HexCell>()
        var rowIndex = 0
        var y = radius
        // This loop mirrors countCells, so the cell count always equals countCells(hexRadius,
        // width, height).
        while (y <= height + radius) {
            var colIndex = 0
            var x = horiz * colIndex + (if (rowIndex % 2 != 0) horiz / 2 else 0.0) + horiz / 2
            while (x <= width + horiz / 2) {
                next.add(HexCell(x, y))
                colIndex++
                x = horiz * colIndex + (if (rowIndex % 2 != 0) horiz / 2 else 0.0) + horiz / 2
            }
            rowIndex++
            y = rowIndex * row + radius
        }

        // Keep the most recent filled cells when the geometry shrinks, so nothing collapses.
        val keep = fillOrder.take(fillIndex).map { this.cells[it] }.takeLast(next.size)
        // Faded traces follow the kept fills; any that don't fit the new layout are dropped.
        val fade = this.cells.filter { it.faded && it.quality != null }
        this.cells = next
        // This shuffles the new layout's indices, so it must follow the cells assignment.
        shuffleFillOrder()
        fillIndex = keep.size
        // zip stops at the shorter list, which drops surplus fades. Kept fills take the first
        // keep.size slots, so later fills start after them and overwrite faded traces first.
        for ((cellIndex, cell) in (fillOrder.toList() zip keep + fade)) {
            this.cells[cellIndex].quality = cell.quality
            this.cells[cellIndex].isSpeedTest = cell.isSpeedTest
            this.cells[cellIndex].faded = cell.faded
        }
    }

    /** Change the target fill span and immediately re-lay-out for the last known box. */
    fun retarget(target: Int) {
        targetFillSeconds = target
        // Before the first layout only the target is stored, and the next layoutCells uses it.
        laidOut?.let { (width, height, _) -> layoutCells(width, height) }
    }

    /** Wipe every cell for a fresh run. */
    fun clearFills() {
        for (cell in this.cells) {
            cell.quality = null; cell.isSpeedTest = false; cell.faded = false
        }
        filledCount = 0; generation = 0; fillIndex = 0
        shuffleFillOrder()
    }

    /** Fill the next cell (in the generation's random order) with this sample. */
    fun fillNext(quality: QualityRating, isSpeedTest: Boolean) {
        // Before any layout the sample is dropped and not counted.
        if (this.cells.isEmpty()) return
        // A full generation fades before this sample is placed, so the sample opens the new order.
        if (fillIndex >= this.cells.size) fadeGeneration()
        val cellIndex = fillOrder[fillIndex]
        this.cells[cellIndex].quality = quality
        this.cells[cellIndex].isSpeedTest = isSpeedTest
        this.cells[cellIndex].faded = false
        fillIndex++
        filledCount++
    }

    /** Generation complete: fade its cells and start a new fill order. */
    private fun fadeGeneration() {
        for (cell in this.cells) {
            if (cell.quality != null) {
                cell.isSpeedTest = false; cell.faded = true
            }
        }
        generation++
        fillIndex = 0
        shuffleFillOrder()
    }

    private fun shuffleFillOrder() {
        fillOrder = this.cells.indices.shuffled(random).toIntArray()
    }

    companion object {
        /**
         * The hex radius from 5 to 10 whose cell count lands closest to the target: the
         * radius whose count minimizes |count - target|, the smallest one on a tie.
         */
        fun pickRadius(targetCells: Int, width: Double, height: Double): Double {
            var best = 5.0
            var bestDiff = Int.MAX_VALUE
            for (candidate in intArrayOf(5, 6, 7, 8, 9, 10)) {
                val diff = abs(countCells(candidate.toDouble(), width, height) - targetCells)
                if (diff < bestDiff) {
                    bestDiff = diff
                    best = candidate.toDouble()
                }
            }
            return best
        }

        /** Lay out the pointy-top honeycomb over the rect and count the cells that land inside it. */
        fun countCells(radius: Double, width: Double, height: Double): Int {
            val horiz = sqrt(3.0) * radius
            val row = radius * 1.5
            var count = 0
            var rowIndex = 0
            var y = radius
            // For example, width 100, height 50 and radius 6 give rows at y = 6, 15, 24, 33, 42
            // and 51, with 10 cells each, so 60 cells.
            while (y <= height + radius) {
                val offset = if (rowIndex % 2 != 0) horiz / 2 else 0.0
                var colIndex = 0
                while (horiz * colIndex + offset + horiz / 2 <= width + horiz / 2) {
                    count++
                    colIndex++
                }
                rowIndex++
                y = rowIndex * row + radius
            }
            return count
        }
    }
}
