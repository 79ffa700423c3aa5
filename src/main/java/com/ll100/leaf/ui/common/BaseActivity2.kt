/*
 * Base activity that keeps a numeric phase across recreation, ties analytics calls to the
 * lifecycle, and sends API requests through the application's client. The phase is restored from
 * the saved state in onCreate before super.onCreate runs, and written back under the "phase" key
 * in onSaveInstanceState. resetPhase sets it to initialPhase (20), not defaultPhase (0). mixpanel
 * is assigned in onCreate and flushed in onDestroy, so it must not be used before onCreate.
 */
package com.ll100.leaf.ui.common

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import com.avos.avoscloud.AVAnalytics
import com.ll100.leaf.MainApplication
import com.ll100.leaf.core.ApiClient
import com.ll100.leaf.client.ApiRequest
import com.ll100.leaf.vendor.MixpanelVendor
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

open class BaseActivity2: AppCompatActivity() {
    companion object {
        init {
            // Runs once when the class is first loaded, enabling vector drawables from resources
            // for every subclass.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    protected var defaultPhase: Int = 0
    protected val initialPhase = 20
    protected var phase: Int = defaultPhase
    private val disposables = CompositeDisposable()
    lateinit var mixpanel: MixpanelVendor

    override fun onCreate(savedInstanceState: Bundle?) {
        mixpanel = mainApplication.getMixpanel()
        if (savedInstanceState != null) {
            phase = savedInstanceState.getInt("phase", defaultPhase)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        disposables.clear()
        mixpanel.flush()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        AVAnalytics.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        AVAnalytics.onResume(this)
    }

    fun resetPhase() {
        phase = initialPhase
    }

    fun <T> executeRequest(request: ApiRequest<out T>): Observable<T> {
        return apiComponent.invoke(request)
    }

    val mainApplication: MainApplication
        get() = application as MainApplication

    val apiComponent: ApiClient
        get() = mainApplication.getLeafClient()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("phase", phase)
    }
}
