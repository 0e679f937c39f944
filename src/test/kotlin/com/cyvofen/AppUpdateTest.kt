/*
 * Drives updates.install through the bridge against Robolectric's package manager and a held
 * install session. The test sets this app's own version and signer, then gives one apk under
 * files/mihomo/updates a series of archive PackageInfos and checks the refusal code for each. Only
 * then is a valid package committed. The test answers the committed session step by step through
 * report, which idles the main looper so the bridge has handled each status before the next
 * assertion runs.
 */
package com.cyvofen

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/**
 * ShadowHeldInstallSession keeps the last committed session in committed, and report sends the
 * installer's result through it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHeldInstallSession::class])
class AppUpdateTest {
  /**
   * The activity is set up before the harness is built, because the harness resumes the React host
   * with it; the confirmation screen is later started from it.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val harness = BridgeHarness(activity)
  private val packages = shadowOf(harness.app.packageManager)
  /**
   * mkdirs makes sure the folder exists before any link or apk is written into it.
   */
  private val updates = File(harness.app.filesDir, "mihomo/updates").apply { mkdirs() }

  /**
   * Signature(String) takes the certificate as hex text, so equal strings give the app and an
   * archive the same signer.
   */
  private fun signed(certificate: String) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate))) }

  /**
   * Keyed by canonical path, so each call replaces the info for nodex.apk and the same file can be
   * reused for every refusal case.
   */
  private fun archive(apk: File, name: String, version: Long, certificate: String) =
    packages.setPackageArchiveInfo(apk.canonicalPath, PackageInfo().apply { packageName = name; longVersionCode = version; signingInfo = signed(certificate) })

  /** Answers the committed session as the system installer does, through its PendingIntent. */
  private fun report(status: Int, confirmation: Intent? = null) {
    // EXTRA_INTENT carries the confirmation screen with STATUS_PENDING_USER_ACTION; with other
    // statuses it is null.
    val result = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirmation)
    ShadowHeldInstallSession.committed!!.sendIntent(harness.app, 0, result, null, null)
    // Idling delivers the result to the bridge's receiver before report returns.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * An answer without an error fails with the whole body, so the test output shows what the bridge
   * returned instead.
   */
  private fun JSONObject.code() = optJSONObject("error")?.getString("code") ?: error(toString())

  // Mobile prepares the newest apk under files/mihomo/updates; the bridge refuses a link leading out of it,
  // then NodexUpdatePackage refuses what is not this app, not signed like it or not newer.
  @Test
  fun installVerifiesAndCommits() {
    // The installed app becomes version 5 with signer 0a0b, and each candidate below is judged
    // against these two values.
    packages.getInternalMutablePackageInfo(harness.app.packageName).apply { longVersionCode = 5; signingInfo = signed("0a0b") }
    val outside = File(harness.app.filesDir, "outside.apk").apply { writeBytes(byteArrayOf(1)) }
    // The link sits inside updates but points outside it, so the bridge must judge it by its
    // target and not by where it lies.
    val link = Files.createSymbolicLink(File(updates, "link.apk").toPath(), outside.toPath()).toFile()
    assertEquals("INVALID_UPDATE_PATH", harness.call("updates.install").code())
    // Removed so the remaining cases see only nodex.apk.
    link.delete()

    val apk = File(updates, "nodex.apk").apply { writeBytes(byteArrayOf(0x50, 0x4B, 3, 4)) }
    // No archive info is registered yet, so these bytes cannot be read as a package.
    assertEquals("UPDATE_INVALID_PACKAGE", harness.call("updates.install").code())
    archive(apk, "com.other", 6, "0a0b")
    assertEquals("UPDATE_INVALID_PACKAGE", harness.call("updates.install").code())
    archive(apk, harness.app.packageName, 6, "0c0d")
    assertEquals("UPDATE_SIGNATURE_MISMATCH", harness.call("updates.install").code())
    archive(apk, harness.app.packageName, 5, "0a0b")
    // Version 5 is not greater than the installed 5, so an equal version is refused.
    assertEquals("UPDATE_NOT_NEWER", harness.call("updates.install").code())
    // Version 6 with the app's own signer is the first candidate that passes every check.
    archive(apk, harness.app.packageName, 6, "0a0b")
    // Without the install permission an automatic update fails; a manual one opens the setting.
    packages.setCanRequestPackageInstalls(false)
    assertEquals("INSTALL_PERMISSION_REQUIRED", harness.call("updates.install", """{"automatic":true}""").code())
    assertEquals("INSTALL_PERMISSION_REQUIRED", harness.call("updates.install").code())
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(harness.app).nextStartedActivity.action)

    // A valid package is committed; the installer asks for confirmation, shown once an activity resumes, then succeeds.
    packages.setCanRequestPackageInstalls(true)
    // Cleared so that the wait below sees only the session this call commits.
    ShadowHeldInstallSession.committed = null
    val install = harness.start("updates.install")
    // The commit happens off the test thread: up to 4000 waits of 5 ms, about 20 seconds, before
    // report fails on a null session.
    repeat(4000) { if (ShadowHeldInstallSession.committed == null) Thread.sleep(5) }
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
    report(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
    // The confirmation is held and not started yet; it is started only when NodexAppUpdate.resume
    // is called.
    assertNull(shadowOf(activity).nextStartedActivity)
    NodexAppUpdate.resume(activity)
    assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
    NodexAppUpdate.pause(activity)
    report(PackageInstaller.STATUS_SUCCESS)
    // await pumps the main looper until the success status resolves the install promise.
    assertTrue(install.await().getJSONObject("data").getBoolean("started"))
  }
}
