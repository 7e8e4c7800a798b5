/*
 * Names the three phases a capture's screen state can be in.
 */
package com.belreno.android

/**
 * CaptureBus sets RUNNING at start and FINISHED at the end; most of its updates apply only while
 * RUNNING.
 */
enum class CapturePhase { IDLE, RUNNING, FINISHED }
