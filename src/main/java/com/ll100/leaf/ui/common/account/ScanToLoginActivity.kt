/*
 * Scans a barcode with the camera and hands its text back to the caller: the decoded text goes
 * into the result Intent under "perishableToken" with result code 1, and the screen closes. The
 * camera runs only between onResume and onPause.
 */
package com.ll100.leaf.ui.common.account

import android.Manifest
import android.content.Intent
import android.os.Bundle
import com.google.zxing.Result
import com.ll100.leaf.ui.common.BaseActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScanToLoginActivity : BaseActivity(), ZXingScannerView.ResultHandler {
  lateinit var zXingScannerView: ZXingScannerView

  override fun initLayout() {
    // The scanner view is the whole layout, built in code rather than from a layout resource.
    zXingScannerView = ZXingScannerView(this)
    setContentView(zXingScannerView)
  }

  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)

    val rxPermissions = RxPermissions(this)

    rxPermissions.request(Manifest.permission.CAMERA).subscribe(object : Consumer<Boolean> {
      override fun accept(t: Boolean) {
        // If camera permission is denied, an alert is shown and the screen then closes, since the
        // scanner needs the camera.
        if (!t) {
          showAlertThenFinish("请在设置中开启本程序相机权限!")
        }
      }
    })

    zXingScannerView.setAutoFocus(true)
    zXingScannerView.setResultHandler(this)
  }

  override fun onResume() {
    super.onResume()

    // The handler is set again on every resume, before the camera restarts.
    zXingScannerView.setResultHandler(this)
    zXingScannerView.startCamera()
  }

  override fun onPause() {
    super.onPause()
    zXingScannerView.stopCamera()
  }

  override fun handleResult(result: Result) {
    val returnIntent = Intent()
    returnIntent.putExtra("perishableToken", result.text)
    // The caller gets result code 1, not RESULT_OK, and must check for that value.
    setResult(1, returnIntent)
    finish()
  }
}
