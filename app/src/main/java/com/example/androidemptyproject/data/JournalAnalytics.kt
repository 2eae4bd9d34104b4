/*
 * Computes fishing-journal statistics from in-memory trip and catch records: the current-month
 * dashboard and gauges, six-month trend series, rankings by species, spot, bait and time period,
 * calendar marks, record highs, season progress and advice cards. Most functions take the trip
 * list and a map from trip id to that trip's catches, keep only trips whose status is "ended", and
 * sum catch counts per trip, treating a missing map entry as zero fish. All weight figures come
 * from tripWeightKg, and the six-month series share the buckets from last6MonthBuckets.
 * harvestAdvice builds on periodEfficiency, baitRankings, harvestSummary and filterTrips. Dates
 * are read in the default calendar and locale at call time.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** 出钓日志统计：月仪表、排行、日历、时段效能与收获建议 */
object JournalAnalytics {

    /**
     * Month key used to bucket trips. The six-month functions match trips to buckets by comparing
     * these strings. Their labels take substring(5), which is the two-digit month after "yyyy-".
     */
    private val monthFmt = SimpleDateFormat("yyyy-MM", Locale.getDefault())
    /**
     * Day key format, used only by formatDayKey.
     */
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * Counts the current month's ended trips and totals their fish and hours. Year and month are
     * both compared, so the same month of another year is excluded. Example: 12 fish over 180
     * minutes gives 3.0 hours and 4.0 fish per hour. Zero minutes yields 0.0 instead of dividing
     * by zero.
     */
    fun monthDashboard(
        trips: List<TripEntity>,
        catchesByTrip: Map<Long, List<CatchEntity>>
    ): MonthDashboard {
        val now = Calendar.getInstance()
        val y = now.get(Calendar.YEAR)
        val m = now.get(Calendar.MONTH)
        val ended = trips.filter {
            val c = Calendar.getInstance().apply { timeInMillis = it.dateMillis }
            c.get(Calendar.YEAR) == y && c.get(Calendar.MONTH) == m && it.status == "ended"
        }
        val fish = ended.sumOf { trip -> catchesByTrip[trip.id]?.sumOf { it.count } ?: 0 }
        val minutes = ended.sumOf { it.durationMinutes }
        val hours = minutes / 60.0
        val fishPerHour = if (hours > 0) fish / hours else 0.0
        return MonthDashboard(ended.size, fish, hours, fishPerHour)
    }

    /**
     * Counts ended trips per month for the current month and the five before it, oldest first. A
     * trip outside that window finds no index and is dropped.
     */
    fun last6MonthTripCounts(trips: List<TripEntity>): List<Pair<String, Int>> {
        val months = last6MonthBuckets()
        val index = months.mapIndexed { i, (ym, _) -> ym to i }.toMap()
        trips.filter { it.status == "ended" }.forEach { t ->
            val ym = monthFmt.format(t.dateMillis)
            // Pairs are immutable, so the bucket is replaced by a copy whose count is one higher.
            index[ym]?.let { i -> months[i] = ym to months[i].second + 1 }
        }
        return months.map { (ym, c) -> "${ym.substring(5)}月" to c }
    }

    /**
     * Ranks species by summed count, not by number of records, and merges blank species under one
     * placeholder label. Only the top `limit` entries are kept. sortedByDescending is stable, so
     * ties keep groupBy's first-seen order.
     */
    fun speciesComposition(
        catches: List<CatchEntity>,
        limit: Int = 6
    ): List<Pair<String, Int>> {
        return catches
            .groupBy { it.species.ifBlank { "未命名" } }
            .map { (species, list) -> species to list.sumOf { it.count } }
            .sortedByDescending { it.second }
            .take(limit)
    }

    /**
     * Computes fish per hour for each time-period label across ended trips, highest first. When a
     * period's minutes total zero, the raw fish count stands in for the rate, so 3 fish with no
     * duration ranks as 3.0.
     */
    fun periodEfficiency(
        trips: List<TripEntity>,
        catchesByTrip: Map<Long, List<CatchEntity>>
    ): List<Pair<String, Double>> {
        return trips.filter { it.status == "ended" }
            .groupBy { it.timePeriod.ifBlank { "未标注" } }
            .map { (period, list) ->
                val minutes = list.sumOf { it.durationMinutes }
                val fish = list.sumOf { t ->
                    catchesByTrip[t.id]?.sumOf { it.count } ?: 0
                }
                val h = minutes / 60.0
                period to if (h > 0) fish / h else fish.toDouble()
            }
            .sortedByDescending { it.second }
    }

    /**
     * Returns one triple per spot name snapshot: the name, the trip count and the total fish. The
     * list is sorted by fish, then by trip count, both descending.
     */
    fun spotRankings(
        trips: List<TripEntity>,
        catchesByTrip: Map<Long, List<CatchEntity>>
    ): List<Triple<String, Int, Int>> {
        return trips.filter { it.status == "ended" }
            .groupBy { it.spotNameSnapshot.ifBlank { "未标注矶位" } }
            .map { (name, list) ->
                val fish = list.sumOf { t -> catchesByTrip[t.id]?.sumOf { it.count } ?: 0 }
                Triple(name, list.size, fish)
            }
            .sortedWith(compareByDescending<Triple<String, Int, Int>> { it.third }
                .thenByDescending { it.second })
    }

    /**
     * Ranks bait labels by total fish and keeps the top eight. Blank baits merge into one label.
     */
    fun baitRankings(
        trips: List<TripEntity>,
        catchesByTrip: Map<Long, List<CatchEntity>>
    ): List<Pair<String, Int>> {
        return trips.filter { it.status == "ended" }
            .groupBy { it.bait.ifBlank { "未填写饵料" } }
            .map { (bait, list) ->
                bait to list.sumOf { t -> catchesByTrip[t.id]?.sumOf { it.count } ?: 0 }
            }
            .sortedByDescending { it.second }
            .take(8)
    }

    /**
     * Returns the 1-based days of the month that have at least one ended trip. `month` uses
     * Calendar's 0-based numbering, so callers must pass Calendar.MONTH values. Several trips on
     * one day collapse into a single entry.
     */
    fun calendarDaysWithTrips(trips: List<TripEntity>, year: Int, month: Int): Set<Int> {
        return trips.filter { it.status == "ended" }
            .mapNotNull { t ->
                val c = Calendar.getInstance().apply { timeInMillis = t.dateMillis }
                if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month) {
                    c.get(Calendar.DAY_OF_MONTH)
                } else null
            }
            .toSet()
    }

    /**
     * Finds the longest duration, the most fish in one trip and the heaviest trip. All three are 0
     * when there are no ended trips. The running maxima start at zero, so a negative value is
     * never reported.
     */
    fun recordStats(
        trips: List<TripEntity>,
        catchesByTrip: Map<Long, List<CatchEntity>>
    ): TripRecordStats {
        val ended = trips.filter { it.status == "ended" }
        val longest = ended.maxOfOrNull { it.durationMinutes } ?: 0
        var maxFish = 0
        var maxWeight = 0.0
        ended.forEach { t ->
            val catches = catchesByTrip[t.id].orEmpty()
            val fish = catches.sumOf { it.count }
            if (fish > maxFish) maxFish = fish
            val w = tripWeightKg(catches)
            if (w > maxWeight) maxWeight = w
        }
        return TripRecordStats(longest, maxFish, maxWeight)
    }

    /**
     * Returns the ended-trip count and the fish total for trips dated at or after
     * seasonStartMillis. The start is inclusive and there is no upper bound.
     */
    fun seasonProgress(
        trips: List<TripEntity>,
        catchesByTrip: Map<Long, List<CatchEntity>>,
        seasonStartMillis: Long
    ): Pair<Int, Int> {
        val inSeason = trips.filter { it.status == "ended" && it.dateMillis >= seasonStartMillis }
        val fish = inSeason.sumOf { t -> catchesByTrip[t.id]?.sumOf { it.count } ?: 0 }
        return inSeason.size to fish
    }

    /** 当前季节的起始时间（3/6/9/12 月 1 日零点） */
    fun seasonStartMillis(): Long {
        val cal = Calendar.getInstance()
        val month = cal.get(Calendar.MONTH)
        // January and February belong to the winter that began in December of the previous year.
        val (startMonth, startYear) = when {
            month in Calendar.MARCH..Calendar.MAY -> Calendar.MARCH to cal.get(Calendar.YEAR) // 春
            month in Calendar.JUNE..Calendar.AUGUST -> Calendar.JUNE to cal.get(Calendar.YEAR) // 夏
            month in Calendar.SEPTEMBER..Calendar.NOVEMBER -> Calendar.SEPTEMBER to cal.get(Calendar.YEAR) // 秋
            month == Calendar.DECEMBER -> Calendar.DECEMBER to cal.get(Calendar.YEAR) // 冬
            else -> Calendar.DECEMBER to cal.get(Calendar.YEAR) - 1 // 1、2 月归入上年冬季
        }
        // Clearing hour, minute, second and millisecond makes the result midnight on the 1st.
        // Without this the current time of day would remain. Example: a call in February yields
        // December 1 of the previous year at 00:00 in the default time zone.
        cal.set(Calendar.YEAR, startYear)
        cal.set(Calendar.MONTH, startMonth)
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    fun formatDayKey(millis: Long): String = dayFmt.format(millis)

    /**
     * Filters to ended trips within the range. MONTH uses the current calendar month. LAST_30D
     * uses a rolling cutoff of 30 × 86,400,000 ms before now, so it can span two calendar months.
     */
    fun filterTrips(trips: List<TripEntity>, range: HarvestRange): List<TripEntity> {
        val ended = trips.filter { it.status == "ended" }
        return when (range) {
            HarvestRange.ALL -> ended
            HarvestRange.MONTH -> {
                val now = Calendar.getInstance()
                val y = now.get(Calendar.YEAR)
                val m = now.get(Calendar.MONTH)
                ended.filter {
                    val c = Calendar.getInstance().apply { timeInMillis = it.dateMillis }
                    c.get(Calendar.YEAR) == y && c.get(Calendar.MONTH) == m
                }
            }
            HarvestRange.LAST_30D -> {
                val cutoff = System.currentTimeMillis() - 30L * 86_400_000L
                ended.filter { it.dateMillis >= cutoff }
            }
        }
    }

    /**
     * Uses each catch's totalWeightKg when present. Otherwise it takes single weight times count,
     * and counts 0 when both are null. Example: count 4 with a single weight of 0.5 and no total
     * gives 2.0 kg.
     */
    fun tripWeightKg(catches: List<CatchEntity>): Double =
        catches.sumOf { c -> c.totalWeightKg ?: ((c.singleWeightKg ?: 0.0) * c.count) }

    /**
     * Sums over every trip passed in without checking status, so callers choose which trips count.
     * With zero hours both per-hour rates are 0.0.
     */
    fun harvestSummary(
        trips: List<TripEntity>,
        catchesByTrip: Map<Long, List<CatchEntity>>
    ): HarvestSummary {
        val fish = trips.sumOf { t -> catchesByTrip[t.id]?.sumOf { it.count } ?: 0 }
        val weight = trips.sumOf { t -> tripWeightKg(catchesByTrip[t.id].orEmpty()) }
        val minutes = trips.sumOf { it.durationMinutes }
        val hours = minutes / 60.0
        val fishPerHour = if (hours > 0) fish / hours else 0.0
        val kgPerHour = if (hours > 0) weight / hours else 0.0
        // 综合分：尾数与重量加权，按至少半小时折算
        val composite = if (fish == 0 && weight == 0.0) 0.0
        else (fish * 0.4 + weight * 0.6) / hours.coerceAtLeast(0.5)
        // Example: 10 fish and 5 kg over 2 hours give (4 + 3) / 2 = 3.5. The same catch over 0.2
        // hours divides by 0.5 and gives 14.0.
        return HarvestSummary(trips.size, fish, weight, hours, fishPerHour, kgPerHour, composite)
    }

    /**
     * Sums fish per month over the same six-month window as last6MonthTripCounts. Trips outside
     * the window are ignored.
     */
    fun last6MonthFishCounts(
        trips: List<TripEntity>,
        catchesByTrip: Map<Long, List<CatchEntity>>
    ): List<Pair<String, Int>> {
        val months = last6MonthBuckets()
        val index = months.mapIndexed { i, (ym, _) -> ym to i }.toMap()
        trips.filter { it.status == "ended" }.forEach { t ->
            val ym = monthFmt.format(t.dateMillis)
            index[ym]?.let { i ->
                val fish = catchesByTrip[t.id]?.sumOf { it.count } ?: 0
                months[i] = ym to months[i].second + fish
            }
        }
        return months.map { (ym, c) -> "${ym.substring(5)}月" to c }
    }

    fun last6MonthWeightKg(
        trips: List<TripEntity>,
        catchesByTrip: Map<Long, List<CatchEntity>>
    ): List<Pair<String, Float>> {
        // The shared buckets hold Int counts, so they are re-mapped to Double before kilograms are
        // added. Results are returned as Float.
        val months = last6MonthBuckets().map { (ym, _) -> ym to 0.0 }.toMutableList()
        val index = months.mapIndexed { i, (ym, _) -> ym to i }.toMap()
        trips.filter { it.status == "ended" }.forEach { t ->
            val ym = monthFmt.format(t.dateMillis)
            index[ym]?.let { i ->
                val kg = tripWeightKg(catchesByTrip[t.id].orEmpty())
                months[i] = ym to months[i].second + kg
            }
        }
        return months.map { (ym, kg) -> "${ym.substring(5)}月" to kg.toFloat() }
    }

    /**
     * Computes each month's kg per hour from that month's total weight and total minutes, not by
     * averaging per-trip rates, so longer trips carry more weight. A month with no minutes reports
     * 0.
     */
    fun last6MonthKgPerHour(
        trips: List<TripEntity>,
        catchesByTrip: Map<Long, List<CatchEntity>>
    ): List<Pair<String, Float>> {
        val months = last6MonthBuckets()
        val minutesByMonth = months.associate { (ym, _) -> ym to 0 }.toMutableMap()
        val weightByMonth = months.associate { (ym, _) -> ym to 0.0 }.toMutableMap()
        trips.filter { it.status == "ended" }.forEach { t ->
            val ym = monthFmt.format(t.dateMillis)
            // This check drops trips outside the window, and it guarantees the getValue calls
            // below find their key.
            if (minutesByMonth.containsKey(ym)) {
                minutesByMonth[ym] = minutesByMonth.getValue(ym) + t.durationMinutes
                weightByMonth[ym] = weightByMonth.getValue(ym) +
                    tripWeightKg(catchesByTrip[t.id].orEmpty())
            }
        }
        return months.map { (ym, _) ->
            val hours = minutesByMonth.getValue(ym) / 60.0
            val perHour = if (hours > 0) weightByMonth.getValue(ym) / hours else 0.0
            "${ym.substring(5)}月" to perHour.toFloat()
        }
    }

    /**
     * Builds six zero-count keys from five months ago up to the current month. Each step clones
     * `now` so the base date is never shifted. Calendar.add rolls the year, so going back 2 months
     * from January gives November of the previous year.
     */
    private fun last6MonthBuckets(): MutableList<Pair<String, Int>> {
        val now = Calendar.getInstance()
        return (5 downTo 0).map { back ->
            val c = (now.clone() as Calendar).apply { add(Calendar.MONTH, -back) }
            monthFmt.format(c.time) to 0
        }.toMutableList()
    }

    /**
     * Builds advice cards from ended trips and returns none when there are no ended trips. Each
     * rule below adds at most one card, and they are checked in order.
     */
    fun harvestAdvice(
        trips: List<TripEntity>,
        catchesByTrip: Map<Long, List<CatchEntity>>
    ): List<AdviceCard> {
        val ended = trips.filter { it.status == "ended" }
        if (ended.isEmpty()) return emptyList()
        val cards = mutableListOf<AdviceCard>()

        if (ended.size < 3) {
            cards.add(AdviceCard(
                title = "样本仍偏少",
                detail = "至少连续记录 3 场时长与鱼获，收获值与时段对比才靠谱。",
                action = "下次收竿花 1 分钟补全时长和重量。"
            ))
        }

        // Counts trips that have catch records but a computed weight of zero. Trips with no
        // records are not counted.
        val weightGap = ended.count { t ->
            val cs = catchesByTrip[t.id].orEmpty()
            cs.isNotEmpty() && tripWeightKg(cs) <= 0.0
        }
        if (weightGap >= 2) {
            cards.add(AdviceCard(
                title = "重量缺口",
                detail = "有 $weightGap 场只记了尾数没记重量，公斤/时会被低估。",
                action = "录入时顺手填总重量 kg。"
            ))
        }

        val zeroFishTrips = ended.count { t ->
            (catchesByTrip[t.id]?.sumOf { it.count } ?: 0) == 0
        }
        // The blank-trip share must reach 0.4. Example: 2 blanks in 5 trips gives 0.4, which
        // triggers the card and shows "40" percent.
        if (zeroFishTrips.toDouble() / ended.size >= 0.4) {
            cards.add(AdviceCard(
                title = "空军率偏高",
                detail = "${"%.0f".format(zeroFishTrips.toDouble() / ended.size * 100)}% 场次零鱼获，空守成本在拉高。",
                action = "对照决策 Tab 稳健方案 A，缩短死守或早点换位。",
                fromDecision = true
            ))
        }

        // The list is sorted highest first, so first is the best period and last is the worst. A
        // card needs best above 1.35 × worst and a labelled best period. Example: 2.0 against 1.4
        // passes, since 1.4 × 1.35 = 1.89.
        val periodEff = periodEfficiency(ended, catchesByTrip)
        if (periodEff.size >= 2) {
            val best = periodEff.first()
            val worst = periodEff.last()
            if (best.second > worst.second * 1.35 && best.first != "未标注") {
                cards.add(AdviceCard(
                    title = "时段窗口",
                    detail = "「${best.first}」尾/时明显高于其它时段。",
                    action = "把下次出钓主窗口挪到 ${best.first}。",
                    fromDecision = true
                ))
            }
        }

        val baitTop = baitRankings(ended, catchesByTrip)
        if (baitTop.isNotEmpty() && baitTop.first().second > 0) {
            cards.add(AdviceCard(
                title = "饵料组合",
                detail = "「${baitTop.first().first}」累计尾数领先。",
                action = "下场优先复用该饵料，再微调水比。"
            ))
        }

        // Compares the five latest ended trips by date with all ended trips. filterTrips with ALL
        // returns the same trips as `ended`. The card fires when the recent composite score falls
        // below 70% of the overall score.
        val recent = harvestSummary(
            ended.sortedBy { it.dateMillis }.takeLast(5),
            catchesByTrip
        )
        val overall = harvestSummary(filterTrips(trips, HarvestRange.ALL), catchesByTrip)
        if (ended.size >= 3 && overall.compositeScore > 0 &&
            recent.compositeScore < overall.compositeScore * 0.7) {
            cards.add(AdviceCard(
                title = "收获走低",
                detail = "近几场综合收获分低于长期均值。",
                action = "减时长试水或换目标鱼种，先到决策 Tab 定方案。",
                fromDecision = true
            ))
        }

        // distinctBy keeps the first card for each title. Up to six rules can fire, so take(5) can
        // drop the last one added.
        return cards.distinctBy { it.title }.take(5)
    }

    /** 本月出钓 / 有鱼获 / 空军 场次 */
    data class MonthTripGauges(
        val outingCount: Int,
        val withCatchCount: Int,
        val blankCount: Int
    )

    /**
     * Splits the current month's ended trips into those with at least one fish and blanks.
     * blankCount is computed as the remainder, so the two parts always sum to outingCount.
     */
    fun monthTripGauges(
        trips: List<TripEntity>,
        catchesByTrip: Map<Long, List<CatchEntity>>
    ): MonthTripGauges {
        val now = Calendar.getInstance()
        val y = now.get(Calendar.YEAR)
        val m = now.get(Calendar.MONTH)
        val ended = trips.filter {
            val c = Calendar.getInstance().apply { timeInMillis = it.dateMillis }
            c.get(Calendar.YEAR) == y && c.get(Calendar.MONTH) == m && it.status == "ended"
        }
        val withCatch = ended.count { t ->
            (catchesByTrip[t.id]?.sumOf { it.count } ?: 0) > 0
        }
        return MonthTripGauges(
            outingCount = ended.size,
            withCatchCount = withCatch,
            blankCount = ended.size - withCatch
        )
    }
}
