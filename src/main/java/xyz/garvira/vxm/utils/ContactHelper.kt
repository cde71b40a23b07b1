/*
 * Turns address-book contacts, vCard files and picker results into ContactGroup lists, and syncs
 * device contacts with a Firebase user directory and the local Realm store. contactsSource emits
 * each visible contact with its distinct numbers. buildSyncPipeline formats each number
 * internationally, finds a uid under uidByPhone and loads that user record. syncContacts
 * subscribes to the pipeline on an IO thread, saves or updates each user in Realm, may upload a
 * name and number map, and then records the sync time. Small helpers look up names or matches by
 * number, and loadExistingUsers flags Realm users that are listed under deletedUsers.
 */
package xyz.garvira.vxm.utils

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.google.firebase.database.DataSnapshot
import db.observeSingleValue
import db.setDatabaseValue
import ezvcard.VCard
import hb.Contact
import hb.ContactGroup
import io.realm.RealmList
import app.chat.FirebaseRefs
import app.chat.PreferenceUtils
import app.chat.RealmManager
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import app.observers.AppSession
import xyz.garvira.vxm.model.realms.PhoneNumber
import xyz.garvira.vxm.model.realms.User
import com.wafflecopter.multicontactpicker.ContactResult
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Date

object ContactHelper {

    /**
     * Parses the number with countryCode as the default region. A NumberParseException is only
     * logged, so the raw input comes back with its separators stripped instead of being dropped.
     */
    private fun formatInternational(countryCode: String, number: String): String? {
        var e164Number: String? = number
        val phoneNumberUtil = PhoneNumberUtil.createInstance(MyApp.context())
        try {
            val phoneNumber = phoneNumberUtil.parse(number, countryCode)
            e164Number = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        } catch (e: NumberParseException) {
            e.printStackTrace()
        }

        // Spaces, dashes and parentheses are removed, so "+1 650-253-0000" becomes "+16502530000".
        return e164Number?.replace(" ", "")
                ?.replace("-", "")
                ?.replace("(", "")
                ?.replace(")", "")
    }

    /**
     * Reads the whole stream one character at a time into a string, then parses every vCard in it.
     * A null uri throws at the !! and is not caught. Only FileNotFoundException and IOException
     * are caught.
     */
    @JvmStatic
    fun parseVcardFile(context: Context, uri: Uri?): MutableList<VCard> {
        val contentResolver = context.contentResolver
        var inputStream: InputStream? = null
        try {
            inputStream = contentResolver.openInputStream(uri!!)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        var ch: Int
        val strContent = StringBuffer("")
        // The file is UTF-8 text; a file that could not be opened reads as empty.
        val reader = inputStream?.reader(Charsets.UTF_8)
        try {
            // Without a reader, ch starts at -1 and the loop never runs. Inside the loop the
            // reader is known to be non-null.
            ch = reader?.read() ?: -1
            while (ch != -1){
                strContent.append(ch.toChar())
                ch = reader!!.read()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            reader?.close()
        }

        return ezvcard.Ezvcard.parse(strContent.toString()).all()
    }

    /**
     * Builds one group per vCard, named by its formatted name. Every telephone text becomes a
     * PhoneNumber, and duplicates are kept as they are.
     */
    @JvmStatic
    fun vcardsToContactGroups(vcards: MutableList<VCard>): MutableList<ContactGroup> {
        val groups = mutableListOf<ContactGroup>()
        for(vcard in vcards){
            val name = vcard.formattedName.value
            val telephones = vcard.telephoneNumbers
            val phoneNumbers = RealmList<PhoneNumber>()
            for(telephone in  telephones) phoneNumbers.add(PhoneNumber(telephone.text))
            groups.add(ContactGroup(name, phoneNumbers))
        }
        return groups
    }

    /**
     * Numbers are de-duplicated by RealmList.contains on a fresh PhoneNumber, so whether repeats
     * collapse depends on how PhoneNumber defines equality.
     */
    @JvmStatic
    fun resultsToContactGroups(searchResults: MutableList<ContactResult>): MutableList<ContactGroup> {
        val groups = mutableListOf<ContactGroup>()
        for(result in searchResults){
            val phones = RealmList<PhoneNumber>()
            for(phone in result.phoneNumbers){
                if(!phones.contains(PhoneNumber(phone.number))) phones.add(PhoneNumber(phone.number))
            }
            groups.add(ContactGroup(result.displayName, phones))
        }
        return groups
    }

    /**
     * selectedChildren is read as a flag array parallel to items. For example, items [a, b, c]
     * with flags [true, false, true] give ContactGroup(title, [a, c]). Null entries and groups
     * with nothing selected are skipped. A child that is not a PhoneNumber fails the cast.
     */
    @JvmStatic
    fun selectedGroupsToContacts(items: MutableList<CheckedExpandableGroup<*>?>): MutableList<ContactGroup> {
        val groups = mutableListOf<ContactGroup>()
        for(item in items){
            if(item != null){
                val name = item.title
                val phoneNumbers = RealmList<PhoneNumber>()
                for (j in item.items.indices){
                    val phoneNumber = item.items[j] as PhoneNumber
                    if (item.selectedChildren[j] && !phoneNumbers.contains(phoneNumber)) phoneNumbers.add(phoneNumber)
                }
                if(!phoneNumbers.isEmpty()) groups.add(ContactGroup(name, phoneNumbers))
            }
        }

        return groups
    }

    /**
     * The queries run on each subscription, on the subscriber's thread. Only contacts in a visible
     * group are read, in localized name order, and each one needs its own phone query.
     */
    private fun contactsSource(context: Context): Observable<Contact> {
        return Observable.create { emitter: ObservableEmitter<Contact> ->
            val contacts = mutableListOf<Contact>()
            val uri = ContactsContract.Contacts.CONTENT_URI
            val projection = arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
            )
            val selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'"
            val sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"

            val contactsCursor = context.contentResolver.query(uri, projection, selection, null, sortOrder)
            if (contactsCursor != null) {
                var phonesCursor: Cursor? = null
                try {
                    while (contactsCursor.moveToNext()) {
                        val name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                        val contactIdStr = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID))
                        val contact = Contact()
                        // The contact _ID is parsed to an Int. A non-numeric value throws and ends
                        // the stream through the catch.
                        contact.id = Integer.parseInt(contactIdStr)
                        contact.name = name

                        // If the phone query returns null, the contact is skipped and never
                        // emitted.
                        val cursor = context.contentResolver.query(
                                Phone.CONTENT_URI, null,
                                Phone.CONTACT_ID + "=?",
                                arrayOf(contactIdStr), null
                        ) ?: continue
                        // Only one phone cursor is open at a time. The previous contact's cursor
                        // is closed here, and the last one is closed in finally.
                        phonesCursor?.close()
                        phonesCursor = cursor

                        // Collect the distinct phone numbers of this contact
                        cursor.moveToFirst()
                        // With no phone rows, moveToFirst finds nothing and isAfterLast is already
                        // true, so the contact is emitted with an empty phones list.
                        val phones = mutableListOf<String>()
                        while (!cursor.isAfterLast) {
                            val number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER))
                            if(!phones.contains(number)) phones.add(number)
                            cursor.moveToNext()
                        }
                        contact.phones = phones
                        contacts.add(contact)
                        // Each contact is emitted as soon as it is read, so downstream lookups
                        // start before the scan ends.
                        emitter.onNext(contact)
                    }
                } catch (e: Exception) {
                    // The sync ends with the error, not as done with part of the contacts.
                    emitter.tryOnError(e)
                } finally {
                    contactsCursor.close()
                    phonesCursor?.close()
                    // This sits in finally, after both cursors are closed; after an error it does
                    // nothing.
                    emitter.onComplete()
                }
            } else emitter.onError(IllegalStateException("No contacts cursor"))
        }
    }

    /**
     * Returns the display name of the first PhoneLookup match. It falls back to the phone string
     * itself when there is no match, no cursor or any exception.
     */
    @JvmStatic
    fun lookupContactName(phone: String): String {
        var name = phone
        val context = MyApp.context()
        try {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
            val projection = arrayOf<String>(ContactsContract.PhoneLookup.DISPLAY_NAME)
            val contactLookup = context.contentResolver.query(uri, projection, null, null, null)
            if (contactLookup != null) {
                if (contactLookup.moveToFirst()) {
                    name = contactLookup.getString(0)
                }
                contactLookup.close()
            }
        } catch (e: Exception) {
        }
        return name
    }

    /**
     * The returned Completable starts a new pipeline run on each subscription. One user can arrive
     * several times when several of a contact's numbers map to it. Its map entry is then
     * overwritten and the Realm record updated again. The synced flag and time are set only after
     * the upload succeeds, or right away when there is nothing to upload.
     */
    @JvmStatic
    fun syncContacts(onlyRegistered: Boolean): Completable {
        val realm = RealmManager.getInstance()
        return Completable.create { emitter: CompletableEmitter ->
            val contactsMap = HashMap<String, Map<String, String?>>()
            // The contact queries, Firebase lookups and Realm calls in onNext run on the IO
            // scheduler.
            buildSyncPipeline().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe({ user ->
                        if(onlyRegistered) contactsMap[user.uid] = mapOf("name" to user.userName, "number" to user.phone)

                        // An existing record is updated in place with the contact-derived name and
                        // the stored-in-contacts flag, not replaced.
                        val existingUser = realm.getUser(user.uid)
                        if(existingUser == null) {
                            realm.saveUser(user)
                        }else realm.updateExistingUser(user, existingUser, user.userName, user.isStoredInContacts)
                    }, { throwable: Throwable ->
                        emitter.onError(throwable)
                    }, {
                        // When onlyRegistered is false, the map stays empty and nothing is
                        // uploaded.
                        if(!contactsMap.isEmpty()) {
                            setDatabaseValue(FirebaseRefs.contacts.child(AppSession.uid), contactsMap)
                                    .subscribe({
                                        PreferenceUtils.setSynced(true)
                                        PreferenceUtils.setLastSyncTime(Date().time)
                                        emitter.onComplete()
                                    }, { throwable: Throwable ->
                                        emitter.onError(throwable)
                                    })
                        }else{
                            PreferenceUtils.setSynced(true)
                            PreferenceUtils.setLastSyncTime(Date().time)
                            emitter.onComplete()
                        }
                    })
        }
    }

    /**
     * Returns true only when PhoneLookup yields at least one row. A null cursor, no rows or any
     * exception give false. The finally block closes the cursor on every path, including the early
     * return true.
     */
    @JvmStatic
    fun contactExists(context: Context, number: String?): Boolean {
        var cursor: Cursor? = null
        try {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            val projection = arrayOf(
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            )
            cursor = context.contentResolver.query(uri, projection, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                return true
            }
        } catch (e: Exception) {
            return false
        } finally {
            cursor?.close()
        }
        return false
    }

    // Resolves every phone number of the device contacts to a registered user
    private fun buildSyncPipeline(): Observable<User> {
        // Nothing is queried here. The contact scan starts only when the returned Observable is
        // subscribed.
        val contacts = contactsSource(MyApp.context())
        // The stored country code is the default region for numbers written without an
        // international prefix.
        val countryCode = PreferenceUtils.getCountryCode()
        return contacts
                .flatMap { contact: Contact ->
                    Observable.fromIterable(contact.phones).map { Pair(contact, it) }
                }
                .flatMap { pair: Pair<Contact, String> ->
                    val contact = pair.first
                    val number = pair.second
                    val formattedNumber = formatInternational(countryCode, number)
                    // Maps a null from formatInternational to an empty string, so the pair stays
                    // non-null.
                    Observable.just(formattedNumber ?: "").map { Pair(contact, it) }
                }
                .flatMap { pair ->
                    val contact = pair.first
                    val formattedNumber = pair.second
                    // Excluded numbers end here without any server lookup.
                    if (AppSession.isExcludedNumber(formattedNumber)) {
                        Observable.empty<Pair<Contact, DataSnapshot>>()
                    } else {
                        // uidByPhone is keyed by the formatted number, and its value is read as
                        // the uid string.
                        val reference = FirebaseRefs.uidByPhone.child(formattedNumber)
                        observeSingleValue(reference).toObservable().map { Pair(contact, it) }
                    }
                }
                .map { pair -> Pair(pair.first, pair.second.value as? String) }
                .flatMap { pair ->
                    val contact = pair.first
                    val uid = pair.second
                    // A missing node, or a value that is not a String, gives a null uid and drops
                    // that number.
                    if (uid == null) {
                        Observable.empty<Pair<Contact, DataSnapshot>>()
                    } else {
                        val reference = FirebaseRefs.usersRef.child(uid)
                        observeSingleValue(reference).toObservable().map { Pair(contact, it) }
                    }
                }
                .map { pair ->
                    val contact = pair.first
                    val dataSnapshot = pair.second
                    val user = dataSnapshot.getValue(User::class.java)
                    // The device contact's name wins over the server name. An empty contact name
                    // falls back to the user's phone.
                    user?.userName = if(contact.name.length == 0) user?.phone else contact.name
                    user?.isStoredInContacts = true
                    // The uid is taken from the snapshot key, which is the uid used to build the
                    // users path.
                    user?.uid = dataSnapshot.key
                    user
                }
                .flatMap { user: User -> Observable.just(user) }
    }

    // Marks the locally stored users that were deleted on the server
    fun loadExistingUsers(): Observable<Any> {
        // Runs one deletedUsers lookup per locally stored user. The stream emits no items and only
        // does work when subscribed.
        val realm = RealmManager.getInstance()
        return Observable.fromIterable(realm.allUsers)
                .flatMap { user: User ->
                    val uid = user.uid
                    observeSingleValue(FirebaseRefs.deletedUsers.child(uid)).toObservable().map { Pair(it, uid) }
                }
                .flatMap { (snapshot, uid) ->
                    if (snapshot.exists()) {
                        // A user with a deletedUsers entry is flagged in Realm as deleted. Users
                        // without an entry are left unchanged.
                        realm.setUserDeleted(uid, true)
                    }
                    Observable.empty<Any>()
                }
    }
}
