/*
 * Keeps the signed-in account and cached lists for the app on top of SharedPreferences and
 * in-memory storage. Persistent entries go through a store that prefixes their keys with "cache.".
 * Account-scoped entries go through a TwoLevelStorage over that prefixed store. Selections live in
 * memory. Three list caches get fetch closures in the constructor, and each builds a request and
 * sends it through the ApiClient. Login and account updates write the account entry before
 * notifying every registered AccountListener, while logout notifies them first and then clears the
 * caches.
 */
package com.ll100.leaf.core

import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.client.ClazzesRequest
import com.ll100.leaf.client.SubjectsRequest
import com.ll100.leaf.client.TeachershipList
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.common.GsonConverter
import com.ll100.leaf.common.ParameterizedTypeImpl
import com.ll100.leaf.common.ValueCache
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.teacher_homework.PublishCoursewareContainerActivity
import com.ll100.storage.MemoryStorage
import com.ll100.storage.NullStorage
import com.ll100.storage.PrefixedStorage
import com.ll100.storage.SharedPreferencesStorage
import com.ll100.storage.Storage
import com.ll100.storage.StorageEntry
import com.ll100.storage.TwoLevelStorage
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Date

class AppCache(private val leafClient: ApiClient, sharedPreferences: SharedPreferences, val tokenHolder: TokenHolder) {
    /**
     * Listeners are kept in registration order, and a listener added twice is called twice.
     */
    private val lifecycleListeners = ArrayList<AccountListener>()

    private val preferences: Storage = SharedPreferencesStorage(sharedPreferences)
    private val memoryCache: Storage = MemoryStorage()
    private val ramCache = NullStorage()

    /**
     * Every key written through this store gets the "cache." prefix inside the shared preferences.
     */
    private val prefixedCache: Storage = PrefixedStorage(preferences, "cache.")
    private val accountStore: Storage = TwoLevelStorage(prefixedCache)

    val account: StorageEntry<Account> = accountStore.entry("account", GsonConverter(Account::class.java))
    /**
     * Subjects is the only list here kept in prefixedCache, while clazzs, teacherships and
     * lastSearchSchoolbooks use ramCache.
     */
    val subjects: ValueCache<ArrayList<Subject2>> = ValueCache(prefixedCache, "subjects", ParameterizedTypeImpl(ArrayList::class.java, Subject2::class.java), 7)
    val clazzs: ValueCache<ArrayList<Grade2>> = ValueCache(ramCache, "clazzs", ParameterizedTypeImpl(ArrayList::class.java, Grade2::class.java), 3)
    val teacherships: ValueCache<ArrayList<Teachership>> = ValueCache(ramCache, "teacherships", ParameterizedTypeImpl(ArrayList::class.java, Teachership::class.java), 3)

    val lastSearchSchoolbooks: ValueCache<ArrayList<Textbook>> = ValueCache(ramCache, "last_search_schoolbooks", ParameterizedTypeImpl(ArrayList::class.java, Textbook::class.java), 3)
    /**
     * The primitive int class makes Gson convert the stored index as int. Both selection indexes
     * live in memoryCache, so clearCaches resets them.
     */
    val selectGradeIndex: StorageEntry<Int> = memoryCache.entry("selectGradeIndex", GsonConverter(Int::class.javaPrimitiveType!!))
    val selectSemesterIndex: StorageEntry<Int> = memoryCache.entry("selectSemesterIndex", GsonConverter(Int::class.javaPrimitiveType!!))
    val selectedSchoolbookIds: ValueCache<Long> = ValueCache(ramCache, "selectedSchoolbookIds", ParameterizedTypeImpl(Long::class.javaPrimitiveType!!), 3)
    val unitPagesMapping: ValueCache<Int> = ValueCache(prefixedCache, "unitPagesMapping", object : TypeToken<Int>() {}, 30)

    val memberReminderDate: StorageEntry<Date?> = accountStore.entry("member_reminder_date", GsonConverter(Date::class.java))
    val noticeCheckedOn: StorageEntry<Date?> = accountStore.entry("notice_checked_on", GsonConverter(Date::class.java))

    val homeworkUnitSelection: ValueCache<PublishCoursewareContainerActivity.SchoolbookSelection> = ValueCache(prefixedCache, "homeworkUnitSelection", object : TypeToken<PublishCoursewareContainerActivity.SchoolbookSelection>() {}, 30)


    /**
     * Each closure builds a fresh request on every call, so no request object is shared between
     * fetches. Clazzs uses prepare(), while the other two use buildMultipartBuilder().
     */
    init {
        subjects.defaultAction = {
            val request = SubjectsRequest()
            request.buildMultipartBuilder()

            leafClient.invoke(request)
        }

        clazzs.defaultAction = {
            val request = ClazzesRequest()
            request.prepare()

            leafClient.invoke(request)
        }

        teacherships.defaultAction = {
            val request = TeachershipList()
            request.buildMultipartBuilder()

            leafClient.invoke(request)
        }
    }

    /**
     * Clears the whole account store and memory store plus the listed value caches. Because the
     * account entry is held in accountStore, the signed-in account goes with it.
     */
    fun clearCaches() {
        accountStore.clear()
        memoryCache.clear()
        subjects.clear()
        clazzs.clear()
        lastSearchSchoolbooks.clear()
        selectedSchoolbookIds.clear()
    }

    /**
     * The old account is read before it is overwritten so listeners receive both. The new account
     * is also posted to the default EventBus before any listener runs.
     */
    fun updateAccount(newAccount: Account) {
        val oldAccount = account.value
        account.value = newAccount
        EventBus.getDefault().post(newAccount)

        lifecycleListeners.forEach({ it.onAccountChanged(newAccount, oldAccount) })
    }

    fun addLifecycleListener(lifecycle: AccountListener) {
        lifecycleListeners.add(lifecycle)
    }

    /**
     * Listeners are notified before clearCaches, so during onLogout the account entry and caches
     * still hold the old session.
     */
    fun logout() {
        lifecycleListeners.forEach(AccountListener::onLogout)
        clearCaches()
    }

    /**
     * The account is stored before onLogin runs so listeners can read it back. Unlike
     * updateAccount, nothing is posted to EventBus and onAccountChanged is not called.
     */
    fun login(account: Account) {
        Timber.d("Try login user: %s", account.user.usercode)
        this.account.value = account
        lifecycleListeners.forEach({ it.onLogin(account) })
    }
}
