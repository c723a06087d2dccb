/*
 * Keeps the login token and employee id in a private shared-preferences file, and clear() wipes
 * every key in that file.
 */
package id.ac.ralverio.absensi.data

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("satu_employee_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().apply {
            // A null or blank token removes the key instead of storing it, so the getter then
            // returns null.
            if (value.isNullOrBlank()) remove("token") else putString("token", value)
        }.apply()

    /**
     * Reads 0 when no id has been saved yet or after clear().
     */
    var employeeId: Int
        get() = prefs.getInt("employee_id", 0)
        set(value) = prefs.edit().putInt("employee_id", value).apply()

    fun clear() = prefs.edit().clear().apply()
}
