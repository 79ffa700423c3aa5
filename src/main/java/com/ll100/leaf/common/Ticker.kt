/*
 * Builds RxJava countdowns that tick on a fixed period, map each tick number to what remains, and
 * complete after the first value at or below zero. Both streams deliver their values on the
 * Android main thread.
 */
package com.ll100.leaf.common

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

object Ticker {
    fun countdown(seconds: Int): Observable<Double> {
        return countdown(seconds.toDouble())
    }

    /**
     * Emits the remaining seconds every 100 ms until zero is reached.
     */
    fun countdown(seconds: Double): Observable<Double> {
        // The first tick (0) arrives after 100 ms and maps to the full amount, so for 3.0 the
        // values run 3.0, 2.9 and on down to 0.0, 31 in all. A start of 0.25 ends near -0.05,
        // because takeUntil passes on the value that stops it.
        return Observable.interval(100, TimeUnit.MILLISECONDS)
            .map(SecondsRemaining(seconds))
            .takeUntil(SecondsExpiredFilter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Emits the remaining count once per period until zero is reached.
     */
    fun countTicks(count: Int, period: Long): Observable<Int> {
        // There is no initial delay, so a count of 3 emits 3 at once, then 2, 1 and 0 one period
        // apart. A count of 0 or less emits itself and completes.
        return Observable.interval(0, period, TimeUnit.MILLISECONDS)
            .map(CountRemaining(count))
            .takeUntil(CountExhaustedFilter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Returns true only for CancellationException and its subclasses.
     */
    fun isCancellation(error: Throwable): Boolean {
        return error is CancellationException
    }

    internal class SecondsRemaining(private val seconds: Double) : Function<Long, Double> {

        @Throws(Exception::class)
        override fun apply(times: Long): Double {
            return remainingSeconds(times)
        }

        fun remainingSeconds(times: Long): Double {
            return seconds - times / 10.0
        }

    }

    internal object SecondsExpiredFilter : Predicate<Double> {
        override fun test(value: Double): Boolean {
            return value <= 0
        }
    }

    internal class CountRemaining(private val count: Int) : Function<Long, Int> {

        @Throws(Exception::class)
        override fun apply(times: Long): Int {
            return remainingCount(times)
        }

        fun remainingCount(times: Long): Int {
            return (count - times).toInt()
        }
    }

    internal object CountExhaustedFilter : Predicate<Int> {
        override fun test(value: Int): Boolean {
            return value <= 0
        }
    }
}
