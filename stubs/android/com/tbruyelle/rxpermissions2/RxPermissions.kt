// Replacement for RxPermissions: asks the Activity for the permissions it lacks and emits whether all are granted.
package com.tbruyelle.rxpermissions2

import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class RxPermissions(private val activity: Activity) {

    /**
     * With no permissions this emits true, unlike the library, which rejects an empty request with
     * IllegalArgumentException.
     */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.create { emitter ->
        val missing = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            emitter.onNext(true)
            emitter.onComplete()
        } else {
            val fragment = PermissionsFragment()
            fragment.permissions = missing.toTypedArray()
            fragment.emitter = emitter
            activity.fragmentManager.beginTransaction().add(fragment, PermissionsFragment::class.java.name).commitAllowingStateLoss()
        }
    }

    class PermissionsFragment : Fragment() {
        var permissions: Array<String> = emptyArray()
        var emitter: ObservableEmitter<Boolean>? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (emitter == null) {
                fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            } else {
                requestPermissions(permissions, REQUEST_CODE)
            }
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) return
            emitter?.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            emitter?.onComplete()
            emitter = null
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }
}

private const val REQUEST_CODE = 42
