/*
 * Keeps named JSON values as encrypted files in one directory, with each file's key wrapped by a
 * single AES key held in the Android keystore. Every public call goes through withFile, which
 * validates the name, maps it to a hashed filename and holds the directory read lock and a
 * per-file monitor while it runs. Reads decrypt and parse the file. Writes serialize the value,
 * encrypt it under a fresh random data key and replace the file through AtomicFile. recover takes
 * the directory write lock, backs up an unreadable state and writes a replacement. If the keystore
 * key is gone, it archives the whole directory first so a new key can be created.
 */
package com.cyvofen

import android.content.Context
import android.os.UserManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.LruCache
import androidx.core.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.ProviderException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.write
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** AEAD payloads are bound to filename, format version, and the wrapped key. */
class SecureStore(
    private val directory: File,
    private val alias: String,
    private val unlocked: () -> Boolean = { true },
) {
  // A sibling of directory, so the recovery copies and the pending archive live outside the
  // directory that recover renames.
  private val backupRoot = File(directory.parentFile, "${directory.name}-backups")
  private val pendingArchive = File(backupRoot, "pending-key-recovery")
  private val maxSize = 32 * 1024 * 1024
  // Maps a name to the SHA-256 of the last file bytes that either decrypted or were written here,
  // so set can skip re-verifying a file that has not changed since. It holds at most 8 entries.
  private val authenticated = LruCache<String, ByteArray>(8)
  // File.hashCode follows the path, so all instances for the same directory share this lock.
  // Unrelated directories may also share it, since there are 16 stripes.
  private val directoryLock = directoryLocks[directory.hashCode() and (directoryLocks.size - 1)]

  // Reports locked when the UserManager service is null, because null == true is false.
  constructor(
      context: Context
  ) : this(
      File(context.filesDir, "secure-state"),
      "nodex.local-state.v1",
      {
        context.getSystemService(UserManager::class.java)?.isUserUnlocked == true
      },
  )

  companion object {
    private const val CURRENT_FORMAT = 2
    private const val LEGACY_FORMAT = 1
    // Format 1 layout: version byte, a 12-byte IV, then ciphertext and its 16-byte tag. 1 + 12 =
    // 13.
    private const val LEGACY_DATA_OFFSET = 13
    // Format 2 layout: version byte, 12-byte wrap IV, 48-byte wrapped key ending at 61, 12-byte
    // payload IV, then the payload. 1 + 12 + 48 + 12 = 73.
    private const val CURRENT_DATA_OFFSET = 73
    private const val LEGACY_CHUNK_BYTES = 32 * 1024
    private const val WRAPPED_KEY_END = LEGACY_DATA_OFFSET + 48
    private const val DATA_KEY_BYTES = 32
    private const val TAG_BITS = 128
    private const val TAG_BYTES = 16
    private const val IV_BYTES = 12
    // Fixed bytes per format-2 file: 73 + 16 = 89. A format-1 file has 13 + 16 = 29.
    private const val CURRENT_OVERHEAD = CURRENT_DATA_OFFSET + TAG_BYTES
    private const val LEGACY_OVERHEAD = LEGACY_DATA_OFFSET + TAG_BYTES
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private val random = SecureRandom()
    private val fileLocks = Array(64) { Any() }
    private val directoryLocks = Array(16) { ReentrantReadWriteLock() }
    private val keyLock = Any()

    // Ties the wrapped key and the payload to the store name, with a NUL separator, so a file
    // copied under another name fails authentication.
    private fun wrapAad(name: String): ByteArray =
        "nodex-state:v$CURRENT_FORMAT:key\u0000$name".toByteArray(Charsets.UTF_8)

    private fun payloadAad(name: String): ByteArray =
        "nodex-state:v$CURRENT_FORMAT:payload\u0000$name".toByteArray(Charsets.UTF_8)

    private fun digest(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    fun forMitm(context: Context) =
        SecureStore(File(context.noBackupFilesDir, "https-debug"), "nodex.https-debug.v1")
  }

  // Returns the existing keystore key. A new one is made only when create is set, the directory
  // holds no .bin, .bin.bak or .bin.new files, and no entry of another type occupies the alias.
  // This way a lost key never silently replaces the one that existing files need.
  private fun key(create: Boolean): SecretKey = synchronized(keyLock) {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(alias, null) as? SecretKey)?.let { return@synchronized it }
    val hasExistingFiles =
        create &&
            (directory.list()
                ?: throw readFailure()).any {
              it.endsWith(".bin") || it.endsWith(".bin.bak") || it.endsWith(".bin.new")
            }
    if (!create || hasExistingFiles || store.containsAlias(alias)) {
      throw BridgeFailure("STORAGE_KEY_UNAVAILABLE", "无法读取本地状态密钥，已保留原文件；请勿清除应用数据")
    }
    // Randomized encryption is required, so the keystore chooses the wrap IV itself, which is why
    // encrypt initializes the cipher without parameters.
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
        KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setKeySize(256)
            .build()
    )
    generator.generateKey()
  }

  // Names must be non-blank and at most 128 characters. ensureDirectory runs before the read lock
  // is taken because it may need the write lock.
  private fun <T> withFile(name: String, action: (AtomicFile) -> T): T {
    if (name.isBlank() || name.length > 128)
        throw BridgeFailure("INVALID_STORAGE_KEY", "存储键无效")
    ensureDirectory()
    // The 64-hex-character SHA-256 of the name is the filename, so any name gives a fixed-length,
    // path-free file.
    val safe = MessageDigest.getInstance("SHA-256").digest(name.toByteArray(Charsets.UTF_8)).joinToString("") {
      "%02x".format(it.toInt() and 0xff)
    }
    val file = File(directory, "$safe.bin")
    val lock = fileLocks[file.hashCode() and (fileLocks.size - 1)]
    // Many readers may run together while recover or a rollback holds the write lock. The striped
    // monitor then serializes calls that touch the same file.
    val readLock = directoryLock.readLock()
    readLock.lock()
    try {
      synchronized(lock) { return action(AtomicFile(file)) }
    } finally {
      readLock.unlock()
    }
  }

  private fun readFailure() =
      BridgeFailure("STORAGE_READ_FAILED", "暂时无法读取本地状态，已保留原文件")

  // A leftover pending archive means a recovery stopped midway. It is rolled back under the write
  // lock before any file is touched.
  private fun ensureDirectory() {
    if (directory.isDirectory && !pendingArchive.exists()) return
    directoryLock.write {
      if (pendingArchive.exists()) rollbackKeyRecovery()
      if (!directory.isDirectory && !directory.mkdirs()) throw readFailure()
    }
  }

  // Files larger than 32 MiB plus 89 bytes are refused before they are read into memory.
  private fun read(file: AtomicFile): ByteArray? {
    try {
      return file.openRead().use {
        if (it.channel.size() > maxSize + CURRENT_OVERHEAD) {
          throw BridgeFailure("STORAGE_TOO_LARGE", "本地状态文件超过大小限制")
        }
        it.readBytes()
      }
    } catch (_: FileNotFoundException) {
      // null means absent only when neither the base file nor its .bak is listed. A listed file
      // that cannot be opened is a read failure, so a caller never treats a present state as
      // empty.
      val names =
          directory.list()
              ?: throw readFailure()
      if (file.baseFile.name in names || "${file.baseFile.name}.bak" in names) throw readFailure()
      return null
    } catch (_: IOException) {
      throw readFailure()
    }
  }

  // Retries once after 50 ms on keystore, provider or I/O errors. BadPaddingException, which
  // covers a failed GCM tag, is rethrown at once because retrying cannot fix an authentication
  // failure.
  private fun <T> keystoreOperation(operation: () -> T): T =
      try {
        operation()
      } catch (failure: Exception) {
        if (
            failure is BadPaddingException ||
                (failure !is GeneralSecurityException &&
                    failure !is ProviderException &&
                    failure !is IOException)
        ) {
          throw failure
        }
        // retry once after a short pause on a possibly transient keystore failure
        Thread.sleep(50)
        operation()
      }

  // Format 1 decrypts straight under the keystore key with the raw name as AAD. It feeds the input
  // in 32 KiB chunks into a buffer sized for the plaintext.
  private fun decryptLegacy(name: String, data: ByteArray): ByteArray {
    return keystoreOperation {
      val cipher = Cipher.getInstance(TRANSFORMATION)
      cipher.init(
          Cipher.DECRYPT_MODE,
          key(false),
          GCMParameterSpec(TAG_BITS, data.copyOfRange(1, LEGACY_DATA_OFFSET)),
      )
      cipher.updateAAD(name.toByteArray())
      // The output holds everything after the 13-byte header minus the 16-byte tag. For example, a
      // 1,029-byte file gives 1,000 bytes.
      val output = ByteArray(data.size - LEGACY_OVERHEAD)
      var written = 0
      var index = LEGACY_DATA_OFFSET
      try {
        while (index < data.size) {
          val amount = minOf(LEGACY_CHUNK_BYTES, data.size - index)
          written += cipher.update(data, index, amount, output, written)
          index += amount
        }
        // GCM may hold back output until doFinal, so only the sum of both calls must fill the
        // buffer exactly.
        if (written + cipher.doFinal(output, written) != output.size) {
          throw BadPaddingException("Incomplete legacy plaintext")
        }
        output
      } catch (failure: Exception) {
        output.fill(0)
        throw failure
      }
    }
  }

  // Unwraps the per-file data key from bytes 13 to 61, then decrypts the payload from byte 73. The
  // data key is zeroed whether or not the payload decrypts.
  private fun decryptCurrent(name: String, data: ByteArray): ByteArray {
    val storageKey = keystoreOperation {
      Cipher.getInstance(TRANSFORMATION).apply {
        init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(TAG_BITS, data.copyOfRange(1, LEGACY_DATA_OFFSET)))
        updateAAD(wrapAad(name))
      }.doFinal(data.copyOfRange(LEGACY_DATA_OFFSET, WRAPPED_KEY_END))
    }
    try {
      // A 48-byte wrapped key decrypts to 32 bytes, so any other length is treated as corruption.
      if (storageKey.size != DATA_KEY_BYTES) throw corruptState()
      return Cipher.getInstance(TRANSFORMATION)
          .apply {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(storageKey, "AES"),
                GCMParameterSpec(TAG_BITS, data.copyOfRange(WRAPPED_KEY_END, CURRENT_DATA_OFFSET)),
            )
            updateAAD(payloadAad(name))
            // the header (version, IV and wrapped key) is authenticated with the payload
            updateAAD(data, 0, WRAPPED_KEY_END)
          }
          .doFinal(data, CURRENT_DATA_OFFSET, data.size - CURRENT_DATA_OFFSET)
    } finally {
      storageKey.fill(0)
    }
  }

  private fun corruptState() =
      BridgeFailure("STORAGE_CORRUPT", "本地加密状态格式损坏，已保留原文件")

  // The first byte selects the format. An empty array or an unknown version is corrupt before any
  // crypto runs.
  private fun decrypt(name: String, data: ByteArray): ByteArray {
    val version = data.firstOrNull()?.toInt()
    val overhead =
        when (version) {
          LEGACY_FORMAT -> LEGACY_OVERHEAD
          CURRENT_FORMAT -> CURRENT_OVERHEAD
          else -> throw corruptState()
        }
    if (data.size < overhead) throw corruptState()
    // The limit applies to the plaintext size. A format-2 file of 89 + 33,554,432 bytes passes,
    // and one byte more fails.
    if (data.size - overhead > maxSize) {
      throw BridgeFailure("STORAGE_TOO_LARGE", "本地状态文件超过大小限制")
    }
    try {
      return if (overhead == LEGACY_OVERHEAD) {
        decryptLegacy(name, data)
      } else {
        decryptCurrent(name, data)
      }
    } catch (failure: BridgeFailure) {
      throw failure
    } catch (_: BadPaddingException) {
      // An authentication failure keeps the file and reports an integrity error. Any other
      // non-BridgeFailure error is reported as crypto unavailable.
      throw BridgeFailure(
          "STORAGE_DECRYPT_FAILED",
          if (overhead == LEGACY_OVERHEAD) "旧版本保存的状态未通过完整性校验，已保留原文件。请勿清除应用数据"
          else "本地状态未通过完整性校验，已保留原文件。请勿清除应用数据",
      )
    } catch (_: Exception) {
      throw BridgeFailure("STORAGE_CRYPTO_UNAVAILABLE", "系统加密服务暂不可用，已保留原文件，请稍后重试")
    }
  }

  // Returns null for an absent file, or otherwise the parsed JSON value, which may be an object,
  // array, string, number, boolean or JSONObject.NULL.
  fun get(name: String): Any? =
      withFile(name) { file ->
        val raw = read(file) ?: return@withFile null
        val decrypted = decrypt(name, raw)
        try {
          JSONTokener(String(decrypted, Charsets.UTF_8)).nextValue().also {
            // The digest covers the whole raw file, which matches what writeEncrypted stores after
            // a write.
            authenticated.put(name, digest(raw))
          }
        } catch (_: JSONException) {
          throw BridgeFailure("STORAGE_CORRUPT", "本地状态内容无效，已保留原文件")
        }
        finally {
          decrypted.fill(0)
        }
      }

  // Returns the 73-byte header and the payload ciphertext as a pair. Any failure that is not a
  // BridgeFailure becomes crypto unavailable, and the data key is zeroed afterwards.
  private fun encrypt(
      name: String,
      bytes: ByteArray,
      createKey: Boolean,
  ): Pair<ByteArray, ByteArray> {
    // A fresh 32-byte data key for every write, so no payload key is reused across writes.
    val storageKey = ByteArray(DATA_KEY_BYTES)
    random.nextBytes(storageKey)
    try {
      val wrapped = keystoreOperation {
        Cipher.getInstance(TRANSFORMATION)
            .let { cipher ->
              cipher.init(Cipher.ENCRYPT_MODE, key(createKey))
              cipher.updateAAD(wrapAad(name))
              val encryptedKey = cipher.doFinal(storageKey)
              // 32 key bytes plus a 16-byte tag give 48. Any other IV or output size would break
              // the fixed offsets that decryptCurrent uses.
              if (cipher.iv.size != IV_BYTES || encryptedKey.size != 48) {
                throw GeneralSecurityException("Unexpected wrapped key size")
              }
              byteArrayOf(CURRENT_FORMAT.toByte()) + cipher.iv + encryptedKey
            }
      }
      val payloadIv = ByteArray(IV_BYTES)
      random.nextBytes(payloadIv)
      val ciphertext =
          Cipher.getInstance(TRANSFORMATION)
              .apply {
                init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(storageKey, "AES"),
                    GCMParameterSpec(TAG_BITS, payloadIv),
                )
                updateAAD(payloadAad(name))
                // The 61-byte header is also payload AAD, which matches the updateAAD(data, 0,
                // WRAPPED_KEY_END) call when decrypting.
                updateAAD(wrapped)
              }
              .doFinal(bytes)
      if (ciphertext.size != bytes.size + TAG_BYTES)
          throw GeneralSecurityException("Incomplete payload ciphertext")
      return (wrapped + payloadIv) to ciphertext
    } catch (failure: BridgeFailure) {
      throw failure
    } catch (_: Exception) {
      throw BridgeFailure("STORAGE_CRYPTO_UNAVAILABLE", "系统加密服务暂不可用，已保留原文件，请稍后重试")
    } finally {
      storageKey.fill(0)
    }
  }

  // Writes header then ciphertext through AtomicFile. A failed write is abandoned, leaving the
  // previous file in place. It returns the SHA-256 of the complete file.
  private fun writeEncrypted(
      name: String,
      file: AtomicFile,
      bytes: ByteArray,
      createKey: Boolean,
  ): ByteArray {
    val (wrapped, ciphertext) = encrypt(name, bytes, createKey)
    val output = file.startWrite()
    try {
      output.write(wrapped)
      output.write(ciphertext)
      file.finishWrite(output)
    } catch (failure: Exception) {
      file.failWrite(output)
      throw failure
    }
    // Hashing the header and then the ciphertext equals hashing the file as written, so get and
    // set can compare it to digest(raw).
    val digest =
        MessageDigest.getInstance("SHA-256")
            .apply {
              update(wrapped)
            }
            .digest(ciphertext)
    authenticated.put(name, digest)
    return digest
  }
  // Strings are JSON-quoted, and other values use toString, so JSONObject and JSONArray values
  // become JSON text. The UTF-8 bytes are zeroed after the action.
  private fun <T> withSerialized(value: Any, action: (ByteArray) -> T): T {
    val json = (if (value is String) JSONObject.quote(value) else value.toString())
    val bytes = json.toByteArray(Charsets.UTF_8)
    try {
      if (bytes.size > maxSize)
          throw BridgeFailure("STORAGE_TOO_LARGE", "本地配置总量超过 32MiB，未覆盖原状态")
      return action(bytes)
    } finally {
      bytes.fill(0)
    }
  }

  // An existing file that is unverified or changed is first decrypted and its plaintext discarded,
  // so a file that fails authentication throws instead of being overwritten. Key creation is
  // allowed only when no file for this name exists.
  fun set(name: String, value: Any) {
    withFile(name) { file ->
      val existing = read(file)
      val existed =
          existing?.let {
            // Skipped when the cached digest equals the file's digest, meaning these exact bytes
            // already authenticated.
            if (authenticated.get(name)?.contentEquals(digest(it)) != true) decrypt(name, it).fill(0)
            true
          } ?: false
      withSerialized(value) { bytes -> writeEncrypted(name, file, bytes, !existed) }
    }
  }

  // Holds the directory write lock for the whole operation and returns the backup path. It needs
  // the base file or its .bak to be present, or it throws STORAGE_RECOVERY_MISSING.
  fun recover(name: String, value: Any): String {
    return directoryLock.write {
      withFile(name) { file ->
        withSerialized(value) { bytes ->
          val baseName = file.baseFile.name
          val recoveryNames =
              (directory.list() ?: throw readFailure()).filter {
                it == baseName || it == "$baseName.bak" || it == "$baseName.new"
              }
          if (recoveryNames.isNotEmpty() &&
              (baseName in recoveryNames || "$baseName.bak" in recoveryNames)) {
            if (!backupRoot.isDirectory && !backupRoot.mkdirs()) throw backupFailure()
            val backup = File(backupRoot, "recovery-${UUID.randomUUID()}")
            // With the keystore key present, only this name's base, .bak and .new files are copied
            // and fsynced into a fresh backup folder before the new value overwrites the original.
            if (recoveryKeyExists()) {
              if (!backup.mkdir()) throw backupFailure()
              for (recoveryName in recoveryNames) {
                try {
                  File(directory, recoveryName).inputStream().use { input ->
                    File(backup, recoveryName).outputStream().use { output ->
                      input.copyTo(output)
                      output.fd.sync()
                    }
                  }
                } catch (_: IOException) {
                  throw backupFailure()
                }
              }
              writeRecovered(name, file, bytes, false)
              return@withSerialized backup.absolutePath
            }
            // key creation can only follow this rename
            if (!directory.renameTo(pendingArchive)) throw backupFailure()
            try {
              // The emptied directory lets key(true) pass its check for existing files, so
              // writeRecovered can create a new keystore key.
              if (!directory.mkdir()) throw recoveryFailure()
              authenticated.evictAll()
              writeRecovered(name, file, bytes, true)
              // If this rename fails, the rollback below deletes the new key and restores the
              // archived directory.
              if (!pendingArchive.renameTo(backup)) throw backupFailure()
            } catch (failure: Exception) {
              rollbackKeyRecovery()
              throw failure
            }
            return@withSerialized backup.absolutePath
          }
          throw BridgeFailure("STORAGE_RECOVERY_MISSING", "没有可备份的旧配置，请重新读取")
        }
      }
    }
  }

  // Needs an unlocked user. An alias that exists but does not yield a SecretKey is treated as
  // unavailable rather than missing, so recover never archives files for a key that may still be
  // present.
  private fun recoveryKeyExists(): Boolean {
    if (!unlocked()) throw cryptoUnavailable()
    return try {
      synchronized(keyLock) {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.getKey(alias, null) is SecretKey) return@synchronized true
        if (store.containsAlias(alias)) throw cryptoUnavailable()
        false
      }
    } catch (failure: BridgeFailure) {
      throw failure
    } catch (failure: Exception) {
      try {
        if (
            failure is BadPaddingException ||
                (failure !is GeneralSecurityException &&
                    failure !is ProviderException &&
                    failure !is IOException)
        ) {
          throw failure
        }
        // Same single retry as keystoreOperation. Any second failure, or an error that is not
        // retried, becomes crypto unavailable.
        Thread.sleep(50)
        synchronized(keyLock) {
          val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
          if (store.getKey(alias, null) is SecretKey) return@synchronized true
          if (store.containsAlias(alias)) throw cryptoUnavailable()
          false
        }
      } catch (retryFailure: BridgeFailure) {
        throw retryFailure
      } catch (_: Exception) {
        throw cryptoUnavailable()
      }
    }
  }

  // After writing, it reads the file back and compares its SHA-256 with the digest just written. A
  // missing or different file fails the recovery.
  private fun writeRecovered(
      name: String,
      file: AtomicFile,
      bytes: ByteArray,
      createKey: Boolean,
  ) {
    try {
      val expected = writeEncrypted(name, file, bytes, createKey)
      if (read(file)?.let { digest(it) }?.contentEquals(expected) != true) throw recoveryFailure()
    } catch (failure: BridgeFailure) {
      throw failure
    } catch (_: IOException) {
      throw recoveryFailure()
    }
  }

  // Requires an unlocked user. Any failure here becomes a recovery failure, and the pending
  // archive stays so the next ensureDirectory can try again.
  private fun rollbackKeyRecovery() {
    if (!unlocked()) throw cryptoUnavailable()
    try {
      // discard the replacement state and its new key, then restore the archived state
      if (directory.exists() &&
          !directory.delete() &&
          !directory.renameTo(File(backupRoot, "interrupted-${UUID.randomUUID()}"))) {
        throw IOException("Cannot move pending replacement")
      }
      // The archive path runs only when no key existed, so any key under the alias now belongs to
      // the discarded replacement.
      synchronized(keyLock) {
        KeyStore.getInstance("AndroidKeyStore")
            .apply { load(null) }
            .also { if (it.containsAlias(alias)) it.deleteEntry(alias) }
      }
      // The restored files may differ from those whose digests are cached, so the cache is cleared
      // afterwards.
      if (!pendingArchive.renameTo(directory)) throw IOException("Cannot restore archived state")
      authenticated.evictAll()
    } catch (_: Exception) {
      throw recoveryFailure()
    }
  }

  private fun backupFailure() =
      BridgeFailure("STORAGE_BACKUP_FAILED", "无法备份旧配置，已保留原文件")

  private fun recoveryFailure() =
      BridgeFailure("STORAGE_RECOVERY_FAILED", "无法启用新配置，旧配置仍保留在原位置或本地备份目录")

  private fun cryptoUnavailable() =
      BridgeFailure("STORAGE_CRYPTO_UNAVAILABLE", "系统加密服务暂不可用，已保留原文件，请解锁设备后重试")

  // Also drops the cached digest, so a later file under this name is verified again before set
  // overwrites it.
  fun remove(name: String) {
    withFile(name) { file ->
      file.delete()
      authenticated.remove(name)
    }
  }
}
