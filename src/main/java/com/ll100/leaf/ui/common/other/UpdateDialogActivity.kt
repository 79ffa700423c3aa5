/*
 * Runs an in-app update: once storage permission is granted it reads the update details from the
 * launching intent, offers an optional or forced update dialog, downloads the APK into the public
 * Downloads folder behind a progress dialog and opens it in the system installer. updateDialog and
 * progressDialog are shared across these steps, so a failed download or a return from the
 * installer can hide the progress and bring the update dialog back.
 */
package com.ll100.leaf.ui.common.other

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import com.ll100.bang_chinese.R
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.ui.common.BaseActivity
import com.thin.downloadmanager.DefaultRetryPolicy
import com.thin.downloadmanager.DownloadRequest
import com.thin.downloadmanager.DownloadStatusListener
import com.tbruyelle.rxpermissions2.RxPermissions
import com.thin.downloadmanager.ThinDownloadManager
import java.io.File

class UpdateDialogActivity : BaseActivity() {
  private var progressDialog: DownloadProgressDialog? = null
  private var updateDialog: AlertDialog? = null
  private var message: String? = null
  private var downloadUrl: String? = null
  private var versionName: String? = null
  private val downloadManager = ThinDownloadManager()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_update_dialog)

    // The APK is written to the public Downloads folder; if either permission is refused, a
    // non-cancelable dialog whose only button closes the screen is shown.
    RxPermissions(this)
        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .subscribe { isGranted ->
          if (isGranted) {
            readIntentExtras()
          } else {
            val builder = AlertDialog.Builder(this@UpdateDialogActivity)
            builder.setCancelable(false)
            builder.setMessage("请在设置中开启本程序的存储权限!")
            builder.setPositiveButton("确定") { di, i -> finish() }
            builder.create().show()
          }
        }
  }

  private fun readIntentExtras() {
    val intent = intent
    // The type defaults to 0; a value matching neither optional nor forced shows no dialog and
    // leaves the screen open.
    val type = intent.getIntExtra(VersionBroadcastReceiver.extraUpdateType(), 0)
    message = intent.getStringExtra(VersionBroadcastReceiver.extraMessage())
    downloadUrl = intent.getStringExtra(VersionBroadcastReceiver.extraDownloadUrl())
    versionName = intent.getStringExtra(VersionBroadcastReceiver.extraVersionName())

    if (VersionBroadcastReceiver.updateTypeOptional() == type) {
      showNewVersionDialog()
    } else if (VersionBroadcastReceiver.updateTypeForced() == type) {
      showForceUpdateDialog()
    }
  }

  private fun showNewVersionDialog() {

    updateDialog = AlertDialog.Builder(this).create()
    updateDialog!!.setTitle("检查到新版本")
    updateDialog!!.setMessage(message)

    updateDialog!!.setCancelable(false)

    // Only the optional dialog offers a way out; declining closes this screen without downloading.
    updateDialog!!.setButton(DialogInterface.BUTTON_NEGATIVE, "暂不更新") { di, i ->
      di.cancel()
      finish()
    }

    updateDialog!!.setButton(DialogInterface.BUTTON_POSITIVE, "更新") { di, i ->
      updateDialog!!.dismiss()
      startDownload()
    }

    updateDialog!!.show()
  }

  private fun showForceUpdateDialog() {

    updateDialog = AlertDialog.Builder(this).create()
    updateDialog!!.setTitle("必须更新才能使用")
    updateDialog!!.setMessage(message)

    updateDialog!!.setCancelable(false)
    updateDialog!!.setButton(DialogInterface.BUTTON_POSITIVE, "更新") { di, i ->
      updateDialog!!.dismiss()
      startDownload()
    }
    updateDialog!!.show()
  }

  private fun startDownload() {
    val downloadUri = Uri.parse(downloadUrl!!)
    val destinationUri = resolveDestinationUri(downloadUri)

    progressDialog = DownloadProgressDialog(this)
    progressDialog!!.setCancelable(false)
    progressDialog!!.show()

    val downloadRequest = DownloadRequest(downloadUri)
        .setRetryPolicy(DefaultRetryPolicy())
        .setDestinationURI(destinationUri)
        .setPriority(DownloadRequest.Priority.HIGH)
    downloadRequest.setDownloadListener(object : DownloadStatusListener {
      override fun onDownloadComplete(id: Int) {
        // The progress dialog stays up here; it is taken down in onActivityResult once the
        // installer returns.
        installApk(destinationUri)
      }

      override fun onDownloadFailed(id: Int, errorCode: Int, errorMessage: String) {
        progressDialog?.dismiss()
        updateDialog?.show()
        showAlert("下载更新失败, 请检查网络后重试!")
      }

      override fun onProgress(id: Int, totalBytes: Long, downloadedBytes: Long, progress: Int) {
        progressDialog!!.setProgress(progress)
      }
    })

    downloadManager.add(downloadRequest)
  }


  private fun resolveDestinationUri(downloadUri: Uri): Uri {
    // For a URL path ending in /files/app.apk this yields app.apk; with no path segment it falls
    // back to leaf-<versionName>.apk.
    var fileName = downloadUri.lastPathSegment
    if (fileName == null) {
      fileName = "leaf-$versionName.apk"
    }
    // The result is a bare path with no scheme; installApk reads it back through Uri.path to build
    // the File.
    return Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + fileName)
  }

  fun installApk(destinationUri: Uri) {
    val installIntent = Intent(Intent.ACTION_VIEW)
    installIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

    val downloadFile = File(destinationUri.path)
    val downloadFileUri: Uri

    // From Android 7 a file URI handed to another app throws, so the installer gets a FileProvider
    // content URI plus read permission for it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      downloadFileUri = FileProvider.getUriForFile(this, getString(R.string.file_provider), downloadFile)
    } else {
      downloadFileUri = Uri.fromFile(downloadFile)
    }

    installIntent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive")
    startActivityForResult(installIntent, 0)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    super.onActivityResult(requestCode, resultCode, intent)

    // Both dialogs exist only after a download was started; then the update dialog is shown again
    // so the user can retry or, if it is optional, decline.
    if (progressDialog != null && updateDialog != null) {
      progressDialog?.dismiss()
      updateDialog?.show()
    } else {
      showAlert("加载更新内容失败, 请关闭程序并检查网络!")
    }

  }


  /**
   * Returns false without calling super, so Activity's own key handling, including closing on
   * back, never runs.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    return false
  }

}
