/*
 * Stores login data by Java-serializing objects and hex-encoding the bytes into one private
 * SharedPreferences file, and also writes serializable objects straight to private app files.
 * toHex and fromHex are the shared codec: the plain save/read pair stores the hex unchanged, while
 * saveObjectSecure and readObjectSecure pass it through CredentialCipher and use a plaintext
 * legacy key only as a fallback. readObjectSecure moves readable legacy values into the encrypted
 * key as it reads them, and migrateUserDetail triggers that move and then drops USER_KEY. The
 * synchronized secure pair keeps these writes and migrations from interleaving on this object's
 * monitor.
 */
package com.galnotra.sdk.common.util

import android.content.Context

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Locale

/**
 * object save
 */
object ObjectSaveUtil {

    private const val TAG = "ObjectSaveUtil"

    /**
     * Every preference-based method reads and writes this one file, so all the keys below share
     * one namespace.
     */
    private const val FILE_NAME = "login_data_save"

    const val USER_KEY = "loginResult"

    /** 用户详情的明文遗留键与加密键。 */
    const val USER_DETAIL_KEY = "loginResult_detail"
    const val USER_DETAIL_SECURE_KEY = "loginResult_detail_enc"

    /**
     * 全仓库无调用，保留只为已发布插件不出 NoSuchMethodError。
     */
    @Deprecated(message = "全仓库无调用，保留只为已发布插件不出 NoSuchMethodError")
    fun saveObject(context: Context, obj: Any?) {
        // This overload always writes to USER_KEY; when toHex returns null because serialization
        // failed, the stored value is left untouched.
        val hex = toHex(obj) ?: return
        context.getSharedPreferences(
            FILE_NAME, Context.MODE_PRIVATE
        ).edit().putString(USER_KEY, hex).apply()
    }

    /** 未加密的 SharedPreferences 写入。 */
    @JvmStatic
    fun saveObject(context: Context?, key: String?, obj: Any?) {
        if (context == null) return
        // A null obj still serializes, since ObjectOutputStream writes a null marker, so this
        // stores a non-empty hex string rather than clearing the key.
        val hex = toHex(obj) ?: return
        context.getSharedPreferences(
            FILE_NAME, Context.MODE_PRIVATE
        ).edit().putString(key, hex).apply()
    }

    /**
     * 以加密形式保存 Serializable。加密失败时改为写入明文遗留键并返回 false。
     */
    @JvmStatic
    @Synchronized
    fun saveObjectSecure(context: Context?, secureKey: String, legacyKey: String, obj: Any?): Boolean {
        if (context == null) return false
        val hex = toHex(obj) ?: return false
        val ciphertext = CredentialCipher.encrypt(hex)
        val editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
        // Exactly one of the two keys keeps the value: the secure key when encrypt returns
        // non-null, otherwise the legacy plaintext key, so a reader never finds stale data under
        // the other key.
        if (ciphertext != null) {
            editor.putString(secureKey, ciphertext)
                .remove(legacyKey)
        } else {
            editor.putString(legacyKey, hex)
                .remove(secureKey)
        }
        // USER_KEY is dropped on every secure save, and a single apply commits all three edits
        // together.
        editor.remove(USER_KEY).apply()
        // The result only reports whether encryption happened, because the value is stored in both
        // cases.
        return ciphertext != null
    }

    /**
     * 读取用户详情。遇到可读的遗留明文时，重新写入为加密形式。
     */
    @JvmStatic
    @Synchronized
    fun readObjectSecure(context: Context?, secureKey: String, legacyKey: String): Any? {
        if (context == null) return null
        val sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

        // The legacy key is checked first, so after a save whose encryption failed, and which
        // therefore removed the secure key, the plaintext is what gets read.
        val legacy = sp.getString(legacyKey, null)
        if (!legacy.isNullOrEmpty()) {
            val legacyObj = fromHex(legacy)
            if (legacyObj != null) {
                // The hex string is encrypted, as in saveObjectSecure, so a later decrypt followed
                // by fromHex reads it back; if encryption fails again, the plaintext stays and is
                // still returned.
                val ciphertext = CredentialCipher.encrypt(legacy)
                if (ciphertext != null) {
                    sp.edit()
                        .putString(secureKey, ciphertext)
                        .remove(legacyKey)
                        .remove(USER_KEY)
                        .apply()
                    LLog.i(TAG, "user detail migrated")
                }
                return legacyObj
            }
            // A legacy value that will not deserialize is discarded, and reading falls through to
            // the secure key.
            sp.edit().remove(legacyKey).apply()
            LLog.w(TAG, "user detail legacy value unreadable, removed")
        }

        // decrypt may be given null; a null result yields null without calling fromHex.
        val secureHex = CredentialCipher.decrypt(sp.getString(secureKey, null))
        return secureHex?.let { fromHex(it) }
    }

    /**
     * 把遗留的明文用户详情迁移为加密形式，并清除旧的 USER_KEY。
     */
    @JvmStatic
    fun migrateUserDetail(context: Context?) {
        if (context == null) return
        val sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        // Only the side effect of the read matters here, and the returned object is ignored.
        if (sp.contains(USER_DETAIL_KEY)) {
            readObjectSecure(context, USER_DETAIL_SECURE_KEY, USER_DETAIL_KEY)
        }
        if (sp.contains(USER_KEY)) {
            sp.edit().remove(USER_KEY).apply()
        }
    }

    /**
     * Any exception, such as NotSerializableException from a non-Serializable field, is logged and
     * turned into null.
     */
    private fun toHex(obj: Any?): String? {
        return try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            objectOutputStream.writeObject(obj)
            bytesToHexString(byteArrayOutputStream.toByteArray())
        } catch (e: Exception) {
            LLog.e(TAG, "failed to save obj", e)
            null
        }
    }

    /**
     * Null comes back both for missing or malformed hex and for bytes that fail to deserialize, so
     * callers cannot tell absence from corruption.
     */
    private fun fromHex(hex: String?): Any? {
        val b = StringToBytes(hex) ?: return null
        return try {
            val byteArrayInputStream = ByteArrayInputStream(b)
            ObjectInputStream(byteArrayInputStream).readObject()
        } catch (e: Exception) {
            LLog.w(TAG, "failed to read obj: ${e.javaClass.simpleName}")
            null
        }
    }

    @JvmStatic
    fun bytesToHexString(bArray: ByteArray?): String? {
        if (bArray == null) {
            return null
        }
        if (bArray.isEmpty()) {
            return ""
        }
        val sb = StringBuffer(bArray.size)
        var sTemp: String
        for (i in bArray.indices) {
            // Masking with 0xFF maps negative bytes into 0..255; for example -1 gives "ff" and 10
            // gives "a", which is padded to "0A", so each byte becomes two upper-case characters.
            sTemp = Integer.toHexString(0xFF and bArray[i].toInt())
            if (sTemp.length < 2) {
                sb.append(0)
            }
            sb.append(sTemp.uppercase(Locale.getDefault()))
        }
        return sb.toString()
    }

    @JvmStatic
    fun readObject(context: Context?, key: String?): Any? {
        context ?: return null
        val hex = context.getSharedPreferences(
            FILE_NAME, Context.MODE_PRIVATE
        ).getString(key, "")
        return fromHex(hex)
    }

    /** 解析十六进制字符串；长度为奇数或含非十六进制字符时返回 null。 */
    fun StringToBytes(data: String?): ByteArray? {
        if (data.isNullOrEmpty()) {
            return null
        }
        // Trimming happens before the length check, so surrounding whitespace is ignored, while
        // inner spaces fail the digit check below.
        val hexString: String = data.uppercase(Locale.getDefault()).trim()
        if (hexString.length % 2 != 0) {
            return null
        }
        val length = hexString.length / 2
        val hexChars = hexString.toCharArray()
        val d = ByteArray(length)
        for (i in 0 until length) {
            var pos = i * 2
            var h: Int
            val l: Int
            // Codes 48..57 are '0'..'9' and 65..70 are 'A'..'F'; for example "7F" gives h = 7 shl
            // 4 = 112 and l = 70 - 55 = 15, so the byte is 127.
            if (48 <= hexChars[pos].code && hexChars[pos].code < 58) {
                h = hexChars[pos++].code - 48
            } else if (65 <= hexChars[pos].code && hexChars[pos].code < 71) {
                h = hexChars[pos++].code - 55
            } else return null
            h = h shl 4
            if (48 <= hexChars[pos].code && hexChars[pos].code < 58) {
                l = hexChars[pos].code - 48
            } else if (65 <= hexChars[pos].code && hexChars[pos].code < 71) {
                l = hexChars[pos].code - 55
            } else return null
            d[i] = (h or l).toByte()
        }
        return d
    }

    @JvmStatic
    fun <T : Serializable?> saveSerializableFile(
        context: Context,
        objectToSave: T,
        fileName: String
    ) {
        LLog.reportTraceLog("saveSerializable",
            "SerializableManager",
            "=== $fileName"
        )
        var os: FileOutputStream? = null
        var oos: ObjectOutputStream? = null
        try {
            // The file goes into the app's private files directory with ".dat" appended, and
            // MODE_PRIVATE replaces any earlier content.
            os = context.openFileOutput("$fileName.dat", Context.MODE_PRIVATE)
            oos = ObjectOutputStream(os)
            oos.writeObject(objectToSave)
            // finally closes the streams again so that they are released even when writeObject
            // throws.
            oos.close()
            os.close()
        } catch (e: IOException) {
            e.printStackTrace()
            LLog.re(
                "SerializableManager",
                "=== $e"
            )
        } finally {
            try {
                oos?.close()
                os?.close()
            } catch (e: Exception) {
                e.printStackTrace()
                LLog.re(
                    "SerializableManager",
                    "=== Exception $e"
                )
            }
        }
    }

    @JvmStatic
    fun <T : Serializable?> readSerializableFile(
        context: Context,
        fileName: String
    ): T? {
        LLog.reportTraceLog(
            "readSerializable",
            "SerializableManager",
            "=== $fileName"
        )
        var objectToRead: T? = null
        var `is`: FileInputStream? = null
        try {
            `is` = context.openFileInput("$fileName.dat")
            val ois = ObjectInputStream(`is`)
            // Because of erasure the cast to T is not checked here, so a mismatched type only
            // surfaces where the caller uses the result; a missing file or an unknown class is
            // logged and gives null.
            objectToRead= ois.readObject() as T?
            ois.close()
            `is`.close()
        } catch (e: IOException) {
            e.printStackTrace()
            LLog.re(
                "SerializableManager",
                "=== $e"
            )
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            LLog.re(
                "SerializableManager",
                "=== $e"
            )
        } finally {
            // An empty, truncated or corrupted file throws above; its stream is closed here too.
            `is`?.close()
        }
        return objectToRead
    }

}
