/*
 * Shows the end-of-capture results screen. It reads the finished snapshot and throughput samples
 * and works out a quality rating. It then plays a timed sequence: stat rows appear with counting
 * numbers, a divider draws, the verdict pops, and when the rating compares at or below GOOD in
 * enum order, a ring burst and seeded confetti fire. One choreography effect flips a chain of
 * boolean flags in order, and animate*AsState values turn each flip into motion. The rating card
 * reports one outcome through onSubmitRating; a submit or skip shows a thank-you that advances
 * after 1.2 s, while a timeout advances at once. forceSettled starts every flag at its end value
 * so previews render the final frame.
 */
package com.belreno.android.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belreno.android.CaptureBus
import com.belreno.android.CapturePhase
import com.belreno.android.CaptureUiState
import com.belreno.android.data.TriviaAssets
import com.belreno.android.detection.LiveSnapshot
import com.belreno.android.detection.Percentiles
import com.belreno.android.model.NetflixResult
import com.belreno.android.model.QualityRating
import com.belreno.android.model.RatingState
import com.belreno.android.model.formatSpeedMbps
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// CelebrationScreen — stat reveal with counting animation, verdict ring
// burst, quality-tiered confetti burst, floating rating card, personalized
// appreciation. Auto-advances after rating or timeout; a background tap
// reveals the rating card early, or advances once the thank-you is shown.

private val FACES = listOf(
    Face(1, "Bad", "😡"),
    Face(2, "Poor", "🙁"),
    Face(3, "Fair", "😐"),
    Face(4, "Good", "😊"),
    Face(5, "Excellent", "🤩"),
)

/**
 * Time the rating card waits with no face chosen before it resolves as NOT_SHOWN, which makes the
 * screen advance without a thank-you.
 */
private const val FALLBACK_MS = 60_000L
/**
 * Pause between a face tap and the SUBMITTED report, so the enlarged selected face stays visible
 * briefly.
 */
private const val DWELL_MS = 800L

@Composable
fun CelebrationScreen(
    state: CaptureUiState,
    onSubmitRating: (RatingState, Int?, String) -> Unit,
    onAdvance: () -> Unit,
    forceSettled: Boolean = false
) {
    val context = LocalContext.current
    val snapshot = state.snapshot
    // Keyed on captureId, so the bus is read once per capture and not on every recomposition.
    val samples = remember(state.captureId) { CaptureBus.throughputSamples() }
    val extras = remember(state.captureId) { CaptureBus.resultsExtras() }
    // Keys include the throttled tag, so the card is rebuilt if that flag changes even when the
    // samples do not.
    val netflixCard = remember(
        samples, extras, snapshot?.netflixThrottledTag
    ) {
        // Both Netflix sample sets are reduced to their median before being handed to the card
        // builder along with the attempt and throttle flags.
        NetflixResult.card(
            Percentiles.median(samples.netflix),
            Percentiles.median(samples.netflixX4),
            extras.netflixAttempted,
            snapshot?.netflixThrottledTag == true
        )
    }

    val dl = snapshot?.downMbps
    val ul = snapshot?.upMbps
    val lat = snapshot?.headlineLatencyMs
    val loss = snapshot?.headlineLossPct
    // A null snapshot yields false here and nulls for the four metrics above, so the rows show
    // dashes rather than failing.
    val isGeo = snapshot?.isGeo == true
    val noInternet = snapshot?.noInternet == true

    // noInternet overrides the metric-based rating, so a capture with no connectivity is BROKEN
    // whatever partial numbers it holds.
    val rating = remember(state.captureId, dl, ul, lat, loss, isGeo, noInternet) {
        when {
            noInternet -> QualityRating.BROKEN
            else -> QualityRating.overall(lat, loss, dl, ul, isGeo)
        }
    }

    // The label is tied to noInternet directly, while the colour still comes from the BROKEN
    // rating chosen above.
    val verdictLabel = if (noInternet) "No Internet" else rating.displayLabel(isGeo)
    val verdictColor = rating.displayColor()

    // Enum comparison follows declaration order, so this is true for GOOD and any tier declared
    // before it; it gates the ring burst and the confetti.
    val isGood = rating <= QualityRating.GOOD

    // Rows are rebuilt when a metric or the Netflix card changes, and their count is 4 or 5
    // depending on whether a Netflix card exists.
    val rows = remember(state.captureId, dl, ul, lat, loss, netflixCard) {
        buildList {
            // The elvis binds tighter than the comparison, so a missing count reads as 0 and only
            // two or more tests add the "(P50)" suffix.
            add(
                StatRow(
                    "Download", dl,
                    if (snapshot?.downloadTests ?: 0 > 1) "Mbps (P50)" else "Mbps"
                )
            )
            add(
                StatRow(
                    "Upload", ul,
                    if (snapshot?.uploadTests ?: 0 > 1) "Mbps (P50)" else "Mbps"
                )
            )
            add(StatRow("Latency", lat, "ms"))
            // The "%" unit is also the switch that makes formatAnimatedValue print this row with
            // one decimal.
            add(StatRow("Loss", loss, "%"))
            if (netflixCard != null) {
                // With no value, the subtitle alone becomes the unit text next to the dash; with a
                // value, unit U and subtitle S give "U (S)".
                val netflixUnit = if (netflixCard.value == null) {
                    netflixCard.subtitle ?: ""
                } else {
                    netflixCard.unit + (netflixCard.subtitle?.let { " ($it)" } ?: "")
                }
                add(
                    StatRow(
                        "Netflix",
                        netflixCard.value,
                        netflixUnit,
                        netflixCard.wholeNumber
                    )
                )
            }
        }
    }

    // Stays null until the IO load finishes, so a thank-you shown before then displays an empty
    // string.
    var message by remember { mutableStateOf<String?>(null) }
    // Per-row reveal states
    val showStat = remember { mutableStateListOf<Boolean>().apply { repeat(rows.size) { add(forceSettled) } } }
    // Simple states for counting and divider
    var counting by remember { mutableStateOf(forceSettled) }
    // Each flag starts at forceSettled, so in preview mode every animation below begins at its end
    // value and never runs.
    var showDivider by remember { mutableStateOf(forceSettled) }
    // Verdict reveal
    var ringBurst by remember { mutableStateOf(forceSettled) } // one-shot ring
    var showVerdict by remember { mutableStateOf(forceSettled) } // single-shot spring
    // Drives ConfettiOverlay's progress target; its particle layout exists only for the three
    // confetti tiers.
    var confettiLaunched by remember { mutableStateOf(forceSettled) }
    // Saveable, unlike the flags above, so recreating the screen keeps rating progress and lets
    // the choreography jump straight to the settled frame.
    var showRating by rememberSaveable { mutableStateOf(forceSettled) }
    // Saveable so the once-only guard still holds after recreation and onAdvance is not called a
    // second time.
    var advanced by rememberSaveable { mutableStateOf(false) }
    var showThankYou by rememberSaveable { mutableStateOf(false) }

    // Guarded advance — only fires once
    val advance = { if (!advanced) { advanced = true; onAdvance() } }

    // Message
    LaunchedEffect(state.captureId) {
        // Asset loading runs off the main thread; the rating captured here is the one computed on
        // the composition that launched this effect.
        message = withContext(Dispatchers.IO) {
            pickCelebrationMessage(context, rating, state.durationSeconds)
        }
    }

    // Choreography (skip when forceSettled — preview mode)
    LaunchedEffect(Unit) {
        // Preview mode already starts every flag in its final state, so there is nothing to
        // sequence.
        if (forceSettled) return@LaunchedEffect
        // Rating already reached: jump straight to the settled state
        if (showRating || showThankYou || advanced) {
            // Restores the flags that are not saveable, matching what the full sequence would have
            // left, including the burst and confetti for the isGood tiers.
            showStat.indices.forEach { showStat[it] = true }
            counting = true
            showDivider = true
            showVerdict = true
            if (isGood) {
                ringBurst = true
                confettiLaunched = true
            }
            return@LaunchedEffect
        }
        // 1. Stagger‑reveal stat rows (100ms apart)
        rows.indices.forEach { i ->
            delay(i * 100L + 80L)
            // The delays run one after another and add up: with five rows the reveals land at 80,
            // 260, 540, 920 and 1400 ms. getOrNull covers rows that have no reveal slot.
            showStat.getOrNull(i)?.let { showStat[i] = true }
        }
        // 2. Start number counting
        delay(100L)
        // With five rows, counting begins at 1500 ms and lasts the 800 ms tween, so the numbers
        // are still rising when the divider starts.
        counting = true
        // 3. Divider draws 600ms after counting starts
        delay(600L)
        // With five rows this fires at 2100 ms; the divider tween takes 400 ms.
        showDivider = true
        // 4. Ring burst (Good+ only, before verdict)
        if (isGood) {
            delay(100L)
            // Flipping this once sends the ring from scale 0.1 and opacity 0.7 to scale 3.5 and
            // opacity 0 over 700 ms.
            ringBurst = true
        }
        // 5. Verdict label spring pop
        delay(100L)
        // With five rows the verdict pops at 2300 ms when isGood holds, or 2200 ms when it does
        // not.
        showVerdict = true
        // 6. Confetti (Good+ only)
        if (isGood) { confettiLaunched = true }
        // 7. Rating card after the verdict settles
        delay(900L)
        // With five rows and isGood this is 3200 ms after the screen opens; a background tap can
        // set it sooner.
        showRating = true
    }

    // Thank-you 1.2s auto-advance
    LaunchedEffect(showThankYou) {
        // Keyed on the flag, so the timer starts when the thank-you appears; the advance guard
        // makes a tap during the wait harmless.
        if (showThankYou) {
            delay(1_200L)
            advance()
        }
    }

    // Counting animation progress (0→1 over 800ms)
    val statProgress by animateFloatAsState(
        targetValue = if (counting) 1f else 0f,
        animationSpec = tween(800),
        label = "statProgress"
    )

    // Divider width (0→140dp over 400ms)
    val dividerWidth by animateDpAsState(
        targetValue = if (showDivider) 140.dp else 0.dp,
        animationSpec = tween(400),
        label = "divider"
    )

    // Verdict ring burst (one-shot, grows while fading)
    val ringScale by animateFloatAsState(
        targetValue = if (ringBurst) 3.5f else 0.1f,
        animationSpec = tween(700),
        label = "ringScale"
    )
    // Runs with ringScale on the same 700 ms tween, so the ring has faded fully when it reaches
    // full size.
    val ringOpacity by animateFloatAsState(
        targetValue = if (ringBurst) 0f else 0.7f,
        animationSpec = tween(700),
        label = "ringOpacity"
    )

    // Verdict pop — single spring, no loop
    val verdictScale by animateFloatAsState(
        targetValue = if (showVerdict) 1f else 0.3f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 400f),
        label = "verdictScale"
    )
    // The spring on scale overshoots past 1 before settling, while the alpha tween reaches full
    // opacity in 300 ms.
    val verdictAlpha by animateFloatAsState(
        targetValue = if (showVerdict) 1f else 0f,
        animationSpec = tween(300),
        label = "verdictAlpha"
    )

    val backgroundModifier = Modifier
        .fillMaxSize()
        .background(MaterialTheme.colorScheme.background)
    // Once advanced, taps do nothing. Otherwise a tap on the thank-you advances, and a tap before
    // the card appears shows it early. A tap while the card is visible is ignored, so the choice
    // is left to the card.
    val backgroundTaps: suspend PointerInputScope.() -> Unit = {
        detectTapGestures { if (!advanced) { if (showThankYou) advance() else if (!showRating) showRating = true } }
    }

    // pointerInput keyed on Unit keeps one gesture handler for the screen's lifetime; the handler
    // reads the current flag values on each tap.
    Box(
        modifier = backgroundModifier.pointerInput(Unit, backgroundTaps),
        contentAlignment = Alignment.TopStart
    ) {
        // --- Fireworks confetti (Good+ on real screen, or preview via forceSettled) ---
        if (isGood) {
            // Preview mode freezes the burst at progress 0.45 instead of animating it.
            ConfettiOverlay(quality = rating, active = confettiLaunched, startProgress = if (forceSettled) 0.45f else null)
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(WmSpacing.sectionLarge),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // --- Stat rows (staggered reveal + counting) ---
            rows.forEachIndexed { i, row ->
                if (i < showStat.size) {
                    // Every row shares one statProgress, so all numbers count up together even
                    // though the rows fade in at different times.
                    StatRowView(row = row, revealed = showStat[i], progress = statProgress)
                }
            }

            Spacer(Modifier.height(WmSpacing.chip))

            // --- Divider draw-on ---
            Box(
                modifier = Modifier
                    .width(dividerWidth)
                    .height(1.dp)
                    .background(verdictColor.copy(alpha = 0.25f))
            )

            // --- Verdict label (spring pop + ring burst) ---
            Box(Modifier.padding(top = WmSpacing.section), contentAlignment = Alignment.Center) {
                // isGood is checked again here, so a stale burst flag cannot draw the ring for a
                // lower tier.
                if (ringBurst && isGood) {
                    Box(
                        Modifier
                            .size(60.dp)
                            .scale(ringScale)
                            .alpha(ringOpacity)
                            .border(2.dp, verdictColor, shape = CircleShape)
                    )
                }
                // Drawn after the ring box, so the label sits on top of the expanding circle.
                Text(
                    text = verdictLabel,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    color = verdictColor,
                    modifier = Modifier
                        .scale(verdictScale)
                        .alpha(verdictAlpha)
                )
            }

            // --- Rating card ---
            AnimatedVisibility(
                visible = showRating,
                enter = slideInVertically(initialOffsetY = { it / 2 }) + fadeIn(),
                exit = fadeOut()
            ) {
                // The card calls back at most once, and the advanced check also drops a result
                // that comes after the screen has moved on.
                RatingCard { ratingState, stars ->
                    if (!advanced) {
                        // The screen's own rating label is sent with the user's choice, so each
                        // report carries the verdict that was shown.
                        onSubmitRating(ratingState, stars, rating.wireLabel)
                        // A timeout counts as no interaction, so the screen advances without a
                        // thank-you; SUBMITTED and SKIPPED both lead to the thank-you.
                        if (ratingState == RatingState.NOT_SHOWN) {
                            advance()
                        } else {
                            // Hiding the card before showing the thank-you lets the two panels
                            // fade out and in within the same column slot.
                            showRating = false
                            showThankYou = true
                        }
                    }
                }
            }

            // --- Appreciation (fades in after rating) ---
            AnimatedVisibility(
                visible = showThankYou,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Text(
                    text = message ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = WmSpacing.sectionLarge, vertical = WmSpacing.section)
                )
            }
        }
    }
}

// --- Stat row: label + value + unit, numbers count up ---

@Composable
private fun StatRowView(
    row: StatRow,
    revealed: Boolean,
    progress: Float
) {
    // Fades in while sliding up 6 dp, both over 300 ms, whenever revealed turns true.
    val rowAlpha by animateFloatAsState(
        targetValue = if (revealed) 1f else 0f,
        animationSpec = tween(300),
        label = "rowAlpha"
    )
    val offsetY by animateDpAsState(
        targetValue = if (revealed) 0.dp else 6.dp,
        animationSpec = tween(300),
        label = "rowOffset"
    )

    Row(
        modifier = Modifier
            .offset(y = offsetY)
            .alpha(rowAlpha)
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(WmSpacing.grid)
    ) {
        // Label (right-aligned in fixed width)
        Text(
            text = row.label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.width(65.dp),
            textAlign = TextAlign.End
        )

        // Value + unit
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Recomputed on each animation frame as progress moves from 0 to 1.
            val displayText = formatAnimatedValue(row.value, row.unit, progress, row.wholeNumber)
            Text(
                text = displayText,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = WmType.mono
            )
            // A Netflix row with no value and no subtitle has an empty unit, so no unit text is
            // drawn.
            if (row.unit.isNotEmpty()) {
                Text(
                    text = row.unit,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Formats value scaled by the counting progress. For example, loss 1.5 at progress 0.5 gives 0.75,
 * which prints as "0.8". A null value prints a dash at any progress.
 */
private fun formatAnimatedValue(
    value: Double?,
    unit: String,
    progress: Float,
    wholeNumber: Boolean = false
): String {
    if (value == null) return "—"
    val display = value * progress
    return when {
        // Truncates rather than rounds, so 99.9 × 1.0 shows 99.
        wholeNumber -> display.toInt().toString()
        // Uses the default locale, so the decimal separator follows the device settings. Every
        // non-% row without wholeNumber, latency included, goes through formatSpeedMbps.
        unit == "%" -> String.format("%.1f", display)
        else -> formatSpeedMbps(display)
    }
}

// --- Personalized celebration message (quality/duration-aware) ---

internal fun pickCelebrationMessage(
    context: Context,
    quality: QualityRating,
    durationSeconds: Long
): String {
    // Enum order again: IMPAIRED and any tier declared after it get an empathy line and skip the
    // asset file.
    if (quality >= QualityRating.IMPAIRED) {
        return EMPATHY_MESSAGES.random()
    }
    // Runs of 1 to 300 s use short_run. Zero, negative and longer durations fall into long_run; a
    // 120 s capture, for example, gets the short_run set.
    val allowed = if (durationSeconds in 1L..300L) {
        setOf("general", "short_run", "french", "german", "japanese")
    } else {
        setOf("general", "long_run", "french", "german", "japanese")
    }
    // Both a failed load and an empty filtered list produce the same default thank-you text.
    return runCatching {
        TriviaAssets.loadAppreciations(context)
            .filter { it.category in allowed }
            .map { it.message }
            .randomOrNull() ?: "Thanks for testing with us."
    }.getOrDefault("Thanks for testing with us.")
}

private val EMPATHY_MESSAGES = listOf(
    "Tough conditions — your data still helps.",
    "Not great, but now we know. Thank you.",
    "Hard to test in rough conditions. We appreciate it.",
    "Even bad results are good data.",
    "The network struggled, but the capture didn’t. Thanks."
)

// --- Rating card ---

@Composable
private fun RatingCard(
    onResolved: (RatingState, Int?) -> Unit
) {
    // Saveable so recreation neither repeats a report nor forgets a chosen face; this flag makes
    // every path report exactly once.
    var resolved by rememberSaveable { mutableStateOf(false) }
    var stars by rememberSaveable { mutableStateOf(0) }

    // Timeout → Not shown
    LaunchedEffect(Unit) {
        // The timeout resolves only when no face was chosen, so a pending SUBMITTED dwell is never
        // pre-empted.
        delay(FALLBACK_MS)
        if (!resolved && stars == 0) {
            resolved = true
            onResolved(RatingState.NOT_SHOWN, null)
        }
    }

    // Face tap → Submitted after dwell
    LaunchedEffect(stars) {
        // The effect restarts whenever stars changes; the reset value 0 is ignored, and stars can
        // only move from 0 once because of the onClick guard below.
        if (stars != 0) {
            delay(DWELL_MS)
            // Guards against a Skip or the timeout having resolved during the dwell.
            if (!resolved) {
                resolved = true
                onResolved(RatingState.SUBMITTED, stars)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = WmSpacing.sectionLarge, vertical = WmSpacing.section),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "How was it, really?",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(WmSpacing.section))

        // Face buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Clicks are ignored once a face is picked or the card has resolved, so the first tap
            // wins; the other faces dim as disabled.
            FACES.forEach { face ->
                FaceButton(
                    face = face,
                    selected = stars == face.value,
                    disabled = stars != 0 && stars != face.value,
                    onClick = { if (!resolved && stars == 0) stars = face.value }
                )
            }
        }

        Spacer(Modifier.height(WmSpacing.card))

        // Close button (dismiss without rating)
        if (stars == 0) {
            // Shown only before a face is chosen, so a chosen face can no longer be turned into a
            // skip.
            TextButton(onClick = {
                if (!resolved) {
                    resolved = true
                    onResolved(RatingState.SKIPPED, null)
                }
            }) {
                Text(
                    text = "Skip",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}


// --- Individual face button ---

@Composable
private fun FaceButton(
    face: Face,
    selected: Boolean,
    disabled: Boolean,
    onClick: () -> Unit
) {
    // Gives screen readers the label with its position on the five-point scale, for example "Good
    // — 4 of 5".
    val description = "${face.label} — ${face.value} of 5"
    // A disabled face only dims; it still receives clicks, and RatingCard's onClick guard is what
    // ignores them.
    Column(
        modifier = Modifier
            .alpha(if (disabled) 0.4f else 1f)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description }
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = face.emoji,
            fontSize = if (selected) 46.sp else 40.sp
        )
        Text(
            text = face.label,
            color = if (selected) WmColor.accent else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

// --- Fireworks confetti (animated burst) ---

@Composable
private fun ConfettiOverlay(
    quality: QualityRating,
    active: Boolean,
    startProgress: Float? = null
) {
    // Seeded with the tier's ordinal, so each tier always draws the same particle layout, and it
    // is rebuilt only when the tier changes.
    val particles = remember(quality) { confettiParticles(quality, Random(quality.ordinal)) }
    val animProgress by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = tween(1200, easing = LinearOutSlowInEasing),
        label = "confetti"
    )
    // A non-null startProgress replaces the animation entirely, freezing the frame.
    val progress = startProgress ?: animProgress

    // Only the three confetti tiers have particles; every other rating draws no canvas at all.
    if (particles.isEmpty()) return
    Canvas(modifier = Modifier.fillMaxSize()) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // t is progress divided by the particle's speed and clamped. A particle of speed 0.9 at
        // progress 0.45 has t 0.5: it sits halfway out at half opacity. A particle of speed 0.5
        // arrives and vanishes at progress 0.5.
        particles.forEach { p ->
            val t = (progress / p.speed).coerceIn(0f, 1f)
            // Distances and sizes are stored in dp and converted to pixels with the canvas
            // density.
            val distance = p.distanceDp * density
            val x = cx + cos(p.angle) * distance * t
            val y = cy + sin(p.angle) * distance * t
            // Opacity falls in step with travel, so each particle is invisible exactly when it
            // reaches its full distance.
            val alpha = (1f - t).coerceIn(0f, 1f)
            val sz = p.sizeDp * density
            if (p.isCircle) {
                drawCircle(
                    color = p.color.copy(alpha = alpha),
                    radius = sz / 2f,
                    center = Offset(x, y)
                )
            } else {
                // Rectangles are streamers sz wide and 1.6 × sz tall, offset by half their width
                // and 0.8 × sz so they centre on the particle's position.
                drawRect(
                    color = p.color.copy(alpha = alpha),
                    topLeft = Offset(x - sz / 2f, y - sz * 0.8f),
                    size = Size(sz, sz * 1.6f)
                )
            }
        }
    }
}

private fun confettiParticles(quality: QualityRating, random: Random): List<ConfettiParticle> {
    // Higher tiers get denser bursts; other ratings get an empty list.
    val count = when (quality) {
        QualityRating.SUPERIOR -> 45
        QualityRating.EXCELLENT -> 30
        QualityRating.GOOD -> 18
        else -> 0
    }
    // The tier colour is one of four options, each picked with equal chance per particle.
    val colors = listOf(quality.displayColor(), Color.White, WmQuality.good, WmQuality.fair)
    // Each particle uses the seeded generator in a fixed order: speed, angle, distance, size,
    // shape, colour. Changing that order changes every seeded layout.
    return (0 until count).map {
        // Speed is drawn first so the seeded sequence stays stable
        val rawSpeed = random.nextFloat() * 0.8f + 0.6f
        // Speed ends in roughly 0.43 to 1.0, so the slowest particles finish at progress 1 and the
        // fastest at about 0.43. Distance spans 50–140 dp and size 4–8 dp.
        ConfettiParticle(
            angle = random.nextFloat() * 2f * Math.PI.toFloat(),
            distanceDp = 50f + random.nextFloat() * 90f,
            sizeDp = 4f + random.nextFloat() * 4f,
            isCircle = random.nextBoolean(),
            color = colors[random.nextInt(colors.size)],
            speed = rawSpeed / 1.4f
        )
    }
}

// --- Preview infrastructure ---

internal fun celebrationPreviewState(
    latency: Double?,
    loss: Double?,
    down: Double?,
    up: Double?,
    isGeo: Boolean = false,
    noInternet: Boolean = false
): CaptureUiState {
    // Builds a finished-state snapshot from the four metrics so the previews exercise the same
    // rating path as a real capture.
    val phase = CapturePhase.FINISHED
    val captureId = "wm-preview1234"
    // The screen computes its verdict from noInternet and the metrics through
    // QualityRating.overall, so this fixed quality does not choose the preview's tier.
    val quality = QualityRating.GOOD
    val connectionKind = if (isGeo) "geo" else "other"
    val snapshot = LiveSnapshot(
        isGeo,
        false,
        false,
        noInternet,
        latency,
        loss,
        down,
        up,
        latency,
        200,
        2,
        1,
        quality,
        connectionKind,
    )
    // 120 s falls inside 1..300, so previews in the celebration tiers pick from the short_run
    // message set.
    return CaptureUiState(
        phase = phase,
        captureId = captureId,
        durationSeconds = 120L,
        snapshot = snapshot,
    )
}

/**
 * Each preview passes forceSettled, so it renders the final frame with confetti frozen when its
 * metrics rate as isGood.
 */
@AppPreviews
@Composable
private fun CelebrationSuperiorPreview() {
    WiFiMonitorTheme {
        CelebrationScreen(celebrationPreviewState(4.0, 0.0, 500.0, 200.0), { state, stars, quality -> }, {}, forceSettled = true)
    }
}

@AppPreviews
@Composable
private fun CelebrationExcellentPreview() {
    WiFiMonitorTheme {
        CelebrationScreen(celebrationPreviewState(12.0, 0.0, 120.0, 40.0), { state, stars, quality -> }, {}, forceSettled = true)
    }
}

/**
 * Moderate latency with slight loss and mid-range speeds, rendered settled.
 */
@AppPreviews
@Composable
private fun CelebrationGoodPreview() {
    WiFiMonitorTheme {
        CelebrationScreen(celebrationPreviewState(25.0, 0.1, 50.0, 10.0), { state, stars, quality -> }, {}, forceSettled = true)
    }
}

/**
 * High latency and loss with low speeds; if this rates IMPAIRED or worse, no ring or confetti is
 * drawn.
 */
@AppPreviews
@Composable
private fun CelebrationImpairedPreview() {
    WiFiMonitorTheme {
        CelebrationScreen(celebrationPreviewState(150.0, 1.5, 8.0, 3.0), { state, stars, quality -> }, {}, forceSettled = true)
    }
}

@AppPreviews
@Composable
private fun CelebrationBrokenPreview() {
    WiFiMonitorTheme {
        CelebrationScreen(celebrationPreviewState(800.0, 10.0, 1.0, 0.3), { state, stars, quality -> }, {}, forceSettled = true)
    }
}

/**
 * All metrics null with noInternet set, which forces BROKEN and the "No Internet" label, with
 * dashes in every row.
 */
@AppPreviews
@Composable
private fun CelebrationNoInternetPreview() {
    WiFiMonitorTheme {
        CelebrationScreen(celebrationPreviewState(null, null, null, null, noInternet = true), { state, stars, quality -> }, {}, forceSettled = true)
    }
}
